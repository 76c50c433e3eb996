/*
 * Modal question dialog shown when a project is closed, offering save and close, close without
 * saving, or cancel. The message and an optional save path appear beside a question icon. The
 * choice is reported through the return code: 0 for save, 1 for close without saving, 2 for
 * cancel. Any close that does not go through a button, such as the window's close box, also leaves
 * 2.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SavePrjConfirmDialog extends CommonDialog {

	/**
	 * Custom button IDs sit above IDialogConstants.CLIENT_ID so they do not collide with the
	 * standard JFace IDs.
	 */
	private static final int SAVE_EXIT_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int NO_SAVE_EXIT_ID = IDialogConstants.CLIENT_ID + 2;
    private String savePath;
    private String message;
	
	/**
	 * Stores savePath after the two-argument constructor has run; a null or empty path hides the
	 * path label.
	 */
	public SavePrjConfirmDialog(Shell parentShell,String savePath,String message){
		this(parentShell,message);
		this.savePath = savePath;
	}
	
	public SavePrjConfirmDialog(Shell parentShell,String message){
        super(parentShell);   
        this.message = message;
	}
        

	@Override
	protected Control createDialogArea(Composite parent) {
        

		// Two columns: the icon goes in the first, the text container in the second, and a
		// separator spans both below them.
		Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);
		
        Label labelMessage = new Label(composite,SWT.NONE);
		labelMessage.setImage(getShell().getDisplay().getSystemImage(
						SWT.ICON_QUESTION));
		
		Composite container = new Composite(composite, SWT.NONE);

		gridLayout = new GridLayout();  
		container.setLayout(gridLayout);

		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));        
    
        labelMessage = new Label(container, SWT.NONE);
        labelMessage.setFont(ResourceManager.getFont("宋体", 10, SWT.NONE));
        labelMessage.setText(message);
        labelMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        if(!StringUtil.isStringEmptyOrNull(savePath)){
            Label lblPath = new Label(container, SWT.WRAP);
            
            lblPath.setText("保存路径："+savePath);
            lblPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        }
		
		  // empty cell so the separator starts on a new row
		  new Label(composite, SWT.NONE);
		  Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		  separator.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		 
		return container;
	}

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridLayout glParent = (GridLayout) parent.getLayout();
        
        // Margins and spacing are set before the three buttons are created; JFace's createButton
        // adds one column per button to this layout.
        glParent.makeColumnsEqualWidth = false;
        
        glParent.marginWidth = 7;
        glParent.marginHeight = 0;
        glParent.marginTop = 5;
        glParent.marginBottom = 10;
        glParent.horizontalSpacing = 13;//GridLayout布局列之间的空隙

        createButton(parent, SAVE_EXIT_ID, "保存并关闭",false);
        createButton(parent, NO_SAVE_EXIT_ID, "不保存关闭",false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消",false);
    }
	
	
	@Override
	protected void buttonPressed(int buttonId) {
		// close() resets the return code to 2, so it must run before the code for the pressed
		// button is set. Reversing the order would make every button report cancel.
		this.close();
		if(buttonId == SAVE_EXIT_ID){
			setReturnCode(0);
		}else if(buttonId == NO_SAVE_EXIT_ID){
			setReturnCode(1);
		}else {
		    setReturnCode(2);//取消
        }
		
	}
	
	@Override
	public boolean close() {
	    // Setting 2 after super.close() makes any close without a button report cancel;
	    // buttonPressed then overrides it for the chosen button.
	    boolean result = super.close();
        setReturnCode(2);//取消
	    return result;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("关闭工程");

	}

	@Override
	protected Point getInitialSize() {

		return new Point(600, 150);
	}
}
