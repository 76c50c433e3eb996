/*
 * Reads column values for tree rows. Objects that are not TreeNodes go to the base viewer, and
 * other fields are read from the node's data. The "type" field returns the name from the
 * sub-project's JJZBInfo, or an empty string for rows that are not sub-projects or have no
 * JJZBInfo.
 */
package com.drametia.atom.shell.frame.CTabItem.jjzb;

import com.drametia.atom.cost.business.jjzb.JJZBInfo;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

public class JJZBTreeNodeDataViewer extends EasyDataViewer{

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
	// A null or empty field name yields null.
	if(fieldName == null || "".equals(fieldName)) {
	    return null;
	}
	Object element = obj;
	if(!(obj instanceof TreeNode)) {
	    return super.getFieldValue(obj, fieldName);
	}
	TreeNode node = (TreeNode) obj;
	element = node.getData();
	if(!"type".equals(fieldName)) {
	    return super.getFieldValue(element, fieldName);
	}
	if(!(element instanceof SubProject)) {
	    return "";
	}
	SubProject sbPrj = (SubProject) element;
	JJZBInfo modelJJZB = sbPrj.getModelJJZB();
	if(modelJJZB == null) {
	    return "";
	}

	return modelJJZB.getName();
    }
}
