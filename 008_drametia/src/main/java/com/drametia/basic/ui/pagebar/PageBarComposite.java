/*
 * Shows a paging bar whose buttons, go-to box and rows-per-page combo only notify registered
 * IPageSelectionListener objects; the bar never computes pages itself. A listener reads
 * getGotoPage or getRowCount, runs its query, then writes the result back through setTotalPage and
 * setCurrentPage. Each of those setters calls refreshState, which redraws the "current/total"
 * label and enables or disables the controls. currentPage and totalPage are the only paging state;
 * both start at 0 and change only through those setters.
 */
package com.drametia.basic.ui.pagebar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;

/**
 * 翻页栏: 首页、上一页、下一页、末页、跳转到指定页, 以及每页行数的选择.
 * <p>
 * 翻页栏本身不查询数据: 用户操作时通知 {@link IPageSelectionListener}, 监听方查询后用
 * {@link #setTotalPage(int)} 和 {@link #setCurrentPage(int)} 回写页码.
 */
public class PageBarComposite extends HComposite {

	/** 可选的每页行数 */
	private static final String[] ROW_COUNTS = { "20", "50", "100", "200" };

	/**
	 * Registered listeners in registration order; addPageSelectionListener keeps nulls and
	 * duplicates out.
	 */
	private final List<IPageSelectionListener> listeners = new ArrayList<IPageSelectionListener>();

	/**
	 * Page shown as current, 0 until a listener sets it; refreshState derives the button states
	 * from it and totalPage.
	 */
	private int currentPage;

	private int totalPage;

	private HButton btnFirst;
	private HButton btnPrevious;
	private HButton btnNext;
	private HButton btnLast;
	private HLabel lblPage;
	private HText txtGoto;
	private HButton btnGoto;
	private Combo cmbRowCount;

	public PageBarComposite(Composite parent, int style) {
		super(parent, style);
		// Ten columns hold, in one row and in creation order, the ten controls created below.
		GridLayout layout = new GridLayout(10, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		btnFirst = createButton("首页");
		btnPrevious = createButton("上一页");
		lblPage = new HLabel(this, SWT.CENTER);
		lblPage.setLayoutData(new GridData(80, SWT.DEFAULT));
		btnNext = createButton("下一页");
		btnLast = createButton("末页");

		new HLabel(this, SWT.NONE).setText("转到");
		txtGoto = new HText(this, SWT.BORDER | SWT.RIGHT);
		txtGoto.setLayoutData(new GridData(30, SWT.DEFAULT));
		txtGoto.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Rejects any typed or pasted text that contains a non-digit, so the box only ever
				// holds digits; a digit string too long for an int still passes and is handled in
				// getGotoPage.
				e.doit = e.text.matches("\\d*");
			}
		});
		btnGoto = createButton("跳转");

		new HLabel(this, SWT.NONE).setText("每页行数");
		cmbRowCount = new Combo(this, SWT.READ_ONLY);
		cmbRowCount.setItems(ROW_COUNTS);
		// The combo is read-only and starts on the first entry, so its text is always one of
		// ROW_COUNTS, 20 by default.
		cmbRowCount.select(0);

		btnFirst.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Iterates over a copy so a listener may add or remove listeners during the
				// callback without a ConcurrentModificationException.
				for (IPageSelectionListener l : copyListeners()) {
					l.firstPageSelection(PageBarComposite.this);
				}
			}
		});
		btnPrevious.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener l : copyListeners()) {
					l.previousPageSelection(PageBarComposite.this);
				}
			}
		});
		btnNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener l : copyListeners()) {
					l.nextPageSelection(PageBarComposite.this);
				}
			}
		});
		btnLast.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener l : copyListeners()) {
					l.lastPageSelection(PageBarComposite.this);
				}
			}
		});
		// Shared by the go-to button, which raises widgetSelected on click, and the text box,
		// which raises widgetDefaultSelected on Enter, so both paths go through doGoto.
		SelectionAdapter gotoAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doGoto();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				doGoto();
			}
		};
		btnGoto.addSelectionListener(gotoAdapter);
		txtGoto.addSelectionListener(gotoAdapter);
		cmbRowCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (IPageSelectionListener l : copyListeners()) {
					l.rowCountSelection(PageBarComposite.this);
				}
			}
		});
		// Initial state: the label reads "0/0" and every paging control is disabled until a
		// listener sets the pages.
		refreshState();
	}

	private HButton createButton(String text) {
		HButton button = new HButton(this, SWT.PUSH);
		button.setText(text);
		return button;
	}

	private void doGoto() {
		// getGotoPage returns 0 only for an empty box or a number that overflows an int; in those
		// cases no listener is told.
		if (getGotoPage() <= 0) {
			return;
		}
		for (IPageSelectionListener l : copyListeners()) {
			l.gotoPageSelection(this);
		}
	}

	private List<IPageSelectionListener> copyListeners() {
		return new ArrayList<IPageSelectionListener>(listeners);
	}

	/**
	 * 按页码刷新页码显示和各按钮的可用状态.
	 */
	private void refreshState() {
		// The setters may run after disposal, when touching the child widgets would throw.
		if (isDisposed()) {
			return;
		}
		lblPage.setText(currentPage + "/" + totalPage);
		// Example: page 1 of 5 disables first and previous and enables next and last; page 5 of 5
		// does the reverse; page 0 of 0 disables all four.
		boolean hasPrevious = currentPage > 1;
		boolean hasNext = currentPage < totalPage;
		btnFirst.setEnabled(hasPrevious);
		btnPrevious.setEnabled(hasPrevious);
		btnNext.setEnabled(hasNext);
		btnLast.setEnabled(hasNext);
		// With one page or none there is nowhere to go, so the go-to box and button are disabled.
		boolean canGoto = totalPage > 1;
		txtGoto.setEnabled(canGoto);
		btnGoto.setEnabled(canGoto);
		// Re-lays out the row because the label text, and so its width, may have changed.
		layout(true);
	}

	/**
	 * 添加翻页监听.
	 */
	public void addPageSelectionListener(IPageSelectionListener listener) {
		// Ignores null and any listener already present by equals, so each listener is called once
		// per click.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 移除全部翻页监听.
	 */
	public void removePageSelectionListener() {
		// Clears every listener at once; no single listener can be removed.
		listeners.clear();
	}

	/**
	 * 当前页码, 从 1 开始; 没有数据时为 0.
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// Stored as given, without checking it against totalPage; the caller keeps the two
		// consistent.
		this.currentPage = currentPage;
		refreshState();
	}

	/**
	 * 总页数.
	 */
	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		refreshState();
	}

	/**
	 * 跳转框中输入的页码, 限制在 1 到总页数之间; 没有输入时为 0.
	 */
	public int getGotoPage() {
		// Example with totalPage 5: "9" gives 5, "0" gives 1, "3" gives 3 and "" gives 0. With
		// totalPage 0 any digits give 1, because the clamp down to 0 is followed by the lower
		// bound of 1.
		String text = txtGoto.getText().trim();
		if (text.length() == 0) {
			return 0;
		}
		int page;
		try {
			// Only digit strings reach this point, so the exception is raised only for values
			// above Integer.MAX_VALUE.
			page = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
		if (page > totalPage) {
			page = totalPage;
		}
		return Math.max(page, 1);
	}

	/**
	 * 每页行数.
	 */
	public int getRowCount() {
		// Parses the selected combo text, which is always one of ROW_COUNTS.
		return Integer.parseInt(cmbRowCount.getText());
	}
}
