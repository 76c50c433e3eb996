/*
 * Dialog showing three labelled radio buttons in a titled group, with the first one preselected.
 * Pressing OK turns the chosen option into the return code: 2 for the first label, 3 for the
 * second and 4 otherwise. Subclasses can add controls below the group through createExtOptions.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ReportOptionDialog extends CommonDialog
{
    private String title;
    private String grouptitle;
    private String radiotitleA;
    private String radiotitleB;
    private String radiotitleC;
    private Button buttonA;
    private Button buttonB;
    private Button buttonC;
    
    /**
     * Assigned in createDialogArea, so getGroup returns null until the dialog area has been built.
     */
    private Group group;

    public Group getGroup()
    {
        return group;
    }

    public ReportOptionDialog(Shell parentShell, String title, String grouptitle, String radiotitleA, String radiotitleB, String radiotitleC)
    {
        super(parentShell);
        this.title = title;
        this.grouptitle = grouptitle;
        this.radiotitleA = radiotitleA;
        this.radiotitleB = radiotitleB;
        this.radiotitleC = radiotitleC;
    }

    @Override
    protected boolean isResizable() 
    {
        return true;
    }
    
    @Override
    protected void configureShell(Shell newShell) 
    {
        super.configureShell(newShell);
        newShell.setText(title);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) 
    {
        Composite container = (Composite) super.createDialogArea(parent);
        group = new Group(container, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(layoutData);
        group.setText(grouptitle);
        
        GridLayout layout = new GridLayout(1, true);
        layout.verticalSpacing = 15;
        group.setLayout(layout);
        
        buttonA = new Button(group, SWT.RADIO);
        buttonA.setText(radiotitleA);
        // Preselecting the first option means OK always finds a selected button.
        buttonA.setSelection(true);
        
        buttonB = new Button(group, SWT.RADIO);
        buttonB.setText(radiotitleB);
        
        buttonC = new Button(group, SWT.RADIO);
        buttonC.setText(radiotitleC);
        
        // The extension hook receives the outer container, so extra controls sit below the group
        // rather than inside it.
        createExtOptions(container);
        
        return container;
    }
    
    /**
     * Empty by default; subclasses override it to append controls.
     */
    protected void createExtOptions(Composite container)
    {
        
    }
    
    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    @Override
    protected void okPressed() 
    {
        
        // Every child of the group is cast to Button, so controls added to the group must be
        // buttons. The choice is matched by label text rather than by widget, so if two labels are
        // equal the earlier branch wins. For example, with radiotitleA equal to radiotitleB,
        // selecting the second button still yields 2.
        for(Control item : group.getChildren())
        {
            Button button = (Button) item;
            if(button.getSelection()) {
                String cap = button.getText();
                if(cap.equals(radiotitleA)) {
                    super.setReturnCode(2);
                } else if(cap.equals(radiotitleB)) {
                    super.setReturnCode(3);
                } else {
                    super.setReturnCode(4);
                }
                
            }
        }
        // Calls close() directly instead of the inherited okPressed, which would reset the return
        // code to OK and discard the 2, 3 or 4 set above.
        close();
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) 
    {
    	createButton(parent, IDialogConstants.OK_ID, "确定", true);
    	createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
        
    }
    
    @Override
    protected Point getInitialSize() 
    {
        // Fixed initial size of 350 by 250 pixels; the user can still resize the dialog.
        return new Point(350, 250);
    }
}
