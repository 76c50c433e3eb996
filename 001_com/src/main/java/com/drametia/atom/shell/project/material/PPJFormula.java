/*
 * Holds a price formula typed by the user, finds the named parameters in it and evaluates it once
 * their values are filled in. The constructor converts full-width symbols to ASCII, then parseExpr
 * collects each non-numeric token as a parameter, starting it at 1.0 when it directly follows a
 * '/' and at 0.0 otherwise. Callers change values through updateParamValue, and calcResult
 * substitutes them as three-decimal numbers before handing the text to ExpressionAnalyzer and
 * ExpressionCalculator. getZeroDivideParam reports denominators whose value has been set to 0.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.script.EmptyEnv;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionCalculator;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.support.tools.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPJFormula
{
    /**
     * A whole-expression regex built per token: something before "/name", then either the end or
     * an operator followed by anything. For "a*b/c" with token c it matches; for "x/abc" with
     * token ab it fails, since 'c' is not an operator.
     */
    private static final String DIVIDE = "(.+)%s((\\+|-|\\*|/)(.*))?" ;

	/**
	 * Names that addDivideVar found as denominators; only getZeroDivideParam reads this set.
	 */
	private Set<String> divideVar = new HashSet<String>();
	// 系数小数位
    public static DecimalFormat DECI_FORMAT = new DecimalFormat("##0.000");
    /**
     * Only all-digit tokens count as literals; "2a" does not match and becomes a parameter.
     */
    private Pattern pattern = Pattern.compile("\\d+");
    
	// 表达式中的常用符号,用于做分隔符使用
    private final static String DELIM = "()*/+-.";

    /** 用户输入的表达式 */
    private String expr;

    /** 参数key列表 */
    private List<String> paramKeys = new ArrayList<String>();

    /** 参数列表 */
    private Map<String, Double> params = new HashMap<String, Double>();

    /**
     * 根据表达式构造并解析其中的参数
     */
    public PPJFormula(String expr)
    {
        this.expr = replaceUnSupportChar(expr);
        parseExpr();
    }

    /**
     * 替换表达式中不支持的字符
     * 
     * @param expr
     * @return
     */
    private String replaceUnSupportChar(String expr)
    {
        if (StringUtil.isStringEmptyOrNull(expr))
        {
            return expr;
        }

        // Full-width operators and brackets become ASCII so that DELIM and the analyzer recognise
        // them; e.g. "a×b" turns into "a*b".
        expr = expr.replaceAll("＋", "+");
        expr = expr.replaceAll("－", "-");
        expr = expr.replaceAll("×", "*");
        expr = expr.replaceAll("÷", "/");
        expr = expr.replaceAll("～", "~");
        expr = expr.replaceAll("，", ",");
        expr = expr.replaceAll("（", "(");
        expr = expr.replaceAll("）", ")");
        return expr;
    }

    public String getExpr()
    {
        return expr;
    }

    public void setExpr(String expr)
    {
        // Only converts the symbols; params and paramKeys keep the old expression's names until
        // parseExpr runs again, which then adds to paramKeys and resets found names to 0.0 or 1.0.
        this.expr = replaceUnSupportChar(expr);
    }

    public Map<String, Double> getParams()
    {
        return params;
    }

    public void setParams(Map<String, Double> params)
    {
        // Replaces the map only; paramKeys and divideVar are not rebuilt.
        this.params = params;
    }

    public void parseExpr()
    {
        if (StringUtil.isStringEmptyOrNull(expr))
        {
            return;
        }

        StringTokenizer st = new StringTokenizer(expr, DELIM);

        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim(); // token
            if (StringUtil.isStringEmptyOrNull(token)|| pattern.matcher(token).matches())
            {
                continue;
            }

            // A name that appears twice gets the same start value both times, because addDivideVar
            // tests the whole expression rather than this position.
            if ( addDivideVar(token) )
            {
            	params.put(token, 1.0);//分母作为参数初始值为1
            }
            else
            {
            	params.put(token, 0.0);
            }
            
            // Keeps first-appearance order without duplicates, e.g. "a*b+a" yields [a, b].
            if (paramKeys.indexOf(token) < 0)
            {
                paramKeys.add(token);
            }
            
        }
    }

    /**
     * 运用参数值将表达式中的参数换成系数
     * 
     * @param expr
     * @return
     */
    private String parseExprParams(String expr)
    {
        if (expr == null || "".equals(expr.trim()))
        {
            return "";
        }
        if (params == null || params.isEmpty())
        {
            return expr; // 无参数列表直接返回expr
        }

        StringBuilder sb = new StringBuilder();
        // Delimiters come back as tokens here so the expression can be rebuilt; trimming drops
        // spaces around each token.
        StringTokenizer st = new StringTokenizer(expr, DELIM, true);

        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim(); // token
            if (token.length() == 1 && DELIM.indexOf(token) >= 0)
            {
                sb.append(token);
                continue;
            }
            Double value = params.get(token);
            if (value != null)
            {
                // Example: with a=2 and b=0.5, "a*b" becomes "2.000*0.500".
                sb.append(DECI_FORMAT.format(value));
                continue;
            }
            // Numbers and names missing from params are copied unchanged.
            sb.append(token);
        }
        return sb.toString();
    }

	private boolean addDivideVar(String token)
	{		
        if (StringUtil.isStringEmptyOrNull(expr))
        {
            return false;
        }

        // 参数紧跟在除号之后时视为分母
        String pattern = String.format(DIVIDE, Pattern.quote("/" + token));

        Pattern compile = Pattern.compile(pattern);
        Matcher matcher = compile.matcher(expr);
        
        if ( matcher.matches() )
        {
        	divideVar.add(token);
        	return true;
        }
        
		return false;
	}     

    /**
     * 计算表达式结果
     * 
     * @return
     */
    public Double calcResult()
    {

        String finalExpr = parseExprParams(expr);
        try
        {
            // 解析表达式，获得表达式的逆波兰式
            ExpressionAnalyzer ea = new ExpressionAnalyzer();
            String rpn = ea.analyze(finalExpr, new FunctionInvoker());
            ExpressionCalculator ec = new ExpressionCalculator();
            
            return ec.calc(rpn, new FunctionInvoker(), new EmptyEnv());

        }
        catch (Exception e)
        {
            // Any failure in analysis or calculation yields 0.0, which cannot be told apart from a
            // formula that really evaluates to 0.
            return 0.0;
        }
    }

    public void updateParamValue(String paramName, Double value)
    {
        // Names that parseExpr did not find are ignored rather than added.
        if (params.get(paramName) == null)
        {
            return;
        }

        params.put(paramName, value);
    }

    public List<String> getParamKeys()
    {
        return paramKeys;
    }

    public Double getparamValue(String paramKey)
    {
        if (params == null || params.isEmpty())
        {
            return null;
        }

        return params.get(paramKey);
    }
    
    /**
     * 取所有值为0的可删除的参数
     * @return
     */
    public List<String> getZeroDivideParam()
    {
    	List<String> invalid = new ArrayList<String>();
    	
        // Returns null, not an empty list, when there are no parameters; right after parsing every
        // denominator holds 1.0, so the list stays empty until one is set to 0.
        if ( params == null || params.isEmpty() )
        {
            return null;
        }
        
        Iterator<Entry<String, Double>> iter = params.entrySet().iterator();
        
        while ( iter.hasNext() )
        {
        	Entry<String, Double>  param = iter.next();
        	
        	if ( param.getValue() != null && param.getValue() == 0 && divideVar.contains(param.getKey()) )
        	{
        		invalid.add(param.getKey());
        	}
        }
    	
    	return invalid;
    }
}
