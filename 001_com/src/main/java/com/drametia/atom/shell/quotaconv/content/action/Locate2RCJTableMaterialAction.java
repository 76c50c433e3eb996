/*
 * Locates the material of the focused content row in another view. The focused grid item must hold
 * a Content that has a material; an ID path is then picked from the quota's owners, and the
 * project, path and content go to Locator. If either check fails, an information message is shown
 * instead.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class Locate2RCJTableMaterialAction extends ContentTabAction {

	public Locate2RCJTableMaterialAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
	}
	
	@Override
	public void run() {
		doLocatorRCJ();
	}
	
	@Override
	public String getText() {
		return "定位人材机位置";
	}
	
	protected void doLocatorRCJ() {
		GridTreeViewer gridViewer = this.contentTableProvider.getGridViewer();
		Grid grid = gridViewer.getGrid();
		// Only the focus item is used, not the whole selection, so when several rows are selected
		// the one holding focus decides.
		GridItem item = grid.getFocusItem();
		
		if (item != null && item.getData() instanceof Content) {
			Content content = (Content) item.getData();
			Material material = content.getMaterial();
			if (material == null) {
				DialogAssistant.openInfomation("该含量中没有材料，无法定位");
				return;
			}
			
			Quota quota = this.contentTableProvider.getQuota();
			SpecListing speclisting = quota.getOwnerByClass(SpecListing.class);
			String idPath = null;
			// Unit-cost quotas are located by their UnitProject's ID path; all other quotas by the
			// owning SpecListing's path.
			if (CostItemUtil.isUnitCost(quota)) {
				idPath = quota.getOwnerByClass(UnitProject.class).getIDPath();
			} else {
				idPath = speclisting.getIDPath();
			}
			
			// The quota's root is cast to Project, so the quota must sit in a project tree or this
			// cast fails.
			Project project = (Project) quota.getRoot();
			new Locator().locateRCJ(project, idPath, content);
		} else {
			DialogAssistant.openInfomation("请选择含量");
		}
	}
	
}
