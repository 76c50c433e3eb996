/*
 * Pastes clones of the given features into a listing's feature list, starting at an insert index,
 * and marks each clone as user-added. If the listing has no list yet, execute creates one and
 * attaches it first. In the standard feature model, execute then saves the current feature strings
 * and replaces them with numbered strings built from the whole list. undo calls restoreFeatures on
 * the utility and, in that model, puts the saved strings back.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.util.ListingFeatureCommandUtil;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单特征粘贴Command
 */
public class PastListingFeatureCommand extends UndoableCommand {

    /** 当前清单 */
	private Listing listing;
	
	/** 要粘贴清单的项目特征集合 */
	private List<ListingFeature> features;

    /** 清单特征工具类 */
	private ListingFeatureCommandUtil commandUtil;

    /** 插入索引位置 */
	private int insertIndex;

    /** 数据备份 */
    private List<String> dataBackup;

    /**
     * 清单特征粘贴Command入口
     */
    public PastListingFeatureCommand(Listing listing, List<ListingFeature> features, int insertIndex) {
        this.listing = listing;
        this.features = features;
        this.insertIndex = insertIndex;
        this.commandUtil = new ListingFeatureCommandUtil(listing);
    }

	@Override
	public Result execute() {
		// A null or empty input fails before the listing is touched, so no empty list gets
		// attached.
		if(CollectionUtil.isEmpty(features)) {
			return Result.fail("无项目特征可粘贴");
		}
		
		List<ListingFeature> featureList = listing.getFeatureList();
		if(featureList == null) {
			featureList = new ArrayList<>();
			listing.setFeatureList(featureList);
		}
		// A local counter advances through the loop, so the insertIndex field keeps its value if
		// execute runs again.
		int index = insertIndex;
		for(ListingFeature feature : features) {
			try {
				// The listing receives a clone, not the given object, and only the clone gets the
				// user flag.
				ListingFeature cloneFeature = feature.clone();
				
				// 标记为用户所加
				cloneFeature.setUser(true);
				// Each clone goes in after the previous one, so pasting [A,B] at index 2 keeps A
				// before B.
				featureList.add(index++, cloneFeature);
			} catch (CloneNotSupportedException e) {
				// A feature that cannot be cloned is skipped without advancing index. The
				// remaining clones still go in back to back.
				e.printStackTrace();
			}
		}

        // 标准特征或表格模式下
        if (listing.isFeatureStandardModel()) {
            // 备份数据，以便unDo时恢复
            backup();

            // 更新到项目特征：增加行号
            ListingFeatureTableGenerateUtil genUtil = new ListingFeatureTableGenerateUtil();
            // The numbered strings come from the whole feature list, so they cover both existing
            // and pasted features in their new order.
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

        // 标准特征或表格模式下
        if (listing.isFeatureStandardModel()) {
            // 恢复备份的项目特征
            listing.setFeatures(dataBackup);
        }
        return Result.ok();
    }

	@Override
	public String getDescription() {
		return "粘贴项目特征";
	}
}
