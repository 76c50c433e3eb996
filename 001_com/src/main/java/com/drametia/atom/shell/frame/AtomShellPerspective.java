/*
 * Builds the fixed workbench layout for the quantity system: one folder above the hidden editor
 * area holds a placeholder for the project editor view. The view id comes from the
 * IProjectEditorService, for which AtomShellPlugin.start registers DefaultProjectEditorService.
 * The constructor prepares the tab and combo extension models before any layout is created.
 */
package com.drametia.atom.shell.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.shell.extensionpoint.BaseComboExtendUtil;
import com.drametia.atom.shell.extensionpoint.BaseTabExpandUtil;
import com.drametia.atom.shell.frame.service.IProjectEditorService;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * 算量系统视图布局类
 */
@SuppressWarnings("restriction")
public class AtomShellPerspective implements IPerspectiveFactory {

	/** 放置工程编辑器视图的文件夹ID */
	public static final String FOLDER_ID = "message"; //$NON-NLS-1$
	
	/**
	 * 算量系统视图布局ID
	 */
	
	public static final String ID = "com.drametia.atom.shell.atomshellperspective"; //$NON-NLS-1$
	
	public AtomShellPerspective(){
		//初始化选项卡扩展管理
		BaseTabExpandUtil.iniTabExtendModel();
		//初始化下拉列表扩展管理
		BaseComboExtendUtil.iniTabExtendModel();
	}
	
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
        layout.setEditorAreaVisible(false);
        // A fixed layout keeps parts from being moved or closed by default, so the project editor
        // view's closeable and moveable flags are turned back on below.
        layout.setFixed(true);
        
        IProjectEditorService prjEditorService = ServiceFactory
				.createService(IProjectEditorService.class);
        
        String editorId=prjEditorService.getProjectEditorID();
        
        IFolderLayout f = layout.createFolder(FOLDER_ID, IPageLayout.TOP, 0.5f, editorArea);
        f.addPlaceholder(editorId);
        
        layout.getViewLayout(editorId).setCloseable(true);
        layout.getViewLayout(editorId).setMoveable(true);
        
        
	}
}
