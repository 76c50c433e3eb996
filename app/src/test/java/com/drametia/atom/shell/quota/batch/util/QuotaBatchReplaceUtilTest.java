/*
 * Checks the quantity a user-chosen replacement quota gets when its unit differs from the replaced
 * quota's unit.
 */
package com.drametia.atom.shell.quota.batch.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;

/**
 * 批量替换中自选替换定额：单位不同时按单位换算新定额的工程量。
 */
public class QuotaBatchReplaceUtilTest {

	@Test
	public void newQtyConvertsOldUnitToNewUnit() {
		CalcTestEnv.init();
		Quota oldQuota = CalcTestEnv.listingWithQuota(new Project(), "0", "2");
		oldQuota.setCalcUnit("100m3");
		QuotaDataModel newQuota = new QuotaDataModel();
		newQuota.setUnit("m3");
		QuotaBatchReplaceModel model = new QuotaBatchReplaceModel();
		QuotaBatchReplaceUtil.setNewQty(oldQuota, model, newQuota);
		// 200 = 2 × 100: the old quantity of 2, counted in 100m3, becomes 200 when counted in the
		// new quota's m3.
		assertEquals(200, model.getNewQty(), 1e-9);
	}
}
