/*
 * Adapts EquipmentComposite to the listing calculation type. It swaps in SL variants of the data
 * viewer, content provider and editing support, and uses its own scheme file and price label.
 * Checkbox selection gives way to multi-row selection, and every selection change recomputes which
 * tool and menu items are enabled. A footer on the "total" column sums user-equipment totals,
 * counting only the items that pass the viewer's current filters. Several base menus and tools are
 * left empty, Excel import goes through an SL dialog, and move up or down handles several selected
 * rows at once.
 */
package com.drametia.atom.shell.project.equipment;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentContentProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.EquipmentGridEditingSupport;
import com.drametia.atom.shell.project.equipment.dataviewer.SLEquipmentContentProvider;
import com.drametia.atom.shell.project.equipment.dataviewer.SLEquipmentDataViewer;
import com.drametia.atom.shell.project.equipment.dataviewer.SLEquipmentGridEditingSupport;
import com.drametia.atom.shell.project.material.MaterialGridCornerSelectSupport;
import com.drametia.atom.shell.xls.dialog.SLImportUserEquipDialog;
import com.drametia.atom.shell.xls.impl.SLEquipMateIdentify;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridItemDataSelectEvent;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridRowSelectCheck;
import org.eclipse.nebula.widgets.grid.intf.IGridItemPaintEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.json.JSONObjectUtil;

public class SLEquipmentComposite extends EquipmentComposite {

	public SLEquipmentComposite(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String getSchemeName() {
		return "sl_userEquipListScheme.xml";
	}

	@Override
	protected String getPriceLabel() {
		return "综合单价";
	}

	@Override
	protected Composite createGridTreeViewer(Composite parent) {
		Composite composite = super.createGridTreeViewer(parent);
		// Runs after the base class has built the columns, because buildGridFooter looks up the
		// generator's "total" column.
		getGrid().setPaintCheckBox(false);
		getGrid().setFooterVisible(true);
		buildGridFooter();
		setMutlisection();
		return composite;
	}
	
	private void setMutlisection() {
		getGrid().setRowMutliSelection(true);// 开启多选
		getGrid().setGridCornerSelectSupport(new MaterialGridCornerSelectSupport());
		// Rows with no data, or whose data is a GridItemCreator, can never be selected. Other rows
		// go to the default check.
		getGrid().setGridRowSelectCheck(new DefaultGridRowSelectCheck() {
			public boolean canRowSelect(GridItem gridItem) {
				if (gridItem == null) {
					return false;
				}
				Object data = gridItem.getData();
				if (data == null || data instanceof GridItemCreator) {
					return false;
				}
				return super.canRowSelect(gridItem);
			}
		});
		getGrid().setRowSelectEvent(new DefaultGridItemDataSelectEvent() {
			public boolean isRowSelect(GridItem item) {
				// A row counts as selected only if this exact GridItem instance is in the grid's
				// selection, since the items are compared by identity.
				GridItem[] selection = SLEquipmentComposite.this.getGrid().getSelection();
				if (CollectionUtil.isEmpty(selection)) {
					return false;
				}
				for (GridItem gridItem : selection) {
					if (gridItem == item) {
						return true;
					}
				}
				return false;
			}

			public void selectRow(GridItem item, boolean select) {
				// This hook does not change the selection itself; it only recomputes which tool
				// and menu items are enabled.
				SLEquipmentComposite.this.setToolItemAndMenuEnable();
			}
		});
		getGrid().setGridItemPaintEvent(new IGridItemPaintEvent() {
			public void beforePaintItem(GridItem gItem) {
			}

			public Color getSelectForeground(GridItem gItem) {
				return null;
			}

			public Color getSelectBackground(GridItem gItem) {
				return null;
			}

			public Font getSelectFont(GridItem gItem, Font oldFont) {
				return null;
			}
		});
	}

	@Override
	protected void setToolItemAndMenuEnable() {
		// Excel export is always enabled. Move, copy and delete need at least one selected
		// equipment, and paste depends on the selected object.
		excelToolItem.setEnabled(true);
		excelMenuItem.setEnabled(true);
		List<Equipment> selectEquipments = getSelectEquipments();
		boolean enable = CollectionUtil.isEmpty(selectEquipments) == false;
		moveUpToolItem.setEnabled(enable);
		moveDownToolItem.setEnabled(enable);

		copyToolItem.setEnabled(enable);
		copyMenuItem.setEnabled(enable);
		delEquipMenuItem.setEnabled(enable);
		delEquipToolItem.setEnabled(enable);

		boolean enablePaste = isPasteEnable(getSelectObject());
		pasteToolItem.setEnabled(enablePaste);
		pasteMenuItem.setEnabled(enablePaste);
	}

	private void buildGridFooter() {
		GridViewerColumn gridViewerColumn = getGenerator().getColumnViewers().get("total");
		// With no "total" column in the scheme, no footer renderer is installed.
		if (gridViewerColumn == null) {
			return;
		}
		gridViewerColumn.getColumn().setFooterRenderer(new ColumnFooterRender(new IColumnFooterProvider() {
			@Override
			public String getColumnFooterText() {
				return getTotalFooterText();
			}

			@Override
			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		}));
	}

	/**
	 * Returns "" as soon as any link from cost item to project to equipment list to user equipment
	 * is missing or empty. The cost item's root must be a Project. Each visible item's getAllTotal
	 * for the project id is summed, then rounded at precision -2 and formatted.
	 */
	protected String getTotalFooterText() {
		CostItem costItem = getCostItem();
		if (costItem == null) {
			return "";
		}
		Project project = (Project) costItem.getRoot();
		if (project == null) {
			return "";
		}
		EquipmentList equipmentList = project.getEquipmentList();
		if (equipmentList == null) {
			return "";
		}
		List<UserEquipment> userEquipments = equipmentList.filterUserEquipments(project);
		if (CollectionUtil.isEmpty(userEquipments)) {
			return "";
		}
		List<UserEquipment> equipments = getFilterEquipments(userEquipments);
		double sumTotal = 0;
		for (UserEquipment userEquipment : equipments) {
			sumTotal += userEquipment.getAllTotal(project.getId());
		}
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(sumTotal, -2));
	}

	/**
	 * Applies the viewer's filters directly with null viewer and parent, so every filter must work
	 * without them. An item is kept only if all filters accept it, and checking stops at the first
	 * one that rejects it. With no filters, the same list object is returned instead of a copy.
	 */
	private List<UserEquipment> getFilterEquipments(List<UserEquipment> userEquipments) {
		ViewerFilter[] filters = getGridTreeViewer().getFilters();
		if (CollectionUtil.isEmpty(filters)) {
			return userEquipments;
		}
		List<UserEquipment> equipments = new ArrayList<UserEquipment>();
		for (UserEquipment userEquipment : userEquipments) {
			boolean canShow = true;
			for (ViewerFilter viewerFilter : filters) {
				canShow = viewerFilter.select(null, null, userEquipment);
				if (!canShow) {
					break;
				}
			}
			if (canShow) {
				equipments.add(userEquipment);
			}
		}
		return equipments;
	}

	@Override
	protected EquipmentDataViewer createEquipmentDataViewer() {
		return new SLEquipmentDataViewer();
	}

	@Override
	protected EquipmentGridEditingSupport createEditingSupport(ColumnGenerator generator, String fieldName) {
		return new SLEquipmentGridEditingSupport(getGridTreeViewer(), fieldName, generator.getDataViewers(), getGrid(), this);
	}

	@Override
	protected EquipmentContentProvider createContentProvider() {
		return new SLEquipmentContentProvider();
	}

	@Override
	public void setCostItem(CostItem costItem) {
		super.setCostItem(costItem);
		setToolItemAndMenuEnable();
	}

	@Override
	protected UserEquipment createUserEquipment(Equipment equipment, long srcID) {
		UserEquipment newUserEquip = super.createUserEquipment(equipment, srcID);
		// The extend props are deep-cloned, so later edits to the new user equipment never change
		// the source's JSON.
		JSONObject extendProps = equipment.getExtendProps();
		if (extendProps != null) {
			newUserEquip.setExtendProps(JSONObjectUtil.deepClone(extendProps));
		}
		return newUserEquip;
	}

	/**
	 * This override and the four below are empty, so this composite gets no info area, provider
	 * menu, audit menu, or related-quota menu and tool item.
	 */
	@Override
	protected void createInfoComp(Composite parent) {
	}

	@Override
	protected void createSetMateProvMenuItem(Menu menu) {
	}

	@Override
	protected void createAuditOperatorMenu(Menu menu) {
	}

	@Override
	protected void createRelaQuotaMenuItem(Menu menu) {
	}

	@Override
	protected void createRelaQuotaToolItem() {
	}

	@Override
	protected boolean isSListingCalcType() {
		// Signals the listing calculation type to the base class.
		return true;
	}

	@Override
	protected void importExcel() {
		SLImportUserEquipDialog dialog = new SLImportUserEquipDialog(this.getShell(), this.getCostItem(), new SLEquipMateIdentify());
		dialog.setCtrl(this.getCtrl());
		// The grid is refreshed only when the import dialog closes with OK.
		if (dialog.open() == Window.OK) {
			refresh();
		}
	}

	@Override
	protected void doMove(boolean isUp) {
		List<Equipment> selectEquipments = getSelectEquipments();
		if (CollectionUtil.isEmpty(selectEquipments)) {
			return;
		}

		if (isUp == false) {
			// Moving down reverses the list, so the selection is processed from the other end. If
			// the list is in row order, the lowest item moves first and neighbouring selected rows
			// never swap with each other.
			Collections.reverse(selectEquipments);
		}
		Grid grid = getGrid();
		Map<Integer, Integer> row2ColMap = new HashMap<Integer, Integer>();

		EquipmentList equipmentList = getEquipmentList();
		for (Equipment targetEquipment : selectEquipments) {
			int colIndex = 0;
			// The focused column is read again for every item and defaults to 0 when no column has
			// focus.
			GridColumn focusColumn = grid.getFocusColumn();
			if (focusColumn != null) {
				colIndex = grid.indexOf(focusColumn);
			}

			boolean success = false;
			if (isUp) {
				success = moveUpEquipment(targetEquipment, equipmentList);
			} else {
				success = moveDownEquipment(targetEquipment, equipmentList);
			}
			// The first failed move ends the method at once, so no deselect, refresh or reselect
			// happens.
			if (!success) {
				return;
			}
			int rowIndex = 0;
			// The row index is read before the viewer refresh, so the item is still at its old row
			// and the ±1 predicts its new one. For example, an item at row 4 moved up is stored
			// under key 3.
			GridItem newGridItem = GridUtil.getItemByData(grid, targetEquipment);
			if (newGridItem == null) {
				continue;
			}
			rowIndex = grid.indexOf(newGridItem);
			// The map is keyed by row, so two entries for one row collapse into the last column
			// stored.
			row2ColMap.put(isUp ? rowIndex - 1 : rowIndex + 1, colIndex);// 选中移动后的位置
		}
		// The selection is cleared and the viewer refreshed first, then each predicted row is
		// selected again at its remembered column.
		grid.deselectAll();
		getGridTreeViewer().refresh();
		Set<Entry<Integer, Integer>> entrySet = row2ColMap.entrySet();
		for (Entry<Integer, Integer> entry : entrySet) {
			int rowIndex = entry.getKey();
			int colIndex = entry.getValue();
			GridUtil.selectGridItem(getGridTreeViewer(), rowIndex, colIndex);
		}
	}
}
