/*
 * Shows a dialog that takes a Material, fills editable fields from it and, on OK, writes the
 * user's edits to the 'C' material store through SaveUserMaterialUtil. createDialogArea builds the
 * widgets in a six-column grid, then fillUnitCombo loads unit choices from system options and
 * initMateInfo copies the material's values and default type into the widgets. okPressed validates
 * the code, name and three prices, then looks the code up in the 'S' and 'C' stores. It saves any
 * unsaved content sub-materials first and then the model built by getCurMateDataModel. The chosen
 * type code passes between these methods as data stored on linkType under the TYPECODE key.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SaveUserMaterialDialog extends CommonDialog {

	/**
	 * Key under which the selected type code is stored on linkType with setData;
	 * getCurMateDataModel and changeMaterialType read it back with getData.
	 */
	private final static String TYPECODE = "TYPECODE"; 
	private Text txtNumber; //材料代码
	private Text txtName; //材料名称
	private Text txtSpec; //规格型号
	private Text txtPrice;//价格
	private Button btnSave;//保存
	private Button btnUnSave;//不保存
	private Link  linkType;//选择材料类型
	private Combo cmbUnit; //单位
	/**
	 * This field and txtErpRemark stay null when ERP is disabled, because createErpText returns
	 * before creating them, so each use checks for null first.
	 */
	private Text txtErpCode; //erp物资号
	private Text txtBeforeTaxPrice; //不含税价格
	private Text txtAfterTaxPrice; //含税价格
	private Text txtErpRemark; //erp备注

	/**
	 * Material whose data pre-fills the dialog; okPressed and getCurMateDataModel dereference it
	 * without a check, so saving requires a non-null material.
	 */
	private Material mate;
	
	public SaveUserMaterialDialog(Shell parentShell,Material mate) {
		super(parentShell);
		this.mate=mate;
	}
	
	
   	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("存为补充材料");
	}
   	
   	
	/**
	 * The save button is created as the default button, so pressing Enter also runs okPressed's
	 * validation.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "保存", true);
		createButton(parent, IDialogConstants.CANCEL_ID,	IDialogConstants.CANCEL_LABEL, false);
	}
   
	
	/**
	 * SWT Text.setText and Combo.setText reject null, so null values from the material are turned
	 * into empty strings before they reach the widgets.
	 */
	private String transString(String old){
		if(old==null){
			return "";
		}else{
			return old;
		}
	}
	
	/**
	 * Yields an empty string when the code is null or empty, has no name in the 'C' store, or the
	 * lookup throws, as queryMaterialType does.
	 */
	private String getTypeName(String typeCode){
		return SaveUserMaterialUtil.queryMaterialType(typeCode);
	}
	
	/**
	 * An empty name shows a "not set" label; names over five characters are cut for the link, e.g.
	 * a seven-character name shows only its first five, while buildTypeHint keeps the full name
	 * for the tooltip.
	 */
	private String buildTypeText(String typeName){
		if("".equals(typeName)){
			return "未设置材料类型";
		}else if(typeName.length()>5){
			return typeName.substring(0, 5);
		}else{
			return typeName;
		}
	}
	
	private String buildTypeHint(String typeName){
		return  new StringBuilder().append("当前材料类型:").append(typeName).toString();
	}


	/**
	 * Does nothing when mate is null, which leaves every field blank; string values go through
	 * transString and prices through formatDecimalByDef.
	 */
	private void initMateInfo(){
		if(mate!=null){
			txtNumber.setText(transString(mate.getMateCode()));  //编码
			cmbUnit.setText(transString(mate.getCalcUnit()));  //单位
			txtSpec.setText(transString(mate.getMspec()));     //规格
			txtPrice.setText(StringUtil.formatDecimalByDef(mate.getMarketPrice()));       //市场价
			txtBeforeTaxPrice.setText(StringUtil.formatDecimalByDef(mate.getBeforeTaxPrice()));   //不含税价
			txtAfterTaxPrice.setText(StringUtil.formatDecimalByDef(mate.getAfterTaxPrice()));
			txtName.setText(transString(mate.getName()));       //名称
			// The ERP field exists only when createErpText built it.
			if(txtErpCode!=null){
				txtErpCode.setText(transString(mate.getErpCode()));	  //设置物资号
			}
			// The default type code is stored on the link only if it resolves to a non-empty name;
			// otherwise TYPECODE is set to null and getCurMateDataModel then sets no type on the
			// model.
			String typeName = getTypeName(SaveUserMaterialUtil.getDefaultBCMateType());
			linkType.setText(buildTypeText(typeName));
			linkType.setToolTipText(buildTypeHint(typeName));
			if(!"".equals(typeName)){
				linkType.setData(TYPECODE, SaveUserMaterialUtil.getDefaultBCMateType());
			}else{
				linkType.setData(TYPECODE, null);
			}
			linkType.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
				}
			});
			// The save/don't-save radio pair only matters for materials with content, where save
			// starts selected; otherwise both are disabled and unselected, and okPressed and
			// getCurMateDataModel skip them because they test hasContent first.
			if(mate.hasContent()){
				btnSave.setSelection(true);
			}else{
				btnSave.setEnabled(false);
				btnSave.setSelection(false);
				btnUnSave.setEnabled(false);
				btnUnSave.setSelection(false);
			}
		}
	}
	
	
	/**
	 * Creates widgets row by row in a six-column grid of label, field and a red star or blank
	 * filler, with extra blank Labels padding cells. Grid position follows creation order, so
	 * adding or removing a control shifts every later cell.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
			
		//布局样式
		GridLayout gridLayout = new GridLayout(6, false);
		dialogArea.setLayout(gridLayout);
		
		//编号
		Label labelNumber = new Label(dialogArea, SWT.NONE);
		labelNumber.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelNumber.setText(" 编  号 ");
		txtNumber = new Text(dialogArea, SWT.BORDER);
		txtNumber .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label labelNumberStar = new Label(dialogArea, SWT.NONE);
		labelNumberStar.setForeground(ResourceManager.getColor(255, 0, 0));
		labelNumberStar.setText("*");
		//单位
		Label labelUnit = new Label(dialogArea, SWT.NONE);
		labelUnit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		labelUnit.setText("  单  位 ");
		// Wrapping the combo in a FillLayout container lets the container's 100-pixel width hint
		// fix the combo's width; the price fields use the same pattern.
		Composite unitContainer = createContainer(dialogArea);
        cmbUnit = new Combo(unitContainer, SWT.NONE);
  		cmbUnit. setVisibleItemCount(10);   
  		 //单位
  		unitContainer.setLayoutData(new GridData(100,  SWT. DEFAULT ));
  		new Label(dialogArea, SWT.NONE);
 
		
		//名称
  		
		Label labelName = new Label(dialogArea, SWT.NONE);
		labelName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelName.setText(" 名  称 ");
		txtName = new Text(dialogArea, SWT.BORDER);
		// The name field spans four columns, so label, field and star fill exactly one six-column
		// row.
		txtName .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		Label labelNameStar = new Label(dialogArea, SWT.NONE);
		labelNameStar.setForeground(ResourceManager.getColor(255, 0, 0));
		labelNameStar.setText("*");
		//规格
		Label labelSpec = new Label(dialogArea, SWT.NONE);
		labelSpec.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelSpec.setText(" 规  格 ");
		txtSpec = new Text(dialogArea, SWT.BORDER);
		txtSpec .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(dialogArea, SWT.NONE);
		
		Label labelPrice = new Label(dialogArea, SWT.NONE);
		labelPrice.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelPrice.setText("  单  价 ");
		Composite priceContainer = createContainer(dialogArea);
		txtPrice = new Text(priceContainer, SWT.RIGHT|SWT.BORDER);
		priceContainer.setLayoutData(new GridData(100,  SWT. DEFAULT ));

		new Label(dialogArea, SWT.NONE);
		
		Label labelBeforeTax = new Label(dialogArea, SWT.NONE);
		labelBeforeTax.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelBeforeTax.setText("不含税价");
		txtBeforeTaxPrice = new Text(dialogArea, SWT.RIGHT|SWT.BORDER);
		txtBeforeTaxPrice .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		
		new Label(dialogArea, SWT.NONE);
		
		Label labelAfterTax = new Label(dialogArea, SWT.NONE);
		labelAfterTax.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelAfterTax.setText("  含税价");
		Composite afterTaxContainer = createContainer(dialogArea);
		txtAfterTaxPrice = new Text(afterTaxContainer, SWT.RIGHT|SWT.BORDER);
		afterTaxContainer.setLayoutData(new GridData(100,  SWT. DEFAULT ));

		
		new Label(dialogArea,SWT.NONE);
		// Adds two six-cell rows only when ERP is enabled, so the following rows stay aligned
		// either way.
		createErpText(dialogArea);

		Label labelHalfProduct = new Label(dialogArea, SWT.NONE);
		labelHalfProduct.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false, 1, 1));
		labelHalfProduct.setText("半成品含量");
		Composite buttonComposite = new Composite(dialogArea,SWT.NONE);
		GridLayout buttonLayout = new GridLayout(2, false);
		buttonLayout.marginWidth=0;
		buttonLayout.marginHeight=0;
		buttonLayout.verticalSpacing=0;
		buttonLayout.horizontalSpacing=10;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The two RADIO buttons share buttonComposite, so SWT lets only one of them be selected at
		// a time.
		btnSave=new Button(buttonComposite, SWT.RADIO);
		btnSave.setText("保存");
		btnUnSave=new Button(buttonComposite, SWT.RADIO);
		btnUnSave.setText("不保存");
		
		new Label(dialogArea,SWT.NONE);
		
		Label labelType = new Label(dialogArea, SWT.NONE);
		labelType.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		labelType.setText("  类  型 ");
		linkType= new Link(dialogArea,SWT.NONE);
		linkType. setLayoutData(new GridData(SWT.FILL,SWT.TOP, false, false, 1, 1));
		linkType.setText("");
		linkType.setToolTipText("点击修改材料分类");
		new Label(dialogArea,SWT.NONE);
		
		// Both calls use the widgets created above, so they must stay after the layout code.
		fillUnitCombo();
		initMateInfo();
		
		return dialogArea;
	}


	/**
	 * Each of the two pairs below is label, text and one blank Label, making six cells in total.
	 */
	private void createErpText(Composite dialogArea){
		if(!GlobalParams.isErpEnable()){
			return; //未启用erp功能，不显示物资号一栏
		}

		Label labelErpCode = new Label(dialogArea, SWT.NONE);
		labelErpCode.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		labelErpCode.setText("物资编码");
		txtErpCode = new Text(dialogArea, SWT.BORDER);
		txtErpCode .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(dialogArea, SWT.NONE);
		Label lblCode = new Label(dialogArea, SWT.NONE);
		lblCode.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblCode.setText("  物资备注");
		txtErpRemark = new Text(dialogArea, SWT.BORDER);

		GridData remarkData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		txtErpRemark.setLayoutData(remarkData);
		new Label(dialogArea, SWT.NONE);
	}

	/**
	 * FillLayout stretches the single child over the container, so its width comes from the
	 * GridData the caller sets on the container.
	 */
	private Composite createContainer(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		FillLayout priceContainerLayout = new FillLayout();
		cmpContainer.setLayout(priceContainerLayout);
		return cmpContainer;
	}
	

	
	//填充默认单位类别combo
	private void fillUnitCombo(){
		// Any missing level, whether a null option list, a missing option, or a null or empty item
		// list, leaves the combo empty; items with null names are skipped.
		OptionList optionList = SystemOption.getOptionList("概况信息");
		if(optionList!=null){
			Option option = optionList.getOptionByName("单位类别");
			if(option==null){
				return;
			}
			List<OptionItem> optionItemList = option.getOptionItemList();
			if(optionItemList==null||optionItemList.isEmpty()){
				return;
			}
			for (OptionItem optionItem : optionItemList) {
				if(optionItem!=null&&optionItem.getName()!=null){
					cmbUnit .add(optionItem.getName());
				}
			}
		}
	}
	
	/**
	 * Builds the model from the current widget text. The code is trimmed and upper-cased, e.g. "
	 * ab12 " becomes "AB12", before the system number is derived from it. Double.valueOf throws on
	 * unparseable prices, so this should run only after okPressed's checks pass. RCJ type and
	 * ctype are copied from mate, not from the widgets.
	 */
	protected MaterialDataModel getCurMateDataModel(){
		MaterialDataModel mdm = new MaterialDataModel();
		//材料系统编码由材料编码通过MateCodeUtil.genCodeByMateCode()生成
		String code = txtNumber.getText().trim().toUpperCase();
		mdm.setNumber(MateCodeUtil.genCodeByMateCode(code));
		//材料编码为用户输入或者引入材料时的材料编码
		mdm.setMateNumber(code);
		mdm.setName(txtName.getText());
		mdm.setSpec(txtSpec.getText());
		// 'C' is the same letter SaveUserMaterialUtil uses for the destination it saves into.
		mdm.setMateSrc('C');
		mdm.setUnit(cmbUnit.getText());
		mdm.setPrice(Double.valueOf(txtPrice.getText()));
		mdm.setBeforeTaxPrice(Double.valueOf(txtBeforeTaxPrice.getText()));
		mdm.setAfterTaxPrice(Double.valueOf(txtAfterTaxPrice.getText()));
		mdm.setRCJType(mate.getRCJType());
		mdm.setSpell(PinyinHelper.strToAlpha(txtName.getText()));
		mdm.setCtype(mate.getCType());

		if(txtErpCode!=null){
			mdm.setErpCode(txtErpCode.getText());
		}

		if(txtErpRemark!=null){
			mdm.setErpRemark(txtErpRemark.getText());
		}

		
		// A type is set only when the link holds a String code; a null TYPECODE leaves the model's
		// type unset.
		Object type = linkType.getData(TYPECODE);
		if (type instanceof String) {
			mdm.setType((String)type);
		}
		//设置是否有半成品子及子项信息
		if(mate.hasContent()&&btnSave.getSelection()){
			mdm.setHasContent(true);
			List<ContentDataModel>cdmList=new ArrayList<ContentDataModel>();
			for(BaseItem bItem:mate.getChildren()){
				if(bItem instanceof Content){
					ContentDataModel cdm=new ContentDataModel();
					Content cont=(Content) bItem;
					cdm.setMaterialCode(cont.getCode());
					cdm.setQty(cont.getCalcAllQty());
					cdmList.add(cdm);
				} 
			}
			mdm.setContentDataModelList(cdmList);
			return mdm;
		}else{
			mdm.setHasContent(false);
			return mdm;
		}
	}
	

	@Override
	protected Point getInitialSize() {
		// Fixed 500×230 starting size for the dialog.
		return new Point(500, 230);
	}
	
	/**
	 * Checks run in order, and the first one that fails shows a message and returns, which keeps
	 * the dialog open with the user's input intact.
	 */
	protected void okPressed() {
		//材料编号
		String code = txtNumber.getText().trim().toUpperCase();
		if ("".equals(code)) {
			DialogAssistant.openInfomation("请输入材料编码");
			txtNumber.setFocus();
			return;
		}
		// Accepts one or more ASCII digits or letters after upper-casing, e.g. "A1" passes but
		// "A-1" fails on the hyphen; unlike the empty check, focus is not moved here.
		if(!code.matches("[\\da-zA-Z]+")){//\d 数字 ；a-z,A-Z 字母 
			DialogAssistant.openInfomation(String.format("材料编码%s无效", code));
			return;
		}
		//材料名称
		if ("".equals(txtName.getText().trim())) {
			DialogAssistant.openInfomation("请输入材料名称");
			txtName.setFocus();
			return;
		}
		//材料价格
		String price = txtPrice.getText();
		// Each price must parse with Double.valueOf, and an empty field also throws, so none of
		// the three price fields may be blank.
		try{
			//按照浮点型计算
			Double.valueOf(price);
		}catch(Exception e){
			DialogAssistant.openInfomation("请输入合法的材料价格");
			txtPrice.setFocus();
			return;
		}
		//材料不含税价格
		price = txtBeforeTaxPrice.getText();
		try{
			//按照浮点型计算
			Double.valueOf(price);
		}catch(Exception e){
			DialogAssistant.openInfomation("请输入合法的材料价格");
			txtBeforeTaxPrice.setFocus();
			return;
		}
		//材料含税价格
		price = txtAfterTaxPrice.getText();
		try{
			//按照浮点型计算
			Double.valueOf(price);
		}catch(Exception e){
			DialogAssistant.openInfomation("请输入合法的材料价格");
			txtAfterTaxPrice.setFocus();
			return;
		}
		
		linkType.getData(TYPECODE);
		
		boolean isEdit = false;
		
		//检查材料编码是否重复
		String mateSource=SaveUserMaterialUtil.checkMaterialExistByMateCode(code);
		if("S".equals(mateSource)){//相同材料在系统库中已经存在
			DialogAssistant.openInfomation("系统材料库中已存在相同材料编码材料，请输入新的材料编号");
			this.txtNumber.setFocus();
			this.txtNumber.selectAll();
			return;
		}else if("C".equals(mateSource)){//相同材料在补充材料库中已经存在
			if(DialogAssistant.openQuestion("补充材料库中已存在相同材料编码材料，是否覆盖?")!= 0 ){
				this.txtNumber.setFocus();
				this.txtNumber.selectAll();
				return;
			}else{
				isEdit=true;
			}
		}
		
			try {
				//半成品材料以及含量存储到用户材料库
				if(mate.hasContent()&&btnSave.getSelection()){
					for(BaseItem bItem:mate.getChildren()){
						if(bItem instanceof Content){
							Content cont=(Content) bItem;
							Material subMate= cont.getMaterial();
							if(subMate!=null){ 
								if(SaveUserMaterialUtil.checkMaterialExistByMateCode(subMate.getMateCode())!=null){
									continue;//材料已存在于材料库
								}else{
									MaterialDataModel temp = SaveUserMaterialUtil.transToDataModel(subMate);
									String defaultType = SaveUserMaterialUtil.getDefaultBCMateType();
									temp.setType(defaultType);
									SaveUserMaterialUtil.saveUserMaterial(temp, false);
								}
							}
						}
					}
				}
				// getCurMateDataModel runs inside the try, so any exception from it or from the
				// sub-material saves shows its message and keeps the dialog open.
				SaveUserMaterialUtil.saveUserMaterial(getCurMateDataModel(), isEdit);	
			} catch (Exception e) {
				DialogAssistant.openInfomation(e.getMessage());
				return;
			}
			// Confirms with the name field's text, then super.okPressed closes the dialog with the
			// OK code.
			DialogAssistant.openInfomation(new StringBuilder("材料【").append(txtName.getText())
					.append("】已存入补充材料库。").toString());
			super.okPressed();
	}
	
	//改变材料类型 
	private void changeMaterialType(){
		String chapterCode = null;
		Object type = linkType.getData(TYPECODE);
		if (type instanceof String) {
			chapterCode = (String)type;
		}
		
		SelectMaterialTypeDialog dialog = new SelectMaterialTypeDialog(
				this.getShell(), SelectionDialog.SelectionType.ADD_MATERIAL, chapterCode,
				MateSource.CustomMate);
		if(dialog.open()==IDialogConstants.OK_ID){
			String typeCode=dialog.getSelectChapterCode();
			linkType.setData(TYPECODE,typeCode);
			String typeName = getTypeName(typeCode);
			linkType.setText(buildTypeText(typeName));
			linkType.setToolTipText(buildTypeHint(typeName));
		}
	}
	
	public Text getTxtNumber() {
		return txtNumber;
	}
	public Text getTxtName() {
		return txtName;
	}

	public Text getTxtPrice() {
		return txtPrice;
	}

	public Material getMate() {
		return mate;
	}

	public Button getBtnSave() {
		return btnSave;
	}
}
