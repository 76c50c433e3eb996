/*
 * Builds the quota search view's toolbar: drop-down tool items that each open a menu of batch
 * operations, plus a plain restore button. Every handler follows the same path. It reads the
 * selected Quota objects from costItemSearchComposite and filters them to those the operation
 * applies to. If none remain it shows an information message; otherwise it passes them to a
 * dialog, an action or an undoable command and then refreshes the grid viewer. Each drop-down menu
 * is parented to the shell, positioned under its tool item on click, and handed to
 * removeMenuOnDispose once its items exist.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.QuotaSetAutoSumCommand;
import com.drametia.atom.shell.command.quota.RestoreFallEffectLinkCommand;
import com.drametia.atom.shell.command.quotaconv.CancelReverseContentCommand;
import com.drametia.atom.shell.command.quotaconv.ConsultedToReverseCommand;
import com.drametia.atom.shell.concrete.composite.BatchConcreteAdjustDialog;
import com.drametia.atom.shell.falleffective.FallEffectDialog;
import com.drametia.atom.shell.falleffective.FallEffectUtils;
import com.drametia.atom.shell.qty.action.ClearQDLAction;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateDialog;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateUtil;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.atom.shell.speclisting.BatchSetRateOfCostDialog;
import com.drametia.atom.shell.speclisting.RestoreQuotaQuestionDialog;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.atom.shell.util.project.BatchCompactAdjustAction;
import com.drametia.atom.shell.util.project.BatchUndoAdjustAction;
import com.drametia.atom.shell.util.project.RestoreSysQuotaAction;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 定额查询Composite
 */
public class SearchQuotaMenuComposite extends AbstractSearchMenuComposite {

	/**
	 * Passes all three arguments to the base constructor unchanged.
	 */
	public SearchQuotaMenuComposite(Composite parent, int style,ICostItemComposite iCostItemComposite) {
		super(parent, style,iCostItemComposite);
	}

	/**
	 * A single toolbar is created on this composite and every tool item below is added to it.
	 */
	protected void createContentArea() {
		ToolBar toolBar = WidgetFactory.createToolBar(this);
		createToolItem(toolBar);
	}

	/**
	 *  创建定额查询菜单
	 * @param toolBar
	 */
	protected void createToolItem(ToolBar toolBar) {
		// SWT appends tool items in creation order, so this call order is the left-to-right order
		// of the buttons; the restore button ends up last.
		createSetQtyMenu(toolBar);
		createQuotaBatchSetMenu(toolBar);
		cretaeBatchAdjustMenu(toolBar);
		createSummaryMenu(toolBar);
		createRemarkMenu(toolBar);
		createTagMenu(toolBar);
		createRestoreMenu(toolBar);
	}

	protected void createRestoreMenu(ToolBar toolBar) {
		WidgetFactory.createToolItem(toolBar, "恢复", buildRestoreListener());
	}

	/**
	 * A selection is required; the question dialog's two options, remark and restore-name,
	 * configure the RestoreSysQuotaAction before it runs.
	 */
	protected SelectionListener buildRestoreListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {	
				List<Quota> quotas = costItemSearchComposite.getItemsByType(Quota.class);
				if (CollectionUtil.isEmpty(quotas)) {
					openInformation("请先选择要恢复的定额!");
					return;
				}
				// 显示询问窗口
				RestoreQuotaQuestionDialog dialog = new RestoreQuotaQuestionDialog(getShell(), "即将对选中的定额进行系统定额恢复，是否继续？");
				if (dialog.open() == Dialog.OK) {
					// quotas.get(0) cannot fail here because the empty case returned above.
					new RestoreSysQuotaAction(dialog.isNeedRemark(), dialog.isRestoreName()).restoreSysQuota(getShell(), quotas, quotas.get(0));
				}
			}
		};
	}
	/**
	 * 批量换算菜单
	 * @param toolBar
	 */
	private void cretaeBatchAdjustMenu(final ToolBar toolBar) {
		// The menu belongs to the shell rather than the toolbar, so it works as a free pop-up that
		// this item's listener opens on demand.
		final ToolItem batchAdjustItem = new ToolItem(toolBar, SWT.NONE);
		batchAdjustItem.setText("批量换算");
		final Menu batchAdjustMenu = new Menu(getShell());
		batchAdjustItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle rect = batchAdjustItem.getBounds();
				// 设置菜单的显示位置
				batchAdjustMenu.setLocation(toolBar.toDisplay(rect.x, rect.y + rect.height));
				batchAdjustMenu.setVisible(true);
			}
		});
	
		buildBatchAdjustMenu(batchAdjustMenu);
		// SWT disposes a shell-parented menu only together with the shell, so its lifetime is
		// handed to removeMenuOnDispose here.
		removeMenuOnDispose(batchAdjustMenu);
	}
	/**
	 * 批量换算菜单
	 */
	private void buildBatchAdjustMenu(Menu batchAdjustMenu) {

		// 批量降效定额
		MenuItem qMenuitem = new MenuItem(batchAdjustMenu, SWT.NONE);
		qMenuitem.setText("批量降效");
		qMenuitem.addSelectionListener(buildFallEffectListener());

		// 批量撤销换算
		MenuItem menuItem = new MenuItem(batchAdjustMenu, SWT.NONE);
		menuItem.setText("批量撤销换算(&Z)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only quotas whose hasAdjusts is true are undone; selecting three quotas where
				// one has adjustments passes just that one to the action.
				List<Quota> adjustQuotas = new ArrayList<Quota>();
				List<Quota> items = costItemSearchComposite.getItemsByType(Quota.class);
				for(Quota quota : items){
					if(quota.hasAdjusts()){
						adjustQuotas.add(quota);
					}
				}
				if (CollectionUtil.isEmpty(adjustQuotas)) {
					openInformation("请选择有换算的定额!");
					return;
				}
				new BatchUndoAdjustAction().undoAdjust(getShell(),adjustQuotas);
				// The grid is refreshed after the action returns, whether or not anything was
				// undone.
				costItemSearchComposite.refreshGridViewer();
			}
		});

		// 批量混凝土换算菜单
		qMenuitem = new MenuItem(batchAdjustMenu, SWT.NONE);
		qMenuitem.setText("批量砼换算(&T)");
		qMenuitem.addSelectionListener(buildBatchConcreateAdjust());

		menuItem = new MenuItem(batchAdjustMenu, SWT.NONE);
		menuItem.setText("批量调整人材机(&R)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Quota> quotas = costItemSearchComposite.getItemsByType(Quota.class);
				if (CollectionUtil.isEmpty(quotas)) {
					DialogAssistant.openInfomation("请选择要执行调整人材机的定额。");
				} else {
					// AdjustRCJDialog takes an array, so the list is copied into one; the grid is
					// refreshed only when the dialog closes with OK.
					AdjustRCJDialog dialog = new AdjustRCJDialog(costItemSearchComposite.getShell(), quotas.toArray(new Quota[0]));
					if (dialog.open() == Dialog.OK) {
						costItemSearchComposite.refreshGridViewer();
					}
				}
			}
		});
	}

	/**
	 * 批量降效
	 */
	private SelectionListener buildFallEffectListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openFallEffectDialog();
			}
		};
	}

	/**
	 * Groups the selected quotas by spec code and looks up their group sorts behind a progress
	 * dialog. Three outcomes follow: an error text is shown, the fall-effect dialog opens, or a
	 * nothing-to-do message appears.
	 */
	private void openFallEffectDialog() {
		List<Quota> quotas = costItemSearchComposite.getItemsByType(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			DialogAssistant.openInfomation("请选择需要降效的定额");
			return;
		}
		final Shell shell = ShellUtils.getActiveShell();
		final Map<String, List<Quota>> mapQuotas = new HashMap<String, List<Quota>>();
		final Map<String, List<JXConGroupSort>> mapGroupSorts = new HashMap<String, List<JXConGroupSort>>();
		StringBuffer erroInfo = new StringBuffer();
		initFallEffectData(quotas, erroInfo, mapQuotas, mapGroupSorts);
		if (erroInfo.length() > 0) {
			DialogAssistant.openInfomation(erroInfo.toString());
		} else if (!mapQuotas.isEmpty() && !mapGroupSorts.isEmpty()) {
			final FallEffectDialog fallEffectDialog = new FallEffectDialog(shell, mapQuotas, mapGroupSorts);
			fallEffectDialog.open();
			// The refresh runs after the dialog closes, whichever button closed it.
			costItemSearchComposite.refreshGridViewer();
		} else {
			DialogAssistant.openInfomation("没有可执行降效的定额！");
		}
	}

	/**
	 * Results come back only through the caller's maps, which the runnable fills. The run is
	 * forked and not cancelable, and the -1 total makes the monitor indeterminate.
	 */
	private void initFallEffectData(final List<Quota> quotas, final StringBuffer erroInfo, final Map<String, List<Quota>> mapQuotas, final Map<String, List<JXConGroupSort>> mapGroupSorts) {
		ProgressDialog progressDialog = new ProgressDialog(ShellUtils.getActiveShell(), "初始化降效数据");
		try {
			progressDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					monitor.beginTask("正在初始化降效数据…", -1);
					mapQuotas.putAll(QuotaAssistantUtil.separateQuotaBySpecCode(quotas));
					// This must follow the line above, because the group-sort query reads the
					// spec-code map that line fills.
					mapGroupSorts.putAll(FallEffectUtils.queryGroupSorts(mapQuotas));
					monitor.done();
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two checks give two messages: one for an empty selection, one for a selection where no quota
	 * passes ConcreteAdjustUtil.canConcreteAdj.
	 */
	private SelectionAdapter buildBatchConcreateAdjust() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Quota> selectQuotas = costItemSearchComposite.getItemsByType(Quota.class);

				if (CollectionUtil.isEmpty(selectQuotas)) {
					DialogAssistant.openInfomation("请选择需要批量砼换算的定额！");
					return;
				}
				// Removal goes through the iterator because removing inside a for-each loop would
				// throw ConcurrentModificationException.
				for (Iterator<Quota> iterator = selectQuotas.iterator(); iterator.hasNext();) {// 去除不能换算的定额
					Quota quota = iterator.next();
					if (!ConcreteAdjustUtil.canConcreteAdj(quota))
						iterator.remove();
				}
				if (CollectionUtil.isEmpty(selectQuotas)) {
					DialogAssistant.openInfomation("选择的定额不包含砼材料，无法进行砼换算！");
					return;
				}

				BatchConcreteAdjustDialog dialog = new BatchConcreteAdjustDialog(getShell(), selectQuotas);
				int ok = dialog.open();
				// The grid is refreshed only on OK; cancelling the dialog leaves the view as it
				// was.
				if (ok == Dialog.OK) {
					costItemSearchComposite.refreshGridViewer();
				}
			}
		};
	}

	/**
	 * 构造计算式菜单
	 */
	@Override
	protected void buildQtMenu(Menu qtyItemMenu) {
		// The conversion item is created before the super call, so it appears above the inherited
		// entries of the quantity menu.
		MenuItem menuItem = new MenuItem(qtyItemMenu, SWT.NONE);
		menuItem.setText("计算式QDL转换为清单量(&Q)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Quota> selectQuotas = costItemSearchComposite.getItemsByType(Quota.class);
				if (CollectionUtil.isEmpty(selectQuotas)) {
					openInformation("请选择需要转换的对象！");
					return;
				}
				ClearQDLAction clearQDLAction = new ClearQDLAction(selectQuotas);
				// ClearQDLAction runs synchronously here, and the grid is refreshed right after
				// it.
				clearQDLAction.run();
				costItemSearchComposite.refreshGridViewer();
			}
		});
		super.buildQtMenu(qtyItemMenu);
	}

	/**
	 * 批量设置定额菜单
	 */
	private void createQuotaBatchSetMenu(ToolBar toolBar) {
		final ToolItem batchItem = new ToolItem(toolBar, SWT.NONE);
		batchItem.setText("定额批量设置");
		// Follows the same pop-up pattern as the batch-adjust menu: created on the shell, shown
		// under the item on click, and handed to removeMenuOnDispose after its items exist.
		final Menu batchMenu = new Menu(getShell());
		batchItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = batchItem.getBounds();
				// 设置菜单的显示位置
				batchMenu.setLocation(toolBar.toDisplay(rect.x, rect.y + rect.height));
				batchMenu.setVisible(true);
			}
		});

		buildBatchMenu(batchMenu);
		// 移除
		removeMenuOnDispose(batchMenu);
	}

	/**
	 * 构造批量设置定额菜单
	 */
	private void buildBatchMenu(Menu batchMenu) {
		// 计价模式转换菜单
		MenuItem qMenuitem = new MenuItem(batchMenu, SWT.NONE);
		// Items are appended in creation order, which fixes their order in the menu.
		qMenuitem.setText("议价->反算材料费");
		qMenuitem.addSelectionListener(buildConsultedToReverseListener());
		
		qMenuitem = new MenuItem(batchMenu, SWT.NONE);
		qMenuitem.setText("取消反算材料费");
		qMenuitem.addSelectionListener(buildCancelReverseListener());

		// 批量合并换算步骤
		qMenuitem = new MenuItem(batchMenu, SWT.NONE);
		qMenuitem.setText("批量合并换算步骤(&H)");
		qMenuitem.addSelectionListener(buildBatchCompactAdjust());

		MenuItem menuItem = new MenuItem(batchMenu, SWT.NONE);
		menuItem.setText("设置子目费率(&F)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doBatchSetRateAction();
			}
		});

		MenuItem Menuitem = new MenuItem(batchMenu, SWT.NONE);
		Menuitem.setText("恢复独立取费默认费率(&D)");
		Menuitem.addSelectionListener(buildBatchRetoreQuotaDefRate());
		
		MenuItem miSetAutoSum = new MenuItem(batchMenu, SWT.NONE);
		// The two summary items share batchSetAutoSum and differ only in the flag they pass.
		miSetAutoSum.setText("设置降效定额为自动汇总(&Z)");
		miSetAutoSum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetAutoSum(true);
			}
		});
		
		MenuItem miSetManualSum = new MenuItem(batchMenu, SWT.NONE);
		miSetManualSum.setText("设置降效定额为手动汇总(&S)");
		miSetManualSum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSetAutoSum(false);
			}
		}); 
		
		MenuItem miRebindFallEffect = new MenuItem(batchMenu, SWT.NONE);
		miRebindFallEffect.setText("恢复降效关联(&H)");
		miRebindFallEffect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				rebindFallEffect();
			}
		});
	}
	
	/**
	 * Keeps only quotas that have non-empty fall-effect options and no fall-effect link. A quota
	 * with options and a null link qualifies; one that already has a link is skipped. All
	 * qualifying quotas go into one RestoreFallEffectLinkCommand, and the command's success result
	 * decides between the success and info notifications.
	 */
	private void rebindFallEffect() {
		List<Quota> selectQuotas = costItemSearchComposite.getItemsByType(Quota.class);
		if(CollectionUtil.isEmpty(selectQuotas)){
			openInformation("请选择降效关联定额！");
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		for(Quota quota : selectQuotas){
			String options = quota.getFallEffectOptions();
			if(StringUtil.isStringEmptyOrNull(options)||quota.getFallEffectLink()!=null){
				continue;
			}
			quotas.add(quota);
		}
		if(quotas.isEmpty()){
			openInformation("无需要恢复降效关联的定额！");
			return;
		}
		Result result = execute(new RestoreFallEffectLinkCommand(quotas));
		if(result.success()){
			Notifier.notifySuccess(ShellUtils.getActiveShell(), "恢复降效关联成功！");
			costItemSearchComposite.refreshGridViewer();
		}else{
			Notifier.notifyInfo(ShellUtils.getActiveShell(), "没有可恢复的降效关联定额！");
		}
	}
	
	/**
	 * Only quotas marked as fall-effect reference quotas whose autoSum differs from the requested
	 * value are changed. flag records whether any reference quota was selected, which chooses the
	 * message: with two reference quotas both already automatic and autoSum true, quotas is empty
	 * and flag is true, so "nothing to set" is shown.
	 */
	private void batchSetAutoSum(boolean autoSum) {
		List<Quota> selectQuotas = costItemSearchComposite.getItemsByType(Quota.class);
		if(CollectionUtil.isEmpty(selectQuotas)){
			openInformation("请选择降效关联定额！");
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		boolean flag = false;
		for(Quota quota : selectQuotas){
			if(!quota.isFallEffectRefQuota()){
				continue;
			}
			flag = true;
			if(quota.isAutoSum()!=autoSum){
				quotas.add(quota);
			}
		}
		if(quotas.isEmpty()){
			openInformation(flag?"没有可设置的降效定额！":"请选择降效关联定额！");
			return;
		}
		List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
		for(Quota quota : quotas){
			// One command is built per quota, and all of them are executed together below through
			// executeAsMacro under one description.
			commands.add(new QuotaSetAutoSumCommand(quota, autoSum));
		}
		// The description changes with the flag (automatic or manual) and is reused, with a
		// success suffix, in the notification.
		String description = new StringBuilder("批量设置降效定额为").append(autoSum?"自动":"手动").append("汇总").toString();
		if(executeAsMacro(description, commands).success()){
			costItemSearchComposite.refreshGridViewer();
			Notifier.notifySuccess(getShell(), new StringBuilder(description).append("成功！").toString());
		}else{
			Notifier.notifyInfo(getShell(), "没有可设置的降效定额！");
		}
	}

	private SelectionListener buildBatchRetoreQuotaDefRate() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Quota> qList = costItemSearchComposite.getItemsByType(Quota.class);
				if (CollectionUtil.isEmpty(qList)) {
					DialogAssistant.openInfomation("请选择要恢复取默认费率的定额！");
					return;
				}
				// RestoreQuotaDefRateUtil is bound to the current project, and the same instance
				// is passed to the dialog, so checkQuotas must run first on it. The dialog opens
				// only when the check passes.
				RestoreQuotaDefRateUtil util = new RestoreQuotaDefRateUtil(project);
				if(util.checkQuotas(qList, ShellUtils.getActiveShell())){
					RestoreQuotaDefRateDialog dialog = new RestoreQuotaDefRateDialog(ShellUtils.getActiveShell(), util);
					dialog.open();
					costItemSearchComposite.refreshGridViewer();
				}else{
					DialogAssistant.openInfomation("没有定额需要恢复默认费率");
					return;
				}
			}
		};
	}

	/**
	 * Protected, unlike most handlers here, so a subclass can replace the rate-setting behaviour.
	 */
	protected void doBatchSetRateAction() {
		List<Quota> qList = costItemSearchComposite.getItemsByType(Quota.class);
		if (CollectionUtil.isEmpty(qList)) {
			DialogAssistant.openInfomation("请选择要调整子目费率的定额！");
			return;
		}

		BatchSetRateOfCostDialog dialog = new BatchSetRateOfCostDialog(getShell(), qList);
		int ok = dialog.open();
		if (ok == Dialog.OK) {
			costItemSearchComposite.refreshGridViewer();
		}
	}

	/**
	 * 批量合并换算步骤
	 */
	private SelectionListener buildBatchCompactAdjust() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apart from the empty check, the whole selection goes to BatchCompactAdjustAction
				// without filtering.
				List<Quota> qList = costItemSearchComposite.getItemsByType(Quota.class);
				if (CollectionUtil.isEmpty(qList)) {
					DialogAssistant.openInfomation("请选择要合并换算步骤的定额！");
					return;
				}
				BatchCompactAdjustAction action = new BatchCompactAdjustAction();
				action.execute(getShell(), qList);
				costItemSearchComposite.refreshGridViewer();
			}
		};
	}

	/**
	 * 议价转反算材料费监听器
	 */
	private SelectionListener buildConsultedToReverseListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The list returned by getItemsByType is filtered in place to quotas whose calc
				// type is CONSULTED_PRICE, and the size shown in the confirmation is the filtered
				// count. With five selected and three consulted, the prompt asks about 3 quotas.
				List<Quota> quotas = costItemSearchComposite.getItemsByType(Quota.class);
				for(Iterator<Quota> iterator = quotas.iterator();iterator.hasNext();){
					Quota quota = iterator.next();
					if(quota.getCalcType() != CalcType.CONSULTED_PRICE){
						iterator.remove();
					}
				}
				if(CollectionUtil.isEmpty(quotas)){
					openInformation("请选择议价模式的定额");
					return;
				}
				if (openConfirm(new StringBuilder("确定转换【").append(quotas.size()).append("】条定额为反算材料费").toString())) {
					// The command runs and the grid refreshes only when the user confirms.
					execute(new ConsultedToReverseCommand(quotas));
					costItemSearchComposite.refreshGridViewer();
				}
			}
		};
	}
	
	
	/**
	 * 取消反算材料费监听器
	 */
	private SelectionListener buildCancelReverseListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { 
				// The same in-place filter is used here, but it keeps quotas whose isReversePrice
				// is true, the reverse of the consulted-to-reverse listener.
				List<Quota> quotas = costItemSearchComposite.getItemsByType(Quota.class);
				for(Iterator<Quota> iterator = quotas.iterator();iterator.hasNext();){
					Quota quota = iterator.next();
					if(!quota.isReversePrice()){
						iterator.remove();
					}
				}
				if(CollectionUtil.isEmpty(quotas)){
					openInformation("请选择反算材料费模式的定额");
					return;
				}
				if (openConfirm(new StringBuilder("确定取消【").append(quotas.size()).append("】条定额反算材料费").toString())) {
					// The filtered list goes into one CancelReverseContentCommand run through
					// execute, and the grid is refreshed afterwards.
					execute(new CancelReverseContentCommand(quotas));
					costItemSearchComposite.refreshGridViewer();
				}
			} 
		};
	}

}
