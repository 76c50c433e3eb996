/*
 * Default strings for the explorer: the workspace label, the default new-folder name and two
 * file-type keys. The fields are protected, so subclasses can assign other values.
 */
package com.drametia.atom.shell.windowsexplorer.util;

public class WindowsExplorerParams
{
    /** 工作区显示默认名称 */
    protected String typeName = "工作区";

    /** 默认新建目录名称 */
    protected String directoryDefault = "工程文件";

    /** 默认文件类型 */
    protected String typeDefault = "PROJECT_FILE_DEFAULT";

    /** 文件类型特殊字符串 */
    protected String typeFullString = "PROJECT_FILE_STRING";

    public String getDirectoryDefault()
    {
        return directoryDefault;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getTypeDefault()
    {
        return typeDefault;
    }

    public String getTypeFullString()
    {
        return typeFullString;
    }

}
