package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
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
 * Removes the quota's standard adjustments whose names are in allStdNames and inserts stdAdjusts
 * in their place. It then recalculates the quota.
 */
public class QuotaDetailStdAdjustCommand extends UndoableCommand {
	private QuotaAdjustCommandUtil util;
	private Quota quota;
	private List<StdAdjustDataModel> stdAdjusts;
	private Set<String> allStdNames; // 定额当前全部的标准换算名称
	
	private int adjIndex = -1;
	
	public QuotaDetailStdAdjustCommand(Quota quota,Set<String> names , final List<StdAdjustDataModel> adjusts,int adjIndex) {
		this.quota = quota;
		// Both collections are copied, so later changes to the caller's list or set do not affect
		// this command.
		this.stdAdjusts = new ArrayList<StdAdjustDataModel>();
		if (adjusts != null) {
			this.stdAdjusts.addAll(adjusts);
		}
		this.allStdNames = new HashSet<String>();
		if(names!=null){
			this.allStdNames.addAll(names);
		}
		this.util = new QuotaAdjustCommandUtil(quota);
		this.adjIndex = adjIndex;
	}

	@Override
	public Result execute() {
		try {
			int insertIndex = -1;
			if (quota.hasAdjusts()) {
				insertIndex = removeAdjusts(); // 先移除标准换算
			}		
			
			for (StdAdjustDataModel std : stdAdjusts) {
				String expr = std.getExpr();
				// '/' in stored expressions becomes the ';' segment separator.
				expr = expr.replace('/', ';');
				String name = std.getName();
				quota.insertAdjust(insertIndex, expr, name, std.getDispAtQuota());
				// insertIndex stays -1 when nothing was removed. It is advanced only when
				// non-negative, so the inserted adjustments keep their order.
				if (insertIndex >= 0) {
					insertIndex++;
				}
			}
			
			quota.doAdjust();
		} catch (BusinessException e) {
			e.printStackTrace();
			undo();
			return Result.fail(e.getMessage());
		}
		return Result.ok();
	}
	
	/**
	 * Returns the insert position. If adjIndex points at a non-standard adjustment, that one is
	 * removed too and its index after the standard removals is returned. Otherwise the original
	 * index of the first removed standard adjustment is returned, or -1. Example: [A, S1, B, S2]
	 * with adjIndex 2 leaves [A, B], then B goes and 1 is returned. adjIndex is kept, so a
	 * redo selects B again.
	 */
	private int removeAdjusts() {
		List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
		if (CollectionUtil.isEmpty(adjList)) {
			return -1;
		}
		QuotaAdjust quotaAdjust = null;
		if (adjIndex >= 0 && adjIndex < adjList.size()) {
			quotaAdjust = adjList.get(adjIndex);
		}
		int result = -1;
		for (Iterator<QuotaAdjust> iterator = adjList.iterator(); iterator.hasNext();) {
			QuotaAdjust next = iterator.next();
			if (isStdAdjust(next)) {
				if (result < 0) {
					result = adjList.indexOf(next);
				}			
				iterator.remove();
			}
		}
		if (quotaAdjust != null && !isStdAdjust(quotaAdjust)) {
			for (int index = 0; index<adjList.size(); index++) {
				// Identity comparison, so an equal but distinct adjustment is not removed.
				if (quotaAdjust == adjList.get(index)) {
					adjList.remove(index);
					return index;
				}
			}
		}
		return result;
	}
	/**
	 * 判断是不是标准换算
	 * @param next
	 * @return
	 */
	public boolean isStdAdjust(QuotaAdjust next) {
		// Both conditions are required: the adjustment must be flagged standard and its name must
		// be listed.
		if (next.isStdAdjust()&&allStdNames.contains(next.getStdAdjName())) {
			return true;
		}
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
