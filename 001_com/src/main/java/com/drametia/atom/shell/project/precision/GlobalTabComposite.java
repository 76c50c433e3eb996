/*
 * Builds a settings panel of check boxes and radio buttons, grouped by topic, that edits stored
 * preferences from CostItemUtil, GlobalParams and GlobalParamsUtils. The constructor builds the
 * groups through createContent, and most controls take their starting state from the store as they
 * are created. In listing-calculation mode extra controls and a quota-quantity group are added.
 * Four rename/sync boxes and the listing-only boxes get their state later from initSelection,
 * which callers must run after construction. The two radio choices are tracked in the string
 * fields calcType and quotaQtyOption through listeners. apply writes the controls back to the
 * store, while collectGlobalParam passes the cement-switch box on through a map.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

/**
 * 工程精度配置-系统参数composite.
 *
 */
public class GlobalTabComposite extends HComposite {

	private static String[] calcTypes = { "合价", "单价", "议价" };
	
	private Project project;

	private Button autoRecodeBtn;
	private Button autoPopupStdAdjust;
	private Button btnAutoPopSameListing;
	private Button autoPopModifyQuotaPrice;
	private Button btnPopMateName;
	private Button btnPopMateApply;

	private Button autoPopBatchSetQFLB;
	private Button btnAutoSwitchSNZL;
	
	private Button btnAutoMatchSNCtype;
	
	private HButton btnReNameWithQuota;
	private HButton btnSyncUnitWhenQuotaNameChange;
	private HButton btnReEquipName;
	private HButton btnSyncUnitWhenEquipNameChange;
	
	private HButton quickInput;
	private HButton autoListingCode;
	private HButton adjustQtyByRatio;
	private HButton adjustQtyByRatioCoef;
	// 复制粘贴专用
	private Button btnClearSelectAfterCopy;
	
	private Button btnShowSearchPriceComp;
	
	/**
	 * These three strings serve both as the radio labels and as the values apply compares
	 * quotaQtyOption against, so a label change must keep the two uses matched.
	 */
	private static String QDL_VALUE = "使用QDL";
	private static String QDZ_VALUE = "使用清单值";
	private static String NONE_VALUE = "不使用";
	/**
	 * Stays null when the quota-quantity group is not built or when none of the three stored flags
	 * is true and no radio is clicked; apply then leaves the three flags untouched.
	 */
	private String quotaQtyOption;

	/**
	 * Saved by apply(). It starts as the label of the radio selected at creation, then changes
	 * only when one of the two radio buttons becomes selected, and takes that button's label.
	 */
	private String calcType = "反算材料费";
	private Button btnReversePrice;
	private Button btnConsultedPrice;
	private HButton btnClearAudit;

	/**
	 * 构造器.
	 * @param parent parent Composite
	 * @param project 工程
	 */
	public GlobalTabComposite(Composite parent, Project project) {
		super(parent, SWT.NONE);

		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		
		this.project = project;
		// project must be assigned before this call, because building the content reads
		// project.getProjectParam() and project.isQuotaPricingType().
		this.createContent(this);
	}
	
	/**
	 * 创建界面内容.
	 * @param parent 界面容器
	 */
	protected void createContent(HComposite parent) {
		IProjectParam prjParam = project.getProjectParam();
		// 系统设置-清单设置
		this.createListingParamPart(parent, prjParam);
		// 系统设置-定额设置
		this.createGlobalQuotaParamPart(parent, prjParam);
		// 系统设置-新增同单位定额工程量设置
		this.createQuotaQtyParamPart(parent);
		// 系统设置-材料设置
		this.createMaterialSettingPart(parent);
		// 复制粘贴设置
		this.createCopyNPastePart(parent);
		
		// The groups stack in call order, because fillDefaults gives this composite a one-column
		// grid, so the search-price group comes last.
		this.createSearchPricePart(parent);
	}

	private void createSearchPricePart(HComposite globalCmp) {
		Group group = new HGroup(globalCmp, SWT.NONE);
		group.setText("询价设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2,true);
		layout.marginTop=10;
		layout.marginLeft=15;
		layout.verticalSpacing=15;
		group.setLayout(layout);
		btnShowSearchPriceComp = new HButton(group, SWT.CHECK);
		btnShowSearchPriceComp.setText("默认显示询价窗口");
		btnShowSearchPriceComp.setToolTipText("下次打开工程时生效");
		// Defaults to true when no value is stored; apply writes it back under the same key.
		btnShowSearchPriceComp.setSelection(GlobalParams.getParams().getBoolParam("SHOW_SEARCHPRICE", true));
		btnShowSearchPriceComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private void createListingParamPart(Composite parent, IProjectParam prjParam) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("清单设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginTop = 10;
		gridLayout.marginLeft=15;
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing=15;
		group.setLayout(gridLayout);
		// 自动弹出引用相同清单组价
		this.btnAutoPopSameListing = WidgetFactory.createCheckButton(group, "自动弹出引用相同清单组价", null);
		this.btnAutoPopSameListing.setSelection(CostItemUtil.isAutoPopSameListing());
		// The box is disabled for quota-pricing projects, but apply still saves its current
		// selection.
		this.btnAutoPopSameListing.setEnabled(!project.isQuotaPricingType());
		// Spanning both columns puts the two listing-mode boxes together on the next row.
		this.btnAutoPopSameListing.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));
		// quickInput and autoListingCode exist only in listing mode and stay null otherwise, which
		// is why apply null-checks them; initSelection sets their ticks.
		if (ProjectCalculationUtil.isListingCalculate()) {
			// 快速输入清单：输入内容为数字且不多于四位时（不足前面加0补齐），代替上一条清单编码的后三位生成清单编码。
			this.quickInput = new HButton(group, SWT.CHECK);
			this.quickInput.setText("快速输入清单");
			this.quickInput
					.setToolTipText("输入内容为数字且不多于四位时（不足前面加0补齐），代替上一条清单编码的后三位生成清单编码。");
	
			// 自动生成清单的顺序码
			this.autoListingCode = new HButton(group, SWT.CHECK);
			this.autoListingCode.setText("自动生成清单顺序码");
			this.autoListingCode.setToolTipText("自动生成清单的顺序码");
		}
	}

	private void createGlobalQuotaParamPart(Composite parent, IProjectParam prjParam) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("定额设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 10;
		layout.marginLeft=15;
		layout.verticalSpacing=15;
		group.setLayout(layout);
		// 自动弹出修改定额单价模式
		this.autoPopModifyQuotaPrice = new Button(group, SWT.CHECK);
		this.autoPopModifyQuotaPrice.setText("自动弹出修改定额单价模式");
		this.autoPopModifyQuotaPrice.setSelection(CostItemUtil.isAutoPopModifyQuotaPrice());
		// The listener keeps the two radio buttons disabled while this box is ticked.
		this.autoPopModifyQuotaPrice.addSelectionListener(this.buildAutoPopQuotaPriceListener());
		// 以下为选择反算材料费或议价模式
		Composite composite =  new Composite(group, SWT.NONE);
		composite.setLayout(LayOutUtil.createFillGridLayout(2));
		composite.setLayoutData(new GridData());
		// Each radio starts selected only when the stored style equals its label.
		this.btnReversePrice = WidgetFactory.createRadioButton(composite, "反算材料费", 
				this.selectCalcTypeListener(), 
					StringUtil.sameStr("反算材料费", CostItemUtil.getModifyQuotaPriceStyle()));
		this.btnConsultedPrice = WidgetFactory.createRadioButton(composite, "议价模式", 
				this.selectCalcTypeListener(), 
					StringUtil.sameStr("议价模式", CostItemUtil.getModifyQuotaPriceStyle()));
		// When the stored style matches neither label, neither radio is selected and calcType
		// keeps its initial "反算材料费", so apply saves that value.
		if (this.btnConsultedPrice.getSelection()) {
			this.calcType = this.btnConsultedPrice.getText();
		}
		// 刷新单选框是否禁用
		this.refreshQuotaPriceStyle();
		
		// 自动弹出换算
		autoPopupStdAdjust = new Button(group, SWT.CHECK);
		autoPopupStdAdjust.setText("自动弹出换算");
		autoPopupStdAdjust.setSelection(CostItemUtil.isAutoPopStdAdjust());
		// 自动弹出调整取费类别对话框
		this.autoPopBatchSetQFLB = new Button(group, SWT.CHECK);
		this.autoPopBatchSetQFLB.setText("自动弹出调整取费类别对话框");
		this.autoPopBatchSetQFLB.setSelection(CostItemUtil.isAutoPopBatchSetQFLB());
		
		// 同步主材名称
		this.btnReNameWithQuota = new HButton(group, SWT.CHECK);
		this.btnReNameWithQuota.setText("同步主材名称");
		// 同步设备名称
		this.btnReEquipName = new HButton(group, SWT.CHECK);
		this.btnReEquipName.setText("同步设备名称");
		// 同步材料单位
		this.btnSyncUnitWhenQuotaNameChange = new HButton(group, SWT.CHECK);
		this.btnSyncUnitWhenQuotaNameChange.setText("同步主材单位");
		this.btnSyncUnitWhenQuotaNameChange.setToolTipText("同步主材名称时，同步修改单位");
		// 同步设备单位
		this.btnSyncUnitWhenEquipNameChange = new HButton(group, SWT.CHECK);
		this.btnSyncUnitWhenEquipNameChange.setText("同步设备单位");
		this.btnSyncUnitWhenEquipNameChange.setToolTipText("同步设备名称时，同步修改单位");
		if (ProjectCalculationUtil.isListingCalculate()) {
			// 同比调整定额工程量
			this.adjustQtyByRatio = new HButton(group, SWT.CHECK);
			this.adjustQtyByRatio.setText("同比调整工程量");
			// The listener reads adjustQtyByRatioCoef when an event fires, so creating that box a
			// few lines later is fine.
			this.adjustQtyByRatio.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (!adjustQtyByRatio.getSelection()) {
						// Unticking the ratio box clears and disables the coefficient box, so
						// apply then saves false for it.
						adjustQtyByRatioCoef.setSelection(false);
						adjustQtyByRatioCoef.setEnabled(false);
					} else {
						adjustQtyByRatioCoef.setEnabled(true);
						// Reticking restores the stored value, not the user's earlier tick: untick
						// then retick shows CostItemUtil.isAdjDifUnitQuotaQty() again.
						adjustQtyByRatioCoef.setSelection(CostItemUtil.isAdjDifUnitQuotaQty());
					}
				}
			});
			// 调整单位不同的定额
			this.adjustQtyByRatioCoef = new HButton(group, SWT.CHECK);
			this.adjustQtyByRatioCoef.setText("调整单位不同的定额");
		}
		this.btnAutoMatchSNCtype = new Button(group, SWT.CHECK);
		this.btnAutoMatchSNCtype.setText("自动调整同配比砂浆");
		this.btnAutoMatchSNCtype.setSelection(GlobalParamsUtils.isAutoMatchSNCtype());
	}

	private SelectionListener buildAutoPopQuotaPriceListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GlobalTabComposite.this.refreshQuotaPriceStyle();
			}
		};
	}
	
	protected void refreshQuotaPriceStyle() {
		// Returns early when the box is missing or disposed, for example if a listener fires after
		// the panel is closed.
		if (this.autoPopModifyQuotaPrice==null || 
				this.autoPopModifyQuotaPrice.isDisposed()) {
			return;
		}
		// The radios are enabled exactly when the auto-pop box is unticked.
		this.btnReversePrice.setEnabled(!this.autoPopModifyQuotaPrice.getSelection());
		this.btnConsultedPrice.setEnabled(!this.autoPopModifyQuotaPrice.getSelection());
	}

	/**
	 * SWT sends a selection event both to the radio being cleared and to the one being set, so
	 * only the button whose getSelection() is true updates calcType; an empty label is ignored.
	 */
	private SelectionListener selectCalcTypeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if( widget instanceof Button ){
					Button button = (Button)widget;
					if( button.getSelection() ){
						String text = button.getText();
						if( StringUtil.isStringEmptyOrNull(text) ) return;
						calcType = text;
					}
				}
			}
		};
	}

	private void createQuotaQtyParamPart(Composite parent) {
		// Outside listing mode no group is built and quotaQtyOption stays null.
		if (!ProjectCalculationUtil.isListingCalculate()) {
			return;
		}
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("新增同单位定额工程量设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(3, true);
		layout.marginTop = 10;
		layout.marginLeft=15;
		layout.horizontalSpacing=35;
		layout.verticalSpacing=15;
		group.setLayout(layout);
		// 使用QDL
		WidgetFactory.createRadioButton(group, QDL_VALUE, this.buildDEQtyListener(), CostItemUtil.isQdlWithSameUnit());
		if (CostItemUtil.isQdlWithSameUnit()) {
			this.quotaQtyOption =QDL_VALUE;
		}
		// 使用清单值
		WidgetFactory.createRadioButton(group, QDZ_VALUE, this.buildDEQtyListener(), CostItemUtil.isQdzWithSameUnit());
		if (CostItemUtil.isQdzWithSameUnit()) {
			this.quotaQtyOption =QDZ_VALUE;
		}
		// 不使用
		WidgetFactory.createRadioButton(group, NONE_VALUE, this.buildDEQtyListener(), CostItemUtil.isNoneWithSameUnit());
		// The checks run in order, so if several stored flags are true the last one wins: with QDL
		// and none both true, quotaQtyOption ends as "不使用".
		if (CostItemUtil.isNoneWithSameUnit()) {
			this.quotaQtyOption =NONE_VALUE;
		}
	}

	/**
	 * It follows the same selected-button rule as selectCalcTypeListener, but without the
	 * empty-label check.
	 */
	private SelectionListener buildDEQtyListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if( widget instanceof Button ){
					Button button = (Button)widget;
					if( button.getSelection() ){
						quotaQtyOption = button.getText();
					}
				}
			}
		};
	}

	private void createMaterialSettingPart(Composite parent) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("材料设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 10;
		layout.marginLeft=15;
		layout.verticalSpacing=15;
		group.setLayout(layout);
		// 自动重编码补充材料编码
		this.autoRecodeBtn = new HButton(group, SWT.CHECK);
		this.autoRecodeBtn.setText("自动重编码补充材料");
		this.autoRecodeBtn.setSelection(CostItemUtil.isAutoBCMateCode());
		// 自动弹出相似材料 
		this.btnPopMateName = new Button(group, SWT.CHECK);
		this.btnPopMateName.setText("自动弹出相似材料");
		this.btnPopMateName.setSelection(CostItemUtil.isAutoPopSameMate());
		// 自动弹出修改含量应用范围
		this.btnPopMateApply = new Button(group, SWT.CHECK);
		this.btnPopMateApply.setText("自动弹出修改含量应用范围");
		this.btnPopMateApply.setSelection(CostItemUtil.isAutoPopMateApply());
		// 砼换算C20及以上默认42.5水泥
		this.btnAutoSwitchSNZL = new Button(group, SWT.CHECK);
		this.btnAutoSwitchSNZL.setText("砼换算C20及以上默认42.5水泥");
		this.btnAutoSwitchSNZL.setSelection(CostItemUtil.isAutoSwitchSNZL());
	}

	private void createCopyNPastePart(Composite globalCmp) {
		Group group = new HGroup(globalCmp, SWT.NONE);
		group.setText("复制粘贴设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2,true);
		layout.marginTop=10;
		layout.marginLeft=15;
		layout.verticalSpacing=15;
		group.setLayout(layout);
		this.btnClearSelectAfterCopy = new HButton(group, SWT.CHECK);
		this.btnClearSelectAfterCopy.setText("复制后清空选中");
		// Defaults to false when no value is stored; apply saves it under the same key.
		this.btnClearSelectAfterCopy.setSelection(GlobalParams.getParams().getBoolParam("CLEAR_SELECT_AFTER_COPY", false));
		this.btnClearSelectAfterCopy.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// “粘贴”定额时，选择“清空审前量价”
		this.btnClearAudit = WidgetFactory.createCheckButton(group, "清空审前量价", 
				GlobalParams.getParams().getBoolParam("PASTE_CLEAR_AUDIT", false), null);
		this.btnClearAudit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * 初始化.
	 */
	public void initSelection() {
		// This fills the controls that creation left unset, so it must run after construction.
		this.btnReNameWithQuota.setSelection(CostItemUtil.isRenameZC());
		this.btnReEquipName.setSelection(CostItemUtil.isRenameSB());
		this.btnSyncUnitWhenQuotaNameChange.setSelection(CostItemUtil.isSyncZCUnit());
		this.btnSyncUnitWhenEquipNameChange.setSelection(CostItemUtil.isSyncSBUnit());

		// The listing branch uses quickInput, autoListingCode and adjustQtyByRatio, which exist
		// only if listing mode was also on when the panel was built.
		if (ProjectCalculationUtil.isListingCalculate()) {
			this.autoListingCode.setSelection(CostItemUtil.isAutoListingCode());
			this.quickInput.setSelection(CostItemUtil.isQuickInput());
			this.adjustQtyByRatio.setSelection(CostItemUtil.isAllowAdjustQtyByRatio());
			// Firing a synthetic Selection event runs the ratio box's listener, so the coefficient
			// box's enabled state and tick match the ratio box just loaded.
			this.adjustQtyByRatio.notifyListeners(SWT.Selection, new Event());
		}
	}
	
	/**
	 * In listing mode it hands the map to setListingParams, which updates the auto listing code
	 * setting in CostItemUtil directly.
	 */
	public void collectProjectParam(Map<String,Object> params ) {
		if( ProjectCalculationUtil.isListingCalculate()){
			this.setListingParams(params);
		}
	}
	
	public void collectGlobalParam(Map<String,Object> params) {
		// The value is put only when the box differs from the stored one, keyed by descriptive
		// text; apply does not write this box, so its change leaves the panel through this map.
		if( CostItemUtil.isAutoSwitchSNZL() != this.btnAutoSwitchSNZL.getSelection() ) {
			params.put("砼强度C20及以上材料水泥种类自动切换为42.5", this.btnAutoSwitchSNZL.getSelection());
		}
	}
	
	/**
	 * 设置工程参数.
	 * @param params 工程参数Map
	 */
	private void setListingParams(Map<String,Object> params ){
		// It writes only on a change, e.g. a stored false with the box ticked becomes true.
		if (this.autoListingCode.getSelection() != CostItemUtil.isAutoListingCode()){
			CostItemUtil.setAutoListingCode(this.autoListingCode.getSelection());
		}	
	}

	/**
	 * 应用.
	 */
	public void apply() {
		// The controls written before the null checks must exist, which holds because they are all
		// built in every mode.
		CostItemUtil.setAutoPopStdAdjust(autoPopupStdAdjust.getSelection());
		GlobalParams.getParams().setBoolParam("PASTE_CLEAR_AUDIT", this.btnClearAudit.getSelection());
		GlobalParams.getParams().setBoolParam("CLEAR_SELECT_AFTER_COPY", this.btnClearSelectAfterCopy.getSelection());
		GlobalParams.getParams().setBoolParam("SHOW_SEARCHPRICE", this.btnShowSearchPriceComp.getSelection());
		GlobalParamsUtils.setAutoMatchSNCtype(this.btnAutoMatchSNCtype.getSelection());
		
		CostItemUtil.setAutoPopModifyQuotaPrice(this.autoPopModifyQuotaPrice.getSelection());
		// calcType is saved even while the radios are disabled by the auto-pop box.
		CostItemUtil.setModifyQuotaPriceStyle(this.calcType);
		CostItemUtil.setAutoPopBatchSetQFLB(this.autoPopBatchSetQFLB.getSelection());
		CostItemUtil.setAutoPopSameListing(this.btnAutoPopSameListing.getSelection());
		CostItemUtil.setAutoBCMateCode(this.autoRecodeBtn.getSelection());
		CostItemUtil.setAutoPopSameMate(this.btnPopMateName.getSelection());
		CostItemUtil.setAutoPopMateApply(this.btnPopMateApply.getSelection());
		
		if (this.btnReNameWithQuota != null) {
			CostItemUtil.setRenameZC(this.btnReNameWithQuota.getSelection());
		}
		if (this.btnReEquipName != null) {
			CostItemUtil.setRenameSB(this.btnReEquipName.getSelection());
		}
		if (this.btnSyncUnitWhenQuotaNameChange != null) {
			CostItemUtil.setSyncZCUnit(this.btnSyncUnitWhenQuotaNameChange.getSelection());
		}
		if (this.btnSyncUnitWhenEquipNameChange != null) {
			CostItemUtil.setSyncSBUnit(this.btnSyncUnitWhenEquipNameChange.getSelection());
		}
		if (this.autoListingCode != null) {
			CostItemUtil.setAutoListingCode(this.autoListingCode.getSelection());
		}
		if (this.quickInput != null) {
			CostItemUtil.setQuickInput(this.quickInput.getSelection());
		}
		if (this.adjustQtyByRatio != null) {
			CostItemUtil.setAllowAdjustQtyByRatio(this.adjustQtyByRatio.getSelection());
		}
		if (this.adjustQtyByRatioCoef != null) {
			CostItemUtil.setAdjDifUnitQuotaQty(this.adjustQtyByRatioCoef.getSelection());
		}
		// The branches set exactly one flag true: "使用清单值" sets qdz true and the other two false,
		// and any label other than the first two falls to the "none" branch.
		if (!StringUtil.isStringEmptyOrNull(this.quotaQtyOption)) {
			if (StringUtil.sameStr(QDL_VALUE, this.quotaQtyOption)) {
				CostItemUtil.setQdlWithSameUnit(true);
				CostItemUtil.setQdzWithSameUnit(false);
				CostItemUtil.setNoneWithSameUnit(false);
			} else if (StringUtil.sameStr(QDZ_VALUE, this.quotaQtyOption)) {
				CostItemUtil.setQdzWithSameUnit(true);
				CostItemUtil.setQdlWithSameUnit(false);
				CostItemUtil.setNoneWithSameUnit(false);
			} else {
				CostItemUtil.setNoneWithSameUnit(true);
				CostItemUtil.setQdzWithSameUnit(false);
				CostItemUtil.setQdlWithSameUnit(false);
			}
		}
	}

}
