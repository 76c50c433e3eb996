/*
 * A rule branch that matches when a condition named like this rule's code has a value inside the
 * interval written in this rule's name; for example, name "[0,100)" accepts 50.
 */
package com.drametia.atom.core.costlib.rule;

import com.drametia.atom.core.costlib.condition.Cond;

/**
 * Description:
 * 数值的范围匹配规则实现类
 */
public class RangeRule extends Rule{

    public RangeRule(String code,String name){
        super(code,name);
    }

    //名称匹配且数值在范围内时匹配成功
    protected boolean match(Cond cond){
        boolean result;
        if(getCode().equals(cond.getName())){
            String rangeStr = getName();
            // The name is parsed again on every call, so a non-numeric bound throws
            // IllegalArgumentException at match time.
            result = Range.valueOf(rangeStr).contains(cond.getValue());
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
