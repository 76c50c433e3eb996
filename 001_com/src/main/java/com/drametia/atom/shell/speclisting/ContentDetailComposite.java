/*
 * A grid panel, driven by the contentDetailScheme.xml column scheme, that lists the content rows
 * of one Quota and lets the user edit, delete or pick them. createGridPart builds the grid through
 * the base class, then attaches the sorter, per-column label providers, the popup menu, key and
 * mouse listeners, and editing supports for five properties. setQuota feeds the quota both to the
 * grid input and to every editing support. Deletions and double-click picks are reported to the
 * QuotaDetailDialog set through setObserverContainer, which has to be set before either action
 * happens.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.command.quotaconv.DeleteMateContentCommand;
import com.drametia.atom.shell.quotaconv.ContentTableLabelProvider;
import com.drametia.atom.shell.quotaconv.content.ContentViewerComparator;
import com.drametia.atom.shell.util.grid.dataviewer.ContentDataViewer;
import com.drametia.atom.shell.util.inf.IQuotaDetailRelCmp;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ContentDetailComposite extends BaseGridComposite implements
		IQuotaDetailRelCmp {

	/**
	 * This holds the quota whose contents are shown. It stays null until setQuota is called.
	 */
	protected Quota quota;
	//控件观察者，用于向查看定额详情的对话框传递数据
	private QuotaDetailDialog observerContainer;
	
	/**
	 * This holds one editing support per editable property. It is null until createGridPart runs.
	 */
	private List<ContentDetailEditingSupport> editingSupports;

	public ContentDetailComposite(Composite parent, int style) {
		super(parent, "contentDetailScheme.xml", style);
	}
	
	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(Content.class,
				new ContentDataViewer());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ContentDetailProvider());
	}


	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	/**
	 * Every step after super.createGridPart depends on the grid, gridTreeViewer and
	 * columnGenerator that the base class creates.
	 */
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		gridTreeViewer.setSorter(new ContentViewerComparator());
		createLabelProvider();
		buildPopupMenu();
		addListenerToGrid();
		initEdtingSupport();
	}

	/**
	 * The supports are built with the current this.quota, which may still be null here; setQuota
	 * later pushes the real quota into each of them.
	 */
	private void initEdtingSupport() {
		final String[] props = {"name", "mspec", "calcUnit", "marketPrice", "qty"};
		editingSupports = new ArrayList<ContentDetailEditingSupport>();
		for(String prop : props){
			ContentDetailEditingSupport editingSupport = new ContentDetailEditingSupport(
					gridTreeViewer, prop, columnGenerator.getDataViewers(), this.quota, this);
			editingSupports.add(editingSupport);
			columnGenerator.setEditingSupport(prop, editingSupport);
		}
	}

	private void addListenerToGrid() {
		grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The Delete key and the popup menu item both lead to the same delete flow.
				if(e.character == SWT.DEL){
					doDelMaterial();
				}
			}
		});
		grid.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				doDoubleClickSelection();
			}
		});
	}
	
	protected void buildPopupMenu() {
		Menu menu = new Menu(grid);
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("删除材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doDelMaterial();
			}
		});
		grid.setMenu(menu);
	}

	/**
	 * The deletion runs as a command only when at least one eligible row was found and the user
	 * confirmed. The dialog is then refreshed so its other parts reflect the change.
	 */
	private void doDelMaterial() {
		List<BaseItem> selectedItems = getSelectedItems();
		int checkedCount = selectedItems.size();
		String message = "请选择要操作的行";
		if (deleteValidate(checkedCount, message)){
			ICommand command = new DeleteMateContentCommand(quota, selectedItems);
			execute(command);
			observerContainer.refreshComposite();			
		}
	}

	private void doDoubleClickSelection() {
		List<BaseItem> selectedItems = getSelectedItems();
		// Non-content rows and reverse materials are filtered out. So if every selected row is one
		// of these, the list is empty and the prompt is shown.
		if (CollectionUtil.isEmpty(selectedItems)){
			openInformation("请选择要操作的行");
			return;
		}
		// Only the first eligible row is passed to the dialog.
		BaseItem baseItem = selectedItems.get(0);
		if (baseItem instanceof Content) {
			Content content = (Content) baseItem;
			observerContainer.setContent(content);
		}
	}
	
	private boolean deleteValidate(int checkCount, String message) {
		if (checkCount == 0){
			DialogAssistant.openInfomation(message);
			return false;
		}
		if (DialogAssistant.openConfirm("确认要删除选中项？"))
			return true;
		return false;
	}
	
	/**
	 * Only Content rows that ReverseCLFUtil does not mark as reverse materials are collected. When
	 * nothing is selected, the focused row is used as a fallback, which gives at most one item.
	 */
	private List<BaseItem> getSelectedItems() {
		GridItem[] selection = grid.getSelection();
		List<BaseItem> items = new ArrayList<BaseItem>();
		if (CollectionUtil.isEmpty(selection)) {
			GridItem focusItem = grid.getFocusItem();
			if (null != focusItem && focusItem.getData() instanceof Content) {
				BaseItem data = (BaseItem) focusItem.getData();
				if (!ReverseCLFUtil.isReverseMate(data))
					items.add(data);
			}
			return items;
		}
		for (GridItem item : selection) {
			if (item != null && item.getData() instanceof Content) {
				BaseItem data = (BaseItem) item.getData();
				if (!ReverseCLFUtil.isReverseMate(data))
					items.add(data);
			}
		}
		return items;
	}

	private void createLabelProvider(){
		Map<String, GridViewerColumn> columnViewers = columnGenerator
				.getColumnViewers();
		if (columnViewers == null || columnViewers.isEmpty())
			return;
		Map<String, ColumnProperty> columnPropertys = columnGenerator
				.getColumnPropertys();
		Set<Entry<String, GridViewerColumn>> entrySet = columnViewers
				.entrySet();
		// Each column gets its own label provider keyed by its field name. A style name is applied
		// only when the column has a property with a non-empty style.
		for (Entry<String, GridViewerColumn> entry : entrySet) {
			String fieldName = entry.getKey();
			GridViewerColumn value = entry.getValue();
			ContentTableLabelProvider labelProvider = new ContentTableLabelProvider(
					fieldName, columnGenerator.getDataViewers());

			ColumnProperty property = columnPropertys.get(fieldName);
			if (null != property) {
				String styleName = property.getStyleName();
				if(!StringUtil.isStringEmptyOrNull(styleName)){
					labelProvider.setStyleName(styleName);
				}
			}
			
			value.setLabelProvider(labelProvider);
		}
	}

	@Override
	public void setQuota(Quota quota) {
		this.quota = quota;
		setInput(quota);
		setEditingSupportQuota(quota);
	}
	
	protected void setEditingSupportQuota(Quota quota) {
		// This guard covers calls made before createGridPart has created the supports.
		if(CollectionUtil.isEmpty(editingSupports)){
			return;
		}
		for (ContentDetailEditingSupport editingSupport : editingSupports) {
			editingSupport.setQuota(quota);
		}
	}

	@Override
	public void setObserverContainer(QuotaDetailDialog observerContainer) {
		this.observerContainer = observerContainer;
	}

	public QuotaDetailDialog getObserverContainer() {
		return observerContainer;
	}
	
	/**
	 * The refresh is delegated to GridUtil.refreshGrid on the tree viewer.
	 */
	@Override
	public void refreshData() {
		GridUtil.refreshGrid(gridTreeViewer);
	}
	
}
