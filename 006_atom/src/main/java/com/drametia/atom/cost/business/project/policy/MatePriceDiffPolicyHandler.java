/*
 * Applies material price-difference policies to a project. buildAdjustHandler merges the
 * categories and material-to-category assignments of each qualifying adjustment into this
 * handler's maps, and excute pushes them onto the project. Applying sets a compare type and
 * compare price on system materials of RCJ type "R" that have an assigned category, rebuilds the
 * RGJC children of every SpecListing found, and writes the three precisions into project
 * parameters. undoAdjustAll clears the compare data, rebuilds the listings, resets the precisions
 * to 2 and empties cates, codes and mateCate. A new build is therefore needed before the next
 * excute has any compare data to apply.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.constants.application.SystemParam;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MatePriceDiffPolicyHandler implements IPolicyTypeHandle {

	/**
	 * Category code to category, filled by buildAdjustHandler and emptied by undoAdjustAll.
	 */
	private Map<String, MatePriceDiffCate> cates = new HashMap<>();
	/**
	 * Category codes in the order they were first added; getAllRGJCNames and getAllRGJCCodes both
	 * follow this order.
	 */
	private List<String> codes = new ArrayList<>();
	/**
	 * Material code to difference-category code.
	 */
	private Map<String, String> mateCate = new HashMap<>();

	/**
	 * Taken from the last qualifying adjustment of a build and written to PDS_PRE_BASE,
	 * PDS_PRE_PRICE and PDS_PRE_TOTAL on execute.
	 */
	private int qtyDec = 2;
	private int priceDec = 2;
	private int totalDec = 2;

	public MatePriceDiffCate getMatePriceDiffCateByCode(String cateCode) {
		return cates.get(cateCode);
	}

	/**
	 * Names are produced in the order of codes, so index i here matches index i of
	 * getAllRGJCCodes.
	 */
	public String[] getAllRGJCNames() {
		checkCodes();
		if (cates == null || cates.isEmpty()) {
			return new String[0];
		}
		int size = cates.size();
		String[] result = new String[size];
		int i = 0;
		for (String code : codes) {
			MatePriceDiffCate matePriceDiffCate = cates.get(code);
			result[i++] = matePriceDiffCate.getName();
		}
		return result;
	}

	public Double getCompPrice(String code) {
		MatePriceDiffCate matePriceDiffCate = cates.get(code);
		if (matePriceDiffCate != null) {
			return matePriceDiffCate.getPrice();
		}
		return null;
	}

	/**
	 * 获取所有人工费差异分类的代码
	 * 
	 * @return
	 */
	public String[] getAllRGJCCodes() {
		checkCodes();
		return codes.toArray(new String[0]);
	}

	/**
	 * Linear scan over the categories. If two categories share a name, which code comes back
	 * depends on HashMap iteration order. Returns an empty string, not null, when nothing matches.
	 */
	public String getRGJCCodeByName(String name) {
		if (cates == null || cates.isEmpty()) {
			return "";
		}
		Iterator<String> iter = cates.keySet().iterator();
		while (iter.hasNext()) {
			MatePriceDiffCate matePriceDiffCate = cates.get(iter.next());
			if (matePriceDiffCate.getName().equals(name)) {
				return matePriceDiffCate.getCode();
			}
		}
		return "";
	}

	public String getRGJCNameByCode(String code) {
		if (cates == null || cates.isEmpty()) {
			return "";
		}
		MatePriceDiffCate matePriceDiffCate = cates.get(code);
		if (matePriceDiffCate != null) {
			return matePriceDiffCate.getName();
		}
		return "";
	}

	/**
	 * Builds and sorts the list from the map keys only when codes is null; an existing list is
	 * left untouched.
	 */
	private void checkCodes() {
		if (codes == null) {
			codes = new ArrayList<>();
			if (!cates.isEmpty()) {
				for (String code : cates.keySet()) {
					codes.add(code);
				}
				Collections.sort(codes);
			}
		}
	}

	@Override
	public void buildAdjustHandler(Project project, PolicyFile file) {
		// 更新分类
		List<MatePriceDiffAdjust> adjusts = file.getMatePriceDiffAdjusts();
		// A file without price-difference adjustments leaves the current categories and
		// assignments unchanged.
		if (adjusts == null || adjusts.isEmpty()) {
			return;
		}
		String type = "";
		for (MatePriceDiffAdjust adjust : adjusts) {
			type = adjust.getType();
			// 只处理类型为空或为fj的调整
			if (!StringUtil.isStringEmptyOrNull(type) && !"fj".equals(type)) {
				continue;
			}
			// Each qualifying adjustment overwrites the precisions, so when there are several, the
			// last one wins.
			qtyDec = adjust.getQtyDec();
			priceDec = adjust.getPriceDec();
			totalDec = adjust.getTotalDec();
			List<MatePriceDiffCate> fileCates = adjust.getCate();
			if (fileCates != null && !fileCates.isEmpty()) {
				for (MatePriceDiffCate cate : fileCates) {
					// A known code keeps its existing object and only its name and price are
					// refreshed, so its position in codes stays put. A new code is cloned into
					// cates and appended to codes.
					MatePriceDiffCate curCate = getMatePriceDiffCateByCode(cate.getCode());
					if (curCate == null) {
						try {
							cates.put(cate.getCode(), cate.clone());
							checkCodes();
							codes.add(cate.getCode());
						} catch (CloneNotSupportedException e) {
							// When clone fails, that category is left out of both cates and codes.
							e.printStackTrace();
						}
					} else {
						curCate.setName(cate.getName());
						curCate.setPrice(cate.getPrice());
					}
				}
			}
			// 更新政策文件对材料的分类的修改
			List<MatePriceDiffInfo> mateInfos = adjust.getMateInfo();

			if (mateInfos == null || mateInfos.isEmpty()) {
				continue;
			}
			for (MatePriceDiffInfo info : mateInfos) {
				// put replaces any earlier category for the same material, both across adjustments
				// and across builds.
				mateCate.put(info.getCode(), info.getDiffCate());
			}
		}
	}

	@Override
	public void excute(Project project) {
		applyAdjust(project, false);
	}

	@Override
	public boolean needReBuild(PolicyFile file) {
		
		if (file.getMatePriceDiffAdjusts() == null || file.getMatePriceDiffAdjusts().isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void undoAdjustAll(Project project) {
		// The project is reverted first and the maps are emptied afterwards.
		applyAdjust(project, true);
		checkCodes();
		codes.clear();
		cates.clear();
		mateCate.clear();
	}

	private void applyAdjust(Project project, boolean undo) {
		// Materials are updated before the SpecListing rebuild below, which runs for both apply
		// and undo.
		updateMateInfo(project, undo);
		IProjectParam param = project.getProjectParam();
		
	    //更新人工费
	    Class<?>[] searchClass = new Class<?>[]{SpecListing.class};
	    List<BaseItem> specList = project.getChildItemByClass(searchClass,searchClass);
	    if (specList != null && !specList.isEmpty()) {
	    	for (BaseItem bItem : specList) {
	    		if (bItem instanceof SpecListing) {
	    			SpecListing spec = (SpecListing) bItem;
	    			spec.buildRGJCChild(project);	    		
	    		}
	    	}
	    }
	    
		// 更新精度
		if(undo){
			param.setIntParam("PDS_PRE_BASE", 2);
			param.setIntParam("PDS_PRE_PRICE", 2);
			param.setIntParam("PDS_PRE_TOTAL", 2);		
		}
		else{
			param.setIntParam("PDS_PRE_BASE", qtyDec);
			param.setIntParam("PDS_PRE_PRICE", priceDec);
			param.setIntParam("PDS_PRE_TOTAL", totalDec);		
		}
	}

	private void updateMateInfo(Project project, boolean undo) {
		MaterialList mateList = project.getMaterialList();
		PolicyExecutor executor = project.getExecutor();
		// 把材料费差异的信息设置到材料中
		if (!mateList.hasChildren()) {
			return;
		}
	    for (BaseItem bItem : mateList.getChildren()) {
	      if (!(bItem instanceof Material)) {
	        continue;
	      }
	      Material mate = (Material)bItem;
	      // Undo clears the compare type and zeroes the compare price on every material that has a
	      // compare type, whatever its source.
	      if(undo){
	    	  if(mate.getCompareType() == null){
	    		  continue;
	    	  }
	    	  mate.setCompareType(null);
	    	  mate.setComparePrice(0.00d);
	    	  continue;
	      }
	      else{
	    	  // Only system materials get compare data; materials from other sources are left
	    	  // untouched.
	    	  if (mate.getMateSrc() != MateSource.SYSMate) {
	    		  continue;
	    	  } 
	    	  // 材料有差异分类且为人工类材料
	    	  String cate = mateCate.get(mate.getCode());
	    	  if (cate != null && matchRCJType(mate)){
  	    		  mate.setCompareType(cate);
  	    		  MatePriceDiffCate mateCate = this.getMatePriceDiffCateByCode(cate);
	    		  double comparePrice = mateCate.getPrice();
	    		  // For materials that SystemParam flags with isRGMate and that have a policy
	    		  // price from the executor, the category price is shifted by the market price.
	    		  // Example: category price 120, policy price 100 and market price 110 give 110 +
	    		  // (120 − 100) = 130. Without a policy price, the category price is used as is.
	    		  if(SystemParam.getInstance().isRGMate(mate.getCode())){
		    		  Double adjustPrice = executor.getMaterialPrice(mate.getCode());
		    		  if (adjustPrice != null) {
		    			  comparePrice = mate.getMarketPrice() + (comparePrice - adjustPrice);
			    		}
		    	  }
	    		  mate.setComparePrice(comparePrice);
	    	  }
	      }
	    }
	}
	
	/**
	 * Two lookups, material to category code to category; returns null when the material has no
	 * assignment or the category code is unknown.
	 */
	public MatePriceDiffCate getCateByMaterialCode(String code){
		String cateCode = mateCate.get(code);
		if(cateCode != null){
			return cates.get(cateCode);
		}
		return null;
	}

	@Override
	public void applyToCostQuota(Project project, boolean undo) {
	}

	/**
	 * Applies compare data to materials only, without rebuilding listings or changing precisions.
	 */
	public void updateMateInfo(Project project) {
		updateMateInfo(project, false);
	}
	
	private boolean matchRCJType(Material material) {
		if ("R".equals(material.getRCJType())) {
			return true;
		}
		return false;
	}
}
