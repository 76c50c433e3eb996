/*
 * Manages named fee-rate adjustment schemes for the value-assignment panel: it lists them in a
 * combo, loads the selected one into the grid, and saves, adds, deletes, imports and exports them
 * as files under the user scheme folder. getFeeRateSchemeModel is the central loader, and
 * selection, delete and import all route through it before fillData redraws the grid and
 * re-evaluates the toolbar buttons. Loaded models are cached per scheme name in modelMap, while
 * byteObjMap keeps a digest of each model as last loaded or saved, which the dirty check compares
 * against. A model's isChanged flag separates the system default scheme (false) from user schemes
 * (true) and gates save, delete and dirty tracking.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.feerate.batch.dict.FeeRateDictPersist;
import com.drametia.atom.shell.util.other.DigestChecker;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * State is held per instance: currOperFileName names the combo entry being worked on, and
 * currFeeRateSchemeModel is the model shown for it.
 */
public class ValueSetFeeRateCompositeCtrl implements IBatchSetFeeRateCtrl {
	/** 值指定面板 */
	private ValueSetFeeRateComposite composite;

	/** 默认调整方案文件保存路径【用户的】 */
	private static String userFilePath = SystemPathInfo.getFeeRateSchemeFilePathUser("费率调整方案/值调整/用户");

	/**
	 * Appended to every scheme path and used as the import filter; stripping it from a file name
	 * recovers the scheme name shown in the combo.
	 */
	private static String extension = ".frs";

	/** 当前调整方案的下拉控件 */
	private Combo nameCombo;
	
	/**  当前GridTreeViewer控件  */
	private GridTreeViewer gridTreeViewer;

	/**  当前调整方案名字  */
	private String currOperFileName;

	/**  当前调整方案实体模型  */
	private FeeRateSchemeModel currFeeRateSchemeModel;

	/**  调整方案持久化服务  */
	private FeeRateDictPersist persist;

	/**  方案下拉列表对应Map  */
	private Map<String, FeeRateSchemeModel> modelMap = new HashMap<>();

	/**  方案显示名称  */
	private static String showName = "费率调整文件";

	/**  当前操作实体物理摘要，用于判断是否为脏  */
	private byte[] currentObjByteDigest;

	/**  每个下拉项对应的实体物理摘要，用于判断是否为脏  */
	private Map<String, byte[]> byteObjMap = new HashMap<>();
	
	/**
	 * 构造方法，初始化控件
	 * 
	 */
	public ValueSetFeeRateCompositeCtrl(ValueSetFeeRateComposite composite) {
		this.composite = composite;
		
		// With no composite, nameCombo and gridTreeViewer stay null; fillGridData and
		// judgeSaveButton then return early.
		if (composite != null) {
			nameCombo = composite.getNameCombo();
			gridTreeViewer = composite.getGridTreeViewer();
		}
		
		//初始化服务
		initService();
	}
	
	private void initService() {
		persist = new FeeRateDictPersist();
	}
	
	/**
	 * 初始化加载Combo值
	 */
	void fillNameCombo() {

		// Each scheme name is added to the combo and also stored as widget data keyed by itself.
		List<String> fileNames = FeeRateSchemeService.readSchemeFiles(null, false);
		// 判空
		if (fileNames == null || fileNames.isEmpty()) {
			return;
		}
		for (String fileName : fileNames) {
			nameCombo.add(fileName);
			nameCombo.setData(fileName, fileName);
		}
		
		// After listing, the system default scheme is loaded; if its name is not among the combo
		// items, indexOf gives -1 and SWT's Combo.select ignores that out-of-range index.
		currOperFileName = "系统默认费率调整方案";
		boolean sysMld = this.getFeeRateSchemeModel();
		if (sysMld) {
			int index = nameCombo.indexOf(currOperFileName);
			nameCombo.select(index);
		}
	}

	/**
	 * 获取当前操作modelMap对应的模型
	 *
	 * @return
	 */
	private boolean getFeeRateSchemeModel() {
		boolean result = false;
		if (persist == null) {
			persist = new FeeRateDictPersist();
		}
		try {
			if (modelMap == null) {
				modelMap = new HashMap<String, FeeRateSchemeModel>();
			}
			// Cache miss: try the user file first and fall back to the system template, recording
			// a fresh digest for whichever model is taken.
			if (modelMap.isEmpty() || !modelMap.containsKey(currOperFileName)) {
				// 从本地文件获取模型
				FeeRateSchemeModel feeRateSchemeModel = (FeeRateSchemeModel) persist
						.readFromLocalFile(userFilePath + currOperFileName + extension);
				if (feeRateSchemeModel != null) {
					this.modelMap.put(currOperFileName, feeRateSchemeModel);
					currFeeRateSchemeModel = feeRateSchemeModel;
					assignObject();
					result = true;
				} else {
					// 获取系统默认模板
					FeeRateSchemeModel model = FeeRateSchemeService.getSysRateModel();
					if (model != null) {
						this.modelMap.put(currOperFileName, model);
						currFeeRateSchemeModel = model;
						assignObject();
						result = true;
					}
				}
			} else {
				// Cache hit: the cached entry is not reused as is but reloaded from its source,
				// chosen by isChanged, so unsaved edits in memory are discarded.
				currFeeRateSchemeModel = modelMap.get(currOperFileName);
				// 系统默认方案重新读取系统模板，用户方案重新读取本地文件
				if (!currFeeRateSchemeModel.isChanged()) {
					FeeRateSchemeModel sysModel = FeeRateSchemeService.getSysRateModel();
					if (sysModel != null) {
						currFeeRateSchemeModel = sysModel;
						currFeeRateSchemeModel.setChanged(false);
						modelMap.put(currOperFileName, currFeeRateSchemeModel);
					}
				} else {
					FeeRateSchemeModel userModel = (FeeRateSchemeModel) persist
							.readFromLocalFile(userFilePath + currOperFileName + extension);
					if (userModel != null) {
						currFeeRateSchemeModel = userModel;
						currFeeRateSchemeModel.setChanged(true);
						modelMap.put(currOperFileName, currFeeRateSchemeModel);
					}
				}
				// Reported as success even when the reload returned null; the cached model then
				// stays current.
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// setLastValue still runs when loading failed, on whatever model is current, possibly the
		// previously shown one.
		if (result && currFeeRateSchemeModel != null) {
			FeeRateSchemeService.updateSchemeFileByDef(currFeeRateSchemeModel, false);
		}
		
		setLastValue(currFeeRateSchemeModel);
		return result;
	}
	
	void fillData() {
		fillGridData();
		judgeSaveButton();
	}
	
	
	private void fillGridData() {
		if (gridTreeViewer == null || currFeeRateSchemeModel == null){
			return;
		}
		List<FeeRateDictOption> items = currFeeRateSchemeModel.getItems();
		
		// Clearing the selection first keeps stale row selections from carrying over into the new
		// input.
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.setInput(items);
		gridTreeViewer.refresh();
	}
	

	/**
	 * Combo选择事件
	 * 
	 * @return
	 */
	SelectionAdapter nameComboSeleted() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = nameCombo.getText();
				// Re-selecting the scheme already shown does not reload it, so its in-memory edits
				// survive.
				if (currFeeRateSchemeModel != null && text.equals(currFeeRateSchemeModel.getName())) {
					return;
				}
				currOperFileName = text;
				boolean sysMld = getFeeRateSchemeModel();
				if (sysMld) {
					fillData();
				}else {
					// On a failed load the event is vetoed and the grid keeps showing the previous
					// model.
					e.doit = false;
				}
			}
		};
	}

	/**  赋值操作init */
	private void assignObject() {
		if(currFeeRateSchemeModel == null) {
			DialogAssistant.openInfomation("当前操作的调整方案为空！");
			return; 
		}
		// The digest is keyed by the model's own name, while isCurrentObjDirtry looks it up by
		// currOperFileName.
		String key = currFeeRateSchemeModel.getName();
		if (byteObjMap != null) {
			currentObjByteDigest = DigestChecker.getObjectDigest(currFeeRateSchemeModel);
			byteObjMap.put(key, currentObjByteDigest);
		}
	}
	
	/**
	 * 判断当前方案是否有未保存的修改
	 * @return
	 */
	private boolean isCurrentObjDirtry() {
		boolean result = false;
		// The system default scheme never reports unsaved changes, which keeps its save button
		// disabled.
		if(!currFeeRateSchemeModel.isChanged() || byteObjMap == null) {
			return result; 
		}
		// A user scheme with no recorded digest counts as dirty, so it can be saved.
		if(byteObjMap.get(currOperFileName) == null) {
			result = true;
		}else {
			result = DigestChecker.checkObjectDirty(currFeeRateSchemeModel, byteObjMap.get(currOperFileName));
		}
		
		return result;
	}

	/**
	 * 判断保存按钮的可用
	 */
	void judgeSaveButton() {
		if(composite == null){
			return;
		}
		BacthSetFeeRateActionGroup.SaveAction saveAction = composite.getSaveAction();
		BacthSetFeeRateActionGroup.DeleteAction deleteAction = composite.getDeleteAction();
		
		if (saveAction == null || deleteAction == null || currFeeRateSchemeModel == null) {
			return;
		}
		
		
		// Save follows the dirty check; delete is only offered for user schemes.
		saveAction.setEnabled(isCurrentObjDirtry());
		deleteAction.setEnabled(currFeeRateSchemeModel.isChanged());

		if (composite.getToolbarComposite() != null) {
			composite.getToolbarComposite().redraw();
		}
	}


	@Override
	public void doingSaveScheme() {
		if (currFeeRateSchemeModel == null) {
			return;
		}
		// isChanged false marks the system default scheme, which must not be overwritten.
		if (!currFeeRateSchemeModel.isChanged()) {
			DialogAssistant.openInfomation("系统默认调整方案，不允许保存覆盖！");
			return;
		}
		// Once saved it is a user file, so the systemed flag is cleared before persisting.
		currFeeRateSchemeModel.setSystemed(false);
		boolean flag = FeeRateSchemeService.persistObjToSchemeFile(currFeeRateSchemeModel, userFilePath, extension);
		if (flag) {
			// Re-recording the digest after a successful save makes the next dirty check compare
			// against the saved state.
			assignObject();
		}
		String message = flag ? "方案保存成功！" : "方案保存失败！";
		DialogAssistant.openInfomation(message);
	}

	@Override
	public void doingAddScheme() {
		Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		InputDialog inputDialog = new InputDialog(activeShell, "方案另存", "请输入新的调整方案名称：", "", new MyValidator());
		if (inputDialog.open() == Window.OK) {
			String newFileName = inputDialog.getValue();
			// A name is rejected if its file already exists or if it is only held in memory in
			// modelMap.
			boolean isExit = FeeRateSchemeService.isFileExit(userFilePath + newFileName + extension);
			if (isExit || FeeRateSchemeService.isFileExit(userFilePath + newFileName + extension)
					|| modelMap.containsKey(newFileName)) {
				DialogAssistant.openInfomation("已经存在同名的调整方案，不能新增调整方案！");
				return;
			}
			FeeRateSchemeModel model = new FeeRateSchemeModel();

			// The new scheme starts as a copy of the current one, marked as a user scheme; if
			// cloning throws, the empty model created above is used instead.
			try {
				model = currFeeRateSchemeModel.clone();
				model.setChanged(true);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			model.setName(newFileName);
			if (!modelMap.containsKey(newFileName)) {
				modelMap.put(newFileName, model);
			}
			nameCombo.add(newFileName);
			nameCombo.setData(newFileName, newFileName);
			int index = nameCombo.indexOf(newFileName);
			nameCombo.select(index);
			
			// The new scheme becomes current before fillData, and the save that follows writes its
			// file and records its digest.
			currOperFileName = newFileName;
			currFeeRateSchemeModel = model;
			//刷新表格
			fillData();
			//持久化
			doingSaveScheme();
		}
	}

	class MyValidator implements IInputValidator {
		@Override
		public String isValid(String newText) {
			// An empty string keeps JFace's OK button disabled without showing a message; any
			// non-null return blocks OK, and only null accepts the name.
			if (newText == null || newText.trim().equals("")) {
				return "";
			} else if (!FeeRateSchemeService.checkNameLegality(newText)) {
				return "文件名称包含非法字符\\/:*?\"<>|，请修改。";
			} else if (newText.trim().equals("系统默认费率调整方案")) {
				return "不能与默认方案同名，请修改！";
			}
			return null;
		}
	}

	@Override
	public void doingRemoveScheme() {
		if (currFeeRateSchemeModel == null) {
			return;
		}
		if (!currFeeRateSchemeModel.isChanged()) {
			DialogAssistant.openInfomation("系统默认调整方案，不允许删除！");
			return;
		}
		// Removal happens only after confirmation: the cache entry, its digest, the file and the
		// combo item are dropped in that order.
		if (!DialogAssistant.openConfirm("确定要删除方案【" + currOperFileName + "】？")) {
			return;
		}
		// 从modelMap中移除
		modelMap.remove(currOperFileName);
		if (byteObjMap != null && byteObjMap.containsKey(currOperFileName)) {
			byteObjMap.remove(currOperFileName);
		}
		//删除文件
		FeeRateSchemeService.removeFile(userFilePath + currOperFileName + extension);
		nameCombo.remove(currOperFileName);
		
		// Falls back to the first combo item and reloads it so the grid never shows the deleted
		// scheme.
		nameCombo.select(0);
		currOperFileName = nameCombo.getText();
		getFeeRateSchemeModel();
		fillData();
	}

	/**
	 * 导出调整方案文件
	 */
	@Override
	public void doingExportScheme() {
		try {
			if (currOperFileName == null || currFeeRateSchemeModel == null) {
				return;
			}
			Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			DirectoryDialog dialog = new DirectoryDialog(activeShell);
			dialog.setText("导出" + showName);
			dialog.setMessage("请选择一个目录：");
			String destDir = dialog.open();
			if (destDir == null || destDir.trim().equals("")) {
				return;
			}
			// The separator is appended so the name and extension can be concatenated directly
			// onto the directory.
			destDir = destDir + File.separator;

			List<String> fileNames = new ArrayList<>();
			fileNames.add(currOperFileName);

			List<FileTemp> fileTemps = new ArrayList<>();
			int overwriteCount = genExportFileTemps(destDir, fileNames, fileTemps);

			// Any answer other than 0 from the overwrite question cancels the export.
			if (overwriteCount != 0) {
				int confirmAgain = DialogAssistant
						.openQuestion("您选择导出的" + showName + "列表中，其中有【" + overwriteCount + "】份" + showName + "在\n"
								+ "【" + destDir + "】\n 中存在同名，是否覆盖？");
				if (confirmAgain != 0) {
					return;
				}
			}
			// Export copies from the user folder: for example "A" goes from userFilePath + "A.frs"
			// to destDir + "A.frs".
			if (fileTemps == null || fileTemps.size() == 0) {
				return;
			}
			doingWriteFiles(fileTemps);
			DialogAssistant.openInfomation(showName + "导出成功！");
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 生成导出文件临时对象
	 * 
	 * @param destDir
	 * @param fileNames
	 * @param fileTemps
	 * @return
	 */
	private int genExportFileTemps(String destDir, List<String> fileNames, List<FileTemp> fileTemps) {
		int count = 0;
		for (String fileName : fileNames) {
			if (StringUtil.isStringEmptyOrNull(fileName)) {
				continue;
			}
			boolean overwirte = false;
			if (FeeRateSchemeService.isFileExit(destDir + fileName + extension)) {
				overwirte = true;
				count++;
			}
			// The overwrite flag is fixed here, when the temp object is built, and is passed on to
			// createSchemeFile when writing.
			FileTemp fileTemp = new FileTemp(userFilePath + fileName + extension, destDir + fileName + extension,
					overwirte);
			if (fileTemps == null) {
				fileTemps = new ArrayList<FileTemp>();
			}
			fileTemps.add(fileTemp);
		}
		return count;
	}
	
	/**
	 * 文件系统缓存(临时对象)
	 *
	 */
	private class FileTemp {
		private String srcFullFileName;
		private String destFullFileName;
		private boolean isOverWrite;
		
		public FileTemp(String srcFullFileName, String destFullFileName, boolean isOverWrite) {
			this.srcFullFileName = srcFullFileName;
			this.destFullFileName = destFullFileName;
			this.isOverWrite = isOverWrite;
		}
		
		public String getSrcFullFileName() {
			return srcFullFileName;
		}
		
		public String getDestFullFileName() {
			return destFullFileName;
		}
		
		public boolean isOverWrite() {
			return isOverWrite;
		}
	}

	/**
	 * 导入调整方案文件
	 */
	@Override
	public void doingImportScheme() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		FileDialog fileDialog = new FileDialog(shell,SWT.OPEN | SWT.MULTI);
		fileDialog.setText("导入" + showName);
		fileDialog.setFilterExtensions(new String[] { "*" + extension });
		String value = fileDialog.open();
		if (value == null || value.trim().equals("")) {
			return;
		}
		// The dialog returns only one full path; its parent directory is the shared folder of all
		// selected files.
		String sourceDir = (new File(value)).getParent();
		if (sourceDir == null || sourceDir.trim().equals("")) {
			return;
		}
		// getFileNames yields bare names, without their directory.
		String[] fileNames = fileDialog.getFileNames();
		if (fileNames == null || fileNames.length <= 0) {
			return;
		}
		// genUnLegalities rewrites fileNames in place to full paths, so from here on both
		// fileNames and unLegalities hold full paths and contains() matches between them.
		List<String> unLegalities = genUnLegalities(fileNames,sourceDir);
		if (unLegalities != null && !unLegalities.isEmpty()) {
			// Example: 3 files chosen with 1 illegal asks whether to import the other 2; 3 illegal
			// out of 3 stops with a message.
			if (unLegalities.size() == fileNames.length) {
				DialogAssistant.openInfomation("导入的" + "【" + unLegalities.size() + "】" + showName + ",全部为非法文件！");
				return;
			} else {
				int confirm = DialogAssistant.openQuestion("您选择的文件列表中，其中有【" + unLegalities.size() + "】份是非法的" + showName
						+ "，你是否继续导入其他【" + (fileNames.length - unLegalities.size()) + "】份合法的" + showName + "？");
				if (confirm != 0) {
					return;
				}
			}
		}
		try {
			List<FileTemp> fileTemps = new ArrayList<FileTemp>();
			// Counts the selected files whose scheme name already exists in the user folder; they
			// are flagged as overwrites.
			int overwriteCount = genImportFileTemps(fileNames, unLegalities, fileTemps);
			
			if (overwriteCount != 0) {
				int confirmAgain = DialogAssistant
						.openQuestion("您选择的" + showName + "列表中，其中有【" + overwriteCount + "】份" + showName + "存在同名，是否覆盖？");
				if (confirmAgain != 0) {
					return;
				}
			}
			if (fileTemps == null || fileTemps.size() == 0) {
				return;
			}
			doingWriteFiles(fileTemps);
			DialogAssistant.openInfomation("导入" + showName + "成功！");
			
			// Only new names are added to the combo, since overwritten ones are already listed;
			// fileName ends as the last imported name either way.
			String fileName = "";
			for (FileTemp fileTemp : fileTemps) {
				boolean isOverWrite = fileTemp.isOverWrite();
				String fullName = fileTemp.getDestFullFileName();
				File destFile = new File(fullName);
				fileName = destFile.getName();
				fileName = fileName.substring(0, fileName.lastIndexOf(extension));
				if(isOverWrite) {
					continue;
				}
				nameCombo.add(fileName);
				nameCombo.setData(fileName, fileName);
				
			}

			// The last imported scheme is selected and loaded into the grid.
			if (!StringUtil.isStringEmptyOrNull(fileName)) {
				int index = nameCombo.indexOf(fileName);
				nameCombo.select(index);
				currOperFileName = fileName;
				getFeeRateSchemeModel();
				fillData();
			}
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 创建导入文件的临时对象 */
	private int genImportFileTemps(String[] fileNames, List<String> unLegalities, List<FileTemp> fileTemps) {
		int count = 0;
		if (fileNames == null || fileNames.length <= 0) {
			return 0;
		}
		for (int i = 0; i < fileNames.length; i++) {
			String fileName = fileNames[i];
			// Skips full paths that failed the format check.
			if (unLegalities != null && unLegalities.contains(fileName)) {
				continue;
			}
			// Example: "D:\in\rate.frs" becomes "rate", targeting userFilePath + "rate.frs".
			String newFileName = (new File(fileName)).getName();
			newFileName = newFileName.substring(0, newFileName.lastIndexOf(extension));

			boolean overwirte = false;
			if (FeeRateSchemeService.isFileExit(userFilePath + newFileName + extension)) {
				overwirte = true;
				count++;
			}
			FileTemp reportFileTemp = new FileTemp(fileName, userFilePath + newFileName + extension, overwirte);
			if (fileTemps == null) {
				fileTemps = new ArrayList<FileTemp>();
			}
			fileTemps.add(reportFileTemp);
		}
		return count;
	}
	
	/**
	 * 进行文件的写入
	 * 
	 * @param fileTemps
	 */
	private void doingWriteFiles(List<FileTemp> fileTemps) {
		if (fileTemps == null || fileTemps.isEmpty()) {
			return;
		}
		for (FileTemp fileTemp : fileTemps) {
			if (fileTemp == null)
				continue;

			String srcFullFileName = fileTemp.getSrcFullFileName();
			String destFullFileName = fileTemp.getDestFullFileName();
			boolean overwirte = fileTemp.isOverWrite();
			// A null result aborts the whole batch with RemoteBusinessException, which the callers
			// show as a message; files written earlier in the loop stay written.
			byte[] contents = FeeRateSchemeService.createSchemeFile(destFullFileName, srcFullFileName, overwirte);
			if (contents == null) {
				throw new RemoteBusinessException("无法进行文件读写。");
			}
		}
	}
	
	/**
	 * 非法性处理
	 * 
	 * @param files
	 * @param filePath
	 * @return
	 */
	private List<String> genUnLegalities(String[] files,String filePath) {
		List<String> unLegalities = new ArrayList<String>();
		if(files == null || files.length <= 0) {
			return null;
		}
		// Format checks run inside a non-cancelable progress dialog with an indeterminate task
		// length.
		ProgressDialog progress = new ProgressDialog(null,showName+"合法性检查");
		progress.setCancelable(false);
		try {
			progress.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					monitor.beginTask(" "+showName + "合法性检查中", IProgressMonitor.UNKNOWN);
					for (int i = 0; i < files.length; i++) {
						// Each entry of the caller's array is overwritten with its full path.
						files[i] = filePath + File.separator+ files[i];
						boolean flag = FeeRateSchemeService.checkSchemeFileFormat(files[i]);
						if (!flag) {
							unLegalities.add(files[i]);
						}
					}
				}
			});
		} catch (Exception e) {}
		// Any exception from the run is caught and whatever was collected so far is returned.
		return unLegalities;
	}

	public FeeRateSchemeModel getCurrFeeRateSchemeModel() {
		return currFeeRateSchemeModel;
	}

	@Override
	public void doingClearValue() {
		if(currFeeRateSchemeModel == null) {
			return;
		}
		// Only options that currently hold a value are cleared; the grid is then refreshed to show
		// it.
		List<FeeRateDictOption> itemHasValue = currFeeRateSchemeModel.getItemHasValue();
		if(CollectionUtil.isEmpty(itemHasValue)){
			return;
		}
		for (FeeRateDictOption feeRateDictOption : itemHasValue) {
			feeRateDictOption.setValue(null);
		}

		gridTreeViewer.refresh();
	}
	
	@Override
	public void doingAllPrice() {
		
	}

	@Override
	public void doingUseLastValue() {
		if(currFeeRateSchemeModel == null) {
			return;
		}
		List<FeeRateDictOption> items = currFeeRateSchemeModel.getItemHasLastValue();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for (FeeRateDictOption feeRateDictOption : items) {
			// Options whose last value is null keep their current value.
			if(feeRateDictOption.getLastValue() != null) {
				feeRateDictOption.setValue(feeRateDictOption.getLastValue());
			}
		}

		gridTreeViewer.refresh();
	}
	
	private void setLastValue(FeeRateSchemeModel model) {
		if(model == null) {
			return;
		}
		List<FeeRateDictOption> items = model.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		// Last values come from the active project's parameter map "BATCH_SET_RATE_PARAM", keyed
		// by option code.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		IProjectParam param = project.getProjectParam();
		Map map = param.getMapParam("BATCH_SET_RATE_PARAM");
		
		if(map.isEmpty()) {
			return;
		}
		
		for (FeeRateDictOption feeRateDictOption : items) {
			Object obj = map.get(feeRateDictOption.getCode());
			// Only Double entries are applied; other values or missing codes leave lastValue
			// unchanged.
			if(obj instanceof Double) {
				Double result = (Double) obj;
				feeRateDictOption.setLastValue(result);
			}
		}
	}
	
}
