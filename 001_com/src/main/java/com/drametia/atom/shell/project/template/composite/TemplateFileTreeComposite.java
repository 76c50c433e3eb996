/*
 * Provides the template manager's tree, keeping the base file tree behaviour but wrapping each
 * file through TemplateUtil with a null first argument, which per its note skips the workspace
 * path check.
 */
package com.drametia.atom.shell.project.template.composite;

import com.drametia.atom.shell.project.template.util.TemplateUtil;
import com.drametia.atom.shell.windowsexplorer.composite.FileTreeComposite;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerParams;

import java.io.File;

import org.eclipse.swt.widgets.Composite;

public class TemplateFileTreeComposite extends FileTreeComposite
{

    public TemplateFileTreeComposite( Composite parent, WindowsExplorerParams params )
    {
        super( parent, params );
    }

    @Override
    protected FileWrapper wrapFile( File file )
    {
        // 模板配置不需要工作空间的路径判定
        return TemplateUtil.wrapFile( null, file );
    }
    
    @Override
    protected void deleteWorkspace( String path )
    {
        // Only delegates, so workspace deletion behaves exactly as in the base tree.
        super.deleteWorkspace( path );
    }

}
