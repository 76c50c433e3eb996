/*
 * Adapts the dialog's quota grid to ICostItemComposite for the related-quota toolbar. Each call
 * fetches the viewer from the dialog anew, so it returns null or an empty list while no quota tab
 * exists. A row counts as selected when its checkbox is ticked, not when it is highlighted.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.inf.ICostItemComposite;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Shell;

public class RelatedQuotaCostItemComposite implements ICostItemComposite {

	private RelatedQuotaAndBcpDialog relatedQuotaAndBcpDialog;
	
	public RelatedQuotaCostItemComposite (RelatedQuotaAndBcpDialog relatedQuotaAndBcpDialog) {
		this.relatedQuotaAndBcpDialog = relatedQuotaAndBcpDialog;
	}
	@Override
	public GridTreeViewer getGridTreeViewer() {
		return relatedQuotaAndBcpDialog.getQuotaGridTreeViewer();
	}

	@Override
	public Shell getShell() {
		return relatedQuotaAndBcpDialog.getShell();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, E extends T> List<E> getItemsByType(Class<E> type) {
		List<E> list = new ArrayList<E>();
		// 获取选中的costItem
		List<CostItem> items = getSelectItems();

		if (type == null || CollectionUtil.isEmpty(items)) {
			return list;
		}
		for (CostItem costItem : items) {
			if (type.isInstance(costItem)) {
				list.add((E) costItem);
			}
		}
		return list;
	}
	
	@Override
	public void refreshGridViewer() {
		// Null when the dialog built no quota tab.
		GridTreeViewer gridTreeViewer = getGridTreeViewer();
		if (gridTreeViewer == null) {
			return;
		}
		gridTreeViewer.getGrid().deselectAll();//refresh（）方法不会更新复选框的选择状态
		gridTreeViewer.refresh();
		// 刷新其它的视图
		ProjectViewUtils.refreshViewsExceptReport();
	}

	@Override
	public List<CostItem> getSelectItems() {
		GridTreeViewer gridTreeViewer = getGridTreeViewer();
		if (gridTreeViewer == null) {
			return new ArrayList<CostItem>();
		}
		List<CostItem> result = new ArrayList<CostItem>();
		// Only top-level items are scanned, which covers every row because the content provider
		// reports no children.
		for (GridItem item : gridTreeViewer.getGrid().getItems()) {
			if (item.getChecked()) {
				// 勾选
				Object data = item.getData();
				if (data instanceof CostItem) {
					result.add(CostItem.class.cast(data));
				}
			}
		}
		return result;
	}
	public RelatedQuotaAndBcpDialog getRelatedQuotaAndBcpDialog() {
		return relatedQuotaAndBcpDialog;
	}
	
}
