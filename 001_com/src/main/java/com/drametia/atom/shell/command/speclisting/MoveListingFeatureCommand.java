/*
 * Moves one listing feature from a source index to a target index in the listing's feature list,
 * as an undoable command. execute reorders the live list from getFeatureList in place. When the
 * listing is in the standard feature model, execute also saves the current feature strings and
 * replaces them with numbered strings built from the reordered list. undo calls restoreFeatures on
 * the utility built in the constructor and, in the standard model, puts the saved strings back.
 * The direction only chooses the description text.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureCommandUtil;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 上下移动清单特征Command
 */
public class MoveListingFeatureCommand extends UndoableCommand {

    /** 当前清单 */
	private Listing listing;

    /** 清单特征工具类 */
	private ListingFeatureCommandUtil commandUtil;

    /** 源索引 */
	private int srcIndex;

    /** 目标索引 */
	private int tgtIndex;

    /** 方向 */
	private MoveUpAndDownCommand.Direction direction;

    /** 数据备份 */
    private List<String> dataBackup;

    /**
     * 上下移动清单特征Command入口
     */
    public MoveListingFeatureCommand(Listing listing, int srcIndex, int tgtIndex,
            MoveUpAndDownCommand.Direction direction) {
        this.listing = listing;
        this.srcIndex = srcIndex;
        this.tgtIndex = tgtIndex;
        this.direction = direction;
        this.commandUtil = new ListingFeatureCommandUtil(listing);
    }

	@Override
	public Result execute() {
		// 获取清单特征列表
		List<ListingFeature> featureList = listing.getFeatureList();
		if(CollectionUtil.isEmpty(featureList)) {
			return Result.fail("无清单特征可移动");
		}
		
		// The feature is fetched before it is removed, and tgtIndex applies to the list after
		// removal. For example, with [A,B,C], src 0 and tgt 1, removing gives [B,C] and inserting
		// gives [B,A,C].
		ListingFeature srcFeature = featureList.get(srcIndex);
		featureList.remove(srcIndex);
		featureList.add(tgtIndex, srcFeature);

        if (listing.isFeatureStandardModel()) {

            // 备份数据，以便unDo时恢复
            backup();

            // 更新到项目特征：增加行号
            ListingFeatureTableGenerateUtil genUtil = new ListingFeatureTableGenerateUtil();
            listing.setFeatures(genUtil.getFeatureWithNumber(featureList));
        }
		
		return Result.ok();
	}

    /**
     * 数据备份
     */
    private void backup() {
        dataBackup = listing.getFeatures();
    }

    @Override
    public Result undo() {
        commandUtil.restoreFeatures();

        // dataBackup is assigned only when execute ran under this same standard-model check.
        if (listing.isFeatureStandardModel()) {
            // 恢复备份的项目特征
            listing.setFeatures(dataBackup);
        }
        return Result.ok();
    }

	@Override
	public String getDescription() {
		// Any direction other than DOWN, including null, gives the move-up text.
		return direction == MoveUpAndDownCommand.Direction.DOWN ? "下移项目特征" : "上移项目特征";
	}
}
