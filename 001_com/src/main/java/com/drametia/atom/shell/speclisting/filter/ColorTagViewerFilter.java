/*
 * Filters rows in a JFace viewer by colour tag strings read through ColorTagProc, compared with
 * the set in acceptRGBs. Creator rows are always kept, and every row is kept while the set is null
 * or empty. Material rows are matched on their own tag. BaseItem and TreeNode rows are kept when
 * their own tag matches or when any descendant matches, found by a depth-first search that stops
 * at the first hit.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.IBaseItemCreator;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

// 个性标记
public class ColorTagViewerFilter extends ViewerFilter {
	
	/**
	 * Tag strings to keep; null or empty turns filtering off, and an entry of "-1,-1,-1" also
	 * keeps rows whose tag is blank.
	 */
	public Set<String> acceptRGBs;
	
	public Set<String> getAcceptRGBs() {
		return acceptRGBs;
	}

	public void setAcceptRGBs(Set<String> acceptRGBs) {
		this.acceptRGBs = acceptRGBs;
	}
	
	// 是否显示默认色
	private boolean showDef() {
		// Reached only after select has seen a non-empty set, so acceptRGBs is not null here.
		return acceptRGBs.contains("-1,-1,-1");
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Checked before the empty-set test, so creator rows show whatever the set holds.
		if(element instanceof IBaseItemCreator) {
			return true;
		}
		if(CollectionUtil.isEmpty(acceptRGBs)) {
			return true;
		}
		// Materials are judged alone, with no descent; with the set {"255,0,0"}, a tag "255,0,0"
		// is kept, and a blank tag is kept only if "-1,-1,-1" is also in the set.
		if(element instanceof Material) {
			String rgb = new ColorTagProc().getValue((Material)element);
			if(StringUtil.isStringEmptyOrNull(rgb)) {
				return showDef();
			}
			return acceptRGBs.contains(rgb);
		}
		else if(element instanceof TreeNode) {
			return select((TreeNode)element);
		}
		else if(element instanceof BaseItem) {
			return select((BaseItem)element);
		}
		// With an active set, element types not handled above are hidden.
		return false;
	}
	
	/**
	 * Keeps the item if its own tag is accepted, or its tag is blank while the default is
	 * accepted; otherwise a Quota is a leaf and hidden, and any other item is kept when some child
	 * passes.
	 */
	private boolean select(BaseItem baseItem) {
		if(baseItem == null) {
			return false;
		}
		
		String rgb = new ColorTagProc().getValue(baseItem);
		
		if(acceptRGBs.contains(rgb)) {
			return true;
		}
		
		if(StringUtil.isStringEmptyOrNull(rgb)) {
			boolean showDef = showDef();
			if(showDef) {
				return true;
			}
		}
		
		if(baseItem instanceof Quota) {
			return false;
		}
		
		List<BaseItem> subChildren = null;
		// Captions are gated by hasRelatedChildren and walk getDirectChildren rather than
		// getChildren.
		if(baseItem instanceof Caption) {
			if(!baseItem.hasRelatedChildren()) {
				return false;
			}
			Caption caption = (Caption)baseItem;
			subChildren = caption.getDirectChildren();
		}
		else {
			if(!baseItem.hasChildren()) {
				return false;
			}
			subChildren = baseItem.getChildren();
		}
		
		boolean select = false;
		// Each child check recurses through its whole subtree, so a deep tree is rescanned from
		// every level the viewer asks about.
		for(BaseItem sItem : subChildren) {
			select = select(sItem);
			if(select) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rules as the BaseItem version, but walks tree-node children and reads each node's data
	 * as a BaseItem, with no Quota stop.
	 */
	private boolean select(TreeNode tNode) {
		if(tNode == null) {
			return false;
		}
		
		BaseItem bItem = (BaseItem)tNode.getData();
		String rgb = new ColorTagProc().getValue(bItem);
		
		if(acceptRGBs.contains(rgb)) {
			return true;
		}
		
		if(StringUtil.isStringEmptyOrNull(rgb)) {
			boolean showDef = showDef();
			if(showDef) {
				return true;
			}
		}
		
		if(!tNode.hasChild()) {
			return false;
		}
		List<TreeNode> children = tNode.getChildren();
		boolean select = false;
		for(TreeNode subNode : children) {
			select = select(subNode);
			if(select) {
				return true;
			}
		}

		return false;
	}

}
