/*
 * A dialog imports a contractor's material and equipment sheet from Excel and matches each sheet
 * row against the current project's materials. After a file is chosen, updateCombo fills the
 * column-mapping combos with the sheet's header titles and preselects likely columns.
 * matchMaterial then pushes the chosen columns to the inherited excelUtil, reads the rows and has
 * createData build MaterialExcel rows, each with the matching project materials as candidates, for
 * the grid. application copies the risk coefficient, base price and control price from each row
 * onto its candidates and can flag them as main materials. promptLabel shows the unmatched-row
 * count, which matchMaterial and updateControl recompute.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MaterialExcelDialogEx extends MaterialExcelDialog {

	/**
	 * createDialogArea hands this to the parent, and createMaterialExcelGridComposite passes it to
	 * the grid composite directly.
	 */
	protected String schema = "materialExcelGridSchemeEx.xml";
	protected final String MSG_5 = "该工程不属于17费用定额！";
	/**
	 * Shown when createData returns null, which happens only when excelUtil has no data rows.
	 */
	protected final String MSG_13 = "Excel中无可用记录，请检查Excel中的数据以及格式是否正常！";
	/**
	 * These three combos hold column titles; in application a non-empty text is also what allows
	 * the matching value to be written to project materials.
	 */
	protected Combo fxCombo;//风险幅度
	protected Combo jzCombo;//基准单价
	protected Combo ctrlPriceCombo;//控制价
	/**
	 * Checked by default; when checked, application sets the main-material flag on every candidate
	 * it updates and never clears it.
	 */
	protected HButton mainMatButton;//同步设置为主要材料
	/**
	 * Holds "unmatched count" text from matchMaterial and updateControl; chooseFile blanks it.
	 */
	private Label promptLabel;
	private MaterialExcelGridCompositeEx materialExcelGridCompositeEx;

	public MaterialExcelDialogEx(Shell parentShell,
			MaterialComposite materialComposite) {
		super(parentShell, materialComposite);
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected Control createDialogArea(Composite parent) {
		super.setSchema(schema);
		return (Composite) super.createDialogArea(parent);
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a close button is added; applying is started by the update button in the group,
		// which calls okPressed directly.
		this.createButton(parent, IDialogConstants.CANCEL_ID,
				"关闭", false);
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入承包人主要材料和设备清单表");
	}

	protected Point getInitialSize() {
		return new Point(900, 750);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buttonPressed(int buttonId) {
		// Id 1025 is routed to okPressed; every other id, including the close button's cancel id,
		// goes to the parent's handling.
		if (1025 == buttonId) {
			this.okPressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}


	/**
	 *
	 * Info:重写方法
	 */
	protected void createPrompt(Composite parent){
		super.createPrompt(parent);
		promptLabel = new Label(parent,SWT.NONE);
		promptLabel.setForeground(ColorUtils.COLOR_RED);
		// The run of spaces gives the label a non-empty text at layout time, before any count is
		// written into it.
		promptLabel.setText("                                   ");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(promptLabel);
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected void createConditonCmp(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Six columns hold two fields per row, each as label, combo and one trailing cell, so name
		// and spec share the first row and unit and price the second.
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing=0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,5, 1));
		// One GridData instance is set on all four combos, so each gets the same fill, grab and
		// 200-pixel minimum width.
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1);
		gridData.minimumWidth = 200;

		// 名称区域
		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("名      称：");
		nameCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		nameCombo.setLayoutData(gridData);

		// The red star marks the name column as required; matchMaterial stops with a message if it
		// is empty.
		Label labRed0 = new Label(composite, SWT.NONE);
		labRed0.setText("*  ");
		labRed0.setForeground(ResourceManager.getColor(255, 0, 0));
		// 规格区域
		Label labelSpec = new Label(composite, SWT.NONE);
		labelSpec.setText("规      格：");
		specCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		specCombo.setLayoutData(gridData);

		new Label(composite, SWT.NONE);// 占位

		// 单位区域
		Label labelUnit = new Label(composite, SWT.NONE);
		labelUnit.setText("单      位：");
		unitCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		unitCombo.setLayoutData(gridData);
		new Label(composite, SWT.NONE);

		Label labelPrice = new Label(composite, SWT.NONE);
		labelPrice.setText("综合单价：");
		priceCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		priceCombo.setLayoutData(gridData);
		new Label(composite, SWT.NONE);
	}


	/**
	 *
	 * Info:重写方法
	 */
	protected void createUpdateCmp(Composite parent) {
		HGroup updateGroup = new HGroup(parent, SWT.SHADOW_IN);
		updateGroup.setText("更新内容列");
		updateGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Seven columns: the combo composite spans five and the update button takes the next cell.
		GridLayout gl2 = new GridLayout(7, false);
		updateGroup.setLayout(gl2);

		Composite composite = new HComposite(updateGroup, SWT.NONE);
		// Same three-cells-per-field pattern: risk range and base price fill the first row, then
		// control price, a blank spacer and the main-material check box fill the second.
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing=0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,5, 1));
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.minimumWidth = 200;

		// 风险幅度区域
		Label labelfx = new Label(composite, SWT.NONE);
		labelfx.setText("风险幅度：");
		fxCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		fxCombo.setLayoutData(gridData);
		fxCombo.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picking a column sends it to excelUtil at once; readExcelData sends all columns
				// again before each read.
				chooseFxName(fxCombo.getText());
			}

		});

		Label labRed1 = new Label(composite, SWT.NONE);
		labRed1.setText("    ");
		labRed1.setForeground(ResourceManager.getColor(255, 0, 0));

		// 基准单价区域
		Label labeljzdj = new Label(composite, SWT.NONE);
		labeljzdj.setText("基准单价：");
		jzCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		jzCombo.setLayoutData(gridData);
		jzCombo.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseJzName(jzCombo.getText());
			}

		});

		Label labRed2 = new Label(composite, SWT.NONE);
		labRed2.setText("");
		labRed2.setForeground(ResourceManager.getColor(255, 0, 0));

		// 控制价区域
		Label labelContralPrice = new Label(composite, SWT.NONE);
		labelContralPrice.setText("控  制 价：");
		ctrlPriceCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		ctrlPriceCombo.setLayoutData(gridData);
		ctrlPriceCombo.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseCtrlPriceName(ctrlPriceCombo.getText());
			}

		});

		Label labRed3 = new Label(composite, SWT.LEFT);
		labRed3.setText("  ");
		labRed3.setForeground(ResourceManager.getColor(255, 0, 0));
		new Label(composite, SWT.LEFT);

		createCheckBtton(composite);

		createUpdateBtn(updateGroup);
	}

	protected void createUpdateBtn(Composite parent){
		Button btnUpdate = new Button(parent, SWT.NONE);
		btnUpdate.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false, false, 0, 0));
		btnUpdate.setText(" 更新材料 ");
		btnUpdate.setImage(ShareIcons.getIcons("正确.png"));
		btnUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same okPressed path as button id 1025 in buttonPressed.
				okPressed();
			}
		});
	}

	protected void createCheckBtton(Composite parent){
		// The listener does nothing; the box's state is read only in application via getSelection.
		mainMatButton = WidgetFactory.createCheckButton(parent, "同步设置为主要材料", new SelectionAdapter() {
		});
		mainMatButton.setSelection(true);
	}

	/**
	 * 选择名称
	 * @param mcName
	 */
	protected void chooseMcName(String mcName){
		// An empty text is ignored, so excelUtil keeps whatever name column it had before; the
		// five choose methods below follow the same rule.
		if(!StringUtil.isStringEmptyOrNull(mcName)){
			excelUtil.setMcName(mcName);
		}
	}

	/**
	 * 选择规格
	 * @param specName
	 */
	protected void chooseSpecName(String specName){
		if(!StringUtil.isStringEmptyOrNull(specName)){
			excelUtil.setSpecName(specName);
		}
	}

	/**
	 * 选择单位
	 * @param unitNmae
	 */
	protected void chooseUnitName(String unitNmae){
		if(!StringUtil.isStringEmptyOrNull(unitNmae)){
			excelUtil.setUnitName(unitNmae);
		}
	}

	/**
	 * 选择风险系数
	 * @param fxName
	 */
	protected void chooseFxName(String fxName){
		if(!StringUtil.isStringEmptyOrNull(fxName)){
			excelUtil.setFxName(fxName);
		}
	}

	/**
	 * 选择基准单价
	 * @param jzName
	 */
	protected void chooseJzName(String jzName){
		if(!StringUtil.isStringEmptyOrNull(jzName)){
			excelUtil.setJzName(jzName);
		}
	}

	/**
	 * 选择控制价
	 * @param ctrlPriceName
	 */
	protected void chooseCtrlPriceName(String ctrlPriceName){
		if(!StringUtil.isStringEmptyOrNull(ctrlPriceName)){
			excelUtil.setFjCtrlPriceName(ctrlPriceName);
		}
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected void matchMaterial() {
		// excelUtil stays null until a file has been chosen.
		if(excelUtil==null){
			createDialog("请先选择您所需操作的文件！");
			return;
		}
		readExcelData();
		// The grid is cleared first, so each early return below leaves it empty instead of showing
		// stale rows.
		gridComposite.refresh(null);
		String name = nameCombo.getText();
		String spec = specCombo.getText();
		String unit = unitCombo.getText();
		String priceName = priceCombo.getText();
		String fxName=fxCombo.getText();
		String jzName=jzCombo.getText();
		String contralPriceName=ctrlPriceCombo.getText();
		if (StringUtil.isStringEmptyOrNull(name)) {
			createDialog("请先选择名称列！");
			return;
		}
		List<MaterialExcel> materials = createData(name, spec, unit, priceName,fxName,jzName,contralPriceName);
		if (materials == null) {
			createDialog(MSG_13);
			return;
		}

		// Numbers each matched row by its list position and counts rows with no candidates; for
		// example, with three rows where only the second is unmatched, num is 1 and the others
		// keep numbers 1 and 3.
		int num = 0;
		for (Iterator iterator2 = materials.iterator(); iterator2.hasNext();) {
			MaterialExcel item = (MaterialExcel) iterator2.next();
			List<MaterialExtend> materialList = item.getMaterialList();
			if (!CollectionUtil.isEmpty(materialList)) {
				item.setSno(materials.indexOf(item) + 1);
			} else {
				num++;
			}
		}
		promptLabel.setText("未匹配材料条目数："+num);
		// Checked after the count because createData returns an empty, non-null list when every
		// row's name cell is blank.
		if (CollectionUtil.isEmpty(materials)) {
			createDialog("工程中没有与Excel中相匹配的材料！");
			return;
		}
		gridComposite.refresh(materials);

	}

	/**
	 * 读取Excel表格内容
	 */
	private void readExcelData() {
		// All six choices are sent before reading so excelUtil reads with the current columns; the
		// price column is not sent and is looked up only by title in createData.
		chooseMcName(nameCombo.getText());
		chooseSpecName(specCombo.getText());
		chooseUnitName(unitCombo.getText());
		chooseFxName(fxCombo.getText());
		chooseJzName(jzCombo.getText());
		chooseCtrlPriceName(ctrlPriceCombo.getText());
		excelUtil.readExcelData();
	}

	/**
	 * Info:去除空格、回车、换行及制表符，null返回空串
	 * @param src
	 * @return
	 */
	protected String ignoreSpecChar(String src) {
		// For example "钢筋 HRB400\r\n" becomes "钢筋HRB400"; matching compares these stripped forms
		// so spacing and line breaks in cells do not block a match.
		if (src == null) {
			return "";
		}
		return src.replaceAll(" ", "").replaceAll("\r", "").replaceAll("\n", "")
		.replaceAll("\t", "");
	}

	/**
	 * Info:
	 * @param name
	 * @param spec
	 * @param unit
	 * @param priceName
	 * @param fxName 
	 * @param jzName 
	 * @param contralPriceName
	 */
	protected List<MaterialExcel> createData(String name,
			String spec, String unit, String priceName, String fxName, String jzName, String contralPriceName) {
		// Each map is one sheet row keyed by column title, so the combo texts passed in work as
		// keys.
		List<Map<String, Object>> list = excelUtil.getDataList();
		if(CollectionUtil.isEmpty(list)){
			return null;
		}
		MaterialList materialList = project.getMaterialList();
		List<Material> baseItems = materialListFiter(materialList);
		List<MaterialExcel> materials = new ArrayList<MaterialExcel>();

		// 通过Excel的解析内容及对应对象的值，与当前项目材料列表进行智能匹配
		for (Map<String, Object> map : list) {
			// Rows whose name cell is empty are skipped and get no sequence number.
			String eName = (String)map.get(name);
			if (StringUtil.isStringEmptyOrNull(eName)) {
				continue;
			}
			MaterialExcel excel = new MaterialExcel();
			// The displayed name is only trimmed, while eName is fully stripped for matching; spec
			// is likewise stored raw and stripped afterwards.
			excel.setName(eName.trim());
			eName = ignoreSpecChar(eName);
			String eSpec = null;
			String eUnit = null;
			if (!StringUtil.isStringEmptyOrNull(spec)) {
				eSpec = (String)map.get(spec);
				excel.setSpec(eSpec);
				eSpec = ignoreSpecChar(eSpec);
			}
			if (!StringUtil.isStringEmptyOrNull(unit)) {
				eUnit = (String)map.get(unit);
				if(!StringUtil.isStringEmptyOrNull(eUnit)){
					// The Excel unit only has ㎡ turned into m2 and is not stripped, while the
					// project unit below gets both treatments.
					eUnit = eUnit.replaceAll("㎡", "m2");
				}
				excel.setUnit(eUnit);
			}
			//封装Excel中的价格
			Object priceCom = map.get(priceName);
			// A missing or non-numeric cell leaves 0; the same rule applies to base price and
			// control price below.
			double ePrice = 0d;
			if (NumberUtil.isDouble((String) priceCom)){
				ePrice = Double.valueOf((String) priceCom);
			}
			excel.setMarketPrice(ePrice);
			//封装Excel中的基准单价
			Object jzdj=map.get(jzName);
			double standardPrice=0d;
			if (NumberUtil.isDouble((String) jzdj)){
				standardPrice = Double.valueOf((String)jzdj);
			}
			excel.setStandardPrice(standardPrice);
			//封装Excel中的风险系数
			String fd=(String) map.get(fxName);
			// Kept as raw text such as "±5%"; application strips the symbols and parses it.
			excel.setFxCoef(fd);

			//封装Excel中的控制价
			Object contralPriceCom = map.get(contralPriceName);
			double contralPrice = 0d;
			if (NumberUtil.isDouble((String) contralPriceCom))
				contralPrice = Double.valueOf((String) contralPriceCom);
			excel.setFjCtrlPrice(contralPrice);

			// 筛选出符合名称，规格等条件的项目材料
			List<MaterialExtend> mates = new ArrayList<MaterialExtend>();
			if (!CollectionUtil.isEmpty(baseItems)) {
				for (Material material : baseItems) {
					// The extend object is built for every material, but only those passing all
					// filters below reach mates.
					MaterialExtend extend = new MaterialExtend();
					String mName = ignoreSpecChar(material.getName());
					String mSpec = ignoreSpecChar(material.getMspec());
					String mUnit = ignoreSpecChar(material.getCalcUnit());
					mUnit = mUnit.replaceAll("㎡", "m2");
					double mPrice = material.getMarketPrice();
					extend.setMaterial(material);
					extend.setParent(excel);
					// Price must equal exactly, as a double, but only when a price column was
					// chosen; unit is compared only when a unit column was chosen.
					if (!StringUtil.isStringEmptyOrNull(priceName) &&
							mPrice != ePrice) {
						continue;
					}
					if (!StringUtil.isStringEmptyOrNull(unit) &&
							!StringUtil.sameStr(mUnit, eUnit)) {
						continue;
					}
					// When the chosen name column's title contains 规格, the cell holds name and
					// spec together, so it is compared to the project name+spec; for example
					// "钢筋HRB400" matches name "钢筋" with spec "HRB400". updateCombo leaves spec
					// unselected in that case.
					if (name.contains("规格")) {
						if (!StringUtil.sameStr(mName + mSpec, eName)) {
							continue;
						}
					} else {
						if (!StringUtil.sameStr(mName, eName) ||
								!StringUtil.sameStr(mSpec, eSpec)) {
							continue;
						}
					}
					mates.add(extend);
				}
			}

			// 把互相匹配的材料数量大小排列。数量大的会默认选中
			if (mates != null && mates.size() > 0) {
				if (mates.size() > 1) {
					Collections.sort(mates, new Comparator<MaterialExtend>() {

						@Override
						public int compare(MaterialExtend m1, MaterialExtend m2) {
							if (m1.getAllQty() > m2.getAllQty()) {
								return -1;
							} else if (m1.getAllQty() == m2.getAllQty()) {
								return 1;
							} else {
								return 1;
							}
						}
					});
				}
				// After sorting, the first candidate, which has the largest total quantity, is
				// checked; the row itself is checked only when there is exactly one candidate, so
				// candidates with quantities 5 and 12 give 12 checked and the row unchecked.
				mates.get(0).setChecked(true);
				excel.setChecked(mates.size() > 1 ? false : true);
				excel.setMaterialList(mates);
			}
			// Numbers count only kept rows, so they run 1, 2, 3 even when blank-name rows were
			// skipped.
			excel.setSno(materials.size() + 1);// 设置序号
			materials.add(excel);
		}
		return materials;
	}

	/**
	 *
	 * Info:重写方法
	 */
	protected boolean application(List<MaterialExcel> list) {
		// Every material left in a row's candidate list is updated, whatever its own checked flag
		// is.
		boolean isSetMainMat=mainMatButton.getSelection();
		for (MaterialExcel excel : list) {
			List<MaterialExtend> mates = excel.getMaterialList();
			if (mates != null && mates.size() > 0) {
				//赋值风险幅度，基准单价，控制价
				for (MaterialExtend mateItem : mates) {
					Material mate = mateItem.getMaterial();
					String fxCoefStr = excel.getFxCoef();
					double fxCoef = 0d;
					double standardPrice=excel.getStandardPrice();
					double ctrlPrice=excel.getFjCtrlPrice();
					if(!StringUtil.isStringEmptyOrNull(fxCoefStr))
						fxCoefStr=fxCoefStr.replace("±", "").replace("%", "");
					if(NumberUtil.isDouble(fxCoefStr))
						fxCoef=Double.valueOf(fxCoefStr);
					// Each value is written only when its column combo is non-empty, so an
					// unmapped column leaves the project's existing value untouched.
					if(!StringUtil.isStringEmptyOrNull(fxCombo.getText()))
						mate.setFxCoef(fxCoef);
					if(!StringUtil.isStringEmptyOrNull(jzCombo.getText()))
						mate.setStandardPrice(standardPrice);
					if(!StringUtil.isStringEmptyOrNull(ctrlPriceCombo.getText()))
						mate.setFjCtrlPrice(ctrlPrice);
					if(isSetMainMat){
						mate.setMainMate(true);
					}

				}
			}
		}
		// The material composite is refreshed once after all rows, and the method always returns
		// true.
		materialComposite.refreshAll();
		return true;
	}

	public void updateCombo() {
		// Titles come from the sheet excelUtil parsed; match, from the parent, gives the index
		// used to preselect each combo by a keyword.
		String[] titleNames = excelUtil.getTitleNames();

		if (titleNames != null && titleNames.length > 0) {
			nameCombo.setItems(titleNames);
			nameCombo.select(match("名称"));

			specCombo.setItems(titleNames);
			// Spec is not preselected when the name column already holds spec, matching the
			// combined comparison in createData.
			if(!nameCombo.getText().contains("规格"))
				specCombo.select(match("规格"));

			unitCombo.setItems(titleNames);
			unitCombo.select(match("单位"));

			priceCombo.setItems(titleNames);
			priceCombo.select(match("综合单价"));

			fxCombo.setItems(titleNames);
			fxCombo.select(match("风险幅度"));

			jzCombo.setItems(titleNames);
			jzCombo.select(match("基准单价"));

			ctrlPriceCombo.setItems(titleNames);
			ctrlPriceCombo.select(match("控制价"));
		}
	}

	@Override
	protected MaterialExcelGridComposite createMaterialExcelGridComposite(Composite composite) {
		// The typed reference is kept so updateControl and getMaterialExcelGridCompositeEx can
		// reach the extended grid.
		materialExcelGridCompositeEx = new MaterialExcelGridCompositeEx(composite, SWT.NONE, schema, this);
		return materialExcelGridCompositeEx;
	}

	public MaterialExcelGridCompositeEx getMaterialExcelGridCompositeEx(){
		return materialExcelGridCompositeEx;
	}

	/**
	 * Recomputes the unmatched count from the grid's current input after the grid changes; entries
	 * that are not MaterialExcel are ignored, and non-list input gives 0.
	 */
	public void updateControl() {
		materialExcelGridCompositeEx.refreshAll();
		Object input = materialExcelGridCompositeEx.getGridTreeViewer().getInput();
		int num = 0;
		if(input instanceof List){
			List list = (List)input;
			Iterator it = list.iterator();
			while(it.hasNext()){
				Object object = it.next();
				if(!(object instanceof MaterialExcel)){
					continue;
				}
				MaterialExcel materialExcel  = (MaterialExcel)object;
				if(CollectionUtil.isEmpty(materialExcel.getMaterialList())){
					num++;
				}
			}
		}
		promptLabel.setText("未匹配材料条目数："+num);
	}

	@Override
	protected void chooseFile() {
		super.chooseFile();
		// A new file makes the previous unmatched count meaningless, so the prompt is blanked.
		promptLabel.setText("");
	}

}
