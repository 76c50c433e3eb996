/*
 * Wraps a checkable quota grid used by the concrete fee dialog. Rows are loaded through setInput
 * and pre-checked where the quota has no concrete adjustment fee yet, and the first row is then
 * focused. Callers read the picked quotas, optionally paired with a fee code. Double-clicking a
 * row locates its quota in the project.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.atom.shell.util.grid.dataviewer.QuotaDataViewer;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConcreteFeeQuotasComposite extends CheckGridComposite {
	
	/** 是否需要展示顶部调整费类别选择 */
	private boolean needTop = true;
	
	public ConcreteFeeQuotasComposite(Composite parent) {
		// The grid's columns come from the named scheme file.
		super(parent, SWT.NONE, "concreteQuotasGridScheme.xml");
	}
	
	public void setDataViewer() {
		// Field tzf shows the quota's concrete adjustment fee value and pos shows its position.
		// Every other field, and every non-Quota row, uses the default viewer.
		columnGenerator.registDataViewer(Quota.class, new QuotaDataViewer() {
			@Override
			public Object getFieldValue(Object obj, String fieldName) {
				if(obj instanceof Quota) {
					if("tzf".equals(fieldName)) {
						return ((Quota)obj).getHNTTZF();
					} else if("pos".equals(fieldName)) {
						return CostItemUtil.getPosition((Quota)obj);
					} else {
						return super.getFieldValue(obj, fieldName);
					}
				}  else {
					return super.getFieldValue(obj, fieldName);
				}
			}
		});
	}
	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}
	
	/**
	 * Must be set before getSelectQuotas is called. In this class it only decides which fee code
	 * is returned.
	 */
	public void setTopPartVisible(boolean visibled) {
		this.needTop = visibled;
	}
	
	@Override
	public void setInput(Object data) {
		super.setInput(data);
		// Check marks are set only when input is loaded. refresh does not recompute them.
		initCheckedItems();
		selectFirstItem();
	}
	
	private void initCheckedItems() {
		GridItem[] items = grid.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		for(GridItem item : items) {
			Object data = item.getData();
			if(data instanceof Quota) {
				// Rows whose fee value is null or empty start checked, so quotas not yet adjusted
				// are picked by default.
				item.setChecked(StringUtil.isStringEmptyOrNull(((Quota) data).getHNTTZF()));//默认勾选
			}
		}
	}
	
	public Tuple<String, List<Quota>> getSelectQuotas(String feeType) {
		List<Quota> quotas = getSelectItems();
		// Returns null, not an empty pair, when nothing is picked.
		if(CollectionUtil.isEmpty(quotas)){
			return null;
		}
		// Without the top part, one fixed code is used. With it, the first fee type maps to
		// 10105059, and any other value, null included, maps to 10105058.
		if(!needTop) {
			return Tuple.of("10105057", quotas);
		} else {
			if(StringUtil.sameStr(feeType, ConcreteFeeDialog.JBJBZHNTTZF)) {
				return Tuple.of("10105059", quotas);
			} else {
				return Tuple.of("10105058", quotas);
			}
		}
	}
	
	public List<Quota> getSelectItems() {
		List<GridItem> selectItems = getSelectionGridItems();
		// Returns null when nothing is picked. Rows that do not hold a Quota are skipped, so the
		// result can also be an empty list.
		if (CollectionUtil.isEmpty(selectItems)) {
			return null;
		}
		
		List<Quota> quotas = new ArrayList<Quota>();
		for (GridItem gridItem : selectItems) {
			Object data = gridItem.getData();
			if (data instanceof Quota) {
				quotas.add((Quota) data);
			}
		}
		
		return quotas;
	}

	public void refresh() {
		// The selection is cleared before the viewer refresh and then reset to the first row.
		grid.deselectAll();
		gridTreeViewer.refresh();
		selectFirstItem();
	}
	
	private void selectFirstItem() {
		GridItem[] items = grid.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return;
		}
		
		grid.showItem(items[0]);
		grid.setFocusItem(items[0]);
		grid.select(0);
		grid.setTopIndex(0);
	}
	
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		
		// The listener is attached to this composite. A double click acts on the current
		// selection.
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				mouse2Click();
			}
		});
	}
	
	protected void mouse2Click() {
		GridItem item = getSelectItem();
		if(item == null) {
			return;
		}
		
		Object data = item.getData();
		if(data instanceof Quota) {
			Quota quota = (Quota) data;
			// Locates the quota inside its root project by its ID path. The root is cast to
			// Project.
			Locator.locateItem((Project)quota.getRoot(), quota.getIDPath());
		}
	}
	
	public GridItem getSelectItem() {
		// Falls back to the focus row when nothing is selected. That fallback can still be null.
		GridItem[] selectItems = grid.getSelection();
		if(CollectionUtil.isEmpty(selectItems)) {
			return grid.getFocusItem();
		}
		
		return selectItems[0];
	}
	
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = super.createBottomPart(parent);
		GridLayout layout = (GridLayout)composite.getLayout();
		// Adds a column so the hint label sits beside the base bottom controls.
		layout.numColumns += 1;
		Label msg = new Label(composite, SWT.NONE);
		msg.setText("注：支持双击定位");
		msg.setForeground(ColorUtils.COLOR_BLUE);
		return composite;
	}
 

}
