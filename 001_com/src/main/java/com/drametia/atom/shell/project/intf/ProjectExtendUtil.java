/*
 * Loads every IProjectExtendIntf contributed to one extension point and forwards calls to all of
 * them. The list is filled once, in the static block when the class is first used, and is only
 * read afterwards. The static methods call each loaded extension in the order the registry
 * returned them, and they do nothing when none were loaded.
 */
package com.drametia.atom.shell.project.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 项目处理扩展管理，提供常用接口处理
 */
public class ProjectExtendUtil
{
    private static List<IProjectExtendIntf> extendIntfs = new ArrayList<>();

    // 从扩展点注册表中加载扩展实现
    static
    {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        final String PROJECTEXTEND_EXTENSION_POINT_ID = "com.drametia.mole.project.auditopen";
        IConfigurationElement[] configurationElements = extensionRegistry
                .getConfigurationElementsFor(PROJECTEXTEND_EXTENSION_POINT_ID);
        if (!CollectionUtil.isEmpty(configurationElements))
        {
            for (IConfigurationElement configurationElement : configurationElements)
            {
                try
                {
                    // Each contribution is created from its class attribute. Objects of another
                    // type are dropped, and a contribution that fails to load is printed and
                    // skipped so the rest still load.
                    Object processCls = configurationElement.createExecutableExtension("class");
                    if (processCls instanceof IProjectExtendIntf)
                    {
                        extendIntfs.add((IProjectExtendIntf)processCls);
                    }
                }
                catch (CoreException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 材料折扣价处理
     * 
     * @param project 项目节点
     * @param toolBar 左侧工具栏
     * @param gridTreeViewer 表格
     */
    public static void processDiscountMatePrice(Project project, ToolBar toolBar, GridTreeViewer gridTreeViewer)
    {
        // Any missing argument or an empty extension list makes this a no-op.
        if (project == null || toolBar == null || gridTreeViewer == null || CollectionUtil.isEmpty(extendIntfs))
        {
            return;
        }

        extendIntfs.forEach(e -> e.switchMateFunc(project, toolBar, gridTreeViewer));
    }

    public static void iniActionSet()
    {
        // The log line is written even when no extension is present.
        HyLogUtil.logInfo("extendutil begin iniactionset");
        if (CollectionUtil.isEmpty(extendIntfs))
        {
            return;
        }

        extendIntfs.forEach(e -> e.iniAuditActionSet());
    }
}
