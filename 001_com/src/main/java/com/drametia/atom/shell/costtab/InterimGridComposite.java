/*
 * Shows interim cost items in a grid and lets the user add a preset set of named items or delete
 * selected rows. setDataViewer registers the cost-detail viewer for InterimCostItem rows before
 * handing over to the superclass's registration. The add button reads the grid's current input and
 * inserts one or two named items through DayWorkItemInsertAndReplaceUtil, depending on
 * CostQuotaUtil.is13CostQuota. It then refreshes the grid. Deletion is handed to
 * CostTabDetailUtil, limited to InterimCostItem.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.project.extend.CostDetail;
import com.drametia.atom.cost.business.project.extend.InterimCostItem;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.speclisting.DayWorkItemInsertAndReplaceUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ComOherCostDetailDataViewer;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class InterimGridComposite extends CommOtherDetailGridComposite{

	public InterimGridComposite(Composite parent, String schemeName, FlatCostTabMainComposite topComposite) {
		super(parent, schemeName,topComposite);
	}
	@Override
	public void setDataViewer() {
		// The viewer is built for FlatCostTab but registered for InterimCostItem rows.
		comOtherCostDataViewer = new ComOherCostDetailDataViewer(FlatCostTab.class);
		columnGenerator.registDataViewer(InterimCostItem.class, comOtherCostDataViewer);
		super.setDataViewer();
	}
	/**
	 * 创建内容视图的底部
	 */
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginWidth = 5;
		// Two columns place the add button and the control from createDelButton side by side.
		layout.numColumns = 2;
		composite.setLayout(layout);
		//创建添加，暂列，裕量 等费用项
		createAddYCJKXTZLF(composite);
		//创建删除按钮
		createDelButton(composite);
		return composite;
	}
	/**
	 * 添加暂列 裕量 等项目
	 * @param composite
	 */
	private void createAddYCJKXTZLF(Composite composite){
		Button btnZLF = new Button(composite,SWT.NONE);
		btnZLF.setText("添加默认项目");
		btnZLF.addSelectionListener(buildZLFSelection());
	}
	
	private SelectionListener buildZLFSelection(){
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				createDefInterimItem();				
			}
		};
	}
	
	private void createDefInterimItem(){
		Object input = gridTreeViewer.getInput();
		// Only a CostDetail input can receive items; a null or any other input makes the click do
		// nothing.
		if(!(input instanceof CostDetail)){
			return ;
		}
		// The quota check picks the set: the matching branch inserts two named items, the other
		// branch inserts one.
		if(CostQuotaUtil.is13CostQuota((CostItem)input)){
			createIntermItem(input, "远程监控费暂列金额");
			createIntermItem(input, "设计变更现场签证暂列金额");
		}
		else{
			createIntermItem(input, "远程监控系统租赁费");
		}
		
		// One refresh after all inserts, so the new rows appear together.
		GridUtil.refreshGrid(gridTreeViewer);
	}
	private void createIntermItem(Object input, String name){
		// A fresh creator bound to the same CostDetail is made for each inserted name.
		GridItemCreator creator = new GridItemCreator((CostDetail)input);
		DayWorkItemInsertAndReplaceUtil.insertDataViaInput(creator, name);
	}
	@Override
	protected void doDelete(GridItem[] selectedCells) {
		// Only InterimCostItem rows among the selected cells are targeted for deletion.
		CostTabDetailUtil.deleteItem(InterimCostItem.class,selectedCells);
	}
}
