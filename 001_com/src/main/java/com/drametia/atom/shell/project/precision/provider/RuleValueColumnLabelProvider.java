/*
 * Supplies the background colour for a rule grid column from the theme's style for the element's
 * class, and forces rules with one or more branches onto the "UNEDITABLE_CELL" style so they look
 * read-only.
 */
package com.drametia.atom.shell.project.precision.provider;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * <pre>
 * 规则值显示Provider
 * </pre>
 *
 */
public class RuleValueColumnLabelProvider extends DefaultColumnLabelProvider {
    public RuleValueColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
        super(fieldName, dataViewers);
    }

    @Override
    public Color getBackground(Object element) {
        String styleName = getStyleName(element);
        // Every element shown in this column must be a Rule; any other type fails this cast with a
        // ClassCastException.
        Rule rule = (Rule) element;
        if (rule.branchSize() > 0) {
            // 含分支的规则不可编辑
            styleName = "UNEDITABLE_CELL";
        }

        // Stays null when the theme has no style for this class and style name, or the style has
        // no background RGB, so the grid's default background is used.
        Color result = null;
        ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getClassStyle(element.getClass().getName(),
                styleName);
        if (csp != null) {
            RGB rgb = csp.getBackgroundRGB();
            if (rgb != null) {
                result = ResourceManager.getColor(rgb);
            }
        }
        return result;
    }

}
