/*
 * A flat-tree node: its level from ILevelProvider, plus whether it has children.
 */
package com.drametia.atom.core.costintf;

import com.drametia.support.intf.ILevelProvider;

public interface IFlatTree extends ILevelProvider {

    boolean hasChildren();
}
