/*
 * Report helpers for two jobs: deciding whether a row is printed, and numbering cost summary rows.
 * The filter methods drop equipment or materials whose price or quantity is zero; the price checks
 * run only when the REPORT_FILTER_MATERIAL_PRICE parameter is on. When REPORT_FEE_CODE_AUTO is on,
 * sortItems takes a flat list of CostTabSum rows in outline order, where each row carries a level.
 * genItemsWithLevel, handleSub and getNextSameLevel rebuild that list as a tree, and fill then
 * gives each row a dotted serial number. genItemsInExportXml folds every row coded FXHJ into the
 * first one for XML export.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.handler.ItemFilterHandler;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.CostTabSum;
import com.drametia.atom.cost.business.project.equipment.EquipModel;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 报表过滤工具类
 *
 */
public class ReportFilterUtil {

  /**
   * 判断该项是否通过过滤
   * 
   * @param item
   */
  public static boolean isAddItem(BaseItem item) {

    // Filtering is left to the shared handler instance.
    ItemFilterHandler handler = ItemFilterHandler.getInstance();
    return handler.filter(item);
  }

  public static boolean isEquipPriceNotZero(EquipModel model) {
    GlobalParams params = GlobalParams.getParams();
    // When the parameter is off, every model passes; when on, a model is dropped only if both its
    // price and its audit price are zero.
    String property = params.getProperty("REPORT_FILTER_MATERIAL_PRICE");
    if (isNullOrTrue(property)) {
      // 单价为0不打印
      if (NumberUtil.doubleIsZero(model.getPrice())
          && NumberUtil.doubleIsZero(model.getAuditPrice())) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAuditEquipQtyNotZero(EquipModel model) {
    // 数量为0不打印
    if (NumberUtil.doubleIsZero(model.getQty())
        && NumberUtil.doubleIsZero(model.getAuditAllQty())) {
      return false;
    }
    return true;
  }

  public static boolean isMaterialAuditPriceNotZero(Material material) {
    GlobalParams params = GlobalParams.getParams();
    String property = params.getProperty("REPORT_FILTER_MATERIAL_PRICE");
    // With the filter on, a material with no audit record is dropped, and only the audited price
    // is tested, not the material's own price.
    if (isNullOrTrue(property)) {
      // 单价为0不打印
      MaterialAudit materialAudit = material.getMaterialAudit();
      if (materialAudit == null) {
        return false;
      }
      return !NumberUtil.doubleIsZero(materialAudit.getAuditPrice());
    }
    return true;
  }

  /**
   * True only for "T" or text that Boolean.valueOf reads as true, such as "TRUE"; null, empty or
   * any other text, such as "F", gives false.
   */
  private static boolean isNullOrTrue(String property) {
    if (StringUtil.isStringEmptyOrNull(property)) {
      return false;
    } else if (property.equals("T") || Boolean.valueOf(property)) {
      return true;
    }
    return false;
  }

  public static void sortItems(List<BaseItem> items) {
    // Off by default, so unless the parameter is set, rows keep their existing serial numbers.
    boolean autoCode =
        GlobalParams.getParams().getBoolParam("REPORT_FEE_CODE_AUTO", false);
    if (!autoCode) {
      return;
    }
    List<BaseItem> costTabSums = genItemsWithLevel(items);
    // Top rows get no prefix and are numbered "1", "2" and so on; their children get "1.1", "1.2".
    fill("", costTabSums);
  }

  /**
   * 在导出成xml时候需要将编码为FXHJ的分部分项汇总合并到一起
   * 
   * @param items
   * @return
   */
  public static List<BaseItem> genItemsInExportXml(List<BaseItem> items) {
    if (CollectionUtil.isEmpty(items)) {
      return Collections.emptyList();
    }
    // The first FXHJ row stays in its place and is renamed, and is changed in the caller's list
    // too; later FXHJ rows are added into it and left out. For example, [A, F1, B, F2] gives [A,
    // F1 holding F2, B]. Every item must be a CostTabSum, or the cast fails.
    List<BaseItem> newItems = new ArrayList<>();
    CostTabSum fbfxItem = null;
    for (BaseItem baseItem : items) {
      CostTabSum currentItem = (CostTabSum) baseItem;
      // 分部分项合并到一个节点
      if (StringUtil.sameStr(currentItem.getCode(), "FXHJ")) {
        if (fbfxItem == null) {
          fbfxItem = currentItem;
          fbfxItem.setName("分部分项工程费");
          newItems.add(fbfxItem);
        } else {
          fbfxItem.addCostTab(currentItem);
          continue;
        }
      } else {
        newItems.add(currentItem);
      }
    }
    return newItems;
  }

  private static void fill(String prefix, List<BaseItem> costTabSums) {
    if (CollectionUtil.isEmpty(costTabSums)) {
      return;
    }
    // Numbers start at 1; with prefix "2." and three children the rows become 2.1, 2.2 and 2.3,
    // and recursion uses the number just set plus ".".
    for (int i = 1; i <= costTabSums.size(); i++) {
      CostTabSum costTabSum = (CostTabSum) costTabSums.get(i - 1);
      costTabSum.setSno(prefix + i);
      if (costTabSum.hasChildren()) {
        fill(costTabSum.getSno() + ".", costTabSum.getChildren());
      }
    }

  }

  /**
   * 构建父子关系
   * 
   * @param items
   * @return
   */
  private static List<BaseItem> genItemsWithLevel(List<BaseItem> items) {
    List<BaseItem> costTabSums = new ArrayList<>();
    if (CollectionUtil.isEmpty(items)) {
      return costTabSums;
    }
    // 首层子节点
    int i = 0;
    // Rows before the first level-1 row, and rows that no parent claims, are passed over. Levels
    // [1,2,3,2,1] give two roots; the first root has two children, and its first child has one
    // child.
    while (i < items.size()) {
      BaseItem item = items.get(i);
      item.clear();
      i++;
      CostTabSum sum = (CostTabSum) item;
      if (sum.getLevel() == 1) {
        costTabSums.add(sum);
        int next = getNextSameLevel(items, i, sum.getLevel());
        handleSub(sum, items, i, next);
        i = next;
      }
    }
    return costTabSums;
  }

  private static void handleSub(CostTabSum sum, List<BaseItem> items, int start, int end) {
    int i = start;
    while (i < end) {
      BaseItem item = items.get(i);
      item.clear();
      i++;
      CostTabSum sub = (CostTabSum) item;
      // Only rows exactly one level deeper are attached here; deeper rows are attached by the
      // recursive call for their own parent.
      if (sub.getLevel() == sum.getLevel() + 1) {
        sum.add(sub);
        int next = getNextSameLevel(items, i, sub.getLevel());
        handleSub(sub, items, i, next);
        i = next;
      }
    }
  }

  /**
   * 获取下一个同级别的节点
   * 
   * @param items
   * @param start
   * @param level
   * @return
   */
  private static int getNextSameLevel(List<BaseItem> items, int start, int level) {
    int i = start;
    for (; i < items.size(); i++) {
      BaseItem item = items.get(i);
      CostTabSum sum = (CostTabSum) item;
      if (sum.getLevel() == level) {
        return i;
      }
    }

    // Returns the list size when no later row has that level, so the range runs to the end of the
    // list.
    return i;
  }
}
