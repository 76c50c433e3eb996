/*
 * Implements a dialog that copies the quotas of another existing listing into the current listing,
 * with adjusted quantities and a chosen way of carrying over project features. The constructor
 * wraps every Quota child of each candidate listing in a QuotasOfSameListing (coefficient 1) and
 * stores the wrappers in quotasMap. createDialogArea builds the widgets, wires listeners and calls
 * initData. initData runs the filter, selects the first match and fires a Selection event, which
 * makes selectionChange fill the quota grid. Edits to the quantity expression, the quantity-source
 * radios, the QDL check box and batch coefficients all recompute each wrapper's adjQty. okPressed
 * runs an undoable macro command under a progress dialog and then saves the chosen feature mode.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TransToQtyUtil;
import com.drametia.atom.shell.command.quota.ListingZJCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCalcUnitCommand;
import com.drametia.atom.shell.command.speclisting.QtyExpressionListingCommand;
import com.drametia.atom.shell.project.search.CostItemSearchToolTip;
import com.drametia.atom.shell.speclisting.RefListingZJDealer.ListingFeaturRefType;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.QuoteQuotaDataViewer;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.basic.ui.command.ProgressMacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

public class QuoteSameListingDialog extends CommonDialog {

	private GridTreeViewer gridTreeViewerList;

	private Grid gridList;

	private GridTreeViewer gridTreeViewerQuota;

	private Grid gridQuota;

	private HText txtCode;

	private HText txtName;

	private HText txtResult;

	private HTipText txtSearch;
	
	private HButton btnCurrentQty;
	
	private HText txtExpr;
	
	private HButton btnWithNoPrice;
	
	private HButton btnWithSameName;
	
	/**
	 * Feature reference mode. It starts from the stored preference, is changed by the radio
	 * buttons, is forced to NONE in okPressed when the project locks listings or features, and is
	 * written back by remDefaultQuoteWay.
	 */
	private ListingFeaturRefType type;

	/**
	 * Candidate listings to quote from. A null or empty list makes the constructor, initData and
	 * the filter return without doing anything.
	 */
	private List<Listing> listings;
	
	private Listing currentListing;
	
	private static final String TXT_ADD = "增加";
	
	private static final String TXT_REPLACE = "替换";
	
	private static final String TXT_CANCEL = "不引用";
	
	private static final String LIST_SCHEME = "listingGridQuoteScheme.xml";
	
	private static final String QUOTA_SCHEME = "quotaGridQuoteScheme.xml";
	
	private static final String SEARCH_TIP = "请输入部分或完整的项目特征";
	
	private static final String CUR_LISTING_QTY = "当前清单工程量";
	
	private static final String ORG_QUOTA_QTY = "原定额工程量";
	
	/**
	 * Sentinel text placed in txtResult when an expression cannot be evaluated. Other methods
	 * compare against it before they parse txtResult as a number.
	 */
	public static final String UNABLE_TO_CALC = "无法计算";
	
	/**
	 * One invoker shared by ExpressionAnalyzer.analyze and ExpressionCalculator.calc, so both
	 * stages resolve the same function set.
	 */
	private FunctionInvoker fi = new FunctionInvoker();

	/**
	 * Built once in the constructor and never rebuilt. The same wrapper objects become the quota
	 * grid input, so coefficients and adjusted quantities survive filtering and switching between
	 * listings. Listings without children get no entry; listings whose children hold no Quota map
	 * to an empty list.
	 */
	private Map<Listing, List<QuotasOfSameListing>> quotasMap;
	
	/**
	 * Mirrors the "adjust quotas containing QDL" check box. While false, QDL quotas in
	 * current-listing-quantity mode are locked: they cannot be edited, are skipped by batch
	 * coefficient and are shown with the uneditable style.
	 */
	private boolean isQDL = false;
	
	private Button btnAdjExpr;
	
	private BaseGridComposite listingGridComposite;
	
	/**
	 * Fields are assigned before initQuotasMap because it reads currentListing.getQty(). The
	 * feature mode is read from the stored preference before any widgets exist, since
	 * createRadioComposite uses it for the initial radio state.
	 */
	public QuoteSameListingDialog(Shell parentShell, Listing curListing, List<Listing> listings,BaseGridComposite listingGridComposite) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.listingGridComposite = listingGridComposite;
		this.listings = listings;
		currentListing = curListing;
		type = getQuoteWaySelected();
		initQuotasMap();
	}
	
	/**
	 * Each Quota child becomes a wrapper with coef 1, expCoef "1", orgListingQty set to the
	 * current listing's quantity and adjQty = quota qty × 1. For example, a quota of quantity 12.5
	 * starts with adjQty 12.5. Children that are not Quota are ignored.
	 */
	private void initQuotasMap(){
		quotasMap = new HashMap<Listing, List<QuotasOfSameListing>>();
		if(CollectionUtil.isEmpty(listings)){
			return;
		}
		for(Listing listing : listings){
			List<QuotasOfSameListing> quotas = new ArrayList<QuotasOfSameListing>();
			List<BaseItem> lstQuotas = listing.getChildren();
			if(CollectionUtil.isEmpty(lstQuotas)){
				continue;
			}
			for(BaseItem item : lstQuotas){
				if(item instanceof Quota){
					Quota quota = (Quota)item;
					QuotasOfSameListing ql = new QuotasOfSameListing();
					ql.setOrgListingQty(currentListing.getQty());
					ql.setCoef(1D);
					ql.setExpCoef("1");
					ql.setQuota(quota);
					ql.setAdjQty(quota.getQty()*(ql.getCoef()));
					quotas.add(ql);
				}
			}
			quotasMap.put(listing, quotas);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) container.getLayout();
		layout.marginHeight = 0;
		// The upper sash pane holds the current-listing fields, the listing grid and the feature
		// radios. The lower pane holds the quota grid, and the panes are split 5:4.
		HSimpleSashForm sash = new HSimpleSashForm(container, SWT.VERTICAL | SWT.MAX);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite compoiste = new Composite(sash, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		compoiste.setLayout(gridLayout);
		compoiste.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		createCurrentListingInforPart(compoiste);
		createListingGridPart(compoiste);
		createRadioComposite(compoiste);
		createQuotaPart(sash);
		sash.setWeights(new int[] { 5, 4 });
		// Listeners are attached before initData so that the Selection event fired by the filter
		// reaches selectionChange and fills the quota grid.
		addListener();
		initData();
		txtExpr.selectAll();
		txtExpr.setFocus();
		return container;
	}
	
	/**
	 * Selecting a listing reloads the quota grid, and pressing Enter in the search box reruns the
	 * filter. Changing the expression recomputes txtResult first. If the result is calculable, it
	 * reapplies the active quantity source with srcResult true, so column titles and the QDL
	 * button stay unchanged.
	 */
	private void addListener() {
		gridList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});
		txtSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.CR) {
					doBtnSearchAction();
				}
			}
		});
		txtExpr.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				txtResult.setText(calcExpResult(txtExpr.getText()));
				if(StringUtil.sameStr(UNABLE_TO_CALC, txtResult.getText())){
					return;
				}
				// btnCurrentQty is the only radio kept as a field, so its selection state decides
				// which of the two sources is active.
				if(btnCurrentQty.getSelection()){
					selectQty(CUR_LISTING_QTY, true);
					return;
				}
				selectQty(ORG_QUOTA_QTY,true);
			}
		});

	}

	/**
	 * Without candidates or a current listing the dialog opens with empty grids and blank
	 * current-listing fields.
	 */
	private void initData() {
		if(CollectionUtil.isEmpty(listings)){
			return;
		}
		if(currentListing==null){
			return;
		}
		setData2CurrentList();
		doBtnSearchAction();
	}
	
	/**
	 * txtResult is set last from the listing's stored quantity, not from evaluating the expression
	 * text.
	 */
	private void setData2CurrentList(){
		txtCode.setText(currentListing.getDispCode());
		txtName.setText(currentListing.getDispName());
		txtExpr.setText(currentListing.getQtyExprStr());
		txtResult.setText(String.valueOf(currentListing.getQty()));
	}
	
	/**
	 * Loads every listing without filtering and selects the first. listings must be non-empty,
	 * otherwise get(0) throws. The Selection event is fired manually because setSelection on the
	 * viewer alone does not run the grid's selection listener.
	 */
	private void setData2Listing(){
		gridList.deselectAll();
		gridTreeViewerList.setInput(listings);
		gridTreeViewerList.setSelection(new StructuredSelection(listings.get(0)));
		gridTreeViewerList.getGrid().notifyListeners(SWT.Selection, new Event());
	}
	
	/**
	 * Uses the first selected row, or the focus row when nothing is selected. For each wrapper it
	 * stores the base listing quantity: txtResult if it is numeric, else the listing's stored
	 * quantity. It then copies the radio and QDL states and recomputes adjQty = base × coef.
	 * Example: txtResult "20" and coef 1.5 give 30 in current-listing mode; with quota quantity 8
	 * in original-quota mode they give 12. Wrappers whose coef was nulled by resetQuotaAdjQty keep
	 * their adjQty. All rows end up checked.
	 */
	private void selectionChange(){
		GridItem selectedItem = null;
		GridItem []items = gridList.getSelection();
		if (!CollectionUtil.isEmpty(items)) {
			selectedItem = items[0];
		}
		if (selectedItem == null) {
			selectedItem = gridList.getFocusItem();
		}
		if(selectedItem==null){
			return;
		}
		Listing selectList = (Listing)selectedItem.getData();
		gridQuota.deselectAll();
		List<QuotasOfSameListing> quotas = this.quotasMap.get(selectList);
		if(CollectionUtil.isEmpty(quotas)){
			gridTreeViewerQuota.setInput(null);
			return;
		}
		for(QuotasOfSameListing quotaSame : quotas){
			if(NumberUtil.isDouble(txtResult.getText())){
				quotaSame.setOrgListingQty(Double.valueOf(txtResult.getText()));
			}else{
				quotaSame.setOrgListingQty(currentListing.getQty());
			}
			quotaSame.setListingQty(btnCurrentQty.getSelection());
			quotaSame.setAdjustExpr(isQDL);
			Double coef = quotaSame.getCoef();
			if(coef == null){
				continue;
			}
			if(quotaSame.isListingQty()){
				quotaSame.setAdjQty(quotaSame.getOrgListingQty() * coef);
			}else{
				quotaSame.setAdjQty(quotaSame.getQuota().getQty() * coef);
			}
		}
		gridTreeViewerQuota.setInput(quotas);
		doSelection(true);
	}
	
	/**
	 * Evaluation has two stages: the text is parsed to RPN, then the RPN is computed against
	 * getEvn. Either stage's ExpressionFormatException becomes UNABLE_TO_CALC. The number is
	 * rounded to the listing's quantity precision before formatting; for example, "10/3" with
	 * precision 2 yields 3.33.
	 */
	private String calcExpResult(String text){
		ExpressionAnalyzer ea = new ExpressionAnalyzer();	
		String rpn = null;
		try {
			rpn = ea.analyze(text, fi);
		} catch (ExpressionFormatException e) {
			return UNABLE_TO_CALC;
		}
		try {
			double result = new ExpressionCalculator().calc(rpn,fi,getEvn());
			result = FuncMath.roundFloatTo(result, getPrecision());
			return StringUtil.formatDecimalByDef(result);
		} catch (ExpressionFormatException e) {
			return UNABLE_TO_CALC;
		}
	}
	
	/**
	 * Supplies no variables, and every name or object lookup throws ExpressionFormatException.
	 * Expressions must therefore be purely numeric to evaluate.
	 */
	private IScript getEvn() {
		return new IScript() {
			public void getVariables(VariableMap varMap) {
			}

			public Double getValueByName(String name) {
				throw new ExpressionFormatException("不支持变量计算");
			}

			public IScript getObjectByName(String name) {
				throw new ExpressionFormatException("不支持变量计算");
			}
		};
	}
	
	/**
	 * Quantity precision configured for the current listing in the owning project, or in the
	 * active project if the listing has no Project root.
	 */
	private int getPrecision() {
		Project prj = getProject();
		return prj.getProjectParam().getPrecision(currentListing, "Qty");
	}
	
	/**
	 * Keeps a listing only if it passes every check in order. With the no-price filter on, it must
	 * have children. Unless the search box still shows the hint text, its joined features must
	 * contain the trimmed search text. It must share the current listing's code or name. With
	 * same-name on, it must also share the name. Example: current code A, name X; a candidate with
	 * code A and name Y passes only while same-name is off.
	 */
	private void doBtnSearchAction(){
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		String value = txtSearch.getText();
		String curListingName = currentListing.getName();
		String curListingCode = currentListing.getCode();
		List<Listing> result = new ArrayList<Listing>();
		for(Listing listing : listings){
			if(btnWithNoPrice.getSelection()){
				if(!listing.hasChildren()){
					continue;
				}
			}
			String str = genListingFeature(listing);
			if(!StringUtil.sameStr(SEARCH_TIP, value)){
				// A box containing only spaces trims to "", which every feature string contains,
				// so all listings pass this check.
				if(!str.contains(value.trim())){
					continue;
				}
			}
			if(!(StringUtil.sameStr(curListingCode, listing.getCode())||StringUtil.sameStr(curListingName, listing.getName()))){
				continue;
			}
			if(btnWithSameName.getSelection()){
				if(!StringUtil.sameStr(curListingName, listing.getName())){
					continue;
				}
			}
			result.add(listing);
		}
		gridList.deselectAll();
		gridTreeViewerList.setInput(result);
		// Selecting the first match and firing Selection refreshes the quota grid; with no match
		// the quota grid is cleared instead.
		if(!CollectionUtil.isEmpty(result)){
			gridTreeViewerList.setSelection(new StructuredSelection(result.get(0)));
			gridList.notifyListeners(SWT.Selection, new Event());
			return;
		}
		gridTreeViewerQuota.setInput(null);
	}
	
	/**
	 * The input dialog's validator reuses calcExpResult, so an entry that evaluates to
	 * UNABLE_TO_CALC is rejected with that text as the message. Each checked wrapper gets the
	 * entered expression and adjQty = base × coef, where the base is the listing quantity or the
	 * quota quantity depending on its mode. Example: coef 5 with listing quantity 20 gives 100.
	 */
	private void doBatchSetCoef(){
		if (!validateChecked()) {
			return;
		}
		InputCommonDialog dialog = new InputCommonDialog(
				ShellUtils.getActiveShell(),
				"批量设置系数",
				"请输入系数", "1",new IInputValidator(){
					@Override
					public String isValid(String newText) {
						String result = calcExpResult(newText);
						if(StringUtil.sameStr(UNABLE_TO_CALC, result)){
							return result;
						}
						return null;
					}
			
		});
		int ok = dialog.open();
		if(ok!=IDialogConstants.OK_ID){
			return;
		}
		for (GridItem item : gridQuota.getItems()) {
			if (item.getChecked()) {
				Object obj = item.getData();
				if (obj instanceof QuotasOfSameListing) {
					QuotasOfSameListing ql = (QuotasOfSameListing) obj;
					Quota quota = ql.getQuota();
					// Same rule as canEdit: without the QDL option, QDL quotas in current-listing
					// mode are left untouched.
					if(!isQDL){
						if(ql.isListingQty()){
							if(hasCityQDL(quota)){
								continue;
							}
						}
					}
					String value = dialog.getValue();
					ql.setExpCoef(value);
					//输入系数为空时，按系数表达式的值重设系数
					if(StringUtil.isStringEmptyOrNull(value)){
						ql.setCoef(ql.getExpCoef().getValue());
					}
					Double qty = 0D;
					if(ql.isListingQty()){
						qty = ql.getOrgListingQty() * ql.getCoef();
					}else{
						qty = quota.getQty() * ql.getCoef();
					}
					ql.setAdjQty(qty);
				}
			}
		}
		GridUtil.refreshGrid(gridTreeViewerQuota);
	}
	
	/**
	 * Returns false after an information message when the quota grid is empty or no row is
	 * checked, so batch coefficient never opens its input dialog in those cases.
	 */
	public boolean validateChecked() {
		GridItem[] items = gridQuota.getItems();
		if(CollectionUtil.isEmpty(items)){
			DialogAssistant.openInfomation("当前被引用的清单无相关定额，不能批量设置系数。");
			return false;
		}
		boolean checked = false;
		for (GridItem item : items) {
			if (item.getChecked()) {
				checked = true;
				break;
			}
		}
		if (!checked) {
			DialogAssistant.openInfomation("请选择要设置系数的定额。");
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same selection-then-focus fallback as selectionChange. Returns null when no row is
	 * available or the row data is not a CostItem; okPressed treats null as having nothing to
	 * quote.
	 */
	private Listing getSelectedItem() {
		GridItem[] selection = gridList.getSelection();
		GridItem selItem = CollectionUtil.isEmpty(selection) ? null : selection[0];
		if (selItem == null) {
			selItem = gridList.getFocusItem();
		}
		if (selItem == null) {
			return null;
		}
		Object data = selItem.getData();
		if (data instanceof CostItem) {
			return (Listing) data;
		}
		return null;
	}
	
	/**
	 * Sets the check state of every quota row. selectionChange calls it with true, so all quotas
	 * of a newly shown listing start checked.
	 */
	private void doSelection(boolean selected) {
		if (gridQuota.getItemCount() < 1) {
			return;
		}
		for (GridItem item : gridQuota.getItems()) {
			item.setChecked(selected);
		}
	}
	
	/**
	 * Uses seven columns: code and name on the first row, then the editable expression, the
	 * read-only result and the unit label. The expression field is editable only when getQtyEnable
	 * allows it.
	 */
	private void createCurrentListingInforPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 7;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createLabel(container, "    清单编码");
		txtCode = new HText(container, SWT.BORDER);
		txtCode.setEditable(false);
		txtCode.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), SWT.DEFAULT));

		createLabel(container, " 名  称");
		txtName = new HText(container, SWT.BORDER);
		txtName.setEditable(false);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT,true, false,3,1));
		
		createLabel(container, "");
		createLabel(container, "工程量表达式");
		txtExpr = new HText(container, SWT.BORDER | SWT.RIGHT);
		txtExpr.setEditable(getQtyEnable());
		txtExpr.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT,true, false,3,1));
		
		createLabel(container, " 计算结果");
		txtResult = new HText(container, SWT.BORDER | SWT.RIGHT);
		txtResult.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), SWT.DEFAULT));
		txtResult.setEditable(false);
		createLabel(container, currentListing.getCalcUnit());
	}

	/**
	 * Columns come from the LIST_SCHEME scheme file. The prjFeature field is overridden to show
	 * genListingFeature's joined text, which is the same string the filter searches.
	 */
	private void createListingGridPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginWidth = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		HLabel lbl = createLabel(container, "工程中已有清单");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(container, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 5, 1));
		createSearchPart(container);
		gridTreeViewerList = new GridTreeViewer(container, SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		gridList = gridTreeViewerList.getGrid();
		gridList.setLinesVisible(true);
		gridList.setHeaderVisible(true);
		gridList.setRowHeaderVisible(true);
		gridList.setCellSelectionEnabled(false);
		gridList.setCustomToolTip(true);
		gridList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		new CostItemSearchToolTip(gridList, ToolTip.NO_RECREATE, false);
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(LIST_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewerList, gridProperty);
		generator.generateColumns();
		generator.registDataViewer(Listing.class, new ListingDataViewer(){
			
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				Listing listing = (Listing)obj;
				if("prjFeature".equalsIgnoreCase(fieldName)){
					return genListingFeature(listing);
				}
				return super.getFieldValue(obj, fieldName);
			}
			
		});
		gridTreeViewerList.setContentProvider(new CommonContentProvider());
		GridTreeViewerCustomEventUtil.registEditEventSupport(gridTreeViewerList);
	}
	
	/**
	 * Both check boxes start checked, and toggling either reruns the filter. Clear puts the hint
	 * text back, which the filter treats as no text condition.
	 */
	private void createSearchPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(8, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT,true, false,6,1));
		createLabel(container, "项目特征");
		txtSearch = new HTipText(container, SWT.BORDER, SEARCH_TIP);
		txtSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnWithSameName = WidgetFactory.createCheckButton(container, "相同名称", true,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doBtnSearchAction();
					}
		});
		btnWithNoPrice = WidgetFactory.createCheckButton(container, "过滤无组价清单", true,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doBtnSearchAction();
					}
		});
		WidgetFactory.createButton(container, "过滤",new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					doBtnSearchAction();
				}
		});
		WidgetFactory.createButton(container, "清除",new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					txtSearch.setText(SEARCH_TIP);
					doBtnSearchAction();
				}
		});
		createLabel(container, "");
	}

	/**
	 * The column generator must exist before the custom editing and label providers are installed,
	 * because they look up its column viewers by field name. switchQtyTitle(false) matches the
	 * header to the default original-quota radio.
	 */
	private void createQuotaPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		HLabel lbl = createLabel(container, "相关定额");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(container, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));
		
		createOrgQtyRadio(container);
		
		gridTreeViewerQuota = new GridTreeViewer(container, SWT.MULTI
				| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gridQuota = gridTreeViewerQuota.getGrid();
		gridQuota.setLinesVisible(true);
		gridQuota.setHeaderVisible(true);
		gridQuota.setRowHeaderVisible(true);
		gridQuota.setCellSelectionEnabled(true);
		gridQuota.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,3,1));
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(QUOTA_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewerQuota, gridProperty);
		generator.generateColumns();
		generator.registDataViewer(QuotasOfSameListing.class, new QuoteQuotaDataViewer());
		gridTreeViewerQuota.setContentProvider(new CommonContentProvider());
		GridTreeViewerCustomEventUtil.registEditEventSupport(gridTreeViewerQuota);
		createBottomToolbar(container);
		customEditingsupport(generator);
		customLabelprovider(generator);
		switchQtyTitle(false);
	}
	
	private void customLabelprovider(ColumnGenerator generator) {
		addLabelprovider(generator, "coef");
		addLabelprovider(generator, "adjQty");
	}

	/**
	 * Requires the scheme to contain a column for fieldName, otherwise viewerColumn is null. The
	 * background follows the canEdit rule, so locked QDL rows look uneditable and other wrapper
	 * rows use the regular style. Without a theme background RGB the default colour is used.
	 */
	private void addLabelprovider(ColumnGenerator generator, String fieldName) {
		Map<String, GridViewerColumn> viewerMap = generator.getColumnViewers();
		GridViewerColumn viewerColumn = viewerMap.get(fieldName);
		viewerColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName,
				generator.getDataViewers()) {
			@Override
			public Color getBackground(Object element) {
				if(element instanceof QuotasOfSameListing){
					QuotasOfSameListing sameListing = (QuotasOfSameListing)element;
					Quota quota = sameListing.getQuota();
					ColumnStyleProperty csp = null;
					if(isQDL){
						csp = ThemeManager.getGridUIProvider().getStyleByName(
								"REGULAR_CELL");
					}else{
						if (sameListing.isListingQty()) {
							if(hasCityQDL(quota)){
								csp = ThemeManager.getGridUIProvider()
										.getStyleByName("UNEDITABLE_CELL");
							}else{
								csp = ThemeManager.getGridUIProvider()
										.getStyleByName("REGULAR_CELL");
							}
						} else {
							csp = ThemeManager.getGridUIProvider().getStyleByName(
									"REGULAR_CELL");
						}
					}
					RGB rgb = csp.getBackgroundRGB();
					if (rgb != null) {
						return ResourceManager.getColor(rgb);
					} else {
						return super.getBackground(element);
					}
				}
				return super.getBackground(element);
			}
		});
	}

	private void customEditingsupport(ColumnGenerator generator) {
		addEditingsupport(generator, "coef");
		addEditingsupport(generator, "adjQty");
	}

	/**
	 * canEdit returns false only when the QDL option is off, the wrapper is in current-listing
	 * mode and its quota's formula contains QDL. Other wrappers are editable, and non-wrapper
	 * elements defer to the default support.
	 */
	private void addEditingsupport(ColumnGenerator generator, String fieldName) {
		Map<String, GridViewerColumn> viewerMap = generator.getColumnViewers();
		GridViewerColumn viewerColumn = viewerMap.get(fieldName);
		viewerColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewerQuota, fieldName,
						generator.getDataViewers()) {
					@Override
					public boolean canEdit(Object element) {
						if (element instanceof QuotasOfSameListing) {
							QuotasOfSameListing sameListing = (QuotasOfSameListing) element;
							Quota quota = sameListing.getQuota();
							if(!isQDL){
								if (sameListing.isListingQty()) {
									if(hasCityQDL(quota)){
										return false;
									}
								} 
							}
							return true;
						}
						return super.canEdit(element);
					}

		});
	}

	/**
	 * True when any non-empty quantity expression in the quota's formula contains the
	 * case-sensitive substring "QDL". False for a null quota, a null formula or an empty
	 * expression list.
	 */
	private boolean hasCityQDL(Quota refQuota){
		if (refQuota == null) {
			return false;
		}
		MultyFormula fQty = refQuota.getFormula();
		if (fQty == null) {
			return false;
		}
		List<QtyExpression> expressionList = fQty.getQtyExpressionList();
		if (CollectionUtil.isEmpty(expressionList)) {
			return false;
		}
		for (QtyExpression qtyExpression : expressionList) {
			String qtyExpr = qtyExpression.getQtyExpr();
			if (StringUtil.isStringEmptyOrNull(qtyExpr))
				continue;
			if (qtyExpr.contains("QDL")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The original-quota radio starts selected and the QDL check box starts disabled.
	 * switchAdjustExprBtn enables it only when current-listing quantity is chosen.
	 */
	private void createOrgQtyRadio(Composite parent){
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 4;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT,true, false,2,1));
		createLabel(container, "选择定额工程量来源 ");
		btnCurrentQty = WidgetFactory.createRadioButton(container, CUR_LISTING_QTY, radioQtyListener(CUR_LISTING_QTY), false);
		WidgetFactory.createRadioButton(container, ORG_QUOTA_QTY, radioQtyListener(ORG_QUOTA_QTY), true);
		btnAdjExpr = WidgetFactory.createCheckButton(container,"调整含QDL的定额",false,buildQDLListener());
		btnAdjExpr.setEnabled(false);
	}
	
	/**
	 * The order matters: isQDL is updated first so that setAdjustExpr and the refresh, which
	 * redraws colours and re-evaluates editability, see the new value.
	 */
	private SelectionListener buildQDLListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					isQDL = button.getSelection();
					setAdjustExpr();
					gridTreeViewerQuota.refresh();
				}
			}
		};
	}
	
	/**
	 * Turning the option on only flags the wrappers. Turning it off resets QDL quotas in
	 * current-listing mode: expCoef becomes "1" and adjQty is recomputed as orgListingQty ×
	 * getCoef(). For example, base 20 with coef 1 gives 20.
	 */
	private void setAdjustExpr() {
		GridItem[] items = gridQuota.getItems();
		if (CollectionUtil.isEmpty(items)){
			return;
		}else{
			for (GridItem item : items) {
				Object data = item.getData();
				if (data instanceof QuotasOfSameListing) {
					QuotasOfSameListing qsl = (QuotasOfSameListing)data;
					qsl.setAdjustExpr(isQDL);
					Quota quota = qsl.getQuota();
					if(isQDL){
						continue;
					}else{
						if(!qsl.isListingQty()){
							continue;
						}
						if(!hasCityQDL(quota)){
							continue;
						}
						qsl.setExpCoef("1");
						Double qty = qsl.getOrgListingQty() * qsl.getCoef();
						qsl.setAdjQty(qty);
					}
				}
			}
		}
	}

	/**
	 * Deselect events are ignored, so only the radio that becomes selected applies its source.
	 */
	private SelectionListener radioQtyListener(String srcQty) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button)widget;
					if(!button.getSelection()){
						return;
					}
					selectQty(srcQty,false);
				}
			}
		};
	}
	
	/**
	 * srcResult true means the call comes from an expression edit, so the column title and QDL
	 * button are left alone. Each row takes the new mode. When txtResult is calculable, it becomes
	 * orgListingQty, and rows with a coefficient get adjQty recomputed. Example: result 20, coef
	 * 2, quota quantity 7 gives 40 in current-listing mode and 14 in original-quota mode.
	 */
	private void selectQty(String srcQty,boolean srcResult){
		boolean isListingQty = CUR_LISTING_QTY.equals(srcQty);
		if(!srcResult){
			switchQtyTitle(isListingQty);
			switchAdjustExprBtn(isListingQty);
		}
		if (gridQuota.getItemCount() <= 0) {
			gridQuota.redraw();
			return;
		}
		for (GridItem item : gridQuota.getItems()) {
			QuotasOfSameListing qsl = (QuotasOfSameListing)item.getData();
			qsl.setListingQty(isListingQty);
			//表达式可计算时才按计算结果更新调整后工程量
			if(!StringUtil.sameStr(UNABLE_TO_CALC,txtResult.getText())){
				qsl.setOrgListingQty(Double.valueOf(txtResult.getText()));
				if(qsl.getCoef()!=null){
					Double qty = null;
					if(qsl.isListingQty()){
						qty = qsl.getOrgListingQty() * qsl.getCoef();
					}else{
						qty = qsl.getQuota().getQty() * qsl.getCoef();
					}
					qsl.setAdjQty(qty);
				}
			}
		}
		gridTreeViewerQuota.refresh();
	}
	
	private void switchAdjustExprBtn(boolean isListingQty){
		if(btnAdjExpr==null){
			return;
		}
		if(isListingQty){
			btnAdjExpr.setEnabled(true);
		}else{
			btnAdjExpr.setEnabled(false);
		}
	}
	
	/**
	 * Finds the column by its current header text and renames it to the other label. If no column
	 * has the expected title, nothing changes.
	 */
	private void switchQtyTitle(boolean isListingQty){
		if(isListingQty){
			GridColumn col = gridQuota.getColumn(ORG_QUOTA_QTY);
			if(col!=null){
				col.setText(CUR_LISTING_QTY);
			}
			return;
		}
		GridColumn col = gridQuota.getColumn(CUR_LISTING_QTY);
		if(col!=null){
			col.setText(ORG_QUOTA_QTY);
		}
	}

	/**
	 * The check-all and uncheck-all items only change check states; the batch item applies a
	 * coefficient to checked rows only.
	 */
	private void createBottomToolbar(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 4;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		ToolBar toolBar = WidgetFactory.createToolBar(container);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		WidgetFactory.createToolItem(toolBar, "全选",
				ShareIcons.getIcons("全选.png"), new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doSelection(true);
					}
				});
		WidgetFactory.createToolItem(toolBar, "全不选",
				ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doSelection(false);
					}
				});
		WidgetFactory.createToolItem(toolBar,"批量设置系数",ShareIcons.getIcons("settingOk.png"),new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doBatchSetCoef();
			}
		});
		HLabel lbl = createLabel(container, "注：系数支持表达式运算，如：2+3=5。");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
	}
	
	/**
	 * Delegates to CommonDialog's custom button bar.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}
	
	/**
	 * An extra layout column is added so the check box fits beside the buttons. It is shown
	 * checked when automatic popping up is currently off.
	 */
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		HButton btnAutoPopup = WidgetFactory.createCheckButton(parent, "不再弹出对话框",buildAutoPopupHandler());
		btnAutoPopup.setText("不再弹出对话框");
		btnAutoPopup.setSelection(!isAutoPop());
	}

	/**
	 * Writes the auto-pop preference as soon as the box is toggled, without waiting for OK.
	 * Checking the box also shows where the setting can be turned back on. Does nothing when there
	 * is no current listing.
	 */
	private SelectionAdapter buildAutoPopupHandler() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (currentListing == null) {
					return;
				}
				Widget widget = e.widget;
				if (widget instanceof HButton) {
					HButton button = (HButton) widget;
					CostItemUtil.setAutoPopSameListing(!button.getSelection());
					if(button.getSelection()){
						openInformation("选择不再自动弹出后，可以在工具栏中的【工程参数设置】中重新开启。");
					}
				}
			}
		};
	}
	
	private boolean isAutoPop(){
		return CostItemUtil.isAutoPopSameListing();
	}
	
	private void createRadioComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(6, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		HLabel lbl = createLabel(composite, "项目特征的引用方式");
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,3,1));
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		HLabel lblSeparator = new HLabel(composite, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		lblSeparator
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,3,1));
		Composite cmp = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		cmp.setLayout(gridLayout);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,6,1));
		// Exactly one radio starts selected, matching the type read from the preference.
		WidgetFactory.createRadioButton(cmp, TXT_REPLACE, radioListener(ListingFeaturRefType.ASSING),type.equals(ListingFeaturRefType.ASSING));
		WidgetFactory.createRadioButton(cmp, TXT_ADD, radioListener(ListingFeaturRefType.ADD),type.equals(ListingFeaturRefType.ADD));
		WidgetFactory.createRadioButton(cmp, TXT_CANCEL, radioListener(ListingFeaturRefType.NONE),type.equals(ListingFeaturRefType.NONE));
	}

	/**
	 * A deselect event sets type to NONE, and a select event sets it to this button's mode.
	 */
	private SelectionListener radioListener(final ListingFeaturRefType operationType) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					if(!button.getSelection()){
						type = ListingFeaturRefType.NONE;
						return;
					}
					type = operationType;
				}
			}
		};
	}

	/**
	 * Inverse of remDefaultQuoteWay. A null or unrecognised stored value falls back to ASSING.
	 */
	private ListingFeaturRefType getQuoteWaySelected(){
		String type = CostItemUtil.getQuoteFeatureType();
		if(StringUtil.sameStr(type, "ASSING")){
			return ListingFeaturRefType.ASSING;
		}else if(StringUtil.sameStr(type, "ADD")){
			return ListingFeaturRefType.ADD;
		}else if(StringUtil.sameStr(type, "NONE")){
			return ListingFeaturRefType.NONE;
		}else{
			return ListingFeaturRefType.ASSING;
		}
	}
	
	/**
	 * isLcokQty is always the negation of isLockInputQty, so the test reduces to isLockInputQty
	 * and the listing not being locked. Example: quantity lock on with input lock off gives false.
	 * Quantity lock off with the listing unlocked gives true.
	 */
	private boolean getQtyEnable(){
		Project project = getProject();
		boolean isLockInputQty = (project.isListingQtyLock() && project.isListingInputQtyLock()) || !project.isListingQtyLock();
		boolean isLcokQty = project.isListingQtyLock() && !project.isListingInputQtyLock();
		if(isLockInputQty && !project.isListingLock() && !isLcokQty){
			return true;
		}
		return false;
	}
	
	/**
	 * Falls back to the active project when the listing's root is not a Project.
	 */
	private Project getProject(){
		IBaseItem root = (BaseItem) currentListing.getRoot();
		if(!(root instanceof Project)){
			return ProjectHelperManager.getInstance().getActiveProject();
		}
		return (Project)root;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("引用相同清单组价");
	}
	
	@Override  
	protected Point getInitialSize() {  
	    // A fixed size, not passed through DPIScaleUtils like the text field widths.
	    return new Point(900, 600);
	}
	
	/**
	 * Joins features with CRLF and drops entries that are exactly CRLF, so ["a", "\r\n", "b"]
	 * gives "a\r\nb". A null or empty feature list gives "".
	 */
	private String genListingFeature(Listing listing) {
		StringBuffer buffer = new StringBuffer();
		List<String> features = listing.getFeatures();
		if (CollectionUtil.isEmpty(features)) {
			return buffer.toString();
		}
		int count = 0;
		for (String feature : features) {
			if ("\r\n".equals(feature)) {
				continue;
			}
			if (count > 0) {
				buffer.append("\r\n");
			}
			buffer.append(feature);
			count++;
		}
		return buffer.toString();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button btnApply = createButton(parent, IDialogConstants.OK_ID,"确定", false);
		btnApply.setImage(ShareIcons.getIcons("ok.png"));
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,"取消", false);
		btnCancel.setImage(ShareIcons.getIcons("cancel.png"));
	}
	
	/**
	 * Requires a source listing. Collects checked wrappers, first freezing adjQty for those in
	 * original-quota mode. It refuses to proceed while the expression is uncalculable, and forces
	 * feature mode NONE under listing or feature locks. On success it saves the mode, refreshes
	 * the outer listing grid and closes. If the run fails, the exception is printed and the dialog
	 * stays open.
	 */
	@Override
	protected void okPressed() {
		final Listing srcListing = getSelectedItem();
		if(srcListing == null){
			DialogAssistant.openInfomation("无可引用的清单!");
			return ;
		}
		final List<QuotasOfSameListing> list = new ArrayList<QuotasOfSameListing>();
		for(GridItem item : gridQuota.getItems()){
			if(item.getChecked()){
				QuotasOfSameListing ql = (QuotasOfSameListing)item.getData();
				if(ql == null){
					continue;
				}
				//重设定额调整后工程量
				if(!ql.isListingQty()){
					resetQuotaAdjQty(ql);
				}
				list.add(ql);
			}
		}
		if(StringUtil.sameStr(UNABLE_TO_CALC, txtResult.getText())){
			openInformation("工程量表达式无法计算,不能进行工程量的设置。");
			txtExpr.setFocus();
			txtExpr.selectAll();
			return;
		}
		Project project = getProject();
		if(project.isListingLock() || project.isListingFeatureLock()){
			type = ListingFeaturRefType.NONE;
		}
		// Read here, on the UI thread, because dialog.run with fork true executes the runnable
		// outside the UI thread, where SWT widgets cannot be accessed.
		final String totalQtyExpr = getTotalQtyExpr();
		ProgressDialog dialog = new ProgressDialog(getShell(),"引用相同清单组价");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("引用中…", IProgressMonitor.UNKNOWN);
					IProgressTool progressTool = new JobProgress(monitor);
					ListingZJCommand listingZJCommand = new ListingZJCommand(currentListing,
							srcListing, list, type,false);
					listingZJCommand.setProgressTool(progressTool);
					// The commands run in this order: set the current listing's quantity
					// expression, copy the quotas, then copy the source listing's calculation
					// unit. Redo and undo work counts equal the number of quotas copied.
					ProgressMacroCommand macroCommands = new ProgressMacroCommand("引用相同清单组价",progressTool);
					macroCommands.addCommands(new UndoableCommand[] { new QtyExpressionListingCommand(currentListing,totalQtyExpr) });
					macroCommands.addCommands(new UndoableCommand[] { listingZJCommand });
					//引用清单时清单单位同步修改。
					ModifyCalcUnitCommand command = new ModifyCalcUnitCommand();
					command.initialize(currentListing, "calcUnit", StringUtil.getStringWhetherNull(srcListing.getCalcUnit()));
					macroCommands.addCommands(new UndoableCommand[] { command });
					macroCommands.setRedoWorkCount(list.size());
					macroCommands.setUndoWorkCount(list.size());
					execute(macroCommands);
					monitor.done();
				}
			});
			remDefaultQuoteWay();
			//刷新清单表格
			GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
			super.okPressed();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Double.valueOf requires getResultQty to return numeric text. The value is rounded to the
	 * quota's quantity precision. Setting coef to null makes selectionChange and selectQty skip
	 * this wrapper afterwards.
	 */
	private void resetQuotaAdjQty(QuotasOfSameListing sameListing) {
		Quota quota = sameListing.getQuota();
		int dec = getPrecision(quota);
		String resultQty = sameListing.getResultQty();
		sameListing.setAdjQty(FuncMath
				.roundFloatTo(Double.valueOf(resultQty), dec));
		sameListing.setCoef(null);
		sameListing.setExpCoef("");
	}
	
	/**
	 * Same fallback as getProject, but based on the quota's root, so the precision lookup is made
	 * for the quota rather than the listing.
	 */
	private int getPrecision(Quota quota) {
		IBaseItem root = quota.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			return project.getProjectParam().getPrecision(quota, "Qty");
		} else {
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			return project.getProjectParam().getPrecision(quota, "Qty");
		}
	}
	
	/**
	 * Converts the entered expression for the current listing through TransToQtyUtil before it is
	 * stored by QtyExpressionListingCommand.
	 */
	private String getTotalQtyExpr(){
		String expr = txtExpr.getText();
		return TransToQtyUtil.transToTotalQtyExprExcludeRadio(currentListing,expr);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Stores the mode as the same strings getQuoteWaySelected reads back, so the next dialog opens
	 * with it.
	 */
	private void remDefaultQuoteWay(){
		switch(type){
			case ASSING:
				CostItemUtil.setQuoteFeatureType("ASSING");
				break;
			case ADD:
				CostItemUtil.setQuoteFeatureType("ADD");
				break;
			case NONE:
				CostItemUtil.setQuoteFeatureType("NONE");
				break;
			default:
				CostItemUtil.setQuoteFeatureType("ASSING");
				break;
		}
	}
	
	private HLabel createLabel(Composite composite, String text) {
		HLabel lbl = new HLabel(composite, SWT.NONE);		
		// Text goes through getStringWhetherNull, so callers may pass null, for example a listing
		// without a calculation unit.
		lbl.setText(StringUtil.getStringWhetherNull(text));
		return lbl;
	}
	
}
