/*
 * Stateful builder that creates a SpecListing under a unit project and then adds parts to it.
 * buildSpecListing must run first because it sets the specListing field that most other methods
 * use, and a later call replaces it. It inserts the listing, builds RGJC children, may give the
 * listing its own sub-category condition set, and runs registered extend builders. buildGrpListing
 * and buildStepCost add group and step-cost parts, optionally with a level-0 caption and a
 * pricing-type listing. Survey methods bind or read survey data from a fixed XML resource by
 * cost-quota name.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.inf.ISpecListingBuilder;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.persistent.yjba.YJBABuilder;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SpecListingBuilder implements ISpecListingBuilder {

	private static final String SPECLISTING_SURVEY_FILE_PATH = "SpecListingSurvey.xml";

	/**
	 * Null until buildSpecListing runs. The build methods then add children to it.
	 */
	private SpecListing specListing;

	public static final String DEFAULT_GRPLISTING_NAME = "专业分部";

	public static final String DEFAULT_STEPCOST_NAME = "措施分部";

	public static final String DEFAULT_SPECLISTING_CODE = "L01";

	@Override
	public void buildGrpListing(boolean needBuildCaption) {
		GrpListing grpListing = new GrpListing();
		// The group is attached before the caption and listing so both are created under it.
		specListing.add(grpListing);

		if (needBuildCaption) {
			// A caption is made only for unit-cost spec listings. The pricing-type listing is
			// attempted either way.
			if (CostItemUtil.isUnitCost(specListing)) {
				buildSpecListingCaption(grpListing);
			}

			genListingByCalType(grpListing);
		}
	}

	@Override
	public void buildSpecListing(UnitProject unitProject, String name, int index) {
		specListing = new SpecListing();
		specListing.setName(name);

		// An index of -1 appends; any other index inserts at that position.
		if (index == -1) {
			unitProject.add(specListing);
		} else {
			unitProject.insert(index, specListing);
		}

		IBaseItem root = unitProject.getRoot();
		// These steps are skipped when the root is not a Project, but extend builders still run.
		if (root instanceof Project) {
			specListing.buildRGJCChild(((Project) root));
			specListing.buildXMRGJCChild((Project) root);
			buildCondSet((Project) root, unitProject, name);
		}

		SpecListingExtendBuilderManager.BuildProjectExtend(specListing);
	}

	private void buildCondSet(Project project, UnitProject unitProject, String name) {
		if (StringUtil.isStringEmptyOrNull(name)) {
			return;
		}
		// Two names are mapped to the option names used for the sub-category condition before
		// matching.
		if (name.equals("总体道路")) {
			name = "室外总体工程";
		} else if (name.equals("桩基")) {
			name = "桩基础工程";
		}
		CostQuota costQuota = project.getCostQuota();
		Option option = costQuota.getCondOption("单位工程子类别", getOptCondSet(unitProject));
		// A missing option, or one with at most one sub-entry, leaves nothing to choose, so the
		// listing keeps inheriting.
		if (option == null || option.subSize() <= 1) {
			return;
		}

		List<String> strList = new ArrayList<String>();
		option.getNameList(strList);
		for (String subName : strList) {
			if (subName.equals(name)) {

				CondSet unitCond = unitProject.getCondSet();
				String subUnitValue = unitCond.getCondValue("单位工程子类别");

				// When the name equals the unit's current value, no separate condition set is
				// needed.
				if (StringUtil.sameStr(subName, subUnitValue)) {
					return;
				}

				CondSet speclistingCond = new CondSet(null, null);
				// A new set copies the unit's conditions, so changing the sub-category here leaves
				// the unit project's own set as it was.
				speclistingCond.assign(unitCond);
				speclistingCond.setCondValue("单位工程子类别", subName);
				specListing.setCondSet(speclistingCond);
				break;
			}
		}
	}

	/**
	 * Collects every condition of the unit project into a fresh set for the option lookup.
	 */
	private CondSet getOptCondSet(UnitProject unitProject) {
		CondSet cond = new CondSet(null, null);
		unitProject.getAllCondSet(cond);
		return cond;
	}

	private void buildSpecListingCaption(CostItem parent) {
		Caption caption = new Caption();
		caption.setLevel(0);
		caption.setCode(SpecListingBuilder.DEFAULT_SPECLISTING_CODE);
		// Parents other than a group or step cost get a caption with no name.
		if (parent instanceof GrpListing)
			caption.setName("专业分部L01");
		else if (parent instanceof StepCost) {
			caption.setName("措施分部L01");
		}
		parent.add(caption);

		// The GCTZ data is built for the caption after it is attached to its parent.
		YJBABuilder.buildCaptionGCTZ(caption);
	}

	@Override
	public void buildStepCost(CostQuota costQuota, boolean needBuildCaption) {
		StepCost stepCost = new StepCost();
		specListing.add(stepCost);

		if (needBuildCaption) {
			if (CostItemUtil.isUnitCost(specListing)) {
				buildSpecListingCaption(stepCost);
			}
			genListingByCalType(stepCost);
		}

		// Both tables are assembled with the listing's scheme name on every call, whether or not a
		// caption was built.
		CostTabAssembler.assemble(specListing, costQuota, specListing.getCostTabSchemeName());
		CostTabAssembler.assemble(stepCost, costQuota, specListing.getCostTabSchemeName());
	}

	@Override
	public void buildSurvey(String costQuotaName) {
		SurveyUtil.bindSurvey(SPECLISTING_SURVEY_FILE_PATH, costQuotaName, this.specListing);
	}

	public Survey getSystemSurvey(String costQuotaName) {
		return SurveyUtil.getSystemSurvey(SPECLISTING_SURVEY_FILE_PATH, costQuotaName);
	}

	@Override
	public SpecListing getSpecListing() {
		return specListing;
	}

	private Listing genListingByCalType(CostItem parent) {
		if (specListing == null)
			return null;
		Listing newListing = null;
		BaseItem root = (BaseItem) specListing.getRoot();
		if (root != null && root instanceof Project) {
			Project project = (Project) root;
			// A listing is added only for quota-pricing projects; otherwise null is returned and
			// nothing is added.
			if (project.isQuotaPricingType()) {
				newListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project);
				parent.add(newListing);
			}
		}
		return newListing;
	}

	@Override
	public void buildGCTZ() {
		YJBABuilder.buildSpecListingGCTZ(specListing);
	}

}
