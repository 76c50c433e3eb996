/*
 * Lets the user narrow the active grid to rows carrying chosen color tags. runWithEvent places a
 * tag-picking dialog under the clicked toolbar item and offers the default tag plus each distinct
 * tag found on the grid's items. It then installs or updates a ColorTagViewerFilter with the
 * picked RGB strings, while a clear button inside the dialog removes that filter. The filter lives
 * only in the grid's filter list, so each step looks it up again instead of caching it.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.filter.ColorTagViewerFilter;
import com.drametia.basic.ui.colortag.ColorTag;
import com.drametia.basic.ui.colortag.ColorTagManager;
import com.drametia.basic.ui.colortag.FilterColorTagDialog;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.widget.HandCLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

public class FilterColorTagAction extends BaseColorTagAction implements IWorkbenchWindowActionDelegate, IActionDelegate2 {

	/** 操作ID--过滤颜色标记 */
	public static final String ID = "com.drametia.atom.shell.filtercolortag";
	
	/**
	 * Returns the first ColorTagViewerFilter among the viewer's filters, or null when the viewer
	 * has no filters or none of that type.
	 */
	private ColorTagViewerFilter getGridColorFilter(GridTreeViewer gridTreeViewer) {
		ViewerFilter[] filters = gridTreeViewer.getFilters();
		if(CollectionUtil.isEmpty(filters)) {
			return null;
		}
		return (ColorTagViewerFilter)Stream.of(filters).filter(f -> f instanceof ColorTagViewerFilter).findFirst().orElse(null);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
	 */
	@Override
	public void runWithEvent(IAction action, Event event) {
		IGridTreeViewerProvider gridProvider=ProjectViewUtils.getGridTreeViewerProvider();
		if(gridProvider==null) {
			return;
		}
		ToolItem ti = (ToolItem)event.widget;
		ToolBar tb = ti.getParent();
		Rectangle tbBnd = tb.getBounds();
		// Starts at the toolbar's bottom-right corner in display coordinates; the next step
		// subtracts the widths of the clicked item and every later item, which leaves x on the
		// clicked item's left edge when the items fill the toolbar. With items 30, 30 and 40 wide
		// in a 100-wide toolbar, clicking the second subtracts 70 and gives x = 30.
		Point pDisp = tb.toDisplay(tbBnd.width, tbBnd.height);
		// 点击item不一定能定位到item左下角，需重新计算X坐标定位item左下角
		Stream.of(tb.getItems()).filter(t -> tb.indexOf(ti) <= tb.indexOf(t)).forEach(t -> pDisp.x -= t.getWidth());
		// Tags are collected fresh from the grid's current items on each run, and the default tag
		// is then inserted at index 0 so it always heads the dialog's list.
		List<ColorTag> cTags=getBaseItemCTags(gridProvider);
		cTags.add(0, ColorTagManager.getColorTagMgr().getDefault());
		
		FilterColorTagDialog dialog=new FilterColorTagDialog(tb.getShell(),pDisp,cTags) {
			@Override
			protected Composite createColorTagBottomPart(Composite parent) {
				Composite cmpContainer = new Composite(parent, SWT.NONE);
				GridLayoutFactory.fillDefaults().numColumns(1).margins(0, 4).applyTo(cmpContainer);

				// 清理颜色标记按钮
				HandCLabel clblCleanSelect = WidgetFactory.createHandCLabel(cmpContainer, ShareIcons.getIcons("清理台帐.png"), new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						// Clearing empties the dialog's own tag selection as well as removing the
						// grid filter, so the two stay consistent while the dialog is open.
						grdColor.clearSelection();
						clearColorTagFilter(gridProvider);
						//刷新表格
						GridUtil.refreshGrid(gridProvider.getGridTreeViewer());

						Notifier.notifyInfo(null, "成功取消表格颜色标记过滤。");
					}
				}, "取消颜色标记过滤", "取消颜色标记过滤", SWT.LEFT);
				clblCleanSelect.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				clblCleanSelect.setAlignment(SWT.LEFT);
				clblCleanSelect.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));// 被撑开的空间

				return cmpContainer;
			}

			@Override
			protected Point getInitialSize() {
				// Height grows by 26 per offered tag on top of a fixed 26 + 30; with three tags it
				// is 26 + 78 + 30 = 134, and the width stays 150.
				return new Point(150, 26 + 26 * ( CollectionUtil.isEmpty(cTags) ? 0 : cTags.size()) +30);
			}
		};
		GridTreeViewer gridTreeViewer = gridProvider.getGridTreeViewer();
		ColorTagViewerFilter colorTagFilter = getGridColorFilter(gridTreeViewer);
		// Preselects the RGBs an existing filter already accepts, or nothing when the grid has no
		// color filter yet.
		dialog.setSelectRGBs(colorTagFilter == null?null:colorTagFilter.getAcceptRGBs());
		dialog.open();
		Set<String> filterRGBs = dialog.getFilterRGBs();
		if(filterRGBs == null) {
			return;
		}
		// The filter is created and added only once; later runs reuse it, so this action never
		// stacks two color filters on the grid.
		if(colorTagFilter == null) {
			colorTagFilter = new ColorTagViewerFilter();
			gridTreeViewer.addFilter(colorTagFilter);
		}
		colorTagFilter.setAcceptRGBs(filterRGBs);
		// After refreshing, all nodes are expanded so matching rows under collapsed parents become
		// visible.
		GridUtil.refreshGrid(gridTreeViewer);
		
		//展开所有节点
		gridTreeViewer.expandAll();
	}
	
	/**
	 * Removes only the first color filter found and does nothing if the grid has none.
	 */
	private void clearColorTagFilter(IGridTreeViewerProvider gridProvider) {
		GridTreeViewer gridTreeViewer = gridProvider.getGridTreeViewer();
		ColorTagViewerFilter colorTagFilter = getGridColorFilter(gridTreeViewer);
		if(colorTagFilter != null) {
			gridTreeViewer.removeFilter(colorTagFilter);
		}
	}
	/**
	 * Keys tags by RGB string in a LinkedHashMap, so each color appears once, in the order its
	 * first item was met.
	 */
	private List<ColorTag> getBaseItemCTags(IGridTreeViewerProvider gridProvider){
		List<BaseItem> procBaseItems = getGridProviderBaseItems(gridProvider);
		Map<String,ColorTag> result=new LinkedHashMap<String, ColorTag>();
		procBaseItems.forEach(item->collectBaseItemColorTags(result,item));
		return result.values().stream().collect(Collectors.toList());
	}
	private void collectBaseItemColorTags(Map<String,ColorTag> result,BaseItem it) {
		String rgb = new ColorTagProc().getValue(it);
		if(StringUtil.isStringEmptyOrNull(rgb)) return;
		if(result.containsKey(rgb)) return;
		// A tag registered with the manager is preferred; otherwise a temporary tag carrying only
		// the RGB is built, so unregistered colors still show in the list.
		ColorTag colorTag = ColorTagManager.getColorTagMgr().find(rgb);
		if(colorTag!=null) {
			result.put(rgb, colorTag);
			return;
		}
		//临时构造
		colorTag = new ColorTag();
		colorTag.setRgb(rgb);
		result.put(rgb, colorTag);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void init(IAction action) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		
	}
}
