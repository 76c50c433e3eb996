/*
 * Decides which unit projects take part in the safety and civilized construction fee calculation.
 * A unit project qualifies only when its type equals one of UNITPROJECT_TYPES and the sub-type
 * condition in its CondSet equals one of the two accepted sub-types. canCalcAQWMSGF, genNewModels
 * and genNeedCalUnitProjects each apply this same test. genNeedCalcModels turns the project's
 * cached grouping of unit ids into CalcAQWMSGModel entries, putting groups of two or more into a
 * merged list and everything else into single models. hasUnCalcUnitInCach reports whether any
 * cached unit no longer qualifies.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全文明施工费
 */
public class CalcAQWMSGAssistant {

    //可以计算安全文明费的
    private static String[] UNITPROJECT_TYPES = { "土建", "安装", "装饰", "装配式建筑" };
    //装配式单位工程类型
    private static String ZPS_UNITPROJECT_SUB_TYPE = "装配式建筑工程"; 
    // 房屋建筑与装饰工程
    private static String SUB_UNITPROJECT_TYPE = "房屋建筑与装饰工程"; 
    //单位工程子类别名称
    private static String UNITPRJ_SUB_TYPE_NAME = "单位工程子类别"; 

    /**
     * calcModels and hbCalcModels are output lists that are only appended to, never cleared.
     * needRemoveAll makes the method ignore the cached grouping entirely.
     */
    public static void genNeedCalcModels (List<CalcAQWMSGModel> calcModels, List<CalcAQWMSGModel> hbCalcModels, Project project, boolean needRemoveAll) {
        Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();

        //缓存不存在或者需要清除
        if (cachFBUnitProjects == null || needRemoveAll) {
            // With no cache or a forced reset, every qualifying unit becomes its own single model.
            genNewModels(calcModels, project.getChildrenByClass(UnitProject.class));
            return;
        }

        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {//没有工程
            return;
        }

        //先按缓存的生成
        for (Tuple<String, List<Long>> tuple : cachFBUnitProjects) {
            List<Long> ids = tuple.right();
            if (CollectionUtil.isEmpty(ids)) {
                continue;
            }
            List<UnitProject> hbUnitProjects = new ArrayList<UnitProject>();
            String name = tuple.left();
            // Ids with no matching unit are skipped. A unit listed in two groups joins only the
            // first, because it leaves the working list once matched.
            for (Long id : ids) {
                UnitProject unitProject = findUnitProjectByID(unitProjects, id);
                if (unitProject != null) {
                    hbUnitProjects.add(unitProject);
                    // Removing the unit keeps it out of the genNewModels pass at the end.
                    unitProjects.remove(unitProject);
                }
            }
            if (!CollectionUtil.isEmpty(hbUnitProjects)) {
                // A group left with one surviving member becomes a single model but keeps the
                // cached group name. Cached members are not re-checked for eligibility here;
                // hasUnCalcUnitInCach reports that case.
                if (hbUnitProjects.size() == 1) { //缓存中只有一个，当做新的处理
                    calcModels.add(genCalcModel(hbUnitProjects, name));
                }
                else {
                    hbCalcModels.add(genCalcModel(hbUnitProjects, name));
                }
            }
        }
        //再把剩余的生成
        genNewModels(calcModels, unitProjects);
    }

    /**
     * Returns true only when a cached id still matches a present unit project that fails
     * canCalcAQWMSGF. An absent cache, an absent unit list, and ids of removed units all lead to
     * false.
     */
    public static boolean hasUnCalcUnitInCach (Project project) {//是否存在未计算进来的

        Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();

        if (cachFBUnitProjects == null) {//没有缓存
            return false;
        }

        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) { //没有工程
            return false;
        }

        for (Tuple<String, List<Long>> tuple : cachFBUnitProjects) {
            List<Long> ids = tuple.right();
            if (CollectionUtil.isEmpty(ids)) {
                continue;
            }
            for (Long id : ids) {
                UnitProject unitProject = findUnitProjectByID(unitProjects, id); //判断是否已经移除单位工程
                if (unitProject == null) {
                    continue;
                }
                if (!canCalcAQWMSGF(unitProject)) {  //不能参与合并 类型已经改变
                    return true;
                }
            }
        }

        return false;
    }

    /**是否可以计算安全文明费
    * @param unitProject
    * @return
    */
    public static boolean canCalcAQWMSGF (UnitProject unitProject) {
        if (unitProject == null) {
            return false;
        }

        String unitProjectType = unitProject.getUnitProjectType();

        // The loop breaks after the first equal type, since the types are distinct. A null type
        // equals none of them and yields false.
        for (String type : UNITPROJECT_TYPES) { //先找到可能的单位工程类别
            if (!type.equals(unitProjectType)) {
                continue;
            }
            String subType = getUnitSubType(unitProject);
            if (SUB_UNITPROJECT_TYPE.equals(subType) || ZPS_UNITPROJECT_SUB_TYPE.equals(subType)) { //匹配
                return true;
            }
            break;
        }
        return false;
    }

    private static UnitProject findUnitProjectByID (List<UnitProject> unitProjects, Long id) {
        for (UnitProject unitProject : unitProjects) {
            // Compares by numeric value through longValue, so equal ids held in different Long
            // objects still match. The first match wins, and null is returned when none matches.
            if (unitProject.getId() == id.longValue()) {
                return unitProject;
            }
        }
        return null;
    }

    /**
     * Appends, in list order, one single-unit model named after the unit for each qualifying unit.
     */
    private static void genNewModels (List<CalcAQWMSGModel> calcModels, List<UnitProject> unitProjects) {

        if (CollectionUtil.isEmpty(unitProjects)) { //没有工程
            return;
        }

        //再把剩余的生成
        for (UnitProject unitProject : unitProjects) {
            String unitProjectType = unitProject.getUnitProjectType();
            for (String type : UNITPROJECT_TYPES) { //先找到可能的单位工程类别
                if (!type.equals(unitProjectType)) {
                    continue;
                }
                String subType = getUnitSubType(unitProject);
                if (SUB_UNITPROJECT_TYPE.equals(subType) || ZPS_UNITPROJECT_SUB_TYPE.equals(subType)) { //匹配

                    //先生成CalcAQWMSGModel
                    calcModels.add(genCalcModel(CollectionUtil.createList(unitProject), unitProject.getName()));
                }
                break;
            }
        }
    }

    private static CalcAQWMSGModel genCalcModel (List<UnitProject> unitProjects, String name) {
        CalcAQWMSGModel model = new CalcAQWMSGModel();
        model.setUnitProjects(unitProjects);
        model.setName(name);
        return model;
    }

    /**
     * 
     * 生成需要计算的单位工程
     * 
     * List<UnitProject>
     * @param costItem
     * @return
     */
    public static List<UnitProject> genNeedCalUnitProjects (CostItem costItem) {

        List<UnitProject> unitProjects = null;
        // A Project or SubProject expands to its unit projects; any other item contributes itself
        // if it is a UnitProject, or else its owning UnitProject when there is one.
        if (costItem instanceof Project || costItem instanceof SubProject) {
            unitProjects = costItem.getChildrenByClass(UnitProject.class);

        }
        else {
            unitProjects = new ArrayList<UnitProject>();
            if (costItem instanceof UnitProject) {
                unitProjects.add((UnitProject) costItem);
            }
            else {
                UnitProject unitP = costItem.getOwnerByClass(UnitProject.class);
                if (unitP != null) {
                    unitProjects.add(unitP);
                }
            }
        }

        // Returns null when the scope holds no unit project at all, but an empty list when units
        // exist and none qualify, so callers must handle both.
        if (CollectionUtil.isEmpty(unitProjects)) { //没有工程
            return null;
        }
        List<UnitProject> fjUnitProjects = new ArrayList<UnitProject>();

        for (UnitProject unitProject : unitProjects) {
            String unitProjectType = unitProject.getUnitProjectType();
            for (String type : UNITPROJECT_TYPES) { //先找到可能的单位工程类别
                if (!type.equals(unitProjectType)) {
                    continue;
                }
                String subType = getUnitSubType(unitProject);
                if (SUB_UNITPROJECT_TYPE.equals(subType) || ZPS_UNITPROJECT_SUB_TYPE.equals(subType)) { //匹配
                    fjUnitProjects.add(unitProject);
                }
                break;
            }
        }
        return fjUnitProjects;
    }

    /**
     * Reads the condition named by UNITPRJ_SUB_TYPE_NAME. A missing CondSet gives null, which
     * fails both sub-type comparisons.
     */
    private static String getUnitSubType (UnitProject unitProject) {
        CondSet condset = unitProject.getCondSet();
        if (condset != null) {
            return condset.getCondValue(UNITPRJ_SUB_TYPE_NAME);
        }

        return null;
    }

}
