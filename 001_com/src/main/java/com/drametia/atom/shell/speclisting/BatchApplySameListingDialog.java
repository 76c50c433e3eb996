/*
 * A dialog that copies the quotas under each given source listing onto other listings in the same
 * project that share its code. The user ticks ranges in a project tree and sets five options. On
 * OK, the listings under the ticked items, minus the source listings, become the target pool and
 * the options are copied into fields. Then, inside a progress dialog, one
 * ApplyQuotaToListingCommand is built per source listing that has matching targets. These are
 * bundled into a single macro command and executed. A target matches when its code is equal,
 * optionally also its name and its feature text.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotasOfSameListing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.quota.ApplyQuotaToListingCommand;
import com.drametia.atom.shell.speclisting.zj.BatchZJUtil;
import com.drametia.atom.shell.ui.checkTree.CommonCheckTreeComposite;
import com.drametia.basic.ui.command.ProgressMacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 应用到相同编号清单
 */
public class BatchApplySameListingDialog extends CommonDialog  {
	
	/**
	 * Source listings passed to the constructor; they supply the quotas and are left out of the
	 * target pool in initSelectRanges.
	 */
	private List<Listing> selectListings=new ArrayList<Listing>();//选择的清单
	/**
	 * Stays null when the constructor gets an empty list or the first listing's root is not a
	 * Project; it is the tree input and is checked for locks in okPressed.
	 */
	protected Project project;

	private CommonCheckTreeComposite treeComp;

	private Button btnOnlySameFeature;
	/**
	 * This and the other option fields are copied from the checkboxes in okPressed before any
	 * command is built, and are read later by the filter methods.
	 */
	protected boolean sameFeature;

	private Button btnReplaceFeature;
	protected boolean replaceFeature;

	private Button btnDeleteTargetListingQuota;
	/**
	 * Inverse of the delete checkbox: true keeps the target listings' existing quotas.
	 */
	protected boolean remainQuota;

	private Button btnIgonreNoQuotaListing;
	/**
	 * Candidate target listings, rebuilt on every OK press.
	 */
	protected List<Listing> selectRanges;
	private Button btnSameName;
	protected boolean sameName;

	/**
	 * @wbp.parser.constructor
	 */
	public BatchApplySameListingDialog(Shell parentShell,List<Listing> listings) {
		super(parentShell);
		if(!CollectionUtil.isEmpty(listings)){
			selectListings.addAll(listings);
			// The project is taken from the first listing only, so all given listings are assumed
			// to share one root.
			IBaseItem root=listings.get(0).getRoot();
			if(root instanceof Project){
				this.project=(Project)root;
			}
		}
	}	
	
    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
	protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

		// The range tree is created before the parameter group, so it appears above it and takes
		// the spare vertical space.
		createRangeComp(container);
	
        createParamComp(container);
		return container;
	}




	protected void createParamComp(Composite container) {
		HGroup gp2 = new HGroup(container, SWT.NONE);
		gp2.setText("参数设置");
		gp2.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		GridLayout gl = new GridLayout(2,true);
		gp2.setLayout(gl);

        btnOnlySameFeature = new HButton(gp2,SWT.CHECK);
        btnOnlySameFeature.setSelection(true);
        btnOnlySameFeature.setText("只应用到相同特征的清单");
        // Keeps the two feature options exclusive: checking only-same-feature disables and clears
        // replace-feature, and unchecking it enables replace-feature again.
        btnOnlySameFeature.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(btnReplaceFeature!=null && !btnReplaceFeature.isDisposed()) {
					btnReplaceFeature.setEnabled(!btnOnlySameFeature.getSelection());
					if(btnOnlySameFeature.getSelection()) {
						btnReplaceFeature.setSelection(false);
					}
				}
			}
		});
        
        btnReplaceFeature = new HButton(gp2,SWT.CHECK);
        btnReplaceFeature.setSelection(false);
        btnReplaceFeature.setText("替换目标清单特征");
		// Starts disabled because only-same-feature starts checked.
		btnReplaceFeature.setEnabled(false);

        btnIgonreNoQuotaListing = new HButton(gp2,SWT.CHECK);
        btnIgonreNoQuotaListing.setSelection(true);
        btnIgonreNoQuotaListing.setText("未组价清单不应用到其他清单");

        btnDeleteTargetListingQuota = new HButton(gp2,SWT.CHECK);
        // Checked by default, so remainQuota becomes false and the targets' existing quotas are
        // removed unless the user unticks it.
        btnDeleteTargetListingQuota.setSelection(true);
        btnDeleteTargetListingQuota.setText("删除目标清单下的定额");

		btnSameName = new HButton(gp2,SWT.CHECK);
		btnSameName.setSelection(true);
		btnSameName.setText("相同名称");
	}

	protected void createRangeComp(Composite container) {
		HGroup gp=new HGroup(container,SWT.NONE);
		gp.setText("选择应用范围");
		gp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        gp.setLayout(new GridLayout(1,true));
        treeComp=new CommonCheckTreeComposite(gp, SWT.NONE);
        treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        treeComp.setInput(project);
        // After collapsing, only the levels down to 2 are shown open.
        treeComp.getTreeViewer().collapseAll();
        treeComp.getTreeViewer().expandToLevel(2);
	}
    
   
	
	
    /**
     * Return the initial size of the dialog.
     */
    @Override
	protected Point getInitialSize() {
        return new Point(400, 500);
    }
    
    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量应用清单组价");
    }

	/**
	 * Wraps each direct Quota child of the source in a QuotasOfSameListing with the source
	 * quantity and coefficient "1"; non-quota children are skipped, and a childless listing gives
	 * an empty list.
	 */
	private List<QuotasOfSameListing> getListingQutoas(Listing listing) {
		List<QuotasOfSameListing> quotas=new ArrayList<>();
		if(listing.subSize()==0)return quotas;
		for(BaseItem item:listing.getChildren()){
			if(item instanceof Quota){
				QuotasOfSameListing quotaSame=new QuotasOfSameListing();
				quotaSame.setQuota((Quota) item);
				quotaSame.setOrgListingQty(listing.getQty());
				quotaSame.setExpCoef("1");
				quotaSame.setListingQty(false);//应用工程量不应用组价工程量
				quotas.add(quotaSame);
			}
		}
		return quotas;
	}
	
	/**
	 * 根据过滤条件获取需要应用的清单
	 * @param listing 从哪个清单组价
	 * @return
	 */
	private List<Listing> getApplyListings(Listing listing){
		List<Listing> applys=new ArrayList<>();
		// With sameFeature, a target must pass the code/name filter and also have feature text
		// equal to the source's.
		if(sameFeature){
			for(Listing listing2:selectRanges){
				if(!isFilterSameCodeOrName(listing, listing2))continue;
				if(!StringUtil.sameStr(listing.getFeature(), listing2.getFeature())){
					continue;
				}
				applys.add(listing2);
			}
			return applys;
		}
		
		
		// Without sameFeature, only the code/name filter applies.
		for(Listing listing2:selectRanges){
			if(isFilterSameCodeOrName(listing, listing2)){//相同编号（及名称）的清单
				applys.add(listing2);
			}
		}
		return applys;
	}


	/**
	 * 是否是相同编号，相同名称
	 * @param currentListing
	 * @param listing
	 * @return
	 */
	protected boolean isFilterSameCodeOrName(Listing currentListing, Listing listing) {
		String curListingName = currentListing.getName();
		String curListingCode = currentListing.getCode();
		if(!StringUtil.sameStr(curListingCode, listing.getCode())) {
			return false;
		}

		if(sameName) {
			if(!StringUtil.sameStr(curListingName, listing.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false without adding a command when no target matches, so callers can count only the
	 * commands actually added. An empty quota list still produces a command.
	 */
	protected boolean applyToOneListing(Listing listing, ProgressMacroCommand macroCommands, IProgressTool progressTool) {
		List<QuotasOfSameListing> quotaList = getListingQutoas(listing);
		List<Listing> applyListings = getApplyListings(listing);

		if(CollectionUtil.isEmpty(applyListings))return false;

		// ASSING is used when the user asked to replace target features; otherwise NONE is used.
		RefListingZJDealer.ListingFeaturRefType type=replaceFeature?RefListingZJDealer.ListingFeaturRefType.ASSING:RefListingZJDealer.ListingFeaturRefType.NONE;


		ApplyQuotaToListingCommand cmmd = new ApplyQuotaToListingCommand(applyListings, listing, quotaList,
				type, false, true,remainQuota);
		cmmd.setProgressTool(progressTool);

		// Attaches a coefficient map computed by BatchZJUtil from the source and its targets.
		cmmd.setListingMapCoef(BatchZJUtil.getListingMapCoef(listing, applyListings));
		macroCommands.addCommands(new UndoableCommand[]{cmmd});
		return true;
	}

	/**
	 * Keeps only the Listing entries among the caption's related children.
	 */
	private List<Listing> getRelatedListingChildren(Caption caption) {
		List<BaseItem> listings = caption.getRelatedChildren();
		List<Listing> result = new ArrayList<>();
		if(CollectionUtil.isEmpty(listings)) {
			return result;
		}
		for(BaseItem item : listings) {
			if(item instanceof Listing) {
				result.add((Listing)item);
			}
		}
		return result;
	}

	private void initSelectRanges(List<CostItem> checkedItems) {
		selectRanges = new ArrayList<Listing>();
		if(CollectionUtil.isEmpty(checkedItems)) {
			return;
		}
		for(CostItem costItem : checkedItems) {
			List<Listing> childListing = null;
			// Captions contribute their related listing children; every other checked item
			// contributes its children of class Listing.
			if(costItem instanceof Caption) {
				Caption caption = (Caption)costItem;
				childListing = getRelatedListingChildren(caption);
			} else {
				childListing = costItem.getChildrenByClass(Listing.class);
			}
			 if(CollectionUtil.isEmpty(childListing)) {
		            continue;
		        }
		        for(Listing listing : childListing) {
		            if(!selectListings.contains(listing)) {
		            	selectRanges.add(listing);
		            }
		        }
		}
	}



    @Override
	protected void okPressed() {
		// The ranges are built and checked before the options are read, so an empty range or a
		// lock stops the dialog without closing it.
		initSelectRanges(treeComp.getCheckedCostItems());//获取选中的所有需要批量应用组价的清单
		if(CollectionUtil.isEmpty(selectRanges)) {
			openInformation("所选择的范围内没有清单！");
			return;
		}
		// The lock check applies only when replacing features, since only that option changes
		// target features.
		if(btnReplaceFeature.getSelection() && (project.isListingLock() || project.isListingFeatureLock())) {
			openInformation("清单锁定，无法修改特征！");
			return;
		}
        remainQuota = !btnDeleteTargetListingQuota.getSelection();
        sameFeature = btnOnlySameFeature.getSelection();
		replaceFeature = btnReplaceFeature.getSelection();
		sameName = btnSameName.getSelection();
		boolean ignoreNoQuotaListing = btnIgonreNoQuotaListing.getSelection();

		ProgressDialog dialog=new ProgressDialog(getShell(), "批量应用组价到相同编号清单");
        try {
			dialog.run(true, false, new IRunnableWithProgress(){

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
                    	// -1 starts the task with an unknown amount of work.
                    	monitor.beginTask("应用中…",-1);

						IProgressTool progressTool = new JobProgress(monitor);
						ProgressMacroCommand macroCommands=new ProgressMacroCommand("应用组价到相同编号清单", progressTool);
						int cnt = 0;
                    	/////把需要处理的清单组价复制到其它清单
						cnt = addCommand(ignoreNoQuotaListing, progressTool, macroCommands, cnt);
                        macroCommands.setRedoWorkCount(cnt);
                        macroCommands.setUndoWorkCount(cnt);
                        execute(macroCommands);
                         
                         monitor.done();

				}
				
			});
			// Reached only if run returns normally; on an exception the stack trace is printed, no
			// success message is shown, and the dialog still closes below.
			openInformation("应用成功！");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.okPressed();
    }

	/**
	 * When ignoreNoQuotaListing is set, source listings with no children are skipped. cnt is
	 * increased once for each source that adds a command, and the final count is returned.
	 */
	protected int addCommand(boolean ignoreNoQuotaListing, IProgressTool progressTool,
							 ProgressMacroCommand macroCommands, int cnt) {
		for(Listing listing : selectListings) {
			if(ignoreNoQuotaListing && listing.subSize() == 0) {
				continue;
			}
			if(applyToOneListing(listing, macroCommands, progressTool)) {
				cnt++;
			}
		}
		return cnt;
	}

}
