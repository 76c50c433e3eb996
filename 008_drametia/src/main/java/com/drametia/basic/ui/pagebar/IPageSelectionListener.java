package com.drametia.basic.ui.pagebar;

/**
 * 翻页栏的操作监听. 各方法在用户点击相应按钮后调用, 由监听方按 {@link PageBarComposite} 中的页码重新查询.
 */
public interface IPageSelectionListener {

	/** 点击"首页" */
	void firstPageSelection(PageBarComposite pageBarComposite);

	/** 点击"上一页" */
	void previousPageSelection(PageBarComposite pageBarComposite);

	/** 点击"下一页" */
	void nextPageSelection(PageBarComposite pageBarComposite);

	/** 点击"末页" */
	void lastPageSelection(PageBarComposite pageBarComposite);

	/** 输入页码后点击"跳转", 页码由 {@link PageBarComposite#getGotoPage()} 取得 */
	void gotoPageSelection(PageBarComposite pageBarComposite);

	/** 改变每页行数, 行数由 {@link PageBarComposite#getRowCount()} 取得 */
	void rowCountSelection(PageBarComposite pageBarComposite);
}
