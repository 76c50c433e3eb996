/*
 * Replaces the label providers of several listing grid columns with ones that color cells by
 * cost-item rules, and sets cell renderers on the code and name columns. All of this runs once
 * from the constructor, using the composite's ColumnGenerator. Each provider decides per element
 * on every paint and otherwise falls back to the default color. A quota's unit and quantity cells
 * turn red when they differ from the owning listing, and its code cell turns red when a sibling
 * quota shares the code. A listing's price and total cells turn red when below their control value
 * in a model project, and audit difference cells turn red when the difference is positive.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.labelProvider;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.speclisting.QuotaDeleteCellRender;
import com.drametia.atom.shell.speclisting.RemarkCellRender;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class LabelProviderForListingGrid {

	private ListingGridComposite listingGridComposite;
	
	/**
	 * The composite's generator must already hold its columns, because the providers are attached
	 * here at once.
	 */
	public LabelProviderForListingGrid(ListingGridComposite listingGridComposite) {
		this.listingGridComposite = listingGridComposite;
		
		ColumnGenerator generator = listingGridComposite.getGenerator();
		customizeLabelProvider(generator);
	}
	
	private void customizeLabelProvider(ColumnGenerator generator) {
		//料单位与清单单位不一致时，单位列的前景颜色为红色
		GridViewerColumn unitColumn1 = generator.getColumnViewers().get("calcUnit");
		unitColumn1.setLabelProvider(new DefaultColumnLabelProvider("calcUnit", generator.getDataViewers()){
			public Color getForeground(Object element){
				// The flag is read on every paint, so a change takes effect at the next redraw
				// without rebuilding the column.
				boolean showDiff = GlobalParams.getParams().getBoolParam("QUOTA_DIFF_UNIT_RED", false);
				if (element instanceof Quota && showDiff) { //料
					Quota quota = (Quota)element;
					// Quotas of the pricing type keep the default color, and so do quotas not
					// placed directly under a listing.
					if(CostItemUtil.isQuotaPricingType(quota))
						return super.getForeground(element);
					IBaseItem qOwner = quota.getOwner();
					if(!(qOwner instanceof Listing)) //不在清单下面
						return super.getForeground(element);
					Listing listing = (Listing) qOwner;
					// A listing unit of m with a quota unit of t gives red.
					if(StringUtil.sameStr(listing.getCalcUnit(), quota.getCalcUnit()))//料单位与清单单位一致数据
						return super.getForeground(element);
					else
						return ResourceManager.getSystemColor(SWT.COLOR_RED);
				}
				return super.getForeground(element);
			}
		});
		
		GridViewerColumn qtyColumn = generator.getColumnViewers().get("totalqty");
		qtyColumn.setLabelProvider(new DefaultColumnLabelProvider("totalqty", generator.getDataViewers()){
			public Color getForeground(Object element){
				boolean showDiff = GlobalParams.getParams().getBoolParam("QUOTA_DIFF_QTY_RED", false);
				if (element instanceof Quota && showDiff) { //料
					Quota quota = (Quota)element;
					if(CostItemUtil.isQuotaPricingType(quota))
						return super.getForeground(element);
					IBaseItem qOwner = quota.getOwner();
					if(!(qOwner instanceof Listing)) //不在清单下面
						return super.getForeground(element);
					Listing listing = (Listing) qOwner;
					// A listing quantity of 10 against a quota quantity of 12 gives red; the
					// comparison goes through NumberUtil.sameDouble rather than ==.
					if(NumberUtil.sameDouble(listing.getQty(), quota.getQty()))//料数量与清单数量一致数据
						return super.getForeground(element);
					else
						return ResourceManager.getColor(255, 0, 0);
				}
				return super.getForeground(element);
			}
		});

		GridViewerColumn priceColumn = generator.getColumnViewers().get("price");
		priceColumn.setLabelProvider(new DefaultColumnLabelProvider("price",generator.getDataViewers()){
			public Color getForeground(Object element){
				Project curProject = getCurProject();
				
				// Only listings in a project that is in model are checked, and of those only the
				// ones owned by a GrpListing.
				if(element instanceof Listing && curProject.isInModel()){
					Listing listing = (Listing) element;
					IBaseItem owner = listing.getOwner();
					if(owner instanceof GrpListing) {
						// With the low-control flag set, a price of 80 against a control price of
						// 100 turns red.
						if(listing.isPriceCtrlRateLowCtrlRadio() && listing.getPrice() < listing.getCtrlPrice()){
							return ResourceManager.getColor(255, 0, 0);
						}
					}
				}
				return super.getForeground(element);
			}
			public Color getBackground(Object element){
				// In this column, reverse-price quotas are marked by the background rather than
				// the foreground.
				if(element instanceof Quota){
					Quota quota = (Quota)element;
					if (quota.isReversePrice()){
						return ResourceManager.getColor(255, 0, 0);
					}
				}
				return super.getBackground(element);
			}
		});
		//代码 同类代码标红
		GridViewerColumn codeColumn = generator.getColumnViewers().get("code");
		// When the code column is absent, its provider and renderer are skipped; the unit,
		// quantity, price, name and total columns are used without such a check.
		if(codeColumn != null){
			DefaultColumnLabelProvider labelProvider = new DefaultColumnLabelProvider("code", generator.getDataViewers()){
				
				// Compares the quota's code with every other quota child of the same listing and
				// skips the quota itself by identity. It returns false for a null or empty code, a
				// non-listing owner or the flag turned off. This scan runs for each painted code
				// cell.
				private boolean hasSameCodeInListing(Quota quota){
					boolean showDupe = GlobalParams.getParams().getBoolParam("QUOTA_DUPE_CODE_RED", false);
					IBaseItem owner = quota.getOwner();
					if (owner instanceof Listing && showDupe && !StringUtil.isStringEmptyOrNull(quota.getCode())) {
						Listing listing = (Listing) owner;
						List<Quota> quotas = listing.getChildrenByClass(Quota.class);
						for (Quota quota2 : quotas) {
							if (quota2 == quota) {
								continue;
							}
							if (quota.getCode().equals(quota2.getCode())) {
								return true;
							}
						}
					}
					return false;
				}
				
				public Color getForeground(Object element){
					if(element instanceof Quota){
						Quota quota = (Quota)element;
						if (hasSameCodeInListing(quota)) {
							return ResourceManager.getSystemColor(SWT.COLOR_RED);
						}
					}
					return super.getForeground(element);
				}
			};
			
			codeColumn.setLabelProvider(labelProvider);
			
			codeColumn.getColumn().setCellRenderer(new QuotaDeleteCellRender());
		}

		GridViewerColumn nameColumn = generator.getColumnViewers().get("name");
		nameColumn.getColumn().setCellRenderer(new RemarkCellRender());		

		GridViewerColumn totalColumn = generator.getColumnViewers().get("total");
		DefaultColumnLabelProvider totalLabelProvider = new DefaultColumnLabelProvider("total",generator.getDataViewers()){
			public Color getForeground(Object element){
				//合计低于控制金额 标红
				Project curProject = LabelProviderForListingGrid.this.getCurProject();	
				if(element instanceof Listing && curProject.isInModel()){
					Listing listing = (Listing) element;
					IBaseItem owner = listing.getOwner();
					if(owner instanceof StepCost) {
						// A total of 900 against a control total of 1000, with the low-control
						// flag set, turns red; unlike the price rule, this one applies to listings
						// owned by a StepCost.
						if(listing.isTotalCtrlRateLowCtrlRadio() && listing.getTotal() < listing.getCtrlTotal())
							return ResourceManager.getColor(255, 0, 0);						
					}
				}
				return super.getForeground(element);
			}
		};
		// Copies the style name configured for the column onto the new provider.
		totalLabelProvider.setStyleName(generator.getColumnPropertys().get("total").getStyleName());
		totalColumn.setLabelProvider(totalLabelProvider);
		
		//合计差异为正时标红
		final GridViewerColumn totalDiffColumn = generator.getColumnViewers().get("audit.totalDiff");
		if(totalDiffColumn != null) {
			DefaultColumnLabelProvider totalDiffLabelProvider = new DefaultColumnLabelProvider("audit.totalDiff", generator.getDataViewers()) {
				public Color getForeground(Object element) {
					if (!(element instanceof CostItem)) {
						return super.getForeground(element);	
					}
					// Stays null for a listing whose owner is neither a StepCost nor a GrpListing,
					// and for cost items of any other type.
					IAudit audit = null;
					if (element instanceof Listing) {//清单
						Listing listing = (Listing) element;
						IBaseItem owner = listing.getOwner();
						if(owner instanceof StepCost || owner instanceof GrpListing){
							audit = listing.getAudit();
						}
					} else if (element instanceof Quota) {//料
						Quota quota = (Quota) element;
						audit = quota.getAudit();					
					} else if (element instanceof Caption) {
						audit = ((Caption) element).getAudit();
					}
					// Without a BaseAudit, the item's own total is compared instead, so a total of
					// 500 shows red.
					double totalDiff = 0;
					if (audit instanceof BaseAudit) {
						totalDiff = ((BaseAudit) audit).getTotalDiff((CostItem) element);
					} else {
						totalDiff = ((CostItem) element).getTotal();
					}
					if (totalDiff > 0)
						return ResourceManager.getColor(255, 0, 0);	
					return super.getForeground(element);
				}
			};
			totalDiffLabelProvider.setStyleName(generator.getColumnPropertys().get("audit.totalDiff").getStyleName());
			totalDiffColumn.setLabelProvider(totalDiffLabelProvider);
		}
	}
	
	/**
	 * Called on each paint, so the colors follow the composite's current project.
	 */
	protected Project getCurProject() {
		return listingGridComposite.getCurProject();
	}

}
