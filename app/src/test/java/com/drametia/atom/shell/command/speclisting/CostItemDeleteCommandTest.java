/*
 * Two quotas built in one project share material C1. The ID path of the unit project owning each
 * quota goes into the material's apply range. One command deletes both quotas, and undo must bring
 * back both range entries.
 */
package com.drametia.atom.shell.command.speclisting;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 一次删除两个单位工程中用同一材料的定额，撤销后材料的适用范围完整复原。
 */
public class CostItemDeleteCommandTest {

	@Test
	public void undoRestoresTheWholeApplyRange() {
		CalcTestEnv.init();
		final Project project = new Project();
		Quota first = CalcTestEnv.listingWithQuota(project, "10", "2");
		Material mate = CalcTestEnv.content(first, "C1", "C", 100, "1");
		Quota second = CalcTestEnv.listingWithQuota(project, "10", "2");
		Content content = new Content();
		second.add(content);
		content.setMaterial(mate);
		content.setQtyExpr("1");
		// Ranges are the ID paths of the owning unit projects. Deleting a quota takes away the
		// range of its unit.
		String range1 = ((UnitProject) first.getOwnerByClass(UnitProject.class)).getIDPath();
		String range2 = ((UnitProject) second.getOwnerByClass(UnitProject.class)).getIDPath();
		mate.addApplyRange(range1);
		mate.addApplyRange(range2);
		// The command runs with the project open as active. The helper is removed in finally so a
		// failed assertion does not leave it registered for later tests.
		ProjectHelper helper = CalcTestEnv.openAsActive(project);
		try {
			CostItemDeleteCommand<BaseItem> command = new CostItemDeleteCommand<BaseItem>(Arrays.<BaseItem>asList(first, second));
			command.execute();
			// With both quotas gone the range is empty. Undo must bring back both paths, not only
			// the last one removed.
			assertEquals(0, mate.getApplyRange().size());
			command.undo();
			assertEquals(new HashSet<String>(Arrays.asList(range1, range2)), mate.getApplyRange());
		} finally {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
		}
	}
}
