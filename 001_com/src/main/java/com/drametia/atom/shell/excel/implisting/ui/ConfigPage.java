/*
 * Lets the user pick one or more .xls files, or takes them from the three-argument constructor,
 * and reads each into a SheetSetting row whose children are one UnitProjectSetting per worksheet.
 * Selected paths go through transArrayToList and checkFileExists, then changeUIByExcelContent
 * reads every workbook in a progress run and feeds the shared settings list to the tree grid.
 * There the user picks a type per worksheet in a combo box. The footer counts files that still
 * have no typed sheet. On Next, getNextPage copies only the typed worksheets and the two import
 * options into the shared ImportConfig.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConfigPage extends WizardPage {

	/**
	 * Items of the type combo box. getValue and setValue convert between the stored type string
	 * and an index into this array, and the "" that genSetting assigns matches entry 0.
	 */
	private String[] types = new String[]{"", "土建", "安装", "市政", "修缮", "园林"};

	private GridTreeViewer gridTreeViewer;
	private Group group;

	private Text text;
	private Button autoSetSubCodeButton;

	private Grid grid;
	private ImportConfig config;
	private String folder;
	/**
	 * folder and fileNames are set only by the three-argument constructor. changeUIByExcelContent
	 * clears them after a load, so the preloaded files are read once and not again on later
	 * showings.
	 */
	private String[] fileNames;

	/**
	 * Holds one SheetSetting per chosen file, in selection order. It is cleared on each new load
	 * and is read by the footer, collectSettings and getNextPage.
	 */
	private List<SheetSetting> settings =  new ArrayList<SheetSetting>();

	public ConfigPage(ImportConfig config) {
		super("config");
		this.setTitle("导入Excel");
		this.config = config;
	}
	/**
	 * 如果从外部携带了folder和fileNames进入,则页面显示时直接显示配置信息
	 * @param config
	 * @param folder
	 * @param fileNames
	 */
	public ConfigPage(ImportConfig config, String folder, String[] fileNames) {
		this(config);
		this.folder = folder;
		this.fileNames = fileNames;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Runs on every showing. It does nothing once folder and fileNames have been cleared by a
		// completed load.
		if(visible) {
			showFileOnStartup();
		}
	}

	@Override
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		FormLayout formLayout = new FormLayout();
		container.setLayout(formLayout);
		setControl(container);

		group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(5, false));
		group.setText("Excel设置");
		FormData formData = new FormData();
		formData.right = new FormAttachment(100, -10);
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 10);
		group.setLayoutData(formData);

		Label label = new Label(group, SWT.NONE);
		label.setText("Excel");

		Button button = new Button(group, SWT.NONE);
		button.setText("选择文件…");

		// These blank labels fill the remaining three of the five grid columns, so the settings
		// controls start on a second row.
		Label label_3 = new Label(group, SWT.NONE);
		Label label_4 = new Label(group, SWT.NONE);
		label_4.setText("                 ");
		Label label_1 = new Label(group, SWT.NONE);
		Label label_2 = new Label(group, SWT.NONE);
		label_2.setText("导入设置");

		autoSetSubCodeButton = new Button(group, SWT.CHECK);
		autoSetSubCodeButton.setText("自动生成清单顺序码");

		Label label_5 = new Label(group, SWT.NONE);
		label_5.setText("去掉定额编号中标志");

		text = new Text(group, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_text.minimumWidth = 80;
		text.setLayoutData(gd_text);
		// getNextPage passes this comma-separated default, or whatever the user types, to
		// escapeStr.
		text.setText("T,H,S,换");

		Label label_6 = new Label(group, SWT.NONE);
		label_6.setText("及之后的字符");

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT.MULTI allows several files. getFileNames returns bare names relative to
				// getFilterPath, which is why the two are joined afterwards.
				FileDialog dialog = new FileDialog(ConfigPage.this.getShell(), SWT.MULTI);
				dialog.setText("导入工程量清单Excel文件");
				String[] filterExt = { "*.xls" };
				dialog.setFilterExtensions(filterExt);
				String[] filterNames = new String[] { "Microsoft Excel 工作薄(*.xls)" };
				dialog.setFilterNames(filterNames);
				dialog.open();
				String[] fileNames = dialog.getFileNames();
				String folder = dialog.getFilterPath();

				// A cancelled dialog gives an empty array, so the current grid is left untouched.
				if(fileNames == null || fileNames.length < 1) {
					return; //未选择文件
				}
				List<String> fullFileNames = transArrayToList(folder, fileNames);

				String notExistFiles = checkFileExists(fullFileNames);
				// checkFileExists strips missing entries from the list, so the list is empty when
				// every file is gone. Any missing file blocks the whole selection, and each & in a
				// path is doubled, the SWT way to show a literal ampersand.
				if (!"".equals(notExistFiles) || fullFileNames.isEmpty()) {
					DialogAssistant.openInfomation(String.format(
							"%s不存在或不是文件,无法导入", notExistFiles).replace("&", "&&"));
				} else {
					changeUIByExcelContent(fullFileNames);
				}
			}
		});

		createGridTreeViewer(container);

		Label lblField = new Label(container, SWT.NONE);
		FormData fd_lblField = new FormData();
		fd_lblField.width = 252;
		fd_lblField.bottom = new FormAttachment(grid, -6);
		fd_lblField.top = new FormAttachment(group, 6);
		fd_lblField.left = new FormAttachment(0, 10);
		fd_lblField.right = new FormAttachment(100, -10);
		lblField.setLayoutData(fd_lblField);
		lblField.setText("页签名做为单位工程名称，设置了类型的页签将被导入。");

		ColorUtils.setControlBackground(container);
		lblField.setForeground(ResourceManager.getColor(0, 0, 255));
	}

    /**
     * 将文件名数组和路径组装保存到集合中
     * @param folder 文件路径
     * @param fileNames  文件名
     * @return 文件全路径列表
     */
    private List<String> transArrayToList(String folder, String[] fileNames) {
        //组装好所有的文件
        List<String> fullFileNames = new ArrayList<String>();
        for(String fileName : fileNames) {
            // Joins with the platform separator, so on Windows folder C:\data and name a.xls give
            // C:\data\a.xls.
            fullFileNames.add(new File(folder, fileName).getPath());
        }
        return fullFileNames;
    }
    /**
     * 判断文件名是否有效
     * @param names  文件列表
     * @return  无效文件名拼接字符串(用换行分割)
     */
    private String checkFileExists(List<String> names) {
        // The result holds each bad path followed by a newline, and is "" when all exist. The
        // passed list is also shrunk in place.
        StringBuilder strBuilder = new StringBuilder();

        Iterator<String> fullFileNameIter = names.iterator();
        while(fullFileNameIter.hasNext()) {
            String fullFileName = fullFileNameIter.next();
            File file = new File(fullFileName);
            if(!file.isFile() || !file.exists()) {
                strBuilder.append(fullFileName).append("\n");
                // Removing through the iterator avoids a ConcurrentModificationException from the
                // enhanced loop.
                fullFileNameIter.remove();  //从迭代器中删除不存在的文件名
            }
        }
        return strBuilder.toString();
    }

    /**
     * 文件路径和文件名通过构造函数传递导本类时,在本页显示出该类相应的信息
     */
    private void showFileOnStartup() {
        if(folder == null || fileNames == null || fileNames.length <= 0) {
            return; //未携带folder和fileNames
        }
        // Defers the load until setVisible has returned, so the page is on screen before the
        // progress run or an error dialog appears.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                List<String> fullFileNames = transArrayToList(folder, fileNames);
                String notExistFiles = checkFileExists(fullFileNames);
                if (!"".equals(notExistFiles) || fullFileNames.isEmpty()) {
                    DialogAssistant.openInfomation(String.format(
                            "%s不存在或不是文件,无法导入", notExistFiles).replace("&", "&&"));
                } else {
                    changeUIByExcelContent(fullFileNames);
                }
            }
        });
    }

	private void createGridTreeViewer(Composite container) {

		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid = gridTreeViewer.getGrid();
		FormData fd_grid = new FormData();
		// The 29-pixel gap leaves room for lblField, which is attached between the group and the
		// grid.
		fd_grid.top = new FormAttachment(group, 29);
		fd_grid.bottom = new FormAttachment(100, 0);
		fd_grid.left = new FormAttachment(0, 10);
		fd_grid.right = new FormAttachment(100, -10);
		grid.setLayoutData(fd_grid);


		grid.setCellSelectionEnabled(true);
		grid.setHeaderVisible(true);
		grid.setRowHeaderVisible(true);

		// 注册事件
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		GridTreeViewerCustomEventUtil.registTreeEventSupport(gridTreeViewer);

		ColumnPropertyPersistent persistent = new ColumnPropertyPersistent();
		// Column layout comes from this scheme file, and the "type" column fetched below must be
		// defined in it.
		GridProperty gridProperty = persistent
				.readScheme("configPageGridScheme.xml");

		ColumnGenerator columnGen = new ColumnGenerator(gridTreeViewer,
				gridProperty);
		gridTreeViewer.setContentProvider(new SheetContentProvider());

		// Root rows are SheetSetting (one per file) and child rows are UnitProjectSetting (one per
		// worksheet).
		columnGen.registDataViewer(SheetSetting.class, new SheetDataViewer());
		columnGen.registDataViewer(UnitProjectSetting.class,
				new EasyDataViewer());

		columnGen.generateColumns();

		final GridViewerColumn typeColumn = columnGen
				.getColumnViewers().get("type");
		DefaultEditingSupport support = new DefaultEditingSupport(
				gridTreeViewer, "type", columnGen.getDataViewers()) {

			private ComboBoxCellEditorEx editor;

			@Override
			public CellEditor getCellEditor(Object element) {
				// Created lazily once and registered with the viewer, then reused for every row.
				if (editor == null) {
					editor = new ComboBoxCellEditorEx(grid, types);
					gridTreeViewer.addNewCellEditor(editor);
				}
				return editor;
			}

			@Override
			public boolean canEdit(Object element) {
				// Files that failed to load cannot be edited. Worksheet rows always can.
				if (element instanceof SheetSetting) {
					return !((SheetSetting) element).isFail();
				}
				return true;
			}

			@Override
			public Object getValue(Object element) {
				// If the stored type equals types[2], the method returns 2. A value not in the
				// array gives -1.
				String typeValue = String.valueOf(super.getValue(element));
				for (int i = 0; i < editor.getItems().length; i++) {
					if (typeValue != null && typeValue.equals(editor.getItems()[i])) {
						return i;
					}
				}
				return -1;
			}

			@Override
			public void setValue(Object element, Object value) {
				if (value instanceof Integer) {
					Integer index = (Integer) value;
					// An index of -1 or an out-of-range index leaves the stored type unchanged.
					// Otherwise the item string itself is stored.
					if (index < 0 || index >= editor.getItems().length) {
						return;
					}
					super.setValue(element, editor.getItems()[index]);
				}
			}
		};
		typeColumn.setEditingSupport(support);

		buildFooter(grid);
	}

	private void buildFooter(Grid grid) {
		grid.setFooterVisible(true);
		GridColumn firstColumn = grid.getColumn(0);
		firstColumn.setFooterRenderer(new ColumnFooterRender(
				new IColumnFooterProvider() {

					public String getColumnFooterText() {
						String tipText = "还有%d个文件尚未选择导入页签";
						int omit = 0;
						if (settings != null) {
							for (SheetSetting sheetSetting : settings) {
								// Counts files that loaded, have worksheets and have no typed
								// worksheet. With three files, one failed and one typed, the
								// footer shows 1.
								if (!sheetSetting.isFail() && sheetSetting.hasChildern() && !isSheetConfig(sheetSetting)) {
									omit++;
								}
							}
						}
						return String.format(tipText, omit);
					}

					public int getFooterAlignment() {
						return SWT.CENTER;
					}
				}));
	}

    /**
     * 读取Excel内容并刷新页面显示
     * @param names   要读取的文件路径
     */
	private void changeUIByExcelContent(final List<String> names) {
		// Clearing first makes a new selection replace the previous rows instead of appending to
		// them.
		settings.clear();
		try {
			// fork=true runs the reads off the UI thread and cancelable=false hides cancel. run
			// returns only after all files are read, so setInput below sees the full list.
			this.getContainer().run(true, false, new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("读取Excel内容中…", IProgressMonitor.UNKNOWN);
					for(String fileName : names) {
						readWorkbooks(fileName);
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		gridTreeViewer.setInput(settings);
		gridTreeViewer.expandAll();

		// Clearing these stops showFileOnStartup from reloading the preloaded files on later
		// showings.
		folder = null;
		fileNames = null;
	}

    /**
     * 让用户进入下一页时的校验
     * @return 下一页面对象
     */
	@Override
	public IWizardPage getNextPage() {
		//校验Excel是否配置
		if(settings.isEmpty()){
			DialogAssistant.openInfomation("请选择要导入的Excel文件");
			return null;
		}

		// This local shadows the field and holds only worksheets that have a type.
		List<UnitProjectSetting> settings = collectSettings();
		if (settings.isEmpty()) {
			DialogAssistant.openInfomation("请设置页签对应的单位工程类型");
			return null;
		}
		// The options are written before advancing, so the next page sees the final settings and
		// flags.
		this.config.setSettings(settings);
		this.config.getConfig().autoSetSubCode(
				autoSetSubCodeButton.getSelection()).escapeStr(text.getText());
		return super.getNextPage();
	}

	@Override
	public boolean canFlipToNextPage() {
		// Returning true without calling getNextPage keeps its validation dialogs from popping up
		// during button updates. The checks run only when Next is pressed.
		return true;
	}

    /**
     * 收集用户选择的单位工程配置信息,
     * @return  单位工程列表
     */
	private List<UnitProjectSetting> collectSettings(){
		List<UnitProjectSetting> unitProjectSettings = new ArrayList<UnitProjectSetting>();
		for(SheetSetting sheet : settings) {
			if(!sheet.hasChildern()){
				continue;
			}
			for(UnitProjectSetting setting : sheet.getUnitProjectSettings()) {
				if(setting.hasType()){
					unitProjectSettings.add(setting);

					//将工作簿关联到单位工程上
					setting.setBook(sheet.getBook());
				}
			}
		}
		return unitProjectSettings;
	}
	/**
	 * 生成与工作簿中页签对应的单位工程列表
	 * @param workbook
	 * @return
	 */
	private List<UnitProjectSetting> genSetting(Workbook workbook) {
		if(workbook == null) {
			// The empty list is immutable, and readWorkbooks only stores it.
			return Collections.emptyList();
		}
		String[] sheetNames = HSSFUtil.getSheetNamesInWorkbook(workbook);
		List<UnitProjectSetting> settings = new ArrayList<UnitProjectSetting>(workbook.getNumberOfSheets());
		for (String sheetName : sheetNames) {
			UnitProjectSetting unitProjectSetting = new UnitProjectSetting();
			unitProjectSetting.setName(sheetName);
			unitProjectSetting.setType("");
			settings.add(unitProjectSetting);
		}
		return settings;
	}
	/**
	 * 生成单位工程
	 * @param fileName
	 */
	private void readWorkbooks(String fileName) {
		SheetSetting sheetSetting = new SheetSetting();
		// The row is added before reading, so a file that throws still appears, marked failed,
		// with the exception text.
		settings.add(sheetSetting);
		File file = new File(fileName);
		sheetSetting.setName(file.getName());

		try {
			Workbook workbook = HSSFUtil.getWorkbook(fileName);
			// A null workbook leaves the row with no children and not failed, so the footer and
			// collectSettings skip it.
			if(workbook != null) {
				sheetSetting.setUnitProjectSettings(this.genSetting(workbook));
				sheetSetting.setBook(workbook);
			}
		} catch (IOException e) {
			markFail(sheetSetting, e);
		} catch (IllegalArgumentException e) {
			markFail(sheetSetting, e);
		} catch (Exception e) {
			markFail(sheetSetting, e);
		}
	}
	/**
	 * 将Excel标志为失败
	 * @param sheetSetting
	 * @param e
	 */
	private void markFail(SheetSetting sheetSetting, Exception e) {
		sheetSetting.setFail(true);
		sheetSetting.setInformation(HSSFUtil.getExceptionInfo(e));
	}
	/**
	 * 判断该SheetSetting下的Excel是否已设置
	 * @param sheetSetting
	 * @return
	 */
	private boolean isSheetConfig(SheetSetting sheetSetting) {

		boolean hasTypeSetting = false;
		List<UnitProjectSetting> unitProjectSettings = sheetSetting.getUnitProjectSettings();
		// Stops at the first typed worksheet, so one typed sheet is enough for the file to count
		// as configured.
		for (UnitProjectSetting unitProjectSetting : unitProjectSettings) {
			if(unitProjectSetting.hasType()){
				hasTypeSetting = true;
				break;
			}
		}
		return hasTypeSetting;
	}
}
