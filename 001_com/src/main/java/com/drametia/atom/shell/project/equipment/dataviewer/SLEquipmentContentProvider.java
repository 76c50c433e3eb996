/*
 * Flattens the grouped equipment input into a single-level list. The "人材机中的设备" group is dropped,
 * and every other group's children, as returned by the inherited getChildren, are appended in
 * input order.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.shell.project.equipment.VirtualEquipment;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class SLEquipmentContentProvider extends EquipmentContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof List)
		{
			List<Object> childs = new ArrayList<Object>();
			@SuppressWarnings("unchecked")
			List<VirtualEquipment> lstCostItems = (List<VirtualEquipment>)inputElement;
			for (VirtualEquipment virtualEquipment : lstCostItems) {
				if("人材机中的设备".equals(virtualEquipment.getName()))
					continue;
				
				// Through getChildren the "用户添加的设备" group still contributes its placeholder row.
				// For example, a group of two items followed by the user group with one item
				// yields four rows, the last being the placeholder.
				Object[] children = getChildren(virtualEquipment);
				if(CollectionUtil.isEmpty(children))
					continue;
				
				for (Object object : children) {
					childs.add(object);
				}
			}
			return childs.toArray();
		}

		return new Object[0];
	}
}
