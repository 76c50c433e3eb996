/*
 * Contract for a tab backed by a nebula Grid: it builds its control from a parameter, refreshes
 * it, handles double clicks by operation type, exposes properties and reports selected elements.
 */
package com.drametia.atom.shell.extensionpoint;

import com.drametia.basic.ui.util.OperationType;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;

public interface IViewTabExtend {
	
	public void createTabItemControl(Object parameter);
	
	public Grid getControlGrid();
	
	public void doDoubleClickAction(OperationType opType);
	
	public void refreshControl();
	
	public Object getProperty(String fieldName);
	
	public void setProperty(Object parameter);
	
	public List<Object> getSelectedElements();
}
