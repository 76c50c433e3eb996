/*
 * Turns rows whose type cell names a quota specialty, or the plain type 定额, into a Quota under the
 * context's current listing. The constructor builds the specialty map from QuotaDefSingleton and
 * the code filters from the import config. handle strips filter suffixes from the code and queries
 * IQuotaService by short name and code. It then copies the definition and work code onto the quota
 * and generates its content.
 */
package com.drametia.atom.shell.excel.implisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.implisting.ui.ImportConfig;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

public class QuotaHandler implements IRowHandler {
	
	private String[] filterStrs;
	private IQuotaService quotaService;
	/**
	 * Keys are specialty names matched against the type cell; values are the short names passed to
	 * the quota lookup.
	 */
	private Map<String, String> typeMapping;

	public QuotaHandler( ImportConfig config ){
		quotaService = ServiceFactory.createService(IQuotaService.class);
		typeMapping = new HashMap<String, String>();
		filterStrs = initFilterStrs(config.getConfig().getEscapeStr());
		
		List<AvailableQuotaSpecialty> aqsList = QuotaDefSingleton.getAvailableQuotaDef();
		if( aqsList != null ){
			for( AvailableQuotaSpecialty aqs : aqsList ){
				typeMapping.put(aqs.getSpec(), aqs.getShortName());
			}
		}
		// Put after the specialty entries, so a specialty named 定额 would be overwritten. Rows of
		// this type are queried with a null spec.
		typeMapping.put("定额", null);
	}

	private String[] initFilterStrs(String escapeStrs) {
		// Full-width commas are normalised before splitting, so "a，b , c" gives the filters a, b
		// and c; a null config gives no filters.
		String[] strs = escapeStrs == null ? new String[0] : escapeStrs.replaceAll("，", ",").split(",");
		String[] result = new String[strs.length];
		for( int i = 0; i < strs.length; i++ ){
			result[i] = strs[i].trim();
		}
		return result;
	}

	@Override
	public boolean canHandle(Row row, PageContext pageContext) {
		//判断行的数据
		String type = HSSFUtil.getCellStringValue(row, pageContext.getTypeIndex());
		return typeMapping.containsKey(type);
	}

	@Override
	public void handle(Row row, PageContext pageContext) {
		Listing listing = pageContext.getListing();
		if( listing == null ){
			listing = pageContext.addListing( "新建分部工程" );
		}
		
		String code = getFilterCode( HSSFUtil.getNumberCellValue(row, pageContext.getCodeIndex()) );
		String name = HSSFUtil.getCellValueAsString(row, pageContext.getNameIndex());
		// The quantity stays as the cell's text and is used directly as the quota's expression.
		String qty = HSSFUtil.getCellValueAsString(row, pageContext.getQtyIndex());
		String calcUnit = HSSFUtil.getCellValueAsString(row, pageContext.getUnitIndex());
		String type = HSSFUtil.getCellValueAsString(row, pageContext.getTypeIndex());
		
		Quota quota = new Quota();
		quota.setQtyExpr(qty);
		quota.setCode(code);
		quota.setCalcUnit(calcUnit);
		quota.setName(name);
		
		String spec = getSpec(type);
		QuotaDataModel qdm = quotaService.queryQuotaDetail(spec, code);
		// A failed lookup falls back to a new empty model, whose spec and work code are copied
		// onto the quota. The flag passed to generateQuotaContent is true whenever the model's
		// number is null.
		if(qdm==null)
		{
			qdm=new QuotaDataModel();
		}
		quota.setQuotaDef(qdm.getSpec());
		quota.setWorkCode(qdm.getWorkCode());
		listing.add(quota);
		QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber()==null);
	}
	
	private String getSpec( String type ){
		return typeMapping.get(type);
	}

	/**
	 * Each filter, in config order, cuts the code at its last occurrence; for example, the filter
	 * "-" turns A1-2-3 into A1-2, and a second "-" filter would then give A1.
	 */
	private String getFilterCode( String code ){
		String filtered = code;
		for( String filter : filterStrs ){
			int lastIndex = filtered.lastIndexOf(filter);
			if( lastIndex > -1 ){
				filtered = filtered.substring(0, lastIndex);
			}
		}
		
		return filtered;
	}
}
