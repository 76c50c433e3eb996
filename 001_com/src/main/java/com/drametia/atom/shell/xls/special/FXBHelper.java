/*
 * Turns the rows of an imported sheet into a tree of readers: special listings at the top, holding
 * sections and listings, with quotas hung under listings. genFXB11Data walks the rows in order and
 * keeps the current special listing, section and listing as local cursors, so what a row means
 * depends on the rows before it, and continuation rows extend the last listing or quota instead of
 * starting new ones. The other static methods support quota handling: getQuotaCode strips suffixes
 * from a code, getQuotaModelByCode picks a spec from the code and asks the shared quota service,
 * and generateQuotaContent rebuilds a quota's content inside its project.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsCell;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 导入EXCEL收集器向companion输出的数据结构构造
 * 
 */
public class FXBHelper {
    /**
     * isNumberUnavailing checks a sequence cell against these Chinese numerals, zero to ten; a hit
     * marks the row as a special-listing heading.
     */
    private static final String[] NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
    /**
     * Anchored at the end and case-insensitive, so getQuotaCode removes one trailing L or l, e.g.
     * "A1-3L" becomes "A1-3".
     */
    private static final Pattern LISHI_PATTERN = Pattern.compile("L$", Pattern.CASE_INSENSITIVE);
    /**
     * Digits, a dash, then anything, e.g. "1-12"; for such codes guessSpecFromCode keeps the
     * caller's spec instead of searching the prefix mapping.
     */
    private static final String QUOTA_02_SPEC_PATTERN = "\\d+-.+";
    /**
     * Created once when the class loads and shared by every getQuotaModelByCode call.
     */
    private static IQuotaService service = ServiceFactory.createService(IQuotaService.class);

    /**
     * Two ways to fill a quota's name and unit: STAY_SAME keeps the strings read from the sheet,
     * while USE_STANDARD takes them from the looked-up QuotaDataModel and ignores the passed
     * strings.
     */
    public enum PropHandler {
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
     * 依据Excel文档构造数据结构。
     * 
     * @param content
     *            传入Content
     * @return List
     */
    public static List<SpecListingReader> getFXB11Data(XlsContent content, boolean isCatiopnType) {
        List<SpecListingReader> readers = new ArrayList<SpecListingReader>();
        List<XlsHeader> headers = content.getHeaders();
        List<XlsRow> currentRows = content.getRows();
        // An empty list is returned rather than null, so callers can test emptiness only.
        if (CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(currentRows)) {
            return readers;
        }
        XlsProc proc = new XlsProc(headers);
        genFXB11Data(readers, proc, currentRows, isCatiopnType);

        return readers;
    }

    private static void genFXB11Data(List<SpecListingReader> readers, XlsProc proc, List<XlsRow> currentRows,
            boolean isCatiopnType) {
        // 分部工程
        SpecListingReader specListing = null;
        // Cursors for the current section and listing; each is reset to null whenever a node above
        // it starts, so later rows cannot attach to a stale parent.
        SectionReader section = null;
        ListingReader listing = null;
        for (XlsRow row : currentRows) {
            // Rows with any other identity type are skipped without moving the cursors.
            if (!"导入".equals(row.getIdentityType())) {// 忽略
                continue;
            }
            String xh = proc.getTrimString(row, "序号");
            XlsCell xlsCell = proc.getXlsCell(row, "序号");

            // 序号为中文数字或列合并时作为分部工程
            boolean specFlag = isNumberUnavailing(xh) || xlsCell.isColspanCell();
            // The heading test runs before the code test, so a row with a numeral sequence or a
            // merged sequence cell never becomes a section or listing.
            if (specFlag) {
                // The new special listing is appended to readers, and section and listing are
                // cleared so the following rows attach directly to it.
                specListing = readSpeclisting(readers, proc, row, xlsCell.isColspanCell());
                section = null;
                listing = null;
                continue;
            }
            String code = proc.getTrimString(row, "清单编号");
            // With isCatiopnType only bracketed codes such as "[A]" are sections; otherwise codes
            // with a dot or short numbers also are, e.g. "1.2" and "12" are sections while
            // "010101001" is a listing.
            boolean sectionMatch = isCatiopnType ? code.matches("^\\[.*\\]$") //
                    : code.matches("^\\[.*\\]$") || matchCaptionTag(code);// 匹配[xxx]或包含“.”的作为示意章节
            // Rows with an empty code or a non-section code are listing or quota rows.
            if (StringUtil.isStringEmptyOrNull(code) || !sectionMatch) {
                ListingReader newListing = readListingNQuota(listing, proc, row);
                // readListingNQuota returns the current listing when the row only added a quota or
                // continued text; attaching only a different object means each listing is added
                // exactly once.
                if (newListing != null && newListing != listing) {
                    // Rows that come before any heading get a nameless special listing created on
                    // demand.
                    if (specListing == null) {
                        specListing = readEmptySpeclisting(readers);
                    }
                    if (section == null) {
                        specListing.addItem(newListing);
                    } else {
                        // A listing under a section sits one level below it; without a section it
                        // goes straight into the special listing.
                        newListing.setLevel(section.getLevel() + 1);
                        section.addItem(newListing);
                    }
                    listing = newListing;
                }
                continue;
            }

            // Sections are added flat to the special listing whatever their level, and the listing
            // cursor is cleared so quota rows below a section do not join the previous listing.
            if (specListing == null) {
                specListing = readEmptySpeclisting(readers);
            }
            section = readSection(proc, row);
            specListing.addItem(section);
            listing = null;
        }
    }

    /**
     * 包含“.”或长度小于4的数字视为章节标记
     */
    private static boolean matchCaptionTag(String code) {
        // Example: "1.2" contains a dot and "12" is a short number, so both are caption tags,
        // while "0101" has four characters and is not.
        if (code.contains(".") || (NumberUtil.isDouble(code) && code.length() < 4)) {
            return true;
        }
        return false;
    }

    private static SpecListingReader readEmptySpeclisting(List<SpecListingReader> readers) {
        SpecListingReader specListing;
        specListing = new SpecListingReader();
        // Marked empty with a blank name, so the holder can be told apart from one read from a
        // heading row.
        specListing.setName("");
        specListing.setEmpty(true);
        readers.add(specListing);
        return specListing;
    }

    private static SectionReader readSection(XlsProc proc, XlsRow row) {
        SectionReader section = new SectionReader();
        String code = proc.getTrimString(row, "清单编号");
        String unit = proc.getString(row, "计量单位");

        String qty = proc.getString(row, "清单工程量");

        String name = proc.getString(row, "项目名称及特征描述");
        section.setName(name);
        section.setCalcUnit(unit);
        section.setQty(qty);
        // 章节层级由编号中“.”分隔的段数决定
        section.setLevel(code.split("\\.").length);

        return section;
    }

    /**
     * 1、读取清单； 2、读取定额；
     */
    private static ListingReader readListingNQuota(ListingReader owner, XlsProc proc, XlsRow row) {
        // The result is the owner when the row continues it, a new listing when the sequence
        // changes, or null when the row has no sequence and there is no current listing.
        ListingReader listing = null;

        String listingCode = proc.getTrimString(row, "清单编号");
        listingCode = listingCode.replaceAll("\n|\r", ""); // 去除回车

        String xh = proc.getTrimString(row, "序号");
        // An empty sequence means the row continues the current listing, so its description and
        // code text are appended instead of a new listing being made.
        if (StringUtil.isStringEmptyOrNull(xh)) {
            if (owner != null) {
                listing = owner;
                setListingNameNCode(proc, row, listing, listingCode);
            }
        } else {
            listing = getListing(owner, proc, row);
        }
        // The caller treats null as nothing to attach and keeps its cursors as they are.
        if (listing == null) {
            return null;
        }

        String quotaCode = proc.getTrimString(row, "定额编号");
        // Spaces and line breaks are removed so a code split over several rows can be joined by
        // plain concatenation.
        quotaCode = quotaCode.replace(" ", "").trim();
        quotaCode = quotaCode.replaceAll("\n|\r", "");

        String quotaQty = proc.getTrimString(row, "定额工程量");

        String quotaName = proc.getString(row, "定额名称");
        String newName = quotaName.replace(" ", "").trim();
        // Subtotal rows add no quota; only the listing is returned.
        if ("小计".equals(quotaCode) || "小计".equals(newName)) {
            // 防范小计的补充描述
            return listing;
        }

        if (StringUtil.isStringEmptyOrNull(quotaQty)) {
            // 如果数量为空，则检查名称是否为空，
            if (StringUtil.isStringEmptyOrNull(quotaName)) {
                // 定额名称为空时不作处理
                return listing;
            } else {
                // quotaname不为空，有两种情况，一种是此名称为换行，另一种未补新定额，带有编号的（开挖沟槽挖土V01）行号不为空，则直接更新
                // 补充编号和名称的校验优先级最高
                if (checkQuota(proc, row, quotaCode)) {
                    // A row with code, name and unit but no quantity is a new quota; its quantity
                    // is given as "0".
                    QuotaReader quota = readQuota(proc, row, quotaCode, "0");
                    listing.addItem(quota);
                    return listing;
                }

                if (!StringUtil.isStringEmptyOrNull(quotaCode) || !StringUtil.isStringEmptyOrNull(quotaName)) {
                    // Otherwise the row continues the last quota: e.g. a quota with code "A1-" and
                    // name "Dig" plus a row with code "2" and name " trench" becomes "A1-2" and
                    // "Dig trench". If the listing has no quota yet the row is dropped.
                    List<QuotaReader> quotas = listing.getQuotas();
                    if (CollectionUtil.isEmpty(quotas)) {
                        return listing;
                    }
                    QuotaReader quotaReader = quotas.get(quotas.size() - 1);
                    quotaReader.setCode(quotaReader.getCode() + quotaCode);
                    quotaReader.setName(quotaReader.getName() + quotaName);
                    return listing;
                }

            }
        }

        // Once a quantity is present a quota is added, even if its code or name is empty.
        QuotaReader quota = readQuota(proc, row, quotaCode, quotaQty);
        listing.addItem(quota);

        return listing;
    }

    private static boolean checkQuota(XlsProc proc, XlsRow row, String quotaCode) {
        String name = proc.getString(row, "定额名称");
        String unit = proc.getString(row, "定额单位");
        // True only when code, name and unit are all filled in.
        if (StringUtil.hasEmpty(new String[] { quotaCode, name, unit })) {
            return false;
        }
        return true;
    }

    // 获取清单信息：
    // 若序号相等，则返回owner
    // 否则，读取新的清单
    private static ListingReader getListing(ListingReader owner, XlsProc proc, XlsRow row) {
        String listingCode = proc.getTrimString(row, "清单编号");
        listingCode = listingCode.replaceAll("\n|\r", ""); // 去除回车
        String xh = proc.getTrimString(row, "序号");
        ListingReader listing;
        // The same sequence number as the current listing, e.g. repeated in a split block, reuses
        // the owner instead of making a duplicate.
        if (owner != null && StringUtil.sameStr(xh, owner.getXh())) {
            listing = owner;
        } else {
            listing = readListing(proc, row, listingCode);
        }
        return listing;
    }

    private static void setListingNameNCode(XlsProc proc, XlsRow row, ListingReader listing, String listingCode) {
        // 描述为空时不追加，防止覆盖原描述
        String listingName = proc.getString(row, "项目名称及特征描述");
        if (StringUtil.isStringEmptyOrNull(listingName)) {
            return;
        }
        // The description is appended, not replaced, so a listing's text can be collected across
        // several rows.
        listing.setName(listing.getName() + listingName);
        // The code is only extended when the row has one that differs from the current code, e.g.
        // "0101" followed by "01001" gives "010101001".
        if (StringUtil.isStringEmptyOrNull(listingCode) || StringUtil.sameStr(listingCode, listing.getCode())) {
            return;
        }
        listing.setCode(listing.getCode() + listingCode);
    }

    private static QuotaReader readQuota(XlsProc proc, XlsRow row, String quotaCode, String quotaQty) {
        QuotaReader quota = new QuotaReader();
        quota.setCode(quotaCode);
        // 定额名称
        String quotaName = proc.getString(row, "定额名称");
        quota.setName(quotaName);
        // 定额单位
        String quotaUnit = proc.getString(row, "定额单位");
        quota.setCalcUnit(quotaUnit);

        // 定额工程量
        quota.setQty(quotaQty);
        return quota;
    }

    private static ListingReader readListing(XlsProc proc, XlsRow row, String listingCode) {
        ListingReader listing = new ListingReader();
        listing.setXh(proc.getTrimString(row, "序号"));
        listing.setCode(listingCode);

        String name = proc.getString(row, "项目名称及特征描述");
        listing.setName(name);

        String unit = proc.getString(row, "计量单位");
        listing.setCalcUnit(unit);

        String qty = proc.getString(row, "清单工程量");
        // An empty listing quantity defaults to "1", so when quota quantities are later multiplied
        // by it they stay as read.
        if (StringUtil.isStringEmptyOrNull(qty)) {
            qty = "1";
        }
        listing.setQty(qty);
        return listing;
    }

    private static SpecListingReader readSpeclisting(List<SpecListingReader> readers, XlsProc proc, XlsRow row,
            boolean isColspanCell) {
        SpecListingReader specListing;
        specListing = new SpecListingReader();
        String name = proc.getTrimString(row, "清单编号");
        // In a merged heading row the text sits in the sequence column, so the name is read from
        // there instead of the code column.
        if (isColspanCell) {
            name = proc.getTrimString(row, "序号");
        }
        specListing.setName(name);
        readers.add(specListing);
        return specListing;
    }

    private static boolean isNumberUnavailing(String xh) {
        for (String number : NUMBERS) {
            // A substring match, so any sequence containing one of the numerals, such as "十二" or
            // "(三)", counts as a heading.
            if (xh.contains(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 此方法有可能要走定额管理接口
     * 
     * @param code
     * @param contextSpec
     * @param newCostQuota
     * @return 若找到定义，则返回，若未找到返回一个新对象
     */
    public static QuotaDataModel getQuotaModelByCode(String code, String contextSpec, boolean newCostQuota) {
        // When no spec can be found the service is not called and a new model named "补充定额" is
        // returned.
        String spec = guessSpecFromCode(code, contextSpec, newCostQuota);
        QuotaDataModel qdm = null;
        if (spec != null) {
            qdm = service.queryQuotaDetail(spec, code);
            // 底层接口若没有找到该定义，定额名称为“未定义定额”，此处调整为"补充定额"
            String qdmName = qdm.getName();
            if (!StringUtil.isStringEmptyOrNull(qdmName)) {
                // Compared after trimming, so padded names are also renamed.
                if ("未定义定额".equals(qdmName.trim())) {
                    qdm.setName("补充定额");
                }
            }
        }
        if (qdm == null) {
            // 未找到定义时构造名称为“补充定额”的定额
            qdm = new QuotaDataModel();
            qdm.setName("补充定额");
        }
        return qdm;
    }

    public static String getQuotaCode(String code, String escapeStr) {
        String str = code;
        if (escapeStr != null) {
            // Full-width commas are turned into ASCII commas, so either can separate filters.
            String[] filterStrs = escapeStr.replaceAll("，", ",").split(",");

            for (String filter : filterStrs) {
                // Filters are applied in order, each to the already shortened string, cutting at
                // its last occurrence; e.g. "A1-3换" with filter "换" becomes "A1-3".
                int lastIndex = str.lastIndexOf(filter.trim());
                if (lastIndex > -1) {
                    str = str.substring(0, lastIndex);
                }
            }

        }
        // 去掉末尾的字段 L
        return LISHI_PATTERN.matcher(str).replaceFirst("");

    }

    private static String guessSpecFromCode(String code, String spec, boolean newCostQuota) {
        if (code.matches(QUOTA_02_SPEC_PATTERN)) {
            return spec;
        } else {
            // The mapping is chosen by the negated newCostQuota flag; the first all-digit key that
            // is a prefix of the code wins, so the map's iteration order decides between
            // overlapping prefixes.
            Map<String, String> mapping = QuotaDefSingleton.getPrefixSpecMapping(!newCostQuota);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String key = entry.getKey();
                // Keys with non-digit characters never match here.
                if (key != null && key.matches("^\\d+")) {
                    if (code.startsWith(key)) {
                        return entry.getValue();
                    }
                }
            }
            // Null tells getQuotaModelByCode to skip the service and build a supplementary quota.
            return null;
        }
    }

    public static void generateQuotaContent(Quota quota, boolean isComplementary) {
        // Quotas whose root is not a Project are left unchanged.
        if (!(quota.getRoot() instanceof Project)) {
            return;
        }

        Project prj = (Project) quota.getRoot();
        // Content is generated first, then the condition set is built from it and assembled into
        // the cost tabs, so each step sees the previous one's result.
        QuotaContentGenerator.generateContents(prj, quota, isComplementary);
        CostQuota costQuota = QuotaContentGenerator.buildQuotaCondSet(quota, prj);
        CostTabAssembler.assemble(quota, costQuota, null);

        // After assembly an up message and then a down message are sent from the quota itself.
        quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
    }

}
