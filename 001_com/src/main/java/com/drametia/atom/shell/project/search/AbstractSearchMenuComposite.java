/*
 * Builds the drop-down tool bar menus that act on the rows chosen in a cost item search list:
 * batch quantity edits, a fee summary, remarks and tags. The constructor lays out the composite,
 * stores the list reference and then calls the abstract createContentArea, which subclasses fill
 * in. The protected create methods each add one tool item to a tool bar that the caller supplies.
 * Each menu handler reads the current selection from costItemSearchComposite and stops with an
 * information message when nothing usable is selected. Otherwise it changes the items and then
 * refreshes the list or the focused tab. The project and gridTreeViewer fields come from setters,
 * so they must be set before the quantity and tag handlers run.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.dialog.BaseItemRemarkDialog;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ListingQuotaFeeTotalDialog;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.atom.shell.util.project.BatchSetQtyAction;
import com.drametia.atom.shell.util.project.BatchSetQtyToValAction;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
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
 * 查询,定额子目,工料机库组合框,创建工具栏和菜蛋(因为组合框同时创建二个工具栏,所以工具栏和菜单控件名要统一)</br>
 * 
 */
public abstract class AbstractSearchMenuComposite extends CommandComposite {

  /** CostItem列表对象引用 */
  protected ICostItemComposite costItemSearchComposite;

  /** 工程变量绑定工程对象 */
  protected Project project;

  /** 结果区变量绑定结果区控件 */
  protected GridTreeViewer gridTreeViewer;

  /**
   * 设置工程对象
   * @param project 设置工程对象
   */
  public void setProject(final Project project) {
    // Passed unchanged to the batch quantity actions; a null value is not checked here.
    this.project = project;
  }

  /**
   * 设置查询结果列表控件对象
   * @param gridTreeViewer 设置查询结果列表控件对象
   */
  public void setGridTreeViewer(final GridTreeViewer gridTreeViewer) {
    // Only the tag and untag handlers use this viewer, to repaint the changed rows.
    this.gridTreeViewer = gridTreeViewer;
  }

  /**
   * @param parent
   * @param style
   * @param costItemSearchComposite
   */
  public AbstractSearchMenuComposite(final Composite parent,
      final int style,
      final ICostItemComposite costItemSearchComposite) {
    super(parent,style);
    GridLayoutFactory.fillDefaults().applyTo(this);
    // Stretches horizontally to fill the parent but keeps its preferred height.
    GridDataFactory.fillDefaults().grab(true,false).applyTo(this);
    this.costItemSearchComposite = costItemSearchComposite;
    // Runs last, so the layout and the list reference already exist. Because it runs inside this
    // constructor, any field initializers a subclass declares have not yet run when its override
    // executes.
    createContentArea();
  }

  /**
   * 创建显示部位
   */
  protected abstract void createContentArea();

  /**
   * 创建工程量设置下拉菜单
   * @param toolBar 工具栏控件
   */
  protected void createSetQtyMenu(final ToolBar toolBar) {
    // 创建项目工作量设置工具下拉条
    final ToolItem qtyItem = new ToolItem(toolBar,SWT.NONE);
    qtyItem.setText("工程量批量设置");
    // The menu belongs to the shell, not the tool item, so the item's selection listener has to
    // place it and show it by hand.
    final Menu qtyItemMenu = new Menu(getShell());
    qtyItem.addListener(SWT.Selection,new Listener() {

      @Override
      public void handleEvent(final Event event) {
        final Rectangle bounds = qtyItem.getBounds();
        // The menu opens at the item's bottom-left corner, converted from tool bar to screen
        // coordinates; for bounds x=10, y=0, height=22, the point (10,22) on the tool bar is
        // mapped to the display.
        qtyItemMenu.setLocation(toolBar.toDisplay(bounds.x,bounds.y + bounds.height));
        qtyItemMenu.setVisible(true);
      }
    });
    buildQtMenu(qtyItemMenu);

    // 因为菜单控件没有放置到工具栏中以便自动处理,只能手工处理
    removeMenuOnDispose(qtyItemMenu);
  }

  /**
   * 创建工程量设置菜单
   * @param qtyItemMenu
   */
  protected void buildQtMenu(final Menu qtyItemMenu) {
    // 批量 调整 工作量 条目
    final MenuItem modifyQtyItem = new MenuItem(qtyItemMenu,SWT.NONE);
    modifyQtyItem.setText("批量调整工程量(&G)");
    modifyQtyItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        // Only selected rows that are BaseItem instances are counted. If the selection holds no
        // such rows, nothing is changed and no refresh happens.
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择需要调整的对象");
          return;
        }
        // 批量修改定额工作量
        final Shell shell = costItemSearchComposite.getShell();
        // The dialog is parented on the list's shell, and the list is refreshed once the call
        // returns.
        new BatchSetQtyAction().setQty(shell,project,selectItems);
        // 刷新结果列表
        costItemSearchComposite.refreshGridViewer();
      }
    });
    // 批量 调整 工作量系数 条目
    final MenuItem modifyQtyCoefMenuItem = new MenuItem(qtyItemMenu,SWT.NONE);
    modifyQtyCoefMenuItem.setText("批量调整工程量系数(&X)");
    modifyQtyCoefMenuItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择需要调整的对象");
          return;
        }
        // 批量修改定额工作量系数
        new BatchSetQtyAction().setQtyCoef(costItemSearchComposite.getShell(),
            project,
            selectItems);
        // 刷新结果列表
        costItemSearchComposite.refreshGridViewer();
      }
    });
    // 保留计算结果去除计算式 条目
    final MenuItem modifyQtyTovalItem = new MenuItem(qtyItemMenu,SWT.NONE);
    modifyQtyTovalItem.setText("保留计算结果去除计算式(&Z)");
    modifyQtyTovalItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择需要调整的对象");
          return;
        }
        // 批量修改单位工程量
        new BatchSetQtyToValAction().setQty(costItemSearchComposite.getShell(),
            project,
            selectItems);
        // 刷新结果列表
        costItemSearchComposite.refreshGridViewer();
      }
    });        
  }

  /**
   * 创建汇总计算下拉菜单
   * @param toolBar 工具栏控件
   */
  protected void createSummaryMenu(final ToolBar toolBar) {
    // A plain button with no drop-down; clicking it goes straight to doingSumFullCost.
    WidgetFactory.createToolItem(toolBar,"费用汇总",buildSumFullCostListener());
  }

  /**
   * 创建费用汇总计算事件
   * @return 费用汇总选择监听器
   */
  private SelectionListener buildSumFullCostListener() {
    return new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        doingSumFullCost();
      }
    };
  }

  /**
   * 执行费用汇总计算
   */
  protected void doingSumFullCost() {
    // Reads the wrapper rows rather than filtering by type, because the dialog needs listings and
    // quotas kept apart.
    final List<CostItemWithChoose> selectItems = costItemSearchComposite.getSelectItems();
    if (CollectionUtil.isEmpty(selectItems)) {
      openInformation("请先选择要统计的项目!");
      return;
    }
    final List<Listing> listings = new ArrayList<Listing>();
    final List<Quota> quotas = new ArrayList<Quota>();
    for (final CostItemWithChoose costItemWithChoose : selectItems) {
      final CostItem costItem = costItemWithChoose.getCostItem();
      // A wrapper row can carry no cost item, and such rows are skipped.
      if (costItem == null) {
        continue;
      }
      // Items that are neither a Listing nor a Quota are dropped. For example, two listings, one
      // quota and one other item give lists of size 2 and 1. The dialog still opens with two empty
      // lists if the selection held only other kinds.
      if (costItem instanceof Listing) {
        listings.add((Listing)costItem);
      } else if (costItem instanceof Quota) {
        quotas.add((Quota)costItem);
      }
    }
    final ListingQuotaFeeTotalDialog dialog = new ListingQuotaFeeTotalDialog(getShell(),
        listings,
        quotas);
    dialog.open();
  }

  /**
   * 创建批注工具条目
   * @param toolBar 工具栏对象
   */
  protected void createRemarkMenu(final ToolBar toolBar) {
    final ToolItem batchItem = new ToolItem(toolBar,SWT.NONE);
    batchItem.setText("批注");
    // Built the same way as the quantity menu: created on the shell and positioned under the item
    // when it is clicked.
    final Menu batchMenu = new Menu(getShell());
    batchItem.addListener(SWT.Selection,new Listener() {

      @Override
      public void handleEvent(final Event event) {
        final Rectangle bounds = batchItem.getBounds();
        batchMenu.setLocation(toolBar.toDisplay(bounds.x,bounds.y + bounds.height));
        batchMenu.setVisible(true);
      }
    });
    buildRemarkBatchMenu(batchMenu);

    // 因为菜单控件没有放置到工具栏中以便自动处理,只能手工处理
    removeMenuOnDispose(batchMenu);
  }

  /**
   * 创建批注下拉菜单
   * @param batchMenu
   */
  private void buildRemarkBatchMenu(final Menu batchMenu) {
    // 批量添加/修改批注
    final MenuItem setRemarkMenu = new MenuItem(batchMenu,SWT.NONE);
    setRemarkMenu.setText("添加/修改批注(&A)");
    setRemarkMenu.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择要批注的对象！");
          return;
        }
        // 打开
        final BaseItemRemarkDialog dialog = new BaseItemRemarkDialog(getShell(),selectItems);
        dialog.open();

        // 因为对象内容刷新
        ProjectViewUtils.refreshFocusTabItem();
      }
    });

    // 批量删除批注信息
    final MenuItem delRemarkMenu = new MenuItem(batchMenu,SWT.NONE);
    delRemarkMenu.setText("删除选中批注(&D)");
    delRemarkMenu.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择要删除批注的对象！");
          return;
        }
        for (final BaseItem listing : selectItems) {
          // Setting null clears the remark on every selected item, with no confirmation first.
          listing.setRemark(null);
        }
        // 因为对象内容刷新
        ProjectViewUtils.refreshFocusTabItem();
      }
    });
  }

  /**
   * 创建条目标记按钮工具
   * @param toolBar 工具栏对象
   */
  protected void createTagMenu(final ToolBar toolBar) {
    final ToolItem batchItem = new ToolItem(toolBar,SWT.NONE);
    batchItem.setText("标记");
    final Menu batchMenu = new Menu(getShell());
    batchItem.addListener(SWT.Selection,new Listener() {

      @Override
      public void handleEvent(final Event event) {
        final Rectangle bounds = batchItem.getBounds();
        batchMenu.setLocation(toolBar.toDisplay(bounds.x,bounds.y + bounds.height));
        batchMenu.setVisible(true);
      }
    });
    // 创建动态子菜单
    buildBatchTagMenu(batchMenu);

    // 因为菜单控件没有放置到工具栏中以便自动处理,只能手工处理
    removeMenuOnDispose(batchMenu);
  }

  /**
   * 创建标记下拉菜单
   * @param batchMenu
   */
  private void buildBatchTagMenu(final Menu batchMenu) {
    // The menu is rebuilt each time it opens, so tags added to or removed from TagManager since
    // the last opening show up.
    batchMenu.addMenuListener(new MenuListener() {

      // 缓存业务菜单列表，以便根据情况动态删除
      List<MenuItem> subMenuList = new ArrayList<MenuItem>();

      @Override
      public void menuShown(final MenuEvent e) {
        // 先清空缓存中的视图对象
        if (!subMenuList.isEmpty()) {
          // Disposes every item built last time, including the separator and the delete item, so
          // nothing is left twice; the cache is then emptied to match.
          for (int i = subMenuList.size() - 1; i >= 0; i--) {
            final MenuItem mItem = subMenuList.get(i);
            mItem.dispose();
          }
          subMenuList.clear();
        }

        // 菜单文字使用标记ID
        final List<TagItem> tagList = TagManager.getTagListOrderByShortKey();
        // With no tags, the menu still gets the separator and the delete item.
        if (!tagList.isEmpty()) {
          for (final TagItem tagItem : tagList) {
            final MenuItem mItem = new MenuItem(batchMenu,SWT.NONE);
            mItem.setText("标记为:" + tagItem.getTagID());
            // The tag is stored on the item and read back when it is clicked, so each item applies
            // its own tag.
            mItem.setData(tagItem);
            mItem.addSelectionListener(new SelectionAdapter() {

              @Override
              public void widgetSelected(final SelectionEvent e) {
                doTag((TagItem)mItem.getData());
              }
            });
            subMenuList.add(mItem);
          }
        }
        // 添加分隔线
        subMenuList.add(new MenuItem(batchMenu,SWT.SEPARATOR));

        // 清空选中的删除标记
        final MenuItem menuItem = new MenuItem(batchMenu,SWT.NONE);
        // Added after the tag entries and the separator, so it always sits at the bottom of the
        // menu.
        menuItem.setText("删除选中对象的标记");
        menuItem.addSelectionListener(new SelectionAdapter() {

          @Override
          public void widgetSelected(final SelectionEvent e) {
            doDelTag();
          }
        });
        // Cached with the tag items so it is disposed on the next opening.
        subMenuList.add(menuItem);
      }

      /**
       * 执行标记
       * @param tag
       */
      final void doTag(final TagItem tag) {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择要标记的对象！");
          return;
        }
        // Overwrites any tag an item already had with this tag's ID.
        for (final BaseItem baseItem : selectItems) {
          baseItem.setTagID(tag.getTagID());
        }

        // 刷新当前显示的内容
        gridTreeViewer.update(costItemSearchComposite.getSelectItems().toArray(),
            new String[] {"name"});
        // The viewer update before this call repaints only the name column of the selected wrapper
        // rows. The focused tab is then refreshed as well.
        ProjectViewUtils.refreshFocusTabItem();
      }

      /**
       * 执行删除标记
       */
      final void doDelTag() {
        // 返回选择的条目
        final List<BaseItem> selectItems = costItemSearchComposite.getItemsByType(BaseItem.class);
        if (CollectionUtil.isEmpty(selectItems)) {
          openInformation("请选择要删除标记的对象！");
          return;
        }
        for (final BaseItem baseItem : selectItems) {
          // A null tag ID marks the item as untagged.
          baseItem.setTagID(null);
        }
        // 刷新当前显示的内容
        gridTreeViewer.update(costItemSearchComposite.getSelectItems().toArray(),
            new String[] {"name"});
        // Same two refreshes as in doTag.
        ProjectViewUtils.refreshFocusTabItem();
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.MenuListener#menuHidden(org.eclipse.swt.events.MenuEvent)
       */
      @Override
      public void menuHidden(final MenuEvent e) {

      }
    });
  }
}
