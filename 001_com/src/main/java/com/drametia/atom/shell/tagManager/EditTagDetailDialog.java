/*
 * Dialog for adding one tag or editing an existing one, with a symbol field, a shortcut field
 * formatted by HySingleNumberFormat and a background-colour swatch chosen through a ColorDialog. A
 * null oldItem means add mode. Otherwise the symbol is shown read-only and the other fields are
 * prefilled from the item. curRGB carries the colour between the picker, the swatch and the
 * result. okPressed validates the input and settles shortcut clashes, then buildNewItem either
 * fills newItem or writes the shortcut and colour back into oldItem before the dialog closes.
 */
package com.drametia.atom.shell.tagManager;

import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 标记编辑对话框
 */
public class EditTagDetailDialog extends CommonDialog {
	// 旧TagItem
	private TagItem oldItem;

	// 编辑框传出的数据
	private TagItem newItem;

	// 颜色
	private RGB curRGB;

	// 标记符号
	private Text txtTagID;

	// 背景色
	private Label lblBK;

	// 快捷键
	private FormattedText spnShortKey;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public EditTagDetailDialog(Shell parentShell, TagItem oldItem) {
		super(parentShell);
		this.oldItem = oldItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Every row fills exactly four cells, with empty labels as spacers. For example, row one
		// is the label (1) plus the text (2) plus the star (1), and the shortcut row is the label,
		// "Ctrl +", the field and a spacer.
		container.setLayout(new GridLayout(4, false));
		{
			Label label = new Label(container, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("标记符号");
		}
		{
			txtTagID = new Text(container, SWT.BORDER);
			txtTagID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			// In edit mode the symbol cannot change, so the edited item keeps the ID it is stored
			// under.
			if (this.oldItem != null) {
				txtTagID.setText(oldItem.getTagID());
				txtTagID.setEditable(false);
			}

		}
		{
			Label star = new Label(container, SWT.NONE);
			star.setText("*");
			star.setForeground(ResourceManager.getColor(255, 0, 0));
		}
		{
			new Label(container, SWT.NONE);
		}
		{
			Label lblNamenafsadf = new Label(container, SWT.NONE);
			lblNamenafsadf.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			lblNamenafsadf.setText("界面中只会显示标记第一个字");
		}

		{
			Label label = new Label(container, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("快捷键");
		}
		{
			Label lblCtrl = new Label(container, SWT.NONE);
			lblCtrl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblCtrl.setText("Ctrl +");
		}
		{
			spnShortKey = new FormattedText(container, SWT.BORDER | SWT.LEFT);
			spnShortKey.setFormatter(new HySingleNumberFormat());
			spnShortKey.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			if (this.oldItem != null) {
				// The stored char is turned into a one-character string and parsed as a number;
				// for example, '3' becomes 3.
				char shortKey = this.oldItem.getShortKey();
				String strSK = String.valueOf(shortKey);
				spnShortKey.getControl().setFocus();
				if (!StringUtil.isStringEmptyOrNull(strSK)) {
					spnShortKey.setValue(Integer.valueOf(strSK));
					// A start and end of 1 place the caret just after the single character with
					// nothing selected.
					spnShortKey.getControl().setSelection(1, 1);
				}
			}
		}
		{
			new Label(container, SWT.NONE);
		}
		{
			new Label(container, SWT.NONE);
		}
		{
			Label lblshortkey = new Label(container, SWT.NONE);
			lblshortkey.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			lblshortkey.setText("只支持0~9,放空为无快捷键");
		}

		{
			new Label(container, SWT.NONE);
		}

		{
			Label label = new Label(container, SWT.NONE);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("背景色");
		}
		{
			lblBK = new Label(container, SWT.BORDER | SWT.CENTER);
			lblBK.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			lblBK.setText("背景样式");
		}
		{
			Button button = new Button(container, SWT.NONE);
			button.setText("选择");
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog dialog = new ColorDialog(getShell());
					dialog.setRGB(curRGB);
					// open() returns null when the colour picker is cancelled, and then the
					// current colour and swatch stay unchanged.
					RGB newRgb = dialog.open();
					if (newRgb != null) {
						refreshBKGround(newRgb);
					}
				}
			});
		}

		container.layout();
		return container;
	}

	@Override
	protected Control createContents(Composite parent) {
		// super.createContents builds the dialog area first, so lblBK exists before
		// refreshBKGround paints it. A new tag starts from TagManager's default colour.
		Control result = super.createContents(parent);
		if (this.oldItem != null) {
			refreshBKGround(oldItem.getRgb());
		} else {
			refreshBKGround(TagManager.getDefaultRGB());
		}
		return result;
	}

	/**
	 * Keeps curRGB and the swatch in step. curRGB is both the picker's starting colour and the
	 * colour that buildNewItem stores.
	 */
	private void refreshBKGround(RGB rgb) {
		this.curRGB = rgb;
		lblBK.setBackground(ResourceManager.getColor(rgb));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (this.oldItem != null) {
			newShell.setText("编辑标记");
		} else {
			newShell.setText("新增标记");
		}

	}

	@Override
	protected Point getInitialSize() {
		return new Point(360, 230);
	}

	/**
	 * 返回窗体传出数据
	 * 
	 * @return 新增时创建的标记
	 */
	public TagItem getNewItem() {
		// Holds a value only after OK in add mode; in edit mode or after cancel it is null.
		return this.newItem;
	}

	@Override
	protected void okPressed() {
		// Trimming makes a symbol made only of spaces count as empty.
		String tagID = this.txtTagID.getText().trim();
		if ("".equals(tagID)) {
			DialogAssistant.openInfomation("标签字符未设置");
			this.txtTagID.setFocus();
			return;
		}

		// The duplicate check runs only when adding, because in edit mode the symbol is read-only
		// and already belongs to oldItem.
		if (this.oldItem == null) {
			// 判断是否同名
			if (TagManager.isHasSameTagID(tagID)) {
				super.openInformation("标记已存在，请重新输入标记符号。");
				this.txtTagID.setFocus();
				return;
			}
		}

		// 判断快捷键是否冲突
		if (!"".equals(this.spnShortKey.getControl().getText())) {
			// Only the first character of the shortcut text is used as the key.
			char shortKeyChar = this.spnShortKey.getControl().getText().charAt(0);
			TagItem tag = TagManager.getTagItemByShortKey(shortKeyChar);

			// A clash is reported only when a different tag owns the key. For example, editing tag
			// A with its own key unchanged returns A itself, so there is no prompt.
			if (tag != this.oldItem && tag != null && !tag.getTagID().equals(tagID)) {
				// Doubling "&" keeps SWT from reading it as a mnemonic marker in the message.
				String confTag = "标签 " + tag.getTagID().replaceAll("&", "&&");
				// Any answer other than 0 leaves the dialog open on the shortcut field. Answer 0
				// clears the other tag's key to '\0' at once, before this tag is saved.
				if (DialogAssistant.openQuestion("与" + confTag + " 快捷键冲突！是否覆盖?") != 0) {
					this.spnShortKey.getControl().setFocus();
					return;
				} else {
					tag.setShortKey('\0');
				}
			}
		}

		// 创建新结果
		this.buildNewItem();
		super.okPressed();
	}

	/**
	 * In add mode a fresh TagItem is built and oldItem is untouched. In edit mode oldItem is
	 * changed in place and newItem stays null.
	 */
	private void buildNewItem() {
		String text = this.spnShortKey.getControl().getText();
		if (this.oldItem == null) {
			newItem = new TagItem();
			newItem.setTagID(this.txtTagID.getText().trim());
			if (!"".equals(text)) {
				newItem.setShortKey(text.charAt(0));
			}
			newItem.setRgb(this.curRGB);
		} else {
			if (!StringUtil.isStringEmptyOrNull(text)) {
				this.oldItem.setShortKey(text.charAt(0));
			} else {
				// An empty shortcut resets the key to whatever default a new TagItem carries.
				this.oldItem.setShortKey(new TagItem().getShortKey());
			}
			this.oldItem.setRgb(this.curRGB);
		}
	}

}
