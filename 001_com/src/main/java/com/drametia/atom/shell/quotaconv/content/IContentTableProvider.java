/*
 * Content-table operations that callers use without depending on the concrete composite: reading
 * the selection, the viewer and the quota, refreshing, and reaching the grid control.
 */
package com.drametia.atom.shell.quotaconv.content;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.BaseGridComposite;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public interface IContentTableProvider {

	public List<Material> getSelectMaterials();

	public GridTreeViewer getGridViewer();
	
	public Quota getQuota();

    /**
     * Reloads the data and notifies any dependent views.
     */
    void performRefresh  ();
	
	public BaseGridComposite getControl();
	
}
