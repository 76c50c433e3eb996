/*
 * Holds one record of machine identifiers, software version, project details and authorization
 * strings. equal decides when two records count as the same, and addGFSJ adds to a comma-separated
 * trail of timestamps in ghSJ. RYJInfo uses equal to merge repeated records, and it copies records
 * with clone.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Date;

public class RYJInfoItem implements Cloneable{

	//CPU编号
	private String cpuNo;
	//内存器编号
	private String memNo;
	//硬盘编号
	private String hardDiskNo;
	//IP地址
	private String ipAddr;
	//mac地址
	private String macNo;
	//锁号
	private String lockNo;
	//版本号
	private String softwareVer;
	
	/**
	 * Filled only through addGFSJ or setGhSJ, and left out of equal, so two records with different
	 * timestamp trails can still be equal.
	 */
	private String ghSJ;
	
	//工程名称
	private String prjName;
	//标段
	private String bd;
	//投标人名称
	private String tbr;
	//软件公司名称
	private String rjgsmc;
	//授权类型
	private int authType;
	//被授权人名称
	private String authName;
	//授权码
	private String authCode;
	//授权时间
	private String authTime;
	//软件功能
	private String rjgn = "报价编制";
	
	
	/**
	 * Compares 14 string fields with StringUtil.sameStr. authType, ghSJ and rjgn are not compared,
	 * so records that differ only in these fields count as equal and merge in RYJInfo.addItem.
	 * item must not be null.
	 */
	public boolean equal(RYJInfoItem item ) {
		if(StringUtil.sameStr(cpuNo,item.getCpuNo()) &&
		StringUtil.sameStr(memNo,item.getMemNo()) &&
		StringUtil.sameStr(hardDiskNo,item.getHardDiskNo())&&
		StringUtil.sameStr(ipAddr,item.getIpAddr())&&
		StringUtil.sameStr(macNo,item.getMacNo())&&
		StringUtil.sameStr(lockNo,item.getLockNo())&&
		StringUtil.sameStr(softwareVer,item.getSoftwareVer())&&
				
		StringUtil.sameStr(prjName,item.prjName)&&
		StringUtil.sameStr(bd,item.bd)&&
		StringUtil.sameStr(tbr,item.tbr)&&
		StringUtil.sameStr(rjgsmc,item.rjgsmc)&&
		
		StringUtil.sameStr(authName,item.authName)&&
		StringUtil.sameStr(authCode,item.authCode)&&
		StringUtil.sameStr(authTime,item.authTime)

		){
			return true;
		}else{
			return false;
		}
		
	}


	/**
	 * Formats the current time with DateUtil.formatGHSJ. An empty or null trail becomes "d1", and
	 * later calls append, giving "d1,d2".
	 */
	public void addGFSJ() {
		String date = DateUtil.formatGHSJ( new Date() );
		if( StringUtil.isStringEmptyOrNull(ghSJ)){
			ghSJ = date;
		}else{
			ghSJ += "," + date;
		}
		
	}



	public String getCpuNo() {
		return cpuNo;
	}


	public void setCpuNo(String cpuNo) {
		this.cpuNo = cpuNo;
	}


	public String getMemNo() {
		return memNo;
	}


	public void setMemNo(String memNo) {
		this.memNo = memNo;
	}


	public String getHardDiskNo() {
		return hardDiskNo;
	}


	public void setHardDiskNo(String hardDiskNo) {
		this.hardDiskNo = hardDiskNo;
	}


	public String getIpAddr() {
		return ipAddr;
	}


	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}


	public String getMacNo() {
		return macNo;
	}


	public void setMacNo(String macNo) {
		this.macNo = macNo;
	}


	public String getLockNo() {
		return lockNo;
	}


	public void setLockNo(String lockNo) {
		this.lockNo = lockNo;
	}


	public String getSoftwareVer() {
		return softwareVer;
	}


	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}


	public String getGhSJ() {
		return ghSJ;
	}


	public void setGhSJ(String ghSJ) {
		this.ghSJ = ghSJ;
	}


	public String getPrjName() {
		return prjName;
	}


	public void setPrjName(String prjName) {
		this.prjName = prjName;
	}


	public String getBd() {
		return bd;
	}


	public void setBd(String bd) {
		this.bd = bd;
	}


	public String getTbr() {
		return tbr;
	}


	public void setTbr(String tbr) {
		this.tbr = tbr;
	}


	public String getRjgsmc() {
		return rjgsmc;
	}


	public void setRjgsmc(String rjgsmc) {
		this.rjgsmc = rjgsmc;
	}


	public int getAuthType() {
		return authType;
	}


	public void setAuthType(int authType) {
		this.authType = authType;
	}


	public String getAuthName() {
		return authName;
	}


	public void setAuthName(String authName) {
		this.authName = authName;
	}


	public String getAuthCode() {
		return authCode;
	}


	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}


	public String getAuthTime() {
		return authTime;
	}


	public void setAuthTime(String authTime) {
		this.authTime = authTime;
	}
	
	
	/**
	 * Since the class implements Cloneable, super.clone copies every field one to one; the copy
	 * shares the same String objects and gets its own authType value.
	 */
	protected Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return new RYJInfoItem();
	}


	public String getRjgn() {
		return rjgn;
	}


	public void setRjgn(String rjgn) {
		this.rjgn = rjgn;
	}
}
