/*
 * Builds a list of display tree nodes that breaks one quota's price into its cost parts for an
 * analysis view. getCostAnalysisList fills a single list: first the classified cost nodes, then
 * the adjustment list node. The classification reads cost items from the quota's CostTab by code
 * and shows each with its share of the quota price. It sorts each Content child into the labour,
 * material, machinery or equipment group by its material type code. For the indirect-cost items,
 * it walks the enclosing specification listing's rule tree against the quota's conditions to show
 * the matching rates and conditions. No state is kept between calls.
 */
package com.drametia.atom.cost.extend.analysis;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 成本分析服务
 *
 */
public class AnalysisService {

    /**
     * 返回成本分析的节点列表
     *
     * @param quota 定额
     * @return
     */
    public List<AnalysisTreeNode> getCostAnalysisList(Quota quota) {
        // Both builders append to this list in place and return early on a null quota, so a null
        // quota yields an empty list.
        List<AnalysisTreeNode> nodes = new ArrayList<>();
        //费用分类明细
        buildMaterialClassify(nodes, quota);
        //换算列表
        buildAdjustList(nodes, quota);
        return nodes;
    }


    /**
     * 各个分类的分析节点
     * @param nodes
     * @param quota
     */
    private void buildMaterialClassify(List<AnalysisTreeNode> nodes, Quota quota) {
        if (nodes == null || quota == null) {
            return;
        }

        //议价定额只显示合计
        if (quota.getCalcType() == CalcType.CONSULTED_PRICE) {
            // A consulted-price quota gets a single node with its price and no breakdown or
            // content nodes.
            AnalysisTreeNode yjdeCost = new AnalysisTreeNode("议价定额合计 ￥" + StringUtil.formatDecimalByDef(quota.getPrice()));
            nodes.add(yjdeCost);
        } else {
            // 直接费合计
            AnalysisTreeNode directCost = new AnalysisTreeNode("直接费 " + buildCostContext(quota, new String[]{"RGFHJ", "CLFHJ", "JXFHJ", "JJFHJ"}));
            nodes.add(directCost);
            List<BaseItem> contents = quota.getChildren();
            // 直接费合计下面的三类
            AnalysisTreeNode rgNode = new AnalysisTreeNode("人工" + buildCostNode(quota, "RGFHJ"));
            AnalysisTreeNode clNode = new AnalysisTreeNode("材料" + buildCostNode(quota, "CLFHJ"));
            AnalysisTreeNode jxNode = null;
            // The machinery node shows only one of the two machinery codes, chosen by quota kind,
            // while the header above sums both.
            if (CostQuotaUtil.is16Or17CostQuota(quota)) {
                jxNode = new AnalysisTreeNode("机械" + buildCostNode(quota, "JJFHJ"));
            } else {
                jxNode = new AnalysisTreeNode("机械" + buildCostNode(quota, "JXFHJ"));
            }
            directCost.addChild(rgNode);
            directCost.addChild(clNode);
            directCost.addChild(jxNode);
            // 间接费合计
            buildIndirectCost(nodes, quota);

            String message = "设备费(不计入单价)";
            if (CostQuotaUtil.is16Or17CostQuota(quota)) {
                message = "设备费";
            }

            AnalysisTreeNode sbNode = new AnalysisTreeNode(message);
            nodes.add(sbNode);

            // Read once and passed to both material helpers, so every content row in this quota
            // uses the same flag value.
            boolean isJGJRZM = isCalcJG(quota);
            // 内容
            if (contents == null || contents.isEmpty()) {
                // The three group nodes and the equipment node are already attached, so with no
                // contents they stay in the tree with no children.
                return;
            }
            for (BaseItem baseItem : contents) {
                if (!(baseItem instanceof Content)) {
                    continue;
                }

                Content content = (Content) baseItem;
                String rcjType = content.getMaterial().getRCJType();
                // A content with no type code appears in no group.
                if (rcjType == null) {
                    continue;
                }
                if ("R".equals(rcjType)) {
                    //人工
                    rgNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
                } else if ("JB".equals(rcjType) || "J".equals(rcjType)) {
                    //机械
                    jxNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
                } else if ("SB".equals(rcjType)) {
                    // An equipment row may therefore appear twice: under material, when the
                    // helper's rules allow it, and always under equipment.
                    this.addSBToCLChid(quota, clNode, content, isJGJRZM);
                    sbNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));//设备
                } else {
                    //材料
                    this.addCLChid(quota, clNode, content, isJGJRZM);
                }
            }
        }
    }

    /**
     * The flag comes from the project parameter IS_CALC_JG. It is false when the quota's root is
     * not a Project or the parameter is unset.
     */
    private boolean isCalcJG(Quota quota){
        IBaseItem root = quota.getRoot();
        if(root instanceof  Project){
            Project project = (Project) root;
            IProjectParam projectParam = project.getProjectParam();
            Boolean calcJGParam = ((ProjectParam)projectParam).getCalcJGParam("IS_CALC_JG");
            return calcJGParam == null?false : calcJGParam.booleanValue();
        }
        return   false;
    }

    /**
     * is17CostQuota: only PARTY_B equipment is shown under material. is16CostQuota: PARTY_B only,
     * or all equipment when the flag is true. Any other quota: no equipment is added under
     * material.
     */
    private void addSBToCLChid(Quota quota, AnalysisTreeNode clNode, Content content, boolean isJGJRZM) {
        MateProvider mateProv = content.getMaterial().getMateProv();
        if (CostQuotaUtil.is17CostQuota(quota)) {  //17定额
            if (mateProv == MateProvider.PARTY_B) {
                clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));//乙供设备加入到材料分类下
            }
        } else if (CostQuotaUtil.is16CostQuota(quota)) {//16定额
            if (!isJGJRZM) {
                if (mateProv == MateProvider.PARTY_B) {
                    clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));//乙供设备加入到材料分类下
                }
            } else {
                clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
            }
        }
    }


    /**
     * is16CostQuota: PARTY_B only, or all materials when the flag is true. Any other quota adds
     * every material row, whatever its provider.
     */
    private void addCLChid(Quota quota, AnalysisTreeNode clNode, Content content, final boolean isJGJRZM) {
        MateProvider mateProv = content.getMaterial().getMateProv();
        if (CostQuotaUtil.is16CostQuota(quota)) {//16定额
            if (!isJGJRZM) {
                //甲供不计入时，只将乙供材料算入材料
                if (mateProv == MateProvider.PARTY_B) {
                    clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
                }
            } else {
                //甲供计入时，全部算入材料
                clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
            }
        } else {
            clNode.addChild(new AnalysisTreeNode(buildNodeContext(content)));
        }
    }

    /**
     * 构建成本分析节点的费用描述
     *
     * @param quota      定额
     * @param costCodes   费用代码
     * @return
     */
    private String buildCostContext(Quota quota, String[] costCodes) {
        if (quota == null) {
            return null;
        }

        //building sum for codes
        double cost = 0;
        for (String code : costCodes) {
            FlatCalcCostItem costItem = getCostItem(quota.getCostTab(), code);
            if (costItem != null) {
                cost += costItem.getTotal();
            }
        }
        //building rate
        double quotaPrice = quota.getPrice();
        String ratio = "0";
        // The ratio stays "0" on a zero price, which avoids dividing by zero; for example, cost 30
        // on price 120 gives 25, rounded to 2 decimals.
        if (Double.compare(quotaPrice, 0) != 0) {
            ratio = FormatUtil.roundDecimal((cost / quotaPrice) * 100, 2);
        }

        //计算精度
        int scale = 2;
        // The precision defaults to 2 and otherwise comes from the project's setting for ZHDJ.
        // Math.abs guards against a negative value.
        IBaseItem root = quota.getRoot();
        if (root instanceof Project) {
            scale = quota.getCostTabTotalPrecision(((Project) root).getProjectParam(), "ZHDJ", "", false);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("￥").append(FormatUtil.roundDecimal(cost, Math.abs(scale))).append(" 占比").append(ratio).append("%");

        return builder.toString();
    }

    /**
     * 构建节点内容
     *
     * @param content 内容节点
     * @return
     */
    private String buildNodeContext(Content content) {
        if (content == null) {
            return null;
        }

        Material material = content.getMaterial();
        if (material == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        //（供应方）
        if (material.isJg()) {
            builder.append("(").append(material.getMateProvName()).append(")");
        }
        if ("Z".equals(material.getRCJType())) {
            // 标识为主材
            builder.append("(").append(MaterialTypeUtil.getTypeText("Z")).append(")");
        }
        //名称
        if (content.getName() != null) {
            builder.append(content.getName());
        }

        //（规格）
        if (material.getMspec() != null) {
            builder.append("(").append(material.getMspec()).append(")");
        }

        //费用公式
        int scale = 6;
        // The quantity precision defaults to 6. Under a Project it is read for the Qty field,
        // using a new Content only as the type key.
        IBaseItem root = content.getRoot();
        if (root instanceof Project) {
            scale = ((Project) root).getProjectParam().getPrecision(new Content(), "Qty");
        }
        // The result reads like "name(spec) ￥price × qty(unit)＝￥total". Only the quantity is
        // rounded here; the price and total are appended as they are.
        builder.append(" ￥").append(content.getMarketPrice()).append(" × ").append(FormatUtil.roundDecimal(content.getCalcAllQty(), Math.abs(scale)));
        if (material.getCalcUnit() != null) {
            builder.append("(").append(material.getCalcUnit()).append(")");
        }
        builder.append("＝").append("￥").append(content.getTotal());

        return builder.toString();
    }

    /**
     * 生成间接费节点
     * @param nodes
     * @param quota
     */
    private void buildIndirectCost(List<AnalysisTreeNode> nodes, Quota quota) {
        if (nodes==null||quota==null){
            return;
        }
        AnalysisTreeNode costNode = new AnalysisTreeNode("间接费 " +
                buildCostContext(quota, new String[]{"QGF", "LR", "FXF","SJ"}));
        nodes.add(costNode);

        // Rule details need the enclosing SpecListing's "Quota" rule list. Without that owner, rl
        // stays null and each sub-node shows only its cost line.
        BaseItem anOwner = quota.getOwnerItemByClass(SpecListing.class);
        RuleList rl=null;
        if(anOwner!=null) {
            SpecListing spec = (SpecListing) anOwner;
            rl = spec.getRuleList("Quota");
        }

        //企业管理费
        buidSubIndirectCost(quota, costNode, "企业管理费", "QGF", rl);
        //利润
        buidSubIndirectCost(quota, costNode, "利润", "LR", rl);
        //风险费
        Double fxf = quota.getValueByName("FXF");
        // QGF and LR always get a sub-node; FXF and SJ get one only when the quota holds a value
        // under that name.
        if(fxf!=null) {
            buidSubIndirectCost(quota, costNode, "风险费", "FXF", rl);
        }
        //税金
        Double sj = quota.getValueByName("SJ");
        if(sj!=null) {
            buidSubIndirectCost(quota, costNode, "税金", "SJ", rl);
        }

    }

    /**
     * 构建间接费下面的子项
     *
     * @param quota    定额
     * @param costNode 成本节点
     * @param fyName   费用名称
     * @param fyCode   费用代码
     * @param rl       定额规则列表
     */
    private void buidSubIndirectCost(Quota quota, AnalysisTreeNode costNode, String fyName, String fyCode, RuleList rl) {
        // buildCostNode returns an empty string when the code has no cost item, so the node then
        // shows only the name.
        AnalysisTreeNode managerNode = new AnalysisTreeNode(fyName + buildCostNode(quota, fyCode));
        costNode.addChild(managerNode);

        if (rl ==null){
            return;
        }

        // A fresh set gathers every condition of the quota; getRuleList matches its condition
        // texts against rule branches.
        CondSet quotaCondSet = new CondSet(null,null);
        quota.getAllCondSet(quotaCondSet);

        // 查询规则中是否存在企业管理费、利润、风险费、税金
        for (Rule rule : rl.getItems()) {
            if (StringUtil.sameStr(fyCode, rule.getCode())) {
                // 说明存在
                buildRuleNodeContext(managerNode, rule, quotaCondSet);
            }
        }
    }

    /**
     * 构建各个节点
     *
     * @param quota
     * @param code
     * @return
     */
    private String buildCostNode(Quota quota, String code) {
        StringBuilder builder = new StringBuilder();
        // For example, base 1000, rate 8 and total 80 on a quota price of 2000 give "(expr) ￥1000
        // × 8%＝￥80 占比" followed by a ratio of 4. Without a cost item the result is an empty
        // string.
        FlatCalcCostItem costItem = getCostItem(quota.getCostTab(), code);
        if (costItem != null) {
            double cost = costItem.getTotal();
            double quotaPrice = quota.getPrice();
            String ratio = "0";
            if (Double.compare(quotaPrice, 0) != 0) {
                ratio = FormatUtil.roundDecimal((cost / quotaPrice) * 100, 2);
            }

            builder.append("(").append(ExpressionFormat.formatExpression(costItem, ExpressionFormat.FormatType.NAME)).append(")");
            builder.append(" ￥").append(costItem.getBase().getValue())
                    .append(" × ").append(costItem.getRate()).append("%＝￥")
                    .append(costItem.getTotal()).append(" 占比").append(ratio).append("%");
        }

        return builder.toString();
    }

    /**
     * The loop does not break, so when several items share a code, the last one wins.
     */
    private FlatCalcCostItem getCostItem(CostTab costTab, String code) {
        FlatCalcCostItem costItem = null;
        if (costTab == null || code == null) {
            return null;
        }
        if (costTab.hasChildren()) {
            for (BaseItem item : costTab.getChildren()) {
                if (item instanceof FlatCalcCostItem && code.equals(((FlatCalcCostItem) item).getCode())) {
                    costItem = (FlatCalcCostItem) item;
                }
            }
        }

        return costItem;
    }

    private void buildRuleNodeContext(AnalysisTreeNode parentNode, Rule rule, CondSet condSet){
        //获取符合条件的规则节点
        List<Rule> ruleList = getRuleList(rule, condSet);
        if (ruleList==null||ruleList.isEmpty()){
            return;
        }
        StringBuilder condBuilder = new StringBuilder();
        StringBuilder feeBuilder = new StringBuilder();
        for (Rule r:ruleList){
            // Rules coded FXF are left out of the condition text, but their rates are still shown.
            if (r.getCode() != null && !"FXF".equals(r.getCode())) {
                condBuilder.append(r.getCode()).append(":").append(r.getName()).append(" ");
            }

            if (r.getValue() != null && !"".equals(r.getValue().trim())) {
                feeBuilder.append("费率:").append(r.getValue()).append("%");
            }

            if (r.getDefValue() != null && !"".equals(r.getDefValue().trim())) {
                feeBuilder.append("(系统费率:").append(r.getDefValue()).append("%)");
            }
        }

        // The rate node is added before the condition node, and either is skipped when its text is
        // empty.
        if (!"".equals(feeBuilder.toString())){
            parentNode.addChild(new AnalysisTreeNode(feeBuilder.toString()));
        }

        if (!"".equals(condBuilder.toString())){
            parentNode.addChild(new AnalysisTreeNode(condBuilder.toString()));
        }

    }

    /**
     * Returns the path of rules chosen from rule downwards. At each level, branches are scanned in
     * order; a non-ELSE branch matches when its "code=name" text equals any condition text in
     * condSet. The first match is appended and becomes the level to scan next. If no branch
     * matches but an ELSE branch was seen, the ELSE branch is appended and followed instead. The
     * walk stops at a rule with no branches, or when a level has no match and no ELSE. The
     * starting rule itself is included only when it has no branches.
     */
    private List<Rule> getRuleList(Rule rule,CondSet condSet) {
        if (rule == null || condSet == null) {
            return null;
        }

        List<Rule> ruleList = new ArrayList<>();
        //当前规则没有子规则时，当前规则添加到集合中
        if (rule.branchSize() == 0) {
            ruleList.add(rule);
        }

        Rule curRule = rule;
        Rule elsNode = null;
        //定义规则的子规则索引, 初始化为0
        int ruleBranchIndex = 0;
        //有下级规则, 并且规则子分支索引不能大于等于子规则数量
        while (curRule.branchSize() > 0 && ruleBranchIndex < (curRule.branchSize())) {
            int condIndex = 0;
            //非ELSE分支
            if (!curRule.getName(ruleBranchIndex).equals("ELSE")) {
                //规则特征描述
                String branch = curRule.getCode(ruleBranchIndex) + "="
                        + curRule.getName(ruleBranchIndex);

                //依次查找与分支特征匹配的条件
                while (condIndex < condSet.subSize()) {
                    String cond = condSet.getCondText(condIndex);

                    //找到匹配的描述
                    if (branch.equals(cond)) {
                        ruleList.add(curRule.getBranch(ruleBranchIndex));
                        //下级子集中，去找最匹配的
                        curRule = curRule.getBranch(ruleBranchIndex);
                        //进入下级后清除ELSE缓存
                        elsNode = null;
                        //从下级规则的第一个分支重新查找
                        ruleBranchIndex = -1;
                        break;
                    }
                    ++condIndex;
                }
            } else {
                //缓存ELSE分支，未匹配到其它分支时使用
                elsNode = curRule.getBranch(ruleBranchIndex);
            }
            // 指向规则的下一个子分支
            ++ruleBranchIndex;
            // 已遍历完所有分支且存在ELSE分支时，进入ELSE分支
            if (ruleBranchIndex == curRule.branchSize() && elsNode != null) {
                //如果没有找到就取默认值
                ruleList.add(elsNode);
                // Reached only after every branch of this level was scanned without a match.
                // Descending into the ELSE branch restarts at its first branch.
                curRule = elsNode;
                elsNode = null;
                ruleBranchIndex = 0;
            }
        }
        return ruleList;
    }

    private void buildAdjustList(List<AnalysisTreeNode> nodes, Quota quota) {
        if (nodes == null || quota == null) {
            return;
        }
        // Each adjustment expression becomes one child of a "换算列表" node; no node is added when the
        // list is null or empty.
        List<String> adjustNameList = quota.getDisplayAdjExprList();
        if (adjustNameList==null||adjustNameList.isEmpty()){
            return;
        }
        AnalysisTreeNode adjustNode = new AnalysisTreeNode("换算列表");
        nodes.add(adjustNode);
        for (String adjustName:adjustNameList){
            AnalysisTreeNode node = new AnalysisTreeNode(adjustName);
            adjustNode.addChild(node);
        }

    }
}
