/*
 * Extends the equipment data viewer for UserEquipment rows only. Two extra columns, isZD and
 * basePrice, are read and written here. Price, transport fee rate and quantity are rounded with
 * FuncMath.roundFloatTo before being stored. Price, rate and isZD edits also send an up-message
 * calcNotify on the cost item before projectCalc. Every other row type and field is passed to
 * EquipmentDataViewer unchanged.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.StringUtil;

/**
 * 提取的所有设备数据视图
 */
public class SLEquipmentDataViewer extends EquipmentDataViewer {

	/*
	 * (non-Javadoc)
	 * @see com.drametia.mole.datasource.dataview.EquipmentGetterDataViewer#getFieldValue(java.lang.Object, java.lang.String)
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if(!(obj instanceof UserEquipment))
			return super.getFieldValue(obj, fieldName);
			
		UserEquipment userEquipment = (UserEquipment)obj;
		// Only these two columns are read from the UserEquipment directly; any other field uses
		// the parent lookup.
		if(StringUtil.sameStr(fieldName, "isZD"))
			return userEquipment.isZDItem();
		else if(StringUtil.sameStr(fieldName, "basePrice"))
			return userEquipment.getBasePrice();
		return super.getFieldValue(obj, fieldName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.drametia.atom.shell.project.equipment.dataviewer.EquipmentDataViewer#setFieldValue(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {
		if(!(obj instanceof UserEquipment))
			return super.setFieldValue(obj, fieldName, element);
			
		UserEquipment userEquipment = (UserEquipment)obj;
		if(StringUtil.sameStr(fieldName, "isZD"))
		{
			// The raw cell value, not trimmed text, is handed to setZD, and then the cost item is
			// notified and the project recalculated.
			userEquipment.setZD(element);
			getCostItem().calcNotify(getCostItem(), IMessage.MsgType.UPMSG_TYPE);
			projectCalc();
			return AbstractDataViewer.RefreshType.ROW;
		}
		else if(StringUtil.sameStr(fieldName, "basePrice"))
		{
			String value = String.valueOf(element).trim();
			// Unparseable text refuses the edit. The base price is rounded and stored without
			// calcNotify or projectCalc.
			Double price = getValue(value);
			if(price == null)
				return AbstractDataViewer.RefreshType.NONE;

			price = FuncMath.roundFloatTo(price, -2);
			userEquipment.setBasePrice(price);
			return AbstractDataViewer.RefreshType.ROW;
		}
		else if("price".equalsIgnoreCase(fieldName))
		{
			String value = String.valueOf(element).trim();
			Double price = getValue(value);
			if(price == null)
				return AbstractDataViewer.RefreshType.NONE;

			price = FuncMath.roundFloatTo(price, -2);
			userEquipment.setPrice(price);
			
			getCostItem().calcNotify(getCostItem(), IMessage.MsgType.UPMSG_TYPE);
			projectCalc();
			return AbstractDataViewer.RefreshType.ROW;
		}
		else if("transFeeRate".equalsIgnoreCase(fieldName))
		{
			String value = String.valueOf(element).trim();
			Double rate = getValue(value);
			if(rate == null)
				return AbstractDataViewer.RefreshType.NONE;

			// The rate is rounded with a different precision argument than price, -5 instead of
			// -2.
			rate = FuncMath.roundFloatTo(rate, -5);
			userEquipment.setTransFeeRate(rate);
			
			getCostItem().calcNotify(getCostItem(), IMessage.MsgType.UPMSG_TYPE);
			projectCalc();
			return AbstractDataViewer.RefreshType.ROW;
		}
		else if("qty".equalsIgnoreCase(fieldName))
		{
			String value = String.valueOf(element).trim();
			Double qty = getValue(value);
			if(qty == null)
				return AbstractDataViewer.RefreshType.NONE;

			// Unlike price and rate, the quantity path skips calcNotify and relies on modifyQty
			// with the inherited costItem, followed by projectCalc.
			qty = FuncMath.roundFloatTo(qty, -3);
			userEquipment.modifyQty(costItem, qty);
			projectCalc();
			return AbstractDataViewer.RefreshType.ROW;
		}

		// Remaining fields fall back to EquipmentDataViewer.
		return super.setFieldValue(obj, fieldName, element);
	}

}
