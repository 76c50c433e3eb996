/*
 * Tree content provider that exposes a GJMBTreeNode's children to the grid viewer; any other
 * element, or a node without children, is treated as a leaf and getChildren returns null.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

public class GJMBTreeNodeContentProvider extends CommonContentProvider{

	public Object[] getChildren(Object parentElement) {
		if(!(parentElement instanceof GJMBTreeNode)){ return null; }
		GJMBTreeNode node = (GJMBTreeNode)parentElement;
		if(node.hasChildren()){
			return node.getChildren().toArray();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		if(!(element instanceof GJMBTreeNode)){ return false; }
		GJMBTreeNode node = (GJMBTreeNode)element;
		return node.hasChildren();
	}

}
