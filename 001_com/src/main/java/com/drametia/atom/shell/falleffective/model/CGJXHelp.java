/*
 * Static helpers for manual eave-height reduction groups. They look up a group's options by name,
 * spec and condition number, read the built-in options for a spec from the fall-effect file, and
 * produce the next option number and sequence for a group. nameCanUse checks a name against
 * existing options, and createManualCGGroupModel builds a group; CGJXAddDialog uses both when
 * saving. Group lookups match case-insensitively and return the first matching group.
 */
package com.drametia.atom.shell.falleffective.model;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CGJXHelp {

	/**降效分组名称*/
	public static String SORT_NAME = "建筑物檐高";
	/**檐高手编降效配置号*/
	public static String CONDTION_NO = "0010";

	/**查找手编檐高降效值*/
	public static List<OptionOperate> searchManualOptionOperates(List<ManualCGGroupModel> models, String name,
			String spec, String conNo) {
		// An empty or null list returns null rather than an empty list, so callers must check for
		// null.
		if(CollectionUtil.isEmpty(models)) {
			return null;
		}
		for(ManualCGGroupModel model: models) {
			// Only the first match is returned; later groups with the same three keys are ignored.
			if(matchPro(model, name, spec, conNo)) {
				return model.getConditions();
			}
		}
		return null;
	}

	private static boolean matchPro(ManualCGGroupModel model, String name, String spec, String conNo) {
		// All three fields must match ignoring case, and any mismatch rejects the group.
		if(!StringUtil.sameStrIgnoreCase(model.getName(), name)) {
			return false;
		}
		if(!StringUtil.sameStrIgnoreCase(model.getSpec(), spec)) {
			return false;
		}
		if(!StringUtil.sameStrIgnoreCase(model.getConNo(), conNo)) {
			return false;
		}
		return true;
	}

	/**
	 * 查找手编建筑物檐高的conGroupSort
	 * @param specCode 规范编码
	 * @return conGroupSort(没有返回null)
	 */
	public static JXConGroupSort getCGJXConGroupSort(String specCode) {
		// A null or empty code returns null without reading the file.
		if(StringUtil.isStringEmptyOrNull(specCode)) {
			return null;
		}
		String filePath = SystemPathInfo.getFallEffectFilePath();
		return FallEffectService.getConGroupSort(specCode, SORT_NAME, filePath);
	}

	/**根据规范编码查询建筑物檐高特有手编条件(不含公用的)
	 * @param specCode 规范类型
	 * @return 檐高降效条件列表(没有返回空列表)
	 * */
	public static List<OptionOperate> getCGJXOperates(String specCode) {
		List<OptionOperate> optionOperates=new ArrayList<>();
		// Unlike the group lookups, empty input and no results both yield an empty list, never
		// null.
		if(StringUtil.isStringEmptyOrNull(specCode)) {
			return optionOperates;
		}
		String filePath = SystemPathInfo.getFallEffectFilePath();
		List<JXCondition> condList = FallEffectService.getConditionGroups(specCode, SORT_NAME, filePath);
		if(CollectionUtil.isEmpty(condList)) {
			return optionOperates;
		}
		for(JXCondition cond: condList) {
			// Only conditions numbered CONDTION_NO are taken; other conditions in the same sort
			// are skipped.
			if(CGJXHelp.CONDTION_NO.equals(cond.getConNo())) {
				List<OptionOperate> operatesSource=cond.getOptionOperates();
				for(OptionOperate operate:operatesSource) {
					//防止老字段中存在脏数据
					if(operate.getOption()!=null&&operate.getOption().getOptionName()!=null) {
						optionOperates.add(operate);
					}
				}
			}
		}
		return optionOperates;
	}

	/**
	 * 查找当前檐高降效下的降效条件
	 * @param models 手编檐高降效全集
	 * @param spec 当前降效规范
	 */
	public static List<OptionOperate> searchManualOptionOperates(List<ManualCGGroupModel> models, String spec) {
		if(CollectionUtil.isEmpty(models)) {
			return null;
		}
		for(ManualCGGroupModel model: models) {
			// Same as the four-argument lookup, with the name and number fixed to SORT_NAME and
			// CONDTION_NO.
			if(matchPro(model, CGJXHelp.SORT_NAME, spec, CGJXHelp.CONDTION_NO)) {
				return model.getConditions();
			}
		}
		return null;
	}

	/**
	 * 产生要添加的manualSort的OptionNO
	 */
	public static String getMaxOptionNO(ManualCGGroupModel groupModel) {
		//如果原先分组没有，直接添加新的
		if(groupModel==null) {
			return "u001";
		}else {
			// Every existing number must be one character followed by digits: the first character
			// is dropped and the rest parsed. For example, u007 and u012 give max 12 and the
			// result u013. An empty group keeps max 0 and gives u001, and a tail that is not
			// numeric makes parseInt throw.
			int max=0;
			List<OptionOperate> operates=groupModel.getConditions();
			for(OptionOperate operate:operates) {
				String optionNo=operate.getOption().getOptionNo();
				String optionNoStr=optionNo.substring(1, optionNo.length());
				max=Math.max(max, Integer.parseInt(optionNoStr));
			}
			return "u"+String.format("%03d", max+1);
		}
	}

	/**
	 * 获取最大的序列号
	 */
	public static int getMaxOptionSequence(ManualCGGroupModel groupModel) {
		if(groupModel==null) {
			return 500;
		}
		if(CollectionUtil.isEmpty(groupModel.getConditions())) {
			return 500;
		}
		// Sequences have a floor of 500. Existing 480 and 503 give 504, and all values below 500
		// give 501, while a null or empty group returns 500 itself.
		int max=500;
		List<OptionOperate> operates=groupModel.getConditions();
		for(OptionOperate operate:operates) {
			int sequence=operate.getOption().getSequence();
			max=Math.max(max, sequence);
		}
		return max+1;
	}

	/**
	 * 判断该名称对当前对象是否可用
	 * @param name 名称
	 * @param currentOperate 当前处理的Operate，如果为null取新增
	 * @param optionOperates 全部手编降效项
	 * @return 是否可用
	 */
	public static boolean nameCanUse(String name,OptionOperate currentOperate,List<OptionOperate> optionOperates) {
		for (OptionOperate operate : optionOperates) {
			// In edit mode a name equal to the edited option's own name is accepted at once, so
			// keeping the name passes. This check sits inside the loop, so with an empty list the
			// final true is returned instead.
			if(currentOperate!=null) {
				if(currentOperate.getOption().getOptionName().equals(name)) {
					return true;
				}
			}
			// Otherwise any exact, case-sensitive match rejects the name. For example, existing
			// options A and B reject B for a new option.
			if (operate.getOption().getOptionName().equals(name)) {
				return false;
			}
		}
		// Also reached for an empty list, so any name is usable when no options exist.
		return true;
	}
	
	/**
	 * 构造手编降效的分组
	 * @param name 项目名称
	 * @param spec 规范类型
	 * @param conNo 自定义编码
	 * @param conditions 降效条件列表
	 * @return 构造返回ManualCGGroupModel
	 */
	public static ManualCGGroupModel createManualCGGroupModel(String name,String spec,String conNo,List<OptionOperate> conditions) {
		// Fields are set straight from the arguments with no checks.
		ManualCGGroupModel model=new ManualCGGroupModel();
		model.setConNo(conNo);
		model.setName(name);
		model.setSpec(spec);
		model.setConditions(conditions);
		return model;
	}
}
