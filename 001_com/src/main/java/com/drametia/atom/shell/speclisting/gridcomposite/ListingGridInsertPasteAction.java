/*
 * Pastes clipboard content before the focused grid row. run calls doPaste with the inherited
 * selCostItem and the BEFORE position. GrpListing, StepCost and Caption rows get an explicit index
 * from getInsertIndex; other rows pass only the item and position to CopyNPasteCommandUICtrl. A
 * finally block deselects and refreshes the grid on every exit.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;

public class ListingGridInsertPasteAction extends ListingGridCRUDAction{

    public ListingGridInsertPasteAction(ListingGridComposite listingGridComposite) {
        super(listingGridComposite);
    }

    public ListingGridInsertPasteAction(ListingGridComposite listingGridComposite,CostItem selCostItem ) {
        super(listingGridComposite,selCostItem);
    }

    @Override
    public void run() {
        doPaste(gridTreeViewer, selCostItem, ClipBoardOptionContext.PastePositionOption.BEFORE);
    }

    /**
     * 粘贴-插入粘贴
     */
    public void doPaste(GridTreeViewer gridTreeViewer, CostItem costItem, ClipBoardOptionContext.PastePositionOption positionOption){
        Grid grid= gridTreeViewer.getGrid();
        BaseItem item= getCurrentFocusItemData(grid);
        try{

            //特殊清单行、步骤费行、说明行之前粘贴时，按插入位置粘贴
            if(item instanceof GrpListing||item instanceof StepCost||item instanceof Caption){
                // For these three row types the grid position from getInsertIndex is passed along
                // with the item, so the paste lands at that index.
                CopyNPasteCommandUICtrl.doPaste(item,getInsertIndex(grid, item), positionOption);
            }
            else{
                CopyNPasteCommandUICtrl.doPaste(item,positionOption);
            }
        }catch(InvocationTargetException e){
        } catch (InterruptedException e) {
        }finally{
            // 不管是循环粘贴还是取消了，都要刷新界面，而且还不能更新重叠窗口
            grid.deselectAll();
            gridTreeViewer.refresh();
            //单位工程时刷新项目树，否则剪切粘贴的节点不会更新
            if(CostItemUtil.isUnitCost(costItem)) {
                ProjectViewUtils.refreshProjectTreeView();
            }
        }
    }
}
