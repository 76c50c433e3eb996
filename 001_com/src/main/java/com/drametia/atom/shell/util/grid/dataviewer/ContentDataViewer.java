/*
 * Maps the columns of a grid of Content rows, each tied to a Material, to reads and edits of that
 * content and its material. getFieldValue picks the value by field name and falls back to the base
 * EasyDataViewer. setFieldValue passes the edit through a fixed chain of gates (no material,
 * reverse material, handler check, read-only material) before dispatching by field. Price,
 * quantity and type edits write straight to the model and recalculate the whole Project.
 * Coefficient, percent, waste and ERP edits go through ModifyContentHandler commands, and when a
 * command reports a change and an observer list is set, the observers are updated.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.speclisting.observable.QuotaConvertObserverList;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class ContentDataViewer extends EasyDataViewer {
	
	/**
	 * Stays null until setObserverList is called, and every notification below checks for null
	 * first.
	 */
	private QuotaConvertObserverList observerList;
	/**
	 * Gives the commands used by the coef, calcPercent, notCalcJGWaste and ERP edits.
	 */
	private ModifyContentHandler handler = new ModifyContentHandler();
	/**
	 * Used only to check an incoming value before any field is written.
	 */
	private ModifyMaterialHandler modifyMateHandler = new ModifyMaterialHandler();

	@Override
    public Object getFieldValue(Object obj, String fieldName) {
	    // obj must be a Content; any other row type fails this cast.
	    Content content = (Content) obj;
	    Material mate = content.getMaterial();
	    // A content without a material shows null in every column, including those the base class
	    // would otherwise supply.
	    if(mate == null) return null;
	    if ("dispCode".equalsIgnoreCase( fieldName)) {
			return content.getDispCode();
		}else if ("name".equalsIgnoreCase( fieldName)) {
			// A non-empty material name shows the material's tag name; otherwise the content's own
			// name is shown.
			if (!StringUtil.isStringEmptyOrNull(mate.getName())) {
			    return mate.getTagName();
			} else {
			    return content.getName();
			}
		}else if("namespec".equalsIgnoreCase(fieldName)) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(content.getName());
		    sb.append(" ");
		    // A null spec prints as empty, so a name "Pipe" with no spec becomes "Pipe " with a
		    // trailing space.
		    sb.append(mate.getMspec() == null ? "":mate.getMspec());
		    return sb.toString();
		}else if ("mspec".equalsIgnoreCase( fieldName)) {
			return mate.getMspec();
		}else if ("calcUnit".equalsIgnoreCase( fieldName)) {
			return mate.getCalcUnit();
		}else if ("marketPrice".equalsIgnoreCase( fieldName)) {
		    // For a material where isRGFMaterial is true, the material's price string replaces the
		    // content's market price.
		    if(isRGFMaterial(mate,fieldName)){
		    	return mate.getQuotaRGFMatePriceStr();
		    }
			return content.getMarketPrice();
		}else if("qty".equalsIgnoreCase(fieldName)) {
		    // The qty column shows the quantity expression text, while allQty shows the computed
		    // total.
		    return content.getCalcQtyExp();
		}else if("fallEffectExpr".equalsIgnoreCase(fieldName)) {
			return content.getFallEffectExpr();
		}else if("allQty".equalsIgnoreCase(fieldName)) {
		    return content.getCalcAllQty();
		}else if("mateProvName".equalsIgnoreCase(fieldName)) {
		    return mate.getMateProvName();
		}else if("RCJType".equalsIgnoreCase(fieldName)) {
		    return MaterialTypeUtil.getTypeText(mate.getRCJType());
		}else if("priceSource".equalsIgnoreCase(fieldName)){
		    return mate.getPriceSource();
		}else if("jgWasteRate".equalsIgnoreCase(fieldName)){
		    return content.getJgWasteRate();
		}else if("notCalcJGWaste".equalsIgnoreCase(fieldName)){
			return content.isNotCalcJGWaste();
		}else if (StringUtil.sameStrIgnoreCase("material.monPrice", fieldName)){
			return MaterialDataViewerEx.getMateMonPrice(mate);
		}else if("rgCoef".equalsIgnoreCase(fieldName)){
			return content.getRgCoef();
		}else if("erpCode".equalsIgnoreCase(fieldName)){
			return StringUtil.getStringWhetherNull(mate.getErpCode());
		}else if("erpRemark".equalsIgnoreCase(fieldName)){
			return StringUtil.getStringWhetherNull(mate.getErpRemark());
		}else if("marketPriceInfo".equalsIgnoreCase(fieldName)){
			return StringUtil.getStringWhetherNull(mate.getMarketPriceInfo());
		}
	    return super.getFieldValue(obj, fieldName);
	}
	
	
	/**
	 * 
	 * 功能描述：是否是定额人工费材料(定额人工费材料为特殊材料)
	 * @param mate
	 * @return
	 */
	public boolean isQuotaRGFMaterial(Material mate){
		// True only for code "000100400" whose market price equals 1 under NumberUtil.sameDouble;
		// setFieldValue and getFieldValue use isRGFMaterial instead.
		if(StringUtil.sameStr("000100400", mate.getCode()) && NumberUtil.sameDouble(mate.getMarketPrice(), 1)) {
			return true;
		}
		return false;
	}
	
	@Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
	    Content content = (Content) obj;
	    Material mate = content.getMaterial();
	    if(mate == null) return RefreshType.NONE;
	    // A reverse material is never edited here, but the whole table is still redrawn.
	    if(ReverseCLFUtil.isReverseMate(mate)) return RefreshType.TABLE; //反向材料	    
	    // The check runs before any field-specific branch, so a rejected value changes nothing.
	    if(!modifyMateHandler.checkValue(obj, element, fieldName)) return RefreshType.NONE;//验证
	    // The answer depends only on the material, so such a material is read-only in every
	    // column.
	    boolean isRead = isRGFMaterial(mate,fieldName);
	    if(isRead) return RefreshType.NONE;//定额人工费材料只读
	    // dispCode is not written; the edit is dropped but the table is redrawn.
	    if("dispCode".equalsIgnoreCase(fieldName)){
	        return RefreshType.TABLE;
	    }else if("name".equalsIgnoreCase(fieldName)){
	        content.setName(String.valueOf(element));
	        return RefreshType.TABLE;
	    }else if("mspec".equalsIgnoreCase(fieldName)){
	        mate.setMspec(String.valueOf(element));
	        return RefreshType.TABLE;
	    }else if("calcUnit".equalsIgnoreCase(fieldName)){
	        mate.setCalcUnit(String.valueOf(element));
	        return RefreshType.TABLE;
	    }else if("marketPrice".equalsIgnoreCase(fieldName)){
		    // Empty input keeps the old price.
		    if(element == null || "".equals(String.valueOf(element))) return RefreshType.NONE;
		    // A type "J" material that has children keeps its price unchanged here.
		    if("J".equals(mate.getRCJType()) && mate.hasChildren()) return RefreshType.NONE;//类型为J且有下级时，不让修改市场价
		    try {
                // Text that does not parse as a number, such as "12a", is caught and leaves the
                // price as it was.
                mate.setMarketPrice(Double.valueOf(String.valueOf(element)));
            } catch (Exception e) {
               return RefreshType.NONE;
            }
		    // The whole project is recalculated so that values depending on this price follow; the
		    // content's root is cast to Project.
		    Project project = (Project)content.getRoot();
		    project.calc();
	        return RefreshType.TABLE;
	    }else if("qty".equalsIgnoreCase(fieldName)){
	    	if(element == null || "".equals(String.valueOf(element))) return RefreshType.NONE;
	    	// A Double equal to the computed quantity is ignored; otherwise it is rounded to 6
	    	// decimals and stored as the expression, so 1.23456789 becomes 1.234568.
	    	if(element instanceof Double) {
	    		if((double)element == content.getCalcQty()) return RefreshType.NONE;
	    		content.setQtyExpr(FormatUtil.roundDecimal((Double)element, 6));
	    	}else if(element instanceof String){
	    	    String input = (String)element;
	    	    // Text equal to the current expression is ignored, and text failing
	    	    // ExpressionInputUtil.isExpok is rejected before it is stored.
	    	    if(input.equals(content.getCalcQtyExp())) return RefreshType.NONE;
	    		if(!ExpressionInputUtil.isExpok(input)) return RefreshType.NONE;//表达式校验
		        content.setQtyExpr(input);
	    	}else {
	    		return RefreshType.NONE;
	    	}
		    Project project = (Project)content.getRoot();
		    project.calc();
	        return RefreshType.TABLE;
	    }else if("RCJType".equalsIgnoreCase(fieldName)){
	        // The cell holds the type text, so it is turned back into a type code through
	        // MaterialTypeUtil before the project is recalculated.
	        mate.setRCJType(MaterialTypeUtil.getRCJType(String.valueOf(element)));
	        Project project = (Project)content.getRoot();
		    project.calc();
	        return RefreshType.TABLE;
	    }else if("calcPercent".equalsIgnoreCase(fieldName)){
	        // Observers are notified only when the handler reports a change.
	        if(doCalcPercent(content,element) && observerList != null) {
				observerList.updateObservers();
			}	        
	        return RefreshType.TABLE;
	    }else if("coef".equalsIgnoreCase(fieldName)){
	        if(setCoef(content,element) && observerList != null) {
	            observerList.updateObservers();
			}
	        // A coefficient edit returns NONE even when applied; only the observers are told of
	        // it.
	        return RefreshType.NONE;
	    }else if("notCalcJGWaste".equalsIgnoreCase(fieldName)){
		    if(setNotCalcJGWaste(content,element) && observerList != null) {
                observerList.updateObservers();
			}
	        return RefreshType.TABLE;
	    }else if("erpCode".equalsIgnoreCase(fieldName)){
	    	// The three ERP columns share setErpValue, so the table is redrawn only when the value
	    	// actually changed.
	    	String value = StringUtil.getStringWetherNull(element);
	    	if(setErpValue(mate,fieldName,value)) {
	    		return RefreshType.TABLE;
	    	}else {
	    		return RefreshType.NONE;
	    	}
	    }else if("erpRemark".equalsIgnoreCase(fieldName)){
	    	String value = StringUtil.getStringWetherNull(element);
	    	if(setErpValue(mate,fieldName,value)) {
	    		return RefreshType.TABLE;
	    	}else {
	    		return RefreshType.NONE;
	    	}
	    }else if("marketPriceInfo".equalsIgnoreCase(fieldName)){
	    	String value = StringUtil.getStringWetherNull(element);
	    	if(setErpValue(mate,fieldName,value)) {
	    		return RefreshType.TABLE;
	    	}else {
	    		return RefreshType.NONE;
	    	}
	    }
	    // Fields not handled above go to the base class.
	    return super.setFieldValue(obj, fieldName, element);
	}
	
	public boolean isRGFMaterial(Material mate,String fieldName){
		// fieldName is not read; the material alone decides.
		return mate.isQuotaRGFMaterial();
	}
	
	
	private boolean setNotCalcJGWaste(Content content,Object element){
		// The content must sit under a Quota, the value must be a Boolean and the project
		// parameter "GD_MATE_PROVIDER" must be on; otherwise nothing changes and false is
		// returned.
		BaseItem owner = content.getOwnerItemByClass(Quota.class);
		if(owner != null && element instanceof Boolean) {
			IBaseItem root = content.getRoot();
			if (root instanceof Project) {
				IProjectParam param = ((Project) root).getProjectParam();
				boolean boolParam = param.getBoolParam("GD_MATE_PROVIDER");
				if (boolParam) {
					// The flag is passed to the handler as the text "true" or "false", together
					// with the owning quota and the content's material.
					handler.modifyMatePropInPrj((Quota) owner, content.getMaterial(), "notCalcJGWaste",
							String.valueOf((boolean)element), true);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	* 功能描述：修改系数的命令
	* @param content
	* @param element
	* @return
	 */
	private boolean setCoef(Content content,Object element){
		// A content outside any Quota is not changed; otherwise the value goes to the handler as
		// text, and its result decides whether observers are told.
		BaseItem owner = content.getOwnerItemByClass(Quota.class);
		if(owner == null) return false;
        String valueOf = String.valueOf(element);
		return handler.modifyContendCoefCommand(content,valueOf);
	}
	
	
	//获取编辑框内的内容
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {
		Content content = (Content) obj;
		// dispCode is matched case-sensitively here, unlike in getFieldValue; every other field is
		// edited with its display value.
		if ("dispCode".equals( fieldName)) {
			return content.getDispCode();
		}
		return this.getFieldValue(obj, fieldName);
	}

	private boolean doCalcPercent(Content content,Object element){
		BaseItem owner =  content.getOwnerItemByClass(Quota.class);
		if(owner == null) return false;
		// Only Boolean values reach the handler; a String "true" returns false and changes
		// nothing.
		if(element instanceof Boolean) {
		    return handler.modifyCalcPercentCommand((Quota)owner,content,(Boolean)element);
		}else {
			return false;
		}
	}
	
	public void setObserverList(QuotaConvertObserverList observerList) {
		this.observerList = observerList;
	}
	
	private boolean setErpValue(Material mate,String fieldName,String value) {
		String newValue = StringUtil.getStringWetherNull(value);
		String oldValue = "";
		// The old value is read before the command, and an unchanged value returns false without
		// issuing any command.
		if("erpCode".equalsIgnoreCase(fieldName)) {
			if(StringUtil.sameStr(mate.getErpCode(), newValue)) return false;
			oldValue = mate.getErpCode();
		}else if("marketPriceInfo".equalsIgnoreCase(fieldName)) {
			if(StringUtil.sameStr(mate.getMarketPriceInfo(), newValue)) return false;
			oldValue = mate.getMarketPriceInfo();
		}
		if("erpRemark".equalsIgnoreCase(fieldName)) {
			if(StringUtil.sameStr(mate.getErpRemark(), newValue)) return false;
			oldValue = mate.getErpRemark();
		}
		// The handler receives both the old and the new value.
		handler.modifyErpPropCommand(mate, fieldName, oldValue, newValue);
		return true;
	}
	
}
