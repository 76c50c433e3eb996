/*
 * Shows a popup tree for choosing a spec and one of its options, and turns the choice into a text
 * value. The top-level nodes are the entries of specNameMap, which the constructor fills. The
 * child nodes are OptionOperate lists that the content provider loads for each entry on demand and
 * stores in cache. createDialogArea first installs the label and content providers, then sets the
 * input, expands every node and preselects the defaults. fetchSelValue reads the first selected
 * item: a top-level node yields its display name, and a child yields the parent key and the child
 * label joined by a tilde.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.editingsupport;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.command.speclisting.SetYGTypeCommand;
import com.drametia.atom.shell.falleffective.model.CGJXHelp;
import com.drametia.basic.ui.grid.celleditor.TreePopDialog;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class YGTypeTreePopDialog extends TreePopDialog{
	/**
	 * Maps spec code to display name; its insertion order is the top-level order in the tree.
	 */
	private Map<String,String> specNameMap=new LinkedHashMap<String,String>(); 
	private String defQuotaDBCode;
	private String defOptionName;
	/**
	 * Holds the children of each top-level entry and is filled by getChildren; setBaseTreeInput
	 * reads it to find the default option, so it only holds entries whose children have already
	 * been requested.
	 */
	private Map<Entry,List> cache=new HashMap<Entry,List>();
	public YGTypeTreePopDialog(Shell parentShell,Object element,String defQuotaDBCode,String defOptionName){
		super(parentShell);  
		this.defQuotaDBCode=defQuotaDBCode;  
		this.defOptionName=defOptionName;  
		// A Quota limits the tree to its own quota definition; any other element gets the whole
		// supported map.
		if(element instanceof Quota){
			String dbCode=((Quota) element).getQuotaDef(); 
			String dbName=QuotaDefSingleton.getQuotaDBName(dbCode);
			specNameMap.put(dbCode, dbName); 
		}else {
			specNameMap.putAll(SetYGTypeCommand.getSupportSpecNameMap());  
		}
		// The empty-key entry is inserted after the spec entries, and the LinkedHashMap keeps that
		// order for the tree.
		specNameMap.put("", "取消檐高");
	}
	protected void fetchSelValue(){
		// Reset first so that a disposed tree or an empty selection leaves an empty value.
		selectText=""; 
		if(treeComposite==null||treeComposite.isDisposed())return;
		TreeViewer tv=treeComposite.getTreeViewer();
		Tree tr=tv.getTree();
		TreeItem[] selection=tr.getSelection();
		if(CollectionUtil.isEmpty(selection))return;
		TreeItem treeItem=selection[0];
		if(treeItem.getData() instanceof Entry){
			//顶层选中 返回名称
			selectText=((Entry)treeItem.getData()).getValue().toString(); 
			return;
		}
		
		TreeItem tiQuotaDB=treeItem.getParentItem(); 
		if(tiQuotaDB==null)return; 
		// For a parent entry with key A and a child labelled B, the value is A~B; here the key is
		// used, not the display name returned for a top-level pick.
		selectText=new StringBuilder().append(((Entry)tiQuotaDB.getData()).getKey().toString())
				.append("~").append(treeItem.getText()).toString();
	}
	public String getValue(){  
		return super.getValue();
	}
	
	 protected Control createDialogArea(Composite parent) {
		 	Control control=super.createDialogArea(parent); 
			configTreeComposite();
			setBaseTreeInput();
			return control;
	 }
	 protected void setBaseTreeInput(){
		 	treeComposite.setInput(specNameMap.entrySet().toArray());
		 	// Expanding all nodes makes the viewer call getChildren for each entry, which fills
		 	// cache; the default lookup below depends on that.
		 	treeComposite.getTreeViewer().expandAll();
		 	if(StringUtil.isStringEmptyOrNull(defQuotaDBCode)
		 			||StringUtil.isStringEmptyOrNull(defQuotaDBCode)
		 			)return;
		 	Entry specEntry=specNameMap.entrySet().stream().filter(e->{
		 		return StringUtil.sameStr(defQuotaDBCode, e.getKey());
		 	}).findFirst().orElse(null);
		 	if(specEntry==null)return;
		 	List optOprs=cache.get(specEntry);
		 	if(optOprs==null)return;
		 	Object optOpr=optOprs.stream().filter(e->{
		 		return StringUtil.sameStr(defOptionName, ((OptionOperate)e).getOption().getOptionName());
		 	}).findFirst().orElse(null);
		 	// The initial selection is a path: the spec entry first, then its option.
		 	treeComposite.setIniSelection(new Object[]{specEntry,optOpr}); 
	 }
	 protected void configTreeComposite(){
		 	treeComposite.setLabelProvider(new ColumnLabelProvider(){
				public String getText(Object element){
					if(element instanceof OptionOperate){
						return ((OptionOperate)element).getOption().getOptionName(); 						
					}else if(element instanceof Entry){
						return ((Entry)element).getValue().toString();
					}else {
						return super.getText(element);
					}
				}
			});
		 	treeComposite.setContentProvider(new CommonContentProvider(){
				 public Object[] getChildren(Object parentElement) {
					 // A cached list is returned directly, so each entry's non-empty option list
					 // is fetched from CGJXHelp at most once per dialog.
					 if(cache.containsKey(parentElement)){
						 return cache.get(parentElement).toArray();
					 }
					if(parentElement instanceof Entry){
						Entry entry=(Entry) parentElement;
						List<OptionOperate> optOprs=CGJXHelp.getCGJXOperates(entry.getKey().toString());
						// A null or empty result returns null and is not cached, so it is fetched
						// again on the next call.
						if(CollectionUtil.isEmpty(optOprs))
							return null; 
						cache.put(entry, optOprs);
						return optOprs.toArray(new Object[0]);
					}else{
						return null;
					}
				}
				public boolean hasChildren(Object element) {
					// Every entry reports children, so each top-level node shows an expander even
					// when its option list turns out empty.
					if(element instanceof Entry)
						return true;
					else
						return false;
				} 
				public Object[] getElements(Object input){
					return super.getElements(input);
				}
			});
	 }

}
