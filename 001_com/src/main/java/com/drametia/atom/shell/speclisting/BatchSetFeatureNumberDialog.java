/*
 * Lets the user pick one listing feature numbering style from a grid of style samples and applies
 * it to a group of listings. The constructor builds a regex that matches any existing numbering
 * prefix, and createDialogArea fills a grid whose cells follow the style enum in row-major order,
 * with four per row. The grid preselects the style stored on the project that owns the first
 * listing. On OK, the chosen cell's row and column map back to one style, and a
 * BatchSetFeatureNumberCommand runs under a progress dialog with that style's format and the
 * prefix regex.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureNumberCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureNumberCommand.ListingFeatureCodeStyle;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * <B>功能:</B>设置项目特征序号 <BR>
 */
public class BatchSetFeatureNumberDialog extends CommonDialog {
	private CostItem item;
	private List<Listing> listings;
	private Label despLabel;
	/**
	 * Sample text for one cell: three lines, each a formatted number prefix followed by
	 * placeholder marks, after a leading newline.
	 */
	private String template = "\n%s×××××\n%s×××××\n%s×××××\n";
	private Grid grid;
	/**
	 * Cells per grid row; style index = row * columns + column, so index 5 is row 1, column 1.
	 */
	private int columns = 4;


	/**
	 * 设置清单项目
	 * @param item
	 */
	public void setItem(CostItem item)
	{
		this.item = item;
	}
	
	public BatchSetFeatureNumberDialog(Shell parentShell,List<Listing> listings) {
		super(parentShell);
		this.listings = listings;
		initPattern();
	}
	
	/**
	 * Regex built once by initPattern and passed to the command to recognise numbering prefixes
	 * already present.
	 */
	private String pattern;
	private void initPattern()
	{
		StringBuilder sb = new StringBuilder();
		// Allows leading ASCII or full-width spaces, then one alternative for each style except
		// STYLENONE.
		sb.append("^[ 　]*(");
		for(ListingFeatureCodeStyle styleFeature : ListingFeatureCodeStyle.values())
		{
			
			if(ListingFeatureCodeStyle.STYLENONE == styleFeature)
			{
				continue;
			}
			
			String style = styleFeature.getStyleStr();
			
			// A style such as "%d." becomes "[1-9]\d*\.", so it matches a number without a leading
			// zero followed by a literal dot.
			String part = style.replace("%d", "[1-9]\\d*");
			
			part = part.replace(".", "\\.").replace("(", "\\(").replace(")", "\\)");
			
			sb.append(part).append("|");
		}
		// Drops the trailing "|" left by the last alternative.
		sb.deleteCharAt(sb.length()-1);
		sb.append(")");
		pattern=sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 10;
		gridLayout.marginWidth = 10;
		composite.setLayout(gridLayout);
		despLabel = new Label(composite, SWT.WRAP);
		despLabel.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, true, false, 1, 1));
		adjustUI();

		grid = new Grid(composite, SWT.BORDER);
		configGrid();
		createGridColumns(grid);
		createGridItems(grid);

		//选中项目已设置的序号形式，未设置时选中第一栏
		setGridSelection();
		return composite;
	}
	
	/**
	 * Reads the project through the root of the first listing, so listings must not be empty.
	 */
	private void setGridSelection() {
		Listing listing = listings.get(0);
		Project project = (Project)listing.getRoot();
		String codeStyle = project.getProjectParam().getStringParam("LISTING_FEATURE_CODE_TYLE");
		if (!StringUtil.isStringEmptyOrNull(codeStyle)) {
			int styleIndex = ListingFeatureCodeStyle.getStyleIndex(codeStyle);
			//计算row（y）,column（x）
			int y = styleIndex/this.columns;
			int x = styleIndex%this.columns;
			grid.deselectAll();
			grid.selectCell(new Point(x,y));
		}else {
			grid.selectCell(new Point(0,0));
		}
	}

	private void configGrid() {
		// 采用自适应高度算法
		grid.setAutoHeight(true);
		grid.setAutoWidth(false);
		grid.setRowHeaderVisible(false);
		grid.setHeaderVisible(false);
		grid.setLinesVisible(true);

		GridData data = new GridData(SWT.FILL,SWT.FILL,true, true,1, 1);
		grid.setLayoutData(data);
		
		//选中选取栏
		grid.setCellSelectionEnabled(true);
		
		//移除grid默认的键盘和鼠标选择
		removeListeners(SWT.KeyDown);
		removeListeners(SWT.MouseDown);
		//增加鼠标点选
		grid.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clicks outside any cell return null and leave the selection unchanged.
				Point point = grid.getCell(new Point(event.x, event.y));
				if(point ==null )
					return;
				grid.deselectAll();
				grid.selectCell(point);
			}
		});
	}
	
	/**
	 * 获取grid内容高度
	 * @param grid
	 * @return
	 */
	protected int getGridHeight(Grid grid)
	{
		// Each row holds five text lines, the four sample lines plus wrap, with one pixel between
		// lines; for an item height of 20, that is 18 * 5 + 4 = 94 per row.
		int height =  grid.getItemHeight()-2;
		return (height * 5 + 4*1) * getRowCount();
	}

	
	private void removeListeners(int eventTYpe)
	{
		Listener[] listeners=grid.getListeners(eventTYpe);
		for(Listener listener : listeners)
		{
			grid.removeListener(eventTYpe, listener);
		}
	}

	

	private void createGridColumns(Grid grid)
	{
		for (int i = 0; i < columns; i++)
		{
			GridColumn gridColumn = new GridColumn(grid, SWT.CENTER);
			gridColumn.setWidth(DPIScaleUtils.decideSize(100));
			gridColumn.setWordWrap(true);
		}
	}

	private void createGridItems(Grid grid)
	{
		int rowCount = getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			GridItem item = new GridItem(grid, SWT.NONE);
			setGridItemText(i, item);
		}
	}
	
	private int getRowCount()
	{
		ListingFeatureCodeStyle[] styles = ListingFeatureCodeStyle.values();
		// Ceiling division: seven styles give two rows, and the last cell stays blank.
		int rowCount = styles.length/columns;
		if(styles.length%columns!=0)
		{
			rowCount++;
		}
		return rowCount;
	}
	
	private void setGridItemText(int rowIndex , GridItem item)
	{
		for (int i = 0; i < columns; i++)
		{
			String text = getCellText(rowIndex,i);
			item.setText(i,  text);
		}
	}
	
	private String getCellText(int rowIndex ,int columnIndex)
	{
		ListingFeatureCodeStyle[] styles = ListingFeatureCodeStyle.values();
		int index = rowIndex*columns+columnIndex;
		// Cells past the last style in the final row are left empty.
		if(index>styles.length-1)
		{
			return "";
		}
		ListingFeatureCodeStyle curStyle = styles[index];
		String style = curStyle.getStyleStr();
		if(curStyle == ListingFeatureCodeStyle.STYLENONE)
		{
			return style;
		}
		else
		{
			return String.format(template, String.format(style, 1),String.format(style, 2),String.format(style, 3));
		}
	}

	private void adjustUI() {

		// Names the cost item when one was set; otherwise, the label refers to the selected
		// listings.
		String info = item != null ? ("【"+ item.getName()+"】下") : "选中";
		despLabel.setText(String.format("设置%s的所有清单的项目特征序号形式为", info));
	}

	

	@Override
	protected void okPressed() {
		//选中哪一行
		int rowIndex = grid.getSelectionIndex();
		if(rowIndex==-1)
		{
			DialogAssistant.openInfomation("请选择一种序号形式");
			return;
		}
		
		Point[] points = grid.getCellSelection();
		
		Point point = points[0];// point- is your cell. 
		ListingFeatureCodeStyle[] styles = ListingFeatureCodeStyle.values();
		int index = rowIndex*columns+point.x;
		//选中的是末行的空白单元格
		if(index>styles.length-1)
		{
			DialogAssistant.openInfomation("请选择一种序号形式");
			return;
		}
		// Applying the style runs before the dirty flag is set and the dialog closes; if the
		// runnable throws, the exception is only printed, and closing still proceeds.
		applyFeatureNumber(styles[index]);
		//执行置脏标志
		ProjectViewUtils.setActiveDirty(true);
		super.okPressed();
		
	}
	
	private void applyFeatureNumber(ListingFeatureCodeStyle codeStyle) {
		String style = codeStyle.getStyleStr();
		if(codeStyle==ListingFeatureCodeStyle.STYLENONE)
		{
			// STYLENONE passes an empty format to the command.
			style = "";
		}
		final String format = style;
		ProgressDialog dialog = new ProgressDialog(getShell(), "设置项目特征");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// One unit of work per listing; JobProgress hands the monitor to the command
					// so that it can report progress.
					monitor.beginTask("设置清单项目特征序号中…",listings.size());
					IProgressTool progressTool = new JobProgress(monitor);
					execute(new BatchSetFeatureNumberCommand(listings,progressTool,format,pattern));
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("设置清单项目特征序号");
		super.configureShell(newShell);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Point getInitialSize() {
		return getShell().computeSize(480, 350, true);
	}

}
