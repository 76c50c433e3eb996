/*
 * Static helpers that find ProjectDetailView instances in the workbench and tell their tree, tab
 * items or toolbar to refresh, plus a way to merge extension-contributed views into ViewsArrange
 * lists. Most refresh methods start from getActiveProjectDetailView, so they do nothing unless the
 * active part is a ProjectDetailView. refreshCTabItemFunc, refreshProjectTrees and the two BC
 * methods instead walk every view reference from ViewInternalUtil.getViewReferences. Per-project
 * lookups get the view ID from IProjectEditorService and use the project's index in
 * ProjectHelperManager as the secondary ID. getActiveProject falls back to ProjectHelperManager
 * when no detail view is active.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.service.IProjectEditorService;
import com.drametia.atom.shell.frame.views.config.ViewItem;
import com.drametia.atom.shell.frame.views.config.ViewsArrange;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;

public class ProjectViewUtils {
    /**
     * Extension point read by addViewItem2ProjectViewsArrange; each contribution supplies viewID,
     * secondaryID and level attributes.
     */
    private static final String PROJECT_VIEW_EXTENSION_POINT_ID  ="com.drametia.atom.project.views";

    /**
     * Returns the first arrangement whose level equals the given level, or null for a null or
     * empty list or when nothing matches. equals is called on each arrangement's level, so an
     * arrangement with a null level throws, while a null argument simply matches nothing.
     */
    private static ViewsArrange getViewsArrangeByLevel(String level,List<ViewsArrange> viewsArrangeList){
        if (viewsArrangeList != null && viewsArrangeList.size() > 0) {
            for (ViewsArrange viewsArrange : viewsArrangeList) {
                if (viewsArrange.getLevel().equals(level)) {
                    return viewsArrange;
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * For each contribution to the extension point, finds the arrangement with the same level and
     * inserts a ViewItem for it in the "Right" folder layout. Contributions whose level matches no
     * arrangement are skipped, and matching arrangements are changed in place through their item
     * lists.
     */
    public static void addViewItem2ProjectViewsArrange(List<ViewsArrange> viewsArrangeList){
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor(PROJECT_VIEW_EXTENSION_POINT_ID);
        
        registry.getNamespaces();
        
        if (elements.length > 0) {
            for (IConfigurationElement element : elements) {
                String viewID=element.getAttribute("viewID");
                String secondaryID=element.getAttribute("secondaryID");
                String level=element.getAttribute("level");
                ViewsArrange viewsArrange=getViewsArrangeByLevel(level,viewsArrangeList);
                if (viewsArrange!= null) {
                    ViewItem viewItem=new ViewItem();
                    viewItem.setViewID(viewID);
                    viewItem.setSecondaryID(secondaryID);
                    viewItem.setFolderLayoutID("Right");
                    addItem2ViewsArrange(viewsArrange, viewItem);
                }    
            }
        }
    }
    
    /**
     * Inserts at index 2, so the new view lands after the first two existing items: with [A, B, C]
     * the result is [A, B, vi, C]. List.add throws IndexOutOfBoundsException when the list holds
     * fewer than two items.
     */
    private static void addItem2ViewsArrange(ViewsArrange viewsArrange,ViewItem vi){
        List<ViewItem> lstViewItems=viewsArrange.getViewItems();
        if(lstViewItems==null)
        {
            lstViewItems=new ArrayList<ViewItem>();
        }
        lstViewItems.add(2,vi);
    }
    /**
     * Refreshes every tab of the active detail view for the current tree selection, passing false
     * as the second argument.
     */
    public static void refreshAllProjectView(){
        
          ProjectDetailView view = getActiveProjectDetailView();
          if(view == null) {
              return;
          }
          view.refreshAllTabItems(view.getProjectTreeComposite().getSelection(), false);
       
    }
    /**
     * Same as refreshAllProjectView except that it passes true instead of false to
     * refreshAllTabItems.
     */
    public static void refreshViewsExceptReport(){
        ProjectDetailView view = getActiveProjectDetailView();
        if(view == null) {
            return;
        }
        view.refreshAllTabItems(view.getProjectTreeComposite().getSelection(), true);
    }
    /**
     * Refreshes only the focused tab, using the tree selection as its context.
     */
    public static void refreshFocusTabItem(){
        ProjectDetailView view = getActiveProjectDetailView();
        if(view == null) {
            return;
        }
        view.refreshTabItem(view.getProjectTreeComposite().getSelection(),view.getFocusTabItem());        
    }
    /**
     * Updates the common toolbar actions for the focused tab of the active view.
     */
    public static void refreshSysToolBar(){
        ProjectDetailView view = getActiveProjectDetailView();
        if(view == null) {
            return;
        }
        ToolbarStatusHelper.refreshCommonAction(view.getFocusTabItem(),view);
    }
    /**
     * Looks up the project editor view with the given secondary ID and asks each tab item that
     * implements IRefreshFuncStatus to refresh its function status. Tabs with no control are
     * skipped, and nothing happens if the view is not open or is not a ProjectDetailView.
     */
    public static void refreshCTabItems(String secondViewID){
      IProjectEditorService editService=ServiceFactory.createService(IProjectEditorService.class);
      String projectEditorID=editService.getProjectEditorID();
      IViewPart viewPart= ViewInternalUtil.getViewPart(projectEditorID, secondViewID);
      if (viewPart==null) {
          return;
      }
      if (viewPart instanceof ProjectDetailView) {
          ProjectDetailView view = (ProjectDetailView)viewPart; 
          CTabItem cTabItems[] =view.getTabItems();
          if(CollectionUtil.isEmpty(cTabItems)) {
              return;
          }
          for (CTabItem cTabItem : cTabItems) {
              
              Control control=cTabItem.getControl();
              if (control!=null) {
                  if(cTabItem instanceof IRefreshFuncStatus){
                      IRefreshFuncStatus status=(IRefreshFuncStatus)cTabItem;
                      status.refreshFuncStatus();
                  }
              }
          }
      }
    }
    public static void refreshCTabItemFunc(){
        // Unlike the active-view helpers, this visits all listed detail views. getPart(false) does
        // not restore parts that were never created; those come back null, fail the instanceof
        // check and are skipped.
        IViewReference [] allViewPartes = ViewInternalUtil.getViewReferences(29);
        if(CollectionUtil.isEmpty(allViewPartes)) {
            return;
        }
        for (IViewReference iViewReference : allViewPartes) {
             IWorkbenchPart workbenchPart = iViewReference.getPart(false);
             if (workbenchPart instanceof ProjectDetailView) {
                 ProjectDetailView projectDetailView = (ProjectDetailView) workbenchPart;
                 TabItemControlHolder detailTabItemControlHolder = projectDetailView.getTabItemControlHolder();
                 if (detailTabItemControlHolder != null) {
                     detailTabItemControlHolder.refreshFuncStatus();
                 }
             }
        }
      
    }
    /**
     * Refreshes only the active view's tree viewer, not its tabs.
     */
    public static void refreshProjectTreeView(){
        ProjectDetailView view = getActiveProjectDetailView();
        if(view == null) {
            return;
        }
        ProjectTreeComposite projectTreeComposite=view.getProjectTreeComposite();
        projectTreeComposite.getGridTreeViewer().refresh();
    }
    /**
     * 刷新指定工程详细视图
     * @param project
     */
    public static void refreshProjectDetailView(Project project){
        
        // The project's index in ProjectHelperManager is the secondary ID of its view, so index 3
        // looks up secondary ID "3". A view that is not open, or a part of another type, leaves
        // nothing refreshed.
        int prjIndex= ProjectHelperManager.getInstance().getProjectHelperIndex(project);
        
        IProjectEditorService editService=ServiceFactory.createService(IProjectEditorService.class);
        String projectEditorID=editService.getProjectEditorID();
        IViewPart viewPart= ViewInternalUtil.getViewPart(projectEditorID, String.valueOf(prjIndex));
        
        if (viewPart instanceof ProjectDetailView) {
            ProjectDetailView view=(ProjectDetailView)viewPart; 
            view.getProjectTreeComposite().getGridTreeViewer().refresh();
        }
        
    }
    /**
     * Returns the active workbench part only when it is a ProjectDetailView, otherwise null. Most
     * helpers here depend on this, so they act only while a detail view is active.
     */
    public static ProjectDetailView getActiveProjectDetailView(){
        IWorkbenchPart workbenchPart = ViewInternalUtil.getActiveViewPart();
        if(workbenchPart != null && workbenchPart instanceof ProjectDetailView) {
            return (ProjectDetailView) workbenchPart;
        }
        return null;
    }
    /**
     * Marks the active project dirty or clean; when there is no active project the call is
     * ignored.
     */
    public static void setActiveDirty(boolean isDirty){
        Project project = getActiveProject();
        if(project == null) {
            return;
        }
        project.setDirty(isDirty);
    }
    /**
     * 获取当前展示的工程
     * 如果无工程展示，则获取ProjectHelperManager的工程
     */
    public static Project getActiveProject(){
    	ProjectDetailView funProjectView = getActiveProjectDetailView();
    	if (funProjectView == null) {
            return ProjectHelperManager.getInstance().getActiveProject();
        }
        return funProjectView.getProject();
    }
    
    /**
     * Same fallback as the no-argument overload, but for a view supplied by the caller, which may
     * be null.
     */
    public static Project getActiveProject(ProjectDetailView funProjectView){
        if (funProjectView == null) {
            return ProjectHelperManager.getInstance().getActiveProject();
        }
    	return funProjectView.getProject();
    }
    /**
     * Walks all listed detail views like refreshCTabItemFunc, but refreshes the function status of
     * each view's project tree rather than its tab holder.
     */
    public static void refreshProjectTrees(){
        
        IViewReference [] allViewPartes = ViewInternalUtil.getViewReferences(29);
        if(CollectionUtil.isEmpty(allViewPartes)) {
            return;
        }
       
        for (IViewReference iViewReference : allViewPartes) {
            IWorkbenchPart workbenchPart = iViewReference.getPart(false);
            if (workbenchPart instanceof ProjectDetailView) {
                ProjectDetailView projectDetailView = (ProjectDetailView) workbenchPart;
                ProjectTreeComposite detailTabItemControlHolder = projectDetailView.getProjectTreeComposite();
                if (detailTabItemControlHolder != null) {
                    detailTabItemControlHolder.refreshFuncStatus();
                }
            }
        }
    }
    /**
     * Searches all listed detail views for the first GrpListingCTabItem whose control is a
     * GrpListingComposite and refreshes its BC material data. It returns right after that one
     * call, so later views and tabs are not visited. A view without tabs is skipped with continue
     * rather than ending the search.
     */
    public static void refreshBCMaterialDB() {
        IViewReference[] allViewPartes = ViewInternalUtil.getViewReferences(29);
        if (CollectionUtil.isEmpty(allViewPartes)) {
            return;
        }

        for (IViewReference iViewReference : allViewPartes) {
            IWorkbenchPart workbenchPart = iViewReference.getPart(false);
            if (workbenchPart instanceof ProjectDetailView) {
                ProjectDetailView projectDetailView = (ProjectDetailView) workbenchPart;
                CTabItem cTabItems[] = projectDetailView.getTabItems();
                if (CollectionUtil.isEmpty(cTabItems)) {
                    continue;
                }
                for (CTabItem cTabItem : cTabItems) {
                    Control control = cTabItem.getControl();
                    if (control != null) {
                        if (cTabItem instanceof GrpListingCTabItem) {
                            if (control instanceof GrpListingComposite) {
                                GrpListingComposite grpListingComposite = (GrpListingComposite)control;
                                grpListingComposite.refreshBCMaterialDB();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Same search as refreshBCMaterialDB, but calls refreshBCQuotaDB on the first matching listing
     * composite.
     */
    public static void refreshBCQuotaDB() {
        IViewReference[] allViewPartes = ViewInternalUtil.getViewReferences(29);
        if (CollectionUtil.isEmpty(allViewPartes)) {
            return;
        }

        for (IViewReference iViewReference : allViewPartes) {
            IWorkbenchPart workbenchPart = iViewReference.getPart(false);
            if (workbenchPart instanceof ProjectDetailView) {
                ProjectDetailView projectDetailView = (ProjectDetailView) workbenchPart;
                CTabItem cTabItems[] = projectDetailView.getTabItems();
                if (CollectionUtil.isEmpty(cTabItems)) {
                    continue;
                }
                for (CTabItem cTabItem : cTabItems) {
                    Control control = cTabItem.getControl();
                    if (control != null) {
                        if (cTabItem instanceof GrpListingCTabItem) {
                            if (control instanceof GrpListingComposite) {
                                GrpListingComposite grpListingComposite = (GrpListingComposite)control;
                                grpListingComposite.refreshBCQuotaDB();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the focused tab's control when it implements IGridTreeViewerProvider, else null.
     * getFocusTabItem is dereferenced directly, so the active view must have a focused tab.
     */
    public static IGridTreeViewerProvider getGridTreeViewerProvider(){
    	ProjectDetailView projectTreeView = getActiveProjectDetailView();
        if(projectTreeView == null) {
            return null;
        }
        CTabItem focusTabItem = projectTreeView.getFocusTabItem();
        Control con = focusTabItem.getControl();
        if (! (con instanceof IGridTreeViewerProvider)) {
        	return null;
        }
        return (IGridTreeViewerProvider) con;
    }
    
    /**
     * Returns the focused tab's title, or an empty string when no detail view is active.
     */
    public static String getTabItemName(){
    	String tabName = "";
    	 ProjectDetailView projectTreeView = getActiveProjectDetailView();
         if(projectTreeView != null) {
        	 CTabItem focusTabItem = projectTreeView.getFocusTabItem();
        	 tabName = focusTabItem.getText();
         }
        return tabName;
    }
}
