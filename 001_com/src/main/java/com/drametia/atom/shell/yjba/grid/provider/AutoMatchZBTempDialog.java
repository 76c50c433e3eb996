/*
 * Confirmation dialog for automatic indicator-template matching. createDialogArea walks the
 * project tree with collectItems in depth-first order, so parents come before their children, and
 * writes one table row per collected node: an indented name and the template name from YJBAHelper.
 * Only the OK and Cancel buttons are created; the dialog changes no data itself, and the caller
 * acts on the return code.
 */
package com.drametia.atom.shell.yjba.grid.provider;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 自动匹配指标模板的结果确认框：逐行列出工程中各子项、单位工程、分部与清单分类及其匹配到的指标模板。
 * 确定保留匹配结果，取消（或关闭）由调用者恢复原来的设置。
 */
public class AutoMatchZBTempDialog extends Dialog {

	private final Project project;

	public AutoMatchZBTempDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
		// RESIZE is added to the default style so the table can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("自动匹配指标模板");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Label label = new Label(container, SWT.WRAP);
		label.setText("以下为自动匹配的指标模板，确定后保留匹配结果，取消则恢复原来的设置。");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Table table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText("名称");
		nameColumn.setWidth(300);
		TableColumn tempColumn = new TableColumn(table, SWT.LEFT);
		tempColumn.setText("指标模板");
		tempColumn.setWidth(220);

		List<CostItem> items = new ArrayList<CostItem>();
		// A null project gives an empty table instead of an exception.
		if (project != null) {
			collectItems(project, items);
		}
		for (CostItem item : items) {
			TableItem row = new TableItem(table, SWT.NONE);
			String tempName = YJBAHelper.getTempName(item);
			// A null or empty template name is shown as a blank cell.
			row.setText(new String[] { getIndentName(item), StringUtil.isStringEmptyOrNull(tempName) ? "" : tempName });
		}
		return container;
	}

	/**
	 * 收集可设指标模板的节点（子项、单位工程、分部、清单分类），不进入清单与定额
	 */
	private void collectItems(BaseItem parent, List<CostItem> items) {
		// A node with a null child list ends the recursion.
		List<BaseItem> children = parent.getChildren();
		if (children == null) {
			return;
		}
		for (BaseItem child : children) {
			// The four node types get a row and are searched further, so nested sub-projects and
			// captions are all listed.
			if (child instanceof SubProject || child instanceof UnitProject || child instanceof SpecListing
					|| child instanceof Caption) {
				items.add((CostItem) child);
				collectItems(child, items);
			} else if (child instanceof GrpListing || child instanceof StepCost) {
				collectItems(child, items);
			}
		}
	}

	private String getIndentName(CostItem item) {
		StringBuilder sb = new StringBuilder();
		// Walks the owners upward, stopping at the project or at an owner whose own owner is not a
		// BaseItem. For a Caption under a SpecListing under a UnitProject under the project, the
		// SpecListing and the UnitProject each add four spaces, giving eight.
		for (BaseItem owner = (BaseItem) item.getOwner(); owner != null && owner != project
				&& owner.getOwner() instanceof BaseItem; owner = (BaseItem) owner.getOwner()) {
			if (owner instanceof SubProject || owner instanceof UnitProject || owner instanceof SpecListing
					|| owner instanceof Caption) {
				// Only owners that are themselves listed add indentation, so grouping nodes
				// between them do not shift the name.
				sb.append("    ");
			}
		}
		// A null name leaves the indentation alone.
		return sb.append(item.getName() == null ? "" : item.getName()).toString();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size, wide enough for both columns (300 + 220 pixels).
		return new Point(580, 460);
	}
}
