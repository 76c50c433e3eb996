/*
 * Opens the dialog that applies adjustments from the selected quotas to matching quotas under an
 * owner item. An empty selection shows a prompt. A selection whose first quota's root is not a
 * project does nothing. The candidate quotas come from a caption's related quota children, or
 * otherwise from the owner's quota children.
 */
package com.drametia.atom.shell.util.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.ApplyAdjToSameQuotasDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class ApplyAdjToSameQuotaAction {

    public void applyAdj(Shell shell, List<Quota> selectQuotas, CostItem ownerItem) {
        if (CollectionUtil.isEmpty(selectQuotas)) {
            DialogAssistant.openInfomation("请选择定额");
            return;
        }
        IBaseItem root = selectQuotas.get(0).getRoot();
        if (!(root instanceof Project))
            return;

        // ownerItem must be non-null here, because a non-caption owner is asked for its children.
        List<Quota> specQuotas = null;
        if (ownerItem instanceof Caption) {
            Caption cp = (Caption) ownerItem;
            specQuotas = cp.getRelatedQuotaChildren();
        } else {
            specQuotas = ownerItem.getChildrenByClass(Quota.class);
        }
        ApplyAdjToSameQuotasDialog dialog = new ApplyAdjToSameQuotasDialog(shell, selectQuotas, specQuotas);
        dialog.open();
    }
}
