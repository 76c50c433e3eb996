/*
 * Right-hand panel that lists the quotas which can take the price of the quota selected on the
 * left, each with a check column. As the listener for PRO_SELECT events, it stores the selected
 * quota and reloads through initData; changes of range, show-all, same-name and search also reload
 * through initData. ApplyPriceToSameQuotaCtrl is built in createTopPart with this composite,
 * supplies the rows, filter list, range text and listeners, and reads state back through the
 * getters. Checking rows one at a time through the data viewer or all at once through the bottom
 * button adds or removes pairs in ApplyQuotaPriceManager keyed by the selected quota.
 * createTopPart must run before createGridPart and setProject, which use applyPriceCtrl,
 * txtPosition and contentProvider.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.search.SearchProperty;
import com.drametia.atom.shell.project.search.SearchScheme;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 应用单价右侧
 */
public class ApplyPriceRightComposite extends ApplyPriceToSameQuotaComposite implements IPropertyChangeListener {
	/**
	 * Cost item that limits which quotas are offered; its position text is shown in txtPosition.
	 */
	private CostItem rangeItem;
	/**
	 * Quota last received through PRO_SELECT; null until the first event. Check changes are
	 * recorded against it.
	 */
	private Quota selQuota;
	private HText txtPosition;
	private ApplyPriceToSameQuotaCtrl applyPriceCtrl;
	/**
	 * When true the grid shows applyPriceCtrl.getDatas() and no range item is needed; otherwise it
	 * shows packageQuotas() for the current range.
	 */
	private boolean isShowAll;
	/**
	 * Starts true to match the same-name check button, which is created checked; while true the
	 * name property is left out of the search fields.
	 */
	private boolean isSameName = true;// 相同名称定额
	protected ApplyPriceToQuotaDataViewer dataViewer;
	private Combo itemPropCombo, searchValueCombo;
	private SearchScheme searchScheme;
	private HButton selBtn;
	private ApplyTreeModelContentProvider contentProvider;
	private ApplyPriceRightComViewerFilter viewerFilter;

	public ApplyPriceRightComposite(Composite parent) {
		super(parent, "applyQuotaPriceGridScheme.xml");
	}

	public CostItem getRangeItem() {
		return rangeItem;
	}

	public SearchScheme getSearchScheme() {
		return searchScheme;
	}

	public String searchText() {
		return this.searchValueCombo.getText();
	}

	public String searchPro() {
		return this.itemPropCombo.getText();
	}

	public Quota getSelQuota() {
		return selQuota;
	}

	public boolean isSameName() {
		return isSameName;
	}

	/**
	 * super fills calTypeQuota from the project, and it is passed to the content provider before
	 * the range reset reloads the grid; the project itself becomes the first range.
	 */
	public void setProject(Project project) {
		super.setProject(project);
		this.contentProvider.setCalTypeQuota(calTypeQuota);
		this.setRangeItem(project);
	}

	/**
	 * The filter list is refreshed first, so the new input is filtered by the current range. If
	 * not in show-all mode and the range is null, the previous input stays in place.
	 */
	private void initData() {
		this.viewerFilter.setNeedShowQuotas(this.applyPriceCtrl.getFilterQuotaByRange());
		if (isShowAll) {
			this.gridTreeViewer.setInput(this.applyPriceCtrl.getDatas());
			this.gridTreeViewer.expandAll();
			return;
		}
		if (this.rangeItem == null)
			return;
		List<CheckQuota> allQuotas = this.applyPriceCtrl.packageQuotas();
		this.gridTreeViewer.setInput(allQuotas);
		this.gridTreeViewer.expandAll();
	}

	/**
	 * The position text is updated before the reload, so the text matches the rows shown.
	 */
	public void setRangeItem(CostItem rangeItem) {
		this.rangeItem = rangeItem;
		String position = applyPriceCtrl.getPosition(rangeItem);
		this.txtPosition.setText(position);
		this.initData();
	}

	@Override
	public Control createTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(10, 0, 7, 0).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		// Built here because the listeners created in createRangeArea and createFilterArea right
		// after need it, and so does createGridPart.
		this.applyPriceCtrl = new ApplyPriceToSameQuotaCtrl(this);
		this.searchScheme = this.applyPriceCtrl.getSearchScheme();
		this.createRangeArea(composite);
		this.createFilterArea(composite);
		return composite;
	}

	private void createRangeArea(Composite composite) {
		Composite com1 = new Composite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);
		createLabel(com1, "应用范围");
		this.txtPosition = new HText(com1, SWT.BORDER);
		this.txtPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.txtPosition.setEditable(false);
		WidgetFactory.createButton(com1, "选择应用范围", applyPriceCtrl.buildSelectRangeListener());
	}

	private void createFilterArea(Composite composite) {
		Composite com1 = new Composite(composite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(com1);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(com1);
		WidgetFactory.createCheckButton(com1, "显示工程节点", applyPriceCtrl.buildShowPrjListener());
		WidgetFactory.createCheckButton(com1, "相同名称定额", true, applyPriceCtrl.buildSameNameListener());
		this.createFilterNameArea(com1);
	}

	private void createFilterNameArea(Composite com1) {
		Composite composite = new Composite(com1, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(5).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		createLabel(composite, "查找字段");
		this.itemPropCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.initProValue();
		// Both listeners run in the order added, so the value list is swapped before the search
		// reads the value text.
		itemPropCombo.addListener(SWT.Selection, evt -> this.changeHistory());
		itemPropCombo.addListener(SWT.Selection, evt -> this.doSearching());
		createLabel(composite, "查找内容");
		this.searchValueCombo = new Combo(composite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(searchValueCombo);
		// Enter in the value box starts a search just like the find button.
		searchValueCombo.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.character == SWT.CR || e.detail == SWT.TRAVERSE_RETURN) {
					doSearching();
				}
			}
		});
		searchValueCombo.addListener(SWT.Selection, evt -> this.doSearching());
		HButton btnFind = WidgetFactory.createButton(composite, "", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSearching();
			}
		});
		btnFind.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnFind.setImage(ShareIcons.getIcons("search.png"));
	}

	/**
	 * Saved value options while a boolean property shows the fixed yes/no pair; null means the
	 * combo holds its own history.
	 */
	private String[] history;

	/**
	 * Switching to a boolean property saves the current items once, shows yes/no and selects yes;
	 * switching to any other property restores them. The null check stops a second boolean switch
	 * from overwriting the saved history with yes/no.
	 */
	private void changeHistory() {
		SearchProperty property = this.searchScheme.getPropertyByName(this.searchPro());
		if (property == null)
			return;
		if (property.isBoolean()) {
			if (history == null) {
				history = this.searchValueCombo.getItems();
				this.searchValueCombo.setItems(new String[] { "是", "否" });
				this.searchValueCombo.select(0);
			}
		} else {
			if (history != null) {
				this.searchValueCombo.setItems(history);
				history = null;
			}
		}
	}

	/**
	 * Reloads first, then stores the searched text as an option for later.
	 */
	private void doSearching() {
		this.initData();
		this.addOptionIfPossible(this.searchValueCombo.getText());
	}

	/**
	 * The name property is dropped while isSameName is true. The previous choice is kept if it is
	 * still listed, otherwise the first entry is taken; with no names nothing is selected.
	 */
	private void initProValue() {
		List<String> names = searchScheme.getNames();
		if (isSameName) {
			names = names.stream().filter(name -> {
				return !"名称".equals(name);
			}).collect(Collectors.toList());
		}
		String text = this.itemPropCombo.getText();
		this.itemPropCombo.setItems(names.toArray(new String[0]));
		int index = this.itemPropCombo.indexOf(text);
		if (index == -1)
			index = 0;
		if (!CollectionUtil.isEmpty(names)) {
			itemPropCombo.select(index);
		}
	}

	/**
	 * An empty combo gets the text at index 0; otherwise new text goes in at index 1, so the first
	 * entry keeps its place. Example: items [a, b] and text c give [a, c, b]; text equal to an
	 * item by StringUtil.sameStr is not added again.
	 */
	public void addOptionIfPossible(String text) {
		if (this.searchValueCombo.getItemCount() == 0) {
			this.searchValueCombo.add(text, 0);
			return;
		} else {
			String[] items = this.searchValueCombo.getItems();
			boolean find = Arrays.asList(items).stream().filter(item -> {
				return StringUtil.sameStr(item, text);
			}).findAny().isPresent();
			if (!find) {
				this.searchValueCombo.add(text, 1);
			}
		}
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// Built after super has created the viewer, using the flags as they stand now; setProject
		// later pushes the project's calTypeQuota into it.
		this.contentProvider = new ApplyTreeModelContentProvider(this.isUnitCost, this.calTypeQuota);
		this.gridTreeViewer.setContentProvider(this.contentProvider);
		this.dataViewer = new ApplyPriceToQuotaDataViewer(this);
		// One data viewer serves both row types, so the check column works on wrapped rows as
		// well.
		this.registDataViewer(this.dataViewer, new Class[] { CheckQuota.class, ApplyAdjTreeModel.class });
		this.gridTreeViewer.addDoubleClickListener(applyPriceCtrl.buildGridDoubleClickListener());
		this.viewerFilter = new ApplyPriceRightComViewerFilter();
		this.gridTreeViewer.addFilter(viewerFilter);
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpContainer.setLayout(new GridLayout(1, false));
		selBtn = WidgetFactory.createCheckButton(cmpContainer, "全选/取消选择", doSelectAll());
		createLabel(cmpContainer, "提示： 双击或回车定位到选中定额。").setForeground(ColorUtils.COLOR_BLUE);
		return cmpContainer;
	}

	/**
	 * Sets the CheckQuota of every item in the grid to the button state and updates the manager,
	 * skipping rows without one; rows removed by the filter are not in the grid and stay
	 * untouched. The refresh redraws the check cells.
	 */
	private SelectionListener doSelectAll() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items = getGrid().getItems();
				if (CollectionUtil.isEmpty(items))
					return;
				boolean selection = selBtn.getSelection();
				for (GridItem gridItem : items) {
					Object data = gridItem.getData();
					CheckQuota checkQuota = getCheckQuota(data);
					if (checkQuota == null)
						continue;
					checkQuota.setCheck(selection);
					synCheckQuota(checkQuota, selection);
				}
				gridTreeViewer.refresh();
			}

			private CheckQuota getCheckQuota(Object data) {
				CheckQuota checkQuota = null;
				if (data instanceof CheckQuota) {
					checkQuota = (CheckQuota) data;
				} else if (data instanceof ApplyAdjTreeModel) {
					ApplyAdjTreeModel adjTreeModel = (ApplyAdjTreeModel) data;
					BaseItem baseItem = adjTreeModel.getBaseItem();
					if (baseItem instanceof CheckQuota) {
						checkQuota = (CheckQuota) baseItem;
					}
				}
				return checkQuota;
			}
			
		};
	}

	/**
	 * Pairs are keyed by selQuota, so the same row checked under another left selection goes to a
	 * different set.
	 */
	public void synCheckQuota(CheckQuota checkQuota, boolean check) {
		if (check) {// 如果勾上了
			ApplyQuotaPriceManager.addApplyQuota(selQuota, checkQuota);
		} else {
			ApplyQuotaPriceManager.removeApplyQuotas(selQuota, checkQuota);
		}
	}

	/**
	 * Switches the data source and reloads right away.
	 */
	public void setShowAll(boolean isShowAll) {
		this.isShowAll = isShowAll;
		this.initData();
	}

	/**
	 * Both the search fields and the rows depend on the flag, so both are rebuilt.
	 */
	public void setSameName(boolean isSameName) {
		this.isSameName = isSameName;
		this.initProValue();
		this.initData();
	}

	/**
	 * Ignores sources that are not quotas, such as the null sent for an empty left selection, and
	 * repeats of the current quota, which saves a reload.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		if (PRO_SELECT.equals(property)) {
			Object source = event.getSource();
			if (!(source instanceof Quota))
				return;
			if (source == this.selQuota)
				return;
			this.selQuota = (Quota) source;
			initData();
		}
	}

}
