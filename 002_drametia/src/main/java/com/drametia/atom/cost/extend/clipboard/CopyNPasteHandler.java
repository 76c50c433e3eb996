/*
 * Copies, cuts and pastes cost-tree items within and between projects, on top of the
 * ClipBoardManager singleton. copy and cut put items on the clipboard and note whether the clipped
 * type is a container. canPaste and canInsert decide whether the current content fits a grid
 * creator or a tree item. initForPaste reads the clipboard, resets the shared options and primes
 * the material handler. paste and pasteByCommand turn the target and position option into an
 * owner, index and levels; the add methods then merge material lists, attach each clip object,
 * reset quantities and audit data, and run project-wide follow-up steps. All state is static and
 * shared, so the call order is copy or cut, initForPaste, set options, paste, then
 * clearAfterPaste.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.IReCalcQty;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.audit.ClearAuditOperator;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.cost.extend.builder.UnitProjectSwitchSpecDealer;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyNPasteHandler {
	
	//key:材料编码+子编码(大写)，value[]:第一位是映射后的材料编码，第二位是映射后的子编码
	private final static Map<String, String[]> mateCodeMap = new HashMap<String, String[]>();

	/**粘贴选项*/
	public static ClipBoardOptionContext context = new ClipBoardOptionContext(); 
	
	/**
	 * One handler serves every paste. initForPaste loads it with the clipboard and target material
	 * lists, mergeMaterialList asks it to merge and fill mateCodeMap, the add methods read its
	 * processed-material map, and clearAfterPaste calls cleanUp.
	 */
	private static PasteMaterialHandler mateHandler = new PasteMaterialHandler();
	
	/**
	 * Recomputed by every copy or cut. It is true only when the clipped class is one of the four
	 * container classes listed in NeedBuildFallEffectLinkSet.
	 */
	private static boolean buildFallEffectLink;

	/**
	 * Filled once by the static block and matched by exact Class through contains, so subclasses
	 * of the listed types do not count.
	 */
	private static List<Class<? extends BaseItem>> NeedBuildFallEffectLinkSet = new ArrayList<Class<? extends BaseItem>>();
	
	//客户端需要设置进度条
	private static IProgressTool progress; 
		
	//各类型项目对应的指标文件
	private static Map<Class<?>,String> SURVEY_FILE_MAP = new HashMap<>();
	
	/**
	 * Runs once at class load, before any copy or cut can call decideNeedBuildFallEffectLink.
	 */
	static
	{
		NeedBuildFallEffectLinkSet.add(Project.class);
		NeedBuildFallEffectLinkSet.add(SubProject.class);
		NeedBuildFallEffectLinkSet.add(UnitProject.class);
		NeedBuildFallEffectLinkSet.add(SpecListing.class);
		SURVEY_FILE_MAP.put(SubProject.class, "SubProjectSurvey.xml");
		SURVEY_FILE_MAP.put(UnitProject.class, "UnitProjectSurvey.xml");
		SURVEY_FILE_MAP.put(SpecListing.class, "SpecListingSurvey.xml");
	}
	
	public static IProgressTool getProgress() {
		return progress;
	}

	/**
	 * The value stays until clearAfterPaste nulls it.
	 */
	public static void setProgress(IProgressTool progress) {
		CopyNPasteHandler.progress = progress;
	}

	private static void decideNeedBuildFallEffectLink(){
		// Reads the type that ClipBoardManager recorded for the content just added, so this must
		// run after addSrcsToClipBoard, as it does in copy and cut.
		Class<?> clipClass = ClipBoardManager.getInstance().getCurrentClipClassType();
		buildFallEffectLink = NeedBuildFallEffectLinkSet.contains(clipClass);
	}
	
	/**
	 * Puts the items on the shared clipboard as a copy, leaving the sources in place. canPaste,
	 * initForPaste and the paste methods read this content later.
	 */
	public static void copy(List<? extends BaseItem> items) throws BusinessException
	{
		ClipBoardManager.getInstance().addSrcsToClipBoard(items, ClipType.COPY);
		decideNeedBuildFallEffectLink();
	}
	
	/**
	 * Same as copy but tagged CUT. The tag makes checkCanCutPaste refuse targets inside the cut
	 * items, and makes addItemsToTarget delete the sources and clear the clipboard once pasted.
	 */
	public static void cut(List<? extends BaseItem> items) throws BusinessException
	{
		ClipBoardManager.getInstance().addSrcsToClipBoard(items, ClipType.CUT);
		decideNeedBuildFallEffectLink();
	}

	/**
	 * 所有粘贴操作初始化方法
	 */
	public static ClipModel initForPaste(Project targetProject)
	{
		// Returns null when the clipboard is empty or reading it throws; the exception is printed,
		// not raised. Only a non-null model resets the options and primes mateHandler, so
		// targetProject is dereferenced only in that case.
		ClipModel model = null;
		try
		{
			model = ClipBoardManager.getInstance().getDataFromClipBoard();
			if(model != null)
			{
				// The reset comes first, so options the caller sets afterwards survive until the
				// paste.
				context.reset();
				List<List<Equipment>> sysEquiments = model.getSysEquiments(); 
				mateHandler.initMaterialList(model.getMaterialList(),targetProject.getMaterialList(), sysEquiments);
			}
		}
		catch (BusinessException e)
		{
			e.printStackTrace();
		}
		return model;
	}
	
	/**
	 * 粘贴执行完毕后，由client调用
	 */
	public static void clearAfterPaste()
	{
		mateHandler.cleanUp();
		progress = null;
		mateCodeMap.clear();
	}
	
	/**
	 * 根据位置选项获取粘贴操作的插入的索引号
	 */
	private static int getAddIndexByPosition(BaseItem target,BaseItem owner)
	{
		// An owner without children always yields index 0, whatever the position option.
		if(!owner.hasChildren()) return 0; 
		
		int targetIndex =  owner.indexOf(target); // 目标索引号
		int addIndex = 0;					   // 将要插入的索引号
		// When the target index lies inside the owner's range, the position option decides.
		// Example: with five children and the target at index 2, BEFORE gives 2; AFTER, ASCHILD
		// and any other option give getAddIndex(2, target), which is 3 for a non-Caption.
		if(owner.subSize() > targetIndex)
		{
			ClipBoardOptionContext.PastePositionOption positionOption = context.getPositionOption();
			switch(positionOption)
			{
				case BEFORE:
					// At index 0 the initial addIndex of 0 already places the paste before the
					// target, so this branch only assigns for later indices.
					if(targetIndex > 0) addIndex = targetIndex;
					break;
				case AFTER:
					addIndex = getAddIndex(targetIndex,target);
					break;
				default: // 默认粘贴到当前项后方
					addIndex = getAddIndex(targetIndex,target);
			}
		}
		 
		return addIndex;
	}
	
	private static void setPastedIDPath(BaseItem owner, int addIndex, StringBuffer idPath)
	{
		// Only fills an empty buffer. If addItemsToTarget already wrote the IDPath of the first
		// cut item, or the caller passed null, nothing changes.
		if( owner == null || idPath == null || (idPath != null && idPath.length() > 0)) return;
		
		CostItem costItem = null;
		// Index 0, or an index at or past the end, picks the owner's last child. Otherwise it
		// picks the child now at addIndex, which after insertion is the first pasted item.
		// Example: with four original children and two items pasted at index 1, getItem(1) is the
		// first pasted item. Children are cast to CostItem, so the owner must hold CostItems.
		if(addIndex == 0 || addIndex >= owner.subSize())
		{
			List<BaseItem> children = owner.getChildren();
			if(children != null && !children.isEmpty())
				costItem = (CostItem)children.get(children.size() - 1);
		}
		else
		{
			if(addIndex >= 1)
				costItem = (CostItem)owner.getItem(addIndex);
		}
		
		if(costItem != null) 
			idPath.append(costItem.getIDPath());
	}
	
	public static boolean containListing(Caption caption){
		// True for a caption with no direct children, or one whose first direct child is a
		// Listing. Only the first child is inspected, so a caption that starts with a Caption
		// gives false.
		List<BaseItem> directChildren = caption.getDirectChildren();
		if(CollectionUtil.isEmpty(directChildren)){
			return true;
		}else {
			if(directChildren.get(0) instanceof Listing){
				return true;
			}
		}
		return false;
	};
	
	/**
	 * 判断target为某个按钮时，能执行粘贴还是插入操作
	 */
	public static boolean canInsert(Object target){
		// Uses the same pre-checks as canPaste except the cross-project one. No target, an empty
		// clipboard, or too many quotas for the target all refuse the insert.
		if(target == null) return false;
		if(!ClipBoardManager.getInstance().hasContent())	return false;
		if(ClipBoardManager.getInstance().overMaxQuotaCnt(target))return false;
		
		Class<?> currentClipClassType = ClipBoardManager.getInstance().getCurrentClipClassType();
		
		// For grid creators, a cost-quota or calc-type conflict with the target's project refuses
		// the insert. After that, only an exact match between the creator's type and the clipped
		// type passes. A creator tied to a caption also goes through the cut-containment check.
		if(target instanceof GridItemCreator){
			GridItemCreator gridItemCreator = (GridItemCreator)target;
			IBaseItem root = gridItemCreator.getOwner().getRoot();
			if(root instanceof Project){
				if(ClipBoardManager.getInstance().hasConflictCostQuota((Project)root) ||
						ClipBoardManager.getInstance().hasConflictCalcType((Project)root)){
					return false;
				}
			}
			Class<?> createType = gridItemCreator.getCreateType();
			if(createType != currentClipClassType ) return false;
			if(target instanceof ListingUnderCaptionGridItemCreator){
				Caption ownerCaption = ((ListingUnderCaptionGridItemCreator)target).getCaption();
				return checkCanCutPaste(ownerCaption);
			}
			return true;
		}
		
		// For toolbar targets, the target's root is cast to Project, so the target must sit in a
		// project. A Caption onto a Caption is checked for cut containment; otherwise only exact
		// class identity allows the insert.
		if(target instanceof BaseItem){
			if(ClipBoardManager.getInstance().hasConflictCostQuota((Project)((BaseItem) target).getRoot())
				||ClipBoardManager.getInstance().hasConflictCalcType((Project)((BaseItem) target).getRoot())){
				return false;
			}
			
			if(currentClipClassType == Caption.class && target.getClass() == Caption.class){
				return checkCanCutPaste(target);
			}
			
			if(target.getClass() == currentClipClassType){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 各个按钮独立判断的静态方法,判断当前是否可粘贴
	 * 依据当前的目标功能对象与目标所属类信息
	 * target可以为BaseItem(工具栏粘贴)也可以是GridItemCreator（GridItem粘贴）
	 */
	public static boolean canPaste(Object target){
		// Decides in layers: general clipboard checks first, then either the grid-creator rules or
		// the tree-item rules. Most branches return early; the rest fall through to result.
		if(target == null)	return false;
		if(!ClipBoardManager.getInstance().hasContent())	return false;
		if(ClipBoardManager.getInstance().overMaxQuotaCnt(target))	return false;
		// When the clipboard content is limited to its own project, any target whose root is a
		// different Project is refused.
		if(ClipBoardManager.getInstance().isCurProjectAccess() && isSpanProject(target)) return false;
		
		boolean result = true;
		Class<?> currentClipClassType = ClipBoardManager.getInstance().getCurrentClipClassType();
		
		if(target instanceof GridItemCreator){
			GridItemCreator gridItemCreator = (GridItemCreator) target;
			IBaseItem root = gridItemCreator.getOwner().getRoot();
			//费用库冲突不能粘贴
			if(root instanceof Project){
				if(ClipBoardManager.getInstance().hasConflictCostQuota((Project)root) ||
						ClipBoardManager.getInstance().hasConflictCalcType((Project)root)){
					return false;//当前项目与剪切板中的费用库有冲突
				}
			}
			
			Class<?> createType = gridItemCreator.getCreateType();	//GridItemCreator创建的对象类型
			// 清单创建项上粘贴分部
			if(createType == Listing.class && currentClipClassType == Caption.class){	
				if(target instanceof ListingUnderCaptionGridItemCreator){
					Caption ownerCaption = ((ListingUnderCaptionGridItemCreator)target).getCaption();
					return checkCanCutPaste(ownerCaption);
				}else{
					BaseItem owner = gridItemCreator.getOwner();
					if(!owner.hasChildren()){
						return true;
					}else{
						return false;
					}
				}
				
			}
			//定额计价下定额创建项上粘贴分部
			if(createType == Quota.class && CostItemUtil.isQuotaPricingType(gridItemCreator.getOwner())
					&& currentClipClassType == Caption.class){
				Listing listing = (Listing)gridItemCreator.getOwner();
				if(listing.hasChildren() && listing.getLevel() == 1){
					return false;
				}else {
					return true;
				}
			}
			// Any other creator needs its create type to equal the clipped type exactly.
			result = createType == currentClipClassType ? true : false;
		}else if(target instanceof BaseItem){
			
			IBaseItem root = ((BaseItem) target).getRoot();
			//费用库冲突不能粘贴
			if(root instanceof Project){
				if(ClipBoardManager.getInstance().hasConflictCostQuota((Project)root) ||
						ClipBoardManager.getInstance().hasConflictCalcType((Project)root)){
					return false;//当前项目与剪切板中的费用库有冲突
				}
			}
			//跨工程粘贴时，费用库不同或计价方式冲突不能粘贴
			if(target instanceof SpecListing || target instanceof UnitProject
					|| target instanceof SubProject || target instanceof Project){
				BaseItem tBaseItem = (BaseItem)target;
				IBaseItem rootItem = tBaseItem.getRoot();
				if(!(rootItem instanceof Project)) return false;
				
				Project tProject  = (Project) rootItem;
				boolean isCurPrj = ClipBoardManager.getInstance().isCurrentProject(tProject);
				if(!isCurPrj){
					if(ClipBoardManager.getInstance().hasDifCostQutoa(tProject)
						||ClipBoardManager.getInstance().hasConflictCalcType(tProject)){
						return false;
					}
				}
			}
			
			// A Caption onto a Caption is allowed unless the cut content contains the target.
			if(currentClipClassType == Caption.class && target.getClass() == Caption.class){
				return checkCanCutPaste(target);
			}
			
			if(target.getClass() == currentClipClassType){
				result = true;
			}else{
				// Group and step-cost nodes outside unit cost accept any clip when empty, and
				// otherwise only clips of the same class as their first child. Under unit cost
				// they accept only Captions.
				if(target.getClass() == GrpListing.class || target.getClass() == StepCost.class){
					CostItem targetItem = (CostItem) target;
					boolean unitCost = CostItemUtil.isUnitCost(targetItem);
					if(!unitCost){
						// 空的目标下可直接粘贴，否则只能粘贴与第一个子项同类型的数据
						if(!targetItem.hasChildren()){
							result = true;
						}else{
							result = targetItem.getItem(0).getClass() == currentClipClassType;	
						}
					}else{
						result = currentClipClassType == Caption.class;
					}
					
				}else{
					//目标为剪切板数据的父级别
					if(target.getClass() == ClipBoardManager.getInstance().getCurrentOwnerClassType()){
						result = true;
					}else{
						//清单粘贴到分部
						if(currentClipClassType == Listing.class && target.getClass() == Caption.class){
							Caption caption = (Caption) target;
							return containListing(caption);
						}else if(target.getClass() == Listing.class && currentClipClassType == Caption.class){
							result = false;
						}else if(target.getClass() == Caption.class && currentClipClassType == Quota.class){
							Caption caption = (Caption) target;
							List<BaseItem> directChildren = caption.getDirectChildren();
							if(CollectionUtil.isEmpty(directChildren))
								return false;
							if(directChildren.get(0) instanceof Caption){
								return false;
							}
							return CostItemUtil.isQuotaPricingType(caption);
						}else
							result = false;
					}
				}
			}
		}
		return result;
	}
	
	private static boolean isSpanProject(Object target){
		// Returns false for targets that are neither creators nor items, or whose root is not a
		// Project. Otherwise it is true when that project is not the one the clipboard came from.
		Project tProject = null;
		if(target instanceof GridItemCreator){
			GridItemCreator gridItemCreator = (GridItemCreator) target;
			BaseItem owner = gridItemCreator.getOwner();
			IBaseItem root = owner.getRoot();
			if(root instanceof Project) tProject = (Project)root;
		}else if(target instanceof BaseItem){
			BaseItem baseItem = (BaseItem)target;
			IBaseItem root = baseItem.getRoot();
			if(root instanceof Project) tProject = (Project)root;
		}
		if(tProject == null)return false;
		return !ClipBoardManager.getInstance().isCurrentProject(tProject);
	}
	
	
	/**
	 * 判断目标对象是否可接受剪切数据，如果剪切的对象下包含了目标对象，则不允许剪切
	 */
	private static boolean checkCanCutPaste(Object target){
		// Only a CUT can conflict. The target is refused when it is among the related children of
		// any cut source, because the paste would move items under themselves. A copy always
		// passes, and a BusinessException refuses.
		try {
			ClipModel clipModel = ClipBoardManager.getInstance().getDataFromClipBoard();
			if(clipModel.getCurrentClipType() == ClipType.CUT){
				List<ClipObject> clipObjs = clipModel.getClipObjs();
				for(ClipObject clipObject : clipObjs){
					BaseItem src = clipObject.getSrc();
					if(src == null) continue;
					List<BaseItem> relatedChildren = src.getRelatedChildren();
					if(!CollectionUtil.isEmpty(relatedChildren)){
						if(relatedChildren.contains(target)){
							return false;
						}
					}
				}
			}
			
 		} catch (BusinessException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 判断剪切板中的数据类型是否与目标类型一致
	 * @param targetCls 目标类型
	 */
	public static boolean sameClassAsTarget(Class<?> targetCls){
		// Compares Class objects exactly, so a subclass of targetCls does not match. An empty
		// clipboard or a null class gives false.
		if(targetCls == null) return false;
		if(!ClipBoardManager.getInstance().hasContent())	return false;
		
		boolean result = false;
		if(targetCls == ClipBoardManager.getInstance().getCurrentClipClassType())
			result = true;
		return result;
	}
	
	public static String[] getMapCodes(String code, String subCode)
	{
		// Both parts are upper-cased and concatenated to form the key, matching how mateCodeMap is
		// keyed. The result is null for a null part or when the merge mapped nothing for that
		// code; callers then keep the original code.
		if(code != null && subCode != null)
			return mateCodeMap.get(code.toUpperCase() + subCode.toUpperCase());
		return null;
	}
	
	/**
	 * 将剪切板数据粘贴到目标数据中
	 * @param model 剪切板数据
	 * @param target 目标项
	 */
	private static void addItemsToTargetByCommand(BaseItem target , int addIndex , ClipModel model)
	{
		// 如果复制的目标是Project，则不允许复制
		if(model.getClipClassType() == Project.class) return;
		
		// Command-variant paste. It merges materials, attaches each clip object under target,
		// resets quantities and audit notifications, then runs the project-wide follow-up steps.
		// Unlike addItemsToTarget, it does not clear audits per item, copy login info, reapply
		// cost libraries, sync surveys, extend cost tabs or recalculate the project at the end.
		IBaseItem targetRoot = target.getRoot();
		if(targetRoot instanceof Project)
		{
			//清单锁定时,粘贴的清单放到末尾
			Project targetProject = (Project) targetRoot;
			// With the project's listing lock on, pasted Listings are appended (index -1). Their
			// levels are reset to one below the last Caption of the enclosing group or step cost.
			if(targetProject.isListingLock() && model.getClipClassType() == Listing.class)
			{
				addIndex = -1;
				resetLevel(target,model);
			}
			
			// Counts Quota descendants of all clip objects; the count only sizes the progress bar.
			int pasteSize = getPasteCount(model);
			
			// Progress units are quota counts, and calcSize uses integer division. Example: 2500
			// quotas give 2500/1000*40+30 = 110, while anything under 1000 gives 30. Merging gets
			// the same share and a cut adds one more, so a cut of 2500 quotas starts at
			// 2500+110+110+110 = 2830 units.
			int calcSize = pasteSize / 1000 * 40 + 30; 						//重算的进度
			int mergeSize = calcSize;						//材料整理的进度
			int delSize = model.getCurrentClipType() == ClipType.CUT ? calcSize : 0; //被剪切数据，对其进行删除操作的进度
			
			if(progress != null)
			{
				progress.startProgress(pasteSize + calcSize + mergeSize + delSize); 
				progress.createSubProgress("处理材料冲突",calcSize);
				progress.startSubTask("处理材料冲突");
			}
			
			Project project = (Project)targetRoot;
			
			//将项目中的材料表与剪切板中的材料表进行整合
			MaterialList targetMateList = project.getMaterialList();
			if(targetMateList == null){
				project.setMaterialList(new MaterialList());
			}
			// Registers the clipboard's price-source files in the target list, then lets
			// mateHandler merge materials and rebuild mateCodeMap. Both happen before any clip
			// object is attached.
			registerMonCode(model.getMaterialList(), targetMateList);
			mergeMaterialList(model.getMaterialList(),targetMateList,project);	
			
			if(progress != null)
			{
				progress.updateProgress(mergeSize);
				progress.createSubProgress("粘贴内容",pasteSize);
				progress.startSubTask("粘贴内容");
			}

			List<BaseItem> items = new ArrayList<BaseItem>();
			// Keys are the project materials after merging; values pair the clipboard material
			// with a full-replacement flag. The map is read by the audit steps and
			// recalcGJMatePrice, and cleared near the end of the paste.
			Map<Material, Tuple<Material, Boolean>> mateProcMap = mateHandler.getMateProcMap();
			int i = 0;
			List<List<Equipment>> sysEquiments = model.getSysEquiments();
			List<BaseItem> addItems = new ArrayList<BaseItem>();
			// Clip objects go in at consecutive indices from addIndex, keeping their clipboard
			// order. Example: addIndex 3 with three clips puts them at 3, 4 and 5. A negative
			// index appends each one instead.
			for(ClipObject clip : model.getClipObjs())
			{
				BaseItem clipObj = clip.getClipObj();
				addItems.add(clipObj);
				clipObj.setOwner(target);
				items.add(clipObj);
				//取clip对象给对应的引用
				CopyNPasteRefBuilder.buildItemRef(clipObj,project,context);
				if(addIndex >= 0)
				{
					target.insert(addIndex, clipObj);
					addIndex++;		// 每粘贴一次索引增一
				}
				else
				{
					target.add(clipObj);
				}
				boolean isLevelProvider = clipObj instanceof IBaseItemLevelProvider;
				if(clipObj instanceof CostItem)
				{
					CostItem costItem = (CostItem) clipObj;
					List<QtyExpression> expressions = clip.getExpressions();
					// Quantities are reset before the downward calc and audit notifications, so
					// those start from the reset quantities. Investment ownership is then pointed
					// at the pasted item.
					reSetCostItemQty(costItem,context,expressions); 					//根据粘贴选项重设工程量
					costItem.calcNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
					costItem.calcAuditNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
					updateTZSY(costItem);
				}
				// sysEquiments is indexed in step with getClipObjs(): the i-th clip object takes
				// the i-th equipment list. Both lists must therefore have the same length and
				// order.
				processMaterialAudit(project,mateProcMap,clip,sysEquiments.get(i++));
			}
			
			//处理清空审计信息的操作
			if(context.isClearAudit()){
				addItems.stream().forEach(b -> {
					if(b instanceof CostItem){
						CostItem citem = (CostItem)b;
						ClearAuditOperator clearAuditOperator = new ClearAuditOperator(new DefaultProgressTool());
						clearAuditOperator.clearAudits(citem);
						citem.calcAuditNotify(citem, IMessage.MsgType.UPMSG_TYPE);
					}
				});
			}			
			//剪切时清空剪切板
			if(model.getCurrentClipType() == ClipType.CUT){
				IBaseItem srcRoot = target.getRoot();
				ClipBoardManager.getInstance().clear();
				if(srcRoot instanceof Project){
					if(srcRoot != targetRoot){
						((Project) srcRoot).calc();
					}
				} 
			}
			
			if(progress != null)
			{
				progress.createSubProgress("重算工程",calcSize);
				progress.startSubTask("重算工程");
			}
			
			// The follow-up steps run in this order: calc type first, then conditions.
			// dealCondSet's changed item decides how applyNewRates reapplies rates. Policy files,
			// default listings, component prices and adjustments follow, and the
			// processed-material map is emptied before redoAdjust.
			dealProjCalcType(project);//处理定额计价下清单的计算方式
			CostItem changeItem = dealCondSet(project,target);//用粘贴选项中的工程条件更新目标及其上级的工程条件
			dealPolicy(project,model);//执行政策文件
			applyNewRates(project,items,changeItem);
			doAddQuotaPrinceDefListing(project,items);
			recalcGJMatePrice(mateProcMap);
			mateProcMap.clear();
			redoAdjust(project, items, model);
			
			if(progress != null)
			{
				progress.updateProgress(calcSize);
				progress.clearProgress();
			}
		}
	}
	
	/**
	 * 清单锁定时，将粘贴项的层级调整为最后一个分部的下一级
	 */
	private static void resetLevel(BaseItem target, ClipModel model) {
		// Looks for the nearest GrpListing owner, else a StepCost owner; one of them must exist.
		// The pasted levels are then shifted so the first item sits one below the last Caption
		// among that owner's children. With no Caption, nothing changes.
		BaseItem owner = (BaseItem) target.getOwnerByClass(GrpListing.class);
		if(owner == null){
			owner = (BaseItem) target.getOwnerByClass(StepCost.class);
		}
		List<Caption> captions = owner.getChildrenByClass(Caption.class);
		if(CollectionUtil.isEmpty(captions)){
			return ;
		}
		Caption caption = captions.get(captions.size() - 1);
		adjustLevel(model.getClipObjs(),caption.getLevel() + 1);
	}

	/**
	 * 更新粘贴项及其下级单位工程、一级分部或专业工程的投资所属
	 */					
	private static void updateTZSY(CostItem costItem) {
		// Points investment ownership at the pasted item itself and at every UnitProject below it.
		// It then covers the level-0 Captions when the project is unit cost, or the SpecListings
		// otherwise. Items outside a Project stop after the UnitProjects.
		updateGctzsy(costItem);
		List<UnitProject> unitProjects = costItem.getChildrenByClass(UnitProject.class);
		if(!CollectionUtil.isEmpty(unitProjects)){
			for(UnitProject unitProject : unitProjects){
				updateGctzsy(unitProject);
			}
		}
		
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return ;
		
		Project project = (Project)root;
		if(project.isUnitCost()){
			List<Caption> captions = costItem.getChildrenByClass(Caption.class);
			if(!CollectionUtil.isEmpty(captions)){
				for(Caption caption : captions){
					if(caption.getLevel() != 0)
						continue;
					updateGctzsy(caption);
				}
			}
		}else{
			List<SpecListing> specListings = costItem.getChildrenByClass(SpecListing.class);
			if(!CollectionUtil.isEmpty(specListings)){
				for(SpecListing specListing : specListings){
					updateGctzsy(specListing);
				}
			}
		}
	}
	
	private static void updateGctzsy(CostItem costItem) {
		// Builds the investment record when the item has none, then reads it again. Types that
		// getGCTZ does not cover still give null and are skipped.
		GCTZ gctz = getGCTZ(costItem);
		if(gctz == null){
			YJBABuilder.buildCostItemGCTZ(costItem);
			gctz = getGCTZ(costItem);
		}
		
		// Nothing changes when the owner id already equals the item id. Otherwise the record and
		// each of its investment entries get the item id.
		if(gctz == null || gctz.getTzsy() == costItem.getId())
			return ;
		
		gctz.setTzsy(costItem.getId());
		List<TZXM> tzxms = gctz.getTzxms();
		if(CollectionUtil.isEmpty(tzxms))
			return ;
		
		for(TZXM tzxm : tzxms){
			tzxm.setTzsy(costItem.getId());
		}
	}

	/**
	 * Returns the investment record for Project, SubProject, UnitProject, SpecListing and Caption.
	 * A SubProject's record comes from YJBABuilder rather than from the item, and every other type
	 * gives null.
	 */
	public static GCTZ getGCTZ(CostItem costItem){
		if(costItem instanceof Project){
			Project project = (Project)costItem;
			return project.getGctz();
		}else if(costItem instanceof SubProject){
			SubProject subProject = (SubProject)costItem;
			return YJBABuilder.getSubProjectGCTZ(subProject);
		}else if(costItem instanceof UnitProject){
			UnitProject unitProject = (UnitProject)costItem;
			return unitProject.getGctz();
		}else if(costItem instanceof SpecListing){
			SpecListing specListing = (SpecListing)costItem;
			return  specListing.getGctz();
		}else if(costItem instanceof Caption){
			Caption caption = (Caption)costItem;
			return caption.getGctz();
		}
		
		return null;
	}

	/**
	 * 粘贴完成后，重算处理过的组价材料的市场价
	 */
	private static void recalcGJMatePrice(Map<Material, Tuple<Material, Boolean>> mateProcMap) {
		// For each processed material that is a component (GJ) material, marks its component
		// quotas as uncalculated and recomputes the market price. Non-component materials are
		// skipped.
		if(mateProcMap == null || mateProcMap.isEmpty())
			return ;
		
		Set<Map.Entry<Material, Tuple<Material, Boolean>>> entrySet = mateProcMap.entrySet();
		for(Map.Entry<Material, Tuple<Material, Boolean>> entry : entrySet){
			Material material = entry.getKey();
			if(!MaterialUtil.isGJMaterial(material))
				continue;
			
			setGJQuotaCalcedFalse(material);
			material.calcMarketPrice();
		}
	};
	
	/**
	 * 设置材料中定额calced属性为false
	 * @param material
	 */
	private static void setGJQuotaCalcedFalse(Material material){
		// Acts only on materials that have quotas and RCJ type "G". Only ComponentQuota children
		// are reset, so the following calcMarketPrice does not find them marked as calculated.
		if(!material.hasQuota())
			return ;
		if( !StringUtil.sameStr("G", material.getRCJType()) )
			return;
		
		List<BaseItem> children = material.getQuotaChildren();
		for(BaseItem item : children){
			if(!(item instanceof ComponentQuota))
				continue;
			ComponentQuota gjQuota = (ComponentQuota)item;
			gjQuota.setCalced(false);
		}		
	}
	
	/**
	 * 跨工程粘贴到项目、单项工程或单位工程时，将源工程的登录信息复制到目标工程
	 */
	protected static void addLogInfo(BaseItem target, ClipModel model,
			Project targetProject) {
		// Copies login history only for Project, SubProject or UnitProject targets, and only when
		// the clipboard's source project differs from the target. Each source log entry is added
		// through addCopyLoginInfo.
		if((target instanceof Project) || (target instanceof SubProject) || (target instanceof UnitProject)){		
			Project srcProject = model.getProject();
			if(srcProject != targetProject){
				LoginInfo srcLogInfo = srcProject.getLoginInfo();
				LoginInfo tarLogInfo = targetProject.getLoginInfo();
				if(!CollectionUtil.isEmpty(srcLogInfo.getLogs())){
					for(LoginInfo info : srcLogInfo.getLogs()){
						tarLogInfo.addCopyLoginInfo(info);
					}
				}
			}
		}
	}

	/**
	 * 将剪切板数据粘贴到目标数据中
	 * @param model 剪切板数据
	 * @param target 目标项
	 * @param idpath 返回粘贴项的IDPath
	 * @param needCalc 是否计算工程
	 */
	private static void addItemsToTarget(BaseItem target , int addIndex , ClipModel model, StringBuffer idpath, boolean needCalc)
	{
		// 如果复制的目标是Project，则不允许复制
		if(model.getClipClassType() == Project.class) return;
		
		// Full paste. It returns without action for Project clips or targets outside a Project.
		// Otherwise it merges materials, attaches each clip object, copies login info, reapplies
		// cost libraries and surveys, and deletes cut sources. It then runs the project follow-up
		// steps and, when needCalc is true, recalculates the target project.
		IBaseItem targetRoot = target.getRoot();
		if(!(targetRoot instanceof Project))
			return ;
		//清单锁定时,粘贴的清单放到末尾
		Project targetProject = (Project) targetRoot;
		// Under the listing lock, pasted Listings are appended at index -1 but, unlike the command
		// variant, keep their levels.
		if(targetProject.isListingLock() && model.getClipClassType() == Listing.class)
		{
			addIndex = -1;
		}
		
		int pasteSize = getPasteCount(model);
		
		int calcSize = pasteSize / 1000 * 40 + 30; 						//重算的进度
		int mergeSize = calcSize;						//材料整理的进度
		int delSize = model.getCurrentClipType() == ClipType.CUT ? calcSize : 0; //被剪切数据，对其进行删除操作的进度
		
		if(progress != null)
		{
			progress.startProgress(pasteSize + calcSize + mergeSize + delSize); 
			progress.createSubProgress("处理材料冲突",calcSize);
			progress.startSubTask("处理材料冲突");
		}
		
		Project project = (Project)targetRoot;
		
		//将项目中的材料表与剪切板中的材料表进行整合
		MaterialList targetMateList = project.getMaterialList();
		if(targetMateList == null){
			project.setMaterialList(new MaterialList());
		}
		registerMonCode(model.getMaterialList(), targetMateList);
		mergeMaterialList(model.getMaterialList(),targetMateList,project);	
		
		if(progress != null)
		{
			progress.updateProgress(mergeSize);
			progress.createSubProgress("粘贴内容",pasteSize);
			progress.startSubTask("粘贴内容");
		}

		List<BaseItem> items = new ArrayList<BaseItem>();
		Map<Material, Tuple<Material, Boolean>> mateProcMap = mateHandler.getMateProcMap();
		int i = 0;
		List<List<Equipment>> sysEquiments = model.getSysEquiments();
		List<BaseItem> addItems = new ArrayList<BaseItem>();
		for(ClipObject clip : model.getClipObjs())
		{
			BaseItem clipObj = clip.getClipObj();
			addItems.add(clipObj);
			clipObj.setOwner(target);
			
			//取clip对象给对应的引用
			CopyNPasteRefBuilder.buildItemRef(clipObj,project,context);
			
			items.add(clipObj);
			
			if(addIndex >= 0)
			{
				target.insert(addIndex, clipObj);
				addIndex++;		// 每粘贴一次索引增一
			}
			else
			{
				target.add(clipObj);
			}
			
			if(clipObj instanceof CostItem)
			{
				CostItem costItem = (CostItem) clipObj;
				
				// Outside auditing, the pasted item loses all audit data it carried from its
				// source, through clearAudits(CostItem).
				if(!project.isInAuditing()){
					clearAudits(costItem);
				}
				
				
				List<QtyExpression> expressions = clip.getExpressions();
				reSetCostItemQty(costItem,context,expressions); 					//根据粘贴选项重设工程量
				costItem.calcNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
				costItem.calcAuditNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
				
				// For a cut, the buffer receives the IDPath of the first pasted CostItem, and
				// setPastedIDPath then leaves it alone.
				if(idpath != null && idpath.length() == 0 && model.getCurrentClipType() == ClipType.CUT)
					idpath.append(costItem.getIDPath());
				
				updateTZSY(costItem);
			}
			// One equipment list per clip object, taken in clipboard order.
			List<Equipment> curSysEquimints = sysEquiments.get(i++);
			processMaterialAudit(project,mateProcMap,clip,curSysEquimints);
		}
		
		//处理清空审计信息的操作
		if(context.isClearAudit()){
			addItems.stream().forEach(b -> {
				if(b instanceof CostItem){
					CostItem citem = (CostItem)b;
					ClearAuditOperator clearAuditOperator = new ClearAuditOperator(new DefaultProgressTool());
					clearAuditOperator.clearAudits(citem);
					citem.calcAuditNotify(citem, IMessage.MsgType.UPMSG_TYPE);
				}
			});
		}			
		
		// Login info, cost-library reapplication and survey sync run only after every clip object
		// is attached, so each sees the complete pasted subtrees.
		addLogInfo(target,model,targetProject);
		
		reapplyCostQuota(project,model,items);
		syncSurvey(project,model,items);
		//删除记录
		if(model.getCurrentClipType() == ClipType.CUT){
			if(progress != null)
			{
				progress.createSubProgress("删除剪切记录", delSize);
				progress.startSubTask("删除剪切记录");
			}
			
			IBaseItem srcRoot = null;
			// Each cut source is deducted from its project's material and equipment audit usage,
			// then removed from its owner. Sources without an owner are only deducted.
			for(ClipObject object : model.getClipObjs()){
				BaseItem srcItem = object.getSrc();
				BaseItem owner = (BaseItem) srcItem.getOwner();
				if(srcRoot == null && owner != null){
					srcRoot = owner.getRoot(); //先记录根节点信息，因为下面的delete操作会删除掉owner和root的依赖
				}
				Project srcPrj = (Project) srcItem.getRoot();
				srcPrj.decMateAuditUsage(srcItem);
				srcPrj.decEquimentAuditUsage(srcItem);
				if(owner != null){
					owner.delete(srcItem);
				}
			}
			ClipBoardManager.getInstance().clear();
			// After the clipboard is cleared, the source project is recalculated when it differs
			// from the target. The target is recalculated later, and only if needCalc is true.
			if(srcRoot instanceof Project){
				if(srcRoot != targetRoot){
					((Project) srcRoot).calc();
				}
			} 
			
			if(progress != null)
			{
				progress.updateProgress(delSize);
			}
		}
		
		if(progress != null)
		{
			progress.createSubProgress("重算工程",calcSize);
			progress.startSubTask("重算工程");
		}
		
		// Runs the same follow-up steps as the command variant, plus applyCostTabExt with user
		// rates kept. Here redoAdjust runs before default listings are added and before component
		// prices are recalculated.
		dealProjCalcType(project);	//处理定额计价下清单的计算方式
		CostItem changeItem = dealCondSet(project,target);	//用粘贴选项中的工程条件更新目标及其上级的工程条件
		dealPolicy(project,model);	//执行政策文件
		
		applyNewRates(project,items,changeItem);
		
		applyCostTabExt(project, items, true);
		
		redoAdjust(project, items, model);
		
		doAddQuotaPrinceDefListing(project, items);
		recalcGJMatePrice(mateProcMap);
		mateProcMap.clear();
		if(needCalc){
			project.calc(); //计算工程
		}
		if(progress != null)
		{
			progress.updateProgress(calcSize);
			progress.clearProgress();
		}
	}

	/**
	 * 定额计价时，粘贴分部后为没有子项的分部添加默认清单
	 * @param project
	 * @param newItems
	 */
	private static void doAddQuotaPrinceDefListing(Project project, List<BaseItem> newItems) {
		// Only for quota-pricing projects, and only when the clip type is neither Listing nor
		// Quota.
		if(!project.isQuotaPricingType()) 
			return;
		Class<?> clipClassType = ClipBoardManager.getInstance().getCurrentClipClassType();
		if(clipClassType != Listing.class && clipClassType != Quota.class) {
			for (BaseItem baseItem : newItems) {
				// Each Caption found under a pasted item that has no direct children gets a
				// generated listing, one level deeper, inserted right after it in its owner.
				// Example: an empty Caption at level 1 and index 4 receives a level-2 listing at
				// index 5.
				List<BaseItem> findCaptions = baseItem.getChildItemByClass(new Class[]{Caption.class}); 
				/**
				 * 粘贴定额分部以后添加如果碰到下方没有子对象,则添加默认补充清单
				 */
				if(CollectionUtil.isEmpty(findCaptions))
					continue;
				for (BaseItem cbaseItem : findCaptions) {
					Caption curCap = (Caption)cbaseItem;
					List <BaseItem >  curDirectchildren = curCap.getDirectChildren();
					if(CollectionUtil.isEmpty(curDirectchildren)){
						Listing defaultListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project);
						defaultListing.setLevel(curCap.getLevel() + 1);
						BaseItem owner = (BaseItem)curCap.getOwner();
						owner.insert(owner.indexOf(curCap) + 1, defaultListing);
					}
				}
			}
		}
	}
	
	
	private static void applyNewRates(Project project,List<BaseItem> newItems,CostItem changeItem){
		// The dealer works with the target project's cost library.
		RateApplyDealer applyDealer = new RateApplyDealer(new DefaultProgressTool(),project.getCostQuota());
		
		//工程条件没有变化时,对粘贴的单位工程、专业工程分别套用费率
		if(changeItem == null){
			List<BaseItem> feeItems = new ArrayList<BaseItem>();
			for(BaseItem newItem : newItems){
				if(newItem instanceof SubProject){
					if(newItem.subSize() > 0){
						feeItems.addAll(newItem.getChildren());
					}
				}else if(newItem instanceof UnitProject || newItem instanceof SpecListing){
					feeItems.add(newItem);
				}
			}
			for(BaseItem baseItem : feeItems){
				applyDealer.apply((CostItem)baseItem, true);
			}
		}else{
			applyDealer.apply(changeItem, true,false);//工程条件变化时,对发生变化的项套用费率
		}
	}
	
	private static void applyCostTabExt(Project project, List<BaseItem> items,boolean remainUserRate){
		// Collects each pasted SpecListing, or the SpecListings found below other pasted items. It
		// hands every one of their cost tabs to CostTabExtendHandle without calculating, passing
		// the SHOW_FOUR_LBF flag (default false) negated.
		if(CollectionUtil.isEmpty(items)){
			return ;
		}
		List<BaseItem> specs = new ArrayList<BaseItem>();
		
		for(BaseItem bItem : items){
			if(bItem instanceof SpecListing){
				specs.add(bItem);
			}else{
				List<BaseItem > aSpecs = bItem.getChildItemByClass(new Class[]{SpecListing.class}, new Class[]{SpecListing.class});
				if(!CollectionUtil.isEmpty(aSpecs)){
					specs.addAll(aSpecs);
				}
			}
		}
		
		boolean showLBF = project.getProjectParam().getBoolParam("SHOW_FOUR_LBF", false);
		
		for(BaseItem spec : specs){
			if(!(spec instanceof SpecListing)){
				continue;
			}
			List<CostTab> costTabList = ((SpecListing)spec).getCostTabList();
			for(CostTab ct : costTabList){
				CostTabExtendHandle.getInstance().dealToSingleCostTabNotCalc(project.getCostQuotaName(), ct, remainUserRate, !showLBF);
			}
		}
		
	}
	
	/**
	 * 处理材料审计信息
	 * @param project 当前项目
	 * @param mateProcMap key为处理之后的工程材料, Tuple.left():剪切板中的材料, Tuple.right():是否全量替换
	 * @param clip 剪切板数据对象
	 * @param curSysEquimints 剪切板中的系统设备
	 */
	private static void processMaterialAudit(Project project			//当前项目				
											, Map<Material, Tuple<Material, Boolean>> mateProcMap
											, ClipObject clip		//剪切板数据对象
											, List<Equipment> curSysEquimints){	
		
		// Runs only when the target project is in auditing, the clip is a SubProject, UnitProject
		// or SpecListing, and the clip carries source spec IDs. Each processed material then gets
		// its material audit usage and its system-equipment audit usage moved over.
		List<Long> specIds = getSrcItemID(clip);
		if(CollectionUtil.isEmpty(specIds)){
			return ;
		}
		Class<? extends BaseItem> clipcls = clip.getClipObj().getClass();
		if(!project.isInAuditing() 
				|| (clipcls != SubProject.class
						&& clipcls != UnitProject.class
						&& clipcls != SpecListing.class)){
			return ;
		}
		
		CostItem costItem = (CostItem)clip.getClipObj();

		Set<Map.Entry<Material, Tuple<Material, Boolean>>> entrySet = mateProcMap.entrySet();
		for(Map.Entry<Material, Tuple<Material, Boolean>> entry : entrySet){
			//处理材料
			processMateAudit(entry,costItem,specIds);
			//处理系统设备
			processSysSBMateAudit(project,specIds,costItem,curSysEquimints,entry);
		}
	}

	/**	
	 * 处理材料中的审计信息
	 * @param entry
	 * @param pasteItem:目标被粘贴项目
	 * @param specIds:源专业工程ID，与粘贴项下的专业工程按顺序一一对应
	 */
	private static void processMateAudit(Map.Entry<Material, Tuple<Material, Boolean>> entry, CostItem pasteItem,List<Long> specIds){
		Material prjMate = entry.getKey();	//处理之后的prj中材料
		Tuple<Material, Boolean> clipMateInfo = entry.getValue(); //left:剪切板中的材料
		
		
		// Skips materials not used under the pasted item, meaning zero total quantity for its id,
		// and cases where either side has no material audit.
		double allQty = prjMate.getAllQty(pasteItem.getId());
		if(NumberUtil.doubleIsZero(allQty)){
			return ;
		}
		
		MaterialAudit prjMateAudit = prjMate.getMaterialAudit();
		if(prjMateAudit == null){
			return ;
		}
		Material clipMate = clipMateInfo.left();
		MaterialAudit clipMateAudit = clipMate.getMaterialAudit();
		if(clipMateAudit == null){
			return ;
		}
		
		//全量替换时重置对应使用的数据
		if(clipMateInfo.right()){
			prjMateAudit.clearAuditBCPUsage();
			prjMateAudit.clearAuditJXUsage();
			prjMateAudit.clearAuditDirectUsage();
			prjMateAudit.clearAuditSPTUsage();
		}
		
		

		List<SpecListing> specs = null;
		if(pasteItem instanceof SpecListing){
			specs = CollectionUtil.createList((SpecListing)pasteItem);
		}else{
			specs = pasteItem.getChildrenByClass(SpecListing.class);
		}
		// Source spec IDs and pasted SpecListings are matched by position. The quantity recorded
		// under the i-th source ID is added under the IDPath of the i-th pasted SpecListing, for
		// each of the four usage kinds. specIds needs at least as many entries as there are pasted
		// SpecListings.
		for(int i = 0 ; i < specs.size();i++){
			Long srcID = specIds.get(i);
			SpecListing specListing = specs.get(i);
			
			double bcpQty = clipMateAudit.getAuditBCPUsage().getQty(srcID);
			double jxQty = clipMateAudit.getAuditJXUsage().getQty(srcID);
			double dirQty = clipMateAudit.getAuditDirectUsage().getQty(srcID);
			double sptQty = clipMateAudit.getAuditSPTUsage().getQty(srcID);
			prjMateAudit.addAuditBCPUsage(specListing.getIDPath(),bcpQty);
			prjMateAudit.addAuditJXUsage(specListing.getIDPath(),jxQty);
			prjMateAudit.addAuditDirectUsage(specListing.getIDPath(),dirQty);
			prjMateAudit.addAuditSPTUsage(specListing.getIDPath(),sptQty);
		}
	}
	

	/**
	 * 处理材料SB中设备的审计使用
	 * @param targetPrj 目标工程
	 * @param specIDs 源专业工程ID
	 * @param pasteItem 粘贴项
	 * @param curSysEquimints 剪切板中的系统设备
	 * @param clipMateEntry ：key prjMate,value clipMate
	 */
	private static void processSysSBMateAudit(Project targetPrj
												,List<Long> specIDs
												,CostItem pasteItem
												,List<Equipment> curSysEquimints
												,Map.Entry<Material, Tuple<Material, Boolean>> clipMateEntry){
		
		// Handles equipment audit only for materials of RCJ type "SB", and only when the clip
		// carries system equipment.
		Material prjMate = clipMateEntry.getKey();	//处理之后的prj中材料
		Tuple<Material, Boolean> clipMateInfo = clipMateEntry.getValue(); //left:剪切板中的材料
		
		//如果当前系统设备为空，或当前材料不是SB类型，则直接返回
		if(CollectionUtil.isEmpty(curSysEquimints) 
				|| !"SB".equals(prjMate.getRCJType())){
			return ;
		}
		
		
		Material clipMate = clipMateInfo.left();	//处理之前的材料
		// The clip's equipment is found by the display code of the pre-merge clipboard material.
		// The target lookup below uses the merged material's display code instead.
		Equipment equipment = searchSysEquimentByMateCode(curSysEquimints,clipMate.getDispCode());
		if(equipment == null){ 	//如果源系统设备为空,则直接返回
			return ;
		}
		if(equipment.getEquipmentAudit() == null){
			return ;
		}
		
		EquipmentAudit clipEquimentAudit = null;
		EquipmentAudit sysEquiAudit =null;
		//复制一份设备
		try {
			// Works on a clone. Its audit is cloned first to keep the source quantities, then the
			// cloned equipment's usage is emptied so only re-keyed usage is added back.
			equipment = equipment.clone();
			clipEquimentAudit = equipment.getEquipmentAudit().clone();
			equipment.getEquipmentAudit().clearAuditUsage(); //clone之后再清空
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return ;
		}
		
		// A full replacement attaches the clone to the target equipment list. Otherwise a target
		// equipment with the same code is reused, or the clone is added when there is none. An
		// existing equipment without audit adopts the clone's emptied audit.
		if(clipMateInfo.right()){ 
			addMate2PrjEquimentList(targetPrj,prjMate,equipment);
		}else{
			sysEquiAudit = equipment.getEquipmentAudit();
			Equipment sysEquipment = searchSysEquimentByMateCode(targetPrj.getEquipmentList().getAllEquipmentsWithUnCalc(targetPrj),prjMate.getDispCode());
			if(sysEquipment == null){
				//目标工程中没有该设备时添加
				addMate2PrjEquimentList(targetPrj,prjMate,equipment);
				sysEquipment = equipment;
			}else{
				sysEquiAudit = sysEquipment.getEquipmentAudit();
				if(sysEquiAudit == null){
					sysEquipment.setEquipmentAudit(equipment.getEquipmentAudit());
					sysEquiAudit = sysEquipment.getEquipmentAudit() ;
				}
			}
		}
		//设置使用设备详情
		List<SpecListing> specs = null;
		if(pasteItem instanceof SpecListing){
			specs = CollectionUtil.createList((SpecListing)pasteItem);
		}else{
			specs = pasteItem.getChildrenByClass(SpecListing.class);
		}
		
		// Loops over the source IDs, pairing the i-th ID with the i-th pasted SpecListing as
		// processMateAudit does. Usage goes to the clone's audit on full replacement, and to the
		// target equipment's audit otherwise.
		for(int i = 0 ; i < specIDs.size();i++){
			Long srcID = specIDs.get(i);
			SpecListing specListing = specs.get(i);
			double equitAuditQty = clipEquimentAudit.getAuditAllQty(srcID);
			if(clipMateInfo.right()){
				equipment.getEquipmentAudit().addAuditUsage(specListing.getIDPath(),equitAuditQty);
			}else{
				sysEquiAudit.addAuditUsage(specListing.getIDPath(),equitAuditQty);
			}
		}
		
	}


	private static void addMate2PrjEquimentList(Project targetPrj,
			Material prjMate, Equipment equipment) {
		// The equipment must be a MateEquipment. It is re-bound to the merged project material and
		// takes that material's display code before being added as system equipment.
		MateEquipment newEqui = (MateEquipment)equipment;
		newEqui.setMaterial(prjMate);
		newEqui.setDeviceCode(prjMate.getDispCode());
		
		targetPrj.getEquipmentList().addSysEquipment(newEqui);
	}

	
	/**
	 * For a MateEquipment with a material, the material's display code overrides the device code.
	 * Blank codes are skipped and the first equal code wins. The result is null for an empty list
	 * or no match.
	 */
	private static Equipment searchSysEquimentByMateCode(List<Equipment> equiments,String mateDispCode){
		if(CollectionUtil.isEmpty(equiments)){
			return null;
		}
		for(Equipment equipment : equiments){
			String deviceCode= equipment.getDeviceCode();
			if(equipment instanceof  MateEquipment){
				Material material = ((MateEquipment)equipment).getMaterial();
				if(material != null){
					deviceCode = material.getDispCode();
				}
			}
			if(StringUtil.isStringEmptyOrNull(deviceCode)){
				continue;
			}
			if(deviceCode.equals(mateDispCode)){
				return equipment;
			}
		}
		return null;
	}
	
	
	private static List<Long> getSrcItemID(ClipObject clip) {
		return clip.getSpecIDs();
	}

	/**
	 * Clears audit data recursively. UnitProject and SpecListing also clear their flat cost tabs,
	 * SpecListing clears its extend costs through recurseClean, and StepCost clears its single
	 * cost tab. Caption and Quota stop at themselves; every other type then recurses into its
	 * CostItem children.
	 */
	private static void clearAudits(CostItem costItem){
		costItem.setAudit(null);
		if(costItem instanceof UnitProject){
			clearAudits(((UnitProject)costItem).getCostTabList());
		}else if(costItem instanceof SpecListing){
			SpecListing specListing = (SpecListing)costItem;
			clearAudits(specListing.getCostTabList());
			
			List<CostItem> extendCosts = specListing.getExtendCosts();
			if(!CollectionUtil.isEmpty(extendCosts)){
				for(CostItem item : extendCosts){
					recurseClean(item);
				}
			}
		}else if(costItem instanceof StepCost){
			clearAudits((FlatCostTab)(((StepCost) costItem).getCostTab()));
		}else if(costItem instanceof Caption || costItem instanceof Quota){
			return ;
		}
		
		List<BaseItem> children = costItem.getChildren();
		if(CollectionUtil.isEmpty(children)){
			return ;
		}
		for(BaseItem baseItem : children){
			if(baseItem instanceof CostItem){
				clearAudits((CostItem)baseItem);
			}
		}
	}
	
	/**
	 * Clears the audit of the item and of every CostItem below it, with no per-type handling.
	 */
	private static void recurseClean(CostItem item){
		item.setAudit(null);
		List<BaseItem> children = item.getChildren();
		if(CollectionUtil.isEmpty(children))
			return ;
		for(BaseItem baseItem : children){
			if(baseItem instanceof CostItem){
				recurseClean((CostItem)baseItem);
			}
		}
	}
	
	private static void clearAudits(List<CostTab> costTabs){
		if(costTabs == null){
			return ;
		}
		for(CostTab costTab : costTabs){
			// Only FlatCostTab entries are cleared; other tab kinds keep their audit.
			if(costTab instanceof FlatCostTab){
				clearAudits((FlatCostTab)costTab);
			}
		}
	}
	
	/**
	 * Clears the tab itself and its direct FlatCalcCostItem rows only, not deeper descendants.
	 */
	private static void clearAudits(FlatCostTab flatCostTab){
		if(flatCostTab == null)
			return ;
		
		flatCostTab.setAudit(null);
		List<BaseItem> baseItems = flatCostTab.getChildren();
		if(CollectionUtil.isEmpty(baseItems)){
			return ;
		}
		for(BaseItem baseItem : baseItems){
			if(baseItem instanceof FlatCalcCostItem){
				FlatCalcCostItem item = (FlatCalcCostItem)baseItem;
				item.setAudit(null);
			}
		}
	}
	
	/**
	 * 若两个工程的调整规则不同，粘贴后的所有子目需重新调整一次。
	 */
	private static void redoAdjust(Project project, List<BaseItem> newItems,
			ClipModel model) {
		// A project without the adjustHandleRule parameter is treated as having the default rule
		// given here. When the target and clipboard rules match, nothing is redone; otherwise each
		// pasted CostItem is re-adjusted through CostItemUtil.redoAdjust.
		String rule = project.getProjectParam().getStringParam("adjustHandleRule", "先换算后降效");
		if(rule.equals(model.getAdjustRule()))
			return;
		for (BaseItem baseItem : newItems) {
			if(baseItem instanceof CostItem){
				CostItemUtil.redoAdjust((CostItem)baseItem);
			}
		}
	}
	
	/**
	 * 当目标工程与粘贴数据的费用库地区不同时，粘贴后的指标文件应与目标工程一致
	 * @param project 目标工程
	 * @param model	 粘贴的数据
	 * @param items 要粘贴的目标对象
	 */
	private static void syncSurvey(Project project, ClipModel model, List<BaseItem> items) {
		// Runs only when the cost-library areas differ; with the same area, the pasted surveys
		// stay as they came.
		if(project.getCostQuotaArea().equals(model.getCostQuotaArea())){
			return;
		}
		syncSurvey(project, items);
	}
	
	/**
	 * Rebinds each pasted item's survey from the file mapped to its exact class, under the target
	 * library, then copies matching values from the old survey. SubProject and UnitProject
	 * children are processed recursively, so nested UnitProjects and SpecListings are covered.
	 */
	private static void syncSurvey(Project project, List<BaseItem> items){
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		String costQuotaName = project.getCostQuotaName();
		
		for (BaseItem item : items) {
			if(!(item instanceof ISurvey))
				continue;
			
			if(SURVEY_FILE_MAP.containsKey(item.getClass())){
				ISurvey holder = (ISurvey)item;
				Survey origSurvey = holder.getSurvey();
				String filePath = SURVEY_FILE_MAP.get(item.getClass());
				if(!StringUtil.isStringEmptyOrNull(filePath)){
					SurveyUtil.bindSurvey(filePath, costQuotaName, holder);
				}
				
				Survey newSurvey = holder.getSurvey();
				// origSurvey was read before binding, so its values are the ones copied into the
				// newly bound survey.
				syncSurvey(origSurvey, newSurvey);
			}
			//单项工程、单位工程继续处理其子项
			if(!(item instanceof SubProject ) && !(item instanceof UnitProject ))
				continue;
			
			// Recursion only descends from SubProject and UnitProject items; other pasted items
			// are handled at their own level.
			if(item.hasChildren()){
				syncSurvey(project, item.getChildren());
			}
		}
	}

	/**
	 * 将原指标中的数据填充至新的指标对应项
	 * @param origSurvey
	 * @param newSurvey
	 */
	private static void syncSurvey(Survey origSurvey, Survey newSurvey) {
		// Copies values by item name from the old survey into each new item. It skips EXPRESSION
		// and GROUP items and names missing from the old survey. A value that fails to parse is
		// printed, and the new item keeps the value bindSurvey gave it.
		if(origSurvey == null || newSurvey == null)
			return ;
		
		List<SurveyItem> items = newSurvey.getSurveyItems();
		if(items == null)
			return ;
		
		for(SurveyItem surveyItem : items){
			SurveyItem.ClassType type = surveyItem.getClassType();
			if(type == SurveyItem.ClassType.EXPRESSION || type == SurveyItem.ClassType.GROUP)
				continue;
			
			String name = surveyItem.getName();
			SurveyItem sameItem = origSurvey.getItemByName(name);
			if(sameItem == null)
				continue;
			
			try
			{
				surveyItem.setValue(sameItem.getValue());
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 若两个工程的费用库不同，粘贴进来的项需要重新套用
	 */
	private static void reapplyCostQuota(Project project, ClipModel model,
			List<BaseItem> items) {
		// Reapplies only when the library names differ or isPastToSLCalcType reports true for the
		// target. With no items, nothing happens.
		if(project.getCostQuotaName().equals(model.getCostQuotaName()) && 
				!ClipBoardManager.getInstance().isPastToSLCalcType(project)) {
			return;
		}
		
		if(CollectionUtil.isEmpty(items))
			return ;
		
		//遍历所有新增的项，重新套用费用库
		switchUnitProjectType(items);
	}
	
	/**
	 * Recurses into SubProjects that have children. UnitProjects are force-switched to their own
	 * unit project type, and SpecListings have their settings reset and their cost-tab scheme
	 * changed. Childless SubProjects and other types are left unchanged.
	 */
	private static void switchUnitProjectType(List<BaseItem> items)
	{
		for (BaseItem child : items)
		{
			if (child instanceof SubProject)
			{
				SubProject sub = (SubProject) child;
				if (sub.hasChildren())
			   {
					 switchUnitProjectType(sub.getChildren());
					 continue;
			   }
			}
			else if (child instanceof UnitProject)
			{
				UnitProject unit = (UnitProject) child;
				UnitProjectSwitchSpecDealer.forceSwitch(unit, unit.getUnitProjectType());
		    }else if(child instanceof SpecListing){
		    	FeeRateService.resetSpecListingSetting((SpecListing) child);
		    	FeeRateService.changeCostTabScheme((IFeeHolder)child);
		    }
		}
	}
	
	/**
	 * 政策文件处理
	 */
	private static void dealPolicy(Project project,ClipModel model){
		// With the apply-policy option, the target executor's policy files are undone and run
		// again. Otherwise only material price sources are marked, through dealPolicyMate.
		if(context.isAppyPolicy()){
			PolicyExecutor targetExecutor = project.getExecutor();
			List<PolicyFile> sourceFiles = model.getPolicys();
			List<PolicyFile> targetFiles = targetExecutor.getLastPolicyFiles();
			List<PolicyFile> differFiles = targetFiles;
			
			/**
			 * 费用库地区相同时只处理剪贴板与目标工程之间有差异的政策文件,
			 * 否则处理目标工程的全部政策文件.
			 */
			String targetCostQuotaName = project.getCostQuotaName();
			if(project.getCostQuotaArea().equals(model.getCostQuotaArea())){
				differFiles = PolicyAssistant.findDifferFiles(sourceFiles, targetFiles);
			}
			
			// Both the differing set and the target's full set are reduced to the files intact for
			// the target library, then undone together. undoEJG is told whether EXCLUDE_JG
			// differs, and then only the intact target files are executed again.
			List<PolicyFile> intactDifferFiles = PolicyAssistant.getIntactFiles(targetCostQuotaName, differFiles);
			List<PolicyFile> intactFiles = PolicyAssistant.getIntactFiles(targetCostQuotaName, targetExecutor.getLastPolicyFiles());
			intactDifferFiles.addAll(intactFiles);
			
			//撤销差异政策文件
			targetExecutor.undoPolicyFiles(project,intactDifferFiles);
			
			targetExecutor.undoEJG(project,hasDifferJGJR(project,model));

			//重新执行目标工程的政策文件
			targetExecutor.execute(project, intactFiles, intactFiles);
		}else{
			dealPolicyMate(project);
		}
	}
	
	/**
	 * 目标工程与剪贴板源工程的EXCLUDE_JG参数是否不一致
	 * @param project
	 * @param model
	 * @return
	 */
	private static boolean hasDifferJGJR(Project project ,ClipModel model){
		// XOR of the two EXCLUDE_JG flags, each defaulting to false: true exactly when one project
		// sets it and the other does not. It is false when either project is missing.
		Project modeProject = model.getProject();
		if(modeProject == null || project == null)
			return false;
		return project.getProjectParam().getBoolParam("EXCLUDE_JG", false) ^ 
			modeProject.getProjectParam().getBoolParam("EXCLUDE_JG", false);
	}
	
	/**
	 * 系统材料价格未手动修改且政策文件中有价格时，将其信息价来源标记为政策文件
	 * @param project 目标工程
	 */
	private static void dealPolicyMate(Project project){
		// Needs a material list on the project. A material gets MonCode "POLICY" only if it is a
		// system material without a manual price change, has a policy price for its code, and has
		// an empty MonCode. Any existing MonCode is kept.
		PolicyExecutor targetExecutor = project.getExecutor();
		MaterialList materialList  = project.getMaterialList();
		List<BaseItem> children = materialList.getChildren();
		if(CollectionUtil.isEmpty(children))
			return ;
		for(BaseItem baseItem  : children){
			if(!(baseItem  instanceof Material)){
				continue;
			}
			Material material = (Material)baseItem;
			if(material.getMateSrc() != MateSource.SYSMate)
				continue;
			
			//如果当前材料含有手动修改，则不处理
			if(material.isPriceModified())
				continue;
			
			//如果在政策文件中找不到该材料编码的记录，则不更新
			Double price = targetExecutor.getMaterialPrice(material.getCode());
			if(price == null){
				continue;
			}
			
			String monCode = material.getMonCode();
			if(StringUtil.isStringEmptyOrNull(monCode)){
				material.setMonCode("POLICY");
			}
		}
	}
	
	private static CostItem dealCondSet(Project project,BaseItem target){
		// Returns null for non-CostItem targets, when no condition set was chosen, or when cloning
		// it fails. The clone is consumed below, so the context's own set stays intact.
		if(!(target instanceof CostItem)){
			return null;
		}
		if(context.getCondSet() == null){
			return null;
		}
		CondSet newCs = null;
		try {
			newCs = context.getCondSet().clone();
		} catch (CloneNotSupportedException e) {
			//clone CondSet失败返回空
			return null;
		}
		
		CostItem cTarget = (CostItem)target;
		
		CostItem changeItem = null;
		// Walks from the target up through its owners, casting each owner to CostItem. Each
		// condition name is handled at the nearest level that holds it, then removed from the
		// clone, so higher levels with the same name are untouched. changeItem ends as the highest
		// item whose value changed. Example: for a Listing target without conditions, a
		// SpecListing holding A=1 and option A=2, A becomes 2 and the SpecListing is returned.
		while(cTarget != null){
			CondSet condSet = cTarget.getCondSet();
			if(condSet != null){
				for(Cond cd : condSet.getCondList()){
					Cond cond = newCs.getCond(cd.getName());
					if(cond != null && !StringUtil.sameStr(cond.getValue(), cd.getValue())){
						cd.setValue(cond.getValue());
						changeItem = cTarget;
					}
					newCs.deleteCond(cd.getName());
				}
			}
			cTarget = (CostItem) cTarget.getOwner();
		}
		
		return changeItem;
	}
	
	/**
	 * 根据粘贴选项，设置粘贴过来的工程项的工程量
	 */
	private static void reSetCostItemQty(CostItem costItem,ClipBoardOptionContext curContext , List<QtyExpression> expressions)
	{
		// QDL in quota expressions is resolved first, then quantities are recalculated, then the
		// option applies. NONE only unticks auto-sum. CLEAR and USING_LISTING act on a pasted
		// Listing or Quota and its quotas, or on all Listing and Quota descendants of a container.
		dealQDLToValue(costItem,expressions);//处理quota中含有QDL的情况
		recalcItemQty(costItem);//重算粘贴项的工程量
		if(curContext.getAdjustQtyOption() == ClipBoardOptionContext.AdjustQtyOption.NONE){
			resetQuotaAutoSum(costItem);//取消定额子目自动汇总的勾选
			return ;
		}
		if(costItem instanceof Listing ||  costItem instanceof Quota){
			reSetListingOrQutoaQty(costItem,curContext);
			if(costItem instanceof Listing){//清单下的定额子目
				List<BaseItem> childItemByClass = costItem.getChildItemByClass(new Class[]{Quota.class});
				if(CollectionUtil.isEmpty(childItemByClass))return ;
				for (BaseItem bi : childItemByClass) {
					reSetListingOrQutoaQty(bi,curContext);
				}
			}
		}else{//粘贴项目、单项、单位工程、专业工程或分部时
			List<BaseItem> childItemByClass = costItem.getChildItemByClass(new Class[]{Listing.class,Quota.class});
			if(CollectionUtil.isEmpty(childItemByClass))return ;
			for (BaseItem bi : childItemByClass) {
				reSetListingOrQutoaQty(bi,curContext);
			}
		}
	}
	
	/**
	 * 定额计价时处理定额工程量算式中的QDL：
	 * 粘贴定额时使用剪切板中的表达式，否则将下级定额算式中的QDL替换为清单工程量的值
	 */
	private static void dealQDLToValue(CostItem costItem, List<QtyExpression> expressions) {
		// Only under quota pricing. A pasted Quota takes the clipboard expressions; any other item
		// has QDL replaced in the quotas that getChildrenByClass returns for it.
		if(!CostItemUtil.isQuotaPricingType(costItem))return ;
		if(costItem instanceof Quota){
			dealQuotaQDLToValue(costItem,expressions);
		}else{
			List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
			if(CollectionUtil.isEmpty(quotas)){
				return ;
			}
			for (Quota quota : quotas) {
				changeQDLToValue(quota);
			}
		}
	}

	/**
	 * 遍历quota工程量算式，将其中的QDL替换为所属清单的工程量
	 * 
	 * @param quota
	 */
	private static void changeQDLToValue(Quota quota) {
		// Each non-caption expression containing QDL has QDL replaced by the owning Listing's
		// freshly recalculated quantity, formatted by formatDecimalByDef. A quota not under a
		// Listing uses 0.
		MultyFormula formula = quota.getFormula();
		if(formula == null)
			return ;
		List<QtyExpression> expressionList = formula.getQtyExpressionList();
		if(CollectionUtil.isEmpty(expressionList)){
			return ;
		}
		for (QtyExpression qtyExpression : expressionList) {
			if(qtyExpression instanceof CaptionQtyExpression){
				continue;
			}
			String qtyExpr = qtyExpression.getQtyExpr();
			if(StringUtil.isStringEmptyOrNull(qtyExpr) || !qtyExpr.contains("QDL")){
				continue;
			}
			Double value = 0.0;
			if(quota.getOwner() instanceof Listing){
				Listing listing = (Listing) quota.getOwner();
				listing.recalcQty();
				value = ((Listing)quota.getOwner()).getQty();
			}
			String repExpr = StringUtil.formatDecimalByDef(value);
			qtyExpr = ExpressionUtil.fixExpression(qtyExpr,"QDL", repExpr);
			qtyExpression.setQtyExpr(qtyExpr);
		}
	}

	/**
	 * 将剪切板中的工程量表达式设置到定额的算式中
	 * 
	 * @param costItem
	 */
	private static void dealQuotaQDLToValue(CostItem costItem,List<QtyExpression> expressions) {
		// Does nothing without clipboard expressions. A missing formula is created and owned by
		// the quota, and the clipboard expression list then replaces the formula's expressions.
		if(CollectionUtil.isEmpty(expressions))return ;
		Quota quota = (Quota) costItem;
		MultyFormula formula = quota.getFormula();
		if(formula == null)	{
			formula = new MultyFormula();
			formula.setOwner(quota);
		}
		formula.setQtyExpressionList(expressions);
	}

	/**
	 * 取消粘贴的定额子目自动汇总的勾选
	 * 
	 * @param item	复制被处理的项
	 */
	private static void resetQuotaAutoSum(CostItem item)
	{
		// Only a Quota and a Listing's quotas are touched; containers are left as they are.
		if(item instanceof Quota){
			resetAutosum((Quota)item);
		}else if(item instanceof Listing){
			List<Quota> quotas = item.getChildrenByClass(Quota.class);
			if(CollectionUtil.isEmpty(quotas)){
				return;
			}
			for (Quota quota : quotas) {
				resetAutosum(quota);
			}
		}else{
			return ;
		}
	}
	
	/**
	 * 递归重算粘贴项的工程量
	 * @param item
	 */
	private static void recalcItemQty(BaseItem item) {
		// Recalculates every IReCalcQty item depth first, from the pasted item down, without
		// descending below Content items.
		if(item instanceof IReCalcQty)
			((IReCalcQty)item).recalcQty();
		if(item instanceof Content)
			return ;
		if(!item.hasChildren())return ;
		List<BaseItem> children = item.getChildren();
		for (BaseItem baseItem : children) {
			recalcItemQty(baseItem);	//递归
		}
	}

	/**
	 * 设置listing和quota的工程量
	 * @param bi
	 * @param curContext
	 */
	private static void reSetListingOrQutoaQty(BaseItem bi,ClipBoardOptionContext curContext) {
		// A Quota first loses auto-sum when it has no main quota. Then CLEAR zeroes quantities and
		// USING_LISTING ties quotas to the listing; any other option changes nothing more.
		if(bi instanceof Quota){
			resetAutosum((Quota)bi);
		}
		switch(curContext.getAdjustQtyOption())
		{
			case CLEAR:
				clearQty(bi,curContext);
				break;
			case USING_LISTING:
				setQuotaQtyByListing(bi,curContext);
				break;
			default:
				break;
		}
	}
	
	/**没有主定额的定额取消自动汇总*/
	private static void resetAutosum(Quota quota) {
		// Quotas linked to main quotas keep auto-sum; all others get it turned off.
		if(CollectionUtil.isEmpty(quota.getMainQuotas())){
			quota.setAutoSum(false);
		}	
	}
	/**
	 * 使用清单的工程量为基准
	 * @param bi
	 */
	private static void setQuotaQtyByListing(BaseItem bi,ClipBoardOptionContext curContext)
	{
		// Only Quotas change: their quantity expression becomes the QDL token, the same token that
		// changeQDLToValue replaces with the listing quantity.
		if(!(bi instanceof Quota))return ;
		Quota quota = (Quota)bi; 
		quota.setQtyExpr("QDL");
	}
	
	/**
	 * 不保留工程量，将工程量均置为0
	 * @param bi
	 * @param curContext
	 */
	private static void clearQty(BaseItem bi,ClipBoardOptionContext curContext)
	{
		// Quotas get quantity "0" through setQty, and Listings get expression "0" through
		// setQtyExpr. Other types are untouched.
		if(bi instanceof Quota)
		{
			((Quota)bi).setQty("0");
		}
		else if(bi instanceof Listing)
		{
			((Listing)bi).setQtyExpr("0");
		}
	}
	
	/**
	 * 针对定额计价下，清单合价的处理
	 */
	private static void dealProjCalcType(Project project){
		// Runs only when the project's survey calc-type item reads "定额计价". Every Listing found
		// gets total-price calc and a zero quantity expression. Under unit cost that is all;
		// otherwise each GrpListing or StepCost without children gets one generated listing.
		if(!"定额计价".equals(getProjCalcType(project))){
			return ;
		}
		
		List<BaseItem> listings = project.getChildItemByClass(new Class[]{Listing.class}, new Class[]{Listing.class});
		if(listings != null && !listings.isEmpty()){
			for(BaseItem baseItem : listings){
				Listing listing = (Listing)baseItem;
				listing.setCalcType(CalcType.TOTAL_PRICE);
				listing.setQtyExpr("0");
			}
		}
		
		//综合单价时只将清单的模式改为合价
		if(project.isUnitCost()){
			return ;
		}
		
		List<BaseItem> grps = project.getChildItemByClass(new Class[]{GrpListing.class,StepCost.class}, new Class[]{GrpListing.class,StepCost.class});
		if(CollectionUtil.isEmpty(grps)){
			return ;
		}
		for (BaseItem grp : grps) {
			if(grp.subSize() <= 0) {//如果没有子项,则添加一个合价清单
				grp.add(QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project));
			}
		}
	}
	
	/**
	 * Reads the project survey item named "计价方式"; returns null when the project, survey or item is
	 * missing.
	 */
	public static String getProjCalcType(Project project){
		if(project == null){
			return null;
		}
		String projCalcType = null;
		Survey projSvrvey = project.getSurvey();
		if(projSvrvey != null){
			SurveyItem surItem = projSvrvey.getItemByName("计价方式");
			if(surItem != null){
				projCalcType = surItem.getValue();
			}
		}
		return projCalcType;
	}
	
	
	/**
	 * 将剪切板材料表中的信息价文件注册到目标材料表中
	 * @param srcMateList
	 * @param targetMateList
	 */
	private static void registerMonCode(MaterialList srcMateList,
			MaterialList targetMateList) {
		// Returns when either list or its price-source holder is missing, or when the clipboard
		// has no price files. Each clipboard file is re-checked for existence and registered in
		// the target by name with its jxtb flag.
		if(srcMateList == null || srcMateList.getMpriceSrcs() == null){
			return ;
		}
		if(targetMateList == null || targetMateList.getMpriceSrcs() == null){
			return ;
		}
		MaterialPriceSrcs src = srcMateList.getMpriceSrcs();
		MaterialPriceSrcs target = targetMateList.getMpriceSrcs();
		if(src.getMonFileList() == null || src.getMonFileList().isEmpty()){
			return ;
		}
		for(MonFile file : src.getMonFileList()){
			file.reCheckMonFileExist();
			target.addMonFile(file.getName(),file.isJxtb());
		}
	}
	
	/**
	 * 将材料表中重叠的材料进行合并
	 * @param srcMateList
	 * @param targetMateList
	 */
	private static void mergeMaterialList(MaterialList srcMateList,MaterialList targetMateList,Project project){  
		// The handler merges the lists it received in initForPaste and records code remappings in
		// the freshly emptied mateCodeMap.
		mateCodeMap.clear();
		mateHandler.mergeMateList(mateCodeMap);
	}
	
	/**
	 * 是否改变复制的清单的子目号
	 * @return 是否改变复制的清单的子目号
	 */
	public static boolean isReGenListingSubCodep() {
		// Reads the auto listing-code option of the shared context, which initForPaste resets.
		return context.isAutoListingCode();
	}
	
	/**
	 * Writes the same shared option; a value set before initForPaste is lost by its reset.
	 */
	public static void setReGenListingSubCodep(boolean reGenListingSubCodep) {
		context.setAutoListingCode(reGenListingSubCodep);
	}
	
	/**
	 * 统计粘贴的定额数量
	 * @param clipModel
	 */
	private static int getPasteCount(ClipModel clipModel)
	{
		// Counts Quota descendants of every clip object; clip objects with null content add
		// nothing. The count only sizes progress.
		int size = 0;
		
		for(ClipObject clipObj : clipModel.getClipObjs())
		{
			if(clipObj.getClipObj() != null)
			{
				List<BaseItem> quotas = clipObj.getClipObj().getChildItemByClass(new Class[]{Quota.class});
				if(quotas != null) size += quotas.size();
			}
		}
		
		return size;
	}
	
	/**
	 * Holds the value set by the last copy or cut.
	 */
	public static boolean isBuildFallEffectLink() {
		return buildFallEffectLink;
	}

	public static PasteMaterialHandler getPasteMateHandler() {
		return mateHandler;
	}
	
	/**
	 * 粘贴操作的执行方法
	 */
	@Deprecated
	public static void paste(ClipModel model,BaseItem target,StringBuffer idPath, boolean needCalc) throws BusinessException
	{	
		// Deprecated path. It throws for a null target and returns quietly for a null model. Each
		// branch computes its own index, and when no branch matches nothing is pasted.
		if(target == null)
		{
			throw new BusinessException("请选择目标后再执行粘贴操作。");
		}
		if(model == null) return ;
		int addIndex = 0;
		// Same class as the clip: pasted into the target's owner at the position option's index.
		if(target.getClass() == model.getClipClassType())							//如果目标和剪切板数据同一级别
		{
			BaseItem owner = (BaseItem)target.getOwner();
			addIndex = getAddIndexByPosition(target,owner);
			addItemsToTarget(owner,addIndex,model,idPath,needCalc);
			if(idPath != null) setPastedIDPath(owner,addIndex,idPath);
		}
		else if(target.getClass() == getOwnerClassType(model, CostItemUtil.isQuotaPricingType(target)))		//如果目标为剪切板数据的父级别
		{
			// The target is the clip's owner type, so the clip is appended at the end.
			BaseItem owner = target;
			int insertIndex = owner.subSize();
			addItemsToTarget(owner,insertIndex,model,idPath,needCalc);
			if(idPath != null) setPastedIDPath(owner,insertIndex,idPath);
		}
		else if(model.getClipClassType() == Listing.class && (target.getClass() == GrpListing.class || target.getClass() == StepCost.class))  //粘贴清单
		{
			// A Listing onto a group or step cost is inserted at index 0.
			addItemsToTarget(target,addIndex,model,idPath,needCalc);
			if(idPath != null) setPastedIDPath(target,addIndex,idPath);
		}
		else if(model.getClipClassType() == Caption.class && (target.getClass() == GrpListing.class || target.getClass() == StepCost.class))  //粘贴分部
		{
			BaseItem owner = target;
			
			// A Caption onto a group or step cost is appended at the end.
			addItemsToTarget(owner,owner.subSize(),model,idPath,needCalc);					//添加分部项
			if(idPath != null) setPastedIDPath(owner,addIndex,idPath);
		}
	}
	
	/**
	 * 粘贴操作的执行方法
	 * @param model
	 * @param target
	 * @param idPath
	 * @param pasteIndex
	 * @throws BusinessException
	 */
	public static void pasteByCommand(ClipModel model,BaseItem target,StringBuffer idPath,Integer pasteIndex) throws BusinessException
	{	
		// Command path. It throws for a null target and returns for a null model. Under quota
		// pricing a Listing clip is treated as a Quota. Branches are tried in order, each setting
		// the clip objects' levels before inserting; a given pasteIndex overrides the computed
		// index where a branch reads it.
		if(target == null)
		{
			throw new BusinessException("请选择目标后再执行粘贴操作。");
		}
		if(model == null) return ;
		
		boolean isQuotaPriceType = CostItemUtil.isQuotaPricingType(target);
		
		int addIndex = 0;
		
		//粘贴时确定要粘贴的对象
		Class<? extends BaseItem> clipClassType = getSrcClassType(model.getClipClassType(),isQuotaPriceType);
		
		// A Listing or Caption onto a group or step cost is inserted at pasteIndex or at the end.
		// The first item goes to level 1, or 0 when the owner is unit cost.
		if((clipClassType == Listing.class || clipClassType == Caption.class )&&
				(target.getClass() == GrpListing.class || target.getClass() == StepCost.class))
		{							  //粘贴到GrpListing或StepCost下
			BaseItem owner = target;
			pasteIndex = pasteIndex == null ? owner.subSize() : pasteIndex; 
			int newLv = model.getClipObjs().size();
			newLv = 1;
			if(CostItemUtil.isUnitCost(owner)){
				newLv = 0;
			}
			adjustLevel(model.getClipObjs(), newLv);
			addItemsToTargetByCommand(owner, pasteIndex, model);
			if(idPath != null) setPastedIDPath(owner,pasteIndex,idPath);
		}
		else if(clipClassType == Quota.class && target.getClass() == Caption.class){							//定额粘贴到分部
			Caption capOwner = (Caption)target;
			if(!CostItemUtil.isQuotaPricingType(capOwner))return ;
			List<BaseItem> directChildren = capOwner.getDirectChildren();
			if(CollectionUtil.isEmpty(directChildren))return ;
			if(directChildren.get(0) instanceof Listing){//补充清单
				BaseItem owner = directChildren.get(0);
				addIndex = owner.subSize();
				int newLv = ((IBaseItemLevelProvider) target).getLevel() + 1;
				adjustLevel(model.getClipObjs(), newLv);
				addItemsToTargetByCommand(owner,addIndex,model);
				if(idPath != null) setPastedIDPath(owner,addIndex,idPath);
			}
		}else if((clipClassType == Listing.class || clipClassType == Caption.class) && target.getClass() == Caption.class) {//清单或分部粘贴到分部
			// A Listing or Caption onto a Caption is inserted into the caption's owner, beside the
			// caption. A Caption keeps the target's level unless ASCHILD is chosen; a Listing goes
			// one level deeper. Example: for a target caption at level 1, a Caption clip with
			// BEFORE gets level 1 and with ASCHILD gets level 2.
			Caption capOwner = (Caption)target;
			BaseItem owner = (BaseItem)target.getOwner();
			if(pasteIndex == null)
				pasteIndex = getAddIndexByPosition(target, owner);
			int newLv = capOwner.getLevel();
			if(clipClassType == Listing.class) {
				newLv = capOwner.getLevel() + 1;
			}
			if(context.getPositionOption() == ClipBoardOptionContext.PastePositionOption.ASCHILD && clipClassType == Caption.class) {
				newLv = capOwner.getLevel() + 1;
			}
			
			adjustLevel(model.getClipObjs(), newLv);
			addItemsToTargetByCommand(owner, pasteIndex, model);
			if(idPath != null) setPastedIDPath(owner,pasteIndex,idPath);
		}else if(target.getClass() == clipClassType) {							//目标和剪切板数据同一级别
			// Same class as the clip: uses the position-option index in the target's owner, with
			// the first item at the target's level when the target has one. pasteIndex is not used
			// here.
			BaseItem owner = (BaseItem)target.getOwner();
			addIndex = getAddIndexByPosition(target,owner);
			if(target instanceof IBaseItemLevelProvider){
				int newLv = ((IBaseItemLevelProvider) target).getLevel();
				adjustLevel(model.getClipObjs(), newLv);
			}
			addItemsToTargetByCommand(owner,addIndex,model);
			if(idPath != null) setPastedIDPath(owner,addIndex,idPath);
			}else if(target.getClass() == getOwnerClassType(model, isQuotaPriceType))		//如果目标为剪切板数据的父级别
		{
			// The target is the clip's owner type: inserted at pasteIndex or at the end, one level
			// below the target.
			BaseItem owner = target;				//当前对象的所属对象
			addIndex = pasteIndex == null ? owner.subSize() : pasteIndex; 		//未指定位置时添加到末尾
			if(target instanceof IBaseItemLevelProvider){
				int newLv = ((IBaseItemLevelProvider) target).getLevel() + 1;
				
				adjustLevel(model.getClipObjs(), newLv);
			}
			addItemsToTargetByCommand(owner,addIndex,model);
			if(idPath != null) setPastedIDPath(owner,addIndex,idPath);
		}
	}
	
	/**
	 * 设置元素的层级，保证新粘贴的第一个元素的层级是指定层级，其它元素的层级顺着第一个元素
	 * @param items
	 * @param newLv
	 */
	private static void adjustLevel(List<ClipObject> items, int newLv) {
		// Shifts all levels by one offset so the first item lands at newLv and relative nesting is
		// kept. Example: levels 2, 3, 2 with newLv 1 become 1, 3-2+1 = 2 and 2-2+1 = 1. Nothing
		// happens when the first item has no level, and later items without one are skipped.
		if(CollectionUtil.isEmpty(items)){
			return ;
		}
		ClipObject clipObject = items.get(0);
		BaseItem clipObj = clipObject.getClipObj();
		if(!(clipObj instanceof IBaseItemLevelProvider ))return ;
		IBaseItemLevelProvider firstItem = (IBaseItemLevelProvider)clipObj;
		int oldLv = firstItem.getLevel();			//原来的层级
		firstItem.setLevel(newLv);	//将新粘贴的第一个层级设置为传入的层级
		for(int i = 1;i < items.size();i++){
			ClipObject item =items.get(i);
			BaseItem cItem = item.getClipObj();
			if(cItem instanceof IBaseItemLevelProvider ){
				IBaseItemLevelProvider lvItem = (IBaseItemLevelProvider)cItem;
				int level = lvItem.getLevel();	//原始层级
				//新的层级  = 调整后的第一个层级+原始层级-原始第一个层级
				lvItem.setLevel(level - oldLv + firstItem.getLevel());
			}
		}
	}

	
	/**
	 * Under quota pricing a clipped Listing is pasted into a Listing, so its owner type is
	 * Listing; otherwise the model's owner type applies.
	 */
	protected static Class<? extends BaseItem> getOwnerClassType(ClipModel model,boolean isQuotaPriceType){
		if(isQuotaPriceType && model.getClipClassType() == Listing.class){
			return Listing.class;
		}
		return model.getOwnerClassType();
	}
	
	/**
	 * Mirrors getOwnerClassType: under quota pricing a clipped Listing is handled as a Quota.
	 */
	private static Class<? extends BaseItem> getSrcClassType(Class<? extends BaseItem>  klass,boolean isQuotaPriceType){
		if(isQuotaPriceType && klass == Listing.class){
			return Quota.class;
		}
		return klass;
	}

	
	/**
	 * 粘贴到清单时,将要粘贴到的对象的位置
	 * @param target
	 * @return
	 */
	private static Integer getPasteCaptionPosAtListing(BaseItem target){
		Listing listing  = (Listing)target;
		BaseItem owner = (BaseItem)listing.getOwner();
		Caption ownCaption = listing.getOwnCaption();
		if(ownCaption == null ){
			return -1;
		}
		Caption nextCaption = ownCaption.getNextCaption();
		if(nextCaption == null){
			return -1;
		}
		return owner.indexOf(nextCaption);
	}

	/**
	 * 获取目标所在索引号后一位的索引号
	 * @param targetIndex
	 * @return
	 */
	private static int getAddIndex(int targetIndex,BaseItem target)
	{
		// For a Caption, the insert point skips past its section: the index of the next Caption,
		// or else just after its last related child. Example: a caption at 3 with related children
		// at 4 and 5 and no next caption gives 6. Other targets, or a caption with neither, give
		// targetIndex + 1.
		if(target instanceof Caption){
			BaseItem owner = (BaseItem) target.getOwner();
			//有下一个分部时，插入到下一个分部的位置
			Caption nextCaption = ((Caption)target).getNextCaption();
			if(nextCaption != null){
				return owner.indexOf(nextCaption);
			}
			//否则插入到分部最后一个子项之后
			List<BaseItem> children = ((Caption)target).getRelatedChildren();
			if(!CollectionUtil.isEmpty(children)){
				 BaseItem lastChild = children.get(children.size() - 1);
				 return owner.indexOf(lastChild) + 1;
			}
		}
		return targetIndex + 1;
	}

	public static String copyAndPasteItemByDef(Project prj,BaseItem target,ClipBoardOptionContext.PastePositionOption positionOption,BaseItem... items){
		// Copies the items and pastes them at target in one call. It returns the IDPath of the
		// pasted result, or null on empty input, an empty clipboard or an exception.
		if(CollectionUtil.isEmpty(items))
			return null;
		Integer pasteIndex = null;
		BaseItem firstItem = items[0];
		// A Listing pasted onto a Caption goes after the caption's section in the caption's owner,
		// and the owner becomes the target. Example: a caption at index 2 with 3 related children
		// gives 2 + 3 + 1 = 6.
		if(target instanceof Caption && firstItem instanceof Listing){
			int childrenCnt = target.getRelatedChildren().size();
			BaseItem owner = (BaseItem)target.getOwner();
			pasteIndex = owner.indexOf(target) + childrenCnt ;
			//插入到分部的最后一个子项之后
			pasteIndex ++;
			target = owner;
		}
		try {
			copy(CollectionUtil.createList(items));
			ClipModel model = initForPaste(prj);
			if(model == null)
				return null;
			// The options are set only after initForPaste, whose reset would otherwise wipe them.
			// QFLB retention and automatic listing codes are switched off.
			StringBuffer idPath = new StringBuffer();
			context.setRemainQFLB(false);
			context.setAutoListingCode(false);
			context.setPositionOption(positionOption);
			pasteByCommand(model, target, idPath,pasteIndex);
			return idPath.toString();
		} catch (BusinessException e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the paste succeeds, so the material handler, progress and code
			// map are reset for the next paste.
			clearAfterPaste();
		}
		return null;
	}
	
	/**
	 * 获取粘贴内容在工程材料表中对应的材料，并设置其在单位工程中的范围
	 * @param unitProject
	 * @param content
	 * @param mateList
	 * @return
	 */
	public static Material addMaterialRange(UnitProject unitProject,Content content,MaterialList mateList){
		// Finds the merged project material for pasted content, using the codes remapped during
		// the merge when present and the content's own code otherwise. A component material that
		// already has observers is cloned, so the paste gets its own copy. The unit-project range
		// is then added, unless unitProject is null.
		if(content == null){
			return null;
		}
		
		//获取在工程材料库中对应的材料
		Material mate = null;
		String[] codes = getMapCodes(content.getCode(), content.getSubCode());
		if(codes == null){
			mate = mateList.searchMaterial(content.getCode(), content.getSubCode());
		}else{
		    mate = mateList.searchMaterial(codes[0], codes[1]);
		}
		//已被引用的组价材料需要clone
		if(MaterialUtil.isGJMaterial(mate)){
			List<IMessage> observerList = mate.getObserverList();
			if(!CollectionUtil.isEmpty(observerList)){
				mate = mateList.cloneComponentMate(mate);
			}
		}
		if(unitProject == null){
			return mate;
		}
		addMateRange(unitProject,mateList,mate);
		return mate;
	}
	

	/**
	 * 给粘贴的材料设置范围
	 * 如果同一个单位项目下已有同编码材料具有范围，则不添加，否则添加材料范围
	 * @param unitProject
	 * @param mateList
	 * @param mate
	 */
	public static void addMateRange(UnitProject unitProject,MaterialList mateList, Material mate) {
		// Adds the unit project's MonIDPath to the material's apply range, unless some material
		// with the same code already carries it. A null unit project or material does nothing.
		if(unitProject == null){
			return ;
		}
		
		if(mate != null){
			//如果同一个单位项目下已有同编码材料具有范围，则不添加，否则添加材料范围
			if(!hasRangeInUnitProject(unitProject,mate,mateList)){
				mate.addApplyRange(unitProject.getMonIDPath());
			}
		}
	}

	/**
	 * 判断工程材料表中同编码的材料是否已具有该单位工程的范围
	 * @param unitProject
	 * @param mate
	 * @param mateList
	 */
	private static boolean hasRangeInUnitProject(UnitProject unitProject,Material mate,MaterialList mateList) {
		// Searches all materials sharing the code and returns true as soon as one has the unit
		// project in its range.
		List<Material> mates = mateList.searchSameCodeMateList(mate.getCode());
		if(CollectionUtil.isEmpty(mates)){
			return false;
		}
		for (Material material : mates) {
			if(hasRangeInUnitProject(material,unitProject)){
				return true;
			}
		}
		return false;
	}
	/**
	 * False for a missing or empty range, or a null unit project; otherwise true only when the
	 * range holds the unit project's MonIDPath.
	 */
	private static boolean hasRangeInUnitProject(Material material,UnitProject unitProject){
		Set<String> applyRange = material.getApplyRange();
		if(applyRange == null || applyRange.isEmpty())
			return false;
		if(unitProject == null)
			return false;
		return applyRange.contains(unitProject.getMonIDPath());
	}
	
}
