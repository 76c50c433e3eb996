/*
 * Shows, edits and applies the price-information (信息价) and machine-shift (机械台班) file lists of one
 * cost item. setCostItem passes the item to both list composites and sets the enter/cancel
 * independent-setting button, whose label also enables or disables the lists' toolbars and the
 * apply button. Applying first checks each listed file's path and privilege inside a progress
 * dialog, then writes the lists to the item and, for items that are not a UnitProject, to the
 * child items chosen in the dialog. ApplyMonFileHandler then runs, after which the item is
 * reloaded and the survey grid and project tree are refreshed. setSurveyComposite must be called
 * before any apply or cancel action, because the refresh uses surveyComposite without a null
 * check.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyMonFileHandler;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.survey.SurveyComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.workbench.download.util.MonfileCtrl;
import com.drametia.workbench.download.util.ServerConnectUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/**
 * 工程信息价设置Composite类
 * 
 */
public class MonFileSetComposite extends HComposite {
	/**
	 * Current item; it is handed to both lists, the apply dialog and the handler, and is cast to
	 * IPriceFileSettingSupport when child items copy its lists.
	 */
	private CostItem costItem;
	
	/**
	 * Grid that updateSurveyComposite clears and refreshes after each apply or cancel.
	 */
	private SurveyComposite surveyComposite;
	
	/**
	 * Built with the flag true and titled 信息价, while jxtbFileComposite is built with false; every
	 * action here treats the two lists as a pair.
	 */
	private MonFileComposite monFileComposite;
	private MonFileComposite jxtbFileComposite;
	
	/**
	 * Its label is also its state: doSetAction picks enter or cancel by comparing the label with
	 * INSERT_SET_MESSAGE, and btnApply is enabled only while the label equals CANCEL_SET_MESSAGE.
	 */
	private Button btnSet;
	//取消独立设置显示
	private final String CANCEL_SET_MESSAGE = "取消独立设置";
	//进入独立设置显示
	private final String INSERT_SET_MESSAGE = "进入独立设置";
	
	private Button btnApply;
	private Button btnCopyMonNames;
	/**
	 * Mirrors the global boolean CHK_MONFILE_WHEN_OPENPRJ; setCostItem reloads it with a default
	 * of false.
	 */
	private Button btnChkMonOnOpen;
	
	/**
	 * 构造函数,初始化各控件
	 */
	public MonFileSetComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		glThis.verticalSpacing = 0;
		setLayout(glThis);
		
		createButtonComposite(this);
		createMonFileComposite(this);
		
		// The check box and the note label are created on parent, not on this panel, so they are
		// laid out by the parent next to this composite.
		btnChkMonOnOpen = new HButton(parent, SWT.CHECK);
		btnChkMonOnOpen.setText("打开工程时联网检查信息价更新");
		btnChkMonOnOpen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean needChk = btnChkMonOnOpen.getSelection();
				// The server is tested only when the box is ticked; if it cannot be reached, the
				// tick is undone and false is stored, so the parameter never holds true without a
				// successful test.
				if(needChk && !ServerConnectUtil.testConnect()) {
					openInformation("当前电脑无法连接服务器，无法在线检测更新！");
					e.doit = false;
					needChk = false;
					btnChkMonOnOpen.setSelection(false);
				}
				GlobalParams.getParams().setBoolParam("CHK_MONFILE_WHEN_OPENPRJ", needChk);
			}
		});
		HLabel lbl = new HLabel(parent,SWT.NONE);
		lbl.setLayoutData(new GridData());
		lbl.setForeground(ResourceManager.getColor(0,0,255));
		lbl.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
		String msg = "注：设置多个信息价或机械台班时，按高到低的优先级顺序应用。";
		lbl.setText(msg);
	}
	
	/** 信息工程文件Composite与机械台班文件Composite */
	private void createMonFileComposite(Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout();
		glComposite.marginWidth = 2;
		glComposite.marginHeight = 2;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.DOWN | SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//信息价列表
		monFileComposite = new MonFileComposite(sashForm, SWT.NONE, true);
		monFileComposite.setGroupTitle("信息价");
		
		//机械台班列表
		jxtbFileComposite = new MonFileComposite(sashForm, SWT.NONE, false);
		jxtbFileComposite.setGroupTitle("机械台班");
		
		sashForm.setWeights(new int[] { 50, 50 });
	}
	
	private void createButtonComposite(Composite parent) {
		Composite cmpButton = new Composite(parent, SWT.NONE);
		// Five columns, one for each button created below, so they share a single row.
		GridLayout glCmpButton = new GridLayout(5, false);
		glCmpButton.marginWidth = 1;
		glCmpButton.marginHeight = 1;
		cmpButton.setLayout(glCmpButton);
		cmpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//进入独立设置
		btnSet = new Button(cmpButton, SWT.NONE);
		btnSet.setText(INSERT_SET_MESSAGE);
		btnSet.setImage(ShareIcons.getIcons("settingOk.png"));
		btnSet.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					doSetAction(INSERT_SET_MESSAGE.equals(button.getText()));
				}
			}
		});
		
		//应用信息价
		btnApply = new Button(cmpButton, SWT.NONE);
		btnApply.setText("应用信息价");
		btnApply.setImage(ShareIcons.getIcons("ok.png"));
		btnApply.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doApplyAction();
			}
		});
		
		//复制名称
		btnCopyMonNames = new Button(cmpButton, SWT.NONE);
		btnCopyMonNames.setText("复制名称");
		btnCopyMonNames.setImage(ShareIcons.getIcons("复制.png"));
		btnCopyMonNames.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopyMonNames();
			}
		});
		
		//下载
		Button btnDownloadMonNames = new Button(cmpButton, SWT.NONE);
		btnDownloadMonNames.setText("下载");
		btnDownloadMonNames.setImage(ShareIcons.getIcons("下载.png"));
		btnDownloadMonNames.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LauncherUtil.showLauncherFunc(getShell(), "monfileDownload");
			}
		});
		
		//检查更新
		Button btnCheckMonNames = new Button(cmpButton, SWT.NONE);
		btnCheckMonNames.setText("检查更新");
		btnCheckMonNames.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// If ServerConnectUtil.isConnect() reports false, the click does nothing further
				// here.
				if(!ServerConnectUtil.isConnect()) {
					return ;
				}
				checkFiles();
			}
		});
	}

	/** 检查信息价文件、机械经济台班文件更新情况 */
	protected void checkFiles() {
		// The 信息价 names are checked first, and the 机械台班 names only when that result is null or
		// empty. isMon records which list produced the result so the prompt names it. If both
		// lists have updates, only the 信息价 prompt is shown.
		MonfileCtrl monfileCtrl = new MonfileCtrl();
		List<String> monNames = monFileComposite.getMonNames();
		boolean isMon = true;
		String newFile = monfileCtrl.checkMonFileUpdate(monNames, isMon);
		if(StringUtil.isStringEmptyOrNull(newFile)) {
			isMon = false;
			monNames = jxtbFileComposite.getMonNames();
			newFile = monfileCtrl.checkMonFileUpdate(monNames, isMon);
		}
		if(StringUtil.isStringEmptyOrNull(newFile)) {
			openInformation("信息价和机械台班无需更新！");
			return ;
		}
		
		if(openConfirm(isMon ? "信息价可更新，是否前往更新？" : "机械台班可更新，是否前往更新？")) {
			LauncherUtil.showLauncherFunc(getShell(), "monfileDownload");
		}
	}

	/** 复制信息价、机械台班的名称 */
	protected void doCopyMonNames() {
		List<String> mons = monFileComposite.getMonNames();
		List<String> jxtbs = jxtbFileComposite.getMonNames();
		StringBuilder sb = new StringBuilder();
		if(!CollectionUtil.isEmpty(mons)) {
			for (String mon : mons) {
				sb.append(mon).append('\n');
			}
		}
		if(!CollectionUtil.isEmpty(jxtbs)) {
			for (String mon : jxtbs) {
				sb.append(mon).append('\n');
			}
		}
		// Each name is followed by '\n', and the last one is removed before copying. A single
		// empty name leaves just "\n" (length 1), which is reported as nothing set.
		if(sb.length() > 1) {
			sb.deleteCharAt(sb.length() - 1);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new StringSelection(sb.toString()), null);
			DialogAssistant.openInfomation("信息价名称已经复制到剪切板。");
		}else {
			DialogAssistant.openInfomation("当前未设置信息价。");
		}
	}

	/** 应用信息价 */
	public void doApplyAction() {
		//如果输入的工程文件有问题，直接返回
		if(invalidMonFiles()) {
			return ;
		}
		
		// For a UnitProject the dialog gets a null item and only confirms. Otherwise it gets
		// costItem and returns the child items to update, each flagged as independent or not.
		if(costItem instanceof UnitProject) {
			MonFileApplyDialog monFileApplyDialog = new MonFileApplyDialog(getShell(), null, "确定应用当前设置的信息价和机械台班到当前单位工程？");
			if(monFileApplyDialog.open() == IDialogConstants.OK_ID) {
				setMonFileListOfCurrentProject();
				//应用信息价
				switchMonFile(monFileApplyDialog.isUpdateModifiedMatePrice(), monFileApplyDialog.isUpdateFixMate());
				// Re-setting the same item reloads both lists and the button state from the
				// updated item.
				setCostItem(costItem);
			}
		}
		else {
			MonFileApplyDialog monFileApplyDialog = new MonFileApplyDialog(getShell(), costItem, "确定应用当前设置的信息价和机械台班到以下范围？");
			if(monFileApplyDialog.open() == IDialogConstants.OK_ID) {
				//应用信息价
				setMonFileListOfCurrentProject();
				Map<CostItem, Boolean> mapIndependentCostItem = monFileApplyDialog.getMapIndependentCostItem();
				setMonFileListOfChildProject(mapIndependentCostItem);
				switchMonFile(monFileApplyDialog.isUpdateModifiedMatePrice(), monFileApplyDialog.isUpdateFixMate());
				setCostItem(costItem);
			}
		}
		// Reached whether or not the dialog was confirmed, so the grid and tree refresh even on
		// cancel.
		updateSurveyComposite();
		ProjectViewUtils.refreshProjectTreeView();
	}
	
	//判断用户输入的文件是否有问题
	private boolean invalidMonFiles() {
		List<String> monFiles = monFileComposite.getMonFileNames();
		List<String> jxtbFiles = jxtbFileComposite.getMonFileNames();
		
		List<String> monFileNames = new ArrayList<String>();
		monFileNames.addAll(monFiles);
		monFileNames.addAll(jxtbFiles);
		
		// With no files in either list there is nothing to check, so applying an empty setting
		// goes ahead.
		if(CollectionUtil.isEmpty(monFileNames)) {
			return false;
		}
		
		
		return invalidFile(monFileNames);
	}

	//文件校验，信息价无权限的与文件不存在的文件提示
	private boolean invalidFile(final List<String> monFileNames) {
		// Filled by the runnable in the progress dialog and read after run returns, hence final
		// locals instead of return values.
		final List<String> errorInfos = new ArrayList<String>();
		final List<String> unusedMonFileNames = new ArrayList<String>();
		ProgressDialog dialog = new ProgressDialog(getShell(), "校验文件");
		try {
			dialog.run(true, false, new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("正在校验信息价和机械台班文件……");
					
					//检查工程文件是否存在
					Iterator<String> iterator = monFileNames.iterator();
					errorInfos.addAll(checkMonFilePath(iterator, unusedMonFileNames));
					
					//检查是否购买会员
					iterator = monFileNames.iterator();
					List<String> noPriMonFileList = checkMonFilePrivilege(iterator, unusedMonFileNames);
					
					// A separator line is added only when both the missing-file and no-privilege
					// sections are non-empty.
					if(!CollectionUtil.isEmpty(errorInfos) && !CollectionUtil.isEmpty(noPriMonFileList)) {
						errorInfos.add("=======================================");
					}
					errorInfos.addAll(noPriMonFileList);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(CollectionUtil.isEmpty(errorInfos)) {
			return false;
		}
		
		// On OK the unusable names are removed and false lets the apply continue. Any other answer
		// returns true and stops the apply.
		errorInfos.add("是否删除无法使用的信息价并应用？");
		String message = StringUtil.join(errorInfos, "\n");
		if(DialogAssistant.openQuestion(message) == IDialogConstants.OK_ID) {
			//删掉无法使用的信息价文件
			for (String fileName : unusedMonFileNames) {
				monFileComposite.deleteMonFile(fileName);
				jxtbFileComposite.deleteMonFile(fileName);
			}
			return false;
		}
		//不删除，返回true，表示应用失败
		return true;
	}

	//检查信息价文件是否被授权
	private List<String> checkMonFilePrivilege(Iterator<String> iterator, List<String> unusedMonFileNames) {
		List<String> noPriMonFiles = new ArrayList<String>();
		while(iterator.hasNext()) {
			String monFile = iterator.next();
			//判断当前登录用户是否有权限使用该信息价
			File file = new File(monFile);
			String name = file.getName();
			// Removes the last extension, for example "dir/abc.mon" becomes "abc"; a name with no
			// dot is kept whole.
			int index = name.lastIndexOf('.');
			if(index >= 0) {
				name = name.substring(0, index);
			}
			
			// A base name rejected by MonFileChecker.canAdd is listed in the message, recorded as
			// unusable and dropped from further checks.
			if(!MonFileChecker.canAdd(name)) {
				noPriMonFiles.add("【" + name + "】");
				unusedMonFileNames.add(name);
				iterator.remove();
			}
		}
		
		if(!CollectionUtil.isEmpty(noPriMonFiles)) {
			// The header goes in at index 0 only when at least one file was rejected, so an empty
			// list still means no error.
			noPriMonFiles.add(0, "您是免费会员， 无法使用以下信息价或者机械台班:");
		}
		return noPriMonFiles;
	}

	//检查工程文件是否存在
	private List<String> checkMonFilePath(Iterator<String> iterator, List<String> unusedMonFileNames) {
		List<String> errorInfos = new ArrayList<String>();
		//监测工程文件是否存在
		while(iterator.hasNext()) {
			String monFile = iterator.next();
			File file = new File(monFile);
			// Existence is tested on the full path string as stored in the list.
			if(!file.exists()) {
				String name = file.getName();
				int index = name.lastIndexOf('.');
				if(index >= 0) {
					name = name.substring(0, index);
				}
				errorInfos.add("【" + name + "】");
				unusedMonFileNames.add(name);
				iterator.remove();
			}
		}
		if(!CollectionUtil.isEmpty(errorInfos)) {
			errorInfos.add(0, "信息价或机械台班文件不存在，无法使用以下信息价或机械台班:");
		}
		return errorInfos;
	}

	private void setMonFileListOfCurrentProject() {
		monFileComposite.setMonFileList();
		jxtbFileComposite.setMonFileList();
	}

	//设置下级工程信息价，机械台班
	private void setMonFileListOfChildProject(Map<CostItem, Boolean> mapIndependentCostItem) {
		// A null map, as well as an empty one, leaves all child items unchanged.
		if (mapIndependentCostItem == null) {
			return;
		}
		Set<CostItem> independentCostItems = mapIndependentCostItem.keySet();
		if (independentCostItems == null || independentCostItems.isEmpty()) {
			return;
		}
		for (CostItem independentCostItem : independentCostItems) {
			// Children that cannot hold price-file lists are skipped.
			if (!(independentCostItem instanceof IPriceFileSettingSupport)) {
				continue;
			}

			IPriceFileSettingSupport independentPriceFileSetSupport = (IPriceFileSettingSupport) independentCostItem;
			// A true flag resets the child's lists to null. A false flag gives the child the lists
			// returned by the parent's getters.
			if (mapIndependentCostItem.get(independentCostItem)) {
				//独立设置
				independentPriceFileSetSupport.setMonList(null);
				independentPriceFileSetSupport.setJxtbList(null);
			} else {
				// 如果不是独立设置,则把此当前工程的信息价和机械台班与父节点保持一样
				IPriceFileSettingSupport parentFileSetSupport = (IPriceFileSettingSupport) costItem;
				independentPriceFileSetSupport.setMonList(parentFileSetSupport.getMonList());
				independentPriceFileSetSupport.setJxtbList(parentFileSetSupport.getJxtbList());
			}
		}
	}

	/**
	 * 触发选择事件,进入独立设置与 取消独立设置
	 */
	private void doSetAction(boolean isInsert) {
		//进入独立设置
		if(isInsert) {
			// Entering only relabels the button and unlocks the list toolbars; nothing is written
			// to the item until an apply.
			setBtnSetStatus(true);
		}//退出独立设置
		else {
			MonFileApplyDialog monFileApplyDialog = new MonFileApplyDialog(getShell(), null, "确定取消独立设置报告期和机械台班？");
			if(monFileApplyDialog.open() == IDialogConstants.OK_ID) {
				// Cancelling clears both lists and applies straight away, unlike entering, which
				// waits for an explicit apply.
				monFileComposite.clearMonFileList();
				jxtbFileComposite.clearMonFileList();
				//应用信息价
				switchMonFile(monFileApplyDialog.isUpdateModifiedMatePrice(), monFileApplyDialog.isUpdateFixMate());
				setCostItem(costItem);
				updateSurveyComposite();
				ProjectViewUtils.refreshProjectTreeView();
			}
		}
	}

	private void updateSurveyComposite() {
		GridTreeViewer gridTreeViewer = surveyComposite.getGridTreeViewer();
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.refresh();
	}

	/**
	 * 切换信息价、应用信息价
	 * 
	 * @param updateModifiedPrice
	 * @param updateFixMate
	 */
	private void switchMonFile(final boolean updateModifiedPrice, final boolean updateFixMate) {
		// The apply runs in a progress dialog that cannot be cancelled; any exception is printed
		// and reported to the user, and is not passed to the caller.
		try {
			// Runs with no parent shell and cannot be cancelled; ApplyMonFileHandler gets its
			// progress messages through JobProgress.
			ProgressDialog progressDialog = new ProgressDialog(null, "应用信息价");
			progressDialog.setCancelable(false);
			progressDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在应用信息价");
					
					// The owning Project is looked up by monFileComposite from the current item.
					Project project = monFileComposite.getProject(costItem);
					ApplyMonFileHandler handler = new ApplyMonFileHandler(jobProgress, project, costItem, updateModifiedPrice);
					
					handler.setUpdateFixMate(updateFixMate);
					// 执行
					handler.applyMonFile();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			DialogAssistant.openInfomation("应用信息价失败，材料价格可能只更新了一部分，请检查！");
		}
	}

	/**
	 * SetCostItem
	 * 
	 * @param costItem
	 *            CostItem
	 */
	public void setCostItem(CostItem costItem) {
		// Both lists get the item before the button state is set, because setBtnSetStatus changes
		// their toolbars.
		this.costItem = costItem;
		monFileComposite.setCostItem(costItem);
		jxtbFileComposite.setCostItem(costItem);
		setCancelToolItemVisible(costItem);
		btnChkMonOnOpen.setSelection(GlobalParams.getParams().getBoolParam("CHK_MONFILE_WHEN_OPENPRJ", false));
	}

	/**
	 * 根据costItem决定取消独立设置ToolItem与进入独立设置ToolItem的显示
	 * 
	 * @param costItem
	 */
	private void setCancelToolItemVisible(CostItem costItem) {
		// A null item, or one that cannot hold price-file lists, leaves the button as it was.
		if (costItem != null && costItem instanceof IPriceFileSettingSupport) {

			IPriceFileSettingSupport fileSetSupport = (IPriceFileSettingSupport) costItem;
			// 如果当前是独立设置的，则显示取消独立设置按钮
			if (fileSetSupport.isDifferentPriceFileSetting()) {
				btnSet.setEnabled(true);
				setBtnSetStatus(true);
			}
			// 如果当前不是独立设置,则显示进入独立设置按钮
			else {
				// 选中的costItem是Project,按钮不可用
				if (costItem instanceof Project) {
					btnSet.setEnabled(false);
					setBtnSetStatus(true);
				}
				// 选中为其他费用项目类，按钮可用
				else {
					btnSet.setEnabled(true);
					setBtnSetStatus(false);
				}
			}
		}
	}

	/**
	 * 完成setCancelToolItemVisible中的ToolItem控件显示设置
	 * 
	 * @param toolBarEnabled
	 */
	private void setBtnSetStatus(boolean toolBarEnabled) {
		if(toolBarEnabled) {
			btnSet.setText(CANCEL_SET_MESSAGE);
			btnSet.setImage(ShareIcons.getIcons("seetingCancel.png"));
		}else {
			btnSet.setText(INSERT_SET_MESSAGE);
			btnSet.setImage(ShareIcons.getIcons("settingOk.png"));
		}
		monFileComposite.setToolBarEnabled(toolBarEnabled);
		jxtbFileComposite.setToolBarEnabled(toolBarEnabled);
		// Derived from the label just set, so apply is enabled exactly when toolBarEnabled is
		// true.
		btnApply.setEnabled(StringUtil.sameStr(btnSet.getText(), CANCEL_SET_MESSAGE));
	}

	/**
	 * @return 信息价设置或机械台班设置是否有编辑过，有编辑过，还没有保存
	 */
	public boolean isDirty() {
		// True when either list has unsaved edits.
		if(monFileComposite.isDirty() || jxtbFileComposite.isDirty()) {
			return true;
		}
		return false;
	}

	public void setSurveyComposite(SurveyComposite surveyComposite) {
		this.surveyComposite = surveyComposite;
	}

}
