/*
 * Carries one clipped item for ClipModel: clipObj is the clone to paste, and src is the original,
 * kept only on the cut path. For copied cost items srcIdPath holds the original's path, and
 * specIDs and expressions carry the spec listing IDs and the quota's quantity expressions. The
 * getters fall back to values derived from src when nothing was stored, and expressions are handed
 * out as fresh copies.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class ClipObject implements Cloneable{
    @Getter @Setter
    private BaseItem src;
    @Getter @Setter
    private BaseItem clipObj;

    /**
     * Set only by the copy constructor; getSrcIdPath prefers it over src.
     */
    private String srcIdPath;

    @Setter
    private List<Long> specIDs;

    private List<QtyExpression> expressions;

    public ClipObject(BaseItem src,BaseItem clipObj){
        this.src = src;
        this.clipObj = clipObj;
    }

    public ClipObject(BaseItem src,BaseItem clipObj,List<QtyExpression> expressions){
        this.src = src;
        this.clipObj = clipObj;
        this.expressions = expressions;
    }

    public ClipObject(BaseItem clipObj,String idPath){
        this.srcIdPath = idPath;
        this.clipObj = clipObj;
    }

    public ClipObject(BaseItem clipObj,List<QtyExpression> expressions){
        this.clipObj = clipObj;
        this.expressions = expressions;
    }

    /**
     * clipObj is cloned, while src, specIDs and expressions stay shared with the copy.
     */
    @Override
    public ClipObject clone() throws CloneNotSupportedException {
        ClipObject clipObject = (ClipObject) super.clone();
        if(clipObj!=null){
            clipObject.clipObj = clipObj.clone();
        }
        return clipObject;
    }

    public String getSrcIdPath(){
        if(!StringUtil.isStringEmptyOrNull(this.srcIdPath)){
            return srcIdPath;
        }
        // Used when no path was stored; a src that is not a cost item gives null.
        if(src instanceof CostItem){
            CostItem ci = (CostItem) src;
            return ci.getIDPath();
        }
        return null;
    }

    public List<Long> getSpecIDs(){
        if(CollectionUtil.isEmpty(this.specIDs)){
            // Computed from src's SpecListing children when nothing was stored, then cached.
            // Without a cost item src the stored value, possibly null, is returned.
            if(src instanceof CostItem){
                List<SpecListing> specs = src.getChildrenByClass(SpecListing.class);
                if(!CollectionUtil.isEmpty(specs)){
                    specIDs = CollectionUtil.getFieldList(specs,"id",Long.class);
                }
            }
        }
        return specIDs;
    }

    /**
     * 返回工程量表达式的副本
     */
    public List<QtyExpression> getExpressions(){
        // Null or empty is returned as the stored reference itself.
        if(CollectionUtil.isEmpty(expressions)){
            return expressions;
        }
        // A new list of clones on each call, so callers can edit them without changing the stored
        // expressions.
        List<QtyExpression> qtyExprs = new ArrayList<>();
        try {
            for (QtyExpression qtyExpression : expressions) {
                qtyExprs.add(qtyExpression.clone());
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return qtyExprs;
    }
}
