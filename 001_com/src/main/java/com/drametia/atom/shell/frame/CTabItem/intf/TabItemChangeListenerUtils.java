/*
 * Static helpers that call a view's doBeforeSwitchView, passing the view itself, only when its
 * isDirty returns true.
 */
package com.drametia.atom.shell.frame.CTabItem.intf;

import org.eclipse.swt.custom.CTabItem;

public class TabItemChangeListenerUtils {

    public static void doBeforeSwitchTabItem(IChangeableView changeableView) {
        if (changeableView.isDirty()) {
            changeableView.doBeforeSwitchView(changeableView);
        }
    }

    /**
     * Null tabs, and tabs that do not implement IChangeableView, are ignored.
     */
    public static void doBeforeSwitchProjectTreeNode(CTabItem currentTabItem) {
        if (null == currentTabItem) {
            return;
        }
        if (currentTabItem instanceof IChangeableView) {
            doBeforeSwitchTabItem((IChangeableView) currentTabItem);
        }
    }

}
