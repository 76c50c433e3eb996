/*
 * Produces and checks item codes for one flat cost tab. A code can come from a name turned into
 * letters, from user input, or from the prefix CODE plus a counter. codeFillter upper-cases a
 * candidate and blanks it when it has a forbidden character or looks like a row number.
 * validateCode rejects blank codes, codes already used by the tab's children and codes found in
 * the owner item's result values. The counter is seeded from the tab's stored max number whenever
 * a tab is set, and each drawn number is written back to the tab. Row numbers reported as missing
 * are collected in a list for callers to read.
 */
package com.drametia.atom.cost.extend.costtab;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.core.util.ICodeExpressionHandle;
import com.drametia.atom.cost.business.util.MaxNumberCreator;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 清单代码编码控制器
 */
public class CostItemCodeCtrl implements ICodeExpressionHandle {

    // 合法性校验
    private static final Pattern INVALID_CHAR_PATTERN = Pattern.compile("[\\\\+--*/^(),.=$?`!@#%&\\[\\]|{}|＋|－|×|÷|／|。]");
    /**
     * Matched in full against the upper-cased code: digits only, such as "12", or one or more
     * groups of optional digits, A and digits, such as "A3" or "2A3A4". Such codes read as row
     * references, so codeFillter blanks them.
     */
    private static final Pattern ROW_NO_PATTERN = Pattern.compile("^((\\d*A\\d+)+|\\d+)");

	/**
	 * Missing row numbers, each stored with an "A" prefix by handleRowNONotExit. Duplicates are
	 * kept, nothing shown here clears the list, and the getter returns this same list.
	 */
	private List<String> notExitRowNOs = new ArrayList<String>(5);
    
	public List<String> getNotExitRowNOs() {
		return notExitRowNOs;
	}
	
    private FlatCostTab costTab;

    public CostItemCodeCtrl(FlatCostTab costTab){
        this.costTab = costTab;
        if(costTab != null) {
            // 如果存在最大编码，则重新设置一下
            codeNumberCreater.setCurrentNumber(costTab.getMaxNumber());
        }
    }

    public CostTab getCostTab(){
        return this.costTab;
    }

    public void setCostTab(FlatCostTab costTab){
        // Swapping tabs reseeds the counter from the new tab's max number. Setting null leaves the
        // counter where it was, and validateCode then rejects every code.
        this.costTab = costTab;
        if(costTab != null) {
            // 如果存在最大编码，则重新设置一下
            codeNumberCreater.setCurrentNumber(costTab.getMaxNumber());
        }
    }

    public static final String GEN_PRE_CODE_STR = "CODE";

    /**
     * One counter serves both the CODE prefix and the name-based prefixes used by autoGenCode.
     */
    private MaxNumberCreator codeNumberCreater = new MaxNumberCreator(false);

    /**
     * 自动生成code：
     * 采用 前缀+计数器 来生成code，直到可用为止
     */
    public String genCode(){
        if(this.costTab == null){
            return null;
        }
        String tCode = null;
        boolean validateIt = false;
        // Keeps drawing numbers until a free code turns up. Each draw is recorded as the tab's max
        // number before the check, so the tab's stored position also moves past codes that were
        // taken.
        while(!validateIt){
            tCode = GEN_PRE_CODE_STR + codeNumberCreater.getNextNumber();
            this.costTab.setMaxNumber(codeNumberCreater.getCurrentNumber());
            // 校验可用
            validateIt = validateCode(tCode);
        }
        return tCode;
    }

    /**
     * 以指定前缀+计数器 自动生成可用的code
     * @param preCode
     */
    private String autoGenCode(String preCode){
        if(this.costTab == null){
            return null;
        }
        String tCode = null;
        boolean validateIt = false;
        while(!validateIt){
            // Same loop as genCode() but with the caller's prefix: a prefix "ZJF" gives ZJF
            // followed by the next counter value.
            tCode = preCode + codeNumberCreater.getNextNumber();
            this.costTab.setMaxNumber(codeNumberCreater.getCurrentNumber());
            // 校验可用
            validateIt = validateCode(tCode);
        }
        return tCode;
    }

    public String genCode(String name){
        if(name != null){
            name = name.trim();
            if(!"".equals(name)){
                // The name is turned into letters and filtered. If the result is taken or is a
                // function token, the counter is appended to it. If the filter blanked it to "",
                // for example because it read as "A3", the code becomes CODE plus the counter.
                String code = PinyinHelper.strToAlpha(name);
                code = this.codeFillter(code);
                if(!validateCode(code) || isFunctionStr(code)){
                    code = autoGenCode(code.isEmpty()?GEN_PRE_CODE_STR:code);
                }
                return code;
            }
        }
        return genCode();
    }

    public String genCodeByInputCode(String inputCode){
        if(!StringUtil.isStringEmptyOrNull(inputCode)){
            // The input is not passed through codeFillter, so case and characters stay as typed.
            // The counter is appended only when the code is taken or is a function token.
            if(!validateCode(inputCode) || isFunctionStr(inputCode)){
                inputCode = autoGenCode(inputCode.isEmpty()?GEN_PRE_CODE_STR:inputCode);
            }
            return inputCode;
        }
        return genCode();
    }

    /**
     * Returns the new code only if it differs from the old one, survives codeFillter and is free;
     * otherwise the old code is kept. Example: old "CLF" and new "a3" gives "A3", which is blanked
     * as a row number, fails validation, and "CLF" is returned. Function tokens are not checked on
     * this path, and nCode must be non-null.
     */
    private String genCode(String oCode, String nCode){
        String code = oCode;
        if(!nCode.equals(oCode)){
            code = this.codeFillter(nCode);

            if(validateCode(code)){
                return code;
            }else{
                return oCode;
            }
        }
        return code;
    }

    public boolean isFunctionStr(String tCode){
        return FunctionInvoker.isTokenFunc(tCode);
    }
    
    /**
     * Returns null for null and "" for "". Any other input comes back upper-cased, or as "" when
     * it holds a forbidden character or matches ROW_NO_PATTERN; the empty result makes callers
     * generate a code instead.
     */
    public String codeFillter(String tCode) {
        String code = tCode;
        if(tCode != null) {
        		if(!"".equals(tCode)) {
        			tCode = tCode.toUpperCase();
        			code = tCode;
	        	    // 含非法字符或形如行号的编码不可用
	            Matcher mtr = INVALID_CHAR_PATTERN.matcher(tCode);
	            Matcher pattern = ROW_NO_PATTERN.matcher(tCode);
	            if(mtr.find() || pattern.matches()){
	            	code = ""; // 设置为空，auto生成个code
	            }
        		}
        	}
        return code;
    }
    
    /**
     * 校验编码是否可用
     *
     * @param tCode
     */
    private boolean validateCode(String tCode){
        if(costTab == null){
            return false;
        }
        if(tCode == null || "".equals(tCode.trim())){
            return false;
        }else{
            if(!getCostTab().hasChildren()) {
                return true;
            }
            List<BaseItem> children = getCostTab().getChildren();
            // 添加配置清单的编码，需要与其它的children编码进行比较判断
            boolean isInvalidCode = false;
            // Each child is cast to CostItem, so the tab must hold only CostItem children. Child
            // codes are trimmed, but tCode is compared as given and case-sensitively.
            for (BaseItem baseItem : children) {
                CostItem item = (CostItem)baseItem;
                if(item.getCode() != null && item.getCode().trim().equals(tCode)){
                    isInvalidCode = true;
                    break;
                }
            }
            if(isInvalidCode){
                return false;
            }

            // 需要与预处理子项的值进行比较，避免编码冲突
            IBaseItem owner = this.costTab.getOwner();
            // This check applies only when the owner is a CostItem, and the code is trimmed before
            // the lookup.
            if(owner instanceof CostItem){
                CostItem costItem = (CostItem)owner;
                if(costItem.getResultValueSet().contains(tCode.trim())){
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * 条目编码编辑后处理
     * @param costItem costItem
     * @param tCode tCode
     * @return String
     */
    public String getCodeByInput(CostItem costItem, String tCode){
        String code;
        // Empty input keeps the item's current code, or builds one from its name when it has none.
        // Non-empty input is trimmed and passed to genCode(old, new), which may keep the old code.
        if(StringUtil.isStringEmptyOrNull(tCode)){
            if(!StringUtil.isStringEmptyOrNull(costItem.getCode())){
                code = costItem.getCode();
            }else{
                code = genCode(costItem.getName());
            }
        }else{
            code = genCode(costItem.getCode(), tCode.trim());
        }
        return code;
    }

    /**
     * 替换特殊符号
     * @param expr （＋－×÷。）
     * @return 替换后的表达式
     */
    public String replaceSpecCh(String expr){
        String convertedExpression = expr;
        if (convertedExpression != null) {
            // Each call maps one full-width or Chinese sign to its ASCII operator. None of these
            // characters is special in a regex, so replaceAll acts as a plain replace.
            convertedExpression = convertedExpression.replaceAll("＋", "+");//“＋”
            convertedExpression = convertedExpression.replaceAll("－", "-");//“－”
            convertedExpression = convertedExpression.replaceAll("×", "*");//“×”
            convertedExpression = convertedExpression.replaceAll("÷", "/");//“÷”
            convertedExpression = convertedExpression.replaceAll("／", "/");//“／”
            convertedExpression = convertedExpression.replaceAll("。", ".");//“。”
        }
        return convertedExpression;
    }

	public void handleRowNONotExit(int rowNO) {
		// Row 7, for example, is stored as "A7", the same A-plus-digits form that ROW_NO_PATTERN
		// keeps out of codes.
		notExitRowNOs.add("A" + rowNO);
	}
    
}
