/*
 * Reads and writes properties files: one shared cache loaded from the class path, plus uncached
 * UTF-8 files on disk that can be read and saved.
 */
package com.drametia.atom.comm.util;

import com.drametia.atom.comm.CommPlugin;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Properties;

/**
 * 功能描述： 文件名： PropertyUtil.java 取得properties
 *
 */
public class PropertyUtil {

	/**
	 * Filled by getProperties and shared by every caller, whatever file path each one passes.
	 */
	private static  Properties properties=new Properties();
	
	public static Properties getProperties(String filePath){
		// Loading happens only while the cache is empty, so the first resource that loads wins and
		// later paths are ignored. A missing or empty resource leaves the cache empty, so the next
		// call tries again. Properties.load on a stream reads ISO-8859-1.
		if(properties.isEmpty()){
			InputStream is=CommPlugin.class.getClassLoader().getResourceAsStream(filePath);
			if(is==null )
				return properties;
			try {
				properties.load(is);
			} catch (IOException e) {
			}
		}
		return properties;
	}
	
	public static String getPropertyValue(String filePath,String propertyName){
		return getProperties(filePath).getProperty(propertyName);
	}
	
	public static String getLocalPropertyValue(String path,String propertyName) {
		Properties localProperty = getLocalProperty(path);
		if (localProperty!=null) {
			return  localProperty.getProperty(propertyName);
		}
		return null;
	}

	public static Properties getLocalProperty(String path) {
		Properties properties=new Properties();
		File configFile=new File(path);
		// A missing file gives null. A read error gives whatever was loaded before it failed,
		// possibly an empty Properties.
		if(!configFile.exists())
			return null;
		Reader reader=null;
		try {
			reader=new InputStreamReader(new FileInputStream(configFile), "UTF-8");
			properties.load(reader);
		} catch (IOException e1) {
		}finally{
			IOUtil.close(reader);
		}
		return properties;
	}
	
	public static void saveProperties(String filePath,Properties properties){
		OutputStreamWriter outputStream =null;
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		// Creates a missing parent directory before the UTF-8 write; errors during the write are
		// printed, not thrown.
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdir();
		}
		try {
			outputStream=new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
			properties.store(outputStream, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(outputStream);
		}
	}
}
