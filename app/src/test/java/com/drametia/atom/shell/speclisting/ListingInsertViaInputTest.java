/*
 * Types a listing code unknown to the listing library into a group's new-row line and checks that
 * a supplementary listing is created under that group. The listing service is registered before
 * CalcTestEnv.init and unregistered after each test, so the factory does not keep it for other
 * tests.
 */
package com.drametia.atom.shell.speclisting;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.service.impl.ListingServiceImpl;
import com.drametia.atom.service.inf.IListingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 表格新建行上敲入清单库中没有的编码：作补充清单。
 */
public class ListingInsertViaInputTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void env() {
		ServiceFactory.registerService(IListingService.class, new ListingServiceImpl());
		CalcTestEnv.init();
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IListingService.class);
	}

	@Test
	public void unknownCodeMakesASupplementaryListing() {
		// The hierarchy is built by hand down to a GrpListing, the parent the new-row creator
		// stands for.
		Project project = new Project();
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		GrpListing grp = new GrpListing();
		spec.add(grp);

		Listing listing = (Listing) ListingInsertAndReplaceUtil.insertDataViaInput(new GridItemCreator(grp),
				"010101003001", 1);
		assertEquals("补充清单", listing.getName());
		assertEquals(grp, listing.getOwner());
	}
}
