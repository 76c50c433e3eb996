/*
 * Answers, for one grid row element, whether a project-wide lock applies to it. Each static check
 * accepts any object, narrows it to a Listing or a Quota, takes its root item and, when that root
 * is a Project, returns the matching lock flag of that project. Any other case yields false, so
 * unknown rows count as unlocked: another element type, null, or a root that is not a Project. The
 * checks keep no state and can be called in any order.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

/**
 * Stateless; every method is static and reads only the element passed in and its root.
 */
public class CheckCellEditable {
	/**
	 * Whole-listing lock; ColumnEditingSupport.canEdit uses it to refuse edits on Listing rows,
	 * and ColumnLockLabelProvider.getBackground uses it to pick the locked background.
	 */
	public static boolean isListingLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingLock();
			}
		}
		// A null element fails instanceof and reaches this return, so callers need no null check
		// of their own.
		return false;
	}

	public static boolean isListingCodeLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingCodeLock();
			}
		}
		return false;
	}

	/**
	 * Quota checks mirror the listing ones: a Listing passed here fails the Quota test and returns
	 * false.
	 */
	public static boolean isQuotaCodeLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaCodeLock();
			}
		}
		return false;
	}

	public static boolean isListingUnitLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingUnitLock();
			}
		}
		return false;
	}

	public static boolean isQuotaUnitLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaUnitLock();
			}
		}
		return false;
	}

	public static boolean isListingQtyLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingQtyLock();
			}
		}
		return false;
	}

	public static boolean isQuotaQtyLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaQtyLock();
			}
		}
		return false;
	}

	/**
	 * True only when quantity is locked and input quantity is not: qty lock true with input lock
	 * false gives true, both true gives false, and qty lock false always gives false.
	 */
	public static boolean isListingNotOnlyQtyLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingQtyLock() && !((Project) root).isListingInputQtyLock();
			}
		}
		return false;
	}

	/**
	 * Same rule for a Quota row, read from the quota flags of its project: qty lock true and input
	 * lock false gives true.
	 */
	public static boolean isQuotaNotOnlyQtyLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaQtyLock() && !((Project) root).isQuotaInputQtyLock();
			}
		}
		return false;
	}

	public static boolean isListingNameLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingNameLock();
			}
		}
		return false;
	}

	public static boolean isQuotaNameLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaNameLock();
			}
		}
		return false;
	}

	public static boolean isListingAuditQtyLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingAuditQtyLock();
			}
		}
		return false;
	}

	public static boolean isQuotaAuditQtyLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaAuditQtyLock();
			}
		}
		return false;
	}

	public static boolean isListingAuditPriceLock(Object element) {
		if (element instanceof Listing) {
			Listing listing = (Listing) element;
			IBaseItem root = listing.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isListingAuditPriceLock();
			}
		}
		return false;
	}

	public static boolean isQuotaAuditPriceLock(Object element) {
		if (element instanceof Quota) {
			Quota quota = (Quota) element;
			IBaseItem root = quota.getRoot();
			if (root instanceof Project) {
				return ((Project) root).isQuotaAuditPriceLock();
			}
		}
		return false;
	}
}
