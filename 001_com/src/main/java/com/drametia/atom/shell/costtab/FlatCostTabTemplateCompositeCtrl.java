/*
 * Drives the editing actions of a flat cost table template grid (add, add child, insert, delete,
 * move up/down and switching the expression display format) from a popup menu and the keyboard.
 * Each structural action changes both the cost table, through getCostTabCtrl, and the tree node
 * model, through getTreeNodeCtrl, keeping row positions aligned. It then refreshes the grid viewer
 * and notifies the composite through setParentCompositeBtnEnable and afterModified. Each editing
 * and format action returns at once when the composite has no cost table. buildPopupMenu fills the
 * menu item fields that setMenuEnable later toggles, so it must run first.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FlatCostTabTemplateCompositeCtrl {
    // 关联的Composite对象
    private FlatCostTabTemplateComposite composite;

    /**
     * Created by buildPopupMenu and enabled or disabled together by setMenuEnable; these stay null
     * until the menu is built.
     */
    private MenuItem addMenuItem;
    private MenuItem addChildMenuItem;
    private MenuItem insertMenuItem;
    private MenuItem delMenuItem;

    private MenuItem moveUpMenuItem;
    private MenuItem moveDownMenuItem;
    private MenuItem lockMenuItem;

    public FlatCostTabTemplateCompositeCtrl(FlatCostTabTemplateComposite composite) {
        this.composite = composite;
    }

    /**
     * 获取当前选中的TreeNode对象
     *
     * @return
     */
    private TreeNode getGridFocusNode() {
        TreeNode result = null;
        // Uses the grid's focus item rather than its selection; the item's data is the TreeNode
        // the viewer bound to that row, and the result is null when no row has focus.
        GridItem item = composite.getGridTreeViewer().getGrid().getFocusItem();
        if (item != null) {
            result = (TreeNode) item.getData();
        }
        return result;
    }

    /**
     * 构建添加一级项事件监听器
     *
     * @return
     */
    SelectionListener buildAddSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doAddAction();
            }
        };
    }

    /**
     * Adds a row at the same level as the focused node, or a top-level row when nothing has focus,
     * then marks the composite modified.
     */
    public void doAddAction() {
        if (composite.getCostTab() == null) {
            return;
        }
        TreeNode selectNode = getGridFocusNode();
        if (selectNode != null) {
            // 在选中项的父节点下末尾添加与选中项同级的项
            TreeNode parentNode = selectNode.getParent();
            // Passing the sibling's parent to addChildNode places the new row after that parent's
            // last descendant, so it lands after the focused node's whole sibling group.
            addChildNode(parentNode);
            composite.setParentCompositeBtnEnable();
        } else {
            // 无选中行则在第一行添加一级项
            FlatCalcCostItem newItem = new FlatCalcCostItem();
            // A null anchor makes addCalcCostItem put the item at row 0, while addElement with a
            // null parent appends the node among the top-level nodes.
            addCalcCostItem(null, newItem);

            TreeNode treeNode = new TreeNode(newItem);
            addElement(null, treeNode);
            composite.setParentCompositeBtnEnable();
        }
        composite.afterModified();
    }

    /**
     * 将计算项对象插入到费用表中（位于parent之后，parent为空时插入到第一行）
     *
     * @param parent
     * @param item
     */
    private void addCalcCostItem(FlatCalcCostItem parent, FlatCalcCostItem item) {
        // Elsewhere this class passes getItemIndex()+1 as an item's own row, so +2 targets the row
        // just after the anchor; e.g. anchor index 3 gives row 5, right after its row 4.
        int rowIndex = parent == null ? 0 : parent.getItemIndex() + 2;
        // The new item takes the anchor item's owner, or no owner when there is no anchor.
        item.setOwner(parent == null ? null : parent.getOwner());
        composite.getCostTabCtrl().insertItem(rowIndex, item);
    }

    /**
     * 将节点插入到树形节点管理对象中（总是插入到最后一个孩子之后）
     *
     * @param parent
     * @param element
     */
    private void addElement(TreeNode parent, TreeNode element) {
        // Refreshes without adjusting the focus cell, and expands the parent only after the
        // refresh so the new child row is visible.
        composite.getTreeNodeCtrl().add(parent, element);
        refresh(false);
        if (parent != null) {
            composite.getGridTreeViewer().setExpandedState(parent, true);
        }
    }

    /**
     * 将节点插入到树形节点管理对象中（总是插入到当前选中节点之前）
     *
     * @param treeNode
     * @param element
     */
    private void insertElement(TreeNode treeNode, TreeNode element) {
        // With no node to insert before, the element is appended at top level; refresh(true) still
        // runs, so that case refreshes twice.
        if (treeNode == null) {
            addElement(null, element);
        } else {
            composite.getTreeNodeCtrl().insert(treeNode, element);
        }
        refresh(true);
    }

    /**
     * 添加子项（总是在父节点的最后一个子项之后添加记录）
     *
     * @param parentNode
     */
    private void addChildNode(TreeNode parentNode) {
        // With a null parentNode the item keeps its default level and has no anchor, so it goes to
        // row 0 and to the end of the top-level nodes.
        FlatCalcCostItem newItem = new FlatCalcCostItem();
        FlatCalcCostItem afterInsertItem = null;
        if (parentNode != null) {
            FlatCalcCostItem parentItem = (FlatCalcCostItem) parentNode.getData();
            // A child sits one level deeper than its parent item.
            newItem.setLevel(parentItem.getLevel() + 1);
            // The new row goes right after the parent's last descendant (the last child's subtree
            // included), or right after the parent when it has no children.
            TreeNode beforeInsertNode = parentNode;
            while (beforeInsertNode.hasChild()) {
                // E.g. parent P with children A and B, where B has child B1: the loop walks P to B
                // to B1, so the new row goes after B1.
                beforeInsertNode = (TreeNode) beforeInsertNode.getChildren().get(beforeInsertNode.getChildren().size() - 1);
            }
            afterInsertItem = (FlatCalcCostItem) beforeInsertNode.getData();
        }

        // The cost table row is inserted before the tree node so both models change within the
        // same action, then the composite is marked modified.
        addCalcCostItem(afterInsertItem, newItem);
        TreeNode treeNode = new TreeNode(newItem);
        addElement(parentNode, treeNode);
        composite.afterModified();
    }

    /**
     * 构建添加子项事件监听器
     *
     * @return
     */
    SelectionListener buildAddChildSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (composite.getCostTab() == null) {
                    return;
                }
                // The focused node becomes the parent; with no focus a new top-level row is added.
                TreeNode selectNode = getGridFocusNode();
                addChildNode(selectNode);
                composite.setParentCompositeBtnEnable();
            }
        };
    }

    /**
     * 构建插入事件监听器
     *
     * @return
     */
    SelectionListener buildInsertSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doInsertAction();
            }
        };
    }

    /**
     * 执行插入操作
     */
    public void doInsertAction() {
        if (composite.getCostTab() == null) {
            return;
        }
        TreeNode selectNode = getGridFocusNode();

        FlatCalcCostItem newItem = new FlatCalcCostItem();
        FlatCalcCostItem insertItem = null;
        TreeNode treeNode = new TreeNode(newItem);
        // The new row takes the focused row's level and is inserted at that row's own position,
        // getItemIndex()+1, pushing the focused row down; e.g. focused item index 3 inserts at row
        // 4.
        if (selectNode != null) {
            FlatCalcCostItem selectItem = (FlatCalcCostItem) selectNode.getData();
            newItem.setLevel(selectItem.getLevel());

            TreeNode insertNode = selectNode;
            insertItem = (FlatCalcCostItem) insertNode.getData();

            int rowIndex = insertItem.getItemIndex() + 1;
            composite.getCostTabCtrl().insertItem(rowIndex, newItem);
        } else {
            addCalcCostItem(null, newItem);
        }
        // In the tree the node goes before the focused node, or is appended among the top-level
        // nodes when none has focus.
        insertElement(selectNode, treeNode);
        composite.setParentCompositeBtnEnable();
        composite.afterModified();
    }

    /**
     * 构建删除行事件监听器
     *
     * @return
     */
    SelectionListener buildDeleteSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doDelAction();
            }
        };
    }

    /**
     * 验证是否选中了行，并确认是否删除
     *
     * @return
     */
    private boolean validate(BaseItem[] selectItems) {
        if (selectItems == null || selectItems.length == 0) {
            DialogAssistant.openInfomation("请选择要操作的行");
            return false;
        }
        // Returns true only when the user confirms; the prompt shows how many items are selected.
        if (DialogAssistant.openConfirm("确认要删除选中的 " + selectItems.length + " 项？")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 执行删除操作
     */
    public void doDelAction() {
        if (composite.getCostTab() == null) {
            return;
        }
        // The selection may hold several items; each is cast to FlatCalcCostItem below.
        BaseItem[] selectItems = composite.getSelectedItems();
        if (!validate(selectItems)) {
            return;
        }
        // Row numbers are item index plus one, the same numbering the move actions pass to
        // moveItem.
        int[] deletIndex = new int[selectItems.length];
        for (int i = 0; i < selectItems.length; i++) {
            FlatCalcCostItem selectItem = (FlatCalcCostItem) selectItems[i];
            deletIndex[i] = selectItem.getItemIndex() + 1;
        }

        // The tree deletion runs first; the cost table rows are deleted and applied only when it
        // reports success, so a refused deletion leaves the cost table unchanged. afterModified
        // and the grid focus run in either case.
        if (composite.getTreeNodeCtrl().delete(deletIndex)) {
            composite.getCostTabCtrl().deleteItem(deletIndex);
            composite.getCostTabCtrl().apply();
            composite.setParentCompositeBtnEnable();
            refresh(true);
        }
        composite.afterModified();
        composite.getGridTreeViewer().getGrid().setFocus();
    }

    /**
     * 构建上移事件监听器
     *
     * @return
     */
    SelectionListener buildMoveUpSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doMoveUp();
            }
        };
    }

    public void doMoveUp() {
        if (composite.getCostTab() == null) {
            return;
        }
        TreeNode treeNode = getGridFocusNode();
        // The tree move runs first; only when it succeeds is the matching cost table row, read
        // from the focused item, moved up (true).
        if (composite.getTreeNodeCtrl().moveUp(treeNode)) {
            FlatCalcCostItem selectItem = (FlatCalcCostItem) treeNode.getData();
            int curRowIndex = selectItem.getItemIndex() + 1;

            composite.getCostTabCtrl().moveItem(curRowIndex, true);
            composite.setParentCompositeBtnEnable();
            refresh(true);
        }
        composite.afterModified();
    }

    /**
     * 构建下移事件监听器
     *
     * @return
     */
    SelectionListener buildMoveDownSelectionListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doMoveDown();
            }
        };
    }

    public void doMoveDown() {
        if (composite.getCostTab() == null) {
            return;
        }
        TreeNode treeNode = getGridFocusNode();
        // Same as doMoveUp, but with false so that moveItem moves the row down.
        if (composite.getTreeNodeCtrl().moveDown(treeNode)) {
            FlatCalcCostItem selectItem = (FlatCalcCostItem) treeNode.getData();
            int curRowIndex = selectItem.getItemIndex() + 1;

            composite.getCostTabCtrl().moveItem(curRowIndex, false);
            composite.setParentCompositeBtnEnable();
            refresh(true);
        }
        composite.afterModified();
    }

    /**
     * 刷新焦点单元格
     *
     * @param newPoint
     */
    private void cellFocusUpdate(Point newPoint) {
        // newPoint is (column, row): the row's item becomes the focus item, that cell is selected,
        // and the viewer editor's focus cell is stored under the "currentCell" data key.
        Grid grid = composite.getGridTreeViewer().getGrid();
        GridItem item = grid.getItem(newPoint.y);
        grid.setFocusItem(item);
        grid.setCellSelection(newPoint);
        composite.getGridTreeViewer().setData("currentCell",
                composite.getGridTreeViewer().getColumnViewerEditor().getFocusCell());
    }

    /**
     * 表格数据发生变化或单元格选择区域发生变化时，强制刷新表格
     *
     * @param cellFocusUpdate 是否需要重新调整焦点单元格
     */
    private void refresh(boolean cellFocusUpdate) {
        // The focus cell and focus item are captured before the viewer refresh, which may rebuild
        // rows; the focus item's data object, not the item, is reselected afterwards.
        if (cellFocusUpdate) {
            // 刷新时对焦点单元格进行调整
            Grid grid = composite.getGridTreeViewer().getGrid();

            // 记录当前选中的单元格位置
            Point point = grid.getFocusCell();
            GridItem focusItem = composite.getGridTreeViewer().getGrid().getFocusItem();
            if (focusItem == null) {
                // An empty grid has no row to select, so it only refreshes and takes focus.
                if (grid.getItemCount() <= 0) {
                    composite.getGridTreeViewer().refresh();
                    composite.getGridTreeViewer().getGrid().setFocus();
                    return;
                }
                // 如果focusItem为空，默认选取第一行
                focusItem = grid.getItem(0);
            }

            StructuredSelection selection = new StructuredSelection(focusItem.getData());
            composite.getGridTreeViewer().getGrid().deselectAll();
            composite.getGridTreeViewer().refresh();
            composite.getGridTreeViewer().setSelection(selection);
            // E.g. focus cell (2,7), 5 rows left after a delete and no cell selection: the row is
            // clamped to 4 and (2,4) gets focus; a surviving cell selection's first point supplies
            // the row instead.
            if (point != null && point.x >= 0 && point.y >= 0 && grid.getItemCount() > 0) {
                // 刷新后若存在选中单元格，取第一个选中单元格所在行；否则如果行号超出行数，那么选取最后一行
                int y = point.y;
                Point[] tmp = grid.getCellSelection();
                Point tmpPoint = null;
                if (tmp != null && tmp.length > 0) {
                    tmpPoint = tmp[0];
                }
                if (tmpPoint != null) {
                    y = tmpPoint.y;
                } else {
                    if (y >= grid.getItemCount()) {
                        y = grid.getItemCount() - 1;
                    }
                }
                Point newPoint = new Point(point.x, y);
                cellFocusUpdate(newPoint);
            }
        } else {
            composite.getGridTreeViewer().refresh();
        }
        composite.getGridTreeViewer().getGrid().setFocus();
    }

    /**
     * The format listeners set the shared format type, persist it, and refresh the viewer so
     * expression cells re-render; only the code variant also calls afterModified.
     */
    SelectionListener buildSnoExprSelectionListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (composite.getCostTab() == null) {
                    return;
                }
                ExprFormatTypeCtrl.getInstance().setType(ExpressionFormat.FormatType.SNO);
                updateProjectParam(ExpressionFormat.FormatType.SNO);
                composite.getGridTreeViewer().refresh();
            }
        };
    }

    SelectionListener buildNameExprSelectionListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (composite.getCostTab() == null) {
                    return;
                }
                ExprFormatTypeCtrl.getInstance().setType(ExpressionFormat.FormatType.NAME);
                updateProjectParam(ExpressionFormat.FormatType.NAME);
                composite.getGridTreeViewer().refresh();
            }
        };
    }

    SelectionListener buildCodeExprSelectionListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (composite.getCostTab() == null) {
                    return;
                }
                ExprFormatTypeCtrl.getInstance().setType(ExpressionFormat.FormatType.CODE);
                updateProjectParam(ExpressionFormat.FormatType.CODE);
                composite.getGridTreeViewer().refresh();
                composite.afterModified();
            }
        };
    }

    /**
     * 将修改的表达式格式记录到工程参数中
     *
     * @param formatType 表达式格式
     */
    private void updateProjectParam(ExpressionFormat.FormatType formatType) {
        // Stored under COSTTAB_FORMAT_TYPE as the enum constant's name, e.g. "SNO".
        GlobalParams.getParams().setProperty("COSTTAB_FORMAT_TYPE", formatType.name());
    }

    /**
     * 表格键盘事件监听器,用于处理删除键及移动快捷键 Ctrl+U和Ctrl+I
     *
     * @return
     */
    KeyListener buildGridDelKeyListener() {
        return new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The delete check and the move checks are independent; each builds a fresh
                // listener and passes a null event, which those handlers never read.
                if (e.character == SWT.DEL) {
                    buildDeleteSelectionListener().widgetSelected(null);
                }

                if (EventUtil.isMoveUpKeyEvent(e)) {
                    buildMoveUpSelectionListener().widgetSelected(null);
                } else if (EventUtil.isMoveDownKeyEvent(e)) {
                    buildMoveDownSelectionListener().widgetSelected(null);
                }
            }
        };
    }

    /**
     * 构建右键菜单
     */
    void buildPopupMenu() {
        // Only the action items are kept in fields; the separators, format, grid setting items are
        // local, so setMenuEnable never changes them.
        Grid grid = composite.getGridTreeViewer().getGrid();
        Menu menu = new Menu(grid);

        addMenuItem = new MenuItem(menu, SWT.NONE);
        addMenuItem.setText("添加");
        addMenuItem.setImage(ShareIcons.getIcons("添加.png"));
        addMenuItem.addSelectionListener(buildAddSelectionListener());

        addChildMenuItem = new MenuItem(menu, SWT.NONE);
        addChildMenuItem.setText("添加子项");
        addChildMenuItem.addSelectionListener(buildAddChildSelectionListener());

        insertMenuItem = new MenuItem(menu, SWT.NONE);
        insertMenuItem.setText("插入");
        insertMenuItem.addSelectionListener(buildInsertSelectionListener());

        delMenuItem = new MenuItem(menu, SWT.NONE);
        delMenuItem.setImage(ShareIcons.getIcons("delete.gif"));
        delMenuItem.setText("删除(&D)" + "\t" + "Del");
        delMenuItem.addSelectionListener(buildDeleteSelectionListener());

        new MenuItem(menu, SWT.SEPARATOR);// 创建分隔符菜单项

        moveUpMenuItem = new MenuItem(menu, SWT.NONE);
        moveUpMenuItem.setText("上移(&U)" + "\t" + "Ctrl+U");
        moveUpMenuItem.setImage(ShareIcons.getIcons("上移.png"));
        moveUpMenuItem.addSelectionListener(buildMoveUpSelectionListener());

        moveDownMenuItem = new MenuItem(menu, SWT.NONE);
        moveDownMenuItem.setText("下移(&I)" + "\t" + "Ctrl+I");
        moveDownMenuItem.setImage(ShareIcons.getIcons("下移.png"));
        moveDownMenuItem.addSelectionListener(buildMoveDownSelectionListener());

        new MenuItem(menu, SWT.SEPARATOR);// 创建分隔符菜单项
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("表达式显示为序号");
        menuItem.addSelectionListener(buildSnoExprSelectionListener());

        MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
        menuItem1.setText("表达式显示为名称");
        menuItem1.addSelectionListener(buildNameExprSelectionListener());

        MenuItem menuItem2 = new MenuItem(menu, SWT.NONE);
        menuItem2.setText("表达式显示为费用代码");
        menuItem2.addSelectionListener(buildCodeExprSelectionListener());

        MenuItem menuItem3 = new MenuItem(menu, SWT.NONE);
        menuItem3.setText("表格设置");
        menuItem3.setImage(ShareIcons.getIcons("GridSetting.png"));
        menuItem3.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the grid column setting dialog on the active shell, with the scheme file
                // name passed as a fixed string.
                GridGroupConfigDialog dialog = new GridGroupConfigDialog(Display.getCurrent().getActiveShell(),
                        composite.getGridTreeViewer(), "costTabTemplateGridScheme.xml");
                dialog.open();
            }
        });

        lockMenuItem = new MenuItem(menu, SWT.NONE);
        lockMenuItem.setText("锁定/解锁列");
        lockMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Locks or unlocks the columns covered by the grid's current cell selection.
                ColumnLocknUnlock columnLocknUnlock = new ColumnLocknUnlock(composite.getGridTreeViewer(),
                        composite.getColumnList(), composite.getDataViewers());
                columnLocknUnlock
                        .locknUnlockColumn(composite.getGridTreeViewer().getGrid().getCellSelection());
            }
        });
        grid.setMenu(menu);
    }

    /**
     * 设置右键菜单可用状态
     *
     * @param enabled
     */
    public void setMenuEnable(boolean enabled) {
        // Requires buildPopupMenu to have run; before that the fields are null and this throws
        // NullPointerException.
        addMenuItem.setEnabled(enabled);
        addChildMenuItem.setEnabled(enabled);
        insertMenuItem.setEnabled(enabled);
        delMenuItem.setEnabled(enabled);

        moveUpMenuItem.setEnabled(enabled);
        moveDownMenuItem.setEnabled(enabled);
        lockMenuItem.setEnabled(enabled);
    }
}
