/*
 * Displays listing rows. The name shows the project features according to the global feature
 * display mode, the code shows the display code, and lockConstract becomes a text settlement mode.
 * Because the base viewer calls getSimpleFieldValue for each segment of a dotted path, these
 * overrides apply wherever a Listing appears in the path.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 清单的取值显示器：清单名称按清单特征显示方式（一项清单、多项清单）拼接项目特征。
 */
public class ListingGetterDataViewer extends BaseItemGetterDataViewer {

	/** 多项清单时名称与各项特征之间的换行 */
	private static final String WRAP = "\r\n";

	@Override
	protected Object getSimpleFieldValue(Object data, String fieldName) {
		// "name" and "code" match ignoring case, but "lockConstract" must match exactly. Every
		// other field falls back to the base lookup.
		if (data instanceof Listing && "name".equalsIgnoreCase(fieldName)) {
			return getListingName((Listing) data, false);
		}
		if (data instanceof Listing && "code".equalsIgnoreCase(fieldName)) {
			// 显示编码：编码后接子编码
			return ((Listing) data).getDispCode();
		}
		if (data instanceof Listing && "lockConstract".equals(fieldName)) {
			// 结算模式：锁定合同价为清单结算，否则为定额结算
			return PSConstantUtil.isListingLockConstract((Listing) data) ? "清单结算" : "定额结算";
		}
		return super.getSimpleFieldValue(data, fieldName);
	}

	/**
	 * 清单特征显示方式：NONE 只显示名称，SINGLE 名称后接单行特征，MULTI 名称与各项特征分行显示
	 */
	protected String getListingFType(Listing listing) {
		// The mode comes from a global parameter, and the listing argument is not consulted. A
		// null parameter is treated as "NONE".
		String type = GlobalParamsUtils.getListingFeatureType();
		return type == null ? "NONE" : type;
	}

	/**
	 * 得到清单名称，按特征显示方式拼接项目特征
	 * 
	 * @param listing 清单
	 * @param isSingleEditing 是否单行编辑（单行编辑时只取名称本身）
	 * @return 清单名称
	 */
	protected String getListingName(Listing listing, boolean isSingleEditing) {
		String type = getListingFType(listing);
		StringBuilder sb = new StringBuilder();
		sb.append(listing.getName() == null ? "" : listing.getName());
		// In SINGLE mode, name "Wall" with feature "brick" gives "Wall brick". Single-line editing
		// drops the feature only in this mode. An unknown mode string shows only the name.
		if ("SINGLE".equals(type)) {
			if (!isSingleEditing) {
				String feature = listing.getSingleLineFeature();
				if (!StringUtil.isStringEmptyOrNull(feature)) {
					sb.append(" ").append(feature);
				}
			}
		} else if ("MULTI".equals(type)) {
			List<String> features = listing.getFeatures();
			if (features != null) {
				for (String feature : features) {
					// A feature entry that is exactly "\r\n" is skipped, so it does not add an
					// empty line.
					if (!WRAP.equals(feature)) {
						sb.append(WRAP).append(feature);
					}
				}
			}
		}
		// The assembled text, including the line breaks added in MULTI mode, passes through
		// StringUtil.filterCr before it is returned.
		return StringUtil.filterCr(sb.toString());
	}
}
