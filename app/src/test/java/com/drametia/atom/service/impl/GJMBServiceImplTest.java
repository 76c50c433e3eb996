/*
 * Tests the GJMB assistant lookups backed by GJMBServiceImpl. LocalLibraryStore records link a
 * quota number to a GJMB item, give the items their names, and list quotas for each item.
 * GJMBAssistantUtil goes from project quotas to tree nodes, fills in their item models, and then
 * collects the linked quotas, in that order. The service is registered in ServiceFactory before
 * each test and removed after it, and the records live under a temporary workbench.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.shell.gjmb.GJMBQuota;
import com.drametia.atom.shell.speclisting.GJMBAssistantUtil;
import com.drametia.atom.shell.speclisting.GJMBTreeNode;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 钢筋模板助手：定额关联的钢筋项目与钢筋项目对应的定额从本地库读出。
 */
public class GJMBServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void useTempWorkbench() {
		ServiceFactory.registerService(IGJMBService.class, new GJMBServiceImpl());
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IGJMBService.class);
	}

	@Test
	public void quotaGetsItsRebarItemsAndTheirQuotas() {
		GJMBQuotaGSModel gs = new GJMBQuotaGSModel();
		gs.setQuotaNo("4-1");
		gs.setQuotaDef(GJMBAssistantUtil.TJ05);
		gs.setGj("GJ01");
		// The link record ties quota 4-1 in library TJ05 to item GJ01 and is saved under TJ05,
		// while the item list is saved with no library name.
		LocalLibraryStore.save("gjmb-quota-gs", GJMBAssistantUtil.TJ05, Collections.singletonList(gs));
		LocalLibraryStore.save("gjmb", null, Arrays.asList(gjmb("GJ01", "圆钢"), gjmb("GJ02", "螺纹钢")));
		GJMBQuotaModel rebarQuota = new GJMBQuotaModel();
		rebarQuota.setGjmbNo("GJ01");
		rebarQuota.setQuotaNo("4-300");
		rebarQuota.setQuotaDef(GJMBAssistantUtil.TJ05);
		LocalLibraryStore.save("gjmb-quota", GJMBAssistantUtil.TJ05, Collections.singletonList(rebarQuota));
		Quota quota = quota("4-1");

		// Of the two quotas passed, only 4-1 has a link record, so just one node comes back.
		List<GJMBTreeNode> nodes = GJMBAssistantUtil.initQuotaData(Arrays.asList(quota, quota("4-2")));
		assertEquals(1, nodes.size());
		// Item models are attached to the node's items by item number, which gives GJ01 the name
		// 圆钢.
		GJMBAssistantUtil.initGJMBModels(nodes);
		assertEquals("圆钢", nodes.get(0).getGjs().get(0).getModel().getGjmbName());
		// Linked quotas are looked up for the node's items in TJ05, which yields 4-300.
		List<GJMBQuota> quotas = GJMBAssistantUtil.getGJMBQuota(nodes.get(0).getGjs(), GJMBAssistantUtil.TJ05);
		assertEquals("4-300", quotas.get(0).getQuotaCode());
	}

	@Test
	public void lookupsNeedTheSameLibrary() {
		GJMBQuotaGSModel gs = new GJMBQuotaGSModel();
		gs.setQuotaNo("4-1");
		// The record is saved under TJ05 and is found only when the lookup also names TJ05.
		LocalLibraryStore.save("gjmb-quota-gs", GJMBAssistantUtil.TJ05, Collections.singletonList(gs));
		GJMBServiceImpl service = new GJMBServiceImpl();

		assertTrue(service.getGJMBQuotaGSModel("4-1", GJMBAssistantUtil.TJ05) != null);
		assertNull(service.getGJMBQuotaGSModel("4-1", GJMBAssistantUtil.TJ02));
		assertTrue(service.getGJMBModels(null).isEmpty());
		// The saved record has no item number, so asking by GJ01 returns nothing.
		assertTrue(service.getGJMBGSModels(Collections.singletonList("GJ01"), GJMBAssistantUtil.TJ05).isEmpty());
	}

	/**
	 * Builds a project quota in TJ05 with its code set.
	 */
	private static Quota quota(String code) {
		Quota quota = new Quota();
		quota.setCode(code);
		quota.setQuotaDef(GJMBAssistantUtil.TJ05);
		return quota;
	}

	/**
	 * Each model gets type GJMBAssistantUtil.GJ along with its number and name.
	 */
	private static GJMBModel gjmb(String no, String name) {
		GJMBModel model = new GJMBModel();
		model.setGjmbNo(no);
		model.setGjmbName(name);
		model.setType(GJMBAssistantUtil.GJ);
		return model;
	}
}
