/*
 * A rule branch whose name is a regular expression, searched for in the value of a condition whose
 * name equals this rule's code.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.atom.core.costlib.condition.Cond;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description:
 * 匹配字符串规则
 */
public class PatternRule extends Rule{
    public PatternRule(String code,String name){
        super(code,name);
    }


    //名称匹配且数值中能找到name表示的正则时匹配成功
    protected boolean match(Cond cond){
        boolean result;
        if(getCode().equals(cond.getName())){
            String cVal = cond.getValue();
            // The name is compiled on every call, and an invalid expression throws
            // PatternSyntaxException. find() accepts a hit anywhere in the value, so name "1"
            // matches "21" while "^1" matches only values starting with 1.
            Pattern pattern = Pattern.compile(this.getName());
            Matcher matcher = pattern.matcher(cVal);
            return matcher.find();
        }else{
            result=false;
        }
        return result;
    }

    public String getCode(){
        String code = super.getCode();
        if(code==null) code = "";
        return code;
    }
}
