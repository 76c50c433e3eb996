/*
 * Posts the cost amounts of one resource content line into a keyed value set. Each amount is split
 * into a YG part and a JG part and sent to the labor, material, main-material, machine or SB keys
 * picked by the material's RCJ type. addToSummary always runs sumByMateRCJ on the content first.
 * It then adds price differences, GR and SNYL either for each child resource (scaled by parent
 * quantity times child quantity, followed by the JG child totals) or for the material itself. Keys
 * ending in HZ are written only when the parameter object is a ProjectParam carrying an IS_CALC_JG
 * setting, and that flag picks the plain or the JG bucket.
 */
package com.drametia.atom.cost.calc;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.calc.AbstractSummary;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.ComentPrec;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class DefaultContentSummary extends AbstractSummary {
    /**
     * Returns without posting anything when valueSet is null or the content has no material. The
     * own-type totals from sumByMateRCJ are posted before the child branch, so they are added
     * whether or not the material has children.
     */
    public void addToSummary(CostItem item, IValueSet valueSet, IProjectParam projectParam) {
        if(null == valueSet) return;
        Content cont = (Content)item;
        Material material = cont.getMaterial();
        if(material == null) return; //错误数据

        //by mateRCJ
        sumByMateRCJ(valueSet, cont,projectParam);
        
        if(material.hasContent()){
            //有子资源时 对子资源进行价差、工日等汇总
            boolean needSumPricediff = !("CS".equals(material.getRCJType())|| "CZ".equals(material.getRCJType()));
            for(BaseItem bItem:material.getChildren() ){
                if(bItem instanceof Content) {
                    Material subMate=((Content)bItem).getMaterial();
                    //子资源价差需要
                    if(needSumPricediff){
                        if(!StringUtil.isStringEmptyOrNull(subMate.getCompareType())){
                            sumPriceDiff(subMate, valueSet, cont.getCalcAllQty() * ((Content)bItem).getCalcAllQty());
                        }
                        if(!StringUtil.isStringEmptyOrNull(subMate.getXmCompareType())){
                            sumXMPriceDiff(subMate, valueSet, cont.getCalcAllQty() * ((Content)bItem).getCalcAllQty());
                        }
                    }
                    // GR accumulates quantity, not money, for each child that cont.isRGMaterial
                    // accepts as labor.
                    if(cont.isRGMaterial(subMate)){
                        valueSet.add("GR",cont.getCalcAllQty()*((Content)bItem).getCalcAllQty());
                    }
                    
                    // SNYL is the child quantity times the per-unit factor ComentPrec gives for
                    // the child's calc unit.
                    if(subMate.isMateContainFlag("SNYL")){
                        valueSet.add("SNYL", cont.getCalcAllQty() * ((Content)bItem).getCalcAllQty()
                                    * ComentPrec.getInstance().getUnitComentPrec(subMate.getCalcUnit()));
                    }
                }
            }
            // The return skips the own-material GR, SNYL and price-difference block below, so a
            // parent with children contributes those only through its children.
            summaryBCPJGContent(cont,material,valueSet,projectParam);
            return;
        }
        //无子资源 对自身进行工日  价差等汇总
        if(cont.isRGMaterial(material)){
                valueSet.add("GR",cont.getCalcAllQty());
        }
        if(material.isMateContainFlag("SNYL")){
            valueSet.add("SNYL", cont.getCalcAllQty() * ComentPrec.getInstance().getUnitComentPrec(material.getCalcUnit()));
        }
        if(!StringUtil.isStringEmptyOrNull(material.getCompareType())){
            sumPriceDiff(material, valueSet, cont.getCalcAllQty());
        }
        if(!StringUtil.isStringEmptyOrNull(material.getXmCompareType())){
            sumXMPriceDiff(material, valueSet, cont.getCalcAllQty());
        }
     
    }
    /***
     * 按子资源汇总JG费用
     * @param cont
     * @param material
     * @param valueSet
     * @param param
     */
    private void summaryBCPJGContent(Content cont,Material material,IValueSet valueSet,IProjectParam param){
        // Returns when bcpSumByContent is set, because sumByMateRCJ has then already summed the
        // children by recursion. It also returns when bcpContentSumIfJG is off, when
        // bcpPriceIncludeJG is on, when the parent is JG itself (its whole amount is already JG),
        // or when the parent is CS or CZ.
        if(param.getBoolParam("bcpSumByContent", false))  return;
        if(!param.getBoolParam("bcpContentSumIfJG")) return;
        if(param.getBoolParam("bcpPriceIncludeJG")) return;
        if(material.isJg()) return;
        String rcjType=material.getRCJType();
        if("CS".equals(rcjType) || "CZ".equals(rcjType)) return;
        double qty=cont.getCalcAllQty();
        List<BaseItem> children=material.getChildren();
        //汇总JG子资源
        for(BaseItem child:children){
            if(!(child instanceof Content)) continue;
            Content subContent=(Content) child;
            Material subMaterial=subContent.getMaterial();
            if(subMaterial.isJg()){
                // The child total is per unit of the parent: a parent quantity of 4 and a child
                // total of 12.5 add 50 to both JG and JGSUM.
                double total=qty* subContent.getTotal();
                valueSet.add("JG",total);
                valueSet.add("JGSUM", total);
                String sRCJType=subMaterial.getRCJType();
                // JG children of any other RCJ type reach only JG and JGSUM.
                if("C".equals(sRCJType)){//材料
                    sumBCPJGByCL(valueSet, param, total);
                }else if("R".equals(sRCJType)){//人工
                    sumBCPJGByRG(valueSet, param, total);
                }else if("J".equals(sRCJType)){//机械
                    sumBCPJGByJX(valueSet, param, total);
                }
            }
        }
    }
    /***
     * 汇总JG机械费用
     * @param valueSet
     * @param param
     * @param total
     */
    private void sumBCPJGByJX(IValueSet valueSet,IProjectParam param,double total){
        // With IS_CALC_JG true the amount goes to JXHZ and JGFHZ; with false it goes to JGJXHZ and
        // JGHZ. The other keys receive 0 either way, so all four keys exist after the call.
        valueSet.add("JGJX",total);
        if(param instanceof ProjectParam && ((ProjectParam)param).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("JXHZ",param.getBoolParam("IS_CALC_JG")? total:0);
            valueSet.add("JGJXHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGFHZ",param.getBoolParam("IS_CALC_JG")? total:0);
        }
    }
    
    /***
     * 汇总JG人工费用
     * @param valueSet
     * @param param
     * @param total
     */
    private void sumBCPJGByRG(IValueSet valueSet,IProjectParam param,double total){
        // Same switch as the machine version, applied to the labor keys RGHZ and JGRGHZ.
        valueSet.add("JGRG",total);
        if(param instanceof ProjectParam && ((ProjectParam)param).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("RGHZ",param.getBoolParam("IS_CALC_JG")? total:0);
            valueSet.add("JGRGHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGFHZ",param.getBoolParam("IS_CALC_JG")? total:0);
        }
    }
    /***
     * 汇总JG材料费用
     * @param valueSet
     * @param param
     * @param total
     */
    private void sumBCPJGByCL(IValueSet valueSet,IProjectParam param,double total){
        // Same switch applied to the material keys CLHZ and JGCLHZ.
        valueSet.add("JGCL",total);
        if(param instanceof ProjectParam && ((ProjectParam)param).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("CLHZ",param.getBoolParam("IS_CALC_JG")? total:0);
            valueSet.add("JGCLHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGHZ",param.getBoolParam("IS_CALC_JG")? 0:total);
            valueSet.add("JGFHZ",param.getBoolParam("IS_CALC_JG")? total:0);
        }
    }
    /**
     * Reads the content's total, at-total and bt-total and splits them into yg and jg. It then
     * dispatches on the RCJ type to one of the sumByMateXX helpers. Component-quota contents go to
     * the YZC keys instead.
     */
    private void sumByMateRCJ(IValueSet valueSet,Content content,IProjectParam projParam){
        Material material = content.getMaterial();
        boolean bcpSum=projParam.getBoolParam("bcpSumByContent", false);
        //汇总精度
        int priceDec = -5 ;
        if(projParam != null){
            priceDec = projParam.getPrecision("BCPMaterial.Price");
        }
        double total = content.getTotal();
        double atTotal = content.getAtTotal();
        double btTotal = content.getBtTotal();
        double yg = 0 ;
        double jg = 0 ;
        // Example: atTotal 110 and total 100 give 10, which is posted to CLJXS, JJJXS or SBJXS
        // depending on type.
        double jxs = atTotal - total;
        double atYG = 0 ;
        double atJG = 0;
        IProgressSettlementService service=ServiceFactory.createService(IProgressSettlementService.class);
        // A null adjustment price is posted as 0 in every branch that uses it.
        Double rgtjTotal = service.getTJPrice(content);
        String mateRCJ = material.getRCJType();
        if(material.isJg()){
            // With waste handling, yg is the waste share and jg the remainder: total 100 with a
            // waste share of 5 gives jg 95. The at-prices get their own split from the at-market
            // price.
            if(((ProjectParam)projParam).needHandlerJGWaste(material)){//按损耗率拆出YG部分
                yg = calcJGWasteToYG(content, projParam, content.getMarketPrice());
                jg = total - yg ;
                atYG = calcJGWasteToYG(content, projParam, content.getATMarketPrice());
                atJG = atTotal - atYG;
            }else{
                jg = total;
                yg = 0;
                atJG = atTotal;
                atYG = 0 ;
            }
            // ATJGCL is left out for SB, for component-quota contents, and for CB when bcpSum is
            // on. In that last case the recursion over the children posts their own ATJGCL.
            if(!StringUtil.sameStr("SB", mateRCJ)&&!isGJContent(content)&&!(bcpSum && "CB".equals(mateRCJ))) {
                valueSet.add("ATJGCL", atJG);
            }
        }else{
            yg = total;
            jg = 0;
            atYG = atTotal;
            atJG = 0;
        }
        
        if("R".equals(mateRCJ)){        //人工
            
            // A component-quota content posts only the YZC labor keys and skips the RGJC and RGF
            // breakdown.
            if(isGJContent(content)){
                valueSet.add("YZCRGFBHS", btTotal);
                valueSet.add("YZCRGF", total);
            }else{
                valueSet.add("RGJC",rgtjTotal==null?0:rgtjTotal);
                sumByMateRG(valueSet, projParam, total, yg, jg, btTotal);
            }
        }else if("CB".equals(mateRCJ)){
            List<BaseItem> children = material.getChildren();
            // In this branch the CB content's own total, yg and jg are not posted; only the
            // recursion over its children is. The recursion reads the same flag, so nested CB
            // children are expanded in turn.
            if(bcpSum && !CollectionUtil.isEmpty(children)){
                //按子资源汇总后乘以数量
                ValueSet vs = new ValueSet();
                for (BaseItem baseItem : children) {
                    if(baseItem instanceof Content){
                        sumByMateRCJ(vs,(Content)baseItem, projParam);  
                    }
                }
                vs.addTo(content.getCalcAllQty(), valueSet, priceDec);
                // These keys copy the set's running totals after the merge, so they include
                // whatever valueSet already held before this content.
                if(isGJContent(content)){
                    valueSet.add("YZCCLFBHS", ValueSetUtil.getValue("CLFBHS", valueSet));
                    valueSet.add("YZCCLF", ValueSetUtil.getValue("CLHJG", valueSet));
                    valueSet.add("YZCJXFBHS", ValueSetUtil.getValue("JXFBHS", valueSet));
                    valueSet.add("YZCJXF", ValueSetUtil.getValue("JXHJG", valueSet));
                    valueSet.add("YZCRGFBHS", ValueSetUtil.getValue("RGFBHS", valueSet));
                    valueSet.add("YZCRGF", ValueSetUtil.getValue("RGHJG", valueSet));
                }
            }else{
                if(isGJContent(content)){
                    valueSet.add("YZCCLFBHS", btTotal);
                    valueSet.add("YZCCLF", total);
                }else{
                    valueSet.add("CLJXS", jxs);
                    valueSet.add("CLJC",rgtjTotal==null?0:rgtjTotal);
                    sumByMateCL(valueSet, projParam, total, yg, jg, btTotal);
                }
            }
        }else if("C".equals(mateRCJ)|| "CS".equals(mateRCJ)|| "G".equals(mateRCJ)){
            if(isGJContent(content)){
                valueSet.add("YZCCLFBHS", btTotal);
                valueSet.add("YZCCLF", total);
            }else{
                valueSet.add("CLJXS", jxs);
                valueSet.add("CLJC",rgtjTotal==null?0:rgtjTotal);
                sumByMateCL(valueSet, projParam, total, yg, jg, btTotal);
            }
        }else if("CZ".equals(mateRCJ)){ //主材
            if(isGJContent(content)){
                valueSet.add("YZCCLFBHS", btTotal);
                valueSet.add("YZCCLF", total);
            }else{
                valueSet.add("CLJXS", jxs);
                valueSet.add("CLJC",rgtjTotal==null?0:rgtjTotal);
                sumByMateZC(valueSet, projParam, total, yg, jg, btTotal);
            }
        }else if("Z".equals(mateRCJ)){
            if(isGJContent(content)){
                valueSet.add("YZCCLFBHS", btTotal);
                valueSet.add("YZCCLF", total);
            }else{
                valueSet.add("CLJXS", jxs);
                valueSet.add("CLJC",rgtjTotal==null?0:rgtjTotal);
                sumByMateZC(valueSet, projParam, total, yg, jg, btTotal);
            }
        }else if("J".equals(mateRCJ)|| "JB".equals(mateRCJ)){ //机械
            // Runs even for component-quota contents, so a machine's labor and material child
            // adjustments are posted in both cases.
            sumJCByJXDE(valueSet,content,service,projParam);
            if(isGJContent(content)){
                valueSet.add("YZCJXFBHS", btTotal);
                valueSet.add("YZCJXF", total);
            }else{
                valueSet.add("JJJXS", jxs);
                valueSet.add("JXJC",rgtjTotal==null?0:rgtjTotal);
                sumByMateJX(valueSet, projParam, total, yg, jg, btTotal);
            }
        }else if("SB".equals(mateRCJ)){
            // SB has no component-quota branch and passes no bt-total. Its at-price difference is
            // posted only when the material is not JG.
            if(!material.isJg()){
                valueSet.add("SBJXS", jxs);
            }
            valueSet.add("SBJC",rgtjTotal==null?0:rgtjTotal);
            sumByMateSB(valueSet, projParam, total, yg, jg);
        }
    }
    /***
     * 按机械子资源汇总人工、材料调价金额
     * @param valueSet
     * @param content
     * @param service
     * @param projParam
     */
    private void sumJCByJXDE(IValueSet valueSet,Content content,IProgressSettlementService service,IProjectParam projParam){
        // Adds each child's adjustment amount to RGJC when SystemParam marks the child's code as
        // labor, or to CLJC when the child's RCJ type is C. Other children and children without a
        // material are ignored.
        Material material = content.getMaterial();
        if(material!=null && material.hasChildren()){
            double ownerQty=content.getCalcAllQty();
            List<BaseItem> children = material.getChildren();
            for (BaseItem baseItem : children) {
                if(baseItem instanceof Content){
                    Content c= (Content)baseItem;
                    Material cMate=c.getMaterial();
                    if(cMate==null) continue;
                    Double rgjc =  calTJTotal(service,ownerQty,c,projParam);
                    if(SystemParam.getInstance().isRGMate(cMate.getCode())){
                        valueSet.add("RGJC",rgjc==null?0:rgjc);
                    }else if("C".equals(cMate.getRCJType())){
                        valueSet.add("CLJC",rgjc==null?0:rgjc);
                    }
                }
            }
        }
    }
    /***
     * 计算子资源调价金额
     * @param service
     * @param ownerQty
     * @param content
     * @param projParam
     * @return
     */
    private Double calTJTotal(IProgressSettlementService service,double ownerQty,Content content,IProjectParam projParam){
        // Price and child quantity are turned into strings before BigDecimal, so the product is
        // computed from decimal text. Only the price × child-quantity product is rounded, HALF_UP
        // to |totalDec|; the final multiply by the owner quantity is not. Example: price 12.5,
        // child quantity 0.333 and totalDec -2 give 4.1625, rounded to 4.16; times owner quantity
        // 3 gives 12.48.
        Material material = content.getMaterial();
        if(material==null) return null;
        Double tjPrice = service.getTJPrice(material);
        if(tjPrice==null)return null;
        int totalDec = projParam.getPrecision("JXQuotaMaterial.Price");
        String ownerQtyStr = FormatUtil.roundDecimal(ownerQty,-6); 
        String qtyStr = FormatUtil.roundDecimal(content.getCalcAllQty(), -6);
        String priceStr = FormatUtil.roundDecimal(tjPrice, -6);
        BigDecimal bd = new BigDecimal(priceStr).multiply(new BigDecimal(qtyStr))
                                                .setScale(Math.abs(totalDec),RoundingMode.HALF_UP);
        return bd.multiply(new BigDecimal(ownerQtyStr)).doubleValue();
    }
    /**
     * Returns true only when the owner is a ComponentQuota; a null owner gives false.
     */
    private boolean isGJContent(Content content){
        IBaseItem owner = content.getOwner();
        return owner instanceof ComponentQuota;
    }
    
    /***
     * SB汇总
     * @param valueSet
     * @param projParam
     * @param total
     * @param yg
     * @param jg
     */
    private void sumByMateSB(IValueSet valueSet,IProjectParam projParam,double total, double yg, double jg){
        // FJGSBF and YGSBF both receive the YG part. SBHZ takes the full total when IS_CALC_JG is
        // true and only yg when it is false, in which case the JG part goes to JGSBHZ.
        valueSet.add("SBF", total);
        valueSet.add("JGSBF", jg);
        valueSet.add("FJGSBF", yg);
        valueSet.add("YGSBF", yg);
        if(projParam instanceof ProjectParam && ((ProjectParam)projParam).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("SBHZ", projParam.getBoolParam("IS_CALC_JG")? total:yg);
            valueSet.add("JGSBHZ", projParam.getBoolParam("IS_CALC_JG")? 0:jg);
        }
    }
    /***
     * 机械
     * @param valueSet
     * @param projParam
     * @param total
     * @param yg
     * @param jg
     */
    private void sumByMateJX(IValueSet valueSet,IProjectParam projParam,double total, double yg, double jg,double btTotal){
        // JXHJG holds the full amount, JXF only the YG part, and the JG part is posted to JG, JGJX
        // and JGSUM. Example with total 100, jg 95 and yg 5: IS_CALC_JG true gives JXHZ 100 and
        // JGFHZ 95; false gives JXHZ 5, JGJXHZ 95 and JGHZ 95.
        valueSet.add("JXHJG", total);
        valueSet.add("JXF", yg);
        valueSet.add("JG", jg);
        valueSet.add("JGJX", jg);
        valueSet.add("JGSUM", jg);
        valueSet.add("JXFBHS", btTotal);
        if(projParam instanceof ProjectParam && ((ProjectParam)projParam).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("JXHZ",projParam.getBoolParam("IS_CALC_JG")? total:yg);
            valueSet.add("JGJXHZ",projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGHZ",projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGFHZ",projParam.getBoolParam("IS_CALC_JG")? jg:0);
        }
    }
    /***
     * 主材汇总
     * @param valueSet
     * @param projParam
     * @param total
     * @param yg
     * @param jg
     */
    private void sumByMateZC(IValueSet valueSet,IProjectParam projParam,double total, double yg, double jg,double btTotal){
        // Same posting as sumByMateCL, plus ZCF for the YG part and ZCFHJG for the full amount.
        valueSet.add("CLHJG", total);
        valueSet.add("CLF", yg);
        valueSet.add("ZCF", yg);
        valueSet.add("JG", jg);
        valueSet.add("JGCL", jg);
        valueSet.add("JGSUM", jg);
        valueSet.add("ZCFHJG", total);
        valueSet.add("CLFBHS", btTotal);
        if(projParam instanceof ProjectParam && ((ProjectParam)projParam).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("CLHZ", projParam.getBoolParam("IS_CALC_JG")? total:yg);
            valueSet.add("JGCLHZ", projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGHZ",projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGFHZ",projParam.getBoolParam("IS_CALC_JG")? jg:0);
        }
    }
    /***
     * 材料费
     * @param valueSet
     * @param projParam
     * @param total
     * @param yg
     * @param jg
     */
    private void sumByMateCL(IValueSet valueSet,IProjectParam projParam,double total, double yg, double jg,double btTotal){
        // CLHJG holds the full amount, CLF the YG part, and the JG part also feeds JGCL and JGSUM.
        // The HZ keys follow the same IS_CALC_JG switch as the machine version.
        valueSet.add("CLHJG", total);
        valueSet.add("CLF", yg);
        valueSet.add("JG", jg);
        valueSet.add("JGCL", jg);
        valueSet.add("JGSUM", jg);
        valueSet.add("CLFBHS", btTotal);
        if(projParam instanceof ProjectParam && ((ProjectParam)projParam).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("CLHZ", projParam.getBoolParam("IS_CALC_JG")? total:yg);
            valueSet.add("JGCLHZ", projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGHZ",projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGFHZ",projParam.getBoolParam("IS_CALC_JG")? jg:0);
        }
    }
    /**
     * Labor counterpart of sumByMateCL: RGHJG holds the full amount, RGF the YG part, and RGHZ
     * switches between total and yg on IS_CALC_JG.
     */
    private void sumByMateRG(IValueSet valueSet,IProjectParam projParam,double total, double yg, double jg,double btTotal){
        valueSet.add("RGHJG", total);
        valueSet.add("RGF", yg);
        valueSet.add("JG", jg);
        valueSet.add("JGRG", jg);
        valueSet.add("JGSUM", jg );
        valueSet.add("RGFBHS", btTotal);
        if(projParam instanceof ProjectParam && ((ProjectParam)projParam).getCalcJGParam("IS_CALC_JG")!=null){
            valueSet.add("RGHZ", projParam.getBoolParam("IS_CALC_JG")? total:yg);
            valueSet.add("JGRGHZ", projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGHZ", projParam.getBoolParam("IS_CALC_JG")? 0:jg);
            valueSet.add("JGFHZ",projParam.getBoolParam("IS_CALC_JG")? jg:0);
        }
    }

    private void sumPriceDiff(Material material, IValueSet valueSet, double qty){
        // Example: quantity 3, compare price 12 and market price 10 add 6 to JCT_ plus the compare
        // type, and 3 to JCQ_ plus the compare type. The amount is negative when the compare price
        // is below market.
        double priceDiff = qty * (material.getComparePrice()-material.getMarketPrice());
        valueSet.add("JCT_" + material.getCompareType(), priceDiff);
        valueSet.add("JCQ_" + material.getCompareType(), qty);
    }
    private void sumXMPriceDiff(Material material,IValueSet valueSet, double allQty){
        // Measured from the compare price rather than the market price, so the two differences
        // stack: market to compare, then compare to XM compare.
        double xmPriceDiff=allQty*(material.getXmComparePrice()-material.getComparePrice());
        valueSet.add("JCT_" + material.getXmCompareType(), xmPriceDiff);
        valueSet.add("JCQ_" + material.getXmCompareType(), allQty); 
    }
    
    //按JG损耗率计算转入YG部分的金额
    private double calcJGWasteToYG(Content content,IProjectParam projParam,double price){
        int totalDec = -5;
        int qtyDec = -6;
        int priceDec = -5;
        // Without parameters the fixed total and quantity precisions above are used.
        if(projParam != null){
            totalDec = projParam.getPrecision(content,"Total");
            qtyDec = projParam.getPrecision(content,"Qty");
        }
        Material mate = content.getMaterial();
        String priceStr = FormatUtil.roundDecimal(price, priceDec);
        String qtyStr = FormatUtil.roundDecimal(content.getCalcAllQty(), qtyDec);
        BigDecimal jgRate = new BigDecimal(FormatUtil.roundDecimal((mate.getJgWasteRate()), 5)).multiply(new BigDecimal(0.01));
        BigDecimal bd = new BigDecimal(qtyStr).multiply(jgRate).divide(new BigDecimal(1).add(jgRate),Math.abs(qtyDec),RoundingMode.HALF_UP)
                .multiply(new BigDecimal(priceStr));
        return bd.setScale(Math.abs(totalDec),RoundingMode.HALF_UP).doubleValue();
    }
}
