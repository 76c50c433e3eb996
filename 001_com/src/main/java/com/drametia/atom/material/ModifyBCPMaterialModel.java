/*
 * Holds a supplementary-material market price and the set of codes it applies to.
 */
package com.drametia.atom.material;

import com.drametia.support.tools.CollectionUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 修改补充材料类
 *
 */
public class ModifyBCPMaterialModel {

	private double marketPrice;//补充材料价
	
	private Set<String> applyRange;//应用范围
		
	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public Set<String> getApplyRange() {
		return applyRange;
	}

	/**
	 * 设置应用范围，复制传入的集合
	 * @param applyRange
	 */
	public void setApplyRange(Set<String> applyRange) {
		// Null stays null; otherwise a new HashSet copy is stored, empty when the input is empty,
		// so later changes to the caller's set do not reach this model.
		if (applyRange==null){
			this.applyRange = null;
		}else{
			this.applyRange = new HashSet<String>();
			if(!CollectionUtil.isEmpty(applyRange)) {
				for (String code :applyRange) {
					this.applyRange.add(code);
				}
			}
		}
		
	}
	
}
