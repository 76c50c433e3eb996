/*
 * Collects how the project features of a set of listings should be rewritten and runs the change
 * as a BatchSetFeatureCommand under a progress dialog. The rewrite covers the source of the
 * feature text, which parts to include, whether quota quantities are attached, and replace versus
 * append. createDialogArea builds four feature-type radios and three option groups, then wires
 * listeners that enable or disable the dependent controls from the current radio choice. okPressed
 * copies every control state into locals and fields before the runnable starts, so the runnable
 * reads only those copies. setItem must be called before the dialog area is built for the
 * description to name the unit.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * description: 批量设置清单的项目特征
 *
 */
public class BatchSetFeatureDialog extends CommonDialog{
	//特征类型复选框的组合情况
	private int first = 8;
	/**
	 * first, second and third are distinct bits (8, 4, 1), so a sum of them in enableTable can be
	 * tested bit by bit with checkFlag. none sets no bit at all.
	 */
	private int second = 4;
	private int third = 1;
	private int none = 0;
	//要设置项目特征的清单
	private List<Listing> listings;
	//单位工程
	private CostItem item;

	/**
	 * Only adjustUI reads item, and it runs once from createDialogArea, so a later call no longer
	 * changes the label.
	 */
	public void setItem(CostItem item) {
		this.item = item;
	}

	//描述
	private Label despLabel;
	//特征类型复选框 项目特征
	private Button featureButton;
	//特征类型复选框 定额名称
	private Button quotaNameButton;
	//特征类型 工作内容
	private Button workContentButton;
	//特征类型 空特征
	private Button emptyButton;
	//包含特征类型复选框 序号	
	private Button includeNoButton;
	//包含特征类型复选框 名称	
	private Button includeNameButton;
	//包含特征类型复选框 空描述	
	private Button includeEmptyButton;
	//定额名称设置为清单的特征名称 包含换算系数
	private Button includeStdButton;
	//特征类型复选框的复选情况
	private int[] enableTable = new int[]{first+second+third, first, first, none};
	//包含序号
	private boolean includeNoFlag;
	//包含名称
	private boolean includeNameFlag;
	//包含空特征
	private boolean includeEmptyFlag;
	//定额名称设置为清单的特征名称 包含换算系数
	private boolean includeStdAdjust;

	/**
	 * These three quota-quantity radios are enabled only while the quota-name feature type is
	 * selected.
	 */
	private Button btnQName;
	private Button btnDifQty;
	private Button btnQQty;

	/**
	 * The continue-numbering checkbox only makes sense in append mode, and swtichBtnSnoContinue
	 * enforces this.
	 */
	private Button btnReplaceMode;
	private Button btnAppendMode;
	private Button btnSnoContinue;
	
	/**
	 * The assert only runs when assertions are enabled. The list reference itself is stored and
	 * later handed to the command item.
	 */
	public BatchSetFeatureDialog(Shell parentShell, List<Listing> listings) {
		super(parentShell);
		assert(listings != null && !listings.isEmpty());
		this.listings = listings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		//描述
		despLabel = new Label(composite, SWT.WRAP);
		despLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		//特征类型组
		Group featureTypeGroup = new Group(composite, SWT.NONE);	
		featureTypeGroup.setText("特征类型");
		featureTypeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout featureTypeGrouplay = new GridLayout(1, false);
		featureTypeGrouplay.verticalSpacing = 15;
		featureTypeGroup.setLayout(featureTypeGrouplay);
		
		//特征类型  项目特征
		featureButton = new Button(featureTypeGroup, SWT.RADIO);
		featureButton.setBounds(0, 0, 93, 16);
		featureButton.setText("项目特征 （清单的特征描述作为清单特征）");
		//默认选项
		featureButton.setSelection(true);
		//特征类型  定额名称
		quotaNameButton = new Button(featureTypeGroup, SWT.RADIO);
		quotaNameButton.setBounds(0, 0, 93, 16);
		quotaNameButton.setText("定额名称 （清单下的定额名称作为清单特征）");
		//特征类型  工作内容
		workContentButton = new Button(featureTypeGroup, SWT.RADIO);
		workContentButton.setBounds(0, 0, 93, 16);
		workContentButton.setText("工作内容 （清单的工作内容作为清单特征）");
		//特征类型   空特征
		emptyButton = new Button(featureTypeGroup, SWT.RADIO);
		emptyButton.setBounds(0, 0, 93, 16);
		emptyButton.setText("空特征   （清空清单的项目特征）");
		
		// These calls must come after the four radios exist, because createFeatureOption and
		// createQuotaRefQty read quotaNameButton's selection.
		createFeatureOption(composite);
		createQuotaRefQty(composite);
		createReplaceOption(composite);

		// Listeners are added last because the handlers touch controls from every group.
		addEventHandlerForButtons();
		//UI适配
		adjustUI();	
		return composite;
	}
	/**
	 * All three include checkboxes start enabled, which matches the default feature radio
	 * (enableTable[0] = 13, all bits set). The conversion checkbox starts disabled because quota
	 * name is not selected.
	 */
	private void createFeatureOption(Composite composite){
		Group optGroup = new Group(composite,SWT.NONE);
		GridLayout optGrouplay = new GridLayout();
		optGrouplay.numColumns = 4;
		optGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		optGroup.setLayout(optGrouplay);
		//包含特征类型 序号
		includeNoButton = new Button(optGroup, SWT.CHECK);
		includeNoButton.setSelection(true);
		includeNoButton.setText("包含特征序号"); 
		//包含特征类型 名称
		includeNameButton = new Button(optGroup, SWT.CHECK);
		includeNameButton.setSelection(true);
		includeNameButton.setText("包含特征名称 ");
		//包含特征类型 空描述
		includeEmptyButton = new Button(optGroup, SWT.CHECK);
		includeEmptyButton.setSelection(false);
		includeEmptyButton.setText("包含空描述的项目特征");
		//包含换算系数 
		includeStdButton = new Button(optGroup, SWT.CHECK);
		includeStdButton.setSelection(false);
		includeStdButton.setText("包含肯换");
		includeStdButton.setEnabled(quotaNameButton.getSelection());
	}
	
	private void createQuotaRefQty(Composite composite){
		Group quotaNameGroup = new Group(composite, SWT.NONE);
		GridLayout quotaNameGrouplay = new GridLayout();
		quotaNameGrouplay.numColumns = 3;
		quotaNameGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		quotaNameGroup.setLayout(quotaNameGrouplay);
		
		btnQName = new Button(quotaNameGroup, SWT.RADIO);
		btnQName.setSelection(true);
		btnQName.setText("只引用定额名称");
		
		btnDifQty = new Button(quotaNameGroup, SWT.RADIO);
		btnDifQty.setText("清单定额工程量不一致时附带定额工程量");
		
		btnQQty = new Button(quotaNameGroup, SWT.RADIO);
		btnQQty.setSelection(false);
		btnQQty.setText("定额附带工程量");
		// With the feature radio as the default, this starts all three quantity radios disabled.
		setWithQtyEnable();
	}
	
	private void createReplaceOption(Composite composite){
		Group replaceModeGroup = new Group(composite, SWT.NONE);
		GridLayout replaceModeGrouplay = new GridLayout();
		replaceModeGrouplay.numColumns = 3;
		replaceModeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		replaceModeGroup.setLayout(replaceModeGrouplay);
		
		btnReplaceMode = new Button(replaceModeGroup, SWT.RADIO);
		btnReplaceMode.setSelection(true);
		btnReplaceMode.setText("替换现有特征");
		btnAppendMode = new Button(replaceModeGroup, SWT.RADIO);
		btnAppendMode.setText("追加在现有特征之后");
		
		btnSnoContinue = new Button(replaceModeGroup, SWT.CHECK);
		btnSnoContinue.setText("特征序号接续现有特征");
		
		// Append mode starts unselected, so the continuation checkbox starts disabled.
		swtichBtnSnoContinue();
	}
	
	/**
	 * Clearing the check whenever append mode is off means okPressed never reports snoContinue as
	 * true in replace mode.
	 */
	private void swtichBtnSnoContinue(){		
		btnSnoContinue.setEnabled(btnAppendMode.getSelection());
		if(!btnSnoContinue.getEnabled()){
			btnSnoContinue.setSelection(false);
		}
	}
	
	/**
	 * 初始化窗口大小，这里可以根据实际情况修改
	 */
	@Override
	protected Point getInitialSize(){
		return new Point(530, 450);
	}
	
	/**
	 * 为特征类型的四个4个按钮添加监听器
	 */
	private void addEventHandlerForButtons() {
		//复选框状态改变时的监听器,改变包含的特征类型复选框状态
		SelectionAdapter changeListener = new SelectionAdapter() {
			// The radio's position, stored as its data, picks an enableTable entry whose bits
			// decide which include checkboxes stay enabled.
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				if (button.getData() instanceof Integer) {
					int index = (Integer) button.getData();
					if (index >= 0 && index < enableTable.length) {
						// For example, quotaNameButton has index 1, giving 8. That enables
						// includeNo (8&8=8) but disables includeName (8&4=0) and includeEmpty
						// (8&1=0). emptyButton has index 3, giving 0, which disables all three.
						int enableStyle = enableTable[index];
						//状态改变
						includeNoButton.setEnabled(
								checkFlag(enableStyle, first));
						includeNameButton.setEnabled(
								checkFlag(enableStyle, second));
						includeEmptyButton.setEnabled(
								checkFlag(enableStyle, third));
					}
				}
				// This runs outside the index check, so the quota-dependent controls always follow
				// quotaNameButton's current state.
				setWithQtyEnable();				
				includeStdButton.setEnabled(quotaNameButton.getSelection());
			}
			
		};
		//为四个按钮添加监听器
		Button[] buttons = new Button[] {
				featureButton,
				quotaNameButton,
				workContentButton,
				emptyButton,
		};
		// The array order gives each radio its index, and that index must line up with
		// enableTable's entries.
		for (int i = 0; i < buttons.length; i++) {
			Button button = buttons[i];
			button.addSelectionListener(changeListener);
			button.setData(i);
		}
		
		// Either mode radio changing re-evaluates the continuation checkbox.
		SelectionAdapter changeListener2 = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				swtichBtnSnoContinue();
			}
		};
		btnAppendMode.addSelectionListener(changeListener2);
		btnReplaceMode.addSelectionListener(changeListener2);
	}

	/**
	 * All three radios are enabled or disabled together. okPressed treats a disabled one as
	 * unselected.
	 */
	protected void setWithQtyEnable() {		
		btnDifQty.setEnabled(quotaNameButton.getSelection());
		btnQName.setEnabled(quotaNameButton.getSelection());
		btnQQty.setEnabled(quotaNameButton.getSelection());
	}
	
	/**
	 * 检查此int类型的二进制表示中是否含有此二进制flag的位
	 */
	private boolean checkFlag(int src, int flag) {
		// For example, checkFlag(13, 4) gives 13&4=4, so true, and checkFlag(8, 4) gives 0, so
		// false. A flag of 0 always returns true.
		if ((src & flag) == flag) {
			return true;
		}
		return false;
	}
	
	/**
	 * 配置弹出框的属性
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量设置清单项目特征");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The default OK button leads to okPressed, which performs the batch setting.
		createButton(parent, IDialogConstants.OK_ID, "设置(&S)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}
	
	private void adjustUI() {
		// This fallback text is used when no item was set.
		String itemName = "选中";
		if (item != null) {
			itemName = new StringBuilder("【").
					append(item.getName()).append("】下").
					toString();
		}
		despLabel.setText(String.format("设置%s的所有清单的项目特征为", itemName));
	}
	
	@Override
	protected void okPressed() {
		//将设置过程放在线程中，执行时可显示进度
		//记录当前的按钮选择
		final boolean useFeature = featureButton.getSelection();				
		final boolean useQuotaName = quotaNameButton.getSelection();
		final boolean useWorkContent = workContentButton.getSelection();
		final boolean useEmpty = emptyButton.getSelection();
		// The selections are copied into finals here, so the runnable never reads widgets.
		final boolean append = btnAppendMode.getSelection();
		final boolean snoContinue = btnSnoContinue.getSelection();
        //记录用户是否选中了包含的特征种类
		includeNoFlag = includeNoButton.getSelection();
		includeNameFlag = includeNameButton.getSelection();
		includeEmptyFlag = includeEmptyButton.getSelection();
		//记录用户是否选中了换算选项
		includeStdAdjust = includeStdButton.getSelection();
		
		// Requiring isEnabled makes all three options false unless quota name is chosen, even
		// though btnQName is selected by default.
		final boolean withOnlyQName = btnQName.isEnabled() && btnQName.getSelection();
		final boolean withQtyDifQty = btnDifQty.isEnabled() && btnDifQty.getSelection();
		final boolean withQty = btnQQty.isEnabled() && btnQQty.getSelection();
		//新建弹出框
		ProgressDialog progressDialog = new ProgressDialog(getShell(), "设置项目特征");
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				//在这里面执行任务
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					// The total work equals the number of listings. The JobProgress wrapper lets
					// the command report progress against this monitor.
					monitor.beginTask("设置项目特征中…", listings.size());
					IProgressTool progressTool = new JobProgress(monitor);					
					BatchSetFeatureItem batchSetFeatureItem = generateBatchSetFeatureItem(useFeature, useQuotaName,
							useWorkContent, useEmpty, append, snoContinue,
							progressTool);
					// The command receives a single item holding the listings, progress tool and
					// every captured option.
					execute(new BatchSetFeatureCommand(batchSetFeatureItem));
					monitor.done();
				}
				/**
				 * 组装业务数据操作传递的参数<br>
				 * 
				 * @param append 是否追加在现有特征之后
				 * @param snoContinue 特征序号是否接续现有特征
				 */
				private BatchSetFeatureItem generateBatchSetFeatureItem(final boolean useFeature,
						final boolean useQuotaName, final boolean useWorkContent,
						final boolean useEmpty, final boolean append, final boolean snoContinue,
						IProgressTool progressTool) {
					// The parameters and the captured fields map one to one onto
					// BatchSetFeatureItem setters.
					BatchSetFeatureItem batchSetFeatureItem = new BatchSetFeatureItem();
					batchSetFeatureItem.setListings(listings);
					batchSetFeatureItem.setProgressTool(progressTool);
					batchSetFeatureItem.setUseFeature(useFeature);
					batchSetFeatureItem.setUseQuotaName(useQuotaName);
					batchSetFeatureItem.setUseWorkContent(useWorkContent);
					batchSetFeatureItem.setUseEmpty(useEmpty);
					batchSetFeatureItem.setIncludeNoFlag(includeNoFlag);
					batchSetFeatureItem.setIncludeNameFlag(includeNameFlag);
					batchSetFeatureItem.setIncludeEmptyFlag(includeEmptyFlag);
					batchSetFeatureItem.setIncludeStdAdjust(includeStdAdjust);
					batchSetFeatureItem.setWithOnlyQName(withOnlyQName);
					batchSetFeatureItem.setWithQtyDifQty(withQtyDifQty);
					batchSetFeatureItem.setWithQty(withQty);
					batchSetFeatureItem.setAppend(append);
					batchSetFeatureItem.setSnoContinue(snoContinue);
					return batchSetFeatureItem;
				}
			});
			// 将工程设置为脏
			ProjectViewUtils.setActiveDirty(true);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The dialog closes whether or not the setting succeeded.
		super.okPressed();
	}

}
