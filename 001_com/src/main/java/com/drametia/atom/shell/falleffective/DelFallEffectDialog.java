/*
 * Dialog that removes fall-effect settings from quotas. A check tree of the project on the left
 * drives a check grid of quotas on the right. The grid starts with the selected cost item's own
 * quotas. Each tree selection or check rebuilds the grid from the checked tree items, keeps only
 * quotas that carry a fall-effect list or options, and checks every row. Pressing Delete gathers
 * the Quota rows the grid reports, asks for confirmation, runs a DeleteFalleffectCommand,
 * refreshes the active project tree and closes the dialog.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.falleffect.DeleteFalleffectCommand;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.DelFallEffectDataViewer;
import com.drametia.atom.shell.ui.checkTree.CommonCheckTreeComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DelFallEffectDialog extends CommonDialog{
	private CommonCheckTreeComposite treeComposite;
	private CheckGridComposite quotaComposite;
	/**
	 * Set from the root of curSelectItem when that root is a Project, and used as the tree's
	 * input.
	 */
	private Project project;
	private CostItem curSelectItem;
	/**
	 * Column scheme file the right-hand check grid is built from.
	 */
	private static String QUOTA_SCHEME = "checkQuotasGridScheme.xml";
	
	public DelFallEffectDialog(Shell parentShell,CostItem curSelectItem) {
		super(parentShell);
		this.curSelectItem = curSelectItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.LEFT|SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		//创建左边树
		createLefComposite(sashForm);
		//创建右边定额表格
		createRightComposite(sashForm);
		// The left tree gets one third of the width and the quota grid two thirds.
		sashForm.setWeights(new int[] { 33, 67});
		// Runs only after both composites exist, because initData fills each of them.
		initData();
		return composite;
	}

	private void initData() {
		quotaComposite.setInput(genQuotaInput());
		// Every starting quota row is checked, so by default all listed quotas are deletion
		// candidates.
		quotaComposite.initCheckedItems(true);
		
		treeComposite.setInput(genTreeInput());
		// The tree opens with the item the dialog was started from already checked.
		treeComposite.initCheckedItems(curSelectItem);
	}


	private Object genQuotaInput() {
		if(curSelectItem==null){
			return null;
		}
		// Only the item's direct Quota children are shown at first; captions are not expanded
		// here, unlike in genSelQuotas.
		List<Quota> quotas = curSelectItem.getChildrenByClass(Quota.class);
		filterNoFallEffect(quotas);
		return quotas;
	}

	protected void filterNoFallEffect(List<Quota> quotas) {
		if(CollectionUtil.isEmpty(quotas)){
			return ;
		}
		// Rows are removed through the iterator so the list can be pruned in place while it is
		// walked; the caller's list itself is changed.
		Iterator<Quota> iterator = quotas.iterator();
		while(iterator.hasNext()){
			Quota quota = iterator.next();
			// A quota is kept if its fall-effect list is non-null, even when empty, or if its
			// options string is non-empty; with a null list and null options it is dropped.
			if(quota.getFallEffectList()==null &&StringUtil.isStringEmptyOrNull(quota.getFallEffectOptions())){
				iterator.remove();
			}
		}
	}

	private void createRightComposite(Composite sashForm) {
		quotaComposite = new CheckGridComposite(sashForm, SWT.NONE,QUOTA_SCHEME){
			@Override
			public void setDataViewer() {
				// Quota rows use the fall-effect data viewer for their cell values.
				this.getColumnGenerator().registDataViewer(Quota.class, new DelFallEffectDataViewer());
			}
			@Override
			public void setContentProvider() {
				this.gridTreeViewer.setContentProvider(new CommonContentProvider());
			}
		};
		quotaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		quotaComposite.getBtnCheck().setSelection(true);
	}

	private void createLefComposite(Composite sashForm) {
		treeComposite = new CommonCheckTreeComposite(sashForm,SWT.NONE){
			@Override
			public void addListener2TreeViewer() {
				tree.addSelectionListener(buildTreeListener());
			}
			/**
			 * 勾选后刷新定额数据
			 */
			@Override
			protected void doChecked(boolean isChecked) {
				// super.doChecked runs first so the tree's checked state is updated before
				// refreshQuotaDatas reads it.
				super.doChecked(isChecked);
				refreshQuotaDatas();
			}	
		};
		treeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	protected SelectionListener buildTreeListener() {
	      SelectionListener listener = new SelectionAdapter() {
	    	  @Override
	    	public void widgetSelected(SelectionEvent e) {
	    		refreshQuotaDatas();
	    	}
	      };
		return listener;
	}
	
    /**
     * 刷新定额数据
     * 
     * 
     */
    protected void refreshQuotaDatas() {
    	   List<CostItem> checkedCostItems = treeComposite.getCheckedCostItems();
    	   if(CollectionUtil.isEmpty(checkedCostItems)){
    		   quotaComposite.setInput(null);
    	   }
    	  // When nothing is checked, genSelQuotas gets an empty list and returns an empty one, so
    	  // the grid ends with no rows.
    	  quotaComposite.setInput(genSelQuotas(checkedCostItems));
    	  // Rechecks all rows after each rebuild, so any rows unchecked in the grid are checked
    	  // again when the tree changes.
    	  quotaComposite.initCheckedItems(true);
	}

	private List<Quota> genSelQuotas(List<CostItem> costItems) {
		List<Quota> quotaSet = new ArrayList<Quota>();
		for (CostItem costItem : costItems) {
			List<Quota> quotas =null;
			// A caption contributes the quotas under its related listings rather than its own
			// direct children.
			if(costItem instanceof Caption){
				Caption caption = (Caption)costItem;
				quotas = getRelatedQuotaChildren(caption);
			}else{
				quotas = costItem.getChildrenByClass(Quota.class);
			}
			if(CollectionUtil.isEmpty(quotas)){
				continue;
			}
			for (Quota quota : quotas) {
				quotaSet.add(quota);
			}
		}
		// The same fall-effect filter as the initial input, applied once to the combined list.
		filterNoFallEffect(quotaSet);
		return quotaSet;
	}
	
	/**
	 * 获得Caption关联Listing的quota列表
	 * @param caption
	 * @return
	 */
	public List<Quota> getRelatedQuotaChildren(Caption caption){
		List<BaseItem> listings = caption.getRelatedChildren();
		if(CollectionUtil.isEmpty(listings)){
			// Null here means nothing to add, which genSelQuotas skips over.
			return null;
		}
		
		List<Quota> quotas = new ArrayList<Quota>();
		for (BaseItem item : listings) {
			// Only related items that are Listings with children add quotas; other related items
			// are ignored.
			if(item instanceof Listing){
				Listing listing = (Listing)item;
				if(listing.hasChildren()){
					quotas.addAll(listing.getChildrenByClass(Quota.class));
				}
			}
		}
		return quotas;
	}
	
	private Object genTreeInput() {
		if(curSelectItem==null){
			return null;
		}
		IBaseItem root = curSelectItem.getRoot();
		if(root instanceof Project){
			project = (Project)root;
		}
		// If the root is not a Project, the field keeps its earlier value, which is null on the
		// first call.
		return project;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("删除降效子目");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(650,600);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "删除", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "退出", false);
	}

	@Override
	protected void okPressed() {
		List<Quota> quotas = getSelectQuotas();
		// With nothing selected, the message is shown and the dialog stays open.
		if(CollectionUtil.isEmpty(quotas)){
			DialogAssistant.openInfomation("无定额可执行删除降效。");
			return;
		}
		// Declining the confirmation leaves the dialog open with its selection intact.
		if(DialogAssistant.openConfirm("确定要删除所选定额的降效？")){
			execute(new DeleteFalleffectCommand(quotas));
			// The project tree is refreshed before super.okPressed closes the dialog, so it
			// reflects the deletion.
			refreshView();
			super.okPressed();
		}	
	}

	protected void refreshView() {
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		// No active project detail view means there is nothing to refresh.
		if(view!=null){
			ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
			projectTreeComposite.refreshTree();
			projectTreeComposite.refresh();
		}
	}

	protected List<Quota> getSelectQuotas() {
		List<GridItem> gridItems = quotaComposite.getSelectionGridItems();
		if(CollectionUtil.isEmpty(gridItems)){
			// Returns null for no rows, which okPressed treats the same as an empty list.
			return null;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		for (GridItem gridItem : gridItems) {
			Object data = gridItem.getData();
			// Rows whose data is not a Quota are skipped.
			if(data instanceof Quota){
				quotas.add((Quota)data);
			}
		}
		return quotas;
	}
	
}
