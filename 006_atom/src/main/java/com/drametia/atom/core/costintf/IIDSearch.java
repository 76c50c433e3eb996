/*
 * Finds an IBaseItem either by its long ID or by an ID path string.
 */
package com.drametia.atom.core.costintf;

public interface IIDSearch {

    IBaseItem getItemByID(long id);
    IBaseItem getItemByIDPath(String idPath);

}
