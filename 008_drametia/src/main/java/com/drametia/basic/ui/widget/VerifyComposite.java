/*
 * Labelled input with a red message row under it. Each edit goes through verify, which resets the
 * shared result, asks the subclass's verifyInput to fill it in, and shows the message. The same
 * VerifyResult object is reused and returned every time.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 带校验的输入框: 标签 + 带提示的文本框, 下方以红字显示校验不通过的原因.
 * <p>
 * 子类实现 {@link #verifyInput(VerifyResult, String)} 填写校验结果; 默认在文本每次修改后校验,
 * 子类可覆盖 {@link #addTxtNameListener(HTipText)} 改变校验时机.
 */
public abstract class VerifyComposite extends HComposite {

	/** 文本框内容为空时显示的提示 */
	protected String tipMsg;

	/** 最近一次校验的结果 */
	protected VerifyResult result = new VerifyResult();

	/** 输入框 */
	protected HTipText txtName;

	private HLabel lblMsg;

	/**
	 * @param parent    父容器
	 * @param labelText 输入框前的标签
	 * @param tipMsg    输入框为空时的提示
	 * @param style     容器风格
	 */
	public VerifyComposite(Composite parent, String labelText, String tipMsg, int style) {
		super(parent, style);
		this.tipMsg = tipMsg;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		HLabel lblName = new HLabel(this, SWT.NONE);
		lblName.setText(labelText == null ? "" : labelText);

		txtName = new HTipText(this, SWT.BORDER, tipMsg);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Empty filler in the first column, so the message label sits under the text field rather
		// than under the caption.
		new HLabel(this, SWT.NONE);
		lblMsg = new HLabel(this, SWT.WRAP);
		lblMsg.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		lblMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Called from the constructor, so an override runs before the subclass's own field
		// initializers and must not rely on them.
		addTxtNameListener(txtName);
	}

	/**
	 * 给输入框加上触发校验的监听, 默认每次修改后校验.
	 */
	protected void addTxtNameListener(final HTipText txt) {
		txt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				verify(txt.getRealText());
			}
		});
	}

	/**
	 * 校验 value, 把结果写入 result.
	 */
	protected abstract void verifyInput(VerifyResult result, String value);

	/**
	 * 校验 text, 刷新提示并返回结果.
	 */
	public VerifyResult verify(String text) {
		// Reset first, so a verifyInput that sets nothing reports failure with an empty message.
		result.setComplete(false);
		result.setMsg("");
		verifyInput(result, text == null ? "" : text);
		if (!lblMsg.isDisposed()) {
			String msg = result.getMsg();
			lblMsg.setText(msg == null ? "" : msg);
			// Relayout because a wrapped message can change the row height.
			layout(true);
		}
		return result;
	}

	/**
	 * 最近一次校验的结果.
	 */
	public VerifyResult getResult() {
		return result;
	}

	/**
	 * 用户输入的内容(提示不算输入).
	 */
	public String getValue() {
		return txtName.getRealText();
	}

	/**
	 * 设置输入内容并立即校验.
	 */
	public void setValue(String value) {
		txtName.setText(value == null ? "" : value);
		// Verifying explicitly keeps the result current even when an overridden addTxtNameListener
		// does not verify on modify.
		verify(getValue());
	}
}
