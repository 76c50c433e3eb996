/*
 * Abstract base for quota content commands, holding a QuotaAdjustCommandUtil built from the quota
 * given to the constructor, plus helpers its subclasses share. checkDupeContent tells whether a
 * material to add is already among the quota's Content children. isExpok and isContainCharacter
 * check numeric cost expressions, and trimVal cuts a delimited span from a string. ok, fail and
 * undoFail wrap Result. recycleAdjNoNDoQuotaAdjust and doQuotaAdjust only delegate to the util and
 * serve the subclasses' undo.
 */
package com.drametia.atom.shell.command.quotaconv;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.ExpressionAnalyzer;
import com.drametia.atom.core.costlib.script.ExpressionFormatException;
import com.drametia.atom.core.costlib.script.FunctionInvoker;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <br>类说明：材料表修改等共用的方法类，继承自UndoableCommand
 */
public abstract class ContentCommonCommand extends UndoableCommand{
	/**
	 * Bound to one quota for the command's life; each subclass shown passes in the quota it edits.
	 */
	private QuotaAdjustCommandUtil util;
	/**
	 * Messages for a failed duplicate check, handed to fail by subclasses.
	 */
	protected static final String PROMPT_ADD = "定额含量中已有该材料，无法添加。";
	protected static final String PROMPT_INSERT = "定额含量中已有该材料，无法插入。";
	protected static final String PROMPT_REPLACE = "定额含量中已有该材料，无法替换。";

	public ContentCommonCommand(Quota quota) {
		this.util = new QuotaAdjustCommandUtil(quota);
	}
	
	/**
	 * <br>函数说明：检查重复的材料插入
	 * @param quota 父结点
	 * @param element 要添加的节点
	 * @return false：添加不重复，true:添加重复项
	 */
	protected boolean checkDupeContent(Quota quota,Object element){
		// A quota with no children cannot hold a duplicate, so no scan is needed.
		if(!quota.hasChildren()) return false;
		if(element instanceof MaterialDataModel){
			// A MaterialDataModel is matched by number against Content.getCode; e.g. children with
			// codes A1 and B2 and a model numbered B2 give true.
			String mCode = ((MaterialDataModel)element).getNumber();
			for(BaseItem bItem : quota.getChildren()){
				if(bItem instanceof Content){
					Content tmp = (Content)bItem;
					if(mCode.equals(tmp.getCode())){
						return true;
					}
				}
			}
		}else if(element instanceof Material){
			Material material = (Material)element;
			// A Material is matched on its code against each content's material code instead of
			// the content code.
			String code = StringUtil.getStringWhetherNull(material.getCode());
			
			for(BaseItem bItem : quota.getChildren()){
				if(bItem instanceof Content){
					Content tmp = (Content)bItem;
					// Contents without a material cannot match and are skipped.
					if(tmp.getMaterial() == null) continue;
					
					if(code.equals(tmp.getMaterial().getCode())){
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	protected Result undoFail(){
		return Result.fail("撤销失败");
	}
	
	protected Result ok(){
		return Result.ok();
	}
	
	protected Result fail(String failMessage){
		return Result.fail(failMessage);
	}
	
	/**
	 * <br>函数说明：判断字符串是否符合cost表达式语法,且不含字母
	 * @param val
	 * @return true:成功，false：失败
	 */
	protected boolean isExpok(String val) {
		// Null or empty input fails before any parsing.
		if (StringUtil.isStringEmptyOrNull(val)) // 为空
			return false;
		// Any ASCII letter rejects the value; e.g. "2*3" passes this step, but "2*x" does not.
		if (isContainCharacter(val)) // 含有字符串，不是cost表达式
			return false;

		// Spaces go before parsing, so "1 + 2" is analyzed as "1+2".
		val = val.replaceAll(" ", "");// 去掉表达式中的空格
		
		ExpressionAnalyzer ea = new ExpressionAnalyzer();
		FunctionInvoker fi = new FunctionInvoker();
		// Only a format error counts as failure; the analyzer's result itself is not used.
		try {
			ea.analyze(val, fi);
		} catch (ExpressionFormatException e) {// 格式错误
			return false;
		}
		return true;
	}
	
	/**
	 * <br>函数说明：判断字符串是否含有字母
	 * @param val
	 * @return true:含有字母，false:不含字母
	 */
	protected boolean isContainCharacter(String val){
		// find(0) scans from the start, so a single letter anywhere is enough to return true.
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		Matcher match = pattern.matcher(val);
		if(match.find(0)){			
			return true;
		}
		return false;
	}
	
	/**
	 * <br>函数说明：将val中left与right之间的内容（含两者）删除掉，
	 * @param val 要删除的字符串
	 * @return 删除指定字符串后的信息
	 */
	protected String trimVal(String val,String left,String right){
		// Uses the first left and first right; e.g. val "ab(cd)ef" with "(" and ")" gives start 2,
		// end 5 and returns "abef". If either is absent, val comes back unchanged. The cut ends
		// one character after right's start.
		int start = val.indexOf(left);
		int end = val.indexOf(right);
		if(start >= 0 && end >= 0){
			val = new StringBuilder(val.substring(0, start))
			.append(val.substring(end + 1, val.length()))
			.toString();
		}
		return val;
	}
	
	/**
	 * Both undo helpers only forward to the util bound to the constructor's quota.
	 */
	protected Result recycleAdjNoNDoQuotaAdjust(){
		return util.recycleAdjNoNDoQuotaAdjust();
	}
	
	protected Result doQuotaAdjust(){
		return util.doQuotaAdjust();
	}
}
