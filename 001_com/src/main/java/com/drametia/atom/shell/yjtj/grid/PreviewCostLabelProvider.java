/*
 * Column label provider that paints a Listing red when it is flagged by
 * isPriceCtrlRateLowCtrlRadio and its price is below its control price. This matches the rule
 * PreviewCostFilter keeps, and every other element gets the base colour.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.ColorUtils;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class PreviewCostLabelProvider extends DefaultColumnLabelProvider {
    /**
     * The attribute name and per-class data viewers pass unchanged to the default provider, which
     * resolves the cell text.
     */
    public PreviewCostLabelProvider(String attrName, Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(attrName, dataViewers);
    }

    @Override
    public Color getForeground(Object element) {
        if (element instanceof Listing) {
            Listing listing = (Listing) element;
            if (listing.isPriceCtrlRateLowCtrlRadio() && listing.getPrice() < listing.getCtrlPrice()) {
                return ColorUtils.COLOR_RED;
            }
        }
        return super.getForeground(element);
    }
}
