/*
 * Runs listing-table commands through the shared CommandHistoryManager and checks execute, undo
 * and redo. A quantity coefficient set on a listing must also reach the quota beneath it, and
 * dividing is the inverse of multiplying. Moving a row up must reverse on undo, and the last row
 * cannot move down. Cleaning feature spaces trims every feature, and undo restores the original
 * strings. Before each test the fields are rebuilt into one project containing one listing with
 * one quota.
 */
package com.drametia.atom.shell.command.speclisting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Test;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.command.item.ApplyQtyCoefItem;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.support.progress.JobProgress;

/**
 * 清单表格的编辑命令经命令历史执行、撤销、重做：批量调整工程量系数（清单的系数同步到其下的定额）、上下移动、
 * 批量清除项目特征空格。
 */
public class ListingCommandsTest {

	/**
	 * The group that holds the listing; moves are measured as indexes within it.
	 */
	private GrpListing grp;

	private Listing listing;

	private Quota quota;

	/**
	 * The project has a cost quota and a survey item 材料库 naming the material library. Both
	 * quantities are set to "120".
	 */
	@Before
	public void buildProject() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		SurveyItem mateDB = new SurveyItem();
		mateDB.setName("材料库");
		mateDB.setValue("福建省人材机库");
		project.getSurvey().add(mateDB);
		DocumentDirector director = new DocumentDirector();
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Arrays.asList("土石方工程"), null);
		grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		listing = new Listing();
		listing.setCode("010101001001");
		listing.setName("平整场地");
		listing.setQtyExpr("120");
		grp.add(listing);
		quota = new Quota();
		quota.setCode("10101001");
		quota.setQtyExpr("120");
		listing.add(quota);
	}

	/**
	 * The item applies only to the listing and names no quotas, so any change in the quota's ratio
	 * must come from the listing. With setMulCoef(true), mul picks whether the value multiplies or
	 * divides.
	 */
	private ApplyQtyCoefItem item(double value, boolean mul) {
		ApplyQtyCoefItem item = new ApplyQtyCoefItem();
		item.setApplyToListing(true);
		item.setListings(Collections.singletonList(listing));
		item.setQuotas(Collections.<Quota>emptyList());
		item.setValue(value);
		item.setMulCoef(true);
		item.setMul(mul);
		// A JobProgress over a NullProgressMonitor gives the command a progress tool with no
		// visible UI.
		item.setProgressTool(new JobProgress(new NullProgressMonitor()));
		return item;
	}

	@Test
	public void executedUndoneAndRedoneThroughTheHistory() {
		// The history is a singleton, so undo and redo act on the command this test just executed.
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		assertTrue(history.execute(new ApplyQtyCoefCommand(item(2, true))).success());
		// The ratio starts at 1, and 1 × 2 = 2. The quota reaches 2 as well although the item
		// lists no quotas.
		assertEquals(2, listing.getQtySumRatio(), 1e-9);
		assertEquals("the listing's quota follows", 2, quota.getQtySumRatio(), 1e-9);

		assertTrue(history.undo().success());
		// Undo puts both ratios back to 1, and redo brings both to 2 again.
		assertEquals(1, listing.getQtySumRatio(), 1e-9);
		assertEquals(1, quota.getQtySumRatio(), 1e-9);

		assertTrue(history.redo().success());
		assertEquals(2, listing.getQtySumRatio(), 1e-9);
		assertEquals(2, quota.getQtySumRatio(), 1e-9);
	}

	@Test
	public void dividesWhenNotMultiplying() {
		CommandHistoryManager.getInstance().execute(new ApplyQtyCoefCommand(item(4, false)));
		// With mul false the value divides: 1 ÷ 4 = 0.25.
		assertEquals(0.25, listing.getQtySumRatio(), 1e-9);
	}

	@Test
	public void movesUpAndBackOnUndo() {
		Listing second = new Listing();
		second.setCode("010101002001");
		grp.add(second);
		// second is added last, so its index is the group's last one.
		int at = grp.indexOf(second);
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		assertTrue(history.execute(new MoveUpAndDownCommand(second, MoveUpAndDownCommand.Direction.UP)).success());
		assertEquals(at - 1, grp.indexOf(second));
		assertTrue(history.undo().success());
		assertEquals(at, grp.indexOf(second));
		assertTrue(history.redo().success());
		assertEquals(at - 1, grp.indexOf(second));
		// The last child cannot move down. This command runs directly, not through the history,
		// and its result must not be success.
		assertFalse("the last row cannot move down",
				new MoveUpAndDownCommand(grp.getItem(grp.subSize() - 1), MoveUpAndDownCommand.Direction.DOWN).execute().success());
	}

	@Test
	public void cleansFeatureSpacesAndRestoresThemOnUndo() {
		// Both features have outer spaces, and the first has them on both sides.
		listing.setFeatures(new java.util.ArrayList<String>(Arrays.asList(" 1.土壤类别:三类土 ", "2.弃土运距 ")));
		BatchSetFeatureItem item = new BatchSetFeatureItem();
		item.setListings(Collections.singletonList(listing));
		item.setProgressTool(new JobProgress(new NullProgressMonitor()));
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		assertTrue(history.execute(new BatchCleanFeatureSpaceCommand(item)).success());
		// Cleaning trims the outer spaces only; the text inside each feature is unchanged.
		assertEquals(Arrays.asList("1.土壤类别:三类土", "2.弃土运距"), listing.getFeatures());
		assertTrue(history.undo().success());
		// Undo returns the exact original strings, spaces included.
		assertEquals(Arrays.asList(" 1.土壤类别:三类土 ", "2.弃土运距 "), listing.getFeatures());
	}
}
