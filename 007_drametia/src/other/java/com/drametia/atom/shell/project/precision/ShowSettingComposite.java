/*
 * Builds a settings page of four titled groups (display, quota, content, material code style)
 * whose check boxes, combos and radio buttons start from global parameters, the project's own
 * parameters and the project's fall-adjust style. A caller constructs it, then calls initSelection
 * so the feature, feature-edit and fall-adjust combos get a selection. collectProjectParam and
 * collectGlobalParam then put only the values that differ from the stored ones into the caller's
 * maps. apply and dealMateCodeShow instead write their settings straight back without comparing.
 * The material-code radio buttons share one listener that keeps the chosen style key in a field
 * until dealMateCodeShow saves it.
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

public class ShowSettingComposite extends HComposite
{
	/**
	 * Display texts shared by every instance; the combos show these, and the mapping methods below
	 * turn them into or out of stored key names.
	 */
	private static String NONE = "不显示";
	private static String SINGLE = "单行显示";
	private static String MULTI = "多行显示";
	private static String STANDARD = "表格模式";
	private static String NORMAL = "文本模式";
	private static String FB_LISTING_SNO = "分部序号";
	private static String PROJECT_LISTING_SNO = "工程序号";

	private Project project;
	private Button isDisplayStdAdjust;
	private Button isDisplayQuotaPrice;
	private Button isLocalQuota;
	private Button isDiffUnitRed;
	private Button isDiffQtyRed;
	private Button isDupeQuotaRed;
	private Button btnZCSBFirst;
	private Combo cmbPrjFeature;
	private Combo cmbPrjFeatureEditStyle;
	private Combo cmbFallAdjStyle;
	/**
	 * Radio button captions; the listener maps a caption back to the matching key string, so these
	 * texts must stay distinct.
	 */
	private static String MATERIAL_SUBCODE_1_STYLE = "_1后缀码样式显示";
	private static String MATERIAL_SUBCODE001_STYLE = "001后缀码样式显示";
	/**
	 * Holds a key name ("MATERIAL_SUBCODE_1_STYLE" or "MATERIAL_SUBCODE001_STYLE"), not a caption;
	 * it is reloaded from global parameters before the radio buttons are created.
	 */
	private String materialSubCodeShowStyle = "MATERIAL_SUBCODE_1_STYLE";	
	private Button btnScrollFocus;
	private HButton btnGenEmpListingGSNo;
	private HButton btnFilterUnitPrjCondSet;
	private Combo cmbListingSNo;
	private Button showinfoDialogBtn;

	/**
	 * project must not be null: createContent reads its project parameters straight away, and
	 * later calls read its fall-adjust style.
	 */
	public ShowSettingComposite(Composite parent, Project project)
	{
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.project = project;
		createContent(this);
	}

	/**
	 * Groups are stacked top to bottom in the order they are created here.
	 */
	private void createContent(HComposite parent)
	{
		createDisplaySetParamPart(parent);
		createQuotaParamPart(parent, project.getProjectParam());
		createContentParamPart(parent);
		createMateCodeShowCmp(parent);
	}

	/**
	 * The group has two columns, so each created widget takes the next cell. The two listing-only
	 * combos are created only when isListingCalculate() is true; otherwise cmbPrjFeature and
	 * cmbPrjFeatureEditStyle stay null, which collectGlobalParam checks for.
	 */
	private void createDisplaySetParamPart(Composite parent)
	{
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("显示设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 15;
		layout.marginLeft = 15;
		layout.verticalSpacing = 15;
		layout.horizontalSpacing = 30;
		group.setLayout(layout);
		if (ProjectCalculationUtil.isListingCalculate()) {			
			createFeatureCmp(group);
		}
		creatFallAdjustCmp(group);
		createListingSNoCmp(group);
		if (ProjectCalculationUtil.isListingCalculate()) {
			createFeatureEditStyleCmp(group);
		}
		createListingGSNoCmp(group);
		createScrollCmp(group);
	}
	
	/**
	 * Both check boxes are added directly to the two-column group and take one cell each; their
	 * values are written back only by apply.
	 */
	private void createListingGSNoCmp(Group group){		
		btnGenEmpListingGSNo = WidgetFactory.createCheckButton(group, "清单编码为空时编序号",
						GlobalParamsUtils.isGenEmpListingGSNo(), null);
		btnFilterUnitPrjCondSet = WidgetFactory.createCheckButton(group, "隐藏无用计价条件",
				GlobalParams.getParams().getBoolParam("UNITPRJ_CONDSET_FILTER", true), null);
	}

	private void createScrollCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 1;
		composite.setLayout(layout);
		// horizontalSpan 2 puts the scroll check box on a row of its own, below the two-column
		// grid.
		composite.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false, true, 2, 1));
		btnScrollFocus = WidgetFactory.createCheckButton(composite, "滚动清单定位项目特征页签定额定位含量页签",CostItemUtil.getScrollStatus(), null);
	}

	/**
	 * Items are created without a selection; initSelection selects one from the stored edit style.
	 */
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
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		composite.setLayout(layout);
		Label lblAdjStyle = new Label(composite, SWT.NONE);
		lblAdjStyle.setText("清单序号");
		cmbListingSNo = new Combo(composite, SWT.READ_ONLY);
		cmbListingSNo.setItems(new String[] { PROJECT_LISTING_SNO, FB_LISTING_SNO });
		// Selection follows the stored flag, e.g. isShowListingGSNo() true selects index 0,
		// PROJECT_LISTING_SNO. apply saves the combo's display text, not this index.
		int indexOf = (GlobalParamsUtils.isShowListingGSNo()) ? 0 : 1;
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

	/**
	 * Offers only SINGLE and MULTI; the texts themselves are what collectProjectParam compares and
	 * stores.
	 */
	private void creatFallAdjustCmp(Group group) {
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		composite.setLayout(layout);
		Label lblAdjStyle = new Label(composite, SWT.NONE);
		lblAdjStyle.setText("降效换算");
		cmbFallAdjStyle = new Combo(composite, SWT.READ_ONLY);
		cmbFallAdjStyle.setItems(new String[] { SINGLE, MULTI });
	}

	/**
	 * Two equal-width columns. Only isDisplayStdAdjust reads prjParam; the rest read global
	 * parameters with the same defaults that collectGlobalParam compares against.
	 */
	private void createQuotaParamPart(Composite parent, IProjectParam prjParam)
	{
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("定额设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, true);
		layout.marginTop = 15;
		layout.marginLeft = 15;
		layout.verticalSpacing = 15;
		layout.horizontalSpacing = 15;
		group.setLayout(layout);

		isDisplayStdAdjust = new Button(group, SWT.CHECK);
		isDisplayStdAdjust.setText("定额名称显示肯定型换算");
		isDisplayStdAdjust.setSelection(prjParam.getBoolParam("定额名称显示肯换", false));
		
		showinfoDialogBtn  = new Button(group,SWT.CHECK);
		showinfoDialogBtn.setText("显示换算提示框");
		showinfoDialogBtn.setSelection(GlobalParams.getParams().getBoolParam("isShowInfoDialog", true));

		isDiffUnitRed = new Button(group, SWT.CHECK);
		isDiffUnitRed.setText("清单定额单位不同标红");
		isDiffUnitRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DIFF_UNIT_RED", false));
		isDiffQtyRed = new Button(group, SWT.CHECK);
		isDiffQtyRed.setText("清单定额工程量不同标红");
		isDiffQtyRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DIFF_QTY_RED", false));
		isDupeQuotaRed = new Button(group, SWT.CHECK);
		isDupeQuotaRed.setText("相同编码定额标红");
		isDupeQuotaRed.setSelection(GlobalParams.getParams().getBoolParam("QUOTA_DUPE_CODE_RED", false));
		// Empty cell: it fills column two of the third row, so the quota-price and auto-locate
		// boxes share the fourth row.
		new Label(group, SWT.NONE);
		isDisplayQuotaPrice = new Button(group, SWT.CHECK);
		isDisplayQuotaPrice.setText("选择定额界面显示单价");
		isDisplayQuotaPrice.setSelection(GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false));
		isLocalQuota = new Button(group, SWT.CHECK);
		isLocalQuota.setText("定额自动定位");
		isLocalQuota.setSelection(GlobalParams.getParams().getBoolParam("LOCAL_QUOTA", false));
	}

	private void createContentParamPart(Composite parent)
	{
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("含量设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, true);
		layout.marginTop = 15;
		layout.marginLeft = 15;
		layout.verticalSpacing = 15;
		layout.horizontalSpacing = 15;
		group.setLayout(layout);
		btnZCSBFirst = new Button(group, SWT.CHECK);
		btnZCSBFirst.setText("主材设备显示在前");
		btnZCSBFirst.setSelection(GlobalParams.getParams().getBoolParam("CONTENT_ZC_SB_FIRST", false));
	}
	
	private void createMateCodeShowCmp(Composite parent)
	{
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("材料编码显示样式");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 15;
		layout.marginLeft = 15;
		layout.verticalSpacing = 15;
		layout.horizontalSpacing = 30;
		group.setLayout(layout);
		
		// Must run before the radio buttons are built so their initial selection matches the
		// stored style.
		initMateShowCodeStyle();
		WidgetFactory.createRadioButton(group, MATERIAL_SUBCODE_1_STYLE, buildMateCodeStyle(),
				getMateShowCodeStyle("MATERIAL_SUBCODE_1_STYLE"));
		WidgetFactory.createRadioButton(group, MATERIAL_SUBCODE001_STYLE, buildMateCodeStyle(),
				getMateShowCodeStyle("MATERIAL_SUBCODE001_STYLE"));
	}
	
	/**
	 * Compares the stored key with a key name, not with a caption.
	 */
	private boolean getMateShowCodeStyle(String style){
		return StringUtil.sameStr(materialSubCodeShowStyle, style);
	}
	
	private void initMateShowCodeStyle(){
		materialSubCodeShowStyle = GlobalParamsUtils.getStringParam("MATERIAL_CODESHOW_STYLE","MATERIAL_SUBCODE_1_STYLE");
	}
	
	/**
	 * Writes the current key unconditionally; until a radio button is clicked this is the value
	 * loaded at creation.
	 */
	public void dealMateCodeShow(){
		GlobalParamsUtils.setStringParam("MATERIAL_CODESHOW_STYLE", materialSubCodeShowStyle);
	}
	
	/**
	 * Each call returns a new listener; both radio buttons use it to record which caption was
	 * selected.
	 */
	private SelectionListener buildMateCodeStyle(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button){
					Button button = (Button) widget;
					setMateShowCodeStyle(button.getText());
				}
			}
		};
	}
	
	/**
	 * Any caption other than MATERIAL_SUBCODE001_STYLE falls back to the _1 key.
	 */
	protected void setMateShowCodeStyle(String text) {
		if (StringUtil.sameStr(text, MATERIAL_SUBCODE001_STYLE))
			materialSubCodeShowStyle = "MATERIAL_SUBCODE001_STYLE";
		else
			materialSubCodeShowStyle = "MATERIAL_SUBCODE_1_STYLE";
	}

	/**
	 * Must run before collectProjectParam or collectGlobalParam. Those read getSelectionIndex,
	 * which is -1 while a combo has no selection, and getItem(-1) throws. The listing-only combos
	 * are touched under the same condition that created them.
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
	 * Maps a stored key to a combo index; null or an unknown value gives 2, the MULTI entry.
	 */
	private int getIndexByProjectFeature(String style) {
		if ("NONE".equals(style)) {
			return 0;
		} else if ("SINGLE".equals(style)) {
			return 1;
		} else if ("MULTI".equals(style)) {
			return 2;
		}
		return 2;
	}

	/**
	 * Items are ordered STANDARD, NORMAL, so "STANDARD" gives 0; null or unknown values give 1
	 * (NORMAL).
	 */
	private int getIndexByProjectFeatureEditStyle(String style) {
		if ("NORMAL".equals(style)) {
			return 1;
		} else if ("STANDARD".equals(style)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Compares against literal texts equal to SINGLE and MULTI, because the project stores the
	 * display text; null or unknown gives 0.
	 */
	private int getIndexByProjectFallAdjustType(String style) {
		if ("单行显示".equals(style)) {
			return 0;
		} else if ("多行显示".equals(style)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Reports the project-level check box; collectGlobalParam leaves this value out, so the caller
	 * must read it here.
	 */
	public boolean isShowAjust()
	{
		return isDisplayStdAdjust.getSelection();
	}

	/**
	 * Puts the selected text only when it differs from the project's value. For example, if the
	 * project style is null, index 0 is selected, its text does not equal null, and the entry is
	 * put even if untouched.
	 */
	public void collectProjectParam(Map<String, Object> params)
	{
		String type = project.getFallAdjustStyle();
		int fallAdjustIndex = cmbFallAdjStyle.getSelectionIndex();
		String fallAdjStyle = cmbFallAdjStyle.getItem(fallAdjustIndex);
		if (!fallAdjStyle.equals(type)) {
			params.put("FALL_ADJUST_STYLE", fallAdjStyle);
		}
	}

	public void collectGlobalParam(Map<String, Object> params)
	{
		// Each check is compared with the value stored now, using the same default as at creation,
		// so an unchanged box adds nothing to the map.
		if (GlobalParams.getParams().getBoolParam("CONTENT_ZC_SB_FIRST", false) != btnZCSBFirst.getSelection())
		{
			params.put("CONTENT_ZC_SB_FIRST", btnZCSBFirst.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false) != isDisplayQuotaPrice.getSelection())
		{
			params.put("SHOW_QUOTA_PRICE", isDisplayQuotaPrice.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("LOCAL_QUOTA", false) != isLocalQuota.getSelection())
		{
			params.put("LOCAL_QUOTA", isLocalQuota.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("QUOTA_DIFF_UNIT_RED", false) != isDiffUnitRed.getSelection())
		{
			params.put("QUOTA_DIFF_UNIT_RED", isDiffUnitRed.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("QUOTA_DIFF_QTY_RED", false) != isDiffQtyRed.getSelection())
		{
			params.put("QUOTA_DIFF_QTY_RED", isDiffQtyRed.getSelection());
		}
		if (GlobalParams.getParams().getBoolParam("QUOTA_DUPE_CODE_RED", false) != isDupeQuotaRed.getSelection())
		{
			params.put("QUOTA_DUPE_CODE_RED", isDupeQuotaRed.getSelection());
		}
		// Compares indexes rather than texts, so a stored unknown type (index 2) with MULTI
		// selected counts as unchanged. Choosing NONE would put "NONE".
		if (cmbPrjFeature != null) {
			String type = GlobalParamsUtils.getListingFeatureType();
			int featureIndex = cmbPrjFeature.getSelectionIndex();
			String featureStyle = cmbPrjFeature.getItem(featureIndex);
			if (featureIndex != getIndexByProjectFeature(type)) {
				params.put("LISTING_CHARACTER_STYLE", getProjectFeatureStyle(featureStyle));
			}
		}
		// Note the stored key has a double underscore; it differs from the one read by
		// GlobalParamsUtils only through that helper's own mapping.
		if (cmbPrjFeatureEditStyle != null) {
			String style = GlobalParamsUtils.getListingFeatureEditStyle();
			int featureIndex = cmbPrjFeatureEditStyle.getSelectionIndex();
			String featureStyle = cmbPrjFeatureEditStyle.getItem(featureIndex);
			if (featureIndex != getIndexByProjectFeatureEditStyle(style)) {
				params.put("LISTING__FEATURE_EDIT_STYLE", getProjectFeatureEditStyle(featureStyle));
			}
		}
		// Default true here matches the default used when the box was created.
		boolean isShowInfoDialog = showinfoDialogBtn.getSelection();
		if(GlobalParams.getParams().getBoolParam("isShowInfoDialog", true) != isShowInfoDialog){
			params.put("isShowInfoDialog", isShowInfoDialog);
		}
	}

	/**
	 * Turns a combo caption back into its stored key; a caption with no match is returned as is.
	 */
	private String getProjectFeatureStyle(String style) {
		if (NONE.equals(style)) {
			return "NONE";
		} else if (SINGLE.equals(style)) {
			return "SINGLE";
		} else if (MULTI.equals(style)) {
			return "MULTI";
		}
		return style;
	}

	private String getProjectFeatureEditStyle(String style) {
		if (NORMAL.equals(style)) {
			return "NORMAL";
		} else if (STANDARD.equals(style)) {
			return "STANDARD";
		}
		return style;
	}

	/**
	 * Unlike the collect methods, these four settings are saved every time, changed or not.
	 */
	public void apply() {		
		CostItemUtil.setScrollStatus(this.btnScrollFocus.getSelection());
		CostItemUtil.setGlobalParam("LISTING_GEN_GSNO_STYLE", cmbListingSNo.getText());
		GlobalParams.getParams().setBoolParam("UNITPRJ_CONDSET_FILTER", this.btnFilterUnitPrjCondSet
				.getSelection());
		CostItemUtil.setGlobalParam("LISTING_GEN_EMPTY_GSNO", btnGenEmpListingGSNo.getSelection());
	}
}
