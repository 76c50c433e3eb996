/*
 * Supplies the text for area tree entries: an Option or OptionItem shows its getName result.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * 地区树的标签：地区（Option，含“全部”）及其下的子地区（OptionItem）显示名称。
 */
public class AreaLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof Option) {
			return ((Option) element).getName();
		}
		if (element instanceof OptionItem) {
			return ((OptionItem) element).getName();
		}
		// Other elements get LabelProvider's default text, which is toString, or an empty string
		// for null.
		return super.getText(element);
	}
}
