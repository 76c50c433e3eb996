/*
 * A cost item holding the listing rows and captions of the itemized listing summary. After the
 * parent calculation, afterCalc renumbers listings, sums the captions at the project's "Total"
 * precision into the total, and publishes that total as "ALL" in the result value set. The
 * sub-summary is handled only when "ZJHZQY" is present. move keeps listing sequence numbers
 * contiguous after a reorder, and calcAuditNotify builds the audit item on first use.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单成果汇总表
 *
 */
public class GrpListing extends CostItem {
	private static final long serialVersionUID = 1483472901559767184L;
	
	/**
	 * 分部分项子目数量合计
	 */
	private int listingCount;
	
	public int getListingCount() {
		return listingCount;
	}

	public void setListingCount(int listingCount) {
		this.listingCount = listingCount;
	}

	/**
	 * 定额子目数量合计
	 */
	private int quotaCount;
	
	public int getQuotaCount() {
		return quotaCount;
	}

	public void setQuotaCount(int quotaCount) {
		this.quotaCount = quotaCount;
	}

	@Override
	protected int afterCalc(IProjectParam projParam) {
		int result = super.afterCalc(projParam);
		
		// Sequence numbers are regenerated before summing so that the captions see current
		// numbering.
		CalcUtil.genListingSno(this); 
		
		int totalDec = projParam.getPrecision(this, "Total");
		// The total comes from the captions rounded to the precision configured for this item's
		// "Total" field, not from the parent calculation.
		double tempTotal = CalcUtil.calcCaption(this,totalDec);
		//塞入总价
		this.setTotal(tempTotal);
		
		// 塞入汇总取值
		getResultValueSet().setValue("ALL", tempTotal);
		
		// 是否存在新子表
		if (getResultValueSet().contains("ZJHZQY")) {
			CostItemUtil.handlZJHZQY(this,getResultValueSet(),totalDec);
		}
		return result;
	}
	
	@Override
	public String getName() {
		return "分部分项清单";
	}

	public String getTZSY() {
		return "";
	}


	@Override
	public void calcAuditNotify(Object src, IMessage.MsgType msg) {
		// The audit item is built lazily, the first time a notification arrives.
		if (this.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(this, false);
		}
		super.calcAuditNotify(src, msg);
	}
	
	/**
	 * Returns null when there are no children; otherwise the Caption children in order, which may
	 * be an empty list.
	 */
	public List<Caption> getCaptions(){
		List<BaseItem> children = this.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return null;
		}
		List<Caption> captions = new ArrayList<Caption>();
		for (BaseItem item : children) {
			if (item instanceof Caption) {
				captions.add((Caption) item);
			}
		}
		return captions;
	}
	
	@Override
	public boolean move(int curIndex, int newIndex) {
		BaseItem item = this.getItem(curIndex);
		boolean result = false;
		// The moved listing's old sequence number seeds renumbering across the affected index
		// range.
		if (item instanceof Listing){// 在检测到移动的是清单项时，需要重新设置所有清单项的序号
			int curSno = ((Listing) item).getSno();
			result = super.move(curIndex, newIndex);
			// Example: moving a listing with sno 3 from index 2 to 5 gives the listings now at
			// indexes 2 to 5 the numbers 3, 4, 5 and 6 in order; non-listing rows are skipped
			// without taking a number.
			if (curIndex < newIndex) {
				for (int i=curIndex; i<=newIndex; i++) {
					BaseItem moveItem = this.getItem(i);
					if (moveItem instanceof Listing){
						((Listing) moveItem).setSno(curSno++);
					}
				}
			} else {
				// Moving backward walks from the old index down to the new one, counting the
				// numbers down.
				for (int i=curIndex; i>=newIndex; i--) {
					BaseItem moveItem = this.getItem(i);
					if (moveItem instanceof Listing){
						((Listing) moveItem).setSno(curSno--);
					}
				}
			}
		} else {
			result = super.move(curIndex, newIndex);
		}
		// Global listing numbers are regenerated only when the parent reported a successful move.
		if (result) {
			CalcUtil.regenListingGSno(this);
		}
		return result;
	}
}
