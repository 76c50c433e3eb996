/*
 * Imports user equipment rows from Excel and hands them to EquipCompositeCtrl as one batch. Rows
 * whose identity type is 导入 go through fillModel, which maps columns by title into UserEquipment.
 * When the extra checkbox is ticked, the price is treated as already including the transport fee
 * and is reduced by it. setCtrl must have been called before importFromExcel runs.
 * createOtherComoposite must have created the checkbox before fillModel reads it.
 */
package com.drametia.atom.shell.xls.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.shell.project.equipment.CommonExcelImportDialog;
import com.drametia.atom.shell.project.equipment.EquipCompositeCtrl;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ImportUserEquipDialog extends CommonExcelImportDialog {
	private Button priceHasTransRateBtn;
	private EquipCompositeCtrl ctrl;

	public ImportUserEquipDialog(Shell parentShell, CostItem current, IXlsRowIdentify xlsRowIdentify) {
		super(parentShell, current, xlsRowIdentify);
		this.setNeedShowColspanCell(true);
	}

	/**
	 * The controller set here receives the whole list in importFromExcel, so it must be set before
	 * an import runs.
	 */
	public void setCtrl(EquipCompositeCtrl ctrl) {
		this.ctrl = ctrl;
	}

	@Override
	protected String importFromExcel(IProgressTool progressTool, List<XlsHeader> headers, List<XlsRow> currentRows) {
		String result = null;
		if (CollectionUtil.isEmpty(currentRows)) {
			result = null;
			return result;
		}
		XlsProc proc = new XlsProc(headers);
		int i = 0;
		List<UserEquipment> equiments = new ArrayList<UserEquipment>();
		for (XlsRow row : currentRows) {
			if (!"导入".equals(row.getIdentityType())) {
				continue;
			}
			UserEquipment fillModel = fillModel(proc, row);
			equiments.add(fillModel);
			progressTool.updateProgress(1);
			i++;
		}
		// All equipment is added in a single batchAddUserEquip call, after every row has been
		// parsed.
		ctrl.batchAddUserEquip(equiments);
		result = new StringBuilder("导入完成，共导入").append(i).append("条设备").toString();
		return result;
	}

	/** 填充 单个 */
	protected UserEquipment fillModel(XlsProc proc, XlsRow row) {
		// This reads the checkbox each time a row is filled, so the button must already exist.
		boolean priceHasFee = priceHasTransRateBtn.getSelection();
		UserEquipment model = new UserEquipment();
		model.setDeviceCode(proc.getTrimString(row, "编号").trim());
		model.setName(proc.getTrimString(row, "名称").trim());
		model.setSpec(proc.getTrimString(row, "规格").trim());
		model.setUnit(proc.getTrimString(row, "单位").trim());
		double price = proc.getDouble(row, "单价");
		// The transport fee is a percentage, as the 0.01 factor below shows, and it is stored
		// unchanged whether or not it is removed from the price.
		double transFeeRate = proc.getDouble(row, "运杂费");
		if (priceHasFee) {
			// This removes the fee from the price: a price of 103 with a rate of 3 gives 103 /
			// 1.03 = 100 before it is rounded by FuncMath.roundFloatTo with -2.
			price = FuncMath.roundFloatTo(price / (1 + 0.01 * transFeeRate), -2);
		}
		model.setPrice(price);
		model.setTransFeeRate(transFeeRate);
		// baseItem must be a CostItem, and the quantity is applied through modifyQty against it
		// rather than set directly.
		CostItem costItem = (CostItem) baseItem;
		model.modifyQty(costItem, proc.getDouble(row, "数量"));
		return model;
	}

	@Override
	protected void createOtherComoposite(Composite container) {
		new HLabel(container, SWT.NONE);
		// The checkbox decides whether fillModel strips the transport fee out of the 单价 column.
		this.priceHasTransRateBtn = new HButton(container, SWT.CHECK);
		this.priceHasTransRateBtn.setText("单价包含运杂费");
	}
}
