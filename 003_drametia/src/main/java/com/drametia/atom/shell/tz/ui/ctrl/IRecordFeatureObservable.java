/*
 * Declares the subject side of an observer pair: observers register, then get notified with a
 * UnitProject.
 */
package com.drametia.atom.shell.tz.ui.ctrl;

import com.drametia.atom.cost.business.project.UnitProject;

public interface IRecordFeatureObservable {
    public abstract void notifyObserver(UnitProject project);

    public abstract void registerObserver(IRecordFeatureObserver recordFeatureObserver);
}
