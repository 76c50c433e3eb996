package com.drametia.atom.shell.project.material;
import com.drametia.atom.constants.application.MenuIdsDef;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.zyclsb.MainMateNSBUtil;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.filter.RCJCompositeGridFilterDialog;
import com.drametia.atom.shell.tagManager.EditTagDialog;
import com.drametia.atom.shell.tagManager.RemoveTagDialog;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.tag.TagItem;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Material grid view with search, type and quantity/price filters, a summary row of totals, and a
 * tag menu for marking materials.
 */
public class MaterialComposite extends HComposite implements IRefreshable,ISelectionDialogReceiver,IRefreshFuncStatus, IGridTreeViewerProvider{

	private RCJCompositeGridFilterDialog rcjCompositeGridFilterDialog;
	protected GridTreeViewer gridTreeViewer;
	protected Grid grid;
	protected Composite filterButtonContainer;
	
	private MaterialSearchComposite searchComposite;
	private MaterialTypeFilter typeFilter;
	private MaterialSearchFilter filter1;
	protected CostItem costItem;
	
	/**
	 * Key passed to getAllQty to get each material's quantity for this cost item.
	 */
	private long costItemID;
	/**
	 * Baseline for the balance field. The current project total minus this value is shown.
	 */
	private double oldTotalPrice = 0.0;
	
	//summary composite
	private Text txtBalance;
	private Text txtNewTotal;
	private Text txtOldTotal;
	
	//选中总用量、合价
	private Text txtSelectMateAllQty;
	private Text txtSelectBTMateTotal;
	private Text txtSelectMateATTotal;
	
	//主材合计
	private Text txtMainMateTotal;
	private Text txtMainMatePercent;
	
	private Composite cmpSumary;
	private Link mateTypeLink;
	protected HComposite searchBar;
	
	/**
	 * This listener acts only on a Button and only when the cost item's root is a Project. A new
	 * filter dialog is built on every click.
	 */
	private SelectionListener buildPQFilterListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget w = e.widget;
				if(!(w instanceof Button)){
					return ;
				}
				Button btn = (Button) w;
				
				IBaseItem root = costItem.getRoot();
				if(root instanceof Project){
					rcjCompositeGridFilterDialog = new RCJCompositeGridFilterDialog(getShell(), (Project)root, gridTreeViewer, costItem);
				}else{
					return;
				}
				
				// A cancelled dialog leaves the icon, tooltip and selection unchanged.
				if(rcjCompositeGridFilterDialog.open() != Window.OK){
					return ;
				}
				String txtQtyPrice = rcjCompositeGridFilterDialog.getTxtQtyPrice();
				// The funnel-plus icon and tooltip show whether a quantity/price condition is
				// active.
				if(StringUtil.isStringEmptyOrNull(txtQtyPrice)){
					btn.setImage(ShareIcons.getIcons("funnel.png"));
				}else{
					btn.setImage(ShareIcons.getIcons("funnel--plus.png"));
				}
				
				btn.setToolTipText(StringUtil.getStringWhetherNull(txtQtyPrice));
				initGridSelection(-1);
			}
		};
	}
	
	protected void addListener2Link(){
		mateTypeLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MateTypeSelectDialog dialog = new MateTypeSelectDialog(getShell());
				
				if(dialog.open() != Window.OK){
					return ;
				}
				
				String type = dialog.getType();
				String chapterCode = dialog.getChapterCode();
				
				// Choosing the chapter that is already active returns without touching the link or
				// refreshing the grid.
				if(StringUtil.sameStr(chapterCode, typeFilter.getChapterCode())){
					return ;
				}
				
				// The link text is set before pack and layout so the container resizes to the new
				// label. The filter takes the chapter code, not the displayed type.
				mateTypeLink.setText("<a>"+type+"</a>");
				filterButtonContainer.pack();
				filterButtonContainer.layout();
				typeFilter.setType(chapterCode);
				gridRefresh();
				
				initGridSelection(-1);
			}
		});
	}
	
	/**
	 * The search and type filters are created once and reused across calls. The data viewer is
	 * rebound each time.
	 */
	public void setGridTreeViewer(GridTreeViewer gridTreeViewer,AbstractDataViewer dataViewer){
		this.gridTreeViewer = gridTreeViewer;
		//设定具体的搜索功能
		if(filter1 == null){
			filter1 = new MaterialSearchFilter();
		}
		
		if(this.typeFilter == null){
			this.typeFilter = new MaterialTypeFilter();
		}
		
		filter1.setDataViewer(dataViewer);
		gridTreeViewer.addFilter(filter1);
		gridTreeViewer.addFilter(this.typeFilter);
	}
	
	/**
	 * A searchColumnNo of -1 focuses the first visible cell. Zero or more focuses row 0 of that
	 * column. Any other negative value selects nothing. An empty grid is left alone.
	 */
	private void initGridSelection(int searchColumnNo){
		//设定当前select item
		
		if(grid.getItemCount() <= 0){
			return ;
		}
		
		Point focusCell = null;
		
		if(searchColumnNo == -1){
			//设定第一行的位置到选择项
			focusCell = GridUtil.getFirstVisbleCell(grid);
		}
	
		if(searchColumnNo >=0){
			focusCell = new Point(searchColumnNo, 0);
		}
			
		if(focusCell != null){
			grid.selectCell(focusCell);
			grid.showSelection();
			grid.setFocusColumn(grid.getColumn(focusCell.x));
			grid.setFocusItem(grid.getItem(focusCell.y));
		}
		
	}

	/**
	 * The field cmpSumary is assigned inside createMateSumary. The local here is only its outer
	 * container.
	 */
	private void createSumPart(Composite parent) {
		Composite cmpSumary = new HComposite(parent,SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		cmpSumary.setLayoutData(gridData);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginLeft = 5;
		cmpSumary.setLayout(layout);

		createMateSumary(cmpSumary);
	}

	/**
	 * 创建汇总
	 * @param parent
	 */
	private void createMateSumary(Composite parent) {
		cmpSumary = new HComposite(parent, SWT.NONE);
		cmpSumary.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout createFillGridLayout = LayOutUtil.createFillGridLayout();
		// Twelve columns hold the six label/text pairs on a single row.
		createFillGridLayout.numColumns = 12;
		createFillGridLayout.horizontalSpacing = 5;
		createFillGridLayout.marginWidth = 10;
		cmpSumary.setLayout(createFillGridLayout);
		
		Label lblOldTitle = new HLabel(cmpSumary, SWT.NONE);
		lblOldTitle.setText("原总造价：");
		
		txtOldTotal = new HText(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtOldTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtOldTotal.setEditable(false);
		txtOldTotal.setBackground(ResourceManager.getColor(255, 250, 205));
		

		Label lblNewTitle = new HLabel(cmpSumary, SWT.NONE);
		lblNewTitle.setText("现总造价：");
		
		txtNewTotal = new HText(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtNewTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtNewTotal.setEditable(false);
		txtNewTotal.setBackground(ResourceManager.getColor(255, 250, 205));

		Label lblBlanceTitle = new HLabel(cmpSumary, SWT.NONE);
		lblBlanceTitle.setText("增减：");
		
		txtBalance = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtBalance.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Color color = ResourceManager.getColor(255, 0, 0);
		txtBalance.setForeground(color);

		txtBalance.setEditable(false);
		txtBalance.setBackground(ResourceManager.getColor(255, 250, 205));
		
		//选中材料总用量
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料总用量：");
		
		txtSelectMateAllQty = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectMateAllQty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectMateAllQty.setEditable(false);
		txtSelectMateAllQty.setBackground(ResourceManager.getColor(255, 250, 205));

		//选中材料合计(税前)
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料税前合价：");
		
		txtSelectBTMateTotal = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectBTMateTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectBTMateTotal.setEditable(false);
		txtSelectBTMateTotal.setBackground(ResourceManager.getColor(255, 250, 205));
		
		//选中材料合计(税后)
		new HLabel(cmpSumary, SWT.NONE).setText("选中材料税后合价：");
		
		txtSelectMateATTotal = new Text(cmpSumary, SWT.BORDER | SWT.RIGHT);
		txtSelectMateATTotal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtSelectMateATTotal.setEditable(false);
		txtSelectMateATTotal.setBackground(ResourceManager.getColor(255, 250, 205));
	}
	
	/**
	 * Nothing is written until the summary widgets exist, or when the root is not a Project.
	 */
	protected void writingPriceInfo(){
		if(cmpSumary == null){
			return ;
		}
		
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			return ;
		}
		
		Project project = (Project)root;
		
		boolean isAfter16 = CostQuotaUtil.isAfterCostQuotaYear(project, 2016);
		
		//总造价合计
		double newTotalPrice = project.getTotal();
		
		txtOldTotal.setText(StringUtil.formatDecimalByDef(oldTotalPrice));
		txtOldTotal.redraw();
		txtNewTotal.setText(StringUtil.formatDecimalByDef(newTotalPrice));
		txtNewTotal.redraw();
		
		// The balance is current minus original total, kept to 3 digits. For example, 1200.5 minus
		// 1000 shows 200.500.
		txtBalance.setText(StringUtil.formatDecimalKeep3Digits(newTotalPrice
				- oldTotalPrice));
		txtBalance.redraw();
		
		//选中材料的用量
		List<Material> selectMaterials = getSelectMaterials();
		
		double qty = 0;
		double btTotal = 0;
		double atTotal = 0;
		
		// From the 2016 quota year on, both totals are sums of price times quantity, using the
		// before-tax and after-tax market prices. Earlier projects use the single market price,
		// and only the after-tax total is filled.
		if(isAfter16){
			for(Material material : selectMaterials){
				qty = qty + material.getAllQty(costItemID);
				
				btTotal = btTotal + material.getbTMarketPrice()*material.getAllQty(costItemID);
				atTotal = atTotal + material.getaTMarketPrice()*material.getAllQty(costItemID);
			}
		}else{
			//16以前，价格为合价
			for(Material material : selectMaterials){
				qty = qty + material.getAllQty(costItemID);
				//市场价统一
				atTotal = atTotal + material.getMarketPrice()*material.getAllQty(costItemID);
			}
		}

		// Rounding is applied once to each sum, not per material. Quantities keep 3 decimals and
		// money keeps 2.
		qty = FuncMath.roundFloatTo(qty, 3);
		btTotal = FuncMath.roundFloatTo(btTotal, 2);
		atTotal = FuncMath.roundFloatTo(atTotal, 2);
		
		txtSelectMateAllQty.setText(StringUtil.formatDecimalByDef(qty));
		
		//2016以前只出现一个合计（以税后计）
		if(isAfter16){
			txtSelectBTMateTotal.setText(StringUtil.formatDecimalByDef(btTotal));
		}else{
			// Before 2016 the before-tax box is cleared, so a value left from an earlier project
			// does not stay visible.
			txtSelectBTMateTotal.setText("");
		}
		
		txtSelectMateATTotal.setText(StringUtil.formatDecimalByDef(atTotal));
		
		//主材合计
		refreshMainMateInfo();

		cmpSumary.redraw();
	}

	/**
	 * 主要信息合计
	 */
	private void refreshMainMateInfo() {
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)){
			return ;
		}
		
		Project prj = (Project) root;
		
		MainMateNSBUtil zyclsbUtil = new MainMateNSBUtil();
		
		double clf = zyclsbUtil.getProjectCLF(costItem);
		double total = zyclsbUtil.getZYCLSBF(prj, false);
		
		txtMainMateTotal.setText(StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(total, 2)));
		if(NumberUtil.doubleIsZero(clf)){
			txtMainMatePercent.setText("");
		}else{
			// The main-material share is a percentage of the project material fee. For example,
			// total 350 and clf 500 give 70.00, which is drawn red because it is at or below 70. A
			// zero clf leaves the field blank instead of dividing.
			double rate = FuncMath.roundFloatTo(total / clf * 100, 2);
			txtMainMatePercent.setText(StringUtil.formatDecimalByDef(rate));
			txtMainMatePercent.setForeground(ResourceManager.getSystemColor(rate <= 70 ?  SWT.COLOR_RED : SWT.COLOR_BLACK));
		}
	}

	protected void createSearchComposite(Composite parent) {
		
		createTobHSeparator(parent);
		
		searchBar = new HComposite(parent, SWT.NONE);
		final GridData gdSearchComposite = new GridData(GridData.FILL_HORIZONTAL);
		searchBar.setLayoutData(gdSearchComposite);
		// Ten columns leave room for the range combo, the search composite and the colour hint
		// labels on one row.
		searchBar.setLayout(new GridLayout(10, false));

		createRangeCombo(searchBar);

		searchComposite = createMaterialSearchComposite();
		createColorHintLabels(searchBar);
	}
	
	protected MaterialSearchComposite createMaterialSearchComposite(){
		// Subclasses may override this to offer other search columns. The first entry covers all
		// columns.
		MaterialSearchComposite searchCompsite = new MaterialSearchComposite(searchBar, SWT.NONE){
			@Override
			public String[] getFilterColumnNames() {
				return new String[]{"全部列","材料编码","材料名称","材料规格","单位","信息价"};
			}
		};
		
		return searchCompsite;
	}
	
	/**
	 * 创建标记Menu的监视器
	 * @param tagMenu
	 * @return
	 */
	private MenuListener buildTagMenuListener(final Menu tagMenu) {
		final MenuListener menuListener = new MenuListener() {
			List<MenuItem> subMenuList = new ArrayList<MenuItem>();
			public void menuShown(MenuEvent e) {
				// Every item added on the previous show is disposed before rebuilding, so the menu
				// always reflects the current tag list. Items are disposed from last to first.
				// Only items recorded in subMenuList are removed.
				if (!subMenuList.isEmpty()) {
					// 动态的删除
					for (int i = subMenuList.size() - 1; i >= 0; i--) {
						final MenuItem mItem = subMenuList.get(i);
						mItem.dispose();
					}
					
					subMenuList.clear();
				}

				// 按快捷键排序的标记
				final List<TagItem> tagList = TagManager
						.getTagListOrderByShortKey();
				
				if (!tagList.isEmpty()) {
					for (final TagItem tagItem : tagList) {
						final MenuItem mItem = new MenuItem(tagMenu, SWT.NONE);
						mItem.setText(MenuIdsDef.buildMenuLabel("标记为:"
								+ tagItem.getTagID(), null, tagItem.getShortKeyDisp()));

						mItem.setData(tagItem);
						mItem.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent event) {
								// The tag is read back from the item's data, not from the loop
								// variable.
								doTag((TagItem)mItem.getData());
								ProjectViewUtils.getActiveProject().setDirty(true);
							}

						});
						subMenuList.add(mItem);
					}
				}
				// The separator and the management items are added even when no tags exist. They
				// also go into subMenuList so the next show disposes them.
				subMenuList.add(new MenuItem(tagMenu, SWT.SEPARATOR));
				
				MenuItem menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("管理标记...");
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						EditTagDialog dialog = new EditTagDialog(getShell());
						dialog.open();
					}
				});
				subMenuList.add(menuItem);
				
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("删除选中对象的标记");
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						List<Material> selectMates = getSelectMaterials();
						if(CollectionUtil.isEmpty(selectMates)){
							DialogAssistant.openInfomation("请选择要删除标记的材料");
							return ;
						}
						
						for(Material mate : selectMates){
							// A null tag ID removes the tag. The tag combo and grid are then
							// refreshed and the project is marked dirty.
							mate.setTagID(null);
						}
						
						refreshTagCombo();
						GridUtil.refreshGrid(gridTreeViewer);
						ProjectViewUtils.setActiveDirty(true);
						
					}
				});
				subMenuList.add(menuItem);
				
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("清空工程所有材料标记");
				subMenuList.add(menuItem);
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evnet) {
						boolean openConfirm = MessageDialog.openConfirm(getShell(), "删除标记", "确定清空工程所有材料标记？");
						if(!openConfirm){
							return ;
						}
						
						// The cost item is checked only after confirmation. With no cost item
						// nothing is cleared and no refresh happens.
						if(costItem == null){
							return ;
						}
						
						IBaseItem root = costItem.getRoot();
						if(root instanceof Project){
							MaterialList mateList = ((Project)root).getMaterialList();
							if(!CollectionUtil.isEmpty(mateList.getChildren())){
								for(BaseItem bItem : mateList.getChildren()){
									bItem.setTagID(null);
								}
							}
						}
						
						refreshTagCombo();
						GridUtil.refreshGrid(gridTreeViewer);
						ProjectViewUtils.setActiveDirty(true);
					}
				});
				menuItem = new MenuItem(tagMenu, SWT.NONE);
				menuItem.setText("清空材料的指定标记");
				subMenuList.add(menuItem);
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evnet) {
						//打开指定的标记删除Dialog
						IBaseItem root = costItem.getRoot();
						if(root instanceof Project){
						
	                        RemoveTagDialog dialog = new RemoveTagDialog(getShell(),(Project)root) {
	                        	protected void okPressed() {
	                        		List<TagItem> checkedTags = this.getCheckedTags();
	                        		
	                        		if(CollectionUtil.isEmpty(checkedTags)){
	                        			openInformation("请选择需要清空的标记项");
	                        			return ;
	                        		}
	                        		
	                        		List<String> tagIDs = new ArrayList<String>();
	                        		String tagStr = "";
	                        		for(TagItem tagItem : checkedTags){
	                        			String tagID = tagItem.getTagID();
	                        			tagIDs.add(tagID);
	                        			// Only the text shown in the confirm message uses the
	                        			// full-width ＆, because SWT label text treats an ASCII &
	                        			// as a mnemonic marker. tagIDs keeps the original ID so
	                        			// matching against materials still works.
	                        			if("&".equals(tagID)){
	                        				tagID = "＆";
	                        			}
	                        			if(StringUtil.isStringEmptyOrNull(tagStr)){
	                        				tagStr = tagID;
	                        			}else{
	                        				tagStr += "、" + tagID;
	                        			}
	                        		}
	                        		
	                        		boolean openConfirm = openConfirm("是否需要清空材料中的以下标记：\n" + tagStr);
	                        		if(!openConfirm){
	                        			return ;
	                        		}
	                        		
	                        		MaterialList mateList = project.getMaterialList();
	                        		boolean isDirty = false;
	        						if(!CollectionUtil.isEmpty(mateList.getChildren())){
	        							for(BaseItem bItem : mateList.getChildren()){
	        								String tagID = bItem.getTagID();
	        								if(StringUtil.isStringEmptyOrNull(tagID)){
	        									continue;
	        								}
	        								
	        								if(tagIDs.contains(tagID)){
	        									isDirty = true;
	        									bItem.setTagID(null);
	        								}
	        							}
	        						}
	        						
	        						// Refresh and the dirty flag happen only when at least one
	        						// material actually lost a tag.
	        						if(isDirty){
	        							refreshTagCombo();
	        							GridUtil.refreshGrid(gridTreeViewer);
	        							ProjectViewUtils.setActiveDirty(true);
	        						}
	        						
	                        		// The dialog closes only after the user confirms. Returning
	                        		// earlier keeps it open for another choice.
	                        		super.close();
	                        	}
	                        	   
								protected void configureShell(Shell newShell) {
	                        		super.configureShell(newShell);
	                        		newShell.setText("清空材料的指定标记");
	                        	}
	                        };
	                        
	                        dialog.open();
						}
					}
				});
			}

			@Override
			public void menuHidden(MenuEvent e) {
				
			}
			
		};
		return menuListener;
	}

}
