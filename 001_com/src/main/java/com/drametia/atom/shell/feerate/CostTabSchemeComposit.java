/*
 * Shows a read-only preview grid of a cost-table scheme picked by specialty and scheme name.
 * setCostItem climbs from a cost item to its root Project and looks up the CostTabScheme in the
 * project's cost quota. initDatas then turns the scheme's map into SchemeItem rows, which
 * CostTabSchemeDataView renders in columns laid out by surveyGridScheme.xml. An empty input, a
 * root that is not a Project, or a scheme with no matching entries leaves the grid empty.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.CostTabSchemeDataView;
import com.drametia.atom.shell.excel.scan.SchemeItem;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * 方案预览树型控件
 *
 */
public class CostTabSchemeComposit extends BaseGridComposite{
	
	
	/**
	 * Parallel to typeNames. The key at index i is looked up in the scheme map, and the row takes
	 * the display name at the same index, so both arrays must keep the same length and order.
	 */
	private static String[] types = {"StepCost", "QT", "GF","SpecListing"};
	private static String[] typeNames = {"措施项目费用表", "其他项目费用表", "规费费用表", "造价汇总费用表"};
	
	private String schemeName;

	public CostTabSchemeComposit(Composite parent, int style) {
		super(parent, "surveyGridScheme.xml", style);
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(SchemeItem.class, new CostTabSchemeDataView());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}
	
	@Override
	public void createGridPart(Composite parent){
		super.createGridPart(parent);
		customLabelProvider();
	}
	
	
	private void customLabelProvider(){
		// The value column is found by its property key and always painted with the non-editable
		// background. That key must exist in the grid layout by the time createGridPart runs.
		GridViewerColumn gvcCost = columnGenerator.getColumnViewers().get("data.value");
		gvcCost.setLabelProvider(new DefaultColumnLabelProvider("data.value", columnGenerator.getDataViewers()) {
			public Color getBackground(Object element) {
				return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
			}
		});
	}
	

	
	public void setCostItem(CostItem costItem, String spec, String schemeName) {
		// The name is stored before validation, so getSchemeName returns it even when the grid
		// ends up empty.
		this.schemeName = schemeName;
		
		if(StringUtil.hasEmpty(new String[] {spec, schemeName})) {
			setInput(null);
			return;
		}
		
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			Project project = (Project) root;
			CostTabScheme scheme = project.getCostQuota().getCostTabSchemeBySpecAndName(spec, schemeName);
			initDatas(scheme);
		}else {
			setInput(null);
		}
	}
	
	private void initDatas(CostTabScheme scheme) {
		List<SchemeItem> items = new ArrayList<SchemeItem>();
		Map<String, String> schemeItems = scheme.getScheme();
		// Example: a scheme map holding only "GF" gives one row named 规费费用表 with that value. Keys
		// outside types never appear, and empty values are skipped.
		for(int i = 0; i < types.length; i++) {
			String type = types[i];
			String value = schemeItems.get(type);
			if(StringUtil.isStringEmptyOrNull(value)) {
				continue;
			}
			SchemeItem item = new SchemeItem();
			item.setName(typeNames[i]);
			item.setValue(value);
			items.add(item);
		}
		if(CollectionUtil.isEmpty(items)) {
			setInput(null);
		}else {
			setInput(items);
		}
	}
	
	@Override
	public String getSchemeName() {
		return schemeName;
	}

}
