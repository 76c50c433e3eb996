/*
 * Builds a unit with two specs through the document director, empties the first spec's day-work
 * table, and adds a worker under the second spec's first day-work item. After the project is
 * switched to unit cost, the first table must hold that item.
 */
package com.drametia.atom.shell.project;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;

/**
 * 切换成单位工程：第一个分部的计日工已删空时，其余分部的计日工项并入第一个分部，不丢失。
 */
public class CostLevelChangeUtilTest {

	@Test
	public void dayWorkItemsOfOtherSpecsSurviveWhenFirstSpecHasNone() {
		CalcTestEnv.init();
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		DocumentDirector director = new DocumentDirector();
		UnitProject unit = director.addUnitProject(director.addSubProject(project, "综合楼", -1), "土建", "建筑", null, null, -1,
				Arrays.asList("土石方工程", "砌筑工程"), null);
		List<SpecListing> specs = unit.getChildrenByClass(SpecListing.class);
		DayWorkCost first = specs.get(0).getDayWorkCost();
		// The children are copied first, so deleting from the table does not change the list being
		// iterated.
		for (BaseItem item : new ArrayList<BaseItem>(first.getChildren())) {
			first.delete(item);
		}
		DayWorkCost second = specs.get(1).getDayWorkCost();
		DayWorkCostItem labour = (DayWorkCostItem) second.getItem(0);
		DayWorkCostItem worker = new DayWorkCostItem();
		worker.setName("普工");
		worker.setQty(3);
		labour.add(worker);

		CostLevelChangeUtil.switch2UnitCost(project, false, false);

		// After the switch, first must have children and must contain the very labour item taken
		// from the second spec.
		assertTrue(first.hasChildren() && first.getChildren().contains(labour));
	}
}
