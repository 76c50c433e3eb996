/*
 * Static helpers for same-listing handling: joining a listing's feature lines, finding a cost
 * item's project, its quantity precision and whether quantity is editable, and evaluating an
 * arithmetic expression text. calcExpResult parses text to RPN and evaluates it against getEvn,
 * which has no variables. Any ExpressionFormatException in either stage becomes the UNABLE_TO_CALC
 * string rather than a number.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class SameListingUitl
{
    
    /**
     * Returned in place of a number, so callers compare results against this string.
     */
    public static final String UNABLE_TO_CALC = "无法计算";
    
    public static IScript getEvn()
    {
        // Offers no variables, and each name lookup that reaches it throws, so calcExpResult
        // reports such an expression as UNABLE_TO_CALC.
        return new IScript()
        {
            
            @Override
            public void getVariables(VariableMap varMap)
            {
                
            }
            
            @Override
            public Double getValueByName(String name)
            {
                throw new ExpressionFormatException("不支持变量计算");
            }
            
            @Override
            public IScript getObjectByName(String name)
            {
                throw new ExpressionFormatException("不支持变量计算");
            }
        };
    }
    
    public static int getPrecision(CostItem costItem)
    {
        Project prj = getProject(costItem);
        // Uses the project found for the item, or the active project when costItem is null, and
        // asks for the precision of the "Qty" field.
        int qtyDec = prj.getProjectParam().getPrecision(costItem, "Qty");
        
        return qtyDec;
    }
    
    public static Project getProject(CostItem costItem)
    {
        // With no item, the active project is the only one available.
        if(costItem == null)
        {
            return ProjectHelperManager.getInstance().getActiveProject();
        }
        
        IBaseItem root = (BaseItem) costItem.getRoot();
        if(!(root instanceof Project))
        {
            //无法明确是哪个工程项目，给出当前文档的工程项目
            return ProjectHelperManager.getInstance().getActiveProject();
        }
        
        return ((Project) root);
    }
    
    public static String genListingFeature(Listing listing)
    {
        //拼写项目特征，跳过空行
        StringBuffer buffer = new StringBuffer();
        // Null or empty features give "".
        List<String> features = listing.getFeatures();
        if(CollectionUtil.isEmpty(features))
        {
            return buffer.toString();
        }
        int count = 0;
        for(String feature : features)
        {
            // Only entries that equal "\r\n" exactly are skipped; lines with text are kept whole.
            if("\r\n".equals(feature))
            {
                continue;
            }
            // The count keeps a separator out of the front, e.g. ["a","\r\n","b"] gives "a\r\nb".
            if(count > 0)
                buffer.append("\r\n");
            buffer.append(feature);
            count++;
        }
        return buffer.toString();
    }
    
    /**
     * 清单工程量自动锁的情况下,已经手工录入工程量的项目可编辑工程量;其他默认带出工程量的不可编辑
     */
    public static boolean getQtyEnable(CostItem costItem)
    {
        Project project = getProject(costItem);
        
        boolean isLockInputQty = project.isListingQtyLock()
                && project.isListingInputQtyLock() || !project.isListingQtyLock();
        boolean isLcokQty = project.isListingQtyLock() && !project.isListingInputQtyLock();
        
        //手工录入工程量的情况下可以编辑工程量
        if(isLockInputQty && !project.isListingLock() && !isLcokQty)
        {
            return true;
        }
        
        return false;
    }
    
    public static String calcExpResult(String text, int dec)
    {
        ExpressionAnalyzer ea = new ExpressionAnalyzer();
        FunctionInvoker fi = new FunctionInvoker();
        
        String rpn = null;
        try
        {
            // The FunctionInvoker fi is shared with the calculator, so the functions the parser
            // accepts can be run later.
            rpn = ea.analyze(text, fi);
        }
        catch(ExpressionFormatException e)
        {
            return UNABLE_TO_CALC;
        }
        
        //执行计算
        double result = 0;
        try
        {
            result = new ExpressionCalculator().calc(rpn, fi, getEvn());
            // dec is usually taken from getPrecision; other exceptions are not caught and reach
            // the caller.
            result = FuncMath.roundFloatTo(result, dec);
            return StringUtil.formatDecimalByDef(result);
        }
        catch(ExpressionFormatException e)
        {
            return UNABLE_TO_CALC;
        }
    }
}
