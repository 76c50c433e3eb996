/*
 * Maps the schemeName and schemeInfo columns of a QuotaBacthReplaceScheme row to its wrapped
 * scheme's name and description; every other object or field falls back to the EasyDataViewer
 * lookup.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.shell.quota.batch.model.QuotaBacthReplaceScheme;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class SchemeDataViewer extends EasyDataViewer {
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        QuotaBacthReplaceScheme scheme = null;
        // Other row types are delegated before the cast is attempted.
        if(!(obj instanceof QuotaBacthReplaceScheme)) {
            return super.getFieldValue(obj, fieldName);
        } else {
            scheme = (QuotaBacthReplaceScheme) obj;
        }

        if("schemeName".equals(fieldName))
        {
            return scheme.getScheme().getName();
        } else if("schemeInfo".equals(fieldName)){
            return scheme.getScheme().getSchemeDesc();
        }
        return super.getFieldValue(obj, fieldName);
    }
}
