/*
 * Tree content for an area selector whose input is a List: its first element becomes the single
 * root and the rest are kept as options. A root named 全部 lists those stored options as its
 * children, while any other Option lists its own item list. getElements must run before
 * getChildren or hasChildren for the 全部 node, because only it fills the options field.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.condition.Option;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AreaContentProvider implements ITreeContentProvider {

    /**
     * A subList view over the viewer input, so it shares storage with that list.
     */
    private List<?> options;

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof Option) {
            @SuppressWarnings("rawtypes")
            Option treeNode = (Option) parentElement;
            // The 全部 node takes its children from the stored options, not from its own item list.
            if ("全部".equals(treeNode.getName())) {
                if (!isOptionsEmpty()) {
                    return new Object[0];
                } else {
                    return options.toArray();
                }
            }
            return treeNode.getOptionItemList() != null
                    ? treeNode.getOptionItemList().toArray() : new Object[0];
        }

        return new Object[0];
    }

    /**
     * Returns true when options holds at least one element and false when it is null or empty;
     * getChildren hands out the options only in the true case.
     */
    private boolean isOptionsEmpty() {
        if (options == null || options.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof Option) {
            @SuppressWarnings("rawtypes")
            Option treeNode = (Option) element;
            if ("全部".equals(treeNode.getName())) {
                if (options == null || options.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
            // A null or empty item list makes the node a leaf.
            if (treeNode.getOptionItemList() == null || treeNode.getOptionItemList().size() <= 0) {
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        //inputElement -->为一个list集合，第一个为父节点，之后的为数据源
        if (inputElement instanceof List) {
            List<?> list = (List<?>) inputElement;
            if (list != null && !list.isEmpty()) {
                // With an input of [root, a, b], options becomes [a, b] and the viewer shows only
                // root; a one-element input leaves options empty.
                options = list.subList(1, list.size());
                return new Object[] { list.get(0) };
            }
        }

        return new Object[0];
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
