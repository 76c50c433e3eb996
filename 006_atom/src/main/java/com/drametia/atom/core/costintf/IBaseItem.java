/*
 * Contract for tree items: copying from another item, owner and root navigation, expand and
 * collapse, selection and an integer tag.
 */
package com.drametia.atom.core.costintf;

public interface IBaseItem {

    void assign(IBaseItem source);

    IBaseItem getRoot();

    void setOwner(IBaseItem owner);

    IBaseItem getOwner();

    boolean isExpanded();
    void expand(boolean includeChildren);
    void collapse(boolean includeChildren);
    boolean hasChildren();

    boolean isSelected();
    void setSelected(boolean selected);

    int getTag();
    void setTag(int tag);

}
