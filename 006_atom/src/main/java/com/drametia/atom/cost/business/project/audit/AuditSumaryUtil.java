/*
 * Builds the Chinese-language audit conclusion text for a cost project. It compares each item's
 * submitted figures, read from its audit object, with its approved figures, read from the item
 * itself, and words the gap as an increase (核增) or a reduction (核减). Item-level builders fetch a
 * typed audit through the getXxxAudit helpers and return an empty string when it is missing. They
 * then filter through isExport using an optional AuditExportConfig and format quantity, unit
 * price, amount and reason. The sum helpers add increase or reduction totals over quotas or
 * listings and over the CS and QT cost tabs; every method is static and no state is kept between
 * calls.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CaptionAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.NormalCalcCostItemAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 审核结论生成
 */
public class AuditSumaryUtil {



	/**
	 * Selects which audit-tag text genAuditDetail puts in front of the reason: the tag's name or
	 * its remark. A null option adds neither.
	 */
	public static enum AuditTagExportOption{
		TAGNAME,
		TAGREMARK;
	}


	/**
	 * Parses the three amounts as decimal strings, so a null or non-numeric value makes
	 * Double.valueOf throw. Each is multiplied by 0.0001 to turn yuan into 万元 and rounded to 5
	 * places; for example "1200021.2" becomes 120.00212. The difference is made positive because
	 * hzhjStr already carries the direction, and rate is inserted as given, with no percent sign
	 * added.
	 */
	public static String buildTitleDetail(String total,String auditTotal,String hzhjStr,String auditDiff,String rate){

		String calcUnit="万元";

		total = FuncMath.roundFloatTo((Double.valueOf(total)*0.0001), 5)+"";

		auditTotal = FuncMath.roundFloatTo((Double.valueOf(auditTotal)*0.0001), 5)+"";

		auditDiff = FuncMath.roundFloatTo((Math.abs(Double.valueOf(auditDiff)*0.0001)), 5)+"";

		// 本项目送审工程造价 120.00212万元，审定工程造价98.96079万元，核减21.04136万元，净核减21.04136万元，核减率17.4593%。

		return String.format("本项目送审工程造价 %s %s，审定工程造价 %s %s，%s%s%s，净%s%s%s，净%s%s。审核事项说明如下（具体详见附件）：",
				total,calcUnit,
				auditTotal,calcUnit,
				hzhjStr,auditDiff,calcUnit,
				hzhjStr,auditDiff,calcUnit,
				hzhjStr+"率",rate);

	}



	/**
	 *
	 * @param name
	 * @param total 审后价
	 * @param auditTotal 送审价
	 * @param auditDiff 金额
	 * @param hzhjStr
	 * @return
	 */
	public static String buildSpecListingDetail(String name,double total,double auditTotal,double auditDiff,String hzhjStr){


		// The whole spec listing is written as quantity 1 of unit 项, so the unit price shown
		// equals the amount. The submitted side uses auditTotal and the approved side uses total,
		// each rounded to 7 decimals.
		String calcUnit="项";
		// hzhjStr is used twice: as the direction word before the amount and at the end of the
		// reason.
		String shResult = "工程量、单价、费用"+hzhjStr+"。";

		return String.format("%s：送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s",
				name,
				StringUtil.formatDecimalByDef(1),calcUnit,
				FormatUtil.roundDecimal(auditTotal, 7),calcUnit,FormatUtil.roundDecimal(auditTotal, 7),
				StringUtil.formatDecimalByDef(1),calcUnit,
				FormatUtil.roundDecimal(total, 7),calcUnit,FormatUtil.roundDecimal(total, 7),
				hzhjStr,FormatUtil.roundDecimal(Math.abs((auditDiff)), 7),shResult);
	}


	/**
	 * Uses the same wording as buildSpecListingDetail, but reads the amounts from the caption's
	 * CaptionAudit and returns an empty string when the caption has none.
	 */
	public static String buildCaptionDetail(Caption caption,String type){



		CaptionAudit audit = getCaptionAudit(caption);
		if(audit==null){
			return "";
		}

		double totalDiff = audit.getTotalDiff(caption);

		// getAuditTotal supplies the submitted amount and the caption's own total supplies the
		// approved one.
		double auditTotal = audit.getAuditTotal();
		double auditPrice = caption.getTotal();

		String calcUnit="项";
		String hzhjStr="核增";
		String shResult = "工程量、单价、费用核增。";
		// A negative difference reads as a reduction and a positive one as an increase. An exact
		// zero uses the caller's type text in both places, so the caller picks the wording for an
		// unchanged caption.
		if(totalDiff<0){
			hzhjStr="核减";
			shResult = "工程量、单价、费用核减。";
		}else if(totalDiff==0){
			hzhjStr=type;
			shResult = "工程量、单价、费用"+type+"。";
		}
		// The direction is already in hzhjStr, so only the magnitude is printed.
		totalDiff = Math.abs((totalDiff));

		return String.format("%s：送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s",
				caption.getName(),
				StringUtil.formatDecimalByDef(1),calcUnit,
				FormatUtil.roundDecimal(auditTotal, 7),calcUnit,FormatUtil.roundDecimal(auditTotal, 7),
				StringUtil.formatDecimalByDef(1),calcUnit,
				FormatUtil.roundDecimal(auditPrice, 7),calcUnit,FormatUtil.roundDecimal(auditPrice, 7),
				hzhjStr,FormatUtil.roundDecimal(totalDiff, 7),shResult);

	}

	/**
	 * 导出子目项目审核结论
	 * @param listing
	 * @return
	 */
	public static String buildListingSumDetail(AuditExportConfig config, Listing listing,AuditTagExportOption tagOpt){

		// Returns an empty string when the listing has no ListingAudit. Otherwise it gathers the
		// submitted (audit) and approved (listing) quantity, price and amount for genAuditDetail.
		ListingAudit audit = getListingAudit(listing);
		if(audit==null){return "";}
		double totalDiff = audit.getTotalDiff(listing);

		double auditTotal = audit.getAuditTotal();
		double auditQty = audit.getAuditQty();
		double qty = listing.getQty();
		double auditPrice = audit.getAuditPrice();
		double price = listing.getPrice();

		// A null or empty unit becomes an empty string, so String.format does not print "null" in
		// its place.
		String calcUnit = StringUtil.isStringEmptyOrNull(listing.getCalcUnit())?"":listing.getCalcUnit();

		return genAuditDetail(config,listing, calcUnit, listing.getTotal(), totalDiff, auditTotal, auditQty, qty, auditPrice, price,tagOpt);
	}


	/**
	 * Quota counterpart of buildListingSumDetail. It passes a null tag option, so quota text never
	 * carries an audit-tag prefix.
	 */
	public static String buildQuotaSumDetail(AuditExportConfig config,Quota quota){

		QuotaAudit audit = getQuotaAudit(quota);
		if(audit==null){return "";}
		double totalDiff = audit.getTotalDiff(quota);

		double auditTotal = audit.getAuditTotal();
		double auditQty = audit.getAuditQty();
		double qty = quota.getQty();
		double auditPrice = audit.getAuditPrice();
		double price = quota.getPrice();

		String unit = StringUtil.isStringEmptyOrNull(quota.getCalcUnit())?"":quota.getCalcUnit();

		return genAuditDetail(config,quota, unit, quota.getTotal(), totalDiff, auditTotal, auditQty, qty, auditPrice, price,null);

	}


	/**
	 *
	 * @param config 导出选取配置（null 全导出）
	 * @param costItem
	 * @param calcUnit
	 * @param total
	 * @param totalDiff
	 * @param auditTotal
	 * @param auditQty
	 * @param qty
	 * @param auditPrice
	 * @param price
	 */
	private static String genAuditDetail(AuditExportConfig config,CostItem costItem,String calcUnit,double total,
										 double totalDiff, double auditTotal, double auditQty, double qty, double auditPrice,
										 double price,AuditTagExportOption tagOpt){

		//差额为负时核减，否则核增
		String hzhjStr="核增";
		if(totalDiff<0){
			hzhjStr="核减";
		}
		// isExport is given the signed difference because it picks the increase or reduction
		// threshold from the sign; the magnitude is taken only after this check.
		if(!isExport(config, auditTotal, totalDiff)){return "";}

		totalDiff = Math.abs(totalDiff);

		// Quantity and price are compared with NumberUtil.sameDouble, not with ==. An approved
		// quantity (qty) larger than the submitted one (auditQty) reads as 工程量核增, and a smaller
		// one as 工程量核减.
		boolean equalQty = NumberUtil.sameDouble(auditQty,qty);
		String shResult = "";
		//若不相同原因则加入
		if(!equalQty){
			if(qty>auditQty){
				shResult="工程量核增";
			}else{
				shResult="工程量核减";
			}
		}
		// The price reason is appended after the quantity reason with a comma. If neither differs,
		// shResult stays empty and the reason becomes just the full stop.
		boolean equalPrice = NumberUtil.sameDouble(auditPrice,price);

		//若不相同原因则加入
		if(!equalPrice){
			if(!StringUtil.isStringEmptyOrNull(shResult)){
				shResult+=",";
			}
			if(price>auditPrice){
				shResult+="单价核增";
			}else{
				shResult+="单价核减";
			}
		}

		String[] split = shResult.split("核增");
		shResult+="。";
		if(split.length==3){
			shResult = "工程量及单价核增。";
		}
		// This split runs after the full stop is appended. With both parts reduced, "工程量核减,单价核减。"
		// splits on 核减 into three pieces, and the text is replaced by the combined phrase
		// 工程量及单价核减。
		split = shResult.split("核减");

		if(split.length==3){
			shResult = "工程量及单价核减。";
		}

		String tagRemark = "";
		// The tag name or remark, when found, is put before the reason with a comma. A null
		// option, or an item without a matching tag, leaves the reason unchanged.
		if(tagOpt == AuditTagExportOption.TAGNAME){
			tagRemark = getAuditTagName(costItem);
			if(!StringUtil.isStringEmptyOrNull(tagRemark)){
				shResult = tagRemark+","+shResult;
			}
		}else if(tagOpt == AuditTagExportOption.TAGREMARK){
			tagRemark = getAuditTagRemark(costItem);
			if(!StringUtil.isStringEmptyOrNull(tagRemark)){
				shResult = tagRemark+","+shResult;
			}
		}

		// The submitted side prints auditQty, auditPrice and auditTotal, and the approved side
		// prints qty, price and total. The unit follows each quantity and each per-unit price.
		return String.format("%s %s 送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s",
				costItem.getDispCode(),costItem.getName(),
				StringUtil.formatDecimalByDef(auditQty),calcUnit,
				StringUtil.formatDecimalByDef(auditPrice),calcUnit,
				StringUtil.formatDecimalByDef(auditTotal),
				StringUtil.formatDecimalByDef(qty),calcUnit,
				StringUtil.formatDecimalByDef(price),calcUnit,
				StringUtil.formatDecimalByDef(total),hzhjStr,
				StringUtil.formatDecimalByDef(totalDiff),shResult);
	}






	/***
	 * 生成总QT审核说明
	 *其他项目费核增（核减）XXX元，原因是分部分项工程费审核增减和费率审核增减同时影响。
	 * @return
	 */
	public static String genQTAuditSummary(UnitProject unit){

		// Returns an empty string for a null unit, for a unit with no children, or when the net
		// difference is zero.
		if(unit==null){return "";}

		if(!unit.hasChildren()){return "";}

		List<BaseItem> children = unit.getChildren();

		double totalDiff = 0;

		// Only direct children that are SpecListing are read. For each, the signed difference of
		// its QT cost tab is added when that tab exists and has a BaseAudit, so an increase in one
		// spec listing can offset a reduction in another.
		for (BaseItem baseItem : children) {

			if(!(baseItem instanceof SpecListing)){continue;}

			SpecListing spec = (SpecListing)baseItem;

			CostTab qtCT = spec.getCostTabByCode("QT");

			if(qtCT==null){continue;}

			IAudit audit = qtCT.getAudit();

			if(!(audit instanceof BaseAudit)){continue;}

			BaseAudit bAudit = (BaseAudit)audit;
			totalDiff+=bAudit.getTotalDiff(qtCT);

		}

		if(NumberUtil.doubleIsZero(totalDiff)){return "";}

		String key = "其他项目费";
		String result = "分部分项工程费审核增减和费率审核增减同时影响。";

		// The sign picks the direction word, and the printed amount is the magnitude rounded to 2
		// decimals; a sum of -1234.567 becomes a reduction of 1234.57 before formatDoubleValue
		// formats it.
		String hzhjStr = totalDiff>0?"核增":"核减";
		totalDiff = FuncMath.roundFloatTo(Math.abs(totalDiff),2);

		String strQT = StringUtil.formatDoubleValue(totalDiff);

		return String.format("%s%s%s元，原因是%s", key,hzhjStr,strQT,result);

	}



	/**
	 * Resolves the audit tag code stored on the item's BaseAudit through the project's
	 * AuditTagManager. Returns null when the item has no BaseAudit, when the tag is empty, or when
	 * the manager cannot find it. The item's root is cast to Project, so a root of another type
	 * throws ClassCastException.
	 */
	public static String getAuditTagName(CostItem costItem){
		IAudit audit = costItem.getAudit();
		if(!(audit instanceof BaseAudit)){return null;}

		BaseAudit bAudit = (BaseAudit)audit;
		String tag = bAudit.getTag();
		if(StringUtil.isStringEmptyOrNull(tag)){return null;}

		Project project = (Project)costItem.getRoot();
		AuditAnalizer auditAnalizer = project.getAuditAnalizer();
		AuditTagManager tagMgr = auditAnalizer.getTagMgr();
		AuditTag auditTag = tagMgr.find(tag);
		if(auditTag==null){return null;}

		return auditTag.getName();
	}

	/**
	 * Performs the same lookup as getAuditTagName but returns the tag's remark.
	 */
	public static String getAuditTagRemark(CostItem costItem){
		IAudit audit = costItem.getAudit();
		if(!(audit instanceof BaseAudit)){return null;}

		BaseAudit bAudit = (BaseAudit)audit;
		String tag = bAudit.getTag();
		if(StringUtil.isStringEmptyOrNull(tag)){return null;}

		Project project = (Project)costItem.getRoot();
		AuditAnalizer auditAnalizer = project.getAuditAnalizer();
		AuditTagManager tagMgr = auditAnalizer.getTagMgr();
		AuditTag auditTag = tagMgr.find(tag);
		if(auditTag==null){return null;}

		return auditTag.getRemark();
	}

	/***
	 * 生成净核增/净核减及其比率的说明
	 * <p>净核减100元, 净核减率5%
	 * @param project
	 * @return
	 */
	public static String getHZHJRateSummary(Project project){

		// The net difference comes from the project survey item named 核增核减, not from summing
		// audits. A missing item gives an empty string, and a zero value gives 无核增核减.
		SurveyItem itemByName = project.getSurvey().getItemByName("核增核减");
		if(itemByName==null){return "";}

		double hzhj = itemByName.getFloatValue();
		if(NumberUtil.doubleIsZero(hzhj)){return "无核增核减";}

		IAudit audit = project.getAudit();
		if(!(audit instanceof BaseAudit)){return "";}

		IValueSet valueSet = audit.getValueSet();
		if(valueSet==null){return "";}

		// The base for the rate is the ZJHZQY value from the audit's value set. When that value is
		// absent, the method falls back to the BaseAudit's audit total.
		Double auditTotal = valueSet.getValue("ZJHZQY");
		if(auditTotal==null){
			auditTotal = ((BaseAudit) audit).getAuditTotal();
		}

		// When the base is zero or negative, the rate is fixed at 100%. Otherwise it is the
		// magnitude of difference × 100 / base, to 2 decimals: -500 over 10000 gives 5 percent,
		// and the non-positive value makes it a net reduction.
		String hzhjrate = "100%";
		if(auditTotal>0){
			hzhjrate = FormatUtil.roundDecimal(Math.abs(((hzhj*100.0)/auditTotal)),2)+"%";
		}
		String strHZHJ = StringUtil.formatDoubleValue(FuncMath.roundFloatTo(Math.abs(hzhj), 2));
		if(hzhj>0){
			return String.format("净核增%s元, 净核增率%s", strHZHJ,hzhjrate);
		}
		return String.format("净核减%s元, 净核减率%s", strHZHJ,hzhjrate);
	}

	/**
	 * Adds the increase (isHZ true) or reduction (false) magnitudes of the item's quotas or
	 * listings and of its CS and QT cost tabs, then rounds the sum to 2 decimals.
	 */
	public static double sumCostAuditDif(CostItem cItem,boolean isHZ) {

		double listingHZ = sumListingAuditDif(cItem, isHZ);
		double ctCSHZ = sumCostTabAuditDif(cItem, "CS", isHZ);
		double ctQTHZ = sumCostTabAuditDif(cItem, "QT", isHZ);

		return FuncMath.roundFloatTo((listingHZ+ctCSHZ+ctQTHZ),2);
	}


	/**
	 * Sums increases or reductions of the named cost tab over the SpecListing items returned for
	 * this item, skipping tabs that are missing or lack a BaseAudit. It returns the magnitude, so
	 * reductions also come back positive.
	 */
	public static double sumCostTabAuditDif(CostItem item,String code,boolean isHZ){

		List<SpecListing> specs = item.getChildrenByClass(SpecListing.class);

		if(CollectionUtil.isEmpty(specs)){return 0;}

		double total=0;

		for (SpecListing specListing : specs) {

			CostTab costTab = null;

			// The CS tab is not fetched by code; it is taken from the StepCost object that each
			// spec listing returns for the name CS.
			if(StringUtil.sameStr(code,"CS")){
				StepCost step = (StepCost)specListing.getObjectByName("CS");
				costTab = step.getCostTab();
			}else{
				costTab = specListing.getCostTabByCode(code);
			}

			if(costTab==null){continue;}

			IAudit audit = costTab.getAudit();
			if(!(audit instanceof BaseAudit)){continue;}

			BaseAudit bAudit = (BaseAudit)audit;
			if(isHZ){
				total+=bAudit.getTotalHZ(costTab);
			}else{
				total+=bAudit.getTotalHJ(costTab);
			}
		}
		return Math.abs(total);
	}


	/**
	 * The project's pricing type decides what is summed: quota pricing reads Quota children, and
	 * any other type reads Listing children. Returns 0 when the root is not a Project or when
	 * there are no such children.
	 */
	public static double sumListingAuditDif(CostItem item,boolean isHZ){

		IBaseItem root = item.getRoot();

		if(!(root instanceof Project)){return 0;}

		Project project = (Project)root;

		boolean isQuotaPri = project.isQuotaPricingType();

		double total=0;

		if(isQuotaPri){

			List<Quota> quotas = item.getChildrenByClass(Quota.class);

			if(CollectionUtil.isEmpty(quotas)){return 0;}

			for (Quota quota : quotas) {
				if(isHZ){
					total+=getCostItemHZ(quota);
				}else{
					total+=getCostItemHJ(quota);
				}
			}

		}else{

			List<Listing> listings = item.getChildrenByClass(Listing.class);

			if(CollectionUtil.isEmpty(listings)){return 0;}

			for (Listing listing : listings) {
				if(isHZ){
					total+=getCostItemHZ(listing);
				}else{
					total+=getCostItemHJ(listing);
				}
			}
		}
		return Math.abs(total);
	}


	/**
	 * Returns 0 for an item without a BaseAudit, so such items add nothing to the sums.
	 */
	public static double getCostItemHZ(CostItem cItem){
		IAudit audit = cItem.getAudit();
		if(!(audit instanceof BaseAudit)){return 0;}
		BaseAudit bAudit = (BaseAudit)audit;
		return bAudit.getTotalHZ(cItem);
	}

	public static double getCostItemHJ(CostItem cItem){
		IAudit audit = cItem.getAudit();
		if(!(audit instanceof BaseAudit)){return 0;}
		BaseAudit bAudit = (BaseAudit)audit;
		return bAudit.getTotalHJ(cItem);
	}



	/**
	 * Each typed getter returns null both when the item has no audit and when its audit is of
	 * another type, because instanceof is false for null.
	 */
	public static QuotaAudit getQuotaAudit(Quota quota) {
		IAudit iAudit = quota.getAudit();
		if(!(iAudit instanceof QuotaAudit)){return null;}
		return (QuotaAudit)iAudit;
	}

	public static ListingAudit getListingAudit(Listing listing){
		IAudit iAudit = listing.getAudit();
		if(!(iAudit instanceof ListingAudit)){return null;}
		return (ListingAudit)iAudit;
	}

	public static CaptionAudit getCaptionAudit(Caption caption) {
		IAudit iAudit = caption.getAudit();
		if(!(iAudit instanceof CaptionAudit)){return null;}
		return (CaptionAudit)iAudit;
	}


	public static FeeHolderAudit getFeeHolderAudit(CostItem costItem) {
		IAudit iAudit = costItem.getAudit();
		if(!(iAudit instanceof FeeHolderAudit)){return null;}
		return (FeeHolderAudit)iAudit;
	}


	/**
	 * 是否导出
	 * @param config 配置 null 全导出
	 * @param auditTotal 审核价
	 * @param totalDif 送审-审定
	 * @return
	 */
	public static boolean isExport(AuditExportConfig config,double auditTotal,double totalDif){

		//1.为空全导出
		if(config==null){return true;}

		// With controlByJE on, the limits are absolute amounts. A positive difference must reach
		// getHzJE, and any other difference, zero included, must have a magnitude of at least
		// getHjJE; for example, -300 against an HjJE of 500 is not exported.
		if(config.getControlByJE()){

			if(totalDif>0){
				if(totalDif>=config.getHzJE()){
					return true;
				}else{
					return false;
				}
			}else{
				if((-totalDif)>=config.getHjJE()){
					return true;
				}else{
					return false;
				}
			}

		}

		// Otherwise the limits are percentages of auditTotal: a difference of 500 over 10000 gives
		// 5, which is exported when getHzRatio is at most 5. A zero auditTotal is always exported,
		// because the ratio cannot be formed.
		if(totalDif>0){
			//审核价分母为零
			if(NumberUtil.doubleIsZero(auditTotal)){
				return true;
			}
			if(((totalDif*100.0d)/auditTotal)>=config.getHzRatio()){
				return true;
			}else{
				return false;
			}
		}else{
			if(NumberUtil.doubleIsZero(auditTotal)){
				return true;
			}
			if(((-totalDif*100.0d)/auditTotal)>=config.getHjRatio()){
				return true;
			}else{
				return false;
			}

		}
	}

	/***
	 * 生成定额子目的审核详情
	 * @param config
	 * @param quota
	 * @return
	 */
	public static String buildQuotaDetail(AuditExportConfig config,Quota quota){

		// Words the quota's change as movements of quantity and price instead of amounts. Returns
		// an empty string when there is no QuotaAudit, when isExport rejects the quota, or when
		// neither quantity nor price differs, even if the amount does.
		QuotaAudit audit = getQuotaAudit(quota);
		if(audit==null){return "";}
		double totalDiff = audit.getTotalDiff(quota);

		double auditTotal = audit.getAuditTotal();
		double auditQty = audit.getAuditQty();
		double qty = quota.getQty();
		double auditPrice = audit.getAuditPrice();
		double price = quota.getPrice();

		String calcUnit = StringUtil.isStringEmptyOrNull(quota.getCalcUnit())?"":quota.getCalcUnit();

		String hzhjStr="核增";
		if(totalDiff<0){
			hzhjStr="核减";
		}
		//满足导出要求
		if(!isExport(config, auditTotal, totalDiff)){return "";}

		totalDiff = Math.abs(totalDiff);

		String result ="";

		boolean equalQty = NumberUtil.sameDouble(auditQty,qty);


		if(!equalQty){
			// The quantity change reads from the submitted auditQty to the approved qty, with the
			// unit after each value.
			result+=String.format("工程量由送审的%s%s调整为%s%s",
					StringUtil.formatDecimalByDef(auditQty),calcUnit,
					StringUtil.formatDecimalByDef(qty),calcUnit);
		}


		boolean equalPrice = NumberUtil.sameDouble(auditPrice,price);

		if(!equalPrice){
			if(!StringUtil.isStringEmptyOrNull(result)){
				result+="，";
			}
			// Unit prices are printed as value/unit with no currency word, and they are joined to
			// the quantity part with a full-width comma.
			result+=String.format("单价由送审的%s/%s调整为%s/%s",
					StringUtil.formatDecimalByDef(auditPrice),calcUnit,
					StringUtil.formatDecimalByDef(price),calcUnit);
		}
		if(StringUtil.isStringEmptyOrNull(result)){return "";}

		return String.format("%s “%s”定额子目的%s，%s%s元",
				quota.getDispCode(),quota.getName(),result,hzhjStr,
				StringUtil.formatDecimalByDef(totalDiff));

	}



	/**
	 * 导出清单的审核详情
	 * @param listing
	 * @param config
	 * @return
	 */
	public static String buildListingQuotaDetail(Listing listing,AuditExportConfig config){

		// Prefers the reasons of the listing's own quotas. Only when none is produced does it
		// build a short reason from the listing's own quantity and price.
		ListingAudit audit = getListingAudit(listing);
		if(audit==null){return "";}
		double totalDiff = audit.getTotalDiff(listing);

		double auditTotal = audit.getAuditTotal();
		double auditQty = audit.getAuditQty();
		double qty = listing.getQty();
		double auditPrice = audit.getAuditPrice();
		double price = listing.getPrice();

		String calcUnit = StringUtil.isStringEmptyOrNull(listing.getCalcUnit())?"":listing.getCalcUnit();

		String hzhjStr="核增";
		if(totalDiff<0){
			hzhjStr="核减";
		}
		//满足导出要求
		if(!isExport(config, auditTotal, totalDiff)){return "";}

		totalDiff = Math.abs(totalDiff);

		// The call below passes a Listing, so it resolves to the private overload that joins the
		// quota details, not to the public per-quota version.
		String result ="";
		// 先取清单下各定额子目的审核详情
		result = buildQuotaDetail(config, listing);


		//没有定额子目的审核详情时，按工程量和单价生成原因
		if(StringUtil.isStringEmptyOrNull(result)){

			//金额没有差异，不要生成审核说明了
			if(totalDiff==0){
				// Only this fallback path drops a listing with no amount difference. When quota
				// details exist, the listing is still exported even if its difference is zero.
				return "";
			}

			// Quantity and price count as changed only when they differ by more than 0.0000001.
			// Both reasons use the listing's overall direction word, not the direction of the
			// quantity or price itself.
			if((qty-auditQty)>0.0000001||(auditQty-qty)>0.0000001){
				result="工程量"+hzhjStr;
			}
			if((auditPrice-price)>0.0000001||(price-auditPrice)>0.0000001){
				if(StringUtil.isStringEmptyOrNull(result)){
					result="单价"+hzhjStr;
				}else{
					result+=",单价"+hzhjStr;
				}
			}

		}
		// The reason gets a leading full-width colon before it is placed after 原因是.
		if(StringUtil.isEmpty(result)){return "";}
		result = ("："+result);

		return String.format("%s%s:送审价为工程量%s%s*单价%s元/%s=%s元，"
						+ "审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s",
				listing.getDispCode(),listing.getName(),
				StringUtil.formatDecimalByDef(auditQty),calcUnit,
				StringUtil.formatDecimalByDef(auditPrice),calcUnit,
				StringUtil.formatDecimalByDef(auditTotal),
				StringUtil.formatDecimalByDef(qty),calcUnit,
				StringUtil.formatDecimalByDef(price),calcUnit,
				StringUtil.formatDecimalByDef(listing.getTotal()),
				hzhjStr,StringUtil.formatDecimalByDef(totalDiff),
				result);

	}

	/**
	 * 导出清单下定额子目的审核详情
	 * @param config
	 * @param listing
	 * @return
	 */
	private static String buildQuotaDetail(AuditExportConfig config,Listing listing){

		// Joins the details of changed quotas with "；". A quota is skipped before formatting when
		// it has no QuotaAudit, or when its difference is exactly zero and its quantity and price
		// are unchanged. The per-quota call can still return an empty string, for example when
		// isExport filters the quota out.
		StringBuffer quotaS = new StringBuffer();
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)){return "";}
		for (Quota quota : quotas) {
			QuotaAudit quotaAudit = getQuotaAudit(quota);
			if(quotaAudit==null){continue;}
			//审核差额
			double quotaDiff = quotaAudit.getTotalDiff(quota);
			//审核工程量
			double quotaQty = quotaAudit.getAuditQty();
			//审核单价
			double quotaPrice = quotaAudit.getAuditPrice();
			double qtyQuota = quota.getQty();
			double priceQuota = quota.getPrice();
			//审核差额，工程量，单价都相等，跳过
			if(quotaDiff==0&&(qtyQuota-quotaQty==0)&&(quotaPrice-priceQuota==0)){continue;}

			// Passing a Quota resolves to the public per-quota overload.
			String quotaDetail = buildQuotaDetail(config,quota);
			if(StringUtil.isStringEmptyOrNull(quotaDetail)){continue;};

			if(StringUtil.isStringEmptyOrNull(quotaS.toString())){
				quotaS.append(quotaDetail);
			}else{
				quotaS.append("；").append(quotaDetail);
			}
		}
		quotas.clear();

		return quotaS.toString();
	}


	/***
	 * 导出其他项目费
	 * @param config
	 * @return
	 */
	public static String buildQTDetail(AuditExportConfig config,CalcCostItem item,SpecListing spec){

		// Returns an empty string unless the item has a NormalCalcCostItemAudit. The submitted
		// amount comes from that audit, the approved amount comes from the item's total, and the
		// reason text is fixed.
		IAudit audit = item.getAudit();

		if(audit==null){return "";}
		if(!(audit instanceof NormalCalcCostItemAudit)){return "";}
		NormalCalcCostItemAudit calcAudit = (NormalCalcCostItemAudit)audit;
		double totalDiff = calcAudit.getTotalDiff(item);
		double auditTotal = calcAudit.getAuditTotal();
		double total = item.getTotal();

		String hzhjStr="核增";
		if(totalDiff<0){
			hzhjStr="核减";
		}

		totalDiff = Math.abs(totalDiff);

		String name = "其他项目费";
		String result = "分部分项工程费审核增减或费率审核增减同时影响。";
		return String.format("%s：送审价为%s元，审后价为%s，%s%s元，原因是%s",
				name,
				StringUtil.formatDecimalByDef(auditTotal),
				StringUtil.formatDecimalByDef(total),
				hzhjStr,
				StringUtil.formatDecimalByDef(totalDiff),
				result);
	}


	/**
	 * Lists each calculated cost item under the cost tab whose direction matches type (核增 or 核减),
	 * as "parentName中的name" entries joined with "；". Items are skipped if they are not
	 * CalcCostItem, lack a NormalCalcCostItemAudit, or have exactly zero difference.
	 */
	public static String buildCalcCost(CostTab ct,String parentName,String type){

		StringBuffer sb = new StringBuffer();
		List<BaseItem> items = ct.getChildren();
		if(CollectionUtil.isEmpty(items)){return "";}

		String result = "";

		for (BaseItem baseItem : items) {
			if(!(baseItem instanceof CalcCostItem)){continue;}
			CalcCostItem calcItem = (CalcCostItem)baseItem;
			IAudit iAudit = calcItem.getAudit();
			if(iAudit==null||!(iAudit instanceof NormalCalcCostItemAudit)){continue;}
			NormalCalcCostItemAudit calcAudit = (NormalCalcCostItemAudit)iAudit;

			double rate = calcItem.getRate();
			String expr = calcItem.getBaseExpression();
			double baseValue = calcItem.getBaseValue();

			double auditRate = calcAudit.getAuditRate();
			String BaseExpr = calcAudit.getAuditBaseExpr();

			double totalDiff = calcAudit.getTotalDiff(calcItem);
			double auditTotal = calcAudit.getAuditTotal();
			double total = calcItem.getTotal();
			double auditBaseValue = calcAudit.getAuditBaseValue();

			if(totalDiff==0){continue;}

			String hzhjStr="核增";
			if(totalDiff<0){
				hzhjStr="核减";
			}

			//这里只导出核增/核减属性
			if(!StringUtil.sameStr(type, hzhjStr)){continue;}


			totalDiff = Math.abs(totalDiff);


			//相同部分不导出，不相同的部分用逗号分隔，总的用分号分隔。
			//1、其他项目费中的勘察设计费：送审价为141.11万元，审后价为186.17万元，核增45.06万元，原因是工程费核增。
			//2、其他项目费中的其他不明事项-2：送审价为592.54万元，审后价为399.80万元，核减192.74万元，原因是费率核减。；

			String ts="";

			// The rate part appends rate minus auditRate as a raw double, so a rate of 10 against
			// an audit rate of 8 reads 费率审核核增2.0%.
			if((rate-auditRate)>0){
				ts="费率审核核增"+Math.abs(rate-auditRate)+"%";
			}else if ((rate-auditRate)<0){
				ts="费率审核核减"+Math.abs(rate-auditRate)+"%";
			}

			//不相同的基数表达式，导出
			if(!StringUtil.sameStr(expr, BaseExpr)){
				// A changed base expression adds the base value change, using 核减 when the approved
				// base is smaller. When the expression is unchanged, the change is put down to the
				// works cost in the item's overall direction.
				String exprStr="核增";
				if((baseValue-auditBaseValue)<0){
					exprStr="核减";
				}
				if(!StringUtil.isStringEmptyOrNull(ts)){
					ts+="，基数表达式"+exprStr+StringUtil.formatDecimalByDef(Math.abs(baseValue-auditBaseValue));
				}else{
					ts+="基数表达式"+exprStr+StringUtil.formatDecimalByDef(Math.abs(baseValue-auditBaseValue));
				}
			}else{
				if(!StringUtil.isStringEmptyOrNull(ts)){
					ts+="，工程费审核"+hzhjStr;
				}else{
					ts+="工程费审核"+hzhjStr;
				}
			}


			if(!StringUtil.isStringEmptyOrNull(result)){
				result+="；";
			}
			// The reason ends by repeating the direction word and the difference amount after the
			// rate and base parts.
			result+=String.format("%s中的%s：送审价为%s元，审后价为%s，%s%s元，原因是%s",
					parentName,calcItem.getName(),
					StringUtil.formatDecimalByDef(auditTotal),
					StringUtil.formatDecimalByDef(total),
					hzhjStr,
					StringUtil.formatDecimalByDef(totalDiff),
					ts+"，"+hzhjStr+StringUtil.formatDecimalByDef(totalDiff)+"元");
		}

		sb.append(result);
		return sb.toString();
	}


}
