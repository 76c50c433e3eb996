/*
 * Draws a black line through the text of quota rows that the project's executor marks for the
 * quota's definition and code; other rows are drawn normally.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public class QuotaDeleteCellRender extends CustomizeCellRenderer{
	
	/**
	 * Cached from the first quota whose root is a Project and reused for every later row, even a
	 * row under another root.
	 */
	private Project project;
	
	@Override
	protected Color getTextLineColor() {
		return this.getDisplay().getSystemColor(SWT.COLOR_BLACK);
	}

	
	@Override
	public void paint(GC gc, Object element) {
		super.paint(gc, element);
	}
	
	/**
	 * Returns false for rows that are not quotas and for quotas whose root is not a Project while
	 * no project is cached yet.
	 */
	protected boolean isDrawTextLine(GridItem item) {
		Object data = item.getData();
		if(!(data instanceof Quota)){
			return false;
		}
		Quota quota = (Quota)data;
		if(null == this.project){
			IBaseItem root = quota.getRoot();
			if(!(root instanceof Project)){
				return false;
			}
			this.project = (Project)root;
		}
		return this.project.getExecutor().isQuotaNeedsMark(quota.getQuotaDef(), quota.getCode());
	}

}
