/*
 * Builds a UnitProject in steps for the IUnitProjectBuilder interface. buildUnitProject creates
 * the unit project, gives it a new LevelRateTable, places it in a subproject and records the type.
 * The other build methods then fill in its survey, condition set, component and template cost
 * tabs, mon and jxtb lists, and GCTZ data. The fields unitProject and type are shared state: every
 * build method reads unitProject, so buildUnitProject or setUnitProject must run first, and the
 * buildCondSet overloads write type into the conditions. getSystemSurvey only reads the survey
 * file and never touches the unit project.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.LevelRateTable;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.builder.inf.IUnitProjectBuilder;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.template.TemplateService;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UnitProjectBuilder implements IUnitProjectBuilder {
    /**
     * Survey resource name used by both buildSurvey and getSystemSurvey, so both read the same
     * file.
     */
    private static final String UNITPROJECT_SURVEY_FILE_PATH = "UnitProjectSurvey.xml";

    //产生的子项目
    private UnitProject unitProject = null;

    //构建单位工程类型
    private String type = null;


    /**
     * Binds the system survey for the named cost quota onto the current unit project, so
     * unitProject must already be set.
     */
    @Override
    public void buildSurvey(String costQuotaName) {
        //加载系统问到
        SurveyUtil.bindSurvey(UNITPROJECT_SURVEY_FILE_PATH,costQuotaName,unitProject);
    }

    public Survey getSystemSurvey(String costQuotaName) {
        return SurveyUtil.getSystemSurvey(UNITPROJECT_SURVEY_FILE_PATH,costQuotaName);
    }

    /**
     * Starts from a set holding only the type condition and lets the cost quota fill the unit
     * project's defaults from it. It then forces the type value and adds a condition whose value
     * and default are both "0". The pricing condition is copied from the root project's survey
     * only when the root is a Project and the survey has that item.
     */
    @Override
    public void buildCondSet(CostQuota costQuota) {
        CondSet condSet = new CondSet("","");
        //1产生值分量类型分量
        condSet.addCond("\u5355\u4f4d\u5de5\u7a0b\u7c7b\u522b",type,null);
        costQuota.setDefaultCondSetValue(unitProject,condSet);
        // The defaults may leave the unit project with no condition set, and then the type
        // override and the "0" condition are skipped.
        if(unitProject.getCondSet()!=null) {
            unitProject.getCondSet().setCondValue("\u5355\u4f4d\u5de5\u7a0b\u7c7b\u522b",type);

            //第一次赋值的时候，使用0面积
            unitProject.getCondSet().addCond("\u53d1\u5305\u9762\u79ef","0","0");
        }
        IBaseItem root=unitProject.getRoot();
        if(root instanceof Project){
            Project project=(Project)root;
            SurveyItem item =project.getSurvey().getItemByName("\u8ba1\u4ef7\u65b9\u5f0f");
            if(item!=null) {
                unitProject.getCondSet().setCondValue("\u8ba1\u4ef7\u65b9\u5f0f",item.getValue());
            }
        }
    }

    @Override
    public void buildCostTab(CostQuota costQuota) {
        // Only cost quotas that CostQuotaUtil reports as 16 or 17 get a component cost tab; for
        // any other quota the unit project keeps the one it had.
        if(CostQuotaUtil.is16CostQuota(costQuota.getName())||CostQuotaUtil.is17CostQuota(costQuota.getName())) {
            buildComponentCostTab(costQuota);
        }

    }

    /**
     * Finds the scheme by the unit project's type and scheme name and reads the tab name stored
     * under "ComponentQuota". It then installs the result of cloneCostTab on that tab as the
     * component cost tab.
     */
    private void buildComponentCostTab(CostQuota costQuota) {
        CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(),
                unitProject.getCostTabSchemeName());
        // With no scheme, or a scheme without a map, the method returns early and the component
        // tab keeps its previous value.
        if((cs==null)||(cs.getScheme()==null)) {
            return;
        }
        String tabName = cs.getScheme().get("ComponentQuota");
        CostTab costTab = costQuota.getCostTabByName("ComponentQuota", tabName);
        CostTab template = CostTabAssembler.cloneCostTab(costTab);
        unitProject.setComponentCostTab(template);
    }

    /**
     * Gathers all of the unit project's conditions into a fresh set and adds an empty template
     * condition. TemplateService then picks the template cost tab for the scheme. The cloned tab
     * has rates applied with the false flag before it becomes the cost template, so buildCondSet
     * should run first for the lookup to see current conditions.
     */
    @Override
    public void buildCostTabTemplate(CostQuota costQuota) {
        //取费模板初始化
        CondSet condSet = new CondSet(null,null);
        unitProject.getAllCondSet(condSet);
        condSet.addCond("\u53d6\u8d39\u6a21\u677f","",null);
        CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(unitProject.getUnitProjectType(),
                unitProject.getCostTabSchemeName());
        CostTab costTab =  TemplateService.getQuotaCostTemplate(unitProject,costQuota,cs, condSet);
        CostTab template = CostTabAssembler.cloneCostTab(costTab);
        RateApplyDealer.getRateApply().applyToTemplateCostTab(costQuota,unitProject,template,false);
        unitProject.setCostTemplate(template);
    }

    /**
     * Each code becomes a one-element list; a null code sets the list to null, not to an empty
     * list.
     */
    @Override
    public void buildMonfile(String monCode, String jxtbCode) {
        if(monCode==null) {
            unitProject.setMonList(null);
        }else {
            List<String> monList = new ArrayList<String>();
            monList.add(monCode);
            unitProject.setMonList(monList);
        }
        if(jxtbCode==null) {
            unitProject.setJxtbList(null);
        }else {
            List<String> jxtbList = new ArrayList<String>();
            jxtbList.add(jxtbCode);
            unitProject.setJxtbList(jxtbList);
        }
    }

    /**
     * Has no body, but callers still call it in their build sequence.
     */
    @Override
    public void buildRuleList(CostQuota costQuota) {
    }

    @Override
    public UnitProject getUnitProject() {
        return unitProject;
    }

    //注意，在这里完成了rateTable的初始化
    @Override
    public void buildUnitProject(SubProject subProject, String name, String type, int index, String costTabScheme) {
        // Replaces any unit project the builder held before. Index -1 appends to the subproject,
        // and any other index inserts at that position. For example, index 0 puts the new unit
        // project first.
        unitProject = new UnitProject();
        unitProject.setName(name);
        unitProject.setCostTabSchemeName(costTabScheme);
        unitProject.setRateTable(new LevelRateTable());
        if(index==-1) {
            subProject.add(unitProject);
        }else {
            subProject.insert(index, unitProject);
        }
        // Stored so that later buildCondSet calls write this type into the conditions.
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Lets a caller point the builder at an existing unit project instead of creating one, as the
     * switch dealer does.
     */
    public void setUnitProject(UnitProject unitProject) {
        this.unitProject = unitProject;
    }

    /**
     * Works like buildCondSet(CostQuota) but also writes subType into the subtype condition. A
     * null or empty subType leaves that condition at its default value.
     */
    @Override
    public void buildCondSet(CostQuota costQuota, String subType) {
        CondSet condSet = new CondSet("","");
        //1产生值分量类型分量
        condSet.addCond("\u5355\u4f4d\u5de5\u7a0b\u7c7b\u522b",type,null);
        costQuota.setDefaultCondSetValue(unitProject,condSet);
        if(unitProject.getCondSet()!=null) {
            unitProject.getCondSet().setCondValue("\u5355\u4f4d\u5de5\u7a0b\u7c7b\u522b",type);
            if(!StringUtil.isStringEmptyOrNull(subType)) {
                unitProject.getCondSet().setCondValue("\u5355\u4f4d\u5de5\u7a0b\u5b50\u7c7b\u522b",subType);
            }
            //第一次赋值的时候，使用0面积
            unitProject.getCondSet().addCond("\u53d1\u5305\u9762\u79ef","0","0");
        }
        IBaseItem root=unitProject.getRoot();
        if(root instanceof Project){
            Project project=(Project)root;
            SurveyItem item =project.getSurvey().getItemByName("\u8ba1\u4ef7\u65b9\u5f0f");
            if(item!=null) {
                unitProject.getCondSet().setCondValue("\u8ba1\u4ef7\u65b9\u5f0f",item.getValue());
            }
        }
    }

    /**
     * Delegates GCTZ building for the current unit project to YJBABuilder.
     */
    @Override
    public void buildGCTZ() {
        YJBABuilder.buildUnitProjectGCTZ(unitProject);
    }


}
