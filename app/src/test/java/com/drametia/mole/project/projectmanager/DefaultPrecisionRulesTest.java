/*
 * Sets user.dir to the class-path folder of SoftwareInfo.xml around the test, loads the shipped
 * rule lists for COST_QUOTA through ProjectHelper, and checks that a fresh Project given the three
 * rules reports precision -2 for a listing's Qty and a quota's Total.
 */
package com.drametia.mole.project.projectmanager;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 精度设置的系统设置：随程序发布的费用定额精度文件（程序目录下 费用定额/福建(17费用定额)/project/precision）读得出，
 * 工程按其取精度，单位精度表为空。
 */
public class DefaultPrecisionRulesTest {

	private static final String COST_QUOTA = "福建(17费用定额)";

	private String userDir;

	@Before
	public void programFolder() throws Exception {
		userDir = System.getProperty("user.dir");
		// new File(URI) accepts only file: URIs, so this fails if SoftwareInfo.xml is read from
		// inside a jar.
		File folder = new File(ProjectHelper.class.getResource("/SoftwareInfo.xml").toURI()).getParentFile();
		System.setProperty("user.dir", folder.getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	public void shippedPrecisionRulesAreTakenByTheProject() {
		RuleList rules = ProjectHelper.getDefaultRuleList(COST_QUOTA);
		assertEquals(3, rules.size());
		Project project = new Project();
		project.setPrecisionRules(rules);
		assertEquals(-2, project.getProjectParam().getPrecision(new Listing(), "Qty"));
		assertEquals(-2, project.getProjectParam().getPrecision(new Quota(), "Total"));
		assertEquals(0, ProjectHelper.getDefaultUnitRuleList(COST_QUOTA).size());
	}
}
