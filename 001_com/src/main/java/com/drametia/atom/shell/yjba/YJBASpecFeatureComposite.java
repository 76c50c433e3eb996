/*
 * Adds bridge editing to the feature grid for the unit type "市政" through a bottom toolbar that
 * changes the item list of the held GCTZ in place. Adding clones bridge templates from the system
 * feature manager and renumbers them after the last bridge in the list. The clones are inserted
 * after that bridge, or after a drainage-pipe item, or at the end, and the grid is then reloaded.
 * Deleting lifts each selected row to its grouping model, removes every leaf TZXM beneath it,
 * reloads, and re-selects a row at the old position. Grid selection enables delete only when the
 * focused row is, or contains, an item flagged as added.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.shell.yjba.grid.provider.TZXMUIModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class YJBASpecFeatureComposite extends YJBAFeatureComposite {

	private static final String DOT_SPLIT = ".";
	private static final String BRIDGE_TAG = "桥梁";
	/**
	 * Template names carry this digit, which reIndexBridge replaces with the next bridge number.
	 */
	private static final String INIT_INDEX = "1";
	protected ToolItem tiAddBridge;
	protected ToolItem tiDel;
	private ToolBar tbBottom;
	/**
	 * Set by setInput; the add and delete actions edit its item list directly.
	 */
	public GCTZ gctz;

	public YJBASpecFeatureComposite(Composite parent) {
		super(parent, "recordFeatureScheme.xml");
		// Each selection updates whether the delete tool item is enabled.
		grid.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				YJBASpecFeatureComposite.this.doGridSelection();
			}
		});
	}

	@Override
	public Control createTopPart(Composite parent) {

		return super.createTopPart(parent);
	}

	@Override
	public Composite createBottomPart(Composite parent) {

		// No bottom part is built here; setInput creates the toolbar later, only when needed.
		return null;
	}

	protected ToolBar createToolbar(Composite parent) {
		// bottom toolbar
		tbBottom = WidgetFactory.createToolBar(parent);
		tbBottom.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		tiAddBridge = WidgetFactory.createToolItem(tbBottom, "添加桥梁",
				ShareIcons.getIcons("添加.png"));
		tiAddBridge.addSelectionListener(this.buildAddBridgeAdapter());

		tiDel = WidgetFactory.createToolItem(tbBottom, "删除桥梁",
				ShareIcons.getIcons("delete.gif"));
		tiDel.addSelectionListener(buildRemoveSelection());

		return tbBottom;
	}

	private SelectionAdapter buildRemoveSelection() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items = grid.getSelection();
				if (items == null || items.length == 0) {
					DialogAssistant.openInfomation("请选择要删除的桥梁");
					return;
				}

				// 二次确认
				if (!DialogAssistant.openConfirm("确定删除选定的桥梁?")) {
					return;
				}

				doDelteSelectItem(items);
			}
		};
	}

	private void doDelteSelectItem(GridItem[] items) {

		List<TZXM> tzxms = gctz.getTzxms();

		if (CollectionUtil.isEmpty(items)) {
			return;
		}

		// The focus column and the first selected row index are saved so that a nearby cell can be
		// selected again after the reload.
		GridColumn focusColumn = grid.getFocusColumn();

		int indexOfItem = grid.getIndexOfItem(items[0]);

		for (GridItem gItem : items) {
			Object gData = gItem.getData();
			// A leaf TZXM row is lifted to its parent group, so deleting one field removes the
			// whole bridge. A TZXM without a parent stays a TZXM and is skipped.
			if (gData instanceof TZXM) {
				GridItem parentItem = gItem.getParentItem();
				if (parentItem != null) {
					gData = parentItem.getData();
				}
			}

			if (gData instanceof TZXMUIModel) {
				removeTZXM(tzxms, (TZXMUIModel) gData);
			}
		}

		reSetInput();
		
		// Clamps the saved row to the shrunken grid. For example, if row 5 was selected and 4 rows
		// remain, row 3 is used.
		if(indexOfItem>=grid.getItemCount()){
			indexOfItem = grid.getItemCount()-1;
		}

		gridTreeViewer.setSelection(new StructuredSelection(grid.getItem(indexOfItem).getData()));
		grid.setFocusColumn(focusColumn);
		grid.setCellSelection(new Point(grid.indexOf(focusColumn), indexOfItem));
	}

	/**
	 * Recurses down the model tree. A model with no children removes its own item through
	 * List.remove, which drops the first equal element.
	 */
	private void removeTZXM(List<TZXM> tzxms, TZXMUIModel uiModel) {
		List<TZXMUIModel> items = uiModel.getItems();

		if (CollectionUtil.isEmpty(items)) {

			TZXM item = uiModel.getItem();
			if (item != null)
				tzxms.remove(item);

			return;
		}

		for (TZXMUIModel tzxmuiModel : items) {
			removeTZXM(tzxms, tzxmuiModel);
		}
	}

	private SelectionAdapter buildAddBridgeAdapter() {

		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (gctz == null) {
					return;
				}

				List<TZXM> tzxms = gctz.getTzxms();

				if (gctz == null || CollectionUtil.isEmpty(tzxms)) {
					return;
				}

				// Returns fresh clones on each click, so inserted items are never the template
				// objects themselves.
				List<TZXM> bridgexms = getSysBridgeTZXMs();

				if (CollectionUtil.isEmpty(bridgexms)) {
					return;
				}

				reIndexBridge(tzxms, bridgexms);

				if (!CollectionUtil.isEmpty(bridgexms)) {
					TZXM lastBridgeXM = getCurrentLastBridgeTZXM(tzxms);
					int index = tzxms.indexOf(lastBridgeXM);
					// With no bridge yet, the clones go after the drainage-pipe trench item; if
					// that is missing too, index stays -1 and they are appended.
					if(index<0){
						// 没有桥梁时插在排水管道特征之后
						TZXM tzxm = gctz.getTZXMByName("排水管道.开槽埋管的沟槽类型");
						index = tzxm==null?index:gctz.getTzxms().indexOf(tzxm);
					}
					if (index < 0) {
						tzxms.addAll(bridgexms);
					} else {
						// For example, if the last bridge field sits at index 7, the new fields
						// start at index 8.
						tzxms.addAll(index + 1, bridgexms);
					}
				}
				
				reSetInput();
			}
		};
	}

	private void reIndexBridge(List<TZXM> tzxms, List<TZXM> bridgexms) {
		int index = getBridgetIndex(tzxms);

		if (CollectionUtil.isEmpty(bridgexms)) {
			return;
		}

		for (TZXM newBridge : bridgexms) {
			// Every "1" in a template name is replaced. If the last bridge is "桥梁2.…", index is 2
			// and the clones become "桥梁3.…".
			newBridge.setTzmc(newBridge.getTzmc().replace(INIT_INDEX,
					String.valueOf(index + 1)));
			// The add flag is what doGridSelection and isAddTZXM check to allow deletion.
			newBridge.setAdd(true);
		}
	}

	private int getBridgetIndex(List<TZXM> tzxms) {

		int index = 0;

		if (CollectionUtil.isEmpty(tzxms)) {
			return index;
		}

		TZXM lastBridge = getCurrentLastBridgeTZXM(tzxms);

		if (lastBridge == null) {
			return index;
		}

		String name = lastBridge.getTzmc();
		// Takes the text between the "桥梁" prefix and the first dot, so "桥梁12.x" gives 12. A name
		// with no dot, or with non-digits there, throws.
		String indexStr = name.substring(BRIDGE_TAG.length(),
				name.indexOf(DOT_SPLIT));
		return Integer.valueOf(indexStr);
	}

	/**
	 * Picks the last bridge in list order, not the one with the highest number.
	 */
	private TZXM getCurrentLastBridgeTZXM(List<TZXM> tzxms) {

		List<TZXM> bridgeXMs = new ArrayList<TZXM>();

		for (TZXM xm : tzxms) {
			if (xm.getTzmc().startsWith(BRIDGE_TAG)) {
				bridgeXMs.add(xm);
			}
		}

		if (CollectionUtil.isEmpty(bridgeXMs)) {
			return null;
		}

		return bridgeXMs.get(bridgeXMs.size() - 1);
	}

	/************************
	 * 从系统加载桥梁模板
	 */
	public List<TZXM> getSysBridgeTZXMs() {
		ProjectHelperManager.getInstance()
				.getActiveProject();

		GCTZtemplate gctzTemp = GCTZtemplate.getInstance();

		// Bridge templates come from the XML2017_v1_1 feature manager.
		GCTZManager gctzMgr = gctzTemp.getTzManager(XML_TYPE.XML2017_v1_1);

		List<TZXM> bOpts = gctzMgr.getOptionNameStart(BRIDGE_TAG);

		if (CollectionUtil.isEmpty(bOpts)) {
			// Returns null when no template matches; the caller treats null like an empty list.
			return null;
		}
		List<TZXM> result = new ArrayList<TZXM>();

		for (TZXM bOpt : bOpts) {
			try {
				result.add((TZXM) bOpt.clone());
			} catch (CloneNotSupportedException e) {
				// A template that cannot be cloned is left out of the result.
				e.printStackTrace();
			}
		}

		return result;
	}

	public void setInput(String unitType, GCTZ data) {

		this.gctz = data;

		// The toolbar exists only for "市政". It is created lazily, disposed for other types, and
		// layout(true) makes the composite reflow.
		boolean showTb = StringUtil.sameStr(unitType, "市政");

		if (showTb) {
			if (tbBottom == null || tbBottom.isDisposed()) {
				tbBottom = this.createToolbar(this);
			}
		} else {
			if (tbBottom != null && !tbBottom.isDisposed()) {
				tbBottom.dispose();
			}
		}

		this.layout(true);

		super.setInput(data);
	}
	
	public void setInputList(String unitType, List<GCTZ> datas) {

		// With no data, an empty GCTZ is shown. With one GCTZ, that object itself is used, so
		// edits reach it.
		GCTZ gctz = new GCTZ();

		if (CollectionUtil.isEmpty(datas)) {
			this.setInput(unitType, gctz);
			return;
		}
		
		if(datas.size()==1){
			this.setInput(unitType, datas.get(0));
			return;
		}

		// With several GCTZ objects, their items are collected into one new GCTZ. Add and delete
		// then change that merged list, not the source lists.
		for (GCTZ cData : datas) {

			List<TZXM> tzxms = cData.getTzxms();
			
			if (CollectionUtil.isEmpty(tzxms))
				continue;

			gctz.getTzxms().addAll(tzxms);
		}

		this.setInput(unitType, gctz);
	}

	protected void doGridSelection() {

		GridItem focusItem = grid.getFocusItem();

		if (focusItem == null) {
			return;
		}

		// Without a toolbar there is no delete item to enable or disable.
		if (tbBottom == null || tbBottom.isDisposed()) {
			return;
		}

		Object gData = focusItem.getData();

		if (gData instanceof TZXMUIModel) {
			tiDel.setEnabled(isAddTZXM((TZXMUIModel) gData));
		} else if (gData instanceof TZXM) {
			tiDel.setEnabled(((TZXM) gData).isAdd());
		}

	}

	/**
	 * True when the model's own item is flagged as added or, for a group, when any descendant is.
	 */
	private boolean isAddTZXM(TZXMUIModel model) {

		TZXM item = model.getItem();

		if (item != null) {
			return item.isAdd();
		}

		List<TZXMUIModel> items = model.getItems();

		if (CollectionUtil.isEmpty(items)) {
			return false;
		}

		for (TZXMUIModel tzxmuiModel : items) {
			boolean addTZXM = isAddTZXM(tzxmuiModel);

			if (addTZXM) {
				return true;
			}
		}

		return false;
	}

}
