/*
 * Saves a scheme of three fee-rate options into a temporary folder and reads it back through the
 * dictionary persister. The file name is the scheme name plus the given extension, hence 方案一.frs
 * in the temporary directory.
 */
package com.drametia.atom.shell.feerate.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.shell.feerate.batch.dict.FeeRateDictPersist;

/**
 * 费率方案文件：存下的方案能读回；读回时系统费率项的旧代码 JGTZJJ、JGTZJJQY 改为 JGTJJJ、JGTJJJQY，用户项不改。
 */
public class FeeRateSchemeFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedSchemeIsReadBackWithSystemCodesRevised() throws Exception {
		List<FeeRateDictOption> items = new ArrayList<FeeRateDictOption>();
		// The third constructor argument separates system items from user items. The two true
		// entries get their codes revised on read, while the false entry with the same old code
		// keeps it, and values such as 1.5 survive the round trip.
		items.add(new FeeRateDictOption("价格调整", "JGTZJJ", true, 1.5));
		items.add(new FeeRateDictOption("价格调整企业", "JGTZJJQY", true, 2.0));
		items.add(new FeeRateDictOption("自定义", "JGTZJJ", false, 3.0));
		String dir = tmp.getRoot().getPath() + "/";
		assertTrue(FeeRateSchemeService.persistObjToSchemeFile(new FeeRateSchemeModel("方案一", items, false, false), dir,
				".frs"));

		Object read = new FeeRateDictPersist().readFromLocalFile(dir + "方案一.frs");
		List<FeeRateDictOption> back = ((FeeRateSchemeModel) read).getItems();
		assertEquals("JGTJJJ", back.get(0).getCode());
		assertEquals("JGTJJJQY", back.get(1).getCode());
		assertEquals("JGTZJJ", back.get(2).getCode());
		assertEquals(1.5, back.get(0).getValue(), 0);
	}
}
