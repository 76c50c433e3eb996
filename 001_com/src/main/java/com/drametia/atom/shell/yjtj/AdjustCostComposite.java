/*
 * Provides the preview panel for adjusting a project's total toward a target total. The user
 * enters a target, either typed or taken from the K dialog's bid standard, and picks options in
 * two side panes. doCalc then restores the project from its backups. It closes the gap to the
 * target in two steps: first quota fee rates, then material market prices or content coefficients,
 * in the order the option pane selects. Any gap still left goes into the "其他总价措施费" rate of the
 * spec listings' "CS" cost tab. The needCalc flag is shared by all inputs and gates recalculation.
 * setProject must run before any calculation, and srcTotal is the baseline every run starts from.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.script.Expression;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.frame.project.dialog.CalcBidDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HNumberText;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 预调价模块
 */
public class AdjustCostComposite extends HComposite {
	/**
	 * Cost tree preview, refreshed after each calculation and after each locked price change.
	 */
	private PreviewCostComposite costComposite;
	private Text txtTaget;// 目标造价
	private Text txtBefore;// 调整前造价
	private Text txtAfter;// 调整后造价
	private AdjustTypeComposite adjustTypeComposite;
	private FilterOptionComposite optionComposite;
	private Project project;
	/**
	 * Baseline total from setSrcTotal. Each run measures its first gap from this value rather than
	 * from the current total, because calcing restores the project before adjusting.
	 */
	private double srcTotal;// 调整前造价
	/**
	 * Assigned only in material price mode: the main materials whose scaled price fell below their
	 * control price. It is null when the adjustable part was zero.
	 */
	private List<Material> lowCtrlMainMates;// 调整后被置为控制价的主材
	/**
	 * Dirty flag. Target edits, option changes, type changes and locking pane changes set it.
	 * doCalc returns at once while it is false, and calcing clears it when a run ends.
	 */
	private boolean needCalc=false;// 需要重新计算
	/**
	 * Last accepted target text. It is compared trimmed, so re-entering the same value does not
	 * mark the panel dirty.
	 */
	private String targetValue="";
	private LockingMateComposite mateComposite;
	
	public AdjustCostComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout grly = LayOutUtil.createFillGridLayout();
		setLayout(grly);
		createMainPart(this);
	}

	/**
	 * Splits the panel vertically, 20/80, with the adjustment controls above the preview.
	 */
	private void createMainPart(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createAjustPart(sashForm);
		createPreviewPart(sashForm);
		sashForm.setWeights(new int[] {20, 80});
	}

	private void createPreviewPart(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.LEFT | SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		costComposite = new PreviewCostComposite(sashForm);
		costComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The hooks tie the locking pane back to this panel. A price change there updates the
		// after-total and the cost tree, its validity check uses this panel's target, and any
		// other change only marks the panel dirty.
		mateComposite = new LockingMateComposite(sashForm,SWT.NONE,false){

			@Override
			protected void refreshAfterPrice() {
				txtAfter.setText(StringUtil.formatDoubleValue(project.getTotal()));
				costComposite.refreshAll();
			}

			@Override
			public boolean hasTargetValue() {
				return isValidTargetValue();
			}

			@Override
			protected void refreshCalc() {
				needCalc = true;
			}
			
		};
		mateComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setWeights(new int[] {40, 60});
	}

	/**
	 * A top row of totals and buttons sits over a 40/60 split. The left side is created first so
	 * the option pane lands on the left.
	 */
	private void createAjustPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		composite.setLayout(gridLayout);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(layoutData);
		createTopPart(composite);
		HSimpleSashForm sashForm = new HSimpleSashForm(composite, SWT.LEFT | SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLeftPart(sashForm);
		createRightPart(sashForm);
		sashForm.setWeights(new int[] {40,60});
	}

	private void createTopPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Nine columns, one per control in the row: a label, the target, the K toolbar, two label
		// and text pairs, and two buttons.
		GridLayout layout = new GridLayout(9,false);
		composite.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(layoutData);
		
		Label new_Label = new Label(composite, SWT.NONE);
		new_Label.setText("目标造价");
		txtTaget = new HNumberText(composite, SWT.BORDER);
		txtTaget.setLayoutData(new GridData(103, SWT.DEFAULT));
		// Runs only when focus leaves the field. Numeric or empty text is accepted and marks the
		// panel dirty. Other text leaves both targetValue and needCalc unchanged.
		txtTaget.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = txtTaget.getText();
				if(StringUtil.sameStr(targetValue.trim(), text.trim())) return;
				if(NumberUtil.isDouble(text) || StringUtil.isStringEmptyOrNull(text)){
					needCalc = true;
					targetValue = text;
				}
			}
		});
		ToolBar tbK = WidgetFactory.createToolBar(composite);
		WidgetFactory.createToolItem(tbK, "K值", ShareIcons.getIcons("设置.png"), buildKListener());
		
		new Label(composite, SWT.NONE).setText("调整前造价");
		txtBefore = WidgetFactory.createText(composite, "", SWT.BORDER | SWT.RIGHT);
		// Before and after totals are read-only and only written by code.
		txtBefore.setBackground(ResourceManager.getColor(255, 250, 205));
		txtBefore.setLayoutData(new GridData(103, SWT.DEFAULT));
		txtBefore.setEditable(false);
		new Label(composite,SWT.NONE).setText("调整后造价");
		txtAfter = WidgetFactory.createText(composite, "", SWT.BORDER | SWT.RIGHT);
		txtAfter.setBackground(ResourceManager.getColor(255, 250, 205));
		txtAfter.setLayoutData(new GridData(103, SWT.DEFAULT));
		txtAfter.setEditable(false);
		Button btnPreview = WidgetFactory.createButton(composite, "预览造价", buildPreviewListener());
		btnPreview.setLayoutData(new GridData(80, SWT.DEFAULT));
		Button btnOk = WidgetFactory.createButton(composite, "确定调价", buildOKListener());
		btnOk.setLayoutData(new GridData(80, SWT.DEFAULT));
	}
	
	private SelectionListener buildOKListener(){
		return new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				doOKPressed();
			}
			
		};
	}

	/**
	 * Empty protected body; the confirm button does nothing unless a subclass overrides it.
	 */
	protected void doOKPressed() {
		
	}

	private SelectionListener buildPreviewListener(){
		return new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				doPreview();
			}
			
		};
	}
	
	/**
	 * An invalid target stops here with a message. Otherwise doCalc still skips the work when
	 * nothing changed since the last run.
	 */
	protected void doPreview() {
		if(!isValidTargetValue()){
			DialogAssistant.openInfomation("请输入有效的目标造价！");
			return;
		}
		doCalc();
	}

	private SelectionListener buildKListener(){
		return new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				doCalcK();
			}
			
		};
	}
	
	/**
	 * On OK, the chosen bid model is stored on the project and its bid standard becomes the
	 * target. setTargetTotal marks the panel dirty only when that value differs from the current
	 * target.
	 */
	protected void doCalcK() {
		CalcBidDialog calcBidDialog = new CalcBidDialog(Display.getDefault().getActiveShell(),project);
		if(calcBidDialog.open() == Window.OK){
			ProjectBidModel projectBidModel = calcBidDialog.getProjectBidModel();
			project.setProjectBidModel(projectBidModel);
			setTargetTotal(StringUtil.formatDoubleValue(projectBidModel.getBidStandard()));
			resetBidModelStatus();
		}
	}

	protected void resetBidModelStatus() {
		
	}

	/**
	 * The progress dialog forks its runnable, but calcing is posted back with syncExec. It reads
	 * SWT widgets such as the target field and the option pane, which must be accessed on the
	 * display thread. Errors are only printed, and the refresh below runs either way.
	 */
	public void doCalc() {
		if(!needCalc) return;
		ProgressDialog dialog = new ProgressDialog(getShell(), "调价预览");
		dialog.setCancelable(false);
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
					monitor.beginTask("正在预调价……", IProgressMonitor.UNKNOWN);
					getDisplay().syncExec(new Runnable() {
						public void run() {
							calcing();
						}
					});
					monitor.done();

				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The after-total and both panes are refreshed even when calcing did not run fully.
		txtAfter.setText(StringUtil.formatDoubleValue(project.getTotal()));
		costComposite.refreshAll();
		mateComposite.refreshAll();
	}

	/**
	 * Locked materials are backed up, and the project is restored so each run starts from original
	 * values instead of compounding earlier ones. Example: srcTotal 1,000,000 and target 900,000
	 * with fees first. The fee step works on the 100,000 gap. If the total is then 960,000, the
	 * material step works on the remaining 60,000.
	 */
	private void calcing() {
		AdjustBidPriceDialog.backupCurrentLockingMate(project);// 备份锁定的材料
		if(optionComposite.isFeeFirst()){// 先调整费用
			AdjustBidPriceDialog.restore(project,true,true,true);
			doAdjustFee(srcTotal);
			doAdjustMate(project.getTotal());
		}else{// 先调整材料
			AdjustBidPriceDialog.restore(project,true,true,true);
			doAdjustMate(srcTotal);
			doAdjustFee(project.getTotal());
		}
		// Runs after both steps and takes whatever gap they leave.
		doAdjustCSFee();
		needCalc = false;
	} 
	
	/**
	 * 调整子目费率。金额为目标造价和当前造价的差值
	 */
	private void doAdjustFee(double tmpTotal) {
		// Nothing happens when the total already equals the target. Quota rates are restored
		// before spreading the gap, so the new rates are derived from original values.
		double targetTotal = getTargetTotal();
		if(NumberUtil.doubleIsZero(tmpTotal-targetTotal)) return;
		// 恢复子目费率
		AdjustBidPriceDialog.restoreQuotaFeeRate(project);
		doAdjustZMFee(tmpTotal, targetTotal);
	}
	
	/**
	 * Spec listing rates are restored before the option is checked. Unticking the option therefore
	 * still undoes rates set by a previous run.
	 */
	private void doAdjustCSFee(){
		double tmpTotal = project.getTotal();
		double targetTotal = getTargetTotal();
		if(NumberUtil.doubleIsZero(tmpTotal-targetTotal)) return;
		AdjustBidPriceDialog.restoreSpeclistingFeeRate(project);
		if(!optionComposite.needAdjustQTZJCSF()) return;
		
		// AdjustFeeUtil returns an amount per spec listing. A null map, an empty map or a null
		// amount leaves that listing as restored.
		Map<SpecListing,Double> adjustValue = AdjustFeeUtil.adjustValueByName(project,"CS",(targetTotal-tmpTotal));
		if(adjustValue==null || adjustValue.isEmpty()) return;
		Set<Map.Entry<SpecListing, Double>> entrySet = adjustValue.entrySet();
		for(Map.Entry<SpecListing, Double> entry:entrySet){
			Double value = entry.getValue();
			if(value==null) continue;
			SpecListing speclisting = entry.getKey();
			setQTZJCSFRate(speclisting,value);
		}
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();// 由子目计算
	}
	
	/**
	 * The new rate is (current item total + added amount) * 100 / base, with negative totals
	 * clamped to 0. Example: base 200,000, total 6,000 and amount -2,000 give 4,000 * 100 /
	 * 200,000 = 2. A zero base is skipped to avoid dividing by zero. Objects other than StepCost
	 * are ignored.
	 */
	private void setQTZJCSFRate(SpecListing specListing,double value){
		IScript object = specListing.getObjectByName("CS");
		if(object instanceof StepCost){
			CostTab costTab = ((StepCost)object).getCostTab();
			CalcCostItem calcItem = costTab.getItemByName("其他总价措施费");
			if(calcItem==null) return;
			double baseValue = calcItem.getBaseValue();
			if(NumberUtil.doubleIsZero(baseValue)) return;
			double total = calcItem.getTotal()+value;
			if(total<0){
				calcItem.setRate(0);
			}else calcItem.setRate(total*100/baseValue);
		}
	}
	
	/**
	 * Keys name values in the project's result value set; values name the cost item to change in
	 * each quota's cost tab. The gap is split evenly, so a -30,000 gap over three fees gives
	 * -10,000 each. Example: old value 50,000 and a share of -10,000 give coefficient 0.8, so a
	 * rate of 5 becomes 4.
	 */
	private void doAdjustZMFee(double tmpTotal, double targetTotal){
		Map<String, String> feeSet = optionComposite.getZMFeeSet();
		if(feeSet == null || feeSet.isEmpty()) return;
		int size = feeSet.size();
		double value = targetTotal - tmpTotal; 
		double tgValue = FuncMath.roundFloatTo(value/size,-5);
		Set<Map.Entry<String, String>> feeEntrySet = feeSet.entrySet();
		for(Map.Entry<String,String> fee:feeEntrySet){
			double oldValue = ValueSetUtil.getValue(fee.getKey(), project.getResultValueSet());
			double newTotal = oldValue+tgValue;
			// A share that would make the fee negative sets the rate to 0 in every quota.
			if(newTotal<0){
				setZMRate(project, fee.getValue(),0);
				continue;
			}
			// A zero old value cannot be scaled by a ratio. The base comes from the same item's
			// base expression in the project's "Quota" / "子目费用" tab, and the rate is set directly.
			// A zero base skips this fee.
			if(NumberUtil.doubleIsZero(oldValue)){
				String expstr = getCalcItemExpression("Quota","子目费用", fee.getValue());
				Expression expression = new Expression();
				expression.setExpr(expstr);
				expression.setCalced(false);
				expression.calc(project);
				double baseValue = expression.getValue();
				if(NumberUtil.doubleIsZero(baseValue)) continue;
				setZMRate(project, fee.getValue(), (newTotal*100/baseValue));
				continue;
			}
			setZMRateByCoef(project, fee.getValue(), (newTotal/oldValue));
		}
		// Notifies downward and recalculates so the next step sees the total after fee changes.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();// 由子目计算
	}
	
	/**
	 * Multiplies the named item's rate in every quota under costItem, rounding the result. For a
	 * quota reporting isTemplateTab, the tab is set back on the quota and recalculated with the
	 * project parameters.
	 */
	private void setZMRateByCoef(CostItem costItem,String name,double coef){
		List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) return;
		for(Quota quota:quotas){
			CostTab costTab = quota.getCostTab();
			CalcCostItem item = costTab.getItemByName(name);
			if(item != null){
				item.setRate(FuncMath.roundFloatTo(item.getRate()*coef,-3));
			}
			if(quota.isTemplateTab()){
				quota.setCostTab(costTab);
				costTab.calc(project.getProjectParam());
			}
		}
	}
	
	/**
	 * Same walk as setZMRateByCoef, but sets an absolute rate instead of scaling the current one.
	 */
	private void setZMRate(CostItem costItem,String name,double rate){
		List<Quota> quotas = costItem.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas)) return;
		for(Quota quota:quotas){
			CostTab costTab = quota.getCostTab();
			CalcCostItem item = costTab.getItemByName(name);
			if(item != null){
				item.setRate(FuncMath.roundFloatTo(rate,-3));
			}
			if(quota.isTemplateTab()){
				quota.setCostTab(costTab);
				costTab.calc(project.getProjectParam());
			}
		}
	}
	
	/**
	 * 获取费率表中指定项的基数表达式
	 * @param tabType
	 * @param tabName
	 * @param name
	 * @return 找不到该项时返回空串
	 */
	private String getCalcItemExpression(String tabType,String tabName,String name){
		// The tab is looked up by type and name in the project's CostQuota; the item is then
		// looked up by name within it.
		CostQuota costQuota = project.getCostQuota();
		CostTab costTab = costQuota.getCostTabByName(tabType, tabName);
		CalcCostItem item = costTab.getItemByName(name);
		if(item != null)return item.getBaseExpression();
		return "";
	}
	
	/**
	 * 调整材料价格(或含量系数)。金额为目标造价和当前造价的差值
	 * @param tmpTotal 调整前造价
	 */
	private void doAdjustMate(double tmpTotal) {
		// calcNotAdjustTotal zeroes every adjustable value and recalculates, so the project total
		// it returns is the fixed part. Restore is called before scaling, because those values
		// were just zeroed to measure it.
		double targetTotal = getTargetTotal();
		if(NumberUtil.doubleIsZero(tmpTotal-targetTotal))return;
		double notAdjust = calcNotAdjustTotal();// 所有未选中的，即不可调的材料费(或系数)和造价
		AdjustBidPriceDialog.restore(project,false,false,true);
		if(StringUtil.sameStr(getAdjustType(), "材料价格调整")){// 调价方式为：材料价格调整
			lowCtrlMainMates=doAdjustMatePrice(tmpTotal, notAdjust);
		}else{// 调价方式为：含量系数调整
			doAdjustContentCoef(tmpTotal, notAdjust);
		}
		// Market prices are recalculated before the totals, so the next step reads the adjusted
		// total.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.getMaterialList().recalcMarketPrice();
		project.calc();
	}
	
	/**
	 * Empty protected body.
	 */
	protected void restoreBackUp() {
		
	}

	/**
	 * 按照比例调整材料的含量系数。仅调整可调含量系数的材料内容
	 */
	private void doAdjustContentCoef(double tmpTotal, double notAdjust) {
		// When the adjustable part is zero, nothing changes and no message is shown, unlike the
		// price mode.
		if(!NumberUtil.doubleIsZero(tmpTotal - notAdjust)){
			// The ratio is (target - notAdjust) / (tmpTotal - notAdjust), taken against the total
			// passed to doAdjustMate. For example, a total of 1,000,000,
			// notAdjust 400,000 and target 940,000 give 540,000 / 600,000 = 0.9.
			double coef = FuncMath.roundFloatTo(((getTargetTotal() - notAdjust)/(tmpTotal - notAdjust)),-4);
			adjustContentCoef(coef);
		}
	}

	/**
	 * Its skip conditions match setContentCoef, so exactly the contents zeroed to measure
	 * notAdjust are the ones scaled. Keep both lists in step. The old coefficient is backed up
	 * before it is replaced.
	 */
	private void adjustContentCoef(double coef) {
		List<Content> contents = project.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)) return;
		for(Content content:contents){
			Material mate = content.getMaterial();
			if(content.isPercentContent() || mate==null || filterRG(mate) || filterCL(mate) || filterZC(mate) || filterJX(mate) || filterSB(mate) 
					||filterMain(mate) || mate.isJg() || mate.isQtyLocked() || mate.isPercentMaterial()) continue;
			double oldCoef = content.getAdjustCoef();
			content.setBackupAdjustCoef(oldCoef);
			content.setAdjustCoef(FuncMath.roundFloatTo(oldCoef*coef,-6));
		}	
	}

	/**
	 * 获取未选择的对象的值，即不可调的值
	 * @return
	 */
	private double calcNotAdjustTotal() {
		// Example: a 1,000,000 total whose adjustable materials account for 600,000 returns
		// 400,000 after they are zeroed.
		if(StringUtil.sameStr(getAdjustType(), "材料价格调整")){// 调整方式为：材料价格调整
			setMatePrice();
		}else{// 调整方式为：含量系数调整
			setContentCoef();
		}
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.getMaterialList().recalcMarketPrice();
		project.calc();
		return project.getTotal();
	}

	/**
	 * 将可调材料内容的含量系数保存后清零
	 */
	private void setContentCoef() {
		List<Content> contents = project.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)) return;
		for(Content content:contents){
			Material mate = content.getMaterial();
			if(content.isPercentContent() || mate==null || filterRG(mate) || filterCL(mate) || filterZC(mate) || filterJX(mate) || filterSB(mate) 
					||filterMain(mate) || mate.isJg() || mate.isQtyLocked() || mate.isPercentMaterial()) continue;
			content.setBackupAdjustCoef(content.getAdjustCoef());
			content.setAdjustCoef(0);
		}
	}

	/**
	 * Skips zero-quantity materials, unticked types, "CB" types, GJ materials, percent materials
	 * and locked or Jg materials. These are the same skips adjustMatePrice uses, so the zeroed set
	 * and the scaled set match.
	 */
	private void setMatePrice() {
		MaterialList materialList = project.getMaterialList();
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(mates)) return;
		for(Material mate:mates){
			if(NumberUtil.doubleIsZero(mate.getQty(project.getId())) || filterRG(mate) || filterCL(mate) || filterZC(mate)
					|| filterJX(mate) || filterSB(mate) || filterMain(mate) || mate.isJg() 
					||mate.isLocked() || StringUtil.sameStr("CB", mate.getRCJType()) || MaterialUtil.isGJMaterial(mate) || mate.isPercentMaterial())continue;
			mate.setBackupMarketPrice(mate.getMarketPrice());
			mate.setMarketPrice(0);
		}
	}
	
	/**
	 * 按比例调整材料市场价。金额为目标造价和不可调部分的差值
	 */
	private List<Material> doAdjustMatePrice(double tmpTotal,double notAdjust) {
		// Example: a 1,000,000 total, 400,000 not adjustable and an 880,000 target give 480,000 /
		// 600,000 = 0.8. A target below notAdjust gives a negative ratio, which is clamped to 0,
		// so every adjustable price becomes 0 except main materials held at their control price.
		if(NumberUtil.doubleIsZero(tmpTotal-notAdjust)){
			DialogAssistant.openInfomation("由于不可调等于总造价，故无法调价！");
			return null;
		}
		double coef = FuncMath.roundFloatTo((getTargetTotal() - notAdjust)/(tmpTotal - notAdjust),-4);
		if(coef<0)return adjustMatePrice(0);
		return adjustMatePrice(coef); 
	}

	/**
	 * Each price is backed up, then multiplied by coef. Example: price 100 and coef 0.8 give 80. A
	 * main material with control price 85 is set to 85 and recorded instead. The result is null
	 * when the list has no materials and empty when nothing was clamped.
	 */
	private  List<Material> adjustMatePrice(double coef){
		MaterialList materialList = project.getMaterialList();
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(mates)) return null;
		List<Material> mainMates = new ArrayList<Material>();
		for(Material mate:mates){
			if(NumberUtil.doubleIsZero(mate.getQty(project.getId())) || filterRG(mate) || filterCL(mate) || filterZC(mate)
					|| filterJX(mate) || filterSB(mate) || filterMain(mate) || mate.isJg() 
					||mate.isLocked() || StringUtil.sameStr("CB", mate.getRCJType()) || MaterialUtil.isGJMaterial(mate)|| mate.isPercentMaterial())continue;
			mate.setBackupMarketPrice(mate.getMarketPrice());
			double marketPrice = mate.getMarketPrice()*coef;
			if(mate.isMainMate()){// 主材调整后低于控制价时取控制价，并记录下来
				double ctrlPrice = mate.getCtrlPrice();
				if((marketPrice-ctrlPrice)<0){
					mate.setMarketPrice(ctrlPrice);
					mainMates.add(mate);
					continue;
				}
			}
			mate.setMarketPrice(FuncMath.roundFloatTo(marketPrice,-6));
		}
		return mainMates;
	}
	
	/**
	 * Each filter returns true when the matching type is not ticked in the type pane and the
	 * material belongs to it. A true result excludes the material from zeroing and scaling.
	 */
	private boolean filterMain(Material mate){
		if(!needAdjustZYC() && mate.isMainMate()) return true;
		return false;
	}
	
	private boolean filterRG(Material mate){
		if(!needAdjustRG() && StringUtil.sameStr("R", mate.getRCJType())) return true;
		return false;
	}
	
	private boolean filterCL(Material mate){
		// Materials typed "C" or "CS" share one tick box.
		if(!needAdjustCL() && (StringUtil.sameStr("C", mate.getRCJType()) || StringUtil.sameStr("CS", mate.getRCJType()))) return true;
		return false;
	}
	
	private boolean filterZC(Material mate){
		// Materials typed "Z" or "CZ" share one tick box.
		if(!needAdjustZC() && (StringUtil.sameStr("Z", mate.getRCJType()) || StringUtil.sameStr("CZ", mate.getRCJType()))) return true;
		return false;
	}
	
	private boolean filterSB(Material mate){
		if(!needAdjustSB() && StringUtil.sameStr("SB", mate.getRCJType())) return true;
		return false;
	}
	
	private boolean filterJX(Material mate){
		if(!needAdjustJX() && StringUtil.sameStr("J", mate.getRCJType())) return true;
		return false;
	}
	
	private void createRightPart(Composite parent) {
		adjustTypeComposite = new AdjustTypeComposite(parent){
			protected void refreshType(){
				// The locking pane switches to quantity mode only for "含量系数调整". Any other type
				// name is treated as price adjustment.
				mateComposite.setAdjustQty(StringUtil.sameStr("含量系数调整", adjustTypeComposite.getAdjustType()));
				needCalc=true;
			}
			
			protected void refreshCalc() {
				// The locking pane gets the excluded type codes and whether main materials are
				// excluded, so its checks follow the same filters.
				Set<String> filterTypes = genFilter();
				mateComposite.resetFilter(filterTypes,!adjustTypeComposite.needAdjustZYC());
				needCalc = true;
			}
		};
		adjustTypeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	/**
	 * Builds the same codes that the filter methods test. For example, unticking the "CL" option
	 * adds both "C" and "CS".
	 */
	protected Set<String> genFilter(){
		Set<String> filter = new HashSet<String>();
		if(!needAdjustRG())filter.add("R");
		if(!needAdjustCL())filter.add("C");
		if(!needAdjustCL())filter.add("CS");
		if(!needAdjustJX())filter.add("J");
		if(!needAdjustSB())filter.add("SB");
		if(!needAdjustZC())filter.add("Z");
		if(!needAdjustZC())filter.add("CZ");
		return filter;
	}
	
	private void createLeftPart(Composite parent) {
		// Changes in the option pane, such as fee order or fee set, only mark the panel dirty; the
		// next preview picks them up.
		optionComposite = new FilterOptionComposite(parent){

			@Override
			protected void refreshCalc() {
				needCalc = true;
			}
			
		};
		optionComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Must run before any calculation or refresh, because nearly every method dereferences
	 * project.
	 */
	public void setProject(Project project, Map<Long, Double> srcValueMap) {
		this.project = project;
		costComposite.setProject(project, srcValueMap);
		optionComposite.setProject(project);
		initData();
	}

	/**
	 * Lists materials with a total quantity above 1e-7 in absolute value, minus percent, "CB" and
	 * GJ materials. The type filters are not applied here.
	 */
	private void initData() {
		MaterialList materialList = project.getMaterialList();
		if(materialList==null)return;
		List<Material> children = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(children)) return;
		List<Material> mates = new ArrayList<Material>();
		for(Material material:children){
			if(Math.abs(material.getAllQty(project.getId()))<1e-7)continue;
			if(material.isPercentMaterial() || StringUtil.sameStr("CB", material.getRCJType()) || MaterialUtil.isGJMaterial(material)) continue;
			mates.add(material);
		}
		mateComposite.setInput(mates);
		mateComposite.initCheckedItems();
	}
	
	/**
	 * The text must be non-empty and numeric. getTargetTotal parses the text with Double.valueOf, which
	 * throws NumberFormatException on text that is not a number.
	 */
	public boolean isValidTargetValue() {
		String text = txtTaget.getText();
		return !StringUtil.isEmpty(text) && NumberUtil.isDouble(text);
	}
	
	/**
	 * 返回目标造价，如果目标造价为空，则返回0
	 * @return
	 */
	public double getTargetTotal() {
		String text = txtTaget.getText();
		if (StringUtil.isEmpty(text)) {
			return 0d;
		}
		return NumberUtil.getDoubleValue(Double.valueOf(text));
	}
	
	/**
	 * These getters read the type pane's current selections on every call, so filters follow the
	 * latest selection.
	 */
	public boolean needAdjustRG() {
		return adjustTypeComposite.needAdjustRG();
	}

	public boolean needAdjustZYC() {
		return adjustTypeComposite.needAdjustZYC();
	}

	public boolean needAdjustZC() {
		return adjustTypeComposite.needAdjustZC();
	}

	public boolean needAdjustJX() {
		return adjustTypeComposite.needAdjustJX();
	}

	public boolean needAdjustSB() {
		return adjustTypeComposite.needAdjustSB();
	}

	public boolean needAdjustCL() {
		return adjustTypeComposite.needAdjustCL();
	}
	
	public String getAdjustType() {
		return adjustTypeComposite.getAdjustType();
	}

	public double getSrcTotal() {
		return srcTotal;
	}

	/**
	 * Sets the baseline and the before-total display, but does not mark the panel dirty.
	 */
	public void setSrcTotal(double srcTotal) {
		this.srcTotal = srcTotal;
		txtBefore.setText(StringUtil.formatDoubleValue(srcTotal));
	}

	/**
	 * Ignores empty, non-numeric and unchanged input. The field gets the trimmed text, while
	 * targetValue keeps it as given; comparisons trim both sides.
	 */
	public void setTargetTotal(String targetTotal) {
		if(StringUtil.isStringEmptyOrNull(targetTotal))return;
		if(!NumberUtil.isDouble(targetTotal))return;
		if(StringUtil.sameStr(targetValue.trim(), targetTotal.trim())) return;
		txtTaget.setText(targetTotal.trim());
		needCalc=true;
		targetValue = targetTotal;
	}

	public boolean hasLowCtrlMainMate() {
		return false;
	}

	public boolean isNeedCalc() {
		return needCalc;
	}

	/**
	 * Lets callers force the next doCalc to run, or skip it.
	 */
	public void setNeedCalc(boolean needCalc) {
		this.needCalc = needCalc;
	}

	/**
	 * Returns true at the first listing whose control flag is set and whose price is below its
	 * control price. Otherwise it returns false.
	 */
	public boolean hasLowCtrlListing() {
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		for(Listing listing:listings){
			if(listing.isPriceCtrlRateLowCtrlRadio()) {
				if(listing.getPrice()<listing.getCtrlPrice()) return true;
			}
		}
		return false;
	}

}
