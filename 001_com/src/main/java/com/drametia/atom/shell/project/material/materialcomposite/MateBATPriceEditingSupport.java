/*
 * Edits the bTMarketPrice and aTMarketPrice cells of the material grid. A typed value is turned
 * into a market price by multiplying or dividing by 1 + zzs/100. The change goes through
 * ModifyMaterialHandler across the apply range the user chooses, and then the project is
 * recalculated. setValue validates the input and setRCJValue converts it. setRCJMarketPrice picks
 * the GJ or non-GJ write path and stores the edited column's own value. afterSetValue
 * recalculates, refreshes the grid and puts the focus cell and scroll position back.
 * MaterialComposite provides the shell, cost item, filter, range prompt and refresh.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.material.MaterialConfig;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Point;

public class MateBATPriceEditingSupport extends DefaultEditingSupport implements IMateEditingSupport{

	private MaterialComposite mateComposite;
	private ModifyMaterialHandler mateHandler;
	/**
	 * Switched by setCanEdit. When false it blocks editing on top of the other canEdit rules.
	 */
	private boolean canEdit = true;
	
	public MateBATPriceEditingSupport(GridTreeViewer gridTreeViewer,String fieldName, Map<Class<?>, AbstractDataViewer> mapDataViewers,MaterialComposite mateComposite) {
		super(gridTreeViewer, fieldName, mapDataViewers);
		this.mateComposite = mateComposite;
		this.mateHandler = new ModifyMaterialHandler();
	}
	
	
	@Override
	public void setValue(Object element, Object value) {
		// Only the two price columns are handled here. Quota RGF materials are never changed
		// through this path.
		if(!"bTMarketPrice".equals(this.getFieldName()) 
				&& !"aTMarketPrice".equals(this.getFieldName())) return;
		if(element instanceof Material){
			if(((Material) element).isQuotaRGFMaterial()) return;
			
			this.setRCJValue(element, value);
		}
		else if(element instanceof Content){
			this.setContentValue(element, value);
		}
	}
	
	
	private void setContentValue(Object element, Object value){
		Material mate  = ((Content)element).getMaterial();
		if(mate == null) return;
		if(mate.isQuotaRGFMaterial()) return;
		
		Project project = getProject(mate);
		if(project == null) return;
		
	}
	
	
	private void setRCJValue(Object element, Object value){
		Material mate = (Material) element;
		Project project = getProject(mate);
		if(project == null) return;
		
		if(!project.is16Or17CostQuota()) return;
		
		// Each check returns early and leaves the material alone. The value must pass the
		// handler's expression check, differ from the stored price, and pass validatePrice, in
		// that order.
		if(!this.mateHandler.isExpok((String)value)) return;
		
		if(!this.checkValue(mate, (String)value)) return; 
		
		if(!this.mateHandler.validatePrice(mate, this.mateComposite.getShell())) return;
			
		value = this.mateHandler.setPriceValue(value);
		
		// For 17JYJS quotas, an edited bT price is multiplied up into the market price and also
		// kept as the bT value. An edited aT price becomes the market price unchanged. Other
		// quotas do the reverse: an aT edit is divided down and kept, and a bT edit is used as the
		// market price directly.
		if(project.is17JYJSCostQuota()){
			String marketPrice = (String)value;
			String btPrice = null;
			if("bTMarketPrice".equals(this.getFieldName())){
				marketPrice = this.getMarketPriceByB((String)value,mate.getZzsRate());
				btPrice = (String) value;
			}
			this.setRCJMarketPrice(project, mate, marketPrice,btPrice,false);
		}
		else{
			String marketPrice = (String)value;
			String atPrice = null;
			if("aTMarketPrice".equals(this.getFieldName())){
				marketPrice = this.getMarketPrice((String)value,mate.getZzsRate());
				atPrice = (String) value;
			}
			this.setRCJMarketPrice(project, mate, marketPrice,atPrice,true);
		}
	}
	
	
	
	private boolean checkValue(Material mate,String value){
		// Returns true only when the text parses and differs from the stored price for the edited
		// column. For example, a stored 12.5 and typed "12.5" give false, so nothing is written.
		// Text that does not parse also gives false.
		double price = 0;
		if("aTMarketPrice".equals(this.getFieldName())){
			price = mate.getaTMarketPrice();
		}
		else if("bTMarketPrice".equals(this.getFieldName())){
			price = mate.getbTMarketPrice();
		}
		
		try {
			Double tPrice = Double.valueOf(value);
			return Double.compare(price, tPrice) != 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	private void setRCJMarketPrice(Project project,Material mate,String marketPrice,String price,boolean isAtPrice){
		String prop = this.mateHandler.getProp("marketPrice");
		Material modifyMate = mate;
		// The top row and the edited row's index are captured before the change, because the
		// refresh afterwards can reorder rows. refreshNSel uses them to keep the row at the same
		// place on screen. currentIndex stays -1 when the row is not found.
		int topIndex = this.grid.getTopIndex();
		int currentIndex  = -1;
		GridItem findItem = GridUtil.findItem(this.grid, mate);
		if(findItem!=null){
			currentIndex = this.grid.indexOf(findItem);
		}
		
		if(MaterialUtil.isGJMaterial(mate)){
			modifyMate = setGJMateProp(marketPrice, mate, prop);
		} 
		else{
			modifyMate = setUnGJMateProp(marketPrice, mate, prop);
		}
		
		// The edited column's own value is written onto the material the handler returned, which
		// need not be the original object. When price is null only the market price changes.
		if(!StringUtil.isStringEmptyOrNull(price)){
			if(isAtPrice){
				modifyMate.setaTMarketPrice(Double.valueOf(price));
			}else{
				modifyMate.setbTMarketPrice(Double.valueOf(price));
			}
		}
		
		this.afterSetValue(modifyMate,topIndex,currentIndex,project);
	}
	
	private Material setUnGJMateProp(String marketPrice,Material mate,String prop){
		Material modifyMate = mate;
		
		boolean autoBCCode = CostItemUtil.isAutoBCMateCode();
		// Both branches ask for an apply range first. If the user cancels, the material comes back
		// unchanged, but the caller still writes the edited price and recalculates.
		if(autoBCCode && this.mateHandler.needsChangeCode(mate,"marketPrice")){
			ApplyRange applyRange = this.mateComposite.getApplyRange("请选择应用范围");
			if(applyRange == null) return modifyMate;

			modifyMate = this.mateHandler.modifyRangeSysMateProp(mate,prop, String.valueOf(marketPrice),
					this.mateComposite.getCostItem(),applyRange);
		}
		else{
			ApplyRange range = this.mateComposite.getApplyRange("请选择应用范围");
			if(range == null) return modifyMate;
			
			// Narrowing the range is done in order. A non-system-custom material with at most one
			// observer is limited to the project. Under the GJ_CONTAINS filter the range becomes
			// COMPONENT, and because this check comes second it wins.
			if(!MaterialUtil.isSysCustomMate(mate) && mate.getObserverList().size()<=1){
				range = ApplyRange.PROJECT;
			}
			
			if(this.mateComposite.getFilter() == MaterialFilterType.GJ_CONTAINS){
				range =  ApplyRange.COMPONENT;
			}
			MaterialConfig config = new MaterialConfig();
			config.setCostItem(this.mateComposite.getCostItem());
			config.setProp(prop);
			config.setMate(mate);
			config.setRange(range);
			config.setValue(marketPrice);
			config.setApplyToBCP(true);
			
			modifyMate = this.mateHandler.modifyRangeMateProp(config);
			// Quota adjustments are run again unless the range is an upper-unit project and the
			// change is a provincial price edit on a material that is not a ProjectMate.
			if(!this.mateHandler.isUpUnitPrj(range) || 
					(!this.mateHandler.isModifyPriceProv(prop) || modifyMate.getMateSrc() == MateSource.ProjectMate)){
				this.mateHandler.reRunQuotaAdjusts(CollectionUtil.createList(mate),
						this.mateHandler.getProp("marketPrice"),this.mateComposite.getCostItem());
			}
			
		}
		
		return modifyMate;
	}
	
	private Material setGJMateProp(String marketPrice,Material mate,String prop){
		Material modifyMate = mate;
		
		// GJ materials are always written at project range, with no prompt shown to the user.
		MaterialConfig config = new MaterialConfig();
		config.setCostItem(this.mateComposite.getCostItem());
		config.setProp(prop);
		config.setMate(mate);
		config.setRange(ApplyRange.PROJECT);
		config.setValue(marketPrice);
		config.setApplyToBCP(true);
		
		modifyMate = this.mateHandler.modifyRangeProjectMate(config, false);
		
		return modifyMate;
	}

	
	private void afterSetValue(Material modifyMate,int topIndex,int currentIndex,Project project)
	{
		// GJ material prices are recalculated before project.calc, so the project totals pick up
		// the new prices.
		project.getMaterialList().recalcGJMatePrice();
		project.calc();
		if(this.mateComposite != null && this.gridTreeViewer!=null){
			this.grid.forceFocus();
			this.refreshNSel(modifyMate,topIndex,currentIndex);
		}
	}
	
	private void refreshNSel(Material modifyMate,int topIndex,int initIndex){
		// The focus column is read before gridRefresh because the refresh can reset it. The edited
		// material is then found again by identity, since its row may have moved.
		GridColumn focusColumn = this.grid.getFocusColumn();
		this.mateComposite.gridRefresh();
		GridItem findItem = GridUtil.findItem(this.grid, modifyMate);
		if(findItem == null || focusColumn == null){
			return;
		}
		if(focusColumn.isVisible()){
			this.grid.setFocusColumn(focusColumn);
			this.grid.setFocusItem(findItem);
			this.grid.showItem(findItem);
			Point focusCell = this.grid.getFocusCell();
			if(focusCell!=null){
				this.grid.selectCell(focusCell);
			}
			int currentIndex = this.grid.indexOf(findItem);
			// This keeps the row the same number of lines below the top as before. For example,
			// topIndex 5 and initIndex 10 with the row now at 14 give dif 4 and a top index of 9.
			// With the row now at 8, dif is 5 and the top index becomes 3. If the row would not
			// fit above, the top is left as the refresh set it.
			if(currentIndex > initIndex){
				int dif = currentIndex - initIndex;
				this.grid.setTopIndex(topIndex+dif);
			}
			else{
				int dif = initIndex - topIndex;
				if(currentIndex > dif){
					this.grid.setTopIndex(currentIndex - dif);
				}
			}
		}
	}
	
	
	private String getMarketPrice(String value,double zzs){
		Double dValue = Double.valueOf(value);
		if(dValue == null){
			return "0";
		} 
		
		// For example, "113" with zzs 13 gives fsRate 1.13, and 113/1.13 = 100 before rounding and
		// formatting. A zzs of -100 makes fsRate zero, and the typed text is returned unchanged.
		double fsRate = 1+ zzs / 100.00;
		if(NumberUtil.doubleIsZero(fsRate)){
			return value;
		}
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(dValue/fsRate, -5));
	}
	
	private String getMarketPriceByB(String value,double zzs){
		Double dValue = Double.valueOf(value);
		if(dValue == null){
			return "0";
		} 
		
		// The reverse of getMarketPrice: "100" with zzs 13 becomes 100 × 1.13 = 113 before
		// rounding and formatting.
		double fsRate = 1+ zzs / 100.00;
		return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(dValue*fsRate, -5));
	}
	
	
	
	/**
	 * A material counts as part of a project only when its root item is a Project. Otherwise every
	 * edit path stops.
	 */
	private Project getProject(Material mate){
		IBaseItem root = mate.getRoot();
		if(root instanceof Project){
			return (Project)root;
		}
		return null;
	}

	
	@Override
	public boolean canEdit(Object element) {
		// A cell is editable only when all of these hold: the material has a Project root, the
		// project uses a 16 or 17 cost quota, the material is not a "J" type with children, the
		// parent class allows the edit, the canEdit flag is set, and the material is unlocked.
		Material mate = (Material) element;
		Project project = this.getProject(mate);
		if(project==null){
			return false;
		}
		if(!project.is16Or17CostQuota()){
			return false;
		}
		if("J".equals(mate.getRCJType()) && mate.hasChildren()){
			return false;
		}
		
		return super.canEdit(element) && canEdit && !((Material)element).isLocked();
	}


	@Override
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	
	
}
