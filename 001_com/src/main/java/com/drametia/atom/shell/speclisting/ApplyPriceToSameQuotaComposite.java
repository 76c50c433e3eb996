/*
 * Base grid composite for the left and right apply-price panels. The constructor sets a fill
 * layout, and createGridPart turns off the grid's own checkbox painting. A small listener list
 * carries PRO_SELECT events: the left panel fires them through firePropertyListener, and the right
 * panel receives them as a listener. setProject copies the unit-cost and quota calc-type flags
 * from the project and shows the audit price column for a project under audit.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.BaseGridComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 使用到相同定额的项， 应用到具体的定额。
 */
public class ApplyPriceToSameQuotaComposite extends BaseGridComposite {
	/**
	 * Property name of the event sent when the left selection changes.
	 */
	public static final String PRO_SELECT = "PRO_SELECT";// 选择变化
	protected Project project;
	protected boolean isUnitCost;
	protected boolean calTypeQuota;

	public ApplyPriceToSameQuotaComposite(Composite parent, String schemeName) {
		super(parent, schemeName, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		GridLayoutFactory.fillDefaults().applyTo(this);
	}

	/**
	 * Add refuses duplicates, and listeners are called in the order added.
	 */
	private List<IPropertyChangeListener> listeners = new ArrayList<>();

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Same as addPropertyChangeListener.
	 */
	public void addCompositePropertyChangeListener(IPropertyChangeListener listener) {
		addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	public void firePropertyChangeListener(PropertyChangeEvent event) {
		for (IPropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}

	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		Grid grid = this.getGrid();
		grid.setPaintCheckBox(false);
	}

	/**
	 * The quota travels as the event source, which is what receivers read; the old and new values
	 * are placeholders.
	 */
	public void firePropertyListener(Object srcQuota, String propertyName) {
		this.firePropertyChangeListener(new PropertyChangeEvent(srcQuota, propertyName, "", ""));
	}

	/**
	 * A null project is stored but leaves the flags as they were. The audit price column is found
	 * by its id, and if the scheme has no such column nothing happens.
	 */
	public void setProject(Project project) {
		this.project = project;
		if (project == null)
			return;
		this.isUnitCost = project.isUnitCost();
		this.calTypeQuota = project.isQuotaCalcType();
		boolean isInAuditing = project.isInAuditing();
		if (isInAuditing) {
			GridViewerColumn gridViewerColumn = this.columnGenerator.getColumnViewers()
					.get("audit.auditPrice");
			if (gridViewerColumn == null)
				return;
			gridViewerColumn.getColumn().setVisible(true);
		}
	}

	public Project getProject() {
		return project;
	}

}
