package com.drametia.atom.shell.project.material;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.pricefix.MatePriceFixDialog;
import com.drametia.atom.shell.project.material.support.ApplyRangeDialog;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver,IRefreshFuncStatus,IGridTreeViewerProvider {
    
    
    
    /**
     * With no filter set, getApplyRange follows the range combo.
     */
    private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;
    protected GridTreeViewer gridTreeViewer;
    protected Grid grid;
    protected Composite filterButtonContainer;
    protected CostItem costItem;
    //应用范围
    private Combo rangeCombo;

    protected List<MaterialLabelProvider> lockLabelProviders;
    protected MateMarketPriceColLabelProvider marketPriceLabelProvider;
    protected MainMateColumnLabelProvider mainMateLabelProvider;

    private String openExportExcelDialog(String defName) {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("导出Excel到");
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] {"*.xls"});
        dialog.setFilterNames(new String[] {"Excel文件(*.xls)"});
        // A default file name, made of the item name plus defName or "材料表", is set only when the
        // cost item has a non-empty name.
        if(costItem!=null && !StringUtil.isStringEmptyOrNull(costItem.getName())) {
            dialog.setFileName(costItem.getName() + (defName == null ? "材料表":defName));
        }
        // Null when the user cancels the save dialog.
        String filePath = dialog.open();
        return filePath;
    }

    private String changeMenuMatePriceName( String oldName) {
        // Only labels containing the placeholder are rewritten, and the wording comes from the
        // root project, e.g. "材料单价->控制价" becomes "含税价->控制价" when is17JYJSCostQuota is true,
        // "不含税价->控制价" for other 16/17 quota projects, else "市场价->控制价".
        if(oldName.contains("材料单价") && costItem != null) {
            String priceName = "市场价";

            IBaseItem root = costItem.getRoot();
            if(root instanceof Project) {
                Project project = (Project) root;
                if(project.is16Or17CostQuota()) {
                    priceName = project.is17JYJSCostQuota() ? "含税价" : "不含税价";
                }
            }
            return oldName.replace("材料单价", priceName);
        }
        return oldName;
    }
    private void createCtrlPriceMenu(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("控制价操作");
        Menu mnCtrl = new Menu(menu);
        menuItem.setMenu(mnCtrl);
        // 材料单价到控制价
        final MenuItem miPri2Ctrl = new MenuItem(mnCtrl, SWT.NONE);
        miPri2Ctrl.setText(changeMenuMatePriceName("材料单价->控制价"));
        miPri2Ctrl.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyFjCtrlPrice();
            }
        });
        // 控制价到材料单价
        final MenuItem miCtrl2Pri = new MenuItem(mnCtrl, SWT.NONE);
        miCtrl2Pri.setText(changeMenuMatePriceName("控制价->材料单价"));
        miCtrl2Pri.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyFJCtrlPrice2MarketPrice();
            }
        });


        // 最低控制价到材料单价
        final MenuItem miLowCtrl2Pri = new MenuItem(mnCtrl, SWT.NONE);
        miLowCtrl2Pri.setText(changeMenuMatePriceName("最低控制价->材料单价"));
        miLowCtrl2Pri.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyBatchPrice();
            }
        });

        // 菜单显示时按当前工程刷新价格名称
        mnCtrl.addMenuListener(new MenuListener() {

            @Override
            public void menuShown(MenuEvent e) {
                miPri2Ctrl.setText(changeMenuMatePriceName("材料单价->控制价"));
                miCtrl2Pri.setText(changeMenuMatePriceName("控制价->材料单价"));
                miLowCtrl2Pri.setText(changeMenuMatePriceName("最低控制价->材料单价"));
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }
        });
        menuItem = new MenuItem(mnCtrl, SWT.NONE);
        menuItem.setText("清空控制价");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearFjCtrlPrice();
            }
        });
    }



    private void createAuditOperatorMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = new MenuItem(menu, SWT.CASCADE);
        menuItem.setText("审核操作");
        Menu auditMenu = new Menu(menu);
        menuItem.setMenu(auditMenu);
        createToAudit(auditMenu);
        createClearAudit(auditMenu);
    }

    private void createClearAudit(Menu menu){
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("清空审前量价");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyClearAudit();
            }
        });
    }

    protected void applyClearAudit() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)){
            return;
        }
        for (Material material : materials) {
            MaterialAudit materialAudit = material.getMaterialAudit();
            // Materials without an audit record are left as they are.
            if(materialAudit == null){
                continue;
            }
            material.setMaterialAudit(null);
        }
        gridRefresh();
        ProjectViewUtils.setActiveDirty(true);
    }

    private void createToAudit(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("预转审(审后转为审前)");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyToAudit();
            }
        });
    }

    private void applyToAudit() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)){
            return;
        }
        for (Material material : materials) {
            MaterialAudit materialAudit = material.getMaterialAudit();
            if(materialAudit == null){
                // A missing audit record is created first, so every selected material ends up with
                // one.
                materialAudit = new MaterialAudit();
                material.setMaterialAudit(materialAudit);
            }
            // Usages are merged before price and provider are copied; any existing audit price and
            // provider are overwritten.
            material.mergeAuditDirectUsage();
            material.mergeAuditBCPUsage();
            material.mergeAuditJXUsage();
            material.mergeAuditSPTUsage();
            materialAudit.setAuditPrice(material.getMarketPrice());
            materialAudit.setAuditProvider(material.getMateProv());
        }
        gridRefresh();
        ProjectViewUtils.setActiveDirty(true);
    }

    private void applyFjCtrlPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            // This only copies market price into the control price and refreshes the grid; no
            // recalculation is triggered.
            double marketPrice = material.getMarketPrice();
            material.setFjCtrlPrice(marketPrice);
        }
        gridRefresh();
    }

    private List<Material> collectBatchOptMaterial() {
        // 选中材料
        List<Material> materials = getSelectMaterials();
        // The emptiness check runs on the list as left after filterMaterial, and when that call
        // returns true the notice gives the control-price reason instead of the plain selection
        // prompt.
        boolean found = filterMaterial(materials);
        String message = "请选择材料后操作";
        if(found) {
            message = ReverseCLFUtil.CONTRL_PRICE_MESSAGE +",请选择其他材料后操作";
        }
        if(CollectionUtil.isEmpty(materials)) {
            DialogAssistant.openInfomation(message);
            // Returns null rather than an empty list after showing the notice, so callers only
            // need to return.
            return null;
        }
        return materials;
    }

    private void applyBatchPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            double ctrlPrice = material.getCtrlPrice();
            // A zero control price is skipped, so that material keeps its current market price
            // instead of being set to 0.
            if(NumberUtil.doubleIsZero(ctrlPrice)) {
                continue;
            }
            material.setMarketPrice(ctrlPrice);

        }
        // Recalculation runs once after all prices are set, not once per material.
        reCalcMaterial();
        gridRefresh();
    }
    private void applyFJCtrlPrice2MarketPrice() {
        List<Material> materials = collectBatchOptMaterial();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            double fjCtrlPrice = material.getFjCtrlPrice();
            // A zero price here is skipped too, so prices cleared by clearFjCtrlPrice never
            // overwrite a market price.
            if(NumberUtil.doubleIsZero(fjCtrlPrice)) {
                continue;
            }
            material.setMarketPrice(fjCtrlPrice);

        }
        reCalcMaterial();
        gridRefresh();
    }

    public void clearFjCtrlPrice() {
        List<Material> materials = getSelectMaterials();
        if(CollectionUtil.isEmpty(materials)) {
            return;
        }
        for(Material material : materials) {
            // Zero is the cleared state that the control-price-to-market-price action skips.
            material.setFjCtrlPrice(0d);
        }
        gridRefresh();
    }

    public void gridRefresh(){
        // Every refresh drops the grid selection, so a later batch action needs a new selection.
        grid.deselectAll();
        gridTreeViewer.refresh();
    }

    private void createMiPriceFix(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("设置全部材料价格下浮率");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openMatePriceFixDialog(true);
            }
        });
    }

    protected void openCancelLimitPriceDialog() {
        // If the policy file is missing, only a notice is shown; if it is present, the policy
        // viewer opens.
        File file = FileUtil.build(SystemPathInfo.getCostQuatoFilePath(), "限价政策", "厦建价[2021]11号.pol");
        boolean exists  = file.exists();
        if(!exists) {
            DialogAssistant.openInfomation("根据厦建价[2021]11号通知，限价控制线标准已终止执行。");
            return;
        }
        SimpleViewPolicyDialog dialog = new SimpleViewPolicyDialog(getShell());
        dialog.open();
    }

    private void createSelMiPriceFix(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("设置选中材料价格下浮率");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openMatePriceFixDialog(false);
            }
        });
    }

    private void openMatePriceFixDialog(boolean applyAll) {
        // A null cost item or a root that is not a Project ends the action silently, and so does a
        // free user.
        IBaseItem root = costItem == null ? null : costItem.getRoot();
        if(!(root instanceof Project)) {
            return;
        }
        if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser()){
            return ;
        }
        Project project = (Project) root;
        List<Material> materials = null;
        if(!applyAll) {
            materials = getSelectMaterials();
            if(CollectionUtil.isEmpty(materials)){
                openInformation("请选择要调整的材料！");
                return;
            }
            if(!checkMate(materials)){
                return ;
            }
        }else {
            // Applying to all takes every Material child of the project material list, whatever
            // the current selection.
            materials = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
        }
        MatePriceFixDialog matePriceFixDialog = new MatePriceFixDialog(getShell(), project,materials);
        matePriceFixDialog.open();
        // Column visibility and refresh run however the dialog was closed.
        setPriceFixRateColVisible(project);
        gridTreeViewer.refresh();
    }

    private boolean checkMate(List<Material> materials) {
        // Only a single selection is checked; with several materials none of them is checked.
        if(materials.size()>1){
            return true;
        }
        Material material = materials.get(0);
        // A "J" material with children gets its price summed from its components, so a price limit
        // cannot be applied to it.
        if("J".equals(material.getRCJType()) && material.hasChildren()) {
            DialogAssistant.openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用限价。", material.getName()));
            return false;
        }
        return true;
    }

    private void replaceMaterial() {
        List<Material> mates = MaterialReplaceUtil.getCurrentLevelMates(costItem);
        if(CollectionUtil.isEmpty(mates)) {
            DialogAssistant.openInfomation("无需要转换的机械台班");
            return;
        }
        Tuples<Material, MaterialDataModel> materialsNeedIntegrated = MaterialReplaceUtil.getMaterialsNeedIntegrated(mates,costItem);
        // The integration check can still come up empty even when the current level has materials,
        // so the same notice is shown twice.
        if(CollectionUtil.isTuplesEmpty(materialsNeedIntegrated)) {
            DialogAssistant.openInfomation("无需要转换的机械台班");
            return;
        }
        UpdateMachineDialog dialog = new UpdateMachineDialog(costItem,materialsNeedIntegrated,getShell());
        // As with ApplyRangeDialog, a return code of 1 counts as cancel; any other code asks for a
        // range and then replaces in batch.
        if(dialog.open() != 1) {
            ApplyRange applyRange = getApplyRange("请选择应用范围");
            if (applyRange == null) {
                return;
            }
            MaterialReplaceUtil.doBatchReplaceMaterials(materialsNeedIntegrated, applyRange, costItem);
        }
    }

    private void openPPJDialog(){
        // The focused row is used, not the selection, and it must hold a Material.
        GridItem item = this.grid.getFocusItem();
        if(item != null && item.getData() instanceof Material){
            Material mate = (Material) item.getData();
            if(!canApplyPPJ(mate)){
                return ;
            }
            // The dialog is told whether the component filter is active.
            PPJDialog ppjDialog = new PPJDialog(getShell(),costItem,(Material)item.getData(), MaterialFilterType.GJ_CONTAINS.equals(filter));
            if(ppjDialog.open() == Window.OK) {
                this.performRefresh();
            }
        }else {
            DialogAssistant.openInfomation("请选择材料");
        }
    }

    private boolean canApplyPPJ(Material mate) {
        // Reverse materials are rejected before the component-summed check.
        if(ReverseCLFUtil.isReverseMate(mate)){
            DialogAssistant.openInfomation(ReverseCLFUtil.BRAND_PRICE_MESSAGE);
            return false;
        }
        if("J".equals(mate.getRCJType()) && mate.hasChildren()) {
            DialogAssistant.openInfomation(String.format("材料[%s]价格由组成自动汇总，无法应用品牌价。", mate.getName()));
            return false;
        }
        return true;
    }

    /**
     * 应用范围
     * @param applyMessage 询问应用范围时的提示信息
     * @return 应用范围，取消时为null
     */
    public ApplyRange getApplyRange(String applyMessage) {
        // The component filter always fixes the range to COMPONENT, without reading the combo or
        // prompting.
        if(MaterialFilterType.GJ_CONTAINS.equals(this.filter)) {
            return ApplyRange.COMPONENT;
        }
        String text = rangeCombo.getText();
        // 应用范围为询问时,弹出对话框选择
        if("修改属性时询问".equals(text)) {
            ApplyRangeDialog applyRangeDialog = new ApplyRangeDialog(getShell(),"询问应用范围", 2,applyMessage,costItem);
            // A return code of 1 from ApplyRangeDialog is treated as cancel and yields null, so
            // every caller must handle a null range.
            return applyRangeDialog.open() == 1 ? null : applyRangeDialog.getApplyRange();
        }
        // 应用范围为整个工程
        if("应用到整个工程".equals(text)) {
            return ApplyRange.PROJECT;
        }
        // SpecListing and UnitProject are tested before SubProject, and any other cost item falls
        // back to the whole project.
        if(costItem instanceof SpecListing || costItem instanceof UnitProject) {
            return ApplyRange.UNITPROJECT;
        }
        if(costItem instanceof SubProject) {
            return ApplyRange.SUBPROJECT;
        }
        // 其他的
        return ApplyRange.PROJECT;
    }

    protected void customizeLabelProvider(ColumnGenerator generator) {
        // The mateType column is optional, and system or reverse materials in it are styled as not
        // editable.
        GridViewerColumn mateTypeColumn = (GridViewerColumn) generator.getColumnViewers().get("mateType");
        if(mateTypeColumn != null){
            mateTypeColumn.setLabelProvider(new DefaultColumnLabelProvider("mateType",generator.getDataViewers()) {
                @Override
                public String getStyleName(Object element) {
                    Material mate = (Material) element;
                    if(mate.getMateSrc() == MateSource.SYSMate || ReverseCLFUtil.isReverseMate(mate)){
                        return "UNEDITABLE_CELL";
                    }
                    return "REGULAR_CELL";
                }
            });
        }
        // The marketPrice column must exist in the generator, because it is used without a null
        // check.
        GridViewerColumn marketPriceColumn = (GridViewerColumn) generator.getColumnViewers().get("marketPrice");
        marketPriceLabelProvider = new MateMarketPriceColLabelProvider("marketPrice",generator.getDataViewers());
        marketPriceColumn.setLabelProvider(marketPriceLabelProvider);
        // The list is created before the defineLabelProvider calls below, which add to it.
        lockLabelProviders = new ArrayList<>();
        defineLabelProvider("dispCode",generator);
        defineLabelProvider("name",generator);
        defineLabelProvider("mspec",generator);
        defineLabelProvider("calcUnit",generator);
        defineLabelProvider("mateProvName",generator);
        defineLabelProvider("RCJType",generator); // 材料类型
        defineLabelProvider("compareType",generator); // 对比方式
        defineLabelProvider("comparePrice",generator); // 对比价
        defineLabelProvider("xmCompareType",generator); // 对比方式
        defineLabelProvider("xmComparePrice",generator); // 对比价
        defineLabelProvider("brand.tradeMark",generator); // 品牌
        defineLabelProvider("brand.factory",generator); // 厂家
        GridViewerColumn mainMateColumn = (GridViewerColumn) generator.getColumnViewers().get("mainMate");
        if(mainMateColumn != null){
            mainMateLabelProvider = new MainMateColumnLabelProvider("mainMate",generator.getDataViewers(),this);
            mainMateColumn.setLabelProvider(mainMateLabelProvider);
        }
    }

    protected void defineLabelProvider(String fieldName, ColumnGenerator generator){
        MaterialLabelProvider labelProvider = new MaterialLabelProvider(fieldName,generator.getDataViewers(),this);
        GridViewerColumn gridViewerColumn = (GridViewerColumn) generator.getColumnViewers().get(fieldName);
        // Missing columns are skipped, so only providers actually attached to a column reach
        // lockLabelProviders.
        if(gridViewerColumn == null){
            return ;
        }
        gridViewerColumn.setLabelProvider(labelProvider);
        lockLabelProviders.add(labelProvider);
    }

    public GridTreeViewer getMaterialGridTreeViewer() {
        return gridTreeViewer;
    }


    @Override
    public Composite getContainer() {
        return this.filterButtonContainer;
    }
}
