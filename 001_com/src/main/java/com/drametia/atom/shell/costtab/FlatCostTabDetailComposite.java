/*
 * Shows the detail tabs below a flat cost table: 暂列金额, 计日工, 总承包服务费 and 专业工程暂估价. A 人工单价价差 tab is
 * added only for projects whose cost quota area starts with a fixed prefix. The constructor
 * registers the instance as a detail observer of the top FlatCostTabMainComposite, which then
 * calls updateCostTabDetail with the selected item. That method finds the matching tab by its
 * title and hands the cost table and its owner to that tab's composite. All tab composites are
 * built with the same top composite, and refreshRGJCVisible adds or removes the price difference
 * tab to match the active project's area.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.shell.costtab.qt.QTFlatCostTabMainComposite;
import com.drametia.atom.shell.util.inf.ICostTabDetailObserverComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 压平的费用表目细节窗体。Composite about FlatCostTab Content
 * 主要展示费用表的信息，根据选择费用表或清单的变化来更新和显示费用表的信息。
 */
@SuppressWarnings("restriction")
public class FlatCostTabDetailComposite extends Composite implements ICostTabDetailObserverComposite {

	/**
	 * Holds the tabs in creation order: 暂列金额 at index 0, 计日工 at 1, 总承包服务费 at 2, 专业工程暂估价 at 3, and
	 * 人工单价价差 at 4 only when that tab was created.
	 */
	protected CTabFolder tabCostTable;
	private DayWorkGridComposite grdCompDayWork; // 计日工
	protected FlatCostTabMainComposite zcbfwfCostTabComp; // 总承包服务费
	protected FlatCostTabMainComposite zljCostTabComp; // 暂列金额
	protected FlatCostTabMainComposite zygczgjCostTabComp; // 专业工程暂估价
	/**
	 * The owning main composite; every tab composite is built with it, and registering with it is
	 * what leads to calls of updateCostTabDetail.
	 */
	protected FlatCostTabMainComposite topCostTabComposite;
	private JCTabComposite jcTabComposite;
	/**
	 * Null whenever the price difference tab does not exist; refreshRGJCVisible relies on this to
	 * decide whether to create or dispose the tab.
	 */
	private CTabItem tiRGJC;

	public FlatCostTabMainComposite getZcbfwfCostTabComp() {
		return zcbfwfCostTabComp;
	}

	public FlatCostTabMainComposite getZljCostTabComp() {
		return zljCostTabComp;
	}

	public FlatCostTabMainComposite getZygczgjCostTabComp() {
		return zygczgjCostTabComp;
	}

	/**
	 * 获取当前活动项目
	 *
	 * @return
	 */
	public Project getProject() {
		return ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
	}

	/**
	 * @param parent
	 * @param style
	 * @param topComposite
	 */
	public FlatCostTabDetailComposite(Composite parent, int style, Composite topComposite) {
		super(parent, style);
		setLayout(new FillLayout());
		// The field must be set before createTabFolder, because each tab composite receives
		// topCostTabComposite in its constructor; a topComposite that is not a
		// FlatCostTabMainComposite fails this cast.
		this.topCostTabComposite = (FlatCostTabMainComposite) topComposite;
		this.topCostTabComposite.addCostTabDetailObserver(this);
		createTabFolder();
	}

	public CTabItem getFocusCTabItem() {
		return tabCostTable.getSelection();
	}

	/**
	 * is focus
	 * 
	 * @return
	 */
	public boolean isFocus() {
		if (tabCostTable != null && tabCostTable.getSelection().getControl().isFocusControl()) {
			return true;
		}
		return false;
	}

	public QTFlatCostTabMainComposite findQTCostTabComposite(Grid grid) {
		// Matches the grid by identity, so an equal but distinct Grid object is not found; returns
		// null when no QTFlatCostTabMainComposite tab owns the grid.
		return (QTFlatCostTabMainComposite) Stream.of(tabCostTable.getItems()).filter(ci -> {
			Control control = ci.getControl();
			if (control instanceof QTFlatCostTabMainComposite) {
				QTFlatCostTabMainComposite fctc = (QTFlatCostTabMainComposite) control;
				if (fctc.getGrid() == grid) {
					return true;
				}
			}
			return false;
		}).map(CTabItem::getControl).findFirst().orElse(null);
	}

	/**
	 * 创建页签
	 */
	protected void createTabFolder() {
		tabCostTable = new CTabFolder(this, SWT.FLAT | SWT.BORDER);
		tabCostTable.setLayout(new FillLayout());
		tabCostTable.setSimple(false);
		tabCostTable.setSelectionBackground(ResourceManager.getColor(138, 163, 227));
		createZLJTabItem();
		createJRGTabItem();
		createZCBFWFTabItem();
		createZYGCZGJTabItem();
		createRGJCTabItem();
		// Selects 暂列金额, the tab that was created first.
		tabCostTable.setSelection(0);
	}

	protected void createRGJCTabItem() {
		// 人工单价价差
		Project project = getProject();
		// The tab is created only for matching areas, so tiRGJC and jcTabComposite otherwise stay
		// null and later code checks them before use. This requires an active project with a cost
		// quota at construction time.
		if (project.getCostQuota().getArea().startsWith("厦门")) {
			tiRGJC = new CTabItem(tabCostTable, SWT.FLAT);
			tiRGJC.setText("人工单价价差");
			jcTabComposite = new JCTabComposite(tabCostTable, SWT.NONE, topCostTabComposite);
			tiRGJC.setControl(jcTabComposite);
		}
	}

	protected void createZYGCZGJTabItem() {
		CTabItem tizygczgj = new CTabItem(tabCostTable, SWT.FLAT);
		tizygczgj.setText(" 专业工程暂估价 ");
		zygczgjCostTabComp = new QTFlatCostTabMainComposite(tabCostTable, topCostTabComposite, "zygczgjGridScheme.xml");
		tizygczgj.setControl(zygczgjCostTabComp);
	}

	protected void createZCBFWFTabItem() {
		CTabItem tiZCBFWF = new CTabItem(tabCostTable, SWT.FLAT);
		tiZCBFWF.setText(" 总承包服务费 ");
		zcbfwfCostTabComp = new QTFlatCostTabMainComposite(tabCostTable, topCostTabComposite,
				"contractorCostGridScheme.xml");
		tiZCBFWF.setControl(zcbfwfCostTabComp);
	}

	protected void createJRGTabItem() {
		CTabItem tiJRG = new CTabItem(tabCostTable, SWT.FLAT);
		tiJRG.setText(" 计日工 ");
		grdCompDayWork = new DayWorkGridComposite(tabCostTable, SWT.NONE, topCostTabComposite);
		tiJRG.setControl(grdCompDayWork);
	}

	/**
	 * 创建暂列金额tab
	 */
	protected void createZLJTabItem() {
		CTabItem tiZLJE = new CTabItem(tabCostTable, SWT.FLAT);
		tiZLJE.setText(" 暂列金额 ");
		zljCostTabComp = new ZLJFlatCostTabMainComposite(tabCostTable, topCostTabComposite, "interimGridScheme.xml");
		tiZLJE.setControl(zljCostTabComp);

	}

	/**
	 * 按标题查找页签的下标，找不到时返回0
	 * 
	 * @param title
	 * @return
	 */
	private int getCtabItemIndex(String title) {
		// Titles are matched against each item's trimmed text. When none matches, 0 is returned, which
		// selects the first tab instead of failing.
		CTabItem[] items = tabCostTable.getItems();
		for (int i = 0; i < items.length; i++) {
			CTabItem cTabItem = items[i];
			// Item texts are padded with spaces, for example " 计日工 ", so trimming lets the plain
			// title "计日工" match and return index 1.
			if (StringUtil.sameStr(cTabItem.getText().trim(), title)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void updateCostTabDetail(Object item) {
		// Only CostItem instances are handled; null and any other object are ignored.
		if (item != null && item instanceof CostItem) {
			CostItem data = (CostItem) item;
			Object parentData = null;
			// A CostTab is routed by its code to the tab with the same name. That tab is selected,
			// then given the table together with its owner cast to CostItem. Any other code
			// changes nothing.
			if (data instanceof CostTab) {
				CostTab ct = (CostTab) data;
				String code = ct.getCode();
				if ("ZLJE".equals(code)) {
					tabCostTable.setSelection(getCtabItemIndex("暂列金额"));
					if (zljCostTabComp != null) {
						zljCostTabComp.setCostTab(ct, (CostItem) data.getOwner());
					}
				} else if ("ZCBFWF".equals(code)) {
					if (zcbfwfCostTabComp != null) {
						tabCostTable.setSelection(getCtabItemIndex("总承包服务费"));
						if (zcbfwfCostTabComp != null) {
							zcbfwfCostTabComp.setCostTab(ct, (CostItem) data.getOwner());
						}
					}
				} else if ("ZYGCZGJ".equals(code)) {
					if (zygczgjCostTabComp != null) {
						tabCostTable.setSelection(getCtabItemIndex("专业工程暂估价"));
						if (zygczgjCostTabComp != null) {
							zygczgjCostTabComp.setCostTab(ct, (CostItem) data.getOwner());
						}
					}
				}
			} else if (data instanceof DayWorkCost) {// 点击计日工清单
				updateDayWork(data);
			} else if (data instanceof RGPriceDiffSum && jcTabComposite != null) {
				tabCostTable.setSelection(getCtabItemIndex("人工单价价差"));
				parentData = data.getOwner();
				if (parentData instanceof SpecListing) {
					jcTabComposite.setSpecListing((SpecListing) parentData);
				}
			} else if (data instanceof SpecListing) {// 点击专业工程清单
				SpecListing specListing = (SpecListing) data;
				if (zljCostTabComp != null) {
					zljCostTabComp.setCostTab(specListing.getInterimCost(), specListing);
					zljCostTabComp.setTabType("ZLJE");
				}
				if (grdCompDayWork != null) {
					grdCompDayWork.setCostItem(((SpecListing) data).getDayWorkCost());
				}
				if (zcbfwfCostTabComp != null) {
					zcbfwfCostTabComp.setCostTab(specListing.getContractorCost(), specListing);
					zcbfwfCostTabComp.setTabType("ZCBFWF");
				}
				if (zygczgjCostTabComp != null) {
					zygczgjCostTabComp.setCostTab(specListing.getZYGCZGCost(), specListing);
					zygczgjCostTabComp.setTabType("ZYGCZGJ");
				}
				if (jcTabComposite != null) {
					jcTabComposite.setSpecListing((SpecListing) data);
				}
			}
		}
	}

	/**
	 * 刷新当前活跃费用表的显示
	 */
	public void refreshFocusItem() {
		CTabItem selection = tabCostTable.getSelection();
		// Only a FlatCostTabMainComposite control gets its grid refreshed; other tab controls are
		// left as they are.
		if (selection != null && selection.getControl() instanceof FlatCostTabMainComposite) {
			FlatCostTabMainComposite c = (FlatCostTabMainComposite) selection.getControl();
			GridUtil.refreshGrid(c.getGridTreeViewer());
		}
	}

	/**
	 * 更新计日工的内容
	 * 
	 * @param data
	 */
	protected void updateDayWork(CostItem data) {
		if (grdCompDayWork != null) {
			// Selects the day work tab and then loads the item into it; when the day work
			// composite is null, nothing happens.
			tabCostTable.setSelection(getCtabItemIndex("计日工"));
			grdCompDayWork.setCostItem(data);
		}
	}

	@Override
	public void updateCostTab(Object costTab) {

	}

	public void refreshRGJCVisible(SpecListing specListing) {
		Project project = getProject();
		if (project.getCostQuota().getArea().startsWith("厦门")) {
			// The tab is created only when it is absent, so repeated calls do not add duplicates;
			// a new tab is appended after the existing ones.
			if (tiRGJC == null) {
				tiRGJC = new CTabItem(tabCostTable, SWT.FLAT);
				tiRGJC.setText("人工单价价差");
				// Reuses the existing composite unless it is null or already disposed.
				if (jcTabComposite == null || jcTabComposite.isDisposed()) {
					jcTabComposite = new JCTabComposite(tabCostTable, SWT.NONE, topCostTabComposite);
				}
				tiRGJC.setControl(jcTabComposite);
				jcTabComposite.setSpecListing(specListing);
				// Visibility inside the tab follows the project's auditing state.
				jcTabComposite.changeVisible(project.isInAuditing());
			}
		} else {
			if (tiRGJC != null) {
				// Disposing the item removes the tab. The field is cleared so a later call for a
				// matching area recreates it, and the folder is laid out again.
				tiRGJC.dispose();
				tiRGJC = null;
				tabCostTable.layout();
			}
		}
	}
}
