/*
 * Turns rows whose type cell is a registered material type into a Quota under the context's
 * current listing. By default 主材 maps to Z and 设备 to SB. If there is no current listing, a
 * supplementary one is created. The material comes from the project's material list, keyed by
 * code, type code and unit project. The quota holds one Content that points at that material with
 * expression 1, and the row's quantity is put on the quota itself.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class MaterialHandler implements IRowHandler {
	
	/**
	 * Maps type-cell text to a short type code. The map is static, so registerType changes what
	 * every instance accepts.
	 */
	private static Map<String, String> acceptType = new HashMap<String, String>();
	
	static {
		acceptType.put("主材", "Z");
		acceptType.put("设备", "SB");
	}

	/**
	 * Adds a mapping; a typeName that is already present has its type code replaced.
	 */
	public static void registerType( String typeName, String type ){
		acceptType.put(typeName, type);
	}
	
	@Override
	public boolean canHandle(Row row, PageContext pageContext) {
		//判断行的数据
		String type = HSSFUtil.getCellStringValue(row, pageContext.getTypeIndex());
		return acceptType.containsKey(type);
	}

	@Override
	public void handle(Row row, PageContext pageContext) {
		Listing listing = pageContext.getListing();
		if( listing == null ){
			listing = pageContext.addListing( "新建分部工程" );
		}

		// project is non-null only when the unit project's root is a Project, as derived in
		// PageContext.setUnitProject.
		Project project = pageContext.getProject();
		UnitProject unitProject = pageContext.getUnitProject();

		String code = HSSFUtil.getNumberCellValue(row, pageContext.getCodeIndex());
		String type = HSSFUtil.getCellStringValue(row, pageContext.getTypeIndex());
		String name = HSSFUtil.getCellStringValue(row, pageContext.getNameIndex());
		String calcUnit = HSSFUtil.getCellStringValue(row, pageContext.getUnitIndex());
		Cell qtyCell = row.getCell( pageContext.getQtyIndex() );

		// A missing quantity cell leaves qty at 0, and 0 is then formatted into the quota's
		// expression.
		double qty = 0;
		if( qtyCell != null ){
			qty = HSSFUtil.getCellValueAsDouble(qtyCell);
		}

		Material mate = null;
		// An empty code falls back to BC plus the type code; for example, a 设备 row with no code
		// gets BCSB.
		if( code == null || "".equals(code) ){
			code = new StringBuilder("BC").append(acceptType.get(type)).toString();
		}
		mate = project.getMaterialList().getMaterial( code, acceptType.get(type), unitProject );
		mate.setName(name);
		mate.setCalcUnit( calcUnit );

        Quota quota = new Quota();
        listing.add( quota );
        quota.setName(mate.getName());
        quota.setCalcUnit(mate.getCalcUnit());
        quota.setCode(code);
        Content cont = new Content();
        quota.add(cont);
        cont.setMaterial(mate);
        // Each quota holds just this one Content with expression 1; the row's quantity is carried
        // by the quota's own expression below.
        cont.setQtyExpr("1");

        quota.setQtyExpr(StringUtil.formatDecimalByDef(qty));
	}

}
