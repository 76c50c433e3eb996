/*
 * Feeds a lazy JFace tree of folders: the viewer asks for a node's child count and then for each
 * child by index. Both requests are answered by listing that node's subfolders from disk again and
 * dropping any folder whose name equals BackupManager.BACKUP_FOLDER, ignoring case. The input may
 * be a List of FileWrapper roots or a single FileWrapper, and parents come from each wrapper's
 * stored supFolder. No state is kept besides the viewer reference.
 */
package com.drametia.atom.shell.windowsexplorer.provider;

import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.mole.project.projectmanager.BackupManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class FileTreeContentProvider implements ILazyTreeContentProvider
{
    private TreeViewer treeViewer;

    /**
     * The viewer passed here must be the one this provider is installed on, because results are
     * pushed back into it through setChildCount, replace and setHasChildren.
     */
    public FileTreeContentProvider(TreeViewer treeViewer)
    {
        this.treeViewer = treeViewer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    @Override
    public void dispose()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILazyTreeContentProvider#getParent(java.lang.Object)
     */
    @Override
    public Object getParent(Object element)
    {
        if (element instanceof FileWrapper)
        {
            return ((FileWrapper) element).getSupFolder();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILazyTreeContentProvider#updateChildCount(java.lang.Object, int)
     */
    @Override
    public void updateChildCount(Object element, int currentChildCount)
    {
        List<FileWrapper> fileWrappers = getFileWrappers(element);
        // A null list, meaning nothing is left after filtering or the element is of an unsupported
        // type, is reported as zero children.
        int count = (fileWrappers == null ? 0 : fileWrappers.size());
        treeViewer.setChildCount(element, count);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ILazyTreeContentProvider#updateElement(java.lang.Object, int)
     */
    @Override
    public void updateElement(Object parent, int index)
    {
        List<FileWrapper> fileWrappers = getFileWrappers(parent);
        // The index is checked against a fresh listing, so if the folder has shrunk since its
        // count was set, the request is ignored.
        if (fileWrappers != null && index < fileWrappers.size())
        {
            FileWrapper fileWrapper = fileWrappers.get(index);
            // 替换成功后，树控件会重新向provider获取该elt信息,因此需要将子信息也放入
            treeViewer.replace(parent, index, fileWrapper);
            // Each replaced node is marked expandable without listing it; its real count comes
            // from updateChildCount when the viewer asks for it.
            treeViewer.setHasChildren(fileWrapper, true);
        }
    }

    /**
     * 
     * @param element List<FileWrapper> or FileWrapper
     */
    protected List<FileWrapper> getFileWrappers(Object element)
    {
        // A List input supplies the top-level entries directly and is filtered like any subfolder
        // list.
        if (element instanceof List<?>)
        {
            return filterBackUpFolder((List<FileWrapper>) element);
        }

        if (element instanceof FileWrapper)
        {
            // Built from listSubFolders, which keeps only non-hidden directories.
            List<FileWrapper> subFolders = ((FileWrapper) element).getSubFolders();
            return filterBackUpFolder(subFolders);
        }
        return null;

    }

    private List<FileWrapper> filterBackUpFolder(List<FileWrapper> wrappers)
    {
        // Empty input yields null instead of an empty list, and callers treat null as zero
        // children.
        if (CollectionUtil.isEmpty(wrappers))
        {
            return null;
        }

        String backUpFolderName = BackupManager.BACKUP_FOLDER;
        List<FileWrapper> result = new ArrayList<FileWrapper>();
        for (FileWrapper wrapper : wrappers)
        {
            if (!isBackUpFolder(wrapper, backUpFolderName))
            {
                result.add(wrapper);
            }
        }
        return result;
    }

    private boolean isBackUpFolder(FileWrapper wrapper, String backUpFolderName)
    {
        // Matching is by name alone and ignores case, so a backup folder is hidden at every level
        // of the tree.
        return wrapper.getName().equalsIgnoreCase(backUpFolderName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }
}
