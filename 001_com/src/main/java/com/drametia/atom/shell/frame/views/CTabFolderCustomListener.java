/*
 * Guards tab switches in a CTabFolder. On mouse-down or traversal it first runs the pre-switch
 * hook of a changeable current tab. For a fee-rate tab it may then ask whether to apply the tab's
 * settings, and it voids the event when the user cancels. Traverse events are tagged with
 * EVENT_DATA in event.data, so each is handled once.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.frame.CTabItem.FeeRateCTabItem;
import com.drametia.atom.shell.frame.CTabItem.intf.IChangeableView;
import com.drametia.atom.shell.frame.CTabItem.intf.TabItemChangeListenerUtils;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CTabFolderCustomListener implements Listener {
	private static final Integer EVENT_DATA = 1024;

	@Override
	public void handleEvent(Event event) {

		if (event.type == SWT.MouseDown) {
			handleMouseDownEvent(event);
		} else if (event.type == SWT.Traverse && !EVENT_DATA.equals(event.data)) {
			handleTraverseEvent(event);
		}
	}

	private void handleTraverseEvent(Event event) {
		CTabFolder tabFolder = (CTabFolder) event.widget;
		CTabItem item = tabFolder.getSelection();
		if (item == null) {
			return;
		}
		// 已处理过的事件不再重复处理
		if (event.data != null && event.data.equals(EVENT_DATA))
			return;
		event.data = EVENT_DATA;

		if (item instanceof IChangeableView) {
			TabItemChangeListenerUtils.doBeforeSwitchTabItem((IChangeableView) item);
		}

		// 如果当前项是取费项且有未应用的修改, 则提示是否应用
		if (item instanceof FeeRateCTabItem) {
			FeeRateComposite feeRateComposite = ((FeeRateCTabItem) item).getFeeRateComposite();
			if (feeRateComposite != null) {
				if (feeRateComposite.checkDirty()) {
					// Traversal reaches the dialog only when the composite is dirty, so the first
					// question in showInformation, which needs a clean composite, is asked only on
					// mouse-down.
					showInformation(feeRateComposite, event);
				}
			}

		}
	}

	private void handleMouseDownEvent(Event event) {
		CTabFolder tabFolder = (CTabFolder) event.widget;
		CTabItem itemSelected = tabFolder.getSelection();
		CTabItem itemMouseDown = getMouseDownTabItem(tabFolder, event);

		// 之前的是否要保存
		if (itemSelected instanceof IChangeableView) {
			TabItemChangeListenerUtils.doBeforeSwitchTabItem((IChangeableView) itemSelected);
		}

		// Prompts only when leaving the fee-rate tab: clicking another tab, or outside every tab
		// where itemMouseDown is null. Clicking the selected tab itself does nothing.
		if (itemSelected instanceof FeeRateCTabItem && itemMouseDown != itemSelected) {
			FeeRateComposite feeRateComposite = ((FeeRateCTabItem) itemSelected).getFeeRateComposite();
			if (feeRateComposite != null) {
				showInformation(feeRateComposite, event);
			}
		}
	}

	/**
	 * 返回被鼠标按下的Tab项
	 */
	private CTabItem getMouseDownTabItem(CTabFolder tabFolder, Event event) {
		if (tabFolder.getItemCount() <= 0) {
			return null;
		}
		CTabItem mouseDownTabItem = null;
		int x = event.x;
		int y = event.y;
		// The first tab whose bounds contain the click point wins; null when none does.
		for (CTabItem tabItem : tabFolder.getItems()) {
			Rectangle bounds = tabItem.getBounds();
			// 检查当前鼠标位置是否包含在某个Tab项内
			if (bounds.contains(x, y)) {
				mouseDownTabItem = tabItem;
				break;
			}
		}
		return mouseDownTabItem;
	}

	private void showInformation(FeeRateComposite feeRateComposite, Event event) {
		boolean isDirty = feeRateComposite.checkDirty();
		boolean isNewDLQF = feeRateComposite.isNewDLQF();
		// 1 is kept when no dialog opens, e.g. when isNewDLQF and dirty are both true or both
		// false: nothing is applied and the event stands.
		int result = 1;
		if (isNewDLQF && !isDirty) {

			result = DialogAssistant.openQuestionWithCancel("当前分部取费设置与单位取费设置相同，是否要应用独立取费？");
		} else if (!isNewDLQF && isDirty) {
			result = DialogAssistant.openQuestionWithCancel("当前页面的取费设置尚未应用，是否应用修改?");
		}
		// 0 applies the pending change and lets the switch go on; any value other than 0 or 1
		// counts as cancel.
		if (result == 0) {
			feeRateComposite.applyChange();
		} else if (result != 1) {
			// 取消时使事件失效, 阻止切换
			event.type = SWT.None;
		}
	}
}
