/*
 * Extends the flat cost-tab page with step-cost controls: four extra toolbar actions, plus a row
 * of radio buttons and check boxes that set the project's reverse-rate style and related flags.
 * createOtherBtn builds the widgets. setCostTab, through setAQWMSGFStatus, shows or hides them and
 * loads their state from the Project at the tab's root. Each widget listener writes its value into
 * the Project, recalculates it and refreshes gridTreeViewer. setAQWMSGFStatus uses both the
 * widgets and calcAQWMFAction, so createOtherBtn and addToolBarAction must both run before the
 * first setCostTab.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.costtab.action.AssignAllCostTabAction;
import com.drametia.atom.shell.costtab.action.CalcAQWMFAction;
import com.drametia.atom.shell.costtab.action.RatioAdjustXJAction;
import com.drametia.atom.shell.costtab.action.ResumeCostTabAction;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**  
 * 措施项目费对应的定额费用页面，增加了一些措施项目费相关的功能（如反算费率等）
 */
@SuppressWarnings("all")
public class StepCostTabMainComposite extends FlatCostTabMainComposite {
	
	// 额外允许adjustXJ的按钮
	private RatioAdjustXJAction ratioAdjustXJAction;

	/**
	 * Enabled, and given the current cost item, only when CostQuotaUtil.is16Or17CostQuota accepts
	 * that item; see setAQWMSGFStatus.
	 */
	private CalcAQWMFAction calcAQWMFAction;
		
	/**
	 * This radio and the next two stand for the reverse-rate styles "RevYes", "RevNo" and
	 * "RevLock". The project holds the chosen style, and the buttons only mirror it.
	 */
	private Button btnReverseRate;
	private Button btnNotReverseRate;
	private Button btnReverseRateInLockCtrlPrice;
	private Button btnReverseWhenZero;			// 限价为0时 反算
	private Button btnNotReverseWhenLower;		// 低于标准费率时 不反算
	private Button ckBhyzgcf;					// 包含优质工程费
	private Label reverseRateLabel;
	
	public StepCostTabMainComposite(Composite parent, Class<?> usingClass, int style) {
		super(parent, usingClass, style);
	}

	public StepCostTabMainComposite(Composite parent, int style) {
		super(parent, style);
	}

	public StepCostTabMainComposite(Composite parent, String schemeName) {
		super(parent, schemeName);
	}

	@Override
	protected void addToolBarAction(ToolBarManager tbMgr) {
		// The superclass actions come first, so these four appear after them in the toolbar, in
		// the order they are added.
		super.addToolBarAction(tbMgr);

		ResumeCostTabAction resumeAction = new ResumeCostTabAction(this);
		addAction2Manager(tbMgr, resumeAction);
		
		AssignAllCostTabAction assignAction = new AssignAllCostTabAction(this);
		addAction2Manager(tbMgr, assignAction);

		// 添加额外的按钮
		ratioAdjustXJAction = new RatioAdjustXJAction(this);
		addAction2Manager(tbMgr, ratioAdjustXJAction);
		
		// Built with the costItem held at this moment. setAQWMSGFStatus later passes in each new
		// cost item through setCostItem when the quota check passes.
		calcAQWMFAction = new CalcAQWMFAction(getShell(),costItem);
		addAction2Manager(tbMgr, calcAQWMFAction);
	}
	
	@Override
	public void setCostTab(CostTab costTab, CostItem costItem) {
		// The base tab content is set first, then the step-cost widgets are synced to the same tab
		// and item.
		super.setCostTab(costTab, costItem);
		setAQWMSGFStatus(costTab, costItem);		
	}
	
	protected void setAQWMSGFStatus(CostTab costTab, CostItem costItem) {
		// A null tab, or any tab not owned by a StepCost, hides all seven extra widgets and leaves
		// calcAQWMFAction as it was.
		if (costTab == null || !(costTab.getOwner() instanceof StepCost)) {
			btnReverseRate.setVisible(false);
			btnNotReverseRate.setVisible(false);
			btnReverseRateInLockCtrlPrice.setVisible(false);
			ckBhyzgcf.setVisible(false);
			reverseRateLabel.setVisible(false);
			btnReverseWhenZero.setVisible(false);
			btnNotReverseWhenLower.setVisible(false);
			return;
		}
		if(CostQuotaUtil.is16Or17CostQuota(costItem)) {
			calcAQWMFAction.setEnabled(true);
			calcAQWMFAction.setCostItem(costItem);
		} else {
			calcAQWMFAction.setEnabled(false);
		}
		// Values are loaded only when the tab's root is a Project. Otherwise the widgets keep
		// their earlier selections and label text, but are still made visible below.
		IBaseItem root = costTab.getRoot();
		if(root != null && root instanceof Project) {
			Project project = (Project) root;
			String reverseRateStyle = project.getReverseRateStyle();
			// Each radio is selected only when the stored style equals its code. For "RevLock",
			// only the lock button ends up selected; a style matching none of the three leaves all
			// three unselected.
			btnReverseRate.setSelection("RevYes".equals(reverseRateStyle));
			btnNotReverseRate.setSelection("RevNo".equals(reverseRateStyle));
			btnReverseRateInLockCtrlPrice.setSelection("RevLock".equals(reverseRateStyle));
			// Both flags default to true when the project parameter is absent.
			btnReverseWhenZero.setSelection(project.getProjectParam().getBoolParam("reverseWhenZero", true));
			btnNotReverseWhenLower.setSelection(project.getProjectParam().getBoolParam("notReverseWhenLower", true));
			ckBhyzgcf.setSelection(project.getBhyzgcf());
			ckBhyzgcf.setVisible(true);
			
			PolicyExecutor executor = project.getExecutor();
			// && binds tighter than ||, so this reads as (executor present and hasAQWMSGF) or
			// is13CostQuota. Only the 16/17 branch hides the ckBhyzgcf check box.
			if (executor!=null && executor.hasAQWMSGF() 
					|| CostQuotaUtil.is13CostQuota(project)) {
				reverseRateLabel.setText("  安全文明/优质费率：");
			} else if(CostQuotaUtil.is16Or17CostQuota(project)) {
				reverseRateLabel.setText("  安全文明施工费费率：");
				ckBhyzgcf.setVisible(false);
			} else {
				reverseRateLabel.setText("  文明/安全/临时/优质费率：");
			}
		}
		// Reached for every StepCost tab, whether or not the root was a Project. The visibility of
		// ckBhyzgcf is left to the branches above.
		btnReverseRate.setVisible(true);
		btnNotReverseRate.setVisible(true);
		btnReverseRateInLockCtrlPrice.setVisible(true);
		btnReverseWhenZero.setVisible(true);
		btnNotReverseWhenLower.setVisible(true);
		reverseRateLabel.setVisible(true);
			
		
	}
	

	@Override
	protected void createOtherBtn(Composite cmpContainer) {
		// The container uses a GridLayout. Each widget added below raises numColumns by one, so
		// all of them stay in a single row.
		GridLayout layout = (GridLayout) cmpContainer.getLayout();
		layout.numColumns++;
		
		reverseRateLabel = new Label(cmpContainer, SWT.NONE);
		reverseRateLabel.setText("  文明/安全/临时/优质费率：");		
		// This text comes from the active project at build time. setAQWMSGFStatus overwrites it
		// from the tab's own project whenever a tab is set.
		Project prj = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		PolicyExecutor executor = prj.getExecutor();
		if (executor!=null && executor.hasAQWMSGF()
				|| CostQuotaUtil.is13CostQuota(prj)) {
			reverseRateLabel.setText("  安全文明施工费/优质费率：");
		}
		
		layout.numColumns++;
		btnNotReverseRate = new Button(cmpContainer, SWT.RADIO);
		btnNotReverseRate.setText("不反算");
		btnNotReverseRate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT fires selection on both the radio being cleared and the one being chosen.
				// This check lets only the newly chosen button write its style and trigger a
				// recalculation.
				if (btnNotReverseRate.getSelection()) {
					getProject().setReverseRateStyle("RevNo");
					getProject().calc();
					// Refreshed after calc, so the grid shows the recalculated values.
					gridTreeViewer.refresh();
				}
			}
		});
		layout.numColumns++;
		btnReverseRate = new Button(cmpContainer, SWT.RADIO);
		btnReverseRate.setText("反算");
		btnReverseRate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnReverseRate.getSelection()) {
					getProject().setReverseRateStyle("RevYes");
					getProject().calc();
					gridTreeViewer.refresh();
				}
			}
		});
		
		layout.numColumns++;
		btnReverseRateInLockCtrlPrice = new Button(cmpContainer, SWT.RADIO);
		btnReverseRateInLockCtrlPrice.setText("锁定为控制价");
		btnReverseRateInLockCtrlPrice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnReverseRateInLockCtrlPrice.getSelection()) {
					getProject().setReverseRateStyle("RevLock");
					getProject().calc();
					gridTreeViewer.refresh();
				}
			}
		});
		
		layout.numColumns++;
		btnReverseWhenZero = WidgetFactory.createCheckButton(cmpContainer, "限价为0时反算", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Goes through Project.setReverseWhenZero rather than writing the parameter
				// directly, then recalculates.
				getProject().setReverseWhenZero(btnReverseWhenZero.getSelection());
				getProject().calc();
				gridTreeViewer.refresh();
			}
		});
		
		layout.numColumns++;
		btnNotReverseWhenLower = WidgetFactory.createCheckButton(cmpContainer, "低于标准费率时不反算", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Project project = getProject();
				// Writes the parameter that setAQWMSGFStatus reads back. It then sends an update
				// message to every StepCost child before the project-wide calc.
				project.getProjectParam().setBoolParam("notReverseWhenLower", btnNotReverseWhenLower.getSelection());
				List<StepCost> stepCosts = project.getChildrenByClass(StepCost.class);
				// An empty or absent list skips the notifications, but the project is still
				// recalculated.
				if (!CollectionUtil.isEmpty(stepCosts)) {
					for (StepCost stepCost : stepCosts) {
						stepCost.calcNotify(stepCost, IMessage.MsgType.UPMSG_TYPE);
					}
				}
				project.calc();
				gridTreeViewer.refresh();
			}
		});
			
		
		layout.numColumns++;
		ckBhyzgcf = WidgetFactory.createCheckButton(cmpContainer, "包含优质工程", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (!(widget instanceof Button)) {
					return;
				}
				Button button = (Button)widget;
				IProjectParam projectParam = getProject().getProjectParam();
				// BH_YZGCF defaults to false. When the stored flag already equals the check box
				// state, nothing is written and no recalculation runs.
				boolean bfParam = projectParam.getBoolParam("BH_YZGCF", false);
				if(bfParam == button.getSelection()) {
					//选中状态没有变化返回
					return;
				}
				getProject().setBhyzgcf(button.getSelection());
				getProject().calc();
				gridTreeViewer.refresh();
			}
		});
	}

}
