/*
 * Shows a dialog that lets the user move unit-project rate models between a left list and a right
 * list, then applies the rates to the project and checks the result against lower cost limits. The
 * dialog area has a rule text across the top, and below it the left list, a column of four move
 * buttons and the right list. Each move reads models from one list and passes them to the other
 * list, and only then removes them from the source list. The apply button resets the AQWMSGF
 * building branch rules for 16 or 17 quota projects, applies both lists and recalculates the
 * project. It then repeats the lower-cost check until the check passes or the user declines to
 * adjust.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CalcAQWMSGDialog extends CommonDialog{
	/**
	 * Left list, filled from calcModels; the > and >> buttons move its models to the right.
	 */
	private CalcAQWMSGCmp leftCmp;
	/**
	 * Right list, filled from hbCalcModels; the < and << buttons move its models back to the left.
	 */
	private CalcAQWMSGCmp rightCmp;
	//单独发包的工程
	private List<CalcAQWMSGModel> calcModels;
	//合并发包的单位工程
	private List<CalcAQWMSGModel> hbCalcModels;
	
	/**
	 * Project that receives the rates and is recalculated; it also supplies the precision for the
	 * lower-cost check.
	 */
	private Project project;
	/**
	 * Only stores the lists and the project; the widgets that show them are built later in
	 * createDialogArea. The style also makes the shell resizable and maximizable.
	 */
	public CalcAQWMSGDialog(Shell parentShell,
			List<CalcAQWMSGModel> calcModels,
			List<CalcAQWMSGModel> hbCalcModels,
			Project project) {
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.RESIZE|SWT.MAX);
		this.calcModels = calcModels;
		this.hbCalcModels = hbCalcModels;
		this.project = project;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		// Three columns: the message group spans all three, then the left list, the button column
		// and the right list take one column each, in the order they are created, so the create
		// calls below must keep this order.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMessagePart(composite);
		createLeftPart(composite);
		createMidPart(composite);
		createRightPart(composite);
		return composite;
	}
	
	private void createMessagePart(Composite composite) {
		Group group = new Group(composite,SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		group.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		group.setLayoutData(layoutData);
		group.setText("计算规则");
		// Read-only multi-line text whose content depends on the active project's quota type.
		final Text txtInfo = new Text(group, SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER);
		txtInfo.setLayoutData(new GridData(GridData.FILL_BOTH));
		txtInfo.setEditable(false);
		txtInfo.setText(getInfo());
		txtInfo.setForeground(ColorUtils.COLOR_BLUE);
	}
	
	private String getInfo(){
		// Reads the active project from the view, not the project field passed to the constructor.
		Project project = ProjectViewUtils.getActiveProject();
		// The 17 quota text names one more work type under the same rule; otherwise the two texts
		// are the same.
		if(CostQuotaUtil.is17CostQuota(project)){
			return "      房屋建筑与装饰工程、装配式建筑工程：发包工程建筑面积介于1-3万m2之间的，按相应费率区间插入法计算其费率（取小数点后两位，第三位四舍五入）。发包工程建筑面积按发包范围的各栋（号）建筑面积、地下室建筑面积之和计算（不计算室外总体附属建筑面积），套用同一费率；分开发包的，按分开后建筑物的建筑面积分开套用费率。";
		}else{
			return "      房屋建筑与装饰工程：发包工程建筑面积介于1-3万m2之间的，按相应费率区间插入法计算其费率（取小数点后两位，第三位四舍五入）。发包工程建筑面积按发包范围的各栋（号）建筑面积、地下室建筑面积之和计算（不计算室外总体附属建筑面积），套用同一费率；分开发包的，按分开后建筑物的建筑面积分开套用费率。";
		}
	}
	
	private void createRightPart(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing =0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMessageLabel(composite, "合并发包的单位工程");
		// Each list loads its own schema file, so the left and right tables can be set up
		// differently.
		rightCmp = new CalcAQWMSGCmp(composite, SWT.NONE, "calcAQWMSGFSchema.xml");
		rightCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightCmp.setInput(hbCalcModels);
	}

	private void createMidPart(Composite composite) {
		Composite leftOperationCom = new HComposite(composite, SWT.NONE);
		GridLayout leftOperationGL = new GridLayout();
		leftOperationGL.marginWidth = 0;
		leftOperationGL.marginHeight =0;
		leftOperationCom.setLayout(leftOperationGL);
		Button addButton = new HButton(leftOperationCom, SWT.PUSH);
		// All four buttons share one GridData instance, so each button is 60 by 25 pixels.
		GridData buttonGridData = new GridData(60,25);
		addButton.setLayoutData(buttonGridData);
		addButton.setText(">");
		addButton.setToolTipText("添加选中的单位工程计算费率");
		addButton.addSelectionListener(buildAddListener());
		
		Button removeButton = new HButton(leftOperationCom, SWT.PUSH);
		removeButton.setLayoutData(buttonGridData);
		removeButton.setText("<");
		removeButton.setToolTipText("移除选中的发包工程");
		removeButton.addSelectionListener(buildRemoveListener());
		
		Button addAllButton = new HButton(leftOperationCom, SWT.PUSH);
		addAllButton.setLayoutData(buttonGridData);
		addAllButton.setText(">>");
		addAllButton.setToolTipText("添加全部单位工程计算费率");
		addAllButton.addSelectionListener(buildAddAllListener());
		
		Button removeAllButton = new HButton(leftOperationCom, SWT.PUSH);
		removeAllButton.setLayoutData(buttonGridData);
		removeAllButton.setText("<<");
		removeAllButton.setToolTipText("移除全部发包工程");
		removeAllButton.addSelectionListener(buildRemoveAllListener());
		
	}

	private SelectionAdapter buildRemoveAllListener() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doRemoveAllAction();
			}
		};
	}

	/**
	 * Reads all right-hand models before removeAllCalcModels, so the left list receives them
	 * before the right list is cleared.
	 */
	private void doRemoveAllAction() {
		List<CalcAQWMSGModel> allCalcModels = rightCmp.getAllCalcModels();
		// An empty right list shows a notice and changes nothing.
		if(CollectionUtil.isEmpty(allCalcModels)){
			DialogAssistant.openInfomation("没有数据可移除");
			return;
		}
		
		leftCmp.detachCalcModel(allCalcModels);
		rightCmp.removeAllCalcModels();
	}

	private SelectionAdapter buildAddAllListener() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doAddAllAction();
			}
		};
	}

	/**
	 * Mirror of doRemoveAllAction: the left models go to the right list, then the left list is
	 * emptied.
	 */
	private void doAddAllAction() {
		List<CalcAQWMSGModel> allCalcModels = leftCmp.getAllCalcModels();
		if(CollectionUtil.isEmpty(allCalcModels)){
			DialogAssistant.openInfomation("没有数据可添加");
			return;
		}
		rightCmp.combineCalcModel(allCalcModels);
		leftCmp.removeAllCalcModels();
	}

	private SelectionAdapter buildRemoveListener() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doRemoveAction();
			}
		};
	}

	/**
	 * Only the models selected in the right list move; if none is selected, a notice is shown and
	 * nothing moves.
	 */
	private void doRemoveAction() {
		List<CalcAQWMSGModel> calcModels = rightCmp.getSelCalcModels();
		if(CollectionUtil.isEmpty(calcModels)){
			DialogAssistant.openInfomation("没有选中发包工程，不可移除");
			return;
		}
		leftCmp.detachCalcModel(calcModels);
		rightCmp.removeSelCalcModels();
	}

	private SelectionAdapter buildAddListener() {
		return new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doAddAction();
			}
		};
	}

	/**
	 * The selected left models are combined into the right list first and then removed from the
	 * left; if nothing is selected, nothing moves.
	 */
	private void doAddAction() {
		List<CalcAQWMSGModel> selCalcModels = leftCmp.getSelCalcModels();
		if(CollectionUtil.isEmpty(selCalcModels)){
			DialogAssistant.openInfomation("没有选中合并发包的单位工程，不可添加");
			return;
		}
		rightCmp.combineCalcModel(selCalcModels);
		leftCmp.removeSelCalcModels();
	}

	private void createLeftPart(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing =0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMessageLabel(composite, "单独发包的单位工程");
		leftCmp = new CalcAQWMSGCmp(composite, SWT.NONE, "calcLeftAQWMSGFSchema.xml");
		leftCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftCmp.setInput(calcModels);
	}

	/**
	 * Title row with two columns: the caption, then a separator that fills the remaining width.
	 */
	private void createMessageLabel(Composite parent, String message) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout(2,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(composite,SWT.NONE);
		label.setText(message);
		Label separator = WidgetFactory.createHorizontalSeparator(composite);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	}

	protected void configureShell(Shell newShell) {
		newShell.setText("计算安全文明施工费率");
		super.configureShell(newShell);
	}

	/**
	 * Fixed starting size of 870 by 600 pixels; the shell can still be resized or maximized.
	 */
	protected Point getInitialSize() {
		return new Point(870,600);
	}
	
	/**
	 * Delegates to the base class's custom button bar instead of the default one.
	 */
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, labelled as the apply action, and it leads to okPressed.
		createButton(parent, IDialogConstants.OK_ID,"应用费率", true);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		Label lbl = new Label(parent , SWT.NULL);
		lbl.setText("应用费率后，如果安全文明施工费仍低于最低限价要求，请使用“比例调整限价”!");
		lbl.setForeground(ResourceManager.getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Decimal places configured for "StepCost.Total", which the lower-cost check uses as its
	 * precision.
	 */
	private int getStepCostDec(){
		IProjectParam projectParam = project.getProjectParam();
		return projectParam.getPrecision("StepCost.Total");
	}
	
	/**
	 * The rates are applied once, and only the lower-cost check may repeat after that.
	 */
	protected void okPressed() {
		applyAQWMSGF();
		AQWMSGFLowerCost lowerCost = new AQWMSGFLowerCost(project);
		boolean hasError = false;
		// Each pass checks the lower costs again. If an error remains, the user is asked;
		// accepting applies the lower costs with false and runs the check again. Declining
		// refreshes the tab and closes the dialog without the final information message. The loop
		// ends only when the check reports no error.
		do {
			hasError = lowerCost.checkLowerCost(getStepCostDec());
			if(hasError){
				if(openQuestion(lowerCost.getInfo())){
					lowerCost.applyLowerCosts(false);
				}else{
					ProjectViewUtils.refreshFocusTabItem();
					super.okPressed();
					return;
				}
			}
		} while(hasError);
		// Reached only when the check passes; it shows the check's info, refreshes the focused tab
		// and closes the dialog.
		openInformation(lowerCost.getInfo());
		ProjectViewUtils.refreshFocusTabItem();
		super.okPressed();
	}

	/**
	 * 应用计算好的费率
	 */
	private void applyAQWMSGF() {
		// Clears the project's cached tuples, if a cache exists, before the new rates are applied.
		Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();
		if(cachFBUnitProjects != null){
			cachFBUnitProjects.clear();
		}
		ProgressDialog dialog = new ProgressDialog(getShell(), "应用安全文明施工费费率");
		try {
			// The steps run in a fixed order. Default rules are restored first, so the list rates
			// applied next are not reset afterwards. Then both lists apply their rates, and
			// finally the project is notified and recalculated.
			dialog.run(true, false, new IRunnableWithProgress(){
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在应用费率…", IProgressMonitor.UNKNOWN);
					restoreFWJZGC_AQWMF_Rate();
					rightCmp.applyAQWMSGF(project);
					leftCmp.applyAQWMSGF(project);
					project.calcNotify(project,IMessage.MsgType.DOWNMSG_TYPE);
					project.calc();
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 将房屋建筑与装饰工程分支下的AQWMSGF规则还原为默认值
	private void restoreFWJZGC_AQWMF_Rate() {
		// Does nothing unless the project uses the 16 or 17 cost quota.
		if(!project.is16Or17CostQuota()) return;
		Tuples<String, List<RuleList>> rateRuleTuples = project.getRateRuleTuples();
		List<Tuple<String, List<RuleList>>> tuples = rateRuleTuples.getTuples();
		for (Tuple<String, List<RuleList>> tuple : tuples) {
			List<RuleList> rules = tuple.right();
			for (RuleList ruleList : rules) {
				// For each rule list that holds an AQWMSGF rule, the items of its building and
				// decoration sub-category branch are reset to their defaults. Lists without the
				// rule, or without that branch, are skipped.
				int index = ruleList.indexOf("AQWMSGF");
				if(index >= 0){
					Rule aqwmsgf = ruleList.getItem(index);
					Rule branch = aqwmsgf.getBranch("单位工程子类别","房屋建筑与装饰工程");
					if(branch != null){
						List<Rule> items = branch.getItems();
						if(items != null){
							for (Rule rule : items) {
								rule.useDefaultValue();
							}
						}
					}
				}
			}
		}
	}

}
