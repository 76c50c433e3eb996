/*
 * A quota has two main materials, Z1 and Z2. The command copies the quota name 钢筋 onto the one at
 * index 1; undo must restore Z2's name and Z1 must never change.
 */
package com.drametia.atom.shell.command.speclisting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

/**
 * 定额有两条主材，把定额名称同步到第二条补充主材，撤销后第二条的名称复原，第一条不动。
 */
public class SyncQuotaNameToBCMateCommandTest {

	@Test
	public void undoRestoresTheEditedContent() {
		CalcTestEnv.init();
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "10", "2");
		Material first = CalcTestEnv.content(quota, "Z1", "Z", 10, "1");
		Material second = CalcTestEnv.content(quota, "Z2", "Z", 20, "1");
		// Index 1 is the second main material of type "Z", the one created with name Z2.
		SyncQuotaNameToBCMateCommand command = new SyncQuotaNameToBCMateCommand(quota, 1, "钢筋", "Z");
		command.execute();
		assertEquals("钢筋", second.getName());
		command.undo();
		assertEquals("Z2", second.getName());
		assertEquals("Z1", first.getName());
	}
}
