/*
 * Supplies the indicator-template column's editor by row type. Subprojects and unit projects get a
 * shared read-only combo listing their template names. Listings and captions get a popup tree
 * built from the system "分部" feature groups and given the item's current full template name. Other
 * rows cannot be edited.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.shell.yjba.editor.YJBAPopTreeCellEditor;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;

/**
 * 指标模板列的编辑支持
 * 
 */
public class IndicatorTmpEditingSupport extends DefaultEditingSupport {
	
	public IndicatorTmpEditingSupport(GridTreeViewer grid, String field,
			Map<Class<?>, AbstractDataViewer> mapDataViewers) {
		super(grid, field, mapDataViewers);
	}

	/**
	 * 子工程、单位工程、清单及标题允许编辑
	 * 
	 */
	@Override
	public boolean canEdit(Object element) {
		if (element instanceof SubProject) {
			return true;
		} else if (element instanceof UnitProject) {
			return true;
		} else if (element instanceof SpecListing) {
			return true;
		} else if (element instanceof Caption) {
			return true;
		}
		return false;
	}

	/**
	 * Created once and reused for every row; only its items are replaced on each call.
	 */
	private ComboBoxTextCellEditor readOnlyCombo;

	private CellEditor getTempComboCellEditor(Object element,List<String> tzTemps) {
		if (readOnlyCombo == null) {
			readOnlyCombo = new ComboBoxTextCellEditor(grid, new String[0],
					SWT.READ_ONLY) {
				public void activate(ColumnViewerEditorActivationEvent activationEvent){
				}
			};
		}
		readOnlyCombo.setItems(tzTemps.toArray(new String[0]));
		return readOnlyCombo;
	}

	@Override
	public CellEditor getCellEditor(Object element) {
		if(element instanceof SubProject || element instanceof UnitProject){
			// Each template string may hold several names joined by commas, so ["A,B","C"] becomes
			// [A, B, C]; no templates means no editor, and the cell cannot be edited.
			List<String> tzTemps = YJBAHelper.getTZTemps((CostItem)element);
			if(CollectionUtil.isEmpty(tzTemps)){
				return null;
			}
			List<String> allTZTemps = new ArrayList<>();
			for (String tzTemp : tzTemps) {
				String[] splitNames = tzTemp.split("\\,");
				allTZTemps.addAll(CollectionUtil.asList(splitNames));
			}
			return getTempComboCellEditor(element, allTZTemps);
		}else{
			// For listings and captions, the inherited editor is used when there are no system 分部
			// groups or they yield no names.
			List<GCTZ> fbTZs = YJBAHelper.getSysGCTZs("分部");
			if(CollectionUtil.isEmpty(fbTZs)){
				return super.getCellEditor(element);
			}
			CostItem cItem = (CostItem)element;
			List<String> opts = CollectionUtil.getFieldList(fbTZs, "name", String.class);
			if(CollectionUtil.isEmpty(opts)){
				return super.getCellEditor(element);
			}
			String tempName = YJBAHelper.getFullTemplateName(cItem);
			// A new popup editor on each call, using "." as separator and an empty string when the
			// item has no template name.
			return new YJBAPopTreeCellEditor(grid, opts,".",tempName==null?"":tempName);
		}
	}
}
