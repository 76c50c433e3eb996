/*
 * Cuts the selected grid items, the same way the copy action copies them. It first refuses to cut
 * when the first item is a Listing whose root Project has the listing lock on; in that case it
 * shows an info dialog and returns. Otherwise it calls CopyNPasteHandler.cut, enables paste and
 * applies the same clear-selection setting.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class ListingGridCutAction extends ListingGridCRUDAction{
    public ListingGridCutAction(ListingGridComposite listingGridComposite) {
        super(listingGridComposite);
    }

    @Override
    public void run() {
         doCut(gridTreeViewer);
    }

    /**
     * 剪切
     */
    public void doCut(GridTreeViewer gridTreeViewer){
        List<BaseItem> items=MultiSelectBaseItemGridBuilder.getSelectedBaseItems(gridTreeViewer.getGrid(),BaseItem.class);
        List<BaseItem> srcs= buildNeedCopyOrCutItems(items);
        if(srcs!=null&&!srcs.isEmpty()){
            // Only the first source item decides the lock check. The check applies only when its
            // root is a Project and the item itself is a Listing.
            BaseItem firstItem=srcs.get(0);
            IBaseItem root= firstItem.getRoot();
            if(root instanceof Project){
                Project project=(Project)root;
                //如果还处于清单锁定状态，则不准剪切了
                if(firstItem instanceof Listing && project.isListingLock()){
                    DialogAssistant.openInfomation("当前处于清单锁定状态，若要剪切清单，请先解除锁定状态。");
                    return;
                }
            }
        }
        try{
            // A BusinessException from cut is swallowed, which leaves paste enablement as it was;
            // the selection handling below runs either way.
            CopyNPasteHandler.cut(srcs);
            listingGridComposite.setPasteEnable();
        }catch(BusinessException e){

        }
        if(!srcs.isEmpty()){
            //剪切操作完成后，是否清除源选中
            Boolean  isClearAfterCopy=GlobalParams.getParams().getBoolParam("CLEAR_SELECT_AFTER_COPY", false);
            if(isClearAfterCopy){
                clearSrcSelectIfNeed(items);
                gridTreeViewer.getGrid().deselectAll();
                for (BaseItem baseItem : items) {
                    gridTreeViewer.refresh(baseItem);
                }
            }
        }
    }
}
