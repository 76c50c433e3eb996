/*
 * Pastes clipboard objects under a target item as an undoable command, and also restores material
 * prices and brands that the paste may change. The constructor gathers the clip objects and, for
 * each distinct project material matched by their Content children, captures its market price,
 * brand and first matching content. The first execute pastes through CopyNPasteHandler, then
 * builds the price and brand restore commands and a delete command over the clip objects; under
 * quota pricing it may also delete listings among the target's children. undo runs the restore
 * commands and deletes. A later execute acts as redo by reversing those steps instead of pasting
 * again.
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

public class CopyNPasteCommand extends UndoableCommand{
	
	private ClipModel model;
	
	private StringBuffer idPath;
	
	private Project project;
	
	private BaseItem target;
	
	/**
	 * Null when the three-argument constructor is used; passed to the handler as is.
	 */
	private Integer pasteIndex;
	
	/**
	 * Null until the first successful execute; once set, execute takes the redo path.
	 */
	private CostItemDeleteCommand deleteCommand;
	
	/**
	 * Set only when the quota-pricing check found listings to delete.
	 */
	private CostItemDeleteCommand quotaJJLstDelCommand;
	
	private List<BaseItem> baseItems2Clip;
	
	private List<ModifyMatePriceInPrjCommand> modifyMatePriceCommands = CollectionUtil.createList();
	
	/**
	 * Market price of each matched material as read before the paste.
	 */
	private Map<Material, Double> map = new HashMap<Material, Double>();
	
	/**
	 * Pairs each material with the first content that matched it; that content's owning quota goes
	 * into the price command.
	 */
	private Tuples<Material, Content> tuples = Tuples.create();
	
	/**
	 * Brand of each matched material as read before the paste.
	 */
	private Map<Material, Brand> brandMap = new HashMap<Material, Brand>();
	
	private List<ModifyMaterialBrandCommand> modifyMaterialBrandCommands = CollectionUtil.createList();
	
	public CopyNPasteCommand(ClipModel model, BaseItem target, StringBuffer idPath) {
		this.model = model;
		this.target = target;
		this.idPath = idPath;
		// The target's root must be a Project; the material list used for matching comes from it.
		this.project = (Project) this.target.getRoot();
		baseItems2Clip = CollectionUtil.createList();
		for(Iterator<ClipObject> iterator = model.getClipObjs().iterator(); iterator.hasNext(); ) {
			baseItems2Clip.add(iterator.next().getClipObj());
		}
		// Runs in the constructor so prices and brands are read before the paste can change them.
		generatePriceTuples();
	}

	public CopyNPasteCommand(ClipModel model, BaseItem target, StringBuffer idPath, Integer pasteIndex) {
		this(model, target, idPath);
		this.pasteIndex = pasteIndex;
	}
	
	private void generatePriceTuples() {
		List<Material> materials = CollectionUtil.createList();
		for(Iterator<BaseItem> iterator = baseItems2Clip.iterator(); iterator.hasNext(); ) {
			BaseItem baseItem = iterator.next();
			List<BaseItem> contents = baseItem.getChildItemByClass(Content.class);
			for(Iterator<BaseItem> iterator1 = contents.iterator(); iterator1.hasNext(); ) {
				Content content = (Content) iterator1.next();
				Material material = project.getMaterialList().searchMaterial(content.getCode(), content.getSubCode());
				if (material != null) {
					// The local list keeps each material once, so a material used by several
					// contents keeps the first content and the first price read.
					if (!materials.contains(material)) {
						map.put(material, material.getMarketPrice());
						tuples.add(material, content);
						brandMap.put(material, material.getBrand());
						materials.add(material);
					}
				}
			}
		}
		materials.clear();
	}
	
	private void generateModifyPriceCommands() {
		for(Iterator<Tuple<Material, Content>> iterator = tuples.iterator(); iterator.hasNext(); ) {
			Tuple<Material, Content> tuple = iterator.next();
			Material material = tuple.left();
			// Materials of type "CB" get no price or brand command; calcCBPrice recalculates their
			// market price instead.
			if ("CB".equals(material.getRCJType())) {
				continue;
			}
			Content content = tuple.right();
			Quota quota = (Quota) content.getOwnerItemByClass(Quota.class);
			// The price captured before the paste is passed as a string.
			ModifyMatePriceInPrjCommand command = new ModifyMatePriceInPrjCommand(quota, material, String.valueOf(map.get(material)), true);
			command.setNeedAddRange(false);
			modifyMatePriceCommands.add(command);
			ModifyMaterialBrandCommand brandCommand = new ModifyMaterialBrandCommand(material, brandMap.get(material));
			modifyMaterialBrandCommands.add(brandCommand);
		}
	}
	
	@Override
	public Result execute() {
	    // Redo: the items deleted by undo are restored, the restore commands are reversed, "CB"
	    // prices recalculated and the listing deletion repeated, without calling the handler.
	    if (deleteCommand != null) {
			deleteCommand.undo();
			for(Iterator<ModifyMatePriceInPrjCommand> iterator = modifyMatePriceCommands.iterator(); iterator.hasNext(); ) {
				iterator.next().undo();
			}
			for(Iterator<ModifyMaterialBrandCommand> iterator1 = modifyMaterialBrandCommands.iterator(); iterator1.hasNext(); ) {
				iterator1.next().undo();
			}
			calcCBPrice();
			if(quotaJJLstDelCommand !=null){
			    quotaJJLstDelCommand.execute();
			}
			return Result.ok();
		}
		try {
			CopyNPasteHandler.pasteByCommand(model, target, idPath, pasteIndex);
		} catch (BusinessException e) {
			e.printStackTrace();
			return Result.fail("粘贴出错");
		} catch (Exception e) {
			e.printStackTrace();
			return Result.fail("粘贴出错");
		} finally {
			// Handler cleanup runs whether the paste succeeded or failed.
			CopyNPasteHandler.clearAfterPaste();
		}
		// Reached only after a successful paste; a failed paste returns earlier and leaves
		// deleteCommand null. The delete command records its backups when constructed, so they
		// reflect the tree after the paste.
		generateModifyPriceCommands();
		deleteCommand = new CostItemDeleteCommand(baseItems2Clip,CopyNPasteCommandUICtrl.getGrpLevelOwner(target));
		//定额计价时，若目标下的子项类型不一致，删除其中的清单
		if(CostItemUtil.isQuotaPricingType(target)){
			List<BaseItem> items = null;
			if(target instanceof Caption){
				Caption tarCaption = (Caption) target;
				items = tarCaption.getDirectChildren();
			}else if(target instanceof StepCost||target instanceof GrpListing){
				// Level 1 for StepCost or GrpListing, or 0 in a unit-cost project; any other
				// target type leaves items null and skips the check.
				int level = 1;
			    if (project.isUnitCost()) level = 0;
			    items = CollectionUtil.castUp(CalcUtil.getItems((CostItem)target, level),BaseItem.class);
			}
			List<BaseItem> delListings = new ArrayList<BaseItem>();
			if(!CollectionUtil.isEmpty(items)){
				// Classes are compared exactly: [Quota, Listing, Quota] is mixed, so the listing
				// is deleted, while an all-listing list deletes nothing.
				Class<?> firstcls = items.get(0).getClass();
				boolean hasDiffCls = false;
				for(int i=1;i<items.size();i++){
					if(items.get(i).getClass()!=firstcls){
						hasDiffCls = true;
						break;
					}
				}
				if(hasDiffCls){
					for(BaseItem costItem:items){
						if(costItem instanceof Listing){
							delListings.add(costItem);
						}
					}
				}
				if(!CollectionUtil.isEmpty(delListings)){
					quotaJJLstDelCommand = new CostItemDeleteCommand(delListings);
					quotaJJLstDelCommand.execute();
				}
			}
		}
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return "复制粘贴";
	}

	@Override
	public Result undo() {
		// Undo needs a prior execute, since deleteCommand is created there. Prices and brands are
		// set back first, then the removed listings are restored and the pasted items deleted.
		for(Iterator<ModifyMatePriceInPrjCommand> iterator = modifyMatePriceCommands.iterator(); iterator.hasNext(); ) {
			iterator.next().execute();
		}
		for(Iterator<ModifyMaterialBrandCommand> iterator1 = modifyMaterialBrandCommands.iterator(); iterator1.hasNext(); ) {
			iterator1.next().execute();
		}
		calcCBPrice();
		if(quotaJJLstDelCommand!=null)
		{
		    quotaJJLstDelCommand.undo();
		}
		deleteCommand.execute();
		return Result.ok();
	}

	/**
	 * Runs after the other restore commands so each captured "CB" material's market price is
	 * recomputed from the restored state.
	 */
	private void calcCBPrice() {
		Set<Map.Entry<Material, Double>> entrySet = map.entrySet();
		for(Iterator<Map.Entry<Material, Double>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
			Material material = iterator.next().getKey();
			if ("CB".equals(material.getRCJType())) {
				material.calcMarketPrice();
			}
		}
	}

}
