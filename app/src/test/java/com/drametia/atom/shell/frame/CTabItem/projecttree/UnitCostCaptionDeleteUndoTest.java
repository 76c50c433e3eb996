/*
 * Builds a unit-cost-structure project through the document director: one unit whose listing group
 * holds its first caption, two listings after it, then a second caption with one listing. It first
 * checks that the view scheme gives the caption's level a listing tab. It then opens the project
 * as active and runs delete, undo and redo of the first caption through the shared command
 * history, recalculating after each step. The helpers add survey items, add a listing with one
 * quota and content, and search the view arrangements.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.command.speclisting.DeleteCaptionCommand;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemSchemePersistent;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.service.impl.DefaultProjectEditorService;
import com.drametia.atom.shell.frame.views.TabItemViewsArrange;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 单位汇总计价工程：从工程树删除分部（DeleteCaptionCommand，经命令历史执行，同 deleteItem4Logic），撤销后分部及其清单回来、
 * 合计复原，重做再删。撤销要留在历史中，分部所在的级别须有分部分项清单页签（GrpListingCTabItem）：
 * 其他页签获得焦点时工程的命令历史被清空（ToolbarStatusHelper.refreshCommonAction）。
 */
public class UnitCostCaptionDeleteUndoTest {

	@Test
	public void deletedCaptionComesBackOnUndoWithItsListingsAndTotal() throws Exception {
		CalcTestEnv.init();
		ServiceFactory.registerService(IProjectEditorService.class, new DefaultProjectEditorService());
		final Project project = new Project();
		CostQuota cq = new CostQuota();
		cq.setName("福建(17费用定额)");
		project.setCostQuota(cq);
		// The material-library survey item goes in before the unit is built, while the two items
		// further down are added afterwards.
		survey(project, "材料库", "福建省人材机库17");
		project.getProjectParam().setStringParam("PROJECT_STRUCT_TYPE", "UNIT_COST_STRUCT_TYPE");
		DocumentDirector director = new DocumentDirector();
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Arrays.asList("土石方工程"), null);
		GrpListing grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		Caption earth = grp.getChildrenByClass(Caption.class).get(0);
		Listing level = listing(grp, "010101001001", "500");
		Listing dig = listing(grp, "010101002001", "320");
		// A second level-0 caption with its own listing follows earth's two listings, so deleting
		// earth is expected to remove only level and dig.
		Caption brick = new Caption();
		brick.setLevel(0);
		brick.setName("砌筑工程");
		grp.add(brick);
		listing(grp, "010401001001", "40");
		// set after the unit is built, as the contract file's maker does; the view scheme's key reads them
		survey(project, "计价方式", "清单计价");
		survey(project, "取费层次", "一类工程");
		project.calc();
		// total is the group sum with all three listings present, which is the value that undo
		// must bring back.
		double total = grp.getTotal();

		// the tab the program shows for this node (level as ProjectActionGrp's SELECTCOSTITEM names it, "PS" before it
		// when the caption has a contract)
		String levelName = earth.getOwner().getClass().getSimpleName() + "_" + Caption.class.getSimpleName();
		for (String lv : new String[] { levelName, "PS" + levelName }) {
			assertTrue(lv + " shows 分部分项清单", hasListingTab(TabItemSchemePersistent.getViewsArranges(project), lv));
		}

		// the open, active project: the tree's command and the history work on it
		ProjectHelper helper = CalcTestEnv.openAsActive(project);
		try {
			deleteUndoRedo(project, grp, earth, level, dig, total);
		} finally {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
		}
	}

	private static void deleteUndoRedo(Project project, GrpListing grp, Caption earth, Listing level, Listing dig, double total) {
		// The index is taken before the deletion so that undo can be checked to put earth and its
		// listings back at at, at+1 and at+2.
		int at = grp.indexOf(earth);
		CommandHistoryManager history = CommandHistoryManager.getInstance();
		// The command runs through the history so that undo and redo exist for it; calc after each
		// step refreshes the totals read afterwards.
		assertTrue(history.execute(new DeleteCaptionCommand(new ArrayList<Caption>(Arrays.asList(earth)), true)).success());
		project.calc();
		assertFalse(grp.getChildren().contains(earth));
		assertFalse("its listings go with it", grp.getChildren().contains(level) || grp.getChildren().contains(dig));
		assertNotEquals(total, grp.getTotal(), 0.001);

		assertTrue(history.hasUndo());
		assertTrue(history.undo().success());
		project.calc();
		assertSame(earth, grp.getItem(at));
		assertSame(level, grp.getItem(at + 1));
		assertSame(dig, grp.getItem(at + 2));
		assertEquals(total, grp.getTotal(), 0.001);

		assertTrue(history.redo().success());
		project.calc();
		assertFalse(grp.getChildren().contains(earth));
		assertFalse(grp.getChildren().contains(level));
	}

	private static void survey(Project project, String name, String value) throws Exception {
		SurveyItem si = new SurveyItem();
		si.setName(name);
		si.setValue(value);
		project.getSurvey().add(si);
	}

	/**
	 * Each listing and its only quota share the quantity. The labour content's code embeds the
	 * listing code, so every listing has its own content at price 120 and quantity 0.1.
	 */
	private static Listing listing(GrpListing grp, String code, String qty) {
		Listing l = new Listing();
		l.setCode(code);
		l.setQtyExpr(qty);
		grp.add(l);
		Quota q = new Quota();
		q.setQtyExpr(qty);
		l.add(q);
		CalcTestEnv.content(q, "R" + code, "R", 120, "0.1");
		return l;
	}

	/**
	 * Matches a tab by class name against GrpListingCTabItem, only within the arrangements whose
	 * level equals the given one.
	 */
	private static boolean hasListingTab(List<TabItemViewsArrange> arranges, String level) {
		for (TabItemViewsArrange arrange : arranges) {
			if (level.equals(arrange.getLevel())) {
				for (TabItemModel tab : arrange.getTabItems()) {
					if (GrpListingCTabItem.class.getName().equals(tab.getTabItemClass().getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
