/*
 * Lets the user choose a material price fix template, edit its per-type fix rates, and apply them
 * to the project's selected materials. The chosen template name is kept in curPriceFixName.
 * refreshData reloads matePriceFixList for that name and sets it as the grid input, then updateCom
 * rebuilds the combo and the toolbar state. The toolbar composite tracks unsaved edits, and that
 * flag is checked when the template changes, when OK is pressed and when the dialog closes. On OK
 * the project's template is replaced and supplementary and client-supplied materials may be
 * filtered out. Semi-finished materials are routed through a second dialog before the rates are
 * applied.
 */
package com.drametia.atom.shell.project.material.pricefix;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.priceFix.MatePriceFix;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.pricefix.PriceFixFileHelper;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 材料下浮标准对话框
 *
 */
public class MatePriceFixDialog extends CommonDialog implements IPriceFixCtrl{

	private static String COLUMNFILE="matePriceFixGridScheme.xml";
	
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	
	/**
	 * Name of the template currently loaded. An empty name means no template, and on OK the
	 * materials are then applied without splitting out semi-finished ones.
	 */
	private String curPriceFixName;
	
	//浮动标准列表
	private List<MatePriceFix> matePriceFixList;
	/**
	 * The caller's list, which okPressed filters in place by removing materials.
	 */
	private List<Material> selectMaterials;

	private Combo cmbStandard;
	private Button btnApplyBC;
	private Project project;
	private Button btnCarry;
	private Button btnApplyJG;
	
	/**
	 * Holds the unsaved-edit flag and performs the save or export of the current template.
	 */
	private PriceFixCustomToolBarComposite toolBarCom;

	/**
	 * Set by checkSave so that close(), which runs after OK, does not ask about unsaved edits a
	 * second time.
	 */
	private boolean isNormalClose;
	
	public MatePriceFixDialog(Shell parentShell, Project project, List<Material> selectMaterials) {
		super(parentShell);

		this.project = project;
		this.selectMaterials = selectMaterials;
		this.curPriceFixName = project.getMatePriceFixFileName();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container=(Composite)super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		
		// Must run before the grid is built, because creating the grid calls refreshData, and
		// updateCom then uses cmbStandard and toolBarCom created here.
		createTopComposite(container);
		
		createGroup(container);
		
		//创建结果树列表
		createGridTreeViewer(container);
		
		return container;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		 return super.createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		// Each checkbox first adds a column to the bar's grid layout so it gets its own cell. Both
		// start checked, so by default supplementary and client-supplied materials are left out of
		// the fix.
		btnApplyBC = new HButton(parent, SWT.CHECK);
		btnApplyBC.setText("补充材料不做下浮");
		btnApplyBC.setSelection(true);
		
		((GridLayout)parent.getLayout()).numColumns++;
		btnApplyJG = new HButton(parent, SWT.CHECK);
		btnApplyJG.setText("甲供材料不做下浮");
		btnApplyJG.setSelection(true);
	}
	
	/***创建结果树*/
	private void createGridTreeViewer(Composite container) {
		gridTreeViewer = new GridTreeViewer(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		GridData gdData=new GridData(GridData.FILL_BOTH);
		gdData.heightHint=500;
		grid.setLayoutData(gdData);
		grid.setRowHeaderVisible(true);
		grid.setHeaderVisible(true);
	    grid.setLinesVisible(true);
	    
	    //生成树Viewer会话
	 	generateGridTreeViewer();
	 	
	 	gridTreeViewer.setContentProvider(new CommonContentProvider());
	 	// isInit is true only here, so rates are synced from the project only when the dialog is
	 	// first built, never after a template switch.
	 	refreshData(true);
	}
	
	//刷新数据
	private void refreshData(boolean isInit) {
		// Reloading from the template for the project's cost quota discards any rates edited in
		// the grid but not saved.
		matePriceFixList = PriceFixFileHelper.readMatePriceFixList(project.getCostQuotaName(), curPriceFixName);
		if(isInit && PriceFixFileHelper.USER_EDIT_FILE.equals(curPriceFixName)) {
			//若是最近一次状态，则同步一下最近一次的下浮率
			initData();
		}
		gridTreeViewer.setInput(matePriceFixList);
		
		updateCom();
	}
	
	/**
	 * Overwrites each template entry's rate with the rate of the project's stored entry that has
	 * the same name. Entries with no match keep the template's rate. A null list, a null file or
	 * an empty stored list leaves everything unchanged.
	 */
	private void initData() {
		PriceFixFile priceFixFile = project.getPriceFixFile();
		if (matePriceFixList == null || priceFixFile == null) {
			return;
		}
		
		//下浮标准->材料类型下浮标准
		List<MatePriceFix> orignalFile = priceFixFile.getMatePriceFixList();
		if (CollectionUtil.isEmpty(orignalFile)) {
			return;
		}
		for (MatePriceFix matePriceFix : matePriceFixList) {
			MatePriceFix orignal = orignalFile.stream().filter(fix -> StringUtil.sameStr(matePriceFix.getName(), fix.getName())).findAny().orElse(null);
			if (orignal == null) {
				continue;
			}
			
			matePriceFix.setFixRate(orignal.getFixRate());
		}
	}
	
	/**
	 * 生成树Viewer列信息
	 */
	private void generateGridTreeViewer() {
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPropertyPersistent.readScheme(COLUMNFILE);
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		columnGenerator.registDataViewer(MatePriceFix.class, new EasyDataViewer() {
			@Override
			public RefreshType setFieldValue(Object obj, String fieldName, Object elemet) {
				// Only fixRate input gets extra checks; every other field goes straight to the
				// base viewer.
				if (obj instanceof MatePriceFix) {
					MatePriceFix matePriceFix = (MatePriceFix) obj;
					if ("fixRate".equals(fieldName)) {
						String str = String.valueOf(elemet);
						// Empty or non-numeric input is dropped without changing the model or
						// marking the template modified.
						if (StringUtil.isStringEmptyOrNull(str)) {
							return RefreshType.NONE;
						}
						if (!NumberUtil.isDouble(str)) {
							return RefreshType.NONE;
						}
								
						Double newValue = Double.valueOf(String.valueOf(elemet));
						if (newValue == matePriceFix.getFixRate()) {
							return RefreshType.NONE;
						}
								
						//4舍5入（保留3位小数）
						newValue = FuncMath.roundFloatTo(newValue, 3);
						RefreshType refreshType = super.setFieldValue(obj, fieldName, newValue);
						
						// Marks the template modified, so switching templates, pressing OK or
						// closing will ask whether to save.
						toolBarCom.setModify(true);
						
						return refreshType;
					}
				}
				
				return super.setFieldValue(obj, fieldName, elemet);
			}
		});
		columnGenerator.generateColumns();
		
		configViewer(columnGenerator);
	}
	
	private void configViewer(ColumnGenerator columnGenerator) {
		// Looks up the fix rate column by field name; if the scheme has no such column, the
		// default label and editing stay in place.
		GridViewerColumn gridViewerColumn = columnGenerator.getColumnViewers().get("fixRate");
		if (gridViewerColumn == null || gridViewerColumn.getColumn() == null) {
			return;
		}
		
		gridViewerColumn.setLabelProvider(new DefaultColumnLabelProvider("fixRate", 
				columnGenerator.getDataViewers()) {

			@Override
			public Color getBackground(Object element) {
				// Uses the same PriceFixFileHelper.canEdit check as the editing support below, so
				// a grey background always means the cell cannot be edited.
				if(!PriceFixFileHelper.canEdit(curPriceFixName, project, false)) {
					return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
				}else {
					return super.getBackground(element);
				}
			}
		});
		
		gridViewerColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer, 
				"fixRate", columnGenerator.getDataViewers()) {
			
			@Override
			public boolean canEdit(Object element) {
				return PriceFixFileHelper.canEdit(curPriceFixName, project, false);
			};
		});
	}
	
	private void createTopComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lbl = new Label(composite, SWT.NONE);
		lbl.setText("下浮率模板：");
			
		cmbStandard = new Combo(composite, SWT.READ_ONLY);
		cmbStandard.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		addComboListener();
		
		toolBarCom = new PriceFixCustomToolBarComposite(composite, this, false);
	}
	
	private void addComboListener() {
		cmbStandard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// checkModify returning false means the user did not let the switch go ahead, so
				// the combo is reset to the template still shown.
				boolean checkModify = toolBarCom.checkModify(false);
				if (!checkModify) {
					//退回到原来的选择
					cmbStandard.setText(curPriceFixName);
					return;
				}
				
				String selectedName = cmbStandard.getText();
				// Picking the name already loaded does nothing, so unsaved grid edits are kept.
				if (StringUtil.sameStr(selectedName, curPriceFixName)) {
					return;
				}
				
				curPriceFixName = selectedName;
				// Passes false so the new template's own rates are shown without syncing from the
				// project; the modify flag is then cleared because the grid holds freshly loaded
				// data.
				refreshData(false);
				
				toolBarCom.setModify(false);
			}
		});
	}
	
	private void createGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 80;
		
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText("小数位设置");
		
		btnCarry = new Button(group, SWT.RADIO);
		btnCarry.setText("向上进位");
		// Rounding up is the default. Only this radio's state is read later, as the rounding flag
		// for the apply calls; the rounding radio is its complement.
		btnCarry.setSelection(true);
		Button btnRound = new Button(group, SWT.RADIO);
		btnRound.setText("四舍五入");
		
		Label lblNotice = new Label(group, SWT.NONE);
		lblNotice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		lblNotice.setText("注：建议优先使用向上进位，确保调整后单价不超限。");
		lblNotice.setForeground(ResourceManager.getColor(0, 0, 255));
	}
	
	@Override
	protected void okPressed() {
		// A false result means the user cancelled the dialog or the save did not succeed, so
		// nothing is applied.
		if (!checkSave()) {
			return;
		}
		
		/*
		 * 定额类型由旧转化为新，或者由新转化为旧，需要同步材料类型
		 */
		boolean oldFileNewType = project.getPriceFixFile() == null ? project.is17CostQuota() : project.getPriceFixFile().isNewMateType();
		// The type flag is read before and after changeMatePriceFixFile because that call may
		// replace the project's price fix file. The XOR is true only when the flag flips; for
		// example, old true and new false gives needChange true, and filtered-out materials then
		// have their fix type and rate cleared.
		project.changeMatePriceFixFile(curPriceFixName, matePriceFixList);
		boolean newFileNewType = project.getPriceFixFile() == null ? project.is17CostQuota() : project.getPriceFixFile().isNewMateType();
		boolean needChange = oldFileNewType ^ newFileNewType;
		
		//过滤补充材料和甲供材料，这个要在判断没有下浮标准名称之前处理
		if (btnApplyBC.getSelection()) {
			filterBCMates(selectMaterials, needChange);
		}
		if (btnApplyJG.getSelection()) {
			filterJGMates(selectMaterials, needChange);
		}
		
		// With no template, all remaining materials are applied directly and semi-finished ones
		// get no extra dialog.
		if (StringUtil.isStringEmptyOrNull(curPriceFixName)) {
			project.applyMatePriceFix(selectMaterials, btnCarry.getSelection());
			super.okPressed();
			return;
		}
		
		//区分半成品跟非半成品
		List<BcpMatePriceFixModel> bcpMaterials = new ArrayList<>();
		List<Material> otherMaterials = new ArrayList<>();
		separateMaterials(selectMaterials, bcpMaterials, otherMaterials);
		if (!CollectionUtil.isEmpty(bcpMaterials)) {
			//判断是否含有半成品
			doBCPMaterials(bcpMaterials);
		}
		// Runs after the semi-finished dialog has closed, so both groups use the same rounding
		// choice.
		project.applyMatePriceFix(otherMaterials, btnCarry.getSelection());
		super.okPressed();
	}
	
	private boolean checkSave() {
		// Set before any prompt, because both the cancel path and super.okPressed reach close(),
		// and close() must not ask again.
		isNormalClose = true;
		
		if (!toolBarCom.isModify()) {
			return true;
		}
		
		// Declining here cancels the whole dialog, not just the save.
		if (!DialogAssistant.openConfirm("数据已做更新是否应用并保存到模板中？")) {
			super.cancelPressed();
			return false;
		}
		
		return toolBarCom.doSaveOrExport(true, true);
	}
	
	@Override
	public boolean close() {
		// Catches closes where checkSave did not run, such as the window close button or cancel.
		// Declining the prompt discards the edits.
		if (!isNormalClose && toolBarCom.isModify()) {
			if (!DialogAssistant.openConfirm(String.format("【%s】有未保存的修改内容，需要保存吗?", getCurPriceFixName()))) {
				return super.close();
			}
			
			toolBarCom.doSaveOrExport(true, true);
		}
		
		return super.close();
	}
	
	//过滤补充材料
	private void filterBCMates(List<Material> materials, boolean needClearType) {
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		
		Iterator<Material> iterator = materials.iterator();
		while(iterator.hasNext()){
			Material material = iterator.next();
			// Only system-sourced materials are kept; a material from any other source is removed
			// from the list.
			if (MateSource.SYSMate.equals(material.getMateSrc())) {
				continue;
			}
			if (needClearType) {
				material.setPriceFixType(null);
				material.setFixRate(0);
			}
			iterator.remove();
		}
	}
	
	//过滤甲供材料
	private void filterJGMates(List<Material> materials, boolean needClearType) {
		if (CollectionUtil.isEmpty(materials)) {
			return;
		}
		Iterator<Material> iterator = materials.iterator();
		while(iterator.hasNext()){
			Material material = iterator.next();
			// Materials flagged as client-supplied are removed; all others stay.
			if (material.isJg()) {
				if (needClearType) {
					material.setPriceFixType(null);
					material.setFixRate(0);
				}
				iterator.remove();
			}
		}
	}
	
	private void separateMaterials(List<Material> allMaterials, List<BcpMatePriceFixModel> bcpMaterials, List<Material> otherMaterials) {
		if (CollectionUtil.isEmpty(allMaterials)) {
			return;
		}
		
		for (Material material : allMaterials) {
			// RCJ type "CB" marks a semi-finished material. It is wrapped with its selection flag
			// false until the user marks it.
			if ("CB".equals(material.getRCJType())) {
				bcpMaterials.add(new BcpMatePriceFixModel(material));
			} else {
				otherMaterials.add(material);
			}
		}
	}
	
	/***
	 * 半成品下浮标准
	 * 打开半成品选择对话框，由用户选择需要改为商品砼的半成品后逐个应用下浮
	 * */
	private void doBCPMaterials(List<BcpMatePriceFixModel> bcpMaterials) {

		// After the dialog returns, every semi-finished material is applied, and its selection
		// flag tells applyBCPMatePriceFix whether the user marked it for ready-mixed concrete.
		BCPMatePriceFixDialog dialog = new BCPMatePriceFixDialog(getShell(), bcpMaterials);
		dialog.open();
		
		boolean isRoundingCeiling = btnCarry.getSelection();
		for(BcpMatePriceFixModel bcpMatePriceFixModel : bcpMaterials){
			project.applyBCPMatePriceFix(bcpMatePriceFixModel.getMaterial(), bcpMatePriceFixModel.isSelection(), isRoundingCeiling);
		}
		
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(550, 500);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("下浮率设置");
	}

	/**
	 * 返回材料浮动列表
	 * @return
	 */
	public List<MatePriceFix> getMatePriceFixList() {
		return matePriceFixList;
	}

	@Override
	public String getCurPriceFixName() {
		return curPriceFixName;
	}

	@Override
	public void setCurPriceFixName(String name, boolean change) {
		// A name equal to the current one is skipped unless change is true, which forces a reload
		// of the same template.
		if (StringUtil.sameStr(curPriceFixName, name) && !change) {
			return;
		}
		curPriceFixName = name;
		refreshData(false);
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public Combo getCmbStandard() {
		return cmbStandard;
	}

	@Override
	public void updateCom() {
		List<String> nameList = PriceFixFileHelper.readPriceFixNameList(project, true);
		// An empty first entry lets the user choose no template; a null current name is shown as
		// that entry.
		nameList.add(0, "");
		cmbStandard.setItems(nameList.toArray(new String[0]));
		cmbStandard.setText(StringUtil.isEmpty(curPriceFixName) ? "" : curPriceFixName);
		
		toolBarCom.updateByFixName(curPriceFixName);
		
		gridTreeViewer.refresh();
	}

	@Override
	public List<Object> getCurrentData() {
		List<MatePriceFix> matePriceFixs = getMatePriceFixList();
		if (CollectionUtil.isEmpty(matePriceFixs)) {
			// Returns null rather than an empty list when there are no rows.
			return null;
		}
		
		return new ArrayList<Object>(matePriceFixs);
	}
}
