/*
 * Read-only fee-rate panel: its controls are disabled in the constructor, and every request to
 * change grid edit status is forced to false, whatever the caller passes.
 */
package com.drametia.atom.shell.ps.feerate;

import com.drametia.atom.shell.feerate.FeeRateComposite;

import org.eclipse.swt.widgets.Composite;

public class PSFeeRateComposite extends FeeRateComposite {

    public PSFeeRateComposite(Composite parent, int style) {
        super(parent, style);
        this.disableControl();
    }

    /**
     * 设置表格是否可编辑
     *
     * @param canEdit
     */
    @Override
    protected void setGridEditStatus(boolean canEdit) {
        super.setGridEditStatus(false);
    }
}
