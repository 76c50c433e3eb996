/*
 * A grid, configured by a schema file, that lists the MonInfo rows linked to whichever Material
 * the observer is told about. setTuples must provide the Material-to-list pairs before updateData
 * can show any rows; a null material, missing pairs or an empty list clear the grid. A selection
 * listener makes the check boxes act as a single choice: checking one row unchecks every other row
 * and its MonInfo.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SelectMonComposite extends BaseGridComposite implements IMonObserver {

	/**
	 * Pairs each Material with its MonInfo list. updateData looks up the pair with the matching
	 * left value.
	 */
	private Tuples<Material, List<MonInfo>> tuples;

	public SelectMonComposite(Composite parent, int style) {
		super(parent, "SelMonSchema.xml", style);
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setDataViewer() {
		// MonInfo rows are shown through a generic data viewer.
		columnGenerator.registDataViewer(MonInfo.class, new CommonDataViewer());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public void updateData(Material material) {
		if (material == null) {
			clearData();
			return;
		}
		// With no pairs set, the grid stays empty for every material.
		if (this.tuples == null || this.tuples.isEmpty()) {
			clearData();
			return;
		}
		Tuple<Material, List<MonInfo>> monInfos = this.tuples
				.findFirstByLeft(material);
		// A missing pair and an empty list are both treated the same as a null material.
		if (monInfos == null || CollectionUtil.isEmpty(monInfos.right())) {
			clearData();
			return;
		}
		setInput(monInfos.right());
		refreshGrid();
	}

	private void clearData() {
		setInput(null);
		refreshGrid();
	}

	@Override
	public void refreshGrid() {
		// Selection is cleared before each refresh, so a row highlight does not carry over between
		// materials.
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

	@Override
	public void createGridPart(Composite parent) {
		// The listener is added after the base class has created the grid, because it attaches to
		// that grid.
		super.createGridPart(parent);
		addListener2Grid();
	}

	private void addListener2Grid() {
		grid.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only check-box clicks count here; ordinary row selection is ignored.
				if (event.detail == SWT.CHECK) {
					addGridCheckEvent(event);
				}
			}
		});
	}

	protected void addGridCheckEvent(Event event) {
		GridItem gridItem = (GridItem) event.item;
		Object data = gridItem.getData();
		if (!(data instanceof MonInfo)) {
			return;
		}
		// Unchecks every other row; the clicked row keeps the state the click gave it.
		setChecked(false, gridItem);
	}

	private void setChecked(boolean checked, GridItem exGridItem) {
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for (GridItem gridItem : items) {
			// Skips the clicked item by identity.
			if (gridItem == exGridItem) {
				continue;
			}
			gridItem.setChecked(checked);
			Object data = gridItem.getData();
			// The model's checked flag is kept in step with the item's check box.
			if (data instanceof MonInfo) {
				((MonInfo) data).setChecked(checked);
			}
		}
	}

	public void setTuples(Tuples<Material, List<MonInfo>> tuples) {
		this.tuples = tuples;
	}

}
