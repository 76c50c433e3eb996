/*
 * Variant of the material detail grid that makes the name column editable through the given dialog
 * and installs the content provider without the row filter.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelEditingSupport;
import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelProvider;

import org.eclipse.swt.widgets.Composite;

public class MaterialExcelGridCompositeEx extends MaterialExcelGridComposite {
    public MaterialExcelGridCompositeEx(Composite parent, int style, String schema, MaterialExcelDialogEx materialExcelDialogEx) {
        // The parent constructor runs first, so the column generator and tree viewer exist before
        // the editing support is attached.
        super(parent, style, schema);
        // 名称单元格，可编辑
        columnGenerator.setEditingSupport("name", new MaterialExcelEditingSupport(gridTreeViewer, materialExcelDialogEx));
    }

    @Override
    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new MaterialExcelProvider());
    }
}
