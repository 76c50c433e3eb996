/*
 * Grid composite that shows a tree of GJMBTreeNode rows and, when a row is selected, hands that
 * row's node to a linked GJMBComposite. The content provider and data viewer it registers supply
 * each node's children and cell values. The selection listener added in the constructor does
 * nothing until setGjmbCmp has supplied a target.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GJMBQuotaGridCmp extends BaseGridComposite {
	private GJMBComposite gjmbCmp;

	public GJMBQuotaGridCmp(Composite parent,int style,String cfgname) {
		super(parent,cfgname,style);
		addGridEvent();
	}
	
	private void addGridEvent(){
		grid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(CollectionUtil.isEmpty(grid.getSelection())){ return; };
				// Only the first selected item is used, and rows whose data is not a GJMBTreeNode
				// are ignored.
				GridItem gridItem = grid.getSelection()[0];
				Object data =gridItem.getData();
				if(!(data instanceof GJMBTreeNode) || gjmbCmp == null){
					return;
				}	
				GJMBTreeNode node = (GJMBTreeNode) data;
				gjmbCmp.setNode(node);
			}
		});
	}
	
	protected void buildGridTreeViewer(Composite parent){
		super.buildGridTreeViewer(parent);
		// Turning cell selection off makes a click select the whole row, which is what the
		// listener reads through getSelection.
		grid.setCellSelectionEnabled(false);
	}
	
	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(GJMBTreeNode.class, new GJMBTreeNodeDataViewer());
	}
	
	public void setContentProvider(){
		gridTreeViewer.setContentProvider(new GJMBTreeNodeContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	public void setGjmbCmp(GJMBComposite gjmbCmp) {
		this.gjmbCmp = gjmbCmp;
	}

}
