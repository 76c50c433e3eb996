/*
 * Eagerly created singleton mapping weight unit names to factors relative to tonnes.
 */
package com.drametia.atom.cost.business.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 重量单位对应的系数
 *
 */
public class ComentPrec {
	private static ComentPrec instance = new ComentPrec();
	
	private Map<String, Double> unitPrecMap = new HashMap<String, Double>(); 
	
	private ComentPrec(){
		initUnitPrecMap();
	}
	
	private void initUnitPrecMap(){
		
		unitPrecMap.put("吨",1.0);
		unitPrecMap.put("t",1.0);

		unitPrecMap.put("千克",0.001);
		unitPrecMap.put("kg",0.001);
	}
	
	public static ComentPrec getInstance() {
		return instance;
	}
	
	public double getUnitComentPrec(String unitName){
		
		// Lower-casing lets "KG" find 0.001; a unit not in the map, such as "g", returns 0 rather
		// than 1, and a null name throws NullPointerException.
		unitName =  unitName.toLowerCase();
		
		Double dtmp = unitPrecMap.get(unitName);
		
		if (dtmp == null) {
			return 0;
		}
		
		
		return dtmp.doubleValue();
	}
	
}
