/*
 * Single-column tree grid with two fixed string roots, "全部材料" and "未设置分类". The content provider
 * resolves children lazily: only the "全部材料" root gets the active project's MateTagItem list. Every
 * string is reported as expandable, and tag leaves are not. setTreeInput expands everything, and
 * setFirstSelection selects grid row 0 so that selection listeners receive a starting value.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.cost.business.listing.MateTagItem;
import com.drametia.atom.cost.business.listing.MateTagUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SetMateSumTypeTreeComposite  extends BaseGridComposite {

	private static final String schemeName = "GridTreeScheme.xml";

	public SetMateSumTypeTreeComposite(Composite parent) {
		super(parent, schemeName, SWT.NONE);
		configNameColumn();
		setContentProvider(new CommonContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				// Only the "全部材料" string gets tag children. Other strings, non-strings, and an
				// empty tag list fall back to the superclass provider.
				if(parentElement instanceof String) {//全部材料 未设置分类
					if(!StringUtil.sameStr("全部材料", String.valueOf(parentElement))) {
						return super.getChildren(parentElement);
					}
					// The project is read from the active project at the moment children are
					// fetched, not passed in.
					Project project = ProjectHelperManager.getInstance().getActiveProject();
					List<MateTagItem> mateTags = MateTagUtil.getProjectMateTags(project);
					if(CollectionUtil.isEmpty(mateTags)) {
						return super.getChildren(parentElement);
					}
					return mateTags.toArray(new Object[0]);
				}
				return super.getChildren(parentElement);
			}
			
			@Override
			public boolean hasChildren(Object element) {
				// Returns true for both root strings even when no tags exist, and false for every
				// MateTagItem leaf.
				return (element instanceof String);
			}
		});
		setTreeInput();
	}
	
	public Control createTopPart(Composite parent) {
		return null;
	}
	
	protected void configNameColumn() {
        //自动匹配列宽
        grid.addListener(SWT.Resize, (Listener) new Listener() {
            public void handleEvent(Event event) {
                // Keeps the single "name" column as wide as the grid's client area after every
                // resize.
                getNameColumn().setWidth(grid.getClientArea().width);//列宽与grid宽同
            }
        });
        
        gridTreeViewer.setLabelProvider(new GridColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if(element instanceof String) {
					return String.valueOf(element);
				}
				if(element instanceof MateTagItem) {
					return ((MateTagItem)element).getName();
				}
				return super.getText(element);
			}
        });
	}
	
	protected void setTreeInput() {
		// List order fixes row order, so "全部材料" is row 0, which setFirstSelection picks.
		setInput(CollectionUtil.createList("全部材料","未设置分类"));
		gridTreeViewer.expandAll();
	}
	
	public void setFirstSelection() {
		// On an empty grid nothing is selected and no selection listener fires.
		if(grid.getItemCount() == 0) {
			return;
		}
		GridItem item = grid.getItem(0);
		Object grdData = item.getData();
		// Setting the selection through the viewer, not the grid, notifies viewer selection
		// listeners such as the one added by SetMateSumTypeComposite.
		gridTreeViewer.setSelection(new StructuredSelection(grdData));
	}
	
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// Hides both header kinds so only the category names are shown.
		grid.setHeaderVisible(false);
		grid.setRowHeaderVisible(false);
		grid.setCellSelectionEnabled(true);
		grid.setLinesVisible(true);
		//不可跟随鼠标悬停高亮行
		grid.setMouseMoveEnable(false);
	}

	/**
	 * Looks the column up by its field key "name"; the resize listener in configNameColumn depends
	 * on this lookup.
	 */
	protected GridColumn getNameColumn() {
		return this.getColByField("name");
	} 
}
