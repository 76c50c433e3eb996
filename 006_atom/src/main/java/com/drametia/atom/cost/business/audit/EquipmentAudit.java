/*
 * Audit record for an equipment item. It extends the material audit with a flag for counting
 * toward the audit total and its own usage store keyed by id path. Usage is added per path,
 * cleared, and read back per id rounded to DISPLAY_DEC.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.support.tools.StringUtil;

/**
 * 
 * 機械設備標准明细
 */
public class EquipmentAudit extends MaterialAudit {

	/** 是否计算到合价当中去 */
	private boolean needAddToAuditTotal = true;

	private MaterialUsage auditUsage = new MaterialUsage();

	public boolean isNeedAddToAuditTotal() {
		return needAddToAuditTotal;
	}

	@Override
	public EquipmentAudit clone() throws CloneNotSupportedException {
		// The clone gets a new MaterialUsage filled by merging, so the two copies never share one
		// usage object.
		EquipmentAudit clone = (EquipmentAudit) super.clone();
		clone.auditUsage = new MaterialUsage();
		if (auditUsage != null) {
			clone.auditUsage.mergeUsage(auditUsage);
		}
		return clone;
	}

	public void setNeedAddToAuditTotal(boolean needAddToAuditTotal) {
		if (isNeedAddToAuditTotal() != needAddToAuditTotal) {
			this.needAddToAuditTotal = needAddToAuditTotal;
		}
	}

	public void addAuditUsage(String idpath, double qty) {
		// Null or empty paths are ignored.
		if (StringUtil.isStringEmptyOrNull(idpath)) {
			return;
		}
		// A missing store is created on first add, so adding works after setAuditUsage(null).
		if (auditUsage == null) {
			auditUsage = new MaterialUsage();
		}
		auditUsage.addQty(idpath, qty);
	}

	public void clearAuditUsage() {
		if (auditUsage == null) {
			return;
		}
		auditUsage.clearUsage();
	}

	@Override
	public double getAuditAllQty(long id) {
		// A null usage store reads as a quantity of zero.
		if (auditUsage == null) {
			return 0;
		}
		return FuncMath.roundFloatTo(auditUsage.getQty(id), DISPLAY_DEC);
	}

	@Override
	public boolean isEmpty() {
		// A MateProvider provider, a non-zero price or non-empty usage is each enough to make the
		// record non-empty.
		if (getAuditProvider() instanceof MateProvider || getAuditPrice() != 0 || !isUsageEmpty(auditUsage)) {
			// 有其中一部分值，或定额使用内容不为空，均视为有效数据
			return false;
		}
		return true;
	}

	public void setAuditUsage(MaterialUsage auditUsage) {
		this.auditUsage = auditUsage;
	}

	public MaterialUsage getAuditUsage() {
		return auditUsage;
	}
}
