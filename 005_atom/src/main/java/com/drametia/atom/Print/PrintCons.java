/*
 * Keeps print-wide settings and progress in static fields that every caller in the process shares:
 * flags for filtering sequence numbers, equipment and bid printing, the chosen material quantity
 * type, an object-to-double map and a current/total progress pair. Nothing is synchronized, and
 * the setters simply overwrite the shared values.
 */
package com.drametia.atom.Print;

import java.util.HashMap;
import java.util.Map;

public class PrintCons {
	// 过滤序号
	public static boolean filt = false;
	public static Object costItem;

	/**
	 * Each constant overrides the abstract getName to supply its Chinese display label, so callers
	 * can show the label rather than the constant name.
	 */
	public static enum MATE_QTY_TYPE {
		ALLQTY {
			@Override
			public String getName() {
				return "总用量";
			}
		},
		SUMQTY {
			@Override
			public String getName() {
				return "含商品砼总用量";
			}
		},
		DIRECTQTY {
			@Override
			public String getName() {
				return "直接用量";
			}
		},
		
		BCPQTY {
			@Override
			public String getName() {
				return "半成品用量";
			}
		},
		SPTQTY {
			@Override
			public String getName() {
				return "商品砼用量";
			}
		},
		JXQTY {
			@Override
			public String getName() {
				return "机械定额用量";
			}
		};
		abstract public String getName();
	};
	// 换算标记
	public static String Adjust = "换";
	
	// 材料取量类型，默认为总用量
	public static MATE_QTY_TYPE MateQty = MATE_QTY_TYPE.ALLQTY;
	
	public static String materialGroupName;
	
	public static boolean is_pageNum_continue = false;
	
	private static boolean FILTER_EQUIP = false;
	
	public static void setFilterEquipment(boolean filter)
	{
		FILTER_EQUIP = filter;
	}
	
	public static boolean isFilterEquipment()
	{
		return FILTER_EQUIP;
	}
	/** 是否为投标打印 */
	private static boolean isTBPrint = false;
	
	public static boolean isTBPrint() {
		return isTBPrint; 
	}
	/**
	 * 是否为投标打印
	 */
	public static void setTBPrint(boolean isTBPrint) {
		PrintCons.isTBPrint = isTBPrint;
	}
	private static Map<Object,Double> clzbMap = new HashMap<Object,Double>();

	public static Map<Object, Double> getClzbMap() {
		return clzbMap;
	}

	/**
	 * Replaces the shared map reference itself, so a map taken earlier from getClzbMap is no
	 * longer the one later callers read.
	 */
	public static void setClzbMap(Map<Object, Double> clzbMap) {
		PrintCons.clzbMap = clzbMap;
	}
	/**
	 * 进度条当前值与总值
	 */
	private static int current = 0;
	/**
	 * current and total are set separately and never checked against each other, so callers must
	 * keep current within total themselves.
	 */
	private static int total = 0;
	
	/**
	 * 设置当前进度值
	 */
	public static void setCurrent(int current) {
		PrintCons.current = current;
	}
	/**
	 * 获取当前进度值
	 */
	public static int getCurrent() {
		return current;
	}
	
	/**
	 * 设置总进度值
	 */
	public static void setTotal(int total) {
		PrintCons.total = total;
	}
	/**
	 * 获取总进度值
	 */
	public static int getTotal() {
		return total;
	}
	
	private static Map<String, String> precisionMap = new HashMap<String, String>();
}
