/*
 * Cost-type adjustment that toExpr serializes as type, operator, value and flags. Unlike
 * AdjustQuota, it has no [S] flag.
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Set;

/**
 * 人材机调整
 */
public class AdjustRCJ extends AbstractAdjust {
	/**
	 * 调整类型：人工费、材料费、机械费
	 */
	private String type;
	
	/**
	 * 调整符号
	 */
	private String operator;
	
	/**
	 * 调整值
	 */
	private double value;
	
	/**
	 * 是否包含主材
	 */
	private boolean includeZC;
	
	/**
	 * 排除的材料：X0097[a];X0053[b]
	 */
	private String excludeMates;
	
	/**
	 * 是否排除甲供材费用
	 */
	private boolean excludeJG;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public boolean isIncludeZC() {
		return includeZC;
	}

	public void setIncludeZC(boolean includeZC) {
		this.includeZC = includeZC;
	}


	@Override
	public String toExpr() {
		StringBuilder sb = new StringBuilder();
		String zc = includeZC ? "[Z]" : "";
		String jg = excludeJG ? "<JG>" : "";
		// Only RGF, CLF and JXF are bracketed, and any other type is written raw. Example: type
		// "RGF" with "+" and 5 gives "[RGF]+5", while type "X" gives "X+5".
		Set<String> set = CollectionUtil.createSet(new String[]{"RGF", "CLF", "JXF"});
		if (set.contains(type)) {
			sb.append('[').append(type).append(']');
		} else {
			sb.append(type);
		}
		// Flags follow the value in the fixed order [Z] then <JG>, and then the excluded materials
		// verbatim.
		sb.append(operator).append(this.formatValue(value)).append(zc).append(jg);
		if(!StringUtil.isEmpty(excludeMates)){
			sb.append(excludeMates);
		}
		if (!StringUtil.isStringEmptyOrNull(getRemark())) {
			// The remark goes at the front as its own ;-separated segment, which
			// getNoRemarkAdjExpr drops.
			sb.insert(0, "#" + getRemark() + ";");
		}
		return sb.toString();
	}

	
	public String getExcludeMates() {
		return excludeMates;
	}

	public void setExcludeMates(String excludeMates) {
		this.excludeMates = excludeMates;
	}

	public boolean isExcludeJG() {
		return excludeJG;
	}

	public void setExcludeJG(boolean excludeJG) {
		this.excludeJG = excludeJG;
	}

}
