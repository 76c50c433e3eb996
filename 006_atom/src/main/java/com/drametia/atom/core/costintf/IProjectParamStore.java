/*
 * Anything that owns an IProjectParam and hands it out.
 */
package com.drametia.atom.core.costintf;

public interface IProjectParamStore {

    public IProjectParam getProjectParam();
}
