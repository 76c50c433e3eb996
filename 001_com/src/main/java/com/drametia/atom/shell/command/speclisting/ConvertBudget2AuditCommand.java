/*
 * Wraps the budget-to-audit conversion of cost items as an undoable command that snapshots audit
 * data before anything changes. The constructor records a clone of each item's audit, or null when
 * it has none, and walks into listings under captions and into the children of listings. It then
 * builds the description from that snapshot. execute hands the selected items to AuditOperator,
 * and undo writes the snapshot back into the items' current audit objects field by field and
 * re-notifies each item. The snapshot is taken only at construction, so the command must be
 * created before the conversion runs.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.QuotaCostTabAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.audit.AuditOperator;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertBudget2AuditCommand extends UndoableCommand {
	
	/**
	 * Items chosen for conversion; only these are passed to the converter, while the backup also
	 * covers their descendants.
	 */
	private List<BaseItem> baseItems;

	private StringBuilder description = new StringBuilder();

	/**
	 * Snapshot keyed by item: a cloned audit, or null for an item that had none, which undo turns
	 * into a cleared audit.
	 */
	private Map<BaseItem, IAudit> backupItems;
	
	/**
	 * backup must run before buildDescription, which reads the snapshot's size.
	 */
	public ConvertBudget2AuditCommand(List<BaseItem> baseItems) {
		this.baseItems = baseItems;
		backup();
		buildDescription();
	}
	
	private void buildDescription() {
        // The size counts backed-up descendants too, so one listing with a single quota child
        // gives two entries and takes the multi-item text.
        if (backupItems.size() > 1) {
        	description.append("执行标题清单定额预转审");
        } else {
            BaseItem item = baseItems.get(0);
            if (item instanceof Quota) {
            	description.append("定额");
            	description.append(new StringBuilder("[").append(((Quota) item).getName()).append("]").toString());
            } else if (item instanceof Listing) {
            	description.append("清单");
            	description.append(new StringBuilder("[").append(((Listing) item).getName()).append("]").toString());
            }
            description.append("执行预转审");
        }
    }
	
	private void backup() {
        // backupItems is still null when this runs from the constructor, so a new map is made
        // here.
        if (backupItems == null || baseItems.isEmpty()) {
        	backupItems = new HashMap<>();
        } 
        for (BaseItem item : baseItems) {
        	try {
        		if (((CostItem)item).getAudit() == null) {
            		backupItems.put(item, null);
            	} else {
				backupItems.put(item, ((CostItem)item).getAudit().clone());
            	}
        		if (item instanceof Caption) {
					backupCaptionChildren(((Caption) item).getCalcChildrenByClass(Listing.class));
        		} else if (item instanceof Listing) {
					backupListing(((Listing) item));
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
    }
	
	private void backupCaptionChildren(List<BaseItem> children) throws CloneNotSupportedException {
		if (CollectionUtil.isEmpty(children)) return;
		// Each listing's children are backed up before the listing itself; a key seen twice keeps
		// the later put.
		for(BaseItem listing : children) {
			CostItem item = (CostItem) listing;
			if (item.getAudit() == null) {
				backupListing((Listing) listing);
				backupItems.put(item, null);
				continue;
			}
			backupListing((Listing) listing);
			backupItems.put(listing, item.getAudit().clone());
		}
	}
	
	private void backupListing(Listing listing) throws CloneNotSupportedException {
		List<BaseItem> children = listing.getChildren();
		if (CollectionUtil.isEmpty(children)) return;
		for(BaseItem childItem : children) {
			CostItem item = (CostItem) childItem;
			if (item.getAudit() == null) {
				backupItems.put(childItem, null);
				continue;
			}
			backupItems.put(childItem, item.getAudit().clone());
		}
	}
	
	@Override
	public Result execute() {
	    AuditOperator.convertBudget2Audit(baseItems);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return description.toString();
	}

	@Override
	public Result undo() {
		// An empty snapshot arises when no items were selected, and undo then reports failure.
		if (backupItems == null || backupItems.isEmpty()) {
			return Result.fail("备份为空,还原预转审失败");
		}
		recoverBudget2Audit(backupItems);
		return Result.ok();
	}

	private void recoverBudget2Audit(Map<BaseItem, IAudit> backupItems) {
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		// The flag is read from the active project, not from the items' own root.
		boolean autoRecalcAudit = project.getProjectParam().getBoolParam("AUTO_RECALC_AUDIT");
		for (Map.Entry<BaseItem, IAudit> backup : backupItems.entrySet()) {
			BaseItem item = backup.getKey();
			IAudit backupAudit = backup.getValue();
			// An item that had no audit before conversion gets its audit cleared.
			if (backupAudit == null) {
				((CostItem)item).setAudit(null);
				((CostItem)item).calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
				continue;
			}
			// Values are copied into the existing audit object rather than replacing it; the
			// backup is cast to the same type as the current audit.
			IAudit audit = ((CostItem)item).getAudit();
			if (audit instanceof QuotaAudit) {
				QuotaAudit origAudit = (QuotaAudit) backupAudit;
				QuotaAudit curAudit = (QuotaAudit) audit;
				curAudit.setAuditPrice(origAudit.getAuditPrice());
				curAudit.setAuditQty(origAudit.getAuditQty());
				curAudit.setOrigCode(origAudit.getOrigCode());
				curAudit.setOrigSpec(origAudit.getOrigSpec());
				QuotaCostTabAudit tabAudit = curAudit.getTabAudit();
				if (tabAudit != null) tabAudit.assign(origAudit.getTabAudit());
				// The total is copied back only when automatic audit recalculation is off.
				if (!autoRecalcAudit) {
					curAudit.setAuditTotal(origAudit.getAuditTotal());
				}
			} else if (audit instanceof ListingAudit) {
				// Same fields as the quota branch plus the sub-code, with no cost table to assign.
				ListingAudit origAudit = (ListingAudit) backupAudit;
				ListingAudit curAudit = (ListingAudit) audit;
				curAudit.setAuditPrice(origAudit.getAuditPrice());
				curAudit.setAuditQty(origAudit.getAuditQty());
				curAudit.setOrigCode(origAudit.getOrigCode());
				curAudit.setOrigSubCode(origAudit.getOrigSubCode());
				curAudit.setOrigSpec(origAudit.getOrigSpec());
				if (!autoRecalcAudit) {
					curAudit.setAuditTotal(origAudit.getAuditTotal());
				}
			} else if (audit instanceof BaseAudit) {
				((BaseAudit)audit).setAuditTotal(((BaseAudit)backupAudit).getAuditTotal());
			}
			((CostItem)item).calcAuditNotify(item, IMessage.MsgType.UPMSG_TYPE);
		}

    }
	
	

}
