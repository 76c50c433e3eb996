/*
 * Builds a project under the 福建(17费用定额) cost quota with one quota holding a labour content and a
 * material content, calculates it, and gives the unit project to the fee-summary composite. The
 * test then finds the composite's grid among its children and checks each row's SurveyItem name
 * and amount in order.
 */
package com.drametia.atom.shell.flatsumcostview;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;

import java.io.File;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 费用汇总：随程序发布的费用定额（福建(17费用定额)）的 FullFeeDetaiSurvey.xml 列出人工费、材料费、机械费、企业管理费、利润与合计，
 * 按所选工程项的取值计算金额。
 */
public class SumFeeDetailCompositeTest {

	private String userDir;

	private Shell shell;

	/**
	 * user.dir is redirected to the classpath folder of SoftwareInfo.xml for the duration of the
	 * test; close disposes the shell and restores the saved value.
	 */
	@Before
	public void open() throws Exception {
		CalcTestEnv.init();
		userDir = System.getProperty("user.dir");
		File folder = new File(SumFeeDetailCompositeTest.class.getResource("/SoftwareInfo.xml").toURI()).getParentFile();
		System.setProperty("user.dir", folder.getPath());
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
		System.setProperty("user.dir", userDir);
	}

	@Test
	public void shippedFeeSummaryListsTheFeesOfTheItem() {
		Project project = new Project();
		CostQuota costQuota = new CostQuota();
		costQuota.setName("福建(17费用定额)");
		project.setCostQuota(costQuota);
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "1");
		CalcTestEnv.content(quota, "R001", "R", 120, "8.5");
		CalcTestEnv.content(quota, "C001", "C", 450, "0.1");
		project.calc();
		UnitProject unit = (UnitProject) quota.getOwnerItemByClass(UnitProject.class);

		SumFeeDetailComposite composite = new SumFeeDetailComposite(shell);
		composite.setInput(unit);

		// If several Grid children exist, the last one found is kept; with none, grid stays null
		// and the count check throws a NullPointerException.
		Grid grid = null;
		for (Control child : composite.getChildren()) {
			if (child instanceof Grid) {
				grid = (Grid) child;
			}
		}
		// With listing and quota quantities of 1, each amount is price times content quantity:
		// labour 120 × 8.5 = 1020, material 450 × 0.1 = 45, and the total is 1065. The other fees
		// are 0.
		String[][] expected = { { "人工费", "1020" }, { "材料费", "45" }, { "机械费", "0" }, { "企业管理费", "0" },
				{ "利润", "0" }, { "合计", "1065" } };
		assertEquals(expected.length, grid.getItemCount());
		for (int i = 0; i < expected.length; i++) {
			GridItem row = grid.getItem(i);
			SurveyItem item = (SurveyItem) row.getData();
			assertEquals(expected[i][0], item.getName());
			// The fee name doubles as the assertion message, so a mismatch names its row.
			assertEquals(expected[i][0], Double.parseDouble(expected[i][1]), item.getFloatValue(), 1e-9);
		}
	}
}
