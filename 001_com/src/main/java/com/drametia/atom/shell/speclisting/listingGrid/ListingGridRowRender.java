/*
 * Row-header renderer for the listing grid that appends an audit marker to the default header
 * text. getHeaderText calls getAuditText, which asks getAuditType, which needs getProject; each
 * step is protected so subclasses can override it. The marker appears only for CostItem rows whose
 * root is a Project in auditing.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.audit.AuditOperator;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;

/**
 * 清单表格的行首：行号，工程处于审核状态时在行号后标出该行的审核变化（增、删、换、改）。
 */
public class ListingGridRowRender extends DefaultRowHeaderRenderer {

	/** 审核变化类型，子类可缓存 */
	protected AuditOperator.AuditType auditType;

	@Override
	public String getHeaderText(GridItem item) {
		// The inherited header text, normally the row number, comes first and the marker is
		// appended, e.g. "12[改]".
		return super.getHeaderText(item) + getAuditText(item.getData());
	}

	/**
	 * 行的审核标记；工程未审核或行无变化时为空串。
	 */
	protected String getAuditText(Object data) {
		AuditOperator.AuditType type = getAuditType(data);
		// Guards against a null type coming back from an overridden getAuditType.
		if (type == null) {
			return "";
		}
		switch (type) {
		case ADD:
			return "[增]";
		case DELETE:
			return "[删]";
		case REPLACE:
			return "[换]";
		case MODIFY:
			return "[改]";
		// NONE and any other value give no marker.
		default:
			return "";
		}
	}

	/**
	 * 工程不在审核状态时为 NONE；否则按清单、定额等造价项判断。
	 */
	protected AuditOperator.AuditType getAuditType(Object data) {
		Project project = getProject(data);
		// Non-CostItem rows, rows outside a project and projects not in auditing all give NONE, so
		// AuditOperator is consulted only for CostItem rows of an auditing project.
		if (project == null || !project.isInAuditing() || !(data instanceof CostItem)) {
			return AuditOperator.AuditType.NONE;
		}
		return AuditOperator.getItemAuditType((CostItem) data);
	}

	/**
	 * 行数据所在的工程；不在工程下时为 null。
	 */
	protected Project getProject(Object data) {
		if (!(data instanceof BaseItem)) {
			return null;
		}
		// The project is found through the item's root, so a row detached from a project gets no
		// marker.
		IBaseItem root = ((BaseItem) data).getRoot();
		return root instanceof Project ? (Project) root : null;
	}
}
