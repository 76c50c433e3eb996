/*
 * Undoable command that writes a map of parameters into the project parameters of the currently
 * active project. The constructor builds the description from a fixed table of known keys. execute
 * first backs up the current value of each key, read with the accessor matching the new value's
 * type, and then writes each value with the setter for its type. undo writes the backup back the
 * same way. Values that are not Boolean, Double or String are neither backed up nor written.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.HashMap;
import java.util.Map;

public class ModifyProjectParamCommand extends UndoableCommand {

	/**
	 * Static, so descriptions are shared across all instances; a key missing from it shows as
	 * "参数".
	 */
	private static final Map<String, String> descMap = new HashMap<String, String>();
	private Map<String, Object> params;
	private Map<String, Object> backUpParams;
	private StringBuilder description = new StringBuilder("设置");
	
	static{
		descMap.put("featureSeqno", "包含项目特征编号");
		descMap.put("featureName", "包含项目特征名称");
		descMap.put("blankDescription", "包含空项目特征描述");
		descMap.put("ADJUST_QTY_BY_RATIO", "同步调整工程量");
		descMap.put("IS_QUICK_LISTING", "快速输入清单");
		descMap.put("IS_RENAME_ZC", "同步主材名称");
		descMap.put("IS_RENAME_SB", "同步设备名称");
		descMap.put("AUTO_SYNC_ZC_UNIT", "同步主材单位");
		descMap.put("AUTO_SYNC_SB_UNIT", "同步设备单位");
		descMap.put("IS_GEN_LISTINGCODE", "自动生成顺序码");
		descMap.put("AUTO_RECALC_AUDIT", "审前汇总");
		descMap.put("FALL_ADJUST_STYLE", "换算降效显示方式");
		descMap.put("listingCalType", "清单计价方式");
	}
	public ModifyProjectParamCommand(Map<String, Object> params) {
		this.params = params; 
		buildDescription(params);
	}

	/**
	 * 生成说明字符<br>
	 * param params<br>
	 */
	private void buildDescription(Map<String, Object> params) {
		// Entries are joined with no separator. For example, {"IS_QUICK_LISTING": true} gives
		// "设置快速输入清单为【是】". For a key in descMap the value must be a Boolean or a String, since
		// anything else fails the cast below; Double values are allowed only for keys not in
		// descMap.
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if(descMap.containsKey(param.getKey())){
				description.append(descMap.get(param.getKey()));
				description.append("为");
				String info = "";
				if(param.getValue() instanceof Boolean){
					Boolean tag = (Boolean)param.getValue();
					if(tag)
						info = "【是】";
					else
						info = "【否】";
				}else{
					info = (String)param.getValue();
				}
				description.append(info);
			}else{
				description.append("参数");
			}
		}
		
	}
	
	/**
	 * Resolved again on every call, so execute and undo act on whichever project is active at that
	 * moment, not on the one active when the command was built.
	 */
	private Project getProject() {
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}
	
	@Override
	public Result execute() {
		backUpParams();
		updateProjectParams(params);
		return Result.ok();
	}

	private void updateProjectParams(Map<String, Object> params) {
		IProjectParam projectParam = getProject().getProjectParam();
		for(Map.Entry<String, Object> entry : params.entrySet()){
			// Dispatch is by runtime type; a value of any other type, or null, is skipped without
			// error.
			if(entry.getValue() instanceof Boolean)
				projectParam.setBoolParam(entry.getKey(), (Boolean)entry.getValue());
			else if(entry.getValue() instanceof Double)
				projectParam.setDoubleParam(entry.getKey(), (Double)entry.getValue());
			else if(entry.getValue() instanceof String)
				projectParam.setStringParam(entry.getKey(), (String)entry.getValue());
		}
	}
	
	private void backUpParams() {
		// A non-empty map is reused, so a redo overwrites each key with the value read just before
		// it.
		if(backUpParams == null || backUpParams.isEmpty())
			backUpParams = new HashMap<String, Object>();
		
		IProjectParam projectParam = getProject().getProjectParam();
		for(Map.Entry<String, Object> entry : params.entrySet()){
			// Each old value is read with the getter matching the new value's type. The backup
			// therefore holds the same type, and undo writes it back through the same setter; a
			// Boolean key, for example, is restored with setBoolParam.
			if(entry.getValue() instanceof Boolean)
				backUpParams.put(entry.getKey(), projectParam.getBoolParam(entry.getKey()));
			else if(entry.getValue() instanceof Double)
				backUpParams.put(entry.getKey(),  projectParam.getDoubleParam(entry.getKey()));
			else if(entry.getValue() instanceof String)
				backUpParams.put(entry.getKey(),  projectParam.getStringParam(entry.getKey()));
		}
		
	}

	@Override
	public String getDescription() {
		return description.toString();
	}

	@Override
	public Result undo() {
		// Only keys backed up by the latest execute are restored, because backUpParams holds
		// exactly those.
		updateProjectParams(backUpParams);
		return Result.ok();
	}

}
