/*
 * Supplies text and icons for a three-column file table whose elements are FileWrapper objects:
 * column 0 shows the name and small icon, column 1 the size in kilobytes, column 2 the
 * last-modified time. The listener, dispose and property hooks do nothing, so a property change
 * never triggers relabeling.
 */
package com.drametia.atom.shell.windowsexplorer.provider;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class DetailLabelProvider implements ITableLabelProvider
{
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * One static formatter shared by every instance, producing minute-precision local time in the
     * DATE_FORMAT pattern.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Groups digits by thousands and prints no fraction, so 1464 becomes "1,464", using the
     * default locale's grouping separator.
     */
    private static final DecimalFormat decFormat = new DecimalFormat("#,###");

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    @Override
    public String getColumnText(Object element, int columnIndex)
    {
        if (element instanceof FileWrapper)
        {
            FileWrapper fileWrapper = (FileWrapper) element;

            if (columnIndex == 0)
            {
                return fileWrapper.getName();
            }
            else if (columnIndex == 1)
            {
                // Directories get an empty size cell instead of a byte count.
                if (fileWrapper.isDirectory())
                {
                    return "";
                }
                // Shifting right by 10 divides by 1024 and truncates: 1,500,000 bytes gives 1464,
                // shown as "1,464 KB", and any file under 1024 bytes shows "0 KB".
                long size = fileWrapper.getLength() >> 10;
                return decFormat.format(size) + " KB";
            }
            else if (columnIndex == 2)
            {
                // File.lastModified returns 0 for a missing file, which formats as the epoch in
                // local time.
                Date date = new Date(fileWrapper.getModifiedDate());
                return dateFormat.format(date);
            }
        }
        // Elements that are not FileWrapper, and column indexes other than 0 to 2, get null text.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
        // Only the name column carries an icon.
        if (element instanceof FileWrapper && columnIndex == 0)
        {
            FileWrapper wrappedFile = (FileWrapper) element;
            return wrappedFile.getSmallImage();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    @Override
    public void addListener(ILabelProviderListener listener)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#dispose()
     */
    @Override
    public void dispose()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object,java.lang.String)
     */
    @Override
    public boolean isLabelProperty(Object element, String property)
    {
        // False tells the viewer that no property change requires the label to be recomputed.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    @Override
    public void removeListener(ILabelProviderListener listener)
    {
    }

}
