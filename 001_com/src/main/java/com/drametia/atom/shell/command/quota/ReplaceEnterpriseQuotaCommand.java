/*
 * Replaces a selected listing with an enterprise quota model, or inserts one through a grid item
 * creator, by composing child commands and running them in a fixed order. The constructor picks
 * the child: a CiteEnterpriseQuotaCommand for a GridItemCreator, otherwise a
 * ReplaceListingQuotaCommand fed with a model built by EnterpriseQuotaInsertAndReplaceUtil, plus a
 * delete command for quotas already under a Listing. execute runs the replacement, adds the
 * enterprise quotas under the resulting cost item, deletes the old quotas and builds the
 * description. undo reverses these steps.
 */
package com.drametia.atom.shell.command.quota;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceListingQuotaCommand;
import com.drametia.atom.shell.speclisting.EnterpriseQuotaInsertAndReplaceUtil;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class ReplaceEnterpriseQuotaCommand extends UndoableCommand{

	private Object selectItem;
	private CostItem costItem;
	private String desc;
	private EnterpriseQuotaDataModel replaceItem;
	private String beReplacedCode;
	
	/**
	 * Child that does the replacement or insertion; both constructors assign it in every branch.
	 */
	private UndoableCommand replaceCommand;
	/**
	 * Built on the first execute from the quotas added under the new cost item; undo executes it
	 * to remove them, and a later execute undoes it to put the same objects back.
	 */
	private CostItemDeleteCommand deleteAddCommand;
	/**
	 * Set only when the selection is a Listing that already has Quota children.
	 */
	private CostItemDeleteCommand deleteCommand;
	
	/**
	 * 
	 * @param selectItem 被替换的选中项
	 * @param replaceItem 替换定额
	 */
	public ReplaceEnterpriseQuotaCommand(Object selectItem,EnterpriseQuotaDataModel replaceItem) {
		super();
		this.selectItem = selectItem;
		this.replaceItem = replaceItem;
		
		// The two checks are independent; for any other selection beReplacedCode stays null, and
		// buildDescription then prints it as an empty code.
		if(selectItem instanceof CostItem)
			beReplacedCode = ((CostItem)selectItem).getCode();
		
		if(selectItem instanceof Listing)
			beReplacedCode = ((Listing)selectItem).getDispCode();
		
		if(selectItem instanceof GridItemCreator){
			replaceCommand = new CiteEnterpriseQuotaCommand(selectItem,replaceItem, OperateType.ADD);
		}else{
			replaceCommand = new ReplaceListingQuotaCommand(selectItem, EnterpriseQuotaInsertAndReplaceUtil.genQuotaDataModel(replaceItem));
			//构建清单下的定额的删除命令
			buildDelCommand();
		}
	}
	
	/**
	 * 
	 * @param selectItem 被替换的选中项
	 * @param replaceItem 替换定额
	 */
	public ReplaceEnterpriseQuotaCommand(Object selectItem,EnterpriseQuotaDataModel replaceItem, String sysUnit) {
		super();
		this.selectItem = selectItem;
		this.replaceItem = replaceItem;
		
		if(selectItem instanceof CostItem)
			beReplacedCode = ((CostItem)selectItem).getCode();
		
		if(selectItem instanceof Listing)
			beReplacedCode = ((Listing)selectItem).getDispCode();
		
		// Same as the other constructor, except sysUnit is handed to whichever child command is
		// built.
		if(selectItem instanceof GridItemCreator){
			replaceCommand = new CiteEnterpriseQuotaCommand(selectItem,replaceItem, OperateType.ADD, sysUnit);
		}else{
			replaceCommand = new ReplaceListingQuotaCommand(selectItem, EnterpriseQuotaInsertAndReplaceUtil.genQuotaDataModel(replaceItem), sysUnit);
			//构建清单下的定额的删除命令
			buildDelCommand();
		}
	}
	
	/**
	 * 构建清单下原有定额的删除命令
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void buildDelCommand() {
		// The quota list is taken at construction time, so quotas added later by execute are not
		// part of this delete command.
		if(!(selectItem instanceof Listing))
			return;
		Listing listing = (Listing)selectItem;
		List<Quota> quotas = listing.getChildrenByClass(Quota.class);
		if(CollectionUtil.isEmpty(quotas))
			return;
		
		deleteCommand = new CostItemDeleteCommand(CollectionUtil.castUp(quotas,BaseItem.class));
	}
	
	/**
	 * For a Listing selection the text becomes "替换清单[old]为企业清单[new]"; for a GridItemCreator whose
	 * result is a Listing it is the insert text; in any other case desc is an empty string.
	 */
	private void buildDescription(CostItem item) {
		StringBuilder description = new StringBuilder();
		String orgCode = beReplacedCode;
		if(beReplacedCode == null)
			orgCode = "";
		
		if(selectItem instanceof Listing){
			description.append("替换清单");
			description.append(new StringBuilder().append("[").append(orgCode).append("]").append("为企业清单").toString());
			description.append(new StringBuilder().append("[").append(item.getDispCode()).append("]").toString());
		}else if(selectItem instanceof GridItemCreator && costItem instanceof Listing){
			description.append("插入企业清单");
			description.append(new StringBuilder().append("[").append(((Listing)costItem).getDispCode()).append("]").toString());
		}
		
		this.desc = description.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Result execute() {
		if(replaceCommand != null){
			replaceCommand.execute();
			if(replaceCommand instanceof CiteEnterpriseQuotaCommand)
				costItem = ((CiteEnterpriseQuotaCommand)replaceCommand).getCostItem();
			else if(replaceCommand instanceof ReplaceListingQuotaCommand){
				costItem = ((ReplaceListingQuotaCommand)replaceCommand).getCostItem();
				//若先前已插入过企业定额，则撤销其删除命令以重新插入
				if(deleteAddCommand != null){
					deleteAddCommand.undo();
				}else{
					//将企业定额作为该清单的子定额插入
					List<CostItem> items = EnterpriseQuotaInsertAndReplaceUtil.addEnterpriseQuotas(costItem, replaceItem);
					//加入撤销命令分支
					if(!CollectionUtil.isEmpty(items)){
						deleteAddCommand = new CostItemDeleteCommand(CollectionUtil.castUp(items,BaseItem.class));
					}
				}
			}
		}
		//删除清单下已有的定额
		if(deleteCommand != null){
			deleteCommand.execute();
		}
		
		// Rebuilt on every execute, because costItem is only known once the child command has run.
		buildDescription(costItem);
		
		return Result.ok();
	}

	@Override
	public String getDescription() {
		return desc;
	}
	
	@Override
	public Result undo() {
		//恢复清单下原有的定额
		if(deleteCommand != null){
			deleteCommand.undo();
		}
		if(replaceCommand != null){
			replaceCommand.undo();
			if(replaceCommand instanceof ReplaceListingQuotaCommand && deleteAddCommand != null){
				deleteAddCommand.execute();
			}
		}
		return Result.ok();
	}
	
	/**
	 * Null until execute has run.
	 */
	public CostItem getCostItem() {
		return costItem;
	}
	
	/**
	 * 设置替换命令的sysUnit
	 */
	public void setSysUnit(String sysUnit) {
		// Forwards the unit to whichever of the two child command types was built.
		if(replaceCommand != null){
			if(replaceCommand instanceof ReplaceListingQuotaCommand){
				((ReplaceListingQuotaCommand)replaceCommand).setSysUnit(sysUnit);
			}else if(replaceCommand instanceof CiteEnterpriseQuotaCommand){
				((CiteEnterpriseQuotaCommand)replaceCommand).setSysUnit(sysUnit);
			}
		}
		
	}


}
