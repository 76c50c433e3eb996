/*
 * Tree panel listing the projects to be merged, which passes user actions on to the shared project
 * handler. The toolbar's open and copy items and the copy keystroke on the tree each call
 * projectHandler.handle with OPEN or COPY. Mouse and selection events only check again whether
 * COPY is allowed and enable or disable the copy item to match. The tree allows multiple
 * selection, registers only a drag source, and gets the source-side context menu. The constructor
 * relies on treeViewer existing once the superclass constructor returns, because it installs the
 * content provider right after.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.basic.ui.util.EventUtil;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RightTreeComposite extends AbstractTreeComposite {

    private ToolItem openToolItem;
    private ToolItem copyToolItem;

    public RightTreeComposite(Composite parent, IProjectHandler projectHandler) {
        super(parent, projectHandler);
        treeViewer.setContentProvider(new CombineProjectContentProvider());
    }

    
    @Override
    protected void createToolItems(ToolBar toolBar) {
        // The mouse and selection handlers below dereference copyToolItem, so they depend on this
        // method having assigned it first.
        openToolItem=createToolItem(toolBar, "打开", "打开s.png");
        openToolItem.setToolTipText("单击此按钮选择待合并工程");
        openToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                projectHandler.handle(IProjectHandler.HandleType.OPEN);
            }
        });
        copyToolItem=createToolItem(toolBar, "复制", "复制.png");
        copyToolItem.setToolTipText("选择工程节点后单击此按钮复制所选节点");
        copyToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                projectHandler.handle(IProjectHandler.HandleType.COPY);
            }
        });
        // The base class's toolbar items are created after the open and copy items.
        super.createToolItems(toolBar);
    }
    
    @Override
    protected void iniTreeViewer(Composite parent){
        // SWT.MULTI lets the selection hold several nodes when COPY is requested.
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);                
    }
    
    @Override
    protected void createDragNDrop(DNDCreator dndCreator,TreeViewer treeViewer){
        // Only a drag source is registered here; no drop target is created in this method.
        dndCreator.createDragSource(treeViewer);
    }
    
    @Override
    protected void createMenuManager(MenuCreator menuCreator,TreeViewer treeViewer){
        menuCreator.createSourceMenuManager(treeViewer);
    }
    
    @Override
    protected void handleKeyEvent4Tree(KeyEvent e){
        if(EventUtil.isCopyKeyEvent(e)){
            projectHandler.handle(IProjectHandler.HandleType.COPY);
        }
    }
    
    @Override
    protected void handleMouseEvent4Tree(MouseEvent e){
        // Enablement is recomputed on each mouse event and again on each selection event, so the
        // copy item shows whatever canHandle(COPY) reports at that moment; the copy key path skips
        // this check and calls handle directly.
        copyToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.COPY));
    }
    
    @Override
    protected void handleSelectionEvent4Tree(SelectionEvent e){
        copyToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.COPY));
    }
    
    
    @Override
    protected String getGroupText(){
        return "待合并工程";
    }
}
