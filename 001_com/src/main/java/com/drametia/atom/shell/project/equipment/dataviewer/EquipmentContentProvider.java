/*
 * Supplies a two-level tree to a JFace viewer: the input list of VirtualEquipment groups forms the
 * top level, and each group's equipment list forms its children. Two group names get special
 * handling. The group named "人材机中的设备" has children only when its list is non-empty, and the group
 * named "用户添加的设备" gets a trailing GridItemCreator placeholder row. getChildren relies on
 * hasChildren to reject non-group elements before casting, and getParent always returns null.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.project.equipment.VirtualEquipment;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class EquipmentContentProvider
		implements
			ITreeContentProvider
{

	public EquipmentContentProvider()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
	{
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	@SuppressWarnings("rawtypes")
	public boolean hasChildren(Object element)
	{
		if(!(element instanceof VirtualEquipment))
		{
			return false;
		}

		VirtualEquipment virtualEquipment = (VirtualEquipment)element;
		// Every group other than "人材机中的设备" counts as having children even when its list is empty.
		if(!"人材机中的设备".equals(virtualEquipment.getName()))
			return true;

		// 人材机中的设备个数为零，不显示
		return !CollectionUtil.isEmpty(virtualEquipment.getEquipments());
	}

	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement)
	{
		if(inputElement instanceof List)
		{
			List<? extends VirtualEquipment> lstCostItems = (List<? extends VirtualEquipment>)inputElement;
			return lstCostItems.toArray();
		}

		return new Object[0];
	}

	public Object[] getChildren(Object parentElement)
	{
		// hasChildren screens out anything that is not a VirtualEquipment, which keeps the cast
		// below from failing.
		if(!hasChildren(parentElement))
			return new Object[0];

		VirtualEquipment virtualEquipment = (VirtualEquipment)parentElement;
		List<? extends Equipment> equipments = virtualEquipment.getEquipments();
		if(!"用户添加的设备".equals(virtualEquipment.getName()))
			return equipments.toArray();

		// 用户添加的设备分类，末尾追加一个模拟子节点，用于添加行
		return getUserEquipmentChildren(equipments);
	}

	private Object[] getUserEquipmentChildren(List<? extends Equipment> equipments)
	{
		// 模拟子节点，用于添加设备
		GridItemCreator creator = new GridItemCreator(new EquipModel());
		// Example: two equipments give a three-slot array with the placeholder in slot 2, while an
		// empty list gives only the placeholder.
		if(equipments.size() <= 0)
			return new Object[] {creator};
		Object[] objs = new Object[equipments.size() + 1];
		for(int i = 0; i < equipments.size(); i++)
		{
			objs[i] = equipments.get(i);
		}
		objs[equipments.size()] = creator;
		return objs;
	}

	public Object getParent(Object element)
	{
		return null;
	}
}
