/*
 * Loads a compiled Jasper report for a report item and fills it into a JasperPrint, choosing one
 * of three data paths. The path is a DataViewJRDataSource class named by the item's jrds, else an
 * IReportFillData class named by its data-source class path whose collection is wrapped for
 * parsing, else a fill with no data source. During the fill the thread's context class loader and
 * PrintCons.costItem are saved, and the finally block puts them back; the cost item is restored
 * only when a global flag is on. The progress-aware overload also guarantees at least one page and
 * records the page count on the controller. Blank pages are stripped only on the data-view path.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.cost.business.handler.ItemFilterHandler;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.AtomShellPlugin;
import com.drametia.atom.shell.report.jasper.data.ReportItem;
import com.drametia.atom.shell.report.jasper.data.ReportManager;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datasource.CustomedParsableDataSource;
import com.drametia.mole.reportctrl.datasource.IReportFillData;
import com.drametia.mole.reportctrl.datasource.dataview.DataViewJRDataSource;
import com.drametia.mole.reportctrl.scriptlet.JRSnoIncremenerFactory;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.engine.util.JRLoader;

public class ReportFillManager
{
    /**
     * The path is the item's report root directory joined directly to its report path, with no
     * separator added between them. Every Exception, Error or other Throwable is logged and
     * swallowed, so a failed load returns null rather than throwing, despite the throws clause.
     */
    public static JasperReport loadReport(ReportItem item)
        throws JRException
    {
        String pluginRootPath = ReportManager.getRptRootDir(item);
        
        HyLogUtil.logInfo(pluginRootPath+item.getReportPath());
        try
        {
            return (JasperReport)JRLoader.loadObjectFromFile(pluginRootPath+item.getReportPath());
        }
        catch (Exception error)
        {
            error.printStackTrace();
            HyLogUtil.logError("异常");
            HyLogUtil.logError(error.getMessage());
        }
        catch (Error errorr)
        {
            errorr.printStackTrace();
            HyLogUtil.logError("出错");
            HyLogUtil.logError(errorr.getMessage());
        }
        catch (Throwable t)
        {
            HyLogUtil.logError("其他");
            HyLogUtil.logError(t.getMessage());
        }
        
        return null;
    }
    
    /**
     * Fills with no progress tracker. Unlike the overload that takes a JobProgress, it neither
     * pads an empty result with a blank page nor records the page count on the controller.
     */
    public static JasperPrint fillReport(ReportItem item,
                                         ReportCompositeCtrl reportCompositeCtrl)
        throws JRException, IOException
    {
        if (item == null)
        {
            return null;
        }
        return fillReport(item, loadReport(item), reportCompositeCtrl, null);
    }
    
    /**
     * The jrds value names a class that is instantiated reflectively through the class loader of
     * DataViewJRDataSource, using a one-argument constructor declared as taking Object; it
     * receives the project. A null or empty jrds returns null, which sends fillReport down the
     * IReportFillData path.
     */
    private static DataViewJRDataSource getJRDataSource(ReportItem reportItem, Project project)
    {
        String jrds = reportItem.getJrds();
        if (StringUtil.isStringEmptyOrNull(jrds))
        {
            return null;
        }
        @SuppressWarnings("rawtypes")
		DataViewJRDataSource result = (DataViewJRDataSource)ClassUtil.newInstance(DataViewJRDataSource.class.getClassLoader(), jrds, new Class[]{Object.class}, new Object[]{project});
        return result;
    }
    
    @SuppressWarnings("unchecked")
	public static JasperPrint fillReport(ReportItem item, JasperReport jasperReport,
        ReportCompositeCtrl reportCompositeCtrl, JobProgress jp)
        throws JRException, IOException
    {
        if (item == null)
        {
            return null;
        }
        // The project active at call time feeds the data source, the item filter handler and the
        // page parameters for this fill.
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        
        HyLogUtil.logInfo("开始预览报表" + item.getName());
        ClassLoader srcClassLoader = Thread.currentThread().getContextClassLoader();
        /* 备份单表打印的当前项，填充完成后按需恢复 */
        Object backupItem = PrintCons.costItem;
        // Captured before any fill, so a restore puts back the pre-fill value.
        // Set before any data source or report class is created, so classes the fill resolves go
        // through the plugin's loader.
        Thread.currentThread().setContextClassLoader(AtomShellPlugin.class.getClassLoader());
        try
        {
        item.asReportConfig();
        
        DataViewJRDataSource jrDataSource = getJRDataSource(item, project);
        
        JasperPrint result = null;
        if (jrDataSource != null)
        {
            // Data-source parameters go in first and the controller's page parameters second, so a
            // page parameter overrides a data-source parameter with the same name.
            Map<String, Object> maps = new HashMap<String, Object>();
            Map<String, Object> params = jrDataSource.getParamaters();
            if (!CollectionUtil.isMapEmpty(params))
            {
                maps.putAll(params);
            }
            maps.putAll(reportCompositeCtrl.getReportPageParam(project, item));
            result = JasperFillManager.fillReport(jasperReport, maps,
                jrDataSource);
            
            // Blank-page filtering runs only on this data-view path; pages filled through the
            // other two paths are kept as they are.
            removeEmptyPage(result, item);
        }
        else
        {
            // getReportFillData also resets the JRSnoIncremenerFactory, so that reset happens only
            // when no data-view source is configured.
            IReportFillData reportFillData = getReportFillData(item);
            if (reportFillData != null)
            {
                if (jp != null)
                {
                    jp.setMessage("加载中");
                }
                HyLogUtil.logInfo("根据用户设置组装报表数据过滤器");
                // The filter handler is initialised for the project before the data set is
                // collected.
                ItemFilterHandler.initHandler(project);
                Collection dsCollection = (Collection)reportFillData.getDSCollection(project,
                    item.asReportConfig());
                HyLogUtil.logInfo("完成生成报表数据集");
                CustomedParsableDataSource dataSource = new CustomedParsableDataSource(
                    dsCollection);
                // jp may be null here when the caller gave no progress tracker.
                dataSource.setProgressTool(jp);
                result = JasperFillManager.fillReport(jasperReport,
                    reportCompositeCtrl.getParamatersAll(item), dataSource);
                HyLogUtil.logInfo("完成填充报表生成JasperPrint");
            }
            else
            {
                // When neither data source is configured, the fill uses the overload that takes
                // only a parameter map, passing null.
                result = JasperFillManager.fillReport(jasperReport, null);
            }
            
        }
        // Naming the result and placing the header and footer happen after the fill on whichever
        // path produced it.
        result.setName(item.getName());
        reportCompositeCtrl.setHeaderAndFooterLocation(result, item);
        HyLogUtil.logInfo("配置页眉页脚");
        HyLogUtil.logInfo("结束预览报表");
        return result;
        }
        finally
        {
        // The finally block runs on success and on any exception, so a failed fill still restores
        // the cost item and the caller's class loader.
        restorePrintCostItenIfNeed(backupItem);
        Thread.currentThread().setContextClassLoader(srcClassLoader);
        }
    }
    
    // 过滤空白页
    private static void removeEmptyPage(JasperPrint jasperPrint, ReportItem item)
    {
        // Filtering is on when the global REPORT_PRINT_FILTER_EMPTY flag is true or when this
        // item's "不打印空白页" parameter is exactly "true". Any other value, such as "TRUE", leaves
        // filtering to the global flag.
        boolean filterEmpty = GlobalParams.getParams().getBoolParam(
            "REPORT_PRINT_FILTER_EMPTY", false);
        // to controll single report
        String param = item.getParamValue("不打印空白页");
        
        if (filterEmpty || "true".equals(param))
        {
            
            // Pages are removed through the iterator straight from the JasperPrint's own page
            // list, so the result given to callers shrinks in place.
            List<JRPrintPage> pages = jasperPrint.getPages();
            Iterator<JRPrintPage> iterator = pages.iterator();
            while (iterator.hasNext())
            {
                JRPrintPage page = iterator.next();
                @SuppressWarnings("unchecked")
                List<JRPrintElement> elements = page.getElements();
                // A page with no elements at all is dropped without scanning.
                boolean empty = CollectionUtil.isEmpty(elements);
                if (empty)
                {
                    iterator.remove();
                    continue;
                }
                
                // 针对每一页的内容判断，去除掉没有内容或者没有数据标记的页面
                boolean isEmptyPage = true;
                // Only JRTemplatePrintText elements are inspected, and a page is kept only if one
                // of them has the key DATA_PAGE_TAG. For example, a page holding an image and a
                // text keyed "title" is removed.
                for (Object jrElement : elements)
                {
                    if (!(jrElement instanceof JRTemplatePrintText))
                    {
                        continue;
                    }
                    JRTemplatePrintText templatePrintText = (JRTemplatePrintText)jrElement;
                    
                    if ("DATA_PAGE_TAG".equals(templatePrintText.getKey()))
                    {
                        isEmptyPage = false;
                        break;
                    }
                }
                if (isEmptyPage)
                {
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Entry point with progress reporting. It loads the report, fills it through the four-argument
     * overload, then normalises the page list.
     */
    public static JasperPrint fillReport(ReportItem item, JobProgress jp,
        ReportCompositeCtrl reportCompositeCtrl)
        throws JRException, IOException
    {
        if (item == null)
        {
            return null;
        }
        
        HyLogUtil.logInfo("load report file:" + item.getReportPath());
        JasperReport loadReport = loadReport(item);
        HyLogUtil.logInfo("success load report file:" + item.getReportPath());
        JasperPrint result = fillReport(item, loadReport, reportCompositeCtrl,
            jp);
        if (result == null)
        {
            return result;
        }
        // An empty page list gets one blank JRBasePrintPage, so a report with no rows still yields
        // a single page.
        if (CollectionUtil.isEmpty(result.getPages()))
        {
            JRBasePrintPage jrBasePrintPage = new JRBasePrintPage();
            result.getPages().add(jrBasePrintPage);
        }
        // The count is taken after padding, so the controller is told at least one page for a
        // non-null result.
        reportCompositeCtrl.setReportPageNum(CollectionUtil.createList(result),
            result.getPages().size());
        return result;
    }
    
    /**
     * JRSnoIncremenerFactory is reset on every call, even when no class is configured. A null,
     * empty or whitespace-only class path returns null. Otherwise the class is loaded with
     * Class.forName, which uses the class loader of this class rather than the context loader, and
     * it needs an accessible no-argument constructor. Instantiation, access and lookup failures
     * print a stack trace and return null, which fillReport treats the same as having no class
     * configured.
     */
    public static IReportFillData getReportFillData(ReportItem item)
    {
        JRSnoIncremenerFactory.reset();
        if (item.getDsClassPath() == null
            || "".equals(item.getDsClassPath().trim()))
        {
            return null;
        }
        else
        {
            try
            {
                return (IReportFillData)Class.forName(item.getDsClassPath())
                    .newInstance();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Restores only when the global "单表方式打印报表" flag is on; otherwise whatever value the fill left
     * in PrintCons.costItem stays.
     */
    private static void restorePrintCostItenIfNeed(Object costItem)
    {
        if (GlobalParams.getParams().getBoolParam("单表方式打印报表", false))
        {
            PrintCons.costItem = costItem;
        }
    }
    
}
