/*
 * Tree content provider for the material-category tree. It delegates element and child lookup to
 * CommonContentProvider and shows an expander only on TreeNode elements that report a child.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.treenode.TreeNode;

public class BaseMateTypeContentProvider extends CommonContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return super.getChildren(parentElement);
	}

	@Override
	public boolean hasChildren(Object element) {
		// Elements that are not TreeNode objects are always treated as leaves.
		if(element instanceof TreeNode){
			return ((TreeNode)element).hasChild();
		}
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return super.getElements(inputElement);
	}

	
	
	
	
}
