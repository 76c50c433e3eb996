/*
 * Wizard page showing a SetListingSumFeatureComposite for the active project.
 * ExportYJBAWiardDialog queries it before advancing. canNextPage gathers the Listing children of
 * every GrpListing in the active project and blocks Next, with a message, when any listing has no
 * calculation category. getJKZHUnit reads the unit from the composite while that control exists.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SetListingFeaturePage extends WizardPage {

	private static final String PAGENAME="LISTINGFEATURE";
	private SetListingSumFeatureComposite listingComp;
	
	public SetListingFeaturePage(){
		super(PAGENAME,"设置清单统计方式",null);
		setDescription("设置清单指标分析的统计方式，目前支持：统计清单量，统计清单价，统计清单的量价。");
	}
	
	@Override
	public void createControl(Composite parent) {
		listingComp=new SetListingSumFeatureComposite(parent, ProjectHelperManager.getInstance().getActiveProject());
		setControl(listingComp);
	}
	
	 public boolean canNextPage() {
	        Project project = ProjectHelperManager.getInstance().getActiveProject();
	        // With no active project, Next is blocked and no message is shown.
	        if (project == null) {
	            return false;
	        }
	        
	        List<Listing> listings = new ArrayList<Listing>();
	        List<GrpListing> griList = project.getChildrenByClass(GrpListing.class);
	        // With no groups, or with groups that hold no listings, there is nothing to check, so
	        // the page may advance.
	        if (CollectionUtil.isEmpty(griList)) {
	            return true;
	        }
	        for (GrpListing grpListing : griList) {
	            List<Listing> children = grpListing.getChildrenByClass(Listing.class);
	            if (children != null) {
	                listings.addAll(children);
	            }
	        }

	        if (CollectionUtil.isEmpty(listings)) {
	            return true;
	        }
	        for (Listing listing : listings) {
	        	// Stops at the first listing with an empty category, so the message appears once
	        	// however many listings are empty.
	        	if(StringUtil.isStringEmptyOrNull(listing.getZbjslb())){
	                DialogAssistant.openInfomation("各清单指标计算类别不能为空！");
	                return false;
	        	}
	        }
	        return true;
	 }

	public String getJKZHUnit(){
		// Returns null before createControl has run or after the composite is disposed.
		return (listingComp==null||listingComp.isDisposed()?null:listingComp.getJKZHUnit());
	}
}
