/*
 * A wizard page that finds quota items under a root cost item that can be combined, lets the user
 * tick them, and then combines them. Checking runs QuotaCombineUtil.buildCombineItem through the
 * container's progress runner and shows the util's combine list as a two-level tree grid. Rows are
 * ticked through the toolbar, the context menu or the grid itself. Combining asks for
 * confirmation, hands the two option flags to the util, runs doCombine and a fresh build, then
 * reloads the grid. createControl must run before the handle methods, because they use the viewer.
 */
package com.drametia.atom.shell.quota.combine;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.search.CommonSearchComposite;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class QuotaCombineWizardPage extends WizardPage {
	
	
	/**
	 * Set by handleCheckQuota to whether the combine list is non-empty, and cleared when a combine
	 * fails. Combining only proceeds while it is true.
	 */
	private boolean checked = false;

	/**
	 * Built from the root in the constructor. Its combine list is both the grid input and the
	 * model that selectAll and selectNone change.
	 */
	private QuotaCombineUtil combineUtil;

	private GridTreeViewer gridTreeViewer;

	private Grid grid;
	
	/**
	 * Kept as a field because its top and right attachments are set later in createControl, the
	 * right one only after the search composite exists.
	 */
	private FormData formData;
	
	/**
	 * Mirrors the delete check box. Its true default must match the box's initial selection, and
	 * it reaches the util only at combine time.
	 */
	private boolean delFallEffQuotas = true;
	
	//合并后降效生成的定额重设为自动汇总
	private boolean switchToAutoSum = true; 
	
	protected QuotaCombineWizardPage(String pageName,CostItem root) {
		super(pageName);
		combineUtil = new QuotaCombineUtil(root);
		setTitle("合并说明");
		setDescription("点击“检查定额”按钮进行合并检测,点击“合并”对勾选定额进行合并。\n合并操作不可撤销！");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FormLayout());
		setControl(container);
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		formData = new FormData();
		// Leaves a 53 px strip under the grid for the 25 px toolbar and the search row below it.
		formData.bottom = new FormAttachment(100, -53);
		formData.left = new FormAttachment(0);
		formData.width = 358;
		grid.setLayoutData(formData);
		grid.setCellSelectionEnabled(true);
		grid.setHeaderVisible(true);
		initGridColumn();
		initTreeViewerProvider();
		initPopMenu();
		// The 32 px offset leaves room for the options composite, which has an empty FormData and
		// so sits at the top-left.
		formData.top = new FormAttachment(0,32);
		//初始化搜索框
		CommonSearchComposite searchComp = new CommonSearchComposite(container,grid){
			
			@Override
			public Set<String> getFilterColumnNames() {
				Set<String> filter = new HashSet<String>();
				filter.add("合并");
				return filter;
			}
			
		};
		// Aligns the grid's right edge with the search composite, which spans the full width.
		formData.right = new FormAttachment(searchComp,0,SWT.RIGHT);
		FormData searchFormData = new FormData();
		searchFormData.right = new FormAttachment(100);
		searchFormData.left = new FormAttachment(0);
		searchFormData.bottom = new FormAttachment(100);
		searchComp.setLayoutData(searchFormData);
		iniToolBarComposite(container,searchComp);
		
		ColorUtils.setControlBackground(container);
	}

	
	
	/**
	 * Builds the toolbar row directly above the search box and the option check boxes in the top
	 * strip.
	 */
	private void iniToolBarComposite(Composite container, CommonSearchComposite searchComp) {

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData toolBarFormData = new FormData();
		toolBarFormData.left = new FormAttachment(0);
		toolBarFormData.right = new FormAttachment(100);
		toolBarFormData.height = 25;
		// A bottom attachment to a control defaults to that control's top edge, so the toolbar
		// rests on the search row.
		toolBarFormData.bottom = new FormAttachment(searchComp);
		composite.setLayoutData(toolBarFormData);
		//合并选项
		Composite compOptions = new Composite(container,SWT.NONE);
		compOptions.setLayoutData(new FormData());
		compOptions.setLayout(new GridLayout(2,false));
		
		final Button chkSwitchToAutoSum =  new Button(compOptions,SWT.CHECK);
		// Both boxes start selected to match the field defaults; their listeners keep the fields
		// in sync after that.
		chkSwitchToAutoSum.setSelection(true);
		chkSwitchToAutoSum.setText("合并后的定额生成的降效定额重设为自动汇总");
		chkSwitchToAutoSum.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				switchToAutoSum = chkSwitchToAutoSum.getSelection();
			}
		});
		final Button chkDelFallEffQuotas  =  new Button(compOptions,SWT.CHECK);
		chkDelFallEffQuotas.setSelection(true);
		chkDelFallEffQuotas.setText("删除被合并的定额生成的降效定额");
		chkDelFallEffQuotas.setToolTipText("删除用量为0的降效生成定额，手动汇总的定额不会被删除");
		chkDelFallEffQuotas.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				delFallEffQuotas = chkDelFallEffQuotas.getSelection();
			}
		});

		// Offers the same four actions as the context menu: expand, collapse, select all and
		// select none.
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);

		ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
		toolItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				gridTreeViewer.expandAll();
			}
		});
		toolItem.setText("展开");
		toolItem.setImage(ShareIcons.getIcons("expandall.png"));
		
		ToolItem collapseItem = new ToolItem(toolBar, SWT.NONE);
		collapseItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				gridTreeViewer.collapseAll();
			}
		});
		collapseItem.setText("折叠");
		collapseItem.setImage(ShareIcons.getIcons("collapseall.png"));

		ToolItem selectAllItem = new ToolItem(toolBar, SWT.NONE);
		selectAllItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAll();
			}
		});
		selectAllItem.setText("全选");
		selectAllItem.setImage(ShareIcons.getIcons("全选.png"));

		ToolItem selectNoneItem = new ToolItem(toolBar, SWT.NONE);
		selectNoneItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectNone();
			}
		});
		selectNoneItem.setText("全不选");
		selectNoneItem.setImage(ShareIcons.getIcons("全不选.png"));

	}

	/**
	 * Attaches a context menu to the grid with the same actions as the toolbar, so either route
	 * gives the same result.
	 */
	private void initPopMenu() {
		Menu menu = new Menu(grid);
		grid.setMenu(menu);
		MenuItem selectAllMenuItem = new MenuItem(menu, SWT.NONE);
		selectAllMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAll();
			}
		});
		selectAllMenuItem.setText("全选");
		selectAllMenuItem.setImage(ShareIcons.getIcons("全选.png"));

		MenuItem selectNoneMenuItem = new MenuItem(menu, SWT.NONE);
		selectNoneMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectNone();
			}
		});
		selectNoneMenuItem.setText("全不选");
		selectNoneMenuItem.setImage(ShareIcons.getIcons("全不选.png"));
		MenuItem expandMenuItem = new MenuItem(menu, SWT.NONE);
		expandMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				gridTreeViewer.expandAll();
			}
		});
		expandMenuItem.setText("展开");
		expandMenuItem.setImage(ShareIcons.getIcons("expandall.png"));
		
		MenuItem collapseMenuItem = new MenuItem(menu, SWT.NONE);
		collapseMenuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				gridTreeViewer.collapseAll();
			}
		});
		collapseMenuItem.setText("折叠");
		collapseMenuItem.setImage(ShareIcons.getIcons("collapseall.png"));

	}

	/**
	 * Columns come from the saved scheme file. QuotaCombineItem rows are drawn by
	 * QuotaCombineDataViewer.
	 */
	private void initGridColumn() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist
				.readScheme("quotaCombineGridScheme.xml");
		ColumnGenerator colGenerator = new ColumnGenerator(gridTreeViewer,
				gridProperty);
		colGenerator.registDataViewer(QuotaCombineItem.class, new QuotaCombineDataViewer());
		colGenerator.generateColumns();
	}

	private void initTreeViewerProvider() {
		// The input is the combine list. Each QuotaCombineItem is a root whose children are the
		// BaseItems from getChildren, and getParent maps back through getOwner. Input that is not
		// a List yields null elements.
		gridTreeViewer.setContentProvider(new ITreeContentProvider() {

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			public void dispose() {
			}

			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					return ((List<?>) inputElement).toArray();
				}
				return null;
			}

			public boolean hasChildren(Object element) {
				if (element instanceof QuotaCombineItem) {
					return ((QuotaCombineItem) element).hasChildren();
				}
				return false;
			}

			public Object getParent(Object element) {
				if (element instanceof QuotaCombineItem) {
					return ((QuotaCombineItem) element).getOwner();
				}
				return null;
			}

			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof QuotaCombineItem) {
					QuotaCombineItem itemCM = (QuotaCombineItem) parentElement;
					if (itemCM.hasChildren()) {
						return itemCM.getChildren().toArray();
					}
				}
				// Leaves and elements that are not QuotaCombineItem have no children array.
				return null;
			}
		});
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * run(true, false) builds the list on a forked thread that cannot be cancelled, so the build
	 * must not touch widgets. Failures are only printed. The list is read afterwards anyway, so
	 * the grid shows whatever list the util holds.
	 */
	public void handleCheckQuota() {
		gridTreeViewer.getGrid().deselectAll();
		try {
			this.getContainer().run(true, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在检查可合并定额…", IProgressMonitor.UNKNOWN);
					combineUtil.buildCombineItem();
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		checked = combineUtil.getCombineList().size()>0;
		// The page is never marked complete here. updateButtons makes the dialog re-read its
		// state, which now includes the new checked value.
		setPageComplete(false);
		//刷新按钮
		getContainer().updateButtons();
		// Rebuilding the input and expanding shows every candidate with its children at once.
		gridTreeViewer.setInput(combineUtil.getCombineList());
		gridTreeViewer.expandAll();
		if(combineUtil.getCombineList().size()==0){
			DialogAssistant.openInfomation("检查完毕，没有定额需要合并。");
		}else{
			DialogAssistant.openInfomation("检查完毕，请勾选需要合并的定额。");
		}
		// Cleared again after the info dialog so that Enter does not trigger a wizard button.
		getContainer().getShell().setDefaultButton(null);
	}

	/**
	 * Returns true only when no combinable items remain after the grid reloads. If nothing has
	 * been checked yet, it skips the combine and only reloads the grid. Declining the confirmation
	 * returns false and changes nothing.
	 */
	public boolean handleCombineQuota() {
		if(checked){
		    String confirm = "确认对以上选中的定额执行合并？合并操作不可撤销！";
		    // The confirmation text grows with each enabled option, so the user sees what the
		    // combine will do before agreeing.
		    if(switchToAutoSum){
		    	confirm+="\n合并后，降效生成的定额将转换为自动汇总模式！";
		    }
		    if(delFallEffQuotas){
		    	confirm+="\n当一条定额被合并后，原来由它生成的自动汇总的降效定额将被删除！";
		    }
		    if(!DialogAssistant.openConfirm(confirm)){
		    	return false;
		    }
			try {
				this.getContainer().run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						monitor.beginTask("合并定额...", IProgressMonitor.UNKNOWN);
						// The flags are copied right before doCombine, so a toggle changed before
						// pressing combine takes effect. Rebuilding afterwards leaves only the
						// items that are still combinable.
						combineUtil.setSwitchToAutoSum(switchToAutoSum);
						combineUtil.setDelUselessQuotas(delFallEffQuotas);
						combineUtil.doCombine();
						monitor.subTask("重新检查可合并定额...");
						combineUtil.buildCombineItem();
						monitor.done();
					}
				});
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
				// After a failure the list may be half applied. Clearing checked forces a new
				// check before another combine, and the method returns without reloading the grid.
				checked = false;
				getContainer().updateButtons();
				MessageDialog.openError(getShell(), "合并定额", "合并过程中出错，部分定额可能已被合并。请重新检查定额。");
				return false;
			} catch (InterruptedException e1) {
				// An interruption is only printed, and the method goes on to reload the grid.
				e1.printStackTrace();
			}
		}
		// 触发刷新数据
		grid.deselectAll(); 
		// The list was rebuilt inside the runnable, so setting it again refreshes the rows.
		gridTreeViewer.setInput(combineUtil.getCombineList());
		gridTreeViewer.expandAll();
		if (combineUtil.getCombineList().size() == 0) {
			DialogAssistant.openInfomation("合并完毕，没有更多定额需要合并。");
			return true;
		}
		return false;
	}

	/**
	 * Sets the selected flag on every top-level item and its direct children, so it reaches only
	 * two levels. This is the model's tick state, not grid selection: deselectAll clears cell
	 * selection and refresh redraws the ticks. A null or empty list only clears and refreshes the
	 * grid.
	 */
	private void selectAll() {
		List<QuotaCombineItem> cmList = combineUtil.getCombineList();
		if (cmList != null && !cmList.isEmpty()) {
			for (QuotaCombineItem mci : cmList) {
				mci.setSelected(true);
				if (mci.hasChildren()) {
					for (BaseItem bItem : mci.getChildren()) {
						bItem.setSelected(true);
					}
				}
			}
		}
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

	/**
	 * The mirror of selectAll: it clears the flag on the same two levels and then redraws.
	 */
	private void selectNone() {

		List<QuotaCombineItem> cmList = combineUtil.getCombineList();
		if (cmList != null && !cmList.isEmpty()) {
			for (QuotaCombineItem mci : cmList) {
				mci.setSelected(false);
				if (mci.hasChildren()) {
					for (BaseItem bItem : mci.getChildren()) {
						bItem.setSelected(false);
					}
				}
			}
		}
		grid.deselectAll();
		gridTreeViewer.refresh();
	}

}
