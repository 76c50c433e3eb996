/*
 * Undoable command that changes a listing's sub-code and keeps the project's sub-code registry in
 * step. Execute and undo take the same steps, one with the new value and one with the old. Each
 * releases the current sub-code, sets the value, then registers it under the listing's code when
 * the root is a Project.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.ListingSubCodeCreator;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

public class ListingSubCodeModifyCommand  extends UndoableCommand {

    private Listing listing;

    /** 修改后的序号 */
    private String newSubCode;
    /** 原序号 */
    private String oldSubCode;

    public ListingSubCodeModifyCommand(Listing listing,String newSubCode) {
        this.listing = listing;
        this.newSubCode = newSubCode;
        // The old sub-code is captured once at construction, so it is the value undo puts back.
        if(listing!=null){
            oldSubCode = listing.getSubCode();
        }
    }

    @Override
    public Result execute() {
        // Release happens before setSubCode, while the listing still holds the value to be
        // released.
        listing.recyleListingSubCode();
        listing.setSubCode(newSubCode);
        IBaseItem root = listing.getRoot();
        if(root instanceof Project){
            // A listing without a code gets the sub-code set, but nothing is registered.
            if(listing.getCode()!=null){
                ListingSubCodeCreator creator = ((Project) root).getListingSubCodeCreator();
                creator.registerNumber(listing.getCode(),newSubCode);
            }
        }
        return Result.ok();
    }

    @Override
    public Result undo() {
        listing.recyleListingSubCode();
        listing.setSubCode(oldSubCode);
        IBaseItem root = listing.getRoot();
        if(root instanceof Project){
            if(listing.getCode()!=null){
                ListingSubCodeCreator creator = ((Project) root).getListingSubCodeCreator();
                creator.registerNumber(listing.getCode(),oldSubCode);
            }
        }
        return Result.ok();
    }

    @Override
    public String getDescription() {
        // The code and the old sub-code are appended with no separator between them.
        return new StringBuilder("清单[").append(listing.getCode())
                .append(StringUtil.getStringWhetherNull(this.oldSubCode)).append("]修改顺序码为[").append(StringUtil.getStringWhetherNull(newSubCode)).append("]").toString();
    }
}
