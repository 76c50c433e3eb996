/*
 * Builds a three-pane panel for a chosen listing: its work-content names, the quotas linked to the
 * selected work content, and the work description of the selected quota. Quotas the user picks are
 * passed to a selection receiver. Setting a listing fills the work-content table from the listing
 * service and selects the first row. Selecting a row, or changing the quota definition code,
 * builds a ListingGuideSearchHandler and runs a paged search. The quota grid is virtual: a search
 * only sets the row count and hands the handler to the lazy-loading listener, which fills rows on
 * demand. Double-click, the context menu or the toolbar's current operation decides whether
 * selected quotas are added, inserted or used to replace one entry.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.ISearchHandler;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.dynamictablecolumns.DynamicTable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses may override getScheme, createRightContainer, updateListingWorkContent and
 * gridSelectionListener. The constructor calls createRightContainer and addListener, so those
 * overrides run before any subclass instance field initialisers.
 */
public class ListingGuideComposite extends Composite {
    /** the scheme of grid */
    private static final String GRID_SCHEME = "controlCompositeListingGridScheme.xml";
    /** the listener to receive selection */
    private ISelectionDialogReceiver selectionDialogReceiver;
    /** operation tool bar */
    private OperationToolBar operationToolBar;
    /** the service of listing query */
    private IListingService listingService;
    /** the service of quota query */
    private IQuotaService quotaService;
    /** the selected listing */
    private Listing listing;
    /** the selected quota */
    private Quota quota;
    /** the selected work content number */
    private int selectedWorkContentNo = 0;
    /** the quota definition code */
    private String selectedQuotaDefCode;
    /** the work content table */
    protected WorkContentTableComposite workContentComposite;
    /** the map of listing work content name to work content number */
    protected Map<String, Integer> listingContentKeyMap = new HashMap<String, Integer>();
    /** the quota grid*/
    protected GridTreeViewer quotaGridTreeViewer;
    /** the grid to display quota */
    private Grid quotaGrid;
    /** the quota work content text */
    private Text txtQuotaWorkContent;
    /** the listener to load data */
    private LazyLoadingSearchListener lazyListener;

    /**
     * create the composite
     * @param parent composite
     * @param style style
     */
    public ListingGuideComposite(Composite parent, int style) {
        // Services are created first, then widgets. addListener must follow createRightContainer
        // because it attaches to quotaGridTreeViewer and quotaGrid, which only exist after
        // createQuotaTable has run.
        super(parent, style);
        // init service
        initQueryService();
        // init layout
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        this.setLayout(gridLayout);
        // create the parent for child composite
        Composite cmpParent = new Composite(this, SWT.NONE);
        GridLayout glCmpParent = new GridLayout();
        glCmpParent.marginWidth = 2;
        glCmpParent.marginHeight = 0;
        glCmpParent.horizontalSpacing = 2;
        cmpParent.setLayout(glCmpParent);
        cmpParent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create work content and quota parts
        createRightContainer(cmpParent);

        // add listener
        addListener();
    }

    /**
     * init the query service
     */
    private void initQueryService() {
        listingService = ServiceFactory.createService(IListingService.class);
        quotaService = ServiceFactory.createService(IQuotaService.class);
    }

    /**
     * create the sash form with listing work content, quota table and quota work content
     * @param parent composite
     */
    protected void createRightContainer(Composite parent) {
        HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.HORIZONTAL | SWT.LEFT);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        createListingWorkContent(sashForm);
        createQuotaTable(sashForm);
        createQuotaWorkContent(sashForm);
        // Weights are relative, so the three panes get 18, 65 and 17 of 100 parts of the width,
        // giving the quota grid the largest share.
        sashForm.setWeights(new int[] { 18, 65, 17 });
    }

    /**
     * create the listing work content composite
     * @param parent composite
     */
    protected void createListingWorkContent(Composite parent) {
        Composite com1 = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(com1);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(com1);
        // create the group to contain work content table
        Group grpListiongWorkContent = new Group(com1, SWT.NONE);
        grpListiongWorkContent.setText("清单工作内容");
        GridLayoutFactory.fillDefaults().extendedMargins(-2, -2, 0, 0).applyTo(grpListiongWorkContent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(grpListiongWorkContent);
        // create table
        workContentComposite = new WorkContentTableComposite(grpListiongWorkContent, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(workContentComposite);

        // add listener to get quota by work content
        final DynamicTable tblDyn = workContentComposite.getTblDyn();
        // Maps the clicked row's text back to its work-content number through
        // listingContentKeyMap. The quota search runs again only when that number differs from the
        // current one, so clicking the same row twice queries once.
        tblDyn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (listing == null) {
                    return;
                }
                TableItem[] selection = tblDyn.getSelection();
                TableItem selectItem = null;
                // With no selected row, the first table row is used instead.
                if (selection.length == 0) {
                    selectItem = tblDyn.getItem(0);
                } else {
                    selectItem = selection[0];
                }
                String selectContentName = selectItem.getText();
                Integer workContentNo = listingContentKeyMap.get(selectContentName);
                if (selectedWorkContentNo != workContentNo.intValue()) {
                    updateQuotaByWorkContentNo(workContentNo);
                    selectedWorkContentNo = workContentNo;
                }
            }
        });
    }
    /**
     * update the listing work content table
     * @param listing Listing
     */
    protected void updateListingWorkContent(Listing listing) {
        listingContentKeyMap.clear();
        quotaGridTreeViewer.setInput(null);
        // A missing listing and enterprise data both get an empty table and a search with work
        // content 0; updateQuotaByWorkContentNo still returns early when the listing field is
        // null.
        if (listing == null || listing.isEnterpriseData()) {
            workContentComposite.refresh(null);
            selectedWorkContentNo = 0;
            updateQuotaByWorkContentNo(0);
            return;
        }
        // query the listing
        String listingDef = getListingDef(listing);
        // getHandler repeats this same detail query for every search it builds.
        ListingDataModel listingDataModel = listingService.queryListingDetail(listingDef, listing.getCode());
        // A missing detail, or an empty tuple set below, returns here without refreshing the
        // table. The map and grid input have already been cleared above.
        if (listingDataModel == null) {
            return;
        }
        Tuples<String, Integer> listingWorkContentTuples = listingDataModel.getListingWorkContentTuples();
        List<String> listingWorkContents = new ArrayList<String>();
        if (!CollectionUtil.isTuplesEmpty(listingWorkContentTuples)) {
            for (Iterator iterator = listingWorkContentTuples.iterator(); iterator.hasNext();) {
                Tuple<String, Integer> workContent = (Tuple<String, Integer>) iterator.next();
                listingWorkContents.add(workContent.left());
                listingContentKeyMap.put(workContent.left(), workContent.right());
            }
        } else {
            return;
        }
        // refresh table by listing work content
        if (!CollectionUtil.isEmpty(listingWorkContents)) {
            workContentComposite.refresh(listingWorkContents);
            DynamicTable tblDyn = workContentComposite.getTblDyn();
            // The first work content is selected in code and its number is stored before
            // searching, so a later click on that same row counts as no change.
            tblDyn.setSelection(0);
            selectedWorkContentNo = listingContentKeyMap.get(listingWorkContents.get(0));
            updateQuotaByWorkContentNo(selectedWorkContentNo);
        }
    }

    /**
     * Prefers the listing's own definition code and falls back to the code derived by
     * ListingDBCodeUtil when it is null or empty.
     */
    private String getListingDef(Listing listing) {
        String listingDef = listing.getListingDef();
        if (StringUtil.isStringEmptyOrNull(listingDef)) {
            listingDef = ListingDBCodeUtil.getListingDBDef(listing).getListingDBDef();
        }
        return listingDef;
    }

    /**
     * update quota by selected work content number
     * @param workContentNo work content number
     * @return <code>true</code> if query successfully, otherwise <code>false</code>
     */
    private boolean updateQuotaByWorkContentNo(int workContentNo) {
        // Reads the listing field, not a parameter, so callers must assign the field first; with
        // no listing nothing is searched and false is returned.
        if (listing == null) {
            return false;
        }
        return performSearch(getHandler(listing, workContentNo));
    }

    /**
     * create the quota table
     * @param parent composite
     */
    protected void createQuotaTable(Composite parent) {
        Composite cmpTable = new Composite(parent, SWT.NONE);
        GridLayout glCmpTable = new GridLayout(1, false);
        glCmpTable.marginWidth = 0;
        glCmpTable.marginHeight = 0;
        glCmpTable.horizontalSpacing = 0;
        glCmpTable.verticalSpacing = 0;
        cmpTable.setLayout(glCmpTable);
        // The anonymous subclass only relabels the add, insert and replace tool items and sets
        // their icons; the toolbar's current operation type is what a double-click uses.
        operationToolBar = new OperationToolBar(cmpTable, SWT.NONE, SWT.RIGHT | SWT.HORIZONTAL) {
            @Override
            protected void createToolBar(Composite parent, int toolBarStyle) {
                super.createToolBar(parent, toolBarStyle);
                tolItmAdd.setText("添加");
                tolItmAdd.setImage(ShareIcons.getIcons("添加.png"));
                tolItmInsert.setText("插入");
                tolItmInsert.setImage(ShareIcons.getIcons("插入.png"));
                tolItmReplace.setText("替换");
                tolItmReplace.setImage(ShareIcons.getIcons("替换.png"));
            }
        };
        // Because of SWT.VIRTUAL, rows are not built from an input but filled through SWT.SetData
        // events handled by lazyListener. SWT.MULTI lets several quotas be picked for add and
        // insert.
        quotaGridTreeViewer = new GridTreeViewer(cmpTable,
                SWT.BORDER | SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        // quotaGrid must be assigned before generateGridTreeViewer, which registers the SetData
        // listener on it.
        quotaGrid = quotaGridTreeViewer.getGrid();
        // generate columns
        generateGridTreeViewer();
        quotaGridTreeViewer.setContentProvider(new CommonContentProvider());
        quotaGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
        quotaGrid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());
        quotaGrid.setLinesVisible(true);
        quotaGrid.setHeaderVisible(true);
        quotaGrid.setRowHeaderVisible(true);
        // Whole-row selection, so getSelection returns items for the work-content lookup and for
        // the add, insert and replace actions.
        quotaGrid.setCellSelectionEnabled(false);
        // add menu
        addMenu2Grid();
    }

    /**
     * generate the grid
     */
    private void generateGridTreeViewer() {

        // Reads the column layout from the XML scheme named by getScheme, so a subclass can swap
        // the columns by overriding that method.
        ColumnPropertyPersistent columnPropPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPropPersist.readScheme(getScheme());
        ColumnGenerator columnGenerator = new ColumnGenerator(quotaGridTreeViewer, gridProperty);
        // QuotaDataModel rows are rendered through EasyDataViewer. Each column's label provider is
        // built from the generator's data viewers and the style name found for its field in the
        // scheme.
        columnGenerator.registDataViewer(QuotaDataModel.class, new EasyDataViewer());
        columnGenerator.generateColumns();
        Map<String, GridViewerColumn> mapColumnViewers = columnGenerator.getColumnViewers();
        if (!mapColumnViewers.isEmpty()) {
            for (Map.Entry<String, GridViewerColumn> columnViewer : mapColumnViewers.entrySet()) {
                String fieldName = columnViewer.getKey();
                String columnStyle = getColumnStyle(gridProperty.getColumns(), fieldName);
                ControlCompositeLabelProvider labelProvider = new ControlCompositeLabelProvider(fieldName,
                        quotaGridTreeViewer, columnGenerator.getDataViewers());
                if (columnStyle != null) {
                    labelProvider.setStyleName(columnStyle);
                }
                columnViewer.getValue().setLabelProvider(labelProvider);
            }
        }
        // The listener gets the generated column list and is registered for SWT.SetData; it has no
        // handler until performSearch sets one.
        lazyListener = new LazyLoadingSearchListener(columnGenerator.getColumnList());
        // add listener
        quotaGrid.addListener(SWT.SetData, lazyListener);
    }

    /**
     * the scheme of grid
     * @return the scheme of grid
     */
    protected String getScheme() {
        return GRID_SCHEME;
    }

    /**
     * get the column style
     * @param lstColumnProps column property list
     * @param fieldName field name
     * @return column style
     */
    private String getColumnStyle(List<ColumnProperty> lstColumnProps, String fieldName) {
        // Linear search by field name. Returns null when the list is null or empty or no column
        // matches, and the label provider then keeps its default style.
        if (lstColumnProps == null || lstColumnProps.isEmpty()) {
            return null;
        }
        for (ColumnProperty columnProp : lstColumnProps) {
            if (fieldName.equals(columnProp.getFieldName())) {
                return columnProp.getStyleName();
            }
        }
        return null;
    }

    /**
     * add menu to grid
     */
    private void addMenu2Grid() {
        // Each menu item runs the same action as a double-click, but with a fixed operation type
        // instead of the toolbar's current one.
        Menu menu = new Menu(quotaGrid);
        MenuItem menuAdd = new MenuItem(menu, SWT.NONE);
        menuAdd.setText(" 添加  ");
        menuAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doGridDoubleClickAction(OperationType.ADD);
            }
        });
        MenuItem menuInsert = new MenuItem(menu, SWT.NONE);
        menuInsert.setText(" 插入  ");
        menuInsert.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doGridDoubleClickAction(OperationType.INSERT);
            }
        });
        MenuItem menuReplace = new MenuItem(menu, SWT.NONE);
        menuReplace.setText(" 替换  ");
        menuReplace.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doGridDoubleClickAction(OperationType.REPLACE);
            }
        });
        quotaGrid.setMenu(menu);
    }

    /**
     * create the quota work content composite
     * @param parent composite
     */
    private void createQuotaWorkContent(Composite parent) {
        Group grpQuotaWorkContent = new Group(parent, SWT.NONE);
        grpQuotaWorkContent.setText("定额工作内容");
        GridLayout glQuotaWorkContent = new GridLayout();
        glQuotaWorkContent.marginWidth = 2;
        glQuotaWorkContent.marginHeight = 2;
        grpQuotaWorkContent.setLayout(glQuotaWorkContent);
        txtQuotaWorkContent = new Text(grpQuotaWorkContent, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        // Read-only; its text is set only by gridSelectionListener.
        txtQuotaWorkContent.setEditable(false);
        txtQuotaWorkContent.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * add listener to grid
     */
    private void addListener() {
        quotaGridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // The operation currently chosen on the toolbar decides what a double-click does.
                doGridDoubleClickAction(operationToolBar.getOperationType());
            }
        });
        quotaGrid.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                // Moves the selection by the wheel count, offset by 2 back toward the current row
                // and clamped at 0. For example, row 5 with count 3 gives 5 - 3 + 2 = 4, and count
                // -3 gives 5 + 3 - 2 = 6. With no selection (-1) and count 3, the result -2
                // becomes 0.
                int index = quotaGrid.getSelectionIndex();
                int newSelectIndex = 0;
                if (e.count > 0) {
                    newSelectIndex = index - e.count + 2;
                } else {
                    newSelectIndex = index - e.count - 2;
                }
                quotaGrid.setSelection(newSelectIndex >= 0 ? newSelectIndex : 0);
            }
        });
        quotaGrid.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                gridSelectionListener();
            }
        });
    }

    /**
     * the action of selection
     */
    protected void gridSelectionListener() {
        try {
            // Uses the first column's text of the first selected row with selectedQuotaDefCode to
            // look up the work description, and shows null as empty text. An empty selection makes
            // the [0] access throw; the catch prints the stack trace and leaves the text
            // unchanged.
            GridItem item = quotaGrid.getSelection()[0];
            if (item != null) {
                String workContent = quotaService.getWorkName(selectedQuotaDefCode, item.getText(0));
                txtQuotaWorkContent.setText(workContent == null ? "" : workContent);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * do the action binding with selected operation
     * @param operationType selected operation
     */
    private void doGridDoubleClickAction(OperationType operationType) {
        // Does nothing without a receiver or a selection; the items arrive in their on-screen
        // order.
        if (selectionDialogReceiver == null) {
            return;
        }
        List<GridItem> lstItems = GridUtil.getSelectedItemsByUIOrder(quotaGridTreeViewer);
        if (lstItems.isEmpty()) {
            return;
        }
        // Every type other than REPLACE goes through the insert path.
        if (operationType != OperationType.REPLACE) {
            if (operationType == OperationType.INSERT) {
                // insert one by one
                for (int i = lstItems.size() - 1; i >= 0; i--) {
                    selectionDialogReceiver.insertSelection(lstItems.get(i).getData(), operationType);
                }
            } else {
                for (GridItem item : lstItems) {
                    selectionDialogReceiver.insertSelection(item.getData(), operationType);
                }
            }
        } else {
            // REPLACE takes exactly one row; a selection of several rows only shows an information
            // dialog.
            if (lstItems.size() > 1) {
                DialogAssistant.openInfomation("只能选择一条数据！");
                return;
            }
            selectionDialogReceiver.insertSelection(lstItems.get(0).getData(), operationType);
        }
    }

    /**
     * set the selection listener
     * @param selectionDialogReceiver selection listener
     */
    public void setSelectionDialogReceiver(ISelectionDialogReceiver selectionDialogReceiver) {
        this.selectionDialogReceiver = selectionDialogReceiver;
    }

    /**
     * set the quota definition code
     * @param selectedQuotaDefCode code of quota definition
     */
    public void setSelectedQuotaDefCode(String selectedQuotaDefCode) {
        // The code is stored before the search because getHandler builds the handler from it; the
        // current work content is then searched again under the new code.
        this.selectedQuotaDefCode = selectedQuotaDefCode;
        updateQuotaByWorkContentNo(selectedWorkContentNo);
    }

    /**
     * @return the listing
     */
    public Listing getListing() {
        return listing;
    }

    /**
     * @param listing the listing to set
     */
    public void setListing(Listing listing) {
        // The field must be set before updateListingWorkContent, since the quota search it
        // triggers reads this field rather than the argument.
        this.listing = listing;
        updateListingWorkContent(listing);
    }

    /**
     * @return the quota
     */
    public Quota getQuota() {
        return quota;
    }

    /**
     * @param quota the quota to set
     */
    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    private ISearchHandler getHandler(Listing listing, int workContentNo) {
        // The handler always carries the current quota definition code. For enterprise data
        // setData is never called, so its definition, code and work-content number keep their
        // defaults.
        ListingGuideSearchHandler handler = new ListingGuideSearchHandler(selectedQuotaDefCode);
        if (listing.isEnterpriseData()) {
            return handler;
        }
        String code = listing.getCode();
        String listingDef = getListingDef(listing);
        // When the detail is missing or has an empty number, the listing's name is sent in place
        // of its code.
        ListingDataModel model = listingService.queryListingDetail(listingDef, listing.getCode());
        if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber())) {
            code = listing.getName();
        }
        handler.setData(listingDef, code, workContentNo);
        return handler;
    }

    private boolean performSearch(ISearchHandler handler) {
        // Fetches page 1 with 25 rows only to learn the total count. The grid is then cleared and
        // given that count, and the handler goes to lazyListener so rows load as they are shown. A
        // null result or page leaves the grid empty and returns false.
        IResponseDataNPage result = handler.search(new RequestPage(25, 1));
        quotaGrid.setTopIndex(0);
        clearData();
        lazyListener.setHandler(handler);
        if (result == null || result.getResponsePage() == null) {
            return false;
        }
        quotaGrid.setItemCount(result.getResponsePage().getTotalCount());
        return true;
    }

    /**
     * Drops the selection and every row, so the following setItemCount starts from an empty
     * virtual grid.
     */
    private void clearData() {
        quotaGrid.deselectAll();
        quotaGrid.removeAll();
    }

}
