/*
 * Applies a default FBJ cost table template to the project's spec listings when the user asks for
 * it. It then opens the analysis dialog and brings the survey's FBJ rows and the detail view up to
 * date. The template pass runs in a non-cancelable progress dialog: tables are filled, the project
 * is recalculated, audit items are rebuilt per table when auditing, and the project is
 * recalculated again. The public static helpers set each calc item's rate by resolving a dotted
 * expression against a spec listing.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.atom.shell.dialog.ProjectFBJAnalyseDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 工程发包价分析
 */
public class ProjectFBJAnalyseAction implements IWorkbenchWindowActionDelegate {


	/**
	 * Does nothing without an active project that has spec listings. Survey rows are synced after
	 * the dialog's open call returns, so they show the FBJHJ value the project holds at that
	 * point.
	 */
	@Override
	public void run(IAction action) {

		Shell shell = ShellUtils.getActiveShell();
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if (project == null) {
			return;
		}
		List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings))
			return;

		Double value = project.getValueByName("FBJHJ");
		// Only a project with no FBJHJ value is offered the default template, and the template is
		// applied only for answer index 0. A project that already has a value goes straight to the
		// dialog.
		if (value == null) {
			int res = DialogAssistant.openQuestion("是否使用默认发包价模板？");
			if (res == 0) {
				doFBJAnalyse(shell, project, specListings);
			}
		}

		// 弹出对话框

		ProjectFBJAnalyseDialog dialog = new ProjectFBJAnalyseDialog(shell, project);
		dialog.open();
		addSurveyItemIfNeed(project);
		refreshSurveyComposite();


	}

	/**
	 * Failures inside the runnable are only printed, so the caller's dialog still opens after a
	 * failed pass.
	 */
	private void doFBJAnalyse(Shell shell, Project project, List<SpecListing> specListings) {

		ProgressDialog progress = new ProgressDialog(shell, "工程发包价分析");
		progress.setCancelable(false);

		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在分析工程发包价，请等待");

					dealWithProjectFBJ(specListings, project);
					project.calc();

					// Runs after the first calc. In audit mode each listing's table gets its audit
					// items rebuilt and both up and down audit notifications. A listing still
					// without a table, for example when no default template exists, is skipped.
					if (project.isInAuditing() && (!CollectionUtil.isEmpty(specListings))) {

						for (SpecListing specListing : specListings) {
							FBJCostTab fbjCostTab = specListing.getFbjCostTab();
							if(fbjCostTab==null){
								continue;
							}
							CostAuditManager.getInstance().buildAuditItem(fbjCostTab, true);
							fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
							fbjCostTab.calcAuditNotify(fbjCostTab, IMessage.MsgType.DOWNMSG_TYPE);
						}
					}
					project.calc();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps up to three survey rows in step with FBJHJ: "发包价合计" for the current value, plus, while
	 * auditing, "审前发包价合计" from the audit result set and "发包价核增核减" for their difference. Existing
	 * rows are shown or hidden and missing ones are created. A null value only hides an existing
	 * main row.
	 */
	private void addSurveyItemIfNeed(Project project) {
		Survey survey = project.getSurvey();
		if(survey==null){
			return;
		}
		int prec=project.getProjectParam().getPrecision(project, "Total");
		int auditPrec=project.getProjectParam().getAuditPrecision(project, "Total");
		Double value = project.getValueByName("FBJHJ");
		SurveyItem findItem = survey.getItemByName("发包价合计");
		if (value == null) {
			if (findItem != null) {
				findItem.setVisible(false);
			} else {
				return;
			}
		} else {
			value = FuncMath.roundFloatTo(value, prec);
			if (findItem != null) {
				findItem.setVisible(true);
			} else {
				// add new item
				createFBJSurveyItem(survey, "发包价合计", "FBJHJ", value, "总造价");
			}

			if (project.isInAuditing()) {
				IAudit audit = project.getAudit();
				// Audit rows are handled only for a BaseAudit; any other audit stops here once the
				// main row is done.
				if (!(audit instanceof BaseAudit)) {
					return;
				}

				BaseAudit prjAudit = (BaseAudit) audit;
				double sqFBJ = FuncMath.roundFloatTo2(
						ValueSetUtil.getValue("FBJHJ", prjAudit.getResultValueSet()),auditPrec);
				
				
				findItem = survey.getItemByName("审前发包价合计");
				if (findItem != null) {
					findItem.setVisible(true);
					try {
						String editValue = findItem.getEditValue();
						// Gives an existing pre-audit row the same "SQ_FBJHJ" edit value that a
						// newly created row gets.
						if (!StringUtil.sameStr("SQ_FBJHJ", editValue)) {
							findItem.setEditValue("SQ_FBJHJ");
						}
						findItem.setValue(StringUtil.formatDoubleValue(sqFBJ));
					} catch (NumberFormatException e) {

					} catch (ParseException e) {

					}

				} else {

					createFBJSurveyItem(survey, "审前发包价合计", "SQ_FBJHJ", sqFBJ, "审前总造价");
				}

				// 核增核减项目:当前发包价-原发包价
				
				findItem = survey.getItemByName("发包价核增核减");
				if (findItem != null) {
					findItem.setVisible(true);
					try {
						// The difference is current minus pre-audit: 1500 now against 1200 before
						// the audit shows 300, and a drop gives a negative value. If formatting
						// throws, the row keeps its old value.
						findItem.setValue(StringUtil.formatDoubleValue(value - sqFBJ));
					} catch (NumberFormatException e) {

					} catch (ParseException e) {

					}

				} else {

					createFBJSurveyItem(survey, "发包价核增核减", "FBJHZHJ", value - sqFBJ, "核增核减");
				}
			}

		}

	}

	/**
	 * Builds a read-only system row of expression type, kept out of the summary, and inserts it
	 * just after the row named afterItemName. If formatting the value throws, the row is still
	 * added without a value.
	 */
	private void createFBJSurveyItem(Survey survey, String name, String editValue, Double value, String afterItemName) {
		SurveyItem fbjSurveyItem = new SurveyItem();
		fbjSurveyItem.setName(name);
		fbjSurveyItem.setEditValue(editValue);
		try {
			fbjSurveyItem.setValue(StringUtil.formatDoubleValue(value));
		} catch (NumberFormatException e) {

		} catch (ParseException e) {

		}
		fbjSurveyItem.setUnit("");
		fbjSurveyItem.setLevel(2);
		fbjSurveyItem.setClassType(SurveyItem.ClassType.EXPRESSION);
		fbjSurveyItem.setVisible(true);
		fbjSurveyItem.setReadOnly(true);
		fbjSurveyItem.setSystem(true);
		fbjSurveyItem.setCatalogue(127);
		fbjSurveyItem.setAddToSummary(false);
		int index = survey.indexOf(afterItemName);
		survey.add(index + 1, fbjSurveyItem);
	}

	/**
	 * Re-renders the focused tab for the tree's current selection. With no project detail view
	 * open, there is nothing to do.
	 */
	private void refreshSurveyComposite() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();

		if (view == null) {
			return;
		}
		view.refreshTabItem(view.getProjectTreeComposite().getGridTreeViewer().getSelection(),
				view.getFocusTabItem());
	}

	/**
	 * A listing that already has a table is only recalculated. Otherwise it gets its own clone of
	 * the default template, chosen by cost quota name and the is17JYJSCostQuota flag. References
	 * are built on the clone, default rates applied and the listing recalculated.
	 */
	private void dealWithProjectFBJ(List<SpecListing> specListings, Project project) {

		if (CollectionUtil.isEmpty(specListings)) {
			return;
		}

		FBJCostTab defaultFBJCostTab = FBJCostTabManager.getDefaultFBJCostTab(project.getCostQuotaName(),project.is17JYJSCostQuota());
		for (SpecListing specListing : specListings) {
			FBJCostTab fbjCostTab = specListing.getFbjCostTab();
			if (fbjCostTab != null) {
				fbjCostTab.calcNotify(fbjCostTab, IMessage.MsgType.UPMSG_TYPE);
			} else {
				if (defaultFBJCostTab == null) {
					continue;
				}

				try {
					FBJCostTab temp = (FBJCostTab) defaultFBJCostTab.clone();
					specListing.setFbjCostTab(temp);
					RefBuilder.buildCostTabRef(temp);

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}

				setFBJCostTabDefaultRate(specListing, specListing.getFbjCostTab());
				specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
			}
		}
	}

	/**
	 * Touches only calc items whose code has a project rate expression; the others keep their
	 * rate.
	 */
	public static void setFBJCostTabDefaultRate(SpecListing specListing, FBJCostTab fbjCostTab) {

		List<FBJCalcCostItem> children = fbjCostTab.getChildrenByClass(FBJCalcCostItem.class);
		if (CollectionUtil.isEmpty(children)) {
			return;
		}

		for (FBJCalcCostItem child : children) {
			String code = child.getCode();
			if (!FBJCostTabManager.hasPrjRateExpr(code)){
				continue;
			}
			restoreFBJRate(specListing, child, FBJCostTabManager.getPrjRateExpr(code));

		}
	}

	/**
	 * An item whose default rate is 100 is restored, whatever the project holds. Otherwise the
	 * rate resolved from the expression is used, with a null result falling back to restore. For
	 * example, default 95 with the expression giving 98 sets 98.
	 */
	private static void restoreFBJRate(SpecListing specListing, FBJCalcCostItem fbjCalcCostItem, String expr) {
		if (NumberUtil.sameDouble(fbjCalcCostItem.getDefaultRate(),100.0)) {
			// restore
			
			fbjCalcCostItem.restore();
		} else {
			Double rateInProject = getRateByExpr(specListing, expr);
			if (rateInProject == null) {
				fbjCalcCostItem.restore();
			} else {
				fbjCalcCostItem.setRate(rateInProject);
			}
		}
	}

	/**
	 * Unlike setFBJCostTabDefaultRate, items without a rate expression are restored rather than
	 * left unchanged.
	 */
	public static void setFBJItemsDefaultRate(SpecListing specListing, List<FBJCalcCostItem> fbjCalcCostItems) {

		for (FBJCalcCostItem fbjCalcCostItem : fbjCalcCostItems) {
			String code = fbjCalcCostItem.getCode();
			if (!FBJCostTabManager.hasPrjRateExpr(code)){
				fbjCalcCostItem.restore();
				continue;
			}
			restoreFBJRate(specListing, fbjCalcCostItem, FBJCostTabManager.getPrjRateExpr(code));

		}

	}

	/**
	 * Starting from the listing, each segment before the last moves to a child through
	 * getObjectByName, and the last segment is read with getValueByName. For example, "A.B.C"
	 * reads C from B found in A. An empty expression or a missing object yields null.
	 */
	private static Double getRateByExpr(SpecListing specListing, String expr) {

		if (StringUtil.isStringEmptyOrNull(expr)) {
			return null;
		}

		IScript envNow = specListing;
		Double value = null;
		String[] objs = expr.split("\\.");
		int length = objs.length;
		for (int i = 0; i < length; i++) {
			if (i == (length - 1)) {
				value = envNow.getValueByName(objs[i]);
			} else {
				envNow = envNow.getObjectByName(objs[i]);
				if (envNow == null) {
					return value;
				}
			}
		}
		return value;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

}
