/*
 * Asks how to handle an imported file whose name already exists in the template folder: overwrite,
 * skip, or rename. The radio buttons set type. Choosing rename enables the name field and runs the
 * validator on every edit, showing its message in red and enabling OK only when the validator
 * returns no message. okPressed stores the trimmed field text, and the caller reads getType and
 * getNewName afterwards.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <B>覆盖导入模板</B>
 * 
 *
 */
public class OverrideFileDialog extends CommonDialog {

	/** 验证器 */
	private IInputValidator validator;

	/** 选择类型, 0: 覆盖, 1: 不导入, 2: 重命名*/
	private int type;
	
	/** 文本框 */
	private HText nameText;
	
	/** 错误信息 */
	private HLabel messageLabel;
	
	/** 初始值 */
	private String initValue;
	
	/** 新名称 */
	private String newName;
	
	/** 是否可覆盖,默认可覆盖 */
	private boolean canOverride = true;
	
	/**
	 * 构造函数
	 * 
	 * @param parentShell 父壳
	 * @param validator 验证器
	 * @param initValue 初始名称
	 */
	public OverrideFileDialog(Shell parentShell, IInputValidator validator, String initValue) {
		super(parentShell);
		this.validator = validator;
		// A null or empty initial value becomes "", so the text field starts with "" rather than
		// null.
		this.initValue = StringUtil.isEmpty(initValue)?"":initValue;
	}
	public OverrideFileDialog(Shell parentShell, IInputValidator validator, String initValue, boolean canOverride) {
		super(parentShell);
		this.validator = validator;
		this.initValue = StringUtil.isEmpty(initValue)?"":initValue;
		this.canOverride = canOverride;
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		//主容器
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).extendedMargins(10, 10, 25, 0).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		
		//选择类型说明
		HLabel infoLabel = WidgetFactory.createHLabel(composite, "", SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(infoLabel);
		infoLabel.setText("此模板目录下已存在该名称的文件，请选择处理方式:");
		
		//按钮选择区
		createBtnArea(composite);
		
		//输入框
		nameText = WidgetFactory.createText(composite, initValue, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(nameText);
		// The listener is added after the field is created with its initial value, so no
		// validation runs until the user edits the text.
		nameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		// The field starts disabled because rename is not the starting choice.
		nameText.setEnabled(false);
		
		//提示信息
		messageLabel = WidgetFactory.createHLabel(composite, "", SWT.RIGHT);
		messageLabel.setForeground(ResourceManager.getSystemColor(SWT.COLOR_RED));
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(messageLabel);
		return composite;
	}
	
	/**
	 * 验证输入值是否合法
	 */
	private void validateInput() {
		// The raw text is passed, so the validator must handle surrounding spaces itself.
		// FileNameInputValidator trims before it checks.
		String message = validator.isValid(nameText.getText());
		messageLabel.setText(StringUtil.isEmpty(message)?"":message);
		updateOKBtn(StringUtil.isEmpty(message));
	}
	
	/**
	 * 更新确定按钮状态
	 * 
	 * @param enable 是否可用
	 */
	private void updateOKBtn(boolean enable) {
		// getButton returns null until the button bar has been created, so the null check keeps
		// early calls harmless.
		Control button = getButton(IDialogConstants.OK_ID);
		if (button != null) {
			button.setEnabled(enable);
		}
	}
	
	/**
	 * 选择按钮区 
	 * 
	 * @param parent 父容器
	 */
	private void createBtnArea(Composite parent) {
		HComposite composite = WidgetFactory.createHComposite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(composite);
		GridDataFactory.fillDefaults().applyTo(composite);
		// When overriding is not allowed, the overwrite button is left out and type starts at 1,
		// so the result matches skip, which is then the first choice shown.
		if(canOverride){
			WidgetFactory.createRadioButton(composite, "覆盖", btnListener(0), true);
		}else{
			type = 1;
		}
		WidgetFactory.createRadioButton(composite, "不导入", btnListener(1), !canOverride);
		WidgetFactory.createRadioButton(composite, "重命名", btnListener(2));
	}
	
	private SelectionListener btnListener(final int btnType) {

		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// type keeps its initial value (0, or 1 when override is disallowed) until a radio
				// button is selected, so getType returns that value if no choice is made.
				type = btnType;
				// Overwrite and skip need no name, so OK is enabled at once. Rename disables OK
				// until validateInput finds the name acceptable.
				updateOKBtn(type != 2);
				if(type == 2){//重命名
					nameText.setEnabled(true);
					validateInput();
				}else{
					// Leaving rename clears any earlier error message, so it does not stay beside
					// a disabled field.
					nameText.setEnabled(false);
					messageLabel.setText("");
				}
			}
		};
	}
	
	@Override
	protected Point getInitialSize(){
		return new Point(400, 200);
	}
	
	@Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("重名");
    }

	@Override
	protected void okPressed() {
		// The name is read whatever type was chosen, so getNewName is meaningful only when getType
		// returns 2.
		newName = nameText.getText().trim();
		super.okPressed();
	}
	
	public int getType() {
		return type;
	}

	public String getNewName() {
		return newName;
	}
	
}
