/*
 * Presents report scheme wrappers to import in a check-box grid whose scheme-name cells can be
 * edited in place and whose mark column shows name conflicts in red. setInput keeps the list and
 * checks every row, and the All/None buttons at the bottom set every check box at once. After an
 * edit passes the file-name check, renameSchemeFile compares the new name case-insensitively with
 * the other rows and with existing user schemes, then sets or clears the conflict mark before the
 * viewer refreshes. getSelections returns the schemes of the checked rows. createGridPart has to
 * build the column viewers before label and editing support can be attached.
 */
package com.drametia.atom.shell.report.dialog;

import com.drametia.atom.shell.report.ReportSchemeUtil;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;
import com.drametia.atom.shell.report.jasper.data.ReportSchemeWrapper;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ImportSchemeComposite extends BaseGridComposite {
	private static String TABLE_COLUMN_LAYOUT_FILE = "feeUploadGridScheme2.xml";
	
	/**
	 * Text written into a wrapper's mark when its name clashes; any non-empty mark is drawn in
	 * red, and ImportSchemeDialog starts every incoming scheme with this mark.
	 */
	public static String CONFLICT_MARK = "方案名存在冲突";
	
	private GridViewerColumn fileNameColumn;
	/**
	 * The same list the grid shows; renameSchemeFile treats its other entries as the names a
	 * rename must not repeat.
	 */
	private List<ReportSchemeWrapper> schemeFiles;

	public void setSchemeFiles(List<ReportSchemeWrapper> schemeFiles) {
		this.schemeFiles = schemeFiles;
	}

	/**
	 * 构造函数
	 * 
	 * @param parent
	 *            父窗口
	 */
	public ImportSchemeComposite(Composite parent) {
		// SWT.CHECK gives each row the check box that batchSelect sets and getSelections reads.
		super(parent, TABLE_COLUMN_LAYOUT_FILE, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK | SWT.MULTI);
	}

	/** 创建表格相关的部件 **/
	@Override
	public void createGridPart(Composite parent) {
		// The base call runs first so columnGenerator holds the column viewers, keyed by property
		// path, that the next two calls look up.
		super.createGridPart(parent);
		setLabelProvider();
		setEditingSupport();
	}

	/**
	 * 设置LabelProvider
	 */
	private void setLabelProvider() {
		// Null when the layout has no "scheme.name" column, in which case setEditingSupport
		// attaches nothing.
		fileNameColumn = this.columnGenerator
				.getColumnViewers().get("scheme.name");

		// The layout must contain a "mark" column, as this viewer is used without a null check.
		GridViewerColumn markColumn = this.columnGenerator
				.getColumnViewers().get("mark");
		markColumn.setLabelProvider(new DefaultColumnLabelProvider("mark",
				this.columnGenerator.getDataViewers()) {
			@Override
			public Color getForeground(Object element) {
				ReportSchemeWrapper wrapper = (ReportSchemeWrapper) element;
				// A non-empty mark draws the cell red; a null or empty mark keeps the default
				// colour.
				if (!StringUtil.isStringEmptyOrNull(wrapper.getMark())) {
					return ResourceManager.getColor(new RGB(255, 0, 0));
				}

				return super.getForeground(element);
			}
		});
	}

	/**
	 * 设置编辑
	 */
	private void setEditingSupport() {
		if (fileNameColumn == null) {
			return;
		}

		fileNameColumn
				.setEditingSupport(new DefaultEditingSupport(
						gridTreeViewer, "scheme.name",
						this.columnGenerator.getDataViewers()) {
					@Override
					public void setValue(Object element, Object value) {
						ReportSchemeWrapper wrapper = (ReportSchemeWrapper) element;
						String toSetValue = (String) value;

						// A name rejected by FileUtil.checkFileNameLegality only produces a
						// message, leaving both the stored name and the mark unchanged.
						if (FileUtil.checkFileNameLegality(toSetValue)) {
							renameSchemeFile(wrapper, toSetValue);
						} else {
							DialogAssistant.openInfomation("输入的方案名不能含有 \\/:*?\"<>|");
						}

						// Refreshes in both branches so the cell shows the stored name and the
						// mark colour that goes with it.
						gridTreeViewer.refresh();
					}

					@Override
					public boolean canEdit(Object element) {
						return true;
					}
				});
	}

	/**
	 * 创建底部部件
	 */
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(3, false));
		HButton selectBtn = new HButton(comp, SWT.NONE);
		selectBtn.setText("全选");
		selectBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSelect(true);
			}
		});
		HButton unselectBtn = new HButton(comp, SWT.NONE);
		unselectBtn.setText("全不选");
		unselectBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				batchSelect(false);
			}
		});
		HLabel label = new HLabel(comp, SWT.NONE);
		label.setText("勾选要执行导入的报表方案 (默认覆盖冲突的)!");
		return comp;
	}

	/**
	 * 创建顶部部件
	 * 
	 * @return 顶部部件
	 */
	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	public void setDataViewer() {
		this.columnGenerator.registDataViewer(ReportSchemeWrapper.class,
				new EasyDataViewer());
	}

	/**
	 * Does nothing before the viewer exists; it changes only check states, never the row data or
	 * marks.
	 */
	public void batchSelect(boolean tag) {
		if (gridTreeViewer == null) {
			return;
		}

		for (GridItem gridItem : gridTreeViewer.getGrid().getItems()) {
			if (gridItem != null) {
				gridItem.setChecked(tag);
			}
		}
	}

	@Override
	public void setInput(Object data) {
		// Input that is not a List is ignored, leaving the grid and schemeFiles as they were.
		if (data instanceof List) {
			super.setInput(data);
			schemeFiles = (List<ReportSchemeWrapper>) data;
			// Every row starts checked, so conflicting schemes are imported and overwrite by
			// default, as the bottom label states.
			batchSelect(true);
		}
	}

	private void renameSchemeFile(ReportSchemeWrapper item, String newName) {
		boolean isConflict = false;
		// 检查重名
		List<ReportSchemeWrapper> compareList = new ArrayList<ReportSchemeWrapper>(
				schemeFiles);
		compareList.remove(item);
		for (ReportSchemeWrapper wrapper : compareList) {
			// Comparison ignores case: with rows "Sales" and "Cost", renaming "Cost" to "sales"
			// sets the conflict mark.
			if (wrapper.getSchemeName().equalsIgnoreCase(newName)) {
				item.setMark(CONFLICT_MARK);
				isConflict = true;
				break;
			}
		}

		if (!isConflict) {
			// Only runs when no other row clashes; the ".mrs" suffix is appended, so "Sales" is
			// looked up as "Sales.mrs" among user schemes.
			boolean schemeNameExist = ReportSchemeUtil.isSchemeNameExist(newName + ".mrs",
					"用户方案");
			if (schemeNameExist) {
				item.setMark(CONFLICT_MARK);
				isConflict = true;
			}
		}

		// 设置名称
		item.getScheme().setName(newName);

		if (!isConflict) {
			// A name that is free of every clash clears any earlier mark.
			item.setMark("");
		}
	}
	
	public List<ReportSchemeItem> getSelections(){
		List<ReportSchemeItem> schemes = new ArrayList<ReportSchemeItem>();
		// Every row's data is cast to ReportSchemeWrapper; unchecked rows are skipped and the
		// result follows grid order.
		GridItem[] items = grid.getItems();
		for (GridItem item : items) {
			if (item.getChecked()) {
				schemes.add(((ReportSchemeWrapper)item.getData()).getScheme());
			}
		}
		return schemes;
	}
}
