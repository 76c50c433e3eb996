/*
 * Static checks that decide whether two quotas may be merged. canCombineByListingCalc requires the
 * same owner object and then runs commonCanCombineValidate. That method compares, in order: code,
 * quota type, name, unit, QFLB, price, calc type, the absence of main quotas, fall-effect
 * settings, adjustments, and content. It stops at the first mismatch. needCheckCombine decides
 * which quotas are considered at all.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.FallEffectAdjust;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 
 * 校验
 *
 */
public class QuotaCombineValidate {

	/**
	 * 根据清单合并校验。
	 * 属于同一父级清单（所有累计都是如此）：
	 * 		定额编号，定额类别，名称相同
	 * 		单位相同
	 * 		单价相同（误差需要注意精度）
	 * 		价格来源相同
	 * 		计算类型相同
	 * 		被调用定额集合相同，并且明细的组成内容也相同。
	 * 		无来源指令。
	 * 		辅材内容也都必须相同
	 */
	public static boolean canCombineByListingCalc(Quota first, Quota second) {
		//--所属父级工料不相同
		if(first.getOwner() != second.getOwner())
			return false;
		//--有公共验证
		if(commonCanCombineValidate(first, second))
			return true;
		// Reached only when both quotas share an owner but one of the common checks fails.
		return false;
	}

	/**
	 * 是否可以做合并检测
	 * @param first - Quota1
	 * @param second - Quota2
	 * @return - 是否通过
	 */
	public static boolean commonCanCombineValidate(Quota first, Quota second) {
		//--定额编号，定额类别，名称相同
		if(validateString(first.getCode(), second.getCode()) == false
				|| validateString(first.getQuotaDef(), second.getQuotaDef()) == false
				|| validateString(first.getName(), second.getName()) == false)
			return false;
		//--单位相同
		if(validateString(first.getCalcUnit(), second.getCalcUnit()) == false)
			return false;
		//--来源相同--定额费率应该相同
		if(validateString(first.getQFLB(), second.getQFLB()) == false)
			return false;
		//--单价相同
		if(Math.abs(first.getPrice() - second.getPrice()) < 1e-06 == false)
			return false;
		//--计算类型
		if(first.getCalcType() == null || !first.getCalcType().equals(second.getCalcType()))
			return false;
		//--无被调用定额
		if(!(validateFallEffectQuota(first, second)))
			return false;
		//--来源指令相信相同
		if(validateFallEffect(first, second) == false)
			return false;
		//--调整设置相同
		if(validateAdjust(first, second) == false)
			return false;
		//--分析内容相同
		if(validateContent(first, second) == false)
			return false;
		// Every check has passed; prices count as equal within 1e-06, so 12.3400001 and 12.34
		// match, and a null calc type on the first quota always fails.
		return true;
	}

	/**
     * 校验被调用。
     * @param first - Quota 1
     * @param second - Quota 2
     * @return - 校验结果
     */
    public static boolean validateFallEffectQuota(Quota first, Quota second) {
    	// True only when neither quota has main quotas; a quota invoked by any other quota is
    	// never merged.
    	List<Quota> firstMain = first.getMainQuotas();
    	List<Quota> secondMain = second.getMainQuotas();
    	if((firstMain == null || firstMain.isEmpty())
    			&& (secondMain == null || secondMain.isEmpty()))
    		return true;
    	return false;
    }
    
	/**
	 * 被调用的定额集合相同，并且明细的内容也相同。
	 * @param second - 定额2
	 * @param first - 定额1
	 * @return - 内容是否相同
	 */
	private static boolean validateContent(Quota first, Quota second) {
		// Children are matched by Material identity, not position: first {M1 qty 2, M2 qty 3} and
		// second {M2 qty 3, M1 qty 2} pass, because each material is found and its calcAllQty
		// differs by less than 1e-06.
		boolean result = first.subSize() == second.subSize();
		if(result) {
			for(int i = 0; i < first.subSize(); i++) {
				Content firstCont = (Content) first.getItem(i);
				Material firstMate = firstCont.getMaterial();
				boolean found = false;
				// The scan stops at the first content with the same material, so a duplicated
				// material is compared only against its first occurrence.
				for(int j = 0; j < second.subSize() && !found && result; j++) {
					Content secondCont = (Content) second.getItem(j);
					Material secondMate = secondCont.getMaterial();
					if(firstMate == secondMate) {
						found = true;
						result = Math.abs(firstCont.getCalcAllQty() - secondCont.getCalcAllQty()) < 1e-06;
					}
					
				}
				if(!found)
					result = false;
				if(!result)
					return result;
			}
		}
		return result;
	}
    
    /**
     * 是否需要检测
     */
    public static boolean needCheckCombine(Quota quota) {
		// Only quotas reporting isTemplateTab take part in grouping.
		if(!quota.isTemplateTab())
			return false;
		return true;
	}

	/**
	 * 验证字符串是否相等
	 * @param first - 字符串1
	 * @param second - 字符串2
	 * @return - 是否相同
	 */
    private static boolean validateString(String first, String second) {
    	// All string comparisons in this class go through StringUtil.sameStr.
    	return StringUtil.sameStr(first, second);
    }
	
	private static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}


	/**
	 * 来源指令相同
	 * @param first - Quota - 定额1
	 * @param second - Quota - 定额2
	 * @return - 是否相同
	 */
	private static boolean validateFallEffect(Quota first, Quota second) {
		String firstFallOptions = first.getFallEffectOptions();
		// Null options are treated as empty text, so null and "" count as equal.
		firstFallOptions = firstFallOptions == null ? "" : firstFallOptions;
		String secondFallOptions = second.getFallEffectOptions();
		secondFallOptions = secondFallOptions == null ? "" : secondFallOptions;
		if(!firstFallOptions.equals(secondFallOptions))
			return false;
		List<FallEffectAdjust> firstAdjusts = getFallEffectAdjusts(first);
		List<FallEffectAdjust> secondAdjusts = getFallEffectAdjusts(second);
		// Both lists non-empty: they need equal sizes and the same expressions in both directions;
		// both empty or null counts as equal, and exactly one empty fails.
		if(isEmptyList(firstAdjusts) == false && isEmptyList(secondAdjusts) == false) {
			if(firstAdjusts.size() != secondAdjusts.size())
				return false;
			if(!containsAll(firstAdjusts, secondAdjusts)
					|| !containsAll(secondAdjusts,firstAdjusts))
				return false;
		} else if(!isEmptyList(firstAdjusts) || !isEmptyList(secondAdjusts)) {
			// --都为空相同
			return false;
		}
		return true;
	}

	private static List<FallEffectAdjust> getFallEffectAdjusts(Quota quota) {
		FallEffectList fallEffectList = quota.getFallEffectList();
		return fallEffectList == null ? null : fallEffectList.getFallEffects();
	}

	/**
	 * 存在同编码
	 */
	private static boolean containsAll(List<FallEffectAdjust> firstAdjusts, List<FallEffectAdjust> secondAdjusts) {
		// Matches on expression text, not object identity; it ignores how many times an expression
		// repeats, which is why the sizes are compared first.
		for(FallEffectAdjust secondAdjust : secondAdjusts) {
			String secondExpr = secondAdjust.getExpr();
			boolean found = false;
			for(FallEffectAdjust firstAdjust : firstAdjusts) {
				String firstExpr = firstAdjust.getExpr();
				if(validateString(secondExpr,firstExpr)) {
					found = true;
					break;
				}
			}
			if(!found)
				return false;	
		}
		return true;
	}

	/**
	 * 调整的设置相同
	 * @param first - Quota1
	 * @param second - Quota2
	 * @return - 是否通过验证
	 */
	private static boolean validateAdjust(Quota first, Quota second) {
		List<QuotaAdjust> firstAdjusts = getAdjusts(first);
		List<QuotaAdjust> secondAdjusts = getAdjusts(second);
		// Same empty-or-equal rule as the fall-effect check, but adjustment lists are compared by
		// position.
		if(isEmptyList(firstAdjusts) == false && isEmptyList(secondAdjusts) == false) {
			if(firstAdjusts.size() != secondAdjusts.size())
				return false;
			if(!containsAllAdjusts(firstAdjusts, secondAdjusts) 
					|| !containsAllAdjusts(secondAdjusts, firstAdjusts))
				return false;
		} else if(!isEmptyList(firstAdjusts) || !isEmptyList(secondAdjusts))
			return false;
		return true;
	}

	private static List<QuotaAdjust> getAdjusts(Quota quota) {
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		return adjustList == null ? null : adjustList.getAdjList();
	}

	private static boolean containsAllAdjusts(List<QuotaAdjust> firstAdjusts, List<QuotaAdjust> secondAdjusts) {
		// Compares index by index, so identical expressions in a different order fail; the
		// caller's size check keeps secondAdjusts.get(i) within range.
		for (int i = 0; i < firstAdjusts.size(); i++) {
			QuotaAdjust firstQa = firstAdjusts.get(i);
			QuotaAdjust secondQa = secondAdjusts.get(i);
			if(!validateString(firstQa.getAdjExpr(),secondQa.getAdjExpr()))
				return false;
		}
		return true;
	}
}
