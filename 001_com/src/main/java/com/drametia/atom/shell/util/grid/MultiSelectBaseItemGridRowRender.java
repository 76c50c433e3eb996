/*
 * Row header renderer that shows the wrapped renderer's text, with a check mark in front when the
 * row's BaseItem is selected.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;

/**
 * 支持多选的行首文本渲染器
 */
public class MultiSelectBaseItemGridRowRender extends DefaultRowHeaderRenderer {
    private DefaultRowHeaderRenderer defaultRender;

    public MultiSelectBaseItemGridRowRender(DefaultRowHeaderRenderer render) {
        this.defaultRender = render;
    }

    @Override
    public String getHeaderText(GridItem item) {
        Object data = item.getData();
        String text = "";
        // With no wrapped renderer the base text is empty, so a selected row shows only the check
        // mark and other rows show nothing.
        if (defaultRender != null) {
            text = defaultRender.getHeaderText(item);
        }
        if (data instanceof BaseItem) {
            text = ((BaseItem) data).isSelected() ? "√" + text : text;
        }
        return text;
    }
}
