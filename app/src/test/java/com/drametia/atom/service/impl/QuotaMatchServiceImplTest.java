/*
 * Tests automatic quota matching and the per-library match tables. The first test adds a quota
 * specialty to the shared QuotaDefSingleton list and removes it in finally, so other tests never
 * see it. It then saves two quotas into that library and matches a quota that has a name but no
 * code. The second test writes key-match rows for two libraries and reads them back. It shows that
 * per-library and all-library queries differ and that tables never written come back empty or
 * null.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.extend.quota.match.AutoSetQuotaUtil;
import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;
import com.drametia.support.tuple.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 自动套定额：按名称在本地定额库中完全匹配；关键字表与科目同名表按库读出。
 */
public class QuotaMatchServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void useTempWorkbench() {
		// matchQuota runs with this implementation registered under IQuotaMatchService.
		ServiceFactory.registerService(IQuotaMatchService.class, new QuotaMatchServiceImpl());
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IQuotaMatchService.class);
	}

	@Test
	public void quotaWithoutCodeGetsTheSameNamedQuotaOfTheLocalLibrary() {
		AvailableQuotaSpecialty spec = new AvailableQuotaSpecialty();
		spec.setSpec("建筑工程2012");
		spec.setShortName("JZ12");
		// QuotaDefSingleton's spec list is shared static state, so the finally block must undo
		// this addition even when an assertion fails.
		QuotaDefSingleton.getAllQuotaSpecs().add(spec);
		try {
			LocalLibraryStore.save("quota", "JZ12", Arrays.asList(quota("1-1", "人工挖土方"), quota("1-2", "人工挖沟槽")));
			Quota quota = new Quota();
			// The name carries a space that the library name "人工挖土方" lacks, yet it still matches
			// 1-1 and not 1-2.
			quota.setName("人工 挖土方");
			// The map has a null key whose value lists the specialty name, which is resolved to
			// the short name JZ12 in the result.
			Map<String, List<String>> specMap = Collections.singletonMap(null, Collections.singletonList("建筑工程2012"));

			Tuple<String, String> matched = AutoSetQuotaUtil.matchQuota(quota, specMap, true, false);

			assertEquals("JZ12", matched.left());
			assertEquals("1-1", matched.right());
		} finally {
			QuotaDefSingleton.getAllQuotaSpecs().remove(spec);
		}
	}

	@Test
	public void tablesAreReadPerLibraryAndMissingOnesAreEmpty() {
		LocalLibraryStore.save("quota-match-key", "JZ12", Collections.singletonList(match("JZ12", "1-1", "挖 土方")));
		LocalLibraryStore.save("quota-match-key", "AZ12", Collections.singletonList(match("AZ12", "2-1", "管道")));
		QuotaMatchServiceImpl service = new QuotaMatchServiceImpl();

		// The single-library query returns only JZ12's row; the no-argument query returns rows of
		// both libraries, 2.
		assertEquals("挖 土方", service.queryByKeyMatch17("JZ12").get(0).getKey());
		assertEquals(2, service.queryByKeyMatch().size());
		// With no new-quota or same-name table written, the results are an empty list and null.
		assertTrue(service.queryNewQuotas(Arrays.asList("JZ12"), "人工挖土方").isEmpty());
		assertNull(service.queryBySameName("人工挖土方", "010101001001"));
	}

	private static QuotaDataModel quota(String number, String name) {
		QuotaDataModel model = new QuotaDataModel();
		model.setNumber(number);
		model.setName(name);
		return model;
	}

	private static QuotaMatchModel match(String spec, String code, String key) {
		return new QuotaMatchModel(spec, code, key);
	}
}
