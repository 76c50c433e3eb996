/*
 * A modeless, non-blocking variant of the quantity formula dialog, shared through getInstance so
 * grid selection can keep rebinding one open window. Each time the element changes, the
 * CombineScriptEnv used for calculation is reset and rebound to the relevant quota, either the
 * element itself or the quota that owns a QtyExpression's formula. This lets formulas evaluate
 * against that quota. An extra button inserts QDL into the process text, enabled only for
 * quota-related elements, and the lock rules are widened to cover expression rows and
 * GridItemCreator rows. The result area is replaced with a label plus a large read-only text.
 */
package com.drametia.atom.shell.qty.dialog;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CombineScriptEnv;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.atom.cost.business.qty.IFormulaProvider;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QtyListingEnvExpressionDialog extends QtyExpressionDialog
{
    /**
     * Separate from the parent's static instance; addGridListiner is overridden to use this one,
     * so getInstance alone is enough to wire the listeners.
     */
    private static QtyListingEnvExpressionDialog instance;
    
    private QtyExpressionCompositeCtrl qtyExpressionCompositeCtrl;
    
    private Label lblResult;
    
    private CombineScriptEnv calcScript;
    
    private HButton btnQDL;
    
    public static QtyListingEnvExpressionDialog getInstance()
    {
        // Created once on the primary shell; the style and non-blocking mode are reapplied on
        // every call, which affects the next open.
        if (instance == null)
            instance = new QtyListingEnvExpressionDialog(ShellUtils.getPrimaryShell());
        instance.setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
        instance.setBlockOnOpen(false);
        return instance;
    }
    
    /**
     * @param shell
     */
    public QtyListingEnvExpressionDialog(Shell shell)
    {
        super(shell);
    }
    
    @Override
    protected void addGridListiner()
    {
        instance.addListener();
        
    }
    
    @Override
    public boolean needLockUpdate()
    {
        // A QtyExpression is editable unless it is a cost-item reference or a caption expression;
        // a GridItemCreator row is always locked; everything else uses the listing/quota rule.
        boolean needLockUpdate = super.needLockUpdate();
        if (element instanceof QtyExpression)
        {
            if (element instanceof CostItemRefQtyExpression || element instanceof CaptionQtyExpression)
                return true;
            else
                return false;
        }
        else if (element instanceof GridItemCreator)
            return true;
        else
            return needLockUpdate;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.drametia.atom.shell.qty.dialog.QtyExpressionDialog#setElement(java
     * .lang.Object)
     */
    @Override
    public void setElement(Object element)
    {
        // The parent redraws first, then the label is refreshed and the script is rebuilt; before
        // the dialog area exists, the control is null and the method stops early.
        super.setElement(element);
        if (lblResult != null)
            updateLblResult();
        
        if (qtyExpressionCompositeCtrl == null)
            return;
        
        if (calcScript == null)
            calcScript = (CombineScriptEnv) qtyExpressionCompositeCtrl.getCalcScript();
        
        // The script is emptied before being rebound, so the previous row's quota does not stay in
        // scope when the new element has no quota.
        calcScript.resetScript(new IScript[] {});
        setScript(element);
        
        setQDLButtonStatus();
        
    }
    
    /**
     * 设置清单量按钮状态
     * 
     * @Description: 设置清单量按钮状态
     */
    protected void setQDLButtonStatus()
    {
        // Disabled by default; enabled only for a Quota, or for a QtyExpression whose formula
        // belongs to a Quota.
        if (btnQDL == null || btnQDL.isDisposed())
            return;
        
        btnQDL.setEnabled(false);
        if (element instanceof Quota)
        {
            btnQDL.setEnabled(true);
            return;
        }
        
        if (element instanceof QtyExpression)
        {
            QtyExpression qtyExpression = (QtyExpression) element;
            MultyFormula formula = qtyExpression.getFormula();
            if (formula == null)
                return;
            
            IFormulaProvider owner = formula.getOwner();
            if (owner instanceof Quota)
                btnQDL.setEnabled(true);
            
        }
        
    }
    
    /**
     * 设置公式脚本
     * 
     * @Description: 通过element设置公式脚本
     * @param element
     */
    protected void setScript(Object element)
    {
        // Other element types leave the just-reset script empty.
        if (element instanceof Quota)
        {
            Quota quota = (Quota) element;
            setQuotaScript(quota);
        }
        else if (element instanceof QtyExpression)
        {
            QtyExpression qtyExpression = (QtyExpression) element;
            setQtyExprScript(qtyExpression);
        }
    }
    
    private void setQtyExprScript(QtyExpression qtyExpression)
    {
        MultyFormula formula = qtyExpression.getFormula();
        if (formula == null)
            return;
        
        IFormulaProvider owner = formula.getOwner();
        if (owner instanceof Quota)
        {
            Quota quote = (Quota) owner;
            setQuotaScript(quote);
        }
    }
    
    private void setQuotaScript(Quota quote)
    {
        // The quota is added to the script only when its root project is not of the quota pricing
        // type; otherwise the script keeps its previous contents.
        if (!((Project) (quote.getRoot())).isQuotaPricingType())
        {
            calcScript.resetScript(new IScript[] { quote });
        }
    }
    
    @Override
    public boolean close()
    {
        return super.close();
        
    }
    
    /**
     * Always sets the fixed caption, which replaces the longer initial label text set in
     * createResultArea.
     */
    protected void updateLblResult()
    {
        if (lblResult.isDisposed())
            return;
        StringBuffer buff = new StringBuffer("");
        buff.append("计算结果");
        lblResult.setText(buff.toString());
    }
    
    @Override
    protected QtyExpressionComposite createQtyExprPart(Composite container)
    {
        // lbl计算结果
        QtyExpressionComposite qtyCmp = new QtyExpressionComposite(container, SWT.NONE)
        {
            
            /*
             * (non-Javadoc)
             * @see com.drametia.atom.shell.qty.dialog.QtyExpressionComposite#
             * genQtyExpressionCmpCtrl()
             */
            @Override
            protected QtyExpressionCompositeCtrl genQtyExpressionCmpCtrl()
            {
                // On first build the shared script is created empty and filled from the current
                // element, and the same object is handed to the control, so later resets in
                // setElement affect its calculations.
                if (calcScript == null)
                {
                    calcScript = new CombineScriptEnv(new IScript[0]);
                    setScript(element);
                }
                
                qtyExpressionCompositeCtrl = new QtyExpressionCompositeCtrl(this, calcScript)
                {
                    
                    @Override
                    protected String getCalcText()
                    {
                        return super.getCalcText();
                    }
                    
                };
                return qtyExpressionCompositeCtrl;
            }
            
            /*
             * (non-Javadoc)
             * @see com.drametia.atom.shell.qty.dialog.QtyExpressionComposite#
             * createRightFuncButton(org.eclipse.swt.widgets.Composite)
             */
            @Override
            protected void createRightFuncButton(Composite cmpButton)
            {
                // Clicks are ignored while the element is locked; otherwise QDL is inserted
                // through the composite's control.
                btnQDL = WidgetFactory.createButton(cmpButton, "清单量", new SelectionAdapter()
                {
                    
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        if (needLockUpdate())
                            return;
                        ctrl.insertIntoText("QDL");
                    }
                });
                btnQDL.setLayoutData(new GridData(GridData.FILL_VERTICAL));
                // Applies the initial enabled state, since setElement may have run before the
                // button existed.
                setQDLButtonStatus();
                
                // The parent's buttons are added after QDL, so QDL comes first in the button
                // column.
                super.createRightFuncButton(cmpButton);
                
            }
            
            /*
             * (non-Javadoc)
             * @see
             * com.drametia.atom.shell.qty.dialog.QtyExpressionComposite#createResultArea
             * (org.eclipse.swt.widgets.Composite)
             */
            @Override
            protected void createResultArea(Composite parent)
            {
                lblResult = new Label(parent, SWT.NONE);
                lblResult.setText("计算结果=新表达式/单位系数");
                updateLblResult();
                // Fills the inherited result field that the parent reads in doingUpdateQtyExpr; it
                // is read-only, wraps, and uses a 16-point font.
                textResult = new Text(parent, SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.MULTI);
                textResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                textResult.setFont(ResourceManager.getFont("宋体", 16, SWT.NORMAL));
            }
        };
        return qtyCmp;
    }
}
