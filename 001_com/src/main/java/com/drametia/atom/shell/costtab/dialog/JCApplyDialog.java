/*
 * Resets audit-side labour price differences for one chosen scope of the project tree around a
 * given cost item. Four radio buttons set applyRange to Project, SubProject, UnitProject or
 * SpecListing; OK dispatches on it. The dispatch finds the cost item's ancestor of that class,
 * collects the SpecListing nodes at or below it, turns on automatic summing for their labour
 * price-difference audits, and copies each quota's price values into its audit. The root project
 * is then recalculated.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.RGPriceDiffItemAudit;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * @描述：选择重置审前人工价差的应用范围
 * 
 */
public class JCApplyDialog extends CommonDialog {
	
	private Button btnProject; 
	private Button btnSubProject;
	private Button btnUnitProject;
	private Button btnSpecProject;
	
	/**
	 * Cost item whose ancestors define the available scopes; it must have an ancestor of whichever
	 * class the user picks.
	 */
	private CostItem ciHolder;
	
	/**
	 * 应用工作范围
	 */
	private Class<?> applyRange;
	
	public JCApplyDialog(Shell parentShell, CostItem ciHolder) {
		super(parentShell);
		
		this.ciHolder = ciHolder;
		// Default matches btnProject being selected below; a programmatic setSelection fires no
		// selection event, so the field has to be set here.
		this.applyRange = Project.class;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new GridLayout());
		
		Group grpContainer = new Group(cmpContainer, SWT.NONE);
		// Four equal-width columns put the four radio buttons in one row.
		grpContainer.setLayout(new GridLayout(4, true));
		grpContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpContainer.setText("重置审前人工价差");
		
		btnProject = new Button(grpContainer, SWT.RADIO);
		btnProject.setText("工程");
		btnProject.setLayoutData(getCenterGridData());
		btnProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyRange = Project.class;
			}
		});
		
		btnSubProject = new Button(grpContainer, SWT.RADIO);
		btnSubProject.setText("单项工程");
		btnSubProject.setLayoutData(getCenterGridData());
		btnSubProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyRange = SubProject.class;
			}
		});
		
		btnUnitProject = new Button(grpContainer, SWT.RADIO);
		btnUnitProject.setText("单位工程");
		btnUnitProject.setLayoutData(getCenterGridData());
		btnUnitProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyRange = UnitProject.class;
			}
		});
		
		btnSpecProject = new Button(grpContainer, SWT.RADIO);
		btnSpecProject.setText("分部工程");
		btnSpecProject.setLayoutData(getCenterGridData());
		btnSpecProject.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyRange = SpecListing.class;
			}
		});
		
		btnProject.setSelection(true);
		
		return cmpContainer;
	}
	
	/**
	 * 应用于工程级别项目
	 */
	private boolean doApplyProject() {
		CostItem findItem = getOwnerByClass(Project.class);
		
		return doApplyValue2Audit(findItem);
	}
	
	/**
	 * 应用于单项工程级别项目
	 */
	private boolean doApplySubProject() {
		CostItem findItem = getOwnerByClass(SubProject.class);
		
		return doApplyValue2Audit(findItem);
	}
	
	/**
	 * 应用于单位工程级别项目
	 */
	private boolean doApplyUnitProject() {
		CostItem findItem = getOwnerByClass(UnitProject.class);
		
		return doApplyValue2Audit(findItem);
	}
	
	/**
	 * 应用于分部工程级别项目
	 */
	private boolean doApplySpecListing() {
		CostItem findItem = getOwnerByClass(SpecListing.class);
		
		return doApplyValue2Audit(findItem);
	}
	
	/**
	 * 根据项目级别范围获取工程项目
	 * 
	 * @param ownCls
	 * 工程级别范围
	 */
	private <E extends BaseItem> CostItem getOwnerByClass(Class<E> ownCls) {
		// Walks up from ciHolder to the nearest owner of the requested class.
		BaseItem findOwner = ciHolder.getOwnerItemByClass(ownCls);
		if (findOwner == null) {
			// No ancestor of that class: the exception escapes okPressed before super.okPressed,
			// so the dialog does not close.
			throw new InvalidParameterException("无法获取传入CostItem的父节点");
		}
		return  (CostItem) findOwner;
	}
	
	/**
	 * 处理工作范围应用
	 * 
	 * @param range
	 * 应用工作范围
	 * 
	 * @see #doApplyProject()
	 * @see #doApplySubProject() 
	 * @see #doApplyUnitProject()
	 * @see #doApplySpecListing()
	 */
	private void doApply(Class<?> range) {
		if (range == Project.class) {
			doApplyProject();
		} else if (range == SubProject.class) {
			doApplySubProject();
		} else if (range == UnitProject.class) {
			doApplyUnitProject();
		} else {
			// Any range other than the three above is handled as SpecListing, the only remaining
			// value applyRange takes.
			doApplySpecListing();
		}
	}
	
	/**
	 * 还原审前人工(材机)合价差
	 * 
	 * @param ctOwner
	 */
	private boolean doApplyValue2Audit(CostItem ctOwner) {
		List<BaseItem> findItems = null;
		// A SpecListing scope is processed alone; larger scopes gather every SpecListing found
		// beneath them.
		if (ctOwner instanceof SpecListing) {
			findItems = new ArrayList<BaseItem>();
			findItems.add(ctOwner);
		} else {
			findItems = ctOwner.getChildItemByClass(new Class[]{SpecListing.class}, new Class[]{SpecListing.class});
		}
		
		// No SpecListing in scope: nothing changes and no recalculation is done.
		if (CollectionUtil.isEmpty(findItems)) {
			return false;
		} else {
			RGPriceDiffSum rgPriceDiffSum;
			for (BaseItem bi : findItems) {
				rgPriceDiffSum = ((SpecListing) bi).getRGPriceDiffSum();
				if (rgPriceDiffSum != null && rgPriceDiffSum.hasChildren()) {
					for (BaseItem bItem : rgPriceDiffSum.getChildren()) {
						if (bItem instanceof RGPriceDiffSumItem) {
							RGPriceDiffSumItem rgItem = (RGPriceDiffSumItem) bItem;
							// Only RGPriceDiffItemAudit audits are switched to automatic summing;
							// other audit types are left as they are.
							if (rgItem.getAudit() instanceof RGPriceDiffItemAudit) {
								((RGPriceDiffItemAudit) rgItem.getAudit()).setAuditAutoSum(true);
							}
						}
					}
				}
				
				List<BaseItem> qList = bi.getChildItemByClass(new Class[]{Quota.class}, new Class[]{Quota.class});
				if (CollectionUtil.isEmpty(qList)) {
					continue;
				} else {
					for (BaseItem bItem : qList) {
						Quota quota = (Quota) bItem;
						// Quotas without an audit get one built first, so the cast and copies
						// below have a QuotaAudit to work on.
						if (quota.getAudit() == null) {
							CostAuditManager.getInstance().buildAuditItem(quota, false);
						}
						QuotaAudit qa = (QuotaAudit) quota.getAudit();
						// Copies the quota's price values twice into the audit's price value set,
						// once with the "JCT_" prefix argument and once with "JCQ_". The quota is
						// then notified to recalculate its audit.
						quota.copyPriceValueSetTo(qa.getPriceValueSet(), "JCT_");
						quota.copyPriceValueSetTo(qa.getPriceValueSet(), "JCQ_");
						quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
					}
				}
			}
			
			// One full recalculation runs at the root after all quotas are updated, and only if
			// the root is a Project.
			IBaseItem root = ctOwner.getRoot();
			if (root instanceof Project) {
				((Project) root).calc();
			}
			
			return true;
		}
	}
	
	private GridData getCenterGridData() {
		return new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
	}
	
	@Override
	protected void okPressed() {
		// Applies the chosen scope before super.okPressed closes the dialog.
		doApply(applyRange);
		
		super.okPressed();
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "应用", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("应用范围");
		super.configureShell(newShell);
	}
}
