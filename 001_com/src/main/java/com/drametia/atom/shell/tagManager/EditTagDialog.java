/*
 * Tag management dialog that lists TagManager's tags in a grid, ordered by shortcut, with buttons
 * for add, edit, delete, restore defaults and close. Add and edit open EditTagDetailDialog. After
 * OK the values are passed to TagManager.addTag, the modified flag is set, refresh reloads the
 * grid and locateItemByTagID reselects the affected row. Columns come from a scheme file, and the
 * bkColor column is painted in each tag's own colour. A double click on the grid edits the
 * selected row, the same as the edit button.
 */
package com.drametia.atom.shell.tagManager;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 管理标签弹出框
 */
public class EditTagDialog extends CommonDialog {
	// 新增
	private static final int ID_ADD = IDialogConstants.CLIENT_ID + 1;

	// 编辑
	private static final int ID_EDIT = IDialogConstants.CLIENT_ID + 2;

	// 删除
	private static final int ID_DELETE = IDialogConstants.CLIENT_ID + 3;

	// 恢复
	private static final int ID_RESTORE = IDialogConstants.CLIENT_ID + 4;

	// 表格主题文件
	private final static String GRID_SCHEME = "tagTabScheme.xml";

	// 表格
	private GridTreeViewer gridTreeViewer;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public EditTagDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		Grid grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Only double click has an effect; the other mouse events are empty.
		grid.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				doEdit();
			}
		});
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);
		// 注册鼠标滚轮事件
		GridTreeViewerCustomEventUtil.mouseWheelEventHandle(gridTreeViewer);

		// 表格列配置
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// The column layout is read from the scheme file named by GRID_SCHEME.
		GridProperty gridProperty = columnPersist.readScheme(GRID_SCHEME);
		ColumnGenerator generator = new ColumnGenerator(gridTreeViewer, gridProperty);

		Label label = new Label(container, SWT.NONE);
		label.setText("提示：双击编辑");

		// 注册渲染器
		TagGridDataViewer dv = new TagGridDataViewer();
		// The TagItem viewer is registered before the columns are generated, and the bkColor
		// provider below receives the same viewers through getDataViewers.
		generator.registDataViewer(TagItem.class, dv);

		generator.generateColumns();

		// 纯表格显示背景色
		GridViewerColumn bkCol = generator.getColumnViewers().get("bkColor");
		// If the scheme has no bkColor column, this step is skipped and no colour column is
		// painted.
		if (bkCol != null) {
			// Only the background is overridden. Rows that are not TagItem fall back to the
			// default provider.
			bkCol.setLabelProvider(new DefaultColumnLabelProvider("bkColor", generator.getDataViewers()) {
				@Override
				public Color getBackground(Object element) {
					if (element instanceof TagItem) {
						RGB rgb = ((TagItem) element).getRgb();
						return ResourceManager.getColor(rgb);
					} else {
						return super.getBackground(element);
					}
				}
			});
		}

		gridTreeViewer.setContentProvider(new CommonContentProvider());
		// 设置数据
		gridTreeViewer.setInput(TagManager.getTagListOrderByShortKey());

		return container;
	}

	@Override
	// Creates the buttons for the button bar at the bottom of the Dialog.
	protected void createButtonsForButtonBar(Composite parent) {
		// 新增、编辑、删除、恢复默认及关闭按钮
		createButton(parent, ID_ADD, "新增", false);
		createButton(parent, ID_EDIT, "编辑", false);
		createButton(parent, ID_DELETE, "删除", false);
		createButton(parent, ID_RESTORE, "恢复系统默认", false);
		// Close uses CANCEL_ID and is the default button. It reaches super.buttonPressed and
		// closes the dialog, while the four custom IDs are handled here and keep it open.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case ID_ADD:
			doAdd();
			break;
		case ID_EDIT:

			doEdit();
			break;
		case ID_DELETE:
			doDelete();
			break;
		case ID_RESTORE:
			doRestore();
			break;
		default:
			super.buttonPressed(buttonId);
			break;
		}
	}

	/**
	 * 删除
	 */
	private void doDelete() {
		Grid grid = gridTreeViewer.getGrid();
		if (grid.getSelectionCount() == 0) {
			DialogAssistant.openInfomation("请选择要删除的标记");
			return;
		}
		if (DialogAssistant.openConfirm("确定要删除选中的标记？")) {
			GridItem[] sel = gridTreeViewer.getGrid().getSelection();
			// Each selected tag is removed by its ID, and the modified flag is set once per tag.
			// The grid is reloaded only after the loop.
			for (int i = 0; i < sel.length; i++) {
				TagItem tag = (TagItem) sel[i].getData();
				TagManager.removeTag(tag.getTagID());
				TagManager.setModified(true);
			}
			refresh();

		}
	}

	private void doRestore() {
		if (DialogAssistant.openConfirm("确定恢复为系统默认设置？该操作不可撤销！")) {
			// The system and user data file paths are both passed on so TagManager can drop
			// user-defined tags.
			TagManager.clearUserDefine(SystemPathInfo.getSystemDataFilePath(), SystemPathInfo.getUserDataFilePath());
			refresh();
		}
	}

	/**
	 * 定位到TagID对应的行
	 * 
	 * @param tagID
	 */
	private void locateItemByTagID(String tagID) {
		// A null ID leaves the grid as it is.
		if (tagID == null) {
			return;
		}
		Grid grid = gridTreeViewer.getGrid();
		GridItem[] items = grid.getItems();

		// The top-level rows are scanned in order, and the first matching ID is scrolled into view
		// and selected. With no match the selection stays empty after refresh.
		for (int i = 0; i < items.length; i++) {
			TagItem tag = (TagItem) (items[i].getData());
			if (tagID.equals(tag.getTagID())) {
				grid.showItem(items[i]);
				grid.select(i);
				break;
			}
		}

	}

	/**
	 * 新增
	 */
	private void doAdd() {
		EditTagDetailDialog dialog = new EditTagDetailDialog(getShell(), null);
		if (dialog.open() == Window.OK) {
			TagItem newTag = dialog.getNewItem();
			// The colour is passed as separate red, green and blue components together with the
			// shortcut.
			TagManager.addTag(newTag.getTagID(), newTag.getRgb().red, newTag.getRgb().green, newTag.getRgb().blue,
					newTag.getShortKey());
			TagManager.setModified(true);
			refresh();
			locateItemByTagID(newTag.getTagID());
		}
	}

	/**
	 * 编辑
	 */
	private void doEdit() {
		Grid grid = gridTreeViewer.getGrid();
		if (grid.getSelectionCount() == 0) {
			DialogAssistant.openInfomation("请选择要编辑的标记");
			return;
		}
		GridItem[] sel = gridTreeViewer.getGrid().getSelection();
		// Only the first selected row is edited, even when several are selected.
		TagItem oldTag = (TagItem) sel[0].getData();

		EditTagDetailDialog dialog = new EditTagDetailDialog(getShell(), oldTag);
		int result = dialog.open();
		if (result == Window.OK) {
			// EditTagDetailDialog has already changed oldTag's key and colour in place, and these
			// updated values go to addTag under the unchanged ID.
			TagManager.setModified(true);
			TagManager.addTag(oldTag.getTagID(), oldTag.getRgb().red, oldTag.getRgb().green, oldTag.getRgb().blue,
					oldTag.getShortKey());
			refresh();
			locateItemByTagID(oldTag.getTagID());
		}

	}

	private void refresh() {
		// Clearing the selection before the reload means the only selected row afterwards is the
		// one locateItemByTagID picks.
		gridTreeViewer.getGrid().deselectAll();
		this.gridTreeViewer.setInput(TagManager.getTagListOrderByShortKey());
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("管理标记");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 400);
	}

}
