/*
 * Supports concrete grade conversion on quotas by translating between a material's ctype code and
 * a map from condition names to option item names. A ctype starts with a two-character main type
 * that selects a CondSet. Each Cond in that set then consumes, in order, the next option code from
 * the rest of the string. pareseMateCtype decodes a code into the map, genMateCType encodes a map
 * back into a code (optionally forcing cement type from strength), and reassembleCType chains the
 * two. One shared instance holds the CondSetList and OptionList, so initConcreteAdjust must run
 * before getInstance or getConcreteOptItems is used. Material records are fetched through the
 * material service, and conversions are stored on the quota as a QuotaAdjust.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.CondSetList;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 现拌混凝土的混凝土标号换算相关操作类
 */
public class ConcreteAdjustDealer {
	/**
	 * Two stone kinds; next() toggles between them.
	 */
	public enum StoneType {
		/** 碎石 */
		SS("S", "碎石") {
			@Override
			public StoneType next() {
				return LS;
			}

		},
		/** 砾石 */
		LS("L", "砾石") {
			@Override
			public StoneType next() {
				return SS;
			}
		};
		private String code;
		private String sName;

		public String getCode() {
			return code;
		}

		public String getsName() {
			return sName;
		}

		private StoneType(String code, String name) {
			this.code = code;
			this.sName = name;
		}

		public abstract StoneType next();

		/**
		 * Matches on the display name, not the code; returns null when nothing matches.
		 */
		public static StoneType getStoneType(String name) {
			StoneType[] values = values();
			for (StoneType stoneType : values) {
				if (name.equals(stoneType.sName)) {
					return stoneType;
				}
			}
			return null;
		}
	}

	private CondSetList conCreteCondSetList;

	private final static String KS = "抗渗等级";
	private final static String TONG = "砼强度";
	private final static String SNZL = "水泥种类";
	private OptionList conCreteOptionList;

	public CondSetList getConCreteCondSetList() {
		return conCreteCondSetList;
	}

	public OptionList getConCreteOptionList() {
		return conCreteOptionList;
	}
	
	private static ConcreteAdjustDealer instance = null;
	
	/**
	 * Only the first call creates the instance; later calls are ignored, even when they pass
	 * different lists.
	 */
	public static void initConcreteAdjust(CondSetList condSetList, OptionList optionList) {
		if (instance == null)
			instance = new ConcreteAdjustDealer( condSetList,  optionList);
	}
	
	public static ConcreteAdjustDealer getInstance() {
		return instance;
	}
	/**
	 * 按名字获取混凝土条件Option列表中对应Option的项列表
	 * 
	 * @param optName
	 * @return
	 */
	public static List<String> getConcreteOptItems(String optName) {
		// Returns an empty list when no option list is loaded, but null when the named option is
		// missing, so callers must handle both cases.
		OptionList optLst = instance.conCreteOptionList;
		List<String> result = new ArrayList<String>();
		if (optLst == null)
			return result;
		Option option = optLst.getOptionByName(optName);
		if (option == null)
			return null;
		List<OptionItem> optItemLst = option.getOptionItemList();
		return CollectionUtil.getFieldList(optItemLst, "name", String.class);
	}

	public ConcreteAdjustDealer(CondSetList condSetList, OptionList optionList) {
		this.conCreteCondSetList = condSetList;
		this.conCreteOptionList = optionList;
	}

	/**
	 * 按主混凝土种类获取砼条件集
	 * 
	 * @param cMainType
	 * @return
	 */
	public CondSet getConcreteCondSet(String cMainType) {
		return conCreteCondSetList.getCondSetByCode(cMainType);
	}

	/**
	 * 从当前定额信息中，分析混凝土类的分部分项信息 如果本定额的子节点元素中存在混凝土类别材料，则取出放在材料名称和材料实体信息Map中
	 * 
	 * @param curQuota
	 *            当前操作的定额
	 * @return
	 */
	public HashMap<String, Material> getConcreteMaterial(Quota curQuota) {
		HashMap<String, Material> result = new HashMap<String, Material>();
		if (curQuota.hasChildren()) {
			for (BaseItem bItem : curQuota.getChildren()) { // 带ctype的材料视为混凝土
				if (bItem instanceof Content
						&& !StringUtil.isStringEmptyOrNull(((Content) bItem).getMaterial().getCType())) {
					Material m = ((Content) bItem).getMaterial();
					// Keyed by material name, so a later Content whose material has the same name
					// replaces an earlier one.
					result.put(m.getName(), m);
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * 按混凝土材料的ctype编码搜索混凝土材料，返回搜索结果中第一条记录的编号<br>
	 * 
	 * @param cType
	 *            混凝土材料编码
	 * @return 第一条记录的编号，没有找到时返回空串
	 */
	public String doSearchMaterial(String cType ) {
		if (StringUtil.isStringEmptyOrNull(cType))
			return "";
		List<MaterialDataModel> newConcrete = queryMaterial(cType);
		if (CollectionUtil.isEmpty(newConcrete))
			return "";
		return newConcrete.get(0).getNumber();
	}

	/**
	 * 从选项中，按选项项名称获取选项项的编码
	 * 
	 * @param option
	 *            选项
	 * @param name
	 *            选项项的名称
	 * @return 选项项的编码
	 */
	private String getOptionCode(Option option, String name) {
		// Scans every item, so when several items share the name the last one's code wins. A null
		// option or an unmatched name gives an empty string.
		String result = "";
		if (option != null) {
			for (OptionItem oi : option.getOptionItemList()) {
				if (oi.getName().equals(name)) {
					result = oi.getCode();
				}
			}
			return result;
		} else
			return result;
	}

	/**
	 * 按主类别码和mateCtypeMap中选中的条件值算出新的混凝土编码
	 * 
	 * @param cMainType
	 *            主类别码
	 * @param mateCtypeMap
	 *            当前选中值的Map
	 * @return
	 */
	public String genMateCType(String cMainType, HashMap<String, String> mateCtypeMap) {
		StringBuilder sb = new StringBuilder();
		sb.append(cMainType);
		CondSet csCMain = getConcreteCondSet(cMainType);
		// Codes are appended in the CondSet's cond order, the same order pareseMateCtype consumes
		// them. A condition with no option or no map value contributes an empty code. Throws when
		// cMainType has no CondSet.
		for (Cond cond : csCMain.getCondList()) {
			String cName = cond.getName();
			Option option = conCreteOptionList.getOptionByName(cName);
			String cValue = mateCtypeMap.get(cName);
			sb.append(getOptionCode(option, cValue));
		}
		return sb.toString();
	}

	/**
	 * 按主类别码和mateCtypeMap中选中的条件值算出新的混凝土编码,可按混凝土强度自动切换水泥种类
	 * 
	 * @param cMainType
	 *            主类别码
	 * @param mateCtypeMap
	 *            当前选中值的Map
	 * @param needAutoSwitchSNYL
	 *            true时自动切换水泥种类：混凝土强度<20为32.5水泥，否则为42.5水泥
	 * @return
	 */
	public String genMateCType(String cMainType, HashMap<String, String> mateCtypeMap, boolean needAutoSwitchSNYL) {
		if (!needAutoSwitchSNYL)
			return genMateCType(cMainType, mateCtypeMap);
		// The caller's map is modified in place: the cement type entry is overwritten before
		// encoding.
		String value = mateCtypeMap.get(TONG);
		if (StringUtil.isStringEmptyOrNull(value))
			return genMateCType(cMainType, mateCtypeMap);
		// Drops the first character of the strength value and parses the rest. For example, digits
		// 15 give 32.5 (below 20), while 20 or more give 42.5. A non-numeric remainder throws
		// NumberFormatException.
		Integer cStren = Integer.valueOf(value.substring(1, value.length()));
		mateCtypeMap.put(SNZL, cStren < 20 ? "32.5" : "42.5");
		return genMateCType(cMainType, mateCtypeMap);
	}

	/**
	 * 按混凝土材料的编码在工程材料列表中获取，定额属于单位工程时按该单位工程查找
	 * 
	 * @param mateCode
	 *            混凝土材料的编码
	 * @param quota
	 *            当前定额
	 * @return 混凝土材料实例对象
	 */
	public Material getMaterial(Quota quota, String mateCode) {
		if (StringUtil.isStringEmptyOrNull(mateCode))
			return null;
		// Requires the quota's root to be a Project; the cast fails otherwise.
		Project project = (Project) quota.getRoot();
		BaseItem findOwner = quota.getOwnerItemByClass(UnitProject.class);
		MaterialList mateList = project.getMaterialList();
		// Outside a unit project the lookup passes no unit project; inside one, the lookup is
		// scoped to the enclosing unit project.
		if (!(findOwner instanceof UnitProject)) {
			return mateList.getMaterial(mateCode, null, null);
		} else {
			UnitProject unitProject = (UnitProject) findOwner;
			if (unitProject instanceof UnitProject)
				return mateList.getMaterial(mateCode, null, unitProject);
			else
				return null;
		}
	}

	/**
	 * 从表达混凝土的ctype中，按当前所有的条件集，算出本次混凝土材料实际的 混凝土选项Map
	 * 
	 * @param ctype
	 * @return
	 */
	public Tuple<String, HashMap<String, String>> pareseMateCtype(String ctype) {
		HashMap<String, String> map = null;
		if (StringUtil.isStringEmptyOrNull(ctype))
			return null;
		// Every "PC" is rewritten to "P12" before parsing, so it decodes exactly like that code.
		if(ctype.contains("PC")){
			ctype = ctype.replaceAll("PC", "P12");
		}
		// The first two characters select the CondSet, and the remainder is decoded against it.
		// Throws for a ctype shorter than two characters.
		String cMainType = ctype.substring(0, 2);
		CondSet curCodeSet = getConcreteCondSet(cMainType);
		map = pareseMateCtype(ctype.substring(2), curCodeSet);
		if (map == null)
			return null;
		return new Tuple<String, HashMap<String, String>>(cMainType, map);
	}

	/**
	 * 按混凝土的代码和当前混凝土的判别条件集，解释出该混凝土所对应的混凝土选项Map
	 * 
	 * @param cTypeCode
	 *            去掉主类别码后的代码串
	 * @param cs
	 *            当前对应的条件集
	 * @return 当前混凝土的选项Map,条件没有匹配的编码时取该选项的第一项
	 */
	public HashMap<String, String> pareseMateCtype(String cTypeCode, CondSet cs) {
		String cSubTypeCode = cTypeCode;
		HashMap<String, String> result = new HashMap<String, String>();
		if (cs == null || cs.getCondList() == null)
			return result;
		for (Cond cond : cs.getCondList()) {
			String condName = cond.getName();
			Option option = conCreteOptionList.getOptionByName(condName); 
			// index is the matched option item, and len is the number of characters that match
			// consumes from the front of cSubTypeCode.
			int index = -1;
			int len = 0;
			// The KS condition's code may be two or three characters long. For a remainder
			// "ABCxx", "AB" is tried first, and "ABC" only if "AB" is not an option code.
			if(KS.equals(condName)){
				len = 2;
				if(cSubTypeCode.length() >= 2){
					String code = cSubTypeCode.substring(0, 2);
					index = option.indexOf(code);
				}
				if(index < 0 && cSubTypeCode.length() >= 3){
					len = 3;
					String code = cSubTypeCode.substring(0,3);
					index = option.indexOf(code);	
				}
			}else{
				// Every other condition uses the length of its option's first item code as a fixed
				// code length.
				len = option.getOptionItem(0).getCode().length();
				if(cSubTypeCode.length() < len) index = -1;
				else{
					String code = cSubTypeCode.substring(0, len);
					index = option.indexOf(code);
				}
			}
			// A match consumes its code. No match records the option's first item and consumes
			// nothing, so the next condition reads from the same position.
			if (index >= 0) {
				result.put(condName, option.getOptionItem(index).getName());
				cSubTypeCode = cSubTypeCode.substring(len, cSubTypeCode.length());
			} else {
				result.put(condName, option.getOptionItem(0).getName());
			}
		}
		return result;
	}

	/**
	 * 按当前的混凝土材料的ctype代码，通过材料服务获取相关混凝土材料记录
	 * 
	 * @param cType
	 *            定额中混凝土材料的类别代码
	 * @return 与该代码对应的混凝土材料的信息集合
	 */
	public List<MaterialDataModel> queryMaterial(String cType){
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		// The query passes the ctype together with the destination from MateDestUtil.current('S').
		return materialService.getMaterialByCType(cType, MateDestUtil.current('S'));
	}

	/**
	 * 把旧的混凝土材料换成新的混凝土材料，作为砼换算调整保存到定额的调整表中<br>
	 * 
	 * @param quota
	 *            当前的定额
	 * @param oldMaterial
	 *            当前定额中对应的混凝土材料实体
	 * @param newMaterial
	 *            选择的新的混凝土材料
	 * @param preFixQuotaName
	 *            在当前定额名称前加一个名字
	 */
	@SuppressWarnings("unused")
	public void doQuotaConcreteAdjust(Quota quota, Material oldMaterial, MaterialDataModel newMaterial,
			String preFixQuotaName) {
		// Encodes the swap as "[oldCode]|[newNumber]".
		String adjustStr = new StringBuilder("[").append(oldMaterial.getCode()).append("]|[")
				.append(newMaterial.getNumber()).append("]").toString();
		doQuotaConcreteAdjust(quota, preFixQuotaName, adjustStr);
	}

	public void doQuotaConcreteAdjust(Quota quota,  String preFixQuotaName, String adjustStr) {
		try {
			// With a prefix, the quota name change becomes "description|prefix" when a description
			// can be taken from the quota name, and "<prefix" otherwise. Without a prefix, the
			// name is left unchanged.
			QuotaAdjust adjust = new QuotaAdjust(adjustStr, "砼换算");
			String conDesc = ConcreteAdjustUtil.getQuotaConDescription(quota.getName());
			if (!StringUtil.isStringEmptyOrNull(preFixQuotaName)) {
				if (!StringUtil.isStringEmptyOrNull(conDesc)) {
					adjustStr = new StringBuilder(conDesc).append("|").append(preFixQuotaName).toString();
					adjust.setQuotaNameConv(adjustStr);
				} else
					adjust.setQuotaNameConv(new StringBuilder("<").append(preFixQuotaName).toString());
			}
			List<QuotaAdjust> adjustList = new ArrayList<QuotaAdjust>();
			adjustList.add(adjust);
			quota.addAdjusts(adjustList);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}
	
	public String reassembleCType(String curCType){
		// Returns the ctype unchanged when auto-switching is off, and null when it cannot be
		// decoded. Otherwise it decodes the ctype and re-encodes it with the cement type forced
		// from strength.
		if(!CostItemUtil.isAutoSwitchSNZL()) return curCType;
		Tuple<String, HashMap<String, String>> tuple = pareseMateCtype(curCType);
		if(tuple == null) return null;
		return genMateCType(tuple.left(),tuple.right(), true);
	}
}
