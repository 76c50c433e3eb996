/*
 * Shows a read-only grid of the project's material list, narrowed to the materials linked to one
 * labour price-difference item. The filter keeps a Material only when its compare type matches the
 * item's code and the absolute quantity for the spec listing is above MIN_QTY. When the difference
 * type is "xm", the filter compares the xm compare type instead, and the xmComparePrice column is
 * shown. createDialogArea builds the grid first and then sets the input from the spec listing's
 * root Project.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.shell.project.material.MaterialFilter;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 人工价差 相关材料弹框
 *
 */
public class RGJCMaterialDialog extends CommonDialog {
	/**
	 * An inner, non-static class, so the filter reads the dialog's rgDiffType field each time it
	 * compares.
	 */
	private class RGJCMaterialFilter  extends MaterialFilter{

		private String rgjcCode;
		public RGJCMaterialFilter(MaterialFilterType type,Object val,String rgjcCode) {
			super(type,val);
			this.rgjcCode = rgjcCode;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Non-Material elements are always rejected. The quantity is compared by absolute
			// value, so a quantity of -2 passes whenever 2 exceeds MIN_QTY.
			if(element instanceof Material){
				Material m = (Material) element;
				if(rgjcCode!=null&&rgjcCode.equals(getCompareType(m))){
					if(Math.abs(m.getAllQty(id))>MIN_QTY){
						return true;
					}
				}
			}
			return false;
		}

		private String getCompareType(Material m) {
			if("xm".equals(rgDiffType)){
				return m.getXmCompareType();
			}
			return m.getCompareType();
		}	
	}


	private BaseGridComposite abstractGridComposite;
	private SpecListing specListing;
	private RGPriceDiffSumItem rgItem;
	private String rgDiffType;

	public RGJCMaterialDialog(Shell parentShell,SpecListing specListing,String type,
			RGPriceDiffSumItem rgItem) {
		super(parentShell);
		this.rgDiffType = type;
		this.specListing = specListing;
		this.rgItem = rgItem;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createButtonBar(parent);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		createGridPart(cmpContainer);
		setInput();
		return cmpContainer;
	}
	
	private void setInput(){
		// If the root is not a Project, no input is set and the grid stays empty.
		IBaseItem root = specListing.getRoot();
		if(root instanceof Project){
			Project project = (Project) root;
			abstractGridComposite.setInput(project.getMaterialList());
		}
	}
	
	private void createGridPart(Composite parent) {
		// setDataViewer registers a MaterialDataViewer for Material rows and attaches the filter.
		// Both are given the spec listing's id, so quantities are read for that listing.
		abstractGridComposite = new BaseGridComposite(parent, "readOnlyMaterialGridScheme.xml",SWT.NONE  ) {
			
			@Override
			public void setDataViewer() {
				MaterialDataViewer materialDataViewer = new MaterialDataViewer();
				materialDataViewer.setId(specListing.getId());
				// The filter type and value are null because the overridden select method does not
				// use them.
				RGJCMaterialFilter rgjcMaterialFilter=new RGJCMaterialFilter(null,null,rgItem.getCode());
				rgjcMaterialFilter.setId(specListing.getId());
				gridTreeViewer.addFilter(rgjcMaterialFilter);
				columnGenerator.registDataViewer(Material.class, materialDataViewer);
			}
			
			@Override
			public void setContentProvider() {
				gridTreeViewer.setContentProvider(new MaterialContentProvider());
			}
			
			@Override
			public Composite createTopPart(Composite parent) {
				// Returning null for the top and bottom parts leaves only the grid.
				return null;
			};
			
			@Override
			public Composite createBottomPart(Composite parent) {
				return null;
			}
			
			@Override
			public void createGridPart(Composite parent) {
				super.createGridPart(parent);
				GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("xmComparePrice");
				// Hides the xmComparePrice column for every type except "xm".
				if(!"xm".equals(rgDiffType)){
					gridViewerColumn.getColumn().setVisible(false);
				}
			}
		};
		abstractGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 400);
	}
	
	@Override
	protected void okPressed() {
		super.okPressed();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		// The title is the item's name followed by "相关材料".
		newShell.setText(rgItem.getName()+"相关材料");
		super.configureShell(newShell);
	}
}
