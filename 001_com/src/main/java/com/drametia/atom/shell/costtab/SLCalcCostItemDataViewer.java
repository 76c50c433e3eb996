/*
 * Data viewer that adds three fields, isZD, xmtz and jsgz, read from and written to a
 * FlatCalcCostItem. A TreeNode is unwrapped to its data first, and any other element or field is
 * passed to the superclass.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * <p>Description: 计算项目视图页面！<p>
 *
 */
public class SLCalcCostItemDataViewer extends CalcCostItemDataViewer {
	public SLCalcCostItemDataViewer() {

	}

	/**
	 * Item codes whose isZD flag cannot be changed, shared by every instance through this static
	 * field.
	 */
	public static List<String> unEditCodes = CollectionUtil.createList("KCSJHZ", "GCQTHJ", "DXWHJ");

	public SLCalcCostItemDataViewer(FlatCostTabMainComposite composite) {
		// Sets the inherited composite field; the no-argument constructor leaves it unset.
		this.composite = composite;
	}

	/**
	 * 返回字段值！
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Object element = obj;
		if (obj instanceof TreeNode) {
			final TreeNode node = (TreeNode) obj;
			element = node.getData();
		}

		if (!(element instanceof FlatCalcCostItem)) {
			return super.getFieldValue(obj, fieldName);
		}

		final FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) element;

		// isZD is returned as a Boolean from isZDItem; xmtz and jsgz are returned as stored.
		if (StringUtil.sameStr(fieldName, "isZD")) {
			return Boolean.valueOf(flatCalcCostItem.isZDItem());
		} else if (StringUtil.sameStr(fieldName, "xmtz")) {
			return flatCalcCostItem.getXMTZ();
		} else if (StringUtil.sameStr(fieldName, "jsgz")) {
			return flatCalcCostItem.getJSGZ();
		}

		return super.getFieldValue(obj, fieldName);
	}

	/**
	 * 设置字段值！
	 */
	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
		Object elementData = obj;
		if (obj instanceof TreeNode) {
			final TreeNode node = (TreeNode) obj;
			elementData = node.getData();
		}

		if (!(elementData instanceof FlatCalcCostItem)) {
			return super.setFieldValue(obj, fieldName, element);
		}

		final FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) elementData;

		// An isZD edit on an item with children, or on a code in unEditCodes, is rejected.
		// Returning ROW only redraws that row, so the old value shows again.
		if (flatCalcCostItem.hasChildren() && StringUtil.sameStr(fieldName, "isZD")) {
			return AbstractDataViewer.RefreshType.ROW;
		}

		if (unEditCodes.contains(flatCalcCostItem.getCode()) && StringUtil.sameStr(fieldName, "isZD")) {
			return AbstractDataViewer.RefreshType.ROW;
		}

		if (StringUtil.sameStr(fieldName, "isZD")) {
			// The value must be a Boolean. The change is notified upward, and also on the audit
			// side while auditing, then the project is recalculated. TABLE is returned because
			// totals in other rows change.
			flatCalcCostItem.setZD((Boolean) element);
			flatCalcCostItem.calcNotify(flatCalcCostItem, IMessage.MsgType.UPMSG_TYPE);
			Project project = getProject(flatCalcCostItem);
			if (project.isInAuditing()) {
				flatCalcCostItem.calcAuditNotify(flatCalcCostItem, IMessage.MsgType.UPMSG_TYPE);
			}

			project.calc();
			return AbstractDataViewer.RefreshType.TABLE;
		} else if (StringUtil.sameStr(fieldName, "xmtz")) {
			// xmtz and jsgz store the string only, with no recalculation, but still ask for a full
			// table refresh.
			flatCalcCostItem.setXMTZ((String) element);
			return AbstractDataViewer.RefreshType.TABLE;
		} else if (StringUtil.sameStr(fieldName, "jsgz")) {
			flatCalcCostItem.setJSGZ((String) element);
			return AbstractDataViewer.RefreshType.TABLE;
		}

		return super.setFieldValue(obj, fieldName, element);
	}
}
