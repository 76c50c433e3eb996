/*
 * Controls the grid's select-all corner button. beforeSelect asks the user to confirm through a
 * check dialog. If the "don't show again" box is ticked, the answer is stored in GlobalParams, and
 * later clicks reuse that stored answer without asking.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.dilaog.CommonCheckDialog;

import org.eclipse.nebula.widgets.grid.intf.DefaultGridCornerSelectSupport;

/**
 * @ClassName: ListingGridCornerSelectSupport
 * @Description: 表头右上角的全选按钮的点击事件控制类
 * 
 */
public class ListingGridCornerSelectSupport extends DefaultGridCornerSelectSupport {
	private ListingGridComposite lstGridCmp;

	public ListingGridCornerSelectSupport(ListingGridComposite lstGridCmp) {
		this.lstGridCmp = lstGridCmp;
	}

	public boolean canSelect() {
		return true;
	}

	public boolean beforeSelect(boolean isSelectAll) {
		// 不再提示时直接使用上次保存的选择结果
		boolean showTip = GlobalParams.getParams().getBoolParam("SHOW_GRID_SELECT_ALL_TIP", true);
		// With the prompt turned off, the stored answer (default true) is returned for both
		// select-all and deselect-all, since isSelectAll is not consulted here.
		if (!showTip) {
			return GlobalParams.getParams().getBoolParam("GRID_SELECT_ALL", true);
		}

		String msg = String.format("确认要选择所有%s？", "表格行");
		if (!isSelectAll) {
			msg = String.format("确认要取消选择所有%s？", "表格行");
		}
		CommonCheckDialog dialog = new CommonCheckDialog(lstGridCmp.getShell(), "提示信息", msg,
				"不再提示");
		int open = dialog.open();
		// Button 0 confirms. Only button 1 saves a negative answer; any other result, such as
		// closing the dialog, returns false without saving.
		if (open == 0) {
			if (dialog.isChkResult()) {
				GlobalParams.getParams().setBoolParam("SHOW_GRID_SELECT_ALL_TIP", false);
				GlobalParams.getParams().setBoolParam("GRID_SELECT_ALL", true);
			}
			return true;
		}
		if (open == 1 && dialog.isChkResult()) {
			GlobalParams.getParams().setBoolParam("SHOW_GRID_SELECT_ALL_TIP", false);
			GlobalParams.getParams().setBoolParam("GRID_SELECT_ALL", false);
		}
		return false;
	}
}
