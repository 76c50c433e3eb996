/*
 * Runs a chain of item handlers over a tree of base items. Handlers are linked into a singly
 * linked chain with build or setNextHandler. execute lets each link that accepts the item run its
 * before, do and after hooks, then passes the same item on to the next link. progressHandlerProc
 * walks an item tree depth-first and runs the given chain on each node after its descendants.
 */
package com.drametia.atom.shell.baseitem.trans.handler;

import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public abstract class AbsBaseItemTransHandler {
    /**
     * Next link in the chain; null marks the tail, where execute stops.
     */
    private AbsBaseItemTransHandler nextHandler;

    /**
     * 是否能处理
     */
    protected abstract boolean canProc(BaseItem baseItem);

    protected abstract boolean doHandler(final BaseItem baseItem);

    protected void beforeHandler() {

    }

    protected void afterHandler() {

    }

    public void setNextHandler(AbsBaseItemTransHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    public AbsBaseItemTransHandler getNextHandler() {
        return nextHandler;
    }

    /**
     * The item is always forwarded to the next link, whether or not this link accepted it, so
     * every handler in the chain sees every item. The boolean result of doHandler is discarded.
     */
    public void execute(BaseItem baseItem) {
        if (canProc(baseItem)) {
            beforeHandler();

            doHandler(baseItem);

            afterHandler();
        }

        if (nextHandler == null) {
            return;
        }

        nextHandler.execute(baseItem);
    }

    /**
     * Links the handlers in argument order and returns the first one, or null for an empty
     * argument list. For example, build(a, b, c) sets a.next = b and b.next = c, then returns a.
     * Running execute on the result visits a, b and c in that order.
     */
    public static AbsBaseItemTransHandler build(AbsBaseItemTransHandler... handlers) {
        if (CollectionUtil.isEmpty(handlers)) {
            return null;
        }

        AbsBaseItemTransHandler handler = handlers[0];

        for (int i = 1; i < handlers.length; i++) {
            handler.setNextHandler(handlers[i]);
            handler = handlers[i];
        }

        return handlers[0];
    }

    /**
     * Post-order walk: a Project's material list, the cost tabs of an ICostTabSupport item, a
     * StepCost's cost tab and the children are all processed before the item itself. A Content
     * item and its subtree are never visited.
     */
    public void progressHandlerProc(AbsBaseItemTransHandler handler, BaseItem baseItem) {
        if (baseItem instanceof Content) {
            return;
        }
        if (baseItem instanceof Project) {
            MaterialList materialList = ((Project) baseItem).getMaterialList();
            progressHandlerProc(handler, materialList);
        }

        if (baseItem instanceof ICostTabSupport) {
            List<CostTab> costTabs = ((ICostTabSupport) baseItem).getCostTabList();
            if (!CollectionUtil.isEmpty(costTabs)) {
                for(CostTab costTab: costTabs) {
                    progressHandlerProc(handler, costTab);
                }
            }
        }

        if (baseItem instanceof StepCost) {
            progressHandlerProc(handler, ((StepCost) baseItem).getCostTab());
        }

        // Children of a FlatCalcCostItem are not descended into, but the item itself still reaches
        // the handler below.
        if (baseItem instanceof FlatCalcCostItem) {
            // skip
        }
        else {
            if (baseItem.hasChildren()) {
                for(BaseItem sub : baseItem.getChildren()) {
                    progressHandlerProc(handler, sub);
                }
            }

        }

        // Runs the whole chain starting at handler, not only that one link.
        handler.execute(baseItem);// 执行

    }
}
