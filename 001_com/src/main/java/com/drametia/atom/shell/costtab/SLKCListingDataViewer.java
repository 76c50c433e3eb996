/*
 * Reads and writes the cells of listing rows. A qty or price edit is parsed, rounded and stored,
 * then the project is recalculated and the detail composite is refreshed. An audit qty or audit
 * price edit first creates any missing audit objects. It then recomputes the audit total, either
 * locally or through project.calcAudit, depending on the AUTO_RECALC_AUDIT project parameter. XMNR
 * is stored as trimmed text with no recalculation, and any other field goes to EasyDataViewer.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.SLKCListingAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 勘察费模拟清单表格数据查看器
 *
 */
public class SLKCListingDataViewer extends EasyDataViewer {
	private SLKCCostTabDetailComposite slkcCostTabDetailComposite;
	/**
	 * Field names that the audit cells are matched against; audit qty and audit price are compared
	 * ignoring case.
	 */
	public static final String AUDIT_TOTAL_DIFF = "audit.totalDiff";
	public static final String AUDIT_PRICE = "audit.auditPrice";
	public static final String AUDIT_QTY = "audit.auditQty";

	
	public SLKCListingDataViewer(SLKCCostTabDetailComposite slkcCostTabDetailComposite) {
		this.slkcCostTabDetailComposite = slkcCostTabDetailComposite;
	}
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (!(obj instanceof SLKCListing)) {
			return super.getFieldEditValue(obj, fieldName);
		}
		SLKCListing sListingModel = ((SLKCListing) obj);
		if ("XMNR".equals(fieldName)) {
			return sListingModel.getXMNR();
		}
		if (AUDIT_TOTAL_DIFF.equals(fieldName)) {
			SLKCListingAudit audit = (SLKCListingAudit) sListingModel.getAudit();
			// Without an audit object, the difference column shows the listing's own total.
			if (audit == null) {
				return sListingModel.getTotal();
			}
			return audit.getTotalDiff(sListingModel);
		}
		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		if (!(obj instanceof SLKCListing)) {
			return super.setFieldValue(obj, fieldName, element);
		}
		SLKCListing sListingModel = ((SLKCListing) obj);
		if ("qty".equals(fieldName)) {
			String value = String.valueOf(element).trim();
			// Blank text counts as 0 and text that is not a number gives null, so that edit is
			// dropped.
			Double qty = getValue(value);
			if (qty == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}
			qty = FuncMath.roundFloatTo(qty, -5);
			sListingModel.setQty(qty);
			calc(sListingModel);
			// refreshGrid already redraws the grid and the summary, so NONE is returned.
			slkcCostTabDetailComposite.refreshGrid();
			return AbstractDataViewer.RefreshType.NONE;
		}
		
		if ("price".equals(fieldName)) {
			String value = String.valueOf(element).trim();
			Double price = getValue(value);
			if (price == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}
			price = FuncMath.roundFloatTo(price, -5);
			sListingModel.setPrice(price);
			calc(sListingModel);
			slkcCostTabDetailComposite.refreshGrid();
			return AbstractDataViewer.RefreshType.NONE;
		}
		
		if ("XMNR".equals(fieldName)) {
			String value = String.valueOf(element).trim();
			sListingModel.setXMNR(value);
			// Text-only change, so no recalculation runs and only the row is redrawn.
			return AbstractDataViewer.RefreshType.ROW;
		}
		

		if (AUDIT_QTY.equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			Double qty = getValue(value);
			if (qty == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}

			// The first audit edit on a listing creates its audit object.
			SLKCListingAudit audit = getAuditItem(sListingModel);
			if (audit == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}

			qty = FuncMath.roundFloatTo(qty, -5);
			audit.setAuditQty(qty);
			calcAudit(sListingModel);
			// Unlike the qty and price branches, the audit branches continue to
			// super.setFieldValue below.
			slkcCostTabDetailComposite.refreshGrid();
		} else if (AUDIT_PRICE.equalsIgnoreCase(fieldName)) {
			String value = String.valueOf(element).trim();
			Double price = getValue(value);
			if (price == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}
			SLKCListingAudit audit = getAuditItem(sListingModel);
			if (audit == null) {
				return AbstractDataViewer.RefreshType.NONE;
			}
			price = FuncMath.roundFloatTo(price, -5);
			audit.setAuditPrice(price);
			calcAudit(sListingModel);
			slkcCostTabDetailComposite.refreshGrid();
		}

		return super.setFieldValue(obj, fieldName, element);
	}
	

	private void calcAudit(SLKCListing sListingModel) {
		// The listing sends its audit notice before the audit total is recomputed.
		sListingModel.calcAuditNotify(sListingModel, IMessage.MsgType.UPMSG_TYPE);

		Project project = sListingModel.getOwner();
		IProjectParam projParam = project.getProjectParam();
		// False means only this listing's audit total is set, from audit qty times audit price
		// rounded; for example qty 2 and price 3.5 give 7 before rounding.
		boolean recalcFlag = projParam.getBoolParam("AUTO_RECALC_AUDIT");
		
		SLKCListingAudit audit = (SLKCListingAudit) sListingModel.getAudit();
		if (recalcFlag == false) {
			double tempTotal = FuncMath.roundFloatTo(audit.getAuditQty() * audit.getAuditPrice(), -2);
			audit.setAuditTotal(tempTotal);

		} else {
			// True means the whole project's audit figures are recalculated instead.
			project.calcAudit();
		}
		
	}

	/**
	 * 获取审计对象，不存在时先创建
	 * @param sListingModel
	 * @return
	 */
	private SLKCListingAudit getAuditItem(SLKCListing sListingModel) {
		// Builds the listing's audit object, and then the project's audit object when the project
		// has none, each only if it is missing.
		if (sListingModel.getAudit() == null) {
			CostAuditManager.getInstance().buildSLKCListingModelAudit(sListingModel, false);
		}
		Project project = sListingModel.getOwner();
		if (project != null && project.getAudit() == null) {
			CostAuditManager.getInstance().buildAuditItem(project, false);
		}
		return (SLKCListingAudit) sListingModel.getAudit();
	}

	
	
	private void calc(SLKCListing sListingModel) {
		Project project = sListingModel.getOwner();
		if (project == null) {
			// A listing with no owner is recalculated against the active project.
			project = ProjectViewUtils.getActiveProject();
		}
		sListingModel.calcNotify(sListingModel, IMessage.MsgType.UPMSG_TYPE);
		// The listing sends its notice first, then the project recomputes its totals.
		project.calc();
	}
	

	private Double getValue(String value) {
		// Clearing a cell therefore sets the value to 0.0, while null means the input is not a
		// number.
		if (StringUtil.isStringEmptyOrNull(value)) {
			return 0.0;
		}
		if (NumberUtil.isDouble(value) == false) {
			return null;
		}
		return Double.valueOf(value);
	}
	

}
