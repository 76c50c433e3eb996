/*
 * Restores fall-effect links for the quotas selected in the project tree. It keeps only quotas
 * that have fall-effect options but no current link, and runs a RestoreFallEffectLinkCommand on
 * them through the tree provider. The result then decides between refreshing the current tab with
 * a success notice and showing an info notice.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.quota.RestoreFallEffectLinkCommand;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.opal.notifier.Notifier;

/**
 * 重新关联降效
 *
 */
public class RebinFallEffectAction extends ProjectTreeAction 
{

	public RebinFallEffectAction(ProjectTreeComposite prjTreeProvider) {
		super(prjTreeProvider);
		setText("恢复降效关联");
	}
	
	@Override
	public void run() {
		rebindFallEffect();
	}

	private void rebindFallEffect() {
		List<Quota> selectQuotas = this.prjTreeProvider.getSelectQuotas();
		if(CollectionUtil.isEmpty(selectQuotas)) {
			DialogAssistant.openInfomation("请选择降效关联定额！");
			return;
		}
		
		// A quota qualifies only if it has non-empty options and a null link. For example, a
		// selection of three quotas with one lacking options and one already linked leaves one to
		// restore.
		List<Quota> quotas = new ArrayList<>();
		for(Quota quota : selectQuotas) {
			String options = quota.getFallEffectOptions();
			if(StringUtil.isStringEmptyOrNull(options)) continue;
			if(quota.getFallEffectLink() != null) continue;
			quotas.add(quota);
		}
		
		if(quotas.isEmpty()) {
			DialogAssistant.openInfomation("无需要恢复降效关联的定额！");
			return;
		}
		// The command runs through the provider rather than directly, and its Result decides which
		// notification follows.
		Result result = this.prjTreeProvider.execute(new RestoreFallEffectLinkCommand(quotas));
		if( result.success()) {
			// The tab is refreshed only when the command reports success, so nothing is redrawn on
			// the failure branch.
			prjTreeProvider.refreshCurTabItem();
			Notifier.notifySuccess(ShellUtils.getActiveShell(), "恢复降效关联成功！");
		}
		else {
			Notifier.notifyInfo(ShellUtils.getActiveShell(), "没有可恢复的降效关联定额！");
		}
	}
	

}
