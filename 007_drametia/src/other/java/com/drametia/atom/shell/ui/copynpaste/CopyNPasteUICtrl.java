/*
 * Pastes the clipboard into a project through a paste-option wizard and a progress dialog, calling
 * CopyNPasteHandler.paste directly. Before pasting, it can check whether quotas from unpurchased
 * libraries would pass a use cap of 20. The doPaste overloads validate the target and load the
 * clipboard model. doPasteItem, or the option overload, shows the wizard. showPasteProgress then
 * pastes and refreshes the source project after a cross-project cut. confirmPaste gathers the
 * clipboard's quotas, count tallies them, and judgeInfos compares them against recorded use and
 * asks the user whether to go on.
 */
package com.drametia.atom.shell.ui.copynpaste;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.UnuseQuotaInfo;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.ClipObject;
import com.drametia.atom.cost.extend.clipboard.ClipType;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.copynpaste.wizard.PasteOptionWizardDialog;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 复制粘贴数据处理
 */
public class CopyNPasteUICtrl{
	
	public static String doPaste(BaseItem target) throws InvocationTargetException, InterruptedException{
		// Defaults procCondSet to true.
		return doPaste(target,true);
	}
	
	/**
	 *粘贴数据
	 */
	public static String doPaste(BaseItem target,boolean procCondSet) throws InvocationTargetException, InterruptedException
	{
		if(target == null){
			return null;
		}
		if( !CopyNPasteHandler.canPaste(target) ){
			return null;
		}
		IBaseItem root = target.getRoot();
		if(!(root instanceof Project)){
			return null;
		}
		
		//初始化粘贴对象
		Project project = (Project)root;
		ClipModel model = CopyNPasteHandler.initForPaste(project);
		if(model == null){
			//粘贴内容为空
			return null;
		}
		// procCondSet is only handed on to the wizard constructor.
		return doPasteItem(target, project, model,procCondSet);
	}
	
	private static String doPasteItem(BaseItem target, Project project,
									  ClipModel model,boolean procCondset)throws InvocationTargetException, InterruptedException {
		// Once initForPaste has returned a model, clearAfterPaste runs whether the wizard is
		// cancelled, the paste finishes or an exception is thrown.
		try{
    		//打开向导
    		CommonWizardDialog dialog = new PasteOptionWizardDialog(ShellUtils.getActiveShell(),target,model,
    				project.getMaterialList(),procCondset);
			dialog.setPageSize(650,500);
			if(dialog.open()!=Window.OK){
				//取消
				return null;
			}
			StringBuffer idPath = new StringBuffer();
			showPasteProgress(model,target,idPath);
			return idPath.toString();
    	}finally {
    		CopyNPasteHandler.clearAfterPaste();
		}
	}

	/**
	 * Returns true, meaning go on, when there is no target, the root is not a Project, the
	 * clipboard is empty or no unused-quota info is recorded. It returns false only when the user
	 * answers no.
	 */
	public static boolean confirmPaste(Shell shell,BaseItem target,ClipModel model) {
		if(target == null){
			return true;
		}
		IBaseItem root = target.getRoot();
		if(!(root instanceof Project)){
			return true;
		}
		Project project = (Project)root;
		List<ClipObject> objs = model.getClipObjs();
		if(CollectionUtil.isEmpty(objs)){
			return true;
		}
		QuotaHelper helper = project.getQuotaHelper();
		List<UnuseQuotaInfo> infos = helper.getUnuseQuotaInfos();
		if(CollectionUtil.isEmpty(infos)){
			return true;
		}
		//查找记录的关联定额
		Set<Quota> quotas = new HashSet<>();
		for (ClipObject clipObject:objs){
			BaseItem clip = clipObject.getClipObj();
			// A clipped Quota counts itself; any other item contributes the Quota children
			// returned by getChildrenByClass. The set drops the same Quota object reached twice.
			if(clip instanceof Quota){
				quotas.add((Quota) clip);
			}else{
				List<Quota> list = clip.getChildrenByClass(Quota.class);
				quotas.addAll(list);
			}
		}
		// count keys its map by getQuotaDef(), while judgeInfos looks it up by the specialty's
		// getShortName(). A tally matches only where those strings are equal.
		return judgeInfos(shell,infos,count(quotas));
	}

	private static boolean judgeInfos(Shell shell,List<UnuseQuotaInfo> infos, Map<String, Integer> map) {
		List<String> list = new ArrayList<>();
		for(UnuseQuotaInfo info : infos){
			AvailableQuotaSpecialty aqs = info.getQuotaSpecialty();
			if(aqs == null){
				continue;
			}
			Integer integer = map.get(aqs.getShortName());
			// Example: 5 clipped quotas plus a use count of 16 gives 21, above 20, so the
			// specialty is listed; 4 plus 16 gives 20 and is not. Specialties with no clipped
			// quotas are skipped.
			if(integer == null || (integer + info.getUseCount()) <= 20){
				//不超过,不提示
				continue;
			}
			//超过20个,提醒
			list.add(new StringBuilder("【").append(aqs.getSpec()).append("】").toString());
		}
		if(! list.isEmpty()){
			// A reply of 0 from openQuestion counts as yes.
			if( DialogAssistant.openQuestion(String.format("以下未购买定额库：%s \n已达到20条使用上限，超过的定额将自动转换为补充定额，是否继续粘贴",StringUtil.join(list, ","))) == 0){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Example: quotas with definitions A, A and B give {A=2, B=1}.
	 */
	private static Map<String, Integer> count(Set<Quota> quotas) {
		Map<String, Integer> map = new HashMap<>();
		for (Quota quota:quotas){
			String quotaDef = quota.getQuotaDef();
			Integer times = map.get(quotaDef);
			if(times == null){
				times = 1;
			}else{
				times = times + 1;
			}
			map.put(quotaDef,times);
		}
		return map;
	}

	/**
	 *粘贴数据  (指定粘贴位置)
	 */
	public static String doPaste(BaseItem target,ClipBoardOptionContext.PastePositionOption option) throws InvocationTargetException, InterruptedException
	{
		if(target == null){
			return null;
		}
		if( !CopyNPasteHandler.canPaste(target) ){
			return null;
		}
		IBaseItem root = target.getRoot();
		if(!(root instanceof Project)){
			return null;
		}
		
		//初始化粘贴对象
		Project project = (Project)root;
		ClipModel model = CopyNPasteHandler.initForPaste(project);
		if(model == null){
			//粘贴内容为空
			return null;
		}
		
		try{
			//打开向导
			CommonWizardDialog dialog = new PasteOptionWizardDialog(ShellUtils.getActiveShell(),target,model,
					project.getMaterialList());
			// The position option is stored before open() so the wizard can see it.
			CopyNPasteHandler.context.setPositionOption(option);
			dialog.setPageSize(650,500);
			if(dialog.open()!=Window.OK){
				//取消
				return null;
			}
			StringBuffer idPath = new StringBuffer();
			showPasteProgress(model,target,idPath);
			return idPath.toString();
		}finally {
			CopyNPasteHandler.clearAfterPaste();
		}
	}
	
	/**
	 * 显示粘贴处理数据对象进度
	 */
	private static void showPasteProgress(final ClipModel model,final BaseItem target,final StringBuffer idPath)
			throws InvocationTargetException, InterruptedException
	{
		ProgressDialog pd = new ProgressDialog(Display.getCurrent().getActiveShell(),"粘贴进度信息");
		pd.setCancelable(false);
		pd.run(true,false, new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
			{
				//执行
				try {
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("粘贴中……");
					CopyNPasteHandler.setProgress(jp);
					// A BusinessException is swallowed, so doPaste still returns whatever idPath
					// holds, and the cut refresh below still runs.
					CopyNPasteHandler.paste(model,target,idPath,true);
				} catch (BusinessException e) {
					//错误了|取消了
				}
			}
		});
		
		//是否为剪切粘贴 如果不是同一个项目,需要刷新当前选中项目
		if(model.getCurrentClipType() == ClipType.CUT )
		{
			// Reference comparison: only a cut from a different project refreshes that source
			// project's detail view.
			if(model.getProject() != target.getRoot())
			{
				ProjectViewUtils.refreshProjectDetailView(model.getProject());
			}
		}
	}

}
