/*
 * Applies a semicolon-separated adjustment text to the Content children of a Quota by appending
 * pieces of it to each matching content's fall-effect expression. doFallEffect normalizes the
 * text, splits it, and sends each part on by its first character. A '*' part goes to every
 * eligible content, an R, J or C part goes to contents whose material type matches, and a
 * bracketed code part goes to the first content with that code. Text already on a content is kept,
 * and new pieces are joined to it with "|".
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * @Description: 降效调整，调整的QtyExpr表达式格式
 * 1、数量乘 *1.25
 * 2、替换人工 R0.2  换机 J0.1 
 *            取消人工 R0 换机 J0
 * 3、替换主材 [0000-04-66]+0.22 [0000-04-65]-0.22
 * 多个表达式之间用;分割，如 *1.25;R0.2;[0000-04-65]+0.92
 */
public class FallEffectAdjust implements Cloneable {

	public static final String ADJUST_SPLIT = ";";
	
	static final String EXP_SPLIT = "|";
	
	/**
	 * Group 1 is the code, group 2 the sign and group 3 the number. For example,
	 * "[0000-04-66]+0.22" gives "0000-04-66", "+" and "0.22". The number must be a single digit or
	 * at least two digits with an optional dot, so ".5" fails.
	 */
	static final Pattern MATERIAL_EXPR = Pattern.compile("^\\[([^\\[\\]]+)\\](\\+|-)(\\d|\\d+\\.?\\d+)$");
	
	private String expr;
	
	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	void doFallEffect(Quota quota) throws BusinessException {
		if(expr == null)
			return;
		
		// The normalized text is written back to the field, so it persists after the call; for
		// example, " *1.25 ; r0.2" becomes "*1.25;R0.2".
		expr = expr.replaceAll(" ","").toUpperCase();
		
		if("".equals(expr))
			return;
		
		List<Content> contentList = getContentList(quota);
		
		String[] adjExprs = expr.split(ADJUST_SPLIT);
		
		for (String expr : adjExprs) {
			char adjType = expr.charAt(0);
			switch(adjType) {
				case '*':
					multiQty(expr,contentList);
					break;
				case 'R':
				case 'J':
				case 'C':
					adjustRCJ(expr,contentList);
					break;
					
				case '[':
					adjustMaterial(expr,contentList);
					break;
				default:
					// Parts before the bad one have already been appended to contents when this
					// exception is thrown.
					throw new BusinessException(getExceptionStr(expr));
			}
		}
	}
	private boolean isRCJType(String rcjType,String type){
		// Type C matches material types C, CB, CS and CZ, type J matches J and JB, and R needs an
		// exact match.
		if(type.equals(rcjType) || 
				( ("CB".equals(rcjType) || "CS".equals(rcjType) || "CZ".equals(rcjType)) && "C".equals(type)) ||
				( "JB".equals(rcjType) && "J".equals(type)) ){
			return true;
		}
		return false;
	}
	
	private void adjustRCJ(String expr, List<Content> contentList) throws BusinessException {
		if(contentList == null || contentList.isEmpty()) {
			return;
		}
		String type = expr.substring(0,1);
		for(Content content : contentList){
			String rcjType = getContentRCJType(content);
			if(isRCJType(rcjType,type)){
				if(!content.isPercentContent()){
					// Only the text after the letter is appended, so "R0.2" adds "0.2"; percent
					// contents are left alone.
					setContentExpr(content,expr.substring(1));
				}
			}
		}
	}
	


	private void adjustMaterial(String expr, List<Content> contentList) throws BusinessException {
		if(contentList == null || contentList.isEmpty()) {
			return;
		}
		
		Matcher matcher = MATERIAL_EXPR.matcher(expr);
		if(matcher.matches()) {
			String materialCode = matcher.group(1);
			String op = matcher.group(2);
			String opValue = matcher.group(3);
			
			for(Content content : contentList){
				// Contents tagged 512 are passed over here, as they are in multiQty.
				if(TagDef.hasTag(content, 512)) {
					continue;
				}
				if(materialCode.equals(content.getCode())){
					setContentExpr(content,op + opValue);
					// Stops at the first content whose code matches, so each bracketed part
					// changes at most one content.
					break;
				}

			}
		} else {
			throw new BusinessException(getExceptionStr(expr));
		}
	}

	private String getExceptionStr(String expr) {
		return "降效换算式：" + expr +"发生错误，无法进行！";
	}

	private List<Content> getContentList(Quota quota) {
		List<Content> contentList  = new ArrayList<Content>();
		List<BaseItem> items = quota.getChildren();
		
		if(items != null) {
			for(BaseItem item : items) {
				if(item instanceof Content) {
					contentList.add((Content)item);
				}
			}
			return contentList;
		} else {
			return contentList;
		}
	}

	private void multiQty(String expr, List<Content> contentList) {
		if(contentList == null || contentList.isEmpty()) {
			return;
		}
		
		for(Content content : contentList){
			if(TagDef.hasTag(content, 512)) {
				continue;
			}
			
			if(!content.isPercentContent()) {
				setContentExpr(content,expr);
			}
		}
	}

	private void setContentExpr(Content content,String expr) {
		if(expr == null)
			return;
		
		String toAdd = expr.trim();
		String oldExpr = content.getFallEffectExpr();
		// For example, an old expression "*1.25" plus the new piece "0.2" becomes "*1.25|0.2".
		if(oldExpr == null || "".equals(oldExpr.trim())) {
			content.setFallEffectExpr(toAdd);
		} else {
			content.setFallEffectExpr(oldExpr + EXP_SPLIT + toAdd);
		}
	}
	
	private String getContentRCJType(Content content){
		String rcjType = "";
		Material material = content.getMaterial();
		if(material!=null){
			return material.getRCJType();
		}
		return rcjType;
	}
	
	@Override
	protected FallEffectAdjust clone() throws CloneNotSupportedException {
		return (FallEffectAdjust)super.clone();
	}
	
	
}
