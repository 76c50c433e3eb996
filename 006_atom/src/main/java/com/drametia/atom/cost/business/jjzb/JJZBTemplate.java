/*
 * Sorts a project's cost items into three lists of groups, which IJJZBService loads by template
 * id: listing groups, step-cost groups and material groups. calcJJZB drives the run. It can reload
 * the groups first, then collects the Listing or Quota children under each item's SpecListing "FX"
 * and "CS" objects and asks the service which group each code belongs to. Step-cost groups are
 * then totalled from the service's code fields, and the last step-cost group takes what is left of
 * the "CS" totals. Project materials with a nonzero quantity are added to material groups once per
 * cost item. In the listing and step-cost lists, the last group serves as the catch-all.
 */
package com.drametia.atom.cost.business.jjzb;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBFeatureModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class JJZBTemplate 
{
	private String id;
	private String name;
	private List<CostItem> costItems;
	private List<JJZBFeature> features;
	private List<JJZBGrp> grpListingGrps;  //概算分部（项目本身列表清单）
	/**
	 * Step-cost groups: calcSumStepCostGrp sets their totals, and the last one takes the remainder
	 * in calcStepcostQTGrp.
	 */
	private List<JJZBGrp> stepCostGrps;
	/**
	 * Material groups, filled by calcMaterialGrp with one entry per cost item for each used
	 * material.
	 */
	private List<JJZBGrp> mateGrps;
	
	/**
	 * Set only through setArea; getCalcArea works out its value separately and never reads this
	 * field.
	 */
	private double area;
	
	public void setArea(double area)
	{
		this.area = area;
	}
	
	public double getArea() 
	{
		return area;
	}

	public String getName() 
	{
		return name;
	}
	
	/*
	 * 概算分部分项分组，用于读取和存储
	 */
	public List<JJZBGrp> getGrpListingGrps()
	{
		return grpListingGrps;
	}
	
	
	/*
	 * 多步概算费用
	 */
	public List<JJZBGrp> getStepCostGrps()
	{
		return stepCostGrps;
	}
	
	public List<JJZBGrp> getMateGrps()
	{
		return mateGrps;
	}
	
	public List<CostItem> getCostItems() 
	{
		return costItems;
	}
	
	public void setCostItems(List<CostItem> costItems) 
	{
		this.costItems = costItems;
	}
	
	public void setFeatures(List<JJZBFeature> features)
	{
		this.features = features;
	}

	public String getId() 
	{
		return id;
	}
	
	/**
	 * Group and feature lists start empty and are filled by readGrpInfo and readFeatureInfo; id
	 * stays null until setTemplateInfo, so service queries made before that pass a null id.
	 */
	public  JJZBTemplate(List<CostItem> costItems)
	{
		this.costItems = costItems;
		this.features = new ArrayList<JJZBFeature>();
		this.grpListingGrps = new ArrayList<JJZBGrp>();
		this.stepCostGrps = new ArrayList<JJZBGrp>();
		this.mateGrps = new ArrayList<JJZBGrp>();
	}
	
	/**
	 * Adds the "建筑面积" survey value of every item that implements ISurvey and skips non-numeric
	 * values; for example "120" and "80.5" give 200.5, and an empty item list gives 0.
	 */
	public double getCalcArea()
	{
		double result = 0;
		if(CollectionUtil.isEmpty(costItems))
		{
			return result;
		}
		for(CostItem item : costItems)
		{
			if((item instanceof ISurvey))
			{
				Survey survey = ((ISurvey) item).getSurvey();
				SurveyItem areaItem = survey.getItemByName("建筑面积");
				String value = areaItem.getValue();
				if(NumberUtil.isDouble(value))
				{
					result+=Double.valueOf(value);
				}
			}
		}
		return result;
	}
	
	public void setTemplateInfo(String id,String name)
	{
		this.id = id;
		this.name = name;
	}
	
	
	/**
	 * For each item, takes the object named by type ("FX" or "CS" in this class) from each
	 * SpecListing child and keeps it only if it is a CostItem; items with no SpecListing children
	 * add nothing.
	 */
	private List<CostItem> getSpecChildrenItems(List<CostItem> items,String type)
	{
		List<CostItem> calcItems = new ArrayList<CostItem>();
		for(CostItem item : items)
		{
			List<SpecListing> findChildren = item.getChildrenByClass(SpecListing.class);
			if(CollectionUtil.isEmpty(findChildren))
			{
				continue;
			}
			for(SpecListing specListing : findChildren)
			{
				IScript objectByName = specListing.getObjectByName(type);
				if((objectByName instanceof CostItem))
				{
					calcItems.add((CostItem) objectByName);
				}
			}
		}
		return calcItems;
	} 
	/*
	 * 定额分部汇总(sumQT:是否汇总部位)
	 */
	private void  calcListing(List<CostItem> items,List<JJZBGrp> grps,IJJZBService jjzbService,String type,boolean sumQT,IJJZBService.CalcGrpType calcType)
	{
		List<CostItem> grpOrSteps = getSpecChildrenItems(items,type);
		if(CollectionUtil.isEmpty(grpOrSteps) || CollectionUtil.isEmpty(grps))
		{
			return;
		}
		List<Listing> calcItems = new ArrayList<Listing>();
		for(CostItem item : grpOrSteps)
		{
			List<Listing> findChildren = item.getChildrenByClass(Listing.class);
			if(!CollectionUtil.isEmpty(findChildren))
			{
				calcItems.addAll(findChildren);
			}
		}
		if(CollectionUtil.isEmpty(calcItems))
		{
			return;
		}
		// The last group is the catch-all, so the list must be ordered with it last; listings the
		// service cannot map go there only when sumQT is true.
		JJZBGrp qtGrp = grps.get(grps.size() - 1);
		for(Listing listing : calcItems)
		{
			//根据分组code得到具体的分组
			JJZBCalcItemModel model = jjzbService.getListingCalcItemMode(id, getListingDef(listing), listing.getCode(),calcType);
			if(model == null)
			{
				//TODO MESSAGE 记录汇总错误定额
				if(sumQT)
				{
					qtGrp.addItem(listing.getId(), listing, getQTJJZBCalcItem());
				}
				continue;
			}
			// If the model names a group id that is not in grps, the listing is dropped without
			// notice.
			JJZBGrp grp = getGrplistingGrp(grps, model.getGrpID());
			if(grp == null)
			{
				continue;
			}
			JJZBCalcItem transJJZBCalcItem = transJJZBCalcItem(model);
			grp.addItem(listing.getId(), listing,transJJZBCalcItem);
		}
	}
	
	/**
	 * A catch-all entry adds quantity at ratio 1, so the whole item counts toward the catch-all
	 * group.
	 */
	private JJZBCalcItem getQTJJZBCalcItem()
	{
		JJZBCalcItem calcItem = new JJZBCalcItem();
		calcItem.setAddQty(true);
		calcItem.setRadio(1);
		return calcItem;
	}
	
	/*
	 * 指标分部分项汇总
	 */
	private void calcQuota(List<CostItem> items, List<JJZBGrp> grps, IJJZBService jjzbService,String type,boolean sumQT,IJJZBService.CalcGrpType calcType) 
	{
		List<CostItem> grpOrSteps = getSpecChildrenItems(items,type);
		if(CollectionUtil.isEmpty(grpOrSteps) || CollectionUtil.isEmpty(grps))
		{
			return;
		}
		List<Quota> calcItems = new ArrayList<Quota>();
		for(CostItem item : grpOrSteps)
		{
			List<Quota> findChildren = item.getChildrenByClass(Quota.class);
			if(!CollectionUtil.isEmpty(findChildren))
			{
				calcItems.addAll(findChildren);
			}
		}
		if(CollectionUtil.isEmpty(calcItems))
		{
			return;
		}
		// As with listings, unmapped quotas go into the last group only when sumQT is true.
		JJZBGrp qtGrp = grps.get(grps.size() - 1);
		for(Quota quota : calcItems)
		{
			JJZBCalcItemModel model = jjzbService.getQuotaCalcItemMode(id, quota.getQuotaDef(), quota.getCode(), calcType);
			if(model == null)
			{
				if(sumQT)
				{
					qtGrp.addItem(quota.getId(), quota, getQTJJZBCalcItem());
				}				
				continue;
			}
			JJZBGrp grp = getGrplistingGrp(grps, model.getGrpID());
			if(grp == null)
			{
				continue;
			}
			JJZBCalcItem calcItem = transJJZBCalcItem(model);
			grp.addItem(quota.getId(), quota,calcItem);
		}
	}

	private void calcMaterialGrp(List<CostItem> items, List<JJZBGrp> grps, IJJZBService jjzbService) 
	{
		//第一个是清单项目
		IBaseItem root = items.get(0).getRoot();
		if(!(root instanceof Project))
		{
			return;
		}
		Project prj = (Project) root;
		MaterialList materialList = prj.getMaterialList();
		if(CollectionUtil.isEmpty(materialList.getChildren()))
		{
			return;
		}
		for(BaseItem item : materialList.getChildren())
		{
			if(!(item instanceof Material))
			{
				continue;
			}
			Material mate = (Material) item;
			// Materials whose quantity, summed over all cost items, is zero are skipped before the
			// service lookup.
			if(!haveUseMate(items,mate))
			{
				continue;
			}
			JJZBCalcItemModel mateCalcItemModel = jjzbService.getMateCalcItemMode(id, mate.getCode());
			if(mateCalcItemModel == null)
			{
				continue;
			}
			JJZBGrp grp = getGrplistingGrp(grps, mateCalcItemModel.getGrpID());
			if(grp == null)
			{
				continue;
			}
			calcMaterialItem(mate,mateCalcItemModel,grp,items);
		}
	}
	
	/**
	 * Sums getAllQty for each cost item id; quantities of 2.0 and -2.0 add up to zero, so that
	 * material counts as unused.
	 */
	private boolean haveUseMate(List<CostItem> items,Material mate)
	{
		if(CollectionUtil.isEmpty(items) || mate == null)
		{
			return false;
		}
		double qty = 0;
		for(CostItem costItem : items)
		{
			qty+=mate.getAllQty(costItem.getId());
		}
		return !NumberUtil.doubleIsZero(qty);
	}

	/**
	 * Adds the material once per cost item under that item's id, and each entry gets its own calc
	 * item copied from the model.
	 */
	private void calcMaterialItem(Material mate,JJZBCalcItemModel mateCalcItemModel,JJZBGrp grp,List<CostItem> items) 
	{
		for(CostItem costItem : items)
		{
			grp.addItem(costItem.getId(), mate, transJJZBCalcItem(mateCalcItemModel));
		}
	}

	//根据分组结果得到分组实体
	private JJZBGrp getGrplistingGrp(List<JJZBGrp> grps,String grpID)
	{
		for(JJZBGrp grp : grps)
		{
			// grpID must not be null, since equals is called on it; the first group with a
			// matching id is returned.
			if(grpID.equals(grp.getId()))
			{
				return grp;
			}
		}
		return null;
	}
	
	protected JJZBGrp getGrplistingGrpByName(List<JJZBGrp> grps,String grpName)
	{
		for(JJZBGrp grp : grps)
		{
			if(grpName.equals(grp.getName()))
			{
				return grp;
			}
		}
		return null;
	}
	
	/**
	 * Copies the add-qty flag, group id and ratio into a new calc item, so each added entry owns
	 * its own object.
	 */
	private JJZBCalcItem transJJZBCalcItem(JJZBCalcItemModel model)
	{
		JJZBCalcItem result = new JJZBCalcItem();
		result.setAddQty(model.isAddQty());
		result.setGrpID(model.getGrpID());
		result.setRadio(model.getRatio());
		return result;
	}
	
	private String getListingDef(Listing listing)
	{
		String listingDef = listing.getListingDef();
		if(StringUtil.isStringEmptyOrNull(listingDef))
		{
			// A listing with no definition falls back to the LISTING08 database definition.
			listingDef = IListingService.ListingDBDef.LISTING08.getListingDBDef();
		}
		return listingDef;
	}
	
	
	/**
	 * calcLisitng chooses Listing children (true) or Quota children (false). qryGrp reloads all
	 * three group lists from the service, replacing any groups already held; without it, the
	 * groups from earlier calls are used as they stand.
	 */
	public void calcJJZB(boolean calcLisitng,boolean qryGrp)
	{
		if(CollectionUtil.isEmpty(costItems))
		{
			return;
		}
		IJJZBService jjzbService = ServiceFactory.createService(IJJZBService.class);
		if(qryGrp)
		{
			readGrpInfo();
		}
		if(calcLisitng)
		{
			//定额按部分项
			calcListing(costItems, grpListingGrps, jjzbService,"FX",true,IJJZBService.CalcGrpType.GRPLISTING);
		}
		else 
		{
			//指标按部分项
			calcQuota(costItems, grpListingGrps, jjzbService,"FX",true,IJJZBService.CalcGrpType.GRPLISTING);
		}
		
		// The step pass sends sumQT as false, so unmapped step entries do not go into the
		// catch-all; calcStepcostQTGrp fills that group afterwards.
		if(calcLisitng)
		{
			//定额按步骤
			calcListing(costItems, stepCostGrps, jjzbService,"CS",false,IJJZBService.CalcGrpType.STEPCOST);
		}
		else 
		{
			//指标按步骤
			calcQuota(costItems, stepCostGrps, jjzbService,"CS",false,IJJZBService.CalcGrpType.STEPCOST);
		}
		// Must run after the step grouping and before calcStepcostQTGrp, because that step
		// subtracts the totals set here.
		calcStepCostFeeGrps(jjzbService,stepCostGrps,costItems);
		calcStepcostQTGrp(costItems,stepCostGrps);
		//按消耗量分组汇总
		calcMaterialGrp(costItems,mateGrps,jjzbService);
	}
	
	//分步计算时，可能需要汇总其他费用
	private void calcStepcostQTGrp(List<CostItem> costItems, List<JJZBGrp> grps) 
	{
		if(CollectionUtil.isEmpty(costItems) || CollectionUtil.isEmpty(grps))
		{
			return;
		}
		// Sums the "ALL" value of every "CS" object and skips objects that have no such value.
		double csHJ = 0;
		List<CostItem> stepCostItems = getSpecChildrenItems(costItems,"CS");
		for(CostItem cItem : stepCostItems)
		{
			Double valueByName = cItem.getValueByName("ALL");
			if(valueByName == null)
			{
				continue;
			}
			csHJ+=valueByName;
		}
		// If the "CS" total is zero, the groups are left untouched.
		if(NumberUtil.doubleIsZero(csHJ))
		{
			return;
		}
		// Every group except the last is subtracted: with an ALL of 1000 and group totals of 300
		// and 500, the last group is set to 200. If the others add up to more than 1000, the
		// result is negative and the last group keeps its current total.
		JJZBGrp qtGrp = grps.get(grps.size() - 1);
		for(int i = 0;i < grps.size() -1;i++)
		{
			csHJ-=grps.get(i).getTotal(); 
		}
		if(csHJ>=0)
		{
			qtGrp.setTotal(csHJ);
		}
	}
	
	/**
	 * Keeps the group lists and their definitions and calls clear on each group, including the
	 * catch-alls.
	 */
	public  void clearGrpSumInfo()
	{
		for(JJZBGrp grp : grpListingGrps)
		{
			grp.clear();
		}
		for(JJZBGrp grp : stepCostGrps)
		{
			grp.clear();
		}
		for(JJZBGrp grp : mateGrps)
		{
			grp.clear();
		}
	}
	
	/**
	 * Each query clears its list and rebuilds it from the service models; if the service returns
	 * nothing, the list stays empty and the later calc steps return early.
	 */
	public void readGrpInfo()
	{
		IJJZBService jjzbService = ServiceFactory.createService(IJJZBService.class);
		queryListingGrps(jjzbService,id);
		queryStepCostGrps(jjzbService,id);
		queryMateGrps(jjzbService,id);
	}
	
	public void readFeatureInfo()
	{
		IJJZBService jjzbService = ServiceFactory.createService(IJJZBService.class);
		queryFeatures(jjzbService,id);
	}
	//处理计列分步费用分组金额
	private void calcStepCostFeeGrps(IJJZBService jjzbService, List<JJZBGrp> stepCostGrps,List<CostItem> costItems) 
	{
		if(CollectionUtil.isEmpty(stepCostGrps) || CollectionUtil.isEmpty(costItems))
		{
			return;
		}
		for(JJZBGrp grp : stepCostGrps)
		{
			//得到分组对应的code字段
			List<String> codes = jjzbService.getGrpCalcCode(grp.getId());
			if(CollectionUtil.isEmpty(codes))
			{
				continue;
			}
			//分组的值
			calcSumStepCostGrp(grp,codes,costItems);
		}
	}

	//分步费用汇总
	private void calcSumStepCostGrp(JJZBGrp grp, List<String> codes, List<CostItem> costItems) 
	{
		// Adds every listed code's value over all cost items and skips missing values; for two
		// items with codes A and B valued 10 and 5, then 3 and null, the total is 18.
		double total = 0;
		for(CostItem costItem : costItems)
		{
			for(String code : codes)
			{
				//FIXME 判定 获得valueby名称的包含关系
				Double valueByName = costItem.getValueByName(code);
				if(valueByName == null)
				{
					continue;
				}
				total+=valueByName;
			}
		}
		// Quantity is reset to 0 and the total is overwritten, not added to, so calling this again
		// gives the same result.
		grp.setQty(0);
		grp.setTotal(total);
	}

	private void queryMateGrps(IJJZBService jjzbService, String fID) 
	{
		List<JJZBGrpModel> jjzbMateGrpModels = jjzbService.getJJZBMateGrpModels(fID);
		this.mateGrps.clear();
		transGrpModels(mateGrps,jjzbMateGrpModels);
	}
	
	private void queryStepCostGrps(IJJZBService jjzbService, String fID) 
	{
		List<JJZBGrpModel> jjzbStepCostGrpModels = jjzbService.getJJZBStepCostGrpModels(fID);
		this.stepCostGrps.clear();
		transGrpModels(stepCostGrps,jjzbStepCostGrpModels);
	}
	
	private void queryListingGrps(IJJZBService jjzbService,String fID) 
	{
		List<JJZBGrpModel> grpModels = jjzbService.getJJZBListingGrpModels(fID);
		grpListingGrps.clear();
		transGrpModels(grpListingGrps,grpModels);
	}
	
	/**
	 * Appends to grps without clearing it, so the query methods clear the list before calling
	 * this.
	 */
	private void transGrpModels(List<JJZBGrp> grps,List<JJZBGrpModel> grpModels)
	{
		if(CollectionUtil.isEmpty(grpModels))
		{
			return;
		}
		
		for(JJZBGrpModel jjzbGrpModel : grpModels)
		{
			JJZBGrp grp = new JJZBGrp();
			grp.setId(jjzbGrpModel.getId());
			grp.setName(jjzbGrpModel.getName());
			grp.setUnit(jjzbGrpModel.getUnit());
			grps.add(grp);
		}
	}

	/**
	 * The list is cleared before the query, so an empty service result leaves no features.
	 */
	private void queryFeatures(IJJZBService jjzbService,String fID) 
	{
		this.features.clear();
		List<JJZBFeatureModel> jjzbFeatures = jjzbService.getJJZBFeatures(fID);
		if(CollectionUtil.isEmpty(jjzbFeatures))
		{
			return;
		}
		for(JJZBFeatureModel jjzbFeatureModel : jjzbFeatures)
		{
			JJZBFeature feature = new JJZBFeature();
			feature.setName(jjzbFeatureModel.getName());
			feature.setSynParam(jjzbFeatureModel.getSynParam());
			feature.setType(jjzbFeatureModel.getFeatureType());
			feature.setValueCls(jjzbFeatureModel.getCls());
			this.features.add(feature);
		}
	}
	
	public List<JJZBFeature> getFeatures() 
	{
		return features;
	}
}
