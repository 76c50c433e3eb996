/*
 * Builds the material price inquiry screen: read-only fields describing one material above a paged
 * grid of supplier quotes. The constructor lays out the detail area and the table first, then
 * creates MaterialPriceQueryCtrl, whose constructor fetches these widgets through the getters.
 * initData then fills the fields and loads page 1, and the page bar's listeners ask the controller
 * for other pages. A double-click or Enter in the grid calls the controller's doingSelect, which
 * stores the chosen quote through setSeletedMatePriceDataModel and closes the dialog registered
 * with setMotherDialog.
 */
package com.drametia.atom.shell.project.material.price;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.FormatDateDataViewer;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MaterialPriceQueryComposite extends Composite {
	/**
	 * Name of the column layout scheme that ColumnPropertyPersistent reads to build the grid's
	 * columns.
	 */
	private String LAYOUT_FILE = "materialVendorScheme.xml";
	private Content content;
	private GrpListingComposite grpComposite;
	private Text txtNumber;
	private Text txtName;
	private Combo unitCombo;
	private Text txtSpec;
	private Text txtPrice;
	private Combo rcjTypeCombo;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	private ColumnGenerator columnGenerator;
	private MaterialPriceQueryCtrl ctrl;
	private PageBarComposite reportPeriodPageBar;
	/**
	 * Quote chosen in the grid, written by the controller's doingSelect and read back by the
	 * owning dialog.
	 */
	private MatePriceDataModel seletedMatePriceDataModel;
	/**
	 * Dialog closed after a pick; while it is null a pick only stores the quote.
	 */
	private CommonDialog motherDialog;

	public MaterialPriceQueryComposite(Composite parent, int style, Content content, GrpListingComposite grpComposite) {
		super(parent, style);
		this.content = content;
		this.grpComposite = grpComposite;
		this.setLayout(new GridLayout());
		createMaterialDetailArea(this);
		createPriceTable(this);
		// Must come after both create calls, because the controller's constructor copies the
		// widget fields and would otherwise get nulls.
		ctrl = new MaterialPriceQueryCtrl(this);
		ctrl.initData();
		addListener();
	}

	private void addListener() {
		grid.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				ctrl.doingSelect();
			}
		});
		KeyAdapter keyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Enter picks a row; other keys keep their normal grid behaviour.
				if (e.character == SWT.CR) {
					ctrl.doingSelect();
				}
			}

		};
		grid.addKeyListener(keyAdapter);
		// Each handler asks the controller for a page number, and the controller then updates the
		// bar from the service's reply. For example, on page 3 "next" requests page 4 and
		// "previous" requests page 2.
		this.reportPeriodPageBar.addPageSelectionListener(new IPageSelectionListener() {
			@Override
			public void firstPageSelection(PageBarComposite pageBarComposite) {
				// Reloads page 1 even when it is already shown.
				ctrl.queryMarketPrice(1);
			}

			@Override
			public void previousPageSelection(PageBarComposite pageBarComposite) {
				ctrl.queryMarketPrice(pageBarComposite.getCurrentPage() - 1);
			}

			@Override
			public void nextPageSelection(PageBarComposite pageBarComposite) {
				ctrl.queryMarketPrice(pageBarComposite.getCurrentPage() + 1);
			}

			@Override
			public void lastPageSelection(PageBarComposite pageBarComposite) {
				int totalPage = pageBarComposite.getTotalPage();
				// Skips the query when the last page is already shown, so the same page is not
				// fetched again.
				if (totalPage != pageBarComposite.getCurrentPage()) {
					ctrl.queryMarketPrice(totalPage);
				}
			}

			@Override
			public void gotoPageSelection(PageBarComposite pageBarComposite) {
				int toPage = pageBarComposite.getGotoPage();
				// Skips the query when the requested page is the one already shown.
				if (toPage != pageBarComposite.getCurrentPage()) {
					ctrl.queryMarketPrice(toPage);
				}
			}

			@Override
			public void rowCountSelection(PageBarComposite pageBarComposite) {
				// A new rows-per-page value changes which rows each page number holds, so the list
				// restarts at page 1.
				ctrl.queryMarketPrice(1);
			}

		});
	}

	/**
	 * 材料信息区域
	 *
	 * @param parent
	 */
	private void createMaterialDetailArea(Composite parent) {
		// Six cells per row: each field takes a label, an input and a trailing spacer. That gives
		// three rows of two fields each: number and name, spec and unit, price and type.
		Composite cmpProjectEdit = new Composite(parent, SWT.NONE);
		cmpProjectEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glCmpProjectEdit = new GridLayout(6, false);
		glCmpProjectEdit.marginHeight = 0;
		cmpProjectEdit.setLayout(glCmpProjectEdit);

		Label lblNumber = new Label(cmpProjectEdit, SWT.NONE);
		lblNumber.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblNumber.setText("材料编号：");

		txtNumber = new Text(cmpProjectEdit, SWT.BORDER);
		txtNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// All inputs are display-only; the controller fills them from the material.
		txtNumber.setEditable(false);

		// Red label with no text set here; it takes the third cell of the row.
		Label lblNotify = new Label(cmpProjectEdit, SWT.NONE);
		lblNotify.setForeground(ResourceManager.getColor(255, 0, 0));

		Label lblName = new Label(cmpProjectEdit, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblName.setText("材料名称：");

		txtName = new Text(cmpProjectEdit, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setEditable(false);

		Label lblNotify1 = new Label(cmpProjectEdit, SWT.NONE);
		lblNotify1.setForeground(ResourceManager.getColor(255, 0, 0));

		Label lblSpec = new Label(cmpProjectEdit, SWT.NONE);
		lblSpec.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblSpec.setText("型号规格：");

		txtSpec = new Text(cmpProjectEdit, SWT.BORDER);
		txtSpec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtSpec.setEditable(false);

		// Empty label that keeps the six-cell rhythm so the next field starts in the right column.
		new Label(cmpProjectEdit, SWT.NONE);

		Label lblUnit = new Label(cmpProjectEdit, SWT.NONE);
		lblUnit.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblUnit.setText("单位：");

		// Read-only and disabled; the controller adds the unit list and selects the material's
		// unit.
		unitCombo = new Combo(cmpProjectEdit, SWT.READ_ONLY | SWT.BORDER);
		unitCombo.setVisibleItemCount(10);
		unitCombo.setEnabled(false);
		unitCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(cmpProjectEdit, SWT.NONE);

		Label lblPrice = new Label(cmpProjectEdit, SWT.NONE);
		lblPrice.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblPrice.setText("价格：");

		txtPrice = new Text(cmpProjectEdit, SWT.BORDER);
		txtPrice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPrice.setEditable(false);

		new Label(cmpProjectEdit, SWT.NONE);
		Label lblRCJType = new Label(cmpProjectEdit, SWT.NONE);
		lblRCJType.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblRCJType.setText("人材机类型：");

		rcjTypeCombo = new Combo(cmpProjectEdit, SWT.READ_ONLY | SWT.BORDER);
		rcjTypeCombo.setVisibleItemCount(10);
		rcjTypeCombo.setEnabled(false);
		rcjTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(cmpProjectEdit, SWT.NONE);
	}

	private void createPriceTable(Composite parent) {
		Group grpTable = new Group(parent, SWT.NONE);
		grpTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		grpTable.setText("供应商价格列表");
		GridLayout glGrpTable = new GridLayout();
		glGrpTable.marginWidth = 2;
		grpTable.setLayout(glGrpTable);

		gridTreeViewer = new GridTreeViewer(grpTable, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(gridTreeViewer);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 根据配置文件里的内容，生成列
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// The columns come from the layout scheme file rather than from code; the date viewer is
		// registered for the quote model before the columns are generated.
		GridProperty gridProperty = columnPropertyPersistent.readScheme(LAYOUT_FILE);
		columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(MatePriceDataModel.class, new FormatDateDataViewer());
		columnGenerator.generateColumns();

		gridTreeViewer.setContentProvider(new CommonContentProvider());
		grid.setLinesVisible(true);
		grid.setHeaderVisible(true);
		// Cell selection and row headers are turned on for the quote grid.
		grid.setCellSelectionEnabled(true);
		grid.setRowHeaderVisible(true);

		// The page bar sits in the same group under the grid, aligned to the right.
		reportPeriodPageBar = new PageBarComposite(grpTable, SWT.NONE);
		reportPeriodPageBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

	}

	/**
	 * @param grpComposite
	 *            the grpComposite to set
	 */
	public void setGrpComposite(GrpListingComposite grpComposite) {
		this.grpComposite = grpComposite;
	}

	/**
	 * @return the grpComposite
	 */
	public GrpListingComposite getGrpComposite() {
		return grpComposite;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(Content content) {
		// The controller copied the content once in its constructor, so setting it here does not
		// reload the fields or the quotes.
		this.content = content;
	}

	/**
	 * @return the content
	 */
	public Content getContent() {
		return content;
	}

	/**
	 * @return the gridTreeViewer
	 */
	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	/**
	 * @return the txtNumber
	 */
	public Text getTxtNumber() {
		return txtNumber;
	}

	/**
	 * @return the txtName
	 */
	public Text getTxtName() {
		return txtName;
	}

	/**
	 * @return the unitCombo
	 */
	public Combo getUnitCombo() {
		return unitCombo;
	}

	/**
	 * @return the txtSpec
	 */
	public Text getTxtSpec() {
		return txtSpec;
	}

	/**
	 * @return the txtPrice
	 */
	public Text getTxtPrice() {
		return txtPrice;
	}

	/**
	 * @return the rcjTypeCombo
	 */
	public Combo getRcjTypeCombo() {
		return rcjTypeCombo;
	}

	/**
	 * @return the reportPeriodPageBar
	 */
	public PageBarComposite getReportPeriodPageBar() {
		return reportPeriodPageBar;
	}

	/**
	 * @return the seletedMatePriceDataModel
	 */
	public MatePriceDataModel getSeletedMatePriceDataModel() {
		// Null until a pick is made.
		return seletedMatePriceDataModel;
	}

	/**
	 * @param seletedMatePriceDataModel
	 *            the seletedMatePriceDataModel to set
	 */
	public void setSeletedMatePriceDataModel(MatePriceDataModel seletedMatePriceDataModel) {
		this.seletedMatePriceDataModel = seletedMatePriceDataModel;
	}

	/**
	 * @return the ctrl
	 */
	public MaterialPriceQueryCtrl getCtrl() {
		return ctrl;
	}

	/**
	 * @return the motherDialog
	 */
	public CommonDialog getMotherDialog() {
		return motherDialog;
	}

	/**
	 * @param motherDialog
	 *            the motherDialog to set
	 */
	public void setMotherDialog(CommonDialog motherDialog) {
		this.motherDialog = motherDialog;
	}

}
