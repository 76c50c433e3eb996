package com.drametia.atom.cost.extend.clipboard.equipment;

import com.drametia.atom.cost.business.project.equipment.Equipment;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description: 机械台班剪贴板对象模型
 * 
 */
public class EquipmentClipModel implements Cloneable {

	/**
	 * 机械台班列表对象
	 */
	private List<Equipment> equipments = new ArrayList<Equipment>();

	/**
	 * @return the equipments
	 */
	public List<Equipment> getEquipments() {
		return equipments;
	}

	/**
	 * 构造函数
	 * 
	 * @param equipments
	 */
	public EquipmentClipModel(List<Equipment> equipments) {
		// The given list is stored as is, not copied, and may be null.
		this.equipments = equipments;
	}

	/**
	 * @description:克隆对象。 <br>
	 * @return EquipmentClipModel
	 */
	@Override
	protected EquipmentClipModel clone() throws CloneNotSupportedException {
		// The clone holds its own list of cloned equipment, so changes to it do not reach the original.
		EquipmentClipModel clipModel = (EquipmentClipModel) super.clone();
		if (equipments != null) {
			clipModel.equipments = new ArrayList<Equipment>();
			for (Equipment equipment : equipments) {
				clipModel.equipments.add(equipment.clone());
			}
		}
		return clipModel;
	}

}
