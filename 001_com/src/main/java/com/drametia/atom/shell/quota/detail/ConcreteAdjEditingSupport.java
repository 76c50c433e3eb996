/*
 * Edits a condition's value with one shared combo box whose items are the option names listed for
 * that condition's name. getValue loads the items and returns an index, and setValue maps the
 * chosen index back to its name and writes it through the inherited support.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * 混凝土配比换算条件值的编辑支持:下拉框列出该条件在配比选项表中的可选值,选中后由数据显示器写回。
 */
public class ConcreteAdjEditingSupport extends DefaultEditingSupport {

    private ComboBoxCellReEditor cellEditor;

    public ConcreteAdjEditingSupport(ColumnViewer viewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(viewer, fieldName, dataViewers);
    }

    /**
     * 只有配比选项表中有可选值的条件可编辑
     */
    @Override
    public boolean canEdit(Object element) {
        return super.canEdit(element) && !getOptionNames(element).isEmpty();
    }

    @Override
    public CellEditor getCellEditor(Object element) {
        // The editor is built once and rebuilt only when its control is missing or disposed; a new
        // one is registered with gridTreeViewer when that is set.
        if (cellEditor == null || cellEditor.getControl() == null || cellEditor.getControl().isDisposed()) {
            // The single empty item is a placeholder; getValue replaces the items before each
            // edit.
            cellEditor = new ComboBoxCellReEditor((Composite) getViewer().getControl(), new String[] { "" });
            cellEditor.getControl().setFont(ThemeManager.getGridUIProvider().getGridFont());
            if (gridTreeViewer != null) {
                gridTreeViewer.addNewCellEditor(cellEditor);
            }
        }
        return cellEditor;
    }

    /**
     * 下拉框放入该条件的可选值,返回当前值(为空时取默认值)的位置,不在其中为-1
     */
    @Override
    public Object getValue(Object element) {
        List<String> names = getOptionNames(element);
        // Makes sure the editor exists before its items are set.
        getCellEditor(element);
        cellEditor.setItems(names.toArray(new String[names.size()]));
        if (!(element instanceof Cond)) {
            return -1;
        }
        Cond cond = (Cond) element;
        // Example: options C20, C25, C30 with an empty value and default C25 give index 1; a value
        // not among the options gives -1.
        String value = StringUtil.isEmpty(cond.getValue()) ? cond.getDefValue() : cond.getValue();
        return names.indexOf(value);
    }

    @Override
    public void setValue(Object element, Object value) {
        // Relies on the items getValue put in, so getValue must have run for the same element
        // first.
        if (!(value instanceof Integer) || cellEditor == null) {
            return;
        }
        int index = (Integer) value;
        String[] items = cellEditor.getItems();
        // An index of -1, from a value not in the list, writes nothing.
        if (index < 0 || index >= items.length) {
            return;
        }
        super.setValue(element, items[index]);
    }

    private List<String> getOptionNames(Object element) {
        List<String> names = new ArrayList<String>();
        if (element instanceof Cond) {
            // A null name is looked up as whatever getStringWetherNull returns for it; an unknown
            // name yields an empty list, which makes the condition not editable.
            Option option = ConcreteAdjustDealer.getInstance().getConCreteOptionList()
                    .getOptionByName(StringUtil.getStringWetherNull(((Cond) element).getName()));
            if (option != null) {
                option.getNameList(names);
            }
        }
        return names;
    }
}
