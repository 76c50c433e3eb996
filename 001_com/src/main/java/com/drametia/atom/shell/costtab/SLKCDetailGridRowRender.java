/*
 * Draws the row headers of the listing grid: the header text is the item's own header text, or its
 * 1-based position, followed by an audit mark. The audit type is taken from the auditType field
 * when it is already set. Otherwise it is NONE when there is no project or the project is not
 * being audited. During auditing, listings use the listing-specific audit rule, and other data
 * uses the base rule.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.extend.audit.AuditOperator;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridRowRender;

import org.eclipse.nebula.widgets.grid.GridItem;

public class SLKCDetailGridRowRender extends ListingGridRowRender {
	
	@Override
	protected AuditOperator.AuditType getAuditType(Object data) {
		if (auditType != null) {
			return auditType;
		}
		auditType = AuditOperator.AuditType.NONE;
		Project project = getProject(data);
		if (project == null) {
			return auditType;
		}
		// Outside auditing, no row gets an audit type.
		if (project.isInAuditing() == false) {
			auditType = AuditOperator.AuditType.NONE;
			return auditType;
		}
		if (data instanceof SLKCListing) {
			SLKCListing slkcListing = (SLKCListing) data;
			// Listing rows use their own audit rule instead of the base one.
			auditType = AuditOperator.getSLKCListingAuditType(slkcListing);
			return auditType;
		}
		return super.getAuditType(data);
	}

	@Override
	public String getHeaderText(GridItem item) {
		String text = item.getHeaderText();
		if (text == null) {
			// With no header text, the position is used, so an item at index 2 shows "3".
			text = item.getParent().indexOf(item) + 1 + "";
		}

		Object data = item.getData();
		text = text + getAuditText(data);
		return text;
	}
	
	
}
