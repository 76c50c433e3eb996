/*
 * Applies a price-fix sheet's downward percentage to a material's market price. apply2Material and
 * discountMaterial each return early for locked materials. Otherwise they stamp the rate and sheet
 * code on the material and add apply range "0". Only if canSetPriceFix passes do they write a
 * reduced market price derived from getMonPrice. isPriceFix then tells whether a market price
 * matches either rounding that apply2Material can produce.
 */
package com.drametia.atom.cost.business.priceFix;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.Iterator;
import java.util.Set;

public class MatePriceFix {
	private String code;//套价单号
	private String name;//套价单名称
	private double fixRate;//下浮百分比
	private String excludeCode;//除外费代码
	private String includeName;//计入人材机名称


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFixRate(double fixRate) {
		this.fixRate = fixRate;
	}

	public String getExcludeCode() {
		return excludeCode;
	}

	public void setExcludeCode(String excludeCode) {
		this.excludeCode = excludeCode;
	}

	public String getIncludeName() {
		return includeName;
	}

	public void setIncludeName(String includeName) {
		this.includeName = includeName;
	}

	/**
	 * Stores fixRate and the sheet code on the material. It also overwrites the material's type
	 * with the code unless the source is MateSource.SYSMate.
	 */
	public void setMateFixRate(Material material){
		material.setFixRate(fixRate);
		material.setPriceFixType(code);
		if(material.getMateSrc() != MateSource.SYSMate){
			material.setType(code);
		}
	}

	public void apply2Material(Material material, boolean isRoundingCeiling){
		if(material.isLocked()){
			return;
		}
		// The rate and range are stamped before the eligibility check. An ineligible material
		// therefore carries them but keeps its market price.
		setMateFixRate(material);
		material.addApplyRange("0");
		if(!canSetPriceFix(material)){
			return;
		}

		double monPrice = material.getMonPrice();
		// Example: monPrice 12.5 and fixRate 8 give maxReducePrice 1.0 and price 11.5 before
		// rounding.
		double maxReducePrice = monPrice * fixRate * 0.01;	//减少的最大金额
		double price;

		price = monPrice - maxReducePrice;
		//isRoundingCeiling为真时先四舍五入到6位小数，再向上取整到5位；否则直接四舍五入到5位
		if(isRoundingCeiling){
			price = FuncMath.roundFloatTo(price, -6);
			price = FuncMath.roundCellingTo(price, -5);
		}else{
			price = FuncMath.roundFloatTo(price, -5);
		}

		material.setMarketPrice(price);
		return;
	}

	/**
	 * Copies mate at the given price and swaps the copy in through MaterialUtil.changeMate. It
	 * then moves mate's apply ranges to the copy, unless mate has a range set that is present but
	 * empty.
	 */
	private Material cloneMate(Material mate, double price){
		// 克隆材料
		Material newMate = cloneMaterialWithChildren(mate);
		newMate.setMarketPrice(price);
		newMate.setMateSrc(mate.getMateSrc()); //保持原有的材料或人材机来源
		//替换用户材料
		MaterialUtil.changeMate(mate, newMate, null, false);
		// 如果适用范围不为空，则添加适用范围
		if(!isRangeEmpty(mate)){
			addApplyRange(mate, newMate);
		}
		return newMate;
	}

	/**
	 * Moves rather than copies: each range goes to newMate and is removed through the iterator
	 * from the set getApplyRange returned.
	 */
	private void addApplyRange(Material mate, Material newMate){
		Set<String> orgRange = mate.getApplyRange();
		if(CollectionUtil.isEmpty(orgRange)){
			return;
		}

		Iterator<String> it = orgRange.iterator();
		while(it.hasNext()){
			String range = it.next();
			newMate.addApplyRange(range);
			it.remove();
		}
	}

	private boolean isRangeEmpty(Material mate){
		// 如果存在适用范围，且为空，则为清除适用范围状态，不需要新克隆材料
		// null属于没有设置适用范围，需要克隆，并使其与原材料一致
		if(mate.getApplyRange() != null && mate.getApplyRange().isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the owner is not a MaterialList. Child Content rows are rebuilt to point
	 * at the same child materials with their quantity expressions, and then the copy's market
	 * price is recalculated from them.
	 */
	private Material cloneMaterialWithChildren(Material orgMate){
		if(!(orgMate.getOwner() instanceof MaterialList)){
			return null;
		}

		MaterialList mateList = (MaterialList)orgMate.getOwner();
		// 克隆材料（不含子节点）
		Material newMate = mateList.cloneMaterialNoChildren(orgMate);

		// 如果有子材料，则需要构建子材料信息
		if(orgMate.hasChildren()){
			Content orgCont, newCont;
			for(BaseItem bItem : orgMate.getChildren()){
				orgCont = (Content)bItem;
				newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());//子材料保持原有单价信息
				newCont.setQtyExpr(orgCont.getCalcQtyExp());// 需要初始化工程量表达式
			}
			newMate.calcMarketPrice();
		}

		//克隆后设置新材料的排序号
		newMate.setSortIndex(orgMate.getSortIndex()+1);
		// The copy takes the index after the original, and the list renumbers its other materials
		// around that insertion point.
		mateList.reSetMateSortIndexAfterInsertAMate(orgMate.getSortIndex(), newMate);
		return newMate;
	}


	/**
	 * Checks run in order, and the first failing check returns false. The material still keeps the
	 * rate stamp that its caller set before.
	 */
	private boolean canSetPriceFix(Material material) {

		//CB类型的材料不进行修饰
		if("CB".equals(material.getRCJType())){
			return false;
		}
		//J类型的材料含子信息时不进行修饰
		if("J".equals(material.getRCJType()) && material.hasChildren()){
			return false;
		}

		double monPrice = material.getMonPrice();
		//单价为0时不进行协商调价
		if(NumberUtil.doubleIsZero(monPrice)){
			return false;
		}

		//单位为元的材料或百分比材料，不需要进行协商调价
		if("元".equals(material.getCalcUnit())  || material.isPercentMaterial()){
			return false;
		}

		return true;
	}

	//协商调价：下调市场价
	public void discountMaterial(Material material, double adjustBase) {
		if(material.isLocked()){
			return;
		}

		setMateFixRate(material);
		material.addApplyRange("0");

		if(!canSetPriceFix(material)){
			return;
		}

		// 按调整基数计算下调后的市场价
		double price, monPrice;
		monPrice = material.getMonPrice();
		// adjustBase scales the rate. For example, monPrice 200, fixRate 5 and adjustBase 0.5 give
		// 200 × (1 − 0.025) = 195. Unlike apply2Material, there is no 6-decimal round first.
		price = monPrice * (1 - fixRate * adjustBase * 0.01);
		// 向上取整到5位小数
		price = FuncMath.roundCellingTo(price, -5);
		material.setMarketPrice(price);
	}

	public double getFixRate(){
		return this.fixRate;
	}

	/**
	 * Rebuilds both prices apply2Material can write and returns true if the market price matches
	 * either under NumberUtil.sameDouble. Lock state and canSetPriceFix are not consulted.
	 */
	public boolean isPriceFix(Material material ){
			//材料单价
			double monPrice = material.getMonPrice();
			//最大幅度
			double maxReducePrice = monPrice * fixRate * 0.01;
			//材料市场价
			double marketPrice = material.getMarketPrice();
			//两种取整方式的结果均视为已套价
			double rcPrice = monPrice - maxReducePrice;
			rcPrice = FuncMath.roundFloatTo(rcPrice, -6);
			rcPrice = FuncMath.roundCellingTo(rcPrice, -5);
			double price = monPrice - maxReducePrice;
			price = FuncMath.roundFloatTo(price, -5);

			if(!NumberUtil.sameDouble(marketPrice, price) && !NumberUtil.sameDouble(marketPrice, rcPrice)){
				return false;
			}
		return true;
	}

}
