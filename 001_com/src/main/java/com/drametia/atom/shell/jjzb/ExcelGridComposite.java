/*
 * An SWT composite that shows a POISheet as a spreadsheet in a Nebula GridTreeViewer. Each row is
 * a POIRow, and each sheet cell index gets one column titled with a letter. The constructor or
 * setPoiSheet first creates the viewer and content provider. iniColumnGenerator then clones the
 * first column of a saved scheme once per cell index and replaces the editing and label support.
 * Finally, setInput passes in the rows and applies the row and column spans from each cell's
 * style. canEdit blocks cell editing, and getValue rounds numeric cell text.
 */
package com.drametia.atom.shell.jjzb;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.shell.jjzb.provider.POIRowColumnLabelProvider;
import com.drametia.atom.shell.jjzb.provider.POIRowDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.poi.ExcelCellRender;
import com.drametia.basic.ui.poi.POICell;
import com.drametia.basic.ui.poi.POICellStyle;
import com.drametia.basic.ui.poi.POIRow;
import com.drametia.basic.ui.poi.POISheet;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ExcelGridComposite extends Composite {
	protected GridTreeViewer gridTreeviewer;
	protected Grid grid;
	protected ColumnGenerator columnGenerator;
	protected String schemeName;
	
	/**
	 * Read by iniColumnGenerator for the column count and widths, and by the editing support's
	 * setValue for spans, so it has to be assigned before createGridPart.
	 */
	private POISheet poiSheet;	
	
	
	
	public void setPoiSheet(POISheet poiSheet) {
		this.poiSheet = poiSheet;
		// Only the old Grid widget is disposed before a new viewer is built; without this, a
		// second grid would appear below it in the one-column layout.
		if(grid != null) {
			grid.dispose();
		}
		
		createGridPart(this);
		
		// The composite has to lay out again so the grid created after construction gets a size.
		layout();
		
		setInput(poiSheet);
	}

	public ExcelGridComposite(Composite parent, int style, String schemeName, POISheet sheet) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=0;
		
		//寄存私有变量
		this.schemeName = schemeName;

		setLayout(gridLayout);
		
		//数据放到poiSheet对象里
		poiSheet = sheet;
		
		// With a null sheet nothing is built, so gridTreeviewer and grid stay null until
		// setPoiSheet is called.
		if(poiSheet != null) {
			createGridPart(this);
			//给控件赋初值
			setInput(poiSheet);			
		}
		
	}
	
	//创建表格
	public void createGridPart(Composite parent){
		//创建树表
		createGridTreeViewer(parent);
		//初始化数据配置信息
		iniColumnGenerator();
	}
	
	/**
	 * 创建树表
	 * @param parent 容器
	 */
	protected void createGridTreeViewer(Composite parent){
		//创建树表,注意是Grid
		gridTreeviewer = new GridTreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid = gridTreeviewer.getGrid();
		grid.setHeaderVisible(true);	
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);	//显示代表每行的标签
		grid.setRowMutliSelection(true);	//行多选配置
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);	
		//添加自定义扩展事件
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeviewer);
		GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeviewer);
		//设置内容提供者
		setContentProvider();
	}
	
	/**
	 * 列项单元格合并
	 * @param poiRows 行对象
	 */
	private void adjustItemColspan(List<POIRow> poiRows) {
		// Assumes grid item i belongs to poiRows[i], so it is only meaningful after setInput has
		// created the items.
		if(CollectionUtil.isEmpty(poiRows)) {
			return;
		}
		
		for(int i = 0; i < poiRows.size(); i++) {
			POIRow poiRow = poiRows.get(i);
			List<POICell> poiCells = poiRow.getCells();
			
			for(int j = 0; j < poiCells.size(); j++) {
				POICell poiCell = poiCells.get(j);
				POICellStyle poiCellStyle = poiCell.getCellStyle();
				if(poiCellStyle != null) {
					//取指定索引item值，i为行索引值
					GridItem item = grid.getItem(i);
					
					// A span of 0 or below is skipped and leaves the item's existing span in
					// place.
					int rowSpan = poiCellStyle.getRowSpan();
					if(rowSpan > 0) {
						item.setRowSpan(j, rowSpan);
					}
					int colSpan = poiCellStyle.getColSpan();
					if(colSpan > 0) {
						item.setColumnSpan(j, colSpan);						
					}
				}
			}
			
		}
		
	}
	
	//初始化配置信息
	protected void iniColumnGenerator(){
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(schemeName);			
		List<ColumnProperty> columnList = gridProperty.getColumns();
		
		//以列标识进行设置数据
		if(poiSheet != null) {
			// Only the scheme's first column is kept, as a template; get(0) throws if the scheme
			// has no columns.
			ColumnProperty columnProperty = columnList.get(0);			
			columnList.clear();
			int size = poiSheet.getCellCnt();
			for(int i = 0; i < size; i++) {
				//重复克隆ColumnProperty对象，以达到不同新对象仅改变其中参数项
				try {
					ColumnProperty clone = columnProperty.clone();
					//动态添加列，标题为字母列名
					char column = (char) ((i) + 65);
					clone.setTitle(String.valueOf(column));		
					columnList.add(clone);
					
					//设置列字段，对应到poi中索引
					clone.setFieldName(String.valueOf(i));
					//设置列宽
					clone.setWidth(poiSheet.getColumnWidths(i));
					clone.setAlignment("CENTER");
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				
			}			
		}
		
		
		//创建列生成器
		columnGenerator = new ColumnGenerator(gridTreeviewer, gridProperty);
		//注册数据提供者类，为每一个列上的数据获取值
		setDataViewer();
		//生成列
		columnGenerator.generateColumns();
		//设置列上的支持功能
		settingColumnSupport();
		
	}	
		
	/**
	 * 设置列支持功能
	 */
	private void settingColumnSupport() {
		//获取列对象列表
		List<GridViewerColumn> gridViewerColumnList = columnGenerator.getGridViewerColumnList();
		// Runs after generateColumns because it replaces the editing and label support of the
		// generated columns.
		if(CollectionUtil.isEmpty(gridViewerColumnList))	return;
		
		//设置编辑支持
		settingColumnEdittingSupport(gridViewerColumnList);
		//设置Label显示支持
		settingColumnLabelProvider(gridViewerColumnList);
		
		// Called here so that the columns already exist when wrapping is set.
		setWordWrap(true);
	}

	/**
	 * 设置列编辑支持
	 * @param gridViewerColumnList Grid对象列表
	 */
	private void settingColumnEdittingSupport(List<GridViewerColumn> gridViewerColumnList) {
		for(GridViewerColumn gridColumn : gridViewerColumnList) {
			// The cast assumes the generator installed a DefaultEditingSupport; its field name
			// carries over to the replacement.
			DefaultEditingSupport editingSupport = (DefaultEditingSupport)gridColumn.getEditingSupportex();
			//注册自定义对象
			gridColumn.setEditingSupport(new DefaultEditingSupport(gridTreeviewer, editingSupport.getFieldName(), columnGenerator.getDataViewers()) {
				@Override
				public void setValue(Object element, Object value) {
					// After any value is written, spans are applied again across every row of the
					// current sheet.
					super.setValue(element, value);
					
					//自定义设置列合并
					ExcelGridComposite.this.adjustItemColspan(ExcelGridComposite.this.poiSheet.getRows());
				}
				@Override
				public boolean canEdit(Object element) {
					// Returning false stops the viewer from opening cell editors on any cell.
					return false;
				}
				
				@Override
				public Object getValue(Object element) {
					//判断是否为行数据
					if(element instanceof POIRow) {
						String fieldName = getFieldName();
						try {
							//字段名为列索引，尝试按数值读取单元格文本
							int fieldIndex = Integer.valueOf(fieldName);
							POIRow poiRow = (POIRow)element;
							String text = poiRow.getCell(fieldIndex).getText();
							// Any failure here falls through to the default value: text that is
							// not a number, a field name that is not an integer, or a missing
							// cell.
							Double value = Double.valueOf(text);
							//保留两位小数
							return FuncMath.roundFloatTo(value, 2);
						} catch (Exception e) {							
						}
						
					}
					// Also reached for elements that are not POIRow.
					return super.getValue(element);
				}
			});			
		}
	}
	
	/**
	 * 设置Label显示支持
	 * @param gridViewerColumnList Grid对象列表
	 */
	private void settingColumnLabelProvider(List<GridViewerColumn> gridViewerColumnList) {
		// The cast assumes the generator installed DefaultColumnLabelProvider; its field name and
		// data viewers are passed to the POIRow label provider, and ExcelCellRender draws the
		// cells.
		for(GridViewerColumn gridColumn : gridViewerColumnList) {
			//查询默认列Label提供器
			DefaultColumnLabelProvider dfLabelProvider = (DefaultColumnLabelProvider)gridColumn.getLabelProvider();
			//设置自定义单元格渲染
			gridColumn.getColumn().setCellRenderer(new ExcelCellRender());	
			//注册自定义对象
			gridColumn.setLabelProvider(new POIRowColumnLabelProvider(dfLabelProvider.getFieldName(), dfLabelProvider.getDataViewers()));
		}
	}
	
    /**
     * 设置列文字是否自适应
     *
     * @param isWrap 是否自适应
     */
    protected void setWordWrap(boolean isWrap){
        GridColumn[] columns = grid.getColumns();
        if(CollectionUtil.isEmpty(columns)) {
        	return;
        }
        // The last column is left out of the loop, so it keeps its current wrap setting.
        for (int i=0;i<columns.length-1;i++){
            columns[i].setWordWrap(isWrap);
        }
    }
		
	/**
	 * 设置数据源
	 * @param data 数据源对象
	 */
	public void setInput(Object data){
		// Null and any object that is not a POISheet are ignored.
		if(!(data instanceof POISheet)) {
			return;
		}
		POISheet sheet = (POISheet) data;
		List<POIRow> rows = sheet.getRows();
		// Spans are applied after the input because adjustItemColspan looks up the grid items that
		// the viewer creates here.
		gridTreeviewer.setInput(rows);	
		
		//合并单元格显示
		adjustItemColspan(rows);		
	}
	
	/**
	 * 设置内容提供者
	 */
	public void setContentProvider(){
		gridTreeviewer.setContentProvider(new CommonContentProvider());
	}
	
	/**
	 * 注册每一列的数据提供者类
	 */
	public void setDataViewer(){
		// iniColumnGenerator calls this after creating columnGenerator and before generateColumns.
		columnGenerator.registDataViewer(POIRow.class, new POIRowDataViewer());
	}
}
