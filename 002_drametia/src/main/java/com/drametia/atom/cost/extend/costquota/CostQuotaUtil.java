/*
 * Classifies a project's pricing quota by its name (region text, two-digit year, the '福建' name
 * patterns) and moves a project from one quota to another. The switch starts at changeCostQuota.
 * It clears old state, renames 08/13 subcategory conditions and undoes policy files. It then loads
 * and installs the new quota with its precision rules, surveys, price fix file and parameters,
 * rebuilds sub projects, unit projects and spec listings, and finally calls recalc. Many steps
 * read the project's quota name, so their order decides whether they see the old name or the new
 * one. The other helpers compare quota years for pasting, derive rates and read survey or rule
 * files for a quota.
 */
package com.drametia.atom.cost.extend.costquota;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Range;
import com.drametia.atom.core.costlib.rule.RangeRule;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.audit.ClearAuditOperator;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.atom.cost.extend.template.TemplateService;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers only. The shared state is the static map and pattern below, which are filled once
 * at class load and only read in the code here.
 */
public class CostQuotaUtil {
    private static final String COST_FILE_EXT   = ".xml"; //费用定额(和模板)文件的扩展名

    /**
     * Fallback first-level unit project category, used whenever a quota offers no options or
     * nothing matches.
     */
    private static final String UNIT_PRJ_TYPE_TJ = "土建";
    /**
     * Set as the first-level category by set16UnitProjectType when the subcategory is still
     * '单独装饰工程'.
     */
    private static final String UNIT_PRJ_TYPE_ZS = "装饰";
    // 定额16版一，二级类别转成其他定额使用
    private static Map<String, String> unitPrjType16ToOtherMap;
    static {
        // Maps first-level categories of the 16 quotas to categories of older quotas.
        // convertUnitType consults it only for quotas whose year is before 2016, and keys not
        // listed pass through unchanged.
        unitPrjType16ToOtherMap = new HashMap<>();

        unitPrjType16ToOtherMap.put("爆破",           "土建");
        unitPrjType16ToOtherMap.put("仿古建筑",          UNIT_PRJ_TYPE_TJ);
        unitPrjType16ToOtherMap.put("构筑物",          UNIT_PRJ_TYPE_TJ);
        unitPrjType16ToOtherMap.put("古建筑保护修复",    UNIT_PRJ_TYPE_TJ);

        unitPrjType16ToOtherMap.put("市政维护",         "市政");
    }
    /**
     * Old and 16-style names of the same second-level category; the subtype setters rewrite the
     * first into the second.
     */
    private static final String SUBTYPE_DDZS  = "单独装饰工程";
    private static final String SUBTYPE_DDZS_16  = "单独发包的装饰工程"; // 16版

    /**
     * Finds the first run of two digits in a quota name, which the year helpers take as the
     * quota's year; e.g. '福建(清单13)' yields '13' and '厦门(17费用定额)' yields '17'.
     */
    private static final Pattern COSTQUOTAYEARPATTERN ;
    static {
        COSTQUOTAYEARPATTERN = Pattern.compile("(\\d{2})");
    }
    /**
     * getCostQuotaFilePath:获取费用定额文件路径. <br/>
     *
     * @param costQuotaName
     * @return
     */
    public static File getCostQuotaFilePath(String costQuotaName) {
        File file = null;
        // A null name gives null, not a File.
        if(costQuotaName == null) return file;

        // A name given with the .xml extension has it stripped for the folder name, so 'A.xml'
        // resolves to <quota path>/A/A.xml. A bare 'A' reaches the same place by appending the
        // extension to the file name instead.
        if(costQuotaName.endsWith(COST_FILE_EXT)){
            File folder = new File(SystemPathInfo.getCostQuatoFilePath(),
                    costQuotaName.substring(0, costQuotaName.length()-COST_FILE_EXT.length()));
            file = new File(folder, costQuotaName);
        }else{
            file = new File(SystemPathInfo.getCostQuatoFilePath()+"/"+costQuotaName, costQuotaName+COST_FILE_EXT);
        }
        return file;
    }

    public static boolean isXMCostQuota(CostItem costItem) {
        // With no owning project the name falls back to "", which gives false.
        Project project = getOwnerProject(costItem);
        String costquotaName = project == null ? "" : project.getCostQuotaName();
        return isXMCostQuota(costquotaName);
    }

    public static boolean isXMCostQuota(String costquotaName) {
        // True only for a non-empty name containing '厦门'; null and "" both give false.
        if (!StringUtil.isStringEmptyOrNull(costquotaName) && costquotaName.contains("厦门")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFJCostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        // A missing project becomes "" rather than null, because the String overload hands the
        // name to Pattern.matches, which needs a non-null input.
        return isFJCostQuota( project == null ? "" : project.getCostQuotaName() );
    }

    static public boolean isFJCostQuota(Project project){
        // A null project is answered false before any name is read.
        if( null == project ) {
            return false;
        }

        return isFJCostQuota( project == null ? "" : project.getCostQuotaName() );
    }

    public static boolean isFJCostQuota(String costquotaName) {
        // The whole name must match, not just a part of it: '福建(' followed by 清单 or 定额 and digits,
        // or by digits and 费用定额, then ')'. For example '福建(清单13)' matches, while the same text
        // with anything appended does not.
        if (Pattern.matches("福建\\(清单(\\d+)\\)", costquotaName)
                || Pattern.matches("福建\\(定额(\\d+)\\)", costquotaName)
                || Pattern.matches("福建\\((\\d+)\\费用定额\\)", costquotaName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 13年福建计价文件
     * @param costItem
     * @return
     */
    public static boolean is13FJCostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        // Exact comparison with one fixed name, unlike the substring tests used for 16 and 17.
        return StringUtil.sameStr("福建(清单13)", project == null ? "" : project.getCostQuotaName());
    }
    /**
     * 13年厦门计价文件
     * @param costItem
     * @return
     */
    public static boolean is13XMCostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        return StringUtil.sameStr("厦门(清单13)", project == null ? "" : project.getCostQuotaName());
    }

    //13定额规范
    public static boolean is13CostQuota(CostItem costItem){
        Project project = getOwnerProject(costItem);
        String costquotaName = project == null ? "" : project.getCostQuotaName();

        // Any occurrence of '13' anywhere in the name counts.
        if(costquotaName.contains("13")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * 16计价文件
     * @param costItem
     */
    public static boolean is16CostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        // Delegates to the project's own flag; an item with no owning project gives false.
        return project == null ? false : project.is16CostQuota();
    }

    public static boolean is16Or17CostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        return project == null ? false : project.is16CostQuota() || project.is17CostQuota();
    }

    public static boolean is16XMCostQuota(CostItem costItem){
        Project project = getOwnerProject(costItem);
        return project == null ? false : project.is16XMCostQuota();
    }


    /**
     * 16计价文件
     * @param costQuotaName
     */
    public static boolean is16CostQuota(String costQuotaName) {
        // Null or empty names are false; otherwise this is a plain substring test for '16'.
        if(StringUtil.isStringEmptyOrNull(costQuotaName)){
            return false;
        }
        return costQuotaName.contains("16");
    }

    public static boolean is16Or17CostQuota(String costQuotaName) {
        if(StringUtil.isStringEmptyOrNull(costQuotaName)){
            return false;
        }
        // True when either '16' or '17' occurs anywhere in the name.
        if(costQuotaName.contains("16") || costQuotaName.contains("17")){
        	return true;
        }

        return false;
    }

    /**
     * 2008计价文件
     * @param costItem
     */
    public static boolean is08CostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        String costquotaName = project == null ? "":project.getCostQuotaName();

        // The "" fallback for a missing project makes this false.
        return costquotaName.contains("08");
    }

    public static boolean is17CostQuota(String costquotaName) {
        if(StringUtil.isStringEmptyOrNull(costquotaName)){
            return false;
        }
        return costquotaName.contains("17");
    }

    public static boolean is17XMCostQuota(String costQuotaName) {
    	// Exact equality, so only that single name counts, and null is simply false.
    	return "厦门(17费用定额)".equals(costQuotaName);
    }

    public static boolean is17CostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        return project == null ? false : project.is17CostQuota();
    }

    public static boolean is17XMCostQuota(CostItem costItem) {
        Project project = getOwnerProject(costItem);
        return project == null ? false : project.is17XMCostQuota();
    }

    public static String getDefaltMadteDest( String costQuotaName){
        // The year is tested before the region. The exact name '厦门(17费用定额)' picks XMMATERIAL17,
        // and any other name containing '17' picks FJMATERIAL17. A non-17 name containing '厦门'
        // picks XMMATERIAL, and everything else, empty or null names included, gets FJMATERIAL.
        if(is17CostQuota( costQuotaName)){
            if(is17XMCostQuota(costQuotaName)) {
                return MateDest.MateDB.XMMATERIAL17.getName();
            }

            return MateDest.MateDB.FJMATERIAL17.getName();
        }

        if(isXMCostQuota( costQuotaName )){
            return MateDest.MateDB.XMMATERIAL.getName();
        }

        return MateDest.MateDB.FJMATERIAL.getName();
    }

    /** 获取子项所属的 项目 */
    private static Project getOwnerProject(CostItem costItem) {
        // Null-safe. The result is null when the item is null or getOwnerByClass finds no Project.
        if (costItem == null) {
            return null;
        }
        return costItem.getOwnerByClass(Project.class);
    }

    public static String getCostQuotaName(CostItem costItem){
        if (costItem == null) {
            // Unlike the boolean checks, this returns null rather than "" when there is no item or
            // no project.
            return null;
        }
        Project project = costItem.getOwnerByClass(Project.class);
        return project == null ? null : project.getCostQuotaName();
    }

    /** 根据名称获取定额对象 */
    public static CostQuota readCostQuotaFrom(String name) {
        // Raw bytes come from the quota file service; null bytes mean nothing is stored under that
        // name, and the method then returns null.
        ICostQuotaFileService costQuotaFileService = ServiceFactory.createService(ICostQuotaFileService.class);
        byte[] fileContents = costQuotaFileService.getCostQuotaFile(name);
        if(fileContents == null) {
            return null;
        }

        InputStream is = new ByteArrayInputStream(fileContents);
        Object obj = null;

        // A parse failure is printed and leaves obj null, and a loaded object that is not a
        // CostQuota is answered with null too. Callers therefore get one null for a missing,
        // unreadable or wrong file.
        try {
            obj = PersistentUtil.loadFromXML( is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (obj instanceof CostQuota) {
            return (CostQuota) obj;
        }
        return null;
    }

    /**
     * changeCostQuota:切换计价文件. <br/>
     *
     * @param project
     * @param costQuotaName
     */
    public static void changeCostQuota(Project project, String costQuotaName) {

        // 厦门定额要清除调整的系数
        if(isXMCostQuota(project))
            clearQuotaCoefAdjust(project);

        // 清空缓存的单位工程信息
        Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();
        // The cached unit-project lookups belong to the old quota, so they are emptied before
        // anything is rebuilt.
        if( null != cachFBUnitProjects ){
            cachFBUnitProjects.clear();
        }

        // Captured before setProjectCostQuota installs the new quota, because setUnitProCostQuota
        // and the fee-control checks below need the name being left. setProjectCondSet and
        // clearPolicyFile read the old name straight from the project, so they must stay ahead of
        // setProjectCostQuota.
        String oldCostQuotaName = project.getCostQuotaName();
        // 清理遗留设置
        project.getProjectParam().setBoolParam("SHOW_FOUR_LBF", false);
        project.getProjectParam().setBoolParam("INSERT_BGJ", false);
        project.getProjectParam().setBoolParam("EXCLUDE_JG", false);  // 直接默认为false
        // 清理审核数据
        new ClearAuditOperator(new DefaultProgressTool()).clearAudits(project);
        // 设置条件
        // 替换掉08,13中对应的内容
        setProjectCondSet(costQuotaName, project);

        // 清理原来的政策文件设置
        clearPolicyFile(project);

        // 设置对应的费用定额
        setProjectCostQuota(costQuotaName, project);
        // 设置子项目调查项
        setSubProCostQuota(project);
        // 设置单位工程费用计价
        setUnitProCostQuota(oldCostQuotaName, project);
        // 设置专业工程的取费设置和调查项
        setSpeclistingCostQuota(project);
        // 设置政策文件
        setPolicyFile(project);

        // Re-registers the listing database under the project's UUID, using the definition derived
        // from the project after all child settings are rebuilt.
        IListingService.ListingDBDef.setListingDB(project.getPrjUUID(),
                ListingDBCodeUtil.getListingDBDef(project));

        // For 16 or 17 quotas the Bhyzgcf flag is forced off; other quotas keep their current
        // value.
        if (is16Or17CostQuota(project.getCostQuotaName())) {
            project.setBhyzgcf(false);
        }

        // 17->非17时 退出费控模式
        if (is17CostQuota(oldCostQuotaName) && !is17CostQuota(costQuotaName) && project.isInModel()) {
            // Leaving a 17 quota while isInModel is set clears the mode and runs
            // CostControlNBidUtil.changeLogic, whereas entering a 17 quota only clears the mode. A
            // switch between two 17 names, or between two non-17 names, leaves the mode alone.
            project.setInModel(null);
            CostControlNBidUtil.changeLogic(project, false, true);
        }

        // 非17->17 费控模式都清空
        if (is17CostQuota(costQuotaName) && !is17CostQuota(oldCostQuotaName) && project.isInModel()) {
            project.setInModel(null);
        }

        // Runs last, because the quantities, rates and prices it recomputes depend on every
        // setting replaced above.
        recalc(project);
    }

    /**
     * 2008与13版定额之间切换,
     *
     * @param project
     * @param costQuotaName
     */
    private static void setProjectCondSet(String costQuotaName, Project project) {
        // Still the old name here. It must be non-null, because contains is called on it.
        String oldName = project.getCostQuotaName();
        // 08->13 单独桩基础工程 -> 桩基础工程
        if (oldName.contains("08") && costQuotaName.contains("13")) {
            setCond(project, "单独桩基础工程", "桩基础工程");
            return;
        }
        // 13->08 桩基础工程 -> 单独桩基础工程
        if (oldName.contains("13") && costQuotaName.contains("08")) {
            setCond(project, "桩基础工程", "单独桩基础工程");
            return;
        }
        return;
    }

    private static void setCond(Project project, String source, String target) {
        // Each unit project's own condition set is rewritten first, then those of its spec
        // listings.
        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {
            return;
        }
        for (UnitProject unitProject : unitProjects) {
            updateCond(unitProject.getCondSet(), source, target);
            setSpeclistingCondSet(unitProject, source, target);
        }
    }

    private static void setSpeclistingCondSet(UnitProject unitProject,
            String source, String target) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {
            return;
        }
        for (SpecListing specListing : speclistings) {
            // Listings that have no condition set of their own are skipped.
            if (!specListing.hasOwnCondSet()) {
                continue;
            }
            updateCond(specListing.getCondSet(), source, target);
        }
    }

    private static void updateCond(CondSet condSet, String source, String target) {
        // Only the '单位工程子类别' condition changes, and only when its value equals source exactly; a
        // missing condition is a no-op.
        Cond cond = condSet.getCond("单位工程子类别");
        if (cond == null) {
            return;
        }
        if (StringUtil.sameStr(source, cond.getValue())) {
            cond.setValue(target);
        }
    }

    /**
     * needClearAuditData:是否需要删除审核信息. <br/>
     * @param project
     * @return 返回ture表示需要进行清除操作,否则不需要
     */
    private static boolean needClearAuditData(Project project) {
        // With no audit object there is nothing to clear.
        if (project.getAudit() == null) {
            //没有审核数据,不需要清除
            return false;
        }
        BaseAudit audit = (BaseAudit)project.getAudit();
        // 如果审核合计不为0,则还是需要清除掉原来的审核信息
        if (Math.abs(audit.getAuditTotal()) > 1e-7) {
            return true;
        }
        return false;
    }


    /**
     *清除政策文件
     * @param project
     */
    private static void clearPolicyFile(Project project) {
        // The factory is looked up by the project's still-old quota name, and only quotas with a
        // factory have policy files to undo. The files undone are those
        // PolicyAssistant.getIntactFiles picks from the executor's last applied list.
        PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
        if (factory != null) {
            project.getExecutor().undoPolicyFiles(project, PolicyAssistant.getIntactFiles(project.getCostQuotaName(), project.getExecutor().getLastPolicyFiles()));
		}
	}

	/**
     * 清除调整系数设置
     * @param project
     */
    @SuppressWarnings("rawtypes")
    private static void clearQuotaCoefAdjust(Project project) {
        // Clears the coefficient adjustment of every Quota that getChildrenByClass returns for the
        // project. changeCostQuota calls it first, and only for projects that pass isXMCostQuota.
        List<Quota>  quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }

        for (Quota quota : quotas) {
            quota.clearCoefAdjust();

        }
    }

    /**
     * recalc:重新计算. <br/>
     * (数量,费用,材料市场价,合计)
     */
    public static void recalc(Project project) {
        // 更新数量：清单，子目数量
        project.reCalcAllQty();

        // 重新计算费用费率
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        // Fees are recomputed after the quantity update so that rates act on the new quantities.
        // Audit figures are recomputed only while the project is in auditing.
        if (project.isInAuditing()) {
            project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        }

        // 材料市场价重算
        MaterialList materialList = project.getMaterialList();
        // A project without a material list skips the market-price step. The final calc then
        // totals whatever the earlier steps produced.
        if (materialList != null) {
            materialList.recalcMarketPrice();
        }
        // 合计
        project.calc();
    }


    /**
     * 设置专业工程类别费费号
     * @param project
     */
    private static void setSpeclistingCostQuota(Project project) {
        @SuppressWarnings("rawtypes")
		Class[] classType = {SpecListing.class};
        // Each spec listing first has its own fee settings reset and then gets its survey rebuilt
        // from 'SpecListingSurvey.xml' for the project's quota name. Nothing happens when the
        // project has no listings.
        List<BaseItem> children = project.getChildItemByClass(classType);
        if(CollectionUtil.isEmpty(children)){
            return;
        }
        for(BaseItem baseItem : children){
            SpecListing specListing = (SpecListing)baseItem;
            cancelOwnCondSet(specListing, project);
            //修改调查项
            setSurvey(specListing, "SpecListingSurvey.xml", project.getCostQuotaName());
        }
    }

    /**
     * 切换费号时，取消社区单位，专业工程类别设置的费率
     * @param specListing
     * @param project 如果更新原来费率，需要找到当前定额
     */
    private static void cancelOwnCondSet(SpecListing specListing, Project project){
        // resetQuotaFeeSetting reads the listing's scheme name, so it runs after the two
        // FeeRateService steps reset the listing. applyRates runs last so that it works on the
        // rebuilt cost tabs.
        FeeRateService.resetSpecListingSetting(specListing);                        // 重置为模板值
        FeeRateService.changeCostTabScheme(specListing);                            // 处理费用费率表
        resetQuotaFeeSetting(specListing, project);
        FeeRateService.applyRates(specListing, false);
        // 16/17定额: 清除自定义设备, 设备运杂费率清零
        if( is16Or17CostQuota(project) ){
            project.getEquipmentList().getUserEquipments().clear();         // 自定义设备不需要
            List<MateEquipment> mateEquipments =  project.getEquipmentList().getMateEquipments();
            // With no mate equipments the method just ends; the user equipment list has already
            // been cleared.
            if( CollectionUtil.isEmpty(mateEquipments)){
                return ;
            }
            for( MateEquipment m : mateEquipments ) {
                m.setTransFeeRate( 0.0 );
            }
        }
    }

    /**
     * 切换费号时,做一些处理(目前取费模板要清空相关费率设置)
     * @param specListing
     * @param project 如果更新原来费率，需要找到当前定额
     */
    public static void resetQuotaFeeSetting(SpecListing specListing, Project project){
        @SuppressWarnings("rawtypes")
        Class[] types = {Quota.class};
        // Only Quota types are requested, yet each item is still checked with instanceof below
        // before the cast.
        List<BaseItem> items = specListing.getChildItemByClass(types, types );

        // Computed once from the project, because every quota under the listing shares the
        // project's quota name.
        boolean isFjCostQuota = CostQuotaUtil.isFJCostQuota(project);
        // No quotas under the listing means nothing to rebuild.
        if( null == items || items.isEmpty() ){
            return ;
        }

        for( BaseItem item : items ){
            if( ! (item instanceof Quota) ){
                continue;
            }
            Quota quota = (Quota)item;
            // 构建条件
            QuotaContentGenerator.buildQuotaCondSet(quota, project);                        // 条件
            // 应用费用模板
            CostTabAssembler.assemble(quota, project.getCostQuota(),
                    specListing.getCostTabSchemeName()); // 费用费率表

            // 非福建定额时, 资源的调整系数恢复到1
            if(isFjCostQuota){
                continue;
            }
            resetContentCoef(quota);
        }
    }

    /**
     * 重置资源的费率调整系数
     * @param quota
     */
    private static void resetContentCoef(Quota quota) {
        // Only direct children that are Content get coef 1.0; deeper items and other types are
        // left as they are.
        List<BaseItem> baseItems = quota.getChildren();
        if( CollectionUtil.isEmpty(baseItems) ){
            return ;
        }
        for( BaseItem item : baseItems ){
            if( !(item instanceof Content) ){
                continue;
            }
            Content content = (Content)item;
            content.setCoef(1.0);
        }
    }


    /**
     * 设置单位工程费用定额
     * @param project
     */
    private static void setUnitProCostQuota(String oldCostQuotaName, Project project) {
        @SuppressWarnings("rawtypes")
        Class[] classType = {UnitProject.class};
        List<BaseItem> children = project.getChildItemByClass(classType);
        if(CollectionUtil.isEmpty(children)){
            return;
        }
        for(BaseItem baseItem : children){
            UnitProject unitProject = (UnitProject)baseItem;
            // The type rules depend on the new quota. 16/17 quotas keep a first-level type that
            // matches exactly, or else take the first option. Other quotas go through
            // setUnitProjectType, which also tries partial name matches. Both branches of the else
            // lead to the same call.
            if (is16Or17CostQuota(project)){
                set16UnitProjectType(unitProject, project);
            }
            else if(is16CostQuota(oldCostQuotaName) || is17CostQuota(oldCostQuotaName))
                setUnitProjectType(unitProject, project);   // 重新设置一二级类别
            else
                setUnitProjectType(unitProject, project);

            // The order matters. Conditions are applied after the types are chosen, and the
            // default cost scheme is chosen after that. setComponentCostTab then reads the scheme
            // name that setCostTabTemplate has just stored.
            setUnitProRuleList(unitProject, project.getCostQuota());    // 规则
            applayCondSet(unitProject, project.getCostQuota());         // 条件
            if(is16Or17CostQuota(project)){
                // Only 16/17 unit projects get a '发包面积' condition, added with the arguments '0'
                // and '0'.
                unitProject.getCondSet().addCond("发包面积", "0", "0");
            }

            setCostTabTemplate(unitProject, project.getCostQuota());    // 费用费率表
            // 修改调查项
            setSurvey(unitProject, "UnitProjectSurvey.xml", project.getCostQuotaName());

            if( is16Or17CostQuota(project) ){
                setComponentCostTab(unitProject, project);
            } else {
                // Other quotas carry no component cost tab, so one left over from a 16/17 quota is
                // dropped.
                unitProject.setComponentCostTab(null);
            }
        }
    }

    private static void setComponentCostTab(UnitProject unitProject, Project project) {
        CostQuota costQuota = project.getCostQuota();
        // The unit project's type and scheme name must select an existing scheme, and that scheme
        // needs a 'ComponentQuota' entry. The entry names the tab to fetch, and the unit project
        // receives what cloneCostTab returns for it.
        CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(
                unitProject.getUnitProjectType(), unitProject.getCostTabSchemeName());

        String tabName = cs.getScheme().get("ComponentQuota");              // 构件
        CostTab costTab = costQuota.getCostTabByName("ComponentQuota", tabName);    // 提取费用对象
        CostTab template = CostTabAssembler.cloneCostTab(costTab);
        unitProject.setComponentCostTab(template);
    }

    /**
     * 16一级类别
     * 根据原来和16有相同的一级类别,则设置为原来的,没找到默认为第一个,第一个空为取"土建"
     * @param unitProject
     * @param project
     */
    public static void set16UnitProjectType(UnitProject unitProject, Project project) {
        String type      = unitProject.getUnitProjectType(); // 单位工程一级类别
        // isSame records whether the current first-level type is one of the new options. It stays
        // false when there are no options, so the subtype step below is told to re-apply.
        boolean isSame = false;
        @SuppressWarnings("rawtypes")
        Cond   cond = unitProject.getCondSet().getCond( "单位工程类别" );                // 一级类别
        Option option = project.getCostQuota().getCondOption("单位工程类别", null);      // 一级类别选项
        Cond   subCond = unitProject.getCondSet().getCond( "单位工程子类别" ); // 单位工程子类别

        // 一级类别
        if( null == option ){
            cond.setValue(UNIT_PRJ_TYPE_TJ);    // "土建"
        } else {
            List<OptionItem> items = option.getOptionItemList();
            if(CollectionUtil.isEmpty(items)){
                cond.setValue(UNIT_PRJ_TYPE_TJ);
            } else {
                //遍历,如果是一致的使用它
                for(OptionItem item : items){
                    // An exact name match keeps the current value. For example, '土建' with options
                    // ['土建','装饰'] is kept, while a type missing from the list becomes the first
                    // option.
                    if( StringUtil.sameStr(type, item.getName()) ){
                        isSame = true;
                        break;
                    }
                }
                if(!isSame){
                    // 设定为第一个
                    cond.setValue(items.get(0).getName());
                }
            }
        }

        // 二级类别
        // 当定额属性中有单独装饰工程时，同步更新至对应条件
        if( null != subCond && SUBTYPE_DDZS.equals(subCond.getValue()) ){
            // This runs after the first-level choice and overrides it. It sees the old subcategory
            // text, before setDefultUnitProjectSubType below rewrites '单独装饰工程' to '单独发包的装饰工程'.
            cond.setValue(UNIT_PRJ_TYPE_ZS);    // "装饰"
        }
        //二级类别  将不在选项内容的 修改为当前
        setDefultUnitProjectSubType(unitProject, project, !isSame);
    }


    /**
     * 设置单位工程的一二级类别
     * <br>帮助安装匹配默认值,增强适配性,不弹出提示框
     * @param project
     * @param unitProject
     */
    private static void setUnitProjectType(UnitProject unitProject, Project project) {
        String type      = unitProject.getUnitProjectType(); // 单位工程一级类别
        Option option = project.getCostQuota().getCondOption("单位工程类别", null);
        Cond   condChild = unitProject.getCondSet().getCond( "单位工程子类别" ); // 单位工程子类别
        @SuppressWarnings("rawtypes")
        Cond   cond = unitProject.getCondSet().getCond( "单位工程类别" );

        // With a null option or an empty list the type becomes '土建' and the default subtype search
        // runs with reApply set.
        if( null == option ){
            cond.setValue(UNIT_PRJ_TYPE_TJ);    // "土建"
            setDefultUnitProjectSubType(unitProject, project, true);        //默认子类别
            return ;
        }

        List<OptionItem> items = option.getOptionItemList();
        if(CollectionUtil.isEmpty(items)){
            cond.setValue("土建");
            setDefultUnitProjectSubType(unitProject, project, true);        //默认子类别
            return;
        }

        //设置一级类
        //遍历,如果是一致的使用它,如果之前的旧值包含其中的名称，使用它
        for(OptionItem item : items){
            // Options are tried in list order, each with two tests: an exact match keeps the type,
            // and an option name contained in the current type is adopted. For example, an old
            // type '安装工程' with option '安装' becomes '安装'. The first option passing either test
            // wins, and the current type must be non-null.
            if( StringUtil.sameStr(type, item.getName()) ){
                setDefultUnitProjectSubType(unitProject, project, false);   //默认子类别
                return;
            }
            if(type.indexOf(item.getName()) >= 0){
                cond.setValue(item.getName());
                setDefultUnitProjectSubType(unitProject, project, false);   //默认子类别
                return;
            }
        }
        // Without a subcategory condition the first-level value is left unchanged and no subtype
        // default is set.
        if( null == condChild ) {
            return;
        }

        //遍历,如果当前新值包含其中一个在名称，使用它
        for(OptionItem item : items){
            // Second pass: an option name found inside the subcategory value wins. For example, a
            // subcategory '装饰装修工程' with option '装饰' gives '装饰'. Null names and values are first
            // passed through getStringWetherNull.
            String name = StringUtil.getStringWetherNull(item.getName());
            String condName = StringUtil.getStringWetherNull(condChild.getValue());

            if(condName.indexOf(name) >= 0){
                cond.setValue(name);
                setDefultUnitProjectSubType(unitProject, project, true);    // 默认子类别
                return;
            }
        }

        // 设定为默认
        cond.setValue(UNIT_PRJ_TYPE_TJ);    // "土建"
        setDefultUnitProjectSubType(unitProject, project, true);            // 默认子类别
    }

    /**
     * 获得当前条件对应的选项
     * @param project
     * @return
     */
    public static Option getCondSetOption(Project project, UnitProject unitProject, String optName){
        // Gathers every condition visible to the unit project into a fresh set, then asks the
        // quota for the option named optName under those conditions.
        CondSet condSet = new CondSet(null, null);
        unitProject.getAllCondSet(condSet);
        return project.getCostQuota().getCondOption( optName , condSet );
    }

    /**
     * 16二级类别
     * 根据原来和存在相同值,设置为原来的,没找到默认为第一个
     * @param value
     */
    public static void set16UnitProjectSubType(UnitProject unitProject, Project project, String value) {
        // An empty or null requested value falls back to the default subtype search, which uses
        // the current value.
        if( StringUtil.isStringEmptyOrNull(value) ) {
            setDefultUnitProjectSubType( unitProject, project, true );
            return ;

        }

        CondSet condSet = new CondSet(null, null);
        unitProject.getAllCondSet(condSet);
        Cond condChild = unitProject.getCondSet().getCond( "单位工程子类别" ); // 单位工程子类别
        // A value equal to the current one needs no change. The unit project must already have a
        // '单位工程子类别' condition.
        if( StringUtil.sameStr(condChild.getValue(), value) )    return;

        Option option = project.getCostQuota().getCondOption("单位工程子类别", condSet);
        // With no options the request is ignored and the current subcategory stays.
        if( null == option ){
            return;
        }

        List<OptionItem> items = option.getOptionItemList();
        if(CollectionUtil.isEmpty(items)){
            return;
        }

        // '单独装饰工程' maps straight to '单独发包的装饰工程' without checking the option list.
        if(StringUtil.sameStr(SUBTYPE_DDZS, value)){
            condChild.setValue(SUBTYPE_DDZS_16);
            return ;
        }

        //遍历,根据名称来匹配数据,名称相同,或包含
        for(OptionItem item : items){
            // The first option that equals the value, or contains it in either direction, wins.
            // For example, '桩基础' with options ['土石方工程','桩基础工程'] gives '桩基础工程'. If nothing matches,
            // the first option is used.
            if(StringUtil.sameStr(value, item.getName()) || item.getName().contains(value) || value.contains(item.getName()) ){
                condChild.setValue(item.getName());
                return ;
            }
        }

        condChild.setValue(items.get(0).getName());        // 设定为第一个
    }

    /**
     * 设置默认子类别
     * <br>帮助安装匹配默认值,增强适配性,不弹出提示框
     * @param unitProject
     * @param project
     * @param reApply
     */
    private static void setDefultUnitProjectSubType(UnitProject unitProject, Project project, boolean reApply) {
        // Conditions are gathered here and passed to getCondOption, so the subtype options are
        // asked for under the first-level value set just before this call.
        CondSet condSet = new CondSet(null, null);
        unitProject.getAllCondSet(condSet);
        Cond   condChild = unitProject.getCondSet().getCond( "单位工程子类别" ); // 单位工程子类别
        Option option = project.getCostQuota().getCondOption("单位工程子类别", condSet);
        // '无' marks the lack of subtype options, for a null option and an empty list alike.
        if(option ==null ){
            condChild.setValue("无");
            return ;
        }

        List<OptionItem> items = option.getOptionItemList();
        if(CollectionUtil.isEmpty(items)){
            condChild.setValue("无");
            return ;
        }

        // Checked before the option loop, so the 16 name is set even when the option list does not
        // contain it.
        if( StringUtil.sameStr(SUBTYPE_DDZS, condChild.getValue()) ) {
            // 单独的装饰工程统一使用16中的单独发包的装饰工程
            condChild.setValue(SUBTYPE_DDZS_16);
            return ;
        }

        //遍历新值的二级类别
        for(OptionItem item : items){
            // Options are walked in order. An exact match keeps the value, and containment in
            // either direction rewrites it to the option name: with '一般土建' and options
            // ['土建','装饰'], '土建' is contained in the value and is chosen. The current value must be
            // non-null.
            if(StringUtil.sameStr(condChild.getValue(), item.getName())){
                return ; // 使用里面的
            }
            //通过名称包含的形式判断两个名称是否相同
            if(item.getName().indexOf(condChild.getValue())>=0 || condChild.getValue().indexOf(item.getName())>=0){
                condChild.setValue(item.getName());
                return ;
            }
        }

        condChild.setValue(items.get(0).getName());        // 设定为第一个
        return ;
    }

    /**
     * 设置默认的费用模板
     * @param unitProject
     * @param costQuota
     */
    private static void setCostTabTemplate(UnitProject unitProject, CostQuota costQuota) {
        //重新设置模板名称
        String defaultCostTabScheme = costQuota.getDefaultCostTabScheme(unitProject.getUnitProjectType());
        // The stored name is the quota's default for the unit project's first-level type,
        // replacing any scheme chosen under the old quota.
        unitProject.setCostTabSchemeName(defaultCostTabScheme);
        //重新获取条件集
        CondSet condSet = new CondSet(null, null);
        // Conditions are gathered after the scheme name is stored, so the template lookup below
        // sees the current settings.
        unitProject.getAllCondSet(condSet);

        //使用新名称，先确认费用模板对象
        CostTabScheme cs = costQuota.getCostTabSchemeBySpecAndName(
                unitProject.getUnitProjectType(), defaultCostTabScheme);
        //通过费用模板方案, 得到费用模板
        CostTab costTab = TemplateService.getQuotaCostTemplate(
                unitProject, costQuota, cs, condSet);
        // Rates are applied to the tab that cloneCostTab returns, with false as the last flag,
        // before that tab becomes the unit project's cost template.
        CostTab template = CostTabAssembler.cloneCostTab(costTab);
        //计算模板的费率
        RateApplyDealer.getRateApply().applyToTemplateCostTab(
                costQuota, unitProject, template, false);

        unitProject.setCostTemplate(template);
    }

    /**
     * 应用条件集
     * @param costItem
     * @param costQuota
     */
    private static void applayCondSet(CostItem costItem, CostQuota costQuota) {
        // Hands the item's own condition set to the quota, which sets the condition values. Used
        // for the project and for each unit project.
        CondSet condSet = costItem.getCondSet();
        costQuota.setCondSetValue(costItem, condSet);
    }

    /**
     * 单位工程的规则不做重置
     * @param unitProject
     * @param costQuota
     */
    private static void setUnitProRuleList(UnitProject unitProject, CostQuota costQuota) {
    }

    /**
     * 修改子项目的调查项
     * @param project
     */
    private static void setSubProCostQuota(Project project) {
        @SuppressWarnings("rawtypes")
        Class[] classType = {SubProject.class};
        // Only the survey of each sub project changes; fees and conditions of sub projects are not
        // touched here.
        List<BaseItem> children = project.getChildItemByClass(classType);
        if(CollectionUtil.isEmpty(children)){
            return;
        }
        for(BaseItem baseItem : children){
            SubProject subProject = (SubProject)baseItem;
            //如果有用户手填的数据，需要修改
            setSurvey(subProject, "SubProjectSurvey.xml", project.getCostQuotaName());


        }
    }

    /**
     * 设置当前项目下的费号
     * @param value
     * @param project
     */
    private static void setProjectCostQuota(String value, Project project) {
        // 设置项目下的费号
        Map<String, String> feeRate = project.getFeeRate();
        // The old '风险费' value is read from the fee-rate map before the new quota replaces it, so
        // setCostQuota can re-apply it. A null map or a missing key means nothing is carried over.
        String fxFee = null;
        if (feeRate != null) {
            fxFee = feeRate.get("风险费");
        }

        // Still the old name. setProjectParam and setMateBAMarcketPrice compare it with the new
        // one, so it must be non-null.
        String oldValue = project.getCostQuotaName();
        // 加载当前的费号费率
        CostQuota costQuota = readCostQuotaFrom(value);
        // 设置项目对应的定额对象
        setCostQuota(costQuota, fxFee, project);
        // Checked after setCostQuota has installed the new quota. Only the name '福建(清单13)'
        // triggers the '价格调节基金' adjustment.
        if(is13FJCostQuota(project)){
            ManualRateService.getInstance().adjustJGTJJJFee(
                    "价格调节基金", project);
        }

        // 设置项目、单位工程精度设置
        setPrecisionRules(project);
        // Both precision settings load files chosen by the project's quota name, so they follow
        // setCostQuota.
        setUnitPreRules(project);
        // 设置调查项
        setSurvey(project, "ProjectSurvey.xml", value);
        setPriceFixFile(costQuota, project);

        // Parameters and material prices depend on the old-to-new pair of names, so both names are
        // handed over at the end.
        setProjectParam(project, oldValue, value);

        setMateBAMarcketPrice(project, oldValue, value);
    }

    private static void setMateBAMarcketPrice(Project project, String oldValue,String value){
        // Fires only when '16' appears in exactly one of the two names, that is, when entering or
        // leaving a 16 quota. For example, an old name with '13' and a new one with '16' triggers
        // it, while two 16 names do not.
        if( oldValue.contains("16") == false && value.contains("16") == true
                || oldValue.contains("16") == true && value.contains("16") == false ){
            changeMaterialList(project);
        }
    }

    /**
     * 切换增值税时材料变化
     * @param project
     */
    private static void changeMaterialList(Project project){
        MaterialList materialList = project.getMaterialList();
        if( materialList == null ){
            return ;
        }

        // Each Material of the list is converted in turn. A missing or empty list is a no-op.
        List<Material> materials = materialList.getChildrenByClass(Material.class);
        if( CollectionUtil.isEmpty(materials) ){
            return ;
        }

        for( Material material : materials ){
            changeMate(CostQuotaUtil.is16Or17CostQuota(project), material);
        }

    }

    private static void changeMate( boolean isZZSFee, Material material ) {
        String monCode = material.getMonCode();
        // Materials with no monCode, or with 'POLICY', only call synDefBATMarketPrice with their
        // current market price and skip the tax split below.
        if( monCode == null || "POLICY".equals(monCode)){
            material.synDefBATMarketPrice( material.getMarketPrice() );
            return ;
        }

        double beforeTaxPrice = material.getBeforeTaxPrice();
        double afterTaxPrice    = material.getAfterTaxPrice();

        // A before-tax price that doubleIsZero treats as zero is not used; the current market
        // price becomes the before-tax market price instead. Otherwise the before-tax price is
        // used and also becomes the market price, with false passed. In both cases the after-tax
        // market price is the after-tax price, and calcZZSRate runs last to see the new pair.
        if( NumberUtil.doubleIsZero(beforeTaxPrice) ){
            material.setbTMarketPrice( material.getMarketPrice() );
            material.setaTMarketPrice( afterTaxPrice );
            material.calcZZSRate();
        }
        else {
            material.setbTMarketPrice(beforeTaxPrice);
            material.setaTMarketPrice(afterTaxPrice);
            material.setMarketPrice(beforeTaxPrice,false);
            material.calcZZSRate();
        }

    }

    static private void setProjectParam(Project project, String oldValue, String value){
        // An empty or null new name changes no parameters.
        if( StringUtil.isStringEmptyOrNull(value) ){
            return;
        }
        IProjectParam projectParam = project.getProjectParam();
        // This is independent of the transitions below: any name containing '17' turns both
        // parameters on.
        if( value.contains("17") ){   // 17定额时默认开启的参数
            projectParam.setBoolParam("bcpSumByContent",true);
            projectParam.setBoolParam("bcpPriceIncludeJG",true);
        }

        // Going from 08 or 17 to 13 or 16 sets IS_CALC_JG to true, or to false for names
        // containing '厦门', and returns. Going from 13 or 16 to 08 or 17 resets IS_CALC_JG through
        // ProjectParam.setCalcJGParam with null, so the parameter object must be a ProjectParam.
        // oldValue must be non-null.
        if( (oldValue.contains("08") || oldValue.contains("17") )
                && (value.contains("13") || value.contains("16") )){
            projectParam.setBoolParam("IS_CALC_JG", !isXMCostQuota(value));
            return;
        }

        // 16,13切换到08,17的时候，费用定额对应的取费参数要清除
        if( (oldValue.contains("13") || oldValue.contains("16") )
                && (value.contains("08") || value.contains("17") ) ){
            ((ProjectParam)projectParam).setCalcJGParam("IS_CALC_JG", null);
        }
    }

    static private void setPriceFixFile(CostQuota costQuota, Project project){
        // Only quotas whose name contains '厦门' get a price fix file, from PriceFixFileHelper; all
        // others get null.
        if(isXMCostQuota(costQuota.getName())){
            PriceFixFile defaultPriceFixFile = PriceFixFileHelper.getPriceFixFile(project);
            project.setPriceFixFile(defaultPriceFixFile);
        }
        else{
            project.setPriceFixFile(null);
        }

        // Runs after the price fix file is set. Every Material child of the list goes to
        // setMatePriceFix, and with no material list this step is skipped.
        MaterialList materialList = project.getMaterialList();
        if( materialList == null ){
            return ;
        }

        List<Material> allMaterials = TypeCastUtil.filterAndCastToType(materialList.getChildren(), Material.class);
        project.setMatePriceFix(allMaterials);
    }

    /**
     * 设置政策文件
     * param project
     */
    private static void setPolicyFile(Project project){
        // Runs with the new quota name. A quota with a policy factory gets a new PolicyExecutor
        // before the factory applies its default policy files; quotas without a factory keep the
        // current executor.
        PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
        if (factory != null) {
            project.setExecutor(new PolicyExecutor());
            factory.applyDefaultPolicyFile(project);
        }
    }

    /**
     * 设置调查项
     * @param filePath
     * @param costQuotaName
     */
    public static void setSurvey(ISurvey iSurvey, String filePath, String costQuotaName){
        // The template survey for this file and quota name must load, because its items are read
        // straight away.
        Survey newSurvey = getSurvey(filePath, costQuotaName);
        List<SurveyItem> resultItems = newSurvey.getSurveyItems();
        // A template with no items leaves the current survey in place.
        if(CollectionUtil.isEmpty(resultItems)){
            return;
        }
        Survey survey = iSurvey.getSurvey();
        List<SurveyItem> surveyItems = survey.getSurveyItems();
        if(!CollectionUtil.isEmpty(surveyItems)){
            for(SurveyItem surveyItem : surveyItems){

                if(surveyItem.isReadOnly()){
                    // 修改数据,只读修改不了,也不清空
                    continue;
                }
                // Each editable old item passes its value to the same-named template item. The
                // template then replaces the old survey, so items found only in the old survey are
                // dropped.
                setSurveyItem(newSurvey, surveyItem, costQuotaName);
            }
        }
        iSurvey.setSurvey(newSurvey);
    }


    /**
     * 设置调查项数据值,如果旧的数据存在,则使用旧的和选项一致,如果不一致,则尽量相同或类似
     * @param newSurvey
     * @param oldSItem
     * @param costQuotaName
     * @return
     */
    private static SurveyItem setSurveyItem(Survey newSurvey, SurveyItem oldSItem,
            String costQuotaName) {
        // Items are matched by name; an old item with no counterpart is dropped.
        SurveyItem newSItem = newSurvey.getItemByName(oldSItem.getName());
        if(newSItem==null){
            return null;
        }
        String oldValue = oldSItem.getValue();

        //如果旧值为空,则使用默认的即可
        if(StringUtil.isStringEmptyOrNull(oldValue)){
            return newSItem;
        }

        //遍历值
        OptionList optionList = SystemOption.getOptionList("概况信息");
        boolean is17CostQuota = CostQuotaUtil.is17CostQuota( costQuotaName );
        String sOptName = getOptName(oldSItem, is17CostQuota);

        Option sOption =  optionList.getOptionByName(sOptName);
        // With no option of that name the old value is copied as it is.
        if( sOption == null ){
            SurveyUtil.setSurveyValue(newSItem, oldValue);
            return newSItem;
        }

        List<String> optValues = new ArrayList<String>();
        sOption.getNameList(optValues);
        // An option with no values keeps the template default.
        if(CollectionUtil.isEmpty(optValues)){
            return newSItem;
        }
        if(optValues.contains(oldValue)){
            SurveyUtil.setSurveyValue(newSItem, oldValue);
            return newSItem;
        }
        //如果不包含，则使用其中一个有包含的值
        for(String optValue : optValues){
            if(!optValue.contains(oldValue) && !oldValue.contains(optValue) ){
                continue;
            }
            SurveyUtil.setSurveyValue(newSItem, optValue);
            break;
        }
        return newSItem;
    }

    protected static String getOptName( SurveyItem item, boolean is17CostQuota ){
        String editType = item.getName();
        // Non-17 quotas use the item name directly. For 17 quotas, '编制类型' on a project with
        // isSListingCalcType becomes '2017模拟清单编制类型', and every other name is prefixed, e.g. '编制类型'
        // elsewhere becomes '2017编制类型'.
        if( !is17CostQuota ){
            return editType;
        }

        if( StringUtil.sameStr(editType, "编制类型") && isSListingCalcType(item) ){
            editType = "2017模拟清单编制类型";
        }
        else{
            editType = "2017" + editType;
        }

        return editType;
    }

    @SuppressWarnings("rawtypes")
    private static boolean isSListingCalcType( SurveyItem item ){
        // Walks from item to survey to the survey's owner; only a survey whose owner is a Project
        // can answer true.
        Survey owner = item.getOwner();
        if( owner == null ){
            return false;
        }

        IScript owner2 = owner.getOwner();
        if( !(owner2 instanceof Project)){
            return false;
        }
        Project project = (Project)owner2;
        return project.isSListingCalcType();
    }

    /**
     * 通过文件名获取调查实例
     * @param costQuotaName
     * @return
     */
    private static Survey getSurvey(String filePath,String costQuotaName){

        Survey result = null;
        // The survey folder string for the quota is joined directly with filePath.
        String surveyFilePath = SystemPathInfo.getSurveyFilePath(costQuotaName)+filePath;
        try {
            result = (Survey) PersistentUtil.loadFromXML(new FileInputStream(surveyFilePath));
            // A survey without items is returned as loaded.
            if(result==null||result.getSurveyItems()==null){
                return result;
            }
            for(SurveyItem item : result.getSurveyItems()){
                // Each item is given this survey as owner, which isSListingCalcType needs when it
                // walks upward.
                item.setOwner(result);
            }
        } catch (IOException e) {
        }
        // When the file cannot be read, the IOException is caught without action and null is
        // returned.
        return result;
    }


    /**
     * 设置单位精度规则
     * @param project
     */
    private static void setUnitPreRules(Project project) {
        //取默认配置
        String settingFilePath ;
        RuleList ruleList = null;
        // 默认精度规则
        settingFilePath = SystemPathInfo.getUnitPreSettingFilePath(project.getCostQuotaName());
        // Loads from the unit precision file of the current quota; a failed read stores null.
        ruleList = getDefaultRuleList(settingFilePath);
        project.setUnitPrecisionRules(ruleList);
        //默认都是清单使用单位精度
        project.getProjectParam().setListingUsedUnitPre(true);
        // After every quota switch, listings use unit precision and quotas do not, whatever was
        // set before.
        project.getProjectParam().setQuotaUsedUnitPre(false);
    }

    /**
     * 设置精度规则
     * @param project
     */
    private static void setPrecisionRules(Project project) {
        //取默认配置
        String settingFilePath ;
        RuleList ruleList = null;
        // 默认精度规则
        if( GlobalParamsUtils.isSetDefaulPrecision( project.getCostQuotaName() ) ){
            // The default-precision file is tried only when GlobalParamsUtils allows it for this
            // quota.
            settingFilePath = SystemPathInfo.getDefPrecisionSettingFilePath(project.getCostQuotaName());
            ruleList = getDefaultRuleList(settingFilePath);
        }

        // A null result, either because that check failed or because the load failed, falls
        // through to the regular precision file. The same RuleList then backs both project and
        // audit precision.
        if( ruleList == null ){
            settingFilePath = SystemPathInfo.getPrecisionSettingFilePath(project.getCostQuotaName());
            ruleList = getDefaultRuleList(settingFilePath);
        }

        // 精度设置
        project.setPrecisionRules(ruleList);
        // 审核模块的精度设置
        project.setAuditPreRules(ruleList);
    }

    private static RuleList getDefaultRuleList(String filePath){
        RuleList ruleList;
        // 默认精度规则
        InputStream is = null;
        // Any IOException gives null, which callers take as no file; the finally block calls
        // IOUtil.close on both paths.
        try {
            is = new FileInputStream(filePath);
            ruleList = (RuleList) PersistentUtil.loadFromXML(is);
        } catch (IOException e) {
            return null;
        } finally{
            IOUtil.close(is);
        }

        return ruleList;
    }

    /**
     * 设置项目费用定额
     * @param costQuota
     * @param fxFee
     * @param project
     */
    private static void setCostQuota(CostQuota costQuota, String fxFee, Project project) {
        // Conditions are applied against the new quota before it is stored on the project.
        applayCondSet(project, costQuota);
        // 依据原来的风险费参数，设置
        if(fxFee!=null){
            // Re-applies the '风险费' value carried over from the old fee rates to the new quota.
            costQuota.adjustFee("风险费", fxFee.toString(), project);
        }
        project.setCostQuota(costQuota);
        // Runs after the quota is stored, and acts only for projects with isSListingCalcType.
        buildCostQuotaExtend(project);
        // 16/17 quotas switch AUDIT_NEED_CALC_SBF off; other quotas leave it as it is.
        if( is16Or17CostQuota(costQuota.getName()) ){
            project.getProjectParam().setBoolParam("AUDIT_NEED_CALC_SBF", false);
        }

        // Rule tuples are rebuilt from the newly stored quota, so this step has to come after
        // setCostQuota.
        buildRuleList(project);
    }

    private static void buildCostQuotaExtend( Project project ){
        if( ! project.isSListingCalcType() ){
            return;
        }

        CostTabExtendHandle.getInstance().dealSLExtend( project );
    }
    /**
     * 初始化取费规则
     * @param project
     */
    private static void buildRuleList(Project project) {
        // 项目中有部分取费的规则表
        Tuples<String, List<RuleList>> ruleMap = Tuples.create();
        // An empty or null list still stores an empty tuple set, so tuples from the old quota are
        // always replaced.
        List<RuleList> allRateRules = project.getCostQuota().getAllRateRules();
        if( CollectionUtil.isEmpty(allRateRules) ){
            project.setRateRuleTuples(ruleMap);
            return ;
        }

        for( RuleList rateList : allRateRules  ) {
            String name = rateList.getName();
            //命名方式： XXXX_一级类别_二级类别_工程类别_专业工程类别_YYYY
            String[] split = name.split("_");
            String unitType = split[1];
            // Keys are grouped in first-seen order, and lists with the same key share one entry.
            Tuple<String, List<RuleList>> findTuple = ruleMap.findFirstByLeft(unitType);
            if( null == findTuple ){
                List<RuleList> rateRules = new ArrayList<>();
                findTuple = Tuple.of(unitType, rateRules);
                ruleMap.addTuple(findTuple);
            }
            // Each entry is a new RuleList filled through assign from the quota's list.
            RuleList ruleList = new RuleList();
            ruleList.assign( rateList );
            findTuple.right().add( ruleList );
        }
        project.setRateRuleTuples(ruleMap);
    }


    /**
     * convertUnitType:(一级类别转换).
     *
     * @param unitType
     * @param costQuota
     * @return
     */
    public static String convertUnitType(String unitType, CostQuota costQuota) {
        String type = unitType;
        // Quotas with a year before 2016, or with no two-digit year in the name, map 16-only
        // categories through unitPrjType16ToOtherMap. For example, '构筑物' under a 13 quota becomes
        // '土建' and '市政维护' becomes '市政'.
        if(!isAfterCostQuotaYear(costQuota.getName(), 2016)  // 2016年之前的定额需要转换
                && unitPrjType16ToOtherMap.containsKey(type)){
            type = unitPrjType16ToOtherMap.get(type);
        }

        // The quota must define the '单位工程类别' option. A result that is not one of its names falls
        // back to '土建'.
        Option option = costQuota.getCondOption("单位工程类别", null);
        int index = option.indexOfName(type);
        if( index >= 0 ) {
            return type;
        } else {
           return "土建";
        }
    }

    /**
     * calcSDGCFRate:根据安全施工费费率计算施工扬尘增加率. <br/>
     *
     * 费率不足20时为0; 否则超出20的部分向下取整, 乘0.1再加0.5, 四舍五入保留一位小数
     * @param sdRate
     * @return
     */
    public static double calcSDGCFRate(String sdRate) {
        // Input that NumberUtil.isDouble rejects gives 0.0.
        if(!NumberUtil.isDouble(sdRate)){
            return 0.0;
        }
        BigDecimal bd = new BigDecimal(sdRate);
        // Traced: '27.6' gives 7.6, floored to 7, then 0.7, plus 0.5 is 1.2. '20' gives 0 and so
        // 0.5, and '19.9' gives -0.1 and so 0.0. BigDecimal built from the string keeps the
        // decimal input exact through these steps.
        bd = bd.subtract(new BigDecimal(20));

        if(bd.doubleValue() < 0.0)
            return 0.0;
        else
            // 向下取整后乘0.1, 加0.5, 四舍五入保留一位小数
            return bd.setScale(0, RoundingMode.FLOOR).multiply(new BigDecimal("0.1")).add(new BigDecimal("0.5")).
                    setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @description 判断厦门16定额项目是否执行了2017的LBF调整政策
     * @param costItem
     * @return boolean
     */
    public static boolean is17XMLBF(CostItem costItem){
        Project project = getOwnerProject(costItem);
        if( project == null ){
            return false;
        }
        // Only projects with is16XMCostQuota ask their policy executor, which must then be
        // present; all others answer false.
        if( project.is16XMCostQuota() ){
            PolicyExecutor executor = project.getExecutor();
            return executor.has2017LBFTZ();
        }
        return false;
    }

    /**
     * 判断两个费用定额是否同年
     * @param csName1
     * @param csName2
     * @return
     */
    public static boolean isSameYearQuota(String csName1,String csName2){

        // Empty or null names never match, and identical names always do.
        if(StringUtil.isStringEmptyOrNull(csName1) 
                || StringUtil.isStringEmptyOrNull(csName2)){
            return false;
        }
        
        if(StringUtil.sameStr(csName1, csName2)){
            return true;
        }

        // Otherwise only the first two-digit run of each name is compared. For example, '福建(清单13)'
        // and '厦门(清单13)' share '13', while a name with no two digits matches no different name.
        Matcher matcher = COSTQUOTAYEARPATTERN.matcher(csName1);
        if(!matcher.find()){
            return false;
        }
        String year1 = matcher.group(1);

        matcher = COSTQUOTAYEARPATTERN.matcher(csName2);
        if(!matcher.find()){
            return false;
        }
        String year2 = matcher.group(1);

        return StringUtil.sameStr(year1, year2);

    }

    /**
     * 判断两个子目所属计价文件是否同年
     * @param cItem1
     * @param cItem2
     * @return
     */
    public static boolean isSameYearQuota(CostItem cItem1, CostItem cItem2){


        // Each item's root must be a Project; otherwise the answer is false.
        IBaseItem root = cItem1.getRoot();
        if(!(root instanceof Project)){
            return false;
        }
        String csName1 = ((Project)root).getCostQuotaName();

        root = cItem2.getRoot();
        if(!(root instanceof Project)){
            return false;
        }
        String csName2 = ((Project)root).getCostQuotaName();

        return isSameYearQuota(csName1, csName2);
    }


    /**
     * 获取子目所属计价文件的年份
     * @param costItem
     * @return
     */
    public static String getCostQuotaYear(CostItem costItem) {
        // "" when the root is not a Project.
        IBaseItem root = costItem.getRoot();
        if(!(root instanceof Project)){
            return "";
        }

        String csName = ((Project)root).getCostQuotaName();

        return getCostQuotaYear(csName);
    }

    /**
     * 获取计价文件的年份
     * @param csName
     * @return
     */
    private static String getCostQuotaYear(String csName) {
        // "" for empty names and for names without two digits; otherwise the first two-digit run.
        if(StringUtil.isEmpty(csName)){
            return "";
        }
        Matcher matcher = COSTQUOTAYEARPATTERN.matcher(csName);
        if(!matcher.find()){
            return "";
        }

        return matcher.group(1);
    }

    /**
     * 判断是否能粘贴过去（同年或08与13之间）
     * @param csName1
     * @param csName2
     * @return
     */
    public static boolean canPaste(String csName1, String csName2){
        // True for the same year, or for the 08/13 pair in either order; e.g. '08' to '13' passes
        // while '13' to '16' does not.
        boolean sameYearQuota = isSameYearQuota(csName1, csName2);
        if(sameYearQuota){
            return true;
        }

        String year1 = getCostQuotaYear(csName1);
        String year2 = getCostQuotaYear(csName2);
        if( (StringUtil.sameStr(year1, "08") && StringUtil.sameStr(year2, "13")) ||
                (StringUtil.sameStr(year1, "13") && StringUtil.sameStr(year2, "08")) ){
            return true;
        }
        return false;
    }

    /**
     * 判断是否能粘贴过去（同年或08与13之间）
     * @param cItem1
     * @param cItem2
     * @return
     */
    public static boolean canPaste(CostItem cItem1, CostItem cItem2){
        // The same rule as the String overload, with the names taken from each item's root
        // project.
        boolean sameYearQuota = isSameYearQuota(cItem1, cItem2);
        if(sameYearQuota){
            return true;
        }

        String year1 = getCostQuotaYear(cItem1);
        String year2 = getCostQuotaYear(cItem2);
        if( (StringUtil.sameStr(year1, "08") && StringUtil.sameStr(year2, "13")) ||
            (StringUtil.sameStr(year1, "13") && StringUtil.sameStr(year2, "08")) ){
            return true;
        }
        return false;
    }

    /**
     * 判断计价文件年份是否在某个年份之后
     * @param cItem
     * @param year
     * @return
     */
    public static boolean isAfterCostQuotaYear(CostItem cItem, int year){
        String cYear = getCostQuotaYear(cItem);
        // No year found means false.
        if(StringUtil.isStringEmptyOrNull(cYear)){
            return false;
        }
        // Years above 2000 are compared in four digits, so '16' becomes 2016, and against 2016 the
        // inclusive test gives true. Smaller years are compared with the bare two digits, e.g.
        // year 13 against '08' gives false.
        if(year > 2000){
            cYear = "20"+cYear;
        }
        if(Integer.valueOf(cYear) >= year){
            return true;
        }
        return false;
    }

    public static boolean isAfterCostQuotaYear(String costQuotaName, int year){
        String cYear = getCostQuotaYear(costQuotaName);
        if(StringUtil.isStringEmptyOrNull(cYear)){
            return false;
        }
        // Same rule as the CostItem overload: a name with '16' and year 2016 gives 2016 >= 2016,
        // which is true.
        if(year > 2000){
            cYear = "20"+cYear;
        }
        if(Integer.valueOf(cYear) >= year){
            return true;
        }
        return false;
    }

    /**
     * 是否使用税前价格（除税综合合价）
     * @param costItem
     * @return boolean -- 是否使用税前价格
     */
    public static boolean isUseBeforeTaxPrice( CostItem costItem ){
        // false when the item has no owning project.
        Project project = getOwnerProject(costItem);
        return project == null ? false : project.isUseBeforeTaxPrice();
    }

    @SuppressWarnings("rawtypes")
    public static Tuple<Double, Double> getAQWMSGFRateRange(CostItem costItem) {
        // Only IFeeHolder items carry rule lists; others give null.
        if (!(costItem instanceof IFeeHolder)) {
            return null;
        }

        // The path goes from 'StepCost' to '安全文明施工费' to the first rule whose direct children
        // include a RangeRule. A miss at any level gives null.
        RuleList ruleList = ((IFeeHolder)costItem).getRuleList("StepCost");
        if (ruleList == null) {
            return null;
        }

        Rule findRule = ruleList.findRule("安全文明施工费");
        if (findRule == null) {
            return null;
        }

        Rule rangeRuleOwner = getRangeRule(findRule);
        if (rangeRuleOwner == null) {
            return null;
        }

        // Both sides start null, and a side stays null when no range of that shape exists.
        Tuple<Double, Double> tuple = new Tuple<Double, Double>(null, null);
        List<Rule> items = rangeRuleOwner.getItems();
        // Every child of the found rule is read as a range: Range.valueOf parses its name, and its
        // value is evaluated as an expression with no context. A range open to the left sets
        // right, a range open to the right sets left, and bounded ranges are ignored.
        for (Rule rule : items) {
            Range range = Range.valueOf(rule.getName());
            Expression expression = new Expression();
            expression.setExpr(rule.getValue());
            expression.calc(null);
            double value = expression.getValue();
            if (range.getStart() == Double.NEGATIVE_INFINITY) {
                tuple.setRight(value);
            } else if(range.getEnd() == Double.POSITIVE_INFINITY) {
                tuple.setLeft(value);
            }
        }
        return tuple;
    }

    @SuppressWarnings("rawtypes")
    private static Rule getRangeRule(Rule rule) {
        if (rule == null) {
            return null;
        }


        // A rule with no children cannot hold a range.
        List<Rule> items = rule.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }

        // Depth-first in child order. It returns the parent whose direct child is a RangeRule, not
        // the RangeRule itself, which is why the caller walks the returned rule's items.
        for (Rule subRule : items) {
            if (((Object) subRule) instanceof RangeRule) {
                return rule;
            } else {
                Rule rangeRule = getRangeRule(subRule);
                if (rangeRule != null) {
                    return rangeRule;
                }
            }
        }

        return null;
    }

}
