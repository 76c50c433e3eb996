/*
 * The target-side tree panel for project combining. Its toolbar items, keyboard shortcuts and
 * context menu all forward paste, move up, move down and delete to the shared IProjectHandler. The
 * enabled state of the toolbar items is refreshed from canHandle after each mouse or selection
 * event in the tree. This tree accepts drops but offers no drag source, and it uses the target
 * menu built by MenuCreator.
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

/**
 * 左树界面
 */
public class LeftTreeComposite extends AbstractTreeComposite {
	/**粘贴*/
	private ToolItem pasteToolItem;
	/**上移*/
	private ToolItem moveUpToolItem;
	/**下移*/
	private ToolItem moveDownToolItem;
	/**删除*/
	private ToolItem deleteToolItem;

	public LeftTreeComposite(Composite parent, IProjectHandler projectHandler) {
		super(parent, projectHandler);
		// treeViewer is inherited and is used only after super returns, so it must already exist
		// by the end of the superclass constructor.
		treeViewer.setContentProvider(new CombineProjectContentProvider());
	}

	/**
	 * The four items here are created before super.createToolItems runs, so they come ahead of any
	 * items the base class adds to the same toolbar.
	 */
	@Override
	protected void createToolItems(ToolBar toolBar) {
		//粘贴
		pasteToolItem = createToolItem(toolBar, "粘贴", "粘贴.png");
		pasteToolItem.setToolTipText("选择工程节点后单击此按钮粘贴所复制节点");
		pasteToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				projectHandler.handle(IProjectHandler.HandleType.PASTE);
			}
		});
		//上移
		moveUpToolItem = createToolItem(toolBar, "上移", "上移.png");
		moveUpToolItem.setToolTipText("只能上移蓝色的工程节点");
		moveUpToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				projectHandler.handle(IProjectHandler.HandleType.MOVE_UP);
			}
		});
		//下移
		moveDownToolItem = createToolItem(toolBar, "下移", "下移.png");
		moveDownToolItem.setToolTipText("只能下移蓝色的工程节点");
		moveDownToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				projectHandler.handle(IProjectHandler.HandleType.MOVE_DOWN);
			}
		});
		//删除
		deleteToolItem = createToolItem(toolBar, "删除", "delete.gif");
		deleteToolItem.setToolTipText("只能删除蓝色的工程节点");
		deleteToolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				projectHandler.handle(IProjectHandler.HandleType.DELETE);
			}
		});

		super.createToolItems(toolBar);
	}

	/**
	 * Only a drop target is registered, so nodes can be dropped onto this tree but not dragged out
	 * of it.
	 */
	@Override
	protected void createDragNDrop(DNDCreator dndCreator, TreeViewer treeViewer) {
		dndCreator.createDropTarget(treeViewer);
	}

	@Override
	protected void createMenuManager(MenuCreator menuCreator, TreeViewer treeViewer) {
		menuCreator.createTargetMenuManager(treeViewer);
	}

	/**
	 * The tests run in order and the first match wins, so one key event triggers at most one
	 * handle call; delete is matched on the SWT.DEL character rather than through EventUtil.
	 */
	@Override
	protected void handleKeyEvent4Tree(KeyEvent e) {
		if (EventUtil.isPasteKeyEvent(e)) { // 粘贴
			projectHandler.handle(IProjectHandler.HandleType.PASTE);
		} else if (EventUtil.isMoveUpKeyEvent(e)) { // 上移
			projectHandler.handle(IProjectHandler.HandleType.MOVE_UP);
		} else if (EventUtil.isMoveDownKeyEvent(e)) { // 下移
			projectHandler.handle(IProjectHandler.HandleType.MOVE_DOWN);
		} else if (e.character == SWT.DEL) { //删除
			projectHandler.handle(IProjectHandler.HandleType.DELETE);
		}
	}

	/**
	 * Enabled state is recomputed only here and in the selection handler, so the items keep their
	 * creation state until the first mouse or selection event.
	 */
	@Override
	protected void handleMouseEvent4Tree(MouseEvent e) {
		setToolItemEnabled();
	}

	@Override
	protected void handleSelectionEvent4Tree(SelectionEvent e) {
		setToolItemEnabled();
	}

	/**
	 * Each item mirrors canHandle for its own HandleType, which is the same query MenuCreator uses
	 * for the matching target-menu actions.
	 */
	private void setToolItemEnabled() {
		pasteToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.PASTE));
		moveUpToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.MOVE_UP));
		moveDownToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.MOVE_DOWN));
		deleteToolItem.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.DELETE));
	}

	@Override
	protected String getGroupText() {
		return "当前工程";
	}
}
