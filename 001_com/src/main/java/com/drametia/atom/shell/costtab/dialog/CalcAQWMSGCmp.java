/*
 * Shows a grid of rows, each grouping one or more unit projects with their areas, lets the user
 * build and reshape those rows, and then writes them into a project. The grid viewer's input list
 * is the shared state. setInput replaces it, and addCalcModel, combineCalcModel and
 * detachCalcModel append to it in place or create it. removeSelCalcModels and removeAllCalcModels
 * take rows out of it. Each change clears the selection and refreshes the grid. applyAQWMSGF walks
 * the list: it records each row's name with its unit project ids, writes areas into survey items,
 * applies the AQWMSGF rate, and then reapplies cost tab templates across the whole project.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.FeeRateService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.support.tools.CollectionUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;

/**
 * @AQWMSGF分包计算列表
 *
 */
public class CalcAQWMSGCmp extends BaseGridComposite {

	/**
	 * The base constructor takes the scheme name before the style, the reverse of this
	 * constructor's parameter order.
	 */
	public CalcAQWMSGCmp(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
	}
	
	/**
	 * Row models and unit projects are both read through the same data viewer, so cells can show
	 * values for either type.
	 */
	public void setDataViewer() {
		columnGenerator.registDataViewer(CalcAQWMSGModel.class, new CalcAQWMSGDataViewer());
		columnGenerator.registDataViewer(UnitProject.class, new CalcAQWMSGDataViewer());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CalcAQWMSGContentProvider());
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		grid.setRowHeaderVisible(false); //隐藏行头
	}

	/**
	 * 初始化grid表格，并注册自定义的cell渲染器
	 * 
	 * @param parent
	 */
	@Override
	public void createGridPart(Composite parent) {
		// The base must build the columns first, because customCellRenderer looks up a column
		// viewer from columnGenerator.
		super.createGridPart(parent);
	    //注册自定义的cell渲染器
		customCellRenderer(); 
	}
	
	/**
	 * 注册自定义的cell
	 * 
	 * 渲染器
	 */
	private void customCellRenderer() {
		// The scheme must define a column keyed "check" for this lookup to find a viewer.
		GridViewerColumn gc = columnGenerator.getColumnViewers().get("check");
		gc.getColumn().setCellRenderer(new CalcAQWMSGCellRenderer());
	}
	
	/**
	 * 获取所有选中的分部工程
	 * 
	 * @return
	 */
	public List<CalcAQWMSGModel> getSelCalcModels(){
		// Returns null rather than an empty list when the grid has no items. Otherwise it returns
		// the checked rows that carry a model, in grid order, and rows carrying other data are
		// skipped.
		GridItem[] gis = grid.getItems();
		if(CollectionUtil.isEmpty(gis)) {
			return null;
		}
		
		List<CalcAQWMSGModel> calcModels = new ArrayList<CalcAQWMSGModel>();
		
		for(GridItem gi : gis) {
			if(gi.getChecked()) {
				Object go = gi.getData();
				if(go instanceof CalcAQWMSGModel) {
					calcModels.add((CalcAQWMSGModel) go);
				}
			}
		}
		
		return calcModels;
	}
	
	
	
	public List<CalcAQWMSGModel> getAllCalcModels(){
		// Returns the viewer's input list itself, so callers that change it change the grid's
		// rows. It is null after removeAllCalcModels or after setInput with an empty list.
		Object input = gridTreeViewer.getInput();
		if(!(input instanceof List)) {
			return null;
		}
		
		List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>) input;
		
		return calcModels;
	}
	
	/**
	 * 新增分包分部
	 * @param unitProjects
	 */
	public void addCalcModel(List<UnitProject> unitProjects) {
		// An existing list is appended to in place, and the new row is named from the current
		// count: with 2 rows present, the new row is 发包3. Without a list, a new one is created
		// holding 发包1.
		Object input = gridTreeViewer.getInput();
		
		if(input instanceof List) {
			List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>)input;
			int size = calcModels.size();
			CalcAQWMSGModel calcModel = genCalcModel(unitProjects, "发包" + (size + 1));
			calcModels.add(calcModel);
			// Every mutating method ends by clearing the selection and refreshing, so the grid
			// redraws from the modified list.
			grid.deselectAll();
			gridTreeViewer.refresh();
			return;
		}
		
		List<CalcAQWMSGModel> calcModels = new ArrayList<CalcAQWMSGModel>();
		CalcAQWMSGModel calcModel = genCalcModel(unitProjects, "发包1");
		calcModels.add(calcModel);
		gridTreeViewer.setInput(calcModels);
		grid.deselectAll();
		gridTreeViewer.refresh();
		
	}
	
	/**
	 * 每个单位工程生成一个分包分部，并作为表格输入
	 */
	public void setInput(List<UnitProject> unitProjects) {
		// A null or empty argument clears the grid input entirely.
		if(CollectionUtil.isEmpty(unitProjects)) {
			gridTreeViewer.setInput(null);
			grid.deselectAll();
			gridTreeViewer.refresh();
            return;
		}
		
		List<CalcAQWMSGModel> calcModels = new ArrayList<CalcAQWMSGModel>();
		
		for(UnitProject unitProject : unitProjects) {
			// One row per unit project, holding a single-element list and named after that
			// project.
			CalcAQWMSGModel calcModel = genCalcModel(CollectionUtil.createList(unitProject), unitProject.getName());
			calcModels.add(calcModel);
		}
		
		gridTreeViewer.setInput(calcModels);
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	/**
	 * 分包分部合并
	 * @param calcModelList
	 */
	public void combineCalcModel(List<CalcAQWMSGModel> calcModelList) {
		Object input = gridTreeViewer.getInput();
		
		if(input instanceof List) {
			List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>)input;
			int size = calcModels.size();
			CalcAQWMSGModel calcModel = genCombineCalcModel(calcModelList, size + 1);
			calcModels.add(calcModel);
			grid.deselectAll();
			gridTreeViewer.refresh();
			return;
		}
		
		List<CalcAQWMSGModel> calcModels = new ArrayList<CalcAQWMSGModel>();
		CalcAQWMSGModel calcModel = genCombineCalcModel(calcModelList, 1);
		calcModels.add(calcModel);
		gridTreeViewer.setInput(calcModels);
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	
	
	/**
	 * Appends the split-out rows; the source rows passed in stay in the list.
	 */
	public void detachCalcModel(List<CalcAQWMSGModel> calcModelList) {
		Object input = gridTreeViewer.getInput();
		
		if(input instanceof List) {
			List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>)input;
			calcModels.addAll(genDetachCalcModel(calcModelList));
			grid.deselectAll();
			gridTreeViewer.refresh();
			return;
		}
		
		List<CalcAQWMSGModel> calcModels = new ArrayList<CalcAQWMSGModel>();
		calcModels.addAll(genDetachCalcModel(calcModelList));
		gridTreeViewer.setInput(calcModels);
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	/**
	 * 
	 * 将多工程拆开成单分部
	 * @param calcModelList
	 * @return
	 */
	private List<CalcAQWMSGModel> genDetachCalcModel(List<CalcAQWMSGModel> calcModelList) {
		
		// Each unit project of each source row becomes its own row, but only when
		// CalcAQWMSGAssistant.canCalcAQWMSGF accepts it. Source rows with no unit projects yield
		// nothing.
		List<CalcAQWMSGModel> calcModelResult = new ArrayList<CalcAQWMSGModel>();
		
		for(CalcAQWMSGModel calcModel : calcModelList) {
			List<UnitProject> unitProjects = calcModel.getUnitProjects();
		    if(CollectionUtil.isEmpty(unitProjects)) {
		    	continue;
		    }
			
		    List<Double> areas = calcModel.getAreas();
		    
		    for(int i = 0; i < unitProjects.size(); i++) {
		    	UnitProject unitProject = unitProjects.get(i);
		    	if(CalcAQWMSGAssistant.canCalcAQWMSGF(unitProject)) {
		    		CalcAQWMSGModel gsCalcModel = genCalcModel(CollectionUtil.createList(unitProject), unitProject.getName());
		    		// The area comes from the source row's area list at the same index when that
		    		// list is non-empty, otherwise from the project's 建筑面积 survey item. Example:
		    		// projects [A, B] with areas [100.0, 250.0] give rows A (100.0) and B (250.0).
		    		gsCalcModel.setArea(CollectionUtil.isEmpty(areas) ? getArea(unitProject) : areas.get(i));
		    		calcModelResult.add(gsCalcModel);
		    	}
		    }
		}
		return calcModelResult;
	}
	
	/**
	 * Reads the float value of the survey item named 建筑面积 on the unit project's survey.
	 */
	private Double getArea(UnitProject unitProject) {
		Survey survey = unitProject.getSurvey();
		SurveyItem areaSurveyItem = survey.getItemByName("建筑面积");
		return areaSurveyItem.getFloatValue();
	}
	
	
	
	/**
	 * 创建分包分部
	 * @param unitProjects
	 * @param name
	 * @return
	 */
	private CalcAQWMSGModel genCalcModel(List<UnitProject> unitProjects, String name) {
		CalcAQWMSGModel calcModel = new CalcAQWMSGModel();
		calcModel.setUnitProjects(unitProjects, false);
		calcModel.setName(name);
		return calcModel;
	}
	
	/**
	 * 生成分包合并分部
	 * 
	 * @param calcModelList
	 * @return
	 */
	private CalcAQWMSGModel genCombineCalcModel(List<CalcAQWMSGModel> calcModelList, final int size) {
		// Builds one row holding every unit project of the given rows, in the order given. The
		// size argument is only the number used in the name.
		CalcAQWMSGModel calcModel = new CalcAQWMSGModel();
		
		List<UnitProject> unitPrjects = new ArrayList<UnitProject>();
		List<Double> areas = new ArrayList<Double>();
		
		// One area is added per merged unit project, so the areas line up with the merged unit
		// projects. A source row with several projects supplies its own per-project areas.
		for(CalcAQWMSGModel cm : calcModelList) {
			List<UnitProject> cmUnitProjects = cm.getUnitProjects();
			unitPrjects.addAll(cmUnitProjects);
			if(cmUnitProjects.size() <= 1) {
				areas.add(cm.getArea());
				continue;
			}
			List<Double> cmAreas = cm.getAreas();
			for(int i = 0; i < cmUnitProjects.size(); i++) {
				// When a multi-project row's area list is absent or shorter than its project list,
				// the missing entries fall back to each project's 建筑面积. Example: merging X (one
				// project, area 80.0) with Y (projects P and Q, areas [50.0]) gives areas [80.0,
				// 50.0, Q's survey area].
				areas.add(cmAreas != null && i < cmAreas.size() ? cmAreas.get(i) : getArea(cmUnitProjects.get(i)));
			}
		}
		
		calcModel.setUnitProjects(unitPrjects, false);
		
		// Stores the per-project list, which setJZArea and genDetachCalcModel later read by index.
		// The merged source rows are not removed here.
		calcModel.setArea(areas);
		
		// With three rows already present, the caller passes 4 and the row is named 发包4.
		calcModel.setName("发包" + size);
		
		return calcModel;
	}
	
	
	/**
	 * 移除分包
	 */
	public void removeSelCalcModels() {
		// Does nothing when no row is checked or the input is not a list.
		List<CalcAQWMSGModel> indexs = this.getSelectedIndexByUIOrder();
		if(indexs.size() <= 0) {
			return;
		}
		
		Object input = gridTreeViewer.getInput();
		
		if(!(input instanceof List)) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>)input;
		
		// Each checked row is removed by object from the input list, going from the last to the
		// first.
		for(int i = indexs.size() - 1; i >= 0; i--) {
			calcModels.remove(indexs.get(i));
		}
		
		grid.deselectAll();
		gridTreeViewer.refresh();
	}
	
	/**
	 * 获取勾选的分包分部，和UI上保持一致的顺序
	 * @return
	 */
    private List<CalcAQWMSGModel> getSelectedIndexByUIOrder() {
		
		// Returns an empty list when gridTreeViewer is null; otherwise it returns the checked rows
		// that carry a model, in UI order.
		List<CalcAQWMSGModel> items = new ArrayList<CalcAQWMSGModel>();
		
		if (gridTreeViewer != null) {
			
			Grid grid = gridTreeViewer.getGrid();
			
            for (int i = 0; i < grid.getItemCount(); i++) {
            	GridItem item = grid.getItem(i);
            	Object go = item.getData();
                if (item.getChecked() && go instanceof CalcAQWMSGModel) {
                	items.add((CalcAQWMSGModel) go);
                }
            }
            
            return items;
		}
		
		return items;
	}
    
    /**
     * 移除所有计算分部
     */
    public void removeAllCalcModels() {
    	// Afterwards getAllCalcModels returns null, and later add, combine or detach calls start a
    	// new list.
    	grid.deselectAll();
    	gridTreeViewer.setInput(null);
    }
    
    /**
     * 执行应用到预算书的动作
     * 
     * @param project
     */
    public void applyAQWMSGF(Project project) {
    	// Does nothing unless a list is the input.
    	Object input = gridTreeViewer.getInput();
		
		if(input instanceof List) {
			
			List<CalcAQWMSGModel> calcModels = (List<CalcAQWMSGModel>)input;
			
			doApplyAQWMSGF(calcModels, project);
		}
    }
    
    private void doApplyAQWMSGF(List<CalcAQWMSGModel> calcModels, Project project) {
		// For each row, in this order: the row name is recorded with its unit project ids, each
		// project gets the area and rate, then 建筑面积 is set. Rows without unit projects are
		// skipped.
		for(CalcAQWMSGModel calcAQWMSGModel : calcModels) {
			
			List<UnitProject> unitProjects = calcAQWMSGModel.getUnitProjects();
			
			if(CollectionUtil.isEmpty(unitProjects)) {
				continue;
			}
			
			//建立分部与分包分部的关系
			addFBUnitProject(calcAQWMSGModel.getName(), unitProjects, project);
			
			//根据分包分部，设置发包面积并应用费率
			for(UnitProject unitProject : unitProjects) {
				// Every project in a row receives the row's single getArea value as 发包面积, even
				// when the row holds several projects.
				applyUnitProjectAQWMSGF(unitProject, calcAQWMSGModel.getAqwmsgfl(), calcAQWMSGModel.getArea());
			}
			
			//设置建筑面积
			setJZArea(calcAQWMSGModel, unitProjects);
			
		}
		
		
		//分包费率
		FeeRateService.applyRateForQuotaByCode(project, "AQWMSGF");
		
		// Runs after all rows are written, and covers every unit project in the project, not only
		// those in the rows.
		applyCostTabtemplate(project);
	}

	/**
	 * A single project takes the row's getArea as 建筑面积. With several projects, each takes the
	 * entry at its index in getAreas, null entries are skipped, and an empty list leaves all of
	 * them unchanged.
	 */
	private void setJZArea(CalcAQWMSGModel calcAQWMSGModel, List<UnitProject> unitProjects) {
		final String JZAREA = "建筑面积";
		if(unitProjects.size() == 1) {
			setArea(unitProjects.get(0), calcAQWMSGModel.getArea(), JZAREA);
		} else {
			List<Double> areas = calcAQWMSGModel.getAreas();
			
			if(CollectionUtil.isEmpty(areas)) {
				return;
			}
			
			for(int i = 0; i < unitProjects.size(); i++ ) {
				Double area = areas.get(i);
				if(area == null) {
					continue;
				}
				setArea(unitProjects.get(i), area, JZAREA);
			}
		}
	}
    
    //对所有单位工程及其清单应用费用表模板
    private void applyCostTabtemplate(Project project) {
    	
    	// Each unit project's own template is applied first, then each of its spec listings'
    	// templates by the code AQWMSGF.
    	List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
    	if(CollectionUtil.isEmpty(unitProjects)) {
    		return;
    	}
    	
    	for(UnitProject unitProject : unitProjects) {
    		
			RateApplyDealer.getRateApply().applyToTemplateCostTab(project.getCostQuota(), unitProject, unitProject.getCostTabTemplate(), true);
			List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
			
			if(CollectionUtil.isEmpty(speclistings)) {
    			continue;
    		}
			
			for(SpecListing specListing : speclistings) {
				RateApplyDealer.getApplyRateByCode().applyToTemplateTabByCode(project.getCostQuota(), specListing, specListing.getCostTabTemplate(), "AQWMSGF");
			}
    	}
	
    }
  
	private void addFBUnitProject(String name, List<UnitProject> unitProjects, Project project) {
		// Collects the ids in the same order as the row's unit projects before handing them to the
		// project under the row name.
		List<Long> ids = new ArrayList<Long>();
		for(UnitProject unitProject : unitProjects) {
			ids.add(unitProject.getId());
		}
		project.addCachFBUnitProject(name, ids);
	}

	/**
	 * 设置发包面积，并应用AQWMSGF费率
	 * 
	 * @param unitProject
	 * @param fl
	 * @param area
	 */
	private void applyUnitProjectAQWMSGF(UnitProject unitProject, double fl, double area) {
	     
		// The area is written to the 发包面积 survey item and to the condition set as text (120.5
		// becomes "120.5"), both before applyRateByCode runs.
		setArea(unitProject, area, "发包面积");
		
		//设置条件统计项
		unitProject.getCondSet().setCondValue("发包面积", String.valueOf(area));
		
		FeeRateService.applyRateByCode(unitProject, "AQWMSGF");
	}

	/**
	 * 设置分包面积
	 * @param unitProject
	 * @param area
	 * @param item 
	 */
	private void setArea(UnitProject unitProject, double area, String item) {
		// For unit-cost projects the value goes into the first spec listing's survey, so such a
		// project needs at least one spec listing, and then the unit project's survey is
		// recalculated. Other projects are written directly.
		if(CostItemUtil.isUnitCost(unitProject)) {
			//如果是单价法的工程， 在spec设置，
			List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
			SpecListing specListing = speclistings.get(0);
			setFBAreaSurvey( specListing.getSurvey(), area, item);
			unitProject.getSurvey().calcSurvey();
			
		} else {
			setFBAreaSurvey( unitProject.getSurvey(), area, item);
		}
	}
	
	/**
	 * 设置发包的面积计算项
	 * @param survey
	 * @param area
	 * @param item 
	 */
	private void setFBAreaSurvey(Survey survey, double area, String item) {
		
		// An item name that is not found makes this a silent no-op.
		SurveyItem surveyItem = survey.getItemByName(item);
		
		if(surveyItem == null) {
			return;
		}
		
		surveyItem.setEditValue(String.valueOf(area));
		
		// The edit text is already set, so if parsing fails it stays changed while the value does
		// not; the failure is only printed.
		try {
			surveyItem.setValue(String.valueOf(area));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
}
