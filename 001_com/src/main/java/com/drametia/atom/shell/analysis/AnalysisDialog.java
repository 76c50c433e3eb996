/*
 * Builds a fixed-size dialog that analyses one quota at a time. A detail panel sits above a list
 * panel, previous and next buttons sit at the bottom left, and a single close button sits at the
 * bottom right. All state and navigation live in AnalysisDialogCtrl. The dialog only creates
 * widgets and exposes them through getters, so the controller can fill them and toggle the
 * buttons. JFace builds the dialog area before the button bar, so the controller picks the quota
 * and works out the button states before the buttons exist.
 */
package com.drametia.atom.shell.analysis;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.analysis.view.AnalysisDetailComposite;
import com.drametia.atom.shell.analysis.view.AnalysisListComposite;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AnalysisDialog
	extends CommonDialog
{
	private AnalysisDialogCtrl analysisDialogCtrl;
	
	private AnalysisDetailComposite analysisDetailComposite;
	private AnalysisListComposite analysisListComposite;
	
	private Button backButton;
	private Button nextButton;

	public AnalysisDialog(Shell parentShell, CostItem costItem, List<Quota> quotas)
	{
		super(parentShell);
		// The controller is created before any widget, so it must not use the dialog's getters
		// until createDialogArea and createButtonBar have run.
		analysisDialogCtrl = new AnalysisDialogCtrl(this, costItem, quotas);
	}

	@Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout());

        analysisDetailComposite = new AnalysisDetailComposite(composite, SWT.BORDER);
        analysisDetailComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        analysisListComposite = new AnalysisListComposite(composite, SWT.BORDER);
        analysisListComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Runs after both composites exist because the controller fills them through the getters.
        // It also sets the back and next flags that adjustLeftButtonBar applies later.
        analysisDialogCtrl.initDataForComposite();
        
        composite.layout();
        return composite;
    }
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite leftButtonComposite = new Composite(composite, SWT.NONE);
		leftButtonComposite.setLayout(new GridLayout(2, false));
		createCompositeForLeftButtonBar(leftButtonComposite);
		// Must follow createCompositeForLeftButtonBar, because it reads the buttons through
		// getBackButton and getNextButton.
		analysisDialogCtrl.adjustLeftButtonBar();
		
		Composite rightButtonComposite = new Composite(composite,SWT.NONE);
		rightButtonComposite.setFont(parent.getFont());
		GridLayout glRightComposite = new GridLayout();
		rightButtonComposite.setLayout(glRightComposite);
		rightButtonComposite.setLayoutData(new GridData(SWT.END, SWT.FILL,true,false));
		
		createButtonsForButtonBar(rightButtonComposite);
		
		// JFace's createButton adds one column to the parent GridLayout for each button, so the
		// single close button raises the count from 1 to 2. Dropping it back to 1 keeps that
		// button in one column, aligned to the end.
		glRightComposite.numColumns--;
		
		return composite;
	}
	
	/**
	 *  左下角添加上一条、下一条按钮
	 */
	private void createCompositeForLeftButtonBar (Composite parent) {
		backButton = new Button(parent, SWT.NONE);
		backButton.setText(" 上一条 ");
		backButton.addSelectionListener(analysisDialogCtrl.buildBackButtonSelectListener());
		
		nextButton = new Button(parent, SWT.NONE);
		nextButton.setText(" 下一条 ");
		nextButton.addSelectionListener(analysisDialogCtrl.buildNextButtonSelectListener());
	}

	 /**
     * 右下角关闭按钮
     */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses CANCEL_ID so that pressing it closes the dialog through the standard cancel path
		// with the cancel return code.
		createButton(parent, IDialogConstants.CANCEL_ID, "关 闭(&C)", false);
	}
	
	
	@Override
	protected void okPressed() {
			
		super.okPressed();
	}
	
    @Override
    protected void configureShell(Shell newShell)
    {
    	super.configureShell(newShell);   
        newShell.setText("综合单价分析");
    }


	@Override
    protected Point getInitialSize()
    {
        return new Point(780, 640);
    }

	public AnalysisDetailComposite getAnalysisDetailComposite() {
		return analysisDetailComposite;
	}

	public AnalysisListComposite getAnalysisListComposite() {
		return analysisListComposite;
	}

	public Button getBackButton() {
		return backButton;
	}

	public Button getNextButton() {
		return nextButton;
	}
}
