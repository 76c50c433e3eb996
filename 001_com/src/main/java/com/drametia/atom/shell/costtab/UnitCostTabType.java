/*
 * Enumerates the cost-tab kinds of the bill-of-quantities cost page, each with a code and a
 * display name. It offers lookups by code or by name, plus a mapping from a kind to the matching
 * CostTab inside a SpecListing. Only four kinds resolve to a CostTab; the rest yield null.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;

/**
 * 工程量清单费用各种清单标签的类型描述
 */
public class UnitCostTabType {
	public static enum CostTabType {
		/** 措施项目费 **/
		STEP_COST("StepCost", "措施项目费"),
		/** 其他项目费 **/
		OTHER_COST("QT", "其他项目费"),
		/** 规费 **/
		GF_COST("GF", "规费"),
		/** 造价汇总 **/
		TOTLA_COST("SpecListing", "造价汇总"),
		/** 暂列金额 **/
		ZLJE_COST("ZLJE", "暂列金额"),		
		/** 专业工程暂估价 **/
		ZYGCZGJ_COST("ZYGCZGJ", "专业工程暂估价"),		
		/** 总承包服务费 **/
		ZCBFWF_COST("ZCBFWF", "总承包服务费"),		
		/** 材料 **/
		MATERIAL("Material", "材料"),
		;
		
		private String code;
		private String name;
		
		private CostTabType(String code, String name) {
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Changes the code on the shared enum constant, so every later getTabNameByCode call in
		 * the program matches against the new value.
		 */
		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * Despite its name, this matches on code: "GF" returns GF_COST. An unknown code returns
		 * null, and a null code throws NullPointerException.
		 */
		public static CostTabType getTabNameByCode(String code) {
			CostTabType[] values = CostTabType.values();
			for (CostTabType tabType : values) {
				if (code.equals(tabType.getCode())) {
					return tabType;
				}
			}
			return null;
		}
		
		/**
		 * Matches on display name: "规费" returns GF_COST. An unknown name returns null, and a null
		 * name throws NullPointerException.
		 */
		public static CostTabType getTabCodeByName(String name) {
			CostTabType[] values = CostTabType.values();
			for (CostTabType tabType : values) {
				if (name.equals(tabType.getName())) {
					return tabType;
				}
			}
			return null;
		}
		
		
		/**
		 *  根据 锁定到的对象， 获取对应的 CostTab。 TODO 以后如果 增加 tabType， 需要同步更改
		 */
		public static CostTab getCostTab(CostTabType costTabType, SpecListing specListing) {
			CostTab result = null;
			// STEP_COST goes through the StepCost named "CS" and takes its tab. The other three
			// cast the named object straight to CostTab, and a different object type there throws
			// ClassCastException. Types not listed here return null.
			if (costTabType == STEP_COST) {
				IScript isc = specListing.getObjectByName("CS");
				result = ((StepCost)isc).getCostTab();
			} else if (costTabType == OTHER_COST) {
				result = (CostTab) specListing.getObjectByName("QT");
				
			} else if (costTabType == GF_COST) {
				result = (CostTab) specListing.getObjectByName("GF");
			} else if (costTabType == TOTLA_COST) {
				result = (CostTab) specListing.getObjectByName("ZJHZ");
			}
			return result;
		}
	}
	
}
