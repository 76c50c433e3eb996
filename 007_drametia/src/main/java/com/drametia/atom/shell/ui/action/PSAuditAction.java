/*
 * Advances the active project's progress settlement audit by one stage. PSAUDIT_TYPE defines the
 * stages as a chain, constructor then supervisor then owner, and each stage's label serves as both
 * the display text and the stored audit key. run reads the current audit name from
 * IProgressSettlementService and picks the next stage. After the user confirms, it records the key
 * with addAuditKey, passes the project through an AuditTransHandler, and sends a SHOW event to the
 * current project tab so it redraws.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.atom.shell.frame.views.ProjectDetailViewUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.TabItemControlHolder;
import com.drametia.atom.shell.frame.views.event.IProjectContainerEvent;
import com.drametia.atom.shell.ui.action.ps.AuditTransHandler;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * @<p>Title: PSAuditAction</p>
 */
public class PSAuditAction implements IWorkbenchWindowActionDelegate
{
    
    /**
     * Declaration order matters: values() yields CONSTRUCTOR, SUPERVISOR, OWNER, and
     * getPSAuditNames keeps that order.
     */
    public enum PSAUDIT_TYPE
    {
        CONSTRUCTOR("施工方", null, false),
        SUPERVISOR("监理", CONSTRUCTOR, true),
        OWNER("发包人", SUPERVISOR, true),;
        
        private String name;
        /**
         * Only SUPERVISOR and OWNER are visible, so the constructor label never appears in
         * getPSAuditNames.
         */
        private boolean visible;
        private PSAUDIT_TYPE prior;
        
        PSAUDIT_TYPE(String name, PSAUDIT_TYPE prior, boolean visible)
        {
            this.name = name;
            this.prior = prior;
            this.visible = visible;
        }

        public String getName()
        {
            return name;
        }
        /**
         * Never returns null. OWNER.getPrior() gives SUPERVISOR, while CONSTRUCTOR, which has no
         * prior, returns itself.
         */
        public PSAUDIT_TYPE getPrior()
        {
            if (prior == null)
            {
                return this;
            }
            else
            {
                return prior;
            }
        }
        public static String[] getPSAuditNames()
        {
            PSAUDIT_TYPE[] values = PSAUDIT_TYPE.values();
            List<String> result = new ArrayList<String>();
            for (PSAUDIT_TYPE type : values)
            {
                if (type.visible)
                {
                    result.add(type.name);
                }
            }
            
            return result.toArray(new String[0]);
        }
        
        /**
         * A linear scan that compares labels with StringUtil.sameStr. A name that matches no stage
         * returns null.
         */
        public static PSAUDIT_TYPE getAuditType(String name)
        {
            PSAUDIT_TYPE[] values = PSAUDIT_TYPE.values();
            for (PSAUDIT_TYPE type : values)
            {
                if (StringUtil.sameStr(type.name, name))
                {
                    return type;
                }
            }
            return null;
        }
    }

    @Override
    public void run(IAction action)
    {
        Project project = ProjectViewUtils.getActiveProject();
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        String curAuditName = service.getCurAuditName(project);
        PSAUDIT_TYPE auditType = null;
        boolean success = false;
        
        if (StringUtil.isStringEmptyOrNull(curAuditName))
        {
            //如果还未审核，进入监理
            auditType = PSAUDIT_TYPE.SUPERVISOR;
        }
        else
        {
            // Any stage other than SUPERVISOR leaves auditType null. For example, a stored owner
            // label maps to OWNER, which is not SUPERVISOR, so the final-stage message below is
            // shown. A constructor label or an unknown label ends the same way.
            PSAUDIT_TYPE type = PSAUDIT_TYPE.getAuditType(curAuditName);
            //如果当前是监理审核完了，进入发包人
            if (type == PSAUDIT_TYPE.SUPERVISOR)
            {
                auditType = PSAUDIT_TYPE.OWNER;
            }
        }
        
        if (auditType == null)
        {
            DialogAssistant.openInfomation("工程已进入最终审核阶段无需再执行审核。");
            return;
        }
        
        // Only a return of 0 from the question dialog goes on; any other answer cancels with
        // nothing recorded.
        if (DialogAssistant.openQuestion(String.format("是否进入%s审核", auditType.getName())) != 0)
        {
            return;
        }
              
        String auditName = auditType.getName();
        // If the key cannot be added, run stops without a message and without running the handler
        // or refreshing the view.
        success = service.addAuditKey(project, auditName);
        if (!success)
        {
            return;
        }
        
        // The handler chain is built from a single AuditTransHandler carrying the new audit name,
        // and the handler is passed to its own processing call.
        AbsBaseItemTransHandler handler =
                AbsBaseItemTransHandler.build(new AbsBaseItemTransHandler[] {new AuditTransHandler(auditName)});
        handler.progressHandlerProc(handler, project);
        
        // The visible tab's control is fetched through the detail view and sent a SHOW event so it
        // reflects the new audit stage.
        Control actContainer = ProjectDetailViewUtil.getProjectDetailView().
                getProjectTreeComposite().
                getCurTabItem().
                getControl();
        TabItemControlHolder.notifyEvent(actContainer, IProjectContainerEvent.ContainerEventType.SHOW);
    }
    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {        
    }
    @Override
    public void dispose()
    {
    }
    @Override
    public void init(IWorkbenchWindow window)
    {
    }

}
