/*
 * Plug-in activator that, on bundle start, stores itself as the shared instance and registers the
 * application's pieces in shared registries: class loaders for persistence, an extra project
 * persist class, the project-creation listener, two services in ServiceFactory, system option
 * lists, and the project file extension with the open-dialog filters. stop clears the shared
 * instance, so getDefault returns null before start and after stop.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.util.persistent.ProjectExtendItemsPersist;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.createproject.CreateMPSProjectEvent;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.query.db4o.impl.CostQuotaFileServiceImpl;
import com.drametia.mole.persistent.project.common.persist.ProjectExtendPersist;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.frame.ReportCtrlPlugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * 该类控制插件生命周期
 */
public class MoleManagerStandalongPlugin extends AbstractUIPlugin {

    // 插件ID
    public static final String PLUGIN_ID = "com.drametia.mole.molemangerv3";

    // The shared instance
    private static MoleManagerStandalongPlugin plugin;

    /**
     * 构造器
     */
    public MoleManagerStandalongPlugin() {
        super();
    }

    /**
     * 该方法在插件生命周期中被调用
     * 
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set right after super.start so that code called during the rest of start can reach the
        // instance through getDefault.
        plugin = this;

        // 注册Persistent加载类
        PersistentUtil.registerClassLoader(ReportCtrlPlugin.class.getClassLoader());
        // Both plug-ins' loaders are registered so the persistence layer can load classes from
        // those bundles.
        PersistentUtil.registerClassLoader(AtomShellPlugin.class.getClassLoader());

        // 加入工程项目扩展属性persist
        ProjectExtendPersist.addPersist(ProjectExtendItemsPersist.class);

        // 创建批量处理MPS工程监听
        ProjectHelperManager.getInstance().addListener(CreateMPSProjectEvent.getInstance());

        // 注册进度结算服务：工程计算和结算界面都经 ServiceFactory 取用
        ServiceFactory.registerService(IProgressSettlementService.class, new DefaultPSServiceImpl());
        // 注册定额库文件服务：本机定额库目录中的定额库文件
        ServiceFactory.registerService(ICostQuotaFileService.class, new CostQuotaFileServiceImpl());

        // 加载系统选项(工程信息、概况信息等选项列表)
        SystemOption.loadOptionLists(new File(SystemPathInfo.getWorkBenchPath(), SystemOption.OPTION_FILE).getPath());

        // 工程项目文件后缀
        FileExtension.setFileExtensionInfo(".mps", "示例计价进度结算工程文件");

        // 工程文件的后缀名集合
        FileExtension.FILETER_NAMES.add(FileExtension.getFileFilterName());
        // Names and filter patterns are added in matching order, so the name at each index
        // describes the pattern at the same index in FILETER_EXTS; a new entry needs a line in
        // both lists at the same position.
        FileExtension.FILETER_NAMES.add("招标清单 (*.ZB)");
        FileExtension.FILETER_NAMES.add("XML招标清单(.xml)");
        FileExtension.FILETER_NAMES.add("示例算量工程文件(.sl)");
        FileExtension.FILETER_NAMES.add("示例爽算交换文件 (*.ss)");
        FileExtension.FILETER_NAMES.add("清华斯维尔算量工程(*.jgk)");

        FileExtension.FILETER_EXTS.add(FileExtension.getFileFilter());
        FileExtension.FILETER_EXTS.add("*.ZB");
        FileExtension.FILETER_EXTS.add("*.xml");
        FileExtension.FILETER_EXTS.add("*.sl");
        FileExtension.FILETER_EXTS.add("*.ss");
        FileExtension.FILETER_EXTS.add("*.jgk");
    }

    /**
     * 该方法在插件被结束时调用
     * 
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers get null while the bundle is shutting down.
        plugin = null;
        super.stop(context);
    }

    /**
     * 返回该插件共享实例
     * 
     * 
     */
    public static MoleManagerStandalongPlugin getDefault() {
        return plugin;
    }

    /**
     * 返回插件中指定路径图片的描述符
     * 
     * @param path 文件相对于插件文件夹的路径.
     * @return 图片描述符
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // The path is resolved inside the bundle registered under PLUGIN_ID.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
}
