/*
 * Holds a tree of adjustment nodes over cost items and spreads a fee total across the SpecListing
 * nodes below a node. Each fee type, such as the safety and civilized construction fee, has a
 * field, a getter and a setter. A setter stores the value and divides it among the SpecListing
 * descendants in proportion to the base value of the same-named CalcCostItem in each one's
 * StepCost tab. The last descendant gets the remainder, so the shares add up exactly to the value.
 * A getter returns the sum of the descendants' getters, or the stored field when a node has no
 * SpecListing descendants.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdjustControl implements Cloneable {

    /**
     * Each name does two jobs: it picks which fee field a call works on, and it is matched against
     * CalcCostItem names when base values are read.
     */
    public static String WMSG_NAME = "文明施工费";
    public static String AQWM_NAME = "安全施工费";
    public static String LSSS_NAME = "临时设施费";
    public static String AQWMSG_NAME = "安全文明施工费";
    public static String YZZJ_NAME = "优质工程增加费";

    /**
     * Set by addItem to the node that holds this one.
     */
    private AdjustControl owner;

    /**
     * Created lazily by addItem; null until the first child is added.
     */
    protected List<AdjustControl> items;

    private CostItem costItem;

    /**
     * 文明施工费
     */
    private double wmsgf;

    private double aqsgf;

    private double lsssf;

    private double yzzjf;

    /**
     * Read back only on nodes that have no SpecListing descendants; on other nodes the getter
     * returns the sum over those descendants instead.
     */
    private double aqwmsgf;

    /**
     * 最低安全文明施工费
     */
    private double minAQWMSGF;

    /**
     * Decimal places used when shares are rounded and when getFeeValueByCode rounds.
     */
    private int dec;

    public CostItem getCostItem() {
        return costItem;
    }

    /**
     * Setting the item also resets dec: -2 for a null item or one whose root is not a Project,
     * otherwise the project's "StepCost.Total" precision. A later setDec overrides this.
     */
    public void setCostItem(CostItem costItem) {
        this.costItem = costItem;
        if (costItem == null) {
            this.dec = -2;
            return;
        }
        IBaseItem root = costItem.getRoot();
        if (!(root instanceof Project)) {
            this.dec = -2;
            return;
        }
        Project project = (Project) root;
        IProjectParam projectParam = project.getProjectParam();
        this.dec = projectParam.getPrecision("StepCost.Total");
    }

    public double getWmsgf() {
        // Same pattern for every fee getter: the stored field is returned only when this node has
        // no SpecListing descendants.
        return getCtrlValueByName(WMSG_NAME, wmsgf);
    }

    public void setWmsgf(double wmsgf) {
        this.wmsgf = wmsgf;
        // Same pattern for every fee setter: the field is kept, then the value is pushed down to
        // the SpecListing descendants through their own setters, which repeat the split one level
        // lower.
        adjustCrlByName(WMSG_NAME, wmsgf);
    }

    public double getAqsgf() {
        return getCtrlValueByName(AQWM_NAME, aqsgf);
    }

    public void setAqsgf(double aqsgf) {
        this.aqsgf = aqsgf;
        adjustCrlByName(AQWM_NAME, aqsgf);
    }

    public double getLsssf() {
        return getCtrlValueByName(LSSS_NAME, lsssf);
    }

    public void setLsssf(double lsssf) {
        this.lsssf = lsssf;
        adjustCrlByName(LSSS_NAME, lsssf);
    }

    public double getYzzjf() {
        return getCtrlValueByName(YZZJ_NAME, yzzjf);
    }

    public void setYzzjf(double yzzjf) {
        this.yzzjf = yzzjf;
        adjustCrlByName(YZZJ_NAME, yzzjf);
    }

    public double getAqwmsgf() {
        return getCtrlValueByName(AQWMSG_NAME, aqwmsgf);
    }

    public void setAqwmsgf(double aqwmsgf) {
        this.aqwmsgf = aqwmsgf;
        adjustCrlByName(AQWMSG_NAME, aqwmsgf);
    }

    public AdjustControl getOwner() {
        return owner;
    }

    public void setOwner(AdjustControl owner) {
        this.owner = owner;
    }

    public List<AdjustControl> getItems() {
        return items;
    }

    public void setItems(List<AdjustControl> items) {
        this.items = items;
    }

    //根据名称调整对应价格项的值
    private void adjustCrlByName(String name, double value) {
        // Targets are every SpecListing node at any depth below this node; with none, only the
        // stored field changes.
        List<AdjustControl> adjustItems = getAdjustItems();
        if (CollectionUtil.isEmpty(adjustItems)) {
            return;
        }
        Map<AdjustControl, Double> adjustBaseValue = new HashMap<>();
        // Fills adjustBaseValue only for targets whose StepCost tab has a CalcCostItem with this
        // name, so the other targets have no entry.
        double total = getBaseExprTotal(adjustItems, name, adjustBaseValue);
        double adjustValue = 0d;
        int dec = getDec();
        if (NumberUtil.doubleIsZero(total)) {
            //表示底数为0。需要将调整项平均分摊
            double control = FuncMath.roundFloatTo(value / adjustItems.size(), dec);
            for (int i = 0; i < adjustItems.size(); i++) {
                AdjustControl controlItem = adjustItems.get(i);
                if (i == adjustItems.size() - 1) {
                    setControlValue(controlItem, name, value - adjustValue);
                } else {
                    adjustValue += setControlValue(controlItem, name, control);
                }
            }
            return;
        }
        //移除基数为0的
        removeZeroItems(adjustItems, adjustBaseValue, name);
        // Removal leaves only targets with a non-zero base, and at least one remains because the
        // total is non-zero.
        for (int i = 0; i < adjustItems.size(); i++) {
            AdjustControl controlItem = adjustItems.get(i);
            if (i == adjustItems.size() - 1) {
                // The last target receives whatever the earlier rounded shares left, which keeps
                // the sum exact.
                setControlValue(controlItem, name, value - adjustValue);
            } else {
                Double baseValue = adjustBaseValue.get(controlItem);
                if (baseValue != null) {
                    // Example: value 100 with bases 30 and 70 gives the first target round(30 /
                    // 100 * 100) = 30, and the last target gets 100 - 30 = 70.
                    double control = FuncMath.roundFloatTo((baseValue / total) * value, dec);
                    adjustValue += setControlValue(controlItem, name, control);
                }
            }
        }
    }

    //移除掉基数为0的项
    private void removeZeroItems(List<AdjustControl> adjustItems, Map<AdjustControl, Double> adjustBaseValue, String name) {
        //移除基数为0的
        for (Iterator<AdjustControl> iterator = adjustItems.iterator(); iterator.hasNext(); ) {
            AdjustControl adjustControl = iterator.next();
            Double baseValue = adjustBaseValue.get(adjustControl);
            // A target stays only when it has a recorded, non-zero base value.
            if (baseValue != null && !NumberUtil.doubleIsZero(baseValue)) {
                continue;
            }
            // A removed target is set to 0 explicitly, so a share from an earlier call does not
            // remain on it.
            if (WMSG_NAME.equals(name)) {
                adjustControl.setWmsgf(0);
            } else if (AQWM_NAME.equals(name)) {
                adjustControl.setAqsgf(0);
            } else if (LSSS_NAME.equals(name)) {
                adjustControl.setLsssf(0);
            } else if (YZZJ_NAME.equals(name)) {
                adjustControl.setYzzjf(0);
            } else if (AQWMSG_NAME.equals(name)) {
                adjustControl.setAqwmsgf(0);
            }
            iterator.remove();
        }
    }

    /**
     * Returns the amount assigned so the caller can add up the running total; a node that is not a
     * SpecListing gets nothing and counts as 0.
     */
    private double setControlValue(AdjustControl controlItem, String name, double ctrlValue) {
        CostItem item = controlItem.getCostItem();
        if(item instanceof SpecListing) {
            if (WMSG_NAME.equals(name)) {
                controlItem.setWmsgf(ctrlValue);
            } else if (AQWM_NAME.equals(name)) {
                controlItem.setAqsgf(ctrlValue);
            } else if (LSSS_NAME.equals(name)) {
                controlItem.setLsssf(ctrlValue);
            } else if (YZZJ_NAME.equals(name)) {
                controlItem.setYzzjf(ctrlValue);
            } else if (AQWMSG_NAME.equals(name)) {
                controlItem.setAqwmsgf(ctrlValue);
            }
            return ctrlValue;
        }
        return 0d;
    }

    private double getBaseExprTotal(List<AdjustControl> adjustItems, String name, Map<AdjustControl, Double> adjustBaseValue) {
        if(CollectionUtil.isEmpty(adjustItems)) {
            return 0d;
        }
        double total = 0d;
        for(AdjustControl adjustControl : adjustItems) {
            CostItem item = adjustControl.getCostItem();
            // Only SpecListing nodes with a StepCost "CS" object can add a base value; others add
            // nothing to the total.
            if(item instanceof SpecListing) {
                SpecListing specListing = (SpecListing) item;
                IScript object = specListing.getObjectByName("CS");
                if(object instanceof StepCost) {
                    CostTab costTab = ((StepCost) object).getCostTab();
                    CalcCostItem calcItem = getCalcItemByName(costTab, name);
                    if(calcItem != null) {
                        // The base value is added to the total and also recorded per node, so
                        // shares can be calculated later.
                        total += calcItem.getBaseValue();
                        adjustBaseValue.put(adjustControl, calcItem.getBaseValue());
                    }
                }
            }
        }
        return total;
    }

    private CalcCostItem getCalcItemByName(CostTab costTab, String name) {
        if(costTab.hasChildren()) {
            List<BaseItem> children = costTab.getChildren();
            for (BaseItem baseItem : children) {
                if (baseItem instanceof CalcCostItem) {
                    CalcCostItem item = (CalcCostItem) baseItem;
                    // Returns the first direct child of the tab whose name matches; nested items
                    // are not searched.
                    if (StringUtil.sameStr(name, item.getName())) {
                        return item;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Builds a new list on each call, so the caller may remove entries without changing items.
     */
    private List<AdjustControl> getAdjustItems() {
        List<AdjustControl> children = getItems();
        List<AdjustControl> adjustItems = new ArrayList<>();
        getAdjustItems(children, adjustItems);
        return adjustItems;
    }

    private void getAdjustItems(List<AdjustControl> children, List<AdjustControl> adjustItems) {
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (AdjustControl adjustControl : children) {
            CostItem item = adjustControl.getCostItem();
            if(item instanceof SpecListing) {
                adjustItems.add(adjustControl);
            }
            // The search continues below a SpecListing, so nested SpecListing nodes are collected
            // as well.
            getAdjustItems(adjustControl.getItems(), adjustItems);
        }
    }

    private double getCtrlValueByName(String name, double value) {
        List<AdjustControl> adjustItems = getAdjustItems();
        if (CollectionUtil.isEmpty(adjustItems)) {
            return value;
        }
        // Sums the descendants' getters, and each of those recurses in turn, so the result is the
        // sum of the stored fields at the lowest level.
        double total = 0d;
        for (AdjustControl adjustControl : adjustItems) {
            if (WMSG_NAME.equals(name)) {
                total += adjustControl.getWmsgf();
            } else if (AQWM_NAME.equals(name)) {
                total += adjustControl.getAqsgf();
            } else if (LSSS_NAME.equals(name)) {
                total += adjustControl.getLsssf();
            } else if (YZZJ_NAME.equals(name)) {
                total += adjustControl.getYzzjf();
            } else if (AQWMSG_NAME.equals(name)) {
                total += adjustControl.getAqwmsgf();
            }
        }
        return total;
    }

    public void addItem(AdjustControl adjustControl) {
        if(adjustControl == null) {
            return;
        }
        if(items == null) {
            items = new ArrayList<>();
        }
        items.add(adjustControl);
        // Linking the owner here is the only place in this class, besides setOwner, where owner is
        // set.
        adjustControl.setOwner(this);
    }

    public boolean hasChildren() {
        return !CollectionUtil.isEmpty(items);
    }

    public double getFeeValueByCode(String code) {
        if(costItem == null) {
            return 0d;
        }
        Double value = costItem.getValueByName(code);
        if(value == null) {
            return 0d;
        }
        // Rounds to this node's dec, so the setDec value is used when one was given.
        return FuncMath.roundFloatTo(value, getDec());
    }

    public int getDec() {
        return dec;
    }

    public void setDec(int dec) {
        this.dec = dec;
    }

    @Override
    protected AdjustControl clone() throws CloneNotSupportedException {
        // super.clone copies the field values as they are, so the copy refers to the same costItem
        // as this node.
        AdjustControl adjustControl = (AdjustControl) super.clone();
        // Each copied child also clears its own owner, because children are added directly and not
        // through addItem.
        adjustControl.setOwner(null);
        if (items != null) {
            adjustControl.items = new ArrayList<>();
            if (!items.isEmpty()) {
                for (AdjustControl item : items) {
                    adjustControl.items.add(item.clone());
                }
            }
        }
        return adjustControl;
    }

    /**
     * Set only on group nodes built by the lower-cost check; all other nodes keep 0.
     */
    public double getMinAQWMSGF() {
        return minAQWMSGF;
    }

    public void setMinAQWMSGF(double minAQWMSGF) {
        this.minAQWMSGF = minAQWMSGF;
    }
}
