/*
 * Provides a template manager panel on top of the explorer base class. It swaps in a
 * template-specific file tree and viewer holder, adds a filename field under the viewer, and
 * builds a right toolbar with open, delete, rename, import and export buttons. Every handler
 * except import first calls getSelectedFile, which requires exactly one selected, still-existing
 * file; otherwise it shows a message and the action stops. The filename field is cleared after
 * delete and rename. setValueToTemplateSettingModel copies the viewer holder's selected file into
 * the model, so setTemplateSettingModel must be called before it.
 */
package com.drametia.atom.shell.project.template.composite;

import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.shell.windowsexplorer.action.ExportAction;
import com.drametia.atom.shell.windowsexplorer.action.ImportAction;
import com.drametia.atom.shell.windowsexplorer.action.RenameAction;
import com.drametia.atom.shell.windowsexplorer.composite.WindowsExplorerComposite;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerParams;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 模板管理器
 */
public class ProjectTemplateComposite extends WindowsExplorerComposite
{

    /** 模板设置模型 **/
    private TemplateSettingModel templateSettingModel;

    /**
     * Created in createRightBottomPanel and null until then; the delete and rename handlers write
     * to it.
     */
    private HTipText             txtFilename;

    private ToolItem             tiOpen;

    /**
     * Must be called before setValueToTemplateSettingModel, which uses this model without a null
     * check.
     */
    public void setTemplateSettingModel( TemplateSettingModel templateSettingModel )
    {
        this.templateSettingModel = templateSettingModel;
    }

    public HTipText getTxtFilename()
    {
        return txtFilename;
    }

    public ProjectTemplateComposite( Composite parent, int style, WindowsExplorerParams params )
    {
        super( parent, style, params );
    }

    @Override
    public ToolBar createLeftToolbar()
    {
        ToolBar toolbar = super.createLeftToolbar();
        ToolItem[] toolItems = toolbar.getItems();
        // Keeps the base toolbar items but makes them icon-only: each item's label moves into its
        // tooltip, then the label is cleared.
        for ( ToolItem toolItem : toolItems )
        {
            toolItem.setToolTipText( toolItem.getText() );
            toolItem.setText( "" );
        }
        return toolbar;
    }

    @Override
    protected void createFileTree( Composite parent )
    {
        // Assigns the inherited fileTree field; rename, import and getSelectedFile call refresh or
        // getSelectedFile on it.
        fileTree = new TemplateFileTreeComposite( parent, params );
    }

    @Override
    protected void createViewerHolder( Composite parent )
    {
        // Assigns the inherited viewerHolder; createRightBottomPanel and all toolbar handlers read
        // its file viewer.
        viewerHolder = new TemplateViewerHolderComposite( parent );
    }

    @Override
    protected void createRightBottomPanel( Composite composite )
    {
        // Assumes the composite already uses a GridLayout, or the cast fails; the negative bottom
        // margin shrinks the space below the filename row by 5 pixels.
        GridLayout gridLayout = (GridLayout) composite.getLayout();
        gridLayout.marginBottom = -5;
        composite.setLayout( gridLayout );
        HComposite fileComposite = new HComposite( composite, SWT.NONE );
        fileComposite.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        // Two columns: the fixed label, then the text field stretching over the remaining width.
        fileComposite.setLayout( new GridLayout( 2, false ) );
        HLabel filenameLabel = new HLabel( fileComposite, SWT.NONE );
        filenameLabel.setText( "模板名称:" );
        txtFilename = new HTipText( fileComposite, SWT.BORDER, "请选择模板文件" );
        txtFilename.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        // Registers the field with the file viewer; the delete and rename handlers below also
        // clear it.
        viewerHolder.getFileViewer().setFilenameText( txtFilename );
    }

    public void setValueToTemplateSettingModel()
    {
        // Throws NullPointerException if setTemplateSettingModel was never called.
        templateSettingModel.setTemplate( getViewerHolder().getSelectedFile() );
    }

    public TemplateSettingModel getTemplateSettingModel()
    {
        return templateSettingModel;
    }

    @Override
    protected int getViewerHolderAreaCompositeMarginHeight()
    {
        // Returns zero so the viewer holder area gets no extra margin height.
        return 0;
    }

    @Override
    protected void createRightToolBar( ToolBar toolbar )
    {
        // 打开
        tiOpen = new ToolItem( toolbar, SWT.NONE );
        tiOpen.setText( "打开" );
        tiOpen.setImage( ShareIcons.getIcons( "打开s.png" ) );
        tiOpen.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                openFolderOrFile();
            }
        } );
        // 删除
        final ToolItem tiDelete = new ToolItem( toolbar, SWT.NONE );
        tiDelete.setText( "删除" );
        tiDelete.setImage( ShareIcons.getIcons( "delete.gif" ) );
        tiDelete.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                deleteFolderOrFile();
                // Cleared even when deletion was declined or the selection was invalid, because
                // deleteFolderOrFile returns silently in those cases.
                txtFilename.setText("");
            }
        } );
        ToolItem tiRename = new ToolItem( toolbar, SWT.NONE );
        tiRename.setText( "重命名" );
        tiRename.setImage( ShareIcons.getIcons( "重命名.png" ) );
        tiRename.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                renameFolderOrFile();
                // Cleared whatever the rename outcome, including the early returns in
                // renameFolderOrFile.
                txtFilename.setText("");
            }
        } );
        // 导入
        final ToolItem tiImport = new ToolItem( toolbar, SWT.NONE );
        tiImport.setText( "导入" );
        tiImport.setImage( ShareIcons.getIcons( "import.gif" ) );
        tiImport.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                importTemplate();
            }
        } );
        // 导出
        final ToolItem tiExport = new ToolItem( toolbar, SWT.NONE );
        tiExport.setText( "导出" );
        tiExport.setImage( ShareIcons.getIcons( "export.gif" ) );
        tiExport.addSelectionListener( new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                exportTemplate();
            }
        } );
        ToolItem tiSpace2 = new ToolItem( toolbar, SWT.DROP_DOWN );
        tiSpace2.setText( "  " );
        tiSpace2.setEnabled( false );
        tiSpace2.setWidth( 0 );
        tiSpace2.dispose();
        // Resizes the toolbar to fit the five buttons added above.
        toolbar.pack();
    }

    /**
     * 打开文件夹或文件
     */
    private void openFolderOrFile()
    {
        // Validation messages are shown inside getSelectedFile; the returned wrapper is not used,
        // because the viewer opens its own selection.
        FileWrapper fileWrapper = getSelectedFile();
        if ( fileWrapper == null )
        {
            return;
        }
        viewerHolder.getFileViewer().openSelectedFileOrFolder();
    }

    private List<FileWrapper> getSelectedFiles()
    {
        // Copies the viewer's selection into a new list, so callers always get a fresh list, empty
        // when nothing is selected.
        List<FileWrapper> list = viewerHolder.getFileViewer().getSelectedFiles();
        List<FileWrapper> rstList = new ArrayList<>();
        if ( CollectionUtil.isEmpty( list ) )
        {
            return rstList;
        }
        else
        {
            for ( FileWrapper fileWrapper : list )
            {
                rstList.add( fileWrapper );
            }
            return rstList;
        }
    }

    /**
     * 删除文件夹或文件
     */
    private void deleteFolderOrFile()
    {
        FileWrapper fileWrapper = getSelectedFile();
        if ( fileWrapper == null )
        {
            return;
        }
        // Declining the confirmation leaves the file untouched.
        if ( DialogAssistant.openConfirm( "确认要删除当前选中的文件？" ) == false )
        {
            return;
        }
        viewerHolder.getFileViewer().deleteSelectedFile();
    }

    /**
     * 重命名文件夹或文件
     */
    private void renameFolderOrFile()
    {
        FileWrapper fileWrapper = getSelectedFile();
        if ( fileWrapper == null )
        {
            return;
        }
        // Re-reads the selection; getSelectedFile has already ensured it holds exactly one entry,
        // so index 0 is that entry.
        List<FileWrapper> fileWrapperList = viewerHolder.getFileViewer().getSelectedFiles();
        fileWrapper = fileWrapperList.get( 0 );
        String srcFilePath = fileWrapper.getPath();
        fileWrapper.isDirectory();
        // A file held open elsewhere cannot be renamed, so the user is told and nothing changes.
        if ( FileUtil.isFileLock( srcFilePath ) )
        {
            DialogAssistant.openInfomation( "文件被占用，重命名失败。" );
            return;
        }
        // 父文件夹为工作空间时不能改名
        if ( WindowsExplorerUtil.isParentFolderOfWorkspace( srcFilePath ) )
        {
            return;
        }
        RenameAction action = new RenameAction();
        FileWrapper target = action.run( fileWrapper );
        String desFilePath = target.getPath();
        // The tree refreshes only when the rename yields a different, non-empty path; for example,
        // a source and target that are both "tpl/a.mqt" return without refreshing.
        if ( StringUtil.isStringEmptyOrNull( desFilePath ) )
            return;
        if ( StringUtil.isStringEmptyOrNull( srcFilePath ) )
            return;
        if ( desFilePath.equals( srcFilePath ) )
        {
            return;
        }
        fileTree.refresh();
    }

    /**
     * 导出模板
     */
    private void exportTemplate()
    {
        // Exactly one existing file must be selected, so the export list below holds that single
        // file.
        FileWrapper fileWrapper = getSelectedFile();
        if ( fileWrapper == null )
            return;
        ExportAction action = new ExportAction();
        // Restricts the save dialog to the *.mqt template extension, with its description.
        action.run( getSelectedFiles(), "*.mqt", "示例工程模板文件(*.mqt)" );
    }

    /**
     * 导入模板
     */
    private void importTemplate()
    {
        // Needs no selection check: it targets the folder selected in the tree rather than the
        // viewer selection, then asks the viewer holder's listener to refresh.
        ImportAction action = new ImportAction();
        action.run( fileTree.getSelectedFile(), "*.mqt", "示例工程模板文件(*.mqt)" );
        viewerHolder.changedListener.notifyRefresh();
    }

    /**
     * Gatekeeper for the toolbar actions: returns the selected wrapper only when exactly one is
     * selected and its file still exists on disk, otherwise shows a message and returns null. For
     * example, two selected files give the multi-selection message, and one file removed outside
     * the application triggers a tree refresh before returning null.
     */
    private FileWrapper getSelectedFile()
    {
        List<FileWrapper> selectedFiles = getSelectedFiles();
        if ( CollectionUtil.isEmpty( selectedFiles ) )
        {
            DialogAssistant.openInfomation( "您尚未选择对象，请选择一个对象后执行当前操作" );
            return null;
        }
        if ( selectedFiles.size() > 1 )
        {
            DialogAssistant.openInfomation( "你选择了多个对象，请选择一个对象再进行当前操作" );
            return null;
        }
        FileWrapper fileWrapper = selectedFiles.get( 0 );
        File srcFile = fileWrapper.getFile();
        if ( !srcFile.exists() )
        {
            DialogAssistant.openInfomation( "你选择的对象不存在，可能已被删除或移动" );
            fileTree.refresh();
            return null;
        }
        return fileWrapper;
    }
}
