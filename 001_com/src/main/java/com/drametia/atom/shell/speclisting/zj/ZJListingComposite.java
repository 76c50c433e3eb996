/*
 * Shows the project's containers, captions, listings and quotas as a checkable grid tree for batch
 * listing work. The constructor registers one data viewer per row type and installs
 * ZJListingGridContentProvider, the keyword filter and the check-cell renderer. createTopPart
 * builds the toolbar, the expand/collapse pop-up menus and the filter box. setInput loads a node,
 * opens the tree down to listings, sets word wrap on the name column and refills both menus for
 * that node's type. The fill methods use the menu managers that createTopPart creates, so the top
 * part must exist before setInput runs.
 */
package com.drametia.atom.shell.speclisting.zj;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.dataviewer.CaptionDataViewer;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.FilterComposite;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.datasource.dataview.QuotaDataSourceDataViewer;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.StringUtil;

import java.util.stream.Stream;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * <pre>
 * 清单批量编制浙江模板 清单窗口 
 * </pre>
 */
public class ZJListingComposite extends BaseGridComposite { 
	/** 表格关键字过滤器 */
	private ZJListingGridKeyWordFilter gridInputFilter = new ZJListingGridKeyWordFilter();
	
	/** 展开菜单管理 */
	private MenuManager menuMgrExpand;
	/** 折叠菜单管理 */
	private MenuManager menuMgrCollapse;

	/**
	 * The grid columns come from the named schema file, and each registered viewer supplies cell
	 * values for its own row class.
	 */
	public ZJListingComposite(Composite parent) {
		super(parent, "batchZJListingGridSchema.xml", SWT.NONE);
		 
		/** 注册表格渲染器 */
		registDataViewer(new ListingDataViewer(), Listing.class)
			.registDataViewer(new QuotaDataSourceDataViewer(), Quota.class)
			.registDataViewer(new CaptionDataViewer(), Caption.class)
			.registDataViewer(new EasyDataViewer(){
			// Registered for every class in BatchZJUtil.ownerCls. For the "name" field, a
			// GrpListing or StepCost row shows its fixed category label instead of its own name.
			// Every other field and class falls through to the default lookup.
			@Override
			public Object getFieldValue(Object data, String field) {
				if(StringUtil.sameStr(field, "name")){
					if(data instanceof GrpListing){
						return "分部分项清单";
					} else if(data instanceof StepCost){
						return "措施项目清单";
					}
				}
				return super.getFieldValue(data, field);
			}
		}, BatchZJUtil.ownerCls.toArray(new Class[0]))
				.setContentProvider(new ZJListingGridContentProvider());

		/** 添加过滤 */
		gridTreeViewer.addFilter(gridInputFilter);
		
		/** 只有清单项显示勾选框  */
		getColByField("checked").setCellRenderer(new ZJListingGridCheckCellRender());
	}
	
	/**
	 * 清单列表展示时，按需转化为一项清单、多项清单，对清单名称列进行自动换行控制 
	 */
	@Override
	public void setInput(Object data) {
		// Wrap is switched off before the input is loaded and expanded. It is set again only after
		// expansion, from the listing display setting.
		GridColumn gcName = getColByField("name");
		gcName.setWordWrap(false);
		
		// The input must be loaded first, because the expand action walks the grid items that this
		// call creates.
		super.setInput(data);
		
		/** 默认展开到清单 */
		new ZJListingExpand2ListingAction(this).run();
		
		/** 清单展示设置：是一项清单还是多项清单 */
		String listingFeatureType = GlobalParamsUtils.getListingFeatureType();
		/** 多项清单时自动换行 */
		gcName.setWordWrap("MULTI".equals(listingFeatureType));
	
		/** 填充展开/折叠菜单 */
		fillExpandMenuMgr(data);
		// Both menus are rebuilt on each input, because the levels offered depend on the type of
		// the input node.
		fillCollapseMenuMgr(data);
	}
	
	/**
	 * Three-column container: the toolbar, the filter label, and the filter box, which takes the
	 * remaining width.
	 */
	@Override
	public Control createTopPart(Composite parent) {
		// 工具容器
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayout(LayOutUtil.createFillGridLayout(3));
		
		/** 模拟菜单，工具条做菜单容器 */
        ToolBar tbOpt = WidgetFactory.createToolBar(cmpContainer);
        // Delegates to doAutoMatch, which subclasses can override.
        WidgetFactory.createToolItem(tbOpt, "自动匹配", ShareIcons.getIcons("ok.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAutoMatch();
			}
		});
        // Clears every check mark through doDeselectAll.
        WidgetFactory.createToolItem(tbOpt, "全不匹配", ShareIcons.getIcons("全不选.png"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDeselectAll();
			}
		});
         
        /** 展开 */
        menuMgrExpand = createExpandMenuMgr();
        // The pop-up shows whatever fillExpandMenuMgr last put into menuMgrExpand, so it is empty
        // until the first setInput.
        WidgetFactory.createPopToolItem(tbOpt, "展开到", ShareIcons.getIcons("expandall.png"), menuMgrExpand);
        /** 折叠 */
        menuMgrCollapse = createCollapseMenuMgr();
        WidgetFactory.createPopToolItem(tbOpt, "折叠到", ShareIcons.getIcons("collapseall.png"), menuMgrCollapse);
       /** 过滤 */
		WidgetFactory.createLabel(cmpContainer, "清单过滤：", SWT.NONE).setForeground(ColorUtils.COLOR_BLUE);
        FilterComposite cmpFilter = new FilterComposite(cmpContainer, "请输入部分或者完整的清单编码或者名称……") {
			@Override
			protected void doCleanFilter() {
				// A null keyword makes the filter accept every row. The selection is cleared
				// before the refresh, so no selection remains on rows the new filter state may
				// hide or show.
				gridInputFilter.setKeyWord(null);
				grid.deselectAll();
				gridTreeViewer.refresh();
			}
			@Override
			protected void doFilter(String filterKey) {
				// Stores the typed text and refreshes, so only listings whose code or name
				// contains it stay visible.
				gridInputFilter.setKeyWord(filterKey);
				grid.deselectAll();
				gridTreeViewer.refresh();
			}
		};
		// Only the filter box grabs the extra horizontal space in the three-column layout.
		cmpFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return cmpContainer;
	} 
	
	/**
	 * 创建折叠菜单 
	 */
	protected MenuManager createCollapseMenuMgr() {
		// The menu has no id. Its entries are added later by fillCollapseMenuMgr.
		return new MenuManager("折叠到", ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png")), null);
	}

	/**
	 * 创建展开菜单 
	 */
	protected MenuManager createExpandMenuMgr() {
		return new MenuManager("展开到", ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png")), null);
	}
	
	/**
	 * 取消全部勾选
	 */
	protected void doDeselectAll() { 
		// Unchecks each item returned by grid.getItems(), whatever its row type.
		Stream.of(grid.getItems()).forEach(i -> i.setChecked(false));
	}
	/**
	 * 执行自动匹配  
	 */
	protected void doAutoMatch() {
	}
	
	/**
	 * 填充折叠菜单 
	 */
	protected void fillCollapseMenuMgr(Object data) {
		// Clears the old entries so repeated setInput calls do not pile up duplicates.
		menuMgrCollapse.removeAll();
		// isUnitCost on the active project decides the label order. Level numbers count from the
		// input node. For a Project input, 1 is single projects, 2 is unit projects, and 3 and 4
		// are the two lower tiers.
		Project project = ProjectViewUtils.getActiveProject();
		/** 根据工程场合的区别，填充相应的菜单  */
		if(data instanceof Project){
			menuMgrCollapse.add(new ZJListingExpandAction(this, "单项工程(&X)", 1));
			menuMgrCollapse.add(new ZJListingExpandAction(this, "单位工程(&W)", 2));  
			// Example for a unit-cost project: level 3 is labelled 分部分项/措施项目 and level 4 is
			// labelled 专业分部. Otherwise the two labels swap.
			menuMgrCollapse.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 3));
			if(project.isUnitCost()){
				menuMgrCollapse.add(new ZJListingExpandAction(this, "专业分部(&Z)", 4));
			} else {
				// Unlike the expand menu, the collapse menu adds the fourth level in both modes,
				// with the label that level 3 did not use.
				menuMgrCollapse.add(new ZJListingExpandAction(this, "分部分项/措施项目(&F)", 4));
			}
			// Each branch ends with the entry that opens every caption and container down to
			// listings, however deep they are.
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof SubProject){
			// A SubProject input sits one level lower, so each entry's level number is one less
			// than for a Project.
			menuMgrCollapse.add(new ZJListingExpandAction(this, "单位工程(&W)", 1));
			menuMgrCollapse.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 2));
			if(project.isUnitCost()){
				menuMgrCollapse.add(new ZJListingExpandAction(this, "专业分部(&Z)", 3));
			} else {
				menuMgrCollapse.add(new ZJListingExpandAction(this, "分部分项/措施项目(&F)", 3));
			}
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof UnitProject){
			// For a UnitProject input, the two lower tiers become levels 1 and 2.
			menuMgrCollapse.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 1));
			if(project.isUnitCost()){
				menuMgrCollapse.add(new ZJListingExpandAction(this, "专业分部(&Z)", 2));
			} else {
				menuMgrCollapse.add(new ZJListingExpandAction(this, "分部分项/措施项目(&F)", 2));
			}
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof SpecListing){
			menuMgrCollapse.add(new ZJListingExpandAction(this, "分部分项/措施项目(&F)", 1));
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof GrpListing || data instanceof StepCost){
			menuMgrCollapse.add(new ZJListingExpandAction(this, "专业分部(&Z)", 1));
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else {
			/** 清单 */ 
			menuMgrCollapse.add(new ZJListingExpand2ListingAction(this)); 
		}
	}
	
	/**
	 * 填充展开菜单 
	 */
	protected void fillExpandMenuMgr(Object data) {
		menuMgrExpand.removeAll();
		Project project = ProjectViewUtils.getActiveProject();
		/** 根据工程场合的区别，填充相应的菜单  */
		if(data instanceof Project){
			// Mirrors the collapse menu, except that the fourth level is added only in unit-cost
			// mode.
			menuMgrExpand.add(new ZJListingExpandAction(this, "单项工程(&X)", 1));
			menuMgrExpand.add(new ZJListingExpandAction(this, "单位工程(&W)", 2));  
			menuMgrExpand.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 3));
			// Without unit-cost mode, level 3 is the last tier offered before the listing entry.
			if(project.isUnitCost()){
				menuMgrExpand.add(new ZJListingExpandAction(this, "专业分部(&Z)", 4));
			}
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof SubProject){
			menuMgrExpand.add(new ZJListingExpandAction(this, "单位工程(&W)", 1));
			menuMgrExpand.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 2));
			if(project.isUnitCost()){
				menuMgrExpand.add(new ZJListingExpandAction(this, "专业分部(&Z)", 3));
			}
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof UnitProject){
			menuMgrExpand.add(new ZJListingExpandAction(this, project.isUnitCost() ? "分部分项/措施项目(&F)" : "专业分部(&Z)", 1));
			if(project.isUnitCost()){
				menuMgrExpand.add(new ZJListingExpandAction(this, "专业分部(&Z)", 2));
			}
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof SpecListing){
			menuMgrExpand.add(new ZJListingExpandAction(this, "分部分项/措施项目(&F)", 1));
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else if(data instanceof GrpListing || data instanceof StepCost){
			// In the non-unit-cost case, a GrpListing or StepCost input offers only the listing
			// entry.
			if(project.isUnitCost()){
				menuMgrExpand.add(new ZJListingExpandAction(this, "专业分部(&Z)", 1));
			}
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); /** 清单 */ 
		} else {
			/** 清单 */ 
			menuMgrExpand.add(new ZJListingExpand2ListingAction(this)); 
		}
	}
}
