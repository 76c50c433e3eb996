/*
 * Routes cell edits for feature rows so that a TZXM2018 row whose tzbm equals "指标模板" changes the
 * cost item's template instead of storing a value, and a TZXM row whose widget type maps to
 * POP_TREE gets a tree popup editor. Other rows fall through to the parent class. The cost item
 * given to setCostItem is shared state. getInput reads its GCTZ, template changes act on it, and
 * the popup editor preselects its full template name. It should be set before editing starts, or
 * template edits are silently dropped.
 */
package com.drametia.atom.shell.yjba.grid.provider;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.shell.yjba.IYJBAFeatureRefresh;
import com.drametia.atom.shell.yjba.editor.YJBAPopTreeCellEditor;
import com.drametia.atom.shell.yjba17v2_0.FeatureContentEditingSupport;
import com.drametia.mole.bid.helper.TZXMtype;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;

public class FeatureContentEditingSupportEx extends FeatureContentEditingSupport {

	private CostItem costItem;

	public FeatureContentEditingSupportEx(ColumnViewer columnViewer, Composite composite, IYJBAFeatureRefresh panel) {
		super(columnViewer, composite, panel);
	}

	
	public CostItem getCostItem() {
		return costItem;
	}


	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}


	/**
	 * Only the template row of a TZXM2018 is diverted. Every other element, including a plain
	 * TZXM, is stored by the parent.
	 */
	protected void setValue(Object element, Object value) {
		if (!(element instanceof TZXM2018)) {
			super.setValue(element, value);
			return;
		}
		TZXM2018 tzxm = (TZXM2018) element;

		String tzbm = tzxm.getTzbm();
		if (StringUtil.sameStr(tzbm, "指标模板")) {
			dealTempName(tzxm, value);
			return;
		}
		super.setValue(element, value);
	}

	/**
	 * Returns without effect if there is no cost item or the value is null. It also returns if the
	 * selection names the current template. Otherwise it applies the full dotted selection and
	 * redraws.
	 */
	private void dealTempName(TZXM2018 tzxm, Object value) {

		if (costItem == null) {
			return;
		}

		// The editor is expected to hand back a String here. Any other type fails the cast.
		String newValue = (String) value;
		if (newValue == null) {
			return;
		}

		String curTempName = tzxm.getTznr();

		// Compares only the last dotted segment with the current tznr. For example, selecting
		// "A.B.C" while tznr is "C" changes nothing.
		if (StringUtil.sameStr(transTempName(newValue), curTempName)) {
			return;
		}
		
		String[] selTmpNms = newValue.split("\\.");
		if (!CollectionUtil.isEmpty(selTmpNms) && selTmpNms.length >= 2) {
			if (StringUtil.sameStr(selTmpNms[selTmpNms.length - 1], curTempName)) {
				return;
			}
		}

		// The whole dotted path is passed, not the trimmed name. refreshUI follows so the grid
		// shows the features of the new template.
		YJBAHelper.changeTZTemp(costItem, newValue);
		refreshUI();
	}

	/**
	 * Because split takes a regex, the dot is escaped to split on a literal ".". For example,
	 * "X.Y" gives "Y" and "X" stays "X". "A." splits to a single element ["A"], so it is returned
	 * unchanged as "A.".
	 */
	public String transTempName(String newTempName) {
		String[] newTmpNames = newTempName.split("\\.");
		newTempName = CollectionUtil.isEmpty(newTmpNames) || newTmpNames.length <= 1 ? newTempName : newTmpNames[newTmpNames.length - 1];
		return newTempName;
	}


	protected Object getInput() {
		return YJBAHelper.getGCTZ(costItem);
	}

	protected CellEditor getCellEditor(Object element) {
		if (!(element instanceof TZXM)) {
			return super.getCellEditor(element);
		}

		TZXM tzxm = (TZXM) element;
		TZXMtype type = YJBAHelper.getEditType(tzxm.getWidgetType());
		if (type == null) {
			return super.getCellEditor(element);
		}

		if (TZXMtype.POP_TREE == type) {

			// The tree options are the names of the system GCTZ entries fetched with "分部". If
			// there are none, or no names, the parent's editor is used.
			List<GCTZ> fbTZs = YJBAHelper.getSysGCTZs("分部");
			if (CollectionUtil.isEmpty(fbTZs)) {
				return super.getCellEditor(element);
			}

			List<String> opts = CollectionUtil.getFieldList(fbTZs, "name", String.class);
			if (CollectionUtil.isEmpty(opts)) {
				return super.getCellEditor(element);
			}

			String tempName = YJBAHelper.getFullTemplateName(costItem);
			// "." is passed as the path separator, matching the dotted names handled in
			// dealTempName. A null template name becomes "" so the editor always gets a string.
			return new YJBAPopTreeCellEditor(composite, opts, ".", tempName == null ? "" : tempName);
		}

		return super.getCellEditor(element);
	}

}
