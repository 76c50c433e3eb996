/*
 * Declares two calls that switch a database setting between read-only and write modes.
 */
package com.drametia.atom.service.inf;

public interface IDBSettingService {

    /**
     * Function:切换为只读模式.
     */
    void switchToReadOnlyModel();

    /**
     * Function:切换为写入模式.
     */
    void switchToWriteModel();

}
