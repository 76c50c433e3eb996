/*
 * Applies fixed material prices from policy files. buildAdjustHandler records each file's
 * MaterialPolicyAdjust per material code, along with the file name as the price source. excute
 * writes the adjust price into the market price of each matching system material, scaled by the
 * project's RGF dynamic index for materials SystemParam flags with isRGMate. It also clears the
 * mon prices and marks the material with mon code POLICY and the source name. undoAdjustAll puts
 * back each matching material's policy base price, clears the mon fields and empties
 * adjustMapping, but keeps the source names.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 材料分部分项的调整逻辑
 *
 */
public class MaterialTypeHandler implements IPolicyTypeHandle {
  
  // 政策中材料调整信息
  private Map<String,MaterialPolicyAdjust> adjustMapping = new HashMap<>();

  // 材料对应的政策名称（取价来源）
  private Map<String,String> pricePolicyMapping = new HashMap<>();

  @Override
  public void buildAdjustHandler(Project project, PolicyFile file) {
    if (file == null) {
      return;
    }
    List<MaterialPolicyAdjust> adjusts = file.getMaterialAdjusts();
    if (adjusts == null) {
      return;
    }

    String policyName = file.getName();
    Map<String,String> pricePolicyMap = getPricePolicyMapping();
    for (MaterialPolicyAdjust adjust : adjusts) {
      // A later adjustment for the same code, from this file or another, replaces the earlier one
      // and its source name.
      adjustMapping.put(adjust.getCode(), adjust);
      pricePolicyMap.put(adjust.getCode(), policyName);
    }
  }

  private Map<String, String> getPricePolicyMapping() {
    if (pricePolicyMapping == null) {
      pricePolicyMapping = new HashMap<String,String>();
    }
    return pricePolicyMapping;
  }

  @Override
  public void undoAdjustAll(Project project) {
    // Nothing is reverted when no adjustment has been built.
    if (project == null || adjustMapping.isEmpty()) {
      return ;
    }
    MaterialList ml = project.getMaterialList();
    if(ml != null && ml.hasChildren()) {

        List<BaseItem> items = ml.getChildren();
        for (BaseItem item : items) {
          // Every child is cast to Material.
          Material m = (Material) item;
          //加入人工费基价的政策调整
          if(adjustMapping.containsKey(m.getCode())){
            
        	// Undo resets the price to the base price recorded in the policy file, not to the
        	// price held before excute. Unlike excute, it applies to materials of any source.
        	double basePrice = adjustMapping.get(m.getCode()).getBasePrice();
        	m.setMarketPrice(basePrice);
            m.synDefBATMarketPrice(basePrice);
            m.setMonPrice(0.0);
            m.setAfterTaxPrice(0.0);
            m.setBeforeTaxPrice(0.0);
            m.setMonCode(null);
            m.setSource(null);
          }
        }
    }
    // 人材机的取价来源（政策文件名称）保留
    if (ml != null) {
      // Recalculated whenever the list exists, even if it has no children.
      ml.recalcGJMatePrice();
    }
    adjustMapping.clear();
  }

	public Double getMaterialPrice(String code) {
		MaterialPolicyAdjust mpa = adjustMapping.get(code);
		// Both lookups return the adjust price as a Double, or null when no adjustment exists for
		// the code.
		return mpa == null ? null : Double.valueOf(mpa.getAdjustPrice());
	}
	
	public Double getAdjustPrice(String code){
		MaterialPolicyAdjust mpa = adjustMapping.get(code);
		return mpa == null ? null : Double.valueOf(mpa.getAdjustPrice());
	}

  @Override
  public void excute(Project project) {
    MaterialList ml = project.getMaterialList();
    if (ml != null && ml.hasChildren()) {
      List<BaseItem> items = ml.getChildren();
      for (BaseItem item : items) {
        Material m = (Material) item;
        // 加入人工费基价的政策调整
        if (adjustMapping.containsKey(m.getCode()) && m.getMateSrc() == MateSource.SYSMate) {
          double adjustPrice = adjustMapping.get(m.getCode()).getAdjustPrice();
          if(SystemParam.getInstance().isRGMate(m.getCode())){
        	  ProjectParam prjParam = (ProjectParam) project.getProjectParam();
        	  // Example: dynamic index 1.05 and adjust price 200 give a market price of 210,
        	  // passed through FuncMath.roundFloatTo with -6.
        	  m.setMarketPrice(FuncMath.roundFloatTo(prjParam.getRGFDynamicIndex() * adjustPrice, -6));
        	  m.synDefBATMarketPrice(FuncMath.roundFloatTo(prjParam.getRGFDynamicIndex() * adjustPrice, -6));
          }
          else{
        	  m.setMarketPrice(adjustPrice);
              m.synDefBATMarketPrice(adjustPrice);
          }
          
          
          m.setMonPrice(0.0);
          m.setAfterTaxPrice(0.0);
          m.setBeforeTaxPrice(0.0);
          m.setSource(getPricePolicyMapping().get(m.getCode()));
          // MaterialBasePriceAdjustHandler treats a material with a mon code as one that only gets
          // a new base price, so after this its market price is left alone there.
          m.setMonCode("POLICY");
        }
      }
      // 人材机的取价来源（政策文件名称）保留
      project.getMaterialList().recalcGJMatePrice();
    }
  }

  @Override
  public boolean needReBuild(PolicyFile file) {
    if(file == null)
      return false;
    // A file with an empty but non-null adjustment list still reports that a rebuild is needed.
    if (file.getMaterialAdjusts() != null) {
      return true;
    }
    return false;
  }

  @Override
  public void applyToCostQuota(Project project, boolean undo) {
  }
  
  public String getMaterialSource(String code){
    return getPricePolicyMapping().get(code);
  }

  /**
   * Fills only the source names and leaves adjustMapping unchanged, so getMaterialSource can
   * answer without a full build.
   */
  public void buildPricePolicyMapping(PolicyFile file) {
    if (file == null) {
      return;
    }
    List<MaterialPolicyAdjust> adjusts = file.getMaterialAdjusts();
    if (adjusts == null) {
      return;
    }

    String policyName = file.getName();
    for (MaterialPolicyAdjust adjust : adjusts) {
      getPricePolicyMapping().put(adjust.getCode(), policyName);
    }
  }
}
