/*
 * Checks contract and accumulated columns in the progress/settlement listing grid, and the history
 * columns. The first test stores contract and progress values on a listing and its quota. It
 * builds a GridTreeViewer from psListingGridScheme.xml using the listing and quota data viewers,
 * then reads cell text by field name. The second test calls fillHisColumns with one template
 * column and two history periods and expects one column per period named "period->field".
 */
package com.drametia.atom.shell.ps.speclisting;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.mole.persistent.ps.model.PSDB;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 进度/结算清单表格：合同值（HT_*）与累计值（sumTotal、sumRatio、UF_TOTAL）由清单、定额的数据显示器取出显示。
 */
public class PSListingGridColumnsTest {

	private Shell shell;

	@Before
	public void open() {
		CalcTestEnv.init();
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void contractAndAccumulatedColumnsShowTheSettlementValues() {
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "1", "1");
		Listing listing = (Listing) quota.getOwner();
		// Values are stored by prefix and property. The listing has contract quantity 10, contract
		// total 1000 and progress total 300, and the quota gets contract quantity 4.
		PSConstantUtil.setValue(listing, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_QTY, 10d);
		PSConstantUtil.setValue(listing, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_TOTAL, 1000d);
		PSConstantUtil.setValue(listing, PSConstantUtil.PROGRESS_PREFIX, PSConstantUtil.PROP_TOTAL, 300d);
		PSConstantUtil.setValue(quota, PSConstantUtil.CONTRACT_PREFIX, PSConstantUtil.PROP_QTY, 4d);

		// 表格按 PS 清单表格的方案生成列，清单、定额用清单表格的数据显示器（同 DataViewerForListingGrid）
		GridTreeViewer viewer = new GridTreeViewer(shell, SWT.NONE);
		ColumnGenerator generator = new ColumnGenerator(viewer,
				new ColumnPropertyPersistent().readScheme(PSListingGridComposite.class, "psListingGridScheme.xml"));
		generator.registDataViewer(Listing.class, new ListingDataViewer());
		generator.registDataViewer(Quota.class, new QuotaDataViewer());
		generator.generateColumns();
		viewer.setContentProvider(new CommonContentProvider());
		viewer.setInput(Arrays.asList(listing));
		// Expanding the tree makes the quota a row under its listing, so the grid has listing at
		// index 0 and quota at index 1.
		viewer.expandAll();

		GridItem listingRow = viewer.getGrid().getItem(0);
		GridItem quotaRow = viewer.getGrid().getItem(1);
		assertEquals("10", text(generator, listingRow, "HT_QTY"));
		assertEquals("300", text(generator, listingRow, "sumTotal"));
		// The ratio is the progress total over the contract total, 300 / 1000, shown as 30.
		assertEquals("30", text(generator, listingRow, "sumRatio"));
		// The remainder is the contract total minus the accumulated total, 1000 − 300 = 700.
		assertEquals("700", text(generator, listingRow, "UF_TOTAL"));
		assertEquals("4", text(generator, quotaRow, "HT_QTY"));
	}

	@Test
	public void historyColumnsWithoutGroupGetAFieldPerPeriod() {
		ColumnProperty template = new ColumnProperty();
		template.setFieldName("qty");
		// A TreeMap keeps the periods in key order, so the columns come out for period 1 first,
		// then period 2.
		Map<Integer, PSDB> hisCache = new TreeMap<Integer, PSDB>();
		hisCache.put(1, new PSDB());
		hisCache.put(2, new PSDB());

		// The empty last argument is the no-group case this test covers.
		GridProperty columns = PSGridUIUtil.fillHisColumns(new GridProperty(), Arrays.asList(template), hisCache, "");

		assertEquals("1->qty", columns.getColumns().get(0).getFieldName());
		assertEquals("2->qty", columns.getColumns().get(1).getFieldName());
	}

	private static String text(ColumnGenerator generator, GridItem row, String field) {
		// Finds the column by field name, converts it to its index in the grid, and returns the
		// row's text at that index.
		return row.getText(row.getParent().indexOf(generator.getColByField(field)));
	}
}
