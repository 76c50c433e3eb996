/*
 * Copies the grid's selected items to the clipboard handler and can clear the selection
 * afterwards. run passes the inherited gridTreeViewer to doCopy. doCopy filters the selected rows
 * through buildNeedCopyOrCutItems, gives the result to CopyNPasteHandler.copy, then enables paste
 * on the owning composite.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.systemparam.GlobalParams;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class ListingGridCopyAction extends ListingGridCRUDAction{
    public ListingGridCopyAction(ListingGridComposite listingGridComposite) {
        super(listingGridComposite);
    }

    @Override
    public void run() {
        doCopy(gridTreeViewer);
    }

    /**
     * 复制
     */
    public void  doCopy(GridTreeViewer gridTreeViewer){
        List<BaseItem> items=MultiSelectBaseItemGridBuilder.getSelectedBaseItems(gridTreeViewer.getGrid(),BaseItem.class);
        List<BaseItem> srcs= buildNeedCopyOrCutItems(items);
        try{
            CopyNPasteHandler.copy(srcs);
            // This line runs only when copy throws no BusinessException. That exception is
            // swallowed, so paste enablement stays unchanged and the selection handling below
            // still runs.
            listingGridComposite.setPasteEnable();
        }catch(BusinessException e){

        }
        if(!srcs.isEmpty()){
            //复制操作完成后，是否清除源选中
            Boolean  isClearAfterCopy=GlobalParams.getParams().getBoolParam("CLEAR_SELECT_AFTER_COPY", false);
            // CLEAR_SELECT_AFTER_COPY defaults to false. When it is on, each originally selected
            // row is refreshed after deselectAll so the grid redraws it.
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
