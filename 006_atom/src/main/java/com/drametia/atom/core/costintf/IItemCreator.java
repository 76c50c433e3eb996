package com.drametia.atom.core.costintf;

// Do Not Use This Interface
@Deprecated
public interface IItemCreator {

    /**
     * Works with an untyped Class, so no type check happens at compile time.
     */
    Class<?> getSimuClass();
    void setSimuClass(Class<?> clsType);
}
