/*
 * Splits the area into a tree on the left (25%) and a listing template pane on the right (75%).
 * The tree gets this object as its listener, and each unit it reports is passed on to the
 * right-hand pane.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class SetListingSumFeatureComposite extends HComposite implements IYJBAUnitSelectListener{

	private SetListingFeatureTreeComposite treeComposite;//范围树

	private SetListingFeatureComposite listingComposite;//模板

	private Project project;

	public SetListingSumFeatureComposite(Composite parent, Project project) {
		super(parent, SWT.NONE);
		this.project = project;
		setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.LEFT | SWT.HORIZONTAL);//有两个分割区
		
		treeComposite = new SetListingFeatureTreeComposite(sashForm, this, project);

		listingComposite = new SetListingFeatureComposite(sashForm, project);
		
		sashForm.setWeights(new int[] { 25, 75 });
		
		// This call comes only after listingComposite is assigned, so any selection callback that
		// reaches unitSelectChange finds the right pane in place.
		treeComposite.iniTreeSelection();
	}

	@Override
	public void unitSelectChange(CostItem costItem) {
		listingComposite.setCostItem(costItem);
	}
	
	/**获取基坑支护单位*/
	public String getJKZHUnit() {
		// Returns null instead of failing when the pane was never created or its widget is already
		// disposed.
		if(listingComposite == null || listingComposite.isDisposed()) {
			return null;
		}
		return listingComposite.getJkzhUnit();
	}
	
	public void refreshData() {
		
	}
}
