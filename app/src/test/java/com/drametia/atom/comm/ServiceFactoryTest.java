/*
 * Tests ServiceFactory against a real HTTP server in the same JVM. Each test gets a fresh server
 * on a free local port. Its handler records the Java objects in the request body and answers with
 * whatever object the field reply holds. setProperties points the factory at that server, so an
 * interface with no local implementation goes through the remote proxy to it. After each test,
 * listeners and registrations are cleared so nothing leaks into later tests.
 */
package com.drametia.atom.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametia.atom.comm.strategy.RemoteServiceStrategy;
import com.drametia.atom.comm.util.PathDealer;
import com.drametia.atom.comm.util.ServiceListenerTable;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.service.inf.IWorkbenchService;
import com.drametia.atom.service.inf.InvokeError;
import com.sun.net.httpserver.HttpServer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 服务工厂：本地登记的实现按优先级取用；没有登记的接口经代理发到服务器，服务器返回的调用错误转为异常。
 */
public class ServiceFactoryTest {

	/**
	 * Started before and stopped after every test; one test stops it early to make the server
	 * unreachable.
	 */
	private HttpServer server;

	/** 服务器收到的请求对象 */
	private final List<Object> received = new ArrayList<Object>();

	/** 服务器要返回的对象 */
	private Object reply;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for PORT below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/AtomWeb/", exchange -> {
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				// Cleared for each request, so the list holds only the latest call's objects when
				// the test reads it after the call returns.
				received.clear();
				// Reads objects until the stream ends; the EOFException that ends the loop is the
				// normal exit. For a remote call these are the qualified method name followed by
				// each argument.
				while (true) {
					received.add(in.readObject());
				}
			} catch (java.io.EOFException end) {
				// 请求对象读完
			} catch (ClassNotFoundException e) {
				// A class the handler cannot load makes it fail instead of answering.
				throw new IllegalStateException(e);
			}
			// Length 0 sends a body of unknown length, which ends when the output stream is
			// closed.
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeObject(reply);
			}
		});
		server.start();
		Properties props = new Properties();
		props.setProperty("PROTOCOL", "http");
		props.setProperty("HOST", "127.0.0.1");
		props.setProperty("PORT", String.valueOf(server.getAddress().getPort()));
		ServiceFactory.setProperties(props);
		// 这里测的是发到服务器的调用：去掉其他测试登记的本地实现
		ServiceFactory.unRegisterService(IReportPeriodService.class);
	}

	@After
	public void stopServer() {
		// stop(0) shuts down at once without waiting for open exchanges.
		server.stop(0);
		// Listeners and the workbench registrations added by tests are removed so the next test
		// starts clean.
		ServiceListenerTable.clear();
		ServiceFactory.unRegisterService(IWorkbenchService.class);
	}

	@Test
	public void registeredServiceOfHighestPriorityIsUsedAndUnregisterFallsBackToServer() {
		// Two lambdas give distinct implementations that assertSame tells apart by identity.
		IWorkbenchService low = () -> false;
		IWorkbenchService high = () -> true;
		ServiceFactory.registerService(IWorkbenchService.class, high, 20);
		// Registered without a priority; the assertion expects high, registered with 20, to be
		// chosen.
		ServiceFactory.registerService(IWorkbenchService.class, low);
		assertSame(high, ServiceFactory.createService(IWorkbenchService.class));

		// Each unRegisterService call removes the implementation in use, so the next one takes
		// over and after the second call none is left.
		ServiceFactory.unRegisterService(IWorkbenchService.class);
		assertSame(low, ServiceFactory.createService(IWorkbenchService.class));

		ServiceFactory.unRegisterService(IWorkbenchService.class);
		IWorkbenchService remote = ServiceFactory.createService(IWorkbenchService.class);
		// With nothing registered, createService returns a dynamic proxy that forwards calls to
		// the server.
		assertTrue(Proxy.isProxyClass(remote.getClass()));
	}

	@Test
	public void remoteCallSendsInterfaceMethodAndArgumentsAndReturnsTheReply() {
		IReportPeriodService service = ServiceFactory.createService(IReportPeriodService.class);
		// reply must be set before the call, because the handler reads it when the request
		// arrives.
		reply = new byte[] { 1, 2, 3 };
		assertArrayEquals(new byte[] { 1, 2, 3 }, service.getReportContent(42L));
		// The request carries the interface name and method name joined as one string, then the
		// argument boxed as a Long.
		assertEquals(IReportPeriodService.class.getName() + ".getReportContent", received.get(0));
		assertEquals(42L, received.get(1));
	}

	@Test
	public void invokeErrorBecomesBusinessOrCommExceptionAndNotifiesListeners() throws Exception {
		IReportPeriodService service = ServiceFactory.createService(IReportPeriodService.class);
		List<String> notices = new ArrayList<String>();
		// The listener gets an exception type and a text; recording the simple class name lets the
		// test check which kind was reported.
		ServiceFactory.addListener((type, text) -> notices.add(type.getSimpleName() + ":" + text));

		// An InvokeError naming this class becomes RemoteBusinessException with the same message,
		// and no listener is told.
		reply = invokeError("com.example.RemoteBusinessException", "文件已存在");
		try {
			service.getReportContent(1L);
			fail();
		} catch (RemoteBusinessException e) {
			assertEquals("文件已存在", e.getMessage());
		}
		assertTrue(notices.isEmpty());

		// Any other class, here SQLException, becomes CommException and is reported to listeners
		// as CommException:message. Catching RemoteBusinessException first makes the test fail if
		// it comes back as the business kind.
		reply = invokeError("java.sql.SQLException", "数据库错误");
		try {
			service.getReportContent(1L);
			fail();
		} catch (RemoteBusinessException e) {
			fail("not a business error");
		} catch (CommException e) {
			assertEquals("数据库错误", e.getMessage());
		}
		assertEquals("CommException:数据库错误", notices.get(0));
	}

	@Test
	public void unreachableServerGivesCommExceptionWithMessage() {
		// Stopping the server before the call makes the connection fail; the thrown message must
		// equal the first notice.
		server.stop(0);
		IReportPeriodService service = ServiceFactory.createService(IReportPeriodService.class);
		List<String> notices = new ArrayList<String>();
		ServiceFactory.addListener((type, text) -> notices.add(text));
		try {
			service.getReportContent(1L);
			fail();
		} catch (CommException e) {
			assertFalse(notices.isEmpty());
			assertEquals(notices.get(0), e.getMessage());
		}
	}

	@Test
	public void noServerSetGivesCommExceptionWithMessage() throws Exception {
		// 程序启动时的状态：没有设置服务器
		set(null, RemoteServiceStrategy.class, "pd", new PathDealer());
		ServiceFactory.unRegisterService(IReportPeriodService.class);
		IReportPeriodService service = ServiceFactory.createService(IReportPeriodService.class);
		List<String> notices = new ArrayList<String>();
		ServiceFactory.addListener((type, text) -> notices.add(text));
		try {
			service.getReportContent(1L);
			fail();
		} catch (CommException e) {
			// The exact text is checked, and the listener receives the same text.
			assertEquals("未设置服务器地址，无法连接服务器。", e.getMessage());
			assertEquals(e.getMessage(), notices.get(0));
		}
	}

	/**
	 * The fields are filled reflectively; the return type requires InvokeError to be Serializable
	 * so the server can write it back.
	 */
	private static Serializable invokeError(String className, String message) throws Exception {
		// 服务器生成的调用错误，这里按其字段填入
		InvokeError error = new InvokeError();
		set(error, "className", className);
		set(error, "message", message);
		return error;
	}

	private static void set(Object obj, String name, Object value) throws Exception {
		set(obj, obj.getClass(), name, value);
	}

	/**
	 * Looks up only fields declared on type itself; setAccessible opens private fields, and a null
	 * obj addresses a static field.
	 */
	private static void set(Object obj, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}
}
