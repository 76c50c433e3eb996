/*
 * Dialog that hosts a QuotaAutoAdjComposite for the quota given at construction and loads that
 * quota once the dialog area is built. OK passes an empty remark to addAdjust and closes only when
 * the command succeeds, so a failed or empty input keeps the dialog open. The width is fixed at
 * 400 pixels, and the height comes from the default size calculation.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class QuotaAutoAdjDetailDiaog  extends CommonDialog{
	private QuotaAutoAdjComposite autoAdjComposite;
	private Quota quota;
	public QuotaAutoAdjDetailDiaog(Shell parentShell, Quota quota) {
		super(parentShell);
		this.quota=quota;
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		autoAdjComposite=new QuotaAutoAdjComposite(container,SWT.NONE);
		autoAdjComposite.setLayout(new GridLayout());
		autoAdjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		autoAdjComposite.setQuota(quota);
		return container;
	}
	
	@Override
	protected void okPressed() {
		if(!autoAdjComposite.addAdjust("")){
			return;
		}
		super.okPressed();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("自动换算");
	}
	
	@Override
	protected Point getInitialSize() {
		Point point =super.getInitialSize();
		return new Point(400, point.y);
		
	}

}
