/*
 * Applies the price files chosen on a cost item to the project's material list. Each unlocked
 * material gets its market price refreshed from the first price file that lists its code, or from
 * its base price. A system-generated material used by the target unit projects may instead be
 * cloned into a new material that carries the new price, with its quota and content references
 * moved to the clone. applyMonFile drives the run: it collects the target unit projects, walks a
 * snapshot of the material list through applyToMate, then merges the gathered materials back,
 * compacts the list, re-counts quantities and recalculates the project. Scope checks compare ID
 * paths by prefix, where a trailing dot marks a strictly inner path.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 应用价格文件处理器
 */
public class ApplyMonFileHandler {
	private IProgressTool progressTool = null;
	private Project project = null;
	private boolean updateModifiedPrice = true;//是否更新已经修改过的市场价格
    private CostItem costItem = null;//应用范围
	private boolean isUseBefPrice = false;//是否使用不含税价格
	/**
	 * Unit projects whose quotas count as in scope. It is filled by initMonFileSrcProject before
	 * the walk and read by needChangeMate and the isCitied checks; when it is empty, no quota path
	 * counts as in scope.
	 */
	private List<UnitProject> applyUnitProject = new ArrayList<UnitProject>();
	/**
	 * code_subCode keys of composite materials (materials owning Content children or component
	 * quotas) already handled in this run. A composite found here only has its contents re-pointed
	 * and is not re-priced again. Neither this set nor newMaterials is cleared, so both accumulate
	 * across calls to applyMonFile.
	 */
	private Set<String> bcpList = new HashSet<String>();
	/**
	 * Clones and in-place-updated materials gathered during the walk;
	 * MaterialUtil.combineMaterials merges them into the project afterwards, and the same material
	 * may be added more than once.
	 */
	private List<Material> newMaterials = new ArrayList<Material> ();
	private boolean updateFixMate = true;//是否更新固定价材料


	/**
	 * isUseBefPrice is read from the cost item once here, so it fixes for the whole run whether
	 * the before-tax or the tax-included price-file price becomes the market price. A cost item
	 * without IPriceFileSettingSupport keeps false.
	 */
	public ApplyMonFileHandler(IProgressTool progressTool, Project project, CostItem costItem, boolean updateModifiedPrice) {
		this.progressTool = progressTool;
		this.project = project;
		this.costItem = costItem;
		if(costItem instanceof IPriceFileSettingSupport){
			isUseBefPrice = ((IPriceFileSettingSupport)costItem).isUseBeforeTaxPrice();
		}
		this.updateModifiedPrice = updateModifiedPrice;
	}
	
	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}
	
	public void setUpdateFixMate(boolean updateFixMate) {
		this.updateFixMate = updateFixMate;
	}
	
	public void applyMonFile(){
		MaterialList materialList = project.getMaterialList();
		List<BaseItem> oldChildren = materialList.getChildren();
		// With no materials the walk is skipped, but calc and compactMonList still run so the
		// price file list is regenerated; clearProgress is called even though startProgress was
		// not.
		if(CollectionUtil.isEmpty(oldChildren)){
			//没有材料仍需自动生成价格文件列表
			project.calc();
            project.getMaterialList().getMpriceSrcs().compactMonList(project);
			progressTool.clearProgress();
			return;
		}
		// Must run before the loop, because every scope check in applyToMate reads
		// applyUnitProject.
		initMonFileSrcProject();//初始化参与价格文件更新的项目
		
		//显示进度
		progressTool.startProgress(oldChildren.size() + 5);
		progressTool.updateProgress(5);
		
		//循环更新项目中材料的市场价格
		int size = oldChildren.size();
		// The loop iterates a copy, so it is not disturbed if the material list changes during
		// applyToMate.
		List<BaseItem> children = new ArrayList<BaseItem>(size);
		children.addAll(oldChildren);
		for(BaseItem baseItem : children){
			if(!(baseItem instanceof Material)){
				//进度加 1
				progressTool.updateProgress(1);
				continue;
			}
			Material mate = (Material)baseItem;
			applyToMate(mate);
			
			//进度加 1
			progressTool.updateProgress(1);
		}
        // Post-processing order: recalculate market prices, merge the gathered materials, compact
        // the list, drop the apply ranges, then re-count quantities so that calc sees the new
        // prices.
        project.getMaterialList().recalcMarketPrice();
		MaterialUtil.combineMaterials(newMaterials, project);
        project.getMaterialList().compactMaterialList();
		MaterialUtil.removeApplyRange(project.getMaterialList());
		
		//重新统计工程量等信息(保证最新修改的市场价格起作用)
        project.getMaterialList().reStatisticMateQty();
		project.calc();
        project.getMaterialList().getMpriceSrcs().compactMonList(project);
		progressTool.clearProgress();
	}
	
	/**
	 * Fills applyUnitProject. A UnitProject cost item is the whole scope. Otherwise the walk
	 * starts at the children of the price-file owner (or of costItem when there is no owner) and
	 * collects the unit projects that do not have their own price file setting.
	 */
	private void initMonFileSrcProject(){
		//收集项目下面的所有项目(排除设定了新价格文件的项目)
		if(costItem instanceof UnitProject){
			//应用范围为当前单位工程
			applyUnitProject.add((UnitProject)costItem);
			return;
		}
		CostItem owner = getPriceFileOwner();
		if(owner == null){
			owner = costItem;
		}
		List<BaseItem> children = owner.getChildren();
		initMonFileSrcProject(children);
	}
	
	/**
	 * Finds the item whose price file setting governs costItem. That is costItem itself when it
	 * has its own setting; otherwise it is the nearest ancestor implementing
	 * IPriceFileSettingSupport that either has its own setting or is the Project. Ancestors
	 * without the interface are skipped. Returns null when costItem lacks the interface or no such
	 * ancestor exists.
	 */
	private CostItem getPriceFileOwner(){
		if(!(costItem instanceof IPriceFileSettingSupport)){
			return null;
		}
		IPriceFileSettingSupport support = (IPriceFileSettingSupport)costItem;
		if(support.isDifferentPriceFileSetting()){
			return costItem;
		}
		IBaseItem ownerItem = costItem.getOwner();
		while(ownerItem != null){
			if(!(ownerItem instanceof IPriceFileSettingSupport)){
				ownerItem = ownerItem.getOwner();
				continue;
			}
			IPriceFileSettingSupport ownerSupport = (IPriceFileSettingSupport)ownerItem;
			if(ownerSupport.isDifferentPriceFileSetting()){
				return (CostItem)ownerItem;
			}
			if(ownerSupport instanceof Project){
				return (CostItem)ownerItem;				
			}
			ownerItem = ownerItem.getOwner();
		}
		return null;
	}
	
	/**
	 * Only SubProject and UnitProject children are examined. A sub-project with its own price file
	 * setting cuts off its whole subtree, and a unit project with its own setting is left out.
	 */
	private void initMonFileSrcProject(List<BaseItem> children){
		if(CollectionUtil.isEmpty(children)){
			return;
		}
		for(BaseItem baseItem : children){
			if(baseItem instanceof SubProject){
				SubProject subProject = (SubProject)baseItem;
				if(!subProject.isDifferentPriceFileSetting()){
					initMonFileSrcProject(subProject.getChildren());
				}
			}
			else if(baseItem instanceof UnitProject){
				UnitProject unitProject = (UnitProject)baseItem;
				if(!unitProject.isDifferentPriceFileSetting()){
					applyUnitProject.add(unitProject);
				}
			}
		}
	}
	
	/**
	 * Every unlocked material first has its current price-file link refreshed. Materials nobody
	 * references stop there, and only SYSMate materials go on to the per-scope clone logic.
	 */
	private void applyToMate(Material mate){
		//已锁定的材料不更新
		if(mate.isLocked()){
			return;
		}
		// Codes come from the jxtb list first and then the mon list; in the price lookups, the
		// first listed file that has the material's code wins.
		List<String> monCodes = getMonCodes();
		
		List<IMessage> observers = mate.getObserverList();
		
		//更新原材料的市场价
		updateOldMatePrice(mate, monCodes);
		
		if(CollectionUtil.isEmpty(observers)){
			return;
		}
		if(mate.getMateSrc() == MateSource.SYSMate){
			//系统生成材料
			applyToSysMate(mate, monCodes);
		}
	}
	
	/**
	 * A material with children is left alone. getMaterial returns a clone to carry the new price,
	 * or null when mate was updated in place or is out of scope. With a clone, mate loses its
	 * apply range at and below the price-file path and each reference is re-pointed.
	 */
	private void applyToSysMate(Material mate, List<String> monCodes){
		boolean hasChildren = mate.hasChildren();
		if(hasChildren){
			//不处理自带明细合价材料
			return;
		}
		String IDPath = genIDPath();
		//获取或者创建和当前价格文件相对应的材料
		Material newMate = getMaterial(IDPath, mate, monCodes);
		if(newMate == null){
			return;
		}
		newMaterials.add(newMate);
		clearOldMateMonPath(mate, getMonIDPath());
		// The loop runs over a copy, so it stays valid if re-pointing a content changes mate's
		// observer list.
		List<IMessage> oldObservers = mate.getObserverList();
		int size = oldObservers.size();
		List<IMessage> observers = new ArrayList<IMessage>(size);
		observers.addAll(oldObservers);
		for(IMessage iMessage : observers){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;//数量关联换为新价格文件材料
				IBaseItem owner = content.getOwner();
				// A content under a quota moves only when that quota is in scope. Contents owned
				// by a composite material or a component quota go to changeBCPMate or
				// changeGJMate, which do their own scope checks.
				if(owner instanceof Quota){
					if(needChangeMate(((Quota)owner).getIDPath())){
						changeContentMate(mate, newMate, content);
					}
					continue;
				}
				if(owner instanceof Material){
					//变电所材料
					changeBCPMate(mate, IDPath, newMate, content);
					continue;
				}
				if(owner instanceof ComponentQuota){
					//构件材料
					changeGJMate(mate, IDPath, newMate, content);
				}
			}
			else if(iMessage instanceof Quota){
				Quota quota = (Quota)iMessage;//定额材料替换
				if(needChangeMate(quota.getIDPath())){
					changeQuotaMate(mate, newMate, quota);
				}
			}
		}
	}
	
	/**
	 * True when the path lies strictly inside a target unit project, because the unit path plus a
	 * dot must be a prefix. For unit 1.2, the path 1.2.5 matches, but 1.2 and 1.20.5 do not. An
	 * empty scope always gives false.
	 */
	private boolean needChangeMate(String childIdPath) {
		if(CollectionUtil.isEmpty(applyUnitProject)){
			return false;
		}
		for(UnitProject unitProject : applyUnitProject){
			if(childIdPath.startsWith(unitProject.getIDPath()+".")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes from the apply range both the path itself (case-insensitive) and every entry below
	 * it (a case-sensitive prefix on path plus a dot), using the iterator so removal inside the
	 * loop is allowed. Example: path 1.3 with ranges {1.3, 1.3.2, 1.34, 0} keeps only 1.34 and 0.
	 * A null range is skipped.
	 */
	private void clearOldMateMonPath(Material mate, String IDPath) {
		Set<String> applyRange = mate.getApplyRange();
		if(applyRange == null){
			return;
		}
		String path = IDPath + ".";
		Iterator<String> iterator = applyRange.iterator();
		while(iterator.hasNext()){
			String range = iterator.next();
			if(range.startsWith(path)){
				iterator.remove();
				continue;
			}
			if(StringUtil.sameStrIgnoreCase(range, IDPath)){
				iterator.remove();
				continue;
			}
		}
	}

	/**
	 * content belongs to a composite material that contains mate. If the composite's key is
	 * already in bcpList, only the content is re-pointed; otherwise the composite itself is first
	 * re-priced or cloned. newMate is null when the call comes from updateBCPMatePrice.
	 */
	private void changeBCPMate(Material mate, String IDPath, Material newMate, Content content) {
		Material oldBCPMate = (Material)content.getOwner();
		String key = oldBCPMate.getCode()+"_"+oldBCPMate.getSubCode();
		if(bcpList.contains(key)){
			//变电所材料已经调整过，直接替换材料即可
			changeDoneBCPMate(mate, newMate, content, oldBCPMate);
		}
		else{
			//变电所材料没有调整过，需要调整
			changeUndoBCPMate(mate, newMate, content, oldBCPMate);
		}
	}

	/**
	 * Same as changeBCPMate, except the composite is the Material owning the component quota that
	 * holds content. A component quota with no owning material is skipped.
	 */
	private void changeGJMate(Material mate, String IDPath, Material newMate, Content content) {
		ComponentQuota gjQuota = (ComponentQuota)content.getOwner();
		Material oldGJMate = gjQuota.getOwnerByClass(Material.class);
		if(oldGJMate == null){
			return;
		}
		String key = oldGJMate.getCode()+"_"+oldGJMate.getSubCode();
		if(bcpList.contains(key)){
			//构件材料已经调整过，直接替换材料即可
			changeDoneBCPMate(mate, newMate, content, oldGJMate);
		}
		else{
			//构件材料没有调整过，需要调整
			changeUndoBCPMate(mate, newMate, content, oldGJMate);
		}
	}

	/**
	 * Moves content to newMate if the composite is referenced by any in-scope quota, either
	 * through a content under that quota or as the quota's own material. For a direct quota
	 * reference, the quota's related adjustments also move from mate to newMate. The content may
	 * be re-pointed once per matching observer.
	 */
	private void changeDoneBCPMate(Material mate, Material newMate, Content content, Material oldBCPMate){
		if(newMate == null){
			return;
		}
		List<IMessage> oldObservers = oldBCPMate.getObserverList();
		int size = oldObservers.size();
		List<IMessage> observerList = new ArrayList<IMessage>(size);
		observerList.addAll(oldObservers);
		for(IMessage iMessage : observerList){
			if(iMessage instanceof Content){
				Content cnt = (Content)iMessage;
				IBaseItem owner = cnt.getOwner();
				if(owner instanceof Quota){
					Quota quota = (Quota)owner;
					if(needChangeMate(quota.getIDPath())){
						content.changeMaterial(newMate);
					}
				}
			}
			else if(iMessage instanceof Quota){
				if(needChangeMate(((Quota)iMessage).getIDPath())){
					content.changeMaterial(newMate);
					changeQuotaMate(mate, newMate, (Quota)iMessage);
				}				
			}
		}
	}
	
	/**
	 * Returns the path of the item holding the price file setting, or null when costItem has none;
	 * genMonIDPath adds the trailing dot that the prefix checks use.
	 */
	private String getMonIDPath(){
		if(costItem instanceof IPriceFileSettingSupport){
			return ((IPriceFileSettingSupport)costItem).getMonIDPath();
		}
		return null;
	}
	
	private String genMonIDPath(){
		if(costItem instanceof IPriceFileSettingSupport){
			return ((IPriceFileSettingSupport)costItem).getMonIDPath() + ".";
		}
		return null;
	}
	
	/**
	 * Returns costItem's path plus a dot. It is used as the prefix in isCitiedSelfObject, so only
	 * quotas strictly below costItem count.
	 */
	private String genIDPath(){
		return costItem.getIDPath() + ".";
	}

	/**
	 * Handles a composite the first time it is seen. getMaterial decides whether the composite
	 * needs its own clone. If no clone is needed, content is re-pointed (only when there is a new
	 * child material) and the old key is recorded. Otherwise the clone joins newMaterials, the old
	 * composite loses its range under the price-file path, the clone receives copied children, and
	 * every in-scope reference moves to the clone.
	 */
	private void changeUndoBCPMate(Material mate, Material newMate, Content content, Material oldBCPMate){
		String IDPath = genIDPath();
		Material newBCPMate = getMaterial(IDPath, oldBCPMate, getMonCodes());
		if(newBCPMate == null){
			if(newMate != null){
				changeDoneBCPMate(mate, newMate, content, oldBCPMate);
			}
			bcpList.add(oldBCPMate.getCode() +"_"+ oldBCPMate.getSubCode());
			return;
		}
		newMaterials.add(newBCPMate);
		clearOldMateMonPath(oldBCPMate, getMonIDPath());
		
		//变电所下面材料替换
		cloneBCPChildren(newBCPMate, oldBCPMate, mate, newMate);
		
		List<IMessage> oldObservers = oldBCPMate.getObserverList();
		int size = oldObservers.size();
		List<IMessage> observerList = new ArrayList<IMessage>(size);
		observerList.addAll(oldObservers);
		for(IMessage iMessage : observerList){
			if(iMessage instanceof Content){
				Content cnt = (Content)iMessage;
				IBaseItem owner = cnt.getOwner();
				if(owner instanceof Quota){
					Quota quota = (Quota)owner;
					if(needChangeMate(quota.getIDPath())){
						//变电所计费材料替换过，其下面明细既要替换，也要作为匹配
						changeContentMate(oldBCPMate, newBCPMate, cnt);
					}
				}
			}
			else if(iMessage instanceof Quota){
				if(needChangeMate(((Quota)iMessage).getIDPath())){
					//定额材料变电所替换过，定额下面变电所材料也要替换
					changeQuotaMate(oldBCPMate, newBCPMate, (Quota)iMessage);
				}				
			}
		}
		// Records the clone's key, so later contents keyed the same way take the changeDoneBCPMate
		// path instead of cloning again.
		bcpList.add(newBCPMate.getCode() +"_"+ newBCPMate.getSubCode());
	}

	/**
	 * Copies each child of the old composite into the clone, keeping the calculated quantity
	 * expression. A child whose material matches mate by code and subCode (case-insensitive)
	 * points to newMate instead. Every child is cast to Content. Component quotas are copied next,
	 * and then the clone's market price is recalculated from its new children.
	 */
	private void cloneBCPChildren(Material newBCPMate, Material oldBCPMate, Material mate, Material newMate) {
		boolean hasChildren = oldBCPMate.hasChildren();
		if(!hasChildren){
			return;
		}
		List<BaseItem> children = oldBCPMate.getChildren();
		for(BaseItem bItem : children){
			Content orgCont = (Content)bItem;
			Material orgMate = orgCont.getMaterial();
			Content newCont = new Content();
			newBCPMate.add(newCont);
			if(newMate != null && StringUtil.sameStrIgnoreCase(orgMate.getCode(), mate.getCode()) && StringUtil.sameStrIgnoreCase(orgMate.getSubCode(), mate.getSubCode())){
				newCont.setMaterial(newMate);
			}
			else{
				newCont.setMaterial(orgMate);
			}
			newCont.setQtyExpr(orgCont.getCalcQtyExp());
		}
		cloneGJChildren(newBCPMate, oldBCPMate, mate, newMate);
		newBCPMate.calcMarketPrice();
	}

	/**
	 * Each component quota is copied with assign and added to the clone, and its Content children
	 * are copied with the same mate-to-newMate swap as in cloneBCPChildren.
	 */
	private void cloneGJChildren(Material newBCPMate, Material oldBCPMate, Material mate, Material newMate) {
		List<ComponentQuota> quotas = TypeCastUtil.filterAndCastToType(oldBCPMate.getQuotaChildren(), ComponentQuota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return;
		}
		for(ComponentQuota quota : quotas){
			ComponentQuota newQuota = new ComponentQuota();
			newQuota.assign(quota);
			newBCPMate.add(newQuota);
			List<Content> contents = quota.getChildrenByClass(Content.class);
			if(CollectionUtil.isEmpty(contents)){
				continue;
			}
			for(Content orgCont : contents){
				Material orgMate = orgCont.getMaterial();
				Content newCont = new Content();
				newQuota.add(newCont);
				if(newMate != null && StringUtil.sameStrIgnoreCase(orgMate.getCode(), mate.getCode()) && StringUtil.sameStrIgnoreCase(orgMate.getSubCode(), mate.getSubCode())){
					newCont.setMaterial(newMate);
				}
				else{
					newCont.setMaterial(orgMate);
				}
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
		}
	}

	private void changeQuotaMate(Material mate, Material newMate, Quota quota) {
		updateRelaAdjust(quota, mate, newMate);
	}

	/**
	 * Re-points the content first; related adjustments are updated only when the content's owner
	 * is a Quota.
	 */
	private void changeContentMate(Material mate, Material newMate, Content content) {
		content.changeMaterial(newMate);
		updateRelaAdjust(content, mate, newMate);
	}

	/**
	 * Decides how mate follows the new price file and returns a clone only when one is needed.
	 * Out-of-scope materials, policy and zbMate materials, and materials used only inside the
	 * scope are handled in place and return null. A material also referenced outside the scope
	 * falls through to the cloning overload.
	 */
	private Material getMaterial(String IDPath, Material mate, List<String> monCodes) {
		List<IMessage> observers = mate.getObserverList();
		// If nothing inside the scope references mate, mate and its matching composites are only
		// queued for merging, and only when matchRangeMate agrees.
		if(!isCitiedSelfObject(observers, IDPath)){
			//材料没有应用于当前选择的价格文件项目，不处理
			if(matchRangeMate(mate)){
				//还需要处理该变电所材料和其对应的构件(含定额)材料
				addBCPMate(mate);
				newMaterials.add(mate);
			}
			return null;
		}
		if(priceFromPolicy(mate) || mate.isMateContainFlag("zbMate")){
			//是政策处理的投资包干，临时增加的材料，无需处理
			mate.addApplyRange(getMonIDPath());
			return null;
		}
		// An empty (not null) range has its own path; it is kept empty because later base-price
		// lookups read it.
		Set<String> applyRange = mate.getApplyRange();
		if(applyRange != null && applyRange.isEmpty()){
			//mate.getApplyRange()为[]时，从基础价格获取材料时候，后续逻辑会用到该属性!
			return getEmptyRangeMate(mate, observers, IDPath);
		}
		// The range is a single entry at or below the price-file path, and no reference lies
		// outside the scope, so mate is updated in place.
		if(isCitiedSelfObject(mate, getMonIDPath()) && !isCitiedOtherObject(observers, genMonIDPath())){
			//之前获取的材料，直接修改
			updateMatePrice(mate, monCodes);//更新材料当前的市场价
			boolean isPriceFix = mate.isPriceFix();
			// A user-modified price is kept unless it is a fixed price and updateFixMate is on. In
			// that case the range is untouched, and mate is queued only when the price-file owner
			// is not costItem itself.
			if(mate.isPriceModified() && (!updateFixMate || !isPriceFix)){
				if(!StringUtil.sameStrIgnoreCase(getMonIDPath(), costItem.getIDPath())){
					//确保用户没有修改过的材料不会被修改
					newMaterials.add(mate);
				}
			}
			else{
				// applyRange is non-null here because isCitiedSelfObject requires a one-entry
				// range; it is reset to just the price-file path.
				applyRange.clear();
				mate.addApplyRange(getMonIDPath());
				//避免再次给材料增加ApplyRange信息
				newMaterials.add(mate);
			}
			updateBCPMatePrice(mate, IDPath);
			return null;
		}
		return getMaterial(mate, monCodes, IDPath);
	}

	/**
	 * Queues the composites containing mate (direct owners, or owners of component quotas) that
	 * are not in bcpList and pass matchRangeMate. A non-SYSMate composite ends the whole scan, not
	 * just that observer.
	 */
	private void addBCPMate(Material mate) {
		List<IMessage> oldObservers = mate.getObserverList();
		int size = oldObservers.size();
		List<IMessage> observers = new ArrayList<IMessage>(size);
		observers.addAll(oldObservers);
		for(IMessage iMessage : observers){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if(owner instanceof Material){
					Material bcpMate = (Material)owner;
					if(bcpMate.getMateSrc() != MateSource.SYSMate){
						//非系统生成，不用处理
						return;
					}
					String key = bcpMate.getCode() + "_" + bcpMate.getSubCode();
					if(!bcpList.contains(key)){
						if(matchRangeMate(bcpMate)){
							newMaterials.add(bcpMate);
						}
					}
				}
				else if(owner instanceof ComponentQuota){
					ComponentQuota gjQuota = (ComponentQuota)owner;
					Material owneMate = gjQuota.getOwnerByClass(Material.class);
					if(owneMate != null){
						if(owneMate.getMateSrc() != MateSource.SYSMate){
							//非系统生成，不用处理
							return;
						}
						String key = owneMate.getCode() + "_" + owneMate.getSubCode();
						if(!bcpList.contains(key)){
							if(matchRangeMate(owneMate)){
								newMaterials.add(owneMate);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when the price-file owner is costItem itself, or when mate's range has nothing
	 * at or below the price-file path; otherwise matchMon decides.
	 */
	private boolean matchRangeMate(Material mate) {
		String IDPath = costItem.getIDPath();
		String monIDPath = getMonIDPath();
		if(StringUtil.sameStrIgnoreCase(monIDPath, IDPath)){
			return false;
		}
		if(!containRange(mate, monIDPath)){
			return false;
		}
		return matchMon(mate);
	}

	/**
	 * True when the material has no price-file code or has POLICY, or when its code equals one of
	 * the cost item's files before any usable file listing the material reaches the loop; that
	 * listing file yields false. Example: files [A, B] and mate code B; if A is usable and lists
	 * the material, the result is false; if A lacks it, B matches and the result is true.
	 */
	private boolean matchMon(Material material) {
		String mateMonCode = material.getMonCode();
		if(StringUtil.isStringEmptyOrNull(mateMonCode) || "POLICY".equals(mateMonCode)){
			return true;
		}
		List<String> monCodes = getMonCodes();
		MaterialList materialList = project.getMaterialList();
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		for(String monCode: monCodes){
			if(StringUtil.sameStrIgnoreCase(monCode,mateMonCode)){
				return true;
			}
			MonFile mon = mpriceSrcs.getMonFile(monCode);
			if(mon == null || !mon.isUsaable()){
				continue;
			}
			PeriodInfo periodInfo = mon.queryMarketPrice(material.getCode());
			if(periodInfo == null){
				continue;
			}
			else{
				return false;
			}
		}
		return false;
	}

	private boolean containRange(Material mate, String monIDPath) {
		Set<String> applyRange = mate.getApplyRange();
		if(applyRange == null){
			return false;
		}
		for(String range : applyRange){
			if(range.startsWith(genMonIDPath()) || StringUtil.sameStrIgnoreCase(range, monIDPath)){
				return true;
			}
		}
		return false;
	}

	/**
	 * For an empty range: a reference outside the scope leads to a clone, which gets no price-file
	 * path because the source range is empty. Otherwise mate is updated in place and queued, and
	 * its composites are handled.
	 */
	private Material getEmptyRangeMate(Material mate, List<IMessage> observers, String IDPath) {
		List<String> monCodes = getMonCodes();
		if(isCitiedOtherObject(observers, genMonIDPath())){
			return getMaterial(mate, monCodes, IDPath);
		}
		//引用该材料的范围只在当前价格文件项目，直接修改
		updateMatePrice(mate, monCodes);//更新材料当前的市场价
		newMaterials.add(mate);
		updateBCPMatePrice(mate, IDPath);
		return null;
	}

	//是否被其他引用(除当前价格文件工程外是否有引用)
	private boolean isCitiedOtherObject(List<IMessage> observers, String IDPath) {
		if(CollectionUtil.isEmpty(observers)){
			return false;
		}
		for(IMessage iMessage : observers){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if(owner instanceof Quota){
					if(isCitiedOtherObject(((Quota)owner).getIDPath(), IDPath)){
						return true;
					}
				}
				else if(owner instanceof Material){
					if(isCitiedOtherObject(((Material)owner).getObserverList(), IDPath)){
						return true;
					}
				}
				else if(owner instanceof ComponentQuota){
					ComponentQuota gjQuota = (ComponentQuota)owner;
					Material owneMate = gjQuota.getOwnerByClass(Material.class);
					if(owneMate != null){
						if(isCitiedOtherObject(owneMate.getObserverList(), IDPath)){
							return true;
						}
					}
				}
			}
			else if(iMessage instanceof Quota){
				if(isCitiedOtherObject(((Quota)iMessage).getIDPath(), IDPath)){
					return true;
				}				
			}
		}
		return false;
	}

	private boolean isCitiedOtherObject(String idPath, String currentIDPath) {
		if(!idPath.startsWith(currentIDPath)){
			return true;
		}
		for(UnitProject unitProject: applyUnitProject){
			if(idPath.startsWith(unitProject.getIDPath()+".")){
				return false;
			}
		}
		return true;
	}

	//是否只被自目标应用(只被应用于目标价格文件工程)
	private boolean isCitiedSelfObject(List<IMessage> observers, String IDPath) {
		if(CollectionUtil.isEmpty(observers)){
			return false;
		}
		for(IMessage iMessage : observers){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if(owner instanceof Quota){
					if(isCitiedSelfObject(((Quota)owner).getIDPath(), IDPath)){
						return true;
					}
				}
				else if(owner instanceof Material){
					if(isCitiedSelfObject(((Material)owner).getObserverList(), IDPath)){
						return true;
					}
				}
				else if(owner instanceof ComponentQuota){
					ComponentQuota gjQuota = (ComponentQuota)owner;
					Material owneMate = gjQuota.getOwnerByClass(Material.class);
					if(owneMate != null){
						if(isCitiedSelfObject(owneMate.getObserverList(), IDPath)){
							return true;
						}
					}
				}
			}
			else if(iMessage instanceof Quota){
				if(isCitiedSelfObject(((Quota)iMessage).getIDPath(), IDPath)){
					return true;
				}				
			}
		}
		return false;
	}

	private boolean isCitiedSelfObject(String idPath, String currentIDPath) {
		if(!idPath.startsWith(currentIDPath)){
			return false;
		}
		for(UnitProject unitProject: applyUnitProject){
			if(idPath.startsWith(unitProject.getIDPath()+".")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After mate is updated in place, each composite containing it goes through changeBCPMate or
	 * changeGJMate with no new material, so only composites not yet in bcpList are re-priced or
	 * cloned.
	 */
	private void updateBCPMatePrice(Material mate, String IDPath){
		List<IMessage> oldObservers = mate.getObserverList();
		int size = oldObservers.size();
		List<IMessage> observers = new ArrayList<IMessage>(size);
		observers.addAll(oldObservers);
		for(IMessage iMessage: observers){
			if(iMessage instanceof Content){
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if(owner instanceof Material){
					//变电所材料处理
					changeBCPMate(mate, IDPath, null, content);
				}
				else if(owner instanceof ComponentQuota){
					//构件组合材料处理
					changeGJMate(mate, IDPath, null, content);
				}
			}
		}
	}

	/**
	 * True only for a one-entry range that equals IDPath or lies below it; null, empty and
	 * multi-entry ranges give false.
	 */
	private boolean isCitiedSelfObject(Material mate, String IDPath) {
		Set<String> applyRange = mate.getApplyRange();
		if(applyRange == null){
			return false;
		}
		if(applyRange.size() != 1){
			return false;
		}
		Iterator<String> iterator = applyRange.iterator();
		String range = null;
		if(iterator.hasNext()){
			range = iterator.next();
		}
		if(applyRange.contains(IDPath) || range.startsWith(IDPath + ".")){
			return true;
		}
		return false;
	}

	/**
	 * Tries the price files in order and falls back to the base price when none applies; an empty
	 * code list goes straight to the base price.
	 */
	private void updateMatePrice(Material mate, List<String> monList) {
		if(CollectionUtil.isEmpty(monList)){
			updateMateFromBasePrice(mate);
			return;
		}
		boolean updateMate = updateMateFromMonFile(mate, monList);
		if(updateMate){
			return;
		}
		updateMateFromBasePrice(mate);
	}

	/**
	 * Returns true without changes as soon as mate already carries the file's code, even if an
	 * earlier file was skipped. Files missing the code, and J materials with children, are passed
	 * over.
	 */
	private boolean updateMateFromMonFile(Material mate, List<String> monList) {
		MaterialPriceSrcs mpriceSrcs = project.getMaterialList().getMpriceSrcs();
		for(String mon: monList){
			String monCode = mate.getMonCode();
			if(StringUtil.sameStr(monCode,mon)){
				return true;
			}
			MonFile monFile = mpriceSrcs.getMonFile(mon);
			if(monFile == null){
				continue;
			}
			PeriodInfo periodInfo = monFile.queryMarketPrice(mate.getCode());
			if(periodInfo == null || isJXDE(mate)){
				continue;
			}
			else{
				// The price string is parsed with Double.valueOf; a non-numeric before-tax string
				// leaves befPrice at 0.
				Double price = Double.valueOf(periodInfo.getPriceStr());
				String befPriceStr = periodInfo.getBeforeTaxPrice();
				double befPrice = 0.0d;
				if(NumberUtil.isDouble(befPriceStr)){
					befPrice = Double.valueOf(befPriceStr);
				}
				// Example: price 113 and before-tax 100 give monPrice 100 when isUseBefPrice is
				// set, and 113 otherwise.
				double monPrice = isUseBefPrice ? befPrice : price;
				boolean isPriceFix = mate.isPriceFix();
				if(updateModifiedPrice || !mate.isPriceModified() || (updateFixMate && isPriceFix)){
					boolean result = modifyMarketPrice(mate, monPrice);
					if(result){
						// Under is17JYJSCostQuota the before-tax market price is the file's
						// before-tax value. A before-tax value of 0 syncs both tax prices from
						// monPrice; otherwise the tax rate is recalculated.
						mate.setbTMarketPrice(project.is17JYJSCostQuota() ? befPrice : monPrice);
						mate.setaTMarketPrice(price);
						if(NumberUtil.doubleIsZero(befPrice)){
							mate.synDefBATMarketPrice(monPrice);
						}
						else{
							mate.calcZZSRate();
						}
					}
				}
				// The price-file fields are recorded even when the market price itself is kept.
				mate.setMonCode(mon);
				mate.setMonPrice(monPrice);
				mate.setBeforeTaxPrice(befPrice);
				mate.setAfterTaxPrice(price);
				mate.setSource(periodInfo.getSource());
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新材料市场价(需计算的材料重新计算市场价)
	 * 
	 */
	private boolean modifyMarketPrice(Material mate, Double price) {
		if(needCalcMate(mate)){
			mate.calcMarketPrice();
			return false;
		}
		return setMarketPrice(mate, price);
	}

	/**
	 * Only CB and J materials that have children are priced from their children.
	 */
	private boolean needCalcMate(Material mate) {
		if(mate.hasChildren()){
			if("CB".equals(mate.getRCJType())||"J".equals(mate.getRCJType())){
				return true;
			}
		}
		return false;
	}

	/**
	 * BC materials are left untouched. Otherwise, unless a user-modified price is protected, a
	 * non-zero base price is restored through resumeMateBasePrice, and set directly if that
	 * returns false. Price-file fields are cleared for every material that is not BC.
	 */
	private void updateMateFromBasePrice(Material mate) {
		boolean isBCMate = isBCMate(mate);
		if(isBCMate){
			return;
		}
		if(updateModifiedPrice || !mate.isPriceModified()){
			if(!NumberUtil.doubleIsZero(mate.getBasePrice())){
				boolean resumed = project.getMaterialList().resumeMateBasePrice(mate);
				if(resumed == false){
					modifyMarketPrice(mate, mate.getBasePrice());
					mate.synDefBATMarketPrice(mate.getBasePrice());
				}
			}
		}
		mate.setMonCode(null);
		mate.setSource(null);
		mate.setMonPrice(0.0);
		mate.setBeforeTaxPrice(0.0);
		mate.setAfterTaxPrice(0.0);
	}

	private void updateRelaAdjust(Content cont, Material oldMate, Material newMate) {
		if(cont.getOwner() instanceof Quota){
			Quota quota = (Quota)cont.getOwner();
			updateRelaAdjust(quota, oldMate, newMate);
		}
	}
	
	private void updateRelaAdjust(Quota quota, Material oldMate, Material newMate) {
		MaterialUtil.updateRelaAdjust(quota, oldMate, newMate);
	}

	/**
	 * Prefers a clone priced from a price file. Without one, a material with children gets a
	 * base-price clone. A childless material with no price-file code, an unmodified price and the
	 * range entry "0" is updated in place. Everything else gets a base-price clone.
	 */
	private Material getMaterial(Material mate, List<String> monCodes, String IDPath) {
		Material newMate = getMateFromMonFile(mate, monCodes);
		if(newMate != null){
			return newMate;
		}
		boolean hasChildren = mate.hasChildren();
		if(hasChildren){
			return getMateFromBasePrice(mate, monCodes, IDPath);
		}
		if(mate.getMonCode() == null && containProjectPath(mate) && !mate.isPriceModified()){
			mate.addApplyRange(getMonIDPath());
			//避免再次给材料增加ApplyRange信息
			newMaterials.add(mate);
			updateBCPMatePrice(mate, IDPath);
			return null;
		}
		return getMateFromBasePrice(mate, monCodes, IDPath);
	}

	private boolean containProjectPath(Material mate) {
		Set<String> applyRange = mate.getApplyRange();
		if(applyRange == null){
			return false;
		}
		return applyRange.contains("0");
	}

	/**
	 * The clone has no children, is reset to its base price, is marked SYSMate, gets the
	 * price-file path unless the source range is empty, and keeps the main-material flag.
	 */
	private Material getMateFromBasePrice(Material mate, List<String> monCodes, String IDPath) {
		MaterialList materialList = project.getMaterialList();
		Material newMate = materialList.cloneMaterialNoChildren(mate);
		updateMateFromBasePrice(newMate);
		newMate.setMateSrc(MateSource.SYSMate);
		if(!isEmptyRange(mate)){
			newMate.addApplyRange(getMonIDPath());			
		}
		if(mate.isMainMate()){
			newMate.setMainMate(true);
		}
		return newMate;
	}

	/**
	 * Uses the first usable file that lists the code and returns a fully priced clone; returns
	 * null when no file applies. The code stored on the clone is the file's name.
	 */
	private Material getMateFromMonFile(Material mate, List<String> monCodes) {
		Material newMate = null;
		MaterialList materialList = project.getMaterialList();
		for(String mon : monCodes){
			MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
			MonFile monFile = mpriceSrcs.getMonFile(mon);
			if(monFile == null || !monFile.isUsaable()){
				continue;
			}
			PeriodInfo periodInfo = monFile.queryMarketPrice(mate.getCode());
			if(periodInfo == null){
				continue;
			}
			else{
				Double price = Double.valueOf(periodInfo.getPriceStr());
				String befPriStr = periodInfo.getBeforeTaxPrice();
				double befPrice = 0.0d;
				if(NumberUtil.isDouble(befPriStr)){
					befPrice = Double.valueOf(befPriStr);
				}
				double monPrice = isUseBefPrice ? befPrice : price;
				newMate = materialList.cloneMaterialNoChildren(mate);
				// The modified and fixed flags are read from the original mate, not from the fresh
				// clone.
				boolean isPriceFix = mate.isPriceFix();
				if(updateModifiedPrice || !mate.isPriceModified() || (updateFixMate && isPriceFix)){
					boolean result = modifyMarketPrice(newMate, monPrice);
					if(result){
						newMate.setaTMarketPrice(price);
						newMate.setbTMarketPrice(project.is17JYJSCostQuota() ? befPrice : monPrice);
						if(NumberUtil.doubleIsZero(befPrice)){
							newMate.synDefBATMarketPrice(monPrice);
						}
						else{
							newMate.calcZZSRate();
						}
					}
				}
				newMate.setMonCode(monFile.getName());
				newMate.setMonPrice(monPrice);
				newMate.setAfterTaxPrice(price);
				newMate.setBeforeTaxPrice(befPrice);
				newMate.setSource(periodInfo.getSource());
				newMate.setMateSrc(MateSource.SYSMate);
				if(!isEmptyRange(mate)){
					newMate.addApplyRange(getMonIDPath());					
				}
				if(mate.isMainMate()){
					newMate.setMainMate(true);
				}
				return newMate;
			}
		}
		return newMate;
	}
	
	/**
	 * Null counts as not empty; only an existing, empty set returns true.
	 */
	private boolean isEmptyRange(Material material){
		Set<String> applyRange = material.getApplyRange();
		if(applyRange != null && applyRange.isEmpty()){
			return true;
		}
		return false;
	}

	private boolean priceFromPolicy(Material mate) {
		String monCode = mate.getMonCode();
		if("POLICY".equals(monCode)){
			return true;
		}
		return false;
	}

	//是否变电所、输电线相关的自带报价材料
	private boolean isBCMate(Material mate) {
		String flag = "MPMODIFIED";
		if(mate.isMateContainFlag(flag)){
			return true;
		}
		if(mate.getMateSrc() == MateSource.ProjectMate){
			String mateCode = mate.getMateCode();
			if(mateCode != null && mateCode.startsWith("B")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Refreshes the price from the file mate already points at. BC materials have their price-file
	 * data wiped. A code outside this cost item's files, including null, is left alone. A missing
	 * file, a file without the code, or a J material with children drops the link. The market
	 * price goes through setMarketPrice directly, so no recalculation from children happens here.
	 */
	private void updateOldMatePrice(Material mate, List<String> monCodes) {
		boolean isBCMate = isBCMate(mate);
		if(isBCMate){
			//移除变电所和输电用材料/报价价格
			mate.setMonPrice(0.0d);
			mate.setAfterTaxPrice(0.0d);
			mate.setBeforeTaxPrice(0.0d);
			mate.setMonCode("");
			mate.setSource("");
			mate.setFixRate(0.0d);
			return;
		}
		if(!monCodes.contains(mate.getMonCode())){
			return;
		}
		MonFile mon = project.getMaterialList().getMpriceSrcs().getMonFile(mate.getMonCode());
		if(mon == null){
			mate.setMonCode(null);
			mate.setSource(null);
			return;
		}
		PeriodInfo periodInfo = mon.queryMarketPrice(mate.getCode());
		if(periodInfo == null || isJXDE(mate)){
			mate.setMonCode(null);
			mate.setSource(null);
		}
		else{
			Double price = Double.valueOf(periodInfo.getPriceStr());
			String befPriceStr = periodInfo.getBeforeTaxPrice();
			double befPrice = 0.0d;
			if(NumberUtil.isDouble(befPriceStr)){
				befPrice = Double.valueOf(befPriceStr);
			}
			double monPrice = isUseBefPrice ? befPrice : price;
			boolean isPriceFix = mate.isPriceFix();
			if(updateModifiedPrice || !mate.isPriceModified() || (updateFixMate && isPriceFix)){
				setMarketPrice(mate, monPrice);
				mate.setbTMarketPrice(project.is17JYJSCostQuota() ? befPrice : monPrice);
				mate.setaTMarketPrice(price);
				if(NumberUtil.doubleIsZero(befPrice)){
					mate.synDefBATMarketPrice(monPrice);
				}
				else{
					mate.calcZZSRate();
				}
			}
			mate.setBeforeTaxPrice(befPrice);
			mate.setAfterTaxPrice(price);
			mate.setMonPrice(monPrice);
			mate.setSource(periodInfo.getSource());
		}
	}
	
	private boolean isJXDE(Material mate){
		if("J".equals(mate.getRCJType()) && mate.hasChildren()){
			return true;
		}
		return false;
	}
	
	/**
	 * 设置材料市场价(带MPMODIFIED或zbMate标记的材料不修改)
	 */
	protected boolean setMarketPrice(Material mate, Double price){
		//政策处理的投资包干，临时增加的材料，无需处理
		if(mate.isMateContainFlag("MPMODIFIED") || mate.isMateContainFlag("zbMate")){
			return false;
		}
		// Returns whether the price was written; modifyMarketPrice passes this back so callers set
		// tax prices only after a real write.
		mate.setMarketPrice(price, false);
		return true;
	}

	/**
	 * Rebuilt on every call: jxtb codes first, then mon codes, with duplicates kept. The list is
	 * empty when costItem lacks IPriceFileSettingSupport.
	 */
	private List<String> getMonCodes(){
		List<String> codes = new ArrayList<String>();
		if(costItem instanceof IPriceFileSettingSupport){
			getMonCodes(codes, ((IPriceFileSettingSupport)costItem).getJxtbList());
			getMonCodes(codes, ((IPriceFileSettingSupport)costItem).getMonList());
		}
		return codes;
	}
	
	private void getMonCodes(List<String> codes, List<String> monList){
		if(CollectionUtil.isEmpty(monList)){
			return;
		}
		for(String mon: monList){
			codes.add(mon);
		}
	}
}
