/*
 * Editing support for the material name column of the conflict grid. Only combined rows that have
 * children can be edited. The combo offers recoding, the project and clipboard materials with
 * prefixes, and a custom material. setValue maps the chosen text back to a material and a
 * ConflictOption tag on the parent row. dispNames and realNames are filled in getCellEditor and
 * read in setValue, so setValue relies on the editor having been built for the same row.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.atom.shell.util.tableviewer.EditingSupportAdapter;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Composite;

public class ConflictMateNameEdittingSupport extends EditingSupportAdapter {
	private static final String reCodeConflictMate = "重编码冲突材料";
	private static final String projectMatePrefix = "工程材料:";
	private static final String copyMatePrefix = "剪切板材料:";
	private static final String customizeDefine = "自定义材料...";

	private List<String> dispNames;
	private List<String> realNames;
	private EasyDataViewer abstractDataViewer = new EasyDataViewer();

	public ConflictMateNameEdittingSupport(ColumnViewer columnViewer, Composite composite) {
		super(columnViewer, composite);
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof MaterialCombineItem) {
			MaterialCombineItem mci = (MaterialCombineItem) element;
			return mci.hasChildren();
		}
		return false;
	}

	/**
	 * Joins each value to the prefix at the same index, e.g. ["A","B"] gives ["工程材料:A","剪切板材料:B"];
	 * returns the input list when either side is empty.
	 */
	private List<String> fillPreFix(List<String> fieldValus, String[] preFixs) {
		if (CollectionUtil.isEmpty(fieldValus) || CollectionUtil.isEmpty(preFixs)) {
			return fieldValus;
		}
		List<String> fillValuse = new ArrayList<String>();
		for (int i = 0; i < fieldValus.size(); i++) {
			fillValuse.add(i, preFixs[i] + fieldValus.get(i));
		}
		return fillValuse;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (element instanceof MaterialCombineItem && canEdit(element)) {
			ComboBoxTextCellEditor comboBoxTextCellEditor = getComboBoxTextCellEditor();
			MaterialCombineItem item = (MaterialCombineItem) element;
			// Names follow child order; child 0 is the project material and child 1 the clipboard
			// material, matching the row headers.
			realNames = CollectionUtil.extractCollectFieldValues(item.getChildren(), "mate.name", String.class);
			if (realNames.size() == 2) {
				dispNames = fillPreFix(realNames, new String[] { projectMatePrefix, copyMatePrefix });
			}
			// The list is recode first, then the display names, then custom last; two materials
			// give four entries.
			String items[] = new String[dispNames.size() + 2];
			items[0] = reCodeConflictMate;
			for (int i = 1; i < items.length - 1; i++) {
				items[i] = dispNames.get(i - 1);
			}
			items[items.length - 1] = customizeDefine;
			comboBoxTextCellEditor.setItems(items);
			return comboBoxTextCellEditor;
		}
		return super.getCellEditor(element);
	};

	@Override
	protected Object getValue(Object element) {
		return abstractDataViewer.getFieldValue(element, "mate.name");
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (canEdit(element)) {
			MaterialCombineItem item = (MaterialCombineItem) element;
			if (!(value instanceof String)) {
				return;
			}
			String name = (String) value;
			if (StringUtil.isStringEmptyOrNull(name)) {
				DialogAssistant.openInfomation("材料名称不能为空");
				return;
			}
			// Picking the current name changes nothing.
			if (value.equals(item.getName())) {
				return;
			}
			item.setDispCode(null); // 集中展示编码需要修改
			// Child 0 holds the project material and child 1 the clipboard material.
			Material prjMate = ((MaterialCombineItem) item.getItem(0)).getMate();
			Material clipMate = ((MaterialCombineItem) item.getItem(1)).getMate();
			if (reCodeConflictMate.equals(name)) {
				item.setMate(CopyNPasteHandler.getPasteMateHandler().genRecodeMate(clipMate));
				item.setTag(ClipBoardOptionContext.ConflictOption.RECODE.ordinal());
			} else if (dispNames.contains(name) || realNames.contains(name)) {
				int index = dispNames.indexOf(name);
				if (index < 0) {
					index = realNames.indexOf(name);
				}
				if (index == 0) {
					item.setTag(ClipBoardOptionContext.ConflictOption.DES.ordinal());
					item.setMate(prjMate);
				} else {
					item.setTag(ClipBoardOptionContext.ConflictOption.SRC.ordinal());
					item.setMate(clipMate);
				}
			} else {
				// Any other text, including the custom entry, builds a user material from the
				// project material; the typed text is not passed to it here.
				item.setMate(CopyNPasteHandler.getPasteMateHandler().genUserMate(prjMate));
				item.setTag(ClipBoardOptionContext.ConflictOption.USER.ordinal());
			}
			// The whole grid is refreshed so the text lines and row headers follow the new choice.
			GridUtil.refreshGrid((GridTreeViewer) getViewer());
		}
	}
}
