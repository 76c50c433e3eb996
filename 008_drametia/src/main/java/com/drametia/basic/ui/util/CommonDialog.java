/*
 * Base dialog with Chinese OK/Cancel buttons, a background pass over the finished contents, icon
 * buttons, tracking of the owner window for modeless use, message helpers and command execution.
 * createContents lets Dialog build the area and the button bar, then hands the result to
 * paintDialogControl, so every child exists before colors are set. createCustomButtonBar is
 * opt-in. It calls the left-area, custom-control and button hooks in that order, and that order
 * fixes their left-to-right placement.
 */
package com.drametia.basic.ui.util;

import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

/**
 * 对话框的基类：中文的“确定/取消”按钮、可扩展的按钮栏、常用提示，以及经命令历史执行的修改。
 * <p>
 * 按钮栏：子类在 {@link #createButtonBar(Composite)} 中返回 {@link #createCustomButtonBar(Composite)}，
 * 即得到左侧的自定义区（{@link #createLeftCustomButtonBar(Composite)}）与右侧的按钮区；
 * 按钮区中先放 {@link #createCustomButtonForButtonBar(Composite)} 加入的控件，再放
 * {@link #createButtonsForButtonBar(Composite)} 创建的按钮。按钮区与左侧区都用 {@link GridLayout}，
 * 加入控件的子类先把列数加一。
 */
public class CommonDialog extends Dialog {

	/** 提示框标题 */
	private static final String TITLE_INFO = "提示信息";

	/**
	 * 子类在 {@link #getInitialSize()} 中覆盖了初始大小（给出的是对话框所需的最小大小）时置为 true：
	 * 对话框按该大小打开后，不能再缩到比它更小
	 */
	protected boolean overrideSize = false;

	public CommonDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Dialog's initializeBounds has just sized the shell from getInitialSize, so the current
		// size becomes the floor; without overrideSize the shell can still shrink.
		if (overrideSize) {
			getShell().setMinimumSize(getShell().getSize());
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// super returns the composite holding the dialog area and button bar; any other control is
		// passed back unpainted.
		if (contents instanceof Composite) {
			paintDialogControl((Composite) contents);
		}
		return contents;
	}

	/**
	 * 对话框内容创建完后设置各控件的背景色（见 {@link ColorUtils#setControlBackground(Control)}）；子类可覆盖为不处理
	 * 
	 * @param composite 对话框的内容
	 */
	protected void paintDialogControl(Composite composite) {
		ColorUtils.setControlBackground(composite);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	/**
	 * 创建带图标的按钮
	 * 
	 * @param parent        按钮区
	 * @param id            按钮 id
	 * @param label         文字
	 * @param defaultButton 是否为默认按钮
	 * @param location      按其类加载器查找图标的类
	 * @param imagePath     图标路径（如“icons/r_add.png”）
	 * @return 按钮
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton, Class<?> location,
			String imagePath) {
		// The plain createButton registers the id and, as Dialog does, adds a column to the
		// parent's GridLayout; the image is added after that.
		Button button = createButton(parent, id, label, defaultButton);
		ImageDescriptor descriptor = null;
		if (location != null && imagePath != null) {
			// Looks the path up through the class loader first and otherwise falls back to a path
			// relative to the class, so a missing root resource can still be found beside the
			// class.
			URL url = location.getClassLoader() == null ? null : location.getClassLoader().getResource(imagePath);
			descriptor = url != null ? ImageDescriptor.createFromURL(url)
					: ImageDescriptor.createFromFile(location, imagePath);
		}
		// createImage(false) yields null instead of a placeholder image when loading fails, so a
		// missing icon leaves a text-only button.
		final Image image = descriptor == null ? null : descriptor.createImage(false);
		if (image != null) {
			button.setImage(image);
			// The image belongs to this button and is disposed with it; setButtonLayoutData then
			// recomputes the width hint for the wider button.
			button.addDisposeListener(e -> image.dispose());
			setButtonLayoutData(button);
		}
		return button;
	}

	/**
	 * 非模态对话框的事件登记：主窗口最小化时隐藏、恢复时显示，主窗口关闭时关闭本对话框。
	 * 对话框未创建时先创建。
	 */
	protected void registerEvent() {
		if (getShell() == null || getShell().isDisposed()) {
			create();
		}
		final Shell shell = getShell();
		// Falls back to the primary shell when there is no parent. Nothing is hooked if the owner
		// is gone or is the dialog itself, since the dialog would then react to its own events.
		final Shell owner = getParentShell() != null ? getParentShell() : ShellUtils.getPrimaryShell();
		if (owner == null || owner.isDisposed() || owner == shell) {
			return;
		}
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (shell.isDisposed()) {
					return;
				}
				switch (event.type) {
				case SWT.Iconify:
					shell.setVisible(false);
					break;
				case SWT.Deiconify:
					shell.setVisible(true);
					break;
				case SWT.Dispose:
					close();
					break;
				default:
					break;
				}
			}
		};
		owner.addListener(SWT.Iconify, listener);
		owner.addListener(SWT.Deiconify, listener);
		owner.addListener(SWT.Dispose, listener);
		// Unhooks from the owner when the dialog is disposed first, so a closed dialog leaves no
		// listener on a still-open main window.
		shell.addDisposeListener(e -> {
			if (!owner.isDisposed()) {
				owner.removeListener(SWT.Iconify, listener);
				owner.removeListener(SWT.Deiconify, listener);
				owner.removeListener(SWT.Dispose, listener);
			}
		});
	}

	/**
	 * 带自定义区的按钮栏
	 * 
	 * @param parent 对话框区域
	 * @return 按钮栏
	 */
	protected Composite createCustomButtonBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		// Two columns: the left custom area grabs spare width, and the button area stays at the
		// right end.
		GridLayout barLayout = new GridLayout(2, false);
		barLayout.marginWidth = 0;
		barLayout.marginHeight = 0;
		barLayout.horizontalSpacing = 0;
		bar.setLayout(barLayout);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar.setFont(parent.getFont());

		// The return value is unused; the area takes the first column simply by being the bar's
		// first child.
		createLeftCustomButtonBar(bar);

		Composite buttons = new Composite(bar, SWT.NONE);
		// Starts at zero columns because Dialog.createButton adds one per button; custom controls
		// must add theirs too, as createCheckButton does.
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		buttons.setLayout(layout);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttons.setFont(parent.getFont());

		// Custom controls are created before the standard buttons, so they appear to their left.
		createCustomButtonForButtonBar(buttons);
		createButtonsForButtonBar(buttons);
		return bar;
	}

	/**
	 * 按钮栏左侧的自定义区，默认为空（列数为 0 的 {@link GridLayout}）
	 * 
	 * @param parent 按钮栏
	 * @return 自定义区
	 */
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Zero columns: an override that puts controls here must raise numColumns once for each.
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setFont(parent.getFont());
		return composite;
	}

	/**
	 * 在按钮区的按钮之前加入控件，默认不加
	 * 
	 * @param parent 按钮区
	 */
	protected void createCustomButtonForButtonBar(Composite parent) {
	}

	/**
	 * 在按钮区加入复选框（列数加一）
	 * 
	 * @param parent 按钮区
	 * @param text   文字
	 * @return 复选框
	 */
	protected Button createCheckButton(Composite parent, String text) {
		((GridLayout) parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setFont(parent.getFont());
		return button;
	}

	/**
	 * 显示提示信息
	 * 
	 * @param message 信息
	 */
	protected void openInformation(String message) {
		MessageDialog.open(MessageDialog.INFORMATION, getParentForMessage(), TITLE_INFO, message, SWT.NONE);
	}

	/**
	 * 确认框（确定/取消）
	 * 
	 * @param message 信息
	 * @return 是否按了“确定”
	 */
	protected boolean openConfirm(String message) {
		// Button 0 is "确定"; closing the box returns -1, so that counts as not confirmed, as it
		// does in openQuestion.
		return new MessageDialog(getParentForMessage(), "确认提示", null, message, MessageDialog.CONFIRM, 0, "确定",
				"取消").open() == 0;
	}

	/**
	 * 询问框（是/否）
	 * 
	 * @param message 信息
	 * @return 是否按了“是”
	 */
	protected boolean openQuestion(String message) {
		return new MessageDialog(getParentForMessage(), TITLE_INFO, null, message, MessageDialog.QUESTION, 0, "是(&Y)",
				"否(&N)").open() == 0;
	}

	/**
	 * Prefers this dialog's shell so messages stay in front of it; before creation or after
	 * closing, it uses the active shell.
	 */
	private Shell getParentForMessage() {
		Shell shell = getShell();
		return shell != null && !shell.isDisposed() ? shell : ShellUtils.getActiveShell();
	}

	/**
	 * 执行命令并记入撤销/重做历史
	 * 
	 * @param command 命令
	 * @return 执行结果
	 */
	public Result execute(ICommand command) {
		return CommandHistoryManager.getInstance().execute(command);
	}

	/**
	 * 把若干命令作为一个命令执行并记入历史
	 * 
	 * @param description 描述
	 * @param commands    命令
	 * @return 执行结果
	 */
	public Result executeAsMacro(String description, UndoableCommand... commands) {
		return CommandHistoryManager.getInstance().executeAsMacro(description, commands);
	}
}
