/*
 * Opens the price dialog for the selected quotas that are reverse-priced or use the
 * consulted-price calculation type, and returns true only when that dialog closes with OK.
 */
package com.drametia.atom.shell.util.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.ApplyPriceToSameQuotaDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;

public class ApplyPriceoSameQuotaAction {

    public boolean applyPrice(List<Quota> items, CostItem ownerItem) {
        if (CollectionUtil.isEmpty(items)) {
            DialogAssistant.openInfomation("请选择一条议价定额");
            return false;
        }
        // Other quotas are dropped, so three selected quotas of which one is consulted-price reach
        // the dialog as a list of one. A selection with every quota dropped shows the same prompt
        // as an empty one.
        items = items.stream().filter(quota -> (quota.isReversePrice() || quota.getCalcType() == CalcType.CONSULTED_PRICE)).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(items)) {
            DialogAssistant.openInfomation("请选择一条议价定额");
            return false;
        }
        // Only the first remaining quota's root is checked; a non-project root returns false
        // without any message.
        IBaseItem root = items.get(0).getRoot();
        if (!(root instanceof Project))
            return false;
        ApplyPriceToSameQuotaDialog dialog = new ApplyPriceToSameQuotaDialog(ShellUtils.getActiveShell(), items, ownerItem);
        if (dialog.open() == Window.OK) {
            return true;
        }
        return false;
    }

}
