/*
 * Mutable, serializable record of a project or bid file's settings: identifiers, types, location,
 * file location, pricing figures and several mode flags. The file location is held as a directory
 * and a file name. setPath splits a full path into those two parts, and getSavePath and getPath
 * join them again. assign copies another instance's values into this one through the setters,
 * which lets one model be refreshed from another. The password is transient, so it is left out
 * when the object is serialized.
 */
package com.drametia.atom.transfer.project.model;

import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class ProjectDataModel implements Serializable{

	private static final long serialVersionUID = 1L;
	
	protected long id;

	protected int    version;

	/**
	 * 工程代号/投标文件代号
	 */
	protected String code;

	
	/**
	 * 工程类型/投标类型
	 */
	protected String type;

	/**
	 * 计算模式(综合单价/清单单价)
	 */
	protected String calcType;

	/**
	 * 地市名称
	 */
	protected String city;

	/**
	 * 区县名称
	 */
	protected String county;

	/**
	 * 工程文件名称/投标项目名称
	 */
	protected String name;

	/**
	 * 期号文件路径
	 */
	protected String monFileName;


	/**
	 * 公式规则文件路径
	 */
	protected String ruleFileName;
	

	/**
	 * 企业类别
	 */
	protected String qylb;

	/**
	 * 投标文件标签/组织标签
	 */
	protected String tax;

	/**
	 * 工程最高限价
	 */
	protected Double totalPrice;

	/**
	 * 密码
	 */
	protected transient String passWord;

	protected String jxtb;

	protected Date   createDate;

	protected Date   modifyDate;
	
	private String appType;
	
	protected String unitPrjList ;
	
	protected Double fxFee;//风险咨询费
	
	protected String screeType;
	
	/**
	 * Each constant stores a name string spelled the same as the constant, and getName returns
	 * that string.
	 */
	public enum FileType{
		MQD("MQD"),XML("XML"),EXCEL("EXCEL");
		private String name;
		FileType(String name){
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Starts as true, so a new model uses one period for its adjustment-coefficient prices until
	 * setSamePeriod(false) is called.
	 */
	private boolean samePeriod = true;
	
	private String defMonYear;
	
	private String jsms;
	
	/********获取扩展字段--txt--xls--判断是否是txt导入**********/
	private String ext;
	
	/******文件上一次所用机库名称*****/
	private String mateDBName;
	
	/*******文件是否直接跳转到按模板计算界面************/
	private boolean jump2ByTemp;
	
	/******是否按模板计算方式******/
	private boolean isByTemplate;
	
	/**
	 * The directory and the file name are kept apart; both setPath overloads fill both fields, and
	 * getSavePath joins them.
	 */
	private String filePath;
	private String fileName;
	/**
	 * 文件路径　—　去掉文件名后剩余的部分
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * 获取文件路径
	 * @return
	 */
	public String getPath(){
		// Builds the path string through getSavePath; for example, directory "proj" and name
		// "a.mqd" give "proj" plus the platform separator plus "a.mqd".
		return getSavePath().getPath();
	}
	/**
	 * 返回保存的文件
	 * @return File
	 */
	public File getSavePath(){
		// Uses File(parent, child): a null filePath makes the result the file name alone, while a
		// null fileName makes File throw NullPointerException, so a name must be set before this
		// is called.
		return new File(filePath,fileName);
	}
	/**
	 * 文件设置路径
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * 文件名称
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * 文件设置名称
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * 文件名路径
	 * @param filePath
	 */
	public void setPath(String filePath){
		// Null or empty input clears both parts to empty strings instead of null, so later joins
		// do not hit a null file name.
		if(StringUtil.isStringEmptyOrNull(filePath)){
			this.filePath = "";
			this.fileName = "";
		}else{
			File file = new File(filePath);
			setPath(file);
		}
	}
	
	
	/**
	 * 文件名路径
	 * @param filePath
	 */
	public void setPath(File filePath){
		// File.getParent returns null for a bare name: "a.mqd" leaves filePath null and fileName
		// "a.mqd", while "dir/a.mqd" gives filePath "dir" and fileName "a.mqd".
		this.filePath = filePath.getParent();
		this.fileName = filePath.getName();
	}
	
	private long catalogID;
	
	public long getCatalogID() {
		return catalogID;
	}
	public void setCatalogID(long catalogID) {
		this.catalogID = catalogID;
	}
	
	private long srcCatalogID;
	
	public long getSrcCatalogID() {
		return srcCatalogID;
	}

	public void setSrcCatalogID(long srcCatalogID) {
		this.srcCatalogID = srcCatalogID;
	}
	
	/**
	 * Copies pdm's values into this object one setter at a time. Dates and other object references
	 * are shared with pdm, not cloned, and isNewCreate is not copied, so it keeps this object's
	 * own value.
	 */
	public void assign(ProjectDataModel pdm){
		this.setAppType(pdm.getAppType());
		this.setCalcType(pdm.getCalcType());
		this.setCatalogID(pdm.getCatalogID());
		this.setCity(pdm.getCity());
		this.setCode(pdm.getCode());
		this.setCounty(pdm.getCounty());
		this.setCreateDate(pdm.getCreateDate());
		this.setDefMonYear(pdm.getDefMonYear());
		this.setExt(pdm.getExt());
		this.setFileName(pdm.getFileName());
		this.setFilePath(pdm.getFilePath());
		this.setFileType(pdm.getFileType());
		this.setFxFee(pdm.getFxFee());
		this.setId(pdm.getId());
		this.setJump2ByTemp(pdm.isJump2ByTemp());
		this.setJxtb(pdm.getJxtb());
		this.setMateDBName(pdm.getMateDBName());
		this.setModifyDate(pdm.getModifyDate());
		this.setMonFileName(pdm.getMonFileName());
		this.setName(pdm.getName());
		// The password is copied in memory even though the field is transient and would be lost in
		// a serialized copy.
		this.setPassWord(pdm.getPassWord());
		this.setQylb(pdm.getQylb());
		this.setRuleFileName(pdm.getRuleFileName());
		this.setSamePeriod(pdm.isSamePeriod());
		this.setScreeType(pdm.getScreeType());
		this.setSrcCatalogID(pdm.getSrcCatalogID());
		this.setTax(pdm.getTax());
		this.setTotalPrice(pdm.getTotalPrice());
		this.setType(pdm.getType());
		// isUnitCost() turns a null source value into false, so after assign this object holds
		// false, never null.
		this.setUnitCost(pdm.isUnitCost());
		this.setUnitPrjList(pdm.getUnitPrjList());
		this.setVersion(pdm.getVersion());
		this.setJsms(pdm.getJsms());
		this.setByTemplate(pdm.isByTemplate());
		this.setHtxs(pdm.getHtxs());
	}
	
	private FileType fileType;
	/**
	 * 获取文件类型
	 * @return
	 */
	public FileType getFileType() {
		return fileType;
	}
	/**
	 * 设置文件类型
	 * @param fileType
	 */
	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	/**
	 * 调整系数价格是否采用同一期号
	 * @return
	 */
	public boolean isSamePeriod() {
		return samePeriod;
	}
	/**
	 * 设置调整系数价格是否采用同一期号
	 * @param samePeriod
	 */
	public void setSamePeriod(boolean samePeriod) {
		this.samePeriod = samePeriod;
	}
	/**
	 * 获取默认期号
	 * @return
	 */
	public String getDefMonYear() {
		return defMonYear;
	}
	/**
	 * 设置默认期号
	 * @param defMonYear
	 */
	public void setDefMonYear(String defMonYear) {
		this.defMonYear = defMonYear;
	}

	/**
	 * 获取风险咨询费
	 * @return
	 */
	public Double getFxFee() {
		return fxFee;
	}
	/**
	 * 设置风险咨询费
	 * @param fxFee
	 */
	public void setFxFee(Double fxFee) {
		this.fxFee = fxFee;
	}
	
	/**
	 * 判断是否是按模板跳转
	 * @return
	 */
	public boolean isJump2ByTemp() {
		return jump2ByTemp;
	}
	/**
	 * 设置按模板跳转
	 * @param jump2ByTemp
	 */
	public void setJump2ByTemp(boolean jump2ByTemp) {
		this.jump2ByTemp = jump2ByTemp;
	}
	public String getScreeType() {
		return screeType;
	}

	public void setScreeType(String screeType) {
		this.screeType = screeType;
	}
	
	public String getUnitPrjList() {
		return unitPrjList;
	}
	public void setUnitPrjList(String unitPrjList) {
		this.unitPrjList = unitPrjList;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCalcType() {
		return calcType;
	}
	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCounty() {
		return county;
	}
	public void setCounty(String county) {
		this.county = county;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMonFileName() {
		return monFileName;
	}
	public void setMonFileName(String monFileName) {
		this.monFileName = monFileName;
	}
	
	public String getRuleFileName() {
		return ruleFileName;
	}
	public void setRuleFileName(String ruleFileName) {
		this.ruleFileName = ruleFileName;
	}
	public String getQylb() {
		return qylb;
	}
	public void setQylb(String qylb) {
		this.qylb = qylb;
	}
	public String getTax() {
		return tax;
	}
	public void setTax(String tax) {
		this.tax = tax;
	}
	public Double getTotalPrice(){
		return totalPrice;
	}
	public void setTotalPrice(Double totalPrice){
		this.totalPrice = totalPrice;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getJxtb() {
		return jxtb;
	}
	public void setJxtb(String jxtb) {
		this.jxtb = jxtb;
	}
	
	
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getModifyDate() {
		return modifyDate;
	}
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}


	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String getMateDBName() {
		return mateDBName;
	}
	public void setMateDBName(String mateDBName) {
		this.mateDBName = mateDBName;
	}
	
	/**
	 * Boxed so that it can stay null until it is set; the getter reports null as false.
	 */
	private Boolean isUnitCost;
	
	public Boolean isUnitCost(){
		if(isUnitCost == null){
			return false;
		}
		return isUnitCost;
	}
	
	public void setUnitCost(Boolean isUnitCost){
		this.isUnitCost = isUnitCost;
	}

	public String getJsms() {
		return jsms;
	}

	public void setJsms(String jsms) {
		this.jsms = jsms;
	}

	/**
	 * Removes every slash: "A/B/C" gives "ABC". Null or empty input is returned unchanged.
	 * replaceAll treats its first argument as a regular expression, but a slash has no special
	 * meaning there.
	 */
	public static String changeType(String type){
		if(StringUtil.isStringEmptyOrNull(type)){
			return type;
		}
		return type.replaceAll("/", "");
	}
	
	/*
	 * 判断文件是否刚创建就打开
	 */
	private boolean isNewCreate;

	public boolean isNewCreate() {
		return isNewCreate;
	}
	public void setNewCreate(boolean isNewCreate) {
		this.isNewCreate = isNewCreate;
	}
	/**
	 * 父子算法，获取合同段序数
	 */
	private String htxs;

	public String getHtxs() {
		return htxs;
	}

	public void setHtxs(String htxs) {
		this.htxs = htxs;
	}

	/**
	 * 投标文件是否按模板导入计算执行
	 * @return
	 */
	public boolean isByTemplate() {
		return isByTemplate;
	}

	/**
	 * 投标文件是否按模板导入计算执行
	 * @param isByTemplate
	 */
	public void setByTemplate(boolean isByTemplate) {
		this.isByTemplate = isByTemplate;
	}
	
	
}
