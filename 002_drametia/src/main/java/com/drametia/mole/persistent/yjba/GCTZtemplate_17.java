/*
 * Loads a feature template manager from an XML file once, when the eager singleton is created. It
 * then hands out cloned GCTZ feature sets for a project's unit projects, in maps keyed by unit id.
 * getSZUnitType puts units into categories by mapping each unit's "单位工程类别" condition through the
 * P2G_ZYLB option of a rule XML file, and units in one category share one GCTZ instance.
 * buildDefGCTZ makes the first map, syncUnitProjectGCTZ replaces entries whose unit type changed,
 * reBuildUnitProjectGCTZ merges entries by fee project type, and clonePrjGCTZ copies a map while
 * keeping that sharing.
 */
package com.drametia.mole.persistent.yjba;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.init.CostExtendPlugin;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GCTZtemplate_17 {

    public static final String GCSZD = "工程所在地";
    public static final String BZRY = "编制人员";
    public static final String BZRYNO = "编制人员资格证书号";
    public static final String FHRY = "复核人员";
    public static final String FHRYNO = "复核人员资格证书号";
    /**
     * Created eagerly, so init() and its file read run when the class is initialized, and every
     * caller shares the one sysTZMgr.
     */
    private static GCTZtemplate_17 instance = new GCTZtemplate_17();
    private GCTZManager sysTZMgr;

    public static GCTZtemplate_17 getInstance() {
        return instance;
    }

    private GCTZtemplate_17() {

        init();
    }

    public GCTZManager getGctzMgr() {
        return sysTZMgr;
    }

    protected void init() {
        String zbFeatureName = "备案特征17_v2_0.xml";
        String zbFeaturePath = new File(SystemPathInfo.getSystemDataFilePath(), zbFeatureName).getPath();
        sysTZMgr = readFileEx(zbFeaturePath);
    }

    private GCTZManager readFileEx(String filePath) {
        // If the file is missing, an empty manager is returned instead of an error, so later clone
        // lookups run against no templates.
        if (!new File(filePath).exists()) {
            return new GCTZManager();
        }
        ConfigAssistant ca = buildGCTZConfigAssitant();
        ca.alias(TZXM2018.class, "TZXM");
        ca.aliasField(TZXM2018.class, "optionItems", "options");
        ca.omitField(TZXM2018.class, "tzsy");
        ca.omitField(TZXM2018.class, "options");
        return (GCTZManager) ca.readConfig(filePath);
    }

    protected ConfigAssistant buildGCTZConfigAssitant() {
        ConfigAssistant ca = new ConfigAssistant();
        ca.addLoaderByClass(new Class[]{
                GCTZManager.class,
                OptionItem.class});
        ca.autoAlias(GCTZManager.class);
        ca.autoAlias(GCTZ.class);
        ca.autoAlias(TZXM.class);
        ca.autoAlias(TZXM2018.class);
        ca.autoAlias(OptionItem.class);
        ca.alias(OptionItem.class, "option");
        return ca;
    }

    /**
     * Key 0L holds a clone of the template for the empty type. Each unit id then gets a clone
     * chosen by its unitProjectType, but a unit whose mapped category was already seen reuses the
     * first unit's instance, so an edit to one is seen by all units in that category.
     */
    public Map<Long, GCTZ> buildDefGCTZ(Project project) {
        Map<Long, GCTZ> gctzMaps = new HashMap<>();
        GCTZ commonGCTZ = sysTZMgr.getCloneGCTZbyType("");
        gctzMaps.put(0L, commonGCTZ);
        List<UnitProject> items = project.getChildrenByClass(UnitProject.class);

        if (CollectionUtil.isEmpty(items)) {
            return gctzMaps;
        }
        Map<String, GCTZ> tzMap = new HashMap<>();
        for (UnitProject unitProject : items) {
            String zylb = getSZUnitType(unitProject);

            String unitProjectType = unitProject.getUnitProjectType();
            // The lookup is by category while the template is chosen by type, so a later unit
            // inherits the first unit's set even if its own type differs. If that first clone was
            // null, later units get an explicit null entry.
            if (tzMap.containsKey(zylb)) {
                gctzMaps.put(unitProject.getId(), tzMap.get(zylb));
                continue;
            }
            GCTZ gctz = sysTZMgr.getCloneGCTZbyType(unitProjectType);
            if (gctz != null) {
                gctzMaps.put(unitProject.getId(), gctz);

                // 单项工程的总建筑面积的自动填充规则
                TZXM jjmjTZXM = gctz.getTZXMByPrefixName("建筑面积");
                if (jjmjTZXM != null) {
                    // The summed area for the whole category is written to both tznr and expr.
                    String jjmj = getJJMJ(project, items, zylb);
                    jjmjTZXM.setTznr(jjmj);
                    jjmjTZXM.setExpr(jjmj);
                }
            }
            tzMap.put(zylb, gctz);
        }
        return gctzMaps;
    }

    /**
     * Sums the "建筑面积" survey values of units in the given category, skipping values that
     * NumberUtil.isDouble rejects, then rounds to two decimals. For example, 120.456 and 80.5 sum
     * to 200.956, which rounds to 200.96. If no value matches, the sum stays 0.
     */
    private String getJJMJ(Project project, List<UnitProject> units, String unitType) {
        if (CollectionUtil.isEmpty(units)) {
            return "";
        }

        double jjmj = 0;

        for (UnitProject unitProject : units) {
            String zylb = getSZUnitType(unitProject);

            if (!StringUtil.sameStr(unitType, zylb)) {
                continue;
            }

            String curJJMJ = SurveyUtil.getSurveyItemValue(unitProject.getSurvey(), "建筑面积");
            if (!NumberUtil.isDouble(curJJMJ)) {
                continue;
            }

            jjmj += Double.valueOf(curJJMJ);
        }

        return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(jjmj, 2));
    }

    /**
     * Each call re-reads the rule option file. If that file can't be loaded, the raw condition
     * value becomes the category.
     */
    public String getSZUnitType(UnitProject unit) {
        return getOptionValue(getGuidRuleOptions(), "P2G_ZYLB",
                unit.getCondSet().getCondValue("单位工程类别"));
    }

    /**
     * Returns the code unchanged whenever no translation is possible: no list, a null code, no
     * option with that name, an option with no sub items, or a code that code2Name maps to null.
     */
    public String getOptionValue(OptionList opList, String optionName, String code) {
        if (opList == null || code == null) {
            return code;
        }
        Option option = opList.getOptionByName(optionName);
        if (option == null) {
            return code;
        }

        if (option.subSize() <= 0) {
            return code;
        }
        String value = option.code2Name(code);
        if (value != null) {
            return value;
        }
        return code;
    }

    public OptionList getGuidRuleOptions() {
        return getGuideRuleOptions(SystemPathInfo.getAreaWorkBenchPath() + "SystemData/bidGuide17RuleOption.xml");
    }

    /**
     * Uses a fresh XStream restricted to three types and resolving classes through the
     * CostExtendPlugin class loader. It returns null when loading throws IOException or when the
     * root is not an OptionList.
     */
    public static OptionList getGuideRuleOptions(String path) {
        OptionList optionList = null;

        XStream stream = new XStream();
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(CostExtendPlugin.class.getClassLoader());
        stream.setClassLoader(classLoader);
        stream.allowTypes(new Class[] { OptionList.class, Option.class, OptionItem.class });
        stream.alias("GuideRuleOptions", OptionList.class);
        stream.alias("Option", Option.class);
        stream.alias("OptionItem", OptionItem.class);
        stream.useAttributeFor(OptionList.class, "optionList");
        stream.useAttributeFor(Option.class, "optionItemList");
        stream.useAttributeFor(Option.class, "name");
        stream.useAttributeFor(OptionItem.class, "code");
        stream.useAttributeFor(OptionItem.class, "name");
        try {
            Object result = PersistentUtil.loadFromXML(stream, new File(path));
            if (result instanceof OptionList) {
                optionList = (OptionList) result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return optionList;
    }

    /**
     * Returns a fresh clone for the unit's type when the project has at most one unit, or when no
     * other unit in the same category has a key in exitGctzMaps. Otherwise it returns null. A key
     * mapped to null still counts as present.
     */
    public GCTZ getUnitGCTZ(Project project, UnitProject unit, Map<Long, GCTZ> exitGctzMaps) {
        String zylb = unit.getUnitProjectType();
        List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(units) || units.size() == 1) {
            return sysTZMgr.getCloneGCTZbyType(zylb);
        }
        String unitExptZYLB = getSZUnitType(unit);
        for (UnitProject curUnit : units) {
            if (curUnit == unit) {
                continue;
            }
            String curUnitExptZYLB = getSZUnitType(curUnit);
            if (!StringUtil.sameStr(curUnitExptZYLB, unitExptZYLB)) {
                continue;
            }

            long curid = curUnit.getId();
            if (exitGctzMaps.containsKey(curid)) {
                return null;
            }
        }

        return sysTZMgr.getCloneGCTZbyType(zylb);
    }

    /**
     * Units are handled in list order, and each result is stored before the next unit is checked.
     * Once an earlier unit has an entry, getUnitGCTZ returns null for later units of its category.
     */
    public void syncUnitProjectGCTZ(Project project, List<UnitProject> items, Map<Long, GCTZ> projectGctzMaps) {
        for (UnitProject unitProject : items) {
            if (!isUnitProjectChangeType(unitProject, projectGctzMaps)) {
                continue;
            }

            projectGctzMaps.put(unitProject.getId(), getUnitGCTZ(project, unitProject, projectGctzMaps));
        }
    }

    /**
     * Walks units in order. The first non-null GCTZ seen for a fee project type is kept, and each
     * later unit whose GCTZ has that type is repointed to it. Units with no entry are skipped.
     */
    public void reBuildUnitProjectGCTZ(Project project, List<UnitProject> units, Map<Long, GCTZ> projectGctzMaps) {
        Set<Long> idSet = projectGctzMaps.keySet();
        if (CollectionUtil.isEmpty(idSet)) {
            return;
        }
        Map<String, GCTZ> readGCTZMap = new HashMap<>();

        for (UnitProject unit : units) {
            long id = unit.getId();
            GCTZ gctz = projectGctzMaps.get(id);
            if (gctz == null) {
                continue;
            }
            String zylb = gctz.getFeeProjectType();
            if (readGCTZMap.containsKey(zylb)) {
                projectGctzMaps.put(id, readGCTZMap.get(zylb));
                continue;
            }
            readGCTZMap.put(zylb, gctz);
        }
    }

    /**
     * The source GCTZ is the key of readGCTZMap (through its equals and hashCode), so ids that
     * share a source share one clone; for example, ids 1 and 2 with the same set get a single
     * clone between them. Null values stay null, and an entry whose clone fails is left out of the
     * result.
     */
    public Map<Long, GCTZ> clonePrjGCTZ(Map<Long, GCTZ> srcGctzMaps) {
        if (srcGctzMaps == null || srcGctzMaps.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, GCTZ> monk = new HashMap<>();
        Map<GCTZ, GCTZ> readGCTZMap = new HashMap<>();
        for (Map.Entry<Long, GCTZ> entry : srcGctzMaps.entrySet()) {
            try {
                GCTZ curGCTZ = entry.getValue();
                if (curGCTZ == null) {
                    monk.put(entry.getKey(), null);
                    continue;
                }
                if (readGCTZMap.containsKey(curGCTZ)) {
                    monk.put(entry.getKey(), readGCTZMap.get(curGCTZ));
                    continue;
                }

                GCTZ curCloneGCTZ = (GCTZ) curGCTZ.clone();
                monk.put(entry.getKey(), curCloneGCTZ);
                readGCTZMap.put(curGCTZ, curCloneGCTZ);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return monk;
    }


    /**
     * Reports a change when the unit has no GCTZ, or when the fee project type does not contain
     * the unit's type as a substring; for example, "B" against "A,B" counts as unchanged. A null
     * fee project type counts as unchanged.
     */
    private boolean isUnitProjectChangeType(UnitProject unitProject, Map<Long, GCTZ> projectGctzMaps) {
        GCTZ prjGCTZ = projectGctzMaps.get(unitProject.getId());
        if (prjGCTZ == null) {
            return true;
        }
        String unitProjectType = unitProject.getUnitProjectType();
        String curPrjType = prjGCTZ.getFeeProjectType();
        if (curPrjType == null || curPrjType.contains(unitProjectType)) {

            return false;
        }

        return true;
    }

    /**
     * 以前版的特征项为标准，去补充新版特征项数据
     */
    public static GCTZ synProjectGCTZ(GCTZ curGCTZ, GCTZ standarGCTZ) {
        // index is the position of the current standard item. A standard item whose tzmc matches
        // no current item is cloned and inserted at that same position in curGCTZ's list, which is
        // changed in place. For example, standard [A,B,C] against current [A,C] inserts B at index
        // 1, giving [A,B,C].
        List<TZXM> tzxms = standarGCTZ.getTzxms();
        boolean find = false;
        int index = 0;

        for (TZXM tzxm : tzxms) {
            for (TZXM pTzxm : curGCTZ.getTzxms()) {
                if (pTzxm.getTzmc().equals(tzxm.getTzmc())) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                try {
                    TZXM cTZXM = (TZXM) tzxm.clone();

                    // Items found only in curGCTZ are kept. A failed clone prints its stack trace
                    // and that item is skipped.
                    curGCTZ.getTzxms().add(index, cTZXM);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            index++;
            find = false;
        }

        return curGCTZ;
    }

}
