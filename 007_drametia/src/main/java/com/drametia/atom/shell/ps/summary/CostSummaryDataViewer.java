/*
 * Supplies cells for the cost summary grid over projects, sub-projects, unit projects and spec
 * listings. getFieldValue tries its sources in a fixed order: summary values, history columns, the
 * display number, five totals from the item's result value set, progress-settlement fields, and
 * finally the inherited reader. Display numbers are 1-based positions among the owner's children.
 * Edits are not stored.
 */
package com.drametia.atom.shell.ps.summary;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.datasource.dataview.PSBaseItemGetterHelper;
import com.drametia.support.tools.StringUtil;

public class CostSummaryDataViewer extends PSHistorySupportDataViewer {
	private final static String HISFIELDTEMP = "%d->%s";

	/**
	 * Builds history field names in the form that getHisFiledValue splits. For example, index 3
	 * and field hj give "3->hj".
	 */
	public static String genHisFieldName(int index, String fieldName) {
		return String.format(HISFIELDTEMP, index, fieldName);
	}

	/**
	 * Returns the 1-based position of the SubProject found by getOwnerItemByClass among its
	 * owner's children, or 0 if there is none. The owner is cast to CostItem.
	 */
	private int getSubProjectIndex(BaseItem item) {
		BaseItem subPrj = item.getOwnerItemByClass(SubProject.class);
		if (subPrj instanceof SubProject) {
			return ((CostItem) subPrj.getOwner()).indexOf(subPrj) + 1;
		}
		return 0;
	}

	/**
	 * Same scheme as getSubProjectIndex, for the enclosing UnitProject.
	 */
	private int getUnitProjectIndex(BaseItem item) {
		BaseItem unitPrj = item.getOwnerItemByClass(UnitProject.class);
		if (unitPrj instanceof UnitProject) {
			return ((CostItem) unitPrj.getOwner()).indexOf(unitPrj) + 1;
		}
		return 0;
	}

	/**
	 * Same scheme again, for the enclosing SpecListing.
	 */
	private int getSpeclistingIndex(BaseItem item) {
		BaseItem specPrj = item.getOwnerItemByClass(SpecListing.class);
		if (specPrj instanceof SpecListing) {
			return ((CostItem) specPrj.getOwner()).indexOf(specPrj) + 1;
		}
		return 0;
	}

	/**
	 * A unit project is numbered "sub.unit" when the detail view's selection is a Project, so the
	 * second unit of the first sub-project shows "1.2". Otherwise it shows only the unit index.
	 * Types with no rule here give null.
	 */
	private String getDispNo(BaseItem item) {
		if (item instanceof UnitProject) {
			CostItem selectedItem = ProjectDetailViewUtil.getProjectDetailView().getSelectedItem();
			if (selectedItem instanceof Project) {
				return String.format("%s.%s", getSubProjectIndex(item), getUnitProjectIndex(item));
			}
			return String.valueOf(getUnitProjectIndex(item));
		} else if (item instanceof SubProject) {
			return String.valueOf(getSubProjectIndex(item));
		} else if (item instanceof SpecListing) {
			return String.valueOf(getSpeclistingIndex(item));
		}
		return null;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			obj = node.getData();

		}

		// The order matters. When several sources know a field, the first one that returns
		// non-null wins.
		Double summFieldValue = PSBaseItemGetterHelper.getSummFieldValue(this,
				obj, fieldName);
		if (summFieldValue != null) {
			return summFieldValue;
		}

		Double hisValue = getHisFiledValue(obj, fieldName);

		if (hisValue != null) {
			return hisValue;
		}

		// The "no" column is computed on the fly, not read from the item.
		if (StringUtil.sameStr(fieldName, "no")) {
			return getDispNo((BaseItem) obj);
		}

		// This branch and the four after it map a column name to a result value set key and return
		// the formatted value. They apply only to CostItem rows.
		if (StringUtil.sameStr(fieldName, "rgJcTotal")
				&& obj instanceof CostItem) {
			CostItem costItem = (CostItem) obj;

			return ValueSetUtil.getFormatValue("RGJCHJ",
					costItem.getResultValueSet());
		}

		if (StringUtil.sameStr(fieldName, "clJcTotal")
				&& obj instanceof CostItem) {
			CostItem costItem = (CostItem) obj;

			return ValueSetUtil.getFormatValue("CLJCHJ",
					costItem.getResultValueSet());
		}

		if (StringUtil.sameStr(fieldName, "aqwmsgfJcTotal")
				&& obj instanceof CostItem) {
			CostItem costItem = (CostItem) obj;

			return ValueSetUtil.getFormatValue("AQWMSGFJCHZ",
					costItem.getResultValueSet());
		}

		if (StringUtil.sameStr(fieldName, "aqwmsgf")
				&& obj instanceof CostItem) {
			CostItem costItem = (CostItem) obj;

			return ValueSetUtil.getFormatValue("AQWMSGF",
					costItem.getResultValueSet());
		}

		if (StringUtil.sameStr(fieldName, "fxhj")
				&& obj instanceof CostItem) {
			CostItem costItem = (CostItem) obj;

			return ValueSetUtil.getFormatValue("FXHJ",
					costItem.getResultValueSet());
		}

		// Reached only when nothing above matched. A null result here falls through to the
		// inherited reader.
		Object psValue = PSBaseItemGetterHelper.getPSFieldValue(this,
				(BaseItem) obj, fieldName);
		if (psValue != null) {
			return psValue;
		}

		return super.getFieldValue(obj, fieldName);
	}

	@Override
	public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {

		// Edits are dropped and only a row refresh is asked for.
		return AbstractDataViewer.RefreshType.ROW;
	}

	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		return getFieldValue(obj, fieldName);
	}

}
