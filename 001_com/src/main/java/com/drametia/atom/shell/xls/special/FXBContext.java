/*
 * Carries the options and working state of one spreadsheet import into a cost item. It holds flags
 * that choose what is imported and how, the sheets for the 11 and 05 imports, where new items go,
 * progress reporting, and the items created along the way. The lists of created items and the unit
 * project are declared in CommonContext. The add methods append to those lists, and setCostItem
 * fills in the unit project.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.excel.CommonContext;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;

/**
 * 导入上下文, 记录当前导入过程需要存储或传递数据
 */
public class FXBContext extends CommonContext {

	// 是否需要导入清单子目
	private boolean isImportSpec = true;

	// 是否直接导入清单子目对应的定额
	private boolean isApplyQuota = true;

	// 是否固定清单编码为12位(11位时在之前添加'0')
	private boolean isFixWidth11Listing = true;

	/**
	 * 是否根据定额编号自动修改为标准定额名称,单位
	 */
	private boolean isChangeQuotaProp = false;

	/**
	 * 是否自动设置定额子号
	 */
	private boolean isAutoSetSubCode = true;

	/**
	 * 是否引用清单工程量
	 */
	private boolean isCiteListingQty = true;

	private String specialSpec;

	private String escapeStr;

	// 11清单定额导入时的文件
	private XlsContent content_11;

	// 05更新清单定额工程量的文件
	private XlsContent content_05;

	// 插入位置
	private Class<? extends CostItem> importPosition = GrpListing.class;

	/**
	 * Target item of the import; within this class it is assigned only in setCostItem, which keeps
	 * the unit project in step with it.
	 */
	private CostItem costItem;

	/**
	 * A default progress tool exists from construction, so callers that never set one still get a
	 * tool from the getter.
	 */
	private IProgressTool progressTool = new DefaultProgressTool();

	// 相同项合并标志位
	private boolean isAutoCombineSpec = false;

	// 是否是以章、节，目录方式展示数据
	private boolean isCaptionType = true;

	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * The cost item must not be null, because its owners are read right away. The unit project
	 * becomes whatever getOwnerByClass returns for UnitProject and replaces any earlier value.
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		this.unitProject = costItem.getOwnerByClass(UnitProject.class);
	}

	public boolean isImportSpec() {
		return isImportSpec;
	}

	public void setImportSpec(boolean isImportSpec) {
		this.isImportSpec = isImportSpec;
	}

	public boolean isApplyQuota() {
		return isApplyQuota;
	}

	public void setApplyQuota(boolean isApplyQuota) {
		this.isApplyQuota = isApplyQuota;
	}

	public boolean isFixWidth11Listing() {
		return isFixWidth11Listing;
	}

	public void setFixWidth11Listing(boolean isFixWidth11Listing) {
		this.isFixWidth11Listing = isFixWidth11Listing;
	}

	public boolean isChangeQuotaProp() {
		return isChangeQuotaProp;
	}

	public void setChangeQuotaProp(boolean isChangeQuotaProp) {
		this.isChangeQuotaProp = isChangeQuotaProp;
	}

	public boolean isAutoSetSubCode() {
		return isAutoSetSubCode;
	}

	public void setAutoSetSubCode(boolean isAutoSetSubCode) {
		this.isAutoSetSubCode = isAutoSetSubCode;
	}

	public boolean isCiteListingQty() {
		return isCiteListingQty;
	}

	public void setCiteListingQty(boolean isCiteListingQty) {
		this.isCiteListingQty = isCiteListingQty;
	}

	public String getSpecialSpec() {
		return specialSpec;
	}

	public void setSpecialSpec(String specialSpec) {
		this.specialSpec = specialSpec;
	}

	public String getEscapeStr() {
		return escapeStr;
	}

	public void setEscapeStr(String escapeStr) {
		this.escapeStr = escapeStr;
	}

	public XlsContent getContent_11() {
		return content_11;
	}

	public void setContent_11(XlsContent content_11) {
		this.content_11 = content_11;
	}

	public XlsContent getContent_05() {
		return content_05;
	}

	public void setContent_05(XlsContent content_05) {
		this.content_05 = content_05;
	}

	/**
	 * Each add method appends one item to a collection declared in CommonContext; this class never
	 * reads those collections back.
	 */
	public void addSpeclisting(SpecListing specListing) {
		this.specListings.add(specListing);
	}

	public void addCaption(Caption caption) {
		this.captions.add(caption);
	}

	public void addListing(Listing listing) {
		this.listingsAdded.add(listing);
	}

	public void addQuota(Quota quota) {
		this.quotas.add(quota);
	}

	public Class<? extends CostItem> getImportPosition() {
		return importPosition;
	}

	/**
	 * The position is given as a class rather than an item, defaults to GrpListing, and the setter
	 * accepts any CostItem subclass.
	 */
	public void setImportPosition(Class<? extends CostItem> importPosition) {
		this.importPosition = importPosition;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public boolean isAutoCombineSpec() {
		return isAutoCombineSpec;
	}

	public void setAutoCombineSpec(boolean isAutoCombineSpec) {
		this.isAutoCombineSpec = isAutoCombineSpec;
	}

	public boolean isCaptionType() {
		return isCaptionType;
	}

	public void setCaptionType(boolean isCaptionType) {
		this.isCaptionType = isCaptionType;
	}

}
