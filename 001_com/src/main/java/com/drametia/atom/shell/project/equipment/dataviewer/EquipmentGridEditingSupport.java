/*
 * Decides, per grid column and row, whether an equipment cell may be edited, which editor it gets,
 * and how typed text is prepared before being stored. canEdit first applies the quota rule from
 * canEditUserEquip. It then locks the audit, total and purchase columns, limits the placeholder
 * row to code and name, and leaves spec, unit and quantity to user equipment. The code editor
 * hands selection to a SelectionDialog whose result goes to the ISelectionDialogReceiver given at
 * construction. That same receiver is how the cost item is found for the quota check.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * 设备列表编辑支持
 */
public class EquipmentGridEditingSupport extends DefaultEditingSupport
{
	private Grid grid;

	private ComboBoxTextCellEditor comboEditorProvider;

	// 打开对话框接口
	private ISelectionDialogReceiver dialogReceiver;

	/**
	 * 编码列编辑器
	 */
	private CellEditor codeCellEditor;

	public EquipmentGridEditingSupport(GridTreeViewer gridTreeViewer, String fieldName, Map<Class<?>, AbstractDataViewer> mapDataViewers, Grid grid, ISelectionDialogReceiver dialogReceiver)
	{
		super(gridTreeViewer, fieldName, mapDataViewers);
		this.grid = grid;
		this.dialogReceiver = dialogReceiver;
	}

	@Override
	public boolean canEdit(Object element)
	{
		// 16、17定额下的用户设备不可编辑
		if(!canEditUserEquip(element))
			return false;

		// 固定不可编辑的字段
		String fieldName = getFieldName();
		if("equipmentAudit.needAddToAuditTotal".equals(fieldName))
		{
			// 计审核计入合计
			return false;
		}
		if("equipmentAudit.needAddToAuditTotal".equals(fieldName))
		{
			// 计审核计入合计
			return false;
		}
		if("equipmentAudit.auditQty".equals(fieldName))
		{
			// 审核数量
			return false;
		}
		else if("equipmentAudit.auditPrice".equals(fieldName))
		{
			// 审核单价
			return false;
		}
		else if("equipmentAudit.auditTotalPrice".equals(fieldName))
		{
			// 审核合价
			return false;
		}
		else if("equipmentAudit.auditProvider".equals(fieldName))
		{
			// 审核生产厂家
			return false;
		}
		else if("equipmentAudit.totalDiff".equals(fieldName))
		{
			// 合价差（元）
			return false;
		}

		// This check runs before the type-based rules below, so none of those rules apply to the
		// placeholder row.
		if(element instanceof GridItemCreator)
		{
			// 模拟项，设备编码/设备名称 可编辑
			if("equipCode".equals(fieldName) || "equipName".equals(fieldName))
				return true;
			return false;
		}

		if("total".equals(fieldName) || "equipPurchase".equals(fieldName))
			return false;

		if("spec".equals(fieldName) || "unit".equals(fieldName) || "qty".equals(fieldName))
		{
			// 规格，单位，数量
			return element instanceof UserEquipment;
		}

		// 其余字段仅用户设备和人材机设备可编辑
		if(element instanceof UserEquipment || element instanceof MateEquipment)
			return true;
		return false;
	}

	/**
	 * 16或17定额下的用户设备（包括模拟行）不可编辑
	 */
	protected boolean canEditUserEquip(Object element)
	{
		boolean isUserEquip = false;
		if(element instanceof UserEquipment || element instanceof GridItemCreator)
		{
			isUserEquip = true;
		}

		if(!isUserEquip)
			return true;

		// When the dialog receiver is not an EquipmentComposite, no cost item is checked and user
		// equipment stays editable. Example: a UserEquipment under a cost item for which
		// CostQuotaUtil.is16Or17CostQuota is true returns false.
		boolean is16Cost = false;
		if(dialogReceiver instanceof EquipmentComposite)
		{
			EquipmentComposite eqp = (EquipmentComposite)dialogReceiver;
			is16Cost = CostQuotaUtil.is16Or17CostQuota(eqp.getCostItem());
		}

		// 16或17定额的用户设备不可编辑
		if(!is16Cost)
			return true;

		return false;
	}

	@Override
	public CellEditor getCellEditor(Object element)
	{
		if("equipName".equals(getFieldName()))
		{
			// 设备名称格式框
			if(element instanceof MateEquipment)
			{
				// MateEquipment names get a read-only text editor, so the cell can be entered but
				// its text cannot be changed.
				return new TextCellEditor(grid, SWT.READ_ONLY);
			}
		}
		if("equipCode".equals(getFieldName()))
		{
			// 模拟添加或者设备编号
			if(element instanceof GridItemCreator || element instanceof UserEquipment)
			{
				// 设备编号可选
				codeCellEditor = new DialogCellEditorEx(gridTreeViewer.getGrid())
				{
					@Override
					protected Object openDialogBox(Control cellEditorWindow)
					{
						// 打开查询对话框
						OperationType type = OperationType.ADD; // 默认为新增
						if(!(element instanceof GridItemCreator))
						{
							type = OperationType.REPLACE;
						}

						SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL, type);
						dialog.setSelectionDialogReceiver(EquipmentGridEditingSupport.this.dialogReceiver);
						dialog.open();

						// Returning null means the editor itself applies no value; the chosen
						// material reaches the grid through the dialog receiver instead.
						return null;
					}
				};
				return codeCellEditor;
			}
		}

		if("provider".equals(getFieldName()) || "equipmentAudit.auditProvider".equals(getFieldName()))
		{
			// The combo editor is created once and reused, but its items are reloaded from the
			// active project on every activation so that provider changes show up.
			String[] mateProvArray = getMateProvArray();
			// 下拉框供应商
			if(comboEditorProvider == null)
			{
				comboEditorProvider = new ComboBoxTextCellEditor(grid, mateProvArray, SWT.READ_ONLY);
			}
			comboEditorProvider.setItems(mateProvArray);
			return comboEditorProvider;
		}

		return super.getCellEditor(element);
	}

	private String[] getMateProvArray()
	{
		// Without an active project there is no provider list, and null is returned.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if(project == null)
			return null;

		IProjectParam projectParam = project.getProjectParam();
		// 显示供应商
		return MateProviderUtil.getShowMatePrivider(projectParam);
	}

	@Override
	public void setValue(Object element, Object value)
	{
		// 处理一下输入异常
		String newValue = ((String)value).replaceAll("　", " ").trim();

		if("equipCode".equals(getFieldName()))
		{
			// 设备编码 合法性检验
			if(StringUtil.isStringEmptyOrNull(newValue))
				return;
			if(!newValue.matches("[\\da-zA-Z-_]+"))
			{
				DialogAssistant.openInfomation(String.format("设备编码【%s】无效", newValue));
				return;
			}
		}
		super.setValue(element, newValue);
	}
}
