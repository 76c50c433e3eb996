package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MaterialComposite extends HComposite implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	private ToolItem moveUpToolItem;

	private ToolItem moveDownToolItem;

	//数据
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	
	protected CostItem costItem;
	
	

	private Text txtMainMateTotal;
	private Text txtMainMatePercent;
	private Combo rangeCombo;
	
	
	private Menu selectMenu;
	private Menu importMenu;
	/**
	 * Returns null for the ask-on-modify option, so the caller decides at edit time. The project
	 * option always gives PROJECT. Any other text takes its range from the current item: a listing
	 * or unit project gives UNITPROJECT, a sub project gives SUBPROJECT, and anything else gives
	 * null.
	 */
	protected ApplyRange getApplyRange() {
		String text = rangeCombo.getText();
		if(StringUtil.sameStr("修改属性时询问", text)) {
			return null;
		}
		else if(StringUtil.sameStr("应用到整个工程", text)) {
			return ApplyRange.PROJECT;
		}
		else {
			if(costItem instanceof SpecListing || costItem instanceof UnitProject)
				return ApplyRange.UNITPROJECT;
			else if(costItem instanceof SubProject){
				return ApplyRange.SUBPROJECT;
			}
			else 
				return null;
		}
	}

	private ToolBar mateToolBar;
	/**
	 *构造底部区域（合计与材料工具条）
	 * @param parent
	 */
	protected void createBottomComposite(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = LayOutUtil.createFillGridLayout();
		composite.setLayout(glComposite);
		GridData gdComposite = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(gdComposite);
		createSumPart(composite);
		createMateToolBarPart(composite);
	}

	private void handleCombineMates() {
		Project project = (Project)costItem.getRoot();
		if(project == null) {
			return;
		}
		MaterialCombineWizard wizard = new MaterialCombineWizard(project);
		MaterialCombineWizardDialog dialog = new MaterialCombineWizardDialog(this.getShell(),wizard);
		dialog.setPageSize(750, 500);
		dialog.open();		
		// The selection is cleared before the refresh, so rows the wizard may have merged are not
		// left selected. A null root returns before the wizard opens.
		this.gridTreeViewer.getGrid().deselectAll();
		this.gridTreeViewer.refresh();
	}
	
	private void createMateToolBarPart(Composite parent) {
		Composite cmpContainer = new HComposite(parent,SWT.NONE);
		GridData gdCmpContainer = new GridData(GridData.FILL_HORIZONTAL);
		cmpContainer.setLayoutData(gdCmpContainer);
		GridLayout createFillGridLayout = LayOutUtil.createFillGridLayout();
		// Six columns hold the tool bar plus the five widgets added by createMateToolBarRightPart:
		// label, total, label, percent and "%".
		createFillGridLayout.numColumns = 6;
		cmpContainer.setLayout(createFillGridLayout);
		createMateToolBar(cmpContainer);	
		createMateToolBarRightPart(cmpContainer);
	}
	
	/**
	 * 构造材料编辑右侧工具条顺行合计
	 * @param cmpContainer
	 */
	protected void createMateToolBarRightPart(Composite cmpContainer) {
		new HLabel(cmpContainer, SWT.NONE).setText("主要材料设备合计：");

		txtMainMateTotal = new Text(cmpContainer, SWT.RIGHT | SWT.BORDER);
		// -1 keeps the default height. Only the width is fixed.
		txtMainMateTotal.setLayoutData(new GridData(90, -1));
		txtMainMateTotal.setEditable(false);
		txtMainMateTotal.setBackground(ResourceManager.getColor(255, 250, 205));

		new HLabel(cmpContainer, SWT.NONE).setText("占材料费:");
		txtMainMatePercent = new Text(cmpContainer, SWT.RIGHT | SWT.BORDER);
		txtMainMatePercent.setLayoutData(new GridData(40, -1));
		txtMainMatePercent.setEditable(false);

		new HLabel(cmpContainer, SWT.NONE).setText("%");
	}
	
	/**
	 * 构造选择菜单
	 * @param selectMenu
	 */
	private void buildSelectMenu(Menu selectMenu) {
		MenuItem miSelectAll = new MenuItem(selectMenu, SWT.NONE);
		miSelectAll.setText("全选");					
		miSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.selectAll();
            }
        }); 
		MenuItem miReverseSelectAll = new MenuItem(selectMenu, SWT.NONE);
		miReverseSelectAll.setText("反选");					
		miReverseSelectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.reverseSelectAll();
            }
        }); 		
	}

	/**
	 * 构造导入材料菜单
	 * @param importMenu
	 */
	private void buildImportMenu(Menu importMenu, Project project) {
		MenuItem miImportPrice = new MenuItem(importMenu, SWT.NONE);
		miImportPrice.setText("导入Excel价格");					
		miImportPrice.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	createExcelDialog();
            }
        }); 
	
		MenuItem miImportStandardPrice = new MenuItem(importMenu, SWT.NONE);
		miImportStandardPrice.setText("导入主要材料和设备");					
		miImportStandardPrice.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	createExcelDialogEx();
            }
        }); 	
	}
	
	
	private void createMateToolBar(Composite parent) {
		mateToolBar = new ToolBar(parent,  SWT.RIGHT | SWT.FLAT);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mateToolBar.setLayoutData(gridData);

		final ToolItem tiSelect = new ToolItem(mateToolBar, SWT.DROP_DOWN);
		tiSelect.setText("选择");
		selectMenu = new Menu(this.getShell());

		tiSelect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// On the drop-down item only the arrow opens the menu, placed under the item's
				// bottom-left corner. A click on the item body does nothing.
				if (event.detail == SWT.ARROW) {
					Rectangle bounds = tiSelect.getBounds();
					Point point = mateToolBar.toDisplay(bounds.x, bounds.y+ bounds.height);
					selectMenu.setLocation(point);
					selectMenu.setVisible(true);
				}
				else
					if (event.detail == SWT.NONE) {
					}
			}
		});	
		buildSelectMenu(selectMenu);

		ToolItem tiDeSelect = new ToolItem(mateToolBar, SWT.PUSH);
		tiDeSelect.setText("全不选");
		tiDeSelect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	grid.deselectRowSelection();
            }
        }); 
		
		
		ToolItem toolItemRelativeQuota = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemRelativeQuota.setText("相关定额");				
		toolItemRelativeQuota.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleRelaQuota();
            }
        }); 	
		
		ToolItem toolItemEditBCP = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemEditBCP.setText("编辑组成");				
		toolItemEditBCP.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleEditBCP();
            }
        }); 	
		
		ToolItem toolCombineMates = new ToolItem(mateToolBar, SWT.PUSH);
		toolCombineMates.setText("整理合并材料");				
		toolCombineMates.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleCombineMates();
            }
        }); 
		
		ToolItem toolItemSaveUser = new ToolItem(mateToolBar, SWT.PUSH);
		toolItemSaveUser.setText("存为补充材料");				
		toolItemSaveUser.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	handleSaveUserMate();
            }
        }); 
        
		Project project = (Project)ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		final ToolItem tiImport = new ToolItem(mateToolBar, SWT.DROP_DOWN);
		tiImport.setText("导入");
		importMenu = new Menu(this.getShell());
		importMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
            	// Called every time the menu is shown, not once at build time.
            	createMenuListener(importMenu);
            }
        });
		
		tiImport.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle bounds = tiImport.getBounds();
					// The import menu is placed under the item's bottom-right corner, unlike the
					// select menu.
					Point point = mateToolBar.toDisplay(bounds.x + bounds.width, bounds.y+ bounds.height);
					importMenu.setLocation(point);
					importMenu.setVisible(true);
				}
				else
					if (event.detail == SWT.NONE) {
					}
			}
		});	
		buildImportMenu(importMenu, project);
		
		ToolItem tooItemPPJ = new ToolItem(mateToolBar, SWT.PUSH);
		tooItemPPJ.setText("查询品牌价");				
		tooItemPPJ.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	openPPJDialog();
            }
        
        }); 	
		
		moveUpToolItem = WidgetFactory.createToolItem(mateToolBar, "上移", SWT.PUSH, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doMove(true);
			}
		});
		moveUpToolItem.setToolTipText("上移(Ctrl+U)");
		moveDownToolItem = WidgetFactory.createToolItem(mateToolBar, "下移", SWT.PUSH, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doMove(false);
			}
		});
		moveDownToolItem.setToolTipText("下移(Ctrl+I)");
		
		Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
		// Takes the grid tree viewer as it is at this point, so the viewer must already be built
		// when the tool bar is created.
		ProjectExtendUtil.processDiscountMatePrice(activeProject,mateToolBar,  gridTreeViewer);		
		
        ToolItem toolItem = new ToolItem(mateToolBar, SWT.PUSH);
        toolItem.setText(" ");
        toolItem.setEnabled(false);
		
		// Extension items are looked up by the runtime class name, so a subclass gets its own set.
		// They are added after the disabled blank item.
		BaseUIFuncExtendUtil.buildToolBar(this, mateToolBar, getClass().getName());       							
	}

	/**
	 * Moves the focused material one row up or down by swapping its sortIndex with the row next to
	 * it in the grid. The neighbour is found by visual row index, not by sortIndex value, so it is
	 * always the row the user sees next to it. Nothing happens when no material is selected, or
	 * when it is already the first row (moving up) or the last row (moving down).
	 */
	protected void doMove(boolean isUp) {
		int colIndex  = 0 ;
		GridColumn focusColumn = grid.getFocusColumn();
		colIndex = focusColumn == null ? colIndex : grid.indexOf(focusColumn) ;
		Material material = this.getCurrentMaterial();
		if(material == null)
			return ;
		GridItem curItem = GridUtil.getItemByData(grid, material);
		int curIndex = gridTreeViewer.getGrid().getIndexOfItem(curItem);
		int targetIndex = isUp ? curIndex -1 : curIndex + 1;
		if(targetIndex < 0 || targetIndex > gridTreeViewer.getGrid().getItemCount() -1) {
			return; 
		}
		GridItem tagtiem = gridTreeViewer.getGrid().getItem(targetIndex); 
		Material tagMaterial = (Material)tagtiem.getData(); 
		
		int targetSortIndex = tagMaterial.getSortIndex();
		int sortIndex = material.getSortIndex();
		material.setSortIndex(targetSortIndex);
		tagMaterial.setSortIndex(sortIndex);						
		List<SortInfo> sortInfoList = getSortInfoList();
		if(sortInfoList == null) {
			sortInfoList = new ArrayList<SortInfo>();
		}
		else {
			// The held sort list is emptied and refilled rather than replaced, so any other sort
			// columns are dropped. Only the single order sort stays active, and the swapped rows
			// appear in their new places.
			sortInfoList.clear();
		}
		SortInfo sortInfo = newSortInfo();
		sortInfoList.add(sortInfo);
		// The sort info must be reset before the grid refresh, or the refresh would still order
		// rows by the old sort.
		this.resetSortInfo(sortInfoList);
		GridUtil.refreshGrid(gridTreeViewer);	
		this.grid.showItem(tagtiem);
	}

	/**
	 * Ascending sort on the "顺序" column with no 0. This is the only sort doMove leaves active.
	 */
	private SortInfo newSortInfo() {
		SortInfo sortInfo = new SortInfo();
		String columnTitle = "顺序";
		sortInfo.setText(columnTitle);
		sortInfo.setNo(0);
		sortInfo.setSortType("升");
		return sortInfo;
	}
		
	private void createExcelDialog() {
		MaterialExcelDialog dialog = new MaterialExcelDialog(getShell(),this);
		dialog.open();
	}

	
	private void createExcelDialogEx() {
		MaterialExcelDialogEx dialog = new MaterialExcelDialogEx(getShell(),this);
		dialog.open();
	}
	
	/**
	 * Only main materials (Z) and equipment (SB) are touched. A material is corrected when its
	 * bTMarketPrice differs from its market price, and the market price is the value pushed to
	 * both. An empty material list returns without any message.
	 */
	private void doFixZCSB_BT_AT_Price() {
		if(costItem == null)
			return ;
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project))
			return ;
		MaterialList materialList = ((Project)root).getMaterialList();
		if(materialList.subSize() == 0) {
			return ;
		}
		boolean find = false;
		for (Material mate : materialList.getChildrenByClass(Material.class)) {
			// 只修正主材(Z)和设备(SB)
			if(!"Z".equals(mate.getRCJType()) && !"SB".equals(mate.getRCJType())) {
				continue;
			}
			if(NumberUtil.sameDouble(mate.getbTMarketPrice(), mate.getMarketPrice())) {
				continue;
			}
			mate.synDefBATMarketPrice(mate.getMarketPrice());
			find = true;
		}
		// The grid is refreshed only when at least one material was changed.
		if(find) {
			gridRefresh();
			openInformation("主材设备含税价格、不含税价格已修正！");
		}
		else {
			openInformation("没有材料需要修正。");
		}
		
	}
	
	protected void doUpdateUserMatePrice() {
		final Tuples<Material,MaterialDataModel> result = Tuples.create();
		try {
			ProgressDialog progress = new ProgressDialog(this.getShell(), "更新补充材料价格");
			progress.setCancelable(false);
			// Runs forked and cannot be cancelled, so checkUpdateUserMates always runs to its end.
			progress.run(true, false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// A total of -1 (IProgressMonitor.UNKNOWN) shows an indeterminate bar, because
					// the number of materials is not counted first.
					monitor.beginTask("正在检查材料… …", -1);
					checkUpdateUserMates(result);
					monitor.done();
				}});
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(result.size() > 0) {
			this.dealUpdateUserMate(result);
		}
		else {
			openInformation("工程中没有找到匹配的补充材料库材料");
		}		
	}

	private void dealUpdateUserMate(Tuples<Material, MaterialDataModel> result) {
		if(costItem == null)
			return ;
		IBaseItem root = costItem.getRoot();
		if(root instanceof Project) {
			UpdateUserMatePriceDialog dialog = new UpdateUserMatePriceDialog(this.getShell(), result, (Project)root);
			// 0 is Window.OK. Cancelling the dialog leaves the grid as it was.
			if(dialog.open() == 0) {
				this.gridRefresh();				
			}
		}
	}

	/**
	 * Runs inside the forked progress runnable, so it only reads the model and fills the result.
	 * Widget updates are left to the caller. System-library materials are skipped, as are
	 * materials whose total and supply quantities are both zero. When several library entries
	 * share a code, only the first returned model is paired with the material.
	 */
	protected void checkUpdateUserMates(Tuples<Material,MaterialDataModel> result) {
		IBaseItem root = this.costItem == null ? null :this.costItem.getRoot();
		if(!(root instanceof Project)) {
			return ;
		}
		Project project = (Project)root;
		// A project with no materials leaves the result empty, and the caller then reports that no
		// match was found.
		if(   project.getMaterialList().subSize() == 0) {
			return ;
		}
		IMaterialService service = (IMaterialService)ServiceFactory.createService(IMaterialService.class);
		List<Material> materialList = TypeCastUtil.filterAndCastToType(project.getMaterialList().getChildren(), Material.class);
		for (Material material : materialList) {
			if(material.getMateSrc() == MateSource.SYSMate || (NumberUtil.doubleIsZero(material.getAllQty(0L)) && NumberUtil.doubleIsZero(material.getSptQty(0L)) ))
				continue;	
			List<MaterialDataModel> model = service.queryMaterialsByCode(material.getCode(),MateDestUtil.current('C'));
			if(CollectionUtil.isEmpty(model)) {
				continue ;
			}
			result.add(material, model.get(0));
		}
	}
	
	protected void doCalcTaxAction() {
		Material mate = this.getCurrentMaterial();
		if(mate == null) {
			DialogAssistant.openInfomation("请选择材料");
			return;
		}	
		// If there is no TaxType option list, the method returns without any message to the user.
		OptionList list = SystemOption.getOptionList("TaxType");
		if(list == null)
			return ;
		CalcTaxDialog dialog = new CalcTaxDialog(this.getShell(),mate, list.getOptionByName("TaxType"));
		int returnValue = dialog.open();
		// The grid is refreshed only when the tax dialog is confirmed.
		if(returnValue == Dialog.OK) {
			GridUtil.refreshGrid(this.gridTreeViewer);
		}
	}
	
	private void handleSaveUserMate() {
		Material mate = this.getCurrentMaterial();
		if(mate == null) {
			DialogAssistant.openInfomation("请选择材料");
			return;
		}	
		// Reverse-calculated materials cannot be saved as user materials. The user gets the
		// ReverseCLFUtil message instead of the dialog.
		if(ReverseCLFUtil.isReverseMate(mate)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.SAVE_USER_MESSAGE);
			return ;
		}
		SaveUserMaterialDialog dialog = new SaveUserMaterialDialog(this.getShell(), mate);
		dialog.open();
	}
}
