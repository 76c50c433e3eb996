/*
 * Loads import sheet-type and header definitions from XML files in the import folder, and applies
 * a price read from an imported sheet to a material of a project. setValue first drops the cases
 * it leaves alone, then turns a B-side or tax-inclusive price into a market price using the
 * material's VAT rate and hands it to setRCJMarketPrice. That method routes the change through the
 * shared ModifyMaterialHandler, by one path for materials that MaterialUtil.isGJMaterial accepts
 * and another for the rest. It then stores the price as entered on the material the handler
 * returned.
 */
package com.drametia.atom.shell.project.material.excel.utils;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.project.material.excel.entity.SheetType;
import com.drametia.atom.shell.project.material.excel.entity.SimpleXlsHeader;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class MaterialExcelUtil {
    /**
     * A single handler shared by every static call; both price-update paths and the quota-adjust
     * rerun go through it.
     */
    private static ModifyMaterialHandler mateHandler = new ModifyMaterialHandler();

    /**
     * fileName is appended to the import folder path, so it is relative to that folder; returns
     * null when the reader's result is not a List.
     */
    public static List<SheetType> readType(String fileName) {
        String configFile = SystemPathInfo.getImportXlsFilePath() + fileName;
        ConfigAssistant assistant = new ConfigAssistant();
        assistant.addLoaderByClass(SheetType.class);
        // 设置别名
        assistant.alias(SheetType.class, "ImportType");
        // 设置配置信息与java类属性之间的映射
        assistant.autoMark(SheetType.class);
        // 读取xml配置文件
        Object object = assistant.readConfig(configFile);
        if (object instanceof java.util.List) {
            return (List<SheetType>) object;
        }
        return null;
    }

    /**
     * Works like readType but for SimpleXlsHeader, and registers no element alias.
     */
    public static List<SimpleXlsHeader> readHeader(String fileName) {
        String configFile = SystemPathInfo.getImportXlsFilePath() + fileName;
        ConfigAssistant assistant = new ConfigAssistant();
        assistant.addLoaderByClass(SimpleXlsHeader.class);
        // 设置配置信息与java类属性之间的映射
        assistant.autoMark(SimpleXlsHeader.class);
        // 读取xml配置文件
        Object object = assistant.readConfig(configFile);
        if (object instanceof java.util.List) {
            return (List<SimpleXlsHeader>) object;
        }
        return null;
    }

    /**
     * Only aTMarketPrice, or bTMarketPrice in the 17 JYJS case, is converted first; any other
     * fieldName passes the value through as the market price itself.
     */
    public static void setValue(Material mate, Object value, String fieldName, CostItem costItem) {
        if (isQuotaRGFMaterial(mate))
            return;
        Project project = getProject(mate);
        if (project == null)
            return;
        //判断造价系数16~17适用
        if (!project.is16Or17CostQuota())
            return;
        //值为0或无法解析时不处理
        if (!checkValue(mate, String.valueOf(value)))
            return;
        //CB、G类型不处理
        if ("CB".equals(mate.getRCJType()) || "G".equals(mate.getRCJType())) {
            return;
        }
        //江阴，17.0 双税逻辑单独处理
        if (project.is17JYJSCostQuota()) {
            // Here a B price is multiplied up: 100 at a rate of 9 gives market price 109, and 100
            // is stored through setbTMarketPrice because isAtPrice is false.
            String marketPrice = String.valueOf(value);
            String btPrice = null;
            if ("bTMarketPrice".equals(fieldName)) {
                marketPrice = getMarketPriceByB(marketPrice, mate.getZzsRate());
                btPrice = String.valueOf(value);
            }
            setRCJMarketPrice(project, mate, marketPrice, btPrice, costItem, false);
            return;
        }

        String marketPrice = String.valueOf(value);
        String atPrice = null;
        // A tax-inclusive price is divided back down: 109 at a rate of 9 gives market price 100,
        // and 109 is stored as aTMarketPrice.
        if ("aTMarketPrice".equals(fieldName)) {
            //由含税价换算市场价
            marketPrice = getMarketPrice(String.valueOf(value), mate.getZzsRate());
            atPrice = String.valueOf(value);
        }

        setRCJMarketPrice(project, mate, marketPrice, atPrice, costItem, true);

    }

    public static void setMatValue(Material mate, Object value, String fieldName) {
        Project project = getProject(mate);
        if (project == null)
            return;
        if (!project.is17CostQuota())
            return;
        boolean isFxCoef = "fxCoef".equals(fieldName);
        boolean isStandardPrice = "standardPrice".equals(fieldName);
        boolean isConfirmPrice = "confirmPrice".equals(fieldName);
    }

    /**
     * 江阴项目 给B端价获取市场价
     */
    private static String getMarketPriceByB(String value, double zzs) {
        Double dValue = Double.valueOf(value);
        if (dValue == null) {
            return "0";
        }
        // zzs is a percentage, so 9 gives a factor of 1.09; the product is rounded by
        // FuncMath.roundFloatTo with -5 before formatting.
        double fsRate = (1 + zzs / 100);
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(dValue * fsRate, -5));

    }

    /**
     * 判断是否是定额库的默认人工费
     */
    private static boolean isQuotaRGFMaterial(Material mate) {
        String rcjType = mate.getRCJType();
        if ("R".equals(rcjType)) {//人工费
            // The code must match and the market price must still equal 1, so once the price has
            // moved away from 1 the item is updated like any other.
            if (StringUtil.sameStr("000100400", mate.getCode()) && NumberUtil.sameDouble(mate.getMarketPrice(), 1)) {
                //默认的定额库人工费，不做变更
                return true;
            }
            return false;
        }
        return false;
    }

    private static Project getProject(Material mate) {
        // A material whose root is not a Project gives null, and setValue and setMatValue then
        // return without change.
        IBaseItem root = mate.getRoot();
        if (root instanceof Project) {
            return (Project) root;
        }
        return null;
    }

    /**
     * 变动的值为0或无法解析则不更新
     */
    private static boolean checkValue(Material mate, String value) {
        double price = 0;
        try {
            Double tPrice = Double.valueOf(value);
            // A null value arrives as the text "null", which fails to parse and so returns false.
            return Double.compare(price, tPrice.doubleValue()) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 定额库的材料机械已含税（市场价要转换成实际市场价）
     * 市场价=从B端拿到的市场价/(1+税率)
     */
    private static String getMarketPrice(String value, double zzs) {
        Double dValue = Double.valueOf(value);
        if (dValue == null) {
            return "0";
        }
        double fsRate = (1 + zzs / 100);
        // A rate of -100 makes the divisor zero; the entered text is then returned unchanged.
        if (NumberUtil.doubleIsZero(fsRate))
            return value;
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(dValue / fsRate, -5));

    }

    private static void setRCJMarketPrice(Project project, Material mate, String marketPrice, String atPrice, CostItem costItem, boolean isAtPrice) {

        // The raw price below is written to the material returned by the handler, which need not
        // be mate; an empty atPrice, as for plain market-price fields, skips that step.
        Material modifyMate = mate;
        //判断是否是光缆定额材料
        if (MaterialUtil.isGJMaterial(mate)) {
            modifyMate = setGJMateProp(marketPrice, mate, costItem);
        } else {
            modifyMate = setUnGJMateProp(marketPrice, mate, costItem);
        }

        if (!StringUtil.isStringEmptyOrNull(atPrice)) {
            try {
                if (isAtPrice) {
                    modifyMate.setaTMarketPrice(Double.valueOf(atPrice));
                } else {
                    modifyMate.setbTMarketPrice(Double.valueOf(atPrice));
                }

            } catch (Exception e) {
                //nothing
            }
        }


    }

    /**
     * 光缆定额更换材料机械的市场价
     */
    private static Material setGJMateProp(String marketPrice, Material mate, CostItem costItem) {
        Material modifyMate = mate;
        // Applies at project range and to BCP through modifyRangeProjectMate; unlike the other
        // path, no quota-adjust rerun follows.
        MaterialConfig config = new MaterialConfig();
        config.setCostItem(costItem);
        config.setProp(mateHandler.getProp("marketPrice"));
        config.setMate(mate);
        config.setRange(ApplyRange.PROJECT);
        config.setValue(marketPrice);
        config.setApplyToBCP(true);
        modifyMate = mateHandler.modifyRangeProjectMate(config, false);
        return modifyMate;
    }

    private static Material setUnGJMateProp(String marketPrice, Material mate, CostItem costItem) {
        Material modifyMate = mate;
        String prop = mateHandler.getProp("marketPrice");
        ApplyRange range = ApplyRange.PROJECT;
        MaterialConfig config = new MaterialConfig();
        config.setCostItem(costItem);
        config.setProp(prop);
        config.setMate(mate);
        config.setRange(range);
        config.setValue(marketPrice);
        config.setApplyToBCP(true);
        // The returned material's getMateSrc takes part in deciding the rerun below, which runs on
        // the original mate.
        modifyMate = mateHandler.modifyRangeMateProp(config);

        if (!mateHandler.isUpUnitPrj(range) || !mateHandler.isModifyPriceProv(prop) || modifyMate.getMateSrc() == MateSource.ProjectMate) {
            //不能上调整单价、非修改价格类型或范围，以及是工程材料机械进行重算调整系数
            mateHandler.reRunQuotaAdjusts(CollectionUtil.createList(mate), mateHandler.getProp("marketPrice"), costItem);
        }
        return modifyMate;
    }
}
