package com.drametia.atom.core.costintf;

// Do Not Use This Interface
@Deprecated
public interface ICreatorSupport {

    /**
     * Returns an untyped Object, so callers must cast it.
     */
    public Object getCreatorInstance();
    public IItemCreator getCreator();
    public void setCreator(IItemCreator creator);

}
