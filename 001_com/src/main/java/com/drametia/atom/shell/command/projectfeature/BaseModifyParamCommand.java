/*
 * Base for undoable commands that write a map of named parameter values through four abstract
 * hooks. The constructor builds the undo/redo description at once from the hooks. execute first
 * reads each target's current value into a backup map, then writes the new values; undo writes the
 * backup back through the same setter. Subclasses decide where values live and how names and
 * values are shown.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseModifyParamCommand extends UndoableCommand {

	protected Map<String, Object> newParams;
	private Map<String, Object> backUpParams;
	private StringBuilder description = new StringBuilder("设置");

	/**
	 * buildDescription calls the abstract getPropDesc and getPropValueDesc before any subclass
	 * field initializer or constructor body has run, so those overrides may rely only on static
	 * state.
	 */
	public BaseModifyParamCommand(Map<String, Object> params) {
		this.newParams = params;
		buildDescription(params);
	}
	 
	protected abstract String getPropDesc(String propName);

	protected abstract String getPropValueDesc(String propValue);

	protected abstract Object getPropValue(String propName);

	protected abstract void setPropValue(String propName, Object value);

	/**
	 * 生成说明字符<br>
	 * param params<br>
	 */
	private void buildDescription(Map<String, Object> params) {
		// Entries are appended with no separator. For example, {"LISTING_CHARACTER_STYLE":"MULTI"}
		// in ModifyGlobalParamCommand gives "设置清单项目显示方式为多行显示". A key with no description adds only
		// "参数".
		for (Map.Entry<String, Object> param : params.entrySet()) {
			String propDesc = getPropDesc(param.getKey());
			if (!StringUtil.isStringEmptyOrNull(propDesc)) {
				description.append(propDesc);
				description.append("为");
				//值是根据类型又值的描述,如果是boolean类型值只能是【是】或【否】
				//如果是String类型，则返回对应的字符描述，如果没有对应字符默认返回原字符
				String info = "";
				if (param.getValue() instanceof Boolean) {
					Boolean tag = (Boolean) param.getValue();
					if (tag)
						info = "【是】";
					else
						info = "【否】";
				}else{
				    // Any value that is not a Boolean must be a String here; a description is
				    // looked up for it, and if none exists the raw string is used.
				    String paramValue = (String)param.getValue();
	                info = getPropValueDesc(paramValue);
	                if(StringUtil.isStringEmptyOrNull(info)){
	                    info = paramValue;
	                }
				}
				description.append(info);
			} else {
				description.append("参数");
			}
		}
	}

	
	@Override
	public Result execute() {
		// The backup must be taken before the update, or undo would restore the new values.
		backUpParams();
        updateParams(newParams);
        return Result.ok();
	}

	private void updateParams(Map<String, Object> params) {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			setPropValue(entry.getKey(), entry.getValue());
		}
	}

	private void backUpParams() {
		// A map that already holds values is reused. A redo then reads each key's value again and
		// overwrites it, so undo restores what was current just before the latest execute.
		if (backUpParams == null || backUpParams.isEmpty())
			backUpParams = new HashMap<String, Object>();

		for (Map.Entry<String, Object> entry : newParams.entrySet()) {
			String key = entry.getKey();
			backUpParams.put(key, getPropValue(key));
		}
	}

	@Override
	public String getDescription() {
		return description.toString();
	}

	@Override
	public Result undo() {
		// Restores only the keys in newParams, because only those were backed up.
		updateParams(backUpParams);
		return Result.ok();
	}
}
