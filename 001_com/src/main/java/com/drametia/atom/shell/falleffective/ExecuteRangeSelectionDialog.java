/*
 * Shows a CommonDialog with one CTabItem per entry of the supplied map, keyed by spec code. Each
 * tab is titled with QuotaDefSingleton.getQuotaDBName for its key and holds a
 * DisplaySettingComposite over that key's QuotaWrapper list. The tab folder is built inside
 * createDialogArea, and the tabs are filled straight after it, because createTabItemAllSpec writes
 * into the tabFolder field that createTabFolder sets. The button bar carries the execute (OK) and
 * cancel buttons plus a blue note telling the user to double-click a quota to drop it from the
 * run.
 */
package com.drametia.atom.shell.falleffective;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExecuteRangeSelectionDialog extends CommonDialog {
    // 全部的定额列表。分标段显示
    private Map<String, List<QuotaWrapper>> quotaWrappersAllSpec;
    // 定额列表的分组控件，用于分标段显示
    private CTabFolder tabFolder;

    /**
     * Only the map is kept; it is what createTabItemAllSpec reads when the dialog area is created.
     */
    public ExecuteRangeSelectionDialog(Shell parentShell, Map<String, List<QuotaWrapper>> quotaWrappersAllSpec, QuotaWrapperList currentQuotaWrapperList) {
        super(parentShell);

        this.quotaWrappersAllSpec = quotaWrappersAllSpec;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout glComposite = new GridLayout();
        composite.setLayout(glComposite);

        createTabFolder(composite);

        return composite;
    }

    private void createTabFolder(Composite parent) {
        tabFolder = new CTabFolder(parent, SWT.BORDER);
        tabFolder.setSimple(false);
        tabFolder.setSelectionBackground(ColorUtils.TABFOLDER_BACKGROUND);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createTabItemAllSpec();
    }

    private void disposeTabItems() {
        CTabItem[] tabItems = tabFolder.getItems();
        if (tabItems != null && tabItems.length > 0) {
            for (CTabItem tabItem : tabItems) {
                tabItem.dispose();
            }
        }
    }

    private void createTabItemAllSpec() {
        // Existing tabs are disposed first, so rebuilding never stacks a second set of tabs beside
        // the old ones.
        disposeTabItems();

        // Tab order follows the map's own iteration order.
        for (Entry<String, List<QuotaWrapper>> entry : quotaWrappersAllSpec.entrySet()) {
            String specCode = entry.getKey();
            List<QuotaWrapper> lstQuotaWrappers = entry.getValue();

            CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
            tabItem.setText(QuotaDefSingleton.getQuotaDBName(specCode));

            // The anonymous subclass sends each tab's refreshQuotaCount callback to this dialog's
            // refreshQuotaCompisite.
            DisplaySettingComposite settingComposite = new DisplaySettingComposite(tabFolder, lstQuotaWrappers, true) {
                @Override
                public void refreshQuotaCount() {
                    ExecuteRangeSelectionDialog.this.refreshQuotaCompisite();
                }
            };

            tabItem.setControl(settingComposite);
        }

        tabFolder.layout();
        // Opens on the first tab.
        tabFolder.setSelection(0);
    }

    public void refreshQuotaCompisite() {

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // 对ButtonBar做调整
        GridLayout glParent = (GridLayout) parent.getLayout();
        // Adjusts the margins and spacing of the button bar's GridLayout before the buttons are
        // added to it.
        glParent.marginWidth = 5;
        glParent.marginHeight = 0;
        glParent.marginTop = 2;
        glParent.marginBottom = 7;
        glParent.horizontalSpacing = 5;

        // The "&E" and "&C" parts mark keyboard mnemonics. OK_ID and CANCEL_ID keep the dialog's
        // standard OK and cancel handling.
        createButton(parent, IDialogConstants.OK_ID, "执行降效(&E)", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
    }

    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;

        Label label = new Label(parent, SWT.NONE);
        label.setText("注：双击移除不需要执行降效的定额");
        label.setForeground(ColorUtils.COLOR_BLUE);
    }

    @Override
    protected void configureShell(
            Shell shell) {
        super.configureShell(shell);
        shell.setText("执行降效");
    }

    @Override
    protected Point getInitialSize() {
        // The dialog opens at a fixed 700 by 450 pixels.
        return new Point(700, 450);
    }

}
