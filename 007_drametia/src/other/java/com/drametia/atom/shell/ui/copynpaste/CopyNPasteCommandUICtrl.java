/*
 * Runs a paste of the clipboard into a project tree. Each doPaste overload checks the target,
 * loads the clipboard model through CopyNPasteHandler and shows a paste-option wizard. It then
 * runs a CopyNPasteCommand or CutNPasteCommand through CommandHistoryManager under a progress
 * dialog, and returns the id path the command writes into a StringBuffer. State is shared through
 * CopyNPasteHandler's statics: the position option and progress are set on it, and clearAfterPaste
 * runs once a model exists. For quota-priced projects, clipboard listings are first replaced by
 * their children. getGrpLevelOwner walks owners up to the nearest group-level cost item.
 */
package com.drametia.atom.shell.ui.copynpaste;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.cost.extend.clipboard.ClipObject;
import com.drametia.atom.cost.extend.clipboard.ClipType;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.command.speclisting.CopyNPasteCommand;
import com.drametia.atom.shell.command.speclisting.CutNPasteCommand;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.copynpaste.wizard.PasteOptionWizardDialog;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

/**
 * 复制粘贴数据处理
 */
public class CopyNPasteCommandUICtrl{
	
	/**
	 *粘贴数据
	 */
	public static String doPaste(BaseItem target) throws InvocationTargetException, InterruptedException
	{
		// A null return means nothing was pasted: no target, target not pastable, root not a
		// Project, empty clipboard, or the wizard was cancelled.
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
		// The model must exist before the wizard, which reads it. On this null return the try
		// below is never entered, so clearAfterPaste is not called.
		ClipModel model = CopyNPasteHandler.initForPaste(project);
		if(model == null){
			//粘贴内容为空
			return null;
		}
		
		try{
			//打开向导
			CommonWizardDialog dialog = new PasteOptionWizardDialog(ShellUtils.getActiveShell(),target,model,
					project.getMaterialList());
			dialog.setPageSize(650,500);
			// Any return code other than 0 is handled as a cancel.
			if(dialog.open()!=0){
				//取消
				return null;
			}
			StringBuffer idPath = new StringBuffer();
			// This overload passes a null pasteIndex; the third overload passes its int index,
			// boxed.
			showPasteProgress(model,target,idPath,null);
			return idPath.toString();
		}finally {
			// Runs after cancel, success or an exception alike, so the handler's paste state never
			// outlives one doPaste call.
			CopyNPasteHandler.clearAfterPaste();
		}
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
			// The option is stored on the shared context after the dialog is built but before
			// open(), so the wizard pages can read it.
			CopyNPasteHandler.context.setPositionOption(option);
			dialog.setPageSize(650,500);
			if(dialog.open()!=0){
				//取消
				return null;
			}
			StringBuffer idPath = new StringBuffer();
			showPasteProgress(model,target,idPath,null);
			return idPath.toString();
		}finally {
			CopyNPasteHandler.clearAfterPaste();
		}
	}
	
	/**
	 *粘贴数据 (指定粘贴位置,指定粘贴索引位置)
	 */
	public static String doPaste(BaseItem target,int pasteIndex,ClipBoardOptionContext.PastePositionOption option) throws InvocationTargetException, InterruptedException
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
			CopyNPasteHandler.context.setPositionOption(option);
			dialog.setPageSize(650,500);
			if(dialog.open()!=0){
				//取消
				return null;
			}
			StringBuffer idPath = new StringBuffer();
			showPasteProgress(model,target,idPath,pasteIndex);
			return idPath.toString();
		}finally {
			CopyNPasteHandler.clearAfterPaste();
		}
	}
	
	/**
	 * 显示粘贴处理数据对象进度
	 */
	private static void showPasteProgress(final ClipModel model,final BaseItem target,final StringBuffer idPath,final Integer pasteIndex)
			throws InvocationTargetException, InterruptedException 
	{
		//处理数据关联项目对象关系
		IBaseItem root = target.getRoot();
		if(root instanceof Project){
			// The model's clip list is rewritten here, before the command is built, so the command
			// pastes the substituted items.
			dealModelClipObjs(model,root);
		}
		
		ProgressDialog pd = new ProgressDialog(Display.getCurrent().getActiveShell(),"粘贴进度信息");
		pd.setCancelable(false);
		pd.run(true,false, new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
			{
				JobProgress jp = new JobProgress(monitor);
				jp.setMessage("粘贴中……");
				// Registers this monitor on the handler's static state so paste code running
				// inside the command can report progress to it.
				CopyNPasteHandler.setProgress(jp);
				
				//执行命令
				if(model.getCurrentClipType() == ClipType.COPY) //复制
				{
					// Only COPY takes this branch; every other clip type is executed as a cut.
					CommandHistoryManager.getInstance().execute(new CopyNPasteCommand(model,target,idPath,pasteIndex));
				}
				else //CUT
				{
					CommandHistoryManager.getInstance().execute(new CutNPasteCommand(model,target,idPath,pasteIndex));
				}
			}
		});
		
		//是否为剪切粘贴 如果不是同一个项目,需要刷新当前选中项目
		if(model.getCurrentClipType() == ClipType.CUT )
		{
			// This is a reference comparison. A cut from another project changes that source
			// project, so its detail view is refreshed; a cut within the target's own project
			// refreshes nothing here.
			if(model.getProject() != target.getRoot())
			{
				ProjectViewUtils.refreshProjectDetailView(model.getProject());
			}
		}
	}
	
	/**
	 * 处理复制移动数据,定额计价时剪切板中的清单由其子项替代
	 */
	private static void dealModelClipObjs(ClipModel model,IBaseItem root){
		Project project = (Project)root;
		//是否定额计价
		boolean isQuotaPriceCost = project.isQuotaPricingType();
		List<ClipObject> list = model.getClipObjs();
		Class<? extends BaseItem> clipClassType = model.getClipClassType();
		
		// An explicit iterator is used because addMoveListings removes entries through
		// iterator.remove(); removing through the list during the loop would throw
		// ConcurrentModificationException.
		Iterator<ClipObject> iterator = list.iterator();
		ClipObject clipObject = null;
		List<BaseItem> needAdds = new ArrayList<BaseItem>();
		while(iterator.hasNext())
		{
			clipObject = iterator.next();
			addMoveListings(isQuotaPriceCost,clipClassType,iterator,needAdds,clipObject);
		}
		// Children are appended only after the loop ends, so the iteration is not disturbed. Each
		// one is wrapped as (original, clone).
		if(!CollectionUtil.isEmpty(needAdds))
		{
			//重新构建克隆对象
			List<ClipObject> clipObjs = model.getClipObjs();
			try {
				for (BaseItem item : needAdds) {
					clipObjs.add(new ClipObject(item,item.clone()));
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies only when the project is quota-priced and the clip class is not Caption. Example:
	 * clipboard [ListingA(q1,q2), X] leaves [X] and needAdds [q1,q2]; after the rebuild it becomes
	 * [X, q1, q2]. A listing with no children is simply dropped.
	 */
	private static void addMoveListings(boolean isQuotaPriceCost,
			Class<? extends BaseItem> clipClassType, Iterator<ClipObject> iterator,
			List<BaseItem> needAdds, ClipObject clipObject) {
		BaseItem baseItem = clipObject.getClipObj();
		if( isQuotaPriceCost )
		{
			if(baseItem instanceof Listing)
			{
				if(clipClassType == Caption.class) //分部分项
				{
					return ;
				}
				else
				{
					//剪切板中移除清单对象,将其子项单独存储
					iterator.remove();
					//优先取源对象
					Listing listing = (Listing)baseItem;
					// Children are taken from the source listing when the clip's source is a
					// Listing, rather than from the clipboard copy.
					if(clipObject.getSrc() instanceof Listing)
					{
						listing = (Listing) clipObject.getSrc();
					}
					if(listing.hasChildren())
					{
						needAdds.addAll(listing.getChildren());
					}
				}
			}
		}
	}

	/**
	 * 获取对象级别所在的分组费用级别
	 */
	public static CostItem getGrpLevelOwner(BaseItem baseItem){
		// Climbs owners until it reaches a GrpListing, StepCost or Project. If none is found, it
		// stops at the topmost item that has no owner and returns that.
		BaseItem currItem = baseItem;
		while(!(currItem instanceof GrpListing) && !(currItem instanceof StepCost)
				&& !(currItem instanceof Project)){
			if(currItem.getOwner() == null){
				break;
			}
			currItem = (BaseItem) currItem.getOwner();
		}
		return (CostItem) currItem;
	}
	
}
