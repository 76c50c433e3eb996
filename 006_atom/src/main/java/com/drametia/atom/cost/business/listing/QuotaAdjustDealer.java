/*
 * Applies quota adjustment expressions to a Quota's Content children, and turns the same
 * expressions into readable text. Each apply method parses one expression string and finds the
 * matching contents among the quota's children, creating or deleting them where needed. It then
 * rewrites their quantity expressions through getNewQtyExp. Where a content was matched without an
 * exact sub code, the expression held in the tuple's left slot is rewritten to the exact
 * "code_sub" form. Parse or apply failures surface as BusinessException, and an adjustment that
 * finds nothing to act on is flagged through markToDel. The display methods read the MaterialList
 * and the quota service to describe each expression, and compactAdjusts folds chains of
 * replacements into one entry.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.project.BCPContentComparator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.ContentAdjust;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static; the only shared state is the fee-code map and the quota service, both
 * filled once when the class loads.
 */
public class QuotaAdjustDealer {
	/**
	 * Used with matches(), so the whole string must be "%+[x]" or "%-[x]", and group 1 captures x.
	 */
	public static final Pattern PECENT_PATTERN = Pattern
			.compile("^%[\\+-]\\[([^\\[\\]]+)\\]");
	/**
	 * Greedy, so it spans from the first "(" to the last ")" of the expression; in "C*1.1(A,B)"
	 * the match is "(A,B)".
	 */
	public static final Pattern EXCLUDE_MATE_PATTERN = Pattern
			.compile("\\(.*\\)");

	/**
	 * "@" appended after a name conversion string puts its text after the quota name; it is the
	 * same character as DELETE_OPERATION, but the two are read in different places.
	 */
	public static final String QUOTA_NAMECONV_CONTACT = "@";
	/**
	 * "<" at the start of a name conversion string puts its text in front of the quota name.
	 */
	public static final String QUOTA_NAMECONV_BEFORE = "<";
	/**
	 * In material expressions, "@" right after the closing bracket deletes that material, as in
	 * "[A01]@".
	 */
	public static final String DELETE_OPERATION = "@";
	/**
	 * Separates the old and new parts both in name conversions ("a|b") and in material
	 * replacements ("[x]|[y]").
	 */
	public static final String QUOTA_NAMECONV_REPLACE = "|";

	/**
	 * checkOp is called with single-character operators, so this works as a membership test for +
	 * - * /.
	 */
	private static final String VALID_OPS = "+-*/";
	/**
	 * Splits a material reference "code_sub" at its first underscore into material code and sub
	 * code.
	 */
	public static final String SUBCODE_SEP = "_";
	/**
	 * Matches the whole "[old]|[new]" string with no brackets inside either part, so a trailing
	 * quantity must be cut off before matching.
	 */
	public static final Pattern REPLACE_MATERIAL_PATTERN = Pattern
			.compile("^\\[[^\\[\\]]+\\]\\|\\[[^\\[\\]]+\\]$");

	/**
	 * Maps the pseudo codes RGF, CLF and JXF to real material codes; createContent and
	 * findProperContent translate through it, needsChangeCode never rewrites these keys, and the
	 * display names them as fees.
	 */
	private static Map<String, String> ADJUST_RCJ_FEE_MAP = new HashMap<String, String>();
	static {
		// 如果加其他项，后面也需要加
		ADJUST_RCJ_FEE_MAP.put("RGF", "3701010030010");// 人工费
		ADJUST_RCJ_FEE_MAP.put("CLF", "3401160040050");// 材料费
		ADJUST_RCJ_FEE_MAP.put("JXF", "3401160060050");// 机械费
	}

	/**
	 * Created once at class load and used only when display text needs a quota's name.
	 */
	private static IQuotaService quotaService;
	static {
		quotaService = ServiceFactory.createService(IQuotaService.class);
	}

	/**
	 * Returns "" when the content has no material, otherwise the material's RCJ type as stored.
	 */
	private static String getContentRCJType(Content content) {
		String rcjType = "";
		Material material = content.getMaterial();
		if (material != null) {
			return material.getRCJType();
		}
		return rcjType;
	}

	/**
	 * Never returns null: a quota without a child list gives an empty list, and children that are
	 * not Content are skipped.
	 */
	private static List<Content> getContentList(Quota quota) {
		List<Content> contentList = new ArrayList<Content>();
		List<BaseItem> items = quota.getChildren();
		if (items != null) {
			for (BaseItem item : items) {
				if (item instanceof Content) {
					contentList.add((Content) item);
				}
			}
			return contentList;
		}
		return contentList;
	}

	/**
	 * Builds the generic error text around the expression; some callers append a more specific
	 * reason.
	 */
	public static String getExceptionStr(String expr) {
		return new StringBuilder().append("换算式：").append(expr)
				.append("发生错误，无法进行！").toString();
	}

	/**
	 * Rejects any operator other than + - * / with a BusinessException.
	 */
	private static void checkOp(String op) throws BusinessException {
		if (VALID_OPS.indexOf(op) < 0) {
			throw new BusinessException("无效的运算符");
		}
	}

	/**
	 * Besides an exact match, a requested type also accepts subtypes: C accepts CB, CS, G and Z; Z
	 * accepts G; J accepts JB; S accepts SB. For example, type "C" with rcjType "G" returns true.
	 */
	private static boolean isRCJType(String rcjType, String type) {
		if (type.equals(rcjType)
				|| ("CB".equals(rcjType) && "C".equals(type))
				|| ("CS".equals(rcjType) && "C".equals(type))
				|| ("G".equals(rcjType) && "C".equals(type))
				|| ("G".equals(rcjType) && "Z".equals(type))
				|| ("Z".equals(rcjType) && "C".equals(type))
				|| ("JB".equals(rcjType) && "J".equals(type))
				|| ("SB".equals(rcjType) && "S".equals(type))) {
			return true;
		}

		return false;
	}

	/**
	 * Expression layout: first character is the resource type, second the operator, then a number,
	 * optionally with [Z] (include main materials), <JG> (skip materials with isJg set) and
	 * "(code,code)" excluded codes. For example, "C*1.1[Z](A01)" multiplies every C-family content
	 * except A01 by 1.1.
	 */
	public static void adjustRCJ(String expr, Quota quota)
			throws BusinessException {
		List<Content> contentList = getContentList(quota);
		if (contentList == null || contentList.isEmpty()) {
			return;
		}

		try {
			// A short expression makes substring throw; every exception in this try block,
			// including the BusinessExceptions thrown inside it, leaves through the catch with the
			// generic message.
			String type = expr.substring(0, 1);
			String op = expr.substring(1, 2);
			checkOp(op);
			Set<String> excludeMates = getExcludeMates(expr);
			boolean includeZC = expr.contains("[Z]");
			boolean excludeJG = expr.contains("<JG>");
			// The markers and the parenthesised list are removed before parsing, so
			// "C*1.1[Z](A01)" leaves "1.1".
			double change = Double.valueOf(expr.substring(2)
					.replace("[Z]", "").replace("<JG>", "")
					.replaceAll("\\(.*\\)", "").trim());

			if (isDividedByZero(change, op)) {
				throw new BusinessException(getExceptionStr(expr) + "除数不能为0");
			}

			// Contents without a material, percent contents and explicitly excluded codes are
			// never changed.
			for (Content content : contentList) {
				if (content.getMaterial() == null
						|| content.isPercentContent()
						|| excludeMates.contains(content.getCode())) {
					continue;
				}
				if (excludeJG && content.getMaterial().isJg()) {
					continue;
				}
				String rcjType = getContentRCJType(content);
				if (!isRCJType(rcjType, type)) {
					continue;
				}
				// Type C reaches Z and G contents through isRCJType, but only when [Z] is present.
				if ("C".equals(type) && !includeZC) {
					if ("Z".equals(rcjType) || "G".equals(rcjType)) {
						continue;
					}
				}
				if ("Z".equals(type)
						&& (!"Z".equals(rcjType) && !"G".equals(rcjType))) {
					continue;
				}

				// The new expression combines the content's current calculated expression with the
				// change; for example, "2" with "*" and 1.1 gives "2*1.1".
				content.setQtyExpr(
						getNewQtyExp(content.getCalcQtyExp(), op,
								FormatUtil.roundDecimal(change, -6)), true);
			}
		} catch (Exception e) {
			throw new BusinessException(getExceptionStr(expr));
		}
	}

	/**
	 * Takes the first parenthesised group, strips all parentheses and splits on commas without
	 * trimming, so "(A, B)" yields "A" and " B". An expression with no parentheses gives an empty
	 * set.
	 */
	private static Set<String> getExcludeMates(String expr) {
		Set<String> excludeMates = new HashSet<>();
		Matcher matcher = EXCLUDE_MATE_PATTERN.matcher(expr);
		if (matcher.find()) {
			String excludeMate = matcher.group().replace("(", "").replace(")",
					"");
			String[] splits = excludeMate.split(",");
			for (String sp : splits) {
				excludeMates.add(sp);
			}
			return excludeMates;
		}
		return excludeMates;
	}

	/**
	 * Whole-quota multiplier: the first character is the operator and the rest is the number, as
	 * in "*2[Z]". By default main materials and equipment are left out; [Z] and [S] bring them in
	 * and <JG> excludes materials with isJg set.
	 */
	public static void multiQty(String expr, Quota quota)
			throws BusinessException {
		List<Content> contentList = getContentList(quota);
		if (contentList == null || contentList.isEmpty()) {
			return;
		}
		// The flags are inverted on purpose: a missing [S] or [Z] means that group is excluded.
		boolean excludeSBFlag = expr.indexOf("[S]") == -1 ? true : false;
		boolean excludeZJFlag = expr.indexOf("[Z]") == -1 ? true : false;
		boolean excludeJGFlag = expr.indexOf("<JG>") > -1 ? true : false;
		Set<String> excludeMates = getExcludeMates(expr);
		// Only the markers and the exclusion list are removed, so "*2[Z](A01)" leaves "2".
		String timeStr = expr.substring(1).replace("[S]", "").replace("[Z]", "")
				.replace("<JG>", "").replaceAll("\\(.*\\)", "").trim();
		double times = 0;
		try {
			times = Double.valueOf(timeStr);
		} catch (NumberFormatException e) {
			throw new BusinessException(getExceptionStr(expr));
		}

		// An unparseable number is rejected, and a negative one becomes 1. A zero with "/"
		// is rejected just below.
		times = (times < 0) ? 1 : times;
		// The operator is the first character and goes to getNewQtyExp as is.
		String op = expr.substring(0, 1);
		if (isDividedByZero(times, op)) {
			throw new BusinessException(getExceptionStr(expr) + "除数不能为0");
		}

		for (Content content : contentList) {
			if (content.getMaterial() == null) {
				continue;
			}

			if (excludeMates.contains(content.getCode())) {
				continue;
			}
			if (excludeJGFlag && content.getMaterial().isJg()) {
				continue;
			}
			if (content.isPercentContent()) {
				continue;
			}

			// Z, CZ and G count as main materials and SB as equipment; every other type is always
			// adjusted.
			String rcjType = getContentRCJType(content);
			if ("Z".equals(rcjType) || "CZ".equals(rcjType)
					|| "G".equals(rcjType)) {
				if (excludeZJFlag) {
					continue;
				}
			} else if ("SB".equals(rcjType)) {
				if (excludeSBFlag) {
					continue;
				}
			}
			content.setQtyExpr(
					getNewQtyExp(content.getCalcQtyExp(), op,
							FormatUtil.roundDecimal(times, 6)), true);
		}
	}

	/**
	 * True only for "/" with a value that NumberUtil treats as zero.
	 */
	private static boolean isDividedByZero(double value, String op) {
		if ("/".equals(op) && NumberUtil.doubleIsZero(value)) {
			return true;
		}
		return false;
	}

	// 定额
	// [计算定额子目号]定额子目号*含量
	public static void adjustQuota(String expr, Quota quota)
			throws BusinessException {
		// The expected form is "+[spec]no*times" or "-[spec]no*times"; for "+[S1]Q1*2" the
		// operator is "+", the spec "S1", the number "Q1" and the factor "2". The spec is taken
		// from index 2, so character 1 must be the opening bracket.
		int rbPos = expr.indexOf("]");
		if (rbPos < 0 || expr.length() < 3) {
			throw new BusinessException(getExceptionStr(expr));
		}

		double times = 1;
		String str = null;
		String quotaSpec = null;
		String op = null;
		String quotaNo = null;
		try {
			// [计算定额子目号]定额子目号*含量
			int multiPos = expr.indexOf("*");
			quotaSpec = expr.substring(2, rbPos);
			quotaNo = expr.substring(rbPos + 1, multiPos);
			op = expr.substring(0, 1);
			str = expr.substring(multiPos + 1);
		} catch (Exception e) {
			throw new BusinessException("错误的换算表达式");
		}

		// A factor that does not parse keeps the default of 1.
		try {
			times = Double.valueOf(str);
		} catch (NumberFormatException e) {
		}

		// Loads the contents of the referenced quota; an empty result aborts before this quota is
		// changed.
		IQueryService queryService = QueryServiceManager.getQueryService();
		List<ContentDataModel> cdmList = queryService.getContent(quotaSpec,
				quotaNo);
		if (cdmList == null || cdmList.size() == 0) {
			throw new BusinessException("未找到定额的含量 ：" + expr);
		}

		Content ct = null;
		IBaseItem root = quota.getRoot();
		ContentAdjust contentAdjust = null;
		PolicyExecutor executor = null;
		int qtyDec = 6;
		// Policy adjustments and the project's quantity precision apply only when the root is a
		// Project; otherwise the executor stays null and 6 decimals are used.
		if (root instanceof Project) {
			executor = ((Project) root).getExecutor();
			qtyDec = ((Project) root).getProjectParam().getPrecision(new Content(), "Qty");
		}
		List<Content> contentList = getContentList(quota);
		// For each referenced content, the steps are: apply a policy code change, apply a stone
		// substitution, find or create the matching content, work out the quantity, then add or
		// subtract quantity times factor.
		for (ContentDataModel cdm : cdmList) {
			String qtyExp = "0";
			contentAdjust = executor == null ? null : executor.getContentAdjust(quotaSpec, quotaNo,
					cdm.getMaterialCode());
			// This mutates cdm, so every later lookup in this iteration uses the policy's new
			// code.
			changeCodeByExecutor(contentAdjust, cdm);

			// 处理碎石费调整
			String repMateCode = processConcreteAdjust(quota, cdm);
			// An empty result means no substitution applies.
			if (repMateCode.length() > 0) {
				cdm.setMaterialCode(repMateCode);
			}

			// With no sub code, the first content whose code matches exactly is used.
			ct = getContent(contentList, cdm.getMaterialCode(), null);
			if (ct == null) {
				// A new content is appended at the end, and qtyExp stays "0", so getNewQtyExp
				// returns just the added term for "+" or the term with a leading "-" for "-".
				ct = createContent(quota, cdm.getMaterialCode(), null,
						cdm.getRcjtCode(), -1);
			} else {
				// Existing percent contents are left alone, so the percent branch below only
				// reaches newly created contents.
				if (ct.isPercentContent()) {
					continue;
				}
				qtyExp = ct.getCalcQtyExp();
			}
			// Starts from the referenced quota's quantity, then lets a policy quantity override
			// it.
			double newQty = cdm.getQty();
			if (executor != null) {
				Double adjQty = null;
				if (contentAdjust != null) {
					adjQty = contentAdjust.getNewQty();
				}
				if (adjQty != null) {
					newQty = adjQty;
				}
			}
			// The coefficient is looked up with the code after any policy or stone change.
			Double contentCoef = executor == null ? null : executor
					.getContentCoef(cdm.getMaterialCode());
			if (contentCoef != null) {
				ct.setBackQty(contentCoef);
			}

			// With coefficient 0.9 and quantity 2, the result is 1.8.
			newQty = (contentCoef == null) ? newQty : FuncMath
					.roundFloatTo(contentCoef * newQty, -6);
			// A newly created percent content gets the scaled quantity as is, without the factor.
			if (ct.isPercentContent()) {
				ct.setQtyExpr(FormatUtil.roundDecimal(newQty, qtyDec));
				continue;
			}

			// With current expression "0.5", quantity 2 and factor 3, the expression becomes
			// roughly "0.5+2*3".
			if ("+".equals(op)) {
				ct.setQtyExpr(getNewQtyExp(qtyExp, "+",
						FormatUtil.roundDecimal(newQty, qtyDec) + "*"
								+ FormatUtil.roundDecimal(times, -6)));
			} else if ("-".equals(op)) {
				ct.setQtyExpr(getNewQtyExp(qtyExp, "-",
						FormatUtil.roundDecimal(newQty, qtyDec) + "*"
								+ FormatUtil.roundDecimal(times, -6)));
			} else {
				// Any operator other than + or - is rejected here, inside the loop.
				throw new BusinessException("无效的运算符");
			}
		}
	}

	/**
	 * Renames the referenced code only when a policy adjustment exists, its new code differs from
	 * the old one ignoring case, and the new code is not empty.
	 */
	private static void changeCodeByExecutor(ContentAdjust adjust,
			ContentDataModel contentDataModel) {
		if (adjust == null
				|| StringUtil.sameStrIgnoreCase(adjust.getCno(),
						adjust.getNewCno())) {
			return;
		}
		String newCode = adjust.getNewCno();
		if (StringUtil.isStringEmptyOrNull(newCode)) {
			return;
		}
		contentDataModel.setMaterialCode(newCode);
	}

	/**
	 * Requires the quota's root to be a Project. Returns "" when the survey has no item named 碎砾石
	 * or its value is blank or 定额默认; otherwise StoneAdjustDealer picks the replacement code.
	 */
	private static String processConcreteAdjust(Quota quota,
			ContentDataModel cdm) {
		Project project = (Project) quota.getRoot();
		SurveyItem sitem = project.getSurvey().getItemByName("碎砾石");
		if (sitem == null) {
			return "";
		}

		Material material = getMaterial(quota, cdm.getMaterialCode(), null,
				cdm.getRcjtCode());
		String value = sitem.getValue();
		if (StringUtil.isStringEmptyOrNull(value)
				|| "定额默认".equals(value)) {
			return "";
		}

		return StoneAdjustDealer.getInstance()
				.searchScreeRepMateCode(material, value);
	}

	/**
	 * Pseudo fee codes are mapped first. The content is inserted at newPos only when 0 <= newPos
	 * <= subSize-1, otherwise it is appended; replaceMaterial passes the old content's index so
	 * the new content takes its place. The content's code comes from the resolved material, not
	 * from the argument.
	 */
	public static Content createContent(Quota quota, String code,
			String subCode, String rcjType, int newPos) {
		code = mapRCJFee2Code(code);
		Material material = getMaterial(quota, code, subCode, rcjType);
		Content ct = new Content();
		if (newPos >= 0 && newPos <= quota.subSize() - 1) {
			quota.insert(newPos, ct);
		} else {
			quota.add(ct);
		}
		ct.setCode(material.getCode());
		ct.setMaterial(material);
		if (MaterialUtil.isGJMaterial(material)) {
			material.calcMarketPrice();
		}
		return ct;
	}

	/**
	 * Requires a Project root. A sub code is looked up exactly first. Failing that, a blank
	 * rcjType is filled from the material service's first result for this code before the material
	 * list resolves the material for the unit project.
	 */
	public static Material getMaterial(Quota quota, String code,
			String subCode, String rcjType) {
		Project project = (Project) quota.getRoot();
		MaterialList mList = project.getMaterialList();
		UnitProject unitProj = (UnitProject) quota
				.getOwnerItemByClass(UnitProject.class);
		Material material = null;
		if (subCode != null) {
			material = mList.searchMaterial(code, subCode);
		}
		if (material == null) {
			// 某些项目有RCJ标记 某些则没有
			if (StringUtil.isStringEmptyOrNull(rcjType)) {
				IMaterialService service = ServiceFactory
						.createService(IMaterialService.class);
				MateDest currentMateDest = MateDestUtil
						.getMateDestFrom((Project) quota.getRoot());
				List<MaterialDataModel> mateModels = service.queryMaterialsByCode(code,currentMateDest);
				if(!CollectionUtil.isEmpty(mateModels)){
					rcjType = mateModels.get(0).getRCJType();
				}
			}
			material = mList.getMaterial(code, rcjType, unitProj);
		}
		return material;
	}

	// [材料编码]*、/、+、-数值：调整含量
	// [材料编码]@ 删除
	// [材料编码]=22.1 修改含量
	public static void adjustMaterial(Tuple<String, IAdjustQuotaHandler> tuple, Quota quota,
			QuotaAdjust qa) throws BusinessException {
		// The expression is read from the tuple's left slot, and that slot may be rewritten so a
		// later replay targets the exact content that was found.
		List<Content> contentList = getContentList(quota);
		if (contentList == null) {
			return;
		}

		String expr = tuple.left();
		try {
			Content ct;
			int rightBracketPos = expr.indexOf("]");
			// The operator is the character right after "]"; for "[A01_2]*1.1" the code is A01,
			// the sub code 2, the operator "*" and the value "1.1".
			String op = expr.substring(rightBracketPos + 1, rightBracketPos + 2);
			String materialCode = expr.substring(expr.indexOf("[") + 1, rightBracketPos);
			String subCode = null;
			// Only the first underscore splits, so "A_B_C" gives code "A" and sub code "B_C".
			int index_subCode = materialCode.indexOf(SUBCODE_SEP);
			if (index_subCode >= 0) {
				subCode = materialCode.substring(index_subCode + 1, materialCode.length());
				materialCode = materialCode.substring(0, index_subCode);
			}

			// Lookup ignores case and may fall back to a code-only match; see findProperContent.
			ct = findProperContent(contentList, materialCode, subCode);
			// 删除
			if (DELETE_OPERATION.equals(op)) {
				// On deletion, when the found content has a different sub code, the expression
				// becomes "[code_sub]@". linkMateRef runs before the content is removed.
				if (ct != null) {
					if (qa != null) {
						if (needsChangeCode(materialCode, subCode, ct)) {
							subCode = ct.getSubCode();
							String newExpr = new StringBuilder().append('[').append(ct.getCode())
									.append(SUBCODE_SEP).append(subCode).append("]@").toString();
							updateQuotaAdjustExpr(tuple, newExpr);
						}
						// 处理材料被临时占用
						linkMateRef(quota, (MaterialList) ct.getMaterial().getOwner(), qa);
					}

					quota.delete(ct);
					return;
				}
				// Deleting a content that is not there flags the adjustment as unable to run.
				markToDel(qa);
				return;
			}

			// Everything after the operator, for example "1.1" in "[A01]*1.1".
			String str = expr.substring(rightBracketPos + 2);
			// 修改工料机
			if ("=".equals(op)) {
				// "=" stores the text as the new expression without parsing it, so formulas are
				// allowed; the rewrite keeps the code as typed and takes the sub code from the
				// content.
				if (ct != null) {
					ct.setQtyExpr(str, true);
					if (needsChangeCode(materialCode, subCode, ct)) {
						String newExpr = new StringBuilder().append('[').append(materialCode)
								.append(SUBCODE_SEP).append(ct.getSubCode()).append("]=")
								.append(str).toString();
						updateQuotaAdjustExpr(tuple, newExpr);
					}
					return;
				}
				markToDel(qa);
				return;
			}

			// A non-numeric value throws, and the catch reports it with the generic message.
			double change = Double.valueOf(str);
			// Multiplying a content that does not exist has no effect, so the adjustment is
			// flagged; "+" on a missing content instead creates it, so "[A01]+0.5" adds A01 with
			// expression "0.5".
			if (ct == null && "*".equals(op)) {
				markToDel(qa);
				return;
			}

			if (ct == null) {
				// 增一条相关工料机
				ct = createContent(quota, materialCode, subCode, null, -1);
			} else if (ct.getTag() == 512) {
				ct.setTag(0);
			}

			checkOp(op);
			ct.setQtyExpr(getNewQtyExp(ct.getCalcQtyExp(), op,
					FormatUtil.roundDecimal(change, -6)), true);
			// The rewritten expression uses the content's actual code and sub code, so a later
			// replay finds the same content exactly.
			if (needsChangeCode(materialCode, subCode, ct)) {
				if (qa != null) {
					String newExpr = new StringBuilder().append('[').append(ct.getCode())
							.append(SUBCODE_SEP).append(ct.getSubCode()).append("]")
							.append(op).append(str).toString();
					updateQuotaAdjustExpr(tuple, newExpr);
				}
			}
		} catch (Exception e) {
			throw new BusinessException(QuotaAdjustDealer.getExceptionStr(expr));
		}
	}
	
	/**
	 * False for pseudo fee codes and when the given sub code equals the content's; a null sub code
	 * always returns true, so the expression gets the sub code that was found.
	 */
	private static boolean needsChangeCode(String mateCode, String subCode, Content ct){
		if (ADJUST_RCJ_FEE_MAP.containsKey(mateCode)) {
			return false;
		}
		
		if (subCode != null && StringUtil.sameStr(subCode, ct.getSubCode())) {
			return false;
		}
		
		return true;
	}

	/**
	 * Replaces the first occurrence of expr inside the whole stored expression; for example,
	 * "A;B;C" with "B" replaced by "B2" gives "A;B2;C". A null stored expression is written back
	 * unchanged.
	 */
	protected static void updateQuotaAdjustExprx(QuotaAdjust qa, String expr, String newExpr) {
		String oldExpr = qa.getAdjExpr();
		String result = oldExpr;
		if (oldExpr != null) {
			int index = oldExpr.indexOf(expr);
			if (index >= 0) {
				result = new StringBuilder().append(oldExpr.substring(0, index)).append(newExpr)
						.append(oldExpr.substring(index + expr.length())).toString();
			}
		}
		qa.setAdjExpr(result);
	}

	/**
	 * Only the tuple's string changes; the QuotaAdjust is not touched here.
	 */
	private static void updateQuotaAdjustExpr(Tuple<String, IAdjustQuotaHandler> tuple, String newExpr) {
		tuple.setLeft(newExpr);
	}

	/**
	 * A null adjustment does nothing; a single expression such as "[A]@" is flagged, and so is a
	 * null expression.
	 */
	private static void markToDel(QuotaAdjust adjust) {
		if (adjust == null) {
			return;
		}

		// 组合换算式（含";"）不标记为无法执行
		String expr = adjust.getAdjExpr();
		if (expr == null || expr.indexOf(";") < 0) {
			adjust.setUnableToRun(true);
		}
	}

	/**
	 * Exact, case-sensitive matching; a null sub code matches on code alone, and the first match
	 * in list order wins.
	 */
	public static Content getContent(List<Content> contentList,
			String materialCode, String subCode) {
		if (contentList.isEmpty()) {
			return null;
		}

		if (subCode == null) {
			for (Content content : contentList) {
				if (materialCode.equals(content.getCode())) {
					return content;
				}
			}
			return null;
		}

		for (Content content : contentList) {
			if (materialCode.equals(content.getCode())
					&& subCode.equals(content.getSubCode())) {
				return content;
			}
		}

		return null;
	}

	/**
	 * "RGF", "CLF" and "JXF" become their mapped material codes; any other code is returned
	 * unchanged.
	 */
	private static String mapRCJFee2Code(String materialCode) {
		String newCode = ADJUST_RCJ_FEE_MAP.get(materialCode);
		return newCode == null ? materialCode : newCode;
	}

	/**
	 * Codes are compared ignoring case. With a sub code, an exact code-and-sub match wins. If
	 * there is none and the project's material list holds that exact code_sub, null is returned so
	 * a different variant is not taken. Otherwise the first content with the same code is
	 * returned.
	 */
	private static Content findProperContent(List<Content> contentList,
			String materialCode, String subCode) {
		if (contentList.isEmpty()) {
			return null;
		}

		materialCode = mapRCJFee2Code(materialCode);
		Content target = null;
		if (subCode != null) {
			for (Content content : contentList) {
				if (materialCode.equalsIgnoreCase(content.getCode())
						&& subCode.equals(content.getSubCode())) {
					return content;
				}
			}
			// The first content is used only to reach the project root.
			if (hasExitMate(contentList.get(0), materialCode, subCode)) {
				return null;
			}
		}

		// target is still null at this point, so the code-only search always runs when reached.
		if (target == null) {
			for (Content content : contentList) {
				if (materialCode.equalsIgnoreCase(content.getCode())) {
					return content;
				}
			}
		}
		return target;
	}

	private static boolean hasExitMate(Content content, String materialCode,
			String subCode) {
		// Requires the content's root to be a Project.
		Project project = (Project) content.getRoot();
		MaterialList mList = project.getMaterialList();
		Material mate = mList.searchMaterial(materialCode, subCode);
		if (mate != null) {
			return true;
		}
		return false;
	}

	// 替换工料机：[原材料编码]|[新材料编码]，可在末尾指定用量
	public static void replaceMaterial(Tuple<String, IAdjustQuotaHandler> tuple, Quota quota,
			QuotaAdjust qa) throws BusinessException {
		// Form "[old]|[new]" with an optional quantity after the last bracket; the old content is
		// removed and its quantity moves to the new content.
		if (tuple == null || tuple.left() == null) {
			throw new BusinessException("错误的换算表达式");
		}

		String expr = tuple.left();
		// For "[A01]|[B02]1.5", repQty becomes "1.5" and expr becomes "[A01]|[B02]".
		int index = expr.lastIndexOf(']');
		String repQty = null;
		// 兼容替换处理时指定用量，oldMate|newMate[用量]
		if (index < expr.length() - 1) {
			repQty = expr.substring(index + 1);
			expr = expr.substring(0, index + 1);
		}

		if (!REPLACE_MATERIAL_PATTERN.matcher(expr).matches()) {
			throw new BusinessException("错误的换算表达式");
		}

		List<Content> contentList = getContentList(quota);
		if (contentList == null || contentList.isEmpty()) {
			return;
		}

		try {
			// 原工料机
			String oldCode = expr.substring(1, expr.indexOf("]"));
			String newCode = expr
					.substring(expr.indexOf("|") + 2, expr.length() - 1);

			String oldSubCode = null;
			int index_subCode = oldCode.indexOf(SUBCODE_SEP);
			if (index_subCode >= 0) {
				oldSubCode = oldCode.substring(index_subCode + 1,
						oldCode.length());
				oldCode = oldCode.substring(0, index_subCode);
			}

			String newSubCode = null;
			index_subCode = newCode.indexOf(SUBCODE_SEP);
			if (index_subCode >= 0) {
				newSubCode = newCode.substring(index_subCode + 1,
						newCode.length());
				newCode = newCode.substring(0, index_subCode);
			}

			// The old content may be found through a case-insensitive or code-only fallback, while
			// the new one needs an exact match.
			Content oldContent = findProperContent(contentList, oldCode,
					oldSubCode);
			Content newContent = getContent(contentList, newCode, newSubCode);
			if (oldContent == null) {
				markToDel(qa);
				return;

			}

			// An explicit quantity is used as written; otherwise the old content's calculated
			// expression carries over.
			String qty = "0";
			if (repQty != null) {
				try {
					qty = repQty;
				} catch (NumberFormatException e) {
					qty = oldContent.getCalcQtyExp();
				}
			} else {
				qty = oldContent.getCalcQtyExp();
			}

			// Replacing a content with itself only sets the quantity; the expression is rewritten
			// to full code_sub form when either side lacked a sub code.
			if (oldContent == newContent) {
				oldContent.setQtyExpr(qty);
				if (qa != null && (oldSubCode == null || newSubCode == null)) {
					String newExpr = new StringBuilder().append('[')
							.append(oldContent.getCode()).append(SUBCODE_SEP)
							.append(oldContent.getSubCode()).append("]|[")
							.append(newContent.getCode()).append(SUBCODE_SEP)
							.append(newContent.getSubCode()).append(']')
							.toString();
					if (repQty != null) {
						newExpr = new StringBuilder().append(newExpr)
								.append(repQty).toString();
					}

					updateQuotaAdjustExpr(tuple, newExpr);
				}
			} else {

				// An existing new content gets "current+qty"; a missing one is created at the old
				// content's position and takes its tag and quantity.
				String oldFallExpr = oldContent.getFallEffectExpr();
				if (newContent != null) {
					newContent.setQtyExpr(newContent.getCalcQtyExp() + "+"
							+ qty);
				} else {
					int pos = quota.indexOf(oldContent);
					newContent = createContent(quota, newCode, newSubCode, null,
							pos);
					newContent.setTag(oldContent.getTag());
					newContent.setQtyExpr(qty, true);
				}
				newContent.setCalcPercent(oldContent.isCalcPercent());

				// The old fall-effect expression is kept: it is copied when the new content has
				// none, and joined with "|" otherwise, so "a" and "b" become "a|b".
				if (newContent.getFallEffectExpr() == null
						|| "".equals(newContent.getFallEffectExpr().trim())) {
					newContent.setFallEffectExpr(oldFallExpr);
				} else {
					if (oldFallExpr != null && !"".equals(oldFallExpr.trim())) {
						newContent.setFallEffectExpr(newContent
								.getFallEffectExpr() + "|" + oldFallExpr);
					}
				}
				if (qa != null
						&& needsChangeExpr(oldSubCode, oldContent, newSubCode,
								newContent)) {
					String newExpr = new StringBuilder().append('[')
							.append(oldContent.getCode()).append(SUBCODE_SEP)
							.append(oldContent.getSubCode()).append("]|[")
							.append(newContent.getCode()).append(SUBCODE_SEP)
							.append(newContent.getSubCode()).append(']')
							.toString();
					if (repQty != null) {
						newExpr = new StringBuilder().append(newExpr)
								.append(repQty).toString();
					}

					updateQuotaAdjustExpr(tuple, newExpr);
				}

				// linkMateRef resolves the codes against the new material's owning list.
				if (qa != null) {
					linkMateRef(quota,
							(MaterialList) (newContent.getMaterial().getOwner()),
							qa);
				}
				// The old content's material is cleared before the content is deleted from the
				// quota.
				oldContent.changeMaterial(null);
				quota.delete(oldContent);
			}
		} catch (Exception e) {
			throw new BusinessException(
					QuotaAdjustDealer.getExceptionStr(expr));
		}
	}

	/**
	 * False only when both sub codes were given and both equal the found contents' sub codes.
	 */
	private static boolean needsChangeExpr(String oldSubCode,
			Content oldContent, String newSubCode, Content newContent) {
		if (oldSubCode != null
				&& newSubCode != null
				&& (StringUtil.sameStr(newSubCode, newContent.getSubCode())
						&& StringUtil.sameStr(oldSubCode,
								oldContent.getSubCode()))) {
			return false;
		}
		return true;
	}

	/**
	 * For each "code_sub" entry in the adjustment, the matching material is attached to the quota;
	 * an entry that does not split into exactly two parts, such as "A01" or "A_B_C", is skipped.
	 */
	public static void linkMateRef(Quota quota, MaterialList mateList,
			QuotaAdjust qa) {
		if (qa == null) {
			return;
		}

		List<String> replaceMates = getReplaceMateCodes(qa);
		if (replaceMates.isEmpty()) {
			return;
		}

		for (String mateCode : replaceMates) {
			if (mateCode == null) {
				continue;
			}
			String[] codes = mateCode.split(SUBCODE_SEP);
			if (codes.length == 2) {
				Material mate = mateList.searchMaterial(codes[0], codes[1]);
				if (mate != null) {
					mate.attach(quota);
				}
			}
		}
	}

	// 处理引用的主材设备调整 Link unlink
	public static void unlinkMateRef(Quota quota, MaterialList mateList,
			QuotaAdjust qa) {
		// Mirror of linkMateRef: the same entries are resolved the same way, but each material is
		// detached instead.
		if (qa == null) {
			return;
		}

		List<String> replaceMates = getReplaceMateCodes(qa);
		if (replaceMates.isEmpty()) {
			return;
		}

		for (String mateCode : replaceMates) {
			if (mateCode == null) {
				continue;
			}

			String[] codes = mateCode.split(SUBCODE_SEP);
			if (codes.length == 2) {
				Material mate = mateList.searchMaterial(codes[0], codes[1]);
				if (mate != null) {
					mate.detach(quota);
				}
			}
		}
	}

	// 系统定额
	public static boolean isSysQuota(Quota quota) {
		// Blank definitions, "user" in any case and 云定额库 count as non-system; any other definition
		// counts as a system quota.
		if (quota == null || quota.getQuotaDef() == null
				|| "".equals(quota.getQuotaDef())) {
			return false;
		}

		if ("user".equalsIgnoreCase(quota.getQuotaDef())
				|| StringUtil.sameStr("云定额库", quota.getQuotaDef())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the same "code_sub" form that the parsers split, or just the code when there is no
	 * sub code.
	 */
	public static String getAdjustMateriaNo(String mateNo, String subCode) {
		if (subCode == null) {
			return mateNo;
		} else {
			return new StringBuilder().append(mateNo).append('_')
					.append(subCode).toString();
		}
	}

	// 定额名称转换
	// A|B 替换定额名称中的A为B
	// @ 追加到名称后，< 加到名称前，中间加空格
	public static String convertQuotaName(String quotaName,
			String quotaNameConv) {
		// Null input gives null. A "|" at index 2 or later replaces text, so "ab|cd" replaces "ab"
		// with "cd". A "|" at index 0 or 1 is not a replacement, so "a|b" is appended as text.
		// "@X" gives "name X", "<X" gives "X name", and anything else is appended after a space.
		if (quotaNameConv != null && quotaName != null) {
			int index = quotaNameConv.indexOf(QuotaAdjustDealer.QUOTA_NAMECONV_REPLACE);

			if (index > 1) {
				String replacePart = quotaNameConv.substring(0, index);
				String afterReplace = quotaNameConv.substring(index + 1);
				return quotaName.replace(replacePart, afterReplace);
			} else if (quotaNameConv.trim().startsWith(
					QuotaAdjustDealer.QUOTA_NAMECONV_CONTACT)) {
				return quotaName
						+ " "
						+ quotaNameConv.substring(quotaNameConv
								.indexOf(QUOTA_NAMECONV_CONTACT) + 1);
			} else if (quotaNameConv.trim().startsWith(
					QUOTA_NAMECONV_BEFORE)) {
				return quotaNameConv.substring(quotaNameConv
						.indexOf(QUOTA_NAMECONV_BEFORE) + 1)
						+ " " + quotaName;
			} else {
				return quotaName + " " + quotaNameConv;
			}
		} else {
			return null;
		}
	}

	public static void convertQuotaName(Quota quota, String quotaNameConv) {
		String newName = convertQuotaName(quota.getName(), quotaNameConv);
		// A null result, from null inputs, leaves the name unchanged.
		if (newName != null) {
			quota.setName(newName);
		}
	}

	//从定额的换算公式拿到材料的code列表
	public static List<String> getReplaceMateCodes(QuotaAdjust qa) {
		// The stored expression must not be null. Only replacement, deletion and percent forms
		// contribute, so "[A_1]|[B_2];[C_3]@;%+[D_4];[E]*2" yields A_1, C_3 and D_4.
		String adjExpr = qa.getAdjExpr();

		String[] exprs = adjExpr.split(";");
		List<String> result = new ArrayList<String>();

		if (exprs != null && exprs.length > 0) {
			for (String expr : exprs) {
				if (expr == null) {
					continue;
				}

				if (expr.startsWith("[")) {
					int index = expr.indexOf("]|[");
					if (index > 0) {
						result.add(expr.substring(1, index));
					} else {
						index = expr.indexOf("]@");
						if (index > 0) {
							result.add(expr.substring(1, index));
						}
					}
				} else if (expr.startsWith("%")) {
					Matcher matcher = PECENT_PATTERN.matcher(expr);
					if (matcher.matches()) {
						result.add(matcher.group(1));
					}
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * A null name becomes one space; the spec follows after a space only when it is not blank.
	 */
	public static String getMateDiscript(String mateName, String mateSpec) {
		String result = mateName == null ? " " : mateName;
		if (mateSpec == null || "".equals(mateSpec)) {
			return result;
		} else {
			return result + " " + mateSpec;
		}
	}

	/**
	 * Returns the first content's material whose code matches exactly, skipping contents without a
	 * material.
	 */
	private static Material getMaterialByCode(List<Content> contents,
			String code) {
		for (Content content : contents) {
			if (content.getMaterial() != null
					&& code.equals(content.getCode())) {
				return content.getMaterial();
			}
		}
		return null;
	}

	/**
	 * Codes without a matching content in the quota are dropped; the names that remain are
	 * comma-joined after 不含, in HashSet order.
	 */
	private static String getDisplayExcludeMates(String expr, Quota quota) {
		Set<String> excludeMates = getExcludeMates(expr);
		if (excludeMates.isEmpty()) {
			return "";
		}

		Iterator<String> iterator = excludeMates.iterator();
		StringBuilder sb = new StringBuilder();

		List<Content> contents = quota.getChildrenByClass(Content.class);
		while (iterator.hasNext()) {
			String code = iterator.next();
			Material material = getMaterialByCode(contents, code);
			if (material != null) {
				sb.append(material.getName()).append(",");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			sb.insert(0, "不含");
		}

		return sb.toString();
	}

	public static String getDisplayAdjExpr(String expr,
			MaterialList mateList, Quota quota) {

		// Upper-casing also changes the material codes that are later looked up in the list; for
		// example, "c*1.1" is shown as 材料*1.1.
		if (expr == null || "".equals(expr.trim()))
			return "";

		StringBuilder sb = new StringBuilder();

		// 调整公式中的换算符不规范处理
		expr = expr.toUpperCase();
		expr = expr.replaceAll("÷", "/");

		// The first character chooses the form; an expression with leading spaces falls through to
		// the default and is shown raw.
		char adjType = expr.charAt(0);
		switch (adjType) {
		// 设置是否计入%
		case '%': {
			getCalcPercentDispExpr(sb, expr, mateList);
		}
			break;
		// 按工料机类型调整
		case 'R':
			sb.append("人工");
			sb.append(expr.substring(1).replaceAll("<JG>", "不含甲供")
					.replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		case 'C':
			sb.append("材料");
			sb.append(expr.substring(1).replaceAll("\\[Z\\]", "包含主材")
					.replaceAll("<JG>", "不含甲供").replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		case 'Z':
			sb.append("主材");
			sb.append(expr.substring(1).replaceAll("<JG>", "不含甲供")
					.replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		case 'J':
			sb.append("机械");
			sb.append(expr.substring(1).replaceAll("<JG>", "不含甲供")
					.replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		case 'S':
			sb.append("设备");
			sb.append(expr.substring(1).replaceAll("<JG>", "不含甲供")
					.replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		// Whole-quota multipliers from multiQty keep their operator and number, with the markers
		// turned into words.
		case '*':
		case '/':
			sb.append("定额");
			sb.append(expr.replaceAll("\\[S\\]", "包含设备")
					.replaceAll("<JG>", "不含甲供").replaceAll("\\[Z\\]", "包含主材")
					.trim().replaceAll("\\(.*\\)", ""));
			sb.append(getDisplayExcludeMates(expr, quota));
			break;
		// Quota-reference forms from adjustQuota; any lookup failure falls back to the raw text.
		case '+':
		case '-':
			int rbPos = expr.indexOf("]");
			if (rbPos < 0 || expr.length() < 3) {
				sb.append(expr);
				break;
			}
			try {
				getCodeAndNameExpr(expr, sb, rbPos);
			} catch (Exception e) {
				sb.append(expr);
			}
			break;
		// 增加删除以及替换工料机
		case '[':

			// Add, delete or change a single material; the replacement form is handled in the else
			// branch.
			if (expr.indexOf("]|[") < 0) {
				int rightBracketPos = expr.indexOf("]");
				String op = expr.substring(rightBracketPos + 1, rightBracketPos + 2);
				sb.append("[");
				String materialCode = expr.substring(expr.indexOf("[") + 1, rightBracketPos);
				String subCode = null;
				int index_subCode = materialCode.indexOf(SUBCODE_SEP);
				if (index_subCode >= 0) {
					subCode = materialCode.substring(index_subCode + 1, materialCode.length());
					materialCode = materialCode.substring(0, index_subCode);
					
					Material mateSrc = mateList.searchMaterial(materialCode, subCode);
					if (mateSrc != null) {
						sb.append(getMateDiscript(mateSrc.getName(), mateSrc.getMspec()));
					} else {
						sb.append(materialCode).append(SUBCODE_SEP).append(subCode);
					}
				} else {
					// Pseudo fee codes are shown by fee name instead of by code.
					if(ADJUST_RCJ_FEE_MAP.containsKey(materialCode)){
						if("RGF".equals(materialCode)){
							sb.append("人工费");
						}else if("CLF".equals(materialCode)){
							sb.append("材料费");
						}else if("JXF".equals(materialCode)){
							sb.append("机械费");
						}else{
							sb.append(materialCode);
						}
						
					}else{
						sb.append(materialCode);
					}
					
				}
				if (QuotaAdjustDealer.DELETE_OPERATION.equals(op)) {
					sb.append("]删除");
				} else {
					// Fee codes show the operator and number as written; other materials read as
					// 用量 with the operator, or 修改为 for "=".
					if(ADJUST_RCJ_FEE_MAP.containsKey(materialCode)){
						String qtyStr = expr.substring(rightBracketPos + 2);
						sb.append(']').append(op).append(qtyStr);
					}else{
						sb.append("]用量");
						String qtyStr = expr.substring(rightBracketPos + 2);
						// Numeric values are rounded for display; a formula after "=" cannot parse
						// and stays as written.
						try {
							qtyStr = FormatUtil.roundDecimal(
									Double.valueOf(qtyStr),
									6);
						} catch (Exception e) {

						}
						if ("=".equals(op)) {
							sb.append("修改为").append(qtyStr);
						} else {
							sb.append(op).append(qtyStr);

						}
					}
				}

			} else {// 替换材料
				// Same parsing as replaceMaterial; the quantity is split off before the codes are
				// read.
				int index = expr.lastIndexOf(']');
				String repQty = null;
				// 兼容替换处理时指定用量，oldMate|newMate[用量]
				if (index < expr.length() - 1) {
					repQty = expr.substring(index + 1);
					expr = expr.substring(0, index + 1);
				}
				// 原工料机
				String oldCode = expr.substring(1, expr.indexOf("]"));
				String newCode = expr.substring(
						expr.indexOf(QUOTA_NAMECONV_REPLACE)+2, expr.length() - 1);

				String oldSubCode = null;
				int index_subCode = oldCode.indexOf(SUBCODE_SEP);
				if (index_subCode >= 0) {
					oldSubCode = oldCode.substring(index_subCode + 1,
							oldCode.length());
					oldCode = oldCode.substring(0, index_subCode);
				}

				String newSubCode = null;
				index_subCode = newCode.indexOf(SUBCODE_SEP);
				if (index_subCode >= 0) {
					newSubCode = newCode.substring(index_subCode + 1,
							newCode.length());
					newCode = newCode.substring(0, index_subCode);
				}

				// A null sub code is passed through when the reference has none.
				Material oldMate = mateList.searchMaterial(oldCode, oldSubCode);
				Material newMate = mateList.searchMaterial(newCode, newSubCode);
				if (oldMate != null && newMate != null) {
					String oldName = getMateDiscript(oldMate.getName(),
							oldMate.getMspec());
					String newName = getMateDiscript(newMate.getName(),
							newMate.getMspec());

					sb.append("[").append(oldName).append("]替换为[")
							.append(newName).append("]");

					if (repQty != null) {
						try {
							repQty = FormatUtil
									.roundDecimal(Double.valueOf(repQty), 6);
						} catch (Exception e) {
						}
						sb.append("用量改为").append(repQty);
					}

					// When the descriptions differ, only unit, supplier and price changes are
					// listed. When they match, the full attribute difference is followed by a
					// content or component difference.
					if (!newName.equals(oldName)) {
						String unit = compareMateString("单位", oldMate.getCalcUnit(),
								newMate.getCalcUnit());
						if (!StringUtil.isStringEmptyOrNull(unit)) {
							sb.append(' ').append(unit);
						}

						String prov = compareMateString("供方",
								oldMate.getMateProvName(),
								newMate.getMateProvName());
						if (!StringUtil.isStringEmptyOrNull(prov)) {
							sb.append(' ').append(prov);
						}

						String result = compareMateDouble(" 单价",
								oldMate.getMarketPrice(), newMate.getMarketPrice());
						sb.append(result);
					} else {
						String mateDiff = getMateDiff(oldMate, newMate);
						
						if (mateDiff != null && mateDiff.length() > 0) {
							sb.append(' ').append(mateDiff);
						}

						// A material with contents gets the content comparison; otherwise a
						// material with quota children gets the component comparison.
						if (oldMate.hasContent() || newMate.hasContent()) {
							mateDiff = getBCPMateDiff(oldMate,newMate);

							if (mateDiff != null && mateDiff.length() > 0) {
								sb.append(" ").append("含量调整:")
										.append(mateDiff);
							}
						} else if (oldMate.hasQuota() || newMate.hasQuota()) {
							String diffMsg = getGJDiffMsg(oldMate, newMate);
							if (diffMsg != null && diffMsg.length() > 0) {
								sb.append(" ").append("组成调整:").append(diffMsg);
							}
						}
					}
				} else {
					// When either material is missing, the raw expression is shown with its
					// trailing quantity already removed.
					sb.append(expr);
				}
			}
			break;
		default:
			sb.append(expr);

		}

		return sb.toString();

	}

	/**
	 * For "+[S1]Q1*2" with Q1 found in S1, this appends "+[Q1 name]*2". Otherwise it appends the
	 * spec's database name, or 补充定额 when unknown, followed by the text from "]" on.
	 */
	private static void getCodeAndNameExpr(String expr, StringBuilder sb,
			int rbPos) {
		String quotaSpec = null;
		sb.append(expr.substring(0, 2));
		quotaSpec = expr.substring(2, rbPos);
		int codePos = expr.indexOf("*");
		if (codePos > rbPos) {
			String code = expr.substring(rbPos + 1, codePos);
			QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(
					quotaSpec, code);
			if (quotaDataModel != null) {
				sb.append(code + " ");
				sb.append(quotaDataModel.getName() + "]");
				sb.append(expr.substring(codePos));

				return;
			}
		}
		String qDef = QuotaDefSingleton.getQuotaDBName(quotaSpec);
		if (qDef == null) {
			qDef = "补充定额";
		}

		sb.append(qDef);
		sb.append(expr.substring(rbPos));

	}

	public static String getAllDisplayAdjExpr(String complexAdj,
			MaterialList materialList, Quota quota) {
		// Each ";"-separated part is shown on its own, and the trailing separator is removed at
		// the end.
		if (StringUtil.isStringEmptyOrNull(complexAdj)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String[] adjExprs = complexAdj.split(";");
		for (String adjExpr : adjExprs) {
			sb.append(getDisplayAdjExpr(adjExpr, materialList, quota)).append(
					";");
		}

		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * Maps null to a single space so null values still show in diff text.
	 */
	private static String parseNullStr(String str) {
		return str == null ? " " : str;
	}

	/**
	 * Two non-null strings are compared normally; otherwise they count as the same when both are
	 * null or either is the empty string, so (null, "") is the same and (null, "x") is not.
	 */
	private static boolean isSameStr(String str1, String str2) {
		return (str1 != null && str2 != null) ? str1.equals(str2) : str1 == str2 || "".equals(str1) || "".equals(str2);
	}

	/**
	 * Produces "prop" followed by "old→new", or "" when isSameStr holds.
	 */
	public static String compareMateString(String prop, String str1,
			String str2) {
		if (!isSameStr(str1, str2)) {
			return prop + String.format(TRANS_FORMAT, parseNullStr(str1), parseNullStr(str2));
		}

		return "";
	}

	/**
	 * Differences up to 0.00001 count as equal; a larger one is shown as "prop old→new" with 6
	 * decimals.
	 */
	public static String compareMateDouble(String prop, double d1, double d2) {
		if (Math.abs(d1 - d2) > 0.00001) {
			return prop + FormatUtil.roundDecimal(d1, 6) + "→"
					+ FormatUtil.roundDecimal(d2, 6);
		}

		return "";
	}

	private static final String TRANS_FORMAT = "%s→%s";

	// 比较新老材料属性差别
	private static String getMateDiff(Material orgMate, Material newMate) {
		// Labelled differences for name, unit, spec, type, supplier and price are comma-joined,
		// and empty ones are skipped.
		if (orgMate == null || newMate == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		List<String> list = new ArrayList<String>();
		list.add(compareMateString("名称", orgMate.getName(), newMate.getName()));
		list.add(compareMateString("单位", orgMate.getCalcUnit(),
				newMate.getCalcUnit()));
		list.add(compareMateString("规格", orgMate.getMspec(), newMate.getMspec()));
		list.add(compareMateString("类型",
				MaterialTypeUtil.getTypeText(orgMate.getRCJType()),
				MaterialTypeUtil.getTypeText(newMate.getRCJType())));
		list.add(compareMateString("供方", orgMate.getMateProvName(),
				newMate.getMateProvName()));
		list.add(compareMateDouble("单价", orgMate.getMarketPrice(),
				newMate.getMarketPrice()));

		for (int i = 0; i < list.size(); i++) {
			if (!"".equals(list.get(i))) {
				if (sb.length() > 0) {
					sb.append(',').append(list.get(i));
				} else {
					sb.append(list.get(i));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Sorts the given list in place with BCPContentComparator before the lists are compared.
	 */
	private static void sortBCPContents(List<BaseItem> items) {
		BCPContentComparator comp = new BCPContentComparator();
		Collections.sort(items, comp);
	}

	// 分析两个材料的差异
	private static String getBCPMateDiff(Material orgMate, Material newMate) {
		// If either side has no children, all old children are reported as deleted or all new ones
		// as added; otherwise both lists are sorted and compared item by item.
		List<BaseItem> orgList = orgMate.getChildren();
		List<BaseItem> newList = newMate.getChildren();

		boolean orgIsEmtpy = CollectionUtil.isEmpty(orgList);
		boolean newIsEmtpy = CollectionUtil.isEmpty(newList);

		StringBuilder sb = new StringBuilder();

		if (orgIsEmtpy || newIsEmtpy) {
			if (newIsEmtpy) {// 删除
				appendDeleteInfo(sb, orgList);
			} else if (orgIsEmtpy) {// 新增
				appendAddInfo(sb, newList);
			}

			return sb.toString();
		}

		sortBCPContents(orgList);
		sortBCPContents(newList);

		dealWithBCPMateDiff(sb, orgList, newList);

		return sb.toString();
	}

	//对工机料组成做比较
	private static String getGJDiffMsg(Material orgMate, Material newMate) {
		// Same flow as getBCPMateDiff, but over quota children compared as components.
		List<BaseItem> orgList = orgMate.getQuotaChildren();
		List<BaseItem> newList = newMate.getQuotaChildren();

		boolean orgIsEmtpy = CollectionUtil.isEmpty(orgList);
		boolean newIsEmtpy = CollectionUtil.isEmpty(newList);

		StringBuilder sb = new StringBuilder();
		if (orgIsEmtpy || newIsEmtpy) {
			if (newIsEmtpy) {// 删除
				appendDeleteInfo(sb, orgList);
			} else if (orgIsEmtpy) {// 新增
				appendAddInfo(sb, newList);
			}
			return sb.toString();
		}

		sortBCPContents(orgList);
		sortBCPContents(newList);

		dealWithGJDiffMsg(sb, orgList, newList);
		return sb.toString();
	}

	private static void dealWithBCPMateDiff(StringBuilder sb,
			List<BaseItem> orgList, List<BaseItem> newList) {
		// When every new item matched and the sizes are equal, only changed values are reported;
		// otherwise old-minus-new items are listed as deleted and new-minus-old items as added.
		List<BaseItem> interction = genIterctionBCPMate(orgList, newList);
		appendInterctionInfo(sb, interction, orgList, newList);
		if (interction.size() == newList.size()
				&& orgList.size() == newList.size()) {
			// 只更改了公共部分的值
			return;
		}

		List<BaseItem> orgSubNew = genSubBCPMate(orgList, newList);
		if (!CollectionUtil.isEmpty(orgSubNew)) {
			appendDeleteInfo(sb, orgSubNew);
		}

		List<BaseItem> newSubOrg = genSubBCPMate(newList, orgList);
		if (!CollectionUtil.isEmpty(newSubOrg)) {
			appendAddInfo(sb, newSubOrg);
		}
	}

	private static void dealWithGJDiffMsg(StringBuilder sb,
			List<BaseItem> orgList, List<BaseItem> newList) {
		// Matching uses gjQuotaIsEqual, while the deleted and added lists come from genSubBCPMate.
		List<BaseItem> interction = genIterctionGJMate(orgList, newList);
		appendInterctionGJInfo(sb, interction, orgList, newList);
		if (interction.size() == newList.size()
				&& orgList.size() == newList.size()) {
			// 只更改了公共部分的值
			return;
		}

		List<BaseItem> orgSubNew = genSubBCPMate(orgList, newList);
		if (!CollectionUtil.isEmpty(orgSubNew)) {
			appendDeleteInfo(sb, orgSubNew);
		}

		List<BaseItem> newSubOrg = genSubBCPMate(newList, orgList);
		if (!CollectionUtil.isEmpty(newSubOrg)) {
			appendAddInfo(sb, newSubOrg);
		}
	}

	private static void appendInterctionGJInfo(StringBuilder sb,
			List<BaseItem> interction, List<BaseItem> orgList,
			List<BaseItem> newList) {
		// For each matched component, price and quantity differences are appended under the old
		// component's name.
		for (int i = 0; i < interction.size(); i++) {
			ComponentQuota orgQuota = (ComponentQuota) getGJQuotaFromList(
					orgList, interction.get(i));
			ComponentQuota newQuota = (ComponentQuota) getGJQuotaFromList(
					newList, interction.get(i));
			if (orgQuota != null && newQuota != null) {
				String mateDiff = compareMateDouble("单价", orgQuota.getPrice(),
						newQuota.getPrice());
				mateDiff += compareMateDouble("用量", orgQuota.getQty(),
						newQuota.getQty());
				if (mateDiff != null && mateDiff.length() > 0) {
					sb.append(" [").append(orgQuota.getName()).append(']')
							.append(mateDiff);
				}
			}
		}
	}

	private static List<BaseItem> genIterctionGJMate(List<BaseItem> orgList,
			List<BaseItem> newList) {
		// Collects the old-side item for each new item that matches, in new-list order.
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : newList) {
			BaseItem gjQuota = getGJQuotaFromList(orgList, item);
			if (gjQuota != null) {
				result.add(gjQuota);
			}
		}
		return result;
	}

	private static BaseItem getGJQuotaFromList(List<BaseItem> orgList,
			BaseItem gjQuota) {
		// Returns null when the list is empty or the probe is not a ComponentQuota; otherwise the
		// first equal item.
		BaseItem result = null;
		if (CollectionUtil.isEmpty(orgList)
				|| !(gjQuota instanceof ComponentQuota)) {
			return result;
		}

		for (BaseItem item : orgList) {
			if (gjQuotaIsEqual(item, gjQuota)) {
				result = item;
				break;
			}
		}

		return result;
	}

	private static boolean gjQuotaIsEqual(BaseItem item, BaseItem gjQuota) {
		// Components match when name, unit, code and calc type are all equal; price and quantity
		// are left out so that they can be reported as changes.
		if (!(item instanceof ComponentQuota)
				|| !(gjQuota instanceof ComponentQuota)) {
			return false;
		}
		ComponentQuota oldQuota = (ComponentQuota) item;
		ComponentQuota newQuota = (ComponentQuota) gjQuota;

		if (!StringUtil.sameStr(oldQuota.getName(), newQuota.getName())) {
			return false;
		}
		if (!StringUtil.sameStr(oldQuota.getCalcUnit(), newQuota.getCalcUnit())) {
			return false;
		}
		if (!StringUtil.sameStr(oldQuota.getCode(), newQuota.getCode())) {
			return false;
		}
		if (oldQuota.getCalcType() != newQuota.getCalcType()) {
			return false;
		}

		return true;
	}
	
	private static List<BaseItem> genSubBCPMate(List<BaseItem> list1,
			List<BaseItem> list2) {
		// Copies list1 and removes one matching item for each item of list2; old [A,B,C] minus new
		// [B,D] leaves [A,C].
		List<BaseItem> result = new ArrayList<BaseItem>();
		result.addAll(list1);

		for (BaseItem item : list2) {
			if (getContentFromList(result, item) != null) {
				result.remove(getContentFromList(result, item));
			}
		}

		return result;
	}

	private static void appendInterctionInfo(StringBuilder sb,
			List<BaseItem> interction, List<BaseItem> orgList,
			List<BaseItem> newList) {
		// A matched pair with the same description reports attribute changes, or the quantity
		// change if there are none; a different description is shown as a replacement.
		for (int i = 0; i < interction.size(); i++) {
			Content orgCont = getContentFromList(orgList, interction.get(i));
			Content newCont = getContentFromList(newList, interction.get(i));
			if (orgCont != null && newCont != null) {
				Material orgContMate = orgCont.getMaterial();
				Material newContMate = newCont.getMaterial();
				if (orgContMate == null || newContMate == null) {
					continue;
				}

				String oldContMateDesc = getMateDiscript(
						orgContMate.getName(), orgContMate.getMspec());
				String newContMateDesc = getMateDiscript(
						newContMate.getName(), newContMate.getMspec());
				if (oldContMateDesc.equals(newContMateDesc)) {
					String mateDiff = getMateDiff(orgCont.getMaterial(),
							newCont.getMaterial());
					if (mateDiff != null && mateDiff.length() > 0) {
						sb.append(" [").append(oldContMateDesc).append(']')
								.append(mateDiff);
					} else {
						mateDiff = compareMateDouble("用量",
								orgCont.getCalcAllQty(), newCont.getCalcAllQty());
						if (mateDiff != null && mateDiff.length() > 0) {
							sb.append(" [").append(oldContMateDesc)
									.append(']').append(mateDiff);
						}
					}
				} else {
					sb.append(" [").append(oldContMateDesc).append("]替换为[")
							.append(newContMateDesc).append("]");
				}
			}
		}
	}

	private static List<BaseItem> genIterctionBCPMate(List<BaseItem> list1,
			List<BaseItem> list2) {
		// Returns the list1 items that match some list2 item, in list2 order.
		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem item : list2) {
			if (getContentFromList(list1, item) != null) {
				result.add(getContentFromList(list1, item));
			}
		}
		return result;
	}

	private static Content getContentFromList(List<BaseItem> orgList,
			BaseItem content) {
		Content result = null;
		// Returns null for an empty list or a probe that is not a Content; otherwise the first
		// item that contentIsEqual accepts.
		if (CollectionUtil.isEmpty(orgList) || !(content instanceof Content)) {
			return result;
		}

		for (BaseItem item : orgList) {
			if (contentIsEqual(item, content)) {
				result = (Content) item;
				break;
			}
		}

		return result;
	}

	private static boolean contentIsEqual(BaseItem item, BaseItem content) {
		// Both arguments are cast to Content without a check, so callers must pass only Content
		// items; contents without a material never match.
		Content temp = (Content) item;
		Content temp2 = (Content) content;
		if (temp.getMaterial() != null
				&& temp2.getMaterial() != null
				&& materialIsEqual(temp.getMaterial(), temp2.getMaterial())) {
			return true;
		}

		return false;
	}

	private static boolean materialIsEqual(Material mate1, Material mate2) {
		// Code, name, spec and unit must each be equal, with two nulls counting as equal; price
		// and type are left out so that they show up as changes.
		if (mate1.getCode() == null) {
			if (mate2.getCode() != null) {
				return false;
			}
		} else if (!mate1.getCode().equals(mate2.getCode())) {
			return false;
		}

		if (mate1.getName() == null) {
			if (mate2.getName() != null) {
				return false;
			}
		} else if (!mate1.getName().equals(mate2.getName())) {
			return false;
		}
		if (mate1.getMspec() == null) {
			if (mate2.getMspec() != null) {
				return false;
			}
		} else if (!mate1.getMspec().equals(mate2.getMspec())) {
			return false;
		}
		if (mate1.getCalcUnit() == null) {
			if (mate2.getCalcUnit() != null) {
				return false;
			}
		} else if (!mate1.getCalcUnit().equals(mate2.getCalcUnit())) {
			return false;
		}

		return true;
	}

	private static void appendDeleteInfo(StringBuilder sb, List<BaseItem> orgList) {
		// Each entry is cast to CostItem and shown as 删除 with its name.
		for (int i = 0; i < orgList.size(); i++) {
			CostItem orgCont = ((CostItem) orgList.get(i));
			sb.append(" 删除[").append(parseNullStr(orgCont.getName())).append("]");
		}
	}

	private static void appendAddInfo(StringBuilder sb, List<BaseItem> newList) {

		// Contents and components are listed with their quantity rounded to 6 decimals; any other
		// item type is skipped.
		for (int i = 0; i < newList.size(); i++) {
			if (newList.get(i) instanceof Content) {
				Content newCont = (Content) newList.get(i);
				sb.append(" [").append(parseNullStr(newCont.getName())).append("]用量+")
						.append(FormatUtil.roundDecimal(newCont.getCalcAllQty(), 6));
			} else if (newList.get(i) instanceof ComponentQuota) {
				ComponentQuota newGJQuota = (ComponentQuota) newList.get(i);
				sb.append(" [").append(parseNullStr(newGJQuota.getName())).append("]用量+")
						.append(FormatUtil.roundDecimal(newGJQuota.getQty(), 6));
			}
		}
	}

	// 原含量为0时直接返回变化量，否则拼接为新的含量表达式，必要时给原式加括号
	public static String getNewQtyExp(String oldExp, String op, String change) {
		// Examples: ("0","+","2") gives "2", ("0","-","2") gives "-2", ("1+2","*","3") gives
		// "(1+2)*3", and ("2*3","+","1") gives "2*3+1". A null or blank old expression counts as
		// "0".
		if (oldExp == null) {
			oldExp = "0";
		}
		oldExp = oldExp.trim();
		if (oldExp.length() == 0) {
			oldExp = "0";
		}
		// The shortcut applies only to + and -; a zero old value with "*" or "/" goes on to the
		// analyzer, for example "0*3".
		try {
			double old = Double.parseDouble(oldExp);
			if (Math.abs(old) < 0.000000001) {
				if (op.equals("+"))
					return change;
				if (op.equals("-"))
					return "-" + change;
			}
		} catch (Exception e1) {
		}

		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		String rpn;
		try {
			rpn = ea.analyze(oldExp, fi);
		} catch (ExpressionFormatException e1) {
			// An expression the analyzer cannot read is wrapped in parentheses as a whole.
			return "(" + oldExp + ")" + op + change;
		}

		// The character before the last one in the RPN string is read as the outermost operator; a
		// trailing + or - needs parentheses before * or /.
		char lastOp = rpn.charAt(rpn.length() - 2);
		if ((lastOp == '+' || lastOp == '-') && ("*".equals(op) || "/".equals(op))) {
			oldExp = "(" + oldExp + ")";
		}
		return oldExp + op + change;
	}

	/**
	 * Form "%+[code_sub]" or "%-[code_sub]": "+" sets the content to count toward percent items
	 * and "-" clears it, followed by an update notification.
	 */
	public static void adjustCalcPercentMate(Quota quota, Tuple<String,IAdjustQuotaHandler> tuple, QuotaAdjust adjust) {
		List<Content> contentList = getContentList(quota);
		if (contentList == null) {
			return;
		}

		String expr = tuple.left();
		int rightBracketPos = expr.indexOf("]");
		String materialCode = expr.substring(expr.indexOf("[") + 1,
				rightBracketPos);
		String subCode = null;
		int index_subCode = materialCode.indexOf(SUBCODE_SEP);
		if (index_subCode >= 0) {
			subCode = materialCode.substring(index_subCode + 1,
					materialCode.length());
			materialCode = materialCode.substring(0, index_subCode);
		}

		Content ct = findProperContent(contentList, materialCode, subCode);
		if (ct != null) {
			boolean calcPercent = expr.substring(1, 2).equals("+");
			ct.setCalcPercent(calcPercent);
			ct.calcNotify(ct, IMessage.MsgType.UPMSG_TYPE);

			// The rewrite check uses the found content's own code, not the typed one.
			if (needsChangeCode(ct.getCode(), subCode, ct)) {
				String str = "-";
				if (calcPercent) {
					str = "+";
				}
				String newExpr = new StringBuilder().append("%").append(str).append('[').append(ct.getCode())
						.append(SUBCODE_SEP).append(ct.getSubCode()).append("]").toString();
				updateQuotaAdjustExpr(tuple, newExpr);
			}
		} else {
			markToDel(adjust);
		}
	}

	private static void getCalcPercentDispExpr(StringBuilder sb, String expr,
			MaterialList mateList) {
		// With the material found, this shows 设置[name spec] and whether it counts toward percent;
		// otherwise the raw expression.
		int rightBracketPos = expr.indexOf("]");
		String materialCode = expr.substring(expr.indexOf("[") + 1,
				rightBracketPos);
		String subCode = null;
		int index_subCode = materialCode.indexOf(SUBCODE_SEP);
		if (index_subCode >= 0) {
			subCode = materialCode.substring(index_subCode + 1,
					materialCode.length());
			materialCode = materialCode.substring(0, index_subCode);
		}

		Material mate = mateList.searchMaterial(materialCode, subCode);
		if (mate == null) {
			sb.append(expr);
		} else {
			sb.append("设置[");
			sb.append(getMateDiscript(mate.getName(), mate.getMspec()));

			String str = "为不计入%";
			if (expr.substring(1, 2).equals("+")) {
				str = "为计入%";
			}
			sb.append(new StringBuilder().append("]").append(str).toString());
		}
	}

	/**
	 * Visible only for a quota that has a quota definition and at least one adjustment.
	 */
	public static boolean adjustVisible(Quota quota) {
		if (quota == null) {
			return false;
		}

		if (StringUtil.isEmpty(quota.getQuotaDef())|| !quota.hasAdjusts()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Walks the adjustments in order, folding consecutive replacements so "[A]|[B]" followed by
	 * "[B]|[C]2" becomes a single "[A]|[C]2". Standard, automatic, combined and non-replacement
	 * entries break the chain. Returns true when anything merged, in which case the cached
	 * adjustment display is cleared.
	 */
	public static boolean compactAdjusts(Quota quota) {
		boolean compact = false;
		QuotaAdjustList adjList = quota.getQuotaAdjustList();
		if (adjList.size() == 0) {
			return compact;
		}

		String befCode = null, afterCode = null, qty = null;
		QuotaAdjust lastQa = null;
		Iterator<QuotaAdjust> it = adjList.getAdjList().iterator();
		while (it.hasNext()) {
			QuotaAdjust qa = it.next();
			if (qa.isStdAdjust() || qa.isAutoAdjust()) {
				lastQa = null;
				befCode = afterCode = qty = null;
				continue;
			}

			String expr = qa.getAdjExpr();
			if (expr.contains(";")) {
				lastQa = null;
				befCode = afterCode = qty = null;
				continue;
			}

			int index = expr.lastIndexOf(']');
			String repQty = null;
			// A bracket at index 0 is not treated as the start of a trailing quantity.
			if (index > 0 && index < expr.length() - 1) {
				repQty = expr.substring(index + 1);
				expr = expr.substring(0, index + 1);
			}

			if (!REPLACE_MATERIAL_PATTERN.matcher(expr).matches()) {
				lastQa = null;
				befCode = afterCode = qty = null;
				continue;
			}

			String oldCode = expr.substring(1, expr.indexOf("]"));
			String newCode = expr.substring(expr.indexOf("|")+2, expr.length() - 1);

			// The codes are compared ignoring case and include any sub code as written, so "B_1"
			// does not chain with "B".
			if (afterCode == null || !afterCode.equalsIgnoreCase(oldCode)) {
				lastQa = qa;
				befCode = oldCode;
				afterCode = newCode;
				qty = repQty;
			} else {
				// 连续替换合并为一条：A→B、B→C 合并为 A→C
				String newExpr = new StringBuilder().append('[')
						.append(befCode).append("]|[").append(newCode)
						.append("]").toString();
				// A later quantity overrides an earlier one, while an earlier quantity is kept
				// when the later step has none.
				if (repQty != null) {
					qty = repQty;
				}
				if (qty != null) {
					newExpr = new StringBuilder().append(newExpr)
							.append(qty).toString();
				}

				// The first entry of the chain takes the merged expression and the current one is
				// removed; afterCode moves on, so a following "[C]|[D]" also merges into it.
				lastQa.setAdjExpr(newExpr);
				afterCode = newCode;
				it.remove();

				compact = true;
			}

		}
		
		if(compact){
			quota.setAdjustDisp(null);
		}

		return compact;
	}
}
