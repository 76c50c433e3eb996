/*
 * Cell editing for the bgjType column that only lets quotas be edited, through a combo box. Each
 * time a quota's editor is requested, the combo items are refilled from BGJType names, chosen by
 * whether the active project is is17XMCostQuota. getValue and setValue convert between the stored
 * name and the combo index.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class BGJTypeEditingSupport extends ListingGridEditingSupport {

	public BGJTypeEditingSupport(GridTreeViewer gridTreeViewer, Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(gridTreeViewer, "bgjType", mapDataViewers);
		gridTreeViewer.addNewCellEditor(comboxEditor);
	}

	/**
	 * Field initializers run after the super call and before the constructor body, so the editor
	 * exists when the constructor adds it. It is built on the grid field inherited from the
	 * superclass.
	 */
	protected ComboBoxCellReEditor comboxEditor = new ComboBoxCellEditorEx(grid, new String[0]);

	@Override
	public boolean canEdit(Object element) {
		if (element instanceof Quota) {
			return true;
		}

		return false;
	}

	@Override
	public Object getValue(Object element) {
		// String.valueOf turns a null property into "null", so value is never null here. A null
		// property gives -1 unless an item is literally "null".
		String value = String.valueOf(super.getValue(element));
		for (int i = 0; i < comboxEditor.getItems().length; i++) {
			if (value != null && value.equals(comboxEditor.getItems()[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setValue(Object element, Object value) {
		if (value instanceof Integer) {
			Integer val = (Integer) value;
			// Out-of-range indexes, including -1 for no match, are ignored and leave the property
			// unchanged.
			if (val < 0 || val >= comboxEditor.getItems().length) {
				return;
			}
			super.setValue(element, comboxEditor.getItems()[val]);
		}
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		if (element instanceof Quota) {
			// Items are refilled only for quotas; for any other element the editor keeps its
			// previous items.
			comboxEditor.setItems(BGJType.getBGJTypeNames(this.is17XMCostQuota()));
		}

		return comboxEditor;

	}

	private boolean is17XMCostQuota() {
		Project activeProject = ProjectViewUtils.getActiveProject();
		if (activeProject == null) {
			// With no active project, the non-17XM name list is used.
			return false;
		}
		return activeProject.is17XMCostQuota();
	}

}
