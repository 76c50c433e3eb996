/*
 * Carries text typed while a cell was not yet being edited into the editor that opens for it. The
 * shared static input is consumed by setValue, which the cell editors call on activation. The text
 * goes into the first editable Text inside the editor's control, or else into an editable combo,
 * with the caret placed after it.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 输入缓存：单元格未在编辑时直接敲字（或用输入法输入）进入编辑，敲入的文字先存在这里，
 * 编辑器打开后用它替换编辑器里的内容，光标放在末尾，然后清空缓存。
 */
public class IMECacheManager {

	/** 进入编辑前敲入的文字 */
	public static String input;

	/**
	 * 清空缓存
	 */
	public static void clearCache() {
		input = null;
	}

	/**
	 * 编辑器激活时把缓存的文字放入编辑器
	 *
	 * @param cellEditor 刚激活的编辑器
	 * @param activationEvent 激活事件；键盘激活且缓存为空时取按下的字符
	 */
	public static void setValue(CellEditor cellEditor, ColumnViewerEditorActivationEvent activationEvent) {
		String text = input;
		// When nothing is cached, a key-press activation supplies its own character, but only if
		// it is above space and not 0x7f; a click activation with no cache does nothing.
		if ((text == null || text.length() == 0) && activationEvent != null
				&& activationEvent.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
				&& activationEvent.character > ' ' && activationEvent.character != 0x7f) {
			text = String.valueOf(activationEvent.character);
		}
		// The cache is cleared before any early return, so typed text is used at most once even
		// when no editor takes it.
		clearCache();
		if (text == null || text.length() == 0 || cellEditor == null) {
			return;
		}
		Text textControl = findText(cellEditor.getControl());
		if (textControl != null) {
			textControl.setText(text);
			textControl.setSelection(text.length());
			return;
		}
		Control control = cellEditor.getControl();
		// Read-only combos cannot take free text and are left as they are.
		if (control instanceof CCombo && (control.getStyle() & org.eclipse.swt.SWT.READ_ONLY) == 0) {
			((CCombo) control).setText(text);
			((CCombo) control).setSelection(new org.eclipse.swt.graphics.Point(text.length(), text.length()));
		} else if (control instanceof Combo && (control.getStyle() & org.eclipse.swt.SWT.READ_ONLY) == 0) {
			((Combo) control).setText(text);
			((Combo) control).setSelection(new org.eclipse.swt.graphics.Point(text.length(), text.length()));
		}
	}

	/**
	 * Depth-first search that returns the first Text that is not read-only, looking inside
	 * composites, so a text box nested in an editor's composite is found.
	 */
	private static Text findText(Control control) {
		if (control == null || control.isDisposed()) {
			return null;
		}
		if (control instanceof Text) {
			return (control.getStyle() & org.eclipse.swt.SWT.READ_ONLY) == 0 ? (Text) control : null;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Text text = findText(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
