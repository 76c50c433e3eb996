/*
 * Bean holding a source and a target expression; readData registers it under the XML alias
 * COVERTEXPR when parsing costTabExtend.xml.
 */
package com.drametia.atom.cost.extend.costtab;

public class FeeReplaceExpr {

	private String sourceExpr;
	private String targetExpr;
	public String getSourceExpr() {
		return sourceExpr;
	}
	public void setSourceExpr(String sourceExpr) {
		this.sourceExpr = sourceExpr;
	}
	public String getTargetExpr() {
		return targetExpr;
	}
	public void setTargetExpr(String targetExpr) {
		this.targetExpr = targetExpr;
	}
	
	
}
