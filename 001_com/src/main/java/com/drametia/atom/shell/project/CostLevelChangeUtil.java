/*
 * Converts a cost project between two fee structures. In one, fees are charged per unit project:
 * each unit keeps one spec listing, and its former sibling listings become captions inside it. In
 * the other, fees are charged per spec listing: each level-0 caption of a unit's first listing
 * becomes its own listing. Both public entry points run beforeSwitch, can unlink fall-effect
 * quotas, rebuild each unit project in turn and end with a full recalculation. All state lives in
 * the Project tree passed in.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.IRateTable;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.audit.ClearAuditOperator;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.costtab.util.FBJCostTabManager;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields and has only static methods, so calls share state only through the Project tree
 * they are given.
 */
public class CostLevelChangeUtil {
	/**切换成单位工程*/
	public static void switch2UnitCost(Project project,boolean redoFallEffect,
			boolean keepCtrlPrice) {
		// beforeSwitch runs even when the project has no unit projects, so audit marks, the
		// structure flag and FBJ data change before the early return below.
		beforeSwitch(project,true) ;
		// 开始切换
		List<BaseItem> unitList = project.getChildItemByClass(new Class[]{UnitProject.class});
		if(CollectionUtil.isEmpty(unitList))
			return ;
		
		//不重算分列时，取消所有分列关系
		if(!redoFallEffect) unlinkAllFallEffect(project);
		
		// The equipment list is read once for the whole project and handed to
		// dealWithUserEquipment for every unit; a null equipment list leaves it null, which that
		// method treats as nothing to do.
		EquipmentList equipmentList = project.getEquipmentList();
		List<UserEquipment> userEquipments =(equipmentList==null?null:equipmentList.getUserEquipments());
		for(BaseItem bItem : unitList){
			UnitProject unitProject = (UnitProject)bItem ;
			List<BaseItem> bList = unitProject.getChildren();
			// The steps below run in a fixed order: cost type, extra costs, captions, fall-effect
			// and equipment are all taken from the other spec listings before those are removed
			// from bList at the end. Removing them earlier would lose their data.
			List<SpecListing> specListings = TypeCastUtil.filterAndCastToType(bList, SpecListing.class);
			//单位工程无分部，则添加一个新的分部并处理下一个
			if(CollectionUtil.isEmpty(specListings)){
				// A unit with no spec listing gets a fresh one named "新增分部工程" and skips the merge
				// steps. setJZMJ runs after the add so the copied value has a target.
				DocumentDirector doc = new DocumentDirector();
				doc.addSpecListingWithNoCaption(unitProject, "新增分部工程", -1);
				setJZMJ(unitProject);//设置建筑面积
				continue ;
			}
			//有分部设置取费类型
			setUnitProjectCostType(unitProject,specListings);
			//将其余分部的其他费用合并至第一个分部
			combineOtherCost(specListings,project);
			//分部变标题
			createCaptionBySpec(specListings,keepCtrlPrice);
			//重算分列关系
			if(redoFallEffect)
				redoFallEffect(unitProject);
			//处理使用机械
			dealWithUserEquipment(unitProject,userEquipments);
			//删除其余分部，如有
			if(specListings.size() > 1)
				bList.removeAll(specListings.subList(1, specListings.size()));
			// Runs after the removal, so the unit's item 0 is the surviving first spec listing
			// when that item is a SpecListing.
			setJZMJ(unitProject);//设置建筑面积
		}
		//重新计算
		calc(project);
	}
	
	
	/**取消定额与辅助的分列*/
	private static void unlinkAllFallEffect(Project project){
		// Quotas come from the whole project, so fall-effect links are removed in every unit at
		// once.
		List<Quota> allQuotas = project.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(allQuotas)) return ;
		List<Quota> allRefQuotas = new ArrayList<Quota>() ;
		//遍历所有定额
		for(Quota quota : allQuotas) {
			// A main quota only loses its fall-effect chapter and options; its links are removed
			// from the reference side below.
			if(quota.isFallEffectMainQuota()){//主定额定额取消分列关系
				quota.setFallEffectChapter(null);
				quota.setFallEffectOptions(null);
			}else if(quota.isFallEffectRefQuota()){//辅助定额收集，后面一次性处理
				allRefQuotas.add(quota);
			}
		}
		if(CollectionUtil.isEmpty(allRefQuotas)) return ;//无辅助定额，则直接返回
		//辅助定额分列关系转成独立定额
		for(Quota quota : allRefQuotas) {
			// Each reference quota becomes standalone: auto-sum off, tag 0 and every link to a
			// main quota removed.
			quota.setAutoSum(false);
			quota.setTag(0);
			quota.unlinkAllMainQuotas();
		}
	}
	
	/**切换前设置:
	 * 1、对所有对象执行清咨审标记；
	 * 2、记录切换标记;
	 * 3、清除FBJ临时数据*/
	private static void beforeSwitch(Project project,boolean isUnitCost) {
		//清咨审标记
		ClearAuditOperator clearAuditOperator = new ClearAuditOperator(new DefaultProgressTool());
		// Audit marks are cleared over the whole project, with a default progress tool, before any
		// structure changes.
		clearAuditOperator.clearAudits(project);
		//设置标记
		setCostLevelType(project,isUnitCost);
		// FBJ data is cleared after setCostLevelType has recorded the target structure.
		FBJCostTabManager.clearProjectFBJ(project);
	}
	
	/**将单位工程的建筑面积设置到第一个分部工程
	 *@param unitProject 单位工程*/
	private static void setJZMJ(UnitProject unitProject) {
		//获取单位工程建筑面积
		Survey unitSurvey = unitProject.getSurvey();
		// The value is copied only when the unit has a survey item named "建筑面积" and so does its
		// first child. A missing survey, a missing item, or a first child that is not a
		// SpecListing leaves the child unchanged.
		SurveyItem unitSurveyItem = (unitSurvey==null?null:unitSurvey.getItemByName("建筑面积"));
		if(unitSurveyItem==null) return ;
		String unitValue = unitSurveyItem.getValue();
		//获取分部工程建筑面积
		BaseItem bitem = unitProject.getItem(0) ;
		if(!(bitem instanceof SpecListing))
			return ;
		Survey specSurvey = ((SpecListing)bitem).getSurvey();
		SurveyItem specSurveyItem = (specSurvey==null?null:specSurvey.getItemByName("建筑面积"));
		if(specSurveyItem==null) return ;
		//修改value，失败时打印异常
		try {
			// The unit's string value is passed as is; a value the item cannot parse only prints a
			// stack trace and the switch goes on.
			specSurveyItem.setValue(unitValue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}


	/**将其余分部的其他费用合并至第一个分部*/
	private static void combineOtherCost(List<SpecListing> specListings,Project project) {
		// With one spec listing there is nothing to merge. Otherwise item 0 is the target and the
		// subList view from index 1 holds the sources. Each of the four merges reads the sources
		// and writes only into the target's matching table.
		int sizePlus = specListings.size();
		if(sizePlus == 1) return ;
		SpecListing mainSpecListing = specListings.get(0) ;
		List<SpecListing> otherSpecListings = specListings.subList(1, sizePlus) ;
		//临时材料费
		CostTab interimCost = mainSpecListing.getInterimCost();
		combineInterimCost(interimCost,otherSpecListings,project);
		//计日工费
		DayWorkCost dayWorkCost = mainSpecListing.getDayWorkCost();
		combineDayWorkCost(dayWorkCost,otherSpecListings);
		//商承包费
		CostTab contractorCost = mainSpecListing.getContractorCost();
		combineContractorCost(contractorCost,otherSpecListings,project);
		//总包配合费
		CostTab zygczgCost = mainSpecListing.getZYGCZGCost();
		combineZygczgCost(zygczgCost,otherSpecListings,project);
	}


	/**
	 * Merges the ZYGCZG items of the other listings into the first listing's table. Each source
	 * item is matched by isSameItem against the target's items and against source items already
	 * appended. A match with a plain-number base expression gets both base values summed into its
	 * total and expression, and is recalculated. An unmatched item is appended. Example: a target
	 * base of 120 and a matching source base of 80 give a total of 200 and an expression formatted
	 * from 200.
	 */
	private static void combineZygczgCost(CostTab zygczgCost,
			List<SpecListing> otherSpecListings, Project project) {
		List<CalcCostItem> otherItems = collectZygczgCostItem(otherSpecListings) ;
		// allItems is a separate list, so appending to the table inside the loop never alters the
		// list being walked.
		List<BaseItem> mainItems = zygczgCost.getChildren() ;
		List<BaseItem> allItems = new ArrayList<BaseItem>();
		if(!CollectionUtil.isEmpty(mainItems))
			allItems.addAll(mainItems);
		//遍历所有其他分部费
		for(CalcCostItem aotherItem : otherItems){
			//是否都不相等
			boolean addToMain = true ;
			//遍历所有合并分部费,寻找可合并的
			for(BaseItem baseItem : allItems ){
				// Precondition: every target child is a CalcCostItem, since this cast is
				// unchecked, unlike the instanceof filter on the sources. A match whose expression
				// is not a plain number still clears addToMain and the search goes on; if no later
				// candidate merges, the source item is neither summed nor appended.
				CalcCostItem bitem = (CalcCostItem) baseItem;
				//如果相等，则合并
				if(isSameItem(aotherItem,bitem)){
					//已合并了，不用再加到主分部里
					addToMain = false ;
					//如果表达式不是纯数字，则不允许合并
					if(!NumberUtil.isDouble(bitem.getBaseExpression()))
						continue ;
					//相加
					BigDecimal bigTotal = new BigDecimal(StringUtil.null2Str0(Double.valueOf(bitem.getBaseValue())));
					bigTotal = bigTotal.add(new BigDecimal(StringUtil.null2Str0(Double.valueOf(aotherItem.getBaseValue()))));
					//合并项合计值重设
					bitem.setTotal(bigTotal.doubleValue());
					bitem.setBaseExpression(StringUtil.formatDoubleValue(bigTotal.doubleValue()));
					//重算
					bitem.calc(project.getProjectParam());
					//找到合适项已合并，后面的不再处理
					break ;
				}
			}
			//未合并则加到主分部里
			if(addToMain){
				// Adding the item to allItems too lets a matching item from a later listing merge
				// into it instead of being appended again.
				zygczgCost.add(aotherItem);
				allItems.add(aotherItem);
			}
		}
	}


	/**
	 * Merges day-work costs. The target's DayWorkCost and each source's go into one local list,
	 * and createDayWorkCostItemIfNeed drops the empty ones. Each remaining source's top-level
	 * items are matched against the target's with DayWorkCostItem.isSameItem. Unmatched items are
	 * appended to the target; matched ones have their children merged by combineDayWorkCostItem.
	 */
	private static void combineDayWorkCost(DayWorkCost dayWorkCost,
			List<SpecListing> otherSpecListings) {
		List<DayWorkCost> dayCosts = new ArrayList<DayWorkCost>();
		dayCosts.add(dayWorkCost);
		for(SpecListing specListing : otherSpecListings){
			DayWorkCost dayCost = specListing.getDayWorkCost();
			dayCosts.add(dayCost);
		}
		//判断是否需要创建
		createDayWorkCostItemIfNeed(dayCosts);
		// Candidates start as the target's current items and grow with each appended item. As a
		// result, equal items from two sources merge with each other instead of both being
		// appended.
		List<BaseItem> allDayWorkCostItems = new ArrayList<BaseItem>();
		//添加所有主项
		if(dayWorkCost.hasChildren())
			allDayWorkCostItems.addAll(dayWorkCost.getChildren());
		//遍历其他计日工费
		for(int i = 0 ; i < dayCosts.size() ; i++){
			// The main cost is skipped if it is still in dayCosts; every other cost is merged into
			// it.
			DayWorkCost otherDWC = dayCosts.get(i);
			if(otherDWC == dayWorkCost) continue ;
			List<BaseItem> otherChildren = otherDWC.getChildren();
			for(BaseItem oItem : otherChildren){
				DayWorkCostItem otherDWCostItem = (DayWorkCostItem) oItem;
				//如果相同，则添加至主项中
				DayWorkCostItem sameDWCI = containsDayWorkCostItem(otherDWCostItem,allDayWorkCostItems);
				//没有则直接添加，有则合并
				if(sameDWCI == null){
					dayWorkCost.add(otherDWCostItem);
					allDayWorkCostItems.add(otherDWCostItem);
				}else{
					combineDayWorkCostItem(otherDWCostItem,sameDWCI);
				}
			}
		}
	}


	/**
	 * Merges the children of two matching day-work items. A source child with no match under the
	 * target is appended; a matching one adds its quantity. Example: a target child with qty 2 and
	 * a matching source child with qty 3 leave the target child at 5. A source item without
	 * children changes nothing.
	 */
	private static void combineDayWorkCostItem(DayWorkCostItem otherDWCostItem,
			DayWorkCostItem sameDWCI) {
		if(!otherDWCostItem.hasChildren())
			return ;
		List<BaseItem> mainChildren = new ArrayList<BaseItem>();
		if(sameDWCI.hasChildren())
			mainChildren.addAll(sameDWCI.getChildren());
		List<BaseItem> otherChildren = otherDWCostItem.getChildren();
		for(BaseItem baseItem : otherChildren){
			DayWorkCostItem otherDWCI = (DayWorkCostItem) baseItem;
			DayWorkCostItem sDWCI = containsDayWorkCostItem(otherDWCI,mainChildren);
			if(sDWCI == null){
				sameDWCI.add(otherDWCI);
				mainChildren.add(otherDWCI);
			}else{
				double totalQty = sDWCI.getQty() + otherDWCI.getQty() ;
				sDWCI.setQty(totalQty);
			}
		}
	}


	/**
	 * Linear search returning the first list item that isSameItem reports equal, or null for an
	 * empty list or no match. List order decides which of several equal items wins.
	 */
	private static DayWorkCostItem containsDayWorkCostItem(
			DayWorkCostItem otherDWCostItem, List<BaseItem> allDayWorkCostItems) {
		if(CollectionUtil.isEmpty(allDayWorkCostItems))
			return null ;
		for(BaseItem baseItem: allDayWorkCostItems){
			DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) baseItem;
			if(dayWorkCostItem.isSameItem(otherDWCostItem)){
				return dayWorkCostItem ;
			}
		}
		return null;
	}


	/**
	 * Works on the local list only. It drops every DayWorkCost without children so the caller
	 * skips them. Each remaining top-level item with a non-zero quantity or price gets a new
	 * DayWorkCostItem, filled by assign() from it, added as its own child; items with both zero
	 * are passed over. These children are what combineDayWorkCostItem later sums by quantity.
	 */
	private static void createDayWorkCostItemIfNeed(List<DayWorkCost> dayCosts) {
		Iterator<DayWorkCost> iterator = dayCosts.iterator();
		while(iterator.hasNext()){
			DayWorkCost dayWorkCost = iterator.next();
			List<BaseItem> children = dayWorkCost.getChildren();
			if(CollectionUtil.isEmpty(children)){
				// iterator.remove lets the list shrink while it is walked; this can also drop the
				// target cost when it has no children.
				iterator.remove();
				continue ;
			}
			//确保有一个对象，用于合并
			for(BaseItem baseItem : children){
				DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) baseItem;
				//pass 0 qty && 0 price;
				if(NumberUtil.doubleIsZero(dayWorkCostItem.getQty()) 
						&& NumberUtil.doubleIsZero(dayWorkCostItem.getPrice())){
					continue ;
				}
				//创建一个复制本项的子项
				DayWorkCostItem item2Add = new DayWorkCostItem();
				item2Add.assign(dayWorkCostItem);
				dayWorkCostItem.add(item2Add);
			}
		}
	}


	/**
	 * Applies the same match-and-sum rule as combineZygczgCost to the contractor tables.
	 */
	private static void combineContractorCost(CostTab contractorCost,
			List<SpecListing> otherSpecListings, Project project) {
		List<CalcCostItem> otherItems = collectOtherContractorItem(otherSpecListings) ;
		List<BaseItem> mainItems = contractorCost.getChildren() ;
		List<BaseItem> allItems = new ArrayList<BaseItem>();
		if(!CollectionUtil.isEmpty(mainItems))
			allItems.addAll(mainItems);
		//遍历所有其他分部费
		for(CalcCostItem aotherItem : otherItems){
			//是否都不相等
			boolean addToMain = true ;
			//遍历所有合并分部费,寻找可合并的
			for(BaseItem baseItem : allItems ){
				CalcCostItem bitem = (CalcCostItem) baseItem;
				//如果相等，则合并
				if(isSameItem(aotherItem,bitem)){
					//已合并了，不用再加到主分部里
					addToMain = false ;
					//如果表达式不是纯数字，则不允许合并
					if(!NumberUtil.isDouble(bitem.getBaseExpression()))
						continue ;
					//相加
					BigDecimal bigTotal = new BigDecimal(StringUtil.null2Str0(Double.valueOf(bitem.getBaseValue())));
					bigTotal = bigTotal.add(new BigDecimal(StringUtil.null2Str0(Double.valueOf(aotherItem.getBaseValue()))));
					//合并项合计值重设
					bitem.setTotal(bigTotal.doubleValue());
					bitem.setBaseExpression(StringUtil.formatDoubleValue(bigTotal.doubleValue()));
					//重算
					bitem.calc(project.getProjectParam());
					//找到合适项已合并，后面的不再处理
					break ;
				}
			}
			//未合并则加到主分部里
			if(addToMain){
				contractorCost.add(aotherItem);
				allItems.add(aotherItem);
			}
		}
		
	}


	/**
	 * Gathers, in listing order, every CalcCostItem child of the given listings' contractor
	 * tables, skipping tables with no children and children of other types.
	 */
	private static List<CalcCostItem> collectOtherContractorItem(
			List<SpecListing> otherSpecListings) {
		List<CalcCostItem> calcCostItems = new ArrayList<CalcCostItem>();
		for(SpecListing specListing : otherSpecListings){
			CostTab contractorCost = specListing.getContractorCost();
			List<BaseItem> children = contractorCost.getChildren();
			if(CollectionUtil.isEmpty(children)) continue ;
			for(BaseItem baseItem : children){
				if(!(baseItem instanceof CalcCostItem))
					continue ;
				calcCostItems.add((CalcCostItem) baseItem);
			}
		}
		return calcCostItems ;
	}


	/**
	 * Applies the same match-and-sum rule as combineZygczgCost to the interim tables.
	 */
	private static void combineInterimCost(CostTab interimCost,
			List<SpecListing> otherSpecListings, Project project) {
		List<CalcCostItem> otherItems = collectOtherInterimCostItem(otherSpecListings) ;
		List<BaseItem> mainItems = interimCost.getChildren() ;
		List<BaseItem> allItems = new ArrayList<BaseItem>();
		if(!CollectionUtil.isEmpty(mainItems))
			allItems.addAll(mainItems);
		//遍历所有其他分部费
		for(CalcCostItem aotherItem : otherItems){
			//是否都不相等
			boolean addToMain = true ;
			//遍历所有合并分部费,寻找可合并的
			for(BaseItem baseItem : allItems ){
				CalcCostItem bitem = (CalcCostItem) baseItem;
				//如果相等，则合并
				if(isSameItem(aotherItem,bitem)){
					//已合并了，不用再加到主分部里
					addToMain = false ;
					//如果表达式不是纯数字，则不允许合并
					if(!NumberUtil.isDouble(bitem.getBaseExpression()))
						continue ;
					//相加
					BigDecimal bigTotal = new BigDecimal(StringUtil.null2Str0(Double.valueOf(bitem.getBaseValue())));
					bigTotal = bigTotal.add(new BigDecimal(StringUtil.null2Str0(Double.valueOf(aotherItem.getBaseValue()))));
					//合并项合计值重设
					bitem.setTotal(bigTotal.doubleValue());
					bitem.setBaseExpression(StringUtil.formatDoubleValue(bigTotal.doubleValue()));
					//重算
					bitem.calc(project.getProjectParam());
					//找到合适项已合并，后面的不再处理
					break ;
				}
			}
			//未合并则加到主分部里
			if(addToMain){
				interimCost.add(aotherItem);
				allItems.add(aotherItem);
			}
		}
	}


	/**
	 * Two items count as the same when name, units, work content and remark are equal by
	 * StringUtil.sameStr and the rates are equal by NumberUtil.sameDouble7e. Base values and
	 * totals are not compared, so items differing only in amount merge.
	 */
	public static boolean isSameItem(CalcCostItem item,CalcCostItem item2){
		//名称相同
		if(StringUtil.sameStr(item2.getName(), item.getName())
				//费率相同
				&&NumberUtil.sameDouble7e(item2.getRate(), item.getRate())
				//单位相同
				&&StringUtil.sameStr(item2.getUnits(), item.getUnits())
				//工程内容相同
				&&StringUtil.sameStr(item2.getWorkContent(), item.getWorkContent())
				//备注相同
				&&StringUtil.sameStr(item2.getRemark(), item.getRemark()))
			return true ;
		return false;
	}
	

	/**
	 * Gathers, in listing order, every CalcCostItem child of the given listings' interim tables.
	 */
	private static List<CalcCostItem> collectOtherInterimCostItem(
			List<SpecListing> otherSpecListings) {
		List<CalcCostItem> calcCostItems = new ArrayList<CalcCostItem>();
		for(SpecListing specListing : otherSpecListings){
			CostTab interimCost = specListing.getInterimCost();
			List<BaseItem> children = interimCost.getChildren();
			if(CollectionUtil.isEmpty(children)) continue ;
			for(BaseItem baseItem : children){
				if(!(baseItem instanceof CalcCostItem))
					continue ;
				calcCostItems.add((CalcCostItem) baseItem);
			}
		}
		return calcCostItems ;
	}


	/**
	 * Gathers, in listing order, every CalcCostItem child of the given listings' ZYGCZG tables.
	 */
	private static List<CalcCostItem> collectZygczgCostItem(
			List<SpecListing> otherSpecListings) {
		List<CalcCostItem> calcCostItems = new ArrayList<CalcCostItem>();
		for(SpecListing specListing : otherSpecListings){
			CostTab zygczgCost = specListing.getZYGCZGCost();
			List<BaseItem> children = zygczgCost.getChildren();
			if(CollectionUtil.isEmpty(children)) continue ;
			for(BaseItem baseItem : children){
				if(!(baseItem instanceof CalcCostItem))
					continue ;
				calcCostItems.add((CalcCostItem) baseItem);
			}
		}
		return calcCostItems ;
	}


	/**单位工程取费类型来源于分部取费类型*/
	private static void setUnitProjectCostType(UnitProject unitProject,
			List<SpecListing> specListings) {
		// Only the first listing's setup is used; when it has no own CondSet nothing moves and the
		// unit keeps its current setup.
		SpecListing specListing = specListings.get(0);
		//无自定义取费，则直接返回
		if(!specListing.hasOwnCondSet())
			return ;
		
		CondSet condSet = specListing.getCondSet();
		CostTab costTemplate = specListing.getCostTabTemplate();
		String costTabSchemeName = specListing.getCostTabSchemeName();
		IRateTable rateTable = specListing.getRateTable();
		//分部转单位工程
		unitProject.setCondSet(condSet);
		unitProject.setCostTemplate(costTemplate);
		unitProject.setCostTabSchemeName(costTabSchemeName);
		unitProject.setRateTable(rateTable);
		//分部部分信息置空
		specListing.setCondSet(null);
		specListing.setRateRules(null);
		specListing.setCostTemplate(null);
		specListing.setRateTable(null);
	}


	/**处理机械
	 * 1、将其余分部的机械全部移至第一个分部下；
	 * 2、机械统计数据整合*/
	private static void dealWithUserEquipment(UnitProject unitProject,
			List<UserEquipment> userEquipments) {
		// Moves user equipment from listings 1..n-1 to listing 0. It must run before those
		// listings are removed from the unit, since occurIn and movePath read them. It does
		// nothing for a null unit, no equipment, or a single listing.
		if(unitProject==null || CollectionUtil.isEmpty(userEquipments))
			return ;
		List<BaseItem> bList = unitProject.getChildren();
		List<SpecListing> sList = TypeCastUtil.filterAndCastToType(bList, SpecListing.class);
		int len = sList.size() ;
		if(CollectionUtil.isEmpty(sList) || len == 1)
			return ;
		SpecListing newSpecListing = sList.get(0);
		for(UserEquipment ue : userEquipments){
			// For each later listing in which this equipment occurs, its path is moved to the
			// first listing and the usage quantity stored under that listing's id is removed.
			MaterialUsage mUsage = ue.getUsage() ;
			boolean occur = false ;
			//遍历后续分部，移动其中机械并删除其统计数据
			for(int i = 1 ; i < len ; i++){
				SpecListing specListing = sList.get(i);
				if(ue.occurIn(specListing)){
					//说明出现过
					occur = true ;
					ue.movePath(specListing, newSpecListing);//移动路径
					//删除其统计数据
					mUsage.removeQty(specListing.getId());
				}
			}
			//如果有其余分部引用了本机械，则需要移动统计数据
			if(occur){
				// When the equipment occurred in any later listing, the first listing's usage is
				// set to the quantity stored under the unit project's id. Equipment seen only in
				// the first listing keeps its usage.
				mUsage.setQty(newSpecListing.getId(), mUsage.getQty(unitProject.getId()));
			}
		}
	}


	/**分部变标题
	 * 1、只有一个分部则直接分部变标题即可；
	 * 2、第一个分部的项目归第一个章节下，其余分部项目全部移至第一个分部并从属于各自的标题；
	 * 3、保留或清除合价控制价*/
	private static void createCaptionBySpec(List<SpecListing> specListings,
			boolean isKeepCtrlTotal) {
		// Turns each spec listing into a level-0 caption inside the first listing. The first
		// listing's own items stay put, under an "L01" caption inserted at index 0 of its FX and,
		// when it has content, of its CS. Every later listing gets a caption appended to the first
		// listing's FX and CS, followed by all its children. firNum and qdNum count captions per
		// side, so codes run on: three listings with content give L01, L02 and L03. If the first
		// CS is empty, the next CS caption is L01.
		SpecListing firstSpecListing = specListings.get(0);
		String chapterName = firstSpecListing.getName() ;//章节名称
		int firNum = 0 ;//分部工程第几个分部了
		int qdNum = 0 ;//清单计价第几个分部了
		// The casts require FX to be a GrpListing and CS a StepCost.
		GrpListing firstGrpListing =(GrpListing) firstSpecListing.getObjectByName("FX") ;
		StepCost firstStepCost = (StepCost) firstSpecListing.getObjectByName("CS");
		//新建分部标题，并加入分部工程
		Caption caption = createCaption("L01", chapterName);
		firstGrpListing.insert(0, caption);
		// Only this FX caption gets buildCaptionGCTZ, before updateGCTZ copies the temp name and
		// GCTZ from the first listing; the CS caption gets neither.
		YJBABuilder.buildCaptionGCTZ(caption);
		updateGCTZ(caption,firstSpecListing);
		firNum++ ;
		//如果清单计价是空的，则不创建了
		if(hasChildren(firstStepCost)){
			caption = createCaption("L01", chapterName);
			firstStepCost.insert(0, caption);
			qdNum++ ;
		}
		// A single listing stops here, so its control totals are neither summed nor cleared.
		int ssize = specListings.size();
		//只有一个分部则，以后处理直接结束
		if(ssize == 1)
			return  ;
		
		//合价控制价收集map
		Map<String,Double> ctrlTotalMap = new HashMap<String,Double>();
		//遍历所有其余分部工程，将其内容移至第一个分部工程
		for(int i = 1 ; i < ssize ; i++){
			SpecListing specListing = specListings.get(i);
			//保留单价，合价，则其他需要收集合计
			if(isKeepCtrlTotal){
				// Each later listing's control totals are added into the map under keys made from
				// item code and table code.
				sumOtherCtrlTotal(specListing,ctrlTotalMap);
			}
			String captionName = specListing.getName() ;
			//移至第一个分部工程的分部分项下
			BaseItem fxlc = (BaseItem) specListing.getObjectByName("FX");
			firNum = moveAndAddChildren(fxlc,firstGrpListing,firNum,captionName,specListing);
			//处理清单计价
			BaseItem qdjj = (BaseItem) specListing.getObjectByName("CS");
			qdNum = moveAndAddChildren(qdjj,firstStepCost,qdNum,captionName,specListing);
		}
		//保留单价，则其他需要设置合计
		if(isKeepCtrlTotal){
			// With isKeepCtrlTotal, the summed totals are added to the first listing's matching
			// items; otherwise every control total in the first listing is set to 0.
			combineCtrlTotal(firstSpecListing,ctrlTotalMap);
		}else
			clearCtrlTotal(firstSpecListing);
	}


	/**
	 * Sets the control total to 0 on each CalcCostItem directly under the listing's CS table and
	 * its own cost tables, as returned by getCostTabList.
	 */
	private static void clearCtrlTotal(SpecListing specListing) {
		//所有CostTab
		List<CostTab> costTabs = getCostTabList(specListing);
		if(CollectionUtil.isEmpty(costTabs)) return ;
		//遍历所有costTab，清空其合价控制价
		for(CostTab costTab : costTabs){
			List<BaseItem> bChildren = costTab.getChildren() ;
			List<CalcCostItem> cItems = TypeCastUtil.filterAndCastToType(bChildren, CalcCostItem.class);
			if(CollectionUtil.isEmpty(cItems)) continue ;
			for(CalcCostItem citem : cItems){
				citem.setCtrlTotal(0);
			}
		}
	}


	/**
	 * Adds the collected totals onto the first listing's items, keyed "code_tablecode". Example:
	 * item "A1" in table "F1" holds 100, and the map holds 50 for "A1_F1" (30 and 20 from two
	 * other listings), giving 150, rounded by roundFloatTo at 7. Keys with no matching item in the
	 * first listing are not carried over.
	 */
	private static void combineCtrlTotal(SpecListing specListing,Map<String,Double> ctrlTotalMap) {
		//所有CostTab
		List<CostTab> costTabs = getCostTabList(specListing);
		if(CollectionUtil.isEmpty(costTabs) || ctrlTotalMap.isEmpty()) return ;
		//遍历所有costTab，累加其合计值
		for(CostTab costTab : costTabs){
			List<BaseItem> bChildren = costTab.getChildren() ;
			List<CalcCostItem> cItems = TypeCastUtil.filterAndCastToType(bChildren, CalcCostItem.class);
			if(CollectionUtil.isEmpty(cItems)) continue ;
			String costTabCode = costTab.getCode();
			for(CalcCostItem citem : cItems){
				String curCKey = citem.getCode()+"_"+costTabCode ;
				double otherCtrlTotal = NumberUtil.getDoubleValue(ctrlTotalMap.get(curCKey));
				//合价保留7位
				otherCtrlTotal = FuncMath.roundFloatTo(citem.getCtrlTotal()+otherCtrlTotal,7);
				//只需在原有基础上，加上其他的即可
				citem.setCtrlTotal(otherCtrlTotal);
			}
		}
	}


	/**
	 * Items with the same code in tables with the same code across several listings accumulate
	 * into one map entry.
	 */
	private static void sumOtherCtrlTotal(SpecListing specListing,Map<String,Double> ctrlTotalMap) {
		//所有CostTab
		List<CostTab> costTabs = getCostTabList(specListing);
		if(CollectionUtil.isEmpty(costTabs)) return ;
		//遍历所有costTab，累加其合计值
		for(CostTab costTab : costTabs){
			List<BaseItem> bChildren = costTab.getChildren() ;
			List<CalcCostItem> cItems = TypeCastUtil.filterAndCastToType(bChildren, CalcCostItem.class);
			if(CollectionUtil.isEmpty(cItems)) continue ;
			String costTabCode = costTab.getCode();
			for(CalcCostItem citem : cItems){
				String curCKey = citem.getCode()+"_"+costTabCode ;
				Double ctrlTotal = ctrlTotalMap.get(curCKey);
				ctrlTotalMap.put(curCKey, citem.getCtrlTotal()+NumberUtil.getDoubleValue(ctrlTotal));
			}
		}
	}
	
	/**
	 * Returns the CS table first, when CS is a StepCost with a non-null table, followed by the
	 * listing's own cost tables. It returns null only for a null listing, and an empty list when
	 * the listing has neither.
	 */
	public static List<CostTab> getCostTabList(SpecListing specListing){
		if(specListing == null) return null ;
		List<CostTab> costTabList = new ArrayList<CostTab>() ;
		//处理清单计价
		IScript cst = specListing.getObjectByName("CS");
		if(cst instanceof StepCost){
			CostTab ct = ((StepCost)cst).getCostTab();
			if(ct!=null) costTabList.add(ct) ;
		}
		//获取分部的所有费用表
		List<CostTab> quotaCostTabs = specListing.getCostTabList();
		if(!CollectionUtil.isEmpty(quotaCostTabs)){
			costTabList.addAll(quotaCostTabs);
		}
		return costTabList ;
	}


	/**将一个节点下所有子节点移至新父节点下，并处理清单计价 */
	private static int moveAndAddChildren(BaseItem srcOwner, BaseItem newOwner,
			int num,String captionName,SpecListing specListing) {
		// Puts a new caption under newOwner, moves all of srcOwner's children after it, and
		// returns the updated caption count. A null source, or a StepCost without content by
		// hasChildren, adds nothing and keeps num. Any other source without children still gets
		// its caption.
		if(srcOwner == null) return num ;
		if(srcOwner instanceof StepCost){
			//清单计价无内容，则不处理
			if(!hasChildren((StepCost)srcOwner))
				return num ;
		}
		//新建分部标题，并加入分部工程
		num++ ;
		// num is raised before the code is built, so after the first listing's L01 the next
		// caption here is L02.
		String captionCode = genCaptionCode(num);
		Caption caption = createCaption(captionCode, captionName);
		updateGCTZ(caption,specListing);
		newOwner.add(caption);
		//将其余分部工程全部移至第一个分部工程下
		List<BaseItem> otherChildren = srcOwner.getChildren();
		if(CollectionUtil.isEmpty(otherChildren))
			return num ;
		for(BaseItem subItem : otherChildren){
			// Children are appended in order after the caption, so they sit under it. The source
			// list is cleared only after the loop, since clearing during it would break the
			// iteration.
			newOwner.add(subItem);
		}
		otherChildren.clear();
		return num ;
	}


	/**
	 * For a quota-pricing StepCost, content means at least one Quota from getChildrenByClass, and
	 * other children alone do not count. For other pricing types, any child counts.
	 */
	private static boolean hasChildren(StepCost stepCost) {
		if(CostItemUtil.isQuotaPricingType(stepCost)){
			List<Quota> quotas = stepCost.getChildrenByClass(Quota.class);
			return !CollectionUtil.isEmpty(quotas);
		}
		return stepCost.hasChildren();
	}


	/**
	 * Pads to two digits: 3 gives "L03", 12 gives "L12", 100 gives "L100".
	 */
	private static String genCaptionCode(int num) {
		return "L"+(num<10?"0":"")+ num ;
	}


	private static Caption createCaption(String captionCode,
			String captionName) {
		Caption caption = new Caption();
		caption.setCode(captionCode);
		caption.setName(captionName) ;
		// Level 0 is the level that deleteAllCaptions matches when the structure is switched back.
		caption.setLevel(0);
		return caption;
	}


	/**切换成分部工程*/
	@SuppressWarnings("unchecked")
	public static void switch2SpecCost(Project project,boolean redoFallEffect, 
			boolean keepCtrlPrice, boolean splitQTXMF) {
		beforeSwitch(project,false);
		// Unit projects here come from getChildrenByClass.
		List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if(CollectionUtil.isEmpty(unitProjects))
			return ;
		//如果不保留辅助，则辅助分列转独立存在
		if(!redoFallEffect)
			unlinkAllFallEffect(project);
		// Backups are made from each unit's first listing before createSpecByCaptions changes it.
		// They are handed to CtrlPriceBackupData.dealWithCtrlTotal only after the single calc
		// below.
		List<CtrlPriceBackupData> ctrlPriceBackupDatas = new ArrayList<CtrlPriceBackupData>();
		//遍历单位工程
		for(UnitProject unitProject : unitProjects){
			List<SpecListing> specListings = TypeCastUtil.filterAndCastToType(unitProject.getChildren(), SpecListing.class);
			//分部为空则无需执行切换操作
			if(CollectionUtil.isEmpty(specListings))
				continue ;
			//备份或清除第一个分部的合价控制价
			SpecListing firstSpecListing = specListings.get(0);
			if(keepCtrlPrice){
				CtrlPriceBackupData data = new CtrlPriceBackupData(unitProject, firstSpecListing);
				ctrlPriceBackupDatas.add(data);
			}else{
				// Without keepCtrlPrice, the first listing's control totals are cleared before its
				// cost tables are cloned into new listings.
				clearCtrlTotal(firstSpecListing);
			}
			//标题变分部
			createSpecByCaptions(unitProject,firstSpecListing);
			//重算分列关系
			if(redoFallEffect)
				redoFallEffect(unitProject);
		}
		//重新计算
		calc(project);
		if(keepCtrlPrice){
			CtrlPriceBackupData.dealWithCtrlTotal(ctrlPriceBackupDatas);
		}
		// splitQTXMF reads unit and listing totals, so it must follow calc. It recalculates
		// internally too, and the whole project is recalculated once more afterwards.
		if(splitQTXMF){
			//处理其他费，其他费在分部费的体现形式为标题，默认其他费均为清单项目，控制价有组价信息，需进行拆分
			splitQTXMF(unitProjects);
			//重新计算
			project.calc();
		}
	}
	

	/**拆分分部费
	 * 1、先将第一个分部的3种费用备份出来，并在该分部中清空；
	 * 2、重新计算，使其合计值更新为实际值
	 * 3、按合计值比例逐一分配其他分部*/
	private static void splitQTXMF(List<UnitProject> unitProjects) {
		// Handles units with two or more listings only. The first listing's interim, contractor
		// and ZYGCZG tables are cloned as backups and cleared, and the listing is recalculated so
		// its totals and the unit's exclude those items. Each backup is then spread over all
		// listings, the first included, by share of the unit total.
		for(UnitProject unitProject : unitProjects){
			List<SpecListing> specListings = unitProject.getChildrenByClass(SpecListing.class);
			int ssize = specListings.size();
			if(CollectionUtil.isEmpty(specListings) || ssize == 1 ){
				continue ;
			}
			SpecListing firstSpecListing = specListings.get(0);
			//临时材料费
			CostTab interimCost = null;
			try {
				CostTab reInterimCost = firstSpecListing.getInterimCost();
				// A CloneNotSupportedException skips clear() for that table and only prints a
				// stack trace.
				interimCost = reInterimCost.clone();	//备份
				reInterimCost.clear();	//清空
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			//商承包费
			CostTab contractorCost = null;
			try {
				CostTab reContractorCost = firstSpecListing.getContractorCost();
				contractorCost = reContractorCost.clone() ;//备份
				reContractorCost.clear();	//清空
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			//总承包服务费
			CostTab zygczgCost = null;
			try {
				CostTab reZygczgCost = firstSpecListing.getZYGCZGCost();
				zygczgCost = reZygczgCost.clone() ;//备份
				reZygczgCost.clear();	//清空
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			//刷新，使该分部合计值变为实际值
			firstSpecListing.calcNotify(firstSpecListing, IMessage.MsgType.DOWNMSG_TYPE);
			firstSpecListing.calcNotify(firstSpecListing, IMessage.MsgType.UPMSG_TYPE);
			Project project = (Project) firstSpecListing.getRoot();
			project.calc();
			
			// ratewm, the unit total after recalculation, is the denominator of every share; each
			// listing's own total is its numerator.
			double ratewm = unitProject.getTotal();
			//分配其他分部
			//临时材料费
			splitInterimCost(interimCost,specListings,ratewm);
			//商承包费
			splitContractorCost(contractorCost,specListings,ratewm);
			//总承包服务费
			splitZYGCZGCost(zygczgCost,specListings,ratewm);
		}
	}
	

	/**
	 * Spreads the backed-up ZYGCZG items over every listing of the unit. Each listing's table is
	 * cleared, refilled with clones of the items, and its total recorded. Every listing but the
	 * last gets each item's base value times total/ratewm, rounded down by roundFloorTo at -2; the
	 * last gets what remains. Example, rounding aside: base 100 with totals 500, 300 and 200 out
	 * of 1000 gives 50, 30 and 100-50-30=20.
	 */
	private static void splitZYGCZGCost(CostTab zygczgCost,
			List<SpecListing> otherSpecListings,double ratewm) {
		// _sum[j] is paired with the j-th CalcCostItem of each refilled table, so the clones must
		// keep the backup's order.
		List<CalcCostItem> cciList = zygczgCost.getChildrenByClass(CalcCostItem.class);
		//辅助参数，临时值为第一个分部，分配完成，临时值为最后一个分部
		Tuples<CostTab,Double> tuples = Tuples.create();
		for(SpecListing specListing : otherSpecListings){
			//每次均清空，然后添加新的
			CostTab curCostTab = specListing.getZYGCZGCost();
			curCostTab.clear();
			addItem2OtherCost(curCostTab,cciList);
			// Tables are refilled before the empty check, so with no items every listing still
			// ends with a cleared table.
			tuples.add(curCostTab, specListing.getTotal());
		}
		//无子项，则无需后续操作
		if(CollectionUtil.isEmpty(cciList))
			return ;
		//所有计算项累积值，最后一个需取其值
		List<Double> _sum = new ArrayList<Double>();
		for(CalcCostItem citem : cciList){
			_sum.add(citem.getBaseValue());
		}
		int tupleSize = tuples.size();
		//遍历剩余的所有分部
		for(int i = 0 ; i < tupleSize-1 ; i++){
			Tuple<CostTab, Double> ctTuple = tuples.get(i);
			CostTab costTab = ctTuple.left() ;
			List<CalcCostItem> citems = costTab.getChildrenByClass(CalcCostItem.class);
			//分配比例
			double tmpRate = 1 ;
			//合价都为0，则有几个分部，就平分几份
			if(!NumberUtil.doubleIsZero(ratewm)){
				// With ratewm zero each share is 1/tupleSize. For three listings, the first two
				// get a third each and the last gets the remainder.
				tmpRate = ctTuple.right()/ratewm;
			}else
				tmpRate = 1.0/tupleSize ;//合价都为0，直接平分
			//遍历每一项，按比例计算
			for(int j = 0 ; j < citems.size() ; j++){
				CalcCostItem tmpCostItem = citems.get(j);
				//根据基数计算基价
				double tmpVar = FuncMath.roundFloorTo(tmpCostItem.getBaseValue()*tmpRate, -2);
				//表达式为纯数字时才直接设置
				if(NumberUtil.isDouble(tmpCostItem.getBaseExpression())){
					// Only plain-number expressions are overwritten; a formula expression keeps
					// its text, yet its computed share is still subtracted from the remainder.
					tmpCostItem.setBaseExpression(StringUtil.formatDoubleValue(tmpVar));
				}
				//剩余值减去
				BigDecimal bigV = new BigDecimal(StringUtil.null2Str0(_sum.get(j)));
				bigV = bigV.subtract(new BigDecimal(StringUtil.null2Str0(Double.valueOf(tmpVar))));
				_sum.set(j, bigV.doubleValue());
			}
		}
		Tuple<CostTab, Double> lastTuple = tuples.get(tupleSize-1);
		List<CalcCostItem> lastCitems = lastTuple.left().getChildrenByClass(CalcCostItem.class);
		for(int j = 0 ; j < lastCitems.size() ; j++){
			CalcCostItem lastTmpCostItem = lastCitems.get(j);
			// The last listing's value is the remainder, rounded by roundFloatTo rather than
			// rounded down, and set as its total.
			double lastVar = FuncMath.roundFloatTo(_sum.get(j), -2);
			lastTmpCostItem.setTotal(lastVar);
			//表达式为纯数字时才直接设置
			if(NumberUtil.isDouble(lastTmpCostItem.getBaseExpression())){
				lastTmpCostItem.setBaseExpression(StringUtil.formatDoubleValue(lastVar));
			}
		}
	}


	/**
	 * Follows the same scheme as splitZYGCZGCost, but also sets each non-last item's total to its
	 * share.
	 */
	private static void splitInterimCost(CostTab interimCost,
			List<SpecListing> otherSpecListings, double ratewm) {
		List<CalcCostItem> cciList = interimCost.getChildrenByClass(CalcCostItem.class);
		//辅助参数，临时值为第一个分部，分配完成，临时值为最后一个分部
		Tuples<CostTab,Double> tuples = Tuples.create();
		for(SpecListing specListing : otherSpecListings){
			//每次均清空，然后添加新的
			CostTab curCostTab = specListing.getInterimCost();
			curCostTab.clear();
			addItem2OtherCost(curCostTab,cciList);
			tuples.add(curCostTab, specListing.getTotal());
		}
		//无子项，则无需后续操作
		if(CollectionUtil.isEmpty(cciList))
			return ;
		//所有计算项累积值，最后一个需取其值
		List<Double> _sum = new ArrayList<Double>();
		for(CalcCostItem citem : cciList){
			_sum.add(citem.getBaseValue());
		}
		int tupleSize = tuples.size();
		//遍历剩余的所有分部
		for(int i = 0 ; i < tupleSize-1 ; i++){
			Tuple<CostTab, Double> ctTuple = tuples.get(i);
			CostTab costTab = ctTuple.left() ;
			List<CalcCostItem> citems = costTab.getChildrenByClass(CalcCostItem.class);
			//分配比例
			double tmpRate = 1 ;
			//合价都为0，则有几个分部，就平分几份
			if(!NumberUtil.doubleIsZero(ratewm)){
				tmpRate = ctTuple.right()/ratewm;
			}else
				tmpRate = 1.0/tupleSize ;//合价都为0，直接平分
			//遍历每一项，按比例计算
			for(int j = 0 ; j < citems.size() ; j++){
				CalcCostItem tmpCostItem = citems.get(j);
				//根据基数计算基价
				double tmpVar = FuncMath.roundFloorTo(tmpCostItem.getBaseValue()*tmpRate, -2);
				tmpCostItem.setTotal(tmpVar);
				//表达式为纯数字时才直接设置
				if(NumberUtil.isDouble(tmpCostItem.getBaseExpression())){
					tmpCostItem.setBaseExpression(StringUtil.formatDoubleValue(tmpVar));
				}
				//剩余值减去
				BigDecimal bigV = new BigDecimal(StringUtil.null2Str0(_sum.get(j)));
				bigV = bigV.subtract(new BigDecimal(StringUtil.null2Str0(Double.valueOf(tmpVar))));
				_sum.set(j, bigV.doubleValue());
			}
		}
		Tuple<CostTab, Double> lastTuple = tuples.get(tupleSize-1);
		List<CalcCostItem> lastCitems = lastTuple.left().getChildrenByClass(CalcCostItem.class);
		for(int j = 0 ; j < lastCitems.size() ; j++){
			CalcCostItem lastTmpCostItem = lastCitems.get(j);
			double lastVar = FuncMath.roundFloatTo(_sum.get(j), -2);
			lastTmpCostItem.setTotal(lastVar);
			//表达式为纯数字时才直接设置
			if(NumberUtil.isDouble(lastTmpCostItem.getBaseExpression())){
				lastTmpCostItem.setBaseExpression(StringUtil.formatDoubleValue(lastVar));
			}
		}
		
	}


	/**
	 * Follows the same scheme for contractor items. Items named "甲供材料" are skipped in both passes
	 * and keep their cloned values in every listing, and here the remainder is reduced with plain
	 * double arithmetic.
	 */
	@SuppressWarnings("unchecked")
	private static void splitContractorCost(CostTab contractorCost,
			List<SpecListing> otherSpecListings,double ratewm) {
		List<CalcCostItem> cciList = contractorCost.getChildrenByClass(CalcCostItem.class);
		//辅助参数，临时值为第一个分部，分配完成，临时值为最后一个分部
		Tuples<CostTab,Double> tuples = Tuples.create();
		for(SpecListing specListing : otherSpecListings){
			//每次均清空，然后添加新的
			CostTab curCostTab = specListing.getContractorCost();
			curCostTab.clear();
			addItem2OtherCost(curCostTab,cciList);
			tuples.add(curCostTab, specListing.getTotal());
		}
		//无子项，则无需后续操作
		if(CollectionUtil.isEmpty(cciList))
			return ;
		//所有计算项累积值，最后一个需取其值
		List<Double> _sum = new ArrayList<Double>();
		for(CalcCostItem citem : cciList){
			_sum.add(citem.getBaseValue());
		}
		int tupleSize = tuples.size();
		//遍历剩余的所有分部
		for(int i = 0 ; i < tupleSize-1 ; i++){
			Tuple<CostTab, Double> ctTuple = tuples.get(i);
			CostTab costTab = ctTuple.left() ;
			List<CalcCostItem> citems = costTab.getChildrenByClass(CalcCostItem.class);
			//分配比例
			double tmpRate = 1 ;
			//合价都为0，则有几个分部，就平分几份
			if(!NumberUtil.doubleIsZero(ratewm)){
				tmpRate = ctTuple.right()/ratewm;
			}else
				tmpRate = 1.0/tupleSize ;//合价都为0，直接平分
			//遍历每一项，按比例计算
			for(int j = 0 ; j < citems.size() ; j++){
				CalcCostItem tmpCostItem = citems.get(j);
				if("甲供材料".equals(tmpCostItem.getName())) continue ;
				//根据基数计算基价
				double tmpVar = FuncMath.roundFloorTo(tmpCostItem.getBaseValue()*tmpRate, -2);
				//表达式为纯数字时才直接设置
				if(NumberUtil.isDouble(tmpCostItem.getBaseExpression())){
					// For non-last listings the expression text comes from StringUtil.null2Str0,
					// not formatDoubleValue.
					tmpCostItem.setBaseExpression(StringUtil.null2Str0(tmpVar));
				}
				//剩余值减去
				_sum.set(j,_sum.get(j)-tmpVar);				
			}
		}
		Tuple<CostTab, Double> lastTuple = tuples.get(tupleSize-1);
		List<CalcCostItem> lastCitems = lastTuple.left().getChildrenByClass(CalcCostItem.class);
		for(int j = 0 ; j < lastCitems.size() ; j++){
			CalcCostItem lastTmpCostItem = lastCitems.get(j);
			if("甲供材料".equals(lastTmpCostItem.getName())) continue ;
			double lastVar = FuncMath.roundFloatTo(_sum.get(j), -2);
			lastTmpCostItem.setTotal(lastVar);
			//表达式为纯数字时才直接设置
			if(NumberUtil.isDouble(lastTmpCostItem.getBaseExpression())){
				lastTmpCostItem.setBaseExpression(StringUtil.formatDoubleValue(lastVar));
			}
		}
		
	}
	

	/**
	 * Appends a clone of each item to the table in order. A CloneNotSupportedException ends the
	 * loop, leaving only the clones added so far, and just prints a stack trace.
	 */
	private static void addItem2OtherCost(CostItem curCostTab,
			List<? extends CostItem> cciList) {
		if(CollectionUtil.isEmpty(cciList)) return ;
		try {
			for(CostItem ci : cciList){
				CostItem curCostItem = ci.clone();
				curCostTab.add(curCostItem);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}


	/**重新分列算法*/
	@SuppressWarnings("unchecked")
	private static void redoFallEffect(UnitProject unitProject) {
		// Rebuilds fall-effect links only for the quotas found under this unit.
		List<BaseItem> bList = unitProject.getChildItemByClass(new Class[]{Quota.class});
		FallEffectOperator.redoFallEffect(TypeCastUtil.filterAndCastToType(bList, Quota.class));
	}

	/**标题变分部
	 * 1、将第一个章节内容全部放入第一个分部下；
	 * 2、后续所有标题，均新建一个分部，并将下属的所有项目移至新的分部下。*/
	private static void createSpecByCaptions(UnitProject unitProject,
			SpecListing firstSpecListing) {
		//标题变分部工程
		GrpListing grpListing =(GrpListing) firstSpecListing.getObjectByName("FX");
		// Reads the captions that CalcUtil.getItems returns for 0 under FX and CS, cast down to
		// Caption; when both sides have none, nothing changes. The first FX caption renames the
		// first listing and each other FX caption becomes a new listing. Each CS caption's items
		// go to the listing with the same name, or to a new one. Level-0 captions are then deleted
		// from the first listing.
		List<Caption> fbCaptions = CollectionUtil.castDown(CalcUtil.getItems(grpListing, 0),Caption.class);
		StepCost stepCost = (StepCost) firstSpecListing.getObjectByName("CS");
		List<Caption> qdCaptions = CollectionUtil.castDown(CalcUtil.getItems(stepCost, 0),Caption.class);
		if(CollectionUtil.isEmpty(fbCaptions) && CollectionUtil.isEmpty(qdCaptions))
			return ;
		//存储分部名称与分部的映射关系，用于分部标题处理
		Tuples<String, SpecListing> grpListingTuples = Tuples.create() ;
		//分部标题转分部
		if(!CollectionUtil.isEmpty(fbCaptions)){
			//第一个标题变为第一个分部
			Caption firstCaption = fbCaptions.get(0);
			String firstCaptionName = firstCaption.getName() ;
			firstSpecListing.setName(firstCaptionName);
			updateGCTZ(firstSpecListing, firstCaption);
			// The name-listing pairs are what CS captions are matched against; the first listing
			// is entered under its new name.
			grpListingTuples.add(firstCaptionName, firstSpecListing);
			//有可能一个分部都没有
			fbCaptions.remove(0);
			// 处理第一个章节下的所有分部
			createSpecByFBCaptions(unitProject,fbCaptions,grpListingTuples,firstSpecListing);
		}else{
			// Here fbCaptions is empty, so the check above guarantees qdCaptions has a first
			// element.
			String firstCaptionName = qdCaptions.get(0).getName() ;
			firstSpecListing.setName(firstCaptionName);
			grpListingTuples.add(firstCaptionName, firstSpecListing);
		}
		//所有清单标题创建分部，并将各分部清单项目移动过去
		createSpecByCSCaptions(unitProject,qdCaptions,grpListingTuples,firstSpecListing);
		//删除第一个分部中与章节相关的分部标题，其余部分则应该保留
		deleteAllCaptions(grpListing);
		//删除第一个分部中所有与章节相关标题
		deleteAllCaptions(stepCost);
	}

	/**
	 * Copies the temp name and GCTZ through YJBAHelper; both switch directions use it.
	 */
	private static void updateGCTZ(CostItem targetCostItem, CostItem srcItem) {
		YJBAHelper.setTempName2CostItem(targetCostItem, YJBAHelper.getTempName(srcItem));
		YJBAHelper.setGCTZ(targetCostItem,YJBAHelper.getGCTZ(srcItem));
	}


	/**清除集合下所有章节标题*/
	private static void deleteAllCaptions(BaseItem parent) {
		// Only level-0 captions are removed, while deeper captions and other items stay;
		// iterator.remove keeps the walk valid.
		List<BaseItem> bChildren = parent.getChildren();
		if(CollectionUtil.isEmpty(bChildren)) return ;
		for(Iterator<BaseItem> it = bChildren.iterator() ; it.hasNext(); ){
			BaseItem tmp = it.next() ;
			if(tmp instanceof Caption && ((Caption)tmp).getLevel()==0){
				it.remove();
			}
		}
		
	}


	/**处理所有分部章节*/
	private static void createSpecByFBCaptions(UnitProject unitProject,
			List<Caption> fbCaptions, Tuples<String, SpecListing> grpListingTuples,SpecListing firstSpecListing) {
		if(CollectionUtil.isEmpty(fbCaptions)) return ;
		// Each caption's related children are recorded before any listing is made or item moved,
		// so every set is taken from the unchanged tree.
		Map<Long,List<BaseItem>> backCaptionsChildrenMap = backupCaptionChildren(fbCaptions);
		for(Caption caption : fbCaptions){
			DocumentDirector doc = new DocumentDirector();
			String captionName = caption.getName();
			// Each remaining caption becomes a new listing named after it. It gets its GCTZ
			// copied, cost tables cloned from the first listing, FX content replaced by the
			// caption's recorded children, and a pair under its name.
			SpecListing newSpecListing = doc.addSpecListing(unitProject,captionName, -1);
			updateGCTZ(newSpecListing,caption);
			//重设分部相关信息
			resetSpecListingCostTabs(firstSpecListing,newSpecListing);
			//移动有关定额并添加相关清单
			BaseItem grpListing = (BaseItem) newSpecListing.getObjectByName("FX");
			moveListingAndQuota(grpListing,backCaptionsChildrenMap.get(caption.getId()));
			grpListingTuples.add(captionName, newSpecListing);
		}
	}
	
	
	/**所有子项层级需多一级*/
	private static void adjustLevelPro(List<BaseItem> items){
		if(CollectionUtil.isEmpty(items)) return ;
		for(BaseItem bi : items){
			if(!(bi instanceof IBaseItemLevelProvider)) continue ;
			IBaseItemLevelProvider tmp = (IBaseItemLevelProvider) bi;
			tmp.setLevel(tmp.getLevel()+1);
		}
	}

	/**处理所有清单章节*/
	private static void createSpecByCSCaptions(UnitProject unitProject,
			List<Caption> qdCaptions, Tuples<String, SpecListing> grpListingTuples,SpecListing firstSpecListing) {
		// CS captions without recorded children are skipped. findSpecListingByName removes the
		// pair it matches, so a second CS caption with the same name gets a new listing.
		if(CollectionUtil.isEmpty(qdCaptions)) return ;
		Map<Long,List<BaseItem>> backCaptionsChildrenMap = backupCaptionChildren(qdCaptions);
		for(Caption caption : qdCaptions){
			List<BaseItem> captionChildren = backCaptionsChildrenMap.get(caption.getId());
			if(CollectionUtil.isEmpty(captionChildren))
				continue ;
			String captionName = caption.getName();
			SpecListing specListing = findSpecListingByName(grpListingTuples,captionName);
			//没找到，则说明该部分只有清单部分无分列部分，则新建分部
			if(specListing == null){
				DocumentDirector doc = new DocumentDirector();
				// A listing created from a CS caption gets cloned cost tables but no GCTZ copy and
				// no pair.
				specListing = doc.addSpecListing(unitProject,captionName, -1);
				//重设分部相关信息
				resetSpecListingCostTabs(firstSpecListing,specListing);
			}
			//移动有关定额并添加相关清单
			BaseItem stepCost = (BaseItem) specListing.getObjectByName("CS");
			// moveListingAndQuota empties the target CS before adding, so the listing's CS ends up
			// holding exactly this caption's recorded children.
			moveListingAndQuota(stepCost,backCaptionsChildrenMap.get(caption.getId()));
		}
		
	}


	/**
	 * Gives the target clones of every cost table of the first listing except the codes "ZLJE",
	 * "ZCBFWF" and "ZYGCZGJ", then a clone of the first listing's CS table. A null listing on
	 * either side makes it do nothing, and the casts require CS to be a StepCost on both.
	 */
	private static void resetSpecListingCostTabs(SpecListing firstSpecListing,
			SpecListing curSpeclListing) {
		if(firstSpecListing == null || curSpeclListing == null)
			return ;
		//分部取费类型重设
		List<CostTab> costTabs = firstSpecListing.getCostTabList();
		for(CostTab costTab : costTabs){
			if(StringUtil.sameStr("ZLJE", costTab.getCode())
					||StringUtil.sameStr("ZCBFWF", costTab.getCode())
					||StringUtil.sameStr("ZYGCZGJ", costTab.getCode())	
					){
				continue ;
			}
			curSpeclListing.setCostTab(CostTabAssembler.cloneCostTab(costTab));
		}
		
		//清单计价
		StepCost firstStepC = (StepCost)firstSpecListing.getObjectByName("CS");
		StepCost curStepC = (StepCost)curSpeclListing.getObjectByName("CS");
		CostTab stepCT = firstStepC.getCostTab();
		curStepC.setCostTab(CostTabAssembler.cloneCostTab(stepCT));
	}


	/**
	 * Maps each caption id to its related children; duplicate ids keep the last caption's list.
	 */
	private static Map<Long,List<BaseItem>> backupCaptionChildren(List<Caption> fbCaptions) {
		Map<Long,List<BaseItem>> map = new HashMap<Long,List<BaseItem>>();
		for(Caption caption : fbCaptions){
			map.put(caption.getId(), caption.getRelatedChildren());
		}
		return map ;
	}


	/**
	 * Returns the first listing whose paired name equals captionName and removes that pair, or
	 * null when none matches.
	 */
	private static SpecListing findSpecListingByName(
			Tuples<String, SpecListing> grpListingTuples, String captionName) {
		SpecListing specListing = null ;
		for(Iterator<Tuple<String, SpecListing>> it = grpListingTuples.iterator() ; it.hasNext(); ){
			Tuple<String, SpecListing> tmp = it.next();
			if(StringUtil.sameStr(captionName, tmp.left())){
				specListing = tmp.right();
				it.remove();
				break ;
			}
		}
		return specListing;
	}
	
	

	private static boolean isCaptionChildrenEmpty(Caption caption) {
		if(CostItemUtil.isQuotaPricingType(caption)){
			return CollectionUtil.isEmpty(caption.getRelatedQuotaChildren());
		}
		return CollectionUtil.isEmpty(caption.getRelatedChildren());
	}
	

	/**将子结点移至新的父结点下
	 * 1、如果新的父结点下有结构，则需先清除
	 * 2、从旧的父结点中移除后加入新的父结点
	 * @param newOwner 后一个父结点
	 * @param children 所有子项
	 */
	private static void moveListingAndQuota(BaseItem newOwner, List<BaseItem> children) {
		// The target's children are detached (owner null) and removed from the last index down, so
		// the indices still to visit stay valid.
		if(CollectionUtil.isEmpty(children)) return ;
		//清空新父结点下所有子项
		if(newOwner.subSize()>0){
			for(int i = newOwner.subSize()-1 ; i >= 0 ;i--){
				BaseItem tmpBI = newOwner.getItem(i) ;
				tmpBI.setOwner(null);
				newOwner.getChildren().remove(i) ;
			}
		}
		//移动部分
		for(BaseItem cItem : children){
			// Each moved item is taken out of its old owner's children before the add, so it is
			// never listed under two owners.
			BaseItem oldOwner = (BaseItem) cItem.getOwner();
			if(oldOwner != null){
				oldOwner.getChildren().remove(cItem);
			}
			newOwner.add(cItem);
		}
	}
	

	/**设置标记*/
	private static void setCostLevelType(Project project,boolean isUnitCost) {
		// The string parameter becomes "UNIT_COST_STRUCT_TYPE" for the unit structure and null for
		// the spec structure; a null IProjectParam skips this step.
		IProjectParam projectParam = project.getProjectParam();
		if(projectParam!=null)
			projectParam.setStringParam("PROJECT_STRUCT_TYPE", isUnitCost?"UNIT_COST_STRUCT_TYPE":null);
		Survey survey = project.getSurvey();
		// When the "取费层次" survey item exists, it gets the label for the target structure; parse
		// failures only print a stack trace.
		SurveyItem costLevelItem = survey.getItemByName("取费层次");
		if(costLevelItem==null) return ;
		try {
			costLevelItem.setValue(isUnitCost?"单位工程取费":"分部工程取费");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Material quantities are restated first, then a downward notification from the project runs
	 * before the full calc.
	 */
	private static void calc(Project project){
		//重新统计材料用量
		MaterialList materialList = project.getMaterialList();
		if(materialList != null)
			materialList.reStatisticMateQty();
		//重新计算
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
	}
		
	
}
