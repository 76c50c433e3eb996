/*
 * Removes the pre-audit quantity and price objects from a cost project and its nested items by
 * setting each item's audit to null, while driving a progress bar. The whole-project entry walks
 * the tree in this order: project, sub-projects, unit projects, spec listings, then group
 * listings, step costs, listings, quotas, captions and cost tables. It then clears main materials
 * and equipment. A shared counter, totalSize, records the progress units already reported, so the
 * last step can top the bar up to its fixed 65 units. Other entries clear one chosen item, or a
 * batch of listings and quotas with its own progress count followed by one project recalculation.
 */
package com.drametia.atom.cost.extend.audit;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 清除审前量价的工具
 */
public class ClearAuditOperator {


    /**
     * 进度提示工具
     */
    private IProgressTool progressTool = new DefaultProgressTool();

    /**
     * 已累计更新的进度数量
     */
    private int totalSize = 0;

    /**
     * @param progressTool 进度提供者
     */
    public ClearAuditOperator(IProgressTool progressTool) {
        // A null tool is rejected with IllegalArgumentException, so a constructed operator always
        // holds the caller's tool rather than the default.
        if (progressTool == null) {
            progressTool = new DefaultProgressTool();
            throw new IllegalArgumentException("参数不能为null");
        }
        this.progressTool = progressTool;
    }

    /**
     * 清除工程（工程、单项、单位、形式、子目组）的价格
     *
     * @param project 工程
     */
    public void clearAudits(Project project) {
        // The bar has 65 units: 45 are split down the project tree, 10 go to main materials and 5
        // to each of the two equipment lists. Only the unit-project and spec-listing levels and
        // the material and equipment steps report units, and each adds what it reports to
        // totalSize.
        progressTool.startProgress(65);
        updateProgress("正在清空审前量价，请等待", 0);
        //清除工程的审前量价
        clearAudits(project, 45);
        //清除主材的审前量价
        this.clearMaterialAudits(project);
        //清除设备仪器仪表的审前量价
        this.clearEquipmentAudits(project);

        // Integer division down the tree, childless nodes and empty lists leave units unreported;
        // for example, 45 over 2 sub-projects gives 22 each and drops 1. The gap is reported here
        // so the bar ends at exactly 65.
        int remainderSize = 65 - totalSize;
        if (remainderSize > 0) {
            updateProgress("正在清空审前量价，请等待", remainderSize);
        }
        progressTool.clearProgress();
        // totalSize is reset only here, so units counted through the public per-item clearAudits
        // entry carry over into the next whole-project run.
        totalSize = 0;
    }

    //清除设备仪器仪表的所有量价
    private void clearEquipmentAudits(Project project) {
        EquipmentList equipmentList = project.getEquipmentList();
        //暂估材料
        List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
        // Each of the two equipment lists reports its 5 units only when it has entries, so an
        // empty list leaves them to the final top-up.
        if (!CollectionUtil.isEmpty(mateEquipments)) {
            for (MateEquipment mateEquipment : mateEquipments) {
                mateEquipment.setEquipmentAudit(null);
            }
            totalSize += 5;
            updateProgress("正在清空审前量价，请等待", 5);
        }

        //自购材料
        List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
        if (CollectionUtil.isEmpty(userEquipments)) {
            return;
        }
        for (UserEquipment userEquipment : userEquipments) {
            userEquipment.setEquipmentAudit(null);
        }
        totalSize += 5;
        updateProgress("正在清空审前量价，请等待", 5);
    }

    //清除主材的所有量价
    private void clearMaterialAudits(Project project) {
        MaterialList materialList = project.getMaterialList();
        // 清空主材列表下所有主材的审前量价
        List<BaseItem> children = materialList.getChildren();
        // An empty material list returns before reporting its 10 units; only children that are
        // Material have their audit cleared, and other node types are passed over.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (BaseItem baseItem : children) {
            if (baseItem instanceof Material) {
                Material mate = (Material) baseItem;
                mate.setMaterialAudit(null);
            }
        }
        totalSize += 10;
        updateProgress("正在清空审前量价，请等待", 10);
    }


    /**
     * 对一组定额组或者定额的审前量价进行清空
     *
     * @param items 定额组或者定额组成的数组
     */
    public void clearLstOrQuotaAudits(List<BaseItem> items) {
        // Items that are neither Listing nor Quota are filtered out; if none remain, nothing
        // happens and no progress is started, which also keeps the get(0) below from running on
        // empty lists.
        List<Listing> listings = TypeCastUtil.filterAndCastToType(items, Listing.class);
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(items, Quota.class);
        if (listings.isEmpty() && quotas.isEmpty()) {
            return;
        }
        // One progress unit per listing and per quota; this count is separate from totalSize and
        // the 65-unit scheme.
        progressTool.startProgress(listings.size() + quotas.size());
        for (Quota quota : quotas) {
            quota.calcAuditNotify(quota, IMessage.MsgType.UPMSG_TYPE);
            quota.setAudit(null);
            progressTool.updateProgress(1);
        }
        for (Listing listing : listings) {
            // The listing is notified once, and its own quotas are then cleared through
            // clearAudits(Listing) without being notified one by one.
            listing.calcAuditNotify(listing, IMessage.MsgType.UPMSG_TYPE);
            //清空定额组的审前量价
            this.clearAudits(listing);
            progressTool.updateProgress(1);
        }
        // All items are treated as sharing one root, so the project is recalculated only once,
        // reached through the first listing or, when there is none, the first quota; a root that
        // is not a Project gets no recalculation.
        CostItem item = listings.isEmpty() ?
                quotas.get(0) : listings.get(0);
        if (item.getRoot() instanceof Project) {
            ((Project) item.getRoot()).calcAudit();
        }
        progressTool.clearProgress();
    }


    /**
     * 清空子工程的所有审前量价
     *
     * @param project 工程
     * @param subSize 子项预估数量
     */
    private void clearAudits(Project project, int subSize) {
        // subSize is the progress budget for this subtree; this level reports none itself and
        // passes subSize divided by the child count to each SubProject, e.g. 45 over 3 children
        // gives 15 each. Children that are not SubProject still count in the divisor, so their
        // share goes unreported until the top-up.
        if (project == null) {
            return;
        }
        //清空自己的审前量价
        project.setAudit(null);
        //清空当前费用节点包含的成本项的审前量价
        this.clearAudits(project.getCostTabList());
        //SLKC清空审前量价
        this.clearSLKCListingAudits(project.getSlkcListingModels());

        // Cost tables and SLKC listings above are cleared even for a project without children, in
        // which case no budget is passed down and the top-up covers all 45 units.
        if (!project.hasChildren()) {
            return;
        }
        List<BaseItem> baseItems = project.getChildren();
        int size = subSize / baseItems.size();
        for (BaseItem baseItem : baseItems) {
            if (baseItem instanceof SubProject) {
                this.clearAudits((SubProject) baseItem, size);
            }
        }
    }

    private void clearSLKCListingAudits(List<SLKCListing> slkcListingModels) {
        if (CollectionUtil.isEmpty(slkcListingModels)) {
            return;
        }
        for (SLKCListing slkcListingModel : slkcListingModels) {
            slkcListingModel.setAudit(null);
        }
    }

    /**
     * 清空子单项的所有审前量价
     *
     * @param subProject 子单项工程
     * @param subSize    子项预估数量
     */
    private void clearAudits(SubProject subProject, int subSize) {
        if (subProject == null) {
            return;
        }
        //清空自己的审前量价
        subProject.setAudit(null);
        if (!subProject.hasChildren()) {
            return;
        }
        List<BaseItem> baseItems = subProject.getChildren();
        // Same split as the project level: 15 units over 4 unit projects passes 3 to each and
        // drops the remaining 3.
        int size = subSize / baseItems.size();
        for (BaseItem baseItem : baseItems) {
            if (baseItem instanceof UnitProject) {
                this.clearAudits((UnitProject) baseItem, size);
            }
        }
    }

    /**
     * 清空单位工程的所有审前量价
     *
     * @param unitProject 子单位工程
     * @param subSize     子项预估数量
     */
    private void clearAudits(UnitProject unitProject, int subSize) {
        if (unitProject == null) {
            return;
        }
        //清空自己的审前量价
        unitProject.setAudit(null);
        //清空当前费用节点包含的成本项的审前量价
        this.clearAudits(unitProject.getCostTabList());
        // A unit project without children reports nothing, leaving its budget to the final top-up.
        if (!unitProject.hasChildren()) {
            return;
        }
        List<BaseItem> baseItems = unitProject.getChildren();
        int size = subSize / baseItems.size();
        // When the per-child share falls below one unit but there is budget, the unit project
        // reports the whole budget itself and its spec listings get 0; e.g. 3 units over 5 spec
        // listings reports 3 here. Otherwise reporting is left to the spec listings.
        if (size < 1 && subSize >= 1) {
            totalSize += subSize;
            updateProgress("正在清空审前量价，请等待", subSize);
        }
        for (BaseItem baseItem : baseItems) {
            if (baseItem instanceof SpecListing) {
                this.clearAudits((SpecListing) baseItem, size);
            }
        }
    }

    /**
     * 清空形式的所有审前量价
     *
     * @param specListing 形式
     * @param subSize     子项预估数量
     */
    private void clearAudits(SpecListing specListing, int subSize) {
        if (specListing == null) {
            return;
        }
        //清空自己的审前量价
        specListing.setAudit(null);
        // The FBJ table's own audit is cleared directly, and then the table is handed to the
        // matching clearAudits overload for its contents.
        FBJCostTab fbjCostTab = specListing.getFbjCostTab();
        //清空FBJ成本表的审前量价
        if (fbjCostTab != null) {
            fbjCostTab.setAudit(null);
            this.clearAudits(fbjCostTab);
        }
        this.clearAudits(specListing.getCostTabList());
        List<BaseItem> baseItems = specListing.getChildren();
        // 没有子项时不做除法
        int size = (baseItems == null || baseItems.isEmpty()) ? 0 : subSize / baseItems.size();
        if (size < 1 && subSize >= 1) {
            totalSize += subSize;
            updateProgress("正在清空审前量价，请等待", subSize);
        }
        if (baseItems != null) {
            for (BaseItem baseItem : baseItems) {
                // The share is reported for every child, including ones that are neither
                // GrpListing nor StepCost and so are not cleared.
                if (size >= 1) {
                    totalSize += size;
                    updateProgress("正在清空审前量价，请等待", size);
                }
                // 子目组
                if (baseItem instanceof GrpListing) {
                    this.clearAudits((GrpListing) baseItem);
                } else if (baseItem instanceof StepCost) {
                    this.clearAudits((StepCost) baseItem);
                }
            }
        }
        // Extended cost items are cleared to any depth, whereas cost tables are cleared only one
        // level down.
        List<CostItem> extendCosts = specListing.getExtendCosts();
        if (!CollectionUtil.isEmpty(extendCosts)) {
            for (CostItem costItem : extendCosts) {
                this.recurseClean(costItem);
            }
        }
    }

    /**
     * Depth first: the item's audit is cleared before its children's, and only children that are
     * CostItem are followed.
     */
    private void recurseClean(CostItem item) {
        item.setAudit(null);
        if (item.hasChildren()) {
            for (BaseItem baseItem : item.getChildren()) {
                if (baseItem instanceof CostItem) {
                    this.recurseClean((CostItem) baseItem);
                }
            }
        }
    }

    /**
     * 清空子目组的所有审前量价
     *
     * @param grpListing 子目组
     */
    private void clearAudits(GrpListing grpListing) {
        if (grpListing == null) {
            return;
        }
        //清空自己的审前量价
        grpListing.setAudit(null);
        List<BaseItem> baseItems = grpListing.getChildren();
        if (baseItems != null) {
            // Only Listing and Caption children are visited; a listing clears its own audit and
            // those of its direct quotas.
            for (BaseItem baseItem : baseItems) {
                // 定额组
                if (baseItem instanceof Listing) {
                    this.clearAudits((Listing) baseItem);
                } else if (baseItem instanceof Caption) {
                    this.clearAudits((Caption) baseItem);
                }
            }
        }
    }


    /**
     * 清空分步法的所有审前量价
     *
     * @param stepCost 分步法
     */
    private void clearAudits(StepCost stepCost) {
        if (stepCost == null) {
            return;
        }
        // 清空自己的审前量价
        stepCost.setAudit(null);
        // 清空成本项的审前量价
        this.clearAudits((FlatCostTab) stepCost.getCostTab());
        List<BaseItem> baseItems = stepCost.getChildren();
        if (baseItems != null) {
            for (BaseItem baseItem : baseItems) {
                if (baseItem instanceof Listing) {
                    this.clearAudits((Listing) baseItem);
                } else if (baseItem instanceof Caption) {
                    this.clearAudits((Caption) baseItem);
                }
            }
        }
    }


    /**
     * 清空定额组的所有审前量价
     *
     * @param listing 定额组
     */
    private void clearAudits(Listing listing) {
        if (listing == null) {
            return;
        }
        //清空自己的审前量价
        listing.setAudit(null);
        List<BaseItem> baseItems = listing.getChildren();
        if (baseItems != null) {
            // Only direct Quota children are cleared; nothing deeper under a listing is visited.
            for (BaseItem baseItem : baseItems) {
                // 定额
                if (baseItem instanceof Quota) {
                    Quota quota = (Quota) baseItem;
                    quota.setAudit(null);
                }
            }
        }
    }

    /**
     * 清空子目组备注的所有审前量价
     *
     * @param caption 子目组备注
     */
    private void clearAudits(Caption caption) {
        if (caption == null) {
            return;
        }
        //清空备注的审前量价
        caption.setAudit(null);
    }

    /**
     * 清空定额的审前量价
     *
     * @param quota 定额
     */
    private void clearAudits(Quota quota) {
        if (quota == null) {
            return;
        }
        //清空定额的审前量价
        quota.setAudit(null);
    }

    /**
     * 清空成本项的量价
     *
     * @param costTabs 成本项集合
     */
    private void clearAudits(List<CostTab> costTabs) {
        if (costTabs == null) {
            return;
        }
        // A null list is ignored, and tables that are not FlatCostTab are skipped without
        // clearing.
        for (CostTab costTab : costTabs) {
            if (costTab instanceof FlatCostTab) {
                this.clearAudits((FlatCostTab) costTab);
            }
        }
    }

    /**
     * 清空成本项的量价
     *
     * @param flatCostTab 扁平的成本项集合
     */
    private void clearAudits(FlatCostTab flatCostTab) {
        if (flatCostTab == null) {
            return;
        }
        //清空本成本
        flatCostTab.setAudit(null);
        List<BaseItem> baseItems = flatCostTab.getChildren();
        if (baseItems != null) {
            for (BaseItem baseItem : baseItems) {
                // Only direct FlatCalcCostItem children are cleared, one level below the table.
                if (baseItem instanceof FlatCalcCostItem) {
                    //清空成本项下的所有成本项
                    FlatCalcCostItem item = (FlatCalcCostItem) baseItem;
                    item.setAudit(null);
                }
            }
        }
    }

    /**
     * 按成本项模型的类型清空其审前量价
     *
     * @param item 成本项模型
     */
    public void clearAudits(CostItem item) {
        // Dispatches on the runtime type, giving tree levels their own subSize() as the progress
        // budget. No progress is started here, and an item matching none of these types is left
        // unchanged.
        if (item instanceof Project) {
            Project project = (Project) item;
            this.clearAudits(project, project.subSize());
        } else if (item instanceof SubProject) {
            SubProject subProject = (SubProject) item;
            this.clearAudits(subProject, subProject.subSize());
        } else if (item instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) item;
            this.clearAudits(unitProject, unitProject.subSize());
        } else if (item instanceof SpecListing) {
            SpecListing specListing = (SpecListing) item;
            this.clearAudits(specListing, specListing.subSize());
        } else if (item instanceof Listing) {
            Listing listing = (Listing) item;
            this.clearAudits(listing);
        } else if (item instanceof Caption) {
            Caption caption = (Caption) item;
            this.clearAudits(caption);
        } else if (item instanceof Quota) {
            Quota quota = (Quota) item;
            this.clearAudits(quota);
        }
    }


    /**
     * Each report first names the subtask and then advances the bar by updateSize units.
     */
    private void updateProgress(String taskName, int updateSize) {
        progressTool.startSubTask(taskName);
        progressTool.updateProgress(updateSize);
    }
}
