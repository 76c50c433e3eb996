/*
 * Makes the columns of a GridTreeViewer sortable by clicking their headers. supportColumnSort
 * creates one SortInfo and passes it both to a viewer comparator and to a sort-event handler on
 * each column. A header click writes that column's field, index, text and sort type into the
 * shared SortInfo and refreshes the viewer. The comparator then reads the same SortInfo to order
 * rows by that field's values. Each click also clears the sort marker from every other header.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.pinyin.PinyinComparator;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.intf.IGridColumnSortEvent;

/**
 * 表格列排序支持
 */
public class GridSortSupportUtil {

	//默认名称比较器
    Comparator<String> nameComparator = new PinyinComparator();
    
    
    /**
     * The same SortInfo instance must go to both calls, because it is the only link between header
     * clicks and the comparator; with separate instances the comparator would never see a chosen
     * field.
     */
    public void supportColumnSort(final ColumnGenerator generator){
    	
    	//默认排序信息
        final SortInfo sortInfo = new SortInfo(); 
        
        //设置表格比较器
        this.setViewerComparator(generator, sortInfo);
        
        //为每列添加列排序事件
        this.addColumnSortSupport(generator, sortInfo);
    	
    }
    /**
     * 设置显示器比较器
     * @param generator
     * @param sortInfo
     */
    protected void setViewerComparator(final ColumnGenerator generator ,final SortInfo sortInfo){
    	
        final GridTreeViewer viewer = generator.getViewer();
        
        // The comparator is installed once. Later sorts only change SortInfo and call refresh,
        // which makes the viewer apply this comparator again.
        viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
				Class<?> cls = e1.getClass();
				// The data viewer is chosen from the class of the first element only, and it then
				// reads the field from both elements.
				AbstractDataViewer dataViewer = generator.getDataViewers().get(cls);
				
				//对应的显示器不存在，无法比较大小
				if (dataViewer == null) {
					// Returning 0 for every pair leaves the rows in their input order.
					return 0;
				}
				
				//获取对应的字段名
				String fieldName = sortInfo.getFieldName();
				// The field name is empty before any header click and after a click with style 0,
				// so every pair compares equal in those states.
				if (StringUtil.isStringEmptyOrNull(fieldName)) {
					return 0;
				}
				
				//比较两个对象相同字段值的大小
                Object fieldValue1 = dataViewer.getFieldValue(e1, fieldName);
                Object fieldValue2 = dataViewer.getFieldValue(e2, fieldName);
                
                int compare= -1;
                
                // The type check passes if either value matches, so a null on one side still takes
                // this path: null against 5L becomes 0L against 5L and gives -1.
                if (fieldValue1 instanceof Long || fieldValue2 instanceof Long) {
					if (fieldValue1  == null) {
						fieldValue1 = 0L;
					}
					if (fieldValue2  == null) {
						fieldValue2 = 0L;
					}
					
					Long val1 = (Long)fieldValue1;
					Long val2 = (Long)fieldValue2;
					compare= val1.compareTo(val2);
				}else if(fieldValue1 instanceof Number || fieldValue2 instanceof Number){
					
					if (fieldValue1  == null) {
						fieldValue1 = (double)0;
					}
					if (fieldValue2  == null) {
						fieldValue2 = (double)0;
					}
					
					// Any other Number type is widened to double, so an Integer 3 against a Double
					// 2.5 compares 3.0 with 2.5 and gives 1.
					Double val1 = ((Number)fieldValue1).doubleValue();
					Double val2 = ((Number)fieldValue2).doubleValue();
					compare= val1.compareTo(val2);
					
				}else{
					
					// All other values are compared as text with the pinyin comparator, and a null
					// value turns into the string "null" here.
					String val1 = String.valueOf(fieldValue1);
					String val2 = String.valueOf(fieldValue2);
					compare = nameComparator.compare(val1, val2);
				}
				
				// The sort type is read only after the comparison, and an empty type still makes
				// the result 0.
				String sortType = sortInfo.getSortType();
				if (StringUtil.isStringEmptyOrNull(sortType)) {
					return 0;
				}
				Integer sortTypeInt = Integer.valueOf(sortType);
				// A sort type of 1024 keeps the natural order; any other value reverses it by
				// negating the comparison result.
				if (sortTypeInt == 1024) {
					return compare;
				}else{
					return -compare;
				}

            }
        });
        
    	
    }
    /**
     * 添加列排序功能
     * @param columnGenerator
     * @param sortInfo
     */
    protected void addColumnSortSupport(final ColumnGenerator columnGenerator ,final SortInfo sortInfo){
    	
        GridTreeViewer viewer = columnGenerator.getViewer();
        Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
        Set<String> fieldSet = columnViewers.keySet();
        
        // With no registered column viewers there are no columns to attach sort events to.
        if (CollectionUtil.isEmpty(fieldSet)) {
			return ;
		}
        
        Iterator<String> iterator = fieldSet.iterator();
        while (iterator.hasNext()) {

			String fieldName = iterator.next();
			GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
			final GridColumn column = gridViewerColumn.getColumn();
			
			// Each handler captures its own column and field name, but all handlers share one
			// viewer and one SortInfo.
			column.setSortEvent(new IGridColumnSortEvent() {
				@Override
				public void sort(int style) {
					Grid grid = viewer.getGrid();
					
					//点击列之外的列 ,清空其他列的点击效果
					clearColumnSortStyle(grid, column);
					// Style 0 turns sorting off: with the field name cleared the comparator
					// returns 0 for every pair, so the refresh shows the input order.
					if (style == 0) {
						sortInfo.setFieldName(null);
					   	viewer.refresh();
					   	return ;
					}
					
					// The index and header text are stored for other readers of SortInfo; the
					// comparator itself uses only the field name and the sort type.
					int indexOf = grid.indexOf(column);
				
					sortInfo.setNo(indexOf);
					sortInfo.setText(column.getText());
					
					// The style is stored as a string and parsed back to an integer by the
					// comparator.
					String sortType = String.valueOf(style);
					sortInfo.setSortType(sortType);
					sortInfo.setFieldName(fieldName);
					
					//刷新表格视图
					viewer.refresh();
					
				}
			});
				
		}	
		
    }
    /**
     * 清除点击列之外的效果
     * @param grid
     * @param curColumn
     */
    private void clearColumnSortStyle(Grid grid, GridColumn curColumn) {
   	 
		GridColumn[] columns = grid.getColumns();
		if(CollectionUtil.isEmpty(columns)){
			return;
		}
		
		for (GridColumn gridColumn : columns) {
			if (gridColumn!=curColumn) {
				// Removes the sort marker from every column except the one just clicked.
				gridColumn.setSort(0);
			}
		}
		
		
    }
	
}
