/*
 * Sorts a project's materials by a configured list of column sort rules and then rewrites each
 * material's sort index to match the new order. The FieldDealer constants each pair a column
 * caption with a comparison of one material property. compareUsingDealer walks the SortInfo list
 * in order, finds the dealer for each caption, reverses the result for descending columns, and
 * stops at the first non-zero result. resetMaterialsSortIndex copies the project's materials,
 * sorts the copy through sortMaterialBySortInfo, numbers the materials from 0, and stores the
 * count as the list's maximum sort index. category ranks a material by its RCJ type using the same
 * priority table as the type column.
 */
package com.drametia.atom.cost.business.util;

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
import com.drametia.support.pinyin.PinyinComparator;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialComparatorUtil {

  /**
   * Sort type for ascending order. compareUsingDealer only tests for DOWN, so any other value,
   * including null, also sorts ascending.
   */
  public static final String UP = "升";

  /**
   * Sort type that makes compareUsingDealer negate a dealer's result, which reverses that column's
   * order.
   */
  public static final String DOWN = "降";

  /**
   * The caption passed to each constant is the key that getDealerByName matches against SortInfo
   * text. The id argument is the cost item id, which only the quantity, total and audit columns
   * pass on to the material.
   */
  private enum FieldDealer {

    SORT_INDEX("顺序") {

      @Override
      public int compare(long id, Material left, Material right) {
        int bLeft = left.getSortIndex();
        int bRight = right.getSortIndex();
        // Plain difference of the stored indices, so in ascending order a lower sort index comes
        // first.
        return bLeft - bRight;
      }
    },
    MAIN_MATE("主要") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Booleans become 0 and 1, so in ascending order non-main materials come before main ones.
        int bLeft = left.isMainMate() ? 1 : 0;
        int bRight = right.isMainMate() ? 1 : 0;
        return bLeft - bRight;
      }
    },
    CODE("材料编码") {

      // Same comparator kind as ERPCODE, so the material code and ERP code columns produce
      // identical orderings.
      private MaterialList.DispCodeComparator comparator = new MaterialList.DispCodeComparator();

      @Override
      public int compare(long id, Material left, Material right) {
        return comparator.compare(left, right);
      }
    },
    NAME("材料名称") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Text columns such as this one go through compareChineseStr, which orders by pinyin and
        // treats null as an empty string.
        return compareChineseStr(left.getDispName(), right.getDispName());
      }
    },
    SPEC("材料规格") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareChineseStr(left.getMspec(), right.getMspec());
      }
    },
    UNIT("单位") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareChineseStr(left.getCalcUnit(), right.getCalcUnit());
      }
    },
    CTRLPRICE("最低控制价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getCtrlPrice(), right.getCtrlPrice());
      }
    },
    FJCTRLPRICE("控制价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getFjCtrlPrice(), right.getFjCtrlPrice());
      }
    },
    FJPRICERATE("控制价下浮(%)") {

      // Percentage by which the market price lies below the control price, passed through
      // FuncMath.roundFloatTo with argument -2. For example, a control price of 200 and a market
      // price of 150 give (200-150)/200*100 = 25 before rounding. A market price above the control
      // price gives a negative rate.
      private double getRate(Material material) {
        // A zero control price would be a divisor, so such materials rate 0 instead.
        if (NumberUtil.doubleIsZero(material.getFjCtrlPrice())) {
          return 0;
        }

        double reducePrice = material.getFjCtrlPrice() - material.getMarketPrice();
        return FuncMath.roundFloatTo(
            (reducePrice / material.getFjCtrlPrice() * 100), -2);
      }

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(getRate(left), getRate(right));
      }
    },
    MATE_TYPE("材料类别") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getType(), right.getType());
      }
    },
    MON_PRICE("信息价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(getMonPrice(left), getMonPrice(right));
      }

      private double getMonPrice(Material material) {
        // Materials of RCJ type "CB" compare as if their info price were 0. The two tax-split info
        // price columns below apply the same rule.
        if ("CB".equals(material.getRCJType())) {
          return 0;
        }

        return material.getMonPrice();
      }
    },
    MON_BEFORETAX_PRICE("信息价.不含税价格") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(getPrice(left), getPrice(right));
      }

      private double getPrice(Material material) {
        if ("CB".equals(material.getRCJType())) {
          return 0;
        }

        return material.getBeforeTaxPrice();
      }
    },
    MON_AFTERTAX_PRICE("信息价.含税价格") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(getAfterTaxPrice(left), getAfterTaxPrice(right));
      }

      private double getAfterTaxPrice(Material material) {
        if ("CB".equals(material.getRCJType())) {
          return 0;
        }

        return material.getAfterTaxPrice();
      }
    },
    MARKET_PRICE("市场价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getMarketPrice(), right.getMarketPrice());
      }
    },
    BEFORETAX_PRICE("不含税价格") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getbTMarketPrice(), right.getbTMarketPrice());
      }
    },
    AFTERTAX_PRICE("含税价格") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getaTMarketPrice(), right.getaTMarketPrice());
      }
    },
    ZZS_RATE("增值税(%)") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getZzsRate(), right.getZzsRate());
      }
    },
    PRICEFIXRATE("限价下浮率(%)") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getPriceFixByMateType(), right.getPriceFixByMateType());
      }
    },

    TOTAL_QTY("总用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Quantities are looked up per cost item id, so the same two materials can order
        // differently for different cost items.
        return compareDouble(left.getAllQty(id), right.getAllQty(id));
      }
    },
    TOTAL_PRICE("合价") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Total price is computed unrounded as quantity times market price. For example, quantity
        // 3 at 10 gives 30. SUM_PRICE applies the same formula to the summed quantity.
        return compareDouble(left.getAllQty(id) * left.getMarketPrice(),
            right.getAllQty(id) * right.getMarketPrice());
      }
    },

    SUM_QTY("含商品砼组成.总用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getSumQty(id), right.getSumQty(id));
      }
    },
    SUM_PRICE("含商品砼组成.合价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getSumQty(id) * left.getMarketPrice(),
            right.getSumQty(id) * right.getMarketPrice());
      }
    },
    DIRECT_QTY("直接用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getQty(id), right.getQty(id));
      }
    },

    BCP_QTY("半成品用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getBcpQty(id), right.getBcpQty(id));
      }
    },
    JX_QTY("机械定额用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getJXQty(id), right.getJXQty(id));
      }
    },
    SPT_QTY("商品砼用量") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getSptQty(id), right.getSptQty(id));
      }
    },

    PROVIDER("供方") {

      @Override
      public int compare(long id, Material left, Material right) {
        // The priority map comes from the left material only and is used to rank both provider
        // names. A name missing from that map ranks 0.
        return compareStrByPriority(MateProviderUtil.getMateProviderCompare(left),
            MateProviderUtil.getMateProviderName(left),
            MateProviderUtil.getMateProviderName(right), 0);
      }
    },

    RCJ_TYPE("类型") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Known RCJ types rank from 1 in sort-list order. Unknown or null types get 100, which
        // places them after every listed type as long as the list has fewer than 100 entries.
        return compareStrByPriority(PRIORPRITY, left.getRCJType(), right.getRCJType(), 100);
      }
    },
    RCJ_JCTYPE("人工价差类别") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getCompareType(), right.getCompareType());
      }
    },
    RCJ_COMPAREPRICE("价差单价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getComparePrice(), right.getComparePrice());
      }
    },
    xmCompareType("厦门人工价差类别") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getXmCompareType(), right.getXmCompareType());
      }
    },
    XMCOMPAREPRICE("厦门价差单价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getXmComparePrice(), right.getXmComparePrice());
      }
    },

    TRADEMARK("品牌") {

      @Override
      public int compare(long id, Material left, Material right) {
        // A material without a brand compares as an empty trade mark. A null trade mark from a
        // brand is also treated as empty by compareChineseStr.
        String leftMark = "";
        String rightMark = "";

        if (left.getBrand() != null) {
          leftMark = left.getBrand().getTradeMark();
        }

        if (right.getBrand() != null) {
          rightMark = right.getBrand().getTradeMark();
        }
        return compareChineseStr(leftMark, rightMark);
      }
    },

    FACTORY("厂家") {

      @Override
      public int compare(long id, Material left, Material right) {
        String leftFactory = "";
        String rightFactory = "";

        if (left.getBrand() != null) {
          leftFactory = left.getBrand().getFactory();
        }

        if (right.getBrand() != null) {
          rightFactory = right.getBrand().getFactory();
        }
        return compareChineseStr(leftFactory, rightFactory);
      }
    },
    SOURCE("信息价来源") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getPriceSource(), right.getPriceSource());
      }
    },

    ERPCODE("物资编码") {

      private MaterialList.DispCodeComparator comparator = new MaterialList.DispCodeComparator();

      @Override
      public int compare(long id, Material left, Material right) {
        return comparator.compare(left, right);
      }
    },

    PRICEINFO_SOURCE("价格来源") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getMarketPriceInfo(), right.getMarketPriceInfo());
      }
    },

    AUDIT_HZHJ("核增核减") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Materials without an audit record sort before audited ones in ascending order, and two
        // unaudited materials compare equal. Every AUDIT_ column below uses this same rule.
        MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
        MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
        if (leftAudit == null || rightAudit == null) {
          return leftAudit == rightAudit ? 0 : (leftAudit == null ? -1 : 1);
        }

        // Difference between the current total, rounded by FuncMath.roundFloatTo, and the
        // pre-audit total for this cost item. For example, 10 * 5 = 50 against an audit total of
        // 45 gives +5, and materials sort by this signed difference.
        double leftTotalDiff = FuncMath.roundFloatTo(left.getMarketPrice() * left.getAllQty(id),
            -2) - leftAudit.getAuditTotalPrice(id);
        double rightTotalDiff = FuncMath.roundFloatTo(right.getMarketPrice() * right.getAllQty(id),
            -2) - rightAudit.getAuditTotalPrice(id);
        return compareDouble(leftTotalDiff, rightTotalDiff);
      }
    },
    AUDIT_TOTAL_PRICE("审前.合价") {

      @Override
      public int compare(long id, Material left, Material right) {
        MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
        MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
        if (leftAudit == null || rightAudit == null) {
          return leftAudit == rightAudit ? 0 : (leftAudit == null ? -1 : 1);
        }

        return compareDouble(leftAudit.getAuditTotalPrice(id), rightAudit.getAuditTotalPrice(id));
      }
    },
    AUDIT_PRICE("审前.单价") {

      @Override
      public int compare(long id, Material left, Material right) {
        MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
        MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
        if (leftAudit == null || rightAudit == null) {
          return leftAudit == rightAudit ? 0 : (leftAudit == null ? -1 : 1);
        }

        return compareDouble(leftAudit.getAuditPrice(), rightAudit.getAuditPrice());
      }
    },
    AUDIT_QTY("审前.工程量") {

      @Override
      public int compare(long id, Material left, Material right) {
        MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
        MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
        if (leftAudit == null || rightAudit == null) {
          return leftAudit == rightAudit ? 0 : (leftAudit == null ? -1 : 1);
        }

        return compareDouble(leftAudit.getAuditAllQty(id), rightAudit.getAuditAllQty(id));
      }
    },
    AUDIT_PROV("审前.供方") {

      @Override
      public int compare(long id, Material left, Material right) {
        MaterialAudit leftAudit = left == null ? null : left.getMaterialAudit();
        MaterialAudit rightAudit = right == null ? null : right.getMaterialAudit();
        if (leftAudit == null || rightAudit == null) {
          return leftAudit == rightAudit ? 0 : (leftAudit == null ? -1 : 1);
        }

        MateProvider leftProvider = leftAudit.getAuditProvider();
        MateProvider rightProvider = rightAudit.getAuditProvider();
        // Like PROVIDER, but the names come from each material's pre-audit provider, while the
        // priority map still comes from the left material.
        return compareStrByPriority(MateProviderUtil.getMateProviderCompare(left),
            MateProviderUtil.getMateProviderName(left, leftProvider),
            MateProviderUtil.getMateProviderName(right, rightProvider), 0);
      }
    },
    JG_WASTE_RATE("甲供损耗率%") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getJgWasteRate(), right.getJgWasteRate());
      }
    },

    JG_NOT_CALC_WASTE("损耗不计甲供") {

      @Override
      public int compare(long id, Material left, Material right) {
        // Same 0/1 mapping as MAIN_MATE, so materials whose waste counts toward owner-supplied
        // quantities come first in ascending order.
        int bLeft = left.isNotCalcJGWaste() ? 1 : 0;
        int bRight = right.isNotCalcJGWaste() ? 1 : 0;
        return bLeft - bRight;
      }
    },
    MATE_TAG("统计类型") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareStr(left.getMateTag(), right.getMateTag());
      }
    },
    
    FXCOEFRATE("风险幅度(%)") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getFxCoef(), right.getFxCoef());
      }
    },

    STANDARDPRICE("基准单价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getStandardPrice(), right.getStandardPrice());
      }
    },
    
    CONFIRMPRICE("确认单价") {

      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getConfirmPrice(), right.getConfirmPrice());
      }
    },
    GJ_QTY("构件用量") {
      @Override
      public int compare(long id, Material left, Material right) {
        return compareDouble(left.getGJQty(id), right.getGJQty(id));
      }
    }

    ;

    /**
     * Column caption, used as the lookup key in DEALER_MAPPING.
     */
    private String name;

    /**
     * Captions must be unique. A repeated caption would overwrite the earlier constant, leaving
     * only the later one reachable by name.
     */
    private static Map<String, FieldDealer> DEALER_MAPPING = new HashMap<String, FieldDealer>();

    // Look up dealers by their column caption
    static {
      // Enum static blocks run after all constants are constructed, so every name field is already
      // set when it is used as a key.
      for (FieldDealer dealer : FieldDealer.values()) {
        DEALER_MAPPING.put(dealer.name, dealer);
      }
    }

    FieldDealer(String name) {
      this.name = name;
    }

    abstract public int compare(long id, Material left, Material right);

    /**
     * Nulls become empty strings and the comparison ignores case. For example, null against "a"
     * compares "" with "a" and is negative, so nulls come first in ascending order.
     */
    protected int compareStr(String src, String dest) {
      String comp1 = src == null ? "" : src;
      String comp2 = dest == null ? "" : dest;
      return comp1.compareToIgnoreCase(comp2);
    }

    protected int compareChineseStr(String src, String dest) {
      String comp1 = src == null ? "" : src;
      String comp2 = dest == null ? "" : dest;
      return pinyinCompare.compare(comp1, comp2);
    }

    /**
     * Double.compare gives a total order: NaN ranks above every other value and -0.0 below 0.0,
     * unlike the < and > operators.
     */
    protected int compareDouble(double src, double dest) {
      return Double.compare(src, dest);
    }

    /**
     * Looks up both strings in the priority map, substitutes defValue for any missing entry, and
     * returns the difference of the ranks. For example, ranks 2 and 5 give -3.
     */
    protected int compareStrByPriority(Map<String, Integer> prior, String src, String dest,
        int defValue) {
      Integer left = prior.get(src);
      Integer right = prior.get(dest);
      int comp1 = left == null ? defValue : left;
      int comp2 = right == null ? defValue : right;
      return comp1 - comp2;
    }

    /**
     * Returns null for an unknown caption, and compareUsingDealer skips such rules.
     */
    public static FieldDealer getDealerByName(String name) {
      return DEALER_MAPPING.get(name);
    }
  }

  /**
   * Shared by compareChineseStr for the pinyin ordering of every text column that uses it.
   */
  private static PinyinComparator pinyinCompare = new PinyinComparator();

  /**
   * Maps each RCJ type in MaterialTypeUtil.RCJ_SORT_TYPE to its 1-based position. The RCJ_TYPE
   * column and category both rank types from this map.
   */
  private static Map<String, Integer> PRIORPRITY = new HashMap<String, Integer>();

  // Priority of each RCJ type follows its position in the sort order, starting at 1
  static {
    int prior = 1;
    for (String rcj : MaterialTypeUtil.RCJ_SORT_TYPE) {
      // If the sort list repeats a type, its later position overwrites the earlier rank.
      PRIORPRITY.put(rcj, prior++);
    }
  }

  /**
   * Non-material elements rank 0. A material with a null RCJ type, or a type missing from the
   * table, takes the rank of "C".
   */
  public static int category(Object element) {
    if (element instanceof Material) {
      Material mate = (Material) element;
      String rcjType = mate.getRCJType() == null ? "C"
          : mate.getRCJType();
      Integer catagory = PRIORPRITY.get(rcjType);
      if (catagory == null) {
        catagory = PRIORPRITY.get("C");
      }
      return catagory;
    } else {
      return 0;
    }
  }

  /**
   * Applies the sort rules in priority order, with later rules acting only as tie-breakers. For
   * example, with rules [名称 升, 市场价 降], two materials with equal names are then ordered by market
   * price from high to low. Returns 0 when all rules tie or when no caption matches a dealer.
   */
  private static int compareUsingDealer(List<SortInfo> sortInfos, Material src, Material dest,
      long id) {
    int comp = 0;
    for (SortInfo sortInfo : sortInfos) {
      FieldDealer dealer = FieldDealer.getDealerByName(sortInfo.getText());
      if (dealer == null) {
        continue;
      }
      comp = dealer.compare(id, src, dest);
      // The sign is flipped per rule, so ascending and descending columns can be mixed in one
      // sort.
      comp = MaterialComparatorUtil.DOWN.equals(sortInfo.getSortType()) ? -comp : comp;
      if (comp != 0) {
        break;
      }
    }

    return comp;
  }

  /**
   * Works only when the cost item's root is a Project. The cost item's id selects which quantities
   * the quantity-based columns compare.
   */
  public static void resetMaterialsSortIndex(CostItem costItem) {
    IBaseItem root = costItem.getRoot();
    if (!(root instanceof Project)) {
      return;
    }

    Project project = (Project) root;
    long id = costItem.getId();

    // The sort runs on a copy, so the material list's own child order stays untouched and only
    // each material's sortIndex changes.
    List<Material> materialList = copyProjectMaterials(project);
    if (CollectionUtil.isEmpty(materialList)) {
      return;
    }

    sortMaterialBySortInfo(materialList, project, id);

    resetMaterialSortIndex(materialList);

    MaterialList srcMaterialList = project.getMaterialList();
    // With 5 materials the indices become 0 to 4, and the maximum is recorded as 5, one past the
    // highest index written.
    srcMaterialList.setSortIndexMax(materialList.size());
  }

  /**
   * Renumbers the list's materials consecutively from 0 in the order MateSortIndexComparator
   * gives, working on a copy of the children. Unlike resetMaterialsSortIndex, it leaves the list's
   * maximum sort index unchanged.
   */
  public static void resetMaterialSortIndex(MaterialList materialList) {
    List<Material> children = materialList.getChildrenByClass(Material.class);
    if (CollectionUtil.isEmpty(children)) {
      return;
    }

    List<Material> materials = new ArrayList<Material>();
    materials.addAll(children);

    Collections.sort(materials, new MateSortIndexComparator());

    resetMaterialSortIndex(materials);
  }

  /**
   * Writes 0-based positions in list order. The caller must have sorted the list first.
   */
  private static void resetMaterialSortIndex(List<Material> materialList) {
    int index = 0;
    for (Material material : materialList) {
      material.setSortIndex(index++);
    }
  }

  /**
   * Sorts the given list in place. The rule list is read once before sorting begins.
   * Collections.sort is stable, so materials that tie on every rule keep their current relative
   * order.
   */
  public static void sortMaterialBySortInfo(List<Material> materialList, final Project project,
      final long id) {
    final List<SortInfo> sortInfoList = project.getMaterialList().getSortInfoList();
    Collections.sort(materialList, new Comparator<Material>() {

      @Override
      public int compare(Material e1, Material e2) {
        Material srcMate = null;
        Material destMate = null;
        // The test is false only for null elements. Such pairs compare as equal.
        if ((e1 instanceof Material) && (e2 instanceof Material)) {
          srcMate = e1;
          destMate = e2;

          // Without sort settings, keep creation order
          if (sortInfoList == null || sortInfoList.size() == 0) {
            // Subtracting creation indices gives ascending creation order.
            return srcMate.getCreateIndex() - destMate.getCreateIndex();
          } else {
            return compareUsingDealer(sortInfoList, srcMate, destMate, id);
          }

        }
        return 0;
      }
    });
  }

  /**
   * Always returns a new, modifiable list, which is empty when the project has no material
   * children, so callers can sort it freely.
   */
  private static List<Material> copyProjectMaterials(Project project) {
    List<Material> materialList = new ArrayList<Material>();
    List<Material> children = project.getMaterialList().getChildrenByClass(Material.class);
    if (CollectionUtil.isEmpty(children)) {
      return materialList;
    }
    materialList.addAll(children);
    return materialList;
  }

}
