/*
 * Builds an SWT settings panel for a cost project and carries its options between stored
 * parameters and the widgets. The constructor creates four titled groups and a color-tag group,
 * and seeds each checkbox and the serial-number combo from global or project parameters. The two
 * feature combos and the fall-adjust combo get their selection only from initSelection, which must
 * run before the collect methods read them. collectProjectParam and collectGlobalParam put only
 * changed values into the caller's map, while apply and dealMateCodeShow write their settings
 * straight back. The feature combos exist only in listing-calculation mode, so every later use of
 * them is guarded.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.speclisting.ProjectCalculationUtil;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public class ShowSettingComposite extends HComposite {

	/**
	 * These are display labels that the combos hold as items; getProjectFeatureStyle and
	 * getProjectFeatureEditStyle turn a selected label into the stored key, and the getIndexBy
	 * methods turn a stored key back into an item index.
	 */
	private static String NONE = "不显示";
	private static String SINGLE = "单行显示";
	private static String MULTI = "多行显示";

	private static String STANDARD = "表格模式";
	private static String NORMAL = "文本模式";

	// 分部清单
	private static String FB_LISTING_SNO = "分部序号";

	// 工程清单
	private static String PROJECT_LISTING_SNO = "工程序号";

	private Project project;

	private Button isDisplayStdAdjust; // 定额名称显示换算

	private Button isDisplayQuotaPrice; // 是否选定额时显示单价

	private Button isLocalQuota; // 定额自动定位

	private Button isDiffUnitRed;

	private Button isDiffQtyRed;

	private Button isDupeQuotaRed;

	private Button btnZCSBFirst;

	private Combo cmbPrjFeature;

	private Combo cmbPrjFeatureEditStyle;

	private Combo cmbFallAdjStyle;

	private static String MATERIAL_SUBCODE_1_STYLE = "_1后缀码样式显示";
	private static String MATERIAL_SUBCODE001_STYLE = "001后缀码样式显示";

	/**
	 * This holds the key name ("MATERIAL_SUBCODE_1_STYLE" or "MATERIAL_SUBCODE001_STYLE"), not the
	 * radio label. It is overwritten from the global parameter before the radios are built and
	 * written back by dealMateCodeShow.
	 */
	private String materialSubCodeShowStyle = "MATERIAL_SUBCODE_1_STYLE";

	private Button btnScrollFocus;

	private HButton btnGenEmpListingGSNo;

	private HButton btnFilterUnitPrjCondSet;

	private Combo cmbListingSNo;

	private Button showinfoDialogBtn;

	private Button btnHideRGFField;

	private AutoColorTagGroup grpColorTag;

	/**
	 * The project must be stored before createContent, because the quota group and the color-tag
	 * group read its project parameters while they are being built.
	 */
	public ShowSettingComposite(Composite parent, Project project) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.project = project;
		createContent(this);
	}

	/**
	 * The parent's fill layout has one column, so the sections stack top to bottom in this call
	 * order.
	 */
	private void createContent(HComposite parent) {
		createDisplaySetParamPart(parent);
		createQuotaParamPart(parent, project.getProjectParam());
		createContentParamPart(parent);
		createMateCodeShowCmp(parent);
		grpColorTag = new AutoColorTagGroup(parent);
		grpColorTag.loadDefValue(project.getProjectParam());
		grpColorTag.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	}

	private void createDisplaySetParamPart(Composite parent) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("显示设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(createShowLayout());
		// 计价模式显示项目特征
		if (ProjectCalculationUtil.isListingCalculate()) {
			createFeatureCmp(group);
		}
		creatFallAdjustCmp(group);
		createListingSNoCmp(group);
		// The same condition as above decides whether cmbPrjFeatureEditStyle is created; otherwise
		// it stays null.
		if (ProjectCalculationUtil.isListingCalculate()) {
			createFeatureEditStyleCmp(group);
		}

		createListingGSNoCmp(group);
		createScrollCmp(group);
		createHideRGFField(group);
	}

	private void createHideRGFField(Group group) {
		// The default of false given here matches the unconditional write in apply, so an unset
		// parameter shows as unchecked.
		btnHideRGFField = WidgetFactory.createCheckButton(group, "隐藏人工材料量、价", GlobalParams.getParams().getBoolParam("HIDE_RGF_PRICE_QTY", false), null);
	}

	private void createListingGSNoCmp(Group group) {
		btnGenEmpListingGSNo = WidgetFactory.createCheckButton(group, "清单编码为空时编序号", GlobalParamsUtils.isGenEmpListingGSNo(), null);
		// This filter defaults to true, unlike the other checkboxes, so it starts checked when the
		// parameter has never been set.
		btnFilterUnitPrjCondSet = WidgetFactory.createCheckButton(group, "隐藏无用计价条件", GlobalParams.getParams().getBoolParam("UNITPRJ_CONDSET_FILTER", true), null);
	}

	private void createScrollCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 1;
		composite.setLayout(layout);
		// A horizontal span of 2 gives this long checkbox a whole row of the two-column group.
		composite.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false, true, 2, 1));
		btnScrollFocus = WidgetFactory.createCheckButton(composite, "滚动清单定位项目特征页签定额定位含量页签", CostItemUtil.getScrollStatus(), null);
	}

	private void createFeatureEditStyleCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label lblCaption = new Label(composite, SWT.NONE);
		lblCaption.setText("特征描述");
		cmbPrjFeatureEditStyle = new Combo(composite, SWT.READ_ONLY);
		cmbPrjFeatureEditStyle.setItems(new String[] { STANDARD, NORMAL });

	}

	private void createListingSNoCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout(3);
		layout.horizontalSpacing = 5;
		// numColumns is set to 2 after the layout is created, so the label and the combo share one
		// row.
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		composite.setLayout(layout);

		Label lblAdjStyle = new Label(composite, SWT.NONE);
		lblAdjStyle.setText("清单序号");
		cmbListingSNo = new Combo(composite, SWT.READ_ONLY);
		cmbListingSNo.setItems(new String[] { PROJECT_LISTING_SNO, FB_LISTING_SNO });
		// The index follows the setItems order: 0 selects project numbering and 1 selects sub-part
		// numbering.
		int indexOf = GlobalParamsUtils.isShowListingGSNo() ? 0 : 1;
		cmbListingSNo.select(indexOf);

	}

	private void createFeatureCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label lblCaption = new Label(composite, SWT.NONE);
		lblCaption.setText("项目特征");
		cmbPrjFeature = new Combo(composite, SWT.READ_ONLY);
		cmbPrjFeature.setItems(new String[] { NONE, SINGLE, MULTI });

	}

	private void creatFallAdjustCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label lblAdjStyle = new Label(composite, SWT.NONE);
		lblAdjStyle.setText("降效换算");
		cmbFallAdjStyle = new Combo(composite, SWT.READ_ONLY);
		// There is no selection here; initSelection picks one from the project's stored style.
		cmbFallAdjStyle.setItems(new String[] { SINGLE, MULTI });

	}

	/**
	 * Every group uses this two-column grid, so its checkboxes fill rows two at a time, left then
	 * right.
	 */
	private GridLayout createShowLayout() {
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 5;
		layout.marginLeft = 15;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 30;
		return layout;
	}

	private void createQuotaParamPart(Composite parent, IProjectParam prjParam) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("定额设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(createShowLayout());

		isDisplayStdAdjust = new Button(group, SWT.CHECK);
		isDisplayStdAdjust.setText("定额名称显示肯定型换算"); // 该参数为工程参数
		// This is the only checkbox read from the project's parameters rather than global ones. It
		// is not part of collectGlobalParam, and callers read it through isShowAjust.
		isDisplayStdAdjust.setSelection(prjParam.getBoolParam("定额名称显示肯换", false));

		showinfoDialogBtn = new Button(group, SWT.CHECK);
		showinfoDialogBtn.setText("显示换算提示框");
		showinfoDialogBtn.setSelection(GlobalParams.getParams().getBoolParam("isShowInfoDialog", true));

		// 定额区域
		isDiffUnitRed = new Button(group, SWT.CHECK);
		isDiffUnitRed.setText("清单定额单位不同标红");
		isDiffUnitRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DIFF_UNIT_RED", false));

		isDiffQtyRed = new Button(group, SWT.CHECK);
		isDiffQtyRed.setText("清单定额工程量不同标红");
		isDiffQtyRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DIFF_QTY_RED", false));

		isDupeQuotaRed = new Button(group, SWT.CHECK);
		isDupeQuotaRed.setText("相同编码定额标红");
		isDupeQuotaRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DUPE_CODE_RED", false));

		// The empty label fills the right cell after the duplicate-code checkbox, so the price and
		// auto-locate checkboxes start together on a new row.
		new Label(group, SWT.NONE);

		isDisplayQuotaPrice = new Button(group, SWT.CHECK);
		isDisplayQuotaPrice.setText("选择定额界面显示单价");
		isDisplayQuotaPrice.setSelection(GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false));

		isLocalQuota = new Button(group, SWT.CHECK);
		isLocalQuota.setText("定额自动定位");
		isLocalQuota.setSelection(GlobalParams.getParams().getBoolParam("LOCAL_QUOTA", false));
	}

	private void createContentParamPart(Composite parent) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("含量设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(createShowLayout());

		btnZCSBFirst = new Button(group, SWT.CHECK);
		btnZCSBFirst.setText("主材设备显示在前");
		btnZCSBFirst.setSelection(GlobalParams.getParams().getBoolParam("CONTENT_ZC_SB_FIRST", false));

	}

	private void createMateCodeShowCmp(Composite parent) {

		Group group = new HGroup(parent, SWT.NONE);
		group.setText("材料编码显示样式");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(createShowLayout());

		// This must run before the radios are built, because their initial checked state comes
		// from getMateShowCodeStyle comparing against this field.
		initMateShowCodeStyle();
		// 选择显示样式 不做判断，选择哪个显示哪个
		WidgetFactory.createRadioButton(group, MATERIAL_SUBCODE_1_STYLE, buildMateCodeStyle(), getMateShowCodeStyle("MATERIAL_SUBCODE_1_STYLE"));
		WidgetFactory.createRadioButton(group, MATERIAL_SUBCODE001_STYLE, buildMateCodeStyle(), getMateShowCodeStyle("MATERIAL_SUBCODE001_STYLE"));

	}

	/**
	 * The argument is a key name, so it is compared with the stored key and not with a radio
	 * label.
	 */
	private boolean getMateShowCodeStyle(String style) {
		return StringUtil.sameStr(materialSubCodeShowStyle, style);
	}

	private void initMateShowCodeStyle() {

		materialSubCodeShowStyle = GlobalParamsUtils.getStringParam("MATERIAL_CODESHOW_STYLE", "MATERIAL_SUBCODE_1_STYLE");

	}

	// 全局参数材料编码显示样式值
	public void dealMateCodeShow() {
		// This writes the current key every time it is called, whether or not the user changed the
		// radios.
		GlobalParamsUtils.setStringParam("MATERIAL_CODESHOW_STYLE", materialSubCodeShowStyle);
	}

	private SelectionListener buildMateCodeStyle() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					// The button's text is its display label, which setMateShowCodeStyle converts
					// into a key.
					setMateShowCodeStyle(button.getText());
				}
			}
		};
	}

	protected void setMateShowCodeStyle(String text) {
		// Only the 001 label maps to the 001 key; any other text, including the _1 label, falls
		// back to the _1 key.
		if (StringUtil.sameStr(text, MATERIAL_SUBCODE001_STYLE)) {
			materialSubCodeShowStyle = "MATERIAL_SUBCODE001_STYLE";
		} else {
			materialSubCodeShowStyle = "MATERIAL_SUBCODE_1_STYLE";
		}

	}

	/**
	 * This selects the fall-adjust combo in every mode, and the two feature combos only in listing
	 * mode, where they exist.
	 */
	public void initSelection() {

		if (ProjectCalculationUtil.isListingCalculate()) {
			cmbPrjFeature.select(getIndexByProjectFeature(GlobalParamsUtils.getListingFeatureType()));
			cmbPrjFeatureEditStyle.select(getIndexByProjectFeatureEditStyle(GlobalParamsUtils.getListingFeatureEditStyle()));

		}
		String type = project.getFallAdjustStyle();
		cmbFallAdjStyle.select(getIndexByProjectFallAdjustType(type));
	}

	/**
	 * This maps a stored key to an index in {NONE, SINGLE, MULTI}. A null or unknown value falls
	 * through to 2, so "NONE" gives 0 and null gives 2.
	 */
	private int getIndexByProjectFeature(String style) {
		if ("NONE".equals(style))
			return 0;
		if ("SINGLE".equals(style))
			return 1;
		if ("MULTI".equals(style))
			return 2;
		return 2;
	}

	/**
	 * The items are {STANDARD, NORMAL}, so "STANDARD" gives 0, while "NORMAL", null or any other
	 * value gives 1.
	 */
	private int getIndexByProjectFeatureEditStyle(String style) {
		if ("NORMAL".equals(style))
			return 1;
		if ("STANDARD".equals(style))
			return 0;
		return 1;
	}

	/**
	 * The project stores the display label itself, which is why the literals here equal SINGLE and
	 * MULTI. An unknown or null style selects 0.
	 */
	private int getIndexByProjectFallAdjustType(String style) {
		if ("单行显示".equals(style))
			return 0;
		if ("多行显示".equals(style))
			return 1;
		return 0;
	}

	public boolean isShowAjust() {
		return isDisplayStdAdjust.getSelection();
	}

	/**
	 * This compares the selected label with the project's stored label and adds FALL_ADJUST_STYLE
	 * only when they differ. For example, if the project holds "单行显示" and index 1 is selected,
	 * "多行显示" is added.
	 */
	public void collectProjectParam(Map<String, Object> params) {
		String type = project.getFallAdjustStyle();
		int fallAdjustIndex = cmbFallAdjStyle.getSelectionIndex();
		String fallAdjStyle = cmbFallAdjStyle.getItem(fallAdjustIndex);
		if (!fallAdjStyle.equals(type)) {
			params.put("FALL_ADJUST_STYLE", fallAdjStyle);
		}
	}

	public void collectGlobalParam(Map<String, Object> params) {
		// Each check reads the global value with the same default used when the checkbox was
		// seeded, so an untouched box never adds an entry.
		if (GlobalParams.getParams().getBoolParam("CONTENT_ZC_SB_FIRST", false) != btnZCSBFirst.getSelection()) {
			params.put("CONTENT_ZC_SB_FIRST", btnZCSBFirst.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false) != isDisplayQuotaPrice.getSelection()) {
			params.put("SHOW_QUOTA_PRICE", isDisplayQuotaPrice.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("LOCAL_QUOTA", false) != isLocalQuota.getSelection()) {
			params.put("LOCAL_QUOTA", isLocalQuota.getSelection());
		}

		// 清单定额区域
		if (GlobalParams.getParams().getBoolParam("QUOTA_DIFF_UNIT_RED", false) != isDiffUnitRed.getSelection()) {
			params.put("QUOTA_DIFF_UNIT_RED", isDiffUnitRed.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("QUOTA_DIFF_QTY_RED", false) != isDiffQtyRed.getSelection()) {
			params.put("QUOTA_DIFF_QTY_RED", isDiffQtyRed.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("QUOTA_DUPE_CODE_RED", false) != isDupeQuotaRed.getSelection()) {
			params.put("QUOTA_DUPE_CODE_RED", isDupeQuotaRed.getSelection());
		}

		if (cmbPrjFeature != null) {
			String type = GlobalParamsUtils.getListingFeatureType();

			int featureIndex = cmbPrjFeature.getSelectionIndex();
			String featureStyle = cmbPrjFeature.getItem(featureIndex);
			// The indexes are compared, not the strings. If the stored type is unknown it maps to
			// 2, and a MULTI selection then adds nothing even though the stored value was not
			// "MULTI".
			if (featureIndex != getIndexByProjectFeature(type)) {
				// The selected label is converted back to its key before it is stored, for example
				// "单行显示" becomes "SINGLE".
				params.put("LISTING_CHARACTER_STYLE", getProjectFeatureStyle(featureStyle));
			}
		}

		// 编辑特征样式
		if (cmbPrjFeatureEditStyle != null) {
			String style = GlobalParamsUtils.getListingFeatureEditStyle();

			int featureIndex = cmbPrjFeatureEditStyle.getSelectionIndex();
			String featureStyle = cmbPrjFeatureEditStyle.getItem(featureIndex);
			if (featureIndex != getIndexByProjectFeatureEditStyle(style)) {
				params.put("LISTING__FEATURE_EDIT_STYLE", getProjectFeatureEditStyle(featureStyle));
			}
		}
		boolean isShowInfoDialog = showinfoDialogBtn.getSelection();
		// The default of true matches the one used to seed showinfoDialogBtn.
		if (GlobalParams.getParams().getBoolParam("isShowInfoDialog", true) != isShowInfoDialog) {
			params.put("isShowInfoDialog", isShowInfoDialog);
		}
	}

	/**
	 * This reverses the label-to-key mapping; a string that matches no label is returned
	 * unchanged.
	 */
	private String getProjectFeatureStyle(String style) {
		if (NONE.equals(style))
			return "NONE";
		if (SINGLE.equals(style))
			return "SINGLE";
		if (MULTI.equals(style))
			return "MULTI";

		return style;
	}

	private String getProjectFeatureEditStyle(String style) {
		if (NORMAL.equals(style))
			return "NORMAL";
		if (STANDARD.equals(style))
			return "STANDARD";

		return style;
	}

	/**
	 * Unlike the collect methods, this writes every value whether or not it changed. The
	 * serial-number option is stored as the combo's display text, not as an index or a key.
	 */
	public void apply() {
		// The color tags are saved into the project's parameters, and the remaining settings go to
		// global parameters.
		grpColorTag.saveColorTag(project.getProjectParam());
		CostItemUtil.setScrollStatus(btnScrollFocus.getSelection());
		CostItemUtil.setGlobalParam("LISTING_GEN_GSNO_STYLE", cmbListingSNo.getText());
		GlobalParams.getParams().setBoolParam("UNITPRJ_CONDSET_FILTER", btnFilterUnitPrjCondSet.getSelection());
		CostItemUtil.setGlobalParam("LISTING_GEN_EMPTY_GSNO", btnGenEmpListingGSNo.getSelection());
		GlobalParams.getParams().setBoolParam("HIDE_RGF_PRICE_QTY", btnHideRGFField.getSelection());
	}
}
