/*
 * IViewerChangedListener with empty methods, so a subclass overrides only the callback it needs.
 */
package com.drametia.atom.shell.windowsexplorer.listener;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

public class ViewerChangedAdapter implements IViewerChangedListener
{

    @Override
    public void folderDoubleClick(FileWrapper newFolder)
    {
    }

    @Override
    public void notifyRefresh()
    {
    }
}
