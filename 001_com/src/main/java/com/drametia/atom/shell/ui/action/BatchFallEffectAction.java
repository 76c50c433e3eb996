/*
 * Workbench action that applies efficiency reduction (降效) to the quotas in a range the user
 * chooses. run shows SelectRangeDialog, and openFallEffectDialog fills two maps inside a progress
 * dialog: quotas split by spec code, and the group sorts queried for them. It can also strip
 * quotas owned by a StepCost, and it opens FallEffectDialog only when both maps have entries. The
 * maps and the error buffer are filled by the progress runnable and read only after
 * initFallEffectData returns. filterStepCost removes a key from both maps at once, so the two maps
 * are treated as sharing keys.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.falleffective.FallEffectDialog;
import com.drametia.atom.shell.falleffective.FallEffectUtils;
import com.drametia.atom.shell.falleffective.SelectRangeDialog;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 批量降效（针对相关）
 */
public class BatchFallEffectAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow windnew) {

	}

	@Override
	public void run(IAction action) {

		ProjectDetailView projectTreeView = ProjectViewUtils
				.getActiveProjectDetailView();
		// 查找所选定额
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		SelectRangeDialog rangeDialog = new SelectRangeDialog(shell);
		if (rangeDialog.open() == Dialog.OK) {
			List<CostItem> costItems = rangeDialog.getSelectCostItems();
			if (CollectionUtil.isEmpty(costItems)) {
				return;
			}

			openFallEffectDialog(costItems, projectTreeView, rangeDialog
					.isIgnoreStepCost());
		}

	}

	private void openFallEffectDialog(List<CostItem> costItems,
			ProjectDetailView view, boolean isIgnoreStepCost) {

		Shell shell = ShellUtils.getActiveShell();

		Map<String, List<Quota>> mapQuotas = new HashMap<>();
		Map<String, List<JXConGroupSort>> mapGroupSorts = new HashMap<>();
		// Declared final so the anonymous runnable can append to it; an empty buffer afterwards
		// means no error was recorded.
		final StringBuffer erroInfo = new StringBuffer();

		initFallEffectData(costItems, erroInfo, mapQuotas, mapGroupSorts);

		// The group sorts were queried before this filtering, and filterStepCost drops from
		// mapGroupSorts only the keys whose quota lists become empty.
		if (isIgnoreStepCost) {
			filterStepCost(mapQuotas, mapGroupSorts);
		}

		// The error is checked before emptiness, and the only message the runnable writes is for a
		// range with no quotas.
		if (erroInfo.length() > 0) {
			DialogAssistant.openInfomation(erroInfo.toString());
			return;
		}

		// An exception inside the runnable is only printed, so if initialisation failed before
		// filling both maps, this message is what the user sees.
		if (mapQuotas.isEmpty() || mapGroupSorts.isEmpty()) {
			DialogAssistant.openInfomation("没有可执行降效的定额！");
			return;
		}

		FallEffectDialog fallEffectDialog = new FallEffectDialog(shell,
				mapQuotas, mapGroupSorts);
		// Set before open so the dialog is given the focused group-listing tab as its refresh
		// target; when another tab kind has focus, none is set.
		refreshGrpCTabItem(fallEffectDialog, view);
		fallEffectDialog.open();
	}

	/**
	 * 过滤掉属于StepCost的定额，并移除因此变空的分组
	 * 
	 * @param mapQuotas
	 * @param mapGroupSorts
	 */
	public void filterStepCost(Map<String, List<Quota>> mapQuotas,
			Map<String, List<JXConGroupSort>> mapGroupSorts) {

		// Lists are trimmed in place through their iterators, and emptied keys are collected and
		// removed only after the loop. Removing map entries during this entry iteration would
		// throw ConcurrentModificationException, and the lists must be mutable.
		Set<Map.Entry<String, List<Quota>>> entrySet = mapQuotas.entrySet();

		List<String> delKeys = new ArrayList<String>();

		for (Map.Entry<String, List<Quota>> entry : entrySet) {
			List<Quota> quotas = entry.getValue();

			Iterator<Quota> iterator = quotas.iterator();
			while (iterator.hasNext()) {

				Quota quota = iterator.next();
				if (quota.getOwnerByClass(StepCost.class) != null) {
					iterator.remove();
				}
			}

			// For example, key A with [q1 under a StepCost, q2] keeps [q2]. Key B holding only
			// StepCost quotas becomes empty and is removed from both maps.
			if (CollectionUtil.isEmpty(quotas)) {
				delKeys.add(entry.getKey());
			}
		}

		if (CollectionUtil.isEmpty(delKeys)) {
			return;
		}

		for (String delKey : delKeys) {
			mapQuotas.remove(delKey);
			mapGroupSorts.remove(delKey);
		}
		return;
	}

	/**
	 * 初始化创建数据
	 * 
	 * @param costItems
	 * @param erroInfo
	 * @param mapQuotas
	 * @param mapGroupSorts
	 */
	private void initFallEffectData(final List<CostItem> costItems,
			final StringBuffer erroInfo,
			final Map<String, List<Quota>> mapQuotas,
			final Map<String, List<JXConGroupSort>> mapGroupSorts) {

		ProgressDialog dialog = new ProgressDialog(ShellUtils
				.getActiveShell(), "初始化降效数据");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {

					// A total of -1 is IProgressMonitor.UNKNOWN, which makes the task
					// indeterminate.
					monitor.beginTask("正在初始化降效数据…", -1);
					List<BaseItem> lstBaseItems = genSelQuotas(costItems);
					// Returning here leaves both maps empty, and the appended text becomes the
					// message that openFallEffectDialog shows.
					if (CollectionUtil.isEmpty(lstBaseItems)) {
						erroInfo.append("所选范围内没有定额！");
						monitor.done();
						return;
					}

					// The order matters: group sorts are looked up from the quotas already placed
					// in mapQuotas.
					mapQuotas.putAll(QuotaAssistantUtil
							.separateQuotaBySpecCode(lstBaseItems));
					mapGroupSorts.putAll(FallEffectUtils
							.queryGroupSorts(mapQuotas));
					monitor.done();

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void refreshGrpCTabItem(FallEffectDialog fallEffectDialog,
			ProjectDetailView projectTreeView) {
		CTabItem focusTabItem = projectTreeView.getFocusTabItem();
		if (focusTabItem instanceof GrpListingCTabItem) {
			fallEffectDialog.setViewNeedRefresh((GrpListingCTabItem) focusTabItem);
		}
	}

	/**
	 * 收集所选范围内的定额
	 * 
	 * @param costItems
	 * @return
	 */
	private List<BaseItem> genSelQuotas(List<CostItem> costItems) {
		// Collects quotas in selection order; a quota reached from two selected items appears
		// twice.
		List<BaseItem> quotaSet = new ArrayList<>();
		for (CostItem costItem : costItems) {
			Class<?>[] types = { Quota.class };
			List<BaseItem> quotas = null;
			if (costItem instanceof Caption) {
				Caption caption = (Caption) costItem;
				quotas = this.getRelatedQuotaChildren(caption);
			} else {
				// Non-caption items contribute their children of class Quota through
				// getChildItemByClass.
				quotas = costItem.getChildItemByClass(types);
			}

			if (CollectionUtil.isEmpty(quotas)) {
				continue;
			}

			for (BaseItem quota : quotas) {
				quotaSet.add(quota);
			}

		}

		return quotaSet;

	}

	/**
	 * Returns null rather than an empty list when the caption has no related children, and
	 * genSelQuotas treats null and empty alike. Only children of related Listing items are
	 * collected, each listing's children added as getChildren returns them.
	 */
	public List<BaseItem> getRelatedQuotaChildren(Caption caption) {
		
		List<BaseItem> listings = caption.getRelatedChildren();
		if (CollectionUtil.isEmpty(listings)) {
			return null;
		}
		
		List<BaseItem> quotas = new ArrayList<>();
		for (BaseItem item : listings) {
			if (item instanceof Listing) {
				Listing listing = (Listing) item;
				if (listing.hasChildren()) {
					quotas.addAll(listing.getChildren());
				}
			}
		}
		return quotas;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
