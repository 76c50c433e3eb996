/*
 * A single-method contract that returns user database files as a list of File objects.
 */
package com.drametia.atom.service.inf;

import java.io.File;
import java.util.List;

/**
 * @Description: 获取需要更新数据库结构的用户计价文件
 */
public interface IUserDBFileMigrator {
    List<File> getUserDBFiles();
}
