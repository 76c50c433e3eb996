/*
 * Changes one property of a material across the whole project and can undo the change. The
 * constructor saves the property's old value as text. It also saves the material source of the
 * material and of every material owning a Content that observes it, plus the material's source,
 * code and prices. execute passes the new value to the material handler in a MaterialConfig with
 * ApplyRange.PROJECT. undo passes the old value the same way and then writes the saved state back.
 * The material the handler returns replaces the held one each time, so undo and getMaterial act on
 * the result of the latest call.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 修改项目范围材料属性命令
 */
public class ModifyMatePropInPrjCommand extends UndoableCommand {

	private Material material;
	private BaseItem curItem;
	private String origExpectValue;
	private String changedExpectValue;
	private String prop;
	private Tuples<Material, MateSource> origMateSrcTuple;
	private ModifyContentHandler contentHandler;
	private boolean changeBCPContent;
	/**
	 * Apply range of the material as it was just before the latest execute; undo writes it
	 * straight back onto the material.
	 */
	private Set<String> orgApplyRange;
	/**
	 * Maps each property key that backupExpectValue knows to its label for getDescription; a key
	 * not listed here formats as "null".
	 */
	private Map<String, String> proMap = new HashMap<>();
	/**
	 * Source, code and prices are read from the material at construction, before any execute, and
	 * undo writes them back last.
	 */
	private String mateSource;
	private String monCode;
	private double monPrice = 0;
	private double afterTaxPrice = 0;
	private double beforeTaxPrice = 0;

	public void setAppToBCP(boolean appToBCP) {
		this.changeBCPContent = appToBCP;
	}

	public ModifyMatePropInPrjCommand(BaseItem curItem, Material newMate, String prop, String expectValue) {
		this.curItem = curItem;
		this.material = newMate;
		this.prop = prop;
		contentHandler = new ModifyContentHandler();
		// Both backups run in the constructor, so they capture the material as it is when the
		// command is built, not as it is at execute time.
		backupExpectValue(prop, expectValue);
		backupMateSrc(prop);
		mateSource = newMate.getSource();
		monCode = newMate.getMonCode();
		monPrice = newMate.getMonPrice();
		afterTaxPrice = newMate.getAfterTaxPrice();
		beforeTaxPrice = newMate.getBeforeTaxPrice();

		proMap.put("mc", "名称");
		proMap.put("gg", "规格");
		proMap.put("dw", "单位");
		proMap.put("rcj", "类型");
		proMap.put("gf", "供方");
		proMap.put("jg", "单价");
		proMap.put("jgWasteRate", "甲供损耗率");
		proMap.put("notCalcJGWaste", "损耗不计入甲供");
		proMap.put("material.brand.tradeMark", "品牌");
		proMap.put("material.brand.factory", "厂家");
	}

	private void backupMateSrc(String prop) {
		origMateSrcTuple = Tuples.create();
		// The material itself is recorded along with each material that owns a Content observing
		// it, so undo can reset the sources of those owners as well.
		origMateSrcTuple.add(material, material.getMateSrc());
		// 查找可能有关联的含量，记录旧的材料来源
		List<Content> contents = TypeCastUtil.filterAndCastToType(material.getObserverList(), Content.class);
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}
		for (Content content : contents) {
			if (content.getOwner() instanceof Material) {
				Material mateOwn = (Material) content.getOwner();
				origMateSrcTuple.add(mateOwn, mateOwn.getMateSrc());
			}
		}
	}

	private void backupExpectValue(String prop, String expectValue) {
		Brand brand = material.getBrand();
		// For the type property the old value is stored as type text from MaterialTypeUtil, not as
		// the raw type.
		if ("rcj".equals(prop)) {
			origExpectValue = MaterialTypeUtil.getTypeText(material.getRCJType());
			changedExpectValue = expectValue;
			return;
		} else if ("gf".equals(prop)) {
			origExpectValue = material.getMateProvName();
		} else if ("mc".equals(prop)) {
			origExpectValue = material.getName();
		} else if ("gg".equals(prop)) {
			origExpectValue = material.getMspec();
		} else if ("dw".equals(prop)) {
			origExpectValue = material.getCalcUnit();
		} else if ("jg".equals(prop)) {
			// Price and waste rate are turned into strings because MaterialConfig.setValue
			// receives every value as a String.
			origExpectValue = StringUtil.formatDecimalByDef(material.getMarketPrice());
		} else if ("jgWasteRate".equals(prop)) {
			origExpectValue = StringUtil.formatDoubleValue(material.getJgWasteRate());
		} else if ("notCalcJGWaste".equals(prop)) {
			origExpectValue = String.valueOf(material.isNotCalcJGWaste());
		} else if ("material.brand.tradeMark".equals(prop)) {
			// With no brand the old value stays null, which makes getDescription use the "set to"
			// form instead of "old -> new".
			if (brand != null) {
				origExpectValue = brand.getTradeMark();
			}
		} else if ("material.brand.factory".equals(prop)) {
			if (brand != null) {
				origExpectValue = brand.getFactory();
			}
		}
		changedExpectValue = expectValue;
	}

	@Override
	public Result execute() {
		if (curItem == null || material == null) {
			return Result.fail("材料不存在，修改失败！");
		}
		// Taken inside execute, so a redo captures the range again from whatever state the
		// previous undo left.
		orgApplyRange = contentHandler.getMateHandler().cloneApplyRange(material);

		MaterialConfig config = new MaterialConfig();
		config.setMate(material);
		config.setCostItem((CostItem) curItem);
		config.setRange(ApplyRange.PROJECT);
		config.setProp(prop);
		config.setValue(changedExpectValue);
		config.setApplyToBCP(changeBCPContent);
		// The handler returns the material to keep working with; storing it here makes undo target
		// that material.
		material = contentHandler.getMateHandler().modifyRangeProjectMate(config);

		return Result.ok();
	}

	@Override
	public String getDescription() {
		if ("notCalcJGWaste".equals(prop)) {
			String org = "是";
			String change = "否";
			// Boolean.valueOf is true only for "true" in any letter case, so a change to "true"
			// reads 否->是 and any other value reads 是->否, whatever the stored old value.
			if (Boolean.valueOf(changedExpectValue)) {
				org = "否";
				change = "是";
			}
			return String.format("修改材料%s【%s】->【%s】", proMap.get(prop), org, change);
		}
		if (origExpectValue == null) {
			return String.format("修改材料%s为【%s】", proMap.get(prop), changedExpectValue);
		}
		return String.format("修改材料%s【%s】->【%s】", proMap.get(prop), origExpectValue, changedExpectValue);
	}

	@Override
	public Result undo() {
		if (curItem == null || material == null) {
			return Result.fail("材料不存在，修改失败！");
		}
		MaterialConfig config = new MaterialConfig();
		config.setMate(material);
		config.setCostItem((CostItem) curItem);
		config.setRange(ApplyRange.PROJECT);
		config.setProp(prop);
		config.setValue(origExpectValue);
		config.setApplyToBCP(changeBCPContent);
		material = contentHandler.getMateHandler().modifyRangeProjectMate(config);

		// After the handler has reverted the property, the sources are restored first, then the
		// apply range, code, prices and source from the snapshots.
		setMateSrc();
		material.setApplyRange(orgApplyRange);
		material.setMonCode(monCode);
		material.setMonPrice(monPrice);
		material.setAfterTaxPrice(afterTaxPrice);
		material.setBeforeTaxPrice(beforeTaxPrice);
		material.setSource(mateSource);
		return Result.ok();
	}

	/**
	 * Does nothing when no pairs were recorded; otherwise sets each recorded material back to its
	 * saved source.
	 */
	private void setMateSrc() {
		if (origMateSrcTuple.isEmpty()) {
			return;
		}

		Iterator<Tuple<Material, MateSource>> iterator = origMateSrcTuple.iterator();
		while (iterator.hasNext()) {
			Tuple<Material, MateSource> tuple = iterator.next();
			tuple.left().setMateSrc(tuple.right());
		}

	}

	public Material getMaterial() {
		return this.material;
	}
}
