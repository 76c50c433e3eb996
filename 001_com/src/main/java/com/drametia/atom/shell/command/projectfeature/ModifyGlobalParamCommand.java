/*
 * Undoable command that changes global parameters through the GlobalParams singleton. The base
 * class handles the backup and undo order and the description. This class keeps each key's value
 * type, taken from the new values at construction, and uses it to choose the boolean or string
 * accessor. After both execute and undo, the privilege service is asked to refresh the workbench's
 * global parameters so the change becomes visible.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.command.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModifyGlobalParamCommand extends
		BaseModifyParamCommand {

	/**
	 * Must stay static: the base constructor reads descMap and valueMap through getPropDesc and
	 * getPropValueDesc before this class's instance fields exist.
	 */
	private static final Map<String, String> descMap = new HashMap<String, String>();
	private static final Map<String, String> valueMap = new HashMap<String, String>();
	/**
	 * Filled only after super(params) returns, so it is used only later, by getPropValue and
	 * setPropValue during execute and undo.
	 */
	private Map<String, Class<?>> paramValueClsMap = new HashMap<String, Class<?>>();

	static {
		descMap.put("LISTING_CHARACTER_STYLE", "清单项目显示方式");
		valueMap.put("NONE", "不显示");
		valueMap.put("SINGLE", "单行显示");
		valueMap.put("MULTI", "多行显示");
	}

	public ModifyGlobalParamCommand(Map<String, Object> params) {
		super(params);
		Set<java.util.Map.Entry<String, Object>> entrySet = params.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
		    Object value = entry.getValue();
			// Type rule: a Double value maps to Double, a String to String, and any other value,
			// Boolean included, to Boolean.
			Class<?> cls = Boolean.class;
			if(value instanceof Double)
			    cls = Double.class;
			else if(value instanceof String)
                cls = String.class;
			paramValueClsMap.put(entry.getKey(), cls);
		}
	}

	@Override
	protected Object getPropValue(String propName) {
		Class<?> cls = paramValueClsMap.get(propName);
		// A key whose value was Boolean is read with getBoolParam; Double and String keys both go
		// through getProperty, and so do keys never seen by the constructor.
		if(cls == Boolean.class)
		    return GlobalParams.getParams().getBoolParam(propName);
		else
        return GlobalParams.getParams().getProperty(propName);
	}

	@Override
	protected void setPropValue(String propName, Object value) {
		Class<?> cls = paramValueClsMap.get(propName);
        if (cls == Boolean.class) {
            GlobalParams.getParams().setBoolParam(propName, (Boolean)value);
        } else {
		    GlobalParams.getParams().setProperty(propName, (String) value);
        }
	}

	@Override
	public Result execute() {
		// The refresh runs after the base class has written the values, so it picks up the new
		// state.
		Result result = super.execute();
		((IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class)).refreshWorkbenchGlobalParams();
		return result;
	}

	@Override
	public Result undo() {
		// Undo refreshes as well, so the workbench sees the restored values.
		Result result = super.undo();
		((IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class)).refreshWorkbenchGlobalParams();
		return result;
	}

	@Override
	protected String getPropDesc(String propName) {
		if (descMap.containsKey(propName))
			return descMap.get(propName);
		// Returning null makes the base description write "参数" for parameters not in descMap.
		return null;
	}

	@Override
	protected String getPropValueDesc(String propValue) {
		// An unknown value gives null, and the base class then falls back to the raw string.
		return valueMap.get(propValue);
	}
}
