/*
 * Lays out a batch adjustment panel in three columns: a summary grid of adjustment models, a
 * toolbar with one adjust button, and the quotas of one specification. Selecting a summary row
 * hands its model to the quota list, which then redraws. Pressing the button takes the checked
 * quotas and the selected model and runs a BatchStdAdjustCommand through the shared
 * ListingGridComposite. It then reports success and failure counts in notifications and refreshes
 * both views. setListingGridComposite must be called before the button is used, because both the
 * command and the refresh go through that field.
 */
package com.drametia.atom.shell.adjust;

import com.drametia.atom.shell.command.speclisting.BatchStdAdjustCommand;
import com.drametia.atom.shell.quota.util.StdAdjustInputUtil;
import com.drametia.atom.shell.quotaconv.StdAdjTranslator;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 批量换算内容面板
 * 
 */
public class BatchStdAdjustComposite extends Composite {
	private List<StdAdjustDataModel> stdAdjustList; // 换算后的汇总表
	private StdQuotaWrapperList quotaWrapperList;	// 定额换算包装类

	private StdAdjustComposite stdAdjustComposite;
	private BatchStdAdjustQuotaComposite quotaComposite;
	
	/**
	 * The grid that executes the command and is refreshed afterwards; it is set after
	 * construction, so it stays null until setListingGridComposite runs.
	 */
	private ListingGridComposite listingGridComposite;
	
	public void setListingGridComposite(ListingGridComposite listingGridComposite){
		this.listingGridComposite = listingGridComposite;
	}

	/**
	 * stdAdjustList must hold at least one model, because createControls passes its first entry to
	 * the quota list as the starting model.
	 */
	public BatchStdAdjustComposite(Composite parent, List<StdAdjustDataModel> stdAdjustList, StdQuotaWrapperList quotaWrapperList) {
		super(parent, SWT.BORDER);
		this.stdAdjustList = stdAdjustList;
		this.quotaWrapperList = quotaWrapperList;
		GridLayout grly = new GridLayout();
		grly.marginWidth = 2;
		grly.marginHeight = 2;
		this.setLayout(grly);
		createControls(this);
	}

	private void createControls(Composite parent) {
		Composite sashComposite = new Composite(parent, SWT.NONE);
		// Three columns, so the summary grid, the button strip and the quota list, created in that
		// order, sit side by side.
		GridLayout glComposite = new GridLayout(3, false);
		sashComposite.setLayout(glComposite);
		sashComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 换算后的汇总
		stdAdjustComposite = new StdAdjustComposite(sashComposite,stdAdjustList);

		stdAdjustComposite.getGrid().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				doGridSelectionAction(e);
			}
		});// 监听 ，显示换算的定额信息
		
		HComposite adjustComposite = new HComposite(sashComposite,SWT.NONE);
		initButtonComposite(adjustComposite);
		ToolBar toolBar = new ToolBar(adjustComposite, SWT.NONE);
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setText("换算");
		toolItem.setToolTipText("对勾选的定额执行所选择的肯换");
		toolItem.setImage(ShareIcons.getIcons("换算.png"));
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				adjust();
			};
		});
		toolBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		

		quotaComposite = new BatchStdAdjustQuotaComposite(sashComposite, quotaWrapperList, stdAdjustList.get(0));
		//默认勾选
		selectDefaultItem();
	}

	private void initButtonComposite(HComposite adjustComposite) {
		GridLayout glComposite = new GridLayout(1, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		adjustComposite.setLayout(glComposite);
		GridData compositeData= new GridData(GridData.FILL_BOTH);
		// The indent and minimum width are given in base units and scaled through DPIScaleUtils.
		compositeData.verticalIndent = DPIScaleUtils.decideSize(10);
		compositeData.minimumWidth = DPIScaleUtils.decideSize(40);
		compositeData.verticalAlignment = SWT.CENTER;
		adjustComposite.setLayoutData(compositeData);
	}
	
	private void doGridSelectionAction(Event e) {
		// Each summary row's data must be a StdAdjustDataModel or null, because both casts here
		// assume it.
		GridItem item = (GridItem) e.item;
		StdAdjustDataModel model = (StdAdjustDataModel) item.getData();
		quotaComposite.setCurrentModel(model); // 模型
		quotaComposite.refresh();
	}
	
	private void selectDefaultItem() {
		stdAdjustComposite.selectDefaultItem();
		
	}
	
	private void adjust() {
		List<StdQuotaWrapper> list = quotaComposite.getSelectionQuota();
		StdAdjustDataModel model = stdAdjustComposite.getSelectionStdAdjust();
		
		// This check runs before handleInput, so a missing quota selection is reported first and
		// handleInput is never reached.
		if (CollectionUtil.isEmpty(list)) {
			Notifier.notify(this.getShell(), NotificationType.WARN, "批量肯换", "请选择要执行肯换的定额!");
			return;
		}
		
		// A false result from handleInput stops the run without any message from this method.
		if (!StdAdjustInputUtil.handleInput(model)) {
			return;
		}
		
		// 对list中的所有定额，执行换算
		if (model != null) {
			// 执行命令
			BatchStdAdjustCommand command = new BatchStdAdjustCommand(list, model);
			listingGridComposite.execute(command);
			// The command counts its own failures once execute returns, and the number of
			// successes is derived from that count below.
			int failNum = command.getFailListSize();
			
			// 反馈信息
			StdAdjTranslator translator = new StdAdjTranslator();
			String modelExpr = model.getExpr();
			String expr = null;
			// An expression containing a semicolon is translated with ';' as the separator; any
			// other expression, including a null or empty one, is translated with '/'.
			if(!StringUtil.isStringEmptyOrNull(modelExpr) && modelExpr.contains(";")) {
				expr = translator.translate(modelExpr, ";");
			} else {
				expr = translator.translate(modelExpr, "/");
			}
			
			// Example: 5 checked quotas with 2 failures give 3 successes, so a success notice for
			// 3 appears and the views refresh, then an error notice for 2 follows. With 1 quota
			// and no failure, the single-quota message names that quota instead.
			int totalSuccess = list.size() - failNum;
			if(totalSuccess == 1 && failNum == 0) {
				popUpTips(model, "已对定额 【%s】 完成  【%s】 换算", NotificationType.SUCCESS, list.get(0).getQuota().getName(), expr);
				this.refresh();
			} else {
				if (totalSuccess > 0) {
					popUpTips(model, "已对  【%d】 条定额完成 【%s】 换算", NotificationType.SUCCESS, totalSuccess, expr);
					this.refresh();
				}
				
				// When every quota fails, only this error notice appears and no refresh runs.
				if (failNum > 0) {
					popUpTips(model, "【%d】 条 定额执行  【%s】 换算失败", NotificationType.ERROR, failNum, expr);
				}
			}
		}
	}
	
	// 弹出提示消息
	private void popUpTips(StdAdjustDataModel model, String info, 
			   NotificationType type , Object... arg) {
	
		// The placeholders in info must match the argument types, since %d receives an int count
		// and %s receives a name or an expression.
		String detailInfo = String.format(info, arg);
		Notifier.notify(this.getShell(), type, "批量肯换", detailInfo);
	}
	
	private void refresh() {
		// The quota list first updates its executed state and its tree, then the listing grid
		// notifies its observers and reloads its data.
		quotaComposite.refreshIsExec();
		quotaComposite.refreshTreeViewer();
		listingGridComposite.updateObservers();
		listingGridComposite.refreshData();
	}
}
