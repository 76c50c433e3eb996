package com.drametia.atom.shell.ps.speclisting;

import org.eclipse.swt.widgets.Composite;

/**
 * @ClassName: PSUnitGrpListingComposite
 * @Description: 结算 单位工程分组页面
 */
public class PSUnitGrpListingComposite extends PSGrpListingComposite {

    /**
     * @param parent
     * @param style
     */
    public PSUnitGrpListingComposite(Composite parent, int style) {
        // Passes parent and style straight through. All behaviour comes from
        // PSGrpListingComposite.
        super(parent, style);
    }
}
