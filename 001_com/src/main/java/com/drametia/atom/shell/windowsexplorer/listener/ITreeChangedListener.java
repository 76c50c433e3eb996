/*
 * Callback through which a file tree reports the newly selected FileWrapper so a page can react.
 */
package com.drametia.atom.shell.windowsexplorer.listener;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

public interface ITreeChangedListener
{
    /**
     * 当文件树的选择改变时需要通知到的接口.<br>
     * 主要目的是让页面在响应时执行额外的操作.
     * 
     * @param wfile 被选中的文件
     */
    void fileSelected(FileWrapper wfile);
}
