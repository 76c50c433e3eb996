/*
 * Handles edits to the blank entry row of the listing grid. A non-blank string typed into it
 * creates a new SLKCListing, fills name or XMNR from it, and attaches the listing to the project
 * given by setProject. Recalculation then runs, and a full table refresh shows the new row.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * 勘察费模拟清单输入填充模型的数据查看器
 */
public class SLKCListingCreatorDataViewer extends EasyDataViewer {
	private Project project;
	public SLKCListingCreatorDataViewer() {

	}
	
	public void setProject(Project project) {
		// Must be called before any edit, because setFieldValue adds the new listing to this
		// project.
		this.project = project;
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		// Non-string input, text that is blank after trimming, or a row that is not the creator
		// row creates nothing.
		if (!(element instanceof String)) {
			return AbstractDataViewer.RefreshType.NONE;
		}
		String value = ((String) element).trim();
		if ("".equals(value)) {
			return AbstractDataViewer.RefreshType.NONE;
		}
		if (!(obj instanceof GridItemCreator)) {
			return AbstractDataViewer.RefreshType.NONE;
		}
		
		SLKCListing listingModel = new SLKCListing();
		if ("name".equals(fieldName)) {
			listingModel.setName(value);
		}
		if ("XMNR".equals(fieldName)) {
			listingModel.setXMNR(value);
		}
		
		// The owner is set before recalculation so code that reads getOwner finds the project.
		listingModel.setOwner(project);
		project.getSlkcListingModels().add(listingModel);
		// Audit notices are sent only while the project is being audited, and calc runs after both
		// notices.
		project.calcNotify(project, IMessage.MsgType.UPMSG_TYPE);
		if (project.isInAuditing()) {
			project.calcAuditNotify(project, IMessage.MsgType.UPMSG_TYPE);
		}
		
		project.calc();
		// TABLE refreshes the whole grid so the new row appears.
		return AbstractDataViewer.RefreshType.TABLE;
	}

	
	
}
