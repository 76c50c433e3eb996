/*
 * Round-trips quota adjustment expressions. QuotaAdjustUtil parses an expression into an adjust
 * model, the test checks the model's type and fields, and toExpr must write back exactly the same
 * text. A second test checks that QuotaAdjustDealer.compactAdjusts merges a chain of replacements
 * in a quota's adjust list.
 */
package com.drametia.atom.cost.business.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AddQuota;
import com.drametia.atom.cost.business.quota.AdjustMaterial;
import com.drametia.atom.cost.business.quota.AdjustPercent;
import com.drametia.atom.cost.business.quota.BatchAdjust;
import com.drametia.atom.cost.business.quota.DeleteMaterial;
import org.junit.Test;

/**
 * 定额调整表达式：解析出的调整模型再生成的表达式与原表达式一致(调整界面按模型生成表达式)。
 */
public class QuotaAdjustExprTest {

	/**
	 * Wraps the expression in a QuotaAdjust and turns it into the matching AbstractAdjust
	 * subclass.
	 */
	private static AbstractAdjust parse(String expr) {
		return QuotaAdjustUtil.createAdjustModel(new QuotaAdjust(expr, null));
	}

	@Test
	public void adjustModelsWriteTheExpressionTheyWereReadFrom() {
		// A leading + with a bracketed spec adds a quota with spec TJ and code 1-1, and the
		// trailing *2 is kept when the expression is written back.
		AbstractAdjust add = parse("+[TJ]1-1*2");
		assertTrue(add instanceof AddQuota);
		assertEquals("TJ", ((AddQuota) add).getSpec());
		assertEquals("1-1", ((AddQuota) add).getCode());
		assertEquals("+[TJ]1-1*2", add.toExpr());

		// 带子编码与不带子编码的材料
		AbstractAdjust mate = parse("[C1_01]*1.5");
		assertTrue(mate instanceof AdjustMaterial);
		assertEquals("[C1_01]*1.5", mate.toExpr());
		// Without a sub code or a multiplier, =3 still reads as a material adjustment.
		AbstractAdjust plain = parse("[C1]=3");
		assertTrue(plain instanceof AdjustMaterial);
		assertEquals("[C1]=3", plain.toExpr());

		// A trailing @ reads as deleting the material, and a leading % as a percentage adjustment.
		AbstractAdjust del = parse("[C2]@");
		assertTrue(del instanceof DeleteMaterial);
		assertEquals("[C2]@", del.toExpr());

		AbstractAdjust percent = parse("%+[C3]");
		assertTrue(percent instanceof AdjustPercent);
		assertEquals("%+[C3]", percent.toExpr());

		// 多段表达式为批量调整
		assertTrue(parse("[C1]*2;-[TJ]1-2*1") instanceof BatchAdjust);
	}

	@Test
	public void compactedReplaceChainKeepsOnlyItsOwnQuantity() {
		Quota quota = new Quota();
		QuotaAdjustList list = quota.getQuotaAdjustList();
		// The first entry replaces A with B at a quantity of 2, and the next two form the chain
		// C→D→E.
		list.addAdjust("[A]|[B]2", null, null);
		list.addAdjust("[C]|[D]", null, null);
		list.addAdjust("[D]|[E]", null, null);
		// compactAdjusts reports true here because entries were merged, and the merged entry stays
		// at index 1, after the untouched A→B entry.
		assertTrue(QuotaAdjustDealer.compactAdjusts(quota));
		// C→D、D→E 合并为 C→E，不带前一条 A→B 的数量 2
		assertEquals("[C]|[E]", list.getAdjList().get(1).getAdjExpr());
	}
}
