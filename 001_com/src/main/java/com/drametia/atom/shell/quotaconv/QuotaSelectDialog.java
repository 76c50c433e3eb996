/*
 * Shows a resizable window for choosing a quota from all quota libraries, built around a
 * SelectQuotaComposite that passes its selections to the receiver given in the constructor.
 * createDialogArea lays a custom button bar along the bottom and the quota composite above it,
 * then applies any stored library code and quota. The 选择 button sends only the first selected
 * element to the receiver. Both buttons and a double-click on the content only hide the window, so
 * the same instance can be shown again while setSpecCode and setQuota retarget the live composite.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.select.SelectQuotaComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 选择定额对话框
 * 
 */
public class QuotaSelectDialog extends CommonDialog {
	/**
	 * Receives the chosen quota, both from the 选择 button and as the composite's selection
	 * receiver.
	 */
	private ISelectionDialogReceiver dialog;
	private SelectQuotaComposite quotaComposite;
	private Quota quota;
	/**
	 * Kept so createDialogArea can select the library when setSpecCode was called before the
	 * composite existed; null until set.
	 */
	private String specCode; //设置定额库Code
	
	/**
	 * Parents the dialog to the active workbench window's shell; quota may be null, in which case
	 * nothing is located at first.
	 */
	public QuotaSelectDialog(ISelectionDialogReceiver dialog,Quota quota){
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		this.dialog=dialog;
		this.quota=quota;
	}
	
	public QuotaSelectDialog(ISelectionDialogReceiver dialog,Quota quota,Shell shell){
		super(shell);
		this.dialog=dialog;
		this.quota=quota;
	}

    @Override
    protected Control createDialogArea(Composite parent) {
    	Composite container = (Composite) super.createDialogArea(parent);
    	container.setLayout(new FormLayout());
    	
    	// The bar is built first because the quota composite's bottom edge is attached to it in
    	// setQuotaComposite.
    	Composite buttonBar=addButton(container);
    	FormData barData=new FormData();
    	barData.left=new FormAttachment(0, 5);
    	barData.right=new FormAttachment(100, 0);
    	barData.bottom=new FormAttachment(100, -5);
    	buttonBar.setLayoutData(barData);
    	
    	OptionParams optionParams = new OptionParams(false, false, false);
    	quotaComposite=new SelectQuotaComposite(container,optionParams);
    	// A double-click on the content hides the dialog through the overridden close(), not by
    	// disposing it.
    	quotaComposite.addSelectContentListener(SWT.MouseDoubleClick,new Listener() {
    		/*
    		 * 双击选择的内容，取消对话框
    		 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
    		 */
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
    	// Loads every quota library into the composite before setQuotaComposite picks one by the
    	// stored code.
    	quotaComposite.setQuotaDBs(QuotaDefSingleton.getAllQuotaSpecs(), 0);
    	setQuotaComposite(buttonBar);
    	
        return container;
    }
    
    /**
     * Applies state stored before the composite existed: the library code (null if never set) and
     * the starting quota, which is skipped when null. The composite stretches from 5 pixels below
     * the top to just above the button bar, with 10 pixels at each side.
     */
    private void setQuotaComposite(Composite buttonBar){
    	quotaComposite.selectQuotaDBByCode(specCode);
    	
    	FormData quotaData=new FormData();
    	quotaData.bottom=new FormAttachment(buttonBar, -5, 0);
    	quotaData.top=new FormAttachment(0, 5);
    	quotaData.left=new FormAttachment(0, 10);
    	quotaData.right=new FormAttachment(100, -10);
    	quotaComposite.setLayoutData(quotaData);
    	quotaComposite.setSelectionReceiver(dialog);
    	
    	if(quota!=null){
    		quotaComposite.locateQuota(quota);
    	}
    }
    
    /**
     * 放置按钮
     * @param parent
     */
    private Composite addButton(Composite parent){
    	Composite buttomBar=new Composite(parent,SWT.NONE);
    	buttomBar.setLayout(new FormLayout());
    	
        Button cancel=new Button(buttomBar, SWT.NONE);
        FormData cancelData=new FormData();
        cancelData.top=new FormAttachment(0, 5);
        cancelData.bottom=new FormAttachment(100, -5);
        cancelData.right=new FormAttachment(100, -10);
        cancel.setLayoutData(cancelData);
        cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
        cancel.setText("  关  闭  ");
    	
    	
        Button convert=new Button(buttomBar, SWT.NONE);
        FormData convertData=new FormData();
        convertData.top=new FormAttachment(0, 5);
        convertData.bottom=new FormAttachment(100, -5);
        // The convert button sits 5 pixels left of the close button, so close stays at the far
        // right.
        convertData.right=new FormAttachment(cancel, -5,SWT.LEFT);
        convert.setLayoutData(convertData);
        convert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected element is sent; with nothing selected the dialog is
				// hidden without inserting anything.
				List<Object> selectedElements = quotaComposite.getSelectedElements();
				if(!CollectionUtil.isEmpty(selectedElements)){
		    		dialog.insertSelection(selectedElements.get(0), null);
		    	}
				QuotaSelectDialog.this.close();
			}
		});
        convert.setText("  选  择  ");
        
        return buttomBar;
    }
    
    @Override
    protected Point getInitialSize() {
    	return new org.eclipse.swt.graphics.Point(900, 480);
    }

    @Override
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("选择定额");
    }
    
    /**
     * 为对话框取消，并且释放资源
     */
    public void closeAndFreeDialog(){
    	super.close();
    }
    
    @Override
    public boolean close(){
    	if(this.getShell()!=null && !this.getShell().isDisposed()){
        	this.getShell().setVisible(false);
    	}    	
    	return true;
    }
    
    
    @Override
    protected Control createButtonBar(Composite parent) {
    	return null;
    }
    
    @Override
    protected boolean isResizable() {
    	return true;
    }
    
    /**
     * Before the dialog area exists the code is only stored; afterwards the composite switches
     * library at once.
     */
    public void setSpecCode(String specCode) {
    	this.specCode = specCode;
    	if(quotaComposite!=null){
    		quotaComposite.selectQuotaDBByCode(specCode);
    	}
    }
    
    /**
     * A null quota is stored but leaves the composite's current position unchanged.
     */
    public void setQuota(Quota quota) {
    	this.quota = quota;
    	if(quota!=null && quotaComposite!=null){
    		quotaComposite.locateQuota(quota);
    	}
    	
    }
    
    public Quota getQuota(){
    	return quota;
    }
}
