/*
 * Shows feature items (TZXM) and their grouping models (TZXMUIModel) as a tree grid, with editing
 * support fitted to the tznr content column. Registered data viewers shorten what is shown for
 * names and template contents to the text after the last dot. The content cell of a required item
 * is painted with a highlight colour while it is empty. Collapse is vetoed so the tree stays
 * expanded. The editing support gets this composite as an IYJBAFeatureRefresh so edits can reload
 * the grid. config relies on grid, gridTreeViewer and columnGenerator already being built by the
 * superclass constructor.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.yjba.editor.YJBAFeatureNrEditingSupport;
import com.drametia.atom.shell.yjba.grid.provider.TZXMUIModel;
import com.drametia.atom.shell.yjba.grid.provider.XMTZContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/***********************
 * 项目基本信息-项目特征+内容编辑界面
 * 
 *
 */
public class YJBAFeatureComposite extends BaseGridComposite implements IYJBAFeatureRefresh {

	private static final String FEATURE_GRID_SCHEME = "recordFeatureScheme.xml";

	public YJBAFeatureComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.NONE);
		this.config();
	}

	public YJBAFeatureComposite(Composite parent) {
		super(parent, FEATURE_GRID_SCHEME, SWT.NONE);
		this.config();
	}
	
	public void config(){
		
		this.registDataViewer(new EasyDataViewer() {

			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				
				// The cast holds because this viewer is registered for TZXM.class only. A name
				// such as "a.b.c" shows as "c", and a name with no dot is shown whole.
				TZXM tzxm = (TZXM) obj;
				
				if(StringUtil.sameStr(fieldName, "tzmc")){
					String tzmc = tzxm.getTzmc();
					int lastIndexOf = tzmc.lastIndexOf(".");
					if(lastIndexOf<0){
						return tzmc;
					}
					return tzmc.substring(lastIndexOf+1);
				}

				if (StringUtil.sameStr(fieldName, "tznr")) {

					String txnr = tzxm.getTznr();

					if (StringUtil.isStringEmptyOrNull(txnr)) {
						return txnr;
					}

					String tzmc = tzxm.getTzmc();

					// Only the item named "指标模板" has its content cut at dots. For example, content
					// "x.y.z" is shown as "z".
					if (!"指标模板".equals(tzmc)) {
						return txnr;
					}

					String[] tempNames = txnr.split("\\.");

					// Content made only of dots splits into an empty array, so the raw text is
					// returned instead of indexing it.
					if (CollectionUtil.isEmpty(tempNames)) {
						return txnr;
					}

					return tempNames[tempNames.length - 1];
				}

				return super.getFieldValue(obj, fieldName);
			}
		},TZXM.class).registDataViewer(new EasyDataViewer(), TZXMUIModel.class);
		this.setContentProvider(new XMTZContentProvider());
		setLabelProvider();
		this.initEditingSupport();
		
		grid.addTreeListener(new TreeListener() {
			
			@Override
			public void treeExpanded(TreeEvent e) {
			}
			
			@Override
			public void treeCollapsed(TreeEvent e) {
				// Cancelling the event and expanding again means the user can never fold a group.
				e.doit=false;
				YJBAFeatureComposite.this.gridTreeViewer.expandAll();
			}
		});
		
	}

	private void setLabelProvider() {
		DefaultColumnLabelProvider labelProvider = new DefaultColumnLabelProvider(
				"tznr",
				columnGenerator.getDataViewers()) {
			
			public Color getBackground(Object element){
				
				if(element instanceof  TZXM){
					TZXM tzxm = (TZXM) element;
					// Items that isNeed treats as required, and whose content is empty, get the
					// highlight; other cells keep the default background.
					if(isNeed(tzxm)){
						if(StringUtil.isStringEmptyOrNull(tzxm.getTznr())){
							return ResourceManager.getColor(0xE3,0xA3,0xC7);
						}
					}
				}
				
				return super.getBackground(element);
			}
			
			@Override
			public String getStyleName(Object element) {
				// Group rows are styled as uneditable cells.
				if (element instanceof TZXMUIModel)
					return "UNEDITABLE_CELL";
				else
					return super.getStyleName(element);
			}
		};
		
		GridViewerColumn tznrViewerColumn = columnGenerator.getColumnViewers()
				.get("tznr");
		tznrViewerColumn.setLabelProvider(labelProvider);
	}

	
	@Override
	public void setInput(Object data) {
	
		super.setInput(data);
		
		gridTreeViewer.expandAll();
	}

	private static final Set<String> ALLOWNONETZXM = CollectionUtil
			.createSet("备注", "其他");

	/**
	 * Items named "备注" or "其他" may be left empty. Every other name counts as required.
	 */
	public static boolean isNeed(TZXM tzxm) {
		return !ALLOWNONETZXM.contains(tzxm.getTzmc());
	}
	
	protected void initEditingSupport() {

		Map<String, GridViewerColumn> viewerColumnMap = columnGenerator
				.getColumnViewers();
		
		GridViewerColumn tznrViewerColumn = viewerColumnMap
				.get("tznr");
		
		// Passing this composite lets the editor call reSetInput or refresh after a change.
		tznrViewerColumn.setEditingSupport(new YJBAFeatureNrEditingSupport(
				gridTreeViewer, grid,this));
	}

	/**
	 * Reloads rows without restoring the selection and without expanding the tree.
	 */
	public void reSetInput(){
		GridUtil.refreshGrid(gridTreeViewer);
	}
	/*****************************
	 * 刷新并恢复选中与焦点
	 */
	public void refresh() {
		
		// Focus is read before the reload because reloading can replace the grid items.
		Point focusCell = grid.getFocusCell();
		
		GridItem focusItem = grid.getFocusItem();
		
		Object focusData = null==focusItem?null:focusItem.getData();
		
		GridUtil.refreshGrid(gridTreeViewer);
		this.gridTreeViewer.expandAll();
		
		if(null!=focusData){
			this.grid.deselectAll();
			// Selection is restored by data object, so it finds the same TZXM even if its row
			// moved.
			this.gridTreeViewer.setSelection(new StructuredSelection(focusData));
		}
		
		if(null!=focusCell){
			// The focus cell is restored by row index, so it lands on whatever row now sits at
			// that position.
			GridItem item = grid.getItem(focusCell.y);
			grid.setFocusItem(item);
			grid.setCellSelection(focusCell);
		}
	}
}
