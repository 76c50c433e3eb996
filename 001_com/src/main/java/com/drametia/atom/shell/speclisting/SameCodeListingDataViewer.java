/*
 * Supplies table cell values for same-code listings: code, quantity, name, project features and a
 * per-listing coefficient, with the coefficient column editable. Coefficients are kept as
 * Expressions in a map given through setListingMapCoef, which must be set and hold every displayed
 * listing before the coef column is read or edited. The shown value is the evaluated result, while
 * the edit value is the expression text. All other fields fall back to EasyDataViewer.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

/**
 * 同编码清单表格数据显示器
 */
public class SameCodeListingDataViewer extends EasyDataViewer{
	
	/**
	 * Line break that joins features in multi-line mode; a feature equal to it is skipped so blank
	 * breaks are not doubled.
	 */
	private static final String WRAP_STRING = "\r\n";
	/**
	 * 工程特征记录的合并,清单和系数对应关系(修改清单特征不同的清单只能用系数)
	 */
	private Map<Listing,Expression> listingMapCoef;

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Listing listing = (Listing)obj;
		// Field names are matched case-insensitively.
		if("code".equalsIgnoreCase(fieldName)){
			return listing.getDispCode();
		}else if("qty".equalsIgnoreCase(fieldName)){
			return listing.getQty();
		}else if("name".equalsIgnoreCase(fieldName)){
			String listingName = listing.getName();
			String tagID	= listing.getTagID();
			// Only the first character of a non-null tag id is used, as a prefix, so tag "A1" and
			// name "Pipe" show "APipe".
			if (tagID != null) {
				listingName = tagID.charAt(0) + listingName;
			}
			return listingName;
		}else if("prjFeature".equalsIgnoreCase(fieldName)){
		    return SameListingUitl.genListingFeature(listing);
		}else if("coef".equalsIgnoreCase(fieldName)){
			return listingMapCoef.get(listing).getValue();
		}else{
			return super.getFieldValue(obj, fieldName);
		}
	}
	
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		Listing listing = (Listing)obj;
		if("coef".equalsIgnoreCase(fieldName)){
			String coef = String.valueOf(element);
			// Empty text leaves the expression unchanged and asks for no refresh. Otherwise the
			// expression text is replaced and re-evaluated through roundCalc, and the whole table
			// is refreshed because the value shown in the coef column changes.
			if(StringUtil.isStringEmptyOrNull(coef)){
				return RefreshType.NONE;
			}
			Expression expr = listingMapCoef.get(listing);
			expr.setExpr(coef);
			expr.roundCalc(null, 5);
			return RefreshType.TABLE;
		}else{
			return super.setFieldValue(obj, fieldName, element);
		}
	}
	
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		Listing listing = (Listing)obj;
		if("coef".equalsIgnoreCase(fieldName)){
			// Editing shows the expression text rather than its value, so an entry like 1/2 stays
			// editable instead of turning into 0.5.
			return listingMapCoef.get(listing).getExpr();
		}else{
			return getFieldValue(obj, fieldName);
		}
	}
	
	/**
	 * 读取工程量清单的特征类型
	 * @param listing 工程量清单
	 * @return 单行、多行
	 */
	private String getListingFType(Listing listing) {
	    return GlobalParamsUtils.getListingFeatureType();
	}

	/**
	 * 得到要编辑的清单名称，此名称由拼接成单行和换行两种模式组成。
	 * @param listing 清单
	 * @param isSingleEditing 是否单行编辑
	 * @return 要编辑的清单名称
	 */
	private String getListingName(Listing listing,boolean isSingleEditing) {
		String type = getListingFType(listing);
		StringBuilder sb = new StringBuilder();
		sb.append(listing.getName());
		if ("SINGLE".equals(type)) {
			// 单行模式
			if (!isSingleEditing) {
				sb.append(" ");
				sb.append(listing.getSingleLineFeature());
			}
		} else if ("MULTI".equals(type)) {
			// 多行模式
			if (listing.getFeatures() != null && listing.getFeatures().size() > 0) {
				for (String feature : listing.getFeatures()) {
					if (!WRAP_STRING.equals(feature)) {
						sb.append(WRAP_STRING);
						sb.append(feature);
					}
				}
			}
		}
		return StringUtil.filterCr(sb.toString());
	}
	
	

	/**
	 * Must be set before the table shows or edits a coef column, because every coef lookup reads
	 * this map.
	 */
	public void setListingMapCoef(Map<Listing, Expression> listingMapCoef) {
		this.listingMapCoef = listingMapCoef;
	}

	public Map<Listing, Expression> getListingMapCoef() {
		return listingMapCoef;
	}
}
