package com.drametia.atom.shell.frame.views;

/**
 * 部分视图由于其关联的数据未发生改变,刷新操作仅依附在公共接口中,这样可能造成不必要的刷新问题.<br/>
 * 实现此接口的类,可通过事件来决定是否要显示刷新.<br/><br/>
 * EXP:<br/>
 * 当数据集新增、删除、排序时,界面应刷新;<br/>
 * 当数据集更新时,界面只需重新加载而无需刷新;<br/>
 */
public interface IViewNeedRefresh {
	/**
	 * 调用此方法将告知实例的对象进行界面刷新操作
	 */
	void refreshView();
}
