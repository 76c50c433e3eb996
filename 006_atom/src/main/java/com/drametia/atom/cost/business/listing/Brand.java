/*
 * Holds a material's trademark, manufacturer and origin; clone makes a field-by-field copy, and
 * assign copies the three fields from another brand.
 */
package com.drametia.atom.cost.business.listing;

/**
 * 材料品牌表
 */

public class Brand implements Cloneable{
	/** 商标 */
	private String tradeMark;
	
	/** 生产厂家 */
	private String factory;
	
	/** 产地 */
	private String source;
	

	public String getTradeMark() {
		return tradeMark;
	}
	public void setTradeMark(String tradeMark) {
		this.tradeMark = tradeMark;
	}
	public String getFactory() {
		return factory;
	}
	public void setFactory(String factory) {
		this.factory = factory;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * super.clone copies the three String references, and that is enough because strings are
	 * immutable.
	 */
	@Override
	public Brand clone() throws CloneNotSupportedException {
		return (Brand)super.clone();
	}
	
	/**
	 * 复制品牌信息。
	 * 
	 * @param src 源品牌信息
	 */
	public void assign(Brand src){
		// A null source leaves this brand unchanged.
		if(src == null){
			return;
		}
		this.tradeMark = src.tradeMark;
		this.factory = src.factory;
		this.source = src.source;
	}
}
