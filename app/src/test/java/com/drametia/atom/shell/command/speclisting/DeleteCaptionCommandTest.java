/*
 * Builds one group listing holding three level-0 captions, each followed by a listing. The first
 * and third captions are deleted in bottom-up selection order, then the command is undone. The
 * group's child list must then equal the snapshot taken before, in the same order.
 */
package com.drametia.atom.shell.command.speclisting;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;

/**
 * 删除多个同级分部（选择顺序由下往上），撤销后各分部回到原位置。
 */
public class DeleteCaptionCommandTest {

	@Test
	public void captionsSelectedBottomUpComeBackInPlace() throws Exception {
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		DocumentDirector director = new DocumentDirector();
		// Builds sub project 综合楼 with unit 土建 and one specialty. Captions and listings go into the
		// first GrpListing of its first SpecListing.
		UnitProject unit = director.addUnitProject(director.addSubProject(project, "综合楼", -1), "土建", "建筑", null, null,
				-1, Arrays.asList("土石方工程"), null);
		GrpListing grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		Caption first = caption(grp);
		grp.add(new Listing());
		caption(grp);
		grp.add(new Listing());
		Caption third = caption(grp);
		grp.add(new Listing());
		// A copy of the children, so later changes to the live list do not alter the snapshot.
		List<BaseItem> before = new ArrayList<BaseItem>(grp.getChildren());

		// The third caption comes before the first in the selection. Undo must still return each
		// caption to its own index, and equals checks the whole list in order.
		DeleteCaptionCommand command = new DeleteCaptionCommand(new ArrayList<Caption>(Arrays.asList(third, first)), false);
		command.execute();
		command.undo();
		assertEquals(before, grp.getChildren());
	}

	private static Caption caption(GrpListing grp) {
		// Level 0 for every caption makes them siblings in the same group.
		Caption caption = new Caption();
		caption.setLevel(0);
		grp.add(caption);
		return caption;
	}
}
