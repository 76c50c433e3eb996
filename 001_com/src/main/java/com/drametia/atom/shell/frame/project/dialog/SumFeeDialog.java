/*
 * A dialog shows and edits the fee summary breakdown of one cost item in a tree grid, with a
 * toolbar for its actions and no OK or Cancel buttons. An anonymous BaseFeeDetailComposite
 * subclass keeps the loaded Survey in its feeSurvey field through getFeeDetailSurvey. All actions
 * except reset return early while that field is null. Adding, inserting and deleting rows change
 * the survey's flat item list, where each item's level gives its depth in the tree, then call
 * calcSurvey and refresh the grid. Saving writes the survey into a user directory chosen by the
 * project's cost quota name, and reset removes that user copy and reloads the input.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.SurveyItem.ClassType;
import com.drametia.atom.shell.flatsumcostview.BaseFeeDetailComposite;
import com.drametia.atom.shell.flatsumcostview.FeeSurveyManager;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class SumFeeDialog extends CommonDialog {

	/**
	 * Passed to the composite as the name of the fee survey. The same name is used for the user
	 * file written by doSave.
	 */
	private static final String FEE_SURVEY_NAME = "FullFeeDetaiSurvey.xml";

	/**
	 * May be null: configureShell then leaves out the bracketed name, and doSave returns without
	 * writing.
	 */
	CostItem sumCostItem;

	public SumFeeDialog(Shell parentShell, CostItem sumCostItem) {
		super(parentShell);
		this.sumCostItem = sumCostItem;
	}

	/**
	 * 指定对话框的窗口标题。
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// A name such as "Foundation" gives the title "<Foundation>费用汇总"; a null item or null name
		// gives only "费用汇总".
		String itemName = sumCostItem != null && sumCostItem.getName() != null ? "<" + sumCostItem.getName() + ">" : "";
		newShell.setText(itemName + "费用汇总");
	}

	/**
	 * Returning null means the default button bar is never built, so the dialog has no OK or
	 * Cancel buttons and changes are kept only through the toolbar's save action.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());

		// The grid scheme file sets the grid's columns. The overridden methods below share the
		// survey cached in feeSurvey.
		final BaseFeeDetailComposite feeDetailComposite = new BaseFeeDetailComposite(cmpContainer, "editableSumFeeDetailGridScheme.xml", FEE_SURVEY_NAME) {

			// Set only by getFeeDetailSurvey and only when a survey was found; a null lookup
			// leaves any earlier value in place.
			private Survey feeSurvey;

			public Composite createBottomPart(Composite parent) {
				ToolBar toolBar = WidgetFactory.createToolBar(parent);
				toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

				WidgetFactory.createToolItem(toolBar, "添加", "icons/添加.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doAdd();
					}
				});

				WidgetFactory.createToolItem(toolBar, "添加子项", "icons/添加子项.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doAddChild();
					}
				});

				WidgetFactory.createToolItem(toolBar, "插入", "icons/插入.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doInsert();
					}
				});

				WidgetFactory.createToolItem(toolBar, "删除", "icons/delete.gif", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doDelete();
					}
				});

				WidgetFactory.createToolItem(toolBar, "保存", "icons/保存s.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doSave();
					}
				});

				WidgetFactory.createToolItem(toolBar, "恢复默认", "icons/撤销.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doResetDefault();
					}
				});

				WidgetFactory.createToolItem(toolBar, "导出Excel", "icons/r_excel.png", new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						doExportExcel();
					}
				});

				// The Delete key on the grid runs the same delete as the toolbar button.
				grid.addKeyListener(new KeyAdapter() {

					@Override
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.DEL) {
							doDelete();
						}
					}

				});

				return toolBar;
			}

			/**
			 * 
			 * <p>
			 * Title: doAdd
			 * </p>
			 * 
			 * <p>
			 * Description: 添加费用项
			 * </p>
			 * 
			 */
			final void doAdd() {
				if (feeSurvey == null) {
					return;
				}
				AddFeeItemDialog dialog = new AddFeeItemDialog(getShell());
				if (dialog.open() != IDialogConstants.OK_ID) {
					return;
				}
				// When several rows are selected, only the last one in the list sets the level and
				// position of the new row.
				List<SurveyItem> selectItems = GridUtil.getSelectItems(grid, SurveyItem.class);
				SurveyItem surveyItem = new SurveyItem();
				surveyItem.setName(dialog.getName());
				surveyItem.setClassType(ClassType.EXPRESSION);
				surveyItem.setEditValue(dialog.getExp());
				if (!CollectionUtil.isEmpty(selectItems)) {
					int level = selectItems.get(selectItems.size() - 1).getLevel();
					surveyItem.setLevel(level);

					int i = 0;
					int index = selectItems.get(selectItems.size() - 1).getItemIndex();
					List<SurveyItem> items = feeSurvey.getSurveyItems();
					// Scans past every following row at the same or a deeper level, so the new row
					// lands after the selected row's later siblings and their children. Example:
					// selected index 2 at level 2, with index 3 at level 3, index 4 at level 2 and
					// index 5 at level 1, stops at i = 5.
					for (i = index + 1; i < items.size() && items.get(i).getLevel() >= level; i++) {
					}

					feeSurvey.add(i, surveyItem);
				} else {
					// With nothing selected, the new row is appended to the end of the list.
					feeSurvey.add(surveyItem);
				}
				// calcSurvey runs before the grid refresh so the grid shows the values computed
				// with the new expression.
				feeSurvey.calcSurvey();
				gridTreeViewer.refresh();
				gridTreeViewer.expandAll();
				gridTreeViewer.setSelection(new StructuredSelection(surveyItem));
				// The focused grid row is the one at the new item's item index, read after
				// calcSurvey has run.
				gridTreeViewer.getGrid().setFocusItem(gridTreeViewer.getGrid().getItem(surveyItem.getItemIndex()));
			}

			/**
			 * 
			 * <p>
			 * Title: doAddChild
			 * </p>
			 * 
			 * <p>
			 * Description: 添加子项费用
			 * </p>
			 * 
			 */
			final void doAddChild() {
				if (feeSurvey == null) {
					return;
				}
				List<SurveyItem> selectItems = GridUtil.getSelectItems(grid, SurveyItem.class);
				// A child needs a parent row, so an empty selection only shows a message.
				if (!CollectionUtil.isEmpty(selectItems)) {
					AddFeeItemDialog dialog = new AddFeeItemDialog(getShell());
					if (dialog.open() != IDialogConstants.OK_ID) {
						return;
					}
					int level = selectItems.get(selectItems.size() - 1).getLevel();
					SurveyItem surveyItem = new SurveyItem();
					surveyItem.setName(dialog.getName());
					surveyItem.setClassType(ClassType.EXPRESSION);
					surveyItem.setEditValue(dialog.getExp());
					surveyItem.setLevel(level + 1);

					int i = 0;
					int index = selectItems.get(selectItems.size() - 1).getItemIndex();
					List<SurveyItem> items = feeSurvey.getSurveyItems();
					// Uses a strict greater-than test so the scan stops at the first row that is
					// not deeper than the parent, making the new row the parent's last child.
					// Example: parent at index 2 at level 1, with index 3 and index 4 at level 2
					// and index 5 at level 1, stops at i = 5, and the child gets level 2.
					for (i = index + 1; i < items.size() && items.get(i).getLevel() > level; i++) {
					}

					feeSurvey.add(i, surveyItem);
					feeSurvey.calcSurvey();
					gridTreeViewer.refresh();
					gridTreeViewer.expandAll();
					gridTreeViewer.setSelection(new StructuredSelection(surveyItem));
					gridTreeViewer.getGrid().setFocusItem(gridTreeViewer.getGrid().getItem(i));
				} else {
					DialogAssistant.openInfomation("请选择一行后执行该操作。");
				}
			}

			/**
			 * 
			 * <p>
			 * Title: doInsert
			 * </p>
			 * 
			 * <p>
			 * Description: 插入费用项
			 * </p>
			 * 
			 */
			final void doInsert() {
				if (feeSurvey == null) {
					return;
				}
				List<SurveyItem> selectItems = GridUtil.getSelectItems(grid, SurveyItem.class);
				if (CollectionUtil.isEmpty(selectItems)) {
					DialogAssistant.openInfomation("请选择一行后执行该操作。");
				} else {
					AddFeeItemDialog dialog = new AddFeeItemDialog(getShell());
					if (dialog.open() != IDialogConstants.OK_ID) {
						return;
					}
					// The new row takes the selected row's index, so the selected row and all rows
					// after it move down by one.
					int index = selectItems.get(selectItems.size() - 1).getItemIndex();
					int level = 0;
					// The first row has no previous row to compare with, so it gets level 1.
					if (index == 0) {
						level = 1;
					} else {
						int indexLevel = feeSurvey.getSurveyItems().get(index).getLevel();
						int preLevel = feeSurvey.getSurveyItems().get(index - 1).getLevel();
						// Takes the deeper of the selected row's level and the previous row's
						// level. Example: previous level 2 and selected level 1 give level 2, so
						// the new row joins the group of the row above it.
						level = indexLevel < preLevel ? preLevel : indexLevel;
					}

					SurveyItem surveyItem = new SurveyItem();
					surveyItem.setName(dialog.getName());
					surveyItem.setClassType(ClassType.EXPRESSION);
					surveyItem.setEditValue(dialog.getExp());
					surveyItem.setLevel(level);
					feeSurvey.add(index, surveyItem);
					feeSurvey.calcSurvey();
					gridTreeViewer.refresh();
					gridTreeViewer.expandAll();
					gridTreeViewer.setSelection(new StructuredSelection(surveyItem));
					gridTreeViewer.getGrid().setFocusItem(gridTreeViewer.getGrid().getItem(index));
				}
			}

			/**
			 * 
			 * <p>
			 * Title: doDelete
			 * </p>
			 * 
			 * <p>
			 * Description: 删除费用项
			 * </p>
			 * 
			 */
			final void doDelete() {
				if (feeSurvey == null) {
					return;
				}
				List<SurveyItem> selectItems = GridUtil.getSelectItems(grid, SurveyItem.class);
				if (!CollectionUtil.isEmpty(selectItems)) {
					for (SurveyItem surveyItem : selectItems) {
						// Children are removed before their parent because deleteChild finds them
						// from the parent's item index and level.
						deleteChild(surveyItem);
						feeSurvey.getSurveyItems().remove(surveyItem);
					}
					feeSurvey.calcSurvey();
					// The focus cell is read before the refresh so the cursor can go back to about
					// the same place afterwards.
					Point focusCell = grid.getFocusCell();
					GridUtil.refreshGrid(gridTreeViewer);
					if (grid.getItemCount() <= 0 || focusCell == null || focusCell.x < 0 || focusCell.y < 0) {
						return;
					}
					// Clamps the row when the focus was below the new end of the grid. Example:
					// focus on row 7 with 5 rows left moves to row 4.
					if (focusCell.y >= grid.getItemCount()) {
						focusCell.y = grid.getItemCount() - 1;
					}
					GridUtil.selectGridItem(gridTreeViewer, focusCell.y, focusCell.x);
				} else {
					DialogAssistant.openInfomation("请选择要删除的费用项。");
				}
			}

			private void deleteChild(SurveyItem surveyItem) {
				List<SurveyItem> items = feeSurvey.getSurveyItems();
				int index = surveyItem.getItemIndex();
				int level = surveyItem.getLevel();
				// The i-- after each removal undoes the loop's i++, so i stays at index + 1 while
				// the list shifts up. The loop ends at the first row that is not deeper than the
				// deleted item.
				for (int i = index + 1; i < items.size() && items.get(i).getLevel() > level; i++) {
					feeSurvey.getSurveyItems().remove(items.get(i--));
				}
			}

			/**
			 * 
			 * <p>
			 * Title: doResetDefault
			 * </p>
			 * 
			 * <p>
			 * Description: 恢复默认费用明细
			 * </p>
			 * 
			 */
			final void doResetDefault() {
				// Removes the user survey for this item and name, then setInput loads the
				// composite again for the same cost item.
				FeeSurveyManager.getManager().removeUserFeeSurvey(sumCostItem, feeSurveyName);
				setInput(sumCostItem);
				DialogAssistant.openInfomation("成功恢复默认费用汇总。");
			}

			/**
			 * 
			 * <p>
			 * Title: doExportExcel
			 * </p>
			 * 
			 * <p>
			 * Description: 导出Excel
			 * </p>
			 * 
			 */
			final void doExportExcel() {
				if (feeSurvey == null) {
					return;
				}
				GridUtil.grid2Excel(grid);
			}

			/**
			 * 
			 * <p>
			 * Title: doSave
			 * </p>
			 * 
			 * <p>
			 * Description: 保存用户自定义费用
			 * </p>
			 * 
			 */
			final void doSave() {
				if (feeSurvey == null) {
					return;
				}
				if (sumCostItem == null) {
					return;
				}
				IBaseItem root = sumCostItem.getRoot();
				// Only a Project root gives the cost quota name that picks the user survey
				// directory; any other root saves nothing.
				if (!(root instanceof Project)) {
					return;
				}
				Project project = (Project) root;
				String costQuotaName = project.getCostQuotaName();
				String surveyFilePath = SystemPathInfo.getUserSurveyFilePath(costQuotaName);

				try {
					File surveyRootPath = new File(surveyFilePath);
					// Creates the directory and any missing parents on first save.
					if (!FileUtil.directoryExist(surveyRootPath)) {
						surveyRootPath.mkdirs();
					}
					File surveyFile = new File(surveyRootPath, feeSurveyName);

					// The survey goes both to FeeSurveyManager under the file's path and to the
					// file itself through PersistentUtil. Either write throwing IOException shows
					// the failure message.
					FeeSurveyManager.getManager().saveFeeSurvey(feeSurvey, surveyFile.getPath());
					PersistentUtil.saveToXML(feeSurvey, surveyFile);
					DialogAssistant.openInfomation("用户自定义费用保存成功。");
				} catch (IOException e) {
					e.printStackTrace();
					DialogAssistant.openInfomation("用户自定义费用保存失败。");
				}

			}

			@Override
			protected Survey getFeeDetailSurvey(CostItem costItem) {
				Survey disSurvey = FeeSurveyManager.getManager().getFeeSurvey(costItem, feeSurveyName);
				// A missing survey is returned as null without replacing the cached one.
				if (disSurvey == null) {
					return disSurvey;
				}
				feeSurvey = disSurvey;
				return disSurvey;
			}

		};

		feeDetailComposite.setInput(sumCostItem);

		return cmpContainer;
	}

	/**
	 * Width 460 and height 600 pixels.
	 */
	protected Point getInitialSize() {
		return new Point(460, 600);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}

}
