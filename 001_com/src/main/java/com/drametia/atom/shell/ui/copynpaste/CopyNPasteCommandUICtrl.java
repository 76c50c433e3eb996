/*
 * Runs a clipboard paste into a project's item tree from the UI. Each doPaste overload checks that
 * the target can take a paste and lies under a Project, takes the ClipModel from
 * CopyNPasteHandler, opens PasteOptionWizardDialog and, on OK, hands over to showPasteProgress,
 * returning the idPath text or null on any early exit or cancel. showPasteProgress first reshapes
 * the clip objects for quota-priced targets, then executes a copy or cut command through
 * CommandHistoryManager under a progress dialog. The overloads differ in setting a position option
 * on the shared handler context and in passing a fixed row index.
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
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

/**
 * <p>Title: CopyNPasteCommandUICtrl</p> 
 */
public class CopyNPasteCommandUICtrl {


    //================================paste===================================


    /**
     * <p>Description: 在指定位置粘贴</p>
     * @param pastePosition
     * @return
     * @throws InvocationTargetException
     * @throws InterruptedException
     * @return {@link String}
     */
    public static String doPaste(BaseItem pastePosition)throws InvocationTargetException, InterruptedException {
        // Returns null without touching the handler when the target is null, cannot take a paste,
        // or has no Project root.
        if (pastePosition == null || !CopyNPasteHandler.canPaste(pastePosition)) {
            return null;
        }
        IBaseItem root = pastePosition.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }

        Project project = (Project)root;

        // 过滤
        ClipModel model = CopyNPasteHandler.initForPaste(project);
        // A null model means there is nothing to paste; this return comes before the try, so
        // clearAfterPaste is not called on this path.
        if (model == null) {
            return null;
        }

        // The finally block calls clearAfterPaste whether the dialog is cancelled, the paste
        // completes, or an exception propagates out of the progress run.
        try {
            // 打开对话框,做该做的事
            CommonWizardDialog dialog =
                new PasteOptionWizardDialog(ShellUtils.getActiveShell(), pastePosition, model, project.getMaterialList());
            dialog.setPageSize(650, 500);
            if (dialog.open() != WizardDialog.OK) {
                return null;
            }

            // idPath is handed to the paste command and its text, possibly empty, becomes the
            // return value; no row index is given on this path.
            StringBuffer idPath = new StringBuffer();
            // 进度条显示,粘贴
            showPasteProgress(model, pastePosition, idPath,null);
            return idPath.toString();

        } finally {
            CopyNPasteHandler.clearAfterPaste();
        }
    }

    /**
     * <p>Description:在指定位置粘贴,定义粘贴的优先位置定位 </p>
     * @param pastePosition
     * @param pastePositionOption
     * @return
     * @throws InvocationTargetException
     * @throws InterruptedException
     * @return {@link String}
     */
    public static String doPaste(BaseItem pastePosition,ClipBoardOptionContext.PastePositionOption pastePositionOption)throws InvocationTargetException, InterruptedException {
        if (pastePosition == null || !CopyNPasteHandler.canPaste(pastePosition)) {
            return null;
        }
        IBaseItem root = pastePosition.getRoot();
        if (!(root instanceof Project)) {
            return null;
        }

        Project project = (Project)root;

        ClipModel model = CopyNPasteHandler.initForPaste(project);
        if (model == null) {
            return null;
        }

        try {
            // 打开对话框,做该做的事
            CommonWizardDialog dialog =
                new PasteOptionWizardDialog(ShellUtils.getActiveShell(), pastePosition, model, project.getMaterialList());
            // The position option is stored on the shared CopyNPasteHandler.context after
            // initForPaste and before the dialog opens.
            CopyNPasteHandler.context.setPositionOption(pastePositionOption);
            dialog.setPageSize(650, 500);
            if (dialog.open() != WizardDialog.OK) {
                return null;
            }
            //至此不能拿到粘贴行的具体位置，需要command中做转换显示
            StringBuffer idPath = new StringBuffer();
            // 进度条显示,粘贴
            showPasteProgress(model, pastePosition, idPath,null);
            return idPath.toString();

        } finally {
            CopyNPasteHandler.clearAfterPaste();
        }
    }

    /**
     * <p>Description:在指定位置粘贴,定义粘贴的优先位置定位, 自定粘贴，指定位置定位 </p>
     * @param pastePosition
     * @param pasteIndex 指定要粘贴的行，不做重新计算或者提示
     * @param pastePositionOption
     * @return
     * @throws InvocationTargetException
     * @throws InterruptedException String
     */
    public static String doPaste(BaseItem pastePosition, int pasteIndex,ClipBoardOptionContext.PastePositionOption pastePositionOption)throws InvocationTargetException, InterruptedException {
      if (pastePosition == null || !CopyNPasteHandler.canPaste(pastePosition)) {
        return null;
      }
      IBaseItem root = pastePosition.getRoot();
      if (!(root instanceof Project)) {
        return null;
      }

      Project project = (Project)root;

      ClipModel model = CopyNPasteHandler.initForPaste(project);
      if (model == null) {
        return null;
      }

      try {
        // 打开对话框,做该做的事
        CommonWizardDialog dialog =
            new PasteOptionWizardDialog(ShellUtils.getActiveShell(), pastePosition, model, project.getMaterialList());
        CopyNPasteHandler.context.setPositionOption(pastePositionOption);
        dialog.setPageSize(650, 500);
        if (dialog.open() != WizardDialog.OK) {
          return null;
        }

        StringBuffer idPath = new StringBuffer();
        // 进度条显示,粘贴
        showPasteProgress(model, pastePosition, idPath, pasteIndex);
        return idPath.toString();

      } finally {
        CopyNPasteHandler.clearAfterPaste();
      }
    }

    /**
     * <p>Description: 进度条显示,粘贴</p>
     * @param model
     * @param target
     * @param idPath
     * @param pasteIndex
     * @throws InterruptedException
     * @throws InvocationTargetException
     */
    private static void showPasteProgress(final ClipModel model, final BaseItem target, final StringBuffer idPath,final Integer pasteIndex)
        throws InvocationTargetException, InterruptedException {


      // The callers already require a Project root; the check keeps the cast in dealModelClipObjs
      // valid.
      IBaseItem root = target.getRoot();
      if (root instanceof Project) {
        dealModelClipObjs(model, root);
      }
        ProgressDialog pd = new ProgressDialog(Display.getCurrent().getActiveShell(), "粘贴进度信息");
        // The progress dialog cannot be cancelled, so once started the paste runs through the
        // whole command; Display.getCurrent() returns null off the UI thread, so this must run on
        // it.
        pd.setCancelable(false);
        pd.run(true, false, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException, InterruptedException {
                JobProgress jp = new JobProgress(monitor);
                jp.setMessage("粘贴中……");
                // The JobProgress that wraps the monitor is registered on the handler before the
                // command executes; any clip type other than COPY runs the cut command.
                CopyNPasteHandler.setProgress(jp);
                if(model.getCurrentClipType()==ClipType.COPY){
                  CommandHistoryManager.getInstance().execute(new CopyNPasteCommand(model, target, idPath,pasteIndex));
                }else{
                  CommandHistoryManager.getInstance().execute(new CutNPasteCommand(model, target, idPath,pasteIndex));
                }
            }
        });

        // 剪切时,项目之间的切换刷新
        if (model.getCurrentClipType() == ClipType.CUT && model.getProject() != target.getRoot()) {
            // Runs only for a cut whose source project differs from the target's root, refreshing
            // the source project's detail view.
            ProjectViewUtils.refreshProjectDetailView(model.getProject());
        }

    }

    /**
      * <p>Description: 根据拷贝类型来处理粘贴的具体实体</p>
      * @param model
      * @param root
      */
    private static void dealModelClipObjs(ClipModel model, IBaseItem root) {

        // The cast relies on the instanceof check made by the caller.
        Project project = (Project)root;

        // 目标是否为综合单价
        boolean isQuotaPriceCost = project.isQuotaPricingType();
        // 拷贝/剪切的内容
        List<ClipObject> list = model.getClipObjs();
        // 指定粘贴的类型
        Class<? extends BaseItem> clipClassType = model.getClipClassType();

        // For a quota-priced target, clip objects [Listing L with children a and b, Caption c]
        // become [c, a, b]: listings are removed through iterator.remove, their children gathered
        // in needAdds and appended only after the loop, so the list is not otherwise modified
        // while the iterator walks it.
        Iterator<ClipObject> iterator = list.iterator();
        List<BaseItem> needAdds = new ArrayList<>();
        while (iterator.hasNext()) {
            ClipObject clipObject = iterator.next();
            addMoveListings(isQuotaPriceCost, clipClassType, iterator, needAdds, clipObject);

        }

        // 加入
        if (!CollectionUtil.isEmpty(needAdds)) {
            List<ClipObject> clipObjs = model.getClipObjs();
            try {
                // Each gathered child becomes a new ClipObject of the child and its clone; if a
                // clone fails, the stack trace is printed and the children after it are not added,
                // while those before it stay.
                for (BaseItem item : needAdds) {
                    clipObjs.add(new ClipObject(item, item.clone()));
                }
            }
            catch (CloneNotSupportedException e) {
                // clone异常的处理，暂定
                e.printStackTrace();
            }
        }
    }

    private static void addMoveListings(boolean isQuotaPriceCost, Class<? extends BaseItem> clipClassType,
            Iterator<ClipObject> iterator, List<BaseItem> needAdds, ClipObject clipObject) {

        // Removal happens only when the target is quota-priced, the clip object is a Listing and
        // the clip class type is not Caption; otherwise the object stays. When the clip object's
        // source is itself a Listing, its children are used instead of the clipped listing's, and
        // a listing without children simply drops out of the paste.
        BaseItem baseItem = clipObject.getClipObj();
        // 如果目标是综合单价,则Listings不做为新增处理,其子节点加入粘贴内容
        if (isQuotaPriceCost && baseItem instanceof Listing
            // 当只是指定类型的复制粘贴时,仅复制指定类型的,所以做此处理
            && clipClassType != Caption.class) {
            iterator.remove();
            Listing listing = (Listing)baseItem;
            // 当复制的是所以时,内容在src中
            if (clipObject.getSrc() instanceof Listing) {
                listing = (Listing)clipObject.getSrc();
            }
            if (listing.hasChildren()) {
                needAdds.addAll(listing.getChildren());
            }

        }
    }

    /**
     * <p>Description:找到此项,所在的父分部或父序列费用。如果父分部与父序列费不存在，则返回Project </p>
     * @param baseItem
     * @return CostItem
     *
     */
    public static CostItem getGrpLevelOwner(BaseItem baseItem) {

        // Walks up owners from the item itself, stopping at the first GrpListing, StepCost or
        // Project, or at an item with no owner, and casts that item to CostItem. For example, an
        // item under a Caption under a GrpListing gives the GrpListing, and a GrpListing passed in
        // is returned as is; baseItem must not be null.
        BaseItem owner = baseItem;
        while (!(owner instanceof GrpListing) && !(owner instanceof StepCost) && !(owner instanceof Project)
            && owner.getOwner() != null) {
            owner = (BaseItem)owner.getOwner();
        }
        return (CostItem)owner;
    }
}
