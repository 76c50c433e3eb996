/*
 * Supplies cell editing for a tree grid of pricing conditions: each editable Cond row uses one
 * shared combo box whose items are rebuilt on every getValue call, and setValue maps the chosen
 * index back to text. init must run first with the selected cost item. It captures the owning
 * project's cost quota and builds the RateApplyDealer used after ordinary condition changes. Three
 * condition names take their own paths. "单位工程类别" switches the unit project type after a
 * confirmation. "地市" cascades to "区县" and to the project survey, and "区县" updates the survey; both
 * area paths may prompt to reset the "价格调节基金" rate. Any other condition is written directly, then
 * rates are reapplied when changeRate allows it.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.FlatCostTabHandler;
import com.drametia.atom.cost.business.util.RateApplyDealer;
import com.drametia.atom.cost.extend.builder.UnitProjectSwitchSpecDealer;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.feerate.service.BatchSetSingleFeeRate;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * @类 名 称：CondSetEditingSupport
 * @类 描 述：条件集的编辑支持类
 */
public class CondSetEditingSupport extends EditingSupport {
	/**
	 * 定额取费系统模板
	 */
	private CostQuota costQuota;

	/**
	 * 当前选中的对象
	 */
	private CostItem costItem;

	/**
	 * 条件值的编辑器
	 */
	private ComboBoxCellReEditor cellEditor;

	/**
	 * 费率适用处理类
	 */
	private RateApplyDealer rad;

	/**
	 * 计价条件集的面板
	 */
	private CondSetComposite condSetComposite;

	/**
	 * 树表
	 */
	private GridTreeViewer viewer;

	/**
	 * The viewer supplies the grid that hosts the combo editor, and the composite is refreshed
	 * after edits and also provides the dialog shell and the fee rate composite.
	 */
	public CondSetEditingSupport(CondSetComposite condSetComposite,
			GridTreeViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		this.condSetComposite = condSetComposite;
	}

	/**
	 * @param costItem
	 *            已选中的对象
	 * @param progressTool
	 *            进度条
	 */
	public void init(CostItem costItem, IProgressTool progressTool) {
		// The item is stored even when null, but costQuota and rad are only replaced when the root
		// is a Project, so otherwise they keep whatever values they held before.
		this.costItem = costItem;
		if (costItem != null) {
			IBaseItem root = costItem.getRoot();
			if (root instanceof Project) {
				Project project = (Project) root;
				this.costQuota = project.getCostQuota();
				rad = new RateApplyDealer(progressTool, costQuota);
			}
		}
	}

	/**
	 * Rows that are not Cond are always editable. Cond rows are locked while the project is in
	 * model mode. On a unit project, any ownerless condition may be edited; elsewhere, ownerless
	 * conditions may be edited except "单位工程类别", so the type switch is only reachable from a
	 * UnitProject.
	 */
	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof Cond) {
			Cond cond = (Cond) element;
			if (this.costItem != null) {
				IBaseItem root = costItem.getRoot();
				if (root instanceof Project) {
					Project project = (Project) root;
					if (project.isInModel()) {
						return false;
					}
				}
			}
			boolean isUnitProject = (costItem instanceof UnitProject) ? true
					: false;

			if (isUnitProject) {
				if (cond.getCondOwner() == null) {
					return true;
				}
				return false;
			} else {
				if (cond.getCondOwner() == null && !("单位工程类别".equals(cond.getName()))) {
					return true;
				}
				return false;
			}
		}
		return true;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// Created lazily and shared by every row; getValue replaces its items for the row being
		// edited, so setValue reads the list built for that same row.
		if (cellEditor == null) {
			cellEditor = new ComboBoxCellReEditor(viewer.getGrid(),
					new String[] { "" });
			cellEditor.getControl()
					.setFont(
							ThemeManager.getGridUIProvider()
									.getGridFont());
		}
		return cellEditor;
	}

	@Override
	protected Object getValue(Object element) {
		// Returns the index of the current value in the freshly set item list. For example, with
		// options A, B, C and value B it returns 1, and a value missing from the list gives -1.
		if (element instanceof Cond) {
			Cond cond = (Cond) element;
			String value = cond.getValue();
			String name = cond.getName();

			if (costQuota != null) {
				// The option lookup receives the ancestor conditions from getOptCondSet, so the
				// same condition name can offer different choices under different parents.
				Option option = costQuota.getCondOption(name,
						getOptCondSet());
				// An option with no sub entries is treated as having no list and falls through to
				// the area handling.
				if (option != null && option.subSize() > 0) {
					List<String> strList = new ArrayList<String>();
					option.getNameList(strList);
					String[] options = new String[strList.size()];
					strList.toArray(options);
					cellEditor.setItems(options);
					int index = strList.indexOf(value);
					return index;
				}
			}
			return getAreaValue(name, value);
		} else {
			// Non-condition rows get a single blank item and -1, which setValue later rejects as
			// out of range.
			cellEditor.setItems(new String[] { "" });
			return -1;
		}
	}

	/**
	 * Only "地市" and "区县" draw their choices from system options; every other name gets a single
	 * blank item and -1.
	 */
	private int getAreaValue(String name, String value) {
		if ("地市".equals(name)) {
			return getProjectCity(value);
		} else if ("区县".equals(name)) {
			return getProjectCountry(value);
		} else {
			cellEditor.setItems(new String[] { "" });
			return -1;
		}
	}

	/**
	 * Cities are the names of the options of type "city" in the "工程信息" list, kept in source order.
	 */
	private int getProjectCity(String value) {
		OptionList optionList = SystemOption.getOptionList("工程信息");
		List<Option> areaList = optionList.getOptionListByType("city");
		List<String> citys = new ArrayList<String>();

		for (Option o : areaList) {
			citys.add(citys.size(), o.getName());
		}
		cellEditor.setItems(citys.toArray(new String[0]));
		return citys.indexOf(value);
	}

	/**
	 * The county list is keyed on the survey's "地市" value rather than on the city condition row,
	 * so an empty survey city yields a blank list and -1.
	 */
	private int getProjectCountry(String value) {
		OptionList optionList = SystemOption.getOptionList("工程信息");
		List<Option> areaList = optionList.getOptionListByType("city");
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			Survey survey = project.getSurvey();
			SurveyItem surveyCity = survey.getItemByName("地市");
			if (surveyCity == null
					|| StringUtil.isStringEmptyOrNull(surveyCity.getValue())) {
				cellEditor.setItems(new String[] { "" });
				return -1;
			}

			List<String> country = new ArrayList<String>();
			// Only the first option whose name equals the survey city supplies county names; when
			// none matches, the county list stays empty and the result is -1.
			for (Option option : areaList) {
				if (surveyCity.getValue().equals(option.getName())) {

					for (OptionItem o : option.getOptionItemList()) {
						country.add(country.size(), o.getName());
					}
					cellEditor.setItems(country.toArray(new String[0]));
					break;
				}
			}
			return country.indexOf(value);
		} else {
			cellEditor.setItems(new String[] { "" });
			return -1;
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		// The value is the combo index. Indices outside the current items, such as -1 from
		// getValue, are ignored, and a null old value always counts as a change.
		if (value instanceof Integer && element instanceof Cond) {
			int index = (Integer) value;
			Cond cond = (Cond) element;
			String[] items = cellEditor.getItems();
			if (index < 0 || index >= items.length) {
				return;
			}
			String newValue = items[index];
			String oldValue = cond.getValue();
			boolean isNewValue = true;
			if (oldValue != null) {
				isNewValue = !oldValue.equals(newValue);
			}
			if (isNewValue && items != null && index > -1
					&& items.length > index) {
				String name = cond.getName();
				// Area and type conditions are dispatched to their own handlers, which write the
				// value and refresh the grid in their own order.
				if ("单位工程类别".equals(name)) {
					changeUnitProjectType(newValue, oldValue);
				} else if ("地市".equals(name)) {
					dealProjectCity(cond, newValue);
				} else if ("区县".equals(name)) {
					dealProjectCountry(cond, newValue);
				} else {
					cond.setValue(items[index]);

					// changeRate may show dialogs. Rates are reapplied and the item recalculated
					// only when it returns true and init built a dealer; the grid is refreshed in
					// every case.
					boolean isChgRate = changeRate();
					if (isChgRate && rad != null) {
						rad.apply(costItem, true);
						CostItemUtil.calc(costItem);
					}
					condSetComposite.refresh();
				}
			}
		}
	}

	/**
	 * The condition is set and the grid refreshed before the survey "区县" item is written; the fund
	 * rate check follows only for projects with that fund or the matching quota set.
	 */
	private void dealProjectCountry(Cond cond, String value) {
		cond.setValue(value);
		condSetComposite.refresh();
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;
			changeSurveyValue("区县", value, project.getSurvey());
			if(PolicyAssistant.hasJGTJJJ(project) || CostQuotaUtil.is13FJCostQuota(project)){
				dealCountryJGTJJJ(project);
			}
		}
	}

	/**
	 * The order matters: the county condition is reset to the new city's first county before the
	 * refresh, then the survey city and county are synced, the fund rate prompt may appear, and
	 * finally the area policy scheme is switched.
	 */
	private void dealProjectCity(Cond cond, String value) {
		// 设置条件集中地市的值
		cond.setValue(value);
		IBaseItem root = costItem.getRoot();
		if (root instanceof Project) {
			Project project = (Project) root;

			// 处理关联区县条件
			dealRelateCountry(value, project);
			condSetComposite.refresh();
			// 修改调查中地市和区县
			modifySurveySameTime(project, value);

			if(PolicyAssistant.hasJGTJJJ(project) || CostQuotaUtil.is13FJCostQuota(project) ){
				dealJGTZJJ(project);
			}
			dealAreaPolicy(project,value);
		}
	
	}

	/**
	 * 区域变动后处理政策计算方案
	 * @param project
	 * @param Area 变动后的区域
	 */
	private void dealAreaPolicy(Project project, String Area) {
		// The default scheme is looked up by the project's quota name together with the new area
		// name.
		String schemeName = PolicySchemeManage.getInstance().getDefaultAreaScheme(project.getCostQuotaName(), Area);
		
		condSetComposite.changeAreaScheme(schemeName);
	}

	/**
	 * When the new city has no counties, the county condition keeps its old value.
	 */
	private void dealRelateCountry(String value, Project project) {
		CondSet condSet = project.getCondSet();
		Cond countryCond = condSet.getCond("区县");
		if (countryCond != null) {
			List<OptionItem> countryItems = getCountryItems(value);
			if (!CollectionUtil.isEmpty(countryItems)) {
				countryCond.setValue(countryItems.get(0).getName());
			}
		}
	}

	private void modifySurveySameTime(Project project, String cityName) {
		Survey survey = project.getSurvey();
		changeSurveyValue("地市", cityName, survey);
		changeCountryName(cityName, survey);
	}

	private void changeSurveyValue(String name, String value, Survey survey) {
		// A null survey or a blank item name makes this a no-op. Parse failures are printed and
		// swallowed, so the survey item keeps its previous value.
		if (survey == null || StringUtil.isStringEmptyOrNull(name)) {
			return;
		}

		SurveyItem surveyItem = survey.getItemByName(name);
		try {
			surveyItem.setValue(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name here is a city name; the survey county is set to that city's first county, or left
	 * untouched when the city has none.
	 */
	private void changeCountryName(String name, Survey survey) {
		List<OptionItem> optionItems = getCountryItems(name);
		if (CollectionUtil.isEmpty(optionItems)) {
			return;
		}
		SurveyItem itemCountry = survey.getItemByName("区县");
		try {
			itemCountry.setValue(optionItems.get(0).getName());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no city option matches, which callers handle through
	 * CollectionUtil.isEmpty.
	 */
	private List<OptionItem> getCountryItems(String name) {
		OptionList optionList = SystemOption.getOptionList("工程信息");
		List<Option> areaList = optionList.getOptionListByType("city");

		List<OptionItem> optionItems = null;
		for (Option option : areaList) {
			if (name.equals(option.getName())) {
				optionItems = option.getOptionItemList();
				break;
			}
		}
		return optionItems;
	}
	/**
	 * Passes getSurveyArea as the city and getSurveyCity as the county. The user is prompted only
	 * when the stored rate is not numeric or differs: a stored "0.1" against a new 0.1 gives no
	 * prompt, while 0.2 does.
	 */
	private void dealCountryJGTJJJ(Project project) {
		String city = project.getSurveyArea();
		String county = project.getSurveyCity();
		double newRate = ManualRateService.getInstance().getJGTJJJRateByCounty(city, county);
		
		String val = null;
		if(project.getFeeRate()!=null){
			val = project.getFeeRate().get("价格调节基金");
		}
		
		if (!NumberUtil.isDouble(val)) {
			dealJGTZJJ(project);
			return;
		}else {
			if(!NumberUtil.sameDouble(newRate, Double.valueOf(val))){
				dealJGTZJJ(project);
			}
		}
	}
	
	/**
	 * A reply of 0 to the question opens the rate dialog. On OK, the same formatted rate is
	 * applied to both "JGTJJJ" and "JGTJJJQY" using the dialog's apply-to-quota flag, and then the
	 * whole project is recalculated.
	 */
	private void dealJGTZJJ(Project project) {
		String showMsg = "是否同步修改价格调节基金费率";
		if (DialogAssistant.openQuestion(showMsg) == 0) {
			JGTJJJSetDialog dialog = new JGTJJJSetDialog(condSetComposite.getShell());
			if(dialog.open()==Window.OK){
				ManualRateInfo rateInfo = dialog.getRateInfo();
				BatchSetSingleFeeRate bssfr = new BatchSetSingleFeeRate("JGTJJJ", StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
				bssfr.execute(project);
				BatchSetSingleFeeRate qyBssfr = new BatchSetSingleFeeRate("JGTJJJQY", StringUtil.formatDecimalByDef(rateInfo.getRate()), dialog.isApplyToQuota());
				qyBssfr.execute(project);
				project.calc();
				condSetComposite.refresh();
			}
		}
	}	

	/**
	 * 修改单位工程类别
	 * 
	 * @param newValue
	 *            修改后的值
	 */
	private void changeUnitProjectType(String newValue, String oldValue) {
		// When the user declines, only a refresh runs, so the grid shows the unchanged value.
		// After a switch, the project tree is refreshed and the fee rate composite is pointed at
		// the item again.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("修改单位工程类型将重新调用取费模板，所有独立取费设置也将被取消！\n确定修改单位工程类型[");
		stringBuilder.append(oldValue).append("]").append("为").append("[").append(newValue).append("]?");
		String message = stringBuilder.toString();
		if (!DialogAssistant.openConfirm(message)) {
			condSetComposite.refresh();
			return;
		}
		// 切换单位工程类别，重新套入模板
		UnitProjectSwitchSpecDealer.switchUnitProjectType(
				(UnitProject) this.costItem, newValue);
		refreshProjectTree();
		if (condSetComposite.getFeeRateComposite() != null
				&& this.costItem instanceof IFeeHolder) {
			condSetComposite.getFeeRateComposite().setFeeHolder(
					(IFeeHolder) this.costItem);
		}
	}

	/**
	 * 更改条件后，是否需要调整费率
	 * 
	 * @return true表示需要调整，false表示不修改费率
	 */
	private boolean changeRate() {
		// A Quota that is not using its template tab asks whether to keep its current rates.
		// Answering 0 keeps them and returns false; any other answer restores the template cost
		// tab and returns true. Other fee holders return false, and everything else returns true.
		if (costItem instanceof Quota) {
			Quota quota = (Quota) costItem;
			if (!quota.isTemplateTab()) {
				boolean result = DialogAssistant.openQuestion(
						"当前定额为独立取费模式，切换计价条件将调整费率，是否保持现有费率？") == 0;
				if (!result) {
					FlatCostTabHandler handler = new FlatCostTabHandler();
					if (handler.useTemplateCostTab(quota)) {
						DialogAssistant
								.openInfomation("由于定额费用组成表中含有审前数据，导致取消独立取费恢复模板时审前数据未被清空");
					}
				}
				return !result;
			}
		}
		if (costItem instanceof IFeeHolder) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a new set each call from all ancestor conditions. For a Quota, "定额章节" is appended
	 * with its work code, and any other item type yields an empty set.
	 */
	private CondSet getOptCondSet() {
		CondSet cond = new CondSet(null, null);
		if (costItem instanceof Quota) {
			// 取定额所有上级的条件
			costItem.getAllCondSet(cond);
			// 在条件集尾部添加定额章节
			cond.addCond("定额章节", ((Quota) costItem).getWorkCode(), null);
		} else if (costItem instanceof UnitProject
				|| costItem instanceof SpecListing || costItem instanceof Project) {
			costItem.getAllCondSet(cond);
		}
		return cond;
	}

	/**
	 * Replaces the dealer that init built from the project's cost quota.
	 */
	public void setRad(RateApplyDealer rad) {
		this.rad = rad;
	}
	/**
	 * Does nothing when no project detail view is active.
	 */
	private void refreshProjectTree(){
		ProjectDetailView prjDetailView = ProjectViewUtils.getActiveProjectDetailView();
		if(prjDetailView!=null){
			prjDetailView.getProjectTreeComposite().refreshTree();
		}
	}
}
