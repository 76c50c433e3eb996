/*
 * Shows a pop-up dialog with a check-box tree for choosing several options. Each option is
 * prefixed with "全选" plus the split character, so that every option shares the same leading
 * segment. SplitStringUIModel.transUIModel then turns these paths into tree models. When the
 * dialog area is built, the label and content providers are configured, the input is set, and
 * nodes matching the comma-separated initial text are checked. When the selection is fetched, the
 * show texts of the checked nodes are joined with commas into selectText.
 */
package com.drametia.atom.shell.yjba.editor;

import com.drametia.basic.ui.grid.celleditor.ContainerCheckedPopDialog;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.SplitStringUIModel;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * 工程特征内容树多选弹出窗口
 *
 */
public class YJBAChkBoxPopTreeDialog extends ContainerCheckedPopDialog {

	protected List<String> opts;
	protected String splitChar;

	public List<String> getOpts() {
		return opts;
	}

	public void setOpts(List<String> opts) {
		this.opts = opts;
	}

	public String getSplitChar() {
		return splitChar;
	}

	public void setSplitChar(String splitChar) {
		this.splitChar = splitChar;
	}

	public YJBAChkBoxPopTreeDialog(Shell parentShell, List<String> opts, String iniValue, String splitChar) {
		super(parentShell);
		this.opts = opts;
		selectText = iniValue;
		// A null or empty split character falls back to ".", both for building the option paths
		// and for splitting them into models.
		if (StringUtil.isStringEmptyOrNull(splitChar)) {
			this.splitChar = ".";
		} else {
			this.splitChar = splitChar;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		configTreeComposite();
		setBaseTreeInput();
		return control;
	}

	/**
	 * 配置 Tree 的显示和提示
	 */
	protected void configTreeComposite() {
		treeComposite.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Only SplitStringUIModel elements show their split text. Any other element gets
				// the default label.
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
					return items.toArray(new Object[0]);
				}
				return super.getChildren(parentElement);
			}

			@Override
			public boolean hasChildren(Object element) {
				// Only a SplitStringUIModel that reports children can expand. Every other element
				// is shown as a leaf.
				if (element instanceof SplitStringUIModel) {
					if (((SplitStringUIModel) element).hasChildren()) {
						return true;
					}
				}
				return false;
			}
			
			public Object[] getElements(Object input) {
				return super.getElements(input);
			}
		});
	}

	private List<String> tranceOpts(List<String> opts, String splitChar) {
		// A null or empty list is returned as it is. Otherwise ["A","B"] with split "." becomes
		// ["全选.A","全選.B"] in the form "全选.A" and "全选.B".
		if (CollectionUtil.isEmpty(opts)) {
			return opts;
		}
		List<String> result = new ArrayList<String>();
		for (String opt : opts) {
			result.add("全选" + splitChar + opt);
		}
		return result;
	}

	/**
	 * 设置待选项数据
	 */
	protected void setBaseTreeInput() {
		List<SplitStringUIModel> transUIModel = SplitStringUIModel.transUIModel(tranceOpts(opts, splitChar), splitChar);
		treeComposite.setInput(transUIModel);
		// The input is set before these early returns, so the tree is still filled when there is
		// no initial text to check.
		if (StringUtil.isStringEmptyOrNull(selectText)) {
			return;
		}
		if (CollectionUtil.isEmpty(transUIModel)) {
			return;
		}
		ContainerCheckedTreeViewer tvOption = (ContainerCheckedTreeViewer) treeComposite.getTreeViewer();
		// Initial checks are looked for only among the children of the first root model, which is
		// the shared 全选 node.
		List<SplitStringUIModel> findItems = transUIModel.get(0).getItems();
		List<SplitStringUIModel> iniChkItems = getIniUIModel(findItems);
		if (CollectionUtil.isEmpty(iniChkItems)) {
			return;
		}
		tvOption.setCheckedElements(iniChkItems.toArray());
	}

	/**
	 * 获取选择值
	 */
	@Override
	protected void fetchSelValue() {
		super.fetchSelValue();
		Object[] chkDatas = getChkDatas();
		if (CollectionUtil.isEmpty(chkDatas)) {
			return;
		}
		// Each checked model adds "," plus its show text. Starting from an empty selectText,
		// checking A and B gives ",A,B", and the substring below trims this to "A,B".
		for (Object trData : chkDatas) {
			if (trData instanceof SplitStringUIModel) {
				SplitStringUIModel uiModel = (SplitStringUIModel) trData;
				if (StringUtil.isStringEmptyOrNull(uiModel.getOrigText())) { // 因为全选项的缘故导致数据源文本为空的未选项
					continue;
				}
				selectText = selectText + "," + uiModel.getShowText();
			}
		}
		if (StringUtil.isStringEmptyOrNull(selectText)) {
			return;
		}
		selectText = selectText.substring(1); // 去掉开头的 ,
	}

	/**
	 * 根据初始化字符个体在界面显示上有哪些
	 * @param findUIModels
	 * @return
	 */
	protected List<SplitStringUIModel> getIniUIModel(List<SplitStringUIModel> findUIModels) {
		// Returns null rather than an empty list when there is no initial text, no model to
		// search, or no split piece. The caller treats null and empty the same way.
		if (StringUtil.isStringEmptyOrNull(selectText)) {
			return null;
		}
		if (CollectionUtil.isEmpty(findUIModels)) {
			return null;
		}
		String[] splits = selectText.split("\\,");
		if (CollectionUtil.isEmpty(splits)) {
			return null;
		}
		List<SplitStringUIModel> items = new ArrayList<>();
		findSplitUIModel(items, findUIModels, splits, 0);
		return items;
	}

	protected void findSplitUIModel(List<SplitStringUIModel> items, List<SplitStringUIModel> transUIModel,
			String[] splits, int index) {
		// Walks the models once, in tree order, and moves to the next split piece only after a
		// match. So the pieces must appear in the same order as the tree, and only one level is
		// searched. With models [A,B,C] and pieces ["C","A"], only C is checked. The walk stops
		// early once every piece has been matched.
		for (SplitStringUIModel model : transUIModel) {
			if (StringUtil.sameStr(model.getShowText(), splits[index]) == false) {
				continue;
			}
			items.add(model);
			index++;
			if (index >= splits.length) {
				return;
			}
		}
	}
}
