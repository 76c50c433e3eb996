/*
 * Builds a flat tool bar with two buttons that drop down menus of expand and collapse actions for
 * the project tree of an ISimpleProjectTreeProvider. The constructor creates all eight
 * ProjectTreeExpandAction objects once. fillActionToolBars adds the two buttons, then
 * buildToolItemPopMenu finds them by their text and wires selection listeners. Each click builds a
 * fresh menu from the shared actions, whose entries depend on whether the provider's project is a
 * unit-cost project, and opens it under the button. The previous menu is disposed first, and both
 * menus are disposed along with the tool bar.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.shell.frame.project.ISimpleProjectTreeProvider;
import com.drametia.atom.shell.frame.project.action.ProjectTreeExpandAction;
import com.drametia.basic.ui.action.HActionGrp;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ZJProjectTreeActionGroup extends HActionGrp {
	/**
	 * Only the most recently shown menu of each kind is kept here, so it can be disposed before it
	 * is replaced and when the tool bar goes away.
	 */
	private Menu miExpand;
	private Menu miCollapse;

	private MenuManager expandGrp;
	private MenuManager collapseGrp;

	private Action expandSubPrjAction;
	private Action expandUnitPrjAction;
	private Action expandSpecPrjAction;
	private Action expandCaptionAction;

	private Action collapsePrjAction;
	private Action collapseSubPrjAction;
	private Action collapseUnitPrjAction;
	private Action collapseSpecPrjAction;

	private ISimpleProjectTreeProvider simProjectProvider;

	public ZJProjectTreeActionGroup(ISimpleProjectTreeProvider simProjectProvider) {
		this.simProjectProvider = simProjectProvider;
		this.createCollapseLevelTreeAction();
		this.createExandLevelTreeAction();
	}

	public ToolBar fillActionToolBars(Composite parent, boolean showText, int style) {
		HToolBar toolBar = new HToolBar(parent, style);
		ToolBarManager actionBarManager = new ToolBarManager(toolBar);

		// These anonymous actions add no behaviour of their own; their labels matter because
		// buildToolItemPopMenu later looks the tool items up by this same text.
		actionBarManager.add(createActionContributionItem(new Action("展开到",
				ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png"))) {
		}));
		actionBarManager.add(createActionContributionItem(new Action("折叠到",
				ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png"))) {
		}));
		// Forcing the update creates the ToolItems now, before buildToolItemPopMenu searches the
		// tool bar for them.
		actionBarManager.update(true);

		this.buildToolItemPopMenu(toolBar);
		return toolBar;
	}

	public void buildToolItemPopMenu(ToolBar toolbar) {
		toolbar.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (miExpand != null && !miExpand.isDisposed()) {
					miExpand.dispose();
				}
				if (miCollapse != null && !miCollapse.isDisposed()) {
					miCollapse.dispose();
				}
			}
		});
		ToolItem ti = this.getToolItemByToolTip(toolbar, "展开到");
		ti.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				final Rectangle bounds = item.getBounds();
				// Converts the button's bottom-left corner to display coordinates so the menu
				// opens just below the button.
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				if (miExpand != null && !miExpand.isDisposed()) {
					miExpand.dispose();
				}
				// A new MenuManager is built on every click, so the menu reflects the project's
				// unit-cost state at that moment.
				expandGrp = createExpandMenuMgr();
				miExpand = expandGrp.createContextMenu(toolbar);
				miExpand.setLocation(point);
				miExpand.setVisible(true);
			}
		});
		ToolItem ti1 = this.getToolItemByToolTip(toolbar, "折叠到");
		ti1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				final Rectangle bounds = item.getBounds();
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				if (miCollapse != null && !miCollapse.isDisposed()) {
					miCollapse.dispose();
				}
				collapseGrp = createCollapseMenuMgr();
				miCollapse = collapseGrp.createContextMenu(toolbar);
				miCollapse.setLocation(point);
				miCollapse.setVisible(true);
			}
		});
	}

	private ToolItem getToolItemByToolTip(ToolBar tb, String text) {
		for (ToolItem toolItem : tb.getItems()) {
			// Returns the first item whose text or tooltip equals the given string, or null when
			// no item matches.
			if (StringUtil.sameStr(toolItem.getText(), text) || StringUtil.sameStr(toolItem.getToolTipText(), text)) {
				return toolItem;
			}
		}
		return null;
	}

//------ 折叠到的按钮菜单 ----------------------------------------------------------------------------------
	protected MenuManager createCollapseMenuMgr() {
		MenuManager collapseGrp = new MenuManager("折叠到", ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png")), null);
		fillCollapseMenuMgr(collapseGrp);
		return collapseGrp;
	}

	protected void fillCollapseMenuMgr(MenuManager collapseGrp) {
		collapseGrp.add(collapsePrjAction);
		collapseGrp.add(collapseSubPrjAction);
		collapseGrp.add(collapseUnitPrjAction);
		// The collapse action built with 4 is listed only for unit-cost projects; the other three
		// are always listed.
		if (this.simProjectProvider.getProject().isUnitCost()) {
			collapseGrp.add(collapseSpecPrjAction);
		}
	}

//------  展开到的按钮菜单 ---------------------------------------------------------------------------------
	protected MenuManager createExpandMenuMgr() {
		MenuManager expandGrp = new MenuManager("展开到", ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png")), null);
		fillExpandMenuMgr(expandGrp);
		return expandGrp;
	}

	protected void fillExpandMenuMgr(MenuManager expandGrp) {
		expandGrp.add(expandSubPrjAction);
		expandGrp.add(expandUnitPrjAction);
		if (this.simProjectProvider.getProject().isUnitCost()) {
			// The same action object is relabelled on every build, so its text follows the current
			// project's type rather than the type at construction.
			expandSpecPrjAction.setText("分部分项/措施项目(&F)");
		} else {
			expandSpecPrjAction.setText("专业分部(&Z)");
		}
		expandGrp.add(expandSpecPrjAction);
		// For unit-cost projects a fourth entry is appended, giving four expand choices; otherwise
		// the menu has three.
		if (this.simProjectProvider.getProject().isUnitCost()) {
			expandCaptionAction.setText("专业分部(&Z)");
			expandGrp.add(expandCaptionAction);
		}
	}

//------ 创建折叠的菜单 ----------------------------------------------------------------------------------
	private void createCollapseLevelTreeAction() {
		// Collapse entries reuse ProjectTreeExpandAction with arguments 1 to 4, while the expand
		// entries use 2 to 5, so both menus share 2 to 4 with matching labels.
		this.collapsePrjAction = new ProjectTreeExpandAction(simProjectProvider, "工程(&P)",
				1);
		this.collapseSubPrjAction = new ProjectTreeExpandAction(simProjectProvider, "单项工程(&X)",
				2);
		this.collapseUnitPrjAction = new ProjectTreeExpandAction(simProjectProvider, "单位工程(&W)",
				3);
		this.collapseSpecPrjAction = new ProjectTreeExpandAction(simProjectProvider, "分部分项/措施项目(&F)",
				4);
	}

	private void createExandLevelTreeAction() {
		this.expandSubPrjAction = new ProjectTreeExpandAction(simProjectProvider, "单项工程(&X)",
				2);
		this.expandUnitPrjAction = new ProjectTreeExpandAction(simProjectProvider, "单位工程(&W)",
				3);
		this.expandSpecPrjAction = new ProjectTreeExpandAction(simProjectProvider, "分部分项/措施项目(&F)",
				4);
		this.expandCaptionAction = new ProjectTreeExpandAction(simProjectProvider, "专业分部(&Z)",
				5);
	}

	@Override
	public ActionContributionItem createActionContributionItem(IAction action) {
		return super.createActionContributionItem(action);
	}

}
