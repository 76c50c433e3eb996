/*
 * Manages FBJ cost tab files in the system and non-system folders given by SystemPathInfo, and
 * maps FBJ codes to project rate expressions. Tabs are written and read as XML through
 * PersistentUtil's XStream; saving leaves out some CalcCostItem and CostItem fields, and loading
 * copies each FBJ item's rate into its default rate. Default templates are picked by cost quota
 * name. clearProjectFBJ detaches the tabs from a project's spec listings. The two static maps are
 * filled once in the static initializer and only read afterwards.
 */
package com.drametia.atom.shell.costtab.util;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.FBJCalcCostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发包价Manager
 */
public class FBJCostTabManager {

    // 默认发包价名称
    private static final String         DEFAULT_NAME = "闽建筑[2015]39号文发包价";
    // 发包价编码到工程费率表达式的映射
    private static Map<String, String>  PRJ_TO_FBJ_RATE_MAPPING;
    // 不同造价选取不同发包价模板
    private static Map<String, String>  DEF_FBJ_TEMPLATES;
    static{
        // Keys are FBJ item codes and values are dotted expression paths; getPrjRateExpr returns
        // null for a code that is not mapped.
        PRJ_TO_FBJ_RATE_MAPPING = new HashMap<String, String>();
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJLBFY", "GF.LBF.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJNMGSBX", "GF.NMGSBX.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJYWSHX", "GF.YWSHX.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJJGTJJJ", "GF.JGTJJJ.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJSJ", "ZJHZ.SJ.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJAQWMSGF", "CS.CSFY.AQWMSGF.RATE");
        PRJ_TO_FBJ_RATE_MAPPING.put("FBJFCCSF", "CS.CSFY.FCCSF.RATE");
        
        // Keys are cost quota names, some with the suffix that getDefaultFBJCostTab appends;
        // values are system template file names without the extension.
        DEF_FBJ_TEMPLATES = new HashMap<String, String>();
        DEF_FBJ_TEMPLATES.put("厦门(17费用定额)", "工程发包价分析表(17费用定额厦门)");
        DEF_FBJ_TEMPLATES.put("厦门(17费用定额)_简易", "工程发包价分析表(17简易计税厦门)");
        DEF_FBJ_TEMPLATES.put("福建(17费用定额)", "工程发包价分析表(17费用定额含防尘措施费)");
        DEF_FBJ_TEMPLATES.put("福建(17费用定额)_简易", "工程发包价分析表(17简易计税含防尘措施费)");
        DEF_FBJ_TEMPLATES.put("福建(16费用定额)", "工程发包价分析表(16费用定额)");
        DEF_FBJ_TEMPLATES.put("福建(清单13)", "工程发包价分析表(13清单)");
        DEF_FBJ_TEMPLATES.put("福建(清单08)", "闽建筑[2015]39号文发包价");
    }

    public static String getPrjRateExpr(String fbjCode) {
        return PRJ_TO_FBJ_RATE_MAPPING.get(fbjCode);
    }

    public static boolean hasPrjRateExpr(String fbjCode) {
        return PRJ_TO_FBJ_RATE_MAPPING.containsKey(fbjCode);
    }

    public static boolean saveFBJCostTab(FBJCostTab fbjCostTab) {
        // 设定保存目录
        File dir = new File(SystemPathInfo.getFBJFilePath(false));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            return false;
        }
        // The file name is the tab name plus the FBJ extension, the same naming that
        // getFBJCostTabNames strips and loadSysFBJCostTab rebuilds.
        File filePath = new File(dir, fbjCostTab.getName() + FileExtension.FBJ_EXTEND);
        XStream xs = PersistentUtil.getXStream();
        // These fields are not written to the file.
        xs.omitField(CalcCostItem.class, "ctrlTotal");
        xs.omitField(CalcCostItem.class, "units");
        xs.omitField(CostItem.class, "resultValueSet");
        try {
            PersistentUtil.saveToXML(fbjCostTab, xs, filePath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void delCustomFBJCostTab(String name) {
        // A blank name or a missing file is a silent no-op, and delete errors are shown in an
        // error dialog, not returned.
        if (StringUtil.isStringEmptyOrNull(name)) {
            return;
        }
        String fileName = SystemPathInfo.getFBJFilePath(false) + name+ FileExtension.FBJ_EXTEND;
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        try {
            FileUtil.deleteFolder(file);
        } catch (Exception e) {
            DialogAssistant.openError(e.getLocalizedMessage());
        }
    }

    public static List<String> getFBJCostTabNames(boolean isSystem) {
        String filePath = SystemPathInfo.getFBJFilePath(isSystem);
        File file = new File(filePath);
        // Returns null, not an empty list, when the folder is missing or is not a directory.
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }
        String[] names = file.list();
        List<String> result = new ArrayList<String>();
        for (String name : names) {
            // Only files with the FBJ extension are kept, with the extension removed, so a file
            // named "A" plus the extension lists as "A".
            if (name.endsWith(FileExtension.FBJ_EXTEND)) {
                result.add(name.substring(0, name.length() - FileExtension.FBJ_EXTEND.length()));
            }
        }
        // Only system names are sorted; non-system names keep the order File.list gives.
        if(isSystem) {
            Collections.sort(result);
        }
        return result;
    }

    public static FBJCostTab getDefaultFBJCostTab(String costQuotaName, boolean is17JYJS) {
        if(StringUtil.isStringEmptyOrNull(costQuotaName)) {
            return null;
        }
        // For example, quota name K with is17JYJS true looks up "K_简易"; a name with no template
        // gives null.
        if(is17JYJS){
            costQuotaName = costQuotaName + "_简易";
        }
        String defaulFBJ = DEF_FBJ_TEMPLATES.get(costQuotaName);
        if(StringUtil.isStringEmptyOrNull(defaulFBJ)) {
            return null;
        }
        // Default templates are always loaded from the system folder.
        return loadSysFBJCostTab(defaulFBJ, true);
    }

    public static FBJCostTab loadSysFBJCostTab(String fileName, boolean isSystem) {
        File file = new File(SystemPathInfo.getFBJFilePath(isSystem), fileName + FileExtension.FBJ_EXTEND);
        if (!file.exists() || file.isDirectory()) {
            return null;
        }
        try {
            FBJCostTab result = (FBJCostTab) PersistentUtil.loadFromXML(file);
            // Each loaded FBJCalcCostItem gets its current rate copied into its default rate.
            List<FBJCalcCostItem> children = result.getChildrenByClass(FBJCalcCostItem.class);
            if(!CollectionUtil.isEmpty(children)) {
                for (FBJCalcCostItem fbjCalcCostItem : children) {
                    fbjCalcCostItem.setDefaultRate(fbjCalcCostItem.getRate());
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null project is ignored.
     */
    public static void clearProjectFBJ(Project project) {
        if(project == null){
            return ;
        }
        Survey survey = project.getSurvey();
        if(survey != null){
            // The survey item is removed by name before the spec listings are cleared.
            survey.removeItemByName("发包价合计");
        }
        List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
        if(CollectionUtil.isEmpty(specListings)) {
            return ;
        }
        for (SpecListing specListing : specListings) {
            // Each spec listing drops its FBJ tab and then calls calcNotify with UPMSG_TYPE.
            specListing.setFbjCostTab(null);
            specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
        }
    }

}
