/*
 * Starts the calculation of safety and civilization fee rates for a project. run climbs from the
 * held cost item to its root and acts only when that root is a Project. It may ask whether to redo
 * the merged contracting, lets CalcAQWMSGAssistant fill two model lists, and opens
 * CalcAQWMSGDialog with them unless both lists are empty.
 */
package com.drametia.atom.shell.costtab.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.costtab.dialog.CalcAQWMSGAssistant;
import com.drametia.atom.shell.costtab.dialog.CalcAQWMSGDialog;
import com.drametia.atom.shell.costtab.dialog.CalcAQWMSGModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

/**
 * 计算安全文明费action
 *
 */
public class CalcAQWMFAction extends Action {

	private Shell shell;
	
	/**
	 * Replaceable through setCostItem; run reads the value held at click time.
	 */
	private CostItem costItem;
	
	public CalcAQWMFAction(Shell shell, CostItem costItem) {
		super("计算安全文明费率", ShareIcons.getImageDesc("settingOk.png"));
		this.shell = shell;
		this.costItem = costItem;
	}

	@Override
	public void run() {
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;

			//是否需要重新合并发包
			List<CalcAQWMSGModel> calcModels = new ArrayList<>();
			List<CalcAQWMSGModel> hbCalcModels = new ArrayList<>();
			boolean result = false;
			//缓存中有未合并发包的不可计算安全文明费的单位工程时提示是否重新合并
			if (CalcAQWMSGAssistant.hasUnCalcUnitInCach(project)) {
				int res = DialogAssistant
						.openQuestion("已合并发包的单位工程中含有不可计算安全文明施工费的单位工程，是否重新合并发包？");
				// Only answer index 0 counts as yes; any other answer leaves result false, as it
				// is when the question is not asked.
				if (res == 0) {
					result = true;
				}
			}
			// Both lists are output parameters filled in place; result tells the assistant whether
			// to redo the merge.
			CalcAQWMSGAssistant.genNeedCalcModels(calcModels, hbCalcModels, project, result);
			if (CollectionUtil.isEmpty(calcModels) && CollectionUtil.isEmpty(hbCalcModels)) {
				DialogAssistant.openInfomation("工程中没有可计算安全文明施工费率的单位工程");
				return;
			}

			CalcAQWMSGDialog dialog = new CalcAQWMSGDialog(shell, calcModels, hbCalcModels, project);
			dialog.open();
		}
	}

	/**
	 * @return the costItem
	 */
	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * @param costItem the costItem to set
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

}
