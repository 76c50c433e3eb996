/*
 * Modal dialog that merges quotas sharing the current quota's code into that quota. The top pane
 * shows the current quota with its "Z" and "SB" content rows. The bottom pane lists candidates
 * from CombineToCurrentQuotaUtil.getSameCodeQuotas, each wrapped in a CheckCostItem. On OK, the
 * checked quotas go to the same util's doCombine, then the active project's undo/redo history is
 * cleared and the toolbar actions are refreshed before the dialog closes. quotaUtil is created
 * while the bottom grid is built, so okPressed depends on createDialogArea having run first.
 */
package com.drametia.atom.shell.quota.combine.like08;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.concrete.composite.CheckCostItem;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.quota.combine.CombineToCurrentQuotaUtil;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CombineToCurrentQuotaDialog extends CommonDialog {

    /**
     * The merge target, shown in the top tree and passed to doCombine.
     */
    private Quota quota;
    private CostItem costItem;

    private CombineQuotaListCompoiste canCombineGrid;

    /**
     * Created in buildCheckCostItems and reused in okPressed, so the candidate list and the merge
     * use the same instance.
     */
    private CombineToCurrentQuotaUtil quotaUtil;

    public CombineToCurrentQuotaDialog(Shell parentShell,Quota quota, CostItem costItem) {
        super(parentShell);
        this.quota = quota;
        this.costItem = costItem;
        setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE
                | SWT.TITLE | SWT.BORDER);
    }

    @Override
    protected Control createDialogArea(Composite parent) {


        // Vertical split; the weights of 32 and 68 give the top pane about a third of the height.
        HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.UP | SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite topComposite = new Composite(sashForm, SWT.NONE);
        topComposite.setLayout(new GridLayout(1, true));
        createPromptMessage(topComposite);
        createSeparator("当前定额", topComposite);
        createCurrentQuotaGrid(topComposite);

        Composite bottomComposite = new Composite(sashForm, SWT.NONE);
        bottomComposite.setLayout(new GridLayout(1, true));
        createSeparator("可以合并的同编号定额", bottomComposite);
        createCanCombineQuotasGrid(bottomComposite);

        sashForm.setWeights(new int[] { 32, 68 });

        return sashForm;
    }

    /**
     * Builds a two-column row holding a blue caption and a horizontal separator line that fills
     * the rest of the width.
     */
    private void createSeparator(String message, Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        HLabel label = new HLabel(composite, SWT.NONE);
        label.setText(message);
        label.setForeground(ColorUtils.COLOR_BLUE);

        HLabel lblSeparator = new HLabel(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
        lblSeparator.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    }

    private void createPromptMessage(Composite parent) {

        Label mergeMsg = new Label(parent,SWT.NONE);
        mergeMsg.setText("合并说明");

        Label label = new Label(parent,SWT.NONE);
        // Tells the user the merge cannot be undone, which matches the history clearing in
        // okPressed.
        label.setText("  点击\"合并\"对勾选的定额进行合并，合并操作不可撤销！");
    }

    private void createCanCombineQuotasGrid(Composite composite) {

        canCombineGrid = new CombineQuotaListCompoiste(composite);
        canCombineGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
        canCombineGrid.setInput(buildCheckCostItems());
    }

    private List<CheckCostItem> buildCheckCostItems() {

        List<CheckCostItem> checkCostItems = new ArrayList<>();

        // Built from both costItem and the target quota, which the util uses to find same-code
        // candidates.
        quotaUtil = new CombineToCurrentQuotaUtil(costItem,quota);

        List<Quota> quotas = quotaUtil.getSameCodeQuotas();

        for(Quota quota: quotas) {

            CheckCostItem checkCostItem = new CheckCostItem(quota);
            checkCostItems.add(checkCostItem);
        }

        return checkCostItems;
    }

    private void createCurrentQuotaGrid(Composite composite){

        QuotaContentTreeComposite quotaTree = new QuotaContentTreeComposite(composite,SWT.NONE,"currentQuotaScheme.xml");
        quotaTree.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The tree takes a list as input, so the single target quota is wrapped in one.
        List<Quota> quotas  = new ArrayList<>();
        quotas.add(quota);

        quotaTree.setInput(quotas);
        // Expanding at once shows the target's content rows without a click.
        quotaTree.getGridTreeViewer().expandAll();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("合并同编号定额到当前定额");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // The merge button is the default button.
        createButton(parent,IDialogConstants.OK_ID,"合并",true);
        createButton(parent,IDialogConstants.CANCEL_ID,"关闭",false);
    }

    @Override
    protected void okPressed() {

        // Only checked top-level quotas are returned; content rows inside them are ignored.
        List<CheckCostItem> checkedItems = canCombineGrid.getChecked();

        List<Quota> combineQuotas = new ArrayList<>();
        for(CheckCostItem item : checkedItems){
            Quota quota = (Quota) item.getItem();
            combineQuotas.add(quota);
        }

        // An empty selection still calls doCombine and still clears the history.
        quotaUtil.doCombine(quota,combineQuotas);

        //合并操作后清除撤销/重做记录
        disposeCommandHistory();

        //刷新导航上撤销/重做按钮
        ToolbarStatusHelper.refreshUndoRedoAction();

        //关闭对话框
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(540, 500);
    }


    /**
     * 合并定额完成以后，清除当前工程的撤销/重做记录
     */
    private void disposeCommandHistory() {

        // Clears the history of whichever project is active when the merge runs.
        ProjectHelperManager phm = ProjectHelperManager.getInstance();
        Project activeProject = phm.getActiveProject();
        CommandHistoryManager.getInstance().disposeHistory(activeProject);
    }
}
