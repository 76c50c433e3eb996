/*
 * Builds the text for audit-report placeholders from a Project's audit data, and adds value sets
 * to named audit parameters during a cost calculation. Parameters are created through the addParam
 * variants. beforeCalcParam then clears their totals and indexes them in cacheMaps by owner path
 * and item key, and calcParam routes each calculated item's value set to the matching parameters.
 * getParamValue resolves a placeholder by trying, in order, the audit-tag, audit-summary, survey
 * and generic "${name.field}" forms. The summary generators walk unit projects, spec listings,
 * listings, quotas and cost tabs, and number each line of output hierarchically.
 */
package com.drametia.atom.cost.business.project.audit;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.audit.CaptionAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.audit.ListingAudit;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.audit.parse.ProjectHJParse;
import com.drametia.atom.cost.business.project.audit.parse.ProjectHZParse;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class AuditAnalizer {

  /**
   * Named parameters in insertion order. Every addParam variant appends here and creates the list
   * when it is null. getAuditParam returns the first entry with a given name, so a duplicate name
   * hides the later entries.
   */
  private List<BaseAuditParam> params;

  /**
   * Index rebuilt by iniCacheMap. The outer key is an owner ID path, or a listing's own ID path.
   * The inner key is a listing ID path, a cost-tab code or a "tabCode.itemCode" path, and it maps
   * to the parameters fed by that item. The field stays null until beforeCalcParam runs.
   */
  private transient Map<String, Map<String, List<BaseAuditParam>>> cacheMaps;

  /**
   * Source for "${#.tag.field}" placeholders. While it is null, processAuditTagParam yields null
   * and resolution falls through to the other forms.
   */
  private transient TagAuditAnalyze tagAuditAnalyze;

  private transient Project project;

  /**
   * Handed to the summary parsers and the AuditSumaryUtil builders. It stays null unless setConfig
   * is called, because the constructor does not set it.
   */
  private AuditExportConfig config;

  private AuditTagManager tagMgr;

  /**
   * Label strings shared by the summary builders. HZ_STR and HJ_STR are passed as the type filter
   * and compared with the literals "核增" and "核减", which getListingResult and
   * buildSpecListing2Listing derive from the sign of a diff. These values must therefore stay
   * equal to those literals. FB and CS choose which children buildSpecListing2Listing reads.
   */
  public enum myConstant {
    HZ_STR("核增"), HJ_STR("核减"), FB("分部"), CS("措施");

    private String value;

    myConstant(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public AuditExportConfig getConfig() {
    return config;
  }

  public void setConfig(AuditExportConfig config) {
    this.config = config;
  }

  /**
   * The project is the root that every summary method queries. params and cacheMaps stay null
   * until an addParam call or beforeCalcParam creates them.
   */
  public AuditAnalizer(Project project) {
    this.project = project;
    tagMgr = new AuditTagManager();
  }

  /**
   * @return the tagMgr
   */
  public AuditTagManager getTagMgr() {
    // Lazily creates a manager when the field is null, so callers always receive an instance.
    if (tagMgr == null) {
      tagMgr = new AuditTagManager();
    }
    return tagMgr;
  }

  /**
   * @return the cacheMaps
   */
  public Map<String, Map<String, List<BaseAuditParam>>> getCacheMaps() {
    return cacheMaps;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  /**
   * 清除保存的计算参数数据
   */
  public void clearParam() {
    // Guarantees that params exists afterwards, so later loops need no null check; an already
    // empty list is left as is.
    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }
    if (CollectionUtil.isEmpty(params)) {
      return;
    }
    params.clear();
  }

  /**
   * 删除指定名称的审核参数
   */
  public boolean deleteParam(String paramName) {
    // Removes only the first parameter with this name, so a later duplicate becomes visible to
    // getAuditParam afterwards. Returns false for a null or empty name, or when nothing matches.
    BaseAuditParam auditParam = getAuditParam(paramName);
    if (auditParam == null) {
      return false;
    }
    params.remove(auditParam);
    return true;
  }

  /**
   * Must run before each calculation pass. It resets every parameter's accumulated values and
   * rebuilds cacheMaps from the current params, and calcParam dereferences cacheMaps without a
   * null check. Parameters added after this call are not routed until it runs again.
   */
  public void beforeCalcParam() {
    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }

    if (!CollectionUtil.isEmpty(params)) {
      for (BaseAuditParam param : params) {
        param.clearValueSet();
      }
    }

    iniCacheMap();
  }

  /**
   * Called once per calculated item. The outer key is the caller's owner path, except for a
   * Listing, which uses its own ID path as dealListingAuditParam does. The inner key is the code
   * for a CostTab, "tabCode.itemCode" for a CalcCostItem, and otherwise the outer key itself.
   * Example: item "QTFY" in tab "QT" under path P looks up cacheMaps[P]["QT.QTFY"]. Every matched
   * parameter adds the value set; with no match the call does nothing.
   */
  public void calcParam(CostItem cItem, String belongIDPath, IValueSet valueSet) {
    if (cItem instanceof Listing) {
      String idPath = ((Listing) cItem).getIDPath();
      belongIDPath = idPath;
    }
    if (!cacheMaps.containsKey(belongIDPath)) {
      return;
    }
    Map<String, List<BaseAuditParam>> paramMap = cacheMaps.get(belongIDPath);
    String ciPath = belongIDPath;
    if (cItem instanceof CostTab) {
      ciPath = ((CostTab) cItem).getCode();
    } else if (cItem instanceof CalcCostItem) {
      ciPath = getCalcCostItemPath((CalcCostItem) cItem);
    }
    if (!paramMap.containsKey(ciPath)) {
      return;
    }
    List<BaseAuditParam> params = paramMap.get(ciPath);
    // Item-level parameters also collect the item's non-empty remark on every call, so an item
    // routed twice adds its remark twice.
    for (BaseAuditParam baseAuditParam : params) {
      baseAuditParam.add(valueSet);
      if (baseAuditParam instanceof CostTabItemAuditParam) {
        String reamrk = cItem.getRemark();
        if (!StringUtil.isStringEmptyOrNull(reamrk)) {
          ((CostTabItemAuditParam) baseAuditParam).getRemarks().add(reamrk);
        }
      }
    }

  }

  /**
   * Builds the same "tabCode.itemCode" key that item-level parameters are indexed under. Example:
   * tab code "QT" and item code "QTFY" give "QT.QTFY". A null item, or an owner that is not a
   * CostTab, yields an empty string.
   */
  private String getCalcCostItemPath(CalcCostItem cciItem) {
    if (cciItem == null) {
      return "";
    }
    IBaseItem owner = cciItem.getOwner();
    if (!(owner instanceof CostTab)) {
      return "";
    }
    CostTab ct = (CostTab) owner;
    return new StringBuilder(String.valueOf(ct.getCode())).append(".").append(cciItem.getCode()).toString();
  }

  /**
   * Clears and reuses an existing map rather than replacing it, so a reference obtained from
   * getCacheMaps sees the rebuilt contents. Parameters of any other type are not indexed, so
   * calcParam never feeds them.
   */
  private void iniCacheMap() {
    if (cacheMaps == null) {
      cacheMaps = new HashMap<String, Map<String, List<BaseAuditParam>>>();
    } else {
      cacheMaps.clear();
    }
    for (BaseAuditParam param : params) {
      if (param instanceof ListingAuditParam) {
        dealListingAuditParam(param);
        continue;
      }
      if (param instanceof CostTabAuditParam) {
        dealCostTabAuditParam(param);
        continue;
      }
      if (param instanceof CostTabItemAuditParam) {
        dealCostTabItemAuditParam(param);

      }
    }
  }

  /**
   * Registers an item-level parameter under its owner path and each of its item paths. Those paths
   * must have the "tabCode.itemCode" form that calcParam computes, or the parameter never matches.
   */
  private void dealCostTabItemAuditParam(BaseAuditParam param) {
    CostTabItemAuditParam costTabItemAuditParam = (CostTabItemAuditParam) param;
    String belongIDPath = costTabItemAuditParam.getBelongIDPath();
    List<String> costTabItemPaths = costTabItemAuditParam.getCostTabItemPaths();
    Map<String, List<BaseAuditParam>> map = cacheMaps.get(belongIDPath);
    if (map == null) {
      map = new HashMap<String, List<BaseAuditParam>>();
      cacheMaps.put(belongIDPath, map);

    }
    for (String path : costTabItemPaths) {
      List<BaseAuditParam> params = map.get(path);
      if (params == null) {
        params = new ArrayList<BaseAuditParam>();
        map.put(path, params);
      }
      params.add(param);
    }

  }

  /**
   * Registers a cost-tab parameter under its owner path once per code; calcParam compares these
   * codes with CostTab.getCode(). A code listed twice adds the parameter twice, so each value set
   * would be added twice.
   */
  private void dealCostTabAuditParam(BaseAuditParam param) {
    CostTabAuditParam costTabAuditParam = (CostTabAuditParam) param;
    String belongIDPath = costTabAuditParam.getBelongIDPath();
    Map<String, List<BaseAuditParam>> map = cacheMaps.get(belongIDPath);
    List<String> costTabTypes = costTabAuditParam.getCostTabTypes();
    if (map == null) {
      map = new HashMap<String, List<BaseAuditParam>>();
      cacheMaps.put(belongIDPath, map);
    }
    for (String ctType : costTabTypes) {
      List<BaseAuditParam> params = map.get(ctType);
      if (params == null) {
        params = new ArrayList<BaseAuditParam>();
        map.put(ctType, params);
      }
      params.add(param);
    }

  }

  /**
   * Listing parameters use the listing's ID path as both the outer and the inner key, because
   * calcParam replaces the owner path with the listing's own path. Example: listing path L gives
   * cacheMaps[L][L] = [param].
   */
  private void dealListingAuditParam(BaseAuditParam param) {
    List<String> listingIDPaths = ((ListingAuditParam) param).getListingIDPaths();
    for (String listingIDPath : listingIDPaths) {
      Map<String, List<BaseAuditParam>> map = cacheMaps.get(listingIDPath);
      if (map == null) {
        map = new HashMap<String, List<BaseAuditParam>>();
        // A new inner map receives a one-element list at once, which skips the lookup below.
        map.put(listingIDPath, CollectionUtil.createList(param));
        cacheMaps.put(listingIDPath, map);
        continue;
      }
      List<BaseAuditParam> params = map.get(listingIDPath);
      if (params == null) {
        params = new ArrayList<BaseAuditParam>();
        map.put(listingIDPath, params);
      }
      params.add(param);

    }

  }

  /**
   * Pairs each parameter name with the field names its type exposes, for use as placeholder
   * choices. Returns null rather than an empty tuple set when there are no parameters, and leaves
   * out parameters of any other type.
   */
  public Tuples<String, String[]> getAuditParamTuples() {
    if (CollectionUtil.isEmpty(params)) {
      return null;
    }
    Tuples<String, String[]> result = new Tuples<String, String[]>();
    for (BaseAuditParam param : params) {
      if (param instanceof ListingAuditParam) {
        result.add(param.getName(), AuditAnalizerConstant.LISTINGAUDITFIELDS);
        continue;
      }
      if (param instanceof CostTabAuditParam) {
        result.add(param.getName(), AuditAnalizerConstant.COSTTABAUDITFIELDS);
        continue;
      }
      if (param instanceof CostTabItemAuditParam) {
        result.add(param.getName(), AuditAnalizerConstant.COSTTABITEMAUDITFIELDS);
      }
    }
    return result;
  }

  /**
   * Each ADDVARARRAY row is an (anchor, added name) pair; the added name is inserted directly
   * after the anchor when the anchor exists. Example: [A, B] with rows (A, X) then (A, Y) becomes
   * [A, Y, X, B], because each insert lands right after the anchor. The list returned by the
   * project is changed in place.
   */
  public Tuple<String, String[]> getSurveyParamTuple() {
    List<String> variableList = project.getDescriptionVariableList();
    for (int i = 0; i < AuditAnalizerConstant.ADDVARARRAY.length; i++) {
      insertVariable(variableList, AuditAnalizerConstant.ADDVARARRAY[i][0],
          AuditAnalizerConstant.ADDVARARRAY[i][1]);
    }
    return new Tuple<String, String[]>("工程概况", variableList.toArray(new String[0]));
  }

  /**
   * A missing anchor leaves the list unchanged. Only the first occurrence of the anchor is used.
   */
  private void insertVariable(List<String> variableList, String indexVar, String addVar) {
    int indexOf = variableList.indexOf(indexVar);
    if (indexOf >= 0) {
      variableList.add(indexOf + 1, addVar);
    }
  }

  /**
   * Example: ("P1", "F1") gives "${P1.F1}", the form that processAuditParam parses.
   */
  public String getDispalyParamName(String pName, String fName) {
    return new StringBuilder("${").append(pName).append(".").append(fName).append("}").toString();
  }

  /**
   * Example: ("T1", "说明") gives "${#.T1.说明}", which processAuditTagParam splits back into tag "T1"
   * and field "说明".
   */
  public String getDispalyAuditTagName(String pName, String fName) {
    return new StringBuilder("${#.").append(pName).append(".").append(fName).append("}").toString();
  }

  /**
   * Exact, case-sensitive linear scan of the field array; hasCostTabField below works the same
   * way.
   */
  private boolean hasListingField(String fName) {
    for (String name : AuditAnalizerConstant.LISTINGAUDITFIELDS) {
      if (name.equals(fName)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasCostTabField(String fName) {
    for (String name : AuditAnalizerConstant.COSTTABAUDITFIELDS) {
      if (name.equals(fName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The resolvers run in a fixed order and the first non-null result wins: "${#." tags, "${审核结论."
   * summaries, "${工程概况." survey values, then the generic parameter form. A null or empty name is
   * returned unchanged. Reordering the calls changes which resolver claims a name.
   */
  public String getParamValue(String paramName) {
    if (StringUtil.isStringEmptyOrNull(paramName)) {
      return paramName;
    }
    String processValue = processAuditTagParam(paramName);
    if (processValue != null) {
      return processValue;
    }
    processValue = processAuditSummary(paramName);
    if (processValue != null) {
      return processValue;
    }

    processValue = processSurvey(paramName);
    if (processValue != null) {
      return processValue;
    }

    processValue = processAuditParam(paramName);
    return processValue;
  }

  /**
   * Group 1 is taken as the parameter name and group 2 as the field. Input that does not match, or
   * that names no parameter, is returned unchanged, so the placeholder text stays visible in the
   * output.
   */
  private String processAuditParam(String paramName) {
    Matcher matcher = AuditAnalizerConstant.paramNamePattern.matcher(paramName);
    if (!matcher.find()) {
      return paramName;
    }
    if (matcher.groupCount() != 2) {
      return paramName;
    }

    String pName = matcher.group(1);
    String fName = matcher.group(2);

    if (StringUtil.isStringEmptyOrNull(pName) || StringUtil.isStringEmptyOrNull(fName)) {
      return paramName;
    }
    BaseAuditParam auditParam = getAuditParam(pName);
    if (auditParam == null) {
      return paramName;
    }
    // "原因" returns an item-level parameter's collected remark, and "清单分析" returns a listing
    // parameter's analysis text. Both are checked before numeric fields, so they take precedence.
    if ("原因".equals(fName) && auditParam instanceof CostTabItemAuditParam) {
      return ((CostTabItemAuditParam) auditParam).getRemark();
    }
    if ("清单分析".equals(fName) && auditParam instanceof ListingAuditParam) {
      return ((ListingAuditParam) auditParam).getListingAnalizers();
    }
    if ((auditParam instanceof ListingAuditParam) && hasListingField(fName) || hasCostTabField(fName)) {
      // A numeric field with no value gives an empty string; any other value is formatted by
      // formatDecimalKeep3Digits.
      Double value = auditParam.getValue(fName);
      if (value == null) {
        return "";
      }
      return StringUtil.formatDecimalKeep3Digits(value);
    }
    return paramName;
  }

  /**
   * Returns null for any other prefix so that getParamValue moves on to the next resolver.
   */
  private String processSurvey(String paramName) {
    String prefix = "${工程概况.";
    if (paramName.startsWith(prefix)) {
      // Assumes the placeholder ends with a single "}" and cuts one character. Example:
      // "${工程概况.总造价(万元)}" gives "总造价(万元)", whose suffix is then removed.
      String pName = paramName.substring(prefix.length(), paramName.length() - "}".length());
      boolean isbigAmt = false;
      boolean isWanyuan = false;
      // "(大写)" is tested first. A name ending "(万元)(大写)" therefore sets both flags, and the "(大写)"
      // format wins below.
      if (pName.endsWith("(大写)")) {
        isbigAmt = true;
        pName = pName.substring(0, pName.indexOf("(大写)"));
      }
      if (pName.endsWith("(万元)")) {
        isWanyuan = true;
        pName = pName.substring(0, pName.indexOf("(万元)"));

      }
      // The trimmed name is rewrapped as "${name}" and resolved through the project's description
      // variables. The suffix formats apply only when the value parses as a double; otherwise the
      // value is returned as is.
      String value = project.transDescriptionVariable("${" + pName + "}");
      if (NumberUtil.isDouble(value)) {
        if (isbigAmt) {
          return NumberUtil.toBigAmt(value);
        } else if (isWanyuan) {
          return NumberUtil.formatWNum(Double.valueOf(value));
        }
      }
      return value;
    } else {
      return null;
    }
  }

  /**
   * 解析 ${#.标记名.字段} 形式的审核标记参数
   */
  private String processAuditTagParam(String paramName) {
    // Every failure returns null rather than the input, so getParamValue falls through to the
    // later resolvers.
    String prefix = "${#.";
    if (!paramName.startsWith(prefix)) {
      return null;
    }
    String pName = paramName.substring(prefix.length(), paramName.length() - "}".length());
    if (StringUtil.isStringEmptyOrNull(pName)) {
      return null;
    }
    // Requires exactly two dot-separated parts, so a tag name that contains a dot is not resolved
    // here. Example: "T1.说明" gives tag "T1" and field "说明".
    String[] params = pName.split("\\.");
    if (params.length != 2) {
      return null;
    }
    if (tagAuditAnalyze == null) {
      return null;
    }
    AuditTagAnalyzeResult aResult = tagAuditAnalyze.getaTagListingMap().get(params[0]);
    if (aResult == null) {
      return null;
    }
    // The field selects the total diff, the tag's remark, the tag's name, or listing conclusions
    // built with the current config. Any other field yields null.
    if ("核增核减".equals(params[1])) {
      return StringUtil.formatDoubleValue(aResult.getTotalDiff());
    } else if ("说明".equals(params[1])) {
      return aResult.getaTag().getRemark();
    } else if ("名称".equals(params[1])) {
      return aResult.getaTag().getName();
    } else if ("清单结论".equals(params[1])) {
      return aResult.getListingAuditInfo(getConfig());
    }

    return null;

  }

  private int projectRowNo = 1;

  /**
   * Unlike the other resolvers, an unknown key under this prefix returns the whole placeholder
   * rather than null, so later resolvers never see it. Each known key maps to one text generator.
   * The "清单项." form in the final branch is the only key that carries an argument.
   */
  private String processAuditSummary(String paramName) {
    String prefix = "${审核结论.";
    if (!paramName.startsWith(prefix)) {
      return null;
    }
    String pName = paramName.substring(prefix.length(), paramName.length() - "}".length());
    if (StringUtil.sameStr("工程核减结论", pName)) {
      // The reduction parser numbers its lines from 1 and the increase parser from 2. An empty
      // result becomes an empty string; otherwise the lines are joined with CRLF.
      ProjectHJParse projectHJParse = new ProjectHJParse();
      projectHJParse.setAuditConfig(config);
      projectHJParse.setStartNo(1);
      List<String> value = projectHJParse.getValue(project);
      if (CollectionUtil.isEmpty(value)) {
        return "";
      }
      projectRowNo++;
      return StringUtil.join(value, "\r\n");
    } else if (StringUtil.sameStr("工程核增结论", pName)) {
      ProjectHZParse projectHZParse = new ProjectHZParse();
      projectHZParse.setAuditConfig(config);
      projectHZParse.setStartNo(2);
      List<String> value = projectHZParse.getValue(project);
      if (CollectionUtil.isEmpty(value)) {
        return "";
      }
      return StringUtil.join(value, "\r\n");
    } else if ("增减结论".equals(pName)) {
      return genProjectAuditWSummary(project);
    } else if ("清单结论".equals(pName)) {
      return genUnitProjectListingAudtiSummary().toString();
    } else if ("清单定额结论".equals(pName)) {
      return genUnitProjectListingAudtiSummaryQuota().toString();
    } else if ("定额结论".equals(pName)) {
      return genUnitProjectQuotaAudtiSummary().toString();
    } else if ("单位工程费用结论".equals(pName)) {
      return genUnitProjectFeeAuditSummary().toString();
    } else if ("单位工程费用结论清单定额类".equals(pName)) {
      return genUnitProjectFeeAuditSummaryListingQuota().toString();
    } else if ("清单核增结论带标记说明".equals(pName)) {
      return genUnitProjectHZHJListingAudtiSummary(true, AuditSumaryUtil.AuditTagExportOption.TAGREMARK)
          .toString();
    } else if ("清单核减结论带标记说明".equals(pName)) {
      return genUnitProjectHZHJListingAudtiSummary(false, AuditSumaryUtil.AuditTagExportOption.TAGREMARK)
          .toString();
    } else if ("清单核增结论带标记".equals(pName)) {
      return genUnitProjectHZHJListingAudtiSummary(true, AuditSumaryUtil.AuditTagExportOption.TAGNAME).toString();
    } else if ("清单核减结论带标记".equals(pName)) {
      return genUnitProjectHZHJListingAudtiSummary(false, AuditSumaryUtil.AuditTagExportOption.TAGNAME).toString();
    } else if ("工程核增".equals(pName)) {
      return StringUtil.formatDoubleValue(FuncMath.roundFloatTo(AuditSumaryUtil.sumCostAuditDif(project, true), 2));
    } else if ("工程核减".equals(pName)) {
      return StringUtil.formatDoubleValue(
          FuncMath.roundFloatTo(AuditSumaryUtil.sumCostAuditDif(project, false), 2));
    } else if ("单位工程核增分析含其他清单含费用表".equals(pName)) {
      return genUnitListingSummaryWithCT(true);
    } else if ("单位工程核减分析含其他清单含费用表".equals(pName)) {
      return genUnitListingSummaryWithCT(false);
    } else if ("清单核增".equals(pName)) {
      return StringUtil.formatDoubleValue(
          FuncMath.roundFloatTo(AuditSumaryUtil.sumListingAuditDif(project, true), 2));
    } else if ("清单核减".equals(pName)) {
      return StringUtil.formatDoubleValue(
          FuncMath.roundFloatTo(AuditSumaryUtil.sumListingAuditDif(project, false), 2));
    } else if ("核增核减率结论".equals(pName)) {
      return AuditSumaryUtil.getHZHJRateSummary(project);
    } else {
      // "清单项.<ID path>" looks up one item by ID path and returns its detail text. Any item that is
      // not a Listing gives an empty string.
      String listingItemPre = "清单项.";
      if (pName.startsWith(listingItemPre)) {
        pName = pName.substring(listingItemPre.length());
        IBaseItem findItem = project.getItemByIDPath(pName);
        if (!(findItem instanceof Listing)) {
          return "";
        }
        Listing listing = (Listing) findItem;
        return AuditSumaryUtil.buildListingSumDetail(getConfig(), listing,
            AuditSumaryUtil.AuditTagExportOption.TAGNAME);
      }
      return paramName;
    }
  }

  /**
   * Writes one line per unit project whose FeeHolderAudit total diff is non-zero; all other units
   * are skipped. Each diff is the unit's current result value minus the audit record's value for
   * the same key.
   */
  public StringBuffer genUnitProjectFeeAuditSummary() {
    StringBuffer sb = new StringBuffer();
    List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
    if (CollectionUtil.isEmpty(units)) {
      return sb;
    }
    boolean is17CostQuota = project.is17CostQuota();
    for (UnitProject unitProject : units) {
      IAudit audit = unitProject.getAudit();
      if (!(audit instanceof FeeHolderAudit)) {
        continue;
      }
      FeeHolderAudit unitAudit = (FeeHolderAudit) audit;
      double totalDiff = unitAudit.getTotalDiff(unitProject);
      if (NumberUtil.doubleIsZero(totalDiff)) {
        continue;
      }
      ValueSet unitResultVs = unitProject.getResultValueSet();
      ValueSet auditVs = unitAudit.getResultValueSet();
      double cshzhj = ValueSetUtil.getValue("CSHJ", unitResultVs)
          - ValueSetUtil.getValue("CSHJ", auditVs);
      double gfhzhj;

      // "GFQYHJ" and "SJQY" replace "GFHJ" and "SJ" when the unit's current result set contains
      // them. Their presence in the audit set is not checked.
      gfhzhj = ValueSetUtil.getValue("GFHJ", unitResultVs) - ValueSetUtil.getValue("GFHJ", auditVs);
      if (unitResultVs.contains("GFQYHJ")) {
        gfhzhj = ValueSetUtil.getValue("GFQYHJ", unitResultVs)
            - ValueSetUtil.getValue("GFQYHJ", auditVs);
      }
      double sjhzhj = ValueSetUtil.getValue("SJ", unitResultVs) - ValueSetUtil.getValue("SJ", auditVs);
      if (unitResultVs.contains("SJQY")) {
        sjhzhj = ValueSetUtil.getValue("SJQY", unitResultVs) - ValueSetUtil.getValue("SJQY", auditVs);
      }
      // The sign picks the wording and the amount is shown as a positive number. Example: current
      // CSHJ 1200 and audited 1000 give 200, written as "核增", the formatted 200, then "元". A diff
      // of -200 gives "核减" with 200. Exactly 0 keeps "无核增核减".
      String csInfo = "无核增核减";
      if (cshzhj > 0) {
        csInfo = new StringBuilder("核增")
            .append(StringUtil.formatDecimalKeep3Digits(cshzhj)).append("元").toString();
      } else if (cshzhj < 0) {
        csInfo = new StringBuilder("核减")
            .append(StringUtil.formatDecimalKeep3Digits(-cshzhj)).append("元").toString();
      }
      String gfInfo = "无核增核减";
      if (gfhzhj > 0) {
        gfInfo = new StringBuilder("核增")
            .append(StringUtil.formatDecimalKeep3Digits(gfhzhj)).append("元").toString();
      } else if (gfhzhj < 0) {
        gfInfo = new StringBuilder("核减")
            .append(StringUtil.formatDecimalKeep3Digits(-gfhzhj)).append("元").toString();
      }
      String sjInfo = "无核增核减";
      if (sjhzhj > 0) {
        sjInfo = new StringBuilder("核增")
            .append(StringUtil.formatDecimalKeep3Digits(sjhzhj)).append("元").toString();
      } else if (sjhzhj < 0) {
        sjInfo = new StringBuilder("核减")
            .append(StringUtil.formatDecimalKeep3Digits(-sjhzhj)).append("元").toString();
      }
      // For is17CostQuota projects only the CS part is reported; otherwise all three parts are.
      // Each line starts with the owner name and the unit name joined by "->".
      if (is17CostQuota) {
        sb.append(String.format(
            "%s->%s措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n",
            ((CostItem) unitProject.getOwner()).getName(), unitProject.getName(),
            csInfo));
      } else {
        sb.append(String.format(
            "%s->%s措施项目费%s，规费%s，税金%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n",
            ((CostItem) unitProject.getOwner()).getName(), unitProject.getName(),
            csInfo, gfInfo, sjInfo));
      }
    }
    return sb;
  }

  /**
   * Reports the diff of the flat cost tab behind a step cost. If the project is is17CostQuota and
   * the "取费层次" survey value contains "分部", each spec listing's "CS" step cost gets a line with a
   * running spec number. Otherwise each unit's first StepCost child gets a line with a running
   * unit number. Both counters run across all units, not per unit.
   */
  public StringBuffer genUnitProjectFeeAuditSummaryListingQuota() {
    StringBuffer sb = new StringBuffer();
    List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
    if (CollectionUtil.isEmpty(units)) {
      return sb;
    }
    boolean is17CostQuota = project.is17CostQuota();
    Survey survey = project.getSurvey();
    SurveyItem item = survey.getItemByName("取费层次");
    boolean isFB = false;
    if (item.getValue() != null && item.getValue().contains("分部")) {
      isFB = true;
    }
    int specIndex = 1;
    int unitIndex = 1;
    for (UnitProject unitProject : units) {
      List<SpecListing> specs = unitProject.getChildrenByClass(SpecListing.class);
      if (CollectionUtil.isEmpty(specs)) {
        continue;
      }
      // A unit with no SpecListing children is skipped on both paths, even though the unit path
      // below does not otherwise read specs.
      if (is17CostQuota && isFB) {
        for (SpecListing spec : specs) {
          IAudit audit = spec.getAudit();
          if (!(audit instanceof FeeHolderAudit)) {
            continue;
          }
          FeeHolderAudit specAudit = (FeeHolderAudit) audit;
          double totalDiff = specAudit.getTotalDiff(spec);
          if (NumberUtil.doubleIsZero(totalDiff)) {
            continue;
          }
          // A spec whose FeeHolderAudit diff is zero, or that has no "CS" script or no cost tab,
          // produces no line and does not use up a number.
          IScript iScript = spec.getObjectByName("CS");
          if (iScript == null) {
            continue;
          }
          StepCost sc = null;
          if (iScript instanceof StepCost) {
            sc = (StepCost) iScript;
          }
          CostTab costTab = sc.getCostTab();
          if (costTab == null) {
            continue;
          }

          FlatCostTab flat = null;
          if (costTab instanceof FlatCostTab) {
            flat = (FlatCostTab) costTab;
          }
          IAudit flatAudit = flat.getAudit();
          if (flatAudit == null) {
            continue;
          }
          BaseAudit baseAudit = null;
          if (flatAudit instanceof BaseAudit) {
            baseAudit = (BaseAudit) flatAudit;
          }

          double cshzhj = baseAudit.getTotalDiff(costTab);
          String csInfo = "无核增核减";
          if (cshzhj > 0) {
            csInfo = new StringBuilder("核增")
                .append(StringUtil.formatDecimalKeep3Digits(cshzhj)).append("元").toString();
          } else if (cshzhj < 0) {
            csInfo = new StringBuilder("核减")
                .append(StringUtil.formatDecimalKeep3Digits(-cshzhj)).append("元").toString();
          }
          // Example: the second reported spec gives "2.<owner>", then "<unit>" and "<spec>",
          // joined by "->" and followed by the diff text.
          sb.append(
              String.format(
                  "%s->%s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n",
                  new StringBuilder(String.valueOf(specIndex++)).append(".")
                      .append(((CostItem) unitProject.getOwner()).getName()).toString(),
                  unitProject.getName(),
                  spec.getName(),
                  csInfo));
        }
        continue;
      }

      // Unit path: the unit's own FeeHolderAudit must show a non-zero diff, and then only the
      // first StepCost child is read.
      IAudit audit = unitProject.getAudit();
      if (!(audit instanceof FeeHolderAudit)) {
        continue;
      }
      FeeHolderAudit unitAudit = (FeeHolderAudit) audit;
      double totalDiff = unitAudit.getTotalDiff(unitProject);

      if (NumberUtil.doubleIsZero(totalDiff)) {
        continue;
      }
      List<StepCost> stepCosts = unitProject.getChildrenByClass(StepCost.class);

      if (CollectionUtil.isEmpty(stepCosts)) {
        continue;
      }
      StepCost sc = stepCosts.get(0);
      CostTab costTab = sc.getCostTab();
      if (costTab == null) {
        continue;
      }

      FlatCostTab flat = null;
      if (costTab instanceof FlatCostTab) {
        flat = (FlatCostTab) costTab;
      }
      IAudit flatAudit = flat.getAudit();
      if (flatAudit == null) {
        continue;
      }
      BaseAudit baseAudit = null;
      if (flatAudit instanceof BaseAudit) {
        baseAudit = (BaseAudit) flatAudit;
      }

      double cshzhj = baseAudit.getTotalDiff(costTab);
      String csInfo = "无核增核减";
      if (cshzhj > 0) {
        csInfo = new StringBuilder("核增")
            .append(StringUtil.formatDecimalKeep3Digits(cshzhj)).append("元").toString();
      } else if (cshzhj < 0) {
        csInfo = new StringBuilder("核减")
            .append(StringUtil.formatDecimalKeep3Digits(-cshzhj)).append("元").toString();
      }
      sb.append(String.format(
          "%s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n",
          new StringBuilder(String.valueOf(unitIndex++)).append(".")
              .append(((CostItem) unitProject.getOwner()).getName()).toString(),
          unitProject.getName(),
          csInfo));
    }
    return sb;
  }

  /**
   * Takes the net change from the survey item "核增核减" instead of recomputing it. A missing item
   * gives an empty string, and a zero value gives "无核增核减".
   */
  private String genProjectAuditWSummary(Project project) {

    SurveyItem sItemHZHJ = project.getSurvey().getItemByName("核增核减");
    if (sItemHZHJ == null) {
      return "";
    }
    double hzhj = sItemHZHJ.getFloatValue();
    if (NumberUtil.doubleIsZero(hzhj)) {
      return "无核增核减";
    }

    IAudit audit = project.getAudit();
    if (!(audit instanceof BaseAudit)) {
      return null;
    }

    IValueSet valueSet = audit.getValueSet();
    if (valueSet == null) {
      return null;
    }
    // The "ZJHZQY" entry of the audit value set is preferred as the base. getAuditTotal is used
    // only when that entry is absent.
    Double auditTotal = valueSet.getValue("ZJHZQY");
    if (auditTotal == null) {
      auditTotal = ((BaseAudit) audit).getAuditTotal();
    }
    // The rate defaults to "100%" when the base is not positive. Example: a change of -5000 on a
    // base of 200000 gives abs(-5000 * 100 / 200000) = 2.5. This is rounded to two decimals,
    // followed by "%", and the reduction wording is used.
    String hzhjrate = "100%";
    if (auditTotal > 0) {
      hzhjrate = new StringBuilder(
          String.valueOf(FormatUtil.roundDecimal(Math.abs(hzhj * 100.0 / auditTotal), 2)))
              .append(
                  "%")
              .toString();
    }

    // formatWNum formats the absolute amount, which fills both amount slots in the sentence; only
    // the wording changes with the sign.
    String whzhjStr = NumberUtil.formatWNum(Math.abs(hzhj));
    if (hzhj > 0) {
      return String.format(
          "核增%s万元,净核增%s万元,净核增率%s", whzhjStr, whzhjStr, hzhjrate);

    } else {
      return String.format(
          "核减%s万元,净核减%s万元,净核减率%s", whzhjStr, whzhjStr, hzhjrate);

    }
  }

  /**
   * Reductions (the right list) are written before increases (the left list). When the project has
   * no listings, only the three headings are written.
   */
  private StringBuffer genUnitProjectListingAudtiSummary() {
    Tuple<List<Listing>, List<Listing>> hzhjListing = getHZHJListing();

    StringBuffer sb = new StringBuffer();
    if (hzhjListing == null) {
      sb.append("（一）分部分项工程费核减部分：\r\n");
      sb.append("（二）分部分项工程费核增部分：\r\n");
      sb.append("（三）其他费用审核情况：");
    } else {
      sb.append("（一）分部分项工程费核减部分：\r\n");
      buildUnitListingSum(sb, hzhjListing.right(), null);
      sb.append("（二）分部分项工程费核增部分：\r\n");
      buildUnitListingSum(sb, hzhjListing.left(), null);
      sb.append("（三）其他费用审核情况：");
    }
    return sb;
  }

  /**
   * isHZ picks the increase list, otherwise the reduction list. The tag option decides whether tag
   * names or tag remarks appear. A project with no listings yields an empty buffer with no
   * headings.
   */
  private StringBuffer genUnitProjectHZHJListingAudtiSummary(boolean isHZ,
      AuditSumaryUtil.AuditTagExportOption tagOpt) {
    Tuple<List<Listing>, List<Listing>> hzhjListing = getHZHJListing();
    StringBuffer sb = new StringBuffer();
    if (hzhjListing == null) {
      return sb;
    }
    List<Listing> findListing = null;
    if (isHZ) {
      findListing = hzhjListing.left();
    } else {
      findListing = hzhjListing.right();
    }
    buildUnitListingSum(sb, findListing, tagOpt);
    return sb;
  }

  private StringBuffer genUnitProjectQuotaAudtiSummary() {
    Tuple<List<Quota>, List<Quota>> hzhjQuota = getHZHJQuota();
    StringBuffer sb = new StringBuffer();
    if (hzhjQuota == null) {
      sb.append("（一）分部分项工程费核减部分：\r\n");
      sb.append("（二）分部分项工程费核增部分：\r\n");
      sb.append("（三）其他费用审核情况：");
    } else {
      sb.append("（一）分部分项工程费核减部分：\r\n");
      buildUnitQuotaSum(sb, hzhjQuota.right());
      sb.append("（二）分部分项工程费核增部分：\r\n");
      buildUnitQuotaSum(sb, hzhjQuota.left());
      sb.append("（三）其他费用审核情况：");
    }
    return sb;
  }

  /**
   * Covers units with matching listings, and also units whose only change lies in the "CS" or "QT"
   * cost tabs, so their other-cost lines still appear. No qualifying unit gives an empty string.
   */
  public String genUnitListingSummaryWithCT(boolean isHZ) {
    Tuples<UnitProject, List<Listing>> unitTuples = getUnitHZHJTuple(isHZ);
    if (CollectionUtil.isTuplesEmpty(unitTuples)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    buildUnitListingSumWithCostTab(sb, unitTuples, AuditSumaryUtil.AuditTagExportOption.TAGNAME, isHZ);

    return sb.toString();
  }

  /**
   * Adds each unit at most once, checking in this order: matching listings, then a non-zero "CS"
   * diff, then a non-zero "QT" diff. The last two cases are added with a null listing list. Units
   * with none of these are left out.
   */
  private Tuples<UnitProject, List<Listing>> getUnitHZHJTuple(boolean isHZ) {
    List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
    if (CollectionUtil.isEmpty(units)) {
      return null;
    }
    Tuples<UnitProject, List<Listing>> result = new Tuples<UnitProject, List<Listing>>();
    for (UnitProject unitProject : units) {
      List<Listing> listings = getListings(unitProject, isHZ);
      if (!CollectionUtil.isEmpty(listings)) {
        result.add(unitProject, listings);
        continue;
      }
      double csTotalDif = AuditSumaryUtil.sumCostTabAuditDif(unitProject, "CS", isHZ);
      if (!NumberUtil.doubleIsZero(csTotalDif)) {

        result.add(unitProject, null);
        continue;
      }
      csTotalDif = AuditSumaryUtil.sumCostTabAuditDif(unitProject, "QT", isHZ);
      if (!NumberUtil.doubleIsZero(csTotalDif)) {
        result.add(unitProject, null);
        continue;
      }

    }
    return result;
  }

  /**
   * Drops zero diffs and listings without a ListingAudit; the sign of the diff decides membership.
   */
  private List<Listing> getListings(UnitProject unitProject, boolean isHZ) {
    List<Listing> listings = unitProject.getChildrenByClass(Listing.class);
    List<Listing> result = new ArrayList<Listing>();
    for (Listing listing : listings) {
      ListingAudit audit = AuditSumaryUtil.getListingAudit(listing);
      if (audit == null) {
        continue;
      }
      double totalDiff = audit.getTotalDiff(listing);
      if (NumberUtil.doubleIsZero(totalDiff)) {
        continue;
      }
      if (totalDiff > 0 && isHZ) {
        result.add(listing);
        continue;
      }
      if (totalDiff < 0 && !isHZ) {
        result.add(listing);
      }

    }
    return result;
  }

  /**
   * Listings of one unit must be adjacent, because a header is written whenever the owning unit
   * differs from the previous one. A unit that reappears later would get a second header and
   * restart its numbering. Listings with empty detail are skipped before this check, so they never
   * trigger a header.
   */
  private void buildUnitListingSum(StringBuffer sb, List<Listing> listings,
      AuditSumaryUtil.AuditTagExportOption tagOpt) {
    UnitProject unit = null;
    int unitIndex = 1;
    int listingIndex = 1;
    for (Listing listing : listings) {
      UnitProject ownerUnit = listing.getOwnerByClass(UnitProject.class);
      String listingDetail = AuditSumaryUtil.buildListingSumDetail(getConfig(), listing, tagOpt);
      if (StringUtil.isStringEmptyOrNull(listingDetail)) {
        continue;
      }
      if (unit != ownerUnit) {
        unit = ownerUnit;
        listingIndex = 1;
        String subPrjName = ((CostItem) unit.getOwner()).getName();
        String result = null;
        result = new StringBuilder(String.valueOf(unitIndex++)).append("、")
            .append(subPrjName).append("->").append(unit.getName()).toString();
        result = new StringBuilder(String.valueOf(result)).append("\r\n").toString();
        sb.append(result);
      }
      // Example: the first unit header "1、Sub->Unit" is followed by "(1)detail" and "(2)detail",
      // each with a blank line after it. The next unit restarts at "(1)".
      sb.append(new StringBuilder("(").append(listingIndex++).append(")").append(listingDetail)
          .append("\r\n\r\n").toString());

    }
  }

  /**
   * listingIndex is a copy, so numbering continues from the caller's value but increments made
   * here do not flow back.
   */
  private void appendOtherCost(UnitProject unit, StringBuffer sb, double otherListing,
      int listingIndex, boolean isHZ) {
    if (unit == null) {
      return;
    }
    String result = "";
    // otherListing is the sum for listings that produced no detail text. Its absolute value is
    // added to the unit's "CS" cost-tab diff and rounded to two decimals. Example: otherListing
    // -150.456 and a CS diff of 50 give 200.46, written as one numbered line. A total of zero
    // writes nothing.
    otherListing = FuncMath
        .roundFloatTo(Math.abs(otherListing) + AuditSumaryUtil.sumCostTabAuditDif(unit, "CS", isHZ), 2);
    if (!NumberUtil.doubleIsZero(otherListing)) {

      result = isHZ ? new StringBuilder("其他清单项目合计核增")
          .append(StringUtil.formatDoubleValue(otherListing)).append("元。").toString()
          : new StringBuilder("其他清单项目合计核减")
              .append(StringUtil.formatDoubleValue(otherListing)).append("元。").toString();

      sb.append(new StringBuilder("(").append(listingIndex++).append(")")
          .append(result).append("\r\n")
          .toString());
    }

    // The "QT" cost-tab diff gets its own numbered line after the other-listing line, and only
    // when it is non-zero after rounding.
    double qtTotalDif = FuncMath.roundFloatTo(AuditSumaryUtil.sumCostTabAuditDif(unit, "QT", isHZ),
        2);
    if (NumberUtil.doubleIsZero(qtTotalDif)) {
      return;
    }
    result = isHZ ? new StringBuilder("其他费用：其他项目费核增")
        .append(StringUtil.formatDoubleValue(qtTotalDif))
        .append("元，原因是分部分项工程费审核增减和费率审核增减同时影响。").toString()
        : new StringBuilder("其他费用：其他项目费核减")
            .append(StringUtil.formatDoubleValue(qtTotalDif))
            .append("元，原因是分部分项工程费审核增减和费率审核增减同时影响。").toString();

    sb.append(new StringBuilder("(").append(listingIndex++).append(")")
        .append(result).append("\r\n")
        .toString());

  }

  /**
   * Each unit's header joins the owner's owner name, "-", the owner name, "->" and the unit name,
   * followed by the unit's total diff in brackets. Numbered listings follow, and appendOtherCost
   * closes every unit, including units added with a null listing list.
   */
  private void buildUnitListingSumWithCostTab(StringBuffer sb,
      Tuples<UnitProject, List<Listing>> unitTuples, AuditSumaryUtil.AuditTagExportOption tagOpt,
      boolean isHZ) {
    int unitIndex = 1;

    for (Iterator iterator = unitTuples.iterator(); iterator.hasNext();) {
      Tuple<UnitProject, List<Listing>> unitListingTuple = (Tuple<UnitProject, List<Listing>>) iterator
          .next();

      UnitProject unit = unitListingTuple.left();
      int listingIndex = 1;
      double otherListing = 0.0d;
      String subPrjName = ((CostItem) unit.getOwner()).getName();
      String result = new StringBuilder(String.valueOf(unitIndex++)).append("、")
          .append(((CostItem) unit.getOwner().getOwner()).getName())
          .append("-").append(subPrjName)
          .append("->").append(unit.getName()).toString();
      double totalDif = AuditSumaryUtil.sumCostAuditDif(unit, isHZ);
      result = isHZ
          ? new StringBuilder(String.valueOf(result)).append("(共核增")
              .append(StringUtil.formatDoubleValue(totalDif)).append("元)").toString()
          : new StringBuilder(String.valueOf(result)).append("(共核减")
              .append(StringUtil.formatDoubleValue(totalDif)).append("元)").toString();

      result = new StringBuilder(String.valueOf(result)).append("\r\n").toString();
      sb.append(result);

      List<Listing> listings = unitListingTuple.right();
      if (CollectionUtil.isEmpty(listings)) {
        appendOtherCost(unit, sb, otherListing, listingIndex, isHZ);
        continue;
      }
      // A listing with empty detail is not printed, but its increase or reduction is carried into
      // the other-listing total, so the amount is still reported.
      for (Listing listing : listings) {
        String listingDetail = AuditSumaryUtil.buildListingSumDetail(getConfig(), listing, tagOpt);
        if (StringUtil.isStringEmptyOrNull(listingDetail)) {
          otherListing += isHZ ? AuditSumaryUtil.getCostItemHZ(listing)
              : AuditSumaryUtil.getCostItemHJ(listing);
          continue;
        }
        sb.append(new StringBuilder("(").append(listingIndex++).append(")")
            .append(listingDetail).append("\r\n").toString());

      }
      appendOtherCost(unit, sb, otherListing, listingIndex, isHZ);

    }
  }

  /**
   * Quota counterpart of buildUnitListingSum with the same rules: quotas of one unit must be
   * adjacent, and empty details are skipped before the header check.
   */
  private void buildUnitQuotaSum(StringBuffer sb, List<Quota> quotas) {
    UnitProject unit = null;
    int unitIndex = 1;
    int listingIndex = 1;
    for (Quota quota : quotas) {
      UnitProject ownerUnit = quota.getOwnerByClass(UnitProject.class);
      String detail = AuditSumaryUtil.buildQuotaSumDetail(getConfig(), quota);
      if (StringUtil.isStringEmptyOrNull(detail)) {
        continue;
      }
      if (unit != ownerUnit) {
        unit = ownerUnit;
        listingIndex = 1;
        String parentName = ((CostItem) unit.getOwner()).getName();
        sb.append(new StringBuilder(String.valueOf(unitIndex++)).append("、").append(parentName)
            .append("->").append(unit.getName()).append("\r\n").toString());
      }
      sb.append(new StringBuilder("(").append(listingIndex++).append(")").append(detail)
          .append("\r\n\r\n").toString());

    }
  }

  /**
   * Left holds listings with a positive diff and right those with a negative diff. Zero diffs and
   * listings without a ListingAudit are in neither list. Returns null only when the project has no
   * listings at all.
   */
  private Tuple<List<Listing>, List<Listing>> getHZHJListing() {
    List<Listing> allListing = project.getChildrenByClass(Listing.class);
    if (CollectionUtil.isEmpty(allListing)) {
      return null;
    }
    List<Listing> hzListings = new ArrayList<Listing>();
    List<Listing> hjLisitngs = new ArrayList<Listing>();

    for (Listing listing : allListing) {
      ListingAudit audit = AuditSumaryUtil.getListingAudit(listing);
      if (audit == null) {
        continue;
      }
      double totalDiff = audit.getTotalDiff(listing);
      if (NumberUtil.doubleIsZero(totalDiff)) {
        continue;
      }
      if (totalDiff > 0) {
        hzListings.add(listing);
        continue;
      }
      if (totalDiff < 0) {
        hjLisitngs.add(listing);
      }
    }
    return new Tuple<List<Listing>, List<Listing>>(hzListings, hjLisitngs);
  }

  /**
   * Quota counterpart of getHZHJListing, with the same left/right and null rules.
   */
  private Tuple<List<Quota>, List<Quota>> getHZHJQuota() {
    List<Quota> allQuota = project.getChildrenByClass(Quota.class);
    if (CollectionUtil.isEmpty(allQuota)) {
      return null;
    }
    List<Quota> hzQuotas = new ArrayList<Quota>();
    List<Quota> hjQuotas = new ArrayList<Quota>();

    for (Quota quota : allQuota) {
      QuotaAudit audit = AuditSumaryUtil.getQuotaAudit(quota);
      if (audit == null) {
        continue;
      }
      double totalDiff = audit.getTotalDiff(quota);
      if (NumberUtil.doubleIsZero(totalDiff)) {
        continue;
      }
      if (totalDiff > 0) {
        hzQuotas.add(quota);
        continue;
      }
      if (totalDiff < 0) {
        hjQuotas.add(quota);
      }
    }
    return new Tuple<List<Quota>, List<Quota>>(hzQuotas, hjQuotas);
  }

  /**
   * Returns null for a null or empty name, or when there are no parameters. Otherwise the first
   * name match wins.
   */
  public BaseAuditParam getAuditParam(String name) {
    if (CollectionUtil.isEmpty(params)) {
      return null;
    }
    if (StringUtil.isStringEmptyOrNull(name)) {
      return null;
    }
    for (BaseAuditParam param : params) {
      if (name.equals(param.getName())) {
        return param;
      }
    }
    return null;

  }

  /**
   * 添加清单审核分析参数
   * 
   * @param name
   *          .参数名称
   * @param listings
   *          ，参数对应的清单项
   * @param valueSets
   *          ，参数对应的计算控件
   */
  public void addParam(String name, List<Listing> listings, List<IValueSet> valueSets) {
    // Value sets are optional here, unlike the other addParam variants. Each listing is registered
    // by its ID path, which dealListingAuditParam later uses as the cache key.
    if ((CollectionUtil.isEmpty(listings) || StringUtil.isStringEmptyOrNull(name))) {
      return;
    }
    ListingAuditParam listingAuditParam = new ListingAuditParam(name);
    for (Listing listing : listings) {
      listingAuditParam.addListingParam(listing.getIDPath(), null);
    }
    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }
    params.add(listingAuditParam);

    if (!CollectionUtil.isEmpty(valueSets)) {
      for (IValueSet valueSet : valueSets) {
        listingAuditParam.add(valueSet);
      }
    }

    // Listings without an audit add no analysis line.
    for (Listing listing : listings) {
      String listingAuditAnaInfo = getListingAuditAnaInfo(listing);
      if (StringUtil.isStringEmptyOrNull(listingAuditAnaInfo)) {
        continue;
      }
      listingAuditParam.addAnalizers(listingAuditAnaInfo);
    }
  }

  /**
   * The first quantity and total come from the audit record, the second pair from the listing
   * itself, and the last value is the listing's audit diff. A listing whose audit is null returns
   * null.
   */
  public static String getListingAuditAnaInfo(Listing listing) {
    ListingAudit audit = (ListingAudit) listing.getAudit();
    if (audit == null) {
      return null;
    }
    return String.format("清单[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元",
        listing.getDispCode(),
        listing.getName(),
        StringUtil.formatDecimalKeep3Digits(audit.getAuditQty()),
        StringUtil.formatDecimalKeep3Digits(audit.getAuditTotal()),
        StringUtil.formatDecimalKeep3Digits(listing.getQty()),
        StringUtil.formatDecimalKeep3Digits(listing.getTotal()),
        StringUtil.formatDecimalKeep3Digits(listing.getAuditTotalDiff()));

  }

  /**
   * Quota counterpart of getListingAuditAnaInfo, with the same field order and null rule.
   */
  public static String getQuotaAuditAnaInfo(Quota quota) {
    QuotaAudit audit = (QuotaAudit) quota.getAudit();
    if (audit == null) {
      return null;
    }
    return String.format("定额[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元",
        quota.getDispCode(),
        quota.getName(),
        StringUtil.formatDecimalKeep3Digits(audit.getAuditQty()),
        StringUtil.formatDecimalKeep3Digits(audit.getAuditTotal()),
        StringUtil.formatDecimalKeep3Digits(quota.getQty()),
        StringUtil.formatDecimalKeep3Digits(quota.getTotal()),
        StringUtil.formatDecimalKeep3Digits(quota.getAuditTotalDiff()));

  }

  /**
   * 添加费用表定额子目审核分析参数
   * 
   * @param name
   *          .参数名称
   * @param costTabs
   *          ，参数对应的费用表
   * @param valueSets
   *          ，参数对应的计算控件
   */
  public void addParam(String name, String belongIDPath, List<CostTab> costTabs,
      List<IValueSet> valueSets) {
    // All four arguments are required; if any is missing, params is left unchanged.
    if (StringUtil.isStringEmptyOrNull(name)
        || StringUtil.isStringEmptyOrNull(belongIDPath)
        || CollectionUtil.isEmpty(costTabs)
        || CollectionUtil.isEmpty(valueSets)) {
      return;
    }
    // CollectionUtil.getFieldList collects each cost tab's "code" value. These codes become the
    // inner cache keys that calcParam compares with CostTab.getCode().
    List<String> codes = CollectionUtil.getFieldList(costTabs, "code", String.class);
    CostTabAuditParam costTabAuditParam = new CostTabAuditParam(name, codes, belongIDPath);
    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }
    params.add(costTabAuditParam);
    if (!CollectionUtil.isEmpty(valueSets)) {
      for (IValueSet valueSet : valueSets) {
        costTabAuditParam.add(valueSet);
      }
    }
  }

  /**
   * 添加费用表定额子目编号审核分析参数
   * 
   * @param name
   *          .参数名称
   * @param tabCodes
   *          ，参数对应费用表Code
   * @param valueSets
   *          ，参数对应的计算控件
   */
  public void addCostTabParam(String name, String belongIDPath, List<String> tabCodes,
      List<IValueSet> valueSets) {
    // Same rules as the CostTab variant, but the codes are supplied directly.
    if (StringUtil.isStringEmptyOrNull(name)
        || StringUtil.isStringEmptyOrNull(belongIDPath)
        || CollectionUtil.isEmpty(tabCodes)
        || CollectionUtil.isEmpty(valueSets)) {
      return;
    }
    CostTabAuditParam costTabAuditParam = new CostTabAuditParam(name, tabCodes, belongIDPath);
    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }
    params.add(costTabAuditParam);
    if (!CollectionUtil.isEmpty(valueSets)) {
      for (IValueSet valueSet : valueSets) {
        costTabAuditParam.add(valueSet);
      }
    }
  }

  /**
   * 添加费用表子计算子项审核分析参数
   * 
   * @param name
   *          .参数名称
   * @param belongIDPath
   *          ，参数对应的费用表代码
   * @param ctItems
   *          ,费用表定额子目
   * @param valueSets
   *          ，参数对应的计算控件
   * @param remarks
   *          ，参数对应的审核说明
   */
  public void addParam(String name, String belongIDPath, List<FlatCalcCostItem> ctItems,
      List<IValueSet> valueSets, List<String> remarks) {
    // Items and remarks must both be non-empty and of equal size; otherwise nothing is added.
    if (StringUtil.isStringEmptyOrNull(name)
        || StringUtil.isStringEmptyOrNull(belongIDPath)
        || CollectionUtil.isEmpty(ctItems)
        || CollectionUtil.isEmpty(valueSets)
        || CollectionUtil.isEmpty(remarks)
        || ctItems.size() != remarks.size()) {

      return;
    }
    CostTabItemAuditParam costTabItemAuditParam = new CostTabItemAuditParam(name, belongIDPath,
        remarks);

    if (params == null) {
      params = new ArrayList<BaseAuditParam>();
    }
    params.add(costTabItemAuditParam);

    // Each item is handed to the parameter, and dealCostTabItemAuditParam later indexes whatever
    // getCostTabItemPaths reports.
    for (FlatCalcCostItem cItem : ctItems) {
      costTabItemAuditParam.addParam(cItem, null);
    }
    for (IValueSet valueSet : valueSets) {
      costTabItemAuditParam.add(valueSet);
    }

  }

  /**
   * @param tagAuditAnalyze
   *          the tagAuditAnalyze to set
   */
  public void setTagAuditAnalyze(TagAuditAnalyze tagAuditAnalyze) {
    this.tagAuditAnalyze = tagAuditAnalyze;
  }

  /***
   * @return the tagAuditAnalyze
   */
  public TagAuditAnalyze getTagAuditAnalyze() {
    return tagAuditAnalyze;
  }

  /**
   * With no listings, all seven headings are written empty. Otherwise a title line comes first. A
   * project whose isUnitCost is false gets the per-spec layout from buildFBGC; any other project
   * gets the group and step-cost layout from buildDWGC.
   */
  private StringBuffer genUnitProjectListingAudtiSummaryQuota() {
    Tuple<List<Listing>, List<Listing>> hzhjListing = getHZHJListing();
    StringBuffer sb = new StringBuffer();
    if (hzhjListing == null) {
      return buildNotListing(sb);
    }
    buildTitle(sb);
    List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
    if (CollectionUtil.isEmpty(specs)) {
      return sb;
    }
    if (!project.isUnitCost()) {
      buildFBGC(sb, specs);
    } else {
      buildDWGC(sb, specs);
    }
    specs.clear();
    return sb;
  }

  private void buildTitle(StringBuffer sb) {
    Survey survey = project.getSurvey();
    SurveyItem item = survey.getItemByName("审前总造价");
    String sqzzjStr = item.getValue();
    item = survey.getItemByName("总造价");
    String zzjStr = item.getValue();
    item = survey.getItemByName("核增核减");
    String hzhjStr = item.getValue();
    String type = myConstant.HZ_STR.getValue();
    // Survey values are parsed as numbers; a negative change selects the reduction label.
    if (Double.valueOf(hzhjStr) < 0) {
      type = myConstant.HJ_STR.getValue();
    }
    // The rate is the change as a percentage of the "审前总造价" value, rounded to two decimals and
    // made positive. It is 100 when that value is 0. Example: a change of -3000 on 120000 gives
    // -2.5, shown as "2.5%".
    double rate = 100;
    if (Double.valueOf(sqzzjStr) != 0) {
      rate = Double.valueOf(hzhjStr) * 100 / Double.valueOf(sqzzjStr);
    }
    rate = Math.abs(FuncMath.roundFloatTo(rate, 2));
    String result = AuditSumaryUtil.buildTitleDetail(sqzzjStr, zzjStr, type, hzhjStr,
        new StringBuilder(String.valueOf(rate)).append("%").toString());
    sb.append(result).append("\r\n");
  }

  /**
   * Writes seven sections, with reductions before increases in each pair. The pairs cover group
   * listings, step costs, and the per-spec "QT" other cost, followed by an empty closing heading.
   * getSpecListing gathers all group listings and step costs first.
   */
  private void buildDWGC(StringBuffer sb, List<SpecListing> specs) {
    String hjStr = myConstant.HJ_STR.getValue();
    String hzStr = myConstant.HZ_STR.getValue();
    Tuple<List<GrpListing>, List<StepCost>> tuple = getSpecListing(specs);

    sb.append("（一）分部分项工程费核减部分：\r\n");
    buildGrpListing(sb, tuple.left(), hjStr);

    sb.append("（二）分部分项工程费核增部分：\r\n");
    buildGrpListing(sb, tuple.left(), hzStr);

    sb.append("（三）清单措施项目费核减部分：\r\n");
    buildStepCost(sb, tuple.right(), hjStr);

    sb.append("（四）清单措施项目费核增部分：\r\n");
    buildStepCost(sb, tuple.right(), hzStr);

    sb.append("（五）其他项目费核减部分：\r\n");
    buildUnitQTYSum(sb, specs, hjStr);

    sb.append("（六）其他项目费核增部分：\r\n");
    buildUnitQTYSum(sb, specs, hzStr);

    sb.append("（七）其他费用审核情况：");

  }

  /**
   * Same seven sections as buildDWGC, but walked per spec listing: FB reads group listings and CS
   * reads step-cost listings under each spec.
   */
  private void buildFBGC(StringBuffer sb, List<SpecListing> specs) {
    String hjStr = myConstant.HJ_STR.getValue();
    String hzStr = myConstant.HZ_STR.getValue();
    sb.append("（一）分部分项工程费核减部分：\r\n");
    buildSpecListing2Listing(specs, hjStr, sb, myConstant.FB.getValue());

    sb.append("（二）分部分项工程费核增部分：\r\n");
    buildSpecListing2Listing(specs, hzStr, sb, myConstant.FB.getValue());

    sb.append("（三）清单措施项目费核减部分：\r\n");
    buildSpecListing2Listing(specs, hjStr, sb, myConstant.CS.getValue());

    sb.append("（四）清单措施项目费核增部分：\r\n");
    buildSpecListing2Listing(specs, hzStr, sb, myConstant.CS.getValue());

    sb.append("（五）其他项目费核减部分：\r\n");
    buildUnitQTFY(sb, specs, hjStr);

    sb.append("（六）其他项目费核增部分：\r\n");
    buildUnitQTFY(sb, specs, hzStr);

    sb.append("（七）其他费用审核情况：");
  }

  /**
   * Used when the project has no listings, so the report keeps its seven-section skeleton with
   * empty bodies.
   */
  private StringBuffer buildNotListing(StringBuffer sb) {
    sb.append("（一）分部分项工程费核减部分：\r\n");
    sb.append("（二）分部分项工程费核增部分：\r\n");

    sb.append("（三）清单措施项目费核减部分：\r\n");
    sb.append("（四）清单措施项目费核增部分：\r\n");

    sb.append("（五）其他项目费核减部分：\r\n");
    sb.append("（六）其他项目费核增部分：\r\n");

    sb.append("（七）其他费用审核情况：\r\n");
    return sb;

  }

  /**
   * Writes three-level numbers: unit, spec within unit, listing within spec. Example for the first
   * unit: the line "1.Sub->Unit", then "1.1 <spec detail>", then "1.1.1 <listing>". A second spec
   * of the same unit gets "1.2", with listings from "1.2.1". Only specs that produce listing lines
   * advance the counters.
   */
  private void buildSpecListing2Listing(List<SpecListing> specs, String type,
      StringBuffer sb, String lx) {
    int unitIndex = 1;
    int specIndex = 1;
    UnitProject unit = null;
    for (SpecListing spec : specs) {
      // getResult is empty when the unit has no audit, or when its BaseAudit shows both a zero
      // diff and a zero audit total; such specs are skipped.
      String unitResult = buildUnitSpecListing(spec);
      if (StringUtil.isStringEmptyOrNull(unitResult)) {
        continue;
      }
      List<Listing> listings = null;
      if (StringUtil.sameStr(myConstant.FB.getValue(), lx)) {
        unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".").append(unitResult)
            .append("\r\n").toString();
        listings = getGrp2Listing(spec);

      } else if (StringUtil.sameStr(myConstant.CS.getValue(), lx)) {
        unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".").append(unitResult)
            .append("措施项目清单").append("\r\n").toString();
        listings = getSC2Listing(spec);

      }
      if (CollectionUtil.isEmpty(listings)) {
        continue;
      }
      List<String> listingResults = new ArrayList<String>();
      int listingIndex = 1;
      for (Listing listing : listings) {
        ListingAudit listingAudit = AuditSumaryUtil.getListingAudit(listing);
        if (listingAudit == null) {
          continue;
        }
        double listingTotalDiff = listingAudit.getTotalDiff(listing);

        // A zero diff counts as "核增", because only a negative diff switches the label. Zero-diff
        // listings can therefore appear in the increase section.
        String hzhjStr = "核增";
        if (listingTotalDiff < 0) {
          hzhjStr = "核减";
        }
        if (!StringUtil.sameStr(type, hzhjStr)) {
          continue;
        }
        String listingDetail = AuditSumaryUtil.buildListingQuotaDetail(listing, getConfig());
        if (StringUtil.isStringEmptyOrNull(listingDetail)) {
          continue;
        }
        String tag = listingAudit.getTag();
        if (!StringUtil.isStringEmptyOrNull(tag)) {
          listingDetail = new StringBuilder(String.valueOf(listingDetail)).append("。审核分析：")
              .append(tag).append("。").toString();
        } else {
          listingDetail = new StringBuilder(String.valueOf(listingDetail)).append("。").toString();
        }
        listingResults.add(listingDetail);

      }
      // Spec totals come from the first GrpListing for FB and the first StepCost for CS. If that
      // child, or the group's audit, is missing, the spec is skipped even though its listing lines
      // were built.
      if (!CollectionUtil.isEmpty(listingResults)) {
        double allAuditTotal = 0, allTotal = 0, allTotalDiff = 0;
        if (StringUtil.sameStr(myConstant.FB.getValue(), lx)) {
          List<GrpListing> grps = spec.getChildrenByClass(GrpListing.class);
          if (CollectionUtil.isEmpty(grps)) {
            continue;
          }
          GrpListing grp = grps.get(0);
          IAudit audit = grp.getAudit();
          if (audit == null) {
            continue;
          }
          BaseAudit baseAudit = null;
          if (audit instanceof BaseAudit) {
            baseAudit = (BaseAudit) audit;
          }
          allAuditTotal = baseAudit.getAuditTotal();
          allTotal = grp.getTotal();
          allTotalDiff = baseAudit.getTotalDiff(grp);

        } else if (StringUtil.sameStr(myConstant.CS.getValue(), lx)) {
          List<StepCost> scs = spec.getChildrenByClass(StepCost.class);
          if (CollectionUtil.isEmpty(scs)) {
            continue;
          }
          StepCost sc = scs.get(0);
          allAuditTotal = sc.getStepCostAuditTotal();
          allTotal = sc.getStepCostListingTotal();
          allTotalDiff = sc.getStepCostListingAuditTotalDiff();
        }
        String specDetail = AuditSumaryUtil.buildSpecListingDetail(spec.getName(), allTotal,
            allAuditTotal, allTotalDiff, type);

        if (!CollectionUtil.isEmpty(listingResults)) {
          String captionResult;
          UnitProject tempUnit = spec.getOwnerByClass(UnitProject.class);
          // A spec from a new unit writes the unit header and restarts spec numbering at 1. Later
          // specs of the same unit reuse unitIndex - 1 as their first number.
          if (unit != tempUnit) {
            specIndex = 1;
            captionResult = new StringBuilder(String.valueOf(unitIndex++)).append(".").append(specIndex++)
                .append(" ").append(specDetail).append("\r\n").toString();
            unit = tempUnit;
            sb.append(unitResult).append(captionResult);
          } else {
            captionResult = new StringBuilder(String.valueOf(unitIndex - 1)).append(".").append(specIndex++)
                .append(" ").append(specDetail).append("\r\n").toString();
            sb.append(captionResult);
          }

          for (String value : listingResults) {
            String listingResult = new StringBuilder(String.valueOf(unitIndex - 1)).append(".")
                .append(specIndex - 1).append(".")
                .append(listingIndex++).append(" ")
                .append(value).append("\r\n")
                .toString();
            sb.append(listingResult);
          }

        }
        listingResults.clear();
        listings.clear();

      }
    }
  }

  /**
   * Flattens the listings of every group listing in the spec. Returns an empty list, never null;
   * getSC2Listing below does the same for step costs.
   */
  private List<Listing> getGrp2Listing(SpecListing spec) {
    List<GrpListing> grps = spec.getChildrenByClass(GrpListing.class);
    List<Listing> listings = new ArrayList<Listing>();
    if (CollectionUtil.isEmpty(grps)) {
      return listings;
    }
    for (GrpListing grp : grps) {
      List<Listing> list = grp.getChildrenByClass(Listing.class);
      if (CollectionUtil.isEmpty(list)) {
        continue;
      }
      listings.addAll(list);
    }
    return listings;
  }

  private List<Listing> getSC2Listing(SpecListing spec) {
    List<StepCost> scs = spec.getChildrenByClass(StepCost.class);
    List<Listing> listings = new ArrayList<Listing>();
    if (CollectionUtil.isEmpty(scs)) {
      return listings;
    }
    for (StepCost sc : scs) {
      List<Listing> list = sc.getChildrenByClass(Listing.class);
      if (CollectionUtil.isEmpty(list)) {
        continue;
      }
      listings.addAll(list);
    }
    return listings;
  }

  /**
   * Each step cost gets a unit line, written only when at least one caption yields lines, and
   * unitIndex advances only then. unitIndex + 1 is passed so that getCaptionResult's unitIndex - 1
   * equals this number.
   */
  private void buildStepCost(StringBuffer sb, List<StepCost> cs, String type) {
    int unitIndex = 1;
    for (StepCost step : cs) {
      String unitResult = buildUnitStepCost(step);
      if (StringUtil.isStringEmptyOrNull(unitResult)) {
        continue;
      }
      unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".").append(unitResult)
          .append("措施项目清单").append("\r\n").toString();
      List<CostItem> items = CalcUtil.getItems(step, 0);
      if (CollectionUtil.isEmpty(items)) {
        continue;
      }
      List<Caption> captions = new ArrayList<Caption>();
      for (BaseItem item : items) {
        if (item instanceof Caption) {
          captions.add((Caption) item);
        }
      }
      // Only Caption items returned by CalcUtil.getItems are considered; other kinds of item are
      // ignored.
      if (!CollectionUtil.isEmpty(captions)) {
        List<String> captionResults = getCaptionResult(captions, type, unitIndex + 1);
        if (!CollectionUtil.isEmpty(captionResults)) {
          sb.append(unitResult);
          unitIndex++;
          for (String value : captionResults) {
            sb.append(value);
          }

        }
      }
    }
  }

  /**
   * Group-listing twin of buildStepCost, with the same numbering and skip rules but without the
   * step-cost suffix on the unit line.
   */
  private void buildGrpListing(StringBuffer sb, List<GrpListing> fb, String type) {
    int unitIndex = 1;
    for (GrpListing grp : fb) {
      String unitResult = buildUnitGrpListing(grp);
      if (StringUtil.isStringEmptyOrNull(unitResult)) {
        continue;
      }
      unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".").append(unitResult)
          .append("\r\n").toString();
      List<CostItem> items = CalcUtil.getItems(grp, 0);
      if (CollectionUtil.isEmpty(items)) {
        continue;
      }
      List<Caption> captions = new ArrayList<Caption>();
      for (BaseItem item : items) {
        if (item instanceof Caption) {
          captions.add((Caption) item);
        }
      }
      if (!CollectionUtil.isEmpty(captions)) {
        List<String> captionResults = getCaptionResult(captions, type, unitIndex + 1);
        if (!CollectionUtil.isEmpty(captionResults)) {
          sb.append(unitResult);
          unitIndex++;
          for (String value : captionResults) {
            sb.append(value);
          }
        }
        captions.clear();
        captionResults.clear();
      }
    }
  }

  /**
   * Numbers captions as "<unit>.<caption>" using unitIndex - 1. A caption is skipped when its diff
   * and audit total are both zero, when it has no related listings, or when none of its listings
   * pass the filters. Skipped captions do not use up a number.
   */
  private List<String> getCaptionResult(List<Caption> captions, String type,
      int unitIndex) {
    List<String> captionResults = new ArrayList<String>();
    int captionIndex = 1;
    for (Caption caption : captions) {
      CaptionAudit audit = AuditSumaryUtil.getCaptionAudit(caption);
      double totalDiff = audit.getTotalDiff(caption);
      double auditTotal = audit.getAuditTotal();
      if (totalDiff == 0 && auditTotal == 0) {
        continue;
      }
      String captionDetail = AuditSumaryUtil.buildCaptionDetail(caption, type);
      List<Listing> listings = caption.getRelatedListing();
      if (CollectionUtil.isEmpty(listings)) {
        continue;
      }
      List<String> listingResults = getListingResult(listings, type, unitIndex, captionIndex);
      if (!CollectionUtil.isEmpty(listingResults)) {
        StringBuffer captionBuffer = new StringBuffer();
        // captionIndex was passed to getListingResult before this increment, so a caption line and
        // its listing lines carry the same caption number.
        String captionResult = new StringBuilder(String.valueOf(unitIndex - 1)).append(".")
            .append(captionIndex++).append(" ")
            .append(captionDetail).append("\r\n").toString();
        captionBuffer.append(captionResult);
        for (String value : listingResults) {
          captionBuffer.append(value);
        }
        captionResults.add(captionBuffer.toString());
      }
      listings.clear();
      listingResults.clear();
    }

    return captionResults;

  }

  /**
   * Numbers lines as "<unit>.<caption>.<listing>". A listing needs an audit, must match the
   * requested label by the sign of its diff (zero counts as "核增"), and must pass isExport for the
   * current config.
   */
  private List<String> getListingResult(List<Listing> listings, String type, int unitIndex,
      int captionIndex) {
    List<String> listingResults = new ArrayList<String>();
    int listingIndex = 1;
    for (Listing listing : listings) {
      ListingAudit listingAudit = AuditSumaryUtil.getListingAudit(listing);
      if (listingAudit == null) {
        continue;
      }
      double listingTotalDiff = listingAudit.getTotalDiff(listing);
      double auditTotal = listingAudit.getAuditTotal();

      String hzhjStr = "核增";
      if (listingTotalDiff < 0) {
        hzhjStr = "核减";
      }
      if (!StringUtil.sameStr(type, hzhjStr)) {
        continue;
      }
      if (!AuditSumaryUtil.isExport(getConfig(), auditTotal, listingTotalDiff)) {
        continue;
      }
      String listingDetail = AuditSumaryUtil.buildListingQuotaDetail(listing, getConfig());
      if (StringUtil.isStringEmptyOrNull(listingDetail)) {
        continue;
      }
      // A non-empty audit tag is appended as analysis text; in either case the detail ends with a
      // full stop.
      String tag = listingAudit.getTag();
      if (!StringUtil.isStringEmptyOrNull(tag)) {
        listingDetail = new StringBuilder(String.valueOf(listingDetail)).append("。审核分析：")
            .append(tag).append("。").toString();
      } else {
        listingDetail = new StringBuilder(String.valueOf(listingDetail))
            .append("。").toString();
      }
      String listingResult = new StringBuilder(String.valueOf(unitIndex - 1)).append(".")
          .append(captionIndex)
          .append(".").append(listingIndex++).append(" ")
          .append(listingDetail).append("\r\n").toString();
      listingResults.add(listingResult);

    }
    return listingResults;
  }

  /**
   * Like getResult, but appends the spec name to give "Sub->Unit->Spec". The sub-project name
   * comes from the nearest SubProject owner, not the direct owner.
   */
  private String buildUnitSpecListingQTFY(SpecListing spec) {
    UnitProject unit = spec.getOwnerByClass(UnitProject.class);
    String result = "";
    IAudit iAudit = unit.getAudit();
    if (iAudit == null) {
      return result;
    }
    if (iAudit instanceof BaseAudit) {
      BaseAudit base = (BaseAudit) iAudit;
      double totalDiff = base.getTotalDiff(unit);
      double auditTotal = base.getAuditTotal();
      if (totalDiff == 0 && auditTotal == 0) {
        return result;
      }
    }
    String subPrjName = unit.getOwnerByClass(SubProject.class).getName();
    result = new StringBuilder(String.valueOf(subPrjName)).append("->")
        .append(unit.getName()).append("->")
        .append(spec.getName()).toString();
    return result;
  }

  private String buildUnitSpecListing(SpecListing spec) {
    UnitProject unit = spec.getOwnerByClass(UnitProject.class);
    return getResult(unit);
  }

  private String buildUnitStepCost(StepCost step) {
    UnitProject unit = step.getOwnerByClass(UnitProject.class);
    return getResult(unit);
  }

  private String buildUnitGrpListing(GrpListing grp) {
    UnitProject unit = grp.getOwnerByClass(UnitProject.class);
    return getResult(unit);
  }

  /**
   * Returns "Sub->Unit", or an empty string when the unit has no audit or its BaseAudit shows both
   * a zero diff and a zero audit total. An audit that is not a BaseAudit skips the zero check.
   */
  private String getResult(UnitProject unit) {
    String result = "";
    IAudit iAudit = unit.getAudit();
    if (iAudit == null) {
      return result;
    }
    if (iAudit instanceof BaseAudit) {
      BaseAudit base = (BaseAudit) iAudit;
      double totalDiff = base.getTotalDiff(unit);
      double auditTotal = base.getAuditTotal();
      if (totalDiff == 0 && auditTotal == 0) {
        return result;
      }
    }
    String subPrjName = unit.getOwnerByClass(SubProject.class).getName();
    result = new StringBuilder(String.valueOf(subPrjName)).append("->").append(unit.getName()).toString();
    return result;
  }

  /**
   * For each spec, reads the "QTFY" item of the "QT" cost tab. When that item has detail text, the
   * "ZLJE", "ZCBFWF" and "ZYGCZGJ" tabs are described under it. The spec's block is written, and
   * unitIndex advances, only if at least one of those three tabs yields text.
   */
  private StringBuffer buildUnitQTFY(StringBuffer sb,
      List<SpecListing> specs, String type) {

    if (CollectionUtil.isEmpty(specs)) {
      return sb;
    }
    int unitIndex = 1;
    for (SpecListing spec : specs) {
      StringBuffer child = new StringBuffer();
      String unitResult = buildUnitSpecListingQTFY(spec);
      if (StringUtil.isStringEmptyOrNull(unitResult)) {
        continue;
      }
      unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".")
          .append(unitResult)
          .append("其他项目费").append("\r\n").toString();
      int costIndex = 1;

      CostTab costTab = spec.getCostTabByCode("QT");
      int idx = costTab.getItemIndexByCode("QTFY");
      if (idx >= 0) {
        CalcCostItem item = (CalcCostItem) costTab.getItem(idx);
        String details = AuditSumaryUtil.buildQTDetail(getConfig(), item, spec);
        if (StringUtil.isStringEmptyOrNull(details)) {
          continue;
        }
        // Example: the first written spec gives its unit line, then "1.1 <QT detail>", then
        // "1.1.1", "1.1.2" and so on for each tab that produced text. costIndex - 1 reuses the
        // number already given to the detail line.
        String unitDetails = new StringBuilder(String.valueOf(unitResult))
            .append(unitIndex).append(".")
            .append(costIndex++).append(" ")
            .append(details).append("\r\n").toString();
        int tabIndex = 1;
        CostTab zlje = spec.getCostTabByCode("ZLJE");
        String result = AuditSumaryUtil.buildCalcCost(zlje, zlje.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {
          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        CostTab zygczgj = spec.getCostTabByCode("ZCBFWF");
        result = AuditSumaryUtil.buildCalcCost(zygczgj, zygczgj.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {
          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        CostTab zygczgjhj = spec.getCostTabByCode("ZYGCZGJ");
        result = AuditSumaryUtil.buildCalcCost(zygczgjhj, zygczgjhj.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {
          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        if (!StringUtil.isStringEmptyOrNull(child.toString())) {
          sb.append(unitDetails).append(child.toString());
          unitIndex++;
        }

      }
    }
    return sb;
  }

  /**
   * Same as buildUnitQTFY, except that the heading comes from buildUnitSpecListing, so it names
   * only the sub-project and the unit, not the spec.
   */
  private StringBuffer buildUnitQTYSum(StringBuffer sb, List<SpecListing> specs, String type) {
    if (CollectionUtil.isEmpty(specs)) {
      return sb;
    }
    int unitIndex = 1;
    for (SpecListing spec : specs) {
      StringBuffer child = new StringBuffer();
      String unitResult = buildUnitSpecListing(spec);
      if (StringUtil.isStringEmptyOrNull(unitResult)) {
        continue;
      }
      unitResult = new StringBuilder(String.valueOf(unitIndex)).append(".")
          .append(unitResult)
          .append("其他项目费").append("\r\n").toString();
      int costIndex = 1;

      CostTab costTab = spec.getCostTabByCode("QT");
      int idx = costTab.getItemIndexByCode("QTFY");
      if (idx >= 0) {
        CalcCostItem item = (CalcCostItem) costTab.getItem(idx);
        String details = AuditSumaryUtil.buildQTDetail(getConfig(), item, spec);
        if (StringUtil.isStringEmptyOrNull(details)) {
          continue;
        }
        String unitDetails = new StringBuilder(String.valueOf(unitResult))
            .append(unitIndex).append(".")
            .append(costIndex++).append(" ")
            .append(details).append("\r\n").toString();
        int tabIndex = 1;
        CostTab zlje = spec.getCostTabByCode("ZLJE");
        String result = AuditSumaryUtil.buildCalcCost(zlje, zlje.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {

          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        CostTab zygczgj = spec.getCostTabByCode("ZCBFWF");
        result = AuditSumaryUtil.buildCalcCost(zygczgj, zygczgj.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {
          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        CostTab zygczgjhj = spec.getCostTabByCode("ZYGCZGJ");
        result = AuditSumaryUtil.buildCalcCost(zygczgjhj, zygczgjhj.getName(), type);
        if (!StringUtil.isStringEmptyOrNull(result)) {
          child.append(unitIndex).append(".").append(costIndex - 1).append(".")
              .append(tabIndex++).append(" ").append(result).append("。\r\n");
        }
        if (!StringUtil.isStringEmptyOrNull(child.toString())) {
          unitIndex++;
          sb.append(unitDetails).append(child.toString());
        }

      }
    }
    return sb;
  }

  /**
   * Inspects only the direct children of each spec, so nested group listings or step costs are not
   * collected. The order follows the specs, then their children.
   */
  private Tuple<List<GrpListing>, List<StepCost>> getSpecListing(List<SpecListing> specs) {
    List<GrpListing> fb = new ArrayList<GrpListing>();
    List<StepCost> cs = new ArrayList<StepCost>();
    for (SpecListing spec : specs) {
      List<BaseItem> items = spec.getChildren();
      for (BaseItem item : items) {
        if (item instanceof GrpListing) {
          fb.add((GrpListing) item);
        }
        if (item instanceof StepCost) {
          cs.add((StepCost) item);
        }
      }
    }
    return new Tuple<List<GrpListing>, List<StepCost>>(fb, cs);
  }

}
