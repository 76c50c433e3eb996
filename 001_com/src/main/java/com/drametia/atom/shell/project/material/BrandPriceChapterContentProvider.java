/*
 * Lazy tree content provider for a chapter tree whose input is a list of root TreeNode objects.
 * Child nodes are fetched on demand from QueryBrandPriceHelper.getChapterTreeData and cached on
 * the node, with a null child list meaning "not loaded yet". The viewer calls updateChildCount and
 * updateElement as rows become visible; root rows are marked expandable unless their chapter code
 * is empty.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class BrandPriceChapterContentProvider implements ILazyTreeContentProvider {
	private TreeViewer treeViewer = null;
	private List<TreeNode> initData = null;
	private QueryBrandPriceHelper helper;
	
	public BrandPriceChapterContentProvider(QueryBrandPriceHelper helper,TreeViewer treeViewer){
		this.treeViewer=treeViewer;
		this.helper=helper;
	}
	
	/**
	 * Loads and caches a node's children the first time its count is requested; a null result from
	 * the helper is counted as zero children.
	 */
	public void updateChildCount(Object element, int currentChildCount) {
		int childCount = 0;
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			if (node.getChildren() == null) {
				node.setChildren(helper.getChapterTreeData(node));
				treeViewer.expandToLevel(node.getData(), 1);
			}
			childCount = node.getChildren()==null?0:node.getChildren().size();
		} else {
			childCount = initData.size();
		}
		treeViewer.setChildCount(element, childCount);
	}

	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode) element;
			return node.getParent();
		}
		// Root nodes report the input list itself as their parent.
		return initData;
	}

	public void updateElement(Object parent, int index) {
		TreeNode node = null;
		boolean canExpanded = true;
		
		if (parent instanceof TreeNode) {
			TreeNode tmpNode = (TreeNode) parent;
			// Relies on updateChildCount having already loaded the parent's children.
			node = (TreeNode) tmpNode.getChildren().get(index);
			List<TreeNode> children = node.getChildren();
			if (children == null) {
				// Children fetched here are not stored on the node; they only decide whether an
				// expand arrow is shown.
				children = helper.getChapterTreeData(node);
			}
			canExpanded = !CollectionUtil.isEmpty(children);
		} else {
			node = initData.get(index);
			Chapter chapter=(Chapter) node.getData();
			// A root chapter without a code gets no expand arrow and is never queried through the
			// helper here.
			if(StringUtil.isStringEmptyOrNull(chapter.getChapterCode())){
				canExpanded =false;
			}
		}

		treeViewer.replace(parent, index, node);
		treeViewer.setHasChildren(node, canExpanded);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The input must be a List of TreeNode; getParent, updateChildCount and updateElement all
		// read roots from it.
		initData= (List<TreeNode>) newInput;
	}

	public void dispose() {
	}
}
