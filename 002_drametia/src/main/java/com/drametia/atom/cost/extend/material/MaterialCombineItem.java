/*
 * A tree node that wraps one Material for the material-combine view. A group is a head item whose
 * children are further MaterialCombineItems. The inherited selected flag marks the group's main
 * material, into which the others are merged. isCombined marks a material that is to be merged
 * into that main item. The select methods keep these two flags exclusive for any one item. Display
 * getters read straight from the wrapped Material.
 */
package com.drametia.atom.cost.extend.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class MaterialCombineItem extends BaseItem {
    private Material mate;
    private String dispCode = null;
    /**
     * True when this item's material should be merged into its group's selected main material; set
     * to false whenever the item itself is selected.
     */
    private boolean isCombined;
    private IProjectParam projectParam;

    public boolean isCombined() {
        return isCombined;
    }

    public void setCombined(boolean isCombined) {
        this.isCombined = isCombined;
    }

    public void setMate(Material mate) {
        this.mate = mate;
    }

    public MaterialCombineItem(Material mate) {
        this.mate = mate;
    }

    public String getName() {
        // Only equipment-type ("SB") materials whose equip-add-total flag is Boolean.TRUE get the
        // suffix saying the cost counts toward equipment purchase. A null flag counts as false.
        if ("SB".equals(mate.getRCJType()) && Boolean.TRUE.equals(mate.isEquipAddTotal())) {
            // String.valueOf turns a null name into the text "null" before the suffix is appended.
            return new StringBuilder(String.valueOf(mate.getName())).append("(计入设备购置费)").toString();
        }
        return mate.getName();
    }

    public String getMspec() {
        return mate.getMspec();
    }

    public String getCalcUnit() {
        return mate.getCalcUnit();
    }

    public double getMarketPrice() {
        return mate.getMarketPrice();
    }

    public double getMonPrice() {
        return mate.getMonPrice();
    }

    public String getRCJType() {
        return mate.getRCJType();
    }

    public String getMateProvName() {
        return mate.getMateProvName();
    }

    public boolean isMainMate() {
        return mate.isMainMate();
    }

    public String getDispCode() {
        // Recomputed on every call from the material's code and sub code.
        return MateCodeUtil.getDisplayCode(mate.getMateCode(), mate.getSubCode());
    }

    public void setDispCode(String dispCode) {
        this.dispCode = dispCode;
    }

    public Material getMate() {
        return mate;
    }

    /**
     * Sets the same selection on this item and, recursively, on every MaterialCombineItem below
     * it; other child types are left unchanged.
     */
    public void deepSelect(boolean selected) {
        setSelected(selected);
        if (hasChildren()) {
            for (BaseItem bItem : getChildren()) {
                if (bItem instanceof MaterialCombineItem) {
                    ((MaterialCombineItem) bItem).deepSelect(selected);
                }
            }
        }
    }

    /**
     * A selected item is never combined; an unselected one takes the given value.
     */
    public void doSelectCombined(boolean selected) {
        if (isSelected()) {
            this.setCombined(false);
        } else {
            this.setCombined(selected);
        }
    }

    /**
     * Same rule as doSelectCombined, applied down the whole subtree.
     */
    public void doSelectAll(boolean selected) {
        if (isSelected()) {
            this.setCombined(false);
        } else {
            this.setCombined(selected);
        }
        if (hasChildren()) {
            for (BaseItem bItem : getChildren()) {
                if (bItem instanceof MaterialCombineItem) {
                    ((MaterialCombineItem) bItem).doSelectAll(selected);
                }
            }
        }
    }

    /**
     * [作用]：去除其他材料的勾选
     * @param selected 当前改变的状态
     */
    public void unSelectOthers(boolean selected) {
        // Selecting makes this item the group's only main item. For group A with children B and C,
        // selecting C clears selection on A, B and C and marks them combined. The lines after the
        // if/else then select C and clear its combined flag.
        if (selected) {
            if (hasChildren()) {
                for (BaseItem item : getChildren()) {
                    if (item instanceof MaterialCombineItem) {
                        ((MaterialCombineItem) item).setSelected(false);
                        ((MaterialCombineItem) item).setCombined(true);
                    }
                }
            } else {
                // A leaf reaches its group through its owner. If the owner is not a
                // MaterialCombineItem, no sibling is changed.
                BaseItem bItem = (BaseItem) getOwner();
                if (bItem instanceof MaterialCombineItem) {
                    MaterialCombineItem matItem = (MaterialCombineItem) bItem;
                    matItem.setSelected(false);
                    matItem.setCombined(true);
                    for (BaseItem item : matItem.getChildren()) {
                        if (item instanceof MaterialCombineItem) {
                            MaterialCombineItem child = (MaterialCombineItem) item;
                            child.setSelected(false);
                            child.setCombined(true);
                        }
                    }
                }
            }
        } else {
            // Deselecting clears combined on the whole group (head and children), so nothing in it
            // merges and the group is left without a main item.
            BaseItem bItem = null;
            if (!hasChildren()) {
                bItem = (BaseItem) getOwner();
            } else {
                bItem = this;
            }
            if (bItem instanceof MaterialCombineItem) {
                ((MaterialCombineItem) bItem).setCombined(false);
                for (BaseItem item : bItem.getChildren()) {
                    if (item instanceof MaterialCombineItem) {
                        ((MaterialCombineItem) item).setCombined(false);
                    }
                }
            }
        }
        this.setSelected(selected);
        // Reads the inherited field directly, so it reflects the value just set.
        if (this.selected) {
            this.setCombined(false);
        }
    }

    public IProjectParam getProjectParam() {
        return projectParam;
    }

    public void setProjectParam(IProjectParam projectParam) {
        this.projectParam = projectParam;
    }

    /**
     * True when some Content observing mate1 has the same owner object, by reference, as some
     * Content observing mate2. A null mate1, or either observer list being empty, gives false.
     */
    private static boolean sameOwner(Material mate1, Material mate2) {
        if (mate1 == null) {
            return false;
        }
        List<IMessage> srcObservers = mate1.getObserverList();
        List<IMessage> targetObservers = mate2.getObserverList();
        if (CollectionUtil.isEmpty(srcObservers) || CollectionUtil.isEmpty(targetObservers)) {
            return false;
        }
        for (IMessage iMessage : srcObservers) {
            if ((Object) iMessage instanceof Content) {
                Content content = (Content) (Object) iMessage;
                IBaseItem owner = content.getOwner();
                if (hasOwner(owner, targetObservers)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Owners are compared by identity, and observers that are not Content are ignored.
     */
    private static boolean hasOwner(IBaseItem owner, List<IMessage> targetObservers) {
        for (IMessage iMessage : targetObservers) {
            if ((Object) iMessage instanceof Content) {
                Content content = (Content) (Object) iMessage;
                if (content.getOwner() == owner) {
                    return true;
                }
            }
        }
        return false;
    }
}
