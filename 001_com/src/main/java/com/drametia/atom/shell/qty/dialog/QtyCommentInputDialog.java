/*
 * A dialog that asks for comment text and a bracket style, and returns the text wrapped in the
 * chosen pair. createDialogArea builds one radio button for each of three bracket pairs and
 * preselects the style stored under DEFAULT_COMMENT_TYPE in GlobalParams, falling back to "{}"
 * when nothing is stored. Each radio selection writes its choice back to that property, so the
 * next dialog opens with the same style. When the user presses OK, okPressed builds the wrapped
 * string, and getComment returns it after the dialog closes.
 */
package com.drametia.atom.shell.qty.dialog;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QtyCommentInputDialog extends CommonDialog
{
    private Text txtComment;

    /**
     * Stays null until okPressed runs, so a cancelled dialog yields null from getComment.
     */
    private String comment;

    /**
     * A two-character pair: the first character opens the comment and the second closes it. It is
     * seeded when the dialog area is built and changed by each radio selection.
     */
    private String commentStyle;

    public QtyCommentInputDialog(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout_1 = new GridLayout(1, false);
        gridLayout_1.marginBottom = 5;
        container.setLayout(gridLayout_1);

        Group group = new Group(container, SWT.NONE);
        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        rowLayout.justify = true;
        group.setLayout(rowLayout);
        group.setText("选择注释样式");
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // If the stored value matches none of the three labels, no radio starts selected, but
        // commentStyle still keeps that stored value.
        commentStyle = GlobalParams.getParams().getProperty("DEFAULT_COMMENT_TYPE");
        if (commentStyle == null)
        {
            commentStyle = "{}";
        }
        String[] comments = { "{}", "[]", "【】" };
        for (int i = 0; i < comments.length; i++)
        {
            final Button button = new Button(group, SWT.RADIO);
            button.setText(comments[i]);
            // Comparing against the label text is what preselects the remembered style.
            if (button.getText().equals(commentStyle))
            {
                button.setSelection(true);
            }
            button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Updates the field read by okPressed and also the global property, so the
                    // choice lasts beyond this dialog.
                    commentStyle = button.getText();
                    GlobalParams.getParams().setProperty("DEFAULT_COMMENT_TYPE", button.getText());
                }
            });
        }

        Group group_1 = new Group(container, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginBottom = 5;
        gridLayout.marginRight = 5;
        gridLayout.marginLeft = 5;
        gridLayout.marginTop = 5;
        group_1.setLayout(gridLayout);
        group_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        group_1.setText("输入注释");

        txtComment = new Text(group_1, SWT.BORDER);
        txtComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Focus goes to the input so the user can type at once.
        txtComment.setFocus();
        return container;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("新增注释");
    }

    public String getComment()
    {
        return comment;
    }

    @Override
    protected void okPressed()
    {
        if (commentStyle == null)
        {
            DialogAssistant.openInfomation("请选择注释样式");
            return;
        }
        // Example: style "[]" with text "半径" gives "[半径]", and style "【】" with the same text gives
        // "【半径】".
        comment = commentStyle.charAt(0) + txtComment.getText() + commentStyle.charAt(1);
        super.okPressed();
    }

    protected Point getInitialSize()
    {
        Point iniSize = super.getInitialSize();
        // Only the width is raised, to a minimum of 500; a wider computed size and the height are
        // kept as they are.
        if (iniSize.x < 500)
        {
            iniSize.x = 500;
        }
        return iniSize;
    }
}
