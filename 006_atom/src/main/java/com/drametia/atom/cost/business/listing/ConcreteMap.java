/*
 * Builds two lookup maps from one fixed table of code pairs, one from the first column to the
 * second and one back again. Callers share a single instance from getInstance.
 */
package com.drametia.atom.cost.business.listing;

import java.util.HashMap;

/**
 * 
 * 下面是泥石流定额和砂石原材编码对应表
 * 
 *  
 */
public class ConcreteMap {
	
	private final  String[][] CONCRETE_MAP=new String[][]{
			//泥石流 砂石原材
			{"0801010010030","0801020010030"},
			{"0801010010040","0801020010100"},
			{"0801010010050","0801020010040"},
			{"0801010010070","0801020010050"},
			{"0801010010080","0801020010060"},
			{"0801010010100","0801020010070"},
			{"0801010010160","0801020010080"},
			{"0801010010180","0801020010090"},
			{"0801010010190","0801020010010"},
			{"0801010010190","0801020010020"}
	};
	
	private  HashMap<String,String> gravelMap=new HashMap<String,String>();
	private  HashMap<String,String> detridusMap=new HashMap<String,String>();
	
	private static ConcreteMap instance;
	
	public static ConcreteMap getInstance(){
		if(instance==null){
			instance = new ConcreteMap();
		}
		return instance;
	}
	
	private ConcreteMap(){
		iniConcreteMap();
	}
	
	private void iniConcreteMap(){
		// Rows go in order, so a repeated key keeps only its last pair. For example, both rows
		// starting "0801010010190" leave detridusMap mapping that code to "0801020010020", while
		// gravelMap maps both second-column codes back to it.
		for(int i=0;i<CONCRETE_MAP.length;i++){
			detridusMap.put(CONCRETE_MAP[i][0], CONCRETE_MAP[i][1]);
			gravelMap.put(CONCRETE_MAP[i][1], CONCRETE_MAP[i][0]);
		}
	}

	public HashMap<String, String> getGravelMap() {
		return gravelMap;
	}

	public HashMap<String, String> getDetridusMap() {
		return detridusMap;
	}
	
	
	



}
