/*
 * Collapses the tree's whole project and then opens two levels chosen by expandCls. For Listing,
 * Caption items are opened; for Quota, Caption and Listing items are opened. Each item is opened
 * together with its chain of logic owners, and the focused tab is redrawn.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.project.ISimpleProjectTreeProvider;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class Expand2LevelAction extends Action {

    private ISimpleProjectTreeProvider projectTreeComposite;
    
    private Class<?> expandCls;

    public Expand2LevelAction(ISimpleProjectTreeProvider projectTreeComposite,String text,Class<?> expandCls) {
        setText(text);
        this.projectTreeComposite = projectTreeComposite;
        this.expandCls=expandCls;
    }

    @Override
    public void run() {
        // Without a class or provider the action does nothing, not even the redraw.
        if(expandCls==null||projectTreeComposite==null){
            return;
        }
        Project project=projectTreeComposite.getProject();
        if(project==null){
            return;
        }
        // Stays empty for any class other than Listing or Quota, so the tree is only collapsed.
        List<BaseItem> expandItems=new ArrayList<BaseItem>();
        if(expandCls==Listing.class){
            //展开两层(清单)，到分部
            expandItems=project.getChildItemByClass(new Class[]{Caption.class});
        }else if(expandCls==Quota.class){
            //展开两层(定额)，到清单
            expandItems=project.getChildItemByClass(new Class[]{Caption.class,Listing.class});
        }
        //折叠所有
        project.expand(false);
        // isEmpty also covers a null list from getChildItemByClass.
        if(!CollectionUtil.isEmpty(expandItems)){
            //展开两层
            for (BaseItem baseItem : expandItems) {
                expand(baseItem);
            }
        }
        // Redraws even when nothing was reopened, so the collapsed state shows.
        ProjectViewUtils.refreshFocusTabItem();
        
    }
    
    /**
     * Opens the item with expand(false) and recurses to its logic owner while each item is an
     * IBaseItemLevelProvider. GrpListing, StepCost, any other type or null end the recursion.
     */
    private void expand(BaseItem item){
        if(item instanceof IBaseItemLevelProvider){
            item.expand(false);
            BaseItem logicOwner=((IBaseItemLevelProvider)item).getLogicOwner();
            expand(logicOwner);
        }
        else if(item instanceof GrpListing){
            return;
        }
        else if(item instanceof StepCost){
            return;
        }
    }

}
