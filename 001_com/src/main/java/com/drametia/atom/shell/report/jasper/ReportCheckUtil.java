/*
 * Keeps check marks consistent across a ReportData tree. setChildrenCheck pushes a state down to
 * every descendant. setParentCheck walks upward, checking a parent only when all its children are
 * checked and unchecking each checked ancestor above an unchecked node. The node's own state must
 * be set before setParentCheck, because isAllSelect reads it.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;

public class ReportCheckUtil {

	public void setParentCheck(ReportData data,boolean bCheck)
	{	
		if(bCheck)
			setParentSelect(data);
		else
			setParentUnSelect(data);
	}
	
	public void setChildrenCheck(ReportData data,boolean bCheck)
	{
		// Children are set before the node itself, depth first.
		if(!data.isEmpty())
		{
			for (ReportData child : data.getItemList()) {
				setChildrenCheck(child, bCheck);
			}
		}
		data.setChecked(bCheck);
	}
	
	private void setParentSelect(ReportData data) {
		if(!data.hasParent()) return;
		
		ReportData parent=data.getParent();
		// Stops at the first ancestor that still has an unchecked child.
		if(!isAllSelect(parent)) return;
		
		parent.setChecked(true);
		setParentSelect(parent);
	}
	
	private void setParentUnSelect(ReportData data) {
		if(!data.hasParent()) return;
		// Stops at the first ancestor that is already unchecked.
		if(data.getParent().isChecked())
		{
			data.getParent().setChecked(false);
			setParentUnSelect(data.getParent());
		}
	}
	
	private boolean isAllSelect(ReportData data) {
		for (ReportData child : data.getItemList()) {
			if(!child.isChecked()) return false;
		}
		return true;
	}
	
}
