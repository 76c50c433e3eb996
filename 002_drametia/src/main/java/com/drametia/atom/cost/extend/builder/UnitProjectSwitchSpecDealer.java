/*
 * Moves an existing unit project to a new quota style code and rebuilds everything tied to its
 * type. Both switch methods clear listing rules, reset the quota template and show its message,
 * and pick a cost tab scheme. They then drive a UnitProjectBuilder over the same unit project to
 * rebuild conditions and cost tabs, replace the rate table, and reapply template cost tabs and
 * conditions to every Quota child. Last, they change the scheme, apply rates and recalculate.
 * switchUnitProjectType skips an unchanged type and keeps a valid scheme; forceSwitch always runs,
 * always takes the default scheme and carries old condition values forward.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.basic.ui.util.DialogAssistant;

import java.util.Iterator;
import java.util.List;

public class UnitProjectSwitchSpecDealer {

	/**
	 * 单位工程下的每个定额重新套用模板取费表，并重建定额条件
	 */
	public static void resetQuotaFeeSetting(UnitProject unitProject, Project project) {
		// Quota is passed as both class arguments, and each result is still type-checked inside
		// the loop.
		Class[] classes = new Class[]{ Quota.class};
		List<BaseItem> childItems = unitProject.getChildItemByClass(classes,classes);
		if(( childItems != null)&&(!childItems.isEmpty())) {
			for(Iterator children = childItems.iterator(); children.hasNext() ;) {
			    Object obj = children.next();
				if(!(obj instanceof Quota)) {
					continue;
				}
				Quota quota = (Quota)obj;
				FlatCostTabHandler helper = new FlatCostTabHandler(); 
				// Each quota first takes the template cost tab, then has its conditions rebuilt;
				// project is null when the root is not a Project.
				helper.useTemplateCostTab(quota);
				QuotaContentGenerator.buildQuotaCondSet(quota, project);
			}
		}
	}
	
	
	//此接口在使用时足以完成切换数据的清空，基本信息被保留
	public static void switchUnitProjectType(UnitProject unitProject ,String quotaStyleCode) {
        //属性无改变的情况下，直接返回
	    if(unitProject==null) {
            return;
        }
	    if(quotaStyleCode==null) {
	        return;
	    }
	    // If the type already equals quotaStyleCode, nothing is reset and no dialog is shown.
	    if(quotaStyleCode.equals(unitProject.getUnitProjectType())) {
	        return;
	    }
	    //1强制取消各个清单的规则，避免信息混乱
	    FeeRateService.resetAllSpecListingSetting(unitProject);

	    //2 取费模板造
        String costTemplate = FeeRateService.setQuotaTemplate(unitProject);
        // The text returned by setQuotaTemplate is shown to the user before the rebuild continues.
        DialogAssistant.openInfomation(costTemplate);

		IBaseItem root = unitProject.getRoot();
	    Project project = null;
	    //可能不全
	    CostQuota costQuota =null;
		if(root instanceof Project) {
			 project = (Project)root;
			 costQuota = project.getCostQuota();
			//取费模板，取费方式变化后，需要重新设置一下。
			String costTemplateScheme = unitProject.getCostTabSchemeName();
			// The current scheme is kept if the new type has a scheme with that name; otherwise
			// the new type's default is used.
			if(costQuota.getCostTabSchemeBySpecAndName(quotaStyleCode, costTemplateScheme)==null) {
    	    		//换成缺省的编制方法
    	    		costTemplateScheme = costQuota.getDefaultCostTabScheme(quotaStyleCode);
    	    		unitProject.setCostTabSchemeName(costTemplateScheme);
    	    }
		}
		//3 生成新的类型
		UnitProjectBuilder ub = new UnitProjectBuilder();
		ub.setUnitProject(unitProject);
		ub.setType(quotaStyleCode);
		// The builder works on the existing unit project with the new type. Conditions are rebuilt
		// before the cost tab and template, because the template lookup reads all condition sets.
		ub.buildRuleList(costQuota);
		ub.buildCondSet(costQuota);
		ub.buildCostTab(costQuota);
		ub.buildCostTabTemplate(costQuota);

		//5 清空费率表
	    unitProject.setRateTable(new LevelRateTable());

	    // 4 中间处理函数
		resetQuotaFeeSetting(unitProject, project);
		//5 根据方案值，自动调用取费方案
		FeeRateService.changeCostTabScheme(unitProject);
		//6
		FeeRateService.applyRates(unitProject,false);
		//7 刷新自己以及子项目
	    unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
	    // The upward message is sent after the downward one, so it runs once the unit project and
	    // its children have been notified.
	    unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
	    //8 刷新项目
	    if(project!=null) {
	        // The whole project is recalculated only when the root was a Project.
	        project.calc();
	    }
	}

	//强制切换单位工程类别，并保留原有的条件值
	public static void forceSwitch(UnitProject unitProject ,String quotaStyleCode) {
        //参数为空时直接返回
        if(unitProject==null) {
            return;
        }
        if(quotaStyleCode==null) {
            return;
        }

        //存储原对象
        CondSet originalCondSet = new CondSet("","");
        // Snapshot of the old conditions, taken before any reset or rebuild, so their values can
        // be restored after buildCondSet replaces them.
        originalCondSet.assign(unitProject.getCondSet());
        //1强制取消各个清单的规则，避免信息混乱
        FeeRateService.resetAllSpecListingSetting(unitProject);

        //2 取费模板造
        String costTemplate = FeeRateService.setQuotaTemplate(unitProject);
        DialogAssistant.openInfomation(costTemplate);

        IBaseItem root = unitProject.getRoot();
        Project project = null;
        //可能不全
        CostQuota costQuota =null;
        // Unlike switchUnitProjectType, the new type's default scheme always replaces the current
        // one, even if the current name is valid.
        if(root instanceof Project) {
             project = (Project)root;
             costQuota = project.getCostQuota();
            //取费模板，取费方式变化后，需要重新设置一下。
            String costTemplateScheme = costQuota.getDefaultCostTabScheme(quotaStyleCode);
            unitProject.setCostTabSchemeName(costTemplateScheme);
        }
        //3 生成新的类型
        UnitProjectBuilder ub = new UnitProjectBuilder();
        ub.setUnitProject(unitProject);
        ub.setType(quotaStyleCode);
        ub.buildRuleList(costQuota);

        ub.buildCondSet(costQuota);
        //取返回在原对象中存在的值，记录下来
        CondSet changedCondset = unitProject.getCondSet();
        // A null rebuilt set, or one with subSize 0 or less, gets no values carried over.
        if((changedCondset==null)||(changedCondset.subSize()<=0)) {
            //不再进行下去
        }else {
            // For example, a condition the old set held as "5" is written back as "5" over the
            // builder's default, while the type condition keeps quotaStyleCode.
            List<Cond>  changedList = changedCondset.getCondList();
            for(Cond cond:changedList) {
                // Every rebuilt condition whose name existed before takes its old value, except the
                // type itself; new names keep the values buildCondSet gave them.
                Cond originalCond = originalCondSet.getCond(cond.getName());
                if(originalCond!=null && !UnitProject.UNITPRJ_TYPE_NAME.equals(cond.getName())) {
                    cond.setValue(originalCond.getValue());
                }
            }
        }

        // The cost tabs are built after the carry-over, so the template lookup sees the restored
        // condition values.
        ub.buildCostTab(costQuota);
        ub.buildCostTabTemplate(costQuota);

        //5 清空费率表
        unitProject.setRateTable(new LevelRateTable());

        // 4 中间处理函数
        resetQuotaFeeSetting(unitProject, project);
        //5 根据方案值，自动调用取费方案
        FeeRateService.changeCostTabScheme(unitProject);
        //6
        FeeRateService.applyRates(unitProject,false);
        //7 刷新自己以及子项目
        unitProject.calcNotify(unitProject, IMessage.MsgType.DOWNMSG_TYPE);
        unitProject.calcNotify(unitProject, IMessage.MsgType.UPMSG_TYPE);
        //8 刷新项目
        if(project!=null) {
            project.calc();
        }
    }
}
