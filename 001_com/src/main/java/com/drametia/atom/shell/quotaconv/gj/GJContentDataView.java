/*
 * Grid data viewer for the Content rows of a component quota, letting the user edit each row's
 * material name, spec, unit, RCJ type, market price and quantity. A material property edit first
 * records the old value in the caller's mateModifyHistory. It then clones the row's material with
 * its children the first time that material is touched, applies the change to the clone through
 * ModifyMaterialHandler, and puts the clone on the row and into addMaterials. Each accepted edit
 * then recalculates the owning ComponentQuota with the project's parameters and calls
 * performRefresh on every registered observer. Reads map column names to content or material
 * values, and the price and total columns switch on the project's is17JYJSCostQuota flag.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.util.grid.dataviewer.ExpressionInputUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 高价拆分后组成含量编辑器
 * 
 */
public class GJContentDataView extends EasyDataViewer {
	/** 材料属性编辑规则校验 */
	private ModifyMaterialHandler modifyMateHandler = new ModifyMaterialHandler();

	/** 所在预算项 */
	private CostItem applyItem;

	/** 要修改的属性历史备份 */
	private Map<Material, Tuples<String, String>> mateModifyHistory;

	/** 变更过的材料 */
	private List<Material> addMaterials;

	/** 要刷新的控件 */
	private List<IRefreshable> refreshObserver;

	/** 原始的高价拆分材料 */
	private Material originalGJMate;

	/**
	 * Clones materials with their children, while modifyMateHandler checks input values and
	 * applies property changes.
	 */
	private ModifyMaterialHandler mateHandler;

	/**
	 * Clones made by this viewer; a material already in this list is edited in place on later
	 * edits instead of being cloned again.
	 */
	private List<Material> tempSubMates = new ArrayList<>();

	/**
	 * Does nothing when no observers were given; otherwise refreshes each one in list order.
	 */
	private void refresObserver() {
		if (CollectionUtil.isEmpty(refreshObserver)) {
			return;
		}
		for (IRefreshable observer : refreshObserver) {
			observer.performRefresh();
		}
	}

	public void setOriginalMate(Material gjMate) {
		this.originalGJMate = gjMate;
	}

	/**
	 * The history map and both lists are kept by reference, so entries added here are visible to
	 * whoever passed them in.
	 */
	public GJContentDataView(CostItem applyItem,
			Map<Material, Tuples<String, String>> mateModifyHistory,
			List<Material> addMaterials, List<IRefreshable> refreshObserver) {
		this.applyItem = applyItem;
		this.mateModifyHistory = mateModifyHistory;
		this.addMaterials = addMaterials;
		this.refreshObserver = refreshObserver;
		mateHandler = new ModifyMaterialHandler();
	}

	/**
	 * Returns the material to change: on first touch, a clone of mate that is already swapped onto
	 * cont; otherwise mate itself. The property is then set only on that returned object.
	 */
	private Material modifyMate(Content cont, Material mate, String prop,
			String value) {
		if (!tempSubMates.contains(mate)) {
			mate = mateHandler.cloneMaterialWithChildren(mate);
			tempSubMates.add(mate);
			cont.changeMaterial(mate);
		}
		modifyMateHandler.doModifyMateProp(mate, prop, value);
		return mate;
	}

	/**
	 * 备份材料的属性
	 * 
	 * @param mate
	 * @param prop mc/gg/dw/rcj/jg
	 * @param oldValue
	 */
	private void backupMateProp(Material mate, String prop, String oldValue) {
		// Creates the history entry for a material on its first backup. Prop keys are compared
		// ignoring case, and only the first old value per prop is kept, so after editing a price
		// from 10 to 12 and then to 15, the history still holds 10.
		Tuples<String, String> tuples = mateModifyHistory.get(mate);
		if (tuples == null) {
			tuples = new Tuples<>();
			mateModifyHistory.put(mate, tuples);
		}
		for (Tuple<String, String> tuple : tuples) {
			if (tuple.left().equalsIgnoreCase(prop)) {
				return;
			}
		}
		tuples.add(prop, oldValue);
	}

	/**
	 * Returns TABLE after any accepted edit so the grid redraws, and NONE when the input is
	 * ignored.
	 */
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName,
			Object element) {
		Content content = (Content) obj;
		Material mate = content.getMaterial();
		/** 零星材 */
		ComponentQuota comQuota = content
				.getOwnerByClass(ComponentQuota.class);
		Project project = (Project) applyItem.getRoot();
		IProjectParam projParam = project.getProjectParam();

		// Rows without a material, and values rejected by ModifyMaterialHandler.checkValue, are
		// left unchanged.
		if (mate == null) {
			return RefreshType.NONE;
		}
		if (!modifyMateHandler.checkValue(obj, element, fieldName)) {
			return RefreshType.NONE;
		}
		// The display code is not editable here.
		if ("dispCode".equalsIgnoreCase(fieldName)) {
			return RefreshType.NONE;
		} else if ("name".equalsIgnoreCase(fieldName)) {
			backupMateProp(mate, "mc", mate.getName());
			Material newMate = modifyMate(content, mate, "mc",
					String.valueOf(element));
			setMaterial(content, mate, newMate);
			afterModifyProp(comQuota, projParam);
			return RefreshType.TABLE;
		} else if ("mspec".equalsIgnoreCase(fieldName)) {
			backupMateProp(mate, "gg", mate.getMspec());
			Material newMate = modifyMate(content, mate, "gg",
					String.valueOf(element));
			setMaterial(content, mate, newMate);
			afterModifyProp(comQuota, projParam);
			return RefreshType.TABLE;
		} else if ("calcUnit".equalsIgnoreCase(fieldName)) {
			backupMateProp(mate, "dw", mate.getCalcUnit());
			Material newMate = modifyMate(content, mate, "dw",
					String.valueOf(element));
			setMaterial(content, mate, newMate);
			afterModifyProp(comQuota, projParam);
			return RefreshType.TABLE;
		} else if ("marketPrice".equalsIgnoreCase(fieldName)) {
			// Empty or non-numeric price text is dropped before any backup or clone happens.
			if (element == null || "".equals(String.valueOf(element))) {
				return RefreshType.NONE;
			}
			String strPrice = String.valueOf(element);
			if (!NumberUtil.isDouble(strPrice)) {
				return RefreshType.NONE;
			}
			setMarketPrice(content, mate, comQuota, projParam, strPrice);
			return RefreshType.TABLE;
		} else if ("RCJType".equalsIgnoreCase(fieldName)) {
			backupMateProp(mate, "rcj", mate.getRCJType());
			Material newMate = modifyMate(content, mate, "rcj",
					String.valueOf(element));
			setMaterial(content, mate, newMate);
			afterModifyProp(comQuota, projParam);
			return RefreshType.TABLE;
		} else if ("qty".equalsIgnoreCase(fieldName)) {
			// A Double equal to the current calculated quantity, or a String equal to the current
			// expression, counts as no change. A new Double is passed through
			// FormatUtil.roundDecimal with 6 before being stored as the expression.
			if (element == null || "".equals(String.valueOf(element))) {
				return RefreshType.NONE;
			}
			if (element instanceof Double) {
				if ((double) element == content.getCalcQty()) {
					return RefreshType.NONE;
				}
				content.setQtyExpr(FormatUtil.roundDecimal((Double) element, 6));
			} else if (element instanceof String) {
				String input = (String) element;
				if (input.equals(content.getCalcQtyExp())) {
					return RefreshType.NONE;
				}
				// Text that ExpressionInputUtil rejects is dropped without touching the content.
				if (!ExpressionInputUtil.isExpok(input)) {
					return RefreshType.NONE;
				}
				content.setQtyExpr(input);
			} else {
				return RefreshType.NONE;
			}
			afterModifyProp(comQuota, projParam);
			return RefreshType.TABLE;
		}
		// Any other column falls through to the EasyDataViewer handling.
		return super.setFieldValue(obj, fieldName, element);
	}

	/**
	 * When is17JYJSCostQuota is set, the typed value is the bT price. The stored market price is
	 * derived from it with the material's zzs rate, and the typed value is also written to the
	 * clone's bTMarketPrice.
	 */
	private void setMarketPrice(Content content, Material mate,
			ComponentQuota comQuota, IProjectParam projParam, String strPrice) {
		String marketPrice = strPrice;
		Project project = (Project) applyItem.getRoot();
		boolean isJYJSF = project.is17JYJSCostQuota();
		if (!checkValue(isJYJSF, mate, strPrice)) {
			return;
		}
		if (isJYJSF) {
			marketPrice = getMarketPriceByB(strPrice, mate.getZzsRate());
		}
		// The backup records the previous market price, even when the user typed a bT price.
		backupMateProp(mate, "jg", String.valueOf(mate.getMarketPrice()));
		Material newMate = modifyMate(content, mate, "jg", marketPrice);
		if (isJYJSF) {
			newMate.setbTMarketPrice(Double.valueOf(strPrice));
		}
		setMaterial(content, mate, newMate);
		afterModifyProp(comQuota, projParam);
	}

	/**
	 * 
	 * @param isJYJSF
	 * @param mate
	 * @param value
	 * @return true:可以修改，false:不需要修改或数据不合法
	 */
	private boolean checkValue(boolean isJYJSF, Material mate, String value) {
		// Compares against the bT price or the market price depending on isJYJSF. For example, a
		// current price of 12.5 and input "12.50" parse as equal, so the result is false and
		// nothing changes; unparsable text also gives false.
		double price = 0.0;
		if (isJYJSF) {
			price = mate.getbTMarketPrice();
		} else {
			price = mate.getMarketPrice();
		}
		try {
			Double tPrice = Double.valueOf(value);
			return Double.compare(price, tPrice) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * zzs is used as a percentage: value "100" with zzs 13 gives 100 * 1.13 = 113, which is then
	 * rounded by FuncMath.roundFloatTo with -5 and formatted as a string.
	 */
	private String getMarketPriceByB(String value, double zzs) {
		Double dValue = Double.valueOf(value);
		if (dValue == null) {
			return "0";
		}
		double fsRate = 1 + zzs / 100;
		return StringUtil.formatDecimalByDef(FuncMath
				.roundFloatTo(dValue * fsRate, -5));
	}

	/**
	 * Recalculation runs before the refresh so that observers redraw from the recalculated values.
	 */
	private void afterModifyProp(ComponentQuota comQuota,
			IProjectParam projParam) {
		comQuota.calc(projParam);
		refresObserver();
	}

	/**
	 * 设置材料，只有另一个材料才能设置入Input
	 * 
	 * @param content
	 * @param mate
	 * @param newMate
	 */
	private void setMaterial(Content content, Material mate, Material newMate) {
		// This is an identity check: only a newly cloned material is set on the row and appended
		// to addMaterials, at most once. The content is notified either way.
		if (mate != newMate) {
			content.setMaterial(newMate);
			if (!addMaterials.contains(newMate)) {
				addMaterials.add(newMate);
			}
		}

		content.calcNotify(content, IMessage.MsgType.UPMSG_TYPE);
	}

	/**
	 * Returns null for rows without a material.
	 */
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		Content content = (Content) obj;
		Material mate = content.getMaterial();
		if (mate == null) {
			return null;
		}
		Project project = (Project) applyItem.getRoot();
		if ("dispCode".equalsIgnoreCase(fieldName)) {
			return content.getDispCode();
		} else if ("name".equalsIgnoreCase(fieldName)) {
			Material material = content.getMaterial();
			String tagID = material.getTagID();
			// A non-empty tagID is prefixed to the content name with no separator, e.g. tag "A"
			// and name "Steel" give "ASteel".
			if (StringUtil.isStringEmptyOrNull(tagID) == false) {
				return new StringBuilder(tagID).append(content.getName()).toString();
			} else {
				return content.getName();
			}

		} else if ("namespec".equalsIgnoreCase(fieldName)) {
			// Name and spec are separated by one space; a null spec leaves a trailing space.
			StringBuilder sb = new StringBuilder();
			sb.append(content.getName()).append(" ");
			sb.append(mate.getMspec() == null ? "" : mate.getMspec());
			return sb.toString();
		} else if ("mspec".equalsIgnoreCase(fieldName)) {
			return mate.getMspec();
		} else if ("calcUnit".equalsIgnoreCase(fieldName)) {
			return mate.getCalcUnit();
		} else if ("marketPrice".equalsIgnoreCase(fieldName)) {
			// Price and total columns show the bT values when is17JYJSCostQuota is set, matching
			// how setMarketPrice reads its input.
			if (project.is17JYJSCostQuota()) {
				return content.getBTMarketPrice();
			} else {
				return content.getMarketPrice();
			}
		} else if ("qty".equalsIgnoreCase(fieldName)) {
			return content.getCalcQtyExp();
		} else if ("allQty".equalsIgnoreCase(fieldName)) {
			return content.getCalcAllQty();
		} else if ("mateProvName".equalsIgnoreCase(fieldName)) {
			return mate.getMateProvName();
		} else if ("RCJType".equalsIgnoreCase(fieldName)) {
			// The stored type code is shown as text through MaterialTypeUtil.
			return MaterialTypeUtil.getTypeText(mate.getRCJType());
		} else if ("total".equalsIgnoreCase(fieldName)) {
			if (project.is17JYJSCostQuota()) {
				return content.getBtTotal();
			} else {
				return content.getTotal();
			}
		} else if ("priceSource".equalsIgnoreCase(fieldName)) {
			Material material = content.getMaterial();
			if (material == null)
				return "";
			return material.getPriceSource();
		}
		return super.getFieldValue(obj, fieldName);
	}

}
