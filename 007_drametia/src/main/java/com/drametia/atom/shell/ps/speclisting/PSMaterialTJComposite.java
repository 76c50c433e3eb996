/*
 * Shows the materials of a progress settlement in a grid and lets the user flag rows, then
 * batch-set prices for the flagged rows. setCostItem first records the state of each eligible
 * material in oldMateMap. It then applies a fixed group filter for codes C, Z, CS and SB with
 * provider PARTY_B, and adds a grid filter that hides rows whose quantity is zero. canTJ decides
 * which rows are eligible, and the label providers grey out the rows and cells that cannot be
 * adjusted. Here "selected materials" means the flagged rows, not the highlighted ones, and the
 * batch menu item passes those rows to PsMaterialImportDialog.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.material.MaterialToolTipBody;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.atom.shell.project.material.MaterialSearchComposite;
import com.drametia.atom.shell.project.material.PSMateFxCoefColLabelProvider;
import com.drametia.atom.shell.project.material.PSMaterialTJDataViewer;
import com.drametia.atom.shell.project.material.PSMaterialTJEdtingSupport;
import com.drametia.atom.shell.project.material.PsMaterialImportDialog;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.speclisting.filter.RCJGridFilter;
import com.drametia.atom.shell.speclisting.filter.ValueComparatorFilter;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 已调价材料
 *
 */

public class PSMaterialTJComposite extends PSMaterialComposite implements IRefreshColumn {

    /**
     * Snapshot key for the value returned by getJsSource; the four keys below hold the adjust
     * flag, fxCoef, standard price and JS price of the same material.
     */
    private static final String JGLY = "JS_SOURCE";

    private static final String TJ = "TJ";
    private static final String FXFD = "FXFD";
    private static final String JZDJ = "JZDJ";
    private static final String JSDJ = "JSDJ";

    private List<Material> oldMaterials;

    /**
     * Filled by setOldMaterialMap, keyed by code plus "_" plus subCode, with an empty subCode when
     * it is null, so code A01 without a subCode gives "A01_". A new map replaces it on each call
     * that finds materials; when the list has no children the previous map is kept.
     */
    private Map<String, JSONObject> oldMateMap;

    public List<Material> getOldMaterials() {
        return oldMaterials;
    }

    public Map<String, JSONObject> getOldMateMap() {
        return oldMateMap;
    }

    /**
     * Replaces the whole snapshot, so the map passed in becomes what getOldMateMap returns.
     */
    public void setOldMateMap(Map<String, JSONObject> oldMateMap) {
        this.oldMateMap = oldMateMap;
    }

    public PSMaterialTJComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void hideMenuItem() {
        // Menu items are found by their text, so the two computed names must match the strings
        // used when the items were created.
        WidgetFactory.hideMenuItem(CollectionUtil.createList(new String[] { "批量设置基准价", "批量设置风险承包幅度", getJSPriceMenuItemName(), getJSZCPriceMenuItemName() }), new Menu[] { grid.getMenu() });
        WidgetFactory.hideButton(this.getContainer(), CollectionUtil.createList(new String[] { "" }));
        // exclude takes the range composite out of the layout, so it leaves no empty gap; making
        // it invisible alone would still reserve its space.
        GridData gridData = new GridData();
        gridData.exclude = true;
        getCompositeRange().setLayoutData(gridData);
        getCompositeRange().setVisible(false);
        getLblMateType().setVisible(false);
        getMateTypeLink().setVisible(false);
    }

    /**
     * Puts the batch main-material price item where the base class puts its set-type item.
     */
    protected void createSetMateTypeMenuItem(Menu menu) {
        createSetZcPrice(menu);
    }

    private void createSetZcPrice(Menu menu) {
        MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
        String name = getJSZCPriceMenuItemName();
        menuItem.setText(name);
        menuItem.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                setZcPrice();
            }
        });
    }

    /**
     * Because getSelectMaterials returns the flagged rows, the message appears when no row is
     * flagged, even if some rows are highlighted.
     */
    private void setZcPrice() {
        List<Material> selectMates = this.getSelectMaterials();
        if (CollectionUtil.isEmpty(selectMates)) {
            DialogAssistant.openInfomation("请选择需要调整的材料！");
            return;
        }
        PsMaterialImportDialog dialog = new PsMaterialImportDialog(ShellUtils.getActiveShell(), this, selectMates);
        dialog.open();

    }

    /**
     * Also writes the inherited BATCH_SET_ZCPRICE field, and the text depends on the current
     * period name, so each call rebuilds it.
     */
    protected String getJSZCPriceMenuItemName() {
        String menuName = "批量设置主材动态价->";
        BATCH_SET_ZCPRICE = menuName + getPeriodName(false);
        return BATCH_SET_ZCPRICE;
    }

    /**
     * Empty overrides such as this one, createBottomComposite and writingPriceInfo stop the base
     * class from building those parts.
     */
    protected void createColorHintLabels(Composite parent) {

    }

    @Override
    protected void setGridReadOnly() {

    }

    protected String getGridSchemeFile() {
        return "psMaterialSetJcGridScheme.xml";
    }

    protected MaterialDataViewerEx createDataViewer() {
        return new PSMaterialTJDataViewer();
    }

    /**
     * 读取本类的表格列配置方案
     */
    protected GridProperty getColumnProperty() {
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        return columnPersist.readScheme(PSMaterialTJComposite.class, getGridSchemeFile());
    }

    /**
     * 分组表头配置
     */
    protected void doGroupConfig() {
        GridGroupConfigDialog dialog = new GridGroupConfigDialog(this.getShell(), this.gridTreeViewer, getGridSchemeFile());
        dialog.setBelongCls(PSMaterialTJComposite.class);
        dialog.open();
    }

    @Override
    protected Composite createFilterButtons(Composite parent) {
        return super.createFilterButtons(parent);
    }

    @Override
    protected void addListener2Link() {
        super.addListener2Link();
    }

    @Override
    protected void refreshTagCombo() {
        super.refreshTagCombo();
    }

    protected void createBottomComposite(Composite parent) {

    }

    @Override
    protected void createSearchComposite(Composite parent) {
        super.createSearchComposite(parent);
    }

    @Override
    protected void writingPriceInfo() {

    }

    /**
     * canEdit is fixed at false, so each call makes every locked editing support, the code column
     * and the market price label read-only.
     */
    @Override
    protected void changeEditStatus() {
        boolean canEdit = false;
        for (IMateEditingSupport support : lockEdittingSupports) {
            support.setCanEdit(canEdit);
        }
        codeEditingSupport.setCanEdit(canEdit);
        for (MaterialComposite.MaterialLabelProvider labelProvider : lockLabelProviders) {
            labelProvider.setCanEdit(canEdit);
        }
        marketPriceLabelProvider.setCanEdit(canEdit);
    }

    /**
     * 定义lockableLabel的样式
     *
     * @param fieldName
     * @param generator
     */
    protected void defineLabelProvider(String fieldName, ColumnGenerator generator) {
        // The background is always the uneditable style color, whatever the row holds; the
        // provider joins lockLabelProviders only when the column exists.
        MaterialComposite.MaterialLabelProvider labelProvider = new MaterialComposite.MaterialLabelProvider(fieldName, generator.getDataViewers(), this) {

            public Color getBackground(Object element) {
                ColumnStyleProperty csp = getUneditableStyle();
                RGB rgb = csp.getBackgroundRGB();
                return ResourceManager.getColor(rgb);
            }
        };
        GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(fieldName);
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setLabelProvider(labelProvider);
        lockLabelProviders.add(labelProvider);
    }

    /**
     * Left empty, so no standard label provider is installed on these columns.
     */
    @Override
    protected void standardLabelProvider(String fieldName, ColumnGenerator generator) {
    }

    /**
     * PsMaterialTJComposite 自定义特殊处理
     */
    @Override
    protected void customizeLabelProvider(ColumnGenerator generator) {
        super.customizeLabelProvider(generator);
        // Runs after the base customization, so the fixed uneditable background replaces whatever
        // provider the base set on mainMate.
        MaterialComposite.MaterialLabelProvider labelProvider = new MaterialComposite.MaterialLabelProvider("mainMate", generator.getDataViewers(), this) {

            public Color getBackground(Object element) {
                ColumnStyleProperty csp = getUneditableStyle();
                RGB rgb = csp.getBackgroundRGB();
                return ResourceManager.getColor(rgb);
            }
        };
        GridViewerColumn mainMateColumn = generator.getColumnViewers().get("mainMate");
        if (mainMateColumn != null) {
            mainMateColumn.setLabelProvider(labelProvider);
        }
    }

    /**
     * 自定义可编辑EdtingSupport，并将其添加到lockEdittingSupports集合中。
     *
     * @param fieldName
     * @param columnViewers
     * @param generator
     */
    protected void defineEditingSupport(String fieldName, Map<String, GridViewerColumn> columnViewers, ColumnGenerator generator) {
        // Registering the support in lockEdittingSupports lets changeEditStatus switch it off
        // together with the others; a missing column leaves it unused.
        PSMaterialTJEdtingSupport editingSupport = new PSMaterialTJEdtingSupport(gridTreeViewer, fieldName, generator.getDataViewers(), this);
        GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setEditingSupport(editingSupport);
        lockEdittingSupports.add(editingSupport);
    }

    /**
     * The item texts must match the branches in changeType exactly, or a choice falls into the
     * group-name branch.
     */
    protected void addFilterComboItems() {
        combo.add("全部");
        combo.add("材料");
        combo.add("主材");
        combo.add("设备");
        combo.add("商品砼");
        combo.add("全部材料设备");
    }

    /**
     * Maps the combo text to material class codes. For example, "主材" gives [Z], and both "全部" and
     * "全部材料设备" give [C, Z, CS, SB]. Any other text is treated as a group name and handled by
     * groupMaterialFilter.
     */
    protected void changeType(SelectionEvent event) {
        Combo cbo = (Combo) event.widget;
        String text = cbo.getText();
        List<String> filterVals = new ArrayList<>();
        String mainType = "YES";
        if ("全部".equals(text)) {
            // 主材 + 次材 + 商品砼 + 设备
            filterVals.add("C");
            filterVals.add("Z");
            filterVals.add("CS");
            filterVals.add("SB");
        } else if ("材料".equals(text)) {
            filterVals.add("C");
        } else if ("主材".equals(text)) {
            filterVals.add("Z");
        } else if ("设备".equals(text)) {
            filterVals.add("SB");
        } else if ("商品砼".equals(text)) {
            filterVals.add("CS");
        } else if ("全部材料设备".equals(text)) {
            // 主材 + 次材 + 商品砼 + 设备
            filterVals.add("C");
            filterVals.add("Z");
            filterVals.add("CS");
            filterVals.add("SB");
        } else {
            String name = combo.getText();
            this.groupMaterialFilter(name);
        }
        ClassGroup materialGroup = new ClassGroup("", mainType, MateProvider.PARTY_B, filterVals);
        this.setFilter(MaterialFilterType.GROUP);
        this.setFilterVariable(materialGroup);
        // The filter reaches the grid only when a cost item with a Project root exists; a null
        // root returns early and skips the tooltip close and the first-row selection.
        if (costItem != null) {
            Project project = (Project) costItem.getRoot();
            if (project == null) {
                return;
            }
            getMaterialFilter().setFilterType(getFilter(), getFilterVariable());
            getMaterialDataViewer().setFilter(getFilter());
            gridRefresh();
        }
        MaterialToolTipBody.close(1);
        initGridFirstSelection();
    }

    @Override
    public void setCostItem(CostItem costItem) {
        // The base setter runs first so that getCostItem and the filters below see the new item.
        super.setCostItem(costItem);
        // 构建旧的材料调价数据
        setOldMaterialMap(costItem);
        List<String> filterVals = new ArrayList<>();
        String mainType = "YES";
        filterVals.add("C");
        filterVals.add("Z");
        filterVals.add("CS");
        filterVals.add("SB");
        ClassGroup materialGroup = new ClassGroup("", mainType, MateProvider.PARTY_B, filterVals);
        this.setFilter(MaterialFilterType.GROUP);
        this.setFilterVariable(materialGroup);
        if (costItem != null) {
            // Passes false to setFilterQty; zero-quantity rows are instead hidden by the grid
            // filter added at the end.
            getMaterialFilter().setFilterQty(false);
            getMaterialFilter().setFilterType(getFilter(), getFilterVariable());
            getMaterialDataViewer().setFilter(getFilter());
            gridRefresh();
        }
        // 去掉数据为0的材料
        RCJGridFilter filter = new RCJGridFilter(getCostItem().getId());
        String fieldName = "filter.qty";
        Double value = Double.valueOf(0.0);
        filter.setFilter(fieldName, value, ValueComparatorFilter.CompareOperate.UNEQUAL);
        this.addFilters2Grid(filter);
    }

    /**
     * Adds the filter to the viewer after clearing the grid selection.
     */
    private void addFilters2Grid(RCJGridFilter gridFilter) {
        // 防止有选择工料机的情况,预先取消选择
        gridTreeViewer.getGrid().deselectAll();
        gridTreeViewer.addFilter(gridFilter);
    }

    @Override
    protected void customizeEdtingSupport(ColumnGenerator generator) {
        // The base supports come first, then mainMate gets a PSMaterialTJEdtingSupport.
        super.customizeEdtingSupport(generator);
        Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();
        this.defineEditingSupport("mainMate", columnViewers, generator);
    }

    @Override
    protected void setUnEditableLabelProvider(ColumnGenerator generator) {
        // Rows that canTJ rejects get the fixed uneditable background in the adjustPrice check
        // column; other rows keep the default look.
        GridViewerColumn gridViewerColumn = generator.getColumnViewers().get("adjustPrice");
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setLabelProvider(new CheckColumnLabelProvider("adjustPrice", generator.getDataViewers()) {

            @Override
            public Color getBackground(Object element) {
                if (element instanceof Material) {
                    Material material = (Material) element;
                    if (!canTJ(material)) {
                        return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                    }
                }
                return super.getBackground(element);
            }
        });
    }

    @Override
    protected void otherLabelProvider(String fieldName, ColumnGenerator generator) {
        GridViewerColumn aColumn = generator.getColumnViewers().get(fieldName);
        if (aColumn != null) {
            aColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, generator.getDataViewers()) {

                // Only the standardPrice and jsPrice columns can be regular, and only for rows
                // whose adjust flag is set. For example, flagged row plus standardPrice gives
                // REGULAR_CELL, an unflagged row gives UNEDITABLE_CELL, and every other column is
                // always uneditable.
                public String getStyleName(Object element) {
                    if (!StringUtil.sameStr(this.getFieldName(), "standardPrice") && !StringUtil.sameStr(this.getFieldName(), "jsPrice")) {
                        return "UNEDITABLE_CELL";
                    }
                    Material mate = (Material) element;
                    if (mate == null) {
                        return "UNEDITABLE_CELL";
                    }
                    if (!getPsService().isAdjustPrice(mate)) {
                        return "UNEDITABLE_CELL";
                    }
                    return "REGULAR_CELL";
                }
            });
        }
    }

    @Override
    protected void fxCoefLabelProvider(String fieldName, ColumnGenerator generator) {
        GridViewerColumn aFxCoefColumn = generator.getColumnViewers().get(fieldName);
        if (aFxCoefColumn == null) {
            return;
        }
        // Keeps the provider in the inherited fxCoefLabelProvider field as well as setting it on
        // the column.
        fxCoefLabelProvider = new PSMateFxCoefColLabelProvider(fieldName, generator.getDataViewers());
        aFxCoefColumn.setLabelProvider(fxCoefLabelProvider);
    }

    protected MaterialSearchComposite createMaterialSearchComposite() {
        // The last two entries are not data columns; PSMaterialTJSearchComposite.search turns them
        // into a filter on the adjust flag.
        return new PSMaterialTJSearchComposite(searchBar, SWT.NONE) {

            public String[] getFilterColumnNames() {
                return new String[] { "全部列", "材料编码", "材料名称", "材料规格", "单位", "信息价", "已调价", "未调价" };
            }
        };
    }

    protected String[] getLockType() {
        String lockType[] = new String[] { "信息价", "不含税价", "含税价" };
        return lockType;
    }

    /**
     * Its real result is oldMateMap; both paths return a new, empty MaterialList. The cost item's
     * root is cast to Project.
     */
    private MaterialList setOldMaterialMap(CostItem costItem) {
        IBaseItem root = costItem.getRoot();
        Project project = (Project) root;
        MaterialList materialList = project.getMaterialList();
        MaterialList mateList = new MaterialList();
        if (!materialList.hasChildren()) {
            return mateList;
        }
        List<Material> items = materialList.getChildrenByClass(Material.class);
        oldMateMap = new HashMap<>();
        IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);
        for (Material mate : items) {
            // Only materials that canTJ accepts are recorded, so lookups for other materials find
            // no entry.
            if (!this.canTJ(mate)) {
                continue;
            }
            JSONObject itemInfo = new JSONObject();
            itemInfo.put(TJ, ps.isAdjustPrice(mate));
            itemInfo.put(FXFD, mate.getFxCoef());
            itemInfo.put(JZDJ, mate.getStandardPrice());
            itemInfo.put(JSDJ, ps.getJSPrice(mate));
            itemInfo.put(JGLY, ps.getJsSource(mate));
            // Two materials with the same code and subCode share a key, and the later one
            // overwrites the earlier entry.
            String mateKey = mate.getCode() + "_" + (mate.getSubCode() == null ? "" : mate.getSubCode());
            oldMateMap.put(mateKey, itemInfo);
        }
        return mateList;
    }

    /**
     * 是否允许调价
     *
     * @param mate
     * @return
     */
    @Override
    protected boolean canTJ(Material mate) {
        // Rejects materials of RCJ type R, CB, G or J, materials from PARTY_A, and materials that
        // are not main materials. For example, a PARTY_B main material of type Z passes, while the
        // same material from PARTY_A does not.
        HashSet<String> rcjSets = new HashSet<>();
        rcjSets.add("R");
        rcjSets.add("CB");
        rcjSets.add("G");
        rcjSets.add("J");
        boolean isFilter = rcjSets.contains(mate.getRCJType()) || mate.getMateProv().equals(MateProvider.PARTY_A) || !mate.isMainMate();
        return !isFilter;
    }

    /**
     * Sets the flag on the Material data of every current grid item and skips rows holding other
     * data; the refresh redraws the check column and the cell styles that depend on the flag.
     */
    public void setAll2TJ(boolean isTJ) {
        IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);
        for (GridItem gridItem : this.getGrid().getItems()) {
            Object mate = gridItem.getData();
            if (!(mate instanceof Material)) {
                continue;
            }
            ps.setAdjustPrice((Material) mate, isTJ);
        }
        this.gridTreeViewer.refresh();
    }

    @Override
    protected Composite createGridTreeViewer(Composite parent) {
        Composite container = super.createGridTreeViewer(parent);
        // Single-row selection, since batch actions work on flagged rows rather than highlighted
        // ones.
        this.grid.setRowMutliSelection(false);
        return container;
    }

    @Override
    public List<Material> getSelectMaterials() {
        return getAdjustMates();
    }

    protected List<Material> getAdjustMates() {
        // The result follows grid row order and holds only Material rows whose adjust flag is set.
        IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);
        List<Material> mates = new ArrayList<>();
        for (GridItem gridItem : this.getGrid().getItems()) {
            Object mate = gridItem.getData();
            if (!(mate instanceof Material)) {
                continue;
            }
            if (ps.isAdjustPrice((Material) mate)) {
                mates.add((Material) mate);
            }
        }
        return mates;
    }

}
