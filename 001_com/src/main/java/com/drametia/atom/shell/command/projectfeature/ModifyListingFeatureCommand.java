/*
 * Undoable command that replaces a listing's feature lines with the lines parsed from one text.
 * execute saves the current list from getFeatures, splits the text on CRLF into trimmed lines and
 * stores them. undo puts the saved list back.
 */
package com.drametia.atom.shell.command.projectfeature;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;

import java.util.ArrayList;
import java.util.List;

public class ModifyListingFeatureCommand extends UndoableCommand  {
    
    private Listing listing;
    private String feature;
    
    private List<String> dataBackup;
    
    private String description;
    
    /**
     * The description is built here from listing.getName(), so the listing is dereferenced at
     * construction.
     */
    public ModifyListingFeatureCommand(Listing listing, String feature) {
        this.listing = listing;
        this.feature = feature;
        description = new StringBuilder("设置清单[").append(listing.getName()).append("]的项目特征").toString();
    }
    /**
     * An empty string gives null, which clears the features instead of storing an empty list. A
     * null argument is not handled and fails at indexOf. Example: " a \r\n b " gives ["a", "b"];
     * unlike getTrimFeature, no trailing empty entry is added.
     */
    private List<String> fillLstFeature(String strFeature) {
        List<String> lstFeature = new ArrayList<String>();
        if("".equals(strFeature)){
            return null;
        }
        if(strFeature.indexOf("\r\n") < 0){
            lstFeature.add(strFeature.trim());
            return lstFeature;
        }else{
            String[] featureArray = strFeature.split("\r\n");
            for(String feature : featureArray){
                lstFeature.add(feature.trim());
            }
            return lstFeature;
        }
    }
    
    private void backup(){
        // Holds whatever getFeatures returned, taken again on every execute, so undo restores the
        // state from just before the latest execute or redo.
        dataBackup = listing.getFeatures();
    }
    @Override
    public Result execute() {
        if (listing == null) {
            Result fail = new Result();
            fail.setMessage("清单为空,执行或重做失败");
            return fail;
        }
        backup();
        List<String> featureList = fillLstFeature(feature);
        listing.setFeatures(featureList);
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
        listing.setFeatures(dataBackup);
        return Result.ok();
    }
}
