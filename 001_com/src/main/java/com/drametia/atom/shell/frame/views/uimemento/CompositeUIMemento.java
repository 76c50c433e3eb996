/*
 * Groups mementos so they restore as one: add appends to a list, and restore calls each child's
 * restore in insertion order, so later children act last.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.basic.ui.command.memento.IUIMemento;

import java.util.ArrayList;
import java.util.List;

/**
 * CompositeMemento
 * composite 模式
 */
public class CompositeUIMemento implements IUIMemento {

    private List<IUIMemento> uiMementoList=new ArrayList<>();

    public void add(IUIMemento uiMemento){
        uiMementoList.add(uiMemento);
    }

    @Override
    public void restore() {
         for(IUIMemento uiMemento:uiMementoList){
             uiMemento.restore();
         }
    }
}
