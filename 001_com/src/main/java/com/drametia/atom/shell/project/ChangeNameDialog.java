/*
 * Shows a modal dialog that edits the name of one cost item, and its prompts name the kind of item
 * being edited. On confirm, okPressed runs validate and writes the text to the item. For a Project
 * it also copies the text into the survey item named 工程名称 and records the trimmed text as curName.
 * The shell title depends on isNew, so setNew must be called before the dialog is opened.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeNameDialog extends CommonDialog {

	private Text nameText;
	private CostItem item;
	private Label label;
	/**
	 * Set only in okPressed for a Project item; it stays empty for other item kinds and for a
	 * cancelled dialog, unless setCurName is used.
	 */
	private String curName="";
	
	public ChangeNameDialog(Shell parentShell,CostItem item) {
		super(parentShell);
		this.item=item;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2,false));
		label = new Label(container, SWT.NONE);
		label.setText("请输入"+defineCurrentType()+"名称");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		nameText = new Text(container, SWT.BORDER);
		// Any 插入 in the name is shown as 新增, and selectAll lets the first keystroke replace the
		// whole suggestion.
		nameText.setText(item.getName().replace("插入","新增"));
		nameText.selectAll();
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// This local Label, not the field, puts a red asterisk in the second grid column beside
		// the text box.
		Label label = new Label(container, SWT.NONE);
		label.setText("*");
		label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	@Override
	protected Point getInitialSize() {
		Point pt=super.getInitialSize();
		return new Point(400, pt.y);
	}
	private boolean validate(){
		// Whitespace-only input counts as empty, and the dialog stays open with focus on the
		// field.
		if("".equals(nameText.getText().trim())){
			String msg = "请输入"+defineCurrentType()+"名称！";
			DialogAssistant.openInfomation(msg);
			nameText.setFocus();
			return false;
		}

		// A locked Project name is rejected even when the text is unchanged.
		if(item instanceof Project && ((Project) item).isProjectNameLock()){
			DialogAssistant.openInfomation("工程名被锁，无法修改");
			nameText.setFocus();
			return false;
		}
		return true;
	}
	@Override
	protected void okPressed() {
		if(validate()){
			// The untrimmed text is stored on the item before the survey update, so a survey error
			// below leaves the new name on the item while the dialog stays open.
			item.setName(nameText.getText());

			if (item instanceof Project) {
				SurveyItem surveyitem= ((Project) item).getSurvey().getItemByName("工程名称");
				curName= nameText.getText().trim();
				try {
					if(surveyitem!=null){
						surveyitem.setValue(nameText.getText());
					}
				}catch (Exception e) {
					// surveyitem cannot be null here, because only setValue inside the null check
					// can throw.
					String info=String.format("输入错误，字段“%s”类型为“%s”",surveyitem.getName(),surveyitem.getClassType().getName());
					DialogAssistant.openInfomation(info);
					return;
				}
			}

			super.okPressed();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// configureShell runs when the shell is created, so isNew must already be set; a new item
		// shows its own name as the title.
		if(isNew){
			newShell.setText(item.getName());
		}else{
			newShell.setText(defineCurrentType()+"名称");
		}
	}
	
	private boolean isNew=false;
	public void setNew(boolean isNew){
		this.isNew=isNew;
	}

	/**
	 * Any other item kind gives an empty string, so the prompts then read without a type word.
	 */
	private String defineCurrentType(){
		String result="";
		if(item instanceof Project){
			result="工程";
		}else if(item instanceof SubProject){
			result="单项工程";
		}else if(item instanceof UnitProject){
			result="单位工程";
		}else if(item instanceof SpecListing){
			result="分部工程";
		}else if(item instanceof Caption){
			result="分部";
		}
		return result;
	}

	public String getCurName() {
		return curName;
	}

	public void setCurName(String curName) {
		this.curName = curName;
	}
}
