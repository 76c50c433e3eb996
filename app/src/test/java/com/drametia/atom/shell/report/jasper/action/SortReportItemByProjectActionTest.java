/*
 * Runs the sort-by-project print action for a project with no sub-projects, opened as the active
 * project, and checks the order reports are printed in. Reports given as unit material first and
 * project summary second come out summary first, each once.
 */
package com.drametia.atom.shell.report.jasper.action;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.atom.shell.report.jasper.data.ReportBelongTo;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.systemparam.GlobalParams;

/**
 * 按工程排序打印：无下级的工程，工程层报表只打一次，单位材料表也打在工程上。
 */
public class SortReportItemByProjectActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ReportItem report(ReportBelongTo belong) {
		ReportItem item = new ReportItem();
		item.setBelong(belong.getCode());
		return item;
	}

	@Test
	public void projectWithoutChildrenPrintsEachReportOnce() {
		GlobalParams.setDefSysParamFile(new File(tmp.getRoot(), "SystemParam.properties")); // 打印参数写入处
		// Registers the project as active; the finally block removes its helper so later tests do
		// not see it.
		ProjectHelper helper = CalcTestEnv.openAsActive(new Project());
		try {
			ReportItem summary = report(ReportBelongTo.PROJECT);
			ReportItem unitMaterial = report(ReportBelongTo.UNITPROJECT_MATERIAL);
			// Given in reverse of the expected order, so the assertion shows the action reorders
			// rather than keeps input order.
			List<ReportItem> reports = new ArrayList<ReportItem>(Arrays.asList(unitMaterial, summary));
			SortReportItemByProjectAction action = new SortReportItemByProjectAction(reports);
			action.run();
			// rights() takes the right-hand value of each print tuple, in print order.
			assertEquals(Arrays.asList(summary, unitMaterial), action.getPrintReportTuples().rights());
		} finally {
			ProjectHelperManager.getInstance().removeProjectHelper(helper);
		}
	}
}
