/*
 * Shows one price-difference sum and its items from a SpecListing in a tree grid. The sum comes
 * from getXMRGPriceDiffSum when the type is "xm" and from getRGPriceDiffSum otherwise. The
 * precision dialog and the related-material dialog can each be opened from a bottom button or from
 * the context menu. When a top composite is given, an item viewer that reports to it is
 * registered, and an accepted precision change refreshes its grid too. setSpecListing must run
 * before either dialog, because both read the stored listing and type. changeVisible shows or
 * hides audit columns by their titles.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSum;
import com.drametia.atom.cost.business.project.extend.RGPriceDiffSumItem;
import com.drametia.atom.shell.costtab.dialog.JCApplyDialog;
import com.drametia.atom.shell.dialog.RGJCMaterialDialog;
import com.drametia.atom.shell.dialog.RGJCPreSettingDialog;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.grid.dataviewer.JCItemDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.JCSumDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class JCContentComposite extends BaseGridComposite {
	private Button btnPre;// 精度设置按钮
	private Button btnDetail;
	/**
	 * Set only through setSpecListing; it stays null until then.
	 */
	private SpecListing specListing;
	private Action actSettingPrec;
	private Action actRelateMate;

	// 由顶层传入
	private FlatCostTabMainComposite topFlatCostTabComposite;
	/** 在调用前，要先设置 */
	private String rgDiffType;

	/**
	 * A null listing is ignored and keeps the previous listing and type. The fields are set first
	 * because setDataInput(SpecListing) reads rgDiffType.
	 */
	public void setSpecListing(SpecListing specListing, String rgDiffType) {
		if (specListing == null)
			return;
		this.rgDiffType = rgDiffType;
		this.specListing = specListing;
		setDataInput(specListing);
	}

	public void setSpecListing(SpecListing specListing) {
		// The type defaults to "fj" and becomes "xm" only when the listing reports
		// isXMRGPriceDiff. With "xm", setDataInput picks the XM sum.
		String rgDiffType = "fj";
		if (specListing.isXMRGPriceDiff())
			rgDiffType = "xm";
		setSpecListing(specListing, rgDiffType);
	}

	private void setDataInput(SpecListing specListing) {
		setDataInput(specListing, rgDiffType);
	}

	private void setDataInput(SpecListing specListing, String rgDiffType) {
		RGPriceDiffSum rgPriceDiffSum = specListing.getRGPriceDiffSum();
		// Any type other than "xm", null included, keeps the default sum.
		if("xm".equals(rgDiffType))
			rgPriceDiffSum = specListing.getXMRGPriceDiffSum();
		// The sum is the single root, and expandAll shows its items at once.
		setInput(new Object[] { rgPriceDiffSum });
		gridTreeViewer.expandAll();
	}

	public JCContentComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		// Registers this grid's viewer with CostAuditExecuteAction.
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
	}

	public JCContentComposite(Composite parent, int style, String schemeName,
			FlatCostTabMainComposite topComposite) {
		super(parent, schemeName, style);
		this.topFlatCostTabComposite = topComposite;
		// Runs after the field is assigned, because reSetDataViewer does nothing while the top
		// composite is null.
		reSetDataViewer();
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(RGPriceDiffSumItem.class,
				new JCItemDataViewer());
		columnGenerator.registDataViewer(RGPriceDiffSum.class,
				new JCSumDataViewer());
	}

	public void reSetDataViewer() {
		if (topFlatCostTabComposite != null) {
			// This item viewer gets the top composite as an observer; the plain one from
			// setDataViewer has none.
			JCItemDataViewer jcDataViewer = new JCItemDataViewer();
			jcDataViewer.addCostTabDetailObserver(topFlatCostTabComposite);
			columnGenerator.registDataViewer(RGPriceDiffSumItem.class,
					jcDataViewer);
		}
	}

	/**
	 * 设置细目对应的操作区域，复写该方法
	 */
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = new HComposite(parent, SWT.NONE);
		// Starts from a margin-free layout with zero spacing, then widens horizontal spacing to 2
		// for the two buttons.
		GridLayout gridLayout = getGridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 2;
		cmpContainer.setLayout(gridLayout);
		// 精度设置按钮
		btnPre = new Button(cmpContainer, SWT.NONE);
		btnPre.setText("精度设置");
		btnPre.addSelectionListener(getSettingPreSelectionAdpter());
		// 查看相关材料按钮
		btnDetail = new Button(cmpContainer, SWT.NONE);
		btnDetail.setText("查看相关材料");
		btnDetail.addSelectionListener(getOpenRelateMateSelectionAdapter());
		return cmpContainer;
	}

	private GridLayout getGridLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.makeColumnsEqualWidth = false;
		return gridLayout;
	}

	@Override
	public void createGridPart(Composite parent) {
		// Zeroing the parent's vertical spacing pulls the bottom bar up against the grid.
		if (parent != null && parent.getLayout() instanceof GridLayout) {
			GridLayout gridLayout = (GridLayout) parent.getLayout();
			// 减少底部与表格间距
			gridLayout.verticalSpacing = 0;
		}
		super.createGridPart(parent);
		// The menu is attached after super.createGridPart, which creates the grid it needs.
		addPopMenu(grid);
	}

	/**
	 * 右键弹出菜单
	 * 
	 * @param grid
	 */
	private void addPopMenu(Grid grid) {
		// The two actions run the same handlers as the two bottom buttons.
		MenuManager manager = new MenuManager("", "");
		Menu menu = manager.createContextMenu(grid);
		actSettingPrec = new Action() {
			@Override
			public void run() {
				doSettintPrec();
			}
		};
		actSettingPrec.setText("精度设置");
		manager.add(actSettingPrec);

		actRelateMate = new Action() {
			@Override
			public void run() {
				doRelateMate();
			}
		};
		actRelateMate.setText("查看相关材料");
		manager.add(actRelateMate);

		grid.setMenu(menu);
	}

	private void doSettintPrec() {
		RGJCPreSettingDialog dialog = new RGJCPreSettingDialog(getShell(),rgDiffType);
		// Only OK refreshes anything; cancelling leaves both grids as they are.
		if (dialog.open() == Window.OK) {
			gridTreeViewer.refresh();
			if (topFlatCostTabComposite != null) {
				refreshCostTab();
			}
		}
	}

	public void refreshCostTab() {
		// Requires a non-null top composite; doSettintPrec checks for it before calling.
		GridTreeViewer gridTreeViewer = topFlatCostTabComposite
				.getGridTreeViewer();
		// Selection is cleared before the refresh.
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.refresh();
	}

	private void doRelateMate() {
		GridItem[] gridItems = grid.getSelection();
		// An empty selection shows a prompt instead of opening the dialog.
		if (gridItems == null || gridItems.length == 0) {
			DialogAssistant.openInfomation("请选择一个项目。");
			return;
		}
		// Only the first selected row is used, and it must be an item; the sum row is rejected
		// with a message.
		if (!(gridItems[0].getData() instanceof RGPriceDiffSumItem)) {
			DialogAssistant.openInfomation("请选择人工费价差子项。");
			return;
		}
		RGPriceDiffSumItem rgItem = (RGPriceDiffSumItem) gridItems[0]
				.getData();
		// The dialog receives the stored listing and type with the chosen item.
		RGJCMaterialDialog dialog = new RGJCMaterialDialog(getShell(),specListing,rgDiffType,rgItem);
		dialog.open();
	}

	/**
	 * 精度设置简易按钮事件
	 * 
	 * @return
	 */
	private SelectionAdapter getSettingPreSelectionAdpter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doSettintPrec();
			}
		};
	}

	private SelectionAdapter getResetRJJCAuditSelectionAdpter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doResetRGJC2Aduit();
			}
		};
	}

	/**
	 * 弹出相关材料表
	 * 
	 * @return
	 */
	private SelectionAdapter getOpenRelateMateSelectionAdapter() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				doRelateMate();
			}
		};
	}

	@Override
	public Composite createTopPart(Composite parent) {
		// No top area is built.
		return null;
	}

	public void setContentProvider() {
		// JCContentProvider turns the one-element root array into the sum-and-items tree.
		gridTreeViewer.setContentProvider(new JCContentProvider());
	}

	private void doResetRGJC2Aduit() {
		// On OK the grid is reloaded from the same listing with the stored type.
		JCApplyDialog dialog = new JCApplyDialog(getShell(), specListing);
		if (dialog.open() == Window.OK) {
			setDataInput(specListing);
		}
	}

	/**
	 * inAudit true shows the matching columns and false hides them; the other columns are left as
	 * they are.
	 */
	public void changeVisible(boolean inAudit) {
		try {
			GridColumn[] columns = grid.getColumns();
			for (int j = 0; j < columns.length; j++) {
				if (checkColumn(columns[j].getText())) {
					columns[j].setVisible(inAudit);
				}
			}
			gridTreeViewer.getGrid().deselectAll();
			gridTreeViewer.refresh();
		} catch (Exception ex) {

		}
	}

	public boolean checkColumn(String title) {
		// A title matches when it starts with "审前" or is exactly "核增核减".
		if (title.startsWith("审前") || title.equals("核增核减")) {
			return true;
		} else {
			return false;
		}
	}

}
