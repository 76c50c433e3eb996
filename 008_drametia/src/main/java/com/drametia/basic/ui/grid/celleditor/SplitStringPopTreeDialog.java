/*
 * Check-tree picker for hierarchical options such as "A.B.C". The options become
 * SplitStringUIModel trees under one select-all root. Nodes whose show text appears in the
 * comma-separated current value are pre-checked. On fetch, the checked nodes that have original
 * text are joined with commas. createDialogArea runs configTreeComposite before setBaseTreeInput
 * so the custom providers replace the defaults before the input is set. Show texts are both
 * written out and matched on reopening, so a selection survives a round trip.
 */
package com.drametia.basic.ui.grid.celleditor;

import com.drametia.support.tools.SplitStringUIModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

/**
 * 以分隔符分级的选项复选树对话框：选项如“A.B.C”按分隔符排成树，全部挂在“全选”下；
 * 勾选的叶子以“,”连接为选择值，打开时按原值（以“,”分隔）勾选。
 */
public class SplitStringPopTreeDialog extends ContainerCheckedPopDialog {

	/** 选项之间的分隔符 */
	protected static final String VALUE_SEPARATOR = ",";

	/** “全选”根节点的文字 */
	protected static final String SELECT_ALL = "全选";

	protected List<String> opts;

	protected String iniValue;

	protected String splitChar;

	public SplitStringPopTreeDialog(Shell parentShell, List<String> opts, String iniValue, String splitChar) {
		super(parentShell);
		this.opts = opts;
		this.iniValue = iniValue;
		// A null or empty split character falls back to ".".
		this.splitChar = splitChar == null || splitChar.length() == 0 ? "." : splitChar;
		// The initial value seeds selectText, which setBaseTreeInput reads for pre-checking.
		this.selectText = iniValue;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		configTreeComposite();
		setBaseTreeInput();
		return control;
	}

	@Override
	protected void configTreeComposite() {
		treeComposite.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof SplitStringUIModel) {
					return ((SplitStringUIModel) element).getShowText();
				}
				return super.getText(element);
			}
		});
		treeComposite.setContentProvider(new CommonContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof SplitStringUIModel) {
					List<SplitStringUIModel> items = ((SplitStringUIModel) parentElement).getItems();
					return items == null ? new Object[0] : items.toArray();
				}
				return super.getChildren(parentElement);
			}

			@Override
			public boolean hasChildren(Object element) {
				return element instanceof SplitStringUIModel && ((SplitStringUIModel) element).hasChildren();
			}
		});
	}

	@Override
	protected void setBaseTreeInput() {
		List<String> texts = new ArrayList<String>();
		if (opts != null) {
			for (String opt : opts) {
				// The prefix gives every option the same SELECT_ALL root: with ".", options "A.B"
				// and "A.C" both start at that root.
				texts.add(SELECT_ALL + splitChar + opt);
			}
		}
		List<SplitStringUIModel> models = SplitStringUIModel.transUIModel(texts, splitChar);
		treeComposite.setInput(models);
		if (models == null || models.isEmpty()) {
			return;
		}
		// Level 2 shows the root and its direct children.
		treeComposite.getTreeViewer().expandToLevel(2);
		if (selectText == null || selectText.length() == 0) {
			return;
		}
		List<SplitStringUIModel> checked = new ArrayList<SplitStringUIModel>();
		String[] values = selectText.split(VALUE_SEPARATOR);
		// Matching starts at the root's children, so the select-all node itself is never
		// pre-checked from the value.
		collect(models.get(0).getItems(), values, checked);
		((CheckboxTreeViewer) treeComposite.getTreeViewer()).setCheckedElements(checked.toArray());
	}

	/**
	 * Depth-first walk that adds every node whose show text equals a trimmed value. A node is
	 * added once even if several values match it. Equal show texts under different parents are all
	 * checked.
	 */
	private void collect(List<SplitStringUIModel> models, String[] values, List<SplitStringUIModel> result) {
		if (models == null) {
			return;
		}
		for (SplitStringUIModel model : models) {
			for (String value : values) {
				if (value.trim().equals(model.getShowText())) {
					result.add(model);
					break;
				}
			}
			collect(model.getItems(), values, result);
		}
	}

	/**
	 * 勾选的项（“全选”等没有原文字的项除外）以“,”连接
	 */
	@Override
	protected void fetchSelValue() {
		super.fetchSelValue();
		StringBuilder sb = new StringBuilder();
		for (Object data : getChkDatas()) {
			if (!(data instanceof SplitStringUIModel)) {
				continue;
			}
			SplitStringUIModel model = (SplitStringUIModel) data;
			if (model.getOrigText() == null || model.getOrigText().length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(VALUE_SEPARATOR);
			}
			sb.append(model.getShowText());
		}
		selectText = sb.toString();
	}
}
