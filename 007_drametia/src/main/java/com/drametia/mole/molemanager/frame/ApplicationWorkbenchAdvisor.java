/*
 * Workbench advisor that names the first perspective, trims the platform's action sets and
 * perspectives during start-up, and guards shutdown. initialize runs before windows open and edits
 * the registries; preShutdown closes all projects first and vetoes shutdown if that does not
 * succeed; postShutdown saves the layout state. The application context passed to the constructor
 * is handed on to each window advisor.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.shell.ui.action.CloseAllProjectAction;
import com.drametia.atom.shell.ui.state.LayoutManager;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

/**
 * 这个类控制了平台用户界面中的所有的开放方面。
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    /**
     * Shown in the first window; its prefix com.drametia.mole.molemanager is one of the two that
     * initialize keeps when it prunes perspectives.
     */
    private static final String PERSPECTIVE_ID =
            "com.drametia.mole.molemanager.MoleManagerPersperctive";

    private IApplicationContext context;

    public ApplicationWorkbenchAdvisor(IApplicationContext context) {
        super();
        this.context = context;

    }

    /** {@inheritDoc} */
    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        // Every window gets its own advisor that shares the same application context.
        return new ApplicationWorkbenchWindowAdvisor(context, configurer);
    }

    /** {@inheritDoc} */
    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    /**
     * 关闭前处理
     */
    @Override
    public boolean preShutdown() {
        // If closing the projects returns false, shutdown is vetoed and the global parameters are
        // not saved.
        boolean close = CloseAllProjectAction.doCloseAllProject();
        if (close) {
            // 有更新才存盘
            if (GlobalParams.getParams().isModified()) {
                // The default config is written only when the parameters report a change.
                GlobalParams.getParams().saveDefaultConfig();
            }
            return super.preShutdown();
        } else {
            return false;
        }
    }

    /**
     * 初始化，去除不需要的action set和perspective
     * @see org.eclipse.ui.application.WorkbenchAdvisor#initialize(org.eclipse.ui.application.IWorkbenchConfigurer)
     */
    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        // The superclass runs first so the configurer is stored before the registries are edited.
        super.initialize(configurer);

        ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();

        IActionSetDescriptor[] actionSets = reg.getActionSets();

        // Action sets whose id lacks the "com.drametia" prefix are removed from the registry. Those
        // with "com.drametia" but not "com.drametia.mole" stay but start hidden. For example,
        // "com.drametia.atom.x" is hidden, while "com.drametia.mole.x" is left as is.
        for (int i = 0; i < actionSets.length; i++) {
            if (!actionSets[i].getId().startsWith("com.drametia")) {
                // Removal needs the declaring extension together with the descriptor to drop from
                // it.
                IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
                reg.removeExtension(ext, new Object[] {actionSets[i]});
            } else if (!actionSets[i].getId().startsWith("com.drametia.mole")) {
                actionSets[i].setInitiallyVisible(false);
            }
        }

        // 进行perspective处理，只保留com.drametia.atom.shell和com.drametia.mole.molemanager下的perspective，其余删除
        IPerspectiveRegistry iperReg = WorkbenchPlugin.getDefault().getPerspectiveRegistry();

        IPerspectiveDescriptor[] perDescs = iperReg.getPerspectives();

        Object[] removedPerDescs = new Object[perDescs.length];
        // Pruning uses the internal PerspectiveRegistry type, so with any other registry
        // implementation no perspective is removed.
        if (iperReg instanceof PerspectiveRegistry) {
            PerspectiveRegistry perReg = (PerspectiveRegistry) iperReg;

            for (int i = 0; i < perDescs.length; i++) {
                if (!perDescs[i].getId().startsWith("com.drametia.atom.shell")
                        && !perDescs[i].getId().startsWith("com.drametia.mole.molemanager")) {
                    // Slots for kept perspectives stay null, so the array keeps the same indexes
                    // as perDescs; for example, an id starting with com.drametia.atom.cost is
                    // filled in here and removed.
                    removedPerDescs[i] = perDescs[i];
                }
            }
            perReg.removeExtension(null, removedPerDescs);
        }

        // 去除指定action
        ActionInternalUtil.removeAction(CollectionUtil
                .createList(new String[] {"com.drametia.mole.auditmodel.AuditProject"}));
        // With save and restore off, the workbench does not restore earlier window state at
        // start-up; layout is instead kept by LayoutManager in postShutdown.
        configurer.setSaveAndRestore(false);
    }

    // 启动后
    @Override
    public void postStartup() {
        super.postStartup();
    }

    /**
     * 关闭后处理
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postShutdown()
     */
    @Override
    public void postShutdown() {
        // The superclass shutdown runs first, then the layout state is passed to LayoutManager for
        // saving.
        super.postShutdown();
        // 保存显示状态
        LayoutManager.getInstance().saveWhenModified();
    }

}
