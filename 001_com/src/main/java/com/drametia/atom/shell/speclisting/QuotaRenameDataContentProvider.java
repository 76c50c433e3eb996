/*
 * Supplies the rename grid's tree by reading each row's item list directly.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import java.util.List;

/**
 * 清单重命名内容提供
 *
 */
public class QuotaRenameDataContentProvider extends CommonContentProvider {

	/**
	 * 重写子项获取，表格中子项为数据源中的子项
	 * @param element
	 * @return
	 */
	public Object[] getChildren(Object element) {
		if(!(element instanceof QuotaRenameData)) {
			return null;
		}
		QuotaRenameData data = (QuotaRenameData)element;
		// Leaves and elements that are not rows give null rather than an empty array.
		if(!data.hasChildren()) {
			return null;
		}
		List<QuotaRenameData> children = data.getItem();

		return children.toArray();
	}

	public boolean hasChildren(Object element) {
		if(!(element instanceof QuotaRenameData)) {
			return false;
		}
		// Delegates to the row, so a null or empty item list shows no expander.
		return ((QuotaRenameData)element).hasChildren();
	}
}
