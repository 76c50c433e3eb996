/*
 * Supplies cell text for a grid of policy files by turning each column's field name into the
 * matching PolicyFile value: name, publish or execution date text, or title.
 */
package com.drametia.atom.shell.project.policy;

import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class PolicyDateViewer extends EasyDataViewer {

  @Override
  public Object getFieldValue(Object obj, String fieldName) {
    PolicyFile file = (PolicyFile) obj;
    if ("name".equals(fieldName)) { //$NON-NLS-1$
      return file.getName();
    } else if ("publishDate".equals(fieldName)) { //$NON-NLS-1$
      return file.getPublishStr();
    } else if ("execDate".equals(fieldName)) { //$NON-NLS-1$
      return file.getExecStr();
    } else if ("title".equals(fieldName)) { //$NON-NLS-1$
      return file.getTitle();
    }
    // Any other field name shows as an empty cell.
    return ""; //$NON-NLS-1$
  }

}
