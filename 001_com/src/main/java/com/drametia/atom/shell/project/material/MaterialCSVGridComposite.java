/*
 * Shows CSV-imported material rows as a tree grid, each MaterialCsv row holding MaterialCsvExtend
 * children. The constructor shows each row's CSV sequence number in the row header and colours
 * every column except "checked". Callers then set the content provider and data viewers, and
 * supply data through refresh. Checking works at two levels: selectAll sets the flag on rows and
 * their children, and getSelectAll returns fully checked rows whole and partly checked rows as
 * copies holding only their checked children.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsvExtend;
import com.drametia.atom.shell.project.material.excel.provider.MaterialCsvProvider;
import com.drametia.atom.shell.project.material.excel.viewer.MaterialCsvDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class MaterialCSVGridComposite extends BaseGridComposite {

	public MaterialCSVGridComposite(Composite parent, int style, String schema) {
		super(parent, schema, style);
		init();
	}

	/**
	 * 初始化基础信息
	 */
	private void init() {
		
		// The row header shows sno for MaterialCsv rows, and an empty string for child rows or any
		// other data.
		grid.setRowHeaderRenderer(new DefaultRowHeaderRenderer(){
			@Override
			public String getHeaderText(GridItem item) {
				Object gData = item.getData();
				if (gData instanceof MaterialCsv) {
					MaterialCsv materialCsv = (MaterialCsv)gData;
					return String.valueOf(materialCsv.getSno());
				}
				return "";
			}
		});
		
		Map<String, GridViewerColumn> columnViewers = columnGenerator.getColumnViewers();
		Set<Map.Entry<String,GridViewerColumn>> columnEntrySet = columnViewers.entrySet();
		for (Map.Entry<String, GridViewerColumn> columnEntry : columnEntrySet) {
			String fieldName = columnEntry.getKey();
			// The "checked" column keeps the label provider the column generator gave it.
			if(StringUtil.sameStr(fieldName, "checked")){
				continue;
			}
			GridViewerColumn gvColumn = columnEntry.getValue();
			gvColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, columnGenerator.getDataViewers()){
				
				@Override
				public Color getBackground(Object element) {
					if(element instanceof MaterialCsv){
						MaterialCsv materialCsv = (MaterialCsv)element;
						// A CSV row with no matched materials is shown in a deep pink and one with
						// matches in a pale pink, while child rows are light blue.
						if(CollectionUtil.isEmpty(materialCsv.getMaterialList())){
							return ResourceManager.getColor(242, 130, 143);
						}else{
							return ResourceManager.getColor(242, 230, 243);
						}
					}else if(element instanceof MaterialCsvExtend){
						return ResourceManager.getColor(211, 224, 255);
					}
					return super.getBackground(element);
				}
			});
		}
		
	}

	public void setContentProvider() {
		// The grid has no content provider from this class until this runs, so it is called before
		// data is supplied.
		gridTreeViewer.setContentProvider(new MaterialCsvProvider());
	}

	public void setDataViewer() {
		// Rows and child rows share one data viewer type for reading cell values.
		columnGenerator.registDataViewer(MaterialCsv.class, new MaterialCsvDataViewer());
		columnGenerator.registDataViewer(MaterialCsvExtend.class, new MaterialCsvDataViewer());
	}

	public void refreshAll() {
		// Deselects the grid, then re-reads the current input without replacing it and expands
		// every row.
		grid.deselectAll();
		gridTreeViewer.refresh();
		gridTreeViewer.expandAll();
	}
	
	public void expandAll() {
		if(gridTreeViewer != null) gridTreeViewer.expandAll();
	}
	
	public void collapseAll() {
		if(gridTreeViewer != null) gridTreeViewer.collapseAll();
	}
    
	public void selectAll(boolean selectAll) {
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for(GridItem item:items){
			// Both the grid item's check box and the model flag are set; for a MaterialCsv, each
			// child's flag is set too, so the model matches the grid.
			item.setChecked(selectAll);
			Object data = item.getData();
			if (data instanceof MaterialCsv) {
				MaterialCsv excel = (MaterialCsv)data;
				excel.setChecked(selectAll);
				List<MaterialCsvExtend> materialList = excel.getMaterialList();
				if(!CollectionUtil.isEmpty(materialList)){
					for(MaterialCsvExtend mExtend:materialList){
						mExtend.setChecked(selectAll);
					}
				}
			}
		}
		
	}
	
	public void refresh(List<MaterialCsv> materials) {
		grid.deselectAll();
		// The new list replaces the whole input, and the tree is expanded so child rows show at
		// once.
		gridTreeViewer.setInput(materials);
		gridTreeViewer.expandAll();
	}
	
	/**
	 * 获取所有的选中数据
	 * @return
	 */
	public List<MaterialCsv> getSelectAll(){
		List<MaterialCsv> list = new ArrayList<>();
		GridItem[] items = grid.getItems();
		if (items == null || items.length == 0) {
			return list;
		}
		for(GridItem item:items){
			Object data = item.getData();
			if(data instanceof MaterialCsv){
				MaterialCsv excel = (MaterialCsv) data;
				// A checked row is returned as it is, with all of its materials, including
				// unchecked ones.
				if(excel.getChecked()){
					list.add(excel);
				}else{
					List<MaterialCsvExtend> mates = excel.getMaterialList();
					// An unchecked row with no children, or with no checked child, is left out of
					// the result.
					if(CollectionUtil.isEmpty(mates)){
						continue;
					}
					List<MaterialCsvExtend> ms = new ArrayList<>();
					Iterator<MaterialCsvExtend> it = mates.iterator();
					while(it.hasNext()){
						MaterialCsvExtend extend = it.next();
						if(extend.isChecked()){
							ms.add(extend);
						}
					}
					if(!CollectionUtil.isEmpty(ms)){
						// A copy of the row carries only its checked children, so the row shown in
						// the grid keeps all its materials.
						MaterialCsv copy = new MaterialCsv();
						// The copy takes only sno, name, spec and price; a row with three children
						// of which one is checked gives a copy whose list holds one item.
						copy.setSno(excel.getSno());
						copy.setName(excel.getName());
						copy.setSpec(excel.getSpec());
						copy.setPrice(excel.getPrice());
						copy.setMaterialList(ms);
						list.add(copy);
					}
				}
			}
		}
		return list;
	}
}
