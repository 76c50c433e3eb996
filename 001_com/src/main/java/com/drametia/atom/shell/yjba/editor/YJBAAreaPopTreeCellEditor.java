/*
 * Edits the project-location cell. Before the initial text reaches the pop-up tree editor, a "."
 * is inserted after the first "市", or after the first "区" when there is no "市". If no dialog has
 * been opened, those dots are removed again when the value is read.
 */
package com.drametia.atom.shell.yjba.editor;

import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * <工程所在地>
 */
public class YJBAAreaPopTreeCellEditor extends YJBAPopTreeCellEditor {
	public YJBAAreaPopTreeCellEditor(Composite parent, List<String> opts, String splitChar, String iniValue) {
		super(parent, opts, splitChar, procProjectArea(iniValue));
	}

	/**
	 * 处理工程所在地问题--在第一个"市"之后插入 . ，没有"市"时在第一个"区"之后插入 .
	 * @param tznr
	 * @return
	 */
	protected static String procProjectArea(String tznr) {
		if (StringUtil.isContainCharacter(tznr)) {
			return tznr;
		}
		int indexOf = tznr.indexOf("市"); // 直辖市
		// A marker at index 0 is not treated as a split point, because the check is > 0. For
		// example, "北京市朝阳区" becomes "北京市.朝阳区".
		if (indexOf > 0) {
			tznr = tznr.substring(0, indexOf + 1) + "." + tznr.substring(indexOf + 1);
		} else {
			indexOf = tznr.indexOf("区");
			if (indexOf > 0) {
				tznr = tznr.substring(0, indexOf + 1) + "." + tznr.substring(indexOf + 1);
			}
		}
		return tznr;
	}

	@Override
	protected Object doGetValue() {
		if (dialog == null) {
			// Here iniValue holds the dotted text stored by the super constructor. The regex
			// matches a literal dot, so stripping it gives back the original text, and an empty or
			// null value is returned unchanged.
			return StringUtil.isStringEmptyOrNull(iniValue) ? iniValue : iniValue.replaceAll("\\.", "");
		}
		return dialog.getValue();
	}
}
