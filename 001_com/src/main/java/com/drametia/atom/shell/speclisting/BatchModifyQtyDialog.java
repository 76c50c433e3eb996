/*
 * Dialog for batch-adjusting quantities: the user types a numeric expression, sees its evaluated
 * and rounded value while typing, and on OK applies it to the chosen listings and/or quotas.
 * createDialogArea builds the widgets, and adjustUI sets the scope checkboxes from the project and
 * the two lists. Each edit of the text runs calcExpResult, which writes a preview into txtResult.
 * okPressed reads that preview text back as its error flag, then applyQtyExpr hands the raw
 * expression to ApplyQtyExprCommand inside a progress dialog, and the project is recalculated
 * afterwards.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IProjectParam;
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
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.ApplyQtyExprCommand;
import com.drametia.atom.shell.util.project.BatchSetQtyAction;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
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

/**
 * 批量修改工程量对话框
 */
public class BatchModifyQtyDialog extends CommonDialog {
	
	/**
	 * Shown in txtResult when parsing or evaluation fails; okPressed compares txtResult's text
	 * against this exact string to refuse the adjustment.
	 */
	private static final String UNABLE_TO_CALC = "无法计算";
	private static final String EXPR_EMPTY = "请输入调整值表达式";
	/**
	 * 调整方式
	 */
	private String operation;
	private CostItem item;
	private Project project;
	/**
	 * The list object passed in by the caller; adjustUI may clear it when listings are locked,
	 * which empties the caller's list too.
	 */
	private List<Listing> listings;
	private List<Quota> quotas;
	
	/**
	 * The same invoker is passed to both analyze and calc, so parsing and evaluation resolve
	 * function names the same way.
	 */
	private FunctionInvoker fi = new FunctionInvoker();
	/**
	 * Throws on every name lookup, so any expression that refers to a variable fails during
	 * evaluation and the preview shows UNABLE_TO_CALC.
	 */
	private IScript emptyEnv = new EmptyEnv(){

		@Override
		public IScript getObjectByName(String name) {
			throw new ExpressionFormatException("不支持变量计算");
		}

		@Override
		public Double getValueByName(String name) {
			throw new ExpressionFormatException("不支持变量计算");
		}
		
	};
	
	/**
	 * setItem must be called before the dialog area is created, because adjustUI reads item only
	 * once, when the description label is built.
	 */
	public BatchModifyQtyDialog(Shell parentShell, Project project,
			List<Listing> listings, List<Quota> quotas) {
		super(parentShell);
		this.project = project;
		this.listings = listings;
		this.quotas = quotas;
	}

	public void setItem(CostItem item) {
		this.item = item;
	}
	
	/**
	 * Recomputes the preview from the current text whenever one of the operation radios is
	 * selected.
	 */
	private SelectionListener listener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			calcExpResult(text.getText());
		}

	};
	private Label despLabel;
	private Button listingButton;
	private Button quotaButton;
	private Text text;
	private Button multiplyButton;
	private Button divideButton;
	private Button equalButton;
	private Label warningLabel;
	private Text txtResult;
	private List<Button> operationRadios;

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		despLabel = new Label(composite, SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.verticalIndent = 5;
		despLabel.setLayoutData(gridData);
		
		createRangeButtons(composite);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("请输入调整工程量");
		
		text = new Text(composite, SWT.BORDER);
		text.setFont(ResourceManager.getFont("宋体", 16, SWT.NORMAL));
		GridData gridData1 = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		gridData1.heightHint = 80;
		text.setLayoutData(gridData1);
		// The text is set before the modify listener is attached, so this initial empty value does
		// not trigger a calculation.
		text.setText("");
		text.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				calcExpResult(text.getText());
			}
		});
		
		// The result area must exist before any text edit, because calcExpResult writes into
		// txtResult.
		createResultArea(composite);
		
		warningLabel = new Label(composite, SWT.NONE);
		warningLabel.setForeground(ResourceManager.getColor(0, 0, 255));
		// Runs after warningLabel is created, because the listing-lock branch writes a warning
		// into it.
		adjustUI();
		text.setFocus();
		text.selectAll();
		return composite;
	}
	
	private void createResultArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		Label label = new HLabel(composite, SWT.NONE);
		label.setText("计算结果");
		label.setForeground(ResourceManager.getColor(0, 0, 255));
		label.setFont(ResourceManager.getFont("宋体", 12, SWT.BOLD));
		txtResult = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY
		    | SWT.BORDER);
		txtResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtResult.setFont(ResourceManager.getFont("宋体", 12, SWT.NORMAL));
		txtResult.setText(EXPR_EMPTY);
	}

	private void createRangeButtons(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.verticalIndent = 5;
		group.setLayoutData(gridData);
		group.setText("可选范围");
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.justify = true;
		group.setLayout(rowLayout);
		
		// Starts unchecked; adjustUI either checks it or disables it, depending on the project and
		// the lists.
		listingButton = new Button(group, SWT.CHECK);
		listingButton.setText("清单");
		
		quotaButton = new Button(group, SWT.CHECK);
		quotaButton.setText("定额");
		
	}

	private void createOperationRadioButtons(Composite composite) {
		Composite adjGrp = new Composite(composite, SWT.NONE);
		adjGrp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 0;
		adjGrp.setLayout(gridLayout);
		Label label = new Label(adjGrp, SWT.NONE);
		label.setText("调整方式");
		equalButton = new Button(adjGrp, SWT.RADIO);
		equalButton.setText("工程量＝调整值");
		// Each radio stores a format string that updateResultLabel fills with calcResult.
		equalButton.setData("%s");
		equalButton.setSelection(true);
		multiplyButton = new Button(adjGrp, SWT.RADIO);
		multiplyButton.setText("工程量×调整值");
		multiplyButton.setData("原工程量×%s");
		divideButton = new Button(adjGrp, SWT.RADIO);
		divideButton.setText("工程量÷调整值");
		divideButton.setData("原工程量÷%s");
		
		Label label1 = new Label(composite, SWT.NONE);
		label1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		label1.setText("调整值【可为表达式，例如 4+5*3】：");
		// createList returns a growable ArrayList, so clearRadios can later call clear() on it.
		operationRadios = createList(equalButton,multiplyButton,divideButton);
		for (Button button : operationRadios) {
			button.addSelectionListener(listener);
		}
	}
	
	private <T> List<T> createList(T...items){
		List<T> list = new ArrayList<T>(items.length);
		for (T item : items){
			list.add(item);
		}
		return list;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量调整工程量");
	}
	@Override
	protected Point getInitialSize() {
		return new Point(550, 350);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "调整(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}
	
	/**
	 * Holds the last successfully formatted value; a failed calculation leaves it unchanged.
	 */
	private String calcResult = "";

	/**
	 * The preview goes to txtResult, with no side effects on the project. Example: "4+5*3"
	 * evaluates to 19, which is then rounded with the precision from getPrecision and formatted.
	 */
	private void calcExpResult(String text) {
		// Blank or whitespace-only input skips parsing and shows the prompt text instead of an
		// error.
		if ("".equals(text.trim())) {
			txtResult.setText(EXPR_EMPTY);
			return;
		}
		int dec = getPrecision(project);
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		String rpn = null;
		try {
			// The first stage turns the text into rpn; a syntax error ends here with
			// UNABLE_TO_CALC.
			rpn = ea.analyze(text, fi);
		} catch (ExpressionFormatException e) {
			txtResult.setText(UNABLE_TO_CALC);
			return;
		}
		try {
			// The second stage evaluates rpn; variable lookups reach emptyEnv and throw, which is
			// caught below.
			double result = new ExpressionCalculator().calc(rpn, fi, emptyEnv);
			result = FuncMath.roundFloatTo(result, dec);
			calcResult = StringUtil.formatDecimalByDef(result);
			txtResult.setText(calcResult);
		} catch (ExpressionFormatException e) {
			txtResult.setText(UNABLE_TO_CALC);
		}
	}
	
	/**
	 * Example: when calcResult is "19" and the multiply radio is selected, the text becomes
	 * "原工程量×19".
	 */
	private void updateResultLabel(){
		for (Button button : operationRadios) {
			if (button.getSelection()) {
				String format = (String) button.getData();
				txtResult.setText(String.format(format, calcResult));
				break;
			}
		}
	}

	@Override
	protected void okPressed() {
		// The checks run in order: scope, then non-empty text, then a computable preview, and each
		// failure keeps the dialog open.
		if (!listingButton.getSelection() && !quotaButton.getSelection()) {
			DialogAssistant.openInfomation("请选择应用范围");
			return;
		}
		
		if ("".equals(text.getText().trim())) {
			DialogAssistant.openInfomation("请填写要调整的量");
			text.setFocus();
			return;
		}
		// Relies on txtResult still holding the result of the latest edit, since the expression is
		// not re-evaluated here.
		if (UNABLE_TO_CALC.equals(txtResult.getText())) {
			DialogAssistant.openInfomation("要调整的量无法计算，不能进行调整");
			text.setFocus();
			return;
		}
		
		// Replaces quotas with the list returned by BatchSetQtyAction.getNeedAjustquotas, so only
		// that list's entries are counted and passed to the command.
		quotas = BatchSetQtyAction.getNeedAjustquotas(quotas);
		applyQtyExpr();
		// Recalculation runs after the command whether or not applyQtyExpr finished without an
		// exception.
		project.calc();
		// Detaches the shared listener from the radios before the dialog closes.
		clearRadios();
		super.okPressed();
	}
	
	private void clearRadios(){
		// Returns early when the radio list was never built.
		if (operationRadios == null) {
			return;
		}
		for (Button button : operationRadios) {
			button.removeSelectionListener(listener);
		}
		operationRadios.clear();
	}
	
	protected void cancelPressed() {
		clearRadios();
		super.cancelPressed();
	}

	private void applyQtyExpr(){
		// Widget values are read here on the UI thread and captured as finals, so the runnable
		// does not touch any widgets.
		final String value = text.getText().trim();
		final boolean applyToListing = listingButton.getSelection();
		final boolean applyToQuota = quotaButton.getSelection();
		ProgressDialog dialog = new ProgressDialog(getShell(), "设置工程量");
		try {
			// Each listing or quota selected for the change counts as one unit of work for the
			// monitor.
			dialog.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					IProgressTool progressTool = new JobProgress(monitor);
					int size = 0;
					if (applyToListing) {
						size += listings.size();
					}
					if (applyToQuota) {
						size+= quotas.size();
					}
					// With nothing in scope, the runnable returns without starting a task or
					// running the command.
					if (size==0) {
						return;
					}
					monitor.beginTask("批量调整工程量中…", size);
					// The command receives the raw expression text, not calcResult, so the value
					// is evaluated again inside the command.
					execute(new ApplyQtyExprCommand(applyToListing, applyToQuota, listings, quotas, value, progressTool));
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// Failures are only printed; okPressed then goes on to recalculate the project and
			// close the dialog.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void adjustUI(){
		// Listing scope is unavailable for quota-pricing projects or when no listings were passed
		// in.
		boolean hideListingRelated = project.isQuotaPricingType() || listings.isEmpty();
		if (hideListingRelated) {
			listingButton.setEnabled(false);
		}else{
			listingButton.setSelection(true);
		}
		
		if (quotas.isEmpty()) {
			quotaButton.setEnabled(false);
		}else {
			quotaButton.setSelection(true);
		}
		
		// Example: with no item, a non-quota-pricing project and both lists non-empty, the label
		// reads "选中的清单定额中所有".
		if(item!=null){
			despLabel.setText(String.format("【%s】下所有", item.getName()));
		} else {
			StringBuilder sb = new StringBuilder("选中的");
			if (!hideListingRelated) {
				sb.append("清单");
			}
			if(!quotas.isEmpty()){
				sb.append("定额");
			}
			sb.append("中所有");
			despLabel.setText(sb.toString());
		}
		// A listing lock overrides the earlier defaults: it unchecks and disables listing scope
		// and empties the listings list, so the command has no listings to change.
		if (!project.isQuotaPricingType() && project.isListingLock()) {
			listingButton.setEnabled(false);
			listingButton.setSelection(false);
			listings.clear();
			warningLabel.setText("注意：工程中清单被锁定，无法修改其工程量");
		}
	}
	
	private int getPrecision(Project project){
		IProjectParam projectParam = project.getProjectParam();
		// Fresh Listing and Quota instances are used only as keys for the per-type precision of
		// the "Qty" field.
		int listingPrecision = projectParam.getPrecision(new Listing(), "Qty");
		int quotaPrecision = projectParam.getPrecision(new Quota(), "Qty");
		int listingDec = -2;
		int quotaDec = -2;
		// Only one branch runs, and listing scope takes priority when both boxes are checked; the
		// value for the other type stays at -2, and the smaller of the two is returned.
		if (listingButton.getSelection()) {
			listingDec = listingPrecision;
		}else if (quotaButton.getSelection()) {
			quotaDec = quotaPrecision;
		}
		return Math.min(listingDec, quotaDec);
	}
}
