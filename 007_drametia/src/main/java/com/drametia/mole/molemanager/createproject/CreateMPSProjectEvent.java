/*
 * Adjusts a freshly created progress-settlement project when project events reach this listener. A
 * single shared instance is configured through its setters with a base file path, a
 * listing-or-quota mode, a period name and a creation date; those values stay in place for every
 * later trigger. On OPEN with a base path set, the listener unlocks the project and runs a chain
 * of transfer handlers that pull data from the base file. It then recalculates and overwrites the
 * period information. Any other event except CLOSE only adds the missing survey items and unlocks
 * the project.
 */
package com.drametia.mole.molemanager.createproject;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.extend.SurveyItem.ClassType;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.atom.shell.util.other.CostControlLogicHandler;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.createproject.handler.AddJCFeeHandle;
import com.drametia.mole.molemanager.createproject.handler.CleanPSAuditTransHandler;
import com.drametia.mole.molemanager.createproject.handler.CleanQTDetailCosttabTransHandler;
import com.drametia.mole.molemanager.createproject.handler.ContractTransHandler;
import com.drametia.mole.molemanager.createproject.handler.LockSurveyItemTransHandler;
import com.drametia.mole.molemanager.createproject.handler.ResetCostItemQtyTransHandler;
import com.drametia.mole.molemanager.createproject.handler.SavePSDB2HisHandler;
import com.drametia.mole.molemanager.createproject.handler.SumFinishQtyTransHandler;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectEvent;
import com.drametia.support.tools.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CreateMPSProjectEvent  implements IPrjEventListener{
	/**
	 * The shared instance holds all configuration fields, so a setter call affects every later
	 * trigger until it is called again.
	 */
	private static CreateMPSProjectEvent instance=new CreateMPSProjectEvent();
	/**
	 * A non-empty value selects the full handler-chain path on OPEN; null or empty falls through
	 * to the lighter path.
	 */
	private String baseFilePath;
	private boolean isListingPattern;
	private String currentPeriodName;
	private Date createDate;
	public static CreateMPSProjectEvent getInstance(){
		return instance;
	}
	public void setBaseFilePath(String baseFilePath) {
		this.baseFilePath = baseFilePath;
	}
	public void setListingPattern(boolean isListingPattern) {
		this.isListingPattern = isListingPattern;
	}
	public void setCurrentPeriodName(String currentPeriodName) {
		this.currentPeriodName = currentPeriodName;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	/**
	 * CLOSE is ignored entirely. An OPEN with an empty base path takes the same route as any other
	 * event.
	 */
	public void trigger(Project project, ProjectEvent event) {
		if (event==ProjectEvent.CLOSE){
			return;
		}
		if (event==ProjectEvent.OPEN){
			if (!StringUtil.isStringEmptyOrNull(baseFilePath)){
				List<String> auditNames=new DefaultPSServiceImpl().getAuditNames(project);
				// The handlers are built in this order and run together by progressHandlerProc.
				// Each one gets only what it needs: the audit names read from the project, the
				// base file path, or the listing flag.
				AbsBaseItemTransHandler handler=AbsBaseItemTransHandler.build(new AbsBaseItemTransHandler[]{
						new SavePSDB2HisHandler(),
						new LockSurveyItemTransHandler(),
						new CleanQTDetailCosttabTransHandler(),
						new CleanPSAuditTransHandler(auditNames),
						new ContractTransHandler(baseFilePath),
						new SumFinishQtyTransHandler(baseFilePath),
						new ResetCostItemQtyTransHandler(isListingPattern),						
						new AddJCFeeHandle()
				});
				// Audit, control and lock flags are cleared before the handlers run, so the
				// handlers act on an unlocked project.
				cancelCostAuditNControl(project);
				unLockListingNQuota(project);

				handler.progressHandlerProc(handler, project);
				// The handlers change quantities, so the project is notified and recalculated
				// before the new price-difference items evaluate their expressions.
				project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
				project.calc();
				addTotalHJCSurveyItem(project,true);
				updateCurrentInfo(project);
				return;
			}
		}
		// Unlike the OPEN branch, this path never overwrites existing period items and clears the
		// flags after the survey changes.
		addTotalHJCSurveyItem(project,false);
		createCurrentInfo(project);
		cancelCostAuditNControl(project);
		unLockListingNQuota(project);
	}
	private void updateCurrentInfo(Project project) {	
		updateCurrentCreateDate(project);
		updateCurrentPeriodName(project);
	}
	private void updateCurrentCreateDate(Project project) {
		Survey survey=project.getSurvey();		
		SurveyItem item=survey.getItemByName("本期创建时间");
		if (item==null){
			item=createSurveyItem(survey, "本期创建时间");
			item.setClassType(ClassType.DATE);
		}
		// The fallback of the current time is written back into the shared field, so later
		// triggers reuse that same date.
		if (createDate==null){
			createDate=new Date();
		}
		// The stored text is a four-digit year, then two-digit month and day, joined by hyphens.
		SimpleDateFormat sm=new SimpleDateFormat("yyyy-MM-dd");
		String value=sm.format(createDate);
		SurveyUtil.setSurveyValue(item, value);		
	}
	private void createCurrentInfo(Project project) {	
		createCurrentCreateData(project);
		createCurrentPeriodName(project);
	}

	/**
	 * This does nothing when the item already exists, so reopening a project keeps its recorded
	 * creation date.
	 */
	private void createCurrentCreateData(Project project) {
		Survey survey=project.getSurvey();		
		SurveyItem item=survey.getItemByName("本期创建时间");
		if (item!=null){
			return;
		}
		item=createSurveyItem(survey, "本期创建时间");
		item.setClassType(ClassType.DATE);
		SimpleDateFormat sm=new SimpleDateFormat("yyyy-MM-dd");
		String value=sm.format(new Date());
		SurveyUtil.setSurveyValue(item, value);
	}
	private void createCurrentPeriodName(Project project) {
		Survey survey=project.getSurvey();		
		SurveyItem item=survey.getItemByName("本期名称");
		if (item!=null){
			return;
		}
		item=createSurveyItem(survey, "本期名称");
		item.setClassType(ClassType.STRING);
		SurveyUtil.setSurveyValue(item, "本期");
	}
	/**
	 * New items are system items at level 2, inserted one position after whatever index
	 * survey.indexOf reports for the fee-quota item.
	 */
	private SurveyItem createSurveyItem(Survey survey,String name) {
		SurveyItem item=new SurveyItem();
		item.setName(name);
		item.setLevel(2);
		item.setSystem(true);
		int index=survey.indexOf("费用定额");
		survey.add(index+1,item);
		return item;
	}
	private void updateCurrentPeriodName(Project project) {
		Survey survey=project.getSurvey();		
		SurveyItem item=survey.getItemByName("本期名称");
		if (item==null){
			item=createSurveyItem(survey, "本期名称");
			item.setClassType(ClassType.STRING);
		}
		// An empty configured name is replaced by the default and stored back in the shared field.
		if (StringUtil.isEmpty(currentPeriodName)){
			currentPeriodName="本期";
		}
		SurveyUtil.setSurveyValue(item, currentPeriodName);
		
	}

	/**
	 * This runs only when neither price-difference item exists and a total-cost item does, so
	 * repeated triggers don't add duplicates.
	 */
	private void addTotalHJCSurveyItem(Project project,boolean needCalc ) {
		Survey survey=project.getSurvey();
		SurveyItem itemRg=survey.getItemByName("人工价差");
		SurveyItem itemCl=survey.getItemByName("材料价差");		
		SurveyItem totalItem=survey.getItemByName("总造价");
		if (itemRg!=null || itemCl!=null){
			return;
		}else{
			if (totalItem==null){
				return ;
			}else{
				try {
					// Both new items copy the total item's settings, keep only their own
					// expression code and start with an empty value. If the total sits at index 5,
					// labour goes to 6 and material to 7.
					SurveyItem surveyItemRg=totalItem.clone();
					
					surveyItemRg.setName("人工价差");
					surveyItemRg.setEditValue("RGJCHJ");
					SurveyItem surveyItemCl=totalItem.clone();					
					surveyItemCl.setName("材料价差");
					surveyItemCl.setEditValue("CLJCHJ");
					surveyItemRg.setValue("");
					surveyItemCl.setValue("");
					int index=survey.indexOf("总造价");
					survey.add(index+1, surveyItemRg);
					survey.add(index+2, surveyItemCl);
					if (needCalc){
						surveyItemRg.calcExpr();
						surveyItemCl.calcExpr();
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Turns off cost-control logic and clears the bidding, controlling, auditing and model states.
	 */
	protected void cancelCostAuditNControl(Project project) {
		CostControlLogicHandler.changeLogic(project,false);
		project.setInBiding(false);
		project.setInControlling(false);
		project.setInModel(null);
		project.setInAuditing(false);
	}
	/**
	 * Clears every listing and quota edit lock, then the overall listing lock.
	 */
	protected void unLockListingNQuota(Project project) {
		project.setListingCodeLock(false);
		project.setListingNameLock(false);
		project.setListingFeatureLock(false);
		project.setListingQtyLock(false);
		project.setListingUnitLock(false);
		project.setListingOrderLock(false);

		project.setQuotaNameLock(false);
		project.setQuotaUnitLock(false);
		project.setQuotaQtyLock(false);
		project.setQuotaOrderLock(false);

		project.setListingLock(false);
	}
}
