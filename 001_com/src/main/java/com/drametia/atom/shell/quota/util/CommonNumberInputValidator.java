/*
 * Accepts a value in a JFace input dialog only if it is empty, or if it parses as a double and,
 * when a range string was given, lies inside the Range parsed from that string.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.core.costlib.rule.Range;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IInputValidator;

public class CommonNumberInputValidator implements IInputValidator
{
    private String range;

    public CommonNumberInputValidator(String range)
    {
        this.range = range;

    }

    @Override
    public String isValid(String newText)
    {
        if (!StringUtil.isStringEmptyOrNull(newText) && !NumberUtil.isDouble(newText))
        {
            return "输入值必须为数值";
        }
        if (!StringUtil.isStringEmptyOrNull(newText) && !StringUtil.isStringEmptyOrNull(range))
        {
            if (!Range.valueOf(range).contains(newText))
            {
                return "输入的值不在范围内";
            }
        }
        // Under the IInputValidator contract, null means the text is valid. Each non-null message
        // above is shown to the user as the error.
        return null;
    }


}
