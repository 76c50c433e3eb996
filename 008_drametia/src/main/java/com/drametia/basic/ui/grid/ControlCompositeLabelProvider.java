/*
 * Greys out cells the user cannot edit. For each row it finds this column's editing support
 * through the grid and asks whether that row can be edited; if it can, the column's configured
 * style is used. Style lookup, colors and fonts all come from DefaultColumnLabelProvider.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;

/**
 * 按单元格能否编辑决定样式的标签提供器：本列的编辑支持不允许编辑该行时，
 * 单元格用不可编辑样式，否则用列配置的样式。
 */
public class ControlCompositeLabelProvider extends DefaultColumnLabelProvider {

	/**
	 * Key under which the JFace column viewer is stored in the grid column's data.
	 */
	private static final String COLUMN_VIEWER_KEY = "org.eclipse.jface.columnViewer";

	protected GridTreeViewer gridTreeViewer;

	public ControlCompositeLabelProvider(String fieldName, GridTreeViewer gridTreeViewer, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
		this.gridTreeViewer = gridTreeViewer;
	}

	@Override
	public String getStyleName(Object element) {
		EditingSupport editingSupport = getEditingSupport();
		// A column without editing support counts as uneditable, so read-only columns also get the
		// uneditable style.
		if (editingSupport == null || !canEdit(editingSupport, element)) {
			return UNEDITABLE_CELL;
		}
		return super.getStyleName(element);
	}

	/**
	 * @return 本列（按字段名找）的编辑支持
	 */
	private EditingSupport getEditingSupport() {
		// A missing viewer or a disposed grid yields null, which getStyleName treats as
		// uneditable.
		if (gridTreeViewer == null || gridTreeViewer.getGrid().isDisposed()) {
			return null;
		}
		GridColumn column = gridTreeViewer.getGrid().getColumnByFieldName(getFieldName());
		if (column == null) {
			return null;
		}
		Object viewerColumn = column.getData(COLUMN_VIEWER_KEY);
		return viewerColumn instanceof GridViewerColumn ? ((GridViewerColumn) viewerColumn).getEditingSupportex() : null;
	}

	private static boolean canEdit(EditingSupport editingSupport, Object element) {
		try {
			// canEdit is protected on EditingSupport, so it is called reflectively; any reflection
			// failure counts as editable.
			java.lang.reflect.Method method = EditingSupport.class.getDeclaredMethod("canEdit", Object.class);
			method.setAccessible(true);
			return Boolean.TRUE.equals(method.invoke(editingSupport, element));
		} catch (Exception e) {
			return true;
		}
	}
}
