/*
 * Edits the feature items (TZXM) of one unit project in a grid whose "tznr" column uses
 * RecordFeatureEditingSupport. refreshGrid swaps the list being shown. Deletion, from either the
 * Delete key or the delete button, asks for confirmation, removes the selected rows from the
 * viewer's input list, then refreshes. Rows whose tzmc is required but whose tznr is empty get a
 * highlight background. The toolbar creates add, bridge and recover buttons without listeners and
 * exposes them through getters; the only listener added here is the delete button's.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 特征项录入界面
 */
public class RecordFeatureRightComposite extends BaseGridComposite {

	/**
	 * 颜色RGB红色
	 */
	private static final RGB red = new RGB(227, 163, 199);

	/**
	 * 添加特征项
	 */
	private ToolItem addItemBtn;

	/**
	 * 添加桥梁
	 */
	private ToolItem addBridgeBtn;

	/**
	 * 删除按钮
	 */
	private ToolItem deleteBtn;

	/**
	 * 还原按钮
	 */
	private ToolItem recoverBtn;

	/**
	 * 特征项录入界面构造函数
	 *
	 * @param parent     parent
	 * @param style      style
	 * @param schemeName schemeName
	 */
	public RecordFeatureRightComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		// Runs after the superclass constructor because both the label provider and the editing
		// support need the "tznr" column viewer built by columnGenerator.
		setLabelProvider();
		initEditingSupport();
		initKeyEvent();
	}

	/**
	 * 初始化键盘事件
	 */
	private void initKeyEvent() {
		grid.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// delete
				if (e.keyCode == SWT.DEL) {
					GridItem[] items=grid.getSelection();
					if (items == null || items.length == 0)
						return;
					if (DialogAssistant.openConfirm("确定删除选定的特征项?")) {
						removeTZXMs(items);
						// Selection is cleared before the refresh so that no removed row stays
						// selected.
						grid.deselectAll();
						gridTreeViewer.refresh();
					}
				}
			}
		});
	}

	/**
	 * label
	 */
	private void setLabelProvider() {
		// Replaces the "tznr" column's label provider so the background can be set per row.
		DefaultColumnLabelProvider labelProvider=new DefaultColumnLabelProvider("tznr",
				columnGenerator.getDataViewers()) {
			@Override
			public Color getBackground(Object element) {
				if (element instanceof TZXM) {
					TZXM tzxm=(TZXM) element;
					// Highlights a required field only while it is empty; filling it in and
					// refreshing removes the colour.
					if (isNeed(tzxm)&& StringUtil.isStringEmptyOrNull(tzxm.getTznr())){
						return ResourceManager.getColor(red);
					}
				}
				return super.getBackground(element);
			}
		};

		columnGenerator.getColumnViewers().get("tznr").setLabelProvider(labelProvider);

	}

	/**
	 * 是否需要录入项
	 *
	 * @param tzxm tzxm
	 * @return boolean
	 */
	private boolean isNeed(TZXM tzxm) {
		// The required list is read from the XML2017_v1_1 template manager on each call; an empty
		// list highlights nothing.
		List<String> needs=GCTZtemplate.getInstance().getTzManager(XML_TYPE.XML2017_v1_1).getNeeds();
		if (CollectionUtil.isEmpty(needs))
			return false;

		return needs.contains(tzxm.getTzmc());
	}



	/**
	 * 初始化编辑支持
	 */
	private void initEditingSupport() {
		Map<String, GridViewerColumn> viewerColumnMap=columnGenerator.getColumnViewers();

		GridViewerColumn tznrViewerColumn=viewerColumnMap.get("tznr");
		// Only the "tznr" column is editable; other columns have no editing support.
		tznrViewerColumn.setEditingSupport(new RecordFeatureEditingSupport(gridTreeViewer, grid));
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/**
	 * 创建顶部框体，用来放添加、删除、还原按钮等
	 *
	 * @param parent parent
	 */
	@Override
	public Control createTopPart(Composite parent) {
		HComposite toolBarComp=new HComposite(parent, SWT.NONE);
		// The toolbar fills the width and is aligned to the right end.
		toolBarComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));
		toolBarComp.setLayout(LayOutUtil.createFillGridLayout());
		ToolBar toolBar=WidgetFactory.createToolBar(toolBarComp, SWT.RIGHT);
		toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// 工具栏按钮
		addItemBtn=WidgetFactory.createToolItem(toolBar, "添加特征项", ShareIcons.getIcons("添加.png"));
		addBridgeBtn=WidgetFactory.createToolItem(toolBar, "添加桥梁", ShareIcons.getIcons("添加.png"));
		// The bridge button starts disabled; its state is reachable through getAddBridgeBtn.
		addBridgeBtn.setEnabled(false);
		deleteBtn=WidgetFactory.createToolItem(toolBar, "删除", ShareIcons.getIcons("delete.gif"));
		recoverBtn=WidgetFactory.createToolItem(toolBar, "还原特征项", ShareIcons.getIcons("还原.png"));

		// Must run after the buttons are created, because it adds a listener to deleteBtn.
		buildEvent();

		return toolBarComp;
	}

	/**
	 * 构造事件
	 */
	private void buildEvent() {

		deleteBtn.addSelectionListener(buildRemoveSelection());

	}

	/**
	 * 构造删除按钮事件
	 *
	 * @return SelectionAdapter
	 */
	private SelectionAdapter buildRemoveSelection() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items=grid.getSelection();
				if (items == null || items.length == 0) {
					// With nothing selected, the user gets a message and nothing is deleted.
					DialogAssistant.openInfomation("请选择要删除的特征项");
					return;
				}
				if (DialogAssistant.openConfirm("确定删除选定的特征项?")) {
					removeTZXMs(items);
					grid.deselectAll();
					gridTreeViewer.refresh();
				}
			}
		};
	}

	@Override
	public void setContentProvider() {
		// Rows are the input list's elements, with no tree structure.
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(TZXM.class, new EasyDataViewer());
	}

	/**
	 * 刷新表格
	 * @param tzxms tzxms
	 */
	public void refreshGrid(List<TZXM> tzxms) {
		// Refreshes explicitly after setting the new input so the grid redraws at once.
		setInput(tzxms);
		gridTreeViewer.refresh();
	}

	/**
	 * 删除选中的项
	 * @param items items
	 */
	private void removeTZXMs(GridItem[] items) {
		// Removes rows in place from the list held as the viewer's input. The iterator's remove
		// avoids a ConcurrentModificationException while looping.
		List<TZXM> tzxms=(List<TZXM>) gridTreeViewer.getInput();
		Iterator<TZXM> it=tzxms.iterator();
		while (it.hasNext()) {
			TZXM tzxm=it.next();
			if (isNeedRemove(tzxm, items))
				it.remove();
		}
	}

	/**
	 * 是否需要删除
	 *
	 * @param tzxm tzxm
	 * @param items items
	 * @return boolean
	 */
	private boolean isNeedRemove(TZXM tzxm, GridItem[] items) {
		if (items == null || items.length == 0)
			return false;
		for (GridItem item : items) {
			// Matches by identity (==), not equals, so only the exact objects behind the selected
			// rows are removed, even if another item has equal content.
			if (item.getData() == tzxm)
				return true;
		}
		return false;
	}

	/**
	 * 获取添加桥梁Item
	 */
	public ToolItem getAddBridgeBtn(){
		// Returned as created in createTopPart; null before the top part is built.
		return addBridgeBtn;
	}

	/**
	 * 获取添加特征项Item
	 */
	public ToolItem getAddItemBtn(){
		// No listener is attached to this button in this class.
		return addItemBtn;
	}

	/**
	 * 获取还原特征项Item
	 */
	public ToolItem getRecoverBtn(){
		// No listener is attached to this button in this class.
		return recoverBtn;
	}

}
