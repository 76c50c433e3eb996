/*
 * Lets a view report unsaved changes and handle them before being switched away.
 */
package com.drametia.atom.shell.frame.CTabItem.intf;

public interface IChangeableView {

    boolean isDirty();

    void doBeforeSwitchView(IChangeableView changeableView);
}
