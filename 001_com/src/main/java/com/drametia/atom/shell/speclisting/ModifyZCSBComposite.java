/*
 * Shows one quota's contents of a given type in an editable grid whose columns come from the
 * zcContentGridScheme.xml scheme. Edits in the five listed fields are not applied here. Each is
 * forwarded to the editing support registered for the same field in the mapping passed in. The
 * grid then reloads the quota's current contents of that type through
 * ModifyZCOrSBUtil.getContentList. The mapping object is the caller's own and is cleared on
 * dispose. After loading, the marketPrice cell of the first row is focused and selected.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 可以修改主材/辅材/设备的表格复合控件
 */
public class ModifyZCSBComposite extends Composite {
    private Grid grid;
    private GridTreeViewer gridTreeViewer;
    private List<ColumnProperty> columnList;
    private String rcjType;
    private Quota quota;
    /**
     * 字段名到原EditingSupport的映射
     */
    private Map<String, DefaultEditingSupport> editingSupportMapping;

    /**
     * 创建一个表格主控件
     * @param parent 父控件
     * @param quota 定额
     * @param contents 主材/辅材/设备
     * @param rcjType 人材机类型
     * @param editingSupportMapping EditingSupport注册表
     */
    public ModifyZCSBComposite(Composite parent, Quota quota,
			   List<BaseItem> contents, String rcjType,
			   Map<String, DefaultEditingSupport> editingSupportMapping) {
        super(parent, SWT.NONE);
        // The mapping must be non-null, because setValue and dispose both dereference it.
        assert editingSupportMapping != null : "Map不能为空";
        this.editingSupportMapping = editingSupportMapping;
        this.rcjType = rcjType;
        this.quota = quota;
        // quota and rcjType are kept so that each later edit can reload the contents from the
        // quota.
        createGridPart(contents);
    }

    /**
     * 创建表格头和列定义、内容
     * @param contents
     */
    private void createGridPart(List<BaseItem> contents) {
		this.setLayout(new FillLayout());
		gridTreeViewer = new GridTreeViewer(this);
		grid = gridTreeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);
		
		//增加其他相关的事件处理
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer,
		  new GridTreeViewerCustomEventUtil.GridEventType[]{GridTreeViewerCustomEventUtil.GridEventType.EDIT,
																GridTreeViewerCustomEventUtil.GridEventType.KEY_PRESS,
																GridTreeViewerCustomEventUtil.GridEventType.MOUSE_WHEEL,
																GridTreeViewerCustomEventUtil.GridEventType.TRAVERSE});

		// The columns must be built before setInput, which reads columnList to find the
		// marketPrice column.
		buildGridTreeView();
		setInput(contents);
    }
    
    /**
     * 根据配置文件创建一个内容树
     */
    private void buildGridTreeView() {
        //读取列配置
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme("zcContentGridScheme.xml");//构建GridProperty
		
		columnList = gridProperty.getColumns();
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);
        gridTreeViewer.setContentProvider(new ViewContentProvider());
		// Content rows are drawn by ContentDataViewer. Editing supports are attached after
		// generateColumns because they look up the generated column viewers by field name.
		generator.registDataViewer(Content.class, new ContentDataViewer());
		generator.generateColumns();
		iniEdtingSupport(generator);
     }
    
    /**
     * 初始化定额内容表的编辑支持
     * @param generator 定额内容表列生成器
     */
    private void iniEdtingSupport(ColumnGenerator generator) {
    	// Each field listed here needs a matching column viewer from the scheme to receive its
    	// editing support.
    	String[] props = new String[]{
    			"name", "mspec", "calcUnit",
    			"marketPrice", "qty"
    	};
    	for (String prop : props) {
    		DeliveEditingSupport mateEditingSupport = new DeliveEditingSupport(gridTreeViewer, prop, 
    				generator.getDataViewers());
    		
        	generator.getColumnViewers().get(prop).setEditingSupport(mateEditingSupport);
    	}
    }
    
    private class DeliveEditingSupport extends DefaultEditingSupport {

		/**
		 * @param gridTreeViewer
		 * @param fieldName
		 * @param mapDataViewers
		 */
		public DeliveEditingSupport(GridTreeViewer gridTreeViewer,
				String fieldName, Map<Class<?>, AbstractDataViewer> mapDataViewers) {
			super(gridTreeViewer, fieldName, mapDataViewers);
		}
		
		@Override
		public void setValue(Object element, Object value) {
			// The caller's support for this column's field writes the value. The input is then
			// replaced with a fresh list from the quota, so the grid shows the contents as they
			// are after that edit.
			ModifyZCSBComposite.this.editingSupportMapping.get(getFieldName()).setValue(element, value);
			
			//交给原表格的EditingSupport修改后，重新取内容刷新
			gridTreeViewer.setInput(ModifyZCOrSBUtil.getContentList(quota, rcjType));
		}
    }
    
    @Override
    public void dispose() {
		// Clearing the stored reference empties the caller's map instance as well, before the
		// widget is disposed.
		this.editingSupportMapping.clear();
		super.dispose();
    }
    
    /**
     * 刷新表格
     * @param items
     */
    private void setInput(List<?> items) {
		gridTreeViewer.setInput(items);
		
		// With no rows, nothing is focused. Otherwise row 0 gets focus, and each scheme column
		// whose field is marketPrice is focused and selected at row 0. The scheme index is used
		// directly as the grid column index.
		if (items == null || items.isEmpty()) {
			return ;
		}
	
		grid.setFocusItem(grid.getItem(0));
		//自动设置焦点
		for (int i = 0; i < columnList.size(); i++) {
			ColumnProperty cp = columnList.get(i);
			if ("marketPrice".equals(cp.getFieldName())) {
				grid.setFocusColumn(grid.getColumn(i));
				grid.selectCell(new Point(i, 0));
			}
		}
    }

}
