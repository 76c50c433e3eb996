/*
 * Converts the selected quotas whose calculation type is CONSULTED_PRICE to the reverse-calculated
 * material-fee mode. It filters the tree's selected quotas, asks for confirmation showing their
 * count, and runs a ConsultedToReverseCommand through the tree provider. All detail tabs are then
 * refreshed.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quotaconv.ConsultedToReverseCommand;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ConsultedToReverseAction extends ProjectTreeAction {

    public ConsultedToReverseAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setText("议价->反算材料费");
    }

    @Override
    public void run() {
        // An empty result, from no selection or no consulted quota in it, shows a notice and ends
        // the action.
        List<Quota> quotas = getConsultedQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            DialogAssistant.openInfomation("请选择含有议价模式定额的节点");
            return;
        }
        if (DialogAssistant.openConfirm("确定转换【" + quotas.size() +"】条定额为反算材料费")) {
            // Runs through the provider's execute rather than being applied directly; the refresh
            // follows only when the user confirms.
            prjTreeProvider.execute(new ConsultedToReverseCommand(quotas));
            prjTreeProvider.getProjectDetailView().refreshAllTabItems();
        }
    }

    /**
     * Never returns null: the result is a new list holding only CONSULTED_PRICE quotas, and it is
     * empty when nothing is selected.
     */
    public List<Quota> getConsultedQuotas() {
        List<Quota> quotas = prjTreeProvider.getSelectQuotas();
        List<Quota> newQuotas = new ArrayList<>();
        if (CollectionUtil.isEmpty(quotas)) {
            return newQuotas;
        }
        for (Quota quota : quotas) {
            if (quota.getCalcType() == CalcType.CONSULTED_PRICE) {
                newQuotas.add(quota);
            }
        }
        return newQuotas;
    }
}
