/*
 * Backs a grid of flat cost-tab fee rows: it shows and edits each row's code, name, rate and base
 * expression, unwrapping tree nodes to the FlatCalcCostItem they hold. Reads format the rate and
 * the expression for display, while the edit value puts the expression in row-number form. Writes
 * are parsed, compared with the current value, and turned into cost-tab commands that run through
 * execute, which wraps them in a template command when the owning quota uses a template tab. After
 * a change the composite is refreshed, and for rate edits and restored expressions the project is
 * recalculated. The cached costTabCtrl and codeCtrl are shared by all edits and re-pointed at the
 * edited item's cost tab when used.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.costitem.sort.CodeSorter;
import com.drametia.atom.core.costlib.script.CalcObj;
import com.drametia.atom.core.util.ExprFormatTypeCtrl;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaCostTabCtrl;
import com.drametia.atom.cost.extend.costtab.CostItemCodeCtrl;
import com.drametia.atom.shell.command.costtab.CommonCostTabCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostItemBaseExpCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemCodeCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemNameCommand;
import com.drametia.atom.shell.command.costtab.ModifyCostTabItemRateCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.costtab.dealer.CodeSorterCreator;
import com.drametia.atom.shell.costtab.dealer.CostItemCodeDealer;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.ExpressionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.text.MessageFormat;

public class FeeDetailDataViewer extends EasyDataViewer{
	/**
	 * Owning composite; its observer container is refreshed after each applied edit, and it
	 * regains focus after a missing-row-number message.
	 */
	private FeeDetailComposite detailComposite;
	/**
	 * Controller for the tab being edited; set from outside, rebuilt by getCostTabCtrl when it
	 * wraps another tab, and replaced by getToModifyItem with a plain controller once a quota
	 * controller has bound its tab.
	 */
	private FlatCostTabCtrl costTabCtrl;
	/**
	 * Created on first use and re-pointed at the edited item's cost tab by getCodeCtrl on every
	 * call.
	 */
	private CostItemCodeCtrl codeCtrl;
	public FeeDetailDataViewer(FeeDetailComposite detailComposite) 
	{
		this.detailComposite=detailComposite;
	}
	public void setCostTabCtrl(FlatCostTabCtrl costTabCtrl) 
	{
		this.costTabCtrl = costTabCtrl;
	}
	@Override
	public Object getFieldValue(Object obj, String fieldName)
	{
		// An empty field name yields no value instead of reaching the superclass lookup.
		if(fieldName==null||"".equals(fieldName)) return null;		
		Object element=obj;
		if(obj instanceof TreeNode)
		{			
			TreeNode node=(TreeNode)obj;
			element=node.getData();
		}
		if(element instanceof FlatCalcCostItem)
		{
			FlatCalcCostItem item = (FlatCalcCostItem)element;
			// Display uses the globally selected format type, whereas getFieldEditValue always
			// uses row numbers.
			if("baseExpression.expr".equals(fieldName)) return ExpressionFormat.formatExpression(item,ExprFormatTypeCtrl.getInstance().getType());
			if("rate".equals(fieldName))  
			{
				// A zero rate shows as an empty cell; any other rate is shown to three decimal
				// places.
				if(item.getRate()==0D) return null;
				return FormatUtil.formatDecimal(item.getRate(), 3);
			}
				
		}
		// Other fields, and rows that are not cost items, are read from the unwrapped element by
		// the superclass.
		return super.getFieldValue(element, fieldName);
	}
	
	@Override
	public Object getFieldEditValue(Object obj, String fieldName) {

		Object element=obj;
		if(obj instanceof TreeNode)
		{
			TreeNode node = (TreeNode)obj;
			element = node.getData();
			
		}
		if(!(element instanceof FlatCalcCostItem)) return super.getFieldEditValue(obj, fieldName);
		FlatCalcCostItem item = (FlatCalcCostItem)element;
		if("baseExpression.expr".equals(fieldName))
		{
			// Editing happens on the row-number form, which setFieldValue compares against to skip
			// unchanged input.
			return ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.ROWNO);
		}	
		return super.getFieldEditValue(obj, fieldName);
	}
	
	/**
	 * 修改字段值
	 * @param fieldName: 字段名称
	 * @param element: 输入的值
	 * @return RefreshType
	 */
	@Override
	public RefreshType setFieldValue(Object obj,String fieldName,Object element) 
	{
		RefreshType none=RefreshType.NONE;
		if(fieldName==null||"".equals(fieldName)) return RefreshType.NONE;
		Object data = obj;		
        // Editing through a tree node marks the active view dirty before any change is known to
        // apply, so even unchanged input sets the flag.
        if(obj instanceof TreeNode){        	
            TreeNode node=(TreeNode)obj;
            data  = node.getData();
            ProjectViewUtils.setActiveDirty(true);
        }
		FlatCalcCostItem item = (FlatCalcCostItem)data;
		if("rate".equalsIgnoreCase(fieldName))
		{
			try {
				double value = 0D;
				// String input is evaluated by getRate; other input is cast to a number, and any
				// failure while parsing, casting or applying leaves the row unchanged.
				if(element instanceof String) value = getRate((String)element);
				else value = (double)element;
				// Rounding through the three-decimal string means 0.12345 is stored as 0.123,
				// matching what getFieldValue displays.
				String formValue = FormatUtil.formatDecimal(value, 3);
				return setRateField(item,Double.valueOf(formValue));
			} catch (Exception e) {
				return RefreshType.NONE;
			}			
		}
		else if("baseExpression.expr".equalsIgnoreCase(fieldName))
		{
			String expr = String.valueOf(element);
			String orig = ExpressionFormat.formatExpression(item, ExpressionFormat.FormatType.ROWNO);
			if(StringUtil.sameStr(expr,orig)) return none;
			// The template flag is read from the original item's quota before getToModifyItem may
			// swap in the item of another cost tab.
			boolean isTemplateTab = getQuota(item).isTemplateTab();
			item = getToModifyItem(item);
			return setExprValue(item,isTemplateTab,expr);
		}
		else if("code".equalsIgnoreCase(fieldName))
		{
			String value = String.valueOf(element).trim();
			if(StringUtil.sameStr(value,item.getCode())) return none;
			return setCodeValue(item,value);			
		}
		else if("name".equalsIgnoreCase(fieldName)) return setNameField(item,String.valueOf(element).trim());
		
		// Other fields go to the superclass with the unwrapped item.
		return super.setFieldValue(item, fieldName, element);		
	}
	
	/**
	 * 设名称名称字段
	 * @param item:清单费用实体
	 * @param input:输入的费用名称
	 * @return RefreshType
	 */
	protected RefreshType setNameField(FlatCalcCostItem item,String input)
	{
		// A matching name changes nothing; otherwise a blank code is filled with one generated
		// from the new name, and the command receives both the item to modify and the original
		// item.
		if(StringUtil.sameStr(input,item.getName())) return RefreshType.NONE;
		Quota quota = getQuota(item);
		boolean isTemplateTab = quota.isTemplateTab();
		FlatCalcCostItem newItem = getToModifyItem(item);
		if(input!=null)
		{
			String code = null;
			if(item.getCode()==null||"".equals(item.getCode().trim())) 
			{
				code = getCodeCtrl(item).genCode(input);
			}
			execute(quota, isTemplateTab, new ModifyCostTabItemNameCommand(newItem,item,input,code));
			detailComposite.getObserverContainer().refreshComposite();
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}
	
	private RefreshType setCodeValue(FlatCalcCostItem item,String value)
	{
		FlatCostTabCtrl costTabCtrl = getCostTabCtrl(item);
		CostItemCodeDealer costItemCodeDealer = new CostItemCodeDealer(null,getCodeCtrl(item),costTabCtrl);
		Quota quota = (Quota)item.getOwner().getOwner();
		boolean isTemplate = quota.isTemplateTab();
		// The quota's cost tab is pointed at the controller's tab first, because the command below
		// is built from quota.getCostTab().
		quota.setCostTab(costTabCtrl.getFlatCostTab());
		// Only a successful command refreshes the composite; a rejected code leaves the table as
		// it was.
		if(this.execute(quota, isTemplate, new ModifyCostTabItemCodeCommand((FlatCostTab)quota.getCostTab(),costItemCodeDealer,item,value))
				.success())
		{
			detailComposite.getObserverContainer().refreshComposite();
			return RefreshType.TABLE;
		}
		return RefreshType.NONE;
	}
	
	protected FlatCostTabCtrl getCostTabCtrl(FlatCalcCostItem item) 
	{
		// The cached controller is reused only while it wraps the item's own cost tab.
		if(costTabCtrl==null||!costTabCtrl.getFlatCostTab().equals(item.getOwnerCostTab()))
		{
			costTabCtrl = new FlatCostTabCtrl((FlatCostTab)item.getOwnerCostTab());
		}
		return costTabCtrl;
	}
	private RefreshType setExprValue(FlatCalcCostItem item,boolean isTemplateTab,String expr)
	{
		String oldExpr = item.getBaseExpression();
		String expressiong = getExpression(item,expr,false); 				
		// getExpression returns the old expression when the input names missing rows or creates a
		// cycle, and in the cycle case it has already written the new one onto the item. This
		// branch writes the value back and recalculates, so a cyclic input that left codeExpr on
		// the item ends with oldExpr restored.
		if((oldExpr==null?"":oldExpr).equals(expressiong))
		{
			item.setBaseExpression(expressiong);
			((Project)item.getRoot()).calc();
			detailComposite.getObserverContainer().refreshComposite();
			return RefreshType.TABLE;
		}
		Quota quota = (Quota)item.getOwner().getOwner();
		setQuotaTableExpress(item, isTemplateTab, oldExpr, expressiong, quota);
		return RefreshType.TABLE;
	}
	private void setQuotaTableExpress(FlatCalcCostItem item,boolean isTemplateTab,String oldExpr,String expressiong,Quota quota)
	{
		// The command gets both the new and the old expression, since getExpression has already
		// written the new one onto the item.
		execute(quota, isTemplateTab, new ModifyCostItemBaseExpCommand(item,expressiong,oldExpr,(FlatCostTab)quota.getCostTab()));
		detailComposite.getObserverContainer().refreshComposite();		
	}
	private String getExpression(FlatCalcCostItem item,String expr,boolean inAudit)
	{
		// Only the extracted token is converted; blank input is returned without conversion.
		expr=ExpressionUtil.getToken(expr);
		// The sorter is created before the new expression is applied and checks the tab
		// afterwards.
		CodeSorter codeSort=new CodeSorterCreator().createSort(item.getOwnerCostTab(),inAudit);
		if(expr==null||"".equals(expr.trim())) return expr;
		String oldExpr = item.getBaseExpression();
		//防止出现空指针异常
		oldExpr = oldExpr==null?"":oldExpr;
		// Input is upper-cased and its special characters normalised by the code controller before
		// conversion.
		expr=expr.toUpperCase();
		CostItemCodeCtrl codeCtrl = getCodeCtrl(item);
		expr=codeCtrl.replaceSpecCh(expr);	
		// Cleared so the list reflects only this conversion, which records row numbers not found
		// in the tab.
		codeCtrl.getNotExitRowNOs().clear();
		String codeExpr=ExpressionFormat.toCodeExpression((FlatCostTab)item.getOwner(), expr, codeCtrl);
		if(codeCtrl.getNotExitRowNOs().size()>0)
		{      	
			DialogAssistant.openInfomation(MessageFormat.format("行号{0}不存在！", codeCtrl.getNotExitRowNOs().toString()));
			if(detailComposite!=null) detailComposite.setFocus();
		    return oldExpr;
		}   
		// Set before the cycle check because the sorter inspects the tab as it now stands; on
		// failure the old value is returned and setExprValue restores it.
		item.setBaseExpression(codeExpr);
		if(!checkCostTabRecycle(codeSort))
		{
			DialogAssistant.openInfomation("输入的表达式导致了循环引用问题，设置失败！");
			return oldExpr;
		}
		return codeExpr;
	}
	private boolean checkCostTabRecycle(CodeSorter codeSorter) 
	{
		 return codeSorter.checkCostTab();		
	}	
	protected CostItemCodeCtrl getCodeCtrl(CalcCostItem item) 
	{
		if(codeCtrl==null)
		{
			codeCtrl = new CostItemCodeCtrl((FlatCostTab)item.getOwnerCostTab());
		}
		codeCtrl.setCostTab((FlatCostTab)item.getOwnerCostTab());
		return codeCtrl;
	}
	
	private RefreshType setRateField(FlatCalcCostItem item,Double input)
	{
		// A rate equal after the three-decimal rounding changes nothing.
		if(input.equals(item.getRate())) return RefreshType.NONE;
		Quota quota = getQuota(item);
		boolean isTemplateTab = quota.isTemplateTab();
		FlatCalcCostItem newItem = getToModifyItem(item);
		setQuotaTableRate(item, input, quota, isTemplateTab, newItem);
		return RefreshType.TABLE;
	}
	private void setQuotaTableRate(FlatCalcCostItem item,Double input,Quota quota,boolean isTemplateTab,FlatCalcCostItem newItem)
	{
		// The command edits newItem, while the project to recalculate is reached through the
		// original item.
		execute(quota, isTemplateTab, new ModifyCostTabItemRateCommand(newItem,input));		
		((Project)item.getRoot()).calc();
		detailComposite.getObserverContainer().refreshComposite();
	}
	private Result execute(Quota quota,boolean isTemplateTab,CommonCostTabCommand command)
	{
		// On a template tab, a command that reports needsApplyNewCostTab is wrapped in a
		// TemplateCostTabCommand carrying the quota and its current cost tab; any other command
		// runs directly through the inherited execute.
		if(isTemplateTab&&command.needsApplyNewCostTab())
		{
			return this.execute(new TemplateCostTabCommand(command,quota, (FlatCostTab)quota.getCostTab()));
		}
		else
		{
			return this.execute(command);
		}
	}
	private Quota getQuota(FlatCalcCostItem item)
	{
		// The item's owner must be its FlatCostTab, whose owner must be the Quota, or the casts
		// fail.
		return (Quota)((FlatCostTab)item.getOwner()).getOwner();		
	}
	private FlatCalcCostItem getToModifyItem(FlatCalcCostItem item)
	{
		// For a quota controller, its tab is bound, the item at the same index in that tab is
		// returned, and the cached controller becomes a plain FlatCostTabCtrl over it, so later
		// calls return the item unchanged. With any other controller, or no bound tab, the item
		// itself is edited.
		if(costTabCtrl instanceof QuotaCostTabCtrl)
		{
			QuotaCostTabCtrl quotaCostTabCtrl = (QuotaCostTabCtrl)costTabCtrl;
			quotaCostTabCtrl.bindCostTab();
			int index = item.getItemIndex();  		
			FlatCostTab costTab= quotaCostTabCtrl.getFlatCostTab();
			if(costTab!=null)
			{
				costTabCtrl = new FlatCostTabCtrl(costTab);
				return (FlatCalcCostItem)costTab.getItem(index);
			}
		}
		return item;
	}
	private double getRate(String value) 
	{
		// Evaluates the text through the shared CalcObj instance with a null second argument; a
		// failure propagates to setFieldValue, which then ignores the edit.
		CalcObj calcObj=CalcObj.getCalcObjInstance();
		
		return calcObj.calc(value, null);
	}
}
