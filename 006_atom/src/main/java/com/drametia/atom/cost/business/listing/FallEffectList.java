/*
 * Keeps an ordered list of fall-effect adjustment expressions and applies them to a Quota's direct
 * Content children. Parts of an expression that start with [ name materials: they are parsed with
 * FallEffectAdjust.MATERIAL_EXPR, and a Content is added for each material code the quota lacks.
 * The three do methods differ in which adjustments run and whether materials are added first. Two
 * of them then rescale every + term in each Content's fall-effect expression by the summed content
 * quantity.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;

public class FallEffectList implements Cloneable {
	/**
	 * Separator between the parts of one adjustment expression; only parts starting with [ count
	 * as material parts.
	 */
	public static final String ADJUST_SPLIT = ";";
	private List<FallEffectAdjust> fallEffects = new ArrayList<>();

	public boolean isEmpty() {
		return fallEffects.isEmpty();
	}
	
	/**
	 * Null expressions are dropped; others are appended in insertion order, which is the order the
	 * do methods apply them.
	 */
	public void addFallEffect(String expr) {
		if (expr == null) {
			return;
		}
		FallEffectAdjust adjust = new FallEffectAdjust();
		fallEffects.add(adjust);
		adjust.setExpr(expr);
	}
	
	/**
	 * The type is upper-cased first. Types flagged by ConcreteAdjustUtil.is17Type count only if
	 * they contain 混凝土; other types count unless they start with ZS or QZ. Contents with no type
	 * count only when their material's RCJ type is G.
	 */
	private double getFallEffectQty(List<Content> contentList) {
		double result = 0f;
		if (contentList == null || contentList.isEmpty()) {
			return result;
		}
		
		for (Content content : contentList) {
			String cType = getContentCType(content).toUpperCase();
			if (!StringUtil.isStringEmptyOrNull(cType)) {
				if (ConcreteAdjustUtil.is17Type(cType)) {
					if (cType.contains("混凝土")) {
						result += content.getCalcQty();
					}
					continue;
				}
				if (cType.startsWith("ZS") || cType.startsWith("QZ")) {
					continue;
				}
				result += content.getCalcQty();
			} else {
				if (isGJMate(content)) {
					result += content.getCalcQty();
				}
			}
		}
		return result;
	}

	private boolean isGJMate(Content content) {
		Material material = content.getMaterial();
		if (material == null) {
			return false;
		}
		return StringUtil.sameStrIgnoreCase(material.getRCJType(), "G");
	}

	/**
	 * Handles only expressions containing a +. Each |-separated part starting with + has its
	 * number multiplied by the base quantity; other parts are copied and the separators restored.
	 * With base 10, +0.5|x becomes + and the formatted 5, then |x. A non-numeric part after +
	 * makes Double.valueOf throw NumberFormatException.
	 */
	private void anaylizeContents(List<Content> contentList) {
		if (contentList == null || contentList.isEmpty()) {
			return;
		}
		double qty = getFallEffectQty(contentList);
		for (Content content : contentList) {
			String fallExpr = content.getFallEffectExpr();
			if (fallExpr == null || fallExpr.indexOf("+") < 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			String[] exprs = fallExpr.split("\\|");
			for (int i = 0; i < exprs.length; i++) {
				String expr = exprs[i];
				if (expr.startsWith("+")) {
					String opValue = expr.substring(1);
					int qtyDec = -7;
					double value = FuncMath.roundFloatTo(Double.valueOf(opValue) * qty, qtyDec);
					sb.append("+").append(StringUtil.formatDecimalByDef(value));
				}else {
					sb.append(expr);
				}
				if (i != exprs.length - 1) {
					sb.append("|");
				}
			}
			content.setFallEffectExpr(sb.toString());
		}
	}

	/**
	 * Returns an empty string when there is no material or its CType is null, so callers can
	 * upper-case the result safely.
	 */
	private String getContentCType(Content content) {
		String rcjType = "";
		Material material = content.getMaterial();
		if (material != null) {
			return material.getCType() == null ? "" : material.getCType();
		}
		return rcjType;
	}

	public void removeFallEffect(int index) {
		if (index < 0 || index >= fallEffects.size()) {
			return;
		}
		fallEffects.remove(index);
	}

	/**
	 * Runs only adjustments without [ and adds no materials, then rescales the + terms.
	 */
	public void doFallEffect(Quota quota) throws BusinessException {
		if (quota == null || fallEffects == null || fallEffects.isEmpty()) {
			return;
		}
		for (FallEffectAdjust fea : fallEffects) {
			String expr = fea.getExpr();
			if (expr != null && expr.indexOf("[") < 0) {
				fea.doFallEffect(quota);
			}
		}
		
		List<Content> contentList = getContentList(quota);
		anaylizeContents(contentList);
	}
	
	/**
	 * Adds missing material contents first, then runs every non-null adjustment and rescales the +
	 * terms.
	 */
	public void doFallEffectDirect(Quota quota) throws BusinessException {
		if (quota == null || fallEffects == null || fallEffects.isEmpty()) {
			return;
		}
		addMaterialIfNotExist(quota);
		for (FallEffectAdjust fea : fallEffects) {
			String expr = fea.getExpr();
			if (expr == null) {
				continue;
			}
			fea.doFallEffect(quota);
		}
		
		List<Content> contentList = getContentList(quota);
		anaylizeContents(contentList);
	}
	
	/**
	 * Adds missing material contents, then runs only adjustments containing [; no rescaling
	 * follows.
	 */
	public void doAddMaterialFallEffect(Quota quota) throws BusinessException {
		if (quota == null || fallEffects == null || fallEffects.isEmpty()) {
			return;
		}
		addMaterialIfNotExist(quota);
		for (FallEffectAdjust fea : fallEffects) {
			String expr = fea.getExpr();
			if (expr != null && expr.indexOf("[") >= 0) {
				fea.doFallEffect(quota);
			}
		}
	}

	/**
	 * Example: the expression [A]x;+1 yields only [A]x. Parts come out in list order, and
	 * duplicates are kept.
	 */
	public static List<String> getMaterialExprs(List<FallEffectAdjust> fallAdjusts) {
		List<String> exprList = new ArrayList<>();
		if (fallAdjusts != null) {
			for (FallEffectAdjust fea : fallAdjusts) {
				String expression = fea.getExpr();
				if (expression == null) {
					continue;
				}
				String[] exprs = expression.split(ADJUST_SPLIT);
				for (String expr : exprs) {
					if (!expr.startsWith("[")) {
						continue;
					}
					exprList.add(expr);
				}
			}
		}
		return exprList;
	}

	/**
	 * Group 1 of the pattern is the material code, and groups 2 and 3 joined form the new
	 * content's expression. Parts that don't fully match are skipped.
	 */
	public void addMaterialIfNotExist(Quota quota) {
		if (fallEffects.isEmpty()) {
			return;
		}
		List<String> exprList = getMaterialExprs(fallEffects);
		for (String expr : exprList) {
			Matcher matcher = FallEffectAdjust.MATERIAL_EXPR.matcher(expr);
			if (matcher.matches()) {
				String materialCode = matcher.group(1);
				String addExpr = new StringBuilder(String.valueOf(matcher.group(2))).append(matcher.group(3)).toString();
				addMaterial(materialCode, quota, addExpr);
			}
		}
	}
	
	public Deque<String> getFallAdjustMaterials(){
		Deque<String> materials = new ArrayDeque<>();
		if (fallEffects == null) {
			return materials;
		}
		List<String> exprList = getMaterialExprs(fallEffects);
		for (String expr : exprList) {
			Matcher matcher = FallEffectAdjust.MATERIAL_EXPR.matcher(expr);
			if (matcher.matches()) {
				String materialCode = matcher.group(1);
				materials.add(materialCode);
			}
		}
		return materials;
	}

	public void removeAdjustsIfChanged(Quota quota) {
		
	}
	
	/**
	 * The quota's root must be a Project, or the cast throws ClassCastException. The content is
	 * attached to the quota before its material is looked up, and it starts with quantity
	 * expression 0 and tag 512.
	 */
	private Content createContent(Quota quota, String code, String expr) {
		Project project = (Project) quota.getRoot();
		MaterialList mList = project.getMaterialList();
		Content ct = new Content();
		quota.add(ct);
		UnitProject unitProj = (UnitProject) quota.getOwnerItemByClass(UnitProject.class);
		Material material = mList.getMaterial(code, null, unitProj);
		ct.setCode(material.getCode());
		ct.setMaterial(material);
		ct.setQtyExpr("0");
		ct.setFallEffectExpr(expr);
		ct.setTag(512);
		return ct;
	}

	/**
	 * Creates a content only when no existing content has this code. The list is rebuilt on every
	 * call, so a code repeated in the expressions is added only once.
	 */
	private void addMaterial(String materialCode, Quota quota, String expr) {
		List<Content> contents = getContentList(quota);
		if (contents == null || contents.isEmpty()) {
			createContent(quota, materialCode, expr);
			return;
		}
		boolean find = false;
		for (Content content : contents) {
			if (materialCode.equals(content.getCode())) {
				find = true;
				break;
			}
		}
		if (!find) {
			createContent(quota, materialCode, expr);
		}
	}

	private List<Content> getContentList(Quota quota) {
		List<Content> contentList = new ArrayList<>();
		List<BaseItem> items = quota.getChildren();
		if (items != null) {
			for (BaseItem item : items) {
				if (item instanceof Content) {
					contentList.add((Content) item);
				}
			}
		}
		return contentList;
	}
	
	@Override
	public FallEffectList clone() throws CloneNotSupportedException{
		FallEffectList list = (FallEffectList) super.clone();
		if (fallEffects != null) {
			list.fallEffects = new ArrayList<>();
			if (fallEffects.isEmpty()) {
				return list;
			}
			for (FallEffectAdjust adjust : fallEffects) {
				list.fallEffects.add(adjust.clone());
			}
		}
		return list;	
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this object.
	 */
	public List<FallEffectAdjust> getFallEffects() {
		return fallEffects;
	}
}
