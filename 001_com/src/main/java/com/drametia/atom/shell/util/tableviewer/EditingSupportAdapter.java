/*
 * Editing support for a column viewer whose cell editors are created on the given composite on
 * first request and reused afterwards. By default every element is editable with the shared text
 * editor, no value is read, and setting a value only makes the viewer refresh that element.
 */
package com.drametia.atom.shell.util.tableviewer;

import com.drametia.basic.ui.grid.celleditor.CheckboxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DateChooserComboCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.MultiSelectCellEditor;
import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.theme.ThemeManager;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class EditingSupportAdapter extends EditingSupport {

    /* cellEditor缓存，防止反复创建编辑器导致对内存消耗 */
    private CellEditor textEditor;
    private CellEditor checkboxEditor;
    private CellEditor datePickerCellEditor;
    private CellEditor shortDatePickerCellEditor;
    /**
     * One field backs all three combo getters, so whichever runs first decides the editor's style
     * and read-only behaviour for all later calls.
     */
    private ComboBoxTextCellEditor comboxTextEditor;
    private CellEditor readOnlyTextEditor;

    /**
     * Parent for every editor this class creates.
     */
    protected Composite composite;

    public EditingSupportAdapter(ColumnViewer columnViewer, Composite composite) {
        super(columnViewer);
        this.composite = composite;
    }

    @Override
    protected Object getValue(Object element) {
        // Every element hands null to its editor as the current value.
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // The value itself is not stored; passing null properties asks the viewer to update the
        // whole element.
        this.getViewer().update(element, null);
    }

    @Override
    protected boolean canEdit(Object element) {
        return true;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return getTextEditor();
    }

    public CellEditor getTextEditor() {
        if (textEditor == null) {
            textEditor = new TextCellEditorEx(composite);
        }
        return textEditor;
    }

    public CellEditor getTextEditor(boolean isReadOnly) {
        // Editable requests share the plain text editor; read-only requests get a separate editor
        // built with the read-only style and the grid font.
        if (!isReadOnly) return getTextEditor();
        if (readOnlyTextEditor == null) {
            readOnlyTextEditor = new TextCellEditor(composite, SWT.READ_ONLY);
            readOnlyTextEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
        }
        return readOnlyTextEditor;
    }

    public CellEditor getCheckboxEditor() {
        if (checkboxEditor == null) {
            checkboxEditor = new CheckboxCellEditorEx(composite);
        }
        return checkboxEditor;
    }

    public ComboBoxTextCellEditor getComboBoxTextCellEditor() {
        if (comboxTextEditor == null) {
            comboxTextEditor = new ComboBoxTextCellEditor(composite, new String[0]);
        }
        return comboxTextEditor;
    }

    /**
     * The style is used only if this call creates the editor; a cached editor is returned
     * unchanged.
     */
    public ComboBoxTextCellEditor getComboBoxTextCellEditor(int style) {
        if (comboxTextEditor == null) {
            comboxTextEditor = new ComboBoxTextCellEditor(composite, new String[0], style);
        }
        return comboxTextEditor;
    }

    public ComboBoxTextCellEditor getReadOnlyComboBoxTextCellEditor(int style) {
        if (comboxTextEditor == null) {
            // This editor is stored in the shared combo field, so later calls to the editable
            // combo getters return it as well.
            comboxTextEditor = new ComboBoxTextCellEditor(composite, new String[0], style) {
                @Override
                public void activate(ColumnViewerEditorActivationEvent activationEvent) {
                    // 用于禁止双击后进入编辑状态
                }
            };
        }
        return comboxTextEditor;
    }

    public CellEditor getDatePickerCellEditor() {
        if (datePickerCellEditor == null) {
            datePickerCellEditor = new DateChooserComboCellEditorEx(composite);
        }
        return datePickerCellEditor;
    }

    public CellEditor getShortDatePickerCellEditor() {
        if (shortDatePickerCellEditor == null) {
            // The yyyy-MM pattern limits this picker to year and month.
            shortDatePickerCellEditor = new DateChooserComboCellEditorEx(composite, "yyyy-MM");
        }
        return shortDatePickerCellEditor;
    }

    public CellEditor getMultiOptionCellEditor(List<String> options, String initStr, int style) {
        // Unlike the other getters, this builds a new editor on every call from the given options,
        // initial text and style.
        return new MultiSelectCellEditor(composite, options, initStr, style);
    }
}
