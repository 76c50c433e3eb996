/*
 * Assembles a cost project tree (project, sub-projects, unit projects, spec listings and
 * extension-chapter captions) by calling a fixed sequence of steps on four builder objects. The
 * builders hold state: each add method first calls the builder's build method for the new node,
 * then runs the later steps on it, then reads the result back with the builder's getter.
 * Unit-project creation calls addSpecListing and the chapter helpers, so one call fills in the
 * whole unit subtree. Parent lookups go through getOwner or getRoot, and a missing or non-Project
 * parent yields null rather than an exception.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.inf.IProjectBuilder;
import com.drametia.atom.cost.extend.builder.inf.ISpecListingBuilder;
import com.drametia.atom.cost.extend.builder.inf.ISubProjectBuilder;
import com.drametia.atom.cost.extend.builder.inf.IUnitProjectBuilder;
import com.drametia.atom.cost.extend.chapter.ExtendChapter;
import com.drametia.atom.cost.extend.chapter.ExtendChapterManager;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class DocumentDirector {
	/**
	 * Default builder implementations. The setters below can replace them, but a replacement only
	 * applies to add calls made after it is set, because each call reads the field when it runs.
	 */
	private IUnitProjectBuilder unitProjectBuilder = new UnitProjectBuilder();
	private ISubProjectBuilder subProjectBuilder = new SubProjectBuilder();
	private ISpecListingBuilder specListingBuilder = new SpecListingBuilder();
	private IProjectBuilder prjBuilder = new ProjectBuilder();

	public void setPrjeBuilder(IProjectBuilder prjBuilder) {
		this.prjBuilder = prjBuilder;
	}
	
	public void setUnitProjectBuilder(IUnitProjectBuilder unitProjectBuilder) {
		this.unitProjectBuilder = unitProjectBuilder;
	}
	
	public void setSubProjectBuilder(ISubProjectBuilder subProjectBuilder) {
		this.subProjectBuilder = subProjectBuilder;
	}
	
	public void setSpecListingBuilder(ISpecListingBuilder specListingBuilder) {
		this.specListingBuilder = specListingBuilder;
	}
	
	/**
	 * Runs the full createProject sequence and then adds the default policy file. The result comes
	 * from the same project builder, so the policy file belongs to the project just built.
	 */
	public Project createNewProject(ProjectDataModel pdm, CostQuota costQuato) throws BusinessException {
		createProject(pdm, costQuato);
		prjBuilder.buildDefaultPolicyFile();
		return prjBuilder.getProject();
	}
	
	
	/**
	 * Checks both inputs before calling any builder, so a failed check leaves the builder
	 * untouched. A null cost quota gives a message that names the rule file when the model has
	 * one. The build steps then run in this order on one project builder, and getProject returns
	 * what they produced.
	 */
	public Project createProject(ProjectDataModel pdm,CostQuota costQuota) throws BusinessException {
		if (pdm == null) {
			throw new BusinessException("传入的工程摘要为空，不能创建工程");
		}
		if (costQuota == null) {
			String message = "费用定额为空，不能创建工程";
			if (!StringUtil.isStringEmptyOrNull(pdm.getRuleFileName())) {
				message = String.format("未找到费用定额【%s】，不能创建工程", pdm.getRuleFileName());
			}
			throw new BusinessException(message);
		}
		prjBuilder.buildProjectInfo(pdm);
		prjBuilder.buildProjectParams(pdm);
		prjBuilder.buildCostQuota(pdm,costQuota);
		prjBuilder.buildPrecisionRules();
		prjBuilder.buildUnitPreRules();
		prjBuilder.buildSurvey(pdm);
		prjBuilder.buildPriceFixFile();
		prjBuilder.buildProjectExtend();
		prjBuilder.buildGCTZ();
		return prjBuilder.getProject();
	}
	
	/**
	 * The survey step uses the project's cost-quota name. It returns the sub-project that the
	 * builder has just created.
	 */
	public SubProject addSubProject(Project project,String name,int index) {
		if(project!=null){
			subProjectBuilder.buildSubProject(project, name, index);
			subProjectBuilder.buildSurvey(project.getCostQuotaName());
			return subProjectBuilder.getSubProject();
		}else {
			return null;
		}
	}
	
	/**
	 * Accepts the sub-project only when its direct owner is a Project, whose cost quota drives
	 * every later step. If specProject is null, one default spec listing is created; an empty list
	 * creates none. Spec listings are added before the extension chapters, because the chapters
	 * are written into existing spec listings. buildGCTZ runs last, after the children exist.
	 */
	public UnitProject addUnitProject(SubProject subProject, String name, String type,String monCode, String jxtbCode,
                                      int index, List<String> specProject, String costTabScheme) {
		if (subProject == null) {
			return null;
		}

		IBaseItem baseItem = subProject.getOwner();
		if (baseItem instanceof Project) {
			Project project = (Project) baseItem;
			CostQuota costQuota = project.getCostQuota();

			// 名称中不含“单位”时补上“单位工程”
			if ((name != null) && (name.indexOf("单位") == -1)) {
				name = name + "单位工程";
			}
			
			unitProjectBuilder.buildUnitProject(subProject, name, type, index, costTabScheme);
			unitProjectBuilder.buildSurvey(costQuota.getName());
			unitProjectBuilder.buildRuleList(costQuota);
			unitProjectBuilder.buildCondSet(costQuota);
			unitProjectBuilder.buildCostTab(costQuota);
			unitProjectBuilder.buildCostTabTemplate(costQuota);
			unitProjectBuilder.buildMonfile(monCode, jxtbCode);
			UnitProject unitProject = unitProjectBuilder.getUnitProject();
			if(specProject!=null) {
				for(String spec : specProject) {
					addSpecListing(unitProject, spec, -1);
				}
			}else {
				addSpecListing(unitProject, "新增分部工程", -1);
			}

			// 创建扩展章节
			createExtendChapter(unitProject, project);
			unitProjectBuilder.buildGCTZ();
			return unitProject;
		}
		return null;
	}

	/**
	 * 不同化工程名称
	 * 
	 * @param subProject
	 *            子工程
	 * @param name
	 *            工程名称
	 * @param type
	 *            工程类型
	 * @param specProject
	 *            分部工程
	 * @param costTabScheme
	 *            费用方案
	 */
	public UnitProject addUnitProjectNoDealName(SubProject subProject, String name, String type,String monCode, String jxtbCode,
                                                int index, List<String> specProject, String costTabScheme,String subType) {
		if (subProject == null) {
			return null;
		}

		IBaseItem baseItem = subProject.getOwner();
		if (baseItem instanceof Project) {
			Project project = (Project) baseItem;
			CostQuota costQuota = project.getCostQuota();
			unitProjectBuilder.buildUnitProject(subProject, name, type, index, costTabScheme);
			unitProjectBuilder.buildSurvey(costQuota.getName());
			unitProjectBuilder.buildRuleList(costQuota);
			unitProjectBuilder.buildCondSet(costQuota,subType);
			unitProjectBuilder.buildCostTab(costQuota);
			unitProjectBuilder.buildCostTabTemplate(costQuota);
			unitProjectBuilder.buildMonfile(monCode, jxtbCode);
			UnitProject unitProject = unitProjectBuilder.getUnitProject();
			if (specProject != null) {
				for (String spec : specProject) {
					addSpecListing(unitProject, spec, -1);
				}
			} else {
				addSpecListing(unitProject, "新增分部工程", -1);
			}
			// 创建扩展章节
			createExtendChapter(unitProject, project);
			unitProjectBuilder.buildGCTZ();
			return unitProject;
		}
		return null;

	}
	/**
	 * 创建章节
	 * 
	 * @param unitProject
	 *            单位工程
	 * @param prj
	 *            工程
	 */
	private void createExtendChapter(UnitProject unitProject, Project prj) {
		// Chapters apply only to unit-cost unit projects. The chapter type field is a
		// comma-separated list of unit-project types, and it must match exactly with no trimming.
		// For example, "a,b" matches type "b", but "a, b" does not, because its second entry is "
		// b".
		if (!CostItemUtil.isUnitCost(unitProject)) {
			return;
		}
		List<ExtendChapter> chapters = ExtendChapterManager.getInstance().loadChapters(prj);
		if (CollectionUtil.isEmpty(chapters)) {
			return;
		}

		String type = unitProject.getUnitProjectType();
		for (ExtendChapter extendChapter : chapters) {
			String unitType = extendChapter.getType();
			if (StringUtil.isStringEmptyOrNull(unitType)) {
				continue;
			}
			String[] split = unitType.split(",");
			if (CollectionUtil.asList(split).contains(type)) {
				createExtendChapter(extendChapter, unitProject);
			}
		}
	}

	/**
	 * 创建章节
	 * 
	 * @param extendChapter
	 *            扩展章节
	 * @param unitProject
	 *            单位工程
	 */
	private void createExtendChapter(ExtendChapter extendChapter, UnitProject unitProject) {
		// 获取当前单位工程中的分部工程
		List<SpecListing> children = unitProject.getChildrenByClass(SpecListing.class);

		if (CollectionUtil.isEmpty(children)) {
			return;
		}

		// This method is only reached from the overload above after the isUnitCost check has
		// passed, so on that path the level stays 0.
		int lever = 0;

		// 非单位造价时级别需+1
		if (!CostItemUtil.isUnitCost(unitProject)) {
			lever = 1;
		}

		// 在分部工程中按扩展章节的备注名称查找对象并创建章节
		for (SpecListing specListing : children) {
			IScript script = specListing.getObjectByName(extendChapter.getMemo());
			if (script == null) {
				return;
			}

			CostItem costItem = (CostItem) script;
			costItem.clear();
			createCaption(costItem, extendChapter.getItems(), lever);
		}

	}
	
	
	/**
	 * 递归创建章节
	 */
	private void createCaption(CostItem costItem, List<ExtendChapter> items, int level) {
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		// 创建章节
		for (ExtendChapter extendChapter : items) {
			buildCaption(costItem, extendChapter, level);
			createCaption(costItem, extendChapter.getItems(), level + 1);
		}
	}

	/**
	 * 创建章节
	 * 
	 * @param costItem
	 *            定额对象
	 * @param chapter
	 *            章节对象
	 * @param level
	 *            级别
	 */
	private void buildCaption(CostItem costItem, ExtendChapter chapter, int level) {
		// 创建章节
		Caption caption = new Caption();
		caption.setLevel(level);
		caption.setName(chapter.getName());
		caption.setCode(chapter.getCode());
		caption.setCalcUnit(chapter.getUnit());

		costItem.add(caption);

		// 如果章节下面没有章节，并且分部工程属于定额单价
		if (CollectionUtil.isEmpty(chapter.getItems()) && CostItemUtil.isQuotaPricingType(costItem)) {
			addDefListing(costItem, level + 1);
		}

		YJBABuilder.buildCaptionGCTZ(caption);
	}

	/**
	 * 添加初始看到的空白定额
	 * 
	 * @param costItem
	 *            定额对象
	 * @param level
	 *            级别
	 */
	private void addDefListing(CostItem costItem, int level) {
		Listing newListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing((Project) costItem.getRoot());
		newListing.setLevel(level);
		costItem.add(newListing);
	}

	/**
	 * 添加单位工程，不带分部工程
	 */
	public UnitProject addUnitProjectWithNoSpec(SubProject subProject, String name, String type,String monCode, String jxtbCode,
                                                int index) {
		if (subProject == null) {
			return null;
		}
		IBaseItem baseItem = subProject.getOwner();
		if (baseItem instanceof Project) {
			Project project = (Project) baseItem;
			CostQuota costQuota = project.getCostQuota();
			unitProjectBuilder.buildUnitProject(subProject, name, type, index,costQuota.getDefaultCostTabScheme(type));
			unitProjectBuilder.buildSurvey(costQuota.getName());
			unitProjectBuilder.buildRuleList(costQuota);
			unitProjectBuilder.buildCondSet(costQuota);
			unitProjectBuilder.buildCostTab(costQuota);
			unitProjectBuilder.buildCostTabTemplate(costQuota);
			unitProjectBuilder.buildMonfile(monCode, jxtbCode);
			unitProjectBuilder.buildGCTZ();
			return unitProjectBuilder.getUnitProject();
		}
		return null;
	}
	
	/**
	 * Finds the Project through getRoot, not the direct owner, so the unit project only needs to
	 * sit somewhere inside a project tree. If it does not, this returns null and nothing is built.
	 */
	public SpecListing addSpecListing(UnitProject unitProject,String name,int index) {
		if(unitProject==null) {
			return null;
		}
		IBaseItem root = unitProject.getRoot();
		if(root instanceof Project) {
			Project project = (Project)root;
			CostQuota costQuota = project.getCostQuota();
			specListingBuilder.buildSpecListing(unitProject,name,index);
			specListingBuilder.buildSurvey(costQuota.getName());
			specListingBuilder.buildGrpListing(true);
			specListingBuilder.buildStepCost(costQuota, true);
			specListingBuilder.buildGCTZ();
			return specListingBuilder.getSpecListing();
		}else {
			return null;
		}
	}
	
	/**
	 * Identical to addSpecListing except that false is passed to both the group-listing step and
	 * the step-cost step.
	 */
	public SpecListing addSpecListingWithNoCaption(UnitProject unitProject,String name,int index) {
		if(unitProject==null) {
			return null;
		}
		IBaseItem root = unitProject.getRoot();
		if(root instanceof Project) {
			Project project = (Project)root;
			CostQuota costQuota = project.getCostQuota();
			specListingBuilder.buildSpecListing(unitProject,name,index);
			specListingBuilder.buildSurvey(costQuota.getName());
			specListingBuilder.buildGrpListing(false);
			specListingBuilder.buildStepCost(costQuota, false);
			specListingBuilder.buildGCTZ();
			return specListingBuilder.getSpecListing();
		}else {
			return null;
		}
	}

}
