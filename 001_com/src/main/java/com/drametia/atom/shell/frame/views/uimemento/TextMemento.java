/*
 * Takes a snapshot of a Text widget's content and selection in the constructor and writes both
 * back on restore.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.basic.ui.command.memento.IUIMemento;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * 文本框memento：记下构造时的文字与选区，恢复时写回（文本框已销毁则不做）。
 */
public class TextMemento implements IUIMemento {

    private Text text;
    private String content;
    private Point selection;

    public TextMemento(Text text) {
        this.text = text;
        // A null or disposed widget leaves content null, which makes restore do nothing.
        if (text != null && !text.isDisposed()) {
            content = text.getText();
            selection = text.getSelection();
        }
    }

    @Override
    public void restore() {
        if (text == null || text.isDisposed() || content == null) {
            return;
        }
        text.setText(content);
        // The selection is applied after the text so that its range refers to the restored
        // content.
        if (selection != null) {
            text.setSelection(selection);
        }
    }
}
