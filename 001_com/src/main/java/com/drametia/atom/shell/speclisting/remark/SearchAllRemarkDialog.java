/*
 * Collects the remarks attached to captions, listings, quotas and cost-tab entries under one cost
 * item and shows them in two linked grids for browsing and locating. The constructor walks the
 * model once through getListingNQuotaByCostItem and merges items with equal remark text into a
 * sorted list of RemarkItem entries. That list is the input of the upper grid, whose viewer filter
 * matches the search text against author or remark. Selecting a remark reloads the lower grid with
 * the model items whose raw remark equals that entry's rebuilt key. Double-clicking a lower row
 * jumps to that item in the project.
 */
package com.drametia.atom.shell.speclisting.remark;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.project.search.SearchResultDataViewer;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 查找批注
 * 支持工程级别、单项工程级别、单位工程级别、分项工程级别
 * 查看当前工程‐‐批注内容过滤‐‐相关章节、清单、定额、费用项
 */
public class SearchAllRemarkDialog extends CommonDialog
{
	/**
	 * Root of the search; the constructor falls back to the active project when given null.
	 */
	private CostItem costItem;
	private GridTreeViewer gtvRemark;
	private GridTreeViewer gtvRelated;
	/**
	 * Kept sorted by RemarkItem's ordering and built once in the constructor, so later filtering
	 * works on this snapshot rather than re-reading the model.
	 */
	private List<RemarkItem> remarkList;

	/**
	 * Created only in createRemarkCompostie, so it is null until the dialog area exists.
	 */
	private Text text;
	private Button btnFilter;

	/**
	 * 构造方法
	 * 
	 * @param parentShell
	 * @param cHolder
	 */
	public SearchAllRemarkDialog(Shell parentShell, CostItem cHolder)
	{
		super(parentShell);

		if (cHolder == null)
			costItem = ProjectHelperManager.getInstance().getActiveProject();
		else
			costItem = cHolder;
		// With blocking off, open() returns at once and the caller keeps running while the dialog
		// stays up.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		// 不阻塞之后的程序继续执行 与其他SWT对话框不同
		this.setBlockOnOpen(false);

		// 初始化数据，查找出所有的批注信息
		buildRemarkList();
	}

	/**
	 * 构建批注列表
	 */
	private void buildRemarkList()
	{
		if (remarkList == null)
		{
			remarkList = new ArrayList<RemarkItem>();
		}
		// Clearing first lets a rebuild start from empty instead of adding a second copy of each
		// remark.
		remarkList.clear();

		// 根据费用项获取其下所有的清单定额
		List<BaseItem> bItemList = getListingNQuotaByCostItem();

		if (CollectionUtil.isEmpty(bItemList))
			return;

		for (BaseItem bItem : bItemList)
		{
			String remark = bItem.getRemark();

			// 批注为空则跳过下面处理
			if (StringUtil.isStringEmptyOrNull(remark))
				continue;

			RemarkItem rItem = new RemarkItem();
			rItem.initRemark(remark);

			// 如果批注列表没有，则按序添加到批注列表中
			int index = Collections.binarySearch(remarkList, rItem);
			// A non-negative index means an equal remark is already listed, so the item joins that
			// entry's related list instead of adding a duplicate row.
			if (index >= 0)
			{
				rItem = remarkList.get(index);
				rItem.getRelated().add(bItem);
			}
			else
			{
				rItem.getRelated().add(bItem);
				// binarySearch returns -(insertion point) - 1 when absent, so -1 - index is the
				// insertion point; for example -3 inserts at 2, keeping the list sorted for the
				// next search.
				remarkList.add(-1 - index, rItem);
			}
		}
	}

	/**
	 * 根据费用项获取其下所有的清单定额
	 * 
	 * @return 该CostItem下所有的Listing和Quota对象对应的BaseItem集合
	 */
	private List<BaseItem> getListingNQuotaByCostItem()
	{
		List<BaseItem> result = new ArrayList<BaseItem>();

		// A cost tab contributes only its own entries, a caption its related items, and every
		// other node type is searched through addCostItemCItems.
		if (costItem instanceof CostTab)
		{// 如果是费用类别则显示其节点的所有项
			CostTab costTab = (CostTab) costItem;
			if (costTab.hasChildren())
			{
				addCostTabItems(result, costTab);
			}
		}
		else if (costItem instanceof Caption)
		{// 如果是标题
			Caption caption = (Caption) costItem;
			addCaptionRelItems(caption, result);
		}
		else
		{// 其他类型的CostItem通过查找Listing/SpecListing改变ResultList
			addCostItemCItems(costItem, result);
		}

		return result;
	}

	/**
	 * 从Project/SubProject/UnitProject添加清单、定额、Step工程量清单
	 * 
	 * @param costItem
	 * @param result
	 */
	private void addCostItemCItems(CostItem costItem, List<BaseItem> result)
	{
		// 如果是GrpListing/StepCost则直接添加其下的章节、清单、定额
		if (costItem instanceof GrpListing
				|| costItem instanceof StepCost)
		{
			// Uses the same class arrays as the SpecListing path below, so group and step nodes
			// yield the same kinds of items.
			List<BaseItem> listingAndQuota = costItem.getChildItemByClass(
					new Class[] { Caption.class, Listing.class, Quota.class },
					new Class[] { Quota.class });
			if (!CollectionUtil.isEmpty(listingAndQuota))
			{
				result.addAll(listingAndQuota);
			}

			// 如果是Step,则添加其下的费用项
			if (costItem instanceof StepCost)
			{
				CostTab stepCT = ((StepCost) costItem).getCostTab();
				addCostTabItems(result, stepCT);
			}
		}
		else
		{
			// 基于Spec节点的查找 先找到该节点下的所有的SpecListing 再寻找其中的Listing/Caption
			// 如果是SpecListing则直接添加该节点
			List<SpecListing> specs = null;
			// A SpecListing is searched directly; any other node, such as a project or unit
			// project, is searched through its SpecListing children.
			if (costItem instanceof SpecListing)
			{
				specs = new ArrayList<SpecListing>();
				specs.add((SpecListing) costItem);
			}
			else
			{
				specs = costItem.getChildrenByClass(SpecListing.class);
			}
			// An empty spec list leaves the result empty, which buildRemarkList treats as having
			// no remarks.
			if (CollectionUtil.isEmpty(specs))
				return; // 如果没有SpecListing 则返回

			// 寻找SpecListing下的Caption及Listing
			for (SpecListing specListing : specs)
			{
				// 查找Listing/Caption
				List<BaseItem> listingAndQuota = specListing.getChildItemByClass(
						new Class[] { Caption.class, Listing.class, Quota.class },
						new Class[] { Quota.class });
				if (!CollectionUtil.isEmpty(listingAndQuota))
				{
					result.addAll(listingAndQuota);
				}

				// 查找step清单，直接添加其所有费用项内容
				IScript objectByName = specListing.getObjectByName("CS");
				// The step node is looked up by name and used only when it is really a StepCost;
				// anything else is ignored.
				if (objectByName instanceof StepCost)
				{
					CostTab stepCT = ((StepCost) objectByName).getCostTab();
					addCostTabItems(result, stepCT);
				}

				// 取得专业工程暂估价、暂列金额等项
				List<CostTab> costTabList = specListing.getCostTabList();

				// 循环查找费用项内容，作为批注
				for (CostTab costTab : costTabList)
				{
					// 跳过这些费用项
					if ("ZLJE".equals(costTab.getCode()))
						continue;
					// These cost tab codes are skipped, so their entries never appear as remark
					// sources.
					if ("ZYGCZGJ".equals(costTab.getCode()))
						continue;
					if ("ZCBFWF".equals(costTab.getCode()))
						continue;
					
					// Empty cost tabs are skipped before calling addCostTabItems.
					if (costTab.hasChildren())
					{
						addCostTabItems(result, costTab);
					}
				}
			}
		}
	}

	/**
	 * 添加标题项目内容
	 * 
	 * @param caption
	 * @param result
	 */
	private void addCaptionRelItems(Caption caption, List<BaseItem> result)
	{
		List<BaseItem> relatedChildren = caption.getRelatedChildren();
		if (CollectionUtil.isEmpty(relatedChildren))
			return;

		for (BaseItem baseItem : relatedChildren)
		{
			// 不是清单直接添加
			if (!(baseItem instanceof Listing))
			{
				// Non-listing items are added alone; a listing also brings its direct children
				// right after it, keeping each listing next to its quotas.
				result.add(baseItem);
			}
			// 如果是清单则先添加清单，再添加其定额
			else
			{
				result.add(baseItem);
				List<BaseItem> children = baseItem.getChildren();
				if (!CollectionUtil.isEmpty(children))
				{
					result.addAll(children);
				}
			}
		}
	}

	/**
	 * 添加费用项内容
	 * 
	 * @param result
	 * @param costTab
	 */
	private void addCostTabItems(List<BaseItem> result, CostTab costTab)
	{
		// 拿到费用类别下所有的CostItem
		List<BaseItem> costTabList = costTab.getChildren();

		// Only direct children are added; nested entries are not visited.
		for (BaseItem bItem : costTabList)
		{
			result.add(bItem);
		}
	}

	/**
	 * 根据用户输入的过滤内容进行批注列表的过滤
	 * 
	 * @param content
	 * @return
	 */
	protected List<RemarkItem> doFilterRemarkList(String content)
	{
		// Returns null, not an empty list, when there are no remarks at all.
		if (CollectionUtil.isEmpty(remarkList))
			return null;

		List<RemarkItem> result = new ArrayList<RemarkItem>();
        for (RemarkItem item : remarkList) {
        	// Matching is a case-insensitive substring test on the remark text only, with the
        	// search text trimmed, unlike the viewer filter, which also checks the author and does
        	// not trim.
        	if (item.getRemark().toUpperCase().contains(content.trim().toUpperCase())) {
        		result.add(item);
			}
        }

		return result;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("查看批注" + buildTitle());
	}

	private String buildTitle()
	{
		// Node types not listed here get an empty suffix, and the title is then the plain caption
		// without a node name.
		String result = "";
		if (costItem instanceof Project)
		{
			result = "->工程:";
		}
		else if (costItem instanceof SubProject)
		{
			result = "->单项工程:";
		}
		else if (costItem instanceof UnitProject)
		{
			result = "->单位工程:";
		}
		else if (costItem instanceof SpecListing)
		{
			result = "->分项工程:";
		}
		else if (costItem instanceof Caption)
		{
			result = "->标题:";
		}

		if (StringUtil.isStringEmptyOrNull(result))
			return result;

		return result + costItem.getName();
	}

	/**
	 * Replaces the default OK and Cancel pair with one non-default Close button; it carries OK_ID,
	 * so pressing it takes the normal OK path that closes the dialog.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// 删除默认按钮，自定义按钮样式
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on the JFace dialog area using a GridLayout.
		GridLayout gridLayout = (GridLayout)container.getLayout();
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		
		HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.DOWN | SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 批注列表
		createRemarkCompostie(sashForm);

		// 相关信息列表
		createRelatedComposite(sashForm);
		
		// The upper remark list takes 70% of the height and the related list 30%.
		sashForm.setWeights(new int[] {7, 3});

		// 更新批注列表
		refreshRemarkGrid();

		// 更新相关信息列表
		refreshRelateItem();
		
		return container;
	}

	/**
	 * 创建批注列表composite
	 * @param parent
	 * @return
	 */
	private Composite createRemarkCompostie(Composite parent)
	{
		Composite remarkComp = new Composite(parent, SWT.NONE);
		remarkComp.setLayout(new GridLayout(1, false));
		remarkComp.setLayoutData(new FormData());

		Composite composite = new Composite(remarkComp, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label = new Label(composite, SWT.NONE);
		label.setText("批注中包含:");

		text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Pressing Enter in the field runs the same refresh as the filter button.
				if (e.character == SWT.CR)
				{
					// 更新批注列表
					refreshRemarkGrid();

					// 更新相关信息列表
					refreshRelateItem();
				}
			}
		});

		btnFilter = new Button(composite, SWT.NONE);
		btnFilter.setText(" 过 滤 ");
		btnFilter.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// 更新批注列表
				refreshRemarkGrid();

				// 更新相关信息列表
				refreshRelateItem();
			}
		});

		// 批注列表
		gtvRemark = new GridTreeViewer(remarkComp);
		Grid grid = gtvRemark.getGrid();
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// 读取列表方案
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column layout for the remark grid is read from its own scheme file.
		GridProperty gridProperty = columnPersist.readScheme("remarkGridScheme.xml");
		ColumnGenerator generator = new ColumnGenerator(gtvRemark, gridProperty);
		
		AbstractDataViewer adv = new EasyDataViewer();
		generator.registDataViewer(RemarkItem.class, adv);

		generator.generateColumns();

		gtvRemark.setContentProvider(new CommonContentProvider());
		// Filtering happens in the viewer on each refresh, so the remark list itself is never
		// shrunk; an empty search text shows every remark, and rows that are not RemarkItem are
		// hidden.
		gtvRemark.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				if (element instanceof RemarkItem)
				{
					// Both sides are lowercased, so "ABC" matches a remark containing "abc".
					String filter = text.getText().toLowerCase();
					if ("".equals(filter))
					{
						return true;
					}
					
					RemarkItem rItem = (RemarkItem) element;
					if (rItem.getAuthor() != null && rItem.getAuthor().toLowerCase().contains(filter))
						return true;
					
					if (rItem.getRemark() != null && rItem.getRemark().toLowerCase().contains(filter))
						return true;
					
					return false;
				}
				
				return false;
			}
		});
		
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);

		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gtvRemark);
		// The viewer holds the same list object as remarkList, so refresh re-reads it through the
		// filter.
		gtvRemark.setInput(remarkList);

		grid.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Any change of remark selection reloads the related grid.
				refreshRelateItem();
			}
			
		});
		
		return remarkComp;
	}

	/**
	 * 根据列名获得列
	 * 
	 * @return column
	 */
	private GridColumn getColByName(GridColumn[] cols, String name)
	{
		// Returns the first column whose header text equals the name, or null when none matches.
		for (GridColumn col : cols)
		{
			if (name.equals(col.getText()))
				return col;
		}

		return null;

	}

	/**
	 * 获取批注与content相同的costItem列表
	 * 
	 * @param content
	 */
	private List<BaseItem> doFilterCostItem(String content)
	{
		// Re-walks the model on each call, so the related grid reflects current items, not the
		// snapshot in remarkList.
		List<BaseItem> childItemByClass = getListingNQuotaByCostItem();
		if (CollectionUtil.isEmpty(childItemByClass))
			return null;

		List<BaseItem> result = new ArrayList<BaseItem>();
		for (BaseItem bi : childItemByClass)
		{
			String remark = bi.getRemark();
			// Comparison is exact and case-sensitive against the raw stored remark; items with no
			// remark never match.
			if (content.equals(remark))
				result.add(bi);
		}
		return result;
	}

	private Composite createRelatedComposite(Composite parent)
	{
		Composite relatedComp = new Composite(parent, SWT.NONE);
		relatedComp.setLayout(new GridLayout(1, false));
		relatedComp.setLayoutData(new FormData());

		Label label = new Label(relatedComp, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		label.setText("相关章节、清单、定额、费用项(双击可定位)");

		gtvRelated = new GridTreeViewer(relatedComp);
		Grid grid = gtvRelated.getGrid();
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// 读取列表方案
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme("searchGridScheme.xml");
		ColumnGenerator generator = new ColumnGenerator(gtvRelated, gridProperty);
		// Only these four types get the search-result viewer registered for them.
		Class<?>[] types = { Listing.class, Quota.class, Caption.class, FlatCalcCostItem.class };
		AbstractDataViewer adv = new SearchResultDataViewer();
		for (Class<?> type : types)
		{
			generator.registDataViewer(type, adv);
		}
		generator.generateColumns();

		gtvRelated.setContentProvider(new CommonContentProvider());

		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setRowHeaderVisible(true);

		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gtvRelated);
		gtvRelated.addDoubleClickListener(new IDoubleClickListener()
		{
			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				Grid grid = gtvRelated.getGrid();
				GridItem[] items = grid.getSelection();

				// Locating runs only for a single selected row.
				if (items.length == 1)
				{
					GridItem item = items[0];
					CostItem costItem = (CostItem)item.getData();

					IBaseItem parent = costItem.getRoot();

					// Rows are a snapshot, so an item whose root is no longer a Project is treated
					// as possibly deleted and the user is told to search again.
					if (!(parent instanceof Project))
					{
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
						return;
					}
					
					// A FlatCalcCostItem is located through the ID path of its owner's owner plus
					// the item itself; other items are located by their own ID path.
					if (costItem instanceof FlatCalcCostItem)
					{
						CostItem owner = (CostItem) costItem.getOwner().getOwner();
						Locator locator = new Locator();
						locator.locate((Project) costItem.getRoot(), owner.getIDPath(), costItem);
					}
					else
					{
						Locator.locateItem((Project) costItem.getRoot(), costItem.getIDPath());
					}
					// Focus goes back to the related grid so the user can keep working in the list
					// after locating.
					gtvRelated.getGrid().setFocus();
				}
			}
		});

		return relatedComp;
	}

	@Override
	protected Point getInitialSize()
	{
		return new Point(600, 600);
	}

	/**
	 * 更新相关信息列表
	 */
	private void refreshRelateItem()
	{
		// Only the first selected row in on-screen order is used, even when several are selected.
		List<GridItem> selects = GridUtil.getSelectedItemsByUIOrder(gtvRemark);

		if (CollectionUtil.isEmpty(selects))
		{
			// With nothing selected, a null input clears the related grid.
			gtvRelated.setInput(null);
			return;
		}

		Object data = selects.get(0).getData();
		if (data instanceof RemarkItem)
		{
			RemarkItem ri = (RemarkItem) data;
			// Null or empty author and remark become "" so the key is always author, "@@", remark;
			// author "Li" and remark "check" give "Li@@check".
			String strAuthor = StringUtil.isStringEmptyOrNull( ri.getAuthor()) ? "" : ri.getAuthor();
			String strContent = StringUtil.isStringEmptyOrNull( ri.getRemark()) ? "" : ri.getRemark();
			// 批注以"作者@@内容"的形式保存
			gtvRelated.setInput(doFilterCostItem(strAuthor + "@@" + strContent));
		}
	}

	/**
	 * 更新批注列表
	 */
	private void refreshRemarkGrid()
	{
		// Clearing the selection before refresh keeps a row hidden by the new filter from staying
		// selected.
		gtvRemark.getGrid().deselectAll();
		gtvRemark.refresh();
		Grid grid = gtvRemark.getGrid();
		if(grid.getItemCount() > 0 ){
			// Selecting a row from code raises no SWT selection event, which is why every caller
			// follows this with refreshRelateItem.
			grid.select(0);
		}
	}

	/**
	 * 为查找框添加初始值
	 * @param searchValue
	 */
	public void setSearchText(String searchValue)
	{
		// Must be called after the dialog is open, since text exists only once the dialog area has
		// been created.
		text.setText(searchValue);
		// 更新批注列表
		refreshRemarkGrid();

		// 更新相关信息列表
		refreshRelateItem();
	}
}
