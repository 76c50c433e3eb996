/*
 * Checks the clipboard flow for listing rows. copy puts rows on the shared ClipBoardManager,
 * initForPaste builds a ClipModel for a project, pasteByCommand inserts after a target and writes
 * the pasted row's ID path, and clearAfterPaste runs after each paste. Each test starts from a
 * fresh project built by DocumentDirector, with one unit project whose first group holds two
 * listings. The clipboard is a singleton, so every test copies its own rows first.
 */
package com.drametia.atom.cost.extend.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.DocumentDirector;

/**
 * 剪贴板：复制的清单行粘贴在目标行之后，是独立的一行；剪贴板内容可多次粘贴，清空后无可粘贴。
 */
public class CopyNPasteHandlerTest {

	/**
	 * These fields are rebuilt before every test: grp is the first group under the unit's first
	 * SpecListing, and first and second are its listings in that order.
	 */
	private Project project;

	private GrpListing grp;

	private Listing first;

	private Listing second;

	@Before
	public void buildProject() throws Exception {
		project = new Project();
		// The project gets a cost quota and a material-library survey entry before any sub project
		// is added.
		project.setCostQuota(new CostQuota());
		SurveyItem mateDB = new SurveyItem();
		mateDB.setName("材料库");
		mateDB.setValue("福建省人材机库");
		project.getSurvey().add(mateDB);
		DocumentDirector director = new DocumentDirector();
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		// The unit is created from a list holding one entry, and grp is taken from the first
		// GrpListing of the first SpecListing.
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Arrays.asList("土石方工程"), null);
		grp = unit.getChildrenByClass(SpecListing.class).get(0).getChildrenByClass(GrpListing.class).get(0);
		first = addListing("010101001001", "平整场地", "120");
		second = addListing("010101002001", "挖一般土方", "35");
	}

	/**
	 * Appends to grp, so rows keep their insertion order, with first at index 0 and second at
	 * index 1.
	 */
	private Listing addListing(String code, String name, String qty) {
		Listing listing = new Listing();
		listing.setCode(code);
		listing.setName(name);
		listing.setQtyExpr(qty);
		grp.add(listing);
		return listing;
	}

	/**
	 * Runs one paste onto target and returns the ID path that pasteByCommand wrote into the
	 * buffer. clearAfterPaste is in a finally block so the handler is reset even if the paste
	 * throws.
	 */
	private String paste(BaseItem target) throws Exception {
		ClipModel model = CopyNPasteHandler.initForPaste(project);
		StringBuffer idPath = new StringBuffer();
		try {
			CopyNPasteHandler.pasteByCommand(model, target, idPath, null);
		} finally {
			CopyNPasteHandler.clearAfterPaste();
		}
		return idPath.toString();
	}

	@Test
	public void copiedListingRowIsPastedAfterItAsAnIndependentRow() throws Exception {
		// Pasting onto first puts the copy between first and second, so there are three rows with
		// the copy at index 1.
		CopyNPasteHandler.copy(Collections.singletonList(first));
		String idPath = paste(first);

		List<Listing> rows = grp.getChildrenByClass(Listing.class);
		assertEquals(3, rows.size());
		assertSame(first, rows.get(0));
		assertSame(second, rows.get(2));
		Listing pasted = rows.get(1);
		assertNotSame(first, pasted);
		assertSame(grp, pasted.getOwner());
		assertEquals("010101001001", pasted.getCode());
		assertEquals("平整场地", pasted.getName());
		// The copy resolves to the same quantity as first, since both come from the expression
		// 120.
		assertEquals(first.getQty(), pasted.getQty(), 0);
		assertEquals(pasted.getIDPath(), idPath);
		// Renaming the copy leaves first's name unchanged, so the pasted row does not share the
		// original's fields.
		pasted.setName("场地平整");
		assertEquals("平整场地", first.getName());
	}

	@Test
	public void clipboardKeepsTheRowForAnotherPaste() throws Exception {
		// The same content is pasted twice. After second, rows are first, second, copy; after
		// first, they become first, copy, second, copy, which puts copies at indexes 1 and 3.
		CopyNPasteHandler.copy(Collections.singletonList(second));
		paste(second);
		paste(first);

		List<Listing> rows = grp.getChildrenByClass(Listing.class);
		assertEquals(4, rows.size());
		assertEquals("010101002001", rows.get(1).getCode());
		assertEquals("010101002001", rows.get(3).getCode());
		assertNotSame(rows.get(1), rows.get(3));
	}

	@Test
	public void clearedOrProjectlessCopyLeavesNothingToPaste() throws Exception {
		CopyNPasteHandler.copy(Collections.singletonList(first));
		assertTrue(ClipBoardManager.getInstance().hasContent());
		// Once the clipboard is cleared, initForPaste returns null instead of a model.
		ClipBoardManager.getInstance().clear();
		assertFalse(ClipBoardManager.getInstance().hasContent());
		assertNull(CopyNPasteHandler.initForPaste(project));

		// 不在工程里的清单不进剪贴板，剪贴板被清空
		CopyNPasteHandler.copy(Collections.singletonList(first));
		CopyNPasteHandler.copy(Collections.singletonList(new Listing()));
		assertFalse(ClipBoardManager.getInstance().hasContent());
	}
}
