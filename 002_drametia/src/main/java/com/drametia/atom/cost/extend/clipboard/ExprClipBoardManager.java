/*
 * Holds, in one lazily created shared instance, copies of quantity expressions together with a
 * listing quantity so they can be pasted later. addSrcsToClipBoard replaces the stored list with
 * clones of the source expressions, skipping caption rows, and keeps the given quantity.
 * getDataFromClipBoard returns new clones each time; in listing mode the text QDL in them is
 * replaced by that quantity.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目工程量数据剪切板管理.
 */
public class ExprClipBoardManager {

	private static ExprClipBoardManager instance;
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static synchronized ExprClipBoardManager getInstance(){
		if (instance == null) {
			instance = new ExprClipBoardManager();
		}
		return instance;
	}
	
	
	//剪切板数据
	private List<QtyExpression> qtyExpList = new ArrayList<QtyExpression>();
	//清单量
	private Double qdl;
	
	/**
	 * 清空剪切板
	 */
	public void clear(){
		if (!CollectionUtil.isEmpty(qtyExpList)) {
			qtyExpList.clear();
		}
	}
	
	/**
	 * 添加数据到剪切板中
	 * @param expList
	 * @param qdl
	 */
	public void addSrcsToClipBoard(List<QtyExpression> expList,Double qdl){
		// A null or empty source leaves the previous clipboard content and quantity as they were;
		// otherwise the old content is cleared first. An expression whose clone fails is printed
		// and left out.
		if (CollectionUtil.isEmpty(expList)) {
			return;
		}
		if (qtyExpList == null) {
			qtyExpList = new ArrayList<QtyExpression>();
		}
		clear();
		for (QtyExpression qtyExpression : expList) {
			if (qtyExpression instanceof CaptionQtyExpression) {
				continue;
			}
			try {
				QtyExpression clone = qtyExpression.clone();
				qtyExpList.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		this.qdl = qdl;
	}
	
	/**
	 * 获取剪切板数据
	 * @param isListing 是否清单模式.isListing	true:清单。false:定额
	 * @return
	 */
	public List<QtyExpression> getDataFromClipBoard(boolean isListing){
		// Returns null, not an empty list, when nothing is stored.
		if (CollectionUtil.isEmpty(qtyExpList)) {
			return null;
		}
		//isListing true:清单。false:定额
		if (isListing) {
			return getQDLValueFromClipBoard();
		}else {
			return getCloneDataFromClipBoard();
		}
		
	}
	
	/**
	 * 获取剪切板数据的克隆对象
	 * @return
	 */
	private List<QtyExpression> getCloneDataFromClipBoard(){
		List<QtyExpression> newExpList = new ArrayList<QtyExpression>();
		for (QtyExpression qtyExpression : qtyExpList) {
			try {
				QtyExpression clone = qtyExpression.clone();
				newExpList.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return newExpList;
	}
	
	/**
	 * 清单模式下QDL直接换成清单量的值
	 * @return
	 */
	private List<QtyExpression> getQDLValueFromClipBoard(){
		// Without a stored quantity, listing mode behaves the same as the plain clone path.
		if (qdl == null) {
			return getCloneDataFromClipBoard();
		}
		List<QtyExpression> newExpList = new ArrayList<QtyExpression>();
		for (QtyExpression qtyExpression : qtyExpList) {
			String qtyExpr = qtyExpression.getQtyExpr();
			// Expressions with empty text are dropped here, unlike in getCloneDataFromClipBoard.
			// For example, with qdl 3 the text 'QDL*2' becomes the StringUtil.formatDecimalByDef
			// form of 3 followed by '*2'.
			if (StringUtil.isStringEmptyOrNull(qtyExpr)) {
				continue;
			}
			qtyExpr = qtyExpr.replaceAll("QDL", StringUtil.formatDecimalByDef(qdl));
			try {
				QtyExpression clone = qtyExpression.clone();
				clone.setQtyExpr(qtyExpr);
				newExpList.add(clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return newExpList;
	}
	
	
}
