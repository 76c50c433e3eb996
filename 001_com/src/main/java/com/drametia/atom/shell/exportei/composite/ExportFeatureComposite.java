/*
 * A grid for editing the project characteristics (SheetProjCha rows) of one sheet.
 * queryProjectFeature loads the rows for a sheet from JJZBService using the template data path and
 * shows them. It clears the grid when there is no sheet, no rows or an error. Edited values are
 * kept in a static map keyed by each row's getProjCha value, not in the rows themselves. The label
 * provider copies the map value into the row's content every time a cell is drawn, so typed values
 * carry over when another sheet is queried or another instance is created.
 * generateProjectFeatureList then returns the row objects currently in the grid.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.atom.shell.exportei.ExportEIUtils;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.commonservice.jjzb.JJZBService;
import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.mole.commonservice.jjzb.model.SheetProjCha;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 设置工程特性面板
 * 
 * 
 */
public abstract class ExportFeatureComposite extends Composite {

    private GridTreeViewer gridTreeViewer;
    private Grid grid;
    /**
     * Static, so the map is shared by every instance and lives as long as the class. Rows from
     * different sheets that have the same getProjCha key read and write one shared value.
     */
    private static Map<String, String> featureMap = new HashMap<String, String>();

    public ExportFeatureComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        this.createGridPart(this);

    }

    /**
     * 创建工程特性组件
     * @param parent
     */
    private void createGridPart(Composite parent) {
        
    	//构建GridTreeViewer
        gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        grid = gridTreeViewer.getGrid();
        
        //获取gridscheme
        ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
        // Column layout comes from the named scheme file; the code below expects it to define a
        // column with the key "content".
        GridProperty gridProperty = columnPropertyPersistent
                .readScheme("exportEIGridScheme.xml");
        ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
        // Links SheetProjCha rows to an EasyDataViewer so the generated columns can read their
        // properties.
        columnGenerator.registDataViewer(SheetProjCha.class, new EasyDataViewer());
        columnGenerator.generateColumns();

        // 添加grid的编辑支持
        DefaultEditingSupport editingSupport = new DefaultEditingSupport(
                gridTreeViewer, "content", columnGenerator.getDataViewers()) {

            @Override
            public Object getValue(Object element) {
                if (element instanceof SheetProjCha) {
                    SheetProjCha cha = (SheetProjCha) element;
                    // The editor opens with the value from the map, not the row's own content, so
                    // a key that was never edited starts as null.
                    return featureMap.get(cha.getProjCha());
                }
                return super.getValue(element);
            }

            @Override
            public void setValue(Object element, Object value) {
                if (element instanceof SheetProjCha) {
                    SheetProjCha cha = (SheetProjCha) element;
                    // The map is updated before the row itself, so the value survives the next
                    // redraw, which reloads content from the map. A non-String value would fail
                    // this cast.
                    featureMap.put(cha.getProjCha(), (String) value);
                }
                super.setValue(element, value);
            }

        };
        (columnGenerator.getColumnViewers().get("content"))
                .setEditingSupport(editingSupport);

        GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers()
                .get("content");

        gridViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("content", columnGenerator
                .getDataViewers()) {

            @Override
            public Object getCellValue(Object element) {
                // 刷新table 后重置cellValue with feature map
                if (element instanceof SheetProjCha) {
                    SheetProjCha cha = (SheetProjCha) element;
                    // Each redraw replaces the row's content with the map value. This overwrites
                    // whatever content the row was loaded with, using null for a key that has
                    // never been edited.
                    cha.setContent(featureMap.get(cha.getProjCha()));
                }
                return super.getCellValue(element);
            }

        });

        // 设置gridTreeViewer内容
        gridTreeViewer.setContentProvider(new CommonContentProvider());
        grid.setHeaderVisible(true);
        grid.setLinesVisible(true);
        grid.setRowHeaderVisible(true);
        grid.setCellSelectionEnabled(true);
        // buildKeyListener is called while this constructor runs, before subclass fields are
        // initialized.
        grid.addKeyListener(buildKeyListener());
    }
    
    
    /**
     * 构建按键侦听
     * @return KeyAdapter 
     */
    protected abstract KeyAdapter buildKeyListener();

    /**
     * 查询工程特征数据
     * @param sheet
     */
    public void queryProjectFeature(Sheet sheet) {
    	
        // Stays null when the sheet is null or the query throws, which leads to the grid being
        // cleared below.
        List<SheetProjCha> lstSheetProjCha = null;
        try {
        	//查询工程特征信息
            if (sheet != null) {
                String sheetId = sheet.getId();
                String db4oPath = ExportEIUtils.getEIDB4OPath();
                lstSheetProjCha = JJZBService.queryProjChas(sheetId, db4oPath);
            }
        } catch (Exception e) {
            // Failures are only printed; the caller gets no error and just sees an empty grid.
            e.printStackTrace();
        }
        
        //设置表格内容
        if (lstSheetProjCha != null && lstSheetProjCha.size() > 0) {
            gridTreeViewer.setInput(lstSheetProjCha);
        } else {
            // A null or empty result gives a null input, so the grid shows no rows.
            gridTreeViewer.setInput(null);
        }
    }

    /**
     * 将gridTable 中 的内容 构成 SheetProjCha list
     * @return
     */
    public List<SheetProjCha> generateProjectFeatureList() {

        List<SheetProjCha> lstSheetProjCha = new ArrayList<SheetProjCha>();
        // Items are read in grid order, and each item's data is taken as a SheetProjCha. The list
        // holds the grid's own row objects, whose content was last set from featureMap when they
        // were drawn.
        for (GridItem gridItem : grid.getItems()) {
            SheetProjCha sheetProjCha;
            sheetProjCha = (SheetProjCha) gridItem.getData();
            lstSheetProjCha.add(sheetProjCha);
        }
        return lstSheetProjCha;
    }
}
