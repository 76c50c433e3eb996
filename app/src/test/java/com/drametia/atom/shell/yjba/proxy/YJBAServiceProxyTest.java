/*
 * Wraps filing services in a JDK dynamic proxy whose handler is YJBAServiceProxy and checks what
 * the proxy adds around each call. A connect failure is reported with a fixed message, uploads are
 * refused until a login succeeds, and a call that throws is reported as a communication error,
 * after which the next call logs in again with the account from the last login. The mock service
 * answers locally; the real implementation shows the unreachable case.
 */
package com.drametia.atom.shell.yjba.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IYJBAService;
import com.drametia.atom.shell.yjba.service.MockYJBAServiceImple;
import com.drametia.atom.shell.yjba.service.YJBAServiceImpl;
import com.drametia.atom.transfer.gjmd.model.LoginInfo;
import com.drametia.atom.transfer.gjmd.model.UpLoadInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 业绩备案服务经代理调用：先连接、先登录，通信出错后下次调用用记下的账号重新登录。
 */
public class YJBAServiceProxyTest {

	/** 同 YJBAActivator：服务包在动态代理里 */
	private static IYJBAService proxy(IYJBAService service) {
		// Uses the service's own class loader and exposes only IYJBAService, so every interface
		// call goes through the handler.
		return (IYJBAService) Proxy.newProxyInstance(service.getClass().getClassLoader(),
				new Class<?>[] { IYJBAService.class }, new YJBAServiceProxy(service));
	}

	@Test
	public void unreachableSystemFailsLoginWithConnectMessage() {
		try {
			// The real service has no system to reach here, so the login is expected to fail.
			proxy(new YJBAServiceImpl()).login("企业", "用户", "密码");
			fail("login must fail without the filing system");
		} catch (RemoteBusinessException e) {
			assertEquals("无法连接到业绩备案系统。", e.getMessage());
		}
	}

	@Test
	public void uploadNeedsLoginFirst() {
		IYJBAService service = proxy(new MockYJBAServiceImple());
		try {
			service.uploadYJBA("a.zip");
			fail("upload before login must fail");
		} catch (RemoteBusinessException e) {
			assertEquals("尚未登录业绩备案系统，请先登录。", e.getMessage());
		}
		// After a successful login, the same proxy lets the upload through to the mock.
		assertTrue(service.login("企业", "用户", "密码").isIsSuccess());
		assertTrue(service.uploadYJBA("a.zip").isIsSameProject());
	}

	@Test
	public void failedCallLogsInAgainWithStoredAccount() {
		final List<String> logins = new ArrayList<String>();
		// One-element array so the anonymous subclass can clear the flag: the first upload throws,
		// later ones succeed.
		final boolean[] broken = { true };
		IYJBAService service = proxy(new MockYJBAServiceImple() {
			@Override
			public LoginInfo login(String companyName, String userName, String password) {
				logins.add(companyName + "/" + userName + "/" + password);
				return super.login(companyName, userName, password);
			}

			@Override
			public UpLoadInfo uploadYJBA(String filePath) {
				if (broken[0]) {
					broken[0] = false;
					// A plain runtime exception from the target is enough for the proxy to report
					// the communication-error message.
					throw new IllegalStateException("link lost");
				}
				return super.uploadYJBA(filePath);
			}
		});
		service.login("企业", "用户", "密码");
		try {
			service.uploadYJBA("a.zip");
			fail("the broken call must fail");
		} catch (RemoteBusinessException e) {
			assertEquals("与业绩备案系统通信过程中发生错误，操作失败", e.getMessage());
		}
		// The next call after the failure first logs in again, so the login override runs a second
		// time with the stored three values.
		service.uploadYJBA("a.zip");
		assertEquals(2, logins.size());
		assertEquals("企业/用户/密码", logins.get(1));
	}
}
