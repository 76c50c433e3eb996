/*
 * Turns a row whose type cell reads 清单 into a Listing. The listing is added to the context's
 * current GrpListing, and a group named 新建分部工程 is created first if there is none. The listing then
 * becomes the context's current listing, so the quota and material rows that follow attach to it.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.implisting.ui.ImportConfig;

import org.apache.poi.ss.usermodel.Row;

public class ListingHandler implements IRowHandler {

	private static final String LISTING_TYPE = "清单";
	/**
	 * Read once from the import config and passed to ListingUtil.setListingCode for every listing
	 * this handler creates.
	 */
	private boolean autoSubCode = false;

	@Override
	public boolean canHandle(Row row, PageContext pageContext) {
		//判断行的数据
		String type = HSSFUtil.getCellStringValue(row, pageContext.getTypeIndex());
		return "清单".equals(type);
	}

	public ListingHandler(ImportConfig config){
		this.autoSubCode = config.getConfig().isAutoSetSubCode();
	}
	
	@Override
	public void handle(Row row, PageContext pageContext) {
		GrpListing grpListing = pageContext.getGrpListing();
		if( grpListing == null ){
			grpListing = pageContext.addGrpListing( "新建分部工程" );
		}

		Listing listing = createListing( row, pageContext );

		grpListing.add( listing );
		// Runs only after the listing is in its group, and re-applies the listing's own code
		// through ListingUtil with the autoSubCode flag.
		ListingUtil.setListingCode(listing,listing.getCode(),autoSubCode);
		pageContext.setListing( listing );
	}

	private Listing createListing( Row row, PageContext pageContext ){
		Listing listing = new Listing();

		// The code is read with getNumberCellValue; the name, unit and quantity are read as plain
		// cell text.
		listing.setCode(HSSFUtil.getNumberCellValue(row, pageContext.getCodeIndex()));
		listing.setName(HSSFUtil.getCellValueAsString(row, pageContext.getNameIndex()));
		listing.setCalcUnit(HSSFUtil.getCellValueAsString(row, pageContext.getUnitIndex()));
		listing.setQtyExpr(HSSFUtil.getCellValueAsString(row, pageContext.getQtyIndex()));
		
		return listing;
	}
}
