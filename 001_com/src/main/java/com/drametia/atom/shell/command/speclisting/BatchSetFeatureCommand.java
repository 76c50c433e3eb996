/*
 * Rewrites the feature text lines of a batch of listings from one chosen source and then rebuilds
 * their feature tables. The source is the first selected flag, checked in this order: the
 * listing's feature table, its quota children's names, its work contents, or clearing. The
 * constructor snapshots each listing's lines and table rows, and undo restores both from those
 * snapshots. New lines can be numbered by addSeq, and when sequence-continue is on, numbering
 * resumes from getLastSno. Progress ticks once for each listing actually processed.
 */
package com.drametia.atom.shell.command.speclisting;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.ListingFeature;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IWorkContentService;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.util.ListingFeatureTableGenerateUtil;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchSetFeatureCommand extends UndoableCommand implements IProgressCommand {
    /**
     * Used only by the work-content path, to look up contents by listing code when a listing
     * carries none of its own.
     */
    private IWorkContentService workContentService = ServiceFactory.createService(IWorkContentService.class);
    private List<Listing> listings;
    private IProgressTool progressTool;
    
    private boolean useFeature;//使用项目特征
    private boolean useQuotaName;//使用定额名称
    private boolean useWorkContent;//使用工作内容
    private boolean useEmpty; // 清空项目特征
    
    //特征中名称、序号、空
    private boolean includeNoFlag;
    private boolean includeNameFlag;
    private boolean includeEmptyFlag;
    private boolean includeStdAdjust;//是否使用标准调整
    
    /**
     * The whole item is kept besides the copied flags because the append, sequence-continue and
     * quota-format options are read from it while executing.
     */
    private BatchSetFeatureItem featureItem;
    //undo 用
    private Tuples<Listing, List<String>> tuples = Tuples.create();
    //新表格赋值undo用
    private Tuples<Listing, List<ListingFeature>> listingFeatureTuples = Tuples.create();
    
    private String description;
    
    public BatchSetFeatureCommand(BatchSetFeatureItem item){
        this.listings = item.getListings();
        this.progressTool = item.getProgressTool();
        this.useFeature = item.isUseFeature();
        this.useQuotaName = item.isUseQuotaName();
        this.useWorkContent = item.isUseWorkContent();
        this.useEmpty = item.isUseEmpty();
        
        this.includeNoFlag = item.isIncludeNoFlag();
        this.includeNameFlag = item.isIncludeNameFlag();
        this.includeEmptyFlag = item.isIncludeEmptyFlag();
        this.includeStdAdjust = item.isIncludeStdAdjust();
        this.featureItem = item;
        // Snapshots are taken at construction, so undo returns to the state at the time the
        // command was built. Only the lists are copied; the ListingFeature objects are shared with
        // the listing.
        for(Listing listing : listings){
            List<String> features = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(listing.getFeatures())){
                features.addAll(listing.getFeatures());
            }
            tuples.add(listing, features);
            
            List<ListingFeature> listingFeatures = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(listing.getFeatureList())){
                listingFeatures.addAll(listing.getFeatureList());
            }
            listingFeatureTuples.add(listing, listingFeatures);
        }
        // Names the first selected source in the same order execute checks them; with no flag set
        // it stays as the bare prefix.
        description = "批量设置清单项目特征为";
        if(useFeature){
            description += "项目特征";
        }else if(useQuotaName){
            description += "定额名称";
        }else if(useWorkContent){
            description += "工作内容";
        }else if(useEmpty){
            description += "空特征";
        }
    }

    @Override
    public Result execute() {
        // Only the first true flag runs, in this priority; the table refresh afterwards runs in
        // every case, even when no flag is set.
        if(useFeature){
            addAllFeature();
        }else if(useQuotaName){
            addQuotasAsFeature();
        }else if(useWorkContent){
            addWorkContentAsFeature();
        }else if(useEmpty){
            clearFeature();
        }
        updateListingFeatures();
        return Result.ok();
    }

    /**更新清单项目特征表格*/
    private void updateListingFeatures() {
        // Runs after the text has been rewritten, so each table is rebuilt from the new feature
        // text; listings outside feature-standard mode keep their table.
        for(Listing listing : listings){
            if(!listing.isFeatureStandardModel()) continue;//<非特征标准模式时不处理>
            String features = listing.getFeature();
            ListingFeatureTableGenerateUtil listingFeatureUtil = new ListingFeatureTableGenerateUtil(listing, features);
            listing.setFeatureList(listingFeatureUtil.getListingFeatureTable());
            progressTool.updateProgress(1);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
        // Restores the lines and then the tables from fresh copies of the snapshots, so the saved
        // lists themselves are never handed to the listing.
        for(Iterator<Tuple<Listing, List<String>>> iterator = tuples.iterator();iterator.hasNext();){
            Tuple<Listing, List<String>> tuple = iterator.next();
            List<String> backupList = tuple.right();
            List<String> features = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(backupList)){
                features.addAll(backupList);
            }
            tuple.left().setFeatures(features);
            progressTool.updateProgress(1);
        }
        
        for(Iterator<Tuple<Listing, List<ListingFeature>>> iterator = listingFeatureTuples.iterator();iterator.hasNext();){
            Tuple<Listing, List<ListingFeature>> tuple = iterator.next();
            List<ListingFeature> backupList = tuple.right();
            List<ListingFeature> featureList = CollectionUtil.createList();
            if(!CollectionUtil.isEmpty(backupList)){
                featureList.addAll(backupList);
            }
            tuple.left().setFeatureList(featureList);
            progressTool.updateProgress(1);
        }
        return Result.ok();
    }
    
    /**
     * <p>将所有清单的项目特征追加到原特征中</p>
     */
    private void addAllFeature() {
        // Listings with an empty feature table are skipped and get no progress tick.
        for (Listing listing : listings) {
            List<ListingFeature> lfs = listing.getFeatureList();
            if (CollectionUtil.isEmpty(lfs)) continue;
            List<String> features = initFeatures(listing);
            addFeature(features, lfs);
            listing.setFeatures(features);
            progressTool.updateProgress(1);
        }
    }
    
    /**初始化特征值*/
    private List<String> initFeatures(Listing listing) {
        // In append mode existing lines are kept and new ones follow them; otherwise the list
        // starts empty and the source replaces the old lines.
        List<String> features = new ArrayList<String>();
        if(featureItem != null && featureItem.isAppend()){
            if(listing.getFeatures() != null){
                features.addAll(listing.getFeatures());
            }
        }
        return features;
    }

    /**
     * <p>将lfs中的特征添加到原特征中</p>
     */
    private void addFeature(List<String> features, List<ListingFeature> lfs) {
        int count = 1;
        // With sequence-continue on, numbering resumes after the last existing line's leading
        // number: a last line "3.Thickness" gives lastSno 3, so new lines become 4., 5., and so
        // on. When not appending the list is empty and lastSno is 0.
        int lastSno = featureItem.isSnoContinue() ? getLastSno(features) : 0;
        for (ListingFeature lf : lfs) {
        	String value = StringUtil.getStringWhetherNull(lf.getValue()).trim();
            // Blank values are dropped unless empty entries are requested; a dropped entry uses no
            // sequence number because addSeq is called only after this check.
            if ("".equals(value) && !includeEmptyFlag) continue;
            StringBuilder sb = new StringBuilder();
            count = addSeq(count, lastSno, sb);
            // The name is prefixed only when it is not blank. For example, name "Thickness", value
            // "20mm", numbering on and lastSno 0 give "1.Thickness:20mm".
            if(includeNameFlag && !"".equals(lf.getName().trim())){
                sb.append(lf.getName()).append(":");
            }
            sb.append(value);
            features.add(sb.toString());
        }
    }

    /**并添加项目特征序号*/
    private int addSeq(int count, int lastSno, StringBuilder sb) {
        // Writes lastSno plus count followed by "." only when numbering is on, and returns the
        // next counter; with numbering off the counter comes back unchanged. For example, lastSno
        // 2 and count 1 write "3." and return 2.
        int num = count;
        if(includeNoFlag){
            sb.append(lastSno + num++).append(".");
        }
        return num;
    }
    

    /**
     * <p>将所有清单的定额名称作为项目特征追加到原特征中</p>
     */
    private void addQuotasAsFeature() {
        for(Listing listing : listings){
            // Listings without children are skipped with no progress tick.
            if(!listing.hasChildren()) continue;
            List<String> features = initFeatures(listing);
            addQuotaFeature(listing, features);
            listing.setFeatures(features);
            progressTool.updateProgress(1);
        }
    }

    /**
     * <p>将清单下的定额名称添加到原特征中</p>
     */
    private void addQuotaFeature(Listing listing, List<String> features) {
        if(!listing.hasChildren()) return;
        int lastSno = featureItem.isSnoContinue() ? getLastSno(features) : 0;
        // Only Quota children are used; other child types are filtered out.
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(listing.getChildren(), Quota.class);
        int count = 1;
        for(Quota quota : quotas){
            StringBuilder sb = new StringBuilder();
            count = addSeq(count, lastSno, sb);
            String quotaName = genFeaturByQuota(quota, listing.getQty());
            sb.append(quotaName);
            features.add(sb.toString());
        }
    }
    /**根据定额名称生成特征行内容
     * <li>1: 定额名称 (只添加定额名作为项目特征)</li>
     * <li>2: 定额名称:10m3 (添加定额名及工程量作为项目特征)</li>
     * <li>3: 定额工程量!=清单工程量时, 定额名称:定额工程量定额单位</li>
     */
    private String genFeaturByQuota(Quota quota, double qty) {
        // The adjustment text is appended in every branch whenever standard adjustments are
        // requested and the quota has any.
        String StdAdjustStr = "";
        if(includeStdAdjust &&quota.hasAdjusts()){
            StdAdjustStr = quota.getStdAdjustStr();
        }
        // Options are tested in priority: name-only wins over all others, and the
        // differing-quantity option applies only when the quantities differ, otherwise falling
        // through. For example, listing qty 10 and quota "Concrete" with qty 12.5 and unit "m3"
        // give "Concrete:", then the formatted 12.5, then "m3".
        if(featureItem.isWithOnlyQName()){//<仅定额名称>
            return StringUtil.getStringWhetherNull(quota.getName()) + StdAdjustStr;
        }else if(featureItem.isWithQtyDifQty() && !NumberUtil.sameDouble(qty, quota.getQty())){//定额工程量与清单不一致时该定额单独列出
            return StringUtil.getStringWhetherNull(quota.getName()) + ":" + StringUtil.formatDoubleValue(quota.getQty()) + StringUtil.getStringWhetherNull(quota.getCalcUnit()) + StdAdjustStr;
        }else if(featureItem.isWithQty()){//<使用工程量>
            // A colon in the name is taken to mean a quantity is already present, so none is
            // appended.
            if(quota.getName().indexOf(":")<0){//定额名称中未含工程量
                return StringUtil.getStringWhetherNull(quota.getName()) + ":" + StringUtil.formatDoubleValue(quota.getQty()) + StringUtil.getStringWhetherNull(quota.getCalcUnit()) + StdAdjustStr;
            }else{//定额名称中已含工程量，不再追加
                return StringUtil.getStringWhetherNull(quota.getName()) + StdAdjustStr;
            }
        }else{//未使用工程量
            return StringUtil.getStringWhetherNull(quota.getName()) + StdAdjustStr;
        }
    }

    /**获得最后一个项目特征序号*/
    private int getLastSno(List<String> oldFeatures) {
        // Reads only the leading run of digits of the last line: "12.Paint" gives 12. "Paint" or
        // "(3)Paint" yields an empty string whose parse fails, so the result is 0; a digit run too
        // large for int also falls back to 0.
        int result = 0;
        StringBuilder sb = new StringBuilder();
        if(!CollectionUtil.isEmpty(oldFeatures)){
            String feature = oldFeatures.get(oldFeatures.size() - 1);
            for(int i = 0;i < feature.length();i++){
                char aChar = feature.charAt(i);
                if(aChar >= '0' && aChar <= '9'){
                    sb.append(aChar);
                }else{
                    break;
                }
            }
            String sno = sb.toString();
            try {
                result = Integer.parseInt(sno);
            } catch (Exception e) {
                // 无序号时为0
            }
        }
        return result;
    }

    /**
     * <p>将所有清单的工作内容作为项目特征追加到原特征中</p>
     */
    private void addWorkContentAsFeature()  {
        // The listing database definition is resolved lazily from the first listing that lacks
        // work contents, then reused for all later listings.
        IListingService.ListingDBDef listingDB = null;
        for (Listing listing : listings) {
            String code = listing.getCode();
            // Listings without a code are skipped before any lookup.
            if(StringUtil.isStringEmptyOrNull(code)) continue;
            List<String> workContents = listing.getWorkContents();
            if(CollectionUtil.isEmpty(workContents)){
                if(listingDB == null){
                    listingDB = ProjectHelperManager.getListingDBDef(listing);
                }
                workContents = workContentService.getListingWContents(listingDB.getListingDBDef(), code);
            }
            // Listings still without work contents after the lookup are skipped without a progress
            // tick.
            if(CollectionUtil.isEmpty(workContents)) continue;
            List<String> features = initFeatures(listing);
            addContentAsFeature(features, workContents);
            listing.setFeatures(features);
            progressTool.updateProgress(1);
        }
    }

    /**
     * <p>将清单下的工作内容添加到原特征中</p>
     */
    private void addContentAsFeature(List<String> features, List<String> contents) {
        int count = 1;
        int lastSno = featureItem.isSnoContinue() ? getLastSno(features) : 0;
        for (String content : contents) {
            StringBuilder sb = new StringBuilder();
            count = addSeq(count, lastSno, sb);
            sb.append(content);
            features.add(sb.toString());
        }
    }
    //清除项目特征
    private void clearFeature() {
        for(Listing listing : listings){
            // Clearing is delegated to the listing, and every listing ticks progress.
            listing.clearFeatures();
            progressTool.updateProgress(1);
        }
    }

    public String getRedoTaskName() {
        return "设置项目特征中…";
    }

    public int getRedoWorkCount() {
        // Counts the listings snapshotted at construction, including those the execute paths skip.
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
