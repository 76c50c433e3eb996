/*
 * Lets the user pick a replacement from a list of materials shown in a single-selection grid,
 * optionally narrowed to rows whose market price equals the current content's price. OK or a
 * double-click on a row stores that row's data as the result. The "直接修改" button instead stores
 * ApplyRange.QUOTA, and callers read getResult and isAppToBCP after the dialog closes. When built
 * from a Content, the constructor checks whether the very same Material object sits inside a
 * "CB"-typed material of another content of the owning quota. Only then is a checkbox offered to
 * apply the change there too. A checkbox in the button bar switches the automatic popup off or on
 * through CostItemUtil.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MaterialWithSameNameDialog extends CommonDialog {
	/** 工料机集合 */
	private List<Material> materials;
	/** 内容 */
	private Content content;
	/** 原材料 */
	private Material material;
	/** 复选框-同步修改半成品含量中的材料 */
	private boolean appToBCP = false;
	/** 半成品含量中是否存在同一材料 */
	private boolean hasSameMateInBCP;
	/** grid对象 */
	private BaseGridComposite gridComposite;
	/** 按钮-相同名称 */
	private Button btnSameName;
	/** 按钮-相同单价 */
	private Button btnSamePrice;
	/** 回传结果 */
	private Object result;
	/** 材料名称 */
	private String mateName;
	
	/**
	 * Keeps only Material rows whose market price is within 1E-7 of price, so tiny floating-point
	 * differences still count as equal: with price 12.5, a row at 12.50000001 passes because the
	 * difference is 1E-8. Every element is cast to Material, so the grid input must hold only
	 * materials.
	 */
	private static class PriceFilter extends ViewerFilter {
		/** 单价 */
		private double price;

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			Material material = (Material) element;
			if (Math.abs(material.getMarketPrice() - price) < 1E-7) {
				return true;
			}
			return false;
		}

		public void setPrice(double price) {
			this.price = price;
		}

	}

	/**
	 * The content and its material must be non-null, because getMaterial().getName() is
	 * dereferenced here. A null name falls back to the generic label. hasSameMateInBCP is computed
	 * now so that createDialogArea can decide whether to add the checkbox.
	 */
	public MaterialWithSameNameDialog(Shell parentShell, Content content, List<Material> materials) {
		super(parentShell);
		this.content = content;
		this.material = content.getMaterial();
		mateName = material.getName() == null ? "材料" : material.getName();
		this.materials = materials;
		hasSameMateInBCP = mateInBCPContent();
	}

	/**
	 * This constructor leaves content and material null, so the half-product checkbox never
	 * appears and the same-price listener returns without filtering.
	 */
	public MaterialWithSameNameDialog(Shell parentShell, String mateName, List<Material> materials) {
		super(parentShell);
		this.mateName = mateName;
		this.materials = materials;
		hasSameMateInBCP = false;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// The custom button listens directly and calls modifyMaterial, so it closes the dialog
		// without requiring a selected row.
		Button button2 = createButton(parent, IDialogConstants.CLIENT_ID + 1, "直接修改", false);
		button2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyMaterial();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	private void modifyMaterial() {
		// The result here is an ApplyRange, not a Material, so callers must check the type of
		// getResult. super.okPressed bypasses this class's okPressed override, which would demand
		// a selection.
		result = ApplyRange.QUOTA;
		super.okPressed();
	}

	/**
	 * 判断半成品含量中是否存在同一材料
	 */
	private boolean mateInBCPContent() {
		if (content == null) {
			return false;
		}
		if (!(content.getOwner() instanceof Quota)) {
			return false;
		}
		Quota quota = (Quota) content.getOwner();
		// Scans the sibling items of content within its owning quota, skipping content itself. It
		// examines only siblings whose material has type "CB" and has children, and looks one
		// level into those children.
		for (BaseItem bItem : quota.getChildren()) {
			if (bItem == content) {
				continue;
			}
			if (bItem instanceof Content) {
				Content qCont = (Content) bItem;
				Material qMate = qCont.getMaterial();
				if (!"CB".equals(qMate.getRCJType()) || !qMate.hasChildren()) {
					continue;
				}
				for (BaseItem mcItem : qMate.getChildren()) {
					if (mcItem instanceof Content) {
						// The match uses object identity, not equals, so a different Material
						// instance with equal fields does not count.
						if (((Content) mcItem).getMaterial() == material) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * [ ] 同步修改半成品含量中的重名材料复选框 <br>
	 * 相同名称 相同单价按钮
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		/************ [提示] ************/
		HLabel lblInfo = new HLabel(composite, SWT.NONE);
		lblInfo.setText("从以下工程材料中选择名称相同的材料");
		lblInfo.setForeground(ColorUtils.COLOR_BLUE);
		/************ 按钮容器 ************/
		createFilterButton(composite);
		/************ 树表双击 ************/
		createGridTreeViewer(composite);

		/************ 同步修改半成品含量中的重名材料 ************/
		if (hasSameMateInBCP) {
			Button btnApplyToBcp = new HButton(composite, SWT.CHECK);
			btnApplyToBcp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			btnApplyToBcp.setText("同步修改半成品含量中的" + mateName);
			btnApplyToBcp.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// appToBCP mirrors the checkbox. It stays false when the checkbox is never
					// created.
					appToBCP = btnApplyToBcp.getSelection();
				}
			});

		}
		addFilterListener();
		return composite;
	}

	/**
	 * One PriceFilter instance is shared by both radio buttons. Because a radio button also fires
	 * a selection event when it is deselected, each listener acts only when its own button becomes
	 * selected. Same-name clears all filters; same-price sets the filter.
	 */
	private void addFilterListener() {
		// Filter
		PriceFilter priceFilter = new PriceFilter();
		btnSameName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				if (button.getSelection()) {
					gridComposite.getGridTreeViewer().resetFilters();
				}
			}
		});
		btnSamePrice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (content == null) {
					return;
				}
				Button button = (Button) e.widget;
				if (button.getSelection()) {
					// The price is re-read from content each time the radio is chosen, so the
					// filter reflects the content's current market price.
					priceFilter.setPrice(content.getMarketPrice());
					gridComposite.getGridTreeViewer().addFilter(priceFilter);
				}
			}
		});
	}

	private void createGridTreeViewer(Composite parent) {
		// SWT.SINGLE selection lets replaceMaterial's exactly-one check succeed from a normal
		// click.
		gridComposite = new BaseGridComposite(parent, "mateWithSameNameGridScheme.xml", SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER) {

			@Override
			protected void buildGridTreeViewer(Composite parent) {
				super.buildGridTreeViewer(parent);
				// Disabling cell selection makes clicks select whole rows, so getSelection returns
				// GridItems carrying the row data.
				this.grid.setCellSelectionEnabled(false);
			}

			/** 设置内容提供者 */
			public void setContentProvider() {
				this.gridTreeViewer.setContentProvider(new ViewContentProvider());
			}

			/** 设置表格的数据显示器 */
			public void setDataViewer() {
				MaterialDataViewer materialDataViewer = new MaterialDataViewer();
				materialDataViewer.setId(0L);
				this.columnGenerator.registDataViewer(Material.class, materialDataViewer);
			}

			@Override
			public Control createTopPart(Composite parent) {
				// Returning null here and in createBottomPart leaves the grid without top and
				// bottom sections.
				return null;
			}

			@Override
			public Composite createBottomPart(Composite parent) {
				return null;
			}
		};
		gridComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// 设置表格数据
		gridComposite.setInput(materials);
		final Grid grid = gridComposite.getGridTreeViewer().getGrid();
		grid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				replaceMaterial(grid);
			}
		});
	}

	/**
	 * 创建相同名称、相同单价过滤按钮
	 */
	private Composite createFilterButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.horizontalSpacing = 20;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnSameName = new Button(composite, SWT.RADIO);
		btnSameName.setText("相同名称");
		// Same-name is preselected, which matches the initially unfiltered grid.
		btnSameName.setSelection(true);
		btnSamePrice = new Button(composite, SWT.RADIO);
		btnSamePrice.setText("相同单价");
		return composite;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout) (parent.getLayout())).numColumns++;
		final Button btnOpenAgain = new HButton(parent, SWT.CHECK);
		btnOpenAgain.setText("不再提示，按补充新材料方式修改");
		btnOpenAgain.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean selection = btnOpenAgain.getSelection();
				// Checking the box disables the automatic popup (setAutoPopSameMate(false)), and
				// unchecking it re-enables the popup.
				CostItemUtil.setAutoPopSameMate(!selection);
				if (selection) {
					openInformation("选择不再自动弹出后，可以在工具栏中的【工程参数设置】中重新开启。");
				}
			}
		});
	}

	public boolean isAppToBCP() {
		return appToBCP;
	}

	@Override
	protected void okPressed() {
		// OK is routed through replaceMaterial, so the dialog closes only when exactly one row is
		// selected.
		replaceMaterial(gridComposite.getGrid());
	}

	private void replaceMaterial(final Grid grid) {
		// With zero rows selected, or more than one, the dialog shows a hint, stays open and
		// leaves result unchanged.
		if (grid.getSelectionCount() != 1) {
			openInformation("请选择一条材料");
			return;
		}
		GridItem gridItem = grid.getSelection()[0];
		// The result is the row's data object taken from the materials input list.
		result = gridItem.getData();
		super.okPressed();
	}

	public Object getResult() {
		return result;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("同名材料");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 500);
	}

}
