/*
 * Pastes clipboard content after the focused row, or as a child of it, and then refreshes the
 * views that show the pasted data. doPaste stops early unless CopyNPasteHandler.canPaste accepts
 * the focus data. It then picks the paste form from the focus row type and calls
 * CopyNPasteCommandUICtrl. On every exit it runs the same refresh: the project tree for a
 * unit-cost owner, plus either a grid refresh or selection of the owner in the project tree.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;

public class ListingGridPasteAction extends ListingGridCRUDAction{
    public ListingGridPasteAction(ListingGridComposite listingGridComposite) {
        super(listingGridComposite);
    }

    public ListingGridPasteAction(ListingGridComposite listingGridComposite, CostItem selCostItem) {
        super(listingGridComposite, selCostItem);
    }

    @Override
    public void run() {
        doPaste(gridTreeViewer,selCostItem);
    }

    /**
     * 粘贴
     */
    public void doPaste(GridTreeViewer gridTreeViewer, CostItem costItem) {
        Grid grid = gridTreeViewer.getGrid();
        // The focus data here only gates the paste. The target item comes from the separate
        // getCurrentFocusItemData lookup below.
        Object focusData= getGridFocusData(gridTreeViewer);
        if(!CopyNPasteHandler.canPaste(focusData)) {
            return;
        }
        // costItem must be non-null and owned by a CostItem; any other owner type throws
        // ClassCastException before anything is pasted.
        CostItem inputOwner= (CostItem) costItem.getOwner();
        BaseItem item= getCurrentFocusItemData(grid);
        try{

            //特殊清单行、步骤费行、说明行之后粘贴时，按粘贴位置粘贴
            if(item instanceof GrpListing||item instanceof StepCost||item instanceof Caption){
                //空说明行上粘贴说明时，作为子项粘贴
                if(costItem instanceof Caption&&ClipBoardManager.getInstance().getCurrentClipClassType()==Caption.class&&CollectionUtil.isEmpty(((Caption)costItem).getDirectChildren())){
                    // Example: costItem is a Caption with no direct children and the clipboard
                    // class is Caption, so the paste goes in as a child at getPasteIndex. The same
                    // clipboard over a Caption that has children falls through to AFTER.
                    CopyNPasteCommandUICtrl.doPaste(item,getPasteIndex(item,grid), ClipBoardOptionContext.PastePositionOption.ASCHILD);
                }
                else{
                    CopyNPasteCommandUICtrl.doPaste(item,getPasteIndex(item,grid), ClipBoardOptionContext.PastePositionOption.AFTER);
                }
            }
            else{
                // Other row types use the overload that takes only the item, so no index or
                // position is passed.
                CopyNPasteCommandUICtrl.doPaste(item);
            }
        }
        catch(InvocationTargetException e){
            // Every catch repeats the refresh that follows the try, because the return or rethrow
            // would otherwise skip it.
            if(CostItemUtil.isUnitCost(inputOwner)) {
                ProjectViewUtils.refreshProjectTreeView();
            }
            if(costItem.getRoot() instanceof Project){
                // 不管是循环粘贴还是取消了，都要刷新界面，而且还不能更新重叠窗口
                grid.deselectAll();
                gridTreeViewer.refresh();
            }
            else{
                // When the root is not a Project, the grid is left as is. Instead the owner is
                // selected, as a one-element TreePath, in the tree of the active project detail
                // view.
                ProjectTreeComposite projectTreeComposite=ProjectViewUtils.getActiveProjectDetailView().getProjectTreeComposite();
                projectTreeComposite.getGridTreeViewer().setSelection(new TreeSelection(new TreePath(new Object[]{inputOwner})));
            }
            return;
        } catch (InterruptedException e) {
            if(CostItemUtil.isUnitCost(inputOwner)) {
                ProjectViewUtils.refreshProjectTreeView();
            }
            if(costItem.getRoot() instanceof Project){
                // 不管是循环粘贴还是取消了，都要刷新界面，而且还不能更新重叠窗口
                grid.deselectAll();
                gridTreeViewer.refresh();
            }else{
                ProjectTreeComposite projectTreeComposite=ProjectViewUtils.getActiveProjectDetailView().getProjectTreeComposite();
                projectTreeComposite.getGridTreeViewer().setSelection(new TreeSelection(new TreePath(new Object[]{inputOwner})));
            }

            return;
        } catch (Throwable e) {
            // Any other Throwable gets the same refresh and is then rethrown unchanged.
            if(CostItemUtil.isUnitCost(inputOwner)) {
                ProjectViewUtils.refreshProjectTreeView();
            }
            if(costItem.getRoot() instanceof Project){
                // 不管是循环粘贴还是取消了，都要刷新界面，而且还不能更新重叠窗口
                grid.deselectAll();
                gridTreeViewer.refresh();
            }else{
                ProjectTreeComposite projectTreeComposite=ProjectViewUtils.getActiveProjectDetailView().getProjectTreeComposite();
                projectTreeComposite.getGridTreeViewer().setSelection(new TreeSelection(new TreePath(new Object[]{inputOwner})));
            }

            // The checked exceptions are caught above, so this rethrow can only carry unchecked
            // exceptions and errors, and doPaste needs no throws clause.
            throw e;
        }

        //单位工程时刷新项目树，否则剪切粘贴的节点不会更新
        if(CostItemUtil.isUnitCost(inputOwner)) {
            ProjectViewUtils.refreshProjectTreeView();
        }
        // The root type of costItem decides which view is updated: the grid under a Project root,
        // the project tree selection otherwise, never both.
        if(costItem.getRoot() instanceof Project){
            // 不管是循环粘贴还是取消了，都要刷新界面，而且还不能更新重叠窗口
            grid.deselectAll();
            gridTreeViewer.refresh();
        }
        else{
            ProjectTreeComposite projectTreeComposite=ProjectViewUtils.getActiveProjectDetailView().getProjectTreeComposite();
            projectTreeComposite.getGridTreeViewer().setSelection(new TreeSelection(new TreePath(new Object[]{inputOwner})));
        }
    }
}
