/*
 * Tests EnterpriseQuotaServiceImpl against a small enterprise quota library written with
 * LocalLibraryStore under a temporary workbench. Before each test the service is registered in
 * ServiceFactory under both of its interfaces, and the library is saved with three quotas. After
 * each test both registrations are removed so that later tests do not find this instance.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.service.inf.IEnterpriseQuotaService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.hyplat.model.impl.RequestPage;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 企业定额库：项目中的企业定额按定额库名与内码取库中的调整；按内码、清单编码、章节查库中定额。
 */
public class EnterpriseQuotaServiceImplTest {

	/**
	 * The library name is used both as each model's spec and as the name the quotas are saved and
	 * queried under.
	 */
	private static final String LIB = "企业定额库";

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	/**
	 * One instance serves both registrations and the direct calls below.
	 */
	private final EnterpriseQuotaServiceImpl service = new EnterpriseQuotaServiceImpl();

	@Before
	public void useTempWorkbench() {
		ServiceFactory.registerService(IEnterpriseQuotaService.class, service);
		ServiceFactory.registerService(IEnterpriseListingQuotaService.class, service);
		// QY-1 carries one adjust, and QY-2 has none; both are in section 01 with listing code
		// 010101.
		EnterpriseQuotaDataModel withAdjust = quota("QY-1", "1-1", "01", "010101");
		withAdjust.addAdjustDataModel(new EnterpriseAdjustDataModel());
		// This quota has no inner code but does carry one adjust, so it can be found only by its
		// number, 2-1.
		EnterpriseQuotaDataModel withoutInnerCode = quota(null, "2-1", "02", null);
		withoutInnerCode.addAdjustDataModel(new EnterpriseAdjustDataModel());
		// The three models are saved under type enterprise-quota and name LIB in this order, which
		// determines the positions that queryLocation reports.
		LocalLibraryStore.save("enterprise-quota", LIB,
				Arrays.asList(withAdjust, quota("QY-2", "1-2", "01", "010101"), withoutInnerCode));
	}

	@After
	public void restoreWorkbench() {
		ServiceFactory.unRegisterService(IEnterpriseQuotaService.class);
		ServiceFactory.unRegisterService(IEnterpriseListingQuotaService.class);
	}

	@Test
	public void enterpriseQuotaWithLibraryAdjustIsMarkedAsAdjustable() {
		// Each project quota is flagged as enterprise data in library LIB, so it is keyed as
		// LIB|innerCode. Only QY-1, which has a library adjust, is expected in the set.
		QuotaAdjustUtil.initHasStdAdjust(null, projectQuota("QY-1"));
		QuotaAdjustUtil.initHasStdAdjust(null, projectQuota("QY-2"));

		assertTrue(GlobalParams.getStdAdjustSet().contains(LIB + "|QY-1"));
		assertFalse(GlobalParams.getStdAdjustSet().contains(LIB + "|QY-2"));
	}

	@Test
	public void lookupsByInnerCodeListingCodeAndChapter() {
		// Adjusts are filtered by the requested class, so asking for String gives none, and
		// another library name finds nothing.
		assertEquals(1, service.getAdjusts(LIB, "QY-1", EnterpriseAdjustDataModel.class).size());
		assertTrue(service.getAdjusts(LIB, "QY-1", String.class).isEmpty());
		assertTrue(service.getAdjusts("其他库", "QY-1", EnterpriseAdjustDataModel.class).isEmpty());
		// 没有内码的定额以编号为内码
		assertEquals(1, service.getAdjusts(LIB, "2-1", EnterpriseAdjustDataModel.class).size());
		// An inner code that is not in the library gives a null work name.
		assertNull(service.getWorkName(LIB, "QY-9"));

		List<EnterpriseQuotaDataModel> listingQuotas = service.getQuotas(LIB, "010101");
		// Both section-01 quotas carry listing code 010101, and the paged query with
		// RequestPage(1, 2) returns one row.
		assertEquals(2, listingQuotas.size());
		assertEquals(1, ((List<?>) service.queryListByListingCode(LIB, "010101", new RequestPage(1, 2)).getData()).size());
		// 1-2 sits at index 1 in section 01, after 1-1, and the lookup gives -1 when the section
		// does not hold it.
		assertEquals(1, service.queryLocation(LIB, "01", "1-2"));
		assertEquals(-1, service.queryLocation(LIB, "02", "1-2"));
	}

	/**
	 * Every model gets spec LIB, and innerCode or listingCode may be passed as null.
	 */
	private static EnterpriseQuotaDataModel quota(String innerCode, String number, String section, String listingCode) {
		EnterpriseQuotaDataModel model = new EnterpriseQuotaDataModel();
		model.setSpec(LIB);
		model.setInnerCode(innerCode);
		model.setNumber(number);
		model.setSectionCode(section);
		model.setLcode(listingCode);
		return model;
	}

	private static Quota projectQuota(String innerCode) {
		Quota quota = new Quota();
		quota.setEnterpriseData(true);
		quota.setQuotaDef(LIB);
		quota.setInnerCode(innerCode);
		return quota;
	}
}
