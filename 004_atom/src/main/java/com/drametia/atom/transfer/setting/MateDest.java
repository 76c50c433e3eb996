/*
 * Names the material library a lookup should use, as a library key plus a one-character source
 * type. The nested MateDB enum holds the known libraries as key and display-name pairs. Its static
 * lookups translate either one into the other by a linear scan, and any value not found falls back
 * to FJMATERIAL. drawDest and defaultDest supply a default destination. castTypeTo and newCopy
 * return new instances and leave the receiver unchanged.
 */
package com.drametia.atom.transfer.setting;

import com.drametia.support.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MateDest implements Serializable{
	private static final long serialVersionUID = -2424924411025026713L;

	/**
	 * 人材机库
	 *
	 */
	public static enum MateDB{
		XMMATERIAL("MATERIAL", "厦门人材机库"),
		FJMATERIAL("FJMATERIAL","福建省人材机库"),
		XMMATERIAL17("MATERIAL17", "厦门人材机库17"),
		FJMATERIAL17("FJMATERIAL17","福建省人材机库17")
		;
		private String key;
		private String name;
		
		private MateDB(String key,String name){
			this.key = key;
			this.name = name;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Compares keys with StringUtil.sameStr in declaration order; an unmatched key such as "X"
		 * returns the FJMATERIAL display name, never null.
		 */
		public static String getName(String key){
			for (MateDB mateDB : MateDB.values()) {
				if(StringUtil.sameStr(mateDB.getKey(), key)){
					return mateDB.getName();
				}
			}
			return FJMATERIAL.getName();
		}
		
		/**
		 * Mirror of getName(String): it matches on the display name and falls back to the
		 * FJMATERIAL key.
		 */
		public static String getKey(String name){
			for (MateDB mateDB : MateDB.values()) {
				if(StringUtil.sameStr(mateDB.getName(), name)){
					return mateDB.getKey();
				}
			}
			return FJMATERIAL.getKey();
		}
		
		public static List<String> getNames(){
			List<String> result = new ArrayList<String>();
			for (MateDB mateDB : MateDB.values()) {
				result.add(mateDB.getName());
			}
			return result;
		}
		
		public static List<String> getKeys(){
			List<String> result = new ArrayList<String>();
			for (MateDB mateDB : MateDB.values()) {
				result.add(mateDB.getKey());
			}
			return result;
		}
		
		/**
		 * Takes the first declared constant, XMMATERIAL, so reordering the constants changes the
		 * default; this default differs from the FJMATERIAL fallback used by the lookups.
		 */
		public static MateDB getDefaultMateDB(){
			return MateDB.values()[0];
		}
	}

	/**
	 * Source-type codes; ALL is the value set by the one-key constructor and by defaultDest.
	 */
	public final static char ALL = 'A';
	public final static char USERMATE_SOURCE = 'C';
	public final static char SYSMATE_SOURCE = 'S';
	
	/** 
	 * 工料单位健值
	 */
	private String sourceKey;

	/**
	 * 获取工料单位健值
	 * @return
	 */
	public String getSourceKey() {
		return sourceKey;
	}

	/**
	 * 工料单位名称
	 * @return
	 */
	public String getName(){
		// Derived from the key on every call, so an unknown or null key shows the FJMATERIAL name.
		return MateDB.getName(sourceKey);
	}

	/**
	 * 工料单位健值
	 * @param sourceKey
	 */
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * 工料单位类型(使用一数据库查询)
	 */
	private char sourceType;
	
	/**
	 * 获取工料单位类型
	 * @return
	 */
	public char getSourceType() {
		return sourceType;
	}

	/**
	 * 设置工料单位类型
	 * @param sourceType
	 */
	public void setSourceType(char sourceType) {
		this.sourceType = sourceType;
	}


	/**
	 * 
	 * @param sourceKey
	 * @param sourceType
	 */
	public MateDest(String sourceKey, char sourceType){
		this.sourceKey = sourceKey;
		this.sourceType = sourceType;
	}
	
	/**
	 * 
	 * @param sourceKey
	 */
	public MateDest(String sourceKey){
		this.sourceKey = sourceKey;
		this.sourceType = ALL;
	}

	/**
	 * 构建
	 * @param dest
	 * @return
	 */
	public static MateDest drawDest(MateDest dest){
		// A null argument becomes a fresh default; a non-null one is returned as the same
		// instance, not a copy.
		if(dest == null){
			return defaultDest();
		}else{
			return dest;
		}
	}
	
	/**
	 * 默认工料标记
	 * @return
	 */
	public static MateDest defaultDest(){
		return new  MateDest(MateDB.getDefaultMateDB().getKey(), ALL);
	}
	
	/**
	 * 工料单位类型(使用一数据库查询)
	 * @param sourceType
	 */
	public MateDest castTypeTo(char sourceType){
		// Keeps this object's key and swaps only the type, e.g. a destination with type ALL cast
		// with SYSMATE_SOURCE gives a new one with type 'S'.
		return new MateDest(this.sourceKey, sourceType);
	}
	
	public MateDest newCopy(){
		return new MateDest(this.sourceKey, this.sourceType);
	}
	
}
