/*
 * Key filters and shortcut tests for KeyEvents, plus clipboard, selection and listener helpers.
 * The digit filters let editing keys and modified shortcuts through via isControlKey and veto
 * every other rejected key by clearing doit. reomveListener and resumeListener are used as a pair
 * around a change.
 */
package com.drametia.basic.ui.util;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import com.drametia.basic.ui.widget.HText;

/**
 * 键盘、选择事件的常用判断与处理。
 */
public class EventUtil {

	private EventUtil() {
	}

	/**
	 * 只允许输入数字与一个小数点；控制键与组合键（复制、粘贴等）不受限。不符合的按键被取消（{@code e.doit = false}）。
	 * 
	 * @param e 按键事件
	 */
	public static void inputDigit(KeyEvent e) {
		if (isControlKey(e)) {
			return;
		}
		// Shift is not in the control mask, so shifted symbols such as '!' or '-' reach this point
		// and are rejected; a minus sign is never accepted.
		char c = e.character;
		if (Character.isDigit(c)) {
			return;
		}
		if (c == '.') {
			// 已有小数点（且不在选中的文字中）时不再接受
			if (e.widget instanceof Text) {
				Text text = (Text) e.widget;
				String str = text.getText();
				String selected = text.getSelectionText();
				if (str.indexOf('.') >= 0 && (selected == null || selected.indexOf('.') < 0)) {
					e.doit = false;
				}
			}
			return;
		}
		e.doit = false;
	}

	/**
	 * 只允许输入数字；控制键与组合键不受限。
	 * 
	 * @param e 按键事件
	 */
	public static void inputIntDigit(KeyEvent e) {
		if (isControlKey(e)) {
			return;
		}
		if (!Character.isDigit(e.character)) {
			e.doit = false;
		}
	}

	/**
	 * 给文本框加上只能输入数字与小数点的限制
	 * 
	 * @param text 文本框
	 */
	public static void addDigitKeyListener(HText text) {
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				inputDigit(e);
			}
		});
	}

	/**
	 * 不产生字符的按键：退格、删除、方向、Home/End、Tab、回车、Esc、功能键，以及带 Ctrl/Alt 的组合键
	 */
	private static boolean isControlKey(KeyEvent e) {
		// Any Ctrl, Alt or Command combination passes, so Ctrl+V can still paste text that the
		// filter would refuse when typed key by key.
		if ((e.stateMask & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) != 0) {
			return true;
		}
		char c = e.character;
		if (c == SWT.BS || c == SWT.DEL || c == SWT.TAB || c == SWT.CR || c == SWT.LF || c == SWT.ESC) {
			return true;
		}
		// c == 0 covers keys with no character. Keys with KEYCODE_BIT, such as arrows and function
		// keys, also pass, except the keypad range from KEYPAD_MULTIPLY to KEYPAD_EQUAL, whose
		// digits and dot are checked like typed characters.
		return c == 0 || ((e.keyCode & SWT.KEYCODE_BIT) != 0 && (e.keyCode < SWT.KEYPAD_MULTIPLY || e.keyCode > SWT.KEYPAD_EQUAL));
	}

	/**
	 * @param e         按键事件
	 * @param stateMask 要求按下的修饰键（如 {@link SWT#CTRL}）
	 * @param keyCode   按键（字母不区分大小写）
	 * @return 事件是否为该组合键
	 */
	public static boolean checkEventKey(KeyEvent e, int stateMask, int keyCode) {
		// Modifiers must match exactly, so Ctrl+Shift+C does not count as Ctrl+C.
		if ((e.stateMask & SWT.MODIFIER_MASK) != stateMask) {
			return false;
		}
		// Letters compare without case, so a keyCode of 'C' matches 'c'.
		return e.keyCode == keyCode || Character.toLowerCase(e.keyCode) == Character.toLowerCase(keyCode);
	}

	/** Ctrl+C */
	public static boolean isCopyKeyEvent(KeyEvent e) {
		return checkEventKey(e, SWT.CTRL, 'c');
	}

	/** Ctrl+X */
	public static boolean isCutKeyEvent(KeyEvent e) {
		return checkEventKey(e, SWT.CTRL, 'x');
	}

	/** Ctrl+V */
	public static boolean isPasteKeyEvent(KeyEvent e) {
		return checkEventKey(e, SWT.CTRL, 'v');
	}

	/** Delete 键 */
	public static boolean isDeleteEvent(KeyEvent e) {
		return e.keyCode == SWT.DEL && (e.stateMask & SWT.MODIFIER_MASK) == 0;
	}

	/** 上移：Ctrl+U */
	public static boolean isMoveUpKeyEvent(KeyEvent e) {
		return checkEventKey(e, SWT.CTRL, 'u');
	}

	/** 下移：Ctrl+I */
	public static boolean isMoveDownKeyEvent(KeyEvent e) {
		return checkEventKey(e, SWT.CTRL, 'i');
	}

	/**
	 * 把文本放入系统剪贴板
	 * 
	 * @param content 文本
	 */
	public static void addContent2SysClipboard(String content) {
		// Null or empty text leaves the clipboard unchanged.
		if (content == null || content.isEmpty()) {
			return;
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		// A new Clipboard is made on each call and disposed in finally, even if setContents
		// throws.
		Clipboard clipboard = new Clipboard(display);
		try {
			clipboard.setContents(new Object[] { content }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * 选择事件中第一个选中的元素
	 * 
	 * @param event 选择事件
	 * @param clazz 元素类型
	 * @return 第一个选中的元素，不是该类型或没有选中时为 null
	 */
	public static <T> T getSelectionElement(SelectionChangedEvent event, Class<T> clazz) {
		return event == null ? null : getSelectionObject(clazz, event.getSelection());
	}

	/**
	 * 选择中第一个元素
	 * 
	 * @param clazz     元素类型
	 * @param selection 选择
	 * @return 第一个元素，不是该类型或选择为空时为 null
	 */
	public static <T> T getSelectionObject(Class<T> clazz, ISelection selection) {
		// Only structured selections are read; a null selection or any other kind gives null.
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return null;
		}
		Object first = ((IStructuredSelection) selection).getFirstElement();
		// Only the first element is tested, so if its type differs the result is null even when
		// later elements match.
		return clazz.isInstance(first) ? clazz.cast(first) : null;
	}

	/**
	 * 暂时移除控件的某类监听器
	 * 
	 * @param widget    控件
	 * @param eventType 事件类型
	 * @return 被移除的监听器，供 {@link #resumeListener(Widget, Listener[], int)} 恢复
	 */
	public static Listener[] reomveListener(Widget widget, int eventType) {
		// The returned array is the only record of the removed listeners; until resumeListener
		// gets it back, events of this type reach none of them.
		Listener[] listeners = widget.getListeners(eventType);
		for (Listener listener : listeners) {
			widget.removeListener(eventType, listener);
		}
		return listeners;
	}

	/**
	 * 恢复 {@link #reomveListener(Widget, int)} 移除的监听器
	 * 
	 * @param widget    控件
	 * @param listeners 监听器
	 * @param eventType 事件类型
	 */
	public static void resumeListener(Widget widget, Listener[] listeners, int eventType) {
		if (listeners == null || widget.isDisposed()) {
			return;
		}
		// The listeners are re-added in their original order, but after any listeners added in the
		// meantime.
		for (Listener listener : listeners) {
			widget.addListener(eventType, listener);
		}
	}
}
