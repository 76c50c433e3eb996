/*
 * Abstract filter bar that routes its three inputs to two subclass hooks. Enter and the filter
 * button go through filter(), while the clear button empties the field and calls doCleanFilter
 * directly.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 过滤栏: 带提示的关键字输入框, "过滤"和"取消过滤"按钮. 输入框中回车与"过滤"相同.
 * 关键字为空时过滤等同于取消过滤.
 */
public abstract class FilterComposite extends HComposite {

	private HTipText txtKey;

	/**
	 * @param tip 输入框为空时的提示
	 */
	public FilterComposite(Composite parent, String tip) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		txtKey = new HTipText(this, SWT.BORDER, tip);
		txtKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtKey.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// widgetDefaultSelected is the event a single-line text raises when Enter is
				// pressed.
				filter();
			}
		});

		HButton btnFilter = new HButton(this, SWT.PUSH);
		btnFilter.setText("过滤");
		btnFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filter();
			}
		});

		HButton btnClean = new HButton(this, SWT.PUSH);
		btnClean.setText("取消过滤");
		btnClean.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field is emptied first so it no longer shows the old key once filtering is
				// cleared.
				txtKey.setText("");
				doCleanFilter();
			}
		});
	}

	private void filter() {
		String key = txtKey.getTrimRealText();
		// An empty key from getTrimRealText calls doCleanFilter, so doFilter never receives an
		// empty string from here.
		if (key.length() == 0) {
			doCleanFilter();
		} else {
			doFilter(key);
		}
	}

	/**
	 * 按关键字过滤.
	 */
	protected abstract void doFilter(String filterKey);

	/**
	 * 取消过滤.
	 */
	protected abstract void doCleanFilter();
}
