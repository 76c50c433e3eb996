/*
 * Lets a click on the grid corner select or clear all rows, asking the user first unless an answer
 * was stored earlier in the global parameters.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.dilaog.CommonCheckDialog;
import com.drametia.basic.ui.util.ShellUtils;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridCornerSelectSupport;

public class MaterialGridCornerSelectSupport extends DefaultGridCornerSelectSupport {

    public boolean canSelect() {
        return true;
    }

    public boolean beforeSelect(boolean isSelectAll) {
        // 先判断是否需要弹窗提示，如需要弹框提示勾选不在提示，则根据用户的选择在决定是否进行全选
        boolean showTip = GlobalParams.getParams().getBoolParam("SHOW_GRID_SELECT_ALL_TIP", true);
        if (!showTip) {
            return GlobalParams.getParams().getBoolParam("GRID_SELECT_ALL", true);
        }

        // 弹窗提示
        String msg = "确认要选择所有表格行？";
        if (!isSelectAll) {
            msg = "确认要取消选择所有表格行？";
        }
        CommonCheckDialog dialog = new CommonCheckDialog(ShellUtils.getActiveShell(), "提示信息", msg, "不再提示");
        int open = dialog.open();
        // Ticking the box before OK stores true and turns the tip off, so later corner clicks go
        // ahead without asking. Ticking it before Cancel stores false, so later clicks are
        // refused. Any other dialog result also refuses.
        if (open == Window.OK) {
            if (dialog.isChkResult()) {
                GlobalParams.getParams().setBoolParam("SHOW_GRID_SELECT_ALL_TIP", false);
                GlobalParams.getParams().setBoolParam("GRID_SELECT_ALL", true);
            }
            return true;
        } else if (open == Window.CANCEL) {
            if (dialog.isChkResult()) {
                GlobalParams.getParams().setBoolParam("SHOW_GRID_SELECT_ALL_TIP", false);
                GlobalParams.getParams().setBoolParam("GRID_SELECT_ALL", false);
            }
            return false;
        }
        return false;
    }
}
