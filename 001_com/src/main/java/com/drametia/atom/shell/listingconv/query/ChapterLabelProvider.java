/*
 * Labels chapter tree cells after unwrapping a TreeNode to its data. A Chapter shows its chapter
 * name.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * 章节树的标签：树节点的数据为章节时显示章节名称。
 */
public class ChapterLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		Object data = element instanceof TreeNode ? ((TreeNode) element).getData() : element;
		if (data instanceof Chapter) {
			return ((Chapter) data).getChapterName();
		}
		// Any other data falls back to ColumnLabelProvider's default text for the original
		// element, not the unwrapped data.
		return super.getText(element);
	}
}
