/*
 * Changes one property of a material over a caller-chosen apply range and can undo the change. The
 * constructor saves the material's apply range, the old property value, and the material sources
 * of the material and of materials owning a Content that observes it. execute passes the new value
 * to the handler's modifyRangeUpUnitPrjMate. undo passes the old value the same way, rolls back
 * the apply range, recalculates the current item and restores the sources. The material the
 * handler returns replaces the held one, so undo acts on what the last execute returned.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyMatePropUpUnitPrjCommand extends UndoableCommand {
	private Material material;
	private BaseItem curItem;
	private String origExpectValue;
	private String changedExpectValue;
	private String prop;
	private Tuples<Material, MateSource> origMateSrcTuple;
	private ModifyContentHandler handler;
	private boolean changeBCPContent;
	/**
	 * Captured once in the constructor, so every undo, even after a redo, rolls back to the range
	 * the material had when the command was built.
	 */
	private Set<String> orgApplyRange;
	private Map<String, String> proMap = new HashMap<>();
	/**
	 * 作用范围
	 */
	private ApplyRange range;

	public void setAppToBCP(boolean appToBCP) {
		this.changeBCPContent = appToBCP;
	}

	public ModifyMatePropUpUnitPrjCommand(BaseItem curItem, Material newMate, String prop, String expectValue,
			ApplyRange range) {
		this.curItem = curItem;
		this.material = newMate;
		this.prop = prop;
		this.range = range;
		handler = new ModifyContentHandler();
		// Read before backupExpectValue and backupMateSrc, and all three run before any execute.
		orgApplyRange = handler.getMateHandler().cloneApplyRange(material);
		backupExpectValue(prop, expectValue);
		backupMateSrc(prop);

		proMap.put("mc", "名称");
		proMap.put("gg", "规格");
		proMap.put("dw", "单位");
		proMap.put("rcj", "类型");
		proMap.put("gf", "供方");
	}

	private void backupMateSrc(String prop) {
		origMateSrcTuple = Tuples.create();
		origMateSrcTuple.add(material, material.getMateSrc());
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
		if ("rcj".equals(prop)) {
			// The type is kept as the raw value from getRCJType and is handed back to the handler
			// as-is on undo.
			origExpectValue = material.getRCJType();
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
		}
		changedExpectValue = expectValue;
	}

	@Override
	public Result execute() {
		if (curItem == null || material == null) {
			return Result.fail("材料不存在，修改失败！");
		}

		MaterialConfig config = new MaterialConfig();
		config.setApplyToBCP(changeBCPContent);
		config.setMate(material);
		config.setCostItem((CostItem) curItem);
		config.setProp(prop);
		config.setValue(changedExpectValue);
		config.setRange(range);
		material = handler.getMateHandler().modifyRangeUpUnitPrjMate(config);
		return Result.ok();
	}

	@Override
	public String getDescription() {
		// Only the five keys in proMap get a label, and the old value is always printed, so a null
		// one shows as "null".
		return String.format("修改材料%s【%s】->【%s】", proMap.get(prop), origExpectValue, changedExpectValue);
	}

	@Override
	public Result undo() {
		if (curItem == null || material == null) {
			return Result.fail("材料不存在，修改失败！");
		}
		MaterialConfig config = new MaterialConfig();
		config.setApplyToBCP(changeBCPContent);
		config.setMate(material);
		config.setCostItem((CostItem) curItem);
		config.setProp(prop);
		config.setValue(origExpectValue);
		config.setRange(range);
		material = handler.getMateHandler().modifyRangeUpUnitPrjMate(config);
		// The steps run in this order: revert the property, roll back the range on the material
		// the handler returned, recalculate, and restore the material sources last.
		handler.getMateHandler().rollBackApplyRange(material, orgApplyRange);
		calcNotify();
		setMateSrc();
		return Result.ok();
	}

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

	/**
	 * Only a CostItem is notified; it sends an upward and then a downward calculation message to
	 * itself.
	 */
	private void calcNotify() {
		if (curItem instanceof CostItem) {
			CostItem item = (CostItem) curItem;
			item.calcNotify(item, IMessage.MsgType.UPMSG_TYPE);
			item.calcNotify(item, IMessage.MsgType.DOWNMSG_TYPE);
		}
	}

}
