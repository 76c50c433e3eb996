/*
 * Clears control prices below a cost item, or for a selection of items. Listings are gathered,
 * wrapped in a BatchClearCtrlPriceCommand and run through the grid's or the global command
 * history. For the Shell overload, the cost tabs of SpecListing and StepCost children are also
 * cleared, by setting the control total of each CalcCostItem to 0.0 directly rather than through a
 * command. If no listings are found, an information dialog is shown, but the cost tab clearing
 * still runs.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.command.speclisting.BatchClearCtrlPriceCommand;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class BatchClearCtrlPriceAction {

	public void clearCtrlPrice(Shell shell, CostItem costItem) {
		if (costItem == null) {
			return;
		}
		List<BaseItem> children=null;
		// A Caption supplies its related children. Any other item is searched for Listing
		// children. Both results are then narrowed to Listing instances.
		if (costItem instanceof Caption) {
			children=costItem.getRelatedChildren();
		} else {
			Class[] types={ Listing.class };
			children=costItem.getChildItemByClass(types, types);
		}
		List<Listing> listings=TypeCastUtil.filterAndCastToType(children, Listing.class);
		// Shell is a Composite, so this reaches the global command history branch of
		// doClearCtrlPrice.
		doClearCtrlPrice(listings, shell);

		List<SpecListing> specs = costItem.getChildrenByClass(SpecListing.class);
		if (!CollectionUtil.isEmpty(specs)) {
            for (SpecListing specListing : specs) {
            	List<CostTab> allCostTab = specListing.getCostTabList();
                if (CollectionUtil.isEmpty(allCostTab)) {
                    continue;
                }
                for (CostTab costTab : allCostTab) {
                    doClearCostTabCtrlPrice(costTab);
                }
            }
		}

		List<StepCost> stepCosts = costItem.getChildrenByClass(StepCost.class);
        if (!CollectionUtil.isEmpty(stepCosts)) {
            for (StepCost stepCost : stepCosts) {
                doClearCostTabCtrlPrice(stepCost.getCostTab());
            }
            return;
        }
	}

	private void doClearCostTabCtrlPrice(CostTab costTab) {
        // A null tab, or one with no sub-items, has nothing to reset.
        if (costTab == null || costTab.subSize() == 0) {
            return;
        }
        List<CalcCostItem> calcItems = costTab.getChildrenByClass(CalcCostItem.class);
        for (CalcCostItem calcCostItem : calcItems) {
            calcCostItem.setCtrlTotal(0.0);
        }
	}

	/**
	 * 批量清空清单控制价
	 *
	 * @param composite
	 * @param items
	 */
	public void clearCtrlPrice(Composite composite, List<BaseItem> items) {
		// Non-Listing entries in the selection are dropped. If none remain, the user gets the
		// empty-listing message.
		List<Listing> listings=TypeCastUtil.filterAndCastToType(items, Listing.class);
		doClearCtrlPrice(listings, composite);
	}

	private void doClearCtrlPrice(List<Listing> listings, Composite composite) {
		if (CollectionUtil.isEmpty(listings)) {

			showMessageWhenEmpty(composite.getShell(), "当前节点下没有清单，无法清空控制价。");
			return;
		}
		BatchClearCtrlPriceCommand command=new BatchClearCtrlPriceCommand(listings);
		// A ListingGridComposite runs the command itself. Any other composite falls back to the
		// shared CommandHistoryManager.
		if (composite instanceof ListingGridComposite) {
			((ListingGridComposite)composite).execute(command);
		} else {
			CommandHistoryManager.getInstance().execute(command);
		}

	}

	/**
	 * 没有可处理的清单时，显示提示信息
	 *
	 * @param shell
	 * @param message
	 */
	private void showMessageWhenEmpty(Shell shell, String message) {
		DialogAssistant.openInfomation(message);
	}
}
