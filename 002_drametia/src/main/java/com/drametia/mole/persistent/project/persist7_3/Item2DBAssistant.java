/*
 * Writes a parent's children to a compressed key-value store and reads them back, one serialised
 * entry per child. Each class can have a JSON map of random short attribute aliases for its
 * fields, and a ValueSet flag map is shared with the ValueSet converter. On writing,
 * writeSubItem2DB must come before writeDataInfo, which encrypts the alias and flag JSON and
 * stores it with the key material and the item count. On reading, readClassInfo must come first,
 * then setValueSetNameMap and aliasFieldName, and then readCostItem for each index.
 */
package com.drametia.mole.persistent.project.persist7_3;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.mole.persistent.converter7_3.ValueSet2JsonConverter;
import com.drametia.mole.persistent.inf.ProjectPersistentManager;
import com.drametia.sec.sm.cipher.Util;
import com.drametia.support.store.db.api.Configuration;
import com.drametia.support.store.db.api.CostDB;
import com.drametia.support.store.db.api.NotFoundException;
import com.drametia.support.store.db.api.StoreReader;
import com.drametia.support.store.db.api.StoreWriter;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObjectUtil;

public class  Item2DBAssistant {

	
	private static  final String COL="COL";
	private static  final String VSFLAG="VSFLAG";
	private static  final String SIZE="SIZE";
	
	/**
	 * FEATURE1_x hold the key pair from PersistentEncUtil as hex, and FEATURE2_x hold the cipher
	 * key and IV, encrypted under that pair.
	 */
	private static  final String FEATURE1_1="FEATURE1_1";
	private static  final String FEATURE1_2="FEATURE1_2";

	private static  final String FEATURE2_1="FEATURE2_1";
	private static  final String FEATURE2_2="FEATURE2_2";
	
	/**
	 * Number of children written, or the count read back from SIZE; readers loop over indexes from
	 * 0 to size-1.
	 */
	private int size=0;
	
	/**
	 * For each class, a JSON map from alias attribute name to field name, or an empty string when
	 * the class is not aliased.
	 */
	private Map<Class<?>,String> colInfoMap=new HashMap<Class<?>,String>();
	/**
	 * JSON of the flag map, but after writeDataInfo it holds the encrypted hex form instead.
	 */
	private String vsFlagInfo=null;

	public  static StoreReader getDBReader(File dbFile){
		// Returns null when the file is missing, so callers must check before reading.
		if(!FileUtil.fileExist(dbFile)){
			return null;
		}
		Configuration pConf = CostDB.newConfiguration();
		pConf.set("compression.enabled", "true");
		pConf.set("mmap.data.enabled", "false");
		return CostDB.createReader(dbFile, pConf);
	}
	
	public static StoreWriter getDBWriter(File dbFile){
			// Uses the same settings as getDBReader, so a file written here opens with those
			// reader settings.
			Configuration pConf = CostDB.newConfiguration();
			pConf.set("compression.enabled", "true");
			pConf.set("mmap.data.enabled", "false");
			return CostDB.createWriter(dbFile, pConf);
		
		
		
	}
	public  Item2DBAssistant addAliasFiledClass(Class<?> cls,boolean autoRandom){
		// An empty value makes aliasFieldName keep the real field names; readClassInfo later
		// overwrites the value with the JSON stored in the file.
		colInfoMap.put(cls, autoRandom?genRandomFieldMapJson(cls):"");
		return this;
	}
	
	/**
	 * Only primitive or String fields declared directly on cls get an alias: "p" followed by a
	 * random number from 0 to 999 that is unique within this class, so a field might become
	 * attribute p417.
	 */
	private String genRandomFieldMapJson(Class<?> cls) {
		Field[] fs = cls.getDeclaredFields();
		HashSet<Integer> keys =new HashSet<Integer>();
		Map<String, String> colNameMap= new HashMap<String, String>();
		for (Field field:fs) {
			if(field.getType().isPrimitive()||field.getType()==String.class){
				int nextInt = genKey(keys);
				colNameMap.put("p"+nextInt,field.getName());
			}
		}
		return JSONObject.toJSONString(colNameMap);
	}

	/**
	 * The flag map and the aliases are installed before the loop, so every child is serialised
	 * with them. The same map object is stored afterwards, so any entries the converter adds while
	 * serialising are included.
	 */
	public  void writeSubItem2DB(StoreWriter dbWriter,XStream xs,BaseItem parent,Class<?> subCls) {
		// With no children, nothing is written and both size and vsFlagInfo keep their previous
		// values.
		if(!parent.hasChildren()){
			return;
		}
		Map<String, Integer> vsFlagMap = setValueSetNameMap(xs);
		aliasFieldName(xs, subCls);
		size=parent.subSize();
		for (int i = 0; i < size; i++) {
			BaseItem baseItem= parent.getItem(i);
			// A CostItem is keyed by its id; any other item is keyed by its position in the
			// parent.
			dbWriter.put(getDBKey(baseItem,i), ProjectPersistentManager.saveByteEntity(xs, baseItem));
		}
		
		setVsFlagInfo(vsFlagMap);
		
	}

	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setVsFlagInfo(Map<String, Integer> vsFlagMap) {
		if(vsFlagMap ==null){
			this.vsFlagInfo="";
		}else{
			this.vsFlagInfo=JSONObject.toJSONString(vsFlagMap);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public Map<String, Integer>  setValueSetNameMap(XStream xs) {
		Map<String, Integer> vsFlagMap =null;
		if(!StringUtil.isStringEmptyOrNull(vsFlagInfo)){
			JSONObject hsflagJson = JSONObject.parseObject(vsFlagInfo);
			vsFlagMap = JSONObjectUtil.transJsonObject(hsflagJson,Integer.class);
		}else{
			vsFlagMap = new ConcurrentHashMap<String, Integer>();
		}
		Converter vsConvert = xs.getConverterLookup().lookupConverterForType(ValueSet.class);
		if(vsConvert instanceof ValueSet2JsonConverter) {
			ValueSet2JsonConverter vsvc=(ValueSet2JsonConverter)vsConvert;
			vsvc.setFlagMap(vsFlagMap);
		}
		return vsFlagMap;
	}

	private String genAliasClassFieldInfoKey(Class<?> key) {
		// For example, Material gives the key MaterialCOL.
		return key.getSimpleName()+COL;
	}
	/**
	 * Each call uses a new PersistentEncUtil, so every write has its own random cipher key, IV and
	 * key pair, and the file stores everything readClassInfo needs to decrypt it.
	 */
	public  void writeDataInfo(StoreWriter dbWriter){
		PersistentEncUtil dbHelper=new PersistentEncUtil();	
		// Replaces the plain flag JSON with its encrypted hex form; a missing value is encrypted
		// as an empty string.
		vsFlagInfo=Util.byteToHex(dbHelper.encrypt((vsFlagInfo==null?"":vsFlagInfo).getBytes()));
		final String f1_1=Util.byteToHex(dbHelper.getS2PriKey());
		final String f1_2=Util.byteToHex(dbHelper.getS2PubKey());
		final String f2_1=Util.byteToHex(dbHelper.getS4Key());
		final String f2_2=Util.byteToHex(dbHelper.getS4IV());

		Set<Map.Entry<Class<?>, String>> entrySet = colInfoMap.entrySet();
		for (Map.Entry<Class<?>, String> entry : entrySet) {
			final String colInfo=Util.byteToHex(dbHelper.encrypt(entry.getValue().getBytes()));
			dbWriter.put(genAliasClassFieldInfoKey(entry.getKey()),colInfo );
		}
		
		dbWriter.put(VSFLAG,vsFlagInfo);
		dbWriter.put(FEATURE1_1,f1_1);
		dbWriter.put(FEATURE1_2,f1_2);
		dbWriter.put(FEATURE2_1,f2_1);
		dbWriter.put(FEATURE2_2,f2_2);
		dbWriter.put(SIZE, size);
		
	}
	
    
	 public  Item2DBAssistant aliasFieldName(XStream xs,Class<?> cls){
		// Makes XStream write and read each listed field under its alias attribute. It does
		// nothing when the class has no alias JSON.
		String colInfo = colInfoMap.get(cls);
		if(StringUtil.isStringEmptyOrNull(colInfo)){
			return this;
		}
		JSONObject parseObject = JSONObject.parseObject(colInfo);
		if(!(parseObject instanceof Map)){
			return this;
		}
		Set<Map.Entry<String, Object>> entrySet = parseObject.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			xs.aliasAttribute(cls, String.valueOf(entry.getValue()), entry.getKey() );
		}
		return this;
		
	}
	protected  long getDBKey(BaseItem item,long index) {
		if(item instanceof CostItem){
			return ((CostItem)item).getId();
		}
		return index;
	}
	
	 /**
	  * Restores this object's state from the file in the reverse order of writeDataInfo. Only
	  * classes already registered with addAliasFiledClass get their column info read back.
	  */
	 public  void  readClassInfo(StoreReader reader) {
		 PersistentEncUtil dbHelper=new PersistentEncUtil();
		 
		 // The private key must be set before the cipher key and IV, because setS4Key and setS4IV
		 // decrypt their arguments with it.
		 dbHelper.setS2PriKey(Util.hexStringToBytes(reader.getString(FEATURE1_1)));
		 dbHelper.setS4Key(Util.hexStringToBytes(reader.getString(FEATURE2_1)));
		 dbHelper.setS4IV(Util.hexStringToBytes(reader.getString(FEATURE2_2)));
		 
		try {
			this.size=reader.getInt(SIZE);
		} catch (NotFoundException e) {
			// A missing SIZE is only printed, and size keeps its previous value.
			e.printStackTrace();
		}

		Set<Map.Entry<Class<?>, String>> entrySet = colInfoMap.entrySet();

		for (Map.Entry<Class<?>, String> entry : entrySet) {
			String colKey = genAliasClassFieldInfoKey(entry.getKey());
			String colMString = reader.getString(colKey);
			byte[] hexStringToBytes = Util.hexStringToBytes(colMString);
			byte[] deccryptByte = dbHelper.deccrypt(hexStringToBytes);
			String colInfo = Util.byteToString(deccryptByte);
			entry.setValue(colInfo);
		}
		vsFlagInfo=Util.byteToString(dbHelper.deccrypt(Util.hexStringToBytes(reader.getString(VSFLAG))));
		return ;
	}
	@SuppressWarnings("unchecked")
	public  <T> T readCostItem(StoreReader reader,XStream xs,Object key,Class<T> type) {
		Object value = reader.get(key);
		if(value==null){
			return null;
		}
		Object readObj=null;
		if(value instanceof String){
			String findStr = (String)value;
			if(StringUtil.isStringEmptyOrNull(findStr)){
				return null;
			}
			readObj=xs.fromXML(findStr);
		}else if(value instanceof byte[]){
			byte[] byteValue = (byte[])value;
			try {
				readObj= ProjectPersistentManager.loadByteEntity(xs, byteValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(type.isInstance(readObj)){
			return (T)readObj;
		}
		return null;
		
	}
	/**
	 * Draws numbers from 0 to 999 until it finds one not in keys, then adds it to keys. A caller
	 * needs fewer than 1000 values in the set for this to return.
	 */
	public  static synchronized int genKey(Set<Integer> keys) {
		Random random = new Random();
		int nextInt =random.nextInt( 1000);
		while(keys.contains(nextInt)){
			nextInt =random.nextInt( 1000);
		}
		keys.add(nextInt);
		return nextInt;
	}

	public int getSize() {
		return size;
	}

	public String getVsFlagInfo() {
		return vsFlagInfo;
	}
}
