/*
 * A rule branch that matches when the condition's name equals this rule's code and its value
 * equals any one of the semicolon-separated values in this rule's name.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.support.tools.StringUtil;

/**
 * Description:
 * 枚举用值，数字，字符，描述字符串时，实施条件匹配的抽象类。
 * name的值是 一个或者多值，多值间使用";"分割； name为多值，则满足一个即算满足。
 */
public class EnumRule extends Rule{
    public EnumRule(String code,String name){
        super(code,name);
    }


    //名称匹配且数值等于枚举值之一时匹配成功
    protected boolean match(Cond cond){
        boolean result;
        // Example: code "T" with name "1;2;3" matches condition T=2 but not T=4.
        if(getCode().equals(cond.getName())){
            String maxStr = getName();
            String[] ss = maxStr.split("\\;");
            result=false;
            for(String s:ss){
                if(StringUtil.sameStr(s,cond.getValue())){
                    return true;
                }
            }
        }else{
            result=false;
        }
        return result;
    }

    public String getCode(){
        String code = super.getCode();
        // A null code reads as an empty string, so match can call equals on it without a null
        // check.
        if(code==null) code = "";
        return code;
    }
}
