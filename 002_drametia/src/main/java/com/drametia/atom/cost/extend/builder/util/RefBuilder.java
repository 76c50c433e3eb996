/*
 * Rebuilds the owner links across a loaded project model so that each node can reach the object
 * that contains it. buildProjectRef is the entry point: it links the project's parameters,
 * material list, survey, cost quota, cost tabs, listing models and extend items, then walks the
 * child tree through buildBaseItemRef. That walk dispatches each child by type to a specialised
 * method, which links the node's side tables and recurses back into the walk. The Project passed
 * down every call supplies the material list that contents, quota adjustments and equipment are
 * matched against. Material list links are built before the tree walk, and equipment binding runs
 * last.
 */
package com.drametia.atom.cost.extend.builder.util;

import com.drametia.atom.core.costintf.IRefBuild;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.FallEffectLink;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.builder.service.ListingRefService;
import com.drametia.atom.cost.business.project.builder.service.QuotaRefService;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 树结构引用构建.
 */
public class RefBuilder {

    /**
     * 构建项目引用
     * 该构建过程是递归构建。
     * @param proj 项目
     */
    public static void buildProjectRef(Project proj) {
        // A null project is ignored, so nothing below runs.
        if (proj == null) return;

        //项目参数模型绑定
        if (proj.getProjectParam() instanceof ProjectParam) {
            ((ProjectParam) proj.getProjectParam()).setProject(proj);
        }

        //材料表绑定
        proj.getMaterialList().setOwner(proj);
        // Material list children are linked before the tree walk; contents found later in the tree
        // look materials up in this same list.
        buildMateListRef(proj);

        //工程调查信息
        if (proj.getSurvey() != null) {
            proj.getSurvey().setOwner(proj);
            buildProjSurveyRef(proj.getSurvey());
        }
        //工程费用定额
        if (proj.getCostQuota() != null) {
            // Only the quota's cost tabs are linked here; the quota itself gets no owner.
            buildCostQuotaRef(proj.getCostQuota());
        }
        //费用组成绑定
        List<CostTab> costTabs = proj.getCostTabList();
        // Project-level cost tabs are owned by the project, and each tab's rows are owned by that
        // tab.
        if (costTabs != null) {
            for (CostTab ct : costTabs) {
                ct.setOwner(proj);
                buildCostTabRef(ct);
            }
        }

        // SLKC listing models only receive the project as owner; their children are not walked.
        List<SLKCListing> slkcListings = proj.getSlkcListingModels();
        if (!CollectionUtil.isEmpty(slkcListings)) {
            for (SLKCListing listing : slkcListings) {
                listing.setOwner(proj);
            }
        }

        //只有项目，单项和单位工程有子树且为basItem对象
        buildBaseItemRef(proj, proj);

        //处理向下的扩展子属性:单项工程扩展项的处理
        List<Object> extendItems = proj.getExtendItems();
        // Only extend items that are BaseItem instances get the project as owner and have their
        // subtree walked; other objects are left untouched.
        if (!extendItems.isEmpty()) {
            for (Object ext : extendItems) {
                //如果不是BaseItem对象，则不处理
                if (ext instanceof BaseItem) {
                    BaseItem baseExt = (BaseItem) ext;
                    baseExt.setOwner(proj);
                    buildBaseItemRef(baseExt, proj);
                }
            }
        }
        // Equipment is bound after the material list and the whole tree have been linked.
        buildEquipListRef(proj);
    }

    /**
     * The equipment list receives its project before its members are bound, because
     * buildMateEquipsRef reads that project back when it must resync. A null equipment list skips
     * all equipment binding.
     */
    private static void buildEquipListRef(Project proj) {
        EquipmentList equipments = proj.getEquipmentList();
        MaterialList materialList = proj.getMaterialList();

        if (equipments == null) {
            return;
        }
        equipments.setProject(proj);
        buildMateEquipsRef(equipments, materialList);
        buildUserEquipsRef(equipments);
    }

    private static void buildUserEquipsRef(EquipmentList equipList) {
        List<UserEquipment> userEquips = equipList.getUserEquipments();
        if (userEquips == null || userEquips.isEmpty()) {
            return;
        }
        for (UserEquipment ue : userEquips) {
            ue.setOwner(equipList);
        }
    }

    /**
     * Binds each material equipment entry to the material with the same code and sub-code. The
     * first entry with no match stops the loop, and the whole list is then resynced from the
     * project's material list. For example, with three entries where only the second has no
     * material, the first is bound, the loop breaks, and syncFrom runs.
     */
    private static void buildMateEquipsRef(EquipmentList equipList, MaterialList materialList) {
        List<MateEquipment> mateEquips = equipList.getMateEquipments();
        if (mateEquips == null || mateEquips.isEmpty()) {
            return;
        }
        boolean needRefreshQquiment = false;
        for (MateEquipment me : mateEquips) {
            Material mate = materialList.searchMaterial(me.getCode(), me.getSubCode());
            if (mate == null) {
                needRefreshQquiment = true;
                break;
            }
            me.bind(mate);
        }
        if (needRefreshQquiment) {
            Project project = equipList.getProject();
            equipList.syncFrom(project.getMaterialList());
        }
    }

    /**
     * Builds the cost quota ref.
     *
     * @param costQuota the cost quota
     */
    public static void buildCostQuotaRef(CostQuota costQuota) {
        if (costQuota == null) {
            return;
        }
        // All cost tabs of the quota have their rows owned by their tab; a null quota or an empty
        // tab list ends early.
        List<CostTab> allCostTabs = costQuota.getAllCostTabs();
        if (CollectionUtil.isEmpty(allCostTabs)) {
            return;
        }

        for (CostTab costTab : allCostTabs) {
            buildCostTabRef(costTab);
        }
    }

    /**
     * 材料表引用关系处理
     *
     * @param proj the proj
     */
    private static void buildMateListRef(Project proj) {
        MaterialList materialList = proj.getMaterialList();

        if (materialList == null || materialList.getChildren() == null) {
            return;
        }
        // Each material gets the list as owner. Its children are cast to Content and its quota
        // children to ComponentQuota, so the list must hold only these types.
        for (BaseItem baseItem : materialList.getChildren()) {
            baseItem.setOwner(materialList);

            Material material = (Material) baseItem;
            if (material.hasChildren()) {
                for (BaseItem citem : material.getChildren()) {
                    Content cont = (Content) citem;
                    cont.setOwner(baseItem);
                    // Content rebinding searches the same material list, so a content line can
                    // point at another material in that list.
                    buildContentRef(cont, materialList);
                }
                List<BaseItem> quotaChildren = material.getQuotaChildren();
                if (!CollectionUtil.isEmpty(quotaChildren)) {
                    for (BaseItem qtc : quotaChildren) {
                        ComponentQuota compQuota = (ComponentQuota) qtc;
                        compQuota.setOwner(baseItem);
                        // Component quotas are walked as ordinary tree nodes, so any quotas and
                        // contents under them are handled as they are in the main tree.
                        buildBaseItemRef(compQuota, proj);
                    }
                }
            }
        }
    }

    /**
     * 项目调查的树关系处理
     *
     * @param survey the survey
     */
    public static void buildProjSurveyRef(Survey survey) {
        // Each item gets the survey as owner; a null survey or a null item list is skipped.
        if (survey == null || survey.getSurveyItems() == null) {
            return;
        }
        for (SurveyItem item : survey.getSurveyItems()) {
            item.setOwner(survey);
        }
    }

    /**
     * 树引用构建
     *
     * @param baseItem the base item
     * @param proj     the proj
     */
    public static void buildBaseItemRef(BaseItem baseItem, Project proj) {
        // Each child gets the parent as owner and is then handled by the first branch whose type
        // check matches, in the order written. A class that satisfies several checks therefore
        // takes the earliest branch. The branch methods call back into this method, so the whole
        // subtree is covered; a null node or a null child list ends that branch.
        if (baseItem == null || baseItem.getChildren() == null) {
            return;
        }

        for (BaseItem item : baseItem.getChildren()) {
            item.setOwner(baseItem);
            if (item instanceof SubProject) {
                buildSubProjectref((SubProject) item, proj);
            } else if (item instanceof UnitProject) {
                buildUnitProjRef((UnitProject) item, proj);
            } else if (item instanceof SpecListing) {
                buildSpecListingRef((SpecListing) item, proj);
            } else if (item instanceof StepCost) {
                buildStepCostRef((StepCost) item, proj);
            } else if (item instanceof Quota) {
                // Quotas pass through QuotaRefService before their own side tables and children
                // are linked.
                QuotaRefService.refQuota((Quota) item);
                buildQuotaRef((Quota) item, proj);
            } else if (item instanceof Content) {
                // Content nodes are rebound to a material but are not descended into.
                buildContentRef((Content) item, proj.getMaterialList());
            } else if (item instanceof Listing) {
                // Listings pass through ListingRefService and get their formula links, then their
                // children are walked like any other node.
                ListingRefService.refListing((Listing) item);
                buildFormulaRef((Listing) item);
                buildBaseItemRef(item, proj);
            } else {
                // Any other node type is only walked for its children.
                buildBaseItemRef(item, proj);
            }
        }
    }

    /**
     * Builds the formula ref.
     *
     * @param item the item
     */
    private static void buildFormulaRef(IFormulaProvider item) {
        // The formula gets its provider as owner, and each quantity expression points back at the
        // formula. A null formula or an empty expression list leaves nothing to link.
        MultyFormula multyFormula = item.getFormula();
        if (multyFormula != null) {
            multyFormula.setOwner(item);
            List<QtyExpression> qtyExpressionList = multyFormula.getQtyExpressionList();
            if (!CollectionUtil.isEmpty(qtyExpressionList)) {
                for (QtyExpression qtyExpression : qtyExpressionList) {
                    qtyExpression.setFormula(multyFormula);
                }
            }
        }
    }

    /**
     * 单项工程引用关系处理.
     *
     * @param subPro 单项工程
     * @param proj   工程项目
     */
    private static void buildSubProjectref(SubProject subPro, Project proj) {
        // The survey is linked before the single project's children are walked.
        if (subPro == null) return;

        //工程调查信息
        if (subPro.getSurvey() != null) {
            subPro.getSurvey().setOwner(subPro);
            buildProjSurveyRef(subPro.getSurvey());
        }
        buildBaseItemRef(subPro, proj);
    }

    /**
     * 单位工程引用树关系处理
     *
     * @param unitPro the unit pro
     * @param proj    the proj
     */
    private static void buildUnitProjRef(UnitProject unitPro, Project proj) {
        // Links the survey, then cost tabs owned by the unit project, then walks the unit
        // project's children.
        if (unitPro == null) return;

        //工程调查信息
        if (unitPro.getSurvey() != null) {
            unitPro.getSurvey().setOwner(unitPro);
            buildProjSurveyRef(unitPro.getSurvey());
        }
        //费用组成绑定
        List<CostTab> costTabs = unitPro.getCostTabList();
        if (costTabs != null) {
            for (CostTab ct : costTabs) {
                ct.setOwner(unitPro);
                buildCostTabRef(ct);
            }
        }
        buildBaseItemRef(unitPro, proj);
    }

    /**
     * 费用组成引用关系处理
     *
     * @param costTab the cost tab
     */
    public static void buildCostTabRef(CostTab costTab) {
        // Links only one level: each row gets the tab as owner, and the rows' own children are not
        // walked.
        if (costTab == null || costTab.getChildren() == null) {
            return;
        }
        for (BaseItem item : costTab.getChildren()) {
            item.setOwner(costTab);
        }
    }

    /**
     * 单位工程的处理关系
     *
     * @param spec the spec
     * @param proj the proj
     */
    private static void buildSpecListingRef(SpecListing spec, Project proj) {
        // Cost tabs, the FBJ tab, and the contractor, interim and ZYGCZG costs are linked one
        // level deep as cost tabs. Day work cost and both RGPriceDiffSum tables are walked as full
        // subtrees.
        if (spec == null) return;

        if (spec.getCostTabList() != null) {
            for (CostTab ct : spec.getCostTabList()) {
                ct.setOwner(spec);
                buildCostTabRef(ct);
            }
        }
        if (spec.getFbjCostTab() != null) {
            FBJCostTab costTab = spec.getFbjCostTab();
            costTab.setOwner(spec);
            buildCostTabRef(costTab);
        }
        if (spec.getSurvey() != null) {
            spec.getSurvey().setOwner(spec);
            buildProjSurveyRef(spec.getSurvey());
        }
        if (spec.getDayWorkCost() != null) {
            spec.getDayWorkCost().setOwner(spec);
            buildBaseItemRef(spec.getDayWorkCost(), proj);
        }
        if (spec.getContractorCost() != null) {
            spec.getContractorCost().setOwner(spec);
            buildCostTabRef(spec.getContractorCost());
        }
        if (spec.getInterimCost() != null) {
            spec.getInterimCost().setOwner(spec);
            buildCostTabRef(spec.getInterimCost());
        }
        if (spec.getZYGCZGCost() != null) {
            spec.getZYGCZGCost().setOwner(spec);
            buildCostTabRef(spec.getZYGCZGCost());
        }
        RGPriceDiffSum priceDiffSum = spec.getRGPriceDiffSum();
        if (priceDiffSum != null) {
            priceDiffSum.setOwner(spec);
            buildBaseItemRef(priceDiffSum, proj);
        }
        RGPriceDiffSum xmdiffSum = spec.getXMRGPriceDiffSum();
        if (xmdiffSum != null) {
            xmdiffSum.setOwner(spec);
            buildBaseItemRef(xmdiffSum, proj);
        }

        if (spec.getExtendItems() != null) {
            List<Object> items = spec.getExtendItems();
            for (Object item : items) {
                // Extend items that implement IRefBuild build their own links against this spec
                // listing; all other items are skipped.
                if (item instanceof IRefBuild) {
                    ((IRefBuild) item).buildRef(spec);
                }
            }
        }
        // The spec listing's own children are walked after all of its side tables.
        buildBaseItemRef(spec, proj);
    }

    /**
     * 降效归集表树关系处理
     *
     * @param stpCost the stp cost
     * @param proj    the proj
     */
    private static void buildStepCostRef(StepCost stpCost, Project proj) {
        // The step cost's tab is linked before its children are walked.
        if (stpCost == null) return;
        if (stpCost.getCostTab() != null) {
            stpCost.getCostTab().setOwner(stpCost);
            buildCostTabRef(stpCost.getCostTab());
        }
        buildBaseItemRef(stpCost, proj);
    }

    /**
     * 定额树关系处理
     *
     * @param quota the quota
     * @param proj  the proj
     */
    private static void buildQuotaRef(Quota quota, Project proj) {
        if (quota == null) return;

        // When a quota is flagged as a template tab, its cost tab keeps whatever owner it already
        // has.
        if (!quota.isTemplateTab() && quota.getCostTab() != null) {
            quota.getCostTab().setOwner(quota);
            buildCostTabRef(quota.getCostTab());
        }
        //定额构件工程量公式处理：数量公式的引用关系，在保存的时候，已经保存，在目录挂接时，带上来。
        buildFormulaRef(quota);

        // The fall effect link is rebuilt from its expression only when an expression exists.
        FallEffectLink linkObj = quota.getFallEffectLink();
        if (linkObj != null && linkObj.getLinkExpr() != null) {
            linkObj.buildLinkFromExpr(quota);
        }
        // Each quota adjustment is linked to materials in the project's material list; a missing
        // or empty adjustment list skips this.
        List<QuotaAdjust> qaList = quota.getQuotaAdjustList() == null ? null : quota.getQuotaAdjustList().getAdjList();
        if (qaList != null && !qaList.isEmpty()) {
            for (QuotaAdjust qa : qaList) {
                QuotaAdjustDealer.linkMateRef(quota, proj.getMaterialList(), qa);
            }
        }
        // The quota's children are walked last, after its own links are set.
        buildBaseItemRef(quota, proj);
    }

    /**
     * 材料构件树关系处理
     *
     * @param content      the content
     * @param materialList the material list
     */
    public static void buildContentRef(Content content, MaterialList materialList) {
        // Looks up the material by code and sub-code first; when that fails, it takes the last
        // material sharing the code. For example, content C with sub-code 3 has no exact match,
        // but C/1 and C/2 exist, so the last entry returned by searchSameCodeMateList is bound. If
        // neither lookup finds anything, null is passed to rebindMaterial.
        if (content == null) return;

        Material mate = materialList.searchMaterial(content.getCode(), content.getSubCode());
        if (mate == null) {
            List<Material> sameCodeMateList = materialList.searchSameCodeMateList(content.getCode());
            if (!CollectionUtil.isEmpty(sameCodeMateList)) {
                mate = sameCodeMateList.get(sameCodeMateList.size() - 1);
            }
        }
        content.rebindMaterial(mate);
    }
}
