/*
 * Sets the check marks on view and sort menus to match the current state, by comparing each menu
 * item's text with the display names of the ViewerType and SortField values.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import com.drametia.atom.shell.windowsexplorer.comparator.FileComparator;
import com.drametia.atom.shell.windowsexplorer.comparator.SortField;
import com.drametia.atom.shell.windowsexplorer.composite.AbstractViewerComposite;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 菜单处理器
 */
public class MenuHadler
{
    /**
     * 设置视图菜单状态
     */
    public static void setViewMenuStatus(Menu menu, AbstractViewerComposite fileViewer)
    {
        for (MenuItem menuItem : menu.getItems())
        {
            String text = menuItem.getText();

            // Items match by exact label text, so a menu label must equal the enum's name for its
            // check mark to update; other items are left untouched.
            if (text.equals(ViewerType.ABBREVIATE.getName()))
                menuItem.setSelection(fileViewer.typeOf(ViewerType.ABBREVIATE));
            if (text.equals(ViewerType.DETAIL.getName()))
                menuItem.setSelection(fileViewer.typeOf(ViewerType.DETAIL));
        }
    }

    /**
     * 设置视图排序菜单状态
     */
    public static void setSortMenuStatus(Menu menu, FileComparator comparator)
    {
        for (MenuItem menuItem : menu.getItems())
        {
            String text = menuItem.getText();

            // A sort item is checked when the comparator's sortBy reports that field as the
            // current one.
            if (text.equals(SortField.NAME.getName()))
                menuItem.setSelection(comparator.sortBy(SortField.NAME));
            if (text.equals(SortField.LENGTH.getName()))
                menuItem.setSelection(comparator.sortBy(SortField.LENGTH));
            if (text.equals(SortField.DATE.getName()))
                menuItem.setSelection(comparator.sortBy(SortField.DATE));
        }
    }
}
