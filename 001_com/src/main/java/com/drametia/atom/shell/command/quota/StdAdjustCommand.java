/*
 * Applies standard adjustments to one quota: old standard adjustments whose names are in the given
 * set are removed, the new ones are inserted where the first removed one stood, and doAdjust runs
 * once at the end. Each insert is preceded by a check that may reset the quota's adjust number
 * when another quota with the same code and definition in the same spec listing uses it. undo
 * delegates to a QuotaAdjustCommandUtil created for the same quota.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 应用或取消【标准换算】命令
 */
public class StdAdjustCommand extends UndoableCommand {
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private List<StdAdjustDataModel> stdAdjusts;
	/**
	 * Only standard adjustments with these names are removed; others stay on the quota.
	 */
	private Set<String> allStdNames;
	
	/**
	 * Both collections are copied and null is treated as empty, so later changes by the caller do
	 * not affect this command.
	 */
	public StdAdjustCommand(Quota quota, Set<String> names, List<StdAdjustDataModel> adjusts) {
		this.quota = quota;
		stdAdjusts = new ArrayList<StdAdjustDataModel>();
		if (adjusts != null)
			stdAdjusts.addAll(adjusts);
		allStdNames = new HashSet<String>();
		if(names != null)
			allStdNames.addAll(names);
		util = new QuotaAdjustCommandUtil(quota);
	}

	@Override
	public Result execute() {
		// Stays -1 when the quota has no adjustments or none match, and -1 is passed straight to
		// insertAdjust.
		int insertIndex = -1;
		if (quota.hasAdjusts())
			insertIndex = removeOldStdAdjusts();
			
		for(StdAdjustDataModel std : stdAdjusts) {
			try {
				String expr = std.getExpr();
				// Every slash becomes a semicolon, so "a/b" is stored as "a;b".
				expr = expr.replace('/', ';');	//替换原斜杠
				String name = std.getName();
				//若同专业清单下有其他同编号定额使用相同的调整编号，则重置
				reSetQuotaAdjNoIfNeed(quota);
				quota.insertAdjust(insertIndex, expr, name, std.getDispAtQuota());
				// Advancing the index keeps the new adjustments in list order: with the first old
				// one at 2, they land at 2, 3, 4.
				if(insertIndex >= 0)
					insertIndex ++;
			} catch (BusinessException e) {
				continue;
			}
		}
		// A failure here is only printed; the command still reports success.
		try {
			//在此统一处理合并浪算
			quota.doAdjust();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return Result.ok();
	}
	
	/**
	 * 如有必要则重置定额调整浪算编号
	 */
	private void reSetQuotaAdjNoIfNeed(Quota quota){
		// An adjust number of 0 is left alone; a number shared with a matching quota is reset to 0
		// together with the duplicate mark.
		QuotaAdjustList quotaAdjustList = quota.getQuotaAdjustList();
		if (quotaAdjustList == null)
			return;
		if(quotaAdjustList.getAdjustNo() == 0)
			return;
		Quota findQuota = findQuotaWithAdjNo(quota, String.valueOf(quotaAdjustList.getAdjustNo()));
		if(findQuota != null){
			quotaAdjustList.setAdjustNo(0);//重置定额的浪算编号
			quotaAdjustList.setDupeAdjMark(0);
		}
		
		
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Quota findQuotaWithAdjNo(Quota quota, String value) {
		Class[] types = { Quota.class };
		SpecListing specListing = (SpecListing) quota.getOwnerItemByClass(SpecListing.class);
		if (specListing == null)
			return null;
		
		List<BaseItem> items = specListing.getChildItemByClass(types, types);
		List<Quota> quotas = TypeCastUtil.filterAndCastToType(items, Quota.class);
		
		Quota adjQuota = null;
		String code = quota.getCode();
		if(code == null) code = "";
		String def = quota.getQuotaDef();
		if(def == null) def = "";
		def = def.trim();
		
		for (Quota target : quotas) {
			if (code.equals(target.getCode()) 
				&& value.equals(target.getAdjustNoString()) 
				&& target != quota
				&& def.equals(target.getQuotaDef())) {
				adjQuota = target;
				break;
			}
		}
		return adjQuota;
	}

	/**
	 * Removes matches through the list iterator; the first match is found before any removal, so
	 * its indexOf is its original position, which becomes the insert point.
	 */
	private int removeOldStdAdjusts() {
		List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
		if(CollectionUtil.isEmpty(adjList))
			return -1;
		int result = -1;
		for(Iterator<QuotaAdjust> iterator = adjList.iterator(); iterator.hasNext();) {
			QuotaAdjust next = iterator.next();
			if(isStdAdjust(next)) {
				if(result < 0)				
					result = adjList.indexOf(next);
				iterator.remove();
			}
		}
		return result;
	}
	
	public boolean isStdAdjust(QuotaAdjust next) {
		// Both the standard flag and a listed name are required.
		if(next.isStdAdjust() && allStdNames.contains(next.getStdAdjName()))
			return true;
		return false;
	}

	@Override
	public Result undo() {
		return util.recycleAdjNoNDoQuotaAdjust();
	}

	@Override
	public String getDescription() {
		return "肯定型换算";
	}
}
