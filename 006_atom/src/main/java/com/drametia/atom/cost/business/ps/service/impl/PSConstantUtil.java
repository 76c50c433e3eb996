/*
 * Reads and writes progress and settlement data kept in one JSON object, which is stored as an
 * extended property of each cost item under PS_REGION_KEY. Most keys are built as prefix,
 * underscore and property, for example "HT_TOTAL" for the contract total or "PS_TOTAL" for
 * progress. A few flat keys hold lock flags, recommended and settlement prices, a source and a
 * bidding coefficient. Every accessor goes through getProgressSettlement, which attaches an empty
 * object when none exists, so even reads can add data to an item. Totals for tabs and step costs
 * are computed from their children on the first read and then cached back under the requested key.
 */
package com.drametia.atom.cost.business.ps.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PSConstantUtil {
	/** 指定json数据的key */
	public static final String PS_REGION_KEY = "PPROGRESS_SETTLEMENT";

	/** 合同前缀 */
	public static final String CONTRACT_PREFIX = "HT";
	/** 进度前缀 */
	public static final String PROGRESS_PREFIX = "PS";
	/** 审计前缀 */
	public static final String AUDIT_PRFIX = "AT";

	/**
	 * These property names are combined with a prefix through genKey, so genKey(CONTRACT_PREFIX,
	 * PROP_TOTAL) yields "HT_TOTAL".
	 */
	public static final String PROP_NAME = "NAME";
	public static final String PROP_PRICE = "PRICE";
	public static final String PROP_QTY = "QTY";
	public static final String PROP_TOTAL = "TOTAL";

	// 初步清单总价
	public static final String PROP_CSQDTOTAL = "CSQDTOTAL";

	/** 结算单价 */
	public static final String PROP_JSDJ = "JSDJ";
	/** 系数 */
	public static final String PROP_JC = "JC";
	/** 表达式 */
	public static final String PROP_EXPR = "EXPR";

	/**
	 * This is the separator between prefix and property; getPrefix and getProp only split names
	 * that contain exactly one of it.
	 */
	public static final String KEY_SPLIT = "_";

	/**
	 * This flat key holds an explicit lock flag; when it is absent, isListingLockConstract falls
	 * back to checking whether any contract-prefixed key exists.
	 */
	public static final String LOCK_LISTING_PRICE = "LOCK_LISTING_PRICE";

	public static final String PS_TJ_JSDJ = "JSDJ";
	public static final String PS_TJ_ISADJUSTPRICE = "ADJUSTPRICE";
	// 推荐的价格
	public static final String PS_TJ_FIELD = "PS_TJ_FIELD";

	// 招投标浮动系数
	public static final String PS_TJ_ZDFD = "ZDFD";

	public static final String PS_TJ_SOURCE = "JS_SOURCE";

	/** 人工件差 */
	public static final String RGJC = "RGJC";
	/** 材料件差 */
	public static final String CLJC = "CLJC";
	/** 机械件差 */
	public static final String JXJC = "JXJC";
	/** 设备件差 */
	public static final String SBJC = "SBJC";
	/** 人工件差合计 */
	public static final String RGJCHJ = "RGJCHJ";
	/** 材料件差合计 */
	public static final String CLJCHJ = "CLJCHJ";
	/** 合计件差 */
	public static final String HJHJC = "HJHJC";
	/** 人工件差汇总 */
	public static final String RGJCHZ = "RGJCHZ";
	/** 材料件差汇总 */
	public static final String CLJCHZ = "CLJCHZ";
	/** 安全文明施工费件差汇总 */
	public static final String AQWMSGFJCHZ = "AQWMSGFJCHZ";

	/** 本期名称 */
	public static final String PROP_CURRENT_NAME = "CURRENT_PERIOD_NAME";
	/** 本期创建时间 */
	public static final String PROP_CURRENT_CREATE_DATE = "CURRENT_CREATE_DATE";

	/** 本期名称 */
	public static final String CURRENT_PERIOD_NAME = "本期名称";

	/** 本期创建时间 */
	public static final String CURRENT_CREATE_DATE = "本期创建时间";

	/**
	 * Returns 0 both when the key is missing and when the stored value is not a Number, so a
	 * caller cannot tell absence from a real zero.
	 */
	public static double getDoubleValue(BaseItem item, String prefix, String prop) {
		Object value = getValue(item, prefix, prop);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}

		return 0;
	}

	public static double getDoubleValue(BaseItem item, String key) {
		Object value = getValue(item, key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}

		return 0;
	}

	/**
	 * Returns null when the key is missing or when the stored value is not a String.
	 */
	public static String getStringValue(BaseItem item, String prefix, String prop) {
		Object value = getValue(item, prefix, prop);
		if (value instanceof String) {
			return (String) value;
		}

		return null;
	}

	public static String getStringValue(BaseItem item, String key) {
		Object value = getValue(item, key);
		if (value instanceof String) {
			return (String) value;
		}

		return null;
	}

	/**
	 * Only a stored Boolean is honoured; a missing key or any other type reads as false.
	 */
	public static boolean getBooleanValue(BaseItem item, String key) {
		Object value = getValue(item, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}

		return false;
	}

	/**
	 * Because getProgressSettlement attaches a new object when none exists, the first write to an
	 * item creates its settlement region.
	 */
	public static void setValue(BaseItem item, String prefix, String prop, Object value) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		String propKey = genKey(prefix, prop);
		jsProgress.put(propKey, value);
	}

	private static Object getValue(BaseItem item, String prefix, String prop) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return null;
		}

		String propKey = genKey(prefix, prop);
		return jsProgress.get(propKey);
	}

	/**
	 * For example, genKey("PS", "TOTAL") gives "PS_TOTAL". The parts are not escaped, so a prefix
	 * that contains an underscore produces a name that getPrefix cannot split back.
	 */
	public static String genKey(String prefix, String prop) {
		return String.format("%s%s%s", prefix, KEY_SPLIT, prop);
	}

	public static boolean hasPrefix(BaseItem item, String prefix) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return false;
		}

		Set<String> keySet = jsProgress.keySet();
		for (String key : keySet) {
			// The match includes the separator, so the prefix "HT" matches "HT_TOTAL" but not
			// "HTX_TOTAL".
			if (key.startsWith(prefix + KEY_SPLIT)) {
				return true;
			}
		}

		return false;
	}

	public static void removeValue(BaseItem item, String prefix) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		// The iterator's remove is used so keys can be dropped from the live key set while it is
		// being walked. Flat keys survive unless they happen to begin with the prefix and an
		// underscore. Cached totals under the prefix are removed too, so they are recomputed on
		// the next read.
		Iterator<String> iterator = jsProgress.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(prefix + KEY_SPLIT)) {
				iterator.remove();
			}
		}
	}

	private static Object getValue(BaseItem item, String propKey) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return null;
		}

		return jsProgress.get(propKey);
	}

	/** 获取key前缀 */
	public static String getPrefix(String fieldName) {
		if (StringUtil.isStringEmptyOrNull(fieldName)) {
			return fieldName;
		}

		// The underscore is escaped because split takes a regex. "HT_TOTAL" gives ["HT","TOTAL"]
		// and the method returns "HT", while "LOCK_LISTING_PRICE" splits into three parts and
		// comes back unchanged.
		String[] split = fieldName.split("\\" + KEY_SPLIT);

		if (split.length != 2) {
			return fieldName;
		}

		return split[0];
	}

	public static String getProp(String fieldName) {
		if (StringUtil.isStringEmptyOrNull(fieldName)) {
			return fieldName;
		}

		String[] split = fieldName.split("\\" + KEY_SPLIT);

		if (split.length != 2) {
			return fieldName;
		}

		// For "HT_TOTAL" this returns "TOTAL"; null, empty or multi-underscore names are returned
		// as given.
		return split[1];
	}

	public static JSONObject getProgressSettlement(BaseItem item) {
		// The object is created lazily and attached to the item, so later puts on the returned
		// object persist on that item.
		JSONObject jsProgress = item.getExtendProp(PS_REGION_KEY);
		if (jsProgress == null) {
			jsProgress = new JSONObject();
			item.setExtendProp(jsProgress, PS_REGION_KEY);
		}

		return jsProgress;
	}

	public static Boolean isListingLockConstract(BaseItem item) {
		// An explicit Boolean takes precedence. Without one, an item is treated as locked as soon
		// as any "HT_" key is present.
		Object value = getValue(item, LOCK_LISTING_PRICE);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}

		return hasPrefix(item, CONTRACT_PREFIX);
	}

	public static void setListingLockConstract(BaseItem item, Boolean value) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(LOCK_LISTING_PRICE, value);
	}

	/**
	 * This never returns null: a missing or non-numeric value is boxed as 0.0.
	 */
	public static Double getTJPrice(BaseItem item) {
		return getDoubleValue(item, PS_TJ_FIELD);
	}

	public static void setTJPrice(BaseItem item, Double tjPrice) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(PS_TJ_FIELD, tjPrice);
	}

	public static void setValue(BaseItem item, String propKey, Object value) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(propKey, value);
	}

	public static Double getJSPrice(BaseItem item) {
		return getDoubleValue(item, PS_TJ_JSDJ);
	}

	public static void setJSPrice(BaseItem item, Double jsPrice) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(PS_TJ_JSDJ, jsPrice);
	}

	public static String getJsSource(BaseItem item) {
		return getStringValue(item, PS_TJ_SOURCE);
	}

	public static void setJsSource(BaseItem item, String source) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(PS_TJ_SOURCE, source);
	}

	/**
	 * Reads as false unless a Boolean true has been stored.
	 */
	public static Boolean isAdjustPtice(BaseItem item) {
		Object value = getValue(item, PS_TJ_ISADJUSTPRICE);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}

		return false;
	}

	public static void setAdjustPtice(BaseItem item, Boolean value) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(PS_TJ_ISADJUSTPRICE, value);
	}

	/**
	 * The stored value may be a plain number that applies to every id, or a JSON object whose keys
	 * are ids written as decimal strings. For example, {"12": 3.5} with id 12 yields 3.5. The id
	 * is cast to int before it is turned into the key.
	 */
	public static Double getAuditJCValue(BaseItem item, String key, long id) {
		Object value = getValue(item, key);
		if (value == null) {
			return null;
		}

		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}

		JSONObject obj = (JSONObject) value;
		return obj.getDouble(Integer.toString((int) id));
	}

	/** 进度/结算总价 */
	public static double getSumTotal(CostItem item) {
		// Adds the current period's total to the accumulated progress total. For example, a total
		// of 100.004 plus a PS_TOTAL of 50 gives 150.0 after rounding to 2 decimals.
		double value = item.getTotal();
		double hisValue = 0;

		// Tabs derive and cache their PS_TOTAL from their children, while other items read their
		// own stored value.
		if (item instanceof CostTab) {
			hisValue = getCostTabTotal((CostTab) item, PROGRESS_PREFIX + KEY_SPLIT + PROP_TOTAL);
		} else {
			hisValue = getDoubleValue(item, PROGRESS_PREFIX + KEY_SPLIT + PROP_TOTAL);
		}

		// 这里还需要规定下精度处理
		return FuncMath.roundFloatTo(value + hisValue, 2);
	}

	/** 进度/结算未完成总价 */
	public static Double getUFTotal(CostItem item) {
		// The uncompleted amount is the contract total minus getSumTotal; for example, an HT_TOTAL
		// of 300 with a sum of 150 leaves 150.
		double htValue = 0;

		if (item instanceof CostTab) {
			htValue = getCostTabTotal((CostTab) item, CONTRACT_PREFIX + KEY_SPLIT + PROP_TOTAL);
		} else {
			htValue = getDoubleValue(item, CONTRACT_PREFIX + KEY_SPLIT + PROP_TOTAL);
		}

		double value = getSumTotal(item);
		return FuncMath.roundFloatTo(htValue - value, 2);
	}

	/** 计算初步清单进度/结算总价 */
	public static Double getCSQDTotal(StepCost item, String key) {
		// The value is computed only when the key is absent and is cached afterwards, so later
		// changes to children are not seen until the key is removed.
		Object object = getValue(item, key);
		if (object == null) {
			// Children are read under the plain total key: "PS_CSQDTOTAL" becomes "PS_TOTAL". The
			// pattern contains only literal characters, so replaceAll matches it as text.
			double value = calcCSQDTotal(item, key.replaceAll(KEY_SPLIT + PROP_CSQDTOTAL, KEY_SPLIT + PROP_TOTAL));
			// The cached value keeps the project's listing precision, whereas this first call
			// returns it rounded to 2 decimals. Later reads return the cached number as it is.
			setValue(item, key, value);
			// 这里还需要规定下精度处理
			return FuncMath.roundFloatTo(value, 2);
		}

		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}

		return 0d;
	}

	/** 递归计算分步分项缓存值 */
	private static double calcCSQDTotal(StepCost item, String key) {
		List<CostItem> children = null;
		// CalcUtil.getItems is called with 0 for unit costs and with 1 for all other step costs.
		if (CostItemUtil.isUnitCost(item)) {
			children = CalcUtil.getItems(item, 0);
		} else {
			children = CalcUtil.getItems(item, 1);
		}

		if (CollectionUtil.isEmpty(children)) {
			return 0;
		}

		IBaseItem root = item.getRoot();
		// Precision comes from the project parameters, so an item whose root is not a Project
		// contributes 0.
		if (!(root instanceof Project)) {
			return 0;
		}

		IProjectParam projectParam = ((Project) root).getProjectParam();
		int dec = projectParam.getPrecision("StepCostListing.Total");

		double all = 0;
		for (CostItem costItem : children) {
			all += calcCostItem(costItem, key, dec);
		}

		return FuncMath.roundFloatTo(all, dec);
	}

	/** 累加需要计算的项目价格 */
	private static double calcCostItem(CostItem costItem, String key, int dec) {
		if (!(costItem instanceof Caption)) {
			return getDoubleValue(costItem, key);
		}

		double all = 0;
		Caption caption = (Caption) costItem;
		List<BaseItem> directChildren = caption.getDirectChildren();

		if (CollectionUtil.isEmpty(directChildren)) {
			return 0;
		}

		for (BaseItem baseItem : directChildren) {
			if (baseItem instanceof Caption) {
				Caption curCaption = (Caption) baseItem;
				all += calcCostItem(curCaption, key, dec);
			} else {
				CostItem curItem = (CostItem) baseItem;
				double value = getDoubleValue(curItem, key);
				all += value;
			}
		}

		return FuncMath.roundFloatTo(all, dec);
	}

	/** 从清单中读取的缓存值 */
	public static double getCSQDSumTotal(StepCost item) {
		// Adds the step cost's listing total to the cached progress total from getCSQDTotal,
		// rounded to 2 decimals.
		double value = item.getStepCostListingTotal();
		double hisValue = getCSQDTotal(item, PROGRESS_PREFIX + KEY_SPLIT + PROP_CSQDTOTAL);

		// 这里还需要规定下精度处理
		return FuncMath.roundFloatTo(value + hisValue, 2);
	}

	/** 从清单中读取的缓存值 */
	public static double getCSQDUFTotal(StepCost item) {
		// The uncompleted amount is the cached contract total minus getCSQDSumTotal.
		double htValue = getCSQDTotal(item, CONTRACT_PREFIX + KEY_SPLIT + PROP_CSQDTOTAL);
		double value = getCSQDSumTotal(item);
		return FuncMath.roundFloatTo(htValue - value, 2);
	}

	/** 计算分部合计 */
	public static double getCostTabTotal(CostTab costTab, String key) {
		// Uses the same compute-once-then-cache pattern as getCSQDTotal, but the computed value is
		// returned without any extra rounding.
		Object object = getValue(costTab, key);
		if (object == null) {
			double value = calcCostTabTotal(costTab, key);
			setValue(costTab, key, value);
			return value;
		}

		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}

		return 0;
	}

	private static double calcCostTabTotal(CostTab costTab, String key) {
		// Precision starts at -2 and is replaced by the owner's tab-total precision only when the
		// root is a Project and the owner implements ICostTabPrecisionCtrl.
		int totalDec = -1 * 2;
		IBaseItem root = costTab.getRoot();

		if (root instanceof Project && costTab.getOwner() instanceof ICostTabPrecisionCtrl) {
			IProjectParam projectParam = ((Project) root).getProjectParam();
			ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl) costTab.getOwner();
			totalDec = iPc.getCostTabTotalPrecision(projectParam, costTab.getCode(), "", true);
		}

		// 混合分部 累加即可
		if (costTab.isAMode()) {
			List<CalcCostItem> children = new ArrayList<>();
			costTab.collectCalcItemUnderTab(costTab, children);

			if (CollectionUtil.isEmpty(children)) {
				return 0;
			}

			double total = 0;
			for (CalcCostItem calcCostItem : children) {
				total += getDoubleValue(calcCostItem, key);
			}

			return FuncMath.roundFloatTo(total, totalDec);
		} else {
			String sumCode = costTab.getSumCode();
			CalcCostItem item = costTab.getItemByCode(sumCode);
			// When no row matches the sum code, the tab total is 0, and that 0 is then cached by
			// getCostTabTotal.
			if (item == null) {
				return 0;
			}

			return getDoubleValue(item, key);
		}
	}

	/**
	 * Like the other double getters, this returns 0.0 rather than null when no coefficient is
	 * stored.
	 */
	public static Double getZdCoef(BaseItem item) {
		return getDoubleValue(item, PS_TJ_ZDFD);
	}

	public static void setZdCoef(BaseItem item, Double value) {
		JSONObject jsProgress = getProgressSettlement(item);
		if (jsProgress == null) {
			return;
		}

		jsProgress.put(PS_TJ_ZDFD, value);
	}
}
