/*
 * Registers a fixed table of global cost variables in a caller-supplied VariableMap. Each row of
 * the table pairs a variable code with a display description, and every variable is typed as a
 * number.
 */
package com.drametia.atom.cost.business.variable;

import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.variable.SimpleVariable;
import com.drametia.atom.core.variable.VariableMap;

/**
 * @Description 业务全局变量
 */
public class BusinessGlobalVars {

	/**
	 * Each row is {code, description}: index 0 becomes the variable code and index 1 its
	 * description. Adding a row here is enough to register another global variable.
	 */
	private static final String [][] globalVar = {
		{"RGF",	"含量人工费"},
		{"CLF",	"含量材料费"},
		{"ZCF",	"含量主材费"},
		{"SBF",	"含量设备费"},
		{"JXF",	"含量机械费"},
		{"GR",	"工日数"},
		{"SNYL",	"水泥用量"},
		{"RGFHJ",	"人工费合计"},
		{"CLFHJ",	"材料费合计"},
		{"JXFHJ",	"机械费合计"},
		{"QGF",	"企业管理费合计"},
		{"LR",	"利润合计"},
		{"FXF",	"风险费合计"},			
		{"HJ",	"合计"},
		{"RGHJG",	"人工费(含甲供)"},
		{"CLHJG",	"材料费(含甲供)"},
		{"JXHJG",	"机械费(含甲供)"},
		{"JG",	"甲供材料合计"},
		{"JGSBF",	"甲供设备费"},
		{"YGSBF",	"乙供设备费"},
		{"FJGSBF",	"非甲供设备费"},
		{"RGHZ", "人工汇总"},
		{"CLHZ", "材料汇总"},
		{"JXHZ", "机械汇总"},
		{"SBHZ", "设备汇总"},
		{"YQHZ", "仪器汇总"},
		{"JGHZ", "甲供汇总"},
		{"JGFHZ","甲供费汇总"},
		{"JGRGHZ", "甲供人工汇总"},
		{"JGCLHZ", "甲供材料汇总"},
		{"JGJXHZ", "甲供机械汇总"},
		{"JGSBHZ", "甲供设备汇总"},
		{"JGYQHZ", "甲供仪器汇总"},
		{"BJFJS",	"不计费计税"},
		{"BJFBJS",	"不计费不计税"},		
		{"YQF","仪器费"},
		{"CSFYHJ","措施费用合计"},
		{"YZGCZJF","优质工程增加费"},
		{"SDGCF","缩短定额工期增加费"},
		{"YCJKF","远程监控系统租赁费"},
		{"FBRJCF","发包人检测费"},			
		{"ZYCBPWF","工程噪音超标排污费"},
		{"ZTSNF","渣土收纳费"},
		{"JGCLHS","甲供材料费含税"},
		{"FCCSF","扬尘防治措施费"},
		{"JZGRSMZCSF","建筑工人实名制措施费"},
		{"ZLJEHJ","暂列金额"},
		{"JGGCJCF", "加固工程检测费"}
		
	};
	
	

	/**
	 * 将全局变量以数值类型加入变量表
	 * @param varMap
	 */
	public static void getGlobalVariableMap(VariableMap varMap) {
		
		// A null map is ignored silently rather than raising an error.
		if (varMap == null) return;
		
		// A new SimpleVariable is built for each row, so callers never share instances between
		// maps.
		for (String [] varDef : globalVar) {			
			SimpleVariable simpVar = new SimpleVariable();
			simpVar.setCode(varDef[0]);
			simpVar.setDescription(varDef[1]);
			simpVar.setVarType(IVariable.VarType.NUMBER);			
			// Codes are put in table order; how a duplicate code is treated depends on
			// VariableMap.put.
			varMap.put(simpVar);			
		}
		
	}

}
