/*
 * Records coefficient overrides for a quota's child Content items, keyed by content code, and
 * writes them onto those contents. Through addCoefAdjust(code, coef) the map keeps only values
 * that differ from 1.0, and a value of 1.0 deletes the key, so a missing code stands for
 * coefficient 1.0. doCoefAdjust reapplies the map to the quota's current children: it resets
 * unmapped children to 1.0 and drops keys that no child carries. resetCoefMap replaces the map and
 * reapplies it, and clearCoefAdjust restores mapped children to 1.0 and empties the map.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaCoefAdjust implements Cloneable {

	/** 单耗调整映射表 **/
	private Map<String, Double> coefMap = new HashMap<>();

	public void setCoefMap(Map<String, Double> coefMap) {
		this.coefMap = coefMap;
	}

	public Map<String, Double> getCoefMap() {
		return coefMap;
	}

	public void resetCoefMap(Quota quota, Map<String, Double> curCoefMap) {
		// An incoming map with no entries means "remove all overrides": existing ones are undone
		// on the contents through clearCoefAdjust, and nothing happens if there were none.
		if (CollectionUtil.isMapEmpty(curCoefMap)) {
			if (!CollectionUtil.isMapEmpty(this.coefMap)) {
				this.clearCoefAdjust(quota);
			}
			return;
		}
		if (this.coefMap == null) {
			this.coefMap = new HashMap<>();
		} else {
			this.coefMap.clear();
		}
		// The entries are copied into this object's own map, so later changes to curCoefMap do not
		// alter the recorded overrides.
		this.coefMap.putAll(curCoefMap);
		// 再次执行相关单耗调整
		doCoefAdjust(quota);
	}

	/**
	 * 执行单耗调整
	 *
	 * @param quota
	 */
	public void doCoefAdjust(Quota quota) {
		// With no overrides recorded, the children keep whatever coefficients they already have,
		// including any values other than 1.0.
		if (CollectionUtil.isMapEmpty(this.coefMap)) {
			return;
		}
		List<Content> children = getContents(quota);
		// 无下级含量的情况下，清空调整记录
		if (CollectionUtil.isEmpty(children)) {
			this.coefMap.clear();
			return;
		}
		// 设置调整映射表
		Map<String, Double> temp = new HashMap<>();
		// temp starts as a copy of all overrides; each code matched by a child is removed from it,
		// so what is left are codes with no matching content.
		temp.putAll(this.coefMap);
		// 遍历下级含量，对单耗执行调整
		for (Content content : children) {
			String code = content.getCode();
			double oldCoef = content.getCoef();
			// Example: with map {A:0.8, X:1.2} and children A (coef 1.0) and B (coef 0.5), A is
			// set to 0.8, B is reset to 1.0, and X stays in temp and is removed from the map
			// below.
			if (this.coefMap.containsKey(code)) {
				Double curCoef = this.coefMap.get(code);
				// setCoef is called only when the value actually differs, as judged by
				// NumberUtil.sameDouble.
				if (!NumberUtil.sameDouble(oldCoef, curCoef)) {
					content.setCoef(curCoef);
				}
				temp.remove(code);
			} else {
				if (!NumberUtil.sameDouble(oldCoef, 1.0)) {
					content.setCoef(1.0);
				}
			}
		}
		if (temp.isEmpty()) {
			return;
		}
		// 清除无对应含量的调整记录
		Set<Map.Entry<String, Double>> entrySet = temp.entrySet();
		for (Map.Entry<String, Double> entry : entrySet) {
			this.coefMap.remove(entry.getKey());
		}
	}

	/**
	 * 添加单耗调整
	 *
	 * @param quota
	 * @param content
	 * @param coef
	 */
	public void addCoefAdjust(Quota quota, Content content, double coef) {
		// The rounded value is both written to the content and recorded, so the content and the
		// map hold the same number; recording uses the code overload, which drops the key when the
		// result is 1.0.
		coef = FuncMath.roundFloatTo(coef, -7);
		content.setCoef(coef);
		this.addCoefAdjust(content.getCode(), coef);
	}

	/**
	 * 按人材机类型添加单耗调整
	 *
	 * @param quota
	 * @param rcjType 人材机类型，为空时调整全部
	 * @param coef
	 */
	public void addCoefAdjustByRCJTypoe(Quota quota, String rcjType, double coef) {
		List<Content> children = getContents(quota);
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		// A blank or null rcjType applies coef to every non-percent child; otherwise only children
		// whose material's RCJType matches through StringUtil.sameStr are adjusted.
		boolean isAddAll = StringUtil.isStringEmptyOrNull(rcjType);
		for (Content content : children) {
			if (content.isPercentContent()) {
				continue;
			}
			Material material = content.getMaterial();
			if (isAddAll || this.sameRCJType(rcjType, material.getRCJType())) {
				this.addCoefAdjust(quota, content, coef);
			}
		}
	}

	/**
	 * 获得下级含量列表
	 *
	 * @param quota
	 * @return
	 */
	private List<Content> getContents(Quota quota) {
		// Only children that are Content instances take part; other kinds of child are filtered
		// out.
		return TypeCastUtil.filterAndCastToType(quota.getChildren(), Content.class);
	}

	/**
	 * 判断材料是否属于同类型人材机
	 *
	 * @param rcjType
	 * @param curRCJType
	 * @return
	 */
	private boolean sameRCJType(String rcjType, String curRCJType) {
		return StringUtil.sameStr(rcjType, curRCJType);
	}

	/**
	 * 添加单耗调整
	 *
	 * @param code
	 * @param coef
	 */
	public void addCoefAdjust(String code, double coef) {
		if (this.coefMap == null) {
			this.coefMap = new HashMap<>();
		}
		// Setting a coefficient of 1.0 removes the override, for example addCoefAdjust("A", 1.0)
		// deletes key A, because 1.0 is the value assumed for any code not in the map.
		if (!NumberUtil.sameDouble(coef, 1.0)) {
			this.coefMap.put(code, coef);
		} else {
			if (this.coefMap.containsKey(code)) {
				this.coefMap.remove(code);
			}
		}
	}

	/**
	 * 清空单耗调整
	 *
	 * @param quota
	 */
	public void clearCoefAdjust(Quota quota) {
		if (CollectionUtil.isMapEmpty(this.coefMap)) {
			return;
		}
		List<Content> children = getContents(quota);
		// 无下级含量的情况下，清空调整记录并通知定额重新计算
		if (CollectionUtil.isEmpty(children)) {
			this.coefMap.clear();
			// Only this no-children branch sends calcNotify; the branch below restores
			// coefficients and clears the map without notifying.
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
			return;
		}
		// 遍历下级含量，对单耗全部执行还原
		for (Content content : children) {
			// Only children whose code has an override are reset; other children keep their
			// current coefficients.
			if (this.coefMap.containsKey(content.getCode())) {
				content.setCoef(1.0);
			}
		}
		this.coefMap.clear();
	}

	/**
	 * 克隆，复制调整映射表
	 */
	@Override
	public QuotaCoefAdjust clone() throws CloneNotSupportedException {
		// super.clone would share the map, so the clone gets a new HashMap with the same entries;
		// Double values are immutable, so the two maps can change independently. A null map stays
		// null.
		QuotaCoefAdjust result = (QuotaCoefAdjust) super.clone();
		if (this.coefMap == null) {
			return result;
		}
		Map<String, Double> map = new HashMap<>();
		result.coefMap = map;
		if (this.coefMap.isEmpty()) {
			return result;
		}
		map.putAll(this.coefMap);
		return result;
	}

}
