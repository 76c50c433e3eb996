/*
 * A modal dialog for changing one material's code, name, spec, unit, price and type across a
 * chosen scope of the cost project. Read-only "old" fields show the material's current values, and
 * the editable "new" fields start from those values, with the edited column (fieldName) taking
 * fieldValue. An apply button runs validation, builds a MaterialModifyInfo, passes it to
 * ModifyMaterialHandler for the range tied to the button, and closes. The caller then reads the
 * changed material from getModifyMate. An auto-code checkbox stores a shared setting in
 * CostItemUtil and swaps the new code between a generated code and the original one.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ModifyMaterialDialog extends CommonDialog {
	/**
	 * Custom button ids start just above the JFace client id base of 1024, so they cannot clash
	 * with the standard OK or Cancel ids; getApplyRange maps each one to an ApplyRange.
	 */
	private static final int ARB_ID_PROJECT = 1025;
	private static final int ARB_ID_SUBPROJECT = 1026;
	private static final int ARB_ID_UNITPROJECT = 1027;
	private static final int ARB_ID_QUOTA = 1029;

	/**
	 * The material being edited, never null. It supplies the old values, the original code and,
	 * through getRoot, the project used for code generation and duplicate checks.
	 */
	private Material material;
	/**
	 * Selects which new field takes fieldValue: "name", "mspec" or "calcUnit". Any other value
	 * leaves the new name, spec and unit empty.
	 */
	private String fieldName;
	private String fieldValue;
	/**
	 * Decides which narrower apply button appears, and is passed to the handler as the starting
	 * point of the range.
	 */
	private BaseItem currentItem;

	private Text txtOldMateCode;
	private Text txtOldName;
	private Text txtOldSpec;
	private Text txtOldUnit;
	private Text txtOldMarketPricec;
	private Text txtOldRCJType;
	private Text txtNewMateCode;
	private Text txtNewName;
	private Text txtNewSpec;
	private Text txtNewUnit;
	private Text txtNewMarketPrice;
	private Combo cmbNewRCJType;
	private Button autoCodeButton;
	/**
	 * Result of a successful apply; it stays null if the dialog is cancelled or validation fails.
	 */
	private Material modifyMate;

	public ModifyMaterialDialog(Shell parentShell,
			Material material,
			String fieldName,
			String fieldValue,
			BaseItem currentItem) {
		super(parentShell);
		// All four arguments are checked up front because later steps dereference them without
		// null checks.
		if (material == null || fieldName == null || fieldValue == null || currentItem == null) {
			throw new IllegalArgumentException("参数不能为null");
		}

		this.material = material;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.currentItem = currentItem;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new GridLayout());

		createMaterialInfoGroup(composite);
		// Order matters here: the old values must be in their controls before
		// setFieldValue2Control copies them into the new fields.
		setOldInfo2Control();
		setFieldValue2Control();

		return composite;
	}

	private void createMaterialInfoGroup(Composite parent) {
		// Slots 0 to 5 are filled by the row builders in tab order (code, name, spec, unit, price,
		// type), so only the editable new controls take part in tabbing.
		Control[] tabControls = new Control[6];

		Group group = new Group(parent, SWT.NONE);
		group.setText("材料信息");
		// Five columns per row: old label, old text, new label, new input, and a trailing cell
		// that holds a red "*" for required rows or an empty filler label.
		group.setLayout(new GridLayout(5, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		buildMateCodeRow(tabControls, group);
		buildNameRow(tabControls, group);
		buildeSpecRow(tabControls, group);
		buildUnitRow(tabControls, group);
		buildMarketPriceRow(tabControls, group);
		buildRCJTypeRow(tabControls, group);

		txtNewMateCode.setFocus();
		group.setTabList(tabControls);
		// Listeners are attached before the fields are filled, so the unit listener already fires
		// when setFieldValue2Control writes the initial unit.
		addTextListener();
	}

	private void buildUnitRow(Control[] tabControls, Group group) {
		Label lblOldUnit = new Label(group, SWT.NONE);
		lblOldUnit.setText("原单位");
		txtOldUnit = new Text(group, SWT.BORDER);
		txtOldUnit.setEditable(false);
		txtOldUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNewUnit = new Label(group, SWT.NONE);
		lblNewUnit.setText("新单位");
		lblNewUnit.setForeground(ColorUtils.COLOR_BLUE);
		txtNewUnit = new Text(group, SWT.BORDER);
		txtNewUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[3] = txtNewUnit;
		new Label(group, SWT.NONE);
	}

	private void buildeSpecRow(Control[] tabControls, Group group) {
		Label lblOldSpec = new Label(group, SWT.NONE);
		lblOldSpec.setText("原规格");
		txtOldSpec = new Text(group, SWT.BORDER);
		txtOldSpec.setEditable(false);
		txtOldSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNewSpec = new Label(group, SWT.NONE);
		lblNewSpec.setText("新规格");
		lblNewSpec.setForeground(ColorUtils.COLOR_BLUE);
		txtNewSpec = new Text(group, SWT.BORDER);
		txtNewSpec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[2] = txtNewSpec;
		new Label(group, SWT.NONE);
	}

	private void buildNameRow(Control[] tabControls, Group group) {
		Label lblOldName = new Label(group, SWT.NONE);
		lblOldName.setText("原名称");
		txtOldName = new Text(group, SWT.BORDER);
		txtOldName.setEditable(false);
		txtOldName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNewName = new Label(group, SWT.NONE);
		lblNewName.setText("新名称");
		lblNewName.setForeground(ColorUtils.COLOR_BLUE);
		txtNewName = new Text(group, SWT.BORDER);
		txtNewName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[1] = txtNewName;
		Label lblNameRemind = new Label(group, SWT.NONE);
		lblNameRemind.setText("*");
		lblNameRemind.setForeground(ResourceManager.getColor(255, 0, 0));
	}

	private void buildMateCodeRow(Control[] tabControls, Group group) {
		Label lblOldMateCode = new Label(group, SWT.NONE);
		lblOldMateCode.setText("原编码");
		txtOldMateCode = new Text(group, SWT.BORDER);
		txtOldMateCode.setEditable(false);
		GridData gdOldMateCode = new GridData(GridData.FILL_HORIZONTAL);
		gdOldMateCode.minimumWidth = 209;
		txtOldMateCode.setLayoutData(gdOldMateCode);
		Label lblNewMateCode = new Label(group, SWT.NONE);
		lblNewMateCode.setText("新编码");
		lblNewMateCode.setForeground(ColorUtils.COLOR_BLUE);
		txtNewMateCode = new Text(group, SWT.BORDER);
		GridData gdNewMateCode = new GridData(GridData.FILL_HORIZONTAL);
		gdNewMateCode.minimumWidth = 209;
		txtNewMateCode.setLayoutData(gdNewMateCode);
		tabControls[0] = txtNewMateCode;
		Label lblMateCodeRemind = new Label(group, SWT.NONE);
		lblMateCodeRemind.setText("*");
		lblMateCodeRemind.setForeground(ResourceManager.getColor(255, 0, 0));
	}

	private void buildMarketPriceRow(Control[] tabControls, Group group) {
		Label lblOldMarketPrice = new Label(group, SWT.NONE);
		lblOldMarketPrice.setText("原单价");
		txtOldMarketPricec = new Text(group, SWT.BORDER | SWT.RIGHT);
		txtOldMarketPricec.setEditable(false);
		txtOldMarketPricec.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNewMarketPrice = new Label(group, SWT.NONE);
		lblNewMarketPrice.setText("新单价");
		lblNewMarketPrice.setForeground(ColorUtils.COLOR_BLUE);
		txtNewMarketPrice = new Text(group, SWT.BORDER | SWT.RIGHT);
		txtNewMarketPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[4] = txtNewMarketPrice;
		new Label(group, SWT.NONE);
	}

	private void buildRCJTypeRow(Control[] tabControls, Group group) {
		Label lblOldRCJType = new Label(group, SWT.NONE);
		lblOldRCJType.setText("原类型");
		txtOldRCJType = new Text(group, SWT.BORDER);
		txtOldRCJType.setEditable(false);
		txtOldRCJType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label lblNewRCJType = new Label(group, SWT.NONE);
		lblNewRCJType.setText("新类型");
		lblNewRCJType.setForeground(ColorUtils.COLOR_BLUE);
		cmbNewRCJType = new Combo(group, SWT.READ_ONLY);
		cmbNewRCJType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tabControls[5] = cmbNewRCJType;
		new Label(group, SWT.NONE);
	}

	private void addTextListener() {
		txtNewUnit.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.widget;
				// Only an exact "%" (after trimming) locks the price and type. Any other unit,
				// including an empty one, unlocks both controls again.
				if ("%".equals(text.getText().trim())) {
					// 单位为%时，单价和类型沿用原值且不可编辑
					txtNewMarketPrice.setText(getValue(txtOldMarketPricec.getText()));
					cmbNewRCJType.setText(getValue(txtOldRCJType.getText()));
					txtNewMarketPrice.setEnabled(false);
					cmbNewRCJType.setEnabled(false);
				} else {
					txtNewMarketPrice.setEnabled(true);
					cmbNewRCJType.setEnabled(true);
				}
			}
		});

		txtNewMarketPrice.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				// Enter does not submit here; it selects the whole price so the next typing
				// replaces it.
				if (c == SWT.CR) {
					txtNewMarketPrice.selectAll();
					txtNewMarketPrice.setFocus();
				}

				// Every key press, Enter included, is then passed to EventUtil.inputDigit.
				EventUtil.inputDigit(e);
			}
		});
	}

	private void setOldInfo2Control() {
		txtOldMateCode.setText(getValue(material.getMateCode()));
		txtOldName.setText(getValue(material.getName()));
		txtOldSpec.setText(getValue(material.getMspec()));
		txtOldUnit.setText(getValue(material.getCalcUnit()));
		// The price is shown through String.valueOf of the stored number. isPriceModify later
		// parses this text back with Double.valueOf.
		txtOldMarketPricec.setText(getValue(String.valueOf(material.getMarketPrice())));
		txtOldRCJType.setText(getValue(MaterialTypeUtil.getTypeText(material.getRCJType())));
	}

	private void setFieldValue2Control() {
		if (fieldName.equals("name")) {
			txtNewName.setText(fieldValue);
			txtNewSpec.setText(txtOldSpec.getText());
			txtNewUnit.setText(txtOldUnit.getText());
		} else if (fieldName.equals("mspec")) {
			txtNewName.setText(txtOldName.getText());
			txtNewSpec.setText(fieldValue);
			txtNewUnit.setText(txtOldUnit.getText());
		} else if (fieldName.equals("calcUnit")) {
			txtNewName.setText(txtOldName.getText());
			txtNewSpec.setText(txtOldSpec.getText());
			txtNewUnit.setText(fieldValue);
		}
		
		// The price is copied again here, since the "%" listener only sets it when the unit is
		// "%".
		txtNewMarketPrice.setText(txtOldMarketPricec.getText());
		buildCmbNewRCJType();
		// When the shared auto-code setting is on, the dialog opens with a freshly generated code;
		// otherwise it opens with the unchanged original code.
		if (isAutoRecodeBCMate()) {
			autoCodeMate();
		} else {
			txtNewMateCode.setText(material.getMateCode());
		}
	}

	private void buildCmbNewRCJType() {
		String[] rcjType = MaterialTypeUtil.RCJ_TYPE;
		Map<String, Integer> rcjTypeMapping = new HashMap<String, Integer>();

		// Display text is mapped to its combo index, and because items are added in the same order
		// the index equals the item's position. If two types share a display text, the later index
		// wins.
		for (int index = 0; index < rcjType.length; index++) {
			String type = MaterialTypeUtil.getTypeText(rcjType[index]);
			cmbNewRCJType.add(type);
			rcjTypeMapping.put(type, index);
		}

		// The old type's display text picks the matching entry, so the combo starts on the current
		// type.
		cmbNewRCJType.select(rcjTypeMapping.get(txtOldRCJType.getText()));
	}

	private String getValue(String value) {
		return (value != null) ? value : "";
	}

	protected void createButtonsForButtonBar(Composite parent) {
		GridLayout glParent = (GridLayout) parent.getLayout();
		// Button bar columns are sized individually, because the checkbox is wider than the push
		// buttons.
		glParent.makeColumnsEqualWidth = false;
		glParent.marginWidth = 7;
		glParent.marginHeight = 0;
		glParent.marginTop = 5;
		glParent.marginBottom = 10;
		glParent.horizontalSpacing = 13;

		createAutoCodeButton(parent, glParent);

		createButton(parent, ARB_ID_PROJECT, " 应用到整个工程 ", false);
		// At most one scoped button joins the whole-project button. For example, a UnitProject or
		// a SpecListing both get the unit-project button, and any other item type gets only the
		// project-wide one.
		if (currentItem instanceof SubProject) {
			createButton(parent, ARB_ID_SUBPROJECT, " 应用到单项工程 ", false);
		} else if (currentItem instanceof UnitProject || currentItem instanceof SpecListing) {
			createButton(parent, ARB_ID_UNITPROJECT, " 应用到单位工程 ", false);
		} else if (currentItem instanceof Quota) {
			createButton(parent, ARB_ID_QUOTA, " 应用到当前定额 ", false);
		}

		createButton(parent, IDialogConstants.CANCEL_ID, "取  消", false);
	}

	private void changeMaterialCode(boolean autoCode) {
		IBaseItem root = material.getRoot();
		if (root instanceof Project) {
			// The auto-code choice is saved in the shared CostItemUtil setting only when the
			// material belongs to a Project. The new code text is updated in either case.
			CostItemUtil.setAutoBCMateCode(autoCode);
		}

		if (autoCode) {
			autoCodeMate();
		} else {
			txtNewMateCode.setText(material.getMateCode());
		}
	}

	private void autoCodeMate() {
		IBaseItem root = material.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			// The generated code is only displayed here. It is registered with MateCodeUtil only
			// after a successful apply.
			String mateCode = MateCodeUtil.getExtraMateCode(project);
			txtNewMateCode.setText(mateCode);
		}
	}

	private boolean isAutoRecodeBCMate() {
		return CostItemUtil.isAutoBCMateCode();
	}

	private void createAutoCodeButton(Composite parent, GridLayout glParent) {
		autoCodeButton = new HButton(parent, SWT.CHECK);
		autoCodeButton.setText("自动重编码补充材料");
		// The checkbox takes one cell in the button bar's grid, so the column count grows by one
		// to keep the buttons in a single row.
		glParent.numColumns++;
		autoCodeButton.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
		autoCodeButton.setSelection(isAutoRecodeBCMate());
		autoCodeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				changeMaterialCode(button.getSelection());
			}

		});
	}

	protected void buttonPressed(int buttonId) {
		// Every button other than Cancel is treated as an apply button; the scope comes from its
		// id.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
		} else {
			applyMaterialModify(buttonId);
		}
	}

	private void applyMaterialModify(int buttonId) {
		String newMateCode = txtNewMateCode.getText().trim();
		String newName = txtNewName.getText().trim();
		String newSpec = txtNewSpec.getText().trim();
		String newUnit = txtNewUnit.getText().trim();
		String newMarketPrice = txtNewMarketPrice.getText().trim();
		String newRCJType = MaterialTypeUtil.getRCJType(cmbNewRCJType.getText().trim());
		// A null result means the user declined the type change, so the edit is dropped and the
		// dialog stays open.
		newRCJType = rectifyNewRcjType(newMarketPrice, newRCJType);
		if (newRCJType == null) {
			return;
		}

		// Validation stops at the first failing check, and each check shows its own message, so
		// only one dialog appears per press.
		if (validate(newMateCode, newName, newSpec, newUnit, newMarketPrice, newRCJType)) {
			MaterialModifyInfo modifyInfo = new MaterialModifyInfo();
			modifyInfo.modifyCode(newMateCode);
			// The property keys used here are the ones passed to MaterialModifyInfo.property for
			// name, spec, unit, price and type, in that order.
			modifyInfo.property("mc", newName);
			modifyInfo.property("gg", newSpec);
			modifyInfo.property("dw", newUnit);
			modifyInfo.property("jg", newMarketPrice);
			modifyInfo.property("rcj", newRCJType);

			ApplyRange applyRange = getApplyRange(buttonId);

			modifyInfo.range(applyRange);

			ModifyMaterialHandler handler = new ModifyMaterialHandler();
			// The handler returns the modified material, which is kept for getModifyMate.
			modifyMate = handler.modifyRangeMateProp(material, currentItem, modifyInfo, true);

			// The new code is recorded against the project after the handler has applied the
			// change.
			MateCodeUtil.registerExtraNumber((Project) material.getRoot(), newMateCode);

			super.close();
		}
	}

	private String rectifyNewRcjType(String newMarketPrice, String newRCJType) {
		// This applies only when the chosen type maps to "CB" and the price text differs from the
		// old text as a string. For example, "100.0" against an old "100.0" does not trigger the
		// prompt.
		if ("CB".equals(MaterialTypeUtil.getRCJType(newRCJType)) && !txtOldMarketPricec.getText().equals(newMarketPrice)) {
			// A return of 0 from openQuestion is taken as consent, and the type is switched to
			// "CS" before validation.
			if (DialogAssistant.openQuestion("半成品材料修改价格将会将材料类型转为商品砼，是否继续？") == 0) {
				return "CS";
			} else {
				return null;
			}
		}

		return newRCJType;
	}

	private ApplyRange getApplyRange(int buttonId) {
		// An id not listed below yields null.
		ApplyRange applyRange = null;
		if (buttonId == ARB_ID_PROJECT) {
			applyRange = ApplyRange.PROJECT;
		} else if (buttonId == ARB_ID_SUBPROJECT) {
			applyRange = ApplyRange.SUBPROJECT;
		} else if (buttonId == ARB_ID_UNITPROJECT) {
			applyRange = ApplyRange.UNITPROJECT;
		} else if (buttonId == ARB_ID_QUOTA) {
			applyRange = ApplyRange.QUOTA;
		}

		return applyRange;
	}

	private boolean validate(String mateCode, String name, String spec,
			String unit, String marketPrice, String RCJType) {
		// The checks run in order: required fields, code format, code uniqueness, then price
		// format and whether anything changed.
		if (!validateNotNull(mateCode, name)) {
			return false;
		}
		if (!validateMateCodeLegal(mateCode)) {
			return false;
		}
		if (!validateMateCodeNotExist(mateCode)) {
			return false;
		}
		if (!validateModify(name, spec, unit, marketPrice, RCJType)) {
			return false;
		}

		return true;
	}

	private boolean validateNotNull(String mateCode, String name) {
		StringBuffer message = new StringBuffer();

		if (mateCode.equals("")) {
			message.append("材料编码不能为空！");
		}

		if (name.equals("")) {
			// When both fields are empty, the two messages are joined into one dialog on separate
			// lines.
			if (message.length() > 0) {
				message.append("\n");
			}
			message.append("材料名称不能为空！");
		}

		if (message.length() > 0) {
			DialogAssistant.openInfomation(message.toString());

			return false;
		}
		return true;
	}

	private boolean validateMateCodeLegal(String mateCode) {
		// One or more ASCII letters or digits, so "A001" passes, while "A-01", "A 01" or an empty
		// string fail.
		if (!mateCode.matches("[\\dA-Za-z]+")) {
			DialogAssistant.openInfomation("材料编码无效，只能输入数字和字母！");

			return false;
		}

		return true;
	}

	private boolean validateMateCodeNotExist(String mateCode) {
		// Keeping the original code skips the lookups. For example, an original "A001" entered
		// unchanged passes straight away.
		if (StringUtil.sameStr(mateCode, material.getMateCode())) {
			return true;
		}

		if (existInDB(mateCode) || existInMateList(mateCode)) {
			DialogAssistant.openInfomation("编号为【" + mateCode + "】的材料已经存在，请修改【新编码】！");

			return false;
		}

		return true;
	}

	private boolean existInDB(String mateCode) {
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		// Looks up the system material library for this code with the destination from
		// MateDestUtil.current('S'); any non-empty result counts as taken.
		List<MaterialDataModel> lstSysMates = materialService.queryMaterialsByMateCode(mateCode, MateDestUtil.current('S'));
		if (lstSysMates == null || lstSysMates.isEmpty()) {
			return false;
		}

		return true;
	}

	private boolean existInMateList(String mateCode) {
		BaseItem baseItem = (BaseItem) (material.getRoot());
		if (baseItem instanceof Project) {
			Project project = (Project) baseItem;
			MaterialList mateList = project.getMaterialList();
			Class[] queryType = new Class[] { Material.class };
			// Collects the Material children of the project's material list, including this
			// material itself.
			List<BaseItem> baseItems = mateList.getChildItemByClass(queryType, queryType);
			if (baseItems != null) {
				for (BaseItem item : baseItems) {
					// This local variable shadows the material field inside the loop; the field is
					// left unchanged.
					Material material = (Material) item;
					if (material.getMateCode().equals(mateCode)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private boolean validateModify(String name, String spec, String unit,
			String marketPrice, String RCJType) {
		// Price format is checked before isPriceModify runs, so Double.valueOf there only sees
		// text that NumberUtil.isDouble accepted.
		if (!NumberUtil.isDouble(txtNewMarketPrice.getText().trim())) {
			DialogAssistant.openInfomation("输入的【单价】不合法，请重新输入！");

			return false;
		}

		// Rejects a press where name, spec, unit, price and type all match the old values. A new
		// code alone is not enough, because the code is not part of this comparison.
		if (StringUtil.sameStr(txtOldName.getText(), name) &&
				StringUtil.sameStr(txtOldSpec.getText(), spec) &&
				StringUtil.sameStr(txtOldUnit.getText(), unit) &&
				isPriceModify(marketPrice) &&
				StringUtil.sameStr(cmbNewRCJType.getText(), MaterialTypeUtil.getTypeText(RCJType))) {
			DialogAssistant.openInfomation("材料名称、规格、单位、单价、类型未被修改！");

			return false;
		}

		return true;
	}

	// 新旧单价相同时返回true
	private boolean isPriceModify(String marketPrice) {
		// Both texts are parsed before comparing. For example, an old "12.5" and a new "12.50"
		// both become 12.5, so the price counts as unchanged.
		return NumberUtil.sameDouble(Double.valueOf(txtOldMarketPricec.getText()), Double.valueOf(marketPrice));
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("修改材料");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(550, 280);
	}

	/**
	 * Returns null until an apply succeeds.
	 */
	public Material getModifyMate() {
		return modifyMate;
	}

}
