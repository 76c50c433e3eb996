/*
 * Builds an equipment list with one system and one user equipment and turns it into
 * VirtualEquipment rows with VirtualEquipmentGenerator. The same rows are fed to the system and
 * user content providers. The system provider should show only the 人材机中的设备 group, with the system
 * equipment as its child. The user provider should list the user equipment flat, with no children.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.shell.project.equipment.VirtualEquipment;

import java.util.List;

import org.junit.Test;

/**
 * 16 造价的设备表：系统设备表只列“人材机中的设备”分类及其设备，用户设备表把用户添加的设备平铺为一层。
 */
public class Equipment16ContentProviderTest {

	@Test
	public void systemAndUserTablesSplitTheGroups() {
		Project project = new Project();
		EquipmentList equipmentList = project.getEquipmentList();
		MateEquipment mateEquip = new MateEquipment();
		equipmentList.addSysEquipment(mateEquip);
		UserEquipment userEquip = new UserEquipment();
		equipmentList.addUserEquipment(project, userEquip);
		// Both providers read this one generated list, so the split between system and user rows
		// comes from the providers and not from separate inputs.
		List<VirtualEquipment> input = new VirtualEquipmentGenerator().genVirtualEquipments(equipmentList, project);

		Equipment16ContentProvider sys = new Equipment16ContentProvider();
		Object[] groups = sys.getElements(input);
		assertEquals(1, groups.length);
		assertEquals("人材机中的设备", ((VirtualEquipment) groups[0]).getName());
		assertArrayEquals(new Object[] { mateEquip }, sys.getChildren(groups[0]));

		UserEquipment16ContentProvider user = new UserEquipment16ContentProvider();
		assertArrayEquals(new Object[] { userEquip }, user.getElements(input));
		assertEquals(false, user.hasChildren(userEquip));
	}
}
