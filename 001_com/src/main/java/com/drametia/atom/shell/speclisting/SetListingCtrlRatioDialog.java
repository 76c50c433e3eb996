/*
 * Lets the user edit two percentage control ratios of a project: one for the sub-item section and
 * one for the measures section. Both start from project.getListingCtrlRatio. Each text field
 * accepts keys through a digit filter, and every valid edit is mirrored into mainRatio or
 * csMainRatio. OK submits both values as two SetListingCtrlRatioCommand instances inside one
 * macro, so they undo as a single step. "Restore default" writes 15 into both fields and relies on
 * the modify listeners to update the stored values.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.SetListingCtrlRatioCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 设置清单项目控制比界面
 */
public class SetListingCtrlRatioDialog extends CommonDialog  {

	private Project project;//当前预算书
	private Text txtMainRatio;//主要清单控制比
	private Text txtCSMainRatio;//措施主要清单控制比
	
	private double mainRatio;//主要清单控制比
	private double csMainRatio;//措施主要清单控制比
	
	public SetListingCtrlRatioDialog(Shell parentShell,Project project) {
		super(parentShell);
		this.project = project;
		// The second argument picks the measures ratio (true) or the sub-item ratio (false), the
		// same flag later passed to the commands in okPressed.
		mainRatio = project.getListingCtrlRatio(true, false);
		csMainRatio = project.getListingCtrlRatio(true, true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Six columns hold label, field and "%" for each of the two ratios on a single row.
		GridLayout groupLayout = new GridLayout(6, false);
		groupLayout.marginTop = 10;
		
		Label lblInfo = new Label(container, SWT.NONE);
		lblInfo.setText("说明：只保留小数点后三位有效数字。");
		lblInfo.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group mainGroup = new HGroup(container,SWT.NONE);
		mainGroup.setText("主要清单控制比");
		mainGroup.setLayout(groupLayout);
		mainGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lbl1 = new Label(mainGroup,SWT.NONE);
		lbl1.setText("分部分项");
		
		// createText fills the field before addTextListener runs, so this initial text does not
		// pass through the modify listeners.
		txtMainRatio = createText(mainGroup,mainRatio);
		createPerLabel(mainGroup);
		
		Label lbl2 = new Label(mainGroup,SWT.NONE);
		lbl2.setText("  措施分部");
		txtCSMainRatio = createText(mainGroup,csMainRatio);
		Label lbl3 = new Label(mainGroup,SWT.NONE);
		lbl3.setText("%");
		
		Button btnRecover = new HButton(container, SWT.NONE);
		btnRecover.setText("恢复默认");
		btnRecover.setToolTipText("恢复清单默认控制比");
		btnRecover.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false, 1, 1));
		addButtonListener(btnRecover);
		
		addTextListener();
		txtMainRatio.selectAll();
		return container;
	}
	
	private Text createText(Composite parent,double ratio){
		Text result=new HText(parent,SWT.BORDER|SWT.RIGHT);
		result.setLayoutData(new GridData(100, SWT.DEFAULT));
		result.setText(StringUtil.formatDecimalByDef(ratio));
		return result;
	}
	private Label createPerLabel(Composite parent){
		Label result=new Label(parent,SWT.NONE);
		result.setText("%");
		return result;
	}
	
	/**
	 * 按钮事件
	 */
	private void addButtonListener(Button btnRecover){
		btnRecover.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!openConfirm("确定恢复默认控制比？")){
					return;
				}
				// Setting the text fires the modify listeners, which parse it and store 15.0 into
				// both ratio fields, so okPressed sees the default without assigning it here.
				String ratio15 = StringUtil.formatDoubleValue(15.0);
				txtMainRatio.setText(ratio15);
				txtCSMainRatio.setText(ratio15);
			}
		});
		
	
	}
	private void addTextListener(){
		createTextKeyListener(txtMainRatio,txtCSMainRatio);
		
		txtMainRatio.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Empty text parses as 0.0, so clearing the field sets the ratio to 0. Unparsable
				// text is replaced by the last valid value. Example: with 12.5 stored, typing
				// "12.5." fails to parse and the field returns to "12.5". That setText fires this
				// listener again, and the restored string then parses and stores the same value.
				Double value = getValue(txtMainRatio.getText());

				if(value==null){
					txtMainRatio.setText(String.valueOf(mainRatio));
					return;
				}
				mainRatio = value;
			}
		});
		
		txtCSMainRatio.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Double value = getValue(txtCSMainRatio.getText());
				
				if(value==null){
					txtCSMainRatio.setText(String.valueOf(csMainRatio));
					return;
				}
				csMainRatio = value;
			}
		});
	}
	
	/**
	 * Attaches the same key filter to every field given. An empty argument list adds nothing.
	 */
	private void createTextKeyListener(Text... texts){
		if(CollectionUtil.isEmpty(texts)){
			return;
		}
		for(Text text : texts){
			text.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					EventUtil.inputDigit(e);
				}
			});
		}
	}
	
	/**
	 * Returns 0.0 for null or empty input rather than null, so only non-numeric text counts as
	 * invalid. Surrounding spaces are trimmed before parsing.
	 */
	private Double getValue(String value){
		if(StringUtil.isStringEmptyOrNull(value)){
			return 0.0D;
		}
		Double result=null;
		try{
			result=Double.valueOf(value.trim());
		}catch(NumberFormatException e){
		}
		return result;
	}
	
	@Override
	protected void okPressed() {
		// Submits the last values kept by the listeners, not the raw text. Both commands run in
		// one macro so a single undo reverts both ratios.
		executeAsMacro("设置清单项目控制比",
				new UndoableCommand[]{new SetListingCtrlRatioCommand(project,mainRatio,false),
				new SetListingCtrlRatioCommand(project,csMainRatio,true)});
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 220);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("设置清单项目控制比");
		super.configureShell(newShell);
	}
}
