/*
 * Shows FileGrid entries as a grid with whole-row selection. After a refresh it either keeps the
 * selection near its old position or moves it to a given entry, and it can return the FileGrid
 * objects of the selected rows.
 */
package com.drametia.atom.shell.yjba.selectfile;

import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FileListGridComposite extends BaseGridComposite{

	public FileListGridComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.NONE);
		
	}
	
	public void setDataViewer() {
		columnGenerator.registDataViewer(FileGrid.class, new EasyDataViewer());
		
	}
	
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// Whole-row selection makes grid.getSelection return complete rows for getSelectFile.
		grid.setCellSelectionEnabled(false);
	}
	
	
	public void refresh(FileGrid fileGrid){
		// The index is taken before the refresh, and a missing selection counts as row 0.
		int selectionIndex = grid.getSelectionIndex();
		selectionIndex = selectionIndex <0 ?0:selectionIndex;
		gridTreeViewer.refresh();
		if(fileGrid==null){
			// Clamped after removals. With three rows and row 2 selected, deleting it leaves two
			// rows and selects row 1. An empty grid gives -1.
			selectionIndex = selectionIndex>=grid.getItemCount() ? grid.getItemCount()-1:selectionIndex;
			grid.setSelection(selectionIndex);
		}else{
			// Selects the given entry instead, such as one that was just added.
			gridTreeViewer.setSelection(new StructuredSelection(fileGrid));
		}
	}
	
	public List<FileGrid> getSelectFile(){
		GridItem[] gridItems = grid.getSelection();
		// Returns null when nothing is selected. Otherwise it returns only the rows whose data is
		// a FileGrid, which may be an empty list.
		if(CollectionUtil.isEmpty(gridItems))
			return null;
		List<FileGrid> result = new ArrayList<FileGrid>();
		for(GridItem gridItem :gridItems){
			Object gData = gridItem.getData();
			if(gData instanceof FileGrid){
				result.add((FileGrid)gData);
			}
		}
		return result;
	}

}
