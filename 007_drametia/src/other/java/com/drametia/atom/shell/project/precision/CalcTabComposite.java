/*
 * Builds the project's calculation-settings tab as a column of SWT groups and reads the user's
 * choices back out. The groups are the calculation parameter checkboxes, the adjust-order radios,
 * the listing pricing combo, the audit option and the RGJC radios. Each widget starts from a
 * project parameter or a project flag when built. Plain getters expose the checkbox states.
 * collectProjectParam and dealRGJCSetting compare current choices with stored values, so only
 * changes are passed on. Some checkboxes exist only for certain cost quotas, so their getters
 * return false or null when the widget was never created.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.costtab.CostTabExtendHandle;
import com.drametia.atom.shell.speclisting.ListingCalTypeOperator;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CalcTabComposite extends HComposite {

    /**
     * 半成品按组成的供方汇总费用
     */
    private static final String BCP_SUM_BY_CONTENT = "半成品按组成的供方汇总费用";
    /**
     * 甲供材料费包含半成品中的甲供材料
     */
    private static final String BCP_CONTENT_SUM_IF_JG = "甲供材料费包含半成品中的甲供材料";

    /**
     * 甲供材料计入半成品单价
     */
    private static final String BCP_PRICE_INCLUDE_JG = "甲供材料计入半成品单价";
    /**
     * 甲供计入子目单价
     */
    private static final String QUOTA_CALC_JG = "甲供计入子目单价";
    /**
     * 议价定额汇总相关费用
     */
    private static final String STATISTICS_YJDE = "议价定额汇总相关费用";
    /**
     * 议价定额汇总工日、水泥用量
     */
    private static final String STATISTICS_YJDE_GRSN = "议价定额汇总工日、水泥用量";

    /**
     * Source of the initial widget states and the baseline that collectProjectParam compares
     * against.
     */
    private Project project;

    /**
     * 半成品按组成的供方汇总费用
     */
    private Button isBCPSumByContent;
    /**
     * 甲供材料计入半成品单价
     */
    private Button isPriceInclude;
    /**
     * 甲供材料费包含半成品中的甲供材料
     */
    private Button isContentSum;


    //议价定额汇总相关费用
    private Button btnYJDE;

    /**
     * 议价定额汇总工日、水泥用量
     */
    private Button btnYJDEQty;

    /**
     * Radio pair whose button text is itself the stored adjustHandleRule value; see
     * initAdjGroupBtnSel and getRule.
     */
    private Button btnFirst;
    private Button btnLast;

    /**
     * Item order follows CalcType.getCalcTypeNames(), so a selection index maps back through
     * CalcType.getCalcType(index).
     */
    private Combo cmbListingCalcType;
    /**
     * Enabled only while the project is in auditing, but its selection is still compared in
     * collectProjectParam either way.
     */
    private Button btnRecalcAudit;

    /**
     * 轨道材料供应方式
     */
    private Button gdMateProviderBtn;

    /**
     * Null unless the quota is not is17XMLBF and has a cost tab extension; isLBFType treats null
     * as false.
     */
    private Button btnLBF;


    /**
     * Null for 08 and 17 cost quotas, which is why getCalcJGStatus returns a nullable Boolean.
     */
    private Button isCalcJG;
    

    /**
     * Layout data is applied before createContent so the groups fill a composite that already
     * grabs both directions.
     */
    public CalcTabComposite(Composite parentShell, Project project) {
        super(parentShell, SWT.NONE);
        this.project = project;
        GridLayoutFactory.fillDefaults().applyTo(this);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
        createContent(this);
    }

    /**
     * Order matters: createAdjustSettingPart must run before initAdjGroupBtnSel, which reads
     * btnFirst and btnLast. Groups stack in creation order in the single-column grid.
     */
    private void createContent(HComposite calcComposite) {
    	
        IProjectParam prjParam = project.getProjectParam();

        createJGSettingPart(calcComposite, prjParam);

        createAdjustSettingPart(calcComposite);
        
        createListingCalcTypeParamPart(calcComposite, prjParam);
        //审核部分
        createAuditSetPart(calcComposite);
        
        createRGJCSettingPart(calcComposite, prjParam);

        initAdjGroupBtnSel(prjParam);
    }

    /**
     * 人工价差是否计税不计费
     */
    private boolean isZJS;

	/**
	 * RG_JC_ZJS defaults to true, so a project without the parameter starts on the first radio.
	 * isZJS is seeded here so dealRGJCSetting has a value even if the user never clicks.
	 */
	private void createRGJCSettingPart(Composite calcComposite, IProjectParam prjParam) {
		Group group = WidgetFactory.createGroup(calcComposite, "人工价差设置", 2, true);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(15, 15).extendedMargins(15, 0, 10, 10).applyTo(group);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
        boolean isSelect = prjParam.getBoolParam("RG_JC_ZJS", true);
        isZJS = isSelect;
        WidgetFactory.createRadioButton(group, "计税不计费", doSetRGJCListener(true), isSelect);
		WidgetFactory.createRadioButton(group, "计税计费", doSetRGJCListener(false), !isSelect);
	}

	/**
	 * Each radio gets its own listener with a fixed value, so clicking a radio stores that radio's
	 * value in isZJS without reading widget state.
	 */
	private SelectionListener doSetRGJCListener(final boolean zjs) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isZJS = zjs;
			}
		};
	}

    /**
     * isBCPSumByContent exists only for 17 cost quotas. When checked, its listener disables the
     * two dependent checkboxes.
     */
    private void createJGSettingPart(Composite parent, IProjectParam prjParam) {
        Group group = new HGroup(parent, SWT.NONE);
        group.setText("计算参数设置");
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        rowLayout.marginTop = 15;
        rowLayout.marginLeft = 15;
        rowLayout.spacing = 15;
        group.setLayout(rowLayout);

        if (CostQuotaUtil.is17CostQuota(project)) {
            isBCPSumByContent = new Button(group, SWT.CHECK);
            isBCPSumByContent.setText(BCP_SUM_BY_CONTENT);
            isBCPSumByContent.setSelection(prjParam.getBoolParam("bcpSumByContent", false));
            isBCPSumByContent.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    refreshJGBtnsStatus();
                }
            });
        }

        isContentSum = new Button(group, SWT.CHECK);
        isContentSum.setText(BCP_CONTENT_SUM_IF_JG);
        isContentSum.setSelection(prjParam.getBoolParam("bcpContentSumIfJG"));

        isPriceInclude = new Button(group, SWT.CHECK);
        isPriceInclude.setText(BCP_PRICE_INCLUDE_JG);
        isPriceInclude.setSelection(prjParam.getBoolParam("bcpPriceIncludeJG"));

        // Must come after isContentSum and isPriceInclude are created, because refreshJGBtnsStatus
        // dereferences both whenever isBCPSumByContent exists.
        refreshJGBtnsStatus();

        // Shown only when the quota is neither 08 nor 17.
        if(!CostQuotaUtil.is08CostQuota(project) && !CostQuotaUtil.is17CostQuota(project)){
        	isCalcJG = new Button(group, SWT.CHECK);
        	isCalcJG.setText(QUOTA_CALC_JG);
        	isCalcJG.setSelection(prjParam.getBoolParam("IS_CALC_JG"));
        }
        
        //议价定额汇总相关费用
        btnYJDE = new Button(group, SWT.CHECK);
        btnYJDE.setText(STATISTICS_YJDE);
        btnYJDE.setSelection(prjParam.getBoolParam("statiticsYjde"));
        //议价定额汇总工日、水泥用量
        btnYJDEQty = new Button(group, SWT.CHECK);
        btnYJDEQty.setText(STATISTICS_YJDE_GRSN);
        btnYJDEQty.setSelection(prjParam.getBoolParam("statiticsYjdeGRSN"));

		
        gdMateProviderBtn = new HButton(group, SWT.CHECK);
        gdMateProviderBtn.setText("轨道材料供应方式");
        gdMateProviderBtn.setSelection(prjParam.getBoolParam("GD_MATE_PROVIDER",false));
        
        // Both conditions must hold for btnLBF to be created.
        if(!CostQuotaUtil.is17XMLBF(project)){
        	if(CostTabExtendHandle.getInstance().hasCostTabExtend(project.getCostQuotaName())){
        		btnLBF = new HButton(group, SWT.CHECK);
                btnLBF.setText("显示四类劳保报价");
                btnLBF.setSelection(prjParam.getBoolParam("SHOW_FOUR_LBF",false));
        	}
        }
    }

    /**
     * Neither radio is selected here; initAdjGroupBtnSel sets the initial choice from the stored
     * rule.
     */
    private void createAdjustSettingPart(Composite calcComposite) {
        Group adjGroup = new HGroup(calcComposite, SWT.NONE);
        adjGroup.setText("换算设置");
        RowLayout layout = new RowLayout();
        layout.marginTop = 10;
        layout.marginBottom = 10;
        layout.marginLeft = 15;
        layout.spacing = 15;
        adjGroup.setLayout(layout);
        adjGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnFirst = new Button(adjGroup, SWT.RADIO);
        btnFirst.setText("先换算后降效");

        btnLast = new Button(adjGroup, SWT.RADIO);
        btnLast.setText("先降效后换算");
    }

    private void createListingCalcTypeParamPart(Composite parent, IProjectParam prjParam) {
        Group group = new HGroup(parent, SWT.NONE);
        group.setText("清单设置");
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 15;
        gridLayout.horizontalSpacing = 10;
        group.setLayout(gridLayout);

        HLabel lblTitle = new HLabel(group, SWT.NONE);
        lblTitle.setText("清单计价方式");

        cmbListingCalcType = WidgetFactory.createCombo(group, CalcType.getCalcTypeNames(), null, SWT.READ_ONLY);

        ListingCalTypeOperator listingCalTypeOperator = new ListingCalTypeOperator();
        CalcType calcType = listingCalTypeOperator.getCalcType(project);
        // The combo starts on the project's current calc type, found by its index in the CalcType
        // list.
        cmbListingCalcType.select(CalcType.indexOf(calcType));

    }

    private void createAuditSetPart(Composite globalCmp) {
        Group group = new HGroup(globalCmp, SWT.NONE);
        group.setText("审核设置");
        RowLayout layout = new RowLayout();
        layout.marginTop = 10;
        layout.marginBottom = 10;
        layout.marginLeft = 15;
        layout.spacing = 15;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        btnRecalcAudit = new Button(group, SWT.CHECK);
        btnRecalcAudit.setText("审前汇总");
        btnRecalcAudit.setToolTipText("被勾选时将根据计算方式进行审前数据汇总");
        btnRecalcAudit.setSelection(project.isAutoRecalcAudit());
        // Outside auditing, the checkbox still shows the stored flag but cannot be changed.
        btnRecalcAudit.setEnabled(project.isInAuditing());
    }

    /**
     * Matches the stored string against each button's text. The default equals btnFirst's text, so
     * a missing parameter selects btnFirst. A stored value matching neither button leaves both
     * unselected.
     */
    private void initAdjGroupBtnSel(IProjectParam prjParam) {
        String rule = prjParam.getStringParam("adjustHandleRule", "先换算后降效");

        Button[] buttons = new Button[]{btnFirst, btnLast};

        for (Button button : buttons) {
            if (button.getText().equals(rule)) {
                button.setSelection(true);
                break;
            }
        }
    }

    /**
     * Disabling only greys the checkboxes out. Their selections stay as they were and are still
     * returned by isContentSum and isPriceInclude.
     */
    protected void refreshJGBtnsStatus() {
        if (isBCPSumByContent != null && !isBCPSumByContent.isDisposed()) {
            isContentSum.setEnabled(!isBCPSumByContent.getSelection());
            isPriceInclude.setEnabled(!isBCPSumByContent.getSelection());
        }
    }

    /**
     * Returns false when the checkbox was never created (non-17 quota) or is disposed.
     */
    public boolean bcpSum() {
        return isBCPSumByContent != null && !isBCPSumByContent.isDisposed() ? isBCPSumByContent.getSelection() : false;
    }

    public boolean isPriceInclude() {
        return isPriceInclude.getSelection();
    }

    public boolean isContentSum() {
        return isContentSum.getSelection();
    }

    public boolean isYJDESum() {
        return btnYJDE.getSelection();
    }

    public boolean isYJDEQtySum() {
        return btnYJDEQty.getSelection();
    }

    public boolean GDMateProvider() {
        return gdMateProviderBtn.getSelection();
    }
    public boolean isLBFType() {
        return btnLBF!=null && !btnLBF.isDisposed()?btnLBF.getSelection():false;
    }

    /**
     * Returns null rather than false when the checkbox does not exist, so callers can tell "not
     * applicable" apart from "unchecked".
     */
    public Boolean getCalcJGStatus() {
        if(isCalcJG==null){
            return null;
        }
        return isCalcJG.getSelection();
    }

    /**
     * 收集清单计价方式和审前汇总设置
     * @param params
     * @return 审前汇总设置是否改变
     */
    public boolean collectProjectParam(Map<String, Object> params) {
        // Only the audit change sets needCalc. A changed listing calc type is written into params
        // but does not affect the return value.
        boolean needCalc = false;

        ListingCalTypeOperator calTypeOperator = new ListingCalTypeOperator();
        int index = cmbListingCalcType.getSelectionIndex();
        CalcType calcType = calTypeOperator.getCalcType();
        CalcType newCalcType = CalcType.getCalcType(index);
        // Nothing is put into params when the type is unchanged, so the key's presence signals a
        // change.
        if (newCalcType != calcType) {
            params.put("listingCalType", newCalcType.getName());
        }

        // For example, stored flag false and box now checked puts AUTO_RECALC_AUDIT=true and
        // returns true.
        if (btnRecalcAudit.getSelection() != project.isAutoRecalcAudit()) {
            needCalc = true;
            params.put("AUTO_RECALC_AUDIT", btnRecalcAudit.getSelection());
        }

        return needCalc;
    }

    /**
     * Falls back to btnLast whenever btnFirst is unselected, including the case where
     * initAdjGroupBtnSel matched neither button.
     */
    public String getRule() {

        if (btnFirst.getSelection()) {
            return btnFirst.getText();
        } else {
            return btnLast.getText();
        }

    }

	/**
	 * Writes RG_JC_ZJS only when it differs from isZJS and reports whether it wrote. For example,
	 * stored true and isZJS false sets the parameter to false and returns true. The comparison
	 * uses the same default of true as createRGJCSettingPart.
	 */
	public boolean dealRGJCSetting(IProjectParam prjParam) {
		boolean isRGZJS = prjParam.getBoolParam("RG_JC_ZJS", true);
		if(isRGZJS != isZJS){
			prjParam.setBoolParam("RG_JC_ZJS", isZJS);
			return true; 
		}
		return false;
	}
}
