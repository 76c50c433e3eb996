/*
 * JUnit rule that creates the temporary folder and then points user.dir at it. In after, user.dir
 * is restored before the folder is deleted, so the two steps run in reverse order.
 */
package com.drametia.atom.cost.business;

import org.junit.rules.TemporaryFolder;

/**
 * 程序目录换成临时目录：user.dir points at a fresh temporary folder while a test runs, and back
 * afterwards, so SystemPathInfo's folders (Project, 月份文件, SystemData ...) lie in that folder.
 */
public class TempWorkbench extends TemporaryFolder {

	private String userDir;

	@Override
	protected void before() throws Throwable {
		super.before();
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", getRoot().getPath());
	}

	@Override
	protected void after() {
		System.setProperty("user.dir", userDir);
		super.after();
	}
}
