/*
 * Scales consumption quantities across a project by per-code coefficients read from a policy file,
 * and can reverse that scaling. buildAdjustHandler fills a cno-to-coefficient map. excute walks
 * every Quota and multiplies matching quantities, while undoAdjustAll runs the same walk in undo
 * mode and then empties the map. Each forward change first stores the old quantity as a backup on
 * the content or memento, so undo can restore it exactly. The walk covers a quota's contents or
 * mementos, the contents of component quotas under G-type materials, and mementos held by add-type
 * adjustments, then recalculates material prices.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.AdjustQuotaAddHandler;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentCoefHandler implements IPolicyTypeHandle {

    /**
     * 消耗量系数调整 cno-> coef
     */
    private Map<String, Double> qtyCoefMap = new HashMap<String, Double>();
    
    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        if(file == null) return;
        List<ContentCoefAjust> contentQtyAdjusts = file.getContentCoefAdjusts();
        if(CollectionUtil.isEmpty(contentQtyAdjusts)) {
            return;
        }
        for(ContentCoefAjust contentQtyAjust : contentQtyAdjusts) {
            // A repeated cno keeps the last coefficient. Entries from earlier builds stay in the
            // map until undoAdjustAll clears it.
            qtyCoefMap.put(contentQtyAjust.getCno(), contentQtyAjust.getQtyCoef());
        }
    }

    @Override
    public boolean needReBuild(PolicyFile file) {
        if(file != null) {
            return file.getContentCoefAdjusts() != null && (!file.getContentCoefAdjusts().isEmpty());
        }
        return false;
    }

    @Override
    public void excute(Project project) {
        // With no coefficients there is nothing to scale, so the walk and the price recalculation
        // are skipped.
        if(project == null || qtyCoefMap.isEmpty()) return;
        applyContentQty(project, false);
    }
    
    private void applyContentQty(Project project, final boolean undo) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if(CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for(Quota quota : quotas) {
            // Non-system quotas only have their component contents scaled. System quotas also get
            // their own contents or mementos and their add-adjustment mementos handled.
            if(!quota.isSysQuota()) {
                dealComponentContent(quota, undo); // 部件的消耗量调整
            } else {
                dealContent(quota, undo); // 单位工程的消耗量调整
                dealComponentContent(quota, undo); // 部件的消耗量调整
                dealQuotaAjust(quota, undo);
            }
        }
        // 重算人材机调整后金额
        project.getMaterialList().recalcGJMatePrice();
    }
    
    private void dealComponentContent(final Quota quota, final boolean undo) {
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if(CollectionUtil.isEmpty(contents)) {
            return;
        }
        for(Content content : contents) {
            Material material = content.getMaterial();
            if(material != null) {
                // Only materials of RCJ type G carry component quotas whose contents are scaled
                // here.
                if("G".equals(material.getRCJType())) {
                    List<ComponentQuota> quotas = TypeCastUtil.filterAndCastToType(material.getQuotaChildren(), ComponentQuota.class);
                    if(CollectionUtil.isEmpty(quotas)) continue;
                    for(ComponentQuota componentQuota : quotas) {
                        List<Content> comContents = componentQuota.getChildrenByClass(Content.class);
                        dealContent(comContents, undo);
                    }
                }
            }
        }
    }
    
    private void dealQuotaAjust(final Quota quota, final boolean undo) {
        if(!quota.hasAdjusts()) {
            return;
        }
        List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
        for(QuotaAdjust quotaAdjust : adjList) {
            Tuples<String, IAdjustQuotaHandler> adjExprTuples = quotaAdjust.getAdjExprTuples();
            if(adjExprTuples == null || adjExprTuples.isEmpty()) {
                continue;
            }
            for(Tuple<String, IAdjustQuotaHandler> tuple : adjExprTuples) {
                IAdjustQuotaHandler adjHandler = tuple.right();
                // Only add-type handlers hold content mementos; other handler types are left
                // untouched.
                if(adjHandler instanceof AdjustQuotaAddHandler) {
                    AdjustQuotaAddHandler addHandler = (AdjustQuotaAddHandler)adjHandler;
                    List<ContentMemento> mementos = addHandler.getMementos();
                    dealContentMemento(mementos, undo);
                }
            }
        }
        // doAdjust runs once per quota, after all its mementos are changed. A BusinessException is
        // printed and the walk continues with the next quota.
        try {
            // 重算项目调整后金额，至材料调整表
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }
    
    private void dealContent(final Quota quota, final boolean undo) {
        // When mementos exist they are scaled instead of the child contents, then the quota is
        // re-adjusted.
        if(quota.hasMemento()) { // 处理单位工程层有记忆的消耗量
            List<ContentMemento> contentMementos = quota.getContentMementoList();
            dealContentMemento(contentMementos, undo);
            try {
                // 重算项目调整后金额，至材料调整表
                quota.doAdjust();
            } catch (BusinessException e) {
                e.printStackTrace();
            }
        } else {
            List<Content> contents = quota.getChildrenByClass(Content.class);
            dealContent(contents, undo);
        }
    }
    
    private void dealContentMemento(final List<ContentMemento> contentMementos, final boolean undo) {
        if(CollectionUtil.isEmpty(contentMementos)) {
            return;
        }
        for(ContentMemento contentMemento : contentMementos) {
            String code = contentMemento.getCode();
            Double coef = qtyCoefMap.get(code);
            // Mementos whose code has no coefficient are left as they are.
            if(coef == null) continue;
            double qty = contentMemento.getQty();
            if(undo) {
                // 清除调整时，对应恢复到原始的消耗量表达式的精度，这里进行还原到原始值即可
                Double backQty = contentMemento.getBackQty();
                // Without a stored backup, the original is recovered by division, e.g. qty 3.0
                // with coef 1.5 gives 2.0.
                if(backQty == null) {
                    qty = FuncMath.roundFloatTo(qty / coef, -6);
                } else {
                    qty = backQty;
                }
            } else {
                // The backup is taken before scaling: qty 2.0 with coef 1.5 stores 2.0 and sets
                // 3.0. Both the quantity and its expression string are updated.
                contentMemento.setBackQty(qty);
                qty = FuncMath.roundFloatTo(qty * coef, -6);
            }
            contentMemento.setQty(qty);
            contentMemento.setQtyExp(String.valueOf(qty));
        }
    }
    
    private void dealContent(final List<Content> contents, final boolean undo) {
        if(CollectionUtil.isEmpty(contents)) {
            return;
        }
        for(Content content : contents) {
            Material material = content.getMaterial();
            if(material == null) { // 为空，忽略
                continue;
            }
            // Materials with their own contents are descended into recursively; only leaf
            // materials are matched against the map by material code.
            if(material.hasContent()) { // 如果有子节点-》消耗量，进行递归处理
                List<Content> subContents = material.getChildrenByClass(Content.class);
                dealContent(subContents, undo);
            } else {
                // 不存在二级子消耗量
                Double coef = qtyCoefMap.get(material.getCode());
                if(coef != null) {
                    // Starts from the calculated quantity; the result is written back only as a
                    // formatted expression.
                    double qty = content.getCalcQty();
                    if(undo) {
                        // 清除调整时，对应恢复到原始的消耗量表达式的精度，这里进行还原到原始值即可
                        Double backQty = content.getBackQty();
                        if(backQty == null) {
                            qty = FuncMath.roundFloatTo(qty / coef, -6);
                        } else {
                            qty = backQty;
                        }
                    } else {
                        content.setBackQty(qty);
                        qty = FuncMath.roundFloatTo(qty * coef, -6);
                    }
                    content.setQtyExpr(StringUtil.formatDecimalByDef(Double.valueOf(qty)));
                }
            }
        }
    }
    
    @Override
    public void undoAdjustAll(Project project) {
        if(project == null || qtyCoefMap.isEmpty()) return;
        applyContentQty(project, true);
        // Emptying the map after undo makes later excute calls do nothing until buildAdjustHandler
        // runs again.
        qtyCoefMap.clear();
    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {

    }
    
    public Double getContentCoef(String code) {
        // A null or empty code returns null without a lookup. Otherwise null means there is no
        // coefficient for that code.
        if(StringUtil.isStringEmptyOrNull(code)) return null;
        return qtyCoefMap.get(code);
    }
}
