/*
 * Editing support for the material display-code column of a content table. The cell edits through
 * a dialog cell editor whose button opens the controller's add-material dialog. The dialog opens
 * in ADD mode for a `GridItemCreator` row and in REPLACE mode for any other row. Values set
 * directly on the cell go to `ctrl.setMaterialCode`. Editing is refused for reverse materials and
 * for contents whose material has its quantity locked.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.quotaconv.content.ContentTableCompositeCtrl;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.OperationType;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Control;

public class ContentTableDisplayCodeEditingSupport extends DefaultEditingSupport {

	private DialogCellEditorEx dialogCellEditor;
	/**
	 * The row being edited. It is recorded in `initializeCellEditorValue` before the dialog button
	 * can be pressed.
	 */
	private Object currentItem;
	private GridTreeViewer gridTreeViewer;
	private ContentTableCompositeCtrl ctrl;

	public ContentTableDisplayCodeEditingSupport(GridTreeViewer viewer, String field, Map<Class<?>, AbstractDataViewer> map, ContentTableCompositeCtrl ctrl) {
		super(viewer, field,map);
		this.gridTreeViewer = viewer;
		this.ctrl = ctrl;
	}

	@Override
	public boolean canEdit(Object element) {
		if (ReverseCLFUtil.isReverseMate(element)) {
			return false;
		}
		if (element instanceof Content) {
			Material material = ((Content) element).getMaterial();
			if (material != null && material.isQtyLocked()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		
		// The editor is created once, registered with the viewer and reused for every row.
		// `currentItem` therefore supplies the row-specific context.
		if (dialogCellEditor == null) {
			dialogCellEditor = new DialogCellEditorEx(gridTreeViewer.getGrid()) {

				@Override
				protected Object openDialogBox(Control cellEditorWindow) {
					OperationType type = OperationType.REPLACE;
					if (currentItem instanceof GridItemCreator) {
						type = OperationType.ADD;
					}
					ctrl.openAddMaterialDialog(type,currentItem);
					// Returning null leaves the editor's value unchanged, so any change comes from
					// the controller's dialog.
					return null;
				}
			};
			gridTreeViewer.addNewCellEditor(dialogCellEditor);
		}
		return dialogCellEditor;
	}

	@Override
	public void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		// Cleared first so that an editor of another type keeps no row from an earlier edit.
		currentItem = null;
		if (cellEditor instanceof DialogCellEditorEx) {
			Object obj = cell.getItem().getData();
			currentItem = obj;
		}
		super.initializeCellEditorValue(cellEditor, cell);
	}

	@Override
	public void setValue(Object element, Object value) {
		// The element and the raw value go straight to the controller, which applies the code.
		ctrl.setMaterialCode(element, value);
	}

}
