/*
 * Checks that data read from the EquipmentClipManager singleton's clipboard is a copy. After the
 * pasted equipment is renamed and the pasted list cleared, a second read still returns one
 * equipment named 挖掘机.
 */
package com.drametia.atom.cost.extend.clipboard.equipment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;

/**
 * 机械台班剪贴板：取出的数据是副本，改动它不影响剪贴板里的内容。
 */
public class EquipmentClipManagerTest {

	@Test
	public void changingPastedDataLeavesClipboardAsCopied() throws Exception {
		UserEquipment equipment = new UserEquipment();
		equipment.setName("挖掘机");
		List<Equipment> equipments = new ArrayList<Equipment>();
		equipments.add(equipment);
		EquipmentClipManager manager = EquipmentClipManager.getInstance();
		// The manager is a shared singleton, so clear whatever an earlier test left behind.
		manager.clear();
		manager.addSrcsToClipBoard(equipments);

		EquipmentClipModel pasted = manager.getDataFromClipBoard();
		pasted.getEquipments().get(0).setName("推土机");
		pasted.getEquipments().clear();

		List<Equipment> again = manager.getDataFromClipBoard().getEquipments();
		assertEquals(1, again.size());
		assertEquals("挖掘机", again.get(0).getName());
		// Leaves the shared clipboard empty for later tests.
		manager.clear();
	}
}
