/*
 * Start-up perspective that hides the editor area and fixes the layout so it cannot be rearranged.
 */
package com.drametia.mole.molemanager.frame;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * 文件管理透视图：程序启动后的初始布局，不显示编辑区，由文件菜单新建或打开工程。
 */
public class MoleManagerPersperctive implements IPerspectiveFactory {

    /** 文件管理透视图ID */
    public static final String ID = "com.drametia.mole.molemanager.MoleManagerPersperctive";

    /** {@inheritDoc} */
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
    }
}
