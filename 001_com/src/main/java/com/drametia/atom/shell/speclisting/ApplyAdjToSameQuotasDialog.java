/*
 * Dialog for applying the adjustments of chosen quotas to other quotas in the same project that
 * share their code and definition. The constructor builds applyList and adjustList before any
 * widget exists, and both stay index-aligned with specQuotas, as does virProjects. Selecting a row
 * in the left quota grid fills that quota's matches if needed, then drives the controller to
 * rebuild the tree, the adjustment details and the right side. The controller reads and writes
 * this state through the public accessors. okPressed hands applyList to the controller's apply
 * action and reports success with a message.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.quota.batch.model.CheckAdjust;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

//应用到相同定额
public class ApplyAdjToSameQuotasDialog extends CommonDialog {
    /**
     * Scheme file names passed to ColumnPropertyPersistent.readScheme to lay out the columns of
     * the adjustment grid, the right-side quota composite and the left quota grid.
     */
    private static String ADJ_SCHEME_NAME = "adjustCheckDetailScheme.xml";
    private static String QUOTA_SCHEME = "sameQuotasGridScheme.xml";
    private static String QUOTA_NAME_SCHEME = "quotaNamesGridScheme.xml";
    /**
     * Entry i holds specQuotas.get(i) and its matching quotas. The right side stays null until
     * handleApplyList or the first selection of that quota computes it.
     */
    private List<Tuple<Quota, List<CheckQuota>>> applyList; // 选定定额及对应相同定额列表
    /**
     * Entry i holds specQuotas.get(i); every CheckAdjust starts checked, and its flag then follows
     * the check box in the adjustment grid.
     */
    private List<Tuple<Quota, List<CheckAdjust>>> adjustList;  // 定额勾选换算列表
    private List<BaseItem> baseItems;
    private List<Quota> specQuotas;   // 具有换算的定额
    private List<Quota> selQuotas;   // 选定的定额
    private CostItem root;
    private GridTreeViewer gridViewerQuotas;  // 选定定额列表
    private GridTreeViewer gridViewerAdj;       //具有换算定额的换算列表
    private HButton btnReplace;  //替换按钮
    private HButton btnAdd;  //追加按钮
    private HButton btnShowPrj;  //显示工程按钮
    private HButton btnSameName;  // 相同名称过滤按钮
    private HText txtPosition;  //应用范围位置 工程本体/清单1/定额号
    private HButton btnAllQuota;
    private ApplyQuotasCheckComposite cmpQuotas;  //定额列表
    private ApplyAdjToSameQuotasCtrl sameQuotasCtrl; // 控制器
    /**
     * Set to root in createDialogArea; the getter and setter let the controller change it.
     */
    private CostItem currentPosition;  // 应用范围位置
    private ApplyAdjViewerFilter filter;
    /**
     * Looked up at the quota's specQuotas index in getCurVirProject; it starts empty here, so an
     * entry must exist at that index before the lookup.
     */
    private List<Project> virProjects;
    private boolean isUnitCost;
    private boolean calTypeQuota;
    private boolean isIgnoreHasAdj;
    private boolean isAdjSameName;  //相同名称替换不相同名称是否添加
    private boolean inAuditing; // 当前工程是否处于审核中
    private Combo searchCom;
    /**
     * Changed only by doSearch and the setter; doSearch compares against it so that an unchanged
     * key does not rerun the search.
     */
    private String searchKey = "";  // 当前名称过滤关键字
    private static final int MAX_HIS_COUNT = 10;
    /**
     * Name combo history, newest first, capped at MAX_HIS_COUNT by addInputHistory.
     */
    private List<String> inputHistory = new ArrayList<String>(MAX_HIS_COUNT);

    /**
     * Moves the keyword to the front of the history and refreshes the combo; null or empty
     * keywords are ignored. Removing an existing copy first keeps entries unique and frees a slot,
     * so the cap only drops an entry for a new word. With ten stored words, a new eleventh word
     * removes index 9 before being inserted at index 0. Re-entering one of the ten only reorders
     * them.
     */
    private void addInputHistory(String newKeyWord) {
        if (StringUtil.isStringEmptyOrNull(newKeyWord)) {
            return;
        }
        inputHistory.remove(newKeyWord);
        if (inputHistory.size() >= MAX_HIS_COUNT) {
            inputHistory.remove(MAX_HIS_COUNT - 1);
        }
        inputHistory.add(0, newKeyWord);
        // select(0) shows the newest entry, which is the keyword just entered.
        searchCom.setItems(inputHistory.toArray(new String[0]));
        searchCom.select(0);
    }

    /**
     * Viewer filter that passes only Quota elements found, by contains, in the list given to
     * setCurrentQuotas. It hides every row when that list is null or empty, and it hides any
     * element that is not a Quota.
     */
    private static class QuotaFilter extends ViewerFilter {
        private List<Quota> currentQuotas = null;

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (CollectionUtil.isEmpty(currentQuotas)) {
                return false;
            }
            if (element instanceof Quota) {
                Quota quota = (Quota) element;
                return currentQuotas.contains(quota);
            }
            return false;
        }

        /**
         * Keeps the given list reference, so the filter follows later changes to that list once
         * the viewer refilters.
         */
        public void setCurrentQuotas(List<Quota> currentQuotas) {
            this.currentQuotas = currentQuotas;
        }
    }


    /**
     * Installed on the left quota grid so it lists only the selected quotas until the show-all
     * check box removes it.
     */
    public QuotaFilter filterQuota = new QuotaFilter(); // 过滤器

    /**
     * Label providers for the price and audit price columns of the right composite; both are
     * switched to the focused quota whenever the left selection changes.
     */
    private ApplySameQuotaPriceLabelProvider priceLabelProvider;
    private ApplySameQuotaPriceLabelProvider auditPriceLabelProvider;
    private Composite fiterNameCom;

    //选定的定额、具有换算的定额
    public ApplyAdjToSameQuotasDialog(Shell parentShell, List<Quota> selQuotas, List<Quota> specQuotas) {
        // Requires a non-empty selQuotas, whose first quota supplies root. Each selected quota
        // must also appear in specQuotas, because handleApplyList looks up its tuple by that
        // index.
        super(parentShell);
        // 添加允许的Shell风格
        setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
        this.specQuotas = specQuotas;
        this.selQuotas = selQuotas;
        root = (CostItem) selQuotas.get(0).getRoot();
        // Audit mode decides whether the audit price column is shown and how wide the dialog
        // opens.
        inAuditing = ProInAuditing(root);
        applyList = handleApplyList(); //处理selQuotas并进行更新
        adjustList = createCheckedAdjustList();
        sameQuotasCtrl = new ApplyAdjToSameQuotasCtrl(this);
        virProjects = new ArrayList<Project>();
        isUnitCost = CostItemUtil.isUnitCost(root);
        // Asked of the controller only after it has been constructed with this dialog.
        calTypeQuota = sameQuotasCtrl.isCalTypeQuota();
        filter = new ApplyAdjViewerFilter();
        filterQuota = new QuotaFilter();// 过滤器
    }

    /**
     * Only a Project root can be in auditing; any other cost item counts as not auditing.
     */
    private boolean ProInAuditing(CostItem root) {
        if (!(root instanceof Project)) {
            return false;
        }
        Project project = (Project) root;
        return project.isInAuditing();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Both halves must exist before the filters are attached, since cmpQuotas is created in
        // the right half. The position and the first selected quota are set before initTreeData
        // builds the tree. filterQuota narrows the left grid to the selected quotas before
        // initDialogData runs.
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayOutUtil.createFillGridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.LEFT | SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        createLefComposite(sashForm);
        createRightComposite(sashForm);
        // The halves share the width 65 to 85, giving the right side about 57 percent.
        sashForm.setWeights(new int[]{65, 85});
        setCurrentPosition(root);
        filter.setCurrentQuota(selQuotas.get(0)); // 设置当前选定定额
        sameQuotasCtrl.initTreeData(); // 初始化树数据
        filterQuota.setCurrentQuotas(selQuotas);
        gridViewerQuotas.addFilter(filterQuota); // 过滤器添加
        cmpQuotas.getGridTreeViewer().addFilter(filter);
        sameQuotasCtrl.initDialogData();
        return composite;
    }

    /**
     * Builds the left half: a header with the show-all check box, a vertical sash with the quota
     * grid above the adjustment grid, and a replace-or-append radio group. The two listeners
     * registered here keep the right side and the CheckAdjust flags in step with the grids.
     */
    private void createLefComposite(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        createLeftTopPart(container); //创建左上角分部列表+显示所有分部定额（checkbox）

        final HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.DOWN | SWT.VERTICAL);
        GridDataFactory.fillDefaults().indent(0, 7).grab(true, true).applyTo(sashForm);

        // 定额列表
        Composite gridViewerQuotasCmp = new Composite(sashForm, SWT.NONE);
        gridViewerQuotasCmp.setLayout(new GridLayout());
        gridViewerQuotas = createQuotasGridViewer(gridViewerQuotasCmp, QUOTA_NAME_SCHEME);
        // Input is the full specQuotas list; filterQuota later decides which of them are visible.
        gridViewerQuotas.setInput(specQuotas);
        // 定额换算列表
        Composite gridViewerAdjCmp = new Composite(sashForm, SWT.NONE);
        gridViewerAdjCmp.setLayout(new GridLayout());
        gridViewerAdj = createAdjGridViewer(gridViewerAdjCmp, ADJ_SCHEME_NAME);
        sashForm.setWeights(new int[]{50, 50});
        //定额列表选中
        //listener 选定发生变化
        gridViewerQuotas.getGrid().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The focused quota's index in specQuotas also indexes applyList. Quotas processed
                // in handleApplyList already have matches. Others, such as quotas revealed by
                // show-all or a later selected quota sharing an earlier one's display code, get
                // them here without the check and remark that handleApplyList sets. The list is
                // cached in the tuple, so later selections reuse it.
                final Quota focusQuota = getFocusQuota();
                int indexOf = specQuotas.indexOf(focusQuota);
                Tuple<Quota, List<CheckQuota>> relQuotaTuple = applyList.get(indexOf);
                List<CheckQuota> sameQuotas = relQuotaTuple.right();
                if (sameQuotas == null) {
                    sameQuotas = getSameQuota(focusQuota);
                    relQuotaTuple.setRight(sameQuotas);
                }
                // These controller calls use the cached matches. The filter and both price label
                // providers are switched to the focused quota before createRightData, so the
                // redrawn right side uses them.
                sameQuotasCtrl.addTreeData(focusQuota);  // 添加树数据
                sameQuotasCtrl.createAdjustDetails(focusQuota); // 创建换算细节
                // 设置当前选定定额
                filter.setCurrentQuota(focusQuota);
                priceLabelProvider.setCurrentQuota(focusQuota);
                auditPriceLabelProvider.setCurrentQuota(focusQuota);
                sameQuotasCtrl.createRightData();
            }
        });
        // 换算列表勾选状态变化时同步换算的勾选
        gridViewerAdj.getGrid().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only check-box clicks change flags; plain row selection is ignored. The row
                // index also indexes the focused quota's CheckAdjust list, so rows must stay in
                // that list's order.
                if (event.detail == SWT.CHECK) {
                    GridItem gridItem = ((GridItem) event.item);
                    if (!gridItem.getChecked()) {
                        // 取消勾选时同时取消选中
                        int index = findGridItemIndex(gridViewerAdj.getGrid().getItems(), gridItem);
                        gridViewerAdj.getGrid().deselect(index);
                        CheckAdjust checkAdjust = getCurrentCheckedAdjusts(getFocusQuota()).get(index);
                        checkAdjust.setCheck(false); // 勾选状态设置为false
                    } else {
                        // Checking a row adds it to the current selection instead of replacing it:
                        // the checked item comes first, then the existing selection, skipping the
                        // duplicate. Example: rows 0 and 2 selected and row 3 checked gives the
                        // selection 3, 0, 2.
                        List<GridItem> list = new ArrayList<GridItem>();
                        list.add(gridItem);
                        GridItem[] items = gridViewerAdj.getGrid().getSelection();
                        if (!CollectionUtil.isEmpty(items)) {
                            for (GridItem item : items) {
                                //去重
                                if (!list.contains(item)) {
                                    list.add(item);
                                }
                            }
                        }
                        gridViewerAdj.getGrid().setSelection(list.toArray(new GridItem[0]));
                        int index = findGridItemIndex(gridViewerAdj.getGrid().getItems(), gridItem);
                        CheckAdjust checkAdjust = getCurrentCheckedAdjusts(getFocusQuota()).get(index);
                        checkAdjust.setCheck(true);
                    }
                }
            }
        });

        // Radio pair exposed through getBtnReplace and getBtnAdd; replace is selected by default.
        final Group group = new Group(container, SWT.NONE);
        group.setText("换算添加方式");
        group.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, false, false);
        gridData.verticalIndent = 10;
        group.setLayoutData(gridData);

        btnReplace = new HButton(group, SWT.RADIO);
        btnReplace.setText("替换");
        btnReplace.setSelection(true);
        btnAdd = new HButton(group, SWT.RADIO);
        btnAdd.setText("追加");
    }

    /**
     * cmpQuotas must be initialised before its ColumnGenerator is read. The generator must hold
     * column viewers under price and audit.auditPrice, whose custom label providers start on the
     * first selected quota, matching the filter set in createDialogArea.
     */
    private void createRightComposite(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        createRightTopPart(container);
        // 创建定额列表
        cmpQuotas = new ApplyQuotasCheckComposite(container, SWT.NONE, QUOTA_SCHEME, isUnitCost, calTypeQuota, sameQuotasCtrl, this);
        cmpQuotas.initCmp();
        ColumnGenerator columnGenerator = cmpQuotas.getColumnGenerator();

        setAuditColumnVisible(columnGenerator);
        priceLabelProvider = new ApplySameQuotaPriceLabelProvider("price", columnGenerator.getDataViewers());
        columnGenerator.getColumnViewers().get("price").setLabelProvider(priceLabelProvider);
        auditPriceLabelProvider = new ApplySameQuotaPriceLabelProvider("audit.auditPrice", columnGenerator.getDataViewers());
        columnGenerator.getColumnViewers().get("audit.auditPrice").setLabelProvider(auditPriceLabelProvider);
        priceLabelProvider.setCurrentQuota(selQuotas.get(0));
        auditPriceLabelProvider.setCurrentQuota(selQuotas.get(0));
    }

    private boolean isSameDef(Quota left, Quota right) {
        // Both definitions pass through StringUtil.getStringWhetherNull before equals, so two
        // quotas that both lack a definition count as matching.
        return StringUtil.getStringWhetherNull(left.getQuotaDef()).equals(StringUtil.getStringWhetherNull(right.getQuotaDef()));
    }

    private List<Tuple<Quota, List<CheckQuota>>> genRelSpecQuotas() {
        // One tuple per specQuota in the same order, each with a null right side meaning its
        // matches are not yet computed.
        List<Tuple<Quota, List<CheckQuota>>> relSpcQuotas = new ArrayList<Tuple<Quota, List<CheckQuota>>>();
        for (Quota quota : specQuotas) {
            Tuple<Quota, List<CheckQuota>> tuple = new Tuple<Quota, List<CheckQuota>>(quota, null);
            relSpcQuotas.add(tuple);
        }
        return relSpcQuotas;
    }

    // 获取相同定额
    private List<CheckQuota> getSameQuota(Quota quota) {
        Class[] types = {Quota.class}; // 传参数组
        // Candidates come from root.getChildItemByClass with the Quota class array; each one is
        // cast to Quota below, so that call must return only quotas.
        List<BaseItem> prjQuotas = root.getChildItemByClass(types, types);
        List<CheckQuota> result = new ArrayList<CheckQuota>();
        for (BaseItem item : prjQuotas) {
            String code = quota.getCode();
            Quota other = (Quota) item;
            // A quota without a code matches nothing and yields an empty list; the test runs on
            // every pass although it depends only on the argument.
            if (StringUtil.isStringEmptyOrNull(quota.getCode())) { // 定额编号为空时不匹配
                continue;
            }
            // 定额编号相同，定额定义相同，不是当前选定定额
            if (StringUtil.sameStr(code, other.getCode()) && isSameDef(quota, other) && quota != other) {
                CheckQuota checkQuota = new CheckQuota();
                checkQuota.setQuota(other);
                result.add(checkQuota);
            }
        }

        return result;
    }
    //处理选定定额：为每个编号不重复的选定定额查找相同定额，并设置勾选状态和备注
    public List<Tuple<Quota, List<CheckQuota>>> handleApplyList() {
        // Starts from one unfilled tuple per specQuota; only selected quotas get their matches
        // here.
        List<Tuple<Quota, List<CheckQuota>>> relSpecQuotas = genRelSpecQuotas();
        //遍历选定定额
        for (Quota quota : selQuotas) {
            boolean flag = false;//判断定额列表是否有相同编号
            // The loop bound is the quota's first position, so only earlier selections are
            // compared. The first selected quota with a given display code is processed, and later
            // ones keep an unfilled tuple until selected. Example: selections A(1-1), B(1-1) and
            // C(2-3) fill A and C, while B keeps a null right side.
            for (int i = 0; i < selQuotas.indexOf(quota); i++) {
                // The display codes are compared by content, so equal strings count as a match.
                if(StringUtil.sameStr(selQuotas.get(i).getDispCode(), quota.getDispCode())){
                    flag =true;
                    break;
                }
            }
            if(flag){
                continue;
            }
            List<CheckQuota> sameQuotas = getSameQuota(quota); //与当前定额编号相同的其他定额
            // The quota must be in specQuotas, since a -1 index here makes get throw.
            Tuple<Quota, List<CheckQuota>> quotaTuple = relSpecQuotas.get(specQuotas.indexOf(quota));
            quotaTuple.setRight(sameQuotas);
            //选中每个相同定额
            for (CheckQuota checkQuota : sameQuotas) {
                checkQuota.setCheck(true); // 检查定额标志为true,被选定
                // Each match is pre-checked and tagged with the source quota's adjustment number
                // string, so the dialog opens with every same-code quota targeted.
                checkQuota.setRemark(quota.getAdjustNoString());
            }
        }
        return relSpecQuotas;
    }

    // 左面上部分定额列表
    private Composite createLeftTopPart(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().extendedMargins(10, 0, 7, 0).applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
        createLabel(composite, "定额列表");
        // Turning show-all off resets the matches of every unselected special quota, clearing
        // check and remark, because those quotas leave the list; selected quotas keep their state.
        // The filter is then set back to selQuotas. Turning show-all on only removes the filter,
        // so every quota in specQuotas shows.
        btnAllQuota = WidgetFactory.createCheckButton(composite, "显示分部下所有定额", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final Button btn = (Button) e.widget;
                boolean isShowAll = btn.getSelection();  //是否显示所有定额
                Quota focusQuota = getFocusQuota(); //当前焦点定额
                if (!isShowAll) { // 不显示所有分部定额
                    // 清除定额选中状态
                    for (Quota quota : specQuotas) {
                        if (selQuotas.indexOf(quota) >= 0) {  //过滤掉选中的定额
                            continue;
                        }
                        Tuple<Quota, List<CheckQuota>> relQuotaTuple = getCurrentDesTuple(quota); //特殊定额相关联相同定额(未选定)
                        List<CheckQuota> checkQuotas = relQuotaTuple.right();
                        // Tuples never opened still have a null right side and are skipped.
                        if (CollectionUtil.isEmpty(checkQuotas)) {
                            continue;
                        }
                        for (CheckQuota checkQuota : checkQuotas) {
                            checkQuota.setRemark("");
                            checkQuota.setCheck(false);
                        }
                    }
                    //过滤器初始化（仅显示选中的定额）
                    filterQuota.setCurrentQuotas(selQuotas);
                    gridViewerQuotas.addFilter(filterQuota);
                } else {
                    gridViewerQuotas.removeFilter(filterQuota);  // 移除过滤器
                }
                // After refiltering, focus returns to the previous quota if it is still listed,
                // with no event, since the right side already shows it. Otherwise the first row is
                // focused and a Selection event is sent by hand. SWT setSelection does not notify
                // listeners, so without this the left listener would not rebuild the right side.
                Grid quotaGrid = getGridQuotas().getGrid(); //获取定额列表
                GridItem findItem = GridUtil.findItem(quotaGrid, focusQuota); //当前选定定额
                if (findItem != null) {
                    quotaGrid.setFocusItem(findItem);  // 焦点位置
                    quotaGrid.setSelection(new GridItem[]{findItem}); // 选中位置
                } else if (!CollectionUtil.isEmpty(quotaGrid.getItems())) {
                    // 焦点定额不在列表中时选中第一项
                    GridItem[] items = quotaGrid.getItems();
                    quotaGrid.setFocusItem(items[0]);
                    quotaGrid.setSelection(0);
                    quotaGrid.notifyListeners(SWT.Selection, new Event());
                }
            }
        });

        return composite;
    }

    // 右边顶层排列
    private Composite createRightTopPart(final Composite parent) {
        // Stacks the application range row above the filter row.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().extendedMargins(10, 0, 0, 0).applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);

        createApplyArea(composite);
        createFilterArea(composite);
        return composite;
    }

    private void createFilterArea(Composite composite) {
        // The same-name check box carries both the controller's listener and a local one that
        // toggles the name filter. Its initial state comes from a global parameter via
        // setSelection, which fires no event, so createFilterNameArea syncs the name filter state
        // itself.
        Composite com1 = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(com1);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);

        btnShowPrj = WidgetFactory.createCheckButton(com1, "显示工程节点", sameQuotasCtrl.buildShowPrjListener());
        btnSameName = WidgetFactory.createCheckButton(com1, "相同名称定额", sameQuotasCtrl.buildSameNameListener());
        btnSameName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFilterNameComState();
            }
        });
        Boolean ischeked = GlobalParamsUtils.getQuotaSameNameCheck();
        getBtnSameName().setSelection(ischeked);
        createFilterNameArea(com1);
    }

    protected void updateFilterNameComState() {
        // Name filtering and same-name filtering exclude each other: the name area is enabled only
        // while same-name is off. Turning same-name on clears the combo and runs doSearch, which
        // resets searchKey to empty. If the key was already empty, doSearch returns without
        // calling the controller.
        boolean selection = btnSameName.getSelection();
        fiterNameCom.setEnabled(!selection);
        searchCom.setEnabled(!selection);
        if (!selection) {
            return;
        }
        searchCom.setText("");
        doSearch();
    }

    private void createFilterNameArea(Composite com1) {
        // A search runs on Enter, on picking a history entry or on the search button.
        // updateFilterNameComState is called last because it needs fiterNameCom and searchCom to
        // exist.
        fiterNameCom = new Composite(com1, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(fiterNameCom);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(fiterNameCom);
        createLabel(fiterNameCom, "名称过滤：");
        searchCom = new Combo(fiterNameCom, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(searchCom);
        searchCom.addSelectionListener(addSearchComboListener());
        addSearchKeyListener();
        HButton btnFind = new HButton(fiterNameCom, SWT.NONE);
        btnFind.setToolTipText("点击过滤名称");
        btnFind.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSearch();
            }
        });
        btnFind.setImage(ShareIcons.getIcons("search.png"));
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.END).applyTo(btnFind);
        updateFilterNameComState();
    }

    private void addSearchKeyListener() {
        searchCom.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Both the main and the keypad Enter keys start a search.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    doSearch();
                }
            }
        });
    }

    private SelectionListener addSearchComboListener() {
        // Picking an entry from the combo's history list reruns the search with that text.
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSearch();
            }
        };
    }

    private void doSearch() {
        // History is updated before the equality check, so repeating the current key still moves
        // it to the front. Example: with searchKey abc, searching abc again only reorders history,
        // while searching abd stores abd and asks the controller to rerun the text search.
        String text = searchCom.getText().trim();
        addInputHistory(text);
        if (StringUtil.sameStr(searchKey, text)) {
            return;
        }
        searchKey = text;
        sameQuotasCtrl.doSearchText();
    }

    // 应用范围位置 右上部分
    private void createApplyArea(Composite composite) {
        // The position text is read-only, so the range changes only through the button's
        // controller listener; getTxtPosition exposes the field.
        Composite com1 = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(com1);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);
        createLabel(com1, "应用范围");
        txtPosition = new HText(com1, SWT.BORDER);
        txtPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtPosition.setEditable(false);
        WidgetFactory.createButton(com1, "选择应用范围", sameQuotasCtrl.buildSelectRangeListener());

    }

    private int findGridItemIndex(GridItem[] items, GridItem item) {
        // Finds the row of item by identity and returns -1 for a null item, an empty array or no
        // match. The scan continues past a hit, so with duplicates the last index would win.
        if (CollectionUtil.isEmpty(items) || item == null) {
            return -1;
        }
        int idx = -1;
        for (int index = 0; index < items.length; index++) {
            GridItem gridItem = items[index];
            if (gridItem == item) {
                idx = index;
            }
        }
        return idx;
    }

    public List<Tuple<Quota, List<CheckAdjust>>> createCheckedAdjustList() {
        // Builds one tuple per specQuota in order, wrapping each adjustment in a CheckAdjust that
        // starts checked, so all adjustments are applied unless unchecked. Display names are
        // rendered against the material list of the quota's own root, which therefore must be a
        // Project.
        List<Tuple<Quota, List<CheckAdjust>>> list = new ArrayList<Tuple<Quota, List<CheckAdjust>>>();
        for (Quota srcQuota : specQuotas) {
            Project project = (Project) srcQuota.getRoot();
            MaterialList mateList = project.getMaterialList();
            List<CheckAdjust> checkAdjustList = new ArrayList<CheckAdjust>();
            for (QuotaAdjust quotaAdjust : srcQuota.getQuotaAdjustList().getAdjList()) {
                CheckAdjust checkAdjust = new CheckAdjust();
                checkAdjust.setQuotaAdjust(quotaAdjust);
                checkAdjust.setName(quotaAdjust.getDisplayAdjExpr(mateList, srcQuota));
                checkAdjust.setCheck(true);
                checkAdjustList.add(checkAdjust);
            }
            Tuple<Quota, List<CheckAdjust>> tuple = new Tuple<Quota, List<CheckAdjust>>(srcQuota, checkAdjustList);
            list.add(tuple);
        }
        return list;
    }

    private GridTreeViewer createQuotasGridViewer(Composite container, String fileName) {
        // Multi-select grid whose columns come from the persisted scheme in fileName, with cell
        // selection off so clicks select whole rows. A Quota's code and name are read directly;
        // every other field falls back to the default EasyDataViewer lookup.
        final GridTreeViewer gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        Grid grid = gridTreeViewer.getGrid();
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(false);
        grid.setRowHeaderVisible(true);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
        // 设置表格
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(fileName);
        ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty); // 列生成器
        generator.generateColumns();    //初始化列
        generator.registDataViewer(Quota.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if ("code".equals(fieldName)) {
                    Quota quota = (Quota) obj;
                    return quota.getCode();
                }
                if ("name".equals(fieldName)) {
                    Quota quota = (Quota) obj;
                    return quota.getName();
                }
                return super.getFieldValue(obj, fieldName);
            }
        });
        setAuditColumnVisible(generator);
        return gridTreeViewer;
    }

    private GridTreeViewer createAdjGridViewer(Composite container, String fileName) {
        // Built like the quota grid, but with cell selection on and a CheckAdjust data viewer that
        // exposes the check flag and name. The audit column is not handled for this grid.
        final GridTreeViewer gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        Grid grid = gridTreeViewer.getGrid();
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setCellSelectionEnabled(true);
        grid.setRowHeaderVisible(true);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
        GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);
        // 设置表格
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(fileName);
        ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty); // 列生成器
        generator.generateColumns();    //初始化列
        generator.registDataViewer(CheckAdjust.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                CheckAdjust checkAdjust = (CheckAdjust) obj;
                if ("check".equals(fieldName)) {
                    return checkAdjust.isCheck();
                }
                if ("name".equals(fieldName)) {
                    return checkAdjust.getName();
                }
                return super.getFieldValue(obj, fieldName);
            }
        });


        return gridTreeViewer;
    }

    private void setAuditColumnVisible(ColumnGenerator generator) {
        // Shows the audit price column only in audit mode and only if the scheme defines it;
        // otherwise the column keeps the visibility from its scheme.
        if (!inAuditing) {
            return;
        }
        GridViewerColumn viewerColumn = generator.getColumnViewers().get("audit.auditPrice");
        if (viewerColumn == null) {
            return;
        }
        viewerColumn.getColumn().setVisible(true);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK id keeps routing clicks to okPressed, while the label names the batch action.
        Button btnApply = createButton(parent, IDialogConstants.OK_ID, "批量换算", false);
        btnApply.setImage(ShareIcons.getIcons("ok.png"));
        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
        btnCancel.setImage(ShareIcons.getIcons("cancel.png"));
    }

    @Override
    protected void okPressed() {
        // super.okPressed is never called, so the dialog stays open after applying and the user
        // can go on with other quotas. A false result from the controller returns without any
        // message. On success the Selection event sent to the left grid makes its listener rebuild
        // the adjustment list and right side for the focused quota. With no focused quota, no
        // message is shown.
        if (!sameQuotasCtrl.doApplyAdjAction(applyList)) {
            return;
        }
        Quota focusQuota = getFocusQuota();
        if (focusQuota == null) {
            return;
        }
        String content = String.format("成功将定额编号【%s】名称【%s】的换算应用到选定范围相同编号的定额。",
                focusQuota.getDispCode(), focusQuota.getName());
        DialogAssistant.openInfomation(content);
        gridViewerQuotas.getGrid().notifyListeners(SWT.Selection, new Event()); // 重新设置换算列表勾选状态
    }

    private HLabel createLabel(Composite composite, String text) {
        final HLabel lbl = new HLabel(composite, SWT.NONE);
        lbl.setText(StringUtil.getStringWhetherNull(text));
        return lbl;
    }

    @Override
    protected Point getInitialSize() {
        // The extra 70 pixels in audit mode make room for the audit price column that
        // setAuditColumnVisible reveals.
        if (inAuditing) {
            return new Point(980, 600);
        } else {
            return new Point(910, 600);
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("应用定额换算到相同定额");
    }

    public GridTreeViewer getGridViewerAdj() {
        return gridViewerAdj;
    }

    public GridTreeViewer getGridViewerQuotas() {
        // Returns the right-side composite's viewer; getGridQuotas returns the left quota grid,
        // which setGridViewerQuotas replaces.
        return this.cmpQuotas.getGridTreeViewer();
    }

    public void setGridViewerQuotas(GridTreeViewer gridViewerQuotas) {
        this.gridViewerQuotas = gridViewerQuotas;
    }

    public GridTreeViewer getGridQuotas() {
        return gridViewerQuotas;
    }

    public HButton getBtnReplace() {
        return btnReplace;
    }

    public HButton getBtnAdd() {
        return btnAdd;
    }

    public HButton getBtnShowPrj() {
        return btnShowPrj;
    }

    public HButton getbtnAllQuota() {
        return this.btnAllQuota;
    }

    public HButton getBtnSameName() {
        return btnSameName;
    }

    public HButton getBtnIngnore() {
        return cmpQuotas.getBtnIngnore();
    }

    public HButton getBtnModifyName() {
        return cmpQuotas.getBtnModifyName();
    }

    public HText getTxtPosition() {
        return txtPosition;
    }

    public CheckGridComposite getCmpQuotas() {
        return cmpQuotas;
    }

    public CostItem getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(CostItem currentPosition) {
        this.currentPosition = currentPosition;
    }

    public ApplyAdjViewerFilter getFilter() {
        return filter;
    }

    public QuotaFilter getfilterQuota() {
        return filterQuota;
    }

    public List<BaseItem> getBaseItems() {
        return baseItems;
    }

    public Project getCurVirProject() {
        // Resolves the left grid's focused row to its quota, then to the project at that index;
        // null when nothing is focused or the row holds no quota.
        GridItem focusItem = gridViewerQuotas.getGrid().getFocusItem();
        if (focusItem == null) {
            return null;
        }
        Object data = focusItem.getData();
        if (!(data instanceof Quota)) {
            return null;
        }
        return getCurVirProject((Quota) data);
    }

    public Project getCurVirProject(Quota quota) {
        // The quota must be in specQuotas, and virProjects must already be filled up to its index.
        return virProjects.get(specQuotas.indexOf(quota));
    }

    public List<Project> getVirProjects() {
        return virProjects;
    }

    public boolean isUnitCost() {
        return isUnitCost;
    }

    public boolean isCalTypeQuota() {
        return calTypeQuota;
    }

    public boolean isEmptyAjusts(Quota quota) {
        // True when the quota reports no adjustments.
        return !quota.hasAdjusts();
    }

    public List<Tuple<Quota, List<CheckQuota>>> getApplyList() {
        return applyList;
    }

    public void setApplyList(List<Tuple<Quota, List<CheckQuota>>> applyList) {
        this.applyList = applyList;
    }

    public CostItem getRoot() {
        return root;
    }

    public void setRoot(CostItem root) {
        this.root = root;
    }

    public List<Quota> getSpecQuotas() {
        return specQuotas;
    }

    public List<Quota> getsrcQuotasfilter() {
        // Returns the selected quotas, the same list that filterQuota starts with.
        return selQuotas;
    }

    public void setSpecQuotas(List<Quota> srcQuotas) {
        this.specQuotas = srcQuotas;
    }

    // 获取当前焦点定额的相同定额列表，没有则返回空
    public List<CheckQuota> getCurrentDesQuotas() {
        // The right side is still null for a quota whose matches have not been computed yet.
        GridItem focusItem = gridViewerQuotas.getGrid().getFocusItem();
        if (focusItem == null) {
            return null;
        }
        Object data = focusItem.getData();
        if (!(data instanceof Quota)) {
            return null;
        }
        return applyList.get(specQuotas.indexOf(data)).right();

    }

    public Quota getFocusQuota() {
        // Uses the left grid's focus item rather than its selection, so handlers that move the
        // selection also set focus, as the show-all handler does.
        GridItem focusItem = gridViewerQuotas.getGrid().getFocusItem();
        if (focusItem == null) {
            return null;
        }
        Object data = focusItem.getData();
        if (data instanceof Quota) {
            return (Quota) data;
        }
        return null;
    }

    // 获取传入定额的相同定额
    public List<CheckQuota> getCurrentDesQuotas(Quota quota) {
        return getCurrentDesTuple(quota).right();
    }

    protected Tuple<Quota, List<CheckQuota>> getCurrentDesTuple(Quota quota) {
        // Same index convention as applyList; a quota outside specQuotas gives index -1 and get
        // throws.
        return applyList.get(specQuotas.indexOf(quota));
    }

    public List<Tuple<Quota, List<CheckAdjust>>> getAdjustList() {
        return adjustList;
    }

    public void setAdjustList(List<Tuple<Quota, List<CheckAdjust>>> adjustList) {
        this.adjustList = adjustList;
    }

    public List<CheckAdjust> getCurrentCheckedAdjusts(Quota quota) {
        // Returns the list stored in adjustList itself, so setCheck on its items changes the
        // stored check state.
        return adjustList.get(specQuotas.indexOf(quota)).right();
    }

    public boolean isIgnoreHasAdj() {
        return isIgnoreHasAdj;
    }

    public void setIgnoreHasAdj(boolean isIgnoreHasAdj) {
        this.isIgnoreHasAdj = isIgnoreHasAdj;
    }

    public boolean isAdjSameName() {
        return isAdjSameName;
    }

    public void setAdjSameName(boolean isAdjSameName) {
        this.isAdjSameName = isAdjSameName;
    }

    public String getSearchKey() {
        // Holds the trimmed text of the last search that changed it, or empty after a reset.
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
