/*
 * Controls the percentage-based fee rate adjustment panel. It loads named scheme files from the
 * user scheme directory into a combo, shows the selected scheme's items in a grid tree, and saves,
 * clones, deletes, imports and exports scheme files. getFeeRateSchemeModel is the central loader:
 * it resolves currOperFileName to a model through modelMap, falls back to the system default
 * model, records a digest and fills last-used percentages from the active project. fillData then
 * pushes the current model into the grid, radio buttons, formula label and toolbar actions. The
 * changed flag marks user-owned schemes, and only those can be saved or deleted.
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
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class PercentSetFeeRateCompositeCtrl implements IBatchSetFeeRateCtrl {

	private PercentSetFeeRateComposite composite;
	/**
	 * Resolved once per class load; every scheme file path in this class is built as userFilePath
	 * + scheme name + extension, so this value must already end with a separator.
	 */
	private static String userFilePath = SystemPathInfo.getFeeRateSchemeFilePathUser("费率调整方案/百分比调整/用户");
	private static String extension = ".frs";
	/**
	 * Combo items are scheme names without the extension; each item's data key and value are the
	 * same name.
	 */
	private Combo nameCombo;
	private GridTreeViewer gridTreeViewer;
	private Button rdoSys;
	private Button rdoCur;
	
	// 当前操作的方案文件名称
	private String currOperFileName; 
	// 当前方案操作的对象
	private FeeRateSchemeModel currFeeRateSchemeModel; 

	private FeeRateDictPersist persist;
	/**
	 * Cache of loaded scheme models keyed by scheme name; removed on delete, added on load, clone
	 * and import selection.
	 */
	private Map<String, FeeRateSchemeModel> modelMap = new HashMap<String, FeeRateSchemeModel>();
	
	private static String showName = "费率调整文件";
	/**
	 * Digest of the current model taken by assignObject; byteObjMap keeps one digest per scheme
	 * name so dirtiness survives switching between schemes.
	 */
	private byte[] currentObjByteDigest;//当前对象摘要信息
	private Map<String, byte[]> byteObjMap = new HashMap<String, byte[]> ();

	/**
	 * A null composite is accepted; the widget fields then stay null, and the methods that guard
	 * on them do nothing.
	 */
	public PercentSetFeeRateCompositeCtrl(PercentSetFeeRateComposite composite) {
		this.composite = composite;
		if(composite != null) {
			this.nameCombo = composite.getNameCombo();
			this.gridTreeViewer = composite.getGridTreeViewer();
			this.rdoSys = composite.getRdoSys();
			this.rdoCur = composite.getRdoCur(); 
		}
		initService();
	}
	
	private void initService(){
		persist = new FeeRateDictPersist();
	}
	
	/**
	 * Must run before fillData: it populates the combo and loads the default scheme so that
	 * currFeeRateSchemeModel is set. On an empty or null name list the combo stays empty and no
	 * model is loaded.
	 */
	void fillNameCombo(){
		List<String> fileNames = FeeRateSchemeService.readSchemeFiles(null, true);
		if(fileNames == null || fileNames.isEmpty()){
			return;
		}
		
		for (String fileName : fileNames) {
			nameCombo.add(fileName);
			nameCombo.setData(fileName, fileName);
		}
		
		//默认选中
		currOperFileName = "系统默认费率调整方案";
		
		// The default entry is selected only when a model was obtained; if the name is missing
		// from the combo, indexOf gives -1 and SWT ignores the out-of-range select.
		if(getFeeRateSchemeModel()){
			int index = nameCombo.indexOf("系统默认费率调整方案");
			nameCombo.select(index);
		}
		
	}

	/**
	 * 根据选择项 获取对应的费率调整对象
	 * @return
	 */
	private boolean getFeeRateSchemeModel(){
		// Returns true when a model is available for currOperFileName; on an exception the result
		// stays false but the previous currFeeRateSchemeModel is kept.
		boolean result = false;
		if(persist == null){
			persist = new FeeRateDictPersist();
		}
		try {
			if(modelMap == null){
				modelMap = new HashMap<String, FeeRateSchemeModel>();
			}
			// First access to a name: try the user file, then the system default model;
			// assignObject records the digest only on this path, so later visits compare against
			// the first-load digest.
			if(modelMap.isEmpty() || !modelMap.containsKey(currOperFileName)){
				FeeRateSchemeModel feeRateSchemeModel = (FeeRateSchemeModel) persist.readFromLocalFile(userFilePath+currOperFileName+extension);
				if(feeRateSchemeModel != null){
					modelMap.put(currOperFileName, feeRateSchemeModel);
					currFeeRateSchemeModel = feeRateSchemeModel;
					assignObject();//生成指摘要信息
					result = true;
				} else{//用户 方案文件中没找到，则从系统默认方案文件中找
					// A system fallback model is cached under the requested name, so the next
					// visit takes the cached branch below.
					feeRateSchemeModel = FeeRateSchemeService.getSysRateModel();
					if(feeRateSchemeModel != null){
						modelMap.put(currOperFileName, feeRateSchemeModel);
						currFeeRateSchemeModel = feeRateSchemeModel;
						assignObject();
						result = true;
					}
				} 
			} else{
				currFeeRateSchemeModel = modelMap.get(currOperFileName);
				// A cached model whose changed flag is false is treated as the system default and
				// re-fetched fresh, which discards any unsaved edits to it.
				if(!currFeeRateSchemeModel.isChanged()){//检测到是非用户保存过的方案文件，从系统默认方案文件中找
					FeeRateSchemeModel feeRateSchemeModel = FeeRateSchemeService.getSysRateModel();
					if(feeRateSchemeModel != null){
						currFeeRateSchemeModel = feeRateSchemeModel;
						currFeeRateSchemeModel.setChanged(false);
						modelMap.put(currOperFileName, currFeeRateSchemeModel);
					}
				}else{//重新从持久文件中获取  
					// For user schemes the file is re-read on every visit; if the read returns
					// null the cached model stays current, and result is still true.
					FeeRateSchemeModel feeRateSchemeModel = (FeeRateSchemeModel) persist.readFromLocalFile(userFilePath+currOperFileName+extension);
					if(feeRateSchemeModel != null){
						currFeeRateSchemeModel = feeRateSchemeModel;	
						currFeeRateSchemeModel.setChanged(true);
						modelMap.put(currOperFileName, currFeeRateSchemeModel);
					}
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//检测各种异常处理导致的模型对象改变
		if(result && currFeeRateSchemeModel != null){
			// Runs after every successful resolution, whether it came from the cache or from a
			// file.
			FeeRateSchemeService.updateSchemeFileByDef(currFeeRateSchemeModel, true);
		}
		
		// Called even when result is false; setLastValue returns early on a null model.
		setLastValue(currFeeRateSchemeModel);
		return result;
	}

	/**
	 * 填值
	 */
	void fillData() {
		fillGridData();
		selectedRadio();
		setMessage();
		// judgeSaveButton reads the dirty state of the model just loaded, so it must follow the
		// model change.
		judgeSaveButton();
	}


	private void fillGridData(){
		if(gridTreeViewer == null || currFeeRateSchemeModel == null){
			return;
		}
		List<FeeRateDictOption> items = currFeeRateSchemeModel.getItems();
		
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.setInput(items);
		
		gridTreeViewer.refresh();
	}
	
	private void selectedRadio(){
		if(rdoSys == null || rdoCur == null || currFeeRateSchemeModel == null){
			return;
		}
		boolean isSys = currFeeRateSchemeModel.isSystemed();
		rdoSys.setSelection(isSys);
		rdoCur.setSelection(!isSys);
	}
	
	
	SelectionAdapter nameComboSeleted(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = nameCombo.getText();
				// Reselecting the scheme already shown is a no-op; comparison uses the model name,
				// which equals the combo text for cached and cloned schemes.
				if(currFeeRateSchemeModel != null && text.equals(currFeeRateSchemeModel.getName())){
					return;
				}
				currOperFileName = text;
				if(getFeeRateSchemeModel()){
					fillData();
				}else{
					// A failed load vetoes the selection event instead of refreshing the panel.
					e.doit =false;
				}
			}
		};
	}

	/**
	 * Copies the radio state into the model immediately, so switching between default-rate and
	 * current-rate basis counts as an edit for the dirty check.
	 */
	void rdoSelet() {
		if(currFeeRateSchemeModel == null){
			return;
		}
		boolean systemed = rdoSys.getSelection();
		currFeeRateSchemeModel.setSystemed(systemed);
		
		judgeSaveButton();
		
		setMessage();
	}

	private void setMessage(){
		if(composite == null || composite.getLblMessage() == null){
			return;
		}
		boolean systemed = rdoSys.getSelection();
		// The label shows the active formula: with the system radio selected the applied rate is
		// the default rate times the percentage, otherwise the current rate times the percentage.
		composite.getLblMessage().setText(systemed ? "取费费率 = 默认费率  × 百分比" 
				: "取费费率 = 当前费率  × 百分比");
		composite.getLblMessage().redraw();
	}

	/**
	 * 生成当前操作对象的摘要信息
	 */
	private void assignObject(){
		if(currFeeRateSchemeModel == null){
			DialogAssistant.openInfomation("当前操作的调整方案为空！");
			return;
		}
		// The digest is keyed by the model's name, while isCurrentObjDirtry looks it up by
		// currOperFileName; the two must match for a comparison to happen.
		String key = currFeeRateSchemeModel.getName();
		if(byteObjMap != null){
			currentObjByteDigest = DigestChecker.getObjectDigest(currFeeRateSchemeModel);
			byteObjMap.put(key, currentObjByteDigest);
		}
	}

	/**
	 * 当前费率调整对象是否脏
	 * @return
	 */
	private boolean isCurrentObjDirtry(){
		// Only user-owned (changed) models can be dirty. A missing digest counts as dirty;
		// otherwise the model is compared with its recorded digest.
		boolean result = false;
		if(currFeeRateSchemeModel.isChanged() && byteObjMap != null){
			if(byteObjMap.get(currOperFileName) == null){
				result = true;
			}else{
				result = DigestChecker.checkObjectDirty(currFeeRateSchemeModel, byteObjMap.get(currOperFileName));
			}
		}
		return result;
	}

	/**
	 * 保存,删除按钮是否可用设置
	 */
	void judgeSaveButton() {
		if(composite == null){
			return;
		}
		BacthSetFeeRateActionGroup.SaveAction saveAction = composite.getSaveAction();
		BacthSetFeeRateActionGroup.DeleteAction deleteAction = composite.getDeleteAction();
		
		// Save is enabled only for a dirty model; delete is enabled for any user-owned model,
		// dirty or not.
		if(saveAction != null && deleteAction != null && currFeeRateSchemeModel != null){
			//当前方案是否脏了,如果脏了可以保存
			saveAction.setEnabled(isCurrentObjDirtry());  
			deleteAction.setEnabled(currFeeRateSchemeModel.isChanged());
			if(composite.getToolbarComposite() != null){
				composite.getToolbarComposite().redraw();
			}
		}
	}
	
	/**
	 * 保存方案
	 */
	public void doingSaveScheme(){
		if(currFeeRateSchemeModel == null){
			return;
		}
		// Models with changed false are the system default scheme and are refused here;
		// doingAddScheme sets the flag on clones so that they pass this check.
		if(!currFeeRateSchemeModel.isChanged()){
			DialogAssistant.openInfomation("系统默认调整方案，不允许保存覆盖！");
			return;
		}
		
		// The radio state is written into the model again before persisting, so the saved file
		// matches what the panel shows.
		boolean systemed = rdoSys.getSelection();
		currFeeRateSchemeModel.setSystemed(systemed);

		boolean flag = FeeRateSchemeService.persistObjToSchemeFile(currFeeRateSchemeModel,userFilePath,extension);
		if(flag){
			// Re-taking the digest after a successful write makes the model clean, so the save
			// action turns off at the next judgeSaveButton.
			assignObject();
		}

		String message = flag ? "方案保存成功！" : "方案保存失败！";
		DialogAssistant.openInfomation(message);
	}
	
	/**
	 * 另存方案
	 */
	public void doingAddScheme() {
        Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		InputDialog inputDialog = new InputDialog(activeShell, "方案另存",
				"请输入新的调整方案名称：", "", new MyValidator()); 
		int open = inputDialog.open();
		if(open == InputDialog.OK){
			String newFileName = inputDialog.getValue();
			// A name is rejected if its file already exists in the user directory or it is already
			// cached in modelMap.
			if(FeeRateSchemeService.isFileExit(userFilePath+newFileName+extension) 
		               || FeeRateSchemeService.isFileExit(userFilePath+newFileName+extension) || modelMap.containsKey(newFileName)){
				DialogAssistant.openInfomation("已经存在同名的调整方案，不能新增调整方案！");
				return;
			}
			
			// If clone throws, this empty model is kept and saved under the new name instead of a
			// copy.
			FeeRateSchemeModel feeRateSchemeModel = new FeeRateSchemeModel();
			try {
				feeRateSchemeModel = currFeeRateSchemeModel.clone();
				// Marking the clone as changed makes it user-owned, so doingSaveScheme below will
				// persist it rather than refuse it.
				feeRateSchemeModel.setChanged(true);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			feeRateSchemeModel.setName(newFileName);
			if(!modelMap.containsKey(newFileName)){
				modelMap.put(newFileName, feeRateSchemeModel);
			}
			
			//添加到下拉列表
			nameCombo.add(newFileName);
			nameCombo.setData(newFileName, newFileName);
			int index = nameCombo.indexOf(newFileName);
			nameCombo.select(index);
			currOperFileName = newFileName;
			currFeeRateSchemeModel = feeRateSchemeModel;  //当前调整方案改为新另存的方案 
			fillData(); //填值到 gridtreeviewer
			// Writing immediately gives the new scheme a file, so later loads of this name take
			// the user-file path in getFeeRateSchemeModel.
			doingSaveScheme(); //新方案 即刻写入文件中
		}
	}
	
	/**
	 * Per JFace, a non-null return marks the input invalid and disables OK. The empty string
	 * blocks blank names without showing a message; null accepts the name.
	 */
	class MyValidator implements IInputValidator{
		public String isValid(String newText) {
			if(newText == null || newText.trim().equals("") ){
				return "";
			}
			// The error text lists the characters rejected in file names; the reserved default
			// scheme name is refused as well.
			if(!FeeRateSchemeService.checkNameLegality(newText)){
				return "文件名称包含非法字符\\/:*?\"<>|，请修改。";
			}
			if(newText.trim().equals("系统默认费率调整方案")){
				return "不能与默认方案同名，请修改！";
			}
			
			return null;
		}
	}
	
	/**
	 * 删除方案 
	 */
	public void doingRemoveScheme() {
		if(currFeeRateSchemeModel == null){
			return;
		}
		if(!currFeeRateSchemeModel.isChanged()){
			DialogAssistant.openInfomation("系统默认调整方案，不允许删除！");
			return;
		}
		
		boolean flag = DialogAssistant.openConfirm("确定要删除方案【"+currOperFileName+"】？");
		if(!flag){
			return;
		}
		
		// The cache, the digest and the file are all removed before the combo is touched, so that
		// reloading by name cannot find stale data.
		modelMap.remove(currOperFileName);
		if(byteObjMap != null && byteObjMap.containsKey(currOperFileName)){
			byteObjMap.remove(currOperFileName);
		}
		FeeRateSchemeService.removeFile(userFilePath+currOperFileName +extension);
		
		//移除下拉列表
		nameCombo.remove(currOperFileName);
		// After removal the first combo entry becomes current and is reloaded through the normal
		// loader.
		nameCombo.select(0);
		currOperFileName = nameCombo.getText();
		getFeeRateSchemeModel();
		fillData();
	}

	/**
	 * 导出 
	 */
	public void doingExportScheme() {
		// Exports only the current scheme, copying its user file into a chosen directory; failures
		// reported through RemoteBusinessException are shown to the user.
		try {
			if(currOperFileName == null || currFeeRateSchemeModel == null){
				return;
			}
			Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			DirectoryDialog dialog = new DirectoryDialog(activeShell);
			dialog.setText("导出"+showName); 
			dialog.setMessage("请选择一个目录：");
			String destDir = dialog.open(); //导出到的目标目录
			if (destDir == null || destDir.trim().equals("")) {
				return;
			}
			destDir += File.separator ;
			
			List<String> fileNames = new ArrayList<String>();
			//选择一份费率调整文件
			fileNames.add(currOperFileName);
			
			List<FileTemp> fileTemps = new ArrayList<FileTemp>();
			
			//生成导出文件列表
			int overwriteCount = genExportFileTemps(destDir, fileNames, fileTemps);
			if(overwriteCount != 0){//目标目录已经存在同名方案文件
				//是否覆盖
				boolean overwrite = 0 == DialogAssistant.openQuestion("您选择导出的"+showName+"列表中，其中有【"+overwriteCount+"】份"+showName+"在\n【"+destDir+"】\n 中存在同名，是否覆盖？");
				if(!overwrite){
					return;
				}
			}
			
			if(fileTemps == null || fileTemps.size() == 0){
				return;
			}
			
			doingWriteFiles(fileTemps);
			
			DialogAssistant.openInfomation(showName+"导出成功！");
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills fileTemps with one source/destination pair per non-empty name and returns how many
	 * destinations already exist. For example, one name whose file exists in destDir gives 1 and a
	 * FileTemp flagged for overwrite.
	 */
	private int genExportFileTemps(String destDir, List<String> fileNames,List<FileTemp> fileTemps){
		int count = 0;
		// 如果目标目录中存在相同的文件，提示将进行覆盖
		for (String fileName : fileNames) {
			if(StringUtil.isStringEmptyOrNull(fileName)){
				continue;
			}
			boolean overwirte = false;
			if (FeeRateSchemeService.isFileExit(destDir + fileName + extension)) {
				overwirte = true;
				count++;
			}
			
			FileTemp fileTemp = new FileTemp(userFilePath+fileName+extension,
					destDir+fileName +extension,overwirte);
			
			if(fileTemps == null){
				fileTemps = new ArrayList<FileTemp>();
			}
			fileTemps.add(fileTemp);
		}
		
		return count;
	}

	/**
	 * A pending copy from srcFullFileName to destFullFileName, with the overwrite flag passed
	 * through to FeeRateSchemeService.createSchemeFile.
	 */
	private class FileTemp {
		private String srcFullFileName;
		private String destFullFileName;
		private boolean isOverWrite;
		
		public FileTemp(String srcFullFileName, String destFullFileName,
				boolean isOverWrite) {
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
	 * 导入 
	 */
	public void doingImportScheme() {
        Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		// With SWT.MULTI, open returns only the first chosen path; the full list comes from
		// getFileNames, which holds bare names resolved against the parent directory of that path.
		FileDialog fileDialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);  // MULTI 允许多选
		fileDialog.setText("导入"+showName);
		fileDialog.setFilterExtensions(new String[]{"*"+extension});
		String value = fileDialog.open();

		if(value == null || value.trim().equals("")){
			return;
		}
		String sourceDir = (new File(value)).getParent();
		if(sourceDir == null || sourceDir.trim().equals("")){
			return;
		}
		
		String[] fileNames = fileDialog.getFileNames();
		if(fileNames == null || fileNames.length <=0 ){
			return;
		}
		
		// genUnLegalities rewrites the fileNames entries in place to full paths;
		// genImportFileTemps depends on this so that its contains check matches the collected
		// invalid paths.
		List<String> unLegalities = genUnLegalities(fileNames, sourceDir);
		if(unLegalities != null && !unLegalities.isEmpty()){
			// If every chosen file fails the format check the import stops; if only some fail, the
			// user may continue with the valid ones.
			if(unLegalities.size() == fileNames.length){
				DialogAssistant.openInfomation("导入的【"+unLegalities.size()+"】"+showName+",全部为非法文件！");
				return;
			} else{
				//是否继续导入
				boolean overwrite = 0 == DialogAssistant.openQuestion("您选择的文件列表中，其中有【"+unLegalities.size()+"】份是非法的"
						+showName+"，你是否继续导入其他【"+(fileNames.length -unLegalities.size())+"】份合法的"+showName+"？");
				if(!overwrite){
					return;
				}
			}
		}

		try{
			//文本对象
			String fileName = "";
			List<FileTemp> fileTemps = new ArrayList<FileTemp>();
			
			//生成导入文件列表
			int overwriteCount = genImportFileTemps(fileNames, unLegalities, fileTemps);
			if(overwriteCount != 0){//用户路径下已经存在同名方案文件
				boolean overwrite = 0 == DialogAssistant.openQuestion("您选择的"+showName+"列表中，其中有【"+overwriteCount+"】份"+showName+"存在同名，是否覆盖？");
				if(!overwrite){
					return;
				}
			}
			
			if(fileTemps == null || fileTemps.size() == 0){
				return;
			}
			
			doingWriteFiles(fileTemps);
			
			DialogAssistant.openInfomation("导入"+showName+"成功！");
			
			//通知界面显示 导入成功后 自动选中
			for (FileTemp fileTemp : fileTemps) {
				boolean isOverWrite = fileTemp.isOverWrite();
				String fullName = fileTemp.getDestFullFileName();
				File newFile = new File(fullName);//取得子目录下的文件
				fileName = newFile.getName();//取得文本名称
				// Strips the extension so the name matches the combo items and the key used in
				// modelMap.
				fileName = fileName.substring(0,fileName.lastIndexOf(extension));
				if (isOverWrite){
					 continue;
				 }else{//没有同名的复制添加到 combo表
					 nameCombo.add(fileName);
					 nameCombo.setData(fileName, fileName);
				 }
			}
			if(!StringUtil.isStringEmptyOrNull(fileName)){
				nameCombo.select(nameCombo.indexOf(fileName));
				currOperFileName = fileName;
				getFeeRateSchemeModel();
				fillData();
			}
		} catch (RemoteBusinessException e) {
			DialogAssistant.openInfomation(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把解析出来的 FileTemp对象 写入到 文件中
	 * @param reporileTemps
	 */
	private void doingWriteFiles(List<FileTemp> reporileTemps){
		if(reporileTemps == null || reporileTemps.isEmpty()){
			return;
		}
		
		//执行文件写入
		for (FileTemp fileTemp : reporileTemps) {
			if(fileTemp == null){
				continue;
			}
			String srcFullFileName = fileTemp.getSrcFullFileName();
			String destFullFileName = fileTemp.getDestFullFileName();
			boolean overwirte = fileTemp.isOverWrite();
			
			byte[] contents = FeeRateSchemeService.createSchemeFile(destFullFileName, srcFullFileName, overwirte);
			if(contents == null){
				throw new RemoteBusinessException("无法进行文件读写。");
			}
		}
	}

	
	/**
	 * Entries must already be full paths; invalid ones are skipped. Each valid file targets the
	 * user directory under its base name, and the count of existing targets is returned for the
	 * overwrite prompt.
	 */
	private int genImportFileTemps(String[] fileNames,List<String> unLegalities,List<FileTemp> fileTemps){
		int count = 0;
		if(fileNames == null || fileNames.length <=0 ){
			return count;
		}
		for(int i= 0;i<fileNames.length;i++){
			String fileName =fileNames[i];//导入的绝对路劲
			
			if(unLegalities == null || !unLegalities.contains(fileName)){
				String newFileName = new File(fileName).getName();//取得文本名
				//界面显示不要后缀名
				newFileName = newFileName.substring(0, newFileName.lastIndexOf(extension));
				
				// 如果目标目录中存在相同的文件，提示将进行覆盖
				boolean overwirte = false;
				if (FeeRateSchemeService.isFileExit(userFilePath+newFileName+extension)) {
					overwirte =true;
					count++;
				}

				FileTemp reportFileTemp = new FileTemp(fileName, userFilePath+newFileName+extension, overwirte);
				
				if(fileTemps == null){
					fileTemps = new ArrayList<FileTemp>();
				}
				fileTemps.add(reportFileTemp);
			}
		}
		return count;
	}

	/**
	 * 非法文件列表
	 * @param files
	 * @param filePath
	 * @return
	 */
	private List<String> genUnLegalities(String[] files,String filePath){
		// Returns null only when no files were given; otherwise it returns the list of full paths
		// that failed the format check, which may be empty.
		final List<String> unLegalities = new ArrayList<String>();
		
		if(files != null && files.length >0){
			ProgressDialog progress = new ProgressDialog(null, showName+"合法性检查");
		    progress.setCancelable(false);
			try {
				// The check runs forked under a non-cancelable progress dialog; each entry of
				// files is prefixed with filePath before it is checked.
				progress.run(true, false, new IRunnableWithProgress(){
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						monitor.beginTask(" "+showName+"合法性检查中", IProgressMonitor.UNKNOWN);
						for(int i= 0;i<files.length;i++){
							files[i] = filePath+File.separator+files[i];
							
							if(!FeeRateSchemeService.checkSchemeFileFormat(files[i])){
								unLegalities.add(files[i]);
							}
						}
					}});
			} catch (Exception e) {
			}
			
		} else {
			return null;
		}
		
		return unLegalities;
	}
	
	public FeeRateSchemeModel getCurrFeeRateSchemeModel() {
		return currFeeRateSchemeModel;
	}

	@Override
	public void doingClearValue() {
		if(currFeeRateSchemeModel == null){
			return;
		}
		
		// Only items that currently hold a value are cleared; the grid is refreshed to show the
		// nulls.
		List<FeeRateDictOption> itemHasValue = currFeeRateSchemeModel.getItemHasValue();
		if(CollectionUtil.isEmpty(itemHasValue)){
			return;
		}
		
		for(FeeRateDictOption option : itemHasValue){
			option.setValue(null);
		}
		gridTreeViewer.refresh();
	}

	@Override
	public void doingAllPrice() {
		if(currFeeRateSchemeModel == null){
			return;
		}
		
		List<FeeRateDictOption> items = currFeeRateSchemeModel.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		for(FeeRateDictOption option : items){
			// 100 is the neutral percentage: under the formula shown by setMessage, the applied
			// rate equals its base rate.
			option.setValue(100d);
		}
		gridTreeViewer.refresh();
	}

	@Override
	public void doingUseLastValue() {
		if(currFeeRateSchemeModel == null){
			return;
		}
		
		// Restores the percentages last stored in the active project; items without a last value
		// keep their current value.
		List<FeeRateDictOption> items = currFeeRateSchemeModel.getItemHasLastValue();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		for(FeeRateDictOption option : items){
			if(option.getLastValue() != null) {
				option.setValue(option.getLastValue());
			}
		}
		gridTreeViewer.refresh();
	}

	/**
	 * 设置上一次设置的 百分比设置参数
	 * @param model
	 */
	private void setLastValue(FeeRateSchemeModel model) {
		if(model == null){
			return;
		}
	
		List<FeeRateDictOption> items = model.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		// Assumes an active project with project params exists; the map must be non-null for the
		// isEmpty check.
		Project project =  ProjectHelperManager.getInstance().getActiveProject();
		IProjectParam param = project.getProjectParam();
		Map map = param.getMapParam("BATCH_SET_RATE_PARAM_PERCENT");
		if(map.isEmpty()){
			return;
		}
		
		for(FeeRateDictOption option : items){
			Object obj = map.get(option.getCode());
			if(obj instanceof Double){
				option.setLastValue((Double) obj);
			}
		}
	}
	
}
