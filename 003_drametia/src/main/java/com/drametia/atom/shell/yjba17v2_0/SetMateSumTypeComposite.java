/*
 * A material-category tree on the left (15%) drives a material summary table on the right (85%).
 * Each tree selection change is turned into a category filter value and handed to
 * SumMaterialComposite.setSumTypeValue. The listener is registered before setFirstSelection, so
 * the initial selection also reaches the table.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.cost.business.listing.MateTagItem;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class SetMateSumTypeComposite  extends HComposite {
	
	private SetMateSumTypeTreeComposite mateTypeComposite;
	private SumMaterialComposite mateCmp;

	public SetMateSumTypeComposite(Composite parent) {
		super(parent, SWT.NONE);
		createMainArea();
	}
	
	protected void createMainArea() {
		setLayout(new FillLayout());
		
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.LEFT | SWT.HORIZONTAL);//有两个分割区
		
		mateTypeComposite = new SetMateSumTypeTreeComposite(sashForm);
		mateCmp = createMaterialPart(sashForm);
		mateCmp.setLayout(LayOutUtil.createFillGridLayout());
		sashForm.setWeights(new int[] { 15, 85 });
		mateTypeComposite.getGridTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				doMateTypeChangeListiner(event);
			}
		});
		mateTypeComposite.setFirstSelection();
	}
	/**
	 * Maps the first selected element to a filter value. A MateTagItem gives its name, a string
	 * containing "全部" gives null (no filter), and any other string gives "" (the uncategorised
	 * entry). For example, selecting the "未设置分类" row yields "".
	 */
	protected void doMateTypeChangeListiner(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		if(!(selection instanceof StructuredSelection)) {
			mateCmp.setSumTypeValue(null);
		}
		StructuredSelection strSelection = (StructuredSelection) selection;
		Object selElement = strSelection.getFirstElement();
		// An element that is neither a MateTagItem nor a String, including an empty selection,
		// leaves this default "".
		String value = "";
		if(selElement instanceof MateTagItem) {//选中了具体的材料分类
			value = ((MateTagItem)selElement).getName();
		}else if(selElement instanceof String) {//选中了 {全部材料}{未设置分类}
			String strValue = (String) selElement;
			if(strValue.contains("全部")) {//全部材料
				value = null;
			}else {
				value ="";
			}
		}
		mateCmp.setSumTypeValue(value);
	}
	
	/**
	 * Public and overridable, so a subclass can supply a different table; createMainArea then
	 * gives the result a fill grid layout.
	 */
	public SumMaterialComposite createMaterialPart(final HSimpleSashForm sashForm) {
		// 材料表格 
		return new  SumMaterialComposite(sashForm);
	}

}
