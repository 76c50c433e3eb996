/*
 * Loads a comma-separated two-column mapping from the classpath resource ScreeMap.txt once, when
 * the single instance is first built. It keeps the mapping both ways: slMap maps the first column
 * to the second, and lsMap maps the second back to the first.
 */
package com.drametia.atom.concrete;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 套定额混凝土
 */
public class RepConcreteMap {

	private static RepConcreteMap instance;
	private HashMap<String, String> slMap;
	private HashMap<String, String> lsMap;
	
	
	/**
	 * Builds the instance on the first call only. Later calls return the same object with its
	 * already loaded maps.
	 */
	public static RepConcreteMap getInstance(){
		
		if(instance == null){
			instance = new RepConcreteMap();
		}
		
		return instance;
	}
	
	private RepConcreteMap(){
		slMap = new HashMap<>();
		lsMap = new HashMap<>();
		init();
	}

	private void init() {
		
		InputStream xmlStream = this.getClass().getClassLoader().getResourceAsStream("ScreeMap.txt");
		
		InputStreamReader streamReader = new InputStreamReader(xmlStream);
		BufferedReader bufferedReader = new BufferedReader(streamReader);
		
		try{
		
			String tLine = null;
			
			for(tLine = bufferedReader.readLine();tLine != null ;tLine = bufferedReader.readLine()){
				
				String[] mapStr = tLine.split(",");
				
				// Only lines that split into exactly two fields are kept. "a,b" adds a→b and b→a;
				// "a,b,c" and blank lines are skipped. "a," splits to one field, because trailing
				// empty strings are dropped, so it is skipped too. A repeated key overwrites its
				// earlier value.
				if(mapStr != null && mapStr.length == 2){
					slMap.put(mapStr[0], mapStr[1]);
					lsMap.put(mapStr[1], mapStr[0]);
				}
			}
			
		}catch(Exception e){}
	}
	
	public HashMap<String, String>getSlMap(){
		return this.slMap;
	}
	
	public HashMap<String, String>getLsMap(){
		return this.lsMap;
	}

}
