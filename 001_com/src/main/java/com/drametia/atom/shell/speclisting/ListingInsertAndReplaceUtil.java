/*
 * Creates and rewrites rows of a project's cost tree: bill listings, quota rows under them, and
 * captions. The rows are built from items picked in a dialog, from codes typed into a grid, or
 * from materials. Dialog and input entry points first work out the target item, insert index and
 * level from the clicked grid object, then attach the new item to the tree. They then fill it from
 * listing or quota library queries, generate quota content, and recalculate quantities or the
 * project. Two static services are shared, and most checks read the active project's QuotaHelper.
 * The unused-library usage counter is incremented by canAssembleQuota and canInsertQuota and
 * decremented by clearOldQuotaInfo. A new item is attached before it is filled, because the fill
 * steps reach the Project through getRoot().
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.atom.shell.falleffective.FallEffectOperator;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quotaconv.CloudListingQuotaOperateUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.CloudQuotaModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

public class ListingInsertAndReplaceUtil {
    /**
     * Built once when the class loads; it serves every listing detail, feature (character) and
     * chapter query in this class.
     */
    private static IListingService listingService = ServiceFactory
            .createService(IListingService.class);

    /**
     * Serves the quota detail lookups by spec code and quota code, including the fallback lookups
     * in the "User" library.
     */
    private static IQuotaService quotaService = ServiceFactory
            .createService(IQuotaService.class);

    /**
     * Overwrites an existing, attached listing with the library entry in the model. With automatic
     * listing codes, the old sub code is recycled first. A new one is then requested from the
     * project's sub-code creator for the new code, so setCode must come before getListingSubCode.
     * Quantity and project totals are recalculated before features and work contents are reloaded.
     * Those reloads read the listing def and inner code set here, so this order matters.
     */
    public static void updateListing(Listing listing, ListingDataModel listingDataModel, Project root) {
        if (CostItemUtil.isAutoListingCode()) {
            listing.recyleListingSubCode();
            listing.setCode(listingDataModel.getNumber());
            listing.setSubCode(root.getListingSubCodeCreator().getListingSubCode(listing.getCode()));
        } else {
            listing.setCode(listingDataModel.getNumber());
        }
        listing.setInnerCode(listingDataModel.getInerCode());
        listing.setName(listingDataModel.getName());
        String unit = listingDataModel.getUnit();
        listing.setCalcUnit(unit);
        // 多单位清单时，系统单位也同步改变
        if (ListingUtil.isMultiUnit(listingDataModel)) {
            listing.setSysUnit(unit);
        }
        // 有清单编号时才更新清单库
        if (!StringUtil.isStringEmptyOrNull(listingDataModel.getNumber())) {
            listing.setListingDef(listingDataModel.getListingDef());
        }
        // Data copied from a library model no longer counts as enterprise data.
        listing.setEnterpriseData(false);

        // The listing quantity is recalculated first and then the whole project, so totals follow
        // the new unit before the listing's text fields are refreshed.
        listing.recalcQty();
        ((Project) listing.getRoot()).calc();
        updateListingFeatureList(listing);
        updateListingWorkContents(listing, listingDataModel);
    }

    private static String getListingDBCode() {
        return ProjectHelperManager.getListingDBDef().getListingDBDef();
    }

    /**
     * Copies the model's work contents onto the listing, keeping only the text of each tuple. When
     * the model carries none but the listing has a library def, the detail is queried again by def
     * and inner code, because the model may be incomplete. If that still yields nothing, the
     * listing's current work contents are left as they were.
     */
    private static void updateListingWorkContents(Listing listing, ListingDataModel listingDataModel) {
        // 如果有工作内容,则拷贝进工作内容。(应该不会清空工作内容列表)
        Tuples<String, Integer> works = listingDataModel.getListingWorkContentTuples();

        String listingDef = listing.getListingDef();
        if (CollectionUtil.isTuplesEmpty(works) && !StringUtil.isEmpty(listingDef)) {
            // 有可能是 数据不全，重新获取一次
            ListingDataModel listModelWithDetail = listingService.queryListingDetail(listing.getListingDef(),
                listingDataModel.getInerCode());
            // A null detail keeps the original empty tuples, so the block below is skipped and
            // nothing is overwritten.
            if (listModelWithDetail != null) {
                works = listModelWithDetail.getListingWorkContentTuples();
            }

        }
        if (!CollectionUtil.isTuplesEmpty(works)) {
            List<String> workCont = new ArrayList<String>();
            // The raw iterator is cast back to Tuple; only the String on the left is kept and the
            // Integer on the right is dropped.
            for (Iterator iterator = works.iterator(); iterator.hasNext();) {
                Tuple<String, Integer> work = (Tuple<String, Integer>) iterator.next();
                workCont.add(work.left());
            }
            listing.setWorkContents(workCont);
        }
    }

    /**
     * Rebuilds the listing's feature list from the listing library's character data, keyed by
     * listing def and inner code. When there is no def, it returns before touching anything, so
     * the current features stay. Otherwise both the list and the features value are cleared first,
     * so an empty query leaves the listing with no features at all. The contain flag follows the
     * feature edit mode, and only standard mode regenerates the features value.
     */
    public static void updateListingFeatureList(Listing listing) {
        String listingDef = listing.getListingDef();
        if (StringUtil.isEmpty(listingDef)) {
            return;
        }
        List<CharacterDataModel> charList = listingService.getCharacterData(listingDef, listing.getInnerCode());
        // Clearing happens after the query but before the empty check, so stale features never
        // survive a reload, even when the library returns nothing.
        listing.setFeatureList(null);
        listing.setFeatures(null);
        if (null == charList || charList.isEmpty()) {
            return;
        }

        List<ListingFeature> feaList = new ArrayList<ListingFeature>();
        for (CharacterDataModel charDM : charList) {
            ListingFeature lf = new ListingFeature();
            lf.setCode(charDM.getCode());
            lf.setName(charDM.getName());
            // In standard mode every feature starts as included; in the other mode each one starts
            // excluded.
            if (listing.isFeatureStandardModel()) {
                lf.setContain(true);
            } else {
                lf.setContain(false);
            }
            feaList.add(lf);
        }

        listing.setFeatureList(feaList);
        if (listing.isFeatureStandardModel() == true) {
            updateFeature(listing);
        }
    }

    /**
     * Turns the current feature list into the listing's numbered features value through
     * ListingFeatureTableGenerateUtil. featureList must already be set, as
     * updateListingFeatureList does just before the call.
     */
    private static void updateFeature(Listing listing) {
        ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
        listing.setFeatures(listingFeatureUtil.getFeatureWithNumber(listing.getFeatureList()));
    }

    /**
     * Makes a quota's quantity expression follow its owning listing. Nothing changes when the
     * quota is null, is not directly under a Listing in a Project, the project uses quota pricing,
     * or UnitSyncUtil finds the units incompatible. The listing-to-quota ratio converts the
     * listing quantity into the quota unit. Two global settings choose between referencing the
     * "QDL" token and copying the listing's expression text; with neither set, the quota is left
     * alone.
     */
    public static void syncQuotaQty(Quota quota) {
        if (quota == null) {
            return;
        }
        IBaseItem root = quota.getRoot();
        if (root instanceof Project && quota.getOwner() instanceof Listing) {
            Project project = (Project) root;
            Listing listing = (Listing) quota.getOwner();
            if (project.isQuotaPricingType()) {
                return;
            }
            if (UnitSyncUtil.isSameUnit(listing, quota) == false) {
                return; // 兼容单位不同无需同步数据
            }

            // Example: a ratio of 1.0 gives the expression "QDL", while a ratio of 0.01 gives
            // "QDL*0.01". The Double is appended through string concatenation, so 10 appears as
            // "10.0".
            Double lAndQRatio = UnitSyncUtil.getQuotaUnderListingRatio(listing, quota);
            QtyExpression expression = new QtyExpression();
            if (CostItemUtil.isQdlWithSameUnit()) {
                // 根据清单兼容单位计算折算系数
                if (NumberUtil.sameDouble(1.0, lAndQRatio)) {
                    expression.setQtyExpr("QDL");
                } else {
                    expression.setQtyExpr("QDL*" + lAndQRatio);
                }
                expression.setName("引用清单工程量"); //$NON-NLS-1$
                expression.setSum("1"); //$NON-NLS-1$
                quota.setQtyExpr(expression);

            } else if (CostItemUtil.isQdzWithSameUnit()) {
                // 同步清单工程量
                if (NumberUtil.sameDouble(1.0, lAndQRatio)) {
                    // Example: listing expression "2*3" with ratio 10.0 becomes "2*3*10.0". Unlike
                    // the "QDL" branch, no expression name is set here.
                    expression.setQtyExpr(listing.getQtyExprStr());
                } else {
                    expression.setQtyExpr(listing.getQtyExprStr() + "*" + lAndQRatio);
                }
                expression.setSum("1");
                quota.setQtyExpr(expression);
            }

        }
    }

    /**
     * Copies a library quota model onto a quota. An empty number marks a supplementary item: only
     * code and name are copied and the method returns, so unit, work code, def and inner code keep
     * their old values. Code and name are overwritten only when the model has a spec. The unit,
     * work code, def and inner code below are written for every non-empty number.
     */
    private static void updateQuota(Quota quota, QuotaDataModel quotaDataModel) {
        if (quotaDataModel.getNumber().equals("")) {// 补充子目
            String qCode = quotaDataModel.getNumber();
            String qName = quotaDataModel.getName();
            quota.setCode(qCode);
            quota.setName(qName);
            return;
        }
        // 加子目加的是系统定额
        if (quotaDataModel.getSpec() != null && quotaDataModel.getSpec().length() > 0) {
            String qCode = quotaDataModel.getNumber();
            String qName = quotaDataModel.getName();
            // 如果查到了定额库则需要判断是否碎石
            if (isSysQuota(quotaDataModel.getSpec())) {
                // A trailing L (either case) on a system-library code marks the gravel variant.
                // Example: "2-15L" becomes "2-15", and the first "砾石" in the name becomes "碎石".
                if (qCode != null && qCode.toUpperCase().lastIndexOf("L") == qCode.length() - 1) {
                    qCode = qCode.substring(0, qCode.length() - 1);
                    // 碎石名称处理
                    qName = qName.replaceFirst("砾石", "碎石");
                }
            }

            quota.setCode(qCode);
            quota.setName(qName);
        }
        // 单位,工作内容
        quota.setCalcUnit(quotaDataModel.getUnit());
        quota.setWorkCode(quotaDataModel.getWorkCode());
        // 设置定额库
        quota.setQuotaDef(quotaDataModel.getSpec());
        // 设置定额内码
        quota.setInnerCode(quotaDataModel.getInnerCode());

        quota.setEnterpriseData(false);
    }

    /**
     * Copies a whole quota through assign and reruns its adjustments. A BusinessException from
     * doAdjust is only printed; the method carries on, so fall effects are still redone for this
     * one quota.
     */
    private static void updateQuota(Quota quota, Quota replaceQuota) {
        quota.assign(replaceQuota);
        try {
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        // 修改定额后需要重算量影响
        FallEffectOperator.redoFallEffect(CollectionUtil.createList(quota));
    }

    /**
     * Treats any non-empty library def as a system library, except "user" in any letter case and
     * the cloud quota library name. Example: "USER" gives false, null gives false, and any other
     * def gives true.
     */
    public static boolean isSysQuota(String quotaDef) {
        if (StringUtil.isStringEmptyOrNull(quotaDef)) {
            return false;
        }

        // 用户定额库的标识
        if ("user".equalsIgnoreCase(quotaDef)) {
            return false;
        }

        if (StringUtil.sameStr("云定额库", quotaDef)) {
            return false;
        }

        return true;
    }

    /**
     * Turns the quota into a material-based row: code, name and unit come from the material, while
     * work code and quota def are emptied. The quantity is then synced with the owning listing.
     */
    private static void updateQuotaByMaterial(Quota quota, Material material) {
        quota.setCode(material.getMateCode());
        quota.setName(material.getName());
        quota.setCalcUnit(material.getCalcUnit());
        quota.setWorkCode("");
        quota.setQuotaDef("");
        syncQuotaQty(quota);
    }

    /**
     * Same as updateQuotaByMaterial, but reads the code, name and unit from a MaterialDataModel.
     */
    private static void updateQuotaByMaterialDataModel(Quota quota, MaterialDataModel materialDataModel) {
        quota.setCode(materialDataModel.getMateNumber());
        quota.setName(materialDataModel.getName());
        quota.setCalcUnit(materialDataModel.getUnit());
        quota.setWorkCode("");
        quota.setQuotaDef("");
        syncQuotaQty(quota);
    }

    /**
     * Strips a quota of everything tied to its old library item before new content is written. The
     * active project's unused-library usage count is decremented first, as the counterpart of the
     * increment in canAssembleQuota and canInsertQuota. Then reference and main-quota links are
     * removed, fall-effect and adjustment data are dropped, auto sum is switched off, and memo and
     * contents are cleared. The replace paths call this before updateQuota, so old links do not
     * carry over.
     */
    public static void clearOldQuotaInfo(Quota quota) {
        // 把失效定额统计的引用数-1
        processunVailabelQD(quota);
        // 清除所有的引用定额
        quota.unlinkAllRefQuotas();
        quota.unlinkHNTRefQuotas();
        // 清除与主定额的关联
        quota.unlinkAllMainQuotas();
        // 清除所有的影响相关
        quota.setFallEffectList(null);
        quota.setFallEffectChapter(null);
        quota.setFallEffectOptions(null);
        quota.setQuotaAdjustList(null);
        quota.setQuotaCoefAdjust(null);
        quota.setAutoSum(false);

        quota.clearMemoto();
        quota.clear();
    }

    /**
     * Uses the active project rather than the quota's own root, so it relies on an active project
     * being open and holding this quota.
     */
    private static void processunVailabelQD(Quota quota) {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        QuotaHelper quotaHelper = project.getQuotaHelper();
        quotaHelper.decUnuseQuotaDBUsage(quota);
    }

    /**
     * Places a dialog selection after the clicked grid object. The target comes from
     * getTargetPosition, and null stops the method. Listings go to the end of the clicked block at
     * a computed level. Quota and material models pass index -1. A caption goes right after a
     * clicked caption and its related children, and cloud quota models are checked against the
     * quota limit first. Unknown model types return null.
     */
    public static CostItem addDataViaDialog(Object data, Object dataModel) {
        BaseItem position = getTargetPosition(data, dataModel);
        if (position == null) {
            return null;
        }

        CostItem result = null;
        if (dataModel instanceof ListingDataModel) {
            // Position and level are worked out from the clicked object, not from the target
            // returned above.
            int pos = getInsertListingPos(data);
            int level = getAddListingLevel(data);
            result = insertListing(position, (ListingDataModel) dataModel, pos, level);
        } else if (dataModel instanceof QuotaDataModel) {
            result = insertQuota(position, (QuotaDataModel) dataModel, -1);
        } else if (dataModel instanceof Material) {
            result = insertQuota(position, (Material) dataModel, -1);
        } else if (dataModel instanceof MaterialDataModel) {
            result = insertQuota(position, (MaterialDataModel) dataModel, -1);
        } else if (dataModel instanceof Caption) {
            int index = -1;
            if (position instanceof Caption) {
                BaseItem parent = (BaseItem) position.getOwner();
                // Example: a caption at index 4 with 3 related children gives 5 + 3 = 8, the slot
                // just past the caption's block.
                index = parent.indexOf(position) + 1;
                List<BaseItem> relatedChildren = position.getRelatedChildren();
                if (!CollectionUtil.isEmpty(relatedChildren)) {
                    index += relatedChildren.size();
                }
            }
            result = insertCaption(position, (Caption) dataModel, index);
        } else if (dataModel instanceof CloudQuotaModel) {
            CloudQuotaModel quotaModel = (CloudQuotaModel) dataModel;
            // Only cloud models are limit-checked here; the QuotaDataModel and Material
            // insertQuota overloads run their own canAddQuota check.
            if (!canAddQuota(quotaModel.getNumber())) {
                return null;
            }
            result = CloudListingQuotaOperateUtil.insertQuota(position, (CloudQuotaModel) dataModel, -1);
        }
        return result;

    }

    /**
     * Level for a listing appended after the clicked object. A creator reports its own level; a
     * caption gives one level deeper (level 2 gives 3); a listing gives its own level. A quota, or
     * a quota creator under a listing, gives the owning listing's level. Anything else gives 1.
     * Compare getInsertListingLevel, which keeps a caption's own level.
     */
    public static int getAddListingLevel(Object data) {
        if (data instanceof ListingUnderCaptionGridItemCreator) {
            return ((ListingUnderCaptionGridItemCreator) data).getLevel();
        }
        if (data instanceof Caption) {
            return ((Caption) data).getLevel() + 1;
        }
        if (data instanceof Listing) {
            return ((Listing) data).getLevel();
        }

        if (data instanceof Quota) {
            IBaseItem owner = ((Quota) data).getOwner();
            if (owner instanceof IBaseItemLevelProvider) {
                return ((IBaseItemLevelProvider) owner).getLevel();
            }
        } else if (data instanceof GridItemCreator) {
            GridItemCreator gridItemCreator = (GridItemCreator) data;
            if (gridItemCreator.getCreateType() == Quota.class && gridItemCreator.getOwner() instanceof Listing) {
                Listing listing = (Listing) gridItemCreator.getOwner();
                return listing.getLevel();
            }
        }

        return 1;
    }

    /**
     * Finds the index just past the clicked item's block among its owner's children. It scans
     * forward from the item and returns the first level-bearing sibling whose level is not deeper
     * than the item's. Example: a level-2 listing at index 3 followed by level-3 items at 4 and 5
     * and a level-2 item at 6 gives 6. Siblings without a level are skipped, and -1 is returned
     * when the scan finds no such sibling or the item has no level.
     */
    private static int getInsertListingPos(Object data) {
        if (data instanceof ListingUnderCaptionGridItemCreator) {
            return ((ListingUnderCaptionGridItemCreator) data).getInsertListingPos();
        }
        BaseItem baseItem = null;
        if ((data instanceof Listing) || (data instanceof Caption)) {
            baseItem = (BaseItem) data;
        } else if (data instanceof Quota) {
            baseItem = (BaseItem) ((Quota) data).getOwner();
        } else if (data instanceof GridItemCreator) {
            baseItem = ((GridItemCreator) data).getOwner();
        }
        if (baseItem == null) {
            return -1;
        }
        // The owner lookup runs before the level check, so the item must already be attached to an
        // owner.
        BaseItem owner = (BaseItem) baseItem.getOwner();
        int pos = owner.indexOf(baseItem);

        if (!(baseItem instanceof IBaseItemLevelProvider)) {
            return -1;
        }
        IBaseItemLevelProvider lItem = (IBaseItemLevelProvider) baseItem;
        for (int i = pos + 1; i < owner.subSize(); i++) {
            BaseItem item = owner.getItem(i);
            if (item instanceof IBaseItemLevelProvider) {
                IBaseItemLevelProvider curItem = (IBaseItemLevelProvider) item;
                // Both branches return i, so in effect the test is level less than or equal to the
                // clicked item's level.
                if (curItem.getLevel() < lItem.getLevel()) {
                    return i;
                } else if (curItem.getLevel() == lItem.getLevel()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Creates a listing at the given level and takes its feature edit mode from the global
     * "STANDARD" setting. Its place depends on the target: inside a GrpListing or StepCost, beside
     * a listing in that listing's owner, or beside a quota's listing in the listing's owner. Other
     * targets return null before anything is attached. The listing must be attached before getRoot
     * is cast to Project and passed to updateListing.
     */
    public static Listing insertListing(BaseItem target, ListingDataModel listingDataModel, int index, int level) {

        Listing listing = new Listing();

        listing.setLevel(level);

        boolean isFeatureStandardModel = "STANDARD".equals(GlobalParamsUtils.getListingFeatureEditStyle());
        listing.setFeatureStandardModel(isFeatureStandardModel);

        if (target instanceof GrpListing || target instanceof StepCost) {
            target.insert(index, listing);
        } else if (target instanceof Listing) {
            ((BaseItem) target.getOwner()).insert(index, listing);
        } else if (target instanceof Quota) {
            ((BaseItem) target.getOwner().getOwner()).insert(index, listing);
        } else {
            return null;
        }
        Project project = (Project) listing.getRoot();
        updateListing(listing, listingDataModel, project);

        ListingCalTypeOperator listingCalTypeOperator = new ListingCalTypeOperator();
        CalcType calcType = listingCalTypeOperator.getCalcType(project);
        // When the operator yields no calc type for the project, the listing falls back to
        // TOTAL_PRICE.
        listing.setCalcType(calcType == null ? CalcType.TOTAL_PRICE : calcType);

        listing.calcNotify(listing, IMessage.MsgType.UPMSG_TYPE);
        // This runs after updateListing and calcNotify and before project.calc, so the fixed
        // quantity under a StepCost is part of the final totals.
        if (listing.getOwner() instanceof StepCost) { // 措施项下的清单工程量直接设为1
            listing.setQtyExpr("1.0"); //$NON-NLS-1$
        }
        project.calc();

        // 展开清单
        listing.expand(false);
        return listing;
    }

    // 标题下面为空时，需要先插入一个默认清单
    private static Listing insertQuotaPrinceDefListing(Caption caption) {
        // The listing goes through addDataViaDialog with the caption as the clicked data.
        // getTargetPosition therefore places it in the caption's owner, at getInsertListingPos and
        // one level below the caption.
        ListingDataModel dataModel = new ListingDataModel();
        dataModel.setName("定额计价清单");
        dataModel.setNumber("CTQ");
        return (Listing) addDataViaDialog(caption, dataModel);
    }

    /**
     * Checks the project's quota count limit for a non-blank number before inserting;
     * forceInsertQuota skips that check.
     */
    public static Quota insertQuota(BaseItem position, QuotaDataModel quotaDataModel, int index) {
        if (!canAddQuota(quotaDataModel.getNumber())) {
            return null;
        }

        return forceInsertQuota(position, quotaDataModel, index);
    }

    /**
     * Attaches a new quota: it is appended to a listing, inserted at index in a quota's owner, or
     * put under a caption. For a caption it goes into the first direct child that is a Listing. If
     * the caption has no direct children, a default listing is created for it first. If the
     * children include no listing, the method returns null. The quota is then filled either from
     * the library model or as a supplementary item.
     */
    public static Quota forceInsertQuota(BaseItem position, QuotaDataModel quotaDataModel, int index) {
        Quota quota = new Quota();
        if (position instanceof Listing) {
            position.add(quota);
        } else if (position instanceof Quota) {
            ((BaseItem) position.getOwner()).insert(index, quota);
        } else if (position instanceof Caption) {
            Caption caption = (Caption) position;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren)) {
                Listing innerListing = null;
                for (BaseItem baseItem : directChildren) {
                    if (baseItem instanceof Listing) {
                        innerListing = (Listing) baseItem;
                        break;
                    }
                }
                if (innerListing == null) {
                    return null;
                } else {
                    position = innerListing;
                    position.add(quota);
                }
            } else {
                position = insertQuotaPrinceDefListing(caption);
                position.add(quota);
            }
        } else {
            return null;
        }
        Project project = (Project) quota.getRoot();
        // canAssembleQuota increments the usage count for the model's spec as a side effect, so it
        // is called once and its result reused for both checks below.
        boolean canAssembleQuota = canAssembleQuota(project, quotaDataModel);

        if (!canAssembleQuota) {
            notifyAddUnuseQuota(quotaDataModel);
        }
        // A spec the project may not use, or a blank number, gives a supplementary quota that
        // keeps the model's number. Its quantity is forced to "0" and the project is recalculated.
        if (!canAssembleQuota || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {
            fillBCQuota(quotaDataModel.getNumber(), quota);
            quota.setQty("0");
            project.calc();
        } else {
            // In the library path the order is: copy fields, generate content from the code, apply
            // the stone type rule, then sync quantity with the listing.
            updateQuota(quota, quotaDataModel);
            // 根据定额号找到内容
            QuotaContentGenerator.generateQuotaContent(quota, false);
            // 做双碎石规则
            StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);

            syncQuotaQty(quota);
        }
        return quota;
    }

    /**
     * Reads the spec from the model and shows the same notice as the String overload.
     */
    private static void notifyAddUnuseQuota(QuotaDataModel quotaDataModel) {
        // 说明该专业未购买
        String spec = quotaDataModel.getSpec();
        notifyAddUnuseQuota(spec);
    }

    /**
     * Shows an INFO notification on the active shell with the library's short name from
     * QuotaDefSingleton. That name is passed to String.format twice.
     */
    private static void notifyAddUnuseQuota(String spec) {
        String shortName = QuotaDefSingleton.getQuotaDBName(spec);

        String msg = "　　由于您未购买专业【%s】，当前工程中已经达到了免费20条定额的上限，当继续添加的定额识别为补充定额。 如果您希望继续使用，请联系销售人员购买！";

        msg = String.format(msg, shortName, shortName);
        Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, "提示", msg);
    }

    /**
     * Inserts a quota built from a Material, with the same placement rules as forceInsertQuota,
     * after a limit check on the material code. Fields and content come from the material, and the
     * stone type rule runs. No quantity reset or project recalculation happens here.
     */
    private static Quota insertQuota(BaseItem position, Material material, int index) {
        if (!canAddQuota(material.getCode())) {
            return null;
        }

        Quota quota = new Quota();
        if (position instanceof Listing) {
            position.add(quota);
        } else if (position instanceof Quota) {
            ((BaseItem) position.getOwner()).insert(index, quota);
        } else if (position instanceof Caption) {
            Caption caption = (Caption) position;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren)) {
                Listing innerListing = null;
                for (BaseItem baseItem : directChildren) {
                    if (baseItem instanceof Listing) {
                        innerListing = (Listing) baseItem;
                        break;
                    }
                }
                if (innerListing == null) {
                    return null;
                } else {
                    position = innerListing;
                    position.add(quota);
                }
            } else {
                position = insertQuotaPrinceDefListing(caption);
                position.add(quota);
            }
        } else {
            return null;
        }
        updateQuotaByMaterial(quota, material);

        QuotaContentGenerator.generateQuotaContentByMaterial(quota, material);

        StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);

        return quota;
    }

    /**
     * Inserts a quota built from a MaterialDataModel, with the same placement rules and a limit
     * check on the model number. ExternalMateAddUtil first tries to add the model to the material
     * list under the position. When that gives null, content is generated from the model and the
     * resulting Material is used instead. The quota is then assembled in its Project, and GJ
     * materials get their market price recalculated.
     */
    private static Quota insertQuota(BaseItem position, MaterialDataModel materialDataModel, int index) {
        if (!canAddQuota(materialDataModel.getNumber())) {
            return null;
        }

        Quota quota = new Quota();
        if (position instanceof Listing) {
            position.add(quota);
        } else if (position instanceof Quota) {
            ((BaseItem) position.getOwner()).insert(index, quota);
        } else if (position instanceof Caption) {
            Caption caption = (Caption) position;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren)) {
                Listing innerListing = null;
                for (BaseItem baseItem : directChildren) {
                    if (baseItem instanceof Listing) {
                        innerListing = (Listing) baseItem;
                        break;
                    }
                }
                if (innerListing == null) {
                    return null;
                } else {
                    position = innerListing;
                    position.add(quota);
                }
            } else {
                position = insertQuotaPrinceDefListing(caption);
                position.add(quota);
            }
        } else {
            return null;
        }

        updateQuotaByMaterialDataModel(quota, materialDataModel);
        // In the caption branch, position was reassigned to the listing that received the quota,
        // so the material is pre-added there.
        Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(position, materialDataModel);

        if (preAddMate == null) {
            preAddMate = QuotaContentGenerator.generateQuotaContentByMaterialDataModel(quota, materialDataModel);
        } else {
            QuotaContentGenerator.generateQuotaContentByMaterial(quota, preAddMate);
        }

        IBaseItem root = quota.getRoot();
        if (root instanceof Project) {
            QuotaContentGenerator.assembleQuota(quota, (Project) root);
            if (MaterialUtil.isGJMaterial(preAddMate)) {
                preAddMate.calcMarketPrice();
            }
        }

        StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);

        return quota;
    }

    /**
     * Picks the item that new data is attached to. A listing model on a caption targets the
     * caption's owner, and a caption model on a quota targets the quota's listing. A creator
     * targets its owner, and any other BaseItem targets itself. Everything else gives null.
     */
    public static BaseItem getTargetPosition(Object data, Object dataModel) {
        BaseItem position = null;
        if (data instanceof Caption && dataModel instanceof ListingDataModel) {
            return (BaseItem) ((Caption) data).getOwner();
        } else if (data instanceof Quota && dataModel instanceof Caption) {
            return (BaseItem) ((Quota) data).getOwner();
        }

        if (data instanceof GridItemCreator) {
            position = ((GridItemCreator) data).getOwner();
        } else if (data instanceof BaseItem) {
            position = (BaseItem) data;
        }
        return position;
    }

    /**
     * Index in the target's children where insertDataViaDialog puts the new item. Listing and
     * caption models take the clicked listing's own index, or the index of a clicked quota's
     * listing. Other models on a quota take the quota's own index. Example: clicking a listing at
     * index 5 with a listing model returns 5. Unmatched combinations return -1.
     */
    public static int getInsertIndex(Object data, Object dataModel) {
        if (data instanceof ListingUnderCaptionGridItemCreator) {
            if (dataModel instanceof ListingDataModel || dataModel instanceof Caption) {
                return ((ListingUnderCaptionGridItemCreator) data).getInsertListingPos();
            }
        }
        if (data instanceof GridItemCreator) {
            GridItemCreator creator = (GridItemCreator) data;
            if (creator.getCreateType() == Quota.class) {
                if (dataModel instanceof ListingDataModel) {
                    BaseItem listing = creator.getOwner();
                    // For a quota creator, the listing that owns the creator is located in its own
                    // owner.
                    return ((BaseItem) listing.getOwner()).indexOf(listing);
                } else if (dataModel instanceof Caption) {
                    return getInsertCaptionIndexQuotaCreator(creator);
                }
            }
        } else if (data instanceof Listing) {
            if (dataModel instanceof ListingDataModel || dataModel instanceof Caption) {
                Listing listing = (Listing) data;
                return ((BaseItem) listing.getOwner()).indexOf(listing);
            }
        } else if (data instanceof Quota && dataModel instanceof ListingDataModel) {
            Quota quota = (Quota) data;
            return ((BaseItem) quota.getOwner().getOwner()).indexOf((BaseItem) quota.getOwner());
        } else if (data instanceof Quota) {
            Quota quota = (Quota) data;

            // A caption model from a quota uses the index of the quota's listing; a quota without
            // an owner falls through to -1.
            if (dataModel instanceof Caption) {
                BaseItem listing = (BaseItem) quota.getOwner();
                if (listing != null) {
                    BaseItem owner = (BaseItem) listing.getOwner();
                    return owner.indexOf(listing);
                }
            } else {
                return ((BaseItem) quota.getOwner()).indexOf(quota);
            }
        } else if (data instanceof Caption) {
            return ((BaseItem) ((Caption) data).getOwner()).indexOf((BaseItem) data);
        }
        return -1;
    }

    /**
     * Index for a caption added from a quota creator. Outside quota pricing it is simply the
     * listing's index. With quota pricing, the caption goes before the next caption after the
     * listing's own caption. When there is no next caption, the caption owner's items are scanned
     * for the first caption of a shallower level. Example: own caption at level 2 and index 3,
     * with a level-1 caption at index 9, gives 9. A listing without an own caption gives -1.
     */
    private static int getInsertCaptionIndexQuotaCreator(GridItemCreator creator) {
        BaseItem listing = creator.getOwner();
        BaseItem owner = (BaseItem) listing.getOwner();
        if (!CostItemUtil.isQuotaPricingType(listing)) {
            return owner.indexOf(listing);
        }
        Caption caption = ((Listing) listing).getOwnCaption();
        if (caption == null) {
            return -1;
        }
        Caption nextCaption = caption.getNextCaption();
        if (nextCaption == null) {
            int indexOf;
            BaseItem cOwner = (BaseItem) caption.getOwner();
            for (indexOf = cOwner.indexOf(caption) + 1; indexOf < cOwner.subSize(); indexOf++) {
                BaseItem sItem = cOwner.getItem(indexOf);
                if (sItem instanceof Caption && ((Caption) sItem).getLevel() < caption.getLevel()) {
                    return indexOf;
                }
            }
            return -1;
        } else {
            // The next caption's index is looked up in the listing's owner, not in the caption's
            // owner.
            return owner.indexOf(nextCaption);
        }
    }

    /**
     * Inserts a dialog selection at the clicked spot rather than after it. It uses getInsertIndex
     * for every model type and getInsertListingLevel for listings. Captions are placed from the
     * clicked data itself, and cloud quota models are limit-checked first.
     */
    public static CostItem insertDataViaDialog(Object data, Object dataModel) {
        BaseItem position = getTargetPosition(data, dataModel);
        if (position == null) {
            return null;
        }
        int index = getInsertIndex(data, dataModel);
        CostItem result = null;
        if (dataModel instanceof ListingDataModel) {
            int level = getInsertListingLevel(data);
            result = insertListing(position, (ListingDataModel) dataModel, index, level);
        } else if (dataModel instanceof QuotaDataModel) {
            result = insertQuota(position, (QuotaDataModel) dataModel, index);
        } else if (dataModel instanceof Material) {
            result = insertQuota(position, (Material) dataModel, index);
        } else if (dataModel instanceof MaterialDataModel) {
            result = insertQuota(position, (MaterialDataModel) dataModel, index);
        } else if (dataModel instanceof Caption) {
            result = insertCaption(data, (Caption) dataModel, index);
        } else if (dataModel instanceof CloudQuotaModel) {
            CloudQuotaModel quotaModel = (CloudQuotaModel) dataModel;
            if (!canAddQuota(quotaModel.getNumber())) {
                return null;
            }
            result = CloudListingQuotaOperateUtil.insertQuota(position, (CloudQuotaModel) dataModel, index);
        }

        return result;
    }

    /**
     * Level for a listing inserted at the clicked spot. It keeps a caption's own level, lifting 0
     * to 1, and a listing's own level. A quota, or any creator whose owner has a level, gives the
     * owner's level. Otherwise it gives 1.
     */
    public static int getInsertListingLevel(Object data) {
        if (data instanceof ListingUnderCaptionGridItemCreator) {
            return ((ListingUnderCaptionGridItemCreator) data).getLevel();
        }
        if (data instanceof Caption) {
            int level = ((Caption) data).getLevel();
            if (level == 0) {
                level = 1;
            }
            return level;
        }
        if (data instanceof Listing) {
            return ((Listing) data).getLevel();
        }

        if (data instanceof Quota) {
            IBaseItem owner = ((Quota) data).getOwner();
            if (owner instanceof IBaseItemLevelProvider) {
                return ((IBaseItemLevelProvider) owner).getLevel();
            }
        } else if (data instanceof GridItemCreator) {
            BaseItem owner = ((GridItemCreator) data).getOwner();
            if (owner instanceof IBaseItemLevelProvider) {
                return ((IBaseItemLevelProvider) owner).getLevel();
            }
        }

        return 1;
    }

    /**
     * Inserts the caption object passed in, not a copy. For a creator it goes into the creator's
     * owner, or the owner's owner for quota creators, and returns at once with no default listing
     * and no expand. Otherwise it goes into a GrpListing or StepCost itself, beside a caption or
     * listing in their owner, or beside a quota's listing. Other positions give null.
     */
    private static CostItem insertCaption(Object position, Caption dataModel, int index) {
        Caption caption = dataModel;
        BaseItem target = null;
        if (position instanceof GridItemCreator) {
            GridItemCreator creator = ((GridItemCreator) position);
            target = creator.getOwner();
            if (creator.getCreateType() == Quota.class) {
                target = (BaseItem) target.getOwner();
            }
            target.insert(index, caption);
            return caption;
        }
        target = (BaseItem) position;
        if (position instanceof GrpListing || position instanceof StepCost) {
            target.insert(index, caption);
        } else if (position instanceof Caption || position instanceof Listing) {
            target = (BaseItem) target.getOwner();
            target.insert(index, caption);
        } else if (position instanceof Quota) {
            target = (BaseItem) target.getOwner();
            if (target != null) {
                target = (BaseItem) target.getOwner();
                target.insert(index, caption);
            }
        } else {
            return null;
        }

        // The check uses the container the caption went into; only a level-0 caption in a
        // quota-priced unit cost gets the default listing.
        if (target != null && CostItemUtil.isQuotaPricingType(target) && CostItemUtil.isUnitCost(target)
            && caption.getLevel() == 0) {
            // 定额计价下插入第一级标题时，需要同步插入默认清单
            QuotaCalcTypeListingUtil.insertDefaultListing(caption);
        }

        caption.expand(false);
        return caption;
    }

    /**
     * Replaces the clicked item with a dialog selection, or inserts when replacing makes no sense.
     * Creators and quota-type models on a listing are inserted through insertDataViaDialog. A
     * listing model on a listing clears the sub code so updateListing assigns a new one. On a
     * quota, a listing model rewrites the owning listing, and quota, material and cloud models
     * rewrite the quota in place. Other combinations give null.
     */
    public static CostItem replaceDataViaDialog(Object data, Object dataModel) {
        if (data instanceof GridItemCreator) {
            return insertDataViaDialog(data, dataModel);
        }
        if (data instanceof Listing) {
            if (dataModel instanceof ListingDataModel) {
                Listing listing = ((Listing) data);
                listing.recyleListingSubCode();
                listing.setSubCode(null);
                ListingDataModel listingDataModel = (ListingDataModel) dataModel;
                updateListing(listing, listingDataModel, (Project) listing.getRoot());
                return listing;
            } else if (dataModel instanceof QuotaDataModel || dataModel instanceof MaterialDataModel
                    || dataModel instanceof Material || dataModel instanceof CloudQuotaModel) {
                return insertDataViaDialog(data, dataModel);
            }
        } else if (data instanceof Quota) {
            if (dataModel instanceof ListingDataModel) {

                Quota quota = (Quota) data;
                ListingDataModel listingDataModel = (ListingDataModel) dataModel;
                Listing listing = (Listing) quota.getOwner();
                // The code match ignores case; an identical number returns null and leaves the
                // listing untouched.
                if (listing.getCode().equalsIgnoreCase(listingDataModel.getNumber())) {
                    return null;
                }
                updateListing(listing, listingDataModel, (Project) quota.getRoot());
                return listing;
            } else if (dataModel instanceof QuotaDataModel) {
                Quota quota = (Quota) data;

                QuotaDataModel quotaDataModel = (QuotaDataModel) dataModel;

                // The limit is checked only when the quota being replaced has no code; a coded
                // quota is replaced without the check and returned unchanged when blocked.
                if (StringUtil.isStringEmptyOrNull(quota.getCode())
                        && !canAddQuota(quotaDataModel.getNumber())) {
                    return quota;
                }

                // canInsertQuota increments the usage count for the spec. A false result shows the
                // notice, and the replacement then becomes a supplementary quota.
                boolean canInsertQuota = canInsertQuota(quotaDataModel);
                if (!canInsertQuota) {
                    notifyAddUnuseQuota(quotaDataModel);
                }
                if ((quotaDataModel.getNumber() != null) && canInsertQuota) {
                    clearOldQuotaInfo(quota);
                    updateQuota(quota, quotaDataModel);
                    // 根据定额号找到内容
                    QuotaContentGenerator.generateQuotaContent(quota, false);

                } else {
                    replace2BCQuota(quota, quotaDataModel);
                }
                return quota;
            } else if (dataModel instanceof Quota) {
                Quota quota = (Quota) data;
                Quota replaceQuota = (Quota) dataModel;

                // For quota-to-quota copies the notice may be shown, but the replacement still
                // proceeds whatever canInsertQuota returned.
                if (StringUtil.isStringEmptyOrNull(quota.getCode())
                        && !canAddQuota(replaceQuota.getCode())) {
                    return quota;
                }

                boolean canInsertQuota = canInsertQuota(replaceQuota.getQuotaDef());
                if (!canInsertQuota) {
                    notifyAddUnuseQuota(replaceQuota.getQuotaDef());
                }
                clearOldQuotaInfo(quota);
                updateQuota(quota, replaceQuota);
                return quota;
            } else if (dataModel instanceof MaterialDataModel) {// 按物料替换定额，并生成物料
                Quota quota = (Quota) data;
                MaterialDataModel materialDataModel = (MaterialDataModel) dataModel;
                // A null material number, or one equal to the current quota code, returns null and
                // changes nothing.
                if ((materialDataModel.getNumber() == null)
                        || (materialDataModel.getNumber().equals(quota.getCode()))) {
                    return null;
                }

                if (StringUtil.isStringEmptyOrNull(quota.getCode())
                        && !canAddQuota(materialDataModel.getNumber())) {
                    return quota;
                }

                clearOldQuotaInfo(quota);
                updateQuotaByMaterialDataModel(quota, materialDataModel);
                Material preAddMate = ExternalMateAddUtil.preAddMateModel2MaterialList(quota, materialDataModel);
                if (preAddMate == null) {
                    preAddMate = QuotaContentGenerator.generateQuotaContentByMaterialDataModel(quota, materialDataModel);
                } else {
                    QuotaContentGenerator.generateQuotaContentByMaterial(quota, preAddMate);
                }
                IBaseItem root = quota.getRoot();
                if (root instanceof Project) {
                    QuotaContentGenerator.assembleQuota(quota, (Project) root);
                    if (MaterialUtil.isGJMaterial(preAddMate)) {
                        preAddMate.calcMarketPrice();
                    }
                }
                return quota;
            } else if (dataModel instanceof Material) {// 按物料替换定额
                Quota quota = (Quota) data;
                Material material = (Material) dataModel;
                // As with the model branch, a null code or one equal to the current quota code
                // returns null.
                if ((material.getCode() == null) || (material.getCode().equals(quota.getCode()))) {
                    return null;
                }
                clearOldQuotaInfo(quota);
                updateQuotaByMaterial(quota, material);
                QuotaContentGenerator.generateQuotaContentByMaterial(quota, material);

                return quota;
            } else if (dataModel instanceof CloudQuotaModel) {
                Quota quota = CloudListingQuotaOperateUtil.replaceQuota((Quota) data, (CloudQuotaModel) dataModel);
                return quota;
            }
        }
        return null;
    }

    /**
     * Makes the quota a supplementary item. It takes the given code and the fixed supplementary
     * name, and the unit of its owning listing, or null when not under a listing. Work code is
     * empty and the def is null. Content is then generated with the supplementary flag true and
     * the quantity synced.
     */
    private static void fillBCQuota(String insertCode, Quota quota) {
        quota.setCode(insertCode);
        quota.setName("补充定额");
        if (quota.getOwner() instanceof Listing) {
            quota.setCalcUnit(((Listing) quota.getOwner()).getCalcUnit());
        } else {
            quota.setCalcUnit(null);
        }
        quota.setWorkCode("");
        quota.setQuotaDef(null);

        QuotaContentGenerator.generateQuotaContent(quota, true);
        syncQuotaQty(quota);
    }

    /**
     * Fills a new grid row from a typed code. It accepts only creators for Listing, Quota or
     * Caption, and quota rows must pass the limit check first. The creator makes the item, which
     * is then filled by the matching ViaInput helper. Other input gives null.
     */
    public static CostItem insertDataViaInput(Object data, String insertCode, int level) {
        if (!(data instanceof GridItemCreator)) {
            return null;
        }

        GridItemCreator itemCreator = (GridItemCreator) data;

        Class<?> createType = itemCreator.getCreateType();
        if (createType != Listing.class && createType != Quota.class && createType != Caption.class) {
            return null;
        }

        // 判断添加子目是否超限
        if (itemCreator.getCreateType() == Quota.class) {
            if (!canAddQuota(insertCode)) {
                return null;
            }

        }

        BaseItem item = itemCreator.createInstance();
        if (item instanceof Listing) {
            return insertListingViaInput(insertCode, item, level);
        } else if (item instanceof Quota) {
            return insertQuotaViaInput(insertCode, item);
        } else if (item instanceof Caption) {
            return insertCaptionViaInput(insertCode, item, level);
        }
        return null;
    }

    /**
     * Names the caption after the chapter found for the typed code in the default listing library.
     * When no chapter with a non-blank code is found, it takes the default name for a StepCost
     * owner or for any other owner. The typed code is always kept as the caption code.
     */
    private static CostItem insertCaptionViaInput(String insertCode, BaseItem item, int level) {
        Caption caption = (Caption) item;
        caption.setLevel(level);

        Chapter queryChapter = listingService.queryChapter(getListingDBCode(), insertCode);
        if (queryChapter != null && !StringUtil.isStringEmptyOrNull(queryChapter.getChapterCode())) {
            caption.setName(queryChapter.getChapterName());
        } else {
            IBaseItem owner = item.getOwner();
            if (owner instanceof StepCost) {
                caption.setName("措施分部");
            } else {
                caption.setName("专业分部");
            }
        }
        caption.setCode(insertCode);

        return caption;
    }

    /**
     * Blank codes and chapters not found both give an empty string.
     */
    public static String getChapterNameByCode(String chapterCode) {
        if (StringUtil.isStringEmptyOrNull(chapterCode)) {
            return "";
        }
        Chapter chapter = listingService.queryChapter(getListingDBCode(), chapterCode);
        if (chapter != null) {
            return chapter.getChapterName();
        }
        return "";

    }

    /**
     * Resolves the typed code through getQuotaDataModel. No model, or one with a blank number,
     * gives a supplementary quota that keeps the typed code. Otherwise the quota is filled from
     * the library and its quantity synced. The stone type rule runs in both cases, and the limit
     * was already checked by insertDataViaInput.
     */
    private static CostItem insertQuotaViaInput(String insertCode, BaseItem item) {
        Quota quota = (Quota) item;
        QuotaDataModel quotaDataModel = getQuotaDataModel(insertCode);
        if (quotaDataModel == null || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {
            fillBCQuota(insertCode, quota);
        } else {
            updateQuota(quota, quotaDataModel);
            QuotaContentGenerator.generateQuotaContent(quota, false);

            // 与清单工程量同步
            syncQuotaQty(quota);
        }
        // 做双碎石规则！
        StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
        return quota;
    }

    /**
     * Resolves a typed quota code step by step. The code is auto-filled for the project's default
     * quota def, and its spec is guessed. The library is queried with the prefix filtered, then
     * again with the raw code. A found model must pass canAssembleQuota, which increments usage
     * and otherwise shows a notice. When nothing usable is found, the "User" library is queried
     * with the raw code, and that result, possibly null, is returned. It needs an active project,
     * since is17CostQuota is called on it.
     */
    public static QuotaDataModel getQuotaDataModel(String insertCode) {
        Project project = ProjectViewUtils.getActiveProject();
        String fillInsertCode = getFullQuotaCode(insertCode, project);

        String specCode = querySpecCode(fillInsertCode);
        QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(specCode, QuotaDefSingleton
            .filterCodePrefix(fillInsertCode, !project.is17CostQuota()));

        if (quotaDataModel == null || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {// 按补全后的编码查不到时，再按原编码查询一次
            specCode = querySpecCode(insertCode);
            quotaDataModel = quotaService.queryQuotaDetail(specCode, QuotaDefSingleton.filterCodePrefix(insertCode,
                !project.is17CostQuota()));
        }

        // A null model counts as assemblable, so the usage count is incremented only when a model
        // was found.
        boolean canAssemble = canAssembleQuota(project, quotaDataModel);
        if (!canAssemble) {
            notifyAddUnuseQuota(quotaDataModel);
        }
        if (quotaDataModel == null || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber()) || !canAssemble) {
            // 说明没有查询到，则尝试去用户定额库中查询
            quotaDataModel = quotaService.queryQuotaDetail("User", insertCode);
        }
        return quotaDataModel;
    }

    /**
     * Creates a listing row from a typed code. With automatic codes the whole text is the code.
     * Otherwise the last three characters become the sub code when the text has at least four
     * characters and those three are digits. A null library result gives null. A model with a null
     * number gives a supplementary listing. Otherwise updateListing runs, then the typed sub code
     * and the work contents are applied.
     */
    private static CostItem insertListingViaInput(String insertCode, BaseItem item, int level) {
        Listing listing = (Listing) item;
        listing.setLevel(level);

        boolean isFeatureStandardModel = "STANDARD".equals(GlobalParamsUtils.getListingFeatureEditStyle());
        listing.setFeatureStandardModel(isFeatureStandardModel);

        String code = null;
        String subCode = null;
        Project project = (Project) listing.getRoot();

        if (CostItemUtil.isAutoListingCode()) {
            code = insertCode;
        } else {
            if (insertCode.length() < 4) { // 编码过短时无子码
                code = insertCode;
            } else {
                // Example: "010101001002" splits into code "010101001" and sub code "002". "0101A"
                // splits into "01" and "01A", which is not numeric, so the whole text is kept with
                // no sub code.
                code = insertCode.substring(0, insertCode.length() - 3);
                subCode = insertCode.substring(insertCode.length() - 3, insertCode.length());
                if (!isNumberStr(subCode)) { // 不合法则无子码
                    code = insertCode;
                    subCode = null;
                }
            }
        }

        ListingDataModel listingDataModel = getListingDataModel(code);
        if (listingDataModel == null) {
            return null;
        }

        // A null number means no library entry matched, so the row becomes a supplementary listing
        // that still takes the model's listing def.
        if (listingDataModel.getNumber() == null) {
            listing.setListingDef(listingDataModel.getListingDef());
            if (CostItemUtil.isAutoListingCode()) {
                listing.setCode(code);
                listing.recyleListingSubCode();
                listing.setSubCode(project.getListingSubCodeCreator().getListingSubCode(listing.getCode()));
            } else {
                listing.setCode(code);
                if (subCode != null) {
                    listing.recyleListingSubCode();
                    listing.setSubCode(subCode);
                    // The manually typed sub code is registered for this code with the project's
                    // sub-code creator.
                    project.getListingSubCodeCreator().registerNumber(code, subCode);
                }
            }
            listing.setName("补充清单");
        } else {
            updateListing(listing, listingDataModel, (Project) listing.getRoot());
            if (!CostItemUtil.isAutoListingCode() && subCode != null) {
                listing.recyleListingSubCode();
                listing.setSubCode(subCode);
                project.getListingSubCodeCreator().registerNumber(code, subCode);
            }
            // Work contents are copied straight from the model here, with no second library query
            // as in updateListingWorkContents.
            Tuples<String, Integer> workContents = listingDataModel.getListingWorkContentTuples();
            if (!CollectionUtil.isTuplesEmpty(workContents)) {
                List<String> lstWorkContents = new ArrayList<String>();
                for (Iterator iterator = workContents.iterator(); iterator.hasNext();) {
                    Tuple<String, Integer> workContent = (Tuple<String, Integer>) iterator.next();
                    lstWorkContents.add(workContent.left());
                }
                listing.setWorkContents(lstWorkContents);
            }

        }

        // 展开清单
        listing.expand(false);
        // The fixed quantity is set before calcNotify and the project calc, so totals include it;
        // the calc type is assigned afterwards with the same TOTAL_PRICE fallback.
        if (listing.getOwner() instanceof StepCost) { // 措施项下的清单工程量都是1
            listing.setQtyExpr("1"); //$NON-NLS-1$
        }
        listing.calcNotify(listing, IMessage.MsgType.UPMSG_TYPE);
        ((Project) listing.getRoot()).calc();

        ListingCalTypeOperator listingCalTypeOperator = new ListingCalTypeOperator();
        CalcType calcType = listingCalTypeOperator.getCalcType(project);
        listing.setCalcType(calcType == null ? CalcType.TOTAL_PRICE : calcType);

        return listing;
    }

    /**
     * Searches the configured listing libraries in order and returns the first model with a
     * non-blank number. If none matches, it returns the last query's result, which may be null or
     * a model with a blank number. With no configured list, it queries the default library once.
     */
    public static ListingDataModel getListingDataModel(String code) {
        ListingDataModel listingDataModel = null;
        List<IListingService.ListingDBDef> listingDBs = ProjectHelperManager.getListingDBs();
        if (!CollectionUtil.isEmpty(listingDBs)) {
            for (IListingService.ListingDBDef listingDBDef : listingDBs) {
                listingDataModel = listingService.queryListingDetail(listingDBDef.getListingDBDef(), code);
                if (listingDataModel != null && !StringUtil.isStringEmptyOrNull(listingDataModel.getNumber())) {
                    return listingDataModel;
                }
            }

        } else {
            listingDataModel = listingService.queryListingDetail(getListingDBCode(), code);
        }
        return listingDataModel;
    }

    @Deprecated
    public static boolean canInsertQuota(QuotaDataModel quotaDataModel) {
        // A null model is allowed without touching the counter; otherwise the active project's
        // quota helper increments the spec's usage and decides.
        if (quotaDataModel != null) {
            Project project = ProjectHelperManager.getInstance().getActiveProject();
            return project.getQuotaHelper().incUnuseQuotaDBUsage(quotaDataModel.getSpec());

        } else {
            return true;
        }
    }

    /**
     * A blank spec passes without touching the usage counter; otherwise the spec's usage is
     * incremented and the helper's answer returned.
     */
    public static boolean canInsertQuota(String spec) {
        if (!StringUtil.isStringEmptyOrNull(spec)) {
            Project project = ProjectHelperManager.getInstance().getActiveProject();
            return project.getQuotaHelper().incUnuseQuotaDBUsage(spec);

        } else {
            return true;
        }
    }

    /**
     * Passes when no project is active or the code is blank; otherwise defers to the quota
     * helper's limit check, which this method does not increment.
     */
    public static boolean canAddQuota(String qCode) {
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            return true;
        }
        if (StringUtil.isStringEmptyOrNull(qCode)) {
            return true;
        }

        return project.getQuotaHelper().canAddQuotaCheckLimit();
    }

    /**
     * No project gives false and a null model gives true; otherwise the spec's usage is
     * incremented and the helper's answer returned.
     */
    public static boolean canAssembleQuota(Project project, QuotaDataModel quotaDataModel) {
        if (project == null) {
            return false;
        }
        if (quotaDataModel != null) {
            return project.getQuotaHelper().incUnuseQuotaDBUsage(quotaDataModel.getSpec());

        } else {
            // 简化逻辑，查询出来的quotaModel为null，说明补充定额，可以允许装配
            return true;
        }
    }

    /**
     * The quota helper completes the typed code against the default quota def short code, chosen
     * by the project's is17CostQuota flag.
     */
    private static String getFullQuotaCode(String insertCode, Project project) {
        String spectShort = QuotaDefSingleton.getDefaultQuotaDefCodeInstance(!project.is17CostQuota());
        QuotaHelper quotaHelper = project.getQuotaHelper();
        insertCode = quotaHelper.autoFillQuotaCode(spectShort, insertCode);
        return insertCode;
    }

    /**
     * Replaces the clicked row from a typed code. Listings use the same code and sub-code split as
     * insertListingViaInput and are skipped when the text is unchanged. They then become a library
     * listing or a supplementary one. Quotas get the typed code auto-filled before replaceQuota.
     */
    public static void replaceDataViaInput(Object data, String replaceCode) {
        if (data instanceof Listing) {
            Listing listing = (Listing) data;
            Project project = (Project) listing.getRoot();
            String code = null;
            String subCode = null;

            if (CostItemUtil.isAutoListingCode()) {
                code = replaceCode;
            } else {
                if (replaceCode.length() < 4) { // 编码过短时无子码
                    code = replaceCode;
                } else {
                    code = replaceCode.substring(0, replaceCode.length() - 3);
                    subCode = replaceCode.substring(replaceCode.length() - 3, replaceCode.length());
                    if (!isNumberStr(subCode)) { // 不合法则无子码
                        code = replaceCode;
                        subCode = null;
                    }
                }
            }

            // 编码未变化时不做替换
            if (CostItemUtil.isAutoListingCode()) {
                // In automatic mode the text is compared with the plain code; otherwise with the
                // display code, which includes the sub code. Example: display "010101001002" typed
                // again does nothing.
                if (StringUtil.sameStr(listing.getCode(), replaceCode)) {
                    return;
                }
            } else if (StringUtil.sameStr(listing.getDispCode(), replaceCode)) {
                return;
            }

            ListingDataModel listingDataModel = getListingDataModel(code);

            // An empty model has a null number, which sends a missing library entry into the
            // supplementary branch below.
            if (listingDataModel == null) {
                listingDataModel = new ListingDataModel();
            }

            if (listingDataModel.getNumber() == null) {
                if (CostItemUtil.isAutoListingCode()) {
                    listing.recyleListingSubCode();
                    listing.setCode(code);
                    listing.setSubCode(project.getListingSubCodeCreator().getListingSubCode(listing.getCode()));
                } else {
                    listing.setCode(code);
                    // 清除旧子码
                    listing.recyleListingSubCode();
                    listing.setSubCode(subCode);
                    project.getListingSubCodeCreator().registerNumber(code, subCode);
                }
                // A blank typed code blanks the name, while any other unmatched code gets the
                // supplementary listing name.
                if (StringUtil.isStringEmptyOrNull(replaceCode)) {
                    listing.setName("");
                } else {
                    listing.setName("补充清单");

                }
                listing.setCalcUnit(null);
                listing.setListingDef("");
                listing.setFeatureList(null);
                listing.setFeatures(null);
                // The listing def was just set to "", so this call returns at once and the
                // features stay cleared.
                updateListingFeatureList(listing);
            } else {
                updateListing(listing, listingDataModel, (Project) listing.getRoot());
                // 非自动编码时，使用输入的子码
                if (!CostItemUtil.isAutoListingCode()) {
                    // With a library match but no typed sub code, the old sub code is recycled and
                    // left null rather than regenerated.
                    if (subCode == null || "".equals(subCode)) {
                        listing.recyleListingSubCode();
                        listing.setSubCode(null);
                    } else {
                        listing.recyleListingSubCode();
                        listing.setSubCode(subCode);
                        project.getListingSubCodeCreator().registerNumber(code, subCode);
                    }
                }

            }
        } else if (data instanceof Quota) {
            Quota quota = (Quota) data;
            Project project = (Project) quota.getRoot();

            String fillInsertCode = getFullQuotaCode(replaceCode, project);

            replaceQuota(quota, fillInsertCode);
        }
    }

    /**
     * Replaces a quota by code. The limit applies only when a blank quota receives a non-blank
     * code. The spec is guessed from the code and the library queried with the prefix filtered,
     * then with the raw code. A found model must pass the usage check, or the "User" library is
     * tried. If nothing is found, the quota becomes supplementary with the typed code. Otherwise
     * it is cleared, filled and regenerated, and the stone type rule runs in both outcomes.
     */
    public static void replaceQuota(Quota quota, String replaceCode) {
        if (StringUtil.isStringEmptyOrNull(quota.getCode()) && !StringUtil.isStringEmptyOrNull(replaceCode)
                && !canAddQuota(replaceCode)) {
            return;
        }
        Project project = (Project) quota.getRoot();
        String specCode = querySpecCode(replaceCode);

        QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(specCode, QuotaDefSingleton
            .filterCodePrefix(replaceCode, !project.is17CostQuota()));

        // This retry tests only for a null number, not a blank one, and keeps the guessed spec
        // code.
        if (quotaDataModel == null || quotaDataModel.getNumber() == null) {// 去掉前缀后查不到时按原编码再查一次
            quotaDataModel = quotaService.queryQuotaDetail(specCode, replaceCode);
        }

        boolean canInsert = false;

        // Without a project or a model, canInsert stays false, which forces the "User" library
        // lookup below.
        if (project != null && quotaDataModel != null) {
            canInsert = project.getQuotaHelper().incUnuseQuotaDBUsage(quotaDataModel.getSpec());
        }

        if ((quotaDataModel == null) || (quotaDataModel.getNumber() == null) || (!canInsert)) {
            quotaDataModel = quotaService.queryQuotaDetail("User", replaceCode);
            if ((quotaDataModel == null) || StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {
                // replace2BCQuota fills with an empty code, which the typed code then overwrites;
                // for a blank code the supplementary name is also blanked.
                replace2BCQuota(quota, null);
                if (StringUtil.isStringEmptyOrNull(replaceCode)) {
                    quota.setName("");
                }
                quota.setCode(replaceCode);
                // 做双碎石规则！
                StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
                return;
            }
        }
        clearOldQuotaInfo(quota);

        updateQuota(quota, quotaDataModel);
        QuotaContentGenerator.generateQuotaContent(quota, false);
        // 做双碎石规则！
        StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
    }

    /**
     * Clears the quota's old links and usage count, then fills it as a supplementary quota with
     * the model's number, or "" when there is no model or the number is blank.
     */
    public static void replace2BCQuota(Quota quota, QuotaDataModel quotaDataModel) {
        clearOldQuotaInfo(quota);
        String code;
        if (quotaDataModel != null && !StringUtil.isStringEmptyOrNull(quotaDataModel.getNumber())) {
            code = quotaDataModel.getNumber();
        } else {
            code = "";
        }
        fillBCQuota(code, quota);
    }

    /**
     * Guesses the library spec for a quota code. With no active project helper or project, the
     * code itself is returned as the spec. Otherwise QuotaDefSingleton guesses from the code, and
     * the quota helper's guess among unused specs is the fallback. The result may be blank.
     */
    public static String querySpecCode(String replaceCode) {
        ProjectHelper prjHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
        String specCode = "";
        if (prjHelper == null) {
            return replaceCode;
        }
        Project project = prjHelper.getProject();
        if (project == null) {
            return replaceCode;
        }
        specCode = QuotaDefSingleton.guessSpecByCode(replaceCode, !project.is17CostQuota());
        if (StringUtil.isStringEmptyOrNull(specCode)) {
            specCode = project.getQuotaHelper().guessUnuseSpecByCode(replaceCode);
        }
        return specCode;
    }

    public static boolean isNumberStr(String str) {
        if (str == null) {
            return false;
        }
        // The whole string must be ASCII digits, so "" gives true, "002" gives true and "0A2"
        // gives false; null gives false above.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Looks up a listing model for typed text using the same code split as insertListingViaInput.
     * The sub code is discarded, and the project argument is not read. It creates its own service
     * instance. The library search works like getListingDataModel(String), returning the first
     * model with a number or else the last query's result.
     */
    public static ListingDataModel getListingDataModel(String value, Project project) {
        String insertCode = value;
        String code = null;
        String subCode = null;

        if (CostItemUtil.isAutoListingCode()) {
            code = insertCode;
        } else {
            if (insertCode.length() < 4) { // 编码过短时无子码
                code = insertCode;
            } else {
                code = insertCode.substring(0, insertCode.length() - 3);
                subCode = insertCode.substring(insertCode.length() - 3, insertCode.length());
                if (!isNumberStr(subCode)) { // 不合法则无子码
                    code = insertCode;
                    subCode = null;
                }
            }
        }

        IListingService listingService = ServiceFactory.createService(IListingService.class);
        List<IListingService.ListingDBDef> listingDBs = ProjectHelperManager.getListingDBs();
        if (!CollectionUtil.isEmpty(listingDBs)) {
            ListingDataModel listingDataModel = null;
            for (IListingService.ListingDBDef listingDBDef : listingDBs) {
                listingDataModel = listingService.queryListingDetail(listingDBDef.getListingDBDef(), code);
                if (listingDataModel != null && !StringUtil.isStringEmptyOrNull(listingDataModel.getNumber())) {
                    return listingDataModel;
                }
            }
            return listingDataModel;

        } else {
            return listingService.queryListingDetail(ProjectHelperManager
                .getListingDBDef().getListingDBDef(), code);
        }
    }

}
