/*
 * Builds the context menus for the source and target trees from five JFace actions, each of which
 * forwards to IProjectHandler.handle. The constructor creates the actions once, so every menu
 * built by one creator shares the same action instances. Each menu recomputes enablement through
 * canHandle in menuAboutToShow, just before it opens. The source menu holds only copy, while the
 * target menu holds paste, a separator, move up, move down and delete.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

/**
 * 创建菜单管理器
 */
public class MenuCreator {
	protected IProjectHandler projectHandler;

	private Action copyAction;
	private Action pasteAction;
	private Action moveUpAction;
	private Action moveDownAction;
	private Action deleteAction;

	public MenuCreator(IProjectHandler projectHandler) {
		this.projectHandler = projectHandler;
		// The actions must exist before either create*MenuManager method adds them, so they are
		// built in the constructor.
		createMenuActions();
	}

	private void createMenuActions() {
		//复制
		ImageDescriptor copyImage = getImageDescriptor("复制.png");
		copyAction = new Action("复制(&C)\tCtrl+C", copyImage) {
			@Override
			public void run() {
				projectHandler.handle(IProjectHandler.HandleType.COPY);
			}
		};
		//粘贴
		ImageDescriptor pasteImage = getImageDescriptor("粘贴.png");
		pasteAction = new Action("粘贴(&V)\tCtrl+V", pasteImage) {
			@Override
			public void run() {
				projectHandler.handle(IProjectHandler.HandleType.PASTE);
			}
		};
		//上移
		ImageDescriptor moveUpImage = getImageDescriptor("上移.png");
		moveUpAction = new Action("上移\tCtrl+U", moveUpImage) {
			@Override
			public void run() {
				projectHandler.handle(IProjectHandler.HandleType.MOVE_UP);
			}
		};
		//下移
		ImageDescriptor moveDownImage = getImageDescriptor("下移.png");
		moveDownAction = new Action("下移\tCtrl+I", moveDownImage) {
			@Override
			public void run() {
				projectHandler.handle(IProjectHandler.HandleType.MOVE_DOWN);
			}
		};
		//删除
		ImageDescriptor deleteImage = getImageDescriptor("delete.gif");
		deleteAction = new Action("删除\tDel", deleteImage) {
			@Override
			public void run() {
				projectHandler.handle(IProjectHandler.HandleType.DELETE);
			}
		};
	}

	/**
	 * Gives the source tree a menu with copy as its only action.
	 */
	public void createSourceMenuManager(TreeViewer sourceTreeViewer) {
		MenuManager menuManager = createMenuManager(sourceTreeViewer);

		// Enablement is evaluated each time the menu is about to open, so it follows the tree
		// selection at that moment rather than at creation time.
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				setSourceMenuItemStatus();
			}
		});

		menuManager.add(copyAction);
	}

	private void setSourceMenuItemStatus() {
		copyAction.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.COPY));
	}

	/**
	 * Gives the target tree its menu; the separator splits paste from the three actions that act
	 * on existing nodes.
	 */
	public void createTargetMenuManager(TreeViewer targetTreeViewer) {
		MenuManager menuManager = createMenuManager(targetTreeViewer);

		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				setTargetMenuItemStatus();
			}
		});

		menuManager.add(pasteAction);
		menuManager.add(new Separator());
		menuManager.add(moveUpAction);
		menuManager.add(moveDownAction);
		menuManager.add(deleteAction);
	}

	private void setTargetMenuItemStatus() {
		pasteAction.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.PASTE));
		moveUpAction.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.MOVE_UP));
		moveDownAction.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.MOVE_DOWN));
		deleteAction.setEnabled(projectHandler.canHandle(IProjectHandler.HandleType.DELETE));
	}

	/**
	 * Attaches a fresh context menu to the tree control and returns its manager. Actions the
	 * caller adds afterwards still appear, because MenuManager fills the SWT menu when it is
	 * shown.
	 */
	private MenuManager createMenuManager(TreeViewer treeViewer) {
		Tree tree = treeViewer.getTree();

		MenuManager menuManager = new MenuManager();
		Menu Menu = menuManager.createContextMenu(tree);
		tree.setMenu(Menu);

		return menuManager;
	}

	/**
	 * Looks up the shared icon by file name and wraps that Image in a descriptor that JFace Action
	 * accepts.
	 */
	private ImageDescriptor getImageDescriptor(String imageName) {
		Image image = ShareIcons.getIcons(imageName);
		return ImageDescriptor.createFromImage(image);
	}

}
