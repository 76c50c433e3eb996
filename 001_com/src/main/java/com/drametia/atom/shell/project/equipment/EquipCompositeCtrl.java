/*
 * Applies equipment changes to the project that owns a cost item, and reads that item's equipment
 * totals. Each operation casts costItem.getRoot() to Project, works through its EquipmentList
 * scoped to costItem, and recalculates the whole project after any change.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;

import java.util.List;

/**
 * 用户设备界面控制类
 *
 */
public class EquipCompositeCtrl {

	/**
	 * Scopes every operation and supplies the root project. Replacing it with setCostItem
	 * redirects later calls.
	 */
	private CostItem costItem;

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	public EquipCompositeCtrl(CostItem costItem) {
		this.costItem = costItem;
	}

	/**
	 * 删除用户设备
	 */
	public void removeUserEquip(List<UserEquipment> list) {
		Project project = (Project) this.costItem.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		for (UserEquipment equipment : list) {
			equipmentList.removeUserEquipment(costItem, equipment);
		}
		// Recalculates once after all removals rather than after each one.
		recalc();
	}

	public void recalc() {
		Project project = (Project) this.costItem.getRoot();
		project.calc();
	}

	/**
	 * 获取价格
	 */
	public ValueSet getPriceValueSet() {
		Project project = (Project) this.costItem.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		return equipmentList.getTotalValueSet(costItem);
	}

	/**
	 * 获取审核价格
	 */
	public ValueSet getAuditPriceValueSet() {
		Project project = (Project) this.costItem.getRoot();
		EquipmentList equipmentList = project.getEquipmentList();
		return equipmentList.getAuditTotalValueSet(costItem);
	}

	/**
	 * 添加用户设备
	 */
	public void addUserEquip(UserEquipment equipment) {
		Project project = (Project) this.costItem.getRoot();
		project.getEquipmentList().addUserEquipment(costItem, equipment);
		recalc();
	}

	/**
	 * 批量增加用户设备
	 */
	public void batchAddUserEquip(List<UserEquipment> equipments) {
		Project project = (Project) this.costItem.getRoot();
		for (UserEquipment userEquipment : equipments) {
			project.getEquipmentList().addUserEquipment(costItem, userEquipment);
			// Each added item sends an audit-recalculation notice before the single project
			// recalc.
			userEquipment.notifyAuditCalc(IMessage.MsgType.UPMSG_TYPE);
		}
		recalc();
	}

	/**
	 * 批量插入设备
	 */
	public boolean batchInserUserEquip(List<UserEquipment> equipments, UserEquipment startUserEquip) {
		Project project = (Project) this.costItem.getRoot();
		// Recalculates only when something was inserted. The return value tells the caller whether
		// any equipment went in.
		int insertCount = project.getEquipmentList().insertUserEquipments(costItem, equipments, startUserEquip);
		if (insertCount > 0) {
			recalc();
			return true;
		} else {

			return false;
		}
	}
}
