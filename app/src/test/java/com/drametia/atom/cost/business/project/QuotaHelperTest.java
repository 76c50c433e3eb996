/*
 * Tests the startup order of service registrations, in which the settlement extension unregisters
 * the shell's quota-use service. A new project's quota helper must still be built and allow adding
 * quotas.
 */
package com.drametia.atom.cost.business.project;

import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.CommPlugin;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IQuotaUseService;
import com.drametia.atom.shell.authority.XMFreeQuotaUseService;
import com.drametia.atom.shell.frame.extend.PsShellActivatorExtend;

import org.junit.Test;

/**
 * 结算版启动后注销了外壳的额度服务：工程的定额助手仍能建立，额度不作限制。
 */
public class QuotaHelperTest {

	@Test
	public void settlementEditionBuildsQuotaHelperWithoutLimit() {
		// 启动时的顺序：通讯插件登记本地服务，外壳登记额度服务，结算扩展再注销它
		CommPlugin.registerLocalServices();
		ServiceFactory.registerService(IQuotaUseService.class, new XMFreeQuotaUseService());
		new PsShellActivatorExtend().extendStart();

		QuotaHelper helper = new Project().getQuotaHelper();
		// True here shows that no limit applies once the quota-use service is gone.
		assertTrue(helper.canAddQuotaCheckLimit());
	}
}
