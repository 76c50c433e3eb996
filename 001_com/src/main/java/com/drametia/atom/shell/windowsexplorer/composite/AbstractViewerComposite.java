/*
 * Base for the explorer's file views. Subclasses supply rendering, selection and their ViewerType.
 * This class turns a selection into opening, deleting and filename updates, sent to the owning
 * ViewerHolderComposite and to the one registered IViewerChangedListener. That listener must be
 * set through addViewerChangedListener before a folder is opened or a delete runs.
 */
package com.drametia.atom.shell.windowsexplorer.composite;

import com.drametia.atom.shell.windowsexplorer.action.DeleteAction;
import com.drametia.atom.shell.windowsexplorer.listener.IViewerChangedListener;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.ViewerType;
import com.drametia.basic.ui.widget.HComposite;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractViewerComposite extends HComposite {

	public IViewerChangedListener getListener() {
		return listener;
	}

	public Text getFilenameText() {
		return filenameText;
	}

	public void setFilenameText(Text filenameText) {
		this.filenameText = filenameText;
	}

	protected ViewerHolderComposite viewerHolder;
    /**
     * Holds a single listener; registering again replaces the previous one.
     */
    private IViewerChangedListener listener;
    protected Text filenameText;
    
    /**
     * Constructor of AbstractViewerComposite
     * 
     * @param viewerHolder
     */
    public AbstractViewerComposite(ViewerHolderComposite viewerHolder) {
        // The holder is both the SWT parent and the target of all actions.
        super(viewerHolder, SWT.BORDER);
        
        this.viewerHolder = viewerHolder;
    }
    
    protected abstract void refreshFiles(List<FileWrapper> fileWrappers);
    
    public abstract List<FileWrapper> getSelectedFiles();
    
    public int getSelectedCount() {
        final List<FileWrapper> selectedFiles = getSelectedFiles();
        // A null selection counts as 0.
        return selectedFiles == null ? 0 : selectedFiles.size();
    }
    
    protected abstract ViewerType getViewerType();
    
    public boolean typeOf(final ViewerType viewerType) {
        if (getViewerType() == viewerType) {
            return true;
        }
        return false;
    }
    
    void addViewerChangedListener(final IViewerChangedListener listener) {
        this.listener = listener;
    }
    
    public void openSelectedFileOrFolder() {
        // Does nothing when zero files or several files are selected.
        if (getSelectedCount() != 1) {
            return;
        }
        
        final FileWrapper selectedFile = getSelectedFiles().get(0);
        // Folders go to the listener. Files go to the holder's doingOpenFile, which is not passed
        // the file itself.
        if (selectedFile.isDirectory()) {
            listener.folderDoubleClick(selectedFile);
        } else {
            tryToOpenSelectedFile(selectedFile);
        }
    }
    
    private void tryToOpenSelectedFile(final FileWrapper selectedFile) {
        final File file = selectedFile.getFile();
        // A wrapper without a File shows a message through openInformation instead of opening.
        if (file == null) {
            openInformation("无法打开文件");
        } else {
            viewerHolder.doingOpenFile();
        }
    }
    
    protected void setFilename(File file) {
        // Does nothing when no filename field is attached or it has been disposed. The file
        // argument is dereferenced only past this check.
        if (filenameText != null && !filenameText.isDisposed()) {
            // Anything that is not a regular file, such as a directory, clears both the field and
            // the holder's selected file.
            if (file.isFile()) {
                filenameText.setText(file.getName());
                viewerHolder.setSelectedFile(file);
            } else {
                filenameText.setText("");
                viewerHolder.setSelectedFile(null);
            }
        }
    }
    
    /**
     * Delete the selected file.
     * 
     */
    public void deleteSelectedFile() {
        // The delete runs first, then the listener is notified so it can refresh the view.
        new DeleteAction().run(getSelectedFiles());
        listener.notifyRefresh();
    }
}
