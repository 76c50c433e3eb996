/*
 * Searches report files through IReportPeriodService and shows one page of results in a
 * MonthGridComposite, with year, quarter and file-name filters below the grid. Every filter
 * change, search action and page-bar event sets requestPage's current page and calls searchJxtb.
 * searchJxtb builds "name contains" conditions from selectYear, SelectQuarter and the given name,
 * queries the service, and fills the grid and its page bar from the response. The name filter
 * lives in inputFileName, which changes only when the name field loses focus. After a non-null
 * response, remakeLoaclFile may swap in the grid's own data.
 */
package com.drametia.atom.shell.monthfilemanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.basic.ui.pagebar.IPageSelectionListener;
import com.drametia.basic.ui.pagebar.PageBarComposite;
import com.drametia.hyplat.app.util.QueryInfoBuilder;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class JxtbComposite extends Composite {
	private Label lblYear;
	private Combo cmbYear;
	private Label lblMonth;
	private Combo cmbQuarter;
	private Label lblName;
	private Text txtName;
	private Button btnSearch;
	private MonthGridComposite gridComposite;
	private Composite bottom;
	private String selectYear="";//年份
	private String SelectQuarter="";
	/**
	 * Static, so every instance shares it; getReportPeriodService creates it on first use.
	 */
	private static IReportPeriodService reportPeriodService = null;	
	/**
	 * Carries the page number and page size for each query; the constructor starts it at page 1
	 * with 30 rows.
	 */
	private RequestPage requestPage = new RequestPage();
	/**
	 * Name filter used by most searches; empty means no name condition.
	 */
	private String inputFileName = "";//输入的文件名
	
	/**
	 * Creates the service through ServiceFactory on the first call and reuses it after that. If it
	 * stays null, searchJxtb does nothing.
	 */
	private IReportPeriodService getReportPeriodService() {
		if (reportPeriodService == null) {
			reportPeriodService = ServiceFactory.createService(IReportPeriodService.class);			
		}
		return reportPeriodService;
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public JxtbComposite(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new FormLayout());

		this.requestPage.setCurrentPage(1);
		this.requestPage.setPageSize(30);//默认每页显示的数额
		// The filter part is built first because the grid's layout attaches to its top edge.
		this.bottom = createBottomPart(this);
		FormData data = new FormData();
		// The filter part spans the full width and sits on the bottom edge.
		data.bottom = new FormAttachment(100,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		this.bottom.setLayoutData(data);

		this.gridComposite = new MonthGridComposite(this, SWT.NONE);
		FormData formData = new FormData();
		formData.bottom = new FormAttachment(this.bottom, 0, SWT.TOP);
		// The grid runs from 2% of the height down to the top of the filter part, with 10-pixel
		// side margins.
		formData.top = new FormAttachment(2);
		formData.right = new FormAttachment(100,-10);
		formData.left = new FormAttachment(0,10);
		this.gridComposite.setLayoutData(formData);
		// Each page-bar action sets the requested page and searches again with the stored name
		// filter; the response then updates the page bar.
		this.gridComposite.getPageBarComposite().addPageSelectionListener(new IPageSelectionListener() {

			public void firstPageSelection(PageBarComposite pageBarComposite) {
				JxtbComposite.this.requestPage.setCurrentPage(1);
				searchJxtb(inputFileName);
			}

			public void previousPageSelection(PageBarComposite pageBarComposite) {
				int page = pageBarComposite.getCurrentPage() - 1;
				if( page == pageBarComposite.getCurrentPage() ) { return; }
				JxtbComposite.this.requestPage.setCurrentPage(page);
				searchJxtb(inputFileName);
			}

			public void nextPageSelection(PageBarComposite pageBarComposite) {
				int page = pageBarComposite.getCurrentPage() + 1;
				if( page == pageBarComposite.getCurrentPage() ) { return; }
				JxtbComposite.this.requestPage.setCurrentPage(page);
				searchJxtb(inputFileName);
			}

			public void lastPageSelection(PageBarComposite pageBarComposite) {
				// The last page comes from the page bar's total; no query runs when it is already
				// current.
				int page = pageBarComposite.getTotalPage();
				if( page == pageBarComposite.getCurrentPage() ) { return; }
				JxtbComposite.this.requestPage.setCurrentPage(page);
				searchJxtb(inputFileName);
			}

			public void gotoPageSelection(PageBarComposite pageBarComposite) {
				// Jumps to the page typed in the bar; no query runs when it equals the current
				// page.
				int page = pageBarComposite.getGotoPage();
				if( page == pageBarComposite.getCurrentPage() ) { return; }
				JxtbComposite.this.requestPage.setCurrentPage(page);
				searchJxtb(inputFileName);
			}

			// A changed row count restarts at page 1; only the page number is set here.
			public void rowCountSelection(PageBarComposite pageBarComposite) {
				JxtbComposite.this.requestPage.setCurrentPage(1);
				searchJxtb(inputFileName);
			}
			
		});
		// The first load runs with no filters: all years, all quarters and an empty name.
		searchJxtb(this.inputFileName);
		this.requestPage.setCurrentPage(1);
	}
	
	
	private Composite createBottomPart(Composite parent) {
		Composite contaniner = new Composite(parent,SWT.NONE);
		contaniner.setLayout(new FormLayout());
		Group grpBottom = new Group(contaniner, SWT.NONE);
		grpBottom.setLayout(new FormLayout());
		FormData data = new FormData();
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		data.top = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,-5);
		grpBottom.setLayoutData(data);
		
		this.lblYear = new Label(grpBottom, SWT.NONE);
		FormData data1 = new FormData();
		data1.left = new FormAttachment(0,10);
		data1.top = new FormAttachment(0,10);
		this.lblYear.setLayoutData(data1);
		this.lblYear.setText("年份：");
		
		
		this.cmbYear = new Combo(grpBottom, SWT.NONE);
		FormData data2 = new FormData();
		data2.top = new FormAttachment(0,5);
		data2.left = new FormAttachment(this.lblYear, 0, SWT.RIGHT);
		this.cmbYear.setLayoutData(data2);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		cmbYear.removeAll();
		cmbYear.add("全部");
		// The first item, at index 0, means no year filter; it is followed by every year from now
		// back to 2009. For example, a current year ten years after 2009 gives 12 items.
		for(int y=year;y >= 2009;y--) {
			cmbYear.add(String.valueOf(y));
		}
		cmbYear.select(0);
		cmbYear.setVisibleItemCount(10);
		cmbYear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Any other index stores the year text, which is later matched as a substring of
				// the file name.
				if(cmbYear.getSelectionIndex()>0){
					selectYear = cmbYear.getText();
				}else{
					selectYear = "";
				}
				requestPage.setCurrentPage(1);
				searchJxtb(inputFileName);
			}
		});	
		lblMonth=new Label(grpBottom,SWT.NONE);
		FormData formData=new FormData();
		formData.top = new FormAttachment(lblYear, 0, SWT.TOP);
		formData.left = new FormAttachment(cmbYear,10,SWT.RIGHT);
		lblMonth.setLayoutData(formData);		
		lblMonth.setText("季度：");
		   
		cmbQuarter=new Combo(grpBottom,SWT.NONE);
		FormData data3=new FormData();
		data3.top = new FormAttachment(cmbYear,0,SWT.TOP);
		data3.left = new FormAttachment(lblMonth,0,SWT.RIGHT);
		cmbQuarter.setLayoutData(data3);
		// The quarter list follows the year scheme: index 0 clears the filter, and the other names
		// become name substrings.
		String[] month={"全部","第一季度","第二季度","第三季度","第四季度"};
		cmbQuarter.setItems(month);
		cmbQuarter.select(0);
		cmbQuarter.setVisibleItemCount(5);
		cmbQuarter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(cmbQuarter.getSelectionIndex()>0){
					SelectQuarter = cmbQuarter.getText();
				}else{
					SelectQuarter = "";
				}
				requestPage.setCurrentPage(1);
				searchJxtb(inputFileName);
			}
		});
		
		this.lblName=new Label(grpBottom,SWT.NONE);
		FormData formData1=new FormData();
	    formData1.top=new FormAttachment(lblYear,0,SWT.TOP);
	    formData1.left=new FormAttachment(cmbQuarter,30,SWT.RIGHT);
	    lblName.setLayoutData(formData1);
		lblName.setText("文件名：");

		this.btnSearch = new Button(grpBottom,SWT.NONE);
		this.btnSearch.setImage(ResourceManager.getImage("icons/s_search.gif"));
		FormData data4 = new FormData();
		data4.top = new FormAttachment(cmbYear,0,SWT.TOP);
		data4.right = new FormAttachment(100,-5);
		data4.height = 20;
		data4.width = 20;
		this.btnSearch.setLayoutData(data4);
		this.btnSearch.setToolTipText("点击快速搜素");

		this.txtName = new Text(grpBottom, SWT.BORDER);
		FormData formData2=new FormData();
		formData2.top=new FormAttachment(cmbYear,1,SWT.TOP);
	    formData2.left=new FormAttachment(lblName,0,SWT.RIGHT);
		formData2.right=new FormAttachment(btnSearch,0,SWT.LEFT);
		this.txtName.setLayoutData(formData2);
		
		buildSearchMonthTextEvent(txtName,btnSearch);
		return contaniner;
	}

	public MonthGridComposite getGridComposite() {
		return gridComposite;
	}

	public void setGridComposite(MonthGridComposite gridComposite) {
		this.gridComposite = gridComposite;
	}
	
	private void searchJxtb(String monthFileName) {
		if (this.getReportPeriodService() != null) {
			QueryInfoBuilder queryInfos = new QueryInfoBuilder();
			// Each non-empty filter adds a condition on the name field; year and quarter pass
			// "and" as the join, while the name condition uses the builder's default.
			if(!this.selectYear.equals("")){
				queryInfos.addQueryInfo("name","contains",this.selectYear,"and");	
			}
			if(!this.SelectQuarter.equals("")){
				queryInfos.addQueryInfo("name","contains",this.SelectQuarter,"and");	
			}
			// Because of trim, a name made only of spaces adds no condition; the name must not be
			// null, or trim throws.
			if (!monthFileName.trim().equals("")) {
				queryInfos.addQueryInfo("name", "contains", monthFileName);
			}
			
			try{
				// The response gives both the rows and the page numbers the page bar shows.
				IResponseDataNPage dataNPage = getReportPeriodService().selectMachineFileList(queryInfos.toArray(), this.requestPage);
				if (dataNPage != null) {				
					gridComposite.getGridViewer().setInput(dataNPage.getData());	
					gridComposite.getPageBarComposite().setTotalPage(dataNPage.getResponsePage().getTotalPage());
					gridComposite.getPageBarComposite().setCurrentPage(dataNPage.getResponsePage().getCurrentPage());
					// Runs only after a response has been placed in the grid.
					remakeLoaclFile();
				} else {
					// With no response, the grid is cleared and both page numbers are set to 0.
					gridComposite.getGridViewer().setInput(null);
					gridComposite.getPageBarComposite().setTotalPage(0);
					gridComposite.getPageBarComposite().setCurrentPage(0);
				}
			}catch(Exception ex) {}		
		}
	}
	
	
	private void buildSearchMonthTextEvent(final Text text, Button button) {
		// The field starts with a grey prompt, which counts as an empty name.
		text.setText("请输入机械台班名称");
		text.setForeground(ResourceManager.getColor(172, 168, 153));
		//获得/失去焦点
		text.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				// Losing focus while empty restores the prompt and clears the filter; otherwise
				// the trimmed text becomes inputFileName.
				if ("".equals(text.getText().trim())) {
					text.setText("请输入机械台班名称");
					text.setForeground(ResourceManager.getColor(172, 168, 153));
					inputFileName = "";
				} else {
					text.setForeground(ResourceManager.getColor(0, 0, 0));
					inputFileName = text.getText().trim();
				}
			}
			public void focusGained(FocusEvent e) {
				text.setForeground(ResourceManager.getColor(0, 0, 0));
				// Only the exact prompt text is cleared on focus, so anything typed stays.
				if(text.getText().equals("请输入机械台班名称"))
				{
					text.setText("");
				}
			}
		});
		
		text.addKeyListener(new KeyAdapter() {
			
			public void keyPressed(KeyEvent e) {
				// Enter searches page 1 with the field's raw text without storing it; later
				// page-bar searches still use inputFileName.
				if (e.character == SWT.CR) {
					Text t = (Text) e.getSource();
					t.setFocus();
					requestPage.setCurrentPage(1);
					searchJxtb(t.getText());
				}		
				super.keyPressed(e);
			}
		});
		
		button.addSelectionListener(new SelectionAdapter(){
			// The button searches page 1 with inputFileName as last stored on focus loss.
			public void widgetSelected(SelectionEvent e) {
				requestPage.setCurrentPage(1);
				searchJxtb(inputFileName);
			}
		});

	}

	/**
	 * 刷新本地的数据
	 */
	private void remakeLoaclFile(){
		Object data = null;
		// Asks the grid for its remarkLocalFile result for the .tbj suffix; a non-null result
		// replaces the input just set, and null keeps it.
		data = this.gridComposite.remarkLocalFile(".tbj");
		if ( data != null ) {
			this.gridComposite.getGridViewer().setInput(data);
		}
	}
}
