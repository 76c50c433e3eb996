/*
 * Callback that asks an observer to refresh its grid from the given UnitProject.
 */
package com.drametia.atom.shell.tz.ui.ctrl;

import com.drametia.atom.cost.business.project.UnitProject;

public interface IRecordFeatureObserver {
    public abstract void refreshGridData(UnitProject project);
}
