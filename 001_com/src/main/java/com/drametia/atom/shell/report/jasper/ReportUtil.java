/*
 * Reads report header and footer texts and their locations from project parameters. Keys have the
 * form "RCP." plus the parameter name, optionally followed by "." and a report name, giving a
 * project-wide level and a per-report level. Each getter returns null when its parameter is
 * missing or empty, so callers can test for null alone. The summary builders combine these values
 * into "页眉:" and "页脚:" strings, and the per-report builder falls back to the project values.
 */
package com.drametia.atom.shell.report.jasper;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.StringUtil;

public class ReportUtil
{
    public static final String REPORT_CUSTOM_PROJ_PARAM_PREFIX = "RCP.";
    
    public static final String HEADER_PARAM = "HEADER";
    
    public static final String FOOTER_PARAM = "FOOTER";
    
    public static final String HEADER_LOCATION_PARAM = "HEADER.LOCATION";
    
    public static final String FOOTER_LOCATION_PARAM = "FOOTER.LOCATION";
    
    /**
     * For example, buildKey("HEADER", "Summary") gives "RCP.HEADER.Summary", and
     * buildKey("HEADER.LOCATION", "Summary") gives "RCP.HEADER.LOCATION.Summary".
     */
    public static String buildKey(String headerOrFooter, String reportName)
    {
        return REPORT_CUSTOM_PROJ_PARAM_PREFIX + headerOrFooter + "."
            + reportName;
    }
    
    /**
     * The project-wide key has no report suffix; for example, buildKey("FOOTER") gives
     * "RCP.FOOTER".
     */
    public static String buildKey(String headerOrFooter)
    {
        return REPORT_CUSTOM_PROJ_PARAM_PREFIX + headerOrFooter;
    }
    
    public static String getProjectHeader(Project project)
    {
        IProjectParam param = project.getProjectParam();
        // Only null and "" count as absent here. A value of " " is returned as it is, which
        // matters for the per-report cleared marker.
        if (param.getStringParam(buildKey(HEADER_PARAM)) == null
            || "".equals(param.getStringParam(buildKey(HEADER_PARAM))))
        {
            return null;
        }
        return param.getStringParam(buildKey(HEADER_PARAM));
    }
    
    public static String getProjectFooter(Project project)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(FOOTER_PARAM)) == null
            || "".equals(param.getStringParam(buildKey(FOOTER_PARAM))))
        {
            return null;
        }
        return param.getStringParam(buildKey(FOOTER_PARAM));
    }
    
    public static boolean hasProjectHeaderOrFooter(Project project,
        String reportName)
    {
        String header = getProjectHeader(project);
        String footer = getProjectFooter(project);
        boolean isClearReport = isClearReportHeaderFooter(project, reportName);
        // Returns false when both project texts are empty, or when the named report carries the
        // cleared marker. The marker therefore hides the project header and footer for that one
        // report.
        if ((StringUtil.isStringEmptyOrNull(header) && StringUtil.isStringEmptyOrNull(footer))
            || isClearReport)
        {
            return false;
        }
        return true;
    }
    
    public static String getProjectHeaderLocation(Project project)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(HEADER_LOCATION_PARAM)) == null
            || "".equals(param.getStringParam(buildKey(HEADER_LOCATION_PARAM))))
        {
            return null;
        }
        return param.getStringParam(buildKey(HEADER_LOCATION_PARAM));
    }
    
    public static String getProjectFooterLocation(Project project)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(FOOTER_LOCATION_PARAM)) == null
            || "".equals(param.getStringParam(buildKey(FOOTER_LOCATION_PARAM))))
        {
            return null;
        }
        return param.getStringParam(buildKey(FOOTER_LOCATION_PARAM));
    }
    
    public static String getReportHeader(Project project, String reportName)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(HEADER_PARAM, reportName)) == null ||
            "".equals(param.getStringParam(buildKey(HEADER_PARAM, reportName))))
        {
            return null;
        }
        return param.getStringParam(buildKey(HEADER_PARAM, reportName));
    }
    
    /**
     * Checks only the per-report values, with no fallback to the project level.
     */
    public static boolean hasReportHeaderOrFooter(Project project,
        String reportName)
    {
        String header = getReportHeader(project, reportName);
        String footer = getReportFooter(project, reportName);
        if (StringUtil.isStringEmptyOrNull(header)
            && StringUtil.isStringEmptyOrNull(footer))
        {
            return false;
        }
        return true;
    }
    
    public static String getReportHeaderOrFooterExpr(Project project,
        String reportName)
    {
        // The per-report test decides whether any string is built, and the project values only
        // fill a missing half. For example, report header "A", no report footer and project footer
        // "B" give "页眉:A页脚:B", with no separator between the parts.
        if (hasReportHeaderOrFooter(project, reportName))
        {
            String header = getReportHeader(project, reportName);
            StringBuffer sb = new StringBuffer();
            if (StringUtil.isStringEmptyOrNull(header))
            {
                header = getProjectHeader(project);
            }
            if (!StringUtil.isStringEmptyOrNull(header))
            {
                sb.append("页眉:" + header);
            }
            String footer = getReportFooter(project, reportName);
            if (StringUtil.isStringEmptyOrNull(footer))
            {
                footer = getProjectFooter(project);
            }
            if (!StringUtil.isStringEmptyOrNull(footer))
            {
                sb.append("页脚:" + footer);
            }
            return sb.toString();
        }
        return null;
    }
    
    public static String getProjectHeaderOrFooterExpr(Project project,
        String reportName)
    {
        // Returns null when the project has neither text or the report is cleared. Otherwise it
        // joins the available project texts with the same prefixes.
        if (hasProjectHeaderOrFooter(project, reportName))
        {
            StringBuffer sb = new StringBuffer();
            String header = getProjectHeader(project);
            if (!StringUtil.isStringEmptyOrNull(header))
            {
                sb.append("页眉:" + header);
            }
            String footer = getProjectFooter(project);
            if (!StringUtil.isStringEmptyOrNull(footer))
            {
            	sb.append("页脚:" + footer);
            }
            return sb.toString();
        }
        return null;
    }
    
    public static String getReportFooter(Project project, String reportName)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(FOOTER_PARAM, reportName)) == null ||
            "".equals(param.getStringParam(buildKey(FOOTER_PARAM, reportName))))
        {
            return null;
        }
        return param.getStringParam(buildKey(FOOTER_PARAM, reportName));
    }
    
    public static String getReportHeaderLocation(Project project,
        String reportName)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(HEADER_LOCATION_PARAM, reportName)) == null
            || "".equals(param.getStringParam(
                buildKey(HEADER_LOCATION_PARAM, reportName))))
        {
            return null;
        }
        return param.getStringParam(buildKey(HEADER_LOCATION_PARAM, reportName));
    }
    
    public static String getReportFooterLocation(Project project,
        String reportName)
    {
        IProjectParam param = project.getProjectParam();
        if (param.getStringParam(buildKey(FOOTER_LOCATION_PARAM, reportName)) == null
            || "".equals(param.getStringParam(
                buildKey(FOOTER_LOCATION_PARAM, reportName))))
        {
            return null;
        }
        return param.getStringParam(buildKey(FOOTER_LOCATION_PARAM, reportName));
    }
    
    public static boolean isClearReportHeaderFooter(Project project,
        String reportName)
    {
        // A report counts as cleared only when both of its texts are exactly one space and both of
        // its locations are exactly "居左". If any one of the four differs, the result is false.
        IProjectParam param = project.getProjectParam();
        if (" ".equals(param.getStringParam(
            buildKey(FOOTER_PARAM, reportName)))
            && " ".equals(param.getStringParam(
                buildKey(HEADER_PARAM, reportName)))
            && "居左".equals(param.getStringParam(
                buildKey(HEADER_LOCATION_PARAM, reportName)))
            && "居左".equals(param.getStringParam(
                buildKey(FOOTER_LOCATION_PARAM, reportName))))
        {
            return true;
        }
        return false;
    }
}
