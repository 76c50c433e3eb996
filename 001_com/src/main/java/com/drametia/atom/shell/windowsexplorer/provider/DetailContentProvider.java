/*
 * JFace structured content for the detail table: a List input becomes one row per entry, and
 * anything else shows no rows.
 */
package com.drametia.atom.shell.windowsexplorer.provider;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Rows of the detail table: the input is the list of files and folders shown, one row each.
 */
public class DetailContentProvider implements IStructuredContentProvider
{
    @Override
    public Object[] getElements(Object inputElement)
    {
        // Only a List is accepted; other collections, arrays or null give an empty array.
        if (inputElement instanceof List<?>)
        {
            return ((List<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }
}
