package com.drametia.atom.shell.authority;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.comm.CommException;
import com.drametia.atom.comm.ServiceFactory;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

/**
 * 权限服务无法应答时（服务器连不上），功能开关不放行任何会员功能。
 */
public class FunctionSwitcherTest {

	@Test
	public void unreachablePrivilegeServerGrantsNothing() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("PROTOCOL", "http");
		props.setProperty("HOST", "127.0.0.1");
		props.setProperty("PORT", String.valueOf(port));
		ServiceFactory.setProperties(props);

		FunctionSwitcher switcher = FunctionSwitcherFactory.getFuncSwitch();
		boolean canUse;
		try {
			canUse = switcher.canUse("一键调标");
		} catch (CommException e) {
			canUse = false;
		}
		assertFalse(canUse);
		boolean free;
		try {
			free = switcher.isFreeUser(false);
		} catch (CommException e) {
			free = true;
		}
		assertTrue(free);
	}
}
