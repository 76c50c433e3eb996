/*
 * Puts the quota-content and material edit operations behind one object. Most methods wrap their
 * arguments in a specific command and run it through execute, which hands the command to the
 * shared CommandHistoryManager instance and returns its Result, or a boolean taken from that
 * Result. The getXxxCmmd methods instead return the configured command without executing it, so
 * the caller decides when to run it. modifyMateProp and modifyMatePriceBySel first ask the
 * ModifyMaterialHandler three things: whether the range targets the upper unit project, whether
 * the property concerns price or provider, and whether the material is a system custom material.
 * Only when all three hold do they choose the upper-project commands.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.command.quotaconv.AddContentCommand;
import com.drametia.atom.shell.command.quotaconv.CalcPercentCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyContendCoefCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyContentQtyCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyErpCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePriceInPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePriceUpUnitPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropInPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePropUpUnitPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceMateByRangeCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceMateIncludeBCPCommand;
import com.drametia.atom.shell.command.quotaconv.ReplaceMateUnUnitPrjCommand;
import com.drametia.atom.shell.command.speclisting.SyncQuotaNameToSysMateCommand;
import com.drametia.atom.shell.command.speclisting.UseQuotaNameToContentCommand;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.NumberUtil;

import java.util.List;
import java.util.Map;

/**
 * <p>Title:清单内容编辑的命令</p>
 */
public class ModifyContentHandler {
	
	/**
	 * One handler per instance, exposed through getMateHandler so callers can apply the same range
	 * and property checks used by the dispatch methods below.
	 */
	private ModifyMaterialHandler mateHandler = new ModifyMaterialHandler();

	public ModifyMaterialHandler getMateHandler() {
		return mateHandler;
	}

	/**
	 * 修改工程量
	 */
	public Result modifyQtyProperty(Quota quota, Content content, Object value) {
		ICommand command = new ModifyContentQtyCommand(quota, content, value);
		return this.execute(command);
	}

	/**
	 * 修改材料指定属性，只在当前项目中修改
	 * 
	 * @param curItem 用来修改的材料所在的处理对象
	 * @param newMate 目标材料对象
	 * @param prop 材料对象的属性
	 * @param value 修改的属性值
	 */
	public Result modifyMatePropInPrj(BaseItem curItem, Material newMate, String prop, String value, boolean appToBCP) {
		ModifyMatePropInPrjCommand command = new ModifyMatePropInPrjCommand(curItem, newMate, prop, value);
		// appToBCP must be set before execute, because the command runs immediately afterwards.
		command.setAppToBCP(appToBCP);
		return execute(command);
	}

	public Result modifyMatePropUnUnitPrj(BaseItem curItem, Material newMate, String prop, String value, ApplyRange range, boolean appToBCP) {
		ModifyMatePropUpUnitPrjCommand command = new ModifyMatePropUpUnitPrjCommand(curItem, newMate, prop, value,
				range);
		command.setAppToBCP(appToBCP);
		return execute(command);
	}

	/**
	 * 修改材料指定属性
	 * 
	 * @param curItem 用来修改的材料所在的处理对象
	 * @param newMate 目标材料对象
	 * @param prop 材料对象的属性
	 * @param value 修改的属性值
	 */
	public Result modifyMateProp(BaseItem curItem, Material newMate, String prop, ApplyRange range, String value, boolean appToBCP) {
		// 1-上级工程 2-系统定额材料选择 3-属性-渠道
		if (mateHandler.isUpUnitPrj(range) && mateHandler.isModifyPriceProv(prop) && MaterialUtil.isSysCustomMate(newMate)) { 
			// When the three conditions hold, a price property on a Quota goes to the
			// upper-project price command, and a provider-name property goes to the upper-project
			// property command. Anything else, for example a price edit whose curItem is not a
			// Quota, falls through to the generic ModifyMatePropCommand below.
			if (mateHandler.isModifyPrice(prop) && curItem instanceof Quota) {
				return modifyMatePriceUpUnitPrj((Quota) curItem, newMate, value, range, appToBCP);
			} else if (mateHandler.isModifyProvName(prop)) { // 渠道名称修改
				return modifyMatePropUnUnitPrj(curItem, newMate, prop, value, range, appToBCP);
			}
		}
		ModifyMatePropCommand command = new ModifyMatePropCommand(curItem, newMate, value);
		command.setProp(prop);
		command.setRange(range);
		command.setAppToBCP(appToBCP);
		return execute(command);
	}

	/**
	 * Same dispatch as modifyMateProp, except that the price path passes citySameQuota as false
	 * and there is no provider-name branch, so provider-name edits always use the generic command.
	 */
	public Result modifyMatePriceBySel(BaseItem curItem, Material newMate, String prop, ApplyRange range, String value, boolean appToBCP) {
		if (mateHandler.isUpUnitPrj(range) && mateHandler.isModifyPriceProv(prop) && MaterialUtil.isSysCustomMate(newMate)) { // 1-上级工程 2-系统定额材料选择
			if (mateHandler.isModifyPrice(prop) && curItem instanceof Quota) {
				return modifyMatePriceUpUnitPrj((Quota) curItem, newMate, value, range, appToBCP, false);
			}
		}
		ModifyMatePropCommand command = new ModifyMatePropCommand(curItem, newMate, value);
		command.setProp(prop);
		command.setRange(range);
		command.setAppToBCP(appToBCP);
		return execute(command);
	}

	/**
	 * 按材料修改信息，使用指定的属性和属性值分别修改材料
	 * 
	 * @param curItem 用来修改的材料所在的处理对象
	 * @param newMate 目标材料对象
	 * @param value 修改的属性值
	 * @param modifyInfo 修改信息，一般为弹出框选择后的结果
	 */
	public Result modifyMateProp(BaseItem curItem, Material newMate, String value, MaterialModifyInfo modifyInfo,
			boolean appToBCP) {
		ModifyMatePropCommand command = new ModifyMatePropCommand(curItem, newMate, value);
		command.setInfo(modifyInfo);
		// The range comes from modifyInfo, so modifyInfo must be non-null.
		command.setRange(modifyInfo.getRange());
		command.setAppToBCP(appToBCP);
		return execute(command);
	}

	/**
	 * 在本项目中修改材料单价
	 * 
	 * @param quota 用来修改材料的目前所在处理对象
	 * @param newMate 目标材料对象
	 * @param newValue 价格
	 */
	public Result modifyMatePriceInPrj(Quota quota, Material newMate, String newValue, boolean appToBCP) {
		ICommand command = new ModifyMatePriceInPrjCommand(quota, newMate, newValue, appToBCP);
		return this.execute(command);
	}

	/**
	 * 修改单价
	 */
	public Result modifyMatePriceInPrj(Quota quota, Material newMate, String newValue, boolean appToBCP, boolean citySameQuota) {
		// This overload differs from the four-argument one only in passing citySameQuota to the
		// command; the shorter form uses the command's constructor without that flag.
		ICommand command = new ModifyMatePriceInPrjCommand(quota, newMate, newValue, appToBCP, citySameQuota);
		return this.execute(command);
	}

	/**
	 * 修改上级工程中的材料单价
	 * 
	 * @param quota 用来修改材料的目前所在处理对象
	 * @param newMate 目标材料对象
	 * @param newValue 价格
	 */
	public Result modifyMatePriceUpUnitPrj(Quota quota, Material newMate, String newValue, ApplyRange range, boolean appToBCP) {
		ICommand command = new ModifyMatePriceUpUnitPrjCommand(quota, newMate, newValue, range, appToBCP);
		return this.execute(command);
	}

	/**
	 * 修改上级工程单价
	 */
	public Result modifyMatePriceUpUnitPrj(Quota quota, Material newMate, String newValue, ApplyRange range, boolean appToBCP, boolean citySameQuota) {
		// Mirrors the shorter overload above, additionally forwarding citySameQuota to the
		// command.
		ICommand command = new ModifyMatePriceUpUnitPrjCommand(quota, newMate, newValue, range, appToBCP, citySameQuota);
		return this.execute(command);
	}

	/**
	 * 替换材料包含半成品<br>含量下面的材料
	 */
	public Result replaceMateIncludeBCP(Quota quota, Material newMate, Material oldMate, boolean changeBCPMate) {
		ICommand command = new ReplaceMateIncludeBCPCommand(quota, newMate, oldMate, changeBCPMate);
		return this.execute(command);
	}

	/**
	 * 将定额名称同步到系统材料名称中
	 */
	public Result syncQuotaNameToSysMate(Quota quota, int contentPos, String name) {
		ICommand command = new SyncQuotaNameToSysMateCommand(quota, contentPos, name);
		return execute(command);
	}
	
	public Result useQuotaNameToContent(List<Quota> quotas, ModifyZCOrSBUtil.UseOption option, String rcjType, Map<Quota, Content> backSelData) {
		return execute(new UseQuotaNameToContentCommand(quotas, option, rcjType, backSelData));
	}

	public UndoableCommand getModifyMatePropCmmd(BaseItem curItem, Material newMate, String value, MaterialModifyInfo modifyInfo, boolean appToBCP) {
		// This is configured exactly like the modifyInfo variant of modifyMateProp, but it is
		// returned unexecuted.
		ModifyMatePropCommand command = new ModifyMatePropCommand(curItem, newMate, value);
		command.setInfo(modifyInfo);
		command.setRange(modifyInfo.getRange());
		command.setAppToBCP(appToBCP);
		return command;
	}

	public UndoableCommand getModifyMatePropInPrjCmmd(BaseItem curItem, Material newMate, String prop, String value) {
		ModifyMatePropInPrjCommand command = new ModifyMatePropInPrjCommand(curItem, newMate, prop, value);
		// In this factory, appToBCP is always false, unlike the executing modifyMatePropInPrj,
		// which takes it as a parameter.
		command.setAppToBCP(false);
		return command;
	}

	public UndoableCommand getModifyMatePriceInPrjCmmd(Quota curQuota, Material newMaterial, String newValue, boolean appToBCP) {
		ModifyMatePriceInPrjCommand command = new ModifyMatePriceInPrjCommand(curQuota, newMaterial, newValue, appToBCP);
		return command;
	}

	/**
	 * 修改含量系数命令
	 */
	public boolean modifyContendCoefCommand(Content content, String str) {
		// The method returns false without creating a command when str is not numeric or equals
		// the current coefficient according to NumberUtil.sameDouble. This avoids a no-op entry:
		// with a coefficient of 1.0 and input "1", nothing runs. Otherwise it returns the
		// command's success flag.
		if (NumberUtil.isDouble(str)) {
			Double value = Double.valueOf(str);
			if (NumberUtil.sameDouble(content.getCoef(), value)) {
				return false;
			}
			ModifyContendCoefCommand command = new ModifyContendCoefCommand(content, value);
			return execute(command).success();
		}
		return false;
	}
	
	public boolean modifyCalcPercentCommand(Quota quota, Content selContent, boolean calcPercent) {
		ICommand command = new CalcPercentCommand(quota, selContent, calcPercent);
		Result result = execute(command);
		return result.success();
	}

	public ApplyRange getPriceApplyRange() {
		// Reads the user's stored range description and maps it to an ApplyRange through
		// getApplyRangeByDesc.
		String applyRange = CostItemUtil.getUserRangeDefine();
		return ApplyRange.getApplyRangeByDesc(applyRange);
	}

	/**
	 * 添加含量命令
	 */
	public Result addContentCommand(Quota quota, Object element) {
		ICommand command = new AddContentCommand(quota, element);
		return this.execute(command);
	}

	public Result replaceMateByRange(MaterialConfig config) {
		return execute(new ReplaceMateByRangeCommand(config));
	}
	
	public Result replaceMateUnUnitPrj(MaterialConfig config) {
		return execute(new ReplaceMateUnUnitPrjCommand(config));
	}
	
	public Result modifyErpPropCommand(Material mate, String fieldName, String oldValue, String newValue){
		return execute(new ModifyErpCommand(mate, fieldName, oldValue, newValue));
	}

	public Result execute(ICommand cmmd) {
		// Every executing method in this class funnels through here, so each change passes through
		// the same shared manager instance.
		return CommandHistoryManager.getInstance().execute(cmmd);
	}
	
}
