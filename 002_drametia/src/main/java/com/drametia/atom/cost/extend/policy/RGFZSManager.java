/*
 * Holds the labour-cost dynamic indexes per area, read once from RGZSAreaList.xml when the class
 * is loaded, and applies a selected index to a project. Index and policy name are kept in the
 * project's ProjectParam. The setters then reprice each labour material that has a policy-adjusted
 * price in the project's PolicyExecutor and recalculate the project. setRGFZS rewrites market and
 * compare prices, while setRGFZSJC stores a second index and writes a price difference through
 * IProgressSettlementService, and the getters read these parameters back as name/value pairs.
 */
package com.drametia.atom.cost.extend.policy;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.fee.ManualRateModel;
import com.drametia.atom.cost.business.project.fee.ManualRateOption;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffCate;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.List;

/**
 * 人工费动态指数管理
 */
public class RGFZSManager
{

    public static final String PDDEFINE_NAME = "自定义";

    private List<ManualRateModel> rgfzsModels;

    /**
     * Created eagerly when the class loads, so the config is read once; rgfzsModels stays null
     * when the config does not yield a List.
     */
    private static RGFZSManager mgr = new RGFZSManager();

    public static List<ManualRateModel> getRGFZSList()
    {
        return mgr.rgfzsModels;
    }

    /**
     * True only for the name PDDEFINE_NAME with an index equal to 1 per NumberUtil.sameDouble, the
     * same pair the getters return as their default.
     */
    public static boolean isUndoRGZSPolicy(String policyName, double rgzs)
    {
        if (StringUtil.sameStr(policyName, PDDEFINE_NAME) && NumberUtil.sameDouble(1d, rgzs))
        {
            return true;
        }

        return false;
    }

    /**
     * A non-project item gets the default pair (PDDEFINE_NAME, "1"); for a project the stored
     * index is formatted by StringUtil.formatDoubleValue.
     */
    public static Tuple<String, String> getRGFZSInfo(CostItem costItem)
    {
        if (!(costItem instanceof Project))
        {
            return new Tuple<>(PDDEFINE_NAME, "1");
        }
        Project prj = (Project) costItem;
        ProjectParam prjParam = (ProjectParam) prj.getProjectParam();
        return new Tuple<>(prjParam.getStringParam("RGF_DYNAMIC_POLICY", PDDEFINE_NAME), StringUtil.formatDoubleValue(prjParam.getRGFDynamicIndex()));
    }

    /**
     * selRGFZS must parse as a double, otherwise Double.valueOf throws NumberFormatException
     * before anything is stored.
     */
    public static void setRGFZS(Project project, String selRGFZS, String selRGFPolicy)
    {
        ProjectParam prjParam = (ProjectParam) project.getProjectParam();
        prjParam.setRGFDynamicIndex(Double.valueOf(selRGFZS));
        prjParam.setStringParam("RGF_DYNAMIC_POLICY", selRGFPolicy);

        MaterialList ml = project.getMaterialList();
        if (ml == null || !ml.hasChildren())
        {
            return;
        }
        PolicyExecutor executor = project.getExecutor();
        List<BaseItem> items = ml.getChildren();
        for (BaseItem item : items)
        {
            Material m = (Material) item;
            if (!SystemParam.getInstance().isRGMate(m.getCode()))
            {
                continue;// 不是人工
            }

            // Materials without a policy price keep their market price, so the index only scales
            // prices a policy set.
            Double adjustPrice = executor.getMaterialPrice(m.getCode());
            if (adjustPrice == null)
            {
                continue;// 无政策调整
            }
            // Example: adjusted price 100 and index 1.05 give a market price of 105.
            m.setMarketPrice(FuncMath.roundFloatTo(adjustPrice * Double.valueOf(selRGFZS), -6));
            m.setSource(executor.getMaterialSource(m.getCode()));
            m.setMonCode("POLICY");
            MatePriceDiffCate cate = executor.getMatePriceDiffCateByMaterialCode(m.getCode());
            if (cate != null)
            {
                // Keeps the category's offset from the adjusted price: category price 90, adjusted
                // 100 and new market 105 give a compare price of 95.
                double comparePrice = m.getMarketPrice() + (cate.getPrice() - adjustPrice);
                m.setCompareType(cate.getCode());
                m.setComparePrice(FuncMath.roundFloatTo(comparePrice, -6));
            }
        }
        // Runs whenever the material list has children, even if no labour material matched, since
        // the index parameter itself changed.
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.calc();
    }

    public static Tuple<String, Double> getRGFZSInfo(String city, String area)
    {
        // The default (PDDEFINE_NAME, 1.0) is returned for an empty city, an unmatched city, a
        // matched model without options or a non-numeric option value.
        Tuple<String, Double> result = new Tuple<String, Double>(PDDEFINE_NAME, 1d);
        if (StringUtil.isStringEmptyOrNull(city))
        {
            return result;
        }
        if (!StringUtil.isStringEmptyOrNull(area))
        {
            // 针对平潭综合试验区的特殊处理
            if (area.contains("平潭"))
            {
                // Any area containing 平潭 is looked up under the fixed model name 平潭综合试验区 instead
                // of the given city.
                city = "平潭综合试验区";
            }
        }
        for (ManualRateModel model : mgr.rgfzsModels)
        {
            if (StringUtil.sameStr(model.getName(), city))
            {
                List<ManualRateOption> options = model.getOptions();
                if (CollectionUtil.isEmpty(options))
                {
                    return result;
                }
                // Only the first option of the first model with a matching name is used.
                ManualRateOption option = options.get(0);
                String val = option.getVal();
                if (!NumberUtil.isDouble(val))
                {
                    return result;
                }
                result.setLeft(option.getName());
                result.setRight(Double.valueOf(val));
                return result;
            }
        }
        return result;
    }

    private RGFZSManager()
    {
        readRGFZS();
    }

    private void readRGFZS()
    {
        ConfigAssistant assistant = new ConfigAssistant();
        assistant.alias(ManualRateModel.class, "Area");
        assistant.alias(ManualRateOption.class, "RateOption");
        assistant.autoMark(new Class[] { ManualRateModel.class, ManualRateOption.class });
        Object obj = assistant.readConfig(SystemPathInfo.getCostQuatoFilePath() + "RGZSAreaList.xml");
        if (!(obj instanceof List))
        {
            return;
        }
        rgfzsModels = (List) obj;
    }

    public static void setRGFZSJC(Project project, String selRGFZS, String selRGFPolicy)
    {
        ProjectParam prjParam = (ProjectParam) project.getProjectParam();
        double rgzs = prjParam.getRGFDynamicIndex();
        // Selecting the same index as the main one stores null for the second index and policy,
        // and the loop then clears each labour material's price through setTJPrice(m, null).
        if (NumberUtil.sameDouble(rgzs, Double.valueOf(selRGFZS)))
        {
            selRGFZS = null;
        }
        prjParam.setJCRGFDynamicIndex(selRGFZS == null ? null : Double.valueOf(selRGFZS));
        prjParam.setStringParam("JC_RGF_DYNAMIC_POLICY", selRGFZS == null ? null : selRGFPolicy);

        MaterialList ml = project.getMaterialList();
        if (ml == null || !ml.hasChildren())
        {
            return;
        }
        PolicyExecutor executor = project.getExecutor();
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);

        List<BaseItem> items = ml.getChildren();
        for (BaseItem item : items)
        {
            Material m = (Material) item;
            if (!SystemParam.getInstance().isRGMate(m.getCode()))
            {
                continue;// 不是人工
            }

            Double adjustPrice = executor.getMaterialPrice(m.getCode());
            if (adjustPrice == null)
            {
                continue;// 无政策调整
            }

            if (selRGFZS == null)
            {
                service.setTJPrice(m, null);
                continue;
            }
            // Writes the gap to the current market price: adjusted 100, selected 1.1 and market
            // 105 give 5.
            service.setTJPrice(m, FuncMath.roundFloatTo(adjustPrice * Double.valueOf(selRGFZS) - m.getMarketPrice(), -6));
        }
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.calc();
    }

    /**
     * Returns null, not a default pair, for a non-project item, when no second index is stored, or
     * when formatting yields null.
     */
    public static Tuple<String, String> getJCRGFZSInfo(CostItem costItem)
    {
        if (!(costItem instanceof Project))
        {
            return null;
        }
        Project prj = (Project) costItem;
        ProjectParam prjParam = (ProjectParam) prj.getProjectParam();
        Double jcIndex = prjParam.getJCRGFDynamicIndex();
        if (jcIndex == null)
        {
            return null;
        }
        String index = StringUtil.formatDoubleValue(jcIndex);
        if (index == null)
        {
            return null;
        }
        return new Tuple<String, String>(prjParam.getStringParam("JC_RGF_DYNAMIC_POLICY", PDDEFINE_NAME), index);
    }

}
