/*
 * Keeps a per-project table of material price-difference categories, plus a map from material code
 * to category code. Both are loaded from the "xm" entries of a policy file in buildAdjustHandler.
 * excute and undoAdjustAll both go through applyAdjust. It first stamps or clears each material's
 * compare type and price, then calls buildXMRGJCChild on every SpecListing, then refreshes the
 * used flag and writes three precision parameters into the project. updateMateInfo only reads the
 * maps, so buildAdjustHandler must run before excute for anything to be stamped. undoAdjustAll
 * empties the code list and both maps after its undo pass.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: 主材材差调整
 */
public class XMMatePriceDiffPolicyHandler implements IPolicyTypeHandle {
    
    /**
     * 定额人工材差分类
     * key: 项目人工材差分类代码;
     * value: 项目人工材差分类
     */
    private Map<String,MatePriceDiffCate> xmCates = new HashMap<String,MatePriceDiffCate>();
    /**
     * 项目主材与项目主材价差迭的映射, key: 主材代码, value: 价差迭code
     */
    private Map<String,String> xmMateCates = new HashMap<String,String>();
    /**
     * 人工材差分类的代码
     */
    private List<String> codes = new ArrayList<String>();
    
    /**
     * Decimal places for quantity, price and total. They are overwritten from each "xm" adjust
     * entry and written to the project as XM_PDS_PRE_BASE, XM_PDS_PRE_PRICE and XM_PDS_PRE_TOTAL
     * when the adjustment is applied.
     */
    private int qtyDec = 6;
    private int priceDec = 2;
    private int totalDec = 2;
    
    
    /**
     * Set by the private setUsed during applyAdjust: true when the code list holds at least one
     * entry at that moment.
     */
    private boolean used = false;
    

    /**
     * @return Returns the used.
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * @param used The used to set.
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    public MatePriceDiffCate getMatePriceDiffCateByCode(String cateCode) {
        return xmCates.get(cateCode);
    }

    /**
     * Names come out in the order of codes, which buildAdjustHandler appends to in first-seen
     * order. Returns an empty array when no category is loaded.
     */
    public String[] getAllRGJCNames() {
        checkCodes();
        if(xmCates != null && !xmCates.isEmpty()){
            int size = xmCates.size();
            String[] result = new String[size];
            int i = 0;
            for(String code : codes){
                MatePriceDiffCate matePriceDiffCate = xmCates.get(code);
                result[i++] = matePriceDiffCate.getName();
            }
            return result;
        }
        return new String[0];
    }
    
    public Double getCompPrice(String code) {
        MatePriceDiffCate matePriceDiffCate = xmCates.get(code);
        if(matePriceDiffCate != null){
            return matePriceDiffCate.getPrice();
        }
        return null;
    }
    
    public String[] getAllRGJCCodes() {
        this.checkCodes();
        return codes.toArray(new String[]{});
    }
    
    /**
     * Scans every category and compares names exactly. With duplicate names, which code is
     * returned depends on HashMap iteration order. Returns an empty string, not null, when nothing
     * matches.
     */
    public String getRGJCCodeByName(String name) {
        if(xmCates != null && !xmCates.isEmpty()){
            Iterator<String> iter = xmCates.keySet().iterator();
            while(iter.hasNext()){
                MatePriceDiffCate matePriceDiffCate = xmCates.get(iter.next());
                if(matePriceDiffCate.getName().equals(name)){
                    return matePriceDiffCate.getCode();
                }
            }
        }
        return "";
    }
    
    public String getRGJCNameByCode(String code) {
        if(xmCates != null && !xmCates.isEmpty()){
            MatePriceDiffCate matePriceDiffCate = xmCates.get(code);
            if(matePriceDiffCate != null){
                return matePriceDiffCate.getName();
            }
        }
        return "";
    }

    /**
     * Rebuilds codes as the sorted key set only when the list is null. An existing list, even an
     * empty one, is left unchanged.
     */
    private void checkCodes() {
        if(codes == null){
            codes = new ArrayList<String>();
            if(!xmCates.isEmpty()){
                Set<String> set = xmCates.keySet();
                for(String code : set){
                    codes.add(code);
                }
                Collections.sort(codes);
                return;
            }
            
        }
    }

    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        if(file.getMatePriceDiffAdjusts() == null || file.getMatePriceDiffAdjusts().isEmpty())
            return;
        // Entries of any other type are ignored. With several "xm" entries, the precisions of the
        // last one win, while categories and mappings accumulate.
        for(MatePriceDiffAdjust adjust : file.getMatePriceDiffAdjusts()){
            if("xm".equals(adjust.getType())){
                // 调价参数
                this.qtyDec = adjust.getQtyDec();
                this.priceDec = adjust.getPriceDec();
                this.totalDec = adjust.getTotalDec();
                
                // 价差迭到项目价差迭的映射
                List<MatePriceDiffCate> fileCates = adjust.getCate();
                if(fileCates != null && !fileCates.isEmpty()){
                    for(MatePriceDiffCate cate : fileCates){
                        // A known code keeps its existing object and only takes the new name and
                        // price. An unknown code stores a clone and is appended to codes.
                        MatePriceDiffCate curCate = this.getMatePriceDiffCateByCode(cate.getCode());
                        if(curCate == null){
                            try {
                                xmCates.put(cate.getCode(), cate.clone());
                                checkCodes();
                                codes.add(cate.getCode());
                                
                            } catch (CloneNotSupportedException e) {
                                // If cloning fails, neither the map nor codes receives the
                                // category.
                                e.printStackTrace();
                            }
                            
                        }else{
                            curCate.setName(cate.getName());
                            curCate.setPrice(cate.getPrice());
                        }
                    }
                }
                
                // 项目主材到价差迭
                List<MatePriceDiffInfo> mateInfos = adjust.getMateInfo();
                if(mateInfos != null && !mateInfos.isEmpty()){
                    for(MatePriceDiffInfo info : mateInfos){
                        // A later mapping for the same material code replaces an earlier one.
                        xmMateCates.put(info.getCode(), info.getDiffCate());
                    }
                }
            }
        }
    }

    @Override
    public void excute(Project project) {
        applyAdjust(project, false);
    }

    @Override
    public boolean needReBuild(PolicyFile file) {
        // Returns true as soon as one "xm" entry exists; its contents are not compared with what
        // is already loaded.
        List<MatePriceDiffAdjust> matePriceDiffAdjusts = file.getMatePriceDiffAdjusts();
        if (CollectionUtil.isEmpty(matePriceDiffAdjusts)) {
            return false;
        }
        for (MatePriceDiffAdjust matePriceDiffAdjust : matePriceDiffAdjusts) {
            if ("xm".equals(matePriceDiffAdjust.getType())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void undoAdjustAll(Project project) {
        // The undo pass runs while codes and both maps are still filled; they are emptied only
        // afterwards.
        applyAdjust(project, true);
        this.checkCodes();
        codes.clear();
        this.xmCates.clear();
        this.xmMateCates.clear();
    }

    private void applyAdjust(Project project, boolean undo){
        
        // Materials are stamped or cleared before any SpecListing rebuilds its XM child.
        this.updateMateInfo(project, undo);
        IProjectParam param = project.getProjectParam();
        Class<?> searchClass[] = new Class[]{SpecListing.class};
        List<BaseItem> specList = project.getChildItemByClass(searchClass, searchClass);
        if(specList != null && !specList.isEmpty()){
            for(BaseItem bItem : specList){
                // The instanceof check skips any returned item that is not a SpecListing.
                if(bItem instanceof SpecListing){
                    SpecListing spec = (SpecListing) bItem;
                    spec.buildXMRGJCChild(project);
                }
            }
        }
        this.setUsed();
        // Undo resets all three precisions to 2. Otherwise the values from the last "xm" entry are
        // written, or the defaults 6, 2 and 2 if no entry set them.
        if(undo){
            param.setIntParam("XM_PDS_PRE_BASE", 2);
            param.setIntParam("XM_PDS_PRE_PRICE", 2);
            param.setIntParam("XM_PDS_PRE_TOTAL", 2);
        }else{
            param.setIntParam("XM_PDS_PRE_BASE", this.qtyDec);
            param.setIntParam("XM_PDS_PRE_PRICE", this.priceDec);
            param.setIntParam("XM_PDS_PRE_TOTAL", this.totalDec);
        }
    }

    private void setUsed() {
        // getAllRGJCCodes returns the code list as it stands, so the flag tracks whether any
        // category was registered.
        if (getAllRGJCCodes().length > 0) {
            this.setUsed(true);
        } else {
            this.setUsed(false);
        }

    }

    private void updateMateInfo(Project project, boolean undo){
        MaterialList mateList = project.getMaterialList();
        if(mateList.hasChildren()){
            for (BaseItem bItem : mateList.getChildren()){
                if (bItem instanceof Material) {
                    Material mate = (Material) bItem;
                    if (undo) {
                        if(mate.getXmCompareType() != null){
                            mate.setXmCompareType(null);
                            mate.setXmComparePrice(0.0);
                        }
                    } else {
                        // Only materials whose source is SYSMate are stamped. Undo clears the
                        // compare fields on every Material that has a compare type, whatever its
                        // source.
                        if (mate.getMateSrc() != MateSource.SYSMate)
                            continue;
                        String cate = xmMateCates.get(mate.getCode());
                        // A mapping alone is not enough: the material's RCJ type must also be "R".
                        // For example, a SYSMate material mapped to category c with type "R" gets
                        // compare type c and c's price. The same material with any other type is
                        // left untouched.
                        if (cate != null && matchRCJType(mate)) {
                            mate.setXmCompareType(cate);
                            MatePriceDiffCate mateCate = getMatePriceDiffCateByCode(cate);
                            mate.setXmComparePrice(mateCate.getPrice());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Resolves a material code to its category in two lookups. Returns null when either the
     * mapping or the category is missing.
     */
    public MatePriceDiffCate getCateByMaterialCode(String code) {
        String cateCode = xmMateCates.get(code);
        return cateCode != null ? xmCates.get(cateCode) : null;
    }
    
    /**
     * Re-stamps materials only, without rebuilding listings or writing the precision parameters.
     */
    public void updateMateInfo(Project project) {
        updateMateInfo(project, false);
    }
    
    /**
     * 是否匹配人材机类别
     * 
     * @param material
     * @return
     */
    private boolean matchRCJType(Material material) {
        return "R".equals(material.getRCJType());
    }

	/**
	 * Does nothing for this handler, whatever the undo flag.
	 */
	@Override
	public void applyToCostQuota(Project project, boolean undo) {
	}
}
