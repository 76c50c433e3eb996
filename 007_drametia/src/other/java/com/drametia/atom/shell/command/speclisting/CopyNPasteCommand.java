/*
 * Pastes clipboard objects into a target cost item as an undoable command and keeps material
 * prices and brands in step across undo and redo. At construction it records the clipped objects
 * and, for each distinct project material matched by a Content under them, its market price and
 * brand. The first execute pastes through CopyNPasteHandler and then builds price and brand
 * commands carrying the recorded values, plus a delete command for the clipped items. Under quota
 * pricing it may also delete the listings beneath the target when the target's children mix
 * classes. Undo runs the price and brand commands and the delete; a later execute reverses those
 * instead of pasting again.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Brand;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.ClipObject;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.command.quotaconv.ModifyMatePriceInPrjCommand;
import com.drametia.atom.shell.command.quotaconv.ModifyMaterialBrandCommand;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteCommandUICtrl;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 复制粘贴命令
 */
public class CopyNPasteCommand extends UndoableCommand {

    private ClipModel model;
    private StringBuffer idPath;
    private Project project;
    private BaseItem target;
    /**
     * Stays null with the three-argument constructor and is passed as it stands to pasteByCommand.
     */
    private Integer pasteIndex;
    //删除对象
    private CostItemDeleteCommand deleteCommand;
    // 定额计价时删除目标下清单的命令
    private CostItemDeleteCommand quotaJJLstDelCommand;
    /**
     * Clipped objects in clipboard order; they feed both the material scan and the delete command.
     */
    private List<BaseItem> baseItems2Clip;
    //修改定额行对应的材料单价
    private List<ModifyMatePriceInPrjCommand> modifyMatePriceCommands = CollectionUtil.createList(new ModifyMatePriceInPrjCommand[0]);
    /**
     * Market price of each matched material captured before pasting; its key set is also what
     * calcCBPrice walks.
     */
    private Map<Material, Double> map = new HashMap<Material, Double>();
    /**
     * Each material is paired with the first Content that matched it; that Content's Quota is
     * where the price command applies.
     */
    private Tuples<Material, Content> tuples = Tuples.create();

    //还原材料原有的品牌信息
    private Map<Material, Brand> brandMap = new HashMap<Material,Brand>();
    private List<ModifyMaterialBrandCommand> modifyMaterialBrandCommands = CollectionUtil.createList(new ModifyMaterialBrandCommand[0]);

    public CopyNPasteCommand(
        ClipModel model,
        BaseItem target,
        StringBuffer idPath){
        this.model = model;
        this.target = target;
        this.idPath = idPath;
        // The target's root must be a Project, or this cast throws.
        this.project = (Project)target.getRoot();

        baseItems2Clip = CollectionUtil.createList(new BaseItem[0]);
        for(ClipObject clipObject : model.getClipObjs()) {
            baseItems2Clip.add(clipObject.getClipObj());
        }
        generatePriceTuples();
    }

    public CopyNPasteCommand(
        ClipModel model,
        BaseItem target,
        StringBuffer idPath,
        Integer pasteIndex){
        this(model, target, idPath);
        this.pasteIndex = pasteIndex;
    }

    /**
     *<p>功能描述：生成材料元组数据</p>
     */
    private void generatePriceTuples() {
        List<Material> materials = CollectionUtil.createList(new Material[0]);
        for(BaseItem baseItem : baseItems2Clip) {
            List<BaseItem> contents = baseItem.getChildItemByClass(Content.class);
            for(BaseItem baseItem2 : contents) {
                Content content = (Content)baseItem2;
                Material material = this.project.getMaterialList().searchMaterial(content.getCode(), content.getSubCode());
                if(material == null)
                    continue;
                // A material already seen is skipped, so each one is recorded once with its first
                // matching Content and pre-paste price and brand.
                if(materials.contains(material))
                    continue;
                this.map.put(material, material.getMarketPrice());
                this.tuples.add(material, content);

                // 原品牌的存储
                brandMap.put(material,material.getBrand());
                materials.add(material);
            }
        }
        materials.clear();
    }

    private void generateModifyPriceCommands() {
        Iterator<Tuple<Material,Content>> it = tuples.iterator();
        while(it.hasNext()) {
            Tuple<Material, Content> tuple = it.next();
            Material material = tuple.left();
            // 跳过CB类型材料
            if("CB".equals(material.getRCJType())) {
                continue;
            }
            Content content = tuple.right();
            Quota quota = (Quota)content.getOwnerItemByClass(Quota.class);
            ModifyMatePriceInPrjCommand command = new ModifyMatePriceInPrjCommand
                (quota, material, String.valueOf(this.map.get(material)), true);
            command.setNeedAddRange(false);
            modifyMatePriceCommands.add(command);

            // 生成修改品牌的命令
            ModifyMaterialBrandCommand brandCommand = new ModifyMaterialBrandCommand(material,brandMap.get(material));
            modifyMaterialBrandCommands.add(brandCommand);
        }
    }

    @Override
    public Result execute() {
        // A non-null deleteCommand means the first execute already pasted and undo deleted the
        // items, so redo brings them back by undoing that delete.
        if(deleteCommand != null) {
            deleteCommand.undo();
            for(ModifyMatePriceInPrjCommand command : this.modifyMatePriceCommands)
                command.undo();

            for(ModifyMaterialBrandCommand command : this.modifyMaterialBrandCommands)
                command.undo();

            // CB prices are recomputed after the other prices are reverted, so they reflect the
            // reverted values.
            calcCBPrice();

            // 重做时再次删除清单
            if (quotaJJLstDelCommand != null){
                quotaJJLstDelCommand.execute();
            }
            return Result.ok();
        }

        // A BusinessException returns a failure before any follow-up commands are built; other
        // exceptions are only printed and the method goes on. The handler's paste state is cleared
        // in every case.
        try {
            CopyNPasteHandler.pasteByCommand(model, target, idPath, pasteIndex);
        } catch (BusinessException e) {
            e.printStackTrace();
            return Result.fail("粘贴出错");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CopyNPasteHandler.clearAfterPaste();
        }
        // Reached only on the first execute, so the price and brand commands are generated once.
        generateModifyPriceCommands();
        deleteCommand = new CostItemDeleteCommand(baseItems2Clip,
            CopyNPasteCommandUICtrl.getGrpLevelOwner(target));

        // Under quota pricing, the target's children are checked for mixed classes after the
        // paste.
        if (CostItemUtil.isQuotaPricingType(this.target)) {

            // 目标下子项类型不一致时删除其中的清单
            List<BaseItem> items =null;
            if (this.target instanceof  Caption){
                Caption tarCaption =  (Caption) this.target;
                items= tarCaption.getDirectChildren();
            }
            else if (this.target instanceof StepCost || this.target instanceof GrpListing){
                // CalcUtil.getItems receives level 0 for a unit-cost project and 1 otherwise.
                int level = 1;
                if(project.isUnitCost()) {
                    //若是单位工程.
                    level = 0;
                }
                items = CollectionUtil.castUp(CalcUtil.getItems((CostItem)this.target, level), BaseItem.class);
            }
            List<BaseItem> delListings = new ArrayList<BaseItem>();
            if (!CollectionUtil.isEmpty(items)){
                // Children are compared by exact runtime class. If any child's class differs from
                // the first child's, every Listing child is marked for deletion; if all match,
                // nothing is deleted.
                Class<?> firstcls = items.get(0).getClass();
                boolean hasDiffCls = false;
                for (int i = 1; i < items.size(); i++) {
                    if (items.get(i).getClass() != firstcls) {
                        hasDiffCls = true;
                        break;
                    }
                }
                if (hasDiffCls){
                    for (BaseItem costItem:items){
                        if (costItem instanceof Listing)
                            delListings.add(costItem);
                    }
                }

                if (!CollectionUtil.isEmpty(delListings)){
                    // Kept so undo can restore these listings and redo can delete them again.
                    quotaJJLstDelCommand = new CostItemDeleteCommand(delListings);
                    quotaJJLstDelCommand.execute();
                }

            }

        }
        return Result.ok();
    }

    public String getDescription() {
        return "复制粘贴";
    }

    @Override
    public Result undo() {
        // Price and brand commands run first, then CB prices are recomputed, then the clipped
        // items are deleted, and finally any listings removed under quota pricing are restored.
        for(ModifyMatePriceInPrjCommand command : this.modifyMatePriceCommands)
            command.execute();

        for(ModifyMaterialBrandCommand command : this.modifyMaterialBrandCommands)
            command.execute();

        calcCBPrice();
        deleteCommand.execute();

        if (quotaJJLstDelCommand != null){
            quotaJJLstDelCommand.undo();
        }

        return Result.ok();
    }

    /**
     *<p>功能描述：重新计算CB类型材料市场价</p>
     */
    private void calcCBPrice() {
        Set<Map.Entry<Material, Double>> entrySet = this.map.entrySet();
        for(Map.Entry<Material, Double> entry : entrySet) {
            Material material = entry.getKey();
            // Only CB materials among those recorded are recalculated; the others keep the prices
            // the price commands set.
            if(!"CB".equals(material.getRCJType()))
                continue;
            material.calcMarketPrice();
        }
    }
}
