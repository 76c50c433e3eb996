/*
 * Holds, as plain fields, the options for converting between projects and cost exchange XML files.
 * All options start false or null except xmlType, preset to XML2017_v1_1, and bidListingType,
 * preset to LIST_TYPE. Some options have both a getter and a setter, while the rest have only a
 * setter.
 */
package com.drametia.mole.trans.util;

/**
 * 工程与造价交换文件（XML）互转的选项
 */
public class ConvertConfig {

	/**
	 * 导出清单的方式
	 */
	public enum BidListType {
		/** 按清单（招标清单）导出 */
		LIST_TYPE,
		/** 按清单控制表导出 */
		CTRLLIST_TYPE
	}

	/** 交换文件的导则版本 */
	private XML_TYPE xmlType = XML_TYPE.XML2017_v1_1;

	/** 导出清单的方式 */
	private BidListType bidListingType = BidListType.LIST_TYPE;

	/** 导入时是否自动设置清单子目编码 */
	private boolean autoSetSubCode;

	/** 导入后是否自动保存 */
	private boolean auotoSave;

	/** 导入时是否套用定额 */
	private boolean applyQuota;

	/** 导入时是否导入控制价 */
	private boolean importCtrlPrice;

	/** 导入的工程使用的费用定额 */
	private String costQuotaName;

	/** 工程名称（导出文件中的工程名称） */
	private String gcmc;

	/** 工程总造价（导出文件中的总造价） */
	private String zzj;

	/** 编制类别 */
	private String bzlb;

	/** 编制人 */
	private String bzr;

	/** 复核人 */
	private String fhr;

	/** 导出的专业类别 */
	private String exptZylb;

	/** 基坑支护的计量单位 */
	private String zkzfUnit;

	/**
	 * This flag and the ones below it through withQuotaCode are stored exactly as set. Among them,
	 * only exportQuota and withQuotaCode have getters.
	 */
	private boolean exportFBJ;

	private boolean exportJGEquip;

	private boolean exportListing;

	private boolean exportNameWithTag;

	private boolean exportQuota;

	private boolean exportSBF;

	private boolean exportStandarFeeName;

	private boolean exportZYPrice;

	private boolean exportZYQty;

	private boolean withQuotaCode;

	public XML_TYPE getXmlType() {
		return xmlType;
	}

	/**
	 * Accepts null, which replaces the preset version.
	 */
	public void setXmlType(XML_TYPE xmlType) {
		this.xmlType = xmlType;
	}

	public BidListType getBidListingType() {
		return bidListingType;
	}

	/**
	 * Accepts null as well, which replaces the preset LIST_TYPE.
	 */
	public void setBidListingType(BidListType bidListingType) {
		this.bidListingType = bidListingType;
	}

	public boolean isAutoSetSubCode() {
		return autoSetSubCode;
	}

	public void setAutoSetSubCode(boolean autoSetSubCode) {
		this.autoSetSubCode = autoSetSubCode;
	}

	/**
	 * The class offers no getter for this flag.
	 */
	public void setAuotoSave(boolean auotoSave) {
		this.auotoSave = auotoSave;
	}

	public boolean isApplyQuota() {
		return applyQuota;
	}

	public void setApplyQuota(boolean applyQuota) {
		this.applyQuota = applyQuota;
	}

	/**
	 * This flag also has a setter only.
	 */
	public void setImportCtrlPrice(boolean importCtrlPrice) {
		this.importCtrlPrice = importCtrlPrice;
	}

	public String getCostQuotaName() {
		return costQuotaName;
	}

	/**
	 * Stored as given; the name is not checked against any quota list here.
	 */
	public void setCostQuotaName(String costQuotaName) {
		this.costQuotaName = costQuotaName;
	}

	public String getGcmc() {
		return gcmc;
	}

	public void setGcmc(String gcmc) {
		this.gcmc = gcmc;
	}

	public String getZzj() {
		return zzj;
	}

	/**
	 * The total is kept as text and stored as given, with no number check.
	 */
	public void setZzj(String zzj) {
		this.zzj = zzj;
	}

	public String getBzlb() {
		return bzlb;
	}

	public void setBzlb(String bzlb) {
		this.bzlb = bzlb;
	}

	public String getBzr() {
		return bzr;
	}

	public void setBzr(String bzr) {
		this.bzr = bzr;
	}

	public String getFhr() {
		return fhr;
	}

	public void setFhr(String fhr) {
		this.fhr = fhr;
	}

	public String getExptZylb() {
		return exptZylb;
	}

	public void setExptZylb(String exptZylb) {
		this.exptZylb = exptZylb;
	}

	public String getZkzfUnit() {
		return zkzfUnit;
	}

	/**
	 * The unit is stored as given, with no check.
	 */
	public void setZkzfUnit(String zkzfUnit) {
		this.zkzfUnit = zkzfUnit;
	}

	public void setExportFBJ(boolean exportFBJ) {
		this.exportFBJ = exportFBJ;
	}

	public void setExportJGEquip(boolean exportJGEquip) {
		this.exportJGEquip = exportJGEquip;
	}

	public void setExportListing(boolean exportListing) {
		this.exportListing = exportListing;
	}

	public void setExportNameWithTag(boolean exportNameWithTag) {
		this.exportNameWithTag = exportNameWithTag;
	}

	/**
	 * Starts false, so quotas are left out until this is set.
	 */
	public boolean isExportQuota() {
		return exportQuota;
	}

	public void setExportQuota(boolean exportQuota) {
		this.exportQuota = exportQuota;
	}

	public void setExportSBF(boolean exportSBF) {
		this.exportSBF = exportSBF;
	}

	public void setExportStandarFeeName(boolean exportStandarFeeName) {
		this.exportStandarFeeName = exportStandarFeeName;
	}

	public void setExportZYPrice(boolean exportZYPrice) {
		this.exportZYPrice = exportZYPrice;
	}

	public void setExportZYQty(boolean exportZYQty) {
		this.exportZYQty = exportZYQty;
	}

	/**
	 * Starts false like the other export flags.
	 */
	public boolean isWithQuotaCode() {
		return withQuotaCode;
	}

	public void setWithQuotaCode(boolean withQuotaCode) {
		this.withQuotaCode = withQuotaCode;
	}
}
