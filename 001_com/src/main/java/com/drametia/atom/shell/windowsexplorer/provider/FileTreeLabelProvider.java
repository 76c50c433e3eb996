/*
 * Label provider for the folder tree: FileWrapper elements show their name and small icon.
 */
package com.drametia.atom.shell.windowsexplorer.provider;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels for the folder tree: the folder name and its small icon.
 */
public class FileTreeLabelProvider extends LabelProvider
{
    @Override
    public String getText(Object element)
    {
        if (element instanceof FileWrapper)
        {
            return ((FileWrapper) element).getName();
        }
        // Other elements fall back to toString, and null shows as an empty label.
        return element == null ? "" : element.toString();
    }

    @Override
    public Image getImage(Object element)
    {
        if (element instanceof FileWrapper)
        {
            return ((FileWrapper) element).getSmallImage();
        }
        // Non-FileWrapper elements get no icon.
        return null;
    }
}
