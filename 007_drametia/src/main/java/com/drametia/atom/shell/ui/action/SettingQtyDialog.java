/*
 * Lets the user set quantities for a batch of listings and quotas in a project, either by applying
 * a coefficient to the contract quantity or by taking the unfinished quantity. Building the dialog
 * area creates the scope check boxes, the two mode radios and the coefficient group. adjustUI then
 * drops lists whose quantities the project locks and decides which scopes can be chosen. Each edit
 * of the coefficient text is evaluated into result and resultValid. okPressed checks these and the
 * scope, then applyQtyCoef packs the choices into an ApplyQtyCoefItem, runs a SettingQtyCommand
 * under a progress dialog, and the project is recalculated.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.item.ApplyQtyCoefItem;
import com.drametia.atom.shell.command.speclisting.SettingQtyCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingQtyDialog extends CommonDialog {

	private String operation; // 调整类别
	private CostItem item; // 清单下所有
	private Project project;
	private List<Listing> listings;
	private List<Quota> quotas;
	/**
	 * Shared by the analyzer and the calculator in calcExpResult, so both steps resolve functions
	 * through the same invoker.
	 */
	private FunctionInvoker fi = new FunctionInvoker();
	/**
	 * Starts true, may be changed by the second constructor, and is set back to true whenever the
	 * × or ÷ radio is picked; the zero-divisor check in okPressed runs only while it is true.
	 */
	private boolean mulCoef = true;
	/**
	 * True for the × radio and false for ÷; the default matches × being created selected.
	 */
	private boolean isMul = true;

	private Group rangeGroup;
	private Group coefGroup;
	/**
	 * Any variable name in the expression throws, so only constant expressions such as 1.05 or 2/3
	 * produce a result; an expression with a name is marked invalid.
	 */
	private IScript emptyEnv = new EmptyEnv() {
		@Override
		public IScript getObjectByName(String name) {
			throw new ExpressionFormatException("不支持变量计算");
		}

		@Override
		public Double getValueByName(String name) {
			throw new ExpressionFormatException("不支持变量计算");
		}
	};

	private Button listingButton;
	private Button quotaButton;
	private Button coefButton1;
	private Button coefButton3;

	private Button remainButton;
	private Text text;
	private Label warningLabel;

	/**
	 * Last value that evaluated, rounded; it is kept when the text is blanked or later fails to
	 * evaluate, and is passed unchanged to applyQtyCoef.
	 */
	private double result = 0.00;
	/**
	 * calcExpResult sets this false before parsing and true only after a value is computed, and
	 * leaves it unchanged for blank text.
	 */
	private boolean resultValid = true;

	/**
	 * The lists are kept by reference; adjustUI clears them in place when the project locks their
	 * quantities, so the caller's lists are emptied too.
	 */
	public SettingQtyDialog(Shell parentShell, Project project, List<Listing> listings, List<Quota> quotas) {
		super(parentShell);
		this.project = project;
		this.listings = listings;
		this.quotas = quotas;
	}

	public SettingQtyDialog(Shell parentShell, Project project, List<Listing> listings, List<Quota> quotas,
			boolean mulCoef) {
		this(parentShell, project, listings, quotas);
		this.mulCoef = mulCoef;
	}

	/**
	 * Must be called before the dialog area is built, because adjustUI reads item only then to
	 * title the scope group.
	 */
	public void setItem(CostItem item) {
		this.item = item;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// 表格可选范围
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		createRangeButtons(composite);
		// 类别按钮选择
		createSettingType(composite);

		// 工程量系数设定
		createQtyCoef(composite);
		// adjustUI writes the lock message into this label and sets up the buttons and range group
		// made above, so it must run after all of them exist.
		warningLabel = new Label(composite, SWT.NONE);
		warningLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		adjustUI();

		return composite;
	}

	private void createSettingType(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		// Created selected, so the coefficient group starts visible; radios sharing a composite
		// are mutually exclusive in SWT.
		WidgetFactory.createRadioButton(composite, "合同工程量系数->工程量", buildRemainListener(), true);
		remainButton = WidgetFactory.createRadioButton(composite, "未完成工程量->工程量", buildRemainListener());
	}

	private SelectionListener buildRemainListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Hides the coefficient group in unfinished-quantity mode, where okPressed also
				// skips the text checks.
				coefGroup.setVisible(!remainButton.getSelection());
			}
		};
	}

	private void createRangeButtons(Composite composite) {
		rangeGroup = new Group(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.verticalIndent = 5;
		rangeGroup.setLayoutData(gridData);
		rangeGroup.setText("可选范围");
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.justify = true;
		rangeGroup.setLayout(rowLayout);
		// Both boxes start checked; adjustUI then unchecks and disables whichever scope has
		// nothing left to adjust.
		listingButton = WidgetFactory.createCheckButton(rangeGroup, "清单", true, null);
		quotaButton = WidgetFactory.createCheckButton(rangeGroup, "定额(清单结算模式或关联定额工程量系数不会被调整)",
				true, null);
	}

	private void createQtyCoef(Composite composite) {
		coefGroup = new HGroup(composite, SWT.NONE);
		coefGroup.setText("合同工程量系数->工程量");
		GridLayout layout = new GridLayout(6, false);
		layout.verticalSpacing = 10;
		coefGroup.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(coefGroup);
		Label label = new Label(coefGroup, SWT.NONE);
		label.setText("工 程 量 = 合同工程量");
		label.setFont(ResourceManager.getFont("宋体", 13, SWT.NONE));
		Group group1 = new Group(coefGroup, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
		gridData.verticalIndent = 1;
		group1.setLayoutData(gridData);
		GridLayout rowLayout = new GridLayout();
		group1.setLayout(rowLayout);
		coefButton1 = WidgetFactory.createRadioButton(group1, "×", coefButtonListener(), true);
		coefButton3 = WidgetFactory.createRadioButton(group1, "÷", coefButtonListener());
		text = new Text(coefGroup, SWT.BORDER);
		text.setFont(ResourceManager.getFont("宋体", 16, SWT.NONE));
		GridData gridData1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData1.heightHint = 50;
		text.setLayoutData(gridData1);
		text.setText("");
		// Re-evaluates on every keystroke, so result and resultValid follow the current text
		// except when it is blank.
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				calcExpResult(text.getText());

			}

		});
	}

	private SelectionListener coefButtonListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT sends a selection event to the radio losing selection as well as to the one
				// gaining it; testing which button is now selected makes both events set the same
				// state.
				if (coefButton1.getSelection()) {
					mulCoef = true;
					isMul = true;
				} else if (coefButton3.getSelection()) {
					mulCoef = true;
					isMul = false;
				}
			}
		};
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("调整工程量");
	}

	protected Point getInitialSize() {
		return new Point(550, 300);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "调整(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}

	private void calcExpResult(String text) {
		// Blank text leaves result and resultValid as they were; okPressed rejects blank text
		// outside unfinished-quantity mode.
		if ("".equals(text.trim()))// 空表达式
			return;
		// Marked invalid first, so either failure below leaves it false.
		resultValid = false;
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		String rpn = null;
		try {
			rpn = ea.analyze(text, fi);
		} catch (ExpressionFormatException e) {
			return;
		}

		try {
			// emptyEnv throws on any variable name, so an expression such as a*2 lands in the
			// catch below and stays invalid.
			result = new ExpressionCalculator().calc(rpn, fi, emptyEnv);
			result = FuncMath.roundFloatTo(result, -5);// 保留5位小数
			resultValid = true;

		} catch (ExpressionFormatException e) {
			// 表达式无法计算时标记结果无效
		}

	}

	protected void okPressed() {
		// Checks run in order: a scope is chosen, then non-blank text and a valid result unless in
		// unfinished-quantity mode, then a non-zero divisor; each failure shows a message and
		// keeps the dialog open.
		if (!listingButton.getSelection() && !quotaButton.getSelection()) {
			DialogAssistant.openInfomation("请选择应用范围");
			return;
		}
		if ("".equals(text.getText().trim()) && !remainButton.getSelection()) {
			DialogAssistant.openInfomation("请填写要调整的系数");
			text.setFocus();
			return;
		}
		if (!resultValid && !remainButton.getSelection()) {
			DialogAssistant.openInfomation("系数表达式无效，请检查");
			text.setFocus();
			return;
		}
		// The zero check uses the last value that evaluated; outside remaining-quantity mode this
		// is the value of the current text.
		if (mulCoef && !isMul && NumberUtil.doubleIsZero(result)) {
			DialogAssistant.openInfomation("要除的系数为0，不能进行调整");
			text.setFocus();
			return;
		}
		// The value is applied before the project is recalculated and the dialog closes; in
		// unfinished-quantity mode result is passed as whatever it last held, 0.00 if nothing ever
		// evaluated.
		applyQtyCoef(result);
		project.calc();
		super.okPressed();
	}

	protected void cancelPressed() {
		super.cancelPressed();
	}

	private void applyQtyCoef(double value) {
		// Widget states are read into final locals before the run, so the anonymous runnable can
		// capture them and reads plain values rather than widgets.
		final boolean applyToListing = listingButton.getSelection();
		final boolean applyToQuota = quotaButton.getSelection();
		final boolean isRemainQty = remainButton.getSelection();
		ProgressDialog dialog = new ProgressDialog(getShell(), "设置工程量");
		final double v2 = value;
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// One progress unit per listing and per adjustable quota in the chosen scopes;
					// for example 3 listings and 5 quotas, 2 of them filtered out, with both
					// scopes checked give 6.
					int size = 0;
					if (applyToListing)
						size += listings.size();
					// The filtered quota list is built even when quotas are not applied and is
					// handed to the item either way.
					List<Quota> needAjustquotas = getNeedAjustquotas();
					if (applyToQuota)// 可以调整工程量系数的定额
						size += needAjustquotas.size();
					monitor.beginTask("批量调整工程量中…", size);
					IProgressTool progressTool = new JobProgress(monitor);

					ApplyQtyCoefItem item = generateApplyQtyCoefItem(v2, applyToListing, applyToQuota, needAjustquotas,
							progressTool);

					execute(new SettingQtyCommand(item, isRemainQty));
					monitor.done();
				}

				private ApplyQtyCoefItem generateApplyQtyCoefItem(double value, boolean applyToListing,
						boolean applyToQuota, List<Quota> needAjustquotas, IProgressTool progressTool) {
					ApplyQtyCoefItem item = new ApplyQtyCoefItem();
					item.setApplyToListing(applyToListing);
					item.setApplyToQuota(applyToQuota);
					item.setListings(listings);
					item.setQuotas(needAjustquotas);
					item.setValue(value);
					item.setOperation(operation);
					item.setProgressTool(progressTool);
					item.setMulCoef(mulCoef);
					item.setMul(isMul);
					return item;
				}

			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private List<Quota> getNeedAjustquotas() { // 只调整工程量可修改且无关联工程量的定额
		// Returns a new list in the original order, empty when there are no quotas; the quotas
		// field is not changed here.
		List<Quota> needAdjQuotas = new ArrayList<Quota>();
		if (CollectionUtil.isEmpty(quotas))
			return needAdjQuotas;
		for (Quota quota : quotas) {
			if (!QuotaModifyJudgeService.isQtyModifiable(quota) || quota.hasRefQtyItem())
				continue;
			needAdjQuotas.add(quota);
		}
		return needAdjQuotas;
	}

	private void adjustUI() {
		/**
		 * 锁定判断
		 */
		StringBuilder sb = new StringBuilder();
		// Listing quantities count as locked only when the project is not of quota pricing type
		// and either listing lock is set; clearing the list makes later checks treat it as empty.
		if (!listings.isEmpty()
				&& !project.isQuotaPricingType()
				&& (project.isListingLock() || project.isListingQtyLock())) {
			listings.clear();
			sb.append("清单");
		}
		if (!quotas.isEmpty() && project.isQuotaQtyLock()) {
			quotas.clear();
			sb.append("定额");
		}
		// When both lists are locked the two names are joined, so the message names 清单定额.
		if (!StringUtil.isStringEmptyOrNull(sb.toString())) {
			warningLabel.setText(String.format("注意：工程中%s工程量被锁定，无法修改其工程量", sb.toString()));
		}

		// Listings can't be chosen under quota pricing or when none remain after the lock check;
		// in both branches the quota box is disabled and unchecked only when no quotas remain, and
		// is otherwise checked.
		boolean hideListingRelated = project.isQuotaPricingType() || listings.isEmpty();
		if (hideListingRelated) {
			listingButton.setEnabled(false);
			listingButton.setSelection(false);
			if (quotas.isEmpty()) {
				quotaButton.setEnabled(false);
				quotaButton.setSelection(false);
			} else {
				quotaButton.setSelection(true);
			}
		} else {
			listingButton.setSelection(true);
			if (quotas.isEmpty()) {
				quotaButton.setEnabled(false);
				quotaButton.setSelection(false);
			} else {
				quotaButton.setSelection(true);
			}
		}
		if (item != null)// 按指定项目调整
			rangeGroup.setText(String.format("【%s】下所有", item.getName()));
		else {
			// Built from what remains selectable: with listings and quotas both present the title
			// is 选中的清单定额中所有, and with only quotas it is 选中的定额中所有.
			sb = new StringBuilder("选中的");
			if (!hideListingRelated)
				sb.append("清单");
			if (!quotas.isEmpty())
				sb.append("定额");
			sb.append("中所有");
			rangeGroup.setText(sb.toString());
		}
	}
}
