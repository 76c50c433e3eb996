package com.drametia.basic.ui.grid.fieldassist;

/**
 * 内容提示弹出框打开、关闭的监听
 */
public interface IVariableContentProposalListener {

	/**
	 * 提示弹出框已打开
	 */
	void proposalPopupOpened(VariableContentAdapter adapter);

	/**
	 * 提示弹出框已关闭
	 */
	void proposalPopupClosed(VariableContentAdapter adapter);
}
