/*
 * A BaseGridComposite specialised for quota content rows. When the grid is built, it allows column
 * reordering, sorts rows with ContentViewerComparator, colours each row header by its material's
 * tag, and gives every column a ContentTableLabelProvider carrying that column's configured style.
 * setDataViewer and setContentProvider install the Content data viewer and the content provider;
 * getContentDataViewer returns null until setDataViewer has run. When ERP is disabled,
 * buildColumnGenerator marks the material's unused properties as unused fields.
 */
package com.drametia.atom.shell.quotaconv.content;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.project.material.MaterialGridRowRender;
import com.drametia.atom.shell.quotaconv.ContContentProvider;
import com.drametia.atom.shell.quotaconv.ContentTableLabelProvider;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

//定额内容表格界面
public class QuotaContentGridComposite extends BaseGridComposite {


    private ContentDataViewer contentDataViewer;

	public QuotaContentGridComposite(Composite parent,String schemeName) {
		super(parent, schemeName,SWT.NONE);
	}

	/**
	 * Calls the base build first, because it creates grid, gridTreeViewer and columnGenerator,
	 * which the lines after it use.
	 */
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		grid.setColumnHeaderMovable(true);
		gridTreeViewer.setSorter(new ContentViewerComparator());
		
		setRowHeaderRender();
		
		Map<String, GridViewerColumn> colViewers = columnGenerator.getColumnViewers();
		if (colViewers.isEmpty()) {
			return;
		}
		
		// Each field gets its own label provider, which shares the generator's data viewers; the
		// style is set only when the column configuration names one.
		for (Map.Entry<String, GridViewerColumn> colViewer : colViewers.entrySet()) {
			String fieldName = colViewer.getKey();
			String defStyle = this.getColumnStyle(columnGenerator.getColumnList(),fieldName);
			ContentTableLabelProvider labelProv = new ContentTableLabelProvider(fieldName,columnGenerator.getDataViewers());

			if (defStyle != null) {
				labelProv.setStyleName(defStyle);				  
			}

			colViewer.getValue().setLabelProvider(labelProv);// 输入数据，并展示出结果

	     }
		
		
	}
	
	/**
	 * Uses the material's tag colour when its tag ID maps to a known RGB; rows that are not
	 * Content, rows without a material, and tags without a colour keep the item's own header
	 * background.
	 */
	protected void setRowHeaderRender() {
		grid.setRowHeaderRenderer(new MaterialGridRowRender(){
			protected Color getHeaderBackground(GridItem item) {
				Object data = item.getData();
				if (data instanceof Content) {
					Content content = (Content) data;
					Material material = content.getMaterial();
					if (material == null) {
						return item.getHeaderBackground();
					}
					String tagID = material.getTagID();
					if (tagID != null) {
						RGB rgb = TagManager.getTagRGBByTagID(tagID);
						if (rgb!=null) {
							return ResourceManager.getColor(rgb);
						}
					}
				}
				return item.getHeaderBackground();
			};
	        
	    }
	    );		
	}

	/**
	 * Unused fields are hidden only when ERP is disabled.
	 */
	@Override
	protected void buildColumnGenerator() {
		super.buildColumnGenerator();
		
		if (!GlobalParams.isErpEnable()) {
			columnGenerator.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
	}
	

	/**
	 * Installs mouse-wheel, edit, key-press and traversal handling on the viewer.
	 */
	@Override
	protected void registerGridEvent(){
		 GridTreeViewerCustomEventUtil.mouseWheelEventHandle(gridTreeViewer);//滚轮 
		 GridTreeViewerCustomEventUtil.registEditEventSupport(gridTreeViewer);
		 GridTreeViewerCustomEventUtil.addKeyPressEvent(gridTreeViewer);
		 GridTreeViewerCustomEventUtil.addTraverseEvent(gridTreeViewer);
	}
	public void setDataViewer() {
		contentDataViewer = new ContentDataViewer();
		columnGenerator.registDataViewer(Content.class, contentDataViewer);
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ContContentProvider());
	}
	
	
	/**
	 * Returns the style of the first column whose field name matches; it returns null for a null
	 * or empty list or when no column matches.
	 */
	private String getColumnStyle(List<ColumnProperty> colList,String fieldName) {
		if (colList == null || colList.isEmpty()) {
			return null;
		}
	
		for (ColumnProperty colP : colList) {		
			if (fieldName.equals(colP.getFieldName())) {
				return colP.getStyleName();
			}
		}
		return null;
	}

	public ContentDataViewer getContentDataViewer() {
		return contentDataViewer;
	}
}
