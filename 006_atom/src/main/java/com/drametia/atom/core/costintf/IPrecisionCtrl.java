/*
 * Supplies an integer precision for a target object and a string key.
 */
package com.drametia.atom.core.costintf;

public interface IPrecisionCtrl {

    int getPrecision(Object target, String key);
}
