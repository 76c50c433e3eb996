/*
 * Hands out one VariableContentProposal per variable code, caching them in a static map shared by
 * every caller, so repeated lookups reuse and update the same instance.
 */
package com.drametia.mole.uiutils.fieldassist;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;

import java.util.HashMap;

public class VariableContentProposalManage 
{
	private static HashMap<String,VariableContentProposal> contentProposalMap = new HashMap<String,VariableContentProposal>();
	
	public static VariableContentProposal getVariableContentProposal(IVariable var, IScript varEnv, boolean showValue) 
	{
		// Null or empty codes give null, because the code is the map key.
		if(var == null || var.getCode() == null || "".equals(var.getCode()))
			return null;
			
		VariableContentProposal varContProp = contentProposalMap.get(var.getCode());
		if(varContProp == null)
		{
			varContProp = new VariableContentProposal(var,varEnv);
			contentProposalMap.put(var.getCode(),varContProp);
		}
		else
		{
			// The reused instance is changed in place, so proposal arrays returned earlier see the
			// new variable, environment and showValue too.
			varContProp.setVarEnv(varEnv);
			varContProp.setVar(var);
		}
		varContProp.setShowValue(showValue);
		return varContProp;
	}
}
