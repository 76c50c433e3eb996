/*
 * Shows a three-button radio toolbar for choosing how a pick is applied (add, insert or replace)
 * and keeps the choice in operationType. Each button's listener sets the field and calls
 * setToolItemStatus, which marks only the button for the current type. setOperationType does the
 * same from code, so the field and the buttons stay in step. The constructor calls createToolBar
 * and then addListener, both of which subclasses can override.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.basic.ui.util.OperationType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class OperationToolBar extends Composite {
	
	/**
	 * Starts as ADD; the setToolItemStatus call at the end of createToolBar shows this on the
	 * buttons.
	 */
	protected OperationType operationType = OperationType.ADD;
	
	protected ToolItem tolItmAdd;
	protected ToolItem tolItmInsert;
	protected ToolItem tolItmReplace;
	
	public OperationToolBar(Composite parent, int style, int toolBarStyle) {
		super(parent, style);
		
		GridLayout glCmpToolBar = new GridLayout();
		glCmpToolBar.marginWidth = 0;
		glCmpToolBar.marginHeight = 0;
		this.setLayout(glCmpToolBar);
		// A vertical bar is aligned to the top, any other style is centred.
		if(SWT.VERTICAL == toolBarStyle)this.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		else this.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		// createToolBar must run before addListener, which attaches listeners to the items it
		// creates.
		createToolBar(this, toolBarStyle);
		this.addListener();
	}
	
	protected void createToolBar(Composite parent, int toolBarStyle) {
		ToolBar toolBar = new ToolBar(parent, toolBarStyle);
		// RADIO items in one toolbar already toggle as a group. setToolItemStatus still sets every
		// item explicitly, so the buttons also match after setOperationType.
		tolItmAdd = new ToolItem(toolBar, SWT.RADIO);
		tolItmAdd.setText("增");
		
		tolItmInsert = new ToolItem(toolBar, SWT.RADIO);
		tolItmInsert.setText("插");
		
		tolItmReplace = new ToolItem(toolBar, SWT.RADIO);
		tolItmReplace.setText("替");
		
		setToolItemStatus();
	}
	
	protected void addListener() {
		tolItmAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationType = OperationType.ADD;
				setToolItemStatus();
			}
		});
		
		tolItmInsert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationType = OperationType.INSERT;
				setToolItemStatus();
			}
		});
		
		tolItmReplace.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationType = OperationType.REPLACE;
				setToolItemStatus();
			}
		});
	}
	
	/**
	 * For a type other than ADD, INSERT or REPLACE, including null, no branch matches and the
	 * buttons keep their current state.
	 */
	protected void setToolItemStatus() {
		if (OperationType.ADD == operationType) {
			this.tolItmAdd.setSelection(true);
			this.tolItmInsert.setSelection(false);
			this.tolItmReplace.setSelection(false);
		}
		else if (OperationType.INSERT == operationType) {
			this.tolItmAdd.setSelection(false);
			this.tolItmInsert.setSelection(true);
			this.tolItmReplace.setSelection(false);
		}
		else if (OperationType.REPLACE == operationType) {
			this.tolItmAdd.setSelection(false);
			this.tolItmInsert.setSelection(false);
			this.tolItmReplace.setSelection(true);
		}
	}
	
	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
		this.setToolItemStatus();
	}
}
