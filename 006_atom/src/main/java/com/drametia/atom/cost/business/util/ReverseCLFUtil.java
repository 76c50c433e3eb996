/*
 * Supports reverse calculation of a material fee. Given a target value for the fee in a cost tab,
 * getMateQty works out how much must be added. The gap is stored as one adjustment material coded
 * TZCL, priced at 1.0, which createContent attaches to a quota as a content. getCLFTag picks which
 * value counts as the material fee: first from the CLFHJ item's expression, otherwise from the
 * project parameters. Only one such material is kept per project, and it is found or created on
 * demand. findReverseMate, removeReverseMate and isReverseMate recognize it by its code, and the
 * message strings are the texts for operations refused on it.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.quota.ReverseQtyItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.StringTokenizer;

public class ReverseCLFUtil {
  public static String REVERSE_CLF = "反算材料费";

  public static String REPLACE_MESSAGE = "[材料调整]不允许替换";
  public static String REPLACE_BC_MESSAGE = "[材料调整]不允许转换为补充编码";
  public static String CHANGE_PRICE_MESSAGE = "[材料调整]不允许修改单价";
  public static String SAVE_USER_MESSAGE = "[材料调整]不允许存为补充材料";
  public static String SAVE_CLOUD_MESSAGE = "[材料调整]不允许存为云材料";
  public static String ADD_MESSAGE = "[材料调整]不允许添加";
  public static String INSERT_MESSAGE = "[材料调整]不允许插入";
  public static String ADJUST_QTY_MESSAGE = "[材料调整]不允许调整";
  public static String DELETE_MESSAGE = "[材料调整]不允许删除";
  public static String CHANGE_PROVIDER_MESSAGE =
      "[材料调整]不允许修改供方类型";
  public static String BRAND_PRICE_MESSAGE = "[材料调整]不允许应用品牌价";
  public static String CONTRL_PRICE_MESSAGE = "[材料调整]不允许转为控制价";

  /**
   * The code is matched ignoring case in findReverseMate and isReverseMate; buildReverseMate also
   * looks it up with the sub-code "000".
   */
  private static String MATE_CODE = "TZCL";

  /**
   * The result is the value ReverseQtyItem says is needed minus the current fee. If the current
   * fee is 800 and 1000 is needed, the quantity is 200, which at the material's price of 1.0 is
   * 200 in money.
   */
  public static double getMateQty(Project project, ValueSet valueSet, CostTab costTab,
      Double newValue) {
    ReverseQtyItem rqi = new ReverseQtyItem(costTab, valueSet, project);

    String tag = getCLFTag(project, costTab);
    double oldCLF = NumberUtil.getDoubleValue(valueSet.getValue(tag));

    double var = rqi.getVarBy(tag, newValue);

    double qty = var - oldCLF;

    return qty;
  }

  /**
   * Takes the first fee token in the base expression of a CLFHJ calculated item. Otherwise it uses
   * CLHZ when the IS_CALC_JG parameter is set, and CLF in all other cases. For example, "CLF+JXF"
   * gives "CLF".
   */
  private static String getCLFTag(Project project, CostTab costTab) {
    int itemIndex = costTab.getItemIndexByCode("CLFHJ");
    if (itemIndex >= 0) {
      BaseItem item = costTab.getItem(itemIndex);
      if (item instanceof CalcCostItem) {
        CalcCostItem calcCostItem = (CalcCostItem) item;
        String baseExpression = calcCostItem.getBaseExpression();
        String clfExp = getCLFExpression(baseExpression);

        if (!StringUtil.isStringEmptyOrNull(clfExp)) {
          return clfExp;
        }
      }
    }

    String tag = "CLF";
    IProjectParam projectParam = project.getProjectParam();
    if (projectParam instanceof ProjectParam) {
      if (((ProjectParam) projectParam).getCalcJGParam("IS_CALC_JG") != null) {
        tag = "CLHZ";
      }
    }

    return tag;
  }

  private static String getCLFExpression(String expr) {
    if (StringUtil.isStringEmptyOrNull(expr)) {
      return expr;
    }

    // With the delimiter flag set to true, operators and brackets come back as their own tokens
    // and never match. Only whole tokens count, so "(ZGCLF+CLHZ)*1.1" gives "CLHZ". The method
    // returns null when nothing matches and returns null or empty input unchanged; getCLFTag
    // treats both as no match.
    StringTokenizer tokenizer = new StringTokenizer(expr, "+-*/×÷^(),", true);
    String str;
    while (tokenizer.hasMoreTokens()) {
      str = tokenizer.nextToken().trim();
      if ("CLF".equals(str) || "CLHZ".equals(str) || "CLHJG".equals(str)) {
        return str;
      }
    }
    return null;
  }

  public static Material buildReverseMate(Project project) {
    MaterialList list = project.getMaterialList();

    // An existing adjustment material is reused, so repeated calls never add a second one to the
    // project's material list.
    Material searchMaterial = list.searchMaterialByMateCode(MATE_CODE, "000");
    if (searchMaterial != null) {
      return searchMaterial;
    }

    Material m = new Material();
    m.setMateCode(MATE_CODE);
    String code = MateCodeUtil.genCodeByMateCode(MATE_CODE);
    m.setCode(code);
    m.setSubCode("000");
    m.setName("材料调整");
    m.setRCJType("C");
    m.setMateSrc(MateSource.ProjectMate);
    m.setMateProv(MateProvider.PARTY_B);
    m.setMarketPrice(1.0);
    m.setCalcUnit("元");

    list.addMate(m);

    return m;
  }

  public static Content createContent(Quota quota, double qty) {
    // Works only when the quota's root is a Project; otherwise it returns null and adds nothing.
    IBaseItem root = quota.getRoot();
    if (root instanceof Project) {
      Project project = (Project) root;

      Material material = buildReverseMate(project);

      Content ct = new Content();
      // The content is attached to the quota before its fields are set, and is calculated last
      // with the project parameters.
      quota.add(ct);

      ct.setCode(material.getCode());
      ct.setMaterial(material);
      ct.setCalcPercent(false);
      ct.setQtyExpr(FormatUtil.roundDecimal(qty, -6));
      ct.setCalced(false);
      IProjectParam projParam = project.getProjectParam();
      ct.calc(projParam);

      return ct;
    }
    return null;
  }

  /**
   * Returns the first content whose code matches, ignoring case, or null when there is none.
   */
  private static Content findReverseMate(Quota quota) {
    List<Content> contents = quota.getChildrenByClass(Content.class);
    if (CollectionUtil.isEmpty(contents)) {
      return null;
    }
    for (Content content : contents) {
      if (StringUtil.sameStrIgnoreCase(MATE_CODE, content.getCode())) {
        return content;
      }
    }
    return null;
  }

  /**
   * Deletes only the first matching content.
   */
  public static void removeReverseMate(Quota quota) {
    Content content = ReverseCLFUtil.findReverseMate(quota);
    if (content == null) {
      return;
    }
    quota.delete(content);
  }

  public static boolean isReverseMate(Object object) {
    String code = "";

    // A Content is judged by its material. A Material, a ContentMemento or a plain code string is
    // checked directly, and any other type leaves the code at its initial value.
    Object element = object;
    if (object instanceof Content) {
      element = ((Content) object).getMaterial();
    }

    if (element instanceof Material) {
      Material mate = (Material) element;
      code = mate.getCode();
    } else if (element instanceof ContentMemento) {
      code = ((ContentMemento) element).getCode();
    } else if (element instanceof String) {
      code = (String) element;
    }

    return StringUtil.sameStrIgnoreCase(MATE_CODE, code);
  }
}
