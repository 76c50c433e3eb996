/*
 * Moves cell focus in a Nebula grid tree viewer to the next editable cell, as a keyboard-style
 * advance. doSwitch checks whether the focused column's header is in the switch-column list; if so
 * getNextSwitchColumn searches only those columns, otherwise getNextColumn and
 * getNextEditableColumn search all columns. When the chosen column is not to the right of the
 * current one, focus also moves down to the next visible row, and one more row is skipped when
 * that row's data is a locked listing. doSwitch then sets the new focus, swaps the selected cell
 * and fires a Selection event. Column positions in the grid are assumed to match indices in the
 * column property list.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.intf.ISwitch;

import java.util.List;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;

public class SwitchControl {

    @SuppressWarnings("unchecked")
	public static void doSwitch(ISwitch iSwitch) {
        // Takes the viewer, the column properties and the switch-column header names from the
        // ISwitch and runs the main overload.
        doSwitch(iSwitch.getGridTreeViewer(),iSwitch.getColumnList(),iSwitch.getSwitchColumnList());
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void doSwitch(GridTreeViewer gridTreeViewer,List<ColumnProperty> columnList,String[] switchColumnList) {

        GridItem item = null;
        Grid grid = gridTreeViewer.getGrid();
        GridColumn tempColumn = null;
        GridColumn[] columns = grid.getColumns();
        GridColumn focusColumn = grid.getFocusColumn();

        boolean flag = false;

        // Membership is decided by header text, the same test isInSwitchColumn makes; a match
        // selects the switch-column path.
        for(int i = 0; i < switchColumnList.length; i++){
            if(focusColumn.getText().equals(switchColumnList[i])){
                flag = true;
                break;
            }
        }

        // Captured before focus changes so the old cell can be deselected afterwards.
        Point focusCell = grid.getFocusCell();


        if(flag){
            int index = grid.indexOf(focusColumn);
            // From the last column the scan starts again at column 0, and the row always advances.
            if(index == columns.length -1){
                 tempColumn = getNextSwitchColumn(0,grid,columnList,switchColumnList);//转到下一行的起始列
                 item = grid.getFocusItem();
                 item = grid.getNextVisibleItem(item, null);
            }
            else {
                 tempColumn = getNextSwitchColumn(index+1,grid,columnList,switchColumnList);
                // A result at or left of the focus column means the scan wrapped, so the row
                // advances; for example, focus at 4 and result 1 gives column 1 of the next row.
                int nextIndex = grid.indexOf(tempColumn);
                if(index < nextIndex){
                    item = grid.getFocusItem();
                }
                else {
                    item = grid.getFocusItem();
                    item = grid.getNextVisibleItem(item, null);

                }
            }
        }
        else {
             item = grid.getFocusItem();
            tempColumn = getNextColumn(grid, columnList);
            GridColumn firstColumn = grid.getColumn(0);

            // Landing at or before the focused column is treated as a wrap to the start of the row,
            // so focus moves to the next visible row.
            if(grid.indexOf(tempColumn) <= grid.indexOf(focusColumn)){//如果是01列，取下行的第一个可编辑列
                // Focus column and focus item have not changed yet, so this lookup starts from the
                // same place as the first one.
                tempColumn = getNextColumn(grid, columnList);
                item = grid.getNextVisibleItem(item, null);
            }
        }

        // When there is no next visible row, for example at the last row, focus stays where it is.
        if(item == null){
            return;
        }
        // Only one row is skipped, so a locked row directly below it still receives focus.
        if(CheckCellEditable.isListingLock(item.getData()))
        {
            item = grid.getNextVisibleItem(item, null);
            if(item == null){
                return;
            }
        }
        // Row focus is set before the column check, so a null column still leaves the new row
        // focused.
        grid.setFocusItem(item);

        if(tempColumn == null){
            return;
        }
        grid.setFocusColumn(tempColumn);

        // Stores the column viewer editor's focus cell on the viewer under the key currentCell,
        // for code that reads that key.
        gridTreeViewer.setData("currentCell", gridTreeViewer.getColumnViewerEditor().getFocusCell());
        if(focusCell != null)
            grid.deselectCell(focusCell);
        // An SWT Point here holds the column index as x and the row index as y.
        Point cell = new Point(grid.indexOf(tempColumn),grid.indexOf(item));
        grid.selectCell(cell);

        Event event = new Event();
        // An empty Selection event lets the grid's listeners react as if the user had selected the
        // cell.
        grid.notifyListeners(SWT.Selection, event);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static GridColumn getNextSwitchColumn(int index,Grid grid,List<ColumnProperty> columnList,String[] switchColumns) {
        GridColumn[] columns = grid.getColumns();
        GridColumn tempColumn = null;
        for(int i = index;i < columns.length; i++) {
            tempColumn = grid.getColumn(i); //从同行的下一列开始向后扫描，如果本列是可切换列且是可编辑列
                               //返回本列，否则扫描至同行的最后一列，如果同行都没找到,从下行的第一列开始扫描，直到找到为止。
            if(!isInSwitchColumn(tempColumn,switchColumns))//是否进行向下切换处理
            {
                // Reaching the final column without a match restarts at column 0 once; a scan
                // that already began at column 0 does not restart.
                if(i == columns.length-1&&columns.length>0&&index>0){
                    return getNextSwitchColumn(0,grid,columnList,switchColumns);
                }
                continue;
            }
            if(tempColumn.getVisible()) {
                // JFace stores the viewer column on each widget column under this data key.
                GridViewerColumn columnViewer = (GridViewerColumn)tempColumn.getData("org.eclipse.jface.columnViewer");
                EditingSupport editingSupport = columnViewer.getEditingSupportex();
                if( editingSupport instanceof DefaultEditingSupport){
                    if(columnList.get(i).isEditable()) {
                        tempColumn = grid.getColumn(i);

                        if ((columnList.get(i).getEditorContext() == null) ||
                                ((columnList.get(i).getEditorContext() != null) && (!columnList.get(i).getEditorContext().equals("CheckBox")))) {
                            return tempColumn;
                        }
                    }
                    // A non-editable last column starts the scan again from 0, once; an editable
                    // last column with a CheckBox editor does not.
                    if(i == columns.length-1&&index>0&&(columnList.get(i).isEditable() == false)){
                        return getNextSwitchColumn(0,grid,columnList,switchColumns);
                    }
                }

                else if(editingSupport instanceof ColumnEditingSupport){
                    ColumnEditingSupport columnEditingSupport = (ColumnEditingSupport)editingSupport;
                    if(columnEditingSupport.isEditable()) {
                        tempColumn = grid.getColumn(i);

                        if (columnList.get(i).getEditorContext() == null ||
                                (columnList.get(i).getEditorContext() != null) && (!columnList.get(i).getEditorContext().equals("CheckBox"))) {
                            return tempColumn;
                        }
                        if(i == columns.length-1&&index>0){ //末尾列开始自旋转！！！！
                            return getNextSwitchColumn(0,grid,columnList,switchColumns);
                        }
                    }
                }
            }
        }
        return tempColumn;
    }

    @SuppressWarnings("unused")
	private static boolean isInSwitchColumn(GridColumn tempColumn,String[] switchColumns)
    {
        for(int i = 0;i < switchColumns.length; i++)
        {
            if(tempColumn.getText().equals(switchColumns[i])){
                return true;
            }
            else continue;
        }

        return false;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected static GridColumn getNextColumn(Grid grid,List<ColumnProperty> columnList) {
        GridColumn tempColumn = null;
        GridColumn focusColumn = grid.getFocusColumn();
        int index = 0;

        index = grid.indexOf(focusColumn);
        if(index < columnList.size() -1){
             tempColumn = getNextEditableColumn(index +1,grid,columnList);
            if(tempColumn != null){
                return tempColumn;
            }
        }

        return getNextEditableColumn(0,grid,columnList);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static GridColumn getNextEditableColumn(int index,Grid grid,List<ColumnProperty> columnList) {
        GridColumn tempColumn = null;
        GridColumn[] columns = grid.getColumns();

        for(int i = index;i < columns.length; i++) {
            tempColumn = grid.getColumn(i);
            if(tempColumn.getVisible()) {
                GridItem item = grid.getFocusItem();
                // Rows whose data is a Listing never land on the column headed 取费类别; the grid must
                // have a focus item here, since its data is read directly.
                if ((item.getData()) instanceof Listing && ( tempColumn.getText().equals("取费类别"))){
                      continue;
                }

                GridViewerColumn columnViewer = (GridViewerColumn)tempColumn.getData("org.eclipse.jface.columnViewer");
                EditingSupport editingSupport = columnViewer.getEditingSupportex();
                if( editingSupport instanceof  DefaultEditingSupport){
                    if(columnList.get(i).isEditable()){
                        tempColumn = grid.getColumn(i);
                        if ((columnList.get(i).getEditorContext() == null) ||
                                ((columnList.get(i).getEditorContext() != null) && (!columnList.get(i).getEditorContext().equals("CheckBox")))) {
                            return tempColumn;
                        }
                    }
                    if(i == columns.length-1&&index>0&&(columnList.get(i).isEditable() == false)){
                        return getNextEditableColumn(0,grid,columnList);
                    }
                }
                else if(editingSupport instanceof ColumnEditingSupport){
                    ColumnEditingSupport columnEditingSupport = (ColumnEditingSupport)editingSupport;
                    if(columnEditingSupport.isEditable()) {
                        tempColumn = grid.getColumn(i);

                        if (columnList.get(i).getEditorContext() == null ||
                                (columnList.get(i).getEditorContext() != null) && (!columnList.get(i).getEditorContext().equals("CheckBox"))) {
                            return tempColumn;
                        }
                        if(i == columns.length-1&&index>0){ //末尾列开始自旋转！！！！
                            return getNextEditableColumn(0,grid,columnList);
                        }
                    }
                    // For ColumnEditingSupport, a non-editable last column also starts the scan
                    // again, in addition to the editable CheckBox case above.
                    if(i == columns.length-1&&index>0&&(columnEditingSupport.isEditable() == false)){
                        return getNextEditableColumn(0,grid,columnList);
                    }
                }
           }
        }
        // As in getNextSwitchColumn, the fallback is the last column examined, not null.
        return tempColumn;
    }

}
