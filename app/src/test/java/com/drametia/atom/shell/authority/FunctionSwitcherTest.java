/*
 * With the local privilege service that CommPlugin registers at startup (not signed in, no
 * membership), the function switch must report a free user. The service is unregistered afterwards
 * so other tests do not get it.
 */
package com.drametia.atom.shell.authority;

import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.CommPlugin;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;

import org.junit.After;
import org.junit.Test;

/**
 * 授权服务器不在：程序启动时登记的本地应答（未登录、无会员）下，功能开关不放行任何会员功能。
 */
public class FunctionSwitcherTest {

	@After
	public void unregister() {
		ServiceFactory.unRegisterService(IPrivilegeService.class);
	}

	@Test
	public void notSignedInUserIsFree() {
		CommPlugin.registerPrivilegeService();

		assertTrue(FunctionSwitcherFactory.getFuncSwitch().isFreeUser(false));
	}
}
