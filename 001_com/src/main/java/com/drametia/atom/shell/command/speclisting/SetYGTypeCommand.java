/*
 * Sets or clears a YG type value on a quota, listing or caption and applies the matching
 * fall-effect sort to the affected quotas, as an undoable command. The static helpers read the
 * stored value, which has the form code~option. They can climb to owners when a node has no value
 * of its own, split the value, and build display text from it. execute writes the new value on the
 * item and then branches by type. A caption or listing creates and runs one child command per
 * related listing or child; any other item gets SortLinkers, which an ExecuteFalleffectCommand
 * then runs. undo puts back the value captured in the constructor, then undoes either the child
 * commands or the fall-effect command.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.YGTypeProc;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.shell.command.speclisting.falleffect.ExecuteFalleffectCommand;
import com.drametia.atom.shell.falleffective.FallEffectUtils;
import com.drametia.atom.shell.falleffective.QuotaWrapper;
import com.drametia.atom.shell.falleffective.SortLinker;
import com.drametia.atom.shell.falleffective.model.CGJXHelp;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 设置檐高类别命令. 工程和清单级别会向下级逐项设置.
 */
public class SetYGTypeCommand extends UndoableCommand {
	
	
	/** 取消檐高 */
	public static final String CANCEL_YG = "取消檐高";
	
	/** 支持檐高的规范名称Map <K,V> 如: <TJ17,闽土建2017> */
	private static Map<String, String> supportSpecNameMap = new LinkedHashMap<String, String>();
	
	//支持的规范
	static {
		// Keys are matched against Quota.getQuotaDef() in isSupportYG, and the LinkedHashMap keeps
		// this insertion order for anyone iterating the map.
		supportSpecNameMap.put("TJ17", "闽土建2017");
		supportSpecNameMap.put("TJ05", "闽土建2005");
		supportSpecNameMap.put("ZS05", "闽装饰2005");
	}

	/**
	 * @return Returns the supportSpecNameMap.
	 */
	public static Map<String, String> getSupportSpecNameMap(){
		// The live static map is returned, so a caller that modifies it changes what isSupportYG
		// accepts for every later call.
		return supportSpecNameMap;
	}
	
	
	/**
	 * 定额是否支持檐高
	 * @param quota
	 * @return
	 */
	public static boolean isSupportYG(Quota quota){
		return supportSpecNameMap.containsKey(quota.getQuotaDef());
	}
	
	
	/**
	 * @param baseItem 当前节点.
	 * @param recure 是否递归.
	 * @return 值为 注册名~选项值 样式.
	 */
	public static String getYGTypeValue(BaseItem baseItem, boolean recure){
		YGTypeProc ygTypeProc = new YGTypeProc();
		String ygValue = ygTypeProc.getValue(baseItem);
		// With recure true, an empty value makes the method climb to a parent: a Quota goes to
		// getOwner() if that is a BaseItem, and an IBaseItemLevelProvider goes to getLogicOwner().
		// For example, a quota with no value under a listing holding TJ17~10% returns TJ17~10%.
		if(StringUtil.isStringEmptyOrNull(ygValue) && recure){
			BaseItem owner = null;
			if(baseItem instanceof Quota){
				if(baseItem.getOwner() instanceof BaseItem){
					owner = (BaseItem)baseItem.getOwner();
				}
			}
			else if(baseItem instanceof IBaseItemLevelProvider){
				owner = ((IBaseItemLevelProvider)baseItem).getLogicOwner();
			}
			// Any other type, or a missing owner, ends the climb with null, so a chain with no
			// value anywhere yields null rather than an empty string.
			if(owner == null)
				return null;
			return getYGTypeValue(owner, recure);
		}
		return ygValue;
		
	}

	/**
	 * 拆分檐高值.
	 * @param value 格式为 注册名~选项值
	 * @return 长度2,或null
	 */
	public static String[] getSplitYGInfos(String value){
		if(StringUtil.isStringEmptyOrNull(value))
			return null;
		// For example, TJ17~10% gives [TJ17, 10%]. TJ17 alone, a~b~c, and TJ17~ (split drops the
		// trailing empty part) all give a length other than 2, and so return null.
		String[] infos = value.split("~");
		if(infos.length != 2)
			return null;
		
		return infos;
	}
	
	/**
	 * 获取节点檐高值的拆分结果
	 * @param bItem
	 * @param recure
	 * @return
	 */
	public static String[] getSplitYGInfos(BaseItem bItem, boolean recure){
		return getSplitYGInfos(getYGTypeValue(bItem, recure));
	}
	
	
	/**
	 * 获取檐高的显示文本
	 * @param item
	 * @param recure
	 * @return
	 */
	public static String getShowText(BaseItem item, boolean recure){
		String text = "";
		
		// An unsupported quota shows nothing, even when a value would be inherited from its owner.
		if(item instanceof Quota){
			Quota quota = (Quota)item;
			if(!isSupportYG(quota))
				return text;
		}
		
		String[] infos = getSplitYGInfos(item, recure);
		if(CollectionUtil.isEmpty(infos))
			return text;
		
		if(item instanceof Quota){
			if(!FallEffectUtils.isSortAvailable((Quota)item, CGJXHelp.SORT_NAME))
				return text;
		}
		
		String quotaDBName = QuotaDefSingleton.getQuotaDBName(infos[0]);
		// For example, infos [TJ17, 10%] gives the text [<database name for TJ17>]10%.
		text = String.format("[%s]%s", quotaDBName, infos[1]);
		return text;
	}
	
	/**
	 * @param item
	 * @param ygInfo 格式为 注册名~选项值, 或取消檐高
	 * @return
	 */
	public static SetYGTypeCommand buildCommmand(BaseItem item, String ygInfo){
		// Cancelling yields a command with null code and option, which execute treats as clearing
		// the value.
		if(StringUtil.sameStr(ygInfo, CANCEL_YG)){
			return new SetYGTypeCommand(item, null, null);
		}
		String[] infos = getSplitYGInfos(ygInfo);
		// A malformed ygInfo returns null instead of a command, so callers must check for it.
		if(infos == null)
			return null;
		
		return new SetYGTypeCommand(item, infos[0], infos[1]);
	}
	
	
	
	//成员
	private BaseItem item;
	private String qDBCode; 
	private String optionValue;
	
	/**
	 * Filled only from the item's own stored value, without climbing, so undo restores exactly
	 * what this item held; they stay null when that value is empty or malformed, and undo then
	 * clears the item.
	 */
	private String oldQDBCode; 
	private String oldOptionValue;
	
	/**
	 * At most one of cmdFalleffect and cmdSubSetters is set by execute: sub-setters for a caption
	 * or listing, the fall-effect command for any other item.
	 */
	private ExecuteFalleffectCommand cmdFalleffect;	//处理定额下降效 单项数据
	private List<SetYGTypeCommand> cmdSubSetters;	//设置工程与清单的下级定项.
	
	
	/**
	 * 用于创建各种操作. 可以更好更明确地区分相关操作.
	 * @param item
	 * @param qDBCode 注册名
	 * @param optionValue 如: 10%
	 */
	private SetYGTypeCommand(BaseItem item, String qDBCode, String optionValue){
		this.item = item;
		this.qDBCode = qDBCode;
		this.optionValue = optionValue;
		
		// The old value is read here, so each command must be built before its own execute changes
		// the item; child commands made in execute read the child before that child runs.
		YGTypeProc ygTypeProc = new YGTypeProc();
		String ygInfo = ygTypeProc.getValue(item);
		if(!StringUtil.isStringEmptyOrNull(ygInfo)){
			String[] infos = ygInfo.split("~");
			if(infos.length == 2){
				this.oldQDBCode = infos[0];
				this.oldOptionValue = infos[1];
			}
		}
		
	}
	
	/**
	 * @return null表示无定额数据 或不支持
	 */
	private static List<SortLinker> buildSortLinker(BaseItem item, String qDBCode, String optValue){
		// Quotas are collected by item type; any other type leaves the list empty and the method
		// returns null.
		List<Quota> quotas = new ArrayList<>();
		if(item instanceof Quota){
			quotas.add((Quota)item);
		}
		else if(item instanceof Listing){
			quotas = item.getChildrenByClass(Quota.class);
		}
		else if(item instanceof Caption){
			quotas = ((Caption)item).getRelatedQuotaChildren();
		}
		
		// When setting a value, only quotas whose def equals qDBCode and whose sort is available
		// are kept; when cancelling, every collected quota is kept.
		if(!StringUtil.isStringEmptyOrNull(optValue)){
			//过滤定额注册名与 檐高规范待对应.
			quotas = quotas.stream()
					.filter(q -> StringUtil.sameStr(qDBCode, q.getQuotaDef()) && FallEffectUtils.isSortAvailable(q, CGJXHelp.SORT_NAME))
					.collect(Collectors.toList());
		}
		
		if(CollectionUtil.isEmpty(quotas))
			return null;
		
		List<SortLinker> sLiners = new ArrayList<SortLinker>();
		quotas.forEach(q->{
			// The quota's existing options are copied and only the SORT_NAME entry is replaced, so
			// its other conditions are carried into the linker unchanged.
			Map<String, String> optionMaps = FallEffectUtils.convertConditions(q.getFallEffectOptions());
			if(optionMaps == null)
				optionMaps = new HashMap<String, String>();
			JXConGroupSort cgsYG = null;
			
			//若取消设置檐高. 则为 檐高:无 同时将使用定额注册名对应的 檐高条件. 
			if(StringUtil.isEmpty(optValue)){
				optionMaps.put(CGJXHelp.SORT_NAME, "无");
				cgsYG = CGJXHelp.getCGJXConGroupSort(q.getQuotaDef());
			}
			else{
				optionMaps.put(CGJXHelp.SORT_NAME, optValue);
				cgsYG = CGJXHelp.getCGJXConGroupSort(qDBCode);
			}
			
			// Quotas without a sort group are skipped; if every quota is skipped, the empty list
			// is treated by execute the same as null.
			if(cgsYG == null)
				return;
			// Each quota gets its own linker, linked both ways with its wrapper.
			SortLinker result = new SortLinker(cgsYG);
			result.setConditions(optionMaps);
			QuotaWrapper qw = new QuotaWrapper(q);
			qw.addSortLinker(result);
			
			result.addQuotaWrapper(qw);
			//添加单条数据
			sLiners.add(result);
		});
		
		return sLiners;
	}


	@Override
	public Result execute() {
		//遍历定额 将提取定额 再执行命令.
		YGTypeProc ygTypeProc = new YGTypeProc();
		// The value is written before the type branch, so a caption or listing stores it on itself
		// as well as passing it to its children.
		if(StringUtil.isEmpty(optionValue))
			ygTypeProc.setValue(item, null);
		else
			ygTypeProc.setValue(item, qDBCode + "~" + optionValue);
		
		if(item instanceof Caption){
			List<Listing> relatedListing = ((Caption) item).getRelatedListing();
			if(CollectionUtil.isEmpty(relatedListing)) {
				return Result.fail("执行檐高降效失败，无清单");
			}
			cmdSubSetters = new ArrayList<SetYGTypeCommand>();
			// Each child command runs at once and its Result is not checked; a listing command
			// created here in turn creates commands for its own children.
			relatedListing.forEach(l->{
				SetYGTypeCommand cmd = new SetYGTypeCommand(l, qDBCode, optionValue);
				cmd.execute();
				cmdSubSetters.add(cmd);
			});
			
			return Result.ok();
		}
		else if (item instanceof Listing) {
			if(!item.hasChildren()) {
				return Result.fail("执行檐高降效失败，无定额");
			}
			cmdSubSetters = new ArrayList<SetYGTypeCommand>();
			
			// Every child gets a command, whatever its type, and any child that is not a quota
			// ends in buildSortLinker returning null.
			item.getChildren().forEach(l->{
				SetYGTypeCommand cmd = new SetYGTypeCommand(l, qDBCode, optionValue);
				cmd.execute();
				cmdSubSetters.add(cmd);
			});
			
			return Result.ok();
		}
		
		
		List<SortLinker> sLinkers = buildSortLinker(item, qDBCode, optionValue);
		if(CollectionUtil.isEmpty(sLinkers)){
			return Result.fail("定额不支持檐高降效");
		}
		
		// The linkers are handed to ExecuteFalleffectCommand; the command is kept in cmdFalleffect
		// so undo can reverse it.
		cmdFalleffect = new ExecuteFalleffectCommand(sLinkers, 1);
		cmdFalleffect.execute();
		
		return Result.ok();
	}

	@Override
	public Result undo() {
		YGTypeProc ygTypeProc = new YGTypeProc();
		//原先无檐高值时清空
		if(StringUtil.isStringEmptyOrNull(oldOptionValue))
			ygTypeProc.setValue(item, null);
		else
			ygTypeProc.setValue(item, oldQDBCode + "~" + oldOptionValue);
		
		// Child commands are undone in the order they ran, and returning here means cmdFalleffect
		// is never consulted for a caption or listing.
		if(!CollectionUtil.isEmpty(cmdSubSetters)){
			cmdSubSetters.forEach(c->c.undo());
			return Result.ok();
		}
		
		// Null when execute failed before building the fall-effect command, in which case only the
		// stored value is restored.
		if(cmdFalleffect != null){
			cmdFalleffect.undo();
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "设置檐高类别";
	}

}
