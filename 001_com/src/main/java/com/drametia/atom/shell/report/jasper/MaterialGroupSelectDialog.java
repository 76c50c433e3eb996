/*
 * Dialog that lists the current project's custom material groups as radio buttons in a scrolling
 * pane. On OK, the text of the selected button is stored in the static PrintCons.materialGroupName
 * and the dialog closes; with no groups, or with none chosen, it shows a message and stays open.
 * The button list built in buildRadioComposite is the state that okPressed reads.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * 按自定义筛选材料对话框
 */
public class MaterialGroupSelectDialog extends CommonDialog {
	
	private List<MaterialGroup> materialGroupList;
	/**
	 * Filled in the same order as materialGroupList; each button's text is a group name, which
	 * okPressed reads back.
	 */
	private List<Button> buttons = new ArrayList<Button>();
	
	public MaterialGroupSelectDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout glContainer = new GridLayout(1, false);
		container.setLayout(glContainer);
		
		buildRadioComposite(container);
		return container;
	}
	
	private void buildRadioComposite(Composite container) {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 5;
		gridLayout.marginLeft = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginRight= 5;
		// Replaces the layout set in createDialogArea, adding a 5-pixel margin on each side.
		container.setLayout(gridLayout);
		
        //获取工作项目中的所有自定义材料分类
        Project project = CostAuditExecuteAction.getCurrentProject();
	    // The current project must be non-null because it is dereferenced here; a null group list
	    // just yields no buttons.
	    materialGroupList = project.getMaterialGroupManager().getMaterialGroupList();
	    
	    Group buttonGroup = new Group(container, SWT.NONE);
		GridLayout groupGridLayout = new GridLayout(1, false);
		groupGridLayout.marginTop = 0;
		groupGridLayout.marginLeft = 0;
		groupGridLayout.marginBottom = 0;
		groupGridLayout.marginRight= 0;
	    buttonGroup.setLayout(groupGridLayout);	   
	    GridData gridData = new GridData(GridData.FILL_BOTH);
	    buttonGroup.setLayoutData(gridData);
	    buttonGroup.setBackground(ResourceManager.getColor(255, 255, 255));
	    buttonGroup.setText("自定义材料分类");
	    
        // Vertical scrolling lets a long group list fit inside the 350x450 starting size.
        final ScrolledComposite scrollCom = new ScrolledComposite(buttonGroup,SWT.V_SCROLL);
		final Composite com1 = new Composite(scrollCom,SWT.NONE);
		scrollCom.setContent(com1);
		// One GridLayout instance with zero margins serves the group, the scrolled composite and
		// its content.
		scrollCom.setLayout(groupGridLayout);	
		scrollCom.setLayoutData(gridData);
		
		com1.setLayout(groupGridLayout);  
		com1.setLayoutData(gridData);
	    
	    if (materialGroupList != null) {
	    	for (MaterialGroup materialGroup : materialGroupList ) {
	    		Button button = new Button(com1, SWT.RADIO);
	    		button.setText(materialGroup.getName());
	    		buttons.add(button);
	    	}    	
	    }
	    // The content is set to its preferred size (-1 is SWT.DEFAULT), so the scrolled
	    // composite's scroll range matches the buttons.
	    com1 .setSize(com1 .computeSize(-1, -1));
	}
	
	@Override
	protected void okPressed() {
		boolean selected = false;
		// An empty list, from a project with no groups, keeps the dialog open with a message.
		if (buttons == null || buttons.size() == 0) {
			DialogAssistant.openInfomation("没有自定义的材料分类");
			return;
		} else {
			for (Button button : buttons) {
				// All buttons share com1, so SWT radio behaviour allows only one to be selected;
				// the first selected one is taken.
				if (button.getSelection()) {
					PrintCons.materialGroupName = button.getText();
					selected = true;
					break;
				}
			}
			if (!selected) {
				DialogAssistant.openInfomation("请选择自定义材料分类");
				return;
			}
		}
		// Closes only after a group name has been stored.
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(350,450);
	}	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	    newShell.setText("选择自定义材料分类");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
