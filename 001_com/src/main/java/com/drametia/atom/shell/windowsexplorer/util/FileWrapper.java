/*
 * Wraps a java.io.File with a display name, icon resource names and a link to a parent wrapper, so
 * tree, table and thumbnail views can read names, sizes, dates and icons from one object. Size,
 * date, path and directory checks query the file system on every call. The parent link is set from
 * outside through setSupFolder and is what childOf and the tree provider's getParent use. There
 * are two notions of equality: equals compares File objects, and equalTo compares paths ignoring
 * case.
 */
package com.drametia.atom.shell.windowsexplorer.util;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class FileWrapper
{
    protected File file;

    private String name;

    private String smallImage;

    private String largeImage;

    private FileWrapper supFolder;

    public FileWrapper(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("参数为null");
        }
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    public String getName()
    {
        // When no non-blank display name was set, falls back to the file's own name and stores it.
        if (name == null || name.trim().equals(""))
        {
            name = file.getName();
        }
        return name;
    }

    public void setName(String name)
    {
        if (name == null || name.trim().equals(""))
        {
            this.name = file.getName();
        }
        else
        {
            this.name = name;
        }
    }

    public Image getSmallImage()
    {
        // The image is looked up under "icons/" plus the stored name; if setSmallImage was never
        // called, the path becomes "icons/null".
        return ResourceManager.getImage(ResourceManager.class, "icons/" + smallImage);
    }

    public void setSmallImage(String smallImage)
    {
        // Blank names are rejected so the icon path always ends in a file part.
        if (smallImage == null || smallImage.trim().equals(""))
        {
            throw new IllegalArgumentException("参数为null");
        }
        this.smallImage = smallImage;
    }

    public Image getLargeImage()
    {
        return ResourceManager.getImage(ResourceManager.class, "icons/" + largeImage);
    }

    public void setLargeImage(String largeImage)
    {
        if (largeImage == null || largeImage.trim().equals(""))
        {
            throw new IllegalArgumentException("参数为null");
        }
        this.largeImage = largeImage;
    }

    public FileWrapper getSupFolder()
    {
        return supFolder;
    }

    public void setSupFolder(FileWrapper supFolder)
    {
        this.supFolder = supFolder;
    }

    public List<FileWrapper> getSubFolders()
    {
        // Built from listSubFolders, with this wrapper passed as the parent.
        return WindowsExplorerUtil.wrapFiles(this, listSubFolders());
    }

    public List<FileWrapper> getSubFiles()
    {
        return WindowsExplorerUtil.wrapFiles(this, WindowsExplorerUtil.listSubFiles(this.file));
    }

    public File[] listSubFolders()
    {
        if (isDirectory())
        {
            // Keeps only visible directories, leaving plain files to getSubFiles; File.listFiles
            // returns null if the directory cannot be read.
            return file.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (file.isDirectory() && !file.isHidden())
                    {
                        return true;
                    }
                    return false;
                }
            });
        }
        return null;
    }

    /**
     * 判断当前目录下是否存在与fileWrapper同名的文件
     */
    public boolean contains(FileWrapper fileWrapper)
    {
        if (isDirectory())
        {
            // Builds the path an entry with the given wrapper's display name would have in this
            // folder and checks whether it exists, so a clash with either a file or a folder is
            // found.
            File file = new File(getPath(), fileWrapper.getName());
            return file.exists();
        }
        return false;
    }

    public boolean childOf(FileWrapper fileWrapper)
    {
        // Compares paths exactly, case included, against the stored parent link, not against the
        // file's parent on disk.
        return getSupFolder() != null && fileWrapper.getPath().equals(getSupFolder().getPath());
    }

    public boolean equalTo(FileWrapper fileWrapper)
    {
        // An empty path on either side counts as not equal.
        if (StringUtil.isStringEmptyOrNull(fileWrapper.getPath()))
        {
            return false;
        }
        if (StringUtil.isStringEmptyOrNull(this.getPath()))
        {
            return false;
        }
        // Lower-casing both paths makes "C:\Data" equal to "c:\data".
        return fileWrapper.getPath().toLowerCase().equals(this.getPath().toLowerCase());

    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    public long getLength()
    {
        return file.length();
    }

    public long getModifiedDate()
    {
        return file.lastModified();
    }

    public String getPath()
    {
        return file.getPath();
    }

    public String getParent()
    {
        return file.getParent();
    }

    public boolean renameTo(File newFile)
    {
        return file.renameTo(newFile);
    }

    @Override
    public boolean equals(Object arg0)
    {
        // Delegates to File.equals, whose case handling depends on the platform, unlike equalTo.
        if (getFile() != null && arg0 instanceof FileWrapper)
        {
            FileWrapper fw = (FileWrapper) arg0;
            return this.getFile().equals(fw.getFile());
        }
        else
        {
            return false;
        }
    }

}
