package com.drametia.atom.shell.project.material;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.MaterialComparatorUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.MaterialToolTipBody;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.support.MaterialCodeEditingSupport;
import com.drametia.atom.shell.speclisting.filter.RCJGridFilter;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.shell.windowsexplorer.dialog.InputCommonDialog;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Grid view of the current project's materials, with the category/group filter combos, the range
 * combo and the right-click menu that changes material prices and flags in bulk.
 */
public class MaterialComposite extends HComposite implements
    IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
  private MaterialDataViewerEx materialDataViewer;
  private MaterialFilter materialFilter; // 过滤器

  private MaterialFilterType filter = MaterialFilterType.NONE_FILTER;

  protected GridTreeViewer gridTreeViewer;
  protected Grid grid;

  private Object filterVariable = null;

  protected CostItem costItem;
  private long costItemID;
  private boolean isUseBefPrice = false;
  private double oldTotalPrice = 0;

  protected ColumnGenerator generator;

  //材料编码编辑支持
  protected MaterialCodeEditingSupport codeEditingSupport;

  // 范围选择的combo
  private Combo rangeCombo;
  // 分类选择 下拉框
  protected Combo combo;
  //添加锁定列编辑支持列表
  protected List<IMateEditingSupport> lockEdittingSupports;
  //添加锁定列Color提供列表
  protected List<MaterialLabelProvider> lockLabelProviders;
  //刷新市场价时，需要一起设置
  protected MateMarketPriceColLabelProvider marketPriceLabelProvider;

  /**
   * A null cost item is ignored and the previous one stays shown. If the item's root is not a
   * Project, the grid is emptied. Otherwise the focus column and focused row data are captured
   * first, because setInput rebuilds every GridItem and the old item would no longer match.
   */
  public void setCostItem(CostItem costItem) {
    if (costItem == null) {
      return;
    }

    this.costItem = costItem;
    refreshTagCombo();  // 刷新材料标注下列列表

    IBaseItem root = costItem.getRoot();
    if (!(root instanceof Project)) {
      grid.deselectAll();
      gridTreeViewer.setInput(null);
      return;
    }

    // 记录当前焦点列和焦点行数据
    GridColumn focusColumn = grid.getFocusColumn();
    if (focusColumn == null) {
      focusColumn = GridUtil.getFirstVisibleColumn(grid);
    }
    GridItem curFocusItem = grid.getFocusItem();

    // The row's data object is kept rather than its index, so focus returns to the same material
    // even after re-sorting or filtering moves it.
    Object focusData = null;
    if (curFocusItem != null) {
      focusData = curFocusItem.getData();
    }

    // Project 强转
    Project project = (Project) root;

    // 不含税价开关
    isUseBefPrice = project.isUseBeforeTaxPrice();
    // 增加一个值浮率列显示的影藏和显示
    setPriceFixRateColVisible(project);

    // The new id must reach the viewer, the material filter and every RCJGridFilter before
    // setInput, so the rows are filtered for this item from the first refresh.
    costItemID = costItem.getId();
    // 在所有的Viewer里设置
    materialDataViewer.setId(costItemID);
    // 在过滤器里设置
    materialFilter.setId(costItemID);
    // 设置所有用到的过滤器里
    ViewerFilter[] filters = gridTreeViewer.getFilters();
    if (CollectionUtil.isEmpty(filters)) {
    } else {
      for (ViewerFilter filter : filters) {
        if (filter instanceof RCJGridFilter) {
          RCJGridFilter rcjFilter = (RCJGridFilter) filter;
          rcjFilter.setCosItemId(costItemID);
        }
      }
    }

    // Selection and scroll position are reset before the new input so that no stale selection of
    // the previous item survives.
    grid.deselectAll();

    // 滚动条回到顶部
    ScrollBar verticalBar = grid.getVerticalBar();
    if (verticalBar != null) {
      verticalBar.setSelection(0);
    }

    // 对材料重排序
    resetMaterialsSortIndex(costItem);

    // The code editor gets the same list instance as the viewer, so code edits act on the rows
    // shown.
    gridTreeViewer.setInput(project.getMaterialList());
    // 给编码编辑器设置数据
    if (this.codeEditingSupport != null) {
      this.codeEditingSupport.setList(project.getMaterialList());
      this.codeEditingSupport.setId(costItemID);
    }
    setGridSelection(focusColumn, focusData);
    // The project total at load time is stored in oldTotalPrice.
    oldTotalPrice = project.getTotal();
    // 处理信息价调差价格列是否显示
    hideXMPriceDiffColumnIfNeed(generator);

    //设置范围数据
    setRangeInfo(); // 设置范围下拉框的model
  }

  /**
   * 对材料数据重排序
   * @param costItem
   */
  protected void resetMaterialsSortIndex(CostItem costItem) {
    MaterialComparatorUtil.resetMaterialsSortIndex(costItem);
  }

  /**
   * 设置范围
   */
  protected void setRangeInfo() {
    this.rangeCombo.setItems(this.getRangeItems());
    this.rangeCombo.select(this.getRangeIndex());
  }

  /**
   * 设置单元格选中
   *
   * @param focusColumn
   * @param focusData
   */
  private void setGridSelection(GridColumn focusColumn, Object focusData) {
    // 获取上次按下停留的行号
    GridItem newFocusItem = null;
    if (focusData != null) {
      newFocusItem = GridUtil.findItem(grid, focusData);

      if (newFocusItem != null) {
        if (!newFocusItem.isVisible()) {
          newFocusItem = null;
        }
      }
    }

    if (newFocusItem == null) {
      newFocusItem = getGridFirstSelectAndFocusItem();
    }
    if (newFocusItem != null) {
      grid.showItem(newFocusItem);
      grid.setFocusItem(newFocusItem);
    }

    // 得到上次按下鼠标的单元格
    if (focusColumn != null && focusColumn.isVisible()) {
      grid.setFocusColumn(focusColumn);
    }

    // 分析单元格对应表格的哪个单元格，并使其选中
    Point focusCell = grid.getFocusCell();
    if (focusCell != null) {
      grid.selectCell(focusCell);
      // SWT sends no Selection event for programmatic selectCell, so one is fired by hand so that
      // selection listeners update for the restored cell.
      grid.notifyListeners(SWT.Selection, new Event());
    }
  }

  private GridItem getGridFirstSelectAndFocusItem() {
    if (grid.getItemCount() > 0) {
      return grid.getItem(0);
    }
    return null;
  }

  /**
   * 改变编辑状态
   */
  protected void changeEditStatus() {
    // 清单项下不可编辑
    boolean canEdit = false;
    // Materials under a SpecListing are read-only; any other cost item makes them editable. The
    // lists, codeEditingSupport and marketPriceLabelProvider must be set before this is called.
    if (costItem instanceof SpecListing) {
      canEdit = false;
    } else {
      canEdit = true;
    }
    for (IMateEditingSupport support : this.lockEdittingSupports) {
      support.setCanEdit(canEdit); // 设置编辑状态
    }
    // 材料编码
    this.codeEditingSupport.setCanEdit(canEdit);
    // 添加锁定列Color提供列表
    for (MaterialLabelProvider labelProvider : this.lockLabelProviders) {
      labelProvider.setCanEdit(canEdit);
    }
    // 刷新市场价时，需要一起设置
    this.marketPriceLabelProvider.setCanEdit(canEdit);
  }

  // 增加一个值浮率列显示的影藏和显示
  private void setPriceFixRateColVisible(Project project) {
    // The column is found by its header text, so renaming the header silently turns this off. It
    // is shown only when the project has a price-fix file name.
    GridColumn column = grid.getColumn("下浮率(%)");
    if (column == null) {
      return;
    }
    column.setVisible(!(StringUtil.isStringEmptyOrNull(project
        .getMatePriceFixFileName())));
  }

  /**
   * 更改材料类型需要事件
   *
   * @param event
   */
  protected void changeType(SelectionEvent event) {
    // Labels are matched to the exact combo texts. Each category maps to a set of type codes, for
    // example "人工" gives {R}. "全部材料设备" is the union {C, Z, CS, CB, G, SB}, so only R and J are
    // left out.
    Combo cbo = (Combo) event.widget;
    String text = cbo.getText();
    // 全部
    if ("全部".equals(text)) {
      filter = MaterialFilterType.NONE_FILTER;
      filterVariable = null;
    } else if ("人工".equals(text)) { // 人工
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("R");
      filterVariable = filterVals;
    } else if ("材料".equals(text)) { // 材料
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("C");
      filterVariable = filterVals;
    } else if ("机械".equals(text)) { // 机械
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("J");
      filterVariable = filterVals;
    } else if ("主材".equals(text)) { // 主材
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("Z");
      filterVariable = filterVals;
    } else if ("设备".equals(text)) { // 设备
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("SB");
      filterVariable = filterVals;
    } else if ("构件".equals(text)) { // 构件
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("G");
      filterVariable = filterVals;
    } else if ("半成品".equals(text)) { // 半成品
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("CB");
      filterVariable = filterVals;
    } else if ("商品砼".equals(text)) {  // 商品砼
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("CS");
      filterVariable = filterVals;
    } else if ("全部材料设备".equals(text)) { // 材料设备
      filter = MaterialFilterType.RCJ_FILTER;
      Set<String> filterVals = new HashSet<>();
      filterVals.add("C");
      filterVals.add("Z");
      filterVals.add("CS");
      filterVals.add("CB");
      filterVals.add("G");
      filterVals.add("SB");
      filterVariable = filterVals;
    } else if ("构件组成".equals(text)) { // 构件组成
      filter = MaterialFilterType.GJ_CONTAINS;
      filterVariable = null;
    } else if ("主要".equals(text)) { // 主要
      filter = MaterialFilterType.MAIN_FILTER;
      filterVariable = null;
    } else if ("甲供".equals(text)) { // 甲供
      filter = MaterialFilterType.JG_FILTER;
      filterVariable = null;
    } else if ("零价格".equals(text)) { // 零价格
      filter = MaterialFilterType.ZERO_PRICE;
      filterVariable = null;
    } else if ("有误信息价".equals(text)) { // 错误信息价
      filter = MaterialFilterType.ERROR_MONPRICE;
      filterVariable = null;
    } else if ("未使用信息价".equals(text)) { // 未使用信息价
      filter = MaterialFilterType.UNUSE_MONPRICE;
      filterVariable = null;
    } else if ("选中".equals(text)) { // 选中
      filter = MaterialFilterType.SELECTED_FILTER;
      filterVariable = null;
    } else { // 分类
      // Any other text is taken as a group name, read from combo rather than the event's widget.
      // groupMaterialFilter already applies the filter and refreshes, and the lines below apply it
      // again when costItem is set.
      String name = combo.getText();
      groupMaterialFilter(name);
    }
    // 当costItem不为空时才进行filter的设定
    if (costItem != null) {
      // If the root is null, this returns before the filter is applied and before the first row is
      // selected.
      Project project = (Project) costItem.getRoot();
      if (project == null) {
        return;
      }
      // 设置filtertype
      materialFilter.setFilterType(filter, filterVariable);
      materialDataViewer.setFilter(filter);
      // 刷新grid
      gridRefresh();
    }
    // 加自动选择行的功能
    MaterialToolTipBody.close(1);
    // 如果有内容的话选择并focus其中第一个行
    initGridFirstSelection();
  }

  /**
   * 材料数据过滤
   *
   * @param name
   */
  public void groupMaterialFilter(String name) {
    // 按分组过滤
    Project project = CostAuditExecuteAction.getCurrentProject();
    MaterialGroup materialGroup =
        project.getMaterialGroupManager().getMaterialGroup(name);
    this.filter = MaterialFilterType.GROUP;
    this.filterVariable = materialGroup;
    // 设置filtertype
    materialFilter.setFilterType(filter, filterVariable);
    // 刷新grid
    gridRefresh();
    // 如果有内容的话选择并focus其中第一个行
    initGridFirstSelection();
  }

  /**
   * 如果有内容的话选择并focus其中第一个行
   */
  protected void initGridFirstSelection(){
    // Does nothing on an empty grid. Otherwise it selects, scrolls to and focuses the first
    // visible cell.
    if (grid.getItemCount() > 0) {
      Point firstCell = GridUtil.getFirstVisbleCell(this.grid);
      if (firstCell != null) {
        grid.selectCell(firstCell);
        grid.showSelection();
        grid.setFocusColumn(grid.getColumn(firstCell.x));
        grid.setFocusItem(grid.getItem(firstCell.y));
      }
    }
  }

  /**
   * 生成弹出菜单
   */
  protected void buildPopupMenu() {
    // One menu per composite. Its items are updated on each show through createMenuListener, and
    // it is disposed together with the composite. The order of the create calls below is the menu
    // order.
    Menu menu = new Menu(grid);  // 菜单
    grid.setMenu(menu);

    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        createMenuListener(menu); // 创建
      }
    });

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        menu.dispose();
      }
    });

    // 设置标注
    createTagMenuItem(menu);
    // 重报价
    createReQuotaMenuItem(menu);
    // 补充报价
    createEditBCPMenuItem(menu);
    // 保存材料匹配关系
    createSaveMateMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 调整价格
    createAjustPricMenuItem(menu);
    // 使用信息价
    createUseMonPriceMenuItem(menu);

    //信息价锁价
    createMiPriceFix(menu);
    //选中信息价锁价
    createSelMiPriceFix(menu);

    // 调整控制价
    createCtrlPriceMenu(menu);
    // 审核操作
    createAuditOperatorMenu(menu);
    // 查找波段
    createSearchBandMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 设为主要
    createSetMainMenuItem(menu);
    // 批量设置基准价
    createSetStandardPrice(menu);
    // 批量设置风险承包幅度
    createSetMainMateFXCoef(menu);

    createSeparatorMenuItem(menu);

    // 锁定材料价格
    createLockMateMenuItem(menu);
    // 设为人材机
    createSetMateRCJTypeMenuItem(menu);
    // 设为甲供
    createSetMateProvMenuItem(menu);
    // 设置材料类型
    createSetMateTypeMenuItem(menu);
    // 分割线
    createSeparatorMenuItem(menu);

    // 点选组价替换
    createMulRepMateMenuItem(menu);
    // 取消材料点选组价替换
    createCancelRepMateMenuItem(menu);
    // 设为补充报价
    createSetBCMateMenuItem(menu);

    // 更新在用机械
    createUpdateMachineMenuItem(menu);
    // 取消在用机械
    createCancelMachineMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 更新材料单价
    createUpdateMatePriceMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 设置
    createGridSetMenuItem(menu);
    // 锁定拖拽
    createLockMenuItem(menu);

    // 分割线
    createSeparatorMenuItem(menu);
    // 材料价格汇总表
    createExportExcelMenuItem(menu);

    // 导出选中材料
    createExportSelectMaterialMenuItem(menu);
  }

  /**
   * 批量设置基准价（当前）
   */
  protected void createSetStandardPrice(Menu menu) {
    MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
    menuItem.setText("批量设置基准价");

    Menu priceMenu = new Menu(menu);
    menuItem.setMenu(priceMenu);
    priceMenu.addMenuListener(buildStandardPriceMenuListener(priceMenu));
  }

  /**
   * Sub-items are disposed and rebuilt on every show, so an override of getLockType takes effect
   * without restarting. Each item passes its own captured type.
   */
  private MenuListener buildStandardPriceMenuListener(Menu lockMenu) {
    return new MenuListener() {
      // 用来装载子菜单对象
      List<MenuItem> subMenuList = new ArrayList<MenuItem>();

      @Override
      public void menuShown(MenuEvent e) {
        // 如果列表不为空，表示已经存在了
        if (!subMenuList.isEmpty()) {
          for (int i = subMenuList.size() - 1; i >= 0; i--) {
            MenuItem mItem = subMenuList.get(i);
            mItem.dispose();
          }
          subMenuList.clear();
        }
        String[] lockType = getLockType();
        for (final String type : lockType) {
          final MenuItem mItem = new MenuItem(lockMenu, SWT.NONE);
          mItem.setText(type + "->基准价");
          mItem.setData(type);      // 设置类型
          mItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
              multiSetStandardPrice(type);
            }
          });
          subMenuList.add(mItem);
        }
      }

      @Override
      public void menuHidden(MenuEvent e) {
      }
    };
  }

  /**
   * 获取可设为基准价的价格类型：信息价，不含税价，含税价，控制价
   */
  protected String[] getLockType() {
    // These strings must match the branches in multiSetStandardPrice. A type with no matching
    // branch leaves the standard price unchanged.
    String[] lockType = {"信息价", "不含税价", "含税价", "控制价"};
    return lockType;
  }

  /**
   * The selection is narrowed in place to main, non-reverse materials. The message is picked
   * before the emptiness check, so when only reverse materials were selected the user sees the
   * reverse-material message instead of the generic one.
   */
  protected void multiSetStandardPrice(String type) {
    List<Material> selectMates = getSelectMaterials();
    boolean found = filterMainMaterial(selectMates);
    String message = "请选择主要材料设备后操作";
    if (found) {
      message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
    }
    if (CollectionUtil.isEmpty(selectMates)) {
      DialogAssistant.openInfomation(message);
      return;
    }
    for (Material material : selectMates) {
      if (StringUtil.sameStr("信息价", type)) {
        material.setStandardPrice(material.getMonPrice());
      } else if (StringUtil.sameStr("不含税价", type)) {
        material.setStandardPrice(material.getbTMarketPrice());
      } else if (StringUtil.sameStr("含税价", type)) {
        material.setStandardPrice(material.getaTMarketPrice());
      } else if (StringUtil.sameStr("控制价", type)) {
        material.setStandardPrice(material.getFjCtrlPrice());
      }
    }
    // 刷新
    gridRefresh();
  }

  /**
   * 批量设置主要材料风险承包幅度
   */
  private void createSetMainMateFXCoef(Menu menu) {
    MenuItem menuItem = new MenuItem(menu, SWT.NONE);
    menuItem.setText("批量设置风险承包幅度");
    menuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        batchSetMainMateFXCoef();
      }
    });
  }

  /**
   * 批量设置主要材料风险承包幅度
   */
  protected void batchSetMainMateFXCoef() {
    // Same narrowing as multiSetStandardPrice. Cancel or non-numeric input leaves every material
    // unchanged. Otherwise the same rounded value is given to every remaining material.
    List<Material> selectMates = getSelectMaterials();
    boolean found = filterMainMaterial(selectMates);
    String message = "请选择主要材料设备后操作";
    if (found) {
      message = ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
    }
    if (CollectionUtil.isEmpty(selectMates)) {
      DialogAssistant.openInfomation(message);
      return;
    }
    String coef = getCoef();
    if (coef == null) {
      return;
    }
    if (!NumberUtil.isDouble(coef)) {
      return;
    }
    for (Material material : selectMates) {
      material.setFxCoef(
          FuncMath.roundFloatTo(Double.valueOf(coef), -6)
      );
    }

    gridRefresh();
  }

  /**
   * 获取输入的系数
   */
  protected String getCoef() {
    // 系数文本输入框
    InputCommonDialog input =
        new InputCommonDialog(getShell(), "调整风险承包幅度", "请输入调整幅度(%):", "5",
            new IInputValidator() {
              @Override
              public String isValid(String newText) {
                // This only checks that the text parses as a double. Returning null enables OK.
                if (!NumberUtil.isDouble(newText)) {
                  return "请输入幅度值，风险承包幅度控制在±5%以内";
                }
                return null;
              }
            });

    if (input.open() == Window.OK) {
      return input.getValue();
    }

    return null;
  }


  /**
   * 只保留主要材料并去除反算材料，去除过反算材料时返回true
   */
  protected boolean filterMainMaterial(List<Material> materials) {
    // Removal goes through the iterator to avoid ConcurrentModificationException. The reverse
    // check comes first, so a reverse material that is also main is removed and flagged. Example:
    // [A main, B main and reverse, C not main] becomes [A] and returns true.
    boolean result = false;
    Iterator<Material> iterator = materials.iterator();
    while (iterator.hasNext()) {
      Material mate = iterator.next();
      if (ReverseCLFUtil.isReverseMate(mate)) {
        iterator.remove();
        result = true;
      } else if (!mate.isMainMate()) {
        iterator.remove();
      }
    }
    return result;
  }

  /**
   * 添加批量锁定材料价格的popupmenu项目
   */
  private void createLockMateMenuItem(Menu menu) {

    // The submenu is empty until shown; its items are filled in by the listener.
    MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
    menuItem.setText("批量锁定材料价格");

    Menu lockMenu = new Menu(menu);
    menuItem.setMenu(lockMenu);
    lockMenu.addMenuListener(buildLockMateMenuListener(lockMenu));
  }

}
