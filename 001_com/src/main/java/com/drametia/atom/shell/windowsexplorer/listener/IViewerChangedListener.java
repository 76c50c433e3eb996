/*
 * Callbacks a file viewer raises when a folder is opened by double click, or when its contents
 * change and the workspace display needs refreshing.
 */
package com.drametia.atom.shell.windowsexplorer.listener;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

public interface IViewerChangedListener
{
    /**
     * 文件打开<br>
     * 当打开一个目录时需要改变的信息
     * 
     * @param newFolder 被打开的目录
     */
    void folderDoubleClick(FileWrapper newFolder);

    /**
     * 文件更改，工作区信息也需要改变
     */
    void notifyRefresh();
}
