/*
 * Toggles the lock state of grid columns picked by selected cell points, where each point's x is a
 * column index. Each distinct visible column's header text, prefixed with its group text, is
 * matched against the configured ColumnProperty titles. Only columns whose property is editable
 * get a new ColumnEditingSupport wrapping the current one, and a ColumnLockLabelProvider wrapping
 * the current label provider. Matched columns that are not editable are collected and reported in
 * one dialog after the grid is deselected and refreshed. The static needEnterLockOrUnLock
 * separately decides whether a lock or unlock request fits a column's current editing support.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;

/**
 * 类名称：ColumnLocknUnlock
 * 类描述：列的锁定与解锁操作
 */
public class ColumnLocknUnlock {
	
	private GridTreeViewer gridTreeViewer;
	private List<ColumnProperty> columnList;
	
	/**
	 * Passed unchanged to every label provider built here.
	 */
	private Map<Class<?>, AbstractDataViewer> dataViewers;
	
	public ColumnLocknUnlock(GridTreeViewer gridTreeViewer,List<ColumnProperty> columnList, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super();
		this.gridTreeViewer = gridTreeViewer;
		this.columnList = columnList;
		this.dataViewers = dataViewers;
	}
	
	public void lockUnlockColumn(Point[] points,boolean isLNQComposite){
		try {
			// An empty or null selection only shows a prompt and leaves the grid untouched.
			if(points == null || points.length == 0){
				DialogAssistant.openInfomation("请选择需要锁定或解锁的列！");
				return;
			}
			 boolean orgEditable = false;
			 // Formatted titles of matched columns that are not editable, kept without duplicates,
			 // for the closing message.
			 List<String> columnTitles = new ArrayList<String>();
			 List<Integer> columnXList = new ArrayList<Integer>(); 
			  for (int i = 0; i < points.length; i++){
				  // Several selected cells in one column are handled once; the index is recorded
				  // before the visibility check, so a hidden column is skipped for every later
				  // point too.
				  if(!columnXList.contains(points[i].x)){
					columnXList.add(points[i].x);
					GridColumn column = gridTreeViewer.getGrid().getColumn(points[i].x);
					if(!column.isVisible()){
						continue;
					}
					String fieldName = null;
					// Reset for each column, so a column with no matching property stays false and
					// is left alone.
					orgEditable = false;
					boolean isEditable = false;
					String editorContext = null;
					GridColumnGroup columnGroup = column.getColumnGroup();
					String text = column.getText();
					if ( columnGroup != null ){
						// A grouped column reads as "Group.Title", e.g. group "Price" and column
						// "Unit" give "Price.Unit", which must equal the property's formatted
						// group, a dot and its formatted title.
						text = columnGroup.getText() + "." + text;
					}
					for(int j =0;j<columnList.size();j++){
						ColumnProperty columnProperty = columnList.get(j);
						String curTitle = columnProperty.getTitle();
						String curTitleFormate =  getFormateName(curTitle);
						if(!StringUtil.isStringEmptyOrNull(columnProperty.getGroup())){
							String groupName = getFormateName(columnProperty.getGroup());
							curTitleFormate = groupName + "." + curTitleFormate;
						}
						// The first property whose formatted title matches wins; the loop stops
						// there.
						if(StringUtil.sameStr(curTitleFormate, text)){
							fieldName =  columnProperty.getFieldName();
							editorContext = columnProperty.getEditorContext();
							isEditable = columnProperty.isEditable();
							orgEditable = columnProperty.isEditable();//原来的columnProperty的可编辑性
							if(!orgEditable){
								if(!columnTitles.contains(curTitleFormate)){
									columnTitles.add(curTitleFormate);
								}
							}
							break;
						}
					}
					
					//只允许选择原来可以编辑的列进行锁定与解锁操作
					if(orgEditable){
						//获取旧的EditingSupport
						GridViewerColumn viewerColumn = (GridViewerColumn)column.getData(
								"org.eclipse.jface.columnViewer");
						// If the column was toggled before, its support is already a
						// ColumnEditingSupport, and its current editable state replaces the
						// property's value as input for the new support.
						EditingSupport oldEditingSupport = viewerColumn.getEditingSupportex();
						if (oldEditingSupport instanceof ColumnEditingSupport){
							 isEditable =((ColumnEditingSupport)oldEditingSupport).isEditable();
						}
						//初始化新的ColumnEditingSupport
						ColumnEditingSupport newEditingSupport =null;
						if(isLNQComposite){
							newEditingSupport =new ColumnEditingSupport(gridTreeViewer, oldEditingSupport,
									isEditable,
									fieldName);
						}else{
							newEditingSupport =new ColumnEditingSupport(gridTreeViewer, oldEditingSupport,
									isEditable,
									fieldName);
						}
						//根据编辑策略重定义列的可编辑性
						isEditable = newEditingSupport.isEditable();
						// 设置显示
						ColumnLockLabelProvider labelProvider = null;
						// For CheckBox columns the provider blanks the text and sets the item's
						// check state from a Boolean cell value; other values leave the check
						// state as it is.
						if(editorContext != null && editorContext.equals("CheckBox")){
							labelProvider = new ColumnLockLabelProvider(viewerColumn.getLabelProvider(),
									isEditable,
									fieldName,
									dataViewers){
								@Override
								public void update(ViewerCell cell) {
									super.update(cell);
									cell.setText("");
									Object value = getCellValue(cell.getElement());
									if (value instanceof Boolean) {
										if ((Boolean) value) {
											((GridItem) cell.getItem()).setChecked(cell.getVisualIndex(),true);
										} else {
											((GridItem) cell.getItem()).setChecked(cell.getVisualIndex(),false);
										}
									}
								}
								
							};
							// Flips the column's checkable flag on each pass through here.
							viewerColumn.getColumn().setCheckable(!viewerColumn.getColumn().getCheckable());
						}else{
							labelProvider = new ColumnLockLabelProvider(
									viewerColumn.getLabelProvider(), 
									isEditable,
									fieldName,
									dataViewers);	    	
						}
						
						labelProvider.setStyleName("UNEDITABLE_CELL");
				    	viewerColumn.setLabelProvider(labelProvider);
				    	
				    	// 设置editingSupport				    	
				    	viewerColumn.setEditingSupport(newEditingSupport);
				    }	
				}
			}
			  // Deselecting and refreshing makes the grid draw with the new providers.
			  gridTreeViewer.getGrid().deselectAll();
			gridTreeViewer.refresh();
				
			 if(columnTitles.size() >0){
				 String info = "";
				 for(int i =0;i<columnTitles.size();i++){
					 if(i == columnTitles.size()-1){
						 info = info + "\"" + columnTitles.get(i)  + "\"";
					 }else{
						 // Titles are quoted and joined with "、", e.g. A and B give "\"A\"、\"B\"".
						 info = info + "\"" + columnTitles.get(i)  + "\""+ "、";
					 }
				 }
				 columnTitles.clear();
				 DialogAssistant.openInfomation("列"+info + "不能进行锁定与解锁操作。");
			 }
		} catch (Exception e) {
			// Any exception is printed and swallowed; columns already processed keep their new
			// providers.
			e.printStackTrace();
		}
	}
	
	/** 
	 * 获取Grid Column 的Text
	 * 子类可以依据要求重写
	 */
	
	public String getFormateName(String name){
		return name;
	}
	
	/**
	 * Same as lockUnlockColumn with isLNQComposite false.
	 */
	public void locknUnlockColumn(Point[] points){
		lockUnlockColumn(points,false);		
	}
	
	/**
	 * Returns true only when the request fits the current state: with a ColumnEditingSupport, lock
	 * needs it not editable and unlock needs it editable; without one, lock is allowed and unlock
	 * refused.
	 */
	public static boolean needEnterLockOrUnLock(GridViewerColumn viewerColumn,boolean lockColumn){
		EditingSupport oldEditingSupport = viewerColumn.getEditingSupportex();
		if(oldEditingSupport instanceof ColumnEditingSupport){
			boolean isEditable = ((ColumnEditingSupport) oldEditingSupport).isEditable();
			if(lockColumn  && !isEditable){
				//可进行锁定操作
			}else if(!lockColumn  && isEditable){
				//可进行解锁操作
			}else{
				return false;
			}
		}else{
			if(lockColumn){
				//原来的列可以编辑,才能进行锁定操作
			}else{
				//原来的列不可以编辑,不能进行解锁操作
				return false;
			}
		}
		return true;
	}
}
