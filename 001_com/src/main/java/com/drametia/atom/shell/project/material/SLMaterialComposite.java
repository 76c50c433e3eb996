/*
 * Material grid variant that uses the SL_materialGridScheme.xml layout and SLMaterialDataViewerEx,
 * which supplies and guards the isZD column. After the parent sets up its label providers, the
 * isZD column gets a check-box provider that paints non-main materials with the uneditable
 * background colour. This matches the data viewer, which refuses to change isZD for those
 * materials.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class SLMaterialComposite extends MaterialComposite16 {

    public SLMaterialComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected String getGridSchemeFile() {
        return "SL_materialGridScheme.xml";
    }

    @Override
    protected MaterialDataViewerEx createDataViewer() {
        return new SLMaterialDataViewerEx();
    }

    @Override
    protected void customizeLabelProvider(ColumnGenerator generator) {
        // The parent runs first so that the isZD provider set here replaces any provider the
        // parent assigned to that column.
        super.customizeLabelProvider(generator);
        setUnEditableLabelProvider(generator);
    }

    private void setUnEditableLabelProvider(ColumnGenerator generator) {
        GridViewerColumn gridViewerColumn = generator.getColumnViewers().get("isZD");
        // A scheme without an isZD column leaves the parent's providers unchanged.
        if (gridViewerColumn == null) {
            return;
        }
        gridViewerColumn.setLabelProvider(new CheckColumnLabelProvider("isZD", generator.getDataViewers()) {

            @Override
            public Color getBackground(Object element) {
                if (element instanceof Material) {
                    Material material = (Material) element;
                    // Main materials and rows that are not Material keep the default background.
                    if (!material.isMainMate()) {
                        return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
                    }
                }
                return super.getBackground(element);
            }
        });

    }

}
