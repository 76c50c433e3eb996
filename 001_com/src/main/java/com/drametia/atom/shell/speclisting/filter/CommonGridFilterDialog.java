/*
 * Builds a modal dialog whose rows each hold a condition label, a radio toolbar of six comparison
 * signs and a numeric text box. Audit mode adds five rows. createDialogArea first creates the
 * widgets, then initData wraps each toolbar and text pair in a FilterModel. initUIData restores
 * saved sign and value pairs from the ProjectParam store keyed by filterType, and addListener
 * wires focus and key handling. On OK, the base class only writes a readable summary into
 * txtQtyPrice; subclasses override okPressed to save conditions and add grid filters before
 * calling it. removeFilter undoes the filtering and clears the project's stored parameters.
 */
package com.drametia.atom.shell.speclisting.filter;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.equipment.EquipmentFilter;
import com.drametia.atom.shell.project.material.MaterialFilter;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CommonGridFilterDialog extends CommonDialog {
	private Text txtQty;
	private ToolBar tbQty;
	private Text txtPrice;
	private ToolBar tbPrice;
	
	private Text txtAuditQty;
	private ToolBar tbAuditQty;
	private Text txtAuditPrice;
	private ToolBar tbAuditPrice;
	
	private Text txtTotalDiff;
	private ToolBar tbTotalDiff;
	private Text txtQtyDiff;
	private ToolBar tbQtyDiff;
	private Text txtPriceDiff;
	private ToolBar tbPriceDiff;
	
	/**
	 * Built in initData in the order quantity, price and then the five audit rows; subclass
	 * okPressed walks this list to build filters.
	 */
	public List<FilterModel> models;
	public ProjectParam projectParam;
	
	/**
	 * Decides whether the five audit rows, their tab order and the taller minimum size are used.
	 */
	private boolean isAudit;
	public GridTreeViewer gridTreeViewer;
	/**
	 * Key into the ProjectParam filter store, so each dialog kind keeps its saved conditions
	 * apart.
	 */
	protected String filterType;
	public Text getTxtQty() {
		return txtQty;
	}

	public void setTxtQty(Text txtQty) {
		this.txtQty = txtQty;
	}

	public Text getTxtPrice() {
		return txtPrice;
	}

	public void setTxtPrice(Text txtPrice) {
		this.txtPrice = txtPrice;
	}

	public ToolBar getTbQty() {
		return tbQty;
	}

	public void setTbQty(ToolBar tbQty) {
		this.tbQty = tbQty;
	}

	public ToolBar getTbPrice() {
		return tbPrice;
	}

	public void setTbPrice(ToolBar tbPrice) {
		this.tbPrice = tbPrice;
	}

	public String getTxtQtyPrice() {
		return txtQtyPrice;
	}

	public void setTxtQtyPrice(String txtQtyPrice) {
		this.txtQtyPrice = txtQtyPrice;
	}

	/**
	 * Summary of the chosen conditions, set only when OK is pressed and null before that.
	 */
	private String txtQtyPrice;
	/**
	 * Maps field names to the labels used in the summary; these can differ from the row labels,
	 * for example filter.auditQty gives "审前量" while its row reads "审前工程量".
	 */
	private Map<String,String> map = new HashMap<String,String>();
	public CommonGridFilterDialog(Shell parentShell, Project project,GridTreeViewer gridTreeViewer,String filterType) {
		super(parentShell);
		map.put("filter.qty","工程量");
		map.put("filter.price","单价");
		map.put("filter.auditQty","审前量");
		map.put("filter.auditPrice","审前价");
		map.put("filter.totalDiff","增减比例%");
		map.put("filter.qtyDiff","量差");
		map.put("filter.priceDiff","价差");
		priceMap = new HashMap<String,String>();
		priceMap.put("filter.price","单价");
		// Fixed once at construction: audit rows appear only when the given project is in auditing
		// and is16Or17CostQuota is false for the active project from ProjectViewUtils.
		this.isAudit = project.isInAuditing() && !CostQuotaUtil.is16Or17CostQuota(ProjectViewUtils.getActiveProject());
		this.projectParam = (ProjectParam)project.getProjectParam();
		this.gridTreeViewer = gridTreeViewer;
		this.filterType = filterType;
	}
	
	/**
	 * Optional label for the price row; when it is null or empty, createPriceRow falls back to
	 * "单价".
	 */
	private String priceText;
	private Map<String,String> priceMap;
	
	/**
	 * Sets priceText before the dialog area is built, so createPriceRow can read it.
	 */
	public CommonGridFilterDialog(Shell parentShell, Project project,GridTreeViewer gridTreeViewer,String filterType,String priceText) {
		this(parentShell,project,gridTreeViewer,filterType);
		this.priceText = priceText;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 15;
		layout.marginWidth = 20;
		container.setLayout(layout);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gd_container);
		// Stays null on the non-audit path and is filled with the two general text boxes after the
		// listeners are added.
		Control[] tabList = null;
		createInfoArea(container);
		createGeneralArea(container);
		
		if(isAudit) {
			HLabel lblBlank = new HLabel(container, SWT.NONE);
			lblBlank.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
			lblBlank = new HLabel(container, SWT.NONE);
			lblBlank.setText("以下为审核时过滤条件设置：");
			lblBlank.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 3, 1));
			lblBlank.setForeground(ColorUtils.COLOR_BLUE);
			
		    createAuditArea(container);
		    tabList = new Control[]{txtQty, txtPrice,txtTotalDiff,txtQtyDiff,txtPriceDiff,txtAuditQty,txtAuditPrice};
		}

		// Order matters: initData needs the toolbars and texts created above, and both initUIData
		// and addListener iterate models, which is null until initData runs.
		initData();
		initUIData();
		addListener();
		if(tabList == null) {
			tabList = new Control[]{txtQty, txtPrice};
		}
		container.setTabList(tabList);
		return super.createDialogArea(parent);
	}
	
	/**
	 * For each model, a saved tuple restores the sign (left) and the formatted value (right); with
	 * no saved entry the sign resets to "＞" and the text stays empty.
	 */
	private void initUIData() {
		for(FilterModel model : models) {
			
			Tuple<String, Double> tuple = getTupleParam(model.getFieldName());
			if(tuple == null) {
				model.setToolBarSelection("＞");
				continue;
			}

			Double right = tuple.right();
			model.setTextValue(StringUtil.formatDecimalByDef(right));
			model.setToolBarSelection(tuple.left());
		}
	}
	
	/**
	 * Returns null when there is no ProjectParam or no store for filterType; the cast is unchecked
	 * and expects Tuple<String, Double> values, which is what
	 * EquipmentCompositeGridFilterDialog.okPressed stores.
	 */
	private Tuple<String, Double> getTupleParam(String paramName) {
		if(projectParam == null) {
			return null;
		}
		 Map<String,Object> tranParamStore = projectParam.getFilterStore(filterType);
		if(tranParamStore == null) {
			return null;
		}
		 return (Tuple<String, Double>)tranParamStore.get(paramName);
	}

	/**
	 * The toolbar and text fields must already be set by the create*Row methods, or the models
	 * hold nulls; audit models are added only when isAudit is true.
	 */
	private void initData() {
		models = new ArrayList<FilterModel>();
		models.add(new FilterModel("filter.qty", tbQty, txtQty));
		models.add(new FilterModel("filter.price", tbPrice, txtPrice));
		
		if(!isAudit) {
			return;
		}
		models.add(new FilterModel("filter.totalDiff", tbTotalDiff, txtTotalDiff));
		models.add(new FilterModel("filter.qtyDiff", tbQtyDiff, txtQtyDiff));
		models.add(new FilterModel("filter.priceDiff", tbPriceDiff, txtPriceDiff));
		models.add(new FilterModel("filter.auditQty", tbAuditQty, txtAuditQty));
		models.add(new FilterModel("filter.auditPrice", tbAuditPrice, txtAuditPrice));
	}
	
	/**
	 * Focus selects the whole text, so typing replaces the old value rather than appending to it.
	 */
	private void addListener() {
		for(FilterModel model : models) {
			ToolBar toolBar = model.getToolBar();
			Text text = model.getText();
			addToolBarListener(toolBar, text);
			text.addKeyListener(addKeyEvent(text));
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					text.selectAll();
				}
			});
		}
	}

	/**
	 * Enter re-selects and keeps focus on the same box instead of leaving it; every key event,
	 * Enter included, is then passed to EventUtil.inputDigit.
	 */
	private KeyAdapter addKeyEvent(Text text) {
		return new KeyAdapter() {
			// 回车时，选中txt的全部内容
			@Override
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				if (c == '\r'){
					text.selectAll();
					text.setFocus();
				}
				EventUtil.inputDigit(e);
			}
		};
	}
	
	/**
	 * Picking any comparison sign moves focus to the row's text box with its content selected,
	 * ready for a new value.
	 */
	private void addToolBarListener(ToolBar toolBar, Text text) {
		for(ToolItem toolItem : toolBar.getItems()) {
			toolItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setTextFocus(text);
				}
			});
		}
	}
	
	private void setTextFocus(Text text) {
		text.selectAll();
		text.setFocus();
	}
	
	/**
	 * Each row adds exactly three controls (label, toolbar, text) to the three-column GridLayout,
	 * so any new row must do the same to keep the columns aligned.
	 */
	private void createAuditArea(Composite parent) {
		createTotalDiffRow(parent);
		createQtyDiffRow(parent);
		createPriceDiffRow(parent);
		createAuditQtyRow(parent);
		createAuditPriceRow(parent);
	}
	
	
	/**
	 * Header row whose three labels head the condition, sign and value columns.
	 */
	private void createInfoArea(Composite parent) {
		createLabel(parent, "条件名称");
		createLabel(parent, "比较符");
		createLabel(parent, "比较值");
	}
	
	private Label createLabel(Composite parent, String name) {
		Label label = new HLabel(parent, SWT.NONE);
		label.setText(name);
		
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		label.setLayoutData(layoutData);
		label.setForeground(ColorUtils.COLOR_BLUE);
		return label;
		
	}

	private void createAuditPriceRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("审前单价");
		
		tbAuditPrice = createOperationToolBar(group);
		
		txtAuditPrice = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtAuditPrice.setText("");
		txtAuditPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void createAuditQtyRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("审前工程量");
		
		tbAuditQty = createOperationToolBar(group);
		
		txtAuditQty = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtAuditQty.setText("");
		txtAuditQty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void createPriceDiffRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("单价价差");
		
		tbPriceDiff = createOperationToolBar(group);
		
		txtPriceDiff = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtPriceDiff.setText("");
		txtPriceDiff.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void createQtyDiffRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("工程量量差");
		
		tbQtyDiff = createOperationToolBar(group);
		
		txtQtyDiff = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtQtyDiff.setText("");
		txtQtyDiff.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void createTotalDiffRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("增减比例(%)");
		
		tbTotalDiff = createOperationToolBar(group);
		
		txtTotalDiff = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtTotalDiff.setText("");
		txtTotalDiff.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private void createGeneralArea(Composite parent) {
		createQtyRow(parent);
		createPriceRow(parent);
	}
	
	private HLabel priceLabel;
	/**
	 * The label is kept in a field, unlike the other rows' labels, so its text can come from
	 * priceText.
	 */
	private void createPriceRow(Composite group) {
		priceLabel = new HLabel(group, SWT.NONE);
		priceLabel.setText(StringUtil.isEmpty(priceText)?"单价":priceText);
		
		tbPrice = createOperationToolBar(group);
		
		txtPrice = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtPrice.setText("");
		txtPrice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	
	
	private void createQtyRow(Composite group) {
		Label lblName = new HLabel(group, SWT.NONE);
		lblName.setText("工程量");
		
		tbQty = createOperationToolBar(group);
		
		txtQty = new HText(group, SWT.BORDER | SWT.RIGHT);
		txtQty.setText("");
		txtQty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	/**
	 * The six RADIO items allow one selection at a time, with "＞" selected at first; okPressed
	 * reads the selected item's text, and initUIData restores a sign through
	 * FilterModel.setToolBarSelection.
	 */
	private ToolBar createOperationToolBar(Composite group) {
		ToolBar toolBar = new ToolBar(group, SWT.HORIZONTAL);
		final ToolItem toolItem = new ToolItem(toolBar, SWT.RADIO);
		toolItem.setText("＞");
		toolItem.setSelection(true);
		
		ToolItem toolItem_1 = new ToolItem(toolBar, SWT.RADIO);
		toolItem_1.setText("＜");
		
		ToolItem toolItem_2 = new ToolItem(toolBar, SWT.RADIO);
		toolItem_2.setText("＝");
		
		ToolItem toolItem_3 = new ToolItem(toolBar, SWT.RADIO);
		toolItem_3.setText("≥");
		
		ToolItem toolItem_4 = new ToolItem(toolBar, SWT.RADIO);
		toolItem_4.setText("≤");
		
		ToolItem toolItem_5 = new ToolItem(toolBar, SWT.RADIO);
		toolItem_5.setText("≠");
		return toolBar;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}
	
	
	/**
	 * For each model, takes the text of the selected sign (empty if none) and, when the value is
	 * not null, appends label, sign, formatted value and a space; for example, quantity with "≥"
	 * and 10 gives "工程量≥" then the formatted 10 and a space.
	 */
	@Override
	protected void okPressed() {
		
		StringBuffer qtyBuf = new StringBuffer();
		for(FilterModel model : models) {
			ToolItem[] items = model.getToolBar().getItems();
			String selected = "";
			for(ToolItem item : items) {
				if(item.getSelection()) {
					selected = item.getText();
					break;
				}
			}
			Double textValue = model.getTextValue();
			if(textValue != null) {
				qtyBuf.append(map.get(model.getFieldName())).append(selected).append(StringUtil.formatDecimalByDef(textValue)+" ");
			}
		}
		this.txtQtyPrice = qtyBuf.toString();
		super.okPressed();
	}

	
	/**
	 * Keeps the layout's computed size but at least 400 wide, and at least 480 tall in audit mode
	 * or 250 otherwise, then sets the inherited overrideSize flag.
	 */
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		int minx = 400;
		int miny = isAudit?480:250;
		
		initialSize.x = Math.max(initialSize.x, minx);
		initialSize.y = Math.max(initialSize.y, miny);
		this.overrideSize = true;
		return initialSize;
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("过滤条件设置");
		
	}

	
	/**
	 * Removes every viewer filter except MaterialFilter and EquipmentFilter instances, calls
	 * clearTranParamStore on the root project's ProjectParam, and refreshes the grid.
	 */
	public void removeFilter(CostItem costItem) {
		ViewerFilter[] oldFilters = this.gridTreeViewer.getFilters();
		if(CollectionUtil.isEmpty(oldFilters)) {
			return;
		}
		
		for(ViewerFilter oldFilter : oldFilters) {
			if(oldFilter instanceof MaterialFilter || oldFilter instanceof EquipmentFilter) {
				continue;
			}
			this.gridTreeViewer.removeFilter(oldFilter);
		}
		
		// The cost item is used only to reach its root, which must be a Project for this cast to
		// succeed.
		Project project = (Project)costItem.getRoot();
		IProjectParam projectParam = project.getProjectParam();
		if(projectParam instanceof ProjectParam) {
			((ProjectParam) projectParam).clearTranParamStore();
		}
		GridUtil.refreshGrid(this.gridTreeViewer);
	}

	public List<FilterModel> getModels() {
		return models;
	}
}
