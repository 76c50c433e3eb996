/*
 * Builds and drives the equipment table of a project view: an SWT grid tree of equipment rows, a
 * bar of supplier-side and audit totals, a tool bar and a pop-up menu. setCostItem must be called
 * before most actions work. It binds the cost item to the filters, the data viewers and an
 * EquipCompositeCtrl, then feeds the viewer the rows produced by VirtualEquipmentGenerator. Edits
 * such as paste, move, delete, provider change and the audit actions go through the ctrl or the
 * project's EquipmentList, then refresh the viewer and recompute the totals, which are also
 * redrawn on every grid paint. Tool and menu items are re-enabled after each selection change,
 * based on the focused row's type and on whether the project uses the 16/17 cost quota, and the
 * same checks gate the keyboard shortcuts.
 */
package com.drametia.atom.shell.project.equipment;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialUsage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.clipboard.equipment.EquipmentClipManager;
import com.drametia.atom.cost.extend.clipboard.equipment.EquipmentClipModel;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentCellRender;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentContentProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentGridEditingSupport;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentListLabelProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.UserEquipCreatorDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.VirtualEquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.VirtualEquipmentGenerator;
import com.drametia.atom.shell.project.material.RelatedQuotaAndBcpDialog;
import com.drametia.atom.shell.speclisting.filter.EquipmentCompositeGridFilterDialog;
import com.drametia.atom.shell.speclisting.filter.EquipmentGridFilter;
import com.drametia.atom.shell.speclisting.filter.GridFilterManager;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.shell.xls.dialog.ImportUserEquipDialog;
import com.drametia.atom.shell.xls.impl.EquipMateIdentify;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Subclasses change behaviour through the protected hooks: isSListingCalcType, getPriceLabel,
 * getSchemeName, createEquipmentDataViewer, createContentProvider, createEditingSupport, and the
 * menu and tool item builders.
 */
public class EquipmentComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver {
	
	private static final String RELA_QUOTA_ACTION_TEXT = "查看相关定额";

	private static final String MOVE_UP = "上移";

	private static final String MOVE_DOWN = "下移";
	
	private static final String COPY = "复制";
	
	private static final String PASTE = "粘贴";
	
	private static final String DELETE_EQUIP = "删除设备";
	
	private static final String IMPORT_EXCEL = "导入Excel";
	
	private static final String FILTER = "过滤";
	
	private static final String CANCEL_FILTER = "取消过滤";
	
	/**
	 * Holds the dialog opened by the most recent click on the FILTER tool item; each click
	 * replaces it.
	 */
	private EquipmentCompositeGridFilterDialog equipmentCompositeGridFilterDialog;
	
	private static final String AUDIT_OPERATOR_MENUITEM = "审核操作";

	private static final String TO_AUDIT_MENUITEM = "预转审(审后转为审前)";

	private static final String CLEAR_AUDIT_MENUITEM = "清空审前量价";

	private GridTreeViewer gridTreeViewer;

	private Grid grid;

	private Composite infoComp;

	private Text lblJGTotal;

	private Text lblYGTotal;

	private Text lblTotal;
	
	private EquipmentDataViewer equipmentDataViewer;
	
	private UserEquipCreatorDataViewer userEquipCreatorDataViewer;

	/**
	 * Null until setCostItem receives a non-null value; many handlers cast its root to Project
	 * without checking.
	 */
	private CostItem costItem;

	/**
	 * Created on the first setCostItem whose root is a Project and reused afterwards, so handlers
	 * that reach ctrl before that point have no controller.
	 */
	private EquipCompositeCtrl ctrl;

	private VirtualEquipmentDataViewer virtualEquipmentDataviewer;

	private Label jgAuditLabel;

	private Text jgAuditText;

	private Label ygAuditLabel;

	private Text ygAuditText;

	private Label allAuditLabel;

	private Text allAuditText;
	
	/**
	 * Added to the viewer in setFilter and given the new cost item on every non-null setCostItem.
	 */
	private EquipmentFilter equipmentFilter;
	
	/**
	 * Added to the viewer in setFilter, and added again after each confirmed filter dialog; it
	 * receives the new cost item on every non-null setCostItem.
	 */
	private Equipment16CostQuotaFilter equipment16CostQuotaFilter;

	/**
	 * Set only by customizeCellRender, for the single column whose header matches.
	 */
	private EquipmentCellRender cellRenderer;

	protected ToolItem moveUpToolItem;

	protected ToolItem moveDownToolItem;
	
	protected ToolItem copyToolItem;
	
	protected ToolItem pasteToolItem;
	
	protected ToolItem excelToolItem;
	
	protected MenuItem copyMenuItem;
	
	protected MenuItem pasteMenuItem;
	
	protected MenuItem excelMenuItem;

	private ToolBar toolBar;

	/**
	 * Right-hand half of the info bar holding the audit totals; switchAudit shows it only in audit
	 * mode outside the 16/17 cost quota.
	 */
	private Composite auditInfoComp;

	/**
	 * Builds the columns from the persisted scheme and maps each row class to its data viewer.
	 */
	private ColumnGenerator generator;

	protected MenuItem delEquipMenuItem;

	protected ToolItem delEquipToolItem;

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public Grid getGrid() {
		return grid;
	}

	public ColumnGenerator getGenerator() {
		return generator;
	}
	
	public EquipCompositeCtrl getCtrl() {
	    return ctrl;
    }

	/**
	 * createControls must run first, because setToolItemAndMenuEnable and addGridListener use the
	 * grid and the tool and menu items it creates.
	 */
	public EquipmentComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(LayOutUtil.createFillGridLayout());
		createControls(this);
		setToolItemAndMenuEnable();
		addGridListener();
	}

	private void addGridListener() {
		// Any selection change recomputes which actions are enabled.
		grid.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				setToolItemAndMenuEnable();
			}
		});
		grid.addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
				// A shortcut runs only when its matching tool item is enabled, so keys and buttons
				// follow the same rules; at most one action runs per key press.
				if (moveUpToolItem.isEnabled() && EventUtil.isMoveUpKeyEvent(e)) {
					doMove(true);
				} else if (moveDownToolItem.isEnabled() && EventUtil.isMoveDownKeyEvent(e)) {
					doMove(false);
				} else if (copyToolItem.isEnabled() && EventUtil.isCopyKeyEvent(e)) {
					doCopy();
				} else if (pasteToolItem.isEnabled() && EventUtil.isPasteKeyEvent(e)) {
					doPaste();
				}
			}
		});
	}

	/**
	 * Derives action state from the focused row, not from the full selection. With no row, move,
	 * copy and paste are disabled. An Equipment row enables move and copy, and enables paste when
	 * isPasteEnable allows it. The creator row enables only paste. set16CostQuotaEnable runs last
	 * and can override these values.
	 */
	protected void setToolItemAndMenuEnable() {
		Object selectItem = getSelectObject();
		if (selectItem == null) {
			moveUpToolItem.setEnabled(false);
			moveDownToolItem.setEnabled(false);
			copyToolItem.setEnabled(false);
			copyMenuItem.setEnabled(false);
			pasteToolItem.setEnabled(false);
			pasteMenuItem.setEnabled(false);
		} else if (selectItem instanceof Equipment) {
			moveUpToolItem.setEnabled(true);
			moveDownToolItem.setEnabled(true);
			copyToolItem.setEnabled(true);
			copyMenuItem.setEnabled(true);
			boolean isPasteEnable = isPasteEnable((Equipment)selectItem);
			pasteToolItem.setEnabled(isPasteEnable);
			pasteMenuItem.setEnabled(isPasteEnable);
		} else if (selectItem instanceof GridItemCreator) {
			moveUpToolItem.setEnabled(false);
			moveDownToolItem.setEnabled(false);
			copyToolItem.setEnabled(false);
			copyMenuItem.setEnabled(false);
			boolean isPasteEnable = isPasteEnable((GridItemCreator)selectItem);
			pasteToolItem.setEnabled(isPasteEnable);
			pasteMenuItem.setEnabled(isPasteEnable);
		}
		// Must stay last: in 16/17 cost quota mode it turns copy, paste, import and delete off,
		// whatever the branches above decided.
		set16CostQuotaEnable();
	}

	private void set16CostQuotaEnable() {
		if (is16Or17CostQuota()) {
			copyToolItem.setEnabled(false);
			pasteToolItem.setEnabled(false);
			excelToolItem.setEnabled(false);
			excelMenuItem.setEnabled(false);
			pasteMenuItem.setEnabled(false);
			delEquipMenuItem.setEnabled(false);
			delEquipToolItem.setEnabled(false);
		} else {
			excelMenuItem.setEnabled(true);
			excelToolItem.setEnabled(true);
			delEquipMenuItem.setEnabled(true);
			delEquipToolItem.setEnabled(true);
		}
	}
	
	protected boolean is16Or17CostQuota() {
		return CostQuotaUtil.is16Or17CostQuota(costItem);
	}

	/**
	 * Only user equipment rows and the creator row can be paste targets; rows of any other type
	 * always give false. Otherwise returns true when the shared clipboard holds at least one
	 * equipment, and false when reading it throws BusinessException.
	 */
	protected boolean isPasteEnable(Object selectItem) {
		if (!(selectItem instanceof UserEquipment) && !(selectItem instanceof GridItemCreator)) {
			return false;
		}
		EquipmentClipModel equipmentClipModel;
		try {
			equipmentClipModel = EquipmentClipManager.getInstance().getDataFromClipBoard();
			List< Equipment> equipments = equipmentClipModel.getEquipments();
			return !CollectionUtil.isEmpty(equipments);
		} catch (BusinessException e) {
			return false;
		}
	}

	/**
	 * Order matters: buildPopupMenu attaches to the grid made by createGridTreeViewer, and
	 * createBottomComposite builds the tool bar that the enable logic needs.
	 */
	private void createControls(Composite parent) {
		createGridTreeViewer(parent);
		createInfoComp(parent);
		createBottomComposite(parent);
		buildPopupMenu();
	}

	private void buildPopupMenu() {
		Menu menu = new Menu(grid);
		grid.setMenu(menu);
		// Runs each time the menu opens, so the audit submenu's enabled state follows the
		// project's current audit mode.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				createMenuListener(menu);
			}
		});

		copyMenuItem = WidgetFactory.createMenuItem(menu, COPY, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doCopy();
			}
		});
		pasteMenuItem = WidgetFactory.createMenuItem(menu, PASTE, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doPaste();
			}
		});
		delEquipMenuItem = WidgetFactory.createMenuItem(menu, DELETE_EQUIP, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDelete();
			}
		});
		createRelaQuotaMenuItem(menu);
		excelMenuItem = WidgetFactory.createMenuItem(menu, IMPORT_EXCEL, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				importExcel();
			}
		});
		createAuditOperatorMenu(menu);
		new MenuItem(menu, SWT.SEPARATOR);
		createSetMateProvMenuItem(menu);
		
		// When the grid settings dialog closes with OK, handleSpecColumnVisible hides again the
		// fields that are excluded while ERP is disabled.
		WidgetFactory.createMenuItem(menu, "表格设置", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GridGroupConfigDialog dialog = new GridGroupConfigDialog(getShell(), gridTreeViewer, getSchemeName());
				if (dialog.open() == Window.OK) {
					handleSpecColumnVisible();
				}
			}
		}).setImage(ShareIcons.getIcons("GridSetting.png"));

	}

	protected void createRelaQuotaMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, RELA_QUOTA_ACTION_TEXT, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRelativeQuota();
			}
		});
	}

	/**
	 * A cascade menu whose entries are rebuilt each time it opens; see buildMateProvMenuListener.
	 */
	protected void createSetMateProvMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置供方");
		final Menu provMenu = new Menu(menu);
		menuItem.setMenu(provMenu);
		provMenu.addMenuListener(buildMateProvMenuListener(provMenu));
	}

	/**
	 * Keeps the items it creates in subMenuList, so the next menuShown can dispose them before
	 * adding entries for the project's current providers. If the project defines no providers, the
	 * submenu stays empty. Each entry applies its provider to the selected equipment and marks the
	 * active project dirty.
	 */
	private MenuListener buildMateProvMenuListener(final Menu provMenu) {
		return new MenuListener() {
			List<MenuItem> subMenuList = new ArrayList<MenuItem>();

			public void menuShown(MenuEvent e) {
				if (!subMenuList.isEmpty()) {
					//先清空所有menuitem
					for (int i = subMenuList.size() - 1; i >= 0; i--) {
						MenuItem mItem = subMenuList.get(i);
						mItem.dispose();
					}
					subMenuList.clear();
				}

				// Assumes the cost item's root is a Project; the cast fails otherwise.
				Project root = (Project) costItem.getRoot();
				Tuples<String, MateProvider> mateProvider = MateProviderUtil.getMateProvider(
						root.getProjectParam());
				if (mateProvider.isEmpty()) {
					return;
				}

				for (final Tuple<String, MateProvider> tuple : mateProvider) {
					final MenuItem mItem = new MenuItem(provMenu, SWT.NONE);
					mItem.setText("批量设为" + tuple.left());
					mItem.setData(tuple);
					mItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							handleMultiSetProvider(tuple.right());
							ProjectViewUtils.getActiveProject().setDirty(true);
						}
					});
					subMenuList.add(mItem);
				}
			}

			public void menuHidden(MenuEvent e) {

			}
		};
	}

	/**
	 * Groups the two audit actions; createMenuListener enables this submenu only while the project
	 * is in auditing.
	 */
	protected void createAuditOperatorMenu(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText(AUDIT_OPERATOR_MENUITEM);
		final Menu auditMenu = new Menu(menu);
		menuItem.setMenu(auditMenu);
		createToAudit(auditMenu);
		createClearAudit(auditMenu);
	}
	
	private void createClearAudit(Menu menu){
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText(CLEAR_AUDIT_MENUITEM);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyClearAudit();
			}
		});
	}

	/**
	 * Removes the audit record from each selected equipment that has one, then recomputes the
	 * project and the audit totals. Nothing happens when no equipment is selected or focused.
	 * clearUnchangeSBF runs before the loop; the steps after it clear the selection, refresh and
	 * mark the project dirty.
	 */
	protected void applyClearAudit() {
		List<Equipment> equipments = getSelectEquipments();
		if(CollectionUtil.isEmpty(equipments)){
			return;
		}
		clearUnchangeSBF();
		for (Equipment equipment : equipments) {
			EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
			if (equipmentAudit == null) {
				continue;
			}
			equipment.setEquipmentAudit(null);
		}
		recalcProject();
		updateAuditPriceInfo();
		grid.deselectAll();
		gridTreeViewer.refresh();
		ProjectViewUtils.setActiveDirty(true);
	}

	/**
	 * Sends audit notifications for the equipment list upward, then downward, and then
	 * recalculates the whole project; when the root is not a Project nothing is recomputed.
	 */
	private void recalcProject() {
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			return;
		}
		Project project = (Project)root;
		costItem.calcAuditNotify( project.getEquipmentList(), IMessage.MsgType.UPMSG_TYPE);
		costItem.calcAuditNotify( project.getEquipmentList(), IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
	}

	/**
	 * Only a cost item whose audit is a FeeHolderAudit has values to clear; a null cost item or
	 * another audit type does nothing.
	 */
	private void clearUnchangeSBF() {
		if(costItem == null) {
			return;
		}
		IAudit audit = costItem.getAudit();
		if(audit instanceof FeeHolderAudit) {
			FeeHolderAudit holderAudit = (FeeHolderAudit)audit;
			holderAudit.clearUnchangeableSBF();
		}
	}

	/**
	 * Returns the selected equipment rows in on-screen order, skipping virtual and creator rows.
	 * When the selection holds no equipment, the focused row is used if it is an equipment, so a
	 * single focused cell still counts. The result may be empty but is never null.
	 */
	protected List<Equipment> getSelectEquipments() {
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		List<Equipment> list = new ArrayList<Equipment>();
		for (GridItem item : items) {
			Object data = item.getData();
			if(data instanceof Equipment){
				list.add((Equipment)data);
			}
		}
		if(CollectionUtil.isEmpty(list)){
			GridItem focusItem = grid.getFocusItem();
			if(focusItem != null) {
				Object data = focusItem.getData();
				if(data instanceof Equipment){
					list.add((Equipment)data);
				}
			}
		}
		return list;
	}

	private void createToAudit(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText(TO_AUDIT_MENUITEM);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyToAudit();
			}
		});
	}

	/**
	 * Copies each selected equipment's current values into its audit record, creating the record
	 * when absent, then recomputes. The audit price treats the transport fee rate as a percentage:
	 * a price of 1000 with rate 2 gives 1000 * (1 + 0.01 * 2) = 1020.
	 */
	private void applyToAudit() {
		List<Equipment> equipments = getSelectEquipments();
		if(CollectionUtil.isEmpty(equipments)){
			return;
		}
		clearUnchangeSBF();
		
		for (Equipment equipment : equipments) {
			EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
			if (equipmentAudit == null) {
				equipmentAudit = new EquipmentAudit();
				equipment.setEquipmentAudit(equipmentAudit);
			}
			equipmentAudit.setAuditPrice(equipment.getPrice() * (1 + 0.01 * equipment.getTransFeeRate()));
			equipmentAudit.setAuditProvider(equipment.getProvider());
			equipmentAudit.setNeedAddToAuditTotal(equipment.isNeedsAddToTotal());
			equipment.mergeAuditUsage();
		}
		// Recalculation follows the loop so the totals reflect every equipment that was changed.
		recalcProject();
		updateAuditPriceInfo();
		grid.deselectAll();
		gridTreeViewer.refresh();
		ProjectViewUtils.setActiveDirty(true);
	}

	/**
	 * Adds no listeners despite its name; menuShown calls it to set the audit submenu's enabled
	 * state from the project's audit mode, by matching the item's text.
	 */
	private void createMenuListener(Menu menu) {
		for (MenuItem menuItem : menu.getItems()) {
			String text = menuItem.getText();
			if (AUDIT_OPERATOR_MENUITEM.equals(text)) {
				menuItem.setEnabled(((Project) costItem.getRoot()).isInAuditing());
			}
		}
	}

	/**
	 * Three-column layout holding the tool bar and a spacer label.
	 */
	private void createBottomComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout bottCompGl = new GridLayout(3, false);
		bottCompGl.marginHeight = 2;
		composite.setLayout(bottCompGl);
		createOperateToolBar(composite);
		new Label(composite, SWT.NONE).setText("         ");
	}

	/**
	 * Splits the bar into two equal halves, with totals on the left and audit totals in
	 * auditInfoComp on the right. Each half uses a 12-column grid layout for pairs of a label and
	 * a read-only text.
	 */
	protected void createInfoComp(Composite parent) {
		Composite cmpConatainer = new HComposite(parent, SWT.NONE);
		cmpConatainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout mainLayout = LayOutUtil.createFillGridLayout();
		mainLayout.numColumns = 2;
		mainLayout.makeColumnsEqualWidth = true;
		cmpConatainer.setLayout(mainLayout);

		infoComp = new Composite(cmpConatainer, SWT.NONE);
		infoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoComp.setLayout(new GridLayout(12, false));

		createLabel(infoComp, "甲供:");
		lblJGTotal = new HText(infoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		lblJGTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(infoComp, "乙供:");
		lblYGTotal = new HText(infoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		lblYGTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLabel(infoComp, "总价:");
		lblTotal = new HText(infoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		lblTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		auditInfoComp = new Composite(cmpConatainer, SWT.NONE);
		createAuditInfoPart();
	}

	private void createAuditInfoPart() {
		auditInfoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		auditInfoComp.setLayout(new GridLayout(12, false));

		jgAuditLabel = createLabel(auditInfoComp, "审前甲供:");
		jgAuditText = new HText(auditInfoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		jgAuditText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ygAuditLabel = createLabel(auditInfoComp, "审前乙供:");
		ygAuditText = new HText(auditInfoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		ygAuditText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		allAuditLabel = createLabel(auditInfoComp, "审前总价:");
		allAuditText = new HText(auditInfoComp, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
		allAuditText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Reads one value by fee code from the cost item's FeeHolderAudit; returns 0 when there is no
	 * cost item or the audit is of another type.
	 */
	private double getAuditValue(String feeCode) {
		if (costItem == null) {
			return 0;
		}
		IAudit audit = costItem.getAudit();
		if (audit instanceof FeeHolderAudit) {
			return ((FeeHolderAudit) audit).getValueBy(feeCode);
		}
		return 0;
	}

	/**
	 * Tool items are created in a fixed order. switchProviderToolItem, called last, inserts the
	 * provider items after the item labelled IMPORT_EXCEL by looking that label up, so renaming or
	 * removing it moves those items to the start of the bar.
	 */
	private void createOperateToolBar(Composite parent) {
		toolBar = new ToolBar(parent, SWT.RIGHT);
		moveUpToolItem = WidgetFactory.createToolItem(toolBar, MOVE_UP, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(true);
			}
		});
		moveDownToolItem = WidgetFactory.createToolItem(toolBar, MOVE_DOWN, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doMove(false);
			}
		});
		copyToolItem = WidgetFactory.createToolItem(toolBar, COPY, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopy();
			}
		});
		pasteToolItem = WidgetFactory.createToolItem(toolBar, PASTE, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doPaste();
			}
		});
		delEquipToolItem = WidgetFactory.createToolItem(toolBar, DELETE_EQUIP, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDelete();
			}
		});
		createRelaQuotaToolItem();
		excelToolItem = WidgetFactory.createToolItem(toolBar, IMPORT_EXCEL, SWT.PUSH, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				importExcel();
			}
		});
		WidgetFactory.createToolItem(toolBar, FILTER, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Filtering needs a Project root; otherwise the click does nothing.
				IBaseItem root = costItem.getRoot();
				if (!(root instanceof Project)) {
					return;
				}
				equipmentCompositeGridFilterDialog = new EquipmentCompositeGridFilterDialog(getShell(), (Project)root, gridTreeViewer, costItem, getPriceLabel());
				if (equipmentCompositeGridFilterDialog.open() != Window.OK) {
					return;
				}
				gridTreeViewer.addFilter(equipment16CostQuotaFilter);
				GridUtil.refreshGrid(gridTreeViewer);
			}
		});
		WidgetFactory.createToolItem(toolBar, CANCEL_FILTER, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes only the EquipmentGridFilter registered under this key; the filters
				// added in setFilter stay.
				GridFilterManager.removeFilter(gridTreeViewer, EquipmentGridFilter.class, "EQUIP_FILTER");
			}
		});
		switchProviderToolItem();
	}

	/**
	 * Hook passed to the filter dialog; subclasses can override it to supply their own price
	 * label.
	 */
	protected String getPriceLabel() {
		return "";
	}

	protected void createRelaQuotaToolItem() {
		WidgetFactory.createToolItem(toolBar, RELA_QUOTA_ACTION_TEXT, SWT.PUSH, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRelativeQuota();
			}
		});
	}

	/**
	 * Rebuilds the provider tool items from the active project's settings. Old items are removed
	 * first by label, so calling this again does not stack duplicates as long as the provider
	 * labels match getProviderNameSet. Does nothing once the bar is disposed or when
	 * isSListingCalcType is true, and adds nothing when the project defines no providers.
	 */
	public void switchProviderToolItem() {
		if (toolBar == null || toolBar.isDisposed() || isSListingCalcType()) {
			return;
		}
		disposeProviderToolItem(toolBar);
		Project root = ProjectHelperManager.getInstance().getActiveProject();
		Tuples<String, MateProvider> mateProvider = MateProviderUtil.getMateProvider(root.getProjectParam());
		if (mateProvider.isEmpty()) {
			return;
		}
		// provider items are inserted right after the Excel import item
		int index = findPosition(toolBar, IMPORT_EXCEL);
		for (final Tuple<String, MateProvider> tuple : mateProvider) {
			// index is pre-incremented, so with IMPORT_EXCEL at position 6 the providers land at
			// 7, 8 and so on, keeping their order; if that label is missing, findPosition gives -1
			// and the first provider goes to position 0.
			WidgetFactory.createToolItem(toolBar, "批量设为" + tuple.left(), SWT.PUSH,
					++index, new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							handleMultiSetProvider(tuple.right());
						}
					});
		}
		// Re-lays out the parent so the tool bar's changed width takes effect.
		toolBar.getParent().layout();
	}

	/**
	 * Returns the position of the first tool item whose text equals func, or -1 when none matches.
	 */
	private int findPosition(ToolBar toolBar, String func) {
		ToolItem[] items = toolBar.getItems();
		for (int i = 0; i < items.length; i ++) {
			if (func.equals(items[i].getText())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Disposes every tool item whose label is in the fixed provider label set; items with other
	 * labels are left alone.
	 */
	private void disposeProviderToolItem(ToolBar toolBar) {
		Set<String> set = getProviderNameSet();
		for (ToolItem toolItem : toolBar.getItems()) {
			if (set.contains(toolItem.getText())) {
				toolItem.dispose();
				toolItem = null;
			}
		}
	}

	private Set<String> getProviderNameSet() {
		Set<String> set = new HashSet<String>();
		set.add("批量设为甲方");
		set.add("批量设为乙方");
		set.add("批量设为甲供(财政)");
		set.add("批量设为甲供(发包人)");
		set.add("批量设为乙供");
		set.add("批量设为甲控乙供");
		return set;
	}

	/**
	 * Builds a new user equipment for each clipboard entry and places the copies according to the
	 * focused row. With a user equipment focused they are inserted relative to it through
	 * batchInserUserEquip, and the view refreshes only if that call reports success. With the
	 * creator row focused they are appended. Any other focus pastes nothing. The new rows become
	 * the selection, and clipboard errors are printed and otherwise ignored.
	 */
	protected void doPaste() {
		try {
			EquipmentClipModel equipmentClipModel = EquipmentClipManager.getInstance().getDataFromClipBoard();
			// The source cost item id recorded by doCopy; quantities are read under this id.
			long srcID = EquipmentClipManager.getInstance().getSrcID();
			List<Equipment> equipments = equipmentClipModel.getEquipments();
			if(CollectionUtil.isEmpty(equipments)){
				return;
			}
			List<UserEquipment> newUserEquipments = new ArrayList<UserEquipment>();
			for (Equipment equipment : equipments) {
				UserEquipment userEquipment = createUserEquipment(equipment, srcID);
				newUserEquipments.add(userEquipment);
			}
			if(CollectionUtil.isEmpty(newUserEquipments)){
				return;
			}
			Object selectItem = getSelectObject();
			if (selectItem instanceof UserEquipment) {
				boolean insertSuccess = ctrl.batchInserUserEquip(newUserEquipments, (UserEquipment) selectItem);
				if (insertSuccess) {
					gridTreeViewer.refresh();
					gridTreeViewer.setSelection(new StructuredSelection(newUserEquipments));
					setToolItemAndMenuEnable();
				}
			} 
			if(selectItem instanceof GridItemCreator){
				ctrl.batchAddUserEquip(newUserEquipments);
				gridTreeViewer.refresh();
				gridTreeViewer.setSelection(new StructuredSelection(newUserEquipments));
				setToolItemAndMenuEnable();
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the display and price fields of any Equipment into a fresh UserEquipment, so a pasted
	 * row is always a user row. The quantity and each audit usage are read under srcID, the source
	 * cost item, and written under the current cost item: modifyQty for the quantity, and its
	 * IDPath for the usages. The audit record is a new EquipmentAudit rather than the source's,
	 * and it gets only the usages present on the source.
	 */
	protected UserEquipment createUserEquipment(Equipment equipment, long srcID) {
		UserEquipment newUserEquip = new UserEquipment();
		newUserEquip.setDeviceCode(equipment.getDeviceCode());
		newUserEquip.setName(equipment.getName());
		newUserEquip.setPrice(equipment.getPrice());
		newUserEquip.setUnit(equipment.getUnit());
		newUserEquip.setSpec(equipment.getSpec());
		newUserEquip.setTransFeeRate(equipment.getTransFeeRate());
		newUserEquip.setCtrlPrice(equipment.getCtrlPrice());
		newUserEquip.setErpCode(equipment.getErpCode());
		newUserEquip.setErpRemark(equipment.getErpRemark());
		newUserEquip.setProvider(equipment.getProvider());
		newUserEquip.setNeedsAddToTotal(equipment.isNeedsAddToTotal());
		newUserEquip.setMarketPriceInfo(equipment.getMarketPriceInfo());
		newUserEquip.modifyQty(costItem, equipment.getQty(srcID));
		
		EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
		if (equipmentAudit != null) {
			EquipmentAudit userEquipAudit = new EquipmentAudit();
			userEquipAudit.setNeedAddToAuditTotal(equipmentAudit.isNeedAddToAuditTotal());
			userEquipAudit.setAuditPrice(equipmentAudit.getAuditPrice());
			userEquipAudit.setAuditProvider(equipmentAudit.getAuditProvider());
			MaterialUsage auditBCPUsage = equipmentAudit.getAuditBCPUsage();
			if (auditBCPUsage != null) {
				double bcpQty = auditBCPUsage.getQty(srcID);
				userEquipAudit.addAuditBCPUsage(costItem.getIDPath(), bcpQty);
			}
			MaterialUsage auditJXUsage = equipmentAudit.getAuditJXUsage();
			if (auditJXUsage != null) {
				double jxQty = auditJXUsage.getQty(srcID);
				userEquipAudit.addAuditJXUsage(costItem.getIDPath(), jxQty);
			}
			MaterialUsage auditDirectUsage = equipmentAudit.getAuditDirectUsage();
			if (auditDirectUsage != null) {
				double dirQty = auditDirectUsage.getQty(srcID);
				userEquipAudit.addAuditDirectUsage(costItem.getIDPath(), dirQty);
			}
			MaterialUsage auditSPTUsage = equipmentAudit.getAuditSPTUsage();
			if (auditSPTUsage != null) {
				double sptQty = auditSPTUsage.getQty(srcID);
				userEquipAudit.addAuditSPTUsage(costItem.getIDPath(), sptQty);
			}
			MaterialUsage auditUsage = equipmentAudit.getAuditUsage();
			if (auditUsage != null) {
				double auditQty = auditUsage.getQty(srcID);
				userEquipAudit.addAuditUsage(costItem.getIDPath(), auditQty);
			}
			newUserEquip.setEquipmentAudit(userEquipAudit);
		}
		return newUserEquip;
	}

	/**
	 * Replaces the clipboard contents with the selected equipment and records this cost item's id
	 * as the source for the quantity lookups in createUserEquipment. Re-evaluating the actions
	 * afterwards lets paste become enabled at once.
	 */
	protected void doCopy() {
		List<Equipment> selectEquipments = getSelectEquipments();
		if(CollectionUtil.isEmpty(selectEquipments)){
			return;
		}
		try {
			EquipmentClipManager.getInstance().clear();
			EquipmentClipManager.getInstance().addSrcsToClipBoard(selectEquipments);
			EquipmentClipManager.getInstance().setSrcID(costItem.getId());
			setToolItemAndMenuEnable();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the focused equipment one place and keeps the cursor on it. The focus column index is
	 * saved first (0 when there is none); after the refresh, the equipment's new row is found and
	 * the same column is selected. If the row cannot be found, the selection stays cleared.
	 */
	protected void doMove(boolean isUp) {
		Equipment targetEquipment = getSelectEquipment();
		if(targetEquipment == null) {
			return;
		}
		EquipmentList equipmentList = getEquipmentList();
		int colIndex = 0;
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn);
		if(isUp){
			moveUpEquipment(targetEquipment,equipmentList);
		}else{
			moveDownEquipment(targetEquipment, equipmentList);
		}
		// The refresh rebuilds the grid items, so the row is looked up again by its data instead
		// of being reused.
		GridUtil.refreshGrid(gridTreeViewer);
		grid.deselectAll();
		int rowIndex = 0;
		GridItem newGridItem = GridUtil.getItemByData(grid,targetEquipment);
		if(newGridItem == null){
			return;
		}
		rowIndex = grid.indexOf(newGridItem);
		GridUtil.selectGridItem(gridTreeViewer, rowIndex, colIndex);
	}

	/**
	 * Dispatches on the row type to the list's matching move; any other Equipment type is not
	 * moved and gives false. doMove ignores the result.
	 */
	protected boolean moveDownEquipment(Equipment targetEquipment,
			EquipmentList equipmentList) {
		if(targetEquipment instanceof MateEquipment){
			return equipmentList.moveDownMateEquipment(costItem, (MateEquipment)targetEquipment);
		}else if(targetEquipment instanceof UserEquipment){
			return equipmentList.moveDownUserEquipment(costItem, (UserEquipment)targetEquipment);
		} 
		return false;
	}

	/**
	 * Mirrors moveDownEquipment for the upward direction, with the same type dispatch and false
	 * result.
	 */
	protected boolean moveUpEquipment(Equipment targetEquipment,
			EquipmentList equipmentList) {
		if(targetEquipment instanceof MateEquipment){
			return equipmentList.moveUpMateEquipment(costItem, (MateEquipment)targetEquipment);
		}else if(targetEquipment instanceof UserEquipment){
			return equipmentList.moveUpUserEquipment(costItem, (UserEquipment)targetEquipment);
		}
		return false;
	}

	/**
	 * Uses the focused row, not the selection. An Equipment is returned only once a cost item is
	 * set, the creator row is returned in any case, and anything else gives null.
	 */
	protected Object getSelectObject() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null) {
			return null;
		}
		Object grdData = gridItem.getData();
		if (costItem != null && grdData instanceof Equipment) {
			return (Equipment) grdData;
		} else if(grdData instanceof GridItemCreator){
			return (GridItemCreator)grdData;
		}
		return null;
	}
	
	/**
	 * Like getSelectObject, but returns only equipment rows.
	 */
	private Equipment getSelectEquipment() {
		GridItem gridItem = grid.getFocusItem();
		if (gridItem == null) {
			return null;
		}
		Object grdData = gridItem.getData();
		if (costItem != null && grdData instanceof Equipment) {
			return (Equipment) grdData;
		}
		return null;
	}
	
	/**
	 * Assumes the cost item is set and its root is a Project.
	 */
	protected EquipmentList getEquipmentList() {
		Project prj = (Project) costItem.getRoot();
		return prj.getEquipmentList();
	}

	/**
	 * Works on grid.getSelection(), unlike getSelectEquipments, so there is no fallback to the
	 * focused row and the order is the grid's. Non-equipment rows are skipped. If none remain, or
	 * the user declines the confirm, nothing changes; otherwise every chosen equipment gets the
	 * provider, the ctrl recalculates and the view refreshes.
	 */
	private void handleMultiSetProvider(MateProvider mateProvider) {
		GridItem[] selection = grid.getSelection();
		if (CollectionUtil.isEmpty(selection)) {
			openInformation("请选择要批量设置的设备!");
			return;
		}
		List<Equipment> equipments = CollectionUtil.createList();
		for (GridItem gridItem : selection) {
			Object data = gridItem.getData();
			if(data instanceof Equipment ){
				Equipment equipment = (Equipment) data;
				equipments.add(equipment);
			} 
		}
		if (CollectionUtil.isEmpty(equipments)) {
			openInformation("请选择要批量设置的设备!");
			return;
		}
		if(!openConfirm("确定要将选择的设备批量设置供方为【" + getMateProvName(mateProvider) + "】?")){
			return;
		}
		for (Equipment equipment : equipments) {
			equipment.setProvider(mateProvider);
		}
		ctrl.recalc();
		refresh();
		return;
	}
	
	private String getMateProvName(MateProvider provider){
		Project root = (Project) costItem.getRoot();
		return MateProviderUtil.getMateProviderName(root.getProjectParam(), provider);
	}

	/**
	 * Opens the related-quota dialog for exactly one selected row. Virtual rows, the creator row
	 * and user equipment are refused with a message; any other row is cast to MateEquipment.
	 */
	private void handleRelativeQuota() {
		GridItem[] selection = grid.getSelection();
		if (selection.length != 1 || isVirEquipOrCreator(selection)) {
			openInformation("请选择一条要查看关联定额的人材机设备!");
			return;
		}

		if(selection[0].getData() instanceof UserEquipment){
			openInformation("该设备无法找到关联定额!");
			return;
		}

		MateEquipment equipment = (MateEquipment) selection[0].getData();
		RelatedQuotaAndBcpDialog dialog = new RelatedQuotaAndBcpDialog(getShell(), equipment.getMaterial(), costItem);
		dialog.open();
	}

	/**
	 * The dialog gets the controller so imported rows go through it; the view refreshes only when
	 * the dialog closes with OK.
	 */
	protected void importExcel() {
		ImportUserEquipDialog dialog = new ImportUserEquipDialog(getShell(), costItem,new EquipMateIdentify());
		dialog.setCtrl(ctrl);
		if (dialog.open() == Window.OK) {
			refresh();
		}
	}
	
	/**
	 * Checks only the first selected row.
	 */
	private boolean isVirEquipOrCreator(GridItem[] selection) {
		boolean virTag = selection[0].getData() instanceof VirtualEquipment;
		boolean creaTag = selection[0].getData() instanceof GridItemCreator;
		if (virTag || creaTag) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes only user equipment. Example: with two material-linked rows and one user row
	 * selected, the message warns that the material rows cannot be deleted and asks for
	 * confirmation, and only the user row is removed. With no user rows among the selection, the
	 * warning is shown and nothing is deleted.
	 */
	private void handleDelete() {
		List<Equipment> selectEquipments = getSelectEquipments();
		if(CollectionUtil.isEmpty(selectEquipments)){
			openInformation("请选择要删除的用户添加设备!");
			return;
		}
		int numOfMateEquip = 0;
		List<UserEquipment> list = CollectionUtil.createList();
		for (Equipment userEquipment : selectEquipments) {
			if(userEquipment instanceof UserEquipment){
				list.add((UserEquipment) userEquipment);
			}else if(userEquipment instanceof MateEquipment) {
				numOfMateEquip++;
			}
		}
		if(numOfMateEquip == 0 
				&& CollectionUtil.isEmpty(list)){
			openInformation("请选择要删除的用户添加设备!");
			return;
		}
		String message = "";
		if(numOfMateEquip > 0) {
			message += "人材机中的设备不可删除，";
		}
		if(CollectionUtil.isEmpty(list)){
			openInformation(message += "请选择要删除的用户添加设备!");
			return;
		}
		if (!openConfirm(message += "确定要删除所选的用户添加设备吗?")) {
			return;
		}

		// The selected indexes are captured before removal because the refresh clears the
		// selection.
		List<Integer> selectIndexs = GridUtil.getSelectedIndexByUIOrder(gridTreeViewer);
		ctrl.removeUserEquip(list);
		refresh();
		// Selects the row above the first deleted one while that index is still inside the grid. A
		// first index of 5 with more than 5 rows left selects row 4; an index of 0, an empty list
		// or an index past the end selects row 0.
		Integer index = selectIndexs.isEmpty() ? 0 : selectIndexs.get(0);
		if(index != 0 && index < grid.getItemCount()){
			index = index - 1;
		}else{
			index = 0;
		}
		grid.select(index);
	}

	/**
	 * Order matters here. The content provider and filters are set before any column exists, and
	 * the generator reads the persisted scheme. Each row class gets its data viewer before
	 * configGrid, so the label providers and editing support receive a viewer map that already
	 * holds them. costItem is still null during construction, so the viewers and filters receive
	 * it later in setCostItem.
	 */
	protected Composite createGridTreeViewer(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout bodyLayout = new GridLayout();
		bodyLayout.marginHeight = 0;
		container.setLayout(bodyLayout);
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		gridTreeViewer.setContentProvider(createContentProvider());
		setFilter();
		//生成列
		GridProperty gridProperty = getGridProperty();
		generator = new ColumnGenerator(gridTreeViewer, gridProperty);
		//ERP功能,把不用的字段剔除
		if (!GlobalParams.isErpEnable()) {
			generator.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
		
		virtualEquipmentDataviewer = new VirtualEquipmentDataViewer();
		generator.registDataViewer(VirtualEquipment.class, virtualEquipmentDataviewer);
		//原始清单
		equipmentDataViewer = createEquipmentDataViewer();
		virtualEquipmentDataviewer.setCostItem(costItem);
		equipmentDataViewer.setCostItem(costItem);

		// Material-linked and user equipment rows share one data viewer.
		generator.registDataViewer(MateEquipment.class, equipmentDataViewer);
		//用户添加清单
		generator.registDataViewer(UserEquipment.class, equipmentDataViewer);
		userEquipCreatorDataViewer = new UserEquipCreatorDataViewer(this);
		generator.registDataViewer(GridItemCreator.class,userEquipCreatorDataViewer);
		configGrid();
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);

		// Registers this viewer with the audit action so that action can later change the grid;
		// performRefresh calls changeGridVisible on it.
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
		createPaintListener();
		createDeleteListener();
		return container;
	}

	protected EquipmentDataViewer createEquipmentDataViewer() {
		return new EquipmentDataViewer();
	}

	protected EquipmentContentProvider createContentProvider() {
		return new EquipmentContentProvider();
	}

	/**
	 * Columns must exist before the label providers, the cell renderer and the editing support are
	 * attached; performRefresh repeats this after removing the columns.
	 */
	private void configGrid() {
		generator.generateColumns();
		customizeLabelProvider(generator);
		customizeCellRender();
		setEditingSupport(generator);
	}

	/**
	 * Attaches EquipmentCellRender to the first column whose header equals the given label and
	 * then stops; if no column matches, cellRenderer is left unchanged.
	 */
	private void customizeCellRender() {
		GridColumn[] columns = grid.getColumns();
		if(CollectionUtil.isEmpty(columns)){
			return;
		}
		for (GridColumn gridColumn : columns) {
			String text = gridColumn.getText();
			if ("计入设备购置费".equals(text)) {
				cellRenderer = new EquipmentCellRender();
				gridColumn.setCellRenderer(cellRenderer);
				return;
			}
		}
	}

	/**
	 * Pressing Delete runs handleDelete directly, without checking the delete tool item's enabled
	 * state.
	 */
	private void createDeleteListener() {
		grid.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					handleDelete();
				}
			}
		});
	}

	/**
	 * The totals are recomputed from the controller on every paint of the grid, so they follow
	 * edits without explicit refresh calls.
	 */
	private void createPaintListener() {
		grid.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				updatePriceInfo();
			}
		});
	}

	/**
	 * The filters are created with the current costItem, which is null during construction;
	 * setCostItem passes them the real one later.
	 */
	private void setFilter() {
		equipmentFilter = new EquipmentFilter(costItem);
		equipment16CostQuotaFilter = new Equipment16CostQuotaFilter(costItem);
		gridTreeViewer.addFilter(equipmentFilter);
		gridTreeViewer.addFilter(equipment16CostQuotaFilter);
	}

	/**
	 * Each of these field names must have a column in the generated scheme, since its column
	 * viewer is used without a null check.
	 */
	private void customizeLabelProvider(ColumnGenerator generator) {
		List<String> columnNameList = new ArrayList<String>();
		columnNameList.add("qty");
		columnNameList.add("equipName");
		columnNameList.add("spec");
		columnNameList.add("unit");
		// ....添加自己定制LabelProvider的列名
		for (String columnName : columnNameList) {
			GridViewerColumn column = generator.getColumnViewers().get(columnName);
			column.setLabelProvider(new EquipmentListLabelProvider(columnName, generator.getDataViewers()));
		}
	}

	/**
	 * Attaches one EquipmentGridEditingSupport per column property, with the column found by its
	 * field name.
	 */
	private void setEditingSupport(ColumnGenerator generator) {
		// 给单元格设置编辑器
		List<ColumnProperty> columnPropertyList = generator.getColumnPropertyList();
		for (ColumnProperty columnProperty : columnPropertyList) {
			String fieldName = columnProperty.getFieldName();
			//新建
			EquipmentGridEditingSupport equipGES = createEditingSupport(generator, fieldName);
		    //设定
			GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(fieldName);
			gridViewerColumn.setEditingSupport(equipGES);
		}
	}

	/**
	 * Subclasses can return their own editing support; this one receives the composite itself.
	 */
	protected EquipmentGridEditingSupport createEditingSupport(
			ColumnGenerator generator, String fieldName) {
		return new EquipmentGridEditingSupport(gridTreeViewer, fieldName,
				generator.getDataViewers(),grid,this);
	}

	/**
	 * Does nothing when isSListingCalcType is true, and shows zeros when there is no cost item or
	 * controller. Otherwise it shows the three values of the controller's price set, then
	 * refreshes the audit totals.
	 */
	private void updatePriceInfo() {
		if (isSListingCalcType()) {
			return;
		}
		if (costItem == null || ctrl == null) {
			clearPriceInfo();
			return;
		}
		ValueSet priceValueSet = ctrl.getPriceValueSet();
		lblJGTotal.setText(getRoundDoubleValue(priceValueSet.getValue("JGSBF")));
		lblYGTotal.setText(getRoundDoubleValue(priceValueSet.getValue("YGSBF")));
		lblTotal.setText(getRoundDoubleValue(priceValueSet.getValue("SBF")));
		updateAuditPriceInfo();
	}

	/**
	 * Reads the audit value set by the same three codes as updatePriceInfo; it needs a non-null
	 * ctrl.
	 */
	private void updateAuditPriceInfo() {
		ValueSet priceValueSet = ctrl.getAuditPriceValueSet();
		jgAuditText.setText(getRoundDoubleValue(priceValueSet.getValue("JGSBF")));
		ygAuditText.setText(getRoundDoubleValue(priceValueSet.getValue("YGSBF")));
		allAuditText.setText(getRoundDoubleValue(priceValueSet.getValue("SBF")));
	}

	/**
	 * Hook for subclasses; when it returns true, the totals, the provider tool items and the audit
	 * switch are skipped.
	 */
	protected boolean isSListingCalcType() {
		return false;
	}

	/**
	 * Rounds with FuncMath.roundFloatTo at precision -2, then formats with the default decimal
	 * format.
	 */
	private String getRoundDoubleValue(double value) {
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(value, -2));
	}

	/**
	 * Rebinds the view to a cost item. A null argument only zeroes the totals and keeps the
	 * previous cost item. With a non-Project root the grid is emptied, but the controller and data
	 * viewers keep their old cost item. Otherwise the controller is created once and then reused,
	 * every EquipmentGridFilter on the viewer is pointed at the new id, the data viewers are
	 * updated, and the input is rebuilt from the project's equipment list by
	 * VirtualEquipmentGenerator.
	 */
	public void setCostItem(CostItem costItem) {
		if(costItem == null) {
			clearPriceInfo();
			return;
		}
		this.costItem = costItem;
		equipmentFilter.setCostItem(costItem);
		equipment16CostQuotaFilter.setCostItem(costItem);
		IBaseItem root = costItem.getRoot();
		if (!(root instanceof Project)) {
			grid.deselectAll();
			gridTreeViewer.setInput(null);
			return;
		}
		if(ctrl == null){
			ctrl = new EquipCompositeCtrl(costItem);
		}else{
			ctrl.setCostItem(costItem);
		}
		ViewerFilter[] filters = gridTreeViewer.getFilters();
		for (ViewerFilter filter : filters) {
			if (filter instanceof EquipmentGridFilter) {
				EquipmentGridFilter equipFilter = (EquipmentGridFilter)filter;
				equipFilter.setCostItemId(costItem.getId());
			}
		}
		Project project = (Project) root;
		equipmentDataViewer.setCostItem(costItem);
		virtualEquipmentDataviewer.setCostItem(costItem);
		userEquipCreatorDataViewer.setCostItem(costItem);
		grid.deselectAll();
		VirtualEquipmentGenerator generator = new VirtualEquipmentGenerator();
		EquipmentList equipmentList = project.getEquipmentList();
		gridTreeViewer.setInput(generator.genVirtualEquipments(equipmentList,project));
		// Rows are expanded before the first visible cell is chosen, so that cell is picked from
		// the expanded tree.
		gridTreeViewer.expandAll();
		initGridFirstSelection();
		switchAudit(project.isInAuditing());
		set16CostQuotaEnable();
	}
	
	/**
	 * Selects the first visible cell and makes it the focus cell, taking the focus item from the
	 * selection just made. Does nothing when GridUtil finds no visible cell.
	 */
	private void initGridFirstSelection() {
		Point firstCell = GridUtil.getFirstVisbleCell(grid);
		if (firstCell != null ) {
			grid.selectCell(firstCell);
			grid.showSelection();

			grid.setFocusColumn(grid.getColumn(firstCell.x));
			grid.setFocusItem(grid.getSelection()[0]);
		}
	}

	/**
	 * Clears the selection, redraws the rows, recomputes the totals and re-evaluates which actions
	 * are enabled; with nothing selected, the enable step works from the focused row alone.
	 */
	public void refresh() {
		grid.deselectAll();
		gridTreeViewer.refresh();
		updatePriceInfo();
		//刷新时设置工具条是否可用
		setToolItemAndMenuEnable();
	}

	/**
	 * Requires createInfoComp to have run, since it writes all six text fields.
	 */
	private void clearPriceInfo() {
		Text[] texts = { lblJGTotal, lblYGTotal, lblTotal, jgAuditText, ygAuditText, allAuditText };
		for (Text text : texts) {
			text.setText("0");
		}
	}

	/**
	 * The audit totals panel is shown only while auditing and outside the 16/17 cost quota; in
	 * that quota mode it is hidden and its values are not refreshed. Skipped when there is no cost
	 * item or when isSListingCalcType is true.
	 */
	public void switchAudit(boolean inAudit) {
		if (costItem == null || isSListingCalcType()) {
			return;
		}
		boolean is16CostQuota = is16Or17CostQuota();
		auditInfoComp.setVisible(inAudit && !is16CostQuota);
		if (is16CostQuota) {
			return;
		}
		updateAuditPriceInfo();
	}

	@Override
	public Composite getCurrentComposite() {
		return grid;
	}

	/**
	 * Receives a chosen material from a selection dialog. ADD creates a user equipment with
	 * defaults, adds it through a new controller and focuses it. REPLACE on the creator row acts
	 * as ADD; on a user equipment it overwrites that row after a confirm naming the old and new
	 * names; on any other row nothing is replaced. Always returns 0.
	 */
	@Override
	public int insertSelection(Object element, OperationType operationType) {
		if(operationType == OperationType.ADD){
			UserEquipment newUserEquip = new UserEquipment();
			assignEquimentData(element, newUserEquip,true);

			EquipCompositeCtrl ctrl = new EquipCompositeCtrl(costItem);
			ctrl.addUserEquip(newUserEquip);
			gridTreeViewer.refresh();
			focusToNewUserEquipment(newUserEquip);
			setToolItemAndMenuEnable();
		}else if (operationType == OperationType.REPLACE) {
			// REPLACE needs a focused row, since getData is called on it without a null check.
			GridItem focusItem = grid.getFocusItem();
			Object gridData = focusItem.getData();
			if(gridData instanceof GridItemCreator){
				//按增加处理
				insertSelection(element, OperationType.ADD);
				return 0;
			}
			if(gridData instanceof UserEquipment){
				UserEquipment userEquipment = (UserEquipment)gridData;
				String replaceName = "";
				if (element instanceof Material) {
					replaceName = ((Material) element).getName();
				} else if (element instanceof MaterialDataModel) {
					replaceName = ((MaterialDataModel) element).getName();
				} else {
					return 0;
				}

				if(!DialogAssistant.openConfirm(String.format("确定要将设备【%s】替换为【%s】?",
						StringUtil.isStringEmptyOrNull(userEquipment.getName()) ? "" : userEquipment.getName(), replaceName))){
					return 0;
				}
				
				assignEquimentData(element, userEquipment,false);
				gridTreeViewer.refresh();
			}
			setToolItemAndMenuEnable();
		}
		return 0;
	}

	/**
	 * Keeps the current focus column, or column 0 when there is none, moves the focus to the new
	 * row and selects that one cell.
	 */
	private void focusToNewUserEquipment(UserEquipment newUserEquip) {
		GridColumn focusColumn = grid.getFocusColumn();
		focusColumn = focusColumn == null ? grid.getColumn(0) : focusColumn;
		GridItem focusItem = GridUtil.findItem(grid, newUserEquip);
		grid.deselectAll();
		grid.setFocusColumn(focusColumn);
		grid.setFocusItem(focusItem);

		Point focusCell = grid.getFocusCell();
		if(focusCell != null ) {
			grid.selectCell(focusCell);
		}
	}

	/**
	 * Copies fields from a MaterialDataModel or a Material; any other element type leaves the
	 * equipment unchanged. setDefaultProp is true only for new rows. A MaterialDataModel then also
	 * gets the PARTY_B provider and is counted in the total. A Material always passes its own
	 * provider, and only the total flag depends on setDefaultProp. On replace, a MaterialDataModel
	 * keeps the row's existing provider.
	 */
	private void assignEquimentData(Object element, UserEquipment newUserEquip,boolean setDefaultProp) {
		if (element instanceof MaterialDataModel) {
			MaterialDataModel materialDataModel = (MaterialDataModel) element;			
			newUserEquip.setDeviceCode(materialDataModel.getMateNumber());
			newUserEquip.setName(materialDataModel.getName());
			newUserEquip.setPrice(materialDataModel.getPrice());
			newUserEquip.setUnit(materialDataModel.getUnit());
			newUserEquip.setSpec(materialDataModel.getSpec());
			newUserEquip.setErpCode(materialDataModel.getErpCode());
			if(setDefaultProp){
				newUserEquip.setProvider(MateProvider.PARTY_B);
				newUserEquip.setNeedsAddToTotal(true);
			}
		} else if (element instanceof Material) {
			Material mate = (Material) element;
			newUserEquip.setDeviceCode(mate.getDispCode());
			newUserEquip.setName(mate.getName());
			newUserEquip.setPrice(mate.getMarketPrice());
			newUserEquip.setUnit(mate.getCalcUnit());
			newUserEquip.setSpec(mate.getMspec());
			newUserEquip.setProvider(mate.getMateProv());
			newUserEquip.setErpCode(mate.getErpCode());
			newUserEquip.setMarketPriceInfo(mate.getMarketPriceInfo());
			if(setDefaultProp){
				newUserEquip.setNeedsAddToTotal(true);
			}
		}
	}

	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * Rebuilds all columns from the scheme: the old columns and groups are removed, the scheme is
	 * read again and configGrid reattaches the providers. The delete actions follow the active
	 * project's quota type, and the audit columns follow its audit mode.
	 */
	@Override
	public void performRefresh() {
		for(GridColumn gridColumn : grid.getColumns()) {
			if(!gridColumn.isDisposed()) {
				grid.removeColumn(gridColumn);
			}
		}
		for(GridColumnGroup gridColumnGroup : grid.getColumnGroups()) {
			if(!gridColumnGroup.isDisposed()) {
				grid.removeColumnGroup(gridColumnGroup);
			}
		}
		GridProperty gridProperty = getGridProperty();
		generator.setGridProperty(gridProperty);
		configGrid();
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.refresh();
		Project project = ProjectViewUtils.getActiveProject();
		boolean is16CostQuota = CostQuotaUtil.is16Or17CostQuota(project);
		delEquipMenuItem.setEnabled(!is16CostQuota);
		delEquipToolItem.setEnabled(!is16CostQuota);
		if (project.isInAuditing()) {
			CostAuditExecuteAction.changeGridVisible(gridTreeViewer, true);
		} else {
		    CostAuditExecuteAction.changeGridVisible(gridTreeViewer, false);
        }
	}

	/**
	 * Reads the column layout stored under the file name from getSchemeName.
	 */
	private GridProperty getGridProperty() {
		String gridSchemeName = getSchemeName();
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		return columnPersist.readScheme(gridSchemeName);
	}

	/**
	 * Picks the column scheme file from the active project's quota type, not from costItem.
	 */
	protected String getSchemeName() {
		if (CostQuotaUtil.is16Or17CostQuota(ProjectHelperManager.getInstance().getActiveProject())) {
			return "equipList16CostScheme.xml";
		}
		return "equipListScheme.xml";
	}

	/**
	 * Acts only when ERP is disabled.
	 */
	private void handleSpecColumnVisible() {
		if (!GlobalParams.isErpEnable()) {
			generator.hideUnUseField(grid);
		}
	}

}
