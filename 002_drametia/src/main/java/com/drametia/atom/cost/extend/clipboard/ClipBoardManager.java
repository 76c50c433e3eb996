/*
 * Keeps copied grid items as a ClipModel on a clipboard. That clipboard is either a private named
 * one, which is the default, or the system clipboard. Copying keeps only items whose root is a
 * Project, wraps them in a ClipModel inside a ClipModelHandler and sets them as the contents.
 * Every query reads the model back through getClipModel using the handler's mime type. The check
 * methods compare the clipboard's source project with a target project by identity, calculation
 * type, quota rules and quota-count limits, and most treat a read failure as false. Switching mode
 * carries the current model over to the new board.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 剪贴板管理
 */
public class ClipBoardManager {

	private static String LOCAL_CLIP_BOARD_NAME = "MoleClipBoard";

	/**
	 * Must change together with clipBoard, as both switch methods do, so the mode always describes
	 * the board in use.
	 */
	private ClipBoardMode currentClipBoardType = ClipBoardMode.LOCAL;

	private Clipboard clipBoard;

	// 单例
	private static ClipBoardManager instance;

	private ClipBoardManager() {
		// A named Clipboard is private to this process and is not visible to other applications.
		this.clipBoard = new Clipboard(LOCAL_CLIP_BOARD_NAME);
	}

	/**
	 * 实例化接口
	 * 
	 * @return ClipBoardManager
	 */
	public synchronized static ClipBoardManager getInstance() {
		if (instance == null) {
			instance = new ClipBoardManager();
		}
		return instance;
	}

	public ClipBoardMode getCurrentClipBoardType() {
		return this.currentClipBoardType;
	}

	/**
	 * 将对象列表添加到粘贴板
	 * 
	 * @param srcs
	 *            对象列表
	 */
	public void addSrcsToClipBoard(List<? extends BaseItem> srcs, ClipType clipType) throws BusinessException {

		List<BaseItem> canAddSrcs = new ArrayList<BaseItem>();
		// Items whose root is not a Project are dropped silently.
		for (BaseItem baseItem : srcs) {
			if (baseItem.getRoot() instanceof Project) {
				canAddSrcs.add(baseItem);
			}
		}
		if (CollectionUtil.isEmpty(canAddSrcs)) {
			// When nothing qualifies, the old content is cleared, so a failed copy cannot leave an
			// earlier copy ready to paste.
			this.clear();
			return;
		}

		ClipModel clipModel = new ClipModel(clipType);
		clipModel.addClips(canAddSrcs);
		ClipModelHandler cmh = new ClipModelHandler(clipModel);
		// A null owner means no callback runs when other content replaces this.
		this.clipBoard.setContents(cmh, null);
	}

	/**
	 * 从粘贴板中获取剪贴模型的副本
	 * 
	 * @return ClipModel
	 * @throws BusinessException
	 */
	public ClipModel getDataFromClipBoard() throws BusinessException {
		ClipModel clipModel = this.getClipModel();
		if (clipModel != null) {
			try {
				// Hands out a clone so that edits made while pasting cannot change the stored
				// model. A clone failure surfaces as a BusinessException.
				clipModel = clipModel.clone();
			} catch (CloneNotSupportedException e) {
				throw new BusinessException("剪贴板对象未实现克隆接口。 ");
			}
		}
		return clipModel;
	}

	/**
	 * 判断当前的工程格是否与剪切板中的工程格一致
	 * 
	 * @param project
	 *            当前工程格
	 * @return boolean;true:一致
	 */
	public boolean isCurrentProject(Project project) {
		if (project == null) {
			return false;
		}
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			// Compared by reference, so an equal but distinct Project instance counts as
			// different.
			if (clipModel.getProject() == project) {
				return true;
			}

		} catch (BusinessException e) {
			return false;
		}

		return false;
	}

	/**
	 * 判断当前是否是权限用户
	 * 
	 * @return boolean;true:有权限控制
	 */
	public boolean isCurProjectAccess() {
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			Project project = clipModel.getProject();
			if (project == null) {
				return false;
			}

			SettingPerson person = project.getPerson();
			if (person != null) {
				String id = person.getId();

				IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
				// The user whose id matches the service's serial number is treated as
				// unrestricted.
				if (StringUtil.sameStr(id, service.getSerialNumber()))	return false;
			}

			AccessControl accessControl = project.getAccessControl();
			if (person != null && accessControl != null) {
				// True only when the project has both a setting person and an access control, and
				// that person is not the serial-number user.
				return true;
			}
		} catch (BusinessException e) {
			return false;
		}

		return false;
	}

	/**
	 * 判断剪贴板中的工程格与当前工程格的清单计算方式是否冲突
	 * 
	 * @param project
	 * @return boolean true:冲突
	 */
	public boolean hasConflictCalcType(Project project) {
		if (project == null) {
			return false;
		}
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			Project srcProject = clipModel.getProject();
			// Pasting within the same project, or from a model with no project, is never a
			// conflict.
			if (srcProject == null || project == srcProject) {
				return false;
			}
			// Two 2017 quota projects never conflict when the source uses the non-S type. Example:
			// source non-S and target S gives a conflict normally, but not when both are 2017.
			// Source S and target non-S stays a conflict.
			if (CostQuotaUtil.is17CostQuota(srcProject) && CostQuotaUtil.is17CostQuota(project)	&&	!srcProject.isSListingCalcType()) {
				return false;
			}
			// 两者计算方式相同
			if(project.isSListingCalcType() && srcProject.isSListingCalcType()){
				return false;
			}
			if(!project.isSListingCalcType() && !srcProject.isSListingCalcType()){
				return false;
			}

		} catch (BusinessException e) {
			return false;
		}
		return true;
	}

	/**
	 * 判断是否从非S计算方式的工程格粘贴到S计算方式的工程格
	 * 
	 * @param project
	 * @return boolean
	 */
	public boolean isPastToSLCalcType(Project project) {
		if (project == null) {
			return false;
		}
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			Project srcProject = clipModel.getProject();
			if (srcProject == null || project == srcProject) {
				return false;
			}
			// Only the non-S to S direction returns true. S to non-S returns false here.
			if (project.isSListingCalcType() && !srcProject.isSListingCalcType()) {
				return true;
			}

		} catch (BusinessException e) {
			return false;
		}
		return false;
	}

	/**
	 * 判断剪贴板中的定额是否不能粘贴到当前工程格
	 * 
	 * @param project
	 * @return boolean true:不一致
	 */
	public boolean hasDifCostQutoa(Project project) {
		if (project == null) {
			return false;
		}
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			// Delegates the whole decision to CostQuotaUtil.canPaste and inverts it, since true
			// here means "cannot paste".
			return !CostQuotaUtil.canPaste(project, clipModel.getProject());
		} catch (BusinessException e) {
			return false;
		}
	}
	
	/**
	 * 定额冲突，指定用户选择列序号或名称
	 * 
	 * @param project
	 * @return boolean  true:冲突
	 */
	public boolean hasConflictCostQuota(Project project){
		if(project == null){
			return false;
		}
		try {
			ClipModel clipModel = this.getClipModel();
			if(clipModel == null){
				return false;
			}
			Project srcProject = clipModel.getProject();
			if(project == srcProject){
				return false;
			}
			final int sysYear = 2017;
			// 一方属于2017版之后、另一方不属于时才为冲突
			if(CostQuotaUtil.isAfterCostQuotaYear(srcProject, sysYear) && !CostQuotaUtil.isAfterCostQuotaYear(project, sysYear)
					|| !CostQuotaUtil.isAfterCostQuotaYear(srcProject, sysYear) && CostQuotaUtil.isAfterCostQuotaYear(project, sysYear)){
				return true;
			}
			return false;
		} catch (BusinessException e) {
			return false;
		}
	}

	/**
	 * 取得粘贴板中的剪贴模型
	 * 
	 * @return ClipModel
	 * @throws BusinessException
	 */
	private ClipModel getClipModel() throws BusinessException {
		ClipModel clipModel = null;
		try {
			// Every query goes through this read. The three checked exceptions from getData become
			// BusinessExceptions with their own messages.
			clipModel = (ClipModel) clipBoard.getData(new DataFlavor(ClipModelHandler.mimeType));
			return clipModel;
		} catch (UnsupportedFlavorException e) {
			throw new BusinessException("剪贴板内容与本软件要求的格式不匹配！");
		} catch (IOException e) {
			throw new BusinessException("剪贴板读取出错。");
		} catch (ClassNotFoundException e) {
			throw new BusinessException("剪贴板内容与本软件要求的类型不匹配！");
		}
	}

	/**
	 * Swallows read errors into null. The mode switches use it so that a bad clipboard does not
	 * stop the switch.
	 */
	private ClipModel getClipModelOrNull() {
		try {
			return this.getClipModel();
		} catch (BusinessException e) {
			return null;
		}
	}

	public boolean hasContent() {
		try {
			return this.getClipModel() != null;
		} catch (BusinessException e) {
			return false;
		}
	}

	/**
	 * 根据对象判断清单定额数量是否超过最大限值
	 * 
	 * @param target
	 *            数据对象
	 * @return boolean
	 */
	public boolean overMaxQuotaCnt(Object target) {
		try {
			ClipModel clipModel = this.getClipModel();
			if (clipModel == null) {
				return false;
			}
			// Counts the quotas held in the clip, then checks whether the target project's
			// QuotaHelper can still take that many.
			int clipQuotaCount = clipModel.getClipQuotaCount();

			IBaseItem owner = null;
			if (target instanceof BaseItem) {
				owner = ((BaseItem) target).getRoot();
			} else if (target instanceof GridItemCreator) {
				BaseItem cOwner = ((GridItemCreator) target).getOwner();
				if (cOwner != null) {
					owner = cOwner.getRoot();
				}
			}
			// 判断工程格
			if (!(owner instanceof Project)) {
				return false;
			}
			Project project = (Project) owner;
			QuotaHelper quotaHelper = project.getQuotaHelper();
			return !quotaHelper.canAddQuotaCount(clipQuotaCount);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		// Reached only when the clipboard cannot be read, so an unreadable clip counts as over the
		// limit.
		return true;
	}

	// 切换剪贴板
	public void changeToSystemClipBoard() throws BusinessException {
		if (ClipBoardMode.SYSTEM.equals(this.currentClipBoardType)) {
			return;
		}
		Clipboard tempBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// An empty local clipboard leaves the system clipboard's content as it is.
		ClipModel clipModel = this.getClipModelOrNull();
		if (clipModel != null) {
			// The model is copied onto the system board before switching, so content copied in
			// local mode can still be pasted.
			tempBoard.setContents(new ClipModelHandler(clipModel), null);
		}

		this.clipBoard = tempBoard;
		this.currentClipBoardType = ClipBoardMode.SYSTEM;
	}

	public void changeToLoaclClipBoard() throws BusinessException {
		if (ClipBoardMode.LOCAL.equals(this.currentClipBoardType)) {
			return;
		}
		Clipboard tempBoard = new Clipboard(LOCAL_CLIP_BOARD_NAME);
		// Unlike the system switch, the new local board is always given a handler, even one
		// wrapping a null model.
		ClipModelHandler cmh = new ClipModelHandler(this.getClipModelOrNull());
		tempBoard.setContents(cmh, null);

		this.clipBoard = tempBoard;

		this.currentClipBoardType = ClipBoardMode.LOCAL;
	}

	public Class<?> getCurrentClipClassType() {
		ClipModel model;
		try {
			model = this.getClipModel();
		} catch (BusinessException e) {
			return null;
		}
		return model != null ? model.getClipClassType() : null;
	}

	public Class<?> getCurrentOwnerClassType() {
		ClipModel model;
		try {
			model = this.getClipModel();
		} catch (BusinessException e) {
			return null;
		}
		return model != null ? model.getOwnerClassType() : null;
	}

	public void clear() {
		// Sets a handler wrapping null rather than removing the contents. Later reads go through
		// that handler.
		this.clipBoard.setContents(new ClipModelHandler(null), null);
	}

	/**
	 * 是否含有清单
	 * 
	 * @return boolean
	 */
	public boolean hasListing() {
		try {
			ClipModel model = this.getClipModel();
			if (model == null) {
				return false;
			}
			// The clip's declared class decides first: Quota means no listing and Listing means
			// yes. Other types are searched through their children.
			if (Quota.class.equals(model.getClipClassType()))
				return false;
			if (Listing.class.equals(model.getClipClassType()))
				return true;

			List<ClipObject> cos = model.getClipObjs();
			if (cos == null || cos.isEmpty()) {
				return false;
			}

			for (ClipObject co : cos) {
				// 检测深层拷贝对象中是否有清单
				if (hasChildrenWithGrivenClass(co.getClipObj(), Listing.class)) {
					return true;
				}
			}
		} catch (BusinessException e) {
			// A read failure counts as having a listing, the opposite of most checks in this
			// class.
			return true;
		}

		return false;
	}

	/**
	 * 检测一个类型的子对象中，是否含有给定类型项
	 * 
	 * @param parent
	 *            父对象
	 * @param type
	 *            需要判断的类型
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean hasChildrenWithGrivenClass(BaseItem parent, Class<? extends BaseItem> type) {

		if (parent == null || type == null)
			return false;

		List<BaseItem> items = parent.getChildren();
		if (items == null || items.isEmpty())
			return false;

		for (BaseItem item : items) {
			// Searches depth first and stops at the first match. The children of a matching item
			// are not searched.
			if (type.isInstance(item)) {
				return true;
			} else {
				if (hasChildrenWithGrivenClass(item, type)) {
					return true;
				}
			}
		}
		return false;
	}
}
