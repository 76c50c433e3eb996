/*
 * Renames a flat cost item and, when the item had no code yet, gives it one. Two objects are
 * involved: newItem, the one the table references, receives the name, while item, the older
 * object, receives the code. After the first execute the command no longer uses its held newItem;
 * it finds it again in the table by the remembered code, falling back to the last index it found.
 * undo restores the original name and, if this command assigned a code, clears it again.
 */
package com.drametia.atom.shell.command.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.basic.ui.command.Result;
import com.drametia.support.tools.StringUtil;

/**
 * 修改费用表费用项的名称名称
 */
public class ModifyCostTabItemNameCommand extends CommonCostTabCommand {

    /**
     * 当前修改的费用项指针，请注意如果要做permit/do/undo机制，不能直接保存此变量，
     * 而是要在具体执行的时候（exec/undo）的时候从 costTab 中进行一次 getItem
     */
    private FlatCalcCostItem newItem;

    /**
     * 当前费用项的费用代码
     */
    private String code;

    /**
     * 当前费用项在费用表中的项索引
     */
    private int itemIndex = -1;

    /**
     * 是否是第一次执行操作
     */
    private boolean isFirst = true;

    /**
     * 老费用项，在费用表中没有作引用使用
     */
    private FlatCalcCostItem item;

    /**
     * 输入名称
     */
    private String inputName;

    /**
     * 原始名称
     */
    private String orignName;

    /**
     * 输入编码
     */
    private String inputCode;

    /**
     * 原始费用项编码
     */
    private String orignCode;

    /**
     * 构造一个名称修改操作
     *
     * @param newItem   新费用项，当前有效费用项，在费用表中被引用的费用项
     * @param item      老费用项
     * @param inputName 新名称
     * @param inputCode 新费用代码
     */
    public ModifyCostTabItemNameCommand(FlatCalcCostItem newItem,
                                        FlatCalcCostItem item,
                                        String inputName, String inputCode) {
        super((FlatCostTab) newItem.getOwner());
        this.newItem = newItem;
        this.item = item;
        this.inputName = inputName;
        this.inputCode = inputCode;
        this.orignName = newItem.getName();
        this.orignCode = item.getCode();
    }

    /**
     * 缓存当前name值，修改name值
     *
     * @return 返回操作结果
     */
    @Override
    public Result execute() {
        initNewItem();

        newItem.setName(inputName);
        // The name is set before trimming. The trimmed value is what the description shows and
        // what any repeated execute stores.
        inputName = inputName.trim();

        // 只有在原编码属性值不存在时，也就是当前费用项第一次保存编码属性时需要这样设计
        if (StringUtil.isStringEmptyOrNull(orignCode)) {
            item.setCode(inputCode);
            code = inputCode;
        } else {
            code = orignCode;
        }
        // From here on, initNewItem re-resolves newItem from the table.
        isFirst = false;
        return Result.ok();
    }

    @Override
    public String getDescription() {
        // There are three wordings: one for no original name, one for a cleared name, and one for
        // an old-to-new rename.
        if (StringUtil.isStringEmptyOrNull(orignName)) {
            return new StringBuilder("修改费用项的名称为")
                    .append(inputName)
                    .toString();
        } else if (StringUtil.isStringEmptyOrNull(inputName)) {
            return new StringBuilder("修改费用项【")
                    .append(orignName)
                    .append("】的名称为空").toString();
        }

        return new StringBuilder("修改费用项【")
                .append(orignName)
                .append("】的名称为")
                .append(inputName)
                .toString();
    }

    @Override
    public Result undo() {
        initNewItem();
        newItem.setName(this.orignName);

        // Only a code this command assigned is cleared; a code the item already had is left alone.
        if (StringUtil.isStringEmptyOrNull(orignCode)) {
            item.setCode("");
        }

        return Result.ok();
    }

    /**
     * 非首次执行时，从费用表中重新获取当前费用项
     */
    private void initNewItem() {
        if (!isFirst) {
            // When the code is not found, the last found index is reused. Until a lookup
            // succeeds, the held item is kept.
            int index = this.costTab.getItemIndexByCode(code);
            if (index != -1) {
                itemIndex = index;
            }
            if (itemIndex != -1) {
                newItem = (FlatCalcCostItem) this.costTab.getItem(itemIndex);
            }
        }
    }
}
