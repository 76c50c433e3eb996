/*
 * Action that flips the checked state of every report item the selection listener supplies and
 * then refreshes the view once through the same object's update notifier.
 */
package com.drametia.atom.shell.report.jasper.action;

import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.listener.IReportItemSelectionListener;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class InvertSelectReportAction extends PrintListAction {
	private static final String ACTION_TEXT = "反选";
	
	/**
	 * selectionListener 必须实现 IUpdateUINotify 接口
	 */
	public <E extends IReportItemSelectionListener &  IUpdateUINotify> InvertSelectReportAction(E selectionListener) {
		super(selectionListener);
		setText(ACTION_TEXT);
		ImageDescriptor imageDesc = ShareIcons.getImageDesc(getClass(), "icons/r_invertselect.png");
		setImageDescriptor(imageDesc);
		setToolTipText("反选报表");
	}
	
	/**
	 * Replaces the base run, so the single-item doRun/afterDoAction path and its scheme
	 * bookkeeping are skipped.
	 */
	public void run(){
		if(selectionListener==null){
			return;
		}
		
		List<ReportItem> items = selectionListener.getItems();
		// An empty or missing list returns without refreshing.
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		
		for (ReportItem ri:items) {
			// Each item flips on its own; for example, checked A and unchecked B become unchecked
			// A and checked B.
			ri.setChecked(!ri.isChecked());
		}
		
		if(updateNotify!=null){
			updateNotify.refreshAll();
		}
	}
}
