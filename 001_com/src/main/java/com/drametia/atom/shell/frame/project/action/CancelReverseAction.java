/*
 * Cancels the reverse-calculated material cost on the selected quotas. getReverseQuotas keeps only
 * the quotas whose isReversePrice is true. After the user confirms the count, the action runs one
 * CancelReverseContentCommand over all of them through the tree provider, then refreshes every
 * tab.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quotaconv.CancelReverseContentCommand;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 取消反算材料费
 */
public class CancelReverseAction extends ProjectTreeAction {
    
    /**
     * Uses the single-argument ProjectTreeAction constructor, so no action group is kept.
     */
    public CancelReverseAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setText("取消反算材料费");
    }

    @Override
    public void run() {
        // 取消反算材料费，需要从选中的定额中，找到反算材料费的定额
        List<Quota> quotas = this.getReverseQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            DialogAssistant.openInfomation("请选择含有反算材料费模式定额的节点");
            return ;
        }
        // The confirmation shows how many quotas will be affected, and declining leaves them all
        // unchanged.
        if (DialogAssistant.openConfirm("确定取消【" + quotas.size() + "】条定额反算材料费")) {
            this.prjTreeProvider.execute(new CancelReverseContentCommand(quotas));
            // 刷新界面
            this.prjTreeProvider.getProjectDetailView().refreshAllTabItems();
        } else {
            return ;
        }
    }
    
    /**
     * Returns a new list that may be empty but is never null, keeping the selection order. Any
     * quota whose isReversePrice is false is dropped.
     */
    public List<Quota> getReverseQuotas() {
        List<Quota> newQuotas = new ArrayList<>();
        List<Quota> quotas = this.prjTreeProvider.getSelectQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            return newQuotas;
        }
        for (Quota quota : quotas) {
            if (quota.isReversePrice()) {
                newQuotas.add(quota);
            }
        }
        return newQuotas;
    }
    
}
