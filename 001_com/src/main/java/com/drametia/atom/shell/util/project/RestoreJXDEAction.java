/*
 * Iterates over a copy of the material list's children, so changes that addSubContent makes to the
 * list do not affect which items are visited.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;

/**
 * 对无组成且有原价记录的系统机械工料，重新添加其机械组成，
 * 并清空价格来源和价格，然后重新计算工程
 */
public class RestoreJXDEAction extends Action {

	private Project project;

	public RestoreJXDEAction(Project project) {
		this.project = project;
	}

	@Override
	public void run() {
		if(project==null)
			return;
		
		final MaterialList ml = project.getMaterialList();
		
		if(ml==null || !ml.hasChildren())
			return;
		
		List<BaseItem> items = ml.getChildren();
		List<BaseItem> tmpItems = items.stream().collect(Collectors.toList());
		Iterator<BaseItem> iterator=tmpItems.iterator();
		Material m;
		while(iterator.hasNext()) {
			BaseItem item=iterator.next();
			m = (Material)item;
			iterator.remove();
			// Only system materials of RCJ type "J" that have no children are considered.
			if(m.getMateSrc()!=MateSource.SYSMate || !"J".equals(m.getRCJType()) || m.hasChildren())
				continue;
			
			// A null old price leaves the material unchanged.
			String oldBasePrice = JXToJXDEDataManager.getInstance().getOldPrice(m.getCode());
			if(oldBasePrice!=null) {
				ml.addSubContent(m, m.getCode(),"JX", project);
				m.setMonCode(null);
				m.setSource(null);
				m.setMonPrice(0);
				m.setAfterTaxPrice(0);
				m.setBeforeTaxPrice(0);
			}
		}
		
		// Notification, market price recalculation and project calculation run once after the
		// loop, even when no material changed.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		ml.recalcMarketPrice();
		project.calc();
	}
}
