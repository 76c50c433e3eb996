/*
 * An SWT panel that filters report-period files and shows one page of matches in a
 * MonthGridComposite. Filters come from city and grpCountry radio groups, year and month combos,
 * and a name text box. Each filter change writes into the select* string fields or inputFileName,
 * resets requestPage to page 1 and calls searchMonth. searchMonth turns those strings into
 * "contains" conditions on the name field, queries IReportPeriodService and pushes the rows and
 * paging state into the grid and its page bar. The grpCountry buttons are rebuilt from a static
 * map each time a city is chosen.
 */
package com.drametia.atom.shell.monthfilemanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.hyplat.app.util.QueryInfoBuilder;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Lays out the city group at the left, the grpCountry group next to it (hidden at first), the
 * result grid to the right, and the query bar along the bottom.
 */
public class MonthFileComposite extends Composite {

	public Group grpCity;
	public List<Option> areas;
	public Group grpCountry;
	private Label lblYear;
	private Combo cmbYear;
	private Label lblMonth;
	private Combo cmbMonth;
	private Label lblName;
	private Text txtName;
	private Button btnSearch;
	/**
	 * Static, so it is shared by every instance. Keys are city option names, filled in buildCity
	 * and read in buildCitySelection. A later instance or a repeated name overwrites the earlier
	 * entry.
	 */
	private static HashMap<String, List<OptionItem>> mapCountry = new HashMap<String, List<OptionItem>>();
	/**
	 * Filter fragments that searchMonth concatenates. An empty string means the radio or combo is
	 * on its first "all" entry, and that fragment adds nothing.
	 */
	private String selectCity = "", selectCountry = "", selectYear = "",
			selectMonth = "";
	private MonthGridComposite cmpGrid;
	/**
	 * Paging state shared by every search path. Each trigger sets the current page before calling
	 * searchMonth, and the service receives this object.
	 */
	private RequestPage requestPage = new RequestPage();
	/**
	 * Holds the trimmed name text. It changes only when txtName loses focus, so paging and the
	 * search button use the value from the last focus loss.
	 */
	private String inputFileName = "";

	public MonthGridComposite getCmpGrid() {
		return cmpGrid;
	}

	public void setCmpGrid(MonthGridComposite cmpGrid) {
		this.cmpGrid = cmpGrid;
	}

	/**
	 * Static and lazily created, so one service instance serves all panels.
	 */
	private static IReportPeriodService reportPeriodService = null;

	/**
	 * If createService returns null, the field stays null, the factory is asked again on the next
	 * call, and searchMonth does nothing meanwhile.
	 */
	private IReportPeriodService getReportPeriodService() {
		if (reportPeriodService == null) {
			reportPeriodService = ServiceFactory
					.createService(IReportPeriodService.class);
		}
		return reportPeriodService;
	}

	/**
	 * Create the composite
	 */
	public MonthFileComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());

		// Sets page 1 with 30 rows per page before the first query at the end of the constructor.
		requestPage.setCurrentPage(1);
		requestPage.setPageSize(30);
		// The bottom bar is built first because grpCity's bottom edge attaches to the top of this
		// bar.
		Composite bottom = createBottomPart(this);
		FormData data = new FormData();
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		bottom.setLayoutData(data);

		grpCity = new Group(this, SWT.NULL);
		FormData formData = new FormData();
		formData.width = 75;
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0, 10);
		formData.bottom = new FormAttachment(bottom, 0, SWT.TOP);
		grpCity.setLayoutData(formData);
		grpCity.setLayout(new GridLayout());

		buildCity(grpCity);
		grpCountry = new Group(this, SWT.NULL);
		FormData formData1 = new FormData();
		formData1.top = new FormAttachment(grpCity, 0, SWT.TOP);
		formData1.left = new FormAttachment(grpCity, 10);
		formData1.bottom = new FormAttachment(grpCity, 0, SWT.BOTTOM);
		formData1.width = 75;
		grpCountry.setLayoutData(formData1);
		grpCountry.setLayout(new GridLayout());
		// Hidden until a city radio is selected. While it is hidden, the grid attaches directly to
		// grpCity.
		grpCountry.setVisible(false);
		cmpGrid = new MonthGridComposite(this, SWT.NULL);
		FormData formData2 = new FormData();
		formData2.bottom = new FormAttachment(grpCity, 0, SWT.BOTTOM);
		formData2.top = new FormAttachment(2);
		formData2.right = new FormAttachment(100, -10);
		formData2.left = new FormAttachment(grpCity, 10, SWT.RIGHT);
		cmpGrid.setLayoutData(formData2);

		// Each handler works out a target page and re-queries only when that page differs from the
		// one shown. For example, "next" on page 3 requests page 4. The page bar is then updated
		// from the response in searchMonth.
		cmpGrid.getPageBarComposite()
				.addPageSelectionListener(new IPageSelectionListener() {
					public void firstPageSelection(PageBarComposite composite) {
						int page = 1;
						if (page != composite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}

					public void previousPageSelection(
							PageBarComposite composite) {
						int page = composite.getCurrentPage() - 1;
						if (page != composite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}

					public void nextPageSelection(PageBarComposite composite) {
						int page = composite.getCurrentPage() + 1;
						if (page != composite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}

					public void lastPageSelection(PageBarComposite composite) {
						// "last" takes the total page count the page bar received from the
						// previous response.
						int page = composite.getTotalPage();
						if (page != composite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}

					public void gotoPageSelection(PageBarComposite composite) {
						int page = composite.getGotoPage();
						if (page != composite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}

					// A row-count change only jumps back to page 1. It re-queries only when the
					// current page is not already 1.
					public void rowCountSelection(
							PageBarComposite pageBarComposite) {
						int page = 1;
						if (page != pageBarComposite.getCurrentPage()) {
							requestPage.setCurrentPage(page);
							searchMonth(inputFileName);
						}
					}
				});
		// Initial load with all filters empty. cmpGrid must already exist, because searchMonth
		// writes into it.
		searchMonth(inputFileName);
	}

	/**
	* @Title: createBottomPart
	* @Description: 构造底部查询栏（年份、月份、文件名）
	* @return Composite 返回类型
	*/
	private Composite createBottomPart(Composite parent) {
		// Inside this container, a group fills the width with 10-pixel side margins and 5 pixels
		// left free at the bottom.
		Composite contaniner = new Composite(parent, SWT.NULL);
		contaniner.setLayout(new FormLayout());
		Group grpBottom = new Group(contaniner, SWT.NULL);
		grpBottom.setLayout(new FormLayout());
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, -5);
		grpBottom.setLayoutData(data);

		lblYear = new Label(grpBottom, SWT.NONE);
		FormData data1 = new FormData();
		data1.left = new FormAttachment(0, 10);
		data1.top = new FormAttachment(0, 10);
		lblYear.setLayoutData(data1);
		lblYear.setText("年份：");

		cmbYear = new Combo(grpBottom, SWT.NONE);
		FormData data2 = new FormData();
		data2.top = new FormAttachment(0, 5);
		data2.left = new FormAttachment(lblYear, 0, SWT.RIGHT);
		cmbYear.setLayoutData(data2);

		// Fills the year combo with the "all" entry at index 0, then every year from the current
		// one down to 2009 in descending order.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		cmbYear.removeAll();
		cmbYear.add("全部");
		for (int y = year; y >= 2009; y--) {
			cmbYear.add(String.valueOf(y));
		}
		cmbYear.select(0);
		cmbYear.setVisibleItemCount(10);
		cmbYear.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 is the "all" entry, so the year filter is cleared instead of taking that
				// entry's text.
				if (cmbYear.getSelectionIndex() > 0) {
					selectYear = cmbYear.getText();
				} else {
					selectYear = "";
				}
				requestPage.setCurrentPage(1);
				searchMonth(inputFileName);
				super.widgetSelected(e);
			}

		});
		lblMonth = new Label(grpBottom, SWT.NONE);
		FormData formData = new FormData();
		formData.top = new FormAttachment(lblYear, 0, SWT.TOP);
		formData.left = new FormAttachment(cmbYear, 30, SWT.RIGHT);
		lblMonth.setLayoutData(formData);
		lblMonth.setText("月份：");

		cmbMonth = new Combo(grpBottom, SWT.NONE);
		FormData data3 = new FormData();
		data3.top = new FormAttachment(cmbYear, 0, SWT.TOP);
		data3.left = new FormAttachment(lblMonth, 0, SWT.RIGHT);
		cmbMonth.setLayoutData(data3);
		// Months are two-digit, so searchMonth can join them to the year text. For example, year
		// "X" and month "03" become "X03" followed by the period suffix.
		cmbMonth.removeAll();
		cmbMonth.setItems(new String[] { "全部", "01", "02", "03", "04", "05",
				"06", "07", "08", "09", "10", "11", "12" });

		cmbMonth.setVisibleItemCount(10);
		cmbMonth.select(0);
		cmbMonth.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (cmbMonth.getSelectionIndex() > 0) {
					selectMonth = cmbMonth.getText();
				} else {
					selectMonth = "";
				}
				requestPage.setCurrentPage(1);
				searchMonth(inputFileName);
				super.widgetSelected(e);
			}

		});

		lblName = new Label(grpBottom, SWT.NONE);
		FormData formData1 = new FormData();
		formData1.top = new FormAttachment(lblYear, 0, SWT.TOP);
		formData1.left = new FormAttachment(cmbMonth, 30, SWT.RIGHT);
		lblName.setLayoutData(formData1);
		lblName.setText("文件名：");

		btnSearch = new Button(grpBottom, SWT.NONE);
		btnSearch.setImage(ResourceManager.getImage("icons/s_search.gif"));
		FormData data4 = new FormData();
		data4.top = new FormAttachment(cmbYear, 0, SWT.TOP);
		data4.right = new FormAttachment(100, -5);
		data4.height = 20;
		data4.width = 20;
		btnSearch.setLayoutData(data4);
		btnSearch.setToolTipText("点击快速搜素");

		// This listener only calls super. The listener that runs the search is added to the same
		// button in buildSearchMonthTextEvent.
		btnSearch.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			}
		});

		// Created after btnSearch so its right edge can attach to the button's left edge.
		txtName = new Text(grpBottom, SWT.BORDER);
		FormData formData2 = new FormData();
		formData2.top = new FormAttachment(cmbYear, 1, SWT.TOP);
		formData2.left = new FormAttachment(lblName, 0, SWT.RIGHT);
		formData2.right = new FormAttachment(btnSearch, 0, SWT.LEFT);
		txtName.setLayoutData(formData2);

		buildSearchMonthTextEvent(txtName, btnSearch);

		return contaniner;
	}

	/**
	 * Walks every grid row and collects the checked ones as id to name. It assumes each row's data
	 * is a ReportPeriodDataModel. Rows that share an id collapse into one entry.
	 */
	public HashMap<Long, String> getSelectMonFileCode() {
		HashMap<Long, String> selectItems = new HashMap<Long, String>();
		GridItem[] items = cmpGrid.getGridViewer().getGrid().getItems();
		if (items != null) {
			for (GridItem item : items) {
				if (item.getChecked()) {
					ReportPeriodDataModel data = (ReportPeriodDataModel) item
							.getData();
					selectItems.put(data.getId(), data.getName());
				}
			}
		}
		return selectItems;
	}

	/**
	 * Builds the city radio column: an "all" button selected by default, then one button per city
	 * option.
	 */
	private void buildCity(Composite parent) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText("全部");
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace = true;
		gdata.grabExcessVerticalSpace = true;
		gdata.horizontalAlignment = GridData.FILL;
		gdata.verticalAlignment = GridData.FILL;
		button.setLayoutData(gdata);
		button.setSelection(true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT radio groups send selection events to both the button being cleared and the
				// one being set, so only the newly selected button acts.
				if (((Button) e.widget).getSelection()) {
					FormData data5 = new FormData();
					// Re-attaches the grid to grpCity because grpCountry is hidden again. Without
					// this, the grid would still be anchored to the invisible group.
					data5.left = new FormAttachment(grpCity, 10, SWT.RIGHT);
					data5.bottom = new FormAttachment(grpCity, 0, SWT.BOTTOM);
					data5.top = new FormAttachment(2);
					data5.right = new FormAttachment(100, -10);
					cmpGrid.setLayoutData(data5);
					cmpGrid.layout();
					layout(true);
					grpCountry.setVisible(false);
					// Clears both city and grpCountry filters so the query covers every area.
					selectCity = "";
					selectCountry = "";
					requestPage.setCurrentPage(1);
					searchMonth(inputFileName);
				}
			}
		});
		// When the option list is null, only the "all" button is created.
		areas = SystemOption.getOptionList("工程信息").getOptionListByType("city");
		if (areas != null) {
			for (Option o : areas) {
				button = new Button(parent, SWT.RADIO);
				button.setText(o.getName());
				mapCountry.put(o.getName(), o.getOptionItemList());
				GridData gdata1 = new GridData();
				gdata1.grabExcessHorizontalSpace = true;
				gdata1.grabExcessVerticalSpace = true;
				gdata1.horizontalAlignment = GridData.FILL;
				gdata1.verticalAlignment = GridData.FILL;
				button.setLayoutData(gdata1);
				button.addSelectionListener(buildCitySelection());
			}
		}
	}

	/**
	 * Returns the shared listener for every city button except "all". The new city's sub-options
	 * replace the old ones in grpCountry.
	 */
	private SelectionListener buildCitySelection() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.widget).getSelection()) {
					// Old sub-option buttons are disposed first, so switching cities does not
					// stack buttons from earlier choices.
					Control[] children = grpCountry.getChildren();
					if (children != null && children.length > 0) {
						for (Control c : children) {
							c.dispose();
						}
					}
					grpCountry.setVisible(true);
					FormData data5 = new FormData();
					// The grid now attaches to grpCountry's right edge, since that group is
					// visible between the city column and the grid.
					data5.left = new FormAttachment(grpCountry, 10, SWT.RIGHT);
					data5.bottom = new FormAttachment(grpCity, 0, SWT.BOTTOM);
					data5.top = new FormAttachment(2);
					data5.right = new FormAttachment(100, -10);
					cmpGrid.setLayoutData(data5);
					cmpGrid.layout();
					// The search runs with the city only and an empty grpCountry filter, before
					// the new sub-option buttons exist.
					selectCity = ((Button) e.widget).getText();
					selectCountry = "";
					requestPage.setCurrentPage(1);
					searchMonth(inputFileName);
					List<OptionItem> value = mapCountry.get(((Button) e.widget)
							.getText());
					// If the map has no list for this city, grpCountry is shown with no buttons.
					if (value != null) {
						Button button = new Button(grpCountry, SWT.RADIO);
						GridData gdata2 = new GridData();
						gdata2.grabExcessVerticalSpace = true;
						gdata2.horizontalAlignment = GridData.FILL;
						gdata2.verticalAlignment = GridData.FILL;
						button.setLayoutData(gdata2);
						button.setText("全部");
						// The new "all" button starts selected to match the cleared selectCountry.
						button.setSelection(true);
						button.addSelectionListener(new SelectionAdapter() {

							@Override
							public void widgetSelected(SelectionEvent e) {
								if (((Button) e.widget).getSelection()) {
									selectCountry = "";
									requestPage.setCurrentPage(1);
									searchMonth(inputFileName);
								}
							}

						});
						for (OptionItem oi : value) {
							button = new Button(grpCountry, SWT.RADIO);
							gdata2 = new GridData();
							gdata2.grabExcessVerticalSpace = true;
							gdata2.horizontalAlignment = GridData.FILL;
							gdata2.verticalAlignment = GridData.CENTER;
							button.setLayoutData(gdata2);
							button.setText(oi.getName());
							button.addSelectionListener(new SelectionAdapter() {

								@Override
								public void widgetSelected(SelectionEvent e) {
									// Like the city radios, this skips the event sent to the
									// button being deselected.
									if (((Button) e.widget).getSelection()) {
										selectCountry = ((Button) e.widget)
												.getText();
										requestPage.setCurrentPage(1);
										searchMonth(inputFileName);
									}
									super.widgetSelected(e);
								}

							});
						}
					}
					// Re-lays out the group and the panel because children were disposed, created,
					// and the grid's attachments changed.
					grpCountry.layout(true);
					layout(true);
				}
			}
		};
	}

	/**
	 * Shows grey hint text while the box is empty and unfocused, and swaps it for black user text
	 * on focus.
	 */
	private void buildSearchMonthTextEvent(final Text text, Button button) {
		text.setText("请输入信息价名称");
		text.setForeground(ResourceManager.getColor(172, 168, 153));
		text.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// Blank input restores the hint and clears inputFileName. Otherwise the trimmed
				// text becomes the stored filter.
				if ("".equals(text.getText().trim())) {
					text.setText("请输入信息价名称");
					text.setForeground(ResourceManager.getColor(172, 168, 153));
					inputFileName = "";
				} else {
					text.setForeground(ResourceManager.getColor(0, 0, 0));
					inputFileName = text.getText().trim();
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				text.setForeground(ResourceManager.getColor(0, 0, 0));
				// Removes the hint only when it is still exactly the hint text, so text the user
				// typed is kept.
				if (text.getText().equals("请输入信息价名称")) {
					text.setText("");
				}
			}
		});
		// 回车键触发查询
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter searches with the text as typed, without trimming and without updating
				// inputFileName. Later paging uses inputFileName from the last focus loss.
				if (e.character == SWT.CR) {
					Text t = (Text) e.getSource();
					t.setFocus();
					requestPage.setCurrentPage(1);
					searchMonth(t.getText());
				}

				super.keyPressed(e);
			}
		});
		// The search button uses inputFileName rather than reading the text box.
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				requestPage.setCurrentPage(1);
				searchMonth(inputFileName);
			}
		});
	}

	/**
	 * Builds up to three name conditions joined with "and", then loads the requested page. For
	 * example, city "A" with sub-option "B" adds contains "AB". A chosen month adds year, month
	 * and the period suffix together. The file-name text is always added.
	 */
	private void searchMonth(String monthFileName) {
		if (getReportPeriodService() != null) {
			QueryInfoBuilder queryInfos = new QueryInfoBuilder();
			// City and sub-option are joined into one string, so results must contain them next to
			// each other in that order.
			if (selectCity.length() > 0 || selectCountry.length() > 0) {
				queryInfos.addQueryInfo("name", "contains",
						selectCity + selectCountry, "and");
			}
			if (selectMonth.trim().length() > 0) {
				String searchFileName = selectYear + selectMonth + "期";
				queryInfos.addQueryInfo("name", "contains",
						searchFileName, "and");
			} else {
				queryInfos.addQueryInfo("name", "contains",
						selectYear, "and");
			}
			queryInfos.addQueryInfo("name", "contains",
					monthFileName, "and");
			try {
				IResponseDataNPage dataNPage = getReportPeriodService()
						.selectMaterialFileList(queryInfos.toArray(),
								requestPage);
				// The page bar takes the total and current page from the response, so a page
				// request out of range shows whatever page the service returns.
				if (dataNPage != null) {
					cmpGrid.getGridViewer().setInput(dataNPage.getData());
					cmpGrid.getPageBarComposite().setTotalPage(
							dataNPage.getResponsePage().getTotalPage());
					cmpGrid.getPageBarComposite().setCurrentPage(
							dataNPage.getResponsePage().getCurrentPage());
					// Runs after the input is set, so remakeLoaclFile can swap in data the grid
					// derives from it.
					remakeLoaclFile();
				} else {
					cmpGrid.getGridViewer().setInput(null);
					cmpGrid.getPageBarComposite().setTotalPage(0);
					cmpGrid.getPageBarComposite().setCurrentPage(0);
				}
			} catch (Exception e) {
				// Any failure is printed and treated like an empty result, so the grid never shows
				// stale rows from an earlier query.
				e.printStackTrace();
				cmpGrid.getGridViewer().setInput(null);
				cmpGrid.getPageBarComposite().setTotalPage(0);
				cmpGrid.getPageBarComposite().setCurrentPage(0);
			}
		}
	}

	/**
	 * Asks the grid for data using the ".zhj" suffix. The input is replaced only when the grid
	 * returns non-null; otherwise the service result stays.
	 */
	private void remakeLoaclFile() {
		Object data = null;
		data = cmpGrid.remarkLocalFile(".zhj");
		if (data != null) {
			cmpGrid.getGridViewer().setInput(data);
		}
	}
}
