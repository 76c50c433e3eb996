/*
 * Settlement-section variant of the grouped listing view that keeps the parent layout but makes
 * most of its panels read-only. Each part-building override takes the parent's part, hides its
 * toolbars and strips grid editors and popup menus. The quantity-formula part is the exception: it
 * is built directly in tabFolder. Move, add, insert and delete are all reported as disabled, and a
 * delete request only shows a message. A small toolbar row binds three check boxes to flags kept
 * in CostItemUtil.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.qty.QtyCalcTableComposite;
import com.drametia.atom.shell.quotaconv.AdjustInfoComposite;
import com.drametia.atom.shell.quotaconv.ConvertListComposite;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.quotaconv.content.QuotaContentGridComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 结算分部
 */
public class PSGrpListingComposite extends GrpListingComposite{
    
    /**
     * Each check box field is read back inside its own listener, so it must hold the widget
     * created in createAdjQtyRatio before any click arrives.
     */
    private HButton adjustQtyByRatio;
    private HButton btnSyncZCMC;
    private HButton btnSyncSBMC;

    public PSGrpListingComposite(Composite parent, int style) {
        super(parent, style);
    }

    protected ListingGridComposite createListingGridComposite(Composite cmpMainBody) {
        // Replaces the parent's grid with the settlement grid, laid out from the named scheme
        // file.
        return new PSListingGridComposite(cmpMainBody, "psListingGridScheme.xml",SWT.NONE);
    }

    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
        // All five actions map to false, so callers that consult this map show move, add, insert
        // and delete as disabled.
        Map<CommonActionIdEnum, Boolean> result = new HashMap<>();
        // 上移
        result.put(CommonActionIdEnum.UP, false);
        // 下移
        result.put(CommonActionIdEnum.DOWN, false);
        // 新增
        result.put(CommonActionIdEnum.ADD, false);
        // 插入
        result.put(CommonActionIdEnum.INSERT, false);
        // 删除
        result.put(CommonActionIdEnum.DELETE, false);
        return result;
    }

    public void resetAdjQtyByRatio() {
        
    };
    
    protected Composite createBottomToolbar(Composite cmpMainBody) {
        Composite cmpToolbar = super.createBottomToolbar(cmpMainBody);
        List<String> bottomButtonTexts = CollectionUtil.createList(new String[]{"选择", "全不选", "锁定列", "过滤", "取消过滤", "展开", "折叠"});
        // Bottom buttons are matched by their visible text, so these labels must equal the
        // parent's button texts exactly.
        WidgetFactory.hideButton(cmpToolbar, bottomButtonTexts);
        return cmpToolbar;
    };
    
    protected FlatCostTabMainComposite createQuotaCostTabPart() {
        FlatCostTabMainComposite ctQuota = super.createQuotaCostTabPart();
        
        // 移除工具栏、右键菜单
        PSGridUIUtil.removeCostTabToolbarNPopItem(ctQuota);
        // The toolbar and right-click items are already removed at this point; next, cell editing
        // is taken away so the cost table can only be viewed.
        Grid grid = ctQuota.getGrid();
        
        // 单元格不可编辑,清除下拉菜单
        GridUtil.removeGridEditorNPopMenu(new Grid[]{grid});
        
        return ctQuota;
    }
	
    protected ContentTableComposite createQuotaContentPart() {
        ContentTableComposite cmpQuotaContent = super.createQuotaContentPart();
        
        // 移除工具栏
        QuotaContentGridComposite contentGridComposite = cmpQuotaContent.getContentGridComposite();
        // The content grid's top and bottom tool areas are hidden, which leaves only the grid
        // itself.
        contentGridComposite.hideTopNBottomPart();
        
        // 单元格不可编辑,清除下拉菜单
        GridUtil.removeGridEditorNPopMenu(new Grid[]{cmpQuotaContent.getGrid()});
        // 调差说明，转换说明
        AdjustInfoComposite convertListCom = cmpQuotaContent.getConvertListCom();
        // The adjustment and conversion info panel has its own tool areas and grid, so it is
        // locked down separately from the content grid.
        convertListCom.hideTopNBottomPart();
        GridUtil.removeGridEditorNPopMenu(new Grid[]{convertListCom.getGrid()});
        
        return cmpQuotaContent;
    }
    
    protected ConvertListComposite createConvertListPart() {
        ConvertListComposite convertListComposite = super.createConvertListPart();
        // 移除工具栏
        convertListComposite.hideTopNBottomPart();
        // 单元格不可编辑,清除下拉菜单
        GridUtil.removeGridEditorNPopMenu(new Grid[]{convertListComposite.getGrid()});
        
        return convertListComposite;
    };
    
    protected QtyCalcTableComposite createMutityFomulaPart(){
        // This part is not taken from the parent; it is created directly in tabFolder and then
        // locked down in the same way as the others.
        QtyCalcTableComposite qtyCalcTableComposite = new QtyCalcTableComposite(tabFolder, SWT.NONE);
        // 移除工具栏
        ToolBar tbMain = qtyCalcTableComposite.getTbMain();
        WidgetFactory.hide(new Control[]{tbMain});
        // 底部工具栏
        qtyCalcTableComposite.getCmpBottonPart().setEnabled(false);
        // 单元格不可编辑,清除下拉菜单
        GridUtil.removeGridEditorNPopMenu(new Grid[]{qtyCalcTableComposite.getGrid()});
        
        return qtyCalcTableComposite;
    };
    
    /**
     * 处理数据展示列表删除事件
     * 
     * @return 是否进行标记删除了
     */
    public boolean listingGridDeleteMgr(){
        DialogAssistant.openInfomation("结算项目不支持删除操作。");
        // Always returns false after the message, so callers are told that no row was marked for
        // deletion.
        return false;
    }
	
    protected Composite createAdjQtyRatio(Composite cmpToolBar) {
        Composite cmpContainer = new Composite(cmpToolBar, SWT.NONE);
        // Three columns, one per check box, so all three sit in a single row with no vertical
        // margin.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        cmpContainer.setLayout(layout);
        
        // Each box starts from the current CostItemUtil flag and writes its new state back on
        // every toggle, so anything else that reads those flags sees the change immediately.
        adjustQtyByRatio = WidgetFactory.createCheckButton(cmpContainer, "同比调整工程量", CostItemUtil.isAllowAdjustQtyByRatio(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItemUtil.setAllowAdjustQtyByRatio(adjustQtyByRatio.getSelection());
            }
        });
        
        // 是否同步重命名主材信息
        btnSyncZCMC = WidgetFactory.createCheckButton(cmpContainer, "同步主材名称", CostItemUtil.isRenameZC(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItemUtil.setRenameZC(btnSyncZCMC.getSelection());
            }
        });
        // 是否同步重命名设备信息
        btnSyncSBMC = WidgetFactory.createCheckButton(cmpContainer, "同步设备名称", CostItemUtil.isRenameSB(), new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItemUtil.setRenameSB(btnSyncSBMC.getSelection());
            }
        });
        
        return cmpContainer;
    }

}
