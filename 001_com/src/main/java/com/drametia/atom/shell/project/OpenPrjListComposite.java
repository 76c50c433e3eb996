/*
 * Shows a checkable grid of ProjectDataModel rows; every row is ticked as soon as input is set,
 * and the ticked rows are read back through getSelectPdm. A custom data viewer turns the
 * "filePath" column into the folder joined with the file name, and a common content provider feeds
 * the rows. A label with a separator forms the top part, and there is no bottom part.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 打开工程列表
 */
public class OpenPrjListComposite  extends  BaseGridComposite{

	public OpenPrjListComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(ProjectDataModel.class, new EasyDataViewer(){

			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				// Only "filePath" is rewritten: folder "work" and file "a.prj" give "work/a.prj"
				// on a system using "/" as separator. Every other field falls back to the default
				// viewer.
				if("filePath".equals(fieldName)){
					ProjectDataModel pdm = (ProjectDataModel)obj;
					File file = new File(pdm.getFilePath(),pdm.getFileName());
					return file.getPath();
				}
				 
				return super.getFieldValue(obj, fieldName);
			}
			
		});
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider()); 
	}

	@Override
	protected void buildGridTreeViewer(Composite cmpContainer) {
		super.buildGridTreeViewer(cmpContainer);
		// Turns off per-cell selection, so selection works on whole rows rather than single cells.
		grid.setCellSelectionEnabled(false);
	}

	@Override
	public Control createTopPart(Composite parent) {
		Composite cmpContainer = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout(2,false);
		cmpContainer.setLayout(layout);
		createLabel(cmpContainer, "请选择需要保存的工程");
		WidgetFactory.createHorizontalSeparator(cmpContainer).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cmpContainer;
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		
		return null;
	}

	@Override
	public void setInput(Object data) {
		super.setInput(data);
		if(grid.getItemCount()==0)
			return;
		for(GridItem gItem:grid.getItems()){
			// Every project starts ticked, so saving all open projects needs no extra clicks.
			gItem.setChecked(true);
		}
	}
	
	public List<ProjectDataModel> getSelectPdm(){
		List<ProjectDataModel> result = new ArrayList<ProjectDataModel>();
		if(grid.getItemCount()==0)
			return result;
		for(GridItem gItem:grid.getItems()){
			if(!gItem.getChecked()){
				continue;
			}
			Object grdData = gItem.getData();
			// Only rows carrying a ProjectDataModel are returned; any other row is skipped even
			// when ticked.
			if(grdData instanceof ProjectDataModel){
				result.add((ProjectDataModel)grdData);
			}
		}
		return result;
	}
	
}
