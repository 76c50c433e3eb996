/*
 * A panel that shows the project's bid standard price in a read-only field, next to a "K值" button
 * and a "调价" button. setProject must run before either button is used, because both listeners read
 * the project field. When the bid model has no calc category yet, setProject fills the model's b
 * value and three amounts from the project before showing the standard. The K value button
 * snapshots the model through copyProjectBidModel and puts the snapshot back if the dialog is not
 * confirmed. The adjust button offers a save first, then opens AdjustBidPriceDialog, refreshes the
 * detail view and may start a data check or refresh the field.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.shell.frame.project.dialog.CalcBidDialog;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.shell.yjtj.AdjustBidPriceDialog;
import com.drametia.atom.shell.yjtj.AdjustConfirmDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class BidContentCompiste extends HComposite {
	/**
	 * Background for the non-editable standard text set up in createBidStandardArea.
	 */
	private Color textColor = ResourceManager.getColor(255, 250, 205);
	/**
	 * Created by createContentArea inside the constructor, so it exists before setProject or any
	 * listener writes to it.
	 */
	private HText bidStandardText;
	private Project project;

	public BidContentCompiste(Composite parent, int style) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().extendedMargins(2, 0, 2, 5).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		createContentArea();
	}

	public void setProject(Project project) {
		this.project = project;
		ProjectBidModel projectBidModel = project.getProjectBidModel();
		ProjectBidModel.CalcCategory calcCategory = projectBidModel.getCalcCategory();
		// Only a model with no calc category is seeded from the project; once a category is set,
		// the stored values are kept as they are.
		if (calcCategory == null) {
			projectBidModel.setbValue(project.getProjectTotal());
			// A missing value counts as 0 before rounding, so the model never receives null for
			// these three amounts.
			Double zlje = project.getValueByName("ZLJEHJ");
			zlje = zlje == null ? 0 : zlje;
			// Each of the three amounts is rounded with the same -2 argument before it is stored
			// on the model.
			zlje = FuncMath.roundFloatTo(zlje, -2);
			projectBidModel.setZlje(zlje);
			Double zygc = project.getValueByName("ZYGCZGJHJ");
			zygc = zygc == null ? 0 : zygc;
			zygc = FuncMath.roundFloatTo(zygc, -2);
			projectBidModel.setZygc(zygc);
			Double jgcl = project.getValueByName("ATJGCL");
			jgcl = jgcl == null ? 0 : jgcl;
			jgcl = FuncMath.roundFloatTo(jgcl, -2);
			projectBidModel.setJgcl(jgcl);
		}
		initData(projectBidModel);
	}

	private void initData(ProjectBidModel projectBidModel) {
		// A null model leaves the field with whatever text it already had.
		if (projectBidModel == null) {
			return;
		}
		bidStandardText.setText(StringUtil.formatDoubleValue(projectBidModel.getBidStandard()));
	}

	private void createContentArea() {
		HComposite contentComposite = new HComposite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(contentComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(contentComposite);
		HComposite hComposite = new HComposite(contentComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 10, 10).applyTo(hComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(hComposite);
		createBidStandardArea(hComposite);
		HComposite hComposite2 = new HComposite(contentComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 10, 10).numColumns(2).applyTo(hComposite2);
		// The button area has a fixed size hint of 80 by 40 and does not grab extra space, unlike
		// the standard area beside it.
		GridDataFactory.fillDefaults().hint(80, 40).applyTo(hComposite2);
		Button btnCalc = WidgetFactory.createButton(hComposite2, "K值", addCalcListener());
		GridDataFactory.fillDefaults().grab(false, true).applyTo(btnCalc);
		Button btnTj = WidgetFactory.createButton(hComposite2, "调价", addAdjustListener());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(btnTj);
	}

	private SelectionListener addAdjustListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String msg = "调价将会改变当前工程造价，强烈建议保存当前工程后再调价！";
				// The real-name warning is added only when controlSave reports an empty auth code
				// for application type 2.
				if (controlSave()) {
					msg += "\n注意：您当前账号未实名，建议实名后保存工程。";
				}
				AdjustConfirmDialog confirmDialog = new AdjustConfirmDialog(getShell(), msg);
				int status = confirmDialog.open();
				// Three outcomes are possible: OK saves the active project and refreshes its
				// workbench file, -1 aborts the whole action, and any other status goes on to the
				// adjust dialog without saving.
				if (status == IDialogConstants.OK_ID) { //保存工程
					ProjectHelperManager manager = ProjectHelperManager.getInstance();
					ProjectHelper projectHelper = manager.getActiveProjectHelper();
					manager.saveProject(projectHelper);
					WorkbenchMutualUtil.refreshFile(projectHelper.getCurPrjDataModel(), ApplicationInfo.ApplicationType);
				} else if (status == -1) {
					return;
				}
				AdjustBidPriceDialog dialog = new AdjustBidPriceDialog(getShell(), project);
				dialog.open();
				// Every tab of the detail view is refreshed, when that view exists, because the
				// adjustment changes the project's prices.
				ProjectDetailView detailView = ProjectDetailViewUtil.getProjectDetailView();
				if (detailView != null) {
					detailView.refreshAllTabItems();
				}
				// The check is offered only when the adjust dialog flags it, and it runs only if
				// the user answers yes.
				if (dialog.isNeedCheckPrj()) {
					if (openQuestion("调价后，出现低限的情况。是否进行工程数据检查？")) {
						new CostItemSearchDialog(4).open();
					}
				}
				// The standard field is rewritten only when the dialog asks for it; otherwise it
				// keeps its earlier text.
				if (dialog.isNeedResetStandard()) {
					ProjectBidModel projectBidModel = project.getProjectBidModel();
					bidStandardText.setText(StringUtil.formatDoubleValue(projectBidModel.getBidStandard()));
				}
			}
		};
	}

	/**
	 * Returns true only when ApplicationType equals 2 and the privilege service's auth code is
	 * null or empty; every other case gives false.
	 */
	private boolean controlSave() {
		IPrivilegeService privilegeService = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		String authCode = privilegeService.getAuthCode();
		if (ApplicationInfo.ApplicationType == 2 && StringUtil.isStringEmptyOrNull(authCode)) {
			return true;
		}
		return false;
	}

	private void createBidStandardArea(HComposite contentComposite) {
		HComposite bidStandardCom = new HComposite(contentComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(bidStandardCom);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(bidStandardCom);
		createLabel(bidStandardCom, "评标基准价:");
		// Trailing-aligned and read-only, so the text changes only through setText calls in this
		// class.
		bidStandardText = WidgetFactory.createText(bidStandardCom, "", SWT.TRAIL | SWT.BORDER);
		bidStandardText.setMessage("评标基准价");
		bidStandardText.setEditable(false);
		bidStandardText.setBackground(textColor);
		GridDataFactory.fillDefaults().grab(true, false).indent(13, 0).applyTo(bidStandardText);
		createLabel(bidStandardCom, "元");
	}

	private SelectionListener addCalcListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The copy is taken before the dialog opens, because the dialog is handed the
				// project itself; cancelling then restores these pre-dialog values.
				ProjectBidModel copyProjectBidModel = copyProjectBidModel();
				CalcBidDialog calcBidDialog = new CalcBidDialog(Display.getDefault().getActiveShell(), project);
				// Any result other than OK, including closing the window, restores the snapshot
				// and leaves the text untouched.
				if (calcBidDialog.open() != IDialogConstants.OK_ID) {
					project.setProjectBidModel(copyProjectBidModel);
					return;
				}
				ProjectBidModel projectBidModel = calcBidDialog.getProjectBidModel();
				project.setProjectBidModel(projectBidModel);
				bidStandardText.setText(StringUtil.formatDoubleValue(projectBidModel.getBidStandard()));
			}
		};
	}

	/**
	 * Copies twelve properties one by one into a new model; any property not listed keeps the
	 * value a fresh ProjectBidModel starts with.
	 */
	protected ProjectBidModel copyProjectBidModel() {
		ProjectBidModel projectBidModel = new ProjectBidModel();
		ProjectBidModel oldProjectBidModel = project.getProjectBidModel();
		projectBidModel.setaValue(oldProjectBidModel.getaValue());
		projectBidModel.setBidScore(oldProjectBidModel.getBidScore());
		projectBidModel.setBidStandard(oldProjectBidModel.getBidStandard());
		projectBidModel.setbValue(oldProjectBidModel.getbValue());
		projectBidModel.setCalcType(oldProjectBidModel.getCalcType());
		projectBidModel.setCalcCategory(oldProjectBidModel.getCalcCategory());
		projectBidModel.setcValue(oldProjectBidModel.getcValue());
		projectBidModel.setJgcl(oldProjectBidModel.getJgcl());
		projectBidModel.setkValue(oldProjectBidModel.getkValue());
		projectBidModel.setScoreBase(oldProjectBidModel.getScoreBase());
		projectBidModel.setZlje(oldProjectBidModel.getZlje());
		projectBidModel.setZygc(oldProjectBidModel.getZygc());
		return projectBidModel;
	}
}
