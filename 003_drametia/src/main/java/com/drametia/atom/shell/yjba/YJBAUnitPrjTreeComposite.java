/*
 * Shows the distinct mapped unit types of a project's unit projects as grid rows, and reports the
 * unit project behind the selected row to the parent listener. setProject passes the project's
 * UnitProject children to setGridData. setGridData maps each unit through trans2GuidUnitType,
 * keeps one entry per type in unitTypeMap and uses the type strings as the grid input. It then
 * selects the first row and fires a Selection event. The selection handler reads the same map to
 * turn the row's type back into a unit project id and a CostItem.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;

public class YJBAUnitPrjTreeComposite extends BaseGridComposite{

	private static final String FEEPROJECT_GRID_SCHEME = "unitProjectScheme.xml";
	
	private Map<String, Long> unitTypeMap = new LinkedHashMap<String, Long>();
	
    private IYJBAUnitSelectListener unitSelListener;
    
    private Project project;
	
	/**
	 * The bound on E requires the parent to be both the containing widget and the listener, so the
	 * parent receives every unitSelectChange call.
	 */
	public <E extends HComposite & IYJBAUnitSelectListener> YJBAUnitPrjTreeComposite(
			E parent, Project project) {
		super(parent, FEEPROJECT_GRID_SCHEME, SWT.NONE);
		this.project =project;
		this.unitSelListener=parent;
		addGridEvent();
	}
	
	private void addGridEvent(){
		grid.addSelectionListener(buildSelectionAdapter());
	}
	
	private SelectionAdapter buildSelectionAdapter() {

        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only the first selected row counts. Rows built by setGridData carry their type
                // string as data, and other rows fall back to the first column's text.
                GridItem[] gridItems = grid.getSelection();
                if (CollectionUtil.isEmpty(gridItems))
                    return;
                GridItem item = gridItems[0];
                String unitType="";
                Object iData=item.getData();
                if (!(iData instanceof String)) {
                    unitType = item.getText(0);
                } else
                    unitType=(String)iData;
                // The type is turned back into the id stored by setGridData, which is then looked
                // up in the project held since construction.
                Long uID=unitTypeMap.get(unitType);
                CostItem costItem=(CostItem)project.getItemByID(uID);
                unitSelListener.unitSelectChange(costItem);
            }
        };
    }
	
	/**
	 * 设置grid的数据展现器
	 */
	public void setDataViewer() {
		// Rows are plain strings, so every column shows the row object itself whatever the field
		// name is.
		columnGenerator.registDataViewer(String.class,
                            new EasyDataViewer() {
                				@Override
                				public Object getFieldValue(Object obj, String fieldName) {
                					return (String)obj;
                				}
                			});
	}
	
	/**
	 * 设置工程并且完成数据及视图的转化
	 * @param project
	 * @param config
	 */
	public void setProject(Project project,ConvertConfig config){
		// A missing project or one without children empties the grid and fires no selection.
		if(project==null||!project.hasChildren()){
			setInput(null);
			return;
		}
		List<UnitProject> pChildren=project.getChildrenByClass(UnitProject.class);
		setGridData(pChildren,config);
	}
	
	public void setGridData(List<UnitProject> units,ConvertConfig config){
		// Cleared first so types from a previously shown project cannot be matched by the
		// selection handler.
		unitTypeMap.clear();
		//获取符合条件的数据，先不考虑转出，只考虑转给国标
		List<String> specs = new ArrayList<String>();
		for(UnitProject unitProject:units){
			String zylb= trans2GuidUnitType(unitProject, config);
			// The first unit of each type wins. For units A(type X), B(type X), C(type Y), the
			// rows are [X, Y], the map holds X→A's id and Y→C's id, and B cannot be reached from
			// the grid.
			if(specs.contains(zylb)){
				continue;
			}
			specs.add(zylb);
			unitTypeMap.put(zylb, unitProject.getId());
		}
	
		setInput(specs);
		gridTreeViewer.expandAll();
		if(!CollectionUtil.isEmpty(specs)){
			// A programmatic viewer selection does not raise an SWT selection event, so the next
			// line fires one to deliver the first unit to the listener at once.
			gridTreeViewer.setSelection(new StructuredSelection(specs.get(0)));
			grid.notifyListeners(SWT.Selection, new Event());
		}
		
	}

	/**
	 * Passes the unit's condition value through the "P2G_ZYLB" option of the rule options from
	 * config. The result is both the grid row text and the map key.
	 */
	public String trans2GuidUnitType(UnitProject unit,ConvertConfig config){
		//转给国标计算专业
		return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB", unit.getCondSet().getCondValue("单位工程类别"));
	}

	/**
	 * 获取当前工程下的标准分部工程的种类【专业或行业】
	 * @return
	 */
	public Set<String> getStandarUnits(){
		// Returns null rather than an empty set when no types are loaded. Otherwise it returns the
		// map's live key set in row order, which changes on the next setGridData.
		if(CollectionUtil.isMapEmpty(unitTypeMap)){
			return null;
		}
		return unitTypeMap.keySet();
	}
	
	/**
	 * Returns the internal map itself, not a copy, so callers share the state the selection
	 * handler reads.
	 */
	public Map<String, Long> getUnitTypeMap() {
		return unitTypeMap;
	}
}
