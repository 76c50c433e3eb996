/*
 * Cost tab composite that stacks the summary main table over an optional JCTabComposite in a
 * vertical sash form. The second pane is used only when the project's cost quota area starts with
 * a fixed prefix or isXMRGPriceDiff() is true. setCostTab rechecks that test on each call,
 * creating, showing or hiding the pane and rebinding it to the new spec listing.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GFFlatCostTabComposite extends FlatCostTabComposite {

	private JCTabComposite jcTabComposite;
	private HSimpleSashForm sashForm;

	public GFFlatCostTabComposite(Composite parent, int style) {
		super(parent, style, "规费");
	}

	/**
	 * 创建中间表格区域主容器
	 */
	@Override
	protected FlatCostTabMainComposite createMainCostTabPart(Composite parent) {
		sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
		SumFlatCostTabMainComposite mainFlatCostTabCmp = new SumFlatCostTabMainComposite(sashForm, 0);

		Project project = getProject();
		// With the pane the split is 40/60; otherwise the sash holds only the main table at full
		// weight.
		if (project.getCostQuota().getArea().startsWith("福建") || project.isXMRGPriceDiff()) {
			jcTabComposite = new JCTabComposite(sashForm, 0);
			sashForm.setWeights(new int[] { 40, 60 });
		} else {
			sashForm.setWeights(new int[] { 100 });
		}
		return mainFlatCostTabCmp;
	}

	@Override
	public void setCostTab(SpecListing specListing) {
		super.setCostTab(specListing);
		Project project = getProject();
		if (project.getCostQuota().getArea().startsWith("福建") || project.isXMRGPriceDiff()) {
			// The pane is created here when the project did not qualify at construction; its
			// initial visibility follows isInAuditing().
			if (jcTabComposite == null) {
				jcTabComposite = new JCTabComposite(sashForm, 0);
				jcTabComposite.changeVisible(project.isInAuditing());
			} else {
				jcTabComposite.setVisible(true);
			}
			jcTabComposite.setSpecListing(specListing, "fj");
			sashForm.setWeights(new int[] { 40, 60 });
		} else {
			if (jcTabComposite != null) {
				jcTabComposite.setVisible(false);
				// Two weights are given because the hidden pane remains a sash child; the second
				// is zeroed to collapse it.
				sashForm.setWeights(new int[] { 100, 0 });
			}
			if (jcTabComposite != null) {
				// The hidden pane is still rebound to the new spec listing, without the "fj"
				// argument used above.
				jcTabComposite.setSpecListing(specListing);
			}
		}
	}
}
