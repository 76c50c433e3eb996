/*
 * Sets up a JFace table viewer for cell-by-cell editing and navigation. tableViewerExtendHandle
 * installs the editor support first, then stops forward Tab traversal on the table, then adds
 * wheel handling that moves the row selection and tints the focused cell. The editor support
 * combines three parts: an activation strategy that opens an editor on typing or on a second click
 * of the same cell, a focus highlighter in the list selection colour, and a navigation strategy
 * that treats Tab as a move right and wraps to the next row. One ViewerCellObject per table
 * remembers the tinted cell and its old background so the key and mouse listeners can restore it.
 */
package com.drametia.atom.shell.util.tableviewer;

import org.eclipse.jface.viewers.CellNavigationStrategy;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellHighlighter;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;

public class TableViewerExtendHelper {

    /**
     * Read when the class loads; Display.getCurrent returns null off the UI thread, so the class
     * must first be used on that thread.
     */
    public static Color COLOR_LIST_SELECTION = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);

    /**
     * tableViewer 扩展功能设置,包含单元格编辑功能
     * 
     * @param tableViewer
     */
    public static void tableViewerExtendHandle(TableViewer tableViewer) {
        // Edit support goes first, since the wheel handler reads the focus cell from the viewer's
        // column viewer editor.
        editEventHandle(tableViewer);
        tabEventNoResponseHandle(tableViewer.getTable());
        mouseWheelEnentHandle(tableViewer);
    }

    public static void mouseWheelEnentHandle(TableViewer tableViewer) {
        final Table table = tableViewer.getTable();
        // Shared by the three listeners below: the wheel listener records the cell it tints, and
        // any key or mouse press puts back that cell's saved background.
        final ViewerCellObject viewerCellObj = new ViewerCellObject();
        table.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                int index = table.getSelectionIndex();
                int newSelectIndex = 0;
                // Example: with row 10 selected, a count of 3 selects row 9 and a count of -3
                // selects row 11; any result outside the rows falls back to row 0.
                if (e.count > 0) {
                    newSelectIndex = index - e.count + 2;
                } else {
                    newSelectIndex = index - e.count - 2;
                }
                table.setSelection(newSelectIndex >= 0 && newSelectIndex < table.getItemCount() ? newSelectIndex : 0);
                ViewerCell cell = tableViewer.getColumnViewerEditor().getFocusCell();
                // The previously tinted cell is restored before a new one is recorded, so only one
                // cell carries the wheel tint.
                if (viewerCellObj.getCell() != null) {
                    viewerCellObj.getCell().setBackground(viewerCellObj.getOldBgColor());
                }
                if (cell != null) {
                    // setCell saves the cell's current background, so it has to run before the
                    // cell is recoloured.
                    viewerCellObj.setCell(cell);
                    cell.setBackground(COLOR_LIST_SELECTION);
                }
            }
        });
        table.addListener(SWT.KeyDown, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // The cell stays recorded after this, so later presses restore the same saved
                // colour again.
                if (viewerCellObj.getCell() != null) {
                    viewerCellObj.getCell().setBackground(viewerCellObj.getOldBgColor());
                }
            }

        });
        table.addListener(SWT.MouseDown, new Listener() {

            @Override
            public void handleEvent(Event event) {
                if (viewerCellObj.getCell() != null) {
                    viewerCellObj.getCell().setBackground(viewerCellObj.getOldBgColor());
                }
            }
        });
    }

    /**
     * 编辑单元格激活条件控制,使按键盘方向键及tab切换也能完成选中单元格功能
     * 
     * @param columnViewer
     * @return
     */
    private static ColumnViewerEditorActivationStrategy buildEditorActivationStrategy(ColumnViewer columnViewer) {
        ColumnViewerEditorActivationStrategy strategy = new ColumnViewerEditorActivationStrategy(columnViewer) {
            // Last cell seen by this strategy, kept across events to detect a repeated click on
            // the same cell.
            private ViewerCell preViewerCell = null;

            @SuppressWarnings("restriction")
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                /* 激活条件不做单选的话 ，鼠标单击多个单元格时也将激活操作 */
                boolean singleSelect = ((IStructuredSelection) this.getViewer().getSelection()).size() == 1;
                // Event type 2 counts only with mouse button 1, and its source event is cast to a
                // MouseEvent.
                boolean isLeftMouseSelect = event.eventType == 2 && ((MouseEvent) event.sourceEvent).button == 1;
                // 单元激活条件
                boolean enterEdit = singleSelect && (isLeftMouseSelect || event.eventType == 4 || event.eventType == 5
                        || event.eventType == 1 && event.character > Character.MIN_VALUE && event.character != '\t');
                // An event that fails the single-selection rule, or is not of type 1, 2, 4 or 5,
                // is refused here without updating the remembered cell; type 1 also needs a
                // non-zero character other than Tab.
                if (!enterEdit) return false;
                // A type 1 event with a character opens the editor at once, without the
                // second-click rule.
                if (event.eventType == 1) return true;
                // Every other accepted event, types 4 and 5 included, opens the editor only if it
                // hits the same column of the same element object as the previous one; e.g.
                // clicking A then A returns true, then B returns false, then B again returns true.
                ViewerCell viewerCell = (ViewerCell) event.getSource();
                // 已经处于选中状态，第二次单击才激活
                enterEdit = preViewerCell != null && preViewerCell.getColumnIndex() == viewerCell.getColumnIndex() && preViewerCell.getElement() == viewerCell.getElement();
                // The cell is remembered whether or not this event opened the editor.
                preViewerCell = viewerCell;
                return enterEdit;
            }

        };
        return strategy;
    }

    public static CellNavigationStrategy buildCellNavigationStrategy(final ColumnViewer columnViewer) {
        @SuppressWarnings("restriction")
        CellNavigationStrategy cellNavigationStrategy = new CellNavigationStrategy() {
            @Override
            public boolean isNavigationEvent(ColumnViewer viewer, Event event) {
                // Tab becomes a navigation event and its key code is rewritten to the right arrow,
                // so the base strategy moves one cell right.
                boolean result = super.isNavigationEvent(viewer, event);
                if (event.keyCode == SWT.TAB) {
                    result = true;
                    event.keyCode = SWT.ARROW_RIGHT;
                }
                return result;
            }

            // Walks up row by row to the top row and returns its first cell; when the current cell
            // is already in the top row, that cell itself is returned.
            private ViewerCell findFirseCell(ViewerCell currCell) {
                ViewerCell result = currCell;
                ViewerRow row = null;
                do {
                    row = result.getViewerRow().getNeighbor(ViewerRow.ABOVE, false);
                    if (row != null) {
                        result = row.getCell(0);
                    }
                } while (row != null);
                return result;
            }

            private void setSelection(Table table) {
                int index = table.getSelectionIndex();
                index++;
                // Moves the table selection down one row, wrapping to row 0 after the last; with 5
                // rows, selection 4 goes to 0.
                table.setSelection(index < table.getItemCount() ? index : 0);
            }

            @Override
            public ViewerCell findSelectedCell(ColumnViewer viewer, ViewerCell currentSelectedCell, Event event) {
                // The captured columnViewer is used, not the viewer argument.
                ViewerCell result = super.findSelectedCell(columnViewer, currentSelectedCell, event);
                // The event's character is still a Tab even after its key code was rewritten. For
                // a Tab where the base strategy found no cell, this goes to the first cell of the
                // next row, or from the last row to the top row.
                if (result == null && event.character == '\t') {
                    ViewerRow viewerRow = currentSelectedCell.getViewerRow().getNeighbor(ViewerRow.BELOW, false);
                    if (viewerRow != null) {
                        result = viewerRow.getCell(0);
                    } else {
                        result = findFirseCell(currentSelectedCell);
                    }
                    Control control = columnViewer.getControl();
                    if (control instanceof Table) {
                        Table table = (Table) control;
                        // The table's row selection follows only when the Tab left the last
                        // column.
                        if (currentSelectedCell.getColumnIndex() == table.getColumnCount() - 1) {
                            setSelection(table);
                        }
                    }
                }
                return result;
            }
        };
        return cellNavigationStrategy;
    }

    /**
     * tableViewer 编辑单元格功能设置
     * 
     * @param tableViewer
     */
    public static void editEventHandle(@SuppressWarnings("restriction") TableViewer tableViewer) {
        ColumnViewerEditorActivationStrategy strategy = buildEditorActivationStrategy(tableViewer);
        /* 配置使键盘可进入编辑状态(ENTER,上下左右方向),还可以设置tab切换是否进入编辑状态（默认激活选中单元格） */
        strategy.setEnableEditorActivationWithKeyboard(true);

        /* 指定单元选中样式,默认选中行 */
        FocusCellHighlighter focusHighLighter = new FocusCellOwnerDrawHighlighter(tableViewer) {
            // Focused cells are painted in the same colour the wheel handler uses.
            protected Color getSelectedCellBackgroundColor(ViewerCell cell) {
                return COLOR_LIST_SELECTION;
            }
        };

        /* 单元格导航策略 */
        @SuppressWarnings("restriction")
        CellNavigationStrategy cellStrategy = buildCellNavigationStrategy(tableViewer);
        /* 配置焦点单元器,替换默认的焦点单元器 */
        @SuppressWarnings("restriction")
        TableViewerFocusCellManager focusManager = new TableViewerFocusCellManager(tableViewer, focusHighLighter, cellStrategy);

        /*
         * TableViewerEditor 标识Table具备编辑功能，若有任何一列具备编辑能力就必须要设置
         */
        TableViewerEditor.create(tableViewer, focusManager, strategy, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_CYCLE_IN_ROW | ColumnViewerEditor.TABBING_VERTICAL
                | ColumnViewerEditor.KEYBOARD_ACTIVATION);
    }

    /**
     * 禁用tab切换事件（避免焦点在Composite外控件之间切换）
     * 
     * @param composite
     */
    public static void tabEventNoResponseHandle(Composite composite) {
        composite.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Only forward Tab traversal is cancelled; other traversals, including Shift+Tab,
                // still proceed.
                if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
                    e.doit = false;
                }
            }
        });
    }
}
