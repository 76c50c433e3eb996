package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.ui.grid.ColumnLocknUnlock;
import com.drametia.atom.shell.ui.grid.ExcelExportByGivenProperty;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.SimpleGridViewExcelExporter;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MaterialComposite extends HComposite
		implements IRefreshable, ISelectionDialogReceiver, IRefreshFuncStatus, IGridTreeViewerProvider {
	private List<ColumnProperty> columnList;
	private Map<Class<?>, AbstractDataViewer> dataViewers;

	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	protected CostItem costItem;

	private long costItemID;

	/** 收集材料所关联单位工程的代码（递归处理由材料组成的材料） */
	private void genUnitProjects(Material material, Set<String> monCodeSet) {
		List<IMessage> observers = material.getObserverList();
		if (CollectionUtil.isEmpty(observers)) {
			return;
		}
		for (IMessage iMessage : observers) {
			if (iMessage instanceof Content) {
				Content content = (Content) iMessage;
				IBaseItem owner = content.getOwner();
				if (owner instanceof Quota) {
					Quota quota = (Quota) owner;
					UnitProject unitProject = (UnitProject) quota.getOwnerByClass(UnitProject.class);
					addUnitProjectMoncodes(monCodeSet, unitProject);
				} else if (owner instanceof Material) {
					genUnitProjects((Material) owner, monCodeSet);
				}
			} else if (iMessage instanceof Quota) {
				Quota quota = (Quota) iMessage;
				UnitProject unitProject = (UnitProject) quota.getOwnerByClass(UnitProject.class);
				addUnitProjectMoncodes(monCodeSet, unitProject);
			}
		}

	}

	/**
	 * Both the jxtb codes and the mon codes go into the same set. A code that appears in both
	 * lists, or in several unit projects, is kept once.
	 */
	private void addUnitProjectMoncodes(Set<String> monCodeSet, UnitProject unitProject) {
		List<String> jxtbList = unitProject.getJxtbList();
		if (!CollectionUtil.isEmpty(jxtbList)) {
			monCodeSet.addAll(jxtbList);
		}

		List<String> monList = unitProject.getMonList();
		if (!CollectionUtil.isEmpty(monList)) {
			monCodeSet.addAll(monList);
		}
	}

	private void doRestoreMateMonPrice(Tuples<Material, List<MonInfo>> tuples) {
		RestoreMateMonPriceDialog dialog = new RestoreMateMonPriceDialog(getShell(), tuples);
		dialog.open();
	}

	/**
	 * 校验项目级优化对应的材料是否是新的发布库数据
	 * 
	 * @param mate 材料
	 * @return true--是新材料，false--否
	 */
	private boolean checkProjectPro(Material mate) {
		// These exclusions return false before any library lookup. Type "CB", source "政策调整", mon
		// code "POLICY" and supplementary materials are never treated as new, whatever the
		// published library holds.
		if (StringUtil.sameStr("CB", mate.getRCJType()) || StringUtil.sameStr("政策调整", mate.getSource())
				|| "POLICY".equals(mate.getMonCode()) || isBCMate(mate)) {
			return false;
		}
		// Only project materials are compared with the published library; every other source
		// returns false.
		if (mate.getMateSrc() == MateSource.ProjectMate) {
			IMaterialService materialService = (IMaterialService) ServiceFactory
					.createService(IMaterialService.class);
			// 读取发布库
			List<MaterialDataModel> queryMaterialsByCode = materialService.queryMaterialsByCode(mate.getCode(),
					MateDestUtil.current('S'));
			if (!CollectionUtil.isEmpty(queryMaterialsByCode)) {
				// 数据相同为新材料
				MaterialDataModel matePub = queryMaterialsByCode.get(0);
				if (StringUtil.sameStr(matePub.getName(), mate.getName())
						&& StringUtil.sameStr(matePub.getSpec(), mate.getMspec())
						&& StringUtil.sameStr(matePub.getUnit(), mate.getCalcUnit())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 判断是否是补充材料 */
	private boolean isBCMate(Material mate) {
		// 补充材料
		if (mate.isMateContainFlag("MPMODIFIED") || (mate.getMateSrc() == MateSource.ProjectMate
				&& mate.getMateCode() != null && mate.getMateCode().startsWith("B"))) {
			return true;
		}
		return false;
	}

	private void createSetMateProvMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置供方");

		Menu provMenu = new Menu(menu);
		menuItem.setMenu(provMenu);
		// The submenu is created empty; its items come from the listener registered here.
		provMenu.addMenuListener(buildMateProvMenuListener(provMenu));
	}

	private void createExportSelectMaterialMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("导出选中材料");
		Menu subMenu = new Menu(menu);
		menuItem.setMenu(subMenu);
		createExportUserMaterialMenuItem(subMenu);
		createExportXMCSMenuItem(subMenu);
	}

	private void createExportUserMaterialMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("造价业务系统模版");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportUserMaterial();
			}
		});
	}

	private void createExportXMCSMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("厦门财审缺项材料选用审批表(含税)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportXMCSMaterial(true);
			}
		});

		menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("厦门财审缺项材料选用审批表(不含税)");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportXMCSMaterial(false);
			}
		});
	}

	private void exportXMCSMaterial(boolean atTax) {
		// The selection is checked before the file dialog opens, so the user is not asked for a
		// path when there is nothing to export.
		List<Material> selectMates = getSelectMatesWithoutFocus();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("未选中材料，请勾选需要导出的材料");
			return;
		}
		String name = null;
		if (atTax) {
			name = "(含税)";
		} else {
			name = "(不含税)";
		}
		// With atTax true the suggested name is "厦门市财政投资建设项目缺项材料选用审批表(含税)"; with false it ends in
		// "(不含税)".
		String fileName = "厦门市财政投资建设项目缺项材料选用审批表" + name;
		String filePath = openExportExcelDialog(fileName);

		// A cancelled file dialog or a missing grid ends the export without writing anything.
		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		// costItemID is handed to the exporter along with the tax choice.
		XMCSExcelExporter eportExcel = new XMCSExcelExporter(selectMates, atTax, costItemID);
		eportExcel.export(filePath);
	}

	private void createExportExcelMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("导出Excel");
		menuItem.setImage(ShareIcons.getIcons("r_excel.png"));
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportExcel();
			}
		});
	}

	private void createUpdateMachineMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("转换为一体化机械台班");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				replaceMaterial();
				// The refresh follows the replacement so the grid shows the converted rows. The
				// cancel item below does not refresh here.
				gridTreeViewer.refresh();
			}
		});
	}

	private void createCancelMachineMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("取消一体化机械台班");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelUpdateMachine();
			}
		});
	}

	private void createSearchBandMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("查询品牌价");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openPPJDialog();
			}
		});
	}

	private void createAjustPricMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("批量调整材料单价");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangePrice();
			}
		});
	}

	// 设置补充材料编码
	private void createSetBCMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("批量转换为补充编码");
		menuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				recodeBCMate();
			}
		});
	}

	private void createSetMainMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("批量设置主要材料");
		Menu subMenu = new Menu(menu);
		menuItem.setMenu(subMenu);
		MenuItem item1 = new MenuItem(subMenu, SWT.NONE);
		item1.setText("自动勾选主要");
		item1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The root of the cost item is cast to Project; a null root ends the action
				// without a message.
				Project project = (Project) costItem.getRoot();
				if (project == null) {
					return;
				}
				// While the main-material column is locked, the automatic dialog is not opened.
				if (project.isModelMainMateLock()) {
					openInformation("主要列被锁定，请先解锁！");
					return;
				}
				AutoSetMainMateDialog dialog = new AutoSetMainMateDialog(getShell(), project);
				dialog.open();
				// The refresh and the dirty flag run after the dialog closes, however it was
				// closed.
				gridTreeViewer.refresh();
				ProjectViewUtils.setActiveDirty(true);
			}
		});
		MenuItem item = new MenuItem(subMenu, SWT.NONE);
		item.setText("批量设为主要");
		item.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangeMain(true);
				ProjectViewUtils.setActiveDirty(true);
			}
		});
		item = new MenuItem(subMenu, SWT.NONE);
		item.setText("批量取消主要");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangeMain(false);
				ProjectViewUtils.setActiveDirty(true);
			}
		});
	}

	protected void createLockMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("锁定/解锁列");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new helper is built on each click, so it works on the current column list,
				// data viewers and cell selection.
				ColumnLocknUnlock columnLocknUnlock = new ColumnLocknUnlock(gridTreeViewer, columnList, dataViewers);
				columnLocknUnlock.locknUnlockColumn(gridTreeViewer.getGrid().getCellSelection());
			}
		});
	}

	private void createGridSetMenuItem(Menu menu) {
		WidgetFactory.createMenuItem(menu, "复制选择单元格内容", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doCopySelectContent();
			}
		});

		WidgetFactory.createMenuItem(menu, "表格设置", ShareIcons.getIcons("GridSetting.png"), new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doGroupConfig();
			}
		});

	}

	protected void doGroupConfig() {
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(getShell(), gridTreeViewer, getGridSchemeFile());
		dialog.open();
	}

	private void createSeparatorMenuItem(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	private void createSaveMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("存为补充材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSaveUserMate();
			}
		});
	}

	// 相关定额
	private void createReQuotaMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("相关定额");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRelaQuota();
			}
		});
	}

	private void createEditBCPMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("编辑组成");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditBCP();
			}
		});
	}

	private void createTagMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("标记");

		Menu tagMenu = new Menu(menu);
		menuItem.setMenu(tagMenu);
		tagMenu.addMenuListener(buildTagMenuListener(tagMenu));
	}

	private void createMulRepMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("替换材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchReplaceMate();
			}
		});
	}

	private void createCancelRepMateMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("取消替换材料");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelBatchReplaceMate();
			}
		});
	}

	private void cancelBatchReplaceMate() {
		List<Material> materials = getSelectMaterials();
		if (CollectionUtil.isEmpty(materials)) {
			DialogAssistant.openInfomation("请选择需要取消替换的材料。");
			return;

		}
		// A null range means the user cancelled the confirmation, and nothing is changed.
		ApplyRange applyRange = getApplyRange("确定取消替换材料，请选择应用范围，否则点取消。");
		if (applyRange == null) {
			return;
		}

		MaterialReplaceUtil.cancelBatchReplaceMate(materials, costItem, applyRange);
		// Recalculation comes before the refresh so the grid shows the recomputed values.
		recalc();
		gridTreeViewer.refresh();
	}

	private void batchReplaceMate() {
		Material mate = getCurrentMaterial();
		if (mate == null) {
			DialogAssistant.openInfomation("请选择要替换的材料");
			return;
		}
		// Reverse materials and components (type "G") are rejected before the selection dialog
		// opens.
		if (ReverseCLFUtil.isReverseMate(mate)) {
			DialogAssistant.openInfomation(ReverseCLFUtil.REPLACE_MESSAGE);
			return;
		}
		if (StringUtil.sameStr("G", mate.getRCJType())) {
			DialogAssistant.openInfomation("构件不允许替换材料");
			return;
		}

		SelectionDialog dialog = SelectionDialog.getInstance(SelectionDialog.SelectionType.SYS_MATERIAL,
				OperationType.REPLACE, mate);
		// The replacement chosen in the dialog comes back to this composite as the
		// ISelectionDialogReceiver.
		dialog.setSelectionDialogReceiver(this);
		dialog.open();
	}

	private void exportExcel() {
		// No default file name is proposed for the full-grid export.
		String filePath = openExportExcelDialog(null);

		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		SimpleGridViewExcelExporter eportExcel = new SimpleGridViewExcelExporter(gridTreeViewer);
		eportExcel.export(filePath);

	}

	private void exportUserMaterial() {
		List<Material> selectMates = getSelectMatesWithoutFocus();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("未选中材料，请勾选需要导出的材料");
			return;
		}
		String filePath = openExportExcelDialog(null);

		if (StringUtil.isStringEmptyOrNull(filePath) || grid == null) {
			return;
		}
		ExcelExportByGivenProperty eportExcel = new ExcelExportByGivenProperty(selectMates);
		// When the exporter has no workbook, the method returns without writing a file.
		if (eportExcel.getWb() == null) {
			return;
		}
		eportExcel.export(filePath);
	}

}
