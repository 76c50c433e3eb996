package com.drametia.mole.reportctrl.frame;

import org.eclipse.core.runtime.Plugin;

/**
 * 报表控制插件：报表填充时，报表及其数据源、脚本类经由本插件的类加载器加载（REPORT_CLASS_LOADER）。
 */
public class ReportCtrlPlugin extends Plugin {
}
