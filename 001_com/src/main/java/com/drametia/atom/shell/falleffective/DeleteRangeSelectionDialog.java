/*
 * Lets the user pick one of three scopes for deleting fall effects, shown as radio buttons in a
 * group. The label text of the chosen button is copied into deleteRange, and callers read it with
 * getDeleteRange after the dialog closes. The first button is preselected, and its label is also
 * the field's initial value, so the result is valid even if the user changes nothing.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class DeleteRangeSelectionDialog extends CommonDialog{
	/**
	 * Holds the label of the selected radio button; it must match the first button's text, because
	 * that preselection fires no event.
	 */
	private String deleteRange ="所有专业中的定额";
	
	public DeleteRangeSelectionDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridLayout glComposite = new GridLayout();
		// Zero vertical spacing keeps the group close to the button bar in the small fixed-size
		// shell.
		glComposite.verticalSpacing = 0;
		composite.setLayout(glComposite);
		
		// 创建按钮组
		createRangeButtons(composite);
		return composite;
	}
	/**
	 * 创建组内的选择删除范围的按钮
	 * @param parent
	 */
	private void createRangeButtons(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("删除降效的范围");
		GridLayout glGroup = new GridLayout();
		glGroup.marginWidth = 10;
		glGroup.marginHeight = 10;
		glGroup.verticalSpacing = 10;
		group.setLayout(glGroup);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// 创建按钮
		Button btnAllSpec = new Button(group, SWT.RADIO);
		btnAllSpec.setText("所有专业中的定额");
		btnAllSpec.setSelection(true);
		// All three buttons share the same listener logic, one instance each, and the field stores
		// whichever label is active.
		btnAllSpec.addSelectionListener(buildSelectionListener());
		
		Button btnCurrentSpec = new Button(group, SWT.RADIO);
		btnCurrentSpec.setText("当前专业中的定额");
		btnCurrentSpec.addSelectionListener(buildSelectionListener());
		
		Button btnCurrentSort = new Button(group, SWT.RADIO);
		btnCurrentSort.setText("当前界面中选中的定额");
		btnCurrentSort.addSelectionListener(buildSelectionListener());
	}
	/**
	 * 构造选择事件监听器
	 * @return
	 */
	private SelectionListener buildSelectionListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button  = (Button)e.widget;
				// SWT also sends a selection event to the radio being deselected, so only the
				// button that is now selected updates the field.
				if(button.getSelection()){
					deleteRange = button.getText();
				}
			}
		};
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The JFace button bar uses GridLayout, which this cast relies on; its margins are
		// tightened before the buttons are added.
		GridLayout glParent = (GridLayout)parent.getLayout();
		glParent.marginWidth = 5;
		glParent.marginHeight = 0;
		glParent.marginTop = 2;
		glParent.marginBottom = 7;
		glParent.horizontalSpacing = 5;
		
		// Neither button is the default, so Enter does not start the deletion by itself.
		createButton(parent, IDialogConstants.OK_ID, "删除降效(&D)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("选择删除降效的范围");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 190);
	}

	/**
	 * Returns one of the three button labels, so callers compare against that exact text.
	 */
	public String getDeleteRange() {
		return deleteRange;
	}
}
