/*
 * Dialog for browsing a project's tags. The constructor keeps the project and starts the item and
 * tag-name lists empty, and configureShell sets the window title. searchTagItems has an empty
 * body, so nothing here fills the lists.
 */
package com.drametia.atom.shell.tagManager;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * 工程标记浏览弹出框
 */
public class ProjectTagDialog extends CommonDialog {
	// 工程
	private Project project;
	// 原数据集
	private List<BaseItem> tagItems;

	// 拥有的标签
	private List<String> tags;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ProjectTagDialog(Shell parentShell, Project project) {
		super(parentShell);
		this.project = project;
		// Both lists start empty, and no code shown here adds to them.
		tagItems = new ArrayList<BaseItem>();
		tags = new ArrayList<String>();
	}

	/**
	 * 检索TagItem
	 */
	private void searchTagItems() {
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("工程标记浏览");
	}
}
