/*
 * Builds the calculation-settings tab for one project as four stacked groups of SWT controls, and
 * later reads the user's choices back. The constructor stores the project and calls createContent
 * once. That call creates every group and seeds most controls from the project's IProjectParam or
 * from the project itself. Some checkboxes are created only for certain quota editions, so their
 * fields can stay null, and the getters that read them check for that. Callers then use the
 * getters, getRule and collectProjectParam; collectProjectParam fills a map only with values that
 * differ from the project's current state.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CalcTabComposite extends HComposite {
	private static final String BCP_SUM_BY_CONTENT = "半成品按组成的供方汇总费用";
	private static final String BCP_CONTENT_SUM_IF_JG = "甲供材料费包含半成品中的甲供材料";
	private static final String BCP_PRICE_INCLUDE_JG = "甲供材料计入半成品单价";
	private static final String QUOTA_CALC_JG = "甲供计入子目单价";
	private static final String STATISTICS_YJDE = "议价定额汇总相关费用";
	private static final String STATISTICS_YJDE_GRSN = "议价定额汇总工日、水泥用量";
	private Project project;
	/**
	 * Created only for 17-edition quota projects and null otherwise, which is why
	 * refreshJGBtnsStatus and bcpSum check it before use.
	 */
	private Button isBCPSumByContent;
	private Button isPriceInclude;
	private Button isContentSum;
	private Button statYjdeBtn;
	private Button statYjdeGrsnBtn;
	private Button adjFirstBtn;
	private Button fallFirstBtn;
	private Combo cmbListingCalcType;
	private Button btnRecalcAudit;
	private Button gdMateProviderBtn;
	/**
	 * Null unless the project is not 17XMLBF and its quota name has a cost tab extension;
	 * isLBFType treats null or disposed as false.
	 */
	private Button btnLBF;
	// 甲供材是否计入子目单价
	private Button isCalcJG;
	
	public CalcTabComposite(Composite parent, Project project) {
		super(parent, SWT.NONE);
		this.project = project;
		GridLayoutFactory.fillDefaults().applyTo(this);
		// The composite fills its parent in both directions; createContent must run after project
		// is assigned, since every part reads it.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		createContent(this);
	}

	private void createContent(HComposite parent) {
		IProjectParam prjParam = project.getProjectParam();
		createJGSettingPart(parent, prjParam);
		createAdjustSettingPart(parent);
		createListingCalcTypeParamPart(parent, prjParam);
		createAuditSetPart(parent);
		// Must run after createAdjustSettingPart, because it selects one of the two radio buttons
		// that part creates.
		initAdjGroupBtnSel(prjParam);
	}

	private void createJGSettingPart(Composite parent, IProjectParam prjParam) {
		Group group = new HGroup(parent, SWT.NONE);
		group.setText("计算参数设置");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginTop = 15;
		rowLayout.marginLeft = 15;
		rowLayout.spacing = 15;
		group.setLayout(rowLayout);

		// 仅17版定额显示
		if (CostQuotaUtil.is17CostQuota(project)) {
			isBCPSumByContent = new Button(group, SWT.CHECK);
			isBCPSumByContent.setText(BCP_SUM_BY_CONTENT);
			isBCPSumByContent.setSelection(prjParam.getBoolParam("bcpSumByContent", false));
			isBCPSumByContent.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Toggling this box enables or disables the two dependent checkboxes created
					// below.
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
		// Must follow the creation of isContentSum and isPriceInclude, which it dereferences; it
		// syncs their enabled state with the loaded selection, so a stored true disables both.
		refreshJGBtnsStatus();
		
		// 08或17版定额的项目不显示该选项
		if(!CostQuotaUtil.is08CostQuota(project) && !CostQuotaUtil.is17CostQuota(project)){
			// Only projects of neither the 08 nor the 17 edition get this box; otherwise isCalcJG
			// stays null and getCalcJGStatus reports null.
			isCalcJG = new Button(group, SWT.CHECK);
			isCalcJG.setText(QUOTA_CALC_JG);
			isCalcJG.setSelection(prjParam.getBoolParam("IS_CALC_JG"));
		}

		statYjdeBtn = new Button(group, SWT.CHECK);
		statYjdeBtn.setText(STATISTICS_YJDE);
		statYjdeBtn.setSelection(prjParam.getBoolParam("statiticsYjde"));

		statYjdeGrsnBtn = new Button(group, SWT.CHECK);
		statYjdeGrsnBtn.setText(STATISTICS_YJDE_GRSN);
		statYjdeGrsnBtn.setSelection(prjParam.getBoolParam("statiticsYjdeGRSN"));

		gdMateProviderBtn = new HButton(group, SWT.CHECK);
		gdMateProviderBtn.setText("轨道材料供应方式");
		gdMateProviderBtn.setSelection(prjParam.getBoolParam("GD_MATE_PROVIDER", false));
		
		if(!CostQuotaUtil.is17XMLBF(project) 
				&& CostTabExtendHandle.getInstance().hasCostTabExtend(project.getCostQuotaName())){
			btnLBF = new HButton(group, SWT.CHECK);
			btnLBF.setText("显示四类劳保报价");
			btnLBF.setSelection(prjParam.getBoolParam("SHOW_FOUR_LBF", false));
		}
	}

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
		adjFirstBtn = new Button(adjGroup, SWT.RADIO);
		adjFirstBtn.setText("先换算后降效");
		fallFirstBtn = new Button(adjGroup, SWT.RADIO);
		fallFirstBtn.setText("先降效后换算");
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

		cmbListingCalcType = WidgetFactory.createCombo(group, CalcType.getCalcTypeNames(), null, 8);
		ListingCalTypeOperator listingCalTypeOperator = new ListingCalTypeOperator();
		CalcType calcType = listingCalTypeOperator.getCalcType(project);
		// Preselects the project's current listing calculation type by its position in CalcType's
		// name list, the same list the combo items were built from.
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
		// The box always shows the stored flag but can be changed only while the project is in
		// auditing.
		btnRecalcAudit.setEnabled(project.isInAuditing());
	}

	private void initAdjGroupBtnSel(IProjectParam prjParam) {
		// The default text is identical to adjFirstBtn's label, so a project without this
		// parameter gets the first radio button selected.
		String rule = prjParam.getStringParam("adjustHandleRule",
				"先换算后降效");
		Button[] buttons = new Button[] { adjFirstBtn, fallFirstBtn };

		// Selects the button whose label equals the stored rule: a value matching the second label
		// selects fallFirstBtn, and a value matching neither leaves both unselected.
		for (Button button : buttons) {
			if (button.getText().equals(rule)) {
				button.setSelection(true);
				break;
			}
		}
	}

	protected void refreshJGBtnsStatus() {
		// Without the controlling box, the dependent boxes keep the enabled state they were
		// created with.
		if (this.isBCPSumByContent == null || this.isBCPSumByContent.isDisposed()) return;
		isContentSum.setEnabled(!this.isBCPSumByContent.getSelection());
		isPriceInclude.setEnabled(!this.isBCPSumByContent.getSelection());
	}

	public boolean bcpSum() {
		if (isBCPSumByContent == null || isBCPSumByContent.isDisposed()) {
			return false;
		}
		return isBCPSumByContent.getSelection();
	}
	
	public boolean isPriceInclude() {
		return isPriceInclude.getSelection();
	}

	public boolean isContentSum() {
		return isContentSum.getSelection();
	}
	
	public boolean isYJDESum() {
		return statYjdeBtn.getSelection();
	}
	
	public boolean isYJDEQtySum() {
		return statYjdeGrsnBtn.getSelection();
	}
	
	public boolean GDMateProvider() {
		return gdMateProviderBtn.getSelection();
	}
	
	public boolean isLBFType(){
		return btnLBF == null || btnLBF.isDisposed() ? false : btnLBF.getSelection();
	}
	//是否计入子目单价
	public Boolean getCalcJGStatus(){
		// Three-state result: null means the box does not exist for this project's edition, which
		// callers can tell apart from false.
		if(isCalcJG == null){
			return null;
		}
		return isCalcJG.getSelection();
	}
	
	public boolean collectProjectParam(Map<String, Object> params) {
		boolean needCalc = false;
		ListingCalTypeOperator calTypeOperator = new ListingCalTypeOperator();
		int index = cmbListingCalcType.getSelectionIndex();
		CalcType calcType = calTypeOperator.getCalcType();
		// The selected combo index maps back to a CalcType; a differing type is written under
		// listingCalType, but this alone leaves needCalc false.
		CalcType newCalcType = CalcType.getCalcType(index);
		if (newCalcType != calcType) {
			params.put("listingCalType", newCalcType.getName());
		}
		boolean isAutoRecalcAudit = btnRecalcAudit.getSelection();
		// Only a changed audit auto-recalc flag is written here and makes the method return true.
		if (isAutoRecalcAudit != project.isAutoRecalcAudit()) {
			needCalc = true;
			params.put("AUTO_RECALC_AUDIT", isAutoRecalcAudit);
		}
		return needCalc;
	}
	
	public String getRule() {
		// If neither radio is selected because the stored rule matched no label, this falls
		// through to fallFirstBtn's label.
		if (adjFirstBtn.getSelection()) {
			return adjFirstBtn.getText();
		} else {
			return fallFirstBtn.getText();
		}
	}
	
	public boolean dealRGJCSetting(IProjectParam prjParam){
		return false;
	}
}
