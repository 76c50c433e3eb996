/*
 * Imports an in-memory Excel sheet into the group listing of a freshly built project, unit, spec
 * and group tree, with the listing service registered. Header analysis and field guessing produce
 * the column descriptors that the reader maps with. The test then checks how each twelve-digit
 * code is split on import, and that the listing grid's code column joins the parts back together.
 */
package com.drametia.atom.shell.excel;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.service.impl.ListingServiceImpl;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 导入Excel清单：12位编码拆成9位清单编码与3位顺序码，清单保留表中的顺序码，表格显示原编码。
 */
public class GrpListingReaderTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	/**
	 * The listing service is registered before each test and removed in restore, so the service
	 * registry does not carry it into other tests.
	 */
	@Before
	public void env() {
		ServiceFactory.registerService(IListingService.class, new ListingServiceImpl());
		CalcTestEnv.init();
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IListingService.class);
	}

	@Test
	public void importedListingsKeepTheirSequenceNumber() throws Exception {
		Project project = new Project();
		CostQuota costQuota = new CostQuota();
		costQuota.setName("福建(17费用定额)");
		project.setCostQuota(costQuota);
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		GrpListing grp = new GrpListing();
		spec.add(grp);

		// Row 0 is the header and rows 1 and 2 are data; every cell, the quantities included, is
		// written as a string.
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet("分部分项");
			String[][] rows = { { "序号", "项目编码", "项目名称", "计量单位", "工程量" },
					{ "1", "010101003001", "挖沟槽土方", "m3", "10" }, { "2", "010103001001", "回填方", "m3", "5" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			List<CellDescriptor> descriptors = new HeaderAnalyzer().findHeaderCellDescriptor(sheet);
			HSSFUtil.guessProperty(descriptors);
			// 导入框的默认设置：不自动设置清单顺序码
			new GrpListingReader().importData(unit, sheet, descriptors,
					new SpecialExcelImportConfig().autoSetSubCode(false).costQuotaName(costQuota.getName()), null);
		}

		// The two rows land in the group in sheet order. With sub-code setting off, each code is
		// split into its first nine digits as the listing code and its last three as the sub-code:
		// 010101003001 gives 010101003 and 001.
		List<Listing> listings = grp.getChildrenByClass(Listing.class);
		assertEquals(2, listings.size());
		assertEquals("010101003", listings.get(0).getCode());
		assertEquals("001", listings.get(0).getSubCode());
		// 清单表格的编码列显示原编码
		ListingDataViewer viewer = new ListingDataViewer();
		assertEquals("010101003001", viewer.getFieldValue(listings.get(0), "code"));
		assertEquals("010103001001", viewer.getFieldValue(listings.get(1), "code"));
	}
}
