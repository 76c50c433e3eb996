/*
 * Grid data viewer for labour price-difference summary rows. It edits price, the auto-calculation
 * flag and the audited price, base, total and auto-sum, then recalculates the whole project and
 * notifies the cost-tab observers. The audit columns keep the audited total equal to the audited
 * base times the audited price, rounded through FuncMath to 5 decimals. Each manual audit edit
 * also turns off audit auto-sum. Every audit edit first creates missing audits for the item and
 * its RGPriceDiffSum owner through checkAuditItem.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.RGPriceDiffItemAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.ArrayList;
import java.util.List;

public class JCItemDataViewer extends EasyDataViewer {
	
	/**
	 * Observers are notified in the order they were added; refreshRela hands them the
	 * SpecListing's "QT" object.
	 */
	private List<ICostTabDetailObserverComposite> costTabObserver = new ArrayList<ICostTabDetailObserverComposite>();

	@Override
	public Object getFieldValue(Object element, String columnName) {
		if ("audit.auditTotal".equals(columnName)) {
			if (element instanceof CostItem) {
				IAudit audit = ((CostItem) element).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
			// Rows without a BaseAudit show an audited total of 0.0, and the difference column
			// shows the item's own total.
			return 0.0;
		}else if ("audit.totalDiff".equals(columnName)) {
			if (element instanceof CostItem) {
				IAudit audit = ((CostItem) element).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff((CostItem) element);
				}
				return ((CostItem) element).getTotal();
			}
			return 0.0;
		}
		return super.getFieldValue(element, columnName);
	}

	@Override
	public RefreshType setFieldValue(Object data, String columnName, Object value) {
		// Every edit assumes the row is an RGPriceDiffSumItem; rows whose root is not a Project
		// return NONE unchanged.
		RGPriceDiffSumItem item = (RGPriceDiffSumItem)data;
		IBaseItem root = item.getRoot();
		Project project = null;
		if (root instanceof Project) {
			project = (Project)root;
			if ("price".equals(columnName)) {
				// Parsed from the value's text, so both a Double and a numeric String are
				// accepted.
				double tmpPrice = Double.valueOf(String.valueOf(value));
				if (Math.abs(tmpPrice - item.getPrice())> 1e-7) {
					// The number of decimals comes from a project parameter whose key is the
					// item's prefix followed by PDS_PRE_PRICE.
					int dec = ((Project)root).getProjectParam().getIntParam(item.getPrefix()+"PDS_PRE_PRICE");
					item.setPrice(FuncMath.roundFloatTo(tmpPrice,dec));
					project.calc();
				}
				// Observers are refreshed and TABLE is returned even when the price did not
				// change.
				if (costTabObserver !=null) 
					refreshRela(item);
				return RefreshType.TABLE;
				
			}else if ("autoCalcPriceDiff".equals(columnName)) {
				// Assumes a Boolean value, and recalculates the project on every set.
				boolean tmpvalue =(Boolean)value;
				item.setAutoCalcPriceDiff(tmpvalue);
				project.calc();
				if (costTabObserver !=null) 
					refreshRela(item);
				return RefreshType.TABLE;
			}else if ("audit.auditPrice".equals(columnName)) {
				// Ensures that getAudit returns an audit, which is then assumed to be an
				// RGPriceDiffItemAudit.
				checkAuditItem(item);
				RGPriceDiffItemAudit audit = (RGPriceDiffItemAudit)item.getAudit();
				double tmpPrice = (Double)value;
				if (Math.abs(tmpPrice - audit.getAuditPrice())> 1e-7) {
					audit.setAuditPrice(tmpPrice);
					audit.setAuditAutoSum(false);
					// The total follows from the edited price; for example, base 10 and price 2.5
					// give 25.0.
					double total = FuncMath.roundFloatTo(audit.getAuditBase()*audit.getAuditPrice(), 5);
					audit.setAuditTotal(total);
					item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
					project.calc();
					if (costTabObserver !=null) 
						refreshRela(item);
					ProjectViewUtils.setActiveDirty(true);
					return RefreshType.TABLE;
				}
				// Changes smaller than 1e-7 leave everything as it was.
				return RefreshType.NONE;
			}else if ("audit.auditBase".equals(columnName)) {
				checkAuditItem(item);
				RGPriceDiffItemAudit audit = (RGPriceDiffItemAudit)item.getAudit();
				double tmp = (Double)value;
				if (Math.abs(tmp - audit.getAuditBase())> 1e-7) {
					audit.setAuditBase(tmp);
					audit.setAuditAutoSum(false);
					// Same rule as for a price edit: for example, base 8 and price 3 give a total
					// of 24.0.
					double total = FuncMath.roundFloatTo(audit.getAuditBase()*audit.getAuditPrice(), 5);
					audit.setAuditTotal(total);
					item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
					project.calc();
					if (costTabObserver !=null) 
						refreshRela(item);
					ProjectViewUtils.setActiveDirty(true);
					return RefreshType.TABLE;
				}
				return RefreshType.NONE;
			}else if ("audit.auditTotal".equals(columnName)) {
				checkAuditItem(item);
				RGPriceDiffItemAudit audit = (RGPriceDiffItemAudit)item.getAudit();
				double total = (Double)value;
				if (Math.abs(total - audit.getAuditTotal())> 1e-7) {
					audit.setAuditTotal(total);
					//单价不为0就直接计算基数，否则就单价设置为1.0
					if (Math.abs(audit.getAuditPrice()) > 1e-7) {
						// Derives the base back from the total; for example, total 100 at price 4
						// gives base 25.
						audit.setAuditBase(FuncMath.roundFloatTo(audit.getAuditTotal() /audit.getAuditPrice(), 5));
					} else {
						// With a zero price, setting price 1.0 and base equal to the total keeps
						// base times price equal to the total.
						audit.setAuditPrice(1.0);
						audit.setAuditBase(total);
					}
					

					// A manually entered total turns auto-sum off, like the price and base edits.
					audit.setAuditAutoSum(false);
					item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
					project.calc();
					if (costTabObserver !=null) 
						refreshRela(item);
					ProjectViewUtils.setActiveDirty(true);
					return RefreshType.TABLE;
				}
				return RefreshType.NONE;
			}else if ("audit.auditAutoSum".equals(columnName)) {
				checkAuditItem(item);
				RGPriceDiffItemAudit audit = (RGPriceDiffItemAudit)item.getAudit();
				// Sets auto-sum directly, in either direction, and always recalculates.
				boolean val = (Boolean)value;
				audit.setAuditAutoSum(val);
				item.calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
				project.calc();
				if (costTabObserver !=null) 
					refreshRela(item);
				ProjectViewUtils.setActiveDirty(true);
				return RefreshType.TABLE;
			}
			
			
			// Other columns go to the base class without marking the project dirty here.
			return super.setFieldValue(data, columnName, value);
		}
		
		return RefreshType.NONE;
	}
	
	private void refreshRela(CostItem costItem) {
		// Without a SpecListing owner, no observer is notified.
		BaseItem spec = costItem.getOwnerItemByClass(SpecListing.class);
		if (spec instanceof SpecListing) {
			notifyCostTabObserver(((SpecListing)spec).getObjectByName("QT"));
		}
	}
	
	public void addCostTabDetailObserver(ICostTabDetailObserverComposite item){
    	if (item!=null) {
    		costTabObserver.add(item);
		}
    }
    public void notifyCostTabObserver(Object obj){
    	if (costTabObserver.size()>0) {
    		for (ICostTabDetailObserverComposite item  : costTabObserver) {
    			item.updateCostTab(obj);
			}
		}
    }
    
    private void checkAuditItem(CostItem item) {
		if (item.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(item, false);
		}
		// Only the direct owner is checked; an RGPriceDiffSum higher up the tree does not get an
		// audit built here.
		if (item.getOwner() instanceof RGPriceDiffSum) {
			RGPriceDiffSum sum = (RGPriceDiffSum)item.getOwner();
			if (sum.getAudit() == null) {
				CostAuditManager.getInstance().buildAuditItem(sum, false);
			}
		}
		
	}
}
