/*
 * Static helpers that each obtain an IMaterialService from ServiceFactory and delegate to it.
 * Existence checks test the 'S' destination before 'C' and report which one matched.
 * transToDataModel turns a Material into a MaterialDataModel. Saves, type-name lookups and
 * default-type choice all target the 'C' destination, and SaveUserMaterialDialog relies on all of
 * them.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.pinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 存为补充材料工具类
 */
public class SaveUserMaterialUtil {

	/**
	 * First choice for the default type code, and also the fallback when no types exist.
	 */
	private final static String BC_MATE_TYPE="BC";


	//检查材料编码是否在系统材料库和补充材料库中是否已经存在
	//如果在系统材料库中已经存在，返回"S"
	//如果在补充材料库中已经存在，则返回"C"
	//如果系统材料库和补充材料库均不存在，则返回null
	public static String checkMaterialExistByMateCode(String mateCode) {
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		if(service.checkMateCode(mateCode, MateDestUtil.current('S'))){
			return "S";
		}else{
			if (service.checkMateCode(mateCode, MateDestUtil.current('C'))) {
				return "C";
			}else{
				return null;
			}
		}
	}

	//是否在系统材料库或补充材料库已存在材料记录
	public static String checkMaterialExistByCode(String code){
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		if(service.checkCode(code, MateDestUtil.current('S'))){
			return "S";
		}else{
			if(service.checkCode(code, MateDestUtil.current('C'))){
				return "C";
			}else{
				return null;
			}
		}
	}

	//判断在指定材料库中材料记录是否完全相同
	public static String judegeMaterialSameByCode(String code,MateDest dest){
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		return service.checkMaterialSameByCode(code, dest);
	}

	//判断在指定材料库中材料记录是否完全相同
	public static String judegeMaterialSameByMateCode(String code,MateDest dest){
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		return service.checkMaterialSameByMateCode(code, dest);
	}

	/**
	 * Returns null for null input. Both number and mate number are the raw mate code, with no
	 * genCodeByMateCode step and no before- or after-tax prices, and the type is copied from the
	 * material. Content children are listed the same way the dialog lists them.
	 */
	public static MaterialDataModel transToDataModel(Material mate){
		if(mate==null){
			return null;
		}
		MaterialDataModel mdm = new MaterialDataModel();
		mdm.setNumber(mate.getMateCode());
		//材料编码为用户输入或者引入材料时的材料编码
		mdm.setMateNumber(mate.getMateCode());
		mdm.setName(mate.getName());
		mdm.setSpec(mate.getMspec());
		mdm.setMateSrc('C');
		mdm.setUnit(mate.getCalcUnit());
		mdm.setPrice(mate.getMarketPrice());
		mdm.setRCJType(mate.getRCJType());
		mdm.setSpell(PinyinHelper.strToAlpha(mate.getName()));
		mdm.setCtype(mate.getCType());
		mdm.setType(mate.getType());
		if(mate.hasContent()){
			mdm.setHasContent(true);
			List<ContentDataModel>cdmList=new ArrayList<ContentDataModel>();
			for(BaseItem bItem:mate.getChildren()){
				if(bItem instanceof Content){
					ContentDataModel cdm=new ContentDataModel();
					Content cont=(Content) bItem;
					cdm.setMaterialCode(cont.getCode());
					cdm.setQty(cont.getCalcAllQty());
					cdmList.add(cdm);
				}
			}
			mdm.setContentDataModelList(cdmList);
			return mdm;
		}else{
			mdm.setHasContent(false);
			return mdm;
		}
	}
	
	//存为补充材料
	public static boolean saveUserMaterial(MaterialDataModel mdm,boolean isEdit){
		if(mdm==null){
			return false;
		}
		try {
			IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
			materialService.saveMaterial(mdm, isEdit,MateDestUtil.current('C'));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	//获取材料类型
	public static String queryMaterialType(String typeCode){
		//只在材料库中存在此类型的情况下才返回此类型名称，否则返回空串
		if(typeCode==null||"".equals(typeCode)){
			return "";
		}
		try {
			IMaterialService userMaterialService= ServiceFactory.createService(IMaterialService.class);
			// A null name becomes an empty string, and exceptions are printed and also yield an
			// empty string, so callers only need to check for "".
			String result = userMaterialService.queryChapterName(typeCode, MateDestUtil.current('C'));
			if(result==null){
				return "";
			}else{
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	//获取默认材料类型(BC),如果BC类型不存在，取第一条材料类型
	public static String getDefaultBCMateType(){
		IMaterialService userMaterialService= ServiceFactory.createService(IMaterialService.class);
		String result =userMaterialService.queryChapterName(BC_MATE_TYPE, MateDestUtil.current('C'));
		if(result==null||"".equals(result)){
			List<Chapter> chapters = userMaterialService.queryChapters(null, MateDestUtil.current('C'));
			if(chapters==null||chapters.isEmpty()){
				return BC_MATE_TYPE;//没有对应的类型名称
			}else{
				return chapters.get(0).getChapterCode();
			}
		}else{
			return BC_MATE_TYPE;
		}
	}
	
	//根据编码取得材料个数
	public static int queryCountByCode(String code,MateDest dest){
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		return service.queryCount(code,dest);
	}
}
