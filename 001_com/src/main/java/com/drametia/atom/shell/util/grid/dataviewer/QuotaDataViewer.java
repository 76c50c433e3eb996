/*
 * Grid data viewer for quota rows. setFieldValue branches on the edited column name and turns most
 * edits into undoable commands run through execute or executeAsMacro. It then returns a
 * RefreshType telling the grid whether to redraw nothing, one cell or the whole table. A name edit
 * can also push the new name onto an RCJ-type Z or SB content, asking the user to choose when
 * several qualify. A quantity edit asks for confirmation before it drops auto-summing, a quantity
 * link or extra expressions, and a price edit runs in a mode taken from a setting or from a
 * dialog. The noticer and grid composite come in through setters and are null-checked before use.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.shell.command.quota.ModifyListingQuotaPriceCommand;
import com.drametia.atom.shell.command.quota.ModifyQuotaNameCommand;
import com.drametia.atom.shell.command.quotaconv.ReverseContentCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetBGJTypeCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetItemCalcTypeCommand;
import com.drametia.atom.shell.command.speclisting.ListingQuotaCodeCommand;
import com.drametia.atom.shell.command.speclisting.ModifyQuotaQflbCommand;
import com.drametia.atom.shell.command.speclisting.QtyExpressionQuotaCommand;
import com.drametia.atom.shell.command.speclisting.SetYGTypeCommand;
import com.drametia.atom.shell.command.speclisting.SyncQuotaNameToSysMateCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.speclisting.SelectQuotaPriceTypeDialog;
import com.drametia.atom.shell.speclisting.SelectZCConcentDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.datasource.dataview.QuotaGetterDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;

public class QuotaDataViewer extends QuotaGetterDataViewer {

    /**
     * Told about a quota after its code changes; when null, nobody is told.
     */
    private INoticer<Quota> noticer;
    private INoticeMessage noticeMessage;
    /**
     * Its observers are updated after a quantity edit; while null, refresh does nothing.
     */
    private ListingGridComposite listingGridComposite;

    public void setNoticeMessage(INoticeMessage noticeMessage) {
        this.noticeMessage = noticeMessage;
    }

    /**
     * Splits the quota's contents into RCJ-type Z and SB lists, each only while its rename setting
     * is on, and lets dealRenameMate queue a name sync for each list. Returns early for a
     * non-Quota element, an unchanged name, no contents, or contents without a material.
     */
    private void handleQuotaToContentName(Object element, Object value,List<UndoableCommand> commands){
    	
    	if (!(element instanceof Quota))
            return;

        Quota quota = (Quota) element;
        // The rename command is only queued at this point, not executed, so quota.getName() still
        // returns the old name.
        if(StringUtil.sameStr((String)value, quota.getName()))
        	return;
        
        List<Content> contents = quota.getChildrenByClass(Content.class);
        if(CollectionUtil.isEmpty(contents))
        	return;
        
        List<Content> zcLists = new ArrayList<Content>();
        List<Content> sbLists = new ArrayList<Content>();
        
    	boolean renameZC = CostItemUtil.isRenameZC();
    	boolean renameSB = CostItemUtil.isRenameSB();
    	
    	for (Content content : contents) {
			
    		Material material = content.getMaterial();
    		if(material == null)
    			continue;
    		
    		String rcjType = material.getRCJType();
    		
    		if ("Z".equals(rcjType) && renameZC){
    			zcLists.add(content);
    			continue;
    		}
    		
    		if("SB".equals(rcjType) && renameSB){
    			sbLists.add(content);
    		}
		}
    	
    	dealRenameMate(zcLists, quota, value,commands);
    	dealRenameMate(sbLists, quota, value,commands);
    	
    }
    
    /**
     * One candidate content is used directly; several open a dialog, and cancelling it queues
     * nothing. Only the first selected content gets a SyncQuotaNameToSysMateCommand, addressed by
     * its index in the quota. An empty list returns before any dialog opens.
     */
    private void dealRenameMate(List<Content> zcLists,Quota quota,Object value,List<UndoableCommand> commands){
    	 
    	Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();

    	if(CollectionUtil.isEmpty(zcLists))
    		return;
    	
    	List<Content> selects = null;
    	if(zcLists.size() == 1){
    		selects = zcLists;
    	}else{
    		
    		SelectZCConcentDialog concentDialog = new SelectZCConcentDialog(ShellUtils.getActiveShell(), quota);
            concentDialog.setQuotaName((String) value);
            concentDialog.setZcContent(zcLists);
			
            if (concentDialog.open() != Window.OK) {
                return;
            }
			
            selects = concentDialog.getSelectData();
    	}
    	
    	Content contentNew = selects.get(0);
		commands.add(new SyncQuotaNameToSysMateCommand(quota,quota.indexOf(contentNew),(String)value));
		
		// Runs now, before the caller executes the queued commands.
		project.calc();
    }
    
    /**
     * Several branches compare the new value with the current one and return NONE when they match,
     * so no command runs for a no-op edit.
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {

        Quota quota = (Quota) obj;
        if ("selected".equals(fieldName)) {
            // The flag is set directly, with no command, so it is not undoable; a non-Boolean
            // value is ignored.
            if (element instanceof Boolean) {

                Boolean selected = (Boolean) element;

                quota.setSelected(selected);

                return RefreshType.CELL;
            }
            return RefreshType.NONE;
        } else if ("code".equalsIgnoreCase(fieldName)) {
            if (StringUtil.sameStr(quota.getCode(), (String) element))
                return RefreshType.NONE;

            execute(new ListingQuotaCodeCommand(obj, fieldName, element));
            // Rebuilt after the code command has run, so it reflects the new code.
            QuotaAdjustUtil.initHasStdAdjust(quota);
            if (noticer != null)
                noticer.notice(quota);
            return RefreshType.TABLE;
        } else if ("totalqty".equalsIgnoreCase(fieldName)) {
        	// Both quantity columns share one path, which compares against and replaces the
        	// formula expression.
        	return setQtyField(element, quota);
        } else if ("qty.expr".equalsIgnoreCase(fieldName)) {
        	return setQtyField(element, quota);
        } else if ("name".equals(fieldName)) {
        	
        	// A quota-name lock on the project returns CELL so the cell redraws its old text.
        	// Otherwise the rename and any content syncs run as one macro, so a single undo
        	// reverts them together.
        	if(element instanceof String && !element.equals(quota.getName())){
            	IBaseItem baseItem = quota.getRoot();
            	if(baseItem != null && ((Project)baseItem).isQuotaNameLock() ){
            		return RefreshType.CELL;
            	}

            	List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
            	commands.add(new ModifyQuotaNameCommand(quota, (String) element));
            	
            	handleQuotaToContentName(quota,element,commands);
            	
            	executeAsMacro("修改定额名称", commands);
            }
        	
        	// Reached even when the name was unchanged or locked.
        	ProjectViewUtils.setActiveDirty(true);
            return RefreshType.CELL;
        } else if ("calcUnit".equalsIgnoreCase(fieldName)) {
            return super.setFieldValue(obj, fieldName, element);
        } else if ("price".equalsIgnoreCase(fieldName)) {
        	return setPriceValue(element, quota);
        } else if ("calcType".equalsIgnoreCase(fieldName)) {
            // 合价 maps to TOTAL_PRICE and 议价 to CONSULTED_PRICE. Any other text leaves type null,
            // which is still passed to the command unless the quota's type is already null.
            CalcType type = null;

            if ("合价".equals(String.valueOf(element))) {
                type = CalcType.TOTAL_PRICE;
            } else if ("议价".equals(String.valueOf(element))) {
                type = CalcType.CONSULTED_PRICE;
            }
            if (type == quota.getCalcType()) {
            	return RefreshType.NONE;
            }

            List<CostItem> items = new ArrayList<CostItem>();
            items.add(quota);

            execute(new BatchSetItemCalcTypeCommand(items, type));
            return RefreshType.TABLE;
        } else if ("costTab".equalsIgnoreCase(fieldName)) {
            return RefreshType.NONE;
        } else if ("audit.auditQty".equals(fieldName)) {
            // Blank or non-numeric text is ignored; otherwise the text is parsed, e.g. "12.5"
            // becomes 12.5, and the base viewer stores the Double.
            String str = String.valueOf(element);
            if (StringUtil.isStringEmptyOrNull(str))
                return RefreshType.NONE;
            if (!NumberUtil.isDouble(str))
                return RefreshType.NONE;
            
            Double newValue = Double.valueOf(String.valueOf(element));
            RefreshType refreshType = super.setFieldValue(obj, fieldName, newValue);
            ProjectViewUtils.setActiveDirty(true);
            return refreshType;
        }else if ("audit.auditPrice".equals(fieldName)) {
            String str = String.valueOf(element);
            if (StringUtil.isStringEmptyOrNull(str))
                return RefreshType.NONE;
            if (!NumberUtil.isDouble(str))
                return RefreshType.NONE;
            
            Double newValue = Double.valueOf(String.valueOf(element));
            RefreshType refreshType = super.setFieldValue(obj, fieldName, newValue);
            ProjectViewUtils.setActiveDirty(true);
            return refreshType;
        }else if("QFLB".equalsIgnoreCase(fieldName)){
        	 if(((Quota)obj).getQFLB().equals((String)element) ){
					 return RefreshType.NONE;
			 }
				
			 execute(new ModifyQuotaQflbCommand((Quota)obj,(String)element));
			 return RefreshType.TABLE;
        }else if("DXXS".equalsIgnoreCase(fieldName)){
            
            // Only acts when the project's cost quota has the 地形系数 condition option. The value is
            // set on the quota with no command, and the whole project is recalculated.
            Project project = (Project) quota.getRoot();
            CostQuota costQuota = project.getCostQuota();
            Option option = costQuota.getCondOption("地形系数", null);
            if (null != option) {
                
                quota.setDXXS(String.valueOf(element));
                project.calc();
                
                return RefreshType.TABLE;
            } else {
                return RefreshType.NONE;
            }
           
        }else if("bgjType".equalsIgnoreCase(fieldName)){
            // The display name is mapped to a BGJType; if it matches the current type, nothing
            // runs.
            BGJType type = BGJType.getCalcTypeByName(String.valueOf(element));
            if (type == quota.getBgjType()) {
            	return RefreshType.NONE;
            }

            List<Quota> items = new ArrayList<Quota>();
            items.add(quota);

            execute(new BatchSetBGJTypeCommand(items, type));
            return RefreshType.TABLE;
        }else if ("lockConstract".equalsIgnoreCase(fieldName)) {
            // Nothing is stored for this column; only a full table redraw is requested.
            return RefreshType.TABLE;
        }else if(StringUtil.sameStrIgnoreCase("ygType", fieldName)){
        	if(element == null)
        		return RefreshType.NONE;
        	
        	// A null command means there is nothing to execute.
        	SetYGTypeCommand cmdYG = SetYGTypeCommand.buildCommmand(quota,element.toString());
        	if(cmdYG == null)
        		return RefreshType.NONE;
        	
        	execute(cmdYG);
        	
        	return RefreshType.TABLE;
        }
        return super.setFieldValue(obj, fieldName, element);
    }
    
    @Override
	public Object getFieldValue(Object obj, String fieldName) {
		
    	if(StringUtil.sameStrIgnoreCase("ygType", fieldName)){

    		return SetYGTypeCommand.getShowText((Quota)obj, false);
    	}
    	return super.getFieldValue(obj, fieldName);
	}
    
	/**
	 * Trimmed input equal to the current display expression is a no-op. When getMessage returns
	 * text, any answer other than 0 cancels. Otherwise the calc link is cut, the expression
	 * command runs, the project recalculates and the grid observers are updated.
	 */
	private RefreshType setQtyField(Object element, Quota quota) {
		
		if (element instanceof String && ((String) element).trim().equals(quota.getFormula().getDispExpr())){
    		return RefreshType.NONE;
		}
	    	    
        // 如果是自动汇总或者有算量关联，增加修改工程量提示
        String message = getMessage(quota);
        if (!StringUtil.isStringEmptyOrNull(message))
            
            if (DialogAssistant.openQuestion(message) != 0)
                return RefreshType.NONE;
        
        quota.unlinkCalc();
        
        String value = String.valueOf(element);
        execute(new QtyExpressionQuotaCommand(quota,value));
        ((Project) quota.getRoot()).calc();
        
        refresh();
        
        return RefreshType.TABLE;
	}

	/**
	 * Joins up to two reasons with 和. Auto-sum always counts; a quantity link counts, or, only
	 * when there is none, a formula with many editable expressions. An auto-summed, linked quota
	 * gives 修改定额工程量将取消自动汇总和断开与算量关联，是否继续？. Returns null when no reason applies, which skips the
	 * prompt.
	 */
	private String getMessage(Quota quota) {
		String message = "修改定额工程量将";
        List<String> mges = new ArrayList<String>();
        if (quota.isAutoSum())
        	mges.add("取消自动汇总");
		if (quota.hasRefQtyItem())
			mges.add("断开与算量关联");
		else
			if (quota.getFormula().hasManyEditableExprs())
				mges.add("清空原有的计算式");
        if (CollectionUtil.isEmpty(mges))
            return null;
        String join = StringUtil.join(mges, "和");
        
        
        message += join+"，是否继续？";
		return message;
	}

	private RefreshType setPriceValue(Object element, Quota quota) {
		String str = String.valueOf(element);
		if (StringUtil.isStringEmptyOrNull(str))
			return RefreshType.NONE;
		if (!NumberUtil.isDouble(str))
			return RefreshType.NONE;
		Double newValue = Double.valueOf(String.valueOf(element));
		
		// Differences under 1e-5 count as equal, so 10.000004 against 10 changes nothing.
		if (Math.abs(quota.getPrice() - newValue) < 1e-5)
            return RefreshType.NONE;
		
		// Starts false; setQuotaPriceStyle sets it when the chosen mode needs the quota's calc
		// type changed.
		boolean isModifyType = false;
		
		// When this setting is on, the user picks the mode in a dialog each time; otherwise the
		// stored style is used.
		boolean isSelectTypeModify = CostItemUtil.isAutoPopModifyQuotaPrice();
        if (isSelectTypeModify) {
        	return selectQuotaPriceType(quota, newValue, isModifyType);
        }
        
		String calcType = CostItemUtil.getModifyQuotaPriceStyle();
		
		return setQuotaPriceStyle(quota, newValue, isModifyType, calcType);
	}


	private RefreshType selectQuotaPriceType(Quota quota, Double newValue, boolean isModifyType) {
		
		SelectQuotaPriceTypeDialog dialog = new SelectQuotaPriceTypeDialog(ShellUtils.getActiveShell());
		if (dialog.open() == Window.OK) {
			
			String calcType = dialog.getCalcType();
    		
			return setQuotaPriceStyle(quota, newValue, isModifyType, calcType);
        }
		
		return RefreshType.NONE;
	}

	/**
	 * 议价模式 sets the price directly and flags a type change if the quota is TOTAL_PRICE. 反算材料费
	 * reverse-computes the contents and flags one if it is CONSULTED_PRICE. Any other style
	 * string, including a null from the settings or the dialog, changes nothing.
	 */
	private RefreshType setQuotaPriceStyle(Quota quota, Double newValue, boolean isModifyType, String calcType) {
		if ("议价模式".equals(calcType)) {
			if (quota.getCalcType() == CalcType.TOTAL_PRICE)
                isModifyType = true;

            execute(new ModifyListingQuotaPriceCommand(quota, newValue, isModifyType));
            return RefreshType.TABLE;
            
        } else if ("反算材料费".equals(calcType)) {
        	if (quota.getCalcType() == CalcType.CONSULTED_PRICE)
        		isModifyType = true;
        	
        	return reverseQuota(quota, newValue, calcType, isModifyType);
        	
		}
		
		return RefreshType.NONE;
	}
	/**
	 * 反算材料费
	 */
	private RefreshType reverseQuota(Quota quota,Double newValue,String calcType,boolean isModifyType){
		
		if ("反算材料费".equals(calcType)) {
			reverseQuotaWithFee(quota, newValue, isModifyType);
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}

	private void reverseQuotaWithFee(Quota quota, Double newValue, boolean isModifyType) {
		execute(new ReverseContentCommand(quota, newValue, isModifyType));
	}

    /**
     * Supplies the text the editor starts from, which can differ from the displayed value. A
     * system quota's code is cut before its first L, e.g. A1-5L2 edits as A1-5. The qty column
     * gives the real expression and totalqty gives the formula's display expression. Other
     * columns, and codes of non-system quotas, fall through to getFieldValue.
     */
    @Override
    public Object getFieldEditValue(Object obj, String fieldName) {
    	
        Quota quota = (Quota) obj;
        if ("code".equalsIgnoreCase(fieldName)) {
        
            String strCode = quota.getDispCode();
            if (QuotaAdjustDealer.isSysQuota(quota)) {
        
                int index = strCode.indexOf("L");
                return index >= 0 ? strCode.substring(0, index) : strCode;
            }
        } else if ("qty".equalsIgnoreCase(fieldName)) {
            return quota.getRealQtyExprStr();
        } else if ("totalqty".equalsIgnoreCase(fieldName)) {
            return quota.getFormula().getDispExpr();
        } else if ("name".equals(fieldName)) {
            return quota.getName();
        }
        
        if(StringUtil.sameStrIgnoreCase("ygType", fieldName)){
        	
    		return SetYGTypeCommand.getShowText((Quota)obj, false);
    	}
        
        return getFieldValue(obj, fieldName);
    }

    public void setNoticer(INoticer<Quota> noticer) {
        this.noticer = noticer;
    }
    
	public void setListingGridComposite(ListingGridComposite listingGridComposite) {
		
		this.listingGridComposite = listingGridComposite;
	}

	private void refresh() {
		if(listingGridComposite == null)
			return;
		listingGridComposite.updateObservers();		
	}
}
