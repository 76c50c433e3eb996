/*
 * Shows a project's unit precision rules in a grid and lets the user add, delete and edit them,
 * save them to a per-user XML file, or restore them from that file or from the cost quota's
 * defaults. All of these paths change the shared unitRuleList and then call refreshGridTreeViewer
 * so the grid shows it again. createBottomPart must build the buttons and the restore menu before
 * buildButtonEvent wires them up. Edits to the value column are blocked while the active project
 * holds one of the quantity locks checked in isQtyLock.
 */
package com.drametia.atom.shell.project.precision;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.precision.editingsupport.RuleValueEditingSupport;
import com.drametia.atom.shell.project.precision.editingsupport.UnitRuleNameEditingSupport;
import com.drametia.atom.shell.project.precision.provider.RuleValueColumnLabelProvider;
import com.drametia.atom.shell.util.grid.RuleContentProvider;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 单位精度设置
 *
 */
public class UnitPrecisionComposite extends BaseGridComposite {
	// 用户方案默认路径和文件名
	private final String USERPRE_PATH = SystemPathInfo.getUserDataFilePath() + "/单位精度方案/";
	/**
	 * Joined to USERPRE_PATH, whose trailing slash lets plain string concatenation form the full
	 * path; doSaveAsUser writes this file and doRestoreUser reads it back.
	 */
	private final String USERPRE_FILENAME = "unitPrecision.xml";

	// Grid配置文件路径
	private static final String UNIT_PRE_GRID_SCHEME = "unitPrecisionGridScheme.xml"; // 单位精度设置

	private Button btnAdd;
	private Button btnDel;
	private Button btnSaveAsUser;
	private Button btnRestore;

	/**
	 * Pop-up menu shown under btnRestore; its items are rebuilt each time it opens.
	 */
	private Menu menuRestore;

	// 单位精度Rule对象集合
	private RuleList unitRuleList = new RuleList();
	// 默认单位精度规则对象集合
	private RuleList defaultUnitRuleList;

	// 工程预算方案名称
	private String costQuotaName;
	
	public RuleList getUnitRuleList() {
		return unitRuleList;
	}

	public void setUnitRuleList(RuleList unitRuleList) {
		this.unitRuleList = unitRuleList;
	}

	/**
	 * buildButtonEvent dereferences the buttons and menu assigned in createBottomPart, so those
	 * parts must already exist once the superclass constructor returns.
	 */
	public UnitPrecisionComposite(Composite parent, int style, String costQuotaName) {
		super(parent, UNIT_PRE_GRID_SCHEME, style);
		this.costQuotaName = costQuotaName;
		buildButtonEvent();
	}
	
	private void buildButtonEvent() {
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAddUnitPre();
			}
		});
		
		btnDel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDelUnitPre();
			}
		});
		
		btnSaveAsUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSaveAsUser();
			}
		});
		
		btnRestore.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// toDisplay turns the button's bottom-right corner into screen coordinates, so for
				// an 80x24 button the menu opens at point (80, 24) relative to the button, just
				// below it and aligned to its right edge.
				menuRestore.setLocation(btnRestore.toDisplay(btnRestore.getBounds().width, btnRestore.getBounds().height));
				menuRestore.setVisible(true);
			}
		});
		
		menuRestore.addMenuListener(new MenuAdapter() {
			// This list belongs to the listener and outlives each showing of the menu, so
			// createRestoreMenuItem can find and dispose the items it made the last time.
			List<MenuItem> subMenuList = new ArrayList<MenuItem>();
			public void menuShown(MenuEvent e) {
				UnitPrecisionComposite.this.createRestoreMenuItem(subMenuList);
			}
		});
	}
	
	/**
	 * 恢复用户方案
	 */
	protected SelectionListener buildMiRestoreUser() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doRestoreUser();
			}
		};
	}

	/**
	 * 恢复系统方案
	 */
	protected SelectionListener buildMiRestoreSys() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Returning here when the user declines leaves unitRuleList and the grid
				// unchanged.
				if (openQuestion("确定恢复系统方案？") == false) {
					return;
				}
				restoreUnitDefault();
				refreshGridTreeViewer();
			}
		};
	}
	
	protected void doRestoreUser() {
		File file = new File(USERPRE_PATH, USERPRE_FILENAME);
		// The restore only runs when the path names an existing regular file; a missing file or a
		// directory of that name leads to the message instead.
		if (file.exists() && file.isDirectory() == false) {
			// 确认恢复用户方案
			if (openQuestion("确定恢复用户方案？") == false) {
				return;
			}
			ConfigAssistant ca = new ConfigAssistant();
			// Loaders and marks are set up exactly as in doSaveAsUser, so the reader expects the
			// same RuleList and Rule format that was written.
			ca.addLoaderByClass(new Class<?>[] { RuleList.class });
			ca.autoMark(new Class<?>[] { RuleList.class, Rule.class });
			unitRuleList.clear();
			// The field is replaced by the newly read object rather than filled in, so any list
			// given to setUnitRuleList or reSetGridInput before this is no longer the one shown.
			unitRuleList = (RuleList) ca.readConfig(USERPRE_PATH + USERPRE_FILENAME);
			refreshGridTreeViewer();
		} else {
			openInformation("用户方案不存在！");
		}
	}
	
	protected void doSaveAsUser() {
		File file = new File(USERPRE_PATH);
		// Creates the folder on first save; if mkdirs fails the method returns with no message and
		// writes nothing.
		if (!file.exists() && !file.isDirectory()) {
			if (!file.mkdirs()) {
				return;
			}
		}

		try {
			ConfigAssistant ca = new ConfigAssistant();
			ca.addLoaderByClass(new Class<?>[] { RuleList.class });
			ca.autoMark(new Class<?>[] { RuleList.class, Rule.class });
			// Saves whatever the grid currently holds as its input, which refreshGridTreeViewer
			// and setGridInput set to unitRuleList.
			RuleList data = (RuleList) grid.getData();
			ca.saveToXML(data, USERPRE_PATH + USERPRE_FILENAME);
			openInformation("保存成功。");
		} catch (IOException e) {
			e.printStackTrace();
			openInformation("保存失败。");
		}
	}
	
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite composite = new HComposite(parent, SWT.NONE);
		// Four columns, one for each of the four buttons added below, keep them on a single row.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnAdd = new HButton(composite, SWT.NONE);
		btnAdd.setText("添加");
		btnAdd.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		btnDel = new HButton(composite, SWT.NONE);
		btnDel.setText("删除");
		btnDel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		btnSaveAsUser = new HButton(composite, SWT.NONE);
		btnSaveAsUser.setText("存为用户方案");
		btnSaveAsUser.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		btnRestore = new HButton(composite, SWT.RIGHT_TO_LEFT);
		btnRestore.setText("恢复方案");
		btnRestore.setImage(ResourceManager.getImage(HSimpleSashForm.class, "icons/sashButtonBottom.png"));
		btnRestore.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		menuRestore = new Menu(composite);
		
		// A Menu built on a control belongs to that control's shell, so it is not disposed with
		// this composite; the listener disposes it explicitly.
		this.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (menuRestore != null) {
					menuRestore.dispose();
				}
			}
		});
		
		return composite;
	}

	@Override
	public Control createTopPart(Composite parent) {
		// A null return means no top section is created.
		return null;
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new RuleContentProvider());
	}

	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);

		// The column keys "name" and "value" must match column ids in the grid scheme file, or get
		// returns null and the setup below fails.
		GridViewerColumn nameColumn = columnGenerator.getColumnViewers().get("name");
		nameColumn.setLabelProvider(new DefaultColumnLabelProvider("name",
				columnGenerator.getDataViewers()) {
			@Override
			public String getText(Object element) {
				Rule rule = (Rule) element;
				return rule.getName();
			}

			/**
			 * 设置单元格样式
			 */
			public String getStyleName() {
				// The name cell is styled as read-only; whether it can actually be edited is
				// decided by UnitRuleNameEditingSupport.
				return "UNEDITABLE_CELL";
			}
		});
		setNameColumnEditingSupport(nameColumn);

		GridViewerColumn valueColumn = columnGenerator.getColumnViewers().get("value");
		setValueColumnLabelProvider(valueColumn);
		setValueColumnEditingSupport(valueColumn);

		// 设置单位精度数据集合
		setInput(unitRuleList);
	}

	private void setNameColumnEditingSupport(GridViewerColumn nameColumn) {
		nameColumn
				.setEditingSupport(new UnitRuleNameEditingSupport(gridTreeViewer,
						"name", columnGenerator.getDataViewers()));
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(Rule.class, new EasyDataViewer());
	}

	private void setValueColumnEditingSupport(GridViewerColumn valueColumn) {
		valueColumn.setEditingSupport(new RuleValueEditingSupport(gridTreeViewer, "value", columnGenerator.getDataViewers()) {
			@Override
			public boolean canEdit(Object element) {
				// 工程项目判断工程锁
				if (isQtyLock()) {
					return false;
				}
				return super.canEdit(element);
			}
		});
	}

	/**
	 * 工程锁判断
	 */
	private boolean isQtyLock() {
		Project project = ProjectViewUtils.getActiveProject();
		// Locked if the listing is locked, or if a quantity lock is on without its input-quantity
		// lock; e.g. listing quantity lock on with listing input-quantity lock also on, and the
		// other flags off, gives false, so values stay editable.
		if (project.isListingLock() || (project.isListingQtyLock() && !project.isListingInputQtyLock()) || (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock())) {
			return true;
		}
		return false;
	}

	private void setValueColumnLabelProvider(GridViewerColumn valueColumn) {
		valueColumn.setLabelProvider(new RuleValueColumnLabelProvider(
				"value", columnGenerator.getDataViewers()));
	}

	/**
	 * 初始化Grid数据
	 * @param project 工程项目对象
	 */
	public void setGridInput(Project project) {
		// Cleared first so no rules from a previously loaded project remain once the new ones are
		// assigned.
		unitRuleList.clear();
		RuleList unitPrecisionRules = new RuleList();
		// 取单位精度方案
		unitPrecisionRules = project.getUnitPrecisionRules();
		// 若项目单位精度方案不为空
		if (unitPrecisionRules != null) {
			unitRuleList.assign(unitPrecisionRules);
		} else {									 
			// 若项目单位精度方案为空
			restoreUnitDefault();
		}

		setInput(unitRuleList);
	}
	
	/**
	 * 恢复默认单位精度方案。
	 */
	public void restoreUnitDefault() {
		// 获取预算方案默认单位精度配置
		if (defaultUnitRuleList == null) {
			// Loaded once for the cost quota name passed to the constructor and then reused on
			// every later restore within this composite.
			defaultUnitRuleList = ProjectHelper.getDefaultUnitRuleList(costQuotaName);
		}
		unitRuleList.clear();
		unitRuleList.assign(defaultUnitRuleList);
	}

	/**
	 * 刷新Grid
	 */
	public void refreshGridTreeViewer() {
		setInput(unitRuleList);
		gridTreeViewer.refresh();
	}
	
	/**
	 * 设置新的单位精度方案
	 * @param unitRuleList 单位精度方案
	 */
	public void reSetGridInput(final RuleList unitRuleList) {
		// After this call, grid edits, adds and deletes act directly on the list the caller passed
		// in.
		this.unitRuleList = unitRuleList;
		refreshGridTreeViewer();
	}
	
	/**
	 * 删除单位精度
	 */
	private void doDelUnitPre() {
		GridItem[] items = grid.getSelection();
		if (items != null && items.length > 0) {
			// 确定删除
			if (openQuestion("是否要删除选中的单位精度设置？") == false) {
				return;
			}

			// 选中的元素
			List<Rule> rules = new ArrayList<Rule>();
			for (int index = 0; index < items.length; index++) {
				// Each grid row's data is the Rule it shows, so the selection maps straight to
				// rule objects.
				rules.add((Rule) items[index].getData());
			}
			// 删除选中的单位
			unitRuleList.getItems().removeAll(rules);
			
			// 刷新Grid
			refreshGridTreeViewer();
		} else { 								//若未选中Grid中的行
			openInformation("请选择要删除的单位！");
		}
	}
	
	/**
	 * 添加单位精度。
	 */
	private void doAddUnitPre() {
		// The dialog receives the current rules, and on OK the rule it built is appended to the
		// end of the list.
		AddUnitPreDialog dialog = new AddUnitPreDialog(getShell(), unitRuleList);
		if (dialog.open() == Dialog.OK) {
			// 添加自定义单位精度设置
			unitRuleList.getItems().add(dialog.getUnitRule());

			// 刷新Grid
			refreshGridTreeViewer();
		}
	}
	
	/**
	 * 创建恢复方案下拉列表
	 * @param subMenuList 恢复方案下拉列表
	 */
	private void createRestoreMenuItem(List<MenuItem> subMenuList) {
		// Without disposing the old items first, every opening of the menu would add another pair
		// of system and user entries.
		if (!subMenuList.isEmpty()) {					// 若subMenuList非空，先清空已有的方案
			for (MenuItem item : subMenuList) {
				MenuItem mItem = item;
				mItem.dispose();
			}
			subMenuList.clear();
		}
		
		// 恢复系统方案
		MenuItem miRestoreSys = new MenuItem(menuRestore, SWT.NONE);
		miRestoreSys.setText("系统方案");
		miRestoreSys.addSelectionListener(buildMiRestoreSys());
		
		// 恢复用户方案
		MenuItem miRestoreUser = new MenuItem(menuRestore, SWT.NONE);
		miRestoreUser.setText("用户方案");
		miRestoreUser.addSelectionListener(buildMiRestoreUser());

		// The new items are recorded so the next call can dispose them before building fresh ones.
		subMenuList.add(miRestoreSys);
		subMenuList.add(miRestoreUser);
	}
}
