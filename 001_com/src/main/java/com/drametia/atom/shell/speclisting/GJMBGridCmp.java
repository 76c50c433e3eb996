/*
 * Shows a list of GJMBData rows in a grid with no top or bottom part, drawn through a
 * GJMBDataViewer registered for that class.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.shell.gjmb.GJMBData;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GJMBGridCmp extends BaseGridComposite
{
    private GJMBDataViewer adv;

    private List<GJMBData> gjmbDatas;

    public GJMBGridCmp(Composite parent, int style, String schemeName) {
        super(parent, schemeName, style);
    }

    @Override
    public Control createTopPart(Composite parent)
    {
        return null;
    }

    /**
     * Must run before setGJMBDatas, which passes rows to adv; registering the viewer makes the
     * column generator use it for GJMBData rows.
     */
    public void setDataViewer()
    {
        adv = new GJMBDataViewer();
        columnGenerator.registDataViewer(GJMBData.class, adv);
    }

    public void setContentProvider()
    {
        gridTreeViewer.setContentProvider(new CommonContentProvider());
    }

    @Override
    public Composite createBottomPart(Composite parent)
    {
        return null;
    }

    /**
     * Keeps the list for getGjmbDatas, gives it to the viewer, then makes it the grid input.
     */
    public void setGJMBDatas(List<GJMBData> datas)
    {
        gjmbDatas = datas;
        adv.setDatas(datas);
        setInput(datas);
    }

    public List<GJMBData> getGjmbDatas()
    {
        return gjmbDatas;
    }

}
