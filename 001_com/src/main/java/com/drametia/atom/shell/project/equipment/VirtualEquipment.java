/*
 * Holds one group row for the equipment grid: a type name and the equipment listed under it.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.cost.business.project.equipment.Equipment;

import java.util.List;

/**
 * 视图显示用对象
 *
 */
public class VirtualEquipment {

	/**
	 * Group names for equipment taken from the labour, material and machine data and for equipment
	 * added by the user.
	 */
	public static final String MATE_EQUIPMENT_TYPE = "人材机中的设备";
	public static final String USER_EQUIPMENT_TYPE = "用户添加的设备";
	
	// 设备类型
	private String name;
	// 设备列表
	private List<? extends Equipment> equipments;
	private boolean equipPurchase;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<? extends Equipment> getEquipments() {
		return equipments;
	}
	
	public void setEquipments(List<? extends Equipment> equipments) {
		this.equipments = equipments;
	}
}
