/*
 * Builds an adjustment for the material of one content item owned by a Quota. It shows the
 * material's details read-only and lets the user pick +, - or × and enter a positive amount. On OK
 * these become an adjustment expression and a description, which run as an AdjustMaterialCommand
 * on the owning Quota. On success the parent composite's quota-conversion observers are notified
 * and the dialog closes. OK does nothing when the content is missing, its owner is not a Quota, or
 * the material code is empty.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.AdjExprGenUtil;
import com.drametia.atom.shell.command.quotaconv.AdjustMaterialCommand;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/*
 * 调整材料的对话框
 */
public class MaterialAddDialog extends CommonDialog {
	
	/**
	 * Only its quota-conversion observers are used, notified after a command succeeds.
	 */
	private GrpListingComposite parentControl;
	private Content content;
	private Text textQty;
	private Text textSpec;
	private Text textName;
	private Text textUnit;
	private Text textMateCode;
	/**
	 * Filled by initTexts from the material's getCode. It stays null when the content or material
	 * is null, and OK then does nothing.
	 */
	private String code;
	private Button buttonAdd;
	private Button buttonMinus;
	private Button buttonMulti;
	
	public MaterialAddDialog(Content cont,GrpListingComposite parentCompControl){
		// The parent is the active workbench window's shell, so the dialog must be built on the UI
		// thread while a window is active. Otherwise getActiveWorkbenchWindow returns null.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		parentControl=parentCompControl;
		content=cont;
	}
	public Composite getCurrentComposite(){
		return parentControl;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container=(Composite)super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		Group group=new Group(container, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
		// Two columns: material details on the left, operator and amount on the right.
		group.setLayout(new GridLayout(2,false));
		
		Composite cmpMateInfo=new Composite(group, SWT.NONE);
		cmpMateInfo.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
		createMateInfoPart(cmpMateInfo);
		
		Composite cmpAdjPart=new Composite(group, SWT.NONE);
		cmpAdjPart.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createAdjPart(cmpAdjPart);
		
		// Runs after every text field exists, since it writes into all of them.
		initTexts();
		
		return container;
	}
	
	private void createMateInfoPart(Composite parent){
		parent.setLayout(new GridLayout());
		Composite cmpTitle=createMateCode(parent);
		cmpTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite cmpName=createNamePart(parent);
		cmpName.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true,true));
		Composite cmpSpec=createSpecPart(parent);
		cmpSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private Composite createSpecPart(Composite parent){
		Composite cmpContainer=new Composite(parent, SWT.NONE);
		GridLayout layout=LayOutUtil.createFillGridLayout();
		layout.numColumns=2;
		cmpContainer.setLayout(layout);
		 
		Label lblCaption=new Label(cmpContainer, SWT.NONE);
		lblCaption.setText("规格");
		
		textSpec=new Text(cmpContainer, SWT.BORDER);
		textSpec.setEditable(false);
		textSpec.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		return cmpContainer;
		
	}
	
	private Composite createNamePart(Composite parent){
		Composite cmpContainer=new Composite(parent, SWT.NONE);
		GridLayout layout=LayOutUtil.createFillGridLayout();
		layout.numColumns=2;
		cmpContainer.setLayout(layout);
		
		Label lblCation=new Label(cmpContainer, SWT.NONE);
		lblCation.setText("名称");
		
		textName=new Text(cmpContainer, SWT.BORDER | SWT.WRAP);
		textName.setEditable(false);
		textName.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		return cmpContainer;
		
	}
	
	private Composite createMateCode(Composite parent){
		Composite cmpContainer=new Composite(parent, SWT.NONE);
		GridLayout layout=LayOutUtil.createFillGridLayout();
		layout.numColumns=4;
		cmpContainer.setLayout(layout);
		
		Label lblCaption=new Label(cmpContainer, SWT.NONE);
		lblCaption.setText("编号");
		
		textMateCode=new Text(cmpContainer, SWT.BORDER);
		textMateCode.setEditable(false);
		textMateCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		lblCaption=new Label(cmpContainer, SWT.NONE);
		lblCaption.setText("单位");
		
		textUnit=new Text(cmpContainer, SWT.BORDER);
		textUnit.setEditable(false);
		// The unit box gets a fixed width hint of 50 pixels instead of stretching.
		textUnit.setLayoutData(new GridData(50,SWT.DEFAULT));
		
		return cmpContainer;
		
	}
	
	private void createAdjPart(Composite parent){
		parent.setLayout(new GridLayout(2,false));
		
		Composite cmpOP=createOPPart(parent);
		cmpOP.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,false,true));
		
		Composite cmpRatio=createRatioPart(parent);
		cmpRatio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,false,true));
	}
	
	private Composite createRatioPart(Composite parent){
		Composite cmpContainer=new Composite(parent, SWT.NONE);
		GridLayout layout=LayOutUtil.createFillGridLayout();
		layout.numColumns=2;
		layout.verticalSpacing=10;
		layout.horizontalSpacing=5;
		cmpContainer.setLayout(layout);
		
		Label lblCaption=new Label(cmpContainer, SWT.NONE);
		lblCaption.setText("用量");
		
		textQty=new Text(cmpContainer, SWT.BORDER);
		// Defaults to 1, so OK without editing adjusts by one.
		textQty.setText("1");
		textQty.setLayoutData(new GridData(40,SWT.DEFAULT));
		return cmpContainer;
		
	}
	
	private Composite createOPPart(Composite parent){
		Composite cmpOp=new Composite(parent, SWT.NONE);
		GridLayout layout=LayOutUtil.createFillGridLayout();
		layout.verticalSpacing=10;
		cmpOp.setLayout(layout);
		
		// The three radio buttons share one parent, so SWT keeps exactly one selected. Add starts
		// selected.
		buttonAdd=new Button(cmpOp, SWT.RADIO);
		buttonAdd.setSelection(true);
		buttonAdd.setText("+");
		
		buttonMinus=new Button(cmpOp, SWT.RADIO);
		buttonMinus.setText("-");
		
		buttonMulti=new Button(cmpOp, SWT.RADIO);
		buttonMulti.setText("×");
		
		return cmpOp;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);  
		createButton(parent, IDialogConstants.CANCEL_ID, "退出", false);  
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(470, 280);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("调整材料");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId==IDialogConstants.OK_ID){
			// Fails silently: no message, and the dialog stays open.
			if(content==null || content.getOwner() instanceof Quota ==false){
				return;
			}
			// An empty or null material code also makes OK a no-op.
			if(!StringUtil.isStringEmptyOrNull(code)){
				// genAdjExpr shows a message and returns null for bad input, leaving the dialog
				// open for correction. genCommandDsescription repeats the same checks without a
				// message.
				String adjExpr=genAdjExpr();
				if(adjExpr==null){
					return;
				}
				String dsescription=genCommandDsescription();
				if(dsescription==null){
					return;
				}
				ICommand command=new AdjustMaterialCommand((Quota)content.getOwner(),adjExpr,dsescription);
				// On failure a message is shown, the observers are not told and the dialog stays
				// open.
				Result result=execute(command);
				if(!result.success()) { 
					DialogAssistant.openInfomation("换算出错");
					return;
				}
				parentControl.getQuotaConvertObservers().updateObservers();
				
				// close is reached only after the command succeeds and observers have refreshed.
				close();
			}
		}else if(buttonId==IDialogConstants.CANCEL_ID){
			close();
		}else{
			super.buttonPressed(buttonId);
		}
	}
	
	private String genAdjExpr(){
		String operator=null;
		// The buttons are radio buttons, so exactly one of these checks sets the operator.
		if(buttonAdd.getSelection()){
			operator="+";
		}
		if(buttonMinus.getSelection()){
			operator="-";
		}
		if(buttonMulti.getSelection()){
			operator="*";
		}
		// num is used only for validation. The raw text goes into the expression, so "2.50" is
		// passed as typed, not as 2.5.
		double num=1;
		String qty=textQty.getText();
		
		// Double.valueOf throws on non-numeric text such as "abc", which is reported and yields
		// null.
		try{
			num=Double.valueOf(qty);
		}catch(Exception e){
			DialogAssistant.openInfomation("请输入数字");
			return null;
		}
		
		// Rejects values such as "0" or "-1".
		if(num<=0){
			DialogAssistant.openInfomation("请输入正数，不支持零或负数");
			return null;
		}
		
		return new AdjExprGenUtil().genAdjustMateExpr(code, operator, qty);
	}
	
	/**
	 * Uses the parsed double, so the amount prints in Java's double form. Example: content named
	 * X, minus, amount "3" gives "调整材料X减3.0".
	 */
	private String genCommandDsescription(){
		String operator=null;
		if(buttonAdd.getSelection()){
			operator="加";
		}
		if(buttonMinus.getSelection()){
			operator="减";
		}
		if(buttonMulti.getSelection()){
			operator="乘";
		}
		double num=1;
		String qty=textQty.getText();
		
		try{
			num=Double.valueOf(qty);
		}catch(Exception e){
			return null;
		}
		
		if(num<=0){
			return null;
		}
		
		return "调整材料"+content.getName()+operator+num;
	}
	
	private void initTexts(){
		if(content!=null && content.getMaterial()!=null){
			Material mate=content.getMaterial();
			
			// The internal getCode feeds the expression, while the visible code box shows
			// getMateCode. Null values become whatever getStringWhetherNull substitutes.
			this.code=StringUtil.getStringWhetherNull(mate.getCode());
			textMateCode.setText(StringUtil.getStringWhetherNull(mate.getMateCode()));
			textUnit.setText(StringUtil.getStringWhetherNull(mate.getCalcUnit()));
			textName.setText(StringUtil.getStringWhetherNull(mate.getName()));
			textSpec.setText(StringUtil.getStringWhetherNull(mate.getMspec()));			
		}else{
			return;
		}
	}

	@Override
    protected Point getInitialLocation(Point initialSize) {
        // Centers the dialog through DialogUtil instead of the JFace default placement.
        return DialogUtil.getCenterInitialLocation(initialSize);
    }
}
