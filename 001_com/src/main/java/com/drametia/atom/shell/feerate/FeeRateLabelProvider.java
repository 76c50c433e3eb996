/*
 * Renders grid cells by delegating every label call to the column's original provider, except that
 * a locked column gets the theme's uneditable-cell background.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.HashMap;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class FeeRateLabelProvider extends DefaultColumnLabelProvider
{

    /**
     * Used as the delegate when the given provider is not a ColumnLabelProvider, so calls always
     * have a target.
     */
    private ColumnLabelProvider provider = new ColumnLabelProvider();
    
    private boolean canEdit = true;
    
    public FeeRateLabelProvider(String fieldName, CellLabelProvider cellLabelProvider)
    {
        // The superclass gets the field name and an empty map; all drawing below goes through the
        // delegate.
        super(fieldName, new HashMap<>());
        if(cellLabelProvider instanceof ColumnLabelProvider)
        {
            provider = (ColumnLabelProvider) cellLabelProvider;
        }
    }

    public Color getBackground(Object element)
    {
        // When locked, the UNEDITABLE_CELL theme style supplies the background; if that style or
        // its RGB is missing, the delegate's background is used as when unlocked.
        if(!canEdit)
        {
            ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
            if(csp != null)
            {
                RGB rgb = csp.getBackgroundRGB();
                if(rgb != null)
                {
                    // The colour is obtained from ResourceManager by its RGB value instead of
                    // being created here.
                    return ResourceManager.getColor(rgb);
                }
            }
        }
        return provider.getBackground(element);
    }

    public Font getFont(Object element)
    {
        return provider.getFont(element);
    }

    public Color getForeground(Object element)
    {
        return provider.getForeground(element);
    }

    public Image getImage(Object element)
    {
        return provider.getImage(element);
    }

    public String getText(Object element)
    {
        return provider.getText(element);
    }

    public void setCanEdit(boolean canEdit)
    {
        this.canEdit = canEdit;
    }
}
