// Stand-in for the program's customisation DecorateEditingSuppport (kept in JFace's package, as the code imports
// it), written here from the callers. It is loaded by the program's bundle, not by JFace, so at run time it is not
// in JFace's runtime package: the wrapped support's protected methods are called through reflection, which the
// verifier allows.
package org.eclipse.jface.viewers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

	/** Calls the wrapped support's method of EditingSupport with these parameter types. */
	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			Method method = EditingSupport.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(editingSupport, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		return editingSupport == null ? null : (CellEditor) invoke("getCellEditor", new Class<?>[] { Object.class }, element);
	}

	@Override
	public boolean canEdit(Object element) {
		return editingSupport != null && (Boolean) invoke("canEdit", new Class<?>[] { Object.class }, element);
	}

	@Override
	public Object getValue(Object element) {
		return editingSupport == null ? null : invoke("getValue", new Class<?>[] { Object.class }, element);
	}

	@Override
	public void setValue(Object element, Object value) {
		if (editingSupport != null) {
			invoke("setValue", new Class<?>[] { Object.class, Object.class }, element, value);
		}
	}

	@Override
	public void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		if (editingSupport != null) {
			invoke("initializeCellEditorValue", new Class<?>[] { CellEditor.class, ViewerCell.class }, cellEditor, cell);
		} else {
			super.initializeCellEditorValue(cellEditor, cell);
		}
	}

	@Override
	public void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		if (editingSupport != null) {
			invoke("saveCellEditorValue", new Class<?>[] { CellEditor.class, ViewerCell.class }, cellEditor, cell);
		} else {
			super.saveCellEditorValue(cellEditor, cell);
		}
	}
}
