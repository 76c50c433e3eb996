/*
 * Applies fall-effect adjustments to a set of Quota items as one undoable, progress-reporting
 * command. These adjustments are coefficients plus linked extra quotas. The constructor snapshots
 * each quota's adjusts, FallEffectList, referenced quotas and chapter/options strings. For each
 * SortLinker, execute merges the quota's previous sort names and conditions with the new selection
 * and queries IOperate entries from FallEffectService. It puts AdjustEffect coefficients on the
 * quota and, for the other operates, finds or creates the target listing and linked quota. Listing
 * and quota inserts, recalculations and deletions are recorded in commands so a redo replays them
 * and undo reverses them before restoring the snapshots.
 */
package com.drametia.atom.shell.command.speclisting.falleffect;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.QuotaAudit;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.FallEffectList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.command.speclisting.AddOrInsertCaptionCommand;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.speclisting.FallEffectAddQuotaCommand;
import com.drametia.atom.shell.command.speclisting.InsertListingQuotaCommand;
import com.drametia.atom.shell.command.util.QuotaAdjustCommandUtil;
import com.drametia.atom.shell.falleffective.QuotaWrapper;
import com.drametia.atom.shell.falleffective.SortLinker;
import com.drametia.atom.shell.qty.command.FormulaSumRatioCommand;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.AdjustEffect;
import com.drametia.mole.commonservice.falleffect.model.IOperate;
import com.drametia.mole.commonservice.falleffect.model.JXConGroupSort;
import com.drametia.mole.commonservice.falleffect.model.JXCondition;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffect;
import com.drametia.mole.commonservice.falleffect.model.QuotaEffectUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.MementoUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteFalleffectCommand extends UndoableCommand implements IProgressCommand{
    /**
     * Original referenced quotas of each main quota, copied in the constructor; undo relinks them
     * in resetFalleffectLink.
     */
    private Tuples<Quota,List<Quota>> linkTuples = Tuples.create() ;
    /**
     * Original FallEffectList of each quota, possibly null, put back by resetFallEffect on undo.
     */
    private Tuples<Quota ,FallEffectList> effectTuples = Tuples.create();
    /**
     * Adjust snapshots, created only for quotas that had adjusts when the command was built.
     */
    private List<QuotaAdjustCommandUtil>adjustUtils = new ArrayList<QuotaAdjustCommandUtil>() ;
    /**
     * Quantity expressions of reused fall-effect quotas that were not auto-summed before this run.
     * Undo turns auto-sum off and restores these expressions, because setQuotaEffect switches them
     * to auto-sum.
     */
    private Tuples<Quota,String> exprTuples = Tuples.create() ;
    /**
     * Caption-adding commands keyed by "id_specEng" (see getKey). They are kept apart from
     * commands so a redo re-executes the same command and reuses its caption, and undo reverses
     * them first.
     */
    private Tuples<String, AddOrInsertCaptionCommand> addCaptionCommands  = Tuples.create() ;
    /**
     * Sub-commands in the order they were executed. It is empty before the first execute, which is
     * how execute tells a first run from a redo; undo walks it backwards.
     */
    private List<ICommand> commands = new ArrayList<ICommand>() ;
    /**
     * Snapshot of fallEffectChapter and fallEffectOptions of every quota, restored last in undo.
     */
    private Tuples<Object, MementoUtil.DynamicMemento> memento;
    /**
     * Replaced through setProgressTool; this default is used otherwise.
     */
    private IProgressTool progressTool = new DefaultProgressTool() ;
    /**
     * Distinct quotas from all sort linkers; undo clears their fall effects before restoring the
     * snapshots.
     */
    private List<Quota> quotaList ;
    /**
     * Progress units reported for each sort linker.
     */
    private int size ;
    /**
     * Sum of size over every sort linker processed. It is never reset, so each redo adds again: 3
     * linkers with size 10 give 30 after execute and 60 after one redo.
     */
    private int totalSize = 0 ;
    /**
     * Linkers obtained through newSameSortLinker in the constructor; execute iterates these rather
     * than the list passed in.
     */
    private List<SortLinker> lstSortLinker = new ArrayList<SortLinker>( );

    /**
     * Returns the running total built up in execute, not the per-linker size.
     */
    public int getTotalSize(){
        return this.totalSize ;
    }
    /**
     * 执行降效索引类。
     * @param sortLinker，将被循环执行的降效链接类。
     * @param needsFirstRun，为true时处理降效引用的定额（刷新汇总或删除），为false时不处理。
     */
    private void executeFallEffect(SortLinker sortLinker , boolean needsFirstRun){
        // The referenced quotas are captured before any wrapper is processed, because applying a
        // new effect unlinks them from the quota. They are recalculated or deleted at the end by
        // removeRefQuotas.
        List<Quota> lstQuotas = sortLinker.getQuotas() ;

        //先记下当前降效引用的定额，最后统一刷新或删除。
        List<Quota> lstRefQuotas = this.getRefQuotas(lstQuotas);

        List<QuotaWrapper> lstQuotaWrappers = sortLinker.getQuotaWrappers() ;
        //如果存在使用条件的内容
        if(lstQuotaWrappers != null && !lstQuotaWrappers.isEmpty()){
            for(QuotaWrapper quotaWrapper : lstQuotaWrappers){
                String conditionWithNone = quotaWrapper.getConditionWithNone() ;
                String conditionWithoutNone = quotaWrapper.getConditionWithoutNone() ;
                if(!conditionWithNone.equals("")) {
                    if(!conditionWithoutNone.equals("")){
                        this.executeFallEffect(quotaWrapper.getQuota(), sortLinker);
                    } else {
                        //没有选择使用此条件，清空该定额的降效。
                        List<Quota> refQuotas = getRefQuotas(CollectionUtil.createList(quotaWrapper.getQuota())) ;
                        // The referenced quotas are read first, since removeFallEffect calls
                        // unlinkAllRefQuotas on the quota.
                        removeFallEffect(CollectionUtil.createList(quotaWrapper.getQuota()));
                        removeRefQuotas(refQuotas,needsFirstRun);
                    }
                }
            }
        }
        // With needsFirstRun false (a redo) this does nothing, because the recorded recalculation
        // and delete commands were already replayed by execute.
        this.removeRefQuotas(lstRefQuotas,needsFirstRun);
    }

    /**
     * 判断数值是否不为0
     * @param a
     * @return
     */
    private boolean isNotZero(double a){
        // Tolerance of 1e-7 with the sign ignored: 0.00000005 counts as zero, while -0.0000002
        // does not.
        if(Math.abs(a)>0.0000001){
            return true ;
        }
        return false ;
    }
    /**
     * 存在审核单价或审核工程量时为true
     */
    private boolean hasValidAudit(Quota quota){
        // False for a missing audit or one that is not a QuotaAudit; otherwise true when the audit
        // price or the audit quantity is non-zero, e.g. price 0 and quantity 2.5 gives true.
        if(!quota.hasAudit()) return false ;
        IAudit audit = quota.getAudit() ;
        if(!(audit instanceof QuotaAudit)) return false ;
        QuotaAudit ba = (QuotaAudit)audit ;
        if(!isNotZero(ba.getAuditPrice()) && !isNotZero(ba.getAuditQty())) return false ;
        return true ;
    }
    /**
     * 将降效产生的定额重新汇总，
     * 无主定额引用的则删除。
     * @param lstRefQuotas
     */
    private void  removeRefQuotas(List<Quota> lstRefQuotas,boolean needsFirstRun){

        if(CollectionUtil.isEmpty(lstRefQuotas)){
            return ;
        }
        // Only the first run recalculates and deletes here. On a redo, the FormulaSumRatioCommand
        // and CostItemDeleteCommand recorded below are replayed by execute instead.
        if(!needsFirstRun){
            return ;
        }
        for(Quota quota : lstRefQuotas){

            List<Quota> lstMainQuotas = quota.getMainQuotas() ;

            // Each referenced quota is recalculated with its current formula and auto-sum flag.
            // The command is recorded so undo can reverse it.
            ICommand cmmd = new FormulaSumRatioCommand(quota, quota.getFormula(), 1, true,quota.isAutoSum());
            cmmd.execute();
            commands.add(cmmd);

            //没有主定额引用时，删除该定额（有有效审核数据的除外）。
            if(!CollectionUtil.isEmpty(lstMainQuotas)) continue ;
            BaseItem baseItem = (BaseItem)quota.getOwner();
            if(baseItem != null && !hasValidAudit(quota)){
                List<BaseItem> items = new ArrayList<>();
                items.add(quota);
                ICommand command = new CostItemDeleteCommand<>(items, (CostItem)baseItem);
                command.execute();
                commands.add(command);
            }
        }
    }

    /**
     * 删除降效，进行unLink。
     * @param lstQuotas
     */
    private  void removeFallEffect(List<Quota> lstQuotas){
        // For each quota, this drops links to referenced quotas, clears the FallEffectList and
        // re-runs adjusts so the coefficients leave its values. It then notifies upward and clears
        // the chapter and options strings. A BusinessException inside the loop is printed and
        // stops the remaining quotas.
        try {
            if(lstQuotas == null || lstQuotas.isEmpty()) return ;
            for(Quota quota : lstQuotas){
                /** 清空其他定额使用状态 */
                quota.unlinkAllRefQuotas();
                quota.setFallEffectList(null);
                quota.doAdjust();
                quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
                quota.setFallEffectChapter(null);
                quota.setFallEffectOptions(null);

            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将适用相同的分组名组合起来，以";"分隔，当前分组名在最后，并以";"结尾。
     * @param quota
     * @param sortLinker
     * @return
     */
    private String combinateSortName(Quota quota, SortLinker sortLinker){
        // Example: the previous groups are A, B and C, C is the current group, and none conflict
        // with it. A and B are appended, C is skipped in the loop and added at the end, giving
        // "A;B;C;". With no previous groups the result is just "C;".
        StringBuffer stringBuffer = new StringBuffer();

        JXConGroupSort currentGroupSort = sortLinker.getGroupSort() ;
        String currentSortName = currentGroupSort.getName() ;

        List<JXConGroupSort> lstConsistentSorts = getConsistentGroupSorts(quota, sortLinker) ;
        if(!lstConsistentSorts.isEmpty()){
            for(JXConGroupSort consistentSort : lstConsistentSorts){
                if(!consistentSort.getName().equals(currentSortName)){
                    stringBuffer.append(consistentSort.getName());
                    stringBuffer.append(";");
                }
            }
        }

        stringBuffer.append(currentSortName);
        stringBuffer.append(";");

        return stringBuffer.toString() ;
    }

    /**
     * 获取一致的（即不冲突的）分组。
     * @param quota
     * @param sortLinker
     * @return
     */
    private List<JXConGroupSort> getConsistentGroupSorts(Quota quota , SortLinker sortLinker){
        // Complement of getConflictGroupSorts: the same previous groups, kept when
        // conflictWithExceptSelf is false against the current group. An empty list is returned
        // when the quota has no recorded chapter.
        List<JXConGroupSort> lstConsistentSorts = new ArrayList<JXConGroupSort>() ;

        List<JXConGroupSort> lstLastGroupSorts = getLastGroupSorts(quota) ;
        if(lstLastGroupSorts == null || lstLastGroupSorts.isEmpty()) return lstConsistentSorts ;

        JXConGroupSort currentGroupSort = sortLinker.getGroupSort() ;
        for(JXConGroupSort lastGroupSort : lstLastGroupSorts){
            if(!lastGroupSort.conflictWithExceptSelf(currentGroupSort)){
                lstConsistentSorts.add(lastGroupSort) ;
            }
        }

        return lstConsistentSorts ;
    }

    /**
     * 组合条件。示例：临腿200;临腿300;全腿300
     * @param quota
     * @param sortLinker
     * @return
     */
    private String combinateCondition(Quota quota , SortLinker sortLinker){
        String[] conditions = null ;
        // Previous options are "group:option" entries separated by ";". Each non-empty entry must
        // contain ":", because the group name is cut at that index.
        String lastCondition = quota.getFallEffectOptions() ;
        if(lastCondition != null && !lastCondition.equals("")){
            conditions = lastCondition.split(";") ;
        }

        //1.去掉属于冲突分组的条件。
        if(conditions != null){
            String specCode = quota.getQuotaDef() ;
            String filePath = SystemPathInfo.getFallEffectFilePath() ;

            // Step 1 blanks an entry when its group name resolves to a condition group under any
            // conflicting sort. Step 2 then blanks entries whose group is also set in the current
            // linker, so the new choice replaces the old one.
            List<JXConGroupSort> lstConflictSorts = this.getConflictGroupSorts(quota, sortLinker) ;
            for(int i = 0 ; i < conditions.length ; i++){
                if(conditions[i].equals("")) continue ;
                int index = conditions[i].indexOf(":") ;
                String grpName = conditions[i].substring(0,index) ;
                for(JXConGroupSort conflictSort : lstConflictSorts){
                    String sortName = conflictSort.getName() ;
                    JXCondition conditionGroup = FallEffectService.getConditionGroup(specCode, sortName, grpName, filePath);
                    if(conditionGroup != null){
                        conditions[i] = "" ;
                    }
                }
            }
        }

        //2.处理当前是否有条件组编码一致问题。
        //不存在条件组名一致才能返回，不关心条件组选中项。
        if(conditions != null){
            Map<String, String> mapConditions = sortLinker.getConditions() ;
            for(int i = 0 ; i < conditions.length ; i++){
                if(conditions[i].equals("")) continue ;
                int index = conditions[i].indexOf(":") ;
                String grpName = conditions[i].substring(0,index) ;

                if(mapConditions.containsKey(grpName)){
                    conditions[i] = "" ;
                }
            }
        }


        // Example: previous "G1:a;G2:b;G3:c", G1 found under a conflicting sort, and the current
        // map has key G2. Only "G3:c;" survives, and the current conditionWithoutNone is appended
        // after it.
        StringBuffer stringBuffer = new StringBuffer() ;
        if(conditions != null){
            for(int i = 0 ; i < conditions.length ; i++){
                if(conditions[i].equals("")) continue ;
                stringBuffer.append(conditions[i]) ;
                stringBuffer.append(";") ;
            }
        }
        stringBuffer.append(sortLinker.getConditionWithoutNone()) ;
        return stringBuffer.toString() ;
    }

    /**
     * 获取之前选择的条件组，与当前条件组名存在冲突的条件组。
     * @param quota
     * @param sortLinker
     * @return
     */
    private List<JXConGroupSort> getConflictGroupSorts(Quota quota , SortLinker sortLinker){
        // Uses the same previous groups as getConsistentGroupSorts; a group is conflicting when
        // conflictWithExceptSelf returns true against the current group.
        List<JXConGroupSort> lstConflictSorts = new ArrayList<JXConGroupSort>() ;

        List<JXConGroupSort> lstLastGroupSorts = getLastGroupSorts(quota) ;
        if(lstLastGroupSorts == null || lstLastGroupSorts.isEmpty()) return lstConflictSorts ;

        JXConGroupSort currentGroupSort = sortLinker.getGroupSort() ;
        for(JXConGroupSort lastGroupSort : lstLastGroupSorts){
            if(lastGroupSort.conflictWithExceptSelf(currentGroupSort)){
                lstConflictSorts.add(lastGroupSort) ;
            }
        }
        return lstConflictSorts ;
    }

    /**
     * 获取上次执行降效中的分组（原始的，而不是“分组.条件组1”）。例如：第1章:True
     * @param quota
     * @return
     */
    private static List<JXConGroupSort> getLastGroupSorts(Quota quota){
        // Returns null, not an empty list, when no chapter was recorded; both callers test for
        // null. The stored chapter is the combined string written by executeFallEffect, passed
        // unchanged to FallEffectService.getGroupSorts.
        List<JXConGroupSort> lstLastGroupSorts = null ;
        String sortName = quota.getFallEffectChapter() ;
        if(sortName == null || sortName.trim().equals(""))
            return lstLastGroupSorts ;
        String specCode = quota.getQuotaDef() ;
        String filePath = SystemPathInfo.getFallEffectFilePath() ;
        lstLastGroupSorts = FallEffectService.getGroupSorts(specCode, sortName, filePath) ;
        return lstLastGroupSorts ;
    }

    /**
     * 查询定额的所有降效（包括系数和跨工料机的定额链接）。
     * @param specCode，定额专业。例如：S2010
     * @param strSortName，降效分组名。例如：第1章";"第2章";"第4章
     * @param condition，降效条件组。例如：临腿300;全腿200;全腿300
     * @return
     */
    private List<IOperate> queryAllOperates(String specCode , String strSortName , String condition){
        // Results of all sort names are concatenated in sort order. A sort name with no operates
        // adds nothing, and duplicates across sorts are kept.
        List<IOperate> lstOperates = new ArrayList<IOperate>() ;
        // split(";") drops trailing empty pieces, so "A;B;" yields only A and B.
        String[] sortNames = strSortName.split(";") ;
        for(String sortName : sortNames){

            List<IOperate> operates = queryOperates(specCode, sortName, condition) ;
            if(operates == null || operates.isEmpty()) continue ;

            lstOperates.addAll(operates) ;
        }
        return lstOperates ;
    }
    private List<IOperate> queryOperates(String specCode , String sortName , String condition){
        List<IOperate> lstOperates = new ArrayList<IOperate>() ;
        String filePath = SystemPathInfo.getFallEffectFilePath() ;
        // Each non-blank "group:option" entry is split at its first ":", e.g. "G1:a" queries group
        // G1 with option a. Blank entries from ";;" are skipped, and null results from the service
        // are ignored.
        String[] groupOptions = condition.split(";") ;
        if(groupOptions.length <=0 ){
            return lstOperates ;
        }
        for(String groupOption : groupOptions){
            if(groupOption.trim().equals("")) continue ;
            int index = groupOption.indexOf(":") ;
            int length  = groupOption.length() ;
            String grpName = groupOption.substring(0, index) ;
            String optName = groupOption.substring(index+1, length) ;
            List<IOperate> operates = FallEffectService.queryOperates(specCode, sortName, grpName, optName, filePath) ;
            if(operates != null ){
                lstOperates.addAll(operates) ;
            }
        }
        return lstOperates ;
    }

    private void executeFallEffect(Quota quota , SortLinker sortLinker){
        // Operates come from every sort/condition pair built from the previous and current
        // selection. The combined strings are stored only after setAndRunFallEffect, so the
        // combining steps read the values from the previous run.
        String specCode = quota.getQuotaDef() ;
        String sortName = combinateSortName(quota,sortLinker) ;
        String condition = combinateCondition(quota, sortLinker) ;
        List<IOperate> operates = queryAllOperates(specCode, sortName, condition) ;
        this.setAndRunFallEffect(quota, operates);

        quota.setFallEffectChapter(sortName);
        quota.setFallEffectOptions(condition);
    }

    private FallEffectList getFallEffectList(List<IOperate> lstOperates){
        // Collects the coefficient of every AdjustEffect in order. Null entries and other operate
        // types are skipped, and null or empty input gives an empty list.
        FallEffectList fallEffectList = new FallEffectList() ;
        if(lstOperates == null || lstOperates.isEmpty()) return fallEffectList ;
        for(IOperate operate : lstOperates){
            if(operate == null){
                continue ;
            }
            if(operate instanceof AdjustEffect){
                AdjustEffect adjustEffect = (AdjustEffect)operate ;
                String coeffcient = adjustEffect.getCoeffcient() ;
                fallEffectList.addFallEffect(coeffcient);
            }
        }
        return  fallEffectList ;
    }

    private List<IOperate> getOperates(List<IOperate> operates){
        // Complement of getFallEffectList: keeps non-null operates that are not AdjustEffect;
        // these become linked quotas in setQuotaEffect.
        List<IOperate> lstOperates = new ArrayList<IOperate>() ;
        if(operates == null || operates.isEmpty()){
            return lstOperates ;
        }
        for(IOperate operate : operates){
            if(operate == null){
                continue ;
            }
            if(!(operate instanceof AdjustEffect)){
                lstOperates.add(operate) ;
            }
        }
        return lstOperates ;
    }

    private void setAndRunFallEffect(Quota quota , List<IOperate> operates){
        FallEffectList fallEffectList = getFallEffectList(operates);
        List<IOperate> lstOperates = getOperates(operates) ;

        // Existing links are dropped first, so the quota ends up referencing only the quotas found
        // or created for this run.
        quota.unlinkAllRefQuotas();

        // An empty coefficient list is stored as null rather than as an empty FallEffectList.
        if(!fallEffectList.isEmpty()){
            quota.setFallEffectList(fallEffectList);
        }else {
            quota.setFallEffectList(null);
        }
        try {
            // Adjusts run before setQuotaEffect, so the coefficients are in the quota's values
            // before any linked quota is added. A BusinessException here is printed and linking
            // still goes ahead.
            quota.doAdjust();
            quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        } catch (BusinessException e) {
            e.printStackTrace();
        }

        setQuotaEffect(quota.getQuotaDef(), quota, lstOperates);
    }

    private static IListingService.ListingDBDef switchListingDB(IListingService.ListingDBDef listingDB , String prjUUID){
        // Sets the project's listing database to the given one and returns the previous value,
        // which the caller must put back.
        IListingService.ListingDBDef old = IListingService.ListingDBDef.getListingDB(prjUUID);
        IListingService.ListingDBDef.setListingDB(prjUUID, listingDB);
        return old ;
    }

    /**
     * 给定额设置降效或者给定额创建主次关系。
     * **/
    public  void setQuotaEffect(String specCode,Quota quota, List<IOperate> lstOperates) {

        // A null or empty operate list goes to the else branch, which calls linkRefQuota with null
        // and notifies.
        if(lstOperates != null && lstOperates.size() >  0){
            // For a Project root, the listing database is switched to the quota's unSL database
            // for the whole loop. The finally block restores it even when an operate throws; for
            // other roots no switch happens.
            IListingService.ListingDBDef listingDB = ListingDBCodeUtil.getUnSLDBDef(quota);
            IBaseItem root = quota.getRoot();
            String prjUUID = null;
            IListingService.ListingDBDef oldListingDB = null;
            if(root instanceof Project){
                prjUUID = ((Project)root).getPrjUUID();
                oldListingDB = switchListingDB(listingDB, prjUUID);
            }

            try {
                for (IOperate operate : lstOperates) {
                    // Each operate starts from the quota's own listing and that listing's owner.
                    // The quota's owner must be a Listing and every operate a QuotaEffect, or the
                    // casts fail.
                    Listing listing = (Listing) quota.getOwner();
                    CostItem costItem = (CostItem) listing.getOwner();

                    QuotaEffect quotaEffect = (QuotaEffect) operate;
                    String specEngLoc = QuotaEffectUtil.getSpecEngLoc(quotaEffect, listingDB) ;
                    // When the effect names a location, the target becomes the spec listing's "CS"
                    // item for "cs" in any letter case, and its "FX" item for any other value.
                    if(specEngLoc != null) {
                        SpecListing specListing = (SpecListing) quota.getOwnerItemByClass(SpecListing.class);
                        if (specEngLoc.equalsIgnoreCase("cs")){
                            costItem = (CostItem) specListing.getObjectByName("CS");
                        }else{
                            costItem = (CostItem) specListing.getObjectByName("FX");
                        }
                    }
                    Project project = (Project) listing.getOwnerItemByClass(Project.class);
                    Survey survey = project.getSurvey();
                    // An operate is skipped entirely when the project survey has no "计价方式" item.
                    // Quota cost type is true when that item's value contains "定额".
                    SurveyItem calculateType = survey.getItemByName("计价方式");
                    if (calculateType != null) {
                        boolean isQuotaCostType = calculateType.getValue().indexOf("定额") >= 0; //是否为定额计价
                        //如果存在降效定额则新建，并挂降效定额
                        String lno = QuotaEffectUtil.getLno(quotaEffect, listingDB);
                        // With a listing number, the target listing is found or created; without
                        // one, the linked quota goes into the main quota's own listing.
                        if (lno != null) {
                            listing = getFallEffectListing(costItem, quota, operate, quotaEffect, isQuotaCostType, listingDB);
                        }
                        if (quotaEffect.getQno() != null) {
                            // Only a non-null linked quota gets the effect's quantity expression
                            // and auto-sum turned on. This is why getQuotaByCode saves the old
                            // expressions of reused quotas.
                            Quota linkQuota = getQuotaByCode(listing, specCode, quotaEffect);
                            quota.linkRefQuota(linkQuota);
                            if (linkQuota != null) {
                                linkQuota.setFallQtyExp(quotaEffect.getQtyExp());
                                /**
                                 * 降效定额生成后需要将定额置为可自动汇总，
                                 * 由本地重新计算
                                 */
                                linkQuota.setAutoSum(true);
                            }
                            quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
                        }
                    }
                }
            }finally {
                // Restores only when a switch happened and the previous value was not null.
                if(prjUUID != null && oldListingDB != null) {
                    switchListingDB(oldListingDB, prjUUID);
                }
            }
        }else{
            quota.linkRefQuota(null);
            quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
        }
    }

    private Listing getFallEffectListing(CostItem costItem , Quota mainQuota , IOperate operate,
                                         QuotaEffect quotaEffect , boolean isQuotaCostType , IListingService.ListingDBDef listingDBDef){
        // A main quota already inside an SLLISTING20 listing keeps its linked quota in that same
        // listing, with no lookup or insert.
        if(isSListing((Listing) mainQuota.getOwner())) {
            return (Listing) mainQuota.getOwner();
        }

        String specEng = QuotaEffectUtil.getSpecEng(quotaEffect,listingDBDef) ;
        String lno = QuotaEffectUtil.getLno(quotaEffect,listingDBDef) ;
        Listing targetListing;
        //如果为单位估价且章节及序号都存在从所有工程中查找或新增
        if (CostItemUtil.isUnitCost(costItem)&& !StringUtil.isStringEmptyOrNull(specEng)) {
            Caption caption = getSpecCaption(costItem,operate,specEng);
            //先找最后一个节
            caption = getAddListingCaption(caption);
            targetListing = getListingUnderCaptionByCode(costItem, caption, lno, isQuotaCostType, listingDBDef);
        }else {
            //如果不为单位估价或者章节不存在从后续的补充子目中查找或新增
            targetListing = getListingByCode(costItem, mainQuota, lno, isQuotaCostType, listingDBDef);
        }
        return targetListing ;
    }

    private boolean isSListing(Listing listing) {
        String listingDef = listing.getListingDef();
        return StringUtil.sameStr(listingDef , IListingService.ListingDBDef.SLLISTING20.getListingDBDef()) ;
    }

    /**
     * 获取挂降效定额的章节，有节取最后一个节
     * @param caption
     * @return
     */
    private Caption getAddListingCaption(Caption caption) {
        // Follows the last direct child while it is a Caption, e.g. spec, then chapter, then last
        // section. It stops at a caption that has no children or whose last child is not a
        // Caption.
        List<BaseItem> capChildren = caption.getDirectChildren();
        if(!CollectionUtil.isEmpty(capChildren) && capChildren.get(capChildren.size() - 1) instanceof  Caption){
            return getAddListingCaption((Caption)capChildren.get(capChildren.size() - 1));
        }
        return caption ;
    }

    /**
     * 获取章节下序号为lno的目录
     * @param costItem
     * @param caption
     * @param listingCode
     * @param isQuotaCostType
     * @param listingDB
     * @return
     */
    private Listing getListingUnderCaptionByCode(CostItem costItem ,Caption caption ,String listingCode,boolean isQuotaCostType,IListingService.ListingDBDef listingDB) {
        // For quota cost type, the first related child is returned without checking its code and
        // must be a Listing. Otherwise the first listing whose code equals listingCode ignoring
        // case, and whose database id equals listingDB's, wins. No children or no match adds a new
        // listing.
        List<BaseItem> children = caption.getRelatedChildren();
        if (!CollectionUtil.isEmpty(children)) {
            if(isQuotaCostType){
                return (Listing) children.get(0);
            }else {
                for (BaseItem child : children) {
                    if (child instanceof Listing) {
                        Listing listing = (Listing) child;
                        if (listing.getCode()!=null
                                && listing.getCode().equalsIgnoreCase(listingCode)
                                && listingDB.getListingDBDef().equals(listing.getListingDef())) {
                            return listing;
                        }
                    }
                }
            }
        }
        //若未找到则新建
        return addListingUnderCaption(costItem,listingCode, caption);

    }

    /**
     * 获取第一个存在目录的分项
     * @param item
     * @return
     */
    private CostItem getHasListingOwner(CostItem item){
        // Walks first children only. A Caption is returned when it is empty or its first direct
        // child is a Listing. A GrpListing or StepCost is returned the same way, descends into a
        // leading Caption, and gives null when led by anything else; other types give null.
        if(item instanceof Caption){
            Caption caption = (Caption)item ;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if(CollectionUtil.isEmpty(directChildren)){
                return caption ;
            }
            if(directChildren.get(0) instanceof Listing){
                return caption;
            }
            return getHasListingOwner((CostItem) directChildren.get(0));
        }
        if(item instanceof GrpListing || item instanceof  StepCost){
            if(!item.hasChildren()){
                return item ;
            }
            BaseItem firstItem = item.getItem(0);
            if(firstItem instanceof  Listing){
                return item ;
            }
            if(firstItem instanceof  Caption){
                return getHasListingOwner((CostItem)firstItem) ;
            }else {
                return null;
            }
        }
        return null ;
    }

    /**
     * 在工程中寻找序号为lno的目录，若不存在则新建
     * @param costItem
     * @param mainQuota
     * @param listingCode
     * @param isQuotaCostType
     * @param listingDBDef
     * @return
     */
    private Listing getListingByCode(CostItem costItem ,Quota mainQuota,String listingCode,boolean isQuotaCostType,IListingService.ListingDBDef listingDBDef){
        Listing targetListing = null ;
        // Lookup happens only for StepCost or GrpListing owners. With quota cost type, a
        // GrpListing reuses the main quota's listing, and a StepCost takes the first listing under
        // the owner found by getHasListingOwner. Otherwise the first direct Listing with matching
        // code and database id wins; blank codes are skipped.
        if(costItem != null&&(costItem instanceof StepCost||costItem instanceof GrpListing)){
            if(isQuotaCostType) {
                if (!(costItem instanceof StepCost)){
                    targetListing = (Listing) mainQuota.getOwner() ;
                } else {
                    CostItem listingOwner = getHasListingOwner(costItem);
                    if(listingOwner instanceof  StepCost &&listingOwner.hasChildren()){
                        targetListing = (Listing) ((StepCost) listingOwner).getItem(0);
                    }else if(listingOwner instanceof Caption){
                        List<BaseItem> dirListings = ((Caption) listingOwner).getDirectChildren();
                        if(!CollectionUtil.isEmpty(dirListings)) {
                            targetListing = (Listing) dirListings.get(0);
                        }
                    }
                }
            }else{
                List<Listing> lstListings = TypeCastUtil.filterAndCastToType(costItem.getChildren(),Listing.class) ;
                if(!CollectionUtil.isEmpty(lstListings)){
                    for(Listing listing : lstListings){
                        if(StringUtil.isStringEmptyOrNull(listing.getCode())) continue ;
                        //匹配目录
                        if(listing.getCode().equalsIgnoreCase(listingCode)&&listingDBDef.getListingDBDef().equals(listing.getListingDef())){
                            targetListing = listing ;
                            break ;
                        }
                    }
                }

            }
        }
        // Nothing found: a StepCost led by a Caption gets the new listing under the innermost
        // first caption, and a StepCost with no leading Caption gets it under itself. Any other
        // costItem uses the logical owner of the main quota's listing, or costItem when that owner
        // is not a Listing.
        if(targetListing ==null){
            CostItem curOwner = costItem ;
            if(costItem instanceof  StepCost){
                if(costItem.hasChildren()) {
                    if(costItem.getItem(0) instanceof  Caption) {
                        Caption cap = (Caption) costItem.getItem(0);
                        curOwner = getOwnerCaption(cap);
                    }
                }
            }else {
                IBaseItem owner = mainQuota.getOwner();
                if(owner instanceof Listing){
                    curOwner = (CostItem) ((Listing) owner) .getLogicOwner();
                }
            }
            return addListing(curOwner,listingCode) ;
        }
        return targetListing;
    }
    private Caption getOwnerCaption(Caption firstCaption){
        // Descends through the first child until reaching a caption that is empty or led by a
        // Listing.
        List<BaseItem> directChildren = firstCaption.getDirectChildren();
        if(CollectionUtil.isEmpty(directChildren)|| directChildren.get(0) instanceof Listing){
            return firstCaption ;
        }
        return getOwnerCaption((Caption) directChildren.get(0)) ;
    }

    /**
     * 向子目层级添加L序目录
     * @param owner
     * @param listingCode
     * @return
     */
    private Listing addListing(CostItem owner ,String listingCode){
        // The command is recorded before it runs, so a redo replays it and undo removes the
        // listing. The new listing is collapsed.
        ListingDataModel listingDataModel = queryListing(owner, listingCode);
        InsertListingQuotaCommand command = new InsertListingQuotaCommand(owner,listingDataModel,OperateType.ADD) ;
        commands.add(command) ;
        command.execute();
        Listing targetListing = (Listing)command.getCostItem() ;
        targetListing.expand(false);
        return targetListing ;
    }

    /**
     * 查询目录
     * @param owner
     * @param listingCode
     * @return
     */
    private ListingDataModel queryListing(CostItem owner, String listingCode) {
        // Listing details are read by code from the database that ProjectHelperManager resolves
        // for owner.
        IListingService listingService = ServiceFactory.createService(IListingService.class) ;
        IListingService.ListingDBDef listingDB = ProjectHelperManager.getListingDBDef(owner) ;
        return listingService.queryListingDetail(listingDB
                .getListingDBDef(),listingCode);
    }

    /**
     * 在章节下添加L序目录
     * @param listingCode
     * @param caption
     * @return
     */
    private Listing addListingUnderCaption(CostItem costItem,String listingCode, Caption caption){
        ListingDataModel listingDataModel = queryListing(costItem,listingCode) ;
        // buildInsertListingCommand has already recorded the command, so it is only executed here.
        InsertListingQuotaCommand command = buildInsertListingCommand(costItem,caption, listingDataModel);
        command.execute();
        Listing targetListing = (Listing)command.getCostItem() ;
        targetListing.expand(false);
        return targetListing ;
    }

    /**
     * 构建在章节寻找目录项并插入的command
     * @param costItem
     * @param caption
     * @param listingDataModel
     * @return
     */
    private InsertListingQuotaCommand buildInsertListingCommand(CostItem costItem, Caption caption, ListingDataModel listingDataModel) {
        InsertListingQuotaCommand command = null ;
        //如果该章节是规格的最后一条记录，则直接在规格下添加
        if(isCaptionLastItemOfSpec(costItem,caption)){
            command = new InsertListingQuotaCommand(costItem,listingDataModel,OperateType.ADD) ;
        }else {
            //该章节不是规格的最后一个记录，进一步处理。
            Caption nextCaption = caption.getNextCaption();
            if(nextCaption ==null){
                //该章节是最后一个章节，则在该章节下添加
                command = new InsertListingQuotaCommand(caption,listingDataModel,OperateType.ADD) ;
            }else {
                //该章节不是节中最后一个章节
                command = buildInsertListingUnderCaptionCommand(costItem,listingDataModel, caption, nextCaption,caption.getLevel()+1);
            }
        }
        commands.add(command) ;
        return command ;
    }

    private InsertListingQuotaCommand buildInsertListingUnderCaptionCommand(CostItem costItem, ListingDataModel listingDataModel,
                                                                            Caption caption, Caption nextCaption,int level) {
        ListingUnderCaptionGridItemCreator creator = new ListingUnderCaptionGridItemCreator(costItem,caption,level) ;
        return new InsertListingQuotaCommand( creator,listingDataModel,OperateType.INSERT);
    }

    /**
     * 判断该章节是否为规格的最后一个记录
     * @param costItem
     * @param caption
     * @return
     */
    private boolean isCaptionLastItemOfSpec(CostItem costItem, Caption caption) {
        // Compares by identity with the last direct item; a costItem without children gives false.
        if(!costItem.hasChildren()) return false ;
        BaseItem lastItem = costItem.getItem(costItem.subSize()-1);
        if(lastItem == caption){
            return true ;
        }else {
            return false ;
        }
    }

    /**
     * 寻找专业下的规格，没有则新建
     * @param costItem
     * @param operate
     * @param specEng
     */
    private Caption  getSpecCaption(CostItem costItem , IOperate operate,String specEng) {
        if(costItem.hasChildren()){
            // Codes are compared trimmed and upper-cased, so " abc" matches "ABC", and the first
            // matching Caption is returned. No children or no match adds a new spec caption.
            String targetCode = StringUtil.getStringWetherNull(specEng).toUpperCase().trim() ;
            List<CostItem> children = CalcUtil.getItems(costItem, 0) ;
            for(BaseItem item : children){
                if(item instanceof Caption){
                    Caption caption = (Caption)item ;
                    String code = StringUtil.getStringWetherNull(caption.getCode()).toUpperCase().trim() ;
                    if(targetCode.equals(code)) {
                        return caption ;
                    }
                }
            }
        }
        return addCaption(costItem, operate, specEng);
    }

    /**
     * 添加规格
     * @param costItem
     * @param operate
     * @param specEng
     * @return
     */
    private Caption addCaption(CostItem costItem , IOperate operate,String specEng) {
        // A command already built for the same item id and spec code is executed again rather than
        // rebuilt, so a redo re-inserts the same Caption object. A new caption is expanded, at
        // level 0, and named from its spec code.
        AddOrInsertCaptionCommand addCaptionCommand = this.getExecutedAddCaptionCommand(costItem,specEng) ;
        if(addCaptionCommand == null){
            Caption caption = new Caption() ;
            caption.expand(true);
            caption.setCode(specEng);
            String name = ListingInsertAndReplaceUtil.getChapterNameByCode(specEng) ;
            caption.setName( name);
            caption.setLevel(0);
            addCaptionCommand = new AddOrInsertCaptionCommand(costItem,caption,OperateType.ADD) ;
            addCaptionCommands.add(getKey(costItem,specEng),addCaptionCommand) ;
        }
        addCaptionCommand.execute();
        return addCaptionCommand.getInsertCaption() ;
    }

    private String getKey(CostItem item,String specEng){
        // Item id 42 and spec code "X1" give the key "42_X1".
        return String.format("%d_%s",item.getId() , specEng) ;
    }
    private AddOrInsertCaptionCommand getExecutedAddCaptionCommand(CostItem item, String specEng){
        // Linear scan in insertion order; the first entry with an equal key wins.
        if(CollectionUtil.isTuplesEmpty(addCaptionCommands))return null ;
        String key = getKey(item,specEng) ;
        for(Tuple<String,AddOrInsertCaptionCommand> command : addCaptionCommands){
            String op = command.left() ;
            if(op.equals(key)){
                return command.right() ;
            }
        }
        return null ;
    }

    /**
     * 在target中寻找本次降效创建的定额号为qno的定额，若不存在则新建
     * @param listing
     * @param specCode
     * @param qutoaEffect
     */
    private Quota getQuotaByCode (CostItem listing , String specCode , QuotaEffect qutoaEffect) {
        // Reuse needs a Listing target holding a quota tagged QUOTA_GEN_BY_FALLEFFECT with the
        // same definition and code. Otherwise the qno detail is queried and added by a recorded
        // FallEffectAddQuotaCommand, and the result is tagged so a later run finds it. A reused
        // quota that is not auto-summed has its expression saved for undo.
        Quota targetQuota = null ;
        if(listing instanceof Listing) {
            targetQuota = queryQuota((Listing) listing, specCode, qutoaEffect);

        }
        if(targetQuota ==null){
            IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class) ;
            QuotaDataModel quotaDataModel = quotaService.queryQuotaDetail(specCode, qutoaEffect.getQno()) ;
            FallEffectAddQuotaCommand command = new FallEffectAddQuotaCommand(listing,quotaDataModel) ;
            commands.add(command) ;
            command.execute();
            targetQuota = (Quota)command.getCostItem() ;
            if(targetQuota != null){
                targetQuota.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);
            }
        }else if(!targetQuota.isAutoSum()){
            exprTuples.add(targetQuota ,targetQuota.getQtyExprStr()) ;
        }
        return targetQuota ;
    }

    private Quota queryQuota(Listing listing,String specCode,QuotaEffect quotaEffect){
        // Every child is cast to Quota before testing, so the listing must hold only quotas. The
        // first match in child order is returned.
        List<BaseItem> lstQuotas = listing.getChildren() ;
        if(lstQuotas == null || lstQuotas.isEmpty()){
            return null ;
        }
        for(BaseItem baseItem : lstQuotas){
            Quota quota = (Quota) baseItem ;
            if(!TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_FALLEFFECT)) continue ;
            if(!specCode.equals(quota.getQuotaDef())) continue ;
            if(!quotaEffect.getQno().equals(quota.getCode())) continue ;
            return quota ;
        }
        return null ;
    }

    /**
     * 获取使用定额类下所有的使用状态。
     * @param lstQuotas
     * @return
     */
    private List<Quota> getRefQuotas(List<Quota> lstQuotas){
        // Merges the referenced quotas of all given quotas without duplicates, keeping first-seen
        // order: A with [X,Y] and B with [Y,Z] give [X,Y,Z].
        List<Quota> lstReturnRefQuotas = new ArrayList<Quota>();
        if(lstQuotas == null || lstQuotas.isEmpty()) return lstReturnRefQuotas ;
        for(Quota quota : lstQuotas){
            List<Quota> lstRefQuotas = quota.getRefQuotas() ;
            if(lstRefQuotas == null || lstRefQuotas.isEmpty()) continue ;
            for(Quota refQuota : lstRefQuotas){
                if(lstReturnRefQuotas.contains(refQuota)) continue ;
                lstReturnRefQuotas.add(refQuota) ;
            }
        }
        return lstReturnRefQuotas ;
    }

    /**
     * Undo label, which stays null when no quota was passed in.
     */
    private String description;

    public ExecuteFalleffectCommand(List<SortLinker> lstSortLinker , int size) {
        for(SortLinker tempSortLinker : lstSortLinker){
            this.lstSortLinker.add(tempSortLinker.newSameSortLinker()) ;
        }

        this.size = size ;

        // A quota in several linkers is counted once through the HashSet; quotaList keeps that
        // set's iteration order.
        Set<Quota> quotas = new HashSet<Quota>() ;
        for(SortLinker sortLinker : lstSortLinker){
            quotas.addAll(sortLinker.getQuotas()) ;
        }
        quotaList = new ArrayList<Quota>(quotas) ;

        // Undo snapshots are taken here, before execute changes anything. They cover adjusts (only
        // when present), the current FallEffectList, and a copy of the referenced-quota list so
        // later relinking does not alter it.
        for(Quota quota : quotas){
            if(quota.hasAdjusts()){
                adjustUtils.add(new QuotaAdjustCommandUtil(quota)) ;
            }
            effectTuples.add(quota,quota.getFallEffectList());

            List<Quota> refQuotas = new ArrayList<Quota>();
            if(quota.getRefQuotas() != null){
                refQuotas.addAll(quota.getRefQuotas()) ;
            }
            linkTuples.add(quota,refQuotas) ;
        }
        setDescription(quotas);

        memento = MementoUtil.memento(quotas,Arrays.asList("fallEffectChapter","fallEffectOptions") ) ;
    }

    private void setDescription(Set<Quota> quotas){
        if(quotas.isEmpty()) return ;
        // One quota gives a label with its name; two or more give the batch label.
        if(quotas.size() == 1){
            for(Quota quota : quotas){
                description = new StringBuilder("定额【")
                .append(StringUtil.getStringWhetherNull(quota.getName()))
                .append("】执行降效")
                .toString();
            }
        } else {
            description =  "批量执行降效" ;
        }
    }

    @Override
    public Result execute() {
        try{
            // An empty commands list means a first run. On a redo, every recorded sub-command is
            // executed again in its original order, and quotas created by listing inserts are
            // tagged again.
            if(!commands.isEmpty()){
                for(int i = 0 ; i < commands.size() ; i++){
                    ICommand command = commands.get(i) ;
                    command.execute() ;
                    setTagIfNeeded(command); 
                }
            }
            // Computed after the replay, so a redo passes false and removeRefQuotas skips its
            // work. A first run that recorded nothing leaves commands empty, so its redo also
            // counts as a first run.
            boolean needsFirstRun = commands.isEmpty();
            for(SortLinker sortLinker : lstSortLinker){
                // Progress advances by size before each linker is processed.
                totalSize += size ;
                progressTool.updateProgress(size);
                this.executeFallEffect(sortLinker,needsFirstRun);
            }
        }catch (Exception e){
            // An exception stops the remaining linkers and is printed; Result.ok() is still
            // returned.
            e.printStackTrace();
        }
        return Result.ok() ;
    }

    private void setTagIfNeeded(ICommand command) {
        // Only quotas produced by InsertListingQuotaCommand get the tag here;
        // FallEffectAddQuotaCommand results are not touched.
        if(command instanceof InsertListingQuotaCommand){
            CostItem costItem = ((InsertListingQuotaCommand)command).getCostItem() ;
            if(costItem instanceof Quota){
                costItem.setTag(TagDef.QUOTA_GEN_BY_FALLEFFECT);
            }
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Result undo() {
        // Caption commands are undone first, newest first, and then the recorded sub-commands,
        // newest first.
        if(!CollectionUtil.isTuplesEmpty(this.addCaptionCommands)){
            for(int i = this.addCaptionCommands.size() -1; i>= 0 ;i--){
                Tuple<String, AddOrInsertCaptionCommand> command = this.addCaptionCommands.get(i);
                command.right().undo() ;
            }
        }
        for(int i = commands.size() -1; i>= 0 ;i--){
            ICommand command = commands.get(i) ;
            command.undo() ;
        }
        // Clears the effects and chapter/options strings of all quotas, then restores adjusts,
        // FallEffectLists, links and quantity expressions. The memento goes last because
        // removeFallEffect set the two strings to null.
        removeFallEffect(this.quotaList);
        resetAdjust();
        resetFallEffect();
        resetFalleffectLink();
        resetQty();
        if(memento != null) {
            MementoUtil.restore(memento);
        }
        return Result.ok() ;
    }

    private void resetQty(){
        // Applies to quotas reused while not auto-summed: auto-sum goes back off, and the quantity
        // is set from the saved expression.
        for(Tuple<Quota,String> tuple : exprTuples){
            Quota quota = tuple.left() ;
            quota.setAutoSum(false);
            quota.setQty(tuple.right());
        }
    }
    private void resetFalleffectLink(){
        // Relinks each original referenced quota to its main quota and notifies for each link.
        // Quotas that had no earlier links are skipped.
        for(Tuple<Quota ,List<Quota>> tuple : linkTuples){
            List<Quota> list = tuple.right() ;
            if(CollectionUtil.isEmpty(list)) continue ;
            for(Quota quota : list){
                Quota mainQuota = tuple.left() ;
                mainQuota.linkRefQuota(quota);
                mainQuota.calcNotify(quota,IMessage.MsgType.UPMSG_TYPE);
            }
        }
    }
    private void resetFallEffect(){
        // A null list is restored as null. A BusinessException from doAdjust is printed, and the
        // next quota still proceeds.
        for(Tuple<Quota ,FallEffectList> effectTuple : effectTuples){
            Quota quota = effectTuple.left() ;
            quota.setFallEffectList(effectTuple.right());
            try {
                quota.doAdjust();
            } catch (BusinessException e) {
                e.printStackTrace() ;
            }
        }
    }
    private void resetAdjust(){
        try{
            // A CloneNotSupportedException stops the remaining restores and is only printed.
            for(QuotaAdjustCommandUtil util : adjustUtils){
                util.restoreQuotaAdjust();
            }
        }catch (CloneNotSupportedException e){
            e.printStackTrace() ;
        }
    }

    public String getRedoTaskName() {
        return "正在执行降效，请等待";
    }

    public int getRedoWorkCount() {
        return 0;
    }

    public String getUndoTaskName() {
        return "正在撤销降效，请等待";
    }

    public int getUndoWorkCount() {
        return -1;
    }

    @Override
    public void setProgressTool(IProgressTool tool) {
        // Replaces the default tool; execute reports progress to whichever tool is set when it
        // runs.
        this.progressTool = tool;
    }
}
