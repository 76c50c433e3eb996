/*
 * Shows a non-blocking, modal editor for the base expression of one FlatCalcCostItem, with a
 * BaseExpressionComposite as its body. Callers supply the element through setElement, which takes
 * a TreeNode, and the cost-table component through setCostTabComposite. Both must be set before
 * the dialog area is built, because createDialogArea reads the element's display name. Apply
 * pushes the edit to that component, any other button recalculates the element, and close only
 * hides the window.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.BaseExpressionComposite;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>基数表达式对话框</p>
 */
public class BaseExpressionDialog extends CommonDialog{
	private final static int APPLT_BTN_ID = 1025;
	private final static String APPLY_BTN_LABEL = "应用(&A)";
	private String dialogTitle = "基数表达式编辑";
	private FlatCalcCostItem element;
	private IBaseExpressionComp costTabComposite;
	private Button applyBtn;
	private BaseExpressionComposite mainComposite;

	public BaseExpressionDialog(Shell parentShell) {
		super(parentShell);
		// open returns at once instead of waiting for the dialog to close.
		setBlockOnOpen(false);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL
				| SWT.RESIZE | SWT.BORDER);
	}

	/**
	 * 是否允许 应用 按钮
	 * 
	 * @param isEnable
	 */
	public void setApplyBtnEnable(boolean isEnable) {
		// Before the button bar has been created there is no button, so the call is ignored.
		if (applyBtn != null) {
			applyBtn.setEnabled(isEnable);
		}
	}
	
	/**
	 * Evaluates to 0.01.
	 */
	static public double RATE_COEF = 1.0 * 1.0 / 100.0;
	/**
	 * 定义按钮
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		applyBtn = this.createButton(parent,APPLT_BTN_ID,APPLY_BTN_LABEL,false);
		this.createButton(parent,IDialogConstants.CANCEL_ID,"关闭(&C)", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Apply sends the edit to the cost-table component. Any other button, such as Close,
		// recalculates the element before the base handling runs.
		if(buttonId == APPLT_BTN_ID){
			mainComposite.apply(costTabComposite);
		}else{
			CostItemUtil.calc(element);
		}
		super.buttonPressed(buttonId);
	}

	@Override
	public boolean close() {
		// The shell is hidden rather than disposed and true is returned, so the shell and its
		// widgets stay alive.
		if (this.getShell() != null) {
			this.getShell().setVisible(false);
		}
		return true;
	}

	public IBaseExpressionComp getCostTabComposite() {
		return costTabComposite;
	}

	public BaseExpressionComposite getMainComposite() {
		return mainComposite;
	}

	public void setMainComposite(BaseExpressionComposite mainComposite) {
		this.mainComposite = mainComposite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Sets the title from the element, replacing the plain title that configureShell set when
		// the shell was created; a null element fails at this point.
		initDialogData();
		mainComposite = new BaseExpressionComposite(parent, SWT.NONE, this.element,
				this);
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainComposite.layout();
		return mainComposite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(700, 600);
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(dialogTitle);
	}
	
	private void initDialogData() {
		setDialogTitle(element.getDispName());
	}
	
	public void setDialogTitle(String title) {
		if (this.getShell() != null) {
			if (title == null) {
				// For example, a display name "X" gives dialogTitle followed by "--X", while null
				// leaves the plain title.
				this.getShell().setText(dialogTitle);
			} else {
				this.getShell().setText(dialogTitle + "--" + title);
			}
		}
	}

	private void reDrawDialog(Object element) {
		initDialogData();
	}

	public void setElement(Object element) {
		// The element is replaced only when the node's data is a FlatCalcCostItem; otherwise the
		// previous element stays.
		if(((TreeNode)element).getData() instanceof FlatCalcCostItem){
			this.element = (FlatCalcCostItem)((TreeNode)element).getData();
		}
		// Exceptions from refreshing the title are ignored, so a call made before any element is
		// held does not propagate.
		try {
			reDrawDialog(this.element);
		} catch (Exception e) {
			
		}
	}

	public void setCostTabComposite(IBaseExpressionComp costTabComposite) {
		this.costTabComposite = costTabComposite;
	}

}
