/*
 * Drives pasting from the UI. Each doPaste overload checks that the target can take a paste and
 * sits under a Project, gets a ClipModel from CopyNPasteHandler, and opens a
 * PasteOptionWizardDialog. On OK it runs the paste under a progress dialog that fills a
 * StringBuffer with the path it returns. CopyNPasteHandler.clearAfterPaste runs in a finally
 * block, so handler state is reset after an OK, a cancel or a failed paste. confirmPaste is a
 * separate check that counts clipped quotas and asks the user whether to go on when unpurchased
 * quota libraries would pass 20 uses.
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

public class CopyNPasteUICtrl {
	
	/**
	 * Returns null when the target is null, cannot take a paste, is not under a Project, or no
	 * clip model is ready; otherwise pastes with procCondSet set to true.
	 */
	public static String doPaste(BaseItem target) throws InvocationTargetException, InterruptedException{
		if(target!=null&&CopyNPasteHandler.canPaste(target)){
			IBaseItem root=target.getRoot();
			if(!(root instanceof Project)){
				return null;
			}
			Project project=(Project) root;
			ClipModel model=CopyNPasteHandler.initForPaste(project);
			if(model==null){
				return null;
			}
			return doPasteItem(target, project, model,true);
		}
		return null;
	}
	
	/**
	 * Same flow as the overload above, except the caller chooses the procCondSet flag passed to
	 * the wizard.
	 */
	public static String doPaste(BaseItem target,boolean procCondSet) throws InvocationTargetException, InterruptedException{
		if(target!=null&&CopyNPasteHandler.canPaste(target)){
			IBaseItem root=target.getRoot();
			if(!(root instanceof Project)){
				return null;
			}
			Project project=(Project) root;
			ClipModel model=CopyNPasteHandler.initForPaste(project);
			if(model==null){
				return null;
			}
			return doPasteItem(target, project, model,procCondSet);
		}
		return null;
	}

	/**
	 * Returns the id path written by the paste, or null when the wizard is not closed with OK.
	 */
	private static String doPasteItem(BaseItem target, Project project,
			ClipModel model, boolean procCondset)
			throws InvocationTargetException, InterruptedException {
		try{
			CommonWizardDialog dialog=new PasteOptionWizardDialog(ShellUtils.getActiveShell(),
					target,model,project.getMaterialList(),procCondset);
			dialog.setPageSize(650, 500);
			if(dialog.open()!=Window.OK){
				return null;
			}
			// CopyNPasteHandler.paste fills this buffer inside the progress runnable, and it is
			// read only after showPasteProgress returns.
			StringBuffer idPath=new StringBuffer();
			showPasteProgress(model, target, idPath);
			return idPath.toString();
		}finally{
			CopyNPasteHandler.clearAfterPaste();
		}
	}
	
	/**
	 * Returns true whenever there is nothing to check (no target, no Project root, no clip objects
	 * or no unused-quota infos), and false only when the user declines the question in judgeInfos.
	 */
	public static boolean confirmPaste(Shell shell,BaseItem target,ClipModel model){
		if(target==null){
			return true;
		}
		IBaseItem root=target.getRoot();
		if(!(root instanceof Project)){
			return true;
		}
		Project project=(Project) root;
		List<ClipObject> objs=model.getClipObjs();
		if(CollectionUtil.isEmpty(objs)){
			return true;
		}
		QuotaHelper helper=project.getQuotaHelper();
		List<UnuseQuotaInfo> infos=helper.getUnuseQuotaInfos();
		if(CollectionUtil.isEmpty(infos)){
			return true;
		}
		// A set, so a quota reached twice, directly and as a child of another clipped item, is
		// counted once (by Quota equality).
		Set<Quota> quotas=new HashSet<Quota>();
		for(ClipObject clipObject:objs){
			BaseItem clip=clipObject.getClipObj();
			if(clip instanceof Quota){
				quotas.add((Quota) clip);
			}else{
				// A non-quota clip adds the Quota items that getChildrenByClass returns for it.
				List<Quota> list=clip.getChildrenByClass(Quota.class);
				quotas.addAll(list);
			}
		}
		return judgeInfos(shell, infos, count(quotas));
	}

	/**
	 * Map keys are quota definitions from count, looked up by the specialty's short name. For
	 * example, 15 earlier uses plus 6 pasted gives 21, which is over 20 and lists that library; 14
	 * plus 6 gives exactly 20 and does not.
	 */
	private static boolean judgeInfos(Shell shell,List<UnuseQuotaInfo> infos, Map<String, Integer> map) {
		List<String> list=new ArrayList<String>();
		for(UnuseQuotaInfo info:infos){
			AvailableQuotaSpecialty aqs=info.getQuotaSpecialty();
			if(aqs==null){
				continue;
			}
			Integer integer=map.get(aqs.getShortName());
			if(integer==null){
				continue;
			}
			// unpurchased quota libraries allow at most 20 uses
			if(integer+info.getUseCount()>20){
				list.add("【"+aqs.getSpec()+"】");
			}
		}
		if(!list.isEmpty()){
			// Only answer index 0 lets the paste go on; any other index stops it.
			int index=DialogAssistant.openQuestion(
					String.format("以下未购买定额库："
							+ "%s \n已达到20条使用上限，超过的定额将自动转换为补充定额，是否继续粘贴"
							, StringUtil.join(list, ",")));
			if(index==0){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts quotas per getQuotaDef value. For example, three quotas with definitions A, A and B
	 * give {A=2, B=1}.
	 */
	private static Map<String, Integer> count(Set<Quota> quotas) {
		Map<String,Integer> map=new HashMap<String,Integer>();
		for(Quota quota:quotas){
			String quotaDef=quota.getQuotaDef();
			Integer times=map.get(quotaDef);
			if(times==null){
				times=1;
			}else{
				times+=1;
			}
			map.put(quotaDef, times);
		}
		return map;
	}

	/**
	 * Like the other overloads, but it stores the paste position option on the shared
	 * CopyNPasteHandler.context and uses the wizard constructor without a procCondSet flag.
	 */
	public static String doPaste(BaseItem target, ClipBoardOptionContext.PastePositionOption option) throws InvocationTargetException, InterruptedException {
		if(target!=null&&CopyNPasteHandler.canPaste(target)){
			IBaseItem root=target.getRoot();
			if(!(root instanceof Project)){
				return null;
			}
			Project project=(Project) root;
			ClipModel model=CopyNPasteHandler.initForPaste(project);
			if(model==null){
				return null;
			}
			try{
				CommonWizardDialog dialog=new PasteOptionWizardDialog(ShellUtils.getActiveShell(),target,model,project.getMaterialList());
				// Set before the dialog opens and the paste runs; clearAfterPaste in the finally
				// block follows it even on cancel.
				CopyNPasteHandler.context.setPositionOption(option);
				dialog.setPageSize(650, 500);
				if(dialog.open()!=Window.OK){
					return null;
				}
				StringBuffer idPath=new StringBuffer();
				showPasteProgress(model, target, idPath);
				return idPath.toString();
			}finally{
				CopyNPasteHandler.clearAfterPaste();
			}
		}
		return null;
	}

	private static void showPasteProgress(final ClipModel model,
			final BaseItem target,final StringBuffer idPath) throws InvocationTargetException,
			InterruptedException {
		ProgressDialog pd = new ProgressDialog(Display.getCurrent().getActiveShell(),"粘贴进度信息");
		pd.setCancelable(false);
		pd.run(true,false, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
				try {
					JobProgress jp=new JobProgress(monitor);
					jp.setMessage("粘贴中……");
					// The progress reporter is registered on the handler before paste runs, so the
					// paste reports to this dialog's monitor.
					CopyNPasteHandler.setProgress(jp);
					CopyNPasteHandler.paste(model,target,idPath,true);
				} catch (BusinessException e) {
					// syncExec shows the message on the UI thread. The exception is then rethrown
					// wrapped, so doPaste's caller gets an InvocationTargetException and no path.
					Display.getDefault().syncExec(() -> DialogAssistant.openInfomation(e.getMessage()));
					throw new InvocationTargetException(e, e.getMessage());
				}
			}
		});
		// After a cut, the source project's detail view is refreshed only when the source project
		// is not the target's root.
		if(model.getCurrentClipType()== ClipType.CUT){
			if(model.getProject()!=target.getRoot()){
				ProjectViewUtils.refreshProjectDetailView(model.getProject());
			}
		}
	}
}
