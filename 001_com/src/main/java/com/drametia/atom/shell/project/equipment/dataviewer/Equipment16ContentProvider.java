/*
 * Keeps only the top-level VirtualEquipment groups whose name equals the system-equipment literal.
 * The inherited EquipmentContentProvider supplies their children.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.shell.project.equipment.VirtualEquipment;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统设备表（16 造价）：只显示“人材机中的设备”分类及其设备，用户添加的设备在用户设备表中。
 */
public class Equipment16ContentProvider extends EquipmentContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// A non-List input, or a list with no matching group, gives an empty table.
		if (inputElement instanceof List) {
			List<Object> groups = new ArrayList<Object>();
			for (Object element : (List<?>) inputElement) {
				if (element instanceof VirtualEquipment
						&& "人材机中的设备".equals(((VirtualEquipment) element).getName())) {
					groups.add(element);
				}
			}
			return groups.toArray();
		}
		return new Object[0];
	}
}
