/*
 * Searches the active project's cost items by a chosen type, field and match mode, lists the hits
 * as checkable rows and applies bulk actions to the checked rows. doingSearch resolves the type
 * and field through the loaded SearchScheme list. searching asks Finder for matches from the
 * focused node or the project root, keeps only exact-class hits in listCostItems and wraps each
 * one in a CostItemWithChoose row. Delete, mark-selected, export and replace all read the checked
 * rows, and delete and replace run their undoable commands as one macro. listCostItems also feeds
 * the footer sums, so deletions remove items from it as well as from the rows.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.Finder;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.command.projectfeature.ModifyListingFeatureCommand;
import com.drametia.atom.shell.command.quota.ModifyQuotaNameCommand;
import com.drametia.atom.shell.command.quotaconv.DeleteMateContentCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropInPrjCommand;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCalcUnitCommand;
import com.drametia.atom.shell.command.speclisting.ModifyNameCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceListingQuotaCommand;
import com.drametia.atom.shell.command.speclisting.SyncQuotaNameToSysMateCommand;
import com.drametia.atom.shell.dialog.ExportFileInfoDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.project.check.GridSortSupportUtil;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.shell.speclisting.SelectZCConcentDialog;
import com.drametia.atom.shell.speclisting.SetListingUnitsDialog;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The constructor builds every widget, but the panel is configured from outside afterwards.
 * setQdjj fills the type combo, setProject supplies the project and setMotherDialog supplies the
 * owning dialog. Delete, select and replace read project, and deletion reports to motherDialog, so
 * these setters must run before the user acts on results.
 */
public class CostItemSearchComposite extends CommandComposite implements ISelectionDialogReceiver, ICostItemComposite {

    private Combo itemTypeCombo;
    private Combo itemPropCombo;
    private Combo searchValueCombo;
    private GridTreeViewer gridTreeViewer;

    /**
     * Loaded once by initComboItemsSource. Each scheme pairs a type name shown in itemTypeCombo
     * with a model class, a list of field names shown in itemPropCombo and a list of
     * SearchProperty objects. getSelectedProperty matches field name and property by the same
     * index. If reading the schemes throws, the exception is swallowed and this list stays empty,
     * so the type combo gets no items.
     */
    private List<SearchScheme> schemeList = new ArrayList<SearchScheme>();

    private Button partMatchButton;
    private Button currentButton;
    private Button projectButton;
    private Button btnFind;
    private Button btnMultiFind;
    private Button allMatchButton;
    private Button notNoneButton;
    private Button notContainsButton;
    private Label lblSearchContent;

    private CostItemSearchDialog motherDialog;
    /**
     * Becomes true on the first doingSearch. Until then afterDeleting ignores deletion notices,
     * because there are no result rows to prune.
     */
    private boolean needRemoveGridItem;
    /**
     * Set by afterDeleting once it has pruned listCostItems without touching the grid.
     * reSetInfoToTabs rebuilds the rows only while this is true, and each new search resets it to
     * false.
     */
    private boolean inputChanged;
    /**
     * Hits of the last search after filterCostItems. The grid rows wrap these objects, and the
     * footer sums and the clipboard copy read this list rather than the rows. It is null before
     * any search, after clearGridData, and when no match mode produced a result.
     */
    private List<CostItem> listCostItems;
    // 用来保存“是”、“否”的历史数据
    private String[] history;

    /**
     * Set only through setProject. Lock checks in dealDeleteAction, deleteSelectItem and isLock
     * read it, and openSetUnitDialog takes stored listing units from its parameters.
     */
    private Project project;
    private Text sourceText;
    private Text targetText;
    private Combo replaceTypeCombo;
    private Label replaceTypeLabel;
    /**
     * replacingItems and replacingMap are recreated on every doReplace. The map holds the new
     * value computed for each collected item. For code and material replaces that value is strTo
     * itself; for other replace types it is the field text after substring replacement.
     */
    private List<CostItem> replacingItems;
    private Map<CostItem, String> replacingMap;
    /**
     * Snapshot of replaceTypeCombo taken in doReplace. isLock, getItemsNeedReplace and
     * replaceDetail compare it against the same literals as the REPLACE_TYPE constants.
     */
    private String replaceType;
    /**
     * strFrom is assigned only in the substring branch of doReplace. In code and material mode it
     * keeps whatever an earlier substring replace left, and it appears only in the substring macro
     * label.
     */
    private String strFrom;
    private String strTo;
    /**
     * Starts true and becomes false as soon as doingSearch runs, even when that search returns
     * early. Callers read it through isFirstSearch.
     */
    private boolean isFirstSearch = true;
    /**
     * Built in createGridTreeView from the persisted column scheme. It is later queried by field
     * name ("qty", "total", "name", "RCJType") for footers, footer clicks and column visibility.
     * If the scheme lacks such a field, that feature is simply not attached.
     */
    private ColumnGenerator generator;

    /**
     * These texts become the items of replaceTypeCombo through getReplaceNames. Several methods
     * compare against the same words written as plain literals, so changing a constant here
     * without changing those literals breaks the branch matching.
     */
    private static final String REPLACE_TYPE_CODE = "编码";
    private static final String REPLACE_TYPE_NAME = "名称";
    private static final String REPLACE_TYPE_FEATURE = "特征值";
    private static final String REPLACE_TYPE_UNIT = "单位";
    private static final String REPLACE_TYPE_MATERIAL = "材料";
    private Label lblFieldDesc;
    /**
     * Switches the replace area between cmpNormal (source text, target text and a replace button)
     * and cmpCode (target code, choose button and a replace button). The replace-type combo
     * listener picks which one is on top.
     */
    private StackLayout layoutTextArea;
    private HComposite cmpNormal;
    private HComposite cmpCode;
    private Text targetCodeText;
    /**
     * Shows one of blankComposite and the three type-specific menu composites, chosen by
     * changeSearchMenuCompositeVisiable from the current item type.
     */
    private StackLayout stackLayout;
    private Composite stackComposite;
    private SearchListingMenuComposite searchListingComposite;
    private SearchQuotaMenuComposite searchQuotaMenuComposite;
    private Composite blankComposite;
    private SearchContentMenuComposite searchContentMenuComposite;
    private Composite cmpSearchFuncPart;
    private ToolBar tbOp;
    private HComposite cmpResultTbPart;

    /**
     * Keys for data attached to targetCodeText. TARGETDATA holds the chosen replacement: a data
     * model, or for enterprise listings an Action. It is cleared on every key press in that field
     * and on every item-type change, so a hand-typed code is looked up again by searchDataModel.
     * MULTIUNITS holds the original unit string of a multi-unit listing.
     */
    private static final String TARGETDATA = "TARGETDATA";
    private static final String MULTIUNITS = "MULTIUNITS";

    public Composite getCmpSearchFuncPart() {
        return cmpSearchFuncPart;
    }

    public Project getProject() {
        return project;
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        return gridTreeViewer;
    }

    public Combo getItemTypeCombo() {
        return itemTypeCombo;
    }

    public SearchListingMenuComposite getSearchListingComposite() {
        return searchListingComposite;
    }

    public SearchQuotaMenuComposite getSearchQuotaMenuComposite() {
        return searchQuotaMenuComposite;
    }

    public SearchContentMenuComposite getSearchContentMenuComposite() {
        return searchContentMenuComposite;
    }

    public CostItemSearchComposite(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout());
        // Creating the widgets must come before initShowInfo, which focuses the value combo built
        // here. The type combo stays empty until setQdjj fills it.
        createContents();
        initShowInfo();
    }

    private void initShowInfo() {
        // Focus is moved only when the value combo exists and is visible. It is hidden while
        // "任意内容" is selected, and focusing it then would be pointless.
        if (searchValueCombo.isDisposed() || !searchValueCombo.isVisible()) {
            return;
        }
        searchValueCombo.setFocus();
    }

    /**
     * Rebuilds the type, field and replace combos from schemeList. When qdjj is false it then
     * drops every type whose limit calc type contains "清单". The final select(0) puts the first
     * remaining type on show after those removals.
     */
    public void setQdjj(boolean qdjj) {
        initComboItems();
        if (!qdjj) {
            for (SearchScheme scheme : schemeList) {
                if (scheme.getLimitCalcType() != null && scheme.getLimitCalcType().indexOf("清单") >= 0) {
                    this.itemTypeCombo.remove(scheme.getTypeName());
                }
            }
        }
        this.itemTypeCombo.select(0);
    }

    /**
     * All four match radios share this listener. Switching mode only shows or hides the value
     * entry through refreshSearchContent; it does not run a new search.
     */
    private SelectionAdapter buildMatchButtonListener() {
        return new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                refreshSearchContent();
            }
        };
    }

    private void createButtonbar(Composite parent) {
        cmpResultTbPart = createToolBarPart(parent);
    }

    public ToolBar getTbOp() {
        return tbOp;
    }

    public HComposite getCmpResultTbPart() {
        return cmpResultTbPart;
    }

    /**
     * Guards run in order: project and viewer must exist, at least one row must be checked
     * (isChooseNone shows its own message), the grid must have rows, and the type must not be a
     * content type. Only then does selectedItem mark the model items.
     */
    private void doingSelected() {
        if (project == null || gridTreeViewer == null) {
            return;
        }
        if (isChooseNone("选中")) {
            return;
        }
        Grid grid = gridTreeViewer.getGrid();
        int count = grid.getItemCount();
        if (count <= 0) {
            openInformation("查找的内容为空，无法设置选中");
            return;
        }
        String text = itemTypeCombo.getText();
        if (text.indexOf("含量") >= 0) {
            openInformation("暂不支持对含量设置选中");
            return;
        }
        this.selectedItem(grid);

    }

    /**
     * Sets the selected flag only on checked rows whose item is a Listing or a Quota. Unchecked
     * rows are left alone, and earlier marks on other items are not cleared. The focused tab is
     * refreshed afterwards so the project view shows the new marks.
     */
    private void selectedItem(Grid grid) {

        GridItem[] items = grid.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        for (GridItem gridItem : items) {
            Object data = gridItem.getData();
            if (data instanceof CostItemWithChoose) {
                CostItemWithChoose item = (CostItemWithChoose) data;
                if (item.getChecked()) {
                    CostItem costItem = item.getCostItem();
                    if (costItem instanceof Listing || costItem instanceof Quota) {
                        costItem.setSelected(true);
                    }
                }
            }
        }

        ProjectViewUtils.refreshFocusTabItem();

    }

    private void initTreeView(Composite composite) {
        createGridTreeView(composite);
        createPopMenuForGrid();
        // A mouse-down on a column footer copies that column's sum to the clipboard: the "total"
        // footer copies summaryTotal and the "qty" footer copies summaryQty. Clicks on other
        // footers, or sums that are empty because there are no results, do nothing.
        gridTreeViewer.getGrid().addListener(SWT.MouseDown, e -> {
            Grid grid = (Grid) e.widget;
            GridColumn gcFooter = grid.overColumnFooter(e.x, e.y);
            if (gcFooter == null) {
                return;
            }
            String text = "";
            // 页脚行
            String title = "";
            if (generator.getColByField("total") == gcFooter) {
                text = summaryTotal();
                title = "合价";
            } else if (generator.getColByField("qty") == gcFooter) {
                text = summaryQty();
                title = "用量";
            }
            if (StringUtil.isStringEmptyOrNull(text)) {
                return;
            }
            EventUtil.addContent2SysClipboard(text);
            Notifier.notifyInfo(this.getShell(), title + "汇总已复制到系统剪切板。");
        });
        gridTreeViewer.addDoubleClickListener(getDoubleClickListener(composite));
        // The Delete key goes through doingDelete, so it has the same guards and confirmation
        // dialog as the toolbar delete button.
        KeyAdapter keyAdapter = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.DEL) {
                    doingDelete();
                }

            }
        };
        gridTreeViewer.getGrid().addKeyListener(keyAdapter);
        // The three menu composites were built earlier in createStackArea, before the viewer
        // existed, so they get the viewer only here.
        searchListingComposite.setGridTreeViewer(gridTreeViewer);
        searchQuotaMenuComposite.setGridTreeViewer(gridTreeViewer);
        searchContentMenuComposite.setGridTreeViewer(gridTreeViewer);

    }

    private void createGridTreeView(Composite composite) {

        // Columns come from the persisted "searchGridChooseScheme.xml" scheme. One
        // SearchResultChooseDataViewer is registered for every model type and for the
        // CostItemWithChoose wrapper, so all rows render through the same viewer.
        gridTreeViewer = new GridTreeViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        Grid grid = gridTreeViewer.getGrid();
        grid.setCustomToolTip(true);
        // 这里直接用 new , 不需要做任何事情
        new CostItemSearchToolTip(grid, ToolTip.NO_RECREATE, false);
        grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme("searchGridChooseScheme.xml");

        generator = new ColumnGenerator(gridTreeViewer, gridProperty);

        Class[] types = new Class[] { Project.class, SubProject.class, UnitProject.class, SpecListing.class,
                Listing.class, Quota.class, Content.class };

        AbstractDataViewer adv = new SearchResultChooseDataViewer();
        for (Class<?> type : types) {
            generator.registDataViewer(type, adv);
        }
        generator.registDataViewer(CostItemWithChoose.class, adv);
        generator.generateColumns();
        // The provider answers hasChildren with false, so the tree viewer shows the results as a
        // flat list with no expansion.
        this.gridTreeViewer.setContentProvider(getDefaultViewContentProvider());

        new GridSortSupportUtil().supportColumnSort(generator);
        // Column sort support is attached before the first input. clearGridData then starts the
        // grid with null input and null listCostItems, so the footers begin blank.
        clearGridData();

        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setRowHeaderVisible(true);

        // 设置合价 、用量 页脚
        buildGridFooter();
        // 注册Grid Tree Viewer 事件
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(this.gridTreeViewer);
    }

    /**
     * 设置页脚
     */
    private void buildGridFooter() {
        // Footers are attached only for columns that exist in the scheme. Each renderer takes its
        // text from a provider that calls summaryQty, summaryTotal or the row count whenever
        // asked, so the footers follow listCostItems without being reset.
        Grid grid = this.gridTreeViewer.getGrid();
        grid.setFooterVisible(true);
        GridColumn col = generator.getColByField("qty");
        if (col != null) {
            col.setFooterRenderer(getQtyFooterRender());
        }
        col = generator.getColByField("total");
        if (col != null) {
            col.setFooterRenderer(getTotalFooterRender());
        }

        col = generator.getColByField("name");
        if (col != null) {
            col.setFooterRenderer(getNameFooterRender());
        }
    }

    /**
     * 内容名称的页脚
     */
    private ColumnFooterRender getNameFooterRender() {
        return new ColumnFooterRender(new IColumnFooterProvider() {

            @Override
            public String getColumnFooterText() {
                // Counts the rows currently in the grid, not listCostItems. With 12 result rows,
                // for example, this shows "合计12项".
                int cnt = gridTreeViewer.getGrid().getItemCount();
                return "合计" + cnt + "项";
            }

            @Override
            public int getFooterAlignment() {
                return SWT.CENTER;
            }
        });
    }

    /**
     * 用量页脚
     */
    private ColumnFooterRender getQtyFooterRender() {
        return new ColumnFooterRender(new IColumnFooterProvider() {

            @Override
            public String getColumnFooterText() {
                return summaryQty();
            }

            @Override
            public int getFooterAlignment() {
                return SWT.RIGHT;
            }
        });
    }

    /**
     * 合价
     */
    private ColumnFooterRender getTotalFooterRender() {
        return new ColumnFooterRender(new IColumnFooterProvider() {

            @Override
            public String getColumnFooterText() {
                return summaryTotal();
            }

            @Override
            public int getFooterAlignment() {
                return SWT.RIGHT;
            }
        });
    }

    private HComposite createToolBarPart(Composite parent) {
        // Holds the action toolbar and the stack of type-specific menus side by side. The stack
        // area is added after the toolbar, so it sits to the right of it.
        HComposite composite = new HComposite(parent, SWT.NONE);
        // 注意这里使用填充布局，不能用默认的
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 3;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        tbOp = WidgetFactory.createToolBar(composite);

        WidgetFactory.createToolItem(tbOp, "全选", buildSelectAllSelectionAdapter());

        WidgetFactory.createToolItem(tbOp, "全不选", buildUnSelectAllSelectionAdapter());

        WidgetFactory.createToolItem(tbOp, "反选", buildReverseSelectionAdapter());

        WidgetFactory.createToolItem(tbOp, "在工程中选中", ShareIcons.getIcons("r_select.png"),
                buildSetSelectedSelectionAdapter());
        WidgetFactory.createToolItem(tbOp, "取消选中", buildCancelSelectedSelectionAdapter());
        WidgetFactory.createToolItem(tbOp, "在工程中删除", ShareIcons.getIcons("delete.gif"), buildDeleteSelectionAdapter());
        createStackArea(composite);
        return composite;
    }

    private void createStackArea(HComposite composite) {
        // The stack holds blankComposite and the three menu composites, each given this panel as
        // its owner. None of them is on top until changeSearchMenuCompositeVisiable picks one.
        stackComposite = new Composite(composite, SWT.NONE);
        stackLayout = new StackLayout();
        stackComposite.setLayout(stackLayout);
        blankComposite = new Composite(stackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(blankComposite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(blankComposite);

        searchListingComposite = new SearchListingMenuComposite(stackComposite, SWT.NONE, this);
        searchQuotaMenuComposite = new SearchQuotaMenuComposite(stackComposite, SWT.NONE, this);
        searchContentMenuComposite = new SearchContentMenuComposite(stackComposite, SWT.NONE, this);

    }

    @Override
    public void refreshGridViewer() {
        // Clears the row highlight, re-renders the current input, and then refreshes every project
        // view except the report view.
        gridTreeViewer.getGrid().deselectAll();
        gridTreeViewer.refresh();
        ProjectViewUtils.refreshViewsExceptReport();
    }

    public SelectionAdapter buildDeleteSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doingDelete();
            }
        };
    }

    public SelectionAdapter buildSetSelectedSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doingSelected();
            }
        };
    }

    private SelectionAdapter buildCancelSelectedSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                // For every checked row, whatever its type, the model item's selected flag is
                // cleared. This differs from selectedItem, which marks only listings and quotas.
                List<CostItemWithChoose> selectItems = getSelectItems();
                if (CollectionUtil.isEmpty(selectItems)) {
                    return;
                }

                for (CostItemWithChoose costItemWithChoose : selectItems) {
                    CostItem costItem = costItemWithChoose.getCostItem();
                    costItem.setSelected(false);
                }

                ProjectViewUtils.refreshFocusTabItem();

            }
        };
    }

    private IDoubleClickListener getDoubleClickListener(Composite composite) {
        return new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                gridDoubleClick(composite);
            }
        };
    }

    private ViewContentProvider getDefaultViewContentProvider() {
        return new ViewContentProvider() {
            // Returning false here keeps the tree viewer flat, since no result row ever reports
            // children.
            public boolean hasChildren(Object element) {
                return false;
            }
        };
    }

    private void updateCheckState(List<CostItemWithChoose> chooseItems) {
        // Re-renders only the "checked" property of the given rows instead of refreshing the whole
        // grid.
        gridTreeViewer.update(chooseItems.toArray(new CostItemWithChoose[] {}), new String[] { "checked" });
    }

    private void createPopMenuForGrid() {
        Grid grid = gridTreeViewer.getGrid();
        Menu menu = new Menu(grid);
        grid.setMenu(menu);

        WidgetFactory.createMenuItem(menu, "勾选", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // getSelection returns the highlighted rows, which is separate from the checkbox
                // state. This menu item turns those highlighted rows into checked rows.
                GridItem[] selectItems = grid.getSelection();
                if (selectItems == null) {
                    return;
                }
                List<CostItemWithChoose> items = new ArrayList<CostItemWithChoose>();
                for (GridItem gridItem : selectItems) {
                    Object data = gridItem.getData();
                    if (data instanceof CostItemWithChoose) {
                        CostItemWithChoose aChoose = (CostItemWithChoose) data;
                        aChoose.setChecked(true);
                        items.add(aChoose);
                    }

                }
                updateCheckState(items);
            }
        });

        WidgetFactory.createMenuItem(menu, "不勾选", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Same as the previous item but unchecks the highlighted rows. Other checked rows
                // keep their state.
                GridItem[] selectItems = grid.getSelection();
                if (selectItems == null) {
                    return;
                }
                List<CostItemWithChoose> items = new ArrayList<CostItemWithChoose>();
                for (GridItem gridItem : selectItems) {
                    Object data = gridItem.getData();

                    if (data instanceof CostItemWithChoose) {
                        CostItemWithChoose aChoose = (CostItemWithChoose) data;
                        aChoose.setChecked(false);
                        items.add(aChoose);
                    }

                }
                updateCheckState(items);
            }
        });

        WidgetFactory.createMenuItem(menu, "导出Excel", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Exports every row. An empty path from grid2Excel ends the action quietly;
                // otherwise a dialog shows where the file was written.
                if (grid.getItemCount() == 0) {
                    openInformation("没有内容需要导出！");
                    return;
                }

                String filePath = GridUtil.grid2Excel(grid, false);
                if(StringUtil.isEmpty(filePath)) {
                    return;
                }
                ExportFileInfoDialog dialog=new ExportFileInfoDialog(ShellUtils.getActiveShell(),filePath,true);
                dialog.open();
            }
        }).setImage(ShareIcons.getIcons("r_excel.png"));

        WidgetFactory.createMenuItem(menu, "选中导出Excel", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Requires at least one checked row. grid2Excel is then called with true instead
                // of false, unlike the export-all item above.
                List<CostItemWithChoose> selectItems = getSelectItems();
                if (CollectionUtil.isEmpty(selectItems)) {
                    openInformation("请勾选需要导出的数据!");
                    return;
                }

                String filePath = GridUtil.grid2Excel(grid, true);
                if(StringUtil.isEmpty(filePath)) {
                    return;
                }
                ExportFileInfoDialog dialog=new ExportFileInfoDialog(ShellUtils.getActiveShell(),filePath,true);
                dialog.open();
            }
        }).setImage(ShareIcons.getIcons("r_excel.png"));

    }

    protected void doingDelete() {
        // Guards come first, then a confirmation that names the current item type, such as
        // "确认要删除选中的定额？". Only after confirmation does dealDeleteAction change anything.
        if (project == null || gridTreeViewer == null) {
            return;
        }

        if (isChooseNone("删除")) {
            return;
        }

        List<CostItemWithChoose> selectItems = getSelectItems();

        if (selectItems.size() == 0) {
            return;
        }

        if (!DialogAssistant.openConfirm("确认要删除选中的" + itemTypeCombo.getText() + "？")) {
            return;
        }
        dealDeleteAction();
    }

    private void dealDeleteAction() {
        // A locked project refuses listing deletions outright. For checked rows whose item still
        // has the Project as root, it collects the items and their ID paths, removes the rows from
        // the viewer input and listCostItems, and refreshes the grid. Content types then go
        // through exeDeleContentCommand; everything else goes through exeDeleCommand. Rows whose
        // item is no longer under the project are skipped and stay checked.
        if (project.isListingLock() && (StringUtil.sameStr(itemTypeCombo.getText(), "清单"))
                && !(itemTypeCombo.getText().indexOf("含量") >= 0)) {
            DialogAssistant.openInfomation("当前处于清单锁定状态，若要删除清单，请先解除锁定状态。");
            return;
        }
        List<String> idPaths = CollectionUtil.createList(new String[0]);
        List<BaseItem> deleteItems = new ArrayList<BaseItem>();
        Object input = gridTreeViewer.getInput();
        if (input instanceof List<?>) {
            List<CostItemWithChoose> items = (List<CostItemWithChoose>) input;
            for (Iterator<CostItemWithChoose> iterator = items.iterator(); iterator.hasNext();) {
                CostItemWithChoose costItemWithChoose = iterator.next();
                if (costItemWithChoose.getChecked()) {
                    CostItem costItem = costItemWithChoose.getCostItem();
                    if (costItem == null) {
                        continue;
                    }
                    IBaseItem parent = costItem.getRoot();
                    if (!(parent instanceof Project)) {
                        continue;
                    }
                    String idPath = costItem.getIDPath();
                    deleteItems.add(costItem);
                    idPaths.add(idPath);
                    // Removes the row from the list returned by getInput. The refresh that follows
                    // relies on this so the deleted items vanish from the grid.
                    iterator.remove();
                    if (listCostItems != null) {
                        listCostItems.remove(costItem);
                    }
                }
            }
        }
        gridTreeViewer.getGrid().deselectAll();
        gridTreeViewer.refresh();

        if (!CollectionUtil.isEmpty(deleteItems)) {
            if (itemTypeCombo.getText().indexOf("含量") >= 0) {
                exeDeleContentCommand(deleteItems);
            } else {
                exeDeleCommand(deleteItems);
            }
            // The owning dialog's check-project composite is told which ID paths were deleted, so
            // it can prune its own results.
            motherDialog.getCheckProjectComposite().afterDeleting(idPaths);
            ProjectViewUtils.refreshViewsExceptReport();
        }
    }

    /**
     * 获取所有已选择的项
     *
     * @return 必不为null
     */
    @Override
    public List<CostItemWithChoose> getSelectItems() {
        List<CostItemWithChoose> result = new ArrayList<CostItemWithChoose>();
        // Reads the grid's items rather than the viewer input, so the result reflects the rows
        // currently on screen.
        GridItem[] items = gridTreeViewer.getGrid().getItems();
        for (GridItem item : items) {
            Object data = item.getData();
            if (data instanceof CostItemWithChoose) {
                CostItemWithChoose chooseItem = (CostItemWithChoose) data;
                if (chooseItem.getChecked()) {
                    result.add(chooseItem);
                }
            }
        }
        return result;
    }

    /**
     * 根据指定的类型，获取其选中的所有项
     */
    @Override
    public <T, E extends T> List<E> getItemsByType(Class<E> type) {
        // Unwraps checked rows into model items that pass type.isInstance, so subclasses count
        // too; with CostItem.class it returns every checked item. The result is a fresh mutable
        // list, which isChooseNone relies on when filterContent removes from it.
        List<E> list = new ArrayList<E>();
        List<CostItemWithChoose> items = getSelectItems();
        if (type == null || items == null || items.isEmpty()) {
            return list;
        }
        for (CostItemWithChoose item : items) {
            CostItem costItem = item.getCostItem();
            if (costItem != null && type.isInstance(costItem)) {
                @SuppressWarnings("unchecked")
                E e = (E) costItem;
                list.add(e);
            }
        }
        return list;
    }

    private void deleteSelectItem(Grid grid, List<CostItemWithChoose> selectItems) {
        // A second deletion path that removes grid rows directly with grid.remove instead of
        // rebuilding the input. With the listing lock on, the whole operation stops at the first
        // checked Listing, before anything has been deleted.
        List<String> idPaths = CollectionUtil.createList(new String[0]);
        List<BaseItem> deleteItems = new ArrayList<BaseItem>();
        for (CostItemWithChoose item : selectItems) {

            CostItem costItem = item.getCostItem();
            if (this.project.isListingLock() && costItem instanceof Listing) {
                DialogAssistant.openInfomation("当前处于清单锁定状态，若要删除清单，请先解除锁定状态。");
                return;
            }
            if (costItem == null) {
                continue;
            }

            IBaseItem parent = costItem.getRoot();
            if (!(parent instanceof Project)) {
                continue;
            }
            String idPath = costItem.getIDPath();
            deleteItems.add(costItem);
            idPaths.add(idPath);
            GridItem gridItem = getItemByData(grid, costItem);
            if (gridItem == null) {
                continue;
            }

            grid.remove(grid.indexOf(gridItem));
        }
        if (!CollectionUtil.isEmpty(deleteItems)) {
            exeDeleCommand(deleteItems);
            motherDialog.getCheckProjectComposite().afterDeleting(idPaths);
            ProjectViewUtils.refreshViewsExceptReport();
        }
    }

    /**
     * 根据data找到对应的item
     */
    private GridItem getItemByData(Grid grid, CostItem data) {
        // Finds a row by object identity (==) with the given item, not by equals. Returns null
        // when the grid is empty or no row wraps that item.
        if (grid == null || data == null) {
            return null;
        }
        GridItem[] items = grid.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }

        for (GridItem gridItem : items) {
            Object gridData = gridItem.getData();
            if (gridData instanceof CostItemWithChoose) {
                CostItem costItem = ((CostItemWithChoose) gridData).getCostItem();
                if (costItem == data) {
                    return gridItem;
                }
            }
        }

        return null;
    }

    private void exeDeleCommand(List<BaseItem> selectedItems) {

        if (CollectionUtil.isEmpty(selectedItems)) {
            return;
        }
        Map<CostItem, List<BaseItem>> maps = new LinkedHashMap<CostItem, List<BaseItem>>();
        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        for (BaseItem costItem : selectedItems) {
            IBaseItem owner = costItem.getOwner();

            if (!(owner instanceof CostItem)) {
                continue;
            }
            List<BaseItem> items = maps.get(owner);
            CostItem parent = (CostItem) owner;
            if (items == null) {
                items = new ArrayList<BaseItem>();
                maps.put(parent, items);
            }
            items.add(costItem);
        }

        for (Iterator<CostItem> iterator = maps.keySet().iterator(); iterator.hasNext();) {
            CostItem owner = iterator.next();
            UndoableCommand command = new CostItemDeleteCommand<>(maps.get(owner), owner);
            cmds.add(command);
        }
        String delName = "清单";
        if (selectedItems.get(0) instanceof Quota) {
            delName = "定额";
        }
        executeAsMacro("删除" + delName, cmds.toArray(new UndoableCommand[] {}));

    }

    private void addOptionIfPossible(String text) {
        // The value combo is seeded with "" at index 0, and new values go in at index 1, so that
        // first entry stays put while the newest value sits just below it. Values equal to an
        // existing item are not added again. For example, ["", "abc"] followed by a search for
        // "def" becomes ["", "def", "abc"].
        if (searchValueCombo.getItemCount() > 0) {
            String[] items = searchValueCombo.getItems();
            boolean find = false;
            for (String item : items) {
                if (text.equals(item)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                searchValueCombo.add(text, 1);
            }
        } else {
            searchValueCombo.add(text, 0);
        }

    }

    private CostItem getCurrentCostItem() {
        // Uses the node focused in the active project detail view. With no such view the result is
        // null, and searching then returns without touching the grid.
        ProjectDetailView prjDetailView = ProjectViewUtils.getActiveProjectDetailView();
        return (prjDetailView == null) ? null : prjDetailView.getSelectedItem();
    }

    public void doingSearch() {
        // Both flags are set before validation, so even a search that returns early counts as the
        // first search. The value is trimmed, and setInitialText may copy it into the replace
        // source box before the search runs.
        needRemoveGridItem = true;
        isFirstSearch = false;
        String text = searchValueCombo.getText().trim();
        Class<?> targetType = getSelectedType(itemTypeCombo);
        SearchProperty property = getSelectedProperty(targetType);
        if (targetType == null || property == null || property.getProperty() == null) {
            return;
        }
        setInitialText(text);
        searching(text, targetType, property);
    }

    private void setInitialText(String text) {
        // Pre-fills the replace source only when the chosen field name is also a replace type (for
        // example "名称") and the source box is still empty. For example, searching "abc" on that
        // field with an empty source box puts "abc" in it.
        String prop = itemPropCombo.getText();
        String[] items = replaceTypeCombo.getItems();
        List<String> list = CollectionUtil.createList(items);
        if (!list.contains(prop)) {
            return;
        }
        if (StringUtil.isStringEmptyOrNull(sourceText.getText())) {
            sourceText.setText(text);
        }
    }

    private String transCalcType(String text) {

        // Maps the display names of the three CalcType values to their toString form, which is
        // what the search compares against. Under partial match the single characters "单", "合" and
        // "议" map the same way. Any other text passes through unchanged.
        if (CalcType.UNIT_PRICE.getName().equals(text)) {
            return CalcType.UNIT_PRICE.toString();
        }
        if (CalcType.TOTAL_PRICE.getName().equals(text)) {
            return CalcType.TOTAL_PRICE.toString();
        }
        if (CalcType.CONSULTED_PRICE.getName().equals(text)) {
            return CalcType.CONSULTED_PRICE.toString();
        }

        if (this.partMatchButton.getSelection()) {
            if ("单".equals(text)) {
                return CalcType.UNIT_PRICE.toString();
            } else if ("合".equals(text)) {
                return CalcType.TOTAL_PRICE.toString();
            } else if ("议".equals(text)) {
                return CalcType.CONSULTED_PRICE.toString();
            }
        }
        return text;
    }

    private void searching(String text, Class<?> targetType, SearchProperty property) {
        // Starting a search drops the old results first. If no node is focused, the method returns
        // with listCostItems null and the grid untouched.
        String prop = property.getProperty();
        listCostItems = null;
        CostItem root = getCurrentCostItem();
        if (root == null) {
            return;
        }

        if ("calcType".equals(prop)) {
            text = transCalcType(text);
        }

        // Numeric fields are wrapped in the XPath function format-number with pattern
        // '0.############'. This drops trailing zeros and keeps up to twelve decimals, so a stored
        // 2.50 compares as "2.5".
        if (property.isNumber()) {
            prop = "format-number(" + prop + ",'0.############')";
        }

        // Boolean fields turn "是" into "true" and any other text, including "否", into "false".
        if (property.isBoolean()) {
            text = "是".equals(text) ? "true" : "false";
        }
        inputChanged = false;
        // "当前节点" searches from the focused node; otherwise the search starts at that node's root.
        CostItem startNode = currentButton.getSelection() ? root : (CostItem) root.getRoot();

        // The "qflb" field is handled by searchByQFLB whatever the match radio says. Otherwise the
        // selected radio picks the Finder method. If no radio is selected, listCostItems stays
        // null and setInfoToGrid clears the grid.
        if ("qflb".equals(prop)) {
            searchByQFLB(startNode, text);
        } else if (notNoneButton.getSelection()) {
            listCostItems = Finder.findItemNotNull(startNode, targetType, prop);
        } else if (partMatchButton.getSelection()) {
            listCostItems = Finder.findItemPartMatch(startNode, targetType, prop, text);
        } else if (allMatchButton.getSelection()) {
            listCostItems = Finder.findItemFullMatch(startNode, targetType, prop, text);
        } else if (notContainsButton.getSelection()) {
            listCostItems = Finder.findItemNotContains(startNode, targetType, prop, text);
        }

        filterCostItems(targetType);

        setInfoToGrid();

        // Boolean searches are not added to the value history, because the combo then holds only
        // "是" and "否".
        if (!property.isBoolean()) {
            addOptionIfPossible(text);
        }

    }

    private void searchByQFLB(CostItem startNode, String text) {
        // Works only on the Quota children of the start node, matching their QFLB text. "任意内容"
        // takes every quota. Partial match uses contains and the other modes use equals.
        // Multi-value text is split by Finder into pieces that are tested one by one. If there are
        // no quotas, listCostItems keeps the null set by searching.
        List<Quota> quotas = startNode.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        listCostItems = new ArrayList<>();
        if (notNoneButton.getSelection()) {
            listCostItems.addAll(quotas);
            return;
        }
        if (partMatchButton.getSelection()) {
            if (Finder.isMulti(text)) {
                String[] splitText = Finder.getSplitValue(text);
                for (Quota quota : quotas) {
                    String qflb = quota.getQFLB();
                    if (qflb == null) {
                        continue;
                    }
                    for (String split : splitText) {
                        if (qflb.contains(split)) {
                            listCostItems.add(quota);
                        }
                    }
                }
                return;
            }
            for (Quota quota : quotas) {
                String qflb = quota.getQFLB();
                if (qflb != null && qflb.contains(text)) {
                    listCostItems.add(quota);
                }
            }
            return;

        }
        if (Finder.isMulti(text)) {
            String[] splitText = Finder.getSplitValue(text);
            for (Quota quota : quotas) {
                String qflb = quota.getQFLB();
                if (qflb == null) {
                    continue;
                }
                for (String split : splitText) {
                    if (qflb.equals(split)) {
                        listCostItems.add(quota);
                    }
                }
            }
            return;
        }
        for (Quota quota : quotas) {
            String qflb = quota.getQFLB();
            if (qflb != null && qflb.equals(text)) {
                listCostItems.add(quota);
            }
        }
        return;
    }

    /**
     * 移除类型与目标类型不一致的项
     *
     * @param targetType
     */
    private void filterCostItems(Class<?> targetType) {
        // Uses exact class equality, unlike getItemsByType's isInstance. A hit whose class is a
        // subclass of the target type is therefore dropped here.
        if (CollectionUtil.isEmpty(listCostItems)) {
            return;
        }
        for (Iterator<CostItem> iterator = listCostItems.iterator(); iterator.hasNext();) {
            CostItem costItem = iterator.next();
            if (costItem.getClass() == targetType) {
                continue;
            }
            iterator.remove();
        }
    }

    private void setInfoToGrid() {

        // Every call wraps the hits in new CostItemWithChoose objects that start unchecked, so any
        // earlier checks are lost. An empty result goes through clearGridData, which also sets
        // listCostItems to null.
        List<CostItemWithChoose> list = new ArrayList<CostItemWithChoose>();
        if (CollectionUtil.isEmpty(listCostItems)) {
            clearGridData();
            return;
        }
        for (CostItem item : listCostItems) {
            CostItemWithChoose itemWithChoose = new CostItemWithChoose(item);
            itemWithChoose.setChecked(false);
            list.add(itemWithChoose);
        }
        GridUtil.setGridInput(gridTreeViewer, list);
    }

    private void initComboItems() {
        // The field and replace-type combos are filled for the first type only. Later type changes
        // are handled by the itemTypeCombo modify listener in addListener.
        String[] itemTypes = getItemTypes();
        if (itemTypes != null && itemTypes.length > 0) {
            itemTypeCombo.setItems(getItemTypes());
            itemTypeCombo.select(0);

            itemPropCombo.setItems(getNames(itemTypes[0]));
            itemPropCombo.select(0);

            replaceTypeCombo.setItems(getReplaceNames(itemTypes[0]));
            replaceTypeCombo.select(0);
            replaceTypeLabel.setText(itemTypes[0]);
        }
    }

    private String[] getReplaceNames(String type) {
        // Each item type has its own replace types; "特征值" exists only for "清单". Any other type
        // gets a single empty entry, so the replace combo shows a blank choice.
        if (type.equals("清单")) {
            return new String[] { REPLACE_TYPE_CODE, REPLACE_TYPE_NAME, REPLACE_TYPE_FEATURE, REPLACE_TYPE_UNIT };
        }
        if (type.equals("定额")) {
            return new String[] { REPLACE_TYPE_CODE, REPLACE_TYPE_NAME, REPLACE_TYPE_UNIT };
        }
        if (type.equals("含量")) {
            return new String[] { REPLACE_TYPE_MATERIAL, REPLACE_TYPE_NAME, REPLACE_TYPE_UNIT };
        }
        return new String[] { "" };

    }

    private void initComboItemsSource() {
        // Any exception from reading the schemes is ignored, and schemeList keeps its previous
        // contents.
        SearchSchemePersistent ssp = new SearchSchemePersistent();
        try {
            schemeList = (List) ssp.read();
        } catch (Exception e1) {
        }
    }

    protected void createContents() {

        // Order matters here. The find widgets must exist before addListener attaches to them. The
        // button bar creates the menu composites that initTreeView then hands the viewer to. The
        // replace part is created last, but addListener uses its widgets only inside listeners
        // that fire after construction.
        Group group = new Group(this, SWT.NONE);
        group.setText("查找选项");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        // 查找type、字段和查找内容放在一组内
        createTypeAndFieldComboPart(group);
        createMatchAndScopePart(group);
        // Seeds the history with one empty entry, which addOptionIfPossible keeps at index 0.
        searchValueCombo.setItems(new String[] { "" });
        initComboItemsSource();

        addListener();

        createButtonbar(this);
        initTreeView(this);

        cmpSearchFuncPart = createReplacePart(this);
    }

    private void createMatchAndScopePart(Group group) {
        Composite composite = new Composite(group, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createMatchPart(composite);
        createScopePart(composite);
        // A tip at the right edge of the match and scope row, telling the user that double-click
        // locates a row and that column headers sort.
        Label lblTip = new Label(composite, SWT.NONE);
        lblTip.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        lblTip.setText("支持双击定位，标题排序。");
        lblTip.setForeground(ResourceManager.getColor(0, 0, 255));
    }

    private void createMatchPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(5, false));
        Label label = new Label(composite, SWT.NONE);
        label.setText("匹配方式");

        // The four radios share one parent, so SWT treats them as one exclusive group when the
        // user clicks. Partial match is the default.
        partMatchButton = new Button(composite, SWT.RADIO);
        partMatchButton.setSelection(true);
        partMatchButton.setText("部分匹配");
        partMatchButton.addSelectionListener(buildMatchButtonListener());

        allMatchButton = new Button(composite, SWT.RADIO);
        allMatchButton.setText("完全匹配");
        allMatchButton.addSelectionListener(buildMatchButtonListener());

        notNoneButton = new Button(composite, SWT.RADIO);
        notNoneButton.setText("任意内容");
        notNoneButton.addSelectionListener(buildMatchButtonListener());

        notContainsButton = new Button(composite, SWT.RADIO);
        notContainsButton.setText("不包含");
        notContainsButton.addSelectionListener(buildMatchButtonListener());
    }

    private Composite createReplacePart(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(5, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lbl = new Label(composite, SWT.NONE);
        lbl.setText("将被勾选");

        replaceTypeLabel = new Label(composite, SWT.NONE);
        // "编码" and "材料" show the code area with the label "替换为"; every other replace type shows
        // the source and target texts with the label "中的字符". The item-type listener fires this
        // listener itself after resetting the combo items, so the area always matches the new
        // first replace type.
        replaceTypeCombo = WidgetFactory.createCombo(composite, new String[] {}, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String text = replaceTypeCombo.getText();
                if ("编码".equals(text) || "材料".equals(text)) {
                    lblFieldDesc.setText("替换为");
                    layoutTextArea.topControl = cmpCode;
                    cmpCode.getParent().layout(true);
                } else {
                    lblFieldDesc.setText("中的字符");
                    layoutTextArea.topControl = cmpNormal;
                    cmpNormal.getParent().layout(true);
                }
                lblFieldDesc.getParent().layout(true);
            }
        }, SWT.READ_ONLY | SWT.DROP_DOWN);

        replaceTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblFieldDesc = createLabel(composite, "");
        createTextArea(composite).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return composite;
    }

    private Composite createTextArea(Composite composite) {
        // Both panes sit in one StackLayout. cmpCode starts on top, to match the first replace
        // type of listings and quotas.
        Composite cmpContainer = new HComposite(composite, SWT.NONE);
        this.layoutTextArea = new StackLayout();
        cmpContainer.setLayout(layoutTextArea);

        cmpNormal = new HComposite(cmpContainer, SWT.NONE);
        GridLayout norLayout = LayOutUtil.createFillGridLayout();
        norLayout.numColumns = 4;
        cmpNormal.setLayout(norLayout);

        sourceText = new Text(cmpNormal, SWT.BORDER);
        sourceText.setLayoutData(new GridData(200, SWT.DEFAULT));

        Label label = new Label(cmpNormal, SWT.NONE);
        label.setText("替换为");

        targetText = new Text(cmpNormal, SWT.SINGLE | SWT.BORDER);
        targetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        WidgetFactory.createButton(cmpNormal, "替换", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doReplace();
            }
        }).setImage(ShareIcons.getIcons("替换.png"));

        // code Composite
        cmpCode = new HComposite(cmpContainer, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        cmpCode.setLayout(layout);

        targetCodeText = new Text(cmpCode, SWT.SINGLE | SWT.BORDER);
        targetCodeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        targetCodeText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                // Any key press drops the bound replacement, so a code edited by hand is looked up
                // again by searchDataModel instead of reusing an earlier dialog pick.
                targetCodeText.setData(TARGETDATA, null);
            }
        });
        WidgetFactory.createButton(cmpCode, "选择", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Listings and quotas open the SelectionDialog in ADD mode, while contents open
                // the system-material dialog in REPLACE mode. The pick comes back through
                // insertSelection. Other types do nothing.
                Class<?> selectedType = getSelectedType(itemTypeCombo);
                SelectionDialog.SelectionType sType = null;
                if (selectedType == Listing.class) {
                    sType = SelectionDialog.SelectionType.LISTING;
                } else if (selectedType == Quota.class) {
                    sType = SelectionDialog.SelectionType.QUOTA;
                } else if (selectedType == Content.class) {
                    // 材料的选择界面
                    selectMaterial();
                    return;
                }
                if (sType == null) {
                    return;
                }
                SelectionDialog selectionDialog = SelectionDialog.getInstance(sType, OperationType.ADD);
                selectionDialog.setSelectionDialogReceiver(CostItemSearchComposite.this);
                selectionDialog.setCloseAfterSelect(true);
                selectionDialog.open();
            }

            protected void selectMaterial() {
                SelectionDialog selectionDialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL,
                        OperationType.REPLACE);
                selectionDialog.setSelectionDialogReceiver(CostItemSearchComposite.this);
                selectionDialog.setCloseAfterSelect(true);
                selectionDialog.open();

            }

        }).setImage(ShareIcons.getIcons("search.png"));

        WidgetFactory.createButton(cmpCode, "替换", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doReplace();
            }
        }).setImage(ShareIcons.getIcons("替换.png"));
        layoutTextArea.topControl = cmpCode;
        return cmpContainer;
    }

    /**
     * 反选
     */
    private SelectionListener buildReverseSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                antiChoose();
            }
        };
    }

    /**
     * 全选
     */
    private SelectionListener buildSelectAllSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                chooseAll(true);
            }
        };
    }

    /**
     * 全部不选
     */
    private SelectionListener buildUnSelectAllSelectionAdapter() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                chooseAll(false);
            }
        };
    }

    /**
     * 反选
     */
    protected boolean antiChoose() {
        // Returns false when no data viewer is registered for the wrapper or the grid is empty.
        // Otherwise it flips each row's checked flag and re-renders only that column. A
        // RemoteBusinessException is shown to the user and returns false.
        AbstractDataViewer dataViewr = generator.getDataViewers().get(CostItemWithChoose.class);
        if (dataViewr == null) {
            return false;
        }

        GridItem[] items = gridTreeViewer.getGrid().getItems();
        if (CollectionUtil.isEmpty(items)) {
            return false;
        }
        try {
            List<CostItemWithChoose> updates = new ArrayList<CostItemWithChoose>();
            for (GridItem item : items) {
                Object data = item.getData();
                if (data instanceof CostItemWithChoose) {
                    CostItemWithChoose chooseItem = (CostItemWithChoose) data;
                    chooseItem.setChecked(!chooseItem.getChecked());
                    updates.add(chooseItem);
                }
            }
            updateCheckState(updates);
            return true;
        } catch (RemoteBusinessException e) {
            DialogAssistant.openInfomation(e.getMessage());
            return false;
        }
    }

    /**
     * 全选或全不选(勾选复选框)
     */
    protected boolean chooseAll(boolean isChoose) {

        // Same checks as antiChoose, but sets every row to the given state. The toolbar's "全选"
        // passes true and "全不选" passes false.
        AbstractDataViewer dataViewr = generator.getDataViewers().get(CostItemWithChoose.class);
        if (dataViewr == null) {
            return false;
        }

        GridItem[] items = gridTreeViewer.getGrid().getItems();
        if (CollectionUtil.isEmpty(items)) {
            return false;
        }
        try {
            List<CostItemWithChoose> updates = new ArrayList<CostItemWithChoose>();
            for (GridItem item : items) {
                Object data = item.getData();
                if (data instanceof CostItemWithChoose) {
                    ((CostItemWithChoose) data).setChecked(isChoose);
                    updates.add((CostItemWithChoose) data);
                }
            }
            updateCheckState(updates);
            return true;
        } catch (RemoteBusinessException e) {
            DialogAssistant.openInfomation(e.getMessage());
            return false;
        }

    }

    private Object searchDataModel(String type, String text) {
        // The type name picks the lookup. "清单" and "定额" query by code, and a result with an empty
        // number counts as not found. Any other type is treated as a material: IMaterialService is
        // queried by material code and the first match is taken.
        if (StringUtil.sameStr(type, "清单")) {
            ListingDataModel listingDataModel = ListingInsertAndReplaceUtil.getListingDataModel(text);
            if (listingDataModel == null || StringUtil.isStringEmptyOrNull(listingDataModel.getNumber())) {
                return null;
            }
            return listingDataModel;
        } else if (StringUtil.sameStr(type, "定额")) {
            QuotaDataModel quotaDataMode = ListingInsertAndReplaceUtil.getQuotaDataModel(text);
            if (quotaDataMode == null || StringUtil.isStringEmptyOrNull(quotaDataMode.getNumber())) {
                return null;
            }
            return quotaDataMode;
        } else {
            IMaterialService service = ServiceFactory.createService(IMaterialService.class);
            List<MaterialDataModel> mates = service.queryMaterialsByMateCode(text, MateDestUtil.current('A'));
            if (CollectionUtil.isEmpty(mates)) {
                return null;
            }
            return mates.get(0);
        }
    }

    private void doReplace() {
        String text = replaceTypeCombo.getText();
        // Code and material replaces need a target code and a checked row. A binding already made
        // by the dialog is reused; otherwise the code is looked up and bound now, and an unknown
        // code stops with a message. Substring replaces need non-empty source text, but the target
        // may be empty, which removes the matched characters.
        if ("编码".equals(text) || "材料".equals(text)) {
            strTo = targetCodeText.getText().trim();
            if (StringUtil.isStringEmptyOrNull(strTo)) {
                DialogAssistant.openInfomation("请选择需要替换的" + itemTypeCombo.getText() + "编码。");
                return;
            }
            if (isChooseNone("替换")) {
                return;
            }
            Object bindData = targetCodeText.getData(TARGETDATA);
            if (bindData == null) {
                Object searchDataModel = searchDataModel(itemTypeCombo.getText(), strTo);
                if (searchDataModel == null) {
                    DialogAssistant
                            .openInfomation(String.format("未查询到指定编码的%s，请重新选择或者输入编码。", itemTypeCombo.getText()));
                    return;
                }
                targetCodeText.setData(TARGETDATA, searchDataModel);
            }
        } else {
            strFrom = sourceText.getText().trim();
            if (StringUtil.isStringEmptyOrNull(strFrom)) {
                DialogAssistant.openInfomation("请输入需要被替换的内容。");
                return;
            }
            strTo = targetText.getText().trim();

            if (isChooseNone("替换")) {
                return;
            }
        }
        replacingItems = new ArrayList<CostItem>();
        replacingMap = new HashMap<CostItem, String>();
        replaceType = replaceTypeCombo.getText();

        // The lock check comes after the collections are reset but before any item is gathered, so
        // a locked project changes nothing.
        if (this.isLock()) {
            return;
        }

        List<CostItem> checkCostItems = getItemsByType(CostItem.class);
        for (CostItem costItem : checkCostItems) {
            // Checked items no longer under the project are skipped.
            IBaseItem parent = costItem.getRoot();
            if (!(parent instanceof Project)) {
                continue;
            }
            this.getItemsNeedReplace(costItem);
        }

        this.replaceDetail();
        ProjectViewUtils.refreshViewsExceptReport();
        // Re-running the search with the current inputs shows the new values. The rows are
        // rebuilt, so all checks are cleared.
        doingSearch();
    }

    public boolean isChooseNone(String message) {

        // Counts checked items after filterContent has removed a reverse-material content,
        // stopping at the first one it finds. The message then starts with
        // ReverseCLFUtil.REPLACE_MESSAGE. For example, when the only checked row is such a
        // content, the list ends up empty, that message is shown and true is returned.
        List<CostItem> checkedCostItems = this.getItemsByType(CostItem.class);
        boolean found = this.filterContent(checkedCostItems);
        String newMessage = "请勾选需要" + message + "的对象！";
        if (found) {
            newMessage = ReverseCLFUtil.REPLACE_MESSAGE + "，请勾选其他需要" + message + "的对象！";
        }
        if (CollectionUtil.isEmpty(checkedCostItems)) {
            DialogAssistant.openInfomation(newMessage);
            return true;
        }
        return false;
    }

    private boolean filterContent(List<CostItem> checkedItems) {
        boolean result = false;
        Iterator<CostItem> iterator = checkedItems.iterator();
        while (iterator.hasNext()) {
            CostItem item = iterator.next();
            if (item instanceof Content && ReverseCLFUtil.isReverseMate(item)) {
                iterator.remove();
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isLock() {
        // Contents are never locked. For listings, the general listing lock blocks every replace
        // type; the code, name, feature and unit locks each block their own type. For quotas, only
        // name, code and unit locks are checked. Each hit shows a message naming the locked field
        // and returns true.
        String text = this.itemTypeCombo.getText();
        if ("含量".equals(text)) {
            return false;
        }

        if (this.project.isListingLock() && "清单".equals(text)) {
            DialogAssistant.openInfomation("当前处于清单锁定状态，若要更改清单的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if (this.project.isListingCodeLock() && "清单".equals(text) && "编码".equals(replaceType)) {
            DialogAssistant.openInfomation("当前处于清单" + replaceType + "锁定状态，若要更改清单的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if (this.project.isListingNameLock() && "清单".equals(text) && "名称".equals(replaceType)) {
            DialogAssistant.openInfomation("当前处于清单" + replaceType + "锁定状态，若要更改清单的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if (this.project.isListingFeatureLock() && "清单".equals(text) && "特征值".equals(replaceType)) {
            DialogAssistant.openInfomation("当前处于清单" + replaceType + "锁定状态，若要更改清单的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if (this.project.isListingUnitLock() && "清单".equals(text) && "单位".equals(replaceType)) {
            DialogAssistant.openInfomation("当前处于清单" + replaceType + "锁定状态，若要更改清单的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if ("名称".equals(replaceType) && this.project.isQuotaNameLock() && "定额".equals(text)) {
            DialogAssistant.openInfomation("当前处于定额" + replaceType + "锁定状态，若要更改定额的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if ("编码".equals(replaceType) && this.project.isQuotaCodeLock() && "定额".equals(text)) {
            DialogAssistant.openInfomation("当前处于定额" + replaceType + "锁定状态，若要更改定额的" + replaceType + "，请先解除锁定状态。");
            return true;
        }

        if ("单位".equals(replaceType) && this.project.isQuotaUnitLock() && "定额".equals(text)) {
            DialogAssistant.openInfomation("当前处于定额" + replaceType + "锁定状态，若要更改定额的" + replaceType + "，请先解除锁定状态。");
            return true;
        }
        return false;
    }

    private void getItemsNeedReplace(CostItem costItem) {

        // Code and material replaces take every item with strTo as the value. The other types take
        // only items whose field contains strFrom, storing the text after replacement.
        if ("编码".equals(replaceType) || "材料".equals(replaceType)) {
            replacingItems.add(costItem);
            replacingMap.put(costItem, strTo);
        } else if ("名称".equals(replaceType)) {
            getItemByName(costItem);
        } else if ("单位".equals(replaceType)) {
            getItemByUnit(costItem);
        } else if ("特征值".equals(replaceType)) {
            getItemByFeature(costItem);
        }
    }

    private void getItemByName(CostItem costItem) {
        if (costItem.getName() == null) {
            return;
        }

        // An item is taken only if its name contains strFrom. For example, a name "C20 slab" with
        // strFrom "C20" and strTo "C30" gives "C30 slab".
        if (costItem.getName().indexOf(strFrom) != -1) {
            replacingItems.add(costItem);
            String replaceName = StringUtil.strReplace(costItem.getName(), strFrom, strTo);
            replacingMap.put(costItem, replaceName);
        }

    }

    private void getItemByUnit(CostItem costItem) {
        // Listings and quotas use their own calc unit. A content uses its material's calc unit. An
        // item with a null unit, or one whose unit lacks strFrom, is not collected.
        if (costItem instanceof Listing && ((Listing) costItem).getCalcUnit() != null
                && ((Listing) costItem).getCalcUnit().indexOf(strFrom) != -1) {
            replacingItems.add(costItem);
            String strReplace = StringUtil.strReplace(((Listing) costItem).getCalcUnit(), strFrom, strTo);
            replacingMap.put(costItem, strReplace);
        } else if (costItem instanceof Quota && ((Quota) costItem).getCalcUnit() != null
                && ((Quota) costItem).getCalcUnit().indexOf(strFrom) != -1) {
            replacingItems.add(costItem);
            String strReplace = StringUtil.strReplace(((Quota) costItem).getCalcUnit(), strFrom, strTo);
            replacingMap.put(costItem, strReplace);
        } else if (costItem instanceof Content) {
            String calcUnit = ((Content) costItem).getMaterial().getCalcUnit();
            if (calcUnit != null && calcUnit.indexOf(strFrom) != -1) {
                replacingItems.add(costItem);
                replacingMap.put(costItem, StringUtil.strReplace(calcUnit, strFrom, strTo));
            }
        }
    }

    private void getItemByFeature(CostItem costItem) {
        // Only listings have a feature, so quotas and contents are never collected for "特征值".
        if (costItem instanceof Listing) {
            String feature = ((Listing) costItem).getFeature();
            if (feature != null && feature.indexOf(strFrom) != -1) {
                replacingItems.add(costItem);
                String strReplace = StringUtil.strReplace(feature, strFrom, strTo);
                replacingMap.put(costItem, strReplace);
            }
        }
    }

    protected void replaceDetail() {
        // Builds one command list for all collected items and runs it as one macro, so a single
        // undo reverts the whole replace.
        List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
        for (CostItem item : replacingItems) {
            // An item with no owner ends the method before any command runs.
            if (item.getOwner() == null) {
                return;
            }
            if ("编码".equals(replaceType)) {
                Object tData = this.targetCodeText.getData(TARGETDATA);
                if (tData == null) {
                    continue;
                }
                // An enterprise-listing pick is bound as an Action. It receives the listing
                // through the reflective setReplaceListing call and runs right away, outside the
                // macro.
                if (tData instanceof Action && item instanceof Listing) {
                    Listing listing = (Listing) item;
                    Action action = (Action) tData;
                    ClassUtil.invokeMethod(action, "setReplaceListing", new Object[] { listing });
                    action.run();
                } else {
                    // A multi-unit listing passes its original unit string to
                    // ReplaceListingQuotaCommand. Otherwise the two-argument form is used.
                    Object multiUnits = targetCodeText.getData(MULTIUNITS);
                    if (!StringUtil.isStringEmptyOrNull((String) multiUnits)) {
                        ReplaceListingQuotaCommand command = new ReplaceListingQuotaCommand(item, tData,
                                (String) multiUnits);
                        commands.add(command);
                    } else {
                        ReplaceListingQuotaCommand command = new ReplaceListingQuotaCommand(item, tData);
                        commands.add(command);
                    }

                }

            } else if ("材料".equals(replaceType)) {
                Object tData = this.targetCodeText.getData(TARGETDATA);
                if (tData == null) {
                    continue;
                }
                // A null command, which means the item is not a content, ends the method before
                // anything runs.
                UndoableCommand replaceMaterialCommand = replaceMaterial(item, tData);
                if (replaceMaterialCommand == null) {
                    return;
                }
                commands.add(replaceMaterialCommand);
            } else if ("名称".equals(replaceType)) {
                buildCommandFromName(item, commands);
            } else if ("单位".equals(replaceType)) {
                buildCommandsFromUnit(item, commands);
            } else if ("特征值".equals(replaceType)) {

                // The cast holds because getItemByFeature collects only listings.
                Listing listing = (Listing) item;
                ModifyListingFeatureCommand command = new ModifyListingFeatureCommand(listing, replacingMap.get(item));
                commands.add(command);
            }
        }
        if (commands.isEmpty()) {
            return;
        }
        // The label names the change. For example, a name replace of "A" by "B" gives
        // 替换名称中的字符"A"为"B", and a quota code replace by "01-1" gives 替换定额编码为"01-1".
        if ("编码".equals(replaceType) || "材料".equals(replaceType)) {
            executeAsMacro("替换" + itemTypeCombo.getText() + replaceType + "为" + "\"" + strTo + "\"", commands
                    .toArray(new UndoableCommand[] {}));
        } else {
            executeAsMacro("替换" + replaceType + "中的字符" + "\"" + strFrom + "\"" + "为" + "\"" + strTo + "\"", commands
                    .toArray(new UndoableCommand[] {}));
        }

    }

    private UndoableCommand replaceMaterial(CostItem selectItem, Object replaceItem) {
        // Only contents are replaced as materials. Their owner is cast to Quota, and
        // ContentReplaceCommandUtil builds the command.
        if (!(selectItem instanceof Content)) {
            return null;
        }
        Content content = (Content) selectItem;
        Quota quota = (Quota) content.getOwner();
        return ContentReplaceCommandUtil.getReplaceCommand(replaceItem, quota, content);
    }

    private void buildCommandFromName(CostItem item, List<UndoableCommand> commands) {
        // Renaming a quota also offers to sync its main-material or equipment names through
        // setQuotaName. Contents change their material's "mc" property. Every other type gets a
        // ModifyNameCommand on "name".
        if (item instanceof Quota) {
            Quota quota = (Quota) item;
            String element = replacingMap.get(item);
            commands.add(new ModifyQuotaNameCommand(quota, element));
            // 同步主材名称
            setQuotaName(quota, element, commands);
        } else if (item instanceof Content) {
            Content content = (Content) item;
            addContentCommand(commands, content, "mc");
        } else {
            ModifyNameCommand command = new ModifyNameCommand();
            command.initialize(item, "name", replacingMap.get(item));
            commands.add(command);
        }
    }

    private void addContentCommand(List<UndoableCommand> commands, Content content, String property) {
        // Skipped when the content has no material or its owner is not a Quota. A project-level
        // material observed at most once is edited in place. A system material, or one shared by
        // several contents, gets a ModifyMatePropCommand limited to the QUOTA range with a code
        // from getMateCode. Both kinds leave setAppToBCP false.
        IBaseItem owner = content.getOwner();
        Material mate = content.getMaterial();
        if (mate == null || !(owner instanceof Quota)) {
            return;
        }
        Quota quota = (Quota) owner;
        String value = replacingMap.get(content);
        if (mate.getMateSrc() != MateSource.SYSMate && mate.getObserverList().size() <= 1) {
            ModifyMatePropInPrjCommand command = new ModifyMatePropInPrjCommand(quota, mate, property, value);
            command.setAppToBCP(false);
            commands.add(command);
        } else {
            ModifyMatePropCommand command = new ModifyMatePropCommand(quota, mate, value);
            MaterialModifyInfo modifyInfo = new MaterialModifyInfo();

            command.setProp(property);
            modifyInfo.modifyCode(getMateCode(content));
            modifyInfo.range(ApplyRange.QUOTA);
            modifyInfo.property(property, value);
            command.setInfo(modifyInfo);
            command.setRange(ApplyRange.QUOTA);
            command.setAppToBCP(false);
            commands.add(command);
        }
    }

    private String getMateCode(Content content) {
        // Keeps the material's own code unless the content sits under a Project and automatic
        // supplementary codes are on. In that case a new extra code is taken from the project.
        Material mate = content.getMaterial();
        String result = mate.getMateCode();
        IBaseItem root = content.getRoot();
        if (root instanceof Project && CostItemUtil.isAutoBCMateCode()) {
            // 补充材料处理
            result = MateCodeUtil.getExtraMateCode((Project) root);
        }
        return result;
    }

    /**
     * 修改定额名称的时候,同步更新子目中的主材、设备名称
     *
     * @param element
     * @param value
     * @param commands
     */
    private void setQuotaName(Object element, Object value, List<UndoableCommand> commands) {
        // Does nothing when the name is unchanged or the quota has no contents. Otherwise it
        // gathers "Z" materials when ZC renaming is on and "SB" materials when SB renaming is on,
        // and handles each group separately.
        if (!(element instanceof Quota)) {
            return;
        }
        Quota quota = (Quota) element;
        if (StringUtil.sameStr((String) value, quota.getName())) {
            return;
        }
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        // 要区别对待ZC和SB
        List<Content> zcLists = new ArrayList<Content>();
        List<Content> sbLists = new ArrayList<Content>();
        boolean renameZC = CostItemUtil.isRenameZC();
        boolean renameSB = CostItemUtil.isRenameSB();
        for (Content content : contents) {
            Material material = content.getMaterial();
            if (material == null) {
                continue;
            }
            String rcjType = material.getRCJType();
            if ("Z".equals(rcjType) && renameZC) {
                zcLists.add(content);
            } else if ("SB".equals(rcjType) && renameSB) {
                sbLists.add(content);
            }
        }
        dealRenameMate(zcLists, quota, value, commands);
        dealRenameMate(sbLists, quota, value, commands);
    }

    private void dealRenameMate(List<Content> zcLists, Quota quota, Object value, List<UndoableCommand> commands) {
        // The project here comes from the active project helper, not from the project field. One
        // candidate is used directly; several open a dialog, and cancelling skips that group. Only
        // the first chosen content is synced, by its index in the quota. The project is
        // recalculated here, while commands are still being built.
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        if (CollectionUtil.isEmpty(zcLists)) {
            return;
        }
        List<Content> selects = null;
        if (zcLists.size() == 1) {
            selects = zcLists;
        } else {
            SelectZCConcentDialog concentDialog = new SelectZCConcentDialog(ShellUtils.getActiveShell(), quota);
            concentDialog.setQuotaName((String) value);
            concentDialog.setZcContent(zcLists);
            if (concentDialog.open() != Window.OK) {
                return;
            }
            selects = concentDialog.getSelectData();
        }
        // 这里目前支持单个选择
        Content contentNew = selects.get(0);
        commands.add(new SyncQuotaNameToSysMateCommand(quota, quota.indexOf(contentNew), (String) value));
        project.calc();
    }

    private void buildCommandsFromUnit(CostItem item, List<UndoableCommand> commands) {
        // Contents change their material's "dw" property through addContentCommand. Listings and
        // quotas get a ModifyCalcUnitCommand on "calcUnit".
        if (item instanceof Content) {
            Content content = (Content) item;
            addContentCommand(commands, content, "dw");
        } else {
            ModifyCalcUnitCommand command = new ModifyCalcUnitCommand();
            command.initialize(item, "calcUnit", replacingMap.get(item));
            commands.add(command);
        }
    }

    private void createScopePart(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(3, false));

        Label label = new Label(composite, SWT.NONE);
        label.setText("            查找范围  ");

        // These two radios share a parent, so they form their own group, separate from the match
        // radios. The whole project is the default scope.
        currentButton = new Button(composite, SWT.RADIO);
        currentButton.setText("当前节点");

        projectButton = new Button(composite, SWT.RADIO);
        projectButton.setText("整个工程");
        projectButton.setSelection(true);
    }

    private void createFindContentPart(Composite container) {
        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new GridLayout(4, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        lblSearchContent = new Label(composite, SWT.NONE);
        lblSearchContent.setText("查找内容");

        searchValueCombo = new Combo(composite, SWT.NONE);
        GridData gd = new GridData();
        // The width is scaled for screen DPI, so the value combo stays about 320 logical pixels
        // wide.
        gd.widthHint = DPIScaleUtils.scaleSize(320);

        searchValueCombo.setLayoutData(gd);

        btnFind = WidgetFactory.createButton(composite, "查找", new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doingSearch();
            }
        });
        btnFind.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        btnFind.setImage(ShareIcons.getIcons("search.png"));

        // The multi-value dialog starts from the current type, field and value. On OK its combined
        // value replaces the combo text and a search runs right away.
        btnMultiFind = WidgetFactory.createButton(composite, "多项查找", new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String type = itemTypeCombo.getText();
                String prop = itemPropCombo.getText();
                String value = searchValueCombo.getText();
                CostItemSearchMultiValDialog dialog = new CostItemSearchMultiValDialog(getShell(), type, prop, value);
                if (dialog.open() == Window.OK) {
                    searchValueCombo.setText(dialog.getSearchValue());
                    doingSearch();
                }

            }
        });
        btnMultiFind.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        btnMultiFind.setToolTipText("一次查询多个查询内容");
    }

    private void createFieldPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        Label label = new Label(composite, SWT.NONE);
        label.setText("查找字段");
        itemPropCombo = new Combo(composite, SWT.READ_ONLY|SWT.DROP_DOWN);
    }

    private void createTypeAndFieldComboPart(Group group) {
        Composite composite = new Composite(group, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createTypePart(composite);
        createFieldPart(composite);
        createFindContentPart(composite);
    }

    private void createTypePart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        Label label = new Label(composite, SWT.NONE);
        label.setText("查找对象");
        itemTypeCombo = new Combo(composite, SWT.READ_ONLY|SWT.DROP_DOWN);
        itemTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    }

    private void addListener() {
        // Enter in the value combo searches when the key is released.
        searchValueCombo.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.character == SWT.CR) {
                    doingSearch();
                }
            }
        });

        itemTypeCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // A type change resets the field list and drops any bound replacement code. It
                // also rebuilds the replace types and fires their selection listener so the
                // replace pane matches, clears the results and switches the menu composite.
                String text = itemTypeCombo.getText();
                // 更换item类型,字段需要切换
                String[] props = getNames(text);

                targetCodeText.setData(TARGETDATA, null);
                targetCodeText.setText("");
                itemPropCombo.setItems(props);
                itemPropCombo.select(0);

                // 替换区域也发生改变
                replaceTypeCombo.setItems(getReplaceNames(text));
                replaceTypeCombo.select(0);
                replaceTypeLabel.setText(text);
                replaceTypeCombo.notifyListeners(SWT.Selection, new Event());
                clearGridData();
                changeSearchMenuCompositeVisiable();

            }
        });

        itemPropCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                Class<?> targetType = getSelectedType(itemTypeCombo);
                SearchProperty property = getSelectedProperty(targetType);
                if (property == null) {
                    return;
                }

                // A boolean field saves the current value history once and shows only "是" and "否".
                // The null check stops a move between two boolean fields from overwriting the
                // saved history. A non-boolean field restores the saved history.
                if (property.isBoolean()) {
                    if (history == null) {
                        history = searchValueCombo.getItems();
                        searchValueCombo.setItems(new String[] { "是", "否" });
                        searchValueCombo.select(0);
                    }
                } else {
                    if (history != null) {
                        searchValueCombo.setItems(history);
                        history = null;
                    }
                }
            }
        });

        itemPropCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {

            }
        });
    }

    public void setSearchType(int type) {
        // Presets used from outside. 0 switches "任意内容" back to partial match. 1 searches contents
        // with zero quantity. 2 and 3 search tagged listings and quotas.
        switch (type) {
        case 0:
            // 将任意内容切换到部分匹配
            if (notNoneButton.getSelection()) {
                notNoneButton.setSelection(false);
                partMatchButton.setSelection(true);
                refreshSearchContent();
            }
            break;
        case 1:
            searchContentZeroQty();
            break;
        case 2:
            searchAllTag(type);
            break;
        case 3:
            searchAllTag(type);
            break;
        default:
            break;
        }

    }

    /**
     * 查找所有带标记的清单(2)或定额(3)
     *
     * @param type
     */
    private void searchAllTag(int type) {
        // Picks "定额" for 3 or "清单" for 2, and returns at once for any other value. It then picks
        // the "标记" field if present, selects "任意内容" and the whole-project scope, updates the value
        // widgets and searches.
        switch (type) {
        case 3:
            for (int i = 0; i < itemTypeCombo.getItemCount(); i++) {
                if (itemTypeCombo.getItem(i).equals("定额")) {
                    itemTypeCombo.select(i);
                    break;
                }
            }
            break;
        case 2:
            for (int i = 0; i < itemTypeCombo.getItemCount(); i++) {
                if (itemTypeCombo.getItem(i).equals("清单")) {
                    itemTypeCombo.select(i);
                    break;
                }
            }
            break;
        default:
            return;
        }
        for (int i = 0; i < itemPropCombo.getItemCount(); i++) {
            if (itemPropCombo.getItem(i).equals("标记")) {
                itemPropCombo.select(i);
                break;
            }
        }
        notNoneButton.setSelection(true);
        partMatchButton.setSelection(false);
        allMatchButton.setSelection(false);
        projectButton.setSelection(true);
        currentButton.setSelection(false);
        // 因为notNoneButton的作用范围更大，因此在此调用特殊逻辑
        refreshSearchContent();
        doingSearch();
    }

    /**
     * 查找工程量为0的含量
     */
    private void searchContentZeroQty() {
        // Searches the "含量" type on the "工程量" field for an exact "0" under the focused node.
        for (int i = 0; i < itemTypeCombo.getItemCount(); i++) {
            if (itemTypeCombo.getItem(i).equals("含量")) {
                itemTypeCombo.select(i);
                break;
            }
        }
        for (int i = 0; i < itemPropCombo.getItemCount(); i++) {
            if (itemPropCombo.getItem(i).equals("工程量")) {
                itemPropCombo.select(i);
                break;
            }
        }
        searchValueCombo.setText("0");
        partMatchButton.setSelection(false);
        notNoneButton.setSelection(false);
        allMatchButton.setSelection(true);
        currentButton.setSelection(true);
        projectButton.setSelection(false);
        refreshSearchContent();
        doingSearch();
    }

    private String[] getItemTypes() {
        // Type names in scheme order, used as the type combo's items.
        if (schemeList.isEmpty()) {
            return new String[0];
        }
        String[] itemTypes = new String[schemeList.size()];
        int i = 0;
        for (SearchScheme ss : schemeList) {
            if (ss.getTypeName() != null) {
                itemTypes[i++] = ss.getTypeName();
            }
        }
        return itemTypes;
    }

    private String[] getNames(String type) {
        // Field names of the first scheme whose type name equals the given text. An unknown or
        // null type gives an empty array.
        if (schemeList.isEmpty() || type == null) {
            return new String[0];
        }
        for (SearchScheme ss : schemeList) {
            if (type.equals(ss.getTypeName())) {
                return ss.getNames().toArray(new String[0]);
            }
        }
        return new String[0];
    }

    private SearchProperty getSelectedProperty(Class<?> type) {
        if (type == null) {
            return null;
        }

        // The field is found by position: combo index i maps to properties.get(i) of the first
        // scheme for that class that has enough properties. For example, the third field in the
        // combo maps to the third SearchProperty. With no selection, null is returned and
        // doingSearch stops.
        int selIndex = itemPropCombo.getSelectionIndex();
        if (selIndex < 0) {
            return null;
        }

        for (SearchScheme ss : schemeList) {
            if (type.equals(ss.getType())) {
                List<SearchProperty> props = ss.getProperties();
                if (props != null && selIndex < props.size()) {
                    return props.get(selIndex);
                }
            }
        }
        return null;
    }

    // 根据种类组合选项返回查找项类型
    private Class<?> getSelectedType(Combo combo) {

        // The first scheme whose display name equals the combo text gives the class. With no match
        // the result is null, which stops doingSearch and the choose button.
        String text = combo.getText();
        if (schemeList != null) {
            for (SearchScheme scheme : schemeList) {
                if (text.equals(scheme.getTypeName())) {
                    return scheme.getType();
                }
            }
        }
        return null;
    }

    private void refreshSearchContent() {
        // While "任意内容" is selected the value combo, its label and the multi-find button are
        // hidden, since that mode uses no value.
        if (searchValueCombo != null && !searchValueCombo.isDisposed()) {
            searchValueCombo.setVisible(!notNoneButton.getSelection());
        }
        if (lblSearchContent != null && !lblSearchContent.isDisposed()) {
            lblSearchContent.setVisible(!notNoneButton.getSelection());
        }
        if (btnMultiFind != null && !btnMultiFind.isDisposed()) {
            btnMultiFind.setVisible(!notNoneButton.getSelection());
        }
    }

    public void setOkSelectionAdapter(SelectionAdapter okSelectionAdapter) {
        // The given adapter runs in addition to doingSearch on the find button; it does not
        // replace it.
        if (okSelectionAdapter != null && btnFind != null) {
            btnFind.addSelectionListener(okSelectionAdapter);
        }
    }

    public void setCancelSelectionAdapter(SelectionAdapter cancelSelectionAdapter) {
        // 该组件中没有关闭按钮，关闭由外部管理
    }

    public void setMotherDialog(CostItemSearchDialog motherDialog) {
        // deleteSelectItem and dealDeleteAction pass deleted ID paths to this dialog's
        // check-project composite.
        this.motherDialog = motherDialog;
    }

    public void afterDeleting(List<String> idPaths) {
        // Called with deleted ID paths; it does nothing until a search has run. A row is pruned
        // when its ID path contains any deleted path as a substring, or when its item has no
        // owner. Only listCostItems is pruned and inputChanged is set; the grid waits for
        // reSetInfoToTabs.
        if (CollectionUtil.isEmpty(idPaths) || !needRemoveGridItem) {
            return;
        }
        List<CostItemWithChoose> input = (List<CostItemWithChoose>) gridTreeViewer.getInput();
        if (CollectionUtil.isEmpty(input)) {
            return;
        }
        List<CostItem> deleteList = new ArrayList<CostItem>();
        for (CostItemWithChoose cChooseItem : input) {
            CostItem costItem = cChooseItem.getCostItem();
            // 清单或定额直接删除，含量是owner为null
            if (!isCostItemNeedToRemove(costItem, idPaths) && costItem.getOwner() != null) {
                continue;
            }
            deleteList.add(costItem);
        }

        if (!CollectionUtil.isEmpty(deleteList)) {
            // 这里先不刷新
            listCostItems.removeAll(deleteList);
            inputChanged = true;
        }
    }

    private boolean isCostItemNeedToRemove(CostItem costItem, List<String> idPaths) {

        // Substring test, so any path that contains a deleted path counts, not only an exact
        // match.
        for (String idPath : idPaths) {
            if (costItem.getIDPath().indexOf(idPath) >= 0) {
                return true;
            }
        }
        return false;
    }

    public void reSetInfoToTabs() {
        // Rebuilds the rows from the pruned listCostItems only when afterDeleting changed it. The
        // rebuild clears all checks.
        if (this.inputChanged) {
            this.setInfoToGrid();
            inputChanged = false;
        }
    }

    /**
     * 实现定位功能
     *
     * @param composite
     */
    private void gridDoubleClick(Composite composite) {
        // Acts only when exactly one row is highlighted. An item no longer under a Project gets a
        // message asking for a new search. Otherwise the item is located by its ID path, and focus
        // returns to the grid.
        Grid grid = gridTreeViewer.getGrid();
        GridItem[] items = grid.getSelection();
        if (items.length == 1) {
            GridItem item = items[0];
            CostItem costItem = ((CostItemWithChoose) item.getData()).getCostItem();
            if (costItem == null) {
                DialogAssistant.openInfomation("要定位的数据可能已被删除或修改，请重新执行查找操作以刷新数据。");
                return;
            }
            IBaseItem parent = costItem.getRoot();
            if (!(parent instanceof Project)) {
                DialogAssistant.openInfomation("要定位的数据可能已被删除或修改，请重新执行查找操作以刷新数据。");
                return;
            }
            Locator.locateItem((Project) costItem.getRoot(), costItem.getIDPath());
            gridTreeViewer.getGrid().setFocus();
        }
    }

    public void setProject(Project currentProject) {
        // Passes the project on to the three menu composites so their actions work on the same
        // project.
        this.project = currentProject;
        this.searchListingComposite.setProject(currentProject);
        searchQuotaMenuComposite.setProject(currentProject);
        searchContentMenuComposite.setProject(currentProject);

    }

    public boolean isFirstSearch() {
        return isFirstSearch;
    }

    @Override
    public Composite getCurrentComposite() {
        // Returns null; this panel offers no current composite to the selection dialog.
        return null;
    }

    @Override
    public int insertSelection(Object element, OperationType operationType) {
        // The current item type decides what the pick means. A multi-unit listing keeps its
        // original unit in MULTIUNITS and binds a copy with the unit chosen by openSetUnitDialog.
        // An enterprise listing binds its Action. Quotas and material data models bind themselves.
        // A plain Material only fills the code, so doReplace looks it up when nothing is bound.
        // Always returns 0.
        Class<?> targetType = getSelectedType(itemTypeCombo);
        if (targetType == Listing.class) {
            if (element instanceof ListingDataModel) {
                ListingDataModel listingDataModel = (ListingDataModel) element;
                if (ListingUtil.isMultiUnit(listingDataModel)) {
                    String multiUnits = listingDataModel.getUnit();
                    listingDataModel = openSetUnitDialog(listingDataModel);
                    targetCodeText.setData(MULTIUNITS, multiUnits);
                } else {
                    targetCodeText.setData(MULTIUNITS, "");
                }
                targetCodeText.setText(listingDataModel.getNumber());
                targetCodeText.setData(TARGETDATA, listingDataModel);
            } else if (element instanceof Tuple<?, ?>) {
                // 企业清单
                @SuppressWarnings("unchecked")
                Tuple<EnterpriseListingDataModel, Action> tuple = (Tuple<EnterpriseListingDataModel, Action>) element;
                EnterpriseListingDataModel listingDataModel = tuple.left();
                targetCodeText.setText(listingDataModel.getNumber());
                targetCodeText.setData(TARGETDATA, tuple.right());
            } else {
                DialogAssistant.openInfomation("请选择需要替换的清单。");
            }
        } else if (targetType == Quota.class) {
            if (element instanceof QuotaDataModel) {
                targetCodeText.setText(((QuotaDataModel) element).getNumber());
                targetCodeText.setData(TARGETDATA, element);
            } else {
                DialogAssistant.openInfomation("请选择需要替换的定额。");
            }
        } else {
            if (element instanceof MaterialDataModel) {
                targetCodeText.setText(((MaterialDataModel) element).getMateNumber());
                targetCodeText.setData(TARGETDATA, element);
            } else if (element instanceof Material) {
                targetCodeText.setText(((Material) element).getMateCode());
            } else {
                DialogAssistant.openInfomation("请选择需要替换的材料。");
            }
        }

        return 0;
    }

    // 处理多单位清单
    private ListingDataModel openSetUnitDialog(ListingDataModel element) {
        // Without a project the pick is returned unchanged. A unit stored in the project
        // parameters under the listing number is applied to a clone without asking. Otherwise
        // SetListingUnitsDialog edits the clone; OK returns it and cancel returns the original.
        if (this.project == null) {
            return element;
        }
        ListingDataModel dataModel = new ListingDataModel();
        dataModel = element.Clone();
        // 使用工程的单位存储:
        String unit = project.getProjectParam().getStringParam(dataModel.getNumber());
        if (!StringUtil.isStringEmptyOrNull(unit)) {
            dataModel.setUnit(unit);
            return dataModel;
        }
        SetListingUnitsDialog dialog = new SetListingUnitsDialog(this.getShell(), dataModel, project);
        if (dialog.open() == Window.OK) {
            return dataModel;
        }
        return element;
    }

    /**
     * 保存查找的搜索条件供后续查找使用
     */
    public void saveSearchInfo() {
        // Stores type, field, value history, match mode and scope for the next panel. Match codes
        // are 0 partial, 1 full and 2 any; "不包含" has no code, so no match type is stored for it.
        CostItemSearchUtil.setSearchType(itemTypeCombo.getText());
        CostItemSearchUtil.setSearchProp(itemPropCombo.getText());
        CostItemSearchUtil.setSearchItems(searchValueCombo.getItems());
        // 匹配方式：0 部分匹配，1 完全匹配，2 任意内容
        if (partMatchButton.getSelection()) {
            CostItemSearchUtil.setMatchType(0);
        } else if (allMatchButton.getSelection()) {
            CostItemSearchUtil.setMatchType(1);
        } else if (notNoneButton.getSelection()) {
            CostItemSearchUtil.setMatchType(2);
        }
        CostItemSearchUtil.setCurrentItem(currentButton.getSelection());
    }

    public void loadSearchInfo() {
        // Type and field are restored only when their saved texts are still combo items. The saved
        // history replaces the value items wholesale, and the scope radios follow the saved flag.
        int index;
        String searchType = CostItemSearchUtil.getSearchType();
        if (searchType != null && (index = itemTypeCombo.indexOf(searchType)) >= 0) {
            itemTypeCombo.select(index);
        }
        String searchProp = CostItemSearchUtil.getSearchProp();
        if (searchProp != null && (index = itemPropCombo.indexOf(searchProp)) >= 0) {
            itemPropCombo.select(index);
        }

        String[] searchItems = CostItemSearchUtil.getSearchItems();
        if (searchItems != null) {
            searchValueCombo.setItems(searchItems);
        }
        partMatchButton.setSelection(CostItemSearchUtil.getMatchType() == 0);
        allMatchButton.setSelection(CostItemSearchUtil.getMatchType() == 1);
        notNoneButton.setSelection(CostItemSearchUtil.getMatchType() == 2);

        currentButton.setSelection(CostItemSearchUtil.isCurrentItem());
        projectButton.setSelection(!CostItemSearchUtil.isCurrentItem());
        changeSearchMenuCompositeVisiable();
    }

    private void changeSearchMenuCompositeVisiable() {
        // No type shows the blank composite, and the three known types show their menus. Any other
        // type leaves no top control. The "RCJType" column, when the scheme has it, is visible
        // only for contents.
        String text = this.itemTypeCombo.getText();
        Composite visiableCom = null;
        if (StringUtil.isEmpty(text)) {
            visiableCom = blankComposite;
        } else {
            if ("清单".equals(text)) {
                visiableCom = searchListingComposite;
            } else if ("定额".equals(text)) {
                visiableCom = searchQuotaMenuComposite;
            } else if ("含量".equals(text)) {
                visiableCom = searchContentMenuComposite;
            }
        }
        stackLayout.topControl = visiableCom;
        stackComposite.layout();

        ColumnProperty columnProperty = generator.getColumnPropertys().get("RCJType");
        if (columnProperty != null) {
            GridColumn findColumn = this.gridTreeViewer.getGrid().getColumn(columnProperty.getTitle());
            findColumn.setVisible(visiableCom == searchContentMenuComposite);
        }
    }

    public String summaryTotal() {
        // Sums getTotal over listCostItems rather than the rows and rounds with
        // FuncMath.roundFloatTo to 4. For example, 10.5 and 20.25 give "30.75"; no results give
        // "".
        if (CollectionUtil.isEmpty(listCostItems)) {
            return "";
        }
        double total = 0.0D;
        for (CostItem cItem : listCostItems) {
            total += cItem.getTotal();
        }
        return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(total, 4));
    }

    public String summaryQty() {
        // Items implementing IFormulaProvider add getQty, contents add getCalcAllQty, and any
        // other item adds nothing. The sum is rounded with FuncMath.roundFloatTo to 3.
        if (CollectionUtil.isEmpty(listCostItems)) {
            return "";
        }
        double qty = 0.0D;
        for (CostItem cItem : listCostItems) {
            if (cItem instanceof IFormulaProvider) {
                qty += ((IFormulaProvider) cItem).getQty();
            } else if (cItem instanceof Content) {
                qty += ((Content) cItem).getCalcAllQty();
            }
        }
        return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(qty, 3));
    }

    /**
     * 清除表格内容
     */
    public void clearGridData() {
        // Setting listCostItems to null also blanks the footer sums.
        listCostItems = null;
        GridUtil.setGridInput(gridTreeViewer, listCostItems);
    }

    private void exeDeleContentCommand(List<BaseItem> selectedItems) {
        // Only contents owned by a Quota are grouped, one DeleteMateContentCommand per quota. The
        // HashMap fixes no order among quotas. All commands run as one "删除含量" macro.
        if (CollectionUtil.isEmpty(selectedItems)) {
            return;
        }
        List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
        Map<Quota, List<BaseItem>> map = new HashMap<Quota, List<BaseItem>>();
        for (BaseItem costItem : selectedItems) {
            if (!(costItem instanceof Content)) {
                continue;
            }
            IBaseItem owner = costItem.getOwner();

            if (!(owner instanceof Quota)) {
                continue;
            }
            Quota quota = (Quota) owner;
            List<BaseItem> contents = map.get(quota);
            if (contents == null) {
                contents = new ArrayList<BaseItem>();
                map.put(quota, contents);
            }
            contents.add((Content) costItem);

        }
        Set<Map.Entry<Quota, List<BaseItem>>> entrySet = map.entrySet();
        for (Map.Entry<Quota, List<BaseItem>> entry : entrySet) {

            UndoableCommand command = new DeleteMateContentCommand(entry.getKey(), entry.getValue());
            cmds.add(command);

        }

        executeAsMacro("删除含量", cmds.toArray(new UndoableCommand[] {}));
    }

}
