/*
 * Lists the user's saved custom cost-table templates for one cost-table type in a checkable grid,
 * and lets the user delete checked or all templates or apply one to the owning
 * FlatCostTabMainComposite. Names come from CustomCostTabService on opening and after every
 * deletion. After each deletion the composite's template name list is also regenerated, so both
 * views stay in step. The standard button bar is suppressed, so every button, Cancel included,
 * lives in the grid's bottom part.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.action.CustomCostTabService;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.StringDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * @描述：自定义费用表管理窗口（<code>FlatCostTab</code>） 
 * 
 */
public class CustomizeCostTabMgrDialog extends CommonDialog {
	
	/**
	 * Custom button IDs double from one to the next, giving the distinct values 256, 512 and 1024.
	 */
	private final static int DELETE_ID = 256;
	private final static int DELECT_ALL_ID = DELETE_ID << 1;
	private final static int APPLY_ID = DELECT_ALL_ID << 1;
	
	/**
	 * Cost-table type passed to every service call, both to read names and to delete templates.
	 */
	String costtabType;
	private BaseGridComposite ctGridComposite;
	/**
	 * Composite that receives the applied template and is told to refresh its name list after
	 * deletions.
	 */
	FlatCostTabMainComposite ctComposite;
	
	public CustomizeCostTabMgrDialog(Shell parentShell, String costTabType, FlatCostTabMainComposite ctComposite) {
		super(parentShell);
		this.costtabType = costTabType;
		this.ctComposite = ctComposite;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		createRightPart(cmpContainer);
		
		return cmpContainer;
	}
	
	/**
	 * 
	 * 获取已定制费用表模板名称
	 * 
	 * @param cType
	 * 费用表类型
	 * @return 模板名称列表
	 */
	final List<String> getCustomizeCtTypes(String cType) {
		// This empty list is replaced by the service result below, so it is only the declared
		// type.
		List<String> result = CollectionUtil.<String>createList();
		String customTabRootPath = CustomCostTabService.getCustomTabPath(cType);
		File file = new File(customTabRootPath);
		// Any path that is not a regular file, an existing directory included, reaches mkdirs,
		// which does nothing on a directory that already exists.
		if (!file.exists() || !file.isFile()) {
			file.mkdirs();
		}
		result = CustomCostTabService.getCustomCostTabNames(cType);
		
		return result;
	}
	
	private void createRightPart(Composite parent) {
		// The anonymous subclass supplies String rendering, a content provider and the extra
		// buttons; its input is a plain list of template names.
		ctGridComposite = new CheckGridComposite(parent, SWT.NONE, "customizeCostTabSchema.xml") { //$NON-NLS-1$
			private Button btnDel, btnDelAll, btnApply;

			@Override
			public void setDataViewer() {
				columnGenerator.registDataViewer(String.class, new StringDataViewer());
			}

			@Override
			public void setContentProvider() {
				gridTreeViewer.setContentProvider(new CommonContentProvider());
			}
			
			@Override
			public Composite createBottomPart(Composite parent) {
				Composite cmpContainer = super.createBottomPart(parent);
				GridLayout gridLayout = (GridLayout) cmpContainer.getLayout();
				// Adds four columns, one for each button created below.
				gridLayout.numColumns += 4;
				
				btnDel = CustomizeCostTabMgrDialog.this.createButton(cmpContainer, DELETE_ID, "删除选择", false);
				btnDel.addSelectionListener(buildDelAdpater());
				btnDel.setLayoutData(new GridData());
				
				btnDelAll = CustomizeCostTabMgrDialog.this.createButton(cmpContainer, DELECT_ALL_ID, "全部删除", false);
				btnDelAll.addSelectionListener(buildDelAllAdpater());
				btnDelAll.setLayoutData(new GridData());

				btnApply = CustomizeCostTabMgrDialog.this.createButton(cmpContainer, APPLY_ID, "应用", false);
				btnApply.addSelectionListener(buildApplySelectionAdpter());
				// Only Apply grabs the spare width and aligns right, which pushes Apply and Cancel
				// to the right edge.
				btnApply.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
				
				// CANCEL_ID lets the inherited Dialog handling close the dialog, so this button
				// needs no listener of its own.
				Button btnCancel = CustomizeCostTabMgrDialog.this.createButton(cmpContainer, IDialogConstants.CANCEL_ID, "取消", false);
				btnCancel.setLayoutData(new GridData());
				return cmpContainer;
			}

			private SelectionAdapter buildApplySelectionAdpter() {
				return new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doApplyCostTab();
					}

					private void doApplyCostTab() {
						List<String> selection = getStringTabNames();
						if (CollectionUtil.isEmpty(selection)) {
							DialogAssistant.openInfomation("请选择需要应用的费用模板");
						} else {
							// With several templates checked, only the first in grid order is
							// applied, so the user is warned before going on.
							if (selection.size() > 1) {
								if (!DialogAssistant.openConfirm("您选择了多个费用模板，系统默认使用选择的第一个费用表模板，确定要继续？")) {
									return;
								}
							}
							else if (!DialogAssistant.openConfirm("确定要应用当前选择的自定义费用模板？")) {
								return;
							}
							// The name is tagged as a user template, e.g. checked "A" and "B" give
							// "{用户模板}A".
							ctComposite.applyNewCostTab(new StringBuilder("{用户模板}").append(selection.get(0)).toString());
							Notifier.notifyInfo(getShell(), String.format("成功切换用户费用模板【%s】", selection.get(0)));
						}
					}
				};
			}
			
			/**
			 * 
			 * 判断是否选择自定义费用表
			 * 
			 */
			final boolean isSelect() {
				List<String> selection = getStringTabNames();
				return !CollectionUtil.isEmpty(selection);
			}

			/**
			 * 
			 * 返回勾选的费用表名称
			 * 
			 */
			final List<String> getStringTabNames() {
				// Collects the data of checked rows in grid order; an empty grid gives an empty
				// list, and rows whose data is not a String are skipped.
				List<String> result = CollectionUtil.<String>createList();
				GridItem[] items = grid.getItems();
				if (CollectionUtil.isEmpty(items)) {
					return result;
				}
				for (GridItem gi : items) {
					if (gi.getChecked()) {
						Object data = gi.getData();
						if (data instanceof String) {
							String value = (String) data;
							result.add(value);
						}
					}
				}
				return result;
			}

			private SelectionAdapter buildDelAdpater() {
				return new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doDeleteSelection();
					}

					private void doDeleteSelection() {
						if (!isSelect()) {
							DialogAssistant.openInfomation("请选择需要删除的费用模板");
						} else if (!DialogAssistant.openConfirm("确定要删除选择的自定义费用模板？")) {
							return;
						} else {
							// The checked names are read again here because isSelect only answers
							// whether any exist.
							List<String> selection = getStringTabNames();
							for (String str : selection) {
								CustomCostTabService.delCustomCostTab(costtabType, str);
							}
							resetInput();
							ctComposite.genCostTabTemplateNameList(costtabType);
						}
					}
				};
			}

			private SelectionAdapter buildDelAllAdpater() {
				return new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						doDeleteAll();
					}
					
					private void doDeleteAll() {
						@SuppressWarnings("unchecked")
						List<String> input = (List<String>) gridTreeViewer.getInput();
						if (CollectionUtil.isEmpty(input)) {
							DialogAssistant.openInfomation("不存在可刪除的自定义费用模板。");
						}
						else if (!DialogAssistant.openConfirm("确定要删除所有自定义费用模板？")) {
							return;
						} else {
							for (String str : input) {
								CustomCostTabService.delCustomCostTab(costtabType, str);
							}
							resetInput();
							ctComposite.genCostTabTemplateNameList(costtabType);
						}
					}
				};
			}

			// Clears the selection, then reloads names from the service so the grid shows only
			// templates that still exist.
			final void resetInput() {
				gridTreeViewer.getGrid().deselectAll();
				gridTreeViewer.setInput(getCustomizeCtTypes(costtabType));
			}
		};
		// Initial fill; it runs once the composite and its bottom buttons exist.
		ctGridComposite.setInput(getCustomizeCtTypes(costtabType));
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("管理用户模板");
		super.configureShell(newShell);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null drops the default OK/Cancel bar, because createBottomPart provides the
		// buttons.
		return null;
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed initial size in pixels, width 500 and height 300.
		return new Point(500, 300);
	}
}
