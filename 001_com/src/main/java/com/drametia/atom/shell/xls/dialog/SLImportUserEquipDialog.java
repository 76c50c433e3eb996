/*
 * Imports equipment from a different sheet layout, reusing the parent's batch import but replacing
 * how each row is mapped. The code comes from 编码 and the price from 综合单价, and no transport fee
 * handling is applied. The 暂定 flag and the 设备单价 value are stored as a JSON extended property
 * tagged "SL". No checkbox is created, and since fillModel is overridden, the parent's button is
 * never read.
 */
package com.drametia.atom.shell.xls.dialog;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 导入算量工具设备
 */
public class SLImportUserEquipDialog extends ImportUserEquipDialog {

	public SLImportUserEquipDialog(Shell parentShell, CostItem current, IXlsRowIdentify xlsRowIdentify) {
		super(parentShell, current, xlsRowIdentify);
	}

	@Override
	protected UserEquipment fillModel(XlsProc proc, XlsRow row) {
		CostItem costItem = (CostItem) baseItem;
		UserEquipment model = new UserEquipment();
		model.setDeviceCode(proc.getTrimString(row, "编码").trim());
		model.setName(proc.getTrimString(row, "名称").trim());
		model.setSpec(proc.getTrimString(row, "规格").trim());
		model.setUnit(proc.getTrimString(row, "单位").trim());
		model.modifyQty(costItem, proc.getDouble(row, "数量"));
		model.setPrice(proc.getDouble(row, "综合单价"));
		// 暂定
		boolean isZD = false;
		String zdValue = proc.getTrimString(row, "暂定");
		// isZD is true only when the 暂定 column text compares as equal to "暂定" through sameStr. Any
		// other value, including empty text, leaves it false.
		if (StringUtil.sameStr(zdValue, "暂定")) {
			isZD = true;
		}
		JSONObject extendProp = new JSONObject();
		extendProp.put("isZD", isZD);
		// getDouble returns a primitive double, which is boxed here and stored in the JSON under
		// basePrice.
		Double basePrice = proc.getDouble(row, "设备单价");
		extendProp.put("basePrice", basePrice);
		model.setExtendProp(extendProp, "SL");
		return model;
	}

	/**
	 * Left empty, so the parent's priceHasTransRateBtn stays null. That works only because this
	 * class's fillModel does not read the button.
	 */
	@Override
	protected void createOtherComoposite(Composite container) {

	}
}
