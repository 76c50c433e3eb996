/*
 * Splits unit strings such as 100m3 into a numeric factor and a unit name, normalizes the name
 * through static maps, and compares the results to get ratios between listing and quota units.
 * initMappings fills all four maps from an OptionList and must run before the maps have any
 * effect. The maps are static, so every caller shares whatever was loaded last. getFormulaRatio
 * takes a separate path that applies aliases and prefix-matched ratio factors but no unit
 * conversion.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitSyncUtil {
	
	private static final String CONVERT = "单位转换";
	
	private static final String ALIAS = "同名单位";
	
	private static final String RATIO = "系数转换";
	
	private static final String TYPE = "单位归类";
	
	/**
	 * Leading digits and dots form the factor, and the rest must start with a non-digit: 100m3
	 * gives 100 and m3, while m3 alone does not match.
	 */
	private static final Pattern UNIT_WITH_NUMBER = Pattern.compile("([\\d.]+)([^\\d].*)");
	
	/**
	 * 存放"同名单位"的map
	 */
	private static final Map<String,String> ALIAS_NAMES = new HashMap<>();
	/**
	 * 存放"单位转换"的map
	 */
	private static final Map<String,String> BASE_CONVERTES = new HashMap<>();
	/**
	 * 存放"系数转换"的map
	 */
	private static final Map<String,String> RATIO_CONVERTES = new HashMap<>();
	/**
	 * 存单位分类的map
	 */
	private static final Map<String, String> UNIT_TYPE  = new HashMap<>();

	/**
	 * Holds the live key view of RATIO_CONVERTES after initMappings, so later clears and refills
	 * of that map show up here.
	 */
	private static Set<String> ratioKeySet = new HashSet<>();//系数转换选项的编码集合
	
	private static final double LIMIT = 1e-7;
	
	/**
	 * 内部用来储存转换后的数字与单位的信息
	 */
	private static final class UnitRatio{
		
		private String unit;
		
		private double ratio;
		
		private String type;
		
		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		/**
		 * A null unit becomes empty and a non-positive ratio becomes 1, so every ratio built here
		 * is positive.
		 */
		public UnitRatio(String un,double ratio) {
			this.unit = un;
			if(this.unit == null) {
				this.unit = "";
			}
			if(ratio<=0) {
				ratio = 1;
			}
			this.ratio = ratio;
		}

		public double getRatio() {
			return ratio;
		}
		
		public void setRatio(double ratio) {
			this.ratio = ratio;
		}
		
		/**
		 * <p>Title : calcRatio</p>
		 * <p>Description : 计算与其他的比率(默认单位一致的情况).比如传入的是标准(转换)单位,返回的是与标准单位相比,理解的单位的比率</p>
		 */
		public double calcRatio(UnitRatio o) {
			// Differing units give 1, not an error: 100m3 against m3 gives 100/1 = 100, while m3
			// against t gives 1.
			if(unit.equals(o.unit)) {
				return ratio/o.ratio;
			}else{
				return 1;
			}
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}		
	}
	
	private static int getQuotaDec(Listing listing) {
		// Falls back to -4 when the root is not a Project.
		int qtyDec = -4;
		IBaseItem root = listing.getRoot();
		if (root instanceof Project) {
			qtyDec = ((Project) root).getProjectParam().getPrecision(new Quota(), "Qty");
		}
		return qtyDec;
	}
	
	/**
	 * <p>Title : getRatio</p>
	 * <p>Description : 获取这个清单行的单位转换的信息</p>
	 */
	private static UnitRatio getRatio(Listing listing) {
		String unit = listing.getCalcUnit();
		UnitRatio unitRatio = createRatio(unit);
		processUnitRatio(unitRatio);
		return unitRatio;
	}
	
	private static UnitRatio getRatio(Quota quota) {
		String unit = quota.getCalcUnit();
		UnitRatio unitRatio = createRatio(unit);
		processUnitRatio(unitRatio);
		return unitRatio;
	}
	
	public static UnitRatio getRadio(String unit) {
		UnitRatio unitRatio = createRatio(unit);
		processUnitRatio(unitRatio);
		return unitRatio;
	}
	
	private static UnitRatio createRatio(String unit) {
		if(unit==null) {
			unit = "";
		}
		// Lowercasing makes M3 and m3 the same unit, so map codes match only in lowercase.
		unit = unit.trim().toLowerCase();//小写化
		double ratio = 1;
		Matcher matcher = UNIT_WITH_NUMBER.matcher(unit);
		if(matcher.matches()) {
			// A prefix like 1.2.3 matches the pattern but fails to parse. The ratio then stays 1
			// and the unit keeps the whole string, because the exception fires before unit is
			// reassigned.
			try {
				ratio = Double.valueOf(matcher.group(1));
				unit = matcher.group(2);
			} catch (NumberFormatException e) {
				//非数字格式,两项已经初始化过了,不用管
			}
		}
		return new UnitRatio(unit,ratio);
	}
	
	/**
	 * <p>Title : processUnitRatio</p>
	 * <p>Description : 深入处理获取到的单位与系数(处理同名、转换与归类)</p>
	 */
	private static void processUnitRatio(UnitRatio unitRatio) {
		String unit = unitRatio.getUnit();
		double ratio = unitRatio.getRatio();
		// The alias is applied once, then one conversion step whose target is parsed again, so its
		// own factor multiplies in: if km converts to 1000m, 2km ends as unit m with ratio 2000.
		// The converted unit is not aliased or converted again.
		if(ALIAS_NAMES.containsKey(unit)) {
			unit = ALIAS_NAMES.get(unit);
		}
		if(BASE_CONVERTES.containsKey(unit)) {
			String newUnit = BASE_CONVERTES.get(unit);
			UnitRatio convert = createRatio(newUnit);
			unit = convert.getUnit();
			ratio*= convert.getRatio();
		}
		unitRatio.setRatio(ratio);
		unitRatio.setUnit(unit);
		String type = UNIT_TYPE.get(unit);
		if(type!=null) {
			unitRatio.setType(type);
		}
	}
	
	public static void initMappings(OptionList list) {
		// A null list keeps the previous mappings; otherwise each map is cleared and refilled, so
		// an option absent from the list empties its map.
		if(list==null) {
			return;
		}
		//同名
		fillMapping(list,ALIAS,ALIAS_NAMES);
		//单位转换
		fillMapping(list,CONVERT,BASE_CONVERTES);
		//系数转换
		fillMapping(list,RATIO,RATIO_CONVERTES);
		//单位分组
		fillMapping(list,TYPE,UNIT_TYPE);
		ratioKeySet = RATIO_CONVERTES.keySet();
	}
	/**
	 * <p>Title : fillMapping</p>
	 * <p>Description : 按选项名称获取选项,把其条目的编码与名称填入map</p>
	 */
	private static void fillMapping(OptionList list,String name,Map<String,String> map) {
		map.clear();//要重新设置,,所以先清
		Option option = list.getOptionByName(name);
		if(option == null||option.subSize()<=0) {
			return;
		}
		List<OptionItem> items = option.getOptionItemList();
		for(OptionItem item : items) {
			map.put(item.getCode(), item.getName());
		}
	}	
	
	/**
	 * <p>Title : getRatio</p>
	 * <p>Description : 获取两个单位调整到标准单位后的比率</p>
	 */
	public static double getRatio(String source,String compare) {
		UnitRatio base = createRatio(source);
		UnitRatio comp = createRatio(compare);
		processUnitRatio(base);
		processUnitRatio(comp);
		// Divides the compare factor by the source factor after normalization: source m3 and
		// compare 100m3 give 100.
		return comp.calcRatio(base);
	}
	
	public static double getSameTypeUnitRatio(String source, String compare) {
		UnitRatio base = createRatio(source);
		UnitRatio comp = createRatio(compare);
		processUnitRatio(base);
		processUnitRatio(comp);
		// Differing types give 0, which callers can tell apart from the 1 that calcRatio returns
		// for mismatched units.
		if (StringUtil.sameStr(base.getType(), comp.getType())) {
			return comp.calcRatio(base);
		} else {
			return 0;
		}
	}
	/**
	 * <p>Title : getFormulaRatio</p>
	 * <p>Description : 针对用以公式中的单位转换系数</p>
	 */
	public static double getFormulaRatio(String unit) {
		UnitRatio unitRatio = createRatio(unit);
		return doUnitRatio(unitRatio);
	}
	private static double doUnitRatio(UnitRatio unitRatio) {
		String unit = unitRatio.getUnit();
		double ratio = unitRatio.getRatio();
		if(ALIAS_NAMES.containsKey(unit)) {
			unit = ALIAS_NAMES.get(unit);
		}
		for(String key: ratioKeySet) {
			// Only the first key found at the start of the unit applies, and its value must parse
			// as a number or parseDouble throws: with key m mapped to 0.5, 2m gives 1.
			if(unit.indexOf(key)==0) {
				ratio*=Double.parseDouble(RATIO_CONVERTES.get(key));
				break;
			}
		}
		return ratio;
	}

	public static Double getQuotaUnderListingRatio(Listing listing,Quota quota) {
		if (listing == null || quota == null) {
			return null;
		}
		UnitRatio listingRatio = UnitSyncUtil.getRadio(listing.getCalcUnit());
		UnitRatio quotaRatio = UnitSyncUtil.getRadio(quota.getCalcUnit());
		// A unit mismatch, ignoring case, gives null; a match gives the listing factor over the
		// quota factor, so 100m3 over m3 gives 100.
		if (StringUtil.sameStrIgnoreCase(listingRatio.getUnit(), quotaRatio.getUnit())) {
			return listingRatio.calcRatio(quotaRatio);
		} else {
			return null;
		}
	}
	public static Double getQuotaDifUnitRatio(Listing listing ,Quota quota) {

		if (listing == null || quota == null) {
			return null;
		}
		UnitRatio listingRatio = UnitSyncUtil.getRadio(listing.getCalcUnit());
		UnitRatio quotaRatio = UnitSyncUtil.getRadio(quota.getCalcUnit());
		// There is no unit check here, so differing units give 1 rather than null.
		return listingRatio.calcRatio(quotaRatio);
	}
	
	public static boolean isSameUnit(Listing listing,Quota quota){
		if (listing == null || quota == null) {
			return false;
		}
		UnitRatio listingRatio = UnitSyncUtil.getRadio(listing.getCalcUnit());
		UnitRatio quotaRatio = UnitSyncUtil.getRadio(quota.getCalcUnit());
		// Factors are ignored, so 100m3 and m3 count as the same unit.
		return StringUtil.sameStrIgnoreCase(listingRatio.getUnit(), quotaRatio.getUnit());
	}
}
