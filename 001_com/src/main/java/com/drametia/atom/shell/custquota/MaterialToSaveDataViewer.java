/*
 * Reads a grid cell value from a row object by reflection on a field declared in its own class,
 * and formats any date as yyyy-MM-dd. Dotted field paths, and any field that reflection cannot
 * reach, go to EasyDataViewer's own lookup instead.
 */
package com.drametia.atom.shell.custquota;

import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MaterialToSaveDataViewer extends EasyDataViewer {

    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        return getFieldValueOther(obj, fieldName);
    }

    public Object getFieldValueOther(Object obj, String fieldName) {
        // A blank name yields ""; a null name throws NullPointerException.
        if (fieldName.trim().equals("")) {
            return "";
        }
        Object result = null;
        Class<?> clazz = obj.getClass();
        try {
            // A dotted path such as "material.code" is resolved by the parent class.
            if (fieldName.indexOf(".") >= 0) {
                result = super.getFieldValue(obj, fieldName);
                return result;
            }
            // getDeclaredField sees only fields declared on the object's exact class; an inherited
            // field throws, and the catch falls back to the parent lookup.
            Field f = clazz.getDeclaredField(fieldName);
            if (f == null) {
                return result;
            }
            f.setAccessible(true);
            result = f.get(obj);
            // Timestamp extends Date, so both print as yyyy-MM-dd with no time part.
            if (result instanceof Timestamp || result instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                result = dateFormat.format((Date) result);
            }
            return result;
        } catch (Exception e) {
            // Exceptions thrown by the parent lookup propagate to the caller, and its dates get
            // the same formatting.
            result = super.getFieldValue(obj, fieldName);
            if (result instanceof Timestamp || result instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                result = dateFormat.format((Date) result);
            }
        }
        return result;
    }
}
