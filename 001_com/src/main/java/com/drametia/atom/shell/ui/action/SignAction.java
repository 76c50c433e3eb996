/*
 * Shows a pop-up menu at the mouse cursor for tagging rows of the listing grid in the focused
 * project tab. The menu is rebuilt from TagManager each time it opens. It holds one "mark as"
 * entry per tag, then a separator, then management, delete, clear and search entries. Every grid
 * entry goes through getListingGridComposite and does nothing when the focused tab holds no
 * GrpListingComposite.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.constants.application.MenuIdsDef;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.ProjectCalculationUtil;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.QuickMenuCreator;

public class SignAction implements IWorkbenchWindowActionDelegate {
	
	public static final String ID = "com.drametia.atom.shell.sign"; //$NON-NLS-1$

	/**
	 * QuickMenuCreator supplies the menu shell; this subclass places it at the cursor and fills it
	 * from getItems.
	 */
	private QuickMenuCreator contextMenuCreator = new QuickMenuCreator() {

		@Override
		protected Point computeMenuLocation(Control focus) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			Point cursorLocation = shell.getDisplay().getCursorLocation();
			Rectangle clientArea = null;
			// The cursor position is converted into the focused control's coordinates.
			Point result = focus.toControl(cursorLocation);
			if (clientArea != null && !clientArea.contains(result)) {
				result = new Point(clientArea.x + clientArea.width / 2, clientArea.y + clientArea.height / 2);
			}
			Rectangle shellArea = focus.getShell().getClientArea();

			// If the point falls outside the shell's client area, the menu is centered in that
			// area instead; the result goes back in display coordinates.
			if (!shellArea.contains(focus.getShell().toControl(focus.toDisplay(result)))) {
				result = new Point(shellArea.x + shellArea.width / 2, shellArea.y + shellArea.height / 2);
			}
			return focus.toDisplay(result);

		}
		
		@Override
		protected void fillMenu(IMenuManager menu) {
			// Delegating here means the items are rebuilt on every opening, so tag and
			// calculation-mode changes show up.
			SignAction.this.fillMenu(menu);
		}
		
	};
	
	
	
	private void fillMenu(IMenuManager menu) {
		List<Object> menuItems = getItems();
		if (CollectionUtil.isEmpty(menuItems)) {
			return;
		}
		for (int i = 0; i < menuItems.size(); i++) {
			Object object = menuItems.get(i);
			// The list holds Action objects and a Separator; anything that is not an IAction is
			// cast to IContributionItem.
			if (object instanceof IAction) {
				menu.add((IAction)object);
			} else {
				IContributionItem item = (IContributionItem)object;
				menu.add(item);
			}
		}
	}
	
	private List<Object> getItems() {
		List<Object> actions = new ArrayList<Object>();
		// Tags come ordered by shortcut key, and an empty or null list still leaves the separator
		// and fixed entries.
		List<TagItem> tagList = TagManager.getTagListOrderByShortKey();
		if (!CollectionUtil.isEmpty(tagList)) {
			for (TagItem tagItem : tagList) {
				createTagAction(actions, tagItem);
			}
		}
		createSeparator(actions);
		createTagManageAction(actions);
		createDelTagAction(actions);
		createClearTagAction(actions);
		createClearPartTagAction(actions);
		createFindListingTagAction(actions);
		createFindQuotaTagAction(actions);
		return actions;
	}
	
	/**
	 * 查找所有标记定额
	 * 
	 * @param actions
	 */
	private void createFindQuotaTagAction(List<Object> actions) {
		Action action = new Action() {
			@Override
			public void run() {
				(new CostItemSearchDialog(3)).open();
			}
		};
		action.setText("查找所有有标记的定额");
		actions.add(action);
	}
	
	/**
	 * 查找所有标记清单
	 * 
	 * @param actions
	 */
	private void createFindListingTagAction(List<Object> actions) {
		// The listing search entry appears only in listing calculation mode, while the quota
		// search entry is always added.
		boolean inListingCalcMode = ProjectCalculationUtil.isListingCalculate();
		if (inListingCalcMode) {
			Action action = new Action() {
				@Override
				public void run() {
					(new CostItemSearchDialog(2)).open();
				}
			};
			action.setText("查找所有有标记的清单");
			actions.add(action);
		}
	}

	/**
	 * 清空指定标记的菜单项
	 * 
	 * @param actions
	 */
	private void createClearPartTagAction(List<Object> actions) {
		Action action = new Action() {
			@Override
			public void run() {
				ListingGridComposite listingGridComposite = getListingGridComposite();
				if (listingGridComposite == null) {
					return;
				}
				listingGridComposite.clearPartSign();
			}
		};
		action.setText("清空指定标记");
		actions.add(action);
	}
	
	
	/**
	 * 清除工程所有标记
	 * 
	 * @param actions
	 */
	private void createClearTagAction(List<Object> actions) {
		Action action = new Action() {
			@Override
			public void run() {
				ListingGridComposite listingGridComposite = getListingGridComposite();
				if (listingGridComposite == null) {
					return;
				}
				listingGridComposite.clearSign();
			}
		};
		action.setText("清空工程所有标记");
		actions.add(action);
	}
	
	private void createDelTagAction(List<Object> actions) {
		Action action = new Action() {
			@Override
			public void run() {
				ListingGridComposite listingGridComposite = getListingGridComposite();
				if (listingGridComposite == null) {
					return;
				}
				listingGridComposite.delSign();
			}
		};
		action.setText("删除选中对象的标记");
		actions.add(action);
	}

	private void createTagManageAction(List<Object> actions) {
		Action action = new Action() {
			@Override
			public void run() {
				ListingGridComposite listingGridComposite = getListingGridComposite();
				if (listingGridComposite == null) {
					return;
				}
				listingGridComposite.signManger();
			}
		};
		action.setText("标记管理...");
		actions.add(action);
	}

	private void createTagAction(List<Object> actions, TagItem tagItem) {
		Action action = new Action() {
			@Override
			public void run() {
				ListingGridComposite listingGridComposite = getListingGridComposite();
				if (listingGridComposite == null) {
					return;
				}
				listingGridComposite.signItem(tagItem);
			}
		};
		// The label joins the tag id with its shortcut key display, so the shortcut shows in the
		// menu.
		action.setText(MenuIdsDef.buildMenuLabel("标记为:" + tagItem.getTagID(), null, tagItem.getShortKeyDisp()));
		actions.add(action);
	}
	
	private void createSeparator(List<Object> actions) {
		actions.add(new Separator());
	}
	
	@Override
	public void run(IAction action) {
		// The menu is created and shown at the cursor through contextMenuCreator.
		contextMenuCreator.createMenu();
	}
	
	/**
	 * Returns null when there is no active detail view or the focused tab's control is not a
	 * GrpListingComposite; every menu action treats null as a no-op.
	 */
	private ListingGridComposite getListingGridComposite() {
		ProjectDetailView projectTreeView = ProjectViewUtils.getActiveProjectDetailView();
		if (projectTreeView == null) {
			return null;
		}
		CTabItem focusTabItem = projectTreeView.getFocusTabItem();
		Control control = focusTabItem.getControl();
		if (!(control instanceof GrpListingComposite)) {
			return null;
		}
		GrpListingComposite grpCmp = (GrpListingComposite)control;
		return grpCmp.getListingGridComposite();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void dispose() {}
	
	@Override
	public void init(IWorkbenchWindow window) {}

}
