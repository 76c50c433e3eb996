/*
 * Builds the rate settings panel and turns its button clicks into changes on the root Project of
 * the current cost item. A vertical sash holds the cost setting buttons and the pricing condition
 * panel on top, with the policy file panel below. Nothing acts until setCostItem stores an item,
 * passes it to both child panels, and enables or hides controls by the project's quota version.
 * The check buttons write boolean project parameters (INSERT_BGJ, EXCLUDE_JG) and then run the
 * matching work inside a ProgressDialog; setCostItem and refreshExcludeJG read the same parameters
 * back to set the check states. The policy and condition panels call back into this class, so a
 * change made in one is reflected in the other.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.shell.costtab.action.CalcAQWMFAction;
import com.drametia.atom.shell.costtab.dialog.AdjustControlDialog;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.project.policy.PolicyComposite;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

/**
 * 费率设置面板
 */
public class RateComposite extends HComposite implements IRefreshFuncStatus {

	/**
	 * Created in createCondSetComposite during construction; setCostItem and refresh forward to
	 * it, so neither may run before the constructor has finished.
	 */
	protected CondSetComposite condSetComposite;
	protected PolicyComposite policyComposite;
	/**
	 * The item last passed to setCostItem; each button action works on its root and returns early
	 * when that root is not a Project.
	 */
	private CostItem costItem;
	
	private Button btnAdjustControl;
	private Button btnAQWMSGF;//安全文明施工费
	private Button btnSDGQ;//缩短定额工期
	/**
	 * Display name handed to the FeeRateDictOption that doGQFAction builds for its dialog.
	 */
	private String sdgcfName = "缩短定额工期增加费";
	private Button btnBGJ;//包干价
	private Group feeRatePart;
	/**
	 * Shown only when the project's is17FJCostQuota is true and is17JYJSCostQuota is false; its
	 * check state mirrors the EXCLUDE_JG project parameter.
	 */
	private HButton ckbExcludeJG;// 甲供不计入子目单价

	public Group getFeeRatePart() {
		return feeRatePart;
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public RateComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// The upper composite holds the cost setting group above the pricing condition group, and
		// the lower part holds the policy panel.
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.DOWN | SWT.VERTICAL);
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		GridLayout gl_composite = new GridLayout();
		composite.setLayout(gl_composite);
		GridData gd_composite = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd_composite);
		
		// The fee group and its buttons must exist before setCostItem is first called, since
		// setCostItem enables and selects them.
		feeRatePart = createFeeRateSetComposite(composite);
		createCondSetComposite(composite);
		
		policyComposite = createPolicyComposite(sashForm);
		
		// Weights are relative, so the upper part gets 40 and the policy panel 60 out of a total
		// of 100.
		sashForm.setWeights(new int[] { 40, 60 });

	}

	
	/**
	 * Overridable factory whose anonymous subclass routes the policy panel's refresh hooks back
	 * here, so a policy change refreshes the condition panel and re-reads the exclude flag.
	 */
	protected PolicyComposite createPolicyComposite(HSimpleSashForm sashForm) {
		return new PolicyComposite(sashForm, SWT.NONE) {
			@Override
			protected void refeashFeeRateSetComposite(){
				RateComposite.this.refresh();
			}
			
			@Override
			protected void refreshExcludeJG(){
				RateComposite.this.refreshExcludeJG();				
			}
		};
	}


	private void createCondSetComposite(Composite composite) {
		Group btnGrp = new HGroup(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		btnGrp.setLayout(layout);
		btnGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		btnGrp.setText("计价条件");
		
		// The third constructor argument is passed as null; a scheme change the user makes in this
		// panel goes to changeAreaPolicyScheme, and its result is returned to the panel.
		condSetComposite = new CondSetComposite(btnGrp, SWT.NONE, null){
			@Override
			protected boolean changeAreaScheme(String schemeName) {
				return RateComposite.this.changeAreaPolicyScheme(schemeName);
			}
		};
		
		condSetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * 改变地区政策文件方案
	 * 
	 * @param schemeName
	 */
	protected boolean changeAreaPolicyScheme(String schemeName){
		// An empty or personal scheme asks only when area policies exist and then clears them; any
		// other name always asks and then switches. It returns false when the user declines, so a
		// null name with no area policy returns false without any dialog.
		if(StringUtil.isStringEmptyOrNull(schemeName) || 
				StringUtil.sameStr(PolicySchemeManage.PERSONAL_SCHEME, schemeName)){
			//无地区方案或个人方案：存在地区政策文件时，经用户确认后清除地区政策文件方案
			if(policyComposite.hasAreaPolicy() && DialogAssistant.openConfirm("确定同步取消地区政策文件方案？")){
				return policyComposite.clearAreaScheme(schemeName);
			}
			
		}else{
			//用户确认是否同步切换地区政策文件方案
			if(DialogAssistant.openConfirm("确定同步切换地区政策文件方案？")){
				return policyComposite.changeAreaScheme(schemeName);
			}
		}
		return false;
	}
	
	private Group createFeeRateSetComposite(Composite parent) {
		Group btnGrp = new HGroup(parent, SWT.NONE);
		// Ten columns leave room for all five controls on one row.
		GridLayout layout = new GridLayout(10, false);
		btnGrp.setLayout(layout);
		btnGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnGrp.setText("造价设置");
		
		// Listeners read costItem only when clicked, so buttons created before setCostItem still
		// act on whatever item is current at click time.
		btnAdjustControl = WidgetFactory.createButton(btnGrp, "比例调整限价", 
				ShareIcons.getIcons("adjust_cotrol.png"), buildAdjustControl());
		btnAdjustControl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		btnAQWMSGF = WidgetFactory.createButton(btnGrp, "计算安全文明费率", 
				ShareIcons.getIcons("settingOk.png"), buildCalcAQWMSG());
		btnAQWMSGF.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		btnSDGQ = WidgetFactory.createButton(btnGrp, "缩短工期费率调整", 
				ShareIcons.getIcons("编辑.png"), buildGQFListener());
		btnSDGQ.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		btnBGJ = WidgetFactory.createCheckButton(btnGrp, "进入包干价", false, buildBGJListener());
		
		//加载项目时根据版本标识显示
		ckbExcludeJG = WidgetFactory.createCheckButton(btnGrp, "甲供不计入子目单价", false, buildExluceJGListener());
		
		return btnGrp;
	}
	
	private SelectionAdapter buildExluceJGListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clicks are ignored until setCostItem has stored an item.
				if(costItem == null)
					return;
				Widget widget = e.widget;
				if(widget instanceof Button) {
					// For a check button, getSelection already holds the new state when the event
					// arrives, so true means the user has just ticked it.
					doExluceJGAction(((Button) widget).getSelection());
				}
			}
		};
	}
	
	protected void doExluceJGAction(boolean excute) {
		if(costItem == null)
			return;
		IBaseItem root = costItem.getRoot();
		final String message = excute ? "甲供不计入子目":"甲供计入子目";
		if(root instanceof Project) {
			final Project project = ((Project) root);
			ProgressDialog dialog = new ProgressDialog(getShell(), message);
            try {
            	// Fork is true, so the runnable runs off the UI thread; cancelable is false, so
            	// the user cannot stop it.
            	dialog.run(true, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("正在"+ message +"……", IProgressMonitor.UNKNOWN);
						PolicyExecutor executor = project.getExecutor();
						ProjectParam projectParam = (ProjectParam)project.getProjectParam();
						ICostTabExtend service = ServiceFactory.createService(ICostTabExtend.class);
						// The EJG policy file is looked up by the project's quota name; when none
						// is found, the runnable ends before EXCLUDE_JG is written.
						PolicyFile ejgPolicy = service.getEJGCostTabExtend(project.getCostQuotaName());
						if(ejgPolicy == null)
							return;//	没找到对应的文件
						List<PolicyFile> intactFiles = getSelPolicy(project, executor, excute,
								ejgPolicy);
						List<PolicyFile> adjustFiles = Arrays.asList(ejgPolicy);
						// The flag is stored before execute is called, so it is already set when
						// the policies are run again.
						projectParam.setBoolParam("EXCLUDE_JG", excute);
						// Re-executes with the selected policy list, passing only the EJG file as
						// the list to adjust.
						executor.execute(project, intactFiles, adjustFiles);
						monitor.done();
					}
				});
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

		}
	}

	private List<PolicyFile> getSelPolicy(final Project project, PolicyExecutor executor, boolean excute,
			PolicyFile ejgPolicy) {
		// Starts from the executor's last policy files as filtered by getIntactFiles for this
		// quota; the returned list is then modified in place.
		List<PolicyFile> intactFiles = PolicyAssistant.getIntactFiles(project.getCostQuotaName(),executor.getLastPolicyFiles());
		if (excute) {
			// Turning the option on puts the EJG file at the front of the list.
			intactFiles.add(0, ejgPolicy);
		} else {
			// Turning it off drops every entry whose name equals the EJG file's name, so two
			// entries with that name are both removed.
			intactFiles.removeIf(policyFile ->{
				return StringUtil.sameStr(ejgPolicy.getName(), policyFile.getName());
			});		
		}
		return intactFiles;
	}

	/**
	 * Stores IS_CALC_JG, sends a down message through calcNotify and then recalculates the whole
	 * project, all inside a progress dialog that cannot be cancelled.
	 */
	protected void doSetJGCalc(boolean selection) {
		if(costItem == null)
			return;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			final Project project = ((Project) root);
			ProgressDialog dialog = new ProgressDialog(getShell(), "工程重新计算");
            try {
            	dialog.run(true, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("工程重新计算……", IProgressMonitor.UNKNOWN);
						IProjectParam projectParam = project.getProjectParam();
						projectParam.setBoolParam("IS_CALC_JG", selection);
						project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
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
	}

	private SelectionListener buildBGJListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button) {
					// No costItem check is made here, because doInsertBGJAction returns early when
					// no item is set.
					doInsertBGJAction(((Button) widget).getSelection());
				}
			}
		};
	}

	/**
	 * Stores INSERT_BGJ first and then calls CostTabExtendHandle.dealBGJ with the same flag, both
	 * in a forked progress dialog that cannot be cancelled.
	 */
	protected void doInsertBGJAction(boolean excute) {
		if(costItem == null)
			return;
		IBaseItem root = costItem.getRoot();
		final String message = excute ? "进入包干价" : "退出包干价";
		if(root instanceof Project) {
			final Project project = (Project) root;
			ProgressDialog dialog = new ProgressDialog(getShell(), message);
            try {
            	dialog.run(true, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("正在"+ message +"……", IProgressMonitor.UNKNOWN);
						IProjectParam projectParam = project.getProjectParam();
						projectParam.setBoolParam("INSERT_BGJ", excute);
						CostTabExtendHandle.getInstance().dealBGJ(project, excute);
						monitor.done();
					}

				});
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}

	}

	private SelectionListener buildGQFListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doGQFAction();
			}
		};
	}

	protected void doGQFAction() {
		// costItem is used without a null check, so this requires setCostItem to have run before
		// the button is clicked.
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return;
		FeeRateDictOption sdgcf = new FeeRateDictOption(sdgcfName, "SDGCF", false, null);
		SDGCFDialog dialog = new SDGCFDialog(getShell(), ((Project)root), sdgcf);
		dialog.open();
	}

	private SelectionListener buildCalcAQWMSG() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				calcAQWMSF();
			}
		};
	}

	private void calcAQWMSF() {
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return;
		// The parent shell comes from ShellUtils.getActiveShell rather than from this panel's
		// shell.
		new CalcAQWMFAction(ShellUtils.getActiveShell(), ((Project)root)).run();
	}

	private SelectionListener buildAdjustControl() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doAjustControl();
			}
		};
	}

	private void doAjustControl() {
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return;
		
		// Opens AdjustControlDialog on the root project; like the other button actions, it needs
		// costItem to be set.
		AdjustControlDialog dialog = new AdjustControlDialog(getShell(), ((Project)root));
		dialog.open();
	}


	private boolean isShowFourLBF() {
		if(costItem == null)
			return false;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project activeProject = ((Project)root);
			IProjectParam projectParam = activeProject.getProjectParam();
			return projectParam.getBoolParam("SHOW_FOUR_LBF", false);
		}
		return false;
	}
	
	
	/**
	 * Reads INSERT_BGJ from the root project's parameters and returns false when no item is set or
	 * the root is not a Project.
	 */
	private boolean isInsertBGJ() {
		if(costItem == null)
			return false;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project activeProject = ((Project)root);
			IProjectParam projectParam = activeProject.getProjectParam();
			return projectParam.getBoolParam("INSERT_BGJ", false);
		}
		return false;
	}
	
	/**
	 * Same lookup as isInsertBGJ, but for EXCLUDE_JG.
	 */
	private boolean isExcludeJG() {
		if(costItem == null)
			return false;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project activeProject = ((Project)root);
			IProjectParam projectParam = activeProject.getProjectParam();
			return projectParam.getBoolParam("EXCLUDE_JG", false);
		}
		return false;		
	}

	/**
	 * The condition panel always receives the item, but the policy panel, button states and check
	 * states update only when the item itself is a Project, not merely its root.
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		condSetComposite.setCostItem(costItem);
		if(costItem instanceof Project){
			Project project = (Project) costItem;
			policyComposite.setProject(project);
			
			// For a 16 quota, all three buttons are enabled. For a 17 quota, the safety and
			// duration buttons are enabled but the lump-sum check is disabled. For any other
			// quota, all three are disabled, and the adjust-control button is left as it was.
			if(CostQuotaUtil.is16Or17CostQuota(project)){
				btnAQWMSGF.setEnabled(true);
				btnSDGQ.setEnabled(true);
				if(CostQuotaUtil.is16CostQuota(project)){
					btnBGJ.setEnabled(true);
				}else{
					btnBGJ.setEnabled(false);//只有16版本才有包干价功能
				}
			}else{
				btnAQWMSGF.setEnabled(false);
				btnSDGQ.setEnabled(false);
				btnBGJ.setEnabled(false);
			}
			// Check states are reset from the stored parameters on every call, so switching
			// projects does not carry over the previous project's ticks.
			btnBGJ.setSelection(isInsertBGJ()); // 反映到界面
			ckbExcludeJG.setVisible(project.is17FJCostQuota() && !project.is17JYJSCostQuota());
			ckbExcludeJG.setSelection(isExcludeJG());// 反映到界面
		}
		
	}
	
	public void refresh() {
		// Only the condition panel is refreshed; the policy panel reaches this method through its
		// refeashFeeRateSetComposite hook.
		condSetComposite.refresh();
		
	}
	
	public void refreshExcludeJG() {
		// Casts the root directly, so this needs a stored item whose root is a Project; unlike
		// setCostItem, it works from the root rather than from the item itself.
		Project project = (Project) costItem.getRoot();
		boolean is17jyjsCostQuota = project.is17JYJSCostQuota();
		ckbExcludeJG.setVisible(project.is17FJCostQuota() && !is17jyjsCostQuota);
		ckbExcludeJG.setSelection(isExcludeJG());
	}


	/**
	 * 刷新政策
	 */
	public void refreshPolicyComposite() {
		policyComposite.initScheme();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus#
	 * refreshFuncStatus()
	 */
	@Override
	public void refreshFuncStatus() {
		// A tab status refresh only re-initialises the policy schemes and leaves buttons and check
		// states as setCostItem set them.
		refreshPolicyComposite();

	}
}
