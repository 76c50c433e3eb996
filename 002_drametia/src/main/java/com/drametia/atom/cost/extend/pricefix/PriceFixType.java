/*
 * Names the source a price-limit or rate file was listed from, each with a text label.
 */
package com.drametia.atom.cost.extend.pricefix;

public enum PriceFixType {
	COSTQUOTA("费用定额"),
	COMMON("限价政策"),
	USERDATA("UserData"),
	USEREDIT("自定义");
	
	private String path;
	
	private PriceFixType(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
}
