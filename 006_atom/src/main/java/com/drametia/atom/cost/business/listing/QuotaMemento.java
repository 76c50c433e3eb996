/*
 * Captures a quota's name and its Content children as ContentMemento snapshots so the quota can be
 * rebuilt later. The constructors build the snapshot. restoreMemenoto clears the quota and creates
 * one Content per snapshot, resolving each material from the owning project's material list. clone
 * and getMemMateCodeList return copies whose ContentMemento elements are cloned. modifyName is set
 * only through its setter.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;

import java.util.ArrayList;
import java.util.List;

public class QuotaMemento implements Cloneable {

	private String name;
	private String modifyName;
	private List<ContentMemento> contentMementoList = new ArrayList<ContentMemento>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public List<ContentMemento> getContentMementoList() {
		return contentMementoList;
	}

	public void setContentMementoList(List<ContentMemento> contentMementoList) {
		this.contentMementoList = contentMementoList;
	}

	/**
	 * Snapshots keep the quota's child order, which restore reproduces; a null child list gives an
	 * empty snapshot.
	 */
	public QuotaMemento(Quota quota) {
		this.name = quota.getName();
		List<BaseItem> items = quota.getChildren();
		if (items == null)
			return;

		for (final BaseItem item : items) {
			if (item instanceof Content){
				if(ReverseCLFUtil.isReverseMate(item)){//反取的逆向物资不做处理
						continue;
					}
				ContentMemento cm = new ContentMemento((Content) item);
				contentMementoList.add(cm);
			}
		}
	}

	public QuotaMemento(String name, List<BaseItem> items) {
		this.name = name;

		if (items == null)
			return;
	
			// 逆向物资也一并保留
			for (final BaseItem item : items) {
				if (item instanceof Content) {
					ContentMemento cm = new ContentMemento((Content) item);
					contentMementoList.add(cm);
				}
			}
	}

	/**
	 * The name is set and the children are cleared before the root check, so a quota not under a
	 * Project ends up with no contents. Each Content is added to the quota before its material is
	 * set.
	 */
	public void restoreMemenoto(Quota quota) {
		quota.setName(this.getName());
		quota.clear();
		List<ContentMemento> cmList = this.getContentMementoList();
		if (cmList != null) {
			IBaseItem root = quota.getRoot();
			if(!(root instanceof Project)){
				return ;
			}
			Project project =(Project)root;
			MaterialList mlist = project.getMaterialList();
			for (ContentMemento cm : cmList) {
				Content content = new Content();
				quota.add(content);
				String mateCode = cm.getCode();
				String subCode = cm.getSubCode();
				Material material = null;
				// A material is first looked up by code and sub-code. If that fails or no sub-code
				// was kept, getMaterial is called with the saved type and the owning unit project,
				// if there is one. A material that MaterialUtil.isGJMaterial accepts then has its
				// market price recalculated.
				if (subCode != null)
					material = mlist.searchMaterial(
							mateCode, subCode);

				if(material == null){
					//必取反取的材料为空的情况处理
					BaseItem unitProject = quota.getOwnerItemByClass(UnitProject.class);
					if(unitProject!= null){
						material = mlist.getMaterial(mateCode, cm.getRcjType(), (UnitProject) unitProject);
					}else{
						material = mlist.getMaterial(mateCode, cm.getRcjType(), null);
					}
					if(MaterialUtil.isGJMaterial(material)){
						material.calcMarketPrice();
					}
				}

				content.setCalcPercent(cm.isCalcPercent());
				content.setMaterial(material);
				content.setQtyExpr(cm.getQtyExp(), true);
			}
		}
	}
	@Override
	public QuotaMemento clone() throws CloneNotSupportedException {
		// super.clone shares the list, so it is replaced with a new list of cloned elements; a
		// null list stays null.
		QuotaMemento quotaMem = (QuotaMemento) super.clone();
		
		if(contentMementoList != null ){
			quotaMem.contentMementoList = new ArrayList<ContentMemento>();
		if(!contentMementoList.isEmpty()){
			for(ContentMemento mem : contentMementoList){
				quotaMem.contentMementoList.add(mem.clone());
			}
			
		}
		}
		return quotaMem;
		}

	
	//复制备忘录中的所有材料项
	public List<ContentMemento>  getMemMateCodeList(){
		// Each element is cloned; a failed clone is printed and left out, so the result can be
		// shorter than the snapshot list.
		List<ContentMemento> result = new ArrayList<ContentMemento>();
			for(ContentMemento cmt : this.contentMementoList){
				ContentMemento copyCmt = null;
				try {
					copyCmt = cmt.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				if(copyCmt!=null){//clone失败时为空
					result.add(copyCmt);
				}
			}
		return result;
		
	}
	
	//按材料代码查找备忘录中的材料项
	public ContentMemento  getContentMemento(String mateCode){
		// Returns only the first snapshot whose code equals mateCode, or null when none does.
		ContentMemento result = null;
		if(this.contentMementoList.size() ==0){
			return result;
		}
		for(ContentMemento cmt : this.contentMementoList){
				
			 if(cmt.getCode().equals(mateCode)){
				 result = cmt;
				 break;
			 }
			 
		}
		return result;
		
	}
	public String getModifyName() {
		return modifyName;
	}
	public void setModifyName(String modifyName) {
		this.modifyName = modifyName;
	}

}
