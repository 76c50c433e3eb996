/*
 * Dialog that lets the user choose which parts of a project are locked. Each check box starts with
 * the project's current lock flag. okPressed compares every box with that flag again, calls the
 * matching handler only for boxes the user changed, and sets isDirty. The account-lock box exists
 * only while the project is in bid mode, so accountBtn may be null. Toolbar buttons check or clear
 * all boxes at once, but nothing reaches the project until OK.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.util.other.CostControlLogicHandler;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CostLockingOptionDialog extends CommonDialog
{
	//控制价选项
	private Button ctrPriceBtn;
	
	//费用锁定选项
	private Button listingBtn;
	private Button quotaBtn;
	private Button mainMateBtn;
	private Button jgMateBtn;
	//安全文明措施费锁定选项
	private Button aqwmsgfBtn;
	//暂列金额和专业工程暂估价
	private Button zljNzgjBtn;
	
	//锁定授权号选项
	private Button accountBtn;
	
	private Project project;
	/**
	 * True once okPressed has applied at least one change; stays false on Cancel or when OK
	 * changes nothing.
	 */
	private boolean isDirty;
	
	/**
	 * The project must not be null, because building the dialog area and okPressed read its flags
	 * directly.
	 */
	public CostLockingOptionDialog(final Shell parentShell, final Project project)
	{
		super(parentShell);
		this.project = project;
	}

	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.createSettingPart(composite);
		
		return composite;
	}
	
	private void createSettingPart(final Composite parent)
	{
		final Composite mainPartComp = new HComposite(parent, SWT.NONE);
		// Two equal-width columns: createMainPart fills the left one with the
		// control-price/account boxes and the fee group. It then passes this same composite to
		// createCostPart, which fills the right one.
		final GridLayout gl_mainPartComp = new GridLayout(2, true);
		gl_mainPartComp.marginWidth = 10;
		gl_mainPartComp.horizontalSpacing = 10;
		mainPartComp.setLayout(gl_mainPartComp);
		mainPartComp.setLayoutData(new GridData(GridData.FILL_BOTH));	
		
		this.createMainPart(mainPartComp);
	}

	private void createMainPart(final Composite parent)
	{
		final Composite mainComp = new HComposite(parent, SWT.NONE);
		final GridLayout gl_mainComp = LayOutUtil.createFillGridLayout();
		gl_mainComp.verticalSpacing = 5;
		mainComp.setLayout(gl_mainComp);
		mainComp.setLayoutData(new GridData());
				
		this.createAccountPart(mainComp);
		
		Group feeItem = WidgetFactory.createGroup(mainComp, "锁定费用项", 1, false);
		GridData gd = new GridData();
		// Fixed width for the fee group so its two check boxes line up with the column above.
		gd.widthHint = 175;
		feeItem.setLayoutData(gd);
		// The initial selection mirrors the project's current flag; okPressed relies on this to
		// tell a change from no change.
		aqwmsgfBtn = WidgetFactory.createCheckButton(feeItem, "安全文明施工费", project.isAQWMSGFLock(), null);
		zljNzgjBtn = WidgetFactory.createCheckButton(feeItem,"暂列金额/专业工程暂估价", project.isZLJNZGJLock(), null);
		
		//费用项
		this.createCostPart(parent);
	}
	
	private void createAccountPart(final Composite parent)
	{
		//account
		final Composite accountComp = new HComposite(parent, SWT.NONE);
		GridLayout gl = LayOutUtil.createFillGridLayout(2);
		gl.verticalSpacing = 5;
		accountComp.setLayout(gl);
		GridData gd = new GridData();
		accountComp.setLayoutData(gd);
		
		// This box is inverted: checked means the control price is not editable.
		ctrPriceBtn = WidgetFactory.createCheckButton(accountComp, "锁定控制价", !project.isControlPriceEditable(), null);
		// Outside bid mode accountBtn stays null, which okPressed and setAllChecked check before
		// using it.
		if (project.isInBiding())
		{
			accountBtn = WidgetFactory.createCheckButton(accountComp, "锁定授权号", project.isAccountLock(), null);
			// Free users see the account box but cannot change it.
			accountBtn.setEnabled(!FunctionSwitcherFactory.getFuncSwitch().isFreeUser(false));
		}
	}
	
	private void createCostPart(final Composite parent)
	{
		final Composite costPartComp = new HComposite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		costPartComp.setLayout(gl);
		costPartComp.setLayoutData(new GridData());
		
		listingBtn = WidgetFactory.createCheckButton(costPartComp, "锁定清单", project.isModelListingLock(), null);
		quotaBtn = WidgetFactory.createCheckButton(costPartComp, "锁定定额", project.isModelQuotaLock(), null);
		mainMateBtn = WidgetFactory.createCheckButton(costPartComp, "锁定主要材料", project.isModelMainMateLock(), null);
		jgMateBtn = WidgetFactory.createCheckButton(costPartComp, "锁定甲供材料", project.isModelJGMateLock(), null);	
		
	}
	
	@Override
	protected void configureShell(final Shell newShell)
	{
		newShell.setText("设置锁定/解锁项");
		super.configureShell(newShell);
	}
	
	@Override
	protected Point getInitialSize()
	{
		// Fixed starting size of 330 by 220 pixels, chosen instead of the computed preferred size.
		return new Point(330, 220);
	}	
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		this.createButton(parent, IDialogConstants.OK_ID, "确定", false);
		this.createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
	
	/**
	 * Each block runs only when a box differs from the project flag, so unchanged items are never
	 * re-applied. Fee and control-price changes go through CostControlLogicHandler, while
	 * cost-item and account changes go through CostControlNBidUtil.
	 */
	@Override
	protected void okPressed()
	{
		//安全文明措施费
		if (aqwmsgfBtn.getSelection() != project.isAQWMSGFLock())
		{
			CostControlLogicHandler.changeAQWMSGF(project, aqwmsgfBtn.getSelection());
			isDirty = true;
		}
		//暂列金额和专项工程暂估价
		if (zljNzgjBtn.getSelection() != project.isZLJNZGJLock())
		{
			CostControlLogicHandler.changeZLJNZGJ(project, zljNzgjBtn.getSelection());
			isDirty = true;
		}
		if (listingBtn.getSelection() != project.isModelListingLock())
		{
			CostControlNBidUtil.changeListing(project, listingBtn.getSelection());
			isDirty = true;
		}
		if (quotaBtn.getSelection() != project.isModelQuotaLock())
		{
			CostControlNBidUtil.changeQuota(project, quotaBtn.getSelection());
			isDirty = true;
		}
		if (mainMateBtn.getSelection() != project.isModelMainMateLock())
		{
			CostControlNBidUtil.changeMainMates(project, mainMateBtn.getSelection());
			isDirty = true;
		}
		if (jgMateBtn.getSelection() != project.isModelJGMateLock())
		{
			CostControlNBidUtil.changeJGMates(project, jgMateBtn.getSelection());
			isDirty = true;
		}
		// The box is compared against the negated editable flag, and the handler takes the
		// editable value. Example: a checked box while the price is editable gives true != false,
		// so changeControlPrice receives false.
		if (ctrPriceBtn.getSelection() != !project.isControlPriceEditable())
		{
			CostControlLogicHandler.changeControlPrice(project, !ctrPriceBtn.getSelection());
			isDirty = true;
		}
		if (this.accountBtn != null && accountBtn.getSelection() != project.isAccountLock())
		{
			// A changed account box from a free user is ignored here and does not set isDirty.
			if (!FunctionSwitcherFactory.getFuncSwitch().isFreeUser(false))
			{
				CostControlNBidUtil.lockAccount(project, accountBtn.getSelection()); 
				isDirty = true;
			}
		}
		// The dialog closes only after all changes have been applied.
		super.okPressed();
	}
	
	@Override
	protected Control createButtonBar(final Composite parent)
	{
		return this.createCustomButtonBar(parent);
	}
	
	/**
	 * Adds one column to the button bar's GridLayout to hold the toolbar composite; the cast
	 * assumes the bar uses GridLayout.
	 */
	@Override
	protected void createCustomButtonForButtonBar(final Composite parent)
	{
		((GridLayout)parent.getLayout()).numColumns++;
		
		this.createButtonComposite(parent);
	}

	private void createButtonComposite(final Composite parent)
	{
		final Composite cmpButton = new Composite(parent, 2);
		final GridLayout glComposite = new GridLayout(5, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;		
		cmpButton.setLayout(glComposite);
		cmpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final ToolBar tb = new ToolBar(cmpButton, SWT.FLAT | SWT.RIGHT );
		tb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// These are icon-only items with empty text, so the tooltip carries the label.
		ToolItem tiSelectAll =  WidgetFactory.createToolItem(tb, "", ShareIcons.getIcons( "全选.png" ),  addSelAllListener());
		tiSelectAll.setToolTipText("全选");
		ToolItem tiUnSelectAll =  WidgetFactory.createToolItem(tb, "", ShareIcons.getIcons( "全不选.png" ),  addSelNoneListener());
		tiUnSelectAll.setToolTipText("全不选");
	}
	
	private SelectionListener addSelNoneListener()
	{
		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setAllChecked(false);
			}
		};
	}
	
	private SelectionListener addSelAllListener()
	{
		return new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setAllChecked(true);
			}
		};
	}
	
	/**
	 * Only changes the boxes; the project is untouched until okPressed. The account box is set
	 * only when it exists and the user is not free, which matches its enabled state.
	 */
	private void setAllChecked(boolean checked)
	{
		aqwmsgfBtn.setSelection(checked);
		zljNzgjBtn.setSelection(checked);
		listingBtn.setSelection(checked);
		quotaBtn.setSelection(checked);
		mainMateBtn.setSelection(checked);
		jgMateBtn.setSelection(checked);
		ctrPriceBtn.setSelection(checked);
		if (!FunctionSwitcherFactory.getFuncSwitch().isFreeUser(false) && this.accountBtn != null)
		{
			accountBtn.setSelection(checked);
		}	
	}
	
	/**
	 * Read by callers after the dialog closes to learn whether the project was changed.
	 */
	public boolean isDirty() {
		return isDirty;
	}
}
