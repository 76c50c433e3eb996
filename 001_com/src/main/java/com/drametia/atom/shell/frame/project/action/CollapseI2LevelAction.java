/*
 * Collapses every related child of the tree's project and the whole project. It then reopens the
 * levels chosen by expandCls: Caption items for Listing, Caption and Listing items for Quota. Each
 * chosen item is opened along with its chain of logic owners. The focused tab is redrawn at the
 * end.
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

public class CollapseI2LevelAction extends Action {

    private ISimpleProjectTreeProvider projectTreeComposite;
    
    /**
     * Picks the levels to reopen: only Listing.class or Quota.class select any items; any other
     * class just collapses everything.
     */
    private Class<?> expandCls;

    public CollapseI2LevelAction(ISimpleProjectTreeProvider projectTreeComposite,String text,Class<?> expandCls) {
        setText(text);
        this.projectTreeComposite = projectTreeComposite;
        this.expandCls=expandCls;
    }

    @Override
    public void run() {
        // With no target class or provider there is nothing to act on, so the tree is left
        // unchanged.
        if(expandCls==null||projectTreeComposite==null){
            return;
        }
        Project project=projectTreeComposite.getProject();
        if(project==null){
            return;
        }
        // Related children are collapsed first, so links opened earlier don't stay visible after
        // the tree is reset.
        List<BaseItem>relatedChildren=project.getRelatedChildren();
        if(!CollectionUtil.isEmpty(relatedChildren)){
            //首先折叠所有关联关系
            for (BaseItem baseItem : relatedChildren) {
                baseItem.collapse(true);
            }
        }
        expand2Level(project);
        ProjectViewUtils.refreshFocusTabItem();
        
    }
    
    /**
     * The item list starts empty, so an unsupported class leaves only the collapse step.
     */
    private void expand2Level(Project project){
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
        // Covers both an empty result and a null one from getChildItemByClass.
        if(!CollectionUtil.isEmpty(expandItems)){
            //展开两层
            for (BaseItem baseItem : expandItems) {
                expand(baseItem);
            }
        }
        return;
    }
    
    /**
     * Climbs from the item through its logic owners and calls expand(false) on each
     * IBaseItemLevelProvider. The climb stops at the first owner that isn't one: GrpListing,
     * StepCost, any other type, or null.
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
