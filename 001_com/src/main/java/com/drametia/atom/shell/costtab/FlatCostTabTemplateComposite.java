/*
 * Shows the fee template of the current cost item in an SWT tree grid and lets the user pick a fee
 * scheme and a template, edit rows and mark the template as user-defined. Callers hand in the item
 * through setCostItem or setCostTab(CostItem, CostTab), and both end in setCostTab(CostTab). That
 * method rebuilds the tree nodes, the row controller, the viewer input and the variable proposals.
 * Both combo listeners copy a named template from the project's cost quota into a new FlatCostTab,
 * apply rates to it and pass it to setCostTab. Cell edits and ProxyTabCtrl operations call
 * switchToUserDefineTab, which renames the tab to the custom constant. The constructor must build
 * the scheme area, the template combo, compositeCtrl, the grid and then the toolbar, because later
 * steps use controls and controllers made by earlier ones.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.template.TemplateService;
import com.drametia.atom.shell.feerate.CostTabSchemeComposit;
import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.feerate.FeeRateCompositeGridCtrl;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.ui.celleditor.VariableProposalCellEditor;
import com.drametia.atom.shell.util.grid.flatgrid.FlatContentProvider;
import com.drametia.atom.shell.util.grid.flatgrid.FlatDataProvider;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.PercentCellEditor;
import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.ClassConverterUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposalProvider;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 描述 ： 项目中的费用模板页签组件
 */
public class FlatCostTabTemplateComposite extends HComposite {

    /** 用户自定义常量定义 */
    private static final String CUSTOM = "用户自定义";

    /**
     * The item's root must be a Project for templates, schemes and the unit type to load.
     * setCostTab(CostItem, CostTab) casts that root without checking it.
     */
    private CostItem costItem; // 变量环境的计算类 费用类别或者工程量清单项的计算

    /**
     * Created in handleGridViewer and registered for TreeNode rows. setCostTab hands costItem to
     * it without a null check, so setCostTab works only after the grid has been built.
     */
    private CalcCostItemTemplateDataViewer calcCostItemTemplateDataViewer;

    /** 当前的计算模板 */
    private CostTab costTab;

    /** 主界面标签 */
    private FeeRateComposite feeRateComposite;

    /** 费率的事件控制 */
    private FeeRateCompositeGridCtrl feeRateCompositeGridCtrl;

    /** 主界面费用模板的Grid */
    private GridTreeViewer gridTreeViewer;


    /**
     * The nebula Grid under gridTreeViewer. Its selection is cleared before the viewer gets new
     * input, so rows of an earlier template do not stay selected.
     */
    private Grid grid;

    /** 方案选择框 */
    private Combo cmbCostTabScheme;

    /** 子目模板选择框 */
    private Combo cmbQuotaTemplate;

    /** 主界面页签的根节点序列 */
    private List<TreeNode> treeNodeList;

    /** 本Composite的事件控制器 */
    private FlatCostTabTemplateCompositeCtrl compositeCtrl;

    /** 保存费用模板Grid Viewer中，已被打开的树节点,用于刷新费用模板后恢复节点的展开情况 */
    private TreeNode[] expandTreeNodes;

    /** 子目模板表格生成器 */
    private ColumnGenerator columnGenerator;

    /** 计算类的控制器 */
    private FlatCostTabCtrl costTabCtrl;

    /** 树节点控制器 */
    private TreeNodeControler treeNodeCtrl;

    /** 是否是用户自定义模板，默认为否 */
    private boolean isCustomTemplate;

    /**
     * Created on the first setCostTab and afterwards only re-pointed with setVariableEnv. Every
     * VariableProposal editor shares this one instance, so editors made earlier offer the
     * variables of the template now loaded.
     */
    private VariableContentProposalProvider costTabVarProvider;

    /**
     * Taken from columnGenerator inside the loop of customizeEditingSupport. It stays null when
     * the column maps are missing or empty.
     */
    private Map<Class<?>, AbstractDataViewer> dataViewers;
    
    /**
     * Column definitions read from the persisted grid scheme in handleGridViewer.
     */
    private List<ColumnProperty> columnList;
    
    public List<ColumnProperty> getColumnList() {
	    return columnList;
    }

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	public FlatCostTabCtrl getCostTabCtrl() {
        return costTabCtrl;
    }

    public void setCostTabCtrl(FlatCostTabCtrl costTabCtrl) {
        this.costTabCtrl = costTabCtrl;
    }

    public TreeNodeControler getTreeNodeCtrl() {
        return treeNodeCtrl;
    }

    public void setTreeNodeCtrl(TreeNodeControler treeNodeCtrl) {
        this.treeNodeCtrl = treeNodeCtrl;
    }


    /**
     * Always returns null, and setSpecListing ignores its argument, so no spec listing is held
     * here.
     */
    public SpecListing getSpecListing() {
        return null;
    }

    public void setSpecListing(SpecListing specListing) {

    }

    /**
     * Only a Project root gives a result. All condition sets of costItem are merged into a fresh
     * CondSet, and the value stored under the unit-type key is returned. Any other root gives
     * null, and that null is passed on as the spec for the scheme lookups.
     */
    private String getUnitProjectType() {
        IBaseItem root = costItem.getRoot();
        if (root instanceof Project) {
            CondSet condSet = new CondSet(null, null);
            costItem.getAllCondSet(condSet);
            return condSet.getCondValue("单位工程类别");
        }
        return null;
    }

    /**
     * 设置当前"费用明细"对应的costTabMoudle，该Composite使用了CostTabMoudle用到的变量环境
     * 即当"费用明细"中的当前选中项发生变化时，该方法必须被调用
     * @param costItem
     */
    public void setCostItem(CostItem costItem) {
        // Only an IFeeHolder gets its template loaded. For any other item the grid is cleared
        // through setCostTab(null), and both combos keep their old items.
        this.costItem = costItem;
        if (costItem instanceof IFeeHolder) {
            IFeeHolder feeHolder = (IFeeHolder)this.costItem;
            // The template must be set before the template combo is filled, because
            // initQuotaTemplateNameList writes costTab's name into the combo.
            this.setCostTab(feeHolder.getCostTabTemplate());
            // The root is cast to Project here, so a fee holder under any other root throws
            // ClassCastException.
            initQuotaTemplateNameList(((Project) this.costItem.getRoot()).getProjectParam());
            this.initCostTabSchemeNameList();
        }else{
            this.setCostTab(null);
        }
    }

    /**
     * 设置当前"费用明细"对应的costTabMoudle，该Composite使用了CostTabMoudle用到的变量环境
     * 即当"费用明细"中的当前选中项发生变化时，该方法必须被调用
     * @param costItem
     */
    public void setCostTab(CostItem costItem, CostTab costTab) {
        // Unlike setCostItem, this takes the template from the caller, does not require an
        // IFeeHolder and also refreshes the scheme area. costItem must be non-null and have a
        // Project root, because of the cast below.
        this.costItem = costItem;
        this.setCostTab(costTab);
        initQuotaTemplateNameList(((Project) this.costItem.getRoot()).getProjectParam());
        initCostTabSchemeNameList();
        // Must run after initCostTabSchemeNameList, because it reads the scheme name that the
        // combo now shows.
        initSchemeDataList();
    }

    /**
     * Passes costItem, the unit type and the scheme name shown in the combo to the scheme area. It
     * then lays the children out again so the new content is sized.
     */
    private void initSchemeDataList(){
    	String spec = getUnitProjectType();
    	String name = cmbCostTabScheme.getText();
    	schemeComposit.setCostItem(costItem, spec, name);
    	this.layout(true);
    }

    /**
     * Fills the scheme combo with the names of the schemes whose spec matches the unit type, in
     * the order the cost quota returns them. The holder's current scheme is selected only when its
     * name is non-null and found in that list. Otherwise no selection is made.
     */
    private void initCostTabSchemeNameList() {
        if (costItem instanceof IFeeHolder) {
            IFeeHolder feeHolder = (IFeeHolder)costItem;
            IBaseItem root = costItem.getRoot();
            if (root instanceof Project) {
                Project project = (Project) root;
                List<CostTabScheme> cs = project.getCostQuota().getCostTabSchemesBySpec(this.getUnitProjectType());
                String[] names = new String[cs.size()];
                for (int i = 0; i < cs.size(); i++) {
                    names[i] = cs.get(i).getName();
                }
                this.cmbCostTabScheme.setItems(names);
                String currenctSchemeName = feeHolder.getCostTabSchemeName();
                if (currenctSchemeName != null) {
                    int index = cmbCostTabScheme.indexOf(currenctSchemeName);
                    if (index >= 0) {
                        cmbCostTabScheme.select(index);
                    }
                }
            }
        }
    }

    /**
     * The item list is replaced only when the combo and costItem exist and the root is a Project.
     * The text is then set to the current template's name even if that name is not among the
     * items, for example the custom name. The combo is editable, so that text still shows.
     */
    private void initQuotaTemplateNameList(IProjectParam projectParam) {
        if (cmbQuotaTemplate != null && costItem != null) {
            IBaseItem root = costItem.getRoot();
            if (root instanceof Project) {
                Project project = (Project) root;
                String[] items = TemplateService.getCostTabTemplateNames(project.getCostQuota(), projectParam).toArray(
                    new String[0]);
                cmbQuotaTemplate.setItems(items);
            }
        }
        if (costTab != null) {
            cmbQuotaTemplate.setText(this.costTab.getName());
        }
    }


    public CostTab getCostTab() {
        return costTab;
    }

    /**
     * 主要是通过此方法进行模板的切换
     * @param costTab
     */
    public void setCostTab(CostTab costTab) {
        // The single path for changing templates. It clears the custom flag, then rebuilds the
        // tree nodes. That rebuild also refreshes expandTreeNodes, which is used further down.
        // Next it creates a new controller and tree-node controller and repoints the data viewer.
        this.costTab = costTab;
        this.isCustomTemplate = false;
        this.treeNodeList = this.buildTreeNodeList();
        // createCostTabCtrl casts to FlatCostTab, so any other CostTab subtype throws
        // ClassCastException here. A null tab is passed through.
        this.costTabCtrl = createCostTabCtrl(costTab);
        this.treeNodeCtrl = new TreeNodeControler(treeNodeList);
        this.calcCostItemTemplateDataViewer.setItem(costItem);

        if (gridTreeViewer != null) {
            // 清除其他事件的 Grid 的选择状态
            grid.deselectAll();
            gridTreeViewer.setInput(treeNodeList);
            // If the new tree has no expanded items, buildTreeNodeList leaves the array from an
            // earlier build unchanged, and that array is applied here.
            if (expandTreeNodes != null) {
                // 恢复切换前 Grid Tree 中的部分节点打开的状态
                gridTreeViewer.setExpandedElements(expandTreeNodes);
            }
        }

        // The same provider is kept once it exists, because cell editors already created hold a
        // reference to it.
        if (this.costTabVarProvider == null) {
            this.costTabVarProvider = new VariableContentProposalProvider(costTab);
        } else {
            this.costTabVarProvider.setVariableEnv(costTab);
        }
    }

    /**
     * @return the treeNodeList
     */
    public List<TreeNode> getTreeNodeList() {
        return treeNodeList;
    }

    /**
     * @param treeNodeList the treeNodeList to set
     */
    public void setTreeNodeList(List<TreeNode> treeNodeList) {
        this.treeNodeList = treeNodeList;
    }

    public GridTreeViewer getGridTreeViewer() {
        return gridTreeViewer;
    }

    /**
     * @return the columnGenerator
     */
    public ColumnGenerator getColumnGenerator() {
        return columnGenerator;
    }

    /**
     * @param columnGenerator the columnGenerator to set
     */
    public void setColumnGenerator(ColumnGenerator columnGenerator) {
        this.columnGenerator = columnGenerator;
    }

    /**
     * 获得是否是用户自定义模板
     * @return boolean true|false
     */
    public boolean isCustomTemplate() {
        return isCustomTemplate;
    }

    public void setIsCustomTemplate(boolean isCustomTemplate) {
        this.isCustomTemplate = isCustomTemplate;
    }

    /**
     * 
     * 描述：构造器 参数：父节点，样式，本页签的父容器
     */
    public FlatCostTabTemplateComposite(Composite parent, int style, FeeRateComposite feeRateComposite) {
        // Every child goes into a one-column fill layout, so the order of creation below is the
        // top-to-bottom order on screen: scheme row, scheme area, template row, grid, toolbar.
        super(parent, style);

        this.setLayout(LayOutUtil.createFillGridLayout());
        this.feeRateComposite = feeRateComposite;

        this.createDesPart(this);
        this.schemeComposit = new CostTabSchemeComposit(this, SWT.NONE);
        this.schemeComposit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // 生成子目模板选择区域
        Composite cmpCostTabTitle = this.createHeadComposite(this);
        this.fillQuotaTemplate(cmpCostTabTitle);

        // 使用此方法对此组件注册事件控制器
        this.compositeCtrl = new FlatCostTabTemplateCompositeCtrl(this);

        // 填充费用的Grid
        this.fillCostTabComposite(this);

        // 使用此方法对此组件注册Grid事件控制器
        this.costTabCtrl = createCostTabCtrl(getCostTab());
        this.treeNodeCtrl = new TreeNodeControler(getTreeNodeList());

        // Built last, so it sits under the grid. disableControl hides it through this reference.
        cmpBottomPart = this.createCostTabToolBarPart();
    }
    
    /**
     * Eight columns let every button sit on one row. The popup menu is built after the buttons
     * exist, and subclasses can override the whole part.
     */
    protected Composite createCostTabToolBarPart(){
    	Composite tbComposite = new Composite(this, SWT.NONE);
        tbComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayout = new GridLayout(8, false);
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 0;
        tbComposite.setLayout(gridLayout);
        this.fillButtonComposite(tbComposite);
        this.compositeCtrl.buildPopupMenu();
        this.addAcion();
        return tbComposite;
    }

    /**
     * Builds the scheme-selection row and returns it. Subclasses can override this to change the
     * top row.
     */
    protected Composite createDesPart(Composite parent){
    	Composite descriptionComposite = this.createHeadComposite(parent);
    	this.fillDescriptionComposite(descriptionComposite);
    	return descriptionComposite;
    }
    
    /**
     * Two columns hold a label and a control that fills the rest of the width. Horizontal margins
     * are removed so the rows line up with the grid edges.
     */
    protected Composite createHeadComposite(Composite parent){
    	Composite descriptionComposite = new Composite(parent, SWT.NONE);
        descriptionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 2;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 5;
        descriptionComposite.setLayout(layout);
        return descriptionComposite;
    }

    /**
     * Called after every switch of scheme or template to update the parent's buttons. It does
     * nothing when no parent composite was given.
     */
    public void setParentCompositeBtnEnable() {
        if (feeRateComposite != null) {
            feeRateComposite.setBtnEnable(true, false);
        }
    }

    /**
     * 子目模板选择区域的组件 包括：标准模板combo combo事件
     * @param buttonComposite
     */
    private void fillQuotaTemplate(Composite buttonComposite) {
        // Label and editable combo for choosing a template by name. The combo's items come from
        // initQuotaTemplateNameList.
        Label lbl = new Label(buttonComposite, SWT.NONE);
        lbl.setText("子目模板");

        cmbQuotaTemplate = new Combo(buttonComposite, SWT.BORDER);
        cmbQuotaTemplate.setVisibleItemCount(8);
        cmbQuotaTemplate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cmbQuotaTemplate.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Nothing can be switched until both an item and a template are loaded.
                if (costItem == null || costTab == null) {
                    return;
                }
                String text = cmbQuotaTemplate.getText();
                // Choosing the name already loaded does nothing. Example: the template shown is
                // the same one picked again, so no new tab is built.
                if (text.equals(costTab.getName())) {
                    return;
                } else {
                    // The combo shows the custom name while the confirmation is open. If the user
                    // keeps the edits, the method returns and that text stays, which matches the
                    // name of the edited tab.
                    cmbQuotaTemplate.setText(CUSTOM);
                    boolean stay = false;// 是否放弃原有对计算模板的修改
                    // A confirmation is asked for only when the loaded tab has been renamed to the
                    // custom constant, meaning the user edited it. A pristine template is replaced
                    // without asking.
                    if (CUSTOM.equals(costTab.getName())) {
                        stay = !DialogAssistant.openConfirm("确定放弃之前对费用模板的修改？");
                    }
                    if (stay) {
                        return;
                    }
                    cmbQuotaTemplate.setText(text);

                    // The old tab is detached from its owner before a new FlatCostTab replaces it.
                    // If the root is not a Project, the new tab stays empty but still replaces the
                    // old one.
                    costTab.setOwner(null);
                    costTab = new FlatCostTab();
                    IBaseItem item = costItem.getRoot();
                    if (item instanceof Project) {
                        Project project = (Project) item;
                        // The tab is copied from the cost quota's "Quota" template with the chosen
                        // name, so later edits do not touch the library template. The following
                        // call applies the fee holder's rates to the copy, and its false argument
                        // keeps the rates unchanged.
                        costTab.assign(project.getCostQuota().getCostTabByName("Quota", text));
                        // 需要考虑费率的影响
                        RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(),
                                (IFeeHolder) costItem, costTab, false/*-- 不修改费率 --*/);
                    }
                    isCustomTemplate = false;

                    // 实际是切换模板，必须使用SetCostTab
                    setCostTab(costTab);
                    setParentCompositeBtnEnable();
                }
            }

        });
    }

    /**
     * 
     * 描述： 填充表格的组件
     * @param composite
     */
    private void fillCostTabComposite(Composite composite) {
        // Tree grid with scroll bars that fills the remaining space. Cell selection is enabled,
        // and Delete is routed to compositeCtrl.
        gridTreeViewer = new GridTreeViewer(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        grid = gridTreeViewer.getGrid();
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));

        // 设置Grid上的表头线条,
        grid.setLinesVisible(true);
        grid.setHeaderVisible(true);

        // 打开对单元格的选择
        grid.setCellSelectionEnabled(true);

        // 为该Grid注册Del释放事件
        grid.addKeyListener(this.compositeCtrl.buildGridDelKeyListener());

        this.handleGridViewer();
    }

    /**
     * Toggles every editing control together: the grid's cell editing, the six row buttons, both
     * combos and the popup menu. The toolbar's visibility is not touched. The selection is cleared
     * and the tree is refreshed and fully expanded, so each row is redrawn with its new
     * editability.
     */
    public void changeEditStatus(boolean canEdit) {
        this.feeRateCompositeGridCtrl.changeEditStatus(canEdit);
        addButton.setEnabled(canEdit);
        addChildButton.setEnabled(canEdit);
        buttonDelete.setEnabled(canEdit);
        buttonInsert.setEnabled(canEdit);
        buttonMoveDown.setEnabled(canEdit);
        buttonMoveUp.setEnabled(canEdit);
        cmbCostTabScheme.setEnabled(canEdit);
        cmbQuotaTemplate.setEnabled(canEdit);
        this.compositeCtrl.setMenuEnable(canEdit);
        // 清除其他事件的 Grid 的选择状态
        grid.deselectAll();
        gridTreeViewer.refresh();
        gridTreeViewer.expandAll();

    }

    /**
     * The scheme combo is read-only, so only names from initCostTabSchemeNameList can be picked.
     */
    private void fillDescriptionComposite(Composite composite) {
        Label label = new Label(composite, SWT.NONE);
        label.setText("取费方案");

        cmbCostTabScheme = new Combo(composite, SWT.READ_ONLY);
        cmbCostTabScheme.setVisibleItemCount(10);
        cmbCostTabScheme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cmbCostTabScheme.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (costItem == null || costTab == null) {
                    return;
                }
                String text = cmbCostTabScheme.getText();
                if (text == null) {
                    return;
                }
                // The choice is compared with the scheme area's current name, not with the combo's
                // earlier text. Picking the scheme already shown does nothing.
                String srcText = schemeComposit.getSchemeName();
                if (StringUtil.sameStr(text, srcText)) {
                    return;
                }
                cmbCostTabScheme.setText(text);
                IBaseItem item = costItem.getRoot();
                if (item instanceof Project) {
                    Project project = (Project) item;
                    // The scheme is looked up by unit type and name. Its "Quota" entry names the
                    // template that is copied into a new FlatCostTab, with rates applied the same
                    // way as in the template combo. No confirmation is asked here, even when the
                    // tab was edited.
                    CostTabScheme cs = project.getCostQuota().getCostTabSchemeBySpecAndName(getUnitProjectType(),
                            text);
                    if (cs != null) {
                        CostTab temp = project.getCostQuota().getCostTabByName("Quota",
                                cs.getScheme().get("Quota"));
                        if (temp != null) {
                            costTab.setOwner(null);
                            costTab = new FlatCostTab();
                            costTab.assign(temp);
                            // 实际是切换模版，这里需要使用setCostTab来完成对grid和controller的赋值
                            // 需要考虑费率的影响
                            RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(),
                                    (IFeeHolder) costItem, costTab, false/*-- 不修改费率 --*/);
                            isCustomTemplate = false;
                            setCostTab(costTab);
                            // After the switch the template combo shows the new tab's name.
                            cmbQuotaTemplate.setText(costTab.getName());
                        }
                        // The scheme area is updated whenever the scheme is found, even when its
                        // template name matched no template and the old tab stayed loaded.
                        schemeComposit.setCostItem(costItem, getUnitProjectType(), text);
                    }
                }
                setParentCompositeBtnEnable();
            }
        });
    }

    /**
     * The six row buttons are created in fillButtonComposite. changeEditStatus enables or disables
     * all of them together.
     */
    private Button addButton; // 添加按钮

    private Button addChildButton; // 添加子项按钮

    private Button buttonInsert; // 插入按钮

    private Button buttonDelete; // 删除按钮

    private Button buttonMoveUp; // 上移按钮

    private Button buttonMoveDown; // 下移按钮
    
    /**
     * Created in the constructor right after the scheme row. setCostTab(CostItem, CostTab) and the
     * scheme combo update it with the cost item, the unit type and the scheme name.
     */
    private CostTabSchemeComposit schemeComposit;
    
    /**
     * The toolbar built by createCostTabToolBarPart. Only disableControl uses this reference, to
     * hide it.
     */
    private Composite cmpBottomPart;

    /**
     * 
     * 描述： 填充操作按钮区域
     */
    private void fillButtonComposite(Composite composite) {
        // 添加
        addButton = new Button(composite, SWT.NONE);
        // Each button gets its listener from compositeCtrl. The order of creation gives the
        // left-to-right order of the buttons in the row.
        addButton.setText("添加");
        addButton.addSelectionListener(this.compositeCtrl.buildAddSelectionListener());

        // 添加子项
        addChildButton = new Button(composite, SWT.NONE);
        addChildButton.setText("添加子项");
        addChildButton.addSelectionListener(this.compositeCtrl.buildAddChildSelectionListener());

        // 插入
        buttonInsert = new Button(composite, SWT.NONE);
        buttonInsert.setText("插入");
        buttonInsert.addSelectionListener(this.compositeCtrl.buildInsertSelectionListener());

        // 删除
        buttonDelete = new Button(composite, SWT.NONE);
        buttonDelete.setText("删除");
        buttonDelete.addSelectionListener(this.compositeCtrl.buildDeleteSelectionListener());

        // 上移
        buttonMoveUp = new Button(composite, SWT.NONE);
        buttonMoveUp.setText("上移");
        buttonMoveUp.addSelectionListener(this.compositeCtrl.buildMoveUpSelectionListener());

        // 下移
        buttonMoveDown = new Button(composite, SWT.NONE);
        buttonMoveDown.setText("下移");
        buttonMoveDown.addSelectionListener(this.compositeCtrl.buildMoveDownSelectionListener());

    }

    /**
     * 初始化子目模板Grid：列、编辑支持、内容及费率控制器
     */
    private void handleGridViewer() {

        // Registers the custom grid and tree events before any columns exist. The column layout is
        // then read from the persisted scheme file.
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);

        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme("costTabTemplateGridScheme.xml");
        this.columnList = gridProperty.getColumns();

        //创建表格生成实例
        columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);

        //注册数据表格的展示器
        calcCostItemTemplateDataViewer = new CalcCostItemTemplateDataViewer(this);
        // The data viewer must be registered before generateColumns. customizeEditingSupport must
        // run after it, because it needs the generated column viewers.
        columnGenerator.registDataViewer(TreeNode.class,  calcCostItemTemplateDataViewer);
        
        //生成表格的样式
        columnGenerator.generateColumns();

        this.customizeEditingSupport();

        //创建数据内容提供器
        gridTreeViewer.setContentProvider(new FlatContentProvider());

        //拼装数据Grid数据，并设置到Grid对象中
        treeNodeList = buildTreeNodeList();
        gridTreeViewer.setInput(treeNodeList);

        if (expandTreeNodes != null) {
            gridTreeViewer.setExpandedElements(expandTreeNodes);
        }

        // 将费率列表绑定到费率事件控制器中
        this.feeRateCompositeGridCtrl = new FeeRateCompositeGridCtrl(feeRateComposite, gridTreeViewer, columnGenerator);
    }

    /**
     * Gives each column its own editing support. Each support creates its percent,
     * variable-proposal and text editors on first use, keeps them, and registers them with the
     * viewer once.
     */
    private void customizeEditingSupport() {
        Map<String, ColumnProperty> columnPropertys = columnGenerator.getColumnPropertys();
        Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
        if (columnPropertys == null || columnViewers == null) {
            return;
        }

        Set<String> fieldSet = columnPropertys.keySet();
        for (String fieldName : fieldSet) {
            final ColumnProperty columnProperty = columnPropertys.get(fieldName);
            GridViewerColumn columnViewer = columnViewers.get(fieldName);
            dataViewers = columnGenerator.getDataViewers();

            columnViewer.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, columnProperty.getFieldName(),columnGenerator.getDataViewers()) {
                private PercentCellEditor percentCellEditor; //百分数输入框

                private VariableProposalCellEditor variableProposalCellEditor; //输入变量提示框

                private TextCellEditorEx textCellEditor; //文本输入框

                @Override
                public boolean canEdit(Object element) {
                    // Only the defaultRate column on FlatCalcCostItem rows checks the rules.
                    // There, a matching rule can make a column that is editable by its property
                    // read-only. Every other cell uses the column property alone.
                    if ("defaultRate".equals(fieldName) && element instanceof TreeNode) {
                        TreeNode treeNode = (TreeNode) element;
                        Object data = treeNode.getData();
                        if (data instanceof FlatCalcCostItem) {
                            return canFeeRateEdit((FlatCalcCostItem) data, columnProperty.isEditable());
                        } else {
                            return columnProperty.isEditable();
                        }
                    }else{
                        return columnProperty.isEditable();
                    }
                }

                @Override
                public CellEditor getCellEditor(Object element) {

                    // The column's editorContext chooses the editor, compared case-insensitively:
                    // "PERCENT", "VariableProposal", or otherwise plain text.
                    if ("PERCENT".equalsIgnoreCase(columnProperty.getEditorContext())) {
                        if (percentCellEditor == null) {
                            percentCellEditor = new PercentCellEditor(grid);
                            gridTreeViewer.addNewCellEditor(percentCellEditor);
                        }
                        return percentCellEditor;

                    } else if ("VariableProposal".equalsIgnoreCase(
                        columnProperty.getEditorContext())) {

                        if (variableProposalCellEditor == null) {
                            variableProposalCellEditor = new VariableProposalCellEditor(grid,
                                costTabVarProvider, null);
                            gridTreeViewer.addNewCellEditor(variableProposalCellEditor);
                        }

                        // The provider is shared by all columns, so its value display is set on
                        // every request. The audit base-expression column turns values off, and
                        // every other column turns them back on.
                        if ("audit.auditBaseExpr".equals(fieldName)) {
                            costTabVarProvider.setShowValue(false);
                        } else {
                            costTabVarProvider.setShowValue(true);
                        }

                        return variableProposalCellEditor;

                    } else {

                        if (textCellEditor == null) {
                            textCellEditor = new TextCellEditorEx(grid);
                            gridTreeViewer.addNewCellEditor(textCellEditor);
                        }
                        return textCellEditor;
                    }
                }

                @Override
                public void setValue(Object element, Object value) {
                    try {
                        Object val = value;
                        // Input arrives as text and is converted to the column's type unless that
                        // type is null or String. If conversion fails, the exception skips
                        // setFieldValue and the refresh, so the item keeps its old value.
                        if (columnProperty.getType() != null && String.class != columnProperty.getType()) {
                            val = ClassConverterUtil.convertFromString(columnProperty.getType(), String.valueOf(value));
                        }

                        if (element != null) {
                            AbstractDataViewer adv = this.getDataViewer(element.getClass());
                            if (adv != null) {
                                AbstractDataViewer.RefreshType type = adv.setFieldValue(element, columnProperty.getFieldName(), val);
                                // Any change that needs a refresh marks the tab user-defined,
                                // which renames it and updates the template combo.
                                if (type != AbstractDataViewer.RefreshType.NONE) {
                                    switchToUserDefineTab();
                                }
                            }
                        }

                        gridTreeViewer.refresh();
                    }
                    catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Only a fee holder has rules, taken from its "Quota" rule list. For any other item the
     * column's own editability is returned.
     */
    protected boolean canFeeRateEdit(FlatCalcCostItem flatCalcCostItem, boolean defaultResult) {
        if (costItem instanceof IFeeHolder) {
            IFeeHolder feeHolder = (IFeeHolder) costItem;
            RuleList ruleList = feeHolder.getRuleList("Quota");
            return canEditRate(ruleList, flatCalcCostItem.getCode(), defaultResult);
        }
        return defaultResult;
    }

    /**
     * An empty code or an empty rule list returns defaultResult. Otherwise any rule whose code
     * matches, ignoring case, makes the rate read-only. Example: the rules have codes A1 and B2
     * and the row's code is a1, so the result is false. A row coded C3 gets defaultResult.
     */
    private boolean canEditRate(RuleList ruleList, String code, boolean defaultResult) {
        if (StringUtil.isStringEmptyOrNull(code)) {
            return defaultResult;
        }
        List<Rule> items = ruleList.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return defaultResult;
        }
        // 有同编码的规则时，费率不可编辑
        for (Rule rule : items) {
            if (StringUtil.sameStrIgnoreCase(rule.getCode(), code)) {
                return false;
            }
        }
        return defaultResult;
    }

    /**
     * 刷新结束后触发事件
     */
    public void afterModified() {
        // 标志为用户自定义
        if (this.isCustomTemplate == false) {
            this.setIsCustomTemplate(true);
        }
    }

    /**
     * Renaming the tab to the custom constant is what makes a later template switch ask before
     * discarding the edits.
     */
    public void switchToUserDefineTab() {
        cmbQuotaTemplate.setText(CUSTOM);
        costTab.setName(CUSTOM);
        isCustomTemplate = true;
    }

    /**
     * 取得当前选中的计算项
     * 
     * @return
     */
    protected BaseItem[] getSelectedItems() {
        // Returns null, never an empty array, when the tab has no children or when no selected row
        // holds a BaseItem. Rows whose data is not a BaseItem are skipped.
        BaseItem[] result = null;
        if (costTab.subSize() == 0) {
            return null;
        }
        List<BaseItem> list = new ArrayList<BaseItem>();
        GridItem[] items = grid.getSelection();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getData() instanceof TreeNode) {
                TreeNode treeNode = (TreeNode) items[i].getData();
                if (treeNode.getData() instanceof BaseItem) {
                    list.add((BaseItem) treeNode.getData());
                }
            }
        }

        if (!list.isEmpty()) {
            result = new BaseItem[list.size()];
            return list.toArray(result);
        } else {
            return result;
        }
    }

    /**
     * 收集需要标识为展开的树节点
     * 
     * @param list
     * @param result
     */
    private void collectExpandTreeNode(final List<TreeNode> list, final List<TreeNode> result) {
        // Walks the tree depth-first and adds each node whose item is expanded, parents before
        // their children. Every node's data is cast to BaseItem. The expanded state lives on the
        // item, so it survives the rebuild of the tree nodes.
        if (list == null) {
            return;
        }
        for (TreeNode node : list) {
            BaseItem item = (BaseItem) node.getData();
            if (item.isExpanded()) {
                result.add(node);
            }
            if (node.getChildren() != null) {
                this.collectExpandTreeNode(node.getChildren(), result);
            }
        }
    }

    /**
     * 构建模板的树结构,并返回该结构的最顶层根节点的List
     * 
     * @return
     */
    protected List<TreeNode> buildTreeNodeList() {
        // Every child of the tab is cast to FlatCalcCostItem before it is handed to
        // FlatDataProvider. A null or childless tab passes null.
        List<TreeNode> result = null;
        List<FlatCalcCostItem> list = null;
        if (this.costTab != null && costTab.subSize() > 0) {
            list = new ArrayList<FlatCalcCostItem>();
            for (BaseItem item : this.costTab.getChildren()) {
                FlatCalcCostItem flatItem = (FlatCalcCostItem)item;
                list.add(flatItem);
            }
        }
        
        result = new FlatDataProvider().getRowList((List) list);
        //收集 Grid Tree 展开节点，并放在expandTreeNodes中
        if (result != null && result.size() > 0) {
            List<TreeNode> expandNodeList = new ArrayList<TreeNode>();
            this.collectExpandTreeNode(result, expandNodeList);
            if (expandNodeList.size() > 0) {
                expandTreeNodes = new TreeNode[expandNodeList.size()];
                expandNodeList.toArray(expandTreeNodes);
            }
        }

        // A null row list becomes an empty list, so callers can pass the result straight to the
        // viewer.
        if (result == null) {
            return new ArrayList<TreeNode>();
        } else {
            return result;
        }
    }

    /**
     * Wraps the row controller so its changes mark the template user-defined. apply marks the tab
     * after the base apply runs, and moveItem marks it before the move.
     */
    private class ProxyTabCtrl extends FlatCostTabCtrl {

        public ProxyTabCtrl(FlatCostTab flatCostTab) {
            super(flatCostTab);
        }

        @Override
        public void apply() {
            super.apply();
            switchToUserDefineTab();
        }

        @Override
        public void moveItem(int curRowIndex, boolean isUpwards) {
            switchToUserDefineTab();
            super.moveItem(curRowIndex, isUpwards);
        }

    }

    /**
     * Casts to FlatCostTab, so only flat templates or null are accepted.
     */
    private FlatCostTabCtrl createCostTabCtrl(CostTab costTab) {
        return new ProxyTabCtrl((FlatCostTab) costTab);
    }

    /**
     * 获取当前的CostItem
     * @return
     */
    public CostItem getCostItem() {
        return this.costItem;
    }

    private void addAcion() {
        
    }

    /**
     * 获得当前的方案名称
     * @return 返回方案名称
     */
    public String getCostTabSchemeName() {
        // Reads what the combo shows, which can differ from the scheme stored on the fee holder
        // until the selection is saved elsewhere.
        return this.cmbCostTabScheme.getText();
    }

    public void setFeeRateComposite(FeeRateComposite feeRateComposite) {
        this.feeRateComposite = feeRateComposite;
    }

    /**
     * Routes five shared action ids to compositeCtrl. Any other id does nothing, and nothing
     * happens before compositeCtrl exists.
     */
    public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
        if (this.compositeCtrl == null) {
            return;
        }
        if (commonActionIdEnum.equals(CommonActionIdEnum.UP)) {
            this.compositeCtrl.doMoveUp();
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.DOWN)) {
            this.compositeCtrl.doMoveDown();
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.DELETE)) {
            this.compositeCtrl.doDelAction();
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.ADD)) {
            this.compositeCtrl.doAddAction();
        } else if (commonActionIdEnum.equals(CommonActionIdEnum.INSERT)) {
            this.compositeCtrl.doInsertAction();
        }
    }

    /**
     * Makes the page view-only: both combos are disabled, the grid becomes read-only and the
     * toolbar is hidden. changeEditStatus does not show the toolbar again.
     */
    public void disableControl() {
    	WidgetFactory.setEnable(cmbCostTabScheme, false);
        WidgetFactory.setEnable(cmbQuotaTemplate, false);
        
        WidgetFactory.mkGrid2ReadOnly(new Grid[]{grid});
        
        WidgetFactory.hide(new Control[]{cmpBottomPart});
    }
}
