/*
 * Edits the composition of a component material on a clone and applies it to the original only on
 * OK. The constructor clones the material into its own MaterialList, right after the original,
 * with copies of its component quotas and their contents. The list and detail composites work on
 * that clone; the change history and the list of added materials are given to the detail pane and
 * read back here on cancel. OK applies the clone and then nulls cloneMate, and close() always
 * calls clearTempMate, which only undoes anything while cloneMate is still set, that is on cancel.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.quotaconv.ReplaceGJContentCommand;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 构件组成
 */
public class GjContentsDialog extends CommonDialog {

	private GJQuotaListComposite gjQuotaListComposite;
	
	private GJQuotaDetailComposite gjQuotaDetailComposite;
	
	/**
	 * Set to null after OK is applied; that is how close() knows to skip the rollback.
	 */
	private Material cloneMate;
	
	private Material oriMate;
	
	private CostItem applyItem;
	
	/**
	 * For each material, a list of (key, old value) pairs with the keys "mc", "gg", "dw", "jg" and
	 * "rcj"; resumeMateOriginalValue writes them back.
	 */
	private Map<Material, Tuples<String, String>> mateModifyHistory = new HashMap<>();
	
	/**
	 * Materials created while the dialog is open; on cancel they are removed from the material
	 * list.
	 */
	private List<Material> addMates = new ArrayList<>();
	
	/**
	 * Set only by cloneMaterialWithChildren; it stays null if the original is not owned by a
	 * MaterialList.
	 */
	private MaterialList mateList;
	
	public GjContentsDialog(Shell parentShell,Material gjMaterial,CostItem applyItem) {
		super(parentShell);
		oriMate = gjMaterial;
		// The clone exists in the material list from construction on, so a dialog that is built
		// but never closed leaves it behind.
		cloneMate = cloneMaterialWithChildren(oriMate);
		this.applyItem = applyItem;
	}
	
	@Override
	protected void okPressed() {
		
		String message = "确认修改构件组成?";
		
		if(!DialogAssistant.openConfirm(message)) {
			return;
		}
		// Both branches recalculate the market price, clear each quota's cost tab and notify
		// downward; they differ only in how the clone is applied to the original.
		if(applyItem instanceof Quota) {
			cloneMate.calcMarketPrice();
			List<BaseItem> quotaChildren = cloneMate.getQuotaChildren();
			if(!CollectionUtil.isEmpty(quotaChildren)) {
				for(BaseItem baseItem : quotaChildren) {
					ComponentQuota quota = (ComponentQuota)baseItem;
					quota.setCostTab(null);
					quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
				}
			}
			
			// A Quota apply item goes through ReplaceGJContentCommand and is run with execute.
			ICommand command = new ReplaceGJContentCommand((Quota)applyItem,cloneMate,oriMate);
			execute(command);
			// Without this, close() would roll back and delete the clone that was just applied.
			this.cloneMate = null;
		}else{
			cloneMate.calcMarketPrice();
			List<BaseItem> quotaChildren = cloneMate.getQuotaChildren();
			if(!CollectionUtil.isEmpty(quotaChildren)) {
				for(BaseItem baseItem : quotaChildren) {
					ComponentQuota quota = (ComponentQuota)baseItem;
					quota.setCostTab(null);
					quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
				}
			}
			ModifyContentHandler handler = new ModifyContentHandler();
			handler.getMateHandler().modifyGJMate(oriMate, cloneMate);
			this.cloneMate = null; //清除引用
		}
		
		super.okPressed();
	}
	
	@Override
	public boolean close() {
		
		// Runs on every close, including after OK, so the rollback is guarded by the null check on
		// cloneMate.
		clearTempMate();
		
		return super.close();
	}
	/**
	 * （1）删除复合对话框新增的材料（包括自带消耗材料）
	 * （2）恢复复合对话框修改了的材料价格
	 */
	private void clearTempMate() {
		if(this.cloneMate != null) {
			// The clone's quota children are removed before the clone itself is deleted from the
			// list.
			List<BaseItem> quotaChildren = cloneMate.getQuotaChildren();
			
			if(!CollectionUtil.isEmpty(quotaChildren)) {
				for(BaseItem item : quotaChildren) {
					cloneMate.delete(item);
				}
			}
			//复原MC、GG、DW、JG、RCJ的变动
			resumeMateOriginalValue();
			//删除构件材料
			mateList.delete(cloneMate);
			//	 删除材料（包含GJ子节点）
			List<Material> bcpUserMates = new ArrayList<>();
			// The materials behind each added material's Content children are collected before
			// that material is deleted, so they can be checked afterwards.
			for(Material mate : addMates) {
				if(mate.hasChildren()) {
					for(BaseItem baseItem : mate.getChildren()) {
						Content c = (Content)baseItem;
						Material material = c.getMaterial();
						if(material != null) {
							bcpUserMates.add(material);
						}
						
					}
				}
				mateList.delete(mate);
			}
			
			//删除工程中未被使用的材料
			for(Material material : bcpUserMates) {
				List<IMessage> observerList = material.getObserverList();
				// A collected material is deleted when nothing observes it, or when no observer is
				// a CostItem rooted in a Project. For example, with two observers, one of them
				// such a CostItem, the count is 1 and the material is kept.
				if(CollectionUtil.isEmpty(observerList)) {
					mateList.delete(material);
				}else {
					int prjObsCnt = 0;
					for(IMessage iMessage : observerList) {
						if( iMessage instanceof CostItem
								&& ((CostItem)iMessage).getRoot() instanceof Project ) {
							prjObsCnt ++;
						}
					}
					if(prjObsCnt == 0) {
						mateList.delete(material);
					}
				}
			}
		}
	}

	private void resumeMateOriginalValue() {
		if(mateModifyHistory.isEmpty()) {
			return ;
		}
		
		Set<Map.Entry<Material, Tuples<String, String>>> entrySet = mateModifyHistory.entrySet();
		for(Map.Entry<Material, Tuples<String, String>> entry : entrySet) {
			Material material = entry.getKey();
			Tuples<String, String> modifyProps = entry.getValue();
			for(Iterator<?> iterator = modifyProps.iterator(); iterator.hasNext();) {
				@SuppressWarnings("unchecked")
				Tuple<String, String> tuple = (Tuple<String, String>)iterator.next();
				// "jg" is read with Double.valueOf, so its stored value must be a numeric string;
				// unknown keys are ignored.
				if("mc".equals(tuple.left())) {
					material.setName(tuple.right());
				}else if("gg".equals(tuple.left())) {
					material.setMspec(tuple.right());
				}else if("dw".equals(tuple.left())) {
					material.setCalcUnit(tuple.right());
				}else if("jg".equals(tuple.left())) {
					material.setMarketPrice(Double.valueOf(tuple.right()));
				}else if("rcj".equals(tuple.left())) {
					material.setRCJType(tuple.right());
				}
			}
		}
	}
	
	/**
	 * 克隆材料，并且深拷贝材料构件定额子项
	 */
	public Material cloneMaterialWithChildren(Material orgMate) {
		// For a material not owned by a MaterialList the clone is null and mateList stays unset.
		if(!(orgMate.getOwner() instanceof MaterialList))
			return null;
		mateList = (MaterialList)orgMate.getOwner();
		// The material is copied without children; quotas and contents are then copied field by
		// field below.
		Material newMate = mateList.cloneMaterialNoChildren(orgMate);
		
		//深克隆构件定额子项
		if(orgMate.hasChildren()) {
			for(BaseItem bItem : orgMate.getQuotaChildren()) {
				ComponentQuota orgQuota = (ComponentQuota)bItem;
				ComponentQuota newQuota = new ComponentQuota();
				newQuota.setCalcType(orgQuota.getCalcType());
				newQuota.setCalcUnit(orgQuota.getCalcUnit());
				newQuota.setCanSetCalcType(orgQuota.isCanSetCalcType());
				newQuota.setCode(orgQuota.getCode());
				newQuota.setCostTab(orgQuota.getCostTab());
				newQuota.setDispCode(orgQuota.getDispCode());
				newQuota.setName(orgQuota.getName());
				newQuota.setOwner(orgQuota.getOwner());
				newQuota.setPrice(orgQuota.getPrice());
				//数量计算
				newQuota.setQtyExp(orgQuota.getQtyExprStr());
				newQuota.setTotal(orgQuota.getTotal());
				newMate.add(newQuota);
				
				if(!orgQuota.hasChildren()) continue;
				//构件定额消耗定额（关联消耗材料）
				for(BaseItem cItem : orgQuota.getChildren()) {
					Content orgCont = (Content)cItem;
					Content newCont = new Content();
					// Each content is added to its quota before its fields are set, and it refers
					// to the same Material object as the original content.
					newQuota.add(newCont);
					newCont.setMaterial(orgCont.getMaterial());
					newCont.setQtyExpr(orgCont.getCalcQtyExp());
					newCont.setTotal(orgCont.getTotal());
				}
			}
			
			//计算构件材料市场价
			newMate.calcMarketPrice();
		}
		
		//排在被克隆材料之后
		newMate.setSortIndex(orgMate.getSortIndex()+1);
		//重新排序被克隆材料之后的材料
		mateList.reSetMateSortIndexAfterInsertAMate(orgMate.getSortIndex(), newMate);
		return newMate;
	}
	

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite)super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		HSimpleSashForm sashForm = new HSimpleSashForm(cmpContainer, SWT.DOWN | SWT.VERTICAL);
		createGJQuotaPart(sashForm);
		//创建父节点为材料的构件定额的详情界面
		createGJQuotaDetail(sashForm);
		// The detail pane must be wired before setInput, because setInput fires a selection that
		// calls updateQuota on it.
		gjQuotaListComposite.setDetailComposite(this.gjQuotaDetailComposite);
		
		// Edits in the detail pane refresh the quota grid through its performRefresh.
		gjQuotaDetailComposite.addRefreshControl(gjQuotaListComposite);
		//需要先new详情再给setInput
		gjQuotaListComposite.setInput(applyItem,cloneMate);
		// Gives the quota grid 55 parts and the detail pane 45.
		sashForm.setWeights(new int[] {55,45});
		return cmpContainer;
	}
	
	private void createGJQuotaDetail(Composite parent) {
		gjQuotaDetailComposite = new GJQuotaDetailComposite(parent,applyItem,mateModifyHistory,addMates);
		gjQuotaDetailComposite.setOriginalGJMate(this.oriMate);
	}

	private void createGJQuotaPart(Composite parent) {
		gjQuotaListComposite =  new GJQuotaListComposite(parent);
	}
	@Override
	protected Point getInitialSize() {
		return new Point(900, 800);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("构件组成");
	}
	
}
