/*
 * Builds the toolbar of the listing search view, each tool item opening a drop-down menu whose
 * handlers act on items taken from costItemSearchComposite. Most batch handlers follow the same
 * path: refuse when the project's listing or feature lock is set, read the relevant items from the
 * search composite, run an action or a command, then refresh the grid so it shows the change. The
 * menus are parented to the shell, placed below their tool item when it is clicked, and passed to
 * removeMenuOnDispose. Setting or clearing the main flag drops listings already in the target
 * state and runs the rest together through executeAsMacro.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.speclisting.BatchChangeFeatureShowModelCommand;
import com.drametia.atom.shell.command.speclisting.BatchCleanFeatureSpaceCommand;
import com.drametia.atom.shell.command.speclisting.ModifyMainCtrlItemCommand;
import com.drametia.atom.shell.listing.batch.ListingBatchReplaceAction;
import com.drametia.atom.shell.listing.batch.ListingReplaceQuestionDialog;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.atom.shell.util.project.BatchSetFeatureAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureNumberAction;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * @描述 清单查询界面菜单composite
 *
 */
public class SearchListingMenuComposite extends AbstractSearchMenuComposite {
	
	/**
	 * Passes all arguments to the base class, which supplies the project, costItemSearchComposite
	 * and gridTreeViewer fields that the handlers below read.
	 */
	public SearchListingMenuComposite(Composite parent, int style, ICostItemComposite iCostItemComposite){
		super(parent, style, iCostItemComposite);
	}
	
	@Override
	protected void createContentArea() {
		// All menus share this one toolbar, and the order of the create calls below sets the
		// left-to-right order of the tool items.
		ToolBar toolBar = WidgetFactory.createToolBar(this);
		createMainMenu(toolBar);//主要设置菜单
		
		 createSetQtyMenu(toolBar);
		 
		 //批量设置清单上拉菜单
		 createListingBatchSetMenu(toolBar);
		 
		 createSummaryMenu(toolBar);
		 
		 createRemarkMenu(toolBar);
		 
		 createTagMenu(toolBar);
	}
	
	//批量设置清单上拉菜单
	private void createListingBatchSetMenu(ToolBar toolBar){
		
		// A SWT.NONE tool item has no drop-down arrow, so its listener opens the menu itself.
		final ToolItem batchItem = new ToolItem(toolBar, SWT.NONE);
		batchItem.setText("清单批量设置");
		// The menu belongs to the shell rather than the toolbar, so its location must be given in
		// display coordinates.
		final Menu batchMenu = new Menu(getShell());
		batchItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The item's bounds are relative to the toolbar, so toDisplay converts the
				// bottom-left corner, e.g. an item at x=40, y=0 with height 24 opens the menu at
				// toolbar point (40, 24).
				Rectangle rect = batchItem.getBounds();
				batchMenu.setLocation(toolBar.toDisplay(rect.x, rect.y + rect.height));
				batchMenu.setVisible(true);
			}
		});
		
		// Menu items are built once here, before the menu is first shown, and are reused on every
		// click.
		buildBatchMenu(batchMenu);
		
		removeMenuOnDispose(batchMenu);
	}
	
	private void buildBatchMenu(Menu batchMenu){
		
		//批量设置清单特征
		MenuItem setListingFeatureMenu = new MenuItem(batchMenu, SWT.NONE);
		setListingFeatureMenu.setText("批量设置清单项目特征(&T)");
		setListingFeatureMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Either the listing lock or the feature lock blocks the edit, and the check runs
				// before any item is read.
				if(project.isListingLock() || project.isListingFeatureLock()){
					DialogAssistant.openInfomation("清单被锁定，无法进行操作!");
					return;
				}
				List<Listing> selectItems = costItemSearchComposite.getItemsByType(Listing.class);
				BatchSetFeatureAction batchSetFeatureAction = new BatchSetFeatureAction();
				batchSetFeatureAction.setSearchFeature(getShell(), selectItems);
				// The action changes listings outside the grid, so the grid is refreshed
				// afterwards to show the new features.
				costItemSearchComposite.refreshGridViewer();
			}
		});
		
		//清除项目特征空格
		MenuItem clearFeatureSpaceItem = new MenuItem(batchMenu, SWT.NONE);
		clearFeatureSpaceItem.setText("清除清单项目特征空格");
		clearFeatureSpaceItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(project.isListingLock() || project.isListingFeatureLock()){
					DialogAssistant.openInfomation("清单被锁定，无法进行操作!");
					return;
				}
				List<Listing> listings = costItemSearchComposite.getItemsByType(Listing.class);
				// With no listings there is nothing to clean, so the user is told and no command
				// is created.
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单，不需要清除清单特征空格。");
					return;
				}
				
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				// Running through CommandHistoryManager records the cleaning in the command
				// history, and the notifier shows a pop-up confirmation afterwards.
				CommandHistoryManager.getInstance().execute(new BatchCleanFeatureSpaceCommand(item));
				Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, "清除清单项目特征空格", "已清除当前选择的清单项目特征空格。");
			}
		});
		
		//设置项目特征序号
		MenuItem setListingFeatureNumberMenu = new MenuItem(batchMenu, SWT.NONE);
		setListingFeatureNumberMenu.setText("设置清单项目特征序号(&X)");
		setListingFeatureNumberMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(project.isListingLock() || project.isListingFeatureLock()){
					DialogAssistant.openInfomation("清单被锁定，无法进行操作!");
					return;
				}
				// Unlike the other items, this one gathers every BaseItem rather than only Listing
				// instances.
				List<BaseItem> list = costItemSearchComposite.getItemsByType(BaseItem.class);
				BatchSetFeatureNumberAction batchSetFeatureNumberAction = new BatchSetFeatureNumberAction();
				batchSetFeatureNumberAction.setFeatureNumber(getShell(), list);
				costItemSearchComposite.refreshGridViewer();
			}
		});
		
		//清单项目特征表格显示
		MenuItem setListingFeatureTableModelMenu = new MenuItem(batchMenu, SWT.NONE);
		setListingFeatureTableModelMenu.setText("设置清单项目特征表格模式显示(&M)");
		setListingFeatureTableModelMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The lock and empty checks for both display modes live in
				// batchSetItemFeatureModel, so this handler only gathers listings and passes true
				// for table mode.
				List<Listing> list = costItemSearchComposite.getItemsByType(Listing.class);
				batchSetItemFeatureModel(list, true);
			}
		});

		//清单项目特征文本显示
		MenuItem setListingFeatureTextModelMenu = new MenuItem(batchMenu, SWT.NONE);
		setListingFeatureTextModelMenu.setText("设置清单项目特征文本模式显示(&N)");
		setListingFeatureTextModelMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same path as the table-mode item, but passes false for text mode.
				List<Listing> list = costItemSearchComposite.getItemsByType(Listing.class);
				batchSetItemFeatureModel(list, false);
			}
		});
		
		//08清单转13清单
		MenuItem replaceTo13ListingItem = new MenuItem(batchMenu, SWT.NONE);
		replaceTo13ListingItem.setText("08清单转13清单");
		replaceTo13ListingItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(project.isListingLock() || project.isListingFeatureLock()){
					DialogAssistant.openInfomation("清单被锁定，无法进行操作!");
					return;
				}
				
				List<Listing> selectListings = costItemSearchComposite.getItemsByType(Listing.class);
				if(CollectionUtil.isEmpty(selectListings)){
					DialogAssistant.openInfomation("当前没有清单数据可转换");
					return;
				}
				
				// String.format is given no arguments, so the text is used as written, and a
				// second note line is appended after a newline.
				String message = String.format("即将对当前08清单转换为13清单，是否继续？");
				message = new StringBuilder(message).append("\n").append("(注：13清单计量规范部分规则有变化，请手动修改)").toString();
				ListingReplaceQuestionDialog dialog = new ListingReplaceQuestionDialog(costItemSearchComposite.getShell(), message);
				// Conversion runs only on OK, using the dialog's remark choice and the listing
				// database definition from ListingDBCodeUtil.getUnSLDBDef for this project.
				if(dialog.open() == Window.OK ){
					IListingService.ListingDBDef unSLDBDef = ListingDBCodeUtil.getUnSLDBDef(project);
					ListingBatchReplaceAction replaceAction = new ListingBatchReplaceAction(dialog.isNeedRemark(),unSLDBDef.getListingDBDef(),
							selectListings, project);
					replaceAction.replace();
				}
			}
		});
	}
	
	/**
	 * Switches the feature display of the given listings to table mode (true) or text mode (false)
	 * as a single command through execute. It refuses when either lock is set or the list is null
	 * or empty, and it refreshes the grid only after the command has run.
	 */
	private void batchSetItemFeatureModel(List<Listing> items, boolean isTableModel){
		
		if(project.isListingLock() || project.isListingFeatureLock()){
			DialogAssistant.openInfomation("当前清单特征处于锁定状态，无法切换清单特征模式!");
			return;
		}
		
		if(CollectionUtil.isEmpty(items)){
			DialogAssistant.openInfomation("请选择需要修改模式的清单!");
			return;
		}
		
		execute(new BatchChangeFeatureShowModelCommand(items, isTableModel));
		
		costItemSearchComposite.refreshGridViewer();
	}

	//设置主要菜单
	private void createMainMenu(ToolBar toolBar){
		// Same pop-up pattern as the batch menu: a plain tool item shows a shell menu placed just
		// below itself.
		final ToolItem mainItem = new ToolItem(toolBar, SWT.NONE);
		mainItem.setText("主要");
		final Menu mainMenu = new Menu(getShell());
		mainItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = mainItem.getBounds();
				mainMenu.setLocation(toolBar.toDisplay(rect.x, rect.y + rect.height));
				mainMenu.setVisible(true);
			}
		});
		
		buildMainMenu(mainMenu);
		
		removeMenuOnDispose(mainMenu);
	}
	
	/**
	 * Both items use the same handler logic, and buildSetMainListingAdapter fixes the target
	 * state, so one path serves both setting and clearing.
	 */
	private void buildMainMenu(Menu selectMenu){
		final MenuItem mainItem = new MenuItem(selectMenu, SWT.NONE);
		mainItem.setText("设为主要");
		SelectionListener selectionAdapter = buildSetMainListingAdapter(true);
		mainItem.addSelectionListener(selectionAdapter);
		
		final MenuItem cancelMainItem = new MenuItem(selectMenu, SWT.NONE);
		cancelMainItem.setText("取消主要");
		selectionAdapter = buildSetMainListingAdapter(false);
		cancelMainItem.addSelectionListener(selectionAdapter);
	}
	
	/**
	 * isMain is final so that the anonymous listener can capture it.
	 */
	private SelectionListener buildSetMainListingAdapter(final boolean isMain){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doingSetMainListing(isMain);
			}
		};
	}
	
	/**
	 * Sets or clears the main flag on the checked search rows. Checks run in a fixed order:
	 * missing project or grid, control price not editable, listing lock, nothing chosen, and then
	 * the selection empty before and after filtering.
	 */
	protected void doingSetMainListing(boolean isMain) {
		// Before the project or grid is attached there is nothing to act on, so the method returns
		// without a message.
		if(project == null || gridTreeViewer == null){
			return;
		}
		
		//修改主要项，需要控制价先可编辑
		if(!project.isControlPriceEditable()){
			DialogAssistant.openInfomation("控制价被锁定，无法进行操作!");
			return;
		}
		
		if(project.isListingLock()){
			DialogAssistant.openInfomation("当前处于清单锁定状态，无法修改主要项。");
			return;
		}
		
		// The cast throws if the search composite is not a CostItemSearchComposite, and a true
		// result from isChooseNone ends the method here.
		if(((CostItemSearchComposite)(costItemSearchComposite)).isChooseNone(isMain ? "设置主要清单":"取消主要清单")){
			return;
		}
		
		List<CostItemWithChoose> selectItems = costItemSearchComposite.getSelectItems();
		
		if(CollectionUtil.isEmpty(selectItems)){
			DialogAssistant.openInfomation(String.format("请选择%s的清单",isMain?"主要":"非主要"));
			return;
		}
		
		//已处于目标状态的清单不需要处理
		Iterator<CostItemWithChoose> iterator = selectItems.iterator();
		for (; iterator.hasNext();) {
			CostItemWithChoose costItemWithChoose = iterator.next();
			CostItem costItem = costItemWithChoose.getCostItem();
			if(costItem == null){
				iterator.remove();
				continue;
			}
			if(costItem instanceof Listing) {
				Listing listing = (Listing) costItem;
				if(listing.isMainCtrlItem() == isMain ) {
					iterator.remove();
				}
			}
		}
		
		// Filtering can empty the list, e.g. when every selected listing is already main, so the
		// same message is shown again.
		if(CollectionUtil.isEmpty(selectItems)){
			DialogAssistant.openInfomation(String.format("请选择%s的清单",isMain?"主要":"非主要"));
			return;
		}
		
		List<UndoableCommand> cmds = new ArrayList<UndoableCommand>();
		for (CostItemWithChoose costItemWithChoose : selectItems) {
			CostItem costItem = costItemWithChoose.getCostItem();
			ModifyMainCtrlItemCommand mainCtrlItemCommand = new ModifyMainCtrlItemCommand();
			// Each command sets the mainCtrlItem property of its item to isMain.
			mainCtrlItemCommand.initialize(costItem, "mainCtrlItem", isMain);
			cmds.add(mainCtrlItemCommand);
		}
		if(CollectionUtil.isEmpty(cmds)){
			return;
		}
		
		// All commands are handed over together under one name, so the whole selection is
		// submitted in a single call.
		executeAsMacro("批量设置清单主要", cmds);
		
		//刷新界面
		costItemSearchComposite.refreshGridViewer();
	}

}
