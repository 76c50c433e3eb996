/*
 * Builds references across an item tree, starting from the given root item.
 */
package com.drametia.atom.core.costintf;

public interface IRefBuild {

    void buildRef(IBaseItem rootItem);
}
