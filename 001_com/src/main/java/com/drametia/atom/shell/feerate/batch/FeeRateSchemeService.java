/*
 * Reads and writes fee-rate adjustment schemes as files. The system default scheme is built from a
 * dictionary file stored under the active project's cost quota name. User schemes are .frs files
 * kept in a user folder chosen by percent or value mode. readSchemeFiles lists user scheme names
 * and appends the default name last, and updateSchemeFileByDef merges system items into a user
 * scheme. The remaining static helpers check names and files, persist or copy scheme files, and
 * delete them; failures come back as false or null after a printed stack trace, or as
 * RemoteBusinessException with a user message.
 */
package com.drametia.atom.shell.feerate.batch;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.feerate.batch.dict.FeeRateDictPersist;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 费率调整方案文件读取
 */

public class FeeRateSchemeService
{
    /**
     * Builds the path passed to readDict from the cost quota name and the dictionary file name. It
     * is null when no project is active, which makes genModelFromDict return null.
     */
    private static String getSysFeeRateFileSubPath()
    {
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        if (project == null)
            return null;
        else
        {
            return new StringBuilder( String.valueOf( project.getCostQuotaName() ) ).append( File.separator ).append( "feeRateOptionDict.xml" ).toString();
        }
    }
    
    /**
     * Suffix of user scheme files, used both to filter the folder and to strip listed names.
     */
    private static String extension = ".frs";
    
    /**
     * Brings a user scheme in line with the current system dictionary, changing the model's list
     * in place. Codes are matched case-insensitively, and a matching user item takes the system
     * name. Each system code missing from the user list is appended with value 100 in percent mode
     * or null in value mode. User items with codes unknown to the system are kept, and nothing
     * happens when either list is null.
     */
    public static void updateSchemeFileByDef( FeeRateSchemeModel model,boolean isPercent )
    {
        FeeRateSchemeModel sysModel = getSysRateModel();
        List<FeeRateDictOption> sysDicts = sysModel == null ? null : sysModel.getItems();
        List<FeeRateDictOption> userDicts = model.getItems();
        if (sysDicts == null || userDicts == null)
        {
            return;
        }    
        
        for ( FeeRateDictOption sys : sysDicts )
        {
            boolean found = false;
            for ( FeeRateDictOption user : userDicts )
            {
                if (sys.getCode().equalsIgnoreCase( user.getCode() ))
                {
                    found = true;
                    if (!StringUtil.sameStr( sys.getName(), user.getName() ))
                    {
                        user.setName( sys.getName() );
                    }
                    break;
                }                
            }
            
            if (!found)
            {
                //用户方案中缺少的系统项补充进来
                try
                {
                    // The clone keeps the added item from sharing state with the system model.
                    FeeRateDictOption dict = sys.clone();
                    dict.setValue( isPercent ? 100d : null );
                    userDicts.add( dict );
                } catch ( CloneNotSupportedException e )
                {
                    e.printStackTrace();
                }
            }
        }           
    }
    
    /**
     * 获取系统的定义数据
     * @return
     */
    public static FeeRateSchemeModel getSysRateModel()
    {
        // Returns null when no project is active, the dictionary is empty, or reading fails. The
        // model is not flagged as system, and its name is the same label that readSchemeFiles
        // appends.
        return genModelFromDict( "系统默认费率调整方案", false, false, getSysFeeRateFileSubPath() );
    }
    
    /** 获取方案名称列表 
     * 
     * @param queryInfos
     * @return 用户方案名称，最后为系统默认方案
     */
	public static List<String> readSchemeFiles( 
	        final QueryInfo[] queryInfos, boolean isPercent)
    {
        // With user files A.frs and B.frs, the result holds A and B without the suffix, followed
        // by the default scheme name.
        List<String> result = new ArrayList<String>();
        readUserFile( result, queryInfos, isPercent );
        
        result.add( "系统默认费率调整方案" );
        
        switchDefScheme( isPercent ); 
        
        return result;
    }
    
    private static void switchDefScheme( boolean isPercent )
    {
        FeeRateSchemeModel sysModel = getSysRateModel();
        List<FeeRateDictOption> items = sysModel == null ? null : sysModel.getItems();
        if (items == null || items.isEmpty())
        {
            return;
        }               
        for ( FeeRateDictOption option : items )
        {
            // Percent mode starts every item at 100, and value mode clears every item to null.
            option.setValue( isPercent ? 100d : null );
        }
    }

    /**
     * Returns null when the folder is missing or is not a directory. A file passes when its path
     * contains .frs after the first character and every non-null query accepts it. A != query
     * drops the file named exactly its value plus .frs. Any other operation is treated as like and
     * keeps names that contain the value without its first and last characters, and the first
     * rejecting query ends the loop.
     */
    private static File[] iteratorFolder( final QueryInfo[] queryInfos, String folder )
    {
        File f = new File( folder );
		if ( f.exists() && f.isDirectory() )
		{
		    return f
					.listFiles( new FileFilter()
					{
						public boolean accept( File pathname )
						{
							if ( pathname.getPath().indexOf( extension ) > 0 )
							{
								boolean bo = true;
								if ( queryInfos == null || queryInfos.length <= 0 )
								{
									return bo;
								}
								for ( QueryInfo queryInfo : queryInfos )
								{
									if ( queryInfo != null )
									{
										String operation = queryInfo.getOperation();
										String value = queryInfo.getPropertyValue();
										bo = true;
										if ( operation.equals( "!=" ) )
										{
											if ( pathname.getName().equals( value + extension ) )
											{
												bo = false;
												break;
											}
										}
										// like
										else
										{
											// For example, the value %plan% becomes plan, so
											// plan2.frs passes and other.frs is dropped.
											if ( pathname.getName().indexOf( value.substring( 1, value.length() - 1 ) ) < 0 )
											{
												bo = false;
												break;
											}
										}
									}
								}
								return bo;
							}
							else
							{
								return false;
							}
						}
					} );
		}

		return null;
    }

	private static void readUserFile( List<String> result, final QueryInfo[] queryInfos, boolean isPercent )
	{  
		// 自定义文件夹
	    String filePathUser = isPercent ? 
				SystemPathInfo.getFeeRateSchemeFilePathUser("费率调整方案/百分比调整/用户") : 
				    SystemPathInfo.getFeeRateSchemeFilePathUser("费率调整方案/值调整/用户");
                
		File[] userFiles =  iteratorFolder( queryInfos, filePathUser );
		if(userFiles == null || userFiles.length<= 0){
			return;
		}
        
        // 文件夹文件排序
        int length = userFiles.length;
        Arrays.sort(userFiles, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return 1;
            }
        });
        
        for (int i = 0; i < length; i++) {
            File file = userFiles[i];
            String fileName = file.getName();
            // Drops the four-character suffix, turning costA.frs into costA.
            fileName = fileName.substring(0, fileName.length()
                    - extension.length());
            result.add(fileName);
        }
	}
	
	/**
     * 持久化对象到文件
     * @param feeRateSchemeModel 
     * @param filePath 不可为空
     * @param extension 
     * @return
     */
    public static boolean persistObjToSchemeFile(FeeRateSchemeModel feeRateSchemeModel,
            String filePath, String extension)
    {
        // Requires a model with a non-empty name, which becomes the file name as filePath + name +
        // extension. The folder must therefore end with a separator: dir/ + plan + .frs gives
        // dir/plan.frs.
        if(feeRateSchemeModel==null || StringUtil.isStringEmptyOrNull( feeRateSchemeModel.getName()))
        {
            return false;
        }
        
        boolean result = false;    
        FeeRateDictPersist persist = new FeeRateDictPersist();
        String fullFileName = filePath + feeRateSchemeModel.getName() + extension;
        File file = new File( fullFileName );
        if(!file.exists())
        {
            try
            {
                // A failed create only prints the trace; the write below still decides the result.
                file.createNewFile();
            } catch ( IOException e )
            {
                e.printStackTrace();
            }  
        }
        try
        {
            // The result is true only when writeToLocalFile returns without throwing.
            persist.writeToLocalFile( feeRateSchemeModel, fullFileName );
            result  = true;
        } catch ( Exception e )
        {
            e.printStackTrace();
        }        
        return result;
    }
    
    /**
     * 构造一个费率方案对象
     * @return
     */
    public static FeeRateSchemeModel genModelFromDict(String newFileName,
            boolean systemed, boolean changed, String subFilePath)
    {
        // Returns null on a blank name or path, a null or empty dictionary, or any read error.
        // Otherwise readDict's list is used directly as the model's items.
        if(StringUtil.isStringEmptyOrNull( newFileName ) || StringUtil.isStringEmptyOrNull( subFilePath ))
        {
            return null;
        }
        
        FeeRateDictPersist persist = new FeeRateDictPersist();
        try
        {
            List<FeeRateDictOption> list = (List<FeeRateDictOption>) persist.readDict( subFilePath );
            FeeRateSchemeModel result = null;
            if(list!=null && !list.isEmpty())
            {
                result = new FeeRateSchemeModel( newFileName, list, systemed, changed );       
            }
            return result;
        } catch ( Exception e )
        {
            e.printStackTrace();
        }                 
        return null;
    }

	/**
	 * 读取文件字节数据
	 * @param fullFileName
	 * @return
	 */
	private static byte[] readFile(String fullFileName)
	{
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream( new FileInputStream( fullFileName ) );
        } 
        catch ( FileNotFoundException e )
        {
            // A missing file becomes a RemoteBusinessException with a user message instead of a
            // checked exception.
            throw new RemoteBusinessException("费率方案文件不存在！");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream( 1024 );
        byte[] temp = new byte[ 1024 ];
        int size = 0;
        try
        {
            // Copies in 1024-byte chunks until read returns -1, so the whole file ends up in
            // memory.
            while ((size = in.read( temp )) != -1)
            {
                out.write( temp, 0, size );
            }
            in.close();
        } catch ( IOException e )
        {
            throw new RemoteBusinessException( e.getMessage() );
        }
        return out.toByteArray();
	}
    /**
     * 移除文件
     * @param fullFileName
     * @return
     */
    public static boolean removeFile(String fullFileName)
    {
        // A blank name gives false, and a file that does not exist counts as removed and gives
        // true. The result is false only when delete fails, and an unexpected exception becomes
        // RemoteBusinessException.
        if(StringUtil.isStringEmptyOrNull( fullFileName ))
        {
            return false;
        }                
        try
        {
            if (fullFileName == null || fullFileName.trim().equals(""))
                return true;
            File file = new File( fullFileName );
            if (file.exists())
            {
                if (!file.delete())
                    return false;
            }
            return true;
        } catch(Exception e)
        {
            throw new RemoteBusinessException("后台删除文件出现错误！");
        }
    }

    /**
     * 判断文件是否存在
     * @param fullFileName
     * @return
     */
    public static boolean isFileExit(String fullFileName)
    {
        if (StringUtil.isStringEmptyOrNull( fullFileName ))
        {
            return false;
        }
        File file = new File( fullFileName );
        if (!file.exists())
        {
            return false;
        }
        return true;
    }


    /**
     * 判断文件内容的正确的
     * @param fullFileName
     * @return
     */
    public static boolean checkSchemeFileFormat(String fullFileName)
    {
        // A file counts as valid when it exists and readFromLocalFile yields a scheme model with
        // at least one item.
        if(isFileExit( fullFileName ))
        {
           FeeRateDictPersist persist = new  FeeRateDictPersist();
           FeeRateSchemeModel feeRateSchemeModel = 
                   (FeeRateSchemeModel) persist.readFromLocalFile( fullFileName );
           if(feeRateSchemeModel!=null )
           {
               if(feeRateSchemeModel.getItems() != null &&!feeRateSchemeModel.getItems().isEmpty())
               {
                   return true;
               }
              
           } 
        }
         return false;
    }
    
    /** 判断名称合法性
     * @param name
     * @return
     */
    public static boolean checkNameLegality(String name)
    {
        boolean result = true;
        // Rejects a name containing any of \ / : * ? " < > |, checked one character at a time; an
        // empty name passes.
        for(int i=0;i<=name.length()-1;i++)
        {
            char c=name.charAt(i);
            if(String.valueOf(c).matches("[\\\\/:*?\"<>|]"))
            {
                result = false;
                break;
            }
        }
        return result;
    }

	/**
	 * 创建方案文件，返回文件内容
	 * @param destFullName 目标文件全名
	 * @param srcFullName 来源文件全名
	 * @param isOverWrite 是否覆盖
	 * @return
	 */
    public static byte[] createSchemeFile(String destFullName,
            String srcFullName, boolean isOverWrite)
    {
        try
        {
            // The source is read first, so a missing source throws before the destination is
            // touched.
            byte[] fileContent = readFile( srcFullName);
        
            // With overwrite, an existing destination is deleted first and an undeletable one
            // aborts. Without overwrite, an existing destination aborts at the next check.
            if( ( isOverWrite && (!removeFile( destFullName ))))
            {
                throw new RemoteBusinessException( "文件【"+destFullName+"】，无法覆盖！" );
            }
            File file = new File( destFullName );
            if(file.exists())
            {
                throw new RemoteBusinessException( "已经存在文件【"+destFullName+"】" );
            }
            file.createNewFile();
            if (!file.canWrite())
            {
                throw new RemoteBusinessException( "目标文件为只读，无法写入！" );
            }
            FileOutputStream out = new FileOutputStream( file );
            out.write( fileContent );
            out.close();
            // Returns the bytes written, which are the source file's full content.
            return fileContent;            
        }
        catch ( RemoteBusinessException be )
        {
            throw be;
        }
        catch ( Exception e )
        {
            
            throw new RemoteBusinessException("写文件出现错误！");
            
        }        
    }
}
