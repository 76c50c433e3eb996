/*
 * Creates one instance of each content-table action around a shared provider and lays them out in
 * the right-click menu in three groups split by separators: tagging, locating and the ZC
 * exclusion; the PPJ query; then column locking and grid settings. The actions are built once in
 * the constructor and reused every time the menu is filled.
 */
package com.drametia.atom.shell.quotaconv.content.action;

import com.drametia.atom.shell.quotaconv.content.IContentTableProvider;
import com.drametia.basic.ui.action.HActionGrp;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;

public class ContentTableActionGrp extends HActionGrp {

    private TagAction tagAction;
    private Locate2RCJTableMaterialAction locateMate;

    private ZcExcludeQTFAction zcExcludeQTFAction;
	private OpenPPJAction openPPJAction;

    //格式化
    private LockOrUnLockColumnAction lockOrUnLockColumnAction;
    private ConfigGridAction configGridAction;

	public ContentTableActionGrp(IContentTableProvider contentTableProvider) {
		this.tagAction = new TagAction(contentTableProvider);
        this.locateMate = new Locate2RCJTableMaterialAction(contentTableProvider);
        this.zcExcludeQTFAction = new ZcExcludeQTFAction(contentTableProvider);
        this.openPPJAction = new OpenPPJAction(contentTableProvider);
        this.lockOrUnLockColumnAction = new LockOrUnLockColumnAction(contentTableProvider);
        this.configGridAction = new ConfigGridAction(contentTableProvider);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		super.fillActionBars(actionBars);
	}
	
	
	public void fillContextMenu(IMenuManager menu) {// 填充右键菜单
		// Clearing first keeps entries from piling up when this is called again for the same menu.
		menu.removeAll();

        menu.add(this.tagAction);
		menu.add(this.locateMate);
		menu.add(this.zcExcludeQTFAction);
		
		menu.add(new Separator());
        menu.add(this.openPPJAction);
		
		menu.add(new Separator());
		menu.add(this.lockOrUnLockColumnAction);
		menu.add(this.configGridAction);
	}
}
