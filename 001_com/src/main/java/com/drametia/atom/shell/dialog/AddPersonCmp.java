/*
 * Shows a grid of earlier authorized persons above two text fields for a new name and serial
 * number. Each grid row is a Tuple whose left value is the name and whose right value is the id.
 * The content provider reads the rows from a Tuples input, and the registered data viewer reads
 * and writes their cells. A double-click on a row passes that tuple's name and id to the
 * IAddAuthorizedPerson callback and then closes the owning AddPersonDialog through its cancel
 * path. The dialog reads the two text fields separately through getNameValue and getSnoValue.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.shell.comm.inf.IAddAuthorizedPerson;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * 增加授权人的表格部分。
 * </p>
 */
public class AddPersonCmp extends BaseGridComposite {
    /**
     * Created in createTopPart, so the two getters below must not be called before the top part is
     * built.
     */
    private Text nameTxt;
    private Text snoTxt;
    /**
     * Receives the chosen name and id when a row is double-clicked.
     */
    private IAddAuthorizedPerson iAddPerson;
    private AddPersonDialog dialog;

    public AddPersonCmp(Composite parent, int style, IAddAuthorizedPerson iAddPerson,
                        AddPersonDialog dialog) {
        super(parent, "AddPersonScheme.xml", style);
        this.iAddPerson = iAddPerson;
        this.dialog = dialog;
    }

    public void setDataViewer() {
        // Maps the grid columns named name and id onto the left and right halves of a Tuple; any
        // other field, or any object that is not a Tuple, falls through to the default viewer.
        columnGenerator.registDataViewer(Tuple.class, new EasyDataViewer() {

            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof Tuple) {
                    Tuple<String, String> tuple = (Tuple<String, String>) obj;
                    if ("name".equals(fieldName)) {
                        return tuple.left();
                    } else if ("id".equals(fieldName)) {
                        return tuple.right();
                    }
                }

                return super.getFieldValue(obj, fieldName);
            }

            @Override
            public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
                if (obj instanceof Tuple) {
                    // An edit that is not a String leaves the tuple untouched and returns NONE.
                    if (!(element instanceof String)) {
                        return RefreshType.NONE;
                    }

                    Tuple<String, String> tuple = (Tuple<String, String>) obj;
                    if ("name".equals(fieldName)) {
                        tuple.setLeft((String) element);
                    }

                    if ("id".equals(fieldName)) {
                        tuple.setRight((String) element);
                    }
                }

                // After a tuple is updated, the default viewer still runs with the same arguments,
                // and its refresh type is the result.
                return super.setFieldValue(obj, fieldName, element);
            }

        });
    }

    public void setContentProvider() {
        // Turns a Tuples input into the row array; an empty tuple list or an input that is not a
        // Tuples gives no rows.
        gridTreeViewer.setContentProvider(new CommonContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof Tuples) {
                    Tuples<String, String> tuples = (Tuples<String, String>) inputElement;
                    List<Tuple<String, String>> tupleList = tuples.getTuples();
                    if (CollectionUtil.isEmpty(tupleList)) {
                        return new Object[0];
                    }

                    // The rows are the Tuple objects themselves, so cell edits through the data
                    // viewer change the tuples held in the dialog's history input.
                    return tupleList.toArray();
                }

                return new Object[0];
            }
        });
    }

    @Override
    public Control createTopPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Four columns put both label and field pairs on one row: the 名称 label, the name field,
        // the 序列号 label and the serial number field.
        GridLayout layout = new GridLayout(4, false);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(composite, SWT.NONE).setText("名称：");
        nameTxt = new Text(composite, SWT.BORDER);
        nameTxt.setLayoutData(new GridData(130, SWT.DEFAULT));

        new Label(composite, SWT.NONE).setText("序列号：");
        snoTxt = new Text(composite, SWT.BORDER);
        snoTxt.setLayoutData(new GridData(130, SWT.DEFAULT));

        return composite;
    }

    public String getNameValue() {
        // The text is trimmed before StringUtil.getStringWhetherNull, so a field holding only
        // spaces is treated like an empty one.
        return StringUtil.getStringWhetherNull(nameTxt.getText().trim());
    }

    public String getSnoValue() {
        return StringUtil.getStringWhetherNull(snoTxt.getText().trim());
    }

    @Override
    public void createGridPart(Composite parent) {
        // The base grid is built first because the listener is attached to gridTreeViewer, which
        // must already exist.
        super.createGridPart(parent);
        buildDoubleListener();
    }

    private void buildDoubleListener() {
        gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                doAddPerson();
            }

        });
    }

    protected void doAddPerson() {
        // Only the first selected item whose data is a Tuple is used; with no selection, or with
        // no tuple among the selected rows, nothing is added and the dialog stays open.
        GridItem[] items = grid.getSelection();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        Tuple<String, String> item = null;
        for (GridItem gridItem : items) {
            Object obj = gridItem.getData();
            if (obj instanceof Tuple) {
                item = (Tuple<String, String>) obj;
                break;
            }
        }

        if (item == null) {
            return;
        }

        // The name goes in as the left value and the id as the right; the dialog then closes as a
        // cancel, so okPressed and its empty-input check do not run.
        iAddPerson.addItem(item.left(), item.right());
        dialog.onlyClose();
    }
}
