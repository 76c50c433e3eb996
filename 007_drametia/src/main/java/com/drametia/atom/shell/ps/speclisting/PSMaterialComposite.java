/*
 * Builds the progress-settlement material grid panel: a material table that is read-only, plus a
 * price-difference total in the toolbar, a button for setting adjustment, and right-click menus
 * for batch price operations. Batch actions share one path: they read the selected materials,
 * filter or validate them, change a field through the settlement service or a setter, recalculate
 * through PSMatrtialUpdateHandler.updateMateTJPrice, and refresh the grid. The info-price action
 * keeps the chosen file names in the monFileList field. It validates those files for existence and
 * permission under a progress dialog, and only then applies them to the selected rows. Instances
 * register with PSCompositeManager on construction and unregister in dispose.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.MaterialComposite16;
import com.drametia.atom.shell.project.material.PSApplyMonFileToJSPriceHandler;
import com.drametia.atom.shell.project.material.PSMateFxCoefColLabelProvider;
import com.drametia.atom.shell.project.material.PSMaterialDataViewerEx;
import com.drametia.atom.shell.project.material.PSMaterialEdtingSupport;
import com.drametia.atom.shell.project.material.PSMaterialTJDialog;
import com.drametia.atom.shell.project.material.PSMatrtialUpdateHandler;
import com.drametia.atom.shell.project.material.PSMonFileSelectionDialog;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialEdtingSupport;
import com.drametia.atom.shell.project.monfile.composite.MonFileChecker;
import com.drametia.atom.shell.project.monfile.composite.MonFileSelectionDialog;
import com.drametia.atom.shell.ps.IRefreshColumn;
import com.drametia.atom.shell.ps.PSCompositeManager;
import com.drametia.atom.shell.ps.utils.PSColumnLocknUnlock;
import com.drametia.atom.shell.ps.utils.PSMaterialComparatorUtil;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public class PSMaterialComposite extends MaterialComposite16 implements IRefreshColumn {
	/**
	 * Not final because getJSPriceMenuItemName overwrites it with a label built from the current
	 * period name.
	 */
	protected String BATCH_SET_JSPRICE = "批量设置信息价->结算单价";
	protected String BATCH_SET_ZCPRICE = "批量设置主材动态价->结算单价";
	protected static final String BATCH_JC_GRP = "批量设置调差";						//批量设置调差

	protected static final String BATCH_SET_TC = "批量设为调差";				//批量设为调差
	protected static final String BATCH_UNSET_TC = "批量取消调差";			//批量取消调差
	
	protected PSMatrtialUpdateHandler updateMaterialHandler;
	protected static final String adjustPricefieldName = "adjustPrice";
	/**
	 * Filled by doApplyFromMonFileAction, then read by invalidMonFiles and switchMonFile, so it
	 * only holds the choices from the most recent dialog.
	 */
	private List<String> monFileList; // 信息价文件和机械台班文件列表
	/**
	 * Created lazily by getPsService and then cached; use that method rather than this field
	 * directly.
	 */
	private IProgressSettlementService ps;	
	/**
	 * Created in createMateToolBarRightPart, so that method must run before writingPriceInfo
	 * writes the total here.
	 */
	private Text txtJcTotal;
	private static final String JCTOTALTEXT="价差汇总:";
	@Override
	public boolean isDispose() {
		return super.isDisposed();
	}
	@Override
	public void dispose() {
		// Pairs with the addComposite call in the constructor so the manager drops this panel
		// before its widgets are released.
		PSCompositeManager.getInstance().removeComposite(this);
		super.dispose();
	}	

	public PSMaterialComposite(Composite parent, int style) {
		super(parent, style);
		// Both calls dereference the toolbar and grid, so they depend on the super constructor
		// having already built them.
		hideMenuItem();
		setGridReadOnly();
		updateMaterialHandler = new PSMatrtialUpdateHandler();
		PSCompositeManager.getInstance().addComposite(this);
	}
	@Override
	protected void createMateToolBarRightPart(Composite cmpContainer) {
		GridLayout createFillGridLayout = LayOutUtil.createFillGridLayout();
		// Eight columns in one row: the label and the total field take the first two cells, and
		// the widgets added by the super call fill the rest.
		createFillGridLayout.numColumns = 8;
		cmpContainer.setLayout(createFillGridLayout);
		WidgetFactory.createHLabel(cmpContainer, JCTOTALTEXT, SWT.NONE);
		txtJcTotal= 
				WidgetFactory.createText(cmpContainer,"0",SWT.BORDER|SWT.RIGHT);
		// Fixed width of 90 pixels, right-aligned text, display only.
		txtJcTotal.setLayoutData(new GridData(90, SWT.DEFAULT));
		txtJcTotal.setEditable(false);
		txtJcTotal.setBackground(ResourceManager.getColor(255, 250, 205));
		super.createMateToolBarRightPart(cmpContainer);
	}
	//显示价差汇总
	@Override
	protected void writingPriceInfo() {
		super.writingPriceInfo();
		// The total is read from the cost item's result value set under the key CLJCHJ after the
		// inherited price info has been written, then formatted with the default decimal format.
		double  jcTotal =ValueSetUtil.getValue("CLJCHJ", costItem.getResultValueSet());
		txtJcTotal.setText(StringUtil.formatDecimalByDef(jcTotal));
		txtJcTotal.redraw();
	}
	
	public IProgressSettlementService getPsService() {
		// Lazy creation: the first call asks ServiceFactory for the service, and later calls reuse
		// the cached instance.
		if(ps==null) {
			ps = (IProgressSettlementService) (Object) ServiceFactory
					.createService(IProgressSettlementService.class);
		}
		return ps;
	}
	//在过滤按钮区增加"设置调差"按钮
	@Override
	protected Composite createFilterButtons(Composite parent) {
		filterButtonContainer = super.createFilterButtons(parent);
		WidgetFactory.createButton(filterButtonContainer,
				"设置调差",new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PSMaterialTJDialog dialog = new PSMaterialTJDialog(Display.getCurrent().getActiveShell(),costItem);
					dialog.open();
					// Refreshes after the dialog closes so changes made in it show in the grid.
					gridRefresh();
				}
			});
		return filterButtonContainer;
	}
	//隐藏不需要的工具栏按钮和右键菜单
	protected void hideMenuItem() {
		// Items are hidden by matching their display text, so renaming an item in a parent class
		// would stop it from being hidden here.
		WidgetFactory.hideToolItem(getMateToolBar(), CollectionUtil.createList("选择", "全不选", "相关定额", "存为补充材料"));
		WidgetFactory.hideMenuItem(CollectionUtil.createList("标记", "相关定额", "存为补充材料", "锁定/解锁列", "导出Excel", "导出选中材料", "表格设置"), new Menu[] { grid.getMenu() });
	}
	
	//设置表头持久化的配置文件
	protected String getGridSchemeFile() {
		// Shared by getColumnProperty and doGroupConfig, so the column scheme and the group
		// configuration read and write the same persisted file.
		return "psMaterialGridScheme16.xml";
	}
	
	//设置不接受grid的编辑
	protected void setGridReadOnly() {
		WidgetFactory.mkGrid2ReadOnly(new Grid[] { grid });
	}

	protected MaterialDataViewerEx createDataViewer() {
		return new PSMaterialDataViewerEx();
	}
	
	protected GridProperty getColumnProperty() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// The scheme is looked up relative to this class, which keeps the settlement grid layout
		// separate from the parent grid's.
		return columnPersist.readScheme(PSMaterialComposite.class,getGridSchemeFile());
	}
	
	//配置分组配置
	protected void doGroupConfig() {
		GridGroupConfigDialog dialog = new GridGroupConfigDialog(getShell(),gridTreeViewer, getGridSchemeFile());
		dialog.setBelongCls(PSMaterialComposite.class);
		dialog.open();
	}
	
	//改变所有不能编辑的具体列
	protected void changeEditStatus() {
		// Every registered editing support starts with this value. Only supports registered in
		// lockEdittingSupports before this call are affected.
		boolean canEdit = false; //是否可以编辑，即是否需要锁定

		HashSet<String> canEdtFields = new HashSet<String>();
		canEdtFields.add("jsPrice");
		canEdtFields.add("fxCoef"); //复价调差系数
		canEdtFields.add("standardPrice"); //委估单价
		
		for (IMateEditingSupport editSetter : lockEdittingSupports) {
			editSetter.setCanEdit(canEdit); //默认不可编辑
			if (editSetter instanceof MaterialEdtingSupport) {
				MaterialEdtingSupport aEditSetter = (MaterialEdtingSupport) editSetter;
				// Supports whose field is jsPrice, fxCoef or standardPrice are matched here and
				// also set to not editable.
				if (canEdtFields.contains(aEditSetter.getFieldName())) {
					editSetter.setCanEdit(false);
				}
			}
		}
	}
	
	@Override
	protected void customizeEdtingSupport(ColumnGenerator generator) {
		super.customizeEdtingSupport(generator);

		Map<String, GridViewerColumn> columnViewers = generator.getColumnViewers();
		defineEditingSupport("jsPrice", columnViewers, generator);
	}

	
	protected void defineEditingSupport(String fieldName, Map<String, GridViewerColumn> columnViewers,
			ColumnGenerator generator) {
		// The support is built before the column lookup, but it is attached and registered only
		// when the column exists. A missing column leaves changeEditStatus unaware of it.
		PSMaterialEdtingSupport editingSupport = new PSMaterialEdtingSupport(gridTreeViewer, fieldName,
				generator.getDataViewers(), this);

		GridViewerColumn gridViewerColumn = columnViewers.get(fieldName);
		if (gridViewerColumn == null) {
			return;
		}
		gridViewerColumn.setEditingSupport(editingSupport);
		
		lockEdittingSupports.add(editingSupport);
	}
	
	//为复价调差系数添加label provider
	protected void fxCoefLabelProvider(String fieldName, ColumnGenerator generator) {
		//设置单元格label provider(显示时用)
		GridViewerColumn aFxCoefColumn = generator.getColumnViewers().get(fieldName);
		if (aFxCoefColumn == null) {
			return;
		}
		// Stored in the inherited field rather than a local, so other code in the class hierarchy
		// can reach this provider.
		fxCoefLabelProvider = new PSMateFxCoefColLabelProvider(fieldName, generator.getDataViewers()) {
			@Override
			public Color getBackground(Object element) {
				// 取得默认的样式
				ColumnStyleProperty csp = getUneditableStyle();
				// Uses the background of the uneditable style when one is configured with an RGB.
				// Otherwise it falls back to the parent provider's color.
				if (csp != null) {
					RGB rgb = csp.getBackgroundRGB();
					if (rgb != null) {
						return ResourceManager.getColor(rgb);
					}
				}

				return super.getBackground(element);
			}
		};
		aFxCoefColumn.setLabelProvider(fxCoefLabelProvider);
	}
	protected void otherLabelProvider(String fieldName,ColumnGenerator generator) {
		// Makes sure the settlement service exists before the grid is used; the result is cached
		// in the ps field.
		getPsService();
		GridViewerColumn aColumn = generator.getColumnViewers().get(fieldName);
		if (aColumn != null) {
			aColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, generator.getDataViewers()) {
				public String getStyleName(Object element) {
					// Every cell in this column takes the uneditable style, whatever the row's
					// data.
					return "UNEDITABLE_CELL";
				}
			});
		}
	}
	@Override
	protected void customizeLabelProvider(ColumnGenerator generator) {
		// Order matters: the providers set after the super call replace any provider the parent
		// put on the jsPrice, standardPrice and adjustPrice columns, and changeEditStatus then
		// locks the editing supports.
		super.customizeLabelProvider(generator);
		otherLabelProvider("jsPrice",generator);//结算单价列label provider
		standardLabelProvider("standardPrice",generator);//委估单价列label provider
		setUnEditableLabelProvider(generator);
		//更改单元编辑设置
		changeEditStatus();
	}
	//委估单价列纠正单价改变字颜色
	protected void standardLabelProvider(String fieldName,ColumnGenerator generator) {
		GridViewerColumn aColumn = generator.getColumnViewers().get(fieldName);
		if (aColumn != null) {
			aColumn.setLabelProvider(new DefaultColumnLabelProvider(fieldName, generator.getDataViewers()) {
				public String getStyleName(Object element) {
					return "UNEDITABLE_CELL";
				}
				@Override
				public Color getForeground(Object element) {
					Color color = super.getForeground(element);
					// Non-material rows, such as group rows, keep the default color.
					if (!(element instanceof Material )) {
						return color;
					}
					Material material = (Material) element;
					double standardPrice = material.getStandardPrice();					
					double monPrice = material.getMonPrice();
					double aTMarketPrice = material.getaTMarketPrice();//含税市场价
					double bTMarketPrice = material.getbTMarketPrice();//不含税市场价
					//如果不等于0，不等于信息价，也不等于含税市场价或不含税市场价，则说明是纠正单价，字颜色改成红色
					if(standardPrice==0||standardPrice==monPrice||standardPrice==aTMarketPrice||standardPrice==bTMarketPrice) {
						return color;
					}
					color = ResourceManager.getColor(255, 0, 0);
					return color;
				}
			});
		}
	}
	
	protected void setUnEditableLabelProvider(final ColumnGenerator generator) {
		GridViewerColumn gridViewerColumn = generator.getColumnViewers().get(adjustPricefieldName);
		if (gridViewerColumn == null) {
			return;
		}
		gridViewerColumn.setLabelProvider(new CheckColumnLabelProvider(adjustPricefieldName, generator.getDataViewers()) {
			@Override
			public Color getBackground(Object element) {
				// Only material rows get the fixed uneditable background; other rows keep the
				// checkbox provider's own background.
				if(!(element instanceof Material)) {
					return super.getBackground(element);
				}
				return ResourceManager.getColor(IGridUIService.UN_EDIT_BACKGROUND_COLOR);
			}
		});
	}
	
	protected void batchSetMainMateFXCoef() {
		List<Material> selectMates = getSelectMaterials();
		// Removes every material that fails canTJ from the selected list, so the empty check below
		// also covers selections where nothing could be adjusted.
		boolean found = filterJCMaterial(selectMates);
		String message = "请选择需要调整的材料！";
		if(found)
			message=ReverseCLFUtil.CHANGE_PRICE_MESSAGE;
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation(message);
			return;
		}
		
		String coef = getCoef();
		// A null or non-numeric coefficient ends the action with no material changed.
		if (coef == null || !NumberUtil.isDouble(coef)) {
			return;
		}
		
		for (Material material : selectMates) {
			// 主材复价调差系数
			material.setFxCoef(FuncMath.roundFloatTo(Double.valueOf(coef), -6));
			updateMaterialHandler.updateMateTJPrice(material);
		}			
		gridRefresh();
	}
	protected boolean filterJCMaterial(List<Material> materials) {
		boolean result=false;
		// Filters in place through the iterator, so the caller's list itself shrinks.
		for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();) {
			Material mate = iterator.next();
			boolean canTJ = canTJ(mate);
			if(!canTJ)
				iterator.remove();
		}
		return result;
	}
	protected boolean canTJ(Material mate) {
		// A material passes if its type code is R, CB or G, or if its provider is PARTY_A; for
		// example, a type R material passes whoever supplies it.
		HashSet<String> rcjSets=new HashSet<>();
		rcjSets.add("R");
		rcjSets.add("CB");
		rcjSets.add("G");
		//甲指材料可以调差
		if (!rcjSets.contains(mate.getRCJType())&&!mate.getMateProv().equals(MateProvider.PARTY_A))
			return false;
		return true;
	}
	protected void multiSetStandardPrice(String type) {
		List<Material> selectMates = getSelectMaterials();
		if (CollectionUtil.isEmpty(selectMates)) {
			DialogAssistant.openInfomation("请选择需要调整的材料！");
			return;
		}
		for (Material material : selectMates) {
			// An unrecognised type changes no price, but the material is still recalculated below.
			if(StringUtil.sameStr("信息价", type))
				material.setStandardPrice(material.getMonPrice());
			else if(StringUtil.sameStr("不含税价", type)) {
				material.setStandardPrice(material.getbTMarketPrice());
			}
			else if(StringUtil.sameStr("含税价", type)) {
				material.setStandardPrice(material.getaTMarketPrice());
			}
			else if(StringUtil.sameStr("控制价", type)) {
				material.setStandardPrice(material.getFjCtrlPrice());
			}
			updateMaterialHandler.updateMateTJPrice(material);
		}
		gridRefresh();
	}
	//去掉反推材料和未选中的材料，存在反推材料时返回true
	protected boolean filterCanApplyMate(List<Material> materials) {
		boolean result=false;
		// Example: for [reverse, selected, unselected] the list becomes [selected] and the method
		// returns true; with no reverse materials it returns false.
		for (Iterator<Material> iterator = materials.iterator(); iterator.hasNext();) {
			Material mate = iterator.next();
			if (ReverseCLFUtil.isReverseMate(mate)) {
				iterator.remove();
				result = true;
			} else {
				if (!mate.isSelected()) {
					iterator.remove();
				}
			}
		}
		return result;
	}
	@Override
	protected void createSetStandardPrice(Menu menu) {
			// Menu items appear in creation order: the adjustment submenu, then the parent's
			// standard-price items, then the settlement-price item.
			createSetJc(menu);
			super.createSetStandardPrice(menu);
			createSetJcPrice(menu);
	}
	private void createSetJc(Menu menu) {
		MenuItem menuParent = new MenuItem(menu, SWT.CASCADE);
		menuParent.setText(BATCH_JC_GRP);
		Menu subMenu = new Menu(menu);
		menuParent.setMenu(subMenu);
		MenuItem menuItem = new MenuItem(subMenu, SWT.NONE);
		menuItem.setText(BATCH_SET_TC);

		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The submenu's two items share multiChangeJC: true marks the selection for
				// adjustment and false clears it.
				multiChangeJC(true);
			}
		});

		MenuItem menuItemUnset = new MenuItem(subMenu, SWT.NONE);
		menuItemUnset.setText(BATCH_UNSET_TC);

		menuItemUnset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				multiChangeJC(false);
			}
		});
	}
	private void multiChangeJC(boolean flag) {
		List<Material> selectMates = getSelectMaterials();
		// Two separate messages: one when nothing is selected, another when a selection exists but
		// every item fails canTJ.
		if (CollectionUtil.isEmpty(selectMates)) {
			String message = "请选择需要调整的材料！";
			DialogAssistant.openInfomation(message);
			return;
		}
		filterJCMaterial(selectMates);
		if (CollectionUtil.isEmpty(selectMates)) {
			String message = "选择材料不能设置调差！";
			DialogAssistant.openInfomation(message);
			return;
		}
		for (Material material : selectMates) {
			// A new handler is created for each material here, unlike the shared
			// updateMaterialHandler that the other batch actions use.
			PSMatrtialUpdateHandler updateTJPricehandler = new PSMatrtialUpdateHandler();
			getPsService().setAdjustPrice(material,flag);
			updateTJPricehandler.updateMateTJPrice(material);
		}
		// Refreshes the viewer directly instead of calling gridRefresh as the other batch actions
		// do.
		gridTreeViewer.refresh();
	}
	private void createSetJcPrice(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		String name =getJSPriceMenuItemName();
		menuItem.setText(name);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The target field is fixed to jsPrice, so chosen info-price files always write
				// into the settlement price.
				doApplyFromMonFileAction("jsPrice");
			}
		});

	}
	     
	protected String getJSPriceMenuItemName() {
		String menuName = "批量设置信息价->";
		// Called with false, so the label never includes a creation date; for a period named P the
		// label ends in P单价.
		BATCH_SET_JSPRICE = menuName+getPeriodName(false);
		
		return BATCH_SET_JSPRICE;
	}
	
	//取得本期结算单价名称
	protected String getPeriodName(boolean fillProject) {
		// The cost item's root is cast to Project; the period name and creation time are read from
		// its survey.
		Project project = (Project) (Object) costItem.getRoot();
		String preText = SurveyUtil.getSurveyItemValue(project.getSurvey(), "本期名称");
		if (StringUtil.isEmpty(preText)) {
			preText = "结算单价";
			return preText;
		}
		
		if (fillProject) {
			SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
			String createDate = SurveyUtil.getSurveyItemValue(project.getSurvey(), "本期创建时间");
			// When the stored creation time is empty, today's date in yyyy-MM-dd is used without
			// parentheses. A stored value is wrapped in parentheses instead.
			createDate = StringUtil.isEmpty(createDate) ? sm.format(new Date()) : "(" + createDate + ")";
			return preText + createDate + "单价";
		} else
			return preText + "单价";
	}
	private void doApplyFromMonFileAction(String fieldName) {
		List<Material> selectMates = getSelectMaterials();
		if (CollectionUtil.isEmpty(selectMates)) {
			String message = "请选择需要调整的材料！";
			DialogAssistant.openInfomation(message);
			return;
		}
		Project prj = (Project) (Object) costItem.getRoot();
		MonFileSelectionDialog monFileSelectionDialog = 
				new PSMonFileSelectionDialog(getShell(),prj.getSurveyArea(), prj.getSurveyCity(),true,null,false);
		if (monFileSelectionDialog.open() == Window.OK) {
			List<String> fileNames = monFileSelectionDialog.getSelectionMonFiles();
			// Cancelling or choosing no files leaves monFileList as it was and changes nothing.
			if(fileNames==null||fileNames.isEmpty())
				return;
			monFileList = new ArrayList<String>();
			for (String fileName : fileNames) {
				monFileList.add(fileName);
			}
			// If any file is missing or not allowed, the apply is aborted as a whole. The
			// selection is then never partly updated.
			if(invalidMonFiles())
				return;
			switchMonFile(selectMates,fieldName);
			gridRefresh();
		}
	}
	
	private boolean invalidMonFiles() {
		// An empty list counts as valid.
		if(CollectionUtil.isEmpty(monFileList))
			return false;
		return invalidFile(monFileList);
	}
	
	private boolean invalidFile(List<String> monFileNames) {
		List<String> errorInfos=new ArrayList<String>();
		List<String> unusedMonFileNames = new ArrayList<String>();
		ProgressDialog dialog=new ProgressDialog(getShell(),"校验文件");
		try {
			// Both checks run inside one progress dialog. An exception in either is only printed,
			// and whatever errors were gathered are still shown afterwards.
			dialog.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("正在校验信息价和机械台班文件……");
					// The existence check uses full paths built with the .zhj extension. It
					// removes entries only from this temporary list.
					List<String> monFiles = getMonFileNames(monFileNames,true);
					Iterator<String> iterator = monFiles.iterator();
					errorInfos.addAll(checkMonFilePath(iterator, unusedMonFileNames));
					// The permission check walks the field list itself, so names that fail it are
					// removed from monFileList.
					iterator=monFileNames.iterator();
					List<String> noPriMonFileList= checkMonFilePrivilege(iterator, unusedMonFileNames);
					// The separator line is added only when both groups report problems.
					if(!CollectionUtil.isEmpty(errorInfos)&&!CollectionUtil.isEmpty(noPriMonFileList)) {
						errorInfos.add("=======================================");
					}
					errorInfos.addAll(noPriMonFileList);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(CollectionUtil.isEmpty(errorInfos)) {
			return false;
		}
		// All messages go into one dialog, one per line, and true tells the caller to stop.
		DialogAssistant.openInfomation(String.join("\n", errorInfos));
		return true;
	}
		
		
	
	public List<String> getMonFileNames(List<String> monFileNames,boolean isMonFile){
		List<String> monFiles = new ArrayList<>();
		for (String name : monFileNames) {
			// Example: name N with isMonFile true gives the month-file path, then N, then .zhj;
			// with false the extension is .tbj.
			String extendName =isMonFile? ".zhj":".tbj";
			String fullName = SystemPathInfo.getMonthFilePath() + name + extendName;
			monFiles.add(fullName);
		}
		return monFiles;
	}
	private void switchMonFile(List<Material> selectMates,String fieldName) {
		try {
			// Runs without a parent shell and cannot be cancelled. A failure is printed, but the
			// caller still refreshes the grid.
			ProgressDialog progressDialog = new ProgressDialog(null, "应用信息价");
			progressDialog.setCancelable(false);
			progressDialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress jobProgress = new JobProgress(monitor);
					jobProgress.setMessage("正在应用信息价");
					
					Project project = (Project) (Object) costItem.getRoot();
					PSApplyMonFileToJSPriceHandler handler = 
							new PSApplyMonFileToJSPriceHandler(jobProgress, project, selectMates, monFileList,fieldName);
					handler.applyMonFile();
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private List<String> checkMonFilePath(Iterator<String> iterator, List<String> unusedMonFileNames) {
		List<String> errorInfos=new ArrayList<String>();
		while(iterator.hasNext()) {
			String monFile = iterator.next();
			File file = new File(monFile);
			if (!file.exists() ) {
				String name = file.getName();
				// Strips the extension for display; a path ending in abc.zhj is reported as 【abc】.
				// The missing entry is also removed through the iterator.
				int index = name.lastIndexOf('.');
				if (index >= 0) {
					name = name.substring(0, index);
				}		
				errorInfos.add("【"+name+"】");
				unusedMonFileNames.add(name);
				iterator.remove();
			}
		}
		if(!CollectionUtil.isEmpty(errorInfos)) {
			// The heading is put first only when at least one file is missing, so an empty result
			// still means no errors.
			errorInfos.add(0,"信息价或机械台班文件不存在，无法使用以下信息价或机械台班:");
		}
		return errorInfos;
	}
	private List<String> checkMonFilePrivilege(Iterator<String> iterator, List<String> unusedMonFileNames) {
		List<String> noPriMonFiles=new ArrayList<String>();
		while(iterator.hasNext()) {
			String monFile = iterator.next();
			File file = new File(monFile);
			String name = file.getName();
			int index = name.lastIndexOf('.');
			if (index >= 0) {
				name = name.substring(0, index);
			}
			// Names here have no path or extension added. The name is checked with
			// MonFileChecker.canAdd, and a failing name is dropped from the list behind the
			// iterator.
			if (!MonFileChecker.canAdd(name)) {
				noPriMonFiles.add("【"+name+"】");
				unusedMonFileNames.add(name);
				iterator.remove();
			}
		}

		if(!CollectionUtil.isEmpty(noPriMonFiles)) {
			noPriMonFiles.add(0,"您是免费会员， 无法使用以下信息价或者机械台班:");
		}
		return noPriMonFiles;
	}
	@Override
	protected  Composite createGridTreeViewer(Composite parent) {
		Composite composite = super.createGridTreeViewer(parent);
		// Runs after the super call so the column generator can exist; updateColumn returns with
		// no change when it is still null.
		updateColumn();
		return composite;
	}
	@Override
	public void updateColumn() {
		ColumnGenerator columnGenerator = getColumnGenerator();
		if(columnGenerator==null)
			return;
		// Column updates are delegated to PSGridUIUtil, passing fillProject(), which is false for
		// this class.
		PSGridUIUtil.updateColumn(columnGenerator,fillProject());
	}
	@Override
	public boolean fillProject() {
		return false;
	}
	//创建锁定/解锁列菜单
	protected void createLockMenuItem(Menu menu) {
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText("锁定/解锁列");
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PSColumnLocknUnlock columnLocknUnlock = new PSColumnLocknUnlock(gridTreeViewer,getColumnList(), getDataViewers());
				// Locks or unlocks the columns of the cells that are selected when the menu item
				// is clicked.
				columnLocknUnlock.locknUnlockColumn(gridTreeViewer.getGrid().getCellSelection());
			}

		});
	}
	protected void resetMaterialsSortIndex(CostItem costItem) {
		// Sorting order is recomputed by the settlement-specific utility rather than by the
		// parent's logic.
		PSMaterialComparatorUtil.resetMaterialsSortIndex(costItem);	
	}
	
}
