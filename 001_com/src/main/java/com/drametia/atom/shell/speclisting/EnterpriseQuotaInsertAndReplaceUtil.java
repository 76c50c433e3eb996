/*
 * Turns enterprise quota data models into Quota items in the cost tree, for the add, insert and
 * replace operations. Each public entry stores the model's work content in the static workContent
 * field, then asks getOnlyPutQuotasOwner whether the "only put quotas" global mode gives an owning
 * Listing; if so the quota goes straight under it, otherwise a plain quota model goes through the
 * ListingInsertAndReplaceUtil dialog methods and the enterprise quota is added beneath the result.
 * Quotas whose system database key is non-empty and not "XMBRT" are added through the system
 * dialog path; the rest are built here, with content materials taken from or added to the
 * project's MaterialList and adjustments applied afterwards. workContent keeps its value between
 * calls, so updateQuota reads whatever the latest entry point stored.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.conversion.AdjustGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseAdjustDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseContentDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;

public class EnterpriseQuotaInsertAndReplaceUtil {

    /**
     * Set by each public entry point from its data model and read only by updateQuota;
     * addEnterpriseQuotas is public and reaches updateQuota without setting it, so called on its
     * own it uses the last stored value.
     */
    private static String workContent;
    /**
     * Created once when the class loads and used only by getAutoAdjust to fetch auto adjustments
     * by quota database and quota code.
     */
    private static IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

    /**
     * With an owning Listing, the enterprise quota is added directly and that list is returned;
     * otherwise the dialog result, not the enterprise quota added under it, is what the returned
     * list holds.
     */
    public static List<CostItem> addEnterpriseListing(Object item, EnterpriseQuotaDataModel dataModel) {
        workContent = dataModel.getWorkContent();
        CostItem owner = getOnlyPutQuotasOwner(item);
        if (owner != null) {
            return addEnterpriseQuotas((Listing) owner, dataModel);
        }

        CostItem costItem = ListingInsertAndReplaceUtil.addDataViaDialog(item, genQuotaDataModel(dataModel));
        addEnterpriseQuotas(costItem, dataModel);

        return CollectionUtil.createList(costItem);
    }

    /**
     * Copies id, listing def, name, number, section code and unit into a plain ListingDataModel,
     * returned as Object.
     */
    public static Object genListingDataModel(EnterpriseListingDataModel dataModel) {
        ListingDataModel model = new ListingDataModel();
        model.setId(dataModel.getId());
        model.setListingDef(dataModel.getListingDef());
        model.setName(dataModel.getName());
        model.setNumber(dataModel.getNumber());
        model.setSectionCode(dataModel.getSectionCode());
        model.setUnit(dataModel.getUnit());
        return model;
    }

    /**
     * Copies seven fields into a plain QuotaDataModel for the dialog methods; contents,
     * adjustments, quantity and price are not carried, and the callers apply them afterwards
     * through addEnterpriseQuotas.
     */
    public static Object genQuotaDataModel(EnterpriseQuotaDataModel dataModel) {
        QuotaDataModel model = new QuotaDataModel();
        model.setId(dataModel.getId());
        model.setSpec(dataModel.getSpec());
        model.setName(dataModel.getName());
        model.setNumber(dataModel.getNumber());
        model.setSectionCode(dataModel.getSectionCode());
        model.setUnit(dataModel.getUnit());
        model.setInnerCode(dataModel.getInnerCode());
        return model;
    }

    /**
     * 单独插入定额
     */
    private static CostItem getOnlyPutQuotasOwner(Object item) {
        // A GridItemCreator yields its owner, cast to Listing, only when it creates Quota items
        // and the only-put-quotas mode is on.
        if (item instanceof GridItemCreator) {
            if (((GridItemCreator) item).getCreateType() != Quota.class) {
                return null;
            }

            if (GlobalParamsUtils.isOnlyPutQuotas()) {
                return (Listing) ((GridItemCreator) item).getOwner();
            } else {
                return null;
            }
        }

        // For tree items the mode must also be on: a Listing owns itself, and a Quota gives its
        // owner only when that owner is a Listing.
        if (GlobalParamsUtils.isOnlyPutQuotas() && item instanceof Listing) {
            return (Listing) item;
        } else if (GlobalParamsUtils.isOnlyPutQuotas() && item instanceof Quota) {
            IBaseItem owner = ((Quota) item).getOwner();
            return owner instanceof Listing ? (Listing) owner : null;
        } else if (GlobalParamsUtils.isOnlyPutQuotas() && item instanceof Caption) {
            // For a Caption the first direct child Listing is used; children without any Listing
            // give null, while a Caption with no children gets a new listing from
            // insertQuotaPrinceDefListing, so this lookup can change the tree.
            IBaseItem owner = null;
            Caption caption = (Caption) item;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren)) {
                Listing innerListing = null;
                Iterator<BaseItem> it = directChildren.iterator();
                while (it.hasNext()) {
                    BaseItem baseItem = it.next();
                    if (baseItem instanceof Listing) {
                        innerListing = (Listing) baseItem;
                        break;
                    }
                }
                if (innerListing == null) {
                    return null;
                }
                owner = innerListing;
            } else {
                owner = insertQuotaPrinceDefListing(caption);
            }
            return owner instanceof Listing ? (Listing) owner : null;
        }

        return null;
    }

    /**
     * Chooses the path by sysDBkey: for example an empty key or "XMBRT" goes to
     * addEnterpriseQuota, while any other non-empty key goes to addSysQuota; either way the list
     * has exactly one element.
     */
    public static List<CostItem> addEnterpriseQuotas(CostItem costItem, EnterpriseQuotaDataModel quotaModel) {
        List<CostItem> costItems = new ArrayList<>();
        String sysDBkey = quotaModel.getSysDBkey();
        // "XMBRT" 单定额
        if (!StringUtil.isEmpty(sysDBkey) && !"XMBRT".equals(sysDBkey)) {
            costItems.add(addSysQuota(costItem, quotaModel));
        } else {
            costItems.add(addEnterpriseQuota(costItem, quotaModel));
        }
        return costItems;
    }

    /**
     * 添加企业定额
     */
    private static CostItem addEnterpriseQuota(CostItem costItem, EnterpriseQuotaDataModel quotaDataModel) {
        // The new quota is attached to costItem before its data is filled in, because
        // addQuotaContent needs getRoot and getOwnerByClass to reach the Project and UnitProject
        // and returns early otherwise.
        Quota quota = new Quota();

        costItem.add(quota);

        updateQuota(quota, quotaDataModel);

        // 加载内容数据
        generateQuotaContent(quota, quotaDataModel);

        // 添加调整及调整系数
        dealAdjust(quota, quotaDataModel);

        // The quantity is stored as the model's string expression, not as a number.
        quota.setQtyExpr(quotaDataModel.getQtyStr());

        // 如果添加定额时有指定价格则使用该价格
        double price = quotaDataModel.getPrice();
        // A price judged zero keeps the calculated price; for example 0.0 leaves the calc type
        // alone, while 125.5 switches the quota to CONSULTED_PRICE with price 125.5.
        if (!NumberUtil.doubleIsZero(price)) {
            quota.setCalcType(CalcType.CONSULTED_PRICE);
            quota.setPrice(price);
        }

        return quota;
    }

    /**
     * Fills an existing, already attached quota like addEnterpriseQuota does, but applies no
     * adjustments and no quantity; insertQuota and the in-place replace path use it.
     */
    private static Quota updateEnterpriseQuota(Quota quota, EnterpriseQuotaDataModel quotaDataModel) {

        updateQuota(quota, quotaDataModel);

        // 加载内容数据
        generateQuotaContent(quota, quotaDataModel);

        // 如果添加定额时有指定价格则使用该价格
        double price = quotaDataModel.getPrice();
        if (!NumberUtil.doubleIsZero(price)) {
            quota.setCalcType(CalcType.CONSULTED_PRICE);
            quota.setPrice(price);
        }

        return quota;
    }

    /**
     * A null or empty content list adds nothing; each content with an empty material database code
     * is built locally by addQuotaContent, and the others are handed to QuotaContentGenerator.
     */
    private static void generateQuotaContent(Quota quota, EnterpriseQuotaDataModel quotaDataModel) {
        List<EnterpriseContentDataModel> contentModels = quotaDataModel.getContentModels();
        if (CollectionUtil.isEmpty(contentModels)) {
            return;
        }

        for (EnterpriseContentDataModel model : contentModels) {
            String mateDBCode = model.getMateDBCode();
            if (StringUtil.isStringEmptyOrNull(mateDBCode)) {
                // 单定额
                addQuotaContent(model, quota);
            } else {
                // 子目定额
                QuotaContentGenerator.addQuotaContent(model, quota);
            }
        }
    }

    private static void addQuotaContent(EnterpriseContentDataModel model, Quota quota) {
        // 添加材料
        IBaseItem root = quota.getRoot();
        // Contents need a Project root for its MaterialList and precision settings, so a quota not
        // yet under a Project gets none.
        if (!(root instanceof Project)) {
            return;
        }

        MaterialDataModel mdm = model.getMaterialDataModel();
        // This check comes before the Content is created, so a model without material data leaves
        // no empty content row.
        if (mdm == null) {
            return;
        }

        Project project = (Project) root;
        MaterialList materialList = project.getMaterialList();

        // The content is attached before the material lookup, so it is already under the quota
        // when its material is set.
        Content content = new Content();
        quota.add(content);

        // A matching custom material in the unit project's range is reused; only when none exists
        // is a new one built and added to the list.
        Material mate = getExitMate(materialList, mdm, quota, model.getRcjtCode());
        if (mate == null) {
            mate = createEnterpriseMate(mdm, materialList, quota);
        }
        // A non-empty type code on the content overrides the material's type, on a reused material
        // as well as on a new one.
        if (!StringUtil.isStringEmptyOrNull(model.getRcjtCode())) {
            mate.setRCJType(model.getRcjtCode());
        }

        // The "0" default is replaced once a UnitProject is found, and a range is added only for a
        // non-empty path, so "0" itself is never added as a range.
        String monIDPath = "0";
        UnitProject priceSupport = quota.getOwnerByClass(UnitProject.class);
        if (priceSupport != null) {
            monIDPath = priceSupport.getMonIDPath();
            if (!StringUtil.isStringEmptyOrNull(monIDPath)) {
                mate.addApplyRange(monIDPath);
            }
        }

        content.setMaterial(mate);

        // 材料工程量
        double newQty = model.getQty();
        // The decimals for "Qty" come from the project settings for Content; for example with 2
        // decimals a quantity of 1.2349 is set as 1.23.
        int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
        content.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
    }

    /**
     * Searches by material number and type, where a non-null rcjType overrides the model's type,
     * keeps only custom materials, then lets the list pick the one for the quota's UnitProject; an
     * empty result at either step gives null.
     */
    private static Material getExitMate(MaterialList materialList, MaterialDataModel mdm, Quota quota, String rcjType) {
        List<Material> mates = materialList.searchSameCodeMateList(mdm.getNumber(),
                rcjType == null ? mdm.getRCJType() : rcjType);
        if (CollectionUtil.isEmpty(mates)) {
            return null;
        }

        mates = filterDBMaterial(mates);
        if (CollectionUtil.isEmpty(mates)) {
            return null;
        }

        UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
        return materialList.getCurrentRangeMaterial(mates, unitProject);
    }

    /**
     * Only CustomMate sources pass, so a database material sharing the code is never reused for
     * enterprise content; the input list is left as it is.
     */
    private static List<Material> filterDBMaterial(List<Material> materials) {
        List<Material> newMaterials = new ArrayList<>();
        for (Material material : materials) {
            MateSource msrc = material.getMateSrc();
            if (msrc == MateSource.CustomMate) {
                newMaterials.add(material);
            }
        }
        return newMaterials;
    }

    private static Material createEnterpriseMate(MaterialDataModel mdm, MaterialList materialList, Quota quota) {
        Material mate = new Material();

        mate.setMateSrc(MateSource.CustomMate);
        mate.setCode(mdm.getNumber());
        // The sub code is generated by the list for this code, so the new material can be told
        // apart from others with the same code.
        mate.setSubCode(materialList.genSubCode(mdm.getNumber()));
        mate.setMateCode(mdm.getMateNumber());
        mate.setName(mdm.getName());
        mate.setMspec(mdm.getSpec());
        mate.setCalcUnit(mdm.getUnit());
        mate.setRCJType(mdm.getRCJType());
        mate.setType(mdm.getType());
        mate.setCType(mdm.getCtype());

        // The single model price becomes both market and base price, while the before- and
        // after-tax base prices are zeroed and their market prices come from the model.
        mate.setMarketPrice(mdm.getPrice(), false);
        mate.setErpCode(StringUtil.getStringWhetherNull(mdm.getErpCode()));
        mate.setErpRemark(StringUtil.getStringWhetherNull(mdm.getErpRemark()));
        mate.setBasePrice(mdm.getPrice());

        mate.setBeforeTaxPrice(0);
        mate.setbTMarketPrice(mdm.getBeforeTaxPrice());

        mate.setAfterTaxPrice(0);
        mate.setaTMarketPrice(mdm.getAfterTaxPrice());

        // A zero before-tax price derives the tax variants from the single price through
        // synDefBATMarketPrice; otherwise calcZZSRate works from the two tax prices set above.
        if (NumberUtil.doubleIsZero(mdm.getBeforeTaxPrice())) {
            mate.synDefBATMarketPrice(mdm.getPrice());
        } else {
            mate.calcZZSRate();
        }

        mate.calcMarketPrice();

        // The material is in the list before its child contents are built, so the getExitMate
        // lookups in createMateContent can already find it.
        materialList.addMate(mate);

        List<ContentDataModel> cdmList = mdm.getContentDataModelList();
        if (!CollectionUtil.isEmpty(cdmList)) {
            for (ContentDataModel cdm : cdmList) {
                createMateContent(mate, cdm, materialList, quota);
            }

            // calcMarketPrice runs a second time after the child contents exist, so the market
            // price is computed with them present.
            mate.calcMarketPrice();

            return mate;
        } else {
            return mate;
        }
    }

    /**
     * 添加子目材料
     */
    private static void createMateContent(Material mate, ContentDataModel cdm, MaterialList materialList, Quota quota) {
        // Builds one child content under mate; a child material that is itself new goes back
        // through createEnterpriseMate, so nested content lists are handled recursively.
        MaterialDataModel materialDataModel = cdm.getMaterialDataModel();// 子目材料的材料
        if (materialDataModel == null) {
            return;
        }

        // As in addQuotaContent, the content is attached before its material is resolved.
        Content content = new Content();
        mate.add(content);

        // 补充材料（说明：优先获取与定额材料一致编码及材料应用范围的材料名）
        Material bcpMate = getExitMate(materialList, materialDataModel, quota, cdm.getRcjtCode());
        // Unlike addQuotaContent, the apply range is added only to a newly created material, and
        // the content's type code is used for the lookup but not written to the material.
        if (bcpMate == null) {
            bcpMate = createEnterpriseMate(materialDataModel, materialList, quota);
            String monIDPath = "0";
            UnitProject priceSupport = quota.getOwnerByClass(UnitProject.class);
            if (priceSupport != null) {
                monIDPath = priceSupport.getMonIDPath();
                if (!StringUtil.isStringEmptyOrNull(monIDPath)) {
                    bcpMate.addApplyRange(monIDPath);
                }
            }
        }
        content.setMaterial(bcpMate);

        // The list's root is cast to Project, so this assumes the MaterialList belongs to a
        // Project, as it does when reached from addQuotaContent.
        Project project = (Project) materialList.getRoot();
        int qtyDec = project.getProjectParam().getPrecision(new Content(), "Qty");
        content.setQtyExpr(FormatUtil.roundDecimal(cdm.getQty(), qtyDec));
    }

    /**
     * Code, name and unit come from the model, work content from the static field, and the quota
     * database from the model's spec before the enterprise attributes are stored.
     */
    private static void updateQuota(Quota quota, EnterpriseQuotaDataModel quotaDataModel) {
        String qCode = quotaDataModel.getNumber();
        String qName = quotaDataModel.getName();
        quota.setCode(qCode);
        quota.setName(qName);
        quota.setCalcUnit(quotaDataModel.getUnit());
        quota.setWorkContent(workContent);
        // 定额库名设置
        quota.setQuotaDef(quotaDataModel.getSpec());
        updateEnterpriseAttr(quota, quotaDataModel);
    }

    /**
     * Marks the quota as enterprise data and stores four attributes under "ENTERPRISE_KEY"; the
     * type attribute is chosen by isEnterListingQuota.
     */
    private static void updateEnterpriseAttr(Quota quota, EnterpriseQuotaDataModel quotaDataModel) {
        quota.setInnerCode(quotaDataModel.getInnerCode());
        // 设置定额为企业数据
        quota.setEnterpriseData(true);
        // 记录定额库名
        quota.setQuotaDef(quotaDataModel.getSpec());
        // 记录下计算口径
        quota.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_CALC_RULE",
                quotaDataModel.getCalcRule());
        // 记录下定额来源
        quota.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_SOURCE",
                quotaDataModel.getSource());
        quota.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_SYSDBKEY",
                quotaDataModel.getSysDBkey());
        quota.setEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_TYPE",
                quotaDataModel.isEnterListingQuota() ? "ENTERPRISE_TYPE_LISTING_QUOTA"
                        : "ENTERPRISE_TYPE_QUOTA");
    }

    /**
     * 添加系统数据
     */
    private static CostItem addSysQuota(CostItem costItem, EnterpriseQuotaDataModel quotaDataModel) {
        // The spec is swapped for the system database key only for the dialog call and put back
        // right after it, so the caller's model keeps its own spec afterwards.
        String sysDBkey = quotaDataModel.getSysDBkey();
        String oldSpec = quotaDataModel.getSpec();
        if (!StringUtil.isEmpty(sysDBkey)) {
            // 临时以系统库名作为定额库名添加，添加后还原
            quotaDataModel.setSpec(sysDBkey);
        }

        CostItem quotaItem = ListingInsertAndReplaceUtil.addDataViaDialog(costItem, quotaDataModel);
        quotaDataModel.setSpec(oldSpec);

        // Only a Quota result gets the quantity, adjustments, consulted price and enterprise
        // attributes; any other result is returned as it is.
        if (quotaItem instanceof Quota) {
            Quota quota = (Quota) quotaItem;
            quota.setQtyExpr(quotaDataModel.getQtyStr());

            dealAdjust(quota, quotaDataModel);

            // 如果添加定额时有指定价格则使用该价格
            double price = quotaDataModel.getPrice();
            if (!NumberUtil.doubleIsZero(price)) {
                quota.setCalcType(CalcType.CONSULTED_PRICE);
                quota.setPrice(price);
            }

            updateEnterpriseAttr(quota, quotaDataModel);

        }

        return quotaItem;
    }

    /**
     * Inserts a system quota through the insert dialog with the model's own spec, then sets
     * quantity, adjustments and a non-zero price on a Quota result.
     */
    private static CostItem insSysQuota(CostItem costItem, EnterpriseQuotaDataModel quotaDataModel) {
        CostItem quotaItem = ListingInsertAndReplaceUtil.insertDataViaDialog(costItem, quotaDataModel);

        if (quotaItem instanceof Quota) {
            Quota quota = (Quota) quotaItem;
            quota.setQtyExpr(quotaDataModel.getQtyStr());

            dealAdjust(quota, quotaDataModel);

            // 如果添加定额时有指定价格则使用该价格
            double price = quotaDataModel.getPrice();
            if (!NumberUtil.doubleIsZero(price)) {
                quota.setCalcType(CalcType.CONSULTED_PRICE);
                quota.setPrice(price);
            }
        }

        return quotaItem;
    }

    /**
     * With no system key only adjustments of type -1 are applied, with a key all of them are; for
     * example no key and types [-1, 2] handles only the first, and doAdjust then runs once.
     */
    private static void dealAdjust(Quota quota, EnterpriseQuotaDataModel model) {
        List<EnterpriseAdjustDataModel> adjustModels = model.getAdjustDataModels();
        if (CollectionUtil.isEmpty(adjustModels)) {
            return;
        }
        // 非系统定额数据过滤
        String sysDBkey = model.getSysDBkey();
        boolean hasDealAdjust = false;

        for (EnterpriseAdjustDataModel brtAdjustDataModel : adjustModels) {
            int type = brtAdjustDataModel.getType();
            if (StringUtil.isEmpty(sysDBkey)) {
                if (type != -1) {
                    continue;
                }
            }
            hasDealAdjust = true;
            double input = brtAdjustDataModel.getInput();
            // A non-zero input means an auto adjustment looked up by name; an input of zero means
            // a standard expression adjustment.
            if (input != 0) {
                dealAutoAdjust(quota, brtAdjustDataModel);
            } else {
                addStdAdjust(quota, brtAdjustDataModel);
            }
        }

        if (hasDealAdjust) {
            doAdjust(quota);
        }
    }

    /**
     * At most one auto adjustment is passed on; when no name matches, AdjustGenerator receives two
     * empty lists.
     */
    private static void dealAutoAdjust(Quota quota, EnterpriseAdjustDataModel brtAdjustDataModel) {
        List<AutoAdjustDataModel> autoAdjusts = new ArrayList<>();
        List<Double> inputs = new ArrayList<>();

        AutoAdjustDataModel autoAdjust = getAutoAdjust(quota, brtAdjustDataModel);
        if (autoAdjust != null) {
            autoAdjusts.add(autoAdjust);
            inputs.add(brtAdjustDataModel.getInput());
        }

        AdjustGenerator.addAdjustFromAutoAdjust(quota, autoAdjusts, inputs, false);

    }

    /**
     * A BusinessException from doAdjust is printed and not rethrown, so the add or insert still
     * returns its quota.
     */
    private static void doAdjust(Quota quota) {
        try {
            quota.doAdjust();
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each '/' in the expression becomes ';' before addAdjust, for example "a/b" becomes "a;b"; a
     * BusinessException is ignored, so the remaining adjustments are still tried.
     */
    private static void addStdAdjust(Quota quota, EnterpriseAdjustDataModel adjust) {
        try {
            String expr = adjust.getExpr();
            expr = expr.replace('/', ';');

            String name = adjust.getName();
            quota.addAdjust(expr, name, adjust.getDispatQuota());
        } catch (BusinessException e) {
        }
    }

    /**
     * Looks up by the quota's database and code, so it needs them set first; the first adjustment
     * whose name matches by StringUtil.sameStr is returned.
     */
    private static AutoAdjustDataModel getAutoAdjust(Quota quota, EnterpriseAdjustDataModel brtAdjustDataModel) {
        List<AutoAdjustDataModel> adjusts = quotaService.getAutoAdjust(quota.getQuotaDef(), quota.getCode());
        if (CollectionUtil.isEmpty(adjusts)) {
            return null;
        }

        for (AutoAdjustDataModel model : adjusts) {
            if (StringUtil.sameStr(model.getName(), brtAdjustDataModel.getName())) {
                return model;
            }
        }

        return null;
    }

    public static List<CostItem> insertEnterpriseListing(Object item, EnterpriseQuotaDataModel dataModel) {
        workContent = dataModel.getWorkContent();
        CostItem owner = getOnlyPutQuotasOwner(item);
        if (owner != null) {
            EnterpriseQuotaDataModel quotaDataModel = dataModel;
            // Without a target position the method returns null rather than a list.
            BaseItem position = ListingInsertAndReplaceUtil.getTargetPosition(item, dataModel);
            if (position == null) {
                return null;
            }

            // The index matters to insertQuota only when the position is a Quota.
            int index = ListingInsertAndReplaceUtil.getInsertIndex(item, dataModel);
            CostItem costItem = null;
            if (quotaDataModel instanceof EnterpriseQuotaDataModel) {
                String spec = quotaDataModel.getSpec();
                // An empty spec or an extend database builds the quota here at the position; any
                // other spec goes through the system insert, relative to item when it is a
                // CostItem and to the owner otherwise.
                if (StringUtil.isStringEmptyOrNull(spec) || QuotaDefSingleton.isExtendQuotaDB(spec)) {
                    costItem = insertQuota(position, quotaDataModel, index);

                } else {

                    costItem = insSysQuota(item instanceof CostItem ? (CostItem) item : owner, quotaDataModel);

                }
                return CollectionUtil.createList(costItem);
            }
            return null;

        }

        // Without an owner the plain quota model is inserted through the dialog and the enterprise
        // quota is added under the result.
        CostItem costItem = ListingInsertAndReplaceUtil.insertDataViaDialog(item, genQuotaDataModel(dataModel));
        addEnterpriseQuotas(costItem, dataModel);

        return CollectionUtil.createList(costItem);
    }

    /**
     * A Listing gets the quota appended, a Quota gets it inserted into its own owner at index, a
     * Caption is handled by addCaptionPosition, and any other position returns null with the quota
     * left unattached.
     */
    public static Quota insertQuota(BaseItem position, EnterpriseQuotaDataModel quotaDataModel, int index) {
        Quota quota = new Quota();
        if (position instanceof Listing) {
            position.add(quota);
        } else if (position instanceof Quota) {
            ((BaseItem) position.getOwner()).insert(index, quota);
        }

        else if (position instanceof Caption) {
            addCaptionPosition(position, quota);
        } else {
            return null;
        }

        // Filled in only after attaching, so content lookups can reach the Project and
        // UnitProject.
        updateEnterpriseQuota(quota, quotaDataModel);

        quota.setQtyExpr(quotaDataModel.getQtyStr());
        return quota;
    }

    /**
     * An empty Caption gets a new listing through insertQuotaPrinceDefListing to hold the quota;
     * otherwise the first direct child Listing receives it.
     */
    private static void addCaptionPosition(BaseItem position, Quota quota) {
        Caption caption = (Caption) position;
        List<BaseItem> directChildren = caption.getDirectChildren();
        if (CollectionUtil.isEmpty(directChildren)) {
            position = insertQuotaPrinceDefListing(caption);
            position.add(quota);
            return;
        }
        Listing innerListing = null;
        for (Iterator<BaseItem> iterator = directChildren.iterator(); iterator.hasNext();) {
            BaseItem baseItem = iterator.next();
            if (baseItem instanceof Listing) {
                innerListing = (Listing) baseItem;
                break;
            }
        }
        if (innerListing == null) {
            return;
        }

        position = innerListing;
        position.add(quota);
    }

    /**
     * Creates a listing with a fixed name and the number "CTQ" under the caption through the
     * dialog path and casts the result to Listing.
     */
    private static Listing insertQuotaPrinceDefListing(Caption caption) {
        ListingDataModel dataModel = new ListingDataModel();
        dataModel.setName("定额计价清单");
        dataModel.setNumber("CTQ");
        return (Listing) ListingInsertAndReplaceUtil.addDataViaDialog(caption, dataModel);
    }

    public static List<CostItem> replaceEnterpriseListing(Object item, EnterpriseQuotaDataModel dataModel) {
        workContent = dataModel.getWorkContent();
        CostItem owner = getOnlyPutQuotasOwner(item);
        // Replacement in place happens only when an owner is found and the selected item is itself
        // a Quota; everything else goes through the replace dialog.
        if (owner != null && item instanceof Quota) {
            Quota quota = (Quota) item;
            EnterpriseQuotaDataModel quotaDataModel = dataModel;
            // A quota without a code stays as it is when canAddQuota refuses the new number.
            if (StringUtil.isStringEmptyOrNull(quota.getCode())
                    && !ListingInsertAndReplaceUtil.canAddQuota(quotaDataModel.getNumber())) {
                return CollectionUtil.createList(quota);
            }

            // A refused insert only shows a notice; the replacement still goes on.
            boolean canInsertQuota = ListingInsertAndReplaceUtil.canInsertQuota(quotaDataModel);
            if (!canInsertQuota) {
                notifyAddUnuseQuota(quotaDataModel);

            }
            // A model with no number turns the quota into a supplementary one through
            // replace2BCQuota instead of enterprise data.
            if (quotaDataModel.getNumber() == null) {
                ListingInsertAndReplaceUtil.replace2BCQuota(quota, quotaDataModel);
                return CollectionUtil.createList(quota);
            }
            // The old quota data is cleared before the enterprise fields are written over it.
            ListingInsertAndReplaceUtil.clearOldQuotaInfo(quota);
            updateEnterpriseQuota(quota, quotaDataModel);
            return CollectionUtil.createList(quota);

        }

        CostItem costItem = ListingInsertAndReplaceUtil.replaceDataViaDialog(item, genQuotaDataModel(dataModel));
        addEnterpriseQuotas(costItem, dataModel);

        return CollectionUtil.createList(costItem);
    }

    private static void notifyAddUnuseQuota(QuotaDataModel quotaDataModel) {
        String spec = quotaDataModel.getSpec();
        notifyAddUnuseQuota(spec);
    }

    /**
     * Shows an information popup over the active shell, naming the quota database by the short
     * name from QuotaDefSingleton.
     */
    private static void notifyAddUnuseQuota(String spec) {
        String shortName = QuotaDefSingleton.getQuotaDBName(spec);
        String msg = String.format(
                "　　由于您未购买专业【%s】，当前工程中已经达到了免费20条定额的上限，当继续添加的定额识别为补充定额。 如果您希望继续使用，请联系销售人员购买！",
                shortName, shortName);

        Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, "提示", msg);

    }

}
