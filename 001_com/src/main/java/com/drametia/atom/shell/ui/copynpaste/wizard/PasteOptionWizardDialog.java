/*
 * Wizard dialog for the paste wizard; it asks CopyNPasteUICtrl to confirm the paste and opens only
 * after that check passes.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteUICtrl;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/*
 * 粘贴向导对话框
 */
public class PasteOptionWizardDialog extends CommonWizardDialog {
    private ClipModel model;
    private BaseItem target;

    /**
     * target and model are kept for the confirmation in open, while desList is only handed to the
     * wizard constructor.
     */
    public PasteOptionWizardDialog(Shell parentShell, BaseItem target, ClipModel model, MaterialList desList) {
        super(parentShell, new PasteOptionWizard(target, model, desList));
        this.target = target;
        this.model = model;
    }

    public PasteOptionWizardDialog(Shell parentShell, BaseItem target, ClipModel model, MaterialList desList, boolean procCondSet) {
        super(parentShell, new PasteOptionWizard(target, model, desList, procCondSet));
        this.target = target;
        this.model = model;
    }

    public int open() {
        if (CopyNPasteUICtrl.confirmPaste(this.getShell(), target, model)) {
            return super.open();
        }
        // A declined confirmation returns Window.CANCEL without showing the dialog.
        return Window.CANCEL;
    }
}
