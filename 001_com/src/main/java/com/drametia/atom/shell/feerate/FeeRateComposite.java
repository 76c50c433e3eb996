/*
 * A panel that edits the pricing conditions and cost-table template of one fee holder, with a
 * condition grid on the left, a cost-table composite on the right and a button row on top.
 * setFeeHolder copies the holder's condition set and template into working objects, takes digests
 * of them and hands them to the two child composites. checkDirty compares the current objects with
 * those digests and the scheme name. Apply and cancel both end by reloading the holder through
 * setFeeHolder. The caption shown on DLQFBtn acts as mode state: its listener branches on that
 * text, and resetBtn and afterCancelModify set it.
 */
package com.drametia.atom.shell.feerate;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.shell.costtab.FlatCostTabTemplateComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.project.rate.CondSetComposite;
import com.drametia.atom.shell.project.rate.RateDialogComposite;
import com.drametia.atom.shell.util.other.DigestChecker;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 费率设置界面
 */
public class FeeRateComposite extends HComposite implements ICommonActionForView {
	/**
	 * The three captions below are compared with equals in the DLQFBtn listener and
	 * afterCancelModify, so the text on the button decides which action a click runs.
	 */
	private static final String SET_DLQF = "进入独立取费设置";

	private static final String CANCEL_DLQF = "取消独立取费设置";

	private static final String CANCEL_FB_DLQF = "取消分部独立取费";

	/**
	 * 是否分部工程独立取费
	 */
	private boolean isDLQF;

	/**
	 * Created during field initialization, before the constructor body builds any widget;
	 * FeeRateApplyDialog receives it when changes are applied.
	 */
	private FeeRateCompositeCtrl compositeCtrl = new FeeRateCompositeCtrl(this);

	/**
	 * Assigned only when setFeeHolder gets a CostItem; cleanFeeRalatedObject does not reset it, so
	 * for any other holder it keeps the previous value.
	 */
	private CostItem costItem;

	/**
	 * Working copy of the holder's own conditions made in assignFeeObjects; its state at load time
	 * is recorded in condSetDigest.
	 */
	private CondSet condSet;
	
	/**
	 * The list given to the condition grid: condSet's conditions followed by those of each
	 * CostItem ancestor.
	 */
	private CondSet dispAllCondSet;

	private FlatCostTabTemplateComposite costTabTempComposite;
	private CondSetComposite condSetCom;

	/**
	 * Both digests are taken at load, after rates are reset, and checkDirty compares against them;
	 * they stay null until a CostItem holder is loaded.
	 */
	private byte[] condSetDigest;
	private byte[] costTabTemplateDigest;
	/**
	 * Condition names the grid filter lets through; an empty set disables filtering. It stays
	 * empty when the UNITPRJ_CONDSET_FILTER parameter is false, because cleanFeeRalatedObject
	 * clears it and buildCondFilter then returns early.
	 */
	private Set<String> ruleConds = new HashSet<String>();

	private Composite topCmp;
	private Button DLQFBtn;
	private Button applyBtn;
	private Button cancelBtn;
	private Button btnApplyFee;
	
	/**
	 * True once the user enters DLQF mode without applying it; applyChange then proceeds even when
	 * checkDirty finds no change.
	 */
	private boolean isNewDLQF=false;

	/**
	 * 获取费率设置框
	 * 
	 * @return
	 */
	public RateDialogComposite getRateComposite() {
		return null;
	}

	/**
	 * Clearing first keeps the display set and filter names of the previous holder from carrying
	 * over; resetBtn then sets captions, edit state and button enablement for the new holder.
	 */
	public void setFeeHolder(IFeeHolder feeHolder) {
		cleanFeeRalatedObject();

		if (feeHolder instanceof CostItem) {
			this.costItem = (CostItem) feeHolder;
			assignFeeObjects(costItem.getCondSet(), feeHolder.getRateRules(), feeHolder.getCostTabTemplate());
		} else {
			condSetCom.setCostItem(null);
			costTabTempComposite.setCostItem(null);
		}
		resetBtn(feeHolder);

	}

	/**
	 * Three outcomes: a holder that is not a SpecListing gets CANCEL_FB_DLQF, enabled only if some
	 * child SpecListing has its own condition set; a SpecListing with its own set gets CANCEL_DLQF
	 * with editable grids; a SpecListing without one gets SET_DLQF with read-only grids. Apply and
	 * cancel are then disabled, and isNewDLQF is reset to false.
	 */
	private void resetBtn(IFeeHolder feeHolder) {
		boolean isFBGC = false;
		isDLQF = false;
		if (feeHolder instanceof SpecListing) {
			isFBGC = true;
			SpecListing spec=(SpecListing)feeHolder;
			if (spec.hasOwnCondSet()) {
				isDLQF = true;
			} 
		} 
		setGridEditStatus(true);
		DLQFBtn.setEnabled(true);
		if (!isFBGC) {
			DLQFBtn.setText(CANCEL_FB_DLQF);
			DLQFBtn.setImage(ShareIcons.getIcons("seetingCancel.png"));
			DLQFBtn.setEnabled(isCancelUnitProjecOwnCondSetVisible());
		} else {
			if (isDLQF) {
				DLQFBtn.setText(CANCEL_DLQF);
				DLQFBtn.setImage(ShareIcons.getIcons("seetingCancel.png"));
			} else {
				DLQFBtn.setText(SET_DLQF);
				DLQFBtn.setImage(ShareIcons.getIcons("settingOk.png"));
				setGridEditStatus(false);
			}
		} 

		setApplyFeeVisible(isFBGC);
		setBtnEnable(false, false);
		topCmp.pack();
	}
	
	/**
	 * Hiding uses zero horizontal spacing and a 0x0 GridData so the invisible button takes no
	 * room; pack lays out the parent again for either case.
	 */
	private void setApplyFeeVisible(boolean isFBGC) {
		if(btnApplyFee != null && !btnApplyFee.isDisposed()) {
			GridLayout layout = ((GridLayout)btnApplyFee.getParent().getLayout()); 
			if(isFBGC) {
				layout.horizontalSpacing = 0;
				btnApplyFee.setVisible(false);
				btnApplyFee.setLayoutData(new GridData(0, 0));
			}else {
				layout.horizontalSpacing = 5;
				btnApplyFee.setVisible(true);
				btnApplyFee.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				btnApplyFee.setText("应用取费设置到其它单位工程");
				btnApplyFee.setImage(ShareIcons.getIcons("settingOk.png"));
			}
			btnApplyFee.getParent().pack();
		}
	}

	/**
	 * After a reload, resetBtn shows SET_DLQF and read-only grids for a SpecListing without its
	 * own conditions. If CANCEL_DLQF was showing before the reload, this puts back the editable
	 * mode the user had entered.
	 */
	private void afterCancelModify(String text){
		if(CANCEL_DLQF.equals(text)){
			setGridEditStatus(true);
			DLQFBtn.setText(text);
			DLQFBtn.setImage(ShareIcons.getIcons("seetingCancel.png"));
		}
	}

	/**
	 * Also overwrites isNewDLQF, so setBtnEnable(false, false) drops any pending entry into DLQF
	 * mode.
	 */
	public void setBtnEnable(boolean canUse, boolean isNewDLQF) {
		applyBtn.setEnabled(canUse);
		cancelBtn.setEnabled(canUse);
		this.isNewDLQF=isNewDLQF;
	}

	/**
	 * 控制编辑状态
	 * 
	 * @param canEdit
	 */
	protected void setGridEditStatus(boolean canEdit) {
		condSetCom.changeEditStatus(canEdit);
		costTabTempComposite.changeEditStatus(canEdit);
	}

	private void cleanFeeRalatedObject() {
		dispAllCondSet = null;
		condSet = null;
		ruleConds.clear();
	}

	/**
	 * 生成在界面上显示的条件集
	 */
	private void buildDispCondSet() {
		// 注意：在显示时将所有列表都叠加在一起
		if (dispAllCondSet == null){
			dispAllCondSet = new CondSet(null, null);
		}else{
			dispAllCondSet.clear();
		}		
		// The holder's own conditions go in first, then the loop below adds inherited ones.
		if (condSet!=null && condSet.subSize() > 0) {
			for (Cond cond : condSet.getCondList()) {
				dispAllCondSet.insert(-1, cond);
			}
		}
		// Walks up the owner chain while the owner is a CostItem, adding each ancestor's
		// conditions with addCond. A non-negative index gets the ancestor recorded as owner, which
		// makes the grid filter always show that row; a negative index records nothing.
		if (costItem instanceof IFeeHolder) {
			IBaseItem owner = costItem.getOwner();
			while (owner instanceof CostItem) {
				CondSet ownCond = ((CostItem) owner).getCondSet();
				if (ownCond != null && ownCond.subSize() > 0) {
					for (Cond cond : ownCond.getCondList()) {
						int index = dispAllCondSet.addCond(cond.getName(), cond.getValue(), cond.getDefValue());
						if(index >=0){
							dispAllCondSet.getCond(index).setCondOwner(owner);
						}
					}
				}
				owner = ((CostItem) owner).getOwner();
			}
		}
	}

	/**
	 * Order matters: the filter is built from the holder's original set, the working copies are
	 * made next, rates are reset, and only then are digests taken. That way the reset alone never
	 * counts as a change.
	 */
	private void assignFeeObjects(CondSet cs, List<RuleList> rules, CostTab template) {
		buildCondFilter(rules, cs);
		condSet = new CondSet("", "");
		condSet.assign(cs);
		// 注意：在显示时将所有列表都叠加在一起
		buildDispCondSet();

		CostTab costTabTemplate = new FlatCostTab(); 
		costTabTemplate.assign(template);
		// 取费文件每次打开，默认以基准费率进行计算[费率设置框点击进入，按默认费率重新计取]
		if (costTabTemplate.subSize() > 0) {
			for (BaseItem item : costTabTemplate.getChildren()) {
				// Every child of the template is cast to FlatCalcCostItem; any other child type
				// throws ClassCastException here.
				FlatCalcCostItem fcci = (FlatCalcCostItem) (item);
				fcci.setRate(fcci.getDefaultRate());
			}
		}
		this.condSetDigest = DigestChecker.getObjectDigest(condSet);
		this.costTabTemplateDigest = DigestChecker.getObjectDigest(costTabTemplate);

		// 设置费率条件
		condSetCom.setCostItem(costItem, dispAllCondSet);
		condSetCom.getEditingSupport().setRad(null);
		costTabTempComposite.setCostTab(costItem,costTabTemplate);
	}

	/**
	 * 通过钩子函数来筛选工程内的可用条件
	 */
	protected void buildCondFilter(List<RuleList> rules, CondSet cs) {
		// Always seeds two fixed names, then descends into each rule that has branches. Names from
		// several RuleLists collect in one set.
		if (!GlobalParams.getParams().getBoolParam("UNITPRJ_CONDSET_FILTER", true)) {
			return;
		}
		ruleConds.clear();
		ruleConds.add("单位工程类别");
		ruleConds.add("单位工程子类别");
		if (!CollectionUtil.isEmpty(rules)) {
			for (RuleList ruleList : rules) {
				List<Rule> items = ruleList.getItems();
				if (!CollectionUtil.isEmpty(items)) {
					for (Rule rule : items) {
						if (rule.branchSize() == 0) {
							continue;
						}
						buildRuleConds(rule.getItems(), cs);
					}
				}
			}
		}
	}

	/**
	 * Each rule's code names a condition and its name is a branch value. When cs has a value for
	 * the code, only the matching branch is taken, and an ELSE branch is taken only if no earlier
	 * sibling matched. When cs has no value, the branch is taken. Each taken branch adds its code
	 * and recurses. Example: siblings A, B, ELSE with value C skip A and B and take ELSE; with
	 * value B they take B and skip ELSE.
	 */
	protected void buildRuleConds(List<Rule> items, CondSet cs) {
		boolean find = false;
		for (Rule rule : items) {
			String code = rule.getCode();
			String name = rule.getName();
			String condValue = cs.getCondValue(code);
			if (condValue != null) {
				if (condValue.equals(name)) {
					find = true;
				} else if ("ELSE".equals(name)) {
					if (!find) {
						// do nothing
					} else {
						continue;
					}
				} else {
					continue;
				}
			}

			if (ruleConds.contains(code)) {
				// do nothing
			} else {
				ruleConds.add(code);
			}

			if (rule.branchSize() > 0) {
				buildRuleConds(rule.getItems(), cs);
			}
		}
	}

	/**
	 * The button row is built before the grids, so its listeners exist while condSetCom and
	 * costTabTempComposite are still null; they only use them on click. The sash splits the left
	 * grid and right table 45:55.
	 */
	public FeeRateComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);
		topCmp = new Composite(this, SWT.NONE);
		topCmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		createTopCmp();

		// 中部
		Composite mainCmp = new Composite(this, SWT.BORDER);
		mainCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mainCmp.setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(mainCmp, SWT.LEFT | SWT.HORIZONTAL);

		// 左侧表格
		fillLeftComposite(sashForm);

		// 右侧表格
		fillRightComposite(sashForm);

		sashForm.setWeights(new int[] { 45, 55 });
	}

	/**
	 * Hides the button row and passes disableControl on to both child composites.
	 */
	public void disableControl() {
		WidgetFactory.hide(new Control[] { topCmp });
		condSetCom.disableControl();
		costTabTempComposite.disableControl();
	}

	/**
	 * Four columns hold DLQFBtn, applyBtn and a nested two-column composite with btnApplyFee and
	 * cancelBtn, so hiding btnApplyFee only shifts cancelBtn inside that nested composite.
	 */
	private void createTopCmp() {
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		topCmp.setLayout(layout);
		DLQFBtn = new Button(topCmp, SWT.NONE);
		DLQFBtn.setText(CANCEL_FB_DLQF);
		DLQFBtn.setImage(ShareIcons.getIcons("seetingCancel.png"));
		applyBtn = new Button(topCmp, SWT.NONE);
		applyBtn.setText("应用取费设置");
		applyBtn.setImage(ShareIcons.getIcons("ok.png"));
		
		Composite cmpSite = new Composite(topCmp,SWT.NONE);
		GridLayout grdLayout = LayOutUtil.createFillGridLayout();
		grdLayout.horizontalSpacing=0;
		grdLayout.marginWidth=0;
		grdLayout.numColumns=2;
		cmpSite.setLayout(grdLayout);
		btnApplyFee = new Button(cmpSite, SWT.NONE);
		btnApplyFee.setText("应用取费设置到其它单位工程");
		btnApplyFee.setImage(ShareIcons.getIcons("settingOk.png"));
		
		cancelBtn = new Button(cmpSite, SWT.NONE);
		cancelBtn.setText("放弃当前修改");
		cancelBtn.setImage(ShareIcons.getIcons("cancel.png"));
		createLinstener();
	}

	private void createLinstener() {
		// SET_DLQF makes the grids editable and sets isNewDLQF so that apply works with no edits.
		// CANCEL_DLQF acts only for a SpecListing, after confirmation.
		DLQFBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (CANCEL_FB_DLQF.equals(DLQFBtn.getText())) {
					cancelUnitProjectOwnCondSet();
				} else if (SET_DLQF.equals(DLQFBtn.getText())) {
					//进入编辑模式
					setGridEditStatus(true);
					DLQFBtn.setText(CANCEL_DLQF);
					DLQFBtn.setImage(ShareIcons.getIcons("seetingCancel.png"));
					isNewDLQF=true;
				} else if (CANCEL_DLQF.equals(DLQFBtn.getText()) && (costItem instanceof SpecListing)) {
					if (!openConfirm("取消独立取费？")) {
						return;
					}
					// cancelOwnCondSet reloads the panel, and the lines after it set the non-DLQF
					// state explicitly.
					cancelOwnCondSet((SpecListing) costItem);
					setGridEditStatus(false);
					DLQFBtn.setText(SET_DLQF);
					DLQFBtn.setImage(ShareIcons.getIcons("settingOk.png"));
					setBtnEnable(false, false);
				}
			}
		});

		applyBtn.addSelectionListener(applyButtonSelected(topCmp));
		cancelBtn.addSelectionListener(cancelButtonSeleted(topCmp));
		
		if(btnApplyFee != null && !btnApplyFee.isDisposed()) {
			btnApplyFee.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					doBtnApplyFeeAction();
				}
			});
		}
	}

	private Composite fillLeftComposite(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 5;
		cmpContainer.setLayout(layout);

		Label RfLabel = new Label(cmpContainer, SWT.NONE);
		RfLabel.setText("计价条件");
		// The invisible combo fills the second column of the label row; condSetCom below spans
		// both columns.
		Combo rfCls = new Combo(cmpContainer, SWT.BORDER);
		rfCls.setVisible(false);
		condSetCom = new CondSetComposite(cmpContainer, SWT.NONE, this);

		condSetCom.getCondSetGridTreeViewer().getColumnViewerEditor()
				.addEditorActivationListener(new ColumnViewerEditorActivationListener() {

					@Override
					public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
					}

					@Override
					public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
					}

					// When a cell edit ends, ruleConds is rebuilt from the working condSet, so a
					// changed value can reveal or hide conditions under other rule branches;
					// refresh applies the filter again.
					@Override
					public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
						if (costItem instanceof IFeeHolder) {
							buildCondFilter(((IFeeHolder) costItem).getRateRules(), condSet);
							condSetCom.getCondSetGridTreeViewer().refresh();
						}
					}

					@Override
					public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
					}
				});
		condSetCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		condSetCom.getCondSetGridTreeViewer().addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (ruleConds.isEmpty()) {
					return true;
				} else if (element instanceof Cond) {
					Cond cond = (Cond)element;
					if(cond.getCondOwner() != null) {
						return true;
					}
					return ruleConds.contains(((Cond) element).getName());
				} else {
					return false;
				}
			}
		});
		return cmpContainer;
	}

	private Composite fillRightComposite(Composite composite) {
		costTabTempComposite = new FlatCostTabTemplateComposite(composite, SWT.NONE, this);
		costTabTempComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		return costTabTempComposite;
	}

	private SelectionAdapter cancelButtonSeleted(final Composite composite) {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!checkDirty()) {
					openInformation("当前取费设置没有发生变化，放弃操作无需进行");
					return;
				}
				boolean flag = openQuestion("是否放弃在取费设置中的所有修改？");
				if (!flag) {
					return;
				}
				if (costItem instanceof IFeeHolder) {
					// Read before setFeeHolder, because resetBtn overwrites the caption.
					String text=DLQFBtn.getText();
					setFeeHolder((IFeeHolder) costItem);
					afterCancelModify(text);
					if (costItem instanceof SpecListing) {
						SpecListing specListing=(SpecListing) costItem;
						if(specListing.hasOwnCondSet()){
							isNewDLQF=false;
						}else{
							isNewDLQF=true;
						}
					}else{
						isNewDLQF=false;
					}
				} else {
					setFeeHolder(null);
				}
			}
		};
	}

	private SelectionAdapter applyButtonSelected(final Composite composite) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyChange(composite);
			}
		};
	}

	/**
	 * Null and empty scheme names count as equal: old "" with new null gives true, and old null
	 * with new "X" gives false. A holder that is not an IFeeHolder gives false, which checkDirty
	 * reports as a change.
	 */
	private boolean sameScheme(String newScheme) {
		if (!(costItem instanceof IFeeHolder)) {
			return false;
		}
		String oldScheme = ((IFeeHolder) costItem).getCostTabSchemeName();
		if (oldScheme == null || "".equals(oldScheme)) {
			if (newScheme == null || "".equals(newScheme)) {
				return true;
			} else {
				return false;
			}
		} else {
			return oldScheme.equals(newScheme);
		}
	}

	public boolean isNewDLQF() {
		return isNewDLQF;
	}

	public void setNewDLQF(boolean isNewDLQF) {
		this.isNewDLQF = isNewDLQF;
	}

	/**
	 * Returns false when there is no holder or the holder has no owner. Otherwise it checks
	 * condSet and the right composite's current cost table against their load digests, stopping at
	 * the first difference, and then the scheme name.
	 */
	public boolean checkDirty(){
		if(costItem==null||costItem.getOwner()==null){
			return false;
		}
		Object[] objs = new Object[] { condSet, costTabTempComposite.getCostTab() };
		byte[][] digests = new byte[][] { condSetDigest, costTabTemplateDigest };
		boolean result = false;
		for (int i = 0; i < objs.length; i++) {
			result = result || DigestChecker.checkObjectDirty(objs[i], digests[i]);
			if (result) {
				break;
			}
		}
		if (result || !sameScheme(costTabTempComposite.getCostTabSchemeName())) {
			return true;
		}else{
			return false;
		}
		
	}
	public CostItem getCostItem() {
		return costItem;
	}

	public CondSet getCondSet() {
		return condSet;
	}

	public CostTab getCostTabTemplate() {
		return costTabTempComposite.getCostTab();
	}
	
	public boolean hasUserDefinedRate(){
		return costTabTempComposite.isCustomTemplate();
	}
	
	public String getCostTabSchemeName(){
		return costTabTempComposite.getCostTabSchemeName();
	}

	/**
	 * The dialog does the applying through compositeCtrl. On OK the holder is reloaded so the
	 * digests match the applied state; the project tree is refreshed whatever the dialog returns.
	 */
	private void applyChange(Composite composite) {
		// 如果费率没有发生变化，则应用按钮置灰
		if(!checkDirty()&&!isNewDLQF){
			openInformation("当前取费设置没有发生变化，不需要应用");
			setBtnEnable(false, false);
			return;
		}
		FeeRateApplyDialog frad = new FeeRateApplyDialog(composite.getShell(), compositeCtrl);
		int result = frad.open();
		if (result == Window.OK) {
			if (costItem instanceof IFeeHolder) {
				setFeeHolder((IFeeHolder) costItem);
			} else {
				setFeeHolder(null);
			}
		}
		ProjectViewUtils.refreshProjectTreeView();
	}
	
	/**
	 * Public entry that uses this panel's shell for the dialog.
	 */
	public void applyChange() {
		applyChange(this);
	}
	
	/**
	 * 应用同工程类别单位工程费率设置
	 */
	@SuppressWarnings("unused")
	private void sameUnitProjectTypeApplayChange() {
		if (costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) costItem;
			IBaseItem root =  unitProject.getRoot();
			if (root instanceof Project) {
				Project project=(Project)root;
				List<BaseItem> unitProjects = project.getChildItemByClass(new Class[] { UnitProject.class });
				if (!CollectionUtil.isEmpty(unitProjects)) {
					for (BaseItem baseItem : unitProjects) {
						UnitProject unitProj = (UnitProject) baseItem;
						if (unitProj.getUnitProjectType().equals(unitProject.getUnitProjectType())) {
							compositeCtrl.applyItem(false, false,false);
						}
					}
				}
			}
			
		}
	}

	/**
	 * 当选择单位工程时，判断是否可用取消分部独立取费功能
	 * 取消分部独立取费可用的条件是：
	 * 1.分部有独立设置的取费才可用
	 * @return
	 */
	private boolean isCancelUnitProjecOwnCondSetVisible() {
		// Returns true at the first SpecListing from getChildItemByClass that has its own
		// condition set; false for any holder that is not a UnitProject.
		boolean flag=false;
		if (costItem instanceof UnitProject) {
			UnitProject unitProject = (UnitProject) costItem;
			List<BaseItem> SpecListings = unitProject.getChildItemByClass(new Class[] { SpecListing.class });
			for (BaseItem baseItem : SpecListings) {
				SpecListing specListing=(SpecListing)baseItem;
				if(specListing.hasOwnCondSet()){
					flag=true;
					return flag;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 取消单位工程上的分部分项独立取费设置，按单位工程的设置重新计取分部的费用
	 */
	private void cancelUnitProjectOwnCondSet() {
		// Runs only when the user confirms and the holder is a UnitProject. Each reset listing
		// triggers a full recalculation and a panel reload in cancelOwnCondSet, so n listings cost
		// n recalculations. The button is then disabled.
		boolean flag=DialogAssistant.openConfirm("确定取消分部工程上的独立费用设置？\n取消独立设置后，分部取费将采用单位工程的设置\n定额的独立取费不受影响");
		if (flag && (costItem instanceof UnitProject)) {
			UnitProject unitProject = (UnitProject) costItem;
			List<BaseItem> SpecListings = unitProject.getChildItemByClass(new Class[] { SpecListing.class });
			for (BaseItem baseItem : SpecListings) {
				SpecListing specListing=(SpecListing)baseItem;
				if(specListing.hasOwnCondSet()){
					cancelOwnCondSet(specListing);
				}
			}
			DLQFBtn.setEnabled(false);
		}
		
	}

	/**
	 * 取消分部独立取费
	 * @param specListing
	 */
	private void cancelOwnCondSet(SpecListing specListing) {
		//1.清除分部条件集
		FeeRateService.resetSpecListingSetting(specListing);
		//2.替换取费表
		FeeRateService.changeCostTabScheme(specListing);
		//3.计算费用
		specListing.calcNotify(specListing, IMessage.MsgType.DOWNMSG_TYPE);
		// Notifies down first and then up, then recalculates the whole project when the root is a
		// Project.
		specListing.calcNotify(specListing, IMessage.MsgType.UPMSG_TYPE);
		
		IBaseItem item=specListing.getRoot();
		if(item instanceof Project){
			Project project=(Project)item;
			project.calc();
		}
		setFeeHolder((IFeeHolder) costItem);
		ProjectViewUtils.refreshProjectTreeView();
		
	}
	

	@Override
	public void excuteCommonAction(CommonActionIdEnum commonActionIdEnum) {
		// Guards calls made before the right composite has been built.
		if(costTabTempComposite == null) {
			return;
		}
		costTabTempComposite.excuteCommonAction(commonActionIdEnum);
	}

	@Override
	public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
		// isDLQF is set only in resetBtn, so entering the mode with SET_DLQF does not change which
		// common actions are enabled.
		if(isDLQF) {
		   return CommonActionUtils.buildActionStatusMap(true);
		}
		return CommonActionUtils.buildActionStatusMap(false);
	}
	
	private void doBtnApplyFeeAction() {
		// Acts only for a UnitProject and passes this panel to the dialog. On OK the holder is
		// reloaded; the tree is refreshed either way.
		if(costItem instanceof  UnitProject){
			FeeRateApplyUnitPrjDialog unitPrjDialog = new FeeRateApplyUnitPrjDialog(this.getShell(),this,costItem);
			int res = unitPrjDialog.open();
			if(res == Window.OK) {
				if (costItem instanceof IFeeHolder) {
					setFeeHolder((IFeeHolder) costItem);
				} else {
					setFeeHolder(null);
				}
			}
			ProjectViewUtils.refreshProjectTreeView();
		}
	}
	
	public void refresh() {
		// Guards calls made before the left grid has been built.
		if(condSetCom == null) {
			return;
		}
		condSetCom.refresh();
	}
}
