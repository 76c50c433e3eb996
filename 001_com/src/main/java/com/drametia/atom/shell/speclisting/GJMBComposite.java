/*
 * Builds a panel split vertically into two GJMBGridCmp grids, the upper for GJ items and the lower
 * for MB items, each headed by a check box that callers read to decide whether that estimate is
 * wanted. setNode loads a GJMBTreeNode's getGjs and getMbs lists into the two grids, and
 * setTreeNodes supplies the list that switchMB passes to GJMBAssistantUtil.changeMbType when the
 * JHB/MMB radio choice changes. Callers read the chosen MB type and listing position through the
 * public getters.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class GJMBComposite extends HComposite {

    private Button btnXJHNTGJ;

    private Button btnJHB;

    private Button btnSpecListing;

    private Button btnGJCurListing;

    private Button btnYZGJGJ;

    private Button btnMB;

    private Button btnGJ;

    private Button btnMBCurListing;

    private GJMBGridCmp gjGridCmp;

    private GJMBGridCmp mbGridCmp;

    /**
     * Node whose lists the grids show; while it is null, switchMB does nothing.
     */
    private GJMBTreeNode node;

    private Button btnMMB;

    private boolean isQuotaPricingType;

    /**
     * Whole list handed to changeMbType on a type switch; it stays null until setTreeNodes is
     * called.
     */
    private List<GJMBTreeNode> treeNodes;

    public GJMBComposite(Composite parent, int style, boolean isQuotaPricingType) {
        super(parent, style);

        this.isQuotaPricingType = isQuotaPricingType;

        GridLayout layout = LayOutUtil.createFillGridLayout();
        layout.numColumns = 1;
        setLayout(layout);

        HSimpleSashForm sashForm = new HSimpleSashForm(this, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        createGJGridCmp(sashForm);
        createMBGridCmp(sashForm);
        // Gives the GJ and MB halves equal height at start.
        sashForm.setWeights(new int[] { 50, 50 });

        // Runs last because the listener uses btnJHB, which exists only after createMBGridCmp.
        addButtonListener();
    }

    private void createGJGridCmp(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        btnGJ = new Button(composite, SWT.CHECK);
        btnGJ.setText("钢筋估算");
        // Starts checked, so isNeedGJEstimate returns true until the user clears it.
        btnGJ.setSelection(true);

        gjGridCmp = new GJMBGridCmp(composite, SWT.NONE, "GJMBGridScheme.xml");
        gjGridCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    private void createGJGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(3, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText("钢筋定额位置");

        btnGJCurListing = new Button(group, SWT.RADIO);
        btnGJCurListing.setText("当前清单");
        btnGJCurListing.setSelection(true);

        btnXJHNTGJ = new Button(group, SWT.RADIO);
        btnXJHNTGJ.setText("现浇混凝土钢筋");

        btnYZGJGJ = new Button(group, SWT.RADIO);
        btnYZGJGJ.setText("预制构件钢筋");
    }

    private void createMBGridCmp(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Three columns hold the check box and the two radios on one row, and the group and grid
        // below each span all three.
        composite.setLayout(new GridLayout(3, false));

        btnMB = new Button(composite, SWT.CHECK);
        btnMB.setText("模板估算");
        btnMB.setSelection(true);

        btnJHB = new Button(composite, SWT.RADIO);
        btnJHB.setText("胶合板");
        // JHB is the default, so isJHBEstimate returns "JMB" until MMB is picked.
        btnJHB.setSelection(true);

        btnMMB = new Button(composite, SWT.RADIO);
        btnMMB.setText("木模板");

        createMBGroup(composite);
        mbGridCmp = new GJMBGridCmp(composite, SWT.NONE, "GJMBGridScheme.xml");
        // Spans the three columns and grabs the remaining space under the group.
        mbGridCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    }

    private void createMBGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        group.setText("模板定额位置");

        btnMBCurListing = new Button(group, SWT.RADIO);
        btnMBCurListing.setText("当前清单");

        btnSpecListing = new Button(group, SWT.RADIO);
        btnSpecListing.setText("措施下清单");
        // Selected by default, so mbListingPosition returns "0102" until btnMBCurListing is
        // picked.
        btnSpecListing.setSelection(true);
    }

    private void addButtonListener() {
        // SWT also sends a selection event to a radio that loses its selection, so picking btnMMB
        // reaches this listener too, and isJHBEstimate then yields "MMB".
        btnJHB.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                switchMB(isJHBEstimate());
            }
        });
    }

    /**
     * Acts only when a node is set and its getQuotaDef equals "TJ05". It then changes the MB type
     * across treeNodes, reloads the MB grid from the current node, and resyncs the radios.
     */
    private void switchMB(String mbType) {
        if (node == null) {
            return;
        }
        if (!"TJ05".equals(node.getQuotaDef())) {
            return;
        }
        GJMBAssistantUtil.changeMbType(mbType, treeNodes);
        mbGridCmp.setGJMBDatas(node.getMbs());

        // mbType from isJHBEstimate is always "JMB" or "MMB"; the case-insensitive match selects
        // btnJHB only for "JMB".
        boolean selected = mbType.equalsIgnoreCase("JMB");
        btnJHB.setSelection(selected);
        btnMMB.setSelection(! selected);
    }

    public boolean isNeedGJEstimate() {
        return btnGJ.getSelection();
    }

    public boolean isNeedMBEstimate() {
        return btnMB.getSelection();
    }

    /**
     * Returns a type code rather than a boolean: "JMB" when btnJHB is selected, otherwise "MMB".
     */
    public String isJHBEstimate() {
        if (btnJHB.getSelection())
            return "JMB";
        else
            return "MMB";
    }

    public void setNode(GJMBTreeNode node) {
        this.node = node;
        // A null node is stored, but the grids keep showing the previous node's data because the
        // refresh is skipped.
        if (node == null) {
            return;
        }
        refreash();
    }

    private void refreash() {
        gjGridCmp.setGJMBDatas(node.getGjs());
        mbGridCmp.setGJMBDatas(node.getMbs());
    }

    public String gjListingPosition() {
        return null;
    }

    public String mbListingPosition() {
        if (btnSpecListing.getSelection()) {
            return "0102";
        }
        return null;
    }

    /**
     * "GJ" and "MB" go to their own position methods; any other value, null included, gives an
     * empty string.
     */
    public String getListingPosition(String gjmb) {
        if ("GJ".equals(gjmb)) {
            return gjListingPosition();
        }
        else if ("MB".equals(gjmb)) {
            return mbListingPosition();
        }
        return "";
    }

    public void setTreeNodes(List<GJMBTreeNode> treeNodes) {
        this.treeNodes = treeNodes;
    }
}
