/*
 * Cell editor over a CCombo whose value is the combo's text, not an item index. Choosing an item,
 * pressing Enter or leaving the field commits the value, and Esc cancels through the base class
 * key handling. On activation, a key typed before editing is fed in through IMECacheManager, while
 * a mouse activation opens the list once the editor is shown.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 下拉单元格编辑器，值为文字：可从下拉项中选（选中即确认），也可直接输入（SWT.READ_ONLY 时只能选）。
 * 回车确认，Esc 取消，离开时确认。
 */
public class ComboBoxTextCellEditor extends CellEditor {

	protected CCombo comboBox;

	private String[] items = new String[0];

	public ComboBoxTextCellEditor(Composite parent, String[] items) {
		this(parent, items, SWT.NONE);
	}

	public ComboBoxTextCellEditor(Composite parent, String[] items, int style) {
		super(parent, style);
		setItems(items);
	}

	/**
	 * 设置下拉项
	 */
	public void setItems(String[] items) {
		// A null array becomes empty. When the combo already exists, its text is saved and
		// restored, because replacing the items would otherwise clear what the user typed.
		this.items = items == null ? new String[0] : items;
		if (comboBox != null && !comboBox.isDisposed()) {
			String text = comboBox.getText();
			comboBox.setItems(this.items);
			comboBox.setText(text);
		}
	}

	public String[] getItems() {
		return items;
	}

	@Override
	protected Control createControl(Composite parent) {
		return createContents(parent);
	}

	/**
	 * 建下拉框
	 */
	protected Control createContents(Composite cell) {
		comboBox = new CCombo(cell, getStyle());
		comboBox.setFont(cell.getFont());
		comboBox.setVisibleItemCount(10);
		comboBox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressed keys go to CellEditor.keyReleaseOccured, which cancels on Esc and
				// applies and deactivates on Enter.
				keyReleaseOccured(e);
			}
		});
		comboBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				applyAndDeactivate();
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// While the list is open, moving through items also fires selection, and
				// committing then would close the editor on the first arrow key; only a selection
				// made with the list closed commits.
				if (comboBox.getListVisible()) {
					return;
				}
				applyAndDeactivate();
			}
		});
		comboBox.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Stops Esc and Enter from traversing out of the combo, so they reach the key
				// listener instead.
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		});
		comboBox.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the combo goes through CellEditor.focusLost, which applies the value and
				// deactivates while the editor is active.
				ComboBoxTextCellEditor.this.focusLost();
			}
		});
		return comboBox;
	}

	private void applyAndDeactivate() {
		// markDirty flags the value as changed before listeners are told to apply it.
		markDirty();
		fireApplyEditorValue();
		deactivate();
	}

	/**
	 * 激活时：敲字进入编辑的，敲入的文字放入下拉框；鼠标进入编辑的，展开下拉列表
	 */
	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		super.activate(activationEvent);
		if (comboBox == null || comboBox.isDisposed()) {
			return;
		}
		if (activationEvent.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) {
			IMECacheManager.setValue(this, activationEvent);
		} else if (activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
				|| activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
			// Opening the list is deferred until activation has finished; the check skips it if
			// editing already ended or the combo was disposed.
			comboBox.getDisplay().asyncExec(() -> {
				if (!comboBox.isDisposed() && isActivated()) {
					comboBox.setListVisible(true);
				}
			});
		}
	}

	@Override
	protected Object doGetValue() {
		return comboBox.getText();
	}

	@Override
	protected void doSetFocus() {
		comboBox.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		comboBox.setText(value == null ? "" : value.toString());
	}

	@Override
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		// Keeps the editor at least 60 pixels wide even in a narrow column.
		layoutData.minimumWidth = 60;
		return layoutData;
	}
}
