/*
 * Looks up the new material code for an old one in db4o database files under the system data path.
 * One open ObjectContainer per file name is kept in a static map. queryMapCode gets its container
 * from openCodeMap, which reuses or opens it. closeCodeMap and closeAll close containers and
 * remove them from the map, so the next lookup reopens the file.
 */
package com.drametia.atom.service.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialCodeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MaterialCodeMapService {

	/**
	 * 连接池
	 */
	private static Map<String,ObjectContainer> db4oConnectPool = new HashMap<String,ObjectContainer>();

	/**
	 * Returns null for a blank or whitespace-only code, a missing file, a failed open, or no
	 * match. Otherwise it returns the newCode of the first stored MaterialCodeMap whose oldCode
	 * equals the given value.
	 */
	public static String queryMapCode(String oldCode,String ifcNumberDBFile){
		

		if(oldCode == null || "".equals(oldCode.trim())){
			return null;
		}
		
		ObjectContainer db = openCodeMap(ifcNumberDBFile);
		
		if(db == null){
			return null;
		}
		
		Query query = db.query();
		query.constrain(MaterialCodeMap.class);
		query.descend("oldCode").constrain(oldCode).equal();
		ObjectSet<MaterialCodeMap> resultSet = query.execute();
		
		if(resultSet != null && resultSet.size() > 0){
			MaterialCodeMap model = resultSet.get(0);
			return model.getNewCode();
		}
		return null;
	}
	

	public static ObjectContainer openCodeMap(String imgaeDBFile) {

		// The map key is the file name as passed in, relative to the system data path, so the same
		// name reuses the open container.
		ObjectContainer db = db4oConnectPool.get(imgaeDBFile);
		
		if(db == null){
		
			try{
		
				String dbFileName = SystemPathInfo.getSystemDataFilePath() + imgaeDBFile;  
			
				File file = new File(dbFileName);
				if (file.exists()) {
					file = null;

					EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
					// Reflection uses MaterialCodeMap's class loader so that stored objects
					// resolve to this class.
					config.common().reflectWith(new JdkReflector(MaterialCodeMap.class.getClassLoader()));
					// The database file is opened without db4o's file lock.
					config.file().lockDatabaseFile(false);
					db = Db4oEmbedded.openFile(config, dbFileName);
					db4oConnectPool.put(imgaeDBFile, db);
					return db;
				} else {
					return null; // 文件不存在
				}
			}catch(Exception e){
				// Here db is still null, so the failure returns null and nothing is pooled; the
				// next call tries to open the file again.
				return db;
			}
		}else{
			return db;
		}
		
	}
	
	public static void closeCodeMap(String imgaeDBFile){
		
		ObjectContainer db = db4oConnectPool.get(imgaeDBFile);
		
		if(db != null){
			db.close();
			db4oConnectPool.remove(imgaeDBFile);
		}
	}
	
	public static void closeAll(){
		
		if(db4oConnectPool.isEmpty()){
			return;
		}else{
			// Closes every non-null container, then empties the map so that later lookups reopen
			// their files.
			for (Map.Entry<String,ObjectContainer> entry : db4oConnectPool.entrySet()) {
				if(entry.getValue() != null){
					entry.getValue().close();
				}
			}
			db4oConnectPool.clear();
		}
	}
	
}
