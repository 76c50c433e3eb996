/*
 * Keeps an ordered list of standard adjustments chosen for a quota and shows it in a grid. As an
 * ISelectionDialogReceiver it appends each StdAdjustDataModel handed to insertSelection, and a
 * double-click on a row removes that entry. Every change resets the viewer input to the same list
 * so the grid redraws. getStdAdjustDataModel returns that list itself, so callers see later
 * changes.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.util.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 加入标准换算后的换算项目
 * 
 */
public class SelectQuotaAdjustComposite extends Composite implements ISelectionDialogReceiver {
	private GridTreeViewer selectTreeViewer;
	private Grid grid;
	/**
	 * Backing list for the grid; duplicates can build up because insertSelection never checks for
	 * them.
	 */
	private List<StdAdjustDataModel> stdAdjustDataModel;
	
	public List<StdAdjustDataModel> getStdAdjustDataModel(){
		return stdAdjustDataModel;
	}

	public SelectQuotaAdjustComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		
		stdAdjustDataModel=new ArrayList<StdAdjustDataModel>();
		
		selectTreeViewer=new GridTreeViewer(this,SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		grid=selectTreeViewer.getGrid();
		grid.setLayout(new FillLayout());
		
		ColumnPropertyPersistent columnPersist=new ColumnPropertyPersistent();
		GridProperty gridProperty=columnPersist.readScheme("standardAdjustGridScheme.xml");
		
		ColumnGenerator generator=new ColumnGenerator(selectTreeViewer,gridProperty);
		generator.registDataViewer(StdAdjustDataModel.class, new QueryStdQuotaAdjustDataViewer());
		selectTreeViewer.setContentProvider(new QueryStdQuotaAdjustContentProvider());
		generator.generateColumns();
		
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(false);//禁止选择单元格
		grid.setToolTipText("双击删除换算");
		grid.setRowHeaderVisible(false);
		
		grid.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection is the double-click named in the tooltip; the grid row index
				// is used as the list index, and -1 means no row is selected.
				int index = grid.getSelectionIndex();
				if(index==-1){
					return;
				}
				stdAdjustDataModel.remove(index);
				grid.deselectAll();
				// The input is reset to the same list so the grid redraws without the removed row.
				selectTreeViewer.setInput(stdAdjustDataModel);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
		});
	}
	
	/**
	 * 清除面板
	 */
	public void clear(){
		// The list object is emptied in place, so any reference obtained from
		// getStdAdjustDataModel sees it emptied too.
		stdAdjustDataModel.clear();
		selectTreeViewer.setInput(stdAdjustDataModel);
	}

	@Override
	public Composite getCurrentComposite() {
		// Returns the grid, not this composite.
		return grid;
	}

	@Override
	public int insertSelection(Object element,
			OperationType operationType) {
		// Anything other than a StdAdjustDataModel is ignored; the result is 0 either way.
		if(element instanceof StdAdjustDataModel){
			StdAdjustDataModel stdAdjustDataModel=(StdAdjustDataModel)element;
			this.stdAdjustDataModel.add(stdAdjustDataModel);
			selectTreeViewer.setInput(this.stdAdjustDataModel);
		}
		return 0;
	}

}
