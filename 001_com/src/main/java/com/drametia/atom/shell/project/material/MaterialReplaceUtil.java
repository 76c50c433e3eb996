/*
 * Replaces materials used by a project's quotas by adding a replacement adjustment expression to
 * each affected quota, and undoes batch replacements. In the machine-integration path, materials
 * are gathered from a cost item's direct quotas and mapped to target codes from a code file. Each
 * target's data model is fetched from the material service and priced from the item's MON and JXTB
 * price files, then resolved to a Material in the project's material list. The batch path receives
 * old/new pairs directly and can also rewrite composite materials that contain the old one. Static
 * state shared across calls is the lazily loaded code map, the lazily created service and the
 * isUseBeforePrice flag, which several entry points overwrite and useMonPrice reads.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <b>功能描述：</b> 机械替换帮助类
 */
public class MaterialReplaceUtil{
	/**
	 * Maps an old machine material code to its replacement code. It is loaded from the code file
	 * on the first lookup that finds it empty, so if the file is missing the load is retried on
	 * every lookup.
	 */
	private static Map<String, String> MACHINE_MATE_UPDATE_CODE_MAP=new HashMap<>();  //机械替换码表
	/**
	 * Created in getMaterialsNeedIntegrated and used by getIntegratedMaterialModel, so target
	 * lookups depend on that method having run first.
	 */
	private static IMaterialService materialService;
	/**
	 * Chooses the pre-tax price in useMonPrice. It is overwritten from the Project in
	 * getMaterialsNeedIntegrated, doBatchReplaceMaterials and batchReplaceMaterials, and from the
	 * price-file support in getNewMaterial.
	 */
	private static boolean isUseBeforePrice = false;
	/**
	 * Appended directly to the system data path, and each line is read as "oldCode=newCode".
	 */
	private static final String CONFIG_FILE="MachineUpdateMap.xml"; //机械替换码表文件
	/**
	 * Adjust name the integration path passes to addAdjust.
	 */
	public static final String JX_MATE_REPLACE_NAME = "一体化机械替换";
	/**
	 * Adjust name the batch path passes to addAdjust, and the only name cancelBatchReplaceMate
	 * undoes.
	 */
	public static final String BATCH_MATE_REPLACE_NAME = "替换材料";
	/**
	 * <b>功能描述：</b> 获取某一级项目下的直接下属定额的所有材料
	 * @param parentItem
	 * @return 
	 */
	public static List<Material> getCurrentLevelMates(CostItem parentItem) {
		// Returns null for a null parent or a parent with no quota children, but returns an empty
		// list when quotas exist and hold no contents.
		if(parentItem==null){
			return null;
		}
		List<BaseItem> quotas = parentItem.getChildItemByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)){
			return null;
		}
		// A set, so a material used by several quotas appears once as far as Material equality
		// allows. The merged result is then sorted by display code.
		Set<Material> result=new HashSet<Material>();
		for(BaseItem item:quotas){
			if(item instanceof Quota){
				List<Material> mates =getQuotaMates((Quota) item);
				if(!CollectionUtil.isEmpty(mates)){
					result.addAll(mates);
				}
			}
		}
		//排序
		List<Material> datas=new ArrayList<Material>(result);
		if (!CollectionUtil.isEmpty(datas)){
			Collections.sort(datas, new MaterialList.DispCodeComparator());
		}
		return datas;
	}

	/**
	 * <b>功能描述：</b> 获取某一定额下的直接材料
	 * @param quota
	 * @return 
	 */
	private static List<Material> getQuotaMates(Quota quota) {
		// Returns null for a childless quota; otherwise each Content child's material is added
		// once, in child order.
		List<BaseItem> children = quota.getChildren();
		if(CollectionUtil.isEmpty(children)){
			return null;
		}
		List<Material> mates=new ArrayList<Material>();
		for(BaseItem item:children){
			if(item instanceof Content){
				Material material = ((Content)item).getMaterial();
				if(!mates.contains(material)){
					mates.add(material);
				}
			}
		}
		return mates;
	}

	/**
	 * <b>功能描述：</b> 获取需要一体化的机械材料数据
	 * @param mates  需要比较的材料集合
	 * @param costItem
	 * @return
	 */
	public static Tuples<Material, MaterialDataModel> getMaterialsNeedIntegrated(List<Material> mates, CostItem costItem) {
		// The service is created even when the material list turns out empty, because this check
		// runs first.
		if(materialService==null){
			materialService=ServiceFactory.createService(IMaterialService.class);
		}
		if(CollectionUtil.isEmpty(mates)){
			return null;
		}
		MaterialList materialList =null;
		// Prices and the target list come from the root Project; any other root gives null and
		// leaves the flag as it was.
		IBaseItem root =costItem.getRoot();
		if(root instanceof Project){
			materialList =((Project) root).getMaterialList();
			isUseBeforePrice = ((Project) root).isUseBeforeTaxPrice();
		}
		if(materialList ==null){
			return null;
		}
		// Materials with no mapped code or no service result are left out without notice.
		Tuples<Material, MaterialDataModel> result = Tuples.create();
		for(Material mate:mates){
			MaterialDataModel integratedMaterialModel = getIntegratedMaterialModel(mate, costItem, materialList);
			if(integratedMaterialModel!=null){
				result.add(mate, integratedMaterialModel);
			}
		}
		return result;
	}
	
	/**
	 * <b>功能描述：</b> 获取对应替换的新材料
	 * @param mate
	 * @param costItem
	 * @param materialList
	 * @return
	 */
	private static MaterialDataModel getIntegratedMaterialModel(Material mate, CostItem costItem, MaterialList materialList) {
		String targetCode=null;
		// Lazy one-time load of the code map; see the field for the retry on a missing file.
		if(CollectionUtil.isMapEmpty(MACHINE_MATE_UPDATE_CODE_MAP)){
			initCodeMap();
		}
		// Exact lookup by the old material's code; its sub-code plays no part.
		targetCode=MACHINE_MATE_UPDATE_CODE_MAP.get(mate.getCode());
		if(StringUtil.isStringEmptyOrNull(targetCode)){
			return null;
		}
		// Only the first model the service returns for the target code is used.
		List<MaterialDataModel> models = materialService.queryMaterialsByCode(targetCode, MateDestUtil.current('S'));
		if(CollectionUtil.isEmpty(models)){
			return null;
		}
		MaterialDataModel model=models.get(0);
		// Sets the model's monPrice in place before it is returned.
		queryMonPrice(model, targetCode, costItem, materialList);
		return model;
	}

	/**
	 * <b>功能描述：</b> 查询MON文件，设置新材料市场价
	 * @param model
	 * @param mateCode
	 * @param costItem
	 * @param materialList
	 */
	private static void queryMonPrice(MaterialDataModel model, String mateCode, CostItem costItem, MaterialList materialList) {
		// The price-file lists come from the cost item itself or, for a SpecListing, from its
		// owner. Any other item gets two empty lists, so useMonPrice falls back to the model's own
		// price.
		List<String> jxtbList =null;
		List<String> monList=null;
		if(costItem instanceof IPriceFileSettingSupport){
			IPriceFileSettingSupport support=(IPriceFileSettingSupport) costItem;
			monList=support.getMonList();
			jxtbList=support.getJxtbList();
		}else if(costItem instanceof SpecListing){
			// The cast requires a SpecListing's owner to implement IPriceFileSettingSupport.
			IPriceFileSettingSupport support=(IPriceFileSettingSupport) costItem.getOwner();
			monList=support.getMonList();
			jxtbList=support.getJxtbList();
		}
		if(monList==null){
			monList=new ArrayList<String>();
		}
		if(jxtbList==null){
			jxtbList=new ArrayList<String>();
		}
		useMonPrice(model,mateCode,materialList,jxtbList,monList);
	}

	/**
	 * <b>功能描述：</b> 使用MON文件市场价作为材料市场价
	 * @param model
	 * @param mateCode
	 * @param materialList
	 * @param jxtbList
	 * @param monList
	 */
	private static void useMonPrice(MaterialDataModel model, String mateCode, MaterialList materialList,
			List<String> jxtbList, List<String> monList) {
		// MON files are scanned first and JXTB files second, and every match overwrites monPrice,
		// so the last matching file wins. For example, MON price 100 followed by JXTB price 120
		// gives 120. Names not found among the price sources are skipped.
		MaterialPriceSrcs mpriceSrcs = materialList.getMpriceSrcs();
		boolean find =false;
		for(int i=0;i<monList.size();i++){
			MonFile mon = mpriceSrcs.getMonFile(monList.get(i));
			if(mon!=null ){
				PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
				if(periodInfo != null ){
					// A non-numeric price string makes Double.valueOf throw NumberFormatException.
					Double price=Double.valueOf(periodInfo.getPriceStr());
					//不含税价单备用
					String befPriceStr = periodInfo.getBeforeTaxPrice();
					// The pre-tax price stays 0 when not numeric. With the flag set, a price "120"
					// with pre-tax "" gives monPrice 0; with the flag clear it gives 120.
					double befPrice = 0;
					if (NumberUtil.isDouble(befPriceStr)){
						befPrice= Double.valueOf(befPriceStr);
					}
					double monPrice = isUseBeforePrice ? befPrice : price;
					model.setMonPrice(monPrice);
					find=true;
				}
			}
		}
		for(int i=0;i<jxtbList.size();i++){
			MonFile mon = mpriceSrcs.getMonFile(jxtbList.get(i));
			if(mon!=null ){
				PeriodInfo periodInfo = mon.queryMarketPrice(mateCode);
				if(periodInfo != null ){
					// Same price selection as the MON loop, applied to each JXTB file.
					Double price=Double.valueOf(periodInfo.getPriceStr());
					//不含税价单备用
					String befPriceStr = periodInfo.getBeforeTaxPrice();
					double befPrice = 0;
					if (NumberUtil.isDouble(befPriceStr)){
						befPrice= Double.valueOf(befPriceStr);
					}
					double monPrice = isUseBeforePrice ? befPrice : price;
					model.setMonPrice(monPrice);
					find=true;
				}
			}
		}
		// No file had the code, so the catalogue price becomes the market price.
		if(!find){
			model.setMonPrice(model.getPrice());
		}
	}

	/**
	 * <b>功能描述：</b> 获取替换的目标材料
	 * @param tuple
	 * @param costItem
	 * @param materialList
	 * @return
	 */
	private static Material getTargetMate(Tuple<Material, MaterialDataModel> tuple, CostItem costItem,
			MaterialList materialList) {
		// Unpacks the pair; the model holds the target's number and type.
		Material oldMate = tuple.left();
		MaterialDataModel model = tuple.right();
		return getNewMaterial(oldMate, model, costItem, materialList);
		
	}

	/**
	 * <b>功能描述：</b> 获取替换的新材料
	 * @param oldMate
	 * @param model
	 * @param costItem
	 * @param materialList
	 * @return
	 */
	public static Material getNewMaterial(Material oldMate,
			MaterialDataModel model, CostItem costItem, MaterialList materialList) {
		// The price-file support is resolved the same way as in queryMonPrice and stays null for
		// any other item.
		String rcjType =model.getRCJType();
		IPriceFileSettingSupport support= null;
		if(costItem instanceof IPriceFileSettingSupport){
			support=(IPriceFileSettingSupport) costItem;
		}else if(costItem instanceof SpecListing){
			support=(IPriceFileSettingSupport) costItem.getOwner();
		}
		// When there is a support, replaces any flag set earlier from the project with the
		// support's own setting, before the material is fetched.
		if(support!=null){
			isUseBeforePrice = support.isUseBeforeTaxPrice();
		}
		// Looks up the target in the project list by model number and RCJ type. The adjust
		// expression later reads its code and sub-code from the returned Material.
		return materialList.getMaterial(model.getNumber(), rcjType, support);
	}

	/**
	 * <b>功能描述：</b> 初始化machineUpdateMap
	 */
	private static void initCodeMap() {
		// Plain concatenation, so the data path must already end with a separator; a null path
		// becomes the text "null".
		String path=new StringBuilder(String.valueOf(SystemPathInfo.getSystemDataFilePath())).append(CONFIG_FILE).toString();
		File file=new File(path);
		// Leaves the map empty, so the next lookup tries loading again.
		if(!file.exists()){
			return ;
		}
		BufferedReader reader =null;
		try {
			// Reads with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			if(reader!=null) {
				String line="";
				while((line=reader.readLine())!=null) {
					fillMap(line);
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}finally {
			IOUtil.close(reader);
		}
	}
	
	/**
	 * Keeps only lines that split into exactly two parts: "A=B" maps A to B, while "A", "A=B=C"
	 * and "A=" (trailing empty part dropped by split) are ignored. Nothing is trimmed, and a
	 * repeated key keeps its last value.
	 */
	private static void fillMap(String line) {
		if(!StringUtil.isStringEmptyOrNull(line)) {
			String[] data=line.split("=");
			if(data==null || data.length!=2){
				return ;
			}
			MACHINE_MATE_UPDATE_CODE_MAP.put(data[0], data[1]);
		}
	}

	/**
	 * <b>功能描述：</b> 批量替换材料
	 * @param materialsNeedIntegrated
	 * @param applyRange
	 * @param costItem
	 */
	public static void doBatchReplaceMaterials(Tuples<Material, MaterialDataModel> materialsNeedIntegrated, ApplyRange applyRange, CostItem costItem) {
		// Does nothing when the root is not a Project.
		if (CollectionUtil.isTuplesEmpty(materialsNeedIntegrated)){
			return ;
		}
		IBaseItem root =costItem.getRoot();
		if(root instanceof Project){
			isUseBeforePrice = ((Project) root).isUseBeforeTaxPrice();
			MaterialList materialList =((Project) root).getMaterialList();
			// Each pair is handled independently, in tuple order.
			for(Iterator<Tuple<Material, MaterialDataModel>> iterator =materialsNeedIntegrated.iterator();iterator.hasNext();){
				Tuple<Material, MaterialDataModel> tuple =iterator.next();
				doReplaceMaterial(tuple,applyRange,costItem,materialList);
			}
		}
		
	}

	/**
	 * <b>功能描述：</b> 执行替换材料操作
	 * @param tuple
	 * @param applyRange
	 * @param costItem
	 * @param materialList
	 */
	private static void doReplaceMaterial(Tuple<Material, MaterialDataModel> tuple,
			ApplyRange applyRange, CostItem costItem, MaterialList materialList) {
		// The target Material is resolved before the observer check, so resolution happens even
		// when nothing references the old material.
		Material oldMate = tuple.left();
		Material newMate =getTargetMate( tuple,costItem,materialList);
		List<IMessage> obList =oldMate.getObserverList();
		if(CollectionUtil.isEmpty(obList)){
			return ;
		}
		// Only contents whose ID path starts with the apply-range ancestor's path plus '.' are
		// replaced.
		String currectItemIDpath = getRootIdPath(costItem, applyRange);
		// false: composite owners are not rewritten in this path.
		Tuples<Quota, String> quotaAdjusts = getReplaceMateQuotaAdjust(obList, oldMate, newMate,currectItemIDpath,false);
		if(CollectionUtil.isTuplesEmpty(quotaAdjusts)){
			return ;
		}
		doReplaceMaterialAdjust(quotaAdjusts, JX_MATE_REPLACE_NAME);
	}
	
	/**
	 * <b>功能描述：</b> 执行替换材料的定额更换系数
	 * @param quotaAdjusts
	 * @param replaceName
	 */
	private static void doReplaceMaterialAdjust(Tuples<Quota, String> quotaAdjusts,String replaceName) {
		// Each pair adds one adjustment, so a quota listed twice gets two. A BusinessException
		// stops the loop at that pair; earlier adjustments stay, and the exception is printed
		// rather than rethrown.
		if (CollectionUtil.isTuplesEmpty(quotaAdjusts)){
			return;
		}
		try {
			for(Iterator<Tuple<Quota, String>> iterator=quotaAdjusts.iterator();iterator.hasNext();){
				Tuple<Quota, String> tuple =iterator.next();
				Quota quota =tuple.left();
				String expr = tuple.right();
				quota.addAdjust(expr, replaceName, null);
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * <b>功能描述：</b> 获取替换材料需要增加的定额系数
	 * @param obList
	 * @param oldMate
	 * @param newMate
	 * @param currectItemIDpath
	 * @param isModifyBCP
	 * @return
	 */
	private static Tuples<Quota, String> getReplaceMateQuotaAdjust(List<IMessage> obList,
			Material oldMate, Material newMate,String currectItemIDpath,boolean isModifyBCP) {
		// Observers are the Content entries referencing the old material. Quota owners inside the
		// range get an adjustment directly, while Material owners (composites containing the old
		// material) are collected only when isModifyBCP and handled after the loop.
		if(CollectionUtil.isEmpty(obList)){
			return null;
		}
		Tuples<Quota, String> tuples=Tuples.create() ;
		//储存被包含材料的Master
		List<Material> BCPOwners = new ArrayList<Material>();
		for(IMessage message:obList){
			if(message instanceof Content){
				Content content=(Content) message;
				IBaseItem owner= content.getOwner();
				if(owner instanceof Quota){
					// The trailing '.' on the range path makes "1.2." match "1.2.5" but not
					// "1.25".
					if (!content.getIDPath().startsWith(currectItemIDpath))
					{
						continue;
					}
					genReplaceQuotaAdjust(oldMate, newMate,currectItemIDpath, tuples, owner, isModifyBCP);
				}else if(isModifyBCP && owner instanceof Material){
					// Composite owners are not path-filtered here; genBCPQuotaAdjust filters the
					// quotas that use them. The same owner can be collected more than once.
					BCPOwners.add((Material) owner);
				}
			}
		}
		for(Material material:BCPOwners){
			genBCPQuotaAdjust(tuples, material, oldMate, newMate, currectItemIDpath);
		}
		return tuples;
	}

	/**
	 * 
	 * <b>功能描述：</b> 生成定额的替换材料系数表达式
	 * @param oldMate
	 * @param newMate
	 * @param tuples
	 * @param owner
	 */
	private static void genReplaceQuotaAdjust(Material oldMate, Material newMate,String currectItemIDpath, Tuples<Quota, String> tuples,
			IBaseItem owner, boolean isModifyBCP) {
		// One expression per referencing content, built from the old and new codes and sub-codes.
		Quota quota=(Quota) owner;
		String adjExpr = new AdjExprGenUtil().genReplaceSelectContent(
				oldMate.getCode(),oldMate.getSubCode(), newMate.getCode(),newMate.getSubCode());
		tuples.add(quota, adjExpr);
		
	}

	/**
	 * 
	 * <b>功能描述：</b> 克隆被拆开的要素，把想要的材料替换进去，再生成对应定额的系数
	 * @param tuples
	 * @param owner
	 * @param oldMate
	 * @param newMate
	 * @param idpath
	 */
	private static void genBCPQuotaAdjust(Tuples<Quota, String> tuples, Material owner,Material oldMate,Material newMate,String idpath) {
		// The composite is cloned with its children and edited instead of the original. A null
		// clone skips the owner.
		ModifyMaterialHandler handler =new ModifyMaterialHandler();
		Material cloneMate = handler.cloneMaterialWithChildren(owner);
		if(cloneMate==null){
			return ;
		}
		doCloneMate(cloneMate,oldMate,newMate);
		// Passes the original composite as the old material and the edited clone as the new one,
		// so quotas using the composite switch to the clone.
		genBCPQuotaAdjust(tuples, owner, cloneMate, idpath);
	}


	/**
	 * 
	 * <b>功能描述：</b> 为引用原材料的定额生成替换为新材料的系数表达式
	 * @param tuples
	 * @param oldMate
	 * @param newMate
	 * @param idpath
	 */
	private static void genBCPQuotaAdjust(Tuples<Quota, String> tuples, Material oldMate, Material newMate,String idpath) {
		// Composites with no observers produce nothing.
		List<IMessage> mateObList = oldMate.getObserverList();
		if(CollectionUtil.isEmpty(mateObList)){
			return ;
		}
		String adjExpr=null;
		// System materials are referenced by code alone and others by code_subcode. For example,
		// old "A" sub "1" (not system) with new "B" sub "2" gives "[A_1]|[B_2]". The same
		// expression is used for every quota.
		if(oldMate.getMateSrc() == MateSource.SYSMate){
			adjExpr= new StringBuilder("[")
			.append(oldMate.getCode()).append("]|[")
			.append(newMate.getCode() ).append('_')
			.append(newMate.getSubCode()).append(']').toString();
		}else{
			adjExpr= new StringBuilder("[")
			.append(oldMate.getCode()).append('_')
			.append(oldMate.getSubCode()).append("]|[")
			.append(newMate.getCode()).append('_')
			.append(newMate.getSubCode()).append(']')
			.toString();
		}
		for(IMessage mateOb:mateObList){
			if(mateOb instanceof Content){
				Content cont=(Content) mateOb;
				// Only quota owners inside the range path get the expression.
				if(cont.getOwner() instanceof Quota){
					if (!cont.getIDPath().startsWith(idpath))
					{
						continue;
					}
					Quota quota=(Quota) cont.getOwner();
					tuples.add(quota,adjExpr);
				}
			}
		}
	}

	/**
	 * 
	 * <b>功能描述：</b> 对克隆的材料进行修改
	 */
	private static void doCloneMate(Material cloneMate,Material oldMate,Material newMate) {
		// If the clone already holds the new material, the old quantity is merged into that
		// content. Otherwise the old content's material is swapped for the new one.
		List<BaseItem> children=cloneMate.getChildren();
		if(CollectionUtil.isEmpty(children)){
			return ;
		}
		// The new material is matched by mate code ignoring case, while the old one is matched by
		// exact code and sub-code.
		Content content=getSameMate(children,newMate);
		if(content==null){
			replaceBCPMate(oldMate, newMate, children);
			return;
		}
		addBCPMate(oldMate, content, children);
	}

	/**
	 * 
	 * <b>功能描述：</b> 把被替换的原材料加到需要的材料上
	 * @param oldMate
	 * @param content
	 * @param children
	 */
	private static void addBCPMate(Material oldMate, Content content,
			List<BaseItem> children) {
		// Without an old content the clone is left unchanged, yet it is still used to build the
		// adjustment.
		Content delContent=getBCPDelContent(oldMate, children);
		if(delContent==null){
			return;
		}
		// Both quantities are rounded with FormatUtil.roundDecimal and joined, so 0.5 and 0.25
		// give the expression "0.5+0.25".
		String orgQtyExp=FormatUtil.roundDecimal(content.getCalcQty(), -6);
		String delQtyExp=FormatUtil.roundDecimal(delContent.getCalcQty(), -6);
		//合并两者的计算数量
		StringBuilder sb=new StringBuilder();
		sb.append(orgQtyExp).append("+").append(delQtyExp);
		content.setQtyExpr(sb.toString());
		// The old content is removed only after its quantity has been merged.
		delBCPContent(delContent, children);
	}

	/**
	 * 
	 * <b>功能描述：</b> 删除被拆开的材料的数据
	 * @param delContent
	 * @param children
	 */
	private static void delBCPContent(Content delContent, List<BaseItem> children) {
		// Removes by identity, not equality, through the iterator so the loop stays valid.
		for(Iterator<BaseItem> iterator=children.iterator();iterator.hasNext();){
			BaseItem baseItem=iterator.next();
			if(baseItem==delContent){
				iterator.remove();
			}
		}
	}

	/**
	 * 
	 * <b>功能描述：</b> 获取要删除的content
	 * @param oldMate
	 * @param children
	 * @return
	 */
	private static Content getBCPDelContent(Material oldMate, List<BaseItem> children) {
		// Returns the first content whose material matches the old code and sub-code exactly, or
		// null.
		Content delContent=null;
		for(BaseItem  baseItem:children){
			if(!(baseItem instanceof Content)){
				continue;
			}
			Content orgCont=(Content) baseItem;
			Material mate=orgCont.getMaterial();
			if(mate!=null && StringUtil.sameStr(oldMate.getCode(), mate.getCode()) && StringUtil.sameStr(oldMate.getSubCode(), mate.getSubCode())){
				delContent=orgCont;
				break;
			}
		}
		return delContent;
	}

	/**
	 * 
	 * <b>功能描述：</b> 判断被拆开的子项是否存在要修改进去的材料
	 * @param children
	 * @param newMate
	 * @return
	 */
	private static Content getSameMate(List<BaseItem> children, Material newMate) {
		// First match wins; null means the new material is absent.
		for(BaseItem baseItem :children){
			if(baseItem instanceof Content){
				Content content=(Content) baseItem;
				if(StringUtil.sameStrIgnoreCase(content.getMateCode(), newMate.getMateCode())){
				return content;
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * <b>功能描述：</b> 如果被拆开的子项不存在要换进去的新材料，则直接替换原材料为新材料
	 * @param oldMate
	 * @param newMate
	 * @param children
	 */
	private static void replaceBCPMate(Material oldMate, Material newMate,
			List<BaseItem> children) {
		// Only the first matching content is swapped.
		for(BaseItem  baseItem:children){
			if(!(baseItem instanceof Content)){
				continue;
			}
			Content orgCont=(Content) baseItem;
			Material mate=orgCont.getMaterial();
			if(mate!=null && StringUtil.sameStr(oldMate.getCode(), mate.getCode()) && StringUtil.sameStr(oldMate.getSubCode(), mate.getSubCode())){
				orgCont.setMaterial(newMate);
				break;
			}
		}
	}
	
	

	/**
	 * <b>功能描述：</b> 批量替换材料
	 *
	 * @param materialsNeedIntegrated
	 * @param applyRange
	 * @param costItem
	 * @param isModifyBCP
	 */
	public static void batchReplaceMaterials(Tuples<Material, Material> materialsNeedIntegrated, ApplyRange applyRange, CostItem costItem, boolean isModifyBCP) {
		// The pairs already hold the target Materials, so no code map or price lookup takes place.
		if (CollectionUtil.isTuplesEmpty(materialsNeedIntegrated))
		{
			return;
		}

		IBaseItem root = costItem.getRoot();
		if (root instanceof Project)
		{
			isUseBeforePrice = ((Project) root).isUseBeforeTaxPrice();
			MaterialList materialList = ((Project) root).getMaterialList();
			// Pairs are processed in order, each over the whole range.
			for (Iterator<Tuple<Material, Material>> iterator = materialsNeedIntegrated.iterator(); iterator.hasNext(); )
			{
				Tuple<Material, Material> tuple = iterator.next();
				replaceMaterial(tuple, applyRange, costItem, materialList, isModifyBCP);
			}
		}
	}

	/**
	 * <b>功能描述：</b> 执行替换材料操作
	 *
	 * @param tuple
	 * @param applyRange
	 * @param costItem
	 * @param materialList
	 * @param isModifyBCP
	 */
	private static void replaceMaterial(Tuple<Material, Material> tuple, ApplyRange applyRange, CostItem costItem, MaterialList materialList, boolean isModifyBCP) {
		// Unlike doReplaceMaterial, the new material is taken as given.
		Material oldMate = tuple.left();
		Material newMate = tuple.right();
		List<IMessage> obList = oldMate.getObserverList();
		if (CollectionUtil.isEmpty(obList))
		{
			return;
		}
		String currectItemIDpath = getRootIdPath(costItem, applyRange);
		// isModifyBCP is passed through, so composites containing the old material are rewritten
		// too.
		Tuples<Quota, String> quotaAdjusts = getReplaceMateQuotaAdjust(obList, oldMate, newMate, currectItemIDpath, isModifyBCP);
		if (CollectionUtil.isTuplesEmpty(quotaAdjusts))
		{
			return;
		}
		// Uses the batch name so cancelBatchReplaceMate can find these adjustments.
		doReplaceMaterialAdjust(quotaAdjusts, BATCH_MATE_REPLACE_NAME);
	}

	/**
	 * <b>功能描述：</b> 获取该子项所属的根结点的IDPath
	 * @param costItem
	 * @param applyRange
	 * @return
	 */
	private static String getRootIdPath(CostItem costItem, ApplyRange applyRange) {
		//获取父结点
		BaseItem rangeItem = costItem.getOwnerItemByClass(applyRange.getRangeClassType());
		// Uses the nearest owner of the range class, so path "3.7" becomes "3.7.". Returns null
		// when that owner is not a CostItem, and callers pass the result to startsWith, which
		// throws NullPointerException on null.
		if(rangeItem instanceof  CostItem){
			return new StringBuilder(String.valueOf(((CostItem) rangeItem).getIDPath())).append(".").toString();
		}
		return null;
	}

	/**
	 * <b>功能描述：</b> 撤销批量材料更换定额调整
	 * @param materials	新材料
	 * @param costItem
	 * @param range
	 */
	public static void cancelBatchReplaceMate(List<Material> materials, CostItem costItem, ApplyRange range) {
		// The list holds the new materials. Each quota in range that references one, or references
		// a composite directly containing one, has its batch adjustment undone.
		if (CollectionUtil.isEmpty(materials))
		{
			return;
		}
		//要更换的定额以及新旧材料用于取消更换
		Tuples<Quota, Tuple<Material, Material>> quotas = Tuples.create();
		//获取该子项所属的根结点的IDPath
		String ownerIdPath = getRootIdPath(costItem, range);
		//找到需要移除的定额所有被包含的材料的定额
		for (Material material : materials)
		{
			// The material is passed as both the current and the source material; true allows one
			// composite level.
			getObserverQuota(quotas, material, material, true, ownerIdPath);
		}
		if (quotas.isEmpty())
		{
			return;
		}

		//撤销批量更换材料的更换系数
		for (Iterator<Tuple<Quota, Tuple<Material, Material>>> iterator = quotas.iterator(); iterator.hasNext(); )
		{
			Tuple<Quota, Tuple<Material, Material>> tuple = iterator.next();
			Quota quota = tuple.left();
			Tuple<Material, Material> right = tuple.right();
			// Undo receives the material the quota actually uses and the original new material.
			QuotaAdjustUtil.undoQuotaStdAjust(quota, MaterialReplaceUtil.BATCH_MATE_REPLACE_NAME, right.left(), right.right());
		}
	}

	/**
	 * <b>功能描述：</b> 获取需要删除的定额
	 * @param quotas 需要记录的结果集
	 * @param material 被当前材料直接或者间接包含的材料
	 * @param dealBCP 是否处理被包含的材料
	 * @param srcMate 需要查找的材料
	 * @param ownerIdPath 要还原更换系数的IDPATH
	 */
	private static void getObserverQuota(Tuples<Quota, Tuple<Material, Material>> quotas, Material material, Material srcMate, boolean dealBCP, String ownerIdPath) {
		// Recursion goes one level deep because the nested call passes false. For example, new
		// material N inside composite M used by quota Q records (Q, (M, N)).
		List<IMessage> observers = material.getObserverList();
		if (CollectionUtil.isEmpty(observers))
		{
			return;
		}
		for (IMessage iMessage : observers)
		{
			if (iMessage instanceof Content)
			{
				Content content = (Content) iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota)
				{
					if (content.getIDPath().startsWith(ownerIdPath))
					{
						//记录对应定额更换过的材料
						Tuple<Material, Material> tuple = new Tuple<>(material, srcMate);
						// A quota is recorded once per matching content, so it can be undone more
						// than once.
						quotas.add((Quota) owner, tuple);
					}
				}
				//判断是否处理被包含的材料
				else if (dealBCP && owner instanceof Material)
				{
					getObserverQuota(quotas, (Material) owner, srcMate, false, ownerIdPath);
				}
			}
		}
	}
}
