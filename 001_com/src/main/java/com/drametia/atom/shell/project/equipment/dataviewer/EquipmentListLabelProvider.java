/*
 * Column label provider for the equipment grid. MateEquipment rows, and the "人材机中的设备" group row
 * that holds them, get the grid's uneditable background colour. Every other background and all
 * labels come from DefaultColumnLabelProvider.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.shell.project.equipment.VirtualEquipment;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class EquipmentListLabelProvider extends DefaultColumnLabelProvider {

	public EquipmentListLabelProvider(String fieldName,
			Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drametia.basic.ui.grid.DefaultColumnLabelProvider#getBackground(java.lang.Object)
	 */
	@Override
	public Color getBackground(Object element) {
		if(element instanceof MateEquipment || isVirtualMateEquipment(element))
			return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);	
		else
			return super.getBackground(element);
	}
	
	/**
	 * Returns true only for a VirtualEquipment whose name is exactly "人材机中的设备"; any other element
	 * or group name gives false.
	 */
	private boolean isVirtualMateEquipment(Object element)
	{
		if(!(element instanceof VirtualEquipment))
			return false;
		
		if("人材机中的设备".equals(((VirtualEquipment)element).getName()))
			return true;
		
		return false;
	}
}
