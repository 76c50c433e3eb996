/*
 * Cell editor that pairs an editable text field with the dialog button of JFace's
 * DialogCellEditor. Enter, Tab or leaving the field commits the typed text and ends editing, and
 * Esc cancels. The button runs openDialogBox, which returns null here, so subclasses supply the
 * dialog. On activation, a key typed before editing is placed in the field through
 * IMECacheManager, and the next focus call puts the caret after it instead of selecting all.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * 可直接输入文字的对话框单元格编辑器：左边是文本框，右边是打开对话框的“...”按钮。
 * 回车、Tab 或离开文本框时文本框的文字作为新值；按钮打开 {@link #openDialogBox(Control)}，返回非空时作为新值。
 */
public class DialogCellEditorEx extends DialogCellEditor {

	/** 输入文字的文本框 */
	protected Text defaultText;

	/** 打开对话框的按钮 */
	protected Button button;

	/** 当前编辑的行对象 */
	protected Object element;

	public DialogCellEditorEx(Composite parent) {
		this(parent, SWT.NONE);
	}

	public DialogCellEditorEx(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 设置当前编辑的行对象
	 */
	public void setElement(Object element) {
		this.element = element;
	}

	public Object getElement() {
		return element;
	}

	@Override
	protected Control createContents(Composite cell) {
		defaultText = new Text(cell, SWT.NONE);
		defaultText.setFont(cell.getFont());
		// Matches the cell background so the field blends into the editor composite.
		defaultText.setBackground(cell.getBackground());
		addListener2Text(cell);
		return defaultText;
	}

	@Override
	protected Button createButton(Composite parent) {
		// The button is kept so the focus check can tell a move to the button apart from leaving
		// the editor.
		button = super.createButton(parent);
		return button;
	}

	/**
	 * 文本框的监听：回车或 Tab 确认，Esc 取消，失去焦点（不是到按钮）时确认
	 */
	protected void addListener2Text(final Composite cell) {
		defaultText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Both CR and LF are accepted as Enter.
				if (e.character == SWT.CR || e.character == SWT.LF) {
					applyText();
				} else if (e.character == SWT.ESC) {
					fireCancelEditor();
				}
			}
		});
		// GTK 上文本框的回车（含小键盘回车）以缺省选择事件送来
		defaultText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The isActivated guard makes a second report of the same Enter, arriving after
				// the editor has closed, do nothing.
				if (isActivated()) {
					applyText();
				}
			}
		});
		defaultText.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Esc and Enter are kept from traversing so they arrive at the key listener.
				if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				} else if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					// Tab 与回车一样确认，焦点不移到按钮上
					e.doit = false;
					applyText();
				}
			}
		});
		defaultText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The check is deferred because the new focus control is not yet known while
				// focusLost runs. Once focus settles, focus on the button or back on the field
				// keeps editing, and an editor that is already closed or disposed is ignored.
				Display display = defaultText.getDisplay();
				// 焦点到按钮时不结束编辑
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (defaultText == null || defaultText.isDisposed() || !isActivated()) {
							return;
						}
						Control focus = defaultText.getDisplay().getFocusControl();
						if (focus != null && (focus == button || focus == defaultText)) {
							return;
						}
						defaultTextFocusLost();
					}
				});
			}
		});
	}

	/**
	 * 回车：文本框的文字作为新值并结束编辑
	 */
	private void applyText() {
		// doSetValue stores the text in the base editor; markDirty comes before the apply so
		// listeners see a changed value.
		doSetValue(defaultText.getText());
		markDirty();
		fireApplyEditorValue();
		deactivate();
	}

	/**
	 * 文本框里敲入而未确认的文字也是编辑器的值（点击别的单元格结束编辑时取的值）
	 */
	@Override
	protected Object doGetValue() {
		// Example: value "A" was set, the user types "AB" and then clicks another cell; the base
		// value is still "A", so "AB" is returned.
		Object value = super.doGetValue();
		if (defaultText != null && !defaultText.isDisposed()
				&& !defaultText.getText().equals(value == null ? "" : value.toString())) {
			return defaultText.getText();
		}
		return value;
	}

	/**
	 * 文本框失去焦点：文字作为新值并结束编辑
	 */
	protected void defaultTextFocusLost() {
		if (defaultText != null && !defaultText.isDisposed()) {
			// The typed text is stored before focusLost, which in CellEditor applies the value and
			// deactivates when the editor is still active.
			doSetValue(defaultText.getText());
			markDirty();
		}
		focusLost();
	}

	/**
	 * 相当于点击按钮：打开对话框，返回值非空时作为新值
	 */
	protected void buttonSelection() {
		// Unlike the text paths this does not deactivate, so the editor stays open after a dialog
		// pick; a null result changes nothing.
		Object newValue = openDialogBox(getControl());
		if (newValue != null) {
			markDirty();
			doSetValue(newValue);
			fireApplyEditorValue();
		}
	}

	@Override
	protected void updateContents(Object value) {
		if (defaultText != null && !defaultText.isDisposed()) {
			// Keeps the field showing the base editor's value whenever that value changes; null
			// shows as empty.
			defaultText.setText(value == null ? "" : value.toString());
		}
	}

	/** 激活时放入了敲入的文字，取得焦点时光标放在末尾而不是全选 */
	private boolean caretToEnd;

	@Override
	protected void doSetFocus() {
		if (defaultText != null && !defaultText.isDisposed()) {
			defaultText.setFocus();
			// The flag is used once and then reset, so later focus calls select all again.
			if (caretToEnd) {
				defaultText.setSelection(defaultText.getText().length());
				caretToEnd = false;
			} else {
				defaultText.selectAll();
			}
		}
	}

	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		super.activate(activationEvent);
		if (defaultText != null && !defaultText.isDisposed()) {
			// Comparing the text before and after shows whether IMECacheManager inserted typed
			// input; only then does the caret go to the end.
			String before = defaultText.getText();
			IMECacheManager.setValue(this, activationEvent);
			caretToEnd = !before.equals(defaultText.getText());
		}
	}

	/**
	 * 默认不打开对话框；子类返回对话框选出的值
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// Returning null means a button press leaves the value unchanged.
		return null;
	}
}
