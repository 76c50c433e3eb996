/*
 * Rewires the object graph of pasted cost items so that children, cost tables, surveys, formulas
 * and material references point back to their new owners inside the target project. buildItemRef
 * dispatches on the item's runtime type to a per-type builder. Each builder fixes the references
 * it knows about and then passes the item to buildBaseItemRef, which sets each child's owner and
 * dispatches again, so the subtree is walked depth-first. Paste-wide state, such as code mappings,
 * flags, the progress bar and material ranges, is read through static calls on CopyNPasteHandler.
 * ClipBoardOptionContext decides whether fee settings, quota cost tables and quota conditions are
 * kept or rebuilt. When the project's quota helper returns false for a quota, a quota owned by a
 * Listing is reset into a blank quota named '补充定额' instead of being linked.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IRefBuild;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.FallEffectLink;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;
import java.util.regex.Matcher;

public class CopyNPasteRefBuilder {

	/**
	 * The checks run in this order, so an item that matches several types takes the first matching
	 * branch. The Content branch needs only the project's material list. Any other type falls
	 * through to the generic child walk.
	 */
	public static void buildItemRef(BaseItem item, Project project, ClipBoardOptionContext context){
		if (item instanceof SubProject) {
			buildSubProjectref((SubProject)item,project,context);
		}else if (item instanceof UnitProject) {
			buildUnitProjRef((UnitProject)item,project,context);
		}else if (item instanceof SpecListing) {
			buildSpecListingRef((SpecListing)item,project,context);
		}else if (item instanceof StepCost) {
			buildStepCostRef((StepCost)item,project,context);
		}else if (item instanceof Listing) {
			buildListingRef((Listing)item,project,context);
		}else if (item instanceof Quota) {
			buildQuotaRef((Quota)item,project,context);
		}else if (item instanceof Content) {
			buildContentRef((Content)item, project.getMaterialList());
		}else {
			buildBaseItemRef(item, project, context);
		}
	}
	
	private static void buildBaseItemRef(BaseItem item, Project project, ClipBoardOptionContext context) {
		if (item == null || !item.hasChildren()) {
			return;
		}
		// The owner is set before dispatching because later steps read it: buildQuotaRef checks
		// whether the quota's owner is a Listing, and content and material linking look up the
		// UnitProject through getOwnerByClass.
		for (BaseItem childItem : item.getChildren()) {
			childItem.setOwner(item);
			if (childItem instanceof SubProject) {
				buildSubProjectref((SubProject)childItem,project,context);
			}else if (childItem instanceof UnitProject) {
				buildUnitProjRef((UnitProject)childItem,project,context);
			}else if (childItem instanceof SpecListing) {
				buildSpecListingRef((SpecListing)childItem,project,context);
			}else if (childItem instanceof StepCost) {
				buildStepCostRef((StepCost)childItem,project,context);
			}else if (childItem instanceof Listing) {
				buildListingRef((Listing)childItem,project,context);
			}else if (childItem instanceof Quota) {
				buildQuotaRef((Quota)childItem,project,context);
			}else if (childItem instanceof Content) {
				buildContentRef((Content)childItem, project.getMaterialList());
			}else {
				buildBaseItemRef(childItem, project, context);
			}
		}
	}
	
	
	/**
	 * Only the direct survey items are re-owned; nothing below them is walked.
	 */
	private static void buildSurveyRef(Survey survey) {
		if (survey == null || survey.getSurveyItems() == null) {
			return;
		}
		for (SurveyItem surveyItem : survey.getSurveyItems()) {
			surveyItem.setOwner(survey);
		}
	}
	
	private static void buildSubProjectref(SubProject subProj, Project project, ClipBoardOptionContext context){
		if (subProj == null) {
			return;
		}
		if (subProj.getSurvey() != null) {
			subProj.getSurvey().setOwner(subProj);
			buildSurveyRef(subProj.getSurvey());
		}
		buildBaseItemRef(subProj, project, context);
	}
	
	private static void buildUnitProjRef(UnitProject unitProj, Project project, ClipBoardOptionContext context){
		if (unitProj == null) {
			return ;
		}
		// The survey is handled first, then each cost table with its rows, then the template's
		// rows; the template itself gets no setOwner here. The generic child walk runs last.
		if (unitProj.getSurvey() != null) {
			unitProj.getSurvey().setOwner(unitProj);
			buildSurveyRef(unitProj.getSurvey());
		}
		//编制表
		if (unitProj.getCostTabList() != null) {
			for (CostTab costTab : unitProj.getCostTabList()) {
				costTab.setOwner(unitProj);
				buildCostTabRef(costTab);
			}
		}
		//编辑模板
		if (unitProj.getCostTabTemplate() != null) {
			buildCostTabRef(unitProj.getCostTabTemplate());
		}
		
		buildBaseItemRef(unitProj, project, context);
	}
	
	/**
	 * Works one level deep: each direct child is re-owned to this table. A null table or a null
	 * child list is ignored.
	 */
	private static void  buildCostTabRef(CostTab costTab){
		if (costTab == null || costTab.getChildren() == null) {
			return;
		}
		for (BaseItem childItem : costTab.getChildren()) {
			childItem.setOwner(costTab);
		}
	}
	
	private static void buildSpecListingRef(SpecListing specListing, Project project, ClipBoardOptionContext context){
		if (specListing == null) {
			return ;
		}
		//编制表
		if (specListing.getCostTabList() != null) {
			for (CostTab costTab : specListing.getCostTabList()) {
				costTab.setOwner(specListing);
				buildCostTabRef(costTab);
			}
		}
		if (specListing.getFbjCostTab() != null) {
			FBJCostTab fbjCostTab = specListing.getFbjCostTab();
			fbjCostTab.setOwner(specListing);
			buildCostTabRef(fbjCostTab);
		}
		// When the object named "CS" is a StepCost, only the rows of its cost table are re-owned
		// here; the table's own owner is not set by this step.
		IScript item = specListing.getObjectByName("CS");
		if (item instanceof StepCost) {
			StepCost sc = (StepCost)item;
			buildCostTabRef(sc.getCostTab());
		}
		//现场勘察
		if (specListing.getSurvey() != null) {
			specListing.getSurvey().setOwner(specListing);
			buildSurveyRef(specListing.getSurvey());
		}
		if (specListing.getDayWorkCost() != null) {
			specListing.getDayWorkCost().setOwner(specListing);
			buildBaseItemRef(specListing.getDayWorkCost(), project, context);
		}
		if (specListing.getContractorCost() != null) {
			specListing.getContractorCost().setOwner(specListing);
			buildCostTabRef(specListing.getContractorCost());
		}
		//安装工程中间计价表
		if (specListing.getInterimCost() != null) {
			specListing.getInterimCost().setOwner(specListing);
			buildCostTabRef(specListing.getInterimCost());
		}
		//市政工程暂估价比例费用表
		if (specListing.getZYGCZGCost() != null) {
			specListing.getZYGCZGCost().setOwner(specListing);
			buildCostTabRef(specListing.getZYGCZGCost());
		}
		// 设置与规则合并【费率体系设置】
		if (specListing.hasOwnCostTabTemplate()) {
			if (!context.isHoldSpecListingFee()) {
				FeeRateService.resetSpecListingSetting(specListing);
			}else {
				buildCostTabRef(specListing.getCostTabTemplate());
			}
		}
		
		RGPriceDiffSum diffSum = specListing.getRGPriceDiffSum();
		if (diffSum != null) {
			diffSum.setOwner(specListing);
			buildBaseItemRef(diffSum, project, context);
		}
		RGPriceDiffSum xmDiffSum = specListing.getXMRGPriceDiffSum();
		if (xmDiffSum != null) {
			xmDiffSum.setOwner(specListing);
			buildBaseItemRef(xmDiffSum, project, context);
		}
		//扩展子项
		if (specListing.getExtendItems() != null) {
			List<Object> extendItems = specListing.getExtendItems();
			// Extension items that implement IRefBuild rebuild their own references against this
			// listing; other objects are skipped.
			for (Object obj : extendItems) {
				if (obj instanceof IRefBuild) {
					((IRefBuild)obj).buildRef(specListing);
				}
			}
		}
		// The finally block clears the copied equipment even when relinking throws, so the copied
		// list does not outlive this build.
		try {
			//安装用户机具的重建
			reLinkUserEquipments(specListing, project);
		} finally {
			//清空从粘贴板获取到的安装机具
			specListing.clearCopyedUserEqups();
		}
		// The generic child walk runs last, after every side table and the equipment have been
		// relinked.
		buildBaseItemRef(specListing, project, context);
	}
	
	/**
	 * 复制项目加工机具的处理
	 * @param specListing
	 * @param project
	 */
	private static void reLinkUserEquipments(SpecListing specListing, Project project) {
		// Each copied model becomes a new UserEquipment that is added to the project's equipment
		// list under this listing and then given the model's quantity. When the project is being
		// audited, an audit record built from the model also gets the model's total audit quantity
		// under this listing's ID path.
		List<EquipModel> copyedUserEquips = specListing.getCopyedUserEquips();
		if (CollectionUtil.isEmpty(copyedUserEquips)) {
			return;
		}
		EquipmentList equipmentList = project.getEquipmentList();
		for (EquipModel model : copyedUserEquips) {
			UserEquipment equipment = model.transToUserEquip();
			equipmentList.addUserEquipment(specListing, equipment);
			equipment.modifyQty(specListing, model.getQty());
			//设置审核相关信息
			if (project.isInAuditing()) {
				EquipmentAudit equipmentAudit = model.transToAuditUserEquip();
				equipment.setEquipmentAudit(equipmentAudit);
				equipmentAudit.addAuditUsage(specListing.getIDPath(), model.getAuditAllQty());
			}
		}
	}
	
	private static void buildStepCostRef(StepCost stepCost, Project project, ClipBoardOptionContext context){
		if (stepCost == null) {
			return;
		}
		if (stepCost.getCostTab() != null) {
			stepCost.getCostTab().setOwner(stepCost);
			buildCostTabRef(stepCost.getCostTab());
		}
		buildBaseItemRef(stepCost, project, context);
	}
	
	private static void buildListingRef(Listing listing,Project project, ClipBoardOptionContext context){
		// When the handler asks for regenerated sub-codes, the listing gets a new one from the
		// project's creator for its code. Otherwise its existing sub-code is registered with the
		// creator.
		if (CopyNPasteHandler.isReGenListingSubCodep()) {
			listing.setSubCode(project.getListingSubCodeCreator().getListingSubCode(listing.getCode()));
		}else {
			project.getListingSubCodeCreator().registerNumber(listing.getCode(), listing.getSubCode());
		}
		//公式
		buildFormulaRef(listing);
		buildBaseItemRef(listing, project, context);
	}
	
	private static void buildQuotaRef(Quota quota,Project project, ClipBoardOptionContext context){
		if (quota == null) {
			return;
		}
		// When the quota helper returns false for this quota's definition, a quota owned by a
		// Listing loses its links, fall-effect data, adjustments, memento and content, is renamed
		// '补充定额' with an empty definition, and gets regenerated content. A quota with any other
		// owner is left as it is. In both cases no further linking happens and the progress bar
		// does not advance.
		if (!project.getQuotaHelper().incUnuseQuotaDBUsage(quota.getQuotaDef())) {
			IBaseItem owner = quota.getOwner();
			if (owner instanceof Listing) {
				quota.unlinkAllRefQuotas();
				quota.unlinkHNTRefQuotas();
				quota.unlinkAllMainQuotas();
				quota.setFallEffectList(null);
				quota.setFallEffectChapter(null);
				quota.setFallEffectOptions(null);
				quota.setQuotaAdjustList(null);
				quota.setAutoSum(false);
				quota.clearMemoto();
				quota.clear();
				quota.setName("补充定额");
				quota.setQuotaDef("");
				QuotaContentGenerator.generateQuotaContent(quota, true);
			}
			return;
		}
		// Template-tab quotas keep their cost table untouched here and are also skipped by the
		// cost-table assembly at the end.
		if (!quota.isTemplateTab() && quota.getCostTab() != null) {
			quota.getCostTab().setOwner(quota);
			buildCostTabRef(quota.getCostTab());
		}
		//公式
		buildFormulaRef(quota);
		//联动换算
		FallEffectLink link = quota.getFallEffectLink();
		// If the handler allows it, a fall-effect link that has an expression is rebuilt from that
		// expression. Otherwise the quota's fall-effect list is dropped and the link is unbound.
		if (link != null && link.getLinkExpr() != null) {	
			if (CopyNPasteHandler.isBuildFallEffectLink()) {
				link.buildLinkFromExpr(quota);
			}else {
				quota.setFallEffectList(null);
				quota.unbindLink();
			}
			
		}
		//定额抽换编号编号
		QuotaAdjustList adjustList = quota.getQuotaAdjustList();
		// An adjust number of zero or less stays as it is. A positive one is replaced by a number
		// the project's creator returns for this quota's definition and code.
		if (adjustList != null && adjustList.getAdjustNo() > 0) {
			adjustList.setAdjustNo(project.getQuotaAdjustNoCreator().getQuotaAdjustNo(quota.getQuotaDef(), quota.getCode()));
		}
		//内容备忘录
		List<ContentMemento> memens = quota.getContentMementoList();
		// Adjustment relinking sits inside this block, so a quota with no content mementos keeps
		// its adjustment expressions and material links unchanged.
		if (memens != null && !memens.isEmpty()) {
			for (ContentMemento conMemen : memens) {//内容备忘
				// When the handler has a mapping for the memento's code and sub-code, only the
				// mapped sub-code (element 1) is written back; the code stays the same.
				String[] codes = CopyNPasteHandler.getMapCodes(conMemen.getCode(),conMemen.getSubCode());
				if (codes != null) {
					conMemen.setSubCode(codes[1]);
				}
			}
			//定额抽换
			List<QuotaAdjust> qaList = adjustList != null ? adjustList.getAdjList() : null;
			if (qaList != null && !qaList.isEmpty()) {
				// Materials are unlinked before resetAdjExpr stores the remapped expression and
				// are linked again after it, both times against the project's material list.
				for (QuotaAdjust qa : qaList) {
					//unlink
					QuotaAdjustDealer.unlinkMateRef(quota, project.getMaterialList(),qa);
					//调整换算表达式 
					resetAdjExpr(qa);
					//link
					linkMateRef(quota, project.getMaterialList(), qa);
				}
			}
		}
				
		// Children are walked before the condition set and the cost-table assembly. Those two then
		// run on the relinked quota unless the context or the template-tab flag keeps the pasted
		// versions.
		buildBaseItemRef(quota, project, context);
		
		if (!context.isReamainQFLB()) {
			QuotaContentGenerator.buildQuotaCondSet(quota, project);
		}
		
		if (!quota.isTemplateTab() && !context.isRemainQuotaCostTab()) {
			CostTabAssembler.assemble(quota, project.getCostQuota(), null);
		}
		//进度条
		if (CopyNPasteHandler.getProgress() != null) {
			CopyNPasteHandler.getProgress().updateProgress(1);
		}
	}
	
	/**
	 * 公式 设置Listing和QtyExpression 
	 * @param formulaProvider
	 */
	private static void buildFormulaRef(IFormulaProvider formulaProvider){
		// The formula is re-owned to its provider, and then each quantity expression is pointed
		// back at the formula. A missing formula or an empty expression list stops early.
		MultyFormula formula = formulaProvider.getFormula();
		if (formula == null) {
			return;
		}
		formula.setOwner(formulaProvider);
		List<QtyExpression> qtyExpressionList = formula.getQtyExpressionList();
		if (CollectionUtil.isEmpty(qtyExpressionList)) {
			return;
		}
		for (QtyExpression qtyExpression : qtyExpressionList) {
			qtyExpression.setFormula(formula);
		}
	}
	
	/**
	 * 定额抽换的材料附件关联
	 * @param quota
	 * @param mateList
	 * @param qa
	 */
	private static void linkMateRef(Quota quota,MaterialList mateList, QuotaAdjust qa){
		if (qa == null) {
			return;
		}
		// Entries are expected in the form 'code_subcode'. For example, 'A_1' looks up material
		// code A with sub-code 1. Null entries, 'A' and 'A_1_2' are skipped, and so are codes with
		// no material in the list.
		List<String> replaceMates = QuotaAdjustDealer.getReplaceMateCodes(qa);
		if (replaceMates.isEmpty()) {
			return;
		}
		String[] codes ;
		UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
		Material mate;
		List<Content> contents;
		for (String mateCode : replaceMates) {
			if (mateCode == null) {
				continue;
			}
			codes = mateCode.split("_");
			if(codes.length != 2){
				continue;
			}
			mate = mateList.searchMaterial(codes[0], codes[1]);
			if (mate == null) {
				continue;
			}
			// A material that is found is attached to the quota and added to the unit project's
			// material range, together with each of its Content children.
			mate.attach(quota);
			//加入材料范围项
			CopyNPasteHandler.addMateRange(unitProject, mateList, mate);
			//材料的附件.（组价定额的内容也放到材料范围项中）
			if (mate.hasChildren()) {
				contents = mate.getChildrenByClass(Content.class);
				for (Content cnt : contents) {
					CopyNPasteHandler.addMaterialRange(unitProject, cnt, mateList);
				}
			}
		}
	}
	
	/**
	 * 重置定额抽换表达式
	 * @param qa
	 */
	private static void resetAdjExpr(QuotaAdjust qa){
		// adjExpr must not be null, because it is split right away. Segments separated by ';' are
		// rebuilt one by one into sb, each followed by ';'. The last ';' is cut off before the
		// result is stored with setPastAdjExpr, and adjExpr itself is not changed.
		String adjExpr = qa.getAdjExpr();
		String[] exprs = adjExpr.split(";");
		StringBuilder sb = new StringBuilder();
		String compositeCode = null;
		String[] exprCodes = null;
		int currentIndex = 0;
		int startIndex = 0;
		if (exprs == null || exprs.length <= 0) {
			return;
		}
		for (String expr : exprs) {
			if (expr == null) {
				continue;
			}
			if (expr.startsWith("[")) {//主材换算
				startIndex = 0;
				currentIndex = 0;
				// Copies the text up to and including each '[' and then, if the handler has a
				// mapping, swaps the 'code_subcode' inside the brackets for the mapped pair. Trace
				// of '[A_1]*2' with a mapping to B and 2: '[' is copied, 'A_1' is found between
				// indexes 1 and 4 and written as 'B_2'. No further '[' exists, so the rest from
				// the ']' at index 4, ']*2', is copied, giving '[B_2]*2'.
				while (currentIndex < expr.length()) {
					currentIndex = expr.indexOf("[", startIndex);
					if (currentIndex < 0) {//未找到[
						sb.append(expr.substring(startIndex));
						break;
					}
					sb.append(expr.substring(startIndex, currentIndex+1));
					// startIndex sits on the '[' itself, so if no ']' follows, the tail is copied
					// from startIndex+1 to avoid doubling the bracket.
					startIndex = currentIndex;
					currentIndex = expr.indexOf("]", currentIndex);
					if (currentIndex < 0) {//未找]
						sb.append(expr.substring(startIndex+1));
						break;
					}
					compositeCode = expr.substring(startIndex+1, currentIndex);
					exprCodes = compositeCode.split("_");
					if (exprCodes != null && exprCodes.length == 2) {
						String[] codes = CopyNPasteHandler.getMapCodes(exprCodes[0],exprCodes[1]);
						if (codes != null) {
							sb.append(codes[0]).append("_").append(codes[1]);
						}else {
							sb.append(compositeCode);
						}
					}else {
						sb.append(compositeCode);
					}
					// startIndex now sits on the ']', so the next copy starts with that bracket.
					startIndex = currentIndex;
				}
				
			}else if (expr.startsWith("%")) {
				//百分比换算
				handlePecentExpr(expr, sb);
				
			}else {
				//数值替换
				sb.append(expr);
			}
			sb.append(";");
		}
		String expr = sb.substring(0,sb.length()-1).toString();
		qa.setPastAdjExpr(expr);
	}
	
	/**
	 * 处理百分比抽换的表达式
	 * @param expr
	 * @param sb
	 */
	private static void handlePecentExpr(String expr, StringBuilder sb) {
		// Group 1 of PECENT_PATTERN holds the 'code_subcode' pair, and every occurrence of it in
		// the segment is replaced by the mapped pair. If the group does not split into two parts,
		// or the handler has no mapping, the segment is copied unchanged.
		Matcher matcher = QuotaAdjustDealer.PECENT_PATTERN.matcher(expr);
		if (!matcher.matches()) {
			//不正确的百分比表达式
			return;
		}
		String compositeCode = matcher.group(1);
		String[] exprCodes = compositeCode.split("_");
		if (exprCodes == null || exprCodes.length !=2) {
			sb.append(expr);
			return;
		}
		String[] codes = CopyNPasteHandler.getMapCodes(exprCodes[0], exprCodes[1]);
		if (codes == null || codes.length != 2) {
			sb.append(expr);
			return;
		}
		sb.append(expr.replace(compositeCode, new StringBuilder(String.valueOf(codes[0])).append("_").append(codes[1]).toString()));
	}
	
	/**
	 * 内容的关联
	 * @param content
	 * @param mateList
	 */
	private static void buildContentRef(Content content, MaterialList mateList){
		// The handler looks up the matching material and adds it to the unit project's material
		// range; if none is found, the content stays unlinked. Otherwise the content is linked to
		// it, the material's own Content children are added to the range, and the material's
		// component quotas are walked.
		UnitProject unitProject = content.getOwnerByClass(UnitProject.class);
		// 查询复制项目中符合条件的所有材料,并将材料放在【材料范围项】中
		Material mate = CopyNPasteHandler.addMaterialRange(unitProject, content, mateList);
		if (mate ==  null) {
			return;
		}
		
		content.linkMaterial(mate);
		if (!mate.hasChildren()) return;
		List<Content> contents = mate.getChildrenByClass(Content.class);
		for (Content cnt : contents) {
			//设置【材料范围项】
			CopyNPasteHandler.addMaterialRange(unitProject, cnt, mateList);
		}
		buildGJQuota(mate, mateList);
	}
	
	/**
	 * 构件定额中内容的关联
	 * @param mate
	 * @param mateList
	 */
	private static void buildGJQuota(Material mate, MaterialList mateList) {
		// Only the material's ComponentQuota children are considered. Each of their Content
		// children goes back through buildContentRef, so nested component materials are linked
		// recursively.
		List<ComponentQuota> quotas = TypeCastUtil.filterAndCastToType(mate.getQuotaChildren(), ComponentQuota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		List<Content> contents ;
		for (ComponentQuota quota : quotas) {
			contents = quota.getChildrenByClass(Content.class);
			if (CollectionUtil.isEmpty(contents)) {
				continue;
			}
			for (Content content : contents) {
				buildContentRef(content, mateList);
			}
		}
	}

}
