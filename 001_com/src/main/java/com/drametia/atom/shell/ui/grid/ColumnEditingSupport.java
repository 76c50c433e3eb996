/*
 * Wraps a column's original editing support so the column can be locked or unlocked, and adds
 * per-row rules that refuse edits whatever the column state. Value, cell editor and editor
 * initialisation calls go to the wrapped DefaultEditingSupport or DecorateEditingSuppport. canEdit
 * first applies the row checks (listing lock, reverse-linked data, market price, material locks)
 * and only then the column state. Wrapping an existing ColumnEditingSupport unwraps it first, so
 * repeated toggles keep one wrapper around the first delegate.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DecorateEditingSuppport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 列编辑控制支持
 */
public class ColumnEditingSupport extends EditingSupport {
	// 重视图配置中心编辑控制对象
	private EditingSupport editingSupport = null;
	// 列的编辑状态
	private boolean isEditable;
	/**
	 * True when this wrapper replaced an earlier one, i.e. not the first toggle; canEdit uses it
	 * to decide whether the delegate may still veto a row.
	 */
	private boolean isColumnEditingSupport = false;

	// 列名称
	private String fieldName;

	public ColumnEditingSupport(GridTreeViewer gridTreeViewer, EditingSupport editingSupport, boolean isEditable, String fieldName) {
		super(gridTreeViewer);
		// 取反
		this.isEditable = !isEditable;
		this.fieldName = fieldName;

		// 获取重视图配置中心对象
		this.editingSupport = editingSupport;
		// 当不是第一次锁定的时候，其编辑控件已经是ColumnEditingSupport的对象了
		if (editingSupport instanceof ColumnEditingSupport) {
			ColumnEditingSupport columnEditingSupport = (ColumnEditingSupport) editingSupport;
			isColumnEditingSupport = true;
			// 其编辑控制支持对象应该是重视图配置中心的编辑控件
			this.editingSupport = columnEditingSupport.getEditingSupport();

		}
	}

	/**
	 * Same as the other constructor but leaves fieldName null, so the marketPrice and qty checks
	 * in canEdit never match.
	 */
	public ColumnEditingSupport(GridTreeViewer gridTreeViewer, EditingSupport editingSupport, boolean isEditable) {
		super(gridTreeViewer);
		// 取反
		this.isEditable = !isEditable;

		// 获取重视图配置中心对象
		this.editingSupport = editingSupport;
		// 当不是第一次锁定的时候，其编辑控件已经是ColumnEditingSupport的对象了
		if (editingSupport instanceof ColumnEditingSupport) {
			ColumnEditingSupport columnEditingSupport = (ColumnEditingSupport) editingSupport;
			isColumnEditingSupport = true;
			// 其编辑控制支持对象应该是重视图配置中心的编辑控件
			this.editingSupport = columnEditingSupport.getEditingSupport();

		}
	}

	/**
	 * 获取列的内容值
	 */
	@Override
	protected Object getValue(Object element) {
		// Only a DefaultEditingSupport or DecorateEditingSuppport delegate supplies values. Any
		// other delegate gets null here, and setValue drops the value.
		if (editingSupport instanceof DefaultEditingSupport) {
			DefaultEditingSupport defaultEditingSupport = (DefaultEditingSupport) editingSupport;
			return defaultEditingSupport.getValue(element);
		} else if (editingSupport instanceof DecorateEditingSuppport) {
			return ((DecorateEditingSuppport) editingSupport).getValue(element);
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (editingSupport instanceof DefaultEditingSupport) {
			DefaultEditingSupport defaultEditingSupport = (DefaultEditingSupport) editingSupport;
			defaultEditingSupport.setValue(element, value);
		} else if (editingSupport instanceof DecorateEditingSuppport) {
			((DecorateEditingSuppport) editingSupport).setValue(element, value);
		}
	}

	@Override
	public boolean canEdit(Object element) {
		//已锁定则不允许编辑
		if (element instanceof Listing && CheckCellEditable.isListingLock(element)) {
			return false;
		}
		//若数据为反联，则不允许编辑
		if (ReverseCLFUtil.isReverseMate(element)) {
			return false;
		}
		// 若修改市价，且人材机已锁定、单位为%或为已有组成内容的J类人材机，则不允许编辑市价
		if ("marketPrice".equals(fieldName)) {
			// The material comes from the row itself or from a Content row; any other element
			// leaves it null, which canNotEditMatePrice treats as editable.
			Material material = null;
			if (element instanceof Content) {
				Content content = (Content) element;
				material = content.getMaterial();
			}
			if (element instanceof Material) {
				material = (Material) element;
			}
			if (canNotEditMatePrice(material)) {
				return false;
			}
		}
		//已锁定名称/规格/单位，则不允许编辑
		if (element instanceof Material && ((Material) element).isMainLocked() && (StringUtil.sameStr("name", fieldName) || StringUtil.sameStr("mspec", fieldName) || StringUtil.sameStr("calcUnit", fieldName))) {
			return false;
		}
		//已锁定人材机类型，则不允许编辑
		if (StringUtil.sameStr("RCJType", fieldName) && element instanceof Material && ((Material) element).isRcjLocked()) {
			return false;
		}
		//已锁定供应商，则不允许编辑
		if (StringUtil.sameStr("mateProvName", fieldName) && element instanceof Material && ((Material) element).isProvLocked()) {
			return false;
		}
		//已锁定名称/规格/单位，则不允许编辑
		if (element instanceof Content && ((Content) element).getMaterial().isMainLocked() && (StringUtil.sameStr("name", fieldName) || StringUtil.sameStr("mspec", fieldName) || StringUtil.sameStr("calcUnit", fieldName))) {
			return false;
		}
		//已锁定人材机类型，则不允许编辑
		if (StringUtil.sameStr("RCJType", fieldName) && element instanceof Content && ((Content) element).getMaterial().isRcjLocked()) {
			return false;
		}
		//已锁定供应商，则不允许编辑
		if (StringUtil.sameStr("mateProvName", fieldName) && element instanceof Content && ((Content) element).getMaterial().isProvLocked()) {
			return false;
		}
		//已锁定数量，则不允许编辑
		if (element instanceof Content && ((Content) element).getMaterial().isQtyLocked() && "qty".equals(fieldName)) {
			return false;
		}
		// 第一次编辑修改的列editable状态与实际是相反的
		if (isColumnEditingSupport) {
			// After a repeat toggle a DecorateEditingSuppport delegate may still veto a row; with
			// any other delegate the column state alone decides.
			if (editingSupport instanceof DecorateEditingSuppport) {
				return isEditable && ((DecorateEditingSuppport) editingSupport).canEdit(element);
			} else {
				return isEditable;
			}
		} else {
			if (editingSupport instanceof DefaultEditingSupport) {
				// 锁定
				DefaultEditingSupport defaultEditingSupport = (DefaultEditingSupport) editingSupport;
				// On a first toggle a locked column is read-only; an unlocked one follows the
				// delegate's own answer for this row. The stored column state is left unchanged.
				return isEditable && defaultEditingSupport.canEdit(element);
			}
			// Delegates other than DefaultEditingSupport cannot veto on a first toggle.
			return isEditable;
		}
	}

	/**
	 * 人材机已锁定、单位为%或为已有组成内容的J类人材机时不可编辑市价
	 * 
	 * @param material
	 * @return 不可编辑时为true
	 */
	private boolean canNotEditMatePrice(Material material) {
		// && binds tighter than ||, so content only matters for J type: a J material with content
		// is refused and one without stays editable, while any locked material or one with unit %
		// is refused.
		if (material != null && (material.isLocked() || "%".equals(material.getCalcUnit()) || "J".equals(material.getRCJType()) && material.hasContent())) {
			return true;
		}
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (editingSupport instanceof DefaultEditingSupport) {
			DefaultEditingSupport defaultEditingSupport = (DefaultEditingSupport) editingSupport;
			return defaultEditingSupport.getCellEditor(element);
		} else if (editingSupport instanceof DecorateEditingSuppport) {
			return ((DecorateEditingSuppport) editingSupport).getCellEditor(element);
		}
		return null;
	}

	@Override
	protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		// DecorateEditingSuppport is tested before DefaultEditingSupport here, the reverse of the
		// other forwarders; other delegates get the base EditingSupport behaviour.
		if (editingSupport instanceof DecorateEditingSuppport) {
			((DecorateEditingSuppport) editingSupport).initializeCellEditorValue(cellEditor, cell);
		} else if (editingSupport instanceof DefaultEditingSupport) {
			((DefaultEditingSupport) editingSupport).initializeCellEditorValue(cellEditor, cell);
		} else {
			super.initializeCellEditorValue(cellEditor, cell);
		}
	}

	public EditingSupport getEditingSupport() {
		return editingSupport;
	}

	/**
	 * Replacing the delegate changes where getValue, setValue, getCellEditor,
	 * initializeCellEditorValue and canEdit forward.
	 */
	public void setEditingSupport(EditingSupport editingSupport) {
		this.editingSupport = editingSupport;
	}

	/**
	 * Returns the stored, already inverted state, i.e. the column state after this toggle.
	 */
	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

}
