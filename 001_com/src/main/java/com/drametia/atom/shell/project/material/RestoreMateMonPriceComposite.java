/*
 * Grid of materials with check boxes, built from a grid scheme file, with tools under it to tick
 * or untick every row. setInput also selects the first visible cell and the first row. Grid focus
 * and viewer selection changes push the focused Material, or null, to the single registered
 * IMonObserver. getSelectMate returns the ticked materials. setDataViewer and setContentProvider
 * register a MaterialDataViewer for Material rows and a CommonContentProvider on the viewer.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class RestoreMateMonPriceComposite extends BaseGridComposite {

	/**
	 * Scheme file name handed to BaseGridComposite to build the grid columns.
	 */
	private static String GRID_SCHEME = "checkMateGridScheme.xml";

	/**
	 * Only one observer is held; addObserver replaces any earlier one, and every listener skips
	 * notifying while it is null.
	 */
	private IMonObserver observer;


	public RestoreMateMonPriceComposite(Composite parent, int style) {
		super(parent, GRID_SCHEME, style);
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(Material.class, new MaterialDataViewer());

	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {

		// The toolbar sits in a composite filling the width under the grid; both tools share
		// buildSelectListener with a fixed flag.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolBar toolBar = WidgetFactory.createToolBar(composite);

		WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"),
				buildSelectListener(true));
		WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"),
				buildSelectListener(false));

		return null;
	}

	private SelectionListener buildSelectListener(boolean selected) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setChecked(selected);
			}
		};
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
		// Selecting the first row right after new input gives the observer an initial element
		// without a click.
		setFirstRowSelected();
	}

	public void setFirstRowSelected(){
		// Focus first, then the first visible cell is selected and made the focus cell. Setting
		// the viewer selection to row 0's data then notifies the selection listener, which passes
		// that element to the observer if it is a Material.
		if (grid.getItemCount() > 0) {
			grid.setFocus();
			Point firstCell = GridUtil.getFirstVisbleCell(grid);
			if (firstCell != null) {
				grid.selectCell(firstCell);
				grid.showSelection();
				grid.setFocusColumn(grid.getColumn(firstCell.x));
				grid.setFocusItem(grid.getItem(firstCell.y));
			}

			StructuredSelection structuredSelection = new StructuredSelection(grid.getItem(0).getData());//默认选中第一行
			gridTreeViewer.setSelection(structuredSelection); 

		}
	}

	public void addObserver(IMonObserver observer) {
		this.observer = observer;
	}

	/**
	 * Returns null when the grid has no rows, and an empty list when rows exist but none is
	 * ticked; ticked rows whose data is not a Material are left out.
	 */
	public List<Material> getSelectMate() {
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return null;
		}
		List<Material> materials = new ArrayList<Material>();

		for (int i = 0; i < items.length; i++) {
			GridItem gridItem = items[i];
			Object data = gridItem.getData();
			if (data instanceof Material && gridItem.getChecked()) {

				materials.add((Material) data);
			}
		}
		return materials;
	}


	public void setFirstSelect() {
		Object input = gridTreeViewer.getInput();
		if (input != null) {
			// Selects row 0 only once the viewer has input; it changes the grid selection only and
			// does not set the viewer selection.
			grid.setSelection(0);
		}

	}

	public void setChecked(boolean checked) {
		// Touches only check marks; an empty grid leaves nothing to change.
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			GridItem gridItem = items[i];
			gridItem.setChecked(checked);
		}

	}
	
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// Listeners are attached after the superclass builds the grid and viewer, since both are
		// needed by addListener2Grid.
		addListener2Grid();
	}


	

	private void addListener2Grid() {
		grid.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// With no focus cell the observer is sent null; a focus cell whose element is not
				// a Material sends nothing.
				ViewerCell selectedCell = gridTreeViewer.getColumnViewerEditor().getFocusCell();
				if (selectedCell == null) {
					if (observer == null)
						return;
					observer.updateData(null);
					return;
				}
				Object element = selectedCell.getElement();
				
				if (element instanceof Material) {
					Material focusItem = (Material) element;
					if (observer == null)
						return;
					observer.updateData(focusItem);
				}

				

			}
		});

		gridTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The element is passed on as EventUtil returns it, so the observer also sees
				// selections that yield no Material.
				Material element = EventUtil.getSelectionElement(event, Material.class);

				if (observer == null)
					return;
				observer.updateData(element);

			}
		});

	}

	

}
