/*
 * Builds a grid tree of AdjustControl rows that mirrors the project's cost items, and lets the
 * user set control totals for the five named measure-cost items of each SpecListing. Those values
 * are then written into each SpecListing's "CS" cost tab and the project is recalculated. The
 * constructor finds the root Project, decides whether the policy minimum for the AQWMSGF fee
 * applies, builds the widgets and loads the rows. When a minimum applies, a top panel spreads it
 * over the qualifying unit projects in proportion to their default AQWMSGF rates, and can first
 * refuse if a spec listing would end at or below that rate. The policy, manual and clear actions
 * each end in doAdjustControl, which copies row values into control totals, stores the reverse
 * settings held in this composite's fields, recalculates and refreshes the grid. Each action runs
 * inside a ProgressDialog, but its work is queued onto the UI thread with asyncExec.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.ICostTabPrecisionCtrl;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.core.costlib.rule.RuleUtil;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * 调整控制设置
 */
public class AdjustControlComposite extends BaseGridComposite {

    /**
     * Root Project of costItem; stays null when costItem is null or its root is not a Project.
     */
    private Project project;
    private CostItem costItem;
    /**
     * True when the policy executor reports the fee setting, or the item's quota passes
     * is13CostQuota or is16Or17CostQuota; it selects the newer schema file and is required before
     * totalAQWMSGF is computed.
     */
    private boolean hasAQWMSGF = false;
    /**
     * Controls the visibility of the "优质工程" column and is written to the BH_YZGCF project param in
     * setReverseType; starts true and is overwritten from the project when one exists.
     */
    private boolean bhyzgcf = true;
    /**
     * Mirrors the top panel's checkbox. It only becomes true when that panel is built, so
     * checkLowRate does nothing when no minimum applies.
     */
    private boolean isLowRate = false;
    /**
     * Kept in step with the bottom checkbox, loaded from project params in refreshButtons (default
     * true) and pushed to the project in setReverseType.
     */
    private boolean reverseWhenZero = true;
    /**
     * Same life cycle as reverseWhenZero, stored as the "notReverseWhenLower" project param.
     */
    private boolean notReverseWhenLower = true;
    /**
     * Policy minimum for the whole project's AQWMSGF fee. It stays 0 unless initAQWMSGFCtr
     * computes it, and values below 1e-7 mean no minimum applies.
     */
    private double totalAQWMSGF;

    private Button btnNotReverse;
    private Button btnReverse;
    private Button btnLockCtrl;
    private Button btnReverseWhenZero;
    private Button btnNotReverseWhenLower;
    /**
     * One of "RevNo", "RevYes" or "RevLock", taken from the selected radio button's data and
     * applied to the project by setReverseType.
     */
    private String reverseType;
    /**
     * Precision last passed to setDec, which also pushes it to every row; rows use it to round
     * their share in the policy split.
     */
    private int dec;

    public AdjustControlComposite(Composite parent, int style, CostItem costItem) {
        super(parent, style);
        this.costItem = costItem;
        // The project must be resolved first, because the executor, bhyzgcf and initAQWMSGFCtr all
        // read it.
        initProject();
        // Default schema, replaced below when the fee setting applies; both are chosen before
        // createMainArea runs.
        this.schemeName = "adjustControlSchema.xml";
        if (project != null) {
            PolicyExecutor executor = project.getExecutor();
            // 1. 存在安全文明设置文件
            this.hasAQWMSGF = executor.hasAQWMSGF() || CostQuotaUtil.is13CostQuota(costItem)
                    || CostQuotaUtil.is16Or17CostQuota(costItem);
            if (this.hasAQWMSGF) {
                this.schemeName = "newAdjustControlSchema.xml";
            }
            bhyzgcf = project.getBhyzgcf();
        }
        // Computed before createMainArea because createTopPart and getReverseRateStyle read
        // totalAQWMSGF, and it depends on hasAQWMSGF being set just above.
        initAQWMSGFCtr();
        createMainArea(this);
        // Rows and button states are loaded only after the widgets exist, since refreshButtons
        // writes to the buttons.
        refreshData();
    }

    /**
     * Reloads the row tree from the project, resets the radio and checkbox states from project
     * params, and reapplies the "优质工程" column visibility.
     */
    public void refreshData() {
        initInputData();
        refreshButtons();
        setYZGCColumnVisible(bhyzgcf);
    }

    private void initInputData() {
        // Without a project the grid is cleared.
        if (project == null) {
            setInput(null);
            return;
        }
        AdjustControl ctrlModel = transToAdjustCtrlModel();
        ArrayList<AdjustControl> ctrlModels = new ArrayList<AdjustControl>();
        // The input is always a one-element list whose single row wraps the project; every other
        // row hangs below it.
        ctrlModels.add(ctrlModel);
        setInput(ctrlModels);
        // A unit-cost item shows the whole tree; otherwise only three levels are expanded.
        if (CostItemUtil.isUnitCost(costItem)) {
            gridTreeViewer.expandAll();
        } else {
            gridTreeViewer.expandToLevel(3);
        }
    }

    private AdjustControl transToAdjustCtrlModel() {
        AdjustControl adjustControl = new AdjustControl();
        // The root row wraps the project itself, not costItem, so the grid always shows the whole
        // project.
        adjustControl.setCostItem(project);
        addChildren(adjustControl, project);

        return adjustControl;
    }

    /**
     * Walks children depth-first in their stored order and adds a row only for CostItem children.
     * SpecListing rows are leaves because recursion stops at SpecListing, and a null or empty
     * child list ends the branch.
     */
    private void addChildren(AdjustControl owner, CostItem item) {
        if (item instanceof SpecListing) {
            return;
        }
        List<BaseItem> children = item.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }

        for (BaseItem baseItem : children) {
            if (baseItem instanceof CostItem) {
                AdjustControl adjustControl = new AdjustControl();
                CostItem cost = (CostItem) baseItem;
                adjustControl.setCostItem(cost);
                // Only SpecListing rows get starting values from their cost tab; other rows keep
                // AdjustControl defaults.
                if (cost instanceof SpecListing) {
                    initCtrlValue((SpecListing) cost, adjustControl);
                }
                owner.addItem(adjustControl);

                addChildren(adjustControl, cost);
            }
        }
    }

    private void initCtrlValue(SpecListing specListing, AdjustControl adjustControl) {
        // The "CS" object must be a StepCost; anything else leaves the row with its defaults.
        IScript object = specListing.getObjectByName("CS");
        if (object instanceof StepCost) {
            CostTab costTab = ((StepCost) object).getCostTab();
            CalcCostItem item = getItemByName(costTab, AdjustControl.AQWM_NAME);
            // Each of the five names is looked up on its own, and its current control total is
            // copied; a missing item leaves that field unchanged.
            if (item != null) {
                adjustControl.setAqsgf(item.getCtrlTotal());
            }

            item = getItemByName(costTab, AdjustControl.LSSS_NAME);
            if (item != null) {
                adjustControl.setLsssf(item.getCtrlTotal());
            }

            item = getItemByName(costTab, AdjustControl.WMSG_NAME);
            if (item != null) {
                adjustControl.setWmsgf(item.getCtrlTotal());
            }

            item = getItemByName(costTab, AdjustControl.YZZJ_NAME);
            if (item != null) {
                adjustControl.setYzzjf(item.getCtrlTotal());
            }

            item = getItemByName(costTab, AdjustControl.AQWMSG_NAME);
            if (item != null) {
                adjustControl.setAqwmsgf(item.getCtrlTotal());
            }
        }
    }

    /**
     * Leaves project null when costItem is null or the root is not a Project; initInputData and
     * getArea check for that.
     */
    private void initProject() {
        if (costItem == null) {
            return;
        }
        IBaseItem root = costItem.getRoot();
        if (root instanceof Project) {
            project = (Project) root;
        }
    }

    @Override
    public Control createTopPart(Composite parent) {
        // With no minimum (below 1e-7), null is returned instead of a top control.
        if (totalAQWMSGF < 1e-7) {
            return null;
        }
        String area = getArea();
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Group group = new Group(composite, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText("闽建筑[2015]39号");
        Text txtInfo = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        txtInfo.setLayoutData(new GridData(GridData.FILL_BOTH));
        txtInfo.setEditable(false);
        // The read-only text carries the policy wording from getInfo, whose figures match the
        // thresholds in getMaxTotal.
        txtInfo.setText(getInfo());
        txtInfo.setForeground(ColorUtils.COLOR_BLUE);

        Composite compositeSub = new Composite(group, SWT.NONE);
        GridLayout layoutSub = new GridLayout(2, false);
        layoutSub.marginHeight = 0;
        layoutSub.marginWidth = 0;
        compositeSub.setLayout(layoutSub);
        compositeSub.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label text = new Label(compositeSub, SWT.NONE);
        // Shows the raw survey area string next to the minimum formatted by StringUtil.
        String textMsg = String.format("当前工程总建筑面积：%s,  安全文明施工费最低限价:%s", area,
                StringUtil.formatDecimalByDef(totalAQWMSGF));
        text.setText(textMsg);
        GridData layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        text.setLayoutData(layoutData);

        // The checkbox starts checked, so isLowRate is set to true to match it; the listener keeps
        // the two in step afterwards.
        WidgetFactory.createCheckButton(compositeSub, "不低于标准费率", true, buildLowRateLicentener());
        isLowRate = true;
        Button button = new Button(compositeSub, SWT.NONE);
        button.setText("按政策文件应用限价");
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, true));
        button.addSelectionListener(buildAjustAQWMSGF());
        button.setFocus();
        return composite;
    }

    /**
     * Copies the low-rate checkbox state into isLowRate on every toggle.
     */
    private SelectionListener buildLowRateLicentener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    isLowRate = button.getSelection();
                }
            }
        };
    }

    private SelectionListener buildAjustAQWMSGF() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                adjustAQWMSGFCtr();
            }

        };
    }

    private void adjustAQWMSGFCtr() {
        // The project's current computed AQWMSGF fee, read from its result value set.
        double value = ValueSetUtil.getValue("AQWMSGF", project.getResultValueSet());
        // If the fee already exceeds the minimum by more than 1e-7, the user must confirm; any
        // answer other than index 0 aborts.
        if (value - totalAQWMSGF > 1e-7) {
            if (DialogAssistant.openQuestion("当前安全文明施工费已达到最低限价，是否继续按政策文件应用限价？") != 0) {
                return;
            }
        }

        // unitControls receives (unit row, default rate) pairs to split the minimum over, and
        // adjustItems receives the remaining unit rows; both are filled by getTotalRate.
        final Tuples<AdjustControl, Double> unitControls = Tuples.create();
        List<AdjustControl> adjustItems = new ArrayList<AdjustControl>();
        final double total = getTotalRate(unitControls, adjustItems);
        // No unit project of the four split types has a spec listing, so there is nothing to
        // distribute.
        if (unitControls.isEmpty()) {
            return;
        }

        // Dry run on cloned rows; when the low-rate option is on and a spec listing would land at
        // or below its default rate, nothing is applied.
        boolean hasLowRate = checkLowRate(unitControls, total);
        if (hasLowRate) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(getShell(), "按政策文件应用限价");
        try {
            // Forked and not cancelable. The actual work is posted with asyncExec because it
            // recalculates and refreshes grid widgets, which SWT only allows on the UI thread.
            dialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在应用限价…", IProgressMonitor.UNKNOWN);

                    getDisplay().asyncExec(new Runnable() {

                        public void run() {
                            adjustPrjAQWMSGF(unitControls, adjustItems, total);

                        }
                    });
                    // The monitor ends as soon as the work is queued; the queued runnable then
                    // runs on the display thread.
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DialogAssistant.openInfomation("应用成功！");
    }

    /**
     * Performs the same proportional split as setTJNAZAqwmsgf, but on clones, and stops at the
     * first unit that underLowRate flags. Example: minimum 160000, rates 2.0 and 3.0 (total 5.0)
     * give the first unit round(160000 × 0.4) = 64000 and leave 96000 for the last.
     */
    private boolean checkLowRate(Tuples<AdjustControl, Double> unitControls, double total) {
        if (!isLowRate) {
            return false;
        }
        Iterator<Tuple<AdjustControl, Double>> iterator = unitControls.iterator();
        int size = unitControls.size();
        int count = 1;
        double overplus = totalAQWMSGF;
        // Only the first size-1 tuples are rounded shares; the tuple at index size-1 takes the
        // remainder, so the shares add up to the minimum exactly.
        while (iterator.hasNext() && (count < size)) {
            Tuple<AdjustControl, Double> tuple = iterator.next();
            AdjustControl left = getCloneAjustCtr(tuple);
            Double right = tuple.right();
            double unitCtr = FuncMath.roundFloatTo(totalAQWMSGF * (right / total),
                    left.getDec());
            left.setAqwmsgf(unitCtr);
            if (underLowRate(left)) {
                return true;
            }
            overplus -= unitCtr;
            count++;
        }

        // With a single unit the loop does not run and that unit receives the whole minimum.
        Tuple<AdjustControl, Double> tuple = unitControls.get(size - 1);
        AdjustControl left = getCloneAjustCtr(tuple);
        left.setAqwmsgf(overplus);
        if (underLowRate(left)) {
            return true;
        }

        return false;
    }

    /**
     * Only UnitProject rows are checked, and only their direct SpecListing children. A child whose
     * value still equals the tab's control total is skipped as unchanged.
     */
    private boolean underLowRate(AdjustControl left) {
        CostItem unitItem = left.getCostItem();
        if (unitItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) unitItem;
            double defRate = getAQWMSGFRate(unitProject);
            List<AdjustControl> adjustItems = left.getItems();
            if (CollectionUtil.isEmpty(adjustItems)) {
                return false;
            }
            for (AdjustControl adjustControl : adjustItems) {
                CostItem item = adjustControl.getCostItem();
                if (item instanceof SpecListing) {
                    SpecListing specListing = (SpecListing) item;
                    IScript object = specListing.getObjectByName("CS");
                    if (object instanceof StepCost) {
                        CostTab costTab = ((StepCost) object).getCostTab();
                        CalcCostItem calcItem = getItemByName(costTab, AdjustControl.AQWMSG_NAME);
                        if (calcItem == null) {
                            continue;
                        }
                        if (NumberUtil.sameDouble(adjustControl.getAqwmsgf(), calcItem
                                .getCtrlTotal())) {
                            continue;
                        }
                        // Expresses the fee as a percent of the item's base. Example: fee 20000 on
                        // base 1000000 gives 20000 / 10000 = 2.0, and with a default rate of 2.0
                        // the difference is 0 < 1e-7, so equal counts as under.
                        double rate = adjustControl.getAqwmsgf() / (calcItem.getBaseValue() * 0.01);
                        if (rate - defRate < 1e-7) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Clones the row so the dry run's setAqwmsgf leaves the grid's own row value untouched;
     * returns null if cloning is not supported.
     */
    private AdjustControl getCloneAjustCtr(Tuple<AdjustControl, Double> tuple) {
        AdjustControl left = null;
        try {
            left = tuple.left().clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return left;
    }

    private void adjustPrjAQWMSGF(Tuples<AdjustControl, Double> unitControls,
            List<AdjustControl> adjustItems, double total) {
        // Switches to "RevNo" and recalculates first, so the totals read in setUnTJNAZAqwmsgf come
        // from a calculation without reverse.
        setNotReverseRate();
        // Unit projects outside the split keep their current fee before the split values are
        // assigned.
        setUnTJNAZAqwmsgf(adjustItems);
        setTJNAZAqwmsgf(unitControls, total);

        // Writes the new values into the cost tabs and applies reverseType, which refreshButtons
        // set to "RevLock" whenever a minimum exists.
        doAdjustControl();
    }

    /**
     * Assigns each unit row its rounded share totalAQWMSGF × rate / total at that row's precision,
     * and gives the tuple at index size-1 whatever is left. The rows changed here are the grid's
     * real rows, not clones.
     */
    private void setTJNAZAqwmsgf(Tuples<AdjustControl, Double> unitControls, double total) {
        Iterator<Tuple<AdjustControl, Double>> iterator = unitControls.iterator();
        int size = unitControls.size();
        int count = 1;
        double overplus = totalAQWMSGF;
        while (iterator.hasNext() && (count < size)) {
            Tuple<AdjustControl, Double> tuple = iterator.next();
            AdjustControl left = tuple.left();
            Double right = tuple.right();
            double unitCtr = FuncMath.roundFloatTo(totalAQWMSGF * (right / total),
                    left.getDec());
            left.setAqwmsgf(unitCtr);
            overplus -= unitCtr;
            count++;
        }

        Tuple<AdjustControl, Double> tuple = unitControls.get(size - 1);
        AdjustControl left = tuple.left();
        left.setAqwmsgf(overplus);
    }

    /**
     * Of the unit rows that getTotalRate left behind, only the "市政" and "园林" types are touched:
     * their spec listings are set to their current calculated fee. Other types keep their row
     * values.
     */
    private void setUnTJNAZAqwmsgf(List<AdjustControl> adjustItems) {
        Iterator<AdjustControl> iterator = adjustItems.iterator();
        while (iterator.hasNext()) {
            AdjustControl control = iterator.next();
            CostItem item = control.getCostItem();
            if (item instanceof UnitProject) {
                UnitProject unitProject = (UnitProject) item;
                String type = unitProject.getUnitProjectType();
                if (StringUtil.sameStr("市政", type) || StringUtil.sameStr("园林", type)) {
                    setAQWMSGFCtr(control);
                }
            }
        }

    }

    private void setNotReverseRate() {
        // Recalculating right after the style change makes the calculated totals reflect "RevNo".
        project.setReverseRateStyle("RevNo");
        project.calc();
    }

    /**
     * 获取可调整的单位工程及合计费率
     * @param unitControl
     * @param adjustItems 
     * @return
     */
    private double getTotalRate(Tuples<AdjustControl, Double> unitControl,
            List<AdjustControl> adjustItems) {
        // First every UnitProject row in the tree is gathered into adjustItems. Units of the four
        // split types are then removed from it, and those with a SpecListing are paired with their
        // default rate, which is added to total. Example: rates 2.5 and 1.5 give a total of 4.0.
        Object input = gridTreeViewer.getInput();
        double total = 0;
        if (input instanceof List) {
            List<AdjustControl> items = (List<AdjustControl>) input;
            getUnitAdjCtrs(items, adjustItems);
            Iterator<AdjustControl> iterator = adjustItems.iterator();
            while (iterator.hasNext()) {
                AdjustControl control = iterator.next();
                CostItem item = control.getCostItem();
                if (item instanceof UnitProject) {
                    UnitProject unitProject = (UnitProject) item;
                    String type = unitProject.getUnitProjectType();
                    if (StringUtil.sameStr("土建", type) || StringUtil.sameStr("安装", type)
                            || StringUtil.sameStr("装饰", type)
                            || StringUtil.sameStr("修缮", type)) {
                        if (hasSpeclisting(unitProject)) {
                            double rate = getAQWMSGFRate(unitProject);
                            total += rate;
                            unitControl.add(control, rate);
                        }
                        // Removed even without a spec listing, so such a unit is neither split nor
                        // given a fixed fee.
                        iterator.remove();
                    }
                }
            }

            return total;
        } else {
            return total;
        }
    }

    private boolean hasSpeclisting(UnitProject unitProject) {
        List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);

        // True when getChildrenByClass finds at least one SpecListing under the unit.
        return !CollectionUtil.isEmpty(speclistings);
    }

    /**
     * 获取所有单位工程
     * @param children
     * @param adjustItems 
     */
    private void getUnitAdjCtrs(List<AdjustControl> children, List<AdjustControl> adjustItems) {
        // Depth-first collection of UnitProject rows that also descends into unit rows, so nested
        // units are gathered too.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (AdjustControl adjustControl : children) {
            CostItem item = adjustControl.getCostItem();
            if (item instanceof UnitProject) {
                adjustItems.add(adjustControl);
            }
            getUnitAdjCtrs(adjustControl.getItems(), adjustItems);
        }
    }

    /**
     * Recurses through every descendant row and sets each SpecListing row to the cost item's
     * calculated total (getTotal, not getCtrlTotal).
     */
    private void setAQWMSGFCtr(AdjustControl control) {
        List<AdjustControl> items = control.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (AdjustControl adjustControl : items) {
            CostItem item = adjustControl.getCostItem();
            if (item instanceof SpecListing) {
                SpecListing specListing = (SpecListing) item;
                IScript object = specListing.getObjectByName("CS");
                if (object instanceof StepCost) {
                    CostTab costTab = ((StepCost) object).getCostTab();
                    CalcCostItem calcCostItem = getItemByName(costTab, AdjustControl.AQWMSG_NAME);
                    if (calcCostItem != null) {
                        adjustControl.setAqwmsgf(calcCostItem.getTotal());
                    }
                }
            }
            setAQWMSGFCtr(adjustControl);
        }
    }

    private double getAQWMSGFRate(UnitProject unitProject) {
        // A unit without rate rules, or without an "AQWMSGF" rule in the "StepCost" list, counts
        // as rate 0.
        List<RuleList> rateRules = unitProject.getRateRules();
        if (CollectionUtil.isEmpty(rateRules)) {
            return 0;
        }
        RuleList csRuleList = RuleUtil.getRuleListByName(rateRules, "StepCost");
        int index = csRuleList.indexOf("AQWMSGF");
        if (index == -1) {
            return 0;
        }
        // Gathers all of the unit project's conditions so the rule can choose the default
        // conclusion that matches them; the string is parsed with Double.valueOf.
        CondSet conds = new CondSet("", "");
        unitProject.getAllCondSet(conds);
        Rule item = csRuleList.getItem(index);
        String dfValue = item.getConclusionDefValue(conds);

        return Double.valueOf(dfValue);
    }

    private String getInfo() {
        return "      新建的建筑工程，发包的总建筑面积大于2000平方米的，其安全文明施工费（含建筑与安装，下同）按不低于16万元计算；"
                + "发包的总建筑面积小于2000平方米的，按每平米不低于80元计算。安全文明施工费最低取值按政策文件费率比例分配给相应建筑和安装工程。";
    }

    /**
     * Returns the survey's total-area value as entered, or "" when there is no project or no such
     * survey item.
     */
    private String getArea() {
        if (project == null) {
            return "";
        }
        Survey survey = project.getSurvey();
        SurveyItem surveyitem = survey.getItemByName("总建筑面积");
        if (surveyitem != null) {
            return surveyitem.getValue();
        }
        return "";
    }

    public void setDataViewer() {
        // Column values for AdjustControl rows come from AdjustCtrlDataViewer.
        columnGenerator.registDataViewer(AdjustControl.class, new AdjustCtrlDataViewer());
    }

    public void setContentProvider() {
        gridTreeViewer.setContentProvider(new AdjustCtrlContentProvider());
    }

    /**
     * 应用规则调整控制
     */
    public void doAdjustControl() {
        // Gathers every SpecListing row at any depth, writes their five values into the cost tabs,
        // stores the reverse settings and recalculates, then refreshes the grid and the focused
        // project tab. Nothing happens when the input is not a list.
        Object input = gridTreeViewer.getInput();
        if (input instanceof List) {
            List<AdjustControl> items = (List<AdjustControl>) input;
            List<AdjustControl> adjustItems = new ArrayList<AdjustControl>();
            getAdjustItems(items, adjustItems);
            applyAdjustControl(adjustItems);
            setReverseType();

            GridUtil.refreshGrid(gridTreeViewer);
            ProjectViewUtils.refreshFocusTabItem();
        }
    }

    /**
     * 应用手动设置调整控制
     */
    public void adjustControl() {
        // Manual path: applies the values the user typed in the grid, with the same queued
        // UI-thread pattern as the policy path but without a success message.
        ProgressDialog dialog = new ProgressDialog(getShell(), "按手动设置应用限价");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在应用限价…", IProgressMonitor.UNKNOWN);

                    getDisplay().asyncExec(new Runnable() {

                        public void run() {
                            doAdjustControl();

                        }
                    });
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setReverseType() {
        IProjectParam projectParam = project.getProjectParam();
        // All four settings are written before calc, so the recalculation already uses them.
        projectParam.setBoolParam("BH_YZGCF", bhyzgcf);

        project.getReverseRateStyle();

        project.setReverseWhenZero(reverseWhenZero);
        projectParam.setBoolParam("notReverseWhenLower", notReverseWhenLower);
        project.setReverseRateStyle(reverseType);
        project.calc();
    }

    /**
     * Each SpecListing row whose "CS" object is a StepCost gets all five values written; values
     * equal to the current control total are skipped in setCtrlValue.
     */
    private void applyAdjustControl(List<AdjustControl> adjustItems) {
        if (CollectionUtil.isEmpty(adjustItems)) {
            return;
        }
        for (AdjustControl adjustControl : adjustItems) {
            CostItem item = adjustControl.getCostItem();
            if (item instanceof SpecListing) {
                SpecListing specListing = (SpecListing) item;
                IScript object = specListing.getObjectByName("CS");
                if (object instanceof StepCost) {
                    CostTab costTab = ((StepCost) object).getCostTab();
                    setCtrlValue(costTab, AdjustControl.WMSG_NAME, adjustControl.getWmsgf());
                    setCtrlValue(costTab, AdjustControl.AQWM_NAME, adjustControl.getAqsgf());
                    setCtrlValue(costTab, AdjustControl.LSSS_NAME, adjustControl.getLsssf());
                    setCtrlValue(costTab, AdjustControl.YZZJ_NAME, adjustControl.getYzzjf());
                    setCtrlValue(costTab, AdjustControl.AQWMSG_NAME, adjustControl.getAqwmsgf());

                }
            }
        }
    }

    private void setCtrlValue(CostTab costTab, String name, double value) {
        CalcCostItem calcItem = getItemByName(costTab, name);
        if (calcItem == null) {
            return;
        }
        // An unchanged value (by NumberUtil.sameDouble) is not rewritten.
        if (NumberUtil.sameDouble(value, calcItem.getCtrlTotal())) {
            return;
        }
        setCtrlValue(calcItem, value);
    }

    private void setCtrlValue(CalcCostItem item, Double value) {
        // -2 is the precision used unless the tab's owner implements ICostTabPrecisionCtrl, which
        // then decides it from project params, tab code, item code and whether the item is a sum
        // item.
        int totalDec = -2;
        IBaseItem owner = item.getOwner();
        if (owner instanceof CostTab) {
            CostTab costTab = (CostTab) owner;
            if (costTab.getOwner() instanceof ICostTabPrecisionCtrl) {
                ICostTabPrecisionCtrl iPc = (ICostTabPrecisionCtrl) costTab.getOwner();
                IProjectParam projParam = project.getProjectParam();
                totalDec = iPc.getCostTabTotalPrecision(projParam, costTab.getCode(),
                        item.getCode(), costTab.isSumItem(item));
            }
        } else {
            item.setCtrlTotal(FuncMath.roundFloatTo(value, totalDec));
            return;
        }
        item.setCtrlTotal(FuncMath.roundFloatTo(value, totalDec));
    }

    private CalcCostItem getItemByName(CostTab costTab, String name) {
        // Scans only the tab's direct children and returns the first CalcCostItem whose name
        // matches; null when none does.
        if (costTab.hasChildren()) {
            List<BaseItem> children = costTab.getChildren();
            for (BaseItem baseItem : children) {
                if (baseItem instanceof CalcCostItem) {
                    CalcCostItem item = (CalcCostItem) baseItem;
                    if (StringUtil.sameStr(name, item.getName())) {
                        return item;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 获取调整后分部分项
     * @param children
     * @param adjustItems
     */
    private void getAdjustItems(List<AdjustControl> children, List<AdjustControl> adjustItems) {
        // Depth-first collection of every SpecListing row, including those below other rows.
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (AdjustControl adjustControl : children) {
            CostItem item = adjustControl.getCostItem();
            if (item instanceof SpecListing) {
                adjustItems.add(adjustControl);
            }
            getAdjustItems(adjustControl.getItems(), adjustItems);
        }
    }

    private void refreshButtons() {
        Project root = (Project) costItem.getRoot();
        // "RevLock" is the default when a minimum applies; otherwise the project's stored style is
        // used.
        reverseType = getReverseRateStyle(root);
        if (this.reverseType == null) {
            reverseType = root.getReverseRateStyle();
        }
        // A stored "RevNo" is shown as "RevYes", so "不反算" is never preselected on load.
        if ("RevNo".equals(reverseType)) {
            reverseType = "RevYes";
        }
        btnNotReverse.setSelection("RevNo".equals(reverseType));
        btnReverse.setSelection("RevYes".equals(reverseType));
        btnLockCtrl.setSelection("RevLock".equals(reverseType));
        // Both flags default to true when the project params lack them.
        reverseWhenZero = root.getProjectParam().getBoolParam("reverseWhenZero", true);
        btnReverseWhenZero.setSelection(reverseWhenZero);

        notReverseWhenLower = root.getProjectParam().getBoolParam("notReverseWhenLower", true);
        btnNotReverseWhenLower.setSelection(notReverseWhenLower);
    }

    public Composite createButtomPart(Composite parent) {
        // Repeats refreshButtons' choice of reverseType; refreshButtons runs again at the end once
        // all the buttons exist.
        Project root = (Project) costItem.getRoot();
        reverseType = getReverseRateStyle(root);
        if (this.reverseType == null) {
            reverseType = root.getReverseRateStyle();
        }
        if ("RevNo".equals(reverseType)) {
            reverseType = "RevYes";
        }
        Composite composite = new HComposite(parent, SWT.NONE);
        // Eight columns hold the label, three radios, two checkboxes, the optional "包含优质工程"
        // checkbox and the cancel button.
        GridLayout gridLayout = new GridLayout(8, false);
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label label = new Label(composite, SWT.NONE);
        label.setText("反算设置：  ");
        btnNotReverse = WidgetFactory.createRadioButton(composite, "不反算",
                buildSelReverseModel());
        // Each radio carries its style string as data, and buildSelReverseModel copies it into
        // reverseType.
        btnNotReverse.setData("RevNo");
        btnReverse = WidgetFactory.createRadioButton(composite, "反算", buildSelReverseModel());
        btnReverse.setData("RevYes");
        btnLockCtrl = WidgetFactory.createRadioButton(composite, "锁定为控制价",
                buildSelReverseModel());
        btnLockCtrl.setData("RevLock");

        btnReverseWhenZero = WidgetFactory.createCheckButton(composite, "限价为0时反算",
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        reverseWhenZero = btnReverseWhenZero.getSelection();
                    }
                });

        btnNotReverseWhenLower = WidgetFactory.createCheckButton(composite, "低于标准费率时不反算",
                new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        notReverseWhenLower = btnNotReverseWhenLower.getSelection();
                    }
                });
        bhyzgcf = root.getBhyzgcf();
        // The "包含优质工程" checkbox exists only for projects that pass is08CostQuota or is13CostQuota.
        if (CostQuotaUtil.is08CostQuota(root) || CostQuotaUtil.is13CostQuota(root)) {
            WidgetFactory.createCheckButton(composite, "包含优质工程", bhyzgcf, buildBHYZGCF());
        }

        HButton cancelBtn = WidgetFactory.createButton(composite, "取消反算并清空限价",
                builderCancelReverse());
        // The cancel button takes the spare width and sits at the right end.
        cancelBtn.setLayoutData(new GridData(SWT.END, SWT.DEFAULT, true, true));
        refreshButtons();
        return composite;
    }

    private SelectionListener builderCancelReverse() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                clearControl();
            }

        };
    }

    /**
     * Same queued UI-thread pattern as the apply actions; the success message appears once
     * dialog.run returns.
     */
    private void clearControl() {
        ProgressDialog dialog = new ProgressDialog(getShell(), "取消反算并清空限价");
        try {
            dialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在清除…", IProgressMonitor.UNKNOWN);

                    getDisplay().asyncExec(new Runnable() {

                        public void run() {
                            clearReverseValue();

                        }
                    });
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DialogAssistant.openInfomation("取消成功！");

    }

    public void clearReverseValue() {
        // Sets the radios so that only "不反算" is selected.
        btnNotReverse.setSelection(true);
        btnLockCtrl.setSelection(false);
        btnReverse.setSelection(false);
        // setSelection fires no event in SWT, so a Selection event is sent by hand to make
        // buildSelReverseModel set reverseType to "RevNo".
        btnNotReverse.notifyListeners(SWT.Selection, new Event());
        clearControlValue();

        // Writes the cleared values and the "RevNo" style to the project and recalculates.
        doAdjustControl();
    }

    private void clearControlValue() {
        Object input = gridTreeViewer.getInput();
        if (input instanceof List) {
            List<AdjustControl> items = (List<AdjustControl>) input;
            // Zeroes the five values on each top-level row, which transToAdjustCtrlModel fills
            // with the single project row.
            for (AdjustControl adjustControl : items) {
                adjustControl.setAqwmsgf(0);
                adjustControl.setAqsgf(0);
                adjustControl.setWmsgf(0);
                adjustControl.setLsssf(0);
                adjustControl.setYzzjf(0);
            }
            return;
        }
    }

    private String getReverseRateStyle(Project root) {
        // "RevLock" when a minimum applies; null tells callers to use the project's stored style.
        if (totalAQWMSGF > 1e-7) {
            return "RevLock";
        }
        return null;
    }

    private void initAQWMSGFCtr() {
        // The minimum stays 0 for 16/17 quotas, when no unit project of the four split types
        // exists, when the area is not numeric or is not above 0, or when hasAQWMSGF is false.
        if (CostQuotaUtil.is16Or17CostQuota(project)) {
            return;
        }
        if (!hasNeedReverseUnitPrj()) {
            return;
        }
        String area = getArea();
        if (!NumberUtil.isDouble(area)) {
            return;
        }
        if (!hasAQWMSGF || Double.valueOf(area) <= 0) {
            return;
        }
        totalAQWMSGF = getMaxTotal(area);
    }

    private boolean hasNeedReverseUnitPrj() {
        // True as soon as one UnitProject returned by getChildrenByClass has one of the four split
        // types.
        List<UnitProject> unitprojects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitprojects)) {
            return false;
        }
        for (UnitProject unitProject : unitprojects) {
            String type = unitProject.getUnitProjectType();
            if (StringUtil.sameStr("土建", type) || StringUtil.sameStr("安装", type)
                    || StringUtil.sameStr("装饰", type) || StringUtil.sameStr("修缮", type)) {
                return true;
            }
        }
        return false;
    }

    private double getMaxTotal(String area) {
        double aqwmsgfCtr = 0;
        // Example: area 1500 gives 1500 × 80 = 120000, while 2000 or more gives the flat 160000.
        double areaSize = Double.valueOf(area);
        if (areaSize >= 2000) {
            aqwmsgfCtr = 160000;
        } else {
            aqwmsgfCtr = areaSize * 80;
        }
        return aqwmsgfCtr;
    }

    /**
     * Updates bhyzgcf and the column right away; the project param changes only when
     * setReverseType later runs.
     */
    private SelectionListener buildBHYZGCF() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    bhyzgcf = button.getSelection();
                    setYZGCColumnVisible(bhyzgcf);
                }
            }
        };
    }

    private SelectionListener buildSelReverseModel() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    // A radio group also fires for the button being deselected; those events are
                    // ignored so only the newly chosen style is kept.
                    if (!button.getSelection()) {
                        return;
                    }
                    Object data = button.getData();
                    if (data instanceof String) {
                        reverseType = (String) data;
                    }
                }
            }
        };
    }

    @Override
    public void createGridPart(Composite parent) {
        // The bottom controls are built before the grid, and the grid listeners are added after
        // super.createGridPart, since grid exists only from then on.
        this.createButtomPart(parent);
        super.createGridPart(parent);
        addToGridListener();
    }

    protected void createGridTreeViewer(Composite parent) {
        // Border plus both scroll bars; the tree viewer must be a GridTreeViewer for expandToLevel
        // and collapseToLevel.
        this.gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    private void addToGridListener() {
        grid.addTreeListener(buildGridTreeListener());
        grid.addMouseListener(buidGridMouseListener());
    }

    /**
     * Expand and collapse events both toggle the selected row one level.
     */
    private TreeListener buildGridTreeListener() {
        return new TreeListener() {

            public void treeExpanded(TreeEvent e) {
                expandToLevel();
            }

            public void treeCollapsed(TreeEvent e) {
                expandToLevel();
            }
        };
    }

    private MouseListener buidGridMouseListener() {
        return new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                // Only a click on the column titled "名称" toggles expansion; clicks elsewhere, or
                // outside any column, are ignored.
                GridColumn column = grid.getColumn(new Point(e.x, e.y));
                if (column == null) {
                    return;
                }
                if (StringUtil.sameStr(column.getText(), "名称")) {
                    expandToLevel();
                }
            }
        };
    }

    private void expandToLevel() {
        // Uses the first selected row only; with no selection nothing happens.
        GridItem[] selections = grid.getSelection();
        if (CollectionUtil.isEmpty(selections)) {
            return;
        }
        GridItem gridItem = selections[0];
        Object data = gridItem.getData();
        // Toggles one level: an expanded row collapses, a collapsed row opens its direct children.
        if (gridTreeViewer.getExpandedState(data)) {
            gridTreeViewer.collapseToLevel(data, 1);
        } else {
            gridTreeViewer.expandToLevel(data, 1);
        }
    }

    /**
     * 设置优质工程列是否显示
     * @param visible
     */
    public void setYZGCColumnVisible(boolean visible) {
        // Every column titled "优质工程" is shown or hidden, then the grid is refreshed.
        GridColumn[] columns = grid.getColumns();
        if (CollectionUtil.isEmpty(columns)) {
            return;
        }
        for (GridColumn gridColumn : columns) {
            String text = gridColumn.getText();
            if (StringUtil.sameStr(text, "优质工程")) {
                gridColumn.setVisible(visible);
            }
        }
        GridUtil.refreshGrid(gridTreeViewer);
    }

    /**
     * Stores the precision and pushes it into every row at any depth.
     */
    public void setDec(int dec) {
        this.dec = dec;
        Object input = gridTreeViewer.getInput();
        if (input instanceof List) {
            List<AdjustControl> items = (List<AdjustControl>) input;
            setAdjustControl(items, dec);
        }
    }

    private void setAdjustControl(List<AdjustControl> items, int dec) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        for (AdjustControl adjustControl : items) {
            adjustControl.setDec(dec);
            List<AdjustControl> children = adjustControl.getItems();
            setAdjustControl(children, dec);
        }
    }

    /**
     * Reflects the currently selected reverse style, not necessarily the project's stored one.
     */
    public String getReverseType() {
        return reverseType;
    }

    public int getDec() {
        return dec;
    }

    public boolean isNotReverseWhenLower() {
        return notReverseWhenLower;
    }

}
