/*
 * Chooses which concrete dialog to build for a quota, either the full ConcreteDialog or the
 * simpler SimpleConcreteDialogEx, and returns it to the caller unopened.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.swt.widgets.Shell;

public class ConcreteDialogManager {

    public static final String CONCRETE_DIALOG_STYLE = "CONCRETE_DIALOG_STYLE";

    public static final int EXCHANGE_STYLE = 32;


    public static CommonDialog createConcreteDialog(Shell shell,Quota quota,ListingGridComposite listingGridComposite) {
        boolean ifExchange = GlobalParams.getParams().getBoolParam(CONCRETE_DIALOG_STYLE, false);
        CommonDialog dialog = null;
        // The simple dialog needs both conditions. If the global parameter is unset (it defaults
        // to false) or the quota fails the support check, the full dialog is built.
        if(!ifExchange || !ConcreteAdjustUtil.isSupportSimpleConcreteAdj(quota)) {
            dialog = new ConcreteDialog(shell, quota,listingGridComposite);
        } else {
            dialog = new SimpleConcreteDialogEx(shell,quota,listingGridComposite);
        }
        return dialog;
    }

}
