/*
 * Edits a FlatCostTab, a flat list of FlatCalcCostItem rows whose tree shape comes only from each
 * item's level: an item's children are the items right after it with a higher level. Insertions
 * and moves take effect at once. Deletion first collects row indexes, including every descendant,
 * and waits for apply; cancel discards it. Row indexes from callers pass through IndexMaintainUtil
 * to item indexes and back. It can also rename a code inside every item's base expression, token
 * by token.
 */
package com.drametia.atom.core.controller;

import com.drametia.atom.core.costintf.IController;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.flat.IndexMaintainUtil;
import com.drametia.atom.core.costlib.costitem.flat.TokenUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FlatCostTabCtrl implements IController {

    /**
     * Codes kept in curOperation; apply acts on INSERT and DELETE and returns early on
     * NO_OPERATION.
     */
    private static final int NO_OPERATION = 0;
    private static final int INSERT_OPERATION = 1;
    private static final int DELETE_OPERATION = 2;

    private FlatCostTab flatCostTab;
    /**
     * Row index to expression text waiting to be written back; apply copies each entry into the
     * matching item's base expression and then clears the map.
     */
    private Map<Integer, String> result;
    private int curOperation;
    private int insertRowIndex;
    private FlatCalcCostItem insertItem;
    /**
     * Holds row indexes, not item indexes, of rows awaiting deletion; a set means a row named
     * twice, or reached both directly and as a descendant, is deleted once.
     */
    private Set<Integer> deleteSet;

    public FlatCostTab getFlatCostTab() {
        return flatCostTab;
    }

    public FlatCostTabCtrl(FlatCostTab flatCostTab) {
        this.flatCostTab = flatCostTab;
        this.result = new HashMap<>();
        this.deleteSet = new HashSet<>();
    }

    @Override
    public void insertItem(int rowIndex, BaseItem newItem) {
        // init drops any pending delete, so calling insertItem between deleteItem and apply loses
        // that delete.
        init();

        curOperation = INSERT_OPERATION;
        insertRowIndex = rowIndex;
        insertItem = (FlatCalcCostItem) newItem;

        // The insertion is applied immediately rather than left pending.
        apply();
    }

    @Override
    public Map<Integer, String> deleteItem(int[] rowIndexes) {
        init();

        // Targets are examined from last to first, and descendants are found by scanning forward
        // while levels stay above the target's level. Example: with levels 1,2,2,1 at indexes 0 to
        // 3, deleting index 0 also collects 1 and 2 and stops at 3.
        for (int i=(rowIndexes.length - 1); i >= 0; i--) {
            int delIndex = rowIndexes[i];
            // Negative and out-of-range entries are skipped silently.
            if (delIndex < 0) {
                continue;
            }

            int deleteIndex = IndexMaintainUtil.convertRowIndexToIndex(delIndex);
            if (deleteIndex < 0 || deleteIndex >= flatCostTab.subSize()) {
                continue;
            }

            // Stored back as a row index; apply converts it again when it deletes.
            deleteSet.add(IndexMaintainUtil.convertIndexToRowIndex(deleteIndex));

            int level = ((FlatCalcCostItem) flatCostTab.getItem(deleteIndex)).getLevel();
            deleteIndex ++;
            while (deleteIndex < flatCostTab.subSize() &&
                    ((FlatCalcCostItem) flatCostTab.getItem(deleteIndex)).getLevel() > level) {
                deleteSet.add(IndexMaintainUtil.convertIndexToRowIndex(deleteIndex));
                deleteIndex ++;
            }
        }

        // This only marks the deletion; the table stays unchanged until apply runs.
        curOperation = DELETE_OPERATION;

        // The map was emptied by init at the start of this call and is returned as it stands.
        return result;
    }

    /**
     * Moves an item together with all its descendants past the nearest sibling in the chosen
     * direction, acting on the table at once without apply. If a lower-level parent or the table
     * edge comes before any sibling, nothing changes.
     */
    public void moveItem(int curRowIndex, boolean isUpwards) {
        int curIndex = IndexMaintainUtil.convertRowIndexToIndex(curRowIndex);
        int newIndex = -1;

        if (curIndex < 0 || curIndex >= flatCostTab.subSize()) {
            return ;
        }

        int level = ((FlatCalcCostItem) flatCostTab.getItem(curIndex)).getLevel();
        int cursor;
        if (isUpwards) {
            cursor = curIndex - 1;
        } else {
            cursor = curIndex + 1;
        }
        while (cursor >= 0 && cursor < flatCostTab.subSize()) {
            int cursorLevel = ((FlatCalcCostItem) flatCostTab.getItem(cursor)).getLevel();
            if (cursorLevel == level) {
                newIndex = cursor;
                break;
            }
            if (cursorLevel < level) {
                break;
            }
            if (isUpwards) {
                cursor--;
            } else {
                cursor++;
            }
        }
        if (newIndex == -1) {
            return;
        } else {
            // Moving down, the target becomes the last descendant of the sibling that was found,
            // so the block lands after that sibling's whole subtree. Example: with levels 1,2,1,2,
            // moving index 0 down finds the sibling at 2, then newIndex becomes 3.
            if (!isUpwards && cursor < flatCostTab.subSize() - 1) {
                cursor++;
                while (true) {
                    if (cursor == flatCostTab.subSize()) {
                        cursor --;
                        newIndex = cursor;
                        break;
                    }
                    int cursorLevel = ((FlatCalcCostItem) flatCostTab.getItem(cursor)).getLevel();
                    if (cursorLevel <= level) {
                        cursor --;
                        newIndex = cursor;
                        break;
                    } else {
                        cursor ++;
                    }
                }
            }
        }

        // index ends on the last item of the moved item's subtree; in the example above it is 1,
        // so the block is two items.
        int index = curIndex;
        index++;
        while (index < flatCostTab.subSize() &&
                ((FlatCalcCostItem) flatCostTab.getItem(index)).getLevel() > level) {
            index++;
        }
        index--;

        // Each loop repeats once per item of the block, moving from the block's last position when
        // going up, or its first position when going down, to newIndex.
        if (isUpwards) {
            for (int i = (index - curIndex); i >= 0; i--) {
                flatCostTab.move(index, newIndex);
            }
        } else {
            for (int i = 0; i <= (index - curIndex); i++) {
                flatCostTab.move(curIndex, newIndex);
            }
        }
    }

    /**
     * Clears any pending operation and write-backs; insertItem and deleteItem call it before
     * recording their own operation.
     */
    private void init() {
        result.clear();
        curOperation = NO_OPERATION;
        insertRowIndex = 0;
        insertItem = null;
        deleteSet.clear();
    }

    @Override
    public void apply() {
        if (curOperation == NO_OPERATION) {
            return;
        }

        int index ;
        // Write-backs run before the insert or delete, so their row indexes still refer to the
        // layout they were recorded against.
        for (Integer rowIndex : result.keySet()) {
            // 先计算出来索引值
            index = IndexMaintainUtil.convertRowIndexToIndex(rowIndex);
            ((FlatCalcCostItem) flatCostTab.getItem(index)).setBaseExpression(result.get(rowIndex));
        }

        if (curOperation == INSERT_OPERATION) {
            int insertIndex = IndexMaintainUtil.convertRowIndexToIndex(insertRowIndex);
            flatCostTab.insert(insertIndex, insertItem);
            insertRowIndex = 0;
            insertItem = null;
        } else if (curOperation == DELETE_OPERATION) {
            Integer[] deleteArray = deleteSet.toArray(new Integer[deleteSet.size()]);
            // 需要保持索引从小到大排列，然后从后向前删除
            Arrays.sort(deleteArray);
            // 删除时，要转换成索引数组，这样在删除子项目时，能够确保删除所有子项目
            for (int i = (deleteArray.length - 1); i >= 0; i--) {
                // Working from the highest index down means each deletion shifts only rows already
                // handled. Example: deleting 1 and 2 removes 2 first, so 1 still names the right
                // row.
                int deleteIndex = IndexMaintainUtil.convertRowIndexToIndex(deleteArray[i]);
                flatCostTab.delete(deleteIndex);
            }
            deleteSet.clear();
        }

        // Pending state is reset after every apply, so a second apply does nothing.
        curOperation = NO_OPERATION;
        result.clear();
    }

    /**
     * Null codes, or codes that are empty after trimming, make this a no-op.
     */
    public void renameItemCode(String oldCode, String newCode){
        if (oldCode == null || newCode == null) {
            return;
        }
        oldCode = oldCode.trim();
        newCode = newCode.trim();
        if ("".equals(oldCode) || "".equals(newCode)) {
            return;
        }

        // 匹配变量名的正则
        Pattern pattern = Pattern.compile("^\\s*" + Pattern.quote(oldCode) + "\\s*$");

        // The pattern matches a token equal to oldCode with optional surrounding whitespace.
        // Quoting makes regex characters in the code literal, and tokens that only contain the
        // code, such as A10 for A1, do not match.
        List<BaseItem> items =flatCostTab.getChildren();
        if (items == null || items.size() < 1) {
            return;
        }

        FlatCalcCostItem fcci;
        String oldExp;
        String newExp;
        // 逐行分别处理每个计算公式
        for (BaseItem item : items) {
            fcci = (FlatCalcCostItem) item;
            oldExp = fcci.getBaseExpression();
            newExp = geteExpWithNewCode(oldExp, pattern, oldCode, newCode);
            // Only changed expressions are written. A null expression comes back as an empty
            // string, which differs from null, so it is written.
            if (!newExp.equals(oldExp)) {
                fcci.setBaseExpression(newExp);
            }
        }
    }

    /**
     * Rebuilds the expression from TokenUtil tokens with each whole-code token renamed;
     * token.replace keeps any whitespace around the code. Null gives an empty string, and an
     * expression for which TokenUtil.isSplitStr is true comes back untouched.
     */
    private String geteExpWithNewCode(String exp, Pattern pattern, String oldCode, String newCode) {
        if (exp == null) {
            return "";
        }
        if (TokenUtil.isSplitStr(exp)) {
            return exp;
        }
        List<String> tokenList = TokenUtil.getTokenList(exp);
        String token;
        for (int i=0; i<tokenList.size(); i++) {
            token = tokenList.get(i);
            if (pattern.matcher(token).matches()) {
                tokenList.set(i, token.replace(oldCode, newCode));
            }
        }
        return TokenUtil.joinTokenList(tokenList);
    }

    @Override
    public void cancel() {
        // Discards a pending delete and any write-backs; an insert is never pending here because
        // insertItem applies it at once.
        result.clear();
        curOperation = NO_OPERATION;
        insertRowIndex = 0;
        insertItem = null;
        deleteSet.clear();
    }
}
