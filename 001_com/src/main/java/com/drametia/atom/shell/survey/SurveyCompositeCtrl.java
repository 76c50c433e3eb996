/*
 * Drives the survey editing grid: it builds the button and key listeners and a popup menu whose
 * actions work on the grid's focused row. Each action goes through the composite's
 * TreeNodeControler. Then applayDataChange rebuilds the Survey's item list from the controller's
 * data list and recalculates. Then refresh marks the project dirty and redraws the viewer, and can
 * restore the focused cell. Revert-to-default finds a system default item by name in a survey
 * definition file. The file is chosen by the holder's type plus the root project's cost quota
 * name. All grid, survey and controller state is read through the composite.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeControler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

//概况编辑界面
@SuppressWarnings({ "restriction" })
public class SurveyCompositeCtrl {
	// Supplies the grid viewer, survey, survey holder, tree controller, content provider and shell
	// that every action reads.
	private SurveyComposite composite;
	// Definition file names passed to SurveyUtil.getSystemSurvey with the root project's quota
	// name; a Project holder uses "ProjectSurvey.xml" instead.
	private static final String SUBPROJECT_SURVEY_FILE_PATH = "SubProjectSurvey.xml";
	private static final String UnitPROJECT_SURVEY_FILE_PATH = "UnitProjectSurvey.xml";
	private static final String SPECLISTING_SURVEY_FILE_PATH = "SpecListingSurvey.xml";
	
	
	public SurveyCompositeCtrl(SurveyComposite composite) {
		this.composite = composite;
	}
	
	
	
	/**
	 * 刷新dataChange监听方法
	 * @param dataList
	 */
	private void applayDataChange(List<Object> dataList) {
		// Clearing first makes the survey's items mirror the controller's list exactly; with a
		// null list the survey is left empty and calcSurvey is not run.
		composite.getSurvey().getSurveyItems().clear();
		if(dataList != null) {
			for (Object obj : dataList) {
				// Every element of the list must be a SurveyItem, or the cast throws
				// ClassCastException.
				SurveyItem item = (SurveyItem)obj;
				composite.getSurvey().getSurveyItems().add(item);
			}
			//计算概况项目
			composite.getSurvey().calcSurvey();
		}
	} 
	
	public void setProjectDirty() {
		//设置项目dirty标志
		CostItem costItem = composite.getCostItem();
		// A Project being edited is flagged directly; for any other cost item the dirty flag goes
		// to the active project view.
		if(costItem instanceof Project)
			((Project)costItem).setDirty(true);
		else
			ProjectViewUtils.setActiveDirty(true);
	}
	
	
	SelectionListener buildAddButtonEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddAction();
			}
		};
	}
	
	
	public void doAddAction() {
		
		TreeNodeControler controler = composite.getTreeNodeControler();
		// The dialog is built before the focus check but is opened only when a row is focused.
		SurveyAddDialog dialog = new SurveyAddDialog(composite.getShell(),composite.getSurveyHolder(), controler,composite.getCostItem());
		
		TreeNode selectTreeNode = getGridFocusNode();
		if(selectTreeNode != null)
		{
			// Passing the focused row's parent makes "add" create a sibling of the focused row,
			// not a child.
			TreeNode parentNode = selectTreeNode.getParent();
			dialog.setTreeNode(parentNode);
			
			if(dialog.open() == Dialog.OK) {
				// The survey is rebuilt from the controller's list before refresh, so the
				// recalculated values are what the grid redraws.
				applayDataChange(controler.getDataList());
				refresh(true);
				
				//焦点至编辑位置
				focusEditCell(false);
			}
		}
		else {
			DialogAssistant.openInfomation("请选择一行后执行该操作。");
		}
		
	}
	
	
	@SuppressWarnings("unchecked")
	private void focusEditCell(boolean isAddChild) {
		// Moves focus to the row where a new item was just placed. With isAddChild it is the last
		// row of the focused row's subtree. For a non-level-1 sibling add it is the last row under
		// the same parent. For a level-1 sibling add it is the grid's last row.
		Grid grid = composite.getGridTreeViewer().getGrid();
		GridItem fGi = grid.getFocusItem();
		Point fPoint = grid.getFocusCell();
		
		if(fGi != null) {
			SurveyItem sItem = (SurveyItem)((TreeNode)fGi.getData()).getData() ;
			int curLevel = sItem.getLevel();
			int count = grid.getItemCount();
			int pos = fPoint.y + 1;
			
			if(curLevel != 1 || isAddChild)
			{
				// Example for a sibling add: levels [1,2,2,3,1] with focus on row 1 (level 2).
				// Rows 2 and 3 are not below level 2, row 4 (level 1) is, so pos backs up to 3.
				for(;pos<count;pos++) {
					SurveyItem curItem = (SurveyItem)(((TreeNode)grid.getItem(pos).getData())).getData();
					// A child add stops at the first row at or above the focused level, which ends
					// the focused row's subtree. A sibling add stops only at a row strictly above
					// it, which ends the parent's subtree.
					if(isAddChild) {
						if(curItem.getLevel() <= curLevel) {
							pos = pos - 1;
							break;
						}
					}else {
						if(curItem.getLevel() < curLevel) {
							pos = pos - 1;
							break;
						}
					}
				}
			}
			else {
				pos = count - 1;
			}
			
			// If the scan ran off the end without breaking, pos equals count and is clamped to the
			// last row.
			pos = (pos < count) ? pos : count - 1 ;
			
			SurveyItem addItem = (SurveyItem)(((TreeNode)grid.getItem(pos).getData())).getData();
			// Read-only rows are left unselected so editing does not start on them.
			if(!addItem.isReadOnly()) {
				grid.deselectAll();
				grid.selectCell(new Point(1, pos));
				grid.showSelection();
				grid.setFocusColumn(grid.getColumn(1));
				grid.setFocusItem(grid.getItem(pos));	
			}
		}
	}

	
	
	@SuppressWarnings("unchecked")
	private TreeNode getGridFocusNode() {
		// Returns the TreeNode stored as the focused GridItem's data, or null when no row has
		// focus.
		TreeNode result = null;
		
		GridItem item = composite.getGridTreeViewer().getGrid().getFocusItem();
		if(item != null) {
			result = (TreeNode)(item.getData());
		}
		
		return result;
	}
	
	SelectionListener buildAddChildButtonEvent() {
		return new SelectionAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void widgetSelected(SelectionEvent e) {
				// In "add child" the focused node itself becomes the parent of the new item.
				TreeNode parentTreeNode = getGridFocusNode();
				
				if(parentTreeNode == null) {
					DialogAssistant.openInfomation("请选择一行后执行该操作。");
					return;
				}
				
				SurveyAddDialog dialog = new SurveyAddDialog(composite.getShell(), composite.getSurveyHolder(),composite.getTreeNodeControler(),composite.getCostItem());
				dialog.setTreeNode(parentTreeNode);
				
				if(dialog.open() == Dialog.OK) {
					applayDataChange(composite.getTreeNodeControler().getDataList());
					
					refresh(true);
					if(parentTreeNode != null)
					composite.getGridTreeViewer().setExpandedState(parentTreeNode,true);
					focusEditCell(true);
				}
				
			}
		};
	}
	
	SelectionListener buildInsertSelectionEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doInsertAction();
			}
		};
	}
	
	
	@SuppressWarnings("unchecked")
	public void doInsertAction() {
		TreeNode treeNode = getGridFocusNode();
		
		if(treeNode == null) {
			DialogAssistant.openInfomation("请选择一行后执行该操作。");
			return;
		}
		
		// The focused node is passed with the insert flag set; unlike add, focus is not moved to
		// the new row afterwards.
		SurveyAddDialog dialog = new SurveyAddDialog(composite.getShell(),composite.getSurveyHolder(),composite.getTreeNodeControler(),composite.getCostItem());
		dialog.setTreeNode(treeNode);
		dialog.setInsert(true);
		if(dialog.open() == Dialog.OK) {
			applayDataChange(composite.getTreeNodeControler().getDataList());
			refresh(true);
		}
	}
	
	
	SelectionListener buildDeleteButtonEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDelAction();
			}
		};
	}
	
	
	
	// Checks run in order: a focused row is required, system items are refused, then the user must
	// confirm. It returns true only when all three pass.
	private boolean validate(TreeNode treeNode) {
		if(treeNode == null) {
			DialogAssistant.openInfomation("请选择要操作的行");
			return false;
		}
		
		// The node's data is cast to SurveyItem without a type check.
		SurveyItem item = (SurveyItem)treeNode.getData();
		if(item.isSystem()) {
			DialogAssistant.openInfomation("不允许删除系统属性！");
			return false;
		}
			
		return DialogAssistant.openConfirm("确认要删除选择的内容？");
	}
	
	public void doDelAction() {
		TreeNode treeNode = getGridFocusNode();
		
		if(validate(treeNode))
		{
			if(composite.getTreeNodeControler().delete(treeNode)) {
				applayDataChange(composite.getTreeNodeControler().getDataList());
				// refresh(false) skips restoring the focus cell, a step that reads the focused
				// row's data after redraw.
				refresh(false);
			}
			else {
				//获得焦点
				composite.getGridTreeViewer().getGrid().setFocus();
			}
		}
	}
	
	
	
	/**
	 * 显示全部监听
	 * @return
	 */
	SelectionListener buildShowHiddenButtonEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				// Only the popup's check item ("显示全部") is handled; its checked state becomes the
				// content provider's filter switch.
				if(widget instanceof MenuItem) {
					MenuItem showHiddenButton = (MenuItem)widget;
					boolean showHidden = showHiddenButton.getSelection();
					composite.getSurveyContentProvider().setShowHidden(showHidden);
					//隐藏时焦点选择单元格取消
					if(!showHidden)
					{
						// Hiding rows can remove the ones holding selected cells, so cell
						// selection is cleared first.
						composite.getGridTreeViewer().getGrid().deselectAllCells();
					}
					
					composite.getGridTreeViewer().refresh();
					composite.getGridTreeViewer().getGrid().setFocus();
					// The refresh rebuilds the tree items, so everything is expanded again
					// afterwards.
					composite.getGridTreeViewer().expandAll();
				}
			}
		};
	}
	
	
	
	SelectionListener buildMoveUpButtonEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMoveUp();
			}
		};
	}

	public void doMoveUp() {
		TreeNode treeNode = getGridFocusNode();
		
		// The focused node may be null here; the controller's return value alone decides whether
		// the grid is rebuilt.
		if(composite.getTreeNodeControler().moveUp(treeNode)) {
			applayDataChange(composite.getTreeNodeControler().getDataList());
			
		 	refresh(true);
		 	
		}
		else {
			//获得焦点
			composite.getGridTreeViewer().getGrid().setFocus();
		}
	}
	
	
	SelectionListener buildMoveDownButtonEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMoveDown();
			}
		};
	}
	
	public void doMoveDown() {
		TreeNode treeNode = getGridFocusNode();
		
		// Same flow as doMoveUp; refresh(true) keeps the original column and follows the moved
		// item to its new row.
		if(composite.getTreeNodeControler().moveDown(treeNode)) {
			applayDataChange(composite.getTreeNodeControler().getDataList());
		 	refresh(true);
		 	
		}
		else {
			//获得焦点
			composite.getGridTreeViewer().getGrid().setFocus();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	SelectionListener buildReverToDefaultEvent() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeNode treeNode = getGridFocusNode();
				if(treeNode != null && treeNode.getData() instanceof SurveyItem) {
					 SurveyItem oldSI = (SurveyItem)treeNode.getData();
					 if(MessageDialog.openConfirm(composite.getShell(), "还原确认", String.format("确认将概况项[%s]的值还原成默认值？", oldSI.getName())))
					 {
						 ISurvey surHolder = composite.getSurveyHolder();
						 // The default comes from the system survey definition matched by item
						 // name. With no match the action ends silently, without changing the item
						 // or refreshing.
						 SurveyItem si = getSysSurvery(oldSI.getName());
						 if(si == null) {
							 return;
						 }
						 // Only the edit value is copied, so the item keeps its place and other
						 // properties.
						 oldSI.setEditValue(si.getEditValue());
						 
						 if(surHolder instanceof CostItem)
						 {
							 CostItem ci = (CostItem)surHolder;
							 // The change is sent upward from the cost item, and the root project
							 // is recalculated so totals reflect the restored value.
							 ci.calcNotify(ci, IMessage.MsgType.UPMSG_TYPE);
							 //工程汇总
							 IBaseItem root = ci.getRoot();
								if(root instanceof Project)
									((Project)root).calc();
						 }
						 //刷新
						 refresh(true);
					 }
				}
				else
					DialogAssistant.openInfomation("请选择一行后执行该操作。");
			}
		};
	}
	
	
	/**
	 * 获得系统概况公式项
	 * @param oldName
	 * @return
	 */
	private SurveyItem getSysSurvery(String oldName) {
		// Returns null when the holder type has no definition file, the quota name is unknown, or
		// the definition has no item of that name.
		Survey sysSurvey = null;
		ISurvey surHolder = composite.getSurveyHolder();
		//获得文件路径
		Tuple<String, String> surveyTuple = getSurveyFilePath(surHolder); 
		if(surveyTuple != null)
			sysSurvey = SurveyUtil.getSystemSurvey(surveyTuple.left(),surveyTuple.right());
		
		if(sysSurvey == null)
			return null;
		
		return sysSurvey.getItemByName(oldName);
	}
	

	/***
	 * 获得概况文件路径
	 * 
	 * @param surHolder
	 * @return
	 */
	private Tuple<String, String> getSurveyFilePath(ISurvey surHolder)
	{
		// Left of the tuple is the definition file name and right is the quota name. Example: a
		// UnitProject whose root project has quota name Q yields ("UnitProjectSurvey.xml", Q).
		if(!(surHolder instanceof CostItem))
			return null;

		// A Project uses its own quota name without a null check. Other holders need their root
		// project's quota name, or no path is returned.
		if(surHolder instanceof Project)
			return new Tuple<String, String>("ProjectSurvey.xml", ((Project)surHolder).getCostQuotaName());
		
		IBaseItem root = ((CostItem)surHolder).getRoot(); 
		String costQuotaName = null;
		if(root != null && root instanceof Project)
			costQuotaName = ((Project)root).getCostQuotaName();
		
		if(costQuotaName == null)
			return null;
		
		if(surHolder instanceof SubProject)
			return new Tuple<String, String>(SUBPROJECT_SURVEY_FILE_PATH, costQuotaName);
		
		if(surHolder instanceof UnitProject)
			return new Tuple<String, String>(UnitPROJECT_SURVEY_FILE_PATH, costQuotaName);
		
		if(surHolder instanceof SpecListing)
			return new Tuple<String, String>(SPECLISTING_SURVEY_FILE_PATH, costQuotaName);
		
		return null;
	}





	/**
	 * 更新焦点
	 * @param newPoint
	 */
	private void cellFocusUpdate(Point newPoint)
	{
		Grid grid = composite.getGridTreeViewer().getGrid();
		// Points outside the grid's column or row range are ignored for focus and selection.
		if((newPoint.x >= 0 && newPoint.x < grid.getColumnCount())
		&&(newPoint.y >= 0 && newPoint.y < grid.getItemCount()))
		{
			GridItem item = grid.getItem(newPoint.y);
			grid.setFocusItem(item);
			grid.setCellSelection(newPoint);
		}
		//让现在的值等于上次编辑的值
		composite.getGridTreeViewer().setData("currentCell", composite.getGridTreeViewer().getColumnViewerEditor().getFocusCell());
	}
	

	/**
	 * 刷新
	 */
	private void refresh(boolean cellFocusUpdate) {
		//置脏标志
		setProjectDirty();
		
		// The project is marked dirty before redraw on both paths.
		if(cellFocusUpdate)
		{
			Grid grid = composite.getGridTreeViewer().getGrid();
			
			// Focus cell and focused data are captured before refresh because refresh rebuilds the
			// grid items. This path needs a focused row, since focusItem.getData() is called on
			// it.
			Point point = grid.getFocusCell();
			
			GridItem focusItem = composite.getGridTreeViewer().getGrid().getFocusItem();
			StructuredSelection selection = new StructuredSelection(focusItem.getData());
			
			composite.getGridTreeViewer().getGrid().deselectAll();
			composite.getGridTreeViewer().refresh();
			// Reselecting by data finds the item at whatever row it now occupies.
			composite.getGridTreeViewer().setSelection(selection);
			
			if(point != null)
			{
				//列取原始焦点,行取当前选择
				Point[] tmp = grid.getCellSelection();
				Point tmpPoint = tmp != null && tmp.length > 0 ? tmp[0] : null;
				if(tmpPoint != null)
				{
					// The new point takes the original column and the reselected row. Example:
					// focus at (2,5), the item moved up to row 4, so focus goes to (2,4).
					Point newPoint = new Point(point.x,tmpPoint.y);
					cellFocusUpdate(newPoint);
				}
			}
		}
		else {
			composite.getGridTreeViewer().refresh();
		}
		
		composite.getGridTreeViewer().getGrid().setFocus();
	}

	
	KeyListener buildGridDelKeyListener() {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The listener builders are called with a null event, which these handlers never
				// read. The DEL check and the move checks are separate ifs, so one key can trigger
				// both.
				if(e.character == SWT.DEL) 
					buildDeleteButtonEvent().widgetSelected(null);
				if(EventUtil.isMoveUpKeyEvent(e))
					buildMoveUpButtonEvent().widgetSelected(null);
				else if(EventUtil.isMoveDownKeyEvent(e))
					buildMoveDownButtonEvent().widgetSelected(null);
			}
		};
	}
	
	void buildPopupMenu() {
		Grid grid = composite.getGridTreeViewer().getGrid();
		Menu menu = new Menu(grid);
		
		// Each menu item gets a new listener instance from its builder method.
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("添加");
		menuItem.setImage(ShareIcons.getIcons("添加.png"));
		menuItem.addSelectionListener(buildAddButtonEvent());
		
		MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
		menuItem1.setText("添加子项");
		menuItem1.addSelectionListener(buildAddChildButtonEvent());
		
		MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
		menuItem2.setText("插入");
		menuItem2.addSelectionListener(buildInsertSelectionEvent());
		
		MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
		menuItem3.setText("删除(&D)\tDel");
		menuItem3.setImage(ShareIcons.getIcons("delete.gif"));
		menuItem3.addSelectionListener(buildDeleteButtonEvent());
		
		new MenuItem(menu, SWT.NONE|SWT.SEPARATOR);
		
		MenuItem menuItem4 = new MenuItem(menu, SWT.NONE);
		menuItem4.setText("上移(&U)\tCtrl+U");
		menuItem4.setImage(ShareIcons.getIcons("上移.png"));
		menuItem4.addSelectionListener(buildMoveUpButtonEvent());
		
		MenuItem menuItem5 = new MenuItem(menu, SWT.NONE);
		menuItem5.setText("下移(&I)\tCtrl+I");
		menuItem5.setImage(ShareIcons.getIcons("下移.png"));
		menuItem5.addSelectionListener(buildMoveDownButtonEvent());
		
		MenuItem menuItem6 = new MenuItem(menu, SWT.CHECK);
		menuItem6.setText("显示全部");
		// Starts unchecked, matching the content provider's default of hiding rows.
		menuItem6.setSelection(false);
		menuItem6.addSelectionListener(buildShowHiddenButtonEvent());
		
		
		
		MenuItem reverMI = new MenuItem(menu, SWT.NONE);
		reverMI.setText("还原为默认计算式(&R)");
		reverMI.setImage(ShareIcons.getIcons("reverse.png"));
		reverMI.addSelectionListener(buildReverToDefaultEvent());
		
		
		// The revert item's enabled state is worked out each time the menu opens.
		menu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				TreeNode treeNode = getGridFocusNode();
				if(treeNode != null && treeNode.getData() instanceof SurveyItem)
				{
					SurveyItem si = (SurveyItem)treeNode.getData();
					// Revert needs an editable expression-type item and a matching system default.
					// The default lookup reads the definition through SurveyUtil on every menu
					// show.
					boolean canEnable = SurveyItem.ClassType.EXPRESSION == si.getClassType() && !si.isReadOnly();
					reverMI.setEnabled(canEnable);
					 if(canEnable)
					 {
						 //有系统项数据才能起用
						 SurveyItem sysSI = getSysSurvery(si.getName());
						 reverMI.setEnabled(sysSI != null);
					 }
				}
				else
					reverMI.setEnabled(false); //不让使能
				 
			}
			@Override
			public void menuHidden(MenuEvent e)
			{
			}
		});


		
		grid.setMenu(menu);
	}
}
