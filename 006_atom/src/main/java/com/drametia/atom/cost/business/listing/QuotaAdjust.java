/*
 * Holds one quota's adjustment expression, split on semicolons into an ordered list that pairs
 * each part with an optional handler, along with the standard adjustment name, a remark and a
 * name-conversion rule. Parsing gives parts starting with + or - an AdjustQuotaAddHandler, takes a
 * part starting with # as the remark, and leaves other parts without a handler. doAdjust runs the
 * parts in order, passes handler-less ones to QuotaAdjustDealer by their first character, and then
 * converts the quota name. getDisplayAdjExpr renders the same list for display, and setPastAdjExpr
 * reparses while reusing copies of existing add handlers.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaAdjust implements Cloneable {

	
	public static final String CONCRETE_ADJUST_MARK		= "砼换算";
	/**当标准换算名称以该符号开始,则表示自动换算*/
	public static final String AUTO_ADJUST_MARK			= "@";
		
	/**
	 * Each bracketed marker has a *_REGEXPR twin with its characters escaped for use in regular
	 * expressions.
	 */
	public static final String INCLUDE_ZC					= "[Z]";
	public static final String EXCLUDE_MATE          		= "\\(.*\\)";
	public static final String INCLUDE_ZC_REGEXPR 			= "\\[Z\\]";
	public static final String INCLUDE_SB 					= "[S]";
	public static final String INCLUDE_SB_REGEXPR		 	= "\\[S\\]";
	public static final String EXCLUDE_JG                   = "<JG>";
	public static final String EXCLUDE_JG_REGEXPR			= "\\<JG\\>";
	public static final String SUBCODE_SEP                  = "_";
	public static final String ADJUST_SPLIT                 = ";";
	
	public static final String ADJUST_REMARK                  = "#";
	
	private String adjExpr = null;//最初的换算表达式
	
	/**
	 * Blank means no standard name; a leading @ marks an automatic adjustment, and a %s anywhere
	 * selects the old display format.
	 */
	private String stdAdjName;

	@Deprecated
	private transient String replaceMateCode;
	@Deprecated
	private transient String replaceMateSubCode;

	private boolean unableToRun = false;
	/**
	 * Passed to QuotaAdjustDealer.convertQuotaName once all parts in doAdjust have run.
	 */
	private String quotaNameConv;
	
	//换算表达式元组
	private Tuples<String,IAdjustQuotaHandler> adjExprTuples;
	
	private String remark;
	
	

	
	
	public Tuples<String, IAdjustQuotaHandler> getAdjExprTuples() {
		return adjExprTuples;
	}

	public void setAdjExprTuples(Tuples<String, IAdjustQuotaHandler> adjExprTuples) {
		this.adjExprTuples = adjExprTuples;
	}



	public QuotaAdjust(String adjExpr, String stdAdjName) {
		if (adjExpr != null) {
			this.adjExpr = adjExpr;
		}
		genAdjExprTuples(adjExpr);
		
		this.stdAdjName = stdAdjName;
	}
	
	/**
	 * Null or empty input returns before the list is touched, so earlier parts stay in place.
	 */
	private void genAdjExprTuples(String adjExpr) {
		if (StringUtil.isStringEmptyOrNull(adjExpr)) {
			return;
		}
		
		//目的是统计有几条需要执行的换算式
		if (adjExprTuples == null) {
			adjExprTuples = Tuples.create();
		} else {
			adjExprTuples.clear();
		}
	
		// All spaces are removed before splitting, so "+ A 1" becomes "+A1"; empty segments, such
		// as the middle of "a;;b", are skipped.
		adjExpr = adjExpr.replaceAll(" ", "");
		if ("".equals(adjExpr))
			return;
	
		String[] adjExprs = adjExpr.split(ADJUST_SPLIT);
		for (String expr : adjExprs) {

			if ("".equals(expr.trim()))
				continue;
			//需要区分不同换算行为定义不同的处理方式
			char adjType = expr.charAt(0);
			
			switch (adjType) {
			case '+':
			case '-':
				expr.toUpperCase();
				adjExprTuples.add(expr, new AdjustQuotaAddHandler());
				break;
			// A remark part keeps the text after its #, so "#note" sets remark to "note"; it is
			// not added to the list, so getAdjExpr and getExprCount leave it out.
			case '#':
				this.setRemark(expr.substring(expr.indexOf(ADJUST_REMARK)+1,expr.length()));
				break;
			default:
				expr.toUpperCase();
				adjExprTuples.add(expr, null);
				break;
			}
			
		}
		
	}

	/**
	 * Rebuilt from the list, so spaces and the remark part are gone; getOrigAdjExpr returns the
	 * text as given.
	 */
	public String getAdjExpr() {
		if (adjExprTuples == null) {
			return adjExpr;
		}
		List<String> list = new ArrayList<>();
		for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
			list.add(tuple.left());
		}
		return StringUtil.join(list,ADJUST_SPLIT);
	}

	public void setAdjExpr(String adjExpr) {
		this.adjExpr = adjExpr;
		genAdjExprTuples(adjExpr);
	}

	public String getStdAdjName() {
		return stdAdjName;
	}

	public void setStdAdjName(String stdAdjName) {
		this.stdAdjName = stdAdjName;
	}

	public String getQuotaNameConv() {
		return quotaNameConv;
	}

	public void setQuotaNameConv(String quotaNameConv) {
		this.quotaNameConv = quotaNameConv;
	}

	public boolean isUnableToRun() {
		return unableToRun;
	}

	public void setUnableToRun(boolean unableToRun) {
		this.unableToRun = unableToRun;
	}

	/**
	 * Parts run in list order. A BusinessException from one part stops the rest and skips the name
	 * conversion, and the conversion also does not happen when the list is empty.
	 */
	public void doAdjust(Quota quota) throws BusinessException {
		if (adjExprTuples == null || adjExprTuples.isEmpty()) {
			return;
		}

		for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
			String expr = tuple.left();
			IAdjustQuotaHandler handler = tuple.right();
			if (handler != null) {
				handler.handle(quota, this, expr);
			} else {
				doAdjustIfHandlerEmpty(quota, tuple, expr);
			}
			
		}
		convertQuotaName(quota);
	}
	
	/**
	 * Dispatches on the first character after upper-casing and turning ÷ into /, so "÷2" takes the
	 * same path as "/2". The + and - branch runs only for such parts that have no handler. An
	 * unknown leading character raises a BusinessException that names the expression.
	 */
	private void doAdjustIfHandlerEmpty(Quota quota,Tuple<String, IAdjustQuotaHandler> tuple,String expr) throws BusinessException {
		
		expr = expr.toUpperCase();
		expr = expr.replaceAll("÷", "/");
		char adjType = expr.charAt(0);
		
		switch (adjType) {
		case '%':
			QuotaAdjustDealer.adjustCalcPercentMate(quota, tuple,this);
			break;
		// A bracketed part containing | names a specific material and is replaced; otherwise the
		// materials are adjusted.
		case '[':
			if (expr.indexOf("|") < 0) {// 不是指定材料
				adjustMaterial(tuple,quota);
			} else {// 是指定材料
				replaceMaterial(tuple,quota);
			}
			break;
		case '/':
		case '*':
			multiQty(expr,quota);
			break;
		case '+':
		case '-':
			QuotaAdjustDealer.adjustQuota(expr, quota);
			break;
		case 'J':
		case 'C':
		case 'Z':
		case 'R':
		case 'S':
			adjustRCJ(expr, quota);
			break;
		case '#':
			break;
		default:
			throw new BusinessException(getExceptionStr(expr));
		}
	}
	

	private void convertQuotaName(Quota quota) {
		QuotaAdjustDealer.convertQuotaName(quota, quotaNameConv);
	}
	
	/**
	 * Returns null when there are no parts. With a standard name, e.g. name Std, remark r and
	 * parts shown as A and B, the result is "Std{r}(A;B)". When the name holds %s, the name and
	 * parentheses are left out and only "A;B" is returned. Without a standard name, a remark is
	 * put in front: "r:A;B".
	 */
	public String getDisplayAdjExpr(MaterialList mateList, Quota quota) {
		if ( adjExprTuples == null || adjExprTuples.isEmpty() ) {
			return null;
		}
		
		StringBuilder allStrBuilder = new StringBuilder();
		
		String stdName = getAdjustInfo();
		boolean stdAdjust = !stdName.isEmpty();
		boolean isOldFormat = false;
		
		boolean flag = stdAdjust;
		if ( flag ) {
			if ( stdAdjName.indexOf("%s") >= 0 ) {
				// 旧格式
				isOldFormat = true;
			} else {
				if (!StringUtil.isStringEmptyOrNull(getRemark())) {
					allStrBuilder.append(stdName + new StringBuilder("{").append(getRemark()).append("}").toString()).append("(");
				}else {
					allStrBuilder.append(stdName).append("(");
				}
			}
		}
		List<String> list = new ArrayList<>();
		for (Tuple<String, IAdjustQuotaHandler> exprTuple : adjExprTuples ) {
			String expr = QuotaAdjustDealer.getDisplayAdjExpr(exprTuple.left(), mateList, quota);
			list.add(expr);
			
		}
		String allStr = allStrBuilder + StringUtil.join(list,ADJUST_SPLIT);
		if (flag && !isOldFormat) {
			allStr = allStr + ")";
		}
		
		if (!stdAdjust && !StringUtil.isStringEmptyOrNull(getRemark())) {
			allStr = getRemark()+":"+allStr;
		}
		return allStr;
	}
	
	private String getAdjustInfo() {
		
		if (this.isAutoAdjust()) {
			return stdAdjName.substring(1).replaceAll("([^=]+)=([^;]+);", "$2");
		} else if ( this.isStdAdjust() ) {
			return stdAdjName;
		} 
		return "";		
	}
	
	public boolean isStdAdjust() {
		if ( stdAdjName != null && !"".equals(stdAdjName.trim())
				&& !stdAdjName.startsWith(AUTO_ADJUST_MARK) ) {
			return true;
		}
		return false;
	}

	private String getExceptionStr(String expr) {
		return "换算式："+expr+"发生错误，无法进行！";
	}

	private void adjustRCJ(String expr, Quota quota) throws BusinessException {
		QuotaAdjustDealer.adjustRCJ(expr, quota);
	}

	private void multiQty(String expr, Quota quota) throws BusinessException {
		QuotaAdjustDealer.multiQty(expr, quota);
	}

	private void adjustMaterial(Tuple<String, IAdjustQuotaHandler> tuple,Quota quota) throws BusinessException {
		QuotaAdjustDealer.adjustMaterial(tuple,quota,this);
	}
	private void replaceMaterial(Tuple<String, IAdjustQuotaHandler> tuple,Quota quota) throws BusinessException {
		QuotaAdjustDealer.replaceMaterial(tuple, quota,this);
	}
	
	
	/**
	 * super.clone shares the list, so a new list is built with each non-null handler replaced by
	 * its copy() result, keeping the clone's parts apart from this one's.
	 */
	@Override
	public QuotaAdjust clone() throws CloneNotSupportedException {
		
		QuotaAdjust quotaAdjustClone = (QuotaAdjust) super.clone();
		
		if (adjExprTuples == null) {
			return quotaAdjustClone;
		}
		
		Tuples<String,IAdjustQuotaHandler> tuples = Tuples.create();
		for (Tuple<String,IAdjustQuotaHandler> tuple : adjExprTuples) {
			IAdjustQuotaHandler right = tuple.right();
			tuples.add(tuple.left(), right == null ? null:right.copy());
		}
		
		quotaAdjustClone.adjExprTuples = tuples;
		
		return quotaAdjustClone;
	}



	public boolean isAutoAdjust() {
		if ( stdAdjName != null && stdAdjName.trim().startsWith(AUTO_ADJUST_MARK) ) {
			return true;
		}
		return false;
	}
	
	public boolean isConcreteAdjust() {
		if ( stdAdjName != null && stdAdjName.trim().startsWith(CONCRETE_ADJUST_MARK) ) {
			return true;
		}
		return false;
	}
	
	public int getExprCount() {
		if (adjExprTuples == null) {
			return 0;
		}
		return adjExprTuples.size();
	}

	public String getOrigAdjExpr() {
		return adjExpr;
	}

	public String getRemark() {
		return remark;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * Reparses like setAdjExpr, but a + or - part whose upper-cased text matches an existing add
	 * handler's gets a copy of that handler instead of a new one.
	 */
	public void setPastAdjExpr(String adjExpr) {
		this.adjExpr = adjExpr;
		genAdjustQuotaTuples(adjExpr);
	}
	
	
	private void genAdjustQuotaTuples(String adjExpr) {
		
		if (StringUtil.isStringEmptyOrNull(adjExpr)) {
			return;
		}
		
		//保留原來的加減換算處理類
		Map<String,IAdjustQuotaHandler> map = new HashMap<String, IAdjustQuotaHandler>();
		
		// Existing add handlers are keyed by upper-cased expression before the list is cleared; if
		// two parts share an expression, the later handler is kept.
		if (adjExprTuples != null) {
			for (Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
				if (tuple.right() instanceof AdjustQuotaAddHandler) {
					map.put(tuple.left().toUpperCase(),tuple.right());
				}
			}
			adjExprTuples.clear();
		} else {
			adjExprTuples = Tuples.create();
		}
	
		//目的是統計有幾條需要執行的換算式
		adjExpr = adjExpr.replaceAll(" ", "");
		if ("".equals(adjExpr))
			return;
	
		String[] adjExprs = adjExpr.split(ADJUST_SPLIT);
		for (String expr : adjExprs) {

			if ("".equals(expr.trim()))
				continue;
			//需要區分不同換算行為定義不同的處理方式
			char adjType = expr.charAt(0);
			
			switch (adjType) {
			case '+':
			case '-':
				expr = expr.toUpperCase();
				//有相同表達式的原處理類時，沿用其副本
				if (!CollectionUtil.isMapEmpty(map)) {
					// E.g. with old part "+A1" holding handler H and new input "+a1;*2", "+A1"
					// gets H.copy() and "*2" gets no handler.
					IAdjustQuotaHandler handler = map.get(expr);
					if (handler != null) {
						adjExprTuples.add(expr,handler.copy());
					} else {
						adjExprTuples.add(expr,new AdjustQuotaAddHandler());
					}
				} else {
					adjExprTuples.add(expr,new AdjustQuotaAddHandler());
				}
				break;
			case '#':
				this.setRemark(expr.substring(expr.indexOf(ADJUST_REMARK)+1,expr.length()));
				break;
			default:
				expr = expr.toUpperCase();
				adjExprTuples.add(expr, null);
				break;
			}
			
		}
	}

}
