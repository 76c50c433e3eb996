/*
 * Opens a PPJDialog for the material of the focused content row and refreshes the table when that
 * dialog closes with OK. The focused item must hold a Content that canApplyPPJ accepts. A refusal,
 * like a missing selection, ends with an information message and no dialog.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.project.material.PPJDialog;
import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class OpenPPJAction extends ContentTabAction {

	public OpenPPJAction(IContentTableProvider contentTableProvider) {
		super(contentTableProvider);
	}

	@Override
	public void run() {
		openPPJDialog();
	}
	
	@Override
	public String getText() {
		return "查询品牌价";
	}
	
	private void openPPJDialog() {
		GridTreeViewer gridViewer = this.contentTableProvider.getGridViewer();
		Grid grid = gridViewer.getGrid();
		GridItem item = grid.getFocusItem();
		
		// As in the locate action, only the grid's focus item counts, not the whole selection.
		if (item != null && item.getData() instanceof Content) {
			Content content = (Content) item.getData();
			if (!canApplyPPJ(content)) {
				return;
			}
			
			Quota quota = this.contentTableProvider.getQuota();
			// The material is read again from the item; canApplyPPJ has already ensured it is not
			// null.
			PPJDialog ppjDialog = new PPJDialog(grid.getShell(), quota, ((Content)item.getData()).getMaterial(), false);
			// Cancelling skips the refresh, so the table is redrawn only when the dialog returns
			// OK.
			if (ppjDialog.open() == Window.OK) {
				// 刷新列表
				this.contentTableProvider.performRefresh();
			}
		} else {
			DialogAssistant.openInfomation("请选择含量");
		}
	}
	
	/**
	 * Refuses in three cases and shows a message for each: content that ReverseCLFUtil reports as
	 * reverse, content without a material, and "J" type materials with children, whose price is
	 * summed from their components.
	 */
	private boolean canApplyPPJ(Content content) {
		// The reverse check comes before the material null check, so reverse content gets the
		// brand-price message whether or not it has a material.
		if(ReverseCLFUtil.isReverseMate(content)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.BRAND_PRICE_MESSAGE);
			return false;
		}
		
		Material mate = content.getMaterial();
		if (mate == null) {
			DialogAssistant.openInfomation("所选含量没有材料，无法查询品牌价。");
			return false;
		}
		if ("J".equals(mate.getRCJType()) && mate.hasChildren()) {
			DialogAssistant.openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用品牌价。", mate.getName()));
			return false;
		}
		
		return true;
	}

}
