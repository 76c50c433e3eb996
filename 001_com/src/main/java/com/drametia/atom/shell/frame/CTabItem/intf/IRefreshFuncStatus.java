/*
 * Declares one callback, refreshFuncStatus, taking no arguments and returning nothing.
 */
package com.drametia.atom.shell.frame.CTabItem.intf;

public interface IRefreshFuncStatus {

    void refreshFuncStatus();
}
