/*
 * Shows a picker for brand price files. At construction it lists the .ppj files in the brand file
 * folder, with the extension removed, and loads the city area options. The dialog area pairs an
 * area tree with a one-column grid of file names. Selecting a tree node or running a search
 * filters the names by an area prefix taken from the tree and by a typed substring, then refills
 * the grid. Confirming, by the OK button or a double-click on a row, stores the chosen row text
 * for getSelectedBrandFile, and the last area and city picked in the tree stay readable through
 * getSearchArea and getSearchCity.
 */
package com.drametia.atom.shell.project.brand;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.shell.project.monfile.composite.AreaContentProvider;
import com.drametia.atom.shell.project.monfile.composite.AreaLabelProvider;
import com.drametia.atom.shell.project.monfile.composite.LauncherUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.column.ColumnHeaderRenderer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SelectBrandFileDialog extends CommonDialog {
	/**
	 * Empty until okPressed stores a row's text; reloadBrandFiles sets it back to empty.
	 */
	private String selectedBrandFile = "";
	private TreeViewer areaTreeViewer;
	/**
	 * File names with the .ppj ending removed; each collectBrandFiles call replaces this list, and
	 * filter reads it.
	 */
	private List<String> brandFiles;
	private Grid brandGrid;
	private Text searchKeyText;
	/**
	 * Area options from the system option list with a "全部" option inserted at index 0; used both
	 * as the tree input and as the first element of the initial tree path.
	 */
	private List<Option> areas;
	/**
	 * Start from the constructor arguments and are later overwritten by the tree listener; they
	 * preset the tree selection but take no part in filtering, which reads the tree directly.
	 */
	private String searchArea;
	private String searchCity;

	/**
	 * Files and areas are loaded here, before createDialogArea, because the tree input and the
	 * filter both read them.
	 */
	public SelectBrandFileDialog(Shell parentShell, String area, String city) {
		super(parentShell);
		this.searchArea = area;
		this.searchCity = city;
		collectBrandFiles();
		readAreas();
	}

	/**
	 * Builds a path from the first areas entry down to the option named searchArea and its item
	 * named searchCity, dropping segments that do not match. For example, an unknown area gives a
	 * path of just the first entry. Setting the viewer selection notifies the selection listener,
	 * which runs resetConditions and so fills the grid for the first time.
	 */
	private void setAreaTreeSelect() {
		if (areaTreeViewer == null)
			return;
		Option dqOp = getAreaOptionByName(searchArea);
		OptionItem sxOPI = getAreaOptionByName(dqOp, searchCity);
		List<Object> selectObj = new ArrayList();
		selectObj.add(areas.get(0));
		if (dqOp != null)
			selectObj.add(dqOp);
		if (sxOPI != null) {
			selectObj.add(sxOPI);
		}
		TreeSelection treeSelection = new TreeSelection(new TreePath(selectObj.toArray(new Object[0])));
		this.areaTreeViewer.setSelection(treeSelection);
	}

	/**
	 * Exact name match against every entry in areas; returns null for an empty or null name or
	 * when nothing matches.
	 */
	private Option getAreaOptionByName(String name) {
		if (StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		for (Option op : areas) {
			if (name.equals(op.getName())) {
				return op;
			}
		}
		return null;
	}

	/**
	 * Looks only among the items of the given option, so a null option, as when the area was not
	 * found, also yields null.
	 */
	private OptionItem getAreaOptionByName(Option op, String name) {
		if (op == null) {
			return null;
		}
		if (StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		for (OptionItem opi : op.getOptionItemList()) {
			if (name.equals(opi.getName())) {
				return opi;
			}
		}
		return null;
	}

	/**
	 * The added "全部" entry stands for no area restriction; getArea and the tree listener both map
	 * it to an empty string.
	 */
	private void readAreas() {
		areas = SystemOption.getOptionList("工程信息").getOptionListByType("city");

		Option option = new Option("全部");
		areas.add(0, option);
	}

	/**
	 * Keeps only regular files whose trimmed name ends with .ppj in any letter case and strips
	 * those four characters, so "Foo.PPJ" becomes "Foo". A missing folder leaves the list empty.
	 */
	private void collectBrandFiles() {
		brandFiles = new ArrayList();
		String brandFilePath = SystemPathInfo.getBrandFilePath();
		File folder = new File(brandFilePath);
		if (!folder.exists())
			return;
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				String name = file.getName().trim();
				if (name.toLowerCase().endsWith(".ppj"))
					this.brandFiles.add(name.substring(0, name.length() - ".ppj".length()));
			}
		}
	}

	/**
	 * Search controls are created first so that searchKeyText exists when the tree selection set
	 * at the end triggers resetConditions. The sash gives the tree two ninths of the width and the
	 * grid seven.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		createSearchPart(container);
		HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.LEFT | SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		createAreaPart(sashForm);
		createDataPart(sashForm);

		sashForm.setWeights(new int[] { 2, 7 });

		this.searchKeyText.setFocus();

		setAreaTreeSelect();

		return container;
	}

	/**
	 * expandToLevel(2) opens the first two levels of whatever structure AreaContentProvider builds
	 * from the area list.
	 */
	private void createAreaPart(Composite container) {
		this.areaTreeViewer = new TreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		this.areaTreeViewer.setLabelProvider(new AreaLabelProvider());
		this.areaTreeViewer.setContentProvider(new AreaContentProvider());

		Tree tree = this.areaTreeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.areaTreeViewer.setInput(this.areas);

		this.areaTreeViewer.expandToLevel(2);

		this.areaTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Re-filters the grid from the new tree selection first, then records the chosen
			// names. A top-level option sets the area, and "全部" clears both names. A child item
			// takes the area from its parent's option and the city from itself. An empty selection
			// clears both names.
			public void selectionChanged(SelectionChangedEvent event) {
				SelectBrandFileDialog.this.resetConditions();

				TreeItem[] items = SelectBrandFileDialog.this.areaTreeViewer.getTree().getSelection();
				if (!CollectionUtil.isEmpty(items)) {
					TreeItem treeItem = items[0];
					Object object = treeItem.getData();
					if ((object instanceof Option)) {
						SelectBrandFileDialog.this.searchArea = ((Option) object).getName();
						if ("全部".equals(SelectBrandFileDialog.this.searchArea)) {
							SelectBrandFileDialog.this.searchArea = "";
							SelectBrandFileDialog.this.searchCity = "";
						}
					} else if ((object instanceof OptionItem)) {
						// The cast requires the parent row of a child item to hold an Option.
						TreeItem item = treeItem.getParentItem();
						Option option = (Option) item.getData();

						SelectBrandFileDialog.this.searchArea = option.getName();

						SelectBrandFileDialog.this.searchCity = ((OptionItem) object).getName();
					}
				} else {
					SelectBrandFileDialog.this.searchArea = "";
					SelectBrandFileDialog.this.searchCity = "";
				}
			}
		});
	}

	/**
	 * Hold the last area and city chosen in the tree, so callers can read them after the dialog
	 * closes.
	 */
	public String getSearchArea() {
		return this.searchArea;
	}

	public String getSearchCity() {
		return this.searchCity;
	}

	/**
	 * Rows are filled later by showBrandFiles; a double-click goes through selectBrandFiles to the
	 * same checks as the OK button.
	 */
	private void createDataPart(Composite container) {
		this.brandGrid = new Grid(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.brandGrid.setLineColor(ResourceManager.getColor(192, 192, 192));
		this.brandGrid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());
		this.brandGrid.setFont(ThemeManager.getGridUIProvider().getGridFont());

		GridColumn column = new GridColumn(this.brandGrid, SWT.NONE);
		column.setHeaderRenderer(new ColumnHeaderRenderer());
		column.setText("品牌价名称");
		column.setWidth(590);
		this.brandGrid.setToolTipText("供选择的品牌价文件列表\n可以双击选择");
		this.brandGrid.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				SelectBrandFileDialog.this.selectBrandFiles();
			}
		});
		this.brandGrid.setHeaderVisible(true);
		this.brandGrid.setLinesVisible(true);
		this.brandGrid.setRowHeaderVisible(true);
		this.brandGrid.setCellSelectionEnabled(false);
	}

	/**
	 * Ignores double-clicks that leave no row selected, so okPressed's info message is not shown
	 * for them.
	 */
	private void selectBrandFiles() {
		if (this.brandGrid.getSelectionCount() < 1) {
			return;
		}
		okPressed();
	}

	/**
	 * Five-column row holding a label, a stretching text field, and search, reset and refresh
	 * buttons.
	 */
	private void createSearchPart(Composite container) {
		Group group = new HGroup(container, SWT.NONE);
		group.setLayout(new GridLayout(5, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label containLabel = new HLabel(group, SWT.NONE);
		containLabel.setText("包含文字");

		this.searchKeyText = new HText(group, SWT.BORDER);
		this.searchKeyText.setToolTipText("按回车键进行查询");
		this.searchKeyText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.searchKeyText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// '\r' is the Enter key, so pressing Enter in the field runs the same search as
				// the button.
				if (e.character == '\r')
					SelectBrandFileDialog.this.search();
			}
		});
		WidgetFactory.createButton(group, "查 询", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SelectBrandFileDialog.this.search();
			}
		});
		WidgetFactory.createButton(group, "重 置", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SelectBrandFileDialog.this.resetConditions();
			}
		});
		WidgetFactory.createButton(group, "刷 新", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SelectBrandFileDialog.this.reloadBrandFiles();
			}
		});
	}

	/**
	 * Filters by the tree's current area prefix and the typed text.
	 */
	private void search() {
		filter(getArea(), this.searchKeyText.getText());
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确 定(&S)", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "取 消(&C)", false);
	}

	/**
	 * Clears only the typed text and keeps the tree selection, so the grid shows every file under
	 * the current area.
	 */
	private void resetConditions() {
		this.searchKeyText.setText("");
		filter(getArea(), this.searchKeyText.getText());
	}

	/**
	 * Rescans the folder so files added since the dialog opened appear, then re-applies the
	 * current filters.
	 */
	private void reloadBrandFiles() {
		collectBrandFiles();
		this.selectedBrandFile = "";
		filter(getArea(), this.searchKeyText.getText());
	}

	/**
	 * Derives the name prefix used for filtering from the selected tree node. It is empty for no
	 * selection or the "全部" node, and the option name for a top-level option. For a child item it
	 * is the parent option name followed by the item name, so area "A" and city "B" give "AB". For
	 * any other data the row's displayed text is used.
	 */
	private String getArea() {
		Tree tree = this.areaTreeViewer.getTree();
		int count = tree.getSelectionCount();
		if (count < 1) {
			return "";
		}

		TreeItem treeItem = tree.getSelection()[0];
		String area = treeItem.getText();
		if ("全部".equals(area)) {
			return "";
		}

		Object object = treeItem.getData();
		if ((object instanceof Option)) {
			area = ((Option) object).getName();
		} else if ((object instanceof OptionItem)) {
			TreeItem item = treeItem.getParentItem();
			Option option = (Option) item.getData();

			area = option.getName() + ((OptionItem) object).getName();
		}
		return area;
	}

	/**
	 * Lays out a two-column bar: the download button grows on the left, and OK/Cancel sit at the
	 * right end.
	 */
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginWidth = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createLeftBootom(composite);

		Composite cmpButton = new Composite(composite, SWT.NONE);
		cmpButton.setFont(parent.getFont());
		GridLayout glCmpButton = new GridLayout();
		cmpButton.setLayout(glCmpButton);
		cmpButton.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));

		createButtonsForButtonBar(cmpButton);

		// JFace's createButton raises numColumns by one per button, so the default 1 plus two
		// buttons gives 3; subtracting one leaves one column per button.
		glCmpButton.numColumns -= 1;

		return composite;
	}

	/**
	 * Opens the launcher function "monfileDownload" from this dialog's shell. Nothing here rescans
	 * the file list afterwards, so downloaded files appear only after the refresh button.
	 */
	private void createLeftBootom(Composite composite) {
		Composite cmpDownload = new Composite(composite, SWT.NONE);
		GridLayout glCmpFileInfo = new GridLayout();
		cmpDownload.setLayout(glCmpFileInfo);
		cmpDownload.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
		Button button = new Button(cmpDownload, SWT.NONE);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.setText("下载品牌价");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				LauncherUtil.showLauncherFunc(SelectBrandFileDialog.this.getShell(), "monfileDownload");
			}
		});
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择品牌价");
	}

	/**
	 * Fixed start size of 800 by 600 regardless of content.
	 */
	protected Point getInitialSize() {
		return new Point(800, 600);
	}

	/**
	 * Empties the grid by deselecting and disposing every row before adding new ones, so an empty
	 * list leaves the grid blank. Each new row gets the uneditable-control background in its only
	 * column.
	 */
	private void showBrandFiles(List<String> files) {
		this.brandGrid.deselectAll();
		for (GridItem gridItem : this.brandGrid.getItems()) {
			gridItem.dispose();
		}
		if (CollectionUtil.isEmpty(files)) {
			return;
		}
		for (String file : files) {
			GridItem item = new GridItem(this.brandGrid, SWT.NONE);
			item.setBackground(0, ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);
			item.setText(file);
		}
	}

	/**
	 * A file passes when its name starts with area and contains the trimmed key, and empty strings
	 * match everything, so area "" with key "" lists all files. For example, area "AB" with key
	 * "x" keeps "ABx1" but drops "Cx" and "AB1".
	 */
	private void filter(String area, String key) {
		String searchKey = key.trim();
		List<String> result = new ArrayList();
		for (String brandFile : this.brandFiles)
			if ((brandFile.startsWith(area)) && (brandFile.contains(searchKey))) {
				result.add(brandFile);
			}
		showBrandFiles(result);
	}

	/**
	 * Takes the text of the first selected row; with nothing selected it shows an info message and
	 * keeps the dialog open.
	 */
	protected void okPressed() {
		if (this.brandGrid.getSelectionCount() < 1) {
			DialogAssistant.openInfomation("请先选择一个文件");
			return;
		}

		GridItem[] selection = this.brandGrid.getSelection();
		this.selectedBrandFile = selection[0].getText();

		super.okPressed();
	}

	public String getSelectedBrandFile() {
		return this.selectedBrandFile;
	}
}
