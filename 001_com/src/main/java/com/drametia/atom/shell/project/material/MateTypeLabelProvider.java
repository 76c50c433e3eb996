/*
 * Gives every node of the material-category tree the same "history.gif" icon, and takes its text
 * from the node's data: either a plain string, such as the root or the extra leaf, or a Chapter's
 * name.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class MateTypeLabelProvider implements ILabelProvider {

	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means a property change never makes the viewer relabel an element.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getImage(Object element) {
		return ShareIcons.getIcons("history.gif");
	}

	@Override
	public String getText(Object element) {
		// Null text is returned for anything that is not a TreeNode, and for nodes whose data is
		// neither a String nor a Chapter.
		if(!(element instanceof TreeNode)){
			return null;
		}
		TreeNode node = (TreeNode) element;
		if(node.getData() instanceof String){
			return (String) node.getData();
		}
		if(node.getData() instanceof Chapter){
			Chapter chapter = (Chapter) node.getData();
			return chapter.getChapterName();
		}
		return null;
	}

}
