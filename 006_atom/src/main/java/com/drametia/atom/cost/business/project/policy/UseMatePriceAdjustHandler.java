/*
 * Switches every material in the project's material list between the two price types a policy file
 * can request, and switches back on undo. buildAdjustHandler fixes the starting type once from the
 * project's cost-quota kind and takes the target type from the file. excute applies only when the
 * two differ. undoAdjustAll reapplies the starting type and clears both.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UseMatePriceAdjustHandler implements IPolicyTypeHandle{
	private String oldUseType; //主调时的用哪种价
	private String newUseType; //政策管理中的用哪种价
	
	public UseMatePriceAdjustHandler() {
		
	}

	@Override
	public void buildAdjustHandler(Project project, PolicyFile file) {
		// Set only while empty, so the starting type survives later files until undoAdjustAll
		// clears it.
		if(StringUtil.isStringEmptyOrNull(oldUseType)) {
			if(project.is16Or17CostQuota()) {
				 oldUseType = "USEBTPRICE;";
			}else {
				oldUseType = "USEATPRICE";
			}
		}
		// A file without a price adjust leaves the previous target type in place.
		UseMatePriceAdjust priceAdjust = file.getUseMatePriceAdjust();
		if(priceAdjust != null) {
			newUseType = priceAdjust.getType();
		}
	}

	@Override
	public boolean needReBuild(PolicyFile file) {
		if(file != null) {
			return file.getUseMatePriceAdjust() != null;
		}
		return false;
	}

	@Override
	public void excute(Project project) {
		// Same starting and target type, including both null, means no price changes.
		if(StringUtil.sameStr(oldUseType, newUseType)) return;
		//设置人材机市场价
		setMaterialMarcketPrice(project,false);
	}
	
	//设置材料的市场价
	//undo 是否是撤销
	private void setMaterialMarcketPrice(Project project,boolean undo) {

		String type = null;
		if(undo) {
			type = oldUseType;
		}else {
			type = newUseType;
		}
		
		// An empty type leaves every material unchanged.
		if(StringUtil.isStringEmptyOrNull(type)) return;
			
		MaterialList materialList = project.getMaterialList();
		if(materialList == null) return;
		
		List<Material> materials  = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(materials)) return;
		for(Material material : materials) {
			// Only the two type strings set in buildAdjustHandler change prices; any other value
			// leaves each material as is. Each branch sets the market price without the flag, then
			// the Mon price, then the base price.
			if(StringUtil.sameStr("USEATPRICE", type)) {
				material.setMarketPrice(material.getaTMarketPrice(), false);
				material.setMonPrice(material.getAfterTaxPrice());
				setBasePrice(material,true);
			}else if(StringUtil.sameStr("USEBTPRICE;",type)){
				material.setMarketPrice(material.getbTMarketPrice(), false);
				material.setMonPrice(material.getBeforeTaxPrice());
				setBasePrice(material,false);
			}
		}	
	}
	
	/**
	 * Only system materials get a base price. It comes from the first record the query service
	 * returns for the material's code, using the after-tax price or the plain price depending on
	 * the flag. No record, or a BusinessException, leaves the base price unchanged.
	 */
	private void setBasePrice(Material material,boolean useAfterPrice) {
		if(material.getMateSrc() != MateSource.SYSMate) { //非系统材料不需要设置基价；
			return;
		}
		List<MaterialDataModel> mdmList = new ArrayList<>();
		IQueryService queryService = null;
		try {
			queryService = QueryServiceManager.getQueryService();
			mdmList.addAll(queryService.getMaterial(material.getCode()));
			if(CollectionUtil.isEmpty(mdmList)) return;
			
			MaterialDataModel mdm = mdmList.get(0);
			if(useAfterPrice) {
				material.setBasePrice(mdm.getAfterTaxPrice());	
			}else {
				material.setBasePrice(mdm.getPrice());	
			}
		} catch (BusinessException e) {
			
			e.printStackTrace();
		}
		
	}

	

	@Override
	public void undoAdjustAll(Project project) {
		//假如用价方式改变过，则需要把所有价格进行还原
		if(!StringUtil.sameStr(oldUseType, newUseType)) {
			// Restores using the starting type only when a switch could have happened; both types
			// are reset either way.
			setMaterialMarcketPrice(project, true);
		}
		oldUseType = null;
		newUseType = null;
	}

	@Override
	public void applyToCostQuota(Project project, boolean undo) {
	}
}
