/*
 * Wraps the standard JFace input dialog and recolors its widgets once they exist. createContents
 * has the superclass build the usual message, text field and buttons, then walks the resulting
 * widget tree to apply the shared ColorUtils colors. The value range string is only stored here
 * and exposed through its accessors.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <B>一般输入对话框</B>
 *
 */
public class InputCommonDialog extends InputDialog {

	/** 值范围 */
	private String valueRange;
	
	/**
	 * 构造函数
	 * 
	 * @param parentShell 父壳
	 * @param dialogTitle 对话标题
	 * @param dialogMessage 对话消息
	 * @param initialValue 初始值
	 * @param validator 验证器
	 */
	public InputCommonDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
	}
	
	public InputCommonDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue, IInputValidator validator, String valueRange) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		this.valueRange = valueRange;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The superclass must build the full widget tree first, or the recoloring walk would find
		// no children to color.
		Control control = super.createContents(parent);
		Composite composite = (Composite)control;
		setControlBackground(composite);
		return composite;
	}
	
	/**
	 * 设置控件背景色
	 * @param parent 父容器
	 */
	private void setControlBackground(Composite parent) {
		//父容器
		parent.setBackground(ColorUtils.COLOR_CONTROL_COMPOSITE);		
		// Labels and buttons get their own colors. Editable Text fields keep their default
		// background, and only read-only ones take the container color.
		Control[] controls = parent.getChildren();
		if(controls.length > 0) {
			for (Control control : controls) {
				if(control instanceof Label) {
					control.setBackground(ColorUtils.COLOR_CONTROL_LABEL);
				}else if(control instanceof Text) {
					Text text = (Text)control;
					if((text.getStyle() & SWT.READ_ONLY) == SWT.READ_ONLY) {
						text.setBackground(ColorUtils.COLOR_CONTROL_COMPOSITE);
					}
				}else if(control instanceof Button) {
					control.setBackground(ColorUtils.COLOR_CONTROL_BUTTON);
				}else if(control instanceof Composite) {
					Composite composite = (Composite)control;
					// Nested containers are handled by recursion, so labels and buttons at any
					// depth get the same colors as top-level ones.
					setControlBackground(composite);
				}
			}
		}
	}

	public String getValueRange() {
		return valueRange;
	}

	public void setValueRange(String valueRange) {
		this.valueRange = valueRange;
	}
	
	
}
