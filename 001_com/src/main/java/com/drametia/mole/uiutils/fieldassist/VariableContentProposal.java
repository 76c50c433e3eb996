/*
 * A JFace content proposal for one variable. Its content is the variable code, the "--" separator
 * and the description, with a formatted value added when showValue is on. The cursor goes just
 * after the code, and both label and description are null.
 */
package com.drametia.mole.uiutils.fieldassist;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.support.tools.FormatUtil;

import org.eclipse.jface.fieldassist.IContentProposal;

public class VariableContentProposal implements IContentProposal
{
	private IVariable var;
	private IScript   varEnv;
	private boolean showValue;
	
	public boolean isShowValue() 
	{
		return showValue;
	}
	
	public void setShowValue(boolean showValue) 
	{
		this.showValue = showValue;
	}
	
	public void setVarEnv(IScript varEnv) 
	{
		this.varEnv = varEnv;
	}



	public static final String CONTENT_DESCRIPTION_SPLIT = "--"; 

	public static final int FORMAT_DECIMAL = 2;
	
	/**
	 * Package-private, so instances come from VariableContentProposalManage, which reuses one per
	 * code.
	 */
	VariableContentProposal(IVariable var,IScript varEnv)
	{
		this.var = var;
		this.varEnv = varEnv;
	}
	
	/**
	 * Returns null with no variable. With showValue on, ":" and the value evaluated against varEnv
	 * are added only when that value is non-null, so code "A" and description "Area" give
	 * "A--Area".
	 */
	public String getContent() 
	{
		if(var == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(var.getCode());
		sb.append(CONTENT_DESCRIPTION_SPLIT);
		sb.append(var.getDescription());
		if(showValue)
		{
			Double dval = var.getVarValue(varEnv);
			if(dval != null)
			{
				sb.append(':');
				sb.append(FormatUtil.formatDecimal(dval, FORMAT_DECIMAL));
			}
		}
		return sb.toString();
	}

	public int getCursorPosition() 
	{
		// The cursor lands after the code only, skipping the description; it is 0 when the
		// variable or its code is null.
		return (var != null && var.getCode()!=null)?var.getCode().length():0;
	}

	public String getDescription() 
	{
		return null;
	}

	public IVariable getVar() 
	{
		return var;
	}

	public void setVar(IVariable var) 
	{
		this.var = var;
	}

	public String getLabel() 
	{
		return null;
	}

	public String getVarCode()
	{
		return var==null?null:var.getCode();
	}
}
