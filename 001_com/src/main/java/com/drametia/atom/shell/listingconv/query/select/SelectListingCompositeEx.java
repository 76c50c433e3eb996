/*
 * A variant of the listing picker whose detail pane is a tab folder with a guide tab and a
 * measurement-rule tab, and whose panes are weighted 1:2:2. When a row is selected, it fetches the
 * listing detail, copies the number, definition, name and unit into a new Listing for the guide
 * composite, and loads the rule by that number. No work-content table is built, so clearing only
 * resets the rule text.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.listingconv.query.ListingGuideCompositeEx;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SelectListingCompositeEx extends SelectListingComposite {	
	
	/**
	 * Set in createListingDetailPart; getListingGuideComposite returns null until that method has
	 * run.
	 */
	private ListingGuideCompositeEx  listingGuideCompositeEx ;
	
	
	public ListingGuideCompositeEx  getListingGuideComposite(){
		return listingGuideCompositeEx ;
	}
	
	
	public SelectListingCompositeEx(Composite parent, OptionParams optionParams) {
		super(parent, optionParams);
	}
	
	@Override
	protected void setSashFormWeights(HSimpleSashForm sashForm){
		// The weights 1, 2 and 2 give the tree one fifth of the width and the table and the tab
		// folder two fifths each.
		sashForm.setWeights(new int[] { 1, 2, 2 });
	}
	
	@Override
	protected void updateWorkContentAndMeasureRule(String code) {
		// Goes through getListingService, so the service is created if needed. Query failures are
		// not caught here and reach the table's selection listener.
		ListingDataModel listingDataModel = this.getListingService().queryListingDetail(this.listingDBCode, code);
		Listing listing = new Listing();
		// Only the code, definition, name and unit are copied into the new Listing; this method
		// leaves its other fields unset.
		this.replaceData(listing, listingDataModel);
		this.listingGuideCompositeEx.setListing(listing);
		// 获取计算规则
		String measureRuleName = this.getListingService().getMeasureRuleName(this.listingDBCode, listingDataModel.getNumber());
		this.txtMeasureRule.setText(measureRuleName == null ? "" : measureRuleName);
	}
	
	private void replaceData(Listing listing,ListingDataModel listingDataModel){
		listing.setCode(listingDataModel.getNumber());
		listing.setListingDef(listingDataModel.getListingDef());
		listing.setName(listingDataModel.getName());
		listing.setCalcUnit(listingDataModel.getUnit());
	}
	
	/**
	 * @param parent
	 * @Description 创建底部清单详情部分组件 
	 * (1)创建分页区域 
	 * (2)创建相关组件
	 */
	@Override
	protected void createListingDetailPart(Composite parent) {
		// The tab folder is created on the sash parent and becomes the third pane, in place of the
		// base class's work-content group.
		HCTabFolder tabFolder=WidgetFactory.createTabFolder(parent, SWT.BORDER);
		this.listingGuideCompositeEx=new ListingGuideCompositeEx(tabFolder,SWT.NONE);
		WidgetFactory.createTabItem(tabFolder, "清单指引",  this.listingGuideCompositeEx);
		// 计算规则区域
		Composite grpMeasureRule = new Composite(tabFolder, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(grpMeasureRule);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(grpMeasureRule);
		txtMeasureRule = new Text(grpMeasureRule,SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		txtMeasureRule.setEditable(false);
		txtMeasureRule.setLayoutData(new GridData(GridData.FILL_BOTH));
		WidgetFactory.createTabItem(tabFolder, "计算规则",  grpMeasureRule);
		// The guide tab, added first, is the one shown initially.
		tabFolder.setSelection(0);		
	}
	
	@Override
	protected void cleanWorkContentAndMeausre() {
		// Overrides the base clear, which would call removeAll on a work-content table that this
		// class never creates.
		this.txtMeasureRule.setText("");
	}
	
}
