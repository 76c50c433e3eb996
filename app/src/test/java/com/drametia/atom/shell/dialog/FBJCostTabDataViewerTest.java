/*
 * Builds a cost table holding one calculated cost item whose base expression is 1000*2, attaches
 * it to a quota and runs the project calculation. It then reads the same base-value field path
 * through two viewers: the table's own viewer must give the evaluated 2000, and the generic viewer
 * must give null.
 */
package com.drametia.atom.shell.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.junit.Test;

/**
 * 工程发包价分析的费用表格：基数值列（baseExpression.value）显示费用项的基数值；一般的数据显示器不把基数表达式
 * 字符串的内部数组当作它的 value 属性。
 */
public class FBJCostTabDataViewerTest {

	@Test
	public void baseValueColumnShowsTheBaseValue() {
		CalcTestEnv.init();
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "1", "1");
		FBJCostTab tab = new FBJCostTab();
		tab.setCode("FBJ");
		CalcCostItem item = tab.createCalcCostItem();
		item.setCode("FBJAQWMSGF");
		item.setBaseExpression("1000*2");
		tab.add(item);
		quota.setCostTab(tab);
		((Project) quota.getRoot()).calc();

		assertEquals(2000d, new FBJCostTabDataViewer().getFieldValue(item, "baseExpression.value"));
		assertNull(new EasyDataViewer().getFieldValue(item, "baseExpression.value"));
	}
}
