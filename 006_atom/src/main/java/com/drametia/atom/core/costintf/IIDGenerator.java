/*
 * Source of unique long IDs, plus a flag telling whether IDs are being regenerated.
 */
package com.drametia.atom.core.costintf;

public interface IIDGenerator {

    long genUniqueID();
    boolean isReGeneratingID();
}
