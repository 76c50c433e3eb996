/*
 * Adapts report tree rows for a grid so that ticking a checkbox cascades through the tree and
 * keeps a caller-supplied list of selected ReportItem leaves in step. setFieldValue sends Boolean
 * writes of the "checked" field to setDataChecked. setDataChecked marks the node and all its
 * descendants, adds or removes the affected leaves from chkDatas, then re-evaluates the ancestors,
 * in that order. chkDatas is the caller's list and is changed in place, so the caller sees the
 * current selection without copying it back. The keyword provider limits which leaves a group
 * toggle collects, and the grid is consulted when deciding whether a parent counts as fully
 * selected.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IKeyWordProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * <p>Title: ReportDataViewerEx.java</p>
 * <p>Description:关键字查询是的DataViewer</p>
 */
public class ReportDataViewerEx extends EasyDataViewer {
	/** 当前选中的ReportItem列表 */
	private List<ReportItem> chkDatas;

	/** 关键字提供着 */
	private IKeyWordProvider keyProvider;

	/**
	 * Used only by isAllSelect to find the grid row currently showing a node.
	 */
	private Grid grid;

	public ReportDataViewerEx(List<ReportItem> chkDatas, Grid grid, IKeyWordProvider keyProvider) {
		this.chkDatas = chkDatas;
		this.grid = grid;
		this.keyProvider = keyProvider;
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		// Values that are not ReportData return null without reaching the superclass, so no field
		// can be written on other row types.
		if (!(obj instanceof ReportData)) {
			return null;
		}
		ReportData data = (ReportData) obj;
		// Only a Boolean written to "checked" starts the cascade; every other field, or a
		// non-Boolean value, goes to the base viewer.
		if ((element instanceof Boolean) && "checked".equals(fieldName)) {
			// 选中
			return setDataChecked(data, (Boolean) element);
		} else {
			return super.setFieldValue(obj, fieldName, element);
		}
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		// For example, a ReportItem with an empty or null remark shows its type in the remark
		// column instead.
		if ("remark".equals(fieldName) && (obj instanceof ReportItem)) {
			ReportItem rptItem = (ReportItem) obj;
			String remark = rptItem.getRemark();
			// 备注为空时显示类型
			if (StringUtil.isStringEmptyOrNull(remark)) {
				return rptItem.getType();
			}

			return remark;
		}
		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * 对于checkbox的处理,设置节点及其下层节点的选中状态,收集选中的ReportItem,并更新父节点的选中状态
	 * 
	 * @param data
	 * @param checked
	 * @return
	 */
	protected AbstractDataViewer.RefreshType setDataChecked(ReportData data, boolean checked) {

		// 2对于所有下层节点,设置相应的选中状态
		this.setChildrenCheck(data, checked);

		// 3收集或移除相应的ReportItem
		this.collectionChkRptItems(data, checked);

		// 4更新父节点的选中状态
		this.setParentCheck(data, checked);

		// A whole-table refresh is requested because ancestors and descendants may have changed,
		// not just the edited row.
		return RefreshType.TABLE;
	}

	/**
	 * 设置所有下层节点选中/非选中状态,深度优先,左-->右
	 * 
	 * @param data
	 * @param checked
	 */
	public void setChildrenCheck(ReportData data, boolean checked) {
		data.setChecked(checked);
		// An empty node is a leaf and ends the depth-first recursion.
		if (data == null || data.isEmpty()) {
			return;
		}
		for (ReportData reportData : data.getItemList()) {
			reportData.setChecked(checked);
			setChildrenCheck(reportData, checked);
		}
	}

	/**
	 * 收集所有 选中或者去掉选中的ReportItem
	 * 
	 * @param data
	 * @param checked
	 */
	private void collectionChkRptItems(ReportData data, boolean checked) {
		// A group node collects its ReportItem descendants, filtered by the keyword when one is
		// set. For example, unchecking a group while a keyword is active removes only the matching
		// items from chkDatas and leaves the others selected.
		if (!(data instanceof ReportItem)) {
			// 非ReportItem节点时,按关键字收集其下的ReportItem
			String keyWord = this.keyProvider.getKeyWord();
			List<ReportItem> children = null;
			if(StringUtil.isStringEmptyOrNull(keyWord)){
				children = data.getItems(data, ReportItem.class);
			}else{
				children = data.getItems(data, ReportItem.class,keyProvider.getKeyWord());
			}
			if (CollectionUtil.isEmpty(children)) {
				return;
			}
			for (ReportItem reportItem : children) {
				// The contains check keeps chkDatas free of duplicates when the same leaf is
				// reached again under a different group.
				if (!this.chkDatas.contains(reportItem) && checked) {
					// 如果不存在，且选中
					chkDatas.add(reportItem);
				} else if (!checked) {
					chkDatas.remove(reportItem);
				}
			}
		} else {
			// A leaf toggled directly follows the same rule: it is added only if absent and
			// removed on uncheck.
			if (checked && !chkDatas.contains(data)) {
				chkDatas.add((ReportItem) data);
			} else if (!checked) {
				chkDatas.remove(data);
			}
		}
	}

	/**
	 * 父节点选中校验,对于选中改变和非选中的 处理是不一样的，对于选中状态，如果所有子节点都选中则选中父节点，有一个没有选中则不选中;对于非 选中状态，去掉所有已选中父节点的选中
	 * 
	 * @param data
	 * @param checked
	 */
	public void setParentCheck(ReportData data, boolean checked) {
		if (checked) {
			this.setParentSelect(data);
		} else {
			this.setParentUnSelect(data);
		}
	}

	/**
	 * 父节点选择,只有当父节点的所有子节点都选中，则父节点也选中
	 * 
	 * @param data
	 */
	private void setParentSelect(ReportData data) {
		// The root has no parent, which ends the upward recursion.
		if (!data.hasParent()) {
			return;
		}
		ReportData parent = data.getParent();
		// 4.2所有下层都是选中状态则父节点选中
		if (!this.isAllSelect(parent)) {
			return; // 不是全选则不选中父节点
		}
		// The walk climbs one level at a time and stops at the first ancestor whose children are
		// not all checked.
		parent.setChecked(true);
		// 递归父节点
		this.setParentSelect(parent);
	}

	/**
	 * 父节点非选择,去掉所有处于选中状态的上层节点的选中
	 * 
	 * @param data
	 */
	private void setParentUnSelect(ReportData data) {
		// 5跟节点设置不需要选中状态
		if (!data.hasParent()) {
			return;
		}
		// 5.2只有上层节点是选中情况才递归上层
		if (data.getParent().isChecked()) {
			// Unchecking climbs only while ancestors are checked and stops at the first ancestor
			// that is already unchecked.
			data.getParent().setChecked(false);
			this.setParentUnSelect(data.getParent());
		}
	}

	/**
	 * Returns false when the node has no grid row or when the row's child count differs from the
	 * model's size. For example, a model with 5 children whose row shows 3 stays unchecked.
	 * Otherwise every model child must be checked.
	 */
	private boolean isAllSelect(ReportData data) {
		GridItem grdItem = GridUtil.getItemByData(this.grid, data);
		if (grdItem == null) {
			return false;
		}
		// 4.1.1下层是否有等同的子节点
		if (grdItem.getItemCount() != data.size()) {
			return false; // 当前节点没有所有子节点
		}
		for (ReportData child : data.getItemList()) {
			if (child.isChecked() == false) {
				return false;
			}
		}
		return true;
	}

}
