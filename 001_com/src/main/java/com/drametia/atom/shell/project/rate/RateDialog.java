/*
 * Dialog for editing the project-level rate rules of the current cost item's quota. A new RuleList
 * is filled from the quota's "Project" rules and shown in the grid. On OK, apply assigns it back
 * to the quota, runs RateApplyDealer on the cost item under a progress dialog, recalculates, and
 * makes open tabs re-read the tree selection. The restore button resets only the working list to
 * defaults, and Cancel skips apply.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RateDialog extends CommonDialog {
	/** Restore default value button */
	private static final int RESTORE_BUTTON_ID = 2048;

	/** 进度处理工具 */
	private IProgressTool progressTool;

	/** 课目 */
	private CostItem costItem;

	/** 造价版本 */
	private CostQuota costQuota;

	/** 保留用户修改 */
	private boolean remainUserRate = true;

	/** 费率规则列表 */
	private RuleList rateRuleList;
	
	/**
	 * Created in setGridInput only when the root project has a cost quota; apply skips
	 * applyWithProgress while this is null.
	 */
	private RateApplyDealer rateApplyDealer;
	
	/** 费率主面板 */
	private RateDialogComposite rateComposite;
	
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public RateDialog(Shell parentShell, CostItem ci) {
		super(parentShell);
		this.costItem = ci;
		// Default progress tool, used until applyWithProgress swaps in one tied to the progress
		// monitor.
		this.progressTool = new DefaultProgressTool();
	}
	

	
	/**
	 * Must run after rateComposite exists, since it sets the grid's input; the root is cast to
	 * Project, and nothing is loaded when there is no item or no quota.
	 */
	private void setGridInput(CostItem ci) {
		if(ci == null)
			return;
		Project project = (Project)(ci.getRoot());
		if(project != null && project.getCostQuota() != null) {
			costQuota = project.getCostQuota();
			rateRuleList = new RuleList();
			// The grid is bound to this new list, filled by assign, rather than to the quota's own
			// list object.
			rateRuleList.assign(costQuota.getRateRules("Project"));
			rateApplyDealer = new RateApplyDealer(progressTool, costQuota);
			rateComposite.getRuleGridTreeViewer().setInput(rateRuleList);
		}
	}




	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		// The panel is created before setGridInput so that its grid viewer exists when the input
		// is set.
		rateComposite = new RateDialogComposite(container, SWT.NONE);
		setGridInput(costItem);
		return container;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("费率设置");
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", false);
		createButton(parent, RESTORE_BUTTON_ID, "使用默认值", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// OK applies first and then falls through to super.buttonPressed. Restore is handled here
		// and not passed to super, so the dialog stays open. Cancel goes straight to super without
		// applying.
		if(buttonId == IDialogConstants.OK_ID) {
			apply();
		}
		if (buttonId == RESTORE_BUTTON_ID) {
			restore();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	
	private void apply() {
		// Without a quota or a working list there is nothing to write back.
		if(costQuota == null || rateRuleList == null)
			return;
		RuleList ruleList = costQuota.getRateRules("Project");
		// Creates and registers an empty project rule list when the quota has none, so assign has
		// a target.
		if(ruleList == null) {
			ruleList = new RuleList();
			costQuota.setRateRules("Project", ruleList);
		}
		ruleList.assign(rateRuleList);
		if (rateApplyDealer != null) {
			applyWithProgress();
		}
		// Tabs are refreshed even when no dealer ran.
		refreshActivePage();
	}
	
	private void applyWithProgress() {
		// A null parent shell is passed; the run is forked and cannot be cancelled.
		ProgressDialog progress = new ProgressDialog(null, "费率应用中");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("应用中 ");
					// The dealer reports to the monitor during apply and is given a default tool
					// again afterwards.
					rateApplyDealer.setProgressTool(jp);
					rateApplyDealer.apply(costItem, remainUserRate);
					rateApplyDealer.setProgressTool(new DefaultProgressTool());
					// Recalculation runs in the same background task, after the rates are applied.
					CostItemUtil.calc(costItem);
				}
			});
		} catch (Exception e) {
			// Unwraps the cause of an InvocationTargetException so the error text shows the
			// failing call's own message.
			Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
			MessageDialog.openError(getShell(), "费率设置", "费率应用失败：" + cause.getMessage());
		}
	}
	
	/**
	 * Tabs refresh by receiving the current tree selection again. Only tabs that listen for
	 * selection and whose control was built are updated, as in ProjectDetailView.refreshAllTabItems.
	 */
	private void refreshActivePage() {//界面刷新采用选中事件触发
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return;
		}
		CTabItem[] cTabItems = view.getTabItems();
		if (CollectionUtil.isEmpty(cTabItems)) {
			return;
		}
		for (CTabItem cTabItem : cTabItems) {
			if(cTabItem instanceof ISelectionTabListener && cTabItem.getControl() != null){
				((ISelectionTabListener) cTabItem).selectionChanged(view.getProjectTreeComposite().getSelection());
			}
		}
	}
	
	private void restore() {
		if(rateRuleList != null) {
			// Resets the working list to defaults and redraws the grid; nothing is applied to the
			// cost item until OK.
			rateRuleList.useDefaultValue();
			rateComposite.getRuleGridTreeViewer().refresh();
		}
	}


	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 447 by 581 pixels.
		return new Point(447, 581);
	}
}
