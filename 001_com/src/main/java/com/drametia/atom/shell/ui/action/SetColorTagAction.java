/*
 * Lets the user put a color tag on the selected rows of the active cost grid, or clear tags,
 * through a color-tag dialog placed under the clicked toolbar item. runWithEvent reads the grid
 * selection, opens the dialog pre-selected with the first row's color, and dispatches on its
 * return code. The code is the standard OK, or one of two custom codes set by the clear labels the
 * dialog adds. Clearing works either on the current table's items or recursively over the whole
 * active project. bindGrid wires keyboard shortcuts on a grid to the same tagging through the
 * static doColorTag.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.costtab.FlatCostTabDetailComposite;
import com.drametia.atom.shell.costtab.QTFlatCostTabComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.BaseItemGridUtil;
import com.drametia.basic.ui.colortag.ColorTag;
import com.drametia.basic.ui.colortag.ColorTagDialog;
import com.drametia.basic.ui.colortag.ColorTagManager;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.widget.HandCLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 设置颜色标记action
 */
public class SetColorTagAction extends BaseColorTagAction
		implements IWorkbenchWindowActionDelegate, IActionDelegate2 {
	
	public final static String ID = "com.drametia.atom.shell.colortag";
	
	/** 颜色：点击时 */
	public final static Color HANDLABAL_SELECTED_COLOR =
			ResourceManager.getColor(193, 232, 254);
	
	/** 颜色：鼠标移入时 */
	public final static Color HANDLABAL_MOUSEENTER_COLOR = 
			ResourceManager.getColor(227, 236, 251);
	
	
	@Override
	public void runWithEvent(IAction action, Event event) {
		
		// With no active grid provider the action does nothing and no dialog opens.
		IGridTreeViewerProvider gridProvider = ProjectViewUtils.getGridTreeViewerProvider();
		if (gridProvider == null) {
			return;
		}
		Grid grid = gridProvider.getGridTreeViewer().getGrid();
		List<BaseItem> selectItems = BaseItemGridUtil.getGridSelectionItems(grid);
		// Only the first selected item's tag is used to pre-select the dialog; an empty selection
		// passes null.
		String defSelColor = CollectionUtil.isEmpty(selectItems) ? null : new ColorTagProc().getValue(selectItems.get(0));
		
		ColorTagDialog dialog = getColorTagDialog(gridProvider, event, defSelColor);
		int open = dialog.open();
		// OK applies the chosen tag. Codes 2 and 3 are set by the two labels added in
		// createColorTagBottomPart before they close the dialog. Cancel or any other code changes
		// nothing.
		switch (open) {
	    	case Window.OK:
	    		doSetColorTag(dialog, gridProvider, selectItems);
	    		break;
	    	case 2:
	    		doClearTabColorTab(gridProvider);
	    		break;
	    	case 3:
	    		doClearProjectColorTag(gridProvider);
    			break;
    		default:
    			break;
	
		}
	}
	
	
	/**
	 * A null selected tag returns without refreshing. The manager's default tag is matched by
	 * identity and stored as null, so picking it clears the rows' tags. The grid is refreshed even
	 * when the selection was empty.
	 */
	private void doSetColorTag(ColorTagDialog dialog,IGridTreeViewerProvider gridProvider, 
			List<BaseItem> selectItems) {
		ColorTag selCTag = dialog.getSelCTag();
		if (selCTag == null) {
			return;
		}
		if (!CollectionUtil.isEmpty(selectItems)) {
			selectItems.forEach(item -> new ColorTagProc().setValue(item,
					selCTag == ColorTagManager.getColorTagMgr().getDefault() ? null : selCTag.getRGB()));
		}
		GridUtil.refreshGrid(gridProvider.getGridTreeViewer());
	}
	

	private ColorTagDialog getColorTagDialog(IGridTreeViewerProvider gridProvider,
			Event event, String defSelColor) {
		
		// event.widget is cast to ToolItem, so this only works when the action is fired from a
		// toolbar item.
		ToolItem ti = (ToolItem)event.widget;
		ToolBar tb = ti.getParent();
		Rectangle tbBnd = tb.getBounds();
		// This is the toolbar's bottom-right corner in display coordinates. Example: a toolbar 300
		// wide with three items 100 wide; clicking the second subtracts the second and third
		// widths, giving 300-200=100, the second item's left edge. This matches only when the
		// items end at the toolbar's right edge.
		Point pDisp = tb.toDisplay(tbBnd.width, tbBnd.height);
		// 对话框右边缘对齐到当前工具项的左边
		Stream.of(tb.getItems()).filter(t -> tb.indexOf(ti) <= tb.indexOf(t))
			.forEach(t -> pDisp.x -= t.getWidth());
		
		// The anonymous subclass adds two clear labels under the tag palette and fixes the dialog
		// at 220 by 350.
		ColorTagDialog dialog = new ColorTagDialog(tb.getShell(), pDisp, defSelColor) {
			@Override
			protected Composite createColorTagBottomPart(Composite parent) {
				
				Composite cmpContainer = new Composite(parent, SWT.NONE);
				GridLayoutFactory.fillDefaults().numColumns(1).margins(0, 4).applyTo(cmpContainer);
				// 删除当前表格颜色标记按钮
				HandCLabel clblCleanSelect = WidgetFactory.createHandCLabel(cmpContainer,
						ShareIcons.getIcons("清理台帐.png"), 
						new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								// Return code 2 is read by the switch in runWithEvent and clears
								// the current table's tags.
								setReturnCode(2);
								close();
							}
						},
						"删除当前表格所有颜色标记", "删除当前表格所有对象的颜色标记", SWT.LEFT);
				
				clblCleanSelect.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

				clblCleanSelect.setAlignment(SWT.LEFT);
				clblCleanSelect.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				// 删除工程颜色标记按钮
				HandCLabel clblCleanPrj = WidgetFactory.createHandCLabel(cmpContainer,
						ResourceManager.getImage("icons/回收站s.png"), 
						new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								// Return code 3 makes runWithEvent clear the tags of the whole
								// project.
								setReturnCode(3);
								close();
							}
						},
						"删除工程所有颜色标记", "删除工程所有对象的颜色标记", SWT.LEFT);
				
				clblCleanPrj.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				clblCleanPrj.setAlignment(SWT.LEFT);
				clblCleanPrj.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				return cmpContainer;
			}
			@Override
			protected Point getInitialSize() {
				return new Point(220, 350);
			}
			
		};
		return dialog;
		
	}
	
	/**
	 * All work happens in runWithEvent, which needs the event's tool item to place the dialog; run
	 * does nothing.
	 */
	@Override
	public void run(IAction action) {}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void dispose() {}
	
	@Override
	public void init(IAction action) {}
	
	@Override
	public void init(IWorkbenchWindow window) {
		
	}
	
	/**
	 * 设置成本项目的颜色标记
	 */
	private void setCostItem(BaseItem baseItem, String rgb) {
		
		// Caption, Quota, Material and CalcCostItem are tagged and the walk stops there. A Listing
		// is tagged and then the walk goes on into its children. Other types are not tagged
		// themselves, only walked through.
		if (baseItem instanceof Caption || baseItem instanceof Quota
				|| baseItem instanceof Material || baseItem instanceof CalcCostItem
				|| baseItem instanceof Listing) {
			new ColorTagProc().setValue(baseItem, rgb);
			if (!(baseItem instanceof Listing)) {
				return;
			}
		}
		
		// The type-specific branches below run only for items that have children.
		if (!baseItem.hasChildren()) {
			return;
		}
		
		// A project keeps its material list and cost tabs apart from its ordinary children, so
		// each is walked on its own.
		if (baseItem instanceof Project) {
			Project project = (Project)baseItem;
			MaterialList materialList = project.getMaterialList();
			// 材料表
			if (materialList.hasChildren()) {
				materialList.getChildren().forEach(i -> setCostItem(i, rgb));
			}
			// 计价总表
			List<CostTab> costTabList = project.getCostTabList();
			if (!CollectionUtil.isEmpty(costTabList)) {
				costTabList.stream().forEach(t -> setCostItem(t, rgb));
			}
		} else if (baseItem instanceof SpecListing) {
			((SpecListing)baseItem).getCostTabList().forEach(t -> setCostItem(t, rgb));
		} else if (baseItem instanceof StepCost) {
			setCostItem(((StepCost)baseItem).getCostTab(), rgb);
		}
		
		// Every item that reaches this point also has its ordinary children walked.
		baseItem.getChildren().forEach(i -> setCostItem(i, rgb));
	}
	
	
	private void setGridProviderColorTag(IGridTreeViewerProvider gridProvider, String rgb) {
		
		// The rgb value, or null to clear, goes to every item that getGridProviderBaseItems
		// returns for the grid, not just the selected ones.
		List<BaseItem> procBaseItems = getGridProviderBaseItems(gridProvider);
		procBaseItems.forEach(item -> new ColorTagProc().setValue(item, rgb));
	
	}
	
	
	/**
	 * 清空计价表的颜色标记
	 * @param gridProvider
	 */
	private void doClearTabColorTab(IGridTreeViewerProvider gridProvider) {
		// Passing null removes the tag from each item of the current table.
		setGridProviderColorTag(gridProvider, null);
		GridUtil.refreshGrid(gridProvider.getGridTreeViewer());
		Notifier.notifyInfo(null,"成功删除当前表格所有颜色标记。");
		
	}
	
	/**
	 * 清除工程的所有颜色标记
	 */
	private void doClearProjectColorTag(IGridTreeViewerProvider gridProvider) {

		// The walk starts at the active project root through setCostItem, so tables not on screen
		// are cleared as well.
		setCostItem(ProjectViewUtils.getActiveProject(), null);
		GridUtil.refreshGrid(gridProvider.getGridTreeViewer());
		// The flat cost tab view has a second detail composite that the grid refresh does not
		// reach, so its focus item is refreshed here.
		if (gridProvider instanceof QTFlatCostTabComposite) {
			FlatCostTabDetailComposite otherCostTabCompsite =
					((QTFlatCostTabComposite)gridProvider).getOtherCostTabCompsite();
			otherCostTabCompsite.refreshFocusItem();
		}
		Notifier.notifyInfo(null, "成功删除工程所有颜色标记。");
	}
	
	
	
	
	/**
	 * On each key-up, findByEvent maps the key to a tag; keys with no tag give null and are
	 * ignored.
	 */
	public static void bindGrid(Grid grid) {

		grid.addListener(SWT.KeyUp, e -> {
			ColorTag cTag = ColorTagManager.getColorTagMgr().findByEvent(e);
			if (cTag == null) {
				return;
			}
			doColorTag(cTag);
		});
	}
	
	/**
	 * Tags the rows selected in the active provider's grid, which may not be the grid that
	 * received the key. Unlike doSetColorTag it returns without refreshing when nothing is
	 * selected, and the default tag again clears.
	 */
	private static void doColorTag(ColorTag selCTag) {
		if (selCTag == null) {
			return;
		}
		
		IGridTreeViewerProvider gridProvider = ProjectViewUtils.getGridTreeViewerProvider();
		if (gridProvider == null) {
			return;
		}
		Grid grid = gridProvider.getGridTreeViewer().getGrid();
		List<BaseItem> selectItems = BaseItemGridUtil.getGridSelectionItems(grid);
		if (CollectionUtil.isEmpty(selectItems)) {
			return;
		}
		selectItems.forEach(item -> new ColorTagProc().setValue(item,
				selCTag == ColorTagManager.getColorTagMgr().getDefault() ? null : selCTag.getRGB()));
		GridUtil.refreshGrid(gridProvider.getGridTreeViewer());
		return;
	}

}
