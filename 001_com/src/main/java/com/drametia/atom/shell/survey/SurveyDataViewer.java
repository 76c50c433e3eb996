/*
 * Lets the user view and edit survey items shown as tree-node rows in a grid. An edit to
 * "data.value" is cleaned of line breaks and tabs and stored for FLOAT items. For FLOAT and
 * EXPRESSION items it then reruns the owning survey's calculation, sends audit and calc
 * notifications up and down from the owning cost item, and recalculates the whole project. Reading
 * "data.name" gives the item name with its unit in brackets, or swaps two section labels depending
 * on the project's "取费层次" survey value. Errors from casting or parsing are reported in an
 * information dialog instead of being thrown.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class SurveyDataViewer extends EasyDataViewer {

	/**
	 * Only read in getFieldValue to check for a SpecListing holder; it stays null until
	 * setSurveyHolder is called, which turns off the label swap.
	 */
	private ISurvey surveyHolder;
	
	public void setSurveyHolder(ISurvey surveyHold){
		surveyHolder = surveyHold;
	}
	
	public AbstractDataViewer.RefreshType setFieldValue(Object obj,
			String fieldName, Object element) {
		// The name column is read-only here; NONE means nothing is written and no refresh happens.
		if ("data.name".equals(fieldName)){
			return AbstractDataViewer.RefreshType.NONE;
		} 
		else if ("data.value".equals(fieldName)){
			TreeNode treeNode = (TreeNode)obj;
			SurveyItem item = (SurveyItem)treeNode.getData();
			if(element instanceof String){
				// Pasted text such as "12.5\r\n" becomes "12.5", so the stored value is always a
				// single line.
				element = ((String) element).replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", "");
			}
			try{
				// The item's survey must belong to a CostItem whose root is a Project; a failed
				// cast is caught below and shown as an input error.
				CostItem costItem = (CostItem)item.getOwner().getOwner();
				Project project = (Project)costItem.getRoot();
				
				// The project is marked dirty for an edit of any class type, even one that falls
				// through to super.setFieldValue.
				project.setDirty(true);
				
				// Only FLOAT items store the edit here; EXPRESSION items only trigger the
				// recalculation, and other types go to super.setFieldValue.
				if(item.getClassType() == SurveyItem.ClassType.EXPRESSION || item.getClassType() == SurveyItem.ClassType.FLOAT){
					if(SurveyItem.ClassType.FLOAT == item.getClassType()) {
						
						item.setValue(String.valueOf(element));
					}
					
					// The survey is recalculated first so the cost item's notifications and the
					// final project.calc() see the new value.
					item.getOwner().calcSurvey();
					costItem.calcAuditNotify(costItem, IMessage.MsgType.UPMSG_TYPE);				
					costItem.calcAuditNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
					costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
					costItem.calcNotify(costItem, IMessage.MsgType.DOWNMSG_TYPE);
					project.calc();
					
					return AbstractDataViewer.RefreshType.TABLE;
				}
			}catch(Exception e){
				
				// The message uses the item's name and its type name; TABLE is returned so the
				// grid redraws with the value that is actually stored.
				String info = String.format("输入错误，字段“%s”类型为“%s”", item.getName(), item.getClassType().getName());
				DialogAssistant.openInfomation(info);
				return AbstractDataViewer.RefreshType.TABLE;
			}
		}
		// Reached by every field other than the two above, and by value edits of types other than
		// EXPRESSION and FLOAT.
		return super.setFieldValue(obj, fieldName, element);
		
	}

	public Object getFieldValue(Object obj, String fieldName) {
		TreeNode treeNode = (TreeNode)obj;
		SurveyItem item = (SurveyItem)treeNode.getData();
		if ("data.name".equals(fieldName)){
			// A null or blank unit gives the plain name; otherwise name "Area" with unit "m2"
			// shows as "Area(m2)".
			if(item.getUnit() == null || "".equals(item.getUnit().trim())) {
				CostItem costItem = (CostItem)item.getOwner().getOwner();
				Project project = (Project)costItem.getRoot();
				// The two label swaps apply only when the holder is a SpecListing and the project
				// survey's "取费层次" value matches exactly.
				if(surveyHolder instanceof SpecListing && "单位工程取费".equals(SurveyUtil.getSurveyItemValue(project.getSurvey(), "取费层次"))
						&& "分部信息".equals(item.getName())) {
					return "单位信息";
				}
				if(surveyHolder instanceof SpecListing && "分部工程取费".equals(SurveyUtil.getSurveyItemValue(project.getSurvey(), "取费层次"))
						&& "单位信息".equals(item.getName())) {
					return "分部信息";
				}
				
				return item.getName();
			}
			else {
				return new StringBuilder(String.valueOf(item.getName())).append('(').append(item.getUnit()).append(')').toString();
			}
		}else if("发包价合计".equals(item.getName())) {
			// The stored value must parse as a double for this row to be formatted.
			return StringUtil.formatDecimalByDef(Double.valueOf(item.getValue()));
		}else if("平米经济指标".equals(item.getName())){
			try{
				// A zero value shows as an empty cell; a value that will not parse shows a dialog
				// and also an empty cell.
				if(NumberUtil.doubleIsZero(Double.valueOf(item.getValue())))
					return "";
			}catch(Exception e){
				
				DialogAssistant.openInfomation("非海迈工程");
				return "";
			}
			return super.getFieldValue(obj, fieldName);
		}
						
		return super.getFieldValue(obj, fieldName);
	}

}
