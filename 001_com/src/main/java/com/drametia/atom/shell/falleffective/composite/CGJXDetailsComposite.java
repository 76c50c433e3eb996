/*
 * Builds an SWT form for editing one option made of up to three AdjustEffect coefficients: two
 * multiplier fields, a picked material, and a per-unit count. setTextValues parses an
 * OptionOperate's coefficient strings into the fields. buildNewOptoinOperate and
 * reSetOptionOperateValues go the other way, rebuilding those strings from the fields.
 * currentMaterial is shared state: it is set by parsing or by the selection dialog calling back
 * insertSelection, and it is read when coefficients are rebuilt. Callers should check
 * isWriteHasWrong, and show getWrongMessage, before building or resetting values.
 */
package com.drametia.atom.shell.falleffective.composite;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.shell.falleffective.model.CGJXHelp;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quotaconv.MaterialSelectDialog;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXOption;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CGJXDetailsComposite extends HComposite implements ISelectionDialogReceiver {

	private Text nameText;
	private Text rgFallText;
	private Text jxFallText;
	private Text newJxText;
	private Text tbCountText;

	/**
	 * Option shown at construction, and the reference isNameSame compares against. setTextValues
	 * does not update it; only setOperate does.
	 */
	private OptionOperate operate;
	private Button getMaterialBtn;
	private MaterialSelectDialog dialog;

	/**
	 * Holds either a MaterialDataModel or a Material, depending on whether it came from parsing or
	 * from the dialog. Null means no material is chosen.
	 */
	private Object currentMaterial;

	private ManualCGGroupModel groupModel ;
	
	/**
	 * The type strings must match AdjustEffect.getType() exactly, including the leading space in
	 * RGTYPE, for setCoffection to update an effect.
	 */
	private static final String RGTYPE = " 人工降效";
	private static final String JXTYPE = "2005机械降效";
	private static final String TBTYPE = "加压水泵";

	private static final String CGNAME = "檐高名称";

	public CGJXDetailsComposite(Composite parent, int style, OptionOperate operate, ManualCGGroupModel groupModel) {
		super(parent, style);
		this.operate = operate;
		this.groupModel = groupModel ;
		createContentArea(this);
		initTextValues();
	}

	/**
	 * 创建整个面板布局
	 * 
	 * @param parent
	 */
	private void createContentArea(Composite parent) {
		// Each row fills exactly five columns: label, operator label, text spanning two, and a
		// trailing label. The material row uses label, blank, text, button and filler instead.
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginHeight = 2;
		layout.numColumns = 5;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		initComposite(parent);
		addListener();
	}

	/**
	 * 添加监听
	 */
	private void addListener() {
		// nameText gets no digit filter, so names stay free text.
		addTextListener(rgFallText);
		addTextListener(jxFallText);
		addTextListener(tbCountText);
	}

	/**
	 * 监听输入框
	 * 
	 * @param text
	 */
	private void addTextListener(final Text text) {
		text.addKeyListener(addKeyEvent(text));
		text.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets a typed value replace the old one instead of
				// being appended to it.
				text.selectAll();
			}
		});
	}

	private KeyListener addKeyEvent(final Text text) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The key filter is delegated to EventUtil.inputDigit. Validation still runs
				// separately in isWriteHasWrong, because this filter is not the only way text can
				// arrive.
				EventUtil.inputDigit(e);
			}

		};
	}

	/**
	 * 初始化整个面板的内容
	 * 
	 * @param composite
	 */
	private void initComposite(Composite composite) {
		nameText = createLabelAndTextPart(composite, CGNAME, "");
		rgFallText = createLabelAndTextPart(composite, "人工用量", "×");
		jxFallText = createLabelAndTextPart(composite, "机械用量", "×");
		newJxText = createAddJXPart(composite);
		newJxText.setEditable(false);
		tbCountText = createLabelAndTextPart(composite, "每立方台班数", "+");
	}

	/**
	 * 创建某面板的组件布局
	 * 
	 * @param parent
	 * @param labelName
	 *            标签名
	 * @param calcType
	 *            中间运算符
	 * @return
	 */
	private Text createLabelAndTextPart(Composite parent, String labelName, String calcType) {
		Label label = new Label(parent, SWT.RIGHT);
		label.setText(labelName);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		new Label(parent, SWT.NONE).setText(calcType);
		Text text = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 3;
		gridData.horizontalIndent = 3;
		text.setLayoutData(gridData);
		// Only the name row gets a red asterisk. Every other row gets an empty label so the
		// five-column grid stays aligned.
		if (CGNAME.equals(labelName)) {
			Label lblNotify = new Label(parent, SWT.NONE);
			lblNotify.setText(" *");
			lblNotify.setForeground(ResourceManager.getColor(255, 0, 0));
		} else {
			new Label(parent, SWT.NONE);
		}
		return text;
	}

	private Text createAddJXPart(Composite parent) {
		Label label = new Label(parent, SWT.RIGHT);
		label.setText("新增机械");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		new Label(parent, SWT.NONE);
		Text text = new Text(parent, SWT.BORDER | SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalIndent = 3;
		gridData.horizontalIndent = 3;
		text.setLayoutData(gridData);
		getMaterialBtn = WidgetFactory.createButton(parent, "选择机械", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openMaterialDialog();
			}

		});
		getMaterialBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
		new Label(parent, SWT.NONE);
		return text;
	}

	/**
	 * 打开列表选择框
	 */
	private void openMaterialDialog() {
		// Passes this composite as the receiver, so the dialog's choice comes back through
		// insertSelection. getMaterial supplies the current preselection.
		dialog = new MaterialSelectDialog(this, getMaterial(), getShell());
		dialog.open();
	}

	private Material getMaterial() {
		if (currentMaterial == null) {
			return null;
		}
		if (currentMaterial instanceof Material) {
			return (Material) currentMaterial;
		} else if (currentMaterial instanceof MaterialDataModel) {
			// A MaterialDataModel is turned into the active project's Material so the dialog
			// receives the type it takes.
			return getNewMaterial((MaterialDataModel) currentMaterial);
		} else {
			return null;
		}
	}

	private void initTextValues() {
		// With no option, the multipliers default to "1", matching what null2String1 would produce
		// for empty fields. The material box gets line breaks so it is sized like a three-line
		// name/spec/unit description.
		if (operate == null) {
			rgFallText.setText("1");
			jxFallText.setText("1");
			newJxText.setText("\n\n\n");
			return;
		}
		setTextValues(operate);
	}

	/**
	 * 给输入框设值
	 * @param operate
	 */
	public void setTextValues(OptionOperate operate) {
		if (operate == null) {
			return;
		}
		// Clearing first stops values from a previously shown option lingering in fields this
		// option's effects do not set, including currentMaterial.
		resetTextEmpty();
		/** 给文本编辑框以及按钮进行控制 **/
		setTextAndBtnEnable(operate.getOption().isUser());
		nameText.setText(operate.getOption().getOptionName());
		List<IOperate> operates = operate.getOperates();
		// Only AdjustEffect entries carry coefficients; other IOperate kinds are skipped.
		for (IOperate eavesOperate : operates) {
			if (eavesOperate instanceof AdjustEffect) {
				throwEffectToSetText(eavesOperate);
			}
		}
	}

	private void resetTextEmpty() {
		nameText.setText("");
		rgFallText.setText("");
		jxFallText.setText("");
		newJxText.setText("\n\n\n");
		tbCountText.setText("");
		currentMaterial = null;
	}

	/**
	 * 将传过来的Effect抛出去以设置输入框的值
	 * @param eavesOperate
	 */
	private void throwEffectToSetText(IOperate eavesOperate) {
		// The first character picks the field. For example, "r*1.1" puts "1.1" into rgFallText. A
		// string with no "*" gives indexOf -1, so the whole string is copied.
		String coeffcient = ((AdjustEffect) eavesOperate).getCoeffcient();
		
		//表达式形如 r*1.1  j*1.1 [6800029]+0.1
		//r表达式为人工降效
		if (coeffcient.startsWith("r")) {
			String rg = coeffcient.substring(coeffcient.indexOf("*")+1, coeffcient.length());
			rgFallText.setText(rg);
		}
		//j表达式为机械降效
		if (coeffcient.startsWith("j")) {
			String jx = coeffcient.substring(coeffcient.indexOf("*")+1, coeffcient.length());
			jxFallText.setText(jx);
		}
		//[]为新增机械和每立方台班数
		if (coeffcient.startsWith("[")) {
			setNewJXTextAndTbText(coeffcient);
		}
	}

	/**
	 * 设置加压水泵输入框和每立方台班输入框
	 * @param coeffcient
	 */
	public void setNewJXTextAndTbText(String coeffcient) {
		// For "[6800029]+0.1", the code is "6800029", taken between the first "[" and the last
		// "]".
		String code = coeffcient.substring(coeffcient.indexOf("[")+1, coeffcient.lastIndexOf("]"));
		List<MaterialDataModel> mdmList = null;
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			mdmList = queryService.getMaterial(code);
		} catch (BusinessException e) {
			// On a BusinessException, mdmList stays null. The material box and currentMaterial are
			// then left as they were, but the count below is still set.
			e.printStackTrace();
		}
		if (mdmList != null) {
			if (!CollectionUtil.isEmpty(mdmList)){
				// Only the first match for the code is used.
				MaterialDataModel material = mdmList.get(0);
				this.currentMaterial = material;
				newJxText.setText("名称："+material.getName()+"\n"
						+"规格："+material.getSpec()+"\n"
						+"单位："+material.getUnit());
			}
		}
		// The count is everything after the first "+", so "0.1" in the example above. Without a
		// "+", indexOf gives -1 and the whole coefficient string is shown.
		String count = coeffcient.substring(coeffcient.indexOf("+")+1, coeffcient.length());
		tbCountText.setText(count);
	}

	@Override
	public Composite getCurrentComposite() {
		return this;
	}

	@Override
	public int insertSelection(Object element, OperationType operationType) {
		// Grid rows from the dialog carry the model in their data, so they are unwrapped before
		// the type checks.
		if (element instanceof GridItem) {
			GridItem item = (GridItem) element;
			element = item.getData();
		}
		if (element instanceof MaterialDataModel) {
			MaterialDataModel materialModel = (MaterialDataModel) element;
			// A MaterialDataModel is shown with the same labelled lines that setNewJXTextAndTbText
			// writes. A Material is shown without labels, using its spec and calc unit.
			newJxText.setText("名称："+materialModel.getName()+"\n"
					+"规格："+materialModel.getSpec()+"\n"
					+"单位："+materialModel.getUnit());
			currentMaterial = materialModel;
		} else if (element instanceof Material) {
			Material material = (Material) element;
			newJxText.setText(material.getName()+"\n"
					+material.getMspec()+"\n"
					+material.getCalcUnit());
			currentMaterial = material;
		}
		// Returns -1 for every element, whether or not it was accepted. Unknown types leave the
		// fields and currentMaterial unchanged.
		return -1;
	}

	public boolean isNameSame() {
		if (operate == null) {
			return false;
		}
		// Compares the edited name with the option this composite was built or last set with,
		// which makes it possible to tell whether the name was changed.
		return nameText.getText().equals(operate.getOption().getOptionName());
	}

	/**
	 * 根据是否是自定义选项来 控制输出框以及按钮是否可写 若可操作，则背景色为白色，若不可操作，则背景色为灰色
	 * 
	 * @param isUser
	 */
	private void setTextAndBtnEnable(boolean isUser) {
		nameText.setEditable(isUser);
		rgFallText.setEditable(isUser);
		jxFallText.setEditable(isUser);
		tbCountText.setEditable(isUser);
		// The material button follows the same flag, so only user options can change their
		// material.
		getMaterialBtn.setEnabled(isUser);

		if (isUser) {
			nameText.setBackground(ColorUtils.COLOR_WHITE);
			rgFallText.setBackground(ColorUtils.COLOR_WHITE);
			jxFallText.setBackground(ColorUtils.COLOR_WHITE);
			tbCountText.setBackground(ColorUtils.COLOR_WHITE);
		} else {
			nameText.setBackground(ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);
			rgFallText.setBackground(ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);
			jxFallText.setBackground(ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);
			tbCountText.setBackground(ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);
		}
	}

	/**
	 * Rewrites the coefficient of one effect in place, chosen by its type string. The checks are
	 * independent ifs, and an effect whose type matches none of the three constants keeps its
	 * coefficient.
	 */
	private void setCoffection(IOperate op) {
		if (op instanceof AdjustEffect) {
			AdjustEffect adjust = (AdjustEffect) op;
			String type = adjust.getType();
			if (RGTYPE.equals(type)) {
				adjust.setCoeffcient(getRGFallCoefficent());
			}
			if (JXTYPE.equals(type)) {
				adjust.setCoeffcient(getJXFallCoefficent());
			}
			if (TBTYPE.equals(type)) {
				adjust.setCoeffcient(getNewJXCoefficent());
			}
		}
	}

	/**
	 * 将输出的值转换成OptionOperate
	 * @return
	 */
	public OptionOperate buildNewOptoinOperate() {
		// Produces a fresh user option with exactly three effects: RGTYPE, JXTYPE and TBTYPE, in
		// that order. All three share the optionNo taken from CGJXHelp for groupModel.
		OptionOperate optionOperate = new OptionOperate();
		
		String optionNo = CGJXHelp.getMaxOptionNO(groupModel) ;
		
		JXOption jxOption = new JXOption();
		jxOption.setOptionNo(optionNo);
		jxOption.setOptionName(nameText.getText());
		jxOption.setSequence(CGJXHelp.getMaxOptionSequence(groupModel));
		jxOption.setUser(true);
		AdjustEffect rgEffect = new AdjustEffect();
		rgEffect.setOptionNo(optionNo);
		rgEffect.setType(RGTYPE);
		rgEffect.setCoeffcient(getRGFallCoefficent());
		AdjustEffect jxEffect = new AdjustEffect();
		jxEffect.setOptionNo(optionNo);
		jxEffect.setType(JXTYPE);
		jxEffect.setCoeffcient(getJXFallCoefficent());
		AdjustEffect newJXEffect = new AdjustEffect();
		newJXEffect.setOptionNo(optionNo);
		newJXEffect.setType(TBTYPE);
		// If no material is chosen, this coefficient is an empty string rather than being left
		// out.
		newJXEffect.setCoeffcient(getNewJXCoefficent());
		List<IOperate> adjusts = new ArrayList<IOperate>();
		adjusts.add(rgEffect);
		adjusts.add(jxEffect);
		adjusts.add(newJXEffect);
		optionOperate.setOperates(adjusts);
		optionOperate.setOption(jxOption);

		return optionOperate;
	}

	public String getJXName() {
		return nameText.getText();
	}

	/**
	 * 获取人工系数
	 * @return
	 */
	private String getRGFallCoefficent() {
		return "r" + "*"+ null2String1(rgFallText.getText());
	}

	/**
	 * 获取机械系数
	 * @return
	 */
	private String getJXFallCoefficent() {
		return "j" + "*" + null2String1(jxFallText.getText());
	}

	private String getNewJXCoefficent() {
		// Rebuilds the string that setNewJXTextAndTbText parses. For example, number "6800029"
		// with count "0.1" gives "[6800029]+0.1". A MaterialDataModel supplies its number and a
		// Material its code. When that key is empty or null, the whole coefficient is "" and the
		// count is dropped.
		if (currentMaterial instanceof MaterialDataModel) {
			String number = ((MaterialDataModel) currentMaterial).getNumber();
			if (StringUtil.isStringEmptyOrNull(number)) {
				return "";
			}
			return "["+number+"]"+"+"+StringUtil.null2String0(tbCountText.getText());
		} else if (currentMaterial instanceof Material) {
			String code = ((Material) currentMaterial).getCode();
			if (StringUtil.isStringEmptyOrNull(code)) {
				return "";
			}
			return "["+code+"]"+"+"+StringUtil.null2String0(tbCountText.getText());
		} else {
			return "";
		}
	}

	public void setOperate(OptionOperate operate) {
		this.operate = operate;
	}

	/**
	 * 从本地获取	当前单据下的加压水泵
	 * @param model
	 * @return
	 */
	private Material getNewMaterial(MaterialDataModel model) {
		// First searches the active project's material list for the number with the fixed "000"
		// argument. If that returns null, it falls back to getMaterial with the model's RCJ type.
		// This needs an active project.
		String rcjType = model.getRCJType();
		Project project = ProjectViewUtils.getActiveProject();

		Material searchMaterial = project.getMaterialList().searchMaterial(model.getNumber(), "000");
		if (searchMaterial != null) {
			return searchMaterial;
		}
		return project.getMaterialList().getMaterial(model.getNumber(), rcjType, project);
	}

	/**
	 * 重新设置Option 和 Operates 数据
	 * @param operate
	 */
	public void reSetOptionOperateValues(OptionOperate operate) {
		// Unlike buildNewOptoinOperate, this mutates the given operate and keeps its option
		// number, sequence and user flag. Only the name and matching coefficients change.
		JXOption jxOption = operate.getOption();
		jxOption.setOptionName(nameText.getText());
		List<IOperate> operates = operate.getOperates();
		for (IOperate op : operates) {
			setCoffection(op);
		}
	}

	private boolean isRGDigit() {
		return isDigt(rgFallText.getText());
	}

	private boolean isJXDigit() {
		return isDigt(jxFallText.getText());
	}

	/**
	 * An empty count is accepted. Otherwise the text must pass isDigt and parse to a value of zero
	 * or more.
	 */
	private boolean isTBBigThanZero() {
		String text = tbCountText.getText();
		if (StringUtil.isStringEmptyOrNull(text)) {
			return true;
		}
		if (isDigt(text) && Double.parseDouble(text) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Empty or null counts as valid. The pattern accepts "12", "1." and "1.5" but rejects ".5",
	 * "-1" and "1e3", because it needs leading digits and allows only one optional dot.
	 */
	private boolean isDigt(String value) {
		if(StringUtil.isStringEmptyOrNull(value)) {
			return true ;
		}
		if (!value.matches("\\d+\\.?\\d*")) {
			return false;
		}
		return true ;
	}

	/**
	 * True when any of the three numeric fields fails its check. The name field is not validated
	 * here.
	 */
	public boolean isWriteHasWrong() {
		return !isRGDigit() || !isJXDigit() || !isTBBigThanZero();
	}


	public String getWrongMessage() {
		// Builds one line per failing field in the same order as the checks, and returns "" when
		// isWriteHasWrong is false.
		String message ="";
		if (!isRGDigit()) {
			message +="人工用量：请输入非负数。\n";
		}
		if (!isJXDigit()) {
			message +="机械用量：请输入非负数。\n";
		}
		if (!isTBBigThanZero()) {
			message +="每立方台班数：请输入非负数。\n";
		}
		return message;
	}
	
	/**
	 * 将空值转为系数1
	 * @param expr
	 * @return
	 */
	private String null2String1(String expr) {
		// Maps an empty field to "1", so a blank multiplier field becomes "r*1" or "j*1".
		if (StringUtil.isStringEmptyOrNull(expr)) {
			return "1";
		}
		return expr;
	}


}
