/*
 * Builds an SWT panel that checks a project's listings, quotas and materials against user-chosen
 * check points and shows each finding grouped by check point in one tab per kind. The Check button
 * runs doingCheck, which copies the ticked boxes into the option sets, picks the current node or
 * the project root, and runs the listing, quota and material checks inside a progress dialog. Each
 * check fills a map from check-point label to result rows through addItem or addMateItem, then
 * turns every map entry into a group TreeNode and stores its count for the tab title. Deleting
 * rows goes through doingDelete, delSelectItems and exeDeleCommand, which delete the model items
 * as one undoable macro and then prune the cached results through afterDeleting and
 * resetInfoToTabs. The chosen options are saved in GlobalParams under PRJCHK_* keys and are read
 * back when the checkboxes are built.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

/**
 * Panel hosted by a CostItemSearchDialog; setMotherDialog must be called before any delete,
 * because delSelectItems passes the deleted paths on to the dialog's search composite.
 */
public class CheckProjectComposite extends CommandComposite {

    /**
     * These labels serve as checkbox texts, as the group keys of the result maps and as the
     * entries of the scheme arrays; switchCheckScheme matches buttons by text, so a label change
     * has to stay consistent across all three uses.
     */
    private static final String REPEAT_CODE = "重复编码";
    private static final String ERROR_CODE = "编码不完整";
    private static final String NULL_FEATURE = "空特征值";
    private static final String ZERO_QTY = "零工程量";
    private static final String ZERO_CONTENT = "零用量含量";
    /**
     * Base tab titles; the setInfoToTabItem methods append the finding count to them when it is
     * above zero.
     */
    private static final String LISTING_LIST = "清单列表";
    private static final String QUOTA_LIST = "定额列表";
    private static final String MATE_LIST = "材料列表";
    private static final String MULTY_UNIT = "多单位";
    private static final String ZERO_PRICE = "零单价";
    private static final String EMPTY_UNIT = "空单位";
    private static final String MULTI_PRICE = "多单价";
    private static final String MAIN_LOWCTRL = "主要项低限";

    private static final String DUPE_QUOTA = "重复定额";
    private static final String DUPE_LISTING = "重复清单";

    private static final String QUOTA_UNIT_DIFF = "清单定额单位不同";
    
    private Project project;

    private Button btnProjectNode;

    private Button btnListingCheck;
    private Button btnQuotaCheck;
    private Button btnMateCheck;

    private CTabFolder tabFolder;

    private CTabItem tabItemListing;
    private CTabItem tabItemQuota;
    private CTabItem tabItemMate;

    private GridTreeViewer gtvListing;
    private GridTreeViewer gtvQuota;
    private GridTreeViewer gtvMate;

    /**
     * Performs the individual listing, quota and material tests that listingsChecking,
     * quotasChecking and matesChecking combine.
     */
    private CheckProjectCtrl    checkProjectCtrl;

    private Button btnCheck;
    private Button btnDelete;
    private Button btnModifyUnit;

    /**
     * False for quota-priced projects, in which case every listing control, tab and result step is
     * skipped.
     */
    private boolean isListingCalc;
    
    private Composite checkComposite;
    
    private CostItemSearchDialog motherDialog;
    
    /**
     * Finding counts shown in the tab titles. The per-item loops count an item once however many
     * points it fails, but the MULTI_PRICE and DUPE_LISTING lists are added on top, so one listing
     * can be counted more than once; the material count grows by one per hit.
     */
    private int listingSize = 0;
    private int quotaSize = 0;
    private int mateSize = 0;
    
    /**
     * Set by afterDeleting when a cached result shrank; resetInfoToTabs only repaints the tabs
     * while it is true and then clears it.
     */
    private boolean inputChanged;
    
    /**
     * Results of the last check, one group node per check point; null after resetCheckData, for a
     * kind that was not checked, or when a check found nothing among existing items.
     */
    private List<TreeNode> listingInput;
    private List<TreeNode> quotaInput;
    private List<TreeNode> mateInput;

    /**
     * Shared by listingsChecking and modifyMultyUnits; each of them replaces it with a new helper
     * built from its own item list.
     */
    private ListingMultyUnitHelp multyUnitHelp;

    /**
     * The order here is the checkbox order and drives the column-span layout in
     * createListingCheckPart.
     */
    private final String[] listingChkPoints = { REPEAT_CODE, ERROR_CODE, NULL_FEATURE, ZERO_QTY, ZERO_PRICE,
	    MULTY_UNIT, EMPTY_UNIT, MAIN_LOWCTRL, MULTI_PRICE, DUPE_LISTING, DUPE_QUOTA, QUOTA_UNIT_DIFF };

    private final String[] quotaChkPoints = { ZERO_QTY, ZERO_PRICE, ZERO_CONTENT, EMPTY_UNIT,
	    MULTI_PRICE };

    private final String[] mateChkPoints = { MULTI_PRICE, ZERO_PRICE, MAIN_LOWCTRL };

    /**
     * Preset for the second scheme entry; switchCheckScheme ticks exactly the buttons whose label
     * appears here and unticks the rest.
     */
    private final String[] zbChkPoints = { REPEAT_CODE, ERROR_CODE, NULL_FEATURE, ZERO_QTY, ZERO_PRICE, MULTY_UNIT,
	    EMPTY_UNIT, MULTI_PRICE, DUPE_LISTING, DUPE_QUOTA, ZERO_CONTENT, QUOTA_UNIT_DIFF };

    /**
     * Preset for the third scheme entry, applied the same way as zbChkPoints.
     */
    private final String[] tbChkPoints = { MULTI_PRICE, ZERO_QTY, ZERO_PRICE, MAIN_LOWCTRL, DUPE_QUOTA,
	    EMPTY_UNIT };

    /**
     * Snapshot of the ticked labels, rebuilt at every check; the checks read these sets rather
     * than the buttons, and saveOptions persists them.
     */
    private Set<String> listingOptions;
    private Set<String> quotaOptions;
    private Set<String> mateOptions;

    /**
     * Created here as well as in createListingCheckPart, so the loops over it still work when the
     * listing part is never built.
     */
    private List<Button> listingBtns = new ArrayList<Button>();
    private List<Button> quotaBtns;
    private List<Button> mateBtns;

    private Combo cmbScheme;


    /**
     * The check group is built before the tab folder, so it appears above the results. The option
     * sets are created after the widgets, which is fine because only later user actions read them.
     */
    public CheckProjectComposite(Composite parent, int style, final Project project) {
	super(parent, style);
	this.project = project;
	// When the project uses quota pricing, the listing check group, the listing tab and the
	// unit-fix button are not created, and their fields stay null; listingBtns stays empty.
	this.isListingCalc = !project.isQuotaPricingType();
	this.setLayout(new GridLayout());
	createCheckItemGroup(this);
	createTabFolder(this);
	this.listingOptions = new HashSet<String>();
	this.quotaOptions = new HashSet<String>();
	this.mateOptions = new HashSet<String>();
	checkProjectCtrl = new CheckProjectCtrl();
    }

    /**
     * Group holding the scheme combo, the per-kind checkboxes, the range radios and the action
     * buttons, in that order.
     */
    private void createCheckItemGroup(Composite parent) {
	Group group = new Group(parent, SWT.NONE);
	group.setText("检查选项");
	group.setLayout(new GridLayout());
	group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	createCheckItems(group);
	createButton(group);
    }

    private void createCheckItems(Composite parent) {
	checkComposite = new Composite(parent, SWT.NONE);
	checkComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout glComposite = new GridLayout(1, false);
	checkComposite.setLayout(glComposite);
	createCmbSchemePart();
	if (isListingCalc) {
	    createListingCheckPart();
	}
	createQuotaCheckPart();
	createMateCheckPart();
	createRangePart();
    }

    /**
     * Scheme selector; it only changes checkbox states and is not read again when a check runs.
     */
    private void createCmbSchemePart() {
	Composite cmbSchemePart = new Composite(checkComposite, SWT.NONE);
	cmbSchemePart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout gridLayout = new GridLayout(4, false);
	gridLayout.verticalSpacing = 0;
	gridLayout.marginHeight = 0;
	cmbSchemePart.setLayout(gridLayout);

	Label lblCheckRange = new Label(cmbSchemePart, SWT.NONE);
	lblCheckRange.setText("检 查 方 案：");
	cmbScheme = new Combo(cmbSchemePart, SWT.READ_ONLY);
	final String[] scheme = { "全部", "招标", "投标", "自定义" };
	cmbScheme.setItems(scheme);
	// Index 3 is the last entry, which matches no preset in switchCheckScheme, so the boxes
	// initially keep the states loaded from the saved options.
	cmbScheme.select(3);
	cmbScheme.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		final String sch = cmbScheme.getText();
		switchCheckScheme(sch);
	    }
	});

    }

    /**
     * The first scheme entry ticks every option and group toggle; the second and third apply
     * zbChkPoints and tbChkPoints without touching the group toggles; any other text leaves every
     * box unchanged.
     */
    protected void switchCheckScheme(String sch) {
	if ("全部".equals(sch)) {
	    for (Button button : listingBtns) {
		button.setSelection(true);
	    }
	    // btnListingCheck stays null for quota-priced projects, hence the check.
	    if (btnListingCheck != null) {
		btnListingCheck.setSelection(true);
	    }
	    for (Button button : quotaBtns) {
		button.setSelection(true);
	    }
	    if (btnQuotaCheck != null) {
		btnQuotaCheck.setSelection(true);
	    }
	    for (Button button : mateBtns) {
		button.setSelection(true);
	    }
	    if (btnMateCheck != null) {
		btnMateCheck.setSelection(true);
	    }
	    return;
	}
	// A label shared by several kinds, such as MULTI_PRICE, is ticked in every kind that offers
	// it.
	if ("招标".equals(sch)) {
	    List<String> opt = Arrays.asList(zbChkPoints);
	    for (Button button : listingBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    for (Button button : quotaBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    for (Button button : mateBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    return;
	}
	if ("投标".equals(sch)) {
	    List<String> opt = Arrays.asList(tbChkPoints);
	    for (Button button : listingBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    for (Button button : quotaBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    for (Button button : mateBtns) {
		button.setSelection(opt.contains(button.getText()));
	    }
	    return;
	}

    }

    /**
     * Two radio buttons in one parent, so they exclude each other; only btnProjectNode is kept,
     * and when it is not selected the check runs on the node selected in the project detail view.
     */
    private void createRangePart() {
	Composite rangePart = new Composite(checkComposite, SWT.NONE);
	rangePart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	rangePart.setLayout(genGridLayout());

	Label lblCheckRange = new Label(rangePart, SWT.NONE);
	lblCheckRange.setText("检查范围：");

	Button btnCurrentNode = new Button(rangePart, SWT.RADIO);
	btnCurrentNode.setText("当前节点");

	btnProjectNode = new Button(rangePart, SWT.RADIO);
	btnProjectNode.setText("整个工程");
	btnProjectNode.setSelection(true);
    }

    private GridLayout genGridLayout() {
	GridLayout gridLayout = new GridLayout(4, false);
	gridLayout.verticalSpacing = 0;
	gridLayout.marginHeight = 0;
	return gridLayout;
    }

    /**
     * Four equal columns: the group toggle followed by the three material options on one row.
     */
    private void createMateCheckPart() {
	Composite mateCheckPart = new Composite(checkComposite, SWT.NONE);
	mateCheckPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout gridLayout = new GridLayout(4, true);
	gridLayout.verticalSpacing = 0;
	gridLayout.marginHeight = 0;
	mateCheckPart.setLayout(gridLayout);
	btnMateCheck = createOptionBtn(mateCheckPart, "材料检查：");
	// A null result means nothing was saved yet, so every option starts ticked; otherwise only the
	// saved labels are ticked.
	Set<String> oldOption = loadOption("PRJCHK_MATE_OPTION");
	mateBtns = new ArrayList<Button>();
	for (String chkPoint : mateChkPoints) {
	    Button button = new Button(mateCheckPart, SWT.CHECK);
	    button.setText(chkPoint);
	    button.setSelection(oldOption == null ? true : oldOption.contains(chkPoint));
	    mateBtns.add(button);
	}
	// The group toggle copies its new state onto every material option.
	btnMateCheck.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		for (Button btn : mateBtns) {
		    btn.setSelection(btnMateCheck.getSelection());
		}
	    }
	});
    }

    /**
     * Six equal columns: the group toggle followed by the five quota options.
     */
    private void createQuotaCheckPart() {
	Composite quotaCheckPart = new Composite(checkComposite, SWT.NONE);
	quotaCheckPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout gridLayout = new GridLayout(6, true);
	gridLayout.verticalSpacing = 0;
	gridLayout.marginHeight = 0;
	quotaCheckPart.setLayout(gridLayout);
	btnQuotaCheck = createOptionBtn(quotaCheckPart, "定额检查：");
	Set<String> oldOption = loadOption("PRJCHK_QUOTA_OPTION");
	quotaBtns = new ArrayList<Button>();
	for (String chkPoint : quotaChkPoints) {
	    Button button = new Button(quotaCheckPart, SWT.CHECK);
	    button.setText(chkPoint);
	    button.setSelection(oldOption == null ? true : oldOption.contains(chkPoint));
	    quotaBtns.add(button);
	}
	btnQuotaCheck.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		for (Button btn : quotaBtns) {
		    btn.setSelection(btnQuotaCheck.getSelection());
		}
	    }
	});
    }

    /**
     * Returns null rather than an empty set when the key is absent, which callers use to tick
     * every option by default. The stored value is the labels joined by commas, as written by
     * saveOption.
     */
    private Set<String> loadOption(String key) {
	Set<String> result = new HashSet<String>();
	String prop = GlobalParams.getParams().getProperty(key);
	if (prop == null) {
	    return null;
	}
	String[] split = prop.split(",");
	for (String aStr : split) {
	    result.add(aStr);
	}
	return result;
    }

    /**
     * An empty set is not written, so a check run with a kind fully unticked leaves that kind's
     * previous saved value in place. Example: {A, B} builds "A,B," and the trailing comma is
     * removed, giving "A,B"; the order follows the HashSet iteration.
     */
    private void saveOption(String key, Set<String> option) {
	if (CollectionUtil.isEmpty(option)) {
	    return;
	}
	StringBuilder sb = new StringBuilder();

	for (String string : option) {
	    sb.append(string).append(",");
	}

	sb.deleteCharAt(sb.length() - 1);
	GlobalParams.getParams().setProperty(key, sb.toString());
    }

    /**
     * Persists the option sets captured at the last check, not the current checkbox states.
     */
    public void saveOptions() {
	if (isListingCalc) {
	    saveOption("PRJCHK_LISTING_OPTION", this.listingOptions);
	}
	saveOption("PRJCHK_QUOTA_OPTION", this.quotaOptions);
	saveOption("PRJCHK_MATE_OPTION", this.mateOptions);
    }

    /**
     * Nine equal columns: the group toggle takes the first cell of the first row and eight option
     * cells follow.
     */
    private void createListingCheckPart() {
	Composite listingCheckPart = new Composite(checkComposite, SWT.NONE);
	listingCheckPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	final int cloumn = 9;
	listingCheckPart.setLayout(new GridLayout(cloumn, true));
	listingBtns = new ArrayList<Button>();
	btnListingCheck = createOptionBtn(listingCheckPart, "清单检查：");
	Set<String> oldOption = loadOption("PRJCHK_LISTING_OPTION");
	int spanSum = 0;
	for (String chkPoint : listingChkPoints) {
	    Button button = new Button(listingCheckPart, SWT.CHECK);
	    button.setText(chkPoint);
	    button.setSelection(oldOption == null ? true : oldOption.contains(chkPoint));
	    // Cells a label spans, ceil(length / 5): a 5-character label gives 1 + 0 = 1 cell, an
	    // 8-character label gives 1 + 1 = 2 cells.
	    int width = ((chkPoint.length() / 5) + (chkPoint.length() % 5 == 0 ? 0 : 1));
	    spanSum += width;
	    if (width > 1) {
		GridData gd = new GridData();
		gd.horizontalSpan = width;
		button.setLayoutData(gd);

	    }
	    listingBtns.add(button);
	    // Each time the running span lands exactly on a multiple of eight, an empty label fills
	    // the first cell of the next row so the options line up under the first row's options
	    // instead of under the toggle.
	    if (spanSum % (cloumn - 1) == 0) {
		new Label(listingCheckPart, SWT.NONE);
	    }
	}
	btnListingCheck.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		for (Button btn : listingBtns) {
		    btn.setSelection(btnListingCheck.getSelection());
		}
	    }
	});

    }

    /**
     * Group toggles always start ticked, whatever the saved options say.
     */
    private Button createOptionBtn(Composite parent, String text) {
	Button button = new Button(parent, SWT.CHECK);
	button.setText(text);
	button.setSelection(true);
	return button;
    }

    /**
     * Four columns: the hint label takes the spare width, followed by the Check, Delete and, for
     * listing-priced projects, the unit-fix button.
     */
    private void createButton(Composite parent) {
	Composite composite = new Composite(parent, SWT.NONE);
	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout glComposite = new GridLayout(4, false);
	glComposite.marginWidth = 0;
	glComposite.marginHeight = 0;
	glComposite.verticalSpacing = 0;
	composite.setLayout(glComposite);

	Label lblToolTip = new Label(composite, SWT.NONE);
	lblToolTip.setText("提示：双击或回车定位到选中对象。");
	lblToolTip.setForeground(ColorUtils.COLOR_BLUE);
	lblToolTip.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	btnCheck = WidgetFactory.createButton(composite, " 检查(&F) ", new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		doingCheck();
	    }
	});
	btnCheck.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

	btnDelete = WidgetFactory.createButton(composite, " 删除(&D) ", new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Deletes from the grid of the tab currently shown.
		CTabItem selection = tabFolder == null ? null : tabFolder.getSelection();
		if (selection == null) {
		    return;
		}
		Control control = selection.getControl();
		if (control instanceof Grid) {
		    doingDelete((Grid) control);

		}
	    }
	});
	btnDelete.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
	if (isListingCalc) {
	    btnModifyUnit = WidgetFactory.createButton(composite, "多单位修正 ", new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
		    modifyMultyUnits();
		}
	    });
	    btnModifyUnit.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
	}

    }

    /**
     * Hides the editing buttons and strips editors and popup menus from every grid that exists;
     * the listing grid is included only when it was created.
     */
    public void disableControl() {
	WidgetFactory.hide(new Control[] { btnDelete, btnModifyUnit });

	Grid[] grids = isListingCalc ? new Grid[] { gtvListing.getGrid(), gtvQuota.getGrid(), gtvMate.getGrid() }
		: new Grid[] { gtvQuota.getGrid(), gtvMate.getGrid() };
	GridUtil
		.removeGridEditorNPopMenu(grids);
    }

    /**
     * 修正同一清单具有不同单位的情况
     */
    private void modifyMultyUnits() {

	// No active project detail view or no selection means there is nothing to scan.
	CostItem costItem = getCurrentProjectNode();
	if (costItem == null) {
	    return;
	}

	if (btnProjectNode.getSelection()) {
	    costItem = (CostItem) costItem.getRoot();
	}

	Class<?>[] queryTypes = new Class<?>[] { Listing.class };
	List<BaseItem> children = new ArrayList<BaseItem>();
	// A Caption supplies its related listings and quotas; any other node is searched for Listing
	// children.
	if (costItem instanceof Caption) {
	    children = ((Caption) costItem).getRelatedListingNQuota();
	} else {

	    children = costItem.getChildItemByClass(queryTypes, queryTypes);
	}

	// The helper groups listings by code and keeps the codes that appear with more than one unit;
	// if there are none, the user is told and no dialog opens.
	multyUnitHelp = new ListingMultyUnitHelp(children);
	if (CollectionUtil.isEmpty(multyUnitHelp.getMultyUnitCodes())) {
	    openInformation("检查完成,未发现同一条清单具有不同的单位。");
	    return;
	}

	ModifyListingUnitDialog unitDialog = new ModifyListingUnitDialog(Display.getCurrent().getActiveShell(),
		multyUnitHelp, project);
	unitDialog.open();
	// Views are refreshed after the dialog closes, since it may have changed units in the model.
	ProjectViewUtils.refreshViewsExceptReport();
    }

    /**
     * Index 0 is the listing tab when it exists, otherwise the quota tab.
     */
    private void createTabFolder(Composite parent) {
	tabFolder = new CTabFolder(parent, SWT.BORDER);
	tabFolder.setSimple(false);
	tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
	tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
	if(isListingCalc) {
	    createListingTabItem();
	}
	createQuotaTabItem();
	createMateTabItem();
	tabFolder.setSelection(0);
    }

    private void createMateTabItem() {
	tabItemMate = new CTabItem(tabFolder, SWT.NONE);
	tabItemMate.setText(MATE_LIST);
	gtvMate = new GridTreeViewer(tabFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	tabItemMate.setControl(gtvMate.getGrid());
	// Materials use their own column scheme; listings and quotas share projectCheckGridScheme.xml.
	initGridTreeViewer(gtvMate, "projectCheckMateGridScheme.xml"); //$NON-NLS-1$
    }

    private void createQuotaTabItem() {
	tabItemQuota = new CTabItem(tabFolder, SWT.NONE);
	tabItemQuota.setText(QUOTA_LIST);
	gtvQuota = new GridTreeViewer(tabFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	tabItemQuota.setControl(gtvQuota.getGrid());
	initGridTreeViewer(gtvQuota);
    }

    private void createListingTabItem() {
	tabItemListing = new CTabItem(tabFolder, SWT.NONE);
	tabItemListing.setText(LISTING_LIST);
	gtvListing = new GridTreeViewer(tabFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
		| SWT.BORDER);
	tabItemListing.setControl(gtvListing.getGrid());
	initGridTreeViewer(gtvListing);
    }

    private void initGridTreeViewer(final GridTreeViewer gridTreeViewer) {
	initGridTreeViewer(gridTreeViewer, "projectCheckGridScheme.xml"); //$NON-NLS-1$
    }

    /**
     * Columns come from the persisted XML scheme, and CheckResultDataViewer renders the TreeNode
     * rows; the content provider walks TreeNode children, so group nodes show as expandable
     * parents.
     */
    private void initGridTreeViewer(final GridTreeViewer gridTreeViewer, String scheme) {
	ColumnPropertyPersistent columnPropPersist = new ColumnPropertyPersistent();
	GridProperty gridProperty = columnPropPersist.readScheme(scheme);
	ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
	columnGenerator.registDataViewer(TreeNode.class, new CheckResultDataViewer());

	columnGenerator.generateColumns();
	gridTreeViewer.setContentProvider(new TreeNodeContentProvider());
	        
	new GridSortSupportUtil().supportColumnSort(columnGenerator);

	Grid grid = gridTreeViewer.getGrid();
	grid.setToolTipText("标题排序，双击定位到所选项目"); //$NON-NLS-1$
	grid.setHeaderVisible(true);
	grid.setLinesVisible(true);
	grid.setRowHeaderVisible(true);
	GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
	createPopMenuForGrid(gridTreeViewer);
	addGridListener(gridTreeViewer);
    }

    /**
     * Double-click locates the row's item; the DEL key deletes the selected rows after
     * confirmation.
     */
    private void addGridListener(final GridTreeViewer gridTreeViewer) {
	final Grid grid = gridTreeViewer.getGrid();

	gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
	    public void doubleClick(DoubleClickEvent event) {
		douleClickGrid(grid);
	    }
	});

	grid.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		if (e.character == SWT.DEL) {
		    doingDelete(grid);
		}
	    }
	});

    }

    private void createPopMenuForGrid(final GridTreeViewer gridTreeViewer) {
	Menu menu = new Menu(gridTreeViewer.getGrid());
	gridTreeViewer.getGrid().setMenu(menu);
	WidgetFactory.createMenuItem(menu, "删除", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
        	doingDelete(gridTreeViewer.getGrid());
            }
        });
	WidgetFactory.createMenuItem(menu, "导出Excel", new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// An empty grid is reported instead of exporting a blank sheet.
		if (gridTreeViewer.getGrid().getItemCount() == 0) {
		    openInformation("没有内容需要导出！");
		    return;
		}
		GridUtil.grid2Excel(gridTreeViewer.getGrid());
	    }
	}).setImage(ShareIcons.getIcons("r_excel.png"));

    }

    /**
     * The confirmation names the kind using the first two characters of the active tab's title, so
     * the count suffix added by setInfoToTabItem does not change it.
     */
    protected void doingDelete(Grid grid) {
	if (project == null) {
	    return;
	}

	if (grid == null || grid.getSelectionCount() == 0) {
	    return;
	}

	Tuples<GridItem, CostItem> selectedItemTuples = getSelectedItems(grid);
	if (selectedItemTuples.isEmpty()){
	    return;
	}
	String temp = tabFolder.getSelection().getText().substring(0, 2);
	if (!openConfirm("确认要删除选中的" + temp + "？")) {
	    return;
	}
	delSelectItems(grid, selectedItemTuples);
    }

    /**
     * Keeps only rows whose node holds a Tuple with a CostItem on the right, that is listing and
     * quota rows; group header rows and material rows are skipped, so materials cannot be deleted
     * here.
     */
    private Tuples<GridItem, CostItem> getSelectedItems(Grid grid) {
        Tuples<GridItem, CostItem> items = Tuples.create();
	for (GridItem gridItem : grid.getSelection()) {
	    Object element = gridItem.getData();

	    if (!(element instanceof TreeNode)) {
	    	continue;
	    }

	    Object data = ((TreeNode) element).getData();
	    if (data instanceof Tuple<?, ?>) {
		Object right = ((Tuple<?, ?>) data).right();
		if (right instanceof CostItem) {
		    items.add(gridItem, (CostItem) right);
		}
	    }
	}
	return items;
    }

    @SuppressWarnings("unchecked")
    private void delSelectItems(Grid grid, Tuples<GridItem, CostItem> selectedItemTuples) {
	if (selectedItemTuples == null || selectedItemTuples.size() == 0) {
	    return;
	}
	if (lockListing(selectedItemTuples.get(0).right())) {
	    DialogAssistant.openInfomation("当前处于清单锁定状态，若要删除清单，请先解除锁定状态。");
	    return;
	}
	List<String> idPaths = new ArrayList<String>();
	List<BaseItem> deleteItems = new ArrayList<BaseItem>();
	for (Tuple<GridItem, CostItem> tuple : selectedItemTuples) {
	    CostItem delItem = tuple.right();
	    if (project == null) {
		return;
	    }

	    String idPath = delItem.getIDPath();
	    if (StringUtil.isStringEmptyOrNull(idPath)) {
		continue;
	    }

	    // The path is resolved again in the live project; an item that no longer resolves or whose
	    // root is not a Project has already gone, so it is skipped with a message.
	    BaseItem baseItem = (BaseItem) project.getItemByIDPath(idPath);
	    if (baseItem == null || !(baseItem.getRoot() instanceof Project)) {
		openInformation("该条数据可能已被删除,系统将跳过该条删除操作，请过后刷新数据。");
		continue;
	    }

	    // One item can appear under several check points and be selected more than once, so the
	    // model list keeps a single entry per item while idPaths keeps every selected path.
	    if(!deleteItems.contains(baseItem)) {
		deleteItems.add(baseItem);
	    }

	    //now we just mark the idpath and delet them from table
	    idPaths.add(idPath);
	    // The grid row is removed at once; the cached input is pruned afterwards by afterDeleting.
	    grid.remove(grid.indexOf(tuple.left()));
	}
	// The order matters: the model is changed first, then the cached results and tab titles are
	// brought in line, then the sibling search composite is told, and finally the views are
	// redrawn.
	exeDeleCommand(deleteItems);
	afterDeleting(idPaths);
	resetInfoToTabs();
	motherDialog.getCostItemSearchComposite().afterDeleting(idPaths);
	ProjectViewUtils.refreshViewsExceptReport();
    }

    /**
     * Groups the items by owner in first-seen order and builds one CostItemDeleteCommand per
     * owner, run together as one macro so a single undo restores everything. Items whose owner is
     * not a CostItem are skipped, and the macro name follows the type of the first item.
     */
    private void exeDeleCommand(List<BaseItem> selectedItems) {
	if(CollectionUtil.isEmpty(selectedItems)) {
	    return;
	}
	Map<CostItem, List<BaseItem>> maps = new LinkedHashMap<CostItem, List<BaseItem>>();
	List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
	
	for (BaseItem costItem : selectedItems) {
	    IBaseItem owner = costItem.getOwner();
	    if(!(owner instanceof CostItem)){
		continue;
	    }
	    List<BaseItem> items = maps.get(owner);
	    CostItem parent = (CostItem) owner;
	    if(items == null) {
		items = new ArrayList<BaseItem>();
		maps.put(parent, items);
	    }
	    items.add(costItem);
	}
	
	for (CostItem owner : maps.keySet()) {
	    UndoableCommand command = new CostItemDeleteCommand<>(maps.get(owner), owner);
	    cmds.add(command);
	}
	
	String delName = "清单";
	if(selectedItems.get(0) instanceof Quota) {
	    delName = "定额";
	}
	this.executeAsMacro("删除" + delName, cmds.toArray(new UndoableCommand[0]));
    }

    /**
     * True only for a Listing while the project's listing lock is on; quotas can still be deleted.
     */
    private boolean lockListing(CostItem delItem) {
	if (delItem instanceof Listing && project.isListingLock()) {
	    return true;
	}
	return false;
    }

    @SuppressWarnings("unchecked")
    private void douleClickGrid(Grid grid) {
	if (grid.getSelectionCount() != 1) {
	    return;
	}

	GridItem item = grid.getSelection()[0];

	Object element = item.getData();
	if (!(element instanceof TreeNode)) {
	    return;
	}

	Object data = ((TreeNode) element).getData();
	if(data instanceof Material) {
	    new Locator().locateRCJ(project, project.getIDPath(), (Material) data);
	    return;
	}
	
	if (!(data instanceof Tuple<?, ?>)) { return; }

	Object left = ((Tuple<?, ?>) data).left();
	if (!(left instanceof String)) {
	    return;
	}

	String idPath = (String) left;
	if (project == null || idPath == null) {
	    return;
	}

	doubleClick(grid, idPath);
    }

    private void doubleClick(Grid grid, String idPath) {

	// The result row may be stale, so the path is resolved again and its root checked before
	// locating.
	BaseItem baseItem = (BaseItem) project.getItemByIDPath(idPath);
	if (baseItem == null) {
	    openInformation("要定位的数据可能已被删除或者修改，请重新执行检查操作以刷新数据。");
	    return;
	}

	IBaseItem root = baseItem.getRoot();
	if (!(root instanceof Project)) {
	    openInformation("要定位的数据可能已被删除或者修改，请重新执行检查操作以刷新数据。");
	    return;
	}

	Locator.locateItem(project, idPath);
	grid.setFocus();
    }

    /**
     * resetCheckData has to run first because isUserChecked reads the option sets it rebuilds;
     * isUserChecked returns true when all three sets are empty.
     */
    private void doingCheck() {
	resetCheckData();
	if (isUserChecked()) {
	    openInformation("请先选择检查选项，再执行检查。");
	    return;
	}

	CostItem costItem = getCurrentProjectNode();

	if (costItem == null) {
	    return;
	}

	checking(costItem);
    }

    /**
     * Runs the checks on a forked thread without cancel and an indeterminate monitor; the runnable
     * only fills the input fields, and the viewers are updated after the dialog returns. If the
     * run fails, the method returns early and the viewers keep their previous input.
     */
    private void checking(CostItem costItem) {
	inputChanged = false;
	// With the whole-project radio selected, the check always starts from the root, whatever node
	// is selected.
	if (btnProjectNode.getSelection()) {
	    costItem = (CostItem) costItem.getRoot();
	}
	final CostItem checkPoint = costItem;
	ProgressDialog dialog = new ProgressDialog(getShell(), "检查数据");
	try {
	    dialog.run(true, false, new IRunnableWithProgress() {
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		    monitor.beginTask("检查数据中", -1);
		    if(isListingCalc) {
			listingInput = dealWithListingCheck(checkPoint);
		    }
		    quotaInput = dealWithQuotaCheck(checkPoint);
		    mateInput = dealWithMateCheck(checkPoint);
		    monitor.done();
		}
	    });
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	    openInformation("检查过程中出现错误，请重新执行检查。");
	    return;
	} catch (InterruptedException e) {
	    e.printStackTrace();
	    openInformation("检查过程中出现错误，请重新执行检查。");
	    return;
	}
	// When the listing check found nothing but the quota check found something, the quota tab is
	// brought forward so the findings are visible.
	if (needSwitchQuotaTabItem(listingInput, quotaInput)) {
	    tabFolder.setSelection(tabItemQuota);
	}
	if(isListingCalc) {
	    gtvListing.setInput(listingInput);
	    setInfoToTabItemListing(); 
	}
	gtvQuota.setInput(quotaInput);
	setInfoToTabItemQuota();
	gtvMate.setInput(mateInput);
	setInfoToTabItemMate();
	// Inputs may be null or empty lists, and CollectionUtil.isEmpty covers both, so the message
	// appears only when no kind found anything.
	if (CollectionUtil.isEmpty(listingInput) && CollectionUtil.isEmpty(quotaInput) && CollectionUtil.isEmpty(mateInput)) {
	    openInformation("检查完成未发现问题。");
	}

    }

    /**
     * Clears the previous results and copies the current checkbox states into the option sets that
     * the checks read.
     */
    private void resetCheckData() {
	listingInput = null;
	quotaInput = null;
	mateInput = null;
	this.listingOptions.clear();
	this.quotaOptions.clear();
	this.mateOptions.clear();
	
	if(isListingCalc) {
	    addOptionTo(listingOptions, listingBtns);
	}
	addOptionTo(quotaOptions, quotaBtns);
	addOptionTo(mateOptions, mateBtns);
    }

    private void addOptionTo(Set<String> options, List<Button> buttons) {
	for (Button button : buttons) {
	    if (button.getSelection()) {
	        options.add(button.getText());
	    }
	}
    }

    private boolean needSwitchQuotaTabItem(List<TreeNode> listingNodes, List<TreeNode> quotaNodes) {
	if (CollectionUtil.isEmpty(listingNodes) && !CollectionUtil.isEmpty(quotaNodes)) {
	    return true;
	}
	return false;
    }

    private List<TreeNode> dealWithQuotaCheck(CostItem costItem) {
        return checkListingOrQuota(costItem, Quota.class);
    }
    
    /**
     * Reads the material list of the root project and keeps only materials with a nonzero total or
     * supplied quantity for the checked node's id, so materials unused under that node are
     * ignored. Returns an empty list when there is nothing to scan, but null when materials were
     * scanned and none failed.
     */
    private List<TreeNode> dealWithMateCheck(CostItem costItem) {
	mateSize = 0;
	List<TreeNode> result = new ArrayList<TreeNode>();
        if(costItem == null) {
            return result;
        }

        IBaseItem root = costItem.getRoot();
        if(!(root instanceof Project)) {
            return result;
        }
        
        MaterialList materialList = ((Project)root).getMaterialList();
        List<BaseItem> children = materialList.getChildren();

        if(CollectionUtil.isEmpty(children)) {
            return result;
        }
        
        List<Material> mates = new ArrayList<Material>();
        for (BaseItem bItem : children) {
            if(!(bItem instanceof Material)){
        	continue;
            }
            Material mate = (Material) bItem;
            if(NumberUtil.doubleIsZero(mate.getAllQty(costItem.getId()))
        	    && NumberUtil.doubleIsZero(mate.getSptQty(costItem.getId()))) {
        	continue;
            }
            mates.add(mate);
        }
        Map<String, List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
        mateSize = matesChecking(mates, map);
        if(map.isEmpty()){
            return null;
        }
        Set<Entry<String,List<TreeNode>>> entrySet = map.entrySet();
        for (Entry<String, List<TreeNode>> entry : entrySet) {
            TreeNode node = new TreeNode(entry.getKey());
            node.setChildren(entry.getValue());
            result.add(node);
        }
	return result;
    }
    
    /**
     * Counts hits, not materials: one material flagged for both ZERO_PRICE and MAIN_LOWCTRL adds
     * 2. The ZERO_PRICE test fires when any one of the three market prices is zero.
     */
    private int matesChecking(List<Material> mates, Map<String, List<TreeNode>> map) {
	int count = 0;
	if (mateOptions.contains(MULTI_PRICE)) {
	    List<Material> diffMates = checkProjectCtrl.checkDiffPriceMate(mates);
	    if (!CollectionUtil.isEmpty(diffMates)) {
		for (Material mate : diffMates) {
		    addMateItem(MULTI_PRICE, mate, map);
		    ++count;
		}

	    }
	}
	for (Material mate : mates) {
	    if (mateOptions.contains(ZERO_PRICE)
		    && (NumberUtil.doubleIsZero(mate.getMarketPrice())
			    || NumberUtil.doubleIsZero(mate.getbTMarketPrice()) || NumberUtil
			    .doubleIsZero(mate.getaTMarketPrice()))) {
		addMateItem(ZERO_PRICE, mate, map);
		++count;
	    }
	    if (mateOptions.contains(MAIN_LOWCTRL) && mate.isMainMate() && mate.isLowCtrlPrice()) {
		addMateItem(MAIN_LOWCTRL, mate, map);
		++count;
	    }
	}
	return count;
    }

    /**
     * Example: quotaSize 3 gives QUOTA_LIST + "(3条)". The selection is cleared before refreshing
     * so no stale row stays selected, and every group is expanded.
     */
    private void setInfoToTabItemQuota() {
	if (quotaSize > 0) {
	    String title = QUOTA_LIST + "(" + quotaSize + "条)";
	    tabItemQuota.setText(title);
	} else {
	    tabItemQuota.setText(QUOTA_LIST);
	}
	gtvQuota.getGrid().deselectAll();
	gtvQuota.refresh();
	gtvQuota.expandAll();
    }

    private void setInfoToTabItemMate() {
	if (mateSize > 0) {
	    String title = MATE_LIST + "(" + mateSize + "条)";
	    tabItemMate.setText(title);
	} else {
	    tabItemMate.setText(MATE_LIST);
	}
	gtvMate.getGrid().deselectAll();
	gtvMate.refresh();
	gtvMate.expandAll();
    }

    private List<TreeNode> dealWithListingCheck(CostItem costItem) {
        return checkListingOrQuota(costItem, Listing.class);
    }

    private void setInfoToTabItemListing() {
        if(listingSize > 0) {
            String title = LISTING_LIST + "(" + listingSize + "条)";
            tabItemListing.setText(title);
        }else {
            tabItemListing.setText(LISTING_LIST);
        }
        gtvListing.getGrid().deselectAll();
        gtvListing.refresh();
        gtvListing.expandAll();
    }

    private boolean isUserChecked() {

	if (quotaOptions.isEmpty() && listingOptions.isEmpty() && mateOptions.isEmpty()) {
	    return true;
	}

	return false;
    }

    /**
     * Returns null when there is no active project detail view; the view's selected item may
     * itself be null, which callers treat the same way.
     */
    private CostItem getCurrentProjectNode() {
	ProjectDetailView prjDetailView = ProjectViewUtils.getActiveProjectDetailView();

	if (prjDetailView == null) {
	    return null;
	}
	return prjDetailView.getSelectedItem();
    }

    /**
     * 检查清单或定额，并把有问题的项按检查点分组.
     * 
     * @param costItem 检查的对象
     * @param type 要检查的对象的类型
     */
    private List<TreeNode> checkListingOrQuota(CostItem costItem, Class<?> type) {
	List<TreeNode> result = new ArrayList<TreeNode>();
	if (costItem == null) {
	    return result;
	}
	List<BaseItem> children = getChildrenByType(costItem, type);
	if(CollectionUtil.isEmpty(children)) {
	    if(type == Listing.class) {
		listingSize = 0;
	    }else if(type == Quota.class) {
		quotaSize = 0;
	    }
	    return result;
	}
	
	Map<String, List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
	if (type == Listing.class) {
	    listingSize = listingsChecking(children, map);
	} else if (type == Quota.class) {
	    quotaSize = quotasChecking(children, map);
	}
	if(map.isEmpty()){
	    return null;
	}
	Set<Entry<String,List<TreeNode>>> entrySet = map.entrySet();
	for (Entry<String, List<TreeNode>> entry : entrySet) {
	    TreeNode node = new TreeNode(entry.getKey());
	    node.setChildren(entry.getValue());
	    result.add(node);
	}
        return result; 
    }
    
    /**
     * Only Listing and Quota are handled; any other type yields null, which the caller treats as
     * empty.
     */
    private List<BaseItem> getChildrenByType(CostItem costItem, Class<?> type) {
	if(type == Listing.class) {
	    return getListings(costItem, type);
	}
	if(type == Quota.class) {
	    return getQuotas(costItem, type);
	}
	return null;
    }

    /**
     * A Caption supplies its related quota children, copied into a BaseItem list; any other node
     * is searched for Quota items. Returns null when a Caption has no quotas.
     */
    private List<BaseItem> getQuotas(CostItem costItem, Class<?> type) {
	if (costItem instanceof Caption) {
	    List<Quota> quotas = ((Caption) costItem).getRelatedQuotaChildren();
	    if (CollectionUtil.isEmpty(quotas)) {
		return null;
	    }
	    List<BaseItem> result = new ArrayList<BaseItem>();
	    result.addAll(quotas);
	    return result;
	}
	Class<?>[] types = new Class<?>[] { type };
	return costItem.getChildItemByClass(types, types);
    }

    /**
     * A Caption supplies its related children; any other node is searched for Listing items.
     * Listings without a code are removed before any check runs, so they never show up as
     * findings.
     */
    private List<BaseItem> getListings(CostItem costItem, Class<?> type) {

	List<BaseItem> listings = null;
	if (costItem instanceof Caption) {
	    listings = costItem.getRelatedChildren();
	} else {
	    Class<?>[] types = new Class<?>[]{type};
	    listings = costItem.getChildItemByClass(types,types);
	}
	if(CollectionUtil.isEmpty(listings)) {
	    return listings;
	}
	//remove listing with no code
	for (Iterator<BaseItem> iterator = listings.iterator(); iterator.hasNext();) {
	    Object object = iterator.next();
	    if((object instanceof Listing) && StringUtil.isStringEmptyOrNull(((Listing)object).getCode()) ){
		iterator.remove();
	    }
	}
	return listings;
    }

    /**
     * Works out the repeated codes, the multi-unit ID paths and the list-based findings once,
     * before the per-listing loop, so that each listing only needs lookups inside the loop.
     */
    private int listingsChecking(List<BaseItem> listings, Map<String, List<TreeNode>> map) {
	int count = 0;

	List<String> lstRepeatCodes = new ArrayList<String>();
    if (listingOptions.contains(REPEAT_CODE)) {
	lstRepeatCodes = checkProjectCtrl.getRepeatCodes(listings);
    }

	Set<String> multiUnitIDPaths = new HashSet<String>();
	if (listingOptions.contains(MULTY_UNIT)) {
	    // Also stores the helper in multyUnitHelp, replacing whatever modifyMultyUnits left there.
	    multyUnitHelp = new ListingMultyUnitHelp(listings);
	    multiUnitIDPaths = multyUnitHelp.getIdPaths();
	}

	if (listingOptions.contains(MULTI_PRICE)) {
	    List<Listing> multiPriceListing = checkProjectCtrl.checkMultiPriceListing(listings);
	    for (Listing listing : multiPriceListing) {
		addItem(MULTI_PRICE, listing, map);
	    }
	    count += multiPriceListing.size();
	}
	if (listingOptions.contains(DUPE_LISTING)) {
	    List<Listing> dupeListing = checkProjectCtrl.getDupeListing(listings);
	    for (Listing listing : dupeListing) {
		addItem(DUPE_LISTING, listing, map);
	    }
	    count += dupeListing.size();
	}
	
	// Each listing may land in several groups, but the flag makes it add at most one to the count.
	for (BaseItem baseItem : listings) {
	    Listing listing = (Listing) baseItem;
	    boolean flag = false;
	    if (listingOptions.contains(MAIN_LOWCTRL) && listing.isMainCtrlItem()
		    && listing.isPriceCtrlRateLowCtrlRadio()) {
		flag = true;
		addItem(MAIN_LOWCTRL, listing, map);
	    }
	    if (listingOptions.contains(REPEAT_CODE) && checkRepeatCode(listing, lstRepeatCodes)) {
		flag = true;
		addItem(REPEAT_CODE, listing, map);
	    }

	    if (listingOptions.contains(ERROR_CODE) && checkProjectCtrl.checkListingCode(listing)) {
		flag = true;
		addItem(ERROR_CODE, listing, map);
	    }

	    if (listingOptions.contains(NULL_FEATURE) && CollectionUtil.isEmpty(listing.getFeatures())) {
		flag = true;
		addItem(NULL_FEATURE, listing, map);
	    }

	    if (listingOptions.contains(ZERO_QTY) && checkProjectCtrl.checkZeroQty(listing)) {
		flag = true;
		addItem(ZERO_QTY, listing, map);
	    }

	    if (listingOptions.contains(ZERO_PRICE) && checkProjectCtrl.checkZeroPrice(listing)) {
		flag = true;
		addItem(ZERO_PRICE, listing, map);
	    }
	    if (listingOptions.contains(MULTY_UNIT) && checkMultyCode(listing, multiUnitIDPaths)) {
		flag = true;
		addItem(MULTY_UNIT, listing, map);
	    }

	    if (listingOptions.contains(EMPTY_UNIT) && checkProjectCtrl.checkEmptyUnit(listing)) {
		flag = true;
		addItem(EMPTY_UNIT, listing, map);
	    }

	    if(listingOptions.contains(DUPE_QUOTA) && checkProjectCtrl.checkQuotaDupe(listing)) {
		flag = true;
		addItem(DUPE_QUOTA, listing, map);
	    }
	    
	    if(listingOptions.contains(QUOTA_UNIT_DIFF) && checkProjectCtrl.checkLisitngQuotaUnit(listing)) {
		flag = true;
		addItem(QUOTA_UNIT_DIFF, listing, map);
	    }
	    
	    if (flag) {
		++count;
	    }
	}
	return count;
    }

    /**
     * A listing is multi-unit when its ID path is among those the helper collected; a null path
     * never matches.
     */
    private boolean checkMultyCode(Listing listing, Set<String> idPaths) {

	String idPath = listing.getIDPath();
	if (idPath != null && idPaths != null && idPaths.contains(idPath)) {
	    return true;
	}
	return false;
    }

    /**
     * Same pattern as listingsChecking: MULTI_PRICE findings come from one pass over the whole
     * list and add their size, and the other points are tested per quota, each quota counting
     * once.
     */
    private int quotasChecking(List<BaseItem> quotas, Map<String, List<TreeNode>> map) {
	int count = 0;
	if (quotaOptions.contains(MULTI_PRICE)) {
	    List<Quota> multiPriceQuota = checkProjectCtrl.checkMultiPriceQuota(quotas);
	    for (Quota quota : multiPriceQuota) {
		addItem(MULTI_PRICE, quota, map);
	    }
	    count += multiPriceQuota.size();
	}
	for (BaseItem baseItem : quotas) {
	    Quota quota = (Quota) baseItem;
	    boolean flag = false;
	    if (quotaOptions.contains(ZERO_QTY)) {
		if (checkProjectCtrl.checkZeroQty(quota)) {
		    flag = true;
		    addItem(ZERO_QTY, quota, map);
		}
	    }
	    if (quotaOptions.contains(ZERO_CONTENT) && checkProjectCtrl.checkZeroContent(quota)) {
		flag = true;
		addItem(ZERO_CONTENT, quota, map);
	    }

	    if (quotaOptions.contains(ZERO_PRICE) && checkProjectCtrl.checkZeroPrice(quota)) {
		flag = true;
		addItem(ZERO_PRICE, quota, map);
	    }

	    if (quotaOptions.contains(EMPTY_UNIT) && checkProjectCtrl.checkEmptyUnit(quota)) {
		flag = true;
		addItem(EMPTY_UNIT, quota, map);
	    }

	    if (flag) {
		++count;
	    }
	}
	return count;
    }

    /**
     * Row data is a Tuple of the ID path at check time and the item: the left side drives locating
     * and pruning, the right side drives deletion. The group list is created the first time its
     * key is used.
     */
    private void addItem(String key, CostItem item, Map<String, List<TreeNode>> map) {
        if(!map.containsKey(key)){
            map.put(key, new ArrayList<TreeNode> ());
        }
        List<TreeNode> nodes = map.get(key);
        nodes.add(new TreeNode(Tuple.of(item.getIDPath(), item)));
    }
    
    /**
     * Material rows hold the Material itself, which douleClickGrid handles separately and
     * getSelectedItems skips.
     */
    private void addMateItem(String key, BaseItem item, Map<String, List<TreeNode>> map) {
        if(!map.containsKey(key)){
            map.put(key, new ArrayList<TreeNode> ());
        }
        List<TreeNode> nodes = map.get(key);
        nodes.add(new TreeNode(item));
    }

    /**
     * Compares the display code, not the raw code, against the repeated codes found for the whole
     * list.
     */
    private boolean checkRepeatCode(Listing listing, List<String> lstRepeatCodes) {
	String displayCode = listing.getDispCode();
	return checkProjectCtrl.isExist(displayCode, lstRepeatCodes);
    }

    /**
     * Adds a listener to the Check button in addition to the one set in createButton; a null
     * adapter is ignored.
     */
    public void setOkSelectionAdapter(SelectionAdapter okSelectionAdapter) {
	if (okSelectionAdapter == null) {
	    return;
	}

	if (btnCheck != null) {
	    btnCheck.addSelectionListener(okSelectionAdapter);
	}
    }

    /**
     * Accepts an adapter and ignores it; this panel has no cancel button.
     */
    public void setCancelSelectionAdapter(SelectionAdapter cancelSelectionAdapter) {
    }

    public void setMotherDialog(CostItemSearchDialog motherDialog) {
	this.motherDialog = motherDialog;
    }

    /**
     * 从检查结果中移除已删除的项并更新计数
     */
    public void afterDeleting(List<String> idPaths) {
	if (CollectionUtil.isEmpty(idPaths)) {
	    return;
	}
	Set<String> delListingSet = updateGridInputDataAfterDelete(idPaths, listingInput);
	if(!CollectionUtil.isEmpty(delListingSet)) {
	    listingSize -= delListingSet.size();
	    inputChanged = true;
	}

	Set<String> delQutoaSet = updateGridInputDataAfterDelete(idPaths, quotaInput);
	if(!CollectionUtil.isEmpty(delQutoaSet)) {
	    quotaSize -= delQutoaSet.size();
	    inputChanged = true;
	}
    }

    /**
     * Removes every child row whose item was deleted or detached, then drops a group node left
     * with no children. Returns null when there are no cached nodes, and otherwise the set of
     * paths removed.
     */
    private Set<String> updateGridInputDataAfterDelete(List<String> idPaths, List<TreeNode> nodes) {
	if(CollectionUtil.isEmpty(nodes)){
	    return null;
	}
	Set<String> delSet = new HashSet<String>();
	for (Iterator<TreeNode>  parentIterator= nodes.iterator(); parentIterator.hasNext();) {
	    TreeNode node = parentIterator.next();
	    if(!node.hasChild()) {
		continue;
	    }
	    for (Iterator<TreeNode>  iterator= node.getChildren().iterator(); iterator.hasNext();) {
		String path = removeNode(iterator.next(), idPaths);
		if(!StringUtil.isStringEmptyOrNull(path)) {
		    iterator.remove();
		    delSet.add(path);
		}
	    }
	    if(!node.hasChild()) {
		parentIterator.remove();
	    }
	}
	return delSet;
    }

    /**
     * Returns the row's path when its item no longer belongs to a Project, since deletion detaches
     * it, or the matching deleted path; returns null for rows that stay, including non-Tuple rows.
     */
    private String removeNode(TreeNode node, List<String> idPaths) {
	Object data = node.getData();
	if(!(data instanceof Tuple<?, ?>)) {
	    return null;
	}
	Tuple<?,?> tuple = (Tuple<?,?>) data;
	Object left = tuple.left();
	Object right = tuple.right();
	if(!(left instanceof String) && !(right instanceof CostItem)) {
	    return null;
	}
	CostItem item = (CostItem) right;
	String path = (String) left;
	if(!(item.getRoot() instanceof Project)) {
	    return path;
	}
	for (String idPath : idPaths) {
	    if(StringUtil.sameStr(path, idPath)) {
		return idPath;
	    }
	}
	return null;
    }

    /**
     * Repaints the titles and trees only after afterDeleting changed a cached result; the material
     * tab is included so all tabs refresh together.
     */
    public void resetInfoToTabs() {
	if(!inputChanged) {
	    return;
	}
	   if(isListingCalc) {
	       setInfoToTabItemListing();
	   }
	   setInfoToTabItemQuota();
	   setInfoToTabItemMate();
	   inputChanged = false;
    }

}
