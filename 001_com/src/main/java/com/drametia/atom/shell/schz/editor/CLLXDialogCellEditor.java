/*
 * Grid cell editor that edits a Material's mate tag through a checkbox tree popup. setMaterial
 * must be called before the popup opens, and the parent composite must be a Grid. On OK, the
 * chosen value is written straight to the Material and the optional refresh handler is called.
 */
package com.drametia.atom.shell.schz.editor;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.MateTagItem;
import com.drametia.atom.cost.business.listing.MateTagUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CLLXDialogCellEditor extends DialogCellEditorEx {
	
	private IRefreshable handler;
	
	private Material material;
	
	private Composite parent;
	
	protected String iniValue;
	
	public CLLXDialogCellEditor(Composite parent) {
		super(parent);
		this.parent = parent;
	}

	public void setRefreshHandler(IRefreshable handler){
		this.handler = handler;
	}
	
	/**
	 * Collects the names of the project's mate tags, or returns an empty list when the material's
	 * root is not a Project or the project has no tags.
	 */
	private List<String> getOptions(){
		List<String> opt = new ArrayList<>();
		IBaseItem root = material.getRoot();
		if(root instanceof Project){
			Project project = (Project) root;
			List<MateTagItem> mateTags = MateTagUtil.getProjectMateTags(project);
			if(!CollectionUtil.isEmpty(mateTags)){
				for(MateTagItem tag : mateTags)
					opt.add(tag.getName());
				return opt;
				
			}
		}
		return opt;
	}
	
	protected Object openDialogBox(Control cellEditorWindow) {
		iniValue = this.material.getMateTag();
		Grid grid = (Grid) parent;
		boolean customToolTip = grid.isCustomToolTip();
		// Custom grid tooltips are turned off while the popup is open, and the earlier setting is
		// restored afterwards whether or not OK was pressed.
		grid.setCustomToolTip(false);
		SCHZChkBoxPopTreeDialog dialog = new SCHZChkBoxPopTreeDialog(cellEditorWindow.getParent().getShell(),getOptions(),iniValue,null);
		IOSSupportService osSevice = ServiceFactory.createService(IOSSupportService.class);
		Rectangle rect = osSevice.getWindowRect(this.getControl());
		Rectangle editorbound = getControl().getBounds();
		dialog.setLocation(new Point(rect.x, rect.y + editorbound.height));
		if (dialog.open() == Window.OK) {
			String scTypeStr = dialog.getValue();
			this.material.setMateTag(scTypeStr);
			if (handler != null) {
				handler.performRefresh();
			}
		}
		grid.setCustomToolTip(customToolTip);

		// Returns null because the edit is applied to the Material directly, not through the cell
		// editor's value.
		return null;
	}
	

	public void setMaterial(Material material) {
		this.material = material;
	}
	
	
}
