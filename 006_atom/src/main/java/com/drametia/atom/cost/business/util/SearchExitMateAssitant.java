/*
 * Finds, for a material code and optional rcjType, the one existing system material in
 * materialList that best fits the current cost item's price-file context. searchMaterial collects
 * the run of same-code rows around the match and checks that the code belongs to the system
 * library. It then groups the candidates by mon code (POLICY, each mon file code, or BASEPRICE)
 * and tries those groups in that order. Inside a group, candidates are matched against the ID
 * paths of the cost item and its owners, and price-modified ones win. Composite materials are kept
 * only if each sub-material resolves to itself through the same grouping. Some paths change
 * candidates' apply ranges as a side effect.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * materialList 不为空
 */
public class SearchExitMateAssitant {
	/**
	 * Group key for materials that have no mon code and whose source is not the policy text; this
	 * group is tried last.
	 */
	private static final String BASEPRICE_MONCODE = "BASEPRICE";
	private String code;
	private String rcjType;
	/**
	 * Filled once by the constructor, with jxtb codes before mon codes; getMaterialFromMon and
	 * getChildMateFromMon try the codes in this order.
	 */
	private List<String> monCodes = new ArrayList<String>(); //当前费用项的所有mon文件的code
	private MaterialList materialList;
	private IPriceFileSettingSupport priceSupport;

	/**
	 * 寻找一个材料，只针对系统材料
	 * 
	 * @param materialList
	 */
	public SearchExitMateAssitant(String code, String rcjType, IPriceFileSettingSupport priceSupport,
			MaterialList materialList) {
		this.code = code;
		this.rcjType = rcjType;
		this.priceSupport = priceSupport;
		this.materialList = materialList;
		// Replaces the initial empty list; it stays empty when priceSupport is null, so the mon
		// tier then finds nothing.
		this.monCodes = initMonList(priceSupport);
	}

	/**
	 * Null or empty lists are skipped, and a code present in both lists appears twice.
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
	 * Returns null when no candidate with the code and type is found.
	 */
	public Material searchMaterial() {
		List<Material> materials = searchMaterials(code, rcjType);
		if (CollectionUtil.isEmpty(materials)) {
			return null;
		}
		return this.getMaterial(materials);
	}

	/**
	 * 只在编码属于系统材料时, 从候选材料中选出系统材料
	 * 
	 * @param materials
	 * @return
	 */
	private Material getMaterial(List<Material> materials) {
		// Only codes that resolve to the system library go on, so a code found only in the custom
		// library yields null; a code found in neither counts as system.
		MateSource mateSrc = checkMaterialExistInDBByCode(code);
		if (mateSrc != MateSource.SYSMate) {
			return null;
		}
		// Drops candidates whose own source differs, such as custom materials that share the code.
		List<Material> newMaterials = filterDBMaterial(mateSrc, materials);
		if (CollectionUtil.isEmpty(newMaterials)) {
			return null;
		}

		return getSysMaterial(newMaterials);
	}

	/**
	 *
	 * @param materials
	 *            必须1个或N个
	 * @return
	 */
	private Material getSysMaterial(List<Material> materials) {
		// The candidates are grouped once and shared by all three tiers; the first tier that
		// returns a material wins.
		Tuples<String, List<Material>> tuples = this.searchMaterials(materials);
		Material mate = null;

		// 政策调整
		mate = this.getMaterialFromPolicy(materials, tuples);
		if (mate != null) {
			return mate;
		}
		// mon文件材料
		mate = this.getMaterialFromMon(materials, tuples);
		if (mate != null) {
			return mate;
		}
		// 信息价材料
		mate = this.getMaterialFromBasePrice(materials, tuples);
		if (mate != null) {
			return mate;
		}
		return null;
	}

	private Material getMaterialFromBasePrice(List<Material> materials, Tuples<String, List<Material>> tuples) {
		// As in the policy tier, a context match is preferred, with the first plain candidate as
		// the fallback.
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = this.getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		// 寻找不是父清单使用的材料
		return getOtherRangeMaterial(right);
	}

	/**
	 * 当前使用的MON材料
	 * 
	 * @param materials
	 * @param tuples
	 * @return
	 */
	private Material getMaterialFromMon(List<Material> materials, Tuples<String, List<Material>> tuples) {
		Material mate = null;
		// Unlike the policy and base-price tiers, there is no getOtherRangeMaterial fallback, so a
		// mon group with no context match is passed over.
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			if (tuple == null) {
				continue;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = this.getCurrentRangeMaterial(right);
			if (mate != null) {
				return mate;
			}
		}
		return null;

	}

	private Material getMaterialFromPolicy(List<Material> materials, Tuples<String, List<Material>> tuples) {
		// "POLICY" is the key that decideMaterial gives to policy-adjusted materials.
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		// 寻找和项目上下文完美匹配的材料
		Material material = this.getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		// 寻找不是父清单使用的材料
		material = getOtherRangeMaterial(right);
		if (material != null) {
			return material;
		}
		return null;
	}

	/**
	 * 寻找项目当前的材料
	 * 
	 * @param materials
	 *            这里的材料都有相同的一个父级使用范围.上下文约束
	 * @return
	 */
	private Material getCurrentRangeMaterial(List<Material> materials) {
		// getLength needs priceSupport, so this guard must come first.
		if (priceSupport == null) {
			return null;
		}
		Material mate = null;
		// The loop tries the cost item's own ID path and then up to getLength() owners. For
		// example, an ID path "a.b.c.d" with mon ID path "a.b" gives 2, so three paths are tried
		// (length 2, 1 and 0). The result is null if none match.
		int length = getLength();
		// priceSupport must be a CostItem here, and so must each owner reached in the loop.
		CostItem costItem = (CostItem) this.priceSupport;
		while (costItem != null && length >= 0) {
			mate = this.getRangeMaterial(materials, costItem.getIDPath());
			if (mate != null) {
				return mate;
			}
			costItem = (CostItem) costItem.getOwner();
			length--;
		}
		return mate;
	}

	private Material getRangeMaterial(List<Material> materials, String idPath) {
		if (priceSupport == null) {
			return null;
		}
		List<Material> newMaterials = new ArrayList<Material>();
		for (Material material : materials) {
			// A candidate qualifies only if a quota uses it, directly or through parent materials,
			// and its apply range contains this path.
			if (hasContentObserver(material) && material.containMonIdPath(idPath)) {
				newMaterials.add(material);
			}
		}
		if (CollectionUtil.isEmpty(newMaterials)) {
			return null;
		}
		// Only the first candidate's children decide whether composite filtering runs;
		// filterBCPMate itself skips childless entries.
		Material material = newMaterials.get(0);
		if (material.hasChildren()) {
			filterBCPMate(newMaterials);
		}
		if (CollectionUtil.isEmpty(newMaterials)) {
			return null;
		}
		// Several survivors on one path go through the price-modified preference and then the
		// selection step.
		if (newMaterials.size() > 1) {
			return getModifyMaterial(newMaterials, idPath);
		}
		return newMaterials.get(0);
	}

	/**
	 * 优先选择修改过价格的材料
	 * 
	 * @param materials
	 *            这里的材料都有相同的一个父级使用范围.上下文约束
	 * @return
	 */
	private Material getModifyMaterial(List<Material> materials, String idPath) {
		List<Material> newMaterials = new ArrayList<Material>();
		for (Material material : materials) {
			if (material.isPriceModified()) {
				newMaterials.add(material);
			}
		}
		// With no modified candidate, all of them are offered for selection; with exactly one, it
		// is returned directly.
		if (CollectionUtil.isEmpty(newMaterials)) {
			return selectMate(materials, idPath);
		}

		if (newMaterials.size() > 1) {
			return selectMate(newMaterials, idPath);
		}
		return newMaterials.get(0);
	}

	/**
	 * 由选择服务选出一个材料，并从其他材料中移除该范围
	 * 
	 * @param materials
	 */
	private Material selectMate(List<Material> materials, String idPath) {
		// Without a selection service, getSimalarMate picks one and leaves the apply ranges
		// unchanged.
		ISelectMaterial service = ServiceFactory.createService(ISelectMaterial.class);
		if (service == null) {
			return getSimalarMate(materials);
		}
		Material selectMate = service.selectMate(materials);
		// Compared by identity. Every other candidate loses idPath from its apply range, so later
		// lookups on this path match only the chosen one.
		for (Material material : materials) {
			if (material == selectMate) {
				continue;
			}
			removeRange(material, idPath);
		}
		return selectMate;

	}

	private void removeRange(Material material, String idPath) {
		Set<String> applyRange = material.getApplyRange();
		// The set returned by getApplyRange is changed in place.
		if (applyRange == null || applyRange.isEmpty()) {
			return;
		}
		applyRange.remove(idPath);
	}

	/**
	 * 选择一个相近的材料，选择范围一样的第一个材料
	 * 
	 * @param materials
	 * @return
	 */
	private Material getSimalarMate(List<Material> materials) {
		// Tries the cost item's ID path first, then its mon ID path, then the first candidate;
		// materials must not be empty.
		if (priceSupport == null) {
			return materials.get(0);
		}
		List<Material> newMaterials = new ArrayList<Material>();
		for (Material material : materials) {
			if (material.containMonIdPath(((CostItem) priceSupport).getIDPath())) {
				newMaterials.add(material);
			}
		}
		if (!CollectionUtil.isEmpty(newMaterials)) {
			return newMaterials.get(0);
		}
		newMaterials = new ArrayList<Material>();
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
	 * Removes composite candidates whose sub-materials would not resolve to themselves; candidates
	 * with no children always stay.
	 */
	private void filterBCPMate(List<Material> newMaterials) {
		Iterator<Material> iterator = newMaterials.iterator();
		while (iterator.hasNext()) {
			Material material = iterator.next();
			List<BaseItem> children = material.getChildren();
			if (CollectionUtil.isEmpty(children)) {
				continue;
			}
			if (!matchChildrenMate(children)) {
				iterator.remove();
			}
		}

	}

	private boolean matchChildrenMate(List<BaseItem> children) {
		for (BaseItem baseItem : children) {
			// Only Content children that carry a material are checked. Each must be the very
			// instance that getMatchChildMate picks, or the whole composite is rejected.
			if (baseItem instanceof Content) {
				Content content = (Content) baseItem;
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
	 * 和当前价格文件相匹配的寻找材料
	 * 
	 * @param material
	 * @return
	 */
	private Material getMatchChildMate(Material material) {
		// Repeats the lookup for the sub-material's code and type, without the system-library
		// check or the source filter.
		List<Material> materials = this.searchMaterials(material.getCode(), material.getRCJType());
		Tuples<String, List<Material>> tuples = this.searchMaterials(materials);
		Material mate = null;

		// 政策调整
		mate = this.getChildMateFromPolicy(tuples);
		if (mate != null) {
			return mate;
		}
		// mon文件材料
		mate = this.getChildMateFromMon(material, tuples);
		if (mate != null) {
			return mate;
		}
		// 信息价材料
		return this.getChildMateFromBasePrice(tuples);
	}

	private Material getChildMateFromBasePrice(Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(BASEPRICE_MONCODE);
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		Material material = this.getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		return getOtherRangeMaterial(right);
	}

	private Material getChildMateFromMon(Material material, Tuples<String, List<Material>> tuples) {
		Material mate = null;
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		for (String monCode : monCodes) {
			Tuple<String, List<Material>> tuple = tuples.findFirstByLeft(monCode);
			// When a mon code has no candidates but its usable mon file has a market price for the
			// code, the mon search stops with null instead of trying later codes.
			// getMatchChildMate then moves on to the base-price tier.
			if (tuple == null) {
				MonFile mon = mpriceSrcs.getMonFile(monCode);
				if(mon != null && mon.isUsaable()){
					PeriodInfo periodInfo = mon.queryMarketPrice(material.getCode());
					if (periodInfo != null) {
						return null;
					}
				}
				continue;
			}
			List<Material> right = tuple.right();
			if (CollectionUtil.isEmpty(right)) {
				continue;
			}
			mate = this.getCurrentRangeMaterial(right);
			if (mate != null) {
				return mate;
			}
		}
		return mate;
	}

	private Material getChildMateFromPolicy(Tuples<String, List<Material>> tuples) {
		Tuple<String, List<Material>> tuple = tuples.findFirstByLeft("POLICY");
		if (tuple == null) {
			return null;
		}
		List<Material> right = tuple.right();
		if (CollectionUtil.isEmpty(right)) {
			return null;
		}
		// 寻找和项目上下文完美匹配的材料
		Material material = this.getCurrentRangeMaterial(right);
		if (material != null) {
			return material;
		}
		// 寻找不是父清单使用的材料
		return getOtherRangeMaterial(right);
	}

	/**
	 * 寻找第一个未修改价格且没有子材料的材料，并把当前范围加入其使用范围
	 * 
	 * @param right
	 * @return
	 */
	private Material getOtherRangeMaterial(List<Material> right) {
		Material material;
		// Skips price-modified and composite candidates. The first plain one gets the current mon
		// ID path added to its apply range, so later lookups in this context can match it through
		// containMonIdPath.
		for (Iterator iterator = right.iterator(); iterator.hasNext();) {
			material = (Material) iterator.next();
			if (material.isPriceModified() || material.hasChildren()) {
				continue;
			}
			if (priceSupport != null) {
				material.addApplyRange(priceSupport.getMonIDPath());
			}
			return material;
		}
		return null;
	}

	/**
	 * 关键，看材料是否又被清单引用.
	 * 
	 * @param material
	 * @return
	 */
	private boolean hasContentObserver(Material material) {
		// Walks up through owning materials, and a Quota owner anywhere ends the search with true.
		// With no observers the result is false.
		List<IMessage> observerList = material.getObserverList();
		if (CollectionUtil.isEmpty(observerList)) {
			return false;
		}
		for (IMessage iMessage : observerList) {
			if (iMessage instanceof Content) {
				Content content = (Content) iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota) {
					return true;
				}
				if (owner instanceof Material) {
					if (hasContentObserver((Material) owner)) {
						return true;
					}
				}
			}
		}
		return false;

	}

	/**
	 * 上下文可能和当前不一致
	 * 
	 * @return
	 */
	private int getLength() {
		// The dot is escaped because String.split takes a regular expression.
		String regex = "\\.";
		String monIDPath = priceSupport.getMonIDPath();
		String[] split = monIDPath.split(regex);
		CostItem costItem = (CostItem) this.priceSupport;
		String idPath = costItem.getIDPath();
		String[] split2 = idPath.split(regex);
		// Counts how many more segments the cost item's ID path has than the mon ID path. A
		// negative result means the loop in getCurrentRangeMaterial does not run.
		return split2.length - split.length;
	}

	/**
	 * Groups keep their first-seen order, and each group's list follows candidate order.
	 */
	private Tuples<String, List<Material>> searchMaterials(List<Material> materials) {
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
		if (monCode == null) {
			// A material without a mon code goes to POLICY only when its source equals this fixed
			// text; all others go to the base-price group.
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
	 * The first material for a key creates the group's list, and later ones are appended to it.
	 */
	private void decideMaterial(Tuples<String, List<Material>> tuples, Material material, String monCode) {
		Tuple<String, List<Material>> content = tuples.findFirstByLeft(monCode);
		if (content == null) {
			List<Material> materials = CollectionUtil.createList(material);
			tuples.add(monCode, materials);
			return;
		}
		List<Material> right = content.right();
		if (right == null) {
			right = CollectionUtil.createList(material);
			return;
		}
		right.add(material);
	}

	private List<Material> filterDBMaterial(MateSource mateSrc, List<Material> materials) {
		List<Material> newMaterials = new ArrayList<Material>();
		for (Material material : materials) {
			MateSource msrc = material.getMateSrc();
			if (msrc == mateSrc) {
				newMaterials.add(material);
			}
		}
		return newMaterials;
	}

	/**
	 * 检查编码属于系统库还是自定义库，都不存在时按系统材料处理
	 * 
	 * @param code
	 * @return
	 */
	private MateSource checkMaterialExistInDBByCode(String code) {
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		// The system library is checked first, so a code in both libraries counts as system.
		if (service.checkCode(code, MateDestUtil.current('S'))) {
			return MateSource.SYSMate;
		}
		if (service.checkCode(code, MateDestUtil.current('C'))) {
			return MateSource.CustomMate;
		}
		return MateSource.SYSMate;
	}

	/**
	 * 在材料列表中查找与匹配位置相邻且编码相同的材料，并按rcjType过滤
	 * 
	 * @param mateCode
	 * @param rcjType
	 * @return
	 */
	private List<Material> searchMaterials(String mateCode, String rcjType) {
		List<Material> materials = new ArrayList<Material>();
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			return materials;
		}
		// An unknown code returns null, while an empty code returns an empty list.
		int index = materialList.getMatchCodeIndex(mateCode);
		// 材料不存在
		if (index < 0) {
			return null;
		}

		Material mate = (Material) materialList.getItem(index);
		if (decideMaterial(mate, rcjType)) {
			materials.add(mate);
		}
		// Scans backward and then forward from the match, stopping at the first row whose code
		// differs ignoring case, so only the run of equal codes around index is collected. For
		// example, codes [X, A, a, A, Y] matched at 2 give rows 1 to 3. Rows of another rcjType
		// are skipped but do not end the scan.
		for (int i = index - 1; i >= 0; i--) {
			if (!searchMaterial(i, rcjType, mateCode, materials)) {
				break;
			}
		}

		for (int i = index + 1; i < materialList.subSize(); i++) {
			if (!searchMaterial(i, rcjType, mateCode, materials)) {
				break;
			}
		}
		return materials;
	}

	/**
	 * Returns true to keep scanning when the code matches, whether or not the row was added.
	 */
	private boolean searchMaterial(int i, String rcjType, String mateCode, List<Material> materials) {
		Material mate = (Material) materialList.getItem(i);
		if (!mateCode.equalsIgnoreCase(mate.getCode())) {
			return false;
		}
		if (decideMaterial(mate, rcjType)) {
			materials.add(mate);
		}
		return true;
	}

	private boolean decideMaterial(Material mate, String rcjType) {
		// A null rcjType accepts every type.
		if (rcjType == null) {
			return true;
		}
		return rcjType.equalsIgnoreCase(mate.getRCJType());
	}

}
