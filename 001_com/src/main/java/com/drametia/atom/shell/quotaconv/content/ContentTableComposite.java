/*
 * Shows a quota's content rows in a grid, with a bar of material buttons under it, and puts an
 * AdjustInfoComposite on the right of a horizontal sash. setQuota finds the project and material
 * list from the quota's root, matches the coefficient column to the project, and passes the quota
 * to the grid, the right panel and each registered MaterialEditingSupport. The constructor builds
 * the left part before the right part, and only then calls initApplyRangeSelect, which needs
 * cboApply to exist. setObserverContainer must be called before updateQuotaConvertObservers or
 * performRefresh, because both use the container without a null check.
 */
package com.drametia.atom.shell.quotaconv.content;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.uimemento.CompositeUIMemento;
import com.drametia.atom.shell.frame.views.uimemento.GridCompositeUIMemento;
import com.drametia.atom.shell.project.precision.editingsupport.MaterialEditingSupport;
import com.drametia.atom.shell.quotaconv.AdjustInfoComposite;
import com.drametia.atom.shell.quotaconv.content.action.ContentTableActionGrp;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.util.inf.IQuotaConvertRelativeComposite;
import com.drametia.atom.shell.util.inf.IQuotaRelativeComposite;
import com.drametia.basic.ui.command.CommandComposite;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.specialchar.SpecialCharDialog;
import com.drametia.basic.ui.specialchar.SpecialCharObserver;
import com.drametia.basic.ui.specialchar.SpecialCharUtils;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class ContentTableComposite extends CommandComposite implements IQuotaRelativeComposite, IQuotaConvertRelativeComposite,SpecialCharObserver,IUIBackup,IRefreshable,IContentTableProvider{
	private Button btnAddMaterial;//主材新增
	private Button btnAdjustMaterial;//主材调整
	private Button btnReplaceMaterial;//主材替换
	private Button btnDeleteMaterial;//主材删除
	private Button btnEditSemiProduct;
	private Button btnSaveAsUserMaterial;//保存为补充材料
	private Button btnPPJDialog;
	private Combo cboApply; // 应用范围选择
	/**
	 * Current quota, kept so that setQuota can compare by identity and choose between setting new
	 * grid input and only refreshing.
	 */
	private Quota quota;
	/**
	 * Cleared and re-derived on every setQuota call, so a value stored through setMaterialList
	 * lasts only until the next setQuota.
	 */
	private MaterialList materialList;

	private AdjustInfoComposite convertListCom;//调价本

	private IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
	/**
	 * Filled by callers through getEdtingSupport; setQuota passes each new quota to every entry.
	 */
	private List<MaterialEditingSupport> edtingSupport = new ArrayList<MaterialEditingSupport>();
	private GrpListingComposite observerContainerControl; //观察者

	/**
	 * Taken from the first quota whose root is a Project and kept after that; later quotas do not
	 * replace it.
	 */
	private Project project;
	/**
	 * Last visibility applied to the "系数" column; it starts at true, so removeXMCoefColumn first
	 * changes the column only when the project check returns false.
	 */
	private boolean coefColumnVisible = true;
	private QuotaContentGridComposite contentGridComposite;

	public AdjustInfoComposite getConvertListCom() {
		return convertListCom;
	}

	/**
	 * Registers this composite as both a quota-convert and a quota-relative observer, gives the
	 * convert observer list to the content data viewer so its edits reach the observers, and hands
	 * the same container to the right panel.
	 */
	@Override
	public void setObserverContainer (GrpListingComposite observerContainer){
		this.observerContainerControl = observerContainer;
		this.observerContainerControl.getQuotaConvertObservers().registObserver(this);
		this.observerContainerControl.getQuotaRelativeObservers().registObserver(this);
		contentGridComposite.getContentDataViewer().setObserverList(observerContainer.getQuotaConvertObservers());
		convertListCom.setObserverContainer(observerContainer);
	}
	
	/**
	 * Loads a quota, which may be null, into both panels.
	 */
	@Override
	public void setQuota(Quota quota) {
		// Cleared first so that a null quota, or a root that is not a Project, leaves the list
		// null instead of stale.
		this.materialList = null;
		if (quota != null) {
			if (this.project == null) {
				IBaseItem item = quota.getRoot();
				if (item instanceof Project) {
					this.project = (Project) item;
				}
			}
			if (this.project != null) {
				this.materialList = this.project.getMaterialList();
			}
		}

		// Runs before the input changes so the coefficient column already matches the project when
		// rows are drawn.
		removeXMCoefColumn();

		// Compared by identity. A different quota becomes the grid input and the right panel's
		// quota; the same quota only repaints the grid rows. Both paths reload the right panel's
		// data.
		if (this.quota != quota) {
			this.quota = quota;
			this.contentGridComposite.setInput(quota);
			// Null during the constructor, because the left part calls setQuota before the right
			// part is built.
			if (convertListCom != null) {
				convertListCom.setQuota(quota);
				convertListCom.refreshData();
			}
		}
		else {
			refreshQuotaContent();
			if (convertListCom != null) {
				convertListCom.refreshData();
			}
		}

		if (edtingSupport.isEmpty()) {
			return;
		}
		for (MaterialEditingSupport mateEditing : edtingSupport) {
			mateEditing.setQuota(quota);
		}
		
	}
	/**
	 * Repaints the existing grid rows without replacing the input.
	 */
	private void refreshQuotaContent() {
		GridUtil.refreshGrid(contentGridComposite.getGridTreeViewer());
	}

	/**
	 * Pushes the current quota to the right panel again even when it is unchanged, then refreshes
	 * both panels.
	 */
	@Override
	public void refreshData() {
		convertListCom.setQuota(quota);
		this.refreshQuotaContent();
		convertListCom.refreshData();
	}
	
	/**
	 * Needs setObserverContainer to have run, otherwise observerContainerControl is null.
	 */
	public void updateQuotaConvertObservers (){
		this.observerContainerControl.getQuotaConvertObservers().updateObservers();
	}
	
	/**
	 * Shows the adjustment panel by default.
	 */
	public ContentTableComposite(Composite parent,  int style) {
		this(parent, true, style);
	}

	public ContentTableComposite(Composite parent, boolean adjCmpVisable, int style) {
		super(parent,  style);
		this.setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.RIGHT | SWT.HORIZONTAL);
		createContentLeftPart(sashForm); // 内容左边部分的布局
		createConvertRightPart(sashForm); // 调价和分量计算的部分

		if (!adjCmpVisable) {
			// A weight of 0 collapses the right panel entirely; 7:2 otherwise gives the grid about
			// 78% of the width.
			sashForm.setWeights(new int[] { 80, 0 });
		}
		else {
			sashForm.setWeights(new int[] { 7, 2 });
		}		
		
		// Must come after createContentLeftPart, which creates cboApply.
		this.initApplyRangeSelect(); // 初始化应用范围下拉框

		// Makes insertSpecialChar receive characters chosen in the shared special-character
		// dialog.
		SpecialCharDialog.getInstance().registerObserver(this);					  

	}

	public QuotaContentGridComposite getContentGridComposite() {
		return contentGridComposite;
	}

	/**
	 * The anonymous subclass places the material button bar under the grid and attaches the
	 * context menu once the grid exists.
	 */
	private void createContentLeftPart(Composite sashForm) {
		contentGridComposite = new QuotaContentGridComposite(sashForm,"contentGridScheme.xml"){

			@Override
			public Composite createBottomPart(Composite parent) {
				return ContentTableComposite.this.createLeftButtons( parent);
			}
			
			@Override
			public void createGridPart(Composite parent) {
				super.createGridPart(parent);
				buildPopMenu();
			}
			
			private void buildPopMenu() {
		        ContentTableActionGrp actionGrp = new ContentTableActionGrp(ContentTableComposite.this);
		        MenuManager menuMgr = new MenuManager();
		        Menu menu = menuMgr.createContextMenu(grid);
		        actionGrp.fillContextMenu(menuMgr);
		        grid.setMenu(menu);
			}
			
		};
		// Here quota is still null and the right panel does not exist yet. The call therefore
		// leaves materialList null, returns early from removeXMCoefColumn because project is null,
		// takes the same-quota refresh branch, skips the null convertListCom and returns on the
		// empty editing-support list.
		this.setQuota(this.quota);
		
	}
	
	/**
	 * Despite the name, shows or hides the "系数" column to match CostQuotaUtil.isFJCostQuota. For
	 * example, if the flag is true and the project is not an FJ quota, the column is hidden,
	 * marked not-modify-visible and the flag becomes false; a repeat call then returns at once. If
	 * the column is missing, the flag is left alone so a later call tries again.
	 */
	public void removeXMCoefColumn() {
		if (this.project == null) {
			return;
		}

		boolean fjCostQuota = CostQuotaUtil.isFJCostQuota(this.project);
		if (fjCostQuota == coefColumnVisible) {
			return;
		}
		GridColumn coefColumn = this.getGrid().getColumn("系数");
		if (coefColumn == null) {
			return;
		}
		coefColumnVisible = fjCostQuota;
		coefColumn.setVisible(fjCostQuota);
		coefColumn.setNotModifyVisible(!fjCostQuota);
	}

	/**
	 * Builds the 12-column bar in this order: the five material buttons, any extension-point
	 * buttons, the two remaining buttons, the label and the range combo. No listeners are attached
	 * here; the buttons are exposed through getters. The combo is filled but not selected, because
	 * initApplyRangeSelect does that later.
	 */
	private Composite createLeftButtons(Composite parent) {
 
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = this.getGridLayout();
		gridLayout.numColumns = 12;
		gridLayout.horizontalSpacing = 2;
		cmpContainer.setLayout(gridLayout);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 基本按钮
		btnAddMaterial = new Button(cmpContainer, SWT.NONE);
		btnAddMaterial.setText("新增");
		
		btnAdjustMaterial = new Button(cmpContainer, SWT.NONE);
		btnAdjustMaterial.setText("调整");

		btnReplaceMaterial = new Button(cmpContainer, SWT.NONE);
		btnReplaceMaterial.setText("替换");
		
		btnDeleteMaterial = new Button(cmpContainer, SWT.NONE);
		btnDeleteMaterial.setText("删除");

		btnEditSemiProduct = new Button(cmpContainer, SWT.NONE);
		btnEditSemiProduct.setText("编辑组成"); 

       // 预留给扩展点的位置
	   BaseUIFuncExtendUtil.buildButtonBar(this,cmpContainer,this.getClass().getName());

		btnSaveAsUserMaterial = new Button(cmpContainer, SWT.NONE);
		btnSaveAsUserMaterial.setText("存为补充材料");
		
		btnPPJDialog = new Button(cmpContainer, SWT.NONE);
		btnPPJDialog.setText("查询品牌价");

		Label lbl =  createLabel(cmpContainer, "修改单价");
		lbl.setForeground(ColorUtils.COLOR_BLUE);
		
		String[] items = getApplyRange(); // 下拉框选项
		cboApply = new Combo(cmpContainer, SWT.READ_ONLY);
		cboApply.setItems(items);

		return cmpContainer;
		
	}
	
	/**
	 * A single-column GridLayout with no margins, so the adjustment panel fills the whole right
	 * side.
	 */
	private void createConvertRightPart(Composite sashForm) {
		Composite rightCom = new Composite(sashForm, SWT.NONE);
		rightCom.setLayoutData(new FormData());
		GridLayout gridLayout = new GridLayout(1,false);
		gridLayout.marginHeight=0;
		gridLayout.marginWidth=0;
		gridLayout.verticalSpacing=0;
		rightCom.setLayout(gridLayout);
		convertListCom = new AdjustInfoComposite(rightCom);
		convertListCom.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public List<MaterialEditingSupport> getEdtingSupport() {
		return edtingSupport;
	}

	/**
	 * Combines the material editing supports with the "qty" column's editing support. It requires
	 * a column viewer keyed "qty" whose editing support is a DefaultEditingSupport; otherwise the
	 * lookup or the cast fails.
	 */
	public List<DefaultEditingSupport> getEdtingSupports() {
		List<DefaultEditingSupport> list = new ArrayList<DefaultEditingSupport>();
		list.addAll(edtingSupport);
		DefaultEditingSupport des = (DefaultEditingSupport) (this.getGenerator().getColumnViewers().get("qty")).getEditingSupportex();
		list.add(des);
		return list;
	}

	public GridTreeViewer getGridViewer() {
		return contentGridComposite.getGridTreeViewer();
	}
	
	/**
	 * Rows whose data is not a Content are skipped; a Content with no material adds a null entry.
	 */
	public List<Material> getSelectMaterials() {

		GridItem[] items = this.getGrid().getSelection();

		List<Material> list = new ArrayList<Material>();
		for (GridItem item : items) {
			Object data = item.getData();
			if (data instanceof Content) {
				Content content = (Content) data;
				Material material = content.getMaterial();
				list.add(material);
			}
		}
		return list;
	}
	
	/**
	 * Only the grid is returned, so special characters can be inserted only into the grid.
	 */
	public List<Control> getObserverControl() {
		List<Control> lstControls = new ArrayList<Control>();
		lstControls.add(this.getGrid());
	
		return lstControls;
	}
	
	/**
	 * Inserts only when the focused cell is in the name, mspec or calcUnit column. The focus
	 * cell's x value indexes columnList, so the column list order must match the grid's column
	 * order. On success it refreshes the viewer and marks the active view dirty.
	 */
	public void insertSpecialChar(Control control,String specialChar) {
		if (!(control instanceof Grid)) {
			return ;
		}
		
		List<ColumnProperty> columnList = contentGridComposite.getColumnGenerator().getColumnList();
		if (!SpecialCharUtils.canInsert(this.getGrid(), columnList)) {
			return ;
		}
		Point point = this.getGrid().getFocusCell();
		ColumnProperty columnProperty = columnList.get(point.x);
		String fieldName = columnProperty.getFieldName();
		if (!(fieldName.equals("name")||fieldName.equals("mspec")||fieldName.equals("calcUnit"))) {
			return;
		}
		
		SpecialCharUtils.insertSpecialChar(this.getGrid(), fieldName,contentGridComposite.getContentDataViewer(), specialChar);
		getGridViewer().refresh();	

		ProjectViewUtils.setActiveDirty(true);				  

	}
	
	/**
	 * Removes at most one entry: the first one that is the same object (==) as the content's
	 * material. A null content does nothing.
	 */
	public void removeUselessMaterial(List<Material> materials, Content content) {
		if (content != null) {
			Material key = content.getMaterial();
			for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();) {
				Material material = iterator.next();
				if (material == key) {
					iterator.remove();
					return;
				}
			}
		}
	}
	
	 /**
	  * Returns true only when the new value is a parsable String or a Double that differs from the
	  * material's market price. For example, "12.5" against 12.0 gives true, while "abc" is caught
	  * as a NumberFormatException and gives false. Double.compare treats NaN as equal to NaN, and
	  * 0.0 and -0.0 as different.
	  */
	 protected boolean checkPriceValue(Object element, Object value ) {
	        if (element instanceof Content) {
	            Material mate = ((Content)element).getMaterial();
	            if (mate == null) {
	                return false;
	            }
	            try {
                    if (value instanceof String) {
                        double price = Double.valueOf((String) value);
                        if (Double.compare(price, mate.getMarketPrice()) != 0) {
                            return true;
                        }
                    } else if (value instanceof Double) {
                        if (Double.compare((Double)value, mate.getMarketPrice()) != 0) {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } catch (NumberFormatException e) {
                }
	        } 
            return false;
	}

	public void setMaterialList(MaterialList materialList) {
		this.materialList = materialList;
	}

	public MaterialList getMaterialList() {
		return this.materialList;
	}

	public GrpListingComposite getObserverContainerControl() {
		return observerContainerControl;
	}

	public IMaterialService getMaterialService() {
		return materialService;
	}
	
	public Button getBtnAddMaterial() {
		return btnAddMaterial;
	}

	public Button getBtnAdjustMaterial() {
		return btnAdjustMaterial;
	}
	
	public Button getBtnReplaceMaterial() {
		return btnReplaceMaterial;
	}

	public Button getBtnDeleteMaterial() {
		return btnDeleteMaterial;
	}

	public Button getBtnSaveAsUserMaterial() {
		return btnSaveAsUserMaterial;
	}

	public Button getBtnEditSemiProduct() {
		return btnEditSemiProduct;
	}
	
	public Button getBtnPPJDialog() {
		return btnPPJDialog;
	}

	public ColumnGenerator getGenerator() {
		return this.contentGridComposite.getColumnGenerator();
	}

	public Grid getGrid() {
		return contentGridComposite.getGrid();
	}

	public Quota getQuota() {
		return this.quota;
	}

	/**
	 * Combines the grid viewer's state with the right panel's own memento, when the panel exists.
	 */
	@Override
	public IUIMemento backup() {
		CompositeUIMemento memento = new CompositeUIMemento();
		memento.add(new GridCompositeUIMemento(this.getGridViewer()));
		if (this.convertListCom != null) {
			memento.add(this.convertListCom.backup());
		}
		return memento;
	}
	/**
	 * Reloads both panels and then notifies the convert observers, so it also needs the observer
	 * container.
	 */
	@Override
	public void performRefresh() {
		this.refreshData();
		this.updateQuotaConvertObservers();
	}
	
	/**
	 * Sets zero margin height and spacing and leaves the margin width at its default; every call
	 * returns a new instance.
	 */
	private GridLayout getGridLayout(){
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight=0;
		gridLayout.horizontalSpacing=0;
		gridLayout.verticalSpacing=0;
		gridLayout.makeColumnsEqualWidth=false;
		return gridLayout;
	}

	public Combo getCboApply() {
		return cboApply;
	}
	
	 // 下拉框选项
	private String[] getApplyRange() {
		// The array order (inquiry, quota, unit project, project) sets both the combo order and
		// the index that initApplyRangeSelect selects.
		String prjRange = ApplyRange.PROJECT.getRangeDescription();
		String unitPrj = ApplyRange.UNITPROJECT.getRangeDescription();
		String quota=ApplyRange.QUOTA.getRangeDescription();
		String inquiry=ApplyRange.INQUIRY.getRangeDescription();

		String[] items = { inquiry, quota,unitPrj, prjRange };
		return items;
	}

	// 刚进该界面时,通过用户参数将功能运用范围指定下拉框默认选中某项.
	public void initApplyRangeSelect() {

		// Selects the first item that matches the user's stored range setting; if nothing matches,
		// the combo stays unselected.
		String[] items = getApplyRange();
		String userDefine = CostItemUtil.getUserRangeDefine();
		for (int index = 0; index < items.length; index++) {
			if (StringUtil.sameStr(userDefine, items[index])) {
				if (cboApply != null) {
					cboApply.select(index);
				}
				return;
			}
		}

	}

	/**
	 * Exposes the inner grid composite instead of this wrapper.
	 */
	@Override
	public BaseGridComposite getControl() {
		return this.contentGridComposite;
	}
}
