/*
 * Restores the state of a listing view. It remembers which of two listing tab captions fits the
 * cost item shown in the given composite. On restore it first brings that tab forward in the
 * active project detail view, then replays any child mementos added to it.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.swt.custom.CTabItem;

/**
 * 分部分项view
 */
public class GrpListingViewUIMemento extends CompositeUIMemento {

    private GrpListingComposite composite ;
    private String tabName;

    public GrpListingViewUIMemento(GrpListingComposite composite){
        this.composite=composite;
        CostItem  costItem=composite.getCostItem();
        // Captions and listings are lifted one level to their owner, so a listing owned by a
        // StepCost picks the second caption.
        if(costItem instanceof Caption || costItem instanceof Listing){
            costItem= (CostItem) costItem.getOwner();
        }
        tabName="分部分项清单";
        if(costItem instanceof StepCost){
            tabName="措施项目清单";
        }
    }

    @Override
    public void restore() {
        // 激活到具体的tab 页
        locate();
        super.restore();
    }

    private void locate() {
        ProjectDetailView prjDetailView=ProjectViewUtils.getActiveProjectDetailView();
        // With no active project detail view or no tabs, no tab is selected, but the child
        // mementos still restore afterwards.
        if(prjDetailView==null){
            return;
        }
        CTabItem [] cTabItems=prjDetailView.getTabItems();
        if(CollectionUtil.isEmpty(cTabItems)){
            return;
        }
        // 启用tabitem
        for(CTabItem cTabItem:cTabItems){
            // Only listing tab items count, and the first whose text matches is selected.
            if( !(cTabItem instanceof GrpListingCTabItem)){
                continue;
            }
            GrpListingCTabItem grpListingCTabItem=(GrpListingCTabItem)cTabItem;
            if(grpListingCTabItem.getText().equals(tabName)){
                prjDetailView.selectTabItem(cTabItem);
                break;
            }
        }
    }


}
