/*
 * Builds a listing with one quota, gives the quota a flat cost table with one calculated item,
 * runs the project calculation and reads grid field names through BaseItemGetterDataViewer.
 * Quantity fields work for both listing and quota; base-expression fields work for the cost item.
 */
package com.drametia.mole.datasource.dataview;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 表格列的字段名：totalqty 工程量、qty.expr 工程量计算式（清单、定额），baseExpression.expr / baseExpression.value
 * 费用项的基数表达式与基数值。
 */
public class BaseItemGetterDataViewerTest {

	@BeforeClass
	public static void env() {
		// Sets up the calculation environment once for the class, before any project is built.
		CalcTestEnv.init();
	}

	@Test
	public void quantityAndBaseExpressionColumnsReadWhatTheGridNames() {
		Project project = new Project();
		// The listing expression 2*3+4 evaluates to 10 and the quota's QDL*2 to 20, the expected
		// totalqty values, so QDL here takes the listing quantity 10.
		Quota quota = CalcTestEnv.listingWithQuota(project, "2*3+4", "QDL*2");
		Listing listing = (Listing) quota.getOwner();
		CostTab tab = new FlatCostTab();
		tab.setCode("DJFX");
		CalcCostItem item = tab.createCalcCostItem();
		item.setCode("QTF");
		item.setBaseExpression("1000*2");
		tab.add(item);
		quota.setCostTab(tab);
		// Must run before the reads, since totalqty and baseExpression.value are calculated:
		// 1000*2 gives 2000.
		project.calc();

		BaseItemGetterDataViewer viewer = new BaseItemGetterDataViewer();
		assertEquals(10d, viewer.getFieldValue(listing, "totalqty"));
		assertEquals("2*3+4", viewer.getFieldValue(listing, "qty.expr"));
		assertEquals(20d, viewer.getFieldValue(quota, "totalqty"));
		assertEquals("QDL*2", viewer.getFieldValue(quota, "qty.expr"));
		assertEquals("1000*2", viewer.getFieldValue(item, "baseExpression.expr"));
		assertEquals(2000d, viewer.getFieldValue(item, "baseExpression.value"));
	}
}
