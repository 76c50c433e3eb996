/*
 * Checks that PolicySchemeManage reads a cost quota's policy-scheme and area-scheme XML files from
 * the workbench. It then answers lookups by scheme name or by area. writeSchemes writes both files
 * under a temporary workbench root before each test and creates the manager only after the files
 * exist. Lookups for a cost quota with no files fall back to the personal scheme alone.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.cost.business.TempWorkbench;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 政策方案：按费用定额读入 政策文件/PolicyScheme.xml 与 AreaScheme.xml，按方案名或地区取政策文件。
 */
public class PolicySchemeManageTest {

	/**
	 * TempWorkbench is a JUnit rule, so each test gets the root folder that the scheme files are
	 * written under.
	 */
	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	private PolicySchemeManage manage;

	@Before
	public void writeSchemes() throws Exception {
		// The middle folder is the cost-quota name that every lookup below passes.
		File folder = new File(tmp.getRoot(), "费用定额/厦门17/政策文件");
		folder.mkdirs();
		// The defaultScheme and jyjsScheme attributes name the two items, and the second item also
		// carries isJYJS.
		write(new File(folder, "PolicyScheme.xml"), "<PolicyScheme name=\"厦门17\" defaultScheme=\"常规\" jyjsScheme=\"简易计税\">"
				+ "<items><SchemeItem name=\"常规\"><items><string>人工调整</string><string>材料调差</string></items></SchemeItem>"
				+ "<SchemeItem name=\"简易计税\" isJYJS=\"true\"><items><string>简易计税调整</string></items></SchemeItem></items>"
				+ "</PolicyScheme>");
		write(new File(folder, "AreaScheme.xml"), "<AreaScheme name=\"地区\"><items>"
				+ "<SchemeItem name=\"思明区、湖里区\"><polcies><string>岛内调整</string></polcies></SchemeItem>"
				+ "<SchemeItem name=\"同安区\"><polcies><string>岛外调整</string></polcies></SchemeItem></items></AreaScheme>");
		manage = new PolicySchemeManage();
	}

	private static void write(File file, String xml) throws Exception {
		// The XML declaration is prefixed and the text is written as UTF-8, so the Chinese names
		// parse back intact.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void schemesOfACostQuotaGiveTheirPolicies() {
		// The personal scheme is listed first, ahead of the file's items in file order.
		assertEquals(Arrays.asList(PolicySchemeManage.PERSONAL_SCHEME, "常规", "简易计税"), manage.getPolicySchemes("厦门17"));
		assertEquals(Arrays.asList("人工调整", "材料调差"), manage.getDefaultPolicies("厦门17"));
		assertEquals("简易计税", manage.getJYJSScheme("厦门17"));
		// The scheme type is 1 for an ordinary item, 2 for the item flagged isJYJS, and 0 for a
		// name that is not in the file.
		assertEquals(1, manage.getPolicySchemeType("厦门17", "常规"));
		assertEquals(2, manage.getPolicySchemeType("厦门17", "简易计税"));
		assertEquals(0, manage.getPolicySchemeType("厦门17", "没有的方案"));
		// With no files for the cost quota, the default policies are null while the scheme list
		// still holds the personal scheme.
		assertNull(manage.getDefaultPolicies("福建17"));
		assertEquals(Arrays.asList(PolicySchemeManage.PERSONAL_SCHEME), manage.getPolicySchemes("福建17"));
	}

	@Test
	public void areaSchemeIsFoundByTheAreaNameItContains() {
		// An area matches the item whose name contains it, so 湖里区 finds the combined item. An area
		// with no match gets the personal scheme, and all area policies are gathered in item
		// order.
		assertEquals("思明区、湖里区", manage.getDefaultAreaScheme("厦门17", "湖里区"));
		assertEquals(Arrays.asList("岛外调整"), manage.getDefaultAreaPolicies("厦门17", "同安区"));
		assertEquals(PolicySchemeManage.PERSONAL_SCHEME, manage.getDefaultAreaScheme("厦门17", "集美区"));
		assertEquals(Arrays.asList("岛内调整", "岛外调整"), manage.getAllAreaPolicies("厦门17"));
	}
}
