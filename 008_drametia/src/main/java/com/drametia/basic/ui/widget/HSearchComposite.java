/*
 * Holds the counter state for a find bar. Every change to current or total ends in refreshCount,
 * which keeps the label in step, for example "2/5". A subclass that overrides doKeyWordChange or
 * doMove without calling super leaves current, searched and the label unchanged.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 查找栏: 关键字输入框、上一个/下一个按钮、"第几个/共几个"的计数, 以及可选的关闭按钮.
 * <p>
 * 关键字变化时调用 {@link #doKeyWordChange(String)}, 子类在其中找出匹配项并以 {@link #setTotal(int)} 告知个数;
 * 上一个/下一个(输入框中回车为下一个, Shift+回车为上一个)调用 {@link #doMove(boolean)}, 基类把
 * {@link #current} 循环移到相邻的匹配项(从 1 开始, 0 表示没有选中匹配项), 子类再定位到该项.
 */
public class HSearchComposite extends HComposite {

	/** 当前定位到的匹配项序号, 从 1 开始, 0 表示没有 */
	protected int current;

	/** 匹配项个数 */
	protected int total;

	/** 当前关键字是否已经定位过 */
	protected boolean searched;

	private HTipText txtKey;

	private HLabel lblCount;

	public HSearchComposite(Composite parent, String message, boolean createClose) {
		this(parent, message, createClose, SWT.NONE);
	}

	/**
	 * @param message     输入框为空时的提示
	 * @param createClose 是否带关闭按钮(Esc 也关闭)
	 */
	public HSearchComposite(Composite parent, String message, final boolean createClose, int style) {
		super(parent, style);
		// Four columns hold the text, up, down and the counter, with a fifth when the close button
		// is added.
		GridLayout layout = new GridLayout(createClose ? 5 : 4, false);
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		layout.horizontalSpacing = 2;
		setLayout(layout);

		txtKey = new HTipText(this, SWT.BORDER, message);
		txtKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtKey.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				doKeyWordChange(txtKey.getRealText());
			}
		});
		txtKey.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					// Enter with Shift held counts as up, moving to the previous match.
					doMove((e.stateMask & SWT.SHIFT) != 0);
				} else if (e.keyCode == SWT.ESC && createClose) {
					// Escape closes the bar only when it was built with a close button.
					doClose();
				}
			}
		});

		HButton btnUp = new HButton(this, SWT.ARROW | SWT.UP);
		btnUp.setToolTipText("上一个");
		btnUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(true);
			}
		});
		HButton btnDown = new HButton(this, SWT.ARROW | SWT.DOWN);
		btnDown.setToolTipText("下一个");
		btnDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(false);
			}
		});

		lblCount = new HLabel(this, SWT.NONE);
		lblCount.setLayoutData(new GridData(50, SWT.DEFAULT));

		if (createClose) {
			HButton btnClose = new HButton(this, SWT.PUSH | SWT.FLAT);
			btnClose.setText("×");
			btnClose.setToolTipText("关闭");
			btnClose.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					doClose();
				}
			});
		}
		// The counter reads "0/0" before any search.
		refreshCount();
	}

	/**
	 * 关键字变化: 回到"没有定位"的状态. 子类应先找出匹配项并调用 {@link #setTotal(int)}.
	 */
	protected void doKeyWordChange(String text) {
		current = 0;
		searched = false;
		refreshCount();
	}

	/**
	 * 循环移到上一个或下一个匹配项, 没有匹配项时 current 为 0.
	 * 
	 * @param up true 为上一个
	 */
	protected void doMove(boolean up) {
		if (total <= 0) {
			// With no matches the position resets to 0, yet searched still becomes true.
			current = 0;
		} else if (up) {
			// Movement wraps around. With total 3, up from 1 or from 0 goes to 3; down from 3 goes
			// to 1, and down from 0 goes to 1.
			current = current <= 1 ? total : current - 1;
		} else {
			current = current >= total ? 1 : current + 1;
		}
		searched = true;
		refreshCount();
	}

	/**
	 * 关闭查找栏, 默认隐藏自己; 子类可覆盖.
	 */
	protected void doClose() {
		setVisible(false);
	}

	/**
	 * 设置匹配项个数.
	 */
	public void setTotal(int total) {
		// A negative count is treated as 0, and a position beyond the new total resets to 0. For
		// example, current 4 with setTotal(2) shows "0/2", while current 2 is kept.
		this.total = Math.max(total, 0);
		if (current > this.total) {
			current = 0;
		}
		refreshCount();
	}

	@Override
	public boolean forceFocus() {
		// Focus requests on the bar go to the keyword field.
		return txtKey.forceFocus();
	}

	private void refreshCount() {
		// Skipped when the label is disposed, because setText on a disposed widget throws.
		if (!lblCount.isDisposed()) {
			lblCount.setText(current + "/" + total);
		}
	}
}
