/*
 * Builds a four-tab dialog where the user edits a project's record features and picks explanation,
 * price-inquiry and attachment files, then saves the features, exports them locally, or runs a
 * one-click filing upload. The upload path is strictly ordered: log in, require at least one
 * explanation file, build a timestamped temp folder, copy each file list into its subfolder, save
 * and export the features, copy the project source file, zip the folder, upload it, and delete the
 * temp output. Each failure before zipping deletes the temp folder and stops. Two check-box flags,
 * held in fields, carry the user's export options into both export paths.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IMoleSupportService;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.shell.yjba.selectfile.SelFileListComposite;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.gjmd.model.AddProjectInfo;
import com.drametia.atom.transfer.gjmd.model.ReplaceInfo;
import com.drametia.atom.transfer.gjmd.model.UpLoadInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExportYJBADialog extends CommonDialog {
	private static final String BZSM_FOLDERNAME = "编制说明";
	private static final String DZWJ_FOLDERNAME = "导则文件";
	private static final String SRC_FOLDERNAME = "源文件";
	private static final String MON_FOLDERNAME = "询价记录";
	private static final String ATTACH_FOLDERNAME = "附件";
	
	/**
	 * Custom button ids passed to createButton and matched again in buttonPressed to choose the
	 * action.
	 */
	private static final int UPLOAD = 3;
	private static final int SAVEFEATURE2PRJ = 5;
	private static final int EXPORTFEATURE2LOCAL = 7;

	private Project project;
	private YJBAMainComposite yjbaMainComposite;
	private SelFileListComposite bzsmComposite;
	private SelFileListComposite priceSrcComposite;
	private SelFileListComposite attachComposite;
	private IYJBAService yjba;
	/**
	 * Set by the bottom check boxes and passed to exportRecordFeature by both the local export and
	 * the upload.
	 */
	private boolean omitNoneFeature = false;
	private boolean exptWithFBJ = false;
	
	public ExportYJBADialog(Shell parentShell, Project project) {
		super(parentShell);
		// Resizable, maximizable and modal to the whole application, so other windows stay blocked
		// while filing runs.
		setShellStyle(SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.project = project;
		yjba = ServiceFactory.createService(IYJBAService.class);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		// FillLayout makes the single tab folder take the whole dialog area.
		cmpContainer.setLayout(new FillLayout());
		HCTabFolder tbMain = WidgetFactory.createTabFolder(cmpContainer, SWT.NONE);

		// Each create step also stores its composite in a field, which the upload later reads for
		// file lists and feature export.
		Composite cmpFeature = createPrjFeaturePart(tbMain);
		WidgetFactory.createTabItem(tbMain, "工程特征", cmpFeature);

		Composite cmpBZSM = createBZSMPart(tbMain);
		WidgetFactory.createTabItem(tbMain, "编制说明", cmpBZSM);

		Composite cmpXJWJ = createPriceSrcPart(tbMain);
		WidgetFactory.createTabItem(tbMain, "询价文件", cmpXJWJ);

		Composite cmpAttachment = createAttachPart(tbMain);
		WidgetFactory.createTabItem(tbMain, "附件", cmpAttachment);
		
		return cmpContainer;
	}

	private Composite createAttachPart(Composite parent) {
		attachComposite = new SelFileListComposite(parent, new String[] { "*.*" },
				new String[] { "所有文件" });
		return attachComposite;

	}

	private Composite createPriceSrcPart(Composite parent) {
		priceSrcComposite = new SelFileListComposite(parent, new String[] { "*.*" },
				new String[] { "所有文件" });
		return priceSrcComposite;

	}

	private Composite createBZSMPart(Composite parent) {
		// Only Word documents can be chosen as explanation files; the price-inquiry and attachment
		// tabs accept any file.
		bzsmComposite = new SelFileListComposite(parent, new String[] { "*.doc;*.docx" },
				new String[] { "Word文档" });
		return bzsmComposite;
	}

	private Composite createPrjFeaturePart(HCTabFolder tbMain) {
		yjbaMainComposite = new YJBAMainComposite(tbMain, project);
		return yjbaMainComposite;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}
	protected void createCustomButtonForButtonBar(Composite parent) {
		super.createCustomButtonForButtonBar(parent);
		
		// The button bar uses a GridLayout, so the column count is widened to leave room for the
		// check boxes added here.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns+=2;
		
		Button btnEmptyOut = WidgetFactory.createCheckButton(parent, "空特征单位工程不导出业绩备案", new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button widget = (Button)e.widget;
				omitNoneFeature = widget.getSelection();
			}});
		btnEmptyOut.setSelection(false);
		
		// The bid-price option only appears when the project has one; otherwise exptWithFBJ keeps
		// its false default.
		if(project.hasFBJ()){
			WidgetFactory.createCheckButton(parent, "按发包价导出费用", false, new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button widget = (Button)e.widget;
					exptWithFBJ = widget.getSelection();
				}});
		}
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, SAVEFEATURE2PRJ, "保存特征", false);
		createButton(parent, UPLOAD, "一键备案", false);
		createButton(parent, EXPORTFEATURE2LOCAL, "导出备案到本地", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭(&C)", false);
	}
	protected void buttonPressed(int buttonId) {
		// The custom handlers run first, and every id is then passed on to the superclass handler.
		if (UPLOAD == buttonId) {
			try {
				doUploadYJBASys();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (SAVEFEATURE2PRJ == buttonId) {
			doSaveFeature2Prj();
		}else if(EXPORTFEATURE2LOCAL == buttonId){
			doExptFeature2Local();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Saves the edited features before exporting, so the export reads the current values; null is
	 * passed as the target path here, unlike the upload, which passes the guideline subfolder.
	 */
	private void doExptFeature2Local(){
		yjbaMainComposite.doSaveYJBA();//首先保存特征
		boolean exportRecordFeature = yjbaMainComposite.exportRecordFeature(null,omitNoneFeature, exptWithFBJ);
		if(exportRecordFeature) DialogAssistant.openInfomation("业绩备案导出成功。");
	}
	
	private void doSaveFeature2Prj(){
		yjbaMainComposite.doSaveYJBA();
		Notifier.notify(getShell(), NotificationType.SUCCESS, "业绩备案", "保存成功");
	}
	
	private void doUploadYJBASys() throws IOException {
		HyLogUtil.logInfo(getClass(), "开始登录业绩备案系统");
		if (!doLogin()) {
			return;
		}
		
		HyLogUtil.logInfo(getClass(), "成功登录业绩备案系统");

		// 处理编制说明 工程文件 询价文件 附件
		if (bzsmComposite.isEmptyFileList()) {
			// 至少有一个编制说明
			DialogAssistant.openInfomation("根据省站要求，选择编制说明文件后才能一键备案。");
			return;
		}

		// The temp folder is created only after login and the explanation-file check succeed, so
		// those early returns leave nothing to clean up.
		File prjYjbaFolder = createYJBAFolder();
		HyLogUtil.logInfo(getClass(), "创建业绩备案临时文件目录"+prjYjbaFolder.getPath());
		
		HyLogUtil.logInfo(getClass(), "拷贝编制说明到临时目录");
		// Each file list is copied into its own named subfolder; a failed copy removes the whole
		// temp folder and stops before anything is zipped or sent.
		if(!bzsmComposite.copyFile(new File(prjYjbaFolder, BZSM_FOLDERNAME).getPath())){
			DialogAssistant.openInfomation("添加编制说明文件失败，请确认编制说明文件是否被移动或者删除。");
			doDeleteYJBAGenFile(prjYjbaFolder, null);
			return ;
		}
		
		HyLogUtil.logInfo(getClass(), "拷贝询价记录到临时目录");
		if(!priceSrcComposite.copyFile(new File(prjYjbaFolder, MON_FOLDERNAME).getPath())){
			DialogAssistant.openInfomation("添加询价文件失败，请确认询价文件是否被移动或者删除。");
			doDeleteYJBAGenFile(prjYjbaFolder, null);
			return;
		}
		
		HyLogUtil.logInfo(getClass(), "拷贝附件到临时目录");
		if(!attachComposite.copyFile(new File(prjYjbaFolder, ATTACH_FOLDERNAME).getPath())){
			DialogAssistant.openInfomation("添加附件文件失败，请确认附件文件是否被移动或者删除。");
			doDeleteYJBAGenFile(prjYjbaFolder, null);
			return;
		}

		// 导出业绩备案 导则文件
		HyLogUtil.logInfo(getClass(), "保存业绩备案特征");
		yjbaMainComposite.doSaveYJBA();//首先保存特征
		
		HyLogUtil.logInfo(getClass(), "导出业绩备案");
		if(!yjbaMainComposite.exportRecordFeature(new File(prjYjbaFolder,DZWJ_FOLDERNAME).getPath(), omitNoneFeature, exptWithFBJ)) {
			doDeleteYJBAGenFile(prjYjbaFolder, null);
			return;
		}

		HyLogUtil.logInfo(getClass(), "保存拷贝源工程文件");
		// The source project file is copied only after the feature export succeeds, so that it
		// lands in the same archive.
		doCopyProjectFile(prjYjbaFolder);

		HyLogUtil.logInfo(getClass(), "生成业绩备案压缩包");
		String zipFilePath = genYJBAZipFile(prjYjbaFolder);
		// The upload result is not checked here; the temp folder and zip are deleted whether or
		// not the upload worked.
		doUpload(zipFilePath);
		
		HyLogUtil.logInfo(getClass(), "删除业绩备案临时目录和压缩包");
		doDeleteYJBAGenFile(prjYjbaFolder, zipFilePath);
	}

	/**
	 * A null or empty zip path skips the zip deletion, but the temp folder is always removed,
	 * which lets the early-failure paths pass null.
	 */
	protected void doDeleteYJBAGenFile(File prjYjbaFolder, String zipFilePath) {
		//清除生成的zip包和临时目录
		if(!StringUtil.isStringEmptyOrNull(zipFilePath)){
			FileUtil.deleteFile(zipFilePath);
		}
		FileUtil.deleteFolder(prjYjbaFolder);
	}

	/**
	 * 登录
	 * 
	 * @return 是否登录成功
	 */
	private boolean doLogin() {
		// An existing session is reused; otherwise the login dialog must close with OK and also
		// report a successful login.
		if (yjba.isLogin())
			return true;
		YJBALoginDialog yJBALoginDialog = new YJBALoginDialog(getShell(), yjba);
		if (yJBALoginDialog.open()!= Window.OK)
			return false;
		return yJBALoginDialog.isSuccessLogin();
	}

	/**
	 * The upload outcome comes back through a StringBuffer filled by procUpLoad: "true" or "false"
	 * parses to that boolean, and an empty buffer, left by a cancel or an error, yields false.
	 */
	private boolean doUpload(final String zipFilePath) {
		final StringBuffer sb = new StringBuffer();
		ProgressDialog progressDialog = new ProgressDialog(getShell(), "上传业绩备案");
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在上传业绩备案", IProgressMonitor.UNKNOWN);
					procUpLoad(zipFilePath, sb);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(sb.length() != 0) return Boolean.valueOf(sb.toString());
		
		return false;
	}

	/**
	 * All user messages go through syncExec, so this method can run from a worker thread. A clash
	 * with a same-named project asks the user to append to it or replace it; the buffer then
	 * receives that call's success flag.
	 */
	protected void procUpLoad(String zipFilePath, final StringBuffer sb) {
		Display display = getDialogArea().getDisplay();
		try {
			UpLoadInfo uploadInfo = yjba.uploadYJBA(zipFilePath);
			if(uploadInfo.isIsSuccess()){
				synShow("成功将当前项目上传到业绩备案系统。");
				HyLogUtil.logInfo(getClass(), uploadInfo.getMessage());
				sb.append(true);
				return;
			}
			
			// A failed upload that is not a name clash shows the server's message and leaves the
			// buffer empty.
			if(!uploadInfo.isIsSameProject()){
				synShow(uploadInfo.getMessage());
				return;
			}
			
			
			// Returns -1 when the conflict dialog is cancelled, 0 to replace the existing project,
			// and 1 to append to it.
			int value = synProcConflictName(display);
			if(value < 0) return ;//取消
			
			if(value != 0){// 追加备案
				AddProjectInfo addInfo = yjba.addProject(zipFilePath);
				boolean isSuccess = addInfo.isIsSuccess();
				if(isSuccess) {
					synShow("成功将当前项目追加到业绩备案系统存在的同名项目。");
					HyLogUtil.logInfo(getClass(), addInfo.getMessage());
				}
				sb.append(isSuccess);
			}else{// 覆盖
				ReplaceInfo replaceInfo = yjba.replaceProject(zipFilePath);
				boolean isSuccess = replaceInfo.isIsSuccess();
				if(isSuccess) {
					synShow("成功将当前项目覆盖到业绩备案系统。");
					HyLogUtil.logInfo(getClass(), replaceInfo.getMessage());
				}
				sb.append(isSuccess);
			}
		} catch (RemoteBusinessException e) {
			synShow(e.getMessage());
		}				
	}

	/**
	 * The dialog is opened on the UI thread through syncExec, and its choice is passed back as
	 * text. For example, a chosen append writes "1", which Integer.valueOf turns into 1.
	 */
	protected int synProcConflictName(Display display) {
		final StringBuffer sb = new StringBuffer();
		display.syncExec(new Runnable() {
			public void run() {
				YJBAProcSameNameDialog procSameNmDialog = new YJBAProcSameNameDialog(getShell());
				if (procSameNmDialog.open() != Window.OK){
					sb.append(-1);
					return ;
				}
				
				if (procSameNmDialog.isOverride()){
					sb.append(0);
				}
				else
					sb.append(1);
			}
		});
		
		String dlgValue = sb.toString();
		return Integer.valueOf(dlgValue);
	}
	
	/**
	 * syncExec blocks the calling thread until the user dismisses the message, so later upload
	 * steps wait for it.
	 */
	private void synShow(final String msg){
		Display display = getDialogArea().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				DialogAssistant.openInfomation(msg);
			}
		});
	}

	/**
	 * 生成目录zip文件
	 * 
	 * @param prjYjbaFolder
	 * @return zip文件路径
	 */
	protected String genYJBAZipFile(File prjYjbaFolder) {
		// The zip is placed beside the temp folder and named after the project alone. For example,
		// a folder root/A1234 for project A produces root/A.zip.
		String zipFilePath = new File(prjYjbaFolder.getParent(),project.getName()+".zip").getPath();
		IMoleSupportService supportService = getSupportService();
		supportService.fileZipDir(prjYjbaFolder.getPath(), zipFilePath);
		return zipFilePath;
	}

	private IMoleSupportService getSupportService() {
		return ServiceFactory
				.createService(IMoleSupportService.class);
	}

	/**
	 * 拷贝工程文件
	 * 
	 * @param prjYjbaFolder
	 */
	protected void doCopyProjectFile(File prjYjbaFolder) {
		File srcFolder = new File(prjYjbaFolder,SRC_FOLDERNAME);
		
		ProjectHelperManager pMgr = ProjectHelperManager.getInstance();
		// The active project is saved first so the copied file reflects unsaved edits. The file
		// comes from the active project helper rather than the project field, and keeps its
		// data-model file name.
		pMgr.saveActiveProject();
		
		ProjectHelper helper = pMgr.getActiveProjectHelper();
		ProjectDataModel pdm = helper.getCurPrjDataModel();
		
		helper.copyProjectFile(new File(srcFolder,pdm.getFileName()).getPath());
	}

	/**
	 * @return 返回项目业绩备案文件夹 包含编制说明 导则文件 源文件 询价记录 附件
	 */
	private File createYJBAFolder() {
		String yjbaRoot = SystemPathInfo.getYJBAFilePath();
		// Appending the current time in milliseconds gives each run its own folder. For example,
		// project A at time 1234 gets folder A1234 under the filing root.
		String prjFolderName = project.getName()+Calendar.getInstance().getTimeInMillis();
		File prjYJBARoot = new File(yjbaRoot,prjFolderName);
		// mkdirs creates the root and all five subfolders that the copy, export and zip steps
		// expect.
		new File (prjYJBARoot, BZSM_FOLDERNAME).mkdirs();
		new File (prjYJBARoot, DZWJ_FOLDERNAME).mkdirs();
		new File (prjYJBARoot, SRC_FOLDERNAME).mkdirs();
		new File (prjYJBARoot, MON_FOLDERNAME).mkdirs();
		new File (prjYJBARoot, ATTACH_FOLDERNAME).mkdirs();
		return prjYJBARoot;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导出业绩备案");
	}

	protected Point getInitialSize() {
		// This size applies only until initializeBounds maximizes the shell.
		return new Point(1024, 768);
	}

	protected void initializeBounds() {
		super.initializeBounds();
		getShell().setMaximized(true);
	}
}
