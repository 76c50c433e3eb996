/*
 * Checks that picking a year in the machinery file list resets the query to page 1. A proxy
 * IReportPeriodService stands in for the real service, records the page number of each request and
 * answers with an empty page of total 100. The test clicks 下一页 twice and checks the last request
 * was page 3. It then selects the second year and checks the next request, and the page bar, are
 * back at page 1.
 */
package com.drametia.atom.shell.monthfilemanager;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 机械台班文件列表：换了年份，从第 1 页查起。
 */
public class JxtbCompositeTest {

	@Rule
	public TempWorkbench workbench = new TempWorkbench();

	/** 每次查询所请求的页码 */
	private final List<Integer> pages = new ArrayList<Integer>();

	private Shell shell;

	@Before
	public void open() {
		// Every call on the service goes through this handler. It reads args[1] as the page
		// request and records its current page.
		ServiceFactory.registerService(IReportPeriodService.class, (IReportPeriodService) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IReportPeriodService.class }, (proxy, m, args) -> {
					IRequestPage page = (IRequestPage) args[1];
					pages.add(page.getCurrentPage());
					// A total of 100 records gives the pager later pages for 下一页 to move to.
					return new ResponseDataNPage(page, new ArrayList<Object>(), 100);
				}));
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
		ServiceFactory.unRegisterService(IReportPeriodService.class);
	}

	/**
	 * Depth-first search of the control tree. When text is given, the match is cast to Button to
	 * compare its label, so text can only be used with Button. When text is null, the first
	 * control of the type is returned.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void pickingAYearOnPage3QueriesPage1() {
		JxtbComposite composite = new JxtbComposite(shell, SWT.NONE);
		Button next = find(composite, Button.class, "下一页");
		// notifyListeners runs the selection handlers directly, with no real mouse click. Two
		// calls step the pager from page 1 to page 3.
		next.notifyListeners(SWT.Selection, new Event());
		next.notifyListeners(SWT.Selection, new Event());
		assertEquals(Integer.valueOf(3), pages.get(pages.size() - 1));

		Combo year = find(composite, Combo.class, null);
		// select does not send a Selection event by itself, so the event is fired next.
		year.select(1);
		year.notifyListeners(SWT.Selection, new Event());
		assertEquals(Integer.valueOf(1), pages.get(pages.size() - 1));
		assertEquals(1, composite.getGridComposite().getPageBarComposite().getCurrentPage());
	}
}
