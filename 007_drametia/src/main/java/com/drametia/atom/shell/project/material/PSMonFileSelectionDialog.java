/*
 * Subclass of MonFileSelectionDialog that passes every constructor argument through unchanged and
 * adds no behavior.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.project.monfile.composite.MonFileSelectionDialog;

import org.eclipse.swt.widgets.Shell;

public class PSMonFileSelectionDialog extends MonFileSelectionDialog
{

    public PSMonFileSelectionDialog(Shell shell, String area, String city, boolean isMonFile, String[] addedFiles, boolean isMultiCheck)
    {
        super(shell, area, city, isMonFile, addedFiles, isMultiCheck);
    }

}
