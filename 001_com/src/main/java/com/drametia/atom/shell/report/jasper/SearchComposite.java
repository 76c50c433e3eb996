/*
 * Builds a two-column search bar: a hint-bearing search field that fills the width, followed by a
 * flat toolbar with a search button and a clear button. Pressing Enter in the field, clicking the
 * search button and the field losing focus all pass the field's real text to doSearch(String). The
 * clear button empties the field and then searches with an empty string. doSearch(String) is empty
 * here, so a subclass must override it to do the actual filtering.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 报表查询组合框，具有模糊查询条件输入框
 */
public class SearchComposite extends HComposite {
	/** 搜索文本框 */
	private HTipText txtSearch;
	/** 查询条件 */
	protected String searchText;
	
	public SearchComposite(Composite parent, int style) {
		super(parent, style);

		GridLayout layout = LayOutUtil.createFillGridLayout();
		// The text field takes the first column and the toolbar the second.
		layout.numColumns = 2;
		setLayout(layout);
		
		//构造查询条件
		searchText = "";
		// 增加提示
		txtSearch = new HTipText(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH, "输入报表名称……");
		txtSearch.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// 过滤 取消图标触发的消息
				if (e.detail == SWT.ICON_CANCEL) {
					return;
				}
				doSearch(txtSearch.getRealText());
			}
		});
		//当失去焦点的时候，需要同步查询
		txtSearch.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Searches on every focus loss, even when the text has not changed, so the result
				// always follows what was last typed.
				doSearch();
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});
		
		// FILL_HORIZONTAL lets the field stretch while the toolbar keeps its natural width.
		txtSearch.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		ToolBar tb = new HToolBar(this, SWT.FLAT);
		tb.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);
		ToolItem tiSearch = WidgetFactory.createToolItem(tb, "", ResourceManager.getImage(getClass(), "icons/search16.png"),
				new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						doSearch(txtSearch.getRealText());
					}
				});
		tiSearch.setToolTipText("搜索");
		ToolItem tiClear = WidgetFactory.createToolItem(tb, "", ShareIcons.getIcons("清理台帐.png"),
				new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
					doClearSearchText();
					}
				});
		
		
		tiClear.setToolTipText("清除搜索条件");
	}
	
	/**
	 * 清除查询条件
	 */
	protected void doClearSearchText() {
		// The widget is emptied before the search so that a later doSearch() or focus loss also
		// reads empty text, matching the empty search passed here.
		txtSearch.setText("");
		doSearch("");
	}

	/**
	 * 使用查询条件搜索
	 */
	public void doSearch(String searchText) {
		
	}

	/**
	 * 使用界面中查询条件搜索
	 */
	public void doSearch() {
		doSearch(txtSearch.getRealText());
	}
}
