/*
 * Adds a main-material ("Z") content to a quota named 钢筋 with the ADD option. After the first
 * execute and again after undo and execute, the first item must not take part in percentage
 * calculation, so redo must rebuild the content with the same flag.
 */
package com.drametia.atom.shell.command.speclisting;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;

/**
 * 按定额名称添加主材含量，撤销再重做后，新含量与首次添加时一样不参与百分比计算。
 */
public class AddcontentByOptionCommandTest {

	@Test
	public void redoneMainMaterialContentKeepsItsCalcPercentFlag() {
		// The calculation environment is set up before any quota is built.
		CalcTestEnv.init();
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "10", "2");
		quota.setName("钢筋");
		AddcontentByOptionCommand command = new AddcontentByOptionCommand(quota, ModifyZCOrSBUtil.UseOption.ADD, "Z");
		command.execute();
		assertFalse(((Content) quota.getItem(0)).isCalcPercent());
		command.undo();
		command.execute();
		assertFalse(((Content) quota.getItem(0)).isCalcPercent());
	}
}
