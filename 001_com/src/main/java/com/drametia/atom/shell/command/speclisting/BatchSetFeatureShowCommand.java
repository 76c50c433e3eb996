/*
 * Sets the show flag on every feature-table row of listings in feature-standard mode, then
 * regenerates their numbered feature text from the table. Execute first clones the rows, because
 * the flag is changed on the row objects in place. Undo puts the clones back and regenerates the
 * text. Listings outside feature-standard mode are left alone by both.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

public class BatchSetFeatureShowCommand extends UndoableCommand implements IProgressCommand {
    private List<Listing> listings;
    private IProgressTool progressTool;
    private boolean isShow;
    
    //undo 用
    private Tuples<Listing, List<ListingFeature>> tuples = Tuples.create();
    private Tuples<Listing, String> tuplesfeature = Tuples.create();
    
    private String description;
    
    /**
     * Takes the listings and the progress tool from the item.
     */
    public BatchSetFeatureShowCommand(BatchSetFeatureItem item,boolean isShow){
        this.listings = item.getListings();
        this.isShow = isShow;
        this.progressTool = item.getProgressTool();
        if(isShow){
            description = "批量设置清单表格编辑模式项目特征为显示";
        }else{
            description = "批量设置清单表格编辑模式项目特征为不显示";
        }
    }

    /**
     * With this constructor the progress tool comes only from setProgressTool.
     */
    public BatchSetFeatureShowCommand(List<Listing> listings,boolean isShow){
        this.listings = listings;
        this.isShow = isShow;
        if(isShow){
            description = "批量设置清单表格编辑模式项目特征为显示";
        }else{
            description = "批量设置清单表格编辑模式项目特征为不显示";
        }
    }

    @Override
    public Result execute() {
        // The backup must come before the loop, because the loop changes the row objects
        // themselves.
        backup();
        for (Listing listing : listings) {
            if(!listing.isFeatureStandardModel()) continue;//<非特征标准模式时不处理>
            List<ListingFeature> featurelist = listing.getFeatureList();
            if (CollectionUtil.isEmpty(featurelist)) continue;
            for(ListingFeature feature: featurelist){
                feature.setContain(isShow);
            }
            ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
            // The text lines are rebuilt from the whole table, so they reflect the new show flag.
            listing.setFeatures(listingFeatureUtil.getFeatureWithNumber(listing.getFeatureList()));
        }
        return Result.ok();
    }
    
    /**
     * Clones each row rather than copying the list, because shared row objects would let
     * setContain overwrite the saved state. A listing with an empty table records an empty list.
     */
    private void backup() {
        for(Listing listing : listings){
            if(!listing.isFeatureStandardModel()) continue;//<非特征标准模式时不处理>
            List<ListingFeature> features = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(listing.getFeatureList())){
                for(ListingFeature feature: listing.getFeatureList()){
                    ListingFeature featureNew = null;
                    try {
                        featureNew = feature.clone();
                    } catch (CloneNotSupportedException e) {}
                    features.add(featureNew);
                }
            }
            this.tuples.add(listing, features);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
        // Each restore puts the cloned rows into a new list, then regenerates the text lines from
        // the restored table so that the lines and the table agree again.
        for(Iterator<Tuple<Listing, List<ListingFeature>>> iterator = tuples.iterator();iterator.hasNext();){
            Tuple<Listing, List<ListingFeature>> tuple = iterator.next();
            List<ListingFeature> backupList = tuple.right();
            List<ListingFeature> featureList = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(backupList)){
                featureList.addAll(backupList);
            }
            tuple.left().setFeatureList(featureList);
            ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil();
            tuple.left().setFeatures(listingFeatureUtil.getFeatureWithNumber(tuple.left().getFeatureList()));
            progressTool.updateProgress(1);
        }
        return Result.ok();
    }

    public String getRedoTaskName() {
        return "批量设置清单项目特征中…";
    }

    public int getRedoWorkCount() {
        return tuples.size();
    }

    public String getUndoTaskName() {
        return "撤销设置项目特征中…";
    }

    public int getUndoWorkCount() {
        return tuples.size();
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        this.progressTool = tool;
    }
}
