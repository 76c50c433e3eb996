/*
 * Exports a project's progress settlement data to a .psdb XML file and reads such a file back.
 * genData fills a PSDB header from the project's id, its Survey and its ProjectParam, then walks
 * the item tree with genItems, which visits children before their parent and skips Content
 * subtrees. addItem keeps only items the progress settlement service reports as contracted,
 * turning each CostItem into a PSItem with its totals, quantities, cost-table totals and flat fee
 * rows. Saving and reading both use a freshly configured ConfigAssistant.
 */
package com.drametia.mole.persistent.ps.manager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.ICostTabSupport;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.persistent.ps.model.PSCostTabItem;
import com.drametia.mole.persistent.ps.model.PSDB;
import com.drametia.mole.persistent.ps.model.PSFeeItem;
import com.drametia.mole.persistent.ps.model.PSItem;
import com.drametia.support.tools.CollectionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 进度结算
 */
public class PSDBManager {

    /**
     * Pattern, label and extension for .psdb files; they are public and non-final, so other code
     * can reassign them.
     */
    public static String FILE_PSDB = "*.psdb";
    public static String FILE_PSDB_NAME = "进度结算数据(*.psdb)";
    public static String FILE_PSDB_EXTENSION = ".psdb";

    private static ConfigAssistant getConfigAssistant() {
        // A new assistant is built on each save or read, and both get the same aliases and
        // autoMark setup.
        ConfigAssistant assistant = new ConfigAssistant();
        // 设定好类加载器
        assistant.addLoaderByClass(new Class[]{PSDBManager.class});
        assistant.alias(PSDB.class, "PSDB");
        assistant.alias(PSItem.class, "PSITEM");
        assistant.alias(PSFeeItem.class, "PSFEEITEM");
        assistant.alias(PSCostTabItem.class, "PSCOSTTABITEM");
        assistant.autoMark(new Class[]{PSDB.class, PSItem.class, PSFeeItem.class, PSCostTabItem.class});
        return assistant;
    }

    public static void savePSDB(PSDB psdb, String filePath) {
        ConfigAssistant configAssistant = getConfigAssistant();
        // An IOException is printed and swallowed, so callers such as export get no signal that
        // the file was not written.
        try {
            configAssistant.saveToXML(psdb, filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PSDB readPSDB(String filePath) {
        ConfigAssistant configAssistant = getConfigAssistant();
        Object object = configAssistant.readConfig(filePath);
        // A null result from readConfig is passed on as null; any non-PSDB object makes the cast
        // throw ClassCastException.
        if (object == null) {
            return null;
        }
        return (PSDB) object;
    }

    public static void export(Project project, String filePath) {
        PSDB psdb = genData(project);
        savePSDB(psdb, filePath);
    }

    private static PSDB genData(Project project) {
        PSDB psdb = new PSDB();
        psdb.setGuid(project.getPrjUUID());
        // The format version is fixed at 1.0.
        psdb.setVer("1.0");
        // Period name and creation date come from Survey items with these exact names.
        psdb.setCurrentPeriodName(SurveyUtil.getSurveyItemValue(project.getSurvey(),"本期名称"));
        psdb.setCurrentCreateDate(SurveyUtil.getSurveyItemValue(project.getSurvey(),"本期创建时间"));

        ProjectParam projectParam = (ProjectParam) project.getProjectParam();
        // Without a ProjectParam the two RGF fields stay unset; with one, the policy falls back to
        // 自定义 when JC_RGF_DYNAMIC_POLICY is absent.
        if (projectParam != null) {
            psdb.setSelRGFZS(projectParam.getJCRGFDynamicIndex());
            psdb.setSelRGFPolicy(projectParam.getStringParam("JC_RGF_DYNAMIC_POLICY", "自定义"));
        }

        List<PSItem> items = new ArrayList<>();
        psdb.setItems(items);
        genItems(project, items);
        return psdb;
    }

    /**
     * 将有具体子项的收集进去。
     */
    private static void genItems(BaseItem item, List<PSItem> items) {
        // Returning here also skips every descendant of a Content.
        if (item instanceof Content) {
            return;
        }
        // Collection is post-order. For a project P with unit U holding listings L1 and L2, the
        // list becomes L1, L2, U, P, provided all are contracted.
        if (!item.hasChildren()) {
            // 最小子项直接收集即可
            addItem(items, item);
        } else {
            // 有子项的递归进去，子项的收集完成后，再收集本身
            for (BaseItem subItem : item.getChildren()) {
                genItems(subItem, items);
            }
            // 所有子项收集完成后，可以收集本身了。
            addItem(items, item);
        }
    }

    private static void addItem(List<PSItem> items, BaseItem item) {
        // The service is looked up for every item; if none is available, no item is exported at
        // all.
        IProgressSettlementService service = ServiceFactory.createService(
                IProgressSettlementService.class);
        if (service == null || !service.hasContract(item)) {
            return;
        }
        PSItem psItem = new PSItem();
        // Items that are not CostItem get no entry even when contracted.
        if (item instanceof CostItem) {
            CostItem costItem = (CostItem) item;
            // 基本信息
            psItem.setId(costItem.getId());
            psItem.setIdPath(costItem.getIDPath());
            psItem.setHj(costItem.getTotal());
            // 清单或定额，单独设定工程量
            if (item instanceof Listing) {
                psItem.setQty(((Listing) item).getQty());
            }
            if (item instanceof Quota) {
                psItem.setQty(((Quota) item).getQty());
            }
            if (item instanceof StepCost) {
                psItem.setCsqdTotal(((StepCost) item).getStepCostListingTotal());
            }
            // 项目或子项、单项的人材机价差合计等
            if (item instanceof Project || item instanceof SubProject || item instanceof UnitProject || item instanceof SpecListing) {
                psItem.setRgJcTotal(getRgJc(costItem));
                psItem.setClJcTotal(getClJc(costItem));
                psItem.setAqwmsgfJcTotal(ValueSetUtil.getFormatValue("AQWMSGFJCHZ", costItem.getResultValueSet()));
                psItem.setAqwmsgf(ValueSetUtil.getFormatValue("AQWMSGF", costItem.getResultValueSet()));
                psItem.setFxhj(ValueSetUtil.getFormatValue("FXHJ", costItem.getResultValueSet()));
            }

            if (item instanceof ICostTabSupport) {
                List<CostTab> costTabs = new ArrayList<>();
                List<CostTab> costTabList = ((ICostTabSupport) item).getCostTabList();
                if (!CollectionUtil.isEmpty(costTabList)) {

                    costTabs.addAll(costTabList);
                }
                // 措施项目(CS)的费用表一并加入
                if (item instanceof SpecListing) {
                    SpecListing specListing = (SpecListing) item;
                    IScript csxm = specListing.getObjectByName("CS");
                    if (csxm != null) {
                        StepCost stepCost = (StepCost) csxm;
                        CostTab costTab = stepCost.getCostTab();
                        costTabs.add(costTab);

                    }
                }
                // 统一处理费用行与费用
                if (!CollectionUtil.isEmpty(costTabs)) {
                    // Fee rows from all tables go into one list, and each row keeps its table code
                    // so rows from different tables can be told apart.
                    List<PSCostTabItem> costTabItems = new ArrayList<>();
                    List<PSFeeItem> feeItems = new ArrayList<>();
                    for (CostTab costTab : costTabs) {
                        PSCostTabItem costTabItem = new PSCostTabItem();
                        costTabItem.setTabCode(costTab.getCode());
                        costTabItem.setHj(costTab.getTotal());
                        costTabItems.add(costTabItem);
                        genFeeItems(psItem, costTab, feeItems);
                    }
                    // Fee items and cost tabs are set only when at least one table was found.
                    psItem.setItems(feeItems);
                    psItem.setCostTabs(costTabItems);
                }
            }
            items.add(psItem);
        }
    }


    /**
     * 计算人工费差
     * @param item 对应的节点
     */
    private static double getRgJc(CostItem item) {
        // Reads the stored total under RGJCHJ; getClJc does the same with CLJCHJ, and neither
        // computes anything itself.
        return ValueSetUtil.getValue("RGJCHJ", item.getResultValueSet());
    }

    /**
     * 计算材料费差
     * @param item 对应的节点
     */
    private static double getClJc(CostItem item) {
        return ValueSetUtil.getValue("CLJCHJ", item.getResultValueSet());
    }

    /**
     * 需要有Code及Hj
     */
    private static void genFeeItems(PSItem psItem, CostTab costTab, List<PSFeeItem> feeItems) {
        // Only children of type CalcCostItem become fee rows; a table without any adds nothing.
        List<CalcCostItem> children = costTab.getChildrenByClass(CalcCostItem.class);
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (CalcCostItem calcCostItem : children) {
            PSFeeItem feeItem = new PSFeeItem();
            feeItem.setTabCode(costTab.getCode());
            feeItem.setCode(calcCostItem.getCode());
            feeItem.setHj(calcCostItem.getTotal());
            feeItems.add(feeItem);

        }

    }

}
