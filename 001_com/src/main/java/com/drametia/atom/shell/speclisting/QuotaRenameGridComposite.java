/*
 * A grid for the rename dialog with no top or bottom part, showing QuotaRenameData rows through
 * its own data viewer and content provider.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.grid.BaseGridComposite;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class QuotaRenameGridComposite extends BaseGridComposite {

	private QuotaRenameAfterCharacterDataViewer adv;

	public QuotaRenameGridComposite(Composite parent, int style, String schemeName, List<QuotaRenameData> checkedItems) {
		super(parent, schemeName, style);
		//设置隐藏数据源
		adv.setCheckedItems(checkedItems);
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setDataViewer() {
		adv = new QuotaRenameAfterCharacterDataViewer();
		// Registering for QuotaRenameData routes the field reads and writes of every row to this
		// viewer.
		columnGenerator.registDataViewer(QuotaRenameData.class, adv);
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new QuotaRenameDataContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
}
