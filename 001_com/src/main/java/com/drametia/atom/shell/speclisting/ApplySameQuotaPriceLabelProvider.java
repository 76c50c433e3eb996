/*
 * Colours the price and audit-price cells of a quota row against the current quota: red when the
 * row's value is higher, blue when lower, and the default colour when equal. Rows that are neither
 * Quota nor CheckQuota, other columns, and calls made before a current quota is set all get the
 * default colour.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class ApplySameQuotaPriceLabelProvider  extends DefaultColumnLabelProvider{

	/**
	 * Reference quota for the comparison. Until it is set, every cell keeps the default colour.
	 */
	private Quota currentQuota;
	
	public ApplySameQuotaPriceLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}
	
	public void setCurrentQuota(Quota currentQuota) {
		this.currentQuota = currentQuota;
	}
	
	@Override
	public Color getForeground(Object element) {
		if (currentQuota == null) {
			return super.getForeground(element);
		}
		
		Quota quota = null;
		if (element instanceof CheckQuota) {
			CheckQuota checkQuota = (CheckQuota)element;
			quota = checkQuota.getQuota();
		}else if(element instanceof Quota){
			quota = (Quota)element;
		}
		if (quota == null) {
			return super.getForeground(element);
		}
		
		return getFontColor(quota);
	}
	/**
	 * Doubles are compared exactly. Example: current price 100 with row price 120 gives red, 80
	 * gives blue, and 100 gives the default colour.
	 */
	private Color getFontColor(Quota quota){
		String fieldName = getFieldName();
		if (StringUtil.sameStr(fieldName, "price")) {
			double curPrice = currentQuota.getPrice();
			double tarPrice = quota.getPrice();
			
			if (curPrice == tarPrice) {
				return super.getForeground(quota);
			}
			
			if (tarPrice > curPrice) {
				return ResourceManager.getSystemColor(SWT.COLOR_RED);
			}
			
			return ResourceManager.getSystemColor(SWT.COLOR_BLUE);
		}
		
		if (StringUtil.sameStr(fieldName, "audit.auditPrice")) {
			QuotaAudit curAudit = (QuotaAudit)currentQuota.getAudit();
			QuotaAudit tarAudit = (QuotaAudit)quota.getAudit();
			
			// A quota without an audit on either side cannot be compared, so the default colour is
			// used.
			if (curAudit == null || tarAudit == null) {
				return super.getForeground(quota);
			}
			
			double curAuditPrice = curAudit.getAuditPrice();
			double tarAuditPrice = tarAudit.getAuditPrice();
			
			if (curAuditPrice == tarAuditPrice) {
				return super.getForeground(quota);
			}
			
			if (tarAuditPrice > curAuditPrice) {
				return ResourceManager.getSystemColor(SWT.COLOR_RED);
			}
			
			return ResourceManager.getSystemColor(SWT.COLOR_BLUE);
		}
		
		
		return super.getForeground(quota);
	}
}
