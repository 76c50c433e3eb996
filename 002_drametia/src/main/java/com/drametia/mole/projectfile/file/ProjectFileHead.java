/*
 * Models the text head of a project file,
 * "<Head>Version=…;SoftwareID=…;SoftwareVer=…;Survey=…</Head>", with the survey Base64-encoded
 * from its GBK bytes. genFileHead builds this string from version and surveyDesc. parseFileHead
 * fills version, encSurveyDesc and surveyDesc from it and ignores the software entries.
 */
package com.drametia.mole.projectfile.file;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.sec.aes.cipher.MyBase64;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ProjectFileHead {
	
	private static final String HEAD_SEED ="HEAD_SEED_PLACEHOLDER";
	
	private String version;
	private String surveyDesc;
	
	private String encSurveyDesc;//Base64编码后的概况数据
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getEncSurveyDesc() {
		return encSurveyDesc;
	}
	public void setEncSurveyDesc(String encSurveyDesc) {
		this.encSurveyDesc = encSurveyDesc;
	}
	public String getSurveyDesc() {
		return surveyDesc;
	}
	public void setSurveyDesc(String surveyDesc) {
		this.surveyDesc = surveyDesc;
	}
	
	public void parseFileHead(String strHead) throws IOException{
		// Defaults are set first, so values from an earlier parse never survive, and a head
		// without a Version entry reports "0.0".
		version="0.0";
		surveyDesc = "";
		encSurveyDesc = "";
		
		if (strHead==null || strHead.length()==0){
			throw new IOException("工程文件格式无法识别。");
		}
		int len = strHead.length();
		if (!strHead.startsWith("<Head>")){
			throw new IOException("工程格式无法识别。");
		}
		
		// Drops six leading characters for "<Head>" and seven trailing ones for "</Head>" without
		// checking the closing tag. A string shorter than 13 characters makes substring throw.
		strHead = strHead.substring(6,len-7);
		String[] infos = strHead.split(";");
		if (CollectionUtil.isEmpty(infos)){
			throw new IOException("工程格式无法识别。");
		}
		for (int i=0;i<infos.length;i++){
			String curInfo = infos[i];
			
			// The value is everything after the first "=". Entries such as "SoftwareID" and
			// "SoftwareVer" match neither prefix and are skipped.
			if (curInfo.startsWith("Version")){
				int pos = curInfo.indexOf("=")+1;
				version = curInfo.substring(pos);
			}else if (curInfo.startsWith("Survey")){
				
				int pos = curInfo.indexOf("=")+1;
				encSurveyDesc = curInfo.substring(pos);
				if (!StringUtil.isStringEmptyOrNull(encSurveyDesc)){
					byte[] decode = MyBase64.decode(encSurveyDesc.getBytes("GBK"));
					surveyDesc = new String(decode,"GBK");
				}
			}
		}
		
	}
	
	/**
	 * 生成工程文件头数据
	 * @return
	 */
	public String genFileHead(){
		
		StringBuffer sb = new StringBuffer();
		sb.append("<Head>");
		
		//添加版本信息
		sb.append("Version=").append(version).append(";");
		
		//添加软件ID和软件版本信息
		sb.append(getSoftwareInfo());
		
		// The survey entry is written only when surveyDesc is non-empty, and encSurveyDesc is
		// updated as a side effect. An encoding failure leaves the entry out.
		if (!StringUtil.isStringEmptyOrNull(surveyDesc)){
			//Base64编码工程概况
			byte[] encode = null;
			try {
				encode = MyBase64.encode(surveyDesc.getBytes("GBK"));
				encSurveyDesc = new String(encode);
				sb.append(";Survey=").append(encSurveyDesc);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
		sb.append("</Head>");
		return sb.toString();
	}
	
	/**
	 * 获取软件标志信息及版本信息
	 * @return
	 */
	private String getSoftwareInfo() {
		String info = "SoftwareID=%s;SoftwareVer=%s";
		
		VersionInfo verInfo = ApplicationInfo.fetchAppVersoin();

		String version = "";
		String softwareID = "";
		
		// Without version info both values stay empty, giving "SoftwareID=;SoftwareVer=";
		// otherwise the version is written as version(build).
		if (verInfo != null) {
			// 软件版本和build版本信息
			version = String.format("%s(%s)", verInfo.getVersion(), verInfo.getBuild());
			softwareID = verInfo.getSoftwareID();
		}
		
		return String.format(info, softwareID, version);
	}

}
