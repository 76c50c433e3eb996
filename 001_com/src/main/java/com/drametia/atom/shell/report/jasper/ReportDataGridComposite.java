/*
 * Shows report containers (ReportData) and report leaves (ReportItem) as a tree in a Nebula grid,
 * with a keyword filter, a check column and a preview of the selected report. setInput stores the
 * list, clears all check flags and hands it to the base viewer; afterSetInput then expands the
 * path to the first report, selects it and previews it. Searching, checking and expanding each
 * refresh the viewer, expand it and then prune container rows left without children. dataSource,
 * keyWord and checkedItmes are shared by these paths. checkedItmes is created only in
 * setDataViewer, and searcheFilter only in createGridPart, so both must run before setInput,
 * setSearchKeyWord or setDsCheck.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.shell.report.jasper.data.ReportData;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IKeyWordProvider;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.atom.shell.report.jasper.listener.IReportPreviewIntf;
import com.drametia.atom.shell.report.jasper.provider.ReportItemViewFilter;
import com.drametia.atom.shell.util.grid.dataviewer.ReportDataViewerEx;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ReportDataGridComposite extends BaseGridComposite implements IReportItemSelectionListener,
		IKeyWordProvider {

  /**
   * Target of previewReport calls; while it is null, selecting a report previews nothing.
   */
  private IReportPreviewIntf previewIntf;
  /**
   * Last report sent to the preview, compared by identity so that selecting the same instance
   * again does not reload it.
   */
  private ReportItem previewItem;

  /**
   * Sets the preview intf.
   *
   * @param previewIntf
   *            The previewIntf to set
   */
  public void setPreviewIntf(IReportPreviewIntf previewIntf) {
    this.previewIntf = previewIntf;
  }

  /**
   * Root list from setInput, walked recursively to clear or set check flags and to collect report
   * items.
   */
  protected List<ReportData> dataSource;
  protected ReportItemViewFilter searcheFilter;
  /**
   * Passed as the same list instance to both data viewers, so checks made on either row type end
   * up here; it is cleared on new input, on a new search and by setDsCheck.
   */
  private List<ReportItem> checkedItmes;
  /**
   * Current search text; while it is non-empty, refresh and expand paths also prune empty
   * containers.
   */
  private String keyWord;

  /**
   * The grid listeners are added only after the base constructor has returned, because they need
   * the grid that constructor builds.
   */
  public ReportDataGridComposite(Composite parent, String schemeName) {
    super(parent, schemeName, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    buildGridEvent();
  }

  public Control createTopPart(Composite parent) {
    return null;
  }

  /**
   * Check flags are cleared before filtering and the tree is fully expanded, so every matching
   * leaf has a row before pruning. An empty key restores the default expansion and selection
   * instead.
   */
  public void setSearchKeyWord(String key) {
    keyWord = key;
    clearCheckStatus(dataSource);
    searcheFilter.setSearchText(key);
    grid.deselectAll();
    gridTreeViewer.refresh();
    gridTreeViewer.expandAll();
    if (!StringUtil.isStringEmptyOrNull(key)) {
      adjustGridItem();
    } else {
      afterSetInput();
    }
    checkedItmes.clear();
  }

  /**
   * Walks from the last row to the first so that grid.remove(i) never shifts the index of a row
   * still to be visited. Only childless rows whose data is a container (not a report) are removed.
   * Example: rows [A with children, B childless container, r report] keeps r, removes B, keeps A.
   */
  private void adjustGridItem() {
    if (StringUtil.isStringEmptyOrNull(keyWord)) {
      return;
    }
    GridItem[] items = grid.getItems();
    if (CollectionUtil.isEmpty(items)) {
      return;
    }
    for (int i = items.length - 1; i >= 0; i--) {
      GridItem gridItem = items[i];
      if (gridItem.hasChildren()) {
        continue;
      }
      Object itmData = gridItem.getData();
      if (itmData instanceof ReportItem) {
        continue;
      }
      if (!(itmData instanceof ReportData)) {
        continue;
      }
      if (hasRptItem(gridItem)) {
        continue;
      }
      grid.remove(i);
    }
  }

  /**
   * Follows only the first child at each level and returns true once that chain reaches a
   * ReportItem.
   */
  private boolean hasRptItem(GridItem gridItem) {
    if (gridItem == null) {
      return false;
    }
    if (gridItem.hasChildren() == false) {
      return false;
    }
    GridItem[] children = gridItem.getItems();
    if (children.length == 0) {
      return false;
    }
    GridItem child = children[0];
    if (child.getData() instanceof ReportItem) {
      return true;
    }
    return hasRptItem(child);
  }

  public void setDataViewer() {
    checkedItmes = new ArrayList<ReportItem>();
    // 注册数据类型与显示方式
    columnGenerator.registDataViewer(ReportData.class, new ReportDataViewerEx(checkedItmes, grid, this));
    columnGenerator.registDataViewer(ReportItem.class, new ReportDataViewerEx(checkedItmes, grid, this));
  }

  public void setContentProvider() {
    gridTreeViewer.setContentProvider(new ReportDataContentProvider());
  }

  public Composite createBottomPart(Composite parent) {
    return null;
  }

  private void buildGridEvent() {
    grid.addTreeListener(new TreeListener() {

      public void treeCollapsed(TreeEvent e) {
      }

      public void treeExpanded(TreeEvent e) {
        doExpandReportContainer(e);
      }
    });
    grid.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Clicks in column 0, the column handled by the check listener, do not change the preview.
        GridColumn column = grid.getColumn(new Point(e.x, e.y));
        if (grid.indexOf(column) == 0) {
          return;
        }
        doSelectReportGridItem();
      }
    });
    grid.addMouseListener(new MouseListener() {

      public void mouseDoubleClick(MouseEvent e) {
        doGridMouseDoubleClick();
      }

      public void mouseDown(MouseEvent e) {
      }

      public void mouseUp(MouseEvent e) {
        doGridMouseUp(e);
      }
    });
  }

  public void createGridPart(Composite parent) {
    super.createGridPart(parent);
    grid.setCellSelectionEnabled(false);
    grid.setRowHeaderVisible(false);
    setGridColumnLabelProvider(columnGenerator);
    searcheFilter = new ReportItemViewFilter();
    gridTreeViewer.addFilter(searcheFilter);
    setGridCheckEvent();
  }

  /**
   * Removes untyped Selection listeners whose class name contains "drametia", so that check clicks
   * are handled only by the listener added below.
   */
  private void setGridCheckEvent() {
    Listener[] listeners = grid.getListeners(SWT.Selection);
    if (!CollectionUtil.isEmpty(listeners)) {
      for (Listener listener : listeners) {
        if (listener.getClass().getName().contains("drametia")) {
          grid.removeListener(SWT.Selection, listener);
        }
      }
    }

    // Reacts only to clicks on a check box; any other selection detail is ignored here.
    grid.addListener(SWT.Selection, new Listener() {

      @Override
      public void handleEvent(Event event) {
        if (event.detail == SWT.CHECK) {
          addGridCheckEvent(0, event);
        }
      }
    });
  }

  /**
   * A TreeNode row is unwrapped to its data. The new check state is written through the data
   * viewer registered for that data's class, under the field name "checked". Expanded paths are
   * saved before the refresh and restored after expandAll and pruning, so the user's tree layout
   * survives.
   */
  private void addGridCheckEvent(int columnIndex, Event event) {
    GridItem gridItem = (GridItem) event.item;
    Object data = gridItem.getData();
    if (data instanceof TreeNode) {
      TreeNode node = (TreeNode) data;
      data = node.getData();
    }
    if (event.index == columnIndex && data != null) {
      AbstractDataViewer adv = columnGenerator.getDataViewers().get(data.getClass());
      adv.setFieldValue(data, "checked", gridItem.getChecked(columnIndex));
      grid.deselectAll();
      TreePath[] expandedTreePaths = gridTreeViewer.getExpandedTreePaths();
      gridTreeViewer.refresh();
      gridTreeViewer.expandAll();
      gridTreeViewer.setExpandedTreePaths(expandedTreePaths);
      adjustGridItem();
    }
  }

  /**
   * A left-button release on a non-check cell of a non-empty container row toggles its expansion.
   * Level 0 is raised to 1, so a top row expands one level, while a row at level 2 expands two
   * levels. SWT.Expand is fired by hand so that doExpandReportContainer runs as it does for a user
   * expand.
   */
  private void doGridMouseUp(MouseEvent e) {
    int button = e.button;
    if (button != 1) {
      return;
    }
    Point cell = grid.getCell(new Point(e.x, e.y));
    if (cell == null) {
      return;
    }
    if (cell.x == 0) {
      return;
    }
    GridItem[] seleItems = grid.getSelection();
    if (CollectionUtil.isEmpty(seleItems)) {
      return;
    }
    GridItem seleGridItem = seleItems[0];
    if (!seleGridItem.hasChildren()) {
      return;
    }
    Object seleData = seleGridItem.getData();
    if (!(seleData instanceof ReportData)) {
      return;
    }
    ReportData selectItem = (ReportData) seleData;
    if (selectItem.isEmpty()) {
      return;
    }
    int level;
    GridItem gridItem = grid.getSelection()[0];
    level = gridItem.getLevel();
    boolean expanded = gridItem.isExpanded();
    if (expanded) {
      gridTreeViewer.collapseToLevel(selectItem, -1);
    } else {
      level = level >= 1 ? level : level + 1;
      gridTreeViewer.expandToLevel(selectItem, level);
      Event event = new Event();
      event.item = gridItem;
      grid.notifyListeners(SWT.Expand, event);
    }
    grid.setFocus();
  }

  protected void doGridMouseDoubleClick() {
  }

  /**
   * Only the first selected row counts, and only a ReportItem is previewed; selecting a container
   * does nothing here.
   */
  private void doSelectReportGridItem() {
    List<ReportData> selectItems = GridUtil.getSelectItems(grid, ReportData.class);
    if (CollectionUtil.isEmpty(selectItems)) {
      return;
    }
    ReportData selectItem = selectItems.get(0);
    if (selectItem instanceof ReportItem) {
      doPreviewReport((ReportItem) selectItem);
    }
  }

  /**
   * With a keyword, everything is re-expanded and pruned, then the earlier expanded paths are put
   * back. Without one, it acts as an accordion: every other expanded row at the same level as the
   * expanded row is collapsed, and rows are matched by data identity.
   */
  private void doExpandReportContainer(TreeEvent e) {
    if (!StringUtil.isStringEmptyOrNull(keyWord)) {
      TreePath[] expandedTreePaths = gridTreeViewer.getExpandedTreePaths();
      gridTreeViewer.expandAll();
      adjustGridItem();
      gridTreeViewer.setExpandedTreePaths(expandedTreePaths);
      return;
    }
    GridItem item = (GridItem) e.item;
    int level = item.getLevel();
    Object expData = item.getData();
    GridItem[] items = grid.getItems();
    for (GridItem gi : items) {
      if (gi.getLevel() != level) {
        continue;
      }
      if (gi.getData() == expData) {
        continue;
      }
      if (gi.isExpanded()) {
        gi.setExpanded(false);
      }
    }
  }

  /**
   * The flag is set on the whole tree, then checkedItmes is rebuilt. With a keyword, only the
   * items that getItems matches to that keyword are added, so checking all during a search lists
   * only the visible reports. Unchecking leaves the list empty.
   */
  public void setDsCheck(boolean checked) {
    doReportDataChkStatus(dataSource, checked);
    checkedItmes.clear();
    if (checked && !CollectionUtil.isEmpty(dataSource)) {
      for (ReportData rptData : dataSource) {
        List<ReportItem> items = null;
        if (StringUtil.isStringEmptyOrNull(keyWord)) {
          items = rptData.getItems(rptData, ReportItem.class);
        } else {
          items = rptData.getItems(rptData, ReportItem.class, keyWord);
        }
        if (CollectionUtil.isEmpty(items)) {
          continue;
        }
        checkedItmes.addAll(items);
      }
    }
    keepExpandRefreshGrid();
  }

  /**
   * Recurses through getItemList, so every nested container and report gets the same flag.
   */
  private void doReportDataChkStatus(List<ReportData> dataSource, boolean checked) {
    if (CollectionUtil.isEmpty(dataSource)) {
      return;
    }
    for (ReportData reportData : dataSource) {
      reportData.setChecked(checked);
      doReportDataChkStatus(reportData.getItemList(), checked);
    }
  }

  public void setGridFocus() {
    grid.setFocus();
  }

  /**
   * Expanded paths are read before refresh and expandAll change them, then restored once pruning
   * is done.
   */
  public void keepExpandRefreshGrid() {
    TreePath[] paths = gridTreeViewer.getExpandedTreePaths();
    grid.deselectAll();
    gridTreeViewer.refresh();
    gridTreeViewer.expandAll();
    adjustGridItem();
    gridTreeViewer.setExpandedTreePaths(paths);
  }

  @Override
  public ReportItem getFirstSelectItem() {
    List<ReportItem> selectItems = getSelectItems();
    if (CollectionUtil.isEmpty(selectItems)) {
      return null;
    }
    return selectItems.get(0);
  }

  /**
   * Returns null when no row is selected, but an empty list when the selected rows hold no report;
   * items keep their on-screen order.
   */
  @Override
  public List<ReportItem> getSelectItems() {
    List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
    if (CollectionUtil.isEmpty(items)) {
      return null;
    }
    List<ReportItem> reportItems = new ArrayList<ReportItem>();
    for (GridItem gridItem : items) {
      if (gridItem.getData() instanceof ReportItem) {
        ReportItem data = (ReportItem) gridItem.getData();
        reportItems.add(data);
      }
    }
    return reportItems;
  }

  @Override
  public List<ReportItem> getCheckedItems() {
    // Returns the live list shared with the data viewers, so callers see later changes.
    return checkedItmes;
  }

  /**
   * Any value that is not a List is replaced by an empty list, so dataSource is never null after
   * this call.
   */
  public void setInput(Object data) {
    if (data instanceof List) {
      dataSource = (List<ReportData>) data;
    } else {
      dataSource = new ArrayList<ReportData>();
    }
    clearCheckStatus(dataSource);
    super.setInput(this.dataSource);
    checkedItmes.clear();
    afterSetInput();
  }

  private void clearCheckStatus(List<ReportData> rptDatas) {
    if (CollectionUtil.isEmpty(rptDatas)) {
      return;
    }
    for (ReportData reportData : rptDatas) {
      reportData.setChecked(false);
      clearCheckStatus(reportData.getItemList());
    }
  }

  /**
   * Descends through the first child at each level until it reaches a report or an empty
   * container, then drops that last node, leaving only its ancestors. Example: G1 → G2 → R gives
   * [G1, G2]; if the first root is itself a report, the result is empty. dataSource must be
   * non-empty.
   */
  private List<ReportData> getFirstRtpParentPath() {
    List<ReportData> result = new ArrayList<ReportData>();
    ReportData data = dataSource.get(0);
    result.add(data);
    while (true) {
      if (data instanceof ReportItem) {
        break;
      }
      if (data.isEmpty()) {
        break;
      }
      data = data.getItemList().get(0);
      result.add(data);
    }
    result.remove(result.size() - 1);
    return result;
  }

  /**
   * Expands the first level, then the ancestors of the first report, and finally selects and
   * previews the first report row found. Returns early without a selection when the first root is
   * a report.
   */
  protected void afterSetInput() {
    if (!CollectionUtil.isEmpty(dataSource)) {
      expandLevel(1);
      List<ReportData> rtpParentPath = getFirstRtpParentPath();
      if (CollectionUtil.isEmpty(rtpParentPath)) {
        return;
      }
      gridTreeViewer.setExpandedElements(rtpParentPath.toArray());
      ReportItem reportItem = getFirstReportItem();
      if (reportItem != null) {
        gridTreeViewer.setSelection(new StructuredSelection(reportItem));
        doPreviewReport(reportItem);
      }
    }
  }

  /**
   * Returns the first grid row whose data is a ReportItem, or null when there are no rows or none
   * holds a report.
   */
  private ReportItem getFirstReportItem() {
    GridItem[] items = grid.getItems();
    if (CollectionUtil.isEmpty(items)) {
      return null;
    }
    for (GridItem gridItem : items) {
      if (gridItem.getData() instanceof ReportItem) {
        return (ReportItem) gridItem.getData();
      }
    }
    return null;
  }

  /**
   * Negative levels are ignored.
   */
  public void expandLevel(int level) {
    if (level < 0) {
      return;
    }
    gridTreeViewer.expandToLevel(level);
  }

  /**
   * Collects reports from every root without applying the keyword; returns null rather than an
   * empty list when there is no input.
   */
  @Override
  public List<ReportItem> getItems() {
    if (CollectionUtil.isEmpty(dataSource)) {
      return null;
    }
    List<ReportItem> allItems = new ArrayList<ReportItem>();
    for (ReportData reportData : dataSource) {
      List<ReportItem> reportItems = reportData.getItems(reportData, ReportItem.class);
      allItems.addAll(reportItems);
    }
    return allItems;
  }

  /**
   * Skips the call when there is no preview target or when the same instance is already shown, and
   * records the item only after previewReport has returned.
   */
  private void doPreviewReport(ReportItem selectItem) {
    if (previewIntf == null) {
      return;
    }
    if (previewItem == selectItem) {
      return;
    }
    previewIntf.previewReport(selectItem);
    previewItem = selectItem;
  }

  public void collapsAll() {
    gridTreeViewer.collapseAll();
  }

  /**
   * Pruning follows the expansion, so that during a search empty containers do not reappear.
   */
  public void expandAll() {
    gridTreeViewer.expandAll();
    adjustGridItem();
  }

  /**
   * The "checked" column gets the check-box label provider, and every other column gets the plain
   * one; both share the generator's data viewers.
   */
  private void setGridColumnLabelProvider(ColumnGenerator generator) {
    @SuppressWarnings("unchecked")
    Map<String, GridViewerColumn> viewerColumnMap = generator.getColumnViewers();
    for (String key : viewerColumnMap.keySet()) {
      GridViewerColumn contenViewerColumn = viewerColumnMap.get(key);
      ReportColumnLabelProvider labelProvider = null;
      if (key.equals("checked")) {
        labelProvider = new ReportChkColumnLabelProvider(key, generator.getDataViewers());
      } else {
        labelProvider = new ReportColumnLabelProvider(key, generator.getDataViewers());
      }
      contenViewerColumn.setLabelProvider(labelProvider);
    }
  }

  @Override
  public String getKeyWord() {
    return keyWord;
  }
}
