/*
 * Assigns and normalizes material codes on a project's material list, using the material service
 * to look up each code in a previous source and in the current 'A' source. It also hands out
 * supplementary codes of the form "B" followed by at least three digits. The numbering state for
 * those codes lives in the project parameter store under "extraMaterialCreator". getExtraMateCode
 * or registerExtraNumber creates it on first use, and getExtraMateCode seeds it from
 * "extraMaterialCount". recodeMaterial pairs each getExtraMateCode call with registerExtraNumber,
 * so the next material gets the following number. Lookups in the current source go through
 * MateDestUtil.current('A'), so the destination registered there must belong to the project being
 * processed.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MateCodeUtil {

	/**
	 * Minimum digit count of generated supplementary codes; shorter counters are left-padded with
	 * zeros, so 7 becomes "007".
	 */
	private static int MATECODE_POSTFIX_LENGTH = 3;

	private static final String PREFIX = "B";

	private static final IMaterialService MATERIAL_SERVICE = ServiceFactory.createService(IMaterialService.class);

	/**
	 * 利用普通编码生成材料编码
	 * @param materialList
	 * @param progressTool
	 */
	public static void convertCodeToMateCode(MaterialList materialList, IProgressTool progressTool) {
		if (materialList == null || !materialList.hasChildren()) {
			return;
		}
		// Only Material children are processed, and the progress total counts just those.
		List<Material> materialNode = TypeCastUtil.filterAndCastToType(materialList.getChildren(), Material.class);
		progressTool.startProgress(materialNode.size());
		for (Material material : materialNode) {
			// Copies the plain code into the mate code when it has non-blank text; a null or
			// whitespace-only code becomes "".
			material.setMateCode(fixExtraCode(material.getCode()));
			progressTool.updateProgress(1);
		}
		progressTool.clearProgress();
	}

	/**
	 * 填充材料编码字段
	 * 根据材料库源判断材料是否相同
	 * @param materialList
	 * @param progressTool
	 */
	public static void fillMateCodes(MateDest mateDestBefore, MaterialList materialList, IProgressTool progressTool) {
		if (materialList == null || !materialList.hasChildren()) {
			return;
		}
		List<Material> materialNode = TypeCastUtil.filterAndCastToType(materialList.getChildren(), Material.class);
		progressTool.startProgress(materialNode.size());
		for (Material material : materialNode) {
			fillMateCodes(mateDestBefore,material);
			progressTool.updateProgress(1);
		}
		progressTool.clearProgress();
	}

	/**
	 * 填充材料编码字段
	 * @param materialList
	 */
	public static void fillMateCodes(MateDest mateDestBefore, MaterialList materialList) {
		if (materialList == null || !materialList.hasChildren()) {
			return;
		}
		List<Material> materialNode = TypeCastUtil.filterAndCastToType(materialList.getChildren(), Material.class);
		for (Material material : materialNode) {
			fillMateCodes(mateDestBefore, material);
		}
	}

	/**
	 * 根据编码填充材料编码
	 * @param material
	 */
	private static void fillMateCodes(MateDest mateDestBefore, Material material) {
		// A non-system material keeps its data if its code is unknown in mateDestBefore or its
		// mate code already has the supplementary form, such as "B012". Otherwise the current 'A'
		// source decides its new code, and it always does so for system-sourced materials.
		String code = material.getCode();
		if (material.getMateSrc() != MateSource.SYSMate) {
			List<MaterialDataModel> mList = MATERIAL_SERVICE.queryMaterialsByCode(code, mateDestBefore);
			if (CollectionUtil.isEmpty(mList) || isBCMaterial(material.getMateCode())) {
				// 原有材料库没找到对应的材料，或已是补充材料编码，则不进行转化
				return;
			}
			// Passing the old-source matches lets transMateIfExist overwrite name, spec and unit
			// only when the material still equals the old record.
			transMateIfExist(material, code, mList);
		} else {
			// 补充材料库

			transMateIfExist(material, code, null);
		}
	}


	/**
	 * True only when name, spec and unit all equal those of the first model, with null compared as
	 * if empty.
	 */
	private static boolean sameMate(Material m, List<MaterialDataModel> models){
		if(models == null || models.isEmpty()){
			return false;
		}
		MaterialDataModel mask = models.get(0);
		String nameNow = procStr(m.getName());
		String nameOrig = procStr(mask.getName());

		String specNow = procStr(m.getMspec());
		String specOrig = procStr(mask.getSpec());

		String unitNow = procStr(m.getCalcUnit());
		String unitOrig = procStr(mask.getUnit());
		if(nameNow.equals(nameOrig) && specNow.equals(specOrig) && unitNow.equals(unitOrig)){

			return true;
		}
		return false;
	}

	/**
	 * Maps null to "" so the equals checks in sameMate cannot throw on missing fields.
	 */
	private static String procStr(String str) {
		if (str == null) {
			return "";
		}else {
			return str;
		}
	}

	/**
	 * 如果原有材料库有的，转化成原材料库材料
	 * @param material
	 * @param code
	 * @param orgModels
	 */
	private static void transMateIfExist(Material material, String code, List<MaterialDataModel> orgModels) {
		// Only the first match in the current 'A' source is used; with no match the material is
		// left untouched.
		List<MaterialDataModel> models = MATERIAL_SERVICE.queryMaterialsByCode(code, MateDestUtil.current('A'));
		if (models == null || models.isEmpty()) {
			return;
		} else {
			// 如果原有材料库，有材料，则查询是否是同一材料库的

			MaterialDataModel mask = models.get(0);
			String mateNumber = mask.getMateNumber();
			// Once a match exists, the code and type always come from the current source, even
			// when the descriptive fields are kept.
			material.setMateCode(mateNumber);
			material.setType(mask.getType());

			// A null orgModels, passed for system-sourced materials, means name, spec and unit are
			// always overwritten.
			if(orgModels == null || sameMate(material, orgModels)){
				// 只有是同一材料，才会同步替换材料信息，不是同一材料则不替换

				material.setName(mask.getName());
				material.setMspec(mask.getSpec());
				material.setCalcUnit(mask.getUnit());
			}
		}
	}

	public static void restoreMateType(Project proj,Material material, String code) {
		// Like transMateIfExist, but leaves name, spec and unit alone and also sets the C type
		// from the model. When the project has a price-fix file, it also sets the price-fix type
		// and rate.
		List<MaterialDataModel> models = MATERIAL_SERVICE.queryMaterialsByCode(code, MateDestUtil.current('A'));
		if (models == null || models.isEmpty()) {
			return;
		} else {
			// 如果原有材料库，有材料，则查询是否是同一材料库的

			MaterialDataModel mask = models.get(0);
			String mateNumber = mask.getMateNumber();
			material.setMateCode(mateNumber);
			material.setType(mask.getType());
			if(proj.getPriceFixFile()!=null) {
				String type = proj.getMateXMType(material);
				// The first fix whose code is a prefix of the type wins; for example, type "0102"
				// with fix code "01" stores "01" and that fix's rate. With no type or no matching
				// prefix, the rate stays 0 and the type is stored unchanged.
				double rate = 0d;
				if (type != null) {
					for (MatePriceFix fix : proj.getPriceFixFile().getMatePriceFixList()) {
						if (type.startsWith(fix.getCode())) {
							type = fix.getCode();
							rate = fix.getFixRate();
							break;
						}
					}
				}
				material.setPriceFixType(type);
				material.setFixRate(rate);
			}
			material.setCType(mask.getCtype());
		}

	}

	/**
	 * 检查材料编码的可用性
	 * @param code
	 * @return
	 */
	private static String fixExtraCode(String code) {
		// Only blankness is tested on the trimmed, uppercased copy; a non-blank input is returned
		// as it was passed in.
		if(code == null){
			return "";
		}
		String newCode = code.trim().toUpperCase();
		if ("".equals(newCode)) {
			return "";
		}
		return code;
	}

	public static String genCodeByMateCode(String mCode) {
		// Returns the input unchanged; the null check runs only when assertions are enabled.
		assert (mCode != null) : "材料编码不能为空";
		return mCode;
	}

	public static String genMateCode(String mCode) {

		String sub = "";
		// A single underscore followed by a numeric part is removed and that part padded to three
		// digits, so "A1_5" becomes "A1005". Codes with two or more underscores, or a non-numeric
		// part after one, are returned unchanged.
		String[] strs = mCode.split("_");
		if(strs.length>2){
			return mCode;
		}
		if(strs.length==2){
			//可能第二个是字符串，不是子目码
			if(!NumberUtil.isDouble(strs[1]))
			{
				return mCode;
			}
			sub = formateSubCode(strs[1]);
		}

		mCode = strs[0]+sub;
		return mCode;
	}
	public static String formateSubCode(String code)
	{
		// Left-pads one- or two-character input to three characters with zeros; empty input and
		// input of three or more characters is returned as is.
		if(code.length() == 1)
			return "00"+code;
		else if(code.length()==2)
			return "0"+code;
		else
			return code;
	}

	public static String getExtraMateCode(Project project) {
		// Reuses the creator cached in the param store. Otherwise it builds one and registers
		// numbers 1 to extraMaterialCount, so a reopened project continues after its stored count.
		// The proposed number is not registered here; recodeMaterial registers it afterwards.
		ProjectParam projectParam = (ProjectParam) project.getProjectParam();
		Map<String, Object> store = projectParam.getParamStore();
		Object object = store.get("extraMaterialCreator");
		MaxNumberCreator mnc = null;
		if (object instanceof MaxNumberCreator) {
			mnc = (MaxNumberCreator) object;
		} else {
			mnc = new MaxNumberCreator(true);
			int origCount = projectParam.getIntParam("extraMaterialCount");
			if (origCount != 0) {
				// 当原计数器不是0，应该给与记录

				for (int index = 1; index <= origCount; index++) {
					mnc.registerNumber(index);
				}
			}
			store.put("extraMaterialCreator", mnc);
		}
		// For example, a current number of 11 gives 12, padded to "012" and returned as "B012";
		// 1234 gives "B1235" with no padding.
		int count = mnc.getCurrentNumber() + 1;
		String countStr = String.valueOf(count);
		if (countStr.length() < MATECODE_POSTFIX_LENGTH) {
			char[] fixes = new char[MATECODE_POSTFIX_LENGTH - countStr.length()];
			Arrays.fill(fixes, '0');
			countStr = String.valueOf(fixes) + countStr;
		}
		return String.format("%s%s", PREFIX, countStr);
	}

	public static String getExtraMateCode(Project project, Quota quota) {
		String mateCode = "";
		// The flag defaults to false, so the quota-based code is used unless AUTO_CODE_BCMATE is
		// set; a null or empty result falls back to "BC".
		if (GlobalParams.getParams().getBoolParam("AUTO_CODE_BCMATE", false)) {
			mateCode = getExtraMateCode(project);
		} else {
			mateCode = genMateCodeByQuota(quota);
		}
		if (StringUtil.isStringEmptyOrNull(mateCode)) {
			return "BC";
		}
		return mateCode;
	}

	private static String genMateCodeByQuota(Quota quota) {
		return genMateCodeByQuota(quota, "B");
	}

	public static String genMateCodeByQuota(Quota quota, String tag) {
		// Joins the quota code and tag, strips every underscore, then appends the smallest
		// positive suffix no Content child uses. For example, quota "01_02" with contents "0102B1"
		// and "0102B2" gives "0102B3".
		String preCode = quota.getCode() + tag;
		preCode = preCode.replaceAll("_", "");
		Set<String> contentCode = new HashSet<String>();
		if (quota.hasChildren()) {
			List<BaseItem> children = quota.getChildren();

			for (BaseItem item : children) {
				if (!(item instanceof Content)) {
					continue;
				}
				Content c = (Content) item;
				String code = c.getCode();
				if (!StringUtil.isStringEmptyOrNull(code)) {
					contentCode.add(code);
				}
			}
		}

		// The suffix starts at 1, and the search runs only when at least one content has a
		// non-empty code.
		int mSub = 1;
		if (!contentCode.isEmpty()) {
			while (contentCode.contains(preCode + String.valueOf(mSub))) {
				++mSub;
			}
		}

		return preCode + mSub;
	}

	public static void registerExtraNumber(Project project, String code) {
		if (code == null) {
			return;
		}
		// Only trimmed codes of PREFIX followed by three or more digits are registered; null and
		// other codes are ignored. A missing creator is created empty here, without the
		// extraMaterialCount seeding that getExtraMateCode does.
		String expr = code.trim();
		if (!expr.matches(PREFIX + "\\d{3,}")) {
			return;
		}
		ProjectParam projectParam = (ProjectParam) project.getProjectParam();
		Map<String, Object> store = projectParam.getParamStore();
		Object object = store.get("extraMaterialCreator");
		MaxNumberCreator mnc = null;
		if (object instanceof MaxNumberCreator) {
			mnc = (MaxNumberCreator) object;
		} else {
			mnc = new MaxNumberCreator(true);
			store.put("extraMaterialCreator", mnc);
		}

		// Digits after the prefix. "B012" registers 12, while "B000" and anything longer than
		// three digits are not registered, except the next number after the current one, so
		// "B1000" registers after 999.
		String number = expr.substring(1);
		if ("000".equals(number)) {
			return;
		}
		if (number.length() > 3 && !number.equals(String.valueOf(mnc.getCurrentNumber() + 1))) {
			return;
		}
		mnc.registerNumber(Integer.valueOf(number));
	}

	public static boolean isMateNeedsRecode(Material material) {
		if (material == null) {
			return false;
		}
		// A material needs a new code only if it is flagged "MPMODIFIED" and its trimmed mate code
		// does not start with PREFIX. Any code starting with "B" counts here, not only the
		// "B"-plus-digits form, and a null code is treated as empty.
		if (material.isMateContainFlag("MPMODIFIED")) {
			return !(StringUtil.getStringWhetherNull(material.getMateCode()).trim().startsWith(PREFIX));
		}
		return false;
	}

	/**
	 * 获取需要转换的材料
	 * @param materialList
	 * @return
	 */
	public static List<Material> getMateNeedsRecode(MaterialList materialList) {
		List<Material> list = new ArrayList<Material>();
		if (materialList == null || !materialList.hasChildren()) {
			return list;
		}
		// Only lists owned by a Project are scanned, because the quantity check needs the project
		// id.
		IBaseItem owner = materialList.getOwner();
		if (!(owner instanceof Project)) {
			return list;
		}
		Project project = (Project) owner;
		List<BaseItem> children = materialList.getChildren();
		long pID = project.getId();
		for (BaseItem child : children) {
			if (!(child instanceof Material)) {
				continue;
			}

			Material material = (Material) child;
			// Quantity is taken for the owning project's id, so a flagged material with total
			// quantity 0 is skipped.
			if (isMateNeedsRecode(material) && !NumberUtil.doubleIsZero(material.getAllQty(pID))) {
				// 工程量为0的材料，不做处理

				list.add(material);
			}
		}
		return list;
	}

	/**
	 * 将遍历出来的材料按要求进行转换
	 * @param materialList
	 * @param materials
	 */
	public static void recodeMaterial(MaterialList materialList, List<Material> materials) {
		if (materialList == null) {
			return;
		}
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		IBaseItem owner = materialList.getOwner();
		if (!(owner instanceof Project)) {
			return;
		}
		Project project = (Project) owner;
		for (Material material : materials) {
			// A code matching "B" plus three or more digits after uppercasing, such as "b007", is
			// kept. Every other material gets the next supplementary code, registered at once so
			// the following material gets the next number.
			String origMateCode = StringUtil.getStringWetherNull(material.getMateCode());
			if (origMateCode.toUpperCase().matches(PREFIX + "\\d{3,}")) {
				// 材料编码已经是B开头，不处理

				continue;
			}
			String mateCode = getExtraMateCode(project);
			material.setMateCode(mateCode);
			registerExtraNumber(project, mateCode);
		}
	}

	/**
	 * 是否是B C材料
	 * @param code
	 * @return boolean
	 */
	public static boolean isBCMaterial(String code) {
		// Case-insensitive test for "B" followed by at least three digits: "b012" is true, while
		// "B12" and "BC" are false. The code must not be null.
		return code.toUpperCase().matches(PREFIX + "\\d{3,}");
	}

	/**
	 * 嵌套组价统一使用的显示材料编码
	 * @param code
	 * @param subCode
	 * @return String
	 */
	public static String getDisplayCode(String code,String subCode) {
		// Under "MATERIAL_SUBCODE001_STYLE" the sub-code is appended verbatim. Otherwise a numeric
		// sub-code is parsed, so "003" gives code + "_3" and "000" gives the bare code.
		// Non-numeric or unparsable ones, such as "1.5", are appended as is.
		if(StringUtil.sameStr("MATERIAL_SUBCODE001_STYLE", GlobalParamsUtils.getStringParam("MATERIAL_CODESHOW_STYLE", "MATERIAL_SUBCODE_1_STYLE"))){
			return subCode==null?code:code+subCode;
		}
		if (subCode == null) {
			return code;
		}
		//如果是重定向的编号就原路返回
		if(!NumberUtil.isDouble(subCode)){
			return code+subCode;
		}
		try {
			int value = Integer.valueOf(subCode);
			if (value == 0) {
				return code;
			}

			return code + "_" + value;
		} catch (Exception e) {
			return code + subCode;
		}
	}

	public static String getXmlStyleCode(String code, String subCode) {
		//添加用于导出xml的材料code
		return subCode == null ? code : code + subCode;
	}

	public static String genMateCodeByMate(Quota quota, String mateCode, String tag) {
		// Same free-suffix search as genMateCodeByQuota, but based on the given mate code; for
		// example, "M01_" with tag "B" and content "M01B1" gives "M01B2".
		String preCode = mateCode + tag;
		preCode = preCode.replaceAll("_", "");
		Set<String> contentCode = new HashSet<String>();
		if (quota.hasChildren()) {
			List<BaseItem> children = quota.getChildren();

			for (BaseItem item : children) {
				if (!(item instanceof Content)) {
					continue;
				}
				Content c = (Content) item;
				String code = c.getCode();
				if (!StringUtil.isStringEmptyOrNull(code)) {
					contentCode.add(code);
				}
			}
		}

		int mSub = 1;
		if (!contentCode.isEmpty()) {
			while (contentCode.contains(preCode + String.valueOf(mSub))) {
				++mSub;
			}
		}

		return preCode + mSub;
	}

}
