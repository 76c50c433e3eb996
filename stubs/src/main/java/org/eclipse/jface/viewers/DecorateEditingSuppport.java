// Stand-in for the program's customisation DecorateEditingSuppport (kept in JFace's package to reach
// EditingSupport's protected methods), written here from the callers.
package org.eclipse.jface.viewers;

/**
 * An editing support that wraps another one and hands every call on to it; subclasses narrow or
 * extend single calls.
 */
public class DecorateEditingSuppport extends EditingSupport {
	private final EditingSupport editingSupport;

	public DecorateEditingSuppport(ColumnViewer viewer, EditingSupport editingSupport) {
		super(viewer);
		this.editingSupport = editingSupport;
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		return editingSupport == null ? null : editingSupport.getCellEditor(element);
	}

	@Override
	public boolean canEdit(Object element) {
		return editingSupport != null && editingSupport.canEdit(element);
	}

	@Override
	public Object getValue(Object element) {
		return editingSupport == null ? null : editingSupport.getValue(element);
	}

	@Override
	public void setValue(Object element, Object value) {
		if (editingSupport != null) {
			editingSupport.setValue(element, value);
		}
	}

	@Override
	public void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		if (editingSupport != null) {
			editingSupport.initializeCellEditorValue(cellEditor, cell);
		} else {
			super.initializeCellEditorValue(cellEditor, cell);
		}
	}

	@Override
	public void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		if (editingSupport != null) {
			editingSupport.saveCellEditorValue(cellEditor, cell);
		} else {
			super.saveCellEditorValue(cellEditor, cell);
		}
	}
}
