/*
 * Callback fired after the displayed viewer composite is replaced, handing over the new
 * AbstractViewerComposite so the implementer can act on it.
 */
package com.drametia.atom.shell.windowsexplorer.listener;

import com.drametia.atom.shell.windowsexplorer.composite.AbstractViewerComposite;

public interface IViewerSwitchListener
{
    /**
     * 视图切换<br>
     * 视图切换的具体操作由使用<code>ViewerHolderComposite</code>的三方实现来实现.
     * 
     * @param newViewer 切换后的新视图
     */
    void viewerSwitched(AbstractViewerComposite newViewer);
}
