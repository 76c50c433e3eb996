/*
 * Label provider for the main-material check column in MaterialComposite; for each row it chooses
 * the style that makes the cell look editable or locked.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;

public class MainMateColumnLabelProvider extends CheckColumnLabelProvider {

	private MaterialComposite materialComposite;

	public MainMateColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers,
			MaterialComposite materialComposite) {
		super(fieldName, dataViewers);
		this.materialComposite = materialComposite;
	}

	// 主材锁定或当前过滤为GJ_CONTAINS时不显示为可编辑状态
	@Override
	public String getStyleName(Object element) {
		// For a Material whose root is a Project, the style is REGULAR_CELL only when the project
		// parameter MATERIAL_MAIN_LOCK is false (false when absent) and the composite's filter is
		// not GJ_CONTAINS; otherwise it is UNEDITABLE_CELL. Other elements use the inherited
		// style.
		if (element instanceof Material) {
			IBaseItem root = ((Material) element).getRoot();
			if (root instanceof Project) {
				if (!((Project) root).getProjectParam().getBoolParam("MATERIAL_MAIN_LOCK", false)
						&& materialComposite.getFilter() != MaterialFilterType.GJ_CONTAINS)
					return "REGULAR_CELL";
				else
					return "UNEDITABLE_CELL";
			}
		}
		return super.getStyleName(element);
	}

	@Override
	public void update(ViewerCell cell) {
		// Only delegates, so cell rendering is the inherited one.
		super.update(cell);
	}
}
