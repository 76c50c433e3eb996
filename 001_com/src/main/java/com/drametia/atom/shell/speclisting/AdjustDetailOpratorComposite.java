/*
 * Hosts one tab per kind of quota adjustment plus Modify and Add buttons, and routes the current
 * quota, the selected adjustment and button presses to whichever tab's composite is showing. Seven
 * tab composites are created in a fixed order and collected in relativeComposites, and tabMap
 * links each adjustment class to the title of the tab that edits it. notifyRelativeComposite picks
 * and activates the tab for an adjustment. setQuota and tab switches push the quota into the
 * visible composite only. The buttons delegate to that composite and ask the owning dialog to
 * refresh after a successful change.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.quota.AbstractAdjust;
import com.drametia.atom.cost.business.quota.AddQuota;
import com.drametia.atom.cost.business.quota.AdjustMaterial;
import com.drametia.atom.cost.business.quota.AdjustPercent;
import com.drametia.atom.cost.business.quota.AdjustQuota;
import com.drametia.atom.cost.business.quota.AdjustRCJ;
import com.drametia.atom.cost.business.quota.AutoAdjust;
import com.drametia.atom.cost.business.quota.ConcreteAdjust;
import com.drametia.atom.cost.business.quota.DeleteMaterial;
import com.drametia.atom.cost.business.quota.ReplaceMate;
import com.drametia.atom.shell.quota.detail.AdjustPercentComposite;
import com.drametia.atom.shell.quota.detail.MaterialAdjComposite;
import com.drametia.atom.shell.quota.detail.MaterialReplaceAdjComposite;
import com.drametia.atom.shell.quota.detail.QuotaAddComposite;
import com.drametia.atom.shell.quota.detail.QuotaAdjAddComposite;
import com.drametia.atom.shell.quota.detail.QuotaAdjRCJComposite;
import com.drametia.atom.shell.quota.detail.QuotaConcreteAdjComposite;
import com.drametia.atom.shell.util.inf.IAdjustDetailComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AdjustDetailOpratorComposite extends CommandComposite implements IAdjustDetailComposite {
	
	/**
	 * Quota being adjusted; while it is null, modifyAdjust and addAdjust do nothing and return
	 * false.
	 */
	private Quota quota;
	/**
	 * 添加标签tab
	 */
	private CTabFolder tabFolderAdj;
	//存储tab中与之相应的Composite
	private List<IAdjustDetailComposite> relativeComposites;
	
	/**
	 * Dialog asked to refresh after a tab composite reports a successful add or modify; it stays
	 * null until setObserverContainer is called, and refreshing is then skipped.
	 */
	private QuotaDetailDialog  observerContainer;
	/**
	 * 修改按钮
	 */
	private Button btnModify;
	/**
	 * 调整序号
	 */
	private int ajustIndex = -1;
	/**
	 *  调整对象
	 */
	private AbstractAdjust adjust;

	/**
	 * Tab titles; tabMap and the create methods use the same constants, because a tab is found by
	 * comparing its title text.
	 */
	private static final String ADJUST_QUOTA = "定额加倍";
	
	private static final String ADD_QUOTA = "定额叠加";
	
	private static final String ADJUST_RCJ = "调整人材机";
	
	private static final String ADJUST_MATERIAL = "增减材料";
	
	private static final String REPLACE_MATE = "替换材料";
	
	private static final String CONCRETE_ADJUST = "砼换算";
	
	private static final String ADJUST_PERCENT = "计入%";
	
	/**
	 * Keyed by exact runtime class, so a subclass of a mapped type gets no title from this map;
	 * DeleteMaterial shares the material add/remove tab with AdjustMaterial.
	 */
	private Map<Class,String> tabMap = new HashMap<Class, String>();
	
	public AdjustDetailOpratorComposite(Composite parent, int style) {
		super(parent, style);
		
		tabMap.put(AdjustQuota.class, ADJUST_QUOTA);
		tabMap.put(AddQuota.class, ADD_QUOTA);
		tabMap.put(AdjustRCJ.class, ADJUST_RCJ);
		tabMap.put(AdjustMaterial.class,ADJUST_MATERIAL );
		tabMap.put(ReplaceMate.class,REPLACE_MATE  );
		tabMap.put(AdjustPercent.class,ADJUST_PERCENT );
		tabMap.put(ConcreteAdjust.class,CONCRETE_ADJUST );
		tabMap.put(DeleteMaterial.class,ADJUST_MATERIAL);
		
		// Builds the tab folder and buttons; relativeComposites stays empty until this runs, which
		// is what the early returns elsewhere check.
		createMainPart((Composite)this);
		
	}

	@Override
	public void notifyRelativeComposite(AbstractAdjust adjust, int adjIndex) {
		
		// Stored before any early return so that doSelectionTabAction can replay this selection
		// when the user switches tabs; the field keeps the adjustment as passed, even when an
		// AutoAdjust is swapped for its add quota below.
		this.ajustIndex = adjIndex;
		this.adjust = adjust;
		
		if(CollectionUtil.isEmpty(relativeComposites)){
			return ;
		}
		IAdjustDetailComposite adjustSelect = null;
				
		// With no adjustment, the visible tab (or the first tab) gets the quota and the null
		// notification, and the tab selection is left unchanged.
		if(adjust == null){
			adjustSelect = getSelectItem();
			adjustSelect.setQuota(quota);
			adjustSelect.notifyRelativeComposite(adjust, adjIndex);
			return;
		}
		
		if (adjust instanceof AutoAdjust) {
			AutoAdjust autoAdjust = (AutoAdjust) adjust;
			// An automatic adjustment that carries an add quota is shown in the tab for the add
			// quota's class instead.
			if (autoAdjust.getAddQuota() != null ) {
				adjust = (AbstractAdjust) autoAdjust.getAddQuota();
			}
		}
	
		
		// selectItem starts as the current selection; the loop moves it to the tab whose title
		// matches and gives the quota to that tab's composite only when it is not already the
		// visible one.
		String select = tabMap.get(adjust.getClass());
		CTabItem selectItem = tabFolderAdj.getSelection();
		for (CTabItem item: tabFolderAdj.getItems()) {
			if (!StringUtil.sameStr(select,item.getText())){
				continue;
			}
				
			adjustSelect = (IAdjustDetailComposite) item.getControl();
			if(selectItem!=item){
				adjustSelect.setQuota(quota);
			}
			selectItem = item;
			break;
		}
		
		// No title matched and nothing is selected, so the first tab is used.
		if(selectItem == null){
			selectItem = getSelectItemTab();
		}
		
		// When no title matched, the current or first tab's composite is used and is refreshed
		// with the quota.
		if(adjustSelect == null){
			adjustSelect = (IAdjustDetailComposite) selectItem.getControl();
			adjustSelect.setQuota(quota);
		}
		
		// 激活选中项
		tabFolderAdj.setSelection(selectItem);
		
		// Must come after setSelection, because setBtnEnable reads the tab folder's selection.
		setBtnEnable();
		
		adjustSelect.notifyRelativeComposite(adjust, adjIndex);

	}

	private void setBtnEnable() {
		IAdjustDetailComposite selectAdj;
		selectAdj = getSelectItem();
		// Modify is disabled while the concrete conversion tab is showing and enabled for every
		// other tab.
		boolean btnstatus =!(selectAdj instanceof QuotaConcreteAdjComposite);
		 btnModify.setEnabled(btnstatus);
	}
	
	
	public void setQuota(Quota quota) {
		this.quota = quota;
		if(CollectionUtil.isEmpty(relativeComposites)){
			return ;
		}
		
		// Only the visible tab, or the first one when none is selected, receives the quota now;
		// the others receive it when selected through doSelectionTabAction or
		// notifyRelativeComposite.
		CTabItem selectItem = getSelectItemTab();
		
		// 激活选中项
		tabFolderAdj.setSelection(selectItem);
		IAdjustDetailComposite selectAdj = (IAdjustDetailComposite) selectItem.getControl();
		selectAdj.setQuota(quota);
	}

	
	public Quota getQuota() {
		return quota;
	}
	
	private void createMainPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.verticalSpacing =5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// 调整方式
		tabFolderAdj = new CTabFolder(container, SWT.FLAT | SWT.BORDER);
		GridData tabFolderData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolderAdj.setLayoutData(tabFolderData);
		tabFolderAdj.setSimple(false);
		tabFolderAdj.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		
		tabFolderAdj.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectionTabAction();
			}
		});
		
		// The call order fixes the tab order, and the first tab created here is the fallback used
		// whenever the folder has no selection.
		createQuotaAddPart();
		
		createAdjAddPart();
		
		createAdjRCJPart();

		createAdjMatePart();
		
		createAdjMateReplacePart();
		
		createAdjConcretePart();
		
		createAdjustPercentpart();
		
		// Created after the folder so that the buttons sit below the tabs in the single-column
		// layout.
		createBottomPart(container);
	}
	
	protected void doSelectionTabAction() {
		// Runs on every tab switch: the newly shown composite gets the current quota plus the last
		// adjustment and index passed to notifyRelativeComposite, which are null and -1 until the
		// first call.
		IAdjustDetailComposite selected = getSelectItem();
		selected.setQuota(quota);
		// 选择值
		selected.notifyRelativeComposite(adjust, ajustIndex);
		
		boolean btnstatus =!(selected instanceof QuotaConcreteAdjComposite);
		//设置焦点
		Composite selectCmp = (Composite)selected;
		selectCmp.setFocus();
		
		btnModify.setEnabled(btnstatus);
	
	
	
	}

	//定额加倍
	private void createQuotaAddPart() {
		
		QuotaAddComposite adjComposite = new QuotaAddComposite(tabFolderAdj, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.marginBottom=10;
		gridLayout.marginHeight=10;
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.NONE);
		// The tab text must equal the tabMap value for its adjustment classes, because
		// notifyRelativeComposite locates tabs by title; the same pattern repeats in each create
		// method below.
		item.setText(ADJUST_QUOTA);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}
	
	//定额叠加
	private void createAdjAddPart() {
		
		QuotaAdjAddComposite adjComposite = new QuotaAdjAddComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.NONE);
		item.setText(ADD_QUOTA);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}
	//调整人材机
	private void createAdjRCJPart() {
		
		QuotaAdjRCJComposite adjComposite = new QuotaAdjRCJComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.BORDER);
		item.setText(ADJUST_RCJ);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}
	//增减
	private void createAdjMatePart() {
		
		MaterialAdjComposite adjComposite = new MaterialAdjComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.BORDER);
		item.setText(ADJUST_MATERIAL);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}
	
	//替换
	private void createAdjMateReplacePart() {
		
		MaterialReplaceAdjComposite adjComposite = new MaterialReplaceAdjComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.BORDER);
		item.setText(REPLACE_MATE);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}

	//砼换算
	private void createAdjConcretePart() {
		
		QuotaConcreteAdjComposite adjComposite = new QuotaConcreteAdjComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.BORDER);
		item.setText(CONCRETE_ADJUST);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}
	//计入%
	private void createAdjustPercentpart() {
		
		AdjustPercentComposite adjComposite = new AdjustPercentComposite(tabFolderAdj, SWT.NONE);
		adjComposite.setLayout(new GridLayout());
		adjComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		CTabItem item = new CTabItem(tabFolderAdj, SWT.BORDER);
		item.setText(ADJUST_PERCENT);
		item.setControl(adjComposite);
		addRelativeComposite(adjComposite);
	}

	private void createBottomPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.horizontalSpacing = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		createButton(container);
	}
	
	private void createButton(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		// Two columns place the Modify and Add buttons side by side.
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		// btnModify is kept in a field so that its enabled state can follow the visible tab.
		btnModify = WidgetFactory.createButton(container, "修改", ShareIcons.getIcons("编辑.png"), buildModifyListener());
		WidgetFactory.createButton(container, "添加", ShareIcons.getIcons("添加.png"), buildAddListener());
	}
	
	private SelectionAdapter buildModifyListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both buttons pass an empty adjustment type and leave the work to the visible
				// tab's composite.
				modifyAdjust("");
			}
		};
	}
	
	private SelectionAdapter buildAddListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAdjust("");
			}
		};
	}
	
	private void addRelativeComposite(IAdjustDetailComposite relativeComposite) {
		// The list is created on first registration, so it stays null until the first tab part
		// exists.
		if(relativeComposites==null) relativeComposites = new ArrayList<IAdjustDetailComposite>();
		relativeComposites.add(relativeComposite);
	}
	
	/**
	 * @Title: getSelectItem 
	 * @Description: 获取当前选中标签的控件，无选中时取第一个标签
	 * @return IAdjustDetailComposite
	 */
	private IAdjustDetailComposite getSelectItem(){
		CTabItem selectItem = tabFolderAdj.getSelection();
		IAdjustDetailComposite adjComposite = null;
		if(selectItem != null){
			adjComposite = (IAdjustDetailComposite) selectItem.getControl();
		}else{
			// getItem(0) needs at least one tab, which holds once createMainPart has run.
			selectItem = tabFolderAdj.getItem(0);
			adjComposite = (IAdjustDetailComposite) selectItem.getControl();
		}
		
		return adjComposite;
		
	}
	
	/**
	 * @Title: getSelectItemTab 
	 * @Description: 获取当前选中的标签，无选中时取第一个标签
	 * @return CTabItem
	 */
	private CTabItem getSelectItemTab(){
		CTabItem selectItem = tabFolderAdj.getSelection();
		if(selectItem == null){
			selectItem = tabFolderAdj.getItem(0);
		}
		return selectItem;
		
	}
	
	
	/**
	 * @Title: setObserverContainer 
	 * @Description:  设置观察容器
	 * @param container 
	 * @return void
	 */
	public void setObserverContainer(QuotaDetailDialog container) {
		this.observerContainer = container;
	}


	@Override
	public boolean modifyAdjust(String adjustType) {
		if (quota == null) {
			return false;
		}
		IAdjustDetailComposite adjustComposite = getSelectItem();
		// The dialog refreshes only when the tab composite reports success and an observer is set;
		// the method still returns true whenever a quota is present, whatever the composite
		// returned.
		if (adjustComposite.modifyAdjust(adjustType) && observerContainer != null) {
			observerContainer.refreshComposite();
		}
		return true;
	}

	@Override
	public boolean addAdjust(String adjustType) {
		if (quota == null) {
			return false;
		}
		IAdjustDetailComposite adjustComposite = getSelectItem();
		// Same contract as modifyAdjust: refresh on success, and return true whenever a quota is
		// present.
		if (adjustComposite.addAdjust(adjustType) && observerContainer != null) {
			observerContainer.refreshComposite();
		}
		return true;
	}
	
	
	
	@Override
	public void setContent(Content content) {
		if(CollectionUtil.isEmpty(relativeComposites)){
			return ;
		}
		// Only the visible tab, or the first one when none is selected, receives the content.
		IAdjustDetailComposite adjustComposite = getSelectItem();
		if (adjustComposite != null) {
			adjustComposite.setContent(content);
		}
		
	}




}
