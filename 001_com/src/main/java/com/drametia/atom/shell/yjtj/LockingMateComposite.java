/*
 * Shows materials in a check grid whose check marks stand for material locks. The isAdjustQty flag
 * picks which lock is read and written: the quantity lock when true, otherwise the plain lock.
 * initCheckedItems copies the locks from the materials into the check marks. The lock-column
 * listener and setLocking copy the check marks back into the materials and then call the empty
 * refreshCalc hook. A LockingMateFilter installed in createGridPart narrows the rows through
 * resetFilter.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.yjtj.grid.LockingMateDataViewer;
import com.drametia.atom.shell.yjtj.grid.LockingMateFilter;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.sorter.BaseGridViewerSorter;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Set;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class LockingMateComposite extends CheckGridComposite{
	private boolean isAdjustQty;
	private LockingMateFilter filter;
	public LockingMateComposite(Composite parent, int style, boolean isAdjustQty) {
		super(parent, style, "lockingMateGridScheme.xml");
		this.isAdjustQty = isAdjustQty;
		this.setSortSupport(new BaseGridViewerSorter(getSortInfo()));
	}

	public void setDataViewer() {
		registDataViewer(new LockingMateDataViewer(this), new Class[] {Material.class});
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}
	
	/**
	 * Skips rows whose data is not a Material, and returns at once when the grid has no rows.
	 */
	public void initCheckedItems() {
		GridItem[] items = grid.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		for(GridItem item: items) {
			Object data = item.getData();
			if(data instanceof Material) {
				Material material = (Material)data;
				if(isAdjustQty) {
					item.setChecked(material.isQtyLocked());
				}else {
					item.setChecked(material.isLocked());
				}
			}
		}
	}
	
	/**
	 * Reloads the check marks from the newly chosen lock kind before refreshing, without writing
	 * anything to the materials.
	 */
	public void setAdjustQty(boolean isAdjustQty) {
		this.isAdjustQty = isAdjustQty;
		this.initCheckedItems();
		refreshAll();
	}
	
	public void refreshAll() {
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		addGridListener();
		filter = new LockingMateFilter();
		this.addFilter(new ViewerFilter[] {filter});
	}
	
	private void addGridListener() {
		grid.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only check-box clicks in the column titled 锁 (lock) change a material; checks in
				// other columns are ignored.
				if (event.detail == SWT.CHECK) {
					GridColumn column = grid.getColumn(event.index);
					if (column != null && StringUtil.sameStr("锁", column.getText())) {
						GridItem gridItem = (GridItem) event.item;
						boolean checked = gridItem.getChecked();
						Object data = gridItem.getData();
						if(data instanceof Material) {
							Material material = (Material)data;
							if(isAdjustQty) {
								material.setQtyLocked(checked);
							}else {
								material.setLocked(checked);
							}
							refreshCalc();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void doBtnCheckAction() {
		// The base class action runs first, then every row's check state is written to its
		// material.
		super.doBtnCheckAction();
		setLocking();
	}
	
	public void setLocking() {
		GridItem[] items = grid.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		for(GridItem gridItem : items) {
			Object data = gridItem.getData();
			if(data instanceof Material) {
				Material material = (Material)data;
				if(isAdjustQty) {
					material.setQtyLocked(gridItem.getChecked());
				}else {
					material.setLocked(gridItem.getChecked());
				}
			}
		}
		refreshCalc();
	}
	
	public void resetFilter(Set<String> filterTypes,boolean filterMain) {
		// filter exists only after createGridPart has run, so this needs the grid part to be built
		// first.
		filter.setFilterTypes(filterTypes, filterMain);
		refreshAll();
	}
	
	protected void refreshCalc() {
		
	}
	
	
	protected void refreshAfterPrice() {
		
	}

	public boolean hasTargetValue() {
		return true;
	}

	/**
	 * Runs the after-price hook, then reloads the check marks from the materials, then calls
	 * refreshCalc.
	 */
	public void refreshAllPrice() {
		refreshAfterPrice();
		initCheckedItems();
		refreshCalc();
	}
}
