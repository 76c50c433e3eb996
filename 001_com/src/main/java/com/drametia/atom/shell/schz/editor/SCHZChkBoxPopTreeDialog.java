/*
 * Popup dialog that shows option strings as a checkbox tree and joins the checked nodes into a
 * comma-separated string. When the dialog area is built, the options get a shared root prefix, are
 * split into SplitStringUIModel nodes on the separator and become the tree input. Nodes named in
 * the initial value start out checked.
 */
package com.drametia.atom.shell.schz.editor;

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

public class SCHZChkBoxPopTreeDialog extends ContainerCheckedPopDialog {
	
	protected List<String> opts;
	
	protected String splitChar;
	

	public List<String> getOpts() {
		return opts;
	}

	/**
	 * Options and the separator are read only when the dialog area is built, so changing them
	 * later does not rebuild an open tree.
	 */
	public void setOpts(List<String> opts) {
		this.opts = opts;
	}

	public String getSplitChar() {
		return splitChar;
	}

	public void setSplitChar(String splitChar) {
		this.splitChar = splitChar;
	}

	/**
	 * A null or empty separator falls back to "."; iniValue becomes the initial selectText.
	 */
	public SCHZChkBoxPopTreeDialog(Shell parentShell,List<String> opts,String iniValue,String splitChar) {
		super(parentShell);
		this.opts = opts;
		this.selectText = iniValue;
		if(StringUtil.isStringEmptyOrNull(splitChar))
			this.splitChar = ".";
		else
			this.splitChar = splitChar;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		// Providers are installed before setBaseTreeInput sets the input, so the tree is built
		// with them.
		Control control = super.createDialogArea(parent);
		configTreeComposite();
		setBaseTreeInput();
		return control;
	}
	
	
	protected void configTreeComposite(){
		treeComposite.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if(element instanceof SplitStringUIModel){
					SplitStringUIModel items = (SplitStringUIModel) element;
					return items.getShowText();
				}
				return super.getText(element);
			}
		});
		
		treeComposite.setContentProvider(new CommonContentProvider(){
			@Override
			public Object[] getChildren(Object parentElement) {
				if(parentElement instanceof SplitStringUIModel){
					SplitStringUIModel parent = (SplitStringUIModel)parentElement;
					List<SplitStringUIModel> items = parent.getItems();
					return items.toArray(new Object[0]);
				}
				return super.getChildren(parentElement);
			}

			@Override
			public boolean hasChildren(Object element) {
				if(element instanceof SplitStringUIModel){
					SplitStringUIModel suiModel = (SplitStringUIModel) element;
					if(suiModel.hasChildren())
						return true;
				}
				return false;
			}

			@Override
			public Object[] getElements(Object input) {
				return super.getElements(input);
			}
			
		});
		
	}
	
	// Prefixes every option with a common "select all" root node
	 private List<String> tranceOpts(List<String> opts,String splitChar){
			if(CollectionUtil.isEmpty(opts))
				return opts;
			List<String> result = new ArrayList<>();
			for(String opt : opts){
				// For example, options A and B with separator "." become "全选.A" and "全选.B".
				result.add("全选"+splitChar+opt);
			}
			return result;
	 }
	
	
	protected void setBaseTreeInput(){
		List<SplitStringUIModel> transUIModel = SplitStringUIModel.transUIModel(tranceOpts(opts,splitChar), splitChar);
		treeComposite.setInput(transUIModel);
		// With no initial value or no nodes, the tree is shown with nothing checked.
		if(StringUtil.isStringEmptyOrNull(selectText))
			return;
		if(CollectionUtil.isEmpty(transUIModel))
			return;
		ContainerCheckedTreeViewer tvOption = (ContainerCheckedTreeViewer) (Object) treeComposite.getTreeViewer();
		// Initial checks are looked up only among the children of the first top-level node.
		SplitStringUIModel splitStringUIModel = transUIModel.get(0);
		List<SplitStringUIModel> findItems = splitStringUIModel.getItems();
		List<SplitStringUIModel> iniChkItems = getIniUIModel(findItems);
		if(CollectionUtil.isEmpty(iniChkItems))
			return;
		tvOption.setCheckedElements(iniChkItems.toArray());
		
	}
	
	@Override
	protected void fetchSelValue(){
		super.fetchSelValue();
		Object[] chkDatas = getChkDatas();
		if(CollectionUtil.isEmpty(chkDatas))
			return;
		for(Object trData: chkDatas){
			if(trData instanceof SplitStringUIModel){
				SplitStringUIModel uiModel =  (SplitStringUIModel) trData;
				if(StringUtil.isStringEmptyOrNull(uiModel.getOrigText()))
					continue;
				// Each match adds a leading comma. For example, if selectText is empty after the
				// base call and nodes A and B are checked, it becomes ",A,B", and the substring(1)
				// below leaves "A,B".
				selectText = selectText+ "," +uiModel.getShowText();
			}
		}
		if(!StringUtil.isStringEmptyOrNull(selectText))
			selectText = selectText.substring(1);
	}
	
	protected List<SplitStringUIModel> getIniUIModel(List<SplitStringUIModel> findUIModels){
		if(StringUtil.isStringEmptyOrNull(selectText))
			return null;
		if(CollectionUtil.isEmpty(findUIModels))
			return null;
		// The initial value is split on commas, the same separator fetchSelValue joins with.
		String[] splits = selectText.split("\\,");
		if(CollectionUtil.isEmpty(splits))
			return null;
		List<SplitStringUIModel> items = new ArrayList<>();
		findSplitUIModel(items,findUIModels,splits);
		return items;
	}
	
	protected void findSplitUIModel(List<SplitStringUIModel> items,List<SplitStringUIModel> transUIModel,String[] splits){
		// For each value, the first node on this level whose show text matches is added. Unmatched
		// values are skipped, a repeated value adds its node again, and nested nodes are not
		// searched.
		for(String split:splits)
			for(SplitStringUIModel model : transUIModel){
				if(StringUtil.sameStr(model.getShowText(), split)){
					items.add(model);
					break;
				}
			}
	}

	
}
