/*
 * Grid view over a list of QuotaWrapper rows, with columns built from a persisted scheme file.
 * When canRemove is set, rows pass through DisplaySettingFilter. A double click then clears the
 * set condition of the first selected row, refreshes the grid and calls refreshQuotaCount, an
 * empty hook that subclasses override to update a count. When canRemove is not set, double clicks
 * do nothing.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DisplaySettingComposite extends Composite{
	
	/**
	 * The same list object the caller passed, used directly as the viewer input, so changes made
	 * through its wrappers are seen by the caller too.
	 */
	private List<QuotaWrapper> lstQuotaWrappers;
	
	private Grid grid;
	
	private GridTreeViewer gridTreeViewer;
	
	/**
	 * Fixed at construction; it controls both whether the filter is added and whether a double
	 * click removes anything.
	 */
	private boolean canRemove;
	
	public DisplaySettingComposite(Composite parent, List<QuotaWrapper> quotaWrappers, boolean canRemoveFlag){
		super(parent, SWT.NONE);
		lstQuotaWrappers = quotaWrappers;
		canRemove = canRemoveFlag;
		
		// 设置布局
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 0;
		glThis.marginHeight = 0;
		setLayout(glThis);

		// 创建控件
		createControls(this);
	}
	
	/**
	 * 创建控件
	 * @param parent
	 */
	private void createControls(Composite parent){
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid = gridTreeViewer.getGrid();
		
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();

		// Column layout comes from this scheme file rather than being coded here.
		GridProperty gridProperty = columnPersist.readScheme("fallEffectSettingGridScheme.xml");
		
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// The QuotaWrapper data viewer is registered before the columns are generated.
		columnGenerator.registDataViewer(QuotaWrapper.class, new DisplaySettingDataViewer());
		columnGenerator.generateColumns();
		
		gridTreeViewer.setContentProvider(new CommonContentProvider());
		gridTreeViewer.setInput(lstQuotaWrappers);

		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		grid.setLinesVisible(true);
		// With cell selection off, getSelection returns whole rows, which removeExcuteQuota relies
		// on.
		grid.setCellSelectionEnabled(false);	// 设置为非单元格选择
		
		
		if(canRemove){
			// 添加过滤器
			gridTreeViewer.addFilter(new DisplaySettingFilter());
		}
		
		
		gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override 
			public void doubleClick(DoubleClickEvent event) {
				// The listener is attached in every case, so the flag is checked on each double
				// click.
				if(! canRemove){
					return;
				}
				removeExcuteQuota();
			}
		});
	}
	
	
	/**
	 * 移除执行定额
	 */
	protected void removeExcuteQuota() {
		GridItem[] selections = grid.getSelection();
		if(CollectionUtil.isEmpty(selections)){
			return;
		}
		// Only the first selected row is handled, even when several are selected.
		GridItem selItem = selections[0];
		Object data = selItem.getData();
		if(data instanceof QuotaWrapper){
			QuotaWrapper quotaWrapper = (QuotaWrapper) data;
			// Rows holding anything other than a QuotaWrapper are left unchanged, but the grid is
			// still refreshed.
			quotaWrapper.removeSettedCondition();
		}
		
		// 取消选择，强制刷新grid
		grid.deselectAll();
		// The refresh reapplies the filter, so when canRemove is set the cleared row can drop out
		// of view.
		gridTreeViewer.refresh();
		
		// 刷新计数
		refreshQuotaCount();
	}

	/**
	 * 刷新标题上定额计数
	 */
	public void refreshQuotaCount(){
		// 由子类重写
	}
}
