/*
 * Flattens the equipment of every user-added group in a List input into one level of rows.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.shell.project.equipment.VirtualEquipment;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户设备表（16 造价）：“用户添加的设备”分类下的设备平铺为一层，不含分类行和添加行。
 */
public class UserEquipment16ContentProvider extends EquipmentContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		List<Object> equipments = new ArrayList<Object>();
		if (inputElement instanceof List) {
			for (Object element : (List<?>) inputElement) {
				if (element instanceof VirtualEquipment
						&& "用户添加的设备".equals(((VirtualEquipment) element).getName())
						&& ((VirtualEquipment) element).getEquipments() != null) {
					// Several groups with that name are merged in input order; a group whose
					// equipment list is null is skipped.
					equipments.addAll(((VirtualEquipment) element).getEquipments());
				}
			}
		}
		return equipments.toArray();
	}

	@Override
	public boolean hasChildren(Object element) {
		// No row ever expands, so the inherited child lookup never shows in this table.
		return false;
	}
}
