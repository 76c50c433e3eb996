/*
 * Builds the listing audit search panel: a form with search field, sort order, row count, a
 * show-features option, one radio per specialty and two range checkboxes, above a results grid.
 * The search button runs doSearch, which checks the form and sorts every Listing in the active
 * project with ListingAuditComparator. getTopItems then keeps the first listings whose owner and
 * code match the chosen range and specialty, up to the requested count. The specialty map and
 * selSpec are filled while the top part is built, and doSearch relies on both. Double-clicking a
 * single result row locates that item in the project.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.ListingGridContentProvider;
import com.drametia.atom.shell.speclisting.listingGrid.ListingGridRowRender;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * 清单审计查找组件
 */
public class ListingAuditSearchComposite extends BaseGridComposite
{

	/**
	 * Also read by doSearch, which switches its feature display before the grid is refilled.
	 */
	private ListingAuditSearchDataviewer listingDataviewer = new ListingAuditSearchDataviewer();

	private Combo cmbSearchField;
	private Combo cmbOrder;
	private HText txtCnt;

	/**
	 * Name of the selected specialty radio, used as the key into listing13SpecMap; createSpecPart
	 * sets it on creation by forcing the first radio on.
	 */
	private String selSpec;

	/**
	 * Maps each specialty name to the two-digit code prefixes that belong to it; insertion order
	 * fixes the order of the radios.
	 */
	private Map<String, List<String>> listing13SpecMap;
	private HButton ckbFB;
	private HButton ckbCS;
	private HButton ckbShowFeature;

	protected void doSearch()
	{
		boolean showFeature = this.ckbShowFeature.getSelection();
		listingDataviewer.setShowFeature(showFeature);

		// Word wrap on the name column lets multi-line feature text show in full when features are
		// on.
		GridColumn nameColumn = getColByField("name");
		if (nameColumn != null)
		{
			nameColumn.setWordWrap(showFeature);
		}

		// The grid is cleared first, so a search stopped by a message leaves it empty rather than
		// showing old results.
		setInput(null);

		if (!ckbFB.getSelection() && !ckbCS.getSelection())
		{
			DialogAssistant.openInfomation("请选择查找范围。");
			return;
		}

		String strCnt = txtCnt.getText().trim();
		// Non-numeric or zero counts are refused. The verify listener on txtCnt cancels insertions
		// that are not integers, which keeps the later Integer.valueOf working on whole numbers.
		if (!NumberUtil.isDouble(strCnt) || NumberUtil.doubleIsZero(Double.valueOf(strCnt)))
		{
			DialogAssistant.openInfomation("请设置显示条数。");
			return;
		}

		Project project = ProjectViewUtils.getActiveProject();
		// Takes listings from the whole project whatever their owner; getTopItems does the range
		// filtering.
		List<Listing> listings = project.getChildrenByClass(Listing.class);
		if (CollectionUtil.isEmpty(listings))
			return;

		// Order index 0 is 降序, which sets descent. Sorting comes before filtering, so the count
		// limit in getTopItems keeps the largest or smallest values.
		Collections.sort(listings, new ListingAuditComparator(cmbSearchField.getText(),
		        cmbOrder.getSelectionIndex() == 0));

		int cnt = Integer.valueOf(strCnt);
		List<Listing> result = null;
		// With both boxes checked, null is passed and the owner check is skipped; with one box,
		// owners are limited to GrpListing or StepCost. The earlier check ensures at least one box
		// is set, so result is assigned here.
		if (ckbFB.getSelection() && ckbCS.getSelection())
		{
			result = getTopItems(listings, null, cnt);
		}
		else if (ckbFB.getSelection())
		{
			result = getTopItems(listings, GrpListing.class, cnt);
		}
		else if (ckbCS.getSelection())
		{
			result = getTopItems(listings, StepCost.class, cnt);
		}

		cnt = (cnt > result.size()) ? result.size() : cnt;

		setInput(result);
	}

	private List<Listing> getTopItems(List<Listing> listings, Class<?> belongCls, int topCnt)
	{
		// Captures the last nine digits of a code, so codes that do not end in nine digits are
		// skipped.
		Pattern pattern = Pattern.compile("(\\d{9}$)");

		List<Listing> result = new ArrayList<>();
		for (Listing listing : listings)
		{
			// Compares classes exactly, so an owner that is a subclass of belongCls is not kept.
			if (belongCls != null && (listing.getOwner().getClass() != belongCls))
				continue;

			String listingCode = listing.getCode();
			if (StringUtil.isStringEmptyOrNull(listingCode))
				continue;

			Matcher matcher = pattern.matcher(listingCode);
			if (!matcher.find())
				continue;

			// The first two of those nine digits are the specialty prefix. For example, a code
			// ending in 040101001 gives 04, which is kept only when 市政工程 is the selected
			// specialty.
			String realCode = matcher.group(1).substring(0, 2);

			List<String> codes = listing13SpecMap.get(selSpec);

			if (codes.contains(realCode))
			{
				result.add(listing);
			}

			// Checked after every listing, so the loop stops once topCnt matches are collected;
			// fewer matches just give a shorter list.
			if (topCnt == result.size())
				break;

		}

		return result;
	}

	/**
	 * Acts only when exactly one row is selected. If the row's item is null or no longer rooted in
	 * a Project, a message asks for a new search. Otherwise Locator jumps to the item by its ID
	 * path, and focus returns to the grid.
	 */
	private void gridDoubleClick()
	{
		Grid grid = gridTreeViewer.getGrid();

		GridItem[] items = grid.getSelection();
		if (items.length == 1)
		{
			GridItem item = items[0];

			CostItem costItem = (CostItem)item.getData();
			if (costItem == null)
			{
				DialogAssistant.openInfomation("要定位的数据可能已被删除或修改，请重新执行查找操作以刷新数据。");
				return;
			}

			IBaseItem parent = costItem.getRoot();
			if (!(parent instanceof Project))
			{
				DialogAssistant.openInfomation("要定位的数据可能已被删除或修改，请重新执行查找操作以刷新数据。");
				return;
			}

			Locator.locateItem((Project)costItem.getRoot(), costItem.getIDPath());
			gridTreeViewer.getGrid().setFocus();
		}
	}

	public ListingAuditSearchComposite(Composite parent)
	{
		// Grid columns come from the listingAuditGridScheme.xml scheme.
		super(parent, "listingAuditGridScheme.xml", SWT.NONE);

		// Listings and quotas each get a read-only viewer: setFieldValue returns NONE, and the
		// position field is computed by CostItemUtil.getPosition.
		registDataViewer(listingDataviewer, Listing.class);

		registDataViewer(new QuotaDataViewer() {
			@Override
			public RefreshType setFieldValue(Object obj, String fieldName, Object element)
			{
				return RefreshType.NONE;
			}

			@Override
			public Object getFieldValue(Object obj, String fieldName)
			{
				if ("position".equals(fieldName))
				{
					return CostItemUtil.getPosition((CostItem)obj);
				}
				return super.getFieldValue(obj, fieldName);
			}
		}, Quota.class);

		setContentProvider(new ListingGridContentProvider());

		// Hides any row element that is not a CostItem.
		addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				return element instanceof CostItem;
			}
		});

		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				gridDoubleClick();
			}
		});

		// Listing rows show their 1-based index in the result list, so the third listing shows 3.
		// Quota rows show their sno in parentheses, such as (2). Anything else uses the default
		// header.
		grid.setRowHeaderRenderer(new ListingGridRowRender() {
			@Override
			public String getHeaderText(GridItem item)
			{
				Object data = item.getData();
				if (data instanceof Listing)
				{
					Object input = gridTreeViewer.getInput();
					if (input instanceof List<?>)
					{
						List<?> inputs = (List<?>)input;
						return String.valueOf(inputs.indexOf(data) + 1);// 明细的序号
					}
				}
				else if (data instanceof Quota)
				{
					Quota quota = (Quota)data;
					return new StringBuilder("(").append(quota.getSno()).append(")").toString();
				}
				return super.getHeaderText(item);
			}

		});
	}

	/**
	 * Wraps the search form in a one-column container with 5-pixel margins, stretched
	 * horizontally.
	 */
	@Override
	public Control createTopPart(Composite parent)
	{
		// 整个查找部分
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);

		GridLayout grdLayout = LayOutUtil.createFillGridLayout(1);
		grdLayout.marginWidth = 5;
		grdLayout.marginHeight = 5;
		cmpContainer.setLayout(grdLayout);

		Control searchControl = createLeftSearchPart(cmpContainer);
		searchControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return cmpContainer;
	}

	/**
	 * 左半边的查找部分
	 * @param parent
	 * @return HComposite
	 */
	private HComposite createLeftSearchPart(HComposite parent)
	{
		// 查找专业分类按钮
		listing13SpecMap = new LinkedHashMap<>();
		// The values are the prefixes tested in getTopItems; 房屋建筑与装饰工程 accepts both 01 and 07. The
		// map must exist before createSpecPart builds the radios from it.
		listing13SpecMap.put("房屋建筑与装饰工程", CollectionUtil.createList("01", "07"));
		listing13SpecMap.put("通用安装工程", CollectionUtil.createList("03"));
		listing13SpecMap.put("市政工程", CollectionUtil.createList("04"));
		listing13SpecMap.put("园林绿化工程", CollectionUtil.createList("05"));

		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		// Seven columns: three label and control pairs plus the features checkbox fill the first
		// row, and the spec and range rows each use a label plus a part spanning the other six.
		GridLayout layout = LayOutUtil.createFillGridLayout(7);
		layout.verticalSpacing = 10;
		cmpContainer.setLayout(layout);

		createLabel(cmpContainer, "查找字段：");
		cmbSearchField = WidgetFactory.createCombo(cmpContainer, new String[] {
		        "合价", "综合单价", "工程量"
		}, null, SWT.READ_ONLY);
		// Defaults are 合价 as the field and index 0 (降序) as the order, with 50 rows set in txtCnt
		// below.
		cmbSearchField.select(0);

		createLabel(cmpContainer, "　排序方式：");
		cmbOrder = WidgetFactory.createCombo(cmpContainer, new String[] {
		        "降序", "升序"
		}, null, SWT.READ_ONLY);
		cmbOrder.select(0);

		createLabel(cmpContainer, "　显示条数：");
		txtCnt = WidgetFactory.createText(cmpContainer, "50", SWT.BORDER | SWT.RIGHT);
		txtCnt.setLayoutData(new GridData(50, SWT.DEFAULT));
		txtCnt.addVerifyListener(new VerifyListener() {// 限制只能输入数字
			@Override
			public void verifyText(VerifyEvent e)
			{
				// Only the inserted text is checked, so deletions, which have empty text, pass. An
				// insertion Integer.valueOf cannot parse, such as a letter or a dot, is cancelled
				// through doit.
				String text = e.text;
				if (StringUtil.isStringEmptyOrNull(text))
					return;

				try
				{
					Integer.valueOf(text);
				}
				catch (NumberFormatException e1)
				{
					e.doit = false;
				}

			}
		});
		
		// Starts checked, so searches show features until it is unticked.
		ckbShowFeature = WidgetFactory.createCheckButton(cmpContainer, "显示清单特征", true, null);
		GridDataFactory.fillDefaults().indent(20, 0).applyTo(ckbShowFeature);

		createLabel(cmpContainer, "选择专业：");
		HComposite cmpSpec = createSpecPart(cmpContainer, listing13SpecMap);
		cmpSpec.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 6, 1));

		createLabel(cmpContainer, "查找范围：");
		HComposite cmpRange = createRangePart(cmpContainer);
		cmpRange.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 6, 1));
		return cmpContainer;
	}

	private HComposite createRangePart(HComposite parent)
	{
		HComposite cmpcontainer = new HComposite(parent, SWT.NONE);

		GridLayout layout = LayOutUtil.createFillGridLayout(3);
		layout.horizontalSpacing = 20;
		cmpcontainer.setLayout(layout);

		// Both range boxes start checked, so a first search covers both owner types.
		ckbFB = WidgetFactory.createCheckButton(cmpcontainer, "分部分项", true, null);
		ckbCS = WidgetFactory.createCheckButton(cmpcontainer, "单价措施", true, null);

		WidgetFactory.createButton(cmpcontainer, "查找", ShareIcons.getIcons("search.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doSearch();
			}
		});

		return cmpcontainer;
	}

	private HComposite createSpecPart(HComposite parent, Map<String, List<String>> listing13SpecMap)
	{
		HComposite cmpcontainer = new HComposite(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.spacing = 20;
		cmpcontainer.setLayout(layout);

		Set<String> specs = listing13SpecMap.keySet();
		for (String specName : specs)
		{
			WidgetFactory.createRadioButton(cmpcontainer, specName, new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Button btn = (Button)e.widget;
					if (btn.getSelection())
					{
						selSpec = btn.getText();
					}
				}

			});
		}

		// Forcing the first radio on and firing its listener sets selSpec to the first map key, so
		// doSearch has a specialty before the user picks one. This relies on the radios being the
		// only children, in map order.
		Button btn = (Button)cmpcontainer.getChildren()[0];
		btn.setSelection(true);
		btn.notifyListeners(SWT.Selection, new Event());

		return cmpcontainer;
	}


	@Override
	public void createGridPart(Composite parent)
	{
		super.createGridPart(parent);

		// Turns off per-cell selection so clicks select whole rows, which gridDoubleClick reads.
		grid.setCellSelectionEnabled(false);
	}

}
