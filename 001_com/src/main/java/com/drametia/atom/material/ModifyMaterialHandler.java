/*
 * Applies edits to a material's properties (name, spec, unit, type, price, supplier, brand fields)
 * over a chosen application range in a project tree. Depending on the range and on what else
 * refers to the material, it either edits the material in place or clones it and points the
 * in-range quotas at the clone. Ranges are ID paths, compared by prefix after a trailing "." is
 * added. A quota is redirected by adding an adjustment expression of the form "[old]|[new]" to its
 * QuotaAdjustList, calling doAdjust, then notifying and recalculating. Each material keeps a set
 * of apply-range paths, which is copied, extended and pruned as materials are split. The class
 * also holds the checks and field/prop-code mappings used when editing, plus ChangeInfo, which
 * carries a brand swap request into changeMaterial.
 */
package com.drametia.atom.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.project.material.MateTypeManager;
import com.drametia.atom.transfer.listing.model.BrandDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Shell;

/**
 * Holds no per-call state apart from the constant array below; every method works on the materials
 * passed in and on the project tree they belong to.
 */
public class ModifyMaterialHandler {

	/**
	 * 材料名称、材料规格、计量单位
	 */
	public final String[] NEEDS_CHANGE_CODE_PROPERTIES = { "name", "mspec", "calcUnit" };

	/**
	 * Swaps a material for a brand version inside the range given by info. A system custom
	 * material whose name and spec are kept, at unit-project-or-higher or COMPONENT range, goes
	 * through modifyRangeMateProp with prop "jg" and is then stamped with the brand data.
	 * Otherwise a brand clone is added to the material list and every in-range quota, directly or
	 * through a containing material, is redirected to it by adjustment expression.
	 */
	public void changeMaterial(ChangeInfo info) {
		if (info == null) {
			return;
		}
		
		BaseItem curItem = info.getCurItem();
		// The root of curItem is cast straight to Project, so curItem must sit inside a project
		// tree.
		IBaseItem root = info.getCurItem().getRoot();
		Project project = (Project) root;
		
		Material material = info.getMaterial();
		ApplyRange range = info.getRange();
		// The path ends with "."; it is null when curItem has no ancestor of the range's class,
		// and then nothing is changed.
		String rootIdPath = getRootIdPath(curItem, range);
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return;
		}
		if (MaterialUtil.isSysCustomMate(material) && !info.isApplyNameAndSpec() && (isUpUnitPrj(range) || range == ApplyRange.COMPONENT)) {
			// The brand price becomes text because MaterialConfig carries values as strings, and
			// the "jg" branch of doModifyMateProp parses it back with Double.valueOf.
			String value = StringUtil.formatDecimalByDef(info.getBrand().getPrice());
			MaterialConfig config = new MaterialConfig();
			config.setMate(material);
			config.setCostItem((CostItem) curItem);
			config.setValue(value);
			config.setProp("jg");
			config.setApplyToBCP(info.isNeedsApplyToBCP());
			config.setRange(range);
			
			// The result may be the original material edited in place, an existing matching
			// material, or a fresh clone, so the brand data is applied to whatever comes back, not
			// to the original.
			Material newMate = modifyRangeMateProp(config);
			updatePropertyBy(newMate, info.isApplyNameAndSpec(), info.getBrand(), project.isUseBeforeTaxPrice());
			// The material list recalculation runs before project.calc so that the project totals
			// are computed from the updated list prices.
			project.getMaterialList().recalcGJMatePrice();
			project.calc();
			return;
		}
		// Each Content observer is a row inside either a Quota or a containing Material; both
		// kinds are sorted out below.
		List<Content> contentList = getContents(material.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		List<Material> bcpMaterials = new ArrayList<Material>();
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				// The trailing "." on rootIdPath stops false prefix hits: with root "1.2." a
				// content at "1.23.5" is left out, while "1.2.5" is taken.
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					quotas.add(quota);
				}
			} else if (info.isNeedsApplyToBCP() && owner instanceof Material) {
				Material ownMate = (Material) owner;
				// Containing materials of type CS or CZ are not cloned or redirected, so quotas
				// that use them keep the old child.
				if (isCSOrCZMate(ownMate)) {
					continue;
				}
				bcpMaterials.add(ownMate);
			}
		}
		// Returning here before genBrandMaterial means no brand material is added to the list when
		// nothing would refer to it.
		if (quotas.isEmpty() && bcpMaterials.isEmpty()) {
			return;
		}
		Material newMate = genBrandMaterial(info);
		if (newMate == null) {
			return;
		}
		// With old code "A01", sub code "1" and brand clone sub code "2", the expression is
		// "[A01_1]|[A01_2]".
		String adjExpr = createAdjExpr(material, newMate);
		
		applyAdjustToQuota(quotas, adjExpr);
		// The containing materials are handled after the direct quotas; each gets its own clone
		// and expression built from newMate.
		applyAdjustToBCPMaterial(rootIdPath, material, bcpMaterials, newMate);
		project.calc();
	}

	/**
	 * 生成品牌材料
	 * @param info
	 */
	public Material genBrandMaterial(ChangeInfo info) {
		Material source = info.getMaterial();
		BrandDataModel model = info.getBrand();
		if (source == null || model == null) {
			return null;
		}
		if (!(source.getOwner() instanceof MaterialList)) {
			return null;
		}
		MaterialList materialList = (MaterialList) source.getOwner();
		IBaseItem owner = materialList.getOwner();
		// The clone is marked ProjectMate and shares the child materials of the source, each with
		// its computed quantity expression copied.
		Material brandMaterial = cloneMaterial(source);
		// Only when the source already has a non-empty range set does the clone get the source's
		// entries that lie under the target range path.
		if (MaterialUtil.isSysCustomMate(source) && !info.isApplyNameAndSpec() && !isRangeEmpty(source)) {
			addApplyRange(source, brandMaterial, getApplyRange(info.getRange(), info.getCurItem()));
		}
		// A list whose owner is not a Project takes the false branch, so the brand's before-tax
		// price string is read instead of its after-tax one.
		updatePropertyBy(brandMaterial, info.isApplyNameAndSpec(), model, owner instanceof Project ? ((Project) owner).isUseBeforeTaxPrice() : false);
		
		// Code and mate code are copied, but a fresh sub code is drawn, so the pair code_subCode
		// in adjustment expressions tells the clone from the source.
		fillMateCode(materialList, source, brandMaterial);
		
		materialList.addMate(brandMaterial);
		return brandMaterial;
	}
	
	/**
	 * The list generates the sub code from the shared code, so this must run before addMate and
	 * before any expression is built.
	 */
	private void fillMateCode(MaterialList materialList, Material source, Material brand) {
		brand.setCode(source.getCode());
		brand.setMateCode(source.getMateCode());
		brand.setSubCode(materialList.genSubCode(source.getCode()));
	}

	/**
	 * Writes brand data onto a material: name and spec only when asked, market price always, and
	 * the other-tax price with a rate derived from the two prices. It then makes containing
	 * materials recompute and replaces the Brand object with one built from trade mark and
	 * factory.
	 */
	private void updatePropertyBy(Material material, boolean needsApplyNameAndSpec, BrandDataModel model, boolean isUseBeforeTaxPrice) {
		if (needsApplyNameAndSpec) {
			material.setName(model.getMaterialName());
			material.setMspec(model.getSpec());
		}
		// Setting a price turns type "CB" into "CS", the same rule the "jg" branch of
		// doModifyMateProp applies.
		if ("CB".equals(material.getRCJType())) {
			material.setRCJType("CS");
		}
		material.setMarketPrice(model.getPrice());
		if (isUseBeforeTaxPrice) {
			String shValue = model.getPriceStr();
			double zzsRate = 0D;
			// A zero price leaves the rate at 0 so no division by zero happens. Example: price 100
			// and price string "113" give (113 / 100 - 1) * 100 = 13 before rounding.
			if (!NumberUtil.doubleIsZero(model.getPrice())) {
				zzsRate = FuncMath.roundFloatTo(((Double.valueOf(shValue) / model.getPrice()) - 1) * 100D, 0);
			}
			material.setATMarketPrice_zzsRate(Double.valueOf(shValue), zzsRate);
		} else {
			String sqValue = model.getBeforeTaxPrice();
			// Only a numeric, non-zero before-tax string is used. Example: price 113 and
			// before-tax "100" give a rate of 13. Otherwise the material keeps its previous
			// before-tax price and rate.
			if (NumberUtil.isDouble(sqValue) && !NumberUtil.doubleIsZero(Double.valueOf(sqValue))) {
				double zzsRate = FuncMath.roundFloatTo(((model.getPrice() / Double.valueOf(sqValue)) - 1) * 100D, 0);
				material.setbTMarketPrice(Double.valueOf(sqValue));
				material.setZzsRate(zzsRate);
			}
		}
		calcBCMaterial(material);
		// A new Brand replaces any existing one, so earlier brand fields not set here are dropped.
		Brand brand = new Brand();
		brand.setTradeMark(model.getTradeMark());
		brand.setFactory(model.getFactory());
		material.setBrand(brand);
	}
	
	/**
	 * For every material that holds newMate as a Content row, clears that row's calced flag and
	 * recalculates the holder's market price, so composite prices follow the new child price.
	 * Observers that are not Content, or whose owner is a quota, are skipped.
	 */
	private void calcBCMaterial(Material newMate) {
		List<IMessage> observerList = newMate.getObserverList();
		for (IMessage msg : observerList) {
			if (!(msg instanceof Content)) {
				continue;
			}
			Content obCont = (Content) msg;
			if (obCont.getOwner() instanceof Material) {
				Material owner = (Material) obCont.getOwner();
				obCont.setCalced(false);
				owner.calcMarketPrice();
			}
		}
	}

	/**
	 * For each containing material, finds its quotas inside rootIdPath and redirects them to a
	 * clone of the container in which the old child is replaced by newMate.
	 */
	private void applyAdjustToBCPMaterial(String rootIdPath, Material material, List<Material> bcpMaterials,
			Material newMate) {
		// The material's owner is cast to MaterialList, which is where the container clones are
		// created.
		MaterialList list = (MaterialList) material.getOwner();
		for (Material ownMate : bcpMaterials) {
			List<Content> bcpContentList = getContents(ownMate.getObserverList());
			if (CollectionUtil.isEmpty(bcpContentList)) {
				continue;
			}
			String bcpAdjExpr = null;
			for (Content bcpCont : bcpContentList) {
				IBaseItem bcpOwner = bcpCont.getOwner();
				if (bcpOwner instanceof Quota && bcpCont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) bcpOwner;
					// The container clone is created lazily at the first in-range quota, so
					// containers with no quota in range produce no clone, and one clone serves all
					// of a container's quotas.
					if (bcpAdjExpr == null) {
						Material newOwnMate = cloneMaterialWithChildrenReplace(list, ownMate, material, newMate);
						bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
					}
					doAdjust(quota, bcpAdjExpr);
				}
			}
		}
	}

	private void applyAdjustToQuota(List<Quota> quotas, String adjExpr) {
		for (Quota quota : quotas) {
			doAdjust(quota, adjExpr);
		}
	}

	/**
	 * Adds one adjustment expression to a quota, runs it, then sends a down and an up calc
	 * notification.
	 */
	private void doAdjust(Quota quota, String adjExpr) {
		// The adjust list is created on demand because quotas may not have one yet.
		if (quota.getQuotaAdjustList() == null) {
			quota.setQuotaAdjustList(new QuotaAdjustList());
		}
		// A BusinessException from adding or running the adjustment is ignored here, and the
		// notifications below still run.
		try {
			quota.getQuotaAdjustList().addAdjust(adjExpr, null, null);
			quota.doAdjust();
		} catch (BusinessException e) {
		}
		quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
		quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
	}
	
	/**
	 * 克隆出一个新材料及其明细
	 */
	private Material cloneMaterial(Material orgMate) {
		Material newMate = new Material();
		newMate.assign(orgMate);
		newMate.setMateSrc(MateSource.ProjectMate);
		if (orgMate.hasChildren()) {
			for (BaseItem bItem : orgMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			// The market price is recomputed from the copied rows; a material without children
			// keeps the copied price.
			newMate.calcMarketPrice();
			return newMate;
		}
		return newMate;
	}
	
	/**
	 * 判断是否需要修改材料编码
	 */
	public boolean needsChangeCode(Material material, String modifyProp) {
		if(material!=null&&needsChangeCode(modifyProp)){
			//判断材料是否修改过主属性
			return !material.isMateContainFlag("MPMODIFIED");
		}
		return false;
	}
	/**
	 * 范围应用修改系统材料属性
	 * <br>费用行修改材料专用
	 * @param mate
	 * @param property
	 * @param value
	 * @param currentItem
	 * @param range
	 */
	public Material modifyRangeSysMateProp(Material mate, String property, String value,
			BaseItem currentItem, ApplyRange range) {
		
		// The material's root is cast to Project, so mate must be attached to a project tree.
		Project project = (Project) mate.getRoot();
		MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
		
		//自动编码逻辑
		String newMateCode = getMateCode(mate, currentItem);
		modifyInfo.modifyCode(newMateCode);
		
		modifyInfo.property(property, value);
		modifyInfo.range(range);
		
		// Passing true asks genQuotaAdjExpr to follow containing materials as well as direct
		// quotas.
		Material modifyMate = modifyRangeMateProp(mate, currentItem, modifyInfo, true);
		
		// Price and supplier edits keep the clone's props; any other edit clears them with
		// clearUnwantedProps.
		if(!(isModifyPriceProv(property))){
			clearUnwantedProps(modifyMate);
		}
		
		// 注册已生成的材料编码
		MateCodeUtil.registerExtraNumber(project, newMateCode);
		
		return modifyMate;
	}

	/**
	 * Same as the two-argument form with needAddRange true, so in-place project edits extend the
	 * material's range set.
	 */
	public Material modifyRangeMateProp(MaterialConfig config) {
		return modifyRangeMateProp(config, true);
	}
	/**
	 * 范围应用修改材料属性
	 * @param config
	 * @param needAddRange
	 */
	public Material modifyRangeMateProp(MaterialConfig config, boolean needAddRange) {
		Material mate = config.getMate();
		BaseItem curItem = config.getCostItem();
		ApplyRange range = config.getRange();
		String prop = config.getProp();
		String expectValue = config.getValue();
		boolean changeBCPContent = config.isApplyToBCP();
		String rootIdPath = getRootIdPath(curItem, range);
		String rangePath = getApplyRange(range, curItem);
		if (range == ApplyRange.COMPONENT) {
			// If only GJ content refers to the material it is edited in place; otherwise
			// modifyGJContainMate clones it and swaps it inside the GJ materials.
			if (MaterialUtil.onlyReGJContent(mate)) {
				doModifyMateProp(mate, prop, expectValue);
				return mate;
			} else {
				return modifyGJContainMate(mate, prop, expectValue);
			}
		} 
		
		if (MaterialUtil.isSysCustomMate(mate) && MaterialUtil.hasConstract(mate)) {
			return modifyMateByConstract(mate, curItem, range, prop, expectValue, changeBCPContent);
		}
		
		// For a price or supplier change at project, sub-project or unit-project range, an
		// existing material with the same main properties and the new value is reused instead of
		// cloning. The first match wins, and only when the config allows reuse of same materials.
		if (isModifyPriceProv(prop) && isUpUnitPrj(range) && MaterialUtil.isSysCustomMate(mate)) {
			List<Material> materials = getMaterialsByMainPro(mate, expectValue, prop);
			// The list from getMaterialsByMainPro can include mate itself (when its own value
			// already matches) and materials with GJ content; both are dropped.
			removeUselessMaterial(materials, mate);
			if (!CollectionUtil.isEmpty(materials) && config.isCitySameMate()) {
				Material material = materials.get(0);
				config.setNewMate(material);
				changeMate(config, needAddRange);
				return material;
			}
		}

		if (MaterialUtil.isSysCustomMate(mate) && MaterialUtil.hasReGJContent(mate)) {
			// && binds tighter than ||, so this reads (price/supplier at unit-or-higher) or
			// PROJECT range, and both go to modifyMateWithOutBCP.
			if (isModifyPriceProv(prop) && isUpUnitPrj(range) || range == ApplyRange.PROJECT) {
				return modifyMateWithOutBCP(mate, curItem, range, prop, expectValue);
			} else {
				Material newMate = cloneMaterialWithChildren(mate);
				doModifyMateProp(newMate, prop, expectValue);
				
				// The clone's range entry is curItem's own ID path, with no trailing ".".
				newMate.addApplyRange(getIdPath(curItem));
				List<Content> contentList = getContents(mate.getObserverList());
				if (CollectionUtil.isEmpty(contentList)) {
					return mate;
				}
				Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, curItem, contentList,
						rootIdPath, changeBCPContent);
				
				runQuotaAdjusts(quotaAdjExprTuple);
				
				return newMate;
			}
		} else if (range == ApplyRange.PROJECT && (MaterialUtil.isSysCustomMate(mate) || !isModifyPriceProv(prop))) {
			doModifyMateProp(mate, prop, expectValue);
			//修改价格或供货商且材料适用范围不为空时，为材料增加当前范围
			if (isModifyPriceProv(prop) && !isRangeEmpty(mate) && needAddRange) {
				mate.addApplyRange(rangePath);
				sysBCPApplyRange(mate, rangePath);
			}
			return mate;
		} else if (isModifyPriceProv(prop) && isUpUnitPrj(range) && MaterialUtil.isSysCustomMate(mate)
				&& !changeBCPContent && isConsistOfBCP(mate)) {
			return modifyMateWithOutBCP(mate, curItem, range, prop, expectValue);
		} else if(isModifyPriceProv(prop) && isRangeEmpty(mate) && MaterialUtil.isSysCustomMate(mate)){
			// 适用范围为空时直接修改材料
			doModifyMateProp(mate, prop, expectValue);
			calc(curItem);
			return mate;
		} else if (isUpUnitPrj(range) && isModifyPriceProv(prop) && MaterialUtil.isSysCustomMate(mate)) {
			// The range's own item (project, sub-project or unit project) decides whether
			// doModifyUpUnitPrj edits in place or clones.
			CostItem costItem = getCostItemByRange(range, curItem);
			Material material = doModifyUpUnitPrj(mate, costItem, prop, expectValue, rangePath);
			material.addApplyRange(rangePath);
			return material;
		} else if (range == ApplyRange.PROJECT && !MaterialUtil.isSysCustomMate(mate)) {
			doModifyMateProp(mate, prop, expectValue);
			return mate;
		}
		// From here on the case is a range below unit project, or a non-system material at
		// sub-project or unit-project range, and the fallback clone-and-redirect path is used.
		if (curItem == null) {
			return mate;
		}
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return mate;
		}
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return mate;
		}
		Material newMate = null;
		// The same reuse lookup as above, but also for non-system materials, since the earlier
		// lookup required a system custom material at a unit-or-higher range.
		if (isModifyPriceProv(prop)) {
			List<Material> materials = getMaterialsByMainPro(config.getMate(), config.getValue(),
					config.getProp());
			removeUselessMaterial(materials, config.getMate());
			if (!CollectionUtil.isEmpty(materials) && config.isCitySameMate()) {
				newMate = materials.get(0);
			}
		}
		if (newMate == null) {
			newMate = cloneMaterialWithChildren(mate);
			doModifyMateProp(newMate, prop, expectValue);
		}
		// A reused material also gets curItem's path added, so its range set grows with each
		// reuse.
		newMate.addApplyRange(getIdPath(curItem));

		Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, curItem, contentList, rootIdPath,
				changeBCPContent);
		
		runQuotaAdjusts(quotaAdjExprTuple);
		
		return newMate;
	}
	
	/**
	 * Always clones the material, keeps its source, and records curItem's path on the clone. A
	 * price or supplier change at unit-or-higher range rebinds through MaterialUtil.changeMate;
	 * other cases redirect the quotas under curItem's path by adjustment expressions.
	 */
	private Material modifyMateByConstract(Material mate, BaseItem curItem, ApplyRange range, String prop, String expectValue,
			boolean changeBCPContent) {
		List<Content> contentList;
		contentList = getContents(mate.getObserverList());
		Material newMate = cloneMaterialWithChildren(mate);
		doModifyMateProp(newMate, prop, expectValue);
		newMate.setMateSrc(mate.getMateSrc());
		String rangeIdPath = getIdPath(curItem);
		newMate.addApplyRange(rangeIdPath);
		if (isModifyPriceProv(prop) && isUpUnitPrj(range)) {
			MaterialUtil.changeMate(mate, newMate, rangeIdPath);
			return newMate;
		}
		if (CollectionUtil.isEmpty(contentList)) {
			return newMate;
		}

		Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, curItem, contentList,
				new StringBuilder(String.valueOf(rangeIdPath)).append(".").toString(), changeBCPContent);

		runQuotaAdjusts(quotaAdjExprTuple);
		return newMate;
	}

	/** 只引用了构件级联动本身的materialList **/
	public Material modifyGJContentMate(Material mate, String prop, String value, String ownerDispCode) {
		if (onlyCiteGJContent(mate, ownerDispCode)) {
			doModifyMateProp(mate, prop, value);
			return mate;
		} else {
			Material newMate = cloneMaterialWithChildren(mate);
			doModifyMateProp(newMate, prop, value);
			return newMate;
		}
	}

	/**
	 * True with at most one observer. With exactly two, both must be Content rows in
	 * ComponentQuota objects that are detached (null root) or whose owning material's display code
	 * equals ownerDispCode. Example: one detached and one matching gives count 2 and true. A
	 * non-Content observer lowers the count and gives false, and three or more observers give
	 * false.
	 */
	private boolean onlyCiteGJContent(Material mate, String ownerDispCode) {
		List<IMessage> observerList = mate.getObserverList();
		if (observerList.size() <= 1) {
			return true;
		} else if (observerList.size() == 2) {
			int count = 0;
			for (IMessage iMessage : observerList) {
				if (iMessage instanceof Content) {
					Content content = (Content) iMessage;
					IBaseItem owner = content.getOwner();
					if (!(owner instanceof ComponentQuota)) {
						return false;
					}
					ComponentQuota quota = (ComponentQuota) owner;
					IBaseItem root = quota.getRoot();
					if (root == null) {
						count++;
					} else {
						IBaseItem quotaOwner = quota.getOwner();
						if (quotaOwner instanceof Material) {
							String dispCode = ((Material) quotaOwner).getDispCode();
							if (StringUtil.sameStr(dispCode, ownerDispCode)) {
								count++;
							}
						}

					}
				}
			}
			if (count == 2) {
				return true;
			}
			return false;
		}
		return false;
	}

	/** 去除idPath及其子级的范围id **/
	public void removeApplyRange(Material mate, String idPath) {
		Set<String> set = mate.getApplyRange();
		if (CollectionUtil.isEmpty(set)) {
			return;
		}
		String rangePath = genIDPath(idPath);
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String range = genIDPath(it.next());
			if (range.startsWith(rangePath)) {
				it.remove();
			}
		}
	}

	/**
	 * Adds "." unless it is already there. An empty string gives ".", and null gives "null."
	 * because String.valueOf is used.
	 */
	public String genIDPath(String idPath) {
		if (!StringUtil.isStringEmptyOrNull(idPath) && idPath.endsWith(".")) {
			return idPath;
		}
		return new StringBuilder(String.valueOf(idPath)).append(".").toString();
	}
	
	/**
	 * 单位工程及以上范围修改材料属性，必要时克隆材料
	 * @param mate
	 * @param baseItem
	 * @param prop
	 * @param value
	 * @param idPath
	 * @return
	 */
	public Material doModifyUpUnitPrj(Material mate, BaseItem baseItem, String prop, String value, String idPath) {
		String rangeIdPath = getIdPath(baseItem);
		if(isRefMateSelf(mate, baseItem) && !isRefOtherObject(mate, genIDPath(rangeIdPath))) {
			doModifyMateProp(mate, prop, value);
			sysBCPApplyRange(mate, rangeIdPath);
			return mate;
		}
		Material newMate = cloneMaterialWithChildren(mate);
		doModifyMateProp(newMate, prop, value);
		newMate.setMateSrc(mate.getMateSrc());
		
		//1.替换材料关系
		MaterialUtil.changeMate(mate, newMate, idPath);
		addApplyRange(mate, newMate, rangeIdPath);
		
		//2.去掉原有范围
		removeApplyRange(mate, rangeIdPath);
		return newMate;
	}
	
	/**
	 * isRefOtherObject:材料id引用了除了节点id之外的其他id<br>
	 * 
	 * @param mate
	 * @param idPath
	 * @return
	 */
	public boolean isRefOtherObject(Material mate, String idPath) {
		List<IMessage> observers = mate.getObserverList();
		if (CollectionUtil.isEmpty(observers)) {
			return false;
		}
		if (observers.size() == 1) {
			return false;
		}
		for (IMessage iMessage : observers) {
			if (iMessage instanceof Quota) {
				if (isRefOtherObject(((Quota) iMessage).getIDPath(), idPath)) {
					return true;
				}
			} else if (iMessage instanceof Content) {
				Content content = (Content) iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota) {
					if (isRefOtherObject(((Quota) owner).getIDPath(), idPath)) {
						return true;
					}
				} else if (owner instanceof Material) {
					if (isRefOtherObject((Material) owner, idPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when idPath does not start with currentIDPath; callers pass a current path that already
	 * ends with ".".
	 */
	private boolean isRefOtherObject(String idPath, String currentIDPath) {
		if (!idPath.startsWith(currentIDPath)) {
			return true;
		}
		return false;
	}

	/**
	 * getIdPath:获取范围id<br>
	 * 
	 * @param curItem
	 * @return
	 */
	public String getIdPath(IBaseItem curItem) {
		if (!(curItem instanceof CostItem)) {
			return "";
		}
		return ((CostItem) curItem).getIDPath();
	}

	/**
	 * 修改范围应用 BCP成员材料
	 * 
	 * @param congfig
	 *            全部配置信息
	 */
	public void modifyRangeBCPMate(MaterialConfig congfig) {
		CostItem curItem = congfig.getCostItem();
		Material orgMate = congfig.getMate();
		Material newMate = congfig.getNewMate();
		if (curItem == null || orgMate == null || newMate == null) {
			return;
		}

		IBaseItem root = curItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}

		String rangeIdPath = getApplyRange(congfig.getRange(), curItem);
		Project project = (Project) curItem.getRoot();

		if (congfig.getRange() == ApplyRange.PROJECT) {
			// 处理项目应用範圍
			modifyRangeProjectBCPMate(congfig, project);
			// After the project-level rewrite, a non-empty range set gets the project path when
			// prices changed.
			if (congfig.isModifyBCPPrice() && !isRangeEmpty(orgMate)) {
				orgMate.addApplyRange(rangeIdPath);
			}
			return;
		}

		String rootIdPath = getRootIdPath(curItem, congfig.getRange());
		if (isUpUnitPrj(congfig.getRange()) && congfig.isModifyBCPPrice() && MaterialUtil.isSysCustomMate(orgMate)) {
			modifyPriceRangeBCPMate(congfig, project, rangeIdPath);
			return;
		}

		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return;
		}
		List<Content> contentList = getContents(orgMate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return;
		}

		newMate.addApplyRange(rangeIdPath);

		String adjExpr = null;
		// For SYSMate originals the old side of the expression has no sub code. Example:
		// "[A01]|[A01_2]" against "[A01_1]|[A01_2]" from createAdjExpr.
		if (orgMate.getMateSrc() == MateSource.SYSMate) {
			adjExpr = new StringBuilder("[").append(orgMate.getCode()).append("]|[").append(newMate.getCode())
					.append('_').append(newMate.getSubCode()).append(']').toString();
		} else {
			adjExpr = createAdjExpr(orgMate, newMate);
		}
		List<Quota> quotaList = new ArrayList<Quota>();
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (!(owner instanceof Quota) || !cont.getIDPath().startsWith(rootIdPath)) {
				continue;
			}

			Quota quota = (Quota) owner;

			if (quota.getQuotaAdjustList() == null) {
				quota.setQuotaAdjustList(new QuotaAdjustList());
			}
			// Every adjustment is queued first and the quotas are run only afterwards; a
			// BusinessException from doAdjust is ignored for that quota.
			quota.getQuotaAdjustList().addAdjust(adjExpr, null, null);
			quotaList.add(quota);
		}
		if (!quotaList.isEmpty()) {
			for (Quota quota : quotaList) {
				try {
					quota.doAdjust();
				} catch (BusinessException e) {
				}
			}
		}
		project.calc();
	}

	/**
	 * Does nothing when no Content refers to orgMate; otherwise the material list copies the
	 * component children and the project is recalculated.
	 */
	public void modifyGJMate(Material orgMate, Material newMate) {
		Project project = (Project) orgMate.getRoot();
		List<Content> contentList = getContents(orgMate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return;
		}
		cloneGJMateChildren(project, orgMate, newMate);
		project.calc();
	}
	
	private void cloneGJMateChildren(Project project, Material orgMate, Material newMate){
		MaterialList mateList = project.getMaterialList();
		mateList.cloneComponentMate(orgMate, newMate);
	}

	/**
	 * 范围应用修改 BCP成员材料，处理 项目应用范围
	 * 
	 * @param congfig
	 *            全部配置信息
	 * @param project
	 */
	private void modifyRangeProjectBCPMate(MaterialConfig congfig, Project project) {
		Material orgMate = congfig.getMate();
		Material newMate = congfig.getNewMate();
		if (!congfig.isModifyBCPPrice()) {
			orgMate.clear();
			List<Content> contList = TypeCastUtil.filterAndCastToType(newMate.getChildren(), Content.class);
			for (Content orgCont : contList) {
				Content newCont = new Content();
				orgMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			orgMate.calcMarketPrice();
			orgMate.setMateSrc(MateSource.ProjectMate);
		} else {
			// 匹配其子级
			changeBCPMateChildren(orgMate, newMate, project.getIDPath());
		}
		project.getMaterialList().delete(newMate);
		project.calc();
	}

	/**
	 * 范围应用修改 克隆新的BCP成员材料，处理 除开项目应用范围
	 * 
	 * @param congfig
	 *            全部配置信息
	 * @param project
	 * @param rangePath
	 * @return 返回复制的材料
	 */
	private Material modifyPriceRangeBCPMate(MaterialConfig congfig, Project project, String rangePath) {
		Material orgMate = congfig.getMate();
		Material newMate = congfig.getNewMate();
		if(isRefMateSelf(orgMate, rangePath) && !isRefOtherObject(orgMate, genIDPath(rangePath))){
			orgMate = changeBCPMateChildren(orgMate, newMate, rangePath);
			if (!isRangeEmpty(orgMate)) {
				orgMate.addApplyRange(rangePath);
			}
			orgMate.notify(orgMate, IMessage.MsgType.UPMSG_TYPE);
			project.getMaterialList().delete(newMate);
			return orgMate;
		}
		Material cloneMate = cloneMaterialWithChildren(orgMate);
		cloneMate.setMateSrc(orgMate.getMateSrc());
		
		// 更改业务关系，去掉旧有范围
		MaterialUtil.changeMate(orgMate, cloneMate, rangePath);
		addApplyRange(orgMate, cloneMate, rangePath);
		cloneMate.addApplyRange(rangePath);
		removeApplyRange(orgMate, rangePath);
		cloneMate = changeBCPMateChildren(cloneMate, newMate, rangePath);
		cloneMate.notify(cloneMate, IMessage.MsgType.UPMSG_TYPE);
		project.getMaterialList().delete(newMate);
		project.calc();
		return cloneMate;
	}

	/**
	 * For each child of orgMate, scans newMate's children: the scan stops at a child with the same
	 * display code or the same material. Before that, any new child whose code is a prefix of the
	 * old child's code takes over the old child's users within rangePath. Example: old child
	 * "A0102" and new child "A01" with a different display code trigger changeMate. Then orgMate's
	 * rows are rebuilt from newMate's rows.
	 */
	private Material changeBCPMateChildren(Material orgMate, Material newMate, String rangePath) {
		List<Content> orgList = TypeCastUtil.filterAndCastToType(orgMate.getChildren(), Content.class);
		List<Content> contList = TypeCastUtil.filterAndCastToType(newMate.getChildren(), Content.class);
		for (Content orgCont : orgList) {
			Material mate1 = orgCont.getMaterial();
			if (mate1 == null)
				continue;
			for (Content newCont : contList) {
				Material mate2 = newCont.getMaterial();
				if (StringUtil.sameStr(newCont.getDispCode(), orgCont.getDispCode()) || mate1 == mate2) {
					break;
				} else if (mate2 != null && mate1.getCode().startsWith(mate2.getCode())) {
					// 编码前缀相同的材料，替换业务关系
					MaterialUtil.changeMate(mate1, mate2, rangePath);
				}
			}
		}
		// The rows are cleared and rebuilt, so orgMate's final composition always equals
		// newMate's, whatever matched above.
		orgMate.clear();
		for (Content orgCont : contList) {
			Content newCont = new Content();
			orgMate.add(newCont);
			newCont.setMaterial(orgCont.getMaterial());
			newCont.setQtyExpr(orgCont.getCalcQtyExp());
		}
		orgMate.calcMarketPrice();
		return orgMate;
	}

	/**
	 * 是否为CS或CZ类型材料
	 * 
	 * @param mate
	 * @return
	 */
	public boolean isCSOrCZMate(Material mate) {
		if (!"CS".equals(mate.getRCJType()) && !"CZ".equals(mate.getRCJType())) {
			return false;
		}
		return true;
	}

	/**
	 * 修改系统材料相应的主属性
	 * @param mate
	 * @param prop
	 * @param expectValue
	 */
	public void doModifyMateProp(Material mate, String prop, String expectValue) {
		boolean isZC2CorC2ZC = false;
		
		if ("mc".equals(prop)) {
			mate.setName(expectValue);
		} else if ("gg".equals(prop)) {
			mate.setMspec(expectValue);
		} else if ("dw".equals(prop)) {
			modifyMateUnit(mate, expectValue);
		} else if ("rcj".equals(prop)) {
			String newType = MaterialTypeUtil.getRCJType(expectValue);
			// The switch is checked against the old type before it is overwritten, and it exempts
			// the material from the source change and prop clearing below.
			isZC2CorC2ZC = isRCJTypeZC2CorC2ZC(mate.getRCJType(), newType);
			
			mate.setRCJType(newType);
		} else if ("jg".equals(prop)) {
			try {
				// A non-numeric price returns here, so nothing is changed, marked or notified.
				double expect = Double.valueOf(expectValue);
				mate.setMarketPrice(expect);
				if ("CB".equals(mate.getRCJType())) {
					mate.setRCJType("CS");
				} else if (StringUtil.sameStrIgnoreCase("G", mate.getRCJType())) {
					mate.setRCJType("C");
				}
			} catch (NumberFormatException e) {
				return;
			}
		} else if ("gf".equals(prop)) {
			mate.setMateProvName(expectValue);
		} else if ("jgWasteRate".equals(prop)) {
			double expect = Double.valueOf(expectValue);
			// The waste rate is passed through FuncMath.roundFloatTo with -5 before it is stored.
			double value = FuncMath.roundFloatTo(expect,-5);
			mate.setJgWasteRate(value);
		}else if("notCalcJGWaste".equals(prop)) {
			Boolean expect = Boolean.valueOf(expectValue);
			mate.setNotCalcJGWaste(expect);
		} else if ("material.brand.tradeMark".equals(prop)) {
			setTradeMark(mate, expectValue);
		} else if ("material.brand.factory".equals(prop)) {
			setFactory(mate, expectValue);
		}
		
		if (!"jg".equals(prop) && !"gf".equals(prop) 
				&& !"jgWasteRate".equals(prop) && !"notCalcJGWaste".equals(prop) && !isZC2CorC2ZC) {
			mate.setMateSrc(MateSource.ProjectMate);
			changeBCPMateSrc(mate);
		}
		if (!isModifyPriceProv(prop) && !"jgWasteRate".equals(prop) && !"notCalcJGWaste".equals(prop) && !isZC2CorC2ZC) {
			clearUnwantedProps(mate);
		}
		mate.notify(mate, IMessage.MsgType.UPMSG_TYPE);
	}
	
	/** 人材机类型 Z 与 C 之间的转换 **/
	private boolean isRCJTypeZC2CorC2ZC(String oldType, String newType) {
		if (StringUtil.sameStr(oldType, "Z") && StringUtil.sameStr(newType, "C") 
				|| StringUtil.sameStr(oldType, "C") && StringUtil.sameStr(newType, "Z")) {
			return true;
		}
		return false;
	}

	/**
	 * An empty value on a material with no brand does nothing; otherwise a Brand is created if
	 * needed and the factory is written only when it differs.
	 */
	private void setFactory(Material material, String value) {
		if (StringUtil.isStringEmptyOrNull(value) && material.getBrand() == null) {
			return;
		}
		String factory = StringUtil.getStringWhetherNull(value);
		Brand brand = material.getBrand();
		if (brand == null) {
			brand = new Brand();
			material.setBrand(brand);
		}

		if (!factory.equals(brand.getFactory())) {
			brand.setFactory(factory);
		}
	}

	/**
	 * Same rules as setFactory, applied to the trade mark.
	 */
	private void setTradeMark(Material material, String value) {
		if (StringUtil.isStringEmptyOrNull(value) && material.getBrand() == null) {
			return;
		}
		String tradeMark = StringUtil.getStringWhetherNull(value);
		Brand brand = material.getBrand();
		if (brand == null) {
			brand = new Brand();
			material.setBrand(brand);
		}

		if (!tradeMark.equals(brand.getTradeMark())) {
			brand.setTradeMark(tradeMark);
		}
	}

	/**
	 * Marks every material that holds mate as a Content row as ProjectMate; quota owners are left
	 * alone.
	 */
	private void changeBCPMateSrc(Material mate) {
		List<Content> contents = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}
		for (Content content : contents) {
			if (content.getOwner() instanceof Material) {
				Material mateOwn = (Material) content.getOwner();
				mateOwn.setMateSrc(MateSource.ProjectMate);
			}
		}
	}

	/**
	 * A change between a percent unit and a non-percent unit freezes each user's quantity. The
	 * current computed quantity is saved, the row is zeroed, the unit and quantities are reset,
	 * and the saved value is written back as a literal expression. Other unit changes only set the
	 * unit.
	 */
	private void modifyMateUnit(Material mate, String value) {
		boolean doQtyChange = canDoQtyChange(mate, value);
		if (!doQtyChange) {
			mate.setCalcUnit(value);
			return;
		}
		List<Content> contents = getContents(mate.getObserverList());
		// The array is indexed in the same order as contents, and modifyContentQtyExpr relies on
		// that order.
		double[] oldQty = new double[contents == null ? 0 : contents.size()];
		if (!CollectionUtil.isEmpty(contents)) {
			for (int i = 0; i < contents.size(); i++) {
				Content content = contents.get(i);
				oldQty[i] = content.getCalcQty();
				content.setQtyExpr("0");
				content.setTotal(0D);
			}
		}
		mate.setCalcUnit(value);
		mate.clearQty();
		if (!CollectionUtil.isEmpty(contents)) {
			modifyContentQtyExpr(mate, contents, oldQty);
		}
	}

	/**
	 * Exclusive or: true only when exactly one of the current unit and the new unit is percent.
	 * "%" to "m" gives true, "m" to "kg" gives false, and "%" to "％" gives false.
	 */
	private boolean canDoQtyChange(Material mate, String value) {
		return mate.isPercentMaterial() ^ isPercentMate(value);
	}

	public List<Content> getContents(List<IMessage> obList) {
		return TypeCastUtil.filterAndCastToType(obList, Content.class);
	}

	/**
	 * 修改消耗量设置表达式
	 * @param mate
	 * @param contents
	 * @param oldQty
	 */
	private void modifyContentQtyExpr(Material mate, List<Content> contents, double[] oldQty) {
		int qtyDec = 6;
		Project project = (Project) mate.getOwnerItemByClass(Project.class);
		if (project != null) {
			qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		}
		for (int i = 0; i < contents.size(); i++) {
			contents.get(i).setQtyExpr(FormatUtil.roundDecimal(oldQty[i], qtyDec));
		}
	}

	/**
	 * 克隆材料，包括明细数据
	 * @param orgMate
	 * @return
	 */
	public Material cloneMaterialWithChildren(Material orgMate) {
		if (!(orgMate.getOwner() instanceof MaterialList)) {
			return null;
		}
		MaterialList mateList  = (MaterialList) orgMate.getOwner();
		Material newMate = mateList.cloneMaterialNoChildren(orgMate);
		if (orgMate.hasChildren()) {
			if (!MaterialUtil.isGJMaterial(orgMate)) {
				for (BaseItem bItem : orgMate.getChildren()) {
					Content orgCont = (Content) bItem;
					Content newCont = new Content();
					newMate.add(newCont);
					newCont.setMaterial(orgCont.getMaterial());
					newCont.setQtyExpr(orgCont.getCalcQtyExp());
				}
				newMate.calcMarketPrice();
			} else {
				mateList.cloneComponentMate(newMate, orgMate);
			}
		}
		// 设置新材料序号
		newMate.setSortIndex(orgMate.getSortIndex() + 1);
		// 重置后续材料序号
		mateList.reSetMateSortIndexAfterInsertAMate(orgMate.getSortIndex(), newMate);
		return newMate;
	}

	/**
	 * 克隆材料修改属性
	 * @param mate
	 * @param curItem
	 * @param info
	 * @param changeBCPContent
	 * @return
	 */
	public Material modifyRangeMateProp(Material mate, BaseItem curItem, MaterialModifyInfo info,
			boolean changeBCPContent) {
		if (curItem == null || info == null) {
			return null;
		}
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return mate;
		}
		ApplyRange range = info.getRange();
		String rootIdPath = getRootIdPath(curItem, range);
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return mate;
		}
		Project project = (Project) curItem.getRoot();
		
		MaterialList materialList = project.getMaterialList();
		Material newMate = cloneMaterialByInfo(mate, materialList, info);
		
		newMate.addApplyRange(getIdPath(curItem));

		Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, curItem, contentList, rootIdPath,
				changeBCPContent);
		
		runQuotaAdjusts(quotaAdjExprTuple);
		
		return newMate;
	}

	/**
	 * Like the clone path of modifyRangeMateProp, but it returns the quota/expression pairs
	 * without running them; the caller passes them to runQuotaAdjusts. Returns null when there is
	 * no item, no range root or no Content observer.
	 */
	public Tuples<Quota, String> modifyRangeOtherMate(Material mate, BaseItem baseItem, String prop,
			String value, ApplyRange range, boolean changeBCPContent) {
		if (baseItem == null) {
			return null;
		}
		String rootIdPath = getRootIdPath(baseItem, range);
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return null;
		}
		
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return null;
		}
		
		Material newMate = cloneMaterialWithChildren(mate);
		boolean isZC2CorC2ZC = false;
		if("rcj".equals(prop)) {
			String newType = MaterialTypeUtil.getRCJType(value);
			// A Z/C switch on a SYSMate original keeps the clone as SYSMate: doModifyMateProp sees
			// the same switch on the clone and skips setting ProjectMate.
			isZC2CorC2ZC = isRCJTypeZC2CorC2ZC(newMate.getRCJType(), newType) && mate.getMateSrc() == MateSource.SYSMate;
		}
		if(isZC2CorC2ZC) {
			newMate.setMateSrc(MateSource.SYSMate);
		}
		
		doModifyMateProp(newMate, prop, value);
		// Props are kept for price or supplier at unit-or-higher range and for the Z/C switch;
		// otherwise the clone's props are cleared a second time after doModifyMateProp.
		if (!(isModifyPriceProv(prop) && isUpUnitPrj(range)) && !isZC2CorC2ZC) {
			clearUnwantedProps(newMate);
		}
		newMate.addApplyRange(getIdPath(baseItem));
		
		Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, baseItem, contentList, rootIdPath,
				changeBCPContent);
		
		return quotaAdjExprTuple;
	}
	
	/**
	 * 项目级应用范围
	 */
	public Material modifyRangeProjectMate(MaterialConfig config, boolean needAddRange) {
		if (config.getCostItem() == null) {
			return config.getMate();
		}
		String rootIdPath = getRootIdPath(config.getCostItem(), config.getRange());
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return config.getMate();
		}
		Material srcMate = config.getMate();
		if (MaterialUtil.isGJMaterial(srcMate)) {
			return modifyGJMateProp(config);
		} else if (isModifyPriceProv(config.getProp()) && MaterialUtil.isSysCustomMate(config.getMate())) {
			return modifyRangeMateProp(config,needAddRange);
		}
		List<Content> contObList = getContents(config.getMate().getObserverList());
		
		if (isModifyPriceProv(config.getProp())) {
			List<Material> materials = getMaterialsByMainPro(config.getMate(), config.getValue(), config.getProp());
			removeUselessMaterial(materials, config.getMate());
			// The matching material is reused by adjustment expression alone; its range set is not
			// changed here.
			if (!CollectionUtil.isEmpty(materials) && config.isCitySameMate()) {
				Material material = materials.get(0);
				Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(config.getMate(), material, config.getCostItem(),
						contObList, rootIdPath, config.isApplyToBCP());
				runQuotaAdjusts(quotaAdjExprTuple);
				return material;
			}
		}
		if (MaterialUtil.hasReGJContent(config.getMate())) {
			return modifyMateWithOutBCP(config.getMate(), config.getCostItem(), config.getRange(),
					config.getProp(), config.getValue());
		} else if (MaterialUtil.hasConstract(config.getMate())) {
			// With COMPONENT, getApplyRange falls to its default and uses the cost item's own ID
			// path.
			return modifyMateWithOutBCP(config.getMate(), config.getCostItem(), ApplyRange.COMPONENT, config.getProp(), config.getValue());
		}
		
		doModifyMateProp(config.getMate(), config.getProp(), config.getValue());
		List<Quota> quotaNeedAdjusts = new ArrayList<Quota>();
		// Each quota is collected once even if it uses the material in several rows.
		genQuotaNeedAdjusts(contObList, rootIdPath, quotaNeedAdjusts);
		doQuotaAdjust(quotaNeedAdjusts, config.getCostItem());
		
		return config.getMate();
	}
	
	/** 构件级联动材料修改 **/
	private Material modifyGJMateProp(MaterialConfig config) {
		Material mate = config.getMate();
		String prop = config.getProp();
		String value = config.getValue();
		doModifyMateProp(mate, prop, value);
		return mate;
	}

	/**
	 * 项目级应用范围
	 */
	public Material modifyRangeProjectMate(MaterialConfig config) {
		return modifyRangeProjectMate(config, true);
	}

	/**
	 * 单位工程及以上范围修改材料价格或供货商
	 * @param config
	 * @return
	 */
	public Material modifyRangeUpUnitPrjMate(MaterialConfig config) {
		Material mate = config.getMate();
		BaseItem baseItem = config.getCostItem();
		String value = config.getValue();
		String prop = config.getProp();
		ApplyRange range = config.getRange();
		boolean changeBCP = config.isApplyToBCP();
		if (baseItem == null) {
			return mate;
		}
		if (!isUpUnitPrj(range)) {
			return mate;
		}
		if (!isModifyPriceProv(prop)) {
			return mate;
		}
		if (!MaterialUtil.isSysCustomMate(mate)) {
			return mate;
		}
		String rootIdPath = getRootIdPath(baseItem, range);
		if (isModifyPriceProv(prop)) {
			List<Material> materials = getMaterialsByMainPro(mate, value, prop);
			removeUselessMaterial(materials, mate);
			if (!CollectionUtil.isEmpty(materials)) {
				Material material = materials.get(0);
				config.setNewMate(material);
				changeMate(config, true);
				return material;
			}
		}
		String rangePath = getApplyRange(range, baseItem);
		if (range == ApplyRange.PROJECT) {
			doModifyMateProp(mate, prop, value);
			if (isModifyPriceProv(prop) && !isRangeEmpty(mate)) {
				mate.addApplyRange(rangePath);
				sysBCPApplyRange(mate, rangePath);
			}
			return mate;
		}
		if (!changeBCP && isConsistOfBCP(mate)) {
			return modifyMateWithOutBCP(mate, baseItem, range, prop, value);
		}
		
		if (isModifyPriceProv(prop) && isRangeEmpty(mate)) {
			doModifyMateProp(mate, prop, value);
			calc(baseItem);
			return mate;
		}
		
		CostItem costItem = getCostItemByRange(range, baseItem);
		// mate is reassigned, so the quota collection and range addition below act on the clone
		// when one was made.
		mate = doModifyUpUnitPrj(mate, costItem, prop, value, getIdPath(costItem));
		
		// This check comes after the edit, so a missing range root still leaves the change
		// applied, only without recalculation.
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return mate;
		}

		List<Content> contObList = getContents(mate.getObserverList());
		List<Quota> quotaNeedAdjusts = new ArrayList<Quota>();
		genQuotaNeedAdjusts(contObList, rootIdPath, quotaNeedAdjusts);
		mate.addApplyRange(rangePath);
		calc(quotaNeedAdjusts, baseItem);
		return mate;
	}

	/**
	 * Sends down and up calc notifications to each quota, then recalculates baseItem through
	 * CostItemUtil.
	 */
	private void calc(List<Quota> quotaNeedAdjusts, BaseItem baseItem) {
		for (Quota quota : quotaNeedAdjusts) {
			quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
		CostItemUtil.calc(baseItem);
	}
	
	/**
	 * Notifications go only to CostItem instances, but CostItemUtil.calc is called for any item.
	 */
	private void calc(BaseItem baseItem) {
		if (baseItem instanceof CostItem) {
			CostItem item = (CostItem) baseItem;
			item.calcNotify(item, IMessage.MsgType.DOWNMSG_TYPE);
			item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
		}
		CostItemUtil.calc(baseItem);
	}

	/**
	 * 生成范围修改材料属性所需的定额调整表达式
	 */
	public Tuples<Quota, String> genRangeMatePropAdjusts(Material mate, BaseItem curItem, ApplyRange range, boolean changeBCPContent,
			MaterialModifyInfo info) {
		if (curItem == null || info == null) {
			return null;
		}
		List<Content> contentList = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contentList)) {
			return null;
		}
		String rootIdPath = getRootIdPath(curItem, range);
		if (StringUtil.isStringEmptyOrNull(rootIdPath)) {
			return null;
		}
		Project project = (Project) curItem.getRoot();
		
		MaterialList materialList = project.getMaterialList();
		Material newMate = cloneMaterialByInfo(mate, materialList, info);
		// Uses the info form of isModifyPriceProv, so props are kept only when the edit is exactly
		// "jg", "gf" or both, at unit-or-higher range.
		if (!(isModifyPriceProv(info) && isUpUnitPrj(range))) {
			clearUnwantedProps(newMate);
		}
		newMate.addApplyRange(getIdPath(curItem));

		Tuples<Quota, String> quotaAdjExprTuple = genQuotaAdjExpr(mate, newMate, curItem, contentList, rootIdPath,
				changeBCPContent);
		
		return quotaAdjExprTuple;
	}

	/**
	 * Pairs quotas and expressions by index, so adjExprList needs an entry for every quota. A
	 * BusinessException skips only that quota, and no project recalculation follows.
	 */
	public void runQuotaAdjusts(List<Quota> quotaList, List<String> adjExprList) {
		for (int i = 0; i < quotaList.size(); i++) {
			Quota quota = quotaList.get(i);
			if (quota.getQuotaAdjustList() == null) {
				quota.setQuotaAdjustList(new QuotaAdjustList());
			}
			try {
				quota.getQuotaAdjustList().addAdjust(adjExprList.get(i), null, null);
				quota.doAdjust();
			} catch (BusinessException e) {
			}
		}
	}
	
	/**
	 * Null or empty input does nothing; pairs without a quota are skipped. The quotas' project is
	 * calculated afterwards, so their prices and the totals follow the adjustments.
	 */
	public void runQuotaAdjusts(Tuples<Quota, String> quotaAdjExprTuple) {
		// The project of the last quota whose root is a Project is recalculated once, after all
		// adjustments have run.
		if (CollectionUtil.isTuplesEmpty(quotaAdjExprTuple)) {
			return;
		}
		Project project = null;
		for (Tuple<Quota, String> tuple : quotaAdjExprTuple) {
			Quota quota = tuple.left();
			if (quota == null) {
				continue;
			}
			if (quota.getQuotaAdjustList() == null) {
				quota.setQuotaAdjustList(new QuotaAdjustList());
			}
			try {
				quota.getQuotaAdjustList().addAdjust(tuple.right(), null, null);
				quota.doAdjust();
			} catch (BusinessException e) {
			}
			if (quota.getRoot() instanceof Project) {
				project = (Project) quota.getRoot();
			}
		}
		if (project != null) {
			project.calc();
		}
	}

	/**
	 * Only "rcj" edits on a given item are handled. Quotas under the item that use any of the
	 * materials are collected once each, then adjusted, notified, and the item is recalculated.
	 */
	public void reRunQuotaAdjusts(List<Material> materials, String prop, CostItem item) {
		if (item == null || !"rcj".equals(prop)) {
			return;
		}
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		String rootIdPath = getRootIdPath(item);
		List<Quota> quotaNeedAdjusts = new ArrayList<Quota>();
		for (Material material : materials) {
			List<Content> bcpContentList = getContents(material.getObserverList());
			if (CollectionUtil.isEmpty(bcpContentList)) {
				continue;
			}
			genQuotaNeedAdjusts(bcpContentList, rootIdPath, quotaNeedAdjusts);
		}
		doQuotaAdjust(quotaNeedAdjusts, item);
	}

	/**
	 * 克隆材料并将明细材料替换为新材料
	 * @param mateList
	 * @param orgOwnerMate
	 * @param orgSubMate
	 * @param subNewMate
	 * @return
	 */
	public Material cloneMaterialWithChildrenReplace(MaterialList mateList, Material orgOwnerMate, Material orgSubMate, Material subNewMate) {
		Material newOwnerMate = mateList.cloneMaterialNoChildren(orgOwnerMate);
		if (orgOwnerMate.hasChildren()) {
			for (BaseItem bItem : orgOwnerMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newOwnerMate.add(newCont);
				newCont.setFallEffectExpr(orgCont.getFallEffectExpr());
				if (orgSubMate == orgCont.getMaterial()) {
					newCont.setMaterial(subNewMate);
				} else {
					newCont.setMaterial(orgCont.getMaterial());
				}
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			newOwnerMate.calcMarketPrice();
			return newOwnerMate;
		}
		return newOwnerMate;
	}

	/**
	 * 返回范围项的IDPath（以.结尾）
	 */
	public String getRootIdPath(BaseItem rangeItem) {
		return new StringBuilder(String.valueOf(((CostItem) rangeItem).getIDPath())).append(".").toString();
	}

	/***
	 * 返回范围项的IDPath（以.结尾）
	 */
	public String getRootIdPath(BaseItem curItem, ApplyRange range) {
		BaseItem rangeItem = curItem.getOwnerItemByClass(range.getRangeClassType());
		if(rangeItem instanceof CostItem)
			return  new StringBuilder(String.valueOf(((CostItem)rangeItem).getIDPath())).append(".").toString();
		return null;
	}
	
	/**
	 * 创建新材料和老材料的调整表达式
	 */
	public String createAdjExpr(Material mate, Material newMate) {
		return String.format("[%s_%s]|[%s_%s]", mate.getCode(), mate.getSubCode(), newMate.getCode(),
				newMate.getSubCode());
	}
	
	/**
	 * 克隆材料并修改相应的主属性
	 * @param orgMate
	 * @param mateList
	 * @param info
	 * @return
	 */
	private Material cloneMaterialByInfo(Material orgMate, MaterialList mateList, MaterialModifyInfo info) {
		String mateCode = info.getModifyCode();
		String code = info.getSysCode();
		if (StringUtil.isStringEmptyOrNull(code)) {
			code = orgMate.getCode();
		}
		Material newMate = new Material();
		newMate.assign(orgMate);
		newMate.setCode(code);
		newMate.setMateCode(mateCode);
		newMate.setSubCode(mateList.genSubCode(code));
		newMate.setMateSrc(MateSource.ProjectMate);
		if (orgMate.hasChildren()) {
			for (BaseItem bItem : orgMate.getChildren()) {
				Content orgCont = (Content) bItem;
				Content newCont = new Content();
				newMate.add(newCont);
				newCont.setMaterial(orgCont.getMaterial());
				newCont.setQtyExpr(orgCont.getCalcQtyExp());
			}
			newMate.calcMarketPrice();
		}
		mateList.addMate(newMate);

		// 设置新材料序号
		newMate.setSortIndex(orgMate.getSortIndex() + 1);
		// 重置后续材料序号
		mateList.reSetMateSortIndexAfterInsertAMate(orgMate.getSortIndex(), newMate);
		if (info.containsProp("gg")) {
			newMate.setMspec(info.getPropValue("gg"));
			setMateMainPropModified(newMate);
		}
		if (info.containsProp("mc")) {
			newMate.setName(info.getPropValue("mc"));
			setMateMainPropModified(newMate);
		}
		if (info.containsProp("dw")) {
			newMate.setCalcUnit(info.getPropValue("dw"));
			setMateMainPropModified(newMate);
		}
		if (info.containsProp("jg")) {
			newMate.setMarketPrice(Double.valueOf(info.getPropValue("jg")));
		}
		if (info.containsProp("rcj")) {
			newMate.setRCJType(info.getPropValue("rcj"));
		}
		return newMate;
	}

	/**
	 * The flag makes needsChangeCode return false for this material later on.
	 */
	private void setMateMainPropModified(Material newMate) {
		newMate.addMateFlag("MPMODIFIED");
		clearUnwantedProps(newMate);
	}

	/**
	 * Returns the material's own code unless automatic coding is enabled, in which case a new code
	 * is drawn from the project.
	 */
	private String getMateCode(Material mate, BaseItem item) {
		String result = mate.getCode();
		IBaseItem root = item.getRoot();
		if (CostItemUtil.isAutoBCMateCode()) {
			result = MateCodeUtil.getExtraMateCode((Project) root);
		}
		return result;
	}
	
	/**
	 * 判断修改的属性是否需要修改材料编码
	 * @param modifyProp
	 * @return
	 */
	private boolean needsChangeCode(String modifyProp) {
		boolean flag = false;
		for (String prop : NEEDS_CHANGE_CODE_PROPERTIES) {
			if (prop.equals(modifyProp)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * The value must be a String. The result of CalcObj's calc is passed through
	 * FuncMath.roundFloatTo with -5 and returned as its String.valueOf text.
	 */
	public Object setPriceValue(Object value) {
		double price = CalcObj.getCalcObjInstance().calc((String) value, null);
		value = String.valueOf(FuncMath.roundFloatTo(price, -5));
		return value;
	}

	/**
	 * 
	 * @param mate
	 * @param shell
	 * @return true 检验通过 false 检验未通过
	 */
	public boolean validatePrice(Material mate, Shell shell) {
		// 判断半成品是否变为商品砼
		if ("CB".equals(mate.getRCJType())) {
			if(DialogAssistant.openQuestion("半成品材料修改价格将会将材料类型转为商品砼，是否继续？") != 0) {
				return false;
			}
		} else if("G".equals(mate.getRCJType())) {
			if(DialogAssistant.openQuestion("构件材料修改价格将会将材料类型转为材料，是否继续？") != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param mate
	 * @param value
	 * @param shell
	 * @return true 检验通过 false 检验未通过
	 */
	public boolean validateCalUnit(Material mate, Object value, Shell shell) {
		// 材料无明细时直接通过
		if (!mate.hasContent()) {
			return true;
		}
		String calUnit = StringUtil.getStringWetherNull(value);
		if (isPercentMate(calUnit)) {
			DialogAssistant.openInfomation("半成品和商品砼材料单位不能设为百分号");
			return false;
		}
		return true;
	}

	/**
	 * Rejects turning a percent-unit material into "CB", "CS" or "CZ"; the text value is first
	 * mapped through MaterialTypeUtil.getRCJType.
	 */
	public boolean validateRCJType(Material mate, Object value, Shell shell) {
		String rcjType = MaterialTypeUtil.getRCJType(String.valueOf(value));
		if(("CB".equals(rcjType)||"CS".equals(rcjType)||"CZ".equals(rcjType)) && isPercentMate(mate.getCalcUnit())) {
			DialogAssistant.openInfomation("百分号材料不能设置为半成品或商品砼");
			return false;
		}
		return true;
	}

	/**
	 * Rejects empty text and any text with an ASCII letter, then strips spaces and accepts only
	 * what ExpressionAnalyzer parses. Example: "1+ 2" passes, "2*a" fails at the letter check.
	 */
	public boolean isExpok(String value) {
		if (StringUtil.isStringEmptyOrNull(value)) {
			return false;
		}
		if(isContainCharacter(value)) {
			return false;
		}
		value = value.replaceAll(" ", "");
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		try {
			ea.analyze(value, fi);
		} catch (ExpressionFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true when value differs from the material's current field, that is, when the edit is
	 * a real change. For the three price fields a String is parsed, a Double is used, and any
	 * other type compares as 0; bad numbers give false. Unknown field names fall through to the
	 * brand check.
	 */
	public boolean checkValue(Object element, Object value, String fieldName) {
		Material mate = null;
		if (element instanceof Material) {
			mate = (Material) element;
		} else if (element instanceof Content) {
			mate = ((Content) element).getMaterial();
		}
		if (mate == null) {
			return false;
		}
		if ("marketPrice".equals(fieldName)) {

			try {
				Double marktPrice = mate.getMarketPrice();
				double price = 0;
				if (value instanceof String) {
					price = Double.valueOf((String) value);
				} else if (value instanceof Double) {
					price = (Double) value;
				}
				return Double.compare(price, marktPrice) != 0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else if ("comparePrice".equals(fieldName)) {
			try {
				Double comPrice = mate.getComparePrice();
				double price = 0;
				if (value instanceof String) {
					price = Double.valueOf((String) value);
				} else if (value instanceof Double) {
					price = (Double) value;
				}
				return Double.compare(price, comPrice) != 0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else if ("xmComparePrice".equals(fieldName)) {
			try {
				Double xmPrice = mate.getXmComparePrice();
				double price = 0;
				if (value instanceof String) {
					price = Double.valueOf((String) value);
				} else if (value instanceof Double) {
					price = (Double) value;
				}
				return Double.compare(price, xmPrice) != 0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else if ("name".equals(fieldName)) {
			return !sameString(mate.getTagName(), value);
		} else if ("mspec".equals(fieldName)) {
			return !sameString(mate.getMspec(), value);
		} else if ("calcUnit".equals(fieldName)) {
			return !sameString(mate.getCalcUnit(), value);
		} else if ("RCJType".equals(fieldName)) {
			// A type change counts only when the text is a valid type text and differs from the
			// current type's text.
			return value instanceof String ? (MaterialTypeUtil.isValidTypeText(((String) value)) && !value.equals(MaterialTypeUtil.getTypeText(mate.getRCJType()))) : false;
		} else if ("mateProvName".equals(fieldName)) {
			// The supplier name must pass MateProviderUtil's check before it is compared.
			if (MateProviderUtil.checkProviderName(mate, (String) value)) {
				return !value.equals(mate.getMateProvName());
			}
			return false;
		} else if ("jgWasteRate".equals(fieldName)) {
			if (!NumberUtil.isDouble(String.valueOf(value))) {
				return false;
			}
			return !NumberUtil.sameDouble(Double.valueOf(String.valueOf(value)), mate.getJgWasteRate());
		}else if("notCalcJGWaste".equals(fieldName)) {
			Boolean valueof = Boolean.valueOf(String.valueOf(value));
			// Exclusive or: a change only when the parsed flag differs from the current one.
			return valueof^mate.isNotCalcJGWaste();
		} else if ("mateTag".equals(fieldName)) {
			return !mate.getMateTag().equals(value);
		} else if ("mateType".equals(fieldName)) {
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			String curType = MateTypeManager.getManager().getMateTypeName(project, mate);
			return !sameString(curType, value);
		}
		Brand brand  = mate.getBrand();
		if (brand == null) {
			// Without a brand, any non-empty value counts as a change, for the brand fields and
			// for every other unmatched field name.
			return !sameString(null, value);
		}
		if ("material.brand.tradeMark".equals(fieldName)) {
			return !sameString(brand.getTradeMark(), value);
		} else if ("material.brand.factory".equals(fieldName)) {
			return !sameString(brand.getFactory(), value);
		}
		// With a brand present, an unmatched field name counts as changed.
		return true;
	}

	/**
	 * Both price-difference field pairs are editable only when an active project exists and its
	 * executor reports hasRGPriceDiff; all other fields are allowed.
	 */
	public boolean canSetValue(String fieldName) {
		if ("compareType".equals(fieldName) || "comparePrice".equals(fieldName)) {
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			if (project == null) {
				return false;
			}
			return project.getExecutor().hasRGPriceDiff();
		}else if ("xmCompareType".equals(fieldName) || "xmComparePrice".equals(fieldName)) {
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			if (project == null) {
				return false;
			}
			return project.getExecutor().hasRGPriceDiff();
		}
		return true;
	}

	/**
	 * Accepts both the ASCII "%" and the full-width "％".
	 */
	public boolean isPercentMate(String calcUnit) {
		if ("%".equals(calcUnit) || "％".equals(calcUnit)) {
			return true;
		}
		return false;
	}

	/**
	 * Field name to prop code; getField is its inverse, and unknown names give null in both.
	 */
	public String getProp(String fieldName) {
		if ("name".equals(fieldName)) {
			return "mc";
		} else if ("mspec".equals(fieldName)) {
			return "gg";
		} else if ("calcUnit".equals(fieldName)) {
			return "dw";
		} else if ("marketPrice".equals(fieldName)) {
			return "jg";
		} else if ("RCJType".equals(fieldName)) {
			return "rcj";
		} else if ("mateProvName".equals(fieldName)) {
			return "gf";
		}else if ("jgWasteRate".equals(fieldName)) {
			return "jgWasteRate";
		}else if ("notCalcJGWaste".equals(fieldName)) {
			return "notCalcJGWaste";
		} else if ("material.brand.tradeMark".equals(fieldName)) {
			return "material.brand.tradeMark";
		} else if ("material.brand.factory".equals(fieldName)) {
			return "material.brand.factory";
		}
		return null;
	}

	public String getField(String prop) {
		if ("mc".equals(prop)) {
			return "name";
		} else if ("gg".equals(prop)) {
			return "mspec";
		} else if ("dw".equals(prop)) {
			return "calcUnit";
		} else if ("jg".equals(prop)) {
			return "marketPrice";
		} else if ("rcj".equals(prop)) {
			return "RCJType";
		} else if ("gf".equals(prop)) {
			return "mateProvName";
		}else if ("jgWasteRate".equals(prop)) {
			return "jgWasteRate";
		}else if ("notCalcJGWaste".equals(prop)) {
			return "notCalcJGWaste";
		} else if ("material.brand.tradeMark".equals(prop)) {
			return "material.brand.tradeMark";
		} else if ("material.brand.factory".equals(prop)) {
			return "material.brand.factory";
		}
		return null;
	}

	/**
	 * A null old value equals null or ""; a non-null one uses equals. Example: sameString(null,
	 * "") is true, but sameString("", null) is false.
	 */
	public boolean sameString(String oldVal, Object newVal) {
		if (oldVal == null) {
			return (newVal == null) | "".equals(newVal);
		}
		return oldVal.equals(newVal);
	}

	/**
	 * Recalculates the whole project only when the item's root is a Project.
	 */
	public void recalc(IBaseItem baseItem) {
		IBaseItem root = baseItem.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		((Project) root).calc();
	}

	/**
	 * True when the text has at least one ASCII letter; the pattern is compiled on each call.
	 */
	public boolean isContainCharacter(String val) {
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		Matcher match = pattern.matcher(val);
		if (match.find(0)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares rows by position: same count, and for each index the same child code, market price
	 * and exactly equal computed quantity. Reordered rows count as different, and two materials
	 * without rows count as equal.
	 */
	public boolean checkBCPContent(Material mate1, Material mate2) {
		boolean result = false;
		result = mate1.subSize() == mate2.subSize();
		if (result) {
			for (int i = 0; i < mate1.subSize(); i++) {
				Content cont1 = (Content) mate1.getItem(i);
				Content cont2 = (Content) mate2.getItem(i);
				Material material1 = cont1.getMaterial();
				Material material2 = cont2.getMaterial();
				result = StringUtil.sameStr(material1.getCode(), material2.getCode());
				result = result && NumberUtil.sameDouble(material1.getMarketPrice(), material2.getMarketPrice())
						&& cont1.getCalcQty() == cont2.getCalcQty();
				if (!result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True only when both have the same non-zero number of rows, the codes match by position up to
	 * the first price difference, and such a difference exists. A code mismatch met first gives
	 * false.
	 */
	public boolean checkBCPPrice(Material mate, Material cloneMate) {
		boolean result = false;
		result = mate.subSize() != cloneMate.subSize();
		if (result) {
			return false;
		}
		List<Content> contItem = mate.getChildrenByClass(Content.class);
		List<Content> cloneContItem = cloneMate.getChildrenByClass(Content.class);
		if (CollectionUtil.isEmpty(contItem) || CollectionUtil.isEmpty(cloneContItem)) {
			return false;
		}
		int size = contItem.size();
		for (int index = 0; index < size; index++) {
			Content cont = contItem.get(index);
			Content cloneCont = cloneContItem.get(index);
			Material oldMate = cont.getMaterial();
			Material newMate = cloneCont.getMaterial();
			if (!StringUtil.sameStr(oldMate.getCode(), newMate.getCode())) {
				return false;
			}
			if (!NumberUtil.sameDouble(oldMate.getMarketPrice(), newMate.getMarketPrice())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects non-reverse materials in the project list that match mate on name, spec, unit and
	 * type (ignoring case), and on source and monitor code, and whose price or supplier equals
	 * value. Mate itself can be among them, which is why callers run removeUselessMaterial. A prop
	 * other than "jg" or "gf" matches nothing.
	 */
	public List<Material> getMaterialsByMainPro(Material mate, String value, String prop) {
		List<Material> materials = new ArrayList<Material>();
		if (mate == null) {
			return materials;
		}
		Project project = (Project) mate.getRoot();
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return materials;
		}
		List<BaseItem> list = materialList.getChildren();
		for (BaseItem item : list) {
			Material material = (Material) item;
			if (ReverseCLFUtil.isReverseMate(material)) {
				continue;
			}
			if (StringUtil.sameStrIgnoreCase(mate.getName(), material.getName())
					&& StringUtil.sameStrIgnoreCase(mate.getMspec(), material.getMspec())
					&& StringUtil.sameStrIgnoreCase(mate.getCalcUnit(), material.getCalcUnit())
					&& StringUtil.sameStrIgnoreCase(mate.getRCJType(), material.getRCJType())
					&& isSamePriceProv(mate, material, value, prop)
					&& mate.getMateSrc() == material.getMateSrc() 
					&& StringUtil.sameStr(mate.getMonCode(), material.getMonCode())) {
				materials.add(material);
			}
		}
		return materials;
	}

	public List<Material> getMaterialsByMainPro(Material mate, String value) {
		return getMaterialsByMainPro(mate, value, "jg");
	}

	/**
	 * "jg" compares value, parsed with Double.valueOf, to the candidate's price; "gf" compares
	 * supplier names ignoring case; other props give false.
	 */
	private boolean isSamePriceProv(Material orgMate, Material newMate, String value, String prop) {
		if (isModifyPrice(prop)) {
			return NumberUtil.sameDouble(Double.valueOf(value), newMate.getMarketPrice());
		} else if (isModifyProvName(prop)) {
			return StringUtil.sameStrIgnoreCase(value, newMate.getMateProvName());
		}
		return false;
	}

	/**
	 * Pairs each quota under rootIdPath that uses mate with the mate-to-newMate expression. When
	 * asked, containing materials that are not CS or CZ are cloned with newMate swapped in, and
	 * their in-range quotas are paired with the container expression. Returns null with no rows or
	 * no Project root.
	 */
	public Tuples<Quota, String> genQuotaAdjExpr(Material mate, Material newMate, BaseItem baseItem, List<Content> contentList, String rootIdPath, boolean changeBCPContent) {
		if (CollectionUtil.isEmpty(contentList)) {
			return null;
		}
		IBaseItem root = baseItem.getRoot();
		if (!(root instanceof Project)) {
			return null;
		}

		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();
		String adjExpr = createAdjExpr(mate, newMate);
		Tuples<Quota, String> quotaAdjExprTuple = Tuples.create();
		for (Content cont : contentList) {
			IBaseItem owner = cont.getOwner();
			if (owner instanceof Quota) {
				if (cont.getIDPath().startsWith(rootIdPath)) {
					Quota quota = (Quota) owner;
					quotaAdjExprTuple.addTuple(quota, adjExpr);
				}
			} else if (changeBCPContent && owner instanceof Material) {
				Material ownMate = (Material) owner;
				if (isCSOrCZMate(ownMate)) {
					continue;
				}
				List<Content> bcpContentList = getContents(ownMate.getObserverList());
				if (CollectionUtil.isEmpty(bcpContentList)) {
					continue;
				}

				Material newOwnMate = cloneMaterialWithChildrenReplace(materialList, ownMate, mate, newMate);
				String bcpAdjExpr = createAdjExpr(ownMate, newOwnMate);
				boolean found = false;
				for (Content bcpCont : bcpContentList) {
					IBaseItem bcpOwner = bcpCont.getOwner();
					if (bcpOwner instanceof Quota && bcpCont.getIDPath().startsWith(rootIdPath)) {
						Quota quota = (Quota) bcpOwner;
						quotaAdjExprTuple.addTuple(quota, bcpAdjExpr);
						found = true;
					}
				}
				// A container clone that no in-range quota uses is deleted again, so the list does
				// not keep unused clones.
				if (!found) {
					materialList.delete(newOwnMate);
				}
			}
		}

		return quotaAdjExprTuple;
	}
	
	/**
	 * Appends each in-range quota once; contains() keeps the list free of repeats across calls.
	 */
	private void genQuotaNeedAdjusts(List<Content> contObList, String rootIdPath, List<Quota> quotaNeedAdjusts) {
		for (Content content : contObList) {
			IBaseItem owner = content.getOwner();
			if (!(owner instanceof Quota) || !content.getIDPath().startsWith(rootIdPath)) {
				continue;
			}
			Quota quota = (Quota) owner;
			if (!quotaNeedAdjusts.contains(quota)) {
				quotaNeedAdjusts.add(quota);
			}
		}
	}

	/**
	 * Unlike the other loops, a BusinessException is printed and the loop goes on to notify this
	 * quota and the rest.
	 */
	private void doQuotaAdjust(List<Quota> quotaNeedAdjusts, BaseItem baseItem) {
		for (Quota quota : quotaNeedAdjusts) {
			try {
				quota.doAdjust();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
		CostItemUtil.calc(baseItem);
	}

	/** 修改价格和供货商 **/
	public boolean isModifyPriceProv(String prop) {
		if ("gf".equals(prop) || "jg".equals(prop)) {
			return true;
		}
		return false;
	}

	/** 修改价格和供货商 **/
	public boolean isModifyPriceProv(MaterialModifyInfo info) {
		Map<String, String> propertyMapping = info.getPropertyMapping();
		if (propertyMapping.size() > 2) {
			return false;
		} else if (propertyMapping.size() == 2) {
			if (info.containsProp("gf") && info.containsProp("jg")) {
				return true;
			}
			return false;
		} else if (propertyMapping.size() == 1) {
			if (info.containsProp("gf") || info.containsProp("jg")) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	public boolean isModifyPrice(String prop) {
		if ("jg".equals(prop)) {
			return true;
		}
		return false;
	}

	public boolean isModifyProvName(String prop) {
		if ("gf".equals(prop)) {
			return true;
		}
		return false;
	}

	/** 判断范围是否为项目、单项工程或单位工程 **/
	public boolean isUpUnitPrj(ApplyRange range) {
		boolean flag = false;
		switch (range) {
		case PROJECT:
		case SUBPROJECT:
		case UNITPROJECT:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}
	
	/**
	 * 判断材料id是否全部都指向原位置
	 * @param mate
	 * @param curItem
	 * @return
	 */
	public boolean isRefMateSelf(Material mate, BaseItem curItem) {
		return isRefMateSelf(mate, ((CostItem) curItem).getIDPath()); 
	}

	/**
	 * False for a null or empty range set. Otherwise true only when every entry lies under
	 * rangePath. Example: rangePath "1.2" with {"1.2", "1.2.3"} gives true, with {"1.2", "1.3"}
	 * false.
	 */
	public boolean isRefMateSelf(Material mate, String rangePath) {
		Set<String> refSets = mate.getApplyRange();
		if (CollectionUtil.isEmpty(refSets)) {
			return false;
		}
		boolean result = true;
		String rootPath = genIDPath(rangePath);
		for (String range : refSets) {
			String rangePath2 = genIDPath(range);
			if (!rangePath2.startsWith(rootPath)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/** 清除不需要的属性 **/
	public void clearUnwantedProps(Material material) {
		material.setMonCode(null);
		material.setSource(null);
		material.setMonPrice(0);
		material.setAfterTaxPrice(0);
		material.setBeforeTaxPrice(0);
		material.setFixRate(0);
	}
	
	/**
	 * 查找费用行的范围中是否存在改变的范围
	 * @param sameCodeMateList
	 * @param material
	 * @param item
	 * @return
	 */
	public Material getSameRangeMaterial(List<Material> sameCodeMateList, Material material, CostItem item) {
		if (CollectionUtil.isEmpty(sameCodeMateList)) {
			return material;
		}
		Material mate = null;
		String idPath = item.getIDPath();
		mate = getMaterialByPath(sameCodeMateList, idPath);
		if (mate != null) {
			mate.addApplyRange(idPath);
			return mate;
		}
		if (item instanceof Quota) {
			UnitProject unitPrj = item.getOwnerByClass(UnitProject.class);
			idPath = unitPrj.getIDPath();
			mate = getMaterialByPath(sameCodeMateList, idPath);
			if (mate != null) {
				mate.addApplyRange(idPath);
				return mate;
			}
			idPath = unitPrj.getMonIDPath();
			mate = getMaterialByPath(sameCodeMateList, idPath);
		}
		if (mate != null) {
			mate.addApplyRange(idPath);
			return mate;
		}
		return mate;
	}

	/**
	 * Exact set membership, not a prefix test, so a child path does not match its parent's entry.
	 */
	public Material getMaterialByPath(List<Material> mates, String idPath) {
		for (Material material : mates) {
			Set<String> set = material.getApplyRange();
			if (set != null && set.contains(idPath)) {
				return material;
			}
		}
		return null;
	}
	
	/**
	 * 获取范围对应的IDPath
	 * @param range
	 * @param costItem
	 */
	public String getApplyRange(ApplyRange range, BaseItem costItem) {
		String idPath = getIdPath(costItem);
		switch (range) {
		case PROJECT:
			Project prj = (Project) costItem.getRoot();
			idPath = prj.getIDPath();
			break;
		case SUBPROJECT:
			SubProject subPrj = costItem.getOwnerByClass(SubProject.class);
			idPath = subPrj.getIDPath();
			break;
		case UNITPROJECT:
			UnitProject unitPrj = costItem.getOwnerByClass(UnitProject.class);
			idPath = unitPrj.getIDPath();
			break;
		default:
			break;
		}
		return idPath;
	}

	/**
	 * Same mapping as getApplyRange but returns the item itself; for other ranges a non-cost item
	 * gives null.
	 */
	public CostItem getCostItemByRange(ApplyRange range, BaseItem costItem) {
		CostItem costItm = null;
		switch (range) {
		case PROJECT:
			Project prj = (Project) costItem.getRoot();
			costItm = prj;
			break;
		case SUBPROJECT:
			SubProject subPrj = costItem.getOwnerByClass(SubProject.class);
			costItm = subPrj;
			break;
		case UNITPROJECT:
			UnitProject unitPrj = costItem.getOwnerByClass(UnitProject.class);
			costItm = unitPrj;
			break;
		default:
			if (costItem instanceof CostItem) {
				costItm = (CostItem) costItem;
			}
			break;
		}
		return costItm;
	}
	
	/**
	 * A separate copy for rollBackApplyRange. A null or empty set gives an empty copy, so a
	 * material that had null is restored to an empty set, not null.
	 */
	public Set<String> cloneApplyRange(Material mate) {
		Set<String> backRange = new HashSet<String>();
		if (CollectionUtil.isEmpty(mate.getApplyRange())) {
			return backRange;
		}
		for (String range : mate.getApplyRange()) {
			backRange.add(range);
		}
		return backRange;
	}

	/**
	 * Clears the live set first, then sets null for a null backup, a new empty set for an empty
	 * backup, or re-adds each saved entry.
	 */
	public void rollBackApplyRange(Material mate, Set<String> backRange) {
		Set<String> applyRange = mate.getApplyRange();
		if (applyRange != null) {
			applyRange.clear();
		}
		if (backRange == null) {
			mate.setApplyRange(null);
			return;
		}
		if (backRange.isEmpty()) {
			mate.setApplyRange(new HashSet<String>());
			return;
		}
		for (String range : backRange) {
			mate.addApplyRange(range);
		}
	}
	
	/**
	 * 去除集合中的无用材料对象（itsel）
	 * @param materials
	 * @param content
	 */
	public void removeUselessMaterial(List<Material> materials, Content content) {
		if (content == null) {
			return;
		}
		Material key = content.getMaterial();
		for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();) {
			Material material = iterator.next();
			if (material == key || MaterialUtil.hasReGJContent(material)) {
				iterator.remove();
				continue;
			}
		}
	}
	
	/**
	 * 去除集合中的无用材料对象（itsel）
	 * @param materials
	 * @param key
	 */
	public void removeUselessMaterial(List<Material> materials, Material key) {
		if (key == null) {
			return;
		}
		for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();) {
			Material material = iterator.next();
			if (material == key || MaterialUtil.hasReGJContent(material)) {
				iterator.remove();
				continue;
			}
		}
	}

	/**
	 * Only an existing empty set counts as empty; a null set gives false.
	 */
	public boolean isRangeEmpty(Material mate) {
		if (mate.getApplyRange() != null && mate.getApplyRange().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 取出位于rangePath下的范围id,并添加到目标材料上
	 * @param orgMate
	 * @param newMate
	 * @param rangePath 
	 */
	public void addApplyRange(Material orgMate, Material newMate, String rangePath) {
		Set<String> orgRange = orgMate.getApplyRange();
		if (CollectionUtil.isEmpty(orgRange) || StringUtil.isStringEmptyOrNull(rangePath)) {
			return;
		}
		String idPath = genIDPath(rangePath);
		for (String range : orgRange) {
			String str = genIDPath(range);
			if (str.startsWith(idPath)) {
				newMate.addApplyRange(range);
			}
		}
	}
	
	/**
	 * Clones and edits the material, then moves the users within the range to the clone through
	 * MaterialUtil.changeMate with false as the last argument. A non-empty range set moves its
	 * entries under the range to the clone, together with the range path itself.
	 */
	public Material modifyMateWithOutBCP(Material mate, BaseItem curItem, ApplyRange range, String prop,
			String expectValue) {
		String idPath = getApplyRange(range, curItem);
		Material newMate = cloneMaterialWithChildren(mate);
		doModifyMateProp(newMate, prop, expectValue);
		newMate.setMateSrc(mate.getMateSrc());

		// 进行材料替换工作
		MaterialUtil.changeMate(mate, newMate, idPath, false);

		if (!isRangeEmpty(mate)) {
			// 添加新材料范围
			addApplyRange(mate, newMate, idPath);
			newMate.addApplyRange(idPath);
		}

		// 去掉旧材料范围
		removeApplyRange(mate, idPath);
		return newMate;
	}
	
	/**
	 * Same split with no property change, using the two-argument MaterialUtil.changeMate.
	 */
	public Material modifyMateWithOutBCP(Material mate, String idPath) {
		Material newMate = cloneMaterialWithChildren(mate);
		newMate.setMateSrc(mate.getMateSrc());

		// 进行材料替换工作
		MaterialUtil.changeMate(mate, newMate);

		if (!isRangeEmpty(mate)) {
			// 添加新材料范围
			addApplyRange(mate, newMate, idPath);
			newMate.addApplyRange(idPath);
		}

		// 去掉旧材料范围
		removeApplyRange(mate, idPath);
		return newMate;
	}
	
	/**
	 * Clones and edits the material, swaps it inside the GJ materials that contain it, and copies
	 * over the range entries under "0".
	 */
	public Material modifyGJContainMate(Material mate, String prop, String expectValue) {
		Material newMate = cloneMaterialWithChildren(mate);
		newMate.setMateSrc(mate.getMateSrc());
		
		doModifyMateProp(newMate, prop, expectValue);
		
		//替换构件材料内部的普通材料
		MaterialUtil.changeGJMate(mate, newMate);
		
		//添加新材料范围
		if (!isRangeEmpty(mate)) {
			addApplyRange(mate, newMate, "0");
		}

		return newMate;
	}
	
	/**
	 * Adds rangePath to every material that holds mate as a Content row; quota owners are skipped.
	 */
	private void sysBCPApplyRange(Material mate, String rangePath) {
		List<Content> contents = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}
		for (Content content : contents) {
			if (content.getOwner() instanceof Material) {
				Material material = (Material) content.getOwner();
				material.addApplyRange(rangePath);
			}
		}
	}

	/**
	 * Moves the users in the config's range to config's new material. It copies the range entries
	 * when needAddRange is set and the set is not empty, strips them from the old material, then
	 * notifies and recalculates.
	 */
	public void changeMate(MaterialConfig config, boolean needAddRange) {
		String rangePath = getApplyRange(config.getRange(),config.getCostItem());
		MaterialUtil.changeMate(config.getMate(), config.getNewMate(), rangePath, config.isApplyToBCP());
		
		if (!isRangeEmpty(config.getMate()) && needAddRange) {
			addApplyRange(config.getMate(), config.getNewMate(), rangePath);
			config.getNewMate().addApplyRange(rangePath);
		}
		removeApplyRange(config.getMate(), rangePath);
		config.getNewMate().notify(config.getNewMate(), IMessage.MsgType.UPMSG_TYPE);
		calc(config.getCostItem());
	}

	/**
	 * Collects the quotas under rangePath that use mate directly and, when asked, through
	 * non-CS/CZ containing materials. A Set keeps each quota once.
	 */
	public Set<Quota> genQuotaAdj(Material mate, String rangePath, boolean changeBCP) {
		Set<Quota> set = new HashSet<Quota>();
		List<Content> contents = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contents)) {
			return set;
		}
		String rootPath = genIDPath(rangePath);
		for (Content content : contents) {
			IBaseItem owner = content.getOwner();
			if (getCondition(content, rootPath)) {
				set.add((Quota)owner);
				continue;
			}
			if (changeBCP && owner instanceof Material) {
				Material ownMate = (Material) owner;
				if (isCSOrCZMate(ownMate)) {
					continue;
				}
				List<Content> bcpContentList = getContents(ownMate.getObserverList());
				if (CollectionUtil.isEmpty(bcpContentList)) {
					continue;
				}
				for (Content bcpCont : bcpContentList) {
					IBaseItem bcpOwner = bcpCont.getOwner();
					if (getCondition(bcpCont, rootPath)) {
						set.add((Quota)bcpOwner);
					}
				}
			}
		}
		return set;
	}

	/**
	 * True only for a Content in a Quota whose path lies under the normalised idPath; an empty
	 * idPath gives false.
	 */
	private boolean getCondition(Content content, String idPath) {
		if (!(content.getOwner() instanceof Quota)) {
			return false;
		}
		if (StringUtil.isStringEmptyOrNull(idPath)) {
			return false;
		}
		String path = genIDPath(idPath);
		return content.getIDPath().startsWith(path);
	}

	/**
	 * First collects the rows to change, then rebinds them, so the quota children are not changed
	 * while they are being read. With changeBCP, only the first matching row inside each
	 * containing material is taken, and a container shared by several quotas is taken once.
	 * Relation adjustments are updated only for rows owned by quotas.
	 */
	public void changeMate(Material oldMate, Material newMate, Set<Quota> items, boolean changeBCP) {
		Set<Content> conts = new HashSet<Content>();
		for (Quota quota : items) {
			List<Content> contents = quota.getChildrenByClass(Content.class);
			for (Content content : contents) {
				Material material = content.getMaterial();
				if (material == oldMate) {
					conts.add(content);
					continue;
				} else if (!changeBCP) {
					continue;
				}
				List<Content> bcpContents = material.getChildrenByClass(Content.class);
				if (CollectionUtil.isEmpty(bcpContents)) {
					continue;
				}
				for (Content bcp : bcpContents) {
					Material mate = bcp.getMaterial();
					if (mate == oldMate) {
						conts.add(bcp);
						break;
					}
				}
			}
		}
		for (Content content : conts) {
			content.changeMaterial(newMate);
			if (content.getOwner() instanceof Quota) {
				MaterialUtil.updateRelaAdjust((Quota) content.getOwner(), oldMate, newMate);
			}
		}
	}
	
	/**
	 * Like getMaterialsByMainPro but without the source and monitor-code checks, so project and
	 * system materials can match each other.
	 */
	public List<Material> getMaterialsNonSrc(Material mate, String value, String prop) {
		List<Material> materials = new ArrayList<Material>();
		if (mate == null) {
			return materials;
		}
		Project project = (Project) mate.getRoot();
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return materials;
		}
		List<BaseItem> list = materialList.getChildren();
		for (BaseItem item : list) {
			Material material = (Material) item;
			if (ReverseCLFUtil.isReverseMate(material)) {
				continue;
			}
			if (StringUtil.sameStrIgnoreCase(mate.getName(), material.getName())
					&& StringUtil.sameStrIgnoreCase(mate.getMspec(), material.getMspec())
					&& StringUtil.sameStrIgnoreCase(mate.getCalcUnit(), material.getCalcUnit())
					&& StringUtil.sameStrIgnoreCase(mate.getRCJType(), material.getRCJType())
					&& isSamePriceProv(mate, material, value, prop)) {
				materials.add(material);
			}
		}
		return materials;
	}
	
	public List<Material> getMaterialsNonSrc(Material mate, String value) {
		return getMaterialsNonSrc(mate, value, "jg");
	}
	
	/**
	 * 材料是否被其他材料（BCP）作为明细引用
	 * 
	 * @param mate
	 * @return
	 */
	public boolean isConsistOfBCP(Material mate) {
		if (mate == null) {
			return false;
		}
		List<Content> contents = getContents(mate.getObserverList());
		if (CollectionUtil.isEmpty(contents)) {
			return false;
		}
		for (Content content : contents) {
			IBaseItem owner = content.getOwner();
			if (owner instanceof Material) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Request data for changeMaterial: the target material from the constructor, then item, range
	 * and container flag from applyIn, brand data from useFrom, and the name-and-spec flag from
	 * useBrandNameAndSpec.
	 */
	public static class ChangeInfo {
		private Material material;
		private BaseItem curItem;
		private String brandSource;
		private ApplyRange range;
		private BrandDataModel brand;
		private boolean needsApplyToBCP;
		private boolean applyNameAndSpec;
		
		public ChangeInfo(Material material) {
			this.material = material;
		}
		
		public void applyIn(BaseItem curItem, ApplyRange range, boolean needsApplyToBCP) {
			applyIn(curItem, range);
			this.needsApplyToBCP = needsApplyToBCP;
		}
		
		public boolean isNeedsApplyToBCP() {
			return needsApplyToBCP;
		}

		private void applyIn(BaseItem curItem, ApplyRange range) {
			this.curItem = curItem;
			this.range = range;
		}
		
		public void useFrom(String brandSource, BrandDataModel brand) {
			this.brandSource = brandSource;
			this.brand = brand;
		}
		
		public void useBrandNameAndSpec(boolean isUse) {
			this.applyNameAndSpec = isUse;
		}
		
		public Material getMaterial() {
			return material;
		}
		
		public BaseItem getCurItem() {
			return curItem;
		}
		
		public String getBrandSource() {
			return brandSource;
		}
		
		public ApplyRange getRange() {
			return range;
		}
		
		public BrandDataModel getBrand() {
			return brand;
		}
		
		public boolean isApplyNameAndSpec() {
			return applyNameAndSpec;
		}
	}
}
