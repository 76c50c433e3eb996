/*
 * Supplies autocomplete proposals for expression text. getProposals takes the token before the
 * cursor and splits it on contentSplitChar into a name path and a final prefix. varEnvTrans walks
 * that path from variableEnv, and getVariables gathers the reached environment's variables.
 * doFilter keeps codes starting with the prefix, ignoring case, and makeContentProposal sorts them
 * and wraps each in a cached proposal.
 */
package com.drametia.mole.uiutils.fieldassist;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costintf.IVariable;
import com.drametia.atom.core.costlib.costitem.CalcCostItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.core.variable.VariableMap;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.variable.BusinessGlobalVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

public class VariableContentProposalProvider implements IContentProposalProvider 
{
	private IScript variableEnv;
	public void setVariableEnv(IScript variableEnv) 
	{
		this.variableEnv = variableEnv;
	}


	private boolean showValue = true;
	
	public boolean isShowValue() 
	{
		return showValue;
	}

	public void setShowValue(boolean showValue) 
	{
		this.showValue = showValue;
	}

	public static final char DEFAULT_CONTENT_SPLIT_CHAR = '.';
	private char     contentSplitChar   = DEFAULT_CONTENT_SPLIT_CHAR;
	/**
	 * Characters that end a token when scanning back from the cursor; the default set includes
	 * '.', the same as the default content split char.
	 */
	private String   tokenSplitChars    = "+-*/\u00d7\u00f7^)[]{},.";
	
	public VariableContentProposalProvider(IScript variableEnv)
	{
		this.variableEnv = variableEnv;
	}
	
	/**
	 * Scans back from the cursor to the nearest token split char and returns the text after it,
	 * e.g. "x*ab" at 4 stops on '*' at 1 and gives "ab". With no separator i ends at -1, so the
	 * whole text up to the cursor comes back. A position past the end is clamped to the length.
	 */
	private String extractProposalContent(String contents,int position)
	{
		if(position > contents.length())
			position = contents.length();
		int i=0;
		for(i=position-1;i>=0;i--)
		{
			char contChar = contents.charAt(i);
			if(tokenSplitChars.indexOf(contChar) >= 0)
				break;
		}
		return contents.substring(i+1, position);
	}

	/**
	 * Empty parts are kept: "a..b" gives ["a","","b"] and "a." gives ["a",""]. A trailing split
	 * char therefore yields an empty prefix, which lists every variable.
	 */
	private String[] splitToken(String token)
	{
		if(token == null || "".equals(token))
			return new String[0];
		List<String> splitItems = new ArrayList<String>();
		int lastPos = -1; 
		int curPos = 0;
		for(;curPos<token.length();curPos++)
			if(token.charAt(curPos) == contentSplitChar)
			{
				if(curPos - lastPos == 1)
					splitItems.add("");
				else
					splitItems.add(token.substring(lastPos+1, curPos));
				lastPos = curPos;
			}
		if(curPos - lastPos == 1)
			splitItems.add("");
		else
			splitItems.add(token.substring(lastPos+1, curPos));
		return splitItems.toArray(new String[splitItems.size()]);
	}
	
	private void getFlatCostTabRowVariable(FlatCostTab costTab,VariableMap varMap)
	{
		costTab.addRowVariableItem(varMap);
	}
	
	/**
	 * For a CostItem that is not a CalcCostItem, global variables are added, plus the cost tab's
	 * for a StepCost. A FlatCostTab in the local environment adds its own and its rows' variables,
	 * and the row cast needs variableEnv to be a FlatCostTab. The script's own variables always go
	 * in last.
	 */
	private VariableMap  getVariables(IScript isc,boolean isLocalEnv)
	{
		if(isc == null)
			return null ;
		VariableMap varMap = new VariableMap();
		if(isc instanceof CostItem)
		{
			if(!(isc instanceof CalcCostItem))
			{
				BusinessGlobalVars.getGlobalVariableMap(varMap);
				if(isc instanceof StepCost)
					((StepCost)isc).getCostTab().getVariables(varMap);
			}
			if(isc instanceof FlatCostTab)
			{
				if(isLocalEnv)
				{
					((FlatCostTab)isc).getVariables(varMap);
					getFlatCostTabRowVariable((FlatCostTab)variableEnv,varMap);
				}
			}
		}
		isc.getVariables(varMap);
		return varMap;
	}
	
	/**
	 * Resolves names from the second-to-last token back to the first. For ["a","b","x"], "b" is
	 * looked up on variableEnv and then "a" on that result. A failed lookup returns null, which
	 * yields no proposals.
	 */
	private IScript varEnvTrans(String[] tokens)
	{
		IScript varEnv    = variableEnv;
		if(tokens == null || varEnv == null || tokens.length <=1)
			return varEnv;
		for(int i=tokens.length-2;i>=0;i--)
		{
			varEnv = varEnv.getObjectByName(tokens[i]);
			if(varEnv == null)
				return varEnv;
		}
		return varEnv;
	}
	
	/**
	 * Sorts the caller's list in place, so IVariable must be comparable; an empty or null list
	 * gives null.
	 */
	private IContentProposal[] makeContentProposal(List<IVariable> varList,IScript varEnv)
	{
		if(varList == null || varList.size() == 0)
			return null;
		IContentProposal[] contP = new IContentProposal[varList.size()];
		Collections.sort(varList);
		for(int i=0;i<varList.size();i++)
			contP[i] = VariableContentProposalManage.getVariableContentProposal(varList.get(i),varEnv,showValue);
		return contP;
	}
	
	/**
	 * Any missing input or failed step falls through to an empty array, never null.
	 */
	public IContentProposal[] getProposals(String contents, int position) 
	{
		IContentProposal[] contentProposals = null;
		if(variableEnv != null && contents != null && !"".equals(contents))
		{
			String extractContent   = extractProposalContent(contents,position);
	
			if(extractContent != null && extractContent.length() > 0)
			{
				String[] 			contentTokens = splitToken(extractContent);
				
				final IScript 		varEnv        = varEnvTrans(contentTokens);
				
				if(varEnv != null)
				{
					// The environment counts as local only when the token had no path, i.e. one
					// part.
					VariableMap varMap = getVariables(varEnv,contentTokens.length<2);
					
					List<IVariable> varList       = varMap.getAll();
					if(varList != null)
					{
						// The last split part is the prefix being typed; an empty prefix skips
						// filtering.
						String        prefix       = contentTokens[contentTokens.length -1];
						if(!"".equals(prefix))
							varList       = doFilter(varList,prefix);
						contentProposals = makeContentProposal(varList,varEnv);
					}
				}
			}
		}
		if(contentProposals == null)
			contentProposals = new IContentProposal[0];
		return contentProposals;
	}

	/**
	 * Walks backwards, so the result comes out reversed, but makeContentProposal sorts it
	 * afterwards. Null codes and codes shorter than the prefix are dropped.
	 */
	private List<IVariable> doFilter(List<IVariable> varList,String prefix)
	{
		List<IVariable> tmpVarList = new ArrayList<IVariable>();
		for(int i=varList.size()-1;i>=0;i--)
		{
			IVariable var = varList.get(i);
			String content = var.getCode();
			if(content != null && content.length() >= prefix.length()&& content.substring(0,prefix.length()).equalsIgnoreCase(prefix))
				tmpVarList.add(var);
		}
		return tmpVarList;
	}
	public void setContentSplitChar(char contentSplitChar) 
	{
		this.contentSplitChar = contentSplitChar;
	}

	public char getContentSplitChar() 
	{
		return contentSplitChar;
	}


	public void setTokenSplitChars(String tokenSplitChars) 
	{
		this.tokenSplitChars = tokenSplitChars;
	}


	public String getTokenSplitChars() 
	{
		return tokenSplitChars;
	}
}
