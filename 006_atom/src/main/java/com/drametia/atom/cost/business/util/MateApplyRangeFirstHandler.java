/*
 * Resolves the Material object for a material code and resource type (rcjType) inside a project's
 * MaterialList. It reuses an existing entry that applies to the current price-setting item, or
 * else builds a new one from the material database. getMaterial() collects same-code candidates
 * from the list and keeps those whose source (system or custom) matches the database
 * classification. System candidates are grouped by price origin (policy adjustment, each code in
 * monCodes, or base price), and the groups are tried in that order, each time preferring a
 * material whose apply range holds the current item's ID path or an ancestor's. New materials
 * usually take a policy price, else the first usable price file's price, then get sub-contents
 * and, for rcjType "G", component quotas, which recurse back through the private getMaterial
 * overloads and overwrite the code, rcjType and isGJContain fields that describe the current
 * lookup.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.MateXMTypeUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffCate;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 材料获取器
 * 按适用范围优先匹配材料，依次从政策调整、价格文件、基价中获取
 */
public class MateApplyRangeFirstHandler implements IGetMaterial {
	
	/**
	 * Per-child pricing outcome used when assembling a composite material. monInfo holds an
	 * existing Material, a Double price read from a price file, or null when nothing was found.
	 * monCode names the price file (or "POLICY") the outcome came from, and source carries the
	 * record's source text.
	 */
	private class BCPMonInfo {
		String monCode;
		Object monInfo;
		String source;
	}
	/**
	 * Group key that searchMaterials(List) gives to candidates with no mon code whose source is
	 * not the policy marker.
	 */
	public final static String BASEPRICE_MONCODE = "BASEPRICE";
	/**
	 * Code being resolved. The private getMaterial overloads overwrite it, together with rcjType,
	 * during recursive child and quota lookups, so after createMaterial returns it may name the
	 * last child looked up.
	 */
	protected String code;
	private String rcjType;
	/**
	 * When true, price-file lookups take the record's before-tax price as the mon price instead of
	 * the main price string. The constructors and setPriceSupport set it from priceSupport, or
	 * false when priceSupport is null.
	 */
	private boolean isUseBefPrice = false;
	/**
	 * Price file codes in priority order. Every loop over this list returns at the first code that
	 * yields a result, so earlier entries win.
	 */
	private List<String> monCodes = new ArrayList<String>();
	private MaterialList materialList;
	/**
	 * Item whose price settings apply. It is cast to CostItem for its ID path and owner chain, so
	 * an implementation passed here must also be a CostItem. When it is null, range matching is
	 * off because getCurrentMaterial returns null.
	 */
	private IPriceFileSettingSupport priceSupport;
	protected IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
	/**
	 * Set only by the three-argument getMaterial used for component quota contents; nothing here
	 * resets it to false. While it is true, getCurrentRangeMaterial first narrows the candidates
	 * to those with re-GJ content.
	 */
	private boolean isGJContain = false;
	
	/**
	 * Builds monCodes from priceSupport. A null priceSupport gives an empty list and no before-tax
	 * preference, so no price file is consulted.
	 */
	public MateApplyRangeFirstHandler(String code, String rcjType, IPriceFileSettingSupport priceSupport, MaterialList materialList) {
		this.code = code;
		this.rcjType = rcjType;
		this.priceSupport = priceSupport;
		if (priceSupport != null) {
			this.isUseBefPrice = priceSupport.isUseBeforeTaxPrice();
		}
		this.materialList = materialList;
		this.monCodes = initMonList(priceSupport);
	}
	
	/**
	 * Uses the caller's monCodes as given; their order is the lookup priority for every price-file
	 * step.
	 */
	public MateApplyRangeFirstHandler(String code, String rcjType, List<String> monCodes, IPriceFileSettingSupport priceSupport, MaterialList materialList) {
		this.code = code;
		this.rcjType = rcjType;
		this.priceSupport = priceSupport;
		if (priceSupport != null) {
			this.isUseBefPrice = priceSupport.isUseBeforeTaxPrice();
		}
		this.materialList = materialList;
		this.monCodes = monCodes;
	}
	
	/**
	 * jxtb entries come first, then the mon list, and null or empty lists are skipped. For
	 * example, jxtb [J1] with mon [M1, M2] gives [J1, M1, M2].
	 */
	private List<String> initMonList(IPriceFileSettingSupport support) {
		List<String> mons = new ArrayList<>();
		if (support == null) {
			return mons;
		}
		List<String> jxtbList = support.getJxtbList();
		List<String> monList = support.getMonList();
		if (!CollectionUtil.isEmpty(jxtbList)) {
			mons.addAll(jxtbList);
		}
		if (!CollectionUtil.isEmpty(monList)) {
			mons.addAll(monList);
		}
		return mons;
	}
	
	/**
	 * Retargets the handler to another code and type before resolving. The fields stay changed
	 * after the call.
	 */
	private Material getMaterial(String materialCode, String rcjtCode) {
		this.code = materialCode;
		this.rcjType = rcjtCode;
		return getMaterial();
	}
	
	/**
	 * Also sets isGJContain, which later range picks by this instance keep using.
	 */
	private Material getMaterial(String materialCode, String rcjtCode, boolean isGJContain) {
		this.code = materialCode;
		this.rcjType = rcjtCode;
		this.isGJContain = isGJContain;
		return getMaterial();
	}
	
	@Override
	public Material getMaterial() {
		// searchMaterials returns null for type "G" or for a code not in the list, and an empty
		// list for an empty code. All of these lead to createMaterial.
		List<Material> materials = searchMaterials(code, rcjType);
		if (CollectionUtil.isEmpty(materials)) {
			return createMaterial();
		}
		return getMaterial(materials);
	}
	
	/**
	 * Returns null, an empty list, or the same-code entries of the requested type (any type when
	 * rcjType is null). The returned list may be empty if none of the same-code entries has the
	 * requested type.
	 */
	private List<Material> searchMaterials(String mateCode, String rcjType) {
		// 构件类型不从项目材料中查找
		if (StringUtil.sameStrIgnoreCase(rcjType, "G")) {
			return null;
		}
		List<Material> materials = new ArrayList<Material>();
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			return materials;
		}
		// getMatchCodeIndex yields one position with this code. Its neighbours are then scanned
		// for further entries with the same code.
		int index = materialList.getMatchCodeIndex(mateCode);
		if (index < 0) {
			return null;
		}
		// The hit itself is type-checked but not code-checked, because the index already points at
		// a matching code.
		Material mate = (Material)materialList.getItem(index);
		if (decideMaterial(mate, rcjType)) {
			materials.add(mate);
		}
		// Walks left, then right, while codes still match case-insensitively, so only the
		// contiguous run around the hit is collected. For example, codes [A, B, B, B, C] with a
		// hit at position 2 visit positions 1 and 3, stop at 0 and 4, and collect the three B
		// entries whose types fit.
		int i = index - 1;
		while (i >= 0) {
			if (!searchMaterial(i, rcjType, mateCode, materials)) {
				break;
			}
			--i;
		}
		i = index + 1;
		while (i < materialList.subSize()) {
			if (!searchMaterial(i, rcjType, mateCode, materials)) {
				break;
			}
			++i;
		}
		return materials;
	}

	/**
	 * Returns false, ending the scan, only on a code mismatch. A type mismatch skips the entry but
	 * lets the scan continue.
	 */
	private boolean searchMaterial(int i, String rcjType, String mateCode, List<Material> materials) {
		Material mate = (Material)materialList.getItem(i);
		if (!mateCode.equalsIgnoreCase(mate.getCode())) {
			return false;
		}
		if (decideMaterial(mate, rcjType)) {
			materials.add(mate);
		}
		return true;
	}

	/**
	 * A null rcjType accepts every type; otherwise the comparison ignores case.
	 */
	private boolean decideMaterial(Material mate, String rcjType) {
		return rcjType == null ? true : rcjType.equalsIgnoreCase(mate.getRCJType());
	}
	
	/**
	 * Keeps only candidates whose MateSource equals the database classification of code. For
	 * example, a code found only in the custom library keeps CustomMate entries; if there are
	 * none, a new material is created even when system entries exist.
	 */
	public Material getMaterial(List<Material> materials) {
		MateSource mateSrc = checkMaterialExistInDBByCode(code);
		List<Material> newMaterials = filterDBMaterial(mateSrc, materials);
		if (CollectionUtil.isEmpty(newMaterials)) {
			return createMaterial();
		}
		return getMaterial(mateSrc, newMaterials);
	}

	private Material getMaterial(MateSource mateSrc, List<Material> newMaterials) {
		if (mateSrc == MateSource.CustomMate) {
			return getCustomMaterial(newMaterials);
		}
		return getSystemMaterial(newMaterials);
	}

	private Material getSystemMaterial(List<Material> materials) {
		return getMonMaterial(materials);
	}
	
	/**
	 * Requires a non-empty list. It prefers the first material whose range holds the priceSupport
	 * item's own ID path, then the first holding its mon ID path, and otherwise takes the first
	 * material.
	 */
	protected Material getSimalarMate(List<Material> materials) {
		if (priceSupport == null) {
			return materials.get(0);
		}
		List<Material> newMaterials = new ArrayList<>();
		for (Material material : materials) {
			if (material.containMonIdPath(((CostItem)priceSupport).getIDPath())) {
				newMaterials.add(material);
			}
		}
		if (!CollectionUtil.isEmpty(newMaterials)) {
			return newMaterials.get(0);
		}
		newMaterials = new ArrayList<>();
		for (Material material : materials) {
			if (material.containMonIdPath(priceSupport.getMonIDPath())) {
				newMaterials.add(material);
			}
		}
		if (!CollectionUtil.isEmpty(newMaterials)) {
			return newMaterials.get(0);
		}
		return materials.get(0);
	}

	/**
	 * Builds or reuses a composite (BCP) material modelled on similarSysMate. Each child's pricing
	 * outcome is computed first, then an existing parent whose children match is reused. Otherwise
	 * the template is cloned and priced from a price file (BCPMonInfo) or from base price (null).
	 */
	private Material getBCPMaterial(Material similarSysMate, List<Material> materials) {
		List<BCPMonInfo> childrenInfos = getChildrenInfos(similarSysMate);
		Object object = getParentInfo(materials, childrenInfos); 
		if (object instanceof Material) {
			return (Material)object;
		}
		Material mate = null;
		if (object instanceof BCPMonInfo) {
			mate = setMateProvFromInfo(similarSysMate, object);
		}
		if (mate == null) {
			mate = setMateProvFromBasePrice(similarSysMate);
		}
		// The requested rcjType is stamped on the result even when an existing parent was reused
		// earlier.
		mate.setRCJType(rcjType);
		// Children are rebuilt only when the chosen parent has none: one Content per template
		// child, with quantity expressions copied from the template's computed quantities.
		if (!mate.hasChildren()) {
			for (int i = 0; i < similarSysMate.subSize(); i++) {
				Content cont = new Content();
				mate.add(cont);
				Content similarCont = (Content)similarSysMate.getItem(i);
				// Index i pairs with getItem(i) because getChildrenInfos adds exactly one entry
				// per Content child, in child order.
				BCPMonInfo bcpMonInfo = childrenInfos.get(i);
				if (bcpMonInfo.monInfo instanceof Material) {
					cont.setMaterial((Material)bcpMonInfo.monInfo);
				} else {
					Material similarMate = similarCont.getMaterial();
					Material newMate = materialList.cloneMaterialNoChildren(similarMate);
					newMate.setMateSrc(MateSource.SYSMate);
					newMate.setMonCode(bcpMonInfo.monCode);
					newMate.setSource(bcpMonInfo.source);
					newMate.setMateProv(MateProvider.PARTY_B);
					if (priceSupport != null) {
						newMate.addApplyRange(priceSupport.getMonIDPath());
					}
					// A Double outcome sets the mon, market and before/after-tax market prices to
					// the file price. An empty outcome clears the mon and tax prices and falls
					// back to the base price as the market price.
					if (bcpMonInfo.monInfo instanceof Double) {
						newMate.setMonPrice((Double)bcpMonInfo.monInfo);
						newMate.setMarketPrice(((Double)bcpMonInfo.monInfo).doubleValue());
						newMate.synDefBATMarketPrice((Double)bcpMonInfo.monInfo);
					} else {
						newMate.setMonPrice(0.0);
						newMate.setAfterTaxPrice(0.0);
						newMate.setBeforeTaxPrice(0.0);
						newMate.setMarketPrice(newMate.getBasePrice());
						newMate.synDefBATMarketPrice(newMate.getBasePrice());
					}
					cont.setMaterial(newMate);
				}
				cont.setQtyExpr(similarCont.getCalcQtyExp());
			}
			// The parent's market price is recomputed from the rebuilt contents.
			mate.calcMarketPrice();
		}
		return mate;
	}

	/**
	 * Clones the template as a base-price system material: mon code, source and mon/tax prices are
	 * cleared, the market price equals the base price, and the current mon ID path is added to its
	 * range.
	 */
	private Material setMateProvFromBasePrice(Material similarSysMate) {
		Material mate = null;
		mate = materialList.cloneMaterialNoChildren(similarSysMate);
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMonCode(null);
		mate.setSource(null);
		mate.setMonPrice(0.0);
		mate.setAfterTaxPrice(0.0);
		mate.setBeforeTaxPrice(0.0);
		mate.setMarketPrice(mate.getBasePrice());
		mate.synDefBATMarketPrice(mate.getBasePrice());
		mate.setMateProv(MateProvider.PARTY_B);
		if (priceSupport != null) {
			mate.addApplyRange(priceSupport.getMonIDPath());
		}
		return mate;
	}

	/**
	 * The object must be a BCPMonInfo holding a Double; getParentInfo only builds BCPMonInfo that
	 * way. The market price is set from the mon price.
	 */
	private Material setMateProvFromInfo(Material similarSysMate, Object object) {
		Material mate = null;
		BCPMonInfo monInfo = (BCPMonInfo)object;
		mate = materialList.cloneMaterialNoChildren(similarSysMate);
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMonCode(monInfo.monCode);
		mate.setMonPrice((Double)monInfo.monInfo);
		mate.setSource(monInfo.source);
		mate.setMarketPrice(mate.getMonPrice());
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMateProv(MateProvider.PARTY_B);
		if (priceSupport != null) {
			mate.addApplyRange(priceSupport.getMonIDPath());
		}
		return mate;
	}

	/**
	 * Returns an existing matching parent Material, a BCPMonInfo with a file price for code, or
	 * null when neither a price file nor a base-price parent fits.
	 */
	private Object getParentInfo(List<Material> materials, List<BCPMonInfo> childrenInfos) {
		Material material = null;
		// Codes are tried in priority order. For each one, an existing parent priced from that
		// file with matching children wins; otherwise the file's own record for code ends the
		// search. As a result, an earlier file that has a price beats an existing parent tied to a
		// later file.
		for (String monCode : monCodes) {
			if (monCode == null) {
				continue;
			}
			MonFile mon = materialList.getMpriceSrcs().getMonFile(monCode);
			if (mon == null) {
				continue;
			}
			material = getPInfoFromMon(materials, childrenInfos, monCode);
			if (material != null) {
				return material;
			}
			PeriodInfo periodInfo = mon.queryMarketPrice(code);
			if (periodInfo != null) {
				BCPMonInfo monInfo = new BCPMonInfo();
				monInfo.monCode = monCode;
				// Double.valueOf requires a numeric price string. The before-tax string falls back
				// to 0 when it is not a number.
				Double price = Double.valueOf(periodInfo.getPriceStr());
				String befPriceStr = periodInfo.getBeforeTaxPrice();
				double befPrice = 0;
				if (NumberUtil.isDouble(befPriceStr)) {
					befPrice = Double.valueOf(befPriceStr);
				}
				// For example, a price of 113 with a before-tax price of 100 gives 100 when
				// isUseBefPrice is set and 113 otherwise. A blank before-tax price gives 0 in the
				// first case.
				double monPrice = isUseBefPrice ? befPrice : price;
				monInfo.monInfo = monPrice;
				monInfo.source = periodInfo.getSource();
				return monInfo;
			}
		}
		// No listed file matched, so the search looks for an existing parent with no mon code and
		// matching children.
		return getPInfoFromBasePrice(materials, childrenInfos);  
	}

	/**
	 * Considers only parents with no mon code whose children match the computed outcomes, then
	 * picks among them by apply range.
	 */
	private Material getPInfoFromBasePrice(List<Material> materials, List<BCPMonInfo> childrenInfos) {
		List<Material> newMaterial = new ArrayList<>();
		for (Material mate : materials) {
			if (mate.getMonCode() != null) {
				continue;
			}
			// 适合的父BCP材料
			if (!matchChildrenMate(mate, childrenInfos)) {
				continue;
			}
			newMaterial.add(mate);
		}
		return getCurrentRangeMaterial(newMaterial);
	}

	/**
	 * Same as the base-price variant but restricted to parents whose mon code equals monCode
	 * exactly.
	 */
	private Material getPInfoFromMon(List<Material> materials, List<BCPMonInfo> childrenInfos, String monCode) {
		List<Material> newMaterial = new ArrayList<>();
		for (Material mate : materials) {
			if (!monCode.equals(mate.getMonCode())) {
				continue;
			}
			// 适合的父BCP材料
			if (!matchChildrenMate(mate, childrenInfos)) {
				continue;
			}
			newMaterial.add(mate);
		}
		return getCurrentRangeMaterial(newMaterial);
	}

	/**
	 * @param childrenInfos 与mate的子项对应的子项信息列表
	 */
	private boolean matchChildrenMate(Material mate, List<BCPMonInfo> childrenInfos) {
		// A parent matches only if it is a system material with children of the requested type and
		// every child i agrees with childrenInfos.get(i). A Material entry must be the same
		// instance; a Double entry must carry the same mon code (both null counts as equal); an
		// empty entry never matches. childrenInfos needs at least as many entries as mate has
		// children.
		if (mate.getMateSrc() != MateSource.SYSMate) {
			return false;
		}
		if (!mate.hasChildren()) {
			return false;
		}
		if (!decideMaterial(mate, rcjType)) {
			return false;
		}
		boolean match = true;
		for (int i = 0; i < mate.subSize(); i++) {
			Content cont = (Content)mate.getItem(i);
			Material subMate = cont.getMaterial();
			BCPMonInfo bcpMonInfo = childrenInfos.get(i);
			if (bcpMonInfo.monInfo instanceof Material) {
				if (bcpMonInfo.monInfo != subMate) {
					match = false;
				}
			} else if (bcpMonInfo.monInfo instanceof Double) {
				if (bcpMonInfo.monCode == null) {
					match = subMate.getMonCode() == null;
				} else {
					match = bcpMonInfo.monCode.equals(subMate.getMonCode());
				}
			} else {
				match = false;
			}
			if (!match) {
				break;
			}
		}
		return match;
	}
	
	/**
	 * Adds one outcome per Content child of the template and skips children of any other kind.
	 */
	private List<BCPMonInfo> getChildrenInfos(Material similarSysMate) {
		List<BCPMonInfo> childrenInfos = new ArrayList<BCPMonInfo>();
		List<BaseItem> children = similarSysMate.getChildren();
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Content) {
				Content content = (Content)baseItem;
				Material material = content.getMaterial();
				getChildInfo(childrenInfos, material);
			}
		}
		return childrenInfos;
	}

	/**
	 * A null child material still gets an empty entry so that indexes stay aligned. Otherwise
	 * outcomes are tried in the order policy, price file, base price, and an empty entry is added
	 * when all three fail.
	 */
	private void getChildInfo(List<BCPMonInfo> childrenInfos, Material material) {
		BCPMonInfo childInfo = null;
		if (material == null) {
			childrenInfos.add(new BCPMonInfo());
			return;
		}
		List<Material> materials = searchMaterials(material.getCode(), material.getRCJType());
		Tuples<String, List<Material>> tuples = searchMaterials(materials);
		childInfo = getInfoFromPolicy(materials, tuples);
		if (childInfo != null) {
			childrenInfos.add(childInfo);
			return;
		}
		childInfo = getInfoFromMon(materials, tuples);
		if (childInfo != null) {
			childrenInfos.add(childInfo);
			return;
		}
		childInfo = getInfoFromBasePrice(materials, tuples);
		if (childInfo != null) {
			childrenInfos.add(childInfo);
			return;
		}
		childrenInfos.add(new BCPMonInfo());
	}

	/**
	 * A base-price outcome carries the chosen Material with a null monCode, so matchChildrenMate
	 * compares it by instance.
	 */
	private BCPMonInfo getInfoFromBasePrice(List<Material> materials, Tuples<String, List<Material>> tuples) {
		BCPMonInfo childInfo = null;
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material mate = getCurrentRangeMaterial(right);
		if (mate != null) {
			childInfo = new BCPMonInfo();
			childInfo.monInfo = mate;
		}
		return childInfo;
	}

	/**
	 * For each code: if no group has that code, the file's own record for code may supply a Double
	 * outcome; an empty group is skipped; otherwise the group's current-range pick ends the loop.
	 * A group without an in-range member moves on to the next code without reading the file.
	 */
	private BCPMonInfo getInfoFromMon(List<Material> materials, Tuples<String, List<Material>> tuples) {
		BCPMonInfo childInfo = null;
		Material mate = null;
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			if (tuple == null) {
				childInfo = getInfoFromMon(materials, monCode);
				if (childInfo != null) {
					return childInfo;
				}
				continue;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = getCurrentRangeMaterial(right);
			if (mate != null) {
				childInfo = new BCPMonInfo();
				childInfo.monCode = monCode;
				childInfo.monInfo = mate;
				childInfo.source = mate.getSource();
				break;
			}
		}
		return childInfo;
	}
	
	/**
	 * The file must exist, be usable and hold a record; each failure returns null. The price
	 * choice follows isUseBefPrice, as in getParentInfo.
	 */
	private BCPMonInfo getInfoFromMon(List<Material> materials, String monCode) {
		MonFile mon = materialList.getMpriceSrcs().getMonFile(monCode);
		if (mon == null) {
			return null;
		}
		if (!mon.isUsaable()) {
			return null;
		}
		PeriodInfo periodInfo = mon.queryMarketPrice(code);
		if (periodInfo == null) {
			return null;
		}
		Double price = Double.valueOf(periodInfo.getPriceStr());
		String befPriceStr = periodInfo.getBeforeTaxPrice();
		double befPrice = 0;
		if (NumberUtil.isDouble(befPriceStr)) {
			befPrice = Double.valueOf(befPriceStr);
		}
		double monPrice = isUseBefPrice ? befPrice : price;
		BCPMonInfo childInfo = new BCPMonInfo();
		childInfo.monCode = monCode;
		childInfo.monInfo = monPrice;
		childInfo.source = periodInfo.getSource();
		return childInfo;
	}

	/**
	 * Takes the current-range member of the POLICY group as a Material outcome tagged "POLICY".
	 * There is no fallback to other-range members here.
	 */
	private BCPMonInfo getInfoFromPolicy(List<Material> materials, Tuples<String, List<Material>> tuples) {
		BCPMonInfo childInfo = null;
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material mate = getCurrentRangeMaterial(right);
		if (mate != null) {
			childInfo = new BCPMonInfo();
			childInfo.monCode = "POLICY";
			childInfo.monInfo = mate;
		}
		return childInfo;
	}

	/**
	 * 依次从政策调整、价格文件、基价中获取材料
	 */
	private Material getMonMaterial(List<Material> materials) {
		// Candidates are grouped once, and the same grouping is shared by all three steps. Falling
		// through to createMaterial adds a brand-new list entry.
		Tuples<String, List<Material>> tuples = searchMaterials(materials);
		Material mate = null;
		mate = getMaterialFromPolicy(materials, tuples);
		if (mate != null) {
			return mate;
		}
		mate = getMaterialFromMon(materials, tuples);
		if (mate != null) {
			return mate;
		}
		mate = getMaterialFromBasePrice(materials, tuples);
		if (mate != null) {
			return mate;
		}
		return createMaterial();
	}
	
	/**
	 * With no BASEPRICE group, a fresh base-price material is built from database prices. With a
	 * group, its current-range member is returned, else its first unmodified childless member,
	 * whose range is then extended.
	 */
	private Material getMaterialFromBasePrice(List<Material> materials, Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return getMaterialFromBasePrice(materialList, materials);
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		return getOtherRangeMaterial(right);
	}
	
	/**
	 * Uses the first candidate as template and returns null when that template has children.
	 * Database prices are read into the clone before the base price is chosen.
	 */
	private Material getMaterialFromBasePrice(MaterialList materialList, List<Material> materials) {
		Material similarSysMate = materials.get(0);
		if (similarSysMate.hasChildren()) {
			return null;
		}
		Material mate = materialList.cloneMaterialNoChildren(similarSysMate);
		mate.setMonCode(null);
		mate.setSource(null);
		mate.setMonPrice(0.0);
		mate.setAfterTaxPrice(0.0);
		mate.setBeforeTaxPrice(0.0);
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMateProv(MateProvider.PARTY_B);
		readMatePrice(mate);
		double btPrice = mate.getbTMarketPrice();
		double atPrice = mate.getaTMarketPrice();
		boolean useBTPrice = true;
		// Before-tax prices are used by default. When the owner is a Project, they are used only
		// if is16Or17CostQuota holds and is17JYJSCostQuota does not.
		IBaseItem owner = materialList.getOwner();
		if (owner instanceof Project) {
			Project project = (Project)owner;
			useBTPrice = project.is16Or17CostQuota() && !project.is17JYJSCostQuota();
		}
		double basePrice = useBTPrice ? btPrice : atPrice;
		// A zero chosen price falls back to the base price, copied into the slot in use. For
		// example, bT 0, aT 113, base 100 and useBTPrice give a base and market price of 100 with
		// bT set to 100 and aT kept at 113.
		if (NumberUtil.doubleIsZero(basePrice) && !NumberUtil.doubleIsZero(mate.getBasePrice())) {
			basePrice = mate.getBasePrice();
			if (useBTPrice) {
				btPrice = basePrice;
			} else {
				atPrice = basePrice;
			}
		}
		mate.setBasePrice(basePrice);
		mate.setMarketPrice(basePrice);
		mate.setbTMarketPrice(btPrice);
		mate.setaTMarketPrice(atPrice);
		if (priceSupport != null) {
			mate.addApplyRange(priceSupport.getMonIDPath());
		}
		return mate;
	}
	
	/**
	 * Copies the first database record's before-tax, after-tax and base prices, then derives the
	 * VAT rate. When no record exists or the query throws BusinessException (which is printed),
	 * the prices already on the material stay as they are.
	 */
	private void readMatePrice(Material material) {
		List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
		IQueryService queryService = null;
		try {
			queryService = QueryServiceManager.getQueryService();
			mdmList.addAll(queryService.getMaterial(material.getCode()));
			if (CollectionUtil.isEmpty(mdmList)) {
				return;
			}
			MaterialDataModel mdm = mdmList.get(0);
			material.setbTMarketPrice(mdm.getBeforeTaxPrice());
			material.setaTMarketPrice(mdm.getAfterTaxPrice());
			material.setBasePrice(mdm.getPrice());
			material.calcZZSRate();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each code in priority order: with no group, a material is built from the price file; an
	 * empty group is skipped; otherwise the group's current-range member is returned, and failing
	 * that, a material is again built from the file. Returns null when no code yields anything.
	 */
	private Material getMaterialFromMon(List<Material> materials, Tuples<String, List<Material>> tuples) {
		Material mate = null;
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			if (tuple == null) {
				mate = getMaterialFromMon(materials, monCode);
				if (mate != null) {
					return mate;
				}
				continue;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = getCurrentRangeMaterial(right);
			if (mate != null) {
				return mate;
			}
			mate = getMaterialFromMon(materials, monCode);
			if (mate != null) {
				return mate;
			}
		}
		return mate;
	}

	/**
	 * Returns null unless the file exists, is usable and has a record for code, and unless the
	 * first candidate has no children. The clone's mon code is taken from mon.getName().
	 */
	private Material getMaterialFromMon(List<Material> materials, String monCode) {
		MonFile mon = materialList.getMpriceSrcs().getMonFile(monCode);
		if (mon == null) {
			return null;
		}
		if (!mon.isUsaable()) {
			return null;
		}
		PeriodInfo periodInfo = mon.queryMarketPrice(code);
		if (periodInfo == null) {
			return null;
		}
		Material originalMate = materials.get(0);
		if (originalMate.hasChildren()) return null;
		Double price = Double.valueOf(periodInfo.getPriceStr());
		String befPriStr = periodInfo.getBeforeTaxPrice();
		double befPrice = 0;
		if (NumberUtil.isDouble(befPriStr)) {
			befPrice = Double.valueOf(befPriStr);
		}
		double monPrice = isUseBefPrice ? befPrice : price;
		Material mate = materialList.cloneMaterialNoChildren(originalMate);
		mate.setMonCode(mon.getName());
		mate.setMonPrice(monPrice);
		mate.setMarketPrice(monPrice, false);
		mate.setBeforeTaxPrice(befPrice);
		mate.setbTMarketPrice(befPrice);
		mate.setAfterTaxPrice(price);
		mate.setaTMarketPrice(price);
		// With no before-tax price, both market prices are synced from the mon price. Otherwise
		// the VAT rate is derived from the stored before- and after-tax prices, for example 100
		// and 113.
		if(NumberUtil.doubleIsZero(befPrice)){
			mate.synDefBATMarketPrice(monPrice);
		}else{
			mate.calcZZSRate();
		}
		mate.setSource(periodInfo.getSource());
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMateProv(MateProvider.PARTY_B);
		if (priceSupport != null) {
			mate.addApplyRange(priceSupport.getMonIDPath());
		}
		return mate;
	}
	
	/**
	 * With no POLICY group, the executor's policy price decides. With a group: its current-range
	 * member, then its first unmodified childless member, then a policy-priced clone if the
	 * executor still has a price.
	 */
	private Material getMaterialFromPolicy(List<Material> materials, Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			return getMaterialFromPolicy(materials);
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		material = getOtherRangeMaterial(right);
		if (material != null) {
			return material;
		}
		return getMaterialFromPolicy(materials);
	}

	/**
	 * 返回第一个未修改价格且没有子项的材料，并加入当前适用范围
	 */
	private Material getOtherRangeMaterial(List<Material> materials) {
		for (Material material : materials) {
			if (material.isPriceModified()) {
				continue;
			}
			if (material.hasChildren()) {
				continue;
			}
			// Adding the current mon ID path means the next lookup from the same item finds this
			// material through range matching.
			if (priceSupport != null) {
				material.addApplyRange(priceSupport.getMonIDPath());
			}
			return material;
		}
		return null;
	}

	/**
	 * 政策调整
	 */
	private Material getMaterialFromPolicy(List<Material> materials) {
		// The material list's owner must be a Project. With no policy price for code the result is
		// null; otherwise the first candidate is cloned, tagged "POLICY", given the policy market
		// price and a TJ adjustment.
		Material mate = null;
		Project project = (Project)materialList.getOwner();
		PolicyExecutor executor = project.getExecutor();
		Double price = executor.getRGMaterialPrice(project, code);
		if (price == null) {
			return null;
		}
		Material originalMate = materials.get(0);
		mate = materialList.cloneMaterialNoChildren(originalMate);
		mate.setMonCode("POLICY");
		mate.setSource(executor.getMaterialSource(code));
		mate.setMonPrice(0.0);
		mate.setAfterTaxPrice(0.0);
		mate.setBeforeTaxPrice(0.0);
		mate.setMarketPrice(price.doubleValue());
		mate.synDefBATMarketPrice(price);
		mate.setMateSrc(MateSource.SYSMate);
		mate.setMateProv(MateProvider.PARTY_B);
		setMateRGTJPrice(project, mate, executor);
		if (priceSupport != null) {
			mate.addApplyRange(priceSupport.getMonIDPath());
		}
		return mate;
	}

	/**
	 * 按价格来源分组材料
	 */
	private Tuples<String, List<Material>> searchMaterials(List<Material> materials) {
		// Keys: an empty mon code becomes "POLICY" when the source equals the fixed escaped marker
		// string, otherwise BASEPRICE; a "POLICY" mon code stays "POLICY"; any other mon code is
		// its own key. For example, mon codes [null, M1, null] with non-policy sources give groups
		// BASEPRICE (two entries) and M1 (one entry).
		Tuples<String, List<Material>> tuples = Tuples.create();
		if (CollectionUtil.isEmpty(materials)) {
			return tuples;
		}
		for (Material material : materials) {
			decideMaterial(tuples, material);
		}
		return tuples;
	}

	private void decideMaterial(Tuples<String, List<Material>> tuples, Material material) {
		String monCode = material.getMonCode();
		if (StringUtil.isStringEmptyOrNull(monCode)) {
			if (StringUtil.sameStr("\u653f\u7b56\u8c03\u6574", material.getSource())) {
				decideMaterial(tuples, material, "POLICY");
			} else {
				decideMaterial(tuples, material, BASEPRICE_MONCODE);
			}
			return;
		}
		if ("POLICY".equals(monCode)) {
			decideMaterial(tuples, material, "POLICY");
			return;
		}
		decideMaterial(tuples, material, monCode);
	}

	/**
	 * The first material for a key creates the group with a one-element list; later ones are
	 * appended in input order, so group members keep the candidates' order.
	 */
	private void decideMaterial(Tuples<String, List<Material>> tuples, Material material, String monCode) {
		Tuple<String, List<Material>> content = tuples.findFirstByLeft(monCode);
		if (content == null) {
			List<Material> materials = CollectionUtil.createList(material);
			tuples.add(monCode, materials);
		} else {
			List<Material> right = content.right();
			if (right == null) {
				right = CollectionUtil.createList(material);
			} else {
				right.add(material);
			}
		}
	}

	/**
	 * 取当前适用范围的自定义材料，取不到则新建材料
	 */
	private Material getCustomMaterial(List<Material> materials) {
		// A custom material is reused only if its range matches the current item or an ancestor;
		// otherwise a new material is created.
		Material material = getCurrentRangeMaterial(materials);
		if (material == null) {
			return createMaterial();
		}
		return material;
	}

	public Material getCurrentRangeMaterial(List<Material> materials) {
		Material mate = null;
		// With isGJContain set, candidates with re-GJ content are preferred. Among them, the range
		// match wins, else the first of them, and the full list is used only when none has such
		// content.
		if (isGJContain) {
			List<Material> gjContainMates = filterFGJContainMates(materials);
			if (!CollectionUtil.isEmpty(gjContainMates)) {
				mate = getCurrentMaterial(gjContainMates);
				if (mate == null) {
					return gjContainMates.get(0);
				}
				return mate;
			}
		}
		return getCurrentMaterial(materials);
	}
	private Material getCurrentMaterial(List<Material> materials) {
		Material mate = null;
		if (priceSupport == null) {
			return null;
		}
		int length = getLength();
		CostItem costItem = (CostItem)priceSupport;
		while (costItem != null && length >= 0) {
			mate = getRangeMaterial(materials, costItem.getIDPath());
			if (mate != null) {
				return mate;
			}
			costItem = (CostItem)costItem.getOwner();
			--length;
		}
		return mate;
	}
	/**
	 * Returns null for null or empty input; otherwise the possibly empty list of materials with
	 * re-GJ content.
	 */
	private List<Material> filterFGJContainMates(List<Material> materials) {
		if (CollectionUtil.isEmpty(materials)) {
			return null;
		}
		List<Material> gjContainMates = new ArrayList<>();
		for (Material material : materials) {
			if (MaterialUtil.hasReGJContent(material)) {
				gjContainMates.add(material);
			}
		}
		return gjContainMates;
	}

	/**
	 * 获取MonFile路径与ID路径的差值
	 */
	private int getLength() {
		String regex = "\\.";
		String monIDPath = priceSupport.getMonIDPath();
		String[] split = monIDPath.split(regex);
		CostItem costItem = (CostItem)priceSupport;
		String idPath = costItem.getIDPath();
		String[] split2 = idPath.split(regex);
		return split2.length - split.length;
	}

	/**
	 * 从适用范围包含idPath的材料中选取材料
	 */
	private Material getRangeMaterial(List<Material> materials, String idPath) {
		// Takes the candidates whose range holds idPath. Several of them are narrowed to those
		// used under a quota. If the first survivor has children, composites whose children differ
		// from the current child picks are dropped, and any remaining tie goes to
		// getModifyMaterial.
		if (priceSupport == null) {
			return null;
		}
		List<Material> newMaterials = new ArrayList<>();
		for (Material material : materials) {
			if (material.containMonIdPath(idPath)) {
				newMaterials.add(material);
			}
		}
		if (CollectionUtil.isEmpty(newMaterials)) {
			return null;
		}
		if (newMaterials.size() > 1) {
			filterNotContentObserver(newMaterials);
		}
		Material material = newMaterials.get(0);
		if (material.hasChildren()) {
			filterBCPMate(newMaterials);
		}
		if (CollectionUtil.isEmpty(newMaterials)) {
			return null;
		}
		if (newMaterials.size() > 1) {
			return getModifyMaterial(newMaterials, idPath);
		}
		return newMaterials.get(0);
	}
	
	/**
	 * Narrows the list to materials used under a quota only when at least one qualifies; otherwise
	 * the list is left untouched.
	 */
	private void filterNotContentObserver(List<Material> newMaterials) {
		List<Material> tmpMaterials = new ArrayList<>(newMaterials);
		for (Iterator<Material> iterator = tmpMaterials.iterator(); iterator.hasNext();) {
			Material material = iterator.next();
			if (!hasContentObserver(material)) {
				iterator.remove();
			}
		}
		if (tmpMaterials.size() > 0) {
			newMaterials.clear();
			newMaterials.addAll(tmpMaterials);
		}
	}
	
	/**
	 * True when some observing Content sits under a Quota, directly or through a chain of parent
	 * materials checked recursively.
	 */
	private boolean hasContentObserver(Material material) {
		List<IMessage> observerList = material.getObserverList();
		if (CollectionUtil.isEmpty(observerList)) {
			return false;
		}
		for (IMessage iMessage : observerList) {
			if (iMessage instanceof Content) {
				Content content = (Content)iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota) {
					return true;
				}
				if (owner instanceof Material) {
					if (hasContentObserver((Material)owner)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes composites whose children are not exactly the materials getMatchChildMate would pick
	 * for them. Childless entries are kept.
	 */
	private void filterBCPMate(List<Material> newMaterials) {
		for (Iterator<Material> iterator = newMaterials.iterator(); iterator.hasNext();) {
			Material material = iterator.next();
			List<BaseItem> children = material.getChildren();
			if (CollectionUtil.isEmpty(children)) {
				continue;
			}
			boolean matchChildrenMate = matchChildrenMate(children);
			if (!matchChildrenMate) {
				iterator.remove();
			}
		}
	}

	/**
	 * Compares each non-null child material by instance with the pick for its code; Content
	 * entries with no material and non-Content children are ignored.
	 */
	private boolean matchChildrenMate(List<BaseItem> children) {
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Content) {
				Content content = (Content)baseItem;
				Material material = content.getMaterial();
				if (material == null) {
					continue;
				}
				Material matchMate = getMatchChildMate(material);
				if (material != matchMate) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Resolves a child by code and type in the same origin order as getMonMaterial (policy, price
	 * file, base price), but never creates a material.
	 */
	private Material getMatchChildMate(Material material) {
		List<Material> materials = searchMaterials(material.getCode(), material.getRCJType());
		Tuples<String, List<Material>> tuples = searchMaterials(materials);
		Material mate = null;
		mate = getChildMateFromPolicy(tuples);
		if (mate != null) {
			return mate;
		}
		mate = getChildMateFromMon(material, tuples);
		if (mate != null) {
			return mate;
		}
		return getChildMateFromBasePrice(tuples);
	}

	/**
	 * Returns the BASEPRICE group's current-range member, else its first unmodified childless
	 * member (whose range is then extended), else null.
	 */
	private Material getChildMateFromBasePrice(Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		material = getOtherRangeMaterial(right);
		return material;
	}

	/**
	 * For a code with no group, a usable file holding a price for the child's code ends the scan
	 * with null, so getMatchChildMate falls back to base price. A group with no in-range member
	 * moves on to the next code.
	 */
	private Material getChildMateFromMon(Material material, Tuples<String, List<Material>> tuples) {
		Material mate = null;
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			if (tuple == null) {
				MonFile mon = mpriceSrcs.getMonFile(monCode);
				if (mon == null) {
					continue;
				}
				if (!mon.isUsaable()) {
					continue;
				}
				PeriodInfo periodInfo = mon.queryMarketPrice(material.getCode());
				if (periodInfo == null) {
					continue;
				}
				return null;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = getCurrentRangeMaterial(right);
			if (mate != null) {
				return mate;
			}
		}
		return mate;
	}

	/**
	 * Same two-step pick as the base-price variant, applied to the POLICY group.
	 */
	private Material getChildMateFromPolicy(Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		material = getOtherRangeMaterial(right);
		return material;
	}
	
	/**
	 * Price-modified candidates are preferred. For example, among three candidates, one modified
	 * is returned directly; two modified go to selectMate; none modified sends all three to
	 * selectMate.
	 */
	private Material getModifyMaterial(List<Material> materials, String idPath) {
		List<Material> newMaterials = new ArrayList<>();
		for (Material material : materials) {
			if (material.isPriceModified()) {
				newMaterials.add(material);
			}
		}
		if (CollectionUtil.isEmpty(newMaterials)) {
			return selectMate(materials, idPath);
		}
		if (newMaterials.size() > 1) {
			return selectMate(newMaterials, idPath);
		}
		return newMaterials.get(0);
	}
	/**
	 * 过滤数据库材料
	 */
	private List<Material> filterDBMaterial(MateSource mateSrc, List<Material> materials) {
		// Keeps candidates whose source equals mateSrc exactly, so entries of any other source,
		// such as ProjectMate, are dropped.
		List<Material> newMaterials = new ArrayList<>();
		for (Material material : materials) {
			MateSource msrc = material.getMateSrc();
			if (msrc == mateSrc) {
				newMaterials.add(material);
			}
		}
		return newMaterials;
	}

	/**
	 * 检测材料编码属于数据库中的系统材料还是自定义材料
	 */
	private MateSource checkMaterialExistInDBByCode(String code) {
		// The system library is checked before the custom one. A code found in neither still
		// counts as a system material.
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		if(service.checkCode(code,MateDestUtil.current('S'))) return MateSource.SYSMate;
		if(service.checkCode(code,MateDestUtil.current('C'))) return MateSource.CustomMate;
		return MateSource.SYSMate;
	}
	
	/**
	 * 取带zbMate标记的材料
	 */
	private Material getZBMaterial(List<Material> materials) {
		// Collects materials flagged "zbMate". A tie is resolved through selectMate with the ID
		// path "0".
		List<Material> zbMaterials = new ArrayList<>();
		for (Material material : materials) {
			if (material.isMateContainFlag("zbMate")) {
				zbMaterials.add(material);
			}
		}
		if (CollectionUtil.isEmpty(zbMaterials)) {
			return null;
		}
		if (zbMaterials.size() > 1) {
			return selectMate(zbMaterials, "0");
		}
		return zbMaterials.get(0);
	}
	
	/**
	 * Without an ISelectMaterial service the choice falls back to getSimalarMate and no range is
	 * touched. With the service, its pick is returned and idPath is removed from every other
	 * material's range, so the same idPath later matches fewer candidates.
	 */
	protected Material selectMate(List<Material> materials, String idPath) {
		ISelectMaterial service = ServiceFactory.createService(ISelectMaterial.class);
		if (service == null) {
			return getSimalarMate(materials);
		}
		Material selectMate = service.selectMate(materials);
		for (Material material : materials) {
			if (material == selectMate) {
				continue;
			}
			removeRange(material, idPath);
		}
		return selectMate;
	}

	/**
	 * Removes idPath from the set getApplyRange returns; a null or empty set is left alone.
	 */
	protected void removeRange(Material material, String idPath) {
		Set<String> applyRange = material.getApplyRange();
		if (applyRange == null || applyRange.isEmpty()) {
			return;
		}
		applyRange.remove(idPath);
	}
	
	// 下面是获取数据库数据
	@Override
	public Material createMaterial() {
		// getMateXMType fills mdmList as an out-parameter. No database record gives a
		// supplementary placeholder material.
		List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
		String mateXMType = getMateXMType(mdmList, code);
		if (CollectionUtil.isEmpty(mdmList)) {
			return createBCMaterial(code, rcjType);
		}
		MaterialDataModel mdm = mdmList.get(0);
		Material mate = new Material();
		materialList.readMateInfo(mate, mdm);
		if(rcjType!=null) {
			mate.setRCJType(rcjType);
		}
		mate.setSubCode(materialList.genSubCode(code));
		String monIDPath = null;
		if (priceSupport != null) {
			monIDPath = priceSupport.getMonIDPath();
		}
		Project project = (Project)materialList.getOwner();
		PolicyExecutor executor = project.getExecutor();
		// A policy price takes precedence; price files are consulted only when the executor has
		// none.
		if (!isPolicyPrice(project, mate, executor)) {
			if (!isJXDE(mdm)) { // 带人材机构成的机械不在此取市场价格，在后面按构成计算
				setMatePriceFromMon(monCodes, mate);
			}
		}
		// The material is added to the list before contents are built and before the price fix is
		// applied.
		materialList.addMate(mate);
		setMatePriceDiffCate(mate, executor);
		createSubContent(mdmList, mate);
		materialList.setMatePriceFix(mate,mateXMType,(Project)materialList.getOwner());
		if (!StringUtil.isStringEmptyOrNull(monIDPath)) {
			mate.addApplyRange(monIDPath);
		}
		// Type "G" gets its component quotas from the database.
		if ("G".equals(mate.getRCJType())) {
			assembleGJQuota(mate);
		} else if ("J".equals(mate.getRCJType())) { // 机械的价格需要根据构成来计算
			mate.calcMarketPrice();
		}
		return mate;
	}

	@Override
	public void createSubContent(List<MaterialDataModel> mdmList, Material mate) {
		// Uses the first record's content models and needs mdmList to be non-empty. The market
		// price is recomputed after all contents are added.
		MaterialDataModel mdm = mdmList.get(0);
		List<ContentDataModel> cdmList = mdm.getContentDataModelList();
		if (CollectionUtil.isEmpty(cdmList)) {
			return;
		}
		for (ContentDataModel cdm : cdmList) {
			createMateContent(mate, cdm, mdmList);
		}
		mate.calcMarketPrice();
	}


	/**
	 * 组装构件的定额及其含量
	 */
	public void assembleGJQuota(Material material) {
		// Quotas are appended in query order, because index -1 always takes the append branch.
		List<GJQuotaDataModel> gjQuotas = materialService.queryGJQuotas(material.getCode(), MateDestUtil.current('S'));
		if (CollectionUtil.isEmpty(gjQuotas)) {
			return;
		}
		for (GJQuotaDataModel gjQuotaDataModel : gjQuotas) {
			assembleGJQuota(material, gjQuotaDataModel, -1);
		}
	}
	/**
	 * An index from 0 to subSize() inclusive inserts at that position; any other value, such as
	 * -1, appends.
	 */
	public ComponentQuota assembleGJQuota(Material material, GJQuotaDataModel gjQuotaDataModel, int index) {

		ComponentQuota comQuota = new ComponentQuota();
		comQuota.setCode(gjQuotaDataModel.getNumber());
		comQuota.setName(gjQuotaDataModel.getName());
		comQuota.setQtyExp(gjQuotaDataModel.getQty());
		comQuota.setCalcUnit(gjQuotaDataModel.getUnit());
		if (index >= 0 && index <= material.subSize()) {
			material.insert(index, comQuota);
		} else {
			material.add(comQuota);
		}
		
		addQuotaContent((Project)materialList.getOwner(), comQuota);

		// A quota whose model is not marked for calculation is switched to the consulted-price
		// calculation type.
		if (!gjQuotaDataModel.isCalc()) {
			comQuota.setCalcType(CalcType.CONSULTED_PRICE);
		}
		return comQuota;

	}

	private void addQuotaContent(Project project, ComponentQuota quota) {
		List<ContentDataModel> contentDataModelList = materialService.queryContents(quota.getCode(), MateDestUtil.current('S'));
		if (CollectionUtil.isEmpty(contentDataModelList)) {
			return;
		}
		Content content = null;
		Material material = null;
		// Quantity precision comes from the project parameters for a Content's "Qty" field.
		int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
		PolicyExecutor exec = project.getExecutor();
		for (ContentDataModel contentDataModel : contentDataModelList) {
			content = new Content();
			quota.add(content);
			content.setCalcPercent(contentDataModel.isCalcPercent());
			// This three-argument getMaterial overwrites code, rcjType and isGJContain on this
			// handler for the rest of its use.
			material = getMaterial(contentDataModel.getMaterialCode(), contentDataModel.getRcjtCode(), true);
			content.setMaterial(material);
			setQtyExpr(exec, content, contentDataModel, qtyDec);
		}
	}

	private void setQtyExpr(PolicyExecutor exec, Content content, ContentDataModel contentDataModel, int qtyDec) {
		// A content coefficient from the policy executor scales the quantity. For example, 2.5
		// with coefficient 1.1 gives 2.75 before rounding to qtyDec places; with no coefficient
		// the model quantity is used unchanged.
		Double contentCoef = exec.getContentCoef(contentDataModel.getMaterialCode());
		Double newQty = contentCoef == null ? contentDataModel.getQty() : FuncMath.roundFloatTo(contentDataModel.getQty() * contentCoef, -6);
		content.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
	}

	protected void createMateContent(Material mate, ContentDataModel cdm, List<MaterialDataModel> mdmList) {
		Content subCont = new Content();
		// The Content is attached before its material is resolved. The child is built from a
		// matching record in mdmList when one exists, else through a full getMaterial lookup.
		mate.add(subCont);
		Material subMate = null;
		MaterialDataModel mdm = getMateDateModel(cdm, mdmList);
		if (mdm != null) {
			subMate = createSubMaterial(mdm, cdm.getRcjtCode());
		} else {
			subMate = getMaterial(cdm.getMaterialCode(), cdm.getRcjtCode());
		}

		subCont.setMaterial(subMate);
		int qtyDec = 6;	// 默认取6位
		// Precision stays 6 unless mate's root is a Project. The price fix for the child is
		// applied only when its record came from mdmList and a Project root exists.
		IBaseItem root = mate.getRoot();
		if (root instanceof Project) {
			Project project = (Project)root;
			qtyDec = project.getProjectParam().getPrecision(subCont, "Qty");
			if (mdm != null) {
				materialList.setMatePriceFix(subMate, mdm, project);
			}
		}
		subCont.setQtyExpr(FormatUtil.roundDecimal(cdm.getQty(), qtyDec));
	}

	private MaterialList getMaterialList(IPriceFileSettingSupport support) {
		// Returns the root Project's material list, or null when the root is not a Project.
		IBaseItem root = ((CostItem)support).getRoot();
		if (root instanceof Project) {
			return ((Project)root).getMaterialList();
		}
		return null;
	}

	/**
	 * 按价格文件顺序获取材料，项目中没有对应材料时从价格文件取价新建
	 */
	private Material getMatePriceFromMon(Tuples<String, List<Material>> tuples, MaterialDataModel mdm, String rcjType) {
		// Mirrors getMaterialFromMon, but materials are built from the data model. For each code:
		// with no group, build from the file; an empty group is skipped; otherwise the group's
		// current-range member, else a build from the file.
		Material mate = null;
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			if (tuple == null) {
				mate = getMatePriceFromDataModel(monCode, mdm, rcjType);
				if (mate != null) {
					return mate;
				}
				continue;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = getCurrentRangeMaterial(right);
			if (mate != null) {
				return mate;
			}
			mate = getMatePriceFromDataModel(monCode, mdm, rcjType);
			if (mate != null) {
				return mate;
			}
		}
		return null;
	}
	private Material getMatePriceFromDataModel(String monCode, MaterialDataModel mdm, String rcjType) {
		MonFile mon = materialList.getMpriceSrcs().getMonFile(monCode);
		// priceSupport must be non-null because getMonIDPath is called before any check. A null
		// file, an unusable file or a missing record returns null.
		String monIDPath = priceSupport.getMonIDPath();
		if (mon == null) {
			return null;
		}
		if (!mon.isUsaable()) {
			return null;
		}
		Material subMate = null;
		PeriodInfo periodInfo = mon.queryMarketPrice(mdm.getNumber());
		if (periodInfo != null) {
			Double price = Double.valueOf(periodInfo.getPriceStr());
			String befPriceStr = periodInfo.getBeforeTaxPrice();
			double befPrice = 0;
			if (NumberUtil.isDouble(befPriceStr)) {
				befPrice = Double.valueOf(befPriceStr);
			}
			double monPrice = isUseBefPrice ? befPrice : price;
			subMate = new Material();
			materialList.readMateInfo(subMate, mdm);
			subMate.setSubCode(materialList.genSubCode(mdm.getNumber()));
			// The new material is added to the list before its prices are set. Its mon code comes
			// from mon.getName() and its range gets the current mon ID path.
			materialList.addMate(subMate);
			subMate.setMonPrice(monPrice);
			subMate.setMarketPrice(monPrice, false);
			subMate.setBeforeTaxPrice(befPrice);
			subMate.setbTMarketPrice(befPrice);
			subMate.setAfterTaxPrice(price);
			subMate.setaTMarketPrice(price);
			if(NumberUtil.doubleIsZero(befPrice)){
				subMate.synDefBATMarketPrice(monPrice);
			}else{
				subMate.calcZZSRate();
			}
			subMate.setSource(periodInfo.getSource());
			subMate.setMonCode(mon.getName());
			subMate.addApplyRange(monIDPath);
			if (rcjType != null) {
				subMate.setRCJType(rcjType);
			}
		}	
		return subMate;
	}

	/**
	 * 从政策调整获取材料价格
	 * 项目中没有对应材料时从数据模型新建
	 */
	private Material getMaterialFromPolicy(Tuples<String, List<Material>> tuples, MaterialDataModel mdm, String rcjType) {
		// Without a POLICY group, a new material is created only when the executor has a policy
		// price for the record's number. With a group: current-range member, first unmodified
		// childless member, then a new policy-priced material.
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			Project project = (Project)materialList.getOwner();
			PolicyExecutor executor = project.getExecutor();
			Double price = executor.getRGMaterialPrice(project, mdm.getNumber());
			if (price == null) {
				return null;
			}
			return getMatePriceFromDataModel(mdm, rcjType);
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		material = getOtherRangeMaterial(right);
		if (material != null) {
			return material;
		}
		Project project = (Project)materialList.getOwner();
		if (project.getExecutor().getRGMaterialPrice(project, mdm.getNumber()) == null) {
			return null;
		}
		return getMatePriceFromDataModel(mdm, rcjType);
	}

	/**
	 * 从基价材料中获取，项目中没有对应材料时从数据模型新建
	 */
	private Material getMatePriceFromBase(Tuples<String, List<Material>> tuples, MaterialDataModel mdm, String rcjType) {
		// Without a BASEPRICE group a new material is always built from the data model. With a
		// group, its current-range member, else its first unmodified childless member, else null.
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return getMatePriceFromDataModel(mdm, rcjType);
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		return getOtherRangeMaterial(right);
	}
	private Material getMatePriceFromDataModel(MaterialDataModel mdm, String rcjType) {
		// The result of isPolicyPrice is not checked: a policy price is applied when one exists,
		// otherwise the data model's prices stay. The material is registered in the list with the
		// current range.
		Material subMate = new Material();
		materialList.readMateInfo(subMate, mdm);
		Project project = (Project)materialList.getOwner();
		PolicyExecutor executor = project.getExecutor();
		isPolicyPrice(project, subMate, executor);
		subMate.setSubCode(materialList.genSubCode(mdm.getNumber()));
		if (priceSupport != null) {
			subMate.addApplyRange(priceSupport.getMonIDPath());
		}
		materialList.addMate(subMate);
		if (rcjType != null) {
			subMate.setRCJType(rcjType);
		}
		return subMate;
	}

	private Material createSubMaterial(MaterialDataModel mdm, String rcjType) {
		// The origin order here is price file, policy, base price, unlike getMonMaterial where
		// policy comes first. The last fallback is reached only when a BASEPRICE group exists but
		// yields no pick.
		List<Material> materials = searchMaterials(mdm.getNumber(), rcjType == null ? mdm.getRCJType() : rcjType);
		Tuples<String, List<Material>> tuples = searchMaterials(materials);
		Material subMate = getMatePriceFromMon(tuples, mdm, rcjType);
		if (subMate != null) {
			return subMate;
		}
		subMate = getMaterialFromPolicy(tuples, mdm, rcjType);
		if (subMate != null) {
			return subMate;
		}
		subMate = getMatePriceFromBase(tuples, mdm, rcjType);
		if (subMate != null) {
			return subMate;
		}
		return createSubMaterial(mdm.getNumber(), rcjType == null ? mdm.getRCJType() : rcjType);
	}
	
	public Material createSubMaterial(String number, String rcj) {
		// Same creation steps as createMaterial, without sub-contents, component quotas or machine
		// price recomputation.
		List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
		String mateXMType = getMateXMType(mdmList, number);
		if (CollectionUtil.isEmpty(mdmList)) {
			return createBCMaterial(number, rcj);
		}
		MaterialDataModel mdm = mdmList.get(0);
		Material mate = new Material();
		materialList.readMateInfo(mate, mdm);
		if(rcj!=null) {
			mate.setRCJType(rcj);
		}
		mate.setSubCode(materialList.genSubCode(number));
		String monIDPath = null;
		if (priceSupport != null) {
			monIDPath = priceSupport.getMonIDPath();
		}
		Project project = (Project)materialList.getOwner();
		PolicyExecutor executor = project.getExecutor();
		if (!isPolicyPrice(project, mate, executor)) {
			if (!isJXDE(mdm)) { // 带人材机构成的机械不在此取市场价格
				setMatePriceFromMon(monCodes, mate);
			}
		}
		materialList.addMate(mate);
		setMatePriceDiffCate(mate, executor);
		materialList.setMatePriceFix(mate,mateXMType,(Project)materialList.getOwner());
		if (!StringUtil.isStringEmptyOrNull(monIDPath)) {
			mate.addApplyRange(monIDPath);
		}
		return mate;
	}

	private MaterialDataModel getMateDateModel(ContentDataModel cdm, List<MaterialDataModel> mdmList) {
		// Returns the first record whose number equals the content's material code, or null for an
		// empty list or no match.
		MaterialDataModel mdm = null;
		if (CollectionUtil.isEmpty(mdmList)) {
			return mdm;
		}
		for (MaterialDataModel subMateItem : mdmList) {
			if(cdm.getMaterialCode().equals(subMateItem.getNumber())) {
				mdm = subMateItem;
				break;
			}
		}
		return mdm;
	}

	private void setMatePriceFromMon(List<String> monCodeList, Material mate) {
		// The first usable file with a record for the material's code prices it, and the loop
		// stops there. Here the mon code is the list key, not the file name. For example, records
		// of 113 and 100 with isUseBefPrice give a market price of 100.
		if (CollectionUtil.isEmpty(monCodeList)) {
			return;
		}
		MonFile mon = null;
		for (String monCode : monCodeList) {
			mon = materialList.getMpriceSrcs().getMonFile(monCode);
			if (mon == null) {
				continue;
			}
			if (!mon.isUsaable()) {
				continue;
			}
			PeriodInfo periodInfo = mon.queryMarketPrice(mate.getCode());
			if (periodInfo == null) {
				continue;
			}
			Double price = Double.valueOf(periodInfo.getPriceStr());
			String befPriceStr = periodInfo.getBeforeTaxPrice();
			double befPrice = 0;
			if (NumberUtil.isDouble(befPriceStr)) {
				befPrice = Double.valueOf(befPriceStr);
			}
			double monPrice = isUseBefPrice ? befPrice : price;
			mate.setMonCode(monCode);
			mate.setMarketPrice(monPrice, false);
			mate.setMonPrice(monPrice);
			mate.setBeforeTaxPrice(befPrice);
			mate.setbTMarketPrice(befPrice);
			mate.setAfterTaxPrice(price);
			mate.setaTMarketPrice(price);
			if(NumberUtil.doubleIsZero(befPrice)){
				mate.synDefBATMarketPrice(monPrice);
			}else{
				mate.calcZZSRate();
			}
			mate.setSource(periodInfo.getSource());
			break;
		}
	}

	private boolean isPolicyPrice(Project project, Material material, PolicyExecutor executor) {
		// Applies the executor's policy price, if any, as market price, tax-synced prices, source
		// and "POLICY" mon code, plus the TJ adjustment. Returns whether a policy price was
		// applied.
		String mateCode = material.getCode();
		Double price = executor.getRGMaterialPrice(project, mateCode);
		if(price == null){
			return false;
		}
		material.setMarketPrice(price.doubleValue());
		material.synDefBATMarketPrice(price);
		material.setSource(executor.getMaterialSource(mateCode));
		material.setMonCode("POLICY");
		setMateRGTJPrice(project, material, executor);
		return true;
	}

	private boolean isJXDE(MaterialDataModel mdm) {
		// True for type "J" records that carry content models; their price is computed later from
		// those contents.
		List<ContentDataModel> cdmList = mdm.getContentDataModelList();
		return "J".equals(mdm.getRCJType()) && !CollectionUtil.isEmpty(cdmList);
	}

	private void setMatePriceDiffCate(Material mate, PolicyExecutor executor) {
		// For RG materials with an executor price, the compare price shifts the market price by
		// the category price minus that executor price. For example, market 120, category 100 and
		// executor price 90 give 130. Other materials take the category price directly.
		MatePriceDiffCate cate = executor.getMatePriceDiffCateByMaterialCode(mate.getCode());
		if (cate != null) {
			mate.setCompareType(cate.getCode());
			if(SystemParam.getInstance().isRGMate(mate.getCode())){
				Double adjustPrice=executor.getMaterialPrice(mate.getCode());
				double comparePrice=adjustPrice==null ? cate.getPrice() : mate.getMarketPrice()+(cate.getPrice()-adjustPrice);
				mate.setComparePrice(FuncMath.roundFloatTo(comparePrice, -6));
			}else{
				mate.setComparePrice(cate.getPrice());
			}
		}
		// The XM category is applied independently of the first one.
		MatePriceDiffCate xmCate = executor.getXMMatePriceDiffCateByMaterialCode(mate.getCode());
		if (xmCate != null) {
			mate.setXmCompareType(xmCate.getCode());
			mate.setXmComparePrice(xmCate.getPrice());
		}
	}

	protected String getMateXMType(List<MaterialDataModel> mdmList, String code) {
		// Appends the database records for code to mdmList and returns the XM type of the first. A
		// BusinessException is printed and swallowed, which leaves mdmList possibly empty and the
		// result null.
		String mateXMType = null;
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			mdmList.addAll(queryService.getMaterial(code));
			if (!CollectionUtil.isEmpty(mdmList)) {
				mateXMType = getMateXMType(queryService, mdmList.get(0));
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return mateXMType;
	}

	private Material createBCMaterial(String code, String rcjType) {
		// Placeholder for a code missing from the database. It is marked ProjectMate with type "C"
		// when none is given, and added to the list.
		Material mate = new Material();
		mate.setCode(code);
		mate.setMateCode(code);
		mate.setSubCode(materialList.genSubCode(code));
		mate.setName("补充材料");
		mate.setMateSrc(MateSource.ProjectMate);
		if(rcjType!=null) {
			mate.setRCJType(rcjType);
		}else{
			mate.setRCJType("C");
		}
		materialList.addMate(mate);
		return mate;
	}
	protected String getMateXMType(IQueryService queryService, MaterialDataModel materialDataModel) {
		String mateXMType;
		// Derived from the material list plus the record's number and type; queryService is not
		// used.
		mateXMType = MateXMTypeUtil.getMateXMType(materialList, materialDataModel.getNumber(), materialDataModel.getType());
		return mateXMType;
	}
	/**
	 * @param priceSupport the priceSupport to set
	 */
	public void setPriceSupport(IPriceFileSettingSupport priceSupport) {
		// Keeps isUseBefPrice in step with the new support. monCodes are not rebuilt here and keep
		// their value from construction.
		this.priceSupport = priceSupport;
		this.isUseBefPrice = priceSupport == null ? false : priceSupport.isUseBeforeTaxPrice();
	}
	private void setMateRGTJPrice(Project project, Material mate, PolicyExecutor executor) {
		// Only RG materials with both an executor price and a dynamic index get an adjustment. The
		// adjustment is the rounded price times the index minus the market price; for example, 100
		// × 1.05 = 105 against a market price of 98 gives 7.
		Double materialPrice = executor.getMaterialPrice(mate.getCode());
		if(materialPrice==null){
			return;
		}
		if(SystemParam.getInstance().isRGMate(mate.getCode())){
			ProjectParam prjParam = (ProjectParam)project.getProjectParam();
			Double zs = prjParam.getJCRGFDynamicIndex();
			if(zs==null) {
				return;
			}
			IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
			service.setTJPrice(mate, FuncMath.roundFloatTo((materialPrice*zs), -6)-mate.getMarketPrice());
		}
	}
}
