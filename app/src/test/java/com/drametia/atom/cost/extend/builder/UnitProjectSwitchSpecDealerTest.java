/*
 * Checks that a forced change of unit project type keeps the other condition values.
 * DocumentDirector builds a sub-project and a 建筑 unit project. The unit gets a condition set
 * holding its type condition and 发包面积 = 1200. forceSwitch then changes the type to 安装, and the
 * test checks both the new type and that 1200 survived.
 */
package com.drametia.atom.cost.extend.builder;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;

/**
 * 强制切换单位工程类别：换成新类别，其余原有条件值保留。
 */
public class UnitProjectSwitchSpecDealerTest {

	@Test
	public void forceSwitchTakesTheNewType() {
		CalcTestEnv.init();
		Project project = new Project();
		project.setCostQuota(new CostQuota());
		DocumentDirector director = new DocumentDirector();
		SubProject sub = director.addSubProject(project, "综合楼", -1);
		UnitProject unit = director.addUnitProject(sub, "土建", "建筑", null, null, -1, Collections.<String>emptyList(), null);
		CondSet condSet = new CondSet("", "");
		condSet.addCond(UnitProject.UNITPRJ_TYPE_NAME, "建筑", null);
		condSet.addCond("发包面积", "1200", "0");
		unit.setCondSet(condSet);

		final Display display = Display.getDefault();
		// Closes every open shell 300 ms later from the display's event loop, so a dialog shown
		// during forceSwitch cannot block the test.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				shell.close();
			}
		});
		UnitProjectSwitchSpecDealer.forceSwitch(unit, "安装");
		assertEquals("安装", unit.getUnitProjectType());
		assertEquals("1200", unit.getCondSet().getCondValue("发包面积"));
	}
}
