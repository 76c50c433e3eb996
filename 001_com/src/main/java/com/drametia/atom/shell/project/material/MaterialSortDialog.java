/*
 * Builds a dialog where the user picks which visible columns of the material grid take part in
 * sorting, in what priority and in which direction, and then applies that to the grid. Two lists
 * of SortInfo hold the state: the left list holds available columns ordered by column number, and
 * the right list holds chosen sort columns in priority order. Every button and double-click edits
 * these lists first and then calls addTablleContent to rebuild both tables from them, so the
 * lists, not the table rows, are the source of truth. On OK the right list is handed to the
 * material composite, which re-sorts and refreshes its grid.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The dialog area is built once, in this order: columns are read from the grid, the saved sort is
 * restored, the tables are filled, and the first row is selected.
 */
public class MaterialSortDialog extends CommonDialog {
	/**
	 * 操作按钮的布局数据
	 */
	private GridData buttonGridData = new GridData(DPIScaleUtils.decideSize(60), -1);
	/**
	 * 材料表格框
	 */
	private Grid grid;
	/**
	 * 左侧未选择的列表格
	 */
	private Table leftTable;
	/**
	 * 右侧已选择的列表格
	 */
	private Table rightTable;
	/**
	 * Scratch holder for rows while the tables are rebuilt; it is sized to the grid's full column
	 * count in getData, and each table holds at most the visible columns, so indices stay within
	 * it.
	 */
	private TableItem[] items;
	/**
	 * 左侧列表的内容
	 */
	private List<SortInfo> leftItemList = new ArrayList<SortInfo>();
	/**
	 * 右侧列表的内容
	 */
	private List<SortInfo> rightItemList = new ArrayList<SortInfo>();
	/**
	 * 材料清单的综合类
	 */
	private MaterialComposite materialComposite;
	/*
	 * 左边表格的选择的行号
	 */
	private int leftIndex = 0;
	/*
	 * 右边表格的选择的行号
	 */
	private int rightIndex = 0;
	/**
	 * Becomes the stack's top control when the sort panel is hidden.
	 */
	private Composite showMultySetComposite;

	/**
	 * The grid is fetched once here, so getData and sortGrid always work on the grid that existed
	 * when the dialog opened.
	 */
	public MaterialSortDialog(Shell parentShell, MaterialComposite materialComposite) {
		super(parentShell);
		this.materialComposite = materialComposite;
		this.grid = materialComposite.getMaterialGridTreeViewer().getGrid();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		doShowMultySetComposite(composite);
		new Label(composite, SWT.NONE);
		return composite;
	}

	/**
	 * Set while the sort panel exists; reSetDefaultSort checks it to decide whether to apply a
	 * reset at once or only show it.
	 */
	private Composite multySetComposite;

	private void doShowMultySetComposite(Composite parent) {
		multySetComposite = createMultyColumnsSortPart(parent);
		multySetComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * 隐藏排序板块
	 */
	protected void hideMultySetPart(Composite parent, StackLayout deTailLayout) {
		// Disposing the panel also shrinks the shell by 400 pixels before the stack layout shows
		// the other control.
		doHideMultySetComposite();
		deTailLayout.topControl = showMultySetComposite;
		parent.layout();
	}

	private void doHideMultySetComposite() {
		if (null != multySetComposite && !multySetComposite.isDisposed()) {
			multySetComposite.dispose();
			multySetComposite = null;
			// This only runs while the panel is still alive, so repeated calls shrink the shell
			// once.
			adjustBoundle(-400);
		}
	}

	/**
	 * Keeps the shell's position and width and changes only its height by adjNum; a negative value
	 * shrinks it.
	 */
	private void adjustBoundle(int adjNum) {
		Rectangle bounds = getShell().getBounds();
		getShell().setBounds(bounds.x, bounds.y, bounds.width, bounds.height + adjNum);
	}

	/**
	 * 创建各个部分子控件
	 * 
	 * @param parent
	 */
	private Composite createMultyColumnsSortPart(Composite parent) {
		// 创建按照字段排序控件组
		Composite composite = new HComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout(4, false);
		composite.setLayout(gridLayout);

		createLeftControl(composite);

		createLeftOperationButton(composite);

		createRightControl(composite);

		createRightOperationButton(composite);

		// Order matters: getData fills the left list from the grid, initTableContent then moves
		// already-saved sort columns to the right, and only after both lists are final are the
		// tables filled and a row selected.
		getData();

		initTableContent();

		addTablleContent();

		setDefualtSelect();
		return composite;
	}

	/**
	 * The guard tests the left table's column count, which createLeftControl sets to one, so row 0
	 * is requested on every open.
	 */
	private void setDefualtSelect() {
		// 设置左侧table的默认初始行选中
		if (leftTable.getColumnCount() > 0) {
			leftTable.select(0);
		}
		leftTable.setFocus();
	}

	/**
	 * 从已选择的列的信息中，初始化右表格的内容
	 */
	private void initTableContent() {
		// Each saved entry is copied, so edits in the dialog do not touch the composite's list
		// until sortGrid passes the new list back. The right list keeps the saved priority order,
		// and a saved entry whose number matches no visible column is dropped. Example: saved
		// numbers 3 then 1 with visible columns 0, 1 and 3 leave 0 on the left and 3, 1 on the
		// right.
		rightItemList.clear();
		List<SortInfo> sortInfoList = materialComposite.getSortInfoList();
		if (null == sortInfoList || sortInfoList.size() <= 0) {
			return;
		}
		for (int i = 0; i < sortInfoList.size(); i++) {
			SortInfo sortInfo = new SortInfo();
			sortInfo.setNo(sortInfoList.get(i).getNo());
			sortInfo.setText(sortInfoList.get(i).getText());
			sortInfo.setSortType(sortInfoList.get(i).getSortType());
			for (int j = 0; j < leftItemList.size(); j++) {
				if (sortInfoList.get(i).getNo() == leftItemList.get(j).getNo()) {
					leftItemList.remove(j);
					rightItemList.add(sortInfo);
					break;
				}
			}
		}
	}

	/**
	 * 创建左侧部分控件
	 * 
	 * @param container
	 */
	private void createLeftControl(Composite container) {
		Group leftGroup = new HGroup(container, SWT.FILL);
		leftGroup.setText("可选排序列表");
		GridLayout leftGroupGL = new GridLayout();
		leftGroupGL.marginWidth = 3;
		leftGroupGL.marginHeight = 3;
		leftGroup.setLayout(leftGroupGL);
		leftGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		// 创建左侧表格
		leftTable = new Table(leftGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		leftTable.setHeaderVisible(true);
		leftTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				leftIndex = leftTable.getSelectionIndex();
			}
		});
		// 左侧表格双击事件
		leftTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				int index = leftTable.getSelectionIndex();
				if (index == -1) {
					return;
				}
				// Table rows mirror the left list one to one, so the row index is also the list
				// index.
				SortInfo contentInfo = leftItemList.get(index);
				leftItemList.remove(index);
				rightItemList.add(contentInfo);
				addTablleContent();
				// The selection goes to the last clicked index, or to the new last row when that
				// index is now past the end.
				setLeftTableDefaultSelect(leftIndex);
			}
		});
		TableColumn column = new TableColumn(leftTable, SWT.FULL_SELECTION);
		column.setWidth(DPIScaleUtils.decideSize(150));
		column.setAlignment(SWT.CENTER);
		column.setText("列名");
	}

	/**
	 * Clamps num to the last row and does nothing on an empty table; the right-table version
	 * follows the same rule.
	 */
	protected void setLeftTableDefaultSelect(int num) {
		if (leftTable.getItemCount() > 0) {
			if (num >= leftTable.getItemCount()) {
				leftTable.select(leftTable.getItemCount() - 1);
			} else {
				leftTable.select(num);
			}
			leftTable.setFocus();
		}
	}

	protected void setRightTableDefaultSelect(int num) {
		if (rightTable.getItemCount() > 0) {
			if (num >= rightTable.getItemCount()) {
				rightTable.select(rightTable.getItemCount() - 1);
			} else {
				rightTable.select(num);
			}
			rightTable.setFocus();
		}
	}

	private void createLeftOperationButton(Composite container) {
		Composite leftOperationCom = new HComposite(container, SWT.NONE);
		GridLayout leftOperationGL = new GridLayout();
		leftOperationGL.marginWidth = 0;
		leftOperationGL.marginHeight = 0;
		leftOperationCom.setLayout(leftOperationGL);

		// 添加列按钮
		final Button addButton = new HButton(leftOperationCom, SWT.PUSH);
		addButton.setLayoutData(buttonGridData);
		addButton.setText(">");
		addButton.setToolTipText("添加选中的排序列");
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selected entries are gathered first and removed by column number afterwards,
				// because removing by index inside the first loop would shift the later indices.
				int[] indexs = leftTable.getSelectionIndices();
				int num = 0;
				if (indexs.length == 0) {
					DialogAssistant.openInfomation("请选择要添加的列！");
					return;
				}
				List<SortInfo> tempList = new ArrayList<SortInfo>();
				for (int i = 0; i < indexs.length; i++) {
					SortInfo contentInfo = leftItemList.get(indexs[i]);
					tempList.add(contentInfo);
					// num counts how many selected rows lie above the anchor row, so the anchor
					// moves up by that many once they are gone. Example: anchor 3 with rows 0, 1
					// and 3 selected gives num 2, so row 1 is selected afterwards.
					if (indexs[i] < leftIndex) {
						num++;
					}
				}
				// Added entries go to the end of the right list in the order the table reports
				// them, giving them the lowest priority.
				for (int i = 0; i < tempList.size(); i++) {
					rightItemList.add(tempList.get(i));
					for (int j = 0; j < leftItemList.size(); j++) {
						if (leftItemList.get(j).getNo() == tempList.get(i).getNo()) {
							leftItemList.remove(j);
							break;
						}
					}
				}
				addTablleContent();
				setLeftTableDefaultSelect(leftIndex - num);
			}
		});

		// 移除列按钮
		final Button removeButton = new HButton(leftOperationCom, SWT.PUSH);
		removeButton.setLayoutData(buttonGridData);
		removeButton.setText("<");
		removeButton.setToolTipText("移除选中的排序列");
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doRemoveSelectionColumns();
			}
		});

		// 添加所有列按钮
		final Button addAllButton = new HButton(leftOperationCom, SWT.PUSH);
		addAllButton.setLayoutData(buttonGridData);
		addAllButton.setText(">>");
		addAllButton.setToolTipText("全部添加");
		addAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Moves every left entry to the end of the right list in column-number order; an
				// empty left list only shows a message.
				if (leftItemList.size() == 0) {
					DialogAssistant.openInfomation("没有可添加的列！");
					return;
				}
				for (int i = 0; i < leftItemList.size(); i++) {
					rightItemList.add(leftItemList.get(i));
				}
				leftItemList.clear();
				addTablleContent();
			}
		});

		// 移除所有列按钮
		final Button removeAllButton = new HButton(leftOperationCom, SWT.PUSH);
		removeAllButton.setLayoutData(buttonGridData);
		removeAllButton.setText("<<");
		removeAllButton.setToolTipText("移除全部");
		removeAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doRemoveAllColumns();
			}
		});
	}

	private void createRightControl(Composite container) {
		Group leftGroup = new HGroup(container, SWT.FILL);
		leftGroup.setText("排序列列表");
		GridLayout leftGroupGL = new GridLayout();
		leftGroupGL.marginWidth = 3;
		leftGroupGL.marginHeight = 3;
		leftGroup.setLayout(leftGroupGL);
		leftGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		// 创建右侧表格
		rightTable = new Table(leftGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		rightTable.setHeaderVisible(true);
		rightTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rightIndex = rightTable.getSelectionIndex();
			}
		});

		// 右侧表格双击事件
		rightTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				int index = rightTable.getSelectionIndex();
				if (index == -1) {
					return;
				}
				SortInfo contentInfo = rightItemList.get(index);
				rightItemList.remove(index);
				List<SortInfo> contentInfos = new ArrayList<SortInfo>();
				contentInfos.add(contentInfo);
				resetLeftItemList(contentInfos);
				addTablleContent();
				setRightTableDefaultSelect(rightIndex);
			}
		});
		// 右侧表格的第1列（列名）
		TableColumn column1 = new TableColumn(rightTable, SWT.NONE);
		column1.setWidth(DPIScaleUtils.decideSize(150));
		column1.setAlignment(SWT.CENTER);
		column1.setText("列名");
		// 右侧表格的第2列（排序方向列）
		TableColumn column2 = new TableColumn(rightTable, SWT.NONE);
		column2.setWidth(DPIScaleUtils.decideSize(70));
		column2.setAlignment(SWT.CENTER);
		column2.setText("排序方向");
	}

	/**
	 * 将移除的列按列号顺序添加回左边集合中
	 * 
	 * @param contentInfos
	 */
	private void resetLeftItemList(List<SortInfo> contentInfos) {
		for (int i = 0; i < contentInfos.size(); i++) {
			SortInfo contentInfo = contentInfos.get(i);
			int num = contentInfo.getNo();
			// An empty list and a number below the first one both mean insertion at the front.
			if (leftItemList.size() == 0 || num < leftItemList.get(0).getNo()) {
				leftItemList.add(0, contentInfo);
				continue;
			}
			for (int j = 0; j < leftItemList.size(); j++) {
				if (j == leftItemList.size() - 1) {
					leftItemList.add(j + 1, contentInfo);
					break;
				}
				int pre = leftItemList.get(j).getNo();
				int aft = leftItemList.get(j + 1).getNo();
				// The comparisons are strict, so a number equal to an existing one never fits
				// between a pair and ends up appended.
				if (num > pre && num < aft) {
					leftItemList.add(j + 1, contentInfo);
					break;
				}
			}
		}
	}

	private void createRightOperationButton(Composite container) {
		Composite rightOperationCom = new HComposite(container, SWT.NONE);
		GridLayout rightOperationGL = new GridLayout();
		rightOperationGL.marginWidth = 0;
		rightOperationGL.marginHeight = 0;
		rightOperationCom.setLayout(rightOperationGL);

		// ”升降“按钮
		final Button sortButton = new HButton(rightOperationCom, SWT.PUSH);
		sortButton.setLayoutData(buttonGridData);
		sortButton.setText(" 升降");
		sortButton.setToolTipText("修改选中排序列的排序方式");
		sortButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!checkSelect()) {
					return;
				}
				// The direction is toggled in place on the shared SortInfo, so the right list
				// already holds the change when the table is rebuilt.
				int index = rightTable.getSelectionIndex();
				SortInfo contentInfo = rightItemList.get(index);
				if ("顺序".endsWith(contentInfo.getText())) {
					return;
				}
				changeSortType(contentInfo);
				// The rebuild clears the selection, so the toggled row is selected again.
				rightTable.setSelection(index);
			}
		});
		// ”置顶“按钮
		final Button topButton = new HButton(rightOperationCom, SWT.PUSH);
		topButton.setLayoutData(buttonGridData);
		topButton.setText("最上");
		topButton.setToolTipText("将选中列的排序优先级设置为最高");
		topButton.setImage(ShareIcons.getIcons("最上.png"));
		topButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!checkSelect()) {
					return;
				}
				if (rightTable.getSelectionIndex() == 0) {
					DialogAssistant.openInfomation("选择列已经在最上！");
					return;
				}
				// moveItem removes the row and reinserts it at the target; the first-row and
				// last-row checks before each move turn a no-op move into a message.
				moveItem(0);
			}
		});

		// ”上移“按钮
		final Button lastButton = new HButton(rightOperationCom, SWT.PUSH);
		lastButton.setLayoutData(buttonGridData);
		lastButton.setText("上移");
		lastButton.setToolTipText("将选中列的排序优先级上移一级");
		lastButton.setImage(ShareIcons.getIcons("上移.png"));
		lastButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!checkSelect()) {
					return;
				}
				if (rightTable.getSelectionIndex() == 0) {
					DialogAssistant.openInfomation("选择列已经在最上！");
					return;
				}
				int targetIndex = rightTable.getSelectionIndex() - 1;
				moveItem(targetIndex);
			}
		});

		// ”下移“按钮
		final Button nextButton = new HButton(rightOperationCom, SWT.PUSH);
		nextButton.setLayoutData(buttonGridData);
		nextButton.setText("下移");
		nextButton.setToolTipText("将选中列的排序优先级下移一级");
		nextButton.setImage(ShareIcons.getIcons("下移.png"));
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!checkSelect()) {
					return;
				}
				if (rightTable.getSelectionIndex() == rightTable.getItemCount() - 1) {
					DialogAssistant.openInfomation("选择列已经在最下！");
					return;
				}
				moveItem(rightTable.getSelectionIndex() + 1);
			}
		});

		// ”置低“按钮
		final Button bottomButton = new HButton(rightOperationCom, SWT.PUSH);
		bottomButton.setLayoutData(buttonGridData);
		bottomButton.setText("最下");
		bottomButton.setToolTipText("将选中列的排序优先级设置为最低");
		bottomButton.setImage(ShareIcons.getIcons("最下.png"));
		bottomButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!checkSelect()) {
					return;
				}
				if (rightTable.getSelectionIndex() == rightTable.getItemCount() - 1) {
					DialogAssistant.openInfomation("选择列已经在最下！");
					return;
				}
				// After removal the list is one shorter, so the old last index equals the new size
				// and the insert appends. Example: with four rows, row 1 moved to target 3 ends up
				// last.
				moveItem(rightTable.getItemCount() - 1);
			}
		});
		// ”恢复默认“按钮
		final Button defaultButton = new HButton(rightOperationCom, SWT.PUSH);
		defaultButton.setLayoutData(buttonGridData);
		defaultButton.setText("恢复默认");
		defaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				reSetDefaultSort();
			}
		});
	}

	/**
	 * 修改某一列的排序方向
	 * 
	 * @param contentInfo
	 */
	private void changeSortType(SortInfo contentInfo) {
		// Any direction other than ascending, including unexpected text, becomes ascending.
		if (contentInfo.getSortType().equals("升")) {
			contentInfo.setSortType("降");
		} else {
			contentInfo.setSortType("升");
		}
		addTablleContent();
	}

	protected boolean checkSelect() {
		if (rightTable.getSelectionIndex() == -1) {
			DialogAssistant.openInfomation("请选择要操作的列！");
			return false;
		}
		return true;
	}

	/**
	 * Works on the single index from getSelectionIndex; other rows in a multi-selection are not
	 * moved.
	 */
	private void moveItem(int target) {
		int index = rightTable.getSelectionIndex();
		SortInfo contentInfo = rightItemList.get(index);
		rightItemList.remove(index);
		rightItemList.add(target, contentInfo);
		addTablleContent();
		rightTable.setSelection(target);
	}

	/**
	 * 获取材料清单表格（Grid）中所有可见列，并转换为左表格的内容
	 */
	private void getData() {
		// Hidden grid columns are skipped but still counted, so the stored number is the grid
		// column index and numbers can have gaps. Example: columns 0 to 3 with column 1 hidden
		// give numbers 0, 2 and 3, each starting ascending.
		GridColumn[] columns = grid.getColumns();
		items = new TableItem[columns.length];
		leftItemList.clear();
		for (int i = 0; i < columns.length; i++) {
			GridColumn column = columns[i];
			if (column.isVisible()) {
				SortInfo contentInfo = new SortInfo();
				String columnTitle = materialComposite.getColumnTitle(column);
				contentInfo.setText(columnTitle);
				contentInfo.setNo(i);
				contentInfo.setSortType("升");
				leftItemList.add(contentInfo);
			}
		}
	}

	/**
	 * 将左右两边集合中的值显示到左右两边的表格
	 */
	private void addTablleContent() {
		// Both tables are always emptied and refilled together, so every edit to either list must
		// be followed by this call; it also clears the selection, which callers restore
		// afterwards.
		leftTable.removeAll();
		rightTable.removeAll();
		// 左侧表格
		for (int i = 0; i < leftItemList.size(); i++) {
			// Even-indexed rows get the light background, giving stripes that restart at each
			// rebuild.
			items[i] = new TableItem(leftTable, SWT.CENTER);
			items[i].setText(leftItemList.get(i).getText());
			if (i % 2 == 0) {
				items[i].setBackground(ResourceManager.getColor(239, 243, 255));
			}
		}
		// 右侧表格
		for (int i = 0; i < rightItemList.size(); i++) {
			items[i] = new TableItem(rightTable, SWT.CENTER);
			items[i].setText(0, rightItemList.get(i).getText());
			items[i].setText(1, rightItemList.get(i).getSortType());
			if (i % 2 == 0) {
				items[i].setBackground(ResourceManager.getColor(239, 243, 255));
			}
		}
	}

	/**
	 * 初始化尺寸
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(590, 580);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return DialogUtil.getInitialLocation(new Point(590, 460));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("排序设置");
	}

	@Override
	protected void okPressed() {
		// The grid is sorted before the dialog closes, using the right list as the user left it.
		sortGrid();
		super.okPressed();
	}

	/*
	 * 恢复默认的排序方式。
	 */
	protected void reSetDefaultSort() {
		if (!openConfirm("是否恢复设置排序为默认的排序？")) {
			return;
		}
		// getData rebuilds the left list with every visible column, and clearing the right list
		// leaves no sort columns, which is the default state here.
		getData();
		rightItemList.clear();
		// When the panel is gone the empty right list is applied to the grid at once; otherwise
		// only the tables change, and OK applies it.
		if (multySetComposite == null || multySetComposite.isDisposed()) {
			// 排序板块已不存在时，直接重新排序。
			sortGrid();
		} else {
			// 只将表格显示出默认的顺序，点确定后才生效。
			addTablleContent();
		}
	}

	/**
	 * 设置具体排序的办法
	 */
	private void sortGrid() {
		// The right list's order becomes the sort priority; the grid selection is cleared before
		// the style and the viewer are refreshed.
		materialComposite.resetSortInfo(rightItemList);
		grid.deselectAll();
		materialComposite.refreshGridSortStyle();
		this.materialComposite.getMaterialGridTreeViewer().refresh();
	}

	/**
	 * 移除右侧表格中所选择的列
	 */
	public void doRemoveSelectionColumns() {
		// As with the add button, entries are gathered first and removed by column number
		// afterwards, so the indices stay valid while collecting.
		int[] indexs = rightTable.getSelectionIndices();
		if (indexs.length == 0) {
			DialogAssistant.openInfomation("请选择要移除的列！");
			return;
		}
		int num = 0;
		List<SortInfo> contentInfos = new ArrayList<SortInfo>();
		for (int i = 0; i < indexs.length; i++) {
			SortInfo contentInfo = rightItemList.get(indexs[i]);
			contentInfos.add(contentInfo);
			// num counts removed rows below the anchor index; setRightTableDefaultSelect clamps
			// the result to the last row.
			if (indexs[i] > rightIndex) {
				num++;
			}
		}
		for (int i = 0; i < contentInfos.size(); i++) {
			for (int j = 0; j < rightItemList.size(); j++) {
				if (rightItemList.get(j).getNo() == contentInfos.get(i).getNo()) {
					rightItemList.remove(j);
					break;
				}
			}
		}
		// 将移除的列添加回左边集合中
		resetLeftItemList(contentInfos);
		addTablleContent();
		setRightTableDefaultSelect(rightIndex - num);
	}

	/**
	 * 移除右侧表格中所有的列
	 */
	public void doRemoveAllColumns() {
		if (rightItemList.size() == 0) {
			DialogAssistant.openInfomation("没有可移除的列！");
			return;
		}
		// Entries go back by column number, not by priority, and the right list is cleared only
		// after they have been copied across.
		resetLeftItemList(rightItemList);
		rightItemList.clear();
		addTablleContent();
	}
}
