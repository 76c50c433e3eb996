/*
 * Turns user inputs for a quota's automatic adjustments into QuotaAdjust entries, and reads those
 * inputs back later. Each input is clamped, compared with the base amount, and turned into a step
 * count by the model's rounding type. That count gives an expression of the form expr*count, a
 * "@"-prefixed mark recording type, input and unit, and an optional name suffix whose {d...}
 * placeholders are evaluated with the input. The new entries replace every "@"-marked entry in the
 * quota's list at the old position, and the quota and project can then be recalculated. transform
 * goes the other way and parses the marks back into inputs keyed by expression.
 */
package com.drametia.atom.cost.extend.conversion;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.adjust.model.AutoAdjustDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdjustGenerator {

	/**
	 * Placeholders in the name part look like {d*2}; the text between the braces, minus the
	 * opening brace, is evaluated with d set to the input.
	 */
	private static final String VAR_START = "{d";
	private static final String VAR_END = "}";

	/**
	 * 
	 * @description:自动换算
	 * @param quota
	 * @param autoAdjusts
	 * @param inputs
	 * @return boolean
	 */
	public static boolean addAdjustFromAutoAdjust(Quota quota, List<AutoAdjustDataModel> autoAdjusts, List<Double> inputs) {

		return addAdjustFromAutoAdjust(quota, autoAdjusts, inputs, true);
	}

	/**
	 * 
	 * @description:
	 * @param quota
	 * @param autoAdjusts
	 * @param inputs
	 * @param calc
	 *            是否执行换算并重新计算
	 * @return boolean
	 */
	public static boolean addAdjustFromAutoAdjust(Quota quota, List<AutoAdjustDataModel> autoAdjusts, List<Double> inputs, boolean calc) {
		// Inputs are matched to adjustments by index, so lists of different lengths are rejected.
		if (null == quota || null == autoAdjusts || null == inputs || autoAdjusts.isEmpty() || inputs.isEmpty() || (autoAdjusts.size() != inputs.size())) {
			return false;
		}
		if (null == quota.getOwner()){
			return false;
		}
		int size = autoAdjusts.size();
		List<QuotaAdjust> adjusts = new ArrayList<QuotaAdjust>();
		for (int i = 0; i < size; i++) {
			AutoAdjustDataModel autoAdjust = autoAdjusts.get(i);
			// A null element in inputs would fail here when it is unboxed.
			double userInput = inputs.get(i);
			//添加到自动换算表
			addAdjustFromAutoAdjust(adjusts, autoAdjust, userInput);
		}

		QuotaAdjustList list = quota.getQuotaAdjustList();
		//只查找自动调整的前半部标识定位
		int pos = list.findInsertPosition("@");
		//删除自动换算表
		list.removeAdjustsByMark("@");
		// False is returned only when there were no old automatic entries and none were generated;
		// old entries with no new ones are still removed and true is returned.
		if (pos < 0 && adjusts.isEmpty()) {
			return false;
		}
		if (!adjusts.isEmpty()) {
			list.insertAdjusts(pos, adjusts);
		}
		if (calc) {
			try {
				// A doAdjust failure is swallowed; the notifications and the project recalculation
				// below still run.
				quota.doAdjust();
			} catch (BusinessException e) {
				//doAdjust出错
			}
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
			quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			((Project) quota.getRoot()).calc();
		}
		return true;
	}

	/**
	 * 
	 * @description:添加到自动换算表
	 * @param adjusts
	 * @param autoAdjust
	 * @param userInput
	 * @return void
	 */
	public static void addAdjustFromAutoAdjust(List<QuotaAdjust> adjusts, final AutoAdjustDataModel autoAdjust, double userInput) {
		String adjExpr = genAdjustExpr(autoAdjust, userInput);
		// No entry is added when the expression is null, for example when the clamped input equals
		// the base amount.
		if (adjExpr != null) {
			QuotaAdjust qa = new QuotaAdjust(adjExpr, genMarkInfo(autoAdjust, userInput));
			qa.setQuotaNameConv(genNameConv(autoAdjust, userInput));
			adjusts.add(qa);
		}
	}

	/**
	 * @description:获取换算表达式
	 * @param autoAdjust
	 * @param userInput
	 * @return String
	 */
	private static String genAdjustExpr(AutoAdjustDataModel autoAdjust, double userInput) {
		String expr = null;
		double baseAmount = autoAdjust.getBaseAmount();
		// Clamping comes first, so the difference is measured against the clamped value.
		userInput = limitInput(autoAdjust, userInput);
		//1.查找与基价的差值
		//增加小误差限制，避免二种范围相近的换算
		double limit = 0.0000001;
		int result = Double.compare(userInput, baseAmount);
		if (Math.abs(userInput - baseAmount) <= limit) {
			result = 0;
		}
		//倍量调整,调整值>基本值
		//差量调整，调整值大于/小于都生换算内容
		if (result > 0 || (result < 0 && autoAdjust.isBelowAdjust())) {
			//得到自动调整绝对数量
			Double qty = getQty(autoAdjust.getAdjustType(), userInput - baseAmount, autoAdjust.getIncrement());
			//忽略逻辑误差
			if (qty != null && !NumberUtil.doubleIsZero(qty)) {
				//换算数量保留5位小数
				double newQty = FuncMath.roundFloatTo(qty, -5);
				// Example: expr "X", base 10, input 25, increment 5, type NC gives delta 15, count
				// 3.0, text "3.0"; the regex strips ".0", leaving "X*3".
				expr = autoAdjust.getExpr() + "*" + String.valueOf(newQty).replaceAll(".0+$", "");
			}
		}
		return expr;
	}

	/**
	 * @description:处理最大值，小值填充
	 * @param autoAdjust
	 * @param userInput
	 * @return double
	 */
	private static double limitInput(AutoAdjustDataModel autoAdjust, double userInput) {
		double input = userInput;
		// The minimum is applied before the maximum, so if the minimum exceeds the maximum the
		// maximum wins.
		if (null != autoAdjust.getMin() && input < autoAdjust.getMin()) {
			input = autoAdjust.getMin();
		}

		if (null != autoAdjust.getMax() && input > autoAdjust.getMax()) {
			input = autoAdjust.getMax();
		}
		return input;
	}

	/**
	 * @description:生成后半部标识
	 * @param autoAdjust
	 * @param userInput
	 * @return String
	 */
	private static String genNameConv(AutoAdjustDataModel autoAdjust, double userInput) {
		String result = null;
		String before = autoAdjust.getQuotaNamePartBefore();
		String after = autoAdjust.getQuotaNamePartAfter();
		//没有后半部，不处理。
		if (after == null) {
			return result;
		}
		//处理后半部
		after = genNameByParam(after, userInput);
		//如果前半部为null,则添加"@"标识"
		if (null == before || "".equals(before.trim())) {
			result = "@" + after;
		} else {
			result = before + "|" + after;
		}
		return result;
	}

	/**
	 * @description: 输入参数列表（str中出现的{d}参数)，参数列表必须为value的表达式
	 * @param paramStr
	 * @param value
	 *            赋值v1-vn
	 * @return String
	 */
	private static String genNameByParam(String paramStr, double value) {
		if (null == paramStr) {
			return "";
		}
		//没有参数，不处理
		if (paramStr.indexOf(VAR_START) < 0) {
			return paramStr;
		}
		int start = 0;
		int end = 0;
		int temp = 0;
		//处理参数列表
		StringBuffer result = new StringBuffer();
		while (temp < paramStr.length()) {
			// Example: "T{d*2}mm" with value 3 gives start 1 and end 5. "T" is copied, "d*2" is
			// evaluated as 3.0*2, and scanning resumes after "}". With no further "{d", "mm" is
			// appended.
			start = paramStr.indexOf(VAR_START, temp);
			// 已不包含{,则为后续表达式
			if (start < 0) {
				break;
			}
			end = paramStr.indexOf(VAR_END, start + 2);
			// 漏写},则为后续表达式
			if (end <= 0) {
				break;
			}
			result.append(paramStr.substring(temp, start));
			String expr = paramStr.substring(start + 1, end);
			result.append(calcExpr(expr, value));
			temp = end + 1;
		}
		result.append(paramStr.substring(temp, paramStr.length()));
		return result.toString();
	}

	/**
	 * @description:根据数量表达式计算换算工料机的数量表达式
	 * @param expr
	 * @param value
	 * @return String
	 */
	private static String calcExpr(String expr, double value) {
		// 替换变量d1-dn的值
		expr = expr.replaceAll("d", String.valueOf(value));
		CalcObj calcObj = CalcObj.getCalcObjInstance();
		// 计算要提取的数量表达式
		double result = calcObj.calc(expr, null);
		return StringUtil.formatDecimalByDef(result);
	}

	/**
	 * 得到自动换算的增量
	 * 
	 * @param type
	 * @param delta
	 * @param increment
	 * @return
	 */
	private static Double getQty(final AutoAdjustDataModel.AutoAdjustType type, double delta, final double increment) {
		if (type == null) {
			return null;
		}
		//计算之前，将完整性处理下，增加5位处理，避免大于小数位数的处理,
		double qty = FuncMath.roundFloatTo(delta, -5) / increment;
		switch (type) {
		case NC:
			return qty;
		case KSQZ:
			return Math.ceil(qty);
		case KXQZ:
			return Math.floor(qty);
		case SSWR:
			return FuncMath.roundFloatTo(qty, 0);
		case KSJY:
			return Math.ceil(qty) - 1;
		case KXJY:
			return Math.floor(qty) - 1;
		}
		// A type not handled by the switch yields null, which the caller treats as no adjustment.
		return null;
	}

	/**
	 * 对quota的自动换算信息对应的用户输入进行拼装
	 * 
	 * @param adjusts
	 * @param quota
	 */

	public static List<AutoAdjustDataModel> transform(List<AutoAdjustDataModel> adjusts, Quota quota) {
		if (null == quota || CollectionUtil.isEmpty(adjusts)) {
			return adjusts;
		}
		//1.测算，没有换算，不处理
		if (!quota.hasAdjusts()) {
			return adjusts;
		}
		//2.费用定额，将用户表达式对应输入值进行拼装
		Map<String, String> map = createCodeInputMap(quota);
		for (AutoAdjustDataModel adjust : adjusts) {
			// Models with no matching entry have their input set to null, overwriting any earlier
			// value.
			String input = map.get(adjust.getExpr());
			adjust.setInput(input);
		}
		return adjusts;
	}

	/**
	 * @description:创建表达式，输入映射map
	 * @param quota
	 * @return Map<String,String>
	 */
	private static Map<String, String> createCodeInputMap(Quota quota) {
		Map<String, String> quotaInputMap = new HashMap<String, String>();
		List<QuotaAdjust> adjList = quota.getQuotaAdjustList().getAdjList();
		for (QuotaAdjust adjust : adjList) {
			String stdName = adjust.getStdAdjName();
			//第三方传入的@也是自动换算
			if (!adjust.isAutoAdjust()) {
				continue;
			}
			// For a name in the genMarkInfo format, such as "@type=A;input=25;unit=m;", the first
			// key parses as "@type" because of the prefix, while "input" parses normally.
			String info = stdName.substring(0);
			Map<String, String> properties = genValueMap(info);
			String input = properties.get("input");
			//用户输入值为null
			if (null == input) {
				continue;
			}
			//去掉*x部分，得到纯代码
			String adjExpr = adjust.getAdjExpr().replaceAll("\\*.+", "");
			quotaInputMap.put(adjExpr, input);

		}
		return quotaInputMap;
	}

	/**
	 * @description:转为map结构
	 * @param info
	 * @return Map<String,String>
	 */
	private static Map<String, String> genValueMap(String info) {
		Map<String, String> map = new HashMap<String, String>();
		for (String value : info.split(";")) {
			// Segments without "=" are skipped; in "a=b=c" only "b" is kept as the value.
			String[] items = value.split("=");
			if (items.length < 2) {
				continue;
			}
			map.put(items[0], items[1]);
		}
		return map;
	}

	/**
	 * 得到自动换算的标识
	 * 
	 * @param autoAdjust
	 * @param userInput
	 * @return
	 */
	private static String genMarkInfo(final AutoAdjustDataModel autoAdjust, double userInput) {
		String str = StringUtil.formatDecimalByDef(userInput);
		StringBuilder sb = new StringBuilder();
		sb.append("type").append("=").append(autoAdjust.getName()).append(";");
		sb.append("input").append("=").append(str).append(";");
		sb.append("unit").append("=").append(autoAdjust.getUnit()).append(";");
		//添加@标记
		return "@" + sb.toString();
	}
}
