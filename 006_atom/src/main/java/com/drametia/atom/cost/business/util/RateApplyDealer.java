/*
 * Applies rate settings held in a CostQuota to cost items, delegating the actual work to one
 * IRateApply strategy shared by all instances. A Project, UnitProject or SpecListing goes through
 * applyProject: first the cost-tab templates of its UnitProject children are processed, then each
 * SpecListing and StepCost child is handled with progress reporting, and finally down and up
 * recalculation messages are sent. A Quota skips all of that and is passed straight to applyQuota,
 * but only when remainDLQuota is true. Any other item type is ignored.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class RateApplyDealer {
  private IProgressTool progressTool;

  private CostQuota costQuota;

  /**
   * Static, so replacing it through setRateApply changes the behaviour of every dealer, including
   * ones already built.
   */
  private static IRateApply rateApply = new DefaultRateApply();

  private static IApplyRateByCode applyRateByCode = new ApplyRateByCode();

  /**
   * Class filter given to getChildItemByClass, selecting the children that applyProject handles
   * one by one.
   */
  private static final Class<?> TYPES[] = { SpecListing.class, StepCost.class };

  public RateApplyDealer(IProgressTool progressTool, CostQuota costQuota) {
    this.progressTool = progressTool;
    this.costQuota = costQuota;
  }

  public IProgressTool getProgressTool() {
    return progressTool;
  }

  public void setProgressTool(IProgressTool progressTool) {
    this.progressTool = progressTool;
  }

  /**
   * Defaults remainDLQuota to true, so a Quota passed through this overload always has its rate
   * applied.
   */
  public void apply(CostItem costItem, boolean remainUserRate) {

    apply(costItem, remainUserRate, true);
  }

  public void apply(CostItem costItem, boolean remainUserRate, boolean remainDLQuota) {
    if (costItem instanceof Project) {
      applyProject(costItem, remainUserRate);
    } else if (costItem instanceof UnitProject) {
      applyProject(costItem, remainUserRate);
    } else if (costItem instanceof SpecListing) {
      applyProject(costItem, remainUserRate);
    } else if (costItem instanceof Quota) {
      if (remainDLQuota) {
        rateApply.applyQuota(costQuota, (Quota) costItem, remainUserRate);
      }
    }
  }

  private void applyProject(CostItem costItem, boolean remainUserRate) {
    // Without a CostQuota there is nothing to apply, so no templates are processed, no progress is
    // started and no recalculation messages are sent.
    if (costQuota == null) {
      return;
    }

    procUnitProjectCostTabTemplate(costItem, remainUserRate);

    List<BaseItem> items = costItem.getChildItemByClass(TYPES);
    // A spec listing is handled as an item itself, after its children, so its own template and
    // rate table are rebuilt too.
    if (costItem instanceof SpecListing) {
      items.add(costItem);
    }
    if (items != null && items.size() > 0) {
      int size = items.size();
      // Progress is sized by the item count and advanced after each item; three items report 1, 2
      // and 3.
      progressTool.startProgress(size);
      int index = 0;
      for (BaseItem item : items) {
        procItem(item, remainUserRate);
        progressTool.updateProgress(++index);
      }
    }
    // Sent once, after every item has its rates, with the downward message before the upward one.
    costItem.calcNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
    costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
  }

  private void procUnitProjectCostTabTemplate(BaseItem item, boolean remainUserRate) {
    if (item == null) {
      return;
    }
    // Only UnitProject children have their templates handled here; a SpecListing's template is
    // handled in procItem.
    List<BaseItem> childItemByClass = item.getChildItemByClass(new Class[] { UnitProject.class });
    if (CollectionUtil.isEmpty(childItemByClass)) {
      return;
    }
    for (BaseItem bi : childItemByClass) {
      UnitProject unit = (UnitProject) bi;
      procCostTabTemplate(unit, remainUserRate);
    }
  }

  private void procCostTabTemplate(BaseItem item, boolean remainUserRate) {
    // Does nothing when the shared strategy has been set to null.
    if (rateApply == null) {
      return;
    }
    if (item instanceof SpecListing) {
      SpecListing specListing = (SpecListing) item;
      rateApply.applyToTemplateCostTab(costQuota, specListing, specListing.getCostTabTemplate(),
          remainUserRate);
    } else if (item instanceof UnitProject) {
      UnitProject unit = (UnitProject) item;
      rateApply.applyToTemplateCostTab(costQuota, unit, unit.getCostTabTemplate(), remainUserRate);
    }
  }

  private void procItem(BaseItem item, boolean remainUserRate) {
    if (rateApply == null) {
      return;
    }

    if (item instanceof SpecListing) {
      procCostTabTemplate(item, remainUserRate);
      ((SpecListing) item).getRateTable().clear();
      rateApply.applySpecListing(costQuota, (SpecListing) item, remainUserRate);
    } else if (item instanceof Quota) {
      rateApply.applyQuota(costQuota, (Quota) item, remainUserRate);
    } else if (item instanceof StepCost) {
      rateApply.applyStepCost(costQuota, (StepCost) item, remainUserRate);
    }
  }

  public static IRateApply getRateApply() {
    return rateApply;
  }

  /**
   * Static setter: the new strategy is used by every instance from the next call on.
   */
  public static void setRateApply(IRateApply rateApply) {
    RateApplyDealer.rateApply = rateApply;
  }

  public static IApplyRateByCode getApplyRateByCode() {
    return applyRateByCode;
  }
}
