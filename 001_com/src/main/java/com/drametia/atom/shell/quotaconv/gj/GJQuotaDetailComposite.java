/*
 * Two-tab detail control for one component quota: a composition content editor and a cost table.
 * The edit history map and added-materials list are handed straight to the content editor, so its
 * changes land in the caller's collections. The cost table is registered with the content editor
 * via addObserver, the same IRefreshable hook that addRefreshControl exposes to callers.
 * updateQuota feeds the same quota to both tabs.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tuple.Tuples;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 零星材材料详情组合控件
 * 
 *
 */
public class GJQuotaDetailComposite extends HComposite {
	private HCTabFolder tfDetail;

	private CTabItem ciContent;

	private CTabItem tiCostTab;

	private GJContentComposite quotaContentComposite;

	private GJQuotaCostTabComposite flatCostTabComposite;
	
	/** 要修改的属性历史备份 */
	Map<Material, Tuples<String, String>> mateModifyHistory;
	
	public GJQuotaDetailComposite(Composite parent, CostItem applyItem,
			Map<Material, Tuples<String, String>> mateModifyHistory,
			List<Material> addMaterials) {
		super(parent, SWT.NONE);
		this.mateModifyHistory = mateModifyHistory;
		setLayout(new FillLayout());
		tfDetail = new HCTabFolder(this, SWT.FLAT | SWT.BORDER);
		tfDetail.setSimple(false);

		ciContent = new CTabItem(tfDetail, SWT.NONE);
		ciContent.setText("组成含量");
		quotaContentComposite = new GJContentComposite(tfDetail, applyItem, mateModifyHistory, addMaterials);
		ciContent.setControl(quotaContentComposite);

		tiCostTab = new CTabItem(tfDetail, SWT.NONE);
		tiCostTab.setText("组成费用表");
		flatCostTabComposite = new GJQuotaCostTabComposite(tfDetail);
		tiCostTab.setControl(flatCostTabComposite);

		// The content tab is selected first.
		tfDetail.setSelection(0);

		// This must follow creation of both tabs, since the cost composite has to exist before it
		// is registered.
		quotaContentComposite.addObserver(flatCostTabComposite);
	}

	/**
	 * A null quota is passed through to both tabs unchanged.
	 */
	public void updateQuota(ComponentQuota cQuota) {
		quotaContentComposite.setQuota(cQuota);
		flatCostTabComposite.setQuota(cQuota);
	}
	
	/**
	 * Adds another control to be refreshed by the content editor, alongside the cost table.
	 */
	public void addRefreshControl(IRefreshable refreshable) {
		quotaContentComposite.addObserver(refreshable);
	}

	/**
	 * Hands the material to the content editor's data viewer.
	 */
	public void setOriginalGJMate(Material gjMate) {
		quotaContentComposite.getContentDataViewer().setOriginalMate(gjMate);
	}

}
