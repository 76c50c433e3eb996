/*
 * Applies cell edits from the equipment grid to an Equipment row and tells the grid what to
 * refresh. setFieldValue dispatches on the column's field name. Text fields are stored and the
 * active project view is marked dirty. Numeric and provider fields go through getValue or
 * setEquipmentProvider and then trigger projectCalc. Audit result columns are refused, and unknown
 * fields fall through to EquipmentGetterDataViewer. Each branch returns ROW when the row may have
 * changed, and NONE when the input was refused or equals the current value.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.audit.MateEquipUtil;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.datasource.dataview.EquipmentGetterDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

	public class EquipmentDataViewer
			extends
				EquipmentGetterDataViewer
	{
		/*
		 * (non-Javadoc)
		 * @see
		 * com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer#setFieldValue
		 * (java.lang.Object, java.lang.String, java.lang.Object)
		 */
		@SuppressWarnings("deprecation")
		@Override
		public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element)
		{
			// An empty field name or a null new value is ignored before any cast or string
			// conversion.
			if(StringUtil.isStringEmptyOrNull(fieldName))
				return AbstractDataViewer.RefreshType.NONE;

			if(element == null)
				return AbstractDataViewer.RefreshType.NONE;

			// For rows where MateEquipUtil.isNotSBTypeEquipment is true, these six columns are
			// locked: ROW is returned without anything being written.
			if(MateEquipUtil.isNotSBTypeEquipment(obj))
			{
				// 非设备类型，这些字段不修改
				if("equipCode".equalsIgnoreCase(fieldName) || "price".equalsIgnoreCase(fieldName) || "ctrlPrice".equalsIgnoreCase(fieldName) || "equipPurchase".equalsIgnoreCase(fieldName)
						|| "provider".equalsIgnoreCase(fieldName) || "transFeeRate".equalsIgnoreCase(fieldName))
					return AbstractDataViewer.RefreshType.ROW;
			}

			// The cast assumes every remaining row is an Equipment. The new value is handled as
			// trimmed text, e.g. " 12 " becomes "12".
			Equipment equipment = (Equipment)obj;
			String value = String.valueOf(element).trim();

			if("equipCode".equalsIgnoreCase(fieldName))
			{
				equipment.setDeviceCode(value);
				ProjectViewUtils.setActiveDirty(true);
				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("equipName".equalsIgnoreCase(fieldName))
			{
				equipment.setName(value);
				ProjectViewUtils.setActiveDirty(true);
				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("spec".equalsIgnoreCase(fieldName))
			{
				equipment.setSpec(value);
				ProjectViewUtils.setActiveDirty(true);
				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("unit".equalsIgnoreCase(fieldName))
			{
				equipment.setUnit(value);
				ProjectViewUtils.setActiveDirty(true);
				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("qty".equalsIgnoreCase(fieldName))
			{
				// Unparseable input leaves the quantity untouched, while blank input becomes 0
				// through getValue. The quantity is changed through modifyQty with the inherited
				// costItem, not a plain setter.
				Double qty = getValue(value);
				if(qty == null)
					return AbstractDataViewer.RefreshType.NONE;

				equipment.modifyQty(costItem, qty);
				projectCalc();

				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("price".equalsIgnoreCase(fieldName))
			{
				Double price = getValue(value);
				if(price == null)
					return AbstractDataViewer.RefreshType.NONE;

				equipment.setPrice(price);
				projectCalc();

				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("ctrlPrice".equalsIgnoreCase(fieldName))
			{
				// The control price is only stored and marked dirty; unlike price, it does not
				// trigger projectCalc.
				Double ctrlPrice = getValue(value);
				if(ctrlPrice == null)
					return AbstractDataViewer.RefreshType.NONE;

				equipment.setCtrlPrice(ctrlPrice);
				ProjectViewUtils.setActiveDirty(true);

				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("equipPurchase".equalsIgnoreCase(fieldName))
			{
				// Boolean.valueOf yields true only for "true" in any letter case, so any other
				// text, including blank, clears the flag.
				boolean equipPurchase = Boolean.valueOf(value);
				equipment.setNeedsAddToTotal(equipPurchase);

				projectCalc();

				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("equipmentAudit.needAddToAuditTotal".equalsIgnoreCase(fieldName))
			{
				boolean equipAuditNeedToAddToTotal = Boolean.valueOf(value);
				EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
				if(equipmentAudit == null)
					return AbstractDataViewer.RefreshType.NONE;

				// Work is done only when the flag actually changes, and re-entering the same value
				// returns NONE. If the cost item's audit is a FeeHolderAudit, clearUnchangeableSBF
				// is called before the new flag is stored. The equipment then notifies an audit
				// recalculation and the project is recalculated.
				if(equipmentAudit.isNeedAddToAuditTotal() != equipAuditNeedToAddToTotal)
				{
					IAudit audit = costItem.getAudit();
					if(audit instanceof FeeHolderAudit)
					{
						FeeHolderAudit holderAudit = (FeeHolderAudit)audit;
						holderAudit.clearUnchangeableSBF();
					}

					equipmentAudit.setNeedAddToAuditTotal(equipAuditNeedToAddToTotal);
					// 审核计入合计变化后，通知重新计算审核
					equipment.notifyAuditCalc(IMessage.MsgType.UPMSG_TYPE);
					projectCalc();

					return AbstractDataViewer.RefreshType.ROW;
				}
				else
					return AbstractDataViewer.RefreshType.NONE;
			}
			else if("provider".equalsIgnoreCase(fieldName))
			{
				// Recalculation happens only when setEquipmentProvider reports that a different
				// provider was assigned.
				if(setEquipmentProvider(equipment, value))
				{
					projectCalc();
					return AbstractDataViewer.RefreshType.ROW;
				}
				else
					return AbstractDataViewer.RefreshType.NONE;
			}
			else if("transFeeRate".equalsIgnoreCase(fieldName))
			{
				Double rate = getValue(value);
				if(rate == null)
					return AbstractDataViewer.RefreshType.NONE;

				equipment.setTransFeeRate(rate);
				projectCalc();

				return AbstractDataViewer.RefreshType.ROW;
			}
			else if("equipmentAudit.auditQty".equalsIgnoreCase(fieldName))
			{
				// 审核数量
				return AbstractDataViewer.RefreshType.NONE;
			}
			else if("equipmentAudit.auditPrice".equalsIgnoreCase(fieldName))
			{
				// 审核单价
				return AbstractDataViewer.RefreshType.NONE;
			}
			else if("equipmentAudit.auditTotalPrice".equalsIgnoreCase(fieldName))
			{
				// 审核合价
				return AbstractDataViewer.RefreshType.NONE;
			}
			else if("equipmentAudit.auditProvider".equalsIgnoreCase(fieldName))
			{
				// 审核生产厂家
				return AbstractDataViewer.RefreshType.NONE;
			}
			else if("equipmentAudit.totalDiff".equalsIgnoreCase(fieldName))
			{
				// 合价差（元）
				return AbstractDataViewer.RefreshType.NONE;
			}
			// erp code
			else if("erpCode".equalsIgnoreCase(fieldName))
			{
				// The ERP code, ERP remark and market-price text are compared with
				// StringUtil.sameStr first, so an unchanged value returns NONE. These three fields
				// neither mark the view dirty nor recalculate.
				if(StringUtil.sameStr(equipment.getErpCode(), value))
					return AbstractDataViewer.RefreshType.NONE;
				equipment.setErpCode(value);
				return AbstractDataViewer.RefreshType.ROW;
			}
			// erp备注
			else if("erpRemark".equalsIgnoreCase(fieldName))
			{
				if(StringUtil.sameStr(equipment.getErpRemark(), value))
					return AbstractDataViewer.RefreshType.NONE;
				equipment.setErpRemark(value);
				return AbstractDataViewer.RefreshType.ROW;
			}
			// 市场价信息
			else if("marketPriceInfo".equalsIgnoreCase(fieldName))
			{
				if(StringUtil.sameStr(equipment.getMarketPriceInfo(), value))
					return AbstractDataViewer.RefreshType.NONE;
				equipment.setMarketPriceInfo(value);
				return AbstractDataViewer.RefreshType.ROW;
			}

			// Fields not handled above are passed to EquipmentGetterDataViewer.
			return super.setFieldValue(obj, fieldName, element);
		}

		private boolean setEquipmentProvider(Equipment equipment, String value)
		{
			IProjectParam projectParam = getProjectParam();
			// 文本输入方式
			MateProvider mateProvider = MateProviderUtil.getMateProvider(projectParam, value);

			// The provider is looked up from the typed text through MateProviderUtil and the
			// project parameters. It is replaced only when the lookup returns a provider that is a
			// different instance (compared by reference), and the result tells setFieldValue
			// whether to recalculate.
			if(mateProvider != null && equipment.getProvider() != mateProvider)
			{
				equipment.setProvider(mateProvider);
				return true;
			}

			return false;
		}

		/**
		 * Parses cell text with three outcomes. Blank or null text gives 0. Text that
		 * NumberUtil.isDouble rejects gives null, which callers treat as refusing the edit. Other
		 * text is parsed. Examples: "" gives 0.0, "abc" gives null and "12.5" gives 12.5.
		 */
		protected Double getValue(String value)
		{
			if(StringUtil.isStringEmptyOrNull(value))
				return 0d;
			if(NumberUtil.isDouble(value) == false)
			{
				return null;
			}
			else
				return Double.valueOf(value);
		}

	}
