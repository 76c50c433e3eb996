/*
 * A grid panel whose bottom area holds one check box that sets the check mark on every row of the
 * inherited grid, plus queries that collect the checked rows. createBottomPart builds the check
 * box and wires it to doBtnCheckAction, so btnCheck stays null until createBottomPart has run.
 * Every row operation reads grid.getItems() at call time, so it acts only on the rows present then
 * and does nothing when the grid is empty.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckGridComposite extends BaseGridComposite {
	/**
	 * Assigned only in createBottomPart, so getBtnCheck returns null before that method has run.
	 */
	protected Button btnCheck;
	
	public CheckGridComposite(Composite parent, int style, String schemeName) {
		// The superclass takes the scheme name before the style, the reverse of this constructor's
		// order.
		super(parent, schemeName, style);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpContainer.setLayout(new GridLayout(1, false));
		
		btnCheck = new Button(cmpContainer, SWT.CHECK);
		btnCheck.setText("全选/取消选择");
		
		// The listener is attached only after btnCheck exists; attaching it earlier would
		// dereference a null field.
		this.addListener();
		
		return cmpContainer;
	}
	
	private void addListener() {
		btnCheck.addSelectionListener(buildCheckAdpater());
	}

	/**
	 * Subclasses can override this to change what the check box does; the default only delegates
	 * to doBtnCheckAction.
	 */
	protected SelectionAdapter buildCheckAdpater() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CheckGridComposite.this.doBtnCheckAction();
			}
		};
	}
	
	public void doBtnCheckAction() {
		// Uses the check box's new state, so checking it marks every current row and unchecking
		// clears them; rows added later are not touched.
		final boolean status = btnCheck.getSelection();
		final GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return ;
		}
		
		for (final GridItem item : items) {
			item.setChecked(status);
		}
	}
	
	/**
	 * Builds a listener that sets every grid row's check state to the given status.
	 * 
	 * @param status
	 * @return
	 */
	protected SelectionAdapter buildCheckAdpater(final boolean status) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final GridItem[] items = grid.getItems();
				if (CollectionUtil.isEmpty(items)) {
					return ;
				}
				
				for (final GridItem item : items) {
					item.setChecked(status);
				}
			}
		};
	}
	
	/**
	 * Sets every current row without touching btnCheck, so the check box can show a different
	 * state from the rows afterwards.
	 */
	public void initCheckedItems(boolean status) {
		final GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return ;
		}
		
		for (final GridItem item : items) {
			item.setChecked(status);
		}
	}
	
	/**
	 * Collects rows whose first-column check box is set, in grid order; an empty grid yields an
	 * empty list, never null.
	 */
	public List<GridItem> getSelectionGridItems() {
		final List<GridItem> result = CollectionUtil.<GridItem>createList();
		
		final GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		
		for (final GridItem gi : items) {
			if (gi.getChecked()) {
				result.add(gi);
			}
		}
		return result;
	}
	
	/**
	 * Same as the method above, but tests the check box in the given column instead of the first.
	 */
	public List<GridItem> getSelectionGridItems(final int index) {
		final List<GridItem> result = CollectionUtil.<GridItem>createList();
		
		final GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		
		for (final GridItem gi : items) {
			if (gi.getChecked(index)) {
				result.add(gi);
			}
		}
		return result;
	}

	/**
	 * This panel builds no top area.
	 */
	@Override
	public Composite createTopPart(Composite parent) {
		return null;
	}

	public Button getBtnCheck() {
		return btnCheck;
	}
}
