/*
 * Undoable command that replaces a listing's work-content lines with the lines parsed from one
 * text. execute saves the current list from getWorkContents, splits the text on CRLF, trims each
 * line and stores the result. undo puts the saved list back. The flow is the same as the feature
 * command's, applied to work contents.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.ArrayList;
import java.util.List;

public class ModifyListingWorkContentCommand extends UndoableCommand  {
    
    private Listing listing;
    private String workContent;
    
    private List<String> dataBackup;
    
    private String description;
    
    public ModifyListingWorkContentCommand(Listing listing, String workContent) {
        this.listing = listing;
        this.workContent = workContent;
        // Reads listing.getName() here, so the listing is dereferenced when the command is built.
        description = new StringBuilder("设置清单[").append(listing.getName()).append("]的工作内容").toString();
    }
    /**
     * An empty string gives null, which clears the work contents. A null argument fails at
     * indexOf. Example: "dig\r\n fill " gives ["dig", "fill"], and text without CRLF gives a
     * single trimmed entry.
     */
    private List<String> fillLstWorkContents(String strWorkContent) {
        List<String> lstWorkContent = new ArrayList<String>();
        if("".equals(strWorkContent)){
            return null;
        }
        if(strWorkContent.indexOf("\r\n") < 0){
        	lstWorkContent.add(strWorkContent.trim());
            return lstWorkContent;
        }else{
            String[] workContentArray = strWorkContent.split("\r\n");
            for(String feature : workContentArray){
            	lstWorkContent.add(feature.trim());
            }
            return lstWorkContent;
        }
    }
    
    private void backup(){
        // Taken again on every execute, so undo restores what was there just before the latest
        // execute or redo.
        dataBackup = listing.getWorkContents();
    }
   
    @Override
    public Result execute() {
        if (listing == null) {
            Result fail = new Result();
            fail.setMessage("清单为空,执行或重做失败");
            return fail;
        }
        // The backup must happen before setWorkContents, or it would capture the new list.
        backup();
        List<String> workContentList = fillLstWorkContents(workContent);
        listing.setWorkContents(workContentList);
        return Result.ok();
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public Result undo() {
        if (listing == null) { 
            return Result.fail("清单不存在,撤销失败");
        }
        listing.setWorkContents(dataBackup);
        return Result.ok();
    }
}
