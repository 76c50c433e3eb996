/*
 * Shows a grid of unit projects, one per specialty category, and tells registered observers which
 * unit project the user picked. initData walks the UnitProject children of the given items and
 * works out each one's category through getZYLB. It keeps only the first unit found for each
 * category and records that category in unitPrjSpecMap. The UnitProject data viewer returns the
 * recorded category as its field value. Selecting a SubProject row moves the selection to the row
 * right after it, when that row holds a UnitProject. Only observers registered before a selection
 * are told about it.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.tz.ui.ctrl.IRecordFeatureObservable;
import com.drametia.atom.shell.tz.ui.ctrl.IRecordFeatureObserver;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.bid.converter.BidConverterUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 工程项目清单框体
 */
public class RecordFeatureLeftComposite extends BaseGridComposite implements IRecordFeatureObservable {


	/**
	 * 存放单位工程以及专业类别的key-value
	 */
	private HashMap<BaseItem,String> unitPrjSpecMap = new HashMap<>();

	/***
	 * 观察者列表
	 */
	private List<IRecordFeatureObserver> observers = new ArrayList<IRecordFeatureObserver>();

	/**
	 * 工程项目清单构造函数
	 *
	 * @param parent     parent
	 * @param schemeName schemeName
	 */
	public RecordFeatureLeftComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// The grid exists only after the superclass constructor has run, so the listener is
		// attached here.
		initGridEvent();

	}

	/**
	 * 添加选中单位工程后的事件，选中单位工程后刷新表格为当前工程数据
	 */
	private void initGridEvent() {
		grid.addSelectionListener(buildSelectionAdapter());
	}

	/**
	 * 创建grid的事件监听器
	 * @return SelectionAdapter
	 */
	private SelectionAdapter buildSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the focused item rather than the selection to decide which row was picked.
				GridItem item=grid.getFocusItem();
				if (item == null)
					return;
				if (item.getData() instanceof UnitProject)
					notifyObserver((UnitProject) item.getData());
				else if (item.getData() instanceof SubProject) {
					// Example: a SubProject on row 2 shifts the selection to row 3, but only if
					// row 3 holds a UnitProject; past the last row, nothing happens.
					int nextIndex=grid.getSelectionIndex() + 1;
					if (nextIndex < 0 || nextIndex > grid.getItems().length - 1)
						return;
					// 选中分部工程时，改为选中紧随其后的单位工程
					GridItem nextItem=grid.getItem(nextIndex);
					if (nextItem == null || !(nextItem.getData() instanceof UnitProject))
						return;
					grid.deselectAll();
					grid.select(nextIndex);
					grid.setFocusItem(nextItem);
					// Fires a Selection event on the newly selected unit project row.
					nextItem.fireEvent(SWT.Selection);
				}

			}
		};
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		// Whole rows are selected rather than single cells, and the row header is hidden.
		grid.setCellSelectionEnabled(false);
		grid.setRowHeaderVisible(false);
	}

	/**
	 * 初始化项目树data,特征项录入编辑，过滤已有相同专业的单位工程
	 * @param subProjects subProject
	 * @param config config
	 */
	public void initData(List<BaseItem> subProjects, ConvertConfig config) {
		// Clears categories from any earlier load so that stale units do not show a value.
		unitPrjSpecMap.clear();
		// 已存在的专业类别
		HashSet<String> specSet = new HashSet<>();
		List<BaseItem> inputs=new ArrayList<>();
		for (BaseItem baseItem : subProjects) {
			List<UnitProject> units=baseItem.getChildrenByClass(UnitProject.class);
			// Items with no unit-project children add no rows.
			if (CollectionUtil.isEmpty(units))
				continue;
			for(UnitProject unitProject:units){
				String zylb = getZYLB(unitProject, config);
				if (specSet.contains(zylb))
					continue;
				unitPrjSpecMap.put(unitProject, zylb);
				inputs.add(unitProject);
				specSet.add(zylb);
			}
		}

		// The input is a flat list of UnitProjects only; their parent items are not rows.
		setInput(inputs);

		gridTreeViewer.expandAll();
	}

	/**
	 * 获取专业类别
	 * @param unit unit
	 * @param config config
	 * @return String
	 */
	public String getZYLB(UnitProject unit, ConvertConfig config) {
		// Takes the unit's condition value for "单位工程类别" and looks it up under key "P2G_ZYLB" among
		// the GUID rule options built from the config.
		return BidConverterUtil.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB", unit.getCondSet().getCondValue("单位工程类别"));
	}

	/**
	 * 告知观察者，当前的单位工程已经选中
	 * @param item item
	 */
	@Override
	public void notifyObserver(UnitProject item) {
		// Observers are called in the order they were registered.
		for (IRecordFeatureObserver observer : observers) {
			observer.refreshGridData(item);
		}
	}

	@Override
	public void registerObserver(IRecordFeatureObserver observer) {
		// No duplicate check, so an observer registered twice is notified twice per selection.
		observers.add(observer);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		// No bottom part is created.
		return null;
	}

	/**
	 * 不创建顶部框体
	 *
	 * @param parent parent
	 */
	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ViewContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				// UnitProject rows report no children, so the tree stops at unit level.
				if (parentElement instanceof UnitProject)
					return null;
				return super.getChildren(parentElement);
			}
		});

	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(SubProject.class, new EasyDataViewer());
		columnGenerator.registDataViewer(UnitProject.class, new EasyDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// Every column of a UnitProject row shows its category from the map. A unit that
				// is not in the map shows null.
				return unitPrjSpecMap.get(obj);
			}
		});
	}

}
