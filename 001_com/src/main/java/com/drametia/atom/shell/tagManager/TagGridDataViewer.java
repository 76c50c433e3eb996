/*
 * Read-only data viewer that shows a TagItem's ID, shortcut display and background colour as
 * values.
 */
package com.drametia.atom.shell.tagManager;

import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.tag.TagItem;

public class TagGridDataViewer extends AbstractDataViewer
{
    /**
     * Edits change nothing and return null rather than a refresh type.
     */
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element)
    {
        return null;
    }

    public Object getFieldEditValue(Object obj, String fieldName)
    {
        return null;
    }

    public Object getFieldValue(Object obj, String fieldName)
    {
        // Non-TagItem objects, and field names other than the three below, yield null; bkColor is
        // the text of the RGB value's toString.
        if (obj instanceof TagItem)
        {
            TagItem tag = (TagItem) obj;

            /** 编号 */
            if ("tagID".equals(fieldName))
            {
                return tag.getTagID();
            }
            /** 快捷键 */
            else if ("shortKey".equals(fieldName))
            {
                return tag.getShortKeyDisp();
            }
            /** 背景色 */
            else if ("bkColor".equals(fieldName))
            {
                return tag.getRgb().toString();
            }
        }

        return null;
    }
}
