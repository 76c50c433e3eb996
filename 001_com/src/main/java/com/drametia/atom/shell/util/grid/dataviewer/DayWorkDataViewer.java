/*
 * Grid data viewer for day-work cost rows. It shows and edits quantity, price and audited total,
 * recalculates the whole project after each accepted edit, and then passes the owning
 * SpecListing's "QT" object to the registered cost-tab observers. getFieldValue blanks quantity
 * and price on parent rows under a DayWorkCost and shows 0.0 where no BaseAudit exists. Before an
 * audited total is written, setFieldValue creates any missing audit through checkAuditItem. Edits
 * to other columns mark the active project dirty and go to EasyDataViewer.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.ArrayList;
import java.util.List;

/**
 *  区分人工工资明细和别的区别就是DayWorkCost节点的数量单价不能修改
 */
public class DayWorkDataViewer extends EasyDataViewer {

	/**
	 * Observers are told after each recalculation, in the order they were added; nothing here
	 * removes them.
	 */
	private List<ICostTabDetailObserverComposite> costTabObserver = new ArrayList<ICostTabDetailObserverComposite>();
	
	
	@Override
	public Object getFieldEditValue(Object arg0, String columnName) {
		return super.getFieldEditValue(arg0, columnName);
	}

    @Override
    public Object getFieldValue(Object element, String columnName) {
    	// Parent rows that sit directly under a DayWorkCost return null, which leaves their
    	// quantity and price cells empty; leaf rows and other elements fall through to the base
    	// class.
    	if (columnName.equals("qty")||columnName.equals("price")) {
    		if(element instanceof DayWorkCostItem){
                DayWorkCostItem curDayWorkCostItem = (DayWorkCostItem) element;
                if (curDayWorkCostItem.getOwner() instanceof DayWorkCost) {
					if (curDayWorkCostItem.hasChildren()) return null; 
				}
    		}
    		return super.getFieldValue(element, columnName);
		}else if ("audit.auditTotal".equals(columnName)) {
			if (element instanceof CostItem) {
				IAudit audit = ((CostItem) element).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
			// Elements that are not a CostItem, or that have no BaseAudit, show an audited total
			// of 0.0.
			return 0.0;
		}else if ("audit.totalDiff".equals(columnName)) {
			if (element instanceof CostItem) {
				IAudit audit = ((CostItem) element).getAudit();
				if (audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff((CostItem) element);
				}
				// Without a BaseAudit the difference is the item's whole total, as if the audited
				// total were zero.
				return ((CostItem) element).getTotal();
			}
			return 0.0;
		}
    	
    	
		return super.getFieldValue(element, columnName);
    }
    
    @Override
    public RefreshType setFieldValue(Object element, String columnName, Object value) {
    	// Every edit here assumes the row is a DayWorkCostItem.
    	DayWorkCostItem dayWorkCostItem = (DayWorkCostItem) element;
    	// A value that is not a Double skips this branch and reaches the base class at the end of
    	// the method.
    	if ("qty".equalsIgnoreCase(columnName)&&value instanceof Double) {
			dayWorkCostItem.setQty((Double)value);
			((Project)dayWorkCostItem.getRoot()).calc();
			// The project-wide calc must finish first so that observers read updated totals.
			refreshRela(dayWorkCostItem);
			return RefreshType.TABLE;
		}else if ("price".equalsIgnoreCase(columnName)&&value instanceof Double) {
			dayWorkCostItem.setPrice((Double)value);
			((Project)dayWorkCostItem.getRoot()).calc();
			refreshRela(dayWorkCostItem);
			return RefreshType.TABLE;
			
		}else if ("audit.auditTotal".equals(columnName)) {
			if (!(value instanceof Double)) return RefreshType.NONE;
			// Creates the item's audit, and that of its enclosing DayWorkCost, if either is
			// missing, so that getAudit below can return one.
			checkAuditItem(dayWorkCostItem);
			IAudit audit = dayWorkCostItem.getAudit();
			if (audit instanceof BaseAudit) {
				BaseAudit baseAudit = (BaseAudit)audit;
		        //如果相差非常小就忽略
				if(Math.abs(baseAudit.getAuditTotal() - ((Double)value).doubleValue()) < 1e-7){
					return RefreshType.NONE;
				}

				// Reached only for a change of at least 1e-7; for example, moving from 250.0 to
				// 250.5 stores 250.5, while 250.00000001 returned NONE above.
				baseAudit.setAuditTotal((Double) value);
				// Propagates the audit change upward before the project-wide calc.
				dayWorkCostItem.calcAuditNotify(dayWorkCostItem, IMessage.MsgType.UPMSG_TYPE);
				((Project)dayWorkCostItem.getRoot()).calc();
				refreshRela(dayWorkCostItem);
				ProjectViewUtils.setActiveDirty(true);
				return RefreshType.TABLE;
			}
		}

		// Also reached when the audited total has no BaseAudit to write into after checkAuditItem.
		ProjectViewUtils.setActiveDirty(true);
		return super.setFieldValue(element, columnName, value);
	}
    
    private void refreshRela(CostItem costItem) {
		// Without a SpecListing owner, no observer is notified.
		BaseItem spec = costItem.getOwnerItemByClass(SpecListing.class);
		if (spec instanceof SpecListing) {
			notifyCostTabObserver(((SpecListing)spec).getObjectByName("QT"));
		}
	}
    
	public void addCostTabDetailObserver(ICostTabDetailObserverComposite item){
    	// Null observers are ignored; an observer added twice is notified twice.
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
		// The enclosing DayWorkCost needs its own audit so that the audited totals can be
		// propagated to it.
		BaseItem dayCost = item.getOwnerItemByClass(DayWorkCost.class);
		if (dayCost instanceof DayWorkCost) {
			if (((DayWorkCost)dayCost).getAudit() == null) {
				CostAuditManager.getInstance().buildAuditItem((DayWorkCost)dayCost, false);
			}
		}
		
	}
    
    
}
