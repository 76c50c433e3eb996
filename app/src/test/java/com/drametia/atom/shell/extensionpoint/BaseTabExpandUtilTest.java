/*
 * Checks that a tab contribution whose class is not a tab extension builds no tab. A fresh Eclipse
 * extension registry is installed as the default and given one tabextend contribution for
 * container test.Container. Its tab class is java.lang.Object. After iniTabExtendModel loads the
 * contributions, buildTabFolder must return null and leave the CTabFolder with no items.
 */
package com.drametia.atom.shell.extensionpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * 扩展页签：类不是页签扩展的贡献不建页签。
 */
public class BaseTabExpandUtilTest {

	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own shell,
	 * disposed in close.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void close() {
		// Releases the default registry provider, because setting one while another is already set
		// fails. Without this a later test could not install its own registry.
		RegistryProviderFactory.releaseDefault();
		shell.dispose();
	}

	@Test
	public void contributionWhoseClassIsNoTabExtendAddsNoTab() throws Exception {
		Object token = new Object();
		// The same token is used as the registry's master token and passed to addContribution,
		// which requires a matching token.
		final IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		String xml = "<plugin><extension-point id=\"tabextend\" name=\"tabextend\"/>"
				+ "<extension point=\"com.drametia.atom.view.tabextend\"><tabextend name=\"test.Container\">"
				+ "<tab id=\"t\" name=\"T\" position=\"tabfolder\" class=\"java.lang.Object\"/>"
				+ "</tabextend></extension></plugin>";
		// The contributor's name qualifies the declared extension-point id tabextend. The result
		// is the full id that the extension's point attribute refers to.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.drametia.atom.view"), false, null, null, token);
		// Must run after the contribution is added so the model reads it from the default
		// registry.
		BaseTabExpandUtil.iniTabExtendModel();
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);

		assertNull(BaseTabExpandUtil.buildTabFolder(new HashMap<String, Object>(), folder, "test.Container"));
		assertEquals(0, folder.getItemCount());
	}
}
