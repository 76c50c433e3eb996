/*
 * Stamps a color from the project settings onto an item when its name, price or quantity changes.
 * autoSetValue runs a chain of checks and gives up at the first one that fails. The property must
 * be one of the three tag names, and the item's root must be a Project. The project's class list
 * and property list must both contain the item's simple class name and the property name. A color
 * must be set. The color is then stored through the inherited setValue under the key "CLR".
 */
package com.drametia.atom.core.costlib.baseitem.extendprop;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

/**
 * 标签颜色提取，对于相关属性（品名、价格、数量）的修改 需要自动更新为标签色
 */
public class ColorTagProc implements IDefExtendPropProc {

	public static final String PROP_TAG_NAME = "name";
	public static final String PROP_TAG_PRICE = "price";
	public static final String PROP_TAG_QTY = "fQty";

	private static final String KEY_COLORTAG = "CLR";

	public static void autoSetValue(BaseItem item, String mPropName) {
		//仅修改品名、价格、数量时需要设置颜色
		if(!StringUtil.sameStr(mPropName, PROP_TAG_NAME) && !StringUtil.sameStr(mPropName, PROP_TAG_PRICE) && !StringUtil.sameStr(mPropName, PROP_TAG_QTY)) {
			return;
		}
		IBaseItem root = item.getRoot();
		if(!(root instanceof Project)) {
			return;
		}
		Project project = (Project) root;
		//调用项目管理中的参数
		IProjectParam projectParam = project.getProjectParam();

		//当前修改类在标签颜色类中
		String clses = projectParam.getStringParam("COLORTAG_CLASS");
		// These are plain substring checks, not exact matches, so a class list reading "PartItem"
		// also passes an item whose simple class name is "Item".
		if(StringUtil.isStringEmptyOrNull(clses) || !clses.contains(item.getClass().getSimpleName())) {
			return;
		}

		//当前修改属性名在标签颜色属性名中
		String props = projectParam.getStringParam("COLORTAGP_ROP");
		// The property-list setting is read under the key "COLORTAGP_ROP" exactly as written, so
		// that key must be the one used when the setting is saved.
		if(StringUtil.isStringEmptyOrNull(props) || !props.contains(mPropName)) {
			return;
		}

		String rgb = projectParam.getStringParam("COLORTAG_RGB");
		if(StringUtil.isStringEmptyOrNull(rgb)) {
			return;
		}
		// A fresh instance is enough, because the handler holds no state beyond its fixed key.
		IDefExtendPropProc proc = new ColorTagProc();
		proc.setValue(item, rgb);
	}

	@Override
	public String getPropKey() {
		return KEY_COLORTAG;
	}
}
