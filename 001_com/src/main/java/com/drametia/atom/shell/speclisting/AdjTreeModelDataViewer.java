/*
 * Resolves grid cell values for adjustment tree rows by column key. A CheckQuota row answers its
 * remark, check flag and audit price directly and is otherwise treated as its wrapped quota. An
 * ApplyAdjTreeModel row is treated as its base item. The name, code, quantity, adjust number and
 * price columns are then read from that cost item, and any key that matches nothing gives an empty
 * string.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class AdjTreeModelDataViewer extends EasyDataViewer{
	@Override
	public Object getFieldValue(Object obj, String key) {
		// Placeholder for rows of any other type: only the name key reads from it, as its display
		// name, and other keys end as an empty string.
		CostItem costItem=new CostItem();
		if(obj instanceof CheckQuota){
			costItem = ((CheckQuota)obj).getQuota();
			// 备注
			if ("remark".equals(key)) {
				return ((CheckQuota)obj).getRemark();
			}
			// 选择
			if ("check".equals(key)) {
				return ((CheckQuota)obj).isCheck();
			}
			if ("audit.auditPrice".equals(key)) {
				QuotaAudit audit = (QuotaAudit) costItem.getAudit();
				return audit.getAuditPrice();
			}
		}
		if (obj instanceof ApplyAdjTreeModel) {
			costItem = (CostItem) ((ApplyAdjTreeModel)obj).getBaseItem();
		}
		
		if ("name".equals(key)) {
			if (costItem instanceof GrpListing) {
				GrpListing grpListing = (GrpListing) costItem;
				return grpListing.getName();
			}
			if (costItem instanceof StepCost) {
				StepCost stepCost = (StepCost) costItem;
				return stepCost.getName();
			}
			return costItem.getDispName();
		}
		// 定额编号/分部名称
		if ("code".equals(key)) {
			// A cost item that is none of these three types falls through, so its code cell ends
			// up empty.
			if (costItem instanceof Listing) {
				Listing listing = (Listing) costItem;
				return listing.getDispCode();
			} else if (costItem instanceof Quota) {
				Quota quota = (Quota) costItem;
				return quota.getDispCode();
			} else if (costItem instanceof Caption) {
				return costItem.getDispCode();
			}
		}
		
		// Keys in this block match case-insensitively, unlike the keys above, so "QTY" returns the
		// real quantity while "NAME" falls through to the empty string.
		if(costItem instanceof Quota){
			Quota quota = (Quota) costItem;
			// 工程量
			if ("qty".equalsIgnoreCase(key)) {
				return quota.getRealQty();
			}
			// 调增序号
			else if ("adjustNo".equalsIgnoreCase(key)) {
				// Adjust numbers are shown only for quotas that QuotaAdjustDealer recognises as
				// system quotas; other quotas get a blank cell.
				if(!QuotaAdjustDealer.isSysQuota(quota)){
					return "";
				}
					
				return quota.getAdjustNoString();
			}
			// 合计
			else if ("price".equalsIgnoreCase(key)) {
				return quota.getPrice();
			}
		}
		return "";
	}

}
