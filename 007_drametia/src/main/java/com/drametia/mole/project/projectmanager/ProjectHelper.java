/*
 * Holds the state of one open project: its summary model, the loaded Project, the dirty and
 * read-only flags, and a private work folder. Opening decrypts the file to a temporary zip and
 * unzips it into the work folder. It then loads the data through the versioned persistent layer,
 * rebuilds references, runs the updaters and recalculates. Saving runs the chain in reverse
 * through a temporary _save folder and moves the result over the target. The work folder is
 * created on first use and deleted by close.
 */
package com.drametia.mole.project.projectmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.util.RefBuilder;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.AbstractProjectPersistent;
import com.drametia.mole.persistent.inf.IProjectCrypt;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.mole.project.version.impl.FileV9_0Updater;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.progress.IProgressTool;

/**
 * 一个打开的工程：工程摘要、工程对象、工作目录，负责工程的新建、打开、保存与关闭。
 * <p>
 * 工程文件 = 文件头（含版本与工程概况）+ 加密后的压缩包；压缩包里是持久化到工作目录的工程数据。
 * 打开时按文件头中的版本解密、解压并读取，保存时以当前版本 {@link ProjectFileConstant#PROJECT_VERSION} 写出。
 * 非只读的工程打开或新建后，{@link ProjectHelperManager} 向监听发出 {@link ProjectEvent#OPEN}。
 */
public class ProjectHelper {

	/** 工作目录下附件文件夹的名称 */
	private static final String ATTACH_FOLDER = "attach";

	/** 工程文件版本升级器，按版本从低到高 */
	private static final AbstractUpdater[] UPDATERS = new AbstractUpdater[] { new FileV9_0Updater() };

	/**
	 * Supplies the save path and the rule file name, and stays fixed for the life of the helper.
	 */
	private final ProjectDataModel curPrjDataModel;

	private Project project;

	/**
	 * The helper's own flag, kept beside the Project's flag. It is set when a project is created,
	 * so a new project that has never been saved counts as modified.
	 */
	private boolean dirty;

	private boolean readOnly;

	private IProgressTool progressTool;

	/** 打开的工程文件的版本，新建的工程为空 */
	private String projectFileVersion = "";

	/** 工程数据的工作目录 */
	private File workFolder;

	public ProjectHelper(ProjectDataModel pdm) {
		this.curPrjDataModel = pdm;
	}

	public ProjectDataModel getCurPrjDataModel() {
		return curPrjDataModel;
	}

	public Project getProject() {
		return project;
	}

	public String getProjectFileVersion() {
		return projectFileVersion;
	}

	/**
	 * 工程是否修改过（新建未保存或工程记录了修改）；只读的工程不需要保存，总是不脏
	 */
	public boolean isDirty() {
		return !readOnly && (dirty || (project != null && project.isDirty()));
	}

	/**
	 * 设置修改标志，同时设置工程自身的修改标志
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (project != null && project.isDirty() != dirty) {
			project.setDirty(dirty);
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * 设置打开、保存时使用的进度工具
	 */
	public void setProgressBar(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	/**
	 * 工程数据的工作目录（工作台\Project\时间戳），首次使用时创建
	 */
	File getWorkFolder() {
		// The folder name is the current time in milliseconds. If that folder exists, the clock is
		// read again and incremented by one, so two helpers created in the same millisecond still
		// get separate folders.
		if (workFolder == null) {
			File projectFolder = new File(SystemPathInfo.getWorkBenchPath(), "Project");
			File folder = new File(projectFolder, String.valueOf(System.currentTimeMillis()));
			while (folder.exists()) {
				folder = new File(projectFolder, String.valueOf(System.currentTimeMillis() + 1));
			}
			folder.mkdirs();
			workFolder = folder;
		}
		return workFolder;
	}

	/**
	 * 工程附件目录，随工程数据一起保存到工程文件中
	 */
	public File getWorkAttachFolder() {
		File folder = new File(getWorkFolder(), ATTACH_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * 按工程摘要新建工程
	 * 
	 * @param newProject 为 true 时同时生成默认的政策文件
	 * @return 新建的工程
	 * @throws IOException 工程数据无法读取（导入时调用方按读文件失败提示）
	 * @throws BusinessException 工程摘要或费用定额缺失
	 */
	public Project initProject(boolean newProject) throws IOException, BusinessException {
		DocumentDirector director = new DocumentDirector();
		if (newProject) {
			// Both branches read the cost quota from the summary's rule file; only the builder
			// method differs.
			project = director.createNewProject(curPrjDataModel, CostQuotaUtil.readCostQuotaFrom(curPrjDataModel.getRuleFileName()));
		} else {
			project = director.createProject(curPrjDataModel, CostQuotaUtil.readCostQuotaFrom(curPrjDataModel.getRuleFileName()));
		}
		// An empty version marks a project that did not come from a file. Setting dirty keeps the
		// project unsaved until its first save.
		projectFileVersion = "";
		dirty = true;
		fireOpen();
		return project;
	}

	/**
	 * 打开工程摘要所指的工程文件：解密、解压到工作目录并读取工程，再按文件版本升级
	 * 
	 * @throws IOException 文件无法读取或解析
	 * @throws BusinessException 文件版本不受支持
	 */
	public void openExistProject() throws IOException, BusinessException {
		File file = curPrjDataModel.getSavePath();
		if (file == null || !file.isFile()) {
			throw new IOException("文件被删除，无法读取工程内容");
		}
		// Decrypts into a temporary zip. Its parent folder is removed when the version is
		// rejected, and after unzipping whether or not the unzip succeeds.
		String zipPath = ProjectContentService.getDecryProjectFile(file);
		String version = ProjectFileConstant.CUR_PROJECT_VERSINO;
		if (!ProjectFileConstant.isSupportFileVer(version)) {
			deleteTempParent(zipPath);
			throw new BusinessException(String.format("工程文件的版本（%s）高于本软件支持的版本，请升级软件后再打开。", version));
		}
		if (zipPath == null || zipPath.isEmpty() || !new File(zipPath).isFile()) {
			throw new IOException("工程文件解析失败。");
		}
		File folder = getWorkFolder();
		try {
			ProjectCryptManager.getCompressService(version).unzip(new File(zipPath), folder);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException("工程文件解析失败。" + e.getLocalizedMessage(), e);
		} finally {
			deleteTempParent(zipPath);
		}
		// Boolean.FALSE is the startThread argument, so loading uses a persistent without a save
		// thread.
		AbstractProjectPersistent persistent = ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.FALSE);
		if (persistent == null) {
			throw new IOException("工程文件解析失败。");
		}
		if (progressTool != null) {
			persistent.setProgressTool(progressTool);
		}
		Project loaded = persistent.loadProject();
		if (loaded == null) {
			throw new IOException("工程文件解析失败。");
		}
		// 父项与引用不写入文件，读入后重建
		RefBuilder.buildProjectRef(loaded);
		// Updaters run in array order, and each one decides from the file version whether it
		// applies.
		for (AbstractUpdater updater : UPDATERS) {
			if (updater.needUpdate(version)) {
				updater.updateProject(loaded, false);
			}
		}
		// 保存时未计算的部分（如粘贴后直接保存）在此算完：编辑的向上通知到达工程，工程才会标记为已修改
		loaded.calc();
		// project and version are assigned only after every step has passed, so a failed open
		// leaves no project in the helper. Only the helper's flag is cleared here; changes that
		// calc recorded on the Project still make isDirty true.
		project = loaded;
		projectFileVersion = version == null ? "" : version;
		dirty = false;
		fireOpen();
	}

	/**
	 * 非只读的工程打开或新建后通知监听
	 */
	private void fireOpen() {
		if (!readOnly && project != null) {
			ProjectHelperManager.getInstance().notifyListeners(project, ProjectEvent.OPEN);
		}
	}

	/**
	 * 保存工程到工程摘要所指的文件：本期的进度结算数据写入附件目录，持久化到工作目录，压缩、加密后加上文件头写出。
	 * 开启备份功能时先备份原文件。
	 * 
	 * @param startThread 持久化时是否开启保存线程
	 * @throws IOException 写文件失败
	 * @throws BusinessException 工程只读或没有保存路径
	 */
	public void save(boolean startThread) throws IOException, BusinessException {
		if (project == null) {
			return;
		}
		if (readOnly) {
			throw new BusinessException("工程以只读方式打开，不能保存。");
		}
		File saveFile = curPrjDataModel.getSavePath();
		if (saveFile == null) {
			throw new BusinessException("工程没有保存路径。");
		}
		// The settlement data goes into the attach folder first, so it is inside the work folder
		// when that folder is zipped.
		SavePSDBManager.savePSDBFile(this);
		writeProjectFile(saveFile, startThread, GlobalParamsUtils.isBackupFunctionStart());
		// setDirty(false) also clears the Project's own flag. It is reached only if writing did
		// not throw, so a failed save leaves the project dirty.
		setDirty(false);
	}

	/**
	 * 把工程写到指定文件（不改变工程摘要的保存路径与脏标志）
	 */
	void saveTo(File dest) throws IOException {
		writeProjectFile(dest, false, false);
	}

	private void writeProjectFile(File saveFile, boolean startThread, boolean backup) throws IOException {
		String version = ProjectFileConstant.PROJECT_VERSION;
		File folder = getWorkFolder();
		// Writing always uses the current PROJECT_VERSION, whatever version the file was opened
		// with, so saving an older file writes it in the current format.
		AbstractProjectPersistent persistent = ProjectPersistentManager.getManager().getSystemPersistent(version, folder, Boolean.valueOf(startThread));
		if (persistent == null) {
			throw new IOException("找不到工程的保存方式。");
		}
		if (progressTool != null) {
			persistent.setProgressTool(progressTool);
		}
		persistent.saveProject(project);

		// The header and zip steps receive a clone, so their changes do not reach the project's
		// own survey. A missing survey is replaced by an empty one so that a header can still be
		// built.
		Survey survey = copySurvey(project.getSurvey());
		if (survey == null) {
			survey = new Survey(null);
		}
		// Temporary files go into a sibling folder named after the work folder plus _save, which
		// keeps them out of the folder being zipped. The finally block deletes that folder whether
		// or not writing succeeds.
		File tmpFolder = new File(folder.getParentFile(), folder.getName() + "_save");
		tmpFolder.mkdirs();
		File zipFile = new File(tmpFolder, "project.zip");
		File encFile = new File(tmpFolder, "project.tmp");
		try {
			// 文件头在压缩前生成：压缩时会去掉概况中的额外信息
			byte[] header = ProjectContentService.getProjectHeader(survey, version);
			if (!ProjectZipUtil.zipFile(survey, folder, zipFile.getPath(), version)) {
				throw new IOException("工程数据压缩失败。");
			}
			IProjectCrypt crypt = ProjectCryptManager.getProjectCrypt(version);
			crypt.encryptProject(header, zipFile, encFile);
			File parent = saveFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// The old file is backed up only after the new data is fully encrypted, so a failed
			// save leaves the original file in place and creates no extra backup.
			if (backup && saveFile.isFile()) {
				BackupManager.backup(saveFile);
			}
			// The finished file replaces the target only at this last step; until then the
			// previous file is untouched.
			Files.move(encFile.toPath(), saveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			deleteFolder(tmpFolder);
		}
	}

	private static Survey copySurvey(Survey survey) throws IOException {
		if (survey == null) {
			return null;
		}
		try {
			return survey.clone();
		} catch (CloneNotSupportedException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * 把已保存的工程文件复制到 path
	 * 
	 * @return 复制成功为 true；工程文件不存在或复制失败为 false
	 */
	public boolean copyProjectFile(String path) {
		File src = curPrjDataModel.getSavePath();
		if (src == null || !src.isFile() || path == null) {
			return false;
		}
		File dest = new File(path);
		if (dest.getAbsoluteFile().equals(src.getAbsoluteFile())) {
			return true;
		}
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 把已保存的工程文件备份到其所在目录的备份文件夹
	 * 
	 * @return 备份文件；工程文件不存在或备份失败时为 null
	 */
	public File backupProjectFile() {
		try {
			return BackupManager.backup(curPrjDataModel.getSavePath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 关闭工程：释放工程对象并删除工作目录
	 */
	public void close() {
		// Only the work folder is removed; the saved project file is left alone. A later
		// getWorkFolder call would create a new folder.
		project = null;
		dirty = false;
		if (workFolder != null) {
			deleteFolder(workFolder);
			workFolder = null;
		}
	}

	/**
	 * 预算方案的系统默认精度规则
	 * 
	 * @return 没有配置时为 null
	 */
	public static RuleList getDefaultRuleList(String costQuotaName) {
		RuleList ruleList = null;
		// The default precision file is read only when one is configured for the cost quota. If
		// that read gives nothing, the regular precision file is still tried.
		if (GlobalParamsUtils.isSetDefaulPrecision(costQuotaName)) {
			ruleList = readRuleList(SystemPathInfo.getDefPrecisionSettingFilePath(costQuotaName));
		}
		if (ruleList == null) {
			ruleList = readRuleList(SystemPathInfo.getPrecisionSettingFilePath(costQuotaName));
		}
		return ruleList;
	}

	/**
	 * 预算方案的系统默认单位精度规则
	 * 
	 * @return 没有配置时为 null
	 */
	public static RuleList getDefaultUnitRuleList(String costQuotaName) {
		return readRuleList(SystemPathInfo.getUnitPreSettingFilePath(costQuotaName));
	}

	private static RuleList readRuleList(String filePath) {
		if (filePath == null) {
			return null;
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		try (InputStream is = new FileInputStream(file)) {
			Object obj = PersistentUtil.loadFromXML(is);
			return obj instanceof RuleList ? (RuleList) obj : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static void deleteTempParent(String path) {
		if (path == null || path.isEmpty()) {
			return;
		}
		// The whole parent folder of the path is removed, not just the file, so the decrypted zip
		// must sit in a folder of its own.
		File parent = new File(path).getParentFile();
		if (parent != null) {
			deleteFolder(parent);
		}
	}

	/**
	 * Deletion is depth first, children before their folder, because a non-empty folder can't be
	 * deleted. A failed File.delete is ignored.
	 */
	static void deleteFolder(File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		folder.delete();
	}

	/**
	 * 工程的保存路径，用于比较是否为同一文件
	 */
	File getSaveFile() {
		// Converted to an absolute path, so a relative path and its absolute form compare as the
		// same file.
		File file = curPrjDataModel == null ? null : curPrjDataModel.getSavePath();
		return file == null ? null : file.getAbsoluteFile();
	}

}
