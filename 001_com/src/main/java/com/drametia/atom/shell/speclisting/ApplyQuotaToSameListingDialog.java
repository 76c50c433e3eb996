/*
 * Lets the user copy the quotas under one listing onto other listings that share its code, from a
 * dialog with a source area above and a target area below. The constructor seeds one coefficient
 * per candidate listing, the ratio of its quantity to the current listing's quantity. The
 * overridden open() calls initData only after the shell exists, which fills both grids and checks
 * every row. A viewer filter narrows the target grid by range, project feature and code or name.
 * On apply, okPressed gathers the checked quotas and listings on the UI thread and runs
 * ApplyQuotaToListingCommand with BatchModifyCalcUnitCommand as one macro inside a progress
 * dialog. The fields type, isAdjByListing, remainOldQuota, isQDL, selectedItem and the coefficient
 * map are set by the widgets and read at apply time.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.quota.ApplyQuotaToListingCommand;
import com.drametia.atom.shell.command.speclisting.BatchModifyCalcUnitCommand;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.project.search.CostItemSearchToolTip;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.util.grid.dataviewer.QuoteQuotaDataViewer;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.basic.ui.command.ProgressMacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;

/**
 * Modal-style dialog whose widgets feed a set of option fields; nothing is written to the project
 * until the apply button runs the commands in okPressed.
 */
public class ApplyQuotaToSameListingDialog extends CommonDialog {

	/**
	 * Column scheme file for the target listing grid; it must define a "coef" column, because
	 * changeVisible looks that key up and uses it directly.
	 */
	private static final String LIST_SCHEME = "listingGridApplyScheme.xml";

	/**
	 * Column scheme file for the quota grid; it must define "coef" and "adjQty" columns, which
	 * changeVisible shows or hides.
	 */
	private static final String QUOTA_SCHEME = "quotaGridApplyScheme.xml";

	private static final String TXT_ADD = "增加";
	private static final String TXT_REPLACE = "替换";
	private static final String TXT_CANCEL = "不应用";
	/**
	 * Marker text from SameListingUitl.calcExpResult; when txtResult holds it, coefficient refresh
	 * is skipped and apply is refused.
	 */
	public static final String UNABLE_TO_CALC = "无法计算";
	private static final String QTY_BY_QUOTA = "根据定额调整工程量";
	private static final String QTY_BY_LISTING = "根据清单系数调整(清单工程量比值)";
	private CheckGridComposite cmpQuotas;
	private CheckGridComposite cmpApplyToListing;

	/**
	 * Project-feature handling passed to the command; okPressed forces it to NONE when the project
	 * locks its listings or their features.
	 */
	private RefListingZJDealer.ListingFeaturRefType type;
	private String applyType;// 应用项目特征类型
	/**
	 * True when the "keep" radio is selected; existing quotas under target listings are then kept
	 * rather than deleted.
	 */
	private boolean remainOldQuota = false;
	/**
	 * True for exact feature matching against the current listing, false for substring matching on
	 * the filter text.
	 */
	private boolean fullFeautre = true;
	private HText txtCode;
	private HText txtName;
	private HText txtExpr;
	private HText txtResult;
	private HText txtFeature;
	private HText txtFeatureFilter;
	private HText txtPosition;
	private List<Listing> listings;

	private Listing currentListing;
	/**
	 * Root of the range that target listings must fall inside; starts as the current listing's
	 * root and is replaced by the range dialog.
	 */
	private CostItem selectedItem;
	/**
	 * True when quantities follow the per-listing ratio, false when they follow each quota's own
	 * adjusted quantity.
	 */
	private boolean isAdjByListing = false;
	private ListingGridComposite listingGridComposite;
	/**
	 * One coefficient expression per candidate listing, keyed by listing object and handed to the
	 * target grid's data viewer.
	 */
	private Map<Listing, Expression> listingMapCoef; // 清单和系数
	private SameCodeListingDataViewer sameListingDataViewer;
	/**
	 * Mirrors the QDL check box and is pushed into every quota row by setAdjustExpr.
	 */
	private boolean isQDL = false; // 是否调整含QDL的定额系数
	private Button btnAdjExpr;
	private Button btnFeautreAllSame;
	private Button btnFeaturePartSame;
	private Button btnWithSameName;

	/**
	 * Expects currentListing to be non-null and its root to be a CostItem; the coefficient map is
	 * built here, before any widget exists.
	 */
	public ApplyQuotaToSameListingDialog(Shell parentShell, List<Listing> listings,
			Listing currentListing, ListingGridComposite listingGridComposite) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.listings = listings;
		this.currentListing = currentListing;
		this.applyType = CostItemUtil.getApplyFeatureType();
		this.selectedItem = (CostItem) currentListing.getRoot();
		this.listingGridComposite = listingGridComposite;
		initListingCoef();
	}

	/**
	 * Each coefficient is candidate quantity divided by current quantity, formatted to five
	 * decimals; for example 10 / 3 gives about 3.33333. When either quantity is zero the ratio
	 * would be undefined or zero, so the coefficient falls back to 1.
	 */
	private void initListingCoef() {
		listingMapCoef = new HashMap<Listing, Expression>();
		for (Listing listing : listings) {
			Expression exp = new Expression();
			if (NumberUtil.doubleIsZero(listing.getQty())
					|| NumberUtil.doubleIsZero(currentListing.getQty())) {
				exp.setExpr("1");
				exp.setValue(1d);
			} else {
				double coef = listing.getQty() / currentListing.getQty();
				String formValue = FormatUtil.formatDecimal(coef, 5);
				// The value is parsed back from the formatted text, so the stored number equals
				// the text the grid shows.
				coef = Double.valueOf(formValue);
				exp.setValue(coef);
				exp.setExpr(formValue);
			}
			listingMapCoef.put(listing, exp);
		}

	}

	/**
	 * The outer sash gives 60% to the source listing and its quotas and 40% to the target
	 * listings; the listener is attached only after both parts exist, because it touches widgets
	 * from each.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		SashForm sash = new SashForm(container, SWT.VERTICAL | SWT.MAX);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createSrcListingPart(sash);
		createApplyToListingPart(sash);
		sash.setWeights(new int[] { 60, 40 });
		addListener();
		return container;
	}

	private void addListener() {

		txtExpr.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Recomputes the result at the current listing's precision, then rescales every
				// target coefficient against the new result.
				txtResult.setText(SameListingUitl.calcExpResult(getTotalQtyExpr(),
						SameListingUitl.getPrecision(currentListing)));
				refreshListingCoef();
			}
		});

	}

	/**
	 * Same ratio as initListingCoef, but the divisor is the computed result text instead of the
	 * listing's stored quantity; with a result of 20 and a target quantity of 50 the coefficient
	 * becomes 2.5.
	 */
	protected void refreshListingCoef() {
		// Guards the case where the data viewer has not been created yet.
		if (sameListingDataViewer == null)
			return;
		Map<Listing, Expression> mapCoef = sameListingDataViewer.getListingMapCoef();
		if (CollectionUtil.isMapEmpty(mapCoef))
			return;
		String value = txtResult.getText();
		// A non-numeric or uncomputable result leaves every coefficient as it was.
		if (StringUtil.sameStr(UNABLE_TO_CALC, value) || !NumberUtil.isDouble(value))
			return;
		double dValue = Double.valueOf(value);
		for (Listing listing : listings) {

			Expression exp = mapCoef.get(listing);
			if (exp == null)
				continue;
			// A zero result or zero target quantity yields coefficient 1 instead of dividing by
			// zero.
			if (NumberUtil.doubleIsZero(dValue) || NumberUtil.doubleIsZero(listing.getQty())) {
				exp.setExpr("1");
				exp.setValue(1d);
			} else {
				double coef = listing.getQty() / dValue;
				String formValue = FormatUtil.formatDecimal(coef, 5);
				coef = Double.valueOf(formValue);
				exp.setValue(coef);
				exp.setExpr(formValue);
			}
		}
		GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());

	}

	/**
	 * Runs from open() once the shell is open. Filling the texts first, then setting the
	 * by-listing mode to match the default radio, then giving the grids their input, keeps column
	 * visibility consistent with the radios.
	 */
	private void initData() {
		setDataToListing();
		changeVisible(QTY_BY_LISTING);

		// ----------- 清单 -----------
		setInput(cmpApplyToListing.getGridTreeViewer(), listings);

		// ----------- 定额 --------------
		List<QuotasOfSameListing> quotas = new ArrayList<QuotasOfSameListing>();
		// Only direct Quota children are offered; each is wrapped with coefficient "1" and the
		// current listing's quantity as its original quantity.
		for (BaseItem item : currentListing.getChildren()) {
			if (item instanceof Quota) {
				QuotasOfSameListing quotaSame = new QuotasOfSameListing();
				quotaSame.setQuota((Quota) item);
				quotaSame.setOrgListingQty(currentListing.getQty());
				quotaSame.setExpCoef("1");
				quotaSame.setListingQty(false);
				quotas.add(quotaSame);
			}
		}
		setInput(cmpQuotas.getGridTreeViewer(), quotas);

		// Turns the stored feature-apply string into the enum; any other or missing value means
		// NONE.
		if (StringUtil.sameStr(applyType, "ADD"))
			type = RefListingZJDealer.ListingFeaturRefType.ADD;
		else if (StringUtil.sameStr(applyType, "ASSING"))
			type = RefListingZJDealer.ListingFeaturRefType.ASSING;
		else
			type = RefListingZJDealer.ListingFeaturRefType.NONE;
		// In SWT, setSelection does not fire a selection event, so notifyListeners is needed to
		// run the check button's handler and check the rows.
		cmpApplyToListing.getBtnCheck().setSelection(true);
		cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());
		cmpQuotas.getBtnCheck().setSelection(true);
		cmpQuotas.getBtnCheck().notifyListeners(SWT.Selection, new Event());
	}

	public void setDataToListing() {
		txtCode.setText(currentListing.getDispCode());
		txtName.setText(currentListing.getDispName());
		txtExpr.setText(currentListing.getQtyExprStr());
		txtResult.setText(String.valueOf(currentListing.getQty()));
		txtFeature.setText(SameListingUitl.genListingFeature(currentListing));
	}

	private void createSrcListingPart(Composite parent) {

		SashForm sash = new SashForm(parent, SWT.VERTICAL | SWT.MAX);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createListingPart(sash);
		createQuotaPart(sash);

		sash.setWeights(new int[] { 45, 55 });
	}

	/**
	 * Seven-column form: code, name, expression, result with its unit, a feature box, then the
	 * feature-apply radios.
	 */
	private void createListingPart(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 7;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(container, SWT.NONE, "    清单编码");
		txtCode = new HText(container, SWT.BORDER);
		txtCode.setEditable(false);
		txtCode.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), SWT.DEFAULT));

		createLabel(container, SWT.NONE, " 名  称");
		txtName = new HText(container, SWT.BORDER);
		txtName.setEditable(false);
		txtName.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		// Empty label that fills the first cell of the row, keeping the expression label aligned
		// under the name label.
		createLabel(container, SWT.NONE, "");
		createLabel(container, SWT.NONE, "工程量表达式");
		txtExpr = new HText(container, SWT.BORDER | SWT.RIGHT);
		txtExpr.setEditable(false);
		txtExpr.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		createLabel(container, SWT.NONE, " 计算结果");
		txtResult = new HText(container, SWT.BORDER | SWT.RIGHT);
		txtResult.setLayoutData(new GridData(DPIScaleUtils.decideSize(100), SWT.DEFAULT));
		txtResult.setEditable(false);

		createLabel(container, SWT.NONE, currentListing.getCalcUnit());

		// The feature label spans three rows and the feature box spans five columns and three
		// rows, so the three empty labels after it fill the seventh column of each of those rows.
		HLabel lbl = createLabel(container, SWT.NONE, "    项目特征");
		lbl.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 1, 3));
		txtFeature = new HText(container, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		txtFeature.setEditable(false);

		gridData.verticalSpan = 3;
		gridData.horizontalSpan = 5;
		gridData.grabExcessVerticalSpace = false;
		txtFeature.setLayoutData(gridData);
		createLabel(container, SWT.NONE, "");
		createLabel(container, SWT.NONE, "");
		createLabel(container, SWT.NONE, "");

		createLabel(container, SWT.NONE, "应用项目特征");
		// From here container refers to a nested three-column composite that spans six columns, so
		// the radios below go inside it.
		container = new Composite(container, SWT.NONE);
		gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.numColumns = 3;
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 6;
		gridData.grabExcessVerticalSpace = false;
		container.setLayoutData(gridData);
		container.setLayout(gridLayout);

		// The initial selection comes from the stored applyType, and the data string on each
		// button is what radioListener saves as the next default.
		HButton btn = WidgetFactory.createRadioButton(container, TXT_CANCEL,
				radioListener(RefListingZJDealer.ListingFeaturRefType.NONE), "NONE".equals(applyType));
		btn.setData("NONE");
		btn = WidgetFactory.createRadioButton(container, TXT_ADD,
				radioListener(RefListingZJDealer.ListingFeaturRefType.ADD), "ADD".equals(applyType));
		btn.setData("ADD");
		btn = WidgetFactory.createRadioButton(container, TXT_REPLACE,
				radioListener(RefListingZJDealer.ListingFeaturRefType.ASSING), "ASSING".equals(applyType));
		btn.setData("ASSING");
	}

	/**
	 * A radio that loses selection drops type to NONE; the one that gains selection sets its own
	 * type and saves its data string through CostItemUtil, which the constructor reads the next
	 * time the dialog opens.
	 */
	private SelectionListener radioListener(RefListingZJDealer.ListingFeaturRefType operationType) {

		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (!(widget instanceof Button))
					return;
				Button button = (Button) widget;
				if (!button.getSelection()) {
					type = RefListingZJDealer.ListingFeaturRefType.NONE;
					return;
				}
				CostItemUtil.setApplyFeatureType(button.getData() + "");
				type = operationType;
			}
		};
	}

	private void createQuotaPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		HLabel lbl = createLabel(container, SWT.NONE, "应用定额");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		lbl = createLabel(container, SWT.SEPARATOR | SWT.HORIZONTAL, "");
		lbl.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		createOrgQtyRadio(container);

		// 定额列表
		cmpQuotas = new CheckGridComposite(container, SWT.NONE, QUOTA_SCHEME) {

			@Override
			public void setDataViewer() {

				getColumnGenerator().registDataViewer(QuotasOfSameListing.class, new QuoteQuotaDataViewer());
			}

			@Override
			public void setContentProvider() {
				getGridTreeViewer().setContentProvider(new CommonContentProvider());
			}

			@Override
			public Composite createBottomPart(Composite parent) {
				Composite container = super.createBottomPart(parent);
				createToolBar(container);
				return container;
			}

		};
		cmpQuotas.setLayout(LayOutUtil.createFillGridLayout());
		cmpQuotas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	}

	/**
	 * The by-listing radio starts selected, matching the changeVisible(QTY_BY_LISTING) call in
	 * initData; the QDL check box starts unchecked.
	 */
	private void createOrgQtyRadio(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 4;

		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		createLabel(container, SWT.NONE, "选择工程量调整方式");
		WidgetFactory.createRadioButton(container, QTY_BY_QUOTA,
				getRadioListener(QTY_BY_QUOTA));
		Button btn = WidgetFactory.createRadioButton(container, QTY_BY_LISTING,
				getRadioListener(QTY_BY_LISTING), true);
		btn.setToolTipText("目标清单工程量与当前清单工程量比值");

		btnAdjExpr = WidgetFactory.createCheckButton(container, "调整含QDL的定额系数",
				false, buildQDLListener());

	}

	/**
	 * The QDL option is usable only in by-listing mode.
	 */
	private void switchAdjustExprBtn(boolean isListingQty) {
		if (btnAdjExpr == null) {
			return;
		}
		if (isListingQty) {
			btnAdjExpr.setEnabled(true);
		} else {
			btnAdjExpr.setEnabled(false);
		}
	}

	/**
	 * Stores the check box state and pushes it straight into every quota row.
	 */
	private SelectionListener buildQDLListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if ((widget instanceof Button)) {
					Button button = (Button) widget;
					isQDL = button.getSelection();
					setAdjustExpr();
				}
			}
		};
	}

	/**
	 * Sets the flag on each QuotasOfSameListing row currently held by the quota grid; an empty
	 * grid is a no-op.
	 */
	private void setAdjustExpr() {
		GridItem[] items = cmpQuotas.getGrid().getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof QuotasOfSameListing) {
				QuotasOfSameListing qsl = (QuotasOfSameListing) data;
				qsl.setAdjustCoef(isQDL);

			}
		}
	}

	private SelectionListener getRadioListener(String text) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button btn = (Button) e.widget;
				// The button's label text chooses the quantity mode.
				changeVisible(btn.getText());
			}

		};
	}

	/**
	 * Any text other than QTY_BY_QUOTA selects by-listing mode. In by-quota mode the quota grid
	 * shows its coef and adjQty columns; in by-listing mode the listing grid shows its coef column
	 * instead. Both grids are then refreshed so cells redraw for the new mode.
	 */
	private void changeVisible(String text) {
		if (StringUtil.sameStr(QTY_BY_QUOTA, text)) {
			isAdjByListing = false;

		} else {
			isAdjByListing = true;

		}
		switchAdjustExprBtn(isAdjByListing);
		Map<String, GridViewerColumn> map = cmpQuotas.getColumnGenerator().getColumnViewers();
		map.get("coef").getColumn().setVisible(!isAdjByListing);
		map.get("adjQty").getColumn().setVisible(!(isAdjByListing));

		map = cmpApplyToListing.getColumnGenerator().getColumnViewers();
		map.get("coef").getColumn().setVisible(isAdjByListing);
		GridUtil.refreshGrid(cmpQuotas.getGridTreeViewer());
		GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
	}

	protected void createToolBar(Composite container) {
		GridLayout layout = (GridLayout) container.getLayout();
		// Widens the bottom bar's layout by four columns so the toolbar and the note label sit on
		// the same row.
		layout.numColumns += 4;
		ToolBar toolBar = WidgetFactory.createToolBar(container);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		WidgetFactory.createToolItem(toolBar, "批量设置系数",
				ShareIcons.getIcons("settingOk.png"), new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doBatchSetCoef();
					}
				});
		// The note tells users that coefficients accept expressions, for example 2+3=5.
		HLabel lbl = createLabel(container, SWT.NONE, "注：系数支持表达式运算，如：2+3=5。");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
	}

	/**
	 * Only the newly selected button acts; its data string "保留" (keep) sets true and "删除" (delete)
	 * sets false.
	 */
	private SelectionAdapter remainQuotaListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;

				if (!(widget instanceof Button))
					return;
				Button button = (Button) widget;
				if (!button.getSelection())
					return;
				Object data = button.getData();
				remainOldQuota = "保留".equals(data);
			}
		};
	}

	/**
	 * Switches feature matching between exact and partial, then refilters the target grid and
	 * reruns the check button's handler on the rows that remain visible.
	 */
	private SelectionAdapter featureOptionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (!(widget instanceof Button))
					return;
				Button button = (Button) widget;
				if (!button.getSelection())
					return;
				Object data = button.getData();
				fullFeautre = "完全".equals(data);

				GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
				cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());
			}
		};
	}

	private void createApplyToListingPart(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		HLabel lbl = createLabel(container, SWT.NONE, "同编号清单");
		lbl.setForeground(ColorUtils.COLOR_BLUE);

		Composite featureFilterComp = new Composite(container, SWT.NONE);
		featureFilterComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridLayout featureLayout = new GridLayout(8, false);
		featureFilterComp.setLayout(featureLayout);

		// Requiring the same name is on by default; toggling it refilters the grid.
		btnWithSameName = WidgetFactory.createCheckButton(featureFilterComp, "相同名称", true,
				new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
						cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());

					}
				});

		createLabel(featureFilterComp, SWT.NONE, "项目特征过滤：");
		btnFeautreAllSame = WidgetFactory.createRadioButton(featureFilterComp, "与当前清单一致",
				featureOptionListener(), fullFeautre);
		btnFeautreAllSame.setData("完全");
		btnFeaturePartSame = WidgetFactory.createRadioButton(featureFilterComp, "部分匹配",
				featureOptionListener(), !fullFeautre);
		btnFeaturePartSame.setData("部分");

		txtFeatureFilter = WidgetFactory.createText(featureFilterComp, "", SWT.BORDER);
		txtFeatureFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFeatureFilter.setToolTipText("请输入部分或完整的项目特征");
		txtFeatureFilter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in the filter box applies the filter, like the filter button
				// does.
				if (e.character == '\r') {
					GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
					cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());

				}
			}
		});

		WidgetFactory.createButton(featureFilterComp, "过滤", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
				cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());
			}
		});

		// Clearing the text makes partial matching accept every feature.
		WidgetFactory.createButton(featureFilterComp, "清空", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				txtFeatureFilter.setText("");
				GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
				cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());
			}
		});

		Composite radioComp = new Composite(container, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2,
				1);
		radioComp.setLayoutData(gridData);

		GridLayout raidoLayout = new GridLayout(3, false);
		raidoLayout.marginWidth = 0;
		raidoLayout.marginTop = 0;
		raidoLayout.marginBottom = 0;
		raidoLayout.marginHeight = 0;

		radioComp.setLayout(raidoLayout);

		createLabel(radioComp, SWT.NONE, "目标清单下的定额：");
		// Delete is selected by default, matching remainOldQuota starting false.
		WidgetFactory.createRadioButton(radioComp, "删除", remainQuotaListener(), !remainOldQuota)
				.setData("删除");
		WidgetFactory.createRadioButton(radioComp, "保留", remainQuotaListener(), remainOldQuota)
				.setData("保留");

		// The viewer receives the constructor's coefficient map, which holds one entry for each
		// listing passed in.
		sameListingDataViewer = new SameCodeListingDataViewer();
		sameListingDataViewer.setListingMapCoef(listingMapCoef);
		cmpApplyToListing = new CheckGridComposite(container, SWT.NONE, LIST_SCHEME) {

			@Override
			public void setDataViewer() {

				getColumnGenerator().registDataViewer(Listing.class,
						sameListingDataViewer);
			}

			@Override
			public void setContentProvider() {
				getGridTreeViewer().setContentProvider(new CommonContentProvider());
			}

			@Override
			public Composite createBottomPart(Composite parent) {

				Composite container = super.createBottomPart(parent);
				createPositionPart(container);
				return container;
			}
		};
		new CostItemSearchToolTip(cmpApplyToListing.getGrid(), 2, false);
		cmpApplyToListing.setLayout(LayOutUtil.createFillGridLayout());
		cmpApplyToListing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// A row shows only if it is a Listing inside the chosen range, its feature matches, and
		// its code (and name, when required) matches the current listing.
		cmpApplyToListing.getGridTreeViewer().addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (!(element instanceof Listing))
					return false;
				Listing listing = (Listing) element;
				boolean isContainFeature = getRangeListings(listing) && containsFeature(listing);
				if (isContainFeature && isFilterSameCodeOrName(listing))
					return true;
				return false;
			}
		});
	}

	/**
	 * In exact mode the filter text is ignored and the single-line features must be equal. In
	 * partial mode an empty filter accepts every listing; otherwise the feature must contain the
	 * text, so "C30" matches any feature that includes "C30".
	 */
	protected boolean containsFeature(Listing listing) {
		// 完全相同
		if (fullFeautre)
			return listing.getSingleLineFeature().equals(currentListing.getSingleLineFeature());
		String feature = txtFeatureFilter.getText();
		if (StringUtil.isStringEmptyOrNull(feature))
			return true;
		return listing.getSingleLineFeature().contains(feature);
	}

	/**
	 * The code must always match; the name is compared only while the same-name check box is
	 * ticked.
	 */
	protected boolean isFilterSameCodeOrName(Listing listing) {
		String curListingName = currentListing.getName();
		String curListingCode = currentListing.getCode();
		if (!StringUtil.sameStr(curListingCode, listing.getCode()))
			return false;
		if (btnWithSameName.getSelection() && !StringUtil.sameStr(curListingName, listing.getName()))
			return false;
		return true;
	}

	/**
	 * For a Caption range, the listing must be among its related children, and an empty set admits
	 * nothing. For any other range, the listing's nearest owner of the range's exact class must be
	 * that same object, compared by identity.
	 */
	protected boolean getRangeListings(Listing listing) {
		if (selectedItem instanceof Caption) {
			List<BaseItem> items = selectedItem.getRelatedChildren();
			if (CollectionUtil.isEmpty(items))
				return false;
			return items.contains(listing);
		}
		Object obj = listing.getOwnerByClass(selectedItem.getClass());
		if (obj == selectedItem)
			return true;
		return false;
	}

	/**
	 * Widens the bottom bar's layout by three columns for the range label, the range text and the
	 * button.
	 */
	protected void createPositionPart(Composite container) {

		GridLayout layout = (GridLayout) container.getLayout();
		layout.numColumns += 3;
		createLabel(container, SWT.NONE, "应用范围");

		txtPosition = new HText(container, SWT.BORDER);
		txtPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPosition.setEditable(false);
		WidgetFactory.createButton(container, "选择应用范围 ", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectionPosition();
			}
		});
		txtPosition.setText(StringUtil.getStringWhetherNull(getPosition(selectedItem)));

	}

	/**
	 * Opens the range dialog on a new Project that holds the current listing's project; cancelling
	 * keeps the old range. On OK the new range item replaces selectedItem, the path text is
	 * updated, and the grid is refiltered.
	 */
	protected void doSelectionPosition() {
		Project virtualPrj = new Project();
		virtualPrj.add(SameListingUitl.getProject(currentListing));

		SelectListingRangeDialog dialog = new SelectListingRangeDialog(getShell(), virtualPrj);
		int ok = dialog.open();
		if (ok != Dialog.OK)
			return;
		selectedItem = dialog.getSelectedItem();
		txtPosition.setText(getPosition(selectedItem));
		GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
		cmpApplyToListing.getBtnCheck().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Builds a slash-separated path from the top owner down to the item. For unit-cost items,
	 * SpecListing ancestors are left out: item B under SpecListing S under P gives "P/B" for a
	 * unit cost and "P/S/B" otherwise. A null item gives "". Every owner is cast to CostItem.
	 */
	private String getPosition(CostItem item) {
		if (item == null)
			return "";
		boolean isUnitCost = CostItemUtil.isUnitCost(item);
		String result = item.getDispName();
		CostItem owner = (CostItem) item.getOwner();
		while (owner != null) {
			if (owner instanceof SpecListing && isUnitCost) {
				owner = (CostItem) owner.getOwner();
				continue;
			}
			result = owner.getDispName() + "/" + result;
			owner = (CostItem) owner.getOwner();
		}
		return result;
	}

	/**
	 * Order matters: first the expression check, then the check that at least one quota and one
	 * listing are selected, then collecting rows and applying locks, then running the commands.
	 */
	@Override
	protected void okPressed() {
		if (StringUtil.sameStr(UNABLE_TO_CALC, txtResult.getText())) {
			openInformation("工程量表达式无法计算,不能进行工程量的设置。");
			txtExpr.setFocus();
			txtExpr.selectAll();
			return;
		}
		if (!validate())
			return;
		final List<QuotasOfSameListing> list = getSameListing();
		// 清单或项目特征被锁
		Project project = SameListingUitl.getProject(currentListing);
		// With listings or their features locked, features are never touched, whatever radio was
		// chosen.
		if (project.isListingLock() || project.isListingFeatureLock())
			type = RefListingZJDealer.ListingFeaturRefType.NONE;
		getTotalQtyExpr();
		ProgressDialog dialog = new ProgressDialog(getShell(), "应用组价到相同编号清单");
		// Checked listings are read here on the UI thread, because the runnable runs forked and
		// must not read widgets.
		final List<Listing> applyListings = getApplyListings();
		try {
			// Forked and not cancelable, so the whole macro runs to completion once started.
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("应用中…", IProgressMonitor.UNKNOWN);
					IProgressTool progressTool = new JobProgress(monitor);

					// 应用组价到相同编号清单
					List<Listing> listings = applyListings;
					ApplyQuotaToListingCommand cmmd = new ApplyQuotaToListingCommand(listings,
							currentListing, list, type, false, isAdjByListing, remainOldQuota);

					cmmd.setProgressTool(progressTool);
					cmmd.setListingMapCoef(sameListingDataViewer.getListingMapCoef());

					// Sets every target listing's calculation unit to the current listing's unit,
					// in the same macro as the quota application.
					BatchModifyCalcUnitCommand unitCommand = new BatchModifyCalcUnitCommand(listings, "calcUnit", currentListing.getCalcUnit(), (Project) currentListing.getRoot());

					UndoableCommand[] commands = null;

					if (NumberUtil.doubleIsZero(currentListing.getQty()))
						commands = new UndoableCommand[] { cmmd, unitCommand };
					else
						commands = new UndoableCommand[] { cmmd, unitCommand };

					ProgressMacroCommand macroCommands = new ProgressMacroCommand("应用组价到相同编号清单", progressTool);
					// One unit of progress per quota and per target listing, so 3 quotas and 5
					// listings give 8.
					macroCommands.setRedoWorkCount(list.size() + listings.size());
					macroCommands.setUndoWorkCount(list.size() + listings.size());

					macroCommands.addCommands(commands);
					execute(macroCommands);

					monitor.done();
				}
			});

			// On success the listing grid is refreshed, but the dialog stays open because
			// super.okPressed is not called; the exit button closes it.
			openInformation("应用成功！");
			listingGridComposite.refreshData();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String getTotalQtyExpr() {
		return txtExpr.getText();
	}

	/**
	 * Returns the live row objects of the checked quotas. In by-quota mode each one first gets its
	 * adjusted quantity reset from its result quantity.
	 */
	private List<QuotasOfSameListing> getSameListing() {
		List<QuotasOfSameListing> list = new ArrayList<QuotasOfSameListing>();

		for (GridItem item : cmpQuotas.getGrid().getItems()) {
			if (!item.getChecked())
				continue;
			Object data = item.getData();
			if (!(data instanceof QuotasOfSameListing))
				continue;
			QuotasOfSameListing sameListing = (QuotasOfSameListing) data;
			// ------- 根据定额调整工程量的时候需要设置调整工程量
			if (!isAdjByListing)
				resetQuotaAdjQty(sameListing);
			list.add(sameListing);
		}
		return list;
	}

	/**
	 * Parses the row's result quantity and rounds it to the quota's Qty precision, so 12.3456 at
	 * precision 2 becomes 12.35. It then clears the numeric coefficient and empties the expression
	 * coefficient. The result quantity must be a number, or Double.valueOf throws.
	 */
	private void resetQuotaAdjQty(QuotasOfSameListing sameListing) {
		Quota quota = sameListing.getQuota();

		// ----------------- 确定定额工程量显示精度用于确定结果四舍五入精度 ----------------
		int dec = getPrecision(quota);

		String resultQty = sameListing.getResultQty();
		sameListing.setAdjQty(FuncMath.roundFloatTo(Double.valueOf(resultQty), dec));
		sameListing.setCoef(null);
		sameListing.setExpCoef("");

	}

	/**
	 * Uses the precision of the project that owns the quota, or that of the active project when
	 * the quota has no project root.
	 */
	private int getPrecision(Quota quota) {
		IBaseItem root = quota.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			return project.getProjectParam().getPrecision(quota, "Qty");
		} else {
			// 定额未添加到工程,此时取当前活动工程
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			return project.getProjectParam().getPrecision(quota, "Qty");
		}
	}

	/**
	 * The quota check comes first, so with nothing checked anywhere only the quota message
	 * appears.
	 */
	private boolean validate() {
		if (!checkedGrid(cmpQuotas.getGrid())) {
			openInformation("请选择定额！");
			return false;
		}
		if (!checkedGrid(cmpApplyToListing.getGrid())) {
			openInformation("请选择要应用的清单！");
			return false;

		}
		return true;
	}

	/**
	 * In by-listing mode the batch coefficient goes to the target listings instead. Otherwise
	 * every checked quota gets the expression, and its adjusted quantity becomes its base times
	 * the coefficient.
	 */
	private void doBatchSetCoef() {
		if (isAdjByListing) {
			doBatchSetListingCoef();
			return;
		}
		if (!checkedGrid(cmpQuotas.getGrid())) {
			openInformation("请选择要设置系数的定额！");
			return;
		}
		// Returning the marker text makes the input dialog show it as an error and block OK; null
		// accepts the input.
		InputCommonDialog dialog = new InputCommonDialog(getShell(), "批量设置系数", "请输入系数", "1",
				new IInputValidator() {

					@Override
					public String isValid(String newText) {
						String result = SameListingUitl.calcExpResult(newText,
								SameListingUitl.getPrecision(currentListing));
						if (StringUtil.sameStr(UNABLE_TO_CALC, result))
							return result;
						return null;
					}
				});

		int ok = dialog.open();
		// Any other close leaves the coefficients unchanged.
		if (ok != Window.OK)
			return;
		String value = dialog.getValue();
		for (GridItem item : cmpQuotas.getGrid().getItems()) {
			if (!item.getChecked())
				continue;
			QuotasOfSameListing quotaSame = (QuotasOfSameListing) item.getData();
			quotaSame.setExpCoef(value);
			if (StringUtil.isStringEmptyOrNull(value))
				quotaSame.setCoef(quotaSame.getExpCoef().getValue());
			// The base is the original listing quantity when the row is listing-based, otherwise
			// the quota's own quantity; a base of 4 with coefficient 1.5 gives 6.
			Double qty = 0d;
			if (quotaSame.isListingQty())
				qty = quotaSame.getOrgListingQty() * quotaSame.getCoef();
			else
				qty = quotaSame.getQuota().getQty() * quotaSame.getCoef();
			quotaSame.setAdjQty(qty);
		}
		GridUtil.refreshGrid(cmpQuotas.getGridTreeViewer());
	}

	/**
	 * Writes the entered expression into each checked listing's coefficient and evaluates it to
	 * five decimals through roundCalc. Each checked listing is expected to have a map entry.
	 */
	private void doBatchSetListingCoef() {
		if (!checkedGrid(cmpApplyToListing.getGrid())) {
			openInformation("请选择要设置系数的清单！");
			return;
		}
		InputCommonDialog dialog = new InputCommonDialog(getShell(), "批量设置系数", "请输入系数", "1",
				new IInputValidator() {

					@Override
					public String isValid(String newText) {
						String result = SameListingUitl.calcExpResult(newText,
								SameListingUitl.getPrecision(currentListing));
						if (StringUtil.sameStr(UNABLE_TO_CALC, result))
							return result;
						return null;
					}
				});

		int ok = dialog.open();
		if (ok != Window.OK)
			return;
		String value = dialog.getValue();
		GridItem[] items = cmpApplyToListing.getGrid().getItems();
		Map<Listing, Expression> mapCoef = sameListingDataViewer.getListingMapCoef();
		for (GridItem item : items) {
			if (!item.getChecked())
				continue;
			Listing listing = (Listing) item.getData();
			Expression exp = mapCoef.get(listing);
			exp.setExpr(value);
			exp.roundCalc(null, 5);
		}
		GridUtil.refreshGrid(cmpApplyToListing.getGridTreeViewer());
	}

	/**
	 * Stops at the first checked row it finds.
	 */
	private boolean checkedGrid(Grid grid) {
		boolean checked = false;
		for (GridItem item : grid.getItems()) {
			if (item.getChecked()) {
				checked = true;
				break;
			}
		}
		return checked;
	}

	/**
	 * Checked target listings in grid order.
	 */
	private List<Listing> getApplyListings() {
		List<Listing> listings = new ArrayList<Listing>();
		for (GridItem item : cmpApplyToListing.getGrid().getItems()) {
			if (!item.getChecked())
				continue;
			Listing listing = (Listing) item.getData();
			listings.add(listing);
		}
		return listings;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("应用组价到同编号清单");
	}

	/**
	 * Clears the old selection before the new input replaces the rows.
	 */
	private void setInput(GridTreeViewer gridTreeViewer, Object data) {
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.setInput(data);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK id is labelled "apply" and the cancel id "exit", so okPressed runs on apply.
		Button btnApply = createButton(parent, IDialogConstants.OK_ID,
				"应用", false);
		btnApply.setImage(ShareIcons.getIcons("ok.png"));
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,
				"退出", false);
		btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size, 950 by 700.
		return new Point(950, 700);
	}

	/**
	 * Null text becomes an empty label through StringUtil.getStringWhetherNull.
	 */
	private HLabel createLabel(Composite composite, int style, String text) {
		HLabel lbl = new HLabel(composite, style);
		lbl.setText(StringUtil.getStringWhetherNull(text));
		return lbl;
	}

	/**
	 * Follows Window.open, but calls initData after shell.open so every widget and grid exists
	 * before data and check events reach them. registerEvent runs only when the style lacks either
	 * DIALOG_TRIM or APPLICATION_MODAL. The loop dispatches events until the shell is disposed,
	 * then returns the stored return code.
	 */
	@Override
	public int open() {
		if ((getShellStyle() & (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)) != (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL))
			registerEvent();
		Shell shell = getShell();

		if (shell == null || shell.isDisposed()) {
			shell = null;
			create();

			shell = getShell();
		}

		constrainShellSize();
		shell.open();
		initData();
		Display display = shell.getDisplay();

		while (shell != null && !shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (!display.isDisposed())
			display.update();

		return getReturnCode();
	}
}
