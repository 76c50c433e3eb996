/*
 * Callbacks the variable grids use to edit and evaluate the dialog's expression text and to read
 * the edited element and tab settings.
 */
package com.drametia.atom.shell.costtab.expr;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;

public interface IExprxpressionDialog {

	void doingButtonClick(String text);
	
	void cleanTextProcess();
	
	void resetTextProcess();
	
	void backSpaceFromText();
	
	void deleteFromText();
	
	void insertIntoText(String text);
	
	String getValueByExpr(String expr);
	
	String getFlatCostTabType();
	
	FlatCalcCostItem getElement();
	
	boolean isNeedCreateCurTab();
}
