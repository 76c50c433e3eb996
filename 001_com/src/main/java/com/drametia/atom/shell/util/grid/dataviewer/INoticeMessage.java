/*
 * Callback that shows a text notice and returns a boolean.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

public interface INoticeMessage {
    boolean showNoticeMessage(String msg);
}
