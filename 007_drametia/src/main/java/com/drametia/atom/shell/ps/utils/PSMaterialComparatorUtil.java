/*
 * Sorts a project's materials by an ordered list of user-chosen columns and renumbers their sort
 * indexes to match. FieldDealer maps each column caption, after getFormateName, to a comparison of
 * one Material value, some of them scoped by a cost item id. compareUsingDealer walks the SortInfo
 * list in order, flips the sign for descending entries, and stops at the first column that
 * differs. sortMaterialBySortInfo sorts with that chain, or by creation index when the project has
 * no sort info, and resetMaterialsSortIndex applies it to a copy of the project's materials before
 * writing indexes back. Shared static state is the pinyin comparator, the progress settlement
 * service and the RCJ type priority map, which category also reads.
 */
package com.drametia.atom.shell.ps.utils;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.materialgroup.MateSortIndexComparator;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.shell.ps.speclisting.PSGridUIUtil;
import com.drametia.support.pinyin.PinyinComparator;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Title:项目材料的公共规则
 * Description: 项目材料分类排序规则
 */
public class PSMaterialComparatorUtil {
    public static final String UP = "升";
    /**
     * SortInfo.getSortType() is compared against DOWN only, so any other sort type value keeps
     * ascending order.
     */
    public static final String DOWN = "降";

    /**
     * Each constant is one sortable column. Its constructor text becomes the key looked up from
     * SortInfo.getText(), and compare returns a negative, zero or positive value in ascending
     * order. The id is the cost item id passed to the quantity getters; columns that read no
     * quantity ignore it.
     */
    private enum FieldDealer {
        /**
         * Subtracts the two sort indexes, so indexes 3 and 7 give -4 and the lower index comes
         * first.
         */
        SORT_INDEX("顺序") {
            public int compare(long id, Material src, Material dest) {
                int bLeft = src.getSortIndex();
                int bRight = dest.getSortIndex();
                return (bLeft - bRight);
            }
        },

        /**
         * Booleans are mapped to 0 or 1, so in ascending order materials that are not main
         * materials come before main ones.
         */
        MAIN_MATE("主要") {
            public int compare(long id, Material src, Material dest) {
                int bLeft = src.isMainMate() ? 1 : 0;
                int bRight = dest.isMainMate() ? 1 : 0;
                return (bLeft - bRight);
            }
        },

        /**
         * Delegates to MaterialList.DispCodeComparator through one instance created with the enum
         * constant and reused for every comparison.
         */
        CODE("材料编码") {
            private MaterialList.DispCodeComparator comparator = new MaterialList.DispCodeComparator();

            public int compare(long id, Material src, Material dest) {
                return comparator.compare(src, dest);
            }
        },
        /**
         * Text columns that go through compareChineseStr are ordered by the pinyin comparator,
         * with null treated as an empty string.
         */
        NAME("材料名称") {
            public int compare(long id, Material src, Material dest) {
                return compareChineseStr(src.getDispName(), dest.getDispName());
            }
        },
        SPEC("材料规格") {
            public int compare(long id, Material src, Material dest) {
                return compareChineseStr(src.getMspec(), dest.getMspec());
            }
        },
        UNIT("单位") {
            public int compare(long id, Material src, Material dest) {
                return compareChineseStr(src.getCalcUnit(), dest.getCalcUnit());
            }
        },
        /**
         * Price columns use Double.compare, so -0.0 sorts before 0.0 and NaN sorts after every
         * other value.
         */
        CTRLPRICE("最低控制价") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getCtrlPrice(), dest.getCtrlPrice());
            }
        },
        FJCTRLPRICE("控制价") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getFjCtrlPrice(), dest.getFjCtrlPrice());
            }
        },
        /**
         * The rate is the percentage by which the market price falls below the fj control price.
         * For example, a control price of 200 and a market price of 150 give 50 / 200 * 100 = 25.
         */
        FJPRICERATE("控制价下浮(%)") {
            private double getRate(Material material) {
                // A zero control price gives a rate of 0 instead of dividing by zero.
                if (NumberUtil.doubleIsZero(material.getFjCtrlPrice())) return 0d;

                double reducePrice = material.getFjCtrlPrice() - material.getMarketPrice();
                // The percentage is passed through FuncMath.roundFloatTo with a precision argument
                // of -2 before the comparison.
                return FuncMath.roundFloatTo(reducePrice / material.getFjCtrlPrice() * 100, -2);
            }

            public int compare(long id, Material src, Material dest) {
                return compareDouble(getRate(src), getRate(dest));
            }
        },

        /**
         * Compared case-insensitively, with null treated as an empty string.
         */
        MATE_TYPE("材料类别") {
            public int compare(long id, Material src, Material dest) {
                return compareStr(src.getType(), dest.getType());
            }
        },
        /**
         * A material whose RCJ type is "CB" counts as an info price of 0. The before-tax and
         * after-tax info price columns below apply the same rule.
         */
        MON_PRICE("信息价") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(getMonPrice(src), getMonPrice(dest));
            }

            private double getMonPrice(Material material) {
                if ("CB".equals(material.getRCJType())) return 0d;
                return material.getMonPrice();
            }
        },
        MON_BEFORETAX_PRICE("信息价.不含税价格") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(getPrice(src), getPrice(dest));
            }

            private double getPrice(Material material) {
                if ("CB".equals(material.getRCJType())) return 0d;
                return material.getBeforeTaxPrice();
            }
        },
        MON_AFTERTAX_PRICE("信息价.含税价格") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(getAfterTaxPrice(src), getAfterTaxPrice(dest));
            }

            private double getAfterTaxPrice(Material material) {
                if ("CB".equals(material.getRCJType())) return 0d;
                return material.getAfterTaxPrice();
            }
        },
        MARKET_PRICE("市场价") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getMarketPrice(), dest.getMarketPrice());
            }
        },
        BEFORETAX_PRICE("不含税价格") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getbTMarketPrice(), dest.getbTMarketPrice());
            }
        },
        AFTERTAX_PRICE("含税价格") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getaTMarketPrice(), dest.getaTMarketPrice());
            }
        },
        ZZS_RATE("增值税(%)") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getZzsRate(), dest.getZzsRate());
            }
        },
        PRICEFIXRATE("限价下浮率(%)") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getPriceFixByMateType(), dest.getPriceFixByMateType());
            }
        },
        /**
         * Uses getAllQty(id), so the ordering depends on which cost item id the sort was started
         * with.
         */
        TOTAL_QTY("总用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getAllQty(id), dest.getAllQty(id));
            }
        },
        TOTAL_PRICE("合价") {

            // The total is the quantity times the market price. For example, a quantity of 3 at a
            // price of 20 compares as 60.
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getAllQty(id) * src.getMarketPrice(), dest.getAllQty(id)
                        * dest.getMarketPrice());
            }
        },
        SUM_QTY("含商品砼组成.总用量") {

            @Override
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getSumQty(id), dest.getSumQty(id));
            }
        },
        /**
         * Same as the total-price column, but it multiplies getSumQty(id) in place of
         * getAllQty(id).
         */
        SUM_PRICE("含商品砼组成.合价") {

            @Override
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getSumQty(id) * src.getMarketPrice(), dest.getSumQty(id)
                        * dest.getMarketPrice());
            }
        },

        /**
         * Each quantity column from here to the provider column reads one id-scoped getter and
         * compares the values numerically.
         */
        DIRECT_QTY("直接用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getQty(id), dest.getQty(id));
            }
        },
        BCP_QTY("半成品用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getBcpQty(id), dest.getBcpQty(id));
            }
        },
        JX_QTY("机械定额用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getJXQty(id), dest.getJXQty(id));
            }
        },
        SPT_QTY("商品砼用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getSptQty(id), dest.getSptQty(id));
            }
        },
        /**
         * Ranks provider names through the priority map returned for src by
         * MateProviderUtil.getMateProviderCompare. A name missing from that map ranks 0, and the
         * same map is used to rank the dest name.
         */
        PROVIDER("供方") {

            public int compare(long id, Material src, Material dest) {
                return compareStrByPriority(MateProviderUtil.getMateProviderCompare(src), MateProviderUtil
                        .getMateProviderName(src),
                        MateProviderUtil.getMateProviderName(dest), 0);
            }
        },
        /**
         * Ranks RCJ types by PRIORPRITY, which holds ranks from 1 up. Null or unlisted types rank
         * 100, so while fewer than 100 types are listed they sort after every listed type. For
         * example, ranks 1 and 3 give -2.
         */
        RCJ_TYPE("类型") {
            public int compare(long id, Material src, Material dest) {
                return compareStrByPriority(PSMaterialComparatorUtil.PRIORPRITY, src.getRCJType(), dest.getRCJType(),
                        100);
            }
        },
        RCJ_JCTYPE("人工价差类别") {
            public int compare(long id, Material src, Material dest) {
                return compareStr(src.getCompareType(), dest.getCompareType());
            }
        },
        RCJ_COMPAREPRICE("价差单价") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getComparePrice(), dest.getComparePrice());
            }
        },
        xmCompareType("厦门人工价差类别") {
            public int compare(long id, Material src, Material dest) {
                return compareStr(src.getXmCompareType(), dest.getXmCompareType());
            }
        },
        XMCOMPAREPRICE("厦门价差单价") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getXmComparePrice(), dest.getXmComparePrice());
            }
        },
        /**
         * A material without a brand compares as an empty trade mark. The factory column below
         * handles a missing brand the same way.
         */
        TRADEMARK("品牌") {
            public int compare(long id, Material src, Material dest) {
                String leftMark = "";
                String rightMark = "";
                if (src.getBrand() != null) {
                    leftMark = src.getBrand().getTradeMark();
                }
                if (dest.getBrand() != null) {
                    rightMark = dest.getBrand().getTradeMark();
                }
                return compareChineseStr(leftMark, rightMark);
            }
        },
        FACTORY("厂家") {
            public int compare(long id, Material src, Material dest) {
                String leftFactory = "";
                String rightFactory = "";
                if (src.getBrand() != null) {
                    leftFactory = src.getBrand().getFactory();
                }
                if (dest.getBrand() != null) {
                    rightFactory = dest.getBrand().getFactory();
                }
                return compareChineseStr(leftFactory, rightFactory);
            }
        },
        SOURCE("信息价来源") {
            public int compare(long id, Material src, Material dest) {
                return compareStr(src.getPriceSource(), dest.getPriceSource());
            }
        },
        /**
         * Compares with its own DispCodeComparator instance, which is the same comparison the CODE
         * column uses.
         */
        ERPCODE("物资编码") {
            private MaterialList.DispCodeComparator comparator = new MaterialList.DispCodeComparator();

            @Override
            public int compare(long id, Material left, Material right) {
                return comparator.compare(left, right);
            }
        },
        /**
         * 价格来源
         */
        PRICEINFO_SOURCE("价格来源") {
            public int compare(long id, Material left, Material right) {
                return compareStr(left.getMarketPriceInfo(), right.getMarketPriceInfo());
            }
        },
        /**
         * When both materials have an audit, each one compares as its rounded current total minus
         * its audited total. For example, a market price of 10 and an all quantity of 5 give 50,
         * and an audit total of 40 leaves 10. A null material is treated like a material without
         * an audit.
         */
        AUDIT_HZHJ("核增核减") {
            final public int compare(long id, Material left, Material right) {
                MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
                MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
                if (leftAudit != null && rightAudit != null) {
                    // Only the current total is rounded before the audited total is subtracted
                    // from it.
                    double leftTotalDiff = FuncMath.roundFloatTo(left.getMarketPrice() * left.getAllQty(id), -2) - leftAudit.getAuditTotalPrice(id);
                    double rightTotalDiff = FuncMath.roundFloatTo(right.getMarketPrice() * right.getAllQty(id), -2) - rightAudit.getAuditTotalPrice(id);

                    return compareDouble(leftTotalDiff, rightTotalDiff);
                } else if (leftAudit == rightAudit) {
                    return 0;

                } else {
                    // When only one side has an audit, the unaudited material sorts first in
                    // ascending order. The other audit columns below share this null handling.
                    return leftAudit == null ? -1 : 1;
                }
            }
        },
        AUDIT_TOTAL_PRICE("审前.合价") {
            final public int compare(long id, Material left, Material right) {
                MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
                MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
                if (leftAudit != null && rightAudit != null) {
                    return compareDouble(leftAudit.getAuditTotalPrice(id), rightAudit.getAuditTotalPrice(id));
                } else if (leftAudit == rightAudit) {
                    return 0;

                } else {
                    return leftAudit == null ? -1 : 1;
                }
            }
        },
        AUDIT_PRICE("审前.单价") {
            final public int compare(long id, Material left, Material right) {
                MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
                MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
                if (leftAudit != null && rightAudit != null) {
                    return compareDouble(leftAudit.getAuditPrice(), rightAudit.getAuditPrice());
                } else if (leftAudit == rightAudit) {
                    return 0;

                } else {
                    return leftAudit == null ? -1 : 1;
                }
            }
        },
        AUDIT_QTY("审前.工程量") {
            final public int compare(long id, Material left, Material right) {
                MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
                MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
                if (leftAudit != null && rightAudit != null) {
                    return compareDouble(leftAudit.getAuditAllQty(id), rightAudit.getAuditAllQty(id));
                } else if (leftAudit == rightAudit) {
                    return 0;

                } else {
                    return leftAudit == null ? -1 : 1;
                }
            }
        },
        /**
         * Compares the names of the audited providers. The priority map comes from the left
         * material only, and names missing from it rank 0.
         */
        AUDIT_PROV("审前.供方") {
            final public int compare(long id, Material left, Material right) {
                MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
                MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
                if (leftAudit != null && rightAudit != null) {
                    MateProvider leftProvider = leftAudit.getAuditProvider();
                    MateProvider rightProvider = rightAudit.getAuditProvider();
                    return compareStrByPriority(MateProviderUtil.getMateProviderCompare(left), MateProviderUtil.getMateProviderName(left, leftProvider),
                            MateProviderUtil.getMateProviderName(right, rightProvider), 0);
                } else if (leftAudit == rightAudit) {
                    return 0;

                } else {
                    return leftAudit == null ? -1 : 1;
                }
            }
        },
        JG_WASTE_RATE("甲供损耗率%") {
            final public int compare(long id, Material left, Material right) {
                return compareDouble(left.getJgWasteRate(), right.getJgWasteRate());
            }
        },
        /**
         * In ascending order, materials whose jg waste is counted come before those flagged as not
         * counted.
         */
        JG_NOT_CALC_WASTE("损耗不计甲供") {
            final public int compare(long id, Material left, Material right) {
                int bLeft = left.isNotCalcJGWaste() ? 1 : 0;
                int bRight = right.isNotCalcJGWaste() ? 1 : 0;
                return (bLeft - bRight);
            }
        },
        MATE_TAG("统计类型") {

            public int compare(long id, Material src, Material dest) {
                return compareStr(src.getMateTag(), dest.getMateTag());
            }
        },

        FXCOEFRATE("风险幅度(%)") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getFxCoef(), dest.getFxCoef());
            }
        },

        STANDARDPRICE("基准单价") {
            @Override
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getStandardPrice(), dest.getStandardPrice());
            }
        },
        CONFIRMPRICE("确认单价") {
            @Override
            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getConfirmPrice(), dest.getConfirmPrice());
            }
        },
        GJ_QTY("构件用量") {

            public int compare(long id, Material src, Material dest) {
                return compareDouble(src.getGJQty(id), dest.getGJQty(id));
            }
        },
        /**
         * Asks the progress settlement service whether each material is price-adjusted; unadjusted
         * materials sort first in ascending order.
         */
        ADJUESTPRICE("调差") {
            public int compare(long id, Material left, Material right) {
                int bLeft = ps.isAdjustPrice(left) ? 1 : 0;
                int bRight = ps.isAdjustPrice(right) ? 1 : 0;
                return (bLeft - bRight);
            }
        }, JSPRICE("%s.单价") {
            // The "%s" caption is resolved through getFormateName when the lookup map is built, so
            // the key is the formatted text, not the raw caption. The same applies to the next two
            // columns.
            public int compare(long id, Material src, Material dest) {
                return compareDouble(ps.getJSPrice(src), ps.getJSPrice(dest));
            }
        }, TJPRICE("%s.单价差") {
            public int compare(long id, Material src, Material dest) {
                return compareDouble(ps.getTJPrice(src), ps.getTJPrice(dest));
            }
        }, TJTOTAL("%s.价差") {
            public int compare(long id, Material src, Material dest) {
                // The price difference is requested with a factor of 1.0. A null result on either
                // side counts as 0 so that it can be compared numerically.
                Double leftVal = ps.getCLJC(src, id, (double) 1);
                if (leftVal == null) {
                    leftVal = 0d;
                }
                Double rightVal = ps.getCLJC(dest, id, (double) 1);
                if (rightVal == null) {
                    rightVal = 0d;
                }
                return compareDouble(leftVal, rightVal);
            }
        }, HTPRICE("合同价格") {
            public int compare(long id, Material src, Material dest) {
                // Reads the stored double under the "HT_PRICE" key through PSConstantUtil for each
                // material.
                return compareDouble(PSConstantUtil.getDoubleValue(src, "HT_PRICE"), PSConstantUtil.getDoubleValue(dest, "HT_PRICE"));
            }
        };

        /**
         * Caption text; it is used only to build the lookup key in the static block.
         */
        private String name;
        /**
         * Filled once when the enum is initialised. If two captions format to the same key, the
         * constant declared later replaces the earlier one because put overwrites.
         */
        private static Map<String, FieldDealer> DEALER_MAPPING = new HashMap<String, FieldDealer>();

        static {
            for (FieldDealer dealer : FieldDealer.values()) {
                DEALER_MAPPING.put(getFormateName(dealer.name), dealer);
            }
        }

        FieldDealer(String name) {
            this.name = name;
        }

        public abstract int compare(long id, Material src, Material dest);

        /**
         * Null becomes "" before compareToIgnoreCase, so null and empty tie and sort before any
         * non-empty text.
         */
        protected int compareStr(String src, String dest) {
            String comp1 = src == null ? "" : src;
            String comp2 = dest == null ? "" : dest;
            return comp1.compareToIgnoreCase(comp2);

        }

        /**
         * Null becomes "" before the pinyin comparison, so a missing value ties with an empty one.
         */
        protected int compareChineseStr(String src, String dest) {
            String comp1 = src == null ? "" : src;
            String comp2 = dest == null ? "" : dest;
            return pinyinCompare.compare(comp1, comp2);
        }

        protected int compareDouble(double src, double dest) {
            return Double.compare(src, dest);
        }

        // prior 类型优先级，未列出的类型取 defValue
        protected int compareStrByPriority(Map<String, Integer> prior, String src, String dest, int defValue) {

            // Looks up both ranks and returns their difference. For example, with priorities {A:1,
            // B:2}, a default of 100, src A and an unlisted dest, the result is 1 - 100 = -99.
            Integer left = prior.get(src);
            Integer right = prior.get(dest);

            int comp1 = left == null ? defValue : left.intValue();
            int comp2 = right == null ? defValue : right.intValue();
            return comp1 - comp2;
        }

        /**
         * Returns null for any caption that has no column; compareUsingDealer skips those entries.
         */
        public static FieldDealer getDealerByName(String name) {
            return DEALER_MAPPING.get(name);
        }

    }

    // -------------------PRIVATE FIELD-------------------------------------------

    private static PinyinComparator pinyinCompare = new PinyinComparator();
    /**
     * Service shared by the adjustment, settlement price, price difference and total price
     * difference columns.
     */
    private static IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    /**
     * Maps each RCJ type to its rank; it is used by the RCJ_TYPE column and by category.
     */
    private static Map<String, Integer> PRIORPRITY = new HashMap<String, Integer>();

    static {
        // Ranks follow the order of MaterialTypeUtil.RCJ_SORT_TYPE starting at 1. A type listed
        // twice keeps its later rank.
        String[] rcjType = MaterialTypeUtil.RCJ_SORT_TYPE;
        int prior = 1;
        for (String type : rcjType) {
            PRIORPRITY.put(type, prior++);
        }
    }

    /**
     * 材料分类，按人材机类型的优先级，未知类型按 C 处理
     */
    public static int category(Object element) {
        // Returns the material's RCJ type rank from PRIORPRITY.
        if (element instanceof Material) {
            Material mate = (Material) element;
            // A null RCJ type is looked up as "C".
            String rcjType = mate.getRCJType() == null ? "C" : mate.getRCJType();
            Integer catagory = PRIORPRITY.get(rcjType);
            if (catagory == null) {
                // A type that has no rank falls back to the rank of "C".
                catagory = PRIORPRITY.get("C");
            }
            return catagory;
        }
        // Anything that is not a Material gets 0, which is below every rank stored in PRIORPRITY.
        return 0;
    }

    /**
     * Applies the sort columns in list order and returns the first non-zero result. For example,
     * with name ascending then market price descending, two materials with the same name and
     * prices 10 and 12 tie on the name. The price gives -1, which is negated to 1, so the 12 one
     * sorts first.
     */
    private static int compareUsingDealer(List<SortInfo> sortInfos, Material src, Material dest, long id) {
        int comp = 0;
        for (SortInfo sortInfo : sortInfos) {
            FieldDealer dealer = FieldDealer.getDealerByName(sortInfo.getText());
            // Captions that have no FieldDealer are skipped rather than ending the chain.
            if (dealer == null) continue;
            comp = dealer.compare(id, src, dest);
            // DOWN 表示的是降序
            if (DOWN.equals(sortInfo.getSortType())) {
                comp = -comp;
            }
            if (comp != 0) break;
        }

        // The result is 0 when every known column ties or when no caption matches a column.
        return comp;
    }

    /**
     * Renumbers the sort indexes of the materials in the project that owns costItem, in the order
     * given by the project's sort info. The costItem id scopes the quantity-based columns.
     */
    public static void resetMaterialsSortIndex(CostItem costItem) {

        IBaseItem root = costItem.getRoot();
        // Only a Project root holds the material list, so any other root leaves the materials
        // unchanged.
        if (!(root instanceof Project)) return;
        Project project = (Project) root;
        long id = costItem.getId();
        // Sorts a copy, so the order of the material list's children is left as it was and only
        // the sortIndex values change.
        List<Material> materialList = copyProjectMaterials(project);
        if (CollectionUtil.isEmpty(materialList)) return;
        sortMaterialBySortInfo(materialList, project, id);
        // 对材料重新编号
        resetMaterialSortIndex(materialList);

        // 更新
        MaterialList srcMaterialList = project.getMaterialList();
        // After renumbering from 0, the indexes run from 0 to n-1, and the stored maximum is set
        // to the count n.
        srcMaterialList.setSortIndexMax(materialList.size());
    }

    /**
     * Closes gaps in the existing numbering while keeping the order that MateSortIndexComparator
     * gives. For example, three materials that sort in that order get 0, 1 and 2.
     */
    public static void resetMaterialSortIndex(MaterialList materialList) {
        List<Material> children = materialList.getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(children)) return;
        List<Material> materials = new ArrayList<>();
        materials.addAll(children);
        // The children are sorted in a separate list before numbering, so the material list's own
        // child order is untouched.
        Collections.sort(materials, new MateSortIndexComparator());
        resetMaterialSortIndex(materials);
    }


    /**
     * Assigns 0, 1, 2 and so on in list order, so the list must already be sorted.
     */
    private static void resetMaterialSortIndex(List<Material> materialList) {
        int index = 0;
        for (Material material : materialList) {
            material.setSortIndex(index++);
        }
    }

    /**
     * Sorts the given list in place using the project's sort info list, which is read once before
     * sorting.
     */
    public static void sortMaterialBySortInfo(final List<Material> materialList, final Project project, final long id) {
        final List<SortInfo> sortInfoList = project.getMaterialList().getSortInfoList();
        Collections.sort(materialList, new Comparator<Material>() {
            public int compare(Material e1, Material e2) {
                Material srcMate = null;
                Material destMate = null;
                if (e1 instanceof Material && e2 instanceof Material) {
                    srcMate = e1;
                    destMate = e2;
                } else {
                    // Reached only for null elements, which then tie with everything.
                    return 0;
                }
                // With no sort columns configured, materials fall back to creation order by
                // subtracting their create indexes.
                if (sortInfoList == null || sortInfoList.size() == 0)
                    return srcMate.getCreateIndex() - destMate.getCreateIndex();
                return compareUsingDealer(sortInfoList, srcMate, destMate, id);
            }
        });
    }

    /**
     * Returns a new list holding the material children, or an empty list when there are none, so
     * callers can sort it freely.
     */
    private static List<Material> copyProjectMaterials(Project project) {
        List<Material> materialList = new ArrayList<>();
        List<Material> children = project.getMaterialList().getChildrenByClass(Material.class);
        if (CollectionUtil.isEmpty(children)) return materialList;
        materialList.addAll(children);
        return materialList;
    }

    /**
     * Builds the lookup key for a caption. When PSGridUIUtil.isFormat accepts the name, the key is
     * getFormatText(false, name); otherwise the name is returned unchanged.
     */
    public static String getFormateName(String name) {
        if (!PSGridUIUtil.isFormat(name))
            return name;

        return PSGridUIUtil.getFormatText(false, name);
    }
}
