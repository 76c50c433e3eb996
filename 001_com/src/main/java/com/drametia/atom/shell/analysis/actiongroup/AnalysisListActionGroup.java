/*
 * Supplies expand-all and collapse-all actions for a tree viewer, both as a context menu on its
 * tree and as toolbar items that show text. Each fill call builds fresh action instances that act
 * on the viewer given at construction.
 */
package com.drametia.atom.shell.analysis.actiongroup;

import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.ActionGroup;

public class AnalysisListActionGroup
	extends ActionGroup
{
	
	private TreeViewer treeViewer;

	public AnalysisListActionGroup(TreeViewer treeViewer) {
		initQueryService();
		this.treeViewer = treeViewer;
	}
	
	private void initQueryService(){
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		// Assumes the caller passes a MenuManager. The menu it creates is set on the tree and
		// replaces any earlier one.
		MenuManager menuManager = (MenuManager)menu;
		
		menuManager.add(new ExpandAction());
		menuManager.add(new CollapseAction());
		Menu rightMenu = menuManager.createContextMenu(treeViewer.getTree());
		treeViewer.getTree().setMenu(rightMenu);
	}
	
	private ActionContributionItem createActionContributionItem(IAction action) {
		ActionContributionItem actionContributionItem = new ActionContributionItem(action);
		// Forces the label to show beside the icon on the toolbar.
		actionContributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		return actionContributionItem;
	}
	
	public void fillActionToolBars(ToolBarManager actionBarManager) {
		actionBarManager.add(createActionContributionItem(new CollapseAction()));
		actionBarManager.add(createActionContributionItem(new ExpandAction()));
		
		// Passing true forces the toolbar to rebuild, so the new items appear at once.
		actionBarManager.update(true);
	}
	
	private class ExpandAction extends Action {

		public ExpandAction () {
			super.setText("全部展开");
			super.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png")));
		}
		
		@Override
		public void run() {
			// Redraw is suspended while every node expands, so the tree repaints once when it is
			// switched back on.
			treeViewer.getTree().setRedraw(false);
			treeViewer.expandAll();
			treeViewer.getTree().setRedraw(true);
		}
	}
	
	private class CollapseAction extends Action{
		
		public CollapseAction () {
			super.setText("全部折叠");
			super.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png")));
		}

		@Override
		public void run() {
			treeViewer.collapseAll();
		}
	}
}
