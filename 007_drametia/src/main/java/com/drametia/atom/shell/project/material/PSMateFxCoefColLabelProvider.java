/*
 * Grid column label provider for materials. It paints the value red when getFxCoef lies outside
 * -5..5. It uses the theme's uneditable-cell background when the provider is marked not editable,
 * or when the settlement service reports the material as not price-adjusted. Non-material
 * elements, and materials that hit neither case, use the default provider's colors.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class PSMateFxCoefColLabelProvider extends DefaultColumnLabelProvider
{
    /** 是否可编辑 */
    protected boolean canEdit = true;
    
    private IProgressSettlementService ps ;
    
    public PSMateFxCoefColLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers)
    {
        super(fieldName, dataViewers);
        ps = ServiceFactory.createService(IProgressSettlementService.class);
    }
    @Override
    public Color getForeground(Object element)
    {
        if (element instanceof Material) {
            Material material = (Material)element;
            // The bounds are strict: 5 and -5 keep the default color, while 5.01 or -5.01 turn
            // red.
            if (material.getFxCoef() > 5 || material.getFxCoef() < -5) return ResourceManager.getColor(255, 0, 0);
        }
        
        return super.getForeground(element);
    }
    
    @Override
    public Font getFont(Object element)
    {
        Font font = super.getFont(element);
        if (!(element instanceof Material)) return font;
        
        return font;
    }
    
    @Override
    public Color getBackground(Object element)
    {
        if (element instanceof Material)
        {
            Material material = (Material)element;
            // With canEdit false, every material row is shaded; otherwise only materials the
            // service does not mark as adjust-price are shaded.
            if (!canEdit || !ps.isAdjustPrice(material))
            {
                // If the theme has no UNEDITABLE_CELL style, or that style has no background RGB,
                // the default background is used.
                ColumnStyleProperty uneditableStyle = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
                if (uneditableStyle != null)
                {
                    RGB rgb = uneditableStyle.getBackgroundRGB();
                    if (rgb != null)
                    {
                        return ResourceManager.getColor(rgb);
                    }
                }
            }
            
            return super.getBackground(element);
        }
        else
        {
            return super.getBackground(element);
        }
    }

    /**
     * Setting this to false shades all materials, whatever the service reports.
     */
    public void setCanEdit(boolean canEdit)
    {
        this.canEdit = canEdit;
    }

    public boolean isCanEdit()
    {
        return canEdit;
    }

}
