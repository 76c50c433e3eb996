/*
 * Shows one fee-rate rule table as an editable SWT grid tree and works out the percent text of
 * each rule's value and default. setRuleList stores the rule list and condition set and feeds them
 * to the viewer, while refresh and changeEditStatus only redraw. Cell labels and the editor go
 * through getPercentStr, which formats numbers to three decimals. Text that is not a number is
 * evaluated as an expression whose RATE lookups go through the inner RuleScript against the stored
 * ruleList and cs. restToDefault walks the list and copies each leaf rule's default back into its
 * value, following only children that pass the condition filter.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.shell.util.grid.RuleContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.RuleDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The constructor creates the viewer, content provider and grid control that every public method
 * uses, so these fields are non-null once construction returns.
 */
public class RuleComposite extends Composite {

    /**
     * 表达式计算脚本内类.
     * <pre>
     * 按名称从当前规则表中取规则, 返回其费率(RATE)值.
     * </pre>
     **/
    private class RuleScript implements IScript {
        /**
         * Rule last picked by getObjectByName; getValueByName reads the RATE of this rule, so a
         * name lookup has to come before the value request.
         */
        private Rule rule = null;
        /**
         * When true, RATE is read from the rule's default conclusion instead of its current one,
         * so defaults are computed from defaults.
         */
        private boolean isDef = false;

        public RuleScript(boolean isDef) {
            this.isDef = isDef;
        }

        @Override
        public void getVariables(VariableMap varMap) {
        }

        /**
         * Only the name RATE, in any letter case, yields a value, and the conclusion text is
         * parsed as a double. No current rule, another name, null text or unparsable text all give
         * null.
         */
        @Override
        public Double getValueByName(String name) {
            if (rule != null && "RATE".equalsIgnoreCase(name)) {
                String rateStr = isDef
                        ? rule.getConclusionDefValue(cs)
                        : rule.getConclusion(cs);
                if (rateStr != null) {
                    try {
                        return Double.valueOf(rateStr);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Looks the name up in ruleList and, if it is found, makes that rule current; it returns
         * this same script, so a following value request reads from the chosen rule.
         */
        @Override
        public IScript getObjectByName(String name) {
            if (ruleList != null) {
                int index = ruleList.indexOf(name);
                if (index >= 0) {
                    rule = ruleList.getItem(index);
                }
            }
            return this;
        }
    }

    private GridTreeViewer ruleGridTreeViewer;
    private ColumnGenerator generator;
    /**
     * Condition set given together with the rule list; used both to pick rule conclusions in
     * RuleScript and to filter branches in dataFillter.
     */
    private CondSet cs;
    private RuleList ruleList;
    private RuleContentProvider ruleContentProvider;
    private FeeRateComposite feeRateComposite;
    private FeeRateCompositeGridCtrl feeRateCompositeGridCtrl;

    public RuleComposite(Composite parent, int style,
                         FeeRateComposite feeRateComposite) {
        super(parent, style);
        this.setLayout(new FillLayout());
        this.feeRateComposite = feeRateComposite;
        initRuleGridTreeView(this);
    }

    public GridTreeViewer getRuleGridTreeViewer() {
        return ruleGridTreeViewer;
    }

    /**
     * Replaces the shown table. List and conditions are stored for later expression and reset
     * work, the conditions are handed to the content provider, then the input is set and every
     * level expanded. When the list given here is null, restToDefault later does nothing.
     */
    public void setRuleList(RuleList ruleList, CondSet cs) {
        this.ruleList = ruleList;
        this.cs = cs;

        ruleGridTreeViewer.getGrid().deselectAll();
        ruleContentProvider.setCondSet(cs);
        ruleGridTreeViewer.setInput(ruleList);
        ruleGridTreeViewer.expandAll();
    }

    /**
     * Only the content provider receives the new condition set; the cs field read by RuleScript
     * and dataFillter keeps the value given to setRuleList.
     */
    public void refresh(CondSet cs) {
        ruleGridTreeViewer.getGrid().deselectAll();
        ruleContentProvider.setCondSet(cs);
        ruleGridTreeViewer.refresh();
        ruleGridTreeViewer.expandAll();
    }


    /**
     * Builds the columns from the scheme "rateRuleGridScheme.xml", then wires editing and labels
     * for the value and defValue columns. Both columns must exist in that scheme, because their
     * viewers are used without a null check.
     */
    private void initRuleGridTreeView(Composite container) {
        ruleGridTreeViewer = new GridTreeViewer(container, SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL);

        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(ruleGridTreeViewer);

        Grid grid = ruleGridTreeViewer.getGrid();
        grid.setBounds(9, 10, 420, 493);

        // 列属性构建
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist
                .readScheme("rateRuleGridScheme.xml");
        generator = new ColumnGenerator(ruleGridTreeViewer, gridProperty);
        // Rule rows are shown through RuleDataViewer, which is registered before the columns are
        // generated.
        generator.registDataViewer(Rule.class, new RuleDataViewer());
        generator.generateColumns();
        ruleContentProvider = new RuleContentProvider();
        ruleContentProvider.setShowAll(false);
        ruleGridTreeViewer.setContentProvider(ruleContentProvider);

        GridViewerColumn valueColumn = generator.getColumnViewers()
                .get("value");
        GridViewerColumn defValueColumn = generator.getColumnViewers().get(
                "defValue");

        // 键编辑服务实现
        valueColumn.setEditingSupport(new DefaultEditingSupport(
                ruleGridTreeViewer, "value", generator.getDataViewers()) {
            // The editor starts from the percent text of the current value; isEditing true means
            // an expression is shown as typed, not evaluated.
            @Override
            public Object getValue(Object element) {
                Rule rule = (Rule) element;
                return getPercentStr(rule.getValue(), true, false);
            }

            // Blank input stores zero, a number is stored through formatDecimalByDef, and any
            // other text, such as an expression, is kept trimmed. Non-string values change
            // nothing, but the grid is still refreshed.
            @Override
            public void setValue(Object element, Object value) {
                if (value instanceof String) {
                    Rule rule = (Rule) element;
                    String toSetValue = ((String) value).trim();
                    if ("".equals(toSetValue)) {
                        rule.setValue(StringUtil.formatDecimalByDef(0));
                    } else {
                        try {
                            double rate = Double.valueOf(toSetValue);
                            rule.setValue(StringUtil.formatDecimalByDef(rate));
                        } catch (NumberFormatException e) {
                            rule.setValue(toSetValue);
                        }
                    }
                }
                GridUtil.refreshGrid(getGridTreeViewer());
            }

            // Only leaf rules, those without branches, can be edited.
            @Override
            public boolean canEdit(Object element) {
                Rule rule = (Rule) element;
                if (rule.branchSize() < 1) {
                    return true;
                }
                return false;
            }

        });

        // 键编辑服务实现
        defValueColumn.setEditingSupport(new DefaultEditingSupport(
                ruleGridTreeViewer, "defValue", generator.getDataViewers()) {
            // Default values are read-only.
            @Override
            public boolean canEdit(Object element) {
                return false;
            }

        });

        // 键Label服务
        defValueColumn.setLabelProvider(new DefaultColumnLabelProvider("defValue",
                generator.getDataViewers()) {
            // Gives every default cell the uneditable style.
            public String getStyleName() {
                return "UNEDITABLE_CELL";
            }

            // Branch rows show an empty cell; leaves show their default, with expressions
            // evaluated against default conclusions.
            public Object getCellValue(Object element) {
                Rule rule = (Rule) element;
                if (rule.branchSize() > 0) {
                    return "";
                }

                return getPercentStr(rule.getDefValue(), false, true);
            }

        });

        // value值Label服务
        valueColumn.setLabelProvider(new DefaultColumnLabelProvider("value",
                generator.getDataViewers()) {
            public Object getCellValue(Object element) {
                Rule rule = (Rule) element;
                if (rule.branchSize() > 0) {
                    return "";
                }
                return getPercentStr(rule.getValue(), false, false);
            }

            // Turns the value red whenever it differs from the default. An empty or null default
            // counts as "0". When both are numbers they are compared with sameDouble, so "5" and
            // "5.000" match; otherwise the raw strings must be equal.
            public Color getForeground(Object element) {
                Rule rule = (Rule) element;
                String defValue = rule.getDefValue();
                if (StringUtil.isStringEmptyOrNull(defValue)) {
                    defValue = "0";
                }
                String value = rule.getValue();
                if (NumberUtil.isDouble(defValue)
                        && NumberUtil.isDouble(value)) {
                    if (!NumberUtil.sameDouble(Double.valueOf(defValue), Double.valueOf(value))) {
                        return ResourceManager.getColor(new RGB(255, 0, 0));
                    } else {
                        return super.getForeground(element);
                    }
                } else {
                    if (!defValue.equals(value)) {
                        return ResourceManager.getColor(new RGB(255, 0, 0));
                    } else {
                        return super.getForeground(element);
                    }

                }
            }
        });

        grid.setLinesVisible(true);
        grid.setHeaderVisible(true);
        grid.setCellSelectionEnabled(true);

        // Created last, after the columns, editors and labels are in place, with the same viewer
        // and generator; changeEditStatus delegates to it.
        feeRateCompositeGridCtrl = new FeeRateCompositeGridCtrl(feeRateComposite, ruleGridTreeViewer, generator);
    }

    /**
     * Returns "" for null, and a numeric string is formatted to three decimals. Other text is
     * returned unchanged while editing. Otherwise it is evaluated as an expression with a fresh
     * RuleScript, so names in it resolve to RATE values of rules in ruleList, and the result is
     * formatted to three decimals. isDef selects default conclusions for those lookups.
     */
    private String getPercentStr(String value, boolean isEditing, boolean isDef) {
        if (value == null) {
            return "";
        }
        try {
            // direct number format to *.X
            value = FormatUtil.formatDecimal(Double.valueOf(value), 3);
        } catch (NumberFormatException e) {
            if (isEditing) {
                return value;
            }
            Expression expr = new Expression();
            expr.setExpr(value);
            RuleScript ruleScript = new RuleScript(isDef);
            expr.calc(ruleScript);
            value = FormatUtil.formatDecimal(expr.getValue(), 3);
            expr = null;
            ruleScript = null;
        }
        return value;
    }

    /**
     * Does nothing when no list is set or it has no items. Otherwise it resets values, then sets
     * the same list as input again and refreshes so every cell and color is recomputed.
     */
    public void restToDefault() {
        ruleGridTreeViewer.getGrid().deselectAll();
        if (ruleList != null && ruleList.getItems() != null && !ruleList.getItems().isEmpty()) {
            this.doingRest(ruleList);
            ruleGridTreeViewer.setInput(ruleList);
            ruleGridTreeViewer.refresh();
            ruleGridTreeViewer.expandAll();
        }

    }

    /**
     * Depth-first walk: a leaf Rule gets its default copied into its value, and branches are only
     * descended into. Children come from getChildren, so branches that the condition filter drops
     * keep their values.
     */
    private void doingRest(Object obj) {
        if (obj == null) {
            return;
        }

        if (obj instanceof Rule) {
            if (!this.hasChildren(obj)) {
                Rule rule = (Rule) obj;
                rule.setValue(rule.getDefValue());
            }
        }
        for (Object element : this.getChildren(obj)) {
            this.doingRest(element);
        }
    }

    /**
     * RuleList items are returned unfiltered, while a Rule's branches go through dataFillter.
     * Anything else, or an element with no children, gives an empty array.
     */
    private Object[] getChildren(Object parent) {
        if (!hasChildren(parent)) {
            return new Object[0];
        }

        if (parent instanceof RuleList) {
            RuleList ruleList = (RuleList) parent;
            return ruleList.getItems().toArray();
        } else if (parent instanceof Rule) {
            Rule rule = (Rule) parent;
            return dataFillter(rule.getItems()).toArray();
        } else {
            return new Object[0];
        }
    }


    /**
     * True only for a non-empty RuleList or a Rule with at least one branch.
     */
    private boolean hasChildren(Object element) {
        if (element instanceof RuleList) {
            RuleList ruleList = (RuleList) element;
            if (ruleList.size() > 0) {
                return true;
            } else {
                return false;
            }
        } else if (element instanceof Rule) {
            Rule rule = (Rule) element;
            if (rule.branchSize() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * With no condition set or a null list, the list is returned as is. Otherwise a rule is kept
     * when the set has no value for its code, when that value equals its name, or when its name is
     * "ELSE". Example: a value "A" for the code of branches A, B and ELSE keeps A and ELSE and
     * drops B.
     */
    private List<Rule> dataFillter(List<Rule> list) {
        List<Rule> result = list;
        if (cs != null && list != null) {
            result = new ArrayList<Rule>();
            String rs;
            for (Rule rule : list) {
                rs = cs.getCondValue(rule.getCode());
                if (rs == null || rs.equals(rule.getName())) {
                    result.add(rule);
                } else {
                    if ("ELSE".equals(rule.getName())) {
                        result.add(rule);
                    }
                }
            }
            return result;
        } else {
            return result;
        }

    }

    /**
     * 改变菜单栏编辑状态.
     *
     * @param canEdit 是否可以编辑
     */
    public void changeEditStatus(boolean canEdit) {
        // Passes the edit state to the grid control, then clears the selection and redraws the
        // whole tree expanded.
        feeRateCompositeGridCtrl.changeEditStatus(canEdit);
        ruleGridTreeViewer.getGrid().deselectAll();
        ruleGridTreeViewer.refresh();
        ruleGridTreeViewer.expandAll();
    }

}
