/*
 * Computes a caption's audit total from its direct children. Nested captions are calculated
 * through their own CaptionAudit, and their totals are added in. Other children are calculated as
 * cost items through whatever audit they carry. The sum is rounded to the project's audit
 * precision for "Total".
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 
* 標題算法審計實現
 */
public class CaptionAudit extends BaseAudit {

	@Override
	protected int calcingChildren(CostItem src, IProjectParam projParam) {
		int result = 0;
		Caption caption = (Caption) src;
		int dec = projParam.getAuditPrecision(src.getOwner(), "Total");
		List<BaseItem> children = caption.getDirectChildren();
		// An empty caption is marked calculated and gets a zero total. It returns 0 without any
		// rounding.
		if (CollectionUtil.isEmpty(children)) {
			setCalced(true);
			setAuditTotal(0);
			return result;
		}
		// 有一子項組總含稅失敗，全項標注失敗，終止后續子項標准
		double total = 0;
		for (BaseItem item : children) {
			if (item instanceof Caption) {
				Caption subCaption = (Caption) item;
				CaptionAudit audit = (CaptionAudit) subCaption.getAudit();
				if (audit == null) {
					continue;
				}
				// Results from sub-captions are never checked, so a sub-caption cannot stop the
				// loop; only its total is added.
				audit.calc(subCaption, projParam);
				total += audit.getAuditTotal();
				continue;
			}

			// 其它清單報價項，統一使用爲CostItem
			CostItem costItem = (CostItem) item;
			IAudit audit = costItem.getAudit();
			if (audit != null) {
				result = audit.calc(costItem, projParam);
				if (audit instanceof BaseAudit) {
					total += ((BaseAudit) audit).getAuditTotal();
				}
			}
			// The first non-zero result ends the walk and is returned. The total then holds only
			// the children before that item, including the one that failed.
			if (result != 0) {
				// 此子項標准失敗，終止后續標准
				break;
			}
		}
		setAuditTotal(FuncMath.roundFloatTo(total, dec));
		return result;
	}
}
