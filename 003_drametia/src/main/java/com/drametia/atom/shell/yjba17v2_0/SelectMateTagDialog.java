/*
 * Modal dialog that shows the active project's tag items from MateTagUtil as check boxes in a
 * five-column grid, under one "all" box that spans the whole row. The "all" box and the tag boxes
 * keep each other in step through their selection handlers. On OK, the labels of the checked tag
 * boxes are collected. Callers read getSelectTags after the dialog closes. Only okPressed fills
 * that list, so after a Cancel it still holds the last OK's result, or stays empty.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.cost.business.listing.MateTagItem;
import com.drametia.atom.cost.business.listing.MateTagUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectMateTagDialog extends CommonDialog{

	private Button btnAll;
	/**
	 * Tag boxes in the order MateTagUtil returns the tags. okPressed uses their button texts as
	 * the selected tag names.
	 */
	private List<Button> selTypeBtns=new ArrayList<Button>();

	private List<String> selectTags=new ArrayList<String>();

	/**
	 * @param parentShell
	 */
	public SelectMateTagDialog(Shell parentShell) {
		super(parentShell);
	}

	/* (non-Javadoc)
	 * @see com.drametia.basic.ui.util.CommonDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer=(Composite)super.createDialogArea(parent);
		GridLayout layout=new GridLayout(5,true);
		layout.marginWidth=10;
		layout.marginHeight=10;
		layout.verticalSpacing=10;
		layout.horizontalSpacing=10;
		cmpContainer.setLayout(layout);

		//获取工程定义的组表类型
		Project project=ProjectHelperManager.getInstance().getActiveProject();
		List<MateTagItem> mateTags=MateTagUtil.getProjectMateTags(project);

		// Fires on every click of the "all" box and sets every tag box checked, whatever the "all"
		// box's own state is after the click.
		btnAll=WidgetFactory.createCheckButton(cmpContainer, "全部", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(Button btn:selTypeBtns){
					btn.setSelection(true);
				}
			}
		});
		// Spans all five columns so the tag boxes begin on the next row.
		btnAll.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,5,1));

		for(MateTagItem mateTagItem:mateTags){
			HButton btn=WidgetFactory.createCheckButton(cmpContainer, mateTagItem.getName(), new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The "all" box ends up checked only when every tag box is checked. For
					// example, with three tags and one unchecked, the AND gives false.
					boolean selectAll=true;
					for(Button btn:selTypeBtns){
						selectAll=selectAll && btn.getSelection();
					}
					btnAll.setSelection(selectAll);
				}
			});
			selTypeBtns.add(btn);
		}

		return cmpContainer;
	}

	protected void okPressed(){
		// Cleared first so that pressing OK again does not append a second copy of the names.
		selectTags.clear();

		for(Button btn:selTypeBtns){
			if(!btn.getSelection()){
				continue;
			}
			selectTags.add(btn.getText());
		}

		super.okPressed();
	}

	/**
	 * @return the selectTags
	 */
	public List<String> getSelectTags() {
		return selectTags;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置统计类别");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(300, 220);
	}

}
