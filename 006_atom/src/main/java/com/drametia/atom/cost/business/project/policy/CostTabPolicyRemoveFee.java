/*
 * Deletes one fee line, named by the inherited fee code, from a cost table, and can put it back
 * later. Deletable lines are first stored as JSON in the table's remove-fee map under their code,
 * together with their child lines and the code of the line that followed them. The line and its
 * children are then removed and the table is renumbered. Undo rebuilds the lines from that JSON at
 * the recorded position and clears the map entry. A line that may not be deleted is instead kept,
 * with its base expression emptied and its rate set to 0.
 */
package com.drametia.atom.cost.business.project.policy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObjectUtil;

/**
 * @ClassName: CostTabPolicyRemoveFee
 * @Description: 删除费用的规则
 */
public class CostTabPolicyRemoveFee extends CostTabPolicy {
    private String name;

    @Override
    public void applyToCostTab(CostTab costTab, boolean undo) {
        if (undo) {
            restoreCostTab(costTab);
            return;
        }
        applyToCostTab(costTab);
    }

    private void restoreCostTab(CostTab costTab) {
        // Nothing is restored when the table holds no backup for this fee code, for example if the
        // line was only blanked rather than deleted.
        Map<String, String> removeItems = costTab.getRemoveFeeItems();
        if (removeItems == null) { return; }
        String feeCode = getFeeCode();
        String value = removeItems.get(feeCode);
        if (StringUtil.isStringEmptyOrNull(value)) { return; }
        JSONObject object = JSONObject.parseObject(value);
        createCalcCostItem(costTab, object);
        costTab.delRemoveFeeItem(feeCode);
    }

    private void createCalcCostItem(CostTab costTab, JSONObject object) {
        CalcCostItem cItem = createBaseCalcItem(costTab, object);
        // The position comes from the recorded `insertBefore` code.
        int inserIndex = getInserIndex(costTab, object.getString("insertBefore"));
        // A negative index falls back to the count of calc items, which places the line after
        // them.
        if (inserIndex < 0) {
            inserIndex = costTab.getChildItemCount(CalcCostItem.class);
        }
        costTab.insert(inserIndex, cItem);
        Object objArray = JSONObjectUtil.get(object, "items");
        if (objArray instanceof JSONArray) {
            JSONArray array = (JSONArray) objArray;
            // Saved children go in directly after the parent, in their stored order, at
            // `inserIndex + i + 1`.
            for (int i = 0; i < array.size(); i++) {
                JSONObject itemObject = array.getJSONObject(i);
                CalcCostItem calcItem = createBaseCalcItem(costTab, itemObject);
                costTab.insert(inserIndex + i + 1, calcItem);
            }
        }
        // Renumbering runs after the parent and children are back in place.
        FlatCostTabReOderSnoUtil.reOrderTab((FlatCostTab) costTab, (FlatCalcCostItem) cItem, false);
    }

    /**
     * Fields are read back under the same JSON keys that `genBackupData` writes. Missing numbers
     * come back as 0 through `getDoubleValue` / `getIntValue`.
     */
    private CalcCostItem createBaseCalcItem(CostTab costTab, JSONObject object) {
        CalcCostItem cItem = costTab.createCalcCostItem();
        cItem.setSno(object.getString("sno"));
        cItem.setCode(object.getString("feeCode"));
        cItem.setName(object.getString("name"));
        cItem.setUnits(object.getString("units"));
        cItem.setDefaultRate(object.getDoubleValue("defRate"));
        cItem.setRate(object.getDoubleValue("rate"));
        cItem.setBaseExpression(object.getString("baseExpr"));
        if (cItem instanceof FlatCalcCostItem) {
            ((FlatCalcCostItem) cItem).setLevel(object.getIntValue("level"));
        }
        return cItem;
    }

    private int getInserIndex(CostTab costTab, String code) {
        CalcCostItem tmpItem = getCostTabItemByCode(costTab, code);
        return costTab.indexOf(tmpItem);
    }

    /**
     * @Title: applyToCostTab
     * @Description: 应用到费用表
     */
    private void applyToCostTab(CostTab costTab) {
        CalcCostItem cItem = getCostTabItemByCode(costTab, getFeeCode());
        if (cItem == null) { return; }
        if (CostTabPolicyAdjustStrategy.canDelCostTabItem(cItem)) {
            // The backup must exist before `deleteChildren` runs, because that method appends the
            // children array to this entry. It also rewrites older backups that point at this
            // line.
            backupFee(costTab, cItem);
            // 备份并删除子项
            deleteChildren(costTab, cItem);
            // Renumbering excludes the line while it is still in the table, before the actual
            // delete.
            FlatCostTabReOderSnoUtil.reOrderTabExclude((FlatCostTab) costTab, (FlatCalcCostItem) cItem, false);
            costTab.delete(cItem);
        } else {
            cItem.setBaseExpression("");
            cItem.setRate(0);
        }
    }

    private void deleteChildren(CostTab costTab, CalcCostItem cItem) {
        if (!(cItem instanceof FlatCalcCostItem)) { return; }
        FlatCalcCostItem calcCostItem = (FlatCalcCostItem) cItem;
        List<BaseItem> children = calcCostItem.getChildren();
        if (CollectionUtil.isEmpty(children)) { return; }
        JSONArray array = new JSONArray();
        for (BaseItem baseItem : children) {
            if (baseItem instanceof CalcCostItem) {
                dealInsertBeforeCode(costTab, (CalcCostItem) baseItem);
                array.add(genBackupData((CalcCostItem) baseItem, null));
                costTab.delete(baseItem);
            }
        }
        // The children array is merged into the parent's backup entry under "items". If the parent
        // has no entry, the children are already deleted but are not saved.
        String content = costTab.getRemoveFeeItem(cItem.getCode());
        if (StringUtil.isStringEmptyOrNull(content)) { return; }
        JSONObject object = JSONObject.parseObject(content);
        object.put("items", array);
        costTab.addRemoveFeeItem(cItem.getCode(), object.toString());
    }

    private void backupFee(CostTab costTab, CalcCostItem cItem) {
        CalcCostItem nextItem = dealInsertBeforeCode(costTab, cItem);
        costTab.addRemoveFeeItem(cItem.getCode(), genBackupData(cItem, nextItem).toString());
    }

    private CalcCostItem dealInsertBeforeCode(CostTab costTab, CalcCostItem cItem) {
        // 取下一项，并把已备份项中插在本项之前的位置改为下一项
        int index = costTab.indexOf(cItem);
        CalcCostItem nextItem = null;
        if (index < costTab.getChildItemCount(CalcCostItem.class) - 1) {
            nextItem = (CalcCostItem) costTab.getItem(index + 1);
        }
        if (nextItem != null) {
            // Any older backup that was to be inserted before this line now points to the
            // following line, since this one will be gone. Example: with A, B, C, D, deleting B
            // saves insertBefore=C. Deleting C later changes B's record to insertBefore=D and
            // saves C with insertBefore=D.
            dealBackupFeeData(costTab, cItem.getCode(), nextItem.getCode());
        }
        return nextItem;
    }

    private JSONObject genBackupData(CalcCostItem cItem, CalcCostItem nextItem) {
        JSONObject object = new JSONObject();
        object.put("sno", cItem.getSno());
        object.put("feeCode", cItem.getCode());
        object.put("name", cItem.getName());
        object.put("units", cItem.getUnits());
        // The cast means the item is expected to be a `FlatCalcCostItem` here.
        object.put("level", ((FlatCalcCostItem) cItem).getLevel());
        object.put("rate", cItem.getRate());
        object.put("defRate", cItem.getDefaultRate());
        object.put("baseExpr", cItem.getBaseExpression());
        object.put("insertBefore", nextItem == null ? "" : nextItem.getCode());
        return object;
    }

    private void dealBackupFeeData(CostTab costTab, String delCode, String repCode) {
        Map<String, String> removeItems = costTab.getRemoveFeeItems();
        if (removeItems == null) { return; }
        Set<Map.Entry<String, String>> entrySet = removeItems.entrySet();
        // Every entry is parsed and written back under its own key, whether or not its
        // `insertBefore` changed. The code comparison ignores case.
        for (Map.Entry<String, String> entry : entrySet) {
            String item = entry.getValue();
            JSONObject object = JSONObject.parseObject(item);
            String insertBefore = object.getString("insertBefore");
            if (StringUtil.sameStrIgnoreCase(insertBefore, delCode)) {
                object.put("insertBefore", repCode);
            }
            costTab.addRemoveFeeItem(entry.getKey(), object.toString());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean samePolicyAdjust(CostTabPolicy tabPolicy) {
        if (!(tabPolicy instanceof CostTabPolicyRemoveFee)) { return false; }
        boolean result = super.samePolicyAdjust(tabPolicy);
        CostTabPolicyRemoveFee removeFee = (CostTabPolicyRemoveFee) tabPolicy;
        result = result &&
                StringUtil.sameStr(this.name, removeFee.getName());
        return result;
    }
}
