/*
 * Maps the parameter grid's "text" and "value" columns to FormulaParam fields and writes edited
 * numeric values back to the parameter.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.FormulaParam;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

/**
 * 公式参数表格的列-字段的对应关系
 */
public class ParamDataViewer extends EasyDataViewer {
	/**
	 * 根据字段名获取数据
	 * @param element 公式参数
	 * @param dataIndex 字段名，在方案文件paramGridScheme.xml中定义
	 * @return
	 */
	@Override
	public Object getFieldValue(Object element, String dataIndex) {
		// The cast relies on this viewer being registered only for FormulaParam rows.
		FormulaParam formulaParam = (FormulaParam)element;
		
		if ("text".equals(dataIndex)) {
			return formulaParam.getText();
		}
		
		if ("value".equals(dataIndex)) {
			// The value is formatted through StringUtil for display, not returned as a raw number.
			return StringUtil.formatDecimalByDef(formulaParam.getValue());
		}
		
		return super.getFieldValue(element, dataIndex);
	}
	
	/**
	 * 编辑一个单元格数据后更新参数值，非数字的输入被忽略
	 */
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object element, String dataIndex, Object newValue) {
		// The edit is turned into a string and checked with NumberUtil.isDouble; input that fails
		// the check changes nothing and asks for no refresh.
		String newNum = String.valueOf(newValue);
		if (!NumberUtil.isDouble(newNum)) {
			return AbstractDataViewer.RefreshType.NONE;
		}
		
		FormulaParam formulaParam = (FormulaParam)element;
		// Only the "value" column is written here; numeric edits to other columns go straight to
		// the base class.
		if (StringUtil.sameStr(dataIndex, "value")) {
			formulaParam.setValue(newNum);
		}
		
		return super.setFieldValue(element, dataIndex, newValue);
	}
}
