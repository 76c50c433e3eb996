/*
 * Dialog that lets the user adjust the base expressions of measure-item costs in bulk over a
 * chosen scope. setItem must be called before the dialog opens. It fixes the scope item, collects
 * the cost items to act on into targetElements, and builds the row data that createDialogArea
 * hands to BatchModifyCsBaseExComposite. Pressing the adjust button passes that composite and the
 * targets to BatchModifyCsBaseExpControl.doModifyExp and then recalculates the project. Toolbar
 * items placed in the button bar tick or clear every row of the composite.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.BatchModifyCsBaseExpControl;
import com.drametia.atom.shell.costtab.expr.BatchModifyCsBaseExComposite;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 批量调整措施项目费基数表达式
 */
public class BatchModifyCsBaseExpDialog extends CommonDialog {

    private CostItem item;

    /**
     * 工程
     */
    private Project project;

    private List<CostItem> targetElements;

    protected boolean bReplace = true;
    protected boolean bXs = false;
    protected boolean bClean = false;

    private Label warningLabel ;
    private Label despLabel;
    private  List<FlatCalcCostItem> items ;
    private BatchModifyCsBaseExComposite expMainComp;
    List<FlatCalcCostItem> models;
    public BatchModifyCsBaseExpDialog (final Shell parentShell, final Project project) {
        super(parentShell);
        this.project = project;
    }

    /**
     * Maps the chosen node to the cost items the adjustment acts on. A SpecListing or UnitProject
     * is its own single target, and a Project or SubProject contributes the UnitProject items
     * returned by getChildrenByClass. Any other item is replaced, in both the field and the target
     * list, by its owning UnitProject. The row data below is built from the parameter as passed,
     * not from the possibly replaced field.
     */
    public void setItem (final CostItem item) {
        this.item = item;
        targetElements = new ArrayList<CostItem>();
        if (item instanceof SpecListing) {
            targetElements.add((SpecListing)item);
        }
        else if (item instanceof UnitProject) {
            targetElements.add((UnitProject)item);
        }
        else if (item instanceof Project || item instanceof SubProject) {
            List<UnitProject> untis = item.getChildrenByClass(UnitProject.class);
            targetElements.addAll(untis);
        }
        else {
            UnitProject unti = item.getOwnerByClass(UnitProject.class);
            this.item = unti;
            targetElements.add(unti);
        }

        BatchModifyCsBaseExpControl control = new BatchModifyCsBaseExpControl();
        items =  control.buildDatas(item);
    }

    @Override
    protected Control createDialogArea (final Composite parent) {
        // A single-column grid stacks the scope label row, the expression composite and the
        // warning label from top to bottom.
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1,false));
        Composite labelComposite = new Composite(composite,SWT.NONE);
        labelComposite.setLayout(new GridLayout(2,false));
        despLabel = new Label(labelComposite,SWT.WRAP);

        createExpSettingCom(composite);
        warningLabel = new Label(composite, SWT.NONE);
        warningLabel.setForeground(ResourceManager.getColor(0, 0, 255));
        // This must run after despLabel is created, because adjustUI writes the scope text into
        // it.
        adjustUI();

        return composite;
    }

    private void createExpSettingCom (final Composite composite) {
        // Uses the rows built in setItem; without that call the composite receives null.
        expMainComp = new BatchModifyCsBaseExComposite(composite,SWT.NONE,items);
        expMainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    protected Point getInitialSize () {
        return new Point(600, 450);
    }

    @Override
    protected void configureShell (final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量调整措施项目费基数表达式"); 
    }

    @Override
    protected Control createButtonBar (final Composite parent) {
        return createCustomButtonBar(parent);
    }

    @Override
    protected void createButtonsForButtonBar (final Composite parent) {
        // Both buttons carry custom labels with mnemonics, and neither is marked as the default
        // button.
        createButton(parent, OK, "调整(&S)", false);
        createButton(parent, CANCEL, "取消(&C)", false);
    }

    @Override
    protected void okPressed () {

        //保存调整..
         boolean result = BatchModifyCsBaseExpControl.doModifyExp(expMainComp,targetElements);
         // On failure the dialog stays open, so the user can correct the input. The project is
         // recalculated, since a failure part-way leaves the tables already adjusted changed.
         if(!result){
             project.calc();
             DialogAssistant.openInfomation("调整无效，请检查");
             return;
         }
         // The success path also recalculates before closing, so the shown totals reflect the new
         // expressions.
         project.calc();
        super.okPressed();
    }

    @Override
    protected void cancelPressed () {
        super.cancelPressed();
    }

    /**
     * 刷新UI
     * 
     */
    private void adjustUI () {
        // 当前调整范围：
        String levelStr = "整个工程";
        // Each scoped pattern carries one %s for the item's name, while the whole-project text has
        // none, so String.format ignores the name for a Project. For example, a UnitProject named
        // X shows 当前调整范围：单位工程【X】, and a Project shows only 当前调整范围：整个工程.
        if (item instanceof SpecListing) {
            levelStr = "分部【%s】"; 
        }
        else if (item instanceof UnitProject) {
            levelStr = "单位工程【%s】"; 
        }
        else if (item instanceof SubProject) {
            levelStr = "单项工程【%s】"; 
        }

        despLabel.setText(String.format("当前调整范围："+levelStr, item.getName())); 
    }

    @Override
    protected void createCustomButtonForButtonBar (Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;
        createButtonComposite(parent);
    }
    private void createButtonComposite (Composite parent) {
        Composite composite = new Composite(parent, SWT.MULTI);
        // Five columns with zero margins, of which only the toolbar below is used.
        GridLayout glComposite = new GridLayout(5, false);
        glComposite.marginWidth = 0;
        glComposite.marginHeight = 0;
        composite.setLayout(glComposite);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // 全选
        ToolItem tiSelectAll = WidgetFactory.createToolItem(toolBar, "", ShareIcons.getIcons("全选.png"), addSelAllListener());
        tiSelectAll.setToolTipText("全选");
        // 全不选
        ToolItem tiUnSelectAll = WidgetFactory.createToolItem(toolBar, "", ShareIcons.getIcons("全不选.png"), addSelNoneListener());
        tiUnSelectAll.setToolTipText("全不选");
    }
    private SelectionListener addSelNoneListener () {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected (SelectionEvent e) {
                    // Clears the tick on every row of the composite.
                    expMainComp.doBtnSelectAllAction(false);
            }
        };
    }

    /**
     * 
     * 全选 listener <br>
     */
    private SelectionListener addSelAllListener () {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected (SelectionEvent e) {
                // Ticks every row of the composite.
                expMainComp.doBtnSelectAllAction(true);
            }
        };
    }
}
