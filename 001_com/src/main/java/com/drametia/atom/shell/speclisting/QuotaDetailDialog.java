/*
 * Shows one quota at a time in a single shared dialog that hides instead of closing. The top area
 * holds name, code, unit, quantity and price fields above an adjustment list and its operator
 * panel, and the bottom area holds content and fee tabs. getInstance builds the dialog once and
 * later calls only retarget it. closeDialog is the only path that disposes it and drops the shared
 * instance. setQuota pushes the current quota into the fields, the operator panel and every
 * registered observer panel, and rebuilds the list that drives the previous/next buttons. Name,
 * unit and quantity edits are committed on focus loss through undoable commands, after which the
 * attached listing's convert observers are refreshed.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TransToQtyUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.command.quota.ModifyQuotaNameCommand;
import com.drametia.atom.shell.command.speclisting.ModifyCalcUnitCommand;
import com.drametia.atom.shell.command.speclisting.QtyExpressionQuotaCommand;
import com.drametia.atom.shell.command.speclisting.SyncQuotaNameToSysMateCommand;
import com.drametia.atom.shell.speclisting.observable.QuotaDetailObservers;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.shell.util.speclisting.ApplyAdjToSameQuotaAction;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 定额明细
 * 
 *
 */
public class QuotaDetailDialog extends CommonDialog{
	
	/**
	 * Shared dialog; null until getInstance first runs and again after closeDialog.
	 */
	private static QuotaDetailDialog instance;
	
	/**
	 * 编码
	 */
	private Text txtCode;
	/**
	 * 名称
	 */
	private Text txtName;
	/**
	 * 单位
	 */
	private Text txtUnit;
	/**
	 * 总工程量
	 */
	private Text txtQty;
	/**
	 * 单价
	 */
	private Text txtPrice;
	
	/**
	 * 上一个定额
	 */
	private Button btnLastQuota;
	
	/**
	 * 下一个定额
	 */
	private Button btnNextQuota;
	
	/**
	 * 费用组成表
	 */
	private FeeDetailComposite flatCostTabComposite;
	
	/**
	 * 含量表
	 */
	private ContentDetailComposite contentTableComposite;
	
	/**
	 * 换算项目列表
	 */
	private AdjustDetailComposite adjustListComposite;
	
	/**
	 * 换算操作面板
	 */
	private AdjustDetailOpratorComposite opratorComposite;

	/**当前定额*/
	private Quota quota;

	/**
	 * 定额表
	 */
	private GrpListingComposite observerContainerControl;
	
	/**
	 * Filled while the panels are built; setQuota and refreshData fan out through it, so a panel
	 * not registered here never sees quota changes.
	 */
	private QuotaDetailObservers observers;
	
	/**
	 * Ordered sibling quotas for previous/next navigation, taken from the attached listing's cost
	 * item.
	 */
	private List<Quota> quotas;
	
	/**
	 * Cleared by close and set by open; while false, setQuota returns at once, including when
	 * called from getInstance or updateQuota.
	 */
	private boolean isOpen = true;
	
	/**
	 * Horizontal start position; zero leaves placement to the default in getInitialLocation.
	 */
	private int x = 0;
		

	/**
	 * 获取实例
	 * @return
	 */
	public static QuotaDetailDialog getInstance(Quota quota){
		// The dialog is created only on the first call, parented to whichever shell is active at
		// that moment.
		if(instance == null){
			Shell shell =ShellUtils.getActiveShell();
			instance = new QuotaDetailDialog(shell,quota);
		}
		// The field is set even when the widgets are not refreshed, so a later open() shows this
		// quota; while the shell is visible only the field changes here.
		instance.quota = quota;
		if(instance.getShell() != null && !instance.getShell().isVisible()){
			instance.setQuota(quota);
		}
		return instance;
	}
	
	/**
	 * Disposes through realClose, bypassing the hide-only close override, then clears the instance
	 * so the next getInstance builds a fresh dialog.
	 */
	public static void closeDialog(){
		if(instance != null){
			instance.realClose();
		}
		instance = null;
	}
	
	/**
	 * Never creates the dialog; does nothing until it exists and has a shell.
	 */
	public static void updateQuota(Quota quota) {
		if(instance == null){
			return;
		}
		if(instance.getShell() != null){
			instance.setQuota(quota);
		}
	}
	
	/**
	 * 点击关闭按钮时，不进行关闭，仅隐藏，单例模式。
	 */
	 @Override
	protected void cancelPressed() {
		// Hides rather than disposes, so widgets and their state survive until the next open.
		if(getShell() != null){
			getShell().setVisible(false);
		}
		// Hands focus back to the listing's current grid, then detaches the listing, so later
		// edits stop refreshing it until setObserverContainerControl is called again; both steps
		// are skipped if that grid is missing or disposed.
		if(observerContainerControl != null){
			Composite composite = observerContainerControl.getListingGridComposite().getCurrentComposite();
			if(composite != null && !composite.isDisposed()){
				composite.setFocus();
				observerContainerControl = null;
			}
		}
		 
	}
	 
	 /**
	  * Also reached from the shell's own close button, since the button bar is suppressed; it
	  * always reports success while the shell stays alive.
	  */
	 @Override
	 public boolean close(){
		 this.cancelPressed();
		 isOpen = false;
		 return true;
	 }
	 
	 /**
	  * The only route to the disposing close inherited from the superclass.
	  */
	 private boolean realClose(){
		 return super.close();
	 }
	
	/**
	* 构造方法
	*/
	public QuotaDetailDialog(Shell parentShell,Quota quota) {
		// This style omits APPLICATION_MODAL, so the dialog is modeless and open() takes its
		// registerEvent branch.
		super(parentShell);
		setShellStyle(SWT.MAX | SWT.RESIZE | SWT.BORDER | SWT.TITLE | SWT.CLOSE);
		this.quota = quota;
		// Must exist before createDialogArea, because the panel builders register into it.
		observers = new QuotaDetailObservers();
	}

	/**
	 * 创建对话框区域
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		container.setLayout(gridLayout);
		
		HSimpleSashForm sash = new HSimpleSashForm(container, SWT.DOWN | SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createTopPart(sash);
		createBottomPart(sash);

		// Weights are set after both children exist, one per child: 70 for the header and adjust
		// area, 30 for the tabs.
		sash.setWeights(new int[] {70, 30});
		return container;
	}
	
	/**
	 * 创建底部表格
	 * @param sash
	 */
	private void createBottomPart(HSimpleSashForm sash) {
		CTabFolder folder = new CTabFolder(sash, SWT.FLAT | SWT.BORDER);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		folder.setLayout(gridLayout);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		folder.setSimple(false);
		
		// Content tab is built first, so selection index 0 shows it.
		createContentTabItem(folder);
		createFeeTabItem(folder);
		
		folder.addSelectionListener(buildFolderListener());
		folder.setSelection(0);
	}
	
	private SelectionListener buildFolderListener() {
		return new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		};
	}
	
	/**
	 * 创建定额费用组成标签页
	 * @param folder
	 */
	private void createFeeTabItem(CTabFolder folder) {
		CTabItem quotaFeeTabItem = new CTabItem(folder, SWT.NONE);
		quotaFeeTabItem.setText("费用组成表");

		// Built from a named scheme file and registered so it receives quota updates.
		flatCostTabComposite = new FeeDetailComposite(folder, "feeDetailScheme.xml", SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		flatCostTabComposite.setLayoutData(gridData);
		quotaFeeTabItem.setControl(flatCostTabComposite);
		flatCostTabComposite.setObserverContainer(this);
		observers.registObserver(flatCostTabComposite);
	}

	/**
	 * 创建人材机标签页
	 * @param folder
	 */
	private void createContentTabItem(CTabFolder folder) {
		CTabItem quotaContentTabItem = new CTabItem(folder, SWT.NONE);
		quotaContentTabItem.setText("定额含量");
		
		contentTableComposite = new ContentDetailComposite(folder,SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		contentTableComposite.setLayoutData(gridData);
		quotaContentTabItem.setControl(contentTableComposite);
		contentTableComposite.setObserverContainer(this);
		observers.registObserver(contentTableComposite);
	}

	/**
	 * 创建顶部
	 * @param sash
	 */
	private void createTopPart(HSimpleSashForm sash) {
		Composite composite = new HComposite(sash, SWT.NONE);
		
		GridLayout layout = LayOutUtil.createFillGridLayout();
		composite.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		// Header sits above the adjustment area, which takes the remaining height.
		createDetailPart(composite);
		createAdjustPart(composite);
	}

	/*
	 * 创建换算部分
	 */
	private void createAdjustPart(Composite parent) {
		HSimpleSashForm sash = new HSimpleSashForm(parent, SWT.LEFT | SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The left list must be built first, because building the right part links the list to the
		// operator panel.
		createAdjustLeftPart(sash);
		createAdjustRightPart(sash);
		// Left list gets about a third of the width, the operator panel the rest.
		sash.setWeights(new int[] {34,66});
		
	}
	
	/*
	 * 换算右边
	 */
	private void createAdjustRightPart(Composite parent) {
		opratorComposite = new AdjustDetailOpratorComposite(parent, SWT.NONE);
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		opratorComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		opratorComposite.setLayoutData(gridData);

		opratorComposite.setObserverContainer(this);
		// Links the list to the operator panel; the operator panel is not registered as an
		// observer and gets its quota directly in setQuota.
		adjustListComposite.setRelativeComposite(opratorComposite);
	}

	/*
	 * 树表格创建
	 */
	private void createAdjustLeftPart(Composite composite) {
		adjustListComposite = new AdjustDetailComposite(composite, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		adjustListComposite.setLayoutData(gridData);
		adjustListComposite.setObserverContainer(this);
		// Registered so setQuota and refreshData reach the adjustment list.
		observers.registObserver(adjustListComposite);
		
	}

	/*
	 * 创建定额明细信息
	 */
	private void createDetailPart(Composite parent) {
		// Two-column grid: the name field and navigation buttons form the first row, and four
		// label-field pairs in eight columns plus the apply button form the second.
		Composite composite = new HComposite(parent, SWT.NONE);
		
		GridLayout gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		
		Composite container = new HComposite(composite, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.horizontalSpacing = 5;
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		
		createLabel(container, "名称");
		txtName = new HText(container, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		txtName.setLayoutData(gridData);
		addListener2Name(txtName);
		
		container = new HComposite(composite, SWT.NONE);
		gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.horizontalSpacing = 5;
		gridLayout.numColumns = 2;
		gridLayout.marginLeft = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));		
		
		// The boolean tells switchQuota the direction: true steps to the previous quota, false to
		// the next.
		btnLastQuota = WidgetFactory.createButton(container, "上一条", ShareIcons.getIcons("上一个.png"), buildSelectQuotasListener(true));
		btnNextQuota = WidgetFactory.createButton(container, "下一条", ShareIcons.getIcons("下一个.png"), buildSelectQuotasListener(false));
		
		container = new HComposite(composite, SWT.NONE);
		gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.horizontalSpacing = 5;
		gridLayout.numColumns = 8;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		

		createLabel(container, "编码");
		txtCode = new HText(container, SWT.BORDER);
		// Initial values below read the quota passed at construction, so that quota must be
		// non-null when the dialog area is created.
		txtCode.setEditable(false);
		txtCode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtCode.setText(StringUtil.getStringWhetherNull(quota.getDispCode()));

		createLabel(container, "单位");
		txtUnit = new HText(container, SWT.BORDER);
		// Fixed widths keep unit, quantity and price narrow while the code field stretches.
		txtUnit.setLayoutData(new GridData(65, SWT.DEFAULT));
		addListerner2Unit(txtUnit);
		txtUnit.setText(StringUtil.getStringWhetherNull(quota.getCalcUnit()));	
		
		createLabel(container, "工程量");
		txtQty = new HText(container, SWT.RIGHT | SWT.BORDER);
		txtQty.setLayoutData(new GridData(75, SWT.DEFAULT));
		addListerner2Qty(txtQty);
		txtQty.setText(StringUtil.formatDoubleValue(quota.getQty()));
		
		createLabel(container, "单价");
		txtPrice = new HText(container, SWT.RIGHT | SWT.BORDER);
		// Price is shown only; there is no edit path for it.
		txtPrice.setEditable(false);
		txtPrice.setLayoutData(new GridData(65, SWT.DEFAULT));
		txtPrice.setText(StringUtil.formatDoubleValue(quota.getPrice()));
		
		container = new HComposite(composite, SWT.NONE);
		gridLayout = LayOutUtil.createFillGridLayout();
		gridLayout.marginLeft = 5;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));		

		HButton btn = WidgetFactory.createButton(container, " 应用换算到相同定额", ShareIcons.getIcons("应用换算.png"), buildAdjToSameQuota());
		btn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
	}
	
	
	private SelectionListener buildAdjToSameQuota() {
		return new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyAdjToSameQuota();
			}
		};
	}

	/**
	 * 应用换算到相同定额
	 */
	private void applyAdjToSameQuota() {
		// Needs an attached listing; the action receives the listing's shell and cost item plus a
		// list holding the current quota, or an empty list if there is none.
		if(observerContainerControl != null){
			List<Quota> quotas = new ArrayList<Quota>();
			if(quota != null){
				quotas.add(quota);
			}
			new ApplyAdjToSameQuotaAction().applyAdj(observerContainerControl.getShell(), quotas, observerContainerControl.getCostItem());
		}
		if(observerContainerControl != null){
			observerContainerControl.getQuotaConvertObservers().updateObservers();
		}
	}

	/**
	 * 添加定额工程量监听
	 * @param txt
	 */
	private void addListerner2Qty(final Text txt) {
		// Quantity is committed when the field loses focus, not on each keystroke.
		txt.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				modifyQty(txt);
			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
		txt.addKeyListener(new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
				char character = e.character;
			}
		});
		
	}

	/**
	 * 修改定额工程量
	 * @param txt
	 */
	private void modifyQty(Text txt) {
		if(quota == null){
			return;
		}
		// Blank input is ignored rather than treated as zero.
		String value = txt.getText().trim();
		if(StringUtil.isStringEmptyOrNull(value)){
			return;
		}
		// Matching either the stored expression or the formatted value means nothing changed; for
		// example, leaving a field still showing the formatted 12.5 issues no command.
		if(value.equals(quota.getQtyExprStr()) || value.equals(StringUtil.formatDoubleValue(quota.getQty()))){
			return;
		}
		if(!new ModifyMaterialHandler().isExpok(value)){
			return;//不合法
		}
		String message = getMessage(quota);
		if(!StringUtil.isStringEmptyOrNull(message)){
			// Any answer other than 0 aborts before the quota is touched.
			if(DialogAssistant.openQuestion(message) != 0){
				return;
			}
		}
		// The unlink is applied directly to the quota, outside the undoable command executed
		// below.
		quota.unlinkCalc(); //脱离关联
		
		// Turns the entered total into a quantity expression; an empty result abandons the edit.
		value = TransToQtyUtil.transToTotalQtyExprExcludeRadio(quota, value);
		if(StringUtil.isStringEmptyOrNull(value)){
			return;
		}
	
		this.execute(new QtyExpressionQuotaCommand(quota,value));
		if(observerContainerControl != null){
			observerContainerControl.getQuotaConvertObservers().updateObservers();
		}
	}

	/**
	 * 获取断开关联提示
	 * @param quota2
	 * @return
	 */
	private String getMessage(Quota quota2) {
		// Joins up to two reasons; with auto-sum on and a linked quantity item the prompt reads
		// 修改定额工程量将取消自动汇总和断开与算量关联，是否继续？. The formula reason is checked only when no linked item
		// exists, and null means no prompt.
		String message = "修改定额工程量将";
		List<String> mges = new ArrayList<String>();
		if(quota.isAutoSum()){
			mges.add("取消自动汇总");
		}
		if(quota.hasRefQtyItem()){
			mges.add("断开与算量关联");
		}else if(quota.getFormula().hasManyEditableExprs()){
			mges.add("清空原有的计算式");
		}
		if(CollectionUtil.isEmpty(mges)){
			return null;
		}
		String join = StringUtil.join(mges, "和");
		message += join + "，是否继续？";
		return message;
	}

	/**
	 * 在换算详情中，修改单位名称
	 * @param txt
	 */
	private void addListerner2Unit(final Text txt) {
		// Unit is committed on focus loss, like quantity.
		txt.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				modifyUnit(txt);
			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
		txt.addKeyListener(new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
				char character = e.character;
			}
		});
		
	}

	/**
	 * 修改单位名称
	 * @param txt
	 */
	protected void modifyUnit(Text txt) {
		if(quota == null){
			return;
		}
		String value = txt.getText().trim();
		// Unlike quantity, an empty unit is accepted as a change.
		if(StringUtil.sameStr(value, quota.getCalcUnit())){
			return;
		}
		ModifyCalcUnitCommand command = new ModifyCalcUnitCommand();
		// The command is told which property to change by the name calcUnit.
		command.initialize(quota, "calcUnit", txt.getText().trim());
		execute(command);
		if(observerContainerControl != null){
			observerContainerControl.getQuotaConvertObservers().updateObservers();
		}
	}

	/*
	 * 监听定额名称
	 */
	private void addListener2Name(final Text txt) {
		// Name is committed on focus loss.
		txt.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				modifyName(txt);
			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
		txt.addKeyListener(new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
				char character = e.character;
			}
		});
		
	}

	
	/**
	 * 修改名字
	 */
	private void modifyName(Text txt) {
		if(quota == null){
			return;
		}
		if(StringUtil.sameStr(txt.getText(),quota.getName())){
			return;
		}
		IBaseItem baseItem = quota.getRoot();
		// When the project locks quota names, the edit is dropped and the field keeps its text.
		if(baseItem != null && ((Project)baseItem).isQuotaNameLock()){
			return;
		}
		// The rename and any material sync commands run as one macro, so a single undo reverts
		// them all.
		List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
		commands.add(new ModifyQuotaNameCommand(quota, txt.getText().trim()));
		setQuotaName(quota,txt.getText().trim(),commands);
		executeAsMacro("修改定额名称",commands);
		if(observerContainerControl != null){
			observerContainerControl.getQuotaConvertObservers().updateObservers();
		}
	}

	private void executeAsMacro(String description, List<UndoableCommand> commands) {
		// An empty list issues no macro.
		if(CollectionUtil.isEmpty(commands)){
			return;
		}
		CommandHistoryManager.getInstance().executeAsMacro(description, CollectionUtil.toArray(commands, UndoableCommand.class));
	}
	
	/**
	 * 修改项目名称，同步到标准材料
	 * @param element
	 * @param value
	 * @param commands
	 */
	private void setQuotaName(Object element, Object value,List<UndoableCommand> commands) {
		// Runs before the macro executes, so quota.getName() still returns the old name here.
		if(!(element instanceof Quota)){
			return;
		}
		Quota quota = (Quota) element;
		if(StringUtil.sameStr((String)value, quota.getName())){
			return;
		}
		List<Content> contents = quota.<Content>getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)){
			return;
		}
		List<Content> zcLists = new ArrayList<Content>();
		List<Content> sbLists = new ArrayList<Content>();
		boolean renameZC = CostItemUtil.isRenameZC();
		boolean renameSB = CostItemUtil.isRenameSB();
		// Contents without a material are skipped; type Z is collected only when main-material
		// renaming is enabled, SB only when equipment renaming is.
		for(Content content : contents){
			Material material = content.getMaterial();
			if(material == null){
				continue;
			}
			String rcjType = material.getRCJType();
			if("Z".equals(rcjType) && renameZC){
				zcLists.add(content);
			}else if("SB".equals(rcjType) && renameSB){
				sbLists.add(content);
			}
		}
		// Each group is handled separately, so cancelling the choice for one group still lets the
		// other group and the rename go ahead.
		dealRenameMate(zcLists,quota,value,commands);
		dealRenameMate(sbLists,quota,value,commands);
	}

	private void dealRenameMate(List<Content> zcLists, Quota quota, Object value,List<UndoableCommand> commands) {
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		if(CollectionUtil.isEmpty(zcLists)){
			return;
		}
		List<Content> selects = null;
		// A single candidate is used directly; several candidates ask the user to choose, and
		// cancelling adds no sync command for that group.
		if(zcLists.size() == 1){
			selects = zcLists;
		}else{
			SelectZCConcentDialog concentDialog = new SelectZCConcentDialog(ShellUtils.getActiveShell(),quota);
			concentDialog.setQuotaName((String) value);
			concentDialog.setZcContent(zcLists);
			if(concentDialog.open() != Window.OK){
				return;
			}
			selects = concentDialog.getSelectData();
		}
		Content contentNew = selects.get(0);
		// Only the first selected content gets a sync command, addressed by its index among the
		// quota's children.
		commands.add(new SyncQuotaNameToSysMateCommand(quota,quota.indexOf(contentNew), (String) value));
		// Recalculates the active project as soon as a sync command is queued, before the macro
		// runs.
		project.calc();
	}

	private KeyListener buildSumDigistInputKeyAdapter() {
		return new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
				//举出数字，小数点，负号以外的字符
				EventUtil.inputDigit(e);
			}
		};
	}
	
	private HLabel createLabel(Composite composite,String text) {
		HLabel lbl = new HLabel(composite, SWT.NONE);
		lbl.setText(text);
		return lbl;
	}
	
	/*
	 * 屏蔽下方按钮
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null removes the OK/Cancel bar.
		return null;
	}

	/**
	 * 设置初始大小
	 */
	@Override
	protected Point getInitialSize() {
		// Initial size is 700 by 560 pixels.
		return new Point(700,560);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("定额子目明细");
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		if(!isOpen){
			return;
		}
		// Set before the widgets and panels read it.
		this.quota = quota;//先给值，避免空指针
		setQuotaDetail();
		opratorComposite.setQuota(quota);
		observers.updateObservers(quota);
		// The navigation list is rebuilt only with a listing attached: a Caption supplies its
		// related quotas, any other cost item its direct Quota children; otherwise the previous
		// list stays.
		if(observerContainerControl != null){
			CostItem costItem = observerContainerControl.getCostItem();
			if(costItem instanceof Caption){
				Caption cp = (Caption) costItem;
				quotas = cp.getRelatedQuotaChildren();
			}else{
				quotas = costItem.getChildrenByClass(Quota.class);
			}
		}
		setQuotaBtnEnable();
	}
	
	private void setQuotaDetail() {
		// A null quota blanks every header field.
		if(quota == null){
			txtCode.setText("");
			txtName.setText("");
			txtUnit.setText("");
			txtQty.setText("");
			txtPrice.setText("");
		}else{
			txtCode.setText(StringUtil.getStringWhetherNull(quota.getCode()));
			txtName.setText(StringUtil.getStringWhetherNull(quota.getName()));
			txtUnit.setText(StringUtil.getStringWhetherNull(quota.getCalcUnit()));
			txtQty.setText(StringUtil.formatDoubleValue(quota.getQty()));
			txtPrice.setText(StringUtil.formatDoubleValue(quota.getPrice()));
		}
	}

	public GrpListingComposite getObserverContainerControl() {
		return observerContainerControl;
	}



	public void setObserverContainerControl(GrpListingComposite observerContainerControl) {
		this.observerContainerControl = observerContainerControl;
		// The list is filled only when it is empty, so attaching a different listing keeps the old
		// list until setQuota rebuilds it.
		if(observerContainerControl != null && CollectionUtil.isEmpty(quotas)){
			CostItem costItem = observerContainerControl.getCostItem();
			if(costItem instanceof Caption){
				Caption cp = (Caption) costItem;
				quotas = cp.getRelatedQuotaChildren();
			}else{
				quotas = costItem.getChildrenByClass(Quota.class);
			}
		}
		setQuotaBtnEnable();
	}

	public void refreshComposite() {
		if(observerContainerControl != null){
			observerContainerControl.getQuotaConvertObservers().updateObservers();
		}
	}

	/**
	 * 刷新数据，仅刷新表格，不更改内容
	 */
	public static void refreshData() {
		// Redraws the header and panels from the current objects without changing the quota or the
		// navigation list.
		if(instance == null){
			return;
		}
		if(instance.getShell() != null){
			instance.setQuotaDetail();
			instance.observers.refreshData();
		}
	}

	/**
	 * 设置含量
	 * @param content
	 */
	public void setContent(Content content) {
		// Forwards to the operator panel only; the observer panels are not told.
		opratorComposite.setContent(content);
	}
	
	private SelectionListener buildSelectQuotasListener(final boolean isLast) {
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				switchQuota(isLast);
			}
			
		};
	}

	protected void switchQuota(boolean isLast) {
		if(CollectionUtil.isEmpty(quotas)){
			return;
		}
		// Steps one position in the list; the buttons are disabled at either end, so the index
		// stays in range only while that holds.
		int curIndex = quotas.indexOf(quota);
		if(isLast){
			curIndex--;
		}else{
			curIndex++;
		}
		// This method does not assign the quota; it highlights the neighbour in the listing, and
		// the buttons are then recomputed against the unchanged quota field.
		Locator.hightlightItem(quotas.get(curIndex),observerContainerControl);
		setQuotaBtnEnable();
		
	}

	private void setQuotaBtnEnable() {
		if(btnLastQuota == null || btnNextQuota == null){
			return;
		}
		// Both buttons are disabled when there is no list or the current quota is not in it.
		if(CollectionUtil.isEmpty(quotas) || !quotas.contains(quota)){
			btnLastQuota.setEnabled(false);
			btnNextQuota.setEnabled(false);
			return;
		}
		int curIndex = quotas.indexOf(quota);
		// With three quotas, index 0 enables only next, index 2 only previous, index 1 both.
		btnLastQuota.setEnabled(curIndex > 0);
		btnNextQuota.setEnabled(curIndex < quotas.size() - 1);
	}
	
	/**
	 * 打开窗口并刷新当前定额明细
	 */
	@Override
	public int open(){
		// With this dialog's style the check holds, so events are registered before showing.
		if((this.getShellStyle() & (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)) != (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)){
			registerEvent();
		}
		Shell shell = this.getShell();
		// A hidden shell is reused; a new one is created only when none exists or it was disposed.
		if (shell == null || shell.isDisposed()) {
			shell = null;
			create();
			shell = getShell();
		}
		constrainShellSize();
		shell.open();
		// Must be set before setQuota, which returns early while the flag is false.
		isOpen = true;
		setQuota(quota);
		Display display = shell.getDisplay();
		// Hiding does not end this loop; it exits only once the shell is disposed, as through
		// closeDialog.
		while (shell != null && !shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		if (!display.isDisposed()) {
			display.update();
		}
		return getReturnCode();
	}

	/**
	 * Set before the shell is created, because getInitialLocation runs only then.
	 */
	public void setX(int x) {
		this.x = x;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// A nonzero x keeps the centred vertical position; for example, x of 200 yields the point
		// (200, centred y).
		if(x != 0){
			Point point = DialogUtil.getCenterInitialLocation(initialSize);
			return new Point(x, point.y);
		}
		return super.getInitialLocation(initialSize);
	}
}
