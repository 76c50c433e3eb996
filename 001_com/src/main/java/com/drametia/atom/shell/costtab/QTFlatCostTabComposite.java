/*
 * Lays out the other-project-fee cost tab as a vertical sash, with a summary grid above a detail
 * composite that is wired to it. Both parts are created through protected factory methods so that
 * subclasses can replace either one. The detail part is kept in otherCostTabCompsite, which later
 * cost-tab changes and grid-viewer lookups consult.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.costtab.qt.QTFlatCostTabMainComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class QTFlatCostTabComposite extends FlatCostTabComposite {

	/**
	 * 总承包服务费, 其他费.
	 */
	protected FlatCostTabDetailComposite otherCostTabCompsite;

	public QTFlatCostTabComposite(Composite parent, int style) {
		super(parent, style, "其他项目费");
	}

	public FlatCostTabDetailComposite getOtherCostTabCompsite() {
		return otherCostTabCompsite;
	}

	@Override
	protected FlatCostTabMainComposite createMainCostTabPart(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
		SumFlatCostTabMainComposite mainFlatCostTabCmp = createQTCostTabPart(sashForm);
		createQTDetailPart(sashForm, mainFlatCostTabCmp);
		// Weights follow the order in which the children were created, so the summary gets 40
		// parts of the height and the detail 60.
		sashForm.setWeights(new int[] { 40, 60 });
		return mainFlatCostTabCmp;
	}

	protected SumFlatCostTabMainComposite createQTCostTabPart(HSimpleSashForm sashForm) {
		return new SumFlatCostTabMainComposite(sashForm, 0);
	}

	protected void createQTDetailPart(HSimpleSashForm sashForm, SumFlatCostTabMainComposite mainFlatCostTabCmp) {
		otherCostTabCompsite = new FlatCostTabDetailComposite(sashForm, 0, mainFlatCostTabCmp);
	}

	@Override
	public void setCostTab(SpecListing specListing) {
		super.setCostTab(specListing);
		if (otherCostTabCompsite != null) {
			otherCostTabCompsite.refreshRGJCVisible(specListing);
		}
	}

	@Override
	public GridTreeViewer getGridTreeViewer() {
		// When the focused control is a grid inside the detail part, that grid's viewer is
		// returned. Any other focus, or a detail part not yet created, falls back to the main
		// viewer.
		Control c = getShell().getDisplay().getFocusControl();
		if (c instanceof Grid) {
			if (otherCostTabCompsite != null) {
				QTFlatCostTabMainComposite flatCostTabCmp = otherCostTabCompsite.findQTCostTabComposite((Grid) c);
				if (flatCostTabCmp != null) {
					return flatCostTabCmp.getGridTreeViewer();
				}
			}
		}
		return super.getGridTreeViewer();
	}

}
