/*
 * A JFace wizard with a single QuotaCombineWizardPage built for the given root. performCheckQuota
 * asks the page to detect merge groups. Finish is enabled only while the page reports isChecked,
 * and performFinish returns the page's result from handleCombineQuota.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class QuotaCombineWizard extends Wizard {

	private QuotaCombineWizardPage page;
	
	public QuotaCombineWizard(CostItem root) {
		super();
		setWindowTitle("合并定额");
		page = new QuotaCombineWizardPage("合并定额",root);
	}
	
	@Override
	public boolean needsProgressMonitor() {
		return true;
	};
	
	@Override
	public boolean performFinish() {
		return page.handleCombineQuota();
	}
	
	/**
	 * 执行检测
	 */
	public void performCheckQuota() {
		page.handleCheckQuota();
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		// The background is applied to the page container's grandparent, when one exists, before
		// the page controls are created.
		Composite composite = pageContainer.getParent();
		if(composite != null)
			composite = composite.getParent();
		if(composite != null)
			// 判断修改背景色
			ColorUtils.setControlBackground(composite);
		super.createPageControls(pageContainer);
	}

	@Override
	public void addPages() {
		addPage(page);
	}
	
	public boolean canFinish() {
		return page.isChecked();
	};
}
