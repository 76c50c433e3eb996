/*
 * Turns compact adjustment expressions into readable text for display. translate splits the input
 * on a delimiter and passes each part to translateExpr, which picks a rendering from the part's
 * first character. Bracketed material codes are resolved through the material service, and
 * quota-definition codes through QuotaDefSingleton. Parts that no case handles come back
 * unchanged.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StdAdjTranslator {
	private IMaterialService materialService;
	/**
	 * Captures the text between one pair of square brackets that contains no nested brackets.
	 */
	private static final Pattern MATERIAL_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
	
	public StdAdjTranslator(){
		materialService = ServiceFactory.createService(IMaterialService.class);
	}
	
	/**
	 * The delimiter goes to String.split, so it is read as a regular expression, and null keeps
	 * the whole expression as one part; for example "R*1.1,C*1.2" with "," becomes
	 * "人工*1.1,材料*1.2".
	 */
	public String translate(String expr,String delimiter) {
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return expr;
		}
		String[] adjExprs = null ;
		if(delimiter==null){
			adjExprs = new String[]{expr};
		}else {
			adjExprs = expr.split(delimiter);
		}
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < adjExprs.length; index++) {
			if (index != 0) {
				sb.append(delimiter);
			}
			sb.append(translateExpr(adjExprs[index]));
		}
		return sb.toString();
	}

	private String translateExpr(String adjExpr) {
		// Matching uses the uppercased copy, so results built from it are uppercase too, while
		// unmatched parts return in their original case.
		String expr = adjExpr.toUpperCase();
		if (StringUtil.isEmpty(expr)) {
			return adjExpr;
		}
		char first = expr.charAt(0);
		String dispExpr = null;
		switch (first) {
		case '+':
		case '-':
			int lefrBrack = expr.indexOf('[');
			int rightBrack = expr.indexOf(']');
			rightBrack = rightBrack < 0 ? expr.length() : rightBrack;
			String exp = expr.substring(lefrBrack + 1, rightBrack);

			// For "+[X]2", exp is "X", and a non-empty definition name D yields "+[D]2".
			String qDef = QuotaDefSingleton.getQuotaDBName(exp);
			if (StringUtil.isEmpty(qDef)) {
				dispExpr = exp;
			} else {
				// Math.min keeps the tail start inside the string when no closing bracket was
				// found and rightBrack equals the length.
				dispExpr = String.format("%c[%s]%s", first, qDef, expr.substring(Math.min(rightBrack + 1, expr.length())));
			}
			break;
		case '*':
			dispExpr = "定额*" + expr.substring(1);
			// \Q...\E makes the brackets literal, so each "[Z]" is replaced.
			dispExpr = dispExpr.replaceAll("\\Q[Z]\\E", "包含主材");
			break;
		case '[':
			dispExpr = describeMaterial(expr);
			break;
		case 'R':
			dispExpr = "人工" + expr.substring(1);
			break;
		case 'C':
			dispExpr = "材料" + expr.substring(1);
			break;
		case 'J':
			dispExpr = "机械" + expr.substring(1);
			break;
		default:
			break;
		}
		return dispExpr == null ? adjExpr : dispExpr;
	}

	private String describeMaterial(String expr) {
		String dispExpr = null;
		Matcher matcher = MATERIAL_PATTERN.matcher(expr);
		boolean result = matcher.find();
		if (result) {
			// appendReplacement copies the text before each match plus its replacement, and
			// appendTail adds whatever follows the last match.
			StringBuffer sb = new StringBuffer(expr.length() * 2);
			do {
				String code = matcher.group(1);
				// replace each bracketed material code with its description
				matcher.appendReplacement(sb, "[" + getMaterialDescription(code) + "]");
				result = matcher.find();
			} while (result);
			matcher.appendTail(sb);
			dispExpr = sb.toString();
		}else {
			dispExpr = expr;
		}
		// Example: "[A]|[B]5" becomes "[descA]替换为[descB] 用量设为5".
		if(dispExpr.indexOf("|") >= 0){
			dispExpr = dispExpr.replace("|", "替换为");
			dispExpr = dispExpr.replaceAll( "\\](\\d+)","] 用量设为$1" );
		}
		return dispExpr;
	}

	private String getMaterialDescription(String code) {
		// Only the first returned material is used; when there is none, the code itself is shown.
		List<MaterialDataModel> list = materialService.queryMaterialsByCode(code, MateDestUtil.current('A'));
		if (list == null || list.isEmpty()) {
			return code;
		} else {
			MaterialDataModel model = list.get(0);
			String spec = model.getSpec();
			if (StringUtil.isStringEmptyOrNull(spec)) {
				return model.getName();
			}else {
				// Name and spec are joined by one space; with no spec only the name is returned.
				return new StringBuilder(String.valueOf(model.getName())).append(" ").append(model.getSpec()).toString();
			}
		}
	}
}
