/*
 * Turns each quota row of an imported sheet into a Quota and attaches it to the current listing
 * owner. dealRow reads the code, name, quantity-expression and unit cells and cleans the code. It
 * then asks the owner strategy to make sure a listing exists, adds the quota to the context, and
 * lets applyQuota copy a standard definition found by guessing a spec from the code. The
 * constructor reads the import config once and fixes the owner strategy, the name/unit strategy
 * and the prefix packs that guessSpecFromCode scans in order.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;

/**
 * 处理定额信息读取
 * <p>
 * 注意前缀的查询要是无二义性的
 */
public class QuotaRowDealer implements IRowDealer {

    /**
     * Matches a run of digits, a hyphen and at least one more character, e.g. "3-12"; such codes
     * bypass the prefix packs and get specialPatternSpec.
     */
    private final static String QUOTA_02_SPEC_PATTERN = "\\d+-.+"; // 配合比应用
    /**
     * Used with replaceFirst to drop a single trailing L or l, so "A1-5L" is looked up as "A1-5".
     */
    private final static Pattern LISHI_PATTERN = Pattern.compile("L$", Pattern.CASE_INSENSITIVE);

    private final IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);

    /**
     * Taken from config.getSpecialSpec() and returned for every code matching
     * QUOTA_02_SPEC_PATTERN.
     */
    private final String specialPatternSpec; // 特殊定额全称

    /**
     * Substrings cut from quota codes by getFilterCode, applied in array order.
     */
    private String[] filterStrs;


    /**
     * Kept in the mapping's iteration order; the first pack whose prefix starts the code wins, so
     * overlapping prefixes resolve by that order.
     */
    private List<SpecPack> packs = new ArrayList<SpecPack>();
    /**
     * 无定额时用于补充定额
     */
    private QuotaDataModel emptyModel;
    /**
     * 根据配置，处理属性
     */
    private PropHandler handler;
    /**
     * 判断是分部分项计价还是清单计价
     *
     * @see PricingType
     */
    private OwnerSetter ownerSetter;
    /**
     * When false, dealRow blanks the code, so no spec is guessed and emptyModel is used for every
     * row.
     */
    private boolean applyQuota;


    private StoneAdjustDealer adjustDealer;
    private ConcreteAdjustDealer concreteAdjustDealer;


    public QuotaRowDealer(SheetContext context, SpecialExcelImportConfig config) {
        // 获取特殊定额配置
        specialPatternSpec = config.getSpecialSpec();
        // Any pricing type other than LISTING falls to the QUOTA owner strategy.
        ownerSetter = config.getType() == PricingType.LISTING ? OwnerSetter.LISTING : OwnerSetter.QUOTA;

        filterStrs = HSSFUtil.initFilterStrs(config);

        this.applyQuota = config.isApplyQuota();

        // Standard name and unit replace the sheet values only when quotas are applied and the
        // config asks for it; otherwise the sheet text is kept.
        this.handler = this.applyQuota && config.isChangeQuotaProp() ? PropHandler.USE_STANDARD : PropHandler.STAY_SAME;
        // One shared fallback model for all rows whose spec can't be guessed; only its name is set
        // here.
        emptyModel = new QuotaDataModel();
        emptyModel.setName("补充定额");

        adjustDealer = StoneAdjustDealer.getInstance();
        concreteAdjustDealer = ConcreteAdjustDealer.getInstance();

        initPacks(config);
    }

    /**
     * 初始化packs
     *
     * @param config
     */
    private void initPacks(SpecialExcelImportConfig config) {
        // When CostQuotaUtil.is17CostQuota accepts the cost quota name, the mapping is fetched
        // with the false argument; otherwise the no-argument variant is used.
        String costQuotaName = config.getCostQuotaName();
        Map<String, String> mapping = null;
        // 17
        if (CostQuotaUtil.is17CostQuota(costQuotaName)) {
            mapping = QuotaDefSingleton.getPrefixSpecMapping(false);
        } else {
            mapping = QuotaDefSingleton.getPrefixSpecMapping();
        }

        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Entries with an empty prefix or spec are skipped, as is any spec containing "02", so
            // no pack can ever return such a spec.
            if (StringUtil.isStringEmptyOrNull(key) || StringUtil.isStringEmptyOrNull(value) || value.contains("02")) {
                continue;
            }
            packs.add(new SpecPack(key, entry.getValue()));
        }

    }

    @Override
    public void dealRow(Row row, SheetContext context) {

        // The code cell is trimmed here; the name cell read below is not.
        String code = HSSFUtil.getCellValueAsString(row, context.getCodeIndex()).trim();
        // 原始编码
        String srcCode = code;
        // srcCode ends as the filtered code before the L is stripped; a quota that turns out not
        // to be a system quota gets it back, so "A1-5L" is looked up as "A1-5" but kept as
        // "A1-5L".
        if (applyQuota) {
            // 过滤一些字符串，但是对系统定额不做任何过滤
            code = getFilterCode(code);
            // 定额编码、定额名称后缀带有“L”的话，删除
            srcCode = code;
            code = LISHI_PATTERN.matcher(code).replaceFirst("");
        } else {
            // 不应用定额
            code = "";
            srcCode = code;
        }

        String name = HSSFUtil.getCellValueAsString(row, context.getNameIndex());

        Quota quota = new Quota();
        quota.setQtyExpr(HSSFUtil.getCellValueAsString(row, context.getQtyIndex()));
        quota.setCode(code);
        quota.setCalcUnit(HSSFUtil.getCellValueAsString(row, context.getUnitIndex()));

        // 按配置吧quota放在不同的地方
        ownerSetter.setQuotaOwner(context); // 先设置Quota 所有者
        // The owner strategy runs first, so any listing it creates is already in the context when
        // the quota is added.
        context.addQuota(quota);

        UnitProject unitProject = context.getUnitProject();

        IBaseItem root = unitProject.getRoot();

        // The unit project's root is cast to Project for the canAssembleQuota check.
        applyQuota(code, name, quota, (Project) root);

        // 如果不是系统定额
        if (!quota.isSysQuota()) {
            // 还原 srcCode
            quota.setCode(srcCode);
        }

    }

    /**
     * Looks up the model for the cleaned code and copies its spec, work code, content, name and
     * unit onto the quota. An empty code matches neither the pattern nor any non-empty prefix, so
     * it gets emptyModel.
     */
    private void applyQuota(String code, String name, Quota quota, Project root) {
        String spec = guessSpecFromCode(code);
        QuotaDataModel qdm = null;
        if (spec != null) {
            qdm = quotaService.queryQuotaDetail(spec, code);
            String qdmName = qdm.getName();
            // A model named 未定义定额 is renamed 补充定额, the same name emptyModel carries.
            if (!StringUtil.isStringEmptyOrNull(qdmName) && "未定义定额".equals(qdmName.trim())) {
                qdm.setName("补充定额");
            }
        }

        if (qdm == null) {
            qdm = emptyModel;
        }

        quota.setQuotaDef(qdm.getSpec());
        quota.setWorkCode(qdm.getWorkCode());

        // The flag is true when the model has no number or canAssembleQuota rejects it for this
        // root.
        QuotaContentGenerator.generateQuotaContent(quota, qdm.getNumber() == null
                || !ListingInsertAndReplaceUtil.canAssembleQuota(root, qdm));

        // Name and unit go through the PropHandler chosen in the constructor; the unit passed is
        // the one read from the sheet.
        handler.setName(quota, name, qdm);
        handler.setUnit(quota, quota.getCalcUnit(), qdm);

        // 有混凝土材料时应用石材换算
        if (!concreteAdjustDealer.getConcreteMaterial(quota).isEmpty()) {
            // Stone type change is applied only when getConcreteMaterial returns a non-empty
            // result for this quota.
            adjustDealer.doQuotaStoneTypeChange(quota, true);
        }
    }

    /**
     * 截去编码中各过滤串最后一次出现处及其之后的部分，含 XTTZ、JSJ、CGZJ 的编码不处理
     *
     * @param code
     * @return
     */
    private String getFilterCode(String code) {
        String str = code;
        for (String filter : filterStrs) {
            // The exemption is tested on the original code, not the cut string, so a code
            // containing any of the three markers passes every filter unchanged.
            if (!code.contains("XTTZ") && !code.contains("JSJ") && !code.contains("CGZJ")) {
                // Each filter cuts at its last occurrence in the string left by earlier filters;
                // with a filter "#", "A1-5#2#9" becomes "A1-5#2".
                int lastIndex = str.lastIndexOf(filter);
                if (lastIndex > -1) {
                    str = str.substring(0, lastIndex);
                }
            }
        }
        return str;
    }

    @Override
    public void dealAllDataGot(SheetContext context) {
    }

    /**
     * Returns the special spec for pattern codes, else the spec of the first pack whose prefix
     * starts the code, else null.
     */
    private String guessSpecFromCode(String code) {
        if (code.matches(QUOTA_02_SPEC_PATTERN)) {
            return this.specialPatternSpec;
        }
        for (SpecPack pack : packs) {
            if (pack.isPrefixOf(code)) {
                return pack.getSpec();
            }
        }
        return null;
    }

    /**
     * Pairs a code prefix with its spec; matching is a plain case-sensitive startsWith.
     */
    private static class SpecPack {
        private String spec;
        private String prefix;

        public SpecPack(String prefix, String spec) {
            this.prefix = prefix;
            this.spec = spec;
        }

        public String getSpec() {
            return spec;
        }

        public boolean isPrefixOf(String code) {
            return code.startsWith(this.prefix);
        }
    }


    /**
     * Chooses whether a quota's name and unit come from the sheet row or from the looked-up model.
     */
    private enum PropHandler {
        /**
         * 保持Excel表中的信息不变
         */
        STAY_SAME {
            @Override
            public void setName(Quota quota, String name, QuotaDataModel qdm) {
                quota.setName(name);
            }

            @Override
            public void setUnit(Quota quota, String unit, QuotaDataModel qdm) {
                quota.setCalcUnit(unit);
            }
        },
        /**
         * 使用标准定额里的定义
         */
        USE_STANDARD {
            @Override
            public void setName(Quota quota, String name, QuotaDataModel qdm) {
                quota.setName(qdm.getName());
            }

            @Override
            public void setUnit(Quota quota, String unit, QuotaDataModel qdm) {
                quota.setCalcUnit(qdm.getUnit());
            }
        };

        public abstract void setName(Quota quota, String name, QuotaDataModel qdm);

        public abstract void setUnit(Quota quota, String unit, QuotaDataModel qdm);

    }


    /**
     * Makes sure the current listing owner has somewhere to hold a quota before it is added.
     */
    private enum OwnerSetter {
        LISTING {
            @Override
            public void setQuotaOwner(SheetContext context) {
                CostItem item = context.getListingOwner();
                // An owner with children is left as is; only an empty owner gets one placeholder
                // listing named 空清单 with an empty code.
                if (item.hasChildren()) {
                    // 不做任何工作
                    return;
                }
                Listing lst = new Listing();
                lst.setName("空清单"); // TODO  deal with i18n
                lst.setCode("");
                lst.expand(false);
                context.addListing(lst);
            }
        },
        QUOTA {
            @Override
            public void setQuotaOwner(SheetContext context) {
                CostItem item = context.getListingOwner(); // UnitProject/Caption
                if (CostItemUtil.isUnitCost(item)) { // 如果是单价工程
                    dealUnitCost(context, item);
                    return;
                }

                Listing listing = null;
                // An owner with no children gets a new, unnamed listing.
                if (!item.hasChildren()) {
                    listing = new Listing();

                    context.addListing(listing);
                } else { // 已经有子节点了
                    List<Caption> captions = item.getChildrenByClass(Caption.class);
                    // 若子节点中还有节点，则不做任何工作
                    if (CollectionUtil.isEmpty(captions)) {

                        // Only an owner with no Caption children reuses its first child, which the
                        // cast requires to be a Listing.
                        listing = (Listing) item.getItem(0);
                        List<Listing> listings = context.getListings();

                        // Registers the listing only when it isn't already the last one, so
                        // consecutive quota rows under the same owner don't add it twice.
                        if (listings.isEmpty() || listings.get(listings.size() - 1) != listing) {
                            context.addListingInQuotaPricing(listing);
                        }
                    }
                }
            }

            private void dealUnitCost(SheetContext context, CostItem item) {
                // A unit-cost owner with no children gets a new caption and then a placeholder
                // listing; one that has children is left unchanged.
                if (!item.hasChildren()) {
                    Caption caption = new Caption();
                    context.addCaption(caption);

                    Listing lst = new Listing();
                    lst.setName("空清单"); // TODO  deal with i18n
                    lst.setCode("");
                    lst
                            .expand(false);
                    context.addListing(lst);
                }
            }
        };

        public abstract void setQuotaOwner(SheetContext context);
    }

}
