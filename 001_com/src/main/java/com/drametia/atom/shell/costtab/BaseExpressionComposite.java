/*
 * Body of the base-expression dialog, with a BaseExpressionTopComposite for editing the expression
 * above two read-only boxes showing the expression result and the computed value. The constructor
 * stores the dialog and element before building the parts, because createTopPart reads the
 * cost-tab type through the dialog's composite. It then links the top part back and seeds it with
 * the element's base expression as both the initial and the new expression. Apply, button enabling
 * and the title are delegated to the top part or to the dialog.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.dialog.BaseExpressionDialog;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BaseExpressionComposite extends Composite {
    private BaseExpressionDialog dialog;
    private String flatCostTabType;
	private Text resultExpText;
	private Text result;
	private BaseExpressionTopComposite topComposite;
    private FlatCalcCostItem element;
   
    private Composite resultComp;

	public BaseExpressionDialog getDialog() {
        return dialog;
    }

	public void setDialog(BaseExpressionDialog dialog) {
        this.dialog = dialog;
    }

	public FlatCalcCostItem getElement() {
        return element;
    }

	public void setElement(FlatCalcCostItem element) {
        this.element = element;
    }
    
	public BaseExpressionComposite(Composite parent, int style, FlatCalcCostItem element, BaseExpressionDialog dialog) {
        super(parent, style);
        this.dialog=dialog;
        setLayout(new GridLayout());
        this.element=element;
        createTopPart(this);
        createBottomPart(this);
        topComposite.setBaseComposite(this);
        topComposite.setInitExp(element.getBaseExpression());
        topComposite.setNewExp(element.getBaseExpression());
    }
    
	private void createTopPart(Composite parent) {
        String flatCostTabType =getDialog().getCostTabComposite().getCostTabType();
        topComposite = new BaseExpressionTopComposite(parent, SWT.NONE, element, flatCostTabType);
    }
	
	private void createBottomPart(Composite parent){
        resultComp = new Composite(parent,SWT.NONE);
      
		resultComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns: the first row holds the two labels and the second holds the boxes beneath
		// them. The first box stretches horizontally, the second is fixed at 100 wide, and both
		// are 70 high.
		GridLayout glComp = new GridLayout(2, false);
		glComp.marginHeight = 10;
		glComp.marginWidth = 0;
		resultComp.setLayout(glComp);
		//结果文本框
		Label resultExplabel = new Label(resultComp, SWT.NONE);
		resultExplabel.setText("表达式结果");
		Label resultLabel = new Label(resultComp, SWT.NONE);
		resultLabel.setText("计算结果");

		resultExpText = new Text(resultComp, SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.READ_ONLY|SWT.MULTI);
		resultExpText.setFont(ResourceManager.getFont("宋体", 14, SWT.NORMAL));
		GridData resultExpLayout = new GridData(GridData.FILL_HORIZONTAL);
		resultExpLayout.heightHint = 70;
		resultExpText.setLayoutData(resultExpLayout);

		result = new Text(resultComp, SWT.BORDER|SWT.V_SCROLL|SWT.WRAP|SWT.READ_ONLY|SWT.MULTI);
		result.setFont(ResourceManager.getFont("宋体", 14, SWT.NORMAL));
		GridData resultLayout = new GridData();
		resultLayout.heightHint = 70;
		resultLayout.widthHint = 100;
		result.setLayoutData(resultLayout);
    }
	public void setApplyBtnEnable(boolean isEnable){
        // Needs a non-null dialog, as do setDialogTitle and getCostTabComposite.
        dialog.setApplyBtnEnable(isEnable);
	}
	
	public void setDialogTitle(String title) {
		dialog.setDialogTitle(title);
	}

	public void apply(IBaseExpressionComp costTabComposite){
        topComposite.apply(costTabComposite);
	}
	
	public String getNewExp(){
		String newExp = topComposite.getNewExp();
		// A null from the top part becomes "", so callers never get null.
		return newExp==null ? "" : newExp;
	}

	/**
	 * @return the resultExpText
	 */
	public Text getResultExpText() {
		return resultExpText;
	}

	public String getFlatCostTabType() {
		return flatCostTabType;
	}

	public void setFlatCostTabType(String flatCostTabType) {
		this.flatCostTabType = flatCostTabType;
	}

	/**
	 * @return the result
	 */
	public Text getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		// Valid only after construction. SWT's setText rejects null, so pass "" to clear the box.
		this.result.setText(result);	
	}
	
	public IBaseExpressionComp getCostTabComposite() {
		// Reads through the dialog on each call instead of keeping its own reference.
		return dialog.getCostTabComposite();
	}

    
}
