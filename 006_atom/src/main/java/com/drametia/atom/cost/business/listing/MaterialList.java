/*
 * Keeps a project's material table: a list of Material children kept sorted by code and then
 * subcode, so lookups can binary-search and each insert lands at its sorted position. Materials
 * are built from transfer data models or from the query service. Components become Content
 * children whose own materials can also be added to the table. Prices are chosen in order from the
 * policy executor, the month and group info files held in MaterialPriceSrcs, and finally the base
 * price. Subcodes are generated to tell apart materials that share a code. The class also derives
 * filtered or cloned tables that share the same price sources, and resets calc flags so market
 * prices are recomputed. Every binary search assumes the order CodeComparator gives, so sort()
 * must be run again after codes are changed in place.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffCate;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.IGetMaterial;
import com.drametia.atom.cost.business.util.MateApplyRangeFirstHandler;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.SearchExitMateAssitant;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 材料表
 */
public class MaterialList extends BaseItem {

	/** 政策调整材料所属月份编码 */
	public static final String POLICY_MONCODE = "POLICY";
	/** 政策调整材料所属月份名称 */
	public static final String POLICY_MONNAME = "政策调整";
	/** 材料表价格来源：自动汇总 */
	public static final String BCP_SOURCE = "自动汇总";
	
	/** 按材料编码排序 */
	public static class CodeComparator implements Comparator<BaseItem>{

		/**
		 * Orders by code ignoring case, then by subcode length, then by subcode text ignoring
		 * case. For example, equal codes with subcodes "99" and "100" give 2 - 3 = -1, so "99"
		 * sorts first even though it is larger as text.
		 */
		@Override
		public int compare(BaseItem src, BaseItem dest) {
			// Any pair that involves a non-Material item compares as equal (0).
			if(!(src instanceof Material) || !(dest instanceof Material)) return 0;
			Material srcMate=(Material)src,destMate=(Material)dest;
			int comp = StringUtil.compareToIgnoreCase(srcMate.getCode(), destMate.getCode());
			if(comp == 0){
				// When either subcode is null, the code alone decides, so a probe with a null
				// subcode is equal to every entry with that code.
				if(srcMate.getSubCode() == null || destMate.getSubCode() == null){
					return comp;
				}
				int lengthSrc = srcMate.getSubCode().length();
				int lengthDest = destMate.getSubCode().length();
				if(lengthSrc == lengthDest){
					comp = srcMate.getSubCode().compareToIgnoreCase(destMate.getSubCode());
				}else{
					comp = lengthSrc-lengthDest;
				}
			}
			
			return comp;
		}
	}
	
	/** 按材料编码排序，子编码不参与排序 */
	private class CodeNoSubCodeComparator implements Comparator<BaseItem>{

		/**
		 * Compares codes only. getMatchCodeIndex(code) uses it, so the binary search can land
		 * anywhere inside a run of same-code materials, not necessarily on the first one.
		 */
		@Override
		public int compare(BaseItem src, BaseItem dest) {
			if(!(src instanceof Material) || !(dest instanceof Material)) return 0;
			Material srcMate=(Material)src,destMate=(Material)dest;
			return StringUtil.compareToIgnoreCase(srcMate.getCode(), destMate.getCode());
		}
		
	}
	
	/** 按显示编码排序 */
	public static class DispCodeComparator implements Comparator<BaseItem>{

		/**
		 * Same ordering as CodeComparator, but keyed on the display code (getMateCode) instead of
		 * getCode.
		 */
		@Override
		public int compare(BaseItem src, BaseItem dest) {
			if(!(src instanceof Material) || !(dest instanceof Material)) return 0;
			Material srcMate=(Material)src,destMate=(Material)dest;
			int comp = StringUtil.compareToIgnoreCase(srcMate.getMateCode(), destMate.getMateCode());
			if(comp == 0){
				if(srcMate.getSubCode() == null || destMate.getSubCode() == null){
					return comp;
				}
				int lengthSrc = srcMate.getSubCode().length();
				int lengthDest = destMate.getSubCode().length();
				if(lengthSrc == lengthDest){
					comp = srcMate.getSubCode().compareToIgnoreCase(destMate.getSubCode());
				}else{
					comp = lengthSrc-lengthDest;
				}
			}
			
			return comp;
		}
		
	}
	
	/** 排序结果 */
	private List<SortInfo> sortInfoList = null;
	
	/**
	 * Transient, so Java serialization does not persist it.
	 */
	@Deprecated
	private transient List<MateTagItem> mateTags = null;
	/** 排序索引码 */
	private int sortIndexMax = 0;
	
	/**
	 * Next creation index, increased by addMate independently of sortIndexMax. setCreateCount lets
	 * callers restore it.
	 */
	private int createCount = 0;
	
	public int getSortIndexMax() {
		return sortIndexMax;
	}

	public void setSortIndexMax(int sortIndexMax) {
		this.sortIndexMax = sortIndexMax;
	}

	/** 临时ID */
	private transient long tmpID;
	
	public long getTmpID() {
		return tmpID;
	}

	public void setTmpID(long tmpID) {
		this.tmpID = tmpID;
	}

	/**
	 * Both comparators are transient fields. After Java deserialization they come back null, which
	 * is why their getters rebuild them lazily.
	 */
	public MaterialList() {
		super();
		this.items = new ArrayList<BaseItem>();
		mpriceSrcs = new MaterialPriceSrcs();
		codeComparator = new CodeComparator();
		codeNoSubComparator = new CodeNoSubCodeComparator();
	}
	
	/** 月信息文件 */
	private MaterialPriceSrcs mpriceSrcs;
	
	public MaterialPriceSrcs getMpriceSrcs() {
		return mpriceSrcs;
	}
	
	/** 材料编码排序器 */
	private transient CodeComparator codeComparator;
	
	/** 材料编码排序器（不判断子编码） */
	private transient CodeNoSubCodeComparator codeNoSubComparator;
	
	/**
	 * Lazily recreated, because the field is transient and can be null after deserialization.
	 */
	public CodeComparator getCodeComparator() {
		if(codeComparator == null){
			codeComparator = new CodeComparator();
		}
		return codeComparator;
	}
	
	public CodeNoSubCodeComparator getCodeNoSubCodeComparator() {
		if(codeNoSubComparator == null){
			codeNoSubComparator = new CodeNoSubCodeComparator();
		}
		return codeNoSubComparator;
	}

	/**
	 * 通过编码查子项索引，子编码不参与比较
	 * 
	 * @param code
	 *            编码
	 * @return 索引，未找到返回负数
	 */
	public int getMatchCodeIndex(String code){
		// Returns the Collections.binarySearch result, which is -(insertion point) - 1 when
		// nothing matches. An empty or null list returns -1 without searching.
		if(this.items == null || items.size() == 0) return -1;
		Material mate = new Material();
		mate.setCode(code);
		return Collections.binarySearch(this.items, mate,getCodeNoSubCodeComparator());
	}
	
	/**
	 * 通过编码、子编码查子项索引
	 * 
	 * @param code
	 *            编码
	 * @param subCode
	 *            子编码
	 * @return 索引，未找到返回负数
	 */
	public int getMatchCodeIndex(String code,String subCode){
		// With a null subCode the probe matches any entry of that code, because CodeComparator
		// treats a null subcode as equal.
		if(this.items == null || items.size() == 0) return -1;
		Material mate = new Material();
		mate.setCode(code);
		mate.setSubCode(subCode);
		return Collections.binarySearch(this.items, mate,getCodeComparator());
	}
	
	/**
	 * 材料表添加材料
	 * 
	 * @param mate
	 *            要添加的材料
	 * @return 添加的材料在表中添加后的位置，否则返回-1(添加失败)
	 */
	public int addMate(Material mate){
		// Rejects null materials and materials with a null or empty code, returning -1 without
		// inserting.
		if(mate == null || mate.getCode()==null||"".equals(mate.getCode())) return -1;
		if(items == null){
			items = new ArrayList<BaseItem>();
		}
		// A hit means an equal entry already exists, and the new material goes in at that index,
		// in front of it. A miss such as -3 becomes -1 - (-3) = 2, the sorted insertion point.
		int index = Collections.binarySearch(items, mate, getCodeComparator());
		index = index >= 0?index:-1-index;
		insert(index, mate);
		MateTagUtil.setMateDefTags(mate);
		// Post-increment: the material gets the current counter value and the counter moves on.
		// Sort and creation indexes therefore reflect the order of addition, not code order.
		mate.setSortIndex(sortIndexMax++);
		mate.setCreateIndex(createCount++);
		return index;		
	}
	
	/**
	 * 新增材料后，重新设置其余材料的排序值
	 * @param srcIndex 新增材料位置
	 * @param newMaterial 新增材料
	 */
	public void reSetMateSortIndexAfterInsertAMate(int srcIndex, Material newMaterial) {
		// Shifts every other material whose sortIndex is greater than srcIndex up by one. For
		// srcIndex 4, indexes 5 and 6 become 6 and 7, while 4 and below stay. newMaterial is
		// skipped by identity, so its own index is left as assigned.
		for(BaseItem item : items) {
			if(!(item instanceof Material)) {
				continue;
			};
			
			Material material = (Material) item;
			if(newMaterial == material) {
				continue;
			}
			
			if(material.getSortIndex() <= srcIndex) {
				continue;
			}
			
			material.setSortIndex(material.getSortIndex() + 1);
		}
	}
	
	/**
	 * 预添加用户材料(如果存在相同材料则只返回已有材料)
	 * 
	 * @param item
	 *            所属条目
	 * @param materialDataModel
	 *            材料临时模型
	 * @return 找出的或者新建的Material对象
	 */
	public Material preAddUserMate(BaseItem item, MaterialDataModel materialDataModel){
		// The map collects, for each Content built from the model, whether its component material
		// still has to be added to the table.
		Material mate = new Material();
		Map<Content,Boolean> bCPChildren2List = new HashMap<Content,Boolean>();// 判断子项合成的材料是否需要加入材料表中
		readMateByModel(item, mate, materialDataModel,bCPChildren2List);
		
		//判断材料表中是否已有相同编码的材料
		List<Material> sameCodeMates = searchSameCodeMateList(mate.getCode());
		if(CollectionUtil.isEmpty(sameCodeMates)){
			return addMateNChildren2MaterialList(mate, bCPChildren2List);
		}
		
		//已有重复的材料时
		for(Material material : sameCodeMates){
			boolean result = isSameMaterial(mate, material);
			if(result){
				return material;//如果找到相同材料，则直接返回
			}
		}
		return addMateNChildren2MaterialList(mate, bCPChildren2List);
	}
	
	//判断两个材料是否相同
	private boolean isSameMaterial(Material srcMate, Material tagMate){
		// Only user (ProjectMate) entries can be reused. System and custom materials with the same
		// code are never returned.
		if(MateSource.ProjectMate != tagMate.getMateSrc()){//该材料不是用户材料
			return false;
		}
		// All must match: child count, the trimmed name+spec string ignoring case, market price by
		// NumberUtil.sameDouble, RCJ type and unit ignoring case, and mateProv by ==.
		if(srcMate.subSize() != tagMate.subSize()
				|| !StringUtil.sameStrIgnoreCase(mateNameWithMSpec(srcMate), mateNameWithMSpec(tagMate))
				|| !NumberUtil.sameDouble(srcMate.getMarketPrice(), tagMate.getMarketPrice())
				|| !StringUtil.sameStrIgnoreCase(srcMate.getRCJType(), tagMate.getRCJType())
				|| !StringUtil.sameStrIgnoreCase(srcMate.getCalcUnit(), tagMate.getCalcUnit())
				|| srcMate.getMateProv() != tagMate.getMateProv()){
			return false;
		}
		return true;
	}
	
	//设置子编码并添加材料到材料表
	private Material addMate2MaterialList(Material mate){
		// The subcode is generated before insertion so the binary search in addMate places the
		// material at the free slot among its same-code siblings.
		String genSubCode = genSubCode(mate.getCode());//生成子编码
		mate.setSubCode(genSubCode);
		if(addMate(mate)>=0){
			return mate;
		}else{
			return null;
		}
	}
	
	/**
	 * Adds the material, then each Content child's material that the map marks true. A material
	 * without children returns right after its own insertion.
	 */
	public Material addMateNChildren2MaterialList(Material mate, Map<Content,Boolean> bCPChildren2List){
		
		Material newMate = addMate2MaterialList(mate);
		
		if(!mate.hasChildren()){
			return newMate;
		}
		
		List<Content> contents = mate.getChildrenByClass(Content.class);//获得该人材机所有组合的子项
		//需要加入材料表的子项材料加入表中
		for(Content content : contents){
			Material subMate = content.getMaterial();//子项材料
			// The map must hold an entry for every Content that has a material, as
			// createMateContent produces. The Boolean is unboxed here.
			if(subMate==null || !bCPChildren2List.get(content)){
				continue;
			}
			
			addMate2MaterialList(subMate);
		}
		
		return newMate;
	}
	
	/**
	 * Name and spec are each trimmed and joined with no separator. Name "AB" with spec "C" and
	 * name "A" with spec "BC" both give "ABC" and so compare as the same.
	 */
	private String mateNameWithMSpec(Material mate){
		return new StringBuilder(StringUtil.getStringWhetherNull(mate.getName()).trim()).append(
				StringUtil.getStringWhetherNull(mate.getMspec()).trim()
		).toString();
	}
	
	/**
	 * 从材料表中查找材料
	 * 
	 * @param mateCode
	 *            材料编码
	 * @param subCode
	 *            子编码，有才填，没有写null
	 * @return 查找到的材料，未找到返回null
	 */
	public Material searchMaterial(String mateCode,String subCode){

		// Blank or null codes return null before any search.
		if (null == mateCode || "".equals(mateCode.trim())) {
			return null;
		}

		// Binary search on code and subcode. A null subCode returns whichever same-code entry the
		// search lands on.
		int index = getMatchCodeIndex(mateCode, subCode);
		return index >= 0 ? (Material)getItem(index) : null;
	}

	/**
	 * 根据材料显示编码从材料表中查找材料
	 * 
	 * @param mateCode
	 *            材料编码
	 * @param subCode
	 *            子编码，有才填，没有写null
	 * @return 查找到的材料，未找到返回null
	 */
	public Material searchMaterialByMateCode(String mateCode, String subCode) {
		// Scans linearly, because the table is sorted by code, not by display code, so binary
		// search cannot be used here.
		if (StringUtil.isStringEmptyOrNull(mateCode) || CollectionUtil.isEmpty(items)) {
			return null;
		}
		Material tempMate = new Material();
		tempMate.setMateCode(mateCode);
		tempMate.setSubCode(subCode);
		for (BaseItem item : items) {
			if (!(item instanceof Material)) {
				continue;
			}
			Material material = (Material) item;
			// Matches on the joined display code plus subcode. For example, mateCode "A1" with
			// subCode "001" matches a stored "A1" + "001" = "A1001".
			if (StringUtil.sameStr(getDispCode(mateCode, subCode), getDispCode(material.getMateCode(), material.getSubCode()))) {
				return material;
			}
		}
		return null;
	}
	
	/**
	 * 获取材料显示编码，包含子编码
	 * @param mateCode 编码
	 * @param subCode 子编码
	 * @return
	 */
	public String getDispCode(String mateCode, String subCode) {
		// A null subCode returns mateCode unchanged. Otherwise String.valueOf turns a null
		// mateCode into the text "null" before the subcode is appended.
		return subCode==null ? mateCode : new StringBuilder(String.valueOf(mateCode)).append(subCode).toString();
	}
	
	/**
	 * 查询所有与当前编码相同的材料列表
	 * @param mateCode	要查询的材料编码
	 * @return
	 */
	public List<Material> searchSameCodeMateList(String mateCode){
		// Returns null for a blank code or no match, never an empty list. Callers test with
		// CollectionUtil.isEmpty or a null check.
		if (null == mateCode || "".equals(mateCode.trim())) {
			return null;
		}
		
		// The hit can be anywhere in the run of equal codes, so the loops below widen it in both
		// directions.
		int index = getMatchCodeIndex(mateCode);
		if (index < 0) {
			return null;
		}
		
		List<Material> mateList = new ArrayList<Material>();
		mateList.add((Material) getItem(index));
		int i;
		// Walks left while codes match ignoring case, inserting at the front so the result keeps
		// table order. This relies on equal codes being contiguous in the sorted list.
		for (i = index - 1; i >= 0; i--) {
			Material mate = (Material) getItem(i);
			if (!mateCode.equalsIgnoreCase(mate.getCode()))
				break;
			mateList.add(0, mate);
		}
		
		// Walks right to the end of the same-code run, appending.
		for (i = index + 1; i < subSize(); i++) {
			Material mate = (Material) getItem(i);
			if (!mateCode.equalsIgnoreCase(mate.getCode()))
				break;
			mateList.add(mate);
		}
		return mateList;
	}
	
	/**
	 * When rcjType is null it asks IMaterialService for the type of the uppercased code.
	 * MateApplyRangeFirstHandler then picks or creates the material that fits the support's apply
	 * range.
	 */
	public Material getMaterial(String code,
			String rcjType, IPriceFileSettingSupport support){
		if(StringUtil.isStringEmptyOrNull(code)){
			return null;
		}
		
		//材料查询不区分大小写
		code=code.toUpperCase();
		
		if(rcjType==null){//未指定类型时查询人材机类型
			IMaterialService mateSvr=ServiceFactory.createService(IMaterialService.class);
			rcjType=mateSvr.queryRCJType(code, MateDestUtil.current('A'));
		}
		MateApplyRangeFirstHandler handler = new MateApplyRangeFirstHandler(code,rcjType,
				support,this);
		return handler.getMaterial();
		
	}

	/**
	 * 从材料表中查找材料
	 * 
	 * @param code 编码
	 * @param rcjType 类型
	 * @param monList 月份信息文件
	 * @param jxList 集团月份信息文件
	 * @param support 条目项
	 * @return
	 */
	public Material getMaterial(String code, String rcjType, List<String> monList, List<String> jxList, IPriceFileSettingSupport support){
		// Month files come first and group files after them in the merged list. Unlike the
		// three-argument overload, a null rcjType is passed on as is.
		if(StringUtil.isStringEmptyOrNull(code)){
			return null;
		}

		//材料查询不区分大小写
		code=code.toUpperCase();

		List<String> monCodes = new ArrayList<String>();
		if(!CollectionUtil.isEmpty(monList)){
			monCodes.addAll(monList);
		}
		if(!CollectionUtil.isEmpty(jxList)){
			monCodes.addAll(jxList);
		}

		MateApplyRangeFirstHandler handler = new MateApplyRangeFirstHandler(code,rcjType,monCodes,
				support,this);
		handler.setPriceSupport(support);
		return handler.getMaterial();
	}

	/**
	 * 从模型中读取一个材料的所有信息
	 * 
	 * @param mate
	 *            要保存信息的材料对象
	 * @param mdm
	 *            材料DataModel对象
	 */
	public void readMateInfo(Material mate,MaterialDataModel mdm){
		// Does nothing unless the table's root is a Project, because base prices come from that
		// project's executor.
		if(mate == null || mdm == null) return;//错误传参
		IBaseItem root = getRoot();
		if(!(root instanceof Project)) return;
		Project project = (Project) root;
		mate.setCode(mdm.getNumber());
		mate.setMateCode(mdm.getMateNumber());
		mate.setName(mdm.getName());
		mate.setMspec(mdm.getSpec());
		mate.setCalcUnit(mdm.getUnit());
		mate.setRCJType(mdm.getRCJType());
		mate.setType(mdm.getType());//分类
		mate.setCType(mdm.getCtype());//类型
		mate.setErpCode(StringUtil.getStringWhetherNull(mdm.getErpCode()));
		//以下几个参数不应该被null值覆盖以前的值
		mate.setErpRemark(StringUtil.getStringWhetherNull(mdm.getErpRemark()));
		// The base prices are set first so the source-specific branches below can override the
		// market price.
		setMateBasePrice(mate, mdm, project);
		switch (mdm.getMateSrc()) {
		// Custom materials take the before-tax or after-tax model price according to the project
		// setting, but only when that price is non-zero. Otherwise the base price stays.
		case 'C':
			mate.setMateSrc(MateSource.CustomMate);
			if(root instanceof Project){
				double newPrice = ((Project) root).isUseBeforeTaxPrice()?
					mdm.getBeforeTaxPrice()
					: mdm.getAfterTaxPrice();
				if(!NumberUtil.doubleIsZero(newPrice)){
					mate.setMarketPrice(newPrice, false);	
				}
			}
			break;
		// System materials under is17JYJSCostQuota use the after-tax price as both market and base
		// price.
		case 'S':
			mate.setMateSrc(MateSource.SYSMate);
			if(root instanceof Project && ((Project) root).is17JYJSCostQuota()){
				mate.setMarketPrice(mdm.getAfterTaxPrice(), false);
				mate.setBasePrice(mdm.getAfterTaxPrice());
			}
			break;
		case 'U':
			mate.setMateSrc(MateSource.ProjectMate);
			break;
		default:
			break;
		}
		//判断材料是否为水泥材料
		if(CementMaterialDealer.isCementMaterial(mdm.getName(), mdm.getRCJType())){
			mate.addMateFlag("SNYL");
		}
		
	}

	/**
	 * The executor's base price for the code wins over the model price when present. Before- and
	 * after-tax prices are reset to 0. When the model's before-tax price equals its base price,
	 * the before-tax market price takes the chosen base. For example, model 100/100 with an
	 * executor price of 95 gives 95. A zero model before-tax price makes the material synthesize
	 * its before/after prices from the base. Otherwise the tax rate is computed from the two
	 * market prices.
	 */
	private void setMateBasePrice(Material mate, MaterialDataModel mdm,
			Project project) {
		Double mateBasePrice = project.getExecutor().getMateBasePrice(mate.getCode());
		mateBasePrice = mateBasePrice == null ? mdm.getPrice() : mateBasePrice;
		mate.setMarketPrice(mateBasePrice, false);
		mate.setBasePrice(mateBasePrice);
		mate.setBeforeTaxPrice(0.0);
		if(NumberUtil.sameDouble(mdm.getBeforeTaxPrice(), mdm.getPrice())){
			//除税价与基价相同时取基价
			mate.setbTMarketPrice(mateBasePrice);
		}else{
			mate.setbTMarketPrice(mdm.getBeforeTaxPrice());
		}
		mate.setAfterTaxPrice(0.0);
		mate.setaTMarketPrice(mdm.getAfterTaxPrice());
		if(NumberUtil.doubleIsZero(mdm.getBeforeTaxPrice())){//不含税价格为0时，合成默认的
			mate.synDefBATMarketPrice(mateBasePrice);
		}else{
			//根据含税价和除税价计算税率
			mate.calcZZSRate();
		}
	}
	/**
	 * 根据MaterialDataModel来生成Material,包括Content的生成
	 * 
	 * @param item
	 *            所属条目
	 * @param mate
	 *            被改造的材料
	 * @param mdm
	 *            材料临时模型
	 * @param bCPChildren2List
	 *            记录子项材料是否需要加入材料表
	 */
	public void readMateByModel(BaseItem item, Material mate,
			MaterialDataModel mdm, Map<Content, Boolean> bCPChildren2List) {

		// Unlike readMateInfo, this needs no Project root. Prices come straight from the model.
		if (null == mate) {
			return;
		}

		mate.setCode(mdm.getNumber());
		mate.setMateCode(mdm.getMateNumber());
		mate.setName(mdm.getName());
		mate.setMspec(mdm.getSpec());
		mate.setCalcUnit(mdm.getUnit());
		mate.setRCJType(mdm.getRCJType());
		mate.setType(mdm.getType());// 分类
		mate.setCType(mdm.getCtype());// 类型
		mate.setMarketPrice(mdm.getPrice());
		mate.setErpCode(StringUtil.getStringWhetherNull(mdm.getErpCode()));
		// 以下几个参数不应该被null值覆盖以前的值
		mate.setErpRemark(StringUtil.getStringWhetherNull(mdm.getErpRemark()));
		mate.setBasePrice(mdm.getPrice());
		// Overwrites the type set from getType above with the model's getMateType value.
		mate.setType(mdm.getMateType());

		// Zero tax prices from the model are not written, so earlier values stay. calcZZSRate then
		// works from whatever is set.
		if (!NumberUtil.doubleIsZero(mdm.getBeforeTaxPrice())) {
			mate.setbTMarketPrice(mdm.getBeforeTaxPrice());
		}
		if (!NumberUtil.doubleIsZero(mdm.getAfterTaxPrice())) {
			mate.setaTMarketPrice(mdm.getAfterTaxPrice());
		}

		mate.calcZZSRate();

		// Copies trademark and factory into a new Brand object.
		if (null != mdm.getBrand()) {
			Brand brand = new Brand();
			brand.setTradeMark(mdm.getBrand().getTradeMark());
			brand.setFactory(mdm.getBrand().getFactory());
			mate.setBrand(brand);
		}
		switch (mdm.getMateSrc()) {
		case 'C':
			mate.setMateSrc(MateSource.CustomMate);
			break;
		case 'S':
			mate.setMateSrc(MateSource.SYSMate);
			break;
		case 'U':
			mate.setMateSrc(MateSource.ProjectMate);
			break;
		default:
			break;
		}

		// Each component model becomes a Content child. The market price is recomputed from the
		// children only when there are components.
		List<ContentDataModel> cdmList = mdm.getContentDataModelList();
		if (!CollectionUtil.isEmpty(cdmList)) {
			for (ContentDataModel cdm : cdmList) {
				createMateContent(item, mate, cdm, bCPChildren2List);
			}
			mate.calcMarketPrice();
		}
		//判断材料是否为水泥材料
		if(CementMaterialDealer.isCementMaterial(mdm.getName(), mdm.getRCJType())){
			mate.addMateFlag("SNYL");
		}
		
	}
	
	/**
	 * 根据ContentDataModel创建材料的组合
	 * 
	 * @param item
	 *            所属条目
	 * @param mate
	 *            需要创建组合的材料
	 * @param cdm
	 *            需要根据这个构造组合
	 * @param bCPChildren2List
	 *            是否需要添加入材料表
	 */
	private void createMateContent(BaseItem item, Material mate,
			ContentDataModel cdm, Map<Content, Boolean> bCPChildren2List) {
		
		// 支持材料组成
		String sysCode = cdm.getMaterialCode();
		// Without a system code the nested data model is used, need2List stays true, and the
		// component is always added to the table later. With a code, buildSysMaterial decides.
		MaterialDataModel mdm = null;

		Material subMate = null;
		boolean need2List = true;
		// 无系统材料编码时按材料模型创建
		if (StringUtil.isStringEmptyOrNull(sysCode)) {
			mdm = cdm.getMaterialDataModel();
			// No nested model means no Content is created for this entry.
			if (mdm == null) {
				return;
			}
			subMate = new Material();
			readMateInfo(subMate, mdm);
		} else {
			Tuple<Material, Boolean> result = buildSysMaterial(item, sysCode);
			subMate = result.left();
			need2List = result.right();
		}
		
		// The Content is attached to the parent before its material and quantity expression are
		// set.
		Content subCont = new Content();
		mate.add(subCont);
		subCont.setCalcPercent(cdm.isCalcPercent());
		subCont.setMaterial(subMate);
		subCont.setQtyExpr(StringUtil.formatDecimalByDef(Double.valueOf(cdm.getQty())));
		bCPChildren2List.put(subCont, need2List);
	}
	
	
	/**
	 * Returns (material, true) when the material was newly built and must be added to the table.
	 * It returns (existing, false) when SearchExitMateAssitant found one already in the table. A
	 * built material can be null if the query service has no data.
	 */
	private Tuple<Material, Boolean> buildSysMaterial(BaseItem item,
			String sysCode) {
		IPriceFileSettingSupport support = null;
		if(item instanceof IPriceFileSettingSupport){
			support = (IPriceFileSettingSupport)item;
		}else {
			// Falls back to the owning UnitProject when the item itself does not supply price-file
			// settings.
			support = (IPriceFileSettingSupport) item
					.getOwnerItemByClass(UnitProject.class);
		}
		Material subMate = null;
		SearchExitMateAssitant assitant = new SearchExitMateAssitant(sysCode,
				null,support,this);
		subMate = assitant.searchMaterial();
		if (subMate == null) {
			subMate = buildSysMateModel(sysCode, support);
			return Tuple.of(subMate, true);
		}else {
			return Tuple.of(subMate, false);
		}
	}
	
	/**
	 * 根据查询到的结果创建系统材料
	 * 
	 * @param code  
	 * @param support   
	 */
	private Material buildSysMateModel(String code,IPriceFileSettingSupport support){
		// Builds from the first query result. A policy price suppresses month-file lookup. Then
		// the price-difference category and fix rate are applied, and the support's month path is
		// added as an apply range. A BusinessException is printed and null is returned.
		List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
		IQueryService queryService = null;
		try {
			queryService = QueryServiceManager.getQueryService();
			mdmList.addAll(queryService.getMaterial(code));
			if (CollectionUtil.isEmpty(mdmList)) {
				return null;
			}
			
			String mateXMType = getMateXMType(mdmList, code);
			
			Material mate = new Material();
			readMateInfo(mate, mdmList.get(0));
			
			String monIDPath = null;//条目IDPath
			if(support != null){
				monIDPath = support.getMonIDPath();
			}
			
			//有政策调整价格时不再从月份信息文件中取价
			Project project = (Project) getOwner();
			PolicyExecutor executor = project.getExecutor();
			boolean isPolicyPrice = isPolicyPrice(project, mate, executor);
			if(!isPolicyPrice) {
				//月份信息文件处理
				List<String> monCodes = initMonList(support);
				setMatePriceFromMon(monCodes, mate, support);
			}
			
			//价差分类
			setMatePriceDiffCate(project, mate, executor);
			//补差率
			setMatePriceFix(mate, mateXMType, project);
			
			if(!StringUtil.isStringEmptyOrNull(monIDPath)) {
				mate.addApplyRange(monIDPath);
			}
			return mate;
		} catch (BusinessException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Re-queries the code and reapplies setMateBasePrice. It returns false when the query gave
	 * nothing or threw, in which case the material is not changed.
	 */
	public boolean resumeMateBasePrice(Material mate) {
		IQueryService queryService = null;
		List<MaterialDataModel> materials = null;
		try {
			queryService = QueryServiceManager.getQueryService();
			materials = queryService.getMaterial(mate.getCode());
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		
		if(!CollectionUtil.isEmpty(materials)) {
			setMateBasePrice(mate, materials.get(0), (Project)getRoot());
			return true;
		}
		return false;
	}
	
	/**
	 * For RG materials with an adjusted policy price, the compare price is market + (category
	 * price - adjusted price). For example, 120 + (100 - 110) = 110, passed through
	 * FuncMath.roundFloatTo(…, -6). Without an adjusted price, or for other materials, the
	 * category price is used directly.
	 */
	private void setMatePriceDiffCate(Project project, Material mate,
			PolicyExecutor executor) {
		MatePriceDiffCate cate = executor.getMatePriceDiffCateByMaterialCode(mate.getCode());
		if(cate != null) {
			mate.setCompareType(cate.getCode());
			//人工材料按调整价差计算比较单价
			if(SystemParam.getInstance().isRGMate(mate.getCode())) {
				Double adjustPrice = executor.getMaterialPrice(mate.getCode());
				double comparePrice = adjustPrice == null ? cate.getPrice() : mate.getMarketPrice() + (cate.getPrice() - adjustPrice);
				comparePrice = FuncMath.roundFloatTo(comparePrice, -6);
				mate.setComparePrice(comparePrice);
			}else {
				//比较单价
				mate.setComparePrice(cate.getPrice());
			}
		}
		
		// The XM category is looked up and applied independently of the regular category above.
		MatePriceDiffCate xmCate = executor.getXMMatePriceDiffCateByMaterialCode(mate.getCode());
		if(xmCate != null) {
			mate.setXmCompareType(xmCate.getCode());
			mate.setXmComparePrice(xmCate.getPrice());
		}
	}

	/**
	 * Appends a fresh query result to the given list and classifies from the list's first element.
	 * Query errors are printed and give null.
	 */
	private String getMateXMType(List<MaterialDataModel> mdmList, String code) {
		String mateXMType = null;
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			mdmList.addAll(queryService.getMaterial(code));
			if (!CollectionUtil.isEmpty(mdmList)) {
				mateXMType = getMateXMType(mdmList.get(0));
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return mateXMType;
	}
	
	/**
	 * Tries files in list order. The first usable file with a period entry for the code sets the
	 * prices, and the loop breaks. Later files are never consulted.
	 */
	private void setMatePriceFromMon(List<String> monCodeList, Material mate, IPriceFileSettingSupport support) {
		if(CollectionUtil.isEmpty(monCodeList)) {
			return;
		}
		
		for (String monCode : monCodeList) {
			
			MonFile mon = getMpriceSrcs().getMonFile(monCode);
			if(mon == null || !mon.isUsaable()){
				continue;
			}
			
			PeriodInfo periodInfo = mon.queryMarketPrice(mate.getCode());
			if(periodInfo == null){
				continue;
			}
			
			// The after-tax string is parsed without a numeric check. The before-tax string falls
			// back to 0 when it is not numeric.
			Double price = Double.valueOf(periodInfo.getPriceStr());
			String befPriceStr = periodInfo.getBeforeTaxPrice();
			double befPrice = 0;
			if(NumberUtil.isDouble(befPriceStr)){
				befPrice = Double.valueOf(befPriceStr);
			}
			
			mate.setMonCode(monCode);
			// For example, with price 113 and before-tax 100, before-tax mode sets market and
			// month price to 100. Both tax prices are stored either way.
			if(support.isUseBeforeTaxPrice()){
				mate.setMarketPrice(befPrice,false);
				mate.setMonPrice(befPrice);
				
			}else {
				mate.setMarketPrice(price,false);
				mate.setMonPrice(price);
			}
			
			mate.setBeforeTaxPrice(befPrice);
			mate.setbTMarketPrice(befPrice);
			mate.setAfterTaxPrice(price);
			mate.setaTMarketPrice(price);
			// The support must be non-null whenever the code list is non-empty. initMonList
			// guarantees this by returning an empty list for a null support.
			if(NumberUtil.doubleIsZero(befPrice)){//不含税价格为0时，合成默认的
				mate.synDefBATMarketPrice(support.isUseBeforeTaxPrice()?befPrice:price);
			}else{
				//根据含税价和除税价计算税率
				mate.calcZZSRate();
			}
			mate.setSource(periodInfo.getSource());//信息来源
			break;
		}
	}

	/**
	 * 存在政策调整价格时按政策调整价格设置材料
	 */
	private boolean isPolicyPrice(Project project, Material material, PolicyExecutor executor) {
		// Also applies the policy price as a side effect: it sets the market price, the source,
		// and the POLICY month code before returning true.
		String mateCode = material.getCode();
		Double price = executor.getRGMaterialPrice(project, mateCode);
		if(price != null) {
			material.setMarketPrice(price);
			material.setSource(executor.getMaterialSource(mateCode));
			material.setMonCode(POLICY_MONCODE);
			return true;
		}
		return false;
	}

	/**
	 * Group files are placed before month files. Because setMatePriceFromMon stops at the first
	 * hit, group prices win over month prices.
	 */
	private List<String> initMonList(IPriceFileSettingSupport support) {
		List<String> mons = new ArrayList<String>();
		if(support == null) {
			return mons;
		}
		
		List<String> jxtbList = support.getJxtbList();
		List<String> monList = support.getMonList();
		
		if (!CollectionUtil.isEmpty(jxtbList)) {
			mons.addAll(mons.size(), jxtbList);
		}
		if (!CollectionUtil.isEmpty(monList)) {
			mons.addAll(mons.size(), monList);
		}
		return mons;
	}
	
	/**
	 * 设置补差率
	 * 
	 * @param sysMate
	 *            系统材料
	 * @param mateXMType
	 *            材料匹配后的分类
	 */
	public void setMatePriceFix(Material sysMate, String mateXMType, Project project) {
		//如果项目中没有设置补差系数文件或者没有分类,则直接返回
		if(StringUtil.isStringEmptyOrNull(project.getMatePriceFixFileName()) || StringUtil.isStringEmptyOrNull(mateXMType)) {
			return;
		}

		// No fix list or no classification leaves the material's fix rate untouched.
		List<MatePriceFix> matePriceFixList = project.getMatePriceFixList();
		if(CollectionUtil.isEmpty(matePriceFixList)) {
			return;
		}
		
		// Walks fix entries in order. The first entry that excludes the material clears that
		// entry's fix and stops. Otherwise the first entry whose code is a prefix of the
		// classification sets the rate. For example, classification "0102" against entries "01",
		// "0102" matches "01".
		for(MatePriceFix matePriceFix : matePriceFixList) {
			String code = matePriceFix.getCode();
			//排除
			if(project.exclude(sysMate, mateXMType, matePriceFix)) {
				project.clearMatePriceFix(CollectionUtil.createList(sysMate), matePriceFix.getCode());
				break;
			}
			if(mateXMType.startsWith(code)) {
				//设置补差率
				matePriceFix.setMateFixRate(sysMate);
				break;
			}
		}
	}
	
	/**
	 * 获取材料分类号
	 * 
	 * @param materialDataModel
	 * @return
	 */
	private String getMateXMType(MaterialDataModel materialDataModel) {
		// Classification comes from MateXMTypeUtil using the model's number and type.
		return MateXMTypeUtil.getMateXMType(this, materialDataModel.getNumber(), materialDataModel.getType());
	}
	
	/**
	 * 根据材料模型的分类号设置补差率
	 * 
	 * @param sysMate
	 * @param model
	 */
	public void setMatePriceFix(Material sysMate, MaterialDataModel model, Project project){
		String type = getMateXMType(model);
		setMatePriceFix(sysMate, type,project);
	}
	
	/**
	 * Copies fields with assign, gives the copy the lowest free subcode for its code, marks it a
	 * user material, and inserts it into the table.
	 */
	public Material cloneMaterialNoChildren(Material originalMate) {
		if(originalMate == null)
			return null;
		Material newMate = new Material();
		newMate.assign(originalMate);
		newMate.setSubCode(genSubCode(originalMate.getCode()));	// create the new material's subcode
		newMate.setMateSrc(MateSource.ProjectMate);// set as user material
		addMate(newMate);
		return newMate;
	}

	/**
	 * 克隆材料，但不加入材料表
	 * 
	 * @param originalMate
	 *            原始材料
	 * @return 克隆后的材料
	 */
	public Material cloneMaterialNoAdd(Material originalMate) {
		// The subcode is computed against the current table, but the copy is not inserted. Two
		// calls without an insert in between yield the same subcode.
		if (originalMate == null)
			return null;

		Material newMate = new Material();
		newMate.assign(originalMate);
		newMate.setSubCode(genSubCode(originalMate.getCode())); // create the new material's subcode
		newMate.setMateSrc(MateSource.ProjectMate);// set as user material
		return newMate;
	}
	
	/**
	 * check if the project use Monfiles
	 * 
	 * @return true if used
	 */
	public boolean checkMonFile(){
		// Delegates to the price-source holder to report whether month files are present.
		return mpriceSrcs.checkMonFileExisit();
	}
	
	/**
	 * Pads to at least three digits: 7 becomes "007", 42 becomes "042", and 1234 stays "1234".
	 * Negative input is treated as 0.
	 */
	public String formateSubCode(int codeNumber) {
		codeNumber = codeNumber < 0 ? 0 : codeNumber; //子编码为负数时置零处理
		String subCodeStr = String.valueOf(codeNumber);
		if (subCodeStr.length() == 1) {
			return "00" + subCodeStr;
		} else if (subCodeStr.length() == 2) {
			return "0" + subCodeStr;
		}
		return subCodeStr;
	}
	
	/**
	 * 生成子编码
	 * @param mateCode 编码
	 * @return
	 */
	public String genSubCode(String mateCode){
		// Returns the lowest free subcode, treating the i-th same-code entry as expected to hold
		// subcode i. For existing "000", "001", "003", index 2 finds "002" != "003" and returns
		// "002". With no gaps it returns the list size. With no same-code entry it returns "000".
		List<Material> mateList = searchSameCodeMateList(mateCode);
		if(mateList == null || mateList.size() == 0){
			return "000";
		}
		for(int i=0;i<mateList.size();i++){
			Material mate = mateList.get(i);
			String subCode = formateSubCode(i);
			if(!subCode.equals(mate.getSubCode())){
				return subCode;
			}
		}
		return formateSubCode(mateList.size());
	}
	
	/**
	 * 生成最大的子编码
	 * @param mateCode
	 * @return
	 */
	public String genMaxSubCode(String mateCode){
		// Takes the last same-code entry's subcode plus one, for example "004" gives "005". Its
		// subcode must parse as an integer.
		List<Material> mateList = searchSameCodeMateList(mateCode);
		if(mateList == null || mateList.size() == 0){
			return "000";
		}
		Material material = mateList.get(mateList.size() - 1);
		return formateSubCode(Integer.valueOf(material.getSubCode()) + 1);
	}
	
	public void compactMaterialList(){
		int size;
		// Relinking runs first so Content items that lack a material get one before the reference
		// check below.
		this.relinkChildMaterials();
		size=subSize();
		boolean isDelete=false;
		// Iterates from the end so deleting index i does not shift the positions still to be
		// visited.
		for(int i=size-1;i>=0;i--){
			Material mate=(Material)getItem(i);
			MaterialAudit audit=mate.getMaterialAudit();
			// A material is kept if it has the "zbMate" flag, an audit, or any observer. All
			// others are deleted.
			if(!mate.isMateContainFlag("zbMate")&& audit == null && mate.getObserverList().size()==0){
				delete(i);
				isDelete=true;
			}
			
		}
		// Sort indexes are renumbered only when something was removed.
		if(isDelete){
			MaterialComparatorUtil.resetMaterialSortIndex(this);
		}
		
		//重新计算
		IBaseItem root = getRoot();
		// The project is recalculated after compaction whenever the root is a Project.
		if(root instanceof Project){
			Project prj=(Project)root;
			prj.calc();
		}
	}
	
	/**
	 * 判断当前材料列表是否有重复的编码和子编码
	 * @return true:有重复;false:无重复
	 */
	public boolean existSameCode(){
		// Only neighbours are compared, which is enough because the list is sorted by code and
		// subcode. A null subcode is appended as the text "null", for example "A1_null".
		for(int i=0;i<subSize()-1;i++){
			Material mate=(Material)getItem(i);
			Material nextMate=(Material) getItem(i+1);
			if(mate.getCode()==null||nextMate.getCode()==null){
				continue;
			}
			String fullCode=new StringBuilder(mate.getCode()).append("_").append(mate.getSubCode()).toString();
			String nextFullCode=new StringBuilder(nextMate.getCode()).append("_").append(nextMate.getSubCode()).toString();
			if(fullCode.equals(nextFullCode)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 从整个材料列表中查找同编码材料列表
	 * @return
	 */
	public Map<String, List<Material>> getSameCodeMateList(){
		// Collects runs of adjacent entries with the same code_subcode key. Each map key is the
		// first member's full code.
		String code = null;
		Map<String, List<Material>> result =new HashMap<String, List<Material>>();
		Material mate = null;
		Material nextMate =null;
		List<Material> mateGrp =null;
		if(CollectionUtil.isEmpty(items)){
			return result;
		}
		for(int i=0;i<items.size()-1;i++){
			mate = (Material)items.get(i);
			nextMate =(Material)items.get(i+1); //取下一项
			if(code == null ){//当前不在重复组中
				// Outside a group, a group starts only when this item and the next share a full
				// code ignoring case.
				if(isSameCode(mate, nextMate)){		//判断前后项是否重复
					code = genFullMateCode(mate);
					mateGrp =new ArrayList<Material>();
					result.put(code, mateGrp);
					mateGrp.add(mate);		//第一项放入
				}
				continue;
			}
			String curCode = genFullMateCode(mate);
			if(!StringUtil.sameStr(curCode, code)){		//上一组重复项已经结束
				code = null;
				mateGrp = null;
				// Steps back so the item that ended the previous group is re-examined as the
				// possible start of a new one.
				i--;		//重新判断当前项
				continue;
			}
			mateGrp.add(mate);
		}
		
		// The loop stops before the last item, so the last item is checked here separately. For
		// example, A_000, A_000 gives the group "A_000" with both entries.
		mate=(Material)items.get(items.size()-1);
		if(mateGrp!=null&&StringUtil.sameStr(code, genFullMateCode(mate))){
			mateGrp.add(mate);
		}
		
		return result;
	}
	
	public void upcaseMaterialCode() {
		if(CollectionUtil.isEmpty(getChildren())){
			return;
		} 
		
		// Null codes become empty strings. The list is re-sorted afterwards so binary searches
		// keep working on the new codes.
		for(BaseItem item : getChildren()){
			if(!(item instanceof Material)){
				continue;
			}
			
			Material mate = (Material) item;
			String code = mate.getCode();
			if(code == null){
				code = "";
			}
			mate.setCode(code.toUpperCase());
		}
		this.sort();
	}
	
	/**判断前后项是否同编码材料*/
	private boolean isSameCode(Material mate1,Material mate2){
		// Both keys are uppercased, so codes that differ only in case count as the same.
		String fullCode = genFullMateCode(mate1).toUpperCase();
		String nextFullCode = genFullMateCode(mate2).toUpperCase();
		return StringUtil.sameStr(fullCode, nextFullCode);
	}
	
	/**取完整的材料编码*/
	private String genFullMateCode(Material mate){
		// String.valueOf turns a null code into "null". A null subcode is appended as "null" too.
		return new StringBuilder(String.valueOf(mate.getCode())).append("_").append(mate.getSubCode()).toString();
	}
	/**
	 * 处理子材料相关引用问题
	 */
	private void relinkChildMaterials(){
		// Gathers only materials with children, then relinks their Content items.
		if(items==null) return;
		List<Material> materials=new ArrayList<Material>();
		for(BaseItem item:items){
			if(!(item instanceof Material)) continue;
			Material material=(Material)item;
			if(material.hasChildren()){
				materials.add(material);
			}
		}
		fixMateRelations(materials);
	}

	private void fixMateRelations(List<Material> materials) {
		for(Material material:materials){
			List<BaseItem> children=material.getChildren();
			for(BaseItem baseItem:children){
				if(baseItem instanceof Content){
					Content content=(Content)baseItem;
					fixMateRelation(content);
				}
			}
		}
	}

	/**
	 * Only Content items with a code but no material are handled. A material is created through
	 * the apply-range handler of the owning UnitProject. When total and computed quantity are both
	 * beyond 1e-7 in size, the price is total / quantity. For example, 250 / 2 gives 125, passed
	 * through roundFloatTo(…, -5).
	 */
	private void fixMateRelation(Content content) {
		Material childMaterial=content.getMaterial();
		if(childMaterial!=null) return;
		String code=content.getCode();
		if(StringUtil.isStringEmptyOrNull(code)) return;
		double total=content.getTotal();
		double allQty=content.getCalcAllQty();
		UnitProject unitProject=content.getOwnerByClass(UnitProject.class);
		IGetMaterial handler=new MateApplyRangeFirstHandler(code,null,unitProject,this);
		Material material=handler.createMaterial();
		if(Math.abs(total)>1.e-7 && Math.abs(allQty)>1.e-7){
			double price=FuncMath.roundFloatTo(total/allQty, -5);
			material.setMarketPrice(price);
		}
		content.changeMaterial(material);
	}

	/**
	 * 修复材料的数量
	 */
	public void reStatisticMateQty() {
		
		// All quantities are cleared in a first pass before any are rebuilt, so the result depends
		// only on the current observers. Only Content owned by a Quota contributes: its total when
		// it is percentage-based, otherwise its computed all-quantity.
		int size = this.subSize();
		for (int i = 0; i < size; i++) {
			Material mate = (Material) this.getItem(i);
			mate.clearQty();
		}

		for (int i = 0; i < size; i++) {
			Material mate = (Material) this.getItem(i);
			int obSize = mate.getObserverList().size();
			for (int j = 0; j < obSize; j++) {
				IMessage ob = mate.getObserverList().get(j);
				if (ob instanceof Content) {
					Content cont = (Content) ob;
					if (cont.getOwner() instanceof Quota) {
						// 如果是百分比的
						if (cont.isPercentContent()) {
							cont.modifyQty(0, cont.getTotal());
						} else {
							cont.modifyQty(0, cont.getCalcAllQty());
						}
					}
				}
			}
		}
	}
	/**
	 * 修复国价材料组成中的材料数量
	 */
	public void reGJMateQty() {
		// Same contribution rule as reStatisticMateQty, but only for Content owned by a
		// ComponentQuota, and without clearing quantities first.
		List<Material> mates = getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(mates)) {
			return;
		}
		for (Material mate : mates) {
			List<IMessage> observerList = mate.getObserverList();
			if (CollectionUtil.isEmpty(observerList)) {
				continue;
			}
			for (IMessage iMessage : observerList) {
				if (iMessage instanceof Content) {
					Content cont = (Content) iMessage;
					if (cont.getOwner() instanceof ComponentQuota) {
						// 如果是百分比的
						if(cont.isPercentContent()) {
							cont.modifyQty(0, cont.getTotal());
						}else {
							cont.modifyQty(0, cont.getCalcAllQty()); //根据子项组成量获取
						}
					}
				}
			}
		}
	}

	/**
	 * A material with no observers never matches. With observers, an empty path list matches
	 * everything. Otherwise some CostItem observer's path plus "." must start with a filter path.
	 * For example, filter "1.2." matches "1.2.5." but not "1.25.".
	 */
	private boolean checkMateObserver(Material mate, List<String> idPathList){
		List<IMessage> obList = mate.getObserverList();
		if(!obList.isEmpty()) {
			if(idPathList.size()==0) {
				return true;
			}else{
				for(IMessage imess : obList) {
					if(imess instanceof CostItem){
						String idPath = ((CostItem)imess).getIDPath()+".";//末尾加点，避免前缀相同的不同路径误匹配
						for(String idMatch:idPathList) {
							if(idPath.startsWith(idMatch)) {
								return true;
							}
						}
					}
				}
				return false;
			}
		}else {
			return false;
		}
	}
	
	/**
	 * 过滤月份信息
	 * @param mateList
	 * @param monName
	 */
	private void filterMonFile(MaterialList mateList, String monName) {
		// Registers the named month file, with its name and group flag, in the target list's
		// sources when it is not already there.
		if(monName == null){
			return;
		}
		
		MonFile mon = mpriceSrcs.getMonFile(monName);
		if(mon != null && mateList.mpriceSrcs.getMonFile(monName) == null){
			mateList.mpriceSrcs.addMonFile(mon.getName(),mon.isJxtb());
		}
	}
	
	/**
	 * The new list shares this list's MaterialPriceSrcs object. Null filters or an empty table
	 * give an empty list. Empty filters copy every material. Otherwise only materials observed
	 * under the filters' paths are copied, along with their referenced components.
	 */
	public MaterialList filterMate(List<BaseItem> filters) {
		MaterialList mateList = new MaterialList();
		mateList.mpriceSrcs = this.mpriceSrcs;
		if (filters == null || !this.hasChildren()) {
			return mateList;
		}
		
		if (filters.isEmpty()) {
			filterMateWhenFiltersIsEmpty(mateList);
			return mateList;
		}
		
		filterMateWhenFiltersIsNotEmpty(filters, mateList);
		return mateList;
	}

	private void filterMateWhenFiltersIsNotEmpty(List<BaseItem> filters,
			MaterialList mateList) {
		// Filters without any CostItem produce no paths and so an empty result.
		List<String> idPathList = new ArrayList<String>();
		genIdPathList(filters, idPathList);
		if(idPathList.isEmpty()) {
			return;
		}
		filterMaterials(mateList, idPathList);
	}
	
	private void filterMaterials(MaterialList mateList,
			List<String> idPathList) {
		for (BaseItem bItem : this.items) {
			if (!(bItem instanceof Material)) {
				continue;
			}
			Material mate = (Material) bItem;
			if(!checkMateObserver(mate, idPathList)){
				continue;
			}
			filterOneMate(mateList, mate);
		}
	}

	/**
	 * Skips materials already in the target, then clones and inserts them. It follows ordinary
	 * Content components first and then component-quota contents. A CloneNotSupportedException or
	 * NullPointerException ends processing of this material without an error.
	 */
	private void filterOneMate(MaterialList mateList, Material mate) {
		try {
			if(mateList.searchMaterial(mate.getMateCode(),mate.getSubCode()) != null){
				return;
			}
			
			Material newMate = mate.clone();
			mateList.addMate(newMate);
			filterMonFile(mateList, newMate.getMonCode());
			
			if(!newMate.hasChildren()){
				return;
			}
			
			filterContes(mateList, newMate);//Material--Content（普通子项）
			filterGJContes(mateList, newMate);//Material--Quota(国价人材机)--Content（国价人材机子项）
				
		} catch (CloneNotSupportedException | NullPointerException e) {
		}
	}

	/**
	 * For each ComponentQuota's Content, copies the referenced material from this table when the
	 * target lacks it. It then also copies that material's direct Content components.
	 */
	private void filterGJContes(MaterialList mateList, Material newMate)
			throws CloneNotSupportedException {
		for (BaseItem subItem : newMate.getQuotaChildren()) {
			if (!(subItem instanceof ComponentQuota)) {
				continue;
			}
			
			ComponentQuota gjQuota = (ComponentQuota) subItem;
			List<Content> contents = gjQuota.getChildrenByClass(Content.class);
			if(CollectionUtil.isEmpty(contents)) {
				continue;
			}
			
			for(Content content : contents) {
				String mateCode = content.getCode();
				String subCode = content.getSubCode();
				if(mateList.searchMaterial(mateCode, subCode) == null) {
					Material subMate = this.searchMaterial(mateCode,subCode);
					if(subMate == null){
						continue;
					}
					subMate = subMate.clone();
					mateList.addMate(subMate);
					filterMonFile(mateList, subMate.getMonCode());

					if(!subMate.hasChildren()) {
						continue;
					}
					
					filterContes(mateList, subMate);
				}
			}
		}
	}

	/**
	 * Follows one level only. Components of a copied component are not copied here.
	 */
	private void filterContes(MaterialList mateList, Material newMate)
			throws CloneNotSupportedException {
		for (BaseItem subItem : newMate.getChildren()) {
			if (!(subItem instanceof Content)) {
				continue;
			}
			Content subCont = (Content) subItem;
			String mateCode = subCont.getCode();
			String subCode = subCont.getSubCode();
			if(mateList.searchMaterial(mateCode, subCode) == null) {
				Material subMate = this.searchMaterial(mateCode,subCode);
				if(subMate == null){
					continue;
				}
				subMate = subMate.clone();
				mateList.addMate(subMate);
				filterMonFile(mateList, subMate.getMonCode());
			}
		}
	}
	
	/**
	 * Appends "." to each path so prefix tests in checkMateObserver match whole path segments.
	 */
	private void genIdPathList(List<BaseItem> filters, List<String> idPathList) {
		for (BaseItem bItem : filters) {
			if(bItem instanceof CostItem){
				idPathList.add(((CostItem)bItem).getIDPath()+".");
			}
		}
	}

	/**
	 * Clones every material. Month files are registered from the original's month code, and failed
	 * clones are skipped.
	 */
	private void filterMateWhenFiltersIsEmpty(MaterialList mateList) {
		for (BaseItem bItem : this.items) {
			if (!(bItem instanceof Material)) {
				continue;
			}
			try {
				mateList.addMate(((Material)bItem).clone());
				filterMonFile(mateList, ((Material)bItem).getMonCode());
			} catch (CloneNotSupportedException e) {
			}
		}
	}

	/**
	 * Copies all materials and their direct Content components into a new list that shares the
	 * same price sources. Unlike filterMate, month files are not registered.
	 */
	public MaterialList cloneMaterialList() {
		MaterialList mateList = new MaterialList();
		mateList.mpriceSrcs = this.mpriceSrcs;
		if (!this.hasChildren()) {
			return mateList;
		}
		for (BaseItem bItem : this.items) {
			if (!(bItem instanceof Material)) {
				continue;
			}
			
			cloneOneMaterial(mateList, bItem);
		}
		return mateList;
	}

	/**
	 * Any CloneNotSupportedException or NullPointerException skips this material.
	 */
	private void cloneOneMaterial(MaterialList mateList, BaseItem bItem) {
		try {
			Material mate = (Material) bItem;
			if (mateList.searchMaterial(mate.getMateCode(),mate.getSubCode()) != null) {
				return;
			}
			
			Material newMate = mate.clone();
			mateList.addMate(newMate);
			if (newMate.hasChildren()) {
				cloneContens(mateList, newMate);
			}
		} catch (CloneNotSupportedException | NullPointerException e) {
		}
	}

	/**
	 * Copies components absent from the target from this table, one level deep.
	 */
	private void cloneContens(MaterialList mateList, Material newMate)
			throws CloneNotSupportedException {
		for (BaseItem subItem : newMate.getChildren()) {
			if (!(subItem instanceof Content)) {
				continue;
			}
			Content subCont = (Content) subItem;
			String mateCode = subCont.getCode();
			String subCode = subCont.getSubCode();
			if(mateList.searchMaterial(mateCode, subCode) == null) {
				Material subMate = this.searchMaterial(mateCode,subCode);
				if(subMate == null){
					continue;
				}
				subMate = subMate.clone();
				mateList.addMate(subMate);
			}
		}
	}
		
	/**
	 * 从时间段信息中取价格（按项目是否使用除税价），无效时返回null
	 * 
	 * @param project
	 * @param info
	 * @return
	 */
	private Double getMonPriceFromPeriodInfo(Project project, PeriodInfo info) {
		// Reads only the string that matches the project's tax mode. When that string is not
		// numeric, the result is null with no fallback to the other price.
		if(project.isUseBeforeTaxPrice()){
			String beforeTaxPrice = info.getBeforeTaxPrice();
			if(NumberUtil.isDouble(beforeTaxPrice)){
				return Double.valueOf(beforeTaxPrice);
			}
			return null;
			
		}else {
			String price = info.getPriceStr();
			if(NumberUtil.isDouble(price)){
				return Double.valueOf(price);
			}
			return null;
		}
	}
	
	/**
	 * queryMonPrice(在月份信息中取查询)
	 * 
	 * @param project
	 * @param mateCode
	 * @param monList
	 * @param jxtbList
	 * @return
	 */
	private Double queryMonPrice(Project project, String mateCode,List<String>monList,List<String>jxtbList){
		// The policy price comes first, then group files, then month files. The first usable file
		// with a period entry returns, even if its price string is not numeric and the result is
		// null.
		PolicyExecutor executor=project.getExecutor();
		Double price=executor.getRGMaterialPrice(project, mateCode);
		if(price!=null){
			return price;
		}
		monList = getList(monList);
		jxtbList = getList(jxtbList);

		for(int i=0;i<jxtbList.size();i++){
			MonFile mon = mpriceSrcs.getMonFile(jxtbList.get(i));
			if(mon==null||!mon.isUsaable()){
				continue;
			}
			
			PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
			if(periodInfo==null) continue;
			
			return getMonPriceFromPeriodInfo(project,periodInfo);
		}
		
		for(int i=0;i<monList.size();i++){
			MonFile mon=mpriceSrcs.getMonFile(monList.get(i));
			if(mon==null||(!mon.isUsaable())){
				continue;
			}
			
			PeriodInfo periodInfo=mon.queryMarketPrice(mateCode);
			if(periodInfo!=null){
				return getMonPriceFromPeriodInfo(project,periodInfo);
			}
			
		}
		
		return null;
	}
	
	/**
	 * getList(避免数据为null)
	 * 
	 * @param orig
	 * @return
	 */
	private List<String> getList(List<String> orig){
		// Substitutes an immutable empty list, so the loops below can run on null input.
		List<String> empty = Collections.emptyList();
		return orig==null?empty:orig;
	}
	
	/**
	 * 从信息文件（材料月报价文件、集团月份信息文件）中取得最新的材料价格<br>
	 * 
	 * @param mateCode
	 *            要取得价格的材料编码
	 * @param monList
	 *            材料月报价文件
	 * @param jxtbList
	 *            集团月份信息文件
	 * @return 取得的材料价格,没找到返回null
	 */
	public Double getMaterialPrice(String mateCode, List<String> monList, List<String> jxtbList) {
		// Returns null for a blank code, an empty query, or a query error. The table's owner must
		// be a Project.
		if (null == mateCode || "".equals(mateCode.trim())) {
			return null;
		}
		
		mateCode = mateCode.toUpperCase();		
		List<MaterialDataModel> mdmList = null;
		IQueryService queryService = null;
		try {
			queryService = QueryServiceManager.getQueryService();
			mdmList = queryService.getMaterial(mateCode);
		} catch (BusinessException e) {
			e.printStackTrace();
		}

		if(null != mdmList && !mdmList.isEmpty()){
			MaterialDataModel mdm = mdmList.get(0);

			Project project = (Project) this.getOwner();

			Double price = null;
			List<ContentDataModel> cdmList = mdm.getContentDataModelList();
			// Mix materials of type "CB" with components are priced as the sum of component price
			// × quantity. Each component price comes from the policy price, then the month files,
			// then a later query result with the same number. Components without a price add
			// nothing. For example, 0.5 × 200 + 2 × 30 = 160.
			if(!CollectionUtil.isEmpty(cdmList) && StringUtil.sameStr(mdm.getRCJType(), "CB")){//判断是否是配合比
				double tmp = 0;
				PolicyExecutor executor = project.getExecutor();
				for(int i=0; i< cdmList.size(); i++){
					ContentDataModel cdm = cdmList.get(i);
					Double cdmPrice = executor.getRGMaterialPrice(project, cdm.getMaterialCode());
					if(cdmPrice==null){
						cdmPrice =queryMonPrice(project, cdm.getMaterialCode(), monList, jxtbList);
					}
					if(cdmPrice == null){
						for(int idx=1; idx<mdmList.size();idx++){
							if(cdm.getMaterialCode().equalsIgnoreCase(mdmList.get(idx).getNumber())){
								cdmPrice = mdmList.get(idx).getPrice();
								break;
							}
						}
					}
					if(cdmPrice!=null){
						tmp += cdmPrice*cdm.getQty();
					}
				}
				return tmp;
			}
			
			//月份信息中没有价格时取材料基价
			price = queryMonPrice(project, mateCode, monList, jxtbList);
			if(price==null){
				price = mdm.getPrice();
			}
			return price;
		}
		
		return null;
	}
	
	/**
	 * Restores the order that every binary search relies on.
	 */
	public void sort(){
		if(items == null){
			return;
		}
		Collections.sort(items,getCodeComparator());
	}
	
	/**
	 * Clears the component and component-quota calc flags first. Without that, calcMarketPrice
	 * would reuse results already computed instead of recomputing from components.
	 */
	public void recalcMarketPrice(){
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		for(BaseItem baseItem : items){
			if(!(baseItem instanceof Material)){
				continue;
			}
			
			Material material = (Material) baseItem;
			setContentCalcedFalse(material);//设置成子项没有计算
			setGJQuotaCalcedFalse(material);//设置国价组成没有计算
			material.calcMarketPrice();
		}
	}
	
	/**
	 * 重算国价材料的市场价
	 */
	public void recalcGJMatePrice() {
		// Only materials that MaterialUtil.isGJMaterial accepts are recalculated, and only their
		// component-quota flags are reset.
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		for(BaseItem baseItem : items){
			if(!(baseItem instanceof Material)){
				continue;
			}
			Material material = (Material) baseItem;
			if(!MaterialUtil.isGJMaterial(material)) {
				continue;
			}
			setGJQuotaCalcedFalse(material);//设置国价组成没有计算
			material.calcMarketPrice();
		}
	}
	
	/**
	 * 设置子项的计算标志为false，目的在于重新重算子项
	 * @param material
	 */
	private void setContentCalcedFalse(Material material) {
		// Applies only to materials with children whose RCJ type is exactly "CB" or "J".
		if(!material.hasChildren()){
			return;
		}
		
		if(!StringUtil.sameStr("CB", material.getRCJType())&&!StringUtil.sameStr("J", material.getRCJType()))
		{
			return;
		}
		
		List<BaseItem> children = material.getChildren();
		for(BaseItem item : children){
			if(!(item instanceof Content)){
				continue;
			}
			Content content = (Content) item;
			content.setCalced(false);
		}
	}
	
	/**
	 * 设置国价组成的计算标志为false，目的在于重新重算
	 * @param material
	 */
	private void setGJQuotaCalcedFalse(Material material) {
		// Applies only to RCJ type "G" materials that have quotas. Each quota is flagged
		// uncalculated and sends a downward calc notification.
		if(!material.hasQuota()){
			return;
		}
		
		if(!(StringUtil.sameStr("G", material.getRCJType())))
		{
			return;
		}
		
		List<BaseItem> children = material.getQuotaChildren();
		for(BaseItem item : children){
			if(!(item instanceof ComponentQuota)){
				continue;
			}
			
			ComponentQuota gjQuota = (ComponentQuota) item;
			gjQuota.setCalced(false);
			gjQuota.calcNotify(gjQuota, IMessage.MsgType.DOWNMSG_TYPE);
		}
	}
	
	public List<SortInfo> getSortInfoList() {
		return sortInfoList;
	}

	public void setSortInfoList(List<SortInfo> sortInfoList) {
		this.sortInfoList = sortInfoList;
	}

	public int getCreateCount() {
		return createCount;
	}

	public void setCreateCount(int createCount) {
		this.createCount = createCount;
	}

	/**
	 * 克隆国价材料并加入材料表
	 * @param originalMate
	 * @return
	 */
	public Material cloneComponentMate(Material originalMate){
		// Always inserts the copy into the table.
		return cloneComponentMate(originalMate,true);
	}

	/**
	 * 克隆国价材料
	 *
	 * @param originalMate
	 *            原材料
	 * @param needAdd
	 *            是否新增至材料表
	 * @return 新克隆后的材料
	 */
	public Material cloneComponentMate(Material originalMate, boolean needAdd) {
		// Component quotas and their Content items are copied into new objects, but each new
		// Content still points at the original Material objects. Without needAdd, the copy keeps
		// the subcode copied by assign, is not inserted, and its market price is not recalculated.
		if (originalMate == null) {
			return null;
		}
		
		Material newMate = new Material();
		newMate.assign(originalMate);

		newMate.setMateSrc(MateSource.ProjectMate);// set as user material
		if (needAdd) {
			newMate.setSubCode(genSubCode(originalMate.getCode())); // create the new material's subcode

			addMate(newMate);
		}

		List<ComponentQuota> quotas = TypeCastUtil.filterAndCastToType(originalMate.getQuotaChildren(),
				ComponentQuota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return newMate;
		}

		for (ComponentQuota oldQuota : quotas) {
			ComponentQuota newQuota = new ComponentQuota();
			newQuota.assign(oldQuota);
			newMate.add(newQuota);

			List<Content> contents = oldQuota.getChildrenByClass(Content.class);
			cloneComponentContent(oldQuota, newQuota, contents);
		}

		if (needAdd) {
			newMate.calcMarketPrice();//重新计算临时材料市场价
		}
		
		return newMate;
	}
	
	/**
	 * 用新材料的国价组成替换旧材料的内容
	 * @param oldMate 需要被替换掉的旧材料
	 * @param newMate 用于替换的新材料
	 * @return
	 */
	public Material cloneComponentMate(Material oldMate, Material newMate){
		// Clears oldMate and rebuilds its component quotas from newMate, then removes newMate from
		// the table. When newMate has no component quotas, it returns after recalculating and
		// newMate stays in the table.
		if(newMate == null){
			return null;	
		}

		oldMate.clear();
		oldMate.setMateSrc(MateSource.ProjectMate);// set as user material
		List<ComponentQuota> quotas = TypeCastUtil.filterAndCastToType(newMate.getQuotaChildren(),
				ComponentQuota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			oldMate.calcMarketPrice();//重新计算临时材料市场价
			return oldMate;
		}

		for (ComponentQuota oldQuota : quotas) {
			ComponentQuota newQuota = new ComponentQuota();
			newQuota.assign(oldQuota);
			oldMate.add(newQuota);

			List<Content> contents = oldQuota.getChildrenByClass(Content.class);
			
			cloneComponentContent(oldQuota, newQuota, contents);
		}
		oldMate.calcMarketPrice();//重新计算临时材料市场价
		
		delete(newMate);//删除临时材料
		
		return oldMate;
	}

	/**
	 * Content items without a material are dropped. Each copy takes the computed quantity
	 * expression of its source.
	 */
	private void cloneComponentContent(ComponentQuota oldQuota, ComponentQuota newQuota, List<Content> contents) {
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}

		for (Content content : contents) {
			Material material = content.getMaterial();
			if (material == null) {
				continue;
			}

			Content newContent = new Content();
			newContent.assign(content);
			newQuota.add(newContent);
			newContent.setMaterial(material);
			newContent.setQtyExpr(content.getCalcQtyExp());
		}

	}
	
	/**
	 * 从材料表中查找材料列表
	 * @param rcjType 材料类型
	 * @param mateCode 材料编码
	 * 
	 * @return 查找到的材料列表，未找到返回null
	 */
	public List<Material> searchSameCodeMateList(String mateCode,String rcjType){
		// Like the one-argument overload, but it keeps only entries whose RCJ type matches,
		// ignoring case, or all entries when rcjType is null. It returns an empty list rather than
		// null when codes match but no type does.
		if (null == mateCode || "".equals(mateCode.trim())) {
			return null;
		}

		int index = getMatchCodeIndex(mateCode);
		if (index < 0) {
			return null;
		}

		List<Material> mateList = new ArrayList<Material>();
		Material mate = (Material) getItem(index);
		if(decideMaterial(mate, rcjType)){
			mateList.add(mate);	
		}
		
		int i;
		// The scan continues past type mismatches and stops only when the code changes, because
		// searchMaterial returns false only on a code mismatch.
		for (i = index - 1; i >= 0;  i--) {
			if(!searchMaterial(i, rcjType, mateCode, mateList)){
				break;
			}
		}
		
		for (i = index + 1; i < subSize(); i++) {
			if(!searchMaterial(i, rcjType, mateCode, mateList)){
				break;
			}
		}
		return mateList;
	}

	/**
	 * A null rcjType accepts every material.
	 */
	private boolean decideMaterial(Material mate, String rcjType) {
		return rcjType==null ? true : rcjType.equalsIgnoreCase(mate.getRCJType());
	}

	/**
	 * 判断指定位置的材料编码是否相同，类型匹配时加入列表
	 * @param i
	 * @param rcjType
	 * @param mateCode
	 * @param mateList
	 * @return 编码不同时返回false
	 */
	private boolean searchMaterial(int i, String rcjType,  String mateCode,
			List<Material> mateList) {
		// Adds the material only when its type matches, but reports true for any code match so the
		// caller keeps scanning.
		Material mate = (Material) getItem(i);
		if (!mateCode.equalsIgnoreCase(mate.getCode())){
			return false;
		}
		if(decideMaterial(mate, rcjType)) mateList.add(mate);
		return true;
	}
	
	/**
	 * The handler is built with empty code and type and is used only to choose among the given
	 * materials by apply range.
	 */
	public Material getCurrentRangeMaterial(List<Material> mates,IPriceFileSettingSupport support) {
		if(CollectionUtil.isEmpty(mates)) {
			return null;
		}
		MateApplyRangeFirstHandler handler = new MateApplyRangeFirstHandler("","",support,this);
		return handler.getCurrentRangeMaterial(mates);
	}
	
	/**
	 * 为材料添加子项组成
	 * @param mate
	 * @param code
	 * @param rcjType
	 * @param support
	 */
	public void addSubContent(Material mate,String code,String rcjType,IPriceFileSettingSupport support) {
		// The code is uppercased before lookup. A BusinessException from the query service is
		// printed, and createSubContent is then not called.
		if(StringUtil.isStringEmptyOrNull(code)){
			return;
		}
		
		code=code.toUpperCase();//材料编码统一为大写
		IGetMaterial handler= new MateApplyRangeFirstHandler(code,rcjType,support,this);
		
		IQueryService service = null;
		try {
			service = QueryServiceManager.getQueryService();
			List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
			mdmList.addAll(service.getMaterial(code));
			handler.createSubContent(mdmList,mate);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}
}
