/*
 * Provides a concrete mix-ratio adjustment panel: the user picks one of the current quota's
 * concrete materials, chooses a replacement mix, and the panel records the swap as undoable
 * commands. Choosing an original material switches to the 17 tab or the 05 tab, depending on the
 * material's ctype. The 17 tab uses eight cascading combos whose selected values form a
 * "17:"-prefixed key. The 05 tab uses a concrete-type list and an editable grid of Cond rows whose
 * codes are appended to a two-character type code. Each search fills lstFindMates from
 * newMaterials, and addAdjust turns the selected pair into an "[old]|[new]" expression executed on
 * the quota, adding an automatic cement adjustment for 17-type mixes.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.CondSetList;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.shell.command.quota.QuotaConcreteAdjustCommand;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 混凝土 配比调整
 *
 */
public class QuotaConcreteAdjComposite extends CommandComposite implements IAdjustDetailComposite {

    /**
     * Items are built from concreteMaterials in the same order, so a selection index here is also
     * an index into concreteMaterials.
     */
    private Combo cmbOldName;
    private List<Material> concreteMaterials;
    private ConcreteAdjustDealer concreteAdjustDealer;
    private org.eclipse.swt.widgets.List lstFindMates;
    /**
     * Replaced by every search; its indices line up with lstFindMates only when the search found
     * materials, because otherwise the list holds a single placeholder row.
     */
    private List<MaterialDataModel> newMaterials;// 待选新混凝土材料
    private Composite cmpConcreteType;
    private Composite cmpConcreteType17;
    /**
     * Two-character concrete type code used as the first part of the 05 search key; set either
     * from the material's ctype or from the name chosen in lstConcrete.
     */
    private String newCType; // 新混凝土配比
    private org.eclipse.swt.widgets.List lstConcrete; // 混凝土配比编号名称
    private GridTreeViewer gridTreeViewer;
    private Grid grid; // 混凝土配比条件表格
    private static final String SCHEME_NAME = "concreteConditionGridScheme.xml";
    private Quota quota; // 当前混凝土清单
    /**
     * Condition name to value map parsed from the part of the original ctype after its
     * two-character code; doConcreteTypeChange uses it to prefill the grid and stops if it is
     * empty.
     */
    private HashMap<String, String> mCondition;
    private final String TQD = "砼强度";
    private final String SNZL = "水泥种类";
    private ConcreteAdjDataViewer adjDataViewer;
    private HCTabFolder tab;
    /**
     * The eight 17-tab combos in cascade order; each combo's options depend on the selected values
     * of all visible combos before it.
     */
    private List<Combo> grpConditions17 = new ArrayList<Combo>();
    /**
     * Looked up again on every setQuota and used for all 17-tab option lookups.
     */
    private MateDest mateDest;
    public QuotaConcreteAdjComposite(Composite parent, int style) {
        super(parent, style);
        // The dealer must be assigned before the UI is built, because the list, grid and search
        // handlers all read option and condition data from it.
        concreteAdjustDealer = ConcreteAdjustDealer.getInstance();
        this.setLayout(LayOutUtil.createFillGridLayout());
        createConcreteAdjPart();
    }

    /**
     *
     * 功能:创建混凝土调整界面<br>
     */
    private void createConcreteAdjPart() {
        // The material group is created first so it sits above the tab folder in the fill layout.
        createMaterialPart(this);
        tab = new HCTabFolder(this, SWT.BORDER);
        tab.setLayoutData(new GridData(GridData.FILL_BOTH));
        createConditionPart17(tab);
        createConditionPart(tab);
        // Tab index 0 is the 17 page and index 1 is the 05 page; doMaterialChange selects tabs by
        // these indices.
        WidgetFactory.createTabItem(tab, "17配合比", cmpConcreteType17);
        WidgetFactory.createTabItem(tab, "05配合比", cmpConcreteType);
    }

    private Combo createComboForCon17() {
        // Each combo's position in grpConditions17 is its level in the cascade; changing it
        // refreshes only the combos after it and then searches again.
        Combo combo = new Combo(cmpConcreteType17, SWT.READ_ONLY);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        combo.setLayoutData(gd);
        combo.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(e.widget instanceof Combo) {
                    // indexOf works because every combo in grpConditions17 comes from this method
                    // and the list keeps them in creation order.
                    int index = grpConditions17.indexOf(e.widget);
                    updateNextCombo(index);
                    doSearchMaterial17();
                }
            }
        });
        return combo;
    }

    protected void updateNextCombo(int index) {
        // Nothing follows the last combo, so there is nothing to refresh.
        if(index == grpConditions17.size()-1) {
            return;
        }
        // Combos are refreshed in order, so combo i sees the already refreshed values of combos
        // before it; changing combo 0 rebuilds combo 1 from [v0], then combo 2 from [v0, v1], and
        // so on.
        for(int i = index+1;i<grpConditions17.size();i++) {
            Combo nextComb = grpConditions17.get(i);
            String oldSelect = nextComb.getText();
            // getCurrentOption stops at the first hidden combo, so once a level has no options
            // every later level gets a shorter prefix.
            String[] currentOption = getCurrentOption(i-1);
            List<String> subOption = ConcreteAdjustUtil.getConcreteOption(this.mateDest,currentOption);
            if(subOption.size()>0) {
                nextComb.setItems(subOption.toArray(new String[0]));
                // Keeps the previous choice if it is still offered, otherwise falls back to the
                // first option.
                int nextIndex = subOption.indexOf(oldSelect);
                if(nextIndex>=0) {
                    nextComb.select(nextIndex);
                } else {
                    nextComb.select(0);
                }
                nextComb.setVisible(true);
                nextComb.setEnabled(subOption.size()>0);
            } else {
                // A level with no options is emptied and hidden, which also ends the prefix built
                // by getCurrentOption.
                nextComb.setItems(new String[0]);
                nextComb.setVisible(false);
            }
        }
    }

    private String[] getCurrentOption(int index) {
        if(grpConditions17 ==null) {
            return new String[0];
        }
        List<String> result = new ArrayList<String>();
        // Collects selected texts from combo 0 up to index and stops at the first hidden combo;
        // with combos 0 to 2 visible and combo 3 hidden, index 7 yields three values.
        for(int i=0;i<=index;i++) {
            Combo combo = grpConditions17.get(i);
            if(!combo.getVisible()) {
                break;
            }
            result.add(combo.getText());
        }
        return result.toArray(new String[0]);
    }

    /**
     * @see com.drametia.atom.shell.util.inf.IAdjustDetailComposite#setQuota(com.drametia.atom.cost.business.listing.Quota)
     */
    @Override
    public void setQuota(Quota quota) {
        // Clears the widgets first, so a quota without concrete materials leaves the panel empty.
        this.clearAll();
        this.quota = quota;
        this.mateDest = MateDestUtil.current('S');
        concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(quota);
        String[] items = ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials);
        if (CollectionUtil.isEmpty(items))
            return;
        // An empty prefix asks for the top-level options, which go into the first combo only;
        // clearAll never empties or hides combo 0.
        List<String> concreteOption = ConcreteAdjustUtil.getConcreteOption(this.mateDest,new String[0]);
        if(grpConditions17.size()>0) {
            grpConditions17.get(0).setItems(concreteOption.toArray(new String[0]));
        }
        cmbOldName.setItems(items);
        cmbOldName.select(0);
        // Firing Selection runs doSearchMateByOldMate, which routes the first material to the 17
        // or the 05 page.
        cmbOldName.notifyListeners(SWT.Selection, new Event());
    }

    /**
     *
     * 功能:创建混凝土配合比选择界面<br>
     */
    private void createConditonCombos17() {
        // Eight levels are created up front; extra levels stay hidden until an earlier choice
        // gives them options.
        for(int i = 0;i<8;i++) {
            grpConditions17.add(createComboForCon17());
        }
        cmpConcreteType17.layout(true);
    }

    private void createConditionPart(Composite parent) {
        cmpConcreteType = new Composite(parent, SWT.NONE); // 混凝土配比调整区域
        GridData consd = new GridData(GridData.FILL_BOTH);
        cmpConcreteType.setLayoutData(consd);
        // Two columns of unequal width: the concrete-type list on the left and the condition grid
        // on the right.
        GridLayout subLay = new GridLayout(2, false);
        subLay.marginHeight = 0;
        subLay.marginWidth = 0;
        cmpConcreteType.setLayout(subLay);
        createTreeView(cmpConcreteType); // 条件列表
        createGridTreeViewer(cmpConcreteType); // 表格编辑框
    }

    private void createConditionPart17(Composite parent) {
        cmpConcreteType17 = new Composite(parent, SWT.NONE); // 混凝土配比调整区域
        GridData consd = new GridData(GridData.FILL_BOTH);
        cmpConcreteType17.setLayoutData(consd);
        // Two equal columns, so the eight combos are laid out two per row.
        GridLayout subLay = new GridLayout(2, true);
        subLay.marginHeight = 0;
        subLay.marginWidth = 0;
        cmpConcreteType17.setLayout(subLay);
        createConditonCombos17();
        cmpConcreteType17.layout();
    }

    /**
     *
     * 功能:创建混凝土配比类型列表<br>
     */
    private void createTreeView(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayOutUtil.createFillGridLayout());
        GridData gridData = new GridData(GridData.FILL_VERTICAL);
        container.setLayoutData(gridData);
        lstConcrete = new org.eclipse.swt.widgets.List(container,
                SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        // Fixed width for the type-name list so the grid takes the remaining space.
        data.widthHint = 95;
        lstConcrete.setLayoutData(data);
        lstConcrete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doConcreteTypeChange();
            }
        });
    }

    private void createGridTreeViewer(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayOutUtil.createFillGridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        gridTreeViewer = new GridTreeViewer(container, SWT.MULTI
                | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        grid = gridTreeViewer.getGrid();
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(true);
        grid.setRowHeaderVisible(true);
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        // 根据自定义的配置构建表格
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        // Columns come from the saved scheme file; the editing support below expects that scheme
        // to define a column keyed "value".
        GridProperty gridProperty = columnPersist.readScheme(SCHEME_NAME);
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer,
                gridProperty);
        // 向生成器注册数据显示列表生成器
        adjDataViewer = new ConcreteAdjDataViewer(this);
        // adjDataViewer is kept in a field so doConcreteTypeChange can hand it the current rows
        // before the grid input changes.
        columnGenerator.registDataViewer(Cond.class, adjDataViewer);
        // 设置数据加载器，获取table的数据源
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        // The content provider is set before columns are generated, and editing support is
        // attached only after generation, because it needs the generated "value" column viewer.
        columnGenerator.generateColumns();
        // 为value列设定编辑器
        ConcreteAdjEditingSupport editingSupport = new ConcreteAdjEditingSupport(
                gridTreeViewer, "value", columnGenerator.getDataViewers());
        (columnGenerator
                .getColumnViewers().get("value"))
                .setEditingSupport(editingSupport);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
    }

    /**
     *
     * 功能:使用混凝土材料材料信息<br>
     *
     * @param parent
     */
    private void createMaterialPart(Composite parent) {
        Composite cmpTop = new Composite(parent, SWT.NONE);
        GridLayout cmpLayout = LayOutUtil.createFillGridLayout();
        cmpLayout.numColumns = 1;
        cmpTop.setLayout(cmpLayout);
        cmpTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // 分组框
        Group grpContainer = new Group(cmpTop, SWT.NONE);
        grpContainer.setText("材料信息");
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 5;
        grpContainer.setLayout(layout);
        grpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The original material row is created before the new material row, so it appears above it
        // inside the group.
        createOrgMaterialPart(grpContainer);
        createNewMaterialPart(grpContainer);
    }

    private void createOrgMaterialPart(Composite parent) {
        // 原材料区域
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 2;// 两列,左边放label，右边放下拉框
        layout.horizontalSpacing = 5;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label lblOldCode = new Label(composite, SWT.NONE);
        lblOldCode.setText("原材料");
        cmbOldName = new Combo(composite, SWT.READ_ONLY);
        cmbOldName.setVisibleItemCount(10);
        cmbOldName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Selecting an original material re-routes to the matching tab and reruns the search.
        cmbOldName.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSearchMateByOldMate();
            }
        });
    }

    protected void doSearchMateByOldMate() {
        // concreteMaterials is checked for emptiness, so an empty combo returns before the index
        // is used.
        int selectIndex = cmbOldName.getSelectionIndex();
        if (CollectionUtil.isEmpty(concreteMaterials))
            return;
        this.doMaterialChange(concreteMaterials.get(selectIndex));
    }

    private void createNewMaterialPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 5;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createLabel(composite, "新材料");
        lstFindMates = new org.eclipse.swt.widgets.List(composite,
                SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // 控制高度，超出行数显示滚动条
        data.heightHint = 30;
        lstFindMates.setLayoutData(data);

    }

    /**
     * 根据材料的配比类型切换到17或05配合比页，并刷新条件。
     *
     * @param mate
     */
    private void doMaterialChange(Material mate) {
        // is17Type decides the page; the refresh then selects the matching conditions and triggers
        // a search.
        String cType = mate.getCType();
        if(ConcreteAdjustUtil.is17Type(cType)) {
            this.tab.setSelection(0);
            refreshCondition17(cType);
        } else {
            this.tab.setSelection(1);
            refreshCondition(cType);
        }
    }

    private void refreshCondition17(String cType) {
        // The part after the version holds comma-separated values, one per cascade level, matched
        // against the combos in order.
        String[] verAndType = ConcreteAdjustUtil.splitVersionAndType(cType);
        if(verAndType.length<2) {
            return;
        }
        // Expects no more values than there are combos (eight).
        String[] types = verAndType[1].split(",");
        for (int i = 0; i < types.length; i++) {
            Combo combo = grpConditions17.get(i);
            // Stops at the first value the combo does not offer, leaving later levels as
            // updateNextCombo set them.
            int indexOf = combo.indexOf(types[i]);
            if(indexOf<0) {
                break;
            }
            combo.select(indexOf);
            // Refreshing the following combos right away lets the next value be looked up among
            // the options that match this choice.
            this.updateNextCombo(i);
        }
        // Searches once with all levels applied, rather than once per level.
        this.doSearchMaterial17();
    }

    private void refreshCondition(String cType) {
        // An empty or null ctype leaves the 05 page unchanged.
        if (!StringUtil.isStringEmptyOrNull(cType)) {
            // 取混凝土选项信息
            this.newCType = cType.substring(0, 2);
            Option option = this.concreteAdjustDealer.getConCreteOptionList()
                    .getOptionByName("砼类型");
            // The first two characters are a code in the option named 砼类型; its item name is the
            // display name searched for in lstConcrete.
            int index = option.indexOf(newCType);
            String oName = option.getOptionItem(index).getName();

            CondSet curCodeSet = concreteAdjustDealer.getConCreteCondSetList()
                    .getCondSetByCode(newCType);
            // The rest of the ctype, from index 2, is parsed against the condition set for that
            // code into name-value pairs.
            this.mCondition = concreteAdjustDealer.pareseMateCtype(
                    cType.substring(2, cType.length()), curCodeSet);
            iniGrpConcreteType(oName);
        }
    }

    // 恢复左侧混凝土类型选择 默认为当前选择的混凝土类型
    private void iniGrpConcreteType(String defValue) {
        // The list is filled from the CondSetList only when it is empty, which is the case after
        // clearAll.
        String[] concreteTypes = lstConcrete.getItems();
        if (CollectionUtil.isEmpty(concreteTypes)) {
            CondSetList conList = concreteAdjustDealer
                    .getConCreteCondSetList();
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < conList.count(); i++) {
                CondSet cs = conList.getCondSet(i);
                items.add(cs.getName());
            }
            lstConcrete.setItems(CollectionUtil.toArray(items, String.class));
        }
        concreteTypes = lstConcrete.getItems();
        if (CollectionUtil.isEmpty(concreteTypes)) {
            return;
        }
        // Selects the entry whose name equals defValue; if none matches, nothing is selected and
        // the grid keeps its rows.
        for (int index = 0; index < concreteTypes.length; index++) {
            String item = concreteTypes[index];
            if (StringUtil.sameStr(item, defValue)) {
                lstConcrete.select(index);
                // Programmatic select does not fire events, so Selection is sent by hand to run
                // doConcreteTypeChange.
                lstConcrete.notifyListeners(SWT.Selection, new Event());
                break;
            }
        }
    }

    public ToolItem createToolItem(ToolBar toolBar) {
        // The tool item wraps a separator label.
        return WidgetFactory.createToolItem(toolBar, createSpaceLabel(toolBar));
    }

    protected Label createSpaceLabel(Composite parent) {
        Label title = new HLabel(parent, SWT.SEPARATOR);
        title.setLayoutData(new GridData(GridData.FILL_BOTH));
        return title;
    }

    /**
     * 设置混凝土配比表格的数据源
     *
     * @param input
     */
    private void setGridInput(Object input) {
        // Clears cell selection before replacing the rows so no selection carries over.
        grid.deselectAll();
        gridTreeViewer.setInput(input);
    }

    private void doConcreteTypeChange() {
        // Uses only the first selected name; the list has no multi-select style.
        String[] concreteTypes = lstConcrete.getSelection();
        if (CollectionUtil.isEmpty(concreteTypes)) {
            return;
        }
        String concreteType = concreteTypes[0];

        // Names in lstConcrete come from the same CondSetList, so a matching set is expected here.
        CondSet cs = getCondSetByName(concreteType);
        List<Cond> conds = cs.getCondList();
        if (CollectionUtil.isEmpty(conds)) {
            return;
        }
        // newCType is updated before the mCondition check, so the type code changes even when no
        // prefill happens.
        setNewCType(concreteType);

        try {
            List<Cond> inputs = new ArrayList<Cond>();
            // With no parsed conditions, the grid and the material list keep their earlier
            // content.
            if (CollectionUtil.isMapEmpty(this.mCondition)) {
                return;
            }
            for (Cond cond : conds) {
                // Values are written to clones rather than to the Conds held by the CondSet.
                Cond clone = cond.clone();
                if (mCondition.containsKey(clone.getName())) {
                    clone.setValue(this.mCondition.get(clone.getName()));
                }
                // Priority for each row: the value parsed from the ctype, then the Cond's default
                // when that is empty.
                if (StringUtil.isEmpty(clone.getValue())) {
                    clone.setValue(clone.getDefValue());
                }
                inputs.add(clone);
            }

            // The data viewer receives the same list as the grid, so both work on the same row
            // objects.
            adjDataViewer.setInputs(inputs);
            setGridInput(inputs);
            doSearchMaterial();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    Cond getTQD(List<Cond> inputs) {
        // Returns the first row named 砼强度, or null when the list is empty or has no such row.
        if (CollectionUtil.isEmpty(inputs))
            return null;
        for (Cond cond : inputs) {
            if (StringUtil.sameStr(cond.getName(), TQD))
                return cond;
        }
        return null;
    }

    void swithcSNZL(Cond tqdCond, List<Cond> inputs) {
        // Nothing changes without a strength row or a strength value.
        if (tqdCond == null || StringUtil.isEmpty(tqdCond.getValue()))
            return;
        String value = tqdCond.getValue();
        // Drops the first character and parses the rest; C15 gives 15, below 20, so 32.5, while
        // C30 gives 42.5. A non-numeric remainder throws NumberFormatException.
        Integer cStren = Integer.valueOf(value.substring(1, value.length()));
        String snzl = cStren < 20 ? "32.5" : "42.5";

        // Sets every 水泥种类 row to the derived value, but returns as soon as one row already holds
        // it.
        for (Cond cond : inputs) {
            if (StringUtil.sameStr(cond.getName(), SNZL)) {
                if (StringUtil.sameStr(cond.getValue(), snzl))
                    return;
                cond.setValue(snzl);
            }
        }
    }

    /**
     * 根据表格条件生成key并查询新材料<br>
     */
    public void doSearchMaterial() {
        // The key is newCType followed by the codes of the grid rows in display order.
        String curCtype = newCType + genPartKey();
        newMaterials = concreteAdjustDealer.queryMaterial(curCtype);
        lstFindMates.setItems(new String[0]);
        if (!CollectionUtil.isEmpty(newMaterials)) {
            lstFindMates.setItems(ConcreteAssistant.getMateInfoContainPrice(
                    quota, newMaterials));
        } else {
            // When nothing is found, a single placeholder row is shown and selected;
            // doConcreteAdjust checks newMaterials, not the list, so the placeholder can never be
            // applied.
            lstFindMates.setItems(new String[] { "未找到相关材料" });
        }
        lstFindMates.select(0);
    }

    /**
     * 根据17配合比选项生成key并查询新材料<br>
     */
    public void doSearchMaterial17() {
        // Uses every visible combo's value, because the index of the last combo covers all levels
        // up to the first hidden one.
        String[] curOption = getCurrentOption(this.grpConditions17.size() - 1);
        // Joins the visible values under the "17:" prefix to form the query ctype.
        String curCtype = ConcreteAdjustUtil.genCTypeWithSplit("17:",curOption);
        newMaterials = concreteAdjustDealer.queryMaterial(curCtype);
        lstFindMates.setItems(new String[0]);
        if (!CollectionUtil.isEmpty(newMaterials)) {
            lstFindMates.setItems(ConcreteAssistant.getMateInfoContainPrice(
                    quota, newMaterials));
        } else {
            lstFindMates.setItems(new String[] { "未找到相关材料" });
        }
        lstFindMates.select(0);
    }

    private String genPartKey() {
        String result = "";
        // Reads the rows back from the grid, so edits made in the value column are included.
        GridItem[] gridItems = grid.getItems();
        if (CollectionUtil.isEmpty(gridItems))
            return result;
        OptionList optionList = concreteAdjustDealer.getConCreteOptionList();
        for (GridItem gridItem : gridItems) {
            Cond cond = (Cond) gridItem.getData();
            Option option = optionList.getOptionByName(StringUtil
                    .getStringWetherNull(cond.getName()));
            // Rows whose name has no option contribute nothing to the key.
            if (option == null)
                continue;
            // Each row adds the code of its value, or of its default when the value is empty; rows
            // mapping to codes c1 and c2 give c1c2.
            String name = StringUtil.isEmpty(cond.getValue()) ? cond
                    .getDefValue() : cond.getValue();
            if (!StringUtil.isEmpty(name))
                result += option.name2Code(name);
        }
        return result;
    }

    @Override
    public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
        // Without a quota there is nothing to show.
        if (quota == null) {
            clearAll();
            return;
        }
        // A null adjust clears the widgets but still rebuilds them below from the quota.
        if (adjust == null) {
            clearAll();
        }
        concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(quota);

        // 未选择时默认第一个
        int defautIndex = 0;
        String[] items = ConcreteAssistant.getMateNameNSpecInfo(concreteMaterials);
        if(CollectionUtil.isEmpty(items)) {
            clearAll();
            return;
        }
        cmbOldName.setItems(items);
        // Falls back to the first material when the combo has no selection, then fires Selection
        // to rebuild the tab and search.
        if (cmbOldName.getSelectionIndex() < 0) {
            cmbOldName.select(defautIndex);
        }
        cmbOldName.notifyListeners(SWT.Selection, new Event());
    }

    @Override
    public boolean modifyAdjust(String remark) {
        // Mix adjustments cannot be modified afterwards; this always reports false.
        return false;// 配比调整暂不支持修改回撤。
    }

    @Override
    public boolean addAdjust(String remark) {
        // Needs a quota and a selected original material before any adjustment is built.
        if (!validate()) {
            return false;
        }
        return doConcreteAdjust(remark);
    }

    private boolean validate() {
        if (quota == null)
            return false;
        int selectIndex = cmbOldName.getSelectionIndex();
        if (selectIndex < 0)
            return false;
        return true;
    }

    /**
     * 用选中的新材料替换原混凝土材料，17配合比时同时自动匹配水泥。
     *
     * @param remark
     * @return
     */
    private boolean doConcreteAdjust(String remark) {
        String msg = "";
        // Requires a real search result and a selected row in lstFindMates; both lists are indexed
        // in parallel.
        if(CollectionUtil.isEmpty(newMaterials)) {
            return false;
        }
        int newIndex = lstFindMates.getSelectionIndex();
        if (newIndex < 0) {
            return false;
        }
        MaterialDataModel newMate = newMaterials.get(newIndex);
        Material mateOld = concreteMaterials.get(cmbOldName
                .getSelectionIndex());
        // Replacing a material with the same mix is refused, with an information message.
        if (ConcreteAssistant.isSameMate(mateOld, newMate))
            msg = "材料砼规格未修改，不需要进行砼换算。";
        if (!StringUtil.isStringEmptyOrNull(msg)) {
            openInformation(msg);
            return false;
        }
        StringBuilder bufExpr = new StringBuilder();
        if (!StringUtil.isEmpty(remark))
            bufExpr.append(new StringBuilder("#").append(remark).append(";").toString());
        // The remark, if given, comes first; with remark r, old code A1 and new number B2 the
        // expression is #r;[A1]|[B2].
        String adjustStr = new StringBuilder("[").append(mateOld.getCode()).append(
                "]|[").append(newMate.getNumber()).append("]").toString();
        bufExpr.append(adjustStr);
        // The new quota name is derived from the current name's concrete description and the new
        // material's ctype.
        String preFixQuotaName = getQuotaName(newMate.getCtype());
        boolean is17Type = ConcreteAdjustUtil.is17Type(mateOld.getCType());
        // Cement is matched automatically only for 17-type materials whose ctype does not contain
        // 预拌同配比砂浆 and whose new ctype yields a strength.
        boolean isTPBSJ = mateOld.getCType().contains("预拌同配比砂浆");
        String conStrength = ConcreteAdjustUtil.getConStrength(newMate.getCtype());
        // 更新水泥用量
        String snAdjustStr = null;
        // The cement adjustment string is built from the quota's concrete materials and the new
        // strength; when empty, only the swap command runs.
        if(is17Type && !isTPBSJ && !StringUtil.isStringEmptyOrNull(conStrength)) {
            snAdjustStr = ConcreteAdjustUtil.genAutoMatchSNAjustStr(ConcreteAdjustUtil.getConcreteMaterials(quota), conStrength);
        }
        Result r = Result.ok();
        if(StringUtil.isStringEmptyOrNull(snAdjustStr)) {
            r = execute(new QuotaConcreteAdjustCommand(quota,preFixQuotaName,bufExpr.toString()));
        } else {
            // Both commands run as one macro, so a single undo reverts the swap and the cement
            // change together.
            r = executeAsMacro("砼换算定额 " + quota.getName(),new UndoableCommand[] {
                    new QuotaConcreteAdjustCommand(quota,preFixQuotaName,bufExpr.toString()),
                    new QuotaConcreteAdjustCommand(quota,null,snAdjustStr)
            });
        }
        // The success toast is shown only for system quotas.
        if(quota.isSysQuota()){
            Notifier.notifySuccess(ShellUtils.getActiveShell(),"换算成功");
        }
        return r.success();
    }

    /**
     * 取砼清单新名称,基于旧名称做修改
     *
     * @param newCType
     * @return
     */
    private String getQuotaName(String newCType) {
        // Takes the concrete description from the current quota name and rewrites it for the new
        // ctype.
        String oldDesc = ConcreteAdjustUtil.getQuotaConDescription(quota
                .getName()); // 原砼名称信息
        return ConcreteAdjustUtil.getQuotaNewConDescription(oldDesc, newCType);
    }

    // 设置选中名字对应的code
    private void setNewCType(String name) {
        if (StringUtil.isEmpty(name))
            return;
        // Converts a display name from lstConcrete to its code in the 砼类型 option.
        newCType = concreteAdjustDealer.getConCreteOptionList()
                .getOptionByName("砼类型").name2Code(name);
    }

    /**
     * Content changes are ignored; this panel is driven only by the quota.
     */
    @Override
    public void setContent(Content content) {
    }

    private CondSet getCondSetByName(String name) {
        // Linear search by name; returns null when no set matches.
        CondSetList conList = concreteAdjustDealer.getConCreteCondSetList();
        for (int i = 0; i < conList.count(); i++) {
            CondSet cs = conList.getCondSet(i);
            if (StringUtil.sameStr(name, cs.getName()))
                return cs;
        }
        return null;
    }

    // 清除数据
    private void clearAll() {
        // Only widgets are reset; newMaterials, mCondition and newCType keep their values until
        // the next search or refresh.
        cmbOldName.setItems(new String[0]);
        lstConcrete.removeAll();
        grid.removeAll();
        lstFindMates.setItems(new String[0]);
        // Starts at 1 so the first combo keeps its top-level options and stays visible; all later
        // levels are emptied and hidden.
        for (int i = 1; i < grpConditions17.size(); i++) {
            grpConditions17.get(i).setItems(new String[0]);
            grpConditions17.get(i).setVisible(false);
        }
    }

    /**
     * 记忆上次选择的混凝土
     *
     * @param index
     */
    public void setSelectedMate(int index) {
        // Re-selecting the current index does nothing, so the tab and search are not rebuilt.
        if (index == cmbOldName.getSelectionIndex())
            return;
        // An out-of-range index falls back to the first material; with five items, index 7 becomes
        // 0.
        if (cmbOldName.getItemCount() <= index) {
            index = 0;
        }
        cmbOldName.select(index);
        // The page is refreshed by calling doMaterialChange directly, and only when the index is
        // valid for concreteMaterials.
        if(!CollectionUtil.isEmpty(concreteMaterials) && index >= 0 && index < concreteMaterials.size()) {
            doMaterialChange(concreteMaterials.get(index));
            return;
        }
    }
}
