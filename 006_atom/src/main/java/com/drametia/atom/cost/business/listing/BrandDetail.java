package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

/**
 * 品牌表明细
 */
public class BrandDetail extends BaseItem {

	
	/** 名称 */
	private String name;
	
	/** 规格 */
	private String mspec;
	
	/** 商标 */
	private String brandName;
	
	/** 厂家 */
	private String factory;
	
	/** 计量单位 */
	private String calcUnit;
	
	/** 合同价 */
	private double price;
	
	/** 备选商标 */
	private String optionalBrandName;
	
	/** 备选厂家 */
	private String optionalFactory;
	
	
	
	/**
	 * All text fields start null and price starts at 0.
	 */
	public BrandDetail(){
		
	}

	
	/**
	 * get 名称
	 * 
	 */
	public String getName() {
		return name;
	}

	
	/**
	 * set 名称
	 *
	 */
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * get 规格
	 * 
	 */
	public String getMspec() {
		return mspec;
	}

	
	/**
	 * set 规格
	 *
	 */
	public void setMspec(String mspec) {
		this.mspec = mspec;
	}

	
	/**
	 * get 商标
	 * 
	 */
	public String getBrandName() {
		return brandName;
	}

	
	/**
	 * set 商标
	 *
	 */
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	
	/**
	 * get 厂家
	 * 
	 */
	public String getFactory() {
		return factory;
	}

	
	/**
	 * set 厂家
	 *
	 */
	public void setFactory(String factory) {
		this.factory = factory;
	}

	
	/**
	 * get 计量单位
	 * 
	 */
	public String getCalcUnit() {
		return calcUnit;
	}

	
	/**
	 * set 计量单位
	 *
	 */
	public void setCalcUnit(String calcUnit) {
		this.calcUnit = calcUnit;
	}

	
	/**
	 * get 合同价
	 * 
	 */
	public double getPrice() {
		return price;
	}

	
	/**
	 * set 合同价
	 *
	 */
	public void setPrice(double price) {
		// Contract price; no rounding or range check is applied here.
		this.price = price;
	}

	
	/**
	 * get 备选商标
	 * 
	 */
	public String getOptionalBrandName() {
		return optionalBrandName;
	}

	
	/**
	 * set 备选商标
	 *
	 */
	public void setOptionalBrandName(String optionalBrandName) {
		this.optionalBrandName = optionalBrandName;
	}

	
	/**
	 * get 备选厂家
	 * 
	 */
	public String getOptionalFactory() {
		return optionalFactory;
	}

	
	/**
	 * set 备选厂家
	 *
	 */
	public void setOptionalFactory(String optionalFactory) {
		this.optionalFactory = optionalFactory;
	}

	
    @Override
    public BrandDetail clone() throws CloneNotSupportedException {
	    // super.clone copies these fields one by one; they are Strings and a double, so the copy
	    // shares nothing mutable declared in this class.
	    return (BrandDetail)super.clone();
    }
}
