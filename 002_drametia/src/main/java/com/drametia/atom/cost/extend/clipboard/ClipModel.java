/*
 * Gathers items being copied or cut into a clipboard model that holds one item class, with the
 * project context needed to paste them. addClips takes its class and project from the first item
 * through setClipInfo, drops listings that don't belong to the preceding caption, and passes each
 * item to addSrc, which wraps a clone of it in a ClipObject. For quotas, addSrc also stores
 * expressions with QDL replaced by the listing's quantity. When the items sit under a Project,
 * addClips also saves a filtered material list, one equipment entry per accepted item, policy
 * summaries and, if the survey has the material database item, the material destination, quota
 * name and adjustment rule. clone copies this state, and cleanup drops most of it.
 */
package com.drametia.atom.cost.extend.clipboard;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.MultyFormula;
import com.drametia.atom.cost.business.qty.QtyExpression;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.StringUtil;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * 粘贴板粘贴模型
 * 每个模型只能包括一种类别的对象
 */
public class ClipModel implements Cloneable {

    /**
     * Taken from the first item's class and never changed afterwards; canAddToSrc compares exact
     * classes, so subclasses of it are rejected.
     */
    @Getter
    private Class<? extends BaseItem> clipClassType;//粘贴板存放内容类型;

    /**
     * Class of the first item's owner; it is set only once, and only when that owner is non-null.
     */
    @Getter
    private Class<? extends BaseItem> ownerClassType;//源父类类型

    @Getter
    private String prjUUID;//工程Key

    /**
     * Entries are appended by addSrc in input order, one for each accepted item.
     */
    @Getter
    private List<ClipObject> clipObjs = new ArrayList<>();

    @Getter
    private ClipType currentClipType = ClipType.COPY;//当前剪切类型，默认为Copy

    @Getter
    private MaterialList materialList;

    /**
     * Recreated on every addClips call; it is filled only when the items' root is a Project.
     */
    @Getter
    private List<List<Equipment>> sysEquiments;

    @Getter @Setter
    private MateDest mateDest;

    /**
     * Starts as an empty CondSet and is filled by getAllCondSet only when exactly one CostItem is
     * clipped.
     */
    @Getter
    private CondSet srcCondSet;

    @Getter
    private List<PolicyFile> policys;

    @Getter @Setter
    private String costQuotaName;

    @Getter @Setter
    private String adjustRule;

    @Getter @Setter
    private Project project;

    /**
     * Number of quotas with a non-empty code among the accepted items, including quota children.
     * For example, a listing with three quotas, one of them without a code, counts 2. It is reset
     * on each addClips call.
     */
    @Getter
    private int clipQuotaCount =0;

    public ClipModel(ClipType clipType){
        currentClipType = clipType;
        srcCondSet = new CondSet("","");
    }

    /**
     * 判断信息列表中是否都是清单
     */
    private boolean isAllListing(List<ClipObject> clips){
        // An empty list counts as all listings.
        for (ClipObject baseItem : clips) {
            if(!(baseItem.getClipObj() instanceof Listing)){
                return false;
            }
        }
        return true;
    }

    /**
     * 如果粘贴板中都是清单，需要调整同样的级别
     */
    private void adjustListingLevel(List<ClipObject> clips){
        // Gives every listing the first listing's level, so levels 2, 3, 1 become 2, 2, 2. A mixed
        // list is left untouched.
        if(clips.isEmpty() || !isAllListing(clips)){
            return;
        }
        Listing listing = (Listing) clips.get(0).getClipObj();
        for(int i=1;i<clips.size();i++){
            Listing curListing = (Listing) clips.get(i).getClipObj();
            curListing.setLevel(listing.getLevel());
        }
    }

    /**
     * 对不同归属子目录的清单过滤掉
     */
    private void removeDifLevelListing(List<? extends BaseItem> clips){
        // Works only in Caption mode and only when the list starts with a Caption. The list passed
        // in is changed in place.
        if(clipClassType!=Caption.class){
            return;
        }
        BaseItem clip0 = clips.get(0);
        if((clip0 instanceof Caption)==false){
            return;
        }
        // Tracks the most recent caption seen. A listing stays only if its own caption is that
        // same instance, so in [C1, L(C1), C2, L(C1)] the last listing is removed.
        Caption oldCaption = (Caption)clip0;
        // Removals are collected first and applied after the indexed loop, so indices don't shift
        // while iterating.
        List<BaseItem> removeItems = new ArrayList<>();
        for(int i=1;i<clips.size();i++){
            BaseItem baseItem = clips.get(i);
            if(baseItem instanceof Caption){
                oldCaption = (Caption)baseItem;
                continue;
            }
            if(baseItem instanceof Listing){
                Caption ownCaption = ((Listing) baseItem).getOwnCaption();
                if(ownCaption!=oldCaption){
                    removeItems.add(baseItem);
                }
                continue;
            }
        }
        if(!CollectionUtil.isEmpty(removeItems)){
            for (BaseItem baseItem : removeItems) {
                clips.remove(baseItem);
            }
        }
    }

    /**
     * Null or empty input leaves the model unchanged.
     */
    public void addClips(List<? extends BaseItem> clips){
        if(clips==null || clips.isEmpty()){
            return;
        }
        clipQuotaCount = 0;
        sysEquiments = new ArrayList<>();
        List<BaseItem> items = new ArrayList<>();
        BaseItem oneItem = clips.get(0);
        // This must run before removeDifLevelListing and addSrc, since both read clipClassType.
        setClipInfo(oneItem);
        removeDifLevelListing(clips);
        for (BaseItem baseItem : clips) {
            // Only accepted originals go into items, which later drives the material filtering and
            // the per-item equipment entries.
            if(addSrc(baseItem)){
                items.add(baseItem);
            }
        }
        //用于判断是否要整体处理清单级别
        adjustListingLevel(clipObjs);
        // The first element is never removed by removeDifLevelListing, so it still gives the root
        // here.
        IBaseItem root = clips.get(0).getRoot();
        if(clips.size()==1 && clips.get(0) instanceof CostItem){
            CostItem ci = (CostItem) clips.get(0);
            // srcCondSet is null after cleanup, so it is recreated before being filled.
            if(srcCondSet==null){
                srcCondSet = new CondSet("","");
            }
            ci.getAllCondSet(srcCondSet);
        }
        if(root instanceof Project){//保留材料相关信息
            Project project = (Project) root;
            //根据当前复制对象过滤材料和设备信息列表
            materialList = project.getMaterialList().filterMate(items);
            for (BaseItem baseItem : items) {
                // Only plain cost items get their filtered system equipment. Quotas, listings and
                // captions get a null placeholder so positions stay aligned with items.
                if (baseItem instanceof CostItem && !(baseItem instanceof Quota) && !(baseItem instanceof Listing) && !(baseItem instanceof Caption)) {
                    sysEquiments.add(project.getEquipmentList().filterSysEquipments((CostItem) baseItem));
                }else{
                    sysEquiments.add(null);
                }
            }

            //政策条款
            policys = new ArrayList<>();
            List<PolicyFile> lastPolicyFiles = project.getExecutor().getLastPolicyFiles();
            if(!CollectionUtil.isEmpty(lastPolicyFiles)){
                for (PolicyFile policyFile : lastPolicyFiles) {
                    // Only summaries of the executor's last policy files are kept.
                    policys.add(policyFile.summary());
                }
            }
            //材料库
            SurveyItem mateDBItem = project.getSurvey().getItemByName("材料库");
            // Without the material database item the method returns here, so mateDest,
            // costQuotaName and adjustRule keep whatever values they had before.
            if(mateDBItem==null){
                return;
            }
            //指定材料地址
            mateDest = MateDestUtil.createDestFrom(project);
            setCostQuotaName(project.getCostQuotaName());
            setAdjustRule(project.getProjectParam().getStringParam("adjustHandleRule","先换算后降效"));
        }
    }

    /**
     * 添加对象
     * @return 是否添加成功的标志
     */
    private boolean addSrc(BaseItem src){
        // Returns false with no side effects when canAddToSrc rejects the item.
        ClipObject clipObject = null;
        try{
            if(!canAddToSrc(src)){
                return false;
            }
            //统计有编号的定额数量
            if(src instanceof Quota){
                Quota quota = (Quota) src;
                if(!StringUtil.isStringEmptyOrNull(quota.getCode())){
                    clipQuotaCount++;
                }
            }else{
                List<Quota> quotas = src.getChildrenByClass(Quota.class);
                for (Quota quota : quotas) {
                    if(!StringUtil.isStringEmptyOrNull(quota.getCode())){
                        clipQuotaCount++;
                    }
                }
            }


            // Both modes store this clone as clipObj.
            BaseItem clone = src.clone();
            List<SpecListing> specs = null;
            // The IDs saved come from the item itself when it is a SpecListing, otherwise from its
            // SpecListing children.
            if(src instanceof SpecListing){
                specs = new ArrayList<>();
                specs.add((SpecListing) src);
            }else{
                specs = src.getChildrenByClass(SpecListing.class);
            }
            // Cut keeps a reference to the original item next to its clone; copy keeps only the
            // clone plus, for non-quota cost items, the ID path.
            if(currentClipType==ClipType.CUT){
                if(src instanceof Quota){
                    List<QtyExpression> expressions = changeQDLToValue((Quota) src);
                    clipObject = new ClipObject(src,clone,expressions);
                }else{
                    clipObject = new ClipObject(src,clone);
                }
                clipObjs.add(clipObject);
            }else{
                if(src instanceof CostItem){
                    CostItem ci = (CostItem) src;
                    if(src instanceof Quota){
                        List<QtyExpression> expressions = changeQDLToValue((Quota) src);
                        clipObject = new ClipObject(clone,expressions);
                    }else{
                        // For copy, the original is reached later through this ID path, which
                        // getSrcIdPath returns first.
                        clipObject = new ClipObject(clone, ci.getIDPath());
                    }
                    clipObjs.add(clipObject);
                }else{
                    // clipObject stays null on this branch, so no spec IDs are stored for it.
                    clipObjs.add(new ClipObject(null, clone));
                }
            }
            if(!CollectionUtil.isEmpty(specs) && clipObject!=null){
                clipObject.setSpecIDs(CollectionUtil.getFieldList(specs,"id",Long.class));
            }
            return true;
        }catch (CloneNotSupportedException cloneEx){
            // A class that cannot be cloned stops the whole addClips call with an unchecked
            // exception naming that class.
            throw new RuntimeException("类"+src.getClass()+"未实现Clonable接口！");
        }
    }

    /**
     * 复制定额的工程量表达式，并将其中的QDL替换为所属清单的工程量
     */
    private List<QtyExpression> changeQDLToValue(Quota quota){
        // Returns null when the quota has no formula or no expressions; otherwise it returns one
        // clone per expression, in order, and the quota's own expressions are not modified.
        MultyFormula formula = quota.getFormula();
        if(formula==null){
            return null;
        }
        List<QtyExpression> expressionList = formula.getQtyExpressionList();
        if(CollectionUtil.isEmpty(expressionList)){
            return null;
        }
        List<QtyExpression> expressions = new ArrayList<>();
        for (QtyExpression qtyExpression : expressionList) {
            QtyExpression cloneExpression = null;
            try {
                cloneExpression = qtyExpression.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            expressions.add(cloneExpression);

            // Caption expressions are copied without any replacement.
            if(qtyExpression instanceof CaptionQtyExpression){
                continue;
            }
            String qtyExpr = qtyExpression.getQtyExpr();
            if(!StringUtil.isStringEmptyOrNull(qtyExpr) && qtyExpr.contains("QDL")){
                // The value stays 0 when the quota's owner is not a Listing. The QDL token is
                // replaced via ExpressionUtil.fixExpression with the quantity as formatted by
                // formatDecimalByDef.
                Double value = 0d;
                if(quota.getOwner() instanceof Listing){
                    value = ((Listing) quota.getOwner()).getQty();
                }
                String repExpr = StringUtil.formatDecimalByDef(value);
                qtyExpr = ExpressionUtil.fixExpression(qtyExpr,"QDL",repExpr);
                cloneExpression.setQtyExpr(qtyExpr);
            }
        }
        return expressions;
    }

    /**
     * 是否能添加到列表
     */
    private boolean canAddToSrc(BaseItem src){
        // A model with no class yet accepts nothing.
        if(clipClassType==null){
            return false;
        }
        if(clipClassType==Caption.class){//对于Caption类型的，添加Caption类型及子章节的清单类型均可
            // Caption mode accepts exactly Caption and exactly Listing.
            boolean result = src.getClass()==clipClassType || src.getClass()==Listing.class;
            return result;
        }
        if(src.getClass()==clipClassType){
            return true;
        }
        return false;
    }

    /**
     * project and prjUUID are overwritten on every call, but both class types keep their first
     * values.
     */
    private void setClipInfo(BaseItem exampleSrc){
        if(exampleSrc==null){
            return;
        }
        //记录剪切板工程信息、类型及父对象类型
        IBaseItem root = exampleSrc.getRoot();
        if(root instanceof Project){
            this.project = (Project) root;
            prjUUID = ((Project)root).getPrjUUID();
        }
        if(this.clipClassType==null){
            this.clipClassType = exampleSrc.getClass();
        }
        BaseItem owner = (BaseItem) exampleSrc.getOwner();
        if(this.ownerClassType==null && owner != null){
            this.ownerClassType = owner.getClass();
        }
        if(clipObjs==null){
            clipObjs = new ArrayList<>();
        }
    }

    /**
     * super.clone copies fields shallowly, so project and the class types stay shared. The deep
     * copies below run only when clipObjs is non-null, and policies are copied by calling summary
     * again.
     */
    @Override
    public ClipModel clone() throws CloneNotSupportedException {
        ClipModel clipModel = (ClipModel) super.clone();
        if(clipObjs!=null){
            clipModel.clipObjs = new ArrayList<>();
            if(!clipObjs.isEmpty()){
                for (ClipObject clipObj : clipObjs) {
                    clipModel.clipObjs.add(clipObj.clone());
                }
            }
            if(materialList!=null){
                clipModel.materialList = materialList.cloneMaterialList();
            }
            if(srcCondSet!=null){
                clipModel.srcCondSet = srcCondSet.clone();
            }
            if(mateDest!=null){
                clipModel.mateDest = mateDest.newCopy();
            }
            // An empty or null equipment list stays shared with the original.
            if(!CollectionUtil.isEmpty(sysEquiments)){
                clipModel.sysEquiments = new ArrayList<>();
                // A clip without equipment keeps its null entry: the i-th list belongs to the i-th clip.
                for (List<Equipment> equipments : sysEquiments) {
                    List<Equipment> newEqs = null;
                    if(equipments!=null){
                        newEqs = new ArrayList<>();
                        for (Equipment equipment : equipments) {
                            newEqs.add(equipment.clone());
                        }
                    }
                    clipModel.sysEquiments.add(newEqs);
                }
            }


            if(srcCondSet!=null){
                clipModel.srcCondSet = srcCondSet.clone();
            }
            if(!CollectionUtil.isEmpty(policys)){
                clipModel.policys = new ArrayList<>();
                for (PolicyFile file : policys) {
                    clipModel.policys.add(file.summary());
                }
            }
        }
        return clipModel;
    }

    /**
     * Returns the text before the first "(", so "Name(X)" gives "Name"; a name without "(" comes
     * back whole, and null gives "".
     */
    public String getCostQuotaArea(){
        if(costQuotaName==null){
            return "";
        }
        int index = costQuotaName.indexOf("(");
        if(index>-1){
            return costQuotaName.substring(0,index);
        }else{
            return costQuotaName;
        }
    }

    /**
     * The clip list is emptied in place rather than replaced. The class types, prjUUID, mateDest,
     * costQuotaName and adjustRule are kept.
     */
    public void cleanup(){
        this.clipObjs.clear();
        this.materialList = null;
        this.sysEquiments = null;
        this.srcCondSet = null;
        this.policys = null;
        this.project = null;
    }
}
