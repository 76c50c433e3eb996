/*
 * Customises the base viewer holder's context menu and actions for template files. The New submenu
 * offers only a folder, import and export are limited to *.mqt files, and Export is enabled only
 * when an existing regular file is selected. Opening a file is refused with a message. Creating a
 * folder, rename and import notify the change listener so the view refreshes, and refreshOld is
 * overridden to do nothing.
 */
package com.drametia.atom.shell.project.template.composite;

import com.drametia.atom.shell.windowsexplorer.action.CreateFolderAction;
import com.drametia.atom.shell.windowsexplorer.action.ExportAction;
import com.drametia.atom.shell.windowsexplorer.action.ImportAction;
import com.drametia.atom.shell.windowsexplorer.action.RenameAction;
import com.drametia.atom.shell.windowsexplorer.composite.ViewerHolderComposite;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TemplateViewerHolderComposite extends ViewerHolderComposite
{

    /**
     * The label text also serves as the key setViewerMenuStatus uses to find the export item, so
     * changing it here affects both.
     */
    private static String EXPORT = "导出";

    private static String OPEN   = "打开";

    public TemplateViewerHolderComposite( Composite parent )
    {
        super( parent );
    }

    /**
     * Replaces the New submenu with a single folder entry; when the action returns false, no
     * refresh is sent.
     */
    protected void createNewMenuGroup( Menu parent )
    {
        Menu menuGroup = WidgetFactory.createMenuGroup( parent, "icons/新建s.png", "新建" );
        WidgetFactory.createMenuItem( menuGroup, "文件夹", "icons/文件夹16.png", new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                CreateFolderAction action = new CreateFolderAction();
                boolean flag = action.run( selectedFolder );
                if ( flag == true )
                {
                    TemplateViewerHolderComposite.this.changedListener.notifyRefresh();
                }
            }
        } );
    }

    public void doingDelete()
    {
        // Declining the confirmation leaves the selection untouched.
        if ( DialogAssistant.openConfirm( "确认要删除当前选中的文件？" ) == false )
        {
            return;
        }
        fileViewer.deleteSelectedFile();
    }

    // 打开文件或文件夹
    public void doingOpenFileOrFolder()
    {
        fileViewer.openSelectedFileOrFolder();
    }

    // 模板文件不允许打开
    @Override
    public void doingOpenFile()
    {
        // Overrides the base open with a refusal message, so this holder never opens a template
        // file.
        DialogAssistant.openInfomation( "不允许打开模板文件" );
    }

    @Override
    protected void doingRename()
    {
        // Requires a non-empty selection; only the first selected file is renamed.
        FileWrapper fileWrapper = fileViewer.getSelectedFiles().get( 0 );
        String srcFilePath = fileWrapper.getPath();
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
        @SuppressWarnings( "unused" )
        FileWrapper target = action.run( fileWrapper );
        // The action's result is ignored, and the view refreshes whatever the outcome.
        fileViewer.getListener().notifyRefresh();
    }

    @Override
    protected void createImportMenuItem( Menu parent )
    {
        WidgetFactory.createMenuItem( parent, "导入", "icons/import.gif", new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                ImportAction action = new ImportAction();
                // Imports into the folder currently selected in this holder, filtered to *.mqt,
                // then refreshes.
                action.run( selectedFolder, "*.mqt", "示例工程模板文件(*.mqt)" );
                changedListener.notifyRefresh();
            }

        } );
    }

    @Override
    protected void createExportFileMenuItem( Menu menu )
    {
        WidgetFactory.createMenuItem( menu, EXPORT, "icons/export.gif", new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                ExportAction action = new ExportAction();
                // Exports every selected file, not just the first, under the *.mqt filter.
                action.run( fileViewer.getSelectedFiles(), "*.mqt", "示例工程模板文件(*.mqt)" );
            }
        } );
    }

    @Override
    // 导出菜单项仅对文件可用
    protected void setViewerMenuStatus( Menu menu, FileWrapper fileWrapper )
    {
        // Applies the base status first, then adjusts only the item whose text matches EXPORT; for
        // a missing file the base state is kept. For example, a selected folder disables Export
        // and a selected .mqt file enables it.
        super.setViewerMenuStatus( menu, fileWrapper );
        File file = fileWrapper.getFile();
        if ( !file.exists() )
        {
            return;
        }
        boolean isFile = file.isFile();
        MenuItem[] items = menu.getItems();
        for ( MenuItem menuItem : items )
        {
            String text = menuItem.getText();
            if ( text.equals( EXPORT ) == true )
            {
                menuItem.setEnabled( isFile );
            }
        }
    }

    @Override
    protected void refreshOld()
    {

    }
}
