/*
 * The project-level form of the cost summary grid. It uses its own scheme, reports fillProject as
 * true, and shows the Project itself as the root row with its sub-projects expandable beneath it.
 * History columns come from a separate add scheme keyed on aqwmsgfJcTotal.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.ps.speclisting.PSGridUIUtil;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProjectCostSummaryGridComposite extends
		CostSummaryGridComposite {

	public ProjectCostSummaryGridComposite(Composite parent, int style) {
		super(parent, style, "psProjcetSummarGridScheme.xml");

	}

	@Override
	public boolean fillProject() {
		return true;
	}

	@Override
	public void setInput(Object data) {
		if (data instanceof Project) {
			// Wrapping the project in a list makes getElements return it as the only root, instead
			// of returning its children.
			List<Object> inputs = CollectionUtil.createList(data);
			super.setInput(inputs);

			return;
		}
		super.setInput(data);
	}

	@Override
	protected void setGridTreeViewer() {
		super.setGridTreeViewer();
		// Replaces the provider set by the parent's setGridTreeViewer, which still registers the
		// data viewer. A list becomes the roots as it is, a lone CostItem becomes its own single
		// root, and both Project and SubProject rows can expand.
		this.setContentProvider(new CommonContentProvider() {

			@Override
			public Object[] getChildren(Object parentEleme) {
				BaseItem bItem = (BaseItem) parentEleme;
				return getElements(bItem.getChildren());
			}

			@Override
			public boolean hasChildren(Object element) {
				if ((element instanceof Project)
						|| (element instanceof SubProject)) {
					return true;
				}
				return false;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					List<?> list = (List<?>) inputElement;
					return list.toArray();
				} else if (inputElement instanceof CostItem) {
					return new Object[] { inputElement };
				}
				return super.getElements(inputElement);
			}

		});
	}

	@Override
	protected void fillHisColumn(GridProperty columnProperty) {

		GridProperty gridProperty = new ColumnPropertyPersistent()
				.readPluginScheme(this.getClass(),
						"grid/scheme/projectSummarAddScheme.xml");

		// Unlike the parent, this passes an extra true argument to fillHisColumns.
		PSGridUIUtil.fillHisColumns(columnProperty, gridProperty.getColumns(),
				hisCache, "aqwmsgfJcTotal", true);
	}

}
