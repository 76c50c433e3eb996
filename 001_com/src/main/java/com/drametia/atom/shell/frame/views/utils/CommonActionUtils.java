/*
 * Static helpers for the common actions. One forwards an action to the control of the focused tab
 * in the active project detail view. The others push enable flags for action ids to
 * ActionInternalUtil.
 */
package com.drametia.atom.shell.frame.views.utils;

import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.workbench.ActionInternalUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.custom.CTabItem;

/**
 * action的工具类定义
 */
public class CommonActionUtils {

    /**
     * 通知当前ativeview执行命令
     */
    public static void notifyViewExecute(CommonActionIdEnum id){
        ProjectDetailView projectTreeView= ProjectViewUtils.getActiveProjectDetailView();
        if(projectTreeView ==null){
            return;
        }
        CTabItem cTabItem=projectTreeView.getFocusTabItem();
        // Only controls implementing ICommonActionForView receive the action; other tab contents
        // are ignored silently.
        if(cTabItem.getControl() instanceof  ICommonActionForView){
            ICommonActionForView view=(ICommonActionForView)cTabItem.getControl();
            view.excuteCommonAction(id);
        }
    }

    /*
    更新命令的可用性状态
     */
    public static void changeCommonActionStatus( Map<CommonActionIdEnum, Boolean>  map){
        if(map.isEmpty()){
            return;
        }

        Set<Map.Entry<CommonActionIdEnum, Boolean> > entrys=map.entrySet();
        for(Map.Entry<CommonActionIdEnum, Boolean> entry: entrys){
            if(entry==null){
                continue;
            }
            // Each entry's enum is turned into its id string, and its Boolean value is passed as
            // the enable flag.
            ActionInternalUtil.setActionEnable(entry.getKey().getId(),entry.getValue());
        }
    }

    /**
     * 设置所有通用的命令的enable状态
     */
    public static void setAllCommonActionStatus(boolean isEnable){
        Map<CommonActionIdEnum, Boolean>  map=buildActionStatusMap(isEnable);
        changeCommonActionStatus(map);
    }

    /**
     * Produces a fresh map with all five action constants set to the same flag, for example all
     * false when disabling everything.
     */
    public static Map<CommonActionIdEnum, Boolean> buildActionStatusMap(boolean isEnable){
        Map<CommonActionIdEnum, Boolean> map=new HashMap<>();
        map.put(CommonActionIdEnum.UP,isEnable);
        map.put(CommonActionIdEnum.DOWN,isEnable);
        map.put( CommonActionIdEnum.ADD,isEnable);
        map.put( CommonActionIdEnum.INSERT,isEnable);
        map.put(CommonActionIdEnum.DELETE,isEnable);
        return map;
    }

}
