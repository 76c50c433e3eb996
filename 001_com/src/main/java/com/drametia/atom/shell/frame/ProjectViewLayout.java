/*
 * Rearranges the project editor views inside the AtomShellPerspective by replaying drag-and-drop
 * through the e4 DnD agents. Every constant's doLayout calls doSeparatorViewPart with itself,
 * which picks a main part stack. VerticalLayout and HorizontalLayout split each other editor-view
 * placeholder off to the right of or below that stack, and DefaultLayout drops them all back into
 * it. The view that had focus before the move is shown again afterwards.
 */
package com.drametia.atom.shell.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.workbench.PerspectiveInternalUtil;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.basic.ui.workbench.WorkbenchIntenalUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.impl.PlaceholderImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.addons.dndaddon.DnDManager;
import org.eclipse.e4.ui.workbench.addons.dndaddon.SplitDropAgent2;
import org.eclipse.e4.ui.workbench.addons.dndaddon.StackDropAgent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.ViewSite;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * 工程视图专用布局
 */


public enum ProjectViewLayout {
	
	/**
	 * Splits the project editor views off below the main stack.
	 */
	HorizontalLayout{
		@Override
		public void doLayout() {
			doSeparatorViewPart(this);		
		}
	},
	/**
	 * Splits the project editor views off to the right of the main stack.
	 */
	VerticalLayout{
		@Override
		public void doLayout() {
			doSeparatorViewPart(this);
		}
	},
	/**
	 * Merges all project editor views back into the main stack as tabs.
	 */
	DefaultLayout{
		@Override
		public void doLayout() {
			doSeparatorViewPart(this);
		}
	};
	
	public abstract void doLayout(); //Applying Logic
		
	private static void doSeparatorViewPart(ProjectViewLayout layout){		

		//1.得到所有stack
		List<PartStackImpl> viewStackImpls=getPartStackImpls();
		// Ends here when there are no part stacks to work on.
		if(CollectionUtil.isEmpty(viewStackImpls)){
			return;
		}		
		//2.主要找出常用工程的视图,本操作均为围绕该"主视图"
		PartStackImpl mainStack=null;		
		// The main stack is the folder AtomShellPerspective creates under FOLDER_ID.
		for (PartStackImpl partStackImpl : viewStackImpls) {
			String elementId=partStackImpl.getElementId();
			if(StringUtil.sameStr(elementId, AtomShellPerspective.FOLDER_ID)){
				mainStack=partStackImpl;
				break;
			}
		}
		// A main stack without a widget has not been rendered and has no CTabFolder, so the first
		// rendered stack is used in its place.
		if(mainStack==null||mainStack.getWidget()==null){
			//主视图没有CTabFolder面板，则找其他的CTabFolder面板
			for (PartStackImpl partStackImpl : viewStackImpls) {
				if(partStackImpl.getWidget()!=null){
					mainStack=partStackImpl;
					break;
				}
			}
		}
		if(mainStack==null||mainStack.getWidget()==null){
			return;
		}
		//3.dnd合并类
		Shell shell = ShellUtils.getActiveShell();
		// The DnDManager is read from the active shell's data under the key "DnDManager" and
		// drives both agents below.
		DnDManager dndMgr = (DnDManager) shell.getData("DnDManager");		
		// pos uses the codes listed on doSplitProjectViewStacks: 3 places the views on the right,
		// 1 places them below.
		if(layout==VerticalLayout){
			//垂直布局时，将视图从左往右划分开(3:放在右侧)
			doSplitProjectViewStacks(viewStackImpls,dndMgr,mainStack,3);				
		}else if(layout==HorizontalLayout){
			//水平布局时，将视图从上往下划分开(1:放在下方)
			doSplitProjectViewStacks(viewStackImpls,dndMgr,mainStack,1);				
		}else{
			//合并所有视图
			doMergeProjectViewStacks(viewStackImpls,dndMgr,mainStack);
		}		
	}
	
	/** 重新聚焦视图
	 * @param viewId
	 */
	private static void doRefocuseView(String viewId){
		ViewInternalUtil.showView(viewId);		
	}
	

	/**
	 * 得到所有视图布局
	 * @return
	 */
	private static List<PartStackImpl> getPartStackImpls() {
		// Returns null when the perspective is not found or its layout holds no PartStackImpl.
		Perspective persShell=PerspectiveInternalUtil.getPerspective(AtomShellPerspective.ID);		
		if(persShell==null){
			return null;
		}
		//all stacks
		WorkbenchWindow root=WorkbenchIntenalUtil.getActiveWorkbenchWindow();
		List<PartStackImpl> viewStackImpls = root.findElement(persShell.getLayout(), PartStackImpl.class);		
		if(CollectionUtil.isEmpty(viewStackImpls)){
			return null;
		}		
		return viewStackImpls;		
	}

	/**
	 * 划分视图使用DND
	 * @param dndMgr pos: 0 上方, 1 下方, 2 左侧, 3 右侧
	 */
	private static void doSplitProjectViewStacks(List<PartStackImpl> viewStackImpls,DnDManager dndMgr,PartStackImpl mainStack,int pos){		
		
		//得到当前焦点的视图id,聚焦
		String focusProjectViewId=getFocusViewId();
		// The first split is made relative to the main stack; each later one is made relative to
		// the container of the view dropped just before.
		SplitDropAgent2 splitAgen=new SplitDropAgent2(dndMgr);
		splitAgen.setRelToElement(mainStack);
		splitAgen.setWhere(pos);
		
		// Collected into a new list before any drop, so moving views does not change the list
		// being iterated.
		List<MStackElement> allStacks = getSplitProjectDetailViewStacks(viewStackImpls,mainStack);
		
		// Example: three views to split off plus the main stack give 4 panes, so the first drop
		// uses ratio 1-1/4 = 0.75, the next 1-1/3 ≈ 0.67 and the last 1-1/2 = 0.5.
		int totalViewCnt=allStacks.size()+1;//包含了mainStack自身也在一个Stack内
		float totalRatio=calcSplitRatio(totalViewCnt);		
		splitAgen.setRatio(totalRatio);
		for (MStackElement mStackElement : allStacks) {
			splitAgen.drop(mStackElement, null);
			//注意mStackElement是PlaceholderImpl
			MElementContainer<MUIElement> parent = ((PlaceholderImpl)mStackElement).getParent();
			//parent作为下一次dnd的目标
			splitAgen.setRelToElement(parent);
			//按剩余视图数重新计算ratio=1-1/totalCnt
			totalViewCnt--;
			// After the last drop the count reaches 1 and the ratio 0, which is set but no longer
			// used.
			totalRatio=calcSplitRatio(totalViewCnt);
			splitAgen.setRatio(totalRatio);				
		}
		doRefocuseView(focusProjectViewId);
	}

	/**
	 * 得到焦点视图ID
	 * @return
	 */
	private static String getFocusViewId() {
		// Reads the element id from the active view's model so the same view can be shown again
		// after the rearrangement.
		IWorkbenchPart actViewPart = ViewInternalUtil.getActiveViewPart();
		//视图id
		return ((ViewSite)actViewPart.getSite()).getModel().getElementId();
	}
	
	/**
	 * 使用DND合并所有的stack
	 * @param viewStackImpls
	 * @param dndMgr
	 * @param mainStack
	 */
	private static void doMergeProjectViewStacks(List<PartStackImpl> viewStackImpls,DnDManager dndMgr,PartStackImpl mainStack){
		String focusViewId=getFocusViewId();
		// Removing the main stack keeps its own views out of the drop list, so null is passed
		// below as the stack to exclude.
		viewStackImpls.remove(mainStack);//1.从所有stack中移除主stack
		
		//2.以mainStack为中心将其他的View对应Stack全部放置在新位置
		StackDropAgent agent=new StackDropAgent(dndMgr);
		// Every drop targets the main stack's CTabFolder, so each moved view becomes a tab there.
		agent.setDropStack(mainStack);
		agent.setDropCTF((CTabFolder)mainStack.getWidget());
		
		//3.stack中的View反向Dnd回主stack 
		List<MStackElement> removeItems = getSplitProjectDetailViewStacks(viewStackImpls,null);
		for (MStackElement mStackElement : removeItems) {
			agent.drop(mStackElement);
		}
		doRefocuseView(focusViewId);
	}
	


	/**
	 * 计算DropAgent中设置的ratio,ratio=1-1/总面板数
	 * @param splitCnt
	 * @return
	 */
	private static float calcSplitRatio(int splitCnt) {
		float result=1.0f;
		// A count of zero or less gives 1.0; a count of 1 gives 0.
		if(splitCnt>0){
			result=1.0f-1.0f/splitCnt;
		}
		return result;
	}

	
	/**
	 * 得到需要划分的工程编辑器视图项
	 * @return
	 */
	private static List<MStackElement> getSplitProjectDetailViewStacks(List<PartStackImpl> viewStackImpls,PartStackImpl excludeMainStack){
		
		IProjectEditorService prjEditorService = (IProjectEditorService) ServiceFactory
				.createService(IProjectEditorService.class);
		//当前工程的编辑器
		String editorID=prjEditorService.getProjectEditorID();
		
		//主stack中的视图
		List<MStackElement> excludeMEs = new ArrayList<MStackElement>();
		// Views already inside the excluded stack are skipped, so only views outside the main
		// stack are moved.
		if(excludeMainStack!=null){
			excludeMEs=excludeMainStack.getChildren();
		}
		List<MStackElement> removeElements=new ArrayList<MStackElement>();
		for (PartStackImpl partStackImpl : viewStackImpls) {
			List<MStackElement> subStacks = partStackImpl.getChildren();
			if(CollectionUtil.isEmpty(subStacks)){
				continue;
			}		
			for (Iterator<MStackElement> iterator = subStacks.iterator(); iterator.hasNext();) {
				MStackElement mStackElement = iterator.next();					
				String elementId=mStackElement.getElementId();
				if(excludeMEs.contains(mStackElement)){
					continue;
				}
				if(StringUtil.isStringEmptyOrNull(elementId)){
					continue;
				}
				// Only elements whose id has the form editorID:suffix are collected; the bare
				// editor id and all other views stay where they are.
				if(!elementId.startsWith(editorID+":")){
					//此设计仅限于编辑器的视图id,带冒号的后缀名
					continue;
				}
				removeElements.add(mStackElement);		
			}			
		}		
		return removeElements;
	}
}
