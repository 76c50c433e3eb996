/*
 * Builds CalcPercentCommand objects for the Z-type contents of quotas whose isCalcPercent is true
 * and runs them as one named macro, so a single undo reverts the whole batch. containZCAndCalcPer
 * selects the contents for each quota, and doBatchDisregardZC turns each selected content into a
 * command with false as its flag.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quotaconv.CalcPercentCommand;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListingGridCommonUtil {
	
	/**
	 * @param cmdParent 执行命令的组件，为null时使用全局命令历史
	 */
	public static void doBatchDisregardZC(CommandComposite cmdParent, List<Quota> quotas, String dealMsg) {
		if(CollectionUtil.isEmpty(quotas)){ return; }
		Map<Quota,List<BaseItem>> dealMap = new HashMap<Quota,List<BaseItem>>();
		// Quotas with no such content are removed from the caller's list, so the list left behind
		// holds only the quotas that got commands.
		Iterator<Quota> iterator = quotas.iterator();
		while (iterator.hasNext()) {
			Quota quota = iterator.next();
			List<BaseItem> zcContents = containZCAndCalcPer(quota);
			if(CollectionUtil.isEmpty(zcContents)){
				iterator.remove();
				continue;
			}
			dealMap.put(quota, zcContents);
		}
		Set<Quota> dealKeySet = dealMap.keySet();
		if(dealKeySet.isEmpty()){
			return;
		}
		List<CalcPercentCommand> cmds = new ArrayList<CalcPercentCommand>();
		// Commands follow HashMap iteration order, not the order of the input list, and each item
		// is cast to Content.
		Iterator<Quota> dealIterator = dealKeySet.iterator();
		while (dealIterator.hasNext()) {
			Quota quota = dealIterator.next();
			List<BaseItem> items = dealMap.get(quota);
			for(BaseItem baseItem : items){
				Content c = (Content)baseItem;
				CalcPercentCommand cmd = new CalcPercentCommand(quota,c,false);
				cmds.add(cmd);
			}
		}
		if(cmdParent == null){
			CommandHistoryManager.getInstance().executeAsMacro(dealMsg, cmds.toArray(new UndoableCommand[0]));			
		}else{
			cmdParent.executeAsMacro(dealMsg, cmds.toArray(new UndoableCommand[0]));
		}
	}
	
	/**
	 * 返回定额中类型为"Z"且取费的内容，没有时返回null
	 */
	private static List<BaseItem> containZCAndCalcPer(Quota quota) {
		List<BaseItem> contentsByRcjType = ModifyZCOrSBUtil.getContentsByRcjType(quota,"Z");
		if(CollectionUtil.isEmpty(contentsByRcjType)){ return null; };
		// Filters the returned list in place, keeping contents whose isCalcPercent is true; the
		// result may be empty, which the caller treats like null.
		Iterator<BaseItem> iterator = contentsByRcjType.iterator();
		while (iterator.hasNext()) {
			BaseItem baseItem = iterator.next();
			Content content = (Content)baseItem;
			if(!content.isCalcPercent()){
				iterator.remove();
			}
		}
		return contentsByRcjType;
	}

}
