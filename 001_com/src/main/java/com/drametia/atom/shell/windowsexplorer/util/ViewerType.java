/*
 * Lists the two viewer layouts, each with a display name used as menu text and the composite class
 * that draws it, and builds a viewer of that class on demand by reflection.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import com.drametia.atom.shell.windowsexplorer.composite.AbbreviateComposite;
import com.drametia.atom.shell.windowsexplorer.composite.AbstractViewerComposite;
import com.drametia.atom.shell.windowsexplorer.composite.DetailComposite;
import com.drametia.atom.shell.windowsexplorer.composite.ViewerHolderComposite;

import java.lang.reflect.Constructor;

/**
 * 目录文件显示的类型.
 */
public enum ViewerType
{
    /** 缩略图 */
    ABBREVIATE("缩略图", AbbreviateComposite.class),
    /** 详细信息 */
    DETAIL("详细信息", DetailComposite.class);

    private String name;

    private Class<? extends AbstractViewerComposite> clazz;

    ViewerType(String name, Class<? extends AbstractViewerComposite> clazz)
    {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName()
    {
        return this.name;
    }

    public AbstractViewerComposite newInstance(ViewerHolderComposite holder)
    {
        try
        {
            // Needs a public constructor taking exactly one ViewerHolderComposite, since
            // getConstructor finds only public constructors.
            Constructor<? extends AbstractViewerComposite> constructor = this.clazz
                    .getConstructor(new Class[] { ViewerHolderComposite.class });

            return constructor.newInstance(new Object[] { holder });
        }
        catch (Exception e)
        {}
        // Any failure in lookup or construction is discarded and null is returned, so callers must
        // check the result.
        return null;
    }
}
