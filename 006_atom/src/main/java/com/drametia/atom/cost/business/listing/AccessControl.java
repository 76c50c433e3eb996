/*
 * Holds the access-control settings of one file: an authorization type, an expiry date, an open
 * password, a forever flag, the file's current date, and a list of authorized persons stored as
 * name/id pairs. Person lookups and removals match on the id, which is the right element of each
 * pair, by comparing with StringUtil.sameStr. The add, remove and has methods all check for a null
 * list first, and add creates a new list in that case. getTypeByName maps a display label back to
 * its enum constant.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;

/**
 * 用于文件访问控制
 */
public class AccessControl {

	/**
	 * 用于文件访问控制的授权方式
	 * 
	 */
	public static enum AccessControlType {
		AUTHORIZED("指定人授权"), // 指定人授权
		DEADLINE("期限授权"), // 期限授权
		READONLY("只读授权"); // 只读授权
		
		/**
		 * Display label given in the constant declaration; getTypeByName matches against this
		 * label, not against the constant name.
		 */
		private String name;
		
		AccessControlType(String name){
			this.name = name;
		}	
		public String getName(){
			return this.name;
		}
	}
	
	/** 授权方式 */
	private AccessControlType type;
	/** 过期日期,类型：long */
	private long date = 0;
	/** 授权人,key：name,值：标识 */
	private Tuples<String,String> authorizedPersons = new Tuples<>();
	/** 打开密码 */
	private String password;
	/** 是否永久授权 */
	private boolean isForever = false;

	//当前文件的日期
	private long currentDate = 0;
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public Tuples<String, String> getAuthorizedPersons() {
		return authorizedPersons;
	}
	public void setAuthorizedPersons(Tuples<String, String> authorizedPersons) {
		this.authorizedPersons = authorizedPersons;
	}
	/**
	 * 增加授权人
	 * @param name 授权人名称
	 * @param id 授权人标识
	 */
	public void addAuthorizedPerson(String name, String id){
		// setAuthorizedPersons can store null, so the list is created again here before adding;
		// add does not check for an existing id, so the same id can be added twice.
		if(this.authorizedPersons == null){
			this.authorizedPersons = Tuples.create();
		}
		this.authorizedPersons.add(name, id);
	}
	/**
	 * 通过标识删除授权人
	 * @param id 要删除的标识
	 */
	public void removeAuthorizedPerson(String id){
		if(this.authorizedPersons == null){
			return;
		}
		// Removal goes through the iterator so entries can be dropped while looping; every pair
		// whose id matches is removed, not only the first one.
		for (Iterator<Tuple<String,String>> iterator = this.authorizedPersons.iterator(); iterator.hasNext();) {
			Tuple<String,String> tuple = iterator.next();
			if(StringUtil.sameStr(id, tuple.right())){
				iterator.remove();
			}
		}
	}
	/**
	 * 判断是否已经包含这个授权人
	 * @param id 授权人标识
	 * @return 返回bool值
	 */
	public boolean hasAuthorizedPerson(String id){
		// A null or empty list answers false without looping.
		if(this.authorizedPersons == null || this.authorizedPersons.isEmpty()){
			return false;
		}
		for (Iterator<Tuple<String,String>> iterator = this.authorizedPersons.iterator(); iterator.hasNext();) {
			Tuple<String,String> tuple = iterator.next();
			if(StringUtil.sameStr(id, tuple.right())){
				return true;
			}
		}
		return false;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isForever() {
		return isForever;
	}
	public void setForever(boolean isForever) {
		this.isForever = isForever;
	}
	public AccessControlType getType() {
		return type;
	}
	public void setType(AccessControlType type) {
		this.type = type;
	}
	public long getCurrentDate() {
		return currentDate;
	}
	public void setCurrentDate(long currentDate) {
		this.currentDate = currentDate;
	}

	/**
	 * Compares typeName with each constant's label; for example "只读授权" gives READONLY while
	 * "READONLY" gives null, and null is returned whenever no label matches.
	 */
	public static AccessControlType getTypeByName(String typeName){
		for (AccessControlType type:AccessControlType.values()) {
			if(StringUtil.sameStr(typeName, type.getName())){
			    return type;
            }
        }
        return null;
    }
}
