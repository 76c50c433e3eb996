/*
 * Turns quota adjustment expression strings into adjustment model objects, removes standard
 * adjustments from a quota and re-applies the rest, and records which quotas have standard
 * adjustments available. createAdjustModel splits an expression on semicolons and dispatches each
 * piece by its first character to a builder; several results are wrapped in a BatchAdjust, and
 * auto adjustments wrap a single AddQuota in an AutoAdjust. The initHasStdAdjust methods ask the
 * quota services, or the enterprise services for enterprise data, and add "quotaDef|innerCode"
 * keys to the shared set from GlobalParams.getStdAdjustSet(), which is also read to skip work
 * already done. The last two methods convert exclude-material lists to and from a parenthesised,
 * comma-separated form.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AddQuota;
import com.drametia.atom.cost.business.quota.AdjustMaterial;
import com.drametia.atom.cost.business.quota.AdjustPercent;
import com.drametia.atom.cost.business.quota.AdjustQuota;
import com.drametia.atom.cost.business.quota.AdjustRCJ;
import com.drametia.atom.cost.business.quota.AutoAdjust;
import com.drametia.atom.cost.business.quota.BatchAdjust;
import com.drametia.atom.cost.business.quota.ConcreteAdjust;
import com.drametia.atom.cost.business.quota.DeleteMaterial;
import com.drametia.atom.cost.business.quota.ReplaceMate;
import com.drametia.atom.service.inf.IEnterpriseListingQuotaService;
import com.drametia.atom.service.inf.IEnterpriseQuotaService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseAdjustDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 定额调整操作工具类
 */
public class QuotaAdjustUtil {

  /** 通过定额调整的表达式构建调整规则 */
  public static AbstractAdjust createAdjustModel(QuotaAdjust quotaAdjust) {
    if (quotaAdjust == null) {
      return null;
    }
    String adjExpr = quotaAdjust.getAdjExpr();
    if (StringUtil.isStringEmptyOrNull(adjExpr)) {
      return null;
    }
    // Auto adjustments parse the whole expression as one piece with no semicolon split. Only an
    // AddQuota result is attached; any other result is dropped, and the AutoAdjust is returned
    // even when parsing gives null.
    if (quotaAdjust.isAutoAdjust()) {
      AutoAdjust autoAdjust = new AutoAdjust();
      autoAdjust.setRelativeQuotaAdjust(quotaAdjust);
      AbstractAdjust adjust = analyseExpr(adjExpr, quotaAdjust.isConcreteAdjust());
      if (adjust instanceof AddQuota) {
        AddQuota addAdjust = (AddQuota) adjust;
        autoAdjust.setAddQuota(addAdjust);
      }
      return autoAdjust;
    }
    // Example: "[A]*2;R*1.1" yields two models and therefore a BatchAdjust. "R*1.1" alone yields
    // one AdjustRCJ, which is returned directly with the standard name and remark copied onto it.
    List<AbstractAdjust> adjustList = analyseExprs(adjExpr, quotaAdjust.isConcreteAdjust());
    if (CollectionUtil.isEmpty(adjustList)) {
      return null;
    }

    for (AbstractAdjust adjust : adjustList) {// 设置关联的定额调整
      if (adjust instanceof ConcreteAdjust) {// 只有具化调整需要设置
        ConcreteAdjust cAdj = (ConcreteAdjust) adjust;
        cAdj.setRelativeQuotaAdjust(quotaAdjust);
      }
    }

    if (adjustList.size() == 1) {
      AbstractAdjust adjust = adjustList.get(0);
      adjust.setName(quotaAdjust.getStdAdjName());
      adjust.setRemark(quotaAdjust.getRemark());
      return adjust;
    } else {
      BatchAdjust adjust = new BatchAdjust();
      adjust.setName(quotaAdjust.getStdAdjName());
      adjust.setRemark(quotaAdjust.getRemark());
      adjust.setAdjustModels(adjustList);
      return adjust;
    }
  }

  private static List<AbstractAdjust> analyseExprs(String adjExpr, boolean concreteAdjust) {
    List<AbstractAdjust> adjustList = new ArrayList<>();
    // Empty pieces from doubled or trailing semicolons are skipped, and pieces that fail to parse
    // are dropped silently, so the list can be shorter than the split count or empty.
    String[] exprs = adjExpr.split(";");
    for (String expr : exprs) {
      if (StringUtil.isStringEmptyOrNull(expr)) {
        continue;
      }
      AbstractAdjust temp = analyseExpr(expr, concreteAdjust);
      if (temp != null) {
        adjustList.add(temp);
      }
    }
    return adjustList;
  }

  private static AbstractAdjust analyseExpr(String expr, boolean concreteAdjust) {
    AbstractAdjust result = null;
    if (StringUtil.isEmpty(expr)) {
      return null;
    }
    // Upper-casing makes type letters and codes case-insensitive. The division sign is normalised
    // to '/' so the '*' and '/' branch and the operators see a single form. An unrecognised first
    // character leaves the result null.
    expr = expr.toUpperCase();
    expr = expr.replaceAll("÷", "/");
    char adjType = expr.charAt(0);
    switch (adjType) {
      // A bracketed expression containing '|' is a material replacement; without it, the
      // expression is a fee, delete or material-quantity adjustment.
      case '[':
        if (expr.indexOf("|") < 0) {
          result = createAdjustMate(expr);
        } else {
          result = createReplaceMate(expr, concreteAdjust);
        }

        break;
      case '+':
      case '-':
        result = createAddQuota(expr);

        break;
      case '*':
      case '/':
        result = createAdjustQuota(expr);

        break;
      case 'R':
      case 'C':
      case 'J':
      case 'Z':
      case 'S':
        // 首字符为调整类型，其后为运算符和数值
        result = createAdjustRCJ(expr);

        break;
      case '%':
        result = createAdjustPercent(expr);

        break;
    }

    return result;
  }

  /** 类型为:%[灰土] 等于本身的工料机用百分计算。 调整表达式为：%[灰土]。 */
  private static AbstractAdjust createAdjustPercent(String expr) {
    // Takes the code between the first '[' and the first ']'. Example: "%[A_1]" gives code "A" and
    // subCode "1". countFlag is true only when the second character is '+', so it is false for
    // "%[A_1]".
    int rightBracketPos = expr.indexOf("]");
    String mateCode = expr.substring(expr.indexOf("[") + 1, rightBracketPos);
    List<String> splitMateCode = splitMateCode(mateCode);

    AdjustPercent adjust = new AdjustPercent();
    adjust.setCode(splitMateCode.get(0));
    adjust.setSubCode(splitMateCode.get(1));
    adjust.setCountFlag(expr.substring(1, 2).equals("+"));

    return adjust;
  }

  /** 本身的价格，数量用增加量调整。
   *  表达式为：{+/-}[类别]编码*数值
   * */
  private static AbstractAdjust createAddQuota(String expr) {
    try {
      // Trace "+[SPEC]CODE*2": rbPos is 6 and multiPos is 11, giving spec "SPEC", code "CODE",
      // operator "+" and value 2.0. Without a '*', multiPos is -1 and substring throws; that
      // exception, like any other parse error here, makes the method return null.
      int rbPos = expr.indexOf("]");
      if (rbPos < 0 || expr.length() < 3) {
        return null;
      }
      int multiPos = expr.indexOf("*");

      AddQuota adjust = new AddQuota();

      adjust.setCode(expr.substring(rbPos + 1, multiPos));
      adjust.setSpec(expr.substring(2, rbPos));
      adjust.setOperator(expr.substring(0, 1));
      adjust.setValue(Double.valueOf(expr.substring(multiPos + 1)));

      return adjust;
    } catch (Exception e) {
      return null;
    }
  }

  /** 替换材料，表达式为：
   *  [旧材料编码]|[新材料编码]替换数量
   *  **/
  private static AbstractAdjust createReplaceMate(String expr, boolean concreteAdjust) {
    // Text after the last ']' is the replacement quantity, kept as a string and cut off before the
    // pattern check. Trace "[A_1]|[B]5": repQty is "5", old code is "A"/"1", and new code is
    // "B"/null. If the expression ends in ']', repQty stays null.
    int index = expr.lastIndexOf(']');
    String repQty = null;
    if (index < expr.length() - 1) {
      repQty = expr.substring(index + 1);
      expr = expr.substring(0, index + 1);
    }

    if (!QuotaAdjustDealer.REPLACE_MATERIAL_PATTERN.matcher(expr).matches()) {
      return null;
    }

    String oldCode = expr.substring(1, expr.indexOf("]"));
    String newCode = expr.substring(expr.indexOf("|") + 2, expr.length() - 1);
    List<String> oldCodes = splitMateCode(oldCode);
    List<String> newCodes = splitMateCode(newCode);

    ReplaceMate adjust = new ReplaceMate();
    // ConcreteAdjust is assigned to a ReplaceMate variable, so it is a subtype filled with the
    // same fields. createAdjustModel later links it to its QuotaAdjust.
    if (concreteAdjust) {
      adjust = new ConcreteAdjust();
    }
    adjust.setOldCode(oldCodes.get(0));
    adjust.setOldSubCode(oldCodes.get(1));
    adjust.setNewCode(newCodes.get(0));
    adjust.setNewSubCode(newCodes.get(1));

    adjust.setNewValue(repQty);
    return adjust;
  }

  /** [RGF]*1.1 调整人材机费用
   * [MATE_C014_001]@ 删除材料
   * 其它为调整材料数量 */
  private static AbstractAdjust createAdjustMate(String expr) {
    // The operator is the single character right after ']'. Example: "[RGF]*1.1" becomes an
    // AdjustRCJ of type RGF with '*' and 1.1, excluding main materials. "[C014_001]@" becomes a
    // DeleteMaterial with code C014 and subCode 001. Anything else is a material adjustment whose
    // value is kept as text.
    int rbPos = expr.indexOf("]");
    String mateCode = expr.substring(expr.indexOf("[") + 1, rbPos);
    List<String> splitMateCode = splitMateCode(mateCode);

    String code = splitMateCode.get(0);
    String op = expr.substring(rbPos + 1, rbPos + 2);
    Set<String> set = CollectionUtil.createSet(new String[] { "RGF", "CLF", "JXF" });
    if (set.contains(code)) {
      AdjustRCJ adjust = new AdjustRCJ();

      adjust.setType(code);
      adjust.setOperator(op);
      adjust.setValue(getDoubleValue(expr.substring(rbPos + 2)));
      adjust.setIncludeZC(false);
      return adjust;
    }

    if ("@".equals(op)) {// 删除
      DeleteMaterial adjust = new DeleteMaterial();
      adjust.setCode(code);
      adjust.setSubCode(splitMateCode.get(1));
      return adjust;
    }

    AdjustMaterial adjust = new AdjustMaterial();
    adjust.setCode(code);
    adjust.setSubCode(splitMateCode.get(1));
    adjust.setOperator(op);
    adjust.setValue(expr.substring(rbPos + 2));

    return adjust;
  }

  /**
   * The operator is the first character, and the flags come from the [Z], [S] and <JG> markers.
   * The value is what remains after the markers and the parenthesised exclusion are removed.
   * Example: "*1.2[Z](600501,600502)" gives '*', includeZC true and value 1.2. The greedy
   * "\\(.*\\)" removes everything from the first '(' to the last ')'.
   */
  private static AbstractAdjust createAdjustQuota(String expr) {
    AdjustQuota adjust = new AdjustQuota();

    adjust.setOperator(expr.substring(0, 1));
    adjust.setIncludeZC(expr.contains("[Z]"));
    adjust.setIncludeSB(expr.contains("[S]"));

    adjust.setExcludeJG(expr.contains("<JG>"));
    String excludeMates = getExcludeMates(expr);
    if (excludeMates != null) {
      adjust.setExcludeMates(excludeMates);
    }

    String value = expr.substring(1).replace("[S]", "").replace("[Z]", "").replace("<JG>", "").replaceAll("\\(.*\\)", "").trim();
    adjust.setValue(getDoubleValue(value));

    return adjust;
  }

  private static String getExcludeMates(String expr) {
    if (StringUtil.isStringEmptyOrNull(expr)) {
      return null;
    }
    // Returns only the first match of the shared exclusion pattern, or null when nothing matches.
    Matcher matcher = QuotaAdjustDealer.EXCLUDE_MATE_PATTERN.matcher(expr);
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

  /** {类型}{+/-/*÷}{数值}[Z]<JG>(排除材料)，例如：R*1.1 */
  private static AdjustRCJ createAdjustRCJ(String expr) {
    // The first character is the cost type and the second is the operator. Example: "R*1.1<JG>"
    // gives type R, operator '*', excludeJG true and value 1.1. A value that cannot be parsed
    // becomes 0 through getDoubleValue.
    AdjustRCJ adjust = new AdjustRCJ();

    adjust.setType(expr.substring(0, 1));
    String operator = expr.substring(1, 2);
    adjust.setOperator(operator);
    adjust.setIncludeZC(expr.contains("[Z]"));

    adjust.setExcludeJG(expr.contains("<JG>"));
    String excludeMates = getExcludeMates(expr);// 排除的材料编码
    if (excludeMates != null) {
      adjust.setExcludeMates(excludeMates);
    }

    adjust.setValue(getDoubleValue(expr.substring(2).replace("[Z]", "").replace("<JG>", "").replaceAll("\\(.*\\)", "").trim()));

    return adjust;
  }

  /**
   * Always returns exactly two elements, because callers read get(1) without checking. The split
   * is at the first underscore, so "C014_001_A" gives "C014" and "001_A". A code with no
   * underscore gives the code and null.
   */
  private static List<String> splitMateCode(String mateCode) {
    List<String> result = new ArrayList<>();
    int index = mateCode.indexOf("_");
    if (index >= 0) {
      String subCode = mateCode.substring(index + 1, mateCode.length());
      String code = mateCode.substring(0, index);

      result.add(code);
      result.add(subCode);
    } else {
      result.add(mateCode);
      result.add(null);
    }

    return result;
  }

  /**
   * Null, empty or non-numeric text yields 0 rather than an error, so a malformed value becomes a
   * zero adjustment.
   */
  private static double getDoubleValue(String value) {
    if (StringUtil.isStringEmptyOrNull(value)) {
      return 0;
    }

    try {
      return Double.valueOf(value);
    } catch (NumberFormatException e) {
    }
    return 0;
  }

  /** 取消定额标准调整 */
  public static void undoQuotaStdAjust(Quota quota, String stdName) {
    undoQuotaStdAjust(quota, stdName, null, null);
  }

  /**
   * Removes standard adjustments whose name equals stdName. When mate is given, only those whose
   * replacement target matches it are removed. Iterator.remove is used because the list is edited
   * while it is walked. The quota is then re-adjusted from the remaining list, and a
   * BusinessException is only printed.
   */
  public static void undoQuotaStdAjust(Quota quota, String stdName, Material mate, Material srcMate) {
    QuotaAdjustList adjustList = quota.getQuotaAdjustList();
    if (adjustList == null) {
      return;
    }
    List<QuotaAdjust> adjList = adjustList.getAdjList();
    if (CollectionUtil.isEmpty(adjList)) {
      return;
    }

    for (Iterator<QuotaAdjust> iterator = adjList.iterator(); iterator.hasNext();) {
      QuotaAdjust quotaAdjust = iterator.next();
      boolean match = quotaAdjust.isStdAdjust() && StringUtil.sameStr(quotaAdjust.getStdAdjName(), stdName);
      if (mate != null) {
        match = match && matchStdAjust(quota, mate, srcMate, quotaAdjust);
      }
      if (match) {
        iterator.remove();
      }
    }
    try {
      quota.doAdjust();
    } catch (BusinessException e) {
      e.printStackTrace();
    }
  }

  /**
   * The new material in the expression must be mate. If mate has its own composition, the old
   * material must also pass the srcMate check.
   */
  private static boolean matchStdAjust(Quota quota, Material mate, Material srcMate, QuotaAdjust quotaAdjust) {
    boolean match = containMate(quotaAdjust, mate);
    if (mate.hasContent()) {
      match = (match && matchOldMate(quota, quotaAdjust, srcMate));
    }

    return match;
  }

  /**
   * Returns false whenever the root is not a Project or the expression is empty. The old code is
   * read between the first character and the first ']' and split at its first underscore. An old
   * material that is missing or has no composition counts as a match.
   */
  private static boolean matchOldMate(Quota quota, QuotaAdjust quotaAdjust, Material srcMate) {
    String expr = quotaAdjust.getAdjExpr();
    IBaseItem root = quota.getRoot();
    if (root instanceof Project && !StringUtil.isStringEmptyOrNull(expr)) {
      Project project = (Project) root;
      MaterialList mateList = project.getMaterialList();
      String oldCode = expr.substring(1, expr.indexOf("]"));

      String oldSubCode = null;
      int index_subCode = oldCode.indexOf("_");
      if (index_subCode >= 0) {
        oldSubCode = oldCode.substring(index_subCode + 1, oldCode.length());
        oldCode = oldCode.substring(0, index_subCode);
      }

      Material oldMate = mateList.searchMaterial(oldCode, oldSubCode);
      if (oldMate == null) {
        return true;
      }
      if (oldMate.hasContent()) {
        return matchOldMate(oldMate, srcMate);
      }
      return true;
    }
    return false;
  }

  /** 旧材料的组成中已含有源材料时返回 false */
  private static boolean matchOldMate(Material oldMate, Material srcMate) {
    // Returns true when there are no children. Only Content children with a material are compared,
    // by code and subCode ignoring case.
    List<BaseItem> children = oldMate.getChildren();
    if (CollectionUtil.isEmpty(children)) {
      return true;
    }
    for (BaseItem baseItem : children) {
      if (baseItem instanceof Content) {
        Content content = (Content) baseItem;
        Material mate = content.getMaterial();
        if (mate == null) {
          continue;
        }
        if (StringUtil.sameStrIgnoreCase(mate.getCode(), srcMate.getCode())
            && StringUtil.sameStrIgnoreCase(mate.getSubCode(), srcMate.getSubCode())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Only replacement expressions, those containing '|', can match. Their second part has its
   * brackets stripped. Trace "[A]|[B_02]": expr is "[B_02]", code becomes "B" and subCode is
   * expr.substring(3, 5) = "02". The +2 offsets the '_' index, which was found in code, to its
   * position in expr, one character further along. With no subCode, only the code is compared.
   */
  private static boolean containMate(QuotaAdjust quotaAdjust, Material mate) {
    String adjExpr = quotaAdjust.getAdjExpr();
    if (StringUtil.isStringEmptyOrNull(adjExpr)) {
      return false;
    }
    String[] split = adjExpr.split("\\|");
    if (split.length > 1) {
      String expr = split[1];
      String code = expr.substring(1, expr.length() - 1);
      String subCode = null;
      int index = code.indexOf("_");
      if (index > -1) {
        code = code.substring(0, index);
        subCode = expr.substring(index + 2, expr.length() - 1);
      }
      if (StringUtil.isStringEmptyOrNull(subCode)) {
        return StringUtil.sameStrIgnoreCase(code, mate.getCode());
      } else {
        if (StringUtil.sameStrIgnoreCase(code, mate.getCode()) && StringUtil.sameStrIgnoreCase(subCode, mate.getSubCode())) {
          return true;
        }
      }
    }
    return false;
  }

  /** 初始化定额标准调整 */
  public static void initHasStdAdjust(CostItem costItem) {
    // A single quota is handled directly. Otherwise, the quotas from getChildrenByClass are
    // grouped by library so each non-enterprise library needs one batch service call. Groups with
    // an empty library key are skipped.
    IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
    if (costItem instanceof Quota) {
      initHasStdAdjust(quotaService, (Quota) costItem);
      return;
    }
    List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
    if (CollectionUtil.isEmpty(quotas)) {
      return;
    }
    Set<String> gStdAdjustSet = GlobalParams.getStdAdjustSet();
    // 按照库编码进行分组
    Map<String, List<String>> quotaCodes = genQuotasAsByGroupAsSpecCode(quotas);
    for (String qSpec : quotaCodes.keySet()) {
      if (StringUtil.isStringEmptyOrNull(qSpec)) {
        continue;
      }
      List<String> hasAdjQuotaCodes = new ArrayList<>();
      List<String> codes = quotaCodes.get(qSpec);
      // 其中企业数据单独查询
      if(QuotaDefSingleton.isEnterpriseQuotaDB(qSpec)){
        List<Quota> enterQuotas = getQuotas(codes, quotas);
        dealEnterpriseQuotas(qSpec, hasAdjQuotaCodes, enterQuotas);
      }else {
        hasAdjQuotaCodes = quotaService.getHasAdjQuotaCodes(qSpec, codes);
      }
      if (CollectionUtil.isEmpty(hasAdjQuotaCodes)) {
        continue;
      }
      for (String qCode : hasAdjQuotaCodes) {
        // Builds the same "library|innerCode" key form as the single-quota method, so both paths
        // fill and read the set consistently.
        String code = qSpec + "|" + qCode;
        gStdAdjustSet.add(code);
      }
    }

  }

  /**
   * For each code, takes any quota with that innerCode; codes with no matching quota are skipped.
   */
  private static List<Quota> getQuotas(List<String> codes, List<Quota> quotas) {
    List<Quota> enterQuotas = new ArrayList<>();
    for (String code : codes) {
      Quota q = quotas.stream().filter(quota -> StringUtil.sameStr(code, quota.getInnerCode())).findAny().orElse(null);
      if (q != null) {
        enterQuotas.add(q);
      }
    }
    return enterQuotas;
  }

  private static void dealEnterpriseQuotas(String qSpec, List<String> hasAdjQuotaCodes, List<Quota> enterQuotas) {
    if(CollectionUtil.isEmpty(enterQuotas)){
      return;
    }
    for (Quota quota : enterQuotas) {
      if(hasEnterpriseAdjust(quota)) hasAdjQuotaCodes.add(quota.getInnerCode());
    }
  }

  /** 初始化定额标准调整 */
  public static void initHasStdAdjust(IQuotaService quotaService, Quota quota) {
    // Example: quotaDef "L1" and innerCode "A-1" give the key "L1|A-1". A key already in the set
    // returns at once with no service call. Enterprise data is decided only by the enterprise
    // service. Otherwise the quota's own library is checked first, then the user library, both by
    // getCode() rather than by the inner code.
    if (quotaService == null) {
      quotaService = ServiceFactory.createService(IQuotaService.class);
    }
    String code = quota.getInnerCode();
    code = quota.getQuotaDef() + "|" + code; // 加上定额库编码以区分不同定额库
    Set<String> set = GlobalParams.getStdAdjustSet();
    if (set.contains(code)) {
      return;
    }
    //企业定额
    if (quota.isEnterpriseData()) {
      if(hasEnterpriseAdjust(quota)){
        set.add(code);
      }
      return;
    }
    //定额库中取值
    if (quotaService.hasStdAdjust(quota.getQuotaDef(), quota.getCode())) {
      set.add(code);
      return;
    }
    //用户定额库中取值
    String specCode = QuotaDefSingleton.getUserQuotaDBCode();
    if (quotaService.hasStdAdjust(specCode, quota.getCode())) {
      set.add(code);
    }

  }

  private static boolean hasEnterpriseAdjust(Quota quota) {
    IEnterpriseQuotaService service = null;
    // The listing-quota service is chosen only when the enterprise type attribute equals the
    // listing-quota constant. The quota counts as adjustable when any returned adjustment has
    // input equal to 0.
    String type = quota.getEnterpriseAttr("ENTERPRISE_KEY", "ENTERPRISE_TYPE");
    if("ENTERPRISE_TYPE_LISTING_QUOTA".equals(type)){
      service = (IEnterpriseQuotaService) ServiceFactory.createService(IEnterpriseListingQuotaService.class);
    }else {
      service = ServiceFactory.createService(IEnterpriseQuotaService.class);
    }
    if(service == null) return false;
    @SuppressWarnings("unchecked")
    List<EnterpriseAdjustDataModel> adjusts = service.getAdjusts(quota.getQuotaDef(), quota.getInnerCode(), EnterpriseAdjustDataModel.class);
    if(CollectionUtil.isEmpty(adjusts)) return false;
    Optional<EnterpriseAdjustDataModel> any = adjusts.stream().filter(adjust -> adjust.getInput() == 0).findAny();
    return any.isPresent();
  }

  /** 按照定额规范进行分组 key = 规范编码 , value = quota 的 innerCode 集合*/
  public static Map<String, List<String>> genQuotasAsByGroupAsSpecCode(List<Quota> quotas) {
    // Quotas from the fixed library name compared below are skipped, and an empty library falls
    // back to the user library code. Duplicate innerCodes, and innerCodes already present in the
    // global set, are not added, yet the group is still put, so a list can be empty. Example:
    // quotas ("L1","x"), ("L1","x") and ("","y") give {L1:[x], userLib:[y]}.
    Map<String, List<String>> mapQuotas = new HashMap<>();
    if (CollectionUtil.isEmpty(quotas)) {
      return mapQuotas;
    }
    Set<String> set = GlobalParams.getStdAdjustSet();
    String userSpecCode = QuotaDefSingleton.getUserQuotaDBCode();
    for (Quota quota : quotas) {
      String specCode = quota.getQuotaDef();
      if(StringUtil.sameStr("云定额库", specCode)){
        continue;
      }
      if (StringUtil.isStringEmptyOrNull(specCode)) {
        specCode = userSpecCode;
      }
      List<String> lstQuotas = mapQuotas.get(specCode);
      if (lstQuotas == null) {
        lstQuotas = new ArrayList<>();
      }
      if (!lstQuotas.contains(quota.getInnerCode()) && !set.contains(quota.getInnerCode())) {
        lstQuotas.add(quota.getInnerCode());
      }
      mapQuotas.put(specCode, lstQuotas);

    }
    return mapQuotas;
  }

  /**
   * Removes every parenthesis and splits on commas without trimming. "(6001,6002)" gives
   * ["6001","6002"], while "( 6001 )" keeps its spaces.
   */
  public static List<String> splitExclueMates(String excludes) {
    List<String> excludeMates = new ArrayList<>();
    if(StringUtil.isStringEmptyOrNull(excludes)){
      return excludeMates;
    }
    // 去掉左右括弧
    excludes = excludes.replace("(", "").replace(")", "");
    String[] split = excludes.split(",");
    for (String string : split) {
      excludeMates.add(string);
    }
    return excludeMates;
  }

  /** 构建排除材料的 ( 6005xx,6005xx )  */
  public static String buildExcludes(List<String> excludeMates) {
    // Inverse of splitExclueMates: ["6001","6002"] becomes "(6001,6002)", and a null or empty list
    // gives "". The list is known to be non-empty below, so deleting the trailing comma is always
    // possible.
    if (CollectionUtil.isEmpty(excludeMates))
      return "";
    StringBuilder sb = new StringBuilder();
    for (String mate : excludeMates) {
      sb.append(mate).append(',');
    }
    sb.deleteCharAt(sb.length() - 1);
    sb.insert(0, '(');
    sb.append(')');
    return sb.toString();
  }
}
