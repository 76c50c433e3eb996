/*
 * Keeps one registry of open projects as ProjectHelper objects keyed by a number that lasts for
 * the run, and tracks which one is active. Save, save-as, template and close requests find the
 * right helper by number, Project, data model or save file and then act on it. The helper map and
 * the active number are touched only inside synchronized methods of the single instance, while the
 * save and close paths look a helper up and then work on it outside that lock. Closing removes the
 * helper, closes it and then tells each IPrjEventListener. The class also keeps a persisted list
 * of recently opened files and picks the listing database for a project, a cost item or the active
 * project.
 */
package com.drametia.mole.project.projectmanager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService.ListingDBDef;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

/**
 * 打开的工程的管理：保存所有打开工程的 {@link ProjectHelper}，记录当前激活的工程，
 * 并在工程打开、改变、关闭时通知注册的 {@link IPrjEventListener}。
 * <p>
 * 每个加入的工程得到一个在本次运行中不变的编号（从 0 起），工程视图以此编号作为 secondary id。
 */
public class ProjectHelperManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns the
	 * same object.
	 */
	private static final ProjectHelperManager INSTANCE = new ProjectHelperManager();

	/** 最近打开文件的最大个数 */
	private static final int MAX_RECENT_FILES = 10;

	/** 最近打开的文件的保存文件名（用户数据目录下） */
	private static final String RECENT_FILES_NAME = "RecentFiles.txt";

	/** 打开的工程，按加入顺序 */
	private final Map<Integer, ProjectHelper> helpers = new LinkedHashMap<Integer, ProjectHelper>();

	/**
	 * Copy-on-write lets notifyListeners iterate without the lock, and a listener may register
	 * another listener during a notification without breaking that loop.
	 */
	private final List<IPrjEventListener> listeners = new CopyOnWriteArrayList<IPrjEventListener>();

	/** 最近打开的文件：路径 -> 名称，最近的在后 */
	private final LinkedHashMap<String, String> recentFiles = new LinkedHashMap<String, String>();

	/** 最近打开的文件是否已从文件读入 */
	private boolean recentFilesLoaded;

	/**
	 * Only ever increases, so a number freed by closing a project is never handed out again, and a
	 * view keyed by an old number cannot pick up a different project.
	 */
	private int nextBrfID = 0;

	/**
	 * -1 means no active project; getActiveProjectHelper then finds nothing because no key is
	 * negative.
	 */
	private int activeProjectBrfID = -1;

	private ProjectHelperManager() {
	}

	public static ProjectHelperManager getInstance() {
		return INSTANCE;
	}

	// ---------------------------------------------------------------- 打开的工程

	/**
	 * 加入一个工程；没有激活的工程时它成为激活工程
	 */
	public synchronized void addProjectHelper(ProjectHelper helper) {
		// Rejects null and a helper already present (containsValue compares with equals), so one
		// helper never gets two numbers.
		if (helper == null || helpers.containsValue(helper)) {
			return;
		}
		// Post-increment hands out 0, 1, 2, … in order of addition.
		int brfID = nextBrfID++;
		helpers.put(brfID, helper);
		// Also true when the active number points at a helper that was already removed, so the new
		// helper takes over in that case too.
		if (getActiveProjectHelper() == null) {
			activeProjectBrfID = brfID;
		}
	}

	/**
	 * 移除工程（不关闭）；移除的是激活工程时，最后加入的工程成为激活工程
	 */
	public synchronized void removeProjectHelper(ProjectHelper helper) {
		int brfID = getProjectHelperIndex(helper);
		if (brfID < 0) {
			return;
		}
		helpers.remove(brfID);
		// Walking the LinkedHashMap keys and keeping the last one picks the most recently added
		// helper that is still open; with helpers 0, 1 and 2 open and 1 active, removing 1 makes 2
		// active, and an empty map leaves -1.
		if (brfID == activeProjectBrfID) {
			activeProjectBrfID = -1;
			for (Integer id : helpers.keySet()) {
				activeProjectBrfID = id;
			}
		}
	}

	/**
	 * 移除工程摘要对应的工程（同一对象或同一保存文件）
	 */
	public synchronized void removeProjectHelper(ProjectDataModel pdm) {
		if (pdm == null) {
			return;
		}
		// Iterates over a copy because removeProjectHelper changes the map; a match by data model
		// identity wins over the save path check below.
		for (ProjectHelper helper : new ArrayList<ProjectHelper>(helpers.values())) {
			if (helper.getCurPrjDataModel() == pdm) {
				removeProjectHelper(helper);
				return;
			}
		}
		// Fallback when no helper holds this exact model object: a helper whose save file is the
		// same file as the model's save path is removed instead.
		ProjectHelper helper = getProjectHelper(pdm.getSavePath());
		if (helper != null) {
			removeProjectHelper(helper);
		}
	}

	/**
	 * 打开的工程，按加入顺序（副本）
	 */
	public synchronized List<ProjectHelper> getProjectHelpers() {
		return new ArrayList<ProjectHelper>(helpers.values());
	}

	public synchronized int getOpenSize() {
		return helpers.size();
	}

	/**
	 * 文件是否已作为工程打开
	 */
	public synchronized boolean isOpen(File file) {
		return getProjectHelper(file) != null;
	}

	public synchronized ProjectHelper getProjectHelper(int brfID) {
		return helpers.get(brfID);
	}

	public synchronized ProjectHelper getProjectHelper(Project project) {
		if (project == null) {
			return null;
		}
		for (ProjectHelper helper : helpers.values()) {
			if (helper.getProject() == project) {
				return helper;
			}
		}
		return null;
	}

	/**
	 * 按保存文件查找打开的工程
	 */
	public synchronized ProjectHelper getProjectHelper(File file) {
		if (file == null) {
			return null;
		}
		// The absolute form is built once before the loop; samePath then compares canonical forms,
		// so "d:\prj\.\a.mzf" and "d:\prj\a.mzf" match.
		File target = file.getAbsoluteFile();
		for (ProjectHelper helper : helpers.values()) {
			File saveFile = helper.getSaveFile();
			if (saveFile != null && samePath(saveFile, target)) {
				return helper;
			}
		}
		return null;
	}

	/**
	 * Canonical paths resolve "." and ".." and links; if that fails with IOException, the plain
	 * File.equals comparison of the abstract paths is used instead.
	 */
	private static boolean samePath(File f1, File f2) {
		try {
			return f1.getCanonicalFile().equals(f2.getCanonicalFile());
		} catch (IOException e) {
			return f1.equals(f2);
		}
	}

	/**
	 * 工程的编号，未打开时为 -1
	 */
	public synchronized int getProjectHelperIndex(ProjectHelper helper) {
		// Compares by identity and returns the map key, which is the helper's number and not its
		// position; null or an unknown helper gives -1.
		for (Map.Entry<Integer, ProjectHelper> entry : helpers.entrySet()) {
			if (entry.getValue() == helper) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * 工程的编号，未打开时为 -1
	 */
	public synchronized int getProjectHelperIndex(Project project) {
		return getProjectHelperIndex(getProjectHelper(project));
	}

	// ---------------------------------------------------------------- 激活的工程

	public synchronized int getActiveProjectBrfID() {
		return activeProjectBrfID;
	}

	/**
	 * Not checked against the map, so an unknown number simply makes getActiveProjectHelper return
	 * null.
	 */
	public synchronized void setActiveProjectBrfID(int brfID) {
		this.activeProjectBrfID = brfID;
	}

	public synchronized ProjectHelper getActiveProjectHelper() {
		return helpers.get(activeProjectBrfID);
	}

	/**
	 * Not synchronized itself; the lookup it calls is, and the Project is read from the helper
	 * after that lock is released.
	 */
	public Project getActiveProject() {
		ProjectHelper helper = getActiveProjectHelper();
		return helper == null ? null : helper.getProject();
	}

	// ---------------------------------------------------------------- 打开、保存、关闭

	/**
	 * 读取工程文件到 helper 中（非只读时通知 {@link ProjectEvent#OPEN}）
	 */
	public void loadProject(ProjectHelper helper) throws IOException, BusinessException {
		helper.openExistProject();
	}

	/**
	 * 保存工程
	 * 
	 * @return 保存了返回 true；只读或没有工程时返回 false
	 * @throws RemoteBusinessException 保存失败
	 */
	public boolean saveProject(ProjectHelper helper) {
		// A read-only helper or one with no Project is skipped with false and is never passed to
		// save.
		if (helper == null || helper.isReadOnly() || helper.getProject() == null) {
			return false;
		}
		try {
			helper.save(false);
		} catch (IOException e) {
			// Checked failures become RemoteBusinessException, so every saveProject overload and
			// saveAllProject can throw it without declaring checked exceptions.
			throw new RemoteBusinessException("保存工程失败：" + e.getLocalizedMessage());
		} catch (BusinessException e) {
			throw new RemoteBusinessException(e.getMessage());
		}
		return true;
	}

	public boolean saveProject(Project project) {
		return saveProject(getProjectHelper(project));
	}

	public boolean saveProject(File file) {
		return saveProject(getProjectHelper(file));
	}

	public boolean saveActiveProject() {
		return saveProject(getActiveProjectHelper());
	}

	/**
	 * 保存所有可保存（非只读）的工程
	 */
	public void saveAllProject() {
		// Works on a copy of the open helpers, so a helper closed during the loop does not disturb
		// the iteration.
		for (ProjectHelper helper : getProjectHelpers()) {
			if (!helper.isReadOnly()) {
				saveProject(helper);
			}
		}
	}

	/**
	 * 工程另存为：工程此后保存在新文件中
	 * 
	 * @param src 打开的工程的文件
	 * @param dest 新文件
	 */
	public boolean saveAsProject(File src, File dest) {
		ProjectHelper helper = getProjectHelper(src);
		if (helper == null || dest == null) {
			return false;
		}
		// The old path, name and read-only flag are kept so they can be put back if the save
		// throws.
		ProjectDataModel pdm = helper.getCurPrjDataModel();
		String oldPath = pdm.getFilePath();
		String oldName = pdm.getFileName();
		boolean oldReadOnly = helper.isReadOnly();
		pdm.setPath(dest);
		// Read-only is cleared because saveProject refuses read-only helpers; after this the
		// helper writes to dest.
		helper.setReadOnly(false);
		try {
			return saveProject(helper);
		} catch (RuntimeException e) {
			// Restores the location through setFilePath and setFileName (not setPath) and the
			// read-only flag, then rethrows so the caller still sees the failure.
			pdm.setFilePath(oldPath);
			pdm.setFileName(oldName);
			helper.setReadOnly(oldReadOnly);
			throw e;
		}
	}

	/**
	 * 把打开的工程另存为模板文件，工程仍保存在原文件中
	 * 
	 * @param src 打开的工程的文件
	 * @param dest 模板文件
	 */
	public boolean saveAsTemplate(File src, File dest) {
		ProjectHelper helper = getProjectHelper(src);
		if (helper == null || dest == null || helper.getProject() == null) {
			return false;
		}
		try {
			// saveTo writes to dest without going through pdm.setPath, so the project keeps its
			// own save file, unlike saveAsProject.
			helper.saveTo(dest);
		} catch (IOException e) {
			throw new RemoteBusinessException("保存模板失败：" + e.getLocalizedMessage());
		}
		return true;
	}

	/**
	 * 关闭编号为 brfID 的工程
	 */
	public void closeProject(int brfID) {
		closeHelper(getProjectHelper(brfID));
	}

	public void closeProject(Project project) {
		closeHelper(getProjectHelper(project));
	}

	/**
	 * 关闭所有打开的工程
	 */
	public void closeAllProject() {
		for (ProjectHelper helper : getProjectHelpers()) {
			closeHelper(helper);
		}
	}

	/**
	 * Shared by every close path; a null helper (unknown number or project) is ignored.
	 */
	private void closeHelper(ProjectHelper helper) {
		if (helper == null) {
			return;
		}
		// The Project is read before close so the CLOSE event carries the project the helper held;
		// a helper with no project is closed without any event.
		Project project = helper.getProject();
		// Removed before closing and notifying, so a listener that looks the project up during
		// CLOSE no longer finds it open, and the active number has already moved on.
		removeProjectHelper(helper);
		helper.close();
		if (project != null) {
			notifyListeners(project, ProjectEvent.CLOSE);
		}
	}

	// ---------------------------------------------------------------- 事件

	public void addListener(IPrjEventListener listener) {
		// Each listener is registered at most once (contains uses equals), so it gets one call per
		// event.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 按注册顺序通知所有监听
	 */
	public void notifyListeners(Project project, ProjectEvent event) {
		// Called without the manager lock; each listener's trigger runs on the caller's thread in
		// registration order.
		for (IPrjEventListener listener : listeners) {
			listener.trigger(project, event);
		}
	}

	// ---------------------------------------------------------------- 最近打开的文件

	/**
	 * 记录最近打开的文件，最多保留 {@value #MAX_RECENT_FILES} 个，并保存到用户数据目录
	 */
	public synchronized void addRecentFiles(String path, String name) {
		if (path == null || path.isEmpty()) {
			return;
		}
		// Loads the stored list first so that saving below does not overwrite entries from earlier
		// runs.
		loadRecentFiles();
		// A LinkedHashMap keeps the first insertion position on a repeated put, so the entry is
		// removed first to move the path to the end as the most recent.
		recentFiles.remove(path);
		recentFiles.put(path, name == null || name.isEmpty() ? new File(path).getName() : name);
		// Drops from the front, the oldest; adding an 11th distinct path to a full list of 10
		// removes the first entry once.
		while (recentFiles.size() > MAX_RECENT_FILES) {
			String eldest = recentFiles.keySet().iterator().next();
			recentFiles.remove(eldest);
		}
		saveRecentFiles();
	}

	/**
	 * 最近打开的文件：路径 -> 名称，按打开先后，最近的在后（副本）
	 */
	public synchronized Map<String, String> getRecentFiles() {
		loadRecentFiles();
		return new LinkedHashMap<String, String>(recentFiles);
	}

	private static File getRecentFilesFile() {
		return new File(SystemPathInfo.getUserDataFilePath(), RECENT_FILES_NAME);
	}

	/**
	 * 首次使用时读入保存的最近打开文件（每行“路径\t名称”）
	 */
	private void loadRecentFiles() {
		if (recentFilesLoaded) {
			return;
		}
		// Set before reading, so a missing or unreadable file is not tried again during this run
		// and the list starts empty.
		recentFilesLoaded = true;
		File file = getRecentFilesFile();
		if (!file.isFile()) {
			return;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int tab = line.indexOf('\t');
				// Skips lines with no tab and lines whose path part is empty (tab at index 0).
				if (tab <= 0) {
					continue;
				}
				// Splits at the first tab only, so any further tabs stay in the name; a later
				// duplicate path replaces the name but keeps the first position.
				recentFiles.put(line.substring(0, tab), line.substring(tab + 1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file from the in-memory map each time, one "path<TAB>name" line per entry
	 * in order, oldest first.
	 */
	private void saveRecentFiles() {
		File file = getRecentFilesFile();
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String> entry : recentFiles.entrySet()) {
			lines.add(entry.getKey() + '\t' + entry.getValue());
		}
		try {
			// Creates the user data directory if needed so the write does not fail on a first run.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- 清单库

	/**
	 * 当前激活工程使用的清单库
	 */
	public static ListingDBDef getListingDBDef() {
		// Uses the active project, so with nothing active this resolves to LISTING13.
		return getListingDBDef(getInstance().getActiveProject());
	}

	/**
	 * 工程使用的清单库：工程登记的清单库，没有登记时按费用定额判断（默认13版）
	 */
	public static ListingDBDef getListingDBDef(Project project) {
		if (project == null) {
			return ListingDBDef.LISTING13;
		}
		// A database registered for the project's UUID takes priority over anything derived from
		// the project's data.
		ListingDBDef def = ListingDBDef.getListingDB(project.getPrjUUID());
		if (def != null) {
			return def;
		}
		// Otherwise the value of the survey item "费用定额" together with isSListingCalcType is passed
		// to ListingDBCodeUtil; a missing survey or item passes null as the rule name.
		String ruleName = null;
		if (project.getSurvey() != null) {
			SurveyItem ruleItem = project.getSurvey().getItemByName("费用定额");
			ruleName = ruleItem == null ? null : ruleItem.getValue();
		}
		return ListingDBCodeUtil.getListingDBDef(ruleName, project.isSListingCalcType());
	}

	/**
	 * 台账项目所在工程使用的清单库
	 */
	public static ListingDBDef getListingDBDef(CostItem item) {
		if (item == null) {
			// A null item is resolved against the active project.
			return getListingDBDef();
		}
		// An item inside a project follows that project's choice; only an item with no owning
		// Project falls back to a lookup on the item itself.
		Object owner = item.getOwnerByClass(Project.class);
		if (owner instanceof Project) {
			return getListingDBDef((Project) owner);
		}
		return ListingDBCodeUtil.getListingDBDef(item);
	}

	/**
	 * 清单所在工程使用的清单库
	 */
	public static ListingDBDef getListingDBDef(Listing listing) {
		// The cast only selects the CostItem overload, so a listing is resolved by the project
		// that owns it.
		return getListingDBDef((CostItem) listing);
	}

	/**
	 * 可查询的清单库：激活工程使用的清单库在前，其余按定义顺序
	 */
	public static List<ListingDBDef> getListingDBs() {
		List<ListingDBDef> result = new ArrayList<ListingDBDef>();
		// The active project's database comes first; the loop then adds every other value from
		// ListingDBDef.values() in that order, skipping the one already added.
		ListingDBDef cur = getListingDBDef();
		result.add(cur);
		for (ListingDBDef def : ListingDBDef.values()) {
			if (def != cur) {
				result.add(def);
			}
		}
		return result;
	}

	/**
	 * 清单库定义是否在可查询的清单库中
	 * 
	 * @return 在时返回该定义，否则 null
	 */
	public static String hasInListingDB(String listingDef) {
		// Null and empty definitions are rejected before the loop.
		if (listingDef == null || listingDef.isEmpty()) {
			return null;
		}
		// getListingDBs holds every ListingDBDef value, so this checks against all of them, and
		// the argument itself (not a new object) comes back on a match.
		for (ListingDBDef def : getListingDBs()) {
			if (def.getListingDBDef().equals(listingDef)) {
				return listingDef;
			}
		}
		return null;
	}
}
