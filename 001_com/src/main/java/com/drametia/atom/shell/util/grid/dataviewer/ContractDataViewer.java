/*
 * Shows and edits contractor cost rows (ContractorCostItem) in a grid, including their audit
 * columns. Value, rate and audit-total edits write to the item, recalculate the root Project and
 * then call refreshRela. refreshRela finds the owning SpecListing and passes its "QT" object to
 * every registered ICostTabDetailObserverComposite. Before an audit total is written,
 * checkAuditItem builds an audit item if the row has none. Rates are shown multiplied by 100,
 * while the edit box gets the raw value.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ContractorCostItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ContractDataViewer extends EasyDataViewer {

	public int getRateDecimal() {
        return rateDecimal;
    }

    public void setRateDecimal(int rateDecimal) {
        this.rateDecimal = rateDecimal;
    }

    /**
     * Number of decimals for the displayed rate; 3 unless changed through setRateDecimal.
     */
    private int rateDecimal = 3;

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		ContractorCostItem item = (ContractorCostItem) obj;
		if ("rate".equals(fieldName)) {
			// A zero rate shows as an empty cell rather than 0.
			if (item.getRate() ==0) {
				return null;
			}
			// The stored rate is multiplied by 100, so 0.0125 becomes 1.25 before formatting to
			// rateDecimal places.
			return FormatUtil.formatDecimal(item.getRate() * 100, getRateDecimal());
		} else if("audit.auditTotal".equals(fieldName)){
			if(obj instanceof CostItem) {
				IAudit audit = ((CostItem) obj).getAudit();
				if(audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getAuditTotal();
				}
			}
			// Without a BaseAudit the audit total shows as 0.
			return 0d;
		} else if("audit.totalDiff".equals(fieldName)){
			if(obj instanceof CostItem) {
				IAudit audit = ((CostItem) obj).getAudit();
				if(audit instanceof BaseAudit) {
					return ((BaseAudit) audit).getTotalDiff((CostItem)obj);
				}
				// With no BaseAudit the difference is the item's full total.
				return ((CostItem) obj).getTotal();
			}
			return 0d;
		} else {
			return super.getFieldValue(obj, fieldName);
		}
	}
	
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		ContractorCostItem costItem = (ContractorCostItem) obj;
		if ("value".equalsIgnoreCase(fieldName)) {
			costItem.setValue(Double.valueOf(String.valueOf(element)));
			Project project = (Project) costItem.getRoot();
			// The project is recalculated before refreshRela, so observers are notified only after
			// the recalculation.
			project.calc();
			refreshRela(costItem);
			return RefreshType.TABLE;
		} else if ("rate".equalsIgnoreCase(fieldName)) {
		    costItem.setRate(Double.valueOf(String.valueOf(element)));
			Project project = (Project) costItem.getRoot();
			project.calc();
			refreshRela(costItem);
			return RefreshType.TABLE;
		} else if("audit.auditTotal".equals(fieldName)){
			// Only Double input is accepted; anything else returns NONE without marking the view
			// dirty.
			if(element instanceof Double) {
				// Builds the audit item if it is missing, so the BaseAudit check below can pass
				// for a row with no audit yet.
				checkAuditItem(costItem);
				IAudit audit = costItem.getAudit();
				if(audit instanceof BaseAudit) {
					((BaseAudit) audit).setAuditTotal((Double)element);
					costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
					((Project)costItem.getRoot()).calc();
					refreshRela(costItem);
					ProjectViewUtils.setActiveDirty(true);
					return RefreshType.TABLE;
				}
			}else{
				return RefreshType.NONE;
			}
		}
		// Reached for any other field, and for a Double audit total whose audit is not a
		// BaseAudit; the view is marked dirty before the base class handles the edit.
		ProjectViewUtils.setActiveDirty(true);
		return super.setFieldValue(obj, fieldName, element);
	}
	
	
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		ContractorCostItem item = (ContractorCostItem) obj;
		if ("rate".equals(fieldName)) {
			// The editor receives the raw stored rate, not the value scaled by 100.
			return item.getRate();
		}
		return super.getFieldEditValue(obj, fieldName);
	}
	/**
	 * 成本分析中响应表格修改熟悉需要通知TAB中的数据进行变更
	 */
	private List<ICostTabDetailObserverComposite> costTabObserver = new ArrayList<>();
	/**
	 * Observers are kept in the order they are added, and duplicates are not filtered, so one
	 * added twice is notified twice.
	 */
	public void addCostTabDetailObserver(ICostTabDetailObserverComposite obs){
		costTabObserver.add(obs);
	}
	
	public void notifyCostTabObserver(Object item){
		for(ICostTabDetailObserverComposite obs:costTabObserver){
			obs.updateCostTab(item);
		}
	}
	
	private void checkAuditItem(CostItem item) {
		if(item.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(item, false);
		}
		// Besides the row itself, an owning FlatCostTab whose code is "ZCBFWF" also gets an audit
		// item built.
		BaseItem cost = item.getOwnerItemByClass(FlatCostTab.class);
		if(cost instanceof CostItem) {
			CostItem contractorCost = (CostItem) cost;
			//编码为ZCBFWF时为所属费用表构建审核项
			if(StringUtil.sameStr(contractorCost.getCode(), "ZCBFWF")) {
				CostAuditManager.getInstance().buildAuditItem((FlatCostTab) cost, false);
			}
		}
	}
	
	private void refreshRela(CostItem costItem) {
		// An item with no owning SpecListing notifies no one.
		BaseItem spec = costItem.getOwnerItemByClass(SpecListing.class);
		if(spec instanceof SpecListing) {
			notifyCostTabObserver(((SpecListing)spec).getObjectByName("QT"));
		}
	}
}
