/*
 * Sets up the Nebula Grid behind a GridTreeViewer so BaseItem rows can be multi-selected through a
 * check column, and reads that selection back. buildGrid installs the selection mode, the
 * row-select check and event, a check-column renderer, the custom paint event and the header
 * width, and ends by calling buildLazyGrid to turn on lazy showing driven by the visible range.
 * getSelectedBaseItems reads either each item's selected flag or the grid's row selection,
 * depending on a global parameter, and falls back to the focus row.
 */
package com.drametia.atom.shell.util.grid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.shell.speclisting.listingGrid.BaseItemGridBaseItemSelectEvent;
import com.drametia.atom.shell.speclisting.listingGrid.BaseItemGridItemSelectPaintEvent;
import com.drametia.atom.shell.speclisting.listingGrid.BaseItemGridRowSelectCheck;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.GridVisibleRangeSupport;
import org.eclipse.nebula.widgets.grid.VisibleRangeListenerImpl;

/**
 * 标准化实时多选和懒加载的功能
 *
 */
public class MultiSelectBaseItemGridBuilder {
    /**
     * 懒加载模式首先启动
     *
     * @param gridTreeViewer
     */
    public static void buildLazyGrid(GridTreeViewer gridTreeViewer) {
        // 设置懒加载触发
        GridVisibleRangeSupport rangeSupport = GridVisibleRangeSupport.createFor(gridTreeViewer.getGrid());

        // The listener follows changes to the grid's visible range; setLazyShow then makes the
        // viewer show rows lazily.
        rangeSupport.addRangeChangeListener(new VisibleRangeListenerImpl(gridTreeViewer));
        gridTreeViewer.setLazyShow(true);
    }

    /**
     * 由基础文件构建的Grid表的层级结构
     */
    public static void buildGrid(GridTreeViewer gridTreeViewer, String checkColumnName) {
        // The series-selection style is read from the GRID_SERIAL_SELECTION_STYLE global
        // parameter, with true passed as the default.
        Grid grid = gridTreeViewer.getGrid();
        // 设置按系列/按条选择的格子之标准模式
        grid.setSeriesSelection(GlobalParams.getParams().getBoolParam("GRID_SERIAL_SELECTION_STYLE", true));
        // 设置为行多选
        grid.setRowMutliSelection(true);

        // 设置跟随项目选择切换而进行多选
        BaseItemGridRowSelectCheck gridRowSelectCheck = new BaseItemGridRowSelectCheck();
        grid.setGridRowSelectCheck(gridRowSelectCheck);

        // The check column is found by its header text. With no match the first column is used, so
        // both the select event and the check renderer below attach to column 0.
        int checkColumnIndex = getCheckColumnIndex(grid, checkColumnName);
        grid.setRowSelectEvent(new BaseItemGridBaseItemSelectEvent(checkColumnIndex));

        grid.getColumn(checkColumnIndex).setCellRenderer(new DefaultCellRenderer() {
            @Override
            protected void doSelectCheckCell(GridItem item) {
                // 勾选选择框后取消该行的表格选中
                super.doSelectCheckCell(item);
                item.getParent().deselect(item.getParent().indexOf(item));
            }
        });

        // 自定义条目的绘制
        BaseItemGridItemSelectPaintEvent listingGridPaintEvent = new BaseItemGridItemSelectPaintEvent();
        grid.setGridItemPaintEvent(listingGridPaintEvent);

        // 设置行首宽度并关闭复选框绘制
        grid.setItemHeaderWidth(DPIScaleUtils.decideSize(40));
        grid.setPaintCheckBox(false);

        // 启动懒加载模式
        buildLazyGrid(gridTreeViewer);
    }

    private static int getCheckColumnIndex(Grid grid, String columnName){
        GridColumn[] columns = grid.getColumns();
        // Returns 0 when there are no columns, when the name is empty, or when no column's text
        // equals the name exactly (the match is case-sensitive).
        if (CollectionUtil.isEmpty(columns) || StringUtil.isStringEmptyOrNull(columnName)){
            return 0;
        }
        for (int i = 0; i < columns.length; i++) {
            GridColumn gridColumn = columns[i];
            if (columnName.equals(gridColumn.getText())){
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取选择的基础项,通过selected属性确定，这种方式在空格选择模式非常有效
     *
     * @param grid
     * @param eCls
     * @return
     */
    public static <E extends BaseItem> List<E> getSelectedBaseItems(Grid grid, Class<E> eCls) {
        // With GRID_MULTY_SELECTION_STYLE on (true by default), a row counts as selected by the
        // isSelected flag of its BaseItem, apart from the grid's highlighted rows. Otherwise the
        // grid's selected row indexes are used.
        boolean multySelectModel = GlobalParams.getParams().getBoolParam("GRID_MULTY_SELECTION_STYLE", true);
        List<E> list = new ArrayList<>();
        if (multySelectModel) {
            GridItem[] items = grid.getItems();
            for (GridItem item : items) {
                // Rows that are not visible are skipped even when their item is flagged as
                // selected.
                if (item.isVisible()) {
                    Object data = item.getData();
                    // eCls.isInstance also rejects null data and items that are not of the
                    // requested class.
                    if (eCls.isInstance(data)) {
                        BaseItem baseItem = (BaseItem) data;
                        if (baseItem.isSelected()) {
                            list.add((E) baseItem);
                        }
                    }
                }
            }
        } else {// 传统的选择行模式
            for (int i = 0; i < grid.getItemCount(); i++) {
                if (grid.isSelected(i)) {
                    GridItem item = grid.getItem(i);
                    if (eCls.isInstance(item.getData())) {
                        list.add((E) (BaseItem) item.getData());
                    }
                }
            }
        }
        // The result is never null. It is empty only when nothing is selected and the focus row is
        // missing or holds data of another type.
        if (CollectionUtil.isEmpty(list)) { // 没有选中项时使用焦点行
            GridItem focusItem = grid.getFocusItem();
            if (focusItem != null) {
                Object data = focusItem.getData();
                if (eCls.isInstance(data)) {
                    list.add((E) (BaseItem) data);
                }
            }
        }
        return list;
    }

}
