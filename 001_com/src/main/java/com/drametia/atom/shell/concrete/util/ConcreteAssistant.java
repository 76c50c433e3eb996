/*
 * Helpers for changing the concrete strength grade on a quota and for listing candidate materials
 * as display strings. doQuotaConcreateAdjust gets the quota's concrete materials from
 * ConcreteAdjustUtil and rewrites the grade in each material type and in the quota description. It
 * then looks up the new material code through the shared ConcreteAdjustDealer and passes each
 * old/new pair to it. getMateInfoContainPrice adds a price to each display string, preferring the
 * project price found by queryMonPrice.
 */
package com.drametia.atom.shell.concrete.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
  * <pre>
  * 助手类
  * </pre>
  *
  */
public class ConcreteAssistant {
	
	public static final String NAME_SLS = "碎砾石";
	public static final String NAME_LJ = "粒径";
	public static final String NAME_STREN = "砼强度";
	
	/**
	 * Matching ignores case: "s" and "S" give the first name, and every other code, even empty,
	 * gives the second. A null code throws from toUpperCase.
	 */
	public static String getSLSName(String code){
		String upCaseCode = code.toUpperCase();
		if ("S".equals(upCaseCode))return ("碎石");
		
		return ("砾石");
	}
	
	/**
	 * Empty or null gives "", that exact name gives "S", and any other text gives "L".
	 */
	public static String getSLSCode(String name){
		
		if(StringUtil.isStringEmptyOrNull(name)) return "";
		if ("碎石".equals(name)){
			return "S";
		}else{
			return "L";
		}
	}
	
	/**
	 * 
	 * 功能描述:检查定额标准
	 *
	 * @param quota 定额
	 * @return true 有混凝土材料
	 */
	public static boolean  hasConcreteMaterial(Quota quota){
		List<Material> materials=ConcreteAdjustUtil.getConcreteMaterials(quota);
		return !CollectionUtil.isEmpty(materials);
	}
	
	/**
	 * 
	 * 功能描述:检查替换的材料和数据库中查询的替换材料是否相同
	 *
	 * @param beRepMate
	 * @param repMateDB
	 * @return  true 相同 false 不相同
	 */
	public static boolean isSameMate(Material beRepMate,MaterialDataModel repMateDB){
		
		// Only system-sourced materials can match, so any other source returns false even when the
		// codes agree.
		if(beRepMate.getMateSrc()==MateSource.SYSMate){
			if(beRepMate.getCode().equals(repMateDB.getNumber()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * 功能描述:替换的材料在定额是否存在 包含就不再进行替换
	 *
	 * @param repMate 替换的材料
	 * @param materials 定额材料列表
	 * @return  true 存在替换的材料 false 不存在替换的材料(需进行换算)
	 */
	public static boolean hasSameMaterial(MaterialDataModel repMate,List<Material> materials){
		
		// Stops at the first system-sourced material whose code equals the model's number; an
		// empty list returns false.
		for(Material mate:materials){
			if(mate.getMateSrc() ==MateSource.SYSMate && 
					mate.getCode().equals(repMate.getNumber())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * 功能描述:实施强度等级的系数调整
	 *
	 * @param quota 定额
	 * @param newCSten 新的强度等级名称
	 */
	public static void doQuotaConcreateAdjust(Quota quota, String newCSten){
		
		// Returns early and leaves the quota untouched when no grade is given, and likewise below
		// when the quota has no concrete materials.
		if(StringUtil.isStringEmptyOrNull(newCSten)) return;
		ConcreteAdjustDealer instance=ConcreteAdjustDealer.getInstance();
		
		//定额含 混凝土的材料
		List<Material> materials=ConcreteAdjustUtil.getConcreteMaterials(quota);
		if(CollectionUtil.isEmpty(materials)) return;
		
		//1.定额描述替换: 从定额描述中取出混凝土的强度 再替换上面选择的强度
		String newQuotaName= ConcreteAdjustUtil.getQuotaConDescription(quota.getName());
		String qCStren=ConcreteAdjustUtil.getQuotaNameCStrenth(newQuotaName);
		// Every occurrence of the old grade in the description is replaced, for example C25
		// becomes C30, and the same name is passed for each material.
		newQuotaName=newQuotaName.replace(qCStren, newCSten);

		//2.对定额进行替换
		for(Material mate:materials){
			
			//替换材料类型中的强度等级（例：C25（特1） 替换为 C30（特1））
			String oldType =mate.getCType(); //C25（特1）
			// Only the first C or c followed by two or three digits is replaced. A type with no
			// such grade, or already at the new grade, stays equal and is skipped.
			String cType=oldType.replaceFirst("[Cc]\\d{2,3}", newCSten);//替换为C30（特1）
			if(oldType.equals(cType)) continue;
			
			String desMateCode=instance.doSearchMaterial(cType); //需调整的混凝土材料 返回查询到的新编码
			if(StringUtil.isStringEmptyOrNull(desMateCode)) continue;
			
			//格式 [原材料]|[新材料]
			String adjustStr=String.format("[%s]|[%s]", mate.getCode(),desMateCode);
			instance.doQuotaConcreteAdjust(quota,newQuotaName,adjustStr);
		}
	}
	
	/**
	 * 
	 * 功能描述:返回[编码1]C20  [编码2] C20（特1）字符串
	 *
	 * @param materials
	 * @return
	 */
	public static String[] getMateNameNSpecInfo(List<?> materials) {

		List<String> result =new ArrayList<String>();
		for (Object obj:materials) {
			// Elements of neither type still add "[]", so the result stays index-aligned with the
			// input.
			String name = "", spec = "",code="";
			if (obj instanceof MaterialDataModel) {
				
				MaterialDataModel material = (MaterialDataModel) obj;
				code=material.getMateNumber();
				name = material.getName();
				spec = material.getSpec();
				
			} else if (obj instanceof Material) {
				
				Material material=(Material)obj;
				code=material.getDispCode();
				name=material.getName();
				spec=material.getMspec();
			}
			
			// Code 001 and name C20 give "[001]C20"; with spec X they give "[001]C20 X".
			if (StringUtil.isStringEmptyOrNull(spec)) {
				result.add(String.format("[%s]%s", code,name));
			} else {
				result.add(String.format("[%s]%s %s", code,name,spec));
			}
		}
		return result.toArray(new String[0]);
	}
	
	/**
	 * 
	 * 功能描述:列表信息中含价格
	 *
	 * @param quota
	 * @param materials
	 * @return
	 */
	public static String[] getMateInfoContainPrice(Quota quota,List<MaterialDataModel> materials){
		
		// values.get(i) describes materials.get(i), which the loop relies on when it rewrites
		// entries.
		List<String> values=CollectionUtil.createList(getMateNameNSpecInfo(materials));
		if(CollectionUtil.isEmpty(values)) return new String[0];
		UnitProject unitProject=quota.getOwnerByClass(UnitProject.class);
		
		for(int i=0;i<materials.size();i++){
			MaterialDataModel material=materials.get(i);
			
			String mateCode=material.getNumber();
			double price=material.getPrice();
			String value="";
			
			//RCJType为CB 表示半成品    
			if ("CB".equals(material.getRCJType())){
				value=String.format("%s(半成品，自动汇总)", values.get(i));
				values.set(i, value);
			} else {
				// The model's price is the fallback. A non-null project price found through the
				// quota's UnitProject owner replaces it before it is formatted with
				// FuncMath.roundFloatTo.
				if(unitProject!=null){
					Double monPrice =queryMonPrice(mateCode,unitProject);
					price=monPrice==null?price:monPrice;				
				}
				value=String.format("%s(价格：%s)", values.get(i),
						FuncMath.roundFloatTo(price,-5));
				values.set(i, value);
			}

		}
		return values.toArray(new String[0]);
	}
	/**
	 * 
	 * 功能描述:从单位工程所属项目获取材料价格
	 *
	 * @param mateCode 材料编码
	 * @param unitProject 单位工程
	 */
	public static Double queryMonPrice(String mateCode,UnitProject unitProject){
		
		// Returns null, not zero, for an empty code, a null unit project or a root that is not a
		// Project, so callers need their own fallback.
		if(StringUtil.isStringEmptyOrNull(mateCode) || unitProject==null) return null;
		IBaseItem root =unitProject.getRoot();
		if(!(root instanceof Project)) return null;
		
		Project project=(Project)root;
		// The executor's price wins; only when it is null is the project material list queried
		// with the unit project's two lists.
		Double price=project.getExecutor().getRGMaterialPrice(project,mateCode);
		if(price!=null){
			return price;
		}
		
		return project.getMaterialList().getMaterialPrice(mateCode, unitProject.getMonList(),unitProject.getJxtbList());
	}
}
