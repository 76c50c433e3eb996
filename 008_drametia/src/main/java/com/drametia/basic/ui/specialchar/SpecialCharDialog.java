/*
 * Provides one shared, modeless, always-on-top dialog whose tabs, built from GROUPS, hold one
 * button per special character. A display-wide FocusIn filter records in lastFocus the most recent
 * control that belongs to a registered observer. Pressing a character button passes that control
 * and the character to the owning observer's insertSpecialChar. findObserver both finds the owner
 * and removes observers whose controls are all disposed, so registering needs no matching
 * unregistration.
 */
package com.drametia.basic.ui.specialchar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.util.ShellUtils;

/**
 * 特殊字符面板（非模态，全局一个）。
 * <p>
 * 界面通过 {@link #registerObserver(SpecialCharObserver)} 登记；点击面板上的字符时，字符插入到最近获得焦点的、
 * 属于某个观察者的控件中（由该观察者的 {@link SpecialCharObserver#insertSpecialChar(Control, String)} 完成）。
 * 控件销毁后对应的观察者自动失效。
 */
public class SpecialCharDialog extends Dialog {

	/** 字符分组：名称与字符 */
	private static final String[][] GROUPS = {
			{ "常用", "㎡ ㎥ m² m³ ℃ ° ′ ″ ± × ÷ ≤ ≥ ≠ ≈ ‰ % Φ φ Ø ∮ ∑ √ ∞ ∽ ∵ ∴ § № ※ ～ ° ¥ $" },
			{ "序号", "① ② ③ ④ ⑤ ⑥ ⑦ ⑧ ⑨ ⑩ ⑴ ⑵ ⑶ ⑷ ⑸ ⑹ ⑺ ⑻ ⑼ ⑽ Ⅰ Ⅱ Ⅲ Ⅳ Ⅴ Ⅵ Ⅶ Ⅷ Ⅸ Ⅹ" },
			{ "希腊字母", "α β γ δ ε ζ η θ λ μ ν ξ π ρ σ τ υ ψ ω Δ Σ Ω" },
			{ "符号", "★ ☆ ○ ● ◎ ◇ ◆ □ ■ △ ▲ ▽ ▼ → ← ↑ ↓ ↔ 【 】 《 》 〈 〉 「 」 ‖ ＃ ＆ ＠" } };

	/** 每行的字符数 */
	private static final int COLUMNS = 10;

	/**
	 * Created lazily by getInstance and then kept.
	 */
	private static SpecialCharDialog instance;

	/** 观察者 */
	private final List<SpecialCharObserver> observers = new ArrayList<SpecialCharObserver>();

	/** 最近获得焦点的观察者控件 */
	private Control lastFocus;

	private SpecialCharDialog(Shell parentShell) {
		super(parentShell);
		// Modeless and on top, so the user can keep typing in another window while the panel stays
		// visible.
		setShellStyle(SWT.DIALOG_TRIM | SWT.MODELESS | SWT.ON_TOP);
		// open() returns at once instead of running its own event loop.
		setBlockOnOpen(false);
		final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		// The filter sees focus changes in every shell of the display; it is added once, because
		// getInstance runs this constructor only once.
		display.addFilter(SWT.FocusIn, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!(event.widget instanceof Control)) {
					return;
				}
				// 焦点可能在观察者控件的子控件上（如单元格编辑器），向上找到观察者的控件
				for (Control c = (Control) event.widget; c != null; c = c.getParent()) {
					// Focus moving into this dialog, such as a click on a character button, stops
					// the walk, so lastFocus keeps pointing at the target control. getShell() is
					// null before the dialog opens.
					if (getShell() != null && c == getShell()) {
						return;
					}
					// Records the first ancestor that belongs to an observer; if none does,
					// lastFocus stays unchanged.
					if (findObserver(c) != null) {
						lastFocus = c;
						return;
					}
				}
			}
		});
	}

	/**
	 * @return 全局的特殊字符面板
	 */
	public static synchronized SpecialCharDialog getInstance() {
		// synchronized so that concurrent first callers still create only one instance.
		if (instance == null) {
			instance = new SpecialCharDialog(ShellUtils.getPrimaryShell());
		}
		return instance;
	}

	/**
	 * 登记接收特殊字符的界面（重复登记无效）
	 * 
	 * @param observer 观察者
	 */
	public void registerObserver(SpecialCharObserver observer) {
		// Ignores null and observers already present by equals.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * 控件所属的观察者（同时清除控件都已销毁的观察者；控件尚未创建的观察者保留）
	 */
	private SpecialCharObserver findObserver(Control control) {
		SpecialCharObserver found = null;
		// Iterates over a copy because dead observers are removed from the list during the loop.
		for (SpecialCharObserver observer : new ArrayList<SpecialCharObserver>(observers)) {
			List<Control> controls;
			try {
				controls = observer.getObserverControl();
			} catch (RuntimeException e) {
				// 观察者的控件尚未创建完
				continue;
			}
			boolean hasControl = false;
			boolean alive = false;
			if (controls != null) {
				for (Control c : controls) {
					if (c == null) {
						continue;
					}
					hasControl = true;
					if (!c.isDisposed()) {
						alive = true;
						// found keeps the first observer that owns the control, but the scan goes
						// on so every observer is checked for pruning.
						if (c == control && found == null) {
							found = observer;
						}
					}
				}
			}
			// An observer is removed only if it reported at least one non-null control and all of
			// them are disposed. One returning null, an empty list or only nulls is kept, and so
			// is one with controls a and b where only a is disposed.
			if (hasControl && !alive) {
				observers.remove(observer);
			}
		}
		return found;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("特殊字符");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		CTabFolder folder = new CTabFolder(container, SWT.BORDER);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String[] group : GROUPS) {
			CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setText(group[0]);
			Composite page = new Composite(folder, SWT.NONE);
			GridLayout layout = new GridLayout(COLUMNS, true);
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			page.setLayout(layout);
			// Each group's string is split on single spaces, giving one button per character.
			for (final String ch : group[1].split(" ")) {
				Button button = new Button(page, SWT.PUSH | SWT.FLAT);
				button.setText(ch);
				button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				button.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						insert(ch);
					}
				});
			}
			item.setControl(page);
		}
		// The first tab is shown when the dialog opens.
		folder.setSelection(0);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button is created; there is no OK or Cancel.
		createButton(parent, IDialogConstants.CLOSE_ID, "关闭", true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * 把字符交给最近获得焦点的控件所属的观察者
	 */
	private void insert(String specialChar) {
		Control control = lastFocus;
		// Does nothing when no observer control has had focus yet, or when that control has been
		// disposed.
		if (control == null || control.isDisposed()) {
			return;
		}
		// Looked up again because the owning observer may have been pruned since the focus change.
		SpecialCharObserver observer = findObserver(control);
		if (observer != null) {
			observer.insertSpecialChar(control, specialChar);
		}
	}
}
