/*
 * Holds application identity and runtime settings in static fields, and loads version data from
 * SoftwareInfo.xml in a given folder or the workbench path. fetchAppVersoin caches the first
 * non-null VersionInfo read. readVersionFromFile opens the file as UTF-8, getVersionInfo pulls
 * attributes of the SoftwareInfo root element with XPath, and close releases the reader.
 * getLoginVerInfo builds the login string from the cached version.
 */
package com.drametia.atom.constants.application;

import com.drametia.atom.systemparam.SystemPathInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ApplicationInfo {
	
	private static final String VERSION_FILE_NAME="SoftwareInfo.xml";
	
	/**
	 * Cache shared by both fetchAppVersoin overloads; it stays null until a valid version is read,
	 * so each call retries the read until one succeeds.
	 */
	private static VersionInfo VERSION=null;
	
	// 应用程序名称
	public static String ApplicationName; 
	public static String ApplicationSubName;
	// 版本
	public static String ApplicationBranch;
	// 软件是否为试用版
	public static boolean isTrailVersion=false;
	// 软件是否为投标版
	public static boolean isTBVersion=false;
	// 默认版本构建日期
	private static String DEFAULT_BUILDDATE="20120315";
	
	// 通讯时用的端口号
	private static int port = 5555;
	
	//H2端口
	private static int h2Port=9092;
	public static void setDevModel(boolean devModel) {
		ApplicationInfo.devModel = devModel;
	}

	public static boolean isDevModel() {
		return devModel;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int sport) {
		port = sport;
	}
	
	public static int getH2Port() {
		return h2Port;
	}

	public static void setH2Port(int h2Port) {
		ApplicationInfo.h2Port = h2Port;
	}
	private static boolean devModel = false;

	public static int ApplicationType = 1; 

	public static int ApplicationPort = 0;
	

	/**
	 * For branch "X" the result is "(X版）". With a branch set, repeat calls rebuild from the branch
	 * and give the same text. With no branch, a second call wraps the previous sub-name again.
	 */
	public static void buildApplicationSubName()
	{
		if (ApplicationBranch != null) {
			ApplicationSubName = ApplicationBranch;
		}
		
		if (ApplicationSubName != null) {
			ApplicationSubName = "(" + ApplicationSubName + "版）";
		}
	}
	
	public static VersionInfo fetchAppVersoin(){
		if(VERSION==null){
			VERSION=readVersionFromFile();
		}
		return VERSION;
	}
	
	/**
	 * Once VERSION is cached, the path argument is ignored and the earlier result is returned.
	 */
	public static VersionInfo fetchAppVersoin(String path) {
		if (VERSION == null) {
			VERSION = readVersionFromFile(path);
		}
		return VERSION;
	}
	
	/**
	 * 从指定文件夹中读取版本信息
	 */
	private static VersionInfo readVersionFromFile(String path){
		File versionFile=new File(path,VERSION_FILE_NAME);
		// A missing file yields null rather than an error, which leaves VERSION unset for a later
		// retry.
		if(!versionFile.exists()){
			return null;
		}
		XPath xpath=XPathFactory.newInstance().newXPath();
		Reader reader=null;
		VersionInfo info=null;
		try {
			reader=new InputStreamReader(new FileInputStream(versionFile),"UTF-8");
			info=getVersionInfo(xpath,reader);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}finally{
			close(reader);
		}
		return info;
	}
	
	private static VersionInfo readVersionFromFile(){
		return readVersionFromFile(SystemPathInfo.getWorkBenchPath());
	}
	
	private static VersionInfo getVersionInfo(XPath xpath,Reader reader) throws XPathExpressionException{
		InputSource source=new InputSource(reader);
		Node root=(Node)xpath.evaluate("/SoftwareInfo",source,XPathConstants.NODE);
		if (root == null) {
			return null;
		}
		NamedNodeMap attr=root.getAttributes();
		String version=getAttribute(attr,"Version");
		String buildString=getAttribute(attr,"Build");
		String softwareID=getAttribute(attr,"SoftID");
		String guid=getAttribute(attr,"GUID");
		String name=getAttribute(attr,"SoftName");
		getAttribute(attr, "Port");
		// Only Build has a fallback; other missing attributes stay null and are passed on to
		// VersionInfo as they are.
		if(buildString==null){
			buildString=DEFAULT_BUILDDATE;
		}
		VersionInfo info= new VersionInfo(version, buildString);
		info.setSoftwareID(softwareID);
		info.setName(name);
		info.setGuid(guid);
		// When VersionInfo reports itself invalid, the caller receives null, the same as for a
		// missing root element.
		if(!info.isValid()){
			return null;
		}
		return info;
	}
	
	private static String getAttribute(NamedNodeMap attr, String name){
		Node at=attr.getNamedItem(name);
		return at==null?null:at.getNodeValue();
	}
	
	private static void close(Closeable closable){
		if(closable==null){
			return;
		}
		try {
			closable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取缺省版本信息
	 */
	public static VersionInfo getDefaultVersion(String pluginId){
		// pluginId must name an installed bundle, because the getBundle result is dereferenced
		// without a check; the build date is always the default.
		String version=Platform.getBundle(pluginId).getHeaders().get("Bundle-Version");
		return new VersionInfo(version,DEFAULT_BUILDDATE);
	}
	
	/**
	 * 根据版本信息获取登录时用的信息
	 */
	public static String getLoginVerInfo(){
		VersionInfo info=fetchAppVersoin();
		// Gives "softwareID;fullInfo". fetchAppVersoin must return non-null here, since its result
		// is dereferenced directly.
		return info.getSoftwareID()+";"+info.getFullInfo();
	}
}
