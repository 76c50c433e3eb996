/*
 * Lets the user choose a new concrete strength, stone type and aggregate size and apply them as
 * one batch conversion to the concrete materials of a list of quotas. The constructor wraps each
 * quota in a CheckCostItem, and an optional grid, built only on request, shows those wrappers for
 * ticking. okPressed, reached through the Adjust button, reads the three combos into string fields
 * and collects the selected quotas with their concrete materials. It then runs dealQuotaConcrete
 * inside a progress dialog, which builds a new type string per material, looks up a matching
 * library material and runs all resulting commands together through executeAsMacro. Materials that
 * could not be converted are shown with reasons in a result dialog; otherwise a success
 * notification appears.
 */
package com.drametia.atom.shell.concrete.composite;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.command.quota.QuotaConcreteAdjustCommand;
import com.drametia.atom.shell.concrete.util.ConcreteAssistant;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * @ClassName: BatchConcreteAdjustDialog 
 * @Description: 批量混换算弹框
 */
public class BatchConcreteAdjustDialog extends CommonDialog {
	//混凝土强度下拉框对象
	private Combo cmbCStrength;
	/**
	 * Normalized strength read by readUISetConcreteInfo: upper-cased, prefixed with "C" if needed,
	 * and set to "" when not an item of cmbCStrength; empty means keep each material's strength.
	 */
	private String cStrength;
	//粒径下拉框对象
	private Combo	cmbCDia;	
	/**
	 * Size value read from cmbCDia by getComboValue; empty means keep each material's existing
	 * size.
	 */
	private String cDia;
	//碎砾石下拉框对象
	private Combo	cmbStoneType;
	/**
	 * Stone type read from cmbStoneType; empty keeps the existing letter, crushed stone maps to
	 * "S" and any other choice to "L" in dealQuotaConcrete.
	 */
	private String cStoneTyep;
	
	//换算按钮
	private Button btnAdjust;

	//可执行混凝土换算的定额列表
	private List<Quota> quotas;
	//dialog内部显示的可执行混凝土换算的定额列表
	private List<CheckCostItem> selectQuotainputs;
	//可执行混凝土换算的定额控件
	private BatchConcreteComposite	quotaGridComposite;
	
	//可执行砼换算定额列表区域
	private Composite selQuotaCmp;
	//隐藏定额列表的按钮区域
	private Composite hideQuotasCmp;
	//显示定额列表的按钮区域
	private Composite showQuotaCmp;
	
	
	/**
	 * The wrapper list is built here, before any widget exists, so getSelectionQuotaInfo can still
	 * work while the grid is hidden; quotas must be non-null because genSelectGridInput iterates
	 * it directly.
	 */
	public BatchConcreteAdjustDialog(Shell parentShell,List<Quota> quotas) {
		super(parentShell);
		setShellStyle(getShellStyle()| SWT.RESIZE);
		this.quotas = quotas;
		selectQuotainputs = new ArrayList<CheckCostItem>();
		genSelectGridInput();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout());
		
		// Children of the fill grid layout stack in creation order: combos and Adjust button,
		// mortar checkbox, hint label, then the show/hide toggle.
		Composite mainCmp = createTopPart(cmpContainer);
		mainCmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createAutoAdjustTPBPart(cmpContainer);
		
		createToolTipPart(cmpContainer);
		
		Composite showDetailCmp = createShowSelectQuotaPart(cmpContainer);
		GridData gridData = new GridData();
		gridData.horizontalIndent = 5;
		gridData.verticalIndent = 5;
		showDetailCmp.setLayoutData(gridData);
		
		return cmpContainer;
	}
	
	/**   
	 * @Description: 自动调整同配比砂浆
	 * @Return: void
	 */
	private void createAutoAdjustTPBPart(Composite parent){
		// The checkbox starts from a global parameter and writes back to it, so its state outlives
		// this dialog.
		Button btnAutoMatchSNCtype = new Button(parent, SWT.CHECK);
		btnAutoMatchSNCtype.setText("自动调整同配比砂浆");
		btnAutoMatchSNCtype.setSelection(GlobalParamsUtils.isAutoMatchSNCtype());
		btnAutoMatchSNCtype.addSelectionListener(buildAutoMatchListener());
		
		GridData gridData = new GridData();
		gridData.horizontalIndent = 10;
		gridData.verticalIndent = 5;
		btnAutoMatchSNCtype.setLayoutData(gridData);
	}
	
	/**   
	 * @Description: 构建自动调整同配比砂浆事件
	 * @Return: SelectionListener
	 */
	private SelectionListener buildAutoMatchListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button){
					Button button = (Button)widget;
					// Written on every toggle rather than on OK, so closing the dialog without
					// converting keeps the change.
					GlobalParamsUtils.setAutoMatchSNCtype(button.getSelection());
				}
			}
		};
	}
	
	/**   
	 * @Description: 添加提示文本
	 * @Return: void
	 */
	private void createToolTipPart(Composite parent){
		HLabel lblNotify = new HLabel(parent, SWT.NONE);
		lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
		lblNotify.setText("在下拉框中选择需要调整的砼规格，如果不需要调整请选择空白。");
		GridData gridData = new GridData();
		gridData.horizontalIndent = 10;
		gridData.verticalIndent = 5;
		lblNotify.setLayoutData(gridData);
	}
	
	/**   
	 * @Description: 显示需要处理的定额（用于显示项部分）
	 * @Return: Composite
	 */
	private Composite createShowSelectQuotaPart(Composite parent){
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		// The stack shows only one toggle at a time, either the show-grid row or the hide-grid
		// row.
		final StackLayout deTailLayout = new StackLayout();
		cmpcontainer.setLayout(deTailLayout);
		hideQuotasCmp = createHideQuotas(cmpcontainer,deTailLayout);
		// The dialog-area parent is passed as detailParent, so the grid is created below this
		// toggle in the dialog area rather than inside the stack.
		showQuotaCmp = createShowquotas(parent, cmpcontainer, deTailLayout);
		// Starts collapsed: the grid is not created until the user asks to show it.
		deTailLayout.topControl = showQuotaCmp;
		return cmpcontainer;
	}
	
	/**   
	 * @Description: 隐藏可执行混换算表格按钮部分
	 * @Return: Composite
	 */
	private Composite createHideQuotas(final Composite parent,final StackLayout deTailLayout){
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		cmpContainer.setLayout(layout);
		SelectionAdapter hideQuotaAdapter = buildHideQuotaAdapter(parent,deTailLayout);
		WidgetFactory.createButton(cmpContainer, "", SWT.UP|SWT.ARROW, null, hideQuotaAdapter);
		HLabel lblCaption = new HLabel(cmpContainer, SWT.NONE);
		lblCaption.setForeground(ResourceManager.getColor(0, 0, 255));
		lblCaption.setText("隐藏可执行砼换算定额");
		lblCaption.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Clicking the caption does the same as clicking the arrow button.
				hideSelectQuota(parent,deTailLayout);
			}
			
		});
		return cmpContainer;
	}
	
	/**   
	 * @Description: 显示可执行混凝土换算的定额
	 * @Return: Composite
	 */
	private Composite createShowquotas(final Composite detailParent,Composite parent,final StackLayout deTailLayout){
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		cmpContainer.setLayout(layout);
		WidgetFactory.createButton(cmpContainer, "", SWT.DOWN | SWT.ARROW, null,
				buildShowQuotaAdapter(detailParent,parent,deTailLayout));
		HLabel lblCaption = new HLabel(cmpContainer, SWT.NONE);
		lblCaption.setForeground(ResourceManager.getColor(0, 0, 255));
		lblCaption.setText("显示可执行砼换算定额");
		lblCaption.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				showSelectQuota(detailParent,parent,deTailLayout);
			}
			
		});
		return cmpContainer;
	}
	
	/**   
	 * @Description: 创建显示可执行混凝土换算的定额按钮点击事件
	 * @Return: SelectionAdapter
	 */
	private SelectionAdapter buildShowQuotaAdapter(final Composite detailParent,final Composite parent,final StackLayout deTailLayout){
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				showSelectQuota(detailParent,parent,deTailLayout);
			}
		};
	}
	
	/**   
	 * @Description: 构建隐藏定额列表点击事件
	 * @Return: SelectionAdapter
	 */
	private SelectionAdapter buildHideQuotaAdapter(final Composite parent,final StackLayout deTailLayout){
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				hideSelectQuota(parent,deTailLayout);
			}
		};
	}
	
	/**   
	 * @Description: 显示可执行砼换算定额列表并切换为隐藏按钮
	 * @Return: void
	 */
	private void showSelectQuota(final Composite detailParent,final Composite parent,final StackLayout deTailLayout){
		// A new grid is built each time it is shown; swapping hideQuotasCmp on top means show
		// cannot be reached again until hide has disposed that grid.
		doShowSelectQuota(detailParent);
		deTailLayout.topControl = hideQuotasCmp;
		parent.layout(true);
	}
	
	/**   
	 * @Description: 隐藏可执行砼换算定额列表并切换为显示按钮
	 * @Return: void
	 */
	private void hideSelectQuota(Composite parent,StackLayout deTailLayout){
		doHideSelectQuota();
		deTailLayout.topControl = showQuotaCmp;
		parent.layout();
	}
	
	/**   
	 * @Description: 隐藏可执行混凝土换算定额列表
	 * @Return: void
	 */
	private void doHideSelectQuota(){
		// The guard makes hide idempotent and applies the -300 only when a grid existed, keeping
		// growth and shrink paired.
		if(selQuotaCmp != null && !selQuotaCmp.isDisposed()){
			selQuotaCmp.dispose();
			selQuotaCmp = null;
			adjustBoundle(-300);
		}
	}
	
	/**   
	 * @Description: 显示可执行混凝土换算定额列表
	 * @Return: void
	 */
	private void doShowSelectQuota(Composite parent){
		selQuotaCmp = createSelectQuotaPart(parent);
		selQuotaCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Grows the shell by 300 pixels, the same amount doHideSelectQuota removes, for example
		// from the initial 180 height to 480.
		adjustBoundle(300);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null removes the standard button bar; the Adjust button in createTopPart calls
		// okPressed directly instead.
		return null;
	}
	
	/**   
	 * @Description: 控制Dialog大小
	 * @Return: void
	 */
	private void adjustBoundle(int adjNum){
		Rectangle bounds = getShell().getBounds();
		// Only the height changes; position and width are kept.
		getShell().setBounds(bounds.x, bounds.y, bounds.width, bounds.height + adjNum);
	}
	
	/**   
	 * @Description: 创建可执行混换算的定额列表
	 * @Return: Composite
	 */
	private Composite createSelectQuotaPart(Composite parent){
		Composite cmpcontainer = new HComposite(parent, SWT.NONE);
		cmpcontainer.setLayout(new GridLayout());
		quotaGridComposite = new BatchConcreteComposite(cmpcontainer);
		quotaGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The grid receives the same wrapper list built in the constructor.
		quotaGridComposite.setInput(selectQuotainputs);
		return cmpcontainer;
	}
	
	/**   
	 * @Description:  初始化需要处理的定额
	 * @Return: void
	 */
	private void genSelectGridInput(){
		// One wrapper per quota in list order; the initial tick state is whatever CheckCostItem
		// sets.
		for(Quota quota : quotas){
			CheckCostItem checkCostItem = new CheckCostItem(quota);
			selectQuotainputs.add(checkCostItem);
		}
	}
	
	/**   
	 * @Description: 获取选中的定额及其砼材料
	 * @Return: Tuples<Quota,List<Material>>
	 */
	public Tuples<Quota,List<Material>> getSelectionQuotaInfo(){
		Tuples<Quota,List<Material>> result = new Tuples<Quota,List<Material>>();
		// While a live grid exists its own selection is returned as is; otherwise the ticked
		// wrappers are used and their concrete materials fetched through ConcreteAdjustUtil, and
		// the result built above is only used on that path.
		if(quotaGridComposite != null && !quotaGridComposite.isDisposed()){
			return quotaGridComposite.getSelection();
		}
		for(CheckCostItem chkQuota : selectQuotainputs){
			if(!chkQuota.isCheck()){
				continue;
			}
			Quota quota = (Quota) chkQuota.getItem();
			List<Material> concreteMaterials = ConcreteAdjustUtil.getSimpleConcreteMaterial(quota);
			result.add(quota, concreteMaterials);
		}
		return result;
	}

	
	//设置新的砼类型参数map
	private HashMap<String, String> setNewCtypeMap(HashMap<String, String> ctypeMap){
		if(!StringUtil.isStringEmptyOrNull(cStrength)){
			ctypeMap.put("砼强度", cStrength);
		}
		if(!StringUtil.isStringEmptyOrNull(cStoneTyep)){
			ctypeMap.put("碎砾石", cStoneTyep);
		}
		if(!StringUtil.isStringEmptyOrNull(cDia)){
			ctypeMap.put("粒径", cDia);
		}
		return ctypeMap;
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void okPressed() {
		// Re-reads the combos so the fields match the current widgets even when okPressed is
		// reached without a fresh selection event.
		readUISetConcreteInfo();
		// With all three choices blank the dialog shows a message and stays open.
		if(isConcreteInfoEmpty()){
			DialogAssistant.openInfomation("请设置需要调整的砼规格。");
			return;
		}
		// The selection is captured before the runnable starts and passed in as a final local.
		final Tuples<Quota,List<Material>> selection = getSelectionQuotaInfo();
		// Final so the anonymous runnable can fill it; the runnable copies each failure tuple in
		// for use after run returns.
		final Tuples<Quota,List<Tuple<Material,String>>> unDealQuotas = new Tuples<Quota,List<Tuple<Material,String>>>();
		if(selection.isEmpty()){
			DialogAssistant.openInfomation("请选择需要执行砼换算的定额。");
			return;
		}
		ProgressDialog dialog = new ProgressDialog(getShell(), "批量砼换算");
		try {
			dialog.run( true, false, new IRunnableWithProgress() {
				
				@Override
				public void run( IProgressMonitor monitor )throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("正在执行批量砼换算……");
					// dealQuotaConcrete both executes the conversion commands and returns the
					// materials it could not convert.
					Tuples<Quota,List<Tuple<Material,String>>> dealQuotaConcrete = dealQuotaConcrete(selection);
					if(!dealQuotaConcrete.isEmpty()){
						Iterator<Tuple<Quota,List<Tuple<Material,String>>>> iterator = dealQuotaConcrete.iterator();
						while(iterator.hasNext()){
							Tuple<Quota,List<Tuple<Material,String>>> tuple = iterator.next();
							unDealQuotas.addTuple(tuple);
						}
					}
					monitor.done();
				}
			} );
		} catch ( InvocationTargetException e ) {
			// A failure inside the runnable shows a message and returns, leaving the dialog open.
			e.printStackTrace();
			DialogAssistant.openInfomation("执行批量砼换算失败。");
			return;
		} catch ( InterruptedException e ) {
			// An interruption is only printed; flow continues to the report and closes the dialog.
			e.printStackTrace();
		}
		// Any failed material, even when others converted, opens the result dialog instead of the
		// success notice; both paths then close this dialog.
		if(unDealQuotas.isEmpty()){
			Notifier.notify(getShell(),
					NotificationType.SUCCESS,
					"批量砼换算",
					"执行批量砼换算成功。");
		}else{
			new BatchConcreteResultDialog(getShell(),unDealQuotas).open();
		}
		super.okPressed();
	}

	/**   
	 * @Description: 砼信息是否为空
	 * @Return: boolean
	 */
	private boolean isConcreteInfoEmpty(){
		// True only when all three choices are blank; any one choice is enough to run a
		// conversion.
		if(StringUtil.isStringEmptyOrNull(cStoneTyep) 
				&& StringUtil.isStringEmptyOrNull(cStrength) 
				&& StringUtil.isStringEmptyOrNull(cDia)){
			return true;
		}
		return false;
	}
	
	/**   
	 * @Description: 读取Combo选择的砼信息
	 * @Return: void
	 */
	private void readUISetConcreteInfo(){
		// getComboValue already upper-cases and checks membership; the "C" prefix is then added if
		// missing and membership rechecked, so an item "C30" passes unchanged and any value not in
		// the list becomes "".
		cStrength = getComboValue(cmbCStrength);
		if(!StringUtil.isStringEmptyOrNull(cStrength)){
			cStrength = cStrength.toUpperCase();
			if(!cStrength.startsWith("C")){
				cStrength = "C"+cStrength;
			}
			if(cmbCStrength.indexOf(cStrength) < 0){
				cStrength = "";
			}
		}
		cStoneTyep = getComboValue(cmbStoneType);
		cDia = getComboValue(cmbCDia);
	}
	
	/**   
	 * @Description: 处理用户选择的需要混凝土换算的定额,执行混凝土换算
	 * @Return: Tuples<Quota, List<Tuple<Material, String>>> 未能处理的定额材料及原因
	 */
	@SuppressWarnings("rawtypes")
	private Tuples<Quota, List<Tuple<Material, String>>> dealQuotaConcrete(Tuples<Quota, List<Material>> quotaInfos){
		// Commands from every quota are collected first and run once at the end through
		// executeAsMacro under one name.
		List<QuotaConcreteAdjustCommand> commands = new ArrayList<QuotaConcreteAdjustCommand>();
		Tuples<Quota,List<Tuple<Material,String>>> result = new Tuples<Quota,List<Tuple<Material,String>>>();
		for (Iterator iterator = quotaInfos.iterator(); iterator.hasNext();) {
			Tuple<Quota, List<Material>> quotaInfo = (Tuple<Quota,List<Material>>)iterator.next();
			ConcreteAdjustDealer dealer = ConcreteAdjustDealer.getInstance();
			Quota quota = quotaInfo.left();
			List<Material> concreteMaterials = quotaInfo.right();
			// Quotas with no concrete materials are skipped and do not appear in the failure
			// result.
			if(CollectionUtil.isEmpty(concreteMaterials)){
				continue;
			}
			List<Tuple<Material,String>> unDealMate = new ArrayList<Tuple<Material,String>>();
			for(Material material : concreteMaterials){
				//判断是否为17类型的砼规格
				boolean is17Type = ConcreteAdjustUtil.is17Type(material.getCType());
				String newCtype = material.getCType();
				if(is17Type){
					//获取材料的砼强度
					String oldStre = ConcreteAdjustUtil.getConStrength(material.getCType());
					//获取材料的碎砾石粒径规格
					String oldSLS = ConcreteAdjustUtil.getSLS(material.getCType());
					//替换砼强度
					if(!StringUtil.isStringEmptyOrNull(oldStre) && !StringUtil.isStringEmptyOrNull(cStrength)){
						// replaceFirst treats oldStre as a regular expression and changes only its
						// first match, e.g. the old strength token becomes the chosen cStrength.
						newCtype = newCtype.replaceFirst(oldStre, cStrength);
					}
					//砼替换规则  S 或 L
					if(!StringUtil.isStringEmptyOrNull(oldSLS)){
					    String newSLS = null;
					    if(!StringUtil.isStringEmptyOrNull(cStoneTyep)){
					    	newSLS = "碎石".equals(cStoneTyep) ? "S" : "L";
					    }else{
					    	newSLS = oldSLS.substring(0, 1);
					    }
					    if(!StringUtil.isStringEmptyOrNull(cDia)){
					    	newSLS += cDia;
					    }else{
					    	newSLS += oldSLS.substring(1);
					    }
					    newCtype = newCtype.replaceFirst(oldSLS, newSLS);
					}
				}else{
					//按解析出的规格参数重新生成砼规格
					Tuple<String, HashMap<String, String>> ctypeTuple = dealer.pareseMateCtype(material.getCType());
					HashMap<String, String> ctypeMap = setNewCtypeMap(ctypeTuple.right());
					newCtype = dealer.genMateCType(ctypeTuple.left(), ctypeMap,CostItemUtil.isAutoSwitchSNZL());
				}
				//没有新生成的规格说明砼规格解析失败
				if(StringUtil.isStringEmptyOrNull(newCtype)){
					unDealMate.add(new Tuple<Material,String>(material,"砼规格无法解析"));
					continue;
				}
				//如果新生成的规格与原规格一致说明砼规格没调整
				if(newCtype.equals(material.getCType())){
					unDealMate.add(new Tuple<Material,String>(material,"砼规格未修改"));
				continue;
				}
				// searchMateByCtype returns null for no match, which isEmpty treats as empty.
				List<MaterialDataModel> newMateModels = searchMateByCtype(newCtype);
				if(CollectionUtil.isEmpty(newMateModels)){
					unDealMate.add(new Tuple<Material,String>(material, "材料库中未找到指定类型的砼材料"));
					continue;
				}
				MaterialDataModel newMateModel = null;
				//需要判断所有符合新生成砼的砼材料的有无价信息，优先取有价的
				newMateModel = getHavePriceMaterial(quota,newMateModels);
				// The new quota name is built from the concrete description taken from the quota
				// name plus the new type string.
				String preQName = ConcreteAdjustUtil.getQuotaNewConDescription(ConcreteAdjustUtil.getQuotaConDescription(quota.getName()), newCtype);
				// Replacement expression of the form "[old code]|[new number]", swapping the
				// quota's material for the found library material.
				String adjExpr = "[" + material.getCode()+"]|["+newMateModel.getNumber()+"]";
				//判断是否为预拌同配比砂浆
				boolean isTPBSJ = material.getCType().contains("预拌同配比砂浆");
				String conStrength = ConcreteAdjustUtil.getConStrength(newMateModel.getCtype());
				String snAdjustStr = null;
				// The mortar adjustment string is only built for 17-type materials that are not
				// pre-mixed same-ratio mortar and whose new material yields a strength.
				if(is17Type && !isTPBSJ && !StringUtil.isStringEmptyOrNull(conStrength)){
					snAdjustStr = ConcreteAdjustUtil.genAutoMatchSNAjustStr(ConcreteAdjustUtil.getConcreteMaterials(quota),conStrength);
				}
				
				if(StringUtil.isStringEmptyOrNull(snAdjustStr)){
					commands.add(new QuotaConcreteAdjustCommand(quota, preQName, adjExpr));
				}else{
					// The main command is always added; a non-empty mortar string adds a second
					// command with a null name after it for the same quota.
					commands.add(new QuotaConcreteAdjustCommand(quota, preQName, adjExpr));
					commands.add(new QuotaConcreteAdjustCommand(quota, null, snAdjustStr));
				}
			}
			// Only quotas with failures are recorded, and only their failing materials, so a
			// partly converted quota lists just the materials left over.
			if(!CollectionUtil.isEmpty(unDealMate)){
				result.add(quota, unDealMate);
			}
		}
		// Nothing is executed when no material produced a command.
		if(!CollectionUtil.isEmpty(commands)){
			executeAsMacro("批量砼换算", commands.toArray(new UndoableCommand[0]));
		}
		return result;
	}
	
	/**   
	 * @Description: 优先取有价格的材料，都无价格时取第一个
	 * @Return: MaterialDataModel
	 */
	private MaterialDataModel getHavePriceMaterial(Quota quota,List<MaterialDataModel> newMateModels){
		// A single candidate is returned without looking up any price.
		if(newMateModels.size() == 1){
			return newMateModels.get(0);
		}
		// Returns the first candidate, in list order, whose price is non-zero; if every price is
		// zero the first candidate is used.
		for(MaterialDataModel material : newMateModels){
			double matePrice = getMatePrice(quota, material);
			if(!NumberUtil.doubleIsZero(matePrice)){
				return material;
			}
		}
		return newMateModels.get(0);
	}
	
	/**   
	 * @Description: 获取材料价格，所属单位工程有查询价格时优先使用
	 * @Return: double
	 */
	private double getMatePrice(Quota quota,MaterialDataModel material){
		// A unit project's queried price overrides the library price; with no owning unit project,
		// or a null query result, the library price stays.
		UnitProject unitProject = quota.getOwnerByClass(UnitProject.class);
		String mateCode = material.getNumber();
		double price = material.getPrice();
		if(unitProject != null){
			Double monPrice = ConcreteAssistant.queryMonPrice(mateCode, unitProject);
			price = monPrice == null ? price : monPrice.doubleValue();
		}
		return price;
	}
	
	/**   
	 * @Description: 根据砼规格获取混凝土材料
	 * @Return: List<MaterialDataModel>
	 */
	private List<MaterialDataModel> searchMateByCtype(String cType){
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		// Looks up library materials with this exact type string in the scope given by
		// MateDestUtil.current.
		List<MaterialDataModel> materialDataModels = materialService.getMaterialByCType(cType,MateDestUtil.current('S'));
		// Empty results are turned into null; callers test with isEmpty, which covers both.
		if(CollectionUtil.isEmpty(materialDataModels)){
			return null;
		}
		return materialDataModels;
	}
	
	/**   
	 * @Description: 获取Combo显示文本
	 * @Return: String
	 */
	private String getComboValue(Combo cmb){
		// The text is upper-cased and accepted only if it matches a combo item exactly; otherwise
		// "" is returned.
		String text = cmb.getText();
		if(!StringUtil.isStringEmptyOrNull(text)){
			text = text.toUpperCase();
			if (cmb.indexOf(text) >= 0) {
				return text;
			}
		}
		return "";
	}
	
	/**   
	 * @Description: 创建混凝土信息选择区域
	 * @Return: Composite
	 */
	private Composite createTopPart(Composite parent){
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		// Four columns: the caption spans all four, then strength, stone type, size and the Adjust
		// button share one row.
		cmpcontainer.setLayout(new GridLayout(4, false));

		Composite cmpTitle = createCaptionPart(cmpcontainer, "砼规格");
		cmpTitle.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,4,1));
		
		createConcreteStrengthPart(cmpcontainer);
		
		createStoneTypePart(cmpcontainer);
		
		createDiaPart(cmpcontainer);
		
		// Calls okPressed directly, standing in for the removed button bar.
		btnAdjust = WidgetFactory.createButton(cmpcontainer, "换算(&A)" ,  new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		});
		btnAdjust.setImage(ShareIcons.getIcons("编辑.png"));
		// Disabled until a combo selection makes at least one choice non-empty.
		btnAdjust.setEnabled(false);
		return cmpcontainer;
	}
	
	/**   
	 * @Description: 创建碎砾石选择区域
	 * @Return: Composite
	 */
	private Composite createStoneTypePart(Composite parent){
		Composite cmpContainer =new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 20;
		layout.numColumns = 2;
		cmpContainer.setLayout(layout);
		HLabel hLabel = new HLabel(cmpContainer, SWT.NONE);
		hLabel.setText("碎砾石：");
		hLabel.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		// Fixed options: blank to keep the existing stone letter, crushed stone, or gravel.
		cmbStoneType = WidgetFactory.createCombo(cmpContainer, new String[]{"","碎石","砾石"}, null, SWT.READ_ONLY);
		GridData layoutData = new GridData(50, SWT.DEFAULT);
		cmbStoneType.setLayoutData(layoutData);
		buildComboEvent(cmbStoneType);
		return cmpContainer;
	}
	
	/**   
	 * @Description: 创建combo选项事件
	 * @Return: void
	 */
	private void buildComboEvent(Combo cmb){
		cmb.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every selection re-reads all three combos and recomputes whether Adjust is
				// enabled.
				readUISetConcreteInfo();
				btnAdjust.setEnabled(!isConcreteInfoEmpty());
			}
		});
	}
	
	/**   
	 * @Description: 创建混凝土强度选择区域
	 * @Return: Composite
	 */
	private Composite createConcreteStrengthPart(Composite parent){
		Composite cmpContainer =new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 5;
		layout.numColumns = 2;
		cmpContainer.setLayout(layout);
		HLabel hLabel = new HLabel(cmpContainer, SWT.NONE);
		hLabel.setText("砼强度：");
		hLabel.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		List<String> optItems = ConcreteAdjustDealer.getConcreteOptItems("砼强度");
		// A blank item is inserted first so the user can keep the existing strength; the list
		// returned by getConcreteOptItems must be mutable for this add.
		optItems.add(0, "");
		cmbCStrength = WidgetFactory.createCombo(cmpContainer, optItems.toArray(new String[]{}), null, SWT.READ_ONLY);
		GridData layoutData = new GridData(50, SWT.DEFAULT);
		cmbCStrength.setLayoutData(layoutData);
		buildComboEvent(cmbCStrength);
		return cmpContainer;
	}

	/**   
	 * @Description: 创建碎砾石粒径选择区域
	 * @Return: Composite
	 */
	private Composite createDiaPart(Composite parent){
		Composite cmpContainer =new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 20;
		layout.numColumns= 2;
		cmpContainer.setLayout(layout);
		HLabel hLabel = new HLabel(cmpContainer, SWT.NONE);
		hLabel.setText("粒径：");
		hLabel.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		List<String> optItems = ConcreteAdjustDealer.getConcreteOptItems("粒径");
		// Same blank-first rule as the strength combo, so a blank size keeps each material's
		// existing size.
		optItems.add(0, "");
		cmbCDia = WidgetFactory.createCombo(cmpContainer, optItems.toArray(new String[]{}), null, SWT.READ_ONLY);
		GridData layoutData = new GridData(50, SWT.DEFAULT);
		cmbCDia.setLayoutData(layoutData);
		buildComboEvent(cmbCDia);
		return cmpContainer;
	}
	
	/**   
	 * @Description: 创建标题区域
	 * @Return: Composite
	 */
	private Composite createCaptionPart(Composite parent, String caption) {
		Composite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));
		new HLabel(cmpContainer, SWT.NONE).setText(caption);
		new HLabel(cmpContainer, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return cmpContainer;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureShell(Shell newShell) {
		// The title is set before the superclass configures the shell.
		newShell.setText("批量砼换算");
		super.configureShell(newShell);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Point getInitialSize() {
		// Initial size fits the collapsed dialog; showing the grid adds 300 to the height.
		return new Point(535, 180);
	}

}
