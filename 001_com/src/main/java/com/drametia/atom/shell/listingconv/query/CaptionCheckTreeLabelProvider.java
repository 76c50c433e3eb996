/*
 * Labels each tree node with the chapter name of its data, and falls back to the default column
 * label for other elements.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class CaptionCheckTreeLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			// Every node's data must be a Chapter, or this cast throws.
			Chapter q = (Chapter) node.getData();
			return q.getChapterName();
		}

		return super.getText(element);
	}
	
	
	
}
