/*
 * Edits CostDetailItem rows in a cost tab grid and keeps related tabs in step. Edits to "total" or
 * to the audited total store the number, recalculate the whole Project, then notify registered
 * observers with the "QT" object of the owning SpecListing. Before an audited total is written,
 * audit records are built on demand for the item and for its owner of the configured class. Other
 * edits mark the project dirty and go to EasyDataViewer.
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
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.business.project.extend.CostDetailItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ComOherCostDetailDataViewer extends EasyDataViewer {
    /**
     * Observers are notified in the order they were added, and this viewer never removes them.
     */
    private List<ICostTabDetailObserverComposite> costTabObserver = new ArrayList<ICostTabDetailObserverComposite>();

    /**
     * Class of the owner whose audit record checkAuditItem ensures. It also has to be a CostDetail
     * type, because that method casts the found owner to CostDetail.
     */
    private Class<?> ownerCls;

    public <E extends CostItem> ComOherCostDetailDataViewer(Class<E> ownerCls) {
        super();
        this.ownerCls = ownerCls;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object, java.lang.String,
     * java.lang.Object)
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        CostDetailItem costItem = (CostDetailItem) obj;
        if ("total".equalsIgnoreCase(fieldName)) {
            // Null or non-numeric input is ignored. The root
            // must be a Project for the recalculation.
            Double total;
            try {
                total = Double.valueOf(String.valueOf(element));
            } catch (NumberFormatException e) {
                return RefreshType.NONE;
            }
            // The order matters: store the value, recalculate the whole project, then notify
            // observers, so other tabs show the recalculated figures.
            costItem.setTotal(total);
            ((Project) costItem.getRoot()).calc();
            refreshRela(costItem);
            ProjectViewUtils.setActiveDirty(true);
            return RefreshType.TABLE;
        } else if ("audit.auditTotal".equals(fieldName)) {
            // Only a real Double is accepted here, not text, unlike the "total" branch above.
            if (!(element instanceof Double)) {
                return RefreshType.NONE;
            }
            // Makes sure audit records exist before they are read, so getAudit below is not null
            // for a fresh item.
            checkAuditItem(costItem);
            IAudit audit = costItem.getAudit();
            if (audit instanceof BaseAudit) {
                ((BaseAudit) audit).setAuditTotal((Double) element);
                // The item's audit change is announced before the project recalculation that
                // follows.
                costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
                ((Project) costItem.getRoot()).calc();
                refreshRela(costItem);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            }
        }

        // This line is also reached when the audit is not a BaseAudit, so that edit goes to super
        // after the project is marked dirty.
        ProjectViewUtils.setActiveDirty(true);
        return super.setFieldValue(obj, fieldName, element);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#getFieldValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if ("audit.auditTotal".equals(fieldName)) {
            if (obj instanceof CostItem) {
                IAudit audit = ((CostItem) obj).getAudit();
                if (audit instanceof BaseAudit) {
                    return ((BaseAudit) audit).getAuditTotal();
                }
            }
            // With no BaseAudit, for example on an item never audited, the audited total shows as
            // 0.0.
            return 0.0;
        } else if ("audit.totalDiff".equals(fieldName)) {
            if (obj instanceof CostItem) {
                IAudit audit = ((CostItem) obj).getAudit();
                if (audit instanceof BaseAudit) {
                    return ((BaseAudit) audit).getTotalDiff((CostItem) obj);
                }
                // With no BaseAudit the difference shown is the item's full total.
                return ((CostItem) obj).getTotal();
            }
            return 0.0;
        }

        return super.getFieldValue(obj, fieldName);
    }

    public void addCostTabDetailObserver(ICostTabDetailObserverComposite observer) {
        costTabObserver.add(observer);
    }

    public void notifyCostTabObserver(Object item) {
        // 此处可以做联动刷新，其他tab界面可以同时刷新
        if (CollectionUtil.isEmpty(costTabObserver)) {
            return;
        }

        for (ICostTabDetailObserverComposite observer : costTabObserver) {
            observer.updateCostTab(item);
        }
    }

    /**
     * buildAuditItem is called with false for both the item and its owner.
     */
    private <E extends CostDetail> void checkAuditItem(CostItem item) {
        if (item.getAudit() == null) {
            CostAuditManager.getInstance().buildAuditItem(item, false);
        }

        // An item with no owner of ownerCls gets its own audit record only.
        BaseItem cost = item.getOwnerItemByClass(ownerCls);
        if (ownerCls.isInstance(cost)) {
            if (((CostDetail) cost).getAudit() == null) {
                CostAuditManager.getInstance().buildAuditItem((CostDetail) cost, false);
            }
        }
    }

    /**
     * 刷新清单界面，使用QT作为标识 <br>
     * 
     * @param costItem
     */
    private void refreshRela(CostItem costItem) {

        // Items outside any SpecListing trigger no notification, so observers only hear about
        // edits under a listing.
        BaseItem spec = costItem.getOwnerItemByClass(SpecListing.class);
        if (spec instanceof SpecListing) {
            // Observers receive the listing's object named "QT" rather than the edited item.
            notifyCostTabObserver(((SpecListing) spec).getObjectByName("QT"));
        }
    }
}
