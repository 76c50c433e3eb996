/*
 * Project tree built on its own scheme, with cell editing switched off and no bottom part. The
 * name column is labelled by ProjectTreeGridLabelProvider and stretches to the grid's client width
 * on every resize. The first selection goes to the first grid item holding a GrpListing or
 * SpecListing.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.shell.frame.project.ProjectTreeGridLabelProvider;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 设置指标分析统计的工程树
 */
public class SetListingFeatureTreeComposite extends ExportYJBAProjectTreeComposite {

	private static final String SCHEME = "yjbaListingTreeScheme.xml";
	/**
	 * @param parent
	 */
	public SetListingFeatureTreeComposite(Composite parent,
			IYJBAUnitSelectListener unitChangeListener, Project project) {
		super(parent, unitChangeListener, project,SCHEME);
	}

	@Override
	public void iniTreeSelection() {
		// Walks the items in grid order and selects the first match only. When nothing matches,
		// the selection is left as it is.
		GridItem[] items=grid.getItems();
		for(int i=0;i<items.length;i++){
			GridItem item=items[i];
			Object obj=item.getData();
			if(obj instanceof GrpListing || obj instanceof SpecListing){
				gridTreeViewer.setSelection(new StructuredSelection(obj));
				break;
			}
		}
	}

	@Override
	protected void addGridEdittingSupport() {

	}

	@Override
	protected void setProjectTreeLabelProvider() {
        GridViewerColumn viewerColumn = getColumnGenerator().getColumnViewers().get("name");
        viewerColumn.setLabelProvider(new ProjectTreeGridLabelProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public void configNameColumn() {
        // Each resize sets the name column to the full client-area width, so it keeps filling the
        // grid as the dialog changes size.
        grid.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                getNameColumn().setWidth(grid.getClientArea().width);
            }
        });
	}

}
