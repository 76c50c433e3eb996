/*
 * Extends the grid memento for a listing grid. After the selection and focus cell are reapplied,
 * the composite's updateObservers is called so its observers see the restored state.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class ListingGridCompositeUIMemento extends GridCompositeUIMemento {

    private ListingGridComposite composite;

    public ListingGridCompositeUIMemento(GridTreeViewer gridTreeViewer, ListingGridComposite composite) {
        super(gridTreeViewer);
        this.composite=composite;
    }

    @Override
    public void restore() {
        super.restore();
        composite.updateObservers();
    }

}
