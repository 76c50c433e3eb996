/*
 * Action that unchecks every report item the selection listener supplies and then refreshes the
 * view once through the same object's update notifier.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class DeSelectAllReportAction extends PrintListAction {
	private static final String ACTION_TEXT = "全不选";
	
	/**
	 * selectionListener 必须实现 IUpdateUINotify 接口
	 */
	public <E extends IReportItemSelectionListener &  IUpdateUINotify> DeSelectAllReportAction(E selectionListener) {
		super(selectionListener);
		setText(ACTION_TEXT);
		ImageDescriptor imageDesc = ShareIcons.getImageDesc(getClass(), "icons/r_deselect.png");
		setImageDescriptor(imageDesc);
		setToolTipText("取消选择全部报表");
	}
	
	/**
	 * Replaces the base run entirely, so the single-item doRun/afterDoAction path is skipped and
	 * no scheme is flagged as modified or written back.
	 */
	public void run(){
		if(selectionListener==null){
			return;
		}
		
		List<ReportItem> items = selectionListener.getItems();
		// With no items there is nothing to uncheck, and returning here also skips the refresh.
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		for (ReportItem ri:items) {
			ri.setChecked(false);
		}
		
		if(updateNotify!=null){
			// Refreshes once after all items change rather than once per item.
			updateNotify.refreshAll();
		}
	}
}
