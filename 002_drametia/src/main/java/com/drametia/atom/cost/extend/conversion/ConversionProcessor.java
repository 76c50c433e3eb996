/*
 * Parses quota conversion expressions typed after a quota code and applies them to the quota. The
 * expressions are coefficient multipliers, labour/material adjustments and concrete spec
 * replacements. parseCode normalises and splits the raw text. processConversion or
 * processConcreteConversion then resolves the target Quota and routes each expression by regex:
 * most go to Quota.addAdjust, while concrete expressions rewrite a material's spec string, look up
 * a matching material through IMaterialService and hand the swap to ConcreteAdjustDealer. Messages
 * go into two static lists shared by every call: errInfo is cleared when each processing call
 * starts, and warnningInfo is emptied each time it is read.
 */
package com.drametia.atom.cost.extend.conversion;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.IBaseItemCreator;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversionProcessor {
    private static final String SEPARATOR = ",";        //字段分隔符
    private static final String CONCRETE_SL_31P5 = "[SL]31.5";     //31.5型混凝土取代的表达式
    /**
     * Also matches a lone "S" or "L" with no digits, which processMaterialAdjust treats as
     * swapping only the letter.
     */
    private static final String CONCRETE_SL = "[SL]\\d*";        //混凝土替代的表达式
    /**
     * Matches e.g. "C30" or a bare "C"; it cannot clash with ADJUST_C, which needs an operator
     * after the C.
     */
    private static final String CONCRETE_C = "C\\d*";        //混凝土替代的表达式
    private static final String FLOAT = "(([1-9]\\d*)|(0))(\\.\\d+)?";    //浮点数表达式
    /**
     * Together the two patterns accept the optional [Z] and [S] flags in either order, e.g.
     * "*1.2", "/2[Z]", "*1.1[Z][S]" or "*1.1[S][Z]".
     */
    private static final String ADJUST_MULTIPLE_1 = "(\\*|/)(([1-9]\\d*)|(0))(\\.\\d+)?(\\[Z\\])?(\\[S\\])?";    //定额乘除系表达式
    private static final String ADJUST_MULTIPLE_2 = "(\\*|/)(([1-9]\\d*)|(0))(\\.\\d+)?(\\[S\\])?(\\[Z\\])?";    //定额乘除系表达式
    /**
     * Matches e.g. "R*1.1" or "J+0.5"; integer parts with a leading zero such as "01" are
     * rejected.
     */
    private static final String ADJUST_RJ = "[RJ][\\+\\-\\*/](([1-9]\\d*)|(0))(\\.\\d+)?";    //定额人材机换算表达式
    private static final String ADJUST_C = "C[\\+\\-\\*/](([1-9]\\d*)|(0))(\\.\\d+)?(\\[Z\\])?";    //混凝土换算系数

    /**
     * Each entry is formatted as "expression:reason".
     */
    private static List<String> errInfo = new ArrayList<>();
    private static List<String> warnningInfo = new ArrayList<>();

    /**
     * Joins the errors with newlines without clearing them; the list is reset only when the next
     * processing call starts.
     */
    public static String getErrInfo() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < errInfo.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(errInfo.get(i));
        }
        return sb.toString();
    }

    /**
     * The list is cleared after joining, so each warning is returned only once.
     */
    public static String getWarnningInfo() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < warnningInfo.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(warnningInfo.get(i));
        }
        warnningInfo.clear();
        return sb.toString();
    }

    /**
     * 解析定额代码和替换内容
     */
    public static String[] parseCode(Object value) {
        // Full-width spaces, periods and commas are normalised before splitting, e.g.
        // "010101，*1.2" yields ["010101", "*1.2"].
        String fieldValue = String.valueOf(value);
        fieldValue = fieldValue.replaceAll("[ 　]", "");//去除空格
        fieldValue = fieldValue.replace('．', '.');
        fieldValue = fieldValue.replace('，', ',');
        String[] fieldValues = fieldValue.split(SEPARATOR);
        if (!CollectionUtil.isEmpty(fieldValues)) {
            // Element 0 is the quota code and is left as typed; only the conversion expressions
            // are uppercased and have full-width letters and brackets mapped to ASCII.
            for (int i = 1; i < fieldValues.length; i++) {
                fieldValues[i] = fieldValues[i].toUpperCase();
                fieldValues[i] = fieldValues[i].replaceAll("[ｌＬ]", "L");//全角字母L
                fieldValues[i] = fieldValues[i].replaceAll("[ｓＳ]", "S");//全角字母S
                fieldValues[i] = fieldValues[i].replaceAll("[ｃＣ]", "C");//全角字母C
                fieldValues[i] = fieldValues[i].replaceAll("[ｊＪ]", "J");//全角字母J
                fieldValues[i] = fieldValues[i].replaceAll("[ｒＲ]", "R");//全角字母R
                fieldValues[i] = fieldValues[i].replaceAll("[ｚＺ]", "Z");//全角字母Z
                fieldValues[i] = fieldValues[i].replaceAll("[［【]", "[");       //中文左括号
                fieldValues[i] = fieldValues[i].replaceAll("[］】]", "]");        //中文右括号
            }
            return fieldValues;
        }
        return fieldValues;
    }

    /**
     * Null or empty input is returned unchanged; otherwise spaces are removed and a full-width C
     * becomes "C".
     */
    public static String parseCType(String cType) {
        if (StringUtil.isStringEmptyOrNull(cType)) return cType;
        cType = cType.replaceAll("[ 　]", "");//去除空格
        cType = cType.replaceAll("[ｃＣ]", "C");//全角字母C
        return cType;
    }

    /**
     * Accepts a Quota directly or a creator whose instance is a Quota; anything else gives null.
     */
    public static Quota getQuota(Object element) {
        Quota quota = null;
        if (element instanceof Quota) quota = (Quota) element;
        else if (element instanceof IBaseItemCreator) {
            IBaseItemCreator itemCreator = (IBaseItemCreator) element;
            BaseItem baseItem = itemCreator.getInstance();
            if (baseItem instanceof Quota) quota = (Quota) baseItem;
        }
        return quota;
    }

    public static Quota processConversion(Object element, String[] fieldValues) {
        Quota quota = getQuota(element);
        // errInfo is cleared before the null check, so even a call that returns null wipes earlier
        // errors.
        errInfo.clear();
        if (quota == null || fieldValues == null) return null;
        // Starts at 1 to skip the quota code; blank expressions are ignored.
        for (int i = 1; i < fieldValues.length; i++) { //处理定额换算
            String expression = fieldValues[i].trim();
            if (expression.equals("")) continue;
            processConversion(quota, expression);
        }
        return quota;
    }

    public static Quota processConcreteConversion(Object element, Material material, String[] fieldValues) {
        Quota quota = getQuota(element);
        errInfo.clear();
        if (quota == null || fieldValues == null) return null;
        // The code tracked here changes as expressions apply, so the expressions form a chain.
        String mateCode = material.getMateCode();
        for (int i = 1; i < fieldValues.length; i++) { //处理定额换算
            String expression = fieldValues[i].trim();
            if (expression.equals("")) continue;
            // Each pass looks up the child whose code is the current one, and the returned new
            // material number becomes the target for the next pass. For ["code","L","C30"], "L"
            // changes the given material and "C30" then changes the material that replaced it.
            Material quotaMaterial = getQuotaMaterial(quota, mateCode);
            if (quotaMaterial == null) break;
            mateCode = processConcreteConversion(quota, quotaMaterial, expression);
            // An empty return means no conversion happened, so the rest of the chain is abandoned.
            if (StringUtil.isStringEmptyOrNull(mateCode)) break;
        }
        return quota;
    }

    public static Material getQuotaMaterial(Quota quota, String mateCode) {
        // Every child is treated as Content; the first one whose material code matches wins.
        List<BaseItem> children = quota.getChildren();
        if (CollectionUtil.isEmpty(children)) return null;
        for (BaseItem bi : children) {
            Content ci = (Content) bi;
            if (mateCode.equals(ci.getMateCode())) return ci.getMaterial();
        }
        return null;
    }

    private static void processConversion(Quota quota, String expression) {
        // Concrete patterns are tested first, then multipliers, then R/J/C adjustments.
        if (expression.matches(CONCRETE_SL_31P5) || expression.matches(CONCRETE_SL) || expression.matches(CONCRETE_C)) { //混凝土替换
            processConcreteAdjust(quota, expression);
            // The whole errInfo list moves into warnings, so concrete problems, and any errors
            // left by earlier expressions in the same call, are reported as warnings, not errors.
            warnningInfo.clear();
            warnningInfo.addAll(errInfo);
            errInfo.clear();
        } else if (expression.matches(ADJUST_MULTIPLE_1) || expression.matches(ADJUST_MULTIPLE_2)) { //定额乘除系数
            processQuotaMultiple(quota, expression);
        } else if (expression.matches(ADJUST_RJ) || expression.matches(ADJUST_C)) {
            processRCJAdjust(quota, expression);
        } else errInfo.add(expression + ":不支持的换算式");
    }

    public static String processConcreteConversion(Quota quota, Material material, String expression) {
        // An empty string tells the chained caller to stop.
        if (material == null) return "";
        if (expression.matches(CONCRETE_SL_31P5) || expression.matches(CONCRETE_SL) || expression.matches(CONCRETE_C)) {    //混凝土替换
            return processMaterialAdjust(quota, expression, material);
        } else errInfo.add(expression + ":不支持的换算式");
        return "";
    }

    /**
     * Only materials ConcreteAdjustUtil reports as concrete are changed, and those with no
     * concrete spec are skipped.
     */
    private static void processConcreteAdjust(Quota quota, String expression) {
        List<Material> concreteMaterials = ConcreteAdjustUtil.getConcreteMaterials(quota);
        if (CollectionUtil.isEmpty(concreteMaterials)) {
            errInfo.add(expression + ":没有材料需要进行砼换算");
            return;
        }
        for (Material material : concreteMaterials) {
            if (StringUtil.isStringEmptyOrNull(material.getCType())) continue;
            String materialExpression = expression;
            // For specs that are not 17-type, "31.5" becomes "31", e.g. "S31.5" is applied as
            // "S31".
            if (!ConcreteAdjustUtil.is17Type(material.getCType()) && expression.matches(CONCRETE_SL_31P5))
                materialExpression = expression.replace("31.5", "31");
            processMaterialAdjust(quota, materialExpression, material);
        }
    }

    private static String processMaterialAdjust(Quota quota, String expression, Material material) {
        // The rewrite works on an uppercased copy, and the unchanged check also compares against
        // the uppercased original.
        String ctype = material.getCType().toUpperCase();
        // The same rewrite is repeated here so the direct path from processConcreteConversion also
        // gets it.
        if (!ConcreteAdjustUtil.is17Type(material.getCType()) && expression.matches(CONCRETE_SL_31P5))
            expression = expression.replace("31.5", "31");
        if (expression.matches(CONCRETE_SL) || expression.matches(CONCRETE_SL_31P5)) {
            String sls = ConcreteAdjustUtil.getSLS(ctype);
            if (sls != null) {
                // A lone letter keeps the segment's digits: if getSLS returned "S31" and the
                // expression is "L", the segment becomes "L31". Any longer expression replaces the
                // whole segment.
                if (expression.matches("[SL]")) {
                    String newSls = sls.replaceFirst("[SL]", expression);
                    ctype = ctype.replaceAll(sls, newSls);
                } else ctype = ctype.replaceFirst(sls, expression);
            }
        } else if (expression.matches(CONCRETE_C)) {
            // The strength token found in the spec is replaced by the expression, e.g. by "C30".
            String cStrength = ConcreteAdjustUtil.getConStrength(ctype);
            if (cStrength != null) {
                ctype = ctype.replaceFirst(cStrength, expression);
            }
        }
        // If the spec string did not change, nothing is looked up and "" is returned.
        if (ctype.equals(material.getCType().toUpperCase())) {
            errInfo.add(expression + ":材料[" + material.getName() + "]砼规格未变化,无须换算");
            return "";
        }
        return processConcreteAdjust(quota, material, ctype, expression);
    }

    private static String processConcreteAdjust(Quota quota, Material material, String ctype, String expression) {
        ConcreteAdjustDealer dealer = ConcreteAdjustDealer.getInstance();
        // Specs that are not 17-type are reassembled by the dealer before the lookup.
        if (!ConcreteAdjustUtil.is17Type(ctype)) ctype = dealer.reassembleCType(ctype);
        IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
        List<MaterialDataModel> materialModels = materialService.getMaterialByCType(ctype, MateDestUtil.current('S'));
        if (materialModels == null || materialModels.isEmpty()) {
            errInfo.add(expression + ":找不到对应规格的砼材料");
            return "";
        }
        // When several materials match, only the first is used.
        MaterialDataModel newMaterial = materialModels.get(0);
        // The concrete wording in the quota name is rewritten to the new material's spec and
        // passed as the quota's new name.
        String quotaConDescription = ConcreteAdjustUtil.getQuotaConDescription(quota.getName());
        String newQuotaName = ConcreteAdjustUtil.getQuotaNewConDescription(quotaConDescription, newMaterial.getCtype());
        dealer.doQuotaConcreteAdjust(quota, material, newMaterial, newQuotaName);
        // The new material number is what the chained conversion targets next.
        return newMaterial.getMateNumber();
    }

    /**
     * Multipliers and R/J/C adjustments both delegate to addAdjust; a rejected expression surfaces
     * as a BusinessException whose message is recorded.
     */
    private static void processQuotaMultiple(Quota quota, String expression) {
        try {
            quota.addAdjust(expression, null, null);
        } catch (BusinessException e) {
            errInfo.add(expression + ":" + e.getMessage());
        }
    }

    private static void processRCJAdjust(Quota quota, String expression) {
        try {
            quota.addAdjust(expression, null, null);
        } catch (BusinessException e) {
            errInfo.add(expression + ":" + e.getMessage());
        }
    }
}
