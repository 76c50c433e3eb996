/*
 * Shows a modal dialog for running or removing fall-effect adjustments on quotas grouped by
 * speciality code, with one tab per speciality. Each tab holds a SortLinkerList and a
 * QuotaWrapperList, which the two managers create. Each tab also stores these lists on its
 * CTabItem so that changing tabs can set which lists are current. The OK and delete buttons run a
 * command under a non-cancellable progress dialog. They then recalculate the active project,
 * refresh the project tree and any registered view, and close the dialog. The totalSize field is
 * shared by the progress steps of one run and is reset to zero at the end of each run.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.falleffect.DeleteFalleffectCommand;
import com.drametia.atom.shell.command.speclisting.falleffect.ExecuteFalleffectCommand;
import com.drametia.atom.shell.falleffective.dialog.CGJXManagerDialog;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class FallEffectDialog extends CommonDialog {

	/**
	 * Keys under which each CTabItem stores its speciality code and its two lists, read back by
	 * setCurrentSelectionData.
	 */
	private static final String SPEC_CODE = "SpecCode";
	private static final String SORT_LINKER_LIST = "SortLinkerList";
	private static final String QUOTA_WRAPPER_LIST = "QuotaWrapperList";

	/**
	 * Custom button IDs; JFace reserves values from IDialogConstants.CLIENT_ID (1024) upward for
	 * client buttons, and MANAGER_JX_ID works out to 1027.
	 */
	private static final int DISPLAY_ID = 1025;
	
	/**
	 * 【供降效使用】
	 */
	private static final int DELETE_ID = 1026;
	
	private static final int MANAGER_JX_ID = DELETE_ID + 1;
	
	/**
	 * Name of the condition group that refreshCgjxCombo evicts from every tab's cache after the
	 * manager dialog closes.
	 */
	public static String SORT_NAME = "建筑物檐高";

	private SortLinkerListManager sortLinkerListManager;
	private QuotaWrapperListManager quotaWrapperListManager;
	private Map<String, FallEffectComposite> fallCompositeMap;
	private Map<String, List<Quota>> specQuotas;
	private Map<String, List<JXConGroupSort>> specGroupSorts;
	private CTabFolder tabFolder;

	private IViewNeedRefresh viewNeedRefresh;

	/**
	 * Progress units used so far in the current execute or delete run; it is added to across calls
	 * and must be reset to 0 once the run ends.
	 */
	private int totalSize = 0;
	
	public FallEffectDialog(Shell shell, Map<String, List<Quota>> specQuotas, Map<String, List<JXConGroupSort>> specGroupSorts) {
		super(shell);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);

		this.sortLinkerListManager = new SortLinkerListManager();
		this.quotaWrapperListManager = new QuotaWrapperListManager();
		this.fallCompositeMap = new HashMap<>();

		// Managers are created before this check, but an empty or null map throws here. Because
		// both maps must be non-empty, the tab folder gets at least one tab, and setSelection(0)
		// has an item to select.
		if (specQuotas == null || specQuotas.isEmpty() || specGroupSorts == null || specGroupSorts.isEmpty()) {
			throw new IllegalArgumentException("参数不能为null");
		}

		this.specQuotas = specQuotas;
		this.specGroupSorts = specGroupSorts;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);

		createTabFolder(composite);
		return composite;
	}

	private void createTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setCurrentSelectionData();
			}
		});
		
		// Tabs are added in the key order of the specGroupSorts map that was passed in, so that
		// map decides the tab order.
		for (String specCode : specGroupSorts.keySet()) {
			createTabItem(specCode);
		}
		// Selecting a tab from code does not raise a SelectionEvent, so the current lists are
		// synced by hand for the first tab.
		tabFolder.setSelection(0);
		setCurrentSelectionData();
	}

	private void createTabItem(String specCode) {
		// Each list is registered with its manager under specCode before it is used, so the
		// manager's getSortLinkerLists and getQuotaWrapperLists cover every tab.
		SortLinkerList sortLinkerList = initSortLinkerList(specCode);
		QuotaWrapperList quotaWrapperList = initQuotaWrapperList(specCode);
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(QuotaDefSingleton.getQuotaDBName(specCode));
		tabItem.setData(SPEC_CODE, specCode);
		tabItem.setData(SORT_LINKER_LIST, sortLinkerList);
		tabItem.setData(QUOTA_WRAPPER_LIST, quotaWrapperList);
		FallEffectComposite fallEffectComposite = new FallEffectComposite(tabFolder, sortLinkerList, quotaWrapperList);
		fallCompositeMap.put(specCode, fallEffectComposite);
		tabItem.setControl(fallEffectComposite);
	}
	
	/**
	 * Asks each tab's FallEffectComposite to recount its quotas; ExecuteRangeSelectionDialog calls
	 * this back through the override in okPressed.
	 */
	public void refreshQuotaCount(){
		CTabItem[] items = tabFolder.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for(CTabItem item : items){
			Control control = item.getControl();
			if(control instanceof FallEffectComposite){
				FallEffectComposite composite = (FallEffectComposite)control;
				composite.refreshCount();
			}
		}
	}
	

	/**
	 * Points both managers at the lists of the selected tab. The "current" range branches of the
	 * execute and delete paths read these lists.
	 */
	private void setCurrentSelectionData() {
		CTabItem tabItem = tabFolder.getSelection();
		SortLinkerList sortLinkerList = (SortLinkerList) tabItem.getData(SORT_LINKER_LIST);
		QuotaWrapperList quotaWrapperList = (QuotaWrapperList) tabItem.getData(QUOTA_WRAPPER_LIST);

		sortLinkerListManager.setCurrentSortLinkerList(sortLinkerList);
		quotaWrapperListManager.setCurrentQuotaWrapperList(quotaWrapperList);
	}

	private SortLinkerList initSortLinkerList(String specCode) {
		List<JXConGroupSort> lstGroupSorts = specGroupSorts.get(specCode);
		SortLinkerList sortLinkerList = sortLinkerListManager.addSortLinkerList(specCode);
		sortLinkerList.addSortLinkers(lstGroupSorts);

		return sortLinkerList;
	}

	private QuotaWrapperList initQuotaWrapperList(String specCode) {
		List<Quota> lstQuotas = specQuotas.get(specCode);
		QuotaWrapperList quotaWrapperList = quotaWrapperListManager.addQuotaWrapperList(specCode);
		quotaWrapperList.addQuotaWrappers(lstQuotas);

		return quotaWrapperList;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Reuses the layout the base class created for the button bar and only adjusts its margins
		// and spacing.
		GridLayout glParent = (GridLayout) parent.getLayout();
		glParent.marginWidth = 5;
		glParent.marginHeight = 5;
		glParent.horizontalSpacing = 5;
		
		createButton(parent, MANAGER_JX_ID, "檐高管理", false);

		createButton(parent, DISPLAY_ID, "查看降效设置(&Q)", false);
		createButton(parent, IDialogConstants.OK_ID, "执行降效(&E)", false);
		createButton(parent, DELETE_ID, "删除降效(&D)", false);

		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The inherited handler runs first, then the three custom IDs are dispatched here; each ID
		// matches at most one branch.
		super.buttonPressed(buttonId);

		if (buttonId == DISPLAY_ID) {
			displayFallEffectSetting();
		}

		if (buttonId == DELETE_ID) {
			deleteFallEffect();
		}
		
		if(buttonId == MANAGER_JX_ID){
			managerCGJX();
		}
	}

	/**
	 * 【供降效使用】
	 */
 	private void managerCGJX() {
		// The manager dialog is parented on the workbench window's shell, not on this dialog's
		// shell.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
 		CGJXManagerDialog cgjxManagerDialog = new CGJXManagerDialog(shell);
 		// Tabs are refreshed only when the manager dialog returns CANCEL; any other return code
 		// leaves the cached condition groups unchanged.
 		if (cgjxManagerDialog.open() == Window.CANCEL) {
 			refreshCgjxCombo();
 		}
 	}
 	
 	/**
 	 * 【刷新所有专业的属性】
 	 */
 	private void refreshCgjxCombo() {
		// Drops the SORT_NAME entry from each tab's condition group cache so that
		// refreshByListSelection reloads it.
		for (Map.Entry<String, FallEffectComposite> entry : fallCompositeMap.entrySet()) {
			FallEffectComposite fallEffectComposite = entry.getValue();
			fallEffectComposite.removeNameFromConditionGroupCache(SORT_NAME);
			fallEffectComposite.refreshByListSelection();
		}
	}

	private void displayFallEffectSetting() {
		List<QuotaWrapperList> lstQuotaWrapperLists = quotaWrapperListManager.getQuotaWrapperLists();

		// Passes the wrapper lists of every speciality, not just the current tab.
		DisplaySettingDialog dialog = new DisplaySettingDialog(getShell(), lstQuotaWrapperLists);
		dialog.open();
	}

	@Override
	protected void okPressed() {
		// The map contains only specialities that have at least one wrapper with a condition set.
		// If it is empty, a message is shown and the dialog stays open, because super.okPressed is
		// not called.
		Map<String, List<QuotaWrapper>> mapQuotaWrappers = getSettedQuotaWrappers();
		if (mapQuotaWrappers.isEmpty()) {
			DialogAssistant.openInfomation("可执行降效的定额未设置降效条件，无法执行降效！");
			return;
		}

		QuotaWrapperList quotaWrapperList = quotaWrapperListManager.getCurrentQuotaWrapperList();

		// The anonymous subclass lets the range dialog refresh this dialog's quota counts while it
		// is open.
		ExecuteRangeSelectionDialog dialog = new ExecuteRangeSelectionDialog(getShell(), mapQuotaWrappers, quotaWrapperList){
			@Override
			public void refreshQuotaCompisite() {
				FallEffectDialog.this.refreshQuotaCount();
			}
		};
		if (dialog.open() == Dialog.OK) {
			// This string picks the all-specialities branch in executeFallEffect(String,
			// IProgressTool), so the run uses every speciality's sort linkers.
			String executeRange = "所有专业中已设置降效条件的定额";
			executeFallEffect(executeRange);
			refreshView();
			close();
		}
	}

	private void deleteFallEffect() {
		// The count adds up the quota list sizes of each speciality. A quota listed under two
		// specialities is counted twice here, but it is passed to the delete command once, because
		// constructQuotaList removes repeats.
		int count = 0;
		for (String specCode : specGroupSorts.keySet()) {
			List<Quota> lstQuotas = specQuotas.get(specCode);
			count += lstQuotas.size();
		}
		
		// 删除全部降效中的定额
		if(!DialogAssistant.openConfirm("确定要删除所有专业" + count + "条定额的降效？")){
			return;
		}
		String deleteRange = "所有专业中的定额";
		deleteFallEffect(deleteRange);
		
		refreshView();
		close();
	}

	/**
	 * 获取已设置降效的定额
	 */
	private Map<String, List<QuotaWrapper>> getSettedQuotaWrappers() {
		// Keyed by speciality code and filled by getSettedQuotas; specialities with no set
		// conditions are left out.
		Map<String, List<QuotaWrapper>> mapQuotaWrappers = new HashMap<>();

		List<QuotaWrapperList> lstQuotaWrapperLists = quotaWrapperListManager.getQuotaWrapperLists();
		for (QuotaWrapperList quotaWrapperList : lstQuotaWrapperLists) {
			String specCode = quotaWrapperList.getSpecCode();
			List<QuotaWrapper> quotaWrappers = quotaWrapperList.getQuotaWrappers();
			List<QuotaWrapper> lstQuotaWrappers = getSettedQuotas(quotaWrappers);
			
			if (!lstQuotaWrappers.isEmpty()) {
				mapQuotaWrappers.put(specCode, lstQuotaWrappers);
			}
		}

		return mapQuotaWrappers;
	}

	private List<QuotaWrapper> getSettedQuotas(List<QuotaWrapper> quotaWrappers) {
		List<QuotaWrapper> lstQuotaWrappers = new ArrayList<>();
		for (QuotaWrapper quotaWrapper : quotaWrappers) {
			if (quotaWrapper.isSettedCondition()) {
				lstQuotaWrappers.add(quotaWrapper);
			}
		}

		return lstQuotaWrappers;
	}

	private void executeFallEffect(final String executeRange) {
		try {
			ProgressDialog progress = new ProgressDialog(getShell(), "执行降效进度");
			progress.setCancelable(false);
			// run(fork=true, cancelable=false) runs the work off the UI thread, and the user
			// cannot cancel it. Any exception, including InvocationTargetException, is printed by
			// the catch below and is not rethrown.
			progress.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress progressTool = new JobProgress(monitor);
					progressTool.setMessage("正在执行降效，请等待");

					executeFallEffect(executeRange, progressTool);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void executeFallEffect(String executeRange, IProgressTool progressTool) {
		// Progress is scaled to 45 units. For all specialities, each speciality gets 45 /
		// listCount, and each linker gets that share divided by the linker count. For example, 2
		// lists give 22, and 5 linkers then give 4 each.
		int maxProgress = 45;
		progressTool.startProgress(maxProgress);
		updateProgress(progressTool, "正在执行降效，请等待", 0);
		
		List<SortLinker> lstSortLinker = new ArrayList<>();
		int subSize = maxProgress;
		// Three ranges are handled: every speciality's linkers, the current tab's linkers, or only
		// the current tab's selected linker. In the last two, subSize keeps the full 45.
		if (executeRange.equals("所有专业中已设置降效条件的定额")) {
			List<SortLinkerList> lstSortLinkerLists = sortLinkerListManager.getSortLinkerLists();
			subSize = maxProgress / lstSortLinkerLists.size();
			for (SortLinkerList sortLinkerList : lstSortLinkerLists) {
				lstSortLinker.addAll(sortLinkerList.getSortLinkers());
			}
		} else if (executeRange.equals("当前专业中已设置降效条件的定额")) {
			SortLinkerList sortLinkerList = sortLinkerListManager.getCurrentSortLinkerList();
			lstSortLinker.addAll(sortLinkerList.getSortLinkers());
		} else {
			SortLinkerList sortLinkerList = sortLinkerListManager.getCurrentSortLinkerList();
			SortLinker sortLinker = sortLinkerList.getCurrentSortLinker();
			lstSortLinker.add(sortLinker);
		}

		ExecuteFalleffectCommand command = new ExecuteFalleffectCommand(lstSortLinker, subSize / lstSortLinker.size());
		command.setProgressTool(progressTool);
		execute(command);
		
		// Units not used by the command are filled in afterwards. For example, if the command
		// reports 40, a final step of 5 brings the bar to 45.
		totalSize = command.getTotalSize();
		int remainderSize = maxProgress - totalSize;
		if (remainderSize > 0) {
			updateProgress(progressTool, "正在执行降效，请等待", remainderSize);
		}
		progressTool.clearProgress();
		totalSize = 0;
	}

	private void deleteFallEffect(final String deleteRange) {
		try {
			ProgressDialog progress = new ProgressDialog(getShell(), "删除降效进度");
			progress.setCancelable(false);
			progress.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress progressTool = new JobProgress(monitor);
					progressTool.setMessage("正在删除降效，请等待");

					deleteFallEffect(deleteRange, progressTool);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteFallEffect(String deleteRange, IProgressTool progressTool) {
		int maxProgress = 45;
		progressTool.startProgress(maxProgress);
		updateProgress(progressTool, "正在删除降效，请等待", 0);

		// Same range scheme as the execute path. Here the all-specialities case merges every list
		// into one delete call worth 45 / specialityCount units. For example, 3 specialities give
		// 15 units, and the remaining 30 are added afterwards.
		if (deleteRange.equals("所有专业中的定额")) {
			int updateSize = maxProgress / specQuotas.size();
			// Shared across every speciality so that constructQuotaList can skip quotas already
			// gathered from an earlier entry.
			Set<Quota> existQuotas = new HashSet<>();
			List<Quota> allQuotas = new ArrayList<>();
			for (Map.Entry<String, List<Quota>> entry : specQuotas.entrySet()) {
				List<Quota> lstQuotas = entry.getValue();
				allQuotas.addAll(constructQuotaList(lstQuotas, existQuotas));
			}
			deleteFallEffect(allQuotas, progressTool, updateSize);
		} else if (deleteRange.equals("当前专业中的定额")) {
			// The current tab's code picks its quota list from specQuotas, so the current-range
			// delete covers every quota of that speciality.
			SortLinkerList sortLinkerList = sortLinkerListManager.getCurrentSortLinkerList();
			List<Quota> lstQuotas = specQuotas.get(sortLinkerList.getSpecCode());
			deleteFallEffect(lstQuotas, progressTool, maxProgress);
		} else {
			SortLinkerList sortLinkerList = sortLinkerListManager.getCurrentSortLinkerList();
			SortLinker sortLinker = sortLinkerList.getCurrentSortLinker();
			List<Quota> lstQuotas = sortLinker.getQuotas();
			deleteFallEffect(lstQuotas, progressTool, maxProgress);
		}

		// totalSize was raised by deleteFallEffect(List, ...) for each call, and the remainder
		// fills the bar to 45 before the counter is reset.
		int remainderSize = maxProgress - totalSize;
		if (remainderSize > 0) {
			updateProgress(progressTool, "正在删除降效，请等待", remainderSize);
		}
		progressTool.clearProgress();
		totalSize = 0;
	}

	/**
	 * Returns the quotas of lstQuotas that are not yet in existQuotas, adding each one to the set
	 * as it goes. Repeats are judged by Quota's equals and hashCode. For example, spec A gives
	 * [q1,q2] and spec B gives [q2,q3], together [q1,q2,q3]. A null or empty list gives an empty
	 * result.
	 */
	private Collection<? extends Quota> constructQuotaList(List<Quota> lstQuotas, Set<Quota> existQuotas) {
		List<Quota> quotas = new ArrayList<>();
		if (CollectionUtil.isEmpty(lstQuotas)) {
			return quotas;
		}

		for (Quota quota : lstQuotas) {
			if (existQuotas.contains(quota)) {
				continue;
			}
			quotas.add(quota);
			existQuotas.add(quota);
		}
		return quotas;
	}

	private void deleteFallEffect(List<Quota> lstQuotas, IProgressTool progressTool, int updateSize) {
		// Progress is counted before the command runs, so the bar moves ahead by updateSize even
		// while the delete is still running.
		totalSize += updateSize;
		updateProgress(progressTool, "正在删除降效，请等待", updateSize);
		execute(new DeleteFalleffectCommand(lstQuotas));
	}

	/**
	 * Sets the sub-task label, then moves the bar forward by updateSize units; a size of 0 only
	 * updates the label.
	 */
	public void updateProgress(IProgressTool progressTool, String taskName, int updateSize) {
		progressTool.startSubTask(taskName);
		progressTool.updateProgress(updateSize);
	}

	private void notifyProjectRecalculate() {
		// The active project is recalculated before any view is refreshed, so the views show
		// values after the fall-effect change.
		ProjectHelperManager manager = ProjectHelperManager.getInstance();
		ProjectHelper projectHelper = manager.getActiveProjectHelper();
		Project project = projectHelper.getProject();
		project.calc();
	}

	private void refreshView() {
		notifyProjectRecalculate();

		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		// The tree is refreshed only when a project detail view is active. The optional
		// IViewNeedRefresh from setViewNeedRefresh is then refreshed last, if one was registered.
		if (view != null) {
			ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
			projectTreeComposite.refreshTree();
			projectTreeComposite.refresh();
		}

		if (viewNeedRefresh == null) {
			return;
		}
		viewNeedRefresh.refreshView();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("执行/删除降效");
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels. The shell style set in the constructor lets the user
		// resize or maximise it.
		return new Point(700, 570);
	}

	/**
	 * Optional. Without it, refreshView only recalculates the project and refreshes the project
	 * tree.
	 */
	public void setViewNeedRefresh(IViewNeedRefresh viewNeedRefresh) {
		this.viewNeedRefresh = viewNeedRefresh;
	}
}
