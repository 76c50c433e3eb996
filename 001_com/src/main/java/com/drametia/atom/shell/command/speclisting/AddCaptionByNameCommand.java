/*
 * Adds a level-0 caption built by the supplied creator and named from the constructor argument, as
 * one undoable step. The first execute creates the caption, gives it the default quota-pricing
 * listing, and prepares a DeleteCaptionCommand and an optional SetYGTypeCommand for it. undo runs
 * the YG command's undo and then the delete. A later execute reverses that delete instead of
 * creating a second caption.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.StringUtil;

/**
 * 根据名字创建分部或章节的Command
 */
//根据名称添加分部或者章节
public class AddCaptionByNameCommand extends UndoableCommand{

    /**
     * Null until the first execute; once set, it switches execute into redo mode.
     */
    private DeleteCaptionCommand deleteCaptionCommand;
    private GridItemCreator creator;
    private String captionName;
    /**
     * May stay null when buildCommmand returns null, so every use checks for null.
     */
    private SetYGTypeCommand cmdYGType;

    /**
     * 根据名字创建分部或章节的构造函数，其参数见说明
     * @param caption 需要添加的分部或章节的名字
     */
    public AddCaptionByNameCommand(GridItemCreator creator,String caption) {
        this.creator = creator;
        captionName = caption;
    }

    @Override
    public Result execute() {

        if(deleteCaptionCommand != null) {
            deleteCaptionCommand.undo();
            if(null!=cmdYGType) {
                cmdYGType.execute();
            }
            return Result.ok();
        }

        Caption item = (Caption) creator.createInstance();
        item.setLevel(0);
        item.setName(captionName);
        QuotaCalcTypeListingUtil.insertDefaultListing(item);//增加定额计价默认单据
        // Prepared here so undo can delete the caption, which means undo must follow an execute.
        deleteCaptionCommand = new DeleteCaptionCommand(item,true);

        String ygInfo= SetYGTypeCommand.getYGTypeValue(item,true);
        cmdYGType = SetYGTypeCommand.buildCommmand(item,ygInfo);
        if(null!=cmdYGType) {
            cmdYGType.execute();
        }
        return Result.ok();
    }

    @Override
    public String getDescription(){
        return String.format("插入分部/章节【%s】",StringUtil.getStringWetherNull(captionName));
    }

    @Override
    public Result undo(){
        if(null!=cmdYGType) {
            cmdYGType.undo();
        }
        return deleteCaptionCommand.execute();
    }
}
